package com.lannelix.decoder;

/**
 * Data Matrix decoder.
 */
public final class DmDecoder implements SymbolDecoder {

    static final int T_RANSAC;

    static boolean debug;
    private boolean inv;                 // sample values are inverted (255 - v)
    private float wsigma;
    float gLo;
    float gHi;
    private LumaImage wp;                // image sampled by g()/raster()/profile()
    private float wsc;
    private float wox, woy;
    private LumaImage sp;                // image sampled by gs()
    private int clY0, clY1;              // row window covered by rowL/rowR
    private int rx, ry;                  // region origin added to row coordinates
    float mpx;
    float mpy;

    // Point cloud and convex hull used by hullQuad().
    private float[] ptx = new float[0], pty = new float[0];
    private float[] hx = new float[0], hy = new float[0];
    private float hsc, hox, hoy;
    private final boolean[] pvalid = new boolean[12 * 12];
    private final float[] pix = new float[12 * 12];
    private final float[] piy = new float[12 * 12];
    private final float[] esup = new float[12];
    private final float[] quad = new float[8];           // d0x,d0y,d1x,d1y,d2x,d2y,d3x,d3y
    private final byte[] prof = new byte[2048];

    private final Homography hn = new Homography();
    private int[] rowL = new int[0], rowR = new int[0];
    private final float[] silS = new float[4];
    private final float[] silT = new float[4];
    private float[] silA = new float[0], silB = new float[0];
    private float[] ransA = new float[512], ransB = new float[512];
    private int seed = 12345;

    /**
     * Fits a line b = s * a + t to the silhouette samples of one side with RANSAC: random
     * two-point hypotheses are scored by inliers minus points lying beyond the line, and the
     * best hypothesis is refit by least squares over its inliers. Slope and intercept are
     * stored in silS/silT.
     */
    private boolean silLine(int off, int m, int scale, int side) {
        int cnt = 0;
        float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE;
        // Thins the samples to about 80, because ransA/ransB hold at most 512.
        int step = Math.max(1, m / 80);
        for (int i = 0; i < m; i += step) {
            float y = silB[off + i];
            // +-Float.MAX_VALUE marks a sample with no silhouette point; such samples are skipped
            // here and in the refit.
            if (y == Float.MAX_VALUE || y == -Float.MAX_VALUE)
                continue;
            if (cnt == ransA.length)
                break;
            float x = silA[off + i];
            ransA[cnt] = x; ransB[cnt] = y; cnt++;
            if (x < u0) u0 = x;
            if (x > u1) u1 = x;
        }
        if (cnt < 6)
            return false;
        float span = u1 - u0;
        float minDu = Math.max(4.0f, span / 6.0f);
        float bestS = 0, bestT = 0, bestScore = -1e9f, thr = 0.8f;
        // Stops early once a hypothesis scores at least 80% of the samples. Each trial draws two
        // indices from a 32-bit linear congruential step on seed, so results repeat for the same
        // seed.
        for (int tr = 0; tr < T_RANSAC && bestScore < cnt * 0.8f; tr++) {
            seed = seed * 1103515245 + 12345;
            int i1 = (seed >>> 16 & 0x7FFF) % cnt;
            seed = seed * 1103515245 + 12345;
            int i2 = (seed >>> 16 & 0x7FFF) % cnt;
            float du = ransA[i2] - ransA[i1];
            // The two points must be at least max(4, span/6) apart along a, so short baselines
            // cannot give a steep slope; span 120 gives 20.
            if (Math.abs(du) < minDu)
                continue;
            float s = (ransB[i2] - ransB[i1]) / du;
            // Only near-axis lines are accepted (|slope| <= 0.7, under 35 degrees).
            if (Math.abs(s) > 0.7f)
                continue;
            float t = ransB[i1] - s * ransA[i1];
            int in = 0, out = 0;
            for (int k = 0; k < cnt; k++) {
                // The residual is scaled by scale. Points more than 1.2 below the line count
                // against the hypothesis, which pushes the fit toward the outer edge of the
                // silhouette.
                float up = (ransB[k] - (s * ransA[k] + t)) * scale;
                if (up < -1.2f)
                    out++;
                else if (up <= thr)
                    in++;
            }
            float score = in - out;
            if (score > bestScore) {
                bestScore = score;
                bestS = s;
                bestT = t;
            }
        }
        // Rejects the fit when the net score is below max(4, 10% of the samples).
        if (bestScore < Math.max(4.0f, cnt * 0.10f))
            return false;
        float s = bestS, t = bestT;
        // Two least-squares refits, each over all samples (not the thinned set) within 0.9 of the
        // current line, unscaled. If fewer than 4 points remain, or the system is singular, the
        // last line is kept.
        for (int round = 0; round < 2; round++) {
            double sw = 0, su = 0, suu = 0, suv = 0, sv = 0;
            int n = 0;
            for (int i = 0; i < m; i++) {
                float y = silB[off + i];
                if (y == Float.MAX_VALUE || y == -Float.MAX_VALUE)
                    continue;
                float x = silA[off + i];
                float up = Math.abs(y - (s * x + t));
                if (up > 0.9f)
                    continue;
                sw++;
                su += x;
                sv += y;
                suu += x * x;
                suv += x * y;
                n++;
            }
            double det = sw * suu - su * su;
            if (n < 4 || Math.abs(det) < 1e-6)
                break;
            s = (float) ((sw * suv - su * sv) / det);
            t = (float) ((sv - s * su) / sw);
        }
        silS[side] = s;
        silT[side] = t;
        if (debug) System.err.printf(
                "dm sil side %d: m=%d score=%.0f s=%.3f t=%.1f span=%.0f%n", side, cnt, bestScore, s, t, span);
        return true;
    }

    /**
     * Builds the convex hull of the per-row leftmost and rightmost silhouette points, reduces
     * it to at most 12 vertices, and picks the quadrilateral formed by four hull edge lines
     * with the largest contrast support along its edges, preferring the smaller area on near
     * ties. The corners are stored in quad.
     */
    private boolean hullQuad() {
        int yc = clY1 - clY0;
        if (hx.length < 4 * yc + 8) {
            hx = new float[4 * yc + 8];
            hy = new float[4 * yc + 8];
        }
        if (ptx.length < 2 * yc + 2) {
            ptx = new float[2 * yc + 2];
            pty = new float[2 * yc + 2];
        }
        int n = 0;
        // Rows are visited top-down with left before right, so the points are already ordered by
        // (y, x) as the monotone chain needs. A 1-pixel-wide row adds one point only.
        for (int y = 0; y < yc; y++) {
            if (rowL[y] < 0)
                continue;
            ptx[n] = rx + rowL[y] + 0.5f;
            pty[n++] = ry + clY0 + y + 0.5f;
            if (rowR[y] - 1 > rowL[y]) {
                ptx[n] = rx + rowR[y] - 0.5f;
                pty[n++] = ry + clY0 + y + 0.5f;
            }
        }
        if (n < 3 * 2)
            return false;
        int h = 0, t = 0;
        for (int i = 0; i < n; i++) {
            // A cross product <= 0 pops the vertex, so collinear points are dropped from the hull.
            while (h >= 2 && cross(hx[h - 2], hy[h - 2], hx[h - 1], hy[h - 1], ptx[i], pty[i]) <= 0)
                h--;
            hx[h] = ptx[i];
            hy[h++] = pty[i];
        }
        t = h + 1;
        for (int i = n - 2; i >= 0; i--) {
            while (h >= t && cross(hx[h - 2], hy[h - 2], hx[h - 1], hy[h - 1], ptx[i], pty[i]) <= 0)
                h--;
            hx[h] = ptx[i];
            hy[h++] = pty[i];
        }
        // The chain ends on the start point again, so the distinct vertex count is h - 1.
        int m = h - 1;
        if (m < 4)
            return false;
        // drop the flattest hull vertices until few remain and the rest are clear corners
        while (m > 4) {
            int pick = -1;
            float err = Float.MAX_VALUE;
            for (int i1 = 0; i1 < m; i1++) {
                int i0 = (i1 + m - 1) % m;
                int i2 = (i1 + 1) % m;
                float dx = hx[i2] - hx[i0], dy = hy[i2] - hy[i0];
                float lv = (float) Math.sqrt(dx * dx + dy * dy);
                float d = Math.abs(cross(hx[i0], hy[i0], hx[i2], hy[i2], hx[i1], hy[i1]))
                        / Math.max(1e-6f, lv);
                if (d < err) {
                    err = d;
                    pick = i1;
                }
            }
            // Keeps at most 12 vertices, the size of the pvalid/pix/piy tables. Below that,
            // removal continues only while some vertex lies within 0.8 of the chord of its
            // neighbours.
            if (err > 0.8f && m <= 12)
                break;
            remove(pick, m);
            m--;
        }
        if (m < 4)
            return false;

        float cw = 0;
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            // Shoelace sum, twice the signed hull area. Its sign gives the winding used to orient
            // the edge normals. ar below is on the same doubled scale.
            cw += hx[i] * hy[j] - hx[j] * hy[i];
        }
        float slg = cw > 0 ? 1 : -1;
        float al = Math.abs(cw);
        // intersections of the line through edge i with the line through edge k
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            float ex = hx[j] - hx[i];
            float ey = hy[j] - hy[i];
            for (int k = 0; k < m; k++) {
                pvalid[i * 12 + k] = false;
                if (i == k)
                    continue;
                int l2 = (k + 1) % m;
                float jx = hx[l2] - hx[k];
                float jy = hy[l2] - hy[k];
                float det = ex * jy - ey * jx;
                // Keeps only pairs whose cross product is clearly positive in this winding;
                // near-parallel or reversed pairs give no corner.
                if (det <= (Math.abs(ex) + Math.abs(ey)) * 1e-6f * (Math.abs(jx) + Math.abs(jy)))
                    continue;
                float s = ((hx[k] - hx[i]) * jy - (hy[k] - hy[i]) * jx) / det;
                float vx = hx[i] + s * ex, vy = hy[i] + s * ey;
                // The corner must lie beyond the end of edge i and before the start of edge k,
                // with a tolerance of 5% of each edge's L1 length.
                if ((vx - hx[j]) * ex + (vy - hy[j]) * ey < -0.05f * (Math.abs(ex) + Math.abs(ey)))
                    continue;
                if ((vx - hx[k]) * jx + (vy - hy[k]) * jy > 0.05f * (Math.abs(jx) + Math.abs(jy)))
                    continue;
                pvalid[i * 12 + k] = true;
                pix[i * 12 + k] = vx;
                piy[i * 12 + k] = vy;
            }
        }
        float wtest = 3.0f * wsigma;
        float dot = Math.max(4.0f + wtest, 0.12f * (gHi - gLo));
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            // Converts hull coordinates (scale hsc, offset hox/hoy) into wp's frame (scale wsc,
            // offset wox/woy) so that g() samples the right place.
            float sax = (hsc * hx[i] + hox - wox) / wsc;
            float say = (hsc * hy[i] + hoy - woy) / wsc;
            float sbx = (hsc * hx[j] + hox - wox) / wsc;
            float sby = (hsc * hy[j] + hoy - woy) / wsc;
            float ex = sbx - sax, ey = sby - say;
            float len = (float) Math.sqrt(ex * ex + ey * ey);
            if (len < 1e-3f) {
                esup[i] = 0;
                continue;
            }
            float px = -ey / len * slg, py = ex / len * slg;
            int smp = Math.max(4, Math.min(40, (int) (len / 2.0f)));
            float off = Math.max(1.5f, hsc / wsc);
            int pos = 0;
            for (int s = 0; s < smp; s++) {
                float fr = (s + 0.5f) / smp;
                float sx = sax + fr * ex, sy = say + fr * ey;
                // Inside minus outside brightness across the edge. A sample counts when the step
                // exceeds max(4 + 3 sigma, 12% of the gHi-gLo range).
                float se = g(sx - off * px, sy - off * py) - g(sx + (off + 0.5f) * px, sy + (off + 0.5f) * py);
                if (se > dot)
                    pos++;
            }
            // Support is the edge length times the fraction of samples that pass, so long edges
            // with full contrast score highest.
            esup[i] = len * pos / smp;
        }
        float bestAr = Float.MAX_VALUE, bestEp = -1;
        // Indices are strictly increasing, so the four edges are taken in hull order and each
        // corner joins consecutive chosen edges.
        for (int ia = 0; ia < m - 3; ia++)
            for (int ib = ia + 1; ib < m - 2; ib++) {
                if (!pvalid[ia * 12 + ib])
                    continue;
                for (int ik = ib + 1; ik < m - 1; ik++) {
                    if (!pvalid[ib * 12 + ik])
                        continue;
                    for (int il = ik + 1; il < m; il++) {
                        if (!pvalid[ik * 12 + il] || !pvalid[il * 12 + ia])
                            continue;
                        float ar = Math.abs(pix[il * 12 + ia] * piy[ia * 12 + ib] - pix[ia * 12 + ib] * piy[il * 12 + ia]
                                + (pix[ia * 12 + ib] * piy[ib * 12 + ik] - pix[ib * 12 + ik] * piy[ia * 12 + ib])
                                + (pix[ib * 12 + ik] * piy[ik * 12 + il] - pix[ik * 12 + il] * piy[ib * 12 + ik])
                                + (pix[ik * 12 + il] * piy[il * 12 + ia] - pix[il * 12 + ia] * piy[ik * 12 + il]));
                        // Rejects quads more than 6 times the hull area, which come from nearly
                        // parallel edges meeting far away.
                        if (ar > 6 * al)
                            continue;
                        float ep = esup[ia] + esup[ib] + esup[ik] + esup[il];
                        // Replaces the best quad when support beats it by 5%, or is within 5% and
                        // the area is smaller. bestEp only rises, so a smaller near-tie does not
                        // lower the bar. The first candidate always passes because bestEp starts
                        // at -1.
                        if (ep > 1.05f * bestEp
                                || ep > 0.95f * bestEp && ar < bestAr) {
                            if (ep > bestEp)
                                bestEp = ep;
                            quad[0] = pix[il * 12 + ia];
                            quad[1] = piy[il * 12 + ia];
                            quad[2] = pix[ia * 12 + ib];
                            quad[3] = piy[ia * 12 + ib];
                            quad[4] = pix[ib * 12 + ik];
                            quad[5] = piy[ib * 12 + ik];
                            quad[6] = pix[ik * 12 + il];
                            quad[7] = piy[ik * 12 + il];

                            bestAr = ar;
                        }
                    }
                }
            }
        return bestEp >= 0;
    }

    /**
     * Shifts the vertices after i left by one. The caller reduces m.
     */
    private void remove(int i, int m) {
        while (i < m - 1) {
            hx[i] = hx[i + 1];
            hy[i] = hy[i + 1];
            i++;
        }
    }

    private int profile(float sx, float sy, float ex, float ey, int n) {
        // n is capped at the prof buffer length (2048).
        return FrameContext.sampleLine(wp, sx, sy, ex, ey, Math.min(n, prof.length), prof, inv);
    }

    /** Sample wp at (x, y), inverted when inv is set. */
    float g(float x, float y) {
        float v = FrameContext.sample(wp, x, y);
        return inv ? 255 - v : v;
    }

    /** Raster the region image through the current homography at size x size pixels. */
    void raster(float[] dst, int size, float allow) {
        byte[] src = wp.data;
        int width = wp.width, height = wp.height, stride = wp.rowStride;
        // The grid spans [-allow, 1 + allow] in homography input space. For allow 0.5 and size 20
        // the pitch is 0.1 and the first sample is at -0.45.
        double pitch = (2 * allow + 1) / size;
        // Clamping to width - 1.001 keeps x0 + 1 and y0 + 1 inside the image for the bilinear
        // read.
        float maxX = width - 1.001f, maxY = height - 1.001f;
        for (int y = 0; y < size; y++) {
            double originX = -allow + 0.5 * pitch, originY = (y + 0.5) * pitch - allow;
            double xbase = hn.a * originX + hn.b * originY + hn.c;
            double ybase = hn.d * originX + hn.e * originY + hn.f;
            // Numerators and denominator are linear in x, so stepping them by a constant stays
            // exact along a row.
            double wbase = hn.g * originX + hn.h * originY + hn.i;
            double xslope = hn.a * pitch;
            double yslope = hn.d * pitch;
            double wslope = hn.g * pitch;
            for (int x = 0; x < size; x++) {
                double iw = 1.0 / wbase;
                // The -0.5 shifts the mapped point to pixel-centre sampling.
                float sx = (float) (xbase * iw) - 0.5f, sy = (float) (ybase * iw) - 0.5f;
                sx = sx < 0 ? 0 : sx > maxX ? maxX : sx;
                sy = sy < 0 ? 0 : sy > maxY ? maxY : sy;
                int x0 = (int) sx, y0 = (int) sy;
                float rx = sx - x0, ry = sy - y0;
                int i = y0 * stride + x0, rs = stride;
                float v = (src[i] & 255) + rx * ((src[i + 1] & 255) - (src[i] & 255));
                float val = v + ry * ((src[i + rs] & 255) + rx * ((src[i + rs + 1] & 255) - (src[i + rs] & 255)) - v);
                dst[y * size + x] = inv ? 255 - val : val;
                xbase += xslope;
                ybase += yslope;
                wbase += wslope;
            }
        }
    }

    void map(float px, float py) {
        double x = px, y = py;
        // Result is returned through mpx/mpy. A zero denominator is not guarded.
        double w = 1.0 / (hn.g * x + hn.h * y + hn.i);
        mpx = (float) ((hn.a * x + hn.b * y + hn.c) * w);
        mpy = (float) ((hn.d * x + hn.e * y + hn.f) * w);
    }

    /** Sample sp; coordinates in wp's frame are mapped to sp's frame first when they differ. */
    float gs(float sx, float sy) {
        if (sp != wp) {
            sx = sx * wsc + wox;
            sy = sy * wsc + woy;
        }
        float v = FrameContext.sample(sp, sx, sy);
        return inv ? 255 - v : v;
    }
}
