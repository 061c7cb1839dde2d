/*
 * Finds image areas filled with parallel, alternating stripes and reports each one as an oriented
 * box. detect0 divides the frame into 8x8 cells and builds a structure tensor for each cell. Cells
 * with strong, coherent, sign-alternating gradients get an angle. Neighbouring cells whose angles
 * agree are flood-filled into components, each trimmed to its densest slab and measured into a
 * Region. detect optionally merges colinear fragments in a scratch pool, then sorts the list by
 * cell count, largest first.
 */
package com.lannelix.decoder;

import java.util.Arrays;

final class LinDetector {
    /**
     * Cells are 8x8 pixel blocks. The grid is sized from (w - 2) / CELL, which leaves a one-pixel
     * border so the central differences at p±1 and p±stride stay inside the frame; a 640x480 frame
     * gives a 79x59 grid.
     */
    static final int CELL = 8;
    /**
     * Initial list capacity only; setCapacity can change the real length of `regions`.
     */
    static final int MAX_REGIONS = 24;
    /**
     * Fragment merge limits: the gap along the gradient axis must be at most 40 px and at most
     * 0.35 of the longer box, so boxes 100 and 40 long may be joined across at most 35 px.
     */
    static float FRAG_GAP = 40f, FRAG_GAP_REL = 0.35f;

    // ---- Tunables ----
    static int MIN_CELLS = 6;
    static float COH = 0.55f;             // min orientation coherence (0..1)
    static float ALT = 0.55f;             // max alternation fraction (light)
    static float SEED_DEG = 40f;          // max deviation of a cell from its
                                          // region's seed orientation
    static float JOIN_DEG = 14f;          // max orientation step between
                                          // adjacent cells inside a region
    static float ELONG = 1.35f;           // PCA elongation to accept oblique axis
    // Adaptive gradient threshold: Tg = max(MIN_GRAD_FLOOR, MIN_GRAD * k),
    // where k follows the frame's 2-98 percentile luma range. Cells whose
    // tensor trace falls below the floor built from Tg are dropped before
    // orientation estimation.
    static int MIN_GRAD = 14;
    static float MIN_GRAD_FLOOR = 4f;

    /**
     * One detected area. Lengths and centre are multiplied by detect's scale argument, and cells
     * by its square. `g` is the summed-tensor gradient direction, `b` is `g` turned +90 degrees,
     * and `u` is the axis the box extent is measured along.
     */
    static final class Region {
        float cx, cy, ux, uy;
        /**
         * Half extents in the oblique (u, b) basis, including half a cell of padding on each side.
         */
        float hu, hv;
        /**
         * Half extent measured strictly along g; it differs from hu only when u was taken from the
         * cells' PCA axis.
         */
        float ghu;
        float gx, gy;
        float bx, by;
        int cells;
        /**
         * Summed tensor trace from the flood fill divided by the kept cell count; mergeFragments
         * replaces it with a cell-weighted mean.
         */
        float energy;
        /**
         * (lambda1 - lambda2) / (lambda1 + lambda2) of the summed tensor, so 0 for isotropic
         * texture and 1 for a single orientation.
         */
        float coh;
        /**
         * Both flags are cleared whenever detect0 writes a region; this class never reads them.
         */
        boolean used;
        boolean merged;

        // ---- Fields below are not set by this class. ----
        boolean cand;
        float qFrac;
        float qRun;
        int qEdges;
        int qBurst;
        int pending;
        boolean fPlain;

        boolean crisp;
        boolean fDecoy;
        boolean fBurst;
        int fEdges;
        int fGood;
        int fLines;
        float fAdj;
        float fSwing;
        float qT0, qT1;
        float qRun2;
        float fMid;
        float fEnds;
        String fRuns;
        int ev;
        int minGx, maxGx, minGy, maxGy;

        Region() {}
    }

    /**
     * Only [0, count) is live. Region objects are reused across frames and swapped with `pool`,
     * never reallocated per call.
     */
    Region[] regions = new Region[MAX_REGIONS];
    int count;
    /**
     * Per-cell scratch arrays, grown to gw*gh and never shrunk. sxx/syy/sxy hold 8-sample tensor
     * sums and hxx/hyy/hxy their horizontal 3-cell sums. sgx..say are the lazy cache written by
     * extras(), and vbin is the slab histogram.
     */
    private int[] sxx = new int[0], syy, sxy, hxx = new int[0], hyy, hxy, sgx, sgy, sax, say,
            exStamp = new int[0], vbin = new int[0];
    /**
     * Frame data and stride kept for extras(), which runs lazily inside the candidate loop.
     */
    private byte[] curD;
    private int curSt;
    private float[] ang;
    private int[] lab, stack, txx, tyy, txy;
    /**
     * stamp is incremented once per detect0, so cache entries tagged with an older stamp count as
     * stale without clearing exStamp.
     */
    private int gw, gh, stamp;
    private final int[] hist = new int[256];

    LinDetector() { for (int i = 0; i < regions.length; i++) regions[i] = new Region(); }

    // Per-cell signed and absolute gradient sums over the cell's 8 sample
    // pixels, computed on demand and cached for the current frame via exStamp.
    private void extras(int c, int cx, int cy) {
        // Samples the same 8 pixels as the tensor loop in detect0, so direction sums and tensor
        // describe identical pixels.
        byte[] d = curD;
        int st = curSt;
        int base = cy * CELL * st + cx * CELL;
        int gxs = 0, gys = 0, axs = 0, ays = 0;
        for (int sub = 0; sub < CELL; sub++) {
            // Row offset ((sub*3)&7)+1 gives rows 1,4,7,2,5,8,3,6 for sub 0..7, so each sample
            // lands in a distinct row and a distinct column of the cell.
            int p = (((sub * 3) & 7) + 1) * st + base + 1 + sub;
            int gx = (d[p + 1] & 0xff) - (d[p - 1] & 0xff);
            int gy = (d[p + st] & 0xff) - (d[p - st] & 0xff);
            gxs += gx; gys += gy;
            axs += Math.abs(gx); ays += Math.abs(gy);
        }
        sgx[c] = gxs; sgy[c] = gys; sax[c] = axs; say[c] = ays;
        exStamp[c] = stamp;
    }

    void setCapacity(int n) {
        if (n == regions.length) return;
        Region[] nr = new Region[n];
        for (int i = 0; i < n; i++)
            nr[i] = i < regions.length ? regions[i] : new Region();
        regions = nr;
        // Shrinking drops regions beyond the new capacity; growing keeps existing objects and adds
        // fresh ones.
        if (count > n) count = n;
    }

    /**
     * 8-neighbourhood: four edge neighbours followed by four diagonals.
     */
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1};
    private static final int[] DY = {0, 0, 1, -1, 1, -1, 1, -1};

    // keepCount: append to the existing list.
    boolean mergeFrags;
    /**
     * On return the list is sorted by cells in descending order, including regions kept from
     * earlier calls when keepCount is true.
     */
    void detect(LumaImage f, int scale, int noise, boolean keepCount) {
        if (!mergeFrags || keepCount) {
            detect0(f, scale, noise, keepCount);
        } else {
            // Two-phase: detect into a scratch pool, merge fragments there,
            // then copy the result back into the real cap-sized list.
            final int poolCap = Math.max(512, regions.length * 8);
            if (pool.length < poolCap) {
                Region[] p = new Region[poolCap];
                for (int i = 0; i < poolCap; i++)
                    p[i] = i < pool.length ? pool[i] : new Region();
                pool = p;
            }
            Region[] realRegions = regions;
            // Redirecting `regions` makes detect0 and mergeFragments work on the pool without
            // knowing about it.
            regions = pool;
            detect0(f, scale, noise, false);
            long t = Prof.t();
            mergeFragments();
            sortRegions();
            // Only the n largest survivors are kept.
            int n = Math.min(count, realRegions.length);
            for (int i = 0; i < n; i++) {
                // Swapping objects rather than copying fields keeps every Region in exactly one
                // array, so later pool writes cannot alter live results.
                Region t2 = realRegions[i];
                realRegions[i] = pool[i];
                pool[i] = t2;
            }
            regions = realRegions;
            count = n;
            Prof.add(21, t);
            return;
        }
        sortRegions();
    }

    private Region[] pool = new Region[0];

    // Joins colinear, geometrically adjacent fragments in `regions[0..count)`
    // into single Regions, in place.
    private void mergeFragments() {
        int n = count;
        if (n < 2) return;
        boolean[] abs = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (abs[i]) continue;
            Region a = regions[i];
            // Only regions whose extent axis lies within about 14 degrees of g take part (acos
            // 0.97); regions that kept the tensor axis have a dot of exactly 1.
            float dot = a.ux * a.gx + a.uy * a.gy;
            if (dot < 0.97f) continue;
            // Absorb subset: full ranges in both axes.
            float ag0 = a.cx * a.gx + a.cy * a.gy - a.hu, ag1 = a.hu * 2 + ag0;
            float av0 = a.cx * a.bx + a.cy * a.by - a.hv, av1 = a.hv * 2 + av0;
            // Energy is carried as a cell-weighted sum so the merged value is a weighted mean.
            float acells = a.cells, aeng = a.energy * a.cells;
            boolean changed = true;
            boolean merged = false;
            // Repeats the scan because a grown box can reach a region that an earlier pass
            // rejected.
            while (changed) {
                changed = false;
                for (int j = i + 1; j < n; j++) {
                    if (abs[j]) continue;
                    Region b = regions[j];
                    if (b.ux * b.gx + b.uy * b.gy < 0.97f) continue;
                    float bxd = a.bx * b.by - a.by * b.bx;
                    // Stripe directions must agree within about 10 degrees (|sin| <= 0.17).
                    if (Math.abs(bxd) > 0.17f) continue;
                    float bg = b.cx * a.gx + b.cy * a.gy;
                    float bv = b.cx * a.bx + b.cy * a.by;
                    // Half width of b's box projected onto a's g and b axes, from both of b's half
                    // extents.
                    float ex = Math.abs(b.hu * (b.ux * a.gx + b.uy * a.gy))
                             + Math.abs(b.hv * (b.bx * a.gx + b.by * a.gy));
                    float ey = Math.abs(b.hu * (b.ux * a.bx + b.uy * a.by))
                             + Math.abs(b.hv * (b.bx * a.bx + b.by * a.by));
                    float bg0 = bg - ex, bg1 = bg + ex, bv0 = bv - ey, bv1 = bv + ey;
                    // Signed separation along g, negative when the intervals overlap; a on [0,100]
                    // and b on [120,160] give a gap of 20.
                    float gap = Math.max(bg0 - ag1, ag0 - bg1);
                    float bovFr = Math.min(av1, bv1) - Math.max(av0, bv0);
                    // Across the stripes the boxes must overlap by at least 60% of the narrower
                    // one: v ranges [0,40] and [10,60] overlap by 30, which beats the 24 required.
                    if (bovFr < Math.min(av1 - av0, bv1 - bv0) * 0.60f) continue;
                    float extent = Math.max(ag1 - ag0, bg1 - bg0);
                    if (gap > FRAG_GAP || gap > FRAG_GAP_REL * extent) continue;
                    // Later candidates are tested against the grown box.
                    ag0 = Math.min(ag0, bg0); ag1 = Math.max(ag1, bg1);
                    av0 = Math.min(av0, bv0); av1 = Math.max(av1, bv1);
                    acells += b.cells; aeng += b.energy * b.cells;
                    abs[j] = true; changed = true; merged = true;
                }
            }
            if (merged) {
                // Midpoints of the merged intervals are mapped back through the orthonormal g and
                // b axes into a centre point.
                float gm = (ag0 + ag1) * 0.5f, bz = (av0 + av1) * 0.5f;
                a.cx = gm * a.gx + a.bx * bz;
                a.cy = gm * a.gy + bz * a.by;
                a.ux = a.gx; a.uy = a.gy;
                a.hu = (ag1 - ag0) * 0.5f;
                a.hv = (av1 - av0) * 0.5f;
                a.ghu = a.hu;
                a.cells = (int) acells;
                a.energy = aeng / acells;
            }
        }
        // Compacts survivors to the front by swapping, so absorbed Region objects stay past count
        // for reuse.
        int w = 0;
        for (int i = 0; i < n; i++)
            if (!abs[i]) {
                Region t = regions[w]; regions[w] = regions[i]; regions[i] = t; w++;
            }
        count = w;
    }

    /**
     * Insertion sort by descending cells; the strict comparison keeps equal counts in their
     * existing order.
     */
    private void sortRegions() {
        for (int i = 1; i < count; i++) {
            Region key = regions[i];
            int k = i - 1;
            while (k >= 0 && regions[k].cells < key.cells)
                regions[k + 1] = regions[k--];
            regions[k + 1] = key;
        }
    }

    // Raw detection into the existing list; detect() sorts.
    private void detect0(LumaImage f, int scale, int noise, boolean keepCount) {
        // Without keepCount the list restarts; with it, new regions are appended after the
        // existing ones.
        if (!keepCount) count = 0;
        int w = f.width, h = f.height, st = f.rowStride;
        gw = (w - 2) / CELL; gh = (h - 2) / CELL;
        // The list is already reset here, so a frame that is too small yields no new regions.
        if (gw < 3 || gh < 3) return;
        int n = gw * gh;
        if (sxx.length < n) {
            sxx = new int[n]; syy = new int[n]; sxy = new int[n];
            sgx = new int[n]; sgy = new int[n]; sax = new int[n]; say = new int[n];
            txx = new int[n]; tyy = new int[n]; txy = new int[n];
            ang = new float[n]; lab = new int[n]; stack = new int[n];
        }
        byte[] d = f.data;
        long t0 = Prof.t();

        // Per-cell structure tensor from 8 sampled pixels (one per column,
        // rows staggered), accumulated row-sweep (cache-sane).
        // Direction accumulators (sgx/sgy gradient sums, sax/say |g| sums)
        // are computed on demand for coherent cells only (see extras()).
        for (int cy = 0; cy < gh; cy++) {
            int rb = cy * gw;
            for (int sub = 0; sub < CELL; sub++) {
                int yy = cy * CELL + 1 + ((sub * 3) & 7);
                int base = yy * st + 1 + sub;
                if (sub == 0) {
                    // base steps one cell to the right at the same sample position.
                    for (int cx = rb, e = rb + gw; cx < e; cx++, base += CELL) {
                        int p = base;
                        int gx = (d[p + 1] & 0xff) - (d[p - 1] & 0xff);
                        int gy = (d[p + st] & 0xff) - (d[p - st] & 0xff);
                        sxx[cx] = gx * gx;
                        syy[cx] = gy * gy;
                        sxy[cx] = gx * gy;
                    }
                } else {
                    for (int cx = rb, e = rb + gw; cx < e; cx++, base += CELL) {
                        int p = base;
                        int gx = (d[p + 1] & 0xff) - (d[p - 1] & 0xff);
                        int gy = (d[p + st] & 0xff) - (d[p - st] & 0xff);
                        sxx[cx] += gx * gx;
                        syy[cx] += gy * gy;
                        sxy[cx] += gx * gy;
                    }
                }
            }
        }
        Prof.add(18, t0);
        long t1 = Prof.t();

        // Reset per-frame direction cache.
        if (exStamp.length < n) {
            exStamp = new int[n];
        }
        // A newly allocated exStamp is all zero, and stamp is incremented before any use, so every
        // fresh entry reads as stale.
        stamp++;
        curD = d; curSt = st;

        // 72 samples feed a 3x3 tensor (9 cells of 8). Each central difference of noisy pixels
        // adds about 2*ns² per axis, hence 4*ns²*72; noise 32 gives ns = 2 and noiseTr2 = 1152.
        float ns = noise / 16f;
        // Baseline trace of a flat cell from noise alone.
        float noiseTr2 = 4f * ns * ns * 72f;
        // Dynamic range (2-98 percentile) of one pixel per cell.
        java.util.Arrays.fill(hist, 0);
        int stp = 0;
        // One pixel per cell, at offset 2 within the cell, feeds the histogram.
        for (int yy = 2; yy < h; yy += CELL) {
            int base = yy * st;
            for (int xx = 2; xx < w; xx += CELL) { hist[d[base + xx] & 0xff]++; stp++; }
        }
        int p2 = 0, acc = 0;
        // acc*50 >= stp stops at the 2% tail: with 4800 samples each bound moves inward until 96
        // samples have been passed.
        while (p2 < 255) { acc += hist[p2]; if (acc * 50 >= stp) break; p2++; }
        int p98 = 255; acc = 0;
        // Stopping at p2 keeps p98 >= p2, so the range is never negative.
        while (p98 > p2) { acc += hist[p98]; if (acc * 50 >= stp) break; p98--; }
        // k ramps linearly 0->1 up to a range of 160, so low-contrast frames
        // get a lower gradient threshold.
        float k = Math.min(1f, (p98 - p2) / 160f);
        // A luma range of 80 gives k = 0.5 and Tg = max(4, 7) = 7.
        float Tg = Math.max(MIN_GRAD_FLOOR, MIN_GRAD * k);
        // With Tg = 7 and noise 32: max(49*72 + 1.6*1152, 2.6*1152) = max(5371.2, 2995.2), so a
        // 3x3 tensor trace must reach 5371.2.
        float trMin = Math.max(Tg * Tg * 72f + 1.6f * noiseTr2, 2.6f * noiseTr2);
        // Horizontal 3-tap sum of the per-cell tensor terms.
        if (hxx.length < n) {
            hxx = new int[n]; hyy = new int[n]; hxy = new int[n];
        }
        for (int cy = 0; cy < gh; cy++) {
            int rb = cy * gw;
            for (int cx = 0; cx < gw; cx++) {
                // Missing neighbours at the grid edge add nothing, so border cells sum fewer terms
                // and reach trMin less easily.
                int c = rb + cx, l = cx > 0 ? c - 1 : c, r = cx < gw - 1 ? c + 1 : c;
                int hx = sxx[c], hy = syy[c], hz = sxy[c];
                if (l != c) { hx += sxx[l]; hy += syy[l]; hz += sxy[l]; }
                if (r != c) { hx += sxx[r]; hy += syy[r]; hz += sxy[r]; }
                hxx[c] = hx; hyy[c] = hy; hxy[c] = hz;
            }
        }
        // Vertical 3-tap sum completes the 3x3 tensor. Cells with enough
        // trace and coherence that pass the directional check get an
        // orientation; all others stay NaN.
        int candN = 0;
        for (int cy = 0; cy < gh; cy++) {
            int ya = cy > 0 ? cy - 1 : cy, yb = cy < gh - 1 ? cy + 1 : cy;
            for (int cx = 0; cx < gw; cx++) {
                int c = cy * gw + cx;
                int bxx = hxx[c], byy = hyy[c], bxy = hxy[c];
                if (ya != cy) { int c2 = c - gw; bxx += hxx[c2]; byy += hyy[c2]; bxy += hxy[c2]; }
                if (yb != cy) { int c2 = c + gw; bxx += hxx[c2]; byy += hyy[c2]; bxy += hxy[c2]; }
                txx[c] = bxx; tyy[c] = byy; txy[c] = bxy;
                ang[c] = Float.NaN;

                float trc = bxx + byy;
                if (trc < trMin) continue;
                float dd = bxx - byy;
                // disc is lambda1 - lambda2 and trc is lambda1 + lambda2. Noise is removed from
                // the denominator, but not below half the trace: trc 6000 and noise 1152 need disc
                // >= 0.55 * 4848 = 2666.4.
                float disc = (float) Math.sqrt(dd * dd + 4f * bxy * bxy);
                float trcT = trc - noiseTr2;
                float trDen = trcT < trc * 0.5f ? trc * 0.5f : trcT;
                if (disc < COH * trDen) continue;

                // Light directional check: reject cells whose signed
                // gradients over the 3x3 neighbourhood are dominated by one
                // sign (a single step edge rather than alternating lines).
                int x1 = cx > 0 ? cx - 1 : 0, x2 = cx < gw - 1 ? cx + 1 : cx;
                int sgxA = 0, sgyA = 0, saxA = 0, sayA = 0;
                for (int yy = ya; yy <= yb; yy++)
                    for (int xx = x1; xx <= x2; xx++) {
                        int q = yy * gw + xx;
                        // Direction sums are computed only for cells next to a cell that passed
                        // the trace and coherence gates, and once per frame each.
                        if (exStamp[q] != stamp) extras(q, xx, yy);
                        sgxA += sgx[q]; sgyA += sgy[q]; saxA += sax[q]; sayA += say[q];
                    }
                // Tests the axis carrying more tensor energy. Alternating stripes cancel in the
                // signed sum while a single edge does not, so with saxA = 1000 the cell is
                // rejected once |sgxA| > 550.
                if (bxx >= byy ? Math.abs(sgxA) > ALT * saxA
                               : Math.abs(sgyA) > ALT * sayA) continue;
                // Half the doubled angle gives the dominant gradient orientation, in (-pi/2,
                // pi/2].
                float theta = (float) Math.atan2(2.0 * bxy, bxx - byy) * 0.5f;
                ang[c] = theta;
                candN++;
            }
        }
        Prof.add(19, t1);
        long t2 = Prof.t();
        // count is left as reset or kept above.
        if (candN < MIN_CELLS) { return; }

        java.util.Arrays.fill(lab, 0, n, 0);
        float join = (float) Math.toRadians(JOIN_DEG);
        float seed = (float) Math.toRadians(SEED_DEG);
        // Flood-fill region walk in two rounds: round 1 trims each component
        // to its core slab; cells cut off there are unlabelled and may seed
        // regions in round 2.
        int firstNew = count;
        boolean trimmed = false;
        walk:
        for (int round = 0; round < n * 2; round++) {
            int start = round < n ? round : round - n;
            boolean trim = round < n;
            if (round == n && !trimmed) break; // round 1 trimmed nothing
            // ang != ang is the NaN test for non-candidates.
            if (lab[start] != 0 || ang[start] != ang[start]) continue;
            float seedAng = ang[start];
            // --- flood fill one region (edge/corner-adjacent); stack[0..sp)
            // keeps every filled cell ---
            int sp = 0, head = 0;
            stack[sp++] = start; lab[start] = 1;
            int ncells = 0;
            // Sums of the overlapping 3x3 tensors of every filled cell, including cells a later
            // trim releases.
            double sw = 0, sc = 0, ss = 0;
            int xMin = gw, xMax = 0, yMin = gh, yMax = 0;
            while (head < sp) {
                int c = stack[head++];
                int cx = c % gw, cy = c / gw;
                ncells++;
                sw += txx[c]; sc += tyy[c]; ss += txy[c];
                if (cx < xMin) xMin = cx; if (cx > xMax) xMax = cx;
                if (cy < yMin) yMin = cy; if (cy > yMax) yMax = cy;
                float base = ang[c];
                for (int dir = 0; dir < 8; dir++) {
                    int nx = cx + DX[dir], ny = cy + DY[dir];
                    if (nx < 0 || ny < 0 || nx >= gw || ny >= gh) continue;
                    int ni = ny * gw + nx;
                    if (lab[ni] != 0) continue;
                    float ta = ang[ni];
                    if (ta != ta) continue; // not a candidate
                    float dd = Math.abs(ta - base);
                    // Orientation is axial, so differences fold modulo pi: 85 and -85 degrees
                    // differ by 170, folded to 10.
                    if (dd > (float) Math.PI / 2) dd = (float) Math.PI - dd;
                    if (dd > join) continue;
                    // The seed bound stops a chain of small 14-degree steps from drifting far from
                    // the seed's orientation.
                    float dSeed = Math.abs(ang[ni] - seedAng);
                    if (dSeed > (float) Math.PI / 2) dSeed = (float) Math.PI - dSeed;
                    if (dSeed > seed) continue;
                    lab[ni] = 1;
                    stack[sp++] = ni;
                }
            }
            // Cells of a small component stay labelled, so they never seed another region.
            if (ncells < MIN_CELLS) continue;
            // Region orientation from the summed tensor of all filled cells.
            double gdd = sw - sc;
            double theta = Math.atan2(2.0 * ss, gdd) * 0.5;
            float ca = (float) Math.cos(theta), sa = (float) Math.sin(theta);
            // b is g rotated +90 degrees, the direction along the stripes.
            float bfx = -sa, bfy = ca;

            // Project cells onto the axis perpendicular to the dominant
            // gradient in one-cell bins; the run of bins around the peak
            // holding >= 45% of the peak count is the region's core slab.
            int vlen = gw + gh + 4;
            if (vbin.length < vlen) vbin = new int[vlen];
            float proj0 = 1e9f;
            for (int i = 0; i < sp; i++) {
                int c = stack[i], cx = c % gw, cy = c / gw;
                float pp = cx * bfx + cy * bfy;
                if (pp < proj0) proj0 = pp;
            }
            java.util.Arrays.fill(vbin, 0, vlen, 0);
            int nbins = 0;
            for (int i = 0; i < sp; i++) {
                int c = stack[i], cx = c % gw, cy = c / gw;
                int bin = (int) (cx * bfx + cy * bfy - proj0);
                vbin[bin]++;
                if (bin >= nbins) nbins = bin + 1;
            }
            int peak = 0;
            for (int i = 1; i < nbins; i++)
                if (vbin[i] > vbin[peak]) peak = i;
            // A peak of 20 gives thr = 9; the slab grows outward only while adjacent bins hold at
            // least 9 cells and stops at the first bin below.
            int thr = (int) (vbin[peak] * 0.45f);
            int lo = peak, hi = peak;
            while (lo > 0 && vbin[lo - 1] >= thr) lo--;
            while (hi < nbins - 1 && vbin[hi + 1] >= thr) hi++;
            // Trim pass only: keep the core slab, release the rest.
            if (trim && (lo > 0 || hi < nbins - 1)) {
                ncells = 0;
                // Compacts the kept cells to the front of stack; from here ncells, not sp, bounds
                // the cell list.
                for (int i = 0; i < sp; i++) {
                    int c = stack[i], cx = c % gw, cy = c / gw;
                    int bin = (int) (cx * bfx + cy * bfy - proj0);
                    if (bin < lo || bin > hi) {
                        // Released cells become unlabelled so they can seed later.
                        lab[c] = 0; continue;
                    }
                    stack[ncells++] = c;
                }
                trimmed = true;
                // A core slab that is too small stays labelled and is discarded.
                if (ncells < MIN_CELLS) continue;
            }

            double sumX = 0, sumY = 0;
            for (int i = 0; i < ncells; i++) {
                int c = stack[i];
                sumX += c % gw; sumY += c / gw;
            }
            double cxm = sumX / ncells, cym = sumY / ncells, ccc = 0, ccs = 0, css = 0;
            for (int i = 0; i < ncells; i++) {
                int c = stack[i];
                double dx = c % gw - cxm, dy = c / gw - cym;
                ccc += dx * dx; ccs += dy * dy; css += dx * dy;
            }
            double ntheta = Math.atan2(2.0 * css, ccc - ccs) * 0.5;
            double tr = ccc + ccs;
            double dis = Math.sqrt((ccc - ccs) * (ccc - ccs) + 4.0 * css * css);
            // lmin is floored so a single row of cells, with zero spread across, still compares
            // against a positive value.
            double lmax = (tr + dis) * 0.5, lmin = Math.max(1e-6, (tr - dis) * 0.5);
            float ux = (float) Math.cos(ntheta), uy = (float) Math.sin(ntheta);
            float dot = ux * ca + uy * sa;
            // Flips u into the same half-plane as g so the alignment test and the later basis keep
            // a positive determinant.
            if (dot < 0) { ux = -ux; uy = -uy; dot = -dot; }
            // Use the cells' PCA axis when the region is clearly elongated
            // and roughly aligned with the tensor axis; else keep the tensor
            // axis.
            boolean obl = lmax > ELONG * ELONG * lmin && dot > 0.64f;
            if (!obl) { ux = ca; uy = sa; }

            // Extent: project cell centres (pixels) onto the (u, v) basis.
            float det = ux * ca - uy * bfx;
            float pu0 = 1e9f, pu1 = -1e9f, pv0 = 1e9f, pv1 = -1e9f;
            for (int i = 0; i < ncells; i++) {
                int c = stack[i];
                float pcx = CELL * (c % gw + 0.5f), pcy = CELL * (c / gw + 0.5f);
                float u = (pcx * ca - pcy * bfx) / det;
                // u and v solve centre = u*U + v*B, oblique coordinates in the (u, b) basis.
                float v = (pcy * ux - pcx * uy) / det;
                if (u < pu0) pu0 = u; if (u > pu1) pu1 = u;
                if (v < pv0) pv0 = v; if (v > pv1) pv1 = v;
            }
            // Adding 4 pads by half a cell so the box covers the cells, not only their centres:
            // centres from 4 to 84 along u give hu = 44.
            float hu = 4.0f + (pu1 - pu0) * 0.5f;
            float hv = 4.0f + (pv1 - pv0) * 0.5f;
            // Size and fill gates: reject short or thin boxes, and boxes whose
            // cells cover less than a quarter of their area in cells.
            if (hu < 12f) continue;
            // Box length 2hu/8 times width 2hv/8 in cells, and at least a quarter of it must be
            // filled: hu = 44 and hv = 20 give an 11x5 area, so 14 or more cells are needed.
            if (hv < 8f || ncells < hu * 2f / CELL * 0.25f * (2f * hv / CELL)) continue;

            float cu = (pu0 + pu1) * 0.5f, cv = (pv0 + pv1) * 0.5f;
            // The centre is mapped back from (u, b) coordinates to image coordinates.
            float ex = cu * ux + cv * bfx, ey = cu * uy + cv * bfy;
            Region r;
            if (count >= regions.length) {
                // List full: replace the weakest region added by this call
                // if the new one has more cells. Regions already in the list
                // before this call (keepCount) are never evicted.
                int weak = firstNew;
                for (int i = firstNew; i < count; i++)
                    if (regions[i].cells < regions[weak].cells) weak = i;
                // If every slot holds a region from before this call, or the weakest new one is at
                // least as large, the candidate is dropped.
                if (firstNew >= count || regions[weak].cells >= ncells) continue walk;
                r = regions[weak];
            } else {
                r = regions[count++];
            }
            r.cx = ex * scale;
            r.cy = ey * scale;
            r.bx = bfx; r.by = bfy;
            r.gx = ca; r.gy = sa;
            // Half extent along the tensor axis.
            float gp0 = 1e9f, gp1 = -1e9f;
            for (int i = 0; i < ncells; i++) {
                int c = stack[i];
                float gpr = ((c % gw + 0.5f) * ca + (c / gw + 0.5f) * sa) * CELL;
                if (gpr < gp0) gp0 = gpr;
                if (gpr > gp1) gp1 = gpr;
            }
            // Half extent along g, padded by half a cell like hu.
            r.ghu = ((gp1 - gp0) * 0.5f + 4.0f) * scale;
            r.ux = ux; r.uy = uy;
            r.hu = hu * scale;
            r.hv = hv * scale;
            r.cells = ncells * scale * scale;
            r.energy = (float) ((sw + sc) / ncells);
            // Denominator floored at 1 so an empty tensor gives 0 rather than a division by zero.
            r.coh = (float) (Math.sqrt(gdd * gdd + 4.0 * ss * ss) / Math.max(1.0, sw + sc));
            r.used = false;
            r.merged = false;
        }
        Prof.add(20, t2);
    }
}
