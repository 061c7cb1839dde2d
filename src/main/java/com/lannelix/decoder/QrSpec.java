package com.lannelix.decoder;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Version;

/**
 * QR Code model 2 tables and symbol geometry (ISO/IEC 18004). Block structure, codeword counts and
 * alignment-pattern positions come from ZXing's Version; format and version words are computed by
 * their BCH codes.
 */
final class QrSpec {
    /** Masked 15-bit format words, indexed by the 5 format data bits (EC bits << 3 | mask). */
    static final int[] FORMAT = new int[32];
    /** 18-bit version words, indexed by version 7..40. */
    static final int[] VERSION = new int[41];
    /** Format EC bits to table row: 0 L, 1 M, 2 Q, 3 H. */
    static final int[] EC_OF_BITS = new int[4];
    /** Reed-Solomon block count and EC codewords per block, indexed [row][version]. */
    static final int[][] NUM_BLOCKS = new int[4][41], ECC_PER_BLOCK = new int[4][41];
    private static final Layout[] LAYOUTS = new Layout[41];

    static {
        for (int c = 0; c < 32; c++) FORMAT[c] = (c << 10 | bch(c << 10, 0x537)) ^ 0x5412;
        for (int v = 7; v <= 40; v++) VERSION[v] = v << 12 | bch(v << 12, 0x1f25);
        for (int b = 0; b < 4; b++) EC_OF_BITS[b] = ErrorCorrectionLevel.forBits(b).ordinal();
        for (int v = 1; v <= 40; v++)
            for (ErrorCorrectionLevel l : ErrorCorrectionLevel.values()) {
                Version.ECBlocks e = Version.getVersionForNumber(v).getECBlocksForLevel(l);
                NUM_BLOCKS[l.ordinal()][v] = e.getNumBlocks();
                ECC_PER_BLOCK[l.ordinal()][v] = e.getECCodewordsPerBlock();
            }
    }

    private QrSpec() {}

    /** Remainder of value divided by the generator poly over GF(2). */
    private static int bch(int value, int poly) {
        int deg = 31 - Integer.numberOfLeadingZeros(poly);
        for (int b = 31 - Integer.numberOfLeadingZeros(value); b >= deg; b--)
            if ((value >> b & 1) != 0) value ^= poly << (b - deg);
        return value;
    }

    /** Data mask pattern 0..7 at column x, row y: true where the module is inverted. */
    static boolean mask(int pattern, int x, int y) {
        return switch (pattern) {
            case 0 -> (y + x) % 2 == 0;
            case 1 -> y % 2 == 0;
            case 2 -> x % 3 == 0;
            case 3 -> (y + x) % 3 == 0;
            case 4 -> (y / 2 + x / 3) % 2 == 0;
            case 5 -> y * x % 2 + y * x % 3 == 0;
            case 6 -> (y * x % 2 + y * x % 3) % 2 == 0;
            default -> ((y + x) % 2 + y * x % 3) % 2 == 0;
        };
    }

    /** Geometry of one version; built once and shared. */
    static Layout layout(int version) {
        Layout l = LAYOUTS[version];
        if (l == null) LAYOUTS[version] = l = new Layout(version);
        return l;
    }

    static final class Layout {
        /** Side in modules. */
        final int dim, version;
        /** Data and EC bits; nbits >> 3 codewords. */
        final int nbits;
        /** Module x and y of each data bit in reading order. */
        final short[] ox, oy;
        /** Alignment-pattern centre coordinates. */
        final int[] align;
        /** Function-pattern modules (y * dim + x): finders, separators, timing, alignment. */
        final int[] fpIdx;
        final boolean[] fpDark;

        Layout(int version) {
            Version v = Version.getVersionForNumber(version);
            this.version = version;
            dim = 17 + 4 * version;
            nbits = v.getTotalCodewords() * 8;
            align = v.getAlignmentPatternCenters();
            // 0 data, 1 light function module, 2 dark function module, 3 format, version or dark module
            byte[] f = new byte[dim * dim];
            int n = 0;
            for (int c = 0; c < 3; c++) {
                int cx = c == 1 ? dim - 7 : 0, cy = c == 2 ? dim - 7 : 0;
                for (int dy = -1; dy <= 7; dy++)
                    for (int dx = -1; dx <= 7; dx++) {
                        int x = cx + dx, y = cy + dy;
                        if (x < 0 || y < 0 || x >= dim || y >= dim) continue;
                        // rings around the centre: 3x3 core and ring 3 dark, ring 2 and the separator light
                        int r = Math.max(Math.abs(dx - 3), Math.abs(dy - 3));
                        f[y * dim + x] = (byte) (r == 2 || r == 4 ? 1 : 2);
                    }
            }
            for (int i = 8; i < dim - 8; i++) f[6 * dim + i] = f[i * dim + 6] = (byte) (i % 2 == 0 ? 2 : 1);
            int na = align.length;
            for (int i = 0; i < na; i++)
                for (int j = 0; j < na; j++) {
                    if ((i == 0 && j == 0) || (i == 0 && j == na - 1) || (i == na - 1 && j == 0)) continue;
                    for (int dy = -2; dy <= 2; dy++)
                        for (int dx = -2; dx <= 2; dx++)
                            f[(align[j] + dy) * dim + align[i] + dx] =
                                    (byte) (Math.max(Math.abs(dx), Math.abs(dy)) == 1 ? 1 : 2);
                }
            for (int i = 0; i < 9; i++) {
                if (f[8 * dim + i] == 0) f[8 * dim + i] = 3;
                if (f[i * dim + 8] == 0) f[i * dim + 8] = 3;
                if (i < 8) f[8 * dim + dim - 1 - i] = f[(dim - 1 - i) * dim + 8] = 3;
            }
            if (version >= 7)
                for (int a = 0; a < 6; a++)
                    for (int b = 0; b < 3; b++) f[a * dim + dim - 11 + b] = f[(dim - 11 + b) * dim + a] = 3;
            for (byte t : f) if (t == 1 || t == 2) n++;
            fpIdx = new int[n];
            fpDark = new boolean[n];
            n = 0;
            for (int i = 0; i < f.length; i++)
                if (f[i] == 1 || f[i] == 2) {
                    fpIdx[n] = i;
                    fpDark[n++] = f[i] == 2;
                }
            // Column pairs from the right, skipping the vertical timing column, alternately upwards
            // and downwards; the right column of a pair first.
            ox = new short[nbits];
            oy = new short[nbits];
            n = 0;
            boolean up = true;
            for (int x = dim - 1; x > 0 && n < nbits; x -= 2, up = !up) {
                if (x == 6) x--;
                for (int k = 0; k < dim && n < nbits; k++) {
                    int y = up ? dim - 1 - k : k;
                    for (int c = 0; c < 2 && n < nbits; c++)
                        if (f[y * dim + x - c] == 0) {
                            ox[n] = (short) (x - c);
                            oy[n++] = (short) y;
                        }
                }
            }
        }
    }
}
