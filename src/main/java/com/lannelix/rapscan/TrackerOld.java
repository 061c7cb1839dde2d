package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;

/**
 * Position tracker for scanned codes.
 *
 * <p><b>Coordinate system.</b> Every mark keeps its current quadrilateral as
 * {@code {x0,y0, x1,y1, x2,y2, x3,y3}}. Motion samples carry all non-hidden marks forward, and
 * decodes re-anchor the marks they cover.</p>
 *
 * <p><b>Occlusion.</b> A mark that is not re-seen keeps coasting on the motion estimate. Once
 * motion estimates have been missing for {@link #LOST_MS} every mark is flagged unsure, and an
 * unsure mark not re-anchored within {@link #FADE_MS} is hidden until a decode sees it again.</p>
 *
 * <p><b>Correction.</b> A decode that re-sights existing marks yields a correction from their
 * stored to their decoded centres (outliers dropped by a median test). That correction is applied
 * to every other non-hidden mark last anchored at least {@link #CORRECT_AFTER_MS} ago.</p>
 */
public final class TrackerOld {

    /* Sample history, for remapping a late decode forward to now. */
    static final int HISTORY = 32;

    /* Below these, no drift correction is applied (estimate noise would thrash the marks and the arrows). */
    static final float DEAD_PX = 0.35f;
    static final double DEAD_SCALE = 5e-4;
    static final double DEAD_ROT = 0.0008726646259971648;       /* ~0.05deg. */

    /* On a fresh detection, blend gently onto it if already roughly there (settles barcode jitter). */
    static final float BLEND_RADIUS = 0.35f;     /* x box size */
    static final float BLEND_STEP = 0.4f;

    /* Frame correction only moves marks last re-anchored at least this long ago. */
    static final long CORRECT_AFTER_MS = 1000L;

    /* Motion estimates missing for longer than this flag every mark unsure. */
    static final long LOST_MS = 300L;

    /* How long an unsure mark may go without being re-seen before it stops being drawn; it revives the
     * moment it is re-sighted. */
    static final long FADE_MS = 2500L;

    /** One tracked code. */
    public static final class Mark {
        private final String key;
        private final float[] q = new float[8];
        private long anchorSeq = -1;
        private long createdAt;
        private long anchorAt;
        private boolean unsure;
        private boolean hidden;             // Not drawn or moved until re-seen.
        private boolean visible;            // Within the view this frame.

        Mark(String key) { this.key = key; }

        public String key() { return key; }
        public float[] quad() { return q; }
        public long createdAt() { return createdAt; }
        public boolean isVisible() { return visible; }
    }

    private final LinkedHashMap<String, Mark> marks = new LinkedHashMap<>();
    private final long[] hSeq = new long[HISTORY];
    private final float[][] hMat = new float[HISTORY][];
    private int hCount;
    private long lastSeq = -1;
    private long ignoreUpTo = -1;
    private float viewW, viewH;
    private long noMotionSince = -1; // ms of the first frame in the current no-motion run, or -1.
    private boolean lostMarked;

    public void setViewSize(float w, float h) { viewW = w; viewH = h; }

    /** Start fresh. Ignore any motion/detection not newer than {@code seq} or the last sample seen. */
    public void reset(long seq) {
        marks.clear();
        hCount = 0;
        lastSeq = Math.max(seq, lastSeq);
        ignoreUpTo = lastSeq;
        noMotionSince = -1;
        lostMarked = false;
    }

    public int markCount() { return marks.size(); }
    public int visibleCount() { int n = 0; for (Mark m : marks.values()) if (m.visible) n++; return n; }
    public Collection<Mark> marks() { return Collections.unmodifiableCollection(marks.values()); }
    public Mark get(String key) { return marks.get(key); }

    /**
     * New motion sample. {@code m} is the motion matrix since the previous sample, or {@code null}
     * when no estimate is available.
     */
    public void onMotion(long seq, float[] m, long tMonoMs) {
        // Samples must arrive in increasing seq; a repeated or older seq is dropped, as is
        // anything at or before the last reset point.
        if (seq <= ignoreUpTo || seq <= lastSeq) return;
        // Reject an implausible estimate outright: better to coast than to snap every mark
        // somewhere wrong.
        if (m != null && !plausible(m)) m = null;
        // A sub-threshold "move" is estimate noise, not camera motion.
        if (m != null) m = deadBand(m, viewW, viewH);
        // History keeps the newest HISTORY samples; when full the oldest is shifted out, so a
        // decode older than that window can no longer be advanced.
        if (hCount == HISTORY) {
            System.arraycopy(hSeq, 1, hSeq, 0, HISTORY - 1);
            System.arraycopy(hMat, 1, hMat, 0, HISTORY - 1);
            hCount--;
        }
        hSeq[hCount] = seq;
        // A null estimate is still recorded so the seq run stays unbroken for onDecode's reach
        // check; it is composed there as no motion.
        hMat[hCount] = m;
        hCount++;
        lastSeq = seq;

        if (m == null) {
            // The first null only starts the run; marks are flagged by a later null more than
            // LOST_MS after it (nulls at 0 and 301 ms flag, 0 and 300 do not).
            if (noMotionSince < 0) noMotionSince = tMonoMs;
            else if (!lostMarked && tMonoMs - noMotionSince > LOST_MS) {
                // Motion has been failing too long: no mark position can be trusted until a
                // decode re-anchors it.
                lostMarked = true;
                // lostMarked makes this happen once per run; any non-null sample, even one
                // deadBand collapsed to identity, ends the run.
                for (Mark mk : marks.values()) mk.unsure = true;
            }
        } else {
            noMotionSince = -1;
            lostMarked = false;
            // Carry every non-hidden mark forward by the estimated motion.
            for (Mark mk : marks.values()) if (!mk.hidden) TrackMath.mapPoints(m, mk.q, 4);
        }
        // Runs on every sample, so FADE_MS is checked against tMonoMs; this must share a clock
        // with onDecode's createdAt, since both are compared with anchorAt.
        refresh(tMonoMs);
    }

    /**
     * Collapse a near-identity sample to the identity matrix, so estimate noise is never taken for
     * camera motion.
     *
     * <p>Scale, rotation and the displacement of the view centre (or the raw translation when the
     * view size is unknown) must all be below their thresholds to count as no motion.</p>
     */
    static float[] deadBand(float[] m, float viewW, float viewH) {
        // m is a row-major 3x3 matrix: m[0], m[3] give scale and rotation, m[2], m[5] the
        // translation.
        double scale = Math.hypot(m[0], m[3]);
        double rot = Math.atan2(m[3], m[0]);
        if (Math.abs(scale - 1.0) >= DEAD_SCALE || Math.abs(rot) >= DEAD_ROT) return m;
        double dx, dy;
        // Using the view centre counts the shift that a small scale or rotation about the origin
        // causes: on a 1000x1000 view, scale 1.0004 moves the centre about 0.28 px, which is below
        // DEAD_PX and collapses.
        if (viewW > 0 && viewH > 0) {
            // Displacement of the view centre under the matrix.
            float[] c = {viewW * 0.5f, viewH * 0.5f};
            TrackMath.mapPoints(m, c, 1);
            dx = c[0] - viewW * 0.5f;
            dy = c[1] - viewH * 0.5f;
        } else {
            dx = m[2];
            dy = m[5];
        }
        if (Math.hypot(dx, dy) < DEAD_PX) return TrackMath.identity();
        return m;
    }

    private static float sizeOf(float[] q) {
        float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            minX = Math.min(minX, q[i * 2]);
            maxX = Math.max(maxX, q[i * 2]);
            minY = Math.min(minY, q[i * 2 + 1]);
            maxY = Math.max(maxY, q[i * 2 + 1]);
        }
        return Math.max(maxX - minX, maxY - minY);
    }

    private static float centreDist(float[] a, float[] b) {
        float acx = (a[0] + a[2] + a[4] + a[6]) * 0.25f, acy = (a[1] + a[3] + a[5] + a[7]) * 0.25f;
        float bcx = (b[0] + b[2] + b[4] + b[6]) * 0.25f, bcy = (b[1] + b[3] + b[5] + b[7]) * 0.25f;
        double dx = acx - bcx, dy = acy - bcy;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    private static void moveTo(Mark mk, float[] target, boolean blend) {
        // Blend only when the target centre lies within BLEND_RADIUS of the box size (at least 1
        // px): a 100 px box 30 px off moves 12 px this call; farther off, it snaps.
        if (blend && centreDist(mk.q, target) <= Math.max(1f, sizeOf(mk.q)) * BLEND_RADIUS) {
            for (int i = 0; i < 8; i++) mk.q[i] += BLEND_STEP * (target[i] - mk.q[i]);
        } else {
            System.arraycopy(target, 0, mk.q, 0, 8);
        }
    }

    private boolean plausible(float[] m) {
        // m must hold at least 9 entries.
        for (int i = 0; i < 9; i++) if (Float.isNaN(m[i]) || Float.isInfinite(m[i])) return false;
        double scale = Math.hypot(m[0], m[3]);
        if (Math.abs(scale - 1.0) > 0.15) return false; // more than 15% scale change per sample
        if (viewW > 0 && viewH > 0) {
            float[] c = {viewW * 0.5f, viewH * 0.5f};
            TrackMath.mapPoints(m, c, 1);
            // The view centre may move at most a quarter of the longer side per sample, e.g. 480
            // px on a 1920x1080 view; skipped while the view size is unknown.
            if (Math.hypot(c[0] - viewW * 0.5f, c[1] - viewH * 0.5f) > Math.max(viewW, viewH) * 0.25) return false;
        }
        return true;
    }

    /**
     * A fresh decode at {@code anchorSeq}. Keys this decode did not cover keep coasting until they
     * come back to the view, go out of frame, or time out.
     *
     * <p>A decode older than the latest motion sample is advanced by exactly the samples after
     * {@code anchorSeq}; if the history no longer reaches back that far, it is dropped.</p>
     */
    public void onDecode(long anchorSeq, long createdAt, String[] keys, float[][] quads) {
        // Empty or null input does nothing, not even a visibility refresh.
        if (anchorSeq <= ignoreUpTo || keys == null || quads == null || keys.length == 0) return;

        float[] advance = null; // maps a quad seen at anchorSeq into now's coordinates
        // A decode at or after the latest sample is taken as already in current coordinates.
        if (anchorSeq < lastSeq) {
            // The first sample after anchorSeq must still be in history, otherwise part of the
            // motion since the decode would be missing.
            if (hCount == 0 || hSeq[0] > anchorSeq + 1) return; // history no longer reaches back that far
            advance = TrackMath.identity();
            for (int i = 0; i < hCount; i++) {
                // Left-multiplying applies later samples after earlier ones.
                if (hSeq[i] > anchorSeq && hMat[i] != null) advance = TrackMath.mul(hMat[i], advance);
            }
        }

        // Entries beyond the shorter array are ignored.
        int n = Math.min(keys.length, quads.length);

        // Advance and sanity gate.
        ArrayList<String> okKeys = new ArrayList<>();
        ArrayList<float[]> okQuads = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (keys[i] == null || quads[i] == null || quads[i].length < 8) continue;
            // A key can repeat within one decode: keep the first quad.
            if (okKeys.contains(keys[i])) continue;
            // A decode older than the mark's last anchor must not pull the mark back.
            Mark existing = marks.get(keys[i]);
            // An equal anchorSeq is allowed, so the same frame may re-anchor a mark.
            if (existing != null && anchorSeq < existing.anchorSeq) continue;
            float[] q = new float[8];
            System.arraycopy(quads[i], 0, q, 0, 8);
            if (advance != null) TrackMath.mapPoints(advance, q, 4);
            // Checked after advancing, since composing the history can produce non-finite values.
            if (!finite(q)) continue;
            okKeys.add(keys[i]);
            okQuads.add(q);
        }
        if (okKeys.isEmpty()) return;

        // Re-sightings of active marks feed the frame correction, except those whose decoded centre
        // lies further than this fraction of the shorter view side from the mark's current centre.
        final float EXCLUDE_FRAC = 0.3f;
        // Unknown view size effectively disables the exclusion; a 1080x1920 view gives 324 px.
        float excludeRadius = (viewW > 0 && viewH > 0) ? EXCLUDE_FRAC * Math.min(viewW, viewH) : 1e9f;
        float[] keptOldX = new float[okKeys.size()], keptOldY = new float[okKeys.size()];
        float[] keptNewX = new float[okKeys.size()], keptNewY = new float[okKeys.size()];
        int keptCount = 0;
        for (int i = 0; i < okKeys.size(); i++) {
            Mark old = marks.get(okKeys.get(i));
            // New, hidden or unsure marks have no trusted stored position to measure drift from.
            if (old == null || old.hidden || old.unsure) continue;
            float ocx = (old.q[0] + old.q[2] + old.q[4] + old.q[6]) * 0.25f;
            float ocy = (old.q[1] + old.q[3] + old.q[5] + old.q[7]) * 0.25f;
            float[] q = okQuads.get(i);
            float ncx = (q[0] + q[2] + q[4] + q[6]) * 0.25f;
            float ncy = (q[1] + q[3] + q[5] + q[7]) * 0.25f;
            if (Math.hypot(ncx - ocx, ncy - ocy) > excludeRadius) continue; // moved too far to be the same object
            keptOldX[keptCount] = ocx; keptOldY[keptCount] = ocy;
            keptNewX[keptCount] = ncx; keptNewY[keptCount] = ncy;
            keptCount++;
        }

        // Apply the correction to the marks this decode did not cover.
        float[] fix = keptCount > 0 ? correction(keptOldX, keptOldY, keptNewX, keptNewY, keptCount) : null;
        if (fix != null) {
            for (Mark mk : marks.values()) {
                if (mk.hidden) continue;
                // Recently anchored marks are left alone, so a fresh anchor is not immediately
                // pushed off by a frame-wide estimate.
                if (createdAt - mk.anchorAt < CORRECT_AFTER_MS) continue;
                // Covered marks take their own observation below instead.
                if (okKeys.contains(mk.key)) continue;
                float[] fixed = new float[8];
                System.arraycopy(mk.q, 0, fixed, 0, 8);
                TrackMath.mapPoints(fix, fixed, 4);
                moveTo(mk, fixed, true);
            }
        }

        // Apply the fresh observations.
        for (int i = 0; i < okKeys.size(); i++) {
            String key = okKeys.get(i);
            Mark mk = marks.get(key);
            boolean active = false;
            if (mk == null) {
                mk = new Mark(key);
                mk.createdAt = createdAt;
                marks.put(key, mk);
            } else {
                // New, hidden or unsure marks snap straight to the observation, since their stored
                // position is not trusted.
                active = !mk.hidden && !mk.unsure;
            }
            moveTo(mk, okQuads.get(i), active);
            mk.anchorSeq = anchorSeq;
            mk.anchorAt = createdAt;
            // This is the only place a mark is cleared of unsure or hidden.
            mk.unsure = false;
            mk.hidden = false;
        }
        refresh(createdAt);
    }

    /**
     * Find the correction that takes the stored centres (the from-points) onto this decode's
     * centres (the to-points), or {@code null} if no point survives the outlier filter.
     *
     * <p>One point gives its exact offset. With three or more, points whose drift deviates from the
     * median drift by more than {@code max(2 * median deviation, 3)} are dropped. The remaining
     * points give their mean offset, unless a similarity fit over a spread of at least 100 stays
     * within 3% scale and about 3 degrees of rotation, in which case that fit is used.</p>
     */
    static float[] correction(float[] fromX, float[] fromY, float[] toX, float[] toY, int n) {
        // Similarity layout is {a, b, tx, ty}: scale is hypot(a, b) and rotation atan2(b, a).
        double[] sim = new double[4];
        // A single mark: its own offset.
        if (n == 1) return TrackMath.simToMatrix(translationOnly(fromX, fromY, toX, toY, n));
        // Two points skip the filter, since a median of two cannot single out an outlier.
        if (n >= 3) {
            // Median drift consensus, used only to drop outliers.
            double[] dx = new double[n], dy = new double[n];
            for (int i = 0; i < n; i++) { dx[i] = toX[i] - fromX[i]; dy[i] = toY[i] - fromY[i]; }
            double mx = median(dx), my = median(dy);
            double[] dev = new double[n];
            for (int i = 0; i < n; i++) dev[i] = Math.hypot(dx[i] - mx, dy[i] - my);
            // The 3 px floor keeps tightly agreeing points: drifts 10, 11 and 40 px give median
            // 11, deviations 1, 0 and 29, cutoff 3, so only the 40 is dropped.
            double cutoff = Math.max(2 * median(dev), 3.0);
            int k = 0;
            float[] fx = new float[n], fy = new float[n], tx = new float[n], ty = new float[n];
            for (int i = 0; i < n; i++) {
                if (dev[i] > cutoff) continue;
                fx[k] = fromX[i]; fy[k] = fromY[i]; tx[k] = toX[i]; ty[k] = toY[i]; k++;
            }
            if (k < 1) return null;
            fromX = fx; fromY = fy; toX = tx; toY = ty; n = k;
        }
        double[] t = translationOnly(fromX, fromY, toX, toY, n);
        // Only one point survived the filter, so no fit is possible.
        if (n < 2) return TrackMath.simToMatrix(t);
        if (TrackMath.fitSimilarity(fromX, fromY, toX, toY, n, sim)) {
            // The fit is only trusted when the points are spread out and it stays close to identity.
            double cx = 0, cy = 0;
            for (int i = 0; i < n; i++) { cx += fromX[i]; cy += fromY[i]; }
            cx /= n; cy /= n;
            double spread = 0;
            for (int i = 0; i < n; i++) {
                spread += (fromX[i] - cx) * (fromX[i] - cx) + (fromY[i] - cy) * (fromY[i] - cy);
            }
            // Spread is the RMS distance of the from-points from their centroid, in pixels.
            spread = Math.sqrt(spread / n);
            double scale = Math.hypot(sim[0], sim[1]);
            double rot = Math.atan2(sim[1], sim[0]);
            // 0.0524 rad is about 3 degrees.
            if (spread >= 100 && Math.abs(scale - 1) <= 0.03 && Math.abs(rot) <= 0.0524) {
                return TrackMath.simToMatrix(sim);
            }
        }
        // Otherwise the mean offset.
        return TrackMath.simToMatrix(t);
    }

    /** The mean offset, as a translation-only similarity. */
    private static double[] translationOnly(float[] fromX, float[] fromY, float[] toX, float[] toY, int n) {
        double dx = 0, dy = 0;
        for (int i = 0; i < n; i++) { dx += toX[i] - fromX[i]; dy += toY[i] - fromY[i]; }
        return new double[]{1, 0, dx / n, dy / n};
    }

    /** Median of a small array (sorts a copy). */
    private static double median(double[] v) {
        double[] c = v.clone();
        Arrays.sort(c);
        int n = c.length;
        // Even lengths average the two middle values; callers pass at least three.
        return n % 2 == 1 ? c[n / 2] : 0.5 * (c[n / 2 - 1] + c[n / 2]);
    }

    private static boolean finite(float[] q) {
        for (float v : q) if (Float.isNaN(v) || Float.isInfinite(v)) return false;
        return true;
    }

    /** Recompute visibility and hide far-off or stale marks. */
    private void refresh(long nowMs) {
        boolean sized = viewW > 0 && viewH > 0;
        for (Mark mk : marks.values()) {
            // A non-finite position, or an unsure mark past its timeout, is hidden until a decode
            // re-anchors it.
            if (!mk.hidden && (!finite(mk.q) || (mk.unsure && nowMs - mk.anchorAt > FADE_MS))) mk.hidden = true;
            mk.visible = false;
            // With no view size every non-hidden mark counts as visible and none is hidden for
            // distance.
            if (mk.hidden || !sized) { mk.visible = !mk.hidden && !sized; continue; }
            float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                minX = Math.min(minX, mk.q[i * 2]); maxX = Math.max(maxX, mk.q[i * 2]);
                minY = Math.min(minY, mk.q[i * 2 + 1]); maxY = Math.max(maxY, mk.q[i * 2 + 1]);
            }
            float size = Math.max(maxX - minX, maxY - minY);
            float cx = (minX + maxX) * 0.5f, cy = (minY + maxY) * 0.5f;
            // A mark whose centre is up to 20% of its box size past an edge still counts as in
            // view.
            float margin = size * 0.2f;
            boolean inView = cx >= -margin && cx <= viewW + margin && cy >= -margin && cy <= viewH + margin;
            mk.visible = inView;
            // Hidden only when the centre is more than a whole view beyond an edge, e.g. x < -1000
            // or x > 2000 on a 1000 px wide view.
            if (!inView && (cx < -viewW || cx > viewW * 2 || cy < -viewH || cy > viewH * 2)) {
                mk.hidden = true;
            }
        }
    }
}
