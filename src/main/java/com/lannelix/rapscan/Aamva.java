package com.lannelix.rapscan;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses AAMVA driving-licence / ID-card barcode payloads (an {@code ANSI }
 * header followed by {@code DL}/{@code ID} subfiles of three-letter data
 * elements) into document fields.
 */
final class Aamva {

    private Aamva() {}

    /** Data element IDs recognised when a payload has to be split without
     *  separator characters. */
    private static final String[] IDS = {
        "DAA", "DAB", "DAC", "DAD", "DAG", "DAH", "DAI", "DAJ", "DAK", "DAQ", "DAR", "DAS", "DAT", "DAU", "DAW", "DAX", "DAY", "DAZ",
        "DBA", "DBB", "DBC", "DBD", "DBE", "DBF", "DBG", "DBH", "DBI", "DBJ", "DBK", "DBL", "DBM", "DBN", "DBO", "DBP", "DBQ", "DBR", "DBS",
        "DCA", "DCB", "DCD", "DCE", "DCF", "DCG", "DCH", "DCI", "DCJ", "DCK", "DCL", "DCM", "DCN", "DCO", "DCP", "DCQ", "DCR", "DCS", "DCT", "DCU",
        "DDA", "DDB", "DDC", "DDD", "DDE", "DDF", "DDG", "DDH", "DDI", "DDJ", "DDK", "DDL"
    };

    /** Returns parsed fields, or null if not recognisably AAMVA. */
    static LinkedHashMap<String, String> parse(String data, int format) {
        if (data == null) return null;
        int a = data.indexOf("ANSI ");
        // Payloads under 30 characters, or with "ANSI " starting after index 8, are rejected.
        if (data.length() < 30 || a < 0 || a > 8) return null;
        // Anything before the header must start with '@' or consist only of '@' and control
        // characters.
        if (a > 0 && data.charAt(0) != '@' && !isControlOrAt(data, a)) return null;
        int searchFrom = a + 5;                      // first position after "ANSI "

        // --- File header -----------------------------------------------------
        String idsText = data.length() >= a + 27 ? data.substring(a + 15, a + 17) : "";
        boolean idsNumber = isDigits(idsText);
        int entryCount = idsNumber ? Integer.parseInt(idsText) : 0;
        // Each directory entry is 10 characters after the two-digit count at a+15. For example,
        // with a = 1 and count "01", the data starts at 1 + 17 + 10 = 28.
        int dataStart = idsNumber ? a + 17 + entryCount * 10 : -1;
        // A usable entry count points past the subfile directory, whose first
        // entry names the document type; otherwise the data is searched for below.
        String docCode = "DL";
        if (dataStart < 0 || entryCount < 1 || dataStart >= data.length()) {
            dataStart = -1;
        } else {
            // The first directory entry starts with its two-letter subfile type.
            docCode = data.substring(a + 17, a + 19);
        }
        LinkedHashMap<String, String> f = dataStart < 0 ? new LinkedHashMap<String, String>() : elements(data.substring(dataStart));

        // Nothing found via the directory: start at the first DL/ID element instead.
        if (f.isEmpty()) {
            int idStart = firstElement(data, searchFrom);
            if (idStart < 0) return null;
            // The pattern matches only DL or ID, so a non-ID match keeps "DL".
            if (data.startsWith("ID", idStart)) docCode = "ID";
            f = elements(data.substring(idStart));
        }
        if (f.isEmpty()) return null;

        // --- Extract the identity block. Names can be reported only as a full
        // name in DAA, so keep that fallback. ---
        String id = f.get("DAQ"), last = f.get("DCS"), first = f.get("DAC");
        String middle = f.get("DAD");
        if (last == null && f.get("DAA") != null) {
            // The full name is split on ',' or '$'. The first part is the surname and the rest are
            // joined by spaces, so "A,B,C" gives surname "A" and given names "B C".
            String[] p = f.get("DAA").split("[,$]");
            last = p[0].trim();
            StringBuilder rest = new StringBuilder();
            for (int i = 1; i < p.length; i++) {
                if (rest.length() > 0) rest.append(' ');
                rest.append(p[i].trim());
            }
            first = rest.toString();
            // Every part after the surname is already in first, so DAD must not be appended again.
            middle = null;
        }
        // Without a document number, both names are required.
        if (id == null && (last == null || first == null)) return null;

        // Country controls USA (MMDDYYYY) vs Canada (YYYYMMDD) date ordering.
        String country = f.get("DCG") != null ? f.get("DCG").trim().toUpperCase(Locale.ROOT) : "";
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        out.put("document_type", docCode.equals("ID") ? "id_card" : "driving_licence");
        if (country.length() > 0) out.put("issuing_country", country);
        put(out, "surname", last);
        String givenNames = first == null ? "" : first;
        if (middle != null && middle.length() > 0 && !middle.equalsIgnoreCase("NONE")) {
            givenNames = givenNames.length() > 0 ? givenNames + " " + middle : middle;
        }
        put(out, "given_names", givenNames);
        String dateMode = country.equals("CAN") ? "1" : (country.equals("USA") ? "0" : "");
        put(out, "birth_date", date8(f.get("DBB"), dateMode));
        if (f.get("DBC") != null) {
            String sex = f.get("DBC").trim();
            // "1"/"M" maps to M, "2"/"F" to F, and any other non-null value to X.
            out.put("sex", sex.equals("1") || sex.equalsIgnoreCase("M") ? "M"
                         : (sex.equals("2") || sex.equalsIgnoreCase("F") ? "F" : "X"));
        }
        put(out, "document_number", id);
        put(out, "issue_date", date8(f.get("DBD"), dateMode));
        put(out, "expiry_date", date8(f.get("DBA"), dateMode));
        put(out, "categories", f.get("DCA"));
        put(out, "street", f.get("DAG"));
        put(out, "city", f.get("DAI"));
        put(out, "state", f.get("DAJ"));
        String rawPostal = f.get("DAK");
        if (rawPostal != null) {
            String postal = rawPostal.trim();
            if (postal.length() == 9 && isDigits(postal)) {
                // "123450000" becomes "12345" and "123456789" becomes "12345-6789". Other lengths
                // are kept as trimmed.
                postal = postal.endsWith("0000") ? postal.substring(0, 5) : postal.substring(0, 5) + "-" + postal.substring(5);
            }
            put(out, "postal_code", postal);
        }
        put(out, "height", height(f.get("DAU")));
        return out;
    }

    /**
     * True when the first n characters are all '@', below space, or DEL. It is true for n = 0.
     */
    private static boolean isControlOrAt(String s, int n) {
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i); if (c != '@' && c >= ' ' && c != 0x7f) return false;
        }
        return true;
    }

    private static boolean knownId(String s, int at) {
        if (at + 3 > s.length()) return false;
        String t = s.substring(at, at + 3);
        for (String id : IDS) if (id.equals(t)) return true;
        return false;
    }

    /** Parse payload as control-character-delimited elements, with a full-scan
     *  recovery over known element IDs when that yields at most one element. */
    private static LinkedHashMap<String, String> elements(String region) {
        LinkedHashMap<String, String> e = new LinkedHashMap<String, String>();
        // Runs of control characters delimit elements.
        for (String el : region.split("[\\x00-\\x1f\\x7f]+")) addElement(e, el);
        if (e.size() > 1) return e;

        LinkedHashMap<String, String> recovered = new LinkedHashMap<String, String>();
        String s = region.replaceAll("[\\x00-\\x1f\\x7f]+", "");
        int pos = 0;
        while (pos + 3 <= s.length() && (!knownId(s, pos) || s.charAt(pos) != 'D')) pos++;
        while (pos + 3 <= s.length()) {
            int keyEnd = pos + 3, valueEnd = keyEnd;
            while (valueEnd < s.length()) {
                // A known ID only ends the value when plausibleCut accepts the length so far.
                // Otherwise its letters stay part of the current value.
                if (s.charAt(valueEnd) != 'D' || !knownId(s, valueEnd) || !plausibleCut(s, pos, valueEnd)) {
                    valueEnd++;
                    continue;
                }
                break;
            }
            String key = s.substring(pos, keyEnd);
            // The first occurrence of a key wins, as in addElement.
            if (!recovered.containsKey(key)) recovered.put(key, s.substring(keyEnd, valueEnd).trim());
            pos = valueEnd;
        }
        // The recovered split wins only with strictly more elements. On a tie the delimiter split
        // is kept.
        return recovered.size() > e.size() ? recovered : e;
    }

    private static boolean plausibleCut(String s, int keyAt, int next) {
        String key = s.substring(keyAt, keyAt + 3);
        int length = next - keyAt - 3;
        if (length < 1) return false;
        if (key.equals("DBB") || key.equals("DBA") || key.equals("DBD") || key.equals("DDB")
                || key.equals("DDH") || key.equals("DDI") || key.equals("DDJ")) {
            // Date elements need at least 8 value characters before the next ID may cut them.
            return length >= 8;
        }
        return true;
    }

    private static void addElement(LinkedHashMap<String, String> e, String el) {
        // Strip the leading "DL"/"ID" file-type code only when an actual element
        // ID follows it.
        if (el.length() >= 5 && (el.startsWith("DL") || el.startsWith("ID")) && el.charAt(2) == 'D') {
            el = el.substring(2);
        }
        // Only keys of 'D' plus two uppercase letters are stored. Other pieces, such as header
        // text, are dropped.
        if (el.length() >= 3 && el.charAt(0) == 'D'
                && Character.isUpperCase(el.charAt(1)) && Character.isUpperCase(el.charAt(2))) {
            String key = el.substring(0, 3);
            if (!e.containsKey(key)) e.put(key, el.substring(3).trim());
        }
    }

    private static void put(LinkedHashMap<String, String> o, String k, String v) {
        // Blank values are omitted and kept values are trimmed.
        if (v != null && v.trim().length() > 0) o.put(k, v.trim());
    }

    private static boolean isDigits(String s) {
        if (s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
        return true;
    }

    private static int firstElement(String s, int from) {
        Matcher m = Pattern.compile("(DL|ID)D[A-Z]{2}").matcher(s);
        return m.find(from) ? m.start() : -1;
    }

    /** Reads an 8-digit date as "MMDDYYYY" or "YYYYMMDD"; dateMode "1" tries
     *  YYYYMMDD first, anything else MMDDYYYY first. Returns ISO "YYYY-MM-DD"
     *  or null when it doesn't parse as a real date. */
    static String date8(String s, String dateMode) {
        if (s == null || s.trim().length() != 8 || !isDigits(s.trim())) return null;
        String t = s.trim();
        // Both readings are parsed. For example, "01021990" gives 1990-01-02 as month-first, while
        // the year-first reading (month 19) is left to IdUtil.validDate to reject.
        String maybeUsa = tryDate(Integer.parseInt(t.substring(4)), Integer.parseInt(t.substring(0, 2)), Integer.parseInt(t.substring(2, 4)));
        String maybeCanada = tryDate(Integer.parseInt(t.substring(0, 4)), Integer.parseInt(t.substring(4, 6)), Integer.parseInt(t.substring(6)));
        // The other reading is used only when the preferred one is null. An empty dateMode behaves
        // like "0".
        if (dateMode.equals("1")) return maybeCanada != null ? maybeCanada : maybeUsa;
        if (dateMode.equals("0")) return maybeUsa != null ? maybeUsa : maybeCanada;
        return maybeUsa != null ? maybeUsa : maybeCanada;
    }

    private static String tryDate(int y, int m, int d) {
        return IdUtil.validDate(y, m, d) ? IdUtil.iso(y, m, d) : null;
    }

    /** "067IN" -> "170 cm" etc. (heights are inches with an "IN" suffix
     *  or centimetres with "CM"). */
    private static String height(String s) {
        if (s == null) return null;
        s = s.trim().toUpperCase(Locale.ROOT);
        try {
            // "067IN" gives 67 × 2.54 = 170.18, which becomes "170 cm". A non-numeric value gives
            // null.
            if (s.endsWith("IN")) return Math.round(Integer.parseInt(s.substring(0, s.length() - 2).trim()) * 2.54f) + " cm";
            if (s.endsWith("CM")) return Integer.parseInt(s.substring(0, s.length() - 2).trim()) + " cm";
        } catch (NumberFormatException ignored) {}
        return null;
    }
}
