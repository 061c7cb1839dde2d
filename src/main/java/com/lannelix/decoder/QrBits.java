/*
 * Decodes a QR data bitstream into text. decode() resets the bit cursor over the given bytes and
 * reads a 4-bit mode indicator, then hands off to the numeric, alphanumeric, byte, Kanji, GB2312,
 * ECI, FNC1 or structured-append handling, all appending to one StringBuilder. Every handler
 * checks avail() before read(), so a truncated stream returns null instead of reading past the
 * data. An ECI sets a charset name that later byte segments pass to text(), which falls back to
 * validUtf8() and then ISO-8859-1. The fields bits, len, pos and tmp are shared, so each decode()
 * call overwrites the state of the previous one.
 */
package com.lannelix.decoder;

/**
 * QR-Code Daten-Bitstream-Decoder: reine Dekodierung der Datenbits, ohne Bezug auf die
 * Bildpipeline.
 */
final class QrBits {
    /**
     * Index equals the alphanumeric code value. A pair is packed as first*45+second in 11 bits.
     */
    private static final String ALNUM = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    /** temp buffer for kanji/binary */
    private byte[] tmp = new byte[4096];

    /** Set by decode() when FNC1 in first position comes before any data (GS1). */
    boolean gs1;

    /**
     * Padding check set by decode(): -1 = invalid padding bits or pad bytes, otherwise the number
     * of trailing bytes that follow the alternating 0xEC/0x11 pad pattern.
     */
    int padOk;

    private byte[] bits;
    private int len;
    private int pos;

    /**
     * Bits not yet consumed. For example, len=3 and pos=10 leave 14.
     */
    private int avail() {
        return len * 8 - pos;
    }

    /**
     * Reads n bits MSB-first with no bounds check, so callers must check avail() first. For
     * example, byte 0xA0 at pos 0 with n=3 yields bits 1,0,1, which is 5.
     */
    private int read(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            int bit = (bits[pos >> 3] >> (7 - (pos & 7))) & 1;
            v = (v << 1) | bit;
            pos++;
        }
    return v;
    }

    /**
     * Decodes the data bitstream; bits holds the data bytes, len their count, version the symbol
     * version (selects the character count widths).
     *
     * @return the decoded text, or null for an invalid or truncated bitstream.
     */
    String decode(byte[] bits, int len, int version) {
        this.bits = bits;
        this.len = len;
        this.pos = 0;
        this.padOk = 0;
        StringBuilder out = new StringBuilder();
        gs1 = false;
        // Character count widths come in three groups: versions up to 9, 10 to 26, and above 26.
        int vc = version <= 9 ? 0 : (version <= 26 ? 1 : 2);
        String enc = null;
        // set once an FNC1 mode indicator was seen
        boolean fnc1 = false;
        // Byte mode writes up to n bytes, and its avail() check keeps n below len, so len+8 is
        // enough room.
        if (this.tmp.length < len + 8) this.tmp = new byte[len + 8];

        // Fewer than 4 remaining bits ends decoding as if a terminator had been read.
        while (avail() >= 4) {
            int mode = read(4);
            if (mode == 0) break; // Terminator
            switch (mode) {
                case 8: { // Kanji (Shift_JIS Doppel-Byte)
                    int cc = vc == 0 ? 8 : (vc == 1 ? 10 : 12);
                    if (avail() < cc) return null;
                    int n = read(cc);
                    if (avail() < n * 13) return null;
                    if (tmp.length < n * 2) tmp = new byte[n * 2];
                    for (int i = 0; i < n; i++) {
                        int v = read(13);
                        // Example: v=385 gives 385/192=2 and 385%192=1, so asc=0x0201. That is
                        // below 0x1F00, so adding 0x8140 gives Shift_JIS 0x8341.
                        int asc = (v / 0xC0) << 8 | (v % 0xC0);
                        int sjis = asc + (asc < 0x1F00 ? 0x8140 : 0xC140);
                        tmp[2 * i] = (byte) (sjis >> 8);
                        tmp[2 * i + 1] = (byte) sjis;
                    }
                    try {
                        out.append(new String(tmp, 0, n * 2, java.nio.charset.Charset.forName("Shift_JIS")));
                    } catch (Exception e) {
                        return null;
                    }
                    break;
                }
                case 13: { // GB2312 (double byte)
                    if (avail() < 4) return null;
                    // The subset value is read only to advance past it.
                    read(4); // subset
                    int cc = vc == 0 ? 8 : (vc == 1 ? 10 : 12);
                    if (avail() < cc) return null;
                    int n = read(cc);
                    if (avail() < n * 13) return null;
                    if (tmp.length < n * 2) tmp = new byte[n * 2];
                    for (int i = 0; i < n; i++) {
                        int v = read(13);
                        int asc = (v / 0x60) << 8 | (v % 0x60);
                        // Example: v=100 gives 100/96=1 and remainder 4, so asc=0x0104. That is
                        // below 0x0A00, so adding 0xA1A1 gives 0xA2A5.
                        int gb = asc + (asc < 0x0A00 ? 0xA1A1 : 0xA6A1);
                        tmp[2 * i] = (byte) (gb >> 8);
                        tmp[2 * i + 1] = (byte) gb;
                    }
                    try {
                        out.append(new String(tmp, 0, n * 2, java.nio.charset.Charset.forName("GB2312")));
                    } catch (Exception e) {
                        return null;
                    }
                    break;
                }
                case 4: { // byte
                    // The byte count is 8 bits for versions up to 9 and 16 bits above.
                    int cc = vc == 0 ? 8 : 16;
                    if (avail() < cc) return null;
                    int n = read(cc);
                    if (avail() < n * 8) return null;
                    for (int i = 0; i < n; i++) tmp[i] = (byte) read(8);
                    out.append(text(tmp, n, enc));
                    break;
                }
                case 5: // FNC1 first position
                    // GS1 holds only when nothing has been decoded yet. Later FNC1-first
                    // indicators still enable percent handling.
                    gs1 = out.length() == 0;
                // fall through
                case 9: // FNC1 second position
                    // Second-position FNC1 carries an 8-bit application indicator, which is
                    // skipped.
                    if (mode == 9 && avail() < 8) return null;
                    if (mode == 9) read(8);
                    fnc1 = true;
                break;
                case 3:
                    // structured append: 16 bits skipped
                    if (avail() < 16) return null;
                    read(16);
                    break;
                case 7: { // ECI
                    if (avail() < 8) return null;
                    int eci = read(8);
                    // A clear high bit means a 7-bit value. A prefix of 10 adds one more byte (14
                    // bits) and 110 adds two (21 bits). For example, 0x81 0x02 gives
                    // (0x01<<8)|0x02 = 258.
                    if ((eci & 0x80) != 0) {
                        if ((eci & 0xC0) == 0x80) {
                            if (avail() < 8) return null;
                            eci = ((eci & 0x3F) << 8) | read(8);
                        } else if ((eci & 0xE0) == 0xC0) {
                            if (avail() < 16) return null;
                            eci = ((eci & 0x1F) << 16) | read(16);
                        } else {
                            return null;
                        }
                    }
                    // An unmapped value sets enc to null, so later byte segments use the
                    // UTF-8/ISO-8859-1 fallback.
                    enc = eciName(eci);
                    break;
                }
                case 2: { // alphanumerisch
                    int cc = vc == 0 ? 9 : (vc == 1 ? 11 : 13);
                    if (avail() < cc) return null;
                    int n = read(cc);
                    // Remembering the segment start limits the FNC1 percent rewriting to this
                    // segment's characters.
                    int start = out.length();
                    while (n >= 2) {
                        if (avail() < 11) return null;
                        int v = read(11);
                        // Values from 2025 up cannot come from two valid characters.
                        if (v >= 45 * 45) return null;
                        out.append(ALNUM.charAt(v / 45)).append(ALNUM.charAt(v % 45));
                        n -= 2;
                    }
                    if (n == 1) {
                        if (avail() < 6) return null;
                        int v = read(6);
                        if (v >= 45) return null;
                        out.append(ALNUM.charAt(v));
                    }
                    if (fnc1) {
                        // FNC1: % is the GS separator in the data, while two adjacent
                        // percents are an escaped percent.
                        for (int i = start; i < out.length(); i++) {
                            // When a doubled percent is collapsed, the kept '%' stays at i and the
                            // loop moves past it, so it is not rewritten. For example, "A%%B%C"
                            // becomes "A%B", GS, "C".
                            if (out.charAt(i) == '%') {
                                if (i + 1 < out.length() && out.charAt(i + 1) == '%')
                                    out.deleteCharAt(i + 1);
                                else
                                    out.setCharAt(i, (char) 0x1D);
                            }
                        }
                    }
                    break;
                }
                case 1: { // numeric
                    int cc = vc == 0 ? 10 : (vc == 1 ? 12 : 14);
                    if (avail() < cc) return null;
                    int ndig = read(cc);
                    while (ndig >= 3) {
                        if (avail() < 10) return null;
                        int v = read(10);
                        // Three digits are always emitted, so leading zeros survive. For example,
                        // v=7 gives "007" and v=407 gives "407".
                        if (v >= 1000) return null;
                        out.append((char) ('0' + v / 100))
                           .append((char) ('0' + (v / 10) % 10))
                           .append((char) ('0' + v % 10));
                        ndig -= 3;
                    }
                    if (ndig == 2) {
                        if (avail() < 7) return null;
                        int v = read(7);
                        if (v >= 100) return null;
                        out.append((char) ('0' + v / 10)).append((char) ('0' + v % 10));
                    } else if (ndig == 1) {
                        if (avail() < 4) return null;
                        int v = read(4);
                        if (v >= 10) return null;
                        out.append((char) ('0' + v));
                    }
                    break;
                }
                default:
                    return null;
            }
        }

        // check the padding after the data bit stream
        while ((pos & 7) != 0 && pos < len * 8) {
            if (read(1) != 0) { padOk = -1; break; }
        }
        // Pad bytes are checked only if the bit padding passed.
        if (padOk == 0) {
            int idx = pos >> 3;
            int want = 0xEC;
            while (idx < len) {
                // Every whole byte after the data must follow the pattern starting with 0xEC. The
                // first mismatch sets -1 and discards the count.
                if ((bits[idx] & 0xFF) != want) { padOk = -1; break; }
                padOk++;
                // XOR with 0xEC^0x11 swaps want between 0xEC and 0x11.
                want ^= 0xEC ^ 0x11;
                idx++;
            }
        }
        // The text is returned even when padOk is -1, so judging the padding is left to the
        // caller.
        return out.toString();
    }

    /**
     * Maps ECI numbers to Java charset names. For example, 4 gives "ISO-8859-" + 2. Numbers
     * without a case, such as 19, return null.
     */
    private static String eciName(int eci) {
        switch (eci) {
            case 0: case 2: return "IBM437";
            case 1: case 3: return "ISO-8859-1";
            case 4: case 5: case 6: case 7: case 8: case 9: case 10:
            case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
                return "ISO-8859-" + (eci - 2);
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
            default: return null;
        }
    }

    /**
     * Decodes byte-mode data: with the ECI charset if given and usable, else as UTF-8 if valid,
     * else as ISO-8859-1.
     */
    static String text(byte[] bytes, int n, String enc) {
        if (enc != null) {
            try {
                // Charset.forName throws for unknown or unsupported names. The catch falls through
                // to the UTF-8 check.
                return new String(bytes, 0, n, java.nio.charset.Charset.forName(enc));
            } catch (Exception ignore) {
            }
        }
        // Once UTF-8 validation fails, ISO-8859-1 maps every byte value, so the last step always
        // produces a string.
        if (validUtf8(bytes, n)) {
            return new String(bytes, 0, n, java.nio.charset.Charset.forName("UTF-8"));
        }
        return new String(bytes, 0, n, java.nio.charset.Charset.forName("ISO-8859-1"));
    }

    /**
     * Strict UTF-8 check: rejects overlong forms, surrogates, code points above U+10FFFF and
     * truncated sequences.
     */
    static boolean validUtf8(byte[] b, int n) {
        int i = 0;
        while (i < n) {
            int v = b[i] & 0xFF;
            if (v < 0x80) { i++; continue; }
            int extra;
            // Lead bytes 0xC0 and 0xC1 can only start overlong 2-byte forms, and bytes above 0xF4
            // would exceed U+10FFFF, so both are rejected.
            if (v >= 0xC2 && v <= 0xDF) extra = 1;
            else if (v >= 0xE0 && v <= 0xEF) extra = 2;
            else if (v >= 0xF0 && v <= 0xF4) extra = 3;
            else return false;
            // The sequence must end within n. For example, n=3, i=1 and extra=2 give 3>=3, which
            // is truncated.
            if (i + extra >= n) return false;
            for (int k = 1; k <= extra; k++) {
                int c = b[i + k] & 0xFF;
                if ((c & 0xC0) != 0x80) return false;
                if (k == 1) {
                    // These second-byte limits reject overlong 3-byte forms (E0), surrogates (ED),
                    // overlong 4-byte forms (F0) and code points above U+10FFFF (F4).
                    if (v == 0xE0 && c < 0xA0) return false;
                    if (v == 0xED && c > 0x9F) return false;
                    if (v == 0xF0 && c < 0x90) return false;
                    if (v == 0xF4 && c > 0x8F) return false;
                }
            }
            i += extra + 1;
        }
        return true;
    }
}
