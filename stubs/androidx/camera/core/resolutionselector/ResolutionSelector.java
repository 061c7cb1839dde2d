// A stand-in for CameraX's ResolutionSelector: the camera device under Robolectric is replaced by
// an image file (see androidx.camera.view.CameraController); of the choices only the filter is
// asked, with the image's size.
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {
    public static final int PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION = 0;
    public static final int PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE = 1;

    private final ResolutionFilter resolutionFilter;

    private ResolutionSelector(ResolutionFilter resolutionFilter) {
        this.resolutionFilter = resolutionFilter;
    }

    public ResolutionFilter getResolutionFilter() {
        return resolutionFilter;
    }

    public static final class Builder {
        private ResolutionFilter resolutionFilter;

        public Builder setResolutionStrategy(ResolutionStrategy resolutionStrategy) {
            return this;
        }

        public Builder setAllowedResolutionMode(int mode) {
            return this;
        }

        public Builder setAspectRatioStrategy(AspectRatioStrategy aspectRatioStrategy) {
            return this;
        }

        public Builder setResolutionFilter(ResolutionFilter resolutionFilter) {
            this.resolutionFilter = resolutionFilter;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(resolutionFilter);
        }
    }
}
