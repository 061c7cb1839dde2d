// A stand-in for CameraX's CameraSelector: the camera device under Robolectric is replaced by an
// image file (see androidx.camera.view.CameraController), which every selector reaches unless a
// filter drops it.
package androidx.camera.core;

import java.util.ArrayList;
import java.util.List;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new Builder().build();
    public static final CameraSelector DEFAULT_FRONT_CAMERA = new Builder().build();

    private final List<CameraFilter> filters;

    private CameraSelector(List<CameraFilter> filters) {
        this.filters = filters;
    }

    /** The cameras this selector keeps. */
    public List<CameraInfo> filter(List<CameraInfo> cameraInfos) {
        List<CameraInfo> kept = new ArrayList<>(cameraInfos);
        for (CameraFilter f : filters) kept = f.filter(kept);
        return kept;
    }

    public static final class Builder {
        private final List<CameraFilter> filters = new ArrayList<>();

        public Builder addCameraFilter(CameraFilter filter) {
            filters.add(filter);
            return this;
        }

        public CameraSelector build() {
            return new CameraSelector(new ArrayList<>(filters));
        }
    }
}
