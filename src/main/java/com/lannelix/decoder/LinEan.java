package com.lannelix.decoder;

import java.util.Arrays;

/** EAN-13, EAN-8, UPC-A and UPC-E decoding along one scan line, and
 * check-digit validation. */
final class LinEan {

    /** Widths in modules of the four runs of each digit (L code). */
    final static int[][] L = {{3,2,1,1},{2,2,2,1},{2,1,2,2},{1,4,1,1},
                              {1,1,3,2},{1,2,3,1},{1,1,1,4},{1,3,1,2},
                              {1,2,1,3},{3,1,1,2}};

    /** For each first digit: the L/G pattern of the 6 left digits, 0=L, 1=G. */
    final static int[] FIRST = {
        0b000000, 0b001011, 0b001101, 0b001110, 0b010011,
        0b011001, 0b011100, 0b010101, 0b010110, 0b011010};

    /** UPC-E number system 0 parity pattern, by check digit. */
    final static int[] UPCE_PAR = {
        0b111000, 0b110100, 0b110010, 0b110001, 0b101100,
        0b100110, 0b100011, 0b101010, 0b101001, 0b100101};

    // Edge indices of digit starts and guard starts, guard run counts and
    // dark modules per guard
    private final static int[] EK13 = {3,7,11,15,19,23, 32,36,40,44,48,52};
    private final static int[] EK8  = {3,7,11,15, 24,28,32,36};
    private final static int[] G13  = {0,27,56}, G8 = {0,19,40};
    private final static int[] GN13 = {3,5,3}, GD13 = {2,2,2};
    private final static int[] GE   = {0,27}, GNE = {3,6}, GDE = {2,3};
    private final static boolean[] RIGHT13 = {false,false,false,false,false,false,
                                              true,true,true,true,true,true};
    private final static boolean[] RIGHT8  = {false,false,false,false,true,true,true,true};
    /**
     * All false: UPC-E has left-hand digits only.
     */
    private final static boolean[] RIGHT_NONE = new boolean[12];

    // Tuning
    static float KBAR = 0.5f;        // bar term weight in digit scoring
    /**
     * Tuning values are static and not final: a change applies to every instance.
     */
    static float MAX_COST = 0.55f;   // best digit cost must be below this
    static float MIN_MARGIN = 0.12f; // minimum cost margin to the runner-up
    static float QZ = 5.5f;          // quiet zone, in modules
    static float GROW_REACH = 12f;   // growth-fit neighbour reach, modules
    static float GROW_MARGIN = 0.55f;// largest growth misfit that still commits
    static float AREA_MARGIN = 0.3f; // area-method misfit limit, fraction of separation
    static float AREA_REACH = 16f;   // area-method neighbor reach, modules
    static float AREA_ANCHOR = 0.6f; // area-method anchor mass

    /**
     * Digit, plus 10 for a G reading, or -1 if unknown.
     */
    private final int[] sym = new int[12];
    private float lastBars;
    /**
     * Bar total of each digit in modules, used by the twin fits.
     */
    private final float[] obsBars = new float[12];
    /**
     * 16 entries cover 3 guards plus 12 digits.
     */
    private final float[] aMu = new float[16], aFr = new float[16],
                          aX = new float[16];
    private final int[] ambIdx = new int[4];
    private final boolean[] amb = new boolean[12];
    /**
     * Entries 0-9 in L order, 10-19 reversed.
     */
    private final float[] costs = new float[20];
    private int best;
    // per-line context set by decode()
    private LinLine cur;
    private int curS;
    private int parity;
    float[] fitP;
    int fitN;
    boolean blurred;
    private float growth, minMargin;
    private final int[] fmtOut = new int[1];

    int decode(LinLine ln, int want, LinHit[] hits, int n) {
        cur = ln;
        int ne = ln.ne;
        float[] e = ln.e;
        // s + 33 is the last edge of UPC-E, the shortest symbol; stepping by 2 keeps every start
        // on the same edge polarity.
        for (int s = ln.firstFall ? 0 : 1; s + 33 < ne; s += 2) {
            // Start guard bar+space is 2 modules, measured between like edges that ink spread
            // moves alike.
            float m = (e[s + 2] - e[s]) * .5f;
            if (m < 0.8f) continue;
            if (ln.gapBefore(s) < QZ * m) continue;
            float w0 = e[s + 1] - e[s], w1 = e[s + 2] - e[s + 1],
                  w2 = e[s + 3] - e[s + 2];
            if (w0 > 2.2f * m || w1 > 2.2f * m || w2 > 2.2f * m) continue;
            if (w0 < .3f * m || w1 < .3f * m || w2 < .3f * m) continue;
            // Once hits is full the remaining starts are not scanned.
            if (n >= hits.length) return n;
            LinHit h;
            // want bits: 1 EAN-13, 4 UPC-A, 2 EAN-8, 8 UPC-E. Longest first, at most one hit per
            // start; 60 edges span 95 modules, 44 span 67, 34 span 51.
            if ((want & (LinHit.EAN13 | LinHit.UPCA)) != 0 && s + 59 < ne && layout(ln, s, 59, 95, m)
                     && (h = ean13(ln, s, want)) != null) hits[n++] = h;
            else if ((want & LinHit.EAN8) != 0 && s + 43 < ne && layout(ln, s, 43, 67, m)
                     && (h = ean8(ln, s, want)) != null) hits[n++] = h;
            else if ((want & LinHit.UPCE) != 0 && s + 33 < ne && layout(ln, s, 33, 51, m)
                     && (h = upce(ln, s, want)) != null) hits[n++] = h;
        }
        return n;
    }

    /** Quick layout check before the expensive digit decode. */
    private boolean layout(LinLine ln, int s, int len, int modules, float m) {
        float[] e = ln.e;
        // Mean module over the whole candidate must agree with the start-guard module.
        float per = (e[s + len] - e[s]) / modules;
        if (per < .6f * m || per > 1.6f * m) return false;
        if (ln.gapAfter(s + len) < QZ * per) return false;
        if (ln.gapBefore(s) < QZ * per) return false;
        return true;
    }

    /** True if a guard pattern over e[s..s+len] has the expected width and no
     * over-wide run. */
    private static boolean guard(float[] e, int s, int len, float m) {
        float w = e[s + len] - e[s];
        if (w < .6f * len * m || w > 1.5f * len * m) return false;
        for (int i = 0; i < len; i++)
            if (e[s + i + 1] - e[s + i] > 2.3f * m) return false;
        return true;
    }

    /** Decode one digit from a 7-module group by matching edge-pair sums and
     * total bar width against every L (and, if allowed, reversed) pattern.
     * Returns digit | reversed<<4, -1 if nothing fits, with 0x20 set if the
     * twin reading (1/7, 2/8) is still open. */
    private int digit(float[] e, int k, boolean right, boolean allowR) {
        float width = e[k + 4] - e[k];
        if (width <= 0) return -1;
        float sc = 7 / width;
        float a0 = (e[k + 1] - e[k]) * sc, a1 = (e[k + 2] - e[k + 1]) * sc,
              a2 = (e[k + 3] - e[k + 2]) * sc, a3 = (e[k + 4] - e[k + 3]) * sc;
        // Bar+space sums do not change when ink spread widens bars at the cost of the spaces
        // beside them, so they carry the main match.
        float b0 = a0 + a1, b1 = a1 + a2, b2 = a2 + a3;
        // total bar width: right digits start with a bar, left ones with a space
        float b3 = right ? a0 + a2 : a1 + a3;
        lastBars = b3;
        int b0i = -1, b1i = -1;
        float c0 = 1e9f, c1 = 1e9f, c2 = 1e9f;
        for (int d = 0; d < 10; d++) {
            int[] l = L[d];
            for (int rr = 0; rr <= (allowR ? 1 : 0); rr++) {
                int x0 = rr == 0 ? l[0] : l[3], x1 = rr == 0 ? l[1] : l[2],
                    x2 = rr == 0 ? l[2] : l[1], x3 = rr == 0 ? l[3] : l[0];
                float p0 = b0 - (x0 + x1), p1 = b1 - (x1 + x2),
                      p2 = b2 - (x2 + x3),
                      p3 = b3 - ((right ? x0 + x2 : x1 + x3) + 2 * growth);
                float c = p0 * p0 + p1 * p1 + p2 * p2 + KBAR * p3 * p3;
                costs[rr * 10 + d] = c;
                // Keeps the three lowest costs; b0i and b1i hold the digit in bits 0-3 and bit 4
                // set for a reversed (G) reading.
                if (c < c0) { c2 = c1; b1i = b0i; c1 = c0; b0i = rr << 4 | d; c0 = c; }
                else if (c < c1) { c2 = c1; b1i = rr << 4 | d; c1 = c; }
                else if (c < c2) c2 = c;
            }
        }
        if (c0 > MAX_COST) return -1;
        int d = b0i & 15;
        if (d == 1 || d == 7 || d == 2 || d == 8) {
            // Twins share their edge-pair sums: take the margin against every
            // other reading and leave the twin open
            int par = b0i >> 4, pd = d == 1 ? 7 : d == 7 ? 1 : d == 2 ? 8 : 2;
            float alt = 1e9f;
            for (int j = 0; j < (allowR ? 20 : 10); j++) {
                if (j == par * 10 + d || j == par * 10 + pd) continue;
                if (costs[j] < alt) alt = costs[j];
            }
            if (alt - c0 < MIN_MARGIN) return -1;
            // minMargin keeps the smallest margin over the symbol's digits and becomes the hit's
            // confidence.
            if (alt - c0 < minMargin) minMargin = alt - c0;
            return b0i & 31 | 32;
        }
        float margin = c1 - c0;
        if (margin < MIN_MARGIN) {
            int d1 = b1i & 15;
            if (b0i >> 4 == b1i >> 4
                    && (d == 1 && d1 == 7 || d == 7 && d1 == 1 || d == 2 && d1 == 8 || d == 8 && d1 == 2)
                    && c2 - c0 >= MIN_MARGIN) return b0i | 32;
            return -1;
        }
        if (margin < minMargin) minMargin = margin;
        return b0i;
    }

    private boolean pitchOk(float[] e, int k, float m) {
        float w = (e[k + 4] - e[k]) / 7f;
        return w > .7f * m && w < 1.45f * m;
    }

    /** Ink growth from the start and end guards: bar width over nominal. */
    private void initGrowth(float[] e, int s, int end) {
        float bL = e[s + 1] - e[s] + (e[s + 3] - e[s + 2]);
        float mL = (e[s + 2] - e[s]) * .5f * 2;
        float bR = e[end] - e[end - 1] + (e[end - 2] - e[end - 3]);
        float mR = (e[end] - e[end - 2]) * .5f * 2;
        // Guard bars (nominal 2 modules) against bar+space, which spread leaves alone: bars of 2.4
        // against 2.0 give 0.2 modules per bar. Both guards are averaged.
        growth = ((bL - mL) / mL + (bR - mR) / mR) * .5f;
        if (growth > .6f) growth = .6f;
        if (growth < -.6f) growth = -.6f;
    }

    private LinHit ean13(LinLine ln, int s, int want) {
        float[] e = ln.e;
        curS = s;
        int ne = s + 59;
        float m = (e[ne] - e[s]) / 95f;
        minMargin = 1e9f;
        initGrowth(e, s, ne);
        // Local module: digit 5, center guard and digit 6 span 7 + 5 + 7 = 19 modules.
        if (!guard(e, s + 27, 5, (e[s + 36] - e[s + 23]) / 19f)) return null;
        // Last digit plus end guard span 10 modules.
        if (!guard(e, s + 56, 3, (e[ne] - e[s + 52]) / 10f)) return null;
        int unk = 0;
        for (int i = 0; i < 6; i++) {
            int k = s + 3 + i * 4;
            if (!pitchOk(e, k, m)) return null;
            // Left digits may be L or G; sym stores G as digit + 10.
            int r = digit(e, k, false, true);
            if (r < 0) unk++;
            amb[i] = r >= 0 && (r & 32) != 0;
            sym[i] = r < 0 ? -1 : (r & 15) + ((r >> 4) & 1) * 10;
            obsBars[i] = lastBars;
        }
        for (int i = 0; i < 6; i++) {
            int k = s + 32 + i * 4;
            if (!pitchOk(e, k, m)) return null;
            int r = digit(e, k, true, false);
            if (r < 0) unk++;
            amb[6 + i] = r >= 0 && (r & 32) != 0;
            sym[6 + i] = r < 0 ? -1 : r & 15;
            obsBars[6 + i] = lastBars;
        }
        // Up to 4 unknown digits for EAN-13, 2 for EAN-8 and UPC-E.
        if (unk > 4) return null;
        if (blurred) area(e, s, m, 12, EK13, RIGHT13, G13, GN13, GD13);
        else growth(e, s, 12, EK13, RIGHT13, G13, GN13);
        return hit(LinHit.EAN13, 12, unk, want, e[s], e[ne], m);
    }

    private LinHit ean8(LinLine ln, int s, int want) {
        float[] e = ln.e;
        curS = s;
        int ne = s + 43;
        float m = (e[ne] - e[s]) / 67f;
        minMargin = 1e9f;
        initGrowth(e, s, ne);
        if (!guard(e, s + 19, 5, (e[s + 28] - e[s + 15]) / 19f)) return null;
        if (!guard(e, s + 40, 3, (e[ne] - e[s + 36]) / 10f)) return null;
        int unk = 0;
        for (int i = 0; i < 4; i++) {
            int k = s + 3 + i * 4;
            if (!pitchOk(e, k, m)) return null;
            int r = digit(e, k, false, false);
            if (r < 0) unk++;
            amb[i] = r >= 0 && (r & 32) != 0;
            sym[i] = r < 0 ? -1 : r & 15;
            obsBars[i] = lastBars;
        }
        for (int i = 0; i < 4; i++) {
            int k = s + 24 + i * 4;
            if (!pitchOk(e, k, m)) return null;
            int r = digit(e, k, true, false);
            if (r < 0) unk++;
            amb[4 + i] = r >= 0 && (r & 32) != 0;
            sym[4 + i] = r < 0 ? -1 : r & 15;
            obsBars[4 + i] = lastBars;
        }
        if (unk > 2) return null;
        if (blurred) area(e, s, m, 8, EK8, RIGHT8, G8, GN13, GD13);
        else growth(e, s, 8, EK8, RIGHT8, G8, GN13);
        return hit(LinHit.EAN8, 8, unk, want, e[s], e[ne], m);
    }

    private LinHit upce(LinLine ln, int s, int want) {
        float[] e = ln.e;
        curS = s;
        int ne = s + 33;
        float m = (e[ne] - e[s]) / 51f;
        minMargin = 1e9f;
        // Start guard bars against their nominal width measure the growth
        float bars = e[s + 1] - e[s] + (e[s + 3] - e[s + 2]), nom = (e[s + 2] - e[s]) * .5f * 2;
        growth = (bars - nom) / nom;
        if (growth > .6f) growth = .6f;
        if (growth < -.6f) growth = -.6f;
        // Only the 6-run end guard is checked; the last two digits span 14 modules.
        if (!guard(e, s + 27, 6, (e[s + 27] - e[s + 19]) / 14f)) return null;
        int unk = 0;
        for (int i = 0; i < 6; i++) {
            int k = s + 3 + i * 4;
            if (!pitchOk(e, k, m)) return null;
            int r = digit(e, k, false, true);
            if (r < 0) unk++;
            amb[i] = r >= 0 && (r & 32) != 0;
            sym[i] = r < 0 ? -1 : ((r >> 4) & 1) * 10 + (r & 15);
            obsBars[i] = lastBars;
        }
        if (unk > 2) return null;
        if (blurred) area(e, s, m, 6, EK13, RIGHT_NONE, GE, GNE, GDE);
        else growth(e, s, 6, EK13, RIGHT_NONE, GE, GNE);
        return hit(LinHit.UPCE, 6, unk, want, e[s], e[ne], m);
    }

    private LinHit hit(int fmt, int nd, int unk, int want, float x0, float x1, float m) {
        LinHit h = new LinHit();
        h.e0 = curS;
        h.fmt = fmt;
        h.layout = fmt;
        // A copy, so later lines reusing sym leave the hit unchanged.
        h.sym = Arrays.copyOf(sym, nd);
        h.nSym = nd;
        h.unknown = unk;
        h.xs = x0; h.xe = x1; h.conf = minMargin;
        h.module = m; h.me = m; h.ms = m;
        h.checksum = true;

        int na = 0;
        for (int i = 0; i < nd; i++)
            if (amb[i]) { if (na < 4) ambIdx[na] = i; na++; }
        // At most 3 ambiguous digits (8 combinations); ambIdx holds 4 only so the overflow is
        // seen.
        if (na > 3) return null;
        if (na > 0 && unk > 0) {
            // With unknown digits as well, the ambiguous ones become erasures
            for (int i = 0; i < na; i++) h.sym[ambIdx[i]] = -1;
            h.unknown = unk + na;
            // Erasure limit is 2 for 6- and 8-digit symbols and 4 for EAN-13, as in the decoders.
            if (h.unknown > (nd < 12 ? 2 : 4)) return null;
            return h;
        }
        if (na > 0) {
            // Try every twin combination; exactly one must pass the check
            int found = 0, prev = 0;
            // Walks all 2^na twin combinations, flipping only the digits whose bit changed since
            // the previous one.
            for (int g = 0; g < 1 << na; g++) {
                for (int b = 0; b < na; b++)
                    if (((g >> b) & 1) != ((prev >> b) & 1))
                        flip(h.sym, ambIdx[b]);
                if (finish(fmt, h.sym, want, fmtOut) != null) {
                    found++; best = g;
                }
                prev = g;
            }
            // No passing combination, or several, means the check digit cannot pick the twins.
            if (found != 1) return null;
            // The loop ends on prev = all bits set; flipping the bits that differ from best
            // restores the passing combination.
            for (int b = 0; b < na; b++)
                if (((best >> b) & 1) != ((prev >> b) & 1))
                    flip(h.sym, ambIdx[b]);
        }
        // With unknown digits the text stays null; only complete symbols are checked here.
        if (unk == 0) {
            h.text = finish(fmt, h.sym, want, fmtOut);
            if (h.text == null) return null;
            h.fmt = fmtOut[0];
        }
        return h;
    }

    /** Mean of the fitted profile over [a, b], -1 if shorter than one sample. */
    private float meanLevel(float a, float b) {
        float[] p = fitP;
        if (a < 0) a = 0;
        if (b > fitN - 1) b = fitN - 1;
        float len = b - a;
        if (len < 1) return -1;
        int i = (int) Math.ceil(a), j = (int) Math.floor(b);
        float s = 0;
        // Trapezoid sum between whole samples; e positions are in fitP sample units.
        for (int k = i; k < j; k++) s += (p[k] + p[k + 1]) * .5f;
        // Partial end pixels
        float fi = i, fj = j;
        // Here a < i, so i >= 1 and p[i - 1] exists.
        if (fi > a) s += (p[i] + (p[i - 1] - p[i]) * (fi - a) * .5f) * (fi - a);
        if (b > fj && j + 1 < fitN)
            s += (p[j] + (p[j + 1] - p[j]) * (b - fj) * .5f) * (b - fj);
        return s / len;
    }

    /** Dark modules for a candidate (digit, right side). */
    private static int dark(int d, boolean right) {
        // L runs are space, bar, space, bar; digit 0 {3,2,1,1} has 3 dark modules as L, 4 as R or
        // G.
        int x = L[d % 10][1] + L[d % 10][3];
        // R inverts L, so its bars are the L spaces.
        if (right) return 7 - x;
        return d < 10 ? x : 7 - x; // G reading: bars are the L spaces
    }

    /** Blurred lines: fit mean level against dark fraction over the guards and
     * decided digits near each ambiguous digit, and keep the twin reading
     * whose predicted level is closer. */
    private void area(float[] e, int s, float m, int nd,
                      int[] ek, boolean[] right, int[] seg, int[] ns, int[] ds) {
        int nf = 0;
        // Guards as fit points
        for (int j = 0; j < seg.length; j++) {
            int a = s + seg[j], b = s + seg[j] + ns[j];
            float u = meanLevel(e[a], e[b]);
            // One guard or decided digit shorter than a sample stops disambiguation for the whole
            // line.
            if (u < 0) return;
            aMu[nf] = u;
            aFr[nf] = ds[j] * m / (e[b] - e[a]);
            aX[nf++] = (e[a] + e[b]) * .5f / m;
        }
        // Determined digits
        for (int j = 0; j < nd; j++) {
            if (sym[j] < 0 || amb[j]) continue;
            float a = e[s + ek[j]], b = e[s + ek[j] + 4];
            float u = meanLevel(a, b);
            if (u < 0) return;
            aMu[nf] = u;
            aFr[nf] = dark(sym[j], right[j]) / 7f;
            aX[nf++] = (a + b) * .5f / m;
        }
        for (int j = 0; j < nd; j++) {
            if (!amb[j]) continue;
            float a = e[s + ek[j]], b = e[s + ek[j] + 4];
            float u = meanLevel(a, b);
            if (u < 0) continue;
            float x = (a + b) * .5f / m;
            // Gaussian-weighted least squares of level on dark fraction
            double s0 = 0, s1 = 0, s2 = 0, t0 = 0, t1 = 0;
            for (int k = 0; k < nf; k++) {
                double ww = (aX[k] - x) / AREA_REACH;
                ww = Math.exp(-ww * ww);
                s0 += ww; s1 += ww * aFr[k]; s2 += ww * aFr[k] * aFr[k];
                t0 += ww * aMu[k]; t1 += ww * aFr[k] * aMu[k];
            }
            // Anchors: brightest level nearby at dark fraction 0, darkest at 1
            float lo = 1e9f, hi = -1e9f;
            for (int z = Math.max(0, (int) (a - AREA_REACH * m));
                     z <= Math.min(fitN - 1, (int) (b + AREA_REACH * m)); z++) {
                float q = fitP[z];
                if (q < lo) lo = q;
                if (q > hi) hi = q;
            }
            // Adds anchor points (0, hi) and (1, lo), each of weight AREA_ANCHOR, to the normal
            // equations.
            s0 += 2 * AREA_ANCHOR; s1 += AREA_ANCHOR; s2 += AREA_ANCHOR;
            t0 += (hi + lo) * AREA_ANCHOR; t1 += lo * AREA_ANCHOR;
            double det = s0 * s2 - s1 * s1;
            // Dark fractions too alike to fit a slope.
            if (det < .004 * s0 * s0) continue;
            // Intercept xi and slope q of level = xi + q * dark fraction.
            double xi = (s2 * t0 - s1 * t1) / det;
            double q = (s0 * t1 - s1 * t0) / det;
            // Higher fitP is brighter, so levels must fall by at least 8 from no dark to full
            // dark.
            if (q > -8) continue;            // too little contrast to decide
            // 1 and 7, and 2 and 8, differ by two dark modules; q = -35 gives sep 10, so
            // committing needs an error of at most 3.
            double sep = 2 * -q / 7;         // predicted level gap between the twins
            // Prediction under each twin reading; commit to the closer
            int d = sym[j] % 10;
            int par = sym[j] / 10;
            int pd = d == 1 ? 7 : d == 7 ? 1 : d == 2 ? 8 : 2;
            double fitErr = Math.abs(u - (xi + q * dark(d + par * 10, right[j]) / 7));
            double swapErr = Math.abs(u - (xi + q * dark(pd + par * 10, right[j]) / 7));
            if (LinDecoder.debugRuns)
                System.err.printf(
                    "    area digit %d (%d par %d right %b): mu %.1f a %.1f b %.1f p(%d)=%.1f p(%d)=%.1f%n",
                    j, d, par, right[j], u, xi, q, d,
                    xi + q * dark(d + par * 10, right[j]) / 7,
                    pd, xi + q * dark(pd + par * 10, right[j]) / 7);
            if (swapErr < fitErr) { sym[j] = pd + par * 10; fitErr = swapErr; }
            // A reading far from both predictions stays ambiguous, though sym may already hold the
            // closer twin.
            if (fitErr <= AREA_MARGIN * sep) amb[j] = false;
        }
    }

    /** Sharp lines: fit ink growth from the guards and decided digits near
     * each ambiguous digit, and keep the twin reading whose bar width fits
     * that growth better. */
    private void growth(float[] e, int s, int nd, int[] ek, boolean[] right, int[] seg, int[] ns) {
        float tot = e[s + ek[nd - 1] + 4] - e[s + ek[0]];
        // 7 modules per digit plus the 5-module center guard; EAN-13 gives 89, UPC-E's 6 digits
        // have no guard inside.
        float m = tot / (nd * 7f + (nd == 6 ? 0 : 5));
        int nr = 0;
        // Guards: relative excess of the mean bar width
        for (int j = 0; j < seg.length; j++) {
            float mu = 0, sep = 0; int np = 0;
            // 3-run guards start with a bar, so their bars are the even runs; the 5-run center and
            // 6-run UPC-E end guards start with a space.
            boolean sep13 = ns[j] == 3;
            for (int i = 0; i < ns[j]; i++) {
                float w = e[s + seg[j] + i + 1] - e[s + seg[j] + i];
                if (((i & 1) == 0) == sep13) { mu += w; np++; } else sep += w;
            }
            float avg = (sep + mu) / ns[j];
            aMu[nr] = (mu / np - avg) / avg;
            aX[nr++] = (e[s + seg[j]] + e[s + seg[j] + ns[j]]) * .5f / m;
        }
        // Determined digits
        for (int j = 0; j < nd; j++) {
            if (sym[j] < 0 || amb[j]) continue;
            // Two bars per digit, so half the excess is the growth per bar.
            aMu[nr] = (obsBars[j] - dark(sym[j], right[j])) / 2f;
            aX[nr++] = (e[s + ek[j]] + e[s + ek[j] + 4]) * .5f / m;
        }
        for (int j = 0; j < nd; j++) {
            if (!amb[j]) continue;
            float x = (e[s + ek[j]] + e[s + ek[j] + 4]) * .5f / m;
            // Gaussian-weighted mean growth of the nearby fit points
            double s0 = 0, s1 = 0;
            for (int k = 0; k < nr; k++) {
                double ww = (aX[k] - x) / GROW_REACH;
                // The 0.05 floor lets distant points count when none are near.
                ww = Math.exp(-ww * ww) + .05;
                s0 += ww; s1 += ww * aMu[k];
            }
            if (s0 < .3) continue;
            float g = (float) (s1 / s0);
            int d = sym[j] % 10, par = sym[j] / 10;
            int pd = d == 1 ? 7 : d == 7 ? 1 : d == 2 ? 8 : 2;
            // Misfit of each reading's bars under the fitted growth
            float rf = obsBars[j] - dark(d + par * 10, right[j]) - 2 * g;
            float rs = obsBars[j] - dark(pd + par * 10, right[j]) - 2 * g;
            float af = Math.abs(rf), as = Math.abs(rs);
            if (LinDecoder.debugRuns)
                System.err.printf("    growth digit %d (%d): bars %.2f g %.2f misfit %.2f / %.2f%n",
                    j, d, obsBars[j], g, rf, rs);
            if (as < af) { sym[j] = pd + par * 10; af = as; }
            // Commit only when the better reading fits closely enough
            if (af <= GROW_MARGIN) amb[j] = false;
        }
    }

    // Swap a digit for its twin (1/7, 2/8), keeping its parity
    private static void flip(int[] s, int i) {
        int p = s[i] / 10, q = s[i] % 10;
        int r = q == 1 ? 7 : q == 7 ? 1 : q == 2 ? 8 : 2;
        s[i] = r + p * 10;
    }

    /** Final symbology, text, and check, or null. */
    static String finish(int fmt, int[] syms, int want, int[] fmtOut) {
        // Every symbol must be known; hit() calls this only when no digit is unknown.
        int[] d = new int[14];
        fmtOut[0] = fmt;
        if (fmt == LinHit.EAN8) {
            for (int j = 0; j < 8; j++) d[j] = syms[j];
            return check(d, 8) ? digits(d, 0, 8) : null;
        }
        int par = 0;
        for (int j = 0; j < 6; j++) {
            d[j + 1] = syms[j] % 10;
            // First left digit becomes the highest bit, 1 for G, matching FIRST and UPCE_PAR.
            par = par << 1 | syms[j] / 10;
        }
        if (fmt == LinHit.UPCE) {
            int cd = -1, nd = -1;
            for (int a = 0; a < 10; a++) {
                if (UPCE_PAR[a] == par) { cd = a; nd = 0; }
                // A complemented pattern means number system 1; the matching index is the check
                // digit.
                if ((UPCE_PAR[a] ^ 0x3F) == par) { cd = a; nd = 1; }
            }
            if (nd < 0) return null;
            d[0] = nd; d[7] = cd;
            return upceCheck(d) ? digits(d, 0, 8) : null;
        }
        int nd = -1;
        for (int a = 0; a < 10; a++) if (FIRST[a] == par) nd = a;
        if (nd < 0) return null;
        d[0] = nd;
        for (int j = 0; j < 6; j++) d[j + 7] = syms[j + 6];
        if (!check(d, 13)) return null;
        // A leading 0 goes out as 12-digit UPC-A when UPC-A is wanted, even if EAN-13 is wanted
        // too.
        boolean upc = nd == 0 && (want & LinHit.UPCA) != 0;
        if (!upc && (want & LinHit.EAN13) == 0) return null;
        if (upc) fmtOut[0] = LinHit.UPCA;
        return digits(d, upc ? 1 : 0, 13);
    }

    private static String digits(int[] d, int a, int b) {
        StringBuilder sb = new StringBuilder();
        for (int i = a; i < b; i++) sb.append((char) ('0' + d[i]));
        return sb.toString();
    }

    // Verify a UPC-E symbol against its UPC-A expansion, standard rule
    static boolean upceCheck(int[] d6) {
        int s = d6[0];
        int[] b = new int[13];
        int[] u = {d6[1], d6[2], d6[3], d6[4], d6[5], d6[6]};
        int v = u[5];
        // Last digit 0 with digits 1 2 3 4 5 expands to 1 2 0 0 0 0 0 3 4 5.
        int[] x = switch (v) {
            case 0, 1, 2 -> new int[]{u[0], u[1], v, 0, 0, 0, 0, u[2], u[3], u[4]};
            case 3 -> new int[]{u[0], u[1], u[2], 0, 0, 0, 0, 0, u[3], u[4]};
            case 4 -> new int[]{u[0], u[1], u[2], u[3], 0, 0, 0, 0, 0, u[4]};
            default -> new int[]{u[0], u[1], u[2], u[3], u[4], 0, 0, 0, 0, u[5]};
        };
        // Layout is 0, number system, ten expanded digits, check digit; the leading 0 adds
        // nothing, so the 13-digit check applies.
        b[0] = 0; b[1] = s;
        System.arraycopy(x, 0, b, 2, 10);
        b[12] = d6[7];
        return check(b, 13);
    }

    /** Generic check: weights 1,3,1,... from the right. */
    static boolean check(int[] d, int n) {
        int sum = 0;
        // Digits 0,0,1,7 give 7*1 + 1*3 = 10 and pass; leading zeros add nothing, so 8- and
        // 13-digit codes share the rule.
        for (int i = 0; i < n; i++)
            sum += d[n - 1 - i] * (((i & 1) != 0) ? 3 : 1);
        return sum % 10 == 0;
    }

}
