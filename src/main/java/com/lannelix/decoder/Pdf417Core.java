package com.lannelix.decoder;

import com.google.zxing.FormatException;
import com.google.zxing.common.ECIStringBuilder;
import com.google.zxing.pdf417.PDF417Common;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PDF417 decoder core: the codeword patterns of the three clusters, Reed-Solomon over GF(929)
 * with erasures, and the high-level decode (text, byte and numeric compaction, ECI, macro
 * control block). Also holds the ECI-aware bytes-to-text step other decoders share.
 */
final class Pdf417Core {
    private Pdf417Core() {
    }

    /**
     * Cells of the 2787 patterns, 17 each, 1 = bar, at code = cluster * 929 + value (cluster 0, 1,
     * 2 for the standard's clusters 0, 3, 6, used by rows 0, 1, 2 mod 3).
     */
    static final float[] PATF = new float[2787 * 17];
    /** 17-module pattern, first module in bit 16, to code + 1; 0 = not a codeword. */
    static final int[] LUT = new int[1 << 17];

    static {
        // ZXing's symbol table holds every pattern; the cluster number (E1 - E3 + E5 - E7 + 9) mod 9
        // (0, 3 or 6) follows from the bar widths.
        for (int s : PDF417Common.SYMBOL_TABLE) {
            int[] w = new int[8];
            for (int i = 16, e = 0; i >= 0; i--) {
                if (i < 16 && ((s >> i) & 1) != ((s >> (i + 1)) & 1)) e++;
                w[e]++;
            }
            int code = (w[0] - w[2] + w[4] - w[6] + 9) % 9 / 3 * 929 + PDF417Common.getCodeword(s);
            LUT[s] = code + 1;
            for (int i = 0; i < 17; i++) PATF[code * 17 + i] = (s >> (16 - i)) & 1;
        }
    }

    /** GF(929) powers of the generator 3, twice over so that EXP[LOG[a] + LOG[b]] needs no mod. */
    private static final int[] EXP = new int[928 * 2], LOG = new int[929];

    static {
        for (int i = 0, x = 1; i < 928 * 2; i++, x = x * 3 % 929) {
            EXP[i] = x;
            if (i < 928) LOG[x] = i;
        }
    }

    private static int mul(int a, int b) { return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]]; }

    private static int inv(int a) { return EXP[928 - LOG[a]]; }

    /** Value of the polynomial p[0..deg] (p[0] the constant term) at x. */
    private static int eval(int[] p, int deg, int x) {
        int v = 0;
        for (int i = deg; i >= 0; i--) v = (mul(v, x) + p[i]) % 929;
        return v;
    }

    /** Syndromes r(3^1) .. r(3^k) of r[0..n) (r[0] the highest power); true when any is not 0. */
    private static boolean syndromes(int[] r, int n, int k, int[] s) {
        boolean any = false;
        for (int j = 0; j < k; j++) {
            int v = 0;
            for (int i = 0; i < n; i++) v = (mul(v, EXP[j + 1]) + r[i]) % 929;
            s[j] = v;
            any |= v != 0;
        }
        return any;
    }

    /**
     * Reed-Solomon decode of n codewords in place, k of them check codewords, errors and
     * erasures (Berlekamp-Massey seeded with the erasure locator, Forney). reserve check
     * codewords are kept back from correction against miscorrection. Returns the errors found
     * besides the erasures, or -1 when uncorrectable.
     */
    static int correct(int[] r, int n, int k, int[] eraseIdx, int eraseCount, int reserve) {
        if (n <= k || n > 928 || eraseCount > k - reserve) return -1;
        int[] s = new int[k];
        if (!syndromes(r, n, k, s)) return 0;
        // locator lam(x) = product of (1 - X x), X = 3^(n - 1 - position); erasures first
        int[] lam = new int[k + 2];
        lam[0] = 1;
        for (int e = 0; e < eraseCount; e++) {
            int x = EXP[n - 1 - eraseIdx[e]];
            for (int j = e + 1; j >= 1; j--) lam[j] = (lam[j] + 929 - mul(lam[j - 1], x)) % 929;
        }
        int[] b = lam.clone();
        int len = eraseCount, m = 1, bb = 1;
        for (int i = eraseCount; i < k; i++) {
            int d = 0;
            for (int j = 0; j <= len && j <= i; j++) d = (d + mul(lam[j], s[i - j])) % 929;
            if (d == 0) { m++; continue; }
            int[] t = lam.clone();
            int coef = mul(d, inv(bb));
            for (int j = 0; j + m < k + 2; j++) lam[j + m] = (lam[j + m] + 929 - mul(coef, b[j])) % 929;
            if (2 * len <= i + eraseCount) {
                len = i + 1 + eraseCount - len;
                b = t;
                bb = d;
                m = 1;
            } else {
                m++;
            }
        }
        int deg = k + 1;
        while (deg > 0 && lam[deg] == 0) deg--;
        if (deg != len || 2 * (len - eraseCount) + eraseCount > k - reserve) return -1;
        // omega = s * lam mod x^k; the value at position X is omega(1/X) / lam'(1/X), subtracted
        int[] om = new int[k], der = new int[deg];
        for (int i = 0; i < k; i++) {
            for (int j = 0; j <= Math.min(i, deg); j++) om[i] = (om[i] + mul(lam[j], s[i - j])) % 929;
        }
        for (int j = 1; j <= deg; j++) der[j - 1] = j * lam[j] % 929;
        int found = 0;
        int[] fix = r.clone();
        for (int i = 0; i < n; i++) {
            int xi = EXP[928 - (n - 1 - i)];
            if (eval(lam, deg, xi) != 0) continue;
            int dv = eval(der, deg - 1, xi);
            if (dv == 0) return -1;
            fix[i] = (fix[i] + mul(eval(om, k - 1, xi), inv(dv))) % 929;
            found++;
        }
        if (found != deg || syndromes(fix, n, k, s)) return -1;
        System.arraycopy(fix, 0, r, 0, n);
        return len - eraseCount;
    }

    /** Result of a successful decode; rows and cols are filled in by the caller. */
    static final class Decoded {
        String text;
        byte[] raw;
        int corrected, erasures, rows, cols;
    }

    /**
     * Corrects the total codewords (2 << ecLevel of them check codewords) and decodes the data
     * codewords that the length descriptor (codeword 0) counts. codewords is left untouched.
     * Returns null when correction or decoding fails.
     */
    static Decoded decode(int[] codewords, int total, int ecLevel, int[] eraseIdx, int eraseCount, int reserve) {
        int[] cw = Arrays.copyOf(codewords, total);
        int fixed = correct(cw, total, 2 << ecLevel, eraseIdx, eraseCount, reserve);
        if (fixed < 0 || cw[0] < 1 || cw[0] > total - (2 << ecLevel)) return null;
        Decoded d = highLevel(cw, cw[0]);
        if (d == null) return null;
        d.corrected = fixed;
        d.erasures = eraseCount;
        return d;
    }

    /**
     * Text compaction submodes Alpha, Lower, Mixed and Punct: the character of each value 0..29,
     * where a character below 4 latches to that submode and 4..7 shifts to submode (c - 4) for
     * one value.
     */
    private static final String[] TEXT = {
            "ABCDEFGHIJKLMNOPQRSTUVWXYZ \1\2\7",
            "abcdefghijklmnopqrstuvwxyz \4\2\7",
            "0123456789&\r\t,:#-.$/+%*=^\3 \1\0\7",
            ";<>@[\\]_`~!\r\t,:\n-.$/\"|*()?{}'\0"};

    /** Decodes data codewords cw[1..len) into bytes and ECI markers; null on a bad sequence. */
    private static Decoded highLevel(int[] cw, int len) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<int[]> markers = new ArrayList<>();
        // Each symbol starts in text compaction, Alpha submode.
        int mode = 900, sub = 0, shift = -1;
        int i = 1;
        while (i < len) {
            int c = cw[i];
            if (c < 900) {
                int j = i;
                while (j < len && cw[j] < 900) j++;
                if (mode == 900) {
                    for (; i < j; i++) {
                        for (int v : new int[] {cw[i] / 30, cw[i] % 30}) {
                            char ch = TEXT[shift >= 0 ? shift : sub].charAt(v);
                            shift = -1;
                            if (ch < 4) sub = ch;
                            else if (ch < 8) shift = ch - 4;
                            else out.write(ch);
                        }
                    }
                } else if (mode == 902) {
                    // groups of up to 15 codewords: base 900 number whose decimal form is '1' + digits
                    for (; i < j; i += 15) {
                        BigInteger v = BigInteger.ZERO;
                        for (int k = i; k < Math.min(j, i + 15); k++) {
                            v = v.multiply(BigInteger.valueOf(900)).add(BigInteger.valueOf(cw[k]));
                        }
                        String digits = v.toString();
                        if (digits.charAt(0) != '1') return null;
                        out.write(digits.getBytes(), 1, digits.length() - 1);
                    }
                    i = j;
                } else {
                    // 5 codewords carry 6 bytes; after 901 the last 1 to 5 codewords are one byte each
                    int groups = mode == 924 ? (j - i) / 5 : (j - i - 1) / 5;
                    for (int g = 0; g < groups; g++, i += 5) {
                        long v = 0;
                        for (int k = 0; k < 5; k++) v = v * 900 + cw[i + k];
                        for (int k = 5; k >= 0; k--) out.write((int) (v >> (8 * k)));
                    }
                    for (; i < j; i++) {
                        if (cw[i] > 255) return null;
                        out.write(cw[i]);
                    }
                }
                continue;
            }
            switch (c) {
                case 900, 901, 902, 924 -> {
                    mode = c;
                    sub = 0;
                    shift = -1;
                    i++;
                }
                case 913 -> {
                    // shift to byte compaction for the next codeword
                    if (i + 1 >= len || cw[i + 1] > 255) return null;
                    out.write(cw[i + 1]);
                    i += 2;
                }
                case 925, 926, 927 -> {
                    // ECI: 927 a = a (character set), 926 a b = 900 (a + 1) + b, 925 a = 810900 + a
                    int n = c == 926 ? 2 : 1;
                    if (i + n >= len || cw[i + 1] >= 900 || cw[i + n] >= 900) return null;
                    int eci = c == 927 ? cw[i + 1] : c == 926 ? 900 * (cw[i + 1] + 1) + cw[i + 2] : 810900 + cw[i + 1];
                    markers.add(new int[] {out.size(), eci});
                    i += n + 1;
                }
                // reader initialisation: a flag, no data
                case 921 -> i++;
                // Macro PDF417 control block (segment index, file ID, optional fields 923, last
                // segment 922): it ends the data and is not part of the message.
                case 928 -> i = len;
                default -> {
                    return null;
                }
            }
        }
        Decoded d = new Decoded();
        d.raw = out.toByteArray();
        d.text = toText(d.raw, markers);
        return d;
    }

    /**
     * Bytes to text: ISO-8859-1 until the first ECI marker {byteOffset, eci}, then each part in
     * the character set of its ECI (ZXing's ECIStringBuilder). An ECI that names no character
     * set leaves the current one.
     */
    static String toText(byte[] raw, List<int[]> eciMarkers) {
        ECIStringBuilder sb = new ECIStringBuilder(raw.length);
        int m = 0;
        for (int i = 0; i <= raw.length; i++) {
            for (; m < eciMarkers.size() && eciMarkers.get(m)[0] <= i; m++) {
                try {
                    sb.appendECI(eciMarkers.get(m)[1]);
                } catch (FormatException e) {
                    // not a character set ECI
                }
            }
            if (i < raw.length) sb.append(raw[i]);
        }
        return sb.toString();
    }
}
