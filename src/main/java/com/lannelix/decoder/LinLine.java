package com.lannelix.decoder;

/**
 * One scan line through the code, carrying everything that is line-local: the
 * luma profile, the edges found in it (raw, and after dehalo), and the record
 * of which extremes dehalo rejected as rim bleed.
 */
final class LinLine {

    // ---- profile ----
    float[] p = new float[MAX_LINE];
    /**
     * Zero when the clipped span is shorter than 8 samples; every later pass then finds no edges.
     */
    int n;                  // effective length after clipping
    int skip;               // samples clipped off the start of the line
    float ox, oy, dx, dy;   // geometry of profile[0] (image coordinates)
    float voff;             // contrast offset of this profile
    float range;            // value range along the line

    // ---- raw edges ----
    float[] e = new float[MAX_EDGES];
    /**
     * Contrast of each edge: the absolute difference of the two extremes it lies between.
     */
    float[] ec = new float[MAX_EDGES];
    /**
     * Equals the extreme count minus one unless the edge arrays filled up; dehalo relies on that.
     */
    int ne;
    float tdir = 1f;
    float t0;
    /**
     * True when edge 0 runs from a higher extreme down to a lower one.
     */
    boolean firstFall;

    // ---- dehalo outputs ----
    float[] e2, ec2;
    int ne2;
    boolean firstFall2;

    // ---- kept and removed extremes of dehalo (allocated on first use) ----
    private int[] hxI;      // kept extreme sample index
    private float[] hxV;
    private float[] hxR;    // its relative swing
    private float[] hxLo, hxHi;
    private int hxN;
    private int[] rmI;      // removed extreme sample index
    private float[] rmR;
    private float[] rmW;    // shorter gap beside the removed extreme
    private int rmN;

    private static final int MAX_LINE = 4096;
    private static final int MAX_EDGES = 2048;

    // ---- per-scan scratch ----
    private int[] acc = new int[0];
    /**
     * One slot more than the edge arrays, so the trailing extreme still fits when the edges are
     * full.
     */
    private int[] exI = new int[MAX_EDGES + 1];
    private float[] exV = new float[MAX_EDGES + 1];
    private int nx;         // extremes found by findEdges

    /** Ensure capacity for n samples of a line. */
    void ensure(int n) {
        if (p.length < n) p = new float[n];
    }

    /**
     * Sample the profile along the image line: bilinear, averaged over
     * {@code filt} taps offset along (ax, ay) by {@code fstep}, in 16.16 fixed
     * point. The span is clipped so that every tap stays inside the image.
     *
     * @param maxLen hard ceiling on the profile length
     */
    void sample(LumaImage img, float ox, float oy, float dx, float dy,
                int maxLen, float ax, float ay, int filt, float fstep) {
        ensure(maxLen);
        this.ox = ox; this.oy = oy; this.dx = dx; this.dy = dy;

        int w = img.width, h = img.height, stride = img.rowStride;
        byte[] yd = img.data;
        // Stops samples a little short of the last column and row, so the +1 neighbour read by the
        // bilinear tap stays inside the image.
        float maxX = w - 1.06f, maxY = h - 1.06f;
        float half = (filt - 1) * 0.5f;
        float ftRange = half * fstep;

        // clip to the samples whose outermost taps stay inside the image
        int start = 0, end = maxLen;
        for (int side = -1; side <= 1; side += 2) {
            // Each pass tests the outermost filter tap on one side, with the same half-pixel shift
            // the sampler applies.
            float ox0 = ox - 0.5f + side * ftRange * ax - 0.06f;
            float oy0 = oy - 0.5f + side * ftRange * ay - 0.06f;
            if (dx > 1e-6f) {
                start = Math.max(start, (int) Math.ceil(-ox0 / dx));
                end = Math.min(end, (int) Math.floor((maxX - ox0) / dx) + 1);
            } else if (dx < -1e-6f) {
                start = Math.max(start, (int) Math.ceil((maxX - ox0) / dx));
                end = Math.min(end, (int) Math.floor(-ox0 / dx) + 1);
            } else if (ox0 < 0 || ox0 > maxX) end = 0;
            if (dy > 1e-6f) {
                start = Math.max(start, (int) Math.ceil(-oy0 / dy));
                end = Math.min(end, (int) Math.floor((maxY - oy0) / dy) + 1);
            } else if (dy < -1e-6f) {
                start = Math.max(start, (int) Math.ceil((maxY - oy0) / dy));
                end = Math.min(end, (int) Math.floor(-oy0 / dy) + 1);
            } else if (oy0 < 0 || oy0 > maxY) end = 0;
        }
        skip = start;
        n = end - start;
        // Too short to hold a crossing: the profile is dropped, and ox and oy keep the unclipped
        // origin.
        if (n < 8) { n = 0; return; }

        this.ox = ox + start * dx;
        this.oy = oy + start * dy;
        float[] out = p;
        if (acc.length < n) acc = new int[n];      // last-resort growth only
        int[] a = acc;
        for (int i = 0; i < n; i++) a[i] = 0;

        // 16.16 steps, e.g. dx = 0.5 gives 32768 per sample.
        int stepX = Math.round(dx * 65536f), stepY = Math.round(dy * 65536f);
        int maxXi = (w - 1) << 16, maxYi = (h - 1) << 16;
        for (int k = 0; k < filt; k++) {
            float off = (k - half) * fstep;
            int sx = Math.round((this.ox - 0.5f + off * ax) * 65536f);
            int sy = Math.round((this.oy - 0.5f + off * ay) * 65536f);
            for (int i = 0; i < n; i++, sx += stepX, sy += stepY) {
                // Clamping to one below the fixed-point maximum keeps px >> 16 at most w - 2, so
                // bo + 1 and bo + stride stay in range.
                int px = sx < 0 ? 0 : (sx >= maxXi ? maxXi - 1 : sx);
                int py = sy < 0 ? 0 : (sy >= maxYi ? maxYi - 1 : sy);
                int bo = (py >> 16) * stride + (px >> 16);
                // Only the top 8 fraction bits are used, so the four weights always sum to 256 *
                // 256.
                int fx = (px >> 8) & 0xFF, fy = (py >> 8) & 0xFF;
                int top = ((yd[bo] & 0xFF) * (256 - fx) + (yd[bo + 1] & 0xFF) * fx);
                int bot = ((yd[bo + stride] & 0xFF) * (256 - fx)
                        + (yd[bo + stride + 1] & 0xFF) * fx);
                // Each tap adds at most 255 * 65536, so the int sum holds up to 128 taps.
                a[i] += (top * (256 - fy) + bot * fy);
            }
        }
        // Divides out both the tap count and the 65536 weight scale, giving an average on the
        // 0..255 luma scale.
        float inv = 1f / (filt * 65536f);
        for (int i = 0; i < n; i++) out[i] = a[i] * inv;
    }

    /** Profile amplitude over its clipped span. */
    float computeRange() {
        // With n = 0 the result is -2e9, not 0.
        float lo = 1e9f, hi = -1e9f;
        float[] pr = p;
        for (int i = 0; i < n; i++) {
            float v = pr[i];
            if (v < lo) lo = v;
            if (v > hi) hi = v;
        }
        return range = hi - lo;
    }

    /**
     * Find the alternating extremes that swing by more than threshold and the
     * crossings between them; returns the edge count.
     */
    int findEdges(float threshold) {
        ne = 0;
        nx = 0;
        if (n < 4) return 0;
        float[] pr = p;
        // One pool slot is held back for the trailing extreme.
        final int mx = Math.min(e.length, exI.length - 1);
        int state = 0, hiI = 0, loI = 0, cnt = 0;
        float cand = pr[0], best = pr[0];
        for (int i = 1; i < n; i++) {
            float s = pr[i];
            if (state == 1) {
                if (s > best) { hiI = i; best = s; }
                else if (best - s > threshold) {
                    if (cnt >= mx) break;
                    exI[cnt] = hiI; exV[cnt++] = best;
                    cand = s; loI = i; state = -1;
                }
            } else if (state == -1) {
                if (s < cand) { loI = i; cand = s; }
                else if (s - cand > threshold) {
                    if (cnt >= mx) break;
                    exI[cnt] = loI; exV[cnt++] = cand;
                    best = s; hiI = i; state = 1;
                }
            } else {
                if (s > best) { hiI = i; best = s; }
                if (s < cand) { loI = i; cand = s; }
                // Undecided start: the first extreme recorded is whichever of the running max and
                // min came first, and the search then looks for the opposite one.
                if (best - cand > threshold) {
                    if (hiI >= loI) {
                        exI[cnt] = loI; exV[cnt++] = cand; state = 1;
                    } else {
                        exI[cnt] = hiI; exV[cnt++] = best; state = -1;
                    }
                }
            }
        }
        // The trailing extreme has no partner yet; the pool has a spare slot for it.
        if (state == 1 && cnt < mx + 1) { exI[cnt] = hiI; exV[cnt++] = best; }
        else if (state == -1 && cnt < mx + 1) { exI[cnt] = loI; exV[cnt++] = cand; }
        nx = cnt;
        // One extreme gives no crossing.
        if (cnt < 2) { nx = 0; return 0; }
        firstFall = exV[0] > exV[1];
        return ne = edgesOf(exI, exV, cnt, e, ec, mx);
    }

    /**
     * Sub-sample crossings of the 50% level between adjacent extremes.
     */
    private int edgesOf(int[] ei, float[] ev, int nx, float[] outE, float[] outC, int cap) {
        float[] pr = p;
        int ne = 0;
        for (int i = 0; i + 1 < nx && ne < cap; i++) {
            float va = ev[i], vb = ev[i + 1];
            float vc = (va + vb) * 0.5f;
            int from = ei[i], to = ei[i + 1];
            float xc = (from + to) * 0.5f;
            boolean falling = va > vb;
            float maxd = -1f;
            for (int s = from; s < to; s++) {
                float v0 = pr[s], v1 = pr[s + 1];
                // With several crossings between two extremes, the steepest step wins. For
                // example, va = 200 and vb = 40 give vc = 120; the step 150 to 90 at s = 10
                // crosses at 10.5.
                if (falling ? (v0 >= vc && v1 < vc) : (v0 <= vc && v1 > vc)) {
                    float got = v1 - v0;
                    float ag = Math.abs(got);
                    if (ag > maxd) { maxd = ag; xc = s + (vc - v0) / got; }
                }
            }
            outE[ne] = xc; outC[ne] = Math.abs(va - vb); ne++;
        }
        return ne;
    }

    /**
     * Drop the rim extremes of dilation halos and re-cross the rest.
     *
     * <p>Each extreme is rated by where it lies in the value range of the
     * extremes within {@link #HALO_WIN} of it ({@code rel}: 0 = at the wrong
     * end, 1 = full swing). An extreme with {@code rel} below {@code rimRel}
     * that borders a gap no longer than {@code minGap} is removed and recorded
     * (position, {@code rel}, shorter gap). Consecutive kept extremes of the
     * same slope merge into the stronger one. The survivors are re-crossed
     * into {@code e2}/{@code ec2}. Runs only when the edge set matches the
     * extremes.</p>
     *
     * @param rimRel  relative swing below which an extreme may be rim
     * @param minGap  absolute gap below which a gap counts as a close neighbour
     * @param mergeT  fraction of the local range at which kept pairs are crossed
     * @return number of extremes removed
     */
    int dehalo(float rimRel, float minGap, float mergeT) {
        ne2 = 0; hxN = 0; rmN = 0;
        int nx = this.nx;
        // Dehalo reads gaps as e[k - 1]..e[k] around extreme k, which holds only when every
        // extreme pair produced an edge.
        if (nx < 4 || ne != nx - 1) return 0;      // walk is sound only here

        if (e2 == null) {
            e2 = new float[MAX_EDGES]; ec2 = new float[MAX_EDGES];
            hxI = new int[MAX_EDGES + 1]; hxV = new float[MAX_EDGES + 1];
            hxR = new float[MAX_EDGES + 1]; hxLo = new float[MAX_EDGES + 1];
            hxHi = new float[MAX_EDGES + 1];
            rmI = new int[MAX_EDGES + 1]; rmR = new float[MAX_EDGES + 1];
            rmW = new float[MAX_EDGES + 1];
        }
        int[] exI = this.exI;
        float[] exV = this.exV;

        final int N = HALO_WIN;              // half-window (extremes)
        boolean firstIsMax = exV[0] > exV[1];
        int nk = 0, nr = 0;
        boolean prevIsMax = false;

        for (int k = 0; k < nx; k++) {
            // Extremes alternate, so isMax is true exactly when extreme k is a maximum; rel is then
            // near 1 at the top of the local range.
            boolean isMax = ((k & 1) == 0) == firstIsMax;     // slope of extremum k
            float v = exV[k];
            int lo = Math.max(0, k - N), hi = Math.min(nx - 1, k + N);
            float wlo = v, whi = v;
            for (int m = lo; m <= hi; m++) {
                float q = exV[m];
                if (q < wlo) wlo = q;
                if (q > whi) whi = q;
            }
            float swing = whi - wlo;
            float rel = 0f;
            if (swing > 0f) rel = (isMax ? v - wlo : whi - v) / swing;

            if (rel < rimRel) {
                // Extreme k lies between edges k - 1 and k; gl and gr are the spans just outside
                // them. A missing span counts as 1e9 so that it never qualifies.
                float gl = k >= 2 ? e[k - 1] - e[k - 2] : 1e9f;
                float gr = k + 1 < ne ? e[k + 1] - e[k] : 1e9f;
                if (gl <= minGap || gr <= minGap) {
                    if (nr < rmI.length) {
                        rmI[nr] = exI[k]; rmR[nr] = rel; rmW[nr] = Math.min(gl, gr);
                    }
                    // rmN is clamped to capacity below, so the queries only see stored entries.
                    nr++;   // count even past capacity
                    continue;
                }
            }
            // Removals can leave two kept extremes of the same slope next to each other. They
            // merge into the stronger one, and their local ranges are joined.
            if (nk > 0 && prevIsMax == isMax) {          // same slope: keep the stronger
                int j = nk - 1;
                if (isMax ? v > hxV[j] : v < hxV[j]) {
                    hxI[j] = exI[k]; hxV[j] = v; hxR[j] = rel;
                }
                if (wlo < hxLo[j]) hxLo[j] = wlo;
                if (whi > hxHi[j]) hxHi[j] = whi;
                continue;
            }
            hxI[nk] = exI[k]; hxV[nk] = v; hxR[nk] = rel;
            hxLo[nk] = wlo; hxHi[nk] = whi; nk++;
            prevIsMax = isMax;
        }

        // Nothing removed or too few kept: e2 stays empty and the queries return their defaults.
        if (nr == 0 || nk < 2) return 0;

        hxN = nk; rmN = Math.min(nr, rmI.length);
        firstFall2 = hxV[0] > hxV[1];

        // Re-cross the line between adjacent kept extremes.
        float[] pr = p;
        int ne2 = 0;
        final int cap = Math.min(e2.length, hxI.length - 1);
        for (int i = 0; i + 1 < nk && ne2 < cap; i++) {
            float va = hxV[i], vb = hxV[i + 1];
            float lo = Math.min(hxLo[i], hxLo[i + 1]);
            float hi = Math.max(hxHi[i], hxHi[i + 1]);
            // cross at mergeT of the pair's local range, or at the midpoint
            // of the two extremes when that level does not separate them
            float level = lo + mergeT * (hi - lo);
            boolean sep = Math.min(va, vb) < level && Math.max(va, vb) > level;
            float lvl = sep ? level : (va + vb) * 0.5f;
            int from = hxI[i], to = hxI[i + 1];
            float xc = (from + to) * 0.5f;
            boolean falling = va > vb;
            float maxd = -1f;
            for (int s = from; s < to; s++) {
                float v0 = pr[s], v1 = pr[s + 1];
                if (falling ? (v0 >= lvl && v1 < lvl) : (v0 <= lvl && v1 > lvl)) {
                    float got = v1 - v0;
                    float ag = Math.abs(got);
                    if (ag > maxd) { maxd = ag; xc = s + (lvl - v0) / got; }
                }
            }
            e2[ne2] = xc; ec2[ne2] = Math.abs(va - vb); ne2++;
        }
        this.ne2 = ne2;
        return nr;
    }

    /** Widest gap beside a removed extreme in [from, to] (0 = none). */
    float longestRim(float from, float to) {
        float best = 0f;
        for (int i = 0; i < rmN; i++) {
            // Positions are sample indices in the profile, not edge indices.
            float m = rmI[i];
            if (m >= from && m <= to && rmW[i] > best) best = rmW[i];
        }
        return best;
    }

    /** Strongest removed relative swing in [from, to] (0 = none). */
    float strongestRemoved(float from, float to) {
        float best = 0f;
        for (int i = 0; i < rmN; i++) {
            float m = rmI[i];
            if (m >= from && m <= to && rmR[i] > best) best = rmR[i];
        }
        return best;
    }

    /** Weakest kept relative swing in [from, to] (1 = none). */
    float weakestKept(float from, float to) {
        float best = 1f;
        for (int i = 0; i < hxN; i++) {
            float m = hxI[i];
            if (m >= from && m <= to && hxR[i] < best) best = hxR[i];
        }
        return best;
    }

    /** Swap the raw and dehalo crossing arrays + params (dehalo won). */
    void swapEdges() {
        // Needs e2 to exist, i.e. a dehalo call on this object that got past its early checks. A
        // second swap restores the raw set.
        float[] ts = e; e = e2; e2 = ts;
        ts = ec; ec = ec2; ec2 = ts;
        int ti = ne; ne = ne2; ne2 = ti;
        boolean tb = firstFall; firstFall = firstFall2; firstFall2 = tb;
    }

    /** Make this line the mirror of src (same content, t reversed). */
    void reverseOf(LinLine src) {
        ensure(src.n);
        float[] dst = p, s = src.p;
        int tot = src.n - 1;
        for (int i = 0; i <= tot; i++) dst[i] = s[tot - i];
        n = src.n; ne = src.ne; voff = src.voff; range = src.range;
        // t0 of the mirror is the parameter of the source's last sample.
        t0 = src.t0 + src.tdir * (src.n - 1);
        tdir = -src.tdir;
        ox = src.ox + src.dx * (src.n - 1);
        oy = src.oy + src.dy * (src.n - 1);
        dx = -src.dx; dy = -src.dy;
        // Only the profile, geometry and raw edges are mirrored; skip, the extreme pool and dehalo
        // results are not copied.
        float[] ae = e, ac = ec, sde = src.e, sec = src.ec;
        int last = src.n - 1;
        for (int i = 0; i < ne; i++) {
            // Order is reversed too, so edges stay ascending.
            ae[i] = last - sde[ne - 1 - i];
            ac[i] = sec[ne - 1 - i];
        }
        // The mirror's first edge is the source's last edge run backwards, so its slope is the
        // inverse of that edge's. No edges gives false.
        firstFall = !(ne <= 0 || src.firstFall ^ ((ne - 1 & 1) != 0));
    }

    /** Does the symbol at edge i of the current edge set start a bar? */
    boolean isBarStart(int i) {
        // Edges alternate, so with firstFall every even edge is a fall.
        return firstFall == ((i & 1) == 0);
    }

    /** Gap immediately before edge i (from the line start for i = 0) / after edge i. */
    float gapBefore(int i) {
        return i > 0 ? e[i] - e[i - 1] : e[i];
    }

    float gapAfter(int i) {
        // The last edge measures to the final sample, n - 1.
        return i < ne - 1 ? e[i + 1] - e[i] : n - 1 - e[i];
    }

    /** Half-window, in extremes, over which dehalo measures the local swing. */
    static final int HALO_WIN = Integer.getInteger("halowin", 4);
}
