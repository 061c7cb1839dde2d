package com.lannelix.decoder;

import java.util.Arrays;

/**
 * Frame-to-frame tracking of codes: per-module sample values of matching frames are summed up
 * in a track.
 */
final class QrTracks {
    /** Minimum correlation for a frame to match a track. */
    static float MIN_CORR = 0.12f;

    /** Maximum age in frames of a track counted by any(). */
    static final int PRED_AGE = 8;

    static final int MAX_DIM = 77;

    /**
     * This allows up to 8 tracks. sync() drops a track once more than MAX_AGE frames have passed
     * since its last add.
     */
    static final int MAX = 8, MAX_AGE = 12;

    static boolean debug;

    /** Profiling counters. */
    static long statTry, statAdd, statSeqAdd2, statPred, statPredOk;

    /** Track slots. */
    final Track[] t = new Track[MAX];

    /** Epoch of the frame context seen last; a change marks all tracks dead. */
    private int epoch = -1;

    /** Weight of the current frame in add(). */
    float frameW;

    float lastCorr;

    /** Per-module sample values of the current frame. */
    float[] sv = new float[0];

    /** Per-module sample weights of the current frame. */
    float[] wv = new float[0];

    static final class Track {
        int dim, n, predicted;

        float size;

        /** per-module sums of sample * weight (weight = sample weight * frameW) plus summed weights; index = y*dim + x. */
        float[] sum = new float[0], wsum = new float[0];

        float wTot;

        float cx, cy;

        long last;

        boolean live;

        boolean inv;

        final double[] h = new double[9];

        long tried;
    }

    void sync(FrameContext contex) {
        // A new epoch kills every track before the age check.
        if (epoch != contex.epoch) {
            epoch = contex.epoch;
            for (Track track : t) if (track != null) track.live = false;
        }
        for (int i = 0; i < MAX; i++) {
            Track track = t[i];
            if (track == null || !track.live) continue;
            // drop stale tracks and those whose center the context reports as recently covered
            if (contex.frame - track.last > MAX_AGE || contex.recentInside(track.cx, track.cy, 0.10f)) {
                track.live = false;
                if (debug) System.err.println("  track " + i + " dropped");
            }
        }
    }

    boolean any(FrameContext contex) {
        for (Track track : t)
            if (track != null && track.live && contex.frame - track.last <= PRED_AGE && track.n >= 1) return true;
        return false;
    }

    void ensureScratch(int n) {
        // Both arrays grow together and never shrink. Old contents are kept, so callers fill the
        // modules they use.
        if (sv.length < n) {
            sv = new float[n];
            wv = new float[n];
        }
    }

    /**
     * Weighted correlation between the current frame's samples and the track's mean values over
     * the layout's data modules; NaN if too few modules are usable.
     */
    float correlate(Track track, QrSpec.Layout lay) {
        int dim = lay.dim, nbits = lay.nbits;
        float[] sum = track.sum, wsum = track.wsum, wd = wv, sd = sv;
        double cross = 0, trackEnergy = 0, frameEnergy = 0;
        int use = 0;
        for (int d = 0; d < nbits; d++) {
            // The module index is y*dim + x, so the layout must have the track's dimension, which
            // match() checks.
            int m = lay.oy[d] * dim + lay.ox[d];
            float b = wd[m], a = wsum[m];
            if (b <= 0f || a <= 0f) continue;
            float ma = sum[m] / a, sb = sd[m];
            double wab = b * a;
            cross += wab * ma * sb;
            trackEnergy += wab * ma * ma;
            frameEnergy += wab * sb * sb;
            use++;
        }
        // This needs at least 24 usable modules and at least a fifth of the data modules, e.g. 100
        // of 500. Zero energy would divide by zero.
        if (use < 24 || use < nbits / 5 || trackEnergy <= 0 || frameEnergy <= 0) return Float.NaN;
        // Values are not mean-subtracted, so this is a weighted cosine of the two vectors and lies
        // within -1 to 1.
        return (float) (cross / Math.sqrt(trackEnergy * frameEnergy));
    }

    /**
     * Finds the live track of the same dimension near the given center with the best correlation
     * above MIN_CORR.
     *
     * @return the best track (its correlation in {@link #lastCorr}), or null.
     */
    Track match(FrameContext contex, QrSpec.Layout lay, float centerX, float centerY, float sizePx) {
        // Starting at MIN_CORR means only a strictly higher correlation wins. With no match,
        // lastCorr keeps MIN_CORR.
        lastCorr = MIN_CORR;
        Track bestTrack = null;
        for (int i = 0; i < MAX; i++) {
            Track track = t[i];
            if (track == null || !track.live || track.dim != lay.dim) continue;
            // The allowed center offset is half the larger of both sizes, e.g. 200 and 180 px give
            // 100 px. It is compared squared.
            float dx = centerX - track.cx, dy = centerY - track.cy, tol = Math.max(sizePx, track.size) * 0.5f;
            if (dx * dx + dy * dy > tol * tol) continue;
            float cr = correlate(track, lay);
            if (debug) System.err.printf("  track %d match corr=%.2f n=%d%n", i, cr, track.n);
            if (!Float.isNaN(cr) && cr > lastCorr) {
                lastCorr = cr;
                bestTrack = track;
            }
        }
        return bestTrack;
    }

    /** Takes an empty, a dead or else the oldest slot and resets it for a new track. */
    Track create(FrameContext contex, int dim, float centerX, float centerY, float sizePx) {
        int slot = -1;
        for (int i = 0; i < MAX && slot < 0; i++) if (t[i] == null) slot = i;
        for (int i = 0; i < MAX && slot < 0; i++) if (!t[i].live) slot = i;
        if (slot < 0) {
            slot = 0;
            // With all slots live, the track that was added to least recently is replaced.
            for (int i = 1; i < MAX; i++) if (t[i].last < t[slot].last) slot = i;
        }
        Track track = t[slot];
        if (track == null) t[slot] = track = new Track();
        int n = dim * dim;
        // Larger arrays are reused. Only the first dim*dim entries are cleared, and no index
        // beyond them is read.
        if (track.sum.length < n) {
            track.sum = new float[n];
            track.wsum = new float[n];
        } else {
            Arrays.fill(track.sum, 0, n, 0f);
            Arrays.fill(track.wsum, 0, n, 0f);
        }
        if (debug) System.err.println("  track " + slot + " created dim=" + dim);
        track.dim = dim;
        // cx, cy, size and last are set only by add(). n = 0 keeps the track out of any() until
        // then.
        track.n = 0;
        track.wTot = 0;
        track.live = true;
        track.tried = -1;
        return track;
    }

    /** Adds the current frame's samples, weighted by frameW, to the track. */
    void add(FrameContext contex, Track track, float centerX, float centerY, float sizePx) {
        int n = track.dim * track.dim;
        float[] sum = track.sum, wsum = track.wsum, wd = wv, sd = sv;
        float frameW = this.frameW;
        for (int m = 0; m < n; m++) {
            // A module's weight is its sample weight times frameW. Zero or negative weights add
            // nothing.
            float b = wd[m] * frameW;
            if (b <= 0f) continue;
            // sum stores sample*weight, so sum/wsum is the weighted mean used in correlate().
            sum[m] += sd[m] * b;
            wsum[m] += b;
        }
        track.wTot += frameW;
        track.n++;
        if (FrameContext.PROF) {
            statAdd++;
            if (track.n == 2) statSeqAdd2++;
        }
        track.cx = centerX;
        track.cy = centerY;
        track.size = sizePx;
        track.last = contex.frame;
    }

}
