// A stand-in for CameraX's ResolutionFilter: the camera device under Robolectric is replaced by an
// image file (see androidx.camera.view.CameraController), which offers the image's size alone.
package androidx.camera.core.resolutionselector;

import android.util.Size;

import java.util.List;

public interface ResolutionFilter {
    List<Size> filter(List<Size> supportedSizes, int rotationDegrees);
}
