// A stand-in for CameraX's ResolutionStrategy: the camera device under Robolectric is replaced by
// an image file (see androidx.camera.view.CameraController), whose frames keep the image's size.
package androidx.camera.core.resolutionselector;

import android.util.Size;

public final class ResolutionStrategy {
    public static final int FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER = 1;
    public static final ResolutionStrategy HIGHEST_AVAILABLE_STRATEGY = new ResolutionStrategy(null, 0);

    public ResolutionStrategy(Size boundSize, int fallbackRule) {
    }
}
