// A stand-in for CameraX's CameraInfo: the camera device under Robolectric is replaced by an
// image file (see androidx.camera.view.CameraController). The app only hands it to filters and
// Camera2CameraInfo.
package androidx.camera.core;

public interface CameraInfo {
}
