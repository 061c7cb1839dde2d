/*
 * Finds a large four-sided region that stands out by brightness in the luminance plane of a frame
 * and returns its corners. find shrinks the frame so its long side is at most 320 pixels, blurs
 * it, takes an Otsu threshold, and runs six binary masks (two polarities, three thresholds each)
 * through candidate. Each candidate fills holes, keeps the largest blob, takes the convex hull of
 * its boundary, simplifies it, picks the four vertices with the largest area, refits the corners
 * from straight-line fits, and hands the result to validate, whose geometric and edge-contrast
 * checks yield a confidence. The most confident quad is mapped back to full-resolution
 * coordinates, and outputSize derives a rectified size from such corners. The static fields lastNo
 * and lastQuad hold the outcome of the most recent candidate and are shared by all calls.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

final class PageFinder {
    /**
     * When true, candidate prints polarity, threshold, blob area fraction and the two mask means
     * to standard error for every mask that gets that far.
     */
    static boolean DEBUG = false;

    /**
     * quad holds eight floats, x then y for each corner, in full-image pixel coordinates once find
     * returns it.
     */
    final static class Result {
        float[] quad;      // TL,TR,BR,BL
        float confidence;  // 0..1
        float area;        // fraction of image
        float aspect;      // long/short
    }

    /**
     * Target length in pixels of the longer side of the working image; frames already smaller are
     * not enlarged.
     */
    static final int WORK = 320;

    /**
     * Only validate sets this, through no, so it is not reset when a candidate passes and keeps
     * the code of the last rejection.
     */
    static int lastNo = 0; // 1=area 2=convex 3=corner-angle 4=fill 5=touch 6=imagemargin 7=aspect 8=edge-mismatch 9=support 10=support-mean
    /**
     * Set in candidate just before validation, so it holds the corners last tested whether they
     * were accepted or not.
     */
    static float[] lastQuad = null;
    /**
     * Records the rejection code and returns null so validate can reject in one statement.
     */
    private static Result no(int w) { lastNo = w; return null; }

    /**
     * Only the first w*h bytes are read, as 8-bit luminance in row-major order; returns null when
     * no mask yields a valid quad.
     */
    static Result find(byte[] yuv, int w, int h) {
        if (yuv == null || w < 16 || h < 16 || yuv.length < w * h) return null;
        // For 1280x720, sc is 0.25, giving a 320x180 working image.
        float sc = (float) WORK / Math.max(w, h);
        if (sc > 1f) sc = 1f;
        // The floor of 8 keeps very thin frames from collapsing to zero or one pixel on the short
        // side.
        int ww = Math.max(8, Math.round(w * sc)), wh = Math.max(8, Math.round(h * sc));
        int[] small = blur3(reduce(yuv, w, h, ww, wh), ww, wh);
        int otsu = otsu(small);

        Result best = null;
        // Pass 0 treats the region as brighter than its surroundings, pass 1 as darker.
        for (int pol = 0; pol < 2; pol++) {
            boolean dark = (pol == 0);
            // Lower thresholds grow a bright region and higher ones grow a dark region; with Otsu
            // 120 the dark pass tries 120, 90, 66 and the light pass tries 120, 154, 181.
            int[] thrs = dark
                    ? new int[]{otsu, Math.round(otsu * .75f), Math.round(otsu * .55f)}
                    : new int[]{otsu, otsu + Math.round((255 - otsu) * .25f), otsu + Math.round((255 - otsu) * .45f)};
            for (int t : thrs) {
                Result r = candidate(small, ww, wh, dark, t);
                // Strict comparison keeps the earliest candidate on ties.
                if (r != null && (best == null || r.confidence > best.confidence)) best = r;
            }
        }
        if (best == null) return null;
        // Maps pixel centres rather than edges: with scale 4, working x 10 becomes (10.5*4)-0.5 =
        // 41.5.
        float sx = w / (float) ww, sy = h / (float) wh;
        for (int i = 0; i < 4; i++) {
            best.quad[i * 2] = (best.quad[i * 2] + .5f) * sx - .5f;
            best.quad[i * 2 + 1] = (best.quad[i * 2 + 1] + .5f) * sy - .5f;
        }
        return best;
    }

    /**
     * Box-averages every source pixel into the working cell it maps to; the & 0xFF reads bytes as
     * 0..255 rather than signed.
     */
    private static int[] reduce(byte[] yuv, int w, int h, int ww, int wh) {
        int[] out = new int[ww * wh];
        // Same size means sc was 1, so pixels are copied without averaging.
        if (ww == w && wh == h) {
            for (int i = 0; i < out.length; i++) out[i] = yuv[i] & 0xFF;
            return out;
        }
        long[] s = new long[ww * wh];
        int[] n = new int[ww * wh];
        int[] xm = new int[w];
        // The long cast stops x*ww from overflowing int on very large frames.
        for (int x = 0; x < w; x++) xm[x] = (int) ((long) x * ww / w);
        for (int y = 0; y < h; y++) {
            int row = (int) ((long) y * wh / h) * ww;
            int src = y * w;
            for (int x = 0; x < w; x++) {
                int di = row + xm[x];
                s[di] += yuv[src + x] & 0xFF;
                n[di]++;
            }
        }
        // Cells that received no source pixel would read 0; integer division truncates the mean.
        for (int i = 0; i < s.length; i++) out[i] = n[i] > 0 ? (int) (s[i] / n[i]) : 0;
        return out;
    }

    /**
     * Separable 1-2-1 blur, horizontal then vertical, with edges clamped to the nearest pixel;
     * outputs stay within 0..255.
     */
    private static int[] blur3(int[] a, int w, int h) {
        int[] t = new int[a.length], b = new int[a.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int l = a[y * w + Math.max(0, x - 1)], r = a[y * w + Math.min(w - 1, x + 1)], m = a[y * w + x];
            t[y * w + x] = (l + m * 2 + r) >> 2;
        }
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int u = t[Math.max(0, y - 1) * w + x], d = t[Math.min(h - 1, y + 1) * w + x], m = t[y * w + x];
            b[y * w + x] = (u + m * 2 + d) >> 2;
        }
        return b;
    }

    /**
     * Picks the threshold t that maximises between-class variance wB*wF*(mB-mF)^2, where the lower
     * class is all values up to and including t; input values must lie in 0..255.
     */
    private static int otsu(int[] a) {
        int[] hist = new int[256];
        for (int v : a) hist[v]++;
        long total = a.length;
        double sum = 0;
        for (int i = 0; i < 256; i++) sum += i * (double) hist[i];
        double sumB = 0;
        long wB = 0, wF = 0;
        double best = -1;
        // Stays 128 when every pixel has the same value, since the loop breaks as soon as the
        // upper class empties, before any variance is scored.
        int th = 128;
        for (int t = 0; t < 256; t++) {
            wB += hist[t];
            if (wB == 0) continue;
            wF = total - wB;
            if (wF == 0) break;
            sumB += t * (double) hist[t];
            double mB = sumB / wB, mF = (sum - sumB) / wF;
            double v = (double) wB * wF * (mB - mF) * (mB - mF);
            // Strict comparison keeps the lowest t among equal scores.
            if (v > best) {
                best = v;
                th = t;
            }
        }
        return th;
    }

    /**
     * Builds a mask for one polarity and threshold and turns its largest blob into a validated
     * quad, or returns null at the first failing step.
     */
    private static Result candidate(int[] a, int w, int h, boolean dark, int th) {
        boolean[] m = new boolean[a.length];
        long sumIn = 0, sumOut = 0;
        int inN = 0, outN = 0;
        for (int i = 0; i < a.length; i++) {
            // For the dark-background polarity the region is the pixels above th; otherwise it is
            // the pixels at or below th.
            boolean on = dark ? (a[i] > th) : (a[i] <= th);
            m[i] = on;
            if (on) {
                sumIn += a[i];
                inN++;
            } else {
                sumOut += a[i];
                outN++;
            }
        }
        // Rejects masks where the region covers under 12% or the background under 2% of the image.
        if (inN < a.length * 0.12 || outN < a.length * 0.02) return null;
        double meanIn = sumIn / (double) inN, meanOut = sumOut / (double) outN;
        // The region and background means must differ by at least 28 grey levels, so low-contrast
        // splits are dropped before any shape work.
        if (Math.abs(meanIn - meanOut) < 28) return null;

        // Filling first lets text or marks inside the region join it, so the blob area later
        // matches the quad area.
        fillHoles(m, w, h);
        int[] lab = new int[a.length];
        int label = largest(m, w, h, lab);
        if (label <= 0) return null;
        ArrayList<int[]> boundary = new ArrayList<>();
        int area = 0;
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
            int i = y * w + x;
            if (lab[i] != label) continue;
            area++;
            // Border tests come first so the four neighbour reads never index outside the array; a
            // pixel is boundary if any 4-neighbour has another label.
            if (x == 0 || y == 0 || x == w - 1 || y == h - 1
                    || lab[i - 1] != label || lab[i + 1] != label
                    || lab[i - w] != label || lab[i + w] != label)
                boundary.add(new int[]{x, y});
        }
        if (DEBUG) System.err.println("pol=" + dark + " thr=" + th + " area=" + (area / (double) a.length) + " meanIn=" + meanIn + " meanOut=" + meanOut);
        // Rechecked on the single blob, since the 12% test above counted every region pixel.
        if (area < a.length * 0.12) return null;
        float[][] hull = hull(boundary);
        if (hull.length < 4) return null;
        // Simplification tolerance is 1.2% of the diagonal, about 4.4 pixels for 320x180.
        float eps = (float) Math.hypot(w, h) * 0.012f;
        float[] quad = bestQuad(simplify(hull, eps));
        if (quad == null) return null;
        lastQuad = order(refine(quad, boundary, w, h));
        // validate receives the blob pixel count so it can compare it with the quad area.
        return validate(lastQuad, a, w, h, area, dark);
    }

    /**
     * Flood-fills background from every border pixel through 4-connected background; background
     * never reached is enclosed and becomes region.
     */
    private static void fillHoles(boolean[] m, int w, int h) {
        boolean[] outside = new boolean[m.length];
        // Each pixel is marked before it is pushed and pushed at most once, so a stack of m.length
        // entries cannot overflow.
        int[] st = new int[m.length];
        int sp = 0;
        for (int x = 0; x < w; x++)
            for (int y : new int[]{0, h - 1}) {
                int i = y * w + x;
                if (!m[i] && !outside[i]) {
                    outside[i] = true;
                    st[sp++] = i;
                }
            }
        for (int y = 0; y < h; y++)
            for (int x : new int[]{0, w - 1}) {
                int i = y * w + x;
                if (!m[i] && !outside[i]) {
                    outside[i] = true;
                    st[sp++] = i;
                }
            }
        while (sp > 0) {
            int i = st[--sp], x = i % w, y = i / w;
            if (x > 0 && !m[i - 1] && !outside[i - 1]) {
                outside[i - 1] = true;
                st[sp++] = i - 1;
            }
            if (x < w - 1 && !m[i + 1] && !outside[i + 1]) {
                outside[i + 1] = true;
                st[sp++] = i + 1;
            }
            if (y > 0 && !m[i - w] && !outside[i - w]) {
                outside[i - w] = true;
                st[sp++] = i - w;
            }
            if (y < h - 1 && !m[i + w] && !outside[i + w]) {
                outside[i + w] = true;
                st[sp++] = i + w;
            }
        }
        // Pixels neither region nor reachable from the border are holes.
        for (int i = 0; i < m.length; i++)
            if (!m[i] && !outside[i])
                m[i] = true;
    }

    /**
     * Labels 4-connected region components from 1 upward into lab and returns the label with most
     * pixels, or 0 if there is no region pixel.
     */
    private static int largest(boolean[] m, int w, int h, int[] lab) {
        int best = 0, bestN = 0, label = 0;
        int[] st = new int[m.length];
        for (int s = 0; s < m.length; s++) {
            // lab must start all zero; a nonzero entry means the pixel already belongs to a
            // component.
            if (!m[s] || lab[s] != 0) continue;
            int n = 0, sp = 0;
            st[sp++] = s;
            lab[s] = ++label;
            while (sp > 0) {
                int i = st[--sp], x = i % w, y = i / w;
                n++;
                if (x > 0 && m[i - 1] && lab[i - 1] == 0) {
                    lab[i - 1] = label;
                    st[sp++] = i - 1;
                }
                if (x < w - 1 && m[i + 1] && lab[i + 1] == 0) {
                    lab[i + 1] = label;
                    st[sp++] = i + 1;
                }
                if (y > 0 && m[i - w] && lab[i - w] == 0) {
                    lab[i - w] = label;
                    st[sp++] = i - w;
                }
                if (y < h - 1 && m[i + w] && lab[i + w] == 0) {
                    lab[i + w] = label;
                    st[sp++] = i + w;
                }
            }
            // Strict comparison keeps the first-found component when sizes tie.
            if (n > bestN) {
                bestN = n;
                best = label;
            }
        }
        return best;
    }

    /**
     * Monotone-chain convex hull over points sorted by x then y; popping on cross <= 0 drops
     * collinear points.
     */
    private static float[][] hull(ArrayList<int[]> p) {
        int n = p.size();
        int[][] A = p.toArray(new int[n][]);
        Arrays.sort(A, new Comparator<int[]>() {
            public int compare(int[] u, int[] v) {
                return u[0] != v[0] ? u[0] - v[0] : u[1] - v[1];
            }
        });
        // Sized for both chains even in the worst case.
        int[][] h = new int[2 * n + 2][];
        int k = 0;
        // Lower chain: pops while the last two points and the new one fail to turn with positive
        // cross product.
        for (int i = 0; i < n; i++) {
            while (k >= 2 && cross(h[k - 2], h[k - 1], A[i]) <= 0) k--;
            h[k++] = A[i];
        }
        // Upper chain walks back; t stops it from popping points that belong to the finished lower
        // chain.
        for (int i = n - 2, t = k + 1; i >= 0; i--) {
            while (k >= t && cross(h[k - 2], h[k - 1], A[i]) <= 0) k--;
            h[k++] = A[i];
        }
        // The closing point repeats the first, so it is dropped; zero or one input point gives an
        // empty hull.
        int m = Math.max(0, k - 1);
        float[][] out = new float[m][];
        for (int i = 0; i < m; i++) out[i] = new float[]{h[i][0], h[i][1]};
        return out;
    }

    /**
     * Z component of (a-o) x (b-o) in long, so products of coordinate differences cannot overflow.
     */
    private static long cross(int[] o, int[] a, int[] b) {
        return (long) (a[0] - o[0]) * (b[1] - o[1]) - (long) (a[1] - o[1]) * (b[0] - o[0]);
    }

    /**
     * Hulls of up to 8 points are returned as is; longer ones are split at an approximate farthest
     * pair and each arc is simplified by Douglas-Peucker.
     */
    private static float[][] simplify(float[][] p, float tol) {
        int n = p.length;
        if (n <= 8) return p;
        int far = 0;
        float bd = -1;
        // Farthest point from p[0], then the farthest from that, approximates the hull diameter in
        // two linear passes.
        for (int i = 1; i < n; i++) {
            float d = dist2(p[0], p[i]);
            if (d > bd) {
                bd = d;
                far = i;
            }
        }
        int a = far;
        bd = -1;
        int b = 0;
        for (int i = 0; i < n; i++) {
            float d = dist2(p[a], p[i]);
            if (d > bd) {
                bd = d;
                b = i;
            }
        }
        // The first arc runs lo..hi by index and the second runs from hi around the end back to
        // lo, so the kept points stay in hull order.
        int lo = Math.min(a, b), hi = Math.max(a, b);
        ArrayList<float[]> keep = new ArrayList<>();
        dp(p, lo, hi, tol, keep);
        // dp adds only segment start points, so the arc end is added explicitly.
        keep.add(p[hi]);
        ArrayList<float[]> second = new ArrayList<>();
        // Holds n-hi points from hi to the end plus lo+1 points from the start through lo.
        float[][] wrap = new float[n - hi + lo + 1][];
        int k = 0;
        for (int i = hi; i < n; i++) wrap[k++] = p[i];
        for (int i = 0; i <= lo; i++) wrap[k++] = p[i];
        dp(wrap, 0, wrap.length - 1, tol, second);
        keep.addAll(second);
        return keep.toArray(new float[keep.size()][]);
    }

    /**
     * Recursive Douglas-Peucker: splits at the point farthest from segment s..e if it lies beyond
     * tol, otherwise keeps only p[s].
     */
    private static void dp(float[][] p, int s, int e, float tol, ArrayList<float[]> out) {
        int far = -1;
        float best = -1;
        for (int i = s + 1; i < e; i++) {
            float d = segDist(p[i], p[s], p[e]);
            if (d > best) {
                best = d;
                far = i;
            }
        }
        if (best > tol && far >= 0) {
            dp(p, s, far, tol, out);
            dp(p, far, e, tol, out);
        } else {
            // The end point is left to the caller or the next segment, avoiding a duplicate at
            // each split.
            out.add(p[s]);
        }
    }

    private static float dist2(float[] a, float[] b) {
        float dx = a[0] - b[0], dy = a[1] - b[1];
        return dx * dx + dy * dy;
    }

    /**
     * Distance from p to segment ab, with the projection clamped to the segment ends.
     */
    private static float segDist(float[] p, float[] a, float[] b) {
        float dx = b[0] - a[0], dy = b[1] - a[1], len2 = dx * dx + dy * dy;
        // A degenerate segment falls back to plain point distance so no division by zero occurs.
        if (len2 < 1e-9f) return (float) Math.sqrt(dist2(p, a));
        float t = ((p[0] - a[0]) * dx + (p[1] - a[1]) * dy) / len2;
        t = Math.max(0, Math.min(1, t));
        return (float) Math.hypot(p[0] - (a[0] + t * dx), p[1] - (a[1] + t * dy));
    }

    /**
     * Tries every increasing index 4-tuple and keeps the one with the largest absolute shoelace
     * area; increasing indexes follow the polygon order, so each tuple is a proper quadrilateral.
     */
    private static float[] bestQuad(float[][] p) {
        int n = p.length;
        if (n < 4) return null;
        double best = -1;
        int[] bi = null;
        for (int a = 0; a < n; a++)
            for (int b = a + 1; b < n; b++)
                for (int c = b + 1; c < n; c++)
                    for (int d = c + 1; d < n; d++) {
                        double ar = Math.abs(area4(p[a], p[b], p[c], p[d]));
                        if (ar > best) {
                            best = ar;
                            bi = new int[]{a, b, c, d};
                        }
                    }
        if (bi == null) return null;
        float[] q = new float[8];
        for (int i = 0; i < 4; i++) {
            q[i * 2] = p[bi[i]][0];
            q[i * 2 + 1] = p[bi[i]][1];
        }
        return q;
    }

    /**
     * Signed shoelace area; the sign depends on the winding of the four points.
     */
    private static double area4(float[] a, float[] b, float[] c, float[] d) {
        float[][] q = {a, b, c, d};
        double s = 0;
        for (int i = 0; i < 4; i++) {
            float[] u = q[i], v = q[(i + 1) & 3];
            s += (double) u[0] * v[1] - (double) v[0] * u[1];
        }
        return s / 2;
    }

    /**
     * Replaces each corner with the intersection of least-squares lines fitted to boundary pixels
     * along the two sides meeting there; corners without a usable fit stay put.
     */
    private static float[] refine(float[] q, ArrayList<int[]> b, int w, int h) {
        q = order(q);
        double[][] ln = new double[4][];
        for (int side = 0; side < 4; side++) {
            int i0 = side * 2, i1 = ((side + 1) & 3) * 2;
            float ax = q[i0], ay = q[i0 + 1], bx = q[i1], by = q[i1 + 1];
            float dx = bx - ax, dy = by - ay, len = (float) Math.hypot(dx, dy);
            // A side shorter than one pixel aborts refinement and returns the ordered corners
            // unchanged.
            if (len < 1) return q;
            // Band half-width is 2% of the diagonal with a floor of 3 pixels, about 7.3 pixels at
            // 320x180.
            float ux = dx / len, uy = dy / len, tol = Math.max(3, (float) Math.hypot(w, h) * .02f);
            int n = 0;
            double sx = 0, sy = 0, sxx = 0, sxy = 0, syy = 0;
            for (int[] p : b) {
                // Boundary pixels on the image border are ignored, since they follow the image
                // edge rather than the region.
                if (p[0] <= 0 || p[1] <= 0 || p[0] >= w - 1 || p[1] >= h - 1) continue;
                float t = ((p[0] - ax) * ux + (p[1] - ay) * uy) / len;
                // Only the middle 84% of each side is used, so pixels near corners, which belong
                // to both sides, do not bend the fit.
                if (t < .08f || t > .92f) continue;
                float dist = Math.abs(-(p[0] - ax) * uy + (p[1] - ay) * ux);
                if (dist > tol) continue;
                sx += p[0];
                sy += p[1];
                sxx += p[0] * p[0];
                sxy += p[0] * p[1];
                syy += p[1] * p[1];
                n++;
            }
            // Fewer than six supporting pixels leaves the side unfitted.
            if (n < 6) {
                ln[side] = null;
                continue;
            }
            double mx = sx / n, my = sy / n;
            double vx = sxx / n - mx * mx, vy = syy / n - my * my, vxy = sxy / n - mx * my;
            // Principal axis of the point covariance gives a total-least-squares line direction
            // that handles vertical sides.
            double th = .5 * Math.atan2(2 * vxy, vx - vy);
            double cx = Math.cos(th), cy = Math.sin(th);
            // Flips the fitted direction to match the side's direction so intersections use
            // consistent orientation.
            if (ux * cx + uy * cy < 0) {
                cx = -cx;
                cy = -cy;
            }
            ln[side] = new double[]{mx, my, cx, cy};
        }
        float[] out = q.clone();
        for (int i = 0; i < 4; i++) {
            // Corner i joins the side arriving from corner i-1 and the side leaving toward corner
            // i+1.
            double[] L1 = ln[(i + 3) & 3], L2 = ln[i];
            if (L1 == null || L2 == null) continue;
            double den = L1[2] * L2[3] - L1[3] * L2[2];
            // den is the sine of the angle between the unit directions; below 0.05 (about 3
            // degrees) the lines are too close to parallel to intersect reliably.
            if (Math.abs(den) < .05) continue;
            // Solves L1 + t*d1 = L2 + s*d2 for t by crossing both sides with d2.
            double t = ((L2[0] - L1[0]) * L2[3] - (L2[1] - L1[1]) * L2[2]) / den;
            float ix = (float) (L1[0] + t * L1[2]), iy = (float) (L1[1] + t * L1[3]);
            // A refined corner is kept only if it moved less than 8% of the diagonal.
            if (Math.hypot(ix - q[i * 2], iy - q[i * 2 + 1]) < Math.hypot(w, h) * .08) {
                out[i * 2] = ix;
                out[i * 2 + 1] = iy;
            }
        }
        return out;
    }

    /**
     * Orders corners as top-left, top-right, bottom-right, bottom-left in image coordinates with y
     * growing downward.
     */
    static float[] order(float[] q) {
        int tl = 0, tr = 0, br = 0, bl = 0;
        for (int i = 0; i < 4; i++) {
            float x = q[i * 2], y = q[i * 2 + 1], s = x + y, d = x - y;
            if (s < q[tl * 2] + q[tl * 2 + 1]) tl = i;
            if (s > q[br * 2] + q[br * 2 + 1]) br = i;
            if (d > q[tr * 2] - q[tr * 2 + 1]) tr = i;
            if (d < q[bl * 2] - q[bl * 2 + 1]) bl = i;
        }
        // Min and max of x+y give TL and BR, max and min of x-y give TR and BL, used only when all
        // four picks differ.
        if (tl != tr && tl != bl && tl != br && tr != bl && tr != br && bl != br)
            return new float[]{q[tl * 2], q[tl * 2 + 1], q[tr * 2], q[tr * 2 + 1],
                    q[br * 2], q[br * 2 + 1], q[bl * 2], q[bl * 2 + 1]};

        // Ties, as for a diamond, fall back to sorting by angle about the centroid, which with y
        // down runs clockwise on screen, then rotating so the smallest x+y comes first:
        // (1,0),(2,1),(1,2),(0,1) keeps that order.
        float cx = (q[0] + q[2] + q[4] + q[6]) / 4f, cy = (q[1] + q[3] + q[5] + q[7]) / 4f;
        Integer[] ix = {0, 1, 2, 3};
        final float fcx = cx, fcy = cy;
        Arrays.sort(ix, new java.util.Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Double.compare(Math.atan2(q[a * 2 + 1] - fcy, q[a * 2] - fcx),
                        Math.atan2(q[b * 2 + 1] - fcy, q[b * 2] - fcx));
            }
        });
        float[] r = new float[8];
        float bestS = Float.MAX_VALUE;
        int bi = 0;
        for (int i = 0; i < 4; i++) {
            float s = q[ix[i] * 2] + q[ix[i] * 2 + 1];
            if (s < bestS) {
                bestS = s;
                bi = i;
            }
        }
        for (int i = 0; i < 4; i++) {
            int k = ix[(bi + i) & 3];
            r[i * 2] = q[k * 2];
            r[i * 2 + 1] = q[k * 2 + 1];
        }
        return r;
    }

    /**
     * Runs ten checks in turn, returning through no with codes 1 to 10, and on success builds a
     * Result whose confidence blends edge support with covered area.
     */
    private static Result validate(float[] q, int[] a, int w, int h, int area, boolean dark) {
        double diag = Math.hypot(w, h);
        double quad = Math.abs(area4(new float[]{q[0], q[1]}, new float[]{q[2], q[3]},
                new float[]{q[4], q[5]}, new float[]{q[6], q[7]}));
        float ratio = (float) (quad / ((double) w * h));
        // The quad must cover 15% to 120% of the image; the upper bound allows corners slightly
        // outside the frame.
        if (ratio < .15f || ratio > 1.20f) return no(1);
        int sign = 0;
        for (int i = 0; i < 4; i++) {
            float x0 = q[i * 2], y0 = q[i * 2 + 1], x1 = q[((i + 1) & 3) * 2], y1 = q[((i + 1) & 3) * 2 + 1];
            float x2 = q[((i + 2) & 3) * 2], y2 = q[((i + 2) & 3) * 2 + 1];
            double z = (x1 - x0) * (y2 - y1) - (y1 - y0) * (x2 - x1);
            int s = z > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) return no(2);
            // Angle at corner i+1 between its two sides, folded into 0..180 degrees; each must be
            // within 55..125.
            double ang = Math.toDegrees(Math.abs(Math.atan2(y0 - y1, x0 - x1) - Math.atan2(y2 - y1, x2 - x1)));
            if (ang > 180) ang = 360 - ang;
            if (ang < 55 || ang > 125) return no(3);
        }
        // Blob pixels over quad area; within 12% means the quad traces the blob rather than
        // cutting or overshooting it.
        double fill = area / quad;
        if (fill < 0.88 || fill > 1.12) return no(4); // quad/contour agreement

        for (int i = 0; i < 4; i++) {
            float ax = q[i * 2], ay = q[i * 2 + 1], bx = q[((i + 1) & 3) * 2], by = q[((i + 1) & 3) * 2 + 1];
            // A side whose two ends both lie within 2.5 pixels of the same image edge is rejected,
            // since that side is the frame border.
            if ((ax < 2.5f && bx < 2.5f) || (ay < 2.5f && by < 2.5f)
                    || (ax > w - 1 - 2.5f && bx > w - 1 - 2.5f) || (ay > h - 1 - 2.5f && by > h - 1 - 2.5f))
                return no(5); // anti-touch
        }

        // Corners may sit up to 3% of the width or height outside the image.
        double mm = 0.03;
        for (int i = 0; i < 4; i++)
            if (q[i * 2] < -mm * w || q[i * 2] > (1 + mm) * w
                    || q[i * 2 + 1] < -mm * h || q[i * 2 + 1] > (1 + mm) * h)
                return no(6);
        double l01 = Math.hypot(q[2] - q[0], q[3] - q[1]), l23 = Math.hypot(q[4] - q[6], q[5] - q[7]);
        double l03 = Math.hypot(q[6] - q[0], q[7] - q[1]), l12 = Math.hypot(q[4] - q[2], q[5] - q[3]);
        // topBottomAvg and leftRightAvg average the opposite sides; aspect divides the larger by
        // the smaller, so near-squares below 1.10 are rejected.
        double topBottomAvg = (l01 + l23) * .5, leftRightAvg = (l03 + l12) * .5;
        // Dividing by at least 1 keeps degenerate sides from producing infinity.
        double aspect = Math.max(topBottomAvg, leftRightAvg) / Math.max(1, Math.min(topBottomAvg, leftRightAvg));
        if (aspect < 1.10 || aspect > 9.0) return no(7);
        // Each pair of opposite sides must be within a 1.9 length ratio, limiting perspective
        // skew.
        if (Math.max(l01, l23) / Math.max(1, Math.min(l01, l23)) > 1.9 || Math.max(l03, l12) / Math.max(1, Math.min(l03, l12)) > 1.9)
            return no(8); // opposite-edge balance

        double hitSum = 0;
        for (int i = 0; i < 4; i++) {
            // Every side needs at least 60% of its samples to show contrast in the expected
            // direction.
            double hit = sideSupport(q[i * 2], q[i * 2 + 1], q[((i + 1) & 3) * 2], q[((i + 1) & 3) * 2 + 1], a, w, h, dark, diag);
            if (hit < .60) return no(9);
            hitSum += hit;
        }
        if (hitSum / 4 < .75) return no(10);
        Result r = new Result();
        r.quad = q;
        r.area = Math.min(1f, ratio);
        // Support 0.9 with area ratio 0.5 gives 0.9*0.75 = 0.675; ratios of two thirds or more no
        // longer lower the score.
        r.confidence = (float) (hitSum / 4.0 * Math.min(1f, ratio * 1.5f));
        r.aspect = (float) aspect;
        return r;
    }

    /**
     * Samples 24 points along the middle 80% of a side and returns the fraction whose inside and
     * outside 3x3 means show the expected edge, or 0 if too short or too few points fall in range.
     */
    private static double sideSupport(float ax, float ay, float bx, float by, int[] a, int w, int h, boolean dark, double diag) {
        // Sample along the side and require local edge contrast.
        double dx = bx - ax, dy = by - ay, len = Math.hypot(dx, dy);
        if (len < 4) return 0;
        // For TL,TR,BR,BL order with y down, the normal (-dy,dx)/len points into the quad; step is
        // 1.2% of the diagonal with a floor of 3 pixels.
        double nx = -(dy / len), ny = dx / len, step = Math.max(3, diag * .012), hits = 0, n = 0;
        for (int i = 0; i < 24; i++) {
            double t = .10 + .80 * i / 23.0;
            double px = ax + dx * t, py = ay + dy * t;
            double inside = sample(a, w, h, px + nx * step, py + ny * step, nx, ny);
            double outside = sample(a, w, h, px - nx * step, py - ny * step, nx, ny);
            if (Double.isNaN(inside) || Double.isNaN(outside)) continue;
            n++;
            // Positive edge means the region side is brighter for the dark-background polarity and
            // darker otherwise.
            double edge = dark ? (inside - outside) : (outside - inside);
            // The background further out must stay close to the outside sample, unless it falls off the image.
            double far = sample(a, w, h, px - nx * step * 3.5, py - ny * step * 3.5, nx, ny);
            // For inside 200 and outside 90, edge is 110 and the far sample must lie within 44 of
            // 90.
            boolean coherent = Double.isNaN(far) || Math.abs(far - outside) <= Math.abs(edge) * .40;
            if (edge >= 14 && coherent) hits++;
        }
        // Fewer than eight samples inside the image give no support rather than a ratio from too
        // few points.
        if (n < 8) return 0;
        return hits / (double) n;
    }

    /**
     * Mean of the 3x3 neighbourhood around the rounded point.
     */
    private static double sample(int[] a, int w, int h, double x, double y, double nx, double ny) {
        int xi = (int) Math.round(x), yi = (int) Math.round(y);
        // Returns NaN when the window would leave the image, so callers skip the sample.
        if (xi < 1 || yi < 1 || xi > w - 2 || yi > h - 2) return Double.NaN;
        long sum = 0;
        for (int dy = -1; dy <= 1; dy++)
            for (int dx = -1; dx <= 1; dx++)
                sum += a[(yi + dy) * w + xi + dx];
        return sum / 9.0;
    }

    /**
     * Rectified size: width is the longer of top and bottom edges, height the longer of left and
     * right, scaled down together so neither exceeds maxw, each at least 2.
     */
    static int[] outputSize(float[] q, int maxw) {
        double wA = Math.hypot(q[2] - q[0], q[3] - q[1]), wB = Math.hypot(q[4] - q[6], q[5] - q[7]);
        double hA = Math.hypot(q[6] - q[0], q[7] - q[1]), hB = Math.hypot(q[4] - q[2], q[5] - q[3]);
        // For edges 1000 by 1400 with maxw 1000, s is about 0.714, giving 714x1000.
        double cw = Math.max(wA, wB), ch = Math.max(hA, hB), s = Math.max(cw, ch) > maxw ? maxw / Math.max(cw, ch) : 1;
        return new int[]{Math.max(2, (int) Math.round(cw * s)), Math.max(2, (int) Math.round(ch * s))};
    }
}
