package com.lannelix.rapscan;

import com.lannelix.decoder.Gs1;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pure-Java core behind the GS1 table panel: a bounded map of bracketed forms for pushed
 * barcodes, element titling with value decoding (decimal, dates), and the plain-text copy
 * form. The Android wiring lives in {@link Gs1View}.
 */
final class Gs1Info {

    /** Common application identifiers and their titles. */
    private static final String[][] TITLES = {
        {"00","SSCC"}, {"01","GTIN"}, {"02","Contained GTIN"},
        {"10","Batch / lot"}, {"11","Production date"}, {"12","Due date"}, {"13","Packaging date"},
        {"15","Best before"}, {"16","Sell by"}, {"17","Use by"},
        {"20","Variant"}, {"21","Serial number"}, {"22","Consumer product variant"},
        {"30","Count"}, {"37","Count"},
        {"240","Additional ID"}, {"241","Customer part number"}, {"242","Made-to-order variation"},
        {"250","Secondary serial number"},
        {"400","Order number"}, {"401","Consignment number"}, {"402","Shipment number"},
        {"410","Ship to location"}, {"411","Bill to location"}, {"414","Location"},
        {"420","Ship to postcode"}, {"421","Ship to postcode"}, {"422","Country of origin"},
        {"7003","Expiry time"},
        {"8003","Returnable asset"}, {"8004","Asset ID"}, {"8200","Product URL"},
    };
    /** Date AIs (YYMMDD). */
    private static final String DATES = ",11,12,13,15,16,17,4326,7006,";
    /** Date-time AIs (YYMMDDHHmm). */
    private static final String DATES_TIME = ",4324,4325,7003,7011,";

    /**
     * Bracketed forms of pushed barcodes keyed by (symbology, text), bounded to KEEP entries
     * with the eldest dropped first.
     */
    private static final int KEEP = 200;
    /**
     * This map is shared by all callers and guarded by the class lock in note and bracketed. It is
     * insertion-ordered, so re-noting a key does not protect it from eviction.
     */
    private static final LinkedHashMap<String, String> SEEN =
            new LinkedHashMap<String, String>() {
                @Override protected boolean removeEldestEntry(Map.Entry<String, String> e) {
                    return size() > KEEP;
                }
            };

    static String key(String sym, String text) {
        // A null and an empty symbology map to the same key.
        return (sym == null ? "" : sym) + ":" + (text == null ? "" : text);
    }

    /** Remember a pushed barcode's bracketed form so the result row can use it. */
    static synchronized void note(String sym, String text, String bracketed) {
        // Null text and null or empty bracketed forms are not stored.
        if (bracketed == null || bracketed.length() == 0 || text == null) return;
        SEEN.put(key(sym, text), bracketed);
    }

    static synchronized String bracketed(String sym, String text) {
        return SEEN.get(key(sym, text));
    }

    /** Resolved GS1 element. */
    static final class Row {
        String ai;      // application identifier (e.g. "01")
        String title;   // subtitle (e.g. "GTIN")
        String value;   // interpreted value (dates formatted, decimal applied, unit appended)
        String raw;     // raw value as in the element string
    }

    /**
     * The AI elements of a result for the GS1 panel. A non-empty bracketed text is parsed
     * instead of text; otherwise text is only parsed when it looks like GS1. Empty when the
     * parse fails or is invalid. The year for two-digit dates is passed in.
     */
    static java.util.List<Row> rows(String text, String symbology,
                                    String bracketed, int currentYear) {
        java.util.ArrayList<Row> out = new java.util.ArrayList<Row>();
        // Gs1View passes the noted bracketed form here, so that form is parsed rather than the raw
        // text.
        String src = bracketed != null && bracketed.length() > 0 ? bracketed : text;
        if (src == null) return out;
        // Shape check: a GS separator, a symbology identifier, a bracketed form or a URL.
        if (bracketed == null || bracketed.length() == 0) {
            String lc = src.toLowerCase(java.util.Locale.ROOT);
            // Char 29 is the ASCII group separator (GS). `indexOf(')') > 1` needs at least one
            // character between "(" and ")".
            if (src.indexOf(29) < 0 && !src.startsWith("]C1") && !src.startsWith("]d2") && !src.startsWith("]Q3")
                    && !src.startsWith("]e0") && !(src.startsWith("(") && src.indexOf(')') > 1)
                    && !lc.startsWith("https://") && !lc.startsWith("http://")) return out;
        }
        Gs1 parsed;
        // A parser exception yields an empty list, never an exception.
        try { parsed = Gs1.parse(src, symbology); } catch (RuntimeException e) { return out; }
        if (parsed == null || !parsed.isValid()) return out;
        for (Gs1.Element el : parsed.elements()) {
            Row r = new Row();
            r.ai = el.ai;
            r.raw = el.value;
            String standard = null;
            // A built-in title wins over the parser's title. Then extra stays null, so no unit is
            // appended.
            for (String[] t : TITLES) if (t[0].equals(el.ai)) standard = t[1];
            String extra = null;
            if (standard != null) r.title = standard;
            else {
                String t = el.title == null ? "" : el.title;
                // Move a trailing parenthetical of the parser's title (e.g. a unit) into the
                // value and use the remainder as title.
                int open = t.indexOf('(');
                // Only a single parenthetical that ends the title is moved. For example, "Net
                // weight (kg)" becomes title "Net weight" with extra "kg".
                if (open > 0 && t.endsWith(")") && t.indexOf(')') == t.length() - 1) {
                    extra = t.substring(open + 1, t.length() - 1);
                    t = t.substring(0, open).trim();
                }
                // sentence lowercases all but the first letter, so acronyms in parser titles are
                // lowered.
                r.title = t.length() == 0 ? "AI " + el.ai : sentence(t);
            }
            // Value: dates as YYYY-MM[-DD] (plus HH:mm), decimals with the moved parenthetical appended.
            String v = el.value;
            // The commas stop "1" from matching inside "11". A date AI of the wrong length keeps
            // its raw value.
            if (DATES.contains("," + el.ai + ",") && v.length() == 6) v = date(v, currentYear);
            else if (DATES_TIME.contains("," + el.ai + ",") && v.length() == 10)
                v = date(v.substring(0, 6), currentYear) + " " + v.substring(6, 8) + ":" + v.substring(8, 10);
            else if (el.decimal != null) v = el.decimal + (extra == null ? "" : (" " + extra));
            r.value = v;
            out.add(r);
        }
        return out;
    }
    static String sentence(String s) {
        String t = s.toLowerCase(java.util.Locale.ROOT);
        return t.length() == 0 ? t : (Character.toUpperCase(t.charAt(0)) + t.substring(1));
    }

    /** GS1 YY → year within 50 years of currentYear; day 00 is omitted. */
    static String date(String yymmdd, int currentYear) {
        // Throws NumberFormatException on non-digit year or month characters.
        int yy = Integer.parseInt(yymmdd.substring(0, 2));
        int mm = yymmdd.substring(2, 4).equals("00") ? 0 : Integer.parseInt(yymmdd.substring(2, 4));
        String dd = yymmdd.substring(4, 6);
        int cc = (currentYear / 100) * 100;
        int year = cc + yy;
        int cur2 = currentYear % 100;
        // With currentYear 2025: yy 80 gives 2080, which is 55 ahead, so it becomes 1980. yy 74
        // gives 2074. With 2090, yy 30 is 60 behind, so it becomes 2130.
        if (yy - cur2 >= 51) year -= 100;
        else if (yy - cur2 <= -50) year += 100;
        String mstr = String.format(java.util.Locale.ROOT, "%02d", mm);
        // "250300" gives "2025-03", because day 00 means no day.
        return dd.equals("00") ? (year + "-" + mstr) : (year + "-" + mstr + "-" + dd);
    }

    /** Plain-text form for clipboard ("Title: Value" per line). */
    static String tableText(java.util.List<Row> rows) {
        StringBuilder sb = new StringBuilder();
        for (Row r : rows) {
            if (sb.length() > 0) sb.append('\n');
            sb.append(r.title).append(": ").append(r.value);
        }
        return sb.toString();
    }

    private Gs1Info() {}
}
