// A stand-in for CameraX's ImageProxy: the camera device under Robolectric is replaced by an image
// file (see androidx.camera.view.CameraController, which makes the YUV frames and JPEG captures).
package androidx.camera.core;

import android.graphics.Bitmap;
import android.media.Image;

import java.nio.ByteBuffer;

public interface ImageProxy extends AutoCloseable {
    @Override
    void close();

    int getWidth();

    int getHeight();

    PlaneProxy[] getPlanes();

    ImageInfo getImageInfo();

    Image getImage();

    Bitmap toBitmap();

    interface PlaneProxy {
        int getRowStride();

        ByteBuffer getBuffer();
    }
}
