package com.lannelix.decoder;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * rMQR (Rectangular Micro QR) decoding core.
 * <ul>
 *   <li>32 sizes: heights {7,9,11,13,15,17} by widths {27,43,59,77,99,139}.</li>
 *   <li>Fixed-frame bitmap: 7x7 finder top-left, 5x5 sub-finder bottom-right, corner
 *       cells, timing strips and alignment columns at width-dependent x positions.</li>
 *   <li>Format information: two 18-bit copies, the first near the top-left finder and
 *       the second near the bottom-right sub-finder, looked up by nearest table entry.</li>
 *   <li>Data placement: column pairs from x = cols-2 down to 1, alternating bottom-up
 *       and top-down, skipping every cell of the fixed-frame bitmap.</li>
 *   <li>Data mask: inverted where (floor(row/2) + floor(col/3)) is even.</li>
 *   <li>Codewords deinterleaved (one byte/block round-robin), error-corrected with
 *       {@link ReedSolomon}, then data codewords decoded:
 *       numeric/alphanumeric/byte/Shift-JIS modes, ECI, FNC1. Mode indicators (n=3):
 *       0 terminator, 1 numeric, 2 alphanumeric, 3 byte, 4 kanji, 5 FNC1-first (GS1),
 *       6 FNC1-second, 7 ECI.</li>
 * </ul>
 */
final class RmqrCore {
    /** Layout of one version: which cells are fixed and in what order data is read. */
    static final class Layout {
        final int R, C;
        /** Per-cell classification: 0 = data, 1 = fixed pattern, 2 = format info. */
        final byte[] kind;
        final int[] fmt1;   // 18 cells, first copy reading order
        final int[] fmt2;   // 18 cells, second copy reading order
        /** Data-codeword bit positions in read order (row*C+col). */
        final int[] order;

        Layout(int version) {
            R = ROWS[version];
            C = COLS[version];
            kind = new byte[R * C];

            // Finder: 7x7 top-left plus its separator column and (when height > 7) row.
            for (int r = 0; r < 7; r++) for (int c = 0; c < 7; c++) kind[r * C + c] = 1;
            // On 7-row symbols there is no separator row, so the separator column stops at row 6.
            for (int r = 0; r < (R == 7 ? 7 : 8); r++) kind[r * C + 7] = 1;
            if (R > 7) for (int c = 0; c < 8; c++) kind[7 * C + c] = 1;
            // Timing: top row x>=8 and bottom row
            for (int c = 8; c < C; c++) kind[0 * C + c] = 1;
            for (int c = 0; c < C; c++) kind[(R - 1) * C + c] = 1;
            // Timing: left column y>=8 ; right column y>=1 (non-corner)
            for (int r = 8; r < R - 1; r++) kind[r * C + 0] = 1;
            for (int r = 1; r < R - 1; r++) kind[r * C + C - 1] = 1;
            // Alignments at every matching x: straight column + 3x3 box at top and bottom.
            for (int x : AL[alIndex(C)]) {
                for (int r = 0; r < R; r++) kind[r * C + x] = 1;
                for (int dr = 0; dr < 3; dr++) for (int dx = -1; dx <= 1; dx++) {
                    kind[dr * C + x + dx] = 1;
                    kind[(R - 3 + dr) * C + x + dx] = 1;
                }
            }
            // Top-right corner cells
            kind[0 * C + C - 2] = 1;
            kind[0 * C + C - 3] = 1;
            kind[1 * C + C - 2] = 1;
            kind[2 * C + C - 1] = 1;
            // Bottom-right sub-finder: 5x5 box top-left at (R-5, C-5)
            for (int r = R - 5; r < R; r++)
                for (int c = C - 5; c < C; c++) kind[r * C + c] = 1;

            fmt1 = new int[18];
            fmt2 = new int[18];
            // Format areas. fmt1: column 11, rows 3,2,1; then columns 10..8, rows 5..1.
            int i = 0;
            for (int r = 3; r >= 1; r--) fmt1[i++] = r * C + 11;
            for (int c = 10; c >= 8; c--)
                for (int r = 5; r >= 1; r--) fmt1[i++] = r * C + c;
            // fmt2: row, cols C-3..C-5; then cols C-6..C-8, rows R-2..R-6.
            i = 0;
            for (int c = C - 3; c >= C - 5; c--) fmt2[i++] = (R - 6) * C + c;
            for (int c = C - 6; c >= C - 8; c--)
                for (int r = R - 2; r >= R - 6; r--) fmt2[i++] = r * C + c;
            // Bottom-left corner cell on taller symbols
            if (R > 9) kind[(R - 2) * C + 1] = 1;
            // Format cells are marked last so they read 2 even where an earlier pass marked them
            // 1. This must happen before the data order below is built.
            for (int k = 0; k < 18; k++) {
                kind[fmt1[k]] = 2;
                kind[fmt2[k]] = 2;
            }

            // Count the data cells; build the placement-order list.
            int nData = 0;
            for (int k = 0; k < R * C; k++) if (kind[k] == 0) nData++;
            order = new int[nData];
            boolean upward = true;
            int idx = 0;
            // column pairs from the right; (C-2,C-3) pair first
            for (int pair = C - 2; pair >= 1; pair -= 2) {
                for (int c = 0; c < R; c++) {
                    // When upward is true the pair is scanned from the bottom row up.
                    // Within a row the right column comes first.
                    int row = upward ? R - 1 - c : c;
                    for (int k = 0; k < 2; k++) {
                        int col = pair - k;
                        // Only cells still 0 become data, so every fixed and format cell must be
                        // classified before this loop.
                        if (kind[row * C + col] == 0) order[idx++] = row * C + col;
                    }
                }
                upward = !upward;
            }
        }

        /** Expected colour of a fixed-pattern cell: 1 = dark, 0 = light. */
        int fixed(int r, int c) {
            // Top-left 7x7 finder
            if (r < 7 && c < 7) {
                boolean dark = (r == 0 || r == 6 || c == 0 || c == 6
                        || (r >= 2 && r <= 4 && c >= 2 && c <= 4));
                return dark ? 1 : 0;
            }
            if (c == 7 && r < 8) return 0; // separator column
            if (r == 7 && c < 8 && R > 7) return 0; // separator row
            // Alignment columns/caps (any matching x)
            for (int x : AL[alIndex(C)]) {
                if (c < x - 1 || c > x + 1) continue;
                // Each cap is a dark 3x3 box with a light centre at row 1 (top) or row R-2
                // (bottom).
                if (r < 3) return (r == 1 && c == x) ? 0 : 1;
                if (r >= R - 3) return (r == R - 2 && c == x) ? 0 : 1;
                // Side cells between the caps are not part of the alignment, so they fall through
                // to the later checks.
                if (c != x) continue;
                // Between the caps the column alternates and is dark on even rows.
                return 1 - (r & 1); // vertical timing line between the caps
            }
            // Bottom-right 5x5
            if (r >= R - 5 && c >= C - 5) {
                int rr = r - (R - 5), cc = c - (C - 5);
                boolean dark = (rr == 0 || rr == 4 || cc == 0 || cc == 4 || (rr == 2 && cc == 2));
                return dark ? 1 : 0;
            }
            // Top-right corner cells
            if (r == 0 && c >= C - 3) return 1;
            if (c == C - 1 && r <= 2) return 1;
            if (r == 1 && c == C - 2) return 0;
            // Bottom-left corner cells
            if (R > 7 && r >= 8) {
                if (c == 0 && r >= R - 3) return 1;
                if (r == R - 1 && c <= 2) return 1;
                if (r == R - 2 && c == 1) return 0;
            }
            // Timing
            if (r == 0 || r == R - 1) return 1 - (c & 1);
            return 1 - (r & 1);
        }
    }

    // Symbol height and width per version.
    static final int[] ROWS = {7,7,7,7,7, 9,9,9,9,9, 11,11,11,11,11,11, 13,13,13,13,13,13,
            15,15,15,15,15, 17,17,17,17,17};
    static final int[] COLS = {43,59,77,99,139, 43,59,77,99,139, 27,43,59,77,99,139,
            27,43,59,77,99,139, 43,59,77,99,139, 43,59,77,99,139};
    // Alignment X positions per width class (none for width 27).
    static final int[][] AL = {{}, {21}, {19, 39}, {25, 51}, {23, 49, 75}, {27, 55, 83, 111}};

    static int alIndex(int cols) {
        // Any width not listed falls to index 5, the 139 class.
        return cols == 27 ? 0 : cols == 43 ? 1 : cols == 59 ? 2 : cols == 77 ? 3 : cols == 99 ? 4 : 5;
    }

    // Block count, EC codewords per block and total data codewords per version, for levels M and H.
    static final int[] NB_M = {1,1,1,1,1, 1,1,1,1,2, 1,1,1,1,2, 2,1,1,1,2,2,3, 1,1,2,2,3, 1,2,2,3,4};
    static final int[] EC_M = {7,9,12,16,24, 9,12,18,24,18, 8,12,16,24,16,24, 9,14,22,16,20,20,18,
            26,18,24,24, 22,16,22,20,20};
    static final int[] DC_M = {6,12,20,28,44, 12,21,31,42,63, 7,19,31,43,57,84, 12,27,38,53,73,106,33,
            48,67,88,127, 39,56,78,100,152};
    static final int[] NB_H = {1,1,1,1,2, 1,1,2,2,3, 1,1,2,2,2,3, 1,1,2,2,3,4,2,2,3,4,5,2,2,3,4,6};
    static final int[] EC_H = {10,14,22,30,22, 14,22,16,22,22, 10,20,16,22,30,30, 14,28,20,28,26,28,18,
            24,24,22,26, 20,30,28,26,26};
    static final int[] DC_H = {3,7,10,14,24, 7,11,17,22,33, 5,11,15,23,29,42, 7,13,20,29,35,54,15,
            26,31,48,69, 21,28,38,56,76};

    // Character-count field bit widths per version for numeric/alnum/binary/kanji.
    static final int[] CB_N = {4,5,6,7,7, 5,6,7,7,8, 4,6,7,7,8,8, 5,6,7,7,8,8, 7,7,8,8,9, 7,8,8,8,9};
    static final int[] CB_A = {3,5,5,6,6, 5,5,6,6,7, 4,5,6,6,7,7, 5,6,6,7,7,8, 6,7,7,7,8, 6,7,7,8,8};
    static final int[] CB_B = {3,4,5,5,6, 4,5,5,6,6, 3,5,5,6,6,7, 4,5,6,6,7,7, 6,6,7,7,7, 6,6,7,7,8};
    static final int[] CB_K = {2,3,4,5,5, 3,4,5,5,6, 2,4,5,5,6,6, 3,5,5,6,6,7, 5,5,6,6,7, 5,6,6,6,7};

    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /** Format codewords for all 64 six-bit values: the value followed by its 12 BCH
     *  bits, masked differently for the first and the second copy. */
    private static final int[] formatTableA = new int[64];
    private static final int[] formatTableB = new int[64];
    static {
        final int MASK = 0x1FAB2;
        for (int d = 0; d < 64; d++) {
            int dcw = d << 12;
            int dfield = dcw;
            for (int i = 17; i >= 12; i--)
                if (((dfield >> i) & 1) != 0) dfield ^= 0b1111100100101 << (i - 12);
            // Bits 17..12 of dfield are now clear, so OR joins the 6 value bits and the 12 check
            // bits without overlap.
            int full = dcw | dfield;
            formatTableA[d] = full ^ MASK;
            formatTableB[d] = full ^ 0x20A7B;
        }
    }

    private static final Layout[] layoutCache = new Layout[32];

    /**
     * Synchronized so each version's layout is built once and then shared.
     */
    static synchronized Layout layout(int version) {
        Layout l = layoutCache[version];
        if (l == null) l = layoutCache[version] = new Layout(version);
        return l;
    }

    /** Index of the table entry nearest to the 18 read bits, or -1 if it is farther than
     *  maxDistance or not unique. The nearest distance is stored in distanceOut[0]. */
    static int format(int word, boolean second, int maxDistance, int[] distanceOut) {
        int[] table = second ? formatTableB : formatTableA;
        int best = -1;
        int bestDistance = 99;
        int ties = 0;
        for (int d = 0; d < 64; d++) {
            // Hamming distance over the 18 format bits; higher bits of word are ignored.
            int distance = Integer.bitCount((table[d] ^ word) & 0x3FFFF);
            if (distance < bestDistance) {
                // A strictly closer entry discards earlier ties, and any equal later entry makes
                // the match ambiguous.
                ties = 0;
                best = d;
                bestDistance = distance;
            } else if (distance == bestDistance) {
                ties++;
            }
        }
        // Written even when the result is -1, so callers can see how close a rejected read was.
        distanceOut[0] = bestDistance;
        return bestDistance <= maxDistance && ties <= 0 ? best : -1;
    }

    /**
     * These buffers and the fields below are reused across calls, so one instance must not decode
     * on two threads at once.
     */
    private final ReedSolomon rs = new ReedSolomon();
    private final int[] codewords = new int[256];
    private final int[] block = new int[256];
    private final byte[] bits = new byte[160];
    private final int[] erasures = new int[1];
    private int pos, nbits;

    /** Decoded text, or null. Also reports EC corrections and GS1 (FNC1 first). */
    String decode(byte[] matrix, int version, int level, int maxCorrections) {
        this.version = version;
        this.level = level;
        Layout l = layout(version);
        // Data cells need not be a multiple of 8, and remainder cells after the last whole
        // codeword are never read.
        int total = l.order.length / 8;
        Arrays.fill(codewords, 0, total, 0);
        for (int i = 0; i < total * 8; i++) {
            // This local pos is a cell index and shadows the bit cursor used by read().
            int pos = l.order[i];
            int r = pos / l.C, c = pos % l.C;
            int v = matrix[pos] & 1;
            // Data mask: invert where (floor(row/2) + floor(col/3)) is even
            if ((((r >> 1) + c / 3) & 1) == 0) v ^= 1;
            // Bits are packed most significant first, so read-order bit 9 lands in codeword 1 at
            // weight 0x40.
            codewords[i >> 3] |= v << (7 - (i & 7));
        }
        int totalBlocks, ecPerBlock, dataTotal;
        // Level 0 selects the M tables, and any other value selects H.
        if (level == 0) { totalBlocks = NB_M[version]; ecPerBlock = EC_M[version]; dataTotal = DC_M[version]; }
        else { totalBlocks = NB_H[version]; ecPerBlock = EC_H[version]; dataTotal = DC_H[version]; }
        // The block table must account for every whole codeword read from the grid. A mismatch
        // means the version or level is wrong, so nothing is decoded.
        if (totalBlocks * ecPerBlock + dataTotal != total) return null; // version/level guess wrong
        int base = dataTotal / totalBlocks, extra = dataTotal % totalBlocks;
        corrected = 0;
        // De-interleave + correct
        int[] blockLen = new int[totalBlocks];
        // The last `extra` blocks carry one more data codeword. For example, 63 data codewords in
        // 2 blocks gives base 31 and extra 1, so the lengths are 31 and 32.
        for (int i = 0; i < totalBlocks; i++) blockLen[i] = (i < totalBlocks - extra) ? base : base + 1;
        // gather per block
        int[][] blocks = new int[totalBlocks][];
        for (int i = 0; i < totalBlocks; i++) blocks[i] = new int[blockLen[i] + ecPerBlock];
        // Data codewords interleaved round-robin across blocks, then the EC codewords
        int idx = 0;
        // Runs base+1 rounds so the longer blocks receive their final codeword. Shorter blocks
        // skip that round without consuming input.
        for (int j = 0; j < base + 1; j++)
            for (int b = 0; b < totalBlocks; b++) {
                if (j < blockLen[b]) blocks[b][j] = codewords[idx++];
            }
        for (int j = 0; j < ecPerBlock; j++)
            for (int b = 0; b < totalBlocks; b++) blocks[b][blockLen[b] + j] = codewords[idx++];
        int dpos = 0;
        for (int b = 0; b < totalBlocks; b++) {
            int n = blockLen[b] + ecPerBlock;
            int er = rs.decode(blocks[b], n, ecPerBlock, erasures, 0);
            if (er < 0) return null;
            corrected += er;
            // Corrected data codewords are concatenated in block order into bits, which text()
            // then reads as one bit stream.
            for (int j = 0; j < blockLen[b]; j++) bits[dpos++] = (byte) blocks[b][j];
        }
        // A negative maxCorrections disables the limit. The corrected field keeps the total even
        // when the limit rejects the result.
        if (maxCorrections >= 0 && corrected > maxCorrections) return null;
        return text(dataTotal, version);
    }

    int corrected, version, level;
    boolean gs1, padOk, ended;

    private int read(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // There is no bounds check here, so every caller first confirms that enough bits
            // remain before nbits.
            v = (v << 1) | ((bits[pos >> 3] >> (7 - (pos & 7))) & 1);
            pos++;
        }
        return v;
    }

    private String text(int dataBytes, int version) {
        pos = 0;
        nbits = dataBytes * 8;
        gs1 = false;
        padOk = true;
        ended = false;
        StringBuilder out = new StringBuilder();
        boolean decodedAny = false;
        boolean fnc1 = false;
        String encoding = null;
        while (true) {
            // Fewer than 3 bits cannot hold a mode indicator, so they are accepted only as zero
            // fill.
            if (nbits - pos < 3) {
                // Too few bits left for a mode indicator: they must all be zero.
                while (pos < nbits) {
                    if (read(1) != 0) return null;
                }
                break;
            }
            int mode = read(3);
            if (mode == 0) {
                ended = true;
                // Bad padding only clears padOk, and the decoded text is still returned.
                checkPad();
                break;
            }
            switch (mode) {
                case 1: { // numeric
                    int n = CB_N[version];
                    if (nbits - pos < n) return null;
                    int count = read(n);
                    while (count >= 3) {
                        if (nbits - pos < 10) return null;
                        int part = read(10);
                        // Ten bits reach 1023, so values 1000..1023 are invalid; for example, 123
                        // yields "123".
                        if (part >= 1000) return null;
                        out.append((char) ('0' + part / 100)).append((char) ('0' + (part / 10) % 10))
                                .append((char) ('0' + part % 10));
                        count -= 3;
                    }
                    // Two trailing digits take 7 bits (at most 99), and one digit takes 4 bits (at
                    // most 9).
                    if (count == 2) {
                        if (nbits - pos < 7) return null;
                        int part = read(7);
                        if (part >= 100) return null;
                        out.append((char) ('0' + part / 10)).append((char) ('0' + part % 10));
                    } else if (count == 1) {
                        if (nbits - pos < 4) return null;
                        int part = read(4);
                        if (part >= 10) return null;
                        out.append((char) ('0' + part));
                    }
                    break;
                }
                case 2: { // alphanumeric
                    int n = CB_A[version];
                    if (nbits - pos < n) return null;
                    int count = read(n);
                    int start = out.length();
                    while (count >= 2) {
                        if (nbits - pos < 11) return null;
                        int part = read(11);
                        // Each pair is 45*first + second, so "AB" is 10*45 + 11 = 461, and 2025 or
                        // more is invalid.
                        if (part >= 45 * 45) return null;
                        out.append(ALNUM.charAt(part / 45)).append(ALNUM.charAt(part % 45));
                        count -= 2;
                    }
                    if (count == 1) {
                        if (nbits - pos < 6) return null;
                        int part = read(6);
                        if (part >= 45) return null;
                        out.append(ALNUM.charAt(part));
                    }
                    // Only this segment's characters are rewritten. After a "%%" collapses, the
                    // kept '%' is not revisited.
                    if (fnc1) { // FNC1 mode: '%' -> GS separator, "%%" -> '%'
                        for (int i = start; i < out.length(); i++) {
                            if (out.charAt(i) == '%') {
                                if (i + 1 < out.length() && out.charAt(i + 1) == '%') out.deleteCharAt(i + 1);
                                else out.setCharAt(i, (char) 0x1D);
                            }
                        }
                    }
                    break;
                }
                case 3: { // 8-bit
                    int n = CB_B[version];
                    if (nbits - pos < n) return null;
                    int count = read(n);
                    if (nbits - pos < count * 8) return null;
                    if (tmp.length < count) tmp = new byte[count];
                    for (int i = 0; i < count; i++) tmp[i] = (byte) read(8);
                    // Uses the charset named by the latest ECI, or null if there was none or it is
                    // unknown.
                    out.append(QrBits.text(tmp, count, encoding));
                    break;
                }
                case 4: { // kanji (13-bit)
                    int n = CB_K[version];
                    if (nbits - pos < n) return null;
                    int count = read(n);
                    if (nbits - pos < count * 13) return null;
                    if (tmp.length < count * 2) tmp = new byte[count * 2];
                    for (int i = 0; i < count; i++) {
                        int v = read(13);
                        // The 13-bit value is a*0xC0 + b. For example, a = 0x1E and b = 0xBC give
                        // 0x1EBC + 0x8140 = 0x9FFC, while results from 0x1F00 up add 0xC140
                        // instead.
                        int a = v / 0xC0, b = v % 0xC0;
                        int sjis = ((a << 8) | b) + (((a << 8) | b) < 0x1F00 ? 0x8140 : 0xC140);
                        tmp[i * 2] = (byte) (sjis >> 8);
                        tmp[i * 2 + 1] = (byte) sjis;
                    }
                    try {
                        out.append(new String(tmp, 0, count * 2, Charset.forName("Shift_JIS")));
                    } catch (Exception e) {
                        return null;
                    }
                    break;
                }
                case 5: // FNC1 in first position (GS1)
                    // GS1 is flagged only when no text came before, and a later FNC1-first after
                    // text clears it.
                    gs1 = (out.length() == 0);
                    fnc1 = true;
                    break;
                case 6: // FNC1 in second position
                    if (nbits - pos < 8) return null;
                    // The 8-bit application indicator is read and discarded.
                    read(8);
                    fnc1 = true;
                    break;
                default: { // ECI
                    if (nbits - pos < 8) return null;
                    int v = read(8);
                    // One byte holds 7 bits. A 10xxxxxx lead adds a byte for 14 bits (0x81 0x00
                    // gives 256), and a 110xxxxx lead adds two bytes for 21 bits; any other lead
                    // is rejected.
                    if ((v & 0x80) != 0) {
                        if ((v & 0xC0) == 0x80) {
                            if (nbits - pos < 8) return null;
                            v = ((v & 0x3F) << 8) | read(8);
                        } else if ((v & 0xE0) == 0xC0) {
                            if (nbits - pos < 16) return null;
                            v = ((v & 0x1F) << 16) | read(16);
                        } else return null;
                    }
                    encoding = eciName(v);
                    break;
                }
            }
            // Any segment counts, ECI and FNC1 included. A symbol that starts with the terminator
            // or holds only fill decodes to null.
            decodedAny = true;
        }
        if (!decodedAny) return null;
        return out.toString();
    }

    private byte[] tmp = new byte[256];

    private static String eciName(int v) {
        switch (v) {
            case 0: case 2: return "IBM437";
            case 1: case 3: return "ISO-8859-1";
            case 4: return ("ISO-8859-2");
            case 5: return ("ISO-8859-3");
            case 6: return ("ISO-8859-4");
            case 7: return ("ISO-8859-5");
            case 8: return ("ISO-8859-6");
            case 9: return ("ISO-8859-7");
            case 10: return ("ISO-8859-8");
            case 11: return ("ISO-8859-9");
            case 12: return ("ISO-8859-10");
            case 13: return ("ISO-8859-11");
            case 15: return ("ISO-8859-13");
            case 16: return ("ISO-8859-14");
            case 17: return ("ISO-8859-15");
            case 18: return ("ISO-8859-16");
            case 20: return "Shift_JIS";
            case 21: return "windows-1250";
            case 22: return "windows-1251";
            case 23: return "windows-1252";
            case 24: return "windows-1256";
            case 25: return "UTF-16BE";
            case 26: return "UTF-8";
            case 27: return "US-ASCII";
            case 28: return "Big5";
            case 29: return "GB2312";
            case 30: return "EUC-KR";
            default: return v >= 4 && v <= 18 ? ("ISO-8859-" + (v - 2)) : null;
        }
    }

    private void checkPad() {
        // Zero bits up to the byte boundary, then alternating 0xEC / 0x11 pad bytes,
        // then zero bits to the end.
        while (pos < nbits && (pos & 7) != 0) {
            if (read(1) != 0) {
                padOk = false;
                return;
            }
        }
        int pad = 0xEC;
        while (pos + 8 <= nbits) {
            if (read(8) != pad) {
                padOk = false;
                return;
            }
            // XOR with both values toggles between 0xEC and 0x11.
            pad ^= 0xEC ^ 0x11;
        }
        while (pos < nbits) {
            if (read(1) != 0) {
                padOk = false;
                break;
            }
        }
    }
}
