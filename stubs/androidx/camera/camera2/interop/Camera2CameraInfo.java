// A stand-in for CameraX's Camera2CameraInfo: the camera device under Robolectric is replaced by
// an image file (see androidx.camera.view.CameraController), the one camera, with id "0".
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;

public final class Camera2CameraInfo {
    private Camera2CameraInfo() {
    }

    public static Camera2CameraInfo from(CameraInfo cameraInfo) {
        return new Camera2CameraInfo();
    }

    public String getCameraId() {
        return "0";
    }
}
