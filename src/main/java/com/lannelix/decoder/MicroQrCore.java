/*
 * Decodes Micro QR symbols from a sampled module grid. readFormat packs 15 format bits and matches
 * them to the nearest valid format codeword, whose index gives the symbol number (index >> 2) and
 * mask (index & 3); it also leaves the match distance for formatDist. decode walks the grid in
 * two-column zigzags, unmasks bits into codewords, runs Reed-Solomon correction, then text parses
 * the data bits segment by segment. The fields sn, maskRef, corrected, padOk and ended hold
 * results of the last decode, and all working buffers are reused across calls on one instance.
 */
package com.lannelix.decoder;

import java.nio.charset.Charset;
import java.util.Arrays;

/** Micro QR (M1..M4) format, mask and data decoding. */
final class MicroQrCore {

    /**
     * Side length in modules, indexed by version minus one.
     */
    static final int[] DIM = {11, 13, 15, 17};

    /**
     * Tables indexed by symbol number 0..7. M1, for example, has 3 data codewords but only 20 data
     * bits, so its last data codeword carries just 4 bits.
     */
    static final int[] SN_VER = {1, 2, 2, 3, 3, 4, 4, 4};
    static final int[] SN_DATA = {3, 5, 4, 11, 9, 16, 14, 10};
    static final int[] SN_EC = {2, 5, 6, 6, 8, 8, 10, 14};
    static final int[] SN_DBITS = {20, 40, 32, 84, 68, 128, 112, 80};
    static final String[] SN_NAME = {"M1", "M2-L", "M2-M", "M3-L", "M3-M", "M4-L", "M4-M", "M4-Q"};

    /**
     * Count-field widths per mode, indexed by version minus one; 0 means the mode is not allowed
     * in that version.
     */
    static final int[] NUM_BITS = {3, 4, 5, 6};     // numeric count-bit widths
    static final int[] ALN_BITS = {0, 3, 4, 5};
    static final int[] BYTE_BITS = {0, 0, 4, 5};
    static final int[] KAN_BITS = {0, 0, 3, 4};

    /**
     * A character's position in this string is its alphanumeric value.
     */
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    private static final int[] FMT = new int[32];
    static {
        // Each 5-bit value d gets a 10-bit remainder from division by 0x537, and the resulting
        // 15-bit word is XORed with 0x4445.
        for (int d = 0; d < 32; d++) {
            int rem = d << 10;
            for (int i = 14; i >= 10; i--) {
                if (((rem >> i) & 1) != 0) rem ^= 0x537 << (i - 10);
            }
            FMT[d] = ((d << 10) | rem) ^ 0x4445;
        }
    }

    /** nearest format codeword of 15 bits, or -1. */
    static int formatInfo(int bits15, int budget, int[] outDist) {
        // best starts above the largest possible 15-bit distance, and ties counts other codewords
        // found at the current minimum.
        int best = 99, bi = -1, ties = 0;
        for (int i = 0; i < 32; i++) {
            int d = Integer.bitCount((FMT[i] ^ bits15) & 0x7FFF);
            if (d < best) { best = d; bi = i; ties = 0; }
            else if (d == best) ties++;
        }
        outDist[0] = best;
        // An ambiguous match is rejected even within budget: two codewords both at distance 3 give
        // ties = 1 and return -1.
        if (best > budget || ties > 0) return -1;
        int sn = bi >> 2;
        return sn > 7 ? -1 : bi;
    }

    /**
     * A true result means the module's bit is flipped. Any mr above 2 uses the last pattern.
     */
    static boolean mask(int mr, int y, int x) {
        switch (mr) {
            case 0: return (y & 1) == 0;
            case 1: return (((y >> 1) + x / 3) & 1) == 0;
            // & binds looser than + here, so this evaluates ((x*y & 1) + (x*y) % 3) & 1.
            case 2: return ((x * y & 1) + (x * y) % 3 & 1) == 0;
            default: return ((x + y & 1) + (x * y) % 3 & 1) == 0;
        }
    }

    // ----- format / decode working set -----
    private final ReedSolomon rs = new ReedSolomon();
    /**
     * The largest total is 16 + 14 = 30 codewords, which fits in 32.
     */
    private final int[] cw = new int[32];
    private final int[] eras = new int[1];
    private final byte[] data = new byte[24];

    /**
     * Results of the last decode: corrected holds the Reed-Solomon result, and padOk and ended
     * come from text.
     */
    int sn, maskRef, corrected;
    boolean padOk, ended;

    /** Reads the 15 format bits and returns the nearest format index, or -1. */
    int readFormat(byte[] m, int n, int budget) {
        int d = 0;
        // Bits 0..7 run along row 8 through columns 1..8, and bits 8..14 run up column 8 from row
        // 7 to row 1, most significant bit first.
        for (int i = 0; i < 15; i++) d = (d << 1) | (m[fmtRow(i) * n + fmtCol(i)] & 1);
        return formatInfo(d, budget, fd);
    }

    int formatDist() {
        return fd[0];
    }

    private final int[] fd = new int[1];

    String decode(byte[] g, int n, int fmt, int maxCorrections) {
        sn = fmt >> 2;
        maskRef = fmt & 3;
        // The format must agree with the grid size; sn 3 (M3-L) requires n = 15.
        if (sn > 7 || n != DIM[SN_VER[sn] - 1]) return null;
        int dw = SN_DATA[sn], ec = SN_EC[sn], total = dw + ec;
        // These symbols have data bit counts of 20, 84 and 68, which are not whole bytes. Their EC
        // bits are therefore packed from codeword dw onward, starting at a byte boundary.
        boolean interleaved = (sn == 0 || sn == 3 || sn == 4);
        // For M1, this is 20 + 2 * 8 = 36 bits.
        int bits = SN_DBITS[sn] + ec * 8;

        Arrays.fill(cw, 0, total, 0);
        int dataBits = SN_DBITS[sn];
        int i = 0, right = n - 1;
        boolean upward = true;
        // Column 0 is never visited because col stops at 1. The scan direction reverses after each
        // column pair.
        for (int col = right; col >= 1; col -= 2) {
            for (int row = 0; row < n; row++) {
                for (int j = 0; j < 2; j++) {
                    int x = col - j;
                    int y = upward ? right - row : row;
                    if (isFunction(x, y)) continue;
                    // Modules left over after all codeword bits are skipped.
                    if (i >= bits) continue;
                    int bit = g[y * n + x] & 1;
                    if (mask(maskRef, y, x)) bit ^= 1;
                    // For M1, data bit i = 19 goes to cw[2] at shift 4, leaving its low nibble
                    // zero. EC bit i = 20 goes to cw[3] at shift 7.
                    int idx = (i < dataBits) ? (i >> 3)
                        : interleaved ? ((i - dataBits) >> 3) + dw : i >> 3;
                    cw[idx] |= bit << (7 - ((i < dataBits || !interleaved) ? (i & 7)
                        : ((i - dataBits) & 7)));
                    i++;
                }
            }
            upward = !upward;
        }
        // The count must match exactly, or the layout does not fit this symbol.
        if (i != bits) return null;

        int res = rs.decode(cw, total, ec, eras, 0);
        corrected = res;
        if (res < 0) return null;
        // A negative maxCorrections disables the limit.
        if (maxCorrections >= 0 && res > maxCorrections) return null;
        // a half-length final codeword must end in its 4 zero padding bits
        if (interleaved && (cw[dw - 1] & 0x0F) != 0) return null;

        for (int k = 0; k < dw; k++) data[k] = (byte) cw[k];
        // The version passes as 0..3.
        return text(dw, SN_DBITS[sn], SN_VER[sn] - 1);
    }

    private byte[] tmp = new byte[64];

    private int pos, nbits;

    /**
     * Reads k bits from pos, MSB first, without checking against nbits; callers check remaining
     * bits first.
     */
    private int read(int k) {
        int v = 0;
        for (int i = 0; i < k; i++) {
            v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
            pos++;
        }
        return v;
    }

    /** Parses the data bit stream of the given version index into text; null when malformed. */
    private String text(int dw, int dBits, int ver) {
        StringBuilder sb = new StringBuilder();
        pos = 0;
        nbits = dBits;
        padOk = true;
        ended = false;
        boolean any = false;
        // The terminator length is the mode bits plus the numeric count bits, e.g. 3 for M1 and 9
        // for M4.
        int tb = ver * 2 + 3;
        while (nbits - pos >= tb) {
            // M1 has no mode indicator and is always numeric; otherwise the indicator is ver bits
            // wide.
            int mode = ver == 0 ? 0 : read(ver);
            // M2 allows only numeric (0) and alphanumeric (1).
            if (mode > 3 || (ver == 1 && mode > 1)) return null;
            int cb = mode == 0 ? NUM_BITS[ver] : mode == 1 ? ALN_BITS[ver]
                : mode == 2 ? BYTE_BITS[ver] : KAN_BITS[ver];
            if (cb == 0 || nbits - pos < cb) return null;
            int cnt = read(cb);
            // A numeric segment with count 0 is the terminator. The padding after it is checked,
            // but a bad pad only clears padOk.
            if (mode == 0 && cnt == 0) {
                if (pos > nbits) return null;
                ended = true;
                checkPad(dw);
                break;
            }
            switch (mode) {
                case 0:
                    // Three digits take 10 bits, two take 7 and one takes 4, each bounded by its
                    // decimal range.
                    while (cnt >= 3) {
                        if (nbits - pos < 10) return null;
                        int v = read(10);
                        if (v >= 1000) return null;
                        sb.append((char) ('0' + v / 100)).append((char) ('0' + v / 10 % 10))
                            .append((char) ('0' + v % 10));
                        cnt -= 3;
                    }
                    if (cnt == 2) {
                        if (nbits - pos < 7) return null;
                        int v = read(7);
                        if (v >= 100) return null;
                        sb.append((char) ('0' + v / 10)).append((char) ('0' + v % 10));
                    } else if (cnt == 1) {
                        if (nbits - pos < 4) return null;
                        int v = read(4);
                        if (v >= 10) return null;
                        sb.append((char) ('0' + v));
                    }
                    break;
                case 1:
                    while (cnt >= 2) {
                        if (nbits - pos < 11) return null;
                        // A pair is encoded as first * 45 + second, so "AC" is 10 * 45 + 12 = 462,
                        // and anything at or above 45 * 45 is invalid.
                        int v = read(11);
                        if (v >= 2025) return null;
                        sb.append(ALNUM.charAt(v / 45)).append(ALNUM.charAt(v % 45));
                        cnt -= 2;
                    }
                    if (cnt == 1) {
                        if (nbits - pos < 6) return null;
                        int v = read(6);
                        if (v >= 45) return null;
                        sb.append(ALNUM.charAt(v));
                    }
                    break;
                case 2:
                    if (nbits - pos < cnt * 8) return null;
                    if (tmp.length < cnt) tmp = new byte[cnt];
                    for (int i = 0; i < cnt; i++) tmp[i] = (byte) read(8);
                    sb.append(QrBits.text(tmp, cnt, null));
                    break;
                default:   // Kanji, Shift JIS compaction
                    if (nbits - pos < cnt * 13) return null;
                    if (tmp.length < cnt * 2) tmp = new byte[cnt * 2];
                    for (int i = 0; i < cnt; i++) {
                        int v = read(13);
                        // The value splits into high = v / 0xC0 and low = v % 0xC0 before an
                        // offset is added. v = 0 gives 0x0000, which is below 0x1F00, so it
                        // becomes 0x8140.
                        int t = (v / 0xC0) << 8 | (v % 0xC0);
                        t += t < 0x1F00 ? 0x8140 : 0xC140;
                        tmp[i * 2] = (byte) (t >> 8);
                        tmp[i * 2 + 1] = (byte) t;
                    }
                    try {
                        // Charset.forName throws when Shift_JIS is unavailable, and that makes the
                        // whole parse return null.
                        sb.append(new String(tmp, 0, cnt * 2, Charset.forName("Shift_JIS")));
                    } catch (Exception e) {
                        return null;
                    }
                    break;
            }
            any = true;
        }
        // stream end: fewer bits left than a mode indicator and terminator need,
        // all of them must be zero
        if (!ended) {
            // With no terminator, any leftover bits still count as a proper end, but every one of
            // them must be zero.
            if (nbits - pos > 0) ended = true;
            while (pos < nbits)
                if (read(1) != 0) return null;
        }
        // The result is null when no segment was parsed.
        if (!any && sb.length() == 0) return null;
        return sb.toString();
    }

    /**
     * The bits up to the next byte boundary must be zero, and whole pad bytes must alternate 0xEC
     * and 0x11.
     */
    private void checkPad(int dw) {
        int nb = nbits;
        while (pos < nb && (pos & 7) != 0) {   // zero bits up to the byte boundary
            if (read(1) != 0) { padOk = false; return; }
        }
        int exp = 0xEC;
        while (pos + 8 <= nb) {
            if (read(8) != exp) { padOk = false; return; }
            // XOR with 0xEC ^ 0x11 toggles exp between 0xEC and 0x11.
            exp ^= 0xEC ^ 0x11;
        }
        while (pos < nb) if (read(1) != 0) { padOk = false; break; }   // remaining bits must be zero
    }

    static int fmtCol(int i) {
        return i < 8 ? 1 + i : 8;
    }

    static int fmtRow(int i) {
        return i < 8 ? 8 : 15 - i;
    }

    /**
     * Row 0, column 0 and the 9x9 top-left area hold no data bits.
     */
    static boolean isFunction(int x, int y) {
        return x == 0 || y == 0 || (x < 9 && y < 9);
    }
}
