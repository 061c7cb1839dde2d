package com.lannelix.rapscan;

/** 16x16 patch matcher: coarse and fine SSD search around a prediction, then sub-pixel refinement. */
final class TrackPatch {

    static final int P = 16;                 // patch size checked
    private static final int NS = 8;         // samples per axis in the 2-px subsampled template
    static final double ACCEPT = 0.85;        // best mean residual must stay below this fraction of the patch variance

    /** Subsampled template (every 2nd pixel) and the 5x5 fine error surface. */
    private final int[] tpl = new int[P * P / 4];
    private final int[] fine = new int[5 * 5];

    double dx, dy, foundX, foundY;
    int why;          // reason a call returned false: 1 blank, 2 best on the search edge, 3 ambiguous, 4 poor fit, 5 off-frame
    double msd;       // mean squared residual of the fine match, and the patch variance to compare it with
    double tvar;

    /** Enables the Lucas-Kanade sub-pixel refinement after the parabolic fit. */
    static boolean REFINE = true;

    /**
     * Finds the patch in the most probable location near (cx,cy) on the current frame (conservative).
     * On success sets dx,dy = movement of the live pattern and foundX,foundY = new top-left, and returns true.
     */
    boolean match(byte[] pat, byte[] cur, int cw, int ch,
                  int bx, int by, int cx, int cy, int radius) {
        // The template is read from pat with cw as its stride, so pat must be a frame of the same
        // width as cur.
        if (bx < 0 || by < 0 || bx + P > cw || by + P > ch) { why = 5; return false; } // patch off-frame
        if (!matchT(pat, by * cw + bx, cw, cur, cw, ch, cx, cy, radius)) return false;
        // The displacement holds the integer grid position plus the parabolic and refined
        // sub-pixel parts, since both are folded into foundX and foundY.
        dx = foundX - bx; dy = foundY - by;
        return true;
    }
    /**
     * Fast tracker: matches the patch around (cx,cy) and returns its top-left in (foundX,foundY), or false.
     */
    boolean matchT(byte[] pby, int pOff, int pstride,
                   byte[] cur, int cw, int ch,
                   int cx, int cy, int radius) {
        int tcx = cx - radius, tcy = cy - radius;
        // Every candidate top-left lies in [cx-radius, cx+radius] on each axis and needs a full
        // patch to its right and below. Checking the window once lets the scans below index
        // without per-pixel bounds tests.
        if (tcx < 0 || tcy < 0 || cx + radius + P > cw || cy + radius + P > ch) { why = 5; return false; }
        long sum = 0, ss = 0;
        int k = 0;
        for (int py = 0; py < P; py += 2)
            for (int px = 0; px < P; px += 2) {
                int v = pby[pOff + py * pstride + px] & 0xff;
                tpl[k++] = v; sum += v; ss += v * v;
            }
        // The template holds 8x8 = 64 samples, so the variance here is computed on the subsampled
        // grid, the same way variance() computes it.
        double nT = P * P / 4.0, mean0 = sum / nT;
        double v = ss / nT - mean0 * mean0;
        tvar = v;
        if (v < MIN_VAR) { why = 1; return false; }

        // ---- coarse scan in 2-pixel steps ----
        int w2 = radius + 1;            // candidate counts each way (steps of 2 = radius+1 per axis)
        // This buffer only grows and is reused, like tpl, fine, gx and gy. One instance must not
        // be shared by concurrent calls.
        if (coarse.length < w2 * w2) coarse = new long[w2 * w2];
        int cBx = 0, cBy = 0; long cBest = Long.MAX_VALUE;
        // With radius 8, w2 = 9 candidates per axis, at offsets -8, -6, ..., +8 from (cx,cy).
        for (int ph = 0; ph < w2; ph++)
            for (int pw2 = 0; pw2 < w2; pw2++) {
                int px = tcx + pw2 * 2, py = tcy + ph * 2;
                int k2 = 0;
                long sad = 0;
                for (int s = 0; s < P; s += 2) {
                    int off = (py + s) * cw + px;
                    for (int q = 0; q < P; q += 2) {
                        int a = tpl[k2++] - (cur[off + q] & 0xff);
                        sad += (long) a * a;
                    }
                }
                coarse[ph * w2 + pw2] = sad;
                if (sad < cBest) { cBest = sad; cBx = pw2; cBy = ph; }
            }
        // Best on the edge of the search area: the true minimum may lie outside, so fail.
        if (cBx == 0 || cBy == 0 || cBx == w2 - 1 || cBy == w2 - 1) { why = 2; return false; }

        // ---- distinctiveness: the local coarse dip vs every other candidate. A blank patch is
        // uniformly bad -> this margin ~0 -> ambiguous -> refused. MARGIN_ABS keeps
        // camera noise from passing as a distinct dip.
        long others = Long.MAX_VALUE;
        // The 3x3 block around the coarse best is excluded because its neighbours are part of the
        // same dip. On a 3x3 grid nothing remains, so others stays at MAX_VALUE and the test is
        // skipped.
        for (int ph = 0; ph < w2; ph++) for (int pw2 = 0; pw2 < w2; pw2++)
            if (Math.abs(pw2 - cBx) > 1 || Math.abs(ph - cBy) > 1) {
                long a = coarse[ph * w2 + pw2]; if (a < others) others = a;
            }
        // For example, if the best scores 20 per sample, every candidate outside its neighbourhood
        // must score at least 20*1.15+6 = 29.
        if (others != Long.MAX_VALUE && others / nT < (cBest / nT) * MARGIN + MARGIN_ABS) { why = 3; return false; }

        // ---- fine 5x5 around the coarse best, then sub-pixel ----
        int baseX0 = tcx + cBx * 2, baseY0 = tcy + cBy * 2;
        int fBx = 0, fBy = 0; long fErrB = Long.MAX_VALUE;
        for (int fy = 0; fy < 5; fy++) {
            int py = baseY0 - 2 + fy;
            for (int fx = 0; fx < 5; fx++) {
                int px = baseX0 - 2 + fx;
                long sad = 0;
                for (int s = 0; s < P; s++) {
                    int pr = pOff + s * pstride, cr = (py + s) * cw + px;

                    for (int q = 0; q < P; q++) {
                        int a = (pby[pr + q] & 0xff) - (cur[cr + q] & 0xff);


                        sad += (long) a * a;
                    }
                }
                // The sum is at most 256*255^2 = 16,646,400, well inside int range.
                fine[fy * 5 + fx] = (int) Math.min(Integer.MAX_VALUE, sad);
                if (sad < fErrB) { fErrB = sad; fBx = fx; fBy = fy; }
            }
        }
        // Compare the mean squared residual, not the sum, against the patch variance.
        msd = fErrB / (double) (P * P);  // mean squared residual of the fit (0 = identical)
        // Accept only if the best residual is clearly below what a *blank* patch would score
        // (tvar ie the variance of the patch pixels, per pixel).
        if (msd > tvar * ACCEPT) { why = 4; return false; }  // even the best fine match is poor - off-screen/occluded
        // Parabolic sub-pixel offsets only valid when the minimum is *interior* of the 5x5 search
        // (parab() reads its 3-point neighbours). When the best fine cell is on the border, there is no neighbour.
        double dxS, dyS;
        // An interior best cell is required so that parab() has both neighbours on each axis.
        if (fBx >= 1 && fBx <= 3 && fBy >= 1 && fBy <= 3) {
            dxS = parab(fine[fBy * 5 + fBx - 1], fine[fBy * 5 + fBx], fine[fBy * 5 + fBx + 1]);
            dyS = parab(fine[(fBy - 1) * 5 + fBx], fine[fBy * 5 + fBx], fine[(fBy + 1) * 5 + fBx]);
        } else if (fBx == 0 || fBx == 4 || fBy == 0 || fBy == 4) {
            // best on the fine grid's edge - the true minimum lies outside; reject
            why = 2; return false;
        } else { dxS = 0; dyS = 0; }
        foundX = baseX0 - 2 + fBx + dxS;          // sub-pixel new top-left
        foundY = baseY0 - 2 + fBy + dyS;
        if (REFINE) refine(pby, pOff, pstride, cur, cw, ch);
        return true;
    }

    /**
     * Sub-pixel refinement by inverse-compositional Lucas-Kanade, starting from the position
     * already in (foundX,foundY): minimise sum((T(x)-I(x+p))^2) over the patch interior.
     * Uses gradients of the FIXED template T, so the 2x2 Hessian G = sum(grad T grad T^T) is
     * constant. Displacement is capped and any ill-conditioned / diverging solve leaves the
     * estimate untouched.
     */
    private final float[] gx = new float[(P - 2) * (P - 2)], gy = new float[(P - 2) * (P - 2)];
    private void refine(byte[] pby, int pOff, int pstride, byte[] cur, int cw, int ch) {
        // gradients of the fixed template and the Hessian G
        double g11 = 0, g12 = 0, g22 = 0, sgx = 0, sgy = 0;
        int k = 0;
        for (int s = 1; s < P - 1; s++) {                      // interior so kernels stay in-patch
            int row = pOff + s * pstride;
            for (int q = 1; q < P - 1; q++) {
                int i = row + q;
                float gxv = (((pby[i + 1] & 0xff) - (pby[i - 1] & 0xff)) * 0.5f);
                float gyv = (((pby[i + pstride] & 0xff) - (pby[i - pstride] & 0xff)) * 0.5f);
                gx[k] = gxv; gy[k] = gyv;
                g11 += gxv * gxv; g12 += gxv * gyv; g22 += gyv * gyv;
                sgx += gxv; sgy += gyv; k++;
            }
        }
        double det = g11 * g22 - g12 * g12;
        // Trust the refinement only where the patch has enough 2D texture to pin a position:
        // the determinant, normalised by (g11+g22)^2, is near 0 for a 1-D edge, and the trace
        // must show enough gradient energy overall.
        double tr = g11 + g22;
        // Both conditions are needed: the ratio test rejects edge-like structure, and the trace
        // floor rejects weak texture whose ratio happens to look good.
        if (det <= 1e-6 * tr * tr || tr < 200.0) return;

        double cx = foundX, cy = foundY, pcx = cx, pcy = cy;
        double iG = 1.0 / det;
        // There are at most 4 Gauss-Newton steps, and each one reuses the same inverse Hessian.
        for (int it = 0; it < 4; it++) {
            double sx = cx + 1.0, sy = cy + 1.0;               // patch x maps to image x+1 under p=0
            // Bilinear sampling reads one pixel right of and below the patch, so the whole shifted
            // interior must stay inside the frame.
            if (sx < 0 || sy < 0 || sx + P - 1 > cw - 1 || sy + P - 1 > ch - 1) return; // would sample off-screen
            int ix = (int) Math.floor(sx), iy = (int) Math.floor(sy);
            float fx = (float) (sx - ix), fy = (float) (sy - iy);
            float w00 = (1 - fx) * (1 - fy), w10 = fx * (1 - fy), w01 = (1 - fx) * fy, w11 = fx * fy;
            double se = 0, bx = 0, by = 0; int n = 0;
            for (int s = 1; s < P - 1; s++) {
                int rowI = (iy + s - 1) * cw + ix, rowT = pOff + s * pstride;
                for (int q = 1; q < P - 1; q++) {
                    int i = rowI + q;
                    float It = (cur[i - 1] & 0xff) * w00 + (cur[i] & 0xff) * w10
                             + (cur[i + cw - 1] & 0xff) * w01 + (cur[i + cw] & 0xff) * w11;
                    float e = It - (pby[rowT + q] & 0xff);
                    se += e; bx += gx[n] * e; by += gy[n] * e; n++;
                }
            }
            // Robust to brightness change: subtract the mean so only the shape of the error counts.
            se /= n; bx -= se * sgx; by -= se * sgy;
            // This solves G*dp = b in closed form with the 2x2 inverse
            // (1/det)[[g22,-g12],[-g12,g11]].
            double dx = iG * (g22 * bx - g12 * by), dy = iG * (g11 * by - g12 * bx);
            cx -= dx; cy -= dy;                                // inverse compositional: p <- p - dp
            // The cap is on total drift from the starting estimate, not on a single step.
            if (Math.abs(cx - pcx) > 1.5 || Math.abs(cy - pcy) > 1.5) return; // diverged from the start - keep the estimate
            if (Math.abs(dx) < 0.005 && Math.abs(dy) < 0.005) break;  // converged
        }
        foundX = cx; foundY = cy; dx = cx; dy = cy;
    }

    /** Variance of the patch: high = feature rich (tracks fine), low = flat (will not track). */
    static double variance(byte[] cur, int w, int h, int tx, int ty) {

        // -1 is the off-frame marker; a real variance is never negative.
        if (tx < 0 || ty < 0 || tx + P > w || ty + P > h) return -1;
        long sum = 0, ss = 0;
        for (int py = 0; py < P; py += 2) { int off = (ty + py) * w + tx;
            for (int px = 0; px < P; px += 2) { int v = cur[off + px] & 0xff; sum += v; ss += v * v; } }
        double nPix = P * P / 4.0, mean = sum / nPix;
        return ss / nPix - mean * mean;  // mean of squares minus squared mean, ie the variance
    }

    /** Parabola vertex between three samples (-1,0,+1) -> sub-pixel offset in [-.5,.5]. */
    private static double parab(int l, int c, int r) {
        double den = l - 2.0 * c + r;
        // If den <= 0, c is not a strict minimum (flat or a peak), so no offset is applied.
        if (den < 1e-9) return 0;
        // For example, with l=10, c=4, r=6: den=8 and the offset is 4*0.5/8 = 0.25 toward r.
        double off = (l - r) * 0.5 / den;
        return off > 0.5 ? 0.5 : off < -0.5 ? -0.5 : off;
    }

    private long[] coarse = new long[0];

    static final double MIN_VAR = 30;          // below this the patch is too flat to match -> reject
    static final double MARGIN = 1.15;         // distinct best must beat the best elsewhere by this much
    /** Absolute error gap a distinct dip must show above the runner-up. */
    static final double MARGIN_ABS = 6;
}//TrackPatch
