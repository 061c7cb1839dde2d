package com.lannelix.decoder;

import java.util.Set;

/**
 * A decoded 1D symbol and its format bit constants.
 */
final class LinHit {
    /**
     * These are twelve single bits, 0..11. ALL = 4095 sets all of them, and mask scans exactly
     * this range.
     */
    static final int EAN13 = 1 << 0, EAN8 = 1 << 1, UPCA = 1 << 2, UPCE = 1 << 3,
            EANUPC = EAN13 | EAN8 | UPCA | UPCE, C128 = 1 << 4, C39 = 1 << 5,
            ITF = 1 << 6, DATABAR = 1 << 7, DBLIM = 1 << 8, DBEXP = 1 << 9,
            C93 = 1 << 10, CODABAR = 1 << 11, ALL = 4095;
    static final int DBALL = DATABAR | DBLIM | DBEXP;

    /**
     * Format name of a format bit; unknown bits map to "ITF".
     */
    static String name(int bit) {
        // The default arm is never reached from mask, which only passes the twelve defined bits.
        return switch (bit) {
            case EAN13 -> "EAN_13";
            case EAN8 -> "EAN_8";
            case UPCA -> "UPC_A";
            case UPCE -> "UPC_E";
            case C128 -> "CODE_128";
            case C39 -> "CODE_39";
            case ITF -> "ITF";
            case DATABAR -> "DATABAR";
            case DBLIM -> "DATABAR_LIMITED";
            case DBEXP -> "DATABAR_EXPANDED";
            case C93 -> "CODE_93";
            case CODABAR -> "CODABAR";
            default -> "ITF";
        };
    }

    String text, raw;
    float conf;
    int fmt, layout;
    boolean checksum;
    boolean model;
    int unknown;
    boolean warp;
    boolean reversed;
    float wa, wb;
    float module, me, ms;
    float ratio;
    int e0;
    int nSym;
    int[] sym;
    float xs, xe;
    float contrast;

    /**
     * Bit mask of the named formats; all formats if the set is null or empty.
     */
    static int mask(Set<String> f) {
        if (f == null || f.isEmpty()) {
            return ALL;
        }

        // Names must equal name() exactly. Unknown names are ignored, so a non-empty set of only
        // unknown names yields 0, not ALL.
        int mk = 0;
        for (int b = 1; b < 4096; b <<= 1) {
            if (f.contains(name(b))) {
                mk |= b;
            }
        }

        return mk;
    }
}
