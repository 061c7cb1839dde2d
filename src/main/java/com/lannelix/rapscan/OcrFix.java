package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * OcrFix - repairs OCR misreads in date and amount fields.
 *
 * Each character of a field is expanded into the characters OCR commonly
 * confuses it with, each with a cost. The readings are enumerated cheapest
 * first (bounded by a beam), and the cheapest reading that parses as a date or
 * an amount wins. A value that already parses as read is returned unchanged.
 *
 * The class also holds the Otsu binarization used to prepare a crop for
 * another OCR pass.
 */
final class OcrFix {

    /** One reading: corrected value + provenance. */
    static final class Fix {
        final String value;
        /** true = the OCR string was repaired; false = it was valid as read. */
        final boolean corrected;
        final double  cost;

        Fix(String value, boolean corrected, double cost) {
            this.value     = value;
            this.corrected = corrected;
            this.cost      = cost;
        }

        @Override public String toString() {
            return value + (corrected ? " (corrected)" : "");
        }
    }

    /* ------------------------------------------------------------ tunables */

    /** Cost of reading a letter as its main digit, as a further digit, and of swapping digits. */
    private static final double LETTER   = 0.30;
    private static final double LETTER_2 = 0.70;
    private static final double DIGIT    = 1.00;

    /** Beam width of the reading enumeration. */
    private static final int BEAM = 3000;

    /** Days of distance from the reference date that cost as much as one unit. */
    private static final double AGE_DAYS = 120.0;

    /** Letters OCR prints where the glyph is a digit. */
    private static final Map<Character, Opt[]> LETTERS = new HashMap<>();
    /** Digits OCR confuses with other digits. Identity first. */
    private static final Map<Character, Opt[]> DIGITS  = new HashMap<>();

    static {
        // Each confusable letter reads first as its main digit at cost 0.30, then as up to two
        // further digits. No letter appears in two calls, so no entry overwrites another.
        letter("OoDQ",  '0', '\0', '\0');
        letter("Cc",    '0', '\0', '\0');
        letter("Uu",    '0', '6',  '7');
        letter("lI|i!", '1', '7',  '\0');
        letter("zZ",    '2', '7',  '\0');
        letter("Ss$",   '5', '6',  '\0');
        letter("B",     '8', '3',  '\0');
        letter("Gb",    '6', '\0', '\0');
        letter("T",     '7', '\0', '\0');
        letter("gq",    '9', '\0', '\0');
        letter("A",     '4', '\0', '\0');
        letter("E",     '3', '\0', '\0');

        // Every entry starts with the digit itself at cost 0 and adds each swap at cost 1.00.
        // Digits 2 and 4 have no entry, so they are only ever read as themselves.
        digit('0', "68");
        digit('1', "7");
        digit('7', "1");
        digit('6', "05");
        digit('5', "6");
        digit('8', "03");
        digit('3', "8");
        digit('9', "8");
    }

    private OcrFix() {}

    private static void letter(String ls, char to, char alt1, char alt2) {
        for (int i = 0; i < ls.length(); i++) {
            List<Opt> o = new ArrayList<>();
            o.add(new Opt(to, LETTER));
            if (alt1 != '\0') o.add(new Opt(alt1, LETTER_2));
            // The second alternate costs 0.80, so it always sorts after the first alternate at
            // 0.70.
            if (alt2 != '\0') o.add(new Opt(alt2, LETTER_2 + 0.10));
            LETTERS.put(ls.charAt(i), o.toArray(new Opt[0]));
        }
    }

    private static void digit(char to, String alts) {
        Opt[] o = new Opt[1 + alts.length()];
        o[0] = new Opt(to, 0.0);
        for (int i = 0; i < alts.length(); i++) o[1 + i] = new Opt(alts.charAt(i), DIGIT);
        DIGITS.put(to, o);
    }

    /* ================================================================ field */

    /**
     * Repair a date field.
     *
     * @param raw        the OCR string of the field
     * @param seed       the ISO reference date
     * @param futureOnly the field may hold a future date; the reference passed to
     *                   the date finder is moved three years ahead
     */
    static Fix date(String raw, String seed, boolean futureOnly) {
        if (raw == null) return null;
        String t = tidy(raw);
        // An empty field, or one over 40 characters, gets no reading at all.
        if (t.length() == 0 || t.length() > 40) return null;   // too long for a date field
        // Only the date finder's reference moves. For example, "2024-05-01" becomes "2027-05-01".
        // The distance cost still measures from the unmoved seed.
        String s = futureOnly ? plusYears(seed, 3) : seed;

        List<ReceiptText.DateHit> as = ReceiptText.findDates(t, s, true);
        // A date found in the text as read wins at cost 0 and is not marked corrected.
        if (!as.isEmpty()) return new Fix(as.get(0).iso, false, 0);

        long ref = day(seed);
        // The digit-swap pass runs only when no letter or separator reading holds a date, so a
        // letter repair always beats a digit swap.
        Fix best = bestDate(t, s, ref, false);   // letters and separators only
        if (best != null) return best;
        return bestDate(t, s, ref, true);        // digit swaps too, priced by distance to the reference
    }

    /**
     * The cheapest changed reading of the token that contains a date. Digits
     * outside the date cost 0.25 each; with digit swaps, distance from the
     * reference date costs one unit per {@link #AGE_DAYS} days.
     */
    private static Fix bestDate(String t, String s, long ref, boolean digitSwaps) {
        double best = Double.MAX_VALUE, bestOpt = 0;
        String bestIso = null;
        for (Object[] r : readings(options(t, digitSwaps))) {
            String body = (String) r[0];
            double opt  = (double) r[1];
            // Every option other than an identity costs more than 0, so a reading at cost 0 is the
            // tidied text itself.
            if (opt == 0) continue;   // the unchanged reading was already tried
            for (ReceiptText.DateHit h : ReceiptText.findDates(body, s, true)) {
                int keptDigits = 0;
                for (int i = 0; i < body.length(); i++)
                    if ((i < h.start || i >= h.end) && Character.isDigit(body.charAt(i))) keptDigits++;
                // For example, a hit 60 days from the reference adds 60 / 120 = 0.5.
                double far = digitSwaps ? Math.abs(day(h.iso) - ref) / AGE_DAYS : 0.0;
                // For example, one letter repair (0.30) with two digits left outside the date
                // costs 0.30 + 2 * 0.25 = 0.80.
                double cost = opt + keptDigits * 0.25 + far;
                // On a tie the earlier reading is kept. Readings arrive cheapest first.
                if (cost < best - 1e-9) { best = cost; bestIso = h.iso; bestOpt = opt; }
            }
        }
        // The returned cost is the reading cost alone, without the kept-digit and distance terms.
        return bestIso == null ? null : new Fix(bestIso, true, bestOpt);
    }

    /* ================================================================ amount */

    /**
     * Repair an amount field. Currency marks are dropped, the words that hold a
     * digit are joined, and the cheapest reading that normalizes as a total wins;
     * a reading without two decimals costs 0.2 more.
     */
    static Fix amount(String raw, String seed) {
        if (raw == null) return null;
        String t = tidy(raw);
        if (t.length() == 0 || t.length() > 40) return null;

        String n = ReceiptLearn.normalizePick("total", t, seed);
        // Currency marks become spaces, so "12kr" splits into separate words.
        String bare = t
                .replaceAll("(?i)(\\bkr\\.?|\\bsek\\b|\\bnok\\b|\\bdkk\\b|\\beur\\b|\\busd\\b"
                          + "|\\bgbp\\b|:-|,-|€|£|\\$)", " ")
                .trim();

        // Bare digits and grouping marks carry no letter to repair.
        if (n != null && bare.matches("[0-9 .,]+")) return new Fix(n, false, 0);
        // Only currency marks were present, so nothing is left to repair.
        if (bare.length() == 0) return n != null ? new Fix(n, false, 0) : null;

        StringBuilder digits = new StringBuilder();
        boolean suspect = false;
        for (String part : bare.split(" ")) {
            boolean hasDigit = false;
            boolean hasLetter = false;
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                hasDigit |= c >= '0' && c <= '9';
                hasLetter |= LETTERS.containsKey(c);
            }
            // Words without a digit are dropped. In "Total 12O", only "12O" is kept.
            if (hasDigit) {
                digits.append(part);
                suspect |= hasLetter;
            }
        }
        // No word holds a digit, so the whole text is tried without its spaces.
        if (digits.length() == 0) {
            digits.append(bare.replace(" ", ""));
            suspect = true;
        }
        // The as-read value stands when no digit-holding word contains a confusable letter.
        if (n != null && !suspect) return new Fix(n, false, 0);

        double best = Double.MAX_VALUE, bestOpt = 0;
        String bestN = null;
        // Amounts never swap digits; only letters and separators vary.
        for (Object[] r : readings(options(digits.toString(), false))) {
            String cand = (String) r[0];
            double opt  = (double) r[1];
            // Letters with no table entry are kept at cost 0 and fail this check.
            if (!cand.matches("[0-9.,]*\\d[0-9.,]*")) continue;
            String nn = ReceiptLearn.normalizePick("total", cand, seed);
            if (nn == null) continue;
            // a reading ending in two decimals is preferred
            double cost = (cand.matches(".*[.,]\\d{2}$") ? 0.0 : 0.2) + opt;
            if (cost < best - 1e-9) { best = cost; bestN = nn; bestOpt = opt; }
        }
        // When no reading normalizes, the result falls back to the as-read value, or to null.
        if (bestN == null) return n == null ? null : new Fix(n, false, 0);
        return new Fix(bestN, true, bestOpt);
    }

    /* ================================================================ router */

    /** Routes by field kind; other kinds get no repair. */
    static Fix forKind(String kind, String value, String seed) {
        // Locale.ROOT keeps the match independent of the default locale.
        String k = kind == null ? "" : kind.toLowerCase(Locale.ROOT);
        if (k.equals("date"))        return date(value, seed, false);
        if (k.equals("date_future")) return date(value, seed, true);
        if (k.equals("amount"))      return amount(value, seed);
        return null;
    }

    /* ========================================================== enumeration */

    /** A per-character reading and its cost. */
    private static final class Opt {
        final char   c;
        final double cost;
        Opt(char c, double cost) { this.c = c; this.cost = cost; }
    }

    private static String tidy(String t) {
        return t.replace('\u00A0', ' ').replace('\t', ' ')
                .replaceAll("\\s+", " ").trim()
                // separators lose the whitespace around them
                .replaceAll("\\s*([-./,])\\s*", "$1");
    }

    /** The candidate characters for each position of the string. */
    private static List<Opt[]> options(String s, boolean digitSwaps) {
        List<Opt[]> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            int end = i;
            while (end < s.length() && Character.isLetter(s.charAt(end))) end++;
            // a month name is kept as read
            if (end - i >= 3 && ReceiptTables.month(s.substring(i, end)) != 0) {
                for (; i < end; i++) out.add(new Opt[]{new Opt(s.charAt(i), 0.0)});
                continue;
            }
            char c = s.charAt(i);
            Opt[] opts;
            if (c >= '0' && c <= '9') {
                // Without digit swaps, or for 2 and 4, a digit is kept as read at cost 0.
                opts = digitSwaps && DIGITS.containsKey(c) ? DIGITS.get(c) : new Opt[]{new Opt(c, 0.0)};
            } else if (sep(c) != '\0') {
                char mark = sep(c);
                // A mark mapped to another separator costs 0.1. For example, ':' read as '.' costs
                // 0.1.
                opts = new Opt[]{new Opt(mark, mark != c ? 0.1 : 0.0)};
            } else {
                // Characters with no table entry are kept at cost 0.
                opts = LETTERS.containsKey(c) ? LETTERS.get(c) : new Opt[]{new Opt(c, 0.0)};
            }
            out.add(opts);
            i++;
        }
        return out;
    }

    /** All readings as {String text, Double cost}, cheapest first, cut to the beam width. */
    private static List<Object[]> readings(List<Opt[]> slots) {
        Comparator<Object[]> byCost = (x, y) -> Double.compare((Double) x[1], (Double) y[1]);
        List<Object[]> beam = new ArrayList<>();
        // The enumeration starts from the empty reading, so empty input yields one reading, "", at
        // cost 0.
        beam.add(new Object[]{"", 0.0});
        for (Opt[] opts : slots) {
            List<Object[]> next = new ArrayList<>(beam.size() * opts.length);
            for (Object[] r : beam) {
                for (Opt o : opts) {
                    next.add(new Object[]{(String) r[0] + o.c, (Double) r[1] + o.cost});
                }
            }
            // The beam is pruned after each slot, so a reading cut here never returns. For
            // example, 8 letters with 3 options each give 3^8 = 6561 readings, more than 3000.
            // List.sort is stable, so equal costs keep their insertion order.
            if (next.size() > BEAM) {
                next.sort(byCost);
                beam = new ArrayList<>(next.subList(0, BEAM));
            } else {
                beam = next;
            }
        }
        beam.sort(byCost);
        return beam;
    }

    /** Day number of an ISO date. */
    private static long day(String iso) {
        // This expects the yyyy-MM-dd layout at fixed offsets.
        return ReceiptText.dayNumber(Integer.parseInt(iso.substring(0, 4)),
                Integer.parseInt(iso.substring(5, 7)), Integer.parseInt(iso.substring(8, 10)));
    }

    private static String plusYears(String iso, int years) {
        return Integer.parseInt(iso.substring(0, 4)) + years + iso.substring(4);
    }

    /** The separator a mark stands for, or '\0' when it is none. */
    private static char sep(char c) {
        if (c == ':' || c == ';') return '.';
        // The last three code points are the minus sign, the en dash and the em dash.
        if (c == '=' || c == '_' || c == '~' || c == '\u2212' || c == '\u2013' || c == '\u2014') return '-';
        if (c == ',' || c == '-' || c == '.' || c == '/') return c;
        return '\0';
    }

    /* ========================================================= binarization */

    /**
     * Black text on white: grayscale, 3x3 box blur, Otsu threshold, inverted when
     * dark pixels are the majority, with a white border of {@code pad} pixels.
     */
    static int[] binarize(int[] argb, int width, int height, int pad) {
        int n = width * height;
        int[] gray = new int[n];
        for (int i = 0; i < n; i++) {
            int p = argb[i];
            // The weights sum to 256. Shift binds looser than addition, so the whole sum is
            // shifted and the result stays within 0..255.
            gray[i] = (p >> 16 & 0xff) * 77 + (p >> 8 & 0xff) * 150 + (p & 0xff) * 29 >> 8;
        }
        int[] smooth = new int[n];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int sum = 0;
                int count = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= height) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx >= 0 && xx < width) {
                            sum += gray[yy * width + xx];
                            count++;
                        }
                    }
                }
                // The centre pixel is always counted, so count is at least 1. Edge pixels average
                // fewer neighbours.
                smooth[y * width + x] = sum / count;
            }
        }
        int[] hist = new int[256];
        for (int i = 0; i < n; i++) hist[smooth[i]]++;
        int threshold = otsu(hist, n);
        int dark = 0;
        for (int i = 0; i < n; i++) if (smooth[i] <= threshold) dark++;
        // a dark majority means light text on a dark ground
        boolean invert = dark > n / 2;
        int outWidth = width + pad * 2;
        // The output is (width + 2*pad) by (height + 2*pad), row-major.
        int[] out = new int[(pad * 2 + height) * outWidth];
        // -1 is 0xFFFFFFFF, opaque white.
        Arrays.fill(out, -1);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean ink = smooth[y * width + x] <= threshold;
                if (invert) ink = !ink;
                if (ink) out[(y + pad) * outWidth + x + pad] = 0xFF000000;
            }
        }
        return out;
    }

    /** Otsu threshold of a 256-bin histogram over {@code total} pixels. */
    static int otsu(int[] hist, int total) {
        long sumAll = 0L;
        // A long holds 255 times a large pixel count without overflow.
        for (int v = 0; v < 256; v++) sumAll += (long) v * hist[v];
        long sumBelow = 0L;
        double bestVar = -1.0;
        int best = 127;
        int below = 0;
        for (int v = 0; v < 256; v++) {
            int count = hist[v];
            below += count;
            if (below == 0) continue;
            int above = total - below;
            // Once every pixel lies at or below v, the best split so far is returned. An empty or
            // single-value histogram returns 127.
            if (above == 0) return best;
            sumBelow += (long) v * count;
            double weightBelow = below;
            double weightAbove = above;
            double diff = sumBelow / weightBelow - (sumAll - sumBelow) / weightAbove;
            // This is the between-class variance scaled by total squared, which does not move the
            // maximum.
            double variance = weightBelow * weightAbove * diff * diff;
            // The strict comparison keeps the lowest value on ties.
            if (variance > bestVar) {
                best = v;
                bestVar = variance;
            }
        }
        return best;
    }
}
