package com.lannelix.decoder;

import java.util.Arrays;

/** ITF (Interleaved 2 of 5): an even-length run of digits encoded as alternating bar/space
 *  pairs. Scans a line's edges for a start of 4 narrow elements of similar width behind a
 *  leading quiet zone, grows the run while no gap reaches the quiet-zone threshold, classifies
 *  each pair of five-element bar/space digits into narrow/wide, and checks the stop pattern
 *  and the trailing quiet zone. A 14-digit result has its mod-10 check digit verified. */
final class LinItf {

    static final int MAX_PAIRS = 40;

    // Tunables:
    static float MIN_SEP = 0.25f;       // minimum narrow/wide separation margin
    static float QZ = 9.5f;             // quiet-zone scale factor
    static float QZ_MIN = 5.0f;         // minimum quiet zone (modules)

    private final int[] syms = new int[2 * MAX_PAIRS];
    private final float[] tmp = new float[5];

    // --- ITF ---
    static final int[] WEIGHT = {1, 2, 4, 7, 0};                 // element weights; the two wide positions sum to the digit
    /**
     * Rewritten by digit() while a candidate is read, so one instance cannot decode two lines at
     * once.
     */
    private float narrowBar, wideBar, narrowSpace, wideSpace;
    private float separation; private boolean haveB, haveS;

    // ====================================================================
    // ITF (Interleaved 2 of 5): narrow start pattern, digits as width-coded
    // bar/space pairs, stop pattern of wide bar, narrow space, narrow bar.
    // ====================================================================
    int decode(LinLine L, int cmask, LinHit[] out, int count) {
        if ((cmask & LinHit.ITF) == 0) return count;
        int n = L.ne; float[] e = L.e;
        int base = L.firstFall ? 0 : 1; // scan start depends on the polarity of the first edge
        scan:
        for (int s0 = base; s0 + 37 < n && count < out.length; s0 += 2) {
            // 4 consecutive elements of similar (narrow) width.
            float w0 = e[s0 + 1] - e[s0], w1 = e[s0 + 2] - e[s0 + 1];
            float w2 = e[s0 + 3] - e[s0 + 2], w3 = e[s0 + 4] - e[s0 + 3];
            float mod = (w0 + w1 + w2 + w3) / 4f;
            if (mod < 0.7f) continue;
            float lead = L.gapBefore(s0);
            if (lead < QZ_MIN * mod) continue; // leading quiet zone
            float mn = Math.min(Math.min(w0, w1), Math.min(w2, w3));
            float mx = Math.max(Math.max(w0, w1), Math.max(w2, w3));
            if (mx > 2.2f * mn) continue;
            // extend the run while no gap reaches the quiet-zone threshold; re-estimate the module every 10 edges
            int e0 = s0 + 4, p = e0; float runMod = mod;
            // Stops at the first gap of at least QZ_MIN modules, so p ends on the last edge of the
            // stop bar.
            while (p + 1 < n && e[p + 1] - e[p] < QZ_MIN * runMod) {
                if (p >= s0 + 14 && (p - s0 - 4) % 10 == 0) {
                    runMod = Math.min(runMod * 1.6f, Math.max(runMod * 0.6f,
                            (e[p] - e[p - 10]) / 18f));
                }
                p++;
            }
            int span = p - s0; // edge count = 4 (start) + 10 per pair + 3 (stop)
            if (span < 37) continue;
            // Only whole pairs plus start and stop fit; 14 digits are 7 pairs, so span 77, and the
            // minimum of 37 means at least 3 pairs.
            if ((span - 7) % 10 != 0) continue;
            int npairs = (span - 7) / 10; if (npairs > MAX_PAIRS) continue;
            // verify spacing & classify
            narrowBar = (w0 + w2) * 0.5f; narrowSpace = (w1 + w3) * 0.5f;
            wideBar = narrowBar * 3f; wideSpace = narrowSpace * 3f;
            haveB = haveS = false; float minSep = 1e9f;
            int k = 0; float prevPeriod = 0f, ratio = 1f, firstRatio = 1f;
            for (int i = 0; i < npairs; i++) {
                int pb = e0 + i * 10;
                float period = e[pb + 10] - e[pb];
                if (i > 0) {
                    ratio = period / prevPeriod;
                    if (ratio < 0.5f || ratio > 2.0f) continue scan;
                    // Scales all four width estimates by the change in pair length to follow width
                    // drift along the line.
                    narrowBar *= ratio; wideBar *= ratio; narrowSpace *= ratio; wideSpace *= ratio;
                    if (i == 1) firstRatio = ratio;
                }
                int db = digit(e, pb, true);
                if (db < 0) { k++; } else minSep = Math.min(minSep, separation);
                int ds = digit(e, pb + 1, false);
                if (ds < 0) { k++; } else minSep = Math.min(minSep, separation);
                syms[2 * i] = db; syms[2 * i + 1] = ds;
                prevPeriod = period;
            }
            // Up to half the digits may be unreadable, but at least one bar digit and one space
            // digit must have classified.
            if (k > npairs || !haveB || !haveS) continue;
            // stop pattern: wide bar, narrow space, narrow bar, then a trailing quiet zone
            int te = e0 + npairs * 10;
            float tb = e[te + 1] - e[te], tb1 = e[te + 2] - e[te + 1], tb2 = e[te + 3] - e[te + 2];
            if (tb < (narrowBar + wideBar) * 0.5f + (wideBar - narrowBar) * MIN_SEP * 0.5f) continue;
            if (tb > 1.6f * wideBar) continue;
            if (tb2 > (narrowBar + wideBar) * 0.5f - (wideBar - narrowBar) * MIN_SEP * 0.5f) continue;
            if (tb1 > (narrowSpace + wideSpace) * 0.5f - (wideSpace - narrowSpace) * MIN_SEP * 0.5f) continue;
            float em = (narrowBar + narrowSpace) * 0.5f;
            if (L.gapAfter(te + 3) < quiet(em, ratio)) continue;
            // The leading quiet zone is rechecked with the width trend of the first pairs,
            // reversed because it lies before them.
            if (lead < quiet(mod, 1f / firstRatio)) continue;

            LinHit h = new LinHit();
            // Matches the 0x40 bit tested in cmask.
            h.fmt = LinHit.ITF;
            h.xs = e[s0]; h.xe = e[te + 3];
            h.conf = minSep; h.e0 = s0;
            h.ratio = (wideBar + wideSpace) / Math.max(0.1f, narrowBar + narrowSpace);
            h.module = em; h.ms = mod; h.me = em;
            // Copies so the hit does not share the buffer reused by the next candidate.
            h.sym = Arrays.copyOf(syms, 2 * npairs); h.nSym = h.sym.length;
            h.unknown = k;
            if (k == 0) {
                h.text = text(h.sym, h.nSym);
                h.checksum = (h.nSym == 14 && check14(h.text));
            }
            out[count++] = h;
        }
        return count;
    }
    static String text(int[] syms, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) sb.append((char) ('0' + syms[i]));
        return sb.toString();
    }

    // ====================================================================
    // Shared helpers
    // ====================================================================

    private static float quiet(float mod, float cross) {
        // The required quiet zone shrinks only where widths shrink toward that side; cross 0.64
        // gives 0.512, so 9.5 × 0.512 ≈ 4.9, raised to the 5-module floor.
        float widthFactor = cross < 1f ? (float) Math.pow(cross, 1.5) : 1f;
        return Math.max(QZ_MIN, QZ * widthFactor) * mod;
    }

    // Classifies the five elements of one bar or space digit starting at edge i: the two widest
    // are wide, the other three narrow. Returns the digit or -1 and records the separation margin.
    private int digit(float[] e, int i, boolean bar) {
        float nb = bar ? narrowBar : narrowSpace, wb = bar ? wideBar : wideSpace;
        boolean hasI = bar ? haveB : haveS;
        float[] t = tmp; int widest = -1, second = -1;
        for (int k = 0; k < 5; k++) {
            t[k] = e[i + 2 * k + 1] - e[i + 2 * k];
            if (widest < 0 || t[k] > t[widest]) { second = widest; widest = k; } else if (second < 0 || t[k] > t[second]) second = k;
        }
        float a = (t[widest] + t[second]) * 0.5f; float b = 0, bmax = 0;
        for (int k = 0; k < 5; k++) if (k != widest && k != second) { b += t[k]; if (t[k] > bmax) bmax = t[k]; }
        b /= 3f;
        if (b < 0.5f) return -1;
        if (a < b * 1.5f) return -1;      // two wide of five (need gap to separate)
        if (a > b * 4.6f) return -1;      // too extreme
        float mid = (a + b) * 0.5f;
        // Distance of the weaker wide and stronger narrow element from the midpoint, in half-gaps;
        // widths 3,3,1,1,1 give 1.
        float conf = Math.min((t[second] - mid) / ((a - b) * 0.5f), (mid - bmax) / ((a - b) * 0.5f));
        if (conf < MIN_SEP) return -1;    // reject ambiguous
        // narrow width must stay near the current narrow estimate
        if (b < nb * 0.5f || b > nb * 2.0f) return -1;
        // once this class is established, the wide width must stay near its estimate
        if (hasI && (a < 0.5f * wb || a > wb * 2.0f)) return -1;
        // With a as the mean of the two widest, this rejects a widest element more than 3 times
        // the second widest.
        if (t[widest] > 1.5f * a) return -1; // widest element far wider than the wide mean
        separation = conf;
        // update class estimates
        if (bar) { narrowBar = b; wideBar = a; haveB = true; } else { narrowSpace = b; wideSpace = a; haveS = true; }
        // Weights of the two wide positions add to the digit, with 4+7=11 standing for 0; wide at
        // positions 0 and 3 gives 1+7=8, and at 0 and 4 gives 1+0=1.
        return WEIGHT[widest] + WEIGHT[second] == 11 ? 0 : WEIGHT[widest] + WEIGHT[second];
    }

    static boolean check14(String s) {
        int sum = 0;
        for (int i = 0; i < 14; i++) {
            // Weights from the rightmost digit: 1, 3, 1, 3…
            int d = s.charAt(13 - i) - '0';
            sum += (i & 1) == 0 ? d * 1 : d * 3;
        }
        return sum % 10 == 0;
    }
}
