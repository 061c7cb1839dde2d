/*
 * Turns OCR lines into plate finds. find groups words into rows via IdText and tries runs of one
 * to three nearby words, whole lines, pairs of short rows stacked as a two-line plate and, when
 * asked, personal plates. Each candidate is normalized and judged by check for the chosen mode. A
 * shared done list keeps only the first find for each resulting text, so the order of those passes
 * decides which box a repeated plate gets. best ranks the finds and returns one.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Hittar registreringsskyltar i OCR-rader: svenska (med omtolkning av
 * lättförväxlade tecken) och några europeiska format.
 */
final class Plates {
    private static final String SE_LETTERS = "ABCDEFGHJKLMNOPRSTUWXYZ"; // utan I, Q och V
    private static final String SE_LAST_LETTERS = "ABCDEFGHJKLMNPRSTUWXYZ"; // utan I, O, Q och V

    /** Ett skyltfynd med sin ruta i bildkoordinater. */
    static final class Found {
        /**
         * text is normalized and, for a Swedish reading, possibly corrected. country is the mode's
         * code, SE for Swedish and personal finds, or empty for a plausible but unmatched European
         * text.
         */
        final String text, country;
        final float l, t, r, b;
        final boolean fixed; // något tecken tolkades om

        final boolean personal; // fritecknad skylt

        Found(String text, String country, float left, float top, float right, float bottom,
                boolean fixed) {
            this(text, country, left, top, right, bottom, fixed, false);
        }

        Found(String text, String country, float left, float top, float right, float bottom,
                boolean fixed, boolean personal) {
            this.text = text;
            this.country = country;
            this.l = left;
            this.t = top;
            this.r = right;
            this.b = bottom;
            this.fixed = fixed;
            this.personal = personal;
        }

        /**
         * Used by best to break ties between finds of equal kind.
         */
        float area() { return (r - l) * (b - t); }
    }

    private Plates() {}

    /** Versaler, bara bokstäver A-Z och siffror; mellanslag, streck och punkter tas bort. */
    static String normalize(String raw) {
        // Null gives an empty string, which add then rejects by length.
        if (raw == null) return "";
        StringBuilder out = new StringBuilder();
        // Uppercasing first lets lowercase letters, including å, ä and ö, pass the filters; any
        // other character, such as a dot or É, is dropped, e.g. "abc-12.3" becomes ABC123.
        String upper = raw.toUpperCase(Locale.ROOT);
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) out.append(c);
            else if (c == 'Å' || c == 'Ä' || c == 'Ö') out.append('#'); // å, ä, ö markeras med #
        }
        return out.toString();
    }

    /**
     * Sexteckensform: tre bokstäver, två siffror, siffra eller bokstav. Förväxlade tecken
     * tolkas om. Ger normaliserad text eller null; {@code flags[0]} = något tecken tolkades om.
     */
    static String swedish(String text, boolean[] flags) {
        // Only exactly six characters are tried, so the text must already be normalized. Example
        // "0BC1Z3": 0 becomes O among the letters, Z becomes 2 among the digits, and the result is
        // OBC123 with flags[0] set.
        if (text.length() != 6) return null;
        StringBuilder out = new StringBuilder();
        boolean changed = false;
        for (int i = 0; i < 6; i++) {
            char c = text.charAt(i);
            char fixed;
            if (i < 3) {
                if (c == '0') fixed = 'O';
                else if (c == '5') fixed = 'S';
                else if (c == '8') fixed = 'B';
                else if (c == '2') fixed = 'Z';
                else fixed = c;
                // A character with no allowed letter reading, such as 1 or the # marker, makes the
                // whole text fail.
                if (SE_LETTERS.indexOf(fixed) < 0) return null;
            } else if (i < 5) {
                // digitOf returns the char with value 0 when there is no digit reading, which
                // differs from the digit '0'.
                fixed = digitOf(c);
                if (fixed == 0) return null;
            } else if (isDigit(c)) {
                fixed = c;
            } else if (c == 'O') {
                fixed = '0';
            } else if (c == 'I') {
                fixed = '1';
            } else {
                if (SE_LAST_LETTERS.indexOf(c) < 0) return null;
                fixed = c;
            }
            if (fixed != c) changed = true;
            out.append(fixed);
        }
        // flags[0] is written only on success, so a null result leaves it as the caller set it.
        if (flags != null) flags[0] = changed;
        return out.toString();
    }

    private static int letters(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) >= 'A' && text.charAt(i) <= 'Z') n++;
        return n;
    }

    private static int digits(String text) {
        int n = 0;
        for (int i = 0; i < text.length(); i++) if (isDigit(text.charAt(i))) n++;
        return n;
    }

    private static boolean isDigit(char c) { return c >= '0' && c <= '9'; }

    static boolean matchesCountry(String t, String c) {
        if (t.indexOf('#') >= 0) return false;
        if (c.equals("NO")) return NO.matcher(t).matches();
        if (c.equals("DK")) return DK.matcher(t).matches();
        if (c.equals("FI")) return FI.matcher(t).matches();
        if (c.equals("GB")) return GB.matcher(t).matches();
        // DE counts letters over the whole text, including an E or H suffix, so ABCDE12H fits the
        // pattern but fails with six letters.
        if (c.equals("DE")) return DE.matcher(t).matches() && letters(t) >= 2 && letters(t) <= 5;
        if (c.equals("NL")) { for (Pattern p : NL) if (p.matcher(t).matches()) return true; return false; }
        if (c.equals("FR") || c.equals("IT")) return FR_IT.matcher(t).matches();
        if (c.equals("ES")) return ES.matcher(t).matches();
        // The PL tail may mix letters and digits, so totals are checked as well; ABCDEFG fits the
        // pattern but fails with no digits.
        if (c.equals("PL")) return PL.matcher(t).matches() && digits(t) >= 2 && letters(t) >= 2;
        return false;
    }

    /** Landskod för första matchande format, "?" för en okänd men trolig skylt, annars null. */
    static String european(String t) {
        if (t.indexOf('#') >= 0) return null;
        // Countries are tried in EU_ORDER and the first match wins, so AB12345, which fits both NO
        // and DK, is reported as NO. FR and IT are missing from the order and match only when
        // chosen as the mode.
        for (String c : EU_ORDER) if (matchesCountry(t, c)) return c;
        // The fallback needs 5 to 8 characters, one letter and two digits; X12Y34Z fits no country
        // format and gives "?".
        if (t.length() >= 5 && t.length() <= 8 && letters(t) >= 1 && digits(t) >= 2) return "?";
        return null;
    }

    private static final Pattern NO = Pattern.compile("^[A-Z]{2}\\d{4,5}$");
    private static final Pattern DK = Pattern.compile("^[A-Z]{2}\\d{5}$");
    private static final Pattern FI = Pattern.compile("^[A-Z]{3}\\d{3}$");
    private static final Pattern GB = Pattern.compile("^[A-Z]{2}\\d{2}[A-Z]{3}$");
    private static final Pattern DE = Pattern.compile("^[A-Z]{1,3}[A-Z]{1,2}\\d{1,4}[EH]?$");
    private static final Pattern[] NL = {
        Pattern.compile("^[A-Z]{2}\\d{4}$")
        , Pattern.compile("^\\d{2}[A-Z]{2}\\d{2}$")
        , Pattern.compile("^\\d{4}[A-Z]{2}$")
        , Pattern.compile("^[A-Z]{2}\\d{2}[A-Z]{2}$")
        , Pattern.compile("^\\d{2}[A-Z]{4}$")
        , Pattern.compile("^[A-Z]{4}\\d{2}$")
        , Pattern.compile("^\\d[A-Z]{3}\\d{2}$")
        , Pattern.compile("^\\d{2}[A-Z]{3}\\d$")
        , Pattern.compile("^[A-Z]{2}\\d{3}[A-Z]$")
        , Pattern.compile("^[A-Z]\\d{3}[A-Z]{2}$")
    };
    private static final Pattern FR_IT = Pattern.compile("^[A-Z]{2}\\d{3}[A-Z]{2}$");
    private static final Pattern ES = Pattern.compile("^\\d{4}[BCDFGHJKLMNPRSTVWXYZ]{3}$"); // inte AEIOU eller Q
    private static final Pattern PL = Pattern.compile("^[A-Z]{2,3}[A-Z0-9]{4,5}$");
    private static final String[] EU_ORDER = {"NO", "DK", "FI", "GB", "ES", "DE", "NL", "PL"};

    static Found check(String text, String mode, float left, float top, float right, float bottom) {
        boolean[] flags = new boolean[1];
        if (mode.equals("SE")) {
            String swe = swedish(text, flags);
            return swe != null ? new Found(swe, "SE", left, top, right, bottom, flags[0]) : null;
        }
        if (mode.equals("EU")) {
            // svensk skylt utan omtolkning först, sedan europeiska format, sist omtolkad svensk
            String swe = swedish(text, flags);
            // In EU mode, 0BC123 is not accepted here because reading it as OBC123 needs a
            // correction. It then reaches the fallback in european and is reported as 0BC123 with
            // an empty country.
            if (swe != null && !flags[0]) return new Found(swe, "SE", left, top, right, bottom, false);
            String eu = european(text);
            if (eu != null) return new Found(text, eu.equals("?") ? "" : eu, left, top, right, bottom, false);
            return swe != null ? new Found(swe, "SE", left, top, right, bottom, true) : null;
        }
        // Any other mode is used as a country code; an unknown one finds nothing.
        return matchesCountry(text, mode) ? new Found(text, mode, left, top, right, bottom, false) : null;
    }

    private static char digitOf(char c) {
        if (isDigit(c)) return c;
        if (c == 'O') return '0'; if (c == 'I') return '1'; if (c == 'S') return '5'; if (c == 'B') return '8'; if (c == 'Z') return '2';
        return 0;
    }

    static List<Found> find(List<OcrLine> all, String mode) { return find(all, mode, false); }

    /**
     * @param personal tar även med fritecknade skyltar (2-7 tecken) i läge SE och EU.
     */
    static List<Found> find(List<OcrLine> all, String mode, boolean personal) {
        List<Found> hits = new ArrayList<>();
        // Holds texts already reported; add and the personal pass both consult it, so each text is
        // found once with the box of its first occurrence.
        List<String> done = new ArrayList<>();
        List<List<OcrLine>> rows = IdText.rows(IdText.words(all));
        for (List<OcrLine> row : rows) {
            // ett till tre ord i följd på samma rad, så länge luckorna är små
            for (int from = 0; from < row.size(); from++)
                for (int span = 1; span <= 3 && from + span <= row.size(); span++) {
                    // Longer runs from this start are abandoned once the gap before the newest
                    // word exceeds 2.5 times the first word's height, e.g. 50 for words 20 high.
                    if (span > 1 && row.get(from + span - 1).l - row.get(from + span - 2).r
                            > row.get(from).h() * 2.5f) break;
                    // The joined text is normalized before checking, so the spaces between words
                    // vanish and ABC plus 123 become ABC123.
                    OcrLine now = IdText.union(row, from, from + span);
                    add(hits, done, normalize(now.text), mode, now);
                }
        }
        // Whole lines come after the word runs, so a plate already found from words keeps its
        // word-based box.
        for (OcrLine line : all) {
            if (line != null && line.text != null) add(hits, done, normalize(line.text), mode, line);
        }
        // två korta rader ovanför varandra (skylt i två rader)
        for (int r = 0; r + 1 < rows.size(); r++) {
            List<OcrLine> top = rows.get(r), bottom = rows.get(r + 1);
            // Each row is paired only with the next one, and only when both have at most three
            // words.
            if (top.size() > 3 || bottom.size() > 3) continue;
            OcrLine above = IdText.union(top, 0, top.size()), below = IdText.union(bottom, 0, bottom.size());
            // The combined box runs from the upper row's top to the lower row's bottom and spans
            // the wider extent of the two.
            if (stacked(above, below))
                add(hits, done, normalize(above.text + " " + below.text), mode,
                        new OcrLine(above.text + " " + below.text, Math.min(above.l, below.l),
                                above.t, Math.max(above.r, below.r), below.b));
        }
        // fritecknade skyltar
        if (personal && (mode.equals("SE") || mode.equals("EU"))) for (OcrLine line : all) {
            if (line == null || line.text == null || line.r <= line.l) continue;
            String raw = line.text.trim();
            int spaces = 0;
            for (int i = 0; i < raw.length(); i++) if (raw.charAt(i) == ' ') spaces++;
            // The length comparison rejects text that lost any character other than spaces and
            // hyphens, e.g. "AB.12" normalizes to AB12 but is five characters without spaces and
            // hyphens, so it is skipped. Personal finds bypass add's five-character minimum and
            // are reported as SE.
            String plate = normalize(raw);
            // högst ett mellanslag och inga andra tecken än mellanslag och streck bortfiltrerade
            if (spaces <= 1 && plate.length() >= 2 && plate.length() <= 7
                    && plate.indexOf('#') < 0 && letters(plate) >= 1
                    && plate.length() == raw.replace(" ", "").replace("-", "").length()
                    && !done.contains(plate)) {
                done.add(plate);
                hits.add(new Found(plate, "SE", line.l, line.t, line.r, line.b, false, true));
            }
        }
        // Finds come in pass order: word runs, whole lines, stacked rows, then personal plates.
        return hits;
    }

    /** Ligger raderna tätt under varandra, med liknande bredd och centrerade över varandra? */
    static boolean stacked(OcrLine top, OcrLine bottom) {
        // h is the taller of the two heights, and the gap may range from an overlap of 0.3h to a
        // space of 0.9h, e.g. from -6 to 18 when h is 20.
        float h = Math.max(top.h(), bottom.h());
        float gap = bottom.t - top.b;
        if (h <= 0 || gap < -0.3f * h || gap > 0.9f * h) return false;
        float width1 = top.r - top.l, width2 = bottom.r - bottom.l;
        // The narrower row must be at least 40 % as wide as the wider, and their cx values may
        // differ by at most 35 % of the wider width; a zero or negative width fails.
        return width1 > 0 && width2 > 0 && Math.min(width1, width2) / Math.max(width1, width2) >= 0.4f
                && Math.abs(top.cx() - bottom.cx()) <= 0.35f * Math.max(width1, width2);
    }

    private static void add(List<Found> hits, List<String> done, String text, String mode, OcrLine line) {
        // Texts outside 5 to 9 characters are never checked, so a shorter match such as the
        // three-character DE text AB1 is not reported from these passes.
        if (text.length() < 5 || text.length() > 9) return;
        Found found = check(text, mode, line.l, line.t, line.r, line.b);
        // Duplicates are judged on the checked text, so in SE mode both 0BC123 and OBC123 lead to
        // the single find OBC123.
        if (found != null && !done.contains(found.text)) {
            done.add(found.text);
            hits.add(found);
        }
    }

    /** Bästa fyndet: ej fritecknad före fritecknad, ej omtolkad före omtolkad, sedan störst yta. */
    static Found best(List<Found> found) {
        // An empty list gives null. A later find replaces the current best when it ranks higher,
        // and among equal kinds only a strictly larger area replaces it, so the first of equal
        // areas stays.
        Found best = null;
        for (Found f : found) {
            if (best == null) { best = f; continue; }
            if (!best.personal && f.personal) continue;
            if (best.personal == f.personal) {
                if (!best.fixed && f.fixed) continue;
                if (best.fixed == f.fixed && !(f.area() > best.area())) continue;
            }
            best = f;
        }
        return best;
    }
}
