package com.lannelix.rapscan;

/** Pure select-scan logic, no Android dependencies. */
final class SelectLogic {
    private SelectLogic() {}

    /** Index of the candidate whose box, widened by tolerance, contains
     *  (x, y) and whose center lies nearest to it, or -1. */
    static int nearest(float[] left, float[] top, float[] right, float[] bottom,
                       int count, float x, float y, float tolerance) {
        // Stays -1 when count is 0 or when no box contains the point, even after widening by
        // tolerance.
        int best = -1;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < count; i++) {
            if (x < left[i] - tolerance || x > right[i] + tolerance
                    || y < top[i] - tolerance || y > bottom[i] + tolerance) continue;
            float dx = (left[i] + right[i]) / 2f - x;
            float dy = (top[i] + bottom[i]) / 2f - y;
            // Squared distance is enough to compare candidates. The strict < keeps the lower index
            // on ties.
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    static final int TAKE = 0;
    static final int OPEN = 1;
    static final int WAIT = 2;

    /** OPEN once 2+ candidates are involved, WAIT while multiTouch and
     *  {@code now} is before {@code deadline}, otherwise TAKE. */
    static int decide(int involved, boolean multiTouch, long now, long deadline) {
        // Two or more candidates always return OPEN, even while a multi-touch wait would still be
        // running.
        if (involved >= 2) return OPEN;
        if (multiTouch && now < deadline) return WAIT;
        return TAKE;
    }
}
