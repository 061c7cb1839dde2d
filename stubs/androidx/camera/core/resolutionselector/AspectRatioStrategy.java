// A stand-in for CameraX's AspectRatioStrategy: the camera device under Robolectric is replaced by
// an image file (see androidx.camera.view.CameraController), whose frames keep the image's shape.
package androidx.camera.core.resolutionselector;

public final class AspectRatioStrategy {
    public static final AspectRatioStrategy RATIO_16_9_FALLBACK_AUTO_STRATEGY = new AspectRatioStrategy();

    private AspectRatioStrategy() {
    }
}
