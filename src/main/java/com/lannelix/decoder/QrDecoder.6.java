package com.lannelix.decoder;

final class QrDecoder implements SymbolDecoder {
    static boolean debug;
    static boolean dump;
    /** accumulated time spent in refineGrid, when profiling is on. */
    static long stTg;

    /** best alignment score found by findAlign, normalised by the black/white contrast. */
    private float apScore;
    /** image position of the best alignment match. */
    private float apX, apY;
    /** side of the sampling-grid correction arrays gDu/gDv. */
    private int gN;
    /** when set, map applies the sampling-grid correction before the homography. */
    private boolean gridOn;
    /** black and white levels used for contrast weighting. */
    private float lvB;
    private float lvW;
    /** output of map. */
    private float mapU, mapV;
    /** module coordinates of the mesh lines. */
    private int[] meshA;
    /** number of mesh lines per axis; 0 means no mesh. */
    private int meshK;
    /** number of point pairs currently handed to the homography fit. */
    private int np;
    /** which finder (0=TL,1=TR,2=BL) is missing, -1 = none. */
    private int miss = -1;

    // Homography maps module coords -> image coords.
    private final Homography H = new Homography();
    private final Homography hTL = new Homography();
    private final Homography hTR = new Homography();
    private final Homography hBL = new Homography();

    // point pairs for the homography fit
    private final float[] psx = new float[1024];
    private final float[] psy = new float[1024];
    private final float[] pdx = new float[1024];
    private final float[] pdy = new float[1024];
    private final float[] pw = new float[1024];

    private final float[] nodeX = new float[64];  // measured position
    private final float[] nodeY = new float[64];
    private final float[] resX = new float[64];   // measured - homography
    private final float[] resY = new float[64];
    private final boolean[] nodeOk = new boolean[64];

    /** per-module mesh cell index and fraction, filled by buildMesh. */
    private final int[] cellI = new int[177];
    private final float[] cellF = new float[177];

    /** sampling-grid correction arrays. */
    private final float[] gDu = new float[8100];
    private final float[] gDv = new float[8100];

    // scratch for findAlign: sampled region and candidate scores
    private final float[] apG = new float[1681];
    private final float[] apS = new float[1089];

    private boolean findAlign(float mxE, float myE, float scx, float scy,
                              float expectPx) {
        Homography hm = H;
        float cx = hm.mapX(mxE, myE), cy = hm.mapY(mxE, myE);
        // local Jacobian, scaled to half a module per sample step
        float dux = (hm.mapX(mxE + 1, myE) - hm.mapX(mxE - 1, myE)) * 0.25f;
        float duy = (hm.mapY(mxE + 1, myE) - hm.mapY(mxE - 1, myE)) * 0.25f;
        float dvx = (hm.mapX(mxE, myE + 1) - hm.mapX(mxE, myE - 1)) * 0.25f;
        float dvy = (hm.mapY(mxE, myE + 1) - hm.mapY(mxE, myE - 1)) * 0.25f;

        // supersample the rectified region around the prediction.
        cx += scx;
        cy += scy;
        // R is the search radius in samples, twice the expected offset in modules. With expect 4,
        // R=8, S=12 and the patch is 25x25. The cap of 16 gives S=20 and AD=41, and 41*41=1681
        // fills apG. It also gives cs=33, and 33*33=1089 fills apS.
        int R = Math.min(16, (int) (expectPx * 2 + 0.5f));
        int S = R + 4; // room for the ring offsets of up to 4 samples
        int AD = 2 * S + 1;
        for (int dv = -S; dv <= S; dv++) {
            for (int du = -S; du <= S; du++) {
                float ix = cx + du * dux + dv * dvx;
                float iy = cy + du * duy + dv * dvy;
                apG[(dv + S) * AD + (du + S)] = gray(ix, iy);
            }
        }
        // score every candidate centre: bright inner ring against dark centre and dark outer ring,
        // penalised by the distance from the prediction.
        int cs = 2 * R + 1;
        float best = -1e9f; int bx = 0, by = 0;
        for (int py = 0; py < cs; py++) for (int px = 0; px < cs; px++) {
            int csx = S + (px - R), csy = S + (py - R);
            float ring = 0, outer = 0;
            for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) {
                float v = apG[(csy+2*j)*AD + (csx+2*i)];
                int ring2 = Math.max(Math.abs(i), Math.abs(j));
                if (ring2== 1) ring += v;
                else if (ring2== 2) outer += v;
            }
            // The ring mean minus a 1:2 blend of the centre and the outer mean (outer*2/16 is
            // twice the mean of its 16 samples). It is positive only when the one-module ring is
            // brighter than both.
            float s = ring/8f - (apG[csy*AD+csx] + outer*2/16f) * 0.33333334f;
            int ddx = px - R, ddy = py - R;
            // Samples times 0.5 gives modules, so each module away from the prediction costs 1.5%
            // of the contrast.
            float prior = (float)Math.sqrt(ddx*ddx + ddy*ddy) * 0.5f;
            s -= (lvW - lvB) * 0.015f * prior;
            apS[py*cs + px] = s;
            if (s > best) { best = s; bx = px; by = py; }
        }
        // undo the distance penalty and normalise by contrast.
        float ox = bx - R, oy = by - R;
        float prior = (float)Math.sqrt(ox*ox + oy*oy) * 0.5f;
        float contrast = lvW - lvB;
        // Adding the penalty back lets the 0.2 threshold judge the pattern alone: the ring must
        // beat the dark parts by a fifth of the contrast. max(1, ...) keeps a flat image from
        // dividing by near zero.
        apScore = (best + contrast*0.015f*prior)/Math.max(1f, contrast);
        if (apScore < 0.2f) return false;

        // sub-sample refine in (bx,by) plane.
        float fx = ox, fy = oy;
        if (bx > 0 && bx < cs-1) {
            float l = apS[by*cs + bx-1], c = apS[by*cs+bx], r = apS[by*cs + bx+1];
            // This fits a parabola through three scores, and negative curvature means a true peak.
            // The vertex offset is clamped to half a sample, so it cannot leave the best cell.
            float den = l - 2*c + r;
            if (den < -1e-6f) fx += Math.max(-0.5f, Math.min(0.5f, (l - r)*0.5f/den));
        }
        if (by > 0 && by < cs-1) {
            float u = apS[(by-1)*cs + bx], c = apS[by*cs + bx], d = apS[(by+1)*cs + bx];
            float den = u - 2*c + d;
            if (den < -1e-6f) fy += Math.max(-0.5f, Math.min(0.5f, (u - d)*0.5f/den));
        }
        // fx and fy are in sample steps, which the half-module Jacobian turns back into image
        // offsets.
        apX = cx + dux*fx + dvx*fy;
        apY = cy + fx*duy + fy*dvy;
        return true;
    }

    /**
     * Calibration mesh: measure the alignment pattern at every mesh node,
     * refit the homography to them and keep the residuals for local correction.
     */
    private void buildMesh(int ssz, int[] c) {
        int nc = c.length;
        // nc*nc must not exceed 64, the node array size, which allows at most 8 mesh lines per
        // axis.
        for (int i = 0; i < nc*nc; i++) nodeOk[i] = false;
        int found = 0;
        for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
            if ((gx == 0 && gy == 0) || (gx == nc-1 && gy == 0)
                || (gx == 0 && gy == nc-1)) continue; // finder corners
            float mhx = c[gx] + 0.5f, mhy = c[gy] + 0.5f;
            // predict from the residuals of already found neighbours: left, up, up-left, up-right.
            float spx = 0, spy = 0;
            int n = 0;
            for (int k = 0; k < 4; k++) {
                // k = 0..3 gives left, up, up-left and up-right. All of these come earlier in
                // raster order, so only nodes measured earlier in this scan contribute.
                int ex = gx + (k == 0 || k == 2 ? -1 : (k == 1 ? 0 : 1));
                int ey = gy + (k == 0 ? 0 : -1);
                if (ex < 0 || ey < 0 || ex >= nc) continue;
                if (nodeOk[ey*nc + ex]) {
                    spx += resX[ey*nc + ex];
                    spy += resY[ey*nc + ex]; n++;
                }
            }

            if (n > 0) { spx /= n; spy /= n; }
            float expect = (n > 0) ? 2.5f : 4f; // predicted nodes get a narrower search
            if (findAlign(mhx, mhy, spx, spy, expect)) {
                nodeOk[gy*nc + gx] = true;
                nodeX[gy*nc + gx] = apX; nodeY[gy*nc + gx] = apY;
                // These residuals are against the unrefitted H and serve only to predict
                // neighbours. They are recomputed after the refit.
                resX[gy*nc + gx] = apX - H.mapX(mhx, mhy);
                resY[gy*nc + gx] = apY - H.mapY(mhx, mhy);
                found++;
            }
        }
        if (found == 0) return;
        // add the mesh points to the homography fit, then drop nodes that
        // disagree with the refit and fit once more.
        int np0 = np;
        float modPx = moduleSize(ssz);
        for (int pass = 0; pass < 2; pass++) {
            // Rewinding to np0 replaces the mesh points instead of duplicating them on the second
            // pass.
            np = np0;
            for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++)
            if (nodeOk[gy*nc+gx])
                addPt(c[gx]+0.5f, c[gy]+0.5f, nodeX[gy*nc+gx], nodeY[gy*nc+gx], 2.0f);
            // A failed fit returns before meshK is set, so map keeps its previous mesh state.
            if (!H.fit(psx, psy, pdx, pdy, pw, np)) return;
            if (pass == 1) break;
            // reject nodes whose measurement still disagrees strongly with the refit.
            float tol = 1.2f * modPx;
            int dropped = 0;
            for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
                if (!nodeOk[gy*nc+gx]) continue;
                float ex = nodeX[gy*nc+gx] - H.mapX(c[gx]+0.5, c[gy]+0.5);
                float ey = nodeY[gy*nc+gx] - H.mapY(c[gx]+0.5, c[gy]+0.5);
                if (ex*ex + ey*ey > tol*tol) { nodeOk[gy*nc+gx] = false; dropped++; }
            }
            if (debug)
                System.err.printf("  mesh: found=%d dropped=%d tol=%.1fpx%n", found, dropped, tol);
            if (dropped == 0) break;
        }
        // add finder-corner anchors from the per-finder homographies.
        if (miss != 0) {
            float ax = hTL.mapX(6.5,6.5), ay = hTL.mapY(6.5,6.5);
            setNode(0, ax, ay);
        }
        if (miss != 1) {
            float ax = hTR.mapX(0.5, 6.5), ay = hTR.mapY(0.5, 6.5);
            setNode(nc-1, ax, ay);
        }
        if (miss != 2) {
            float ax = hBL.mapX(6.5, 0.5), ay = hBL.mapY(6.5, 0.5);
            setNode((nc-1)*nc, ax, ay);
        }
        // final residuals against the refitted homography.
        for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
            if (nodeOk[gy*nc+gx]) {
                resX[gy*nc+gx] = nodeX[gy*nc+gx] - H.mapX(c[gx]+0.5, c[gy]+0.5);
                resY[gy*nc+gx] = nodeY[gy*nc+gx] - H.mapY(c[gx]+0.5, c[gy]+0.5);
            }
        }
        if (dump) for (int gy = 0; gy < nc; gy++) {
            StringBuilder sb = new StringBuilder("   R ");
            for (int gx = 0; gx < nc; gx++) {
                if (nodeOk[gy*nc+gx])
                    sb.append(String.format("%+.1f/%+.1f ",
                        resX[gy*nc+gx]/modPx, resY[gy*nc+gx]/modPx));
                else sb.append("  --     ");
            }
            System.err.println(sb);
        }
        // fill missing nodes from the average of their found neighbours;
        // from the second pass on, filled nodes count as found.
        for (int pass = 0; pass < 3; pass++) {
            for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
                if (nodeOk[gy*nc+gx]) continue;
                int cnt = 0; float sx = 0, sy = 0;
                for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
                    int nx = gx + i, ny = gy + j;
                    if (nx < 0||ny < 0||nx >= nc||ny >= nc) continue;
                    if (nodeOk[ny*nc + nx]) {
                        sx += resX[ny*nc+nx]; sy += resY[ny*nc+nx]; cnt++;
                    }
                }
                if (cnt > 0) {
                    resX[gy*nc+gx] = sx/cnt; resY[gy*nc+gx] = sy/cnt;
                    if (pass > 0) nodeOk[gy*nc+gx] = true;
                } else { resX[gy*nc+gx] = 0; resY[gy*nc+gx] = 0; }
            }
        }
        // the mesh is live; cache cell index and fraction per module.
        meshK = nc;
        // c is kept by reference. It must be strictly increasing, or the fraction divides by zero.
        this.meshA = c;
        for (int i = 0, gi = 0; i < ssz; i++) {
            float v = i + 0.5f;
            while (gi < nc - 2 && v >= c[gi+1] + 0.5f) gi++;
            cellI[i] = gi;
            float t = (v - (c[gi] + 0.5f)) / (c[gi+1] - c[gi]);
            cellF[i] = t < 0 ? 0 : (t > 1 ? 1 : t);
        }
    }

    private void setNode(int i, float x, float y) {
        nodeOk[i] = true; nodeX[i] = x; nodeY[i] = y;
    }

    /**
     * module coords -> image coords, stored in mapU/mapV: optional sampling-grid
     * correction, then the homography, then the bilinear mesh residual.
     */
    private void map(float mx, float my) {
        if (gridOn) {
            // bilinear correction from the grid, with control points every 2 modules from 1
            int n = gN;
            // Control points sit at modules 1, 3, 5 and so on; module 4 gives gx=1.5, between
            // points 1 and 2.
            float gx = (mx - 1f)/2, gy = (my - 1f)/2;
            int cx0 = (int)Math.floor(gx), cy0 = (int)Math.floor(gy);
            // Capping at n-2 keeps b+n+1 inside the n*n grid. Since gDu holds 8100, n must be at
            // most 90.
            cx0 = cx0 < 0 ? 0 : (cx0 > n-2 ? n-2 : cx0);
            cy0 = cy0 < 0 ? 0 : (cy0 > n-2 ? n-2 : cy0);
            float t = gx - cx0, s = gy - cy0;
            t = t < 0 ? 0 : (t > 1 ? 1 : t); s = s < 0 ? 0 : (s > 1 ? 1 : s);

            int b = cy0*n + cx0;
            float ru = gDu[b], su = gDu[b+1], sru = gDu[n+b], sau = gDu[n+b+1];
            float ulin = (ru + t*(su-ru)) + s*((sru + t*(sau-sru)) - (ru + t*(su-ru)));
            float rv = gDv[b], sv = gDv[b+1], srv = gDv[n+b], sav = gDv[n+b+1];
            float vlin = (rv + t*(sv-rv)) + s*((srv + t*(sav-srv)) - (rv + t*(sv-rv)));
            mx += ulin; my += vlin;
        }
        // The grid shift is in module space and feeds the homography. The mesh residual below is
        // in image pixels and is added after it.
        double w = H.g*mx + H.h*my + H.i;
        float u = (float)((H.a*mx + H.b*my + H.c)/w);
        float v = (float)((H.d*mx + H.e*my + H.f)/w);
        if (meshK > 0) {
            // This is the same cell search as for cellI, repeated because mx here may be any
            // position, including one shifted by the grid.
            int k0 = 0; while (k0 < meshK-2 && mx >= meshA[k0+1] + 0.5f) k0++;
            int l0 = 0; while (l0 < meshK-2 && my >= meshA[l0+1] + 0.5f) l0++;
            float t = (mx - (meshA[k0] + 0.5f)) / (meshA[k0+1] - meshA[k0]);
            float s = (my - (meshA[l0] + 0.5f)) / (meshA[l0+1] - meshA[l0]);
            t = t < 0 ? 0 : (t > 1 ? 1 : t); s = s < 0 ? 0 : (s > 1 ? 1 : s);
            // bilinear blend of the mesh residuals.
            int b = l0*meshK + k0;
            float tu = (resX[b] + t*(resX[b+1]-resX[b]))
                     + s*((resX[meshK+b] + t*(resX[meshK+b+1]-resX[meshK+b]))
                       - (resX[b] + t*(resX[b+1]-resX[b])));
            float tv = (resY[b] + t*(resY[b+1]-resY[b]))
                     + s*((resY[meshK+b] + t*(resY[meshK+b+1]-resY[meshK+b]))
                       - (resY[b] + t*(resY[b+1]-resY[b])));
            u += tu; v += tv;
        }
        mapU = u; mapV = v;
    }

    /** refineGrid, with its time added to stTg when profiling. */
    private boolean timedGrid(int passes) {
        long t0 = System.nanoTime();
        boolean moved = refineGrid(passes);
        if (FrameContext.PROF) stTg += System.nanoTime() - t0;
        return moved;
    }
}
