package com.lannelix.decoder;
import java.util.Arrays;

/** DataMatrix decoder. */
public final class DmDecoder implements SymbolDecoder {

    static final float T_CELL;

    static boolean debug;

    /** Current region: luma image, origin and size. */
    private LumaImage hp;
    private int rx, ry, rw, rh;

    private int[] stack = new int[0];

    private float[] ptx = new float[0];
    private float[] pty = new float[0];
    private int[] areaOf = new int[0];
    /** Per-label survival flag. */
    private boolean[] keep = new boolean[0];
    private boolean[] own = new boolean[0];
    /**
     * Four ints per label: x0, y0, x1, y1, all inclusive.
     */
    private int[] bbox = new int[0];

    // Cell-occupancy grid: cells covered by kept runs, tagged with a generation per closure.
    private byte[] occ = new byte[0];
    private int clCs, clW, clH, clGen;
    private int clMain;
    /** Bounds of the current closure in region pixels. */
    private int clX0, clY0, clX1, clY1;

    /** Orientation histogram over the boundary gradients: 32 bins over a quarter turn. */
    private final long[] ohist = new long[32];
    private int[] runX0 = new int[1024], runX1 = new int[1024], runLab = new int[1024];
    /** Per row, the index of its first run; row y holds runs rowStart[y] .. rowStart[y + 1] - 1. */
    private int[] rowStart = new int[0];

    private final float[] quad = new float[8];

    /** Marks the grid cells covered by kept runs; sets clCs/clW/clH and resets clGen. */
    private void cells(float g) {
        int cs = Math.max(2, (int) Math.ceil(T_CELL * g));
        // The extra cell covers the remainder: rw = 100 with cs = 8 gives 13 columns.
        int w = rw / cs + 1, h = rh / cs + 1;
        int n = w * h;
        if (occ.length < n) occ = new byte[n];
        if (stack.length < n) stack = new int[n]; // each cell is pushed at most once per closure
        Arrays.fill(occ, 0, n, (byte) 0);
        for (int y = 0; y < rh; y++) {
            if ((y & 31) == 31 && hard()) return;
            int row = (y / cs) * w;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                if (!keep[runLab[r]]) continue;
                // runX1 is exclusive: the run [5, 17) with cs = 8 covers cells 0 to 2.
                int c1 = (runX1[r] - 1) / cs;
                for (int c = runX0[r] / cs; c <= c1; c++) occ[row + c] = 1;
            }
        }
        clCs = cs; clW = w; clH = h; clGen = 1;
    }

    /**
     * Grows an 8-connected cell closure from main's cells and collects the silhouette bounds of the
     * kept runs on it; clears the own flag of labels under a quarter of main's area. false when
     * cancelled or empty.
     */
    private boolean outline(int main, float g) {
        int cs = clCs, w = clW, h = clH;
        // occ holds 0 for empty, 1 for covered and 2 or more for a closure's generation; stopping
        // at 120 keeps the byte tag below 127.
        if (clGen >= 120) return false; // generation tags are bytes
        byte gen = (byte) ++clGen;
        // Seed: cells of main's runs.
        int sp = 0;
        for (int y = bbox[main * 4 + 1]; y <= bbox[main * 4 + 3]; y++) {
            int row = (y / cs) * w;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                if (runLab[r] != main) continue;
                int c1 = (runX1[r] - 1) / cs;
                for (int c = runX0[r] / cs; c <= c1; c++)
                    if (occ[row + c] != gen) { occ[row + c] = gen; stack[sp++] = row + c; }
            }
        }
        int bx0 = w, bx1 = -1, by0 = h, by1 = -1, n = 0;
        while (sp > 0) {
            // A cancellation check runs every 8192 cells.
            if ((++n & 8191) == 0 && hard()) return false;
            int cell = stack[--sp], cx = cell % w, cy = cell / w;
            if (cx < bx0) bx0 = cx;
            if (cx > bx1) bx1 = cx;
            if (cy < by0) by0 = cy;
            if (cy > by1) by1 = cy;
            int cy0 = Math.max(0, cy - 1), cy1 = Math.min(h - 1, cy + 1);
            int cx0 = Math.max(0, cx - 1), cx1 = Math.min(w - 1, cx + 1);
            for (int yy = cy0; yy <= cy1; yy++)
                for (int xx = cx0; xx <= cx1; xx++) {
                    int i = yy * w + xx;
                    // Cells tagged by an earlier closure are nonzero and not gen, so they are
                    // taken again; each closure can reach every covered cell.
                    if (occ[i] != 0 && occ[i] != gen) { occ[i] = gen; stack[sp++] = i; }
                }
        }
        if (bx1 < 0) return false;
        clMain = main;
        clX0 = bx0 * cs;
        clY0 = by0 * cs;
        // The last cell can reach past the region edge.
        clX1 = Math.min(rw, (bx1 + 1) * cs);
        clY1 = Math.min(rh, (by1 + 1) * cs);

        // Silhouette bounds: kept runs whose first cell lies in the closure.
        int bw = clX1 - clX0, bh = clY1 - clY0;
        if (colTop.length < bw) { colTop = new int[bw]; colBot = new int[bw]; }
        if (rowL.length < bh) { rowL = new int[bh]; rowR = new int[bh]; }
        Arrays.fill(colTop, 0, bw, Integer.MAX_VALUE);
        Arrays.fill(colBot, 0, bw, -1);

        for (int y = clY0; y < clY1; y++) {
            if ((y & 31) == 31 && hard()) return false;
            int row = (y / cs) * w, l = -1, rr = -1;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                // A run belongs to the closure when its first cell carries this generation, so
                // runs of other labels join the silhouette.
                int lab = runLab[r]; if (!keep[lab] || occ[row + runX0[r] / cs] != gen) continue;
                if (l < 0) l = runX0[r];
                rr = runX1[r];
                // For example, with main's area 400, a label of 99 loses own and a label of 100
                // keeps it.
                if (own[lab] && areaOf[lab] * 4 < areaOf[main]) own[lab] = false;
                // Clipped to the closure width; colBot is an exclusive row end, and -1 marks a
                // column that no run reaches.
                int lmin = Math.min(bw, rr - clX0);
                for (int c = runX0[r] - clX0; c < lmin; c++) {
                    if (colTop[c] == Integer.MAX_VALUE) colTop[c] = y;
                    colBot[c] = y + 1;
                }
            }
            // -1 marks a row with no run; rowR is the exclusive end of the row's last run.
            rowL[y - clY0] = l;
            rowR[y - clY0] = rr;
        }
        return true;
    }

    /** Silhouette bounds of the single label s over its bounding box. */
    private void seedBounds(int s) {
        clX0 = bbox[s * 4];
        clY0 = bbox[s * 4 + 1];
        clX1 = bbox[s * 4 + 2] + 1;
        clY1 = bbox[s * 4 + 3] + 1;
        int bw = clX1 - clX0, bh = clY1 - clY0;
        if (colTop.length < bw) { colTop = new int[bw]; colBot = new int[bw]; }
        if (rowL.length < bh) { rowL = new int[bh]; rowR = new int[bh]; }
        Arrays.fill(colTop, 0, bw, Integer.MAX_VALUE);
        Arrays.fill(colBot, 0, bw, -1);
        for (int y = clY0; y < clY1; y++) {
            int l = -1, rr = -1;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                if (runLab[r] != s) continue;
                if (l < 0) l = runX0[r];
                rr = runX1[r];
                // No clipping is needed, because label s's runs lie inside its own bounding box.
                for (int c = runX0[r] - clX0, lmin = rr - clX0; c < lmin; c++) {
                    if (colTop[c] == Integer.MAX_VALUE) colTop[c] = y;
                    colBot[c] = y + 1;
                }
            }
            rowL[y - clY0] = l;
            rowR[y - clY0] = rr;
        }
    }

    private int[] colTop = new int[0];
    private int[] colBot = new int[0];
    private int[] rowL = new int[0];
    private int[] rowR = new int[0];

    /** Per-side line coefficients of the silhouette fit, filled by silLine. */
    private final float[] silS = new float[4];
    private final float[] silT = new float[4];
    private float[] silA = new float[0];
    private float[] silB = new float[0];
    private int seed = 12345;

    /** Silhouette quad: side lines fitted to the extremes of the boundary points in a rotated frame. */
    private boolean silQuad() {
        seed = 12345;
        byte[] d = hp.data;
        int stride = hp.rowStride;
        int bw = clX1 - clX0, bh = clY1 - clY0;
        int mx = 0;
        // Two points per row and two per column, plus four.
        if (ptx.length < (bw + bh) * 2 + 4) { ptx = new float[(bw + bh) * 2 + 4]; pty = new float[ptx.length]; }
        // Boundary points of the silhouette; their gradients vote for the dominant orientation.
        Arrays.fill(ohist, 0);
        for (int y = 0; y < bh; y++) {
            if ((y & 63) == 63 && hard()) return false;
            int l = rowL[y];
            if (l < 0) continue;
            ptx[mx] = l;
            // rowR is an exclusive end, so both x values lie on pixel borders; y is set to the
            // pixel centre.
            pty[mx++] = clY0 + y + 0.5f;
            ptx[mx] = rowR[y];
            pty[mx++] = clY0 + y + 0.5f;
            orient(d, stride, l, clY0 + y);
            // The vote uses the last pixel that is inside.
            orient(d, stride, rowR[y] - 1, clY0 + y);
        }
        for (int x = 0; x < bw; x++) {
            if (colBot[x] < 0) continue;
            ptx[mx] = clX0 + x + 0.5f;
            pty[mx++] = colTop[x];
            ptx[mx] = clX0 + x + 0.5f;
            pty[mx++] = colBot[x];
            orient(d, stride, clX0 + x, colTop[x]);
            orient(d, stride, clX0 + x, colBot[x] - 1);
        }
        if (mx < 12) return false;
        long bestH = -1;
        int t = 0;
        for (int b = 0; b < 32; b++) {
            // Bins wrap around, so the neighbours of bin 0 are bins 31 and 1.
            long h = 2 * ohist[b] + ohist[(b + 1) % 32] + ohist[(b + 31) % 32];
            if (h > bestH) { bestH = h; t = b; }
        }
        float pr = ohist[(t + 31) % 32], cu = ohist[t], nx = ohist[(t + 1) % 32];
        // Sub-bin peak position from the neighbouring bins.
        float off = t + 0.5f + (nx - pr) / Math.max(1f, pr + cu + nx);
        off /= 32f;                                    // fraction of a quarter turn
        if (off < 0) off += 1f;
        if (off >= 1f) off -= 1f;
        // Inverts the binning in orient: the bin fraction is v / (h + v), so tan(a) = off / (1 -
        // off), giving an angle in [0, π/2).
        double a = Math.atan2(off, 1f - off);
        float cs = (float) Math.cos(a), sn = (float) Math.sin(a);
        if (debug)
            System.err.printf("dm sil angle %.1f points=%d%n", Math.toDegrees(a), mx);

        float mnU = Float.MAX_VALUE, mxU = -Float.MAX_VALUE, mnV = Float.MAX_VALUE, mxV = -Float.MAX_VALUE;
        for (int i = 0; i < mx; i++) {
            float u = ptx[i] * cs + pty[i] * sn, v = -ptx[i] * sn + pty[i] * cs;
            if (u < mnU) mnU = u;
            if (u > mxU) mxU = u;
            if (v < mnV) mnV = v;
            if (v > mxV) mxV = v;
        }
        // The +2 leaves room for the bin indices produced by truncating u - mnU and v - mnV.
        int nu = (int) (mxU - mnU) + 2, nv = (int) (mxV - mnV) + 2;
        if (nu + nv > 4000) return false;
        // Per-direction extreme tables: min/max v per u-bin, then min/max u per v-bin; silA holds the other coordinate.
        if (silB.length < 2 * (nu + nv)) { silB = new float[2 * (nu + nv)]; silA = new float[2 * (nu + nv)]; }
        for (int i = 0; i < nu; i++) { silB[i] = Float.MAX_VALUE; silB[nu + i] = -Float.MAX_VALUE; }
        for (int i = 0; i < nv; i++) { silB[2 * nu + i] = Float.MAX_VALUE; silB[2 * nu + nv + i] = -Float.MAX_VALUE; }
        for (int i = 0; i < mx; i++) {
            float u = ptx[i] * cs + pty[i] * sn, v = -ptx[i] * sn + pty[i] * cs;
            int bu = (int) (u - mnU), bv = (int) (v - mnV);
            if (v < silB[bu])      { silB[bu] = v;     silA[bu] = u; }
            if (v > silB[nu + bu]) { silB[nu + bu] = v; silA[nu + bu] = u; }
            if (u < silB[2 * nu + bv])          { silB[2 * nu + bv] = u;          silA[2 * nu + bv] = v; }
            if (u > silB[2 * nu + nv + bv])      { silB[2 * nu + nv + bv] = u;      silA[2 * nu + nv + bv] = v; }
        }
        // side 0 = top = -v extremes; 1 = right = +u; 2 = bottom = +v; 3 = left = -u
        if (!silLine(0, nu, 1, 0)) return false;         // top
        if (!silLine(2 * nu + nv, nv, -1, 1)) return false; // right
        if (!silLine(nu, nu, -1, 2)) return false;       // bottom
        if (!silLine(2 * nu, nv, 1, 3)) return false;    // left
        // Corners = intersections of adjacent sides.
        for (int side = 0; side < 4; side++) {
            int other = (side + 3) & 3;
            boolean v = (side & 1) == 0;
            float a1, b1, a2, b2;
            if (v) {
                a1 = silS[side]; b1 = silT[side]; a2 = silS[other]; b2 = silT[other];
            } else {
                a1 = silS[other]; b1 = silT[other]; a2 = silS[side]; b2 = silT[side];
            }
            // Even sides give v = S·u + T and odd sides give u = S·v + T; corner i is where side i
            // meets the side before it.
            float den = 1 - a1 * a2;
            if (Math.abs(den) < 0.2f) return false;      // sides nearly parallel: degenerate
            float cu2 = (a2 * b1 + b2) / den;
            float cvv = a1 * cu2 + b1;
            // Rotates back from the (u, v) frame and adds the region origin, so quad holds image
            // coordinates.
            quad[side * 2] = rx + cu2 * cs - cvv * sn;
            quad[side * 2 + 1] = ry + cu2 * sn + cvv * cs;
        }
        return true;
    }

    /** Orientation vote: the gradient at a boundary position, folded into a quarter turn and weighted by its strength. */
    private void orient(byte[] d, int stride, int x, int y) {
        // The central difference reads the four neighbours, so border pixels are skipped.
        if (x < 1 || y < 1 || x >= rw - 1 || y >= rh - 1) return;
        int at = (ry + y) * stride + rx + x;
        int gx = (d[at + 1] & 0xff) - (d[at - 1] & 0xff), gy = (d[at + stride] & 0xff) - (d[at - stride] & 0xff);
        int h, v;
        // Rotates the gradient by a multiple of 90 degrees so that h > 0 and v >= 0; a square's
        // four edges then vote for one bin.
        if (gx > 0 && gy >= 0) { h = gx; v = gy; }
        else if (gx <= 0 && gy > 0) { h = gy; v = -gx; }
        else if (gx < 0 && gy <= 0) { h = -gx; v = -gy; }
        else { h = -gy; v = gx; }
        int m = h + v;
        // Gradients with an L1 strength below 8 do not vote.
        if (m < 8) return;
        // The bin is 32·v / (h + v): for example h = v gives bin 16, or 45 degrees.
        ohist[Math.min(31, (v * 32) / m)] += m;
    }

}
