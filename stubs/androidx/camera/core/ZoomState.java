// A stand-in for CameraX's ZoomState: the camera device under Robolectric is replaced by an image
// file (see androidx.camera.view.CameraController), whose zoom is only recorded.
package androidx.camera.core;

public interface ZoomState {
    float getZoomRatio();

    float getMaxZoomRatio();
}
