/*
 * Decodes Code 93 barcodes from the edge positions of one scan line. decode steps through
 * candidate start positions on every second edge and filters them by the wide fifth element and
 * the quiet zone. match then classifies each six-element window into a symbol index, and symbols
 * are collected until a stop '*'. checkOk verifies the two check characters, and text expands
 * shift pairs into the final string. match writes its scratch results into the instance fields x,
 * q and margin, so decode reads margin straight after each match call.
 */
package com.lannelix.decoder;

import java.util.Arrays;

/**
 * Code 93 decoder: six-element, nine-module symbols followed by two mod-47
 * check characters (weights cycling at 20 and 15).
 */
final class LinCode93 {
    static final int MAX_CHARS = 90;

    static final String[] PAT = {
            "131112", "111213", "111312", "111411", "121113", "121212", "121311", "111114",
            "131211", "141111", "211113", "211212", "211311", "221112", "221211", "231111", "112113", "112212",
            "112311", "122112", "132111", "111123", "111222", "111321", "121122", "131121", "212112", "212211",
            "211122", "211221", "221121", "222111", "112122", "112221", "122121", "123111", "121131", "311112",
            "311211", "321111", "112131", "113121", "211131", "121221", "312111", "311121", "122211", "111141"
    };
    static final String SYM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ-. $/+%abcd*";
    static final int STAR = 47; // index of '*'

    /**
     * Holds 15625 = 5^6 entries, because key reads each width digit as a base-5 digit.
     */
    private static final short[] LOOKUP = new short[15625];

    static {
        Arrays.fill(LOOKUP, (short) -1);
        for (int s = 0; s < PAT.length; s++) LOOKUP[key(PAT[s])] = (short) s;
    }

    private static int key(String p) {
        int k = 0;
        // For example, "131112" gives 1, 8, 41, 206, 1031, 5157.
        for (int i = 0; i < 6; i++) k = k * 5 + (p.charAt(i) - '0');
        return k;
    }

    static float QZ = 5f;
    static float TOL = 0.42f;

    private final int[] syms = new int[MAX_CHARS];
    private final float[] x = new float[6];
    private final int[] q = new int[6];
    private float margin;

    /**
     * Returns the symbol index or -1, and leaves this window's fit quality in margin.
     */
    private int match(float[] e, int E) {
        // The module is the total width of six elements divided by nine modules.
        float m = (e[E + 6] - e[E]) / 9f;
        if (m < 0.6f) return -1;
        int total = 0;
        for (int i = 0; i < 6; i++) {
            x[i] = (e[E + i + 1] - e[E + i]) / m;
            q[i] = Math.round(x[i]);
            total += q[i];
        }
        if (total != 9) {
            // If rounding overshoots by one module, the element that rounded up furthest is
            // shrunk. A total of 8 grows the element that rounded down furthest.
            if (total == 10) {
                int best = -1; float bv = 1e9f;
                for (int i = 0; i < 6; i++)
                    if (q[i] > 1 && x[i] - q[i] < bv) { bv = x[i] - q[i]; best = i; }
                if (best < 0) return -1;
                q[best]--;
            } else if (total == 8) {
                int best = -1; float bv = -1e9f;
                for (int i = 0; i < 6; i++)
                    if (q[i] < 4 && x[i] - q[i] > bv) { bv = x[i] - q[i]; best = i; }
                if (best < 0) return -1;
                q[best]++;
            } else return -1;
        }
        float err = 0;
        int idx = 0;
        for (int i = 0; i < 6; i++) {
            // Widths of 1 to 4 keep idx in the same base-5 space as key.
            if (q[i] < 1 || q[i] > 4) return -1;
            err = Math.max(err, Math.abs(x[i] - q[i]));
            idx = idx * 5 + q[i];
        }
        if (err > TOL) return -1;
        // For example, a worst deviation of 0.1 modules gives a margin of 0.4.
        margin = 0.5f - err;
        // Width combinations that are not in PAT still hold -1.
        return LOOKUP[idx];
    }

    int decode(LinLine L, int formatMask, LinHit[] out, int count) {
        if ((formatMask & LinHit.C93) == 0) return count;
        float[] e = L.e;
        int ne = L.ne;
        // Stepping by 2 keeps E on the same edge parity chosen here.
        int firstEl = L.firstFall ? 0 : 1;
        for (int E = firstEl; E + 31 < ne && count < out.length; E += 2) {
            // the start pattern's fifth element is four modules wide, the others one
            float w4 = e[E + 5] - e[E + 4];
            float wMax = Math.max(Math.max(e[E + 1] - e[E], e[E + 2] - e[E + 1]),
                    Math.max(Math.max(e[E + 3] - e[E + 2], e[E + 4] - e[E + 3]), e[E + 6] - e[E + 5]));
            // This is a cheap filter: the fifth element must be at least 2.2 times the widest of
            // the other five before the full match runs.
            if (w4 < wMax * 2.2f) continue;
            int s = match(e, E);
            if (s != STAR) continue;
            float startMod = (e[E + 6] - e[E]) / 9f;
            // The quiet zone before the start must be at least QZ start modules.
            if (L.gapBefore(E) < QZ * startMod) continue;
            float mod = startMod;
            float stopMod = startMod;
            float worst = margin;
            int n = 0;
            int P = E + 6;
            boolean stopOk = false;
            while (P + 6 < ne) {
                s = match(e, P);
                float w = (e[P + 6] - e[P]) / 9f;
                // Each character's module must lie within 0.55 to 1.8 times the previous
                // character's module. Because mod is updated per character, gradual scale drift is
                // tolerated.
                if (s < 0 || w < 0.55f * mod || w > 1.8f * mod) break;
                if (margin < worst) worst = margin;
                if (s == STAR) {
                    stopMod = w;
                    // The stop '*' is followed by one termination bar, which must be about one
                    // module wide and be followed by a quiet zone.
                    if (P + 7 < ne) {
                        float gbar = w;
                        float termBar = e[P + 7] - e[P + 6];
                        stopOk = termBar > 0.5f * gbar && termBar < 2f * gbar
                                && L.gapAfter(P + 7) >= QZ * gbar;
                    }
                    break;
                }
                syms[n++] = s;
                P += 6;
                mod = w;
                if (n >= MAX_CHARS) break;
            }
            // n counts data characters plus the two check characters, so n < 3 means there is no
            // data.
            if (!stopOk || n < 3) continue;
            if (!checkOk(n)) continue;
            String decoded = text(n - 2);
            if (decoded == null) continue;
            LinHit h = new LinHit();
            h.fmt = LinHit.C93;
            h.text = decoded;
            h.checksum = true;
            h.xs = e[E];
            h.xe = e[P + 7];
            h.conf = worst;
            h.e0 = E;
            // The modules are nine each for start, n characters and stop, plus the one-module
            // termination bar.
            h.module = (h.xe - h.xs) / ((n + 2) * 9f + 1f);
            h.ms = startMod;
            h.me = stopMod;
            out[count++] = h;
        }
        return count;
    }

    private boolean checkOk(int n) {
        int c = 0;
        // The first check weights the data from the right, starting at 1 and wrapping after 20.
        // For example, with n = 5 the three data symbols get weights 3, 2 and 1.
        for (int i = 0; i < n - 2; i++) c += syms[i] * ((n - 3 - i) % 20 + 1);
        if (c % 47 != syms[n - 2]) return false;
        c = 0;
        // The second check also covers the first check character, with weights wrapping after 15.
        for (int i = 0; i < n - 1; i++) c += syms[i] * ((n - 2 - i) % 15 + 1);
        return c % 47 == syms[n - 1];
    }

    private String text(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            char ch = SYM.charAt(syms[i]);
            // 'a' to 'd' are shift symbols, and each one consumes the following symbol.
            if (ch >= 'a' && ch <= 'd') {
                if (++i >= n) return null;
                int f = SYM.charAt(syms[i]);
                switch (ch) {
                    // A to Z map to codes 1 to 26.
                    case 'a': if (f < 'A' || f > 'Z') return null; sb.append((char)(f - 64)); break;
                    // For example, 'A' becomes 65 - 38 = 27.
                    case 'b': if (f >= 'A' && f <= 'E') f -= 38; else if (f >= 'F' && f <= 'J') f -= 11;
                              else if (f >= 'K' && f <= 'O') f += 16; else if (f >= 'P' && f <= 'T') f += 43;
                              else if (f == 'U') f = 0; else if (f == 'V') f = 64;
                              else if (f == 'W') f = 96; else if (f >= 'X' && f <= 'Z') f = 127;
                              else return null; sb.append((char) f); break;
                    case 'd': if (f < 'A' || f > 'Z') return null; sb.append((char)(f + 32)); break;
                    // This branch handles 'c': A to O become '!' to '/', and Z becomes ':'.
                    default:
                        if (f >= 'A' && f <= 'O') f -= 32; else if (f == 'Z') f = ':';
                        else return null; sb.append((char) f);
                }
            } else sb.append(ch);
        }
        // An empty result is rejected with null.
        return sb.length() == 0 ? null : sb.toString();
    }
}
