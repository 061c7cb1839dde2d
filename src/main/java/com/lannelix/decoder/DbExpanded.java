/*
 * Decodes a bit stream into a GS1 element string, choosing the layout from the header bits at the
 * start. Fixed-length layouts (GTIN with weight and optional date) are read directly by bit
 * offset. The other layouts put a GTIN prefix before a general-purpose field, which the inner Dec
 * class decodes as a state machine over numeric, alphanumeric and ISO/IEC 646 modes. Dec shares a
 * cursor, the current mode, an error flag and the data end, and padOk then checks the leftover
 * bits. PADDBG is a mutable static shared by all calls.
 */
package com.lannelix.decoder;

/**
 * Decodes the binary data of a GS1 DataBar Expanded symbol into its element string.
 * Variable-length fields are separated by GS (0x1D).
 */
final class DbExpanded {

    /** When set, {@code padOk} stores the pad length ({@code size - dataEnd}) in element 0. */
    static int[] PADDBG = null;

    /**
     * Values of Dec.mode; general always starts in NUM, and each mode decoder switches it through
     * latches.
     */
    private static final int NUM = 0, ALPHA = 1, ISO = 2;

    /**
     * Holds the per-call decoding state; decode creates one per call and sets pos before calling
     * general.
     */
    private static final class Dec {
        /**
         * Eight-bit ISO codes 232 to 252 index this string, which has exactly 21 characters.
         */
        private static final String ISO8 = "!\"%&'()*+,-./:;<=>?_ ";
        private final boolean[] bits;
        private final int size;
        /**
         * Next bit to read; every mode decoder advances it past what it consumed.
         */
        int pos;
        int mode = 0;
        /**
         * Set when a code value falls outside every valid range; general then fails at once.
         */
        boolean bad;
        /** Maximum allowed distance from dataEnd to the end of the bit stream. */
        int maxPad = 17;
        /** Bit position where the data content ends (set by each mode's decoder). */
        int dataEnd;

        Dec(boolean[] bits, int size) { this.bits = bits; this.size = size; }

        /**
         * Reads len bits most-significant first, with no bounds check, e.g. bits 1,0,1 give 5.
         */
        int num(int from, int len) {
            int v = 0;
            for (int k = 0; k < len; k++) v = (v << 1) | (bits[from + k] ? 1 : 0);
            return v;
        }

        /**
         * Each 10-bit group is a number 0 to 999 written as three digits, e.g. 42 gives "042";
         * four groups give 12 digits.
         */
        boolean digits(StringBuilder sb, int start, int groups) {
            for (int g = 0; g < groups; g++) {
                int v = num(start + g * 10, 10);
                if (v > 999) return false;
                sb.append((char) ('0' + v / 100))
                  .append((char) ('0' + v / 10 % 10))
                  .append((char) ('0' + v % 10));
            }
            return true;
        }

        /**
         * Runs the current mode's decoder repeatedly; a true return means an FNC1 was read and
         * decoding resumes in numeric mode. The guard caps the loop at 4000 passes.
         */
        boolean general(StringBuilder sb) {
            mode = NUM;
            dataEnd = pos; // initialized in case loop exits without setting it
            for (int guard = 0; guard < 4000; guard++) {
                int before = pos;
                boolean latchBack;
                switch (mode) {
                    case ALPHA:
                        latchBack = alpha(sb);
                        break;
                    case ISO:
                        latchBack = iso(sb);
                        break;
                    default:
                        latchBack = numeric(sb);
                        break;
                }
                if (bad) return false;
                if (latchBack) mode = NUM;
                // A pass that consumed nothing and did not latch leaves only padding or unreadable
                // bits, which padOk judges.
                if (pos == before && !latchBack) break;
                if (pos >= size) break;
            }
            int sbLen = sb.length();
            while (sbLen > 0 && sb.charAt(sbLen - 1) == GS) sbLen--;
            sb.setLength(sbLen);
            return padOk();
        }

        /**
         * Checks the bits after the data: the padding may be at most {@code maxPad} bits long and,
         * after an optional 4-bit numeric terminator, must repeat the pattern 00100.
         */
        boolean padOk() {
            if (PADDBG != null) PADDBG[0] = size - dataEnd;
            // For example, size 60 with dataEnd 40 leaves 20 pad bits, more than the default 17,
            // so the stream is rejected.
            if (size - dataEnd > maxPad) return false;
            int p = pos;
            if (p >= size) return true;
            // The 4-bit zero terminator is skipped only when decoding ended in numeric mode.
            if (mode == DbExpanded.NUM && size - p >= 4 && num(p, 4) == 0) p += 4;
            for (int i = p; i < size; i++) {
                // The expected bit is set only at offsets 2, 7, 12 and so on, giving 00100
                // repeated.
                boolean expected = ((i - p) % 5 == 2);
                if (bits[i] != expected) return false;
            }
            return true;
        }

        boolean stillNumeric(int n) {
            // With fewer than 7 bits left, numeric continues only if a 4-bit final digit fits.
            // Otherwise any set bit among the first four keeps numeric mode, and 0000 is the
            // latch.
            if (n + 7 > size) return n + 4 <= size;
            for (int i = n; i < n + 3; i++) if (bits[i]) return true;
            return bits[n + 3];
        }

        /** Reads digit pairs (7 bits) or a final single digit (4 bits); returns true after an FNC1. */
        boolean numeric(StringBuilder sb) {
            while (stillNumeric(pos)) {
                if (pos + 7 > size) {
                    int v = num(pos, 4);
                    pos = size;
                    // A 4-bit value v stands for digit v - 1, and 0 stands for FNC1 (10); values
                    // 11 to 15 give digits above 9 and are rejected.
                    int digit = v == 0 ? 10 : v - 1;
                    if (digit > 9 && digit != 10) {
                        bad = true;
                        return false;
                    }
                    // A final FNC1 ends the data without appending a separator or moving dataEnd.
                    if (digit == 10) return true;
                    sb.append((char) ('0' + digit));
                    dataEnd = pos;
                    return true;
                }
                int v = num(pos, 7);
                pos += 7;
                // A 7-bit value is 8 + 11 * first + second, with 10 meaning FNC1. For example, 50
                // gives (42 / 11, 42 % 11) = (3, 9), so "39".
                int first = (v - 8) / 11, second = (v - 8) % 11;
                if (v < 8 || first > 10) {
                    bad = true;
                    return false;
                }
                // An FNC1 in the first position closes the field, and the second digit, if any,
                // starts the next one.
                if (first == 10) {
                    sb.append(GS);
                    if (second != 10) sb.append((char) ('0' + second));
                    dataEnd = pos;
                    return true;
                }
                sb.append((char) ('0' + first));
                if (second == 10) {
                    sb.append(GS);
                    dataEnd = pos;
                    return true;
                }
                sb.append((char) ('0' + second));
                dataEnd = pos;
            }
            // The run ended without an FNC1, so four zero bits here switch to alphanumeric mode.
            if (pos < size && numToAlphaLatch(pos)) {
                mode = ALPHA;
                pos += 4;
            }
            return false;
        }

        /** Four zero bits (fewer at the end of the stream) latch from numeric to alphanumeric. */
        boolean numToAlphaLatch(int n) {
            // Fewer than four bits at the end still latch if they are all zero, e.g. a tail of 00.
            if (n + 1 > size) return false;
            for (int k = 0; k < 4; k++) {
                if (n + k >= size) break;
                if (bits[n + k]) return false;
            }
            return true;
        }

        /** Three zero bits latch from alphanumeric or ISO/IEC 646 back to numeric. */
        boolean alphaOr646ToNumLatch(int n) {
            // Unlike the other latches, this one needs all three bits present.
            if (n + 3 > size) return false;
            for (int k = 0; k < 3; k++) if (bits[n + k]) return false;
            return true;
        }

        /**
         * The pattern 00100 (possibly cut short at the end of the stream) latches between
         * alphanumeric and ISO/IEC 646.
         */
        boolean alphaTo646Latch(int n) {
            // A truncated tail matching the start of 00100, such as 001, still counts as the
            // latch.
            if (n + 1 > size) return false;
            for (int k = 0; k < 5; k++) {
                if (n + k >= size) break;
                if (k == 2) {
                    if (!bits[n + 2]) return false;
                } else if (bits[n + k]) {
                    return false;
                }
            }
            return true;
        }

        boolean stillAlpha(int n) {
            // Five-bit values 5 to 15 are digits or FNC1; otherwise six-bit values 16 to 62 are
            // accepted for reading.
            if (n + 5 > size) return false;
            int five = num(n, 5);
            if (five >= 5 && five < 16) return true;
            if (n + 6 > size) return false;
            int six = num(n, 6);
            return six >= 16 && six < 63;
        }

        boolean alpha(StringBuilder sb) {
            while (stillAlpha(pos)) {
                int five = num(pos, 5);
                if (five == 15) {
                    pos += 5;
                    sb.append(GS);
                    dataEnd = pos;
                    return true;
                } else if (five >= 5 && five < 15) {
                    // Values 5 to 14 map to digits 0 to 9, e.g. 01001 (9) gives '4'.
                    sb.append((char) ('0' + five - 5));
                    pos += 5;
                    dataEnd = pos;
                    continue;
                }
                int six = num(pos, 6);
                pos += 6;
                if (six >= 32 && six < 58) {
                    // Values 32 to 57 map to 'A' to 'Z' by adding 33, e.g. 32 + 33 = 65 = 'A'.
                    sb.append((char) (six + 33));
                } else {
                    switch (six) {
                        case 58:
                            sb.append('*');
                            break;
                        case 59:
                            sb.append(',');
                            break;
                        case 60:
                            sb.append('-');
                            break;
                        case 61:
                            sb.append('.');
                            break;
                        case 62:
                            sb.append('/');
                            break;
                        default:
                            // A six-bit value accepted by stillAlpha but outside 32 to 62 lands
                            // here and marks the stream bad.
                            bad = true;
                            return false;
                    }
                }
                dataEnd = pos;
            }
            // The two latch patterns differ in their third bit, so their order matters only for
            // short tails, where only alphaTo646Latch accepts two remaining zero bits.
            if (alphaOr646ToNumLatch(pos)) {
                pos += 3;
                mode = NUM;
                return false;
            }
            if (alphaTo646Latch(pos)) {
                // A latch cut short by the end of the stream moves the cursor to size, not past
                // it.
                pos = (pos + 5 < size) ? pos + 5 : size;
                mode = ISO;
                return false;
            }
            return false;
        }

        boolean stillIso(int n) {
            if (n + 5 > size) return false;
            int five = num(n, 5);
            if (five >= 5 && five < 16) return true;
            if (n + 7 > size) return false;
            int seven = num(n, 7);
            // Seven-bit values 64 to 89 become 'A' to 'Z' (plus 1), and 90 to 115 become 'a' to
            // 'z' (plus 7).
            if (seven >= 64 && seven < 116) return true;
            if (n + 8 > size) return false;
            int eight = num(n, 8);
            return eight >= 232 && eight < 253;
        }

        boolean iso(StringBuilder sb) {
            while (stillIso(pos)) {
                int five = num(pos, 5);
                if (five == 15) {
                    pos += 5;
                    sb.append(GS);
                    dataEnd = pos;
                    return true;
                } else if (five >= 5 && five < 15) {
                    sb.append((char) ('0' + five - 5));
                    pos += 5;
                    dataEnd = pos;
                    continue;
                }
                int seven = num(pos, 7);
                if (seven >= 64 && seven < 90) {
                    sb.append((char) (seven + 1));
                    pos += 7;
                    dataEnd = pos;
                    continue;
                } else if (seven >= 90 && seven < 116) {
                    sb.append((char) (seven + 7));
                    pos += 7;
                    dataEnd = pos;
                    continue;
                }
                int eight = num(pos, 8);
                pos += 8;
                // The idx check duplicates stillIso's 232 to 252 range, so bad is set here only if
                // that range changes.
                int idx = eight - 232;
                if (idx < 0 || idx >= ISO8.length()) {
                    bad = true;
                    return false;
                }
                sb.append(ISO8.charAt(idx));
                dataEnd = pos;
            }
            if (alphaOr646ToNumLatch(pos)) {
                pos += 3;
                mode = NUM;
                return false;
            }
            if (alphaTo646Latch(pos)) {
                pos = (pos + 5 < size) ? pos + 5 : size;
                // In ISO mode the same 00100 pattern latches back to alphanumeric.
                mode = ALPHA;
                return false;
            }
            return false;
        }
    }

    private DbExpanded() {
    }

    /** Decodes an expanded bit stream with the default pad limit of 17 bits. */
    static String decode(boolean[] bits, int size) { return decode(bits, size, 17); }

    static String decode(boolean[] bits, int size, int maxPad) {
        // Every header branch reads at least bits 1 to 4, and the fixed layouts need far more,
        // checked per branch.
        if (size < 8) return null;
        Dec dec = new Dec(bits, size);
        dec.maxPad = maxPad;
        StringBuilder sb = new StringBuilder();
        // Bit 1 set means AI 01: a 4-bit first digit at bits 4 to 7, 12 digits in bits 8 to 47,
        // and a computed check digit, with general data from bit 48.
        if (bits[1]) {
            // AI 01 with the first GTIN digit in 4 bits, then general-purpose data.
            int v = dec.num(4, 4);
            if (v > 9 || size < 48) return null;
            sb.append("01").append((char) ('0' + v));
            if (!dec.digits(sb, 8, 4)) return null;
            sb.append(DataBarCore.gtinCheck(sb, 2));
            dec.pos = 48;
            return dec.general(sb) ? sb.toString() : null;
        }
        // Bits 1 and 2 both clear select a layout with no fixed prefix.
        if (!bits[2]) {
            // General-purpose data only.
            dec.pos = 5;
            return dec.general(sb) ? sb.toString() : null;
        }
        // Bits 1 to 4 as 0100 or 0101 mean a fixed 60-bit layout: 5 header bits, 40 GTIN bits and
        // 15 weight bits at bit 45.
        int v = dec.num(1, 4);
        if (v == 4 || v == 5) {
            // Encodation 0100/0101: GTIN with a 15-bit weight (AI 3103 or 3202/3203).
            if (size != 60) return null;
            sb.append("019");
            if (!dec.digits(sb, 5, 4)) return null;
            sb.append(DataBarCore.gtinCheck(sb, 2));
            int weight = dec.num(45, 15);
            if (v == 4) {
                if (weight > 999999) return null;
                sb.append("3103").append(pad(weight, 6));
            } else {
                if (weight >= 20000) return null;
                // Weights of 10000 and up use AI 3203 and drop the 10000, e.g. 12345 gives "3203"
                // + "002345".
                sb.append(weight < 10000 ? "3202" : "3203").append(pad(weight % 10000, 6));
            }
            return sb.toString();
        }
        // Only reached when bits 1 to 4 are not 0100 or 0101; bits 1 to 5 are now read as 01100 or
        // 01101.
        v = dec.num(1, 5);
        if (v == 12 || v == 13) {
            // Encodation 01100/01101: GTIN with AI 392x or 393x, then general-purpose data.
            if (size < 50) return null;
            sb.append("019");
            if (!dec.digits(sb, 8, 4)) return null;
            sb.append(DataBarCore.gtinCheck(sb, 2));
            // Two bits at 48 and 49 give the last AI digit, 0 to 3.
            int enc = dec.num(48, 2);
            sb.append(v == 12 ? "392" : "393").append((char) ('0' + enc));
            dec.pos = 50;
            if (v == 13) {
                if (size < 60) return null;
                // The 393x form carries a further 10-bit group of three digits at bits 50 to 59.
                int rest = dec.num(50, 10);
                if (rest > 999) return null;
                sb.append(pad(rest, 3));
                dec.pos = 60;
            }
            int start = sb.length();
            if (!dec.general(sb)) return null;
            // Accept only if the general-purpose field added data.
            return sb.length() != start ? sb.toString() : null;
        }
        v = dec.num(1, 7);
        // Seven-bit codes 56 to 63 need exactly 84 bits: 8 header, 40 GTIN, 20 weight and 16 date
        // bits.
        if (v >= 56 && v <= 63) {
            // Encodation 0111xxx: GTIN with a 20-bit weight and an optional date.
            if (size != 84) return null;
            sb.append("019");
            if (!dec.digits(sb, 8, 4)) return null;
            sb.append(DataBarCore.gtinCheck(sb, 2));
            int weight = dec.num(48, 20);
            // Even offsets from 56 select AI 310x, and odd offsets select 320x.
            boolean kilogram = (v - 56 & 1) == 0;
            // The top digit of the weight is the decimal-point position, e.g. 212345 gives
            // decimals 2 and value 12345, so "3102" + "012345".
            int decimals = weight / 100000, value = weight % 100000;
            if (decimals > 9) return null;
            sb.append(kilogram ? "310" : "320").append((char) ('0' + decimals)).append(pad(value, 6));
            // 38400 means no date.
            int date = dec.num(68, 16);
            if (date != 38400) {
                // The date packs year * 384 + (month - 1) * 32 + day, and the fields are recovered
                // in reverse order.
                int day = date % 32, month = date / 32 % 12 + 1, year = date / 384;
                if (year > 99) return null;
                String[] codes = {"11", "13", "15", "17"};
                // (v - 56) >> 1 picks the date AI: 56 and 57 give 11, 58 and 59 give 13, 60 and 61
                // give 15, and 62 and 63 give 17.
                sb.append(codes[v - 56 >> 1]).append(pad(year, 2)).append(pad(month, 2)).append(pad(day, 2));
            }
            return sb.toString();
        }
        // No known header pattern matched.
        return null;
    }

    /**
     * Left-pads with zeros to width and leaves longer values unchanged, e.g. pad(7, 2) gives "07".
     */
    private static String pad(int v, int width) {
        String s = Integer.toString(v);
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < width; i++) sb.append('0');
        sb.append(s);
        return sb.toString();
    }

    /**
     * The separator appended for FNC1 and stripped from the end in general.
     */
    static final char GS = 29;
}
