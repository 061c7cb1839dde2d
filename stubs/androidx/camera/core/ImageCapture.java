// A stand-in for CameraX's ImageCapture: the camera device under Robolectric is replaced by an
// image file (see androidx.camera.view.CameraController, which answers takePicture).
package androidx.camera.core;

public final class ImageCapture {
    public static final int CAPTURE_MODE_MAXIMIZE_QUALITY = 0;
    public static final int ERROR_CAPTURE_FAILED = 2;

    private ImageCapture() {
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }
}
