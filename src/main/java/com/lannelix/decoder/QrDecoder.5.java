package com.lannelix.decoder;

// Finder-corner ordering, timing-track sampling, the point list for the homography fit,
// and the per-size decode and contrast checks of the QR decoder.
// Members used here but declared elsewhere in the class:
//   private boolean findAlign(float x, float y, float guessX, float guessY, float radius)
//   private void buildMesh(int size, int[] align)
//   private void map(float x, float y)
//   private boolean timedGrid(int size)
//   private float quickFp(QrSpec.Layout layout)
//   private Result sampleAndDecode(QrSpec.Layout layout, boolean grid)
final class QrDecoder implements SymbolDecoder {

    static boolean debug;

    private FrameContext ctx;
    private LumaImage im;
    private boolean costly;

    // grid axis directions in image space
    private float uxx;
    private float uxy;
    private float uyx;
    private float uyy;

    // geometry
    private final Homography H = new Homography();
    private final Homography hTL = new Homography(), hTR = new Homography(), hBL = new Homography();
    private final float[] cTL = new float[8];      // TL ring outer corners, image px
    private final float[] cTR = new float[8];
    private final float[] cBL = new float[8];
    private final float[] fcx = new float[3];      // finder centers (TL, TR, BL)
    private final float[] fcy = new float[3];
    private boolean qTL;
    private boolean qTR;
    private boolean qBL;
    private int miss = -1;

    private final float[] psx = new float[1024];
    private final float[] psy = new float[1024];
    private final float[] pdx = new float[1024];
    private final float[] pdy = new float[1024];
    private final float[] pw  = new float[1024];
    private int np;
    private int nGrid;
    private int meshK;
    private boolean gridOn;
    private float fpScore;
    private float apX;
    private float apY;
    private float mapU;
    private float mapV;

    private final float[] l4sx = {0, 7, 7, 0};
    private final float[] l4sy = {0, 0, 7, 7};
    private final float[] l4dx = new float[4], l4dy = new float[4];

    private boolean psfRan;
    private final byte[] line = new byte[1024];
    private final float[][] tE = {new float[512], new float[512]};
    private final int[] tN = new int[2];
    private final float[] tX0 = new float[2], tY0 = new float[2], tDX = new float[2], tDY = new float[2];

    private boolean inv;        // frame is light-on-dark: flip every luma read
    private boolean tmWeak0;

    static int stDim;     // bumped per decodeDim attempt when FrameContext.PROF

    /**
     * Ordered quad: TL, TR, BR, BL lying along the local x/y grid directions.
     * Returns false when the corners are only estimated from the finder center and module size.
     */
    private boolean corners(QrFinder.Finder f, float[] out) {
        if (f.quad) {
            // The sign of the axis cross product gives the handedness of the grid. A mirrored
            // basis walks the quad corners backwards (rot 3 is -1 mod 4). Each cyclic start k is
            // then scored by how well the corners project onto the expected TL, TR, BR, BL
            // directions.
            int rot = uxx * uyy - uxy * uyx >= 0 ? 1 : 3;
            float bestDot = -1e30f;
            int bestK = 0;
            for (int k = 0; k < 4; k++) {
                float d = 0;
                for (int m = 0; m < 4; m++) {
                    float cx = (m == 1 || m == 2) ? 1 : -1;
                    float cy = (m >= 2) ? 1 : -1;
                    float px = uxx * cx + uyx * cy, py = uxy * cx + uyy * cy;
                    int p = (rot * m + k) & 3;
                    d += (f.q[2 * p] - f.x) * px + (f.q[2 * p + 1] - f.y) * py;
                }
                if (d > bestDot) { bestDot = d; bestK = k; }
            }
            for (int i = 0; i < 4; i++) {
                int p = (rot * i + bestK) & 3;
                out[2 * i] = f.q[2 * p];
                out[2 * i + 1] = f.q[2 * p + 1];
            }
            return true;
        }
        // A finder is 7 modules wide, so its outer corners lie 3.5 modules from the center along
        // each axis.
        float half = f.m * Math.max(Math.abs(uxx), Math.abs(uxy)) * 3.5f;
        for (int i = 0; i < 4; i++) {
            float cx = (i == 1 || i == 2) ? 1 : -1;
            float cy = (i >= 2) ? 1 : -1;
            out[2 * i] = f.x + (cx * uxx + cy * uyx) * half;
            out[2 * i + 1] = f.y + (cx * uxy + cy * uyy) * half;
        }
        return false;
    }

    private boolean local(Homography H, float[] c) {
        // The target corners must be in TL, TR, BR, BL order to match l4sx/l4sy.
        for (int i = 0; i < 4; i++) { l4dx[i] = c[2 * i]; l4dy[i] = c[2 * i + 1]; }
        return H.fit(l4sx, l4sy, l4dx, l4dy, null, 4);
    }

    private static float widthX(float[] c) {
        // Distance between the midpoints of the left and right edges.
        float a = (c[2] + c[4] - c[0] - c[6]) * 0.5f, ax = (c[3] + c[5] - c[1] - c[7]) * 0.5f;
        return (float) Math.sqrt(a * a + ax * ax);
    }

    /**
     * This is the distance between the midpoints of the top and bottom edges.
     */
    private static float widthY(float[] c) {
        float a = (c[4] + c[6] - c[0] - c[2]) * 0.5f, ax = (c[5] + c[7] - c[1] - c[3]) * 0.5f;
        return (float) Math.sqrt(a * a + ax * ax);
    }

    /**
     * Walk a finder-to-finder center line sampling the timing pattern. Returns the symbol size
     * implied by the edge count if transition spacing is stable, else -1.
     */
    private int timing(int idx, float ax, float ay, float bx, float by, float m, int minRange) {
        int c = timing0(idx, ax, ay, bx, by, m, minRange, 0);
        if (c < 0) c = timing0(idx, ax, ay, bx, by, m, minRange, 4);
        return c;
    }
    private int timing0(int idx, float ax, float ay, float bx, float by, float m,
                        int minRange, int minRangeFrac) {
        tN[idx] = 0;
        float dx = bx - ax, dy = by - ay;
        float r = (float) Math.sqrt(dx * dx + dy * dy);
        // This takes about five samples per module, with the step clamped to 0.2..1 px and n kept
        // within 16..1024. For example, r = 200 and m = 2.5 give a 0.5 px step and n = 400.
        int n = Math.max(16, Math.min(line.length, (int) (r / Math.max(0.2f, Math.min(1f, m / 5f)))));
        float sx = dx / (n - 1), sy = dy / (n - 1);
        // The line is rejected when fewer than n samples could be read.
        if (FrameContext.sampleLine(im, ax, ay, sx, sy, n, line, inv) < n) return -1;

        float[] e = tE[idx];
        int minContrast = minRange;
        if (minRangeFrac > 0) {
            int lo = 255, hi = 0;
            for (int i = 0; i < n; i++) {
                int v = line[i] & 0xff;
                if (v < lo) lo = v;
                if (v > hi) hi = v;
            }
            // For example, lo = 40, hi = 200 and frac 4 give 40, which must still exceed minRange.
            minContrast = (hi - lo) / minRangeFrac;
            if (minContrast <= minRange) return -1; // relative threshold must exceed the fixed one
        }
        int c = ctx.trackEdges(line, 0, 1, n, minContrast, e);
        // The edge count must be even, must start on a rising edge and must lie in 8..166. For
        // example, version 1 has 8 edges (dim 21) and version 40 has 164 (dim 177).
        if (c < 8 || c > 166 || ctx.firstFalling || (c & 1) != 0) return -1;
        // The edge count must imply a valid symbol size (17 + 4 * version).
        int expected = c + 13;
        if (((c - 4) & 3) != 0) return -1;
        float lo = 1e9f, hi = 0, last = e[1] - e[0];
        for (int i = 1; i < c; i++) {
            float gap = e[i] - e[i - 1];
            lo = Math.min(lo, gap); hi = Math.max(hi, gap);
            // Adjacent gaps may differ by at most 1.8x + 0.5 samples, and all gaps must stay
            // within 3.2x of each other.
            if (gap > last * 1.8f + 0.5f || last > gap * 1.8f + 0.5f) return -1;
            last = gap;
        }
        if (hi > lo * 3.2f) return -1;
        tN[idx] = c;
        // The origin and step are kept so basePoints can turn edge positions back into image
        // points.
        tX0[idx] = ax; tY0[idx] = ay; tDX[idx] = sx; tDY[idx] = sy;
        return expected; // size implied by edge count
    }

    private void addPt(float gx, float gy, float ix, float iy, float wt) {
        // Points beyond the 1024-entry capacity are silently dropped.
        if (np >= psx.length) return;
        psx[np] = gx; psy[np] = gy; pdx[np] = ix; pdy[np] = iy; pw[np] = wt; np++;
    }

    /**
     * Anchor points only; no sampling. Found finders contribute their four corners (weight 1),
     * the others their center.
     */
    private void basePoints(int dim) {
        np = 0;
        float far = dim - 7;
        if (miss != 0) {
            if (qTL) {
                addPt(0,0,cTL[0],cTL[1],1); addPt(7,0,cTL[2],cTL[3],1);
                addPt(7,7,cTL[4],cTL[5],1); addPt(0,7,cTL[6],cTL[7],1);
            } else addPt(3.5f, 3.5f, fcx[0], fcy[0], 2);
        }
        if (miss != 1) {
            if (qTR) {
                addPt(far,0,cTR[0],cTR[1],1); addPt(dim,0,cTR[2],cTR[3],1);
                addPt(dim,7,cTR[4],cTR[5],1); addPt(far,7,cTR[6],cTR[7],1);
            } else addPt(dim - 3.5f, 3.5f, fcx[1], fcy[1], 2);
        }
        if (miss != 2) {
            if (qBL) {
                addPt(0,far,cBL[0],cBL[1],1); addPt(7,far,cBL[2],cBL[3],1);
                addPt(7,dim,cBL[4],cBL[5],1); addPt(0,dim,cBL[6],cBL[7],1);
            } else addPt(3.5f, dim - 3.5f, fcx[2], fcy[2], 2);
        }
        // When all three finders are present but not all are quads, a weak anchor is added at the
        // bottom-right finder-sized square, extrapolated as TR + BL - TL. Its weight is 0.5 with
        // no quads and 0.15 otherwise.
        if (miss < 0 && !(qTL && qTR && qBL))
            addPt(dim - 3.5f, dim - 3.5f, fcx[1] + fcx[2] - fcx[0], fcy[1] + fcy[2] - fcy[0],
                    !qTL && !qTR && !qBL ? 0.5f : 0.15f);

        for (int k = 0; k < 2; k++) {
            // Use timing edges only when their count matches this size.
            if (tN[k] + 13 != dim) continue;
            float[] e = tE[k];
            for (int i = 0; i < tN[k]; i++) {
                // Edge values are sample positions, and a transition lies half a sample before its
                // index. Edge i is the module boundary at 7 + i along timing row or column 6.
                float t = e[i] - 0.5f;
                float px = tX0[k] + tDX[k] * t, py = tY0[k] + tDY[k] * t;
                int along = 7 + i;
                float gx, gy;
                if (k == 0) { gx = along; gy = 6.5f; } else { gx = 6.5f; gy = along; }
                addPt(gx, gy, px, py, 0.25f);
            }
        }
    }

    private Result decodeDim(int dim, int depth) {
        if (FrameContext.PROF) stDim++;
        int ver = (dim - 17) / 4;
        QrSpec.Layout layout = QrSpec.layout(ver);

        basePoints(dim);
        // These are reset so the previous version's mesh and grid state isn't reused.
        meshK = 0; gridOn = false; fpScore = 0;   // previous version's mesh/grid params don't apply
        if (!H.fit(psx, psy, pdx, pdy, pw, np)) return fail("hfit");
        // Rebuild the missing finder's corners from the global fit.
        if (miss >= 0) {
            float[] c = miss == 0 ? cTL : miss == 1 ? cTR : cBL;
            float ox = miss == 1 ? dim - 7 : 0, oy = miss == 2 ? dim - 7 : 0;
            for (int k = 0; k < 4; k++) {
                float gx = ox + (k == 1 || k == 2 ? 7 : 0), gy = oy + (k >= 2 ? 7 : 0);
                c[2 * k] = H.mapX(gx, gy); c[2 * k + 1] = H.mapY(gx, gy);
            }
            // The missing finder gets a local homography so levels can sample it like the others.
            if (!local(miss == 0 ? hTL : miss == 1 ? hTR : hBL, c)) return fail("hmiss");
        }
        if (!weakLocals(dim)) return fail("hweak");
        if (!levels()) return fail("contrast");

        float fp = quickFp(layout);
        if (fp < 0.64f) { fpScore = fp; return fail("quickfp"); }

        // The version blocks exist only from version 7. depth stops a second redirect, so a
        // misread can recurse only once.
        if (ver >= 7 && depth == 0) {
            int v = readVersion(dim);
            if (v > 0 && v != ver) return decodeDim(v * 4 + 17, 1);
        }

        // The point count is saved so the alignment point can be dropped for the retry further
        // down.
        int base = np;

        // Alignment: mesh for multi-anchor versions, single interior anchor for v2..6.
        QrSpec.Layout L = layout;
        int[] ac = L.align;
        int nAc = ac.length;

        // Reject symbols under 0.8 px per module.
        if (moduleSize(dim) < 0.8f) return fail("ms");

        boolean aligned = false;
        if (ver >= 2 && nAc == 2) {
            // center of the bottom-right alignment pattern
            float ex = dim - 6.5f, ey = dim - 6.5f;
            // The search window grows with size and when a finder was missing, and is capped at 8.
            // For example, dim 25 with all finders found gives 3 + 1.56 = 4.56.
            float win = Math.min(8f, (miss >= 0 ? 5f : 3f) + dim / 16f);
            if (findAlign(ex, ey, 0, 0, win)) {
                // Weight 6 lets the alignment point outweigh the finder anchors near the
                // bottom-right.
                addPt(ex, ey, apX, apY, 6f);
                if (!H.fit(psx, psy, pdx, pdy, pw, np)) return fail("hfit2");
                aligned = true;
            }
        } else if (nAc >= 3) {
            buildMesh(dim, ac);
        }

        Result r = sampleAndDecode(layout, false);

        // This is set only when all three finders are quads and both timing tracks agree with dim.
        int nv = (miss < 0 && qTL && qTR && qBL && tN[0] + 13 == dim && tN[1] + 13 == dim) ? 1 : 0;
        boolean gridDone = false;
        if (r == null && costly) {
            float ba = fpScore;
            if (((ba >= 0.66f && (tmWeak0 || blurry)) || (nv != 0 && ba >= 0.55f))
                    && nGrid < 6 && !ctx.expired() && ++nGrid > 0 && timedGrid(dim)) {
                // The grid pass overwrites fpScore, so the best score from either pass is kept for
                // the alignment retry below.
                ba = fpScore; r = sampleAndDecode(layout, true); gridOn = false; fpScore = Math.max(fpScore, ba);
                gridDone = true;
            }
        }
        if (!gridDone && r == null && costly && !psfRan && !ctx.expired()) {
            r = sampleAndDecode(layout, true);
        }
        // Retry without the alignment point when a near miss may be due to it.
        if (r == null && aligned && costly && fpScore < 0.90f && fpScore >= 0.60f && !ctx.expired()) {
            np = base;
            if (H.fit(psx, psy, pdx, pdy, pw, np)) r = sampleAndDecode(layout, false);
        }
        return r;
    }

    /**
     * For finders not found as quads, derive their corners from the global fit and fit their
     * local homographies.
     */
    private boolean weakLocals(int dim) {
        if (miss >= 0 || (qTL && qTR && qBL)) return true;
        for (int f = 0; f < 3; f++) {
            if (f == 0 ? qTL : f == 1 ? qTR : qBL) continue;
            float[] c = f == 0 ? cTL : f == 1 ? cTR : cBL;
            float ox = f == 1 ? dim - 7 : 0, oy = f == 2 ? dim - 7 : 0;
            for (int k = 0; k < 4; k++) {
                float gx = ox + (k == 1 || k == 2 ? 7 : 0), gy = oy + (k >= 2 ? 7 : 0);
                c[2 * k] = H.mapX(gx, gy); c[2 * k + 1] = H.mapY(gx, gy);
            }
            if (!local(f == 0 ? hTL : f == 1 ? hTR : hBL, c)) return false;
        }
        return true;
    }

    private Result fail(String why) {
        if (debug) System.err.println("  fail: " + why);
        return null;
    }

    /** Smaller of the two image-space module steps at the symbol center. */
    private float moduleSize(int dim) {
        float c = dim * 0.5f;
        map(c, c); float ux = mapU, uy = mapV;
        map(c + 1, c); float sx = (float) Math.sqrt((mapU - ux) * (mapU - ux) + (mapV - uy) * (mapV - uy));
        map(c, c + 1); float sy = (float) Math.sqrt((mapU - ux) * (mapU - ux) + (mapV - uy) * (mapV - uy));
        return Math.min(sx, sy);
    }

    private float gray(float x, float y) {
        float v = FrameContext.sample(im, x, y);
        // inv flips every read, so dark modules are always low.
        return inv ? 255 - v : v;
    }

    private float lvB, lvW;
    private boolean blurry;

    /** Symbol-local dark/light levels from the rendered finder modules. */
    private boolean levels() {
        float dark = 0, light = 0, inner = 0, near = 0; int n = 0;
        for (int f = 0; f < 3; f++) {
            if (f == miss) continue;
            Homography H = f == 0 ? hTL : f == 1 ? hTR : hBL;
            // finder center (dark) vs first white ring (light), at module centers
            n++;
            dark += gray(H.mapX(3.5, 3.5), H.mapY(3.5, 3.5));
            float in = (gray(H.mapX(1.5, 3.5), H.mapY(1.5, 3.5)) +
                        gray(H.mapX(5.5, 3.5), H.mapY(5.5, 3.5)) +
                        gray(H.mapX(3.5, 1.5), H.mapY(3.5, 1.5)) +
                        gray(H.mapX(3.5, 5.5), H.mapY(3.5, 5.5))) * 0.25f;
            // light separator just outside the finder; the brighter of it and the inner ring counts
            double cx = f == 1 ? 8.2 : -1.2, cy = f == 2 ? 8.2 : -1.2;
            float light2 = (gray(H.mapX(cx, 3.5), H.mapY(cx, 3.5)) +
                            gray(H.mapX(3.5, cy), H.mapY(3.5, cy))) * 0.5f;
            light += Math.max(in, light2);
            inner += in;
            near  += light2;
        }
        lvB = dark / n;
        lvW = light / n;
        // The frame counts as blurry when the inner light ring rises above the dark level by less
        // than 75% of the outside sample. With lvB = 40 and near = 200, inner must reach 160.
        blurry = inner / n - lvB < 0.75f * (near / n - lvB);
        // At least 5 gray levels must separate dark from light.
        return lvW - lvB >= 5;
    }

    /**
     * Read both 18-bit version blocks and return the nearest version within 3 bit errors, else 0.
     */
    private int readVersion(int dim) {
        float thr = 0.5f * (lvB + lvW);
        int bitsA = 0, bitsB = 0;
        // This goes from the highest bit down, so module k ends at bit k of each word.
        for (int k = 17; k >= 0; k--) {
            int a = k / 3, b = k % 3;
            // top-right block: a = 0..5 down, b = 0..2 right
            float v1 = gray(H.mapX(dim - 11 + b + 0.5, a + 0.5),
                            H.mapY(dim - 11 + b + 0.5, a + 0.5));
            bitsA = (bitsA << 1) | (v1 < thr ? 1 : 0);
            // bottom-left block: a = 0..5 right, b = 0..2 down
            float v2 = gray(H.mapX(a + 0.5, dim - 11 + b + 0.5),
                            H.mapY(a + 0.5, dim - 11 + b + 0.5));
            bitsB = (bitsB << 1) | (v2 < thr ? 1 : 0);
        }
        // bd starts at 4, so only codes within 3 bit errors count. On a tie the lower version
        // wins, and 0 means none matched.
        int best = 0, bd = 4;
        for (int v = 7; v <= 40; v++) {
            int d = Math.min(Integer.bitCount(QrSpec.VERSION[v] ^ bitsA),
                             Integer.bitCount(QrSpec.VERSION[v] ^ bitsB));
            if (d < bd) { bd = d; best = v; }
        }
        return best;
    }
}
