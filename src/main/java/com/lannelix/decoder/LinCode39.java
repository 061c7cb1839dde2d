package com.lannelix.decoder;

import java.util.Arrays;
import java.util.Locale;

/** Code 39 on a {@link LinLine}: 9-element characters (5 bars, 4 spaces, 3 of them wide) between
 *  * start and stop characters; each character is classified from its widest runs and accepted
 *  by a separation score. */
final class LinCode39 {
    static final int MAX_CHARS = 80;
    /**
     * Index of '*' in CHARS.
     */
    static final int STAR = 39;
    private final int[] syms = new int[MAX_CHARS];

    static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. *$/+%";
    static final String[] PAT = {
        "nnnwwnwnn", "wnnwnnnnw", "nnwwnnnnw", "wnwwnnnnn", "nnnwwnnnw",
        "wnnwwnnnn", "nnwwwnnnn", "nnnwnnwnw", "wnnwnnwnn", "nnwwnnwnn",
        "wnnnnwnnw", "nnwnnwnnw", "wnwnnwnnn", "nnnnwwnnw", "wnnnwwnnn",
        "nnwnwwnnn", "nnnnnwwnw", "wnnnnwwnn", "nnwnnwwnn", "nnnnwwwnn",
        "wnnnnnnww", "nnwnnnnww", "wnwnnnnwn", "nnnnwnnww", "wnnnwnnwn",
        "nnwnwnnwn", "nnnnnnwww", "wnnnnnwwn", "nnwnnnwwn", "nnnnwnwwn",
        "wwnnnnnnw", "nwwnnnnnw", "wwwnnnnnn", "nwnnwnnnw", "wwnnwnnnn",
        "nwwnwnnnn", "nwnnnnwnw", "wwnnnnwnn", "nwwnnnwnn", "nwnnwnwnn",
        "nwnwnwnnn", "nwnwnnnwn", "nwnnnwnwn", "nnnwnwnwn" };
    /**
     * MASK holds each pattern as 9 bits with the first element in bit 8; LOOKUP maps a mask back
     * to its index, or -1 if no pattern has it.
     */
    static final int[] MASK = new int[44];
    static final byte[] LOOKUP = new byte[512];

    static float MIN_SEP = 0.22f, QZ = 8f, QZ_MIN = 4.5f;
    String dbgWhy = "", dbgFail = "";
    int dbgBest;
    /**
     * classify writes sep and overwrites the four width estimates.
     */
    private float sep, nb, wb, ns, ws;

    int decode(LinLine ln, int fmtMask, LinHit[] out, int n) {
        if ((fmtMask & LinHit.C39) == 0) return n;
        int ne = ln.ne; float[] e = ln.e;
        int lead = ln.firstFall ? 0 : 1;
        // i + 29 < ne leaves room for start, gap, one character, gap and stop: 9+1+9+1+9 elements.
        for (int i = lead; i + 29 < ne && n < out.length; i += 2) {
            // narrow/wide bar and space widths of the * start character (n w n n w n w n n)
            nb = ((e[i+1]-e[i]) + (e[i+3]-e[i+2]) + (e[i+9]-e[i+8])) / 3f;
            wb = ((e[i+5]-e[i+4]) + (e[i+7]-e[i+6])) * 0.5f;
            ns = ((e[i+4]-e[i+3]) + (e[i+6]-e[i+5]) + (e[i+8]-e[i+7])) / 3f;
            ws = e[i+2] - e[i+1];
            // Needs narrow bars of at least 0.7 units and wide-to-narrow ratios from 1.5 to 4.5.
            if (nb < 0.7f || wb < 1.5f * nb || wb > 4.5f * nb
             || ws < 1.5f * ns || ws > 4.5f * ns) continue;
            // The start is 3 wide and 6 narrow elements: ratio 2.5 gives 13.5 modules, so a
            // 27-unit span gives a module of 2.
            float base = (e[i+9] - e[i]) / ((3f * (wb + ws) / (nb + ns)) + 6f);
            float gapBefore = ln.gapBefore(i);
            // Early check only; the full quiet-zone test follows once firstRatio is known.
            if (gapBefore < QZ_MIN * base) continue;
            int s = classify(e, i, 1f);
            if (s != STAR) continue;
            float minSep = sep;
            float me = base, firstRatio = 1f;
            float span = e[i+9] - e[i];             // bar span of the previous character
            int j = i + 9, next = j, sym = 0, unknown = 0;
            boolean finish = false;
            while (j + 10 < ne && sym < MAX_CHARS) {
                // an intercharacter gap wider than 1.25 mean spaces ends the string
                if (e[j+1] - e[j] > (ns + ws) * 0.5f * 1.25f) break;
                next = j + 1;                       // first bar of the character under test
                j += 10;
                float width = e[j] - e[next];
                float rho = width / span;
                if (rho < 0.45f || rho > 2.2f) break;
                if (sym == 0) firstRatio = rho;
                // Scales the estimates to this character before mod and the gap limit use them.
                nb *= rho; wb *= rho; ns *= rho; ws *= rho;
                float mod = width / ((wb + ws) * 3f / (nb + ns) + 6f);
                boolean nextGap = ln.gapAfter(j) >= quiet(mod, rho);
                s = classify(e, next, rho);
                if (s < 0 && LinDecoder.debugRuns && sym >= dbgBest) {
                    StringBuilder rb = new StringBuilder(" failed char runs:");
                    for (int z = 0; z < 9; z++)
                        rb.append(String.format(Locale.ROOT, " %.1f", (e[next+z+1] - e[next+z])));
                    dbgFail = rb + " rho " + rho;
                }
                // Only a star followed by a quiet gap finishes; a star without one, or a gap after
                // another character, ends the scan unfinished. The star is not counted in sym.
                if (s != STAR && !nextGap) {
                    if (s < 0) unknown++;
                    else if (sep < minSep) minSep = sep;
                    syms[sym++] = s; span = width; next = j;
                    continue;
                }
                if (s == STAR && nextGap) { finish = true; me = mod; }
                break;
            }
            boolean accept = finish;
            // At most half unknown: 2 of 4 passes, 3 of 4 does not.
            if (accept && (sym < 1 || unknown * 2 > sym)) accept = false;
            if (accept && gapBefore < quiet(base, 1f / firstRatio)) accept = false;
            if (LinDecoder.debug && !finish && sym >= dbgBest) {
                dbgBest = sym;
                int last = Math.min(next, ne - 1);
                dbgWhy = "start@" + e[i] + " got " + sym + " chars (" + unknown + " unknown)"
                       + " stop@" + e[last] + " sep " + sep + dbgFail;
            }
            if (!accept) continue;
            LinHit h = new LinHit();
            h.fmt = LinHit.C39;
            h.xs = e[i]; h.xe = e[j];
            h.conf = minSep;                        // weakest separation among the data characters
            h.e0 = i;
            h.ratio = (wb + ws) / Math.max(0.1f, nb + ns);
            // Takes 16 modules per character including its gap, over start, data and stop, less
            // the last gap: 3 data characters give 79.
            h.module = (h.xe - h.xs) / ((sym + 2) * 16f - 1f);
            h.checksum = false;
            h.ms = base; h.me = me;
            h.sym = Arrays.copyOf(syms, sym); h.nSym = sym; h.unknown = unknown;
            // text only when every character was read
            if (unknown == 0) h.text = text(h.sym, sym);
            out[n++] = h;
        }
        return n;
    }

    static String text(int[] sym, int n) {
        StringBuilder sb = new StringBuilder();
        // Every value must index CHARS; a -1 would throw.
        for (int k = 0; k < n; k++) sb.append(CHARS.charAt(sym[k]));
        return sb.toString();
    }

    private static float quiet(float mod, float rho) {
        float qz = QZ; if (rho < 1f) qz *= (float) Math.pow(rho, 1.5);
        return Math.max(QZ_MIN, qz) * mod;
    }

    /** Returns the symbol or -1 and writes the separation to {@link #sep}. */
    private int classify(float[] e, int i, float rho) {
        // each run is rescaled by rho^(0.1k - 0.4) to follow the width drift across the character
        float mean = (float) Math.pow(rho, 0.1), sc = 1f / (mean * mean * mean * mean);
        for (int k = 0; k < 9; k++, sc *= mean) {
            float u = (e[i+k+1] - e[i+k]) / sc;
            // Even runs are bars, odd runs spaces.
            if ((k & 1) == 0) bw[k >> 1] = u; else sw[k >> 1] = u;
        }
        int wb1 = 0, wb2 = -1;                  // widest and second-widest bar (= 2 wide runs)
        for (int k = 1; k < 5; k++) {
            if (bw[k] > bw[wb1]) { wb2 = wb1; wb1 = k; } else if (wb2 < 0 || bw[k] > bw[wb2]) wb2 = k;
        }
        // narrowBarMax ends as the widest of the three narrower bars, barSum as the sum of all
        // bars, barMin as the narrowest bar and spaceSum as the sum of spaces.
        float narrowBarMax = 0, barSum = 0, spaceSum = 0, barMin = 1e9f;
        for (int k = 0; k < 5; k++) {
            float u = bw[k];
            barSum += u; if (u < barMin) barMin = u;
            if (k != wb1 && k != wb2) { if (u > narrowBarMax) narrowBarMax = u; }
        }
        int sw1 = 0;                            // widest space: the only wide one in the regular pattern
        for (int k = 1; k < 4; k++) if (sw[k] > sw[sw1]) sw1 = k;
        // narrowSpaceMax is the widest space besides sw1; spaceMin and smv are the narrowest space
        // and its index.
        float narrowSpaceMax = 0, spaceMin = 1e9f; int smv = 0;
        for (int k = 0; k < 4; k++) {
            float u = sw[k]; spaceSum += u;
            if (k != sw1 && u > narrowSpaceMax) narrowSpaceMax = u;
            if (u < spaceMin) { spaceMin = u; smv = k; }
        }
        float BK = bw[wb1], BW = bw[wb2], BM = (BK + BW) * 0.5f;
        float Bn = (barSum - 2 * BM) / 3f, Bw = sw[sw1], Bm = (spaceSum - Bw) / 3f;
        float dK = -1, dW = -1;
        // Both wide-to-narrow ratios must lie in 1.5..5, narrow bar and narrow space within 2.6
        // times, and wide bar and wide space within 2.2 times.
        if (BM > Bn * 1.5f && BM < Bn * 5f && Bw > Bm * 1.5f && Bw < Bm * 5f && Bm < Bn * 2.6f && Bn < Bm * 2.6f && Bw < BM * 2.2f && BM < Bw * 2.2f) {
            // Gap between the weakest wide element and the widest narrow one, as a share of the
            // wide-to-narrow distance: 1 for ideal widths, near 0 when ambiguous. It stays -1 when
            // the shape test fails.
            dK = Math.min((BW - narrowBarMax) / (BM - Bn), (Bw - narrowSpaceMax) / (Bw - Bm));
        }
        // variant: all bars narrow, three wide spaces ($ / + %)
        float Vv = barSum / 5f, Vm = (spaceSum - spaceMin) / 3f;
        float RS = 1e9f;
        // RS is the narrowest of the three wide spaces.
        for (int k = 0; k < 4; k++) if (k != smv && sw[k] < RS) RS = sw[k];
        float RB = bw[wb1];
        if (RB < 1.7f * barMin && Vm > spaceMin * 1.5f && Vm < spaceMin * 5f && Vm > 1.5f * Vv
         && Vm < 5f * Vv && spaceMin < Vv * 2.6f && Vv < 2.6f * spaceMin)
            dW = Math.min((RS - spaceMin) / (Vm - spaceMin), (1.7f * barMin - RB) / (0.7f * barMin));

        // If neither shape fits, both are -1 and the result is -1.
        if (dK >= dW) {
            if (dK < MIN_SEP) { sep = dK; return -1; }
            sep = dK;
            nb = Bn; wb = BM; ns = Bm; ws = Bw;
            // Bar b is element 2b at bit 8-2b; space s is element 2s+1 at bit 7-2s. A mask without
            // a pattern gives -1.
            int code = 256 >> wb2 * 2 | 256 >> wb1 * 2 | 128 >> sw1 * 2;
            return LOOKUP[code];
        }
        if (dW < MIN_SEP) { sep = dW; return -1; }
        sep = dW;
        nb = Vv; ns = spaceMin; ws = Vm; wb = Vm * Vv / Math.max(0.1f, spaceMin);
        // 0xaa sets all four space bits.
        int code = ~(128 >> smv * 2) & 0xaa;    // every space wide except the narrowest
        return LOOKUP[code];
    }
    private final float[] bw = new float[5], sw = new float[4];

    static {
        java.util.Arrays.fill(LOOKUP, (byte) -1);
        for (int k = 0; k < 44; k++) {
            int m = 0;
            for (int j = 0; j < 9; j++) m = (m << 1) | (PAT[k].charAt(j) == 'w' ? 1 : 0);
            MASK[k] = m; LOOKUP[m] = (byte) k;
        }
    }
}
