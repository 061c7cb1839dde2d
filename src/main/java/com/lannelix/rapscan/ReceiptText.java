package com.lannelix.rapscan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text primitives for receipts and invoices: OCR lines grouped into tokenised rows, and the
 * dates, times and amounts found in a text. No Android dependency.
 */
final class ReceiptText {
    private ReceiptText() {}

    /** One word of a row. */
    static final class Tok {
        /** As read, and with misread letters of a number turned into digits. */
        String text, fixed;
        /** ReceiptTables.canon of the text. */
        String key;
        /** Start and end (exclusive) of the fixed text in the row's text. */
        int off, end;
        float l, t, r, b;
        /** The word's quad, or null. */
        float[] q;
        /** A wide gap, or a new OCR line, lies before this word. */
        boolean wideGap;
    }

    /** A number: cents of its magnitude (a percent counts 25 % as 2500). */
    static final class Amt {
        long cents;
        boolean pct, neg, dec;
        /** Offset of the number (its sign included) in the text. */
        int start;
    }

    static final class DateHit {
        String iso;
        int start, end;
        /** Day and month could be the other way round. */
        boolean ambiguous;
    }

    static final class TimeHit {
        /** "HH:MM". */
        String hhmm;
        int start;
    }

    /** One printed text row: the OCR lines at one height, left to right. */
    static final class Row {
        /** The fixed token texts joined with single spaces; offsets point into it. */
        String text;
        final List<Tok> toks = new ArrayList<>();
        /** Keys of the word tokens (those with a letter) and their token indexes. */
        final List<String> kwKeys = new ArrayList<>();
        final List<Integer> kwTok = new ArrayList<>();
        /** Tallest line height and mean centre y. */
        float h, y;
        /** Position in the row list. */
        int index;
        private final List<String> lines = new ArrayList<>();
        private List<Amt> amounts, numbers;

        /** Whether any of the compiled phrases stands in the row. */
        boolean has(String[][] phrases) {
            return find(phrases) != null;
        }

        /** Token range [start, end) of the first phrase found, or null. */
        int[] find(String[][] phrases) {
            for (int k = 0; k < kwKeys.size(); k++) {
                for (String[] p : phrases) {
                    int m = 0;
                    while (m < p.length && k + m < kwKeys.size() && keyMatch(kwKeys.get(k + m), p[m])) m++;
                    if (m == p.length && m > 0) return new int[]{kwTok.get(k), kwTok.get(k + m - 1) + 1};
                }
            }
            return null;
        }

        boolean hasLetters(int n) {
            int c = 0;
            for (int i = 0; i < text.length(); i++) if (Character.isLetter(text.charAt(i))) c++;
            return c >= n;
        }

        /** Money amounts: decimals and percents. */
        List<Amt> amounts() {
            if (amounts == null) amounts = ReceiptText.amounts(text, false);
            return amounts;
        }

        /** Every number, plain ones too. */
        List<Amt> numbers() {
            if (numbers == null) numbers = ReceiptText.amounts(text, true);
            return numbers;
        }

        /** The OCR lines as read, joined by tabs. */
        String original() {
            return String.join("\t", lines);
        }

        /** The tokens as read, joined by single spaces. */
        String display() {
            StringBuilder sb = new StringBuilder();
            for (Tok tk : toks) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(tk.text);
            }
            return sb.toString();
        }

        String folded() {
            return ReceiptTables.fold(display());
        }

        /** Text offset where the tokens before index tokEnd end. */
        int endOffset(int tokEnd) {
            return tokEnd <= 0 ? 0 : toks.get(Math.min(tokEnd, toks.size()) - 1).end;
        }

        /** Index of the token holding the text offset. */
        int tokAt(int offset) {
            int i = 0;
            while (i + 1 < toks.size() && toks.get(i + 1).off <= offset) i++;
            return i;
        }
    }

    static List<OcrLine> flatten(List<OcrLine> lines) {
        return LabelMath.flatten(lines);
    }

    /** Lines whose centres lie within half a line height form one row; rows run top to bottom. */
    static List<Row> rows(List<OcrLine> lines) {
        List<OcrLine> sorted = new ArrayList<>();
        for (OcrLine line : lines) if (line != null && line.text != null && !line.text.trim().isEmpty()) sorted.add(line);
        Collections.sort(sorted, (a, b) -> Float.compare(a.cy(), b.cy()));
        List<List<OcrLine>> groups = new ArrayList<>();
        float cy = 0, h = 0, sum = 0;
        for (OcrLine line : sorted) {
            List<OcrLine> g = groups.isEmpty() ? null : groups.get(groups.size() - 1);
            if (g == null || Math.abs(line.cy() - cy) > Math.min(h, line.h()) * 0.5f) {
                g = new ArrayList<>();
                groups.add(g);
                h = line.h();
                sum = 0;
            }
            g.add(line);
            h = Math.max(h, line.h());
            sum += line.cy();
            cy = sum / g.size();
        }
        List<Row> rows = new ArrayList<>();
        for (List<OcrLine> g : groups) {
            Collections.sort(g, (a, b) -> Float.compare(a.l, b.l));
            Row row = new Row();
            row.index = rows.size();
            for (OcrLine line : g) {
                row.lines.add(line.text);
                row.h = Math.max(row.h, line.h());
                row.y += line.cy() / g.size();
                boolean first = true;
                for (Tok tk : tokens(line)) {
                    tk.wideGap = first && !row.toks.isEmpty();
                    first = false;
                    row.toks.add(tk);
                }
            }
            StringBuilder sb = new StringBuilder();
            for (int k = 0; k < row.toks.size(); k++) {
                Tok tk = row.toks.get(k);
                if (k > 0) {
                    if (tk.l - row.toks.get(k - 1).r > row.h) tk.wideGap = true;
                    sb.append(' ');
                }
                tk.off = sb.length();
                sb.append(tk.fixed);
                tk.end = sb.length();
                tk.key = ReceiptTables.canon(tk.text);
                if (tk.fixed.matches(".*\\p{L}.*")) {
                    row.kwKeys.add(tk.key);
                    row.kwTok.add(k);
                }
            }
            row.text = sb.toString();
            rows.add(row);
        }
        return rows;
    }

    private static final Pattern WORD = Pattern.compile("\\S+");

    /** The line's words; without word boxes its text is split at spaces and the box shared out. */
    private static List<Tok> tokens(OcrLine line) {
        List<Tok> out = new ArrayList<>();
        if (!line.words.isEmpty()) {
            for (OcrLine w : line.words) {
                if (w.text.trim().isEmpty()) continue;
                out.add(tok(w.text.trim(), w.l, w.t, w.r, w.b, w.q));
            }
            return out;
        }
        String s = line.text;
        Matcher m = WORD.matcher(s);
        while (m.find()) {
            float a = (float) m.start() / s.length(), e = (float) m.end() / s.length();
            out.add(tok(m.group(), line.l + (line.r - line.l) * a, line.t, line.l + (line.r - line.l) * e, line.b,
                    OcrLine.sub(line.q, a, e)));
        }
        return out;
    }

    private static final Pattern NUMBERISH = Pattern.compile("[-+\u2212]?\\d[\\d.,:;/%\\-" + PayCheck.LETTERS + "]*");

    private static Tok tok(String text, float l, float t, float r, float b, float[] q) {
        Tok tk = new Tok();
        tk.text = text;
        // A word that starts with a digit and holds only digits, number marks and letters OCR
        // prints for digits is a number: "1O5,5O" becomes "105,50".
        tk.fixed = NUMBERISH.matcher(text).matches() ? PayCheck.lettersToDigits(text) : text;
        tk.l = l;
        tk.t = t;
        tk.r = r;
        tk.b = b;
        tk.q = q;
        return tk;
    }

    /** Equal keys, or keys of five or more characters within edit distance 1. */
    static boolean keyMatch(String rowKey, String phraseWord) {
        if (rowKey.equals(phraseWord)) return true;
        return Math.min(rowKey.length(), phraseWord.length()) >= 5 && lev(rowKey, phraseWord) <= 1;
    }

    /** Levenshtein distance. */
    static int lev(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int sub = prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1);
                cur[j] = Math.min(sub, Math.min(prev[j], cur[j - 1]) + 1);
            }
            int[] t = prev;
            prev = cur;
            cur = t;
        }
        return prev[b.length()];
    }

    // ===== amounts ===================================================================

    /**
     * An optional minus, then 1.234,50 / 1,234.50 / 1 234,50 (grouped, with decimals) or up to 15
     * digits with one or two decimals, then an optional percent sign. A number never starts right
     * after a letter, a digit or a separator, and never stops before a digit or a decimal part, so
     * dates such as 16.05.2026 and weights such as 0,535 give none.
     */
    private static final Pattern NUM = Pattern.compile("(?<![\\p{L}\\d])([-\u2212])?(?<![\\d.,])"
            + "(\\d{1,3}(?:\\.\\d{3})+(?=,\\d{2})|\\d{1,3}(?:,\\d{3})+(?=\\.\\d{2})|\\d{1,3}(?: \\d{3})+(?=[.,]\\d{2})|\\d{1,15})"
            + "(?:[.,](\\d{1,2}))?(?!\\d|[.,]\\d)( ?%)?");

    /** The numbers of a text in reading order: decimals and percents, and plain numbers when asked. */
    static List<Amt> amounts(String text, boolean plainNumbersToo) {
        List<Amt> out = new ArrayList<>();
        Matcher m = NUM.matcher(text);
        while (m.find()) {
            Amt a = new Amt();
            a.pct = m.group(4) != null;
            a.dec = m.group(3) != null && m.group(3).length() == 2;
            if (!plainNumbersToo && !a.pct && !a.dec) continue;
            a.neg = m.group(1) != null;
            a.cents = cents(m.group(2), m.group(3));
            a.start = m.start();
            out.add(a);
        }
        return out;
    }

    /** Cents of whole digits (separators dropped) and a decimal part, which may be null. */
    private static long cents(String whole, String frac) {
        String w = whole.replaceAll("\\D", "");
        return PayCheck.cents((w.isEmpty() ? "0" : w) + (frac == null ? "" : "." + frac));
    }

    /** Cents as "1234.50" or "-3.00". */
    static String fmt(long cents) {
        long a = Math.abs(cents);
        return String.format(Locale.ROOT, "%s%d.%02d", cents < 0 ? "-" : "", a / 100, a % 100);
    }

    /** A rate without needless decimals: "25", "12.5". */
    static String rateText(double rate) {
        return BigDecimal.valueOf(Math.rint(rate * 100) / 100).stripTrailingZeros().toPlainString();
    }

    private static final Pattern TYPED_AMOUNT = Pattern.compile("([-+]?)([\\d.,]*?)(?:[.,](\\d{1,2}))?-?");

    /**
     * A typed amount in fmt's form, or null. Spaces and apostrophes are dropped, a trailing minus
     * is ignored, and the last "." or "," counts as decimal point when one or two digits follow.
     */
    static String normalizeAmountInput(String s) {
        Matcher g = TYPED_AMOUNT.matcher(s.replaceAll("[\\s\u00a0']", ""));
        if (!g.matches() || !g.group().matches(".*\\d.*")) return null;
        long c = cents(g.group(2), g.group(3));
        return fmt(g.group(1).equals("-") ? -c : c);
    }

    // ===== dates and times ================================================================

    private static final String MONTH = "(\\p{L}{3,})\\.?";
    /** Year first, day first, day + month name + year, month name + day + year. */
    private static final Pattern YMD = Pattern.compile("(?<!\\d)(\\d{4})([-./])(\\d{1,2})\\2(\\d{1,2})(?!\\d)");
    private static final Pattern DMY = Pattern.compile("(?<![\\d.])(\\d{1,2})([-./])(\\d{1,2})\\2(\\d{4}|\\d{2})(?!\\d)");
    private static final Pattern DMONY = Pattern.compile("(?<!\\d)(\\d{1,2})\\.? ?" + MONTH + " ?(\\d{4}|\\d{2})(?!\\d)");
    private static final Pattern MONDY = Pattern.compile("(?<!\\p{L})" + MONTH + " ?(\\d{1,2}),? ?(\\d{4})(?!\\d)");

    /**
     * Dates in a text, in reading order. Years must lie within 30 years up to the reference's
     * year; two-digit years (up to the reference's, else 19YY) are read only when loose. Day-first dates whose first part
     * cannot be a day are read month first; slashed ones where both parts could be a month are
     * ambiguous. "16-05-26" reads as 2026-05-16.
     */
    static List<DateHit> findDates(String text, String refIso, boolean loose) {
        int refYear = Integer.parseInt(refIso.substring(0, 4));
        List<DateHit> out = new ArrayList<>();
        Matcher m = YMD.matcher(text);
        while (m.find()) add(out, m, refYear, loose, m.group(1), Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)), false);
        m = DMY.matcher(text);
        while (m.find()) {
            int a = Integer.parseInt(m.group(1)), b = Integer.parseInt(m.group(3));
            boolean swap = a <= 12 && b > 12;
            boolean ambiguous = m.group(2).equals("/") && a <= 12 && b <= 12 && a != b;
            add(out, m, refYear, loose, m.group(4), swap ? a : b, swap ? b : a, ambiguous);
        }
        m = DMONY.matcher(text);
        while (m.find()) add(out, m, refYear, loose, m.group(3), ReceiptTables.month(m.group(2)), Integer.parseInt(m.group(1)), false);
        m = MONDY.matcher(text);
        while (m.find()) add(out, m, refYear, loose, m.group(3), ReceiptTables.month(m.group(1)), Integer.parseInt(m.group(2)), false);
        Collections.sort(out, (x, y) -> x.start - y.start);
        return out;
    }

    private static void add(List<DateHit> out, Matcher m, int refYear, boolean loose, String ys, int mo, int d,
                            boolean ambiguous) {
        if (ys.length() == 2 && !loose) return;
        int y = IdUtil.year(ys, true, refYear);
        if (y > refYear || y < refYear - 30 || !IdUtil.validDate(y, mo, d)) return;
        for (DateHit o : out) if (m.start() < o.end && m.end() > o.start) return;
        DateHit h = new DateHit();
        h.iso = IdUtil.iso(y, mo, d);
        h.start = m.start();
        h.end = m.end();
        h.ambiguous = ambiguous;
        out.add(h);
    }

    private static final Pattern TIME = Pattern.compile("(?<![\\d.,:])([01]?\\d|2[0-3])([:.])([0-5]\\d)(?::[0-5]\\d)?(?![\\d:]|[.,]\\d)");

    /** Times "12:34" (seconds allowed); when loose also "12.34". */
    static List<TimeHit> findTimes(String text, boolean loose) {
        List<TimeHit> out = new ArrayList<>();
        Matcher m = TIME.matcher(text);
        while (m.find()) {
            if (!loose && m.group(2).equals(".")) continue;
            TimeHit h = new TimeHit();
            h.hhmm = String.format(Locale.ROOT, "%02d:%s", Integer.parseInt(m.group(1)), m.group(3));
            h.start = m.start();
            out.add(h);
        }
        return out;
    }

    /** Days since 1970-01-01 (proleptic Gregorian). */
    static long dayNumber(int y, int m, int d) {
        long yy = m <= 2 ? y - 1 : y;
        long era = (yy >= 0 ? yy : yy - 399) / 400;
        long yoe = yy - era * 400;
        long doy = (153L * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
        return era * 146097 + yoe * 365 + yoe / 4 - yoe / 100 + doy - 719468;
    }

    private static final Pattern TYPED_YMD = Pattern.compile("(\\d{4})[-./ ]+(\\d{1,2})[-./ ]+(\\d{1,2})");
    private static final Pattern TYPED_DMY = Pattern.compile("(\\d{1,2})[-./ ]+(\\d{1,2})(?:[-./ ]+(\\d{4}|\\d{2}))?[-./ ]*");

    /**
     * A typed date as ISO, or null: year first (YYYYMMDD too), or day first with a 2- or 4-digit
     * year or none (today's year).
     */
    static String normalizeDateInput(String typed, String todayIso) {
        String t = typed.trim().replaceFirst("^(\\d{4})(\\d{2})(\\d{2})$", "$1-$2-$3");
        Matcher g = TYPED_YMD.matcher(t);
        boolean ymd = g.matches();
        if (!ymd && !(g = TYPED_DMY.matcher(t)).matches()) return null;
        String ys = ymd ? g.group(1) : g.group(3) != null ? g.group(3) : todayIso.substring(0, 4);
        int y = IdUtil.year(ys, false, 0);
        int m = Integer.parseInt(g.group(2)), d = Integer.parseInt(g.group(ymd ? 3 : 1));
        return IdUtil.validDate(y, m, d) ? IdUtil.iso(y, m, d) : null;
    }

    private static final Pattern TYPED_TIME = Pattern.compile("\\D*?(\\d{1,2})(?:[:.h ]?(\\d{2}))?(?::\\d{2})?\\D*");

    /** A typed time as "HH:MM", or null: "9", "932", "14.32", "kl 14:32". */
    static String normalizeTimeInput(String s) {
        Matcher g = TYPED_TIME.matcher(s.trim());
        if (!g.matches()) return null;
        int h = Integer.parseInt(g.group(1)), m = g.group(2) == null ? 0 : Integer.parseInt(g.group(2));
        return h <= 23 && m <= 59 ? String.format(Locale.ROOT, "%02d:%02d", h, m) : null;
    }
}
