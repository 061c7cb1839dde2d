// A stand-in for CameraX's ImageAnalysis: the camera device under Robolectric is replaced by an
// image file (see androidx.camera.view.CameraController, which sends the frames).
package androidx.camera.core;

import android.graphics.Matrix;

public final class ImageAnalysis {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;
    public static final int COORDINATE_SYSTEM_ORIGINAL = 0;
    public static final int COORDINATE_SYSTEM_VIEW_REFERENCED = 1;

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(ImageProxy image);

        default int getTargetCoordinateSystem() {
            return COORDINATE_SYSTEM_ORIGINAL;
        }

        default void updateTransform(Matrix matrix) {
        }
    }
}
