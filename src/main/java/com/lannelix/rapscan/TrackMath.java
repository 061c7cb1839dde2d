/*
 * Shrinks a grayscale image to a small thumbnail by averaging sampled pixels. It also estimates
 * the motion between two grayscale frames of the same size as a 2D similarity (rotation, uniform
 * scale and translation). The motion comes from block-matching a 4x4 grid of patches, fitting the
 * matched points by least squares, refitting after dropping outliers and then running sanity
 * checks. The similarity is stored as [a, b, tx, ty] and maps x' = a·x − b·y + tx, y' = b·x + a·y
 * + ty. The 3x3 helpers use row-major float[9] matrices, and every method is static with no shared
 * state.
 */
package com.lannelix.rapscan;

import java.util.Arrays;

public final class TrackMath {
    private TrackMath() {}

    /**
     * Implementations must fill dst[0..w) with source row y, and buildThumb reuses one dst buffer
     * for every call.
     */
    public interface RowSource { void readRow(int y, byte[] dst); }
    public static final int THUMB_LONG = 96;
    /**
     * d holds w*h bytes in row-major order, and scale is the number of source pixels per thumbnail
     * pixel, never below 1.
     */
    public static final class Thumb {
        public final int w, h; public final byte[] d; public final float scale;
        Thumb(int w, int h, byte[] p, float s) { this.w = w; this.h = h; this.d = p; this.scale = s; }
    }
    /**
     * Row y starts at y*stride, so stride can exceed w for padded rows, and exactly w bytes are
     * copied per row.
     */
    public static final class ArrayRows implements RowSource {
        private final byte[] pixels; private final int w, stride;
        public ArrayRows(byte[] p, int w, int stride) {
            this.pixels = p;
            this.w = w;
            this.stride = stride;
        }

        @Override
        public void readRow(int y, byte[] dst) { System.arraycopy(pixels, y * stride, dst, 0, w); }
    }

    /**
     * For example, with w=400, h=300 and longEdge=96, scale is 4.1667, the thumbnail is 96x72 and
     * bin is 4. Each output pixel then averages 16 samples taken at (o+(b+0.5)/4)*scale on each
     * axis.
     */
    public static Thumb buildThumb(RowSource rows, int w, int h, int longEdge) {
        float scale = (float)Math.max(w, h) / longEdge;
        // The image is never upscaled, so the thumbnail can be no larger than the source.
        if (scale < 1f) scale = 1f;
        int tw = Math.max(1, (int)(w / scale)), th = Math.max(1, (int)(h / scale));
        // Capping bin at 6 keeps the cost at most 36 samples per output pixel, and a scale below 2
        // gives bin 1, which samples only the cell centre.
        int bin = Math.max(1, Math.min(6, (int) scale));
        int[] sx = new int[tw * bin];
        for (int ox = 0; ox < tw; ox++)
            for (int b = 0; b < bin; b++)
                sx[ox * bin + b] = Math.min(w - 1, (int)(((ox + (b + 0.5f) / bin) * scale)));
        byte[] pixels = new byte[tw * th];
        byte[] row = new byte[w];
        int[] acc = new int[tw];
        int per = bin * bin;
        for (int oy = 0; oy < th; oy++) {
            // The accumulators are per output row, so they must be cleared before each row's bin
            // source rows are added.
            for (int ox = 0; ox < tw; ox++) acc[ox] = 0;
            for (int b = 0; b < bin; b++) {
                // Rows use the same sub-sample offsets as the precomputed columns, clamped to the
                // last row.
                int y = Math.min(h - 1, (int)(((oy + (b + 0.5f) / bin) * scale)));
                rows.readRow(y, row);
                for (int ox = 0; ox < tw; ox++) {
                    int base = ox * bin, s = 0;
                    for (int c = 0; c < bin; c++) s += row[sx[base + c]] & 0xFF;
                    acc[ox] += s;
                }
            }
            int off = oy * tw;
            // The integer division truncates the average of per samples toward zero.
            for (int ox = 0; ox < tw; ox++) pixels[off + ox] = (byte)(acc[ox] / per);
        }
        return new Thumb(tw, th, pixels, scale);
    }

    // ---- TRACKER ----
    private static final int GRID = 4, PATCH = 12, HALF = PATCH / 2, RANGE = 8;
    /**
     * SPAN gives 17 candidate offsets per axis, so 289 SAD values are stored per patch.
     */
    private static final int SPAN = 2 * RANGE + 1;
    public static final int MIN_INLIERS = 5;
    /**
     * This is the minimum grey-level variance of a patch, and flatter patches are skipped.
     */
    private static final int VAR_MIN = 30;

    /**
     * Returns the number of inliers used and writes out only on success; it returns 0 whenever any
     * check fails.
     */
    public static int estimateMotion(byte[] prev, byte[] cur, int w, int h, float[] out) {
        // The margin is HALF+RANGE=14, so w≥40 leaves at least 12 pixels of spacing span for the
        // grid.
        if (w < 40 || h < 36
                || prev.length < w * h || cur.length < w * h) return 0;
        float[] px = new float[GRID * GRID], py = new float[GRID * GRID];
        float[] cx = new float[GRID * GRID], cy = new float[GRID * GRID];
        int n = 0;
        int margin = HALF + RANGE;
        int spanX = w - 2 * margin;
        int spanY = h - 2 * margin;
        int[] sum = new int[SPAN * SPAN];
        for (int i = 0; i < GRID; i++) {
            // With w=96, spanX is 68 and the columns fall at 14, 37, 59 and 82. The last one plus
            // 5 and plus RANGE reaches w−1 exactly, so every patch and search window stays in
            // bounds.
            int y = margin + Math.round(spanY * i / (float)(GRID - 1));
            for (int j = 0; j < GRID; j++) {
                int x = margin + Math.round(spanX * j / (float)(GRID - 1));
                // blockShift writes its match into slot n, so a rejected patch leaves that slot to
                // be overwritten by the next one.
                if (blockShift(prev, cur, w, x, y, sum, cx, cy, n)) {
                    px[n] = x; py[n] = y; n++;
                }
            }
        }
        if (n < MIN_INLIERS) return 0;
        double[] t = new double[4];
        if (!fitSimilarity(px, py, cx, cy, n, t)) return 0;

        // Drop pairs whose residual exceeds twice the median, then refit.
        double[] res = new double[n], sorted = new double[n];
        for (int i = 0; i < n; i++) { res[i] = residual(t, px[i], py[i], cx[i], cy[i]); sorted[i] = res[i]; }
        Arrays.sort(sorted);
        double median = (n % 2 == 1) ? sorted[n / 2] : 0.5 * (sorted[n / 2 - 1] + sorted[n / 2]);
        // The 0.25-pixel floor keeps a near-perfect fit, with a median close to zero, from
        // rejecting good pairs.
        double tol = Math.max(2.0 * median, 0.25);
        int m = 0;
        // Survivors are compacted to the front in their original order.
        for (int i = 0; i < n; i++) {
            if (res[i] <= tol) {
                px[m] = px[i]; py[m] = py[i];
                cx[m] = cx[i]; cy[m] = cy[i];
                m++;
            }
        }
        n = m;
        if (n < MIN_INLIERS || !fitSimilarity(px, py, cx, cy, n, t)) return 0;

        double mx = 0, my = 0; for (int i = 0; i < n; i++) { mx += px[i]; my += py[i]; } mx /= n; my /= n;
        double spread = 0; for (int i = 0; i < n; i++) { double dx = px[i]-mx, dy = py[i]-my; spread += dx*dx+dy*dy; }
        // The RMS distance of the survivors from their centroid must reach PATCH, so a tight
        // cluster cannot fix rotation and scale.
        if (Math.sqrt(spread / n) < PATCH) return 0;

        double scale = Math.sqrt(t[0]*t[0]+t[1]*t[1]);
        // Fits whose scale changes by more than 15% are rejected.
        if (Math.abs(scale - 1) > 0.15) return 0;
        double ccx = w * 0.5, ccy = h * 0.5;
        // This is where the frame centre lands under the fit, and it may move at most a quarter of
        // the longer side.
        double ox = t[0]*ccx - t[1]*ccy + t[2], oy = t[1]*ccx + t[0]*ccy + t[3];
        if (Math.sqrt((ox-ccx)*(ox-ccx)+(oy-ccy)*(oy-ccy)) > Math.max(w, h) * 0.25) return 0;
        out[0]=(float)t[0]; out[1]=(float)t[1]; out[2]=(float)t[2]; out[3]=(float)t[3];
        return n;
    }

    // Euclidean residual of a pair under similarity t.
    private static double residual(double[] t, float px, float py, float qx, float qy) {
        double rx = t[0] * px - t[1] * py + t[2] - qx;
        double ry = t[1] * px + t[0] * py + t[3] - qy;
        return Math.sqrt(rx * rx + ry * ry);
    }

    /**
     * Patch origin (px, py) is the top-left corner of a 12x12 block centred on (x, y). The
     * variance test n·Σv² − (Σv)² < 30·n² is the integer form of variance < 30.
     */
    private static boolean blockShift(byte[] prev, byte[] cur, int w,
            int x, int y, int[] sum, float[] cx, float[] cy, int slot) {
        int px = x - HALF, py = y - HALF;
        int s = 0, sq = 0;
        for (int r = 0; r < PATCH; r++) { int b = (py + r) * w + px;
            for (int c = 0; c < PATCH; c++) { int v = prev[b+c] & 0xFF; s += v; sq += v*v; } }
        long n = PATCH * PATCH;
        if (sq * n - (long)s * s < (long)VAR_MIN * n * n) return false; // flat patch

        long sad = 0; int best = Integer.MAX_VALUE, bi = 0;
        // An exhaustive SAD search over ±RANGE on both axes records every score in sum for the
        // checks below.
        for (int dy = -RANGE; dy <= RANGE; dy++) {
            for (int dx = -RANGE; dx <= RANGE; dx++) {
                int sd = 0;
                for (int r = 0; r < PATCH; r++) {
                    int ib = (py + r) * w + px, jb = (py + r + dy) * w + px + dx;
                    for (int c = 0; c < PATCH; c++) { int d = (prev[ib+c]&0xFF) - (cur[jb+c]&0xFF); sd += d < 0 ? -d : d; }
                }
                int idx = (dy + RANGE) * SPAN + (dx + RANGE);
                sum[idx] = sd; sad += sd;
                if (sd < best) { best = sd; bi = idx; }
            }
        }
        int dxBest = bi % SPAN, dyBest = bi / SPAN;
        // A minimum on the window border may be a truncated true minimum, and it would also leave
        // no neighbour on one side for the sub-pixel step.
        if (dxBest == 0 || dyBest == 0 || dxBest == SPAN - 1 || dyBest == SPAN - 1) return false;
        // The best score must stay below 70% of the mean SAD, which rejects weak matches.
        if (best > 0.7 * (sad / (double)(SPAN * SPAN))) return false;
        // heldBack is the smallest SAD outside the 5x5 area around the best offset. If it is
        // nearly as low as the best, the texture repeats and the match is ambiguous.
        int heldBack = Integer.MAX_VALUE;
        for (int dyH = 0; dyH < SPAN; dyH++) for (int dxH = 0; dxH < SPAN; dxH++) {
            int ox = dxH - dxBest, oy = dyH - dyBest;
            if (ox >= -2 && ox <= 2 && oy >= -2 && oy <= 2) continue;
            int v = sum[dyH * SPAN + dxH]; if (v < heldBack) heldBack = v;
        }
        if (heldBack < best * 1.15 + PATCH * PATCH) return false;
        // SSD at the best offset and its four neighbours feeds a separate parabola fit on each
        // axis; the edge check above keeps these neighbours inside the window.
        long f0 = ssd(prev, cur, w, px, py, dxBest - RANGE, dyBest - RANGE);
        long fx = ssd(prev, cur, w, px, py, dxBest - RANGE - 1, dyBest - RANGE);
        long fxp = ssd(prev, cur, w, px, py, dxBest - RANGE + 1, dyBest - RANGE);
        long fy = ssd(prev, cur, w, px, py, dxBest - RANGE, dyBest - RANGE - 1);
        long fyp = ssd(prev, cur, w, px, py, dxBest - RANGE, dyBest - RANGE + 1);
        cx[slot] = (float)(x + (dxBest - RANGE) + parabolaL(fx, f0, fxp));
        cy[slot] = (float)(y + (dyBest - RANGE) + parabolaL(fy, f0, fyp));
        return true;
    }

    /**
     * Vertex of the parabola through (−1,fm), (0,f0), (1,fp). For example fm=100, f0=40, fp=60
     * gives denom 80 and offset 0.25. A non-convex set returns 0, and the offset is clamped to
     * ±0.5.
     */
    private static double parabolaL(long fm, long f0, long fp) {
        double denom = fm - 2.0 * f0 + fp;
        if (denom <= 1e-9) return 0;
        double off = 0.5 * (fm - fp) / denom;
        if (off > 0.5) off = 0.5; else if (off < -0.5) off = -0.5;
        return off;
    }

    private static long ssd(byte[] prev, byte[] cur, int w, int px, int py, int dx, int dy) {
        long sd = 0;
        for (int r = 0; r < PATCH; r++) {
            int ib = (py + r) * w + px, jb = (py + r + dy) * w + px + dx;
            for (int c = 0; c < PATCH; c++) { int d = (prev[ib+c]&0xFF) - (cur[jb+c]&0xFF); sd += d * d; }
        }
        return sd;
    }

    /**
     * Closed-form least squares on the centred points. With one pair it yields a pure translation,
     * and it returns false when several source points coincide.
     */
    public static boolean fitSimilarity(float[] px, float[] py, float[] cx, float[] cy,
            int count, double[] out) {
        if (count < 1) return false;
        double mx = 0, my = 0, ux = 0, uy = 0;
        for (int i = 0; i < count; i++) { mx += px[i]; my += py[i]; ux += cx[i]; uy += cy[i]; }
        mx /= count; my /= count; ux /= count; uy /= count;
        double a = 0, b = 0, var = 0;
        for (int i = 0; i < count; i++) {
            double dx = px[i] - mx, dy = py[i] - my;
            double du = cx[i] - ux, dv = cy[i] - uy;
            a += dx * du + dy * dv;   // cos part
            b += dx * dv - dy * du;   // sin part
            var += dx * dx + dy * dy;
        }
        double t0, t1;
        if (count == 1 || var < 1e-9) {
            if (count > 1) return false;
            t0 = 1; t1 = 0;
        } else {
            t0 = a / var; t1 = b / var;
        }
        out[0] = t0; out[1] = t1;
        // The translation maps the source centroid onto the target centroid.
        out[2] = ux - (t0 * mx - t1 * my);
        out[3] = uy - (t1 * mx + t0 * my);
        return true;
    }

    public static float[] simToMatrix(double[] t) {
        return new float[]{
                (float) t[0], (float) -t[1], (float) t[2],
                (float) t[1], (float)  t[0], (float) t[3],
                0, 0, 1 };
    }

    public static float[] identity(){ return new float[]{1,0,0, 0,1,0, 0,0,1}; }
    /**
     * Row-major product a·b; when it maps column vectors, b is applied first, and sums are kept in
     * double.
     */
    public static float[] mul(float[] a, float[] b) {
        float[] r = new float[9];
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) {
            double s = 0; for (int k = 0; k < 3; k++) s += (double)a[i*3+k] * b[k*3+j];
            r[i*3+j] = (float) s;
        }
        return r;
    }
    /**
     * Inverse by cofactors over the determinant, returning null when the matrix is near-singular
     * or NaN.
     */
    public static float[] invert(float[] m) {
        double m0=m[0], m1=m[1], m2=m[2], m3=m[3], m4=m[4],
                m5=m[5], m6=m[6], m7=m[7], m8=m[8];
        double i0=m4*m8-m5*m7, i1=-(m3*m8-m5*m6), i2=m3*m7-m4*m6;
        double det=m0*i0+m1*i1+m2*i2;
        if (Math.abs(det) < 1e-12 || Double.isNaN(det)) return null;
        return new float[]{
                (float)(i0/det), (float)(-(m1*m8-m2*m7)/det), (float)((m1*m5-m2*m4)/det),
                (float)(i1/det), (float)(( m0*m8-m2*m6)/det), (float)(-(m0*m5-m2*m3)/det),
                (float)(i2/det), (float)(-(m0*m7-m1*m6)/det), (float)((m0*m4-m1*m3)/det) };
    }
    /**
     * Transforms n interleaved x,y pairs in place. The divide is skipped for affine matrices, and
     * points whose w is near zero are left unchanged.
     */
    public static void mapPoints(float[] m, float[] xy, int n) {
        boolean affine = m[6] == 0 && m[7] == 0 && m[8] == 1;
        for (int i = 0; i < n; i++) {
            float x = xy[2*i], y = xy[2*i+1];
            float ux = m[0]*x + m[1]*y + m[2];
            float uy = m[3]*x + m[4]*y + m[5];
            if (affine) { xy[2*i] = ux; xy[2*i+1] = uy; continue; }
            float w = m[6]*x + m[7]*y + m[8];
            if (Math.abs(w) < 1e-9f) continue;
            xy[2*i] = ux / w; xy[2*i+1] = uy / w;
        }
    }
    /**
     * Builds base · S · inverse(inv), where S is the similarity t with its translation multiplied
     * by scale. Returns null when inv cannot be inverted.
     */
    public static float[] toView(float[] inv, float[] base, float[] t, float scale) {
        float[] from = invert(inv);
        if (from == null) return null;
        float a = t[0], b = t[1];
        return mul(base, mul(new float[]{a,-b,t[2]*scale, b,a,t[3]*scale, 0,0,1}, from));
    }
}
