package com.lannelix.rapscan;

/**
 * The live camera hint for a preview frame, as one code for DocPrep.liveHintText: 0 none,
 * 1 closer, 2 hold still, 3 dark, 4 glare, 5 tilt.
 */
final class LiveHint {
    private LiveHint() {}

    /** Opposite page edges differing by this factor or more read as a tilted camera. */
    private static final float TILT_RATIO = 1.3f;

    /**
     * Dark first, then blur, glare, a page covering too little of the frame, then a tilted
     * page. The report and the quad (full-frame pixels) may be null.
     */
    static int decide(PhotoCheck.Report report, float[] quad, int frameW, int frameH) {
        if (report != null) {
            if (report.has(PhotoCheck.DARK | PhotoCheck.DIM_MILD)) return 3;
            if (report.has(PhotoCheck.BLURRED | PhotoCheck.BLURRY_MILD)) return 2;
            if (report.has(PhotoCheck.GLARE | PhotoCheck.OVEREXPOSED)) return 4;
        }
        if (quad == null) return report != null && report.has(PhotoCheck.SMALL) ? 1 : 0;
        if (LabelMath.area(quad) < (float) frameW * frameH * PhotoCheck.SMALL_COVER) return 1;
        float top = side(quad, 0, 1), right = side(quad, 1, 2), bottom = side(quad, 2, 3), left = side(quad, 3, 0);
        boolean tilt = Math.max(top, bottom) >= Math.min(top, bottom) * TILT_RATIO
                || Math.max(left, right) >= Math.min(left, right) * TILT_RATIO;
        return tilt ? 5 : 0;
    }

    private static float side(float[] q, int a, int b) {
        return (float) Math.hypot(q[2 * b] - q[2 * a], q[2 * b + 1] - q[2 * a + 1]);
    }

    /** Shows a hint once two ticks in a row agree on it, and keeps it until two agree otherwise. */
    static final class Smoother {
        private int last, shown;

        void reset() {
            last = 0;
            shown = 0;
        }

        int next(int raw) {
            if (raw == last) shown = raw;
            last = raw;
            return shown;
        }
    }
}
