// A stand-in for CameraX's ImageInfo: the camera device under Robolectric is replaced by an image
// file (see androidx.camera.view.CameraController), seen upright: rotation 0, sensor and buffer the
// same pixels.
package androidx.camera.core;

import android.graphics.Matrix;

public interface ImageInfo {
    long getTimestamp();

    int getRotationDegrees();

    Matrix getSensorToBufferTransformMatrix();
}
