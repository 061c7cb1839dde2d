package com.lannelix.decoder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * MaxiCode decoder core: module numbering, Reed-Solomon over GF(64) of the primary and the two
 * interleaved secondary blocks, and the decode of modes 2 to 6 with the structured carrier
 * message of modes 2 and 3.
 */
final class MaxiCodeCore {
    private MaxiCodeCore() {
    }

    /** 1-based bit number of each module, row * 30 + column; 0 = no data module. */
    static final int[] BITNR = new int[33 * 30];

    /** Modules of bits 0-53 (primary codewords 0-8), which lie around the bullseye. */
    private static final int[] PRIMARY_BITS = {
            469, 529, 286, 316, 347, 346, 673, 672, 703, 702, 647, 676, 283, 282, 313, 312, 370, 610,
            618, 379, 378, 409, 408, 439, 705, 704, 559, 589, 588, 619, 458, 518, 640, 701, 675, 674,
            285, 284, 315, 314, 310, 340, 531, 289, 288, 319, 349, 348, 456, 486, 517, 516, 471, 470};
    /** Top left module of primary codewords 9-19. */
    private static final int[] PRIMARY_BLOCKS = {368, 548, 648, 638, 278, 380, 560, 546, 366, 290, 650};

    static {
        // Secondary codewords 20-135 fill bands of three rows, 2 columns each, alternately left
        // to right and right to left, around the primary message in the middle of bands 3-7.
        int cw = 20;
        for (int band = 0; band < 11; band++) {
            for (int k = 0; k < 14; k++) {
                int col = 2 * (band % 2 == 0 ? k : 13 - k);
                if (band >= 3 && band <= 7 && col >= 8 && col <= 21 || band >= 4 && band <= 6 && col == 6) continue;
                block(cw++, band * 3, col);
            }
        }
        for (int i = 0; i < 11; i++) block(9 + i, PRIMARY_BLOCKS[i] / 30, PRIMARY_BLOCKS[i] % 30);
        for (int i = 0; i < 54; i++) BITNR[PRIMARY_BITS[i]] = i + 1;
        // codewords 136-143 run down column 28, with column 29 first on even rows
        for (int r = 1, bit = 816; r < 33; r++) {
            if (r % 2 == 0) BITNR[r * 30 + 29] = ++bit;
            BITNR[r * 30 + 28] = ++bit;
        }
    }

    /** Numbers the six bits of codeword cw: 2 columns by 3 rows, each row right to left. */
    private static void block(int cw, int row, int col) {
        for (int o = 0; o < 6; o++) BITNR[(row + o / 2) * 30 + col + 1 - o % 2] = cw * 6 + o + 1;
    }

    /** Result of a successful decode. */
    static final class Decoded {
        String text;
        byte[] raw;
        int corrected, erasures;
    }

    /**
     * Corrects in place the RS block of n codewords cw[from], cw[from + step], ... with ecRoots
     * check codewords, erasures taken from the same positions. Returns errors found or -1.
     */
    private static int correct(int[] cw, int from, int step, int n, int ecRoots, boolean[] erasures) {
        int[] block = new int[n], erased = new int[n];
        int ne = 0;
        for (int j = 0; j < n; j++) {
            block[j] = cw[from + j * step];
            if (erasures != null && erasures[from + j * step]) erased[ne++] = j;
        }
        int fixed = AztecCore.rsDecode(AztecCore.GF64, block, n, ecRoots, erased, ne, 0);
        if (fixed >= 0) for (int j = 0; j < n; j++) cw[from + j * step] = block[j];
        return fixed;
    }

    /** The corrected primary message (10 data, 10 check codewords) of codewords[0..20), or null. */
    static int[] primary(int[] codewords, boolean[] erasures) {
        int[] p = Arrays.copyOf(codewords, 20);
        return correct(p, 0, 1, 20, 10, erasures) < 0 ? null : p;
    }

    /**
     * Corrects the 144 codewords in place (primary, then the two secondary blocks interleaved
     * from codeword 20: 42 data and 20 check codewords each, 34 and 28 in mode 5) and decodes
     * them. erasures may be null. Returns null when correction fails or the mode is not 2 to 6.
     */
    static Decoded decode(int[] cw144, boolean[] erasures) {
        int fixed = correct(cw144, 0, 1, 20, 10, erasures);
        int mode = cw144[0] & 15;
        if (fixed < 0 || mode < 2 || mode > 6) return null;
        for (int b = 0; b < 2; b++) {
            int f = correct(cw144, 20 + b, 2, 62, mode == 5 ? 28 : 20, erasures);
            if (f < 0) return null;
            fixed += f;
        }
        // The message: primary data codewords 1-9 (in modes 4-6), then the secondary data.
        int[] msg = new int[9 + (mode == 5 ? 68 : 84)];
        System.arraycopy(cw144, 1, msg, 0, 9);
        System.arraycopy(cw144, 20, msg, 9, msg.length - 9);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<int[]> markers = new ArrayList<>();
        if (!message(msg, mode < 4 ? 9 : 0, out, markers)) return null;
        byte[] raw = out.toByteArray();
        if (mode < 4) {
            // Structured carrier message: the 60 primary bits hold the mode (bits 0-3), the postal
            // code (mode 2: a 30-bit number, its digit count in bits 34-39; mode 3: six code set A
            // characters from bit 34 down), the country (bits 40-49) and the service class (50-59).
            long p = 0;
            for (int i = 9; i >= 0; i--) p = p << 6 | cw144[i];
            String post;
            if (mode == 2) {
                post = Long.toString(p >> 4 & 0x3FFFFFFF);
                post = "0".repeat(Math.max(0, (int) (p >> 34 & 63) - post.length())) + post;
            } else {
                char[] c = new char[6];
                for (int k = 0; k < 6; k++) c[k] = SETS[0].charAt((int) (p >> (34 - 6 * k) & 63));
                post = new String(c);
            }
            byte[] head = String.format(Locale.ROOT, "%s\u001D%03d\u001D%03d\u001D", post, p >> 40 & 1023,
                    p >> 50 & 1023).getBytes(StandardCharsets.ISO_8859_1);
            // It goes after a leading "[)>" RS "01" GS "yy" header, else in front.
            String start = new String(raw, 0, Math.min(7, raw.length), StandardCharsets.ISO_8859_1);
            int at = raw.length >= 9 && start.equals("[)>\u001E01\u001D") ? 9 : 0;
            byte[] all = new byte[raw.length + head.length];
            System.arraycopy(raw, 0, all, 0, at);
            System.arraycopy(head, 0, all, at, head.length);
            System.arraycopy(raw, at, all, at + head.length, raw.length - at);
            raw = all;
            for (int[] m : markers) if (m[0] >= at) m[0] += head.length;
        }
        Decoded d = new Decoded();
        d.raw = raw;
        d.text = Pdf417Core.toText(raw, markers);
        d.corrected = fixed;
        if (erasures != null) for (boolean e : erasures) if (e) d.erasures++;
        return d;
    }

    // Functions in the code sets: SHIFT into set s for n characters (0x100 + s * 4 + n),
    // LATCH to set s (0x120 + s), LOCK in the shifted set, ECI, numeric shift; PAD (0x142) gives
    // nothing.
    private static final char LOCK = '\u0130', ECI = '\u0140', NS = '\u0141';

    /** Code sets A to E: the character or function of each of the 64 values. */
    private static final String[] SETS = {
            "\rABCDEFGHIJKLMNOPQRSTUVWXYZ\u0140\u001C\u001D\u001E\u0141 \u0142\"#$%&'()*+,-./0123456789:"
                    + "\u0105\u0109\u010D\u0111\u0121",
            "`abcdefghijklmnopqrstuvwxyz\u0140\u001C\u001D\u001E\u0141{\u0142}~\u007F;<=>?[\\]^_ ,./:@!|"
                    + "\u0142\u0102\u0103\u0142\u0101\u0109\u010D\u0111\u0120",
            range(0xC0, 27) + "\u0140\u001C\u001D\u001E\u0141\u00DB\u00DC\u00DD\u00DE\u00DF\u00AA\u00AC"
                    + "\u00B1\u00B2\u00B3\u00B5\u00B9\u00BA\u00BC\u00BD\u00BE" + range(0x80, 10)
                    + "\u0120 \u0130\u010D\u0111\u0121",
            range(0xE0, 27) + "\u0140\u001C\u001D\u001E\u0141\u00FB\u00FC\u00FD\u00FE\u00FF\u00A1\u00A8"
                    + "\u00AB\u00AF\u00B0\u00B4\u00B7\u00B8\u00BB\u00BF" + range(0x8A, 11)
                    + "\u0120 \u0109\u0130\u0111\u0121",
            range(0, 27) + "\u0140\u0142\u0142\u001B\u0141\u001C\u001D\u001E\u001F\u009F\u00A0\u00A2"
                    + "\u00A3\u00A4\u00A5\u00A6\u00A7\u00A9\u00AD\u00AE\u00B6" + range(0x95, 10)
                    + "\u0120 \u0109\u010D\u0130\u0121"};

    private static String range(int first, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append((char) (first + i));
        return sb.toString();
    }

    /** Decodes the code set values msg[from..] into bytes and ECI markers; false on a bad sequence. */
    private static boolean message(int[] msg, int from, ByteArrayOutputStream out, List<int[]> markers) {
        int set = 0, lastSet = 0, left = 0;
        for (int i = from; i < msg.length; i++) {
            char c = SETS[set].charAt(msg[i]);
            if (c < 0x100) {
                out.write(c);
            } else if (c < 0x120) {
                lastSet = set;
                set = (c - 0x100) >> 2;
                left = c & 3;
                continue;
            } else if (c < LOCK) {
                set = c - 0x120;
                left = 0;
                continue;
            } else if (c == LOCK) {
                left = 0;
                continue;
            } else if (c == NS) {
                // numeric shift: the next 5 codewords are a 9-digit number
                if (i + 5 >= msg.length) return false;
                long v = 0;
                for (int k = 1; k <= 5; k++) v = v << 6 | msg[i + k];
                out.writeBytes(String.format(Locale.ROOT, "%09d", v).getBytes(StandardCharsets.ISO_8859_1));
                i += 5;
            } else if (c == ECI) {
                // ECI number in 1 to 4 codewords, their count given by the leading bits 0, 10, 110, 1110
                int x = i + 1 < msg.length ? msg[i + 1] : 0;
                int n = x < 32 ? 1 : x < 48 ? 2 : x < 56 ? 3 : 4, eci = x & 63 >> n;
                if (i + n >= msg.length) return false;
                for (int k = 2; k <= n; k++) eci = eci << 6 | msg[i + k];
                markers.add(new int[] {out.size(), eci});
                i += n;
            }
            if (left > 0 && --left == 0) set = lastSet;
        }
        return true;
    }
}
