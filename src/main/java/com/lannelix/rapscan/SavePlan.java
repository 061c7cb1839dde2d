package com.lannelix.rapscan;

/** Decides which frames get saved: regular frames at most every EVERY_MS,
 *  up to MAX of them, plus the first hit. No regular saves after the hit.
 *  All decisions are synchronized. */
final class SavePlan {
    static final long EVERY_MS = 300;
    static final int MAX = 12;

    static final int NONE = 0, REGULAR = 1, HIT = 2;

    private long last = -1;
    private int saved;
    private boolean hitDone;

    synchronized int decide(long now, boolean hit) {
        if (hit) {
            // Only the first hit is saved. Later hits return NONE.
            if (hitDone) return NONE;
            hitDone = true;
            return HIT;
        }
        // After the hit, no regular frames are saved even if MAX is not reached.
        if (hitDone || saved >= MAX) return NONE;
        // Rejected frames do not update last, so spacing is measured from the last saved frame.
        if (last >= 0 && now - last < EVERY_MS) return NONE;
        last = now;
        saved++;
        return REGULAR;
    }

    /** File name: rs_<scanId>_<seq>_<w>x<h>_rot<rot>_z<zoom*100>[_hit].png */
    static String name(String scanId, int seq, int w, int h, int rot, float zoom, boolean hit) {
        // Example: zoom 1.5 gives z150.
        return "rs_" + scanId + "_" + seq + "_" + w + "x" + h
                + "_rot" + rot + "_z" + Math.round(zoom * 100)
                + (hit ? "_hit" : "") + ".png";
    }
}
