// A stand-in for CameraX's CameraFilter: the camera device under Robolectric is replaced by an
// image file (see androidx.camera.view.CameraController).
package androidx.camera.core;

import java.util.List;

public interface CameraFilter {
    List<CameraInfo> filter(List<CameraInfo> cameraInfos);
}
