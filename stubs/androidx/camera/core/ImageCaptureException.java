// A stand-in for CameraX's ImageCaptureException: the camera device under Robolectric is replaced
// by an image file (see androidx.camera.view.CameraController); it fails a capture when no image
// is set.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
