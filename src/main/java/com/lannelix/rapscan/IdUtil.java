package com.lannelix.rapscan;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure ID-document field logic: dates, Swedish personnummer and letter folding. No Android
 * dependency. Dates are read as 2026-04-09, as 09.04.2026, or with a three-letter Swedish or
 * English month name such as 09 APR 2026.
 */
final class IdUtil {
    private IdUtil() {}

    // --- dates -------------------------------------------------------------

    private static final Pattern YMD = Pattern.compile(
            "(?<!\\d)(\\d{4})\\s*[-./ ]\\s*(\\d{1,2})\\s*[-./ ]\\s*(\\d{1,2})(?!\\d)");
    /**
     * Day first, then month, then a two- or four-digit year; commas and semicolons also count as
     * separators. The lookarounds stop a match from starting or ending inside a longer run of
     * digits.
     */
    private static final Pattern DMY = Pattern.compile(
            "(?<!\\d)(\\d{1,2})\\s*[-./,; ]\\s*(\\d{1,2})\\s*[-./,; ]\\s*(\\d{4}|\\d{2})(?!\\d)");
    /**
     * An optional second month name after a slash is accepted and ignored, so only the first name
     * sets the month.
     */
    private static final Pattern DMONY = Pattern.compile(
            "(?<!\\d)(\\d{1,2})\\s*([A-Za-z]{3})(?:\\s*/\\s*[A-Za-z]{3})?\\.?\\s*(\\d{4}|\\d{2})(?!\\d)");

    private static final String[] MONTHS_SV = {"JAN", "FEB", "MAR", "APR", "MAJ", "JUN", "JUL", "AUG", "SEP", "OKT", "NOV", "DEC"};
    private static final String[] MONTHS_EN = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};

    /** Whether year/month/day form a real calendar date within sane document limits. */
    static boolean validDate(int y, int m, int d) {
        // Years outside 1850 to 2200 are rejected even when the calendar date exists.
        if (y < 1850 || y > 2200 || m < 1 || m > 12 || d < 1) return false;
        int[] days = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        int max = days[m - 1];
        // Century years are leap years only when divisible by 400: February 1900 has 28 days,
        // February 2000 has 29.
        if (m == 2 && (y % 4 == 0 && (y % 100 != 0 || y % 400 == 0))) max = 29; // leap year
        return d <= max;
    }

    /**
     * Locale.ROOT keeps the digits ASCII, and zero padding makes these strings sort
     * chronologically, which before relies on.
     */
    static String iso(int y, int m, int d) {
        return String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d);
    }

    /**
     * Expands a year field. Four-digit years are taken as they are. With {@code past} set, for a
     * date that lies behind such as a birth date, a two-digit year above the last two digits of
     * {@code currentYear} is 19YY and any other is 20YY; without it a two-digit year is always
     * 20YY.
     */
    static int year(String s, boolean past, int currentYear) {
        int v = Integer.parseInt(s);
        if (s.length() == 4) return v;
        // With currentYear 2026, "26" gives 2026 and "27" gives 1927.
        if (past) return v > currentYear % 100 ? 1900 + v : 2000 + v;
        return 2000 + v;
    }

    /**
     * A normalized date plus the start and end offsets of its match in the searched text; end is
     * exclusive.
     */
    static final class Found {
        final String iso;
        final int start, end;
        Found(String iso, int start, int end) {
            this.iso = iso; this.start = start; this.end = end;
        }
    }

    /** Earliest date-looking substring in a text/field, normalized to ISO, or null. */
    static Found findDate(String s, boolean past, int currentYear) {
        if (s == null) return null;
        // The earliest start wins across the three forms. On an equal start the order YMD, DMY,
        // DMONY decides, since a later form only replaces a result that begins after its own
        // match.
        Found best = null;
        Matcher ymd = YMD.matcher(s);
        while (ymd.find()) {
            // Each group holds at most four digits, so parseInt cannot overflow.
            int y = Integer.parseInt(ymd.group(1)), m = Integer.parseInt(ymd.group(2)), d = Integer.parseInt(ymd.group(3));
            if (validDate(y, m, d)) { best = new Found(iso(y, m, d), ymd.start(), ymd.end()); break; }
        }
        Matcher dmy = DMY.matcher(s);
        while (dmy.find()) {
            if (best != null && dmy.start() >= best.start) break;
            int d = Integer.parseInt(dmy.group(1)), m = Integer.parseInt(dmy.group(2));
            int y = year(dmy.group(3), past, currentYear);
            if (validDate(y, m, d)) { best = new Found(iso(y, m, d), dmy.start(), dmy.end()); break; }
        }
        Matcher dmony = DMONY.matcher(s);
        while (dmony.find()) {
            if (best != null && dmony.start() >= best.start) break;
            int m = monthOf(dmony.group(2));
            // An unknown month name skips to the next match rather than ending the search.
            if (m < 0) continue;
            int d = Integer.parseInt(dmony.group(1));
            int y = year(dmony.group(3), past, currentYear);
            if (validDate(y, m, d)) { best = new Found(iso(y, m, d), dmony.start(), dmony.end()); break; }
        }
        return best;
    }

    private static int monthOf(String token) {
        String t = token.toUpperCase(Locale.ROOT);
        for (int i = 0; i < 12; i++) {
            // Most names are shared; MAJ and MAY, and OKT and OCT, map to the same month.
            if (MONTHS_SV[i].equals(t) || MONTHS_EN[i].equals(t)) return i + 1;
        }
        return -1;
    }

    /** Normalize any readable European date representation to ISO yyyy-MM-dd. */
    static String parseDate(String s, boolean past, int currentYear) {
        Found f = findDate(s, past, currentYear);
        return f == null ? null : f.iso;
    }

    /** True when the ISO date is already before today's ISO date (string order = chronological). */
    static boolean before(String isoDate, String isoToday) {
        // Both arguments must be zero-padded yyyy-MM-dd with four-digit years, as iso produces.
        return isoDate.compareTo(isoToday) < 0;
    }

    static String expired(String isoExpiry, String isoToday) {
        // Answers as the text "true" or "false", not as a boolean.
        return before(isoExpiry, isoToday) ? "true" : "false";
    }

    /** Luhn check over a string of decimal digits; false for empty or non-digit input. */
    static boolean luhn(String digits) {
        int len = digits.length();
        if (len == 0) return false;
        int sum = 0;
        for (int i = 0; i < len; i++) {
            int c = digits.charAt(i);
            if (c < '0' || c > '9') return false;
            int n = c - '0';
            // Every second digit counting from the right end is doubled, so the check digit never
            // is. Example: "18" doubles 1 to 2, and 2 + 8 = 10 passes.
            if ((len - 1 - i) % 2 == 1) { n *= 2; if (n > 9) n -= 9; }
            sum += n;
        }
        return sum % 10 == 0;
    }

    // --- personnummer ------------------------------------------------------

    private static final Pattern PNR = Pattern.compile(
            "(?<!\\d)(\\d{2})?(\\d{2})(\\d{2})(\\d{2})\\s*([-+]?)\\s*(\\d{4})(?!\\d)");

    /**
     * Normalize a Swedish personnummer/samordningsnummer to YYYYMMDD-NNNN, validating the date and
     * the Luhn check digit. Without a written century, a year that would lie after
     * {@code currentYear} as 20YY becomes 19YY, and a "+" separator makes it 100 years older.
     * Any text can be passed; returns null when no valid personnummer is found.
     */
    static String personnummer(String text, int currentYear) {
        if (text == null) return null;
        // Only '-' and '+' match the separator group, so the en dash and minus sign must become
        // hyphens first.
        String t = text.replace('\u2013', '-').replace('\u2212', '-'); // normalize dash glyphs
        Matcher m = PNR.matcher(t);
        // A candidate that fails the date or Luhn check moves on to the next match.
        while (m.find()) {
            String cc = m.group(1), yy = m.group(2), mm = m.group(3), dd = m.group(4);
            String sep = m.group(5), tail = m.group(6);
            int mo = Integer.parseInt(mm);
            int dRaw = Integer.parseInt(dd);
            // Example: a day field of 61 means the 1st.
            int d = dRaw > 60 ? dRaw - 60 : dRaw; // samordningsnummer: day + 60
            int year;
            // A written century is used as it stands, and the separator is then ignored.
            if (cc != null) {
                year = Integer.parseInt(cc) * 100 + Integer.parseInt(yy);
            } else {
                year = 2000 + Integer.parseInt(yy);
                // With currentYear 2026, "26" gives 2026 and "27" gives 1927. A "+" on "27" gives
                // 1827, which validDate then rejects as before 1850.
                if (year > currentYear) year = 1900 + Integer.parseInt(yy);
                if (sep.equals("+")) year -= 100;
            }
            if (!validDate(year, mo, d)) continue;
            // The check covers the ten digits YYMMDDNNNN without the century, using the raw day
            // including any +60.
            String digits = String.format(Locale.ROOT, "%02d%02d%02d", Integer.parseInt(yy), mo, dRaw) + tail;
            if (!luhn(digits)) continue; // Luhn check digit
            // The raw day is kept so a samordningsnummer stays recognizable; personnummerBirth
            // removes the 60 again.
            return String.format(Locale.ROOT, "%04d%02d%02d-%s", year, mo, dRaw, tail);
        }
        return null;
    }

    /** The birth date (YYYY-MM-DD) embedded in a normalized personnummer string. */
    static String personnummerBirth(String pnr) {
        // Expects at least eight leading digits YYYYMMDD, as personnummer returns them; shorter or
        // non-digit input throws.
        int y = Integer.parseInt(pnr.substring(0, 4));
        int m = Integer.parseInt(pnr.substring(4, 6));
        int d = Integer.parseInt(pnr.substring(6, 8));
        return iso(y, m, d > 60 ? d - 60 : d);
    }

    // --- name letters ------------------------------------------------------

    /** Uppercase A-Z plus digits only. */
    static String letters(String s) {
        return fold(s, false);
    }

    /** A-Z plus digits and single spaces. */
    static String foldSpaces(String s) {
        return fold(s, true);
    }

    /** Fold European accents to plain A-Z and drop everything else, preserving spaces optionally. */
    private static String fold(String s, boolean keepSpaces) {
        // Null folds to an empty string, never to null.
        if (s == null) return "";
        // Uppercasing first lets the cases below cover lowercase accents too; Locale.ROOT avoids
        // locale-specific case rules.
        String u = s.toUpperCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        // Starting as if after a space drops leading separators, and a run of non-letters
        // collapses into a single space.
        boolean lastSpace = true;
        for (int i = 0; i < u.length(); i++) {
            char c = u.charAt(i);
            switch (c) {
                case 'À': case 'Á': case 'Â': case 'Ã': case 'Ä': case 'Å': c = 'A'; break;
                case 'È': case 'É': case 'Ê': case 'Ë': c = 'E'; break;
                case 'Ì': case 'Í': case 'Î': case 'Ï': c = 'I'; break;
                case 'Ò': case 'Ó': case 'Ô': case 'Õ': case 'Ö': case 'Ø': c = 'O'; break;
                case 'Ù': case 'Ú': case 'Û': case 'Ü': c = 'U'; break;
                case 'Ý': c = 'Y'; break;
                case 'Ç': case 'Č': case 'Ć': c = 'C'; break;
                case 'Ž': case 'Ż': case 'Ź': c = 'Z'; break;
                case 'Š': case 'Ś': c = 'S'; break;
                case 'Ł': c = 'L'; break;
                case 'Ñ': c = 'N'; break;
                case 'Ř': c = 'R'; break;
                case 'Ě': case 'Ę': c = 'E'; break;
                case 'Ů': case 'Ű': case 'Ū': c = 'U'; break;
                case 'Ő': case 'Ō': c = 'O'; break;
                case 'Ą': c = 'A'; break;
            }
            // Letters not mapped above, such as Æ, are dropped along with punctuation.
            boolean ok = (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9');
            if (ok) { sb.append(c); lastSpace = false; }
            else if (keepSpaces && !lastSpace) { sb.append(' '); lastSpace = true; }
        }
        String out = sb.toString();
        // Trimming removes the one trailing space a final separator can leave. Example: "
        // Anna-Lena  Öberg." gives "ANNA LENA OBERG".
        return keepSpaces ? out.trim() : out;
    }
}
