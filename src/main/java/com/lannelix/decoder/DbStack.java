package com.lannelix.decoder;

/**
 * Text extraction for GS1 DataBar Expanded (Stacked) and DataBar Omnidirectional symbols.
 */
final class DbStack {

    private DbStack() {
    }

    static String expandedText(int[] vp, int[] checksums, int size, int[] vd, int N,
            boolean lastHasRight) {
        return expandedText(vp, checksums, size, vd, N, lastHasRight, false);
    }

    /**
     * Checks the finder sequence and the checksum, then decodes the 12-bit data characters.
     * With {@code matrix} set, up to 161 bits of padding are accepted instead of 17.
     */
    static String expandedText(int[] vp, int[] checksums, int size, int[] vd, int N,
            boolean lastHasRight, boolean matrix) {
        // size must be 2N, or 2N - 1 when lastHasRight is false, with N from 2 to 11.
        if (N < 2 || N > 11 || size != N * 2 - (lastHasRight ? 0 : 1) || size < 3) return null;
        int[] seq = DataBarCore.EXP_SEQ[N - 2];
        for (int i = 0; i < N; i++) {
            int w = vd[i];
            int xe = w >> 1;
            // Each vd entry must match the finder sequence for N in its upper bits and carry the
            // parity of its index in bit 0.
            if (xe != seq[i] || (w & 1) != (i & 1)) return null;
        }
        if (!DataBarCore.checkExpanded(vp, checksums, size)) return null;
        int bitCount = (size - 1) * 12;
        boolean[] bits = new boolean[bitCount];
        // Character 0 is skipped; the others give 12 bits each, most significant first.
        for (int r = 1; r < size; r++) {
            for (int c = 0; c < 12; c++) {
                bits[(r - 1) * 12 + c] = ((vp[r] >> (11 - c)) & 1) != 0;
            }
        }
        return DbExpanded.decode(bits, bitCount, matrix ? 161 : 17);
    }

    static String omniText(long leftValue, int s0, int e0, long rightValue, int s1, int e1) {
        if (!DataBarCore.check14(s0, s1, e0, e1)) return null;
        long value = leftValue * 4537077L + rightValue;
        if (value >= 10000000000000L) return null;
        return "01" + DataBarCore.gtin14(value);
    }
}
