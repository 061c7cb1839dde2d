package com.lannelix.decoder;

import java.util.Arrays;

/** Code 128 on a {@link LinLine}. Characters are 11 modules: bar,space,bar,space,bar,space. Start A/B/C, Code C digit pairs, Code A/B
 *  with shifts/FNC4, mod-103 checksum, stop 2331112. */
final class LinCode128 {
    static final int MAX_CHARS = 90;
    final int[] val = new int[MAX_CHARS];
    final float[] margin = new float[MAX_CHARS];
    /** Cost gap between the best and the second-best pattern in the last matchChar. */
    float lastMargin;

    /**
     * Appends hits to out from index n and returns the new count; returns n unchanged when bit
     * C128 of fmtMask is clear, and stops once out is full.
     */
    int decode(LinLine ln, int fmtMask, LinHit[] out, int n) {
        if ((fmtMask & LinHit.C128) == 0) return n;
        int ne = ln.ne; float[] e = ln.e;
        int lead = ln.firstFall ? 0 : 1;
        // i is the first bar of a candidate start symbol (6 elements, 11 modules)
        for (int i = lead; i + 25 < ne && n < out.length; i += 2) {
            float span = e[i+6] - e[i];
            float m0 = span / 11f;
            float gapBefore = ln.gapBefore(i);
            if (!(m0 < 0.8f) && !(gapBefore < QZ_MIN * m0)) {
                // Drift carried over from an earlier candidate must not bias matchChar for this
                // start symbol.
                growth = 0f;
                int start = matchChar(e, i);
                if (start < 103 || start > 105) continue;
                float mstart = lastMargin;             // margin of the start symbol
                val[0] = start; int sym = 1, unknown = 0;
                float minMargin = mstart;
                boolean sawStop = false; float me = m0, firstRatio = 1f;
                int j = i + 6;                         // first element of the symbol under test
                // j + 7 < ne keeps all 7 elements of a possible stop in range.
                while (j + 7 < ne && sym < MAX_CHARS) {
                    float next = e[j+6] - e[j];
                    float w = next / span;             // width against the previous symbol
                    // A symbol width outside half to double the previous one ends the scan without
                    // a stop, so the candidate is dropped.
                    if (w < 0.5f || w > 2.0f) break;
                    if (sym == 1) firstRatio = w;
                    float mod = (e[j+7] - e[j]) / 13f; // module if this is the 13-module stop
                    // A quiet gap here ends the scan either way; if these 7 elements are not a
                    // stop, sawStop stays false and the candidate is rejected.
                    if (ln.gapAfter(j+7) >= quiet(mod, w)) {
                        float stopW = e[j+7] - e[j+6];
                        // The stop's final bar must also lie between 1 and 3.3 modules.
                        if (matchChar(e, j) == 106 && stopW > mod && stopW < 3.3f * mod) sawStop = true;
                        if (sawStop && lastMargin < minMargin) minMargin = lastMargin;
                        me = mod;
                        break;
                    }
                    int s = matchChar(e, j);
                    if (s >= 103) s = -1;
                    if (s < 0) unknown++; else if (lastMargin < minMargin) minMargin = lastMargin;
                    val[sym++] = s; span = next; j += 6;
                }
                // Needs start, at least one data symbol and the check symbol, with at most 40%
                // unknown: 4 of 10 passes, 5 of 10 does not.
                if (!sawStop || sym < 3 || unknown * 5 > sym * 2) continue;
                // The full quiet-zone test waits until firstRatio is known; a first data symbol
                // wider than the start lowers the required gap.
                if (gapBefore < quiet(m0, 1f / firstRatio)) continue;
                LinHit h = new LinHit();
                h.fmt = LinHit.C128;
                h.xs = e[i];
                h.xe = e[j+7];
                h.conf = minMargin;
                h.e0 = i;
                // Each symbol has 11 modules and the stop 13, so 5 symbols give 68 modules.
                h.module = (h.xe - h.xs) / (11f * sym + 13f);
                h.checksum = true;
                h.ms = m0; h.me = me;
                // Copied because val is reused by the next candidate.
                h.sym = Arrays.copyOf(val, sym); h.nSym = sym; h.unknown = unknown;
                if (unknown == 0) {
                    h.text = checkedText(h.sym, sym);
                    if (h.text == null) continue;      // checksum or text failed: no hit
                }
                out[n++] = h;
            }
        }
        return n;
    }

    /** Sum over data symbols k*val[k] mod 103 against the check value. */
    static String checkedText(int[] sym, int n) {
        // The start value has weight 1 and data symbol k has weight k; the last symbol is the
        // check. Start 104 with 33, 34 gives 205, and 205 mod 103 = 102.
        long sum = sym[0];
        for (int k = 1; k < n - 1; k++) sum += (long) k * sym[k];
        if (sum % 103 != sym[n-1]) return null;
        String s = text(sym, n - 1);
        // Empty text counts as a failed decode.
        return s == null || s.length() == 0 ? null : s;
    }

    private static float quiet(float mod, float rho) {
        // A narrowing ratio shrinks the gap by rho^1.5, floored at QZ_MIN modules: rho 0.5 gives
        // 1.94, raised to 3.5.
        float qz = QZ; if (rho < 1f) qz *= (float) Math.pow(rho, 1.5);
        return Math.max(QZ_MIN, qz) * mod;
    }

    // the best match's cost must be small and well below the second best.
    static float MAX_COST = 0.75f, MIN_MARGIN = 0.18f, QZ = 5.5f, QZ_MIN = 3.5f, KBAR = 0.12f;
    private float growth;

    static final String PAT =
        "212222222122222221121223121322131222122213122312132212221213221312231212112232122132122231113222" +
        "123122123221223211221132221231213212223112312131311222321122321221312212322112322211212123212321" +
        "232121111323131123131321112313132113132311211313231113231311112133112331132131113123113321133121" +
        "313121211331231131213113213311213131311123311321331121312113312311332111314111221411431111111224" +
        "111422121124121421141122141221112214112412122114122411142112142211241211221114413111241112134111" +
        "111242121142121241114212124112124211411212421112421211212141214121412121111143111341131141114113" +
        "114311411113411311113141114131311141411131211412211214211232233111";
    static final int[][] W = new int[107][6];   // element widths B S B S B S per symbol, modules
    static final int[][] F = new int[107][6];   // f0=w0+w1 f1=w1+w2 f2=w2+w3 f3=w3+w4 f4=w4+w5 f5=w0+w2+w4

    int matchChar(float[] e, int i) {
        float span = e[i+6] - e[i];
        if (span <= 0) return -1;
        float mpu = 11f / span;                   // modules per unit length
        float g0 = (e[i+1]-e[i]) * mpu, g1 = (e[i+2]-e[i+1]) * mpu, g2 = (e[i+3]-e[i+2]) * mpu;
        float g3 = (e[i+4]-e[i+3]) * mpu, g4 = (e[i+5]-e[i+4]) * mpu, g5 = (e[i+6]-e[i+5]) * mpu;
        float s0 = g0+g1, s1 = g1+g2, s2 = g2+g3, s3 = g3+g4, s4 = g4+g5;
        float bars = g0+g2+g4;
        // Each of the three bars is taken as wider by growth modules.
        float st = bars - growth * 3f;
        float best = 1e9f, second = 1e9f; int bestPat = -1;
        for (int k = 0; k < 107; k++) {
            // Sums of adjacent elements are unchanged by a uniform bar-width error; only the total
            // bar width, corrected by growth, carries it.
            float a = s0 - F[k][0], b = s1 - F[k][1];
            float cost = a*a + b*b;
            // Cost only rises, so a partial cost already at second can become neither best nor
            // second.
            if (cost >= second) continue;
            float c = s2 - F[k][2], d = s3 - F[k][3], f = s4 - F[k][4], g = st - F[k][5];
            cost += c*c + d*d + f*f + KBAR * g * g;
            if (cost < best) { second = best; best = cost; bestPat = k; }
            else if (cost < second) second = cost;
        }
        // Accept only below the absolute cost and above the margin; the margin is reported to the caller.
        lastMargin = second - best;
        if (best > MAX_COST || lastMargin < MIN_MARGIN) return -1;
        // accepted symbols update the running bar-width drift estimate
        growth = (growth * 0.7f) + (bars - F[bestPat][5]) / 3f * 0.3f;
        return bestPat;
    }

    static {
        for (int k = 0; k < 107; k++) {
            for (int j = 0; j < 6; j++) W[k][j] = PAT.charAt(k*6+j) - '0';
            for (int j = 0; j < 5; j++) F[k][j] = W[k][j] + W[k][j+1];
            F[k][5] = W[k][0] + W[k][2] + W[k][4];
        }
    }

    static String text(int[] sym, int n) {
        StringBuilder sb = new StringBuilder();
        int mode = sym[0] == 103 ? 0 : sym[0] == 104 ? 1 : 2;   // A:0 B:1 C:2
        boolean shift = false, fnc4 = false, fnc4Latch = false;
        for (int k = 1; k < n; k++) {
            int s = sym[k];
            if (s > 102) return null;               // start or stop code inside the data
            // A shift swaps A and B for this one symbol only.
            int m = shift ? (mode == 0 ? 1 : 0) : mode;
            shift = false;
            if (m == 2) {
                if (s < 100) { sb.append((char)('0' + s/10)).append((char)('0' + s%10)); continue; }
                if (s == 100) { mode = 1; continue; }
                if (s == 101) { mode = 0; continue; }
                // FNC1 as the first data symbol adds nothing; elsewhere it becomes GS (0x1D).
                if (k > 1) sb.append((char)0x1D);   // FNC1
                continue;
            }
            if (s < 96) {
                // Code A maps 0..63 to 32..95 and 64..95 to 0..31; Code B adds 32, so 33 gives
                // 'A'.
                int c = m == 0 && s >= 64 ? s - 64 : s + 32;
                // A single FNC4 inverts the latched state for one character.
                if (fnc4 != fnc4Latch) c += 128;    // extended ASCII via FNC4
                sb.append((char) c);
                fnc4 = false;
                continue;
            }
            switch (s) {
                case 96: case 97: break;
                case 98: shift = true; break;
                case 99: mode = 2; break;
                case 102: if (k > 1) sb.append((char)0x1D); break;
                default:
                    // 100/101: code switch to the other of A/B, otherwise FNC4
                    if ((s == 100) == (m == 0)) {
                        if (m == mode) mode = m == 0 ? 1 : 0;
                    } else if (fnc4) { fnc4Latch = !fnc4Latch; fnc4 = false; }
                    else fnc4 = true;
            }
        }
        return sb.toString();
    }
}
