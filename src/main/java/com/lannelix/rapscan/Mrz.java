/*
 * Recovers structured identity fields from OCR text of a travel document's coded zone. parse sorts
 * recognized lines by cy(), splits and normalizes them, and hands the surviving strings to
 * parseStrings. parseStrings slides a window over them, trying the three-line TD1 layout first,
 * then the two-line visa, TD3 and TD2 layouts. Each layout fits its lines to a fixed width and
 * reads fields by position, swapping look-alike letters and digits, and accepts only when every
 * check digit matches. The first layout that passes yields a Parsed with a kind and a field map;
 * all shared state is static and read-only.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

final class Mrz {

    /**
     * Every layout method puts exactly these keys, in this order, into its result map.
     */
    static final String[] FIELDS = {
        "document_type", "issuing_country", "surname", "given_names", "document_number",
        "nationality", "birth_date", "expiry_date", "sex", "personal_number", "mrz",
    };
    /**
     * Check-digit weights, applied cyclically by character position: 7, 3, 1, 7, 3, 1, and so on.
     */
    private static final int[] W = {7, 3, 1};

    private Mrz() {
    }

    /** Uppercase, keep only MRZ glyphs, and map filler-lookalikes to '<'. */
    static String normalizeLine(String raw) {
        if (raw == null) return "";
        String s = raw.toUpperCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A-Z, 0-9 and '<' pass through, and bracket- or angle-like characters become '<', so
            // a misread filler still holds its position and later fields stay aligned.
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '<') {
                b.append(c);
            } else if (c == '«' || c == '‹' || c == '〈' || c == '\u2329' || c == '('
                    || c == '[' || c == '{' || c == '≤' || c == '≺') {
                b.append('<');
            }
            // Other characters (spaces, commas, ...) are dropped.
        }
        // Runs of three or more identical K, C, E or S are treated as
        // misread filler and replaced with '<'.
        int n = b.length();
        // Example: "ABKKKKD" becomes "AB<<<<D", while "KKD" is left alone. After a run is
        // replaced, i already equals j, so the continue resumes right after it; a shorter run is
        // skipped whole by i = j.
        for (int i = 0; i < n; ) {
            char c = b.charAt(i);
            if (c == 'K' || c == 'C' || c == 'E' || c == 'S') {
                int j = i;
                while (j < n && b.charAt(j) == c) j++;
                if (j - i >= 3) {
                    while (i < j) b.setCharAt(i++, '<');
                    continue;
                }
                i = j;
            } else {
                i++;
            }
        }
        return b.toString();
    }

    // ---- Structural repair helpers -------------------------------------

    private static String fit(String s, int n) {
        // Brings a line to exactly n characters or returns null. A line up to six short is padded
        // with '<', so 38 characters reach 44 but 37 do not. A longer line passes only if its
        // excess is all trailing '<': 46 characters ending in "<<" are cut to 44, but ending in
        // "X<" they fail.
        if (s.length() == n) return s;
        if (s.length() < n) return n - s.length() <= 6 ? pad(s, n) : null;
        int e = s.length();
        while (e > n && s.charAt(e - 1) == '<') e--;
        return e == n ? s.substring(0, e) : null;
    }

    private static String pad(String s, int n) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < n) b.append('<');
        return b.toString();
    }

    /**
     * Reads s[a, b) as digits after mapping look-alike letters (O to 0, B to 8, and so on). '<' is
     * kept only when fillerOk, and any other character makes the whole field null, which every
     * layout treats as no match.
     */
    private static String digits(String s, int a, int b, boolean fillerOk) {
        StringBuilder out = new StringBuilder();
        for (int i = a; i < b; i++) {
            char c = toDigit(s.charAt(i));
            if (c == '<' && fillerOk) {
                out.append(c);
            } else if (c >= '0' && c <= '9') {
                out.append(c);
            } else {
                return null;
            }
        }
        return out.toString();
    }

    /**
     * Reads s[a, b) as letters or '<' after mapping look-alike digits (0 to O, 5 to S, and so on);
     * any other character yields null.
     */
    private static String letters(String s, int a, int b) {
        StringBuilder out = new StringBuilder();
        for (int i = a; i < b; i++) {
            char c = toLetter(s.charAt(i));
            if (c == '<' || (c >= 'A' && c <= 'Z')) {
                out.append(c);
            } else {
                return null;
            }
        }
        return out.toString();
    }

    /**
     * Weighted sum of character values modulo 10, returned as a digit char, or '?' when some
     * character has no value. Example: "520727" gives 5*7+2*3+0*1+7*7+2*3+7*1 = 103, so '3'; a
     * letter such as 'A' counts as 10.
     */
    static char checkDigit(String value) {
        int total = 0;
        for (int i = 0; i < value.length(); i++) {
            int v = value(value.charAt(i));
            if (v < 0) return '?';
            total += v * W[i % 3];
        }
        return (char) ('0' + (total % 10));
    }

    private static boolean checkOk(String value, char check) {
        char c = checkDigit(value);
        if (c == '?') return false;
        // A '<' in the check position is accepted only for an all-filler field, whose sum is
        // always 0.
        return check == c || (check == '<' && c == '0' && allFiller(value));
    }

    private static boolean allFiller(String s) {
        for (int i = 0; i < s.length(); i++) if (s.charAt(i) != '<') return false;
        return true;
    }

    /**
     * Returns the field unchanged when its check digit matches and null otherwise, so a null
     * result stands for a checksum failure.
     */
    private static String resolve(String value, char check) {
        return checkOk(value, check) ? value : null;
    }

    /**
     * Drops trailing filler, turns the remaining '<' into spaces and trims, so "JOHN<PAUL<<<"
     * becomes "JOHN PAUL".
     */
    private static String strip(String s) {
        int e = s.length();
        while (e > 0 && s.charAt(e - 1) == '<') e--;
        return s.substring(0, e).replace('<', ' ').trim();
    }

    /**
     * Removes every '<': "D<<" becomes "D", and an all-filler field becomes empty.
     */
    private static String code(String s) {
        return s.replace("<", "");
    }

    /**
     * Builds a yyyy-MM-dd date from YYMMDD. parseInt cannot fail here, because callers pass only
     * strings that digits() accepted without filler. Month must be 1 to 12 and day 1 to 31, with
     * no per-month limit. With now = 2024, a birth year of 85 becomes 1985 and 24 or 12 becomes
     * 2024 or 2012, while expiry years always land in 2000 to 2099.
     */
    private static String date(String yymmdd, boolean birth, int now) {
        int yy = Integer.parseInt(yymmdd.substring(0, 2));
        int mm = Integer.parseInt(yymmdd.substring(2, 4));
        int dd = Integer.parseInt(yymmdd.substring(4, 6));
        if (mm < 1 || mm > 12 || dd < 1 || dd > 31) return null;
        int current = now % 100;
        int year = (birth && yy > current) ? 1900 + yy : 2000 + yy;
        return String.format(Locale.ROOT, "%04d-%02d-%02d", year, mm, dd);
    }

    private static String sex(char s) {
        // Look-alike digits are mapped first; anything other than M or F, including filler '<',
        // becomes "X".
        s = toLetter(s);
        return s == 'M' || s == 'F' ? String.valueOf(s) : "X";
    }

    /** Splits the name field at the first "<<" into surname and given names;
     *  without one, the whole field is the surname. */
    private static void names(String name, LinkedHashMap<String, String> out) {
        String surname, given;
        // Example: "SMITH<<JOHN<PAUL<<<" gives surname "SMITH" and given names "JOHN PAUL".
        int i = name.indexOf("<<");
        if (i >= 0) {
            surname = name.substring(0, i);
            given = name.substring(i + 2);
        } else {
            surname = name;
            given = "";
        }
        out.put("surname", strip(surname));
        out.put("given_names", strip(given));
    }

    // ---- Format layouts ---------------------------------------------------

    private static Parsed td3(String raw1, String raw2, int now) {
        String l1 = fit(raw1, 44), l2 = fit(raw2, 44);
        if (l1 == null || l2 == null) return null;

        String documentType = letters(l1, 0, 2);
        String country = letters(l1, 2, 5);
        String name = letters(l1, 5, 44);
        String nationality = letters(l2, 10, 13);
        String sex = letters(l2, 20, 21);
        String birth = digits(l2, 13, 19, false);
        String expiry = digits(l2, 21, 27, false);
        String cDoc = digits(l2, 9, 10, false);
        String cBirth = digits(l2, 19, 20, false);
        String cExp = digits(l2, 27, 28, false);
        // Only the personal-number check may be '<', and checkOk accepts that only when the
        // personal number is all filler.
        String cOpt = digits(l2, 42, 43, true);
        String cCom = digits(l2, 43, 44, false);
        if (documentType == null || country == null || name == null || nationality == null
                || sex == null || birth == null || expiry == null || cDoc == null
                || cBirth == null || cExp == null || cOpt == null || cCom == null) return null;

        // The document and personal numbers are checked as raw text; only their check digits go
        // through look-alike mapping.
        String doc = resolve(l2.substring(0, 9), cDoc.charAt(0));
        String optional = resolve(l2.substring(28, 42), cOpt.charAt(0));
        if (doc == null || optional == null
                || !checkOk(birth, cBirth.charAt(0)) || !checkOk(expiry, cExp.charAt(0))) return null;
        if (!checkOk(doc + cDoc + birth + cBirth + expiry + cExp + optional + cOpt, cCom.charAt(0))) return null;

        String dob = date(birth, true, now), exp = date(expiry, false, now);
        if (dob == null || exp == null) return null;

        String z1 = documentType + country + name;
        String z2 = doc + cDoc + nationality + birth + cBirth + sex + expiry + cExp
                + optional + cOpt + cCom;

        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        out.put("document_type", code(documentType));
        out.put("issuing_country", code(country));
        names(name, out);
        out.put("document_number", code(doc));
        out.put("nationality", code(nationality));
        out.put("birth_date", dob);
        out.put("expiry_date", exp);
        out.put("sex", sex(sex.charAt(0)));
        out.put("personal_number", code(optional));
        out.put("mrz", z1 + "\n" + z2);
        return new Parsed("TD3", out);
    }

    /**
     * Visa layouts share TD3's line-2 positions up to the expiry check but have no personal-number
     * or composite check. Width 44 is reported as MRV-A and any other width as MRV-B.
     */
    private static Parsed mrv(String raw1, String raw2, int width, int now) {
        String l1 = fit(raw1, width), l2 = fit(raw2, width);
        // Only lines whose first character is 'V' are read as visas.
        if (l1 == null || l2 == null || l1.charAt(0) != 'V') return null;

        String documentType = letters(l1, 0, 2);
        String country = letters(l1, 2, 5);
        String name = letters(l1, 5, width);
        String nationality = letters(l2, 10, 13);
        String sex = letters(l2, 20, 21);
        String birth = digits(l2, 13, 19, false);
        String expiry = digits(l2, 21, 27, false);
        String cDoc = digits(l2, 9, 10, false);
        String cBirth = digits(l2, 19, 20, false);
        String cExp = digits(l2, 27, 28, false);
        if (documentType == null || country == null || name == null || nationality == null
                || sex == null || birth == null || expiry == null || cDoc == null
                || cBirth == null || cExp == null) return null;

        String doc = resolve(l2.substring(0, 9), cDoc.charAt(0));
        if (doc == null || !checkOk(birth, cBirth.charAt(0)) || !checkOk(expiry, cExp.charAt(0))) {
            return null;
        }
        String dob = date(birth, true, now), exp = date(expiry, false, now);
        if (dob == null || exp == null) return null;

        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        out.put("document_type", code(documentType));
        out.put("issuing_country", code(country));
        names(name, out);
        out.put("document_number", code(doc));
        out.put("nationality", code(nationality));
        out.put("birth_date", dob);
        out.put("expiry_date", exp);
        out.put("sex", sex(sex.charAt(0)));
        out.put("personal_number", "");
        // Unlike the other layouts, this returns the fitted lines as read, without the look-alike
        // repairs.
        out.put("mrz", l1 + "\n" + l2);
        return new Parsed(width == 44 ? "MRV-A" : "MRV-B", out);
    }

    private static Parsed td2(String raw1, String raw2, int now) {
        // TD2 uses two 36-character lines with TD3's positions through the expiry check, an
        // optional field at 28-34 with no check of its own, and the composite check at 35.
        String l1 = fit(raw1, 36), l2 = fit(raw2, 36);
        if (l1 == null || l2 == null) return null;

        String documentType = letters(l1, 0, 2);
        String country = letters(l1, 2, 5);
        String name = letters(l1, 5, 36);
        String nationality = letters(l2, 10, 13);
        String sex = letters(l2, 20, 21);
        String birth = digits(l2, 13, 19, false);
        String expiry = digits(l2, 21, 27, false);
        String cDoc = digits(l2, 9, 10, false);
        String cBirth = digits(l2, 19, 20, false);
        String cExp = digits(l2, 27, 28, false);
        String cCom = digits(l2, 35, 36, false);
        if (documentType == null || country == null || name == null || nationality == null
                || sex == null || birth == null || expiry == null || cDoc == null
                || cBirth == null || cExp == null || cCom == null) return null;

        String doc = resolve(l2.substring(0, 9), cDoc.charAt(0));
        if (doc == null || !checkOk(birth, cBirth.charAt(0)) || !checkOk(expiry, cExp.charAt(0))) {
            return null;
        }
        // The optional field enters the composite check exactly as read.
        String optional = l2.substring(28, 35);
        if (!checkOk(doc + cDoc + birth + cBirth + expiry + cExp + optional, cCom.charAt(0))) {
            return null;
        }
        String dob = date(birth, true, now), exp = date(expiry, false, now);
        if (dob == null || exp == null) return null;

        String z1 = documentType + country + name;
        String z2 = doc + cDoc + nationality + birth + cBirth + sex + expiry + cExp + optional
                + cCom;
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        out.put("document_type", code(documentType));
        out.put("issuing_country", code(country));
        names(name, out);
        out.put("document_number", code(doc));
        out.put("nationality", code(nationality));
        out.put("birth_date", dob);
        out.put("expiry_date", exp);
        out.put("sex", sex(sex.charAt(0)));
        out.put("personal_number", code(optional));
        out.put("mrz", z1 + "\n" + z2);
        return new Parsed("TD2", out);
    }

    private static Parsed td1(String raw1, String raw2, String raw3, int now) {
        String l1 = fit(raw1, 30), l2 = fit(raw2, 30), l3 = fit(raw3, 30);
        if (l1 == null || l2 == null || l3 == null) return null;

        String documentType = letters(l1, 0, 2);
        String country = letters(l1, 2, 5);
        String birth = digits(l2, 0, 6, false);
        String expiry = digits(l2, 8, 14, false);
        String sex = letters(l2, 7, 8);
        String nationality = letters(l2, 15, 18);
        String name = letters(l3, 0, 30);
        String cDoc = digits(l1, 14, 15, false);
        String cBirth = digits(l2, 6, 7, false);
        String cExp = digits(l2, 14, 15, false);
        String cCom = digits(l2, 29, 30, false);
        if (documentType == null || country == null || birth == null || expiry == null
                || sex == null || nationality == null || name == null || cDoc == null
                || cBirth == null || cExp == null || cCom == null) return null;

        String doc = resolve(l1.substring(5, 14), cDoc.charAt(0));
        if (doc == null || !checkOk(birth, cBirth.charAt(0)) || !checkOk(expiry, cExp.charAt(0))) {
            return null;
        }
        String optional1 = l1.substring(15, 30);
        String optional2 = l2.substring(18, 29);
        if (!checkOk(doc + cDoc + optional1 + birth + cBirth + expiry + cExp + optional2,
                cCom.charAt(0))) return null;

        String dob = date(birth, true, now), exp = date(expiry, false, now);
        if (dob == null || exp == null) return null;

        String z1 = documentType + country + doc + cDoc + optional1;
        String z2 = birth + cBirth + sex + expiry + cExp + nationality + optional2 + cCom;

        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        out.put("document_type", code(documentType));
        out.put("issuing_country", code(country));
        names(name, out);
        out.put("document_number", code(doc));
        out.put("nationality", code(nationality));
        out.put("birth_date", dob);
        out.put("expiry_date", exp);
        out.put("sex", sex(sex.charAt(0)));
        String optionalCode = code(optional1);
        // The personal number comes from the first optional field and falls back to the second
        // when the first is all filler.
        out.put("personal_number", optionalCode.length() > 0 ? optionalCode : code(optional2));
        out.put("mrz", z1 + "\n" + z2 + "\n" + name);
        return new Parsed("TD1", out);
    }

    // ---- Block parser --------------------------------------------------------

    static final class Parsed {
        /**
         * Layout name: "TD1", "TD2", "TD3", "MRV-A" or "MRV-B".
         */
        final String kind;
        /**
         * Keys follow FIELDS order, which the LinkedHashMap keeps for callers that iterate it.
         */
        final LinkedHashMap<String, String> fields;

        Parsed(String kind, LinkedHashMap<String, String> fields) {
            this.kind = kind;
            this.fields = fields;
        }
    }

    static Parsed parse(List<OcrLine> blocks, int now) {
        // Null entries and entries with null text are skipped. The rest are sorted ascending by
        // cy(), so every layout sees lines in that order.
        ArrayList<OcrLine> sorted = new ArrayList<>();
        for (OcrLine block : blocks) {
            if (block != null && block.text != null) sorted.add(block);
        }
        Collections.sort(sorted, new Comparator<OcrLine>() {
            @Override
            public int compare(OcrLine a, OcrLine b) {
                return Float.compare(a.cy(), b.cy());
            }
        });

        ArrayList<String> cleaned = new ArrayList<>();
        for (OcrLine block : sorted) {
            for (String part : block.text.split("\\r?\\n")) {
                String line = normalizeLine(part);
                // A part is kept only if it has 24 to 52 characters after normalizing. 24 is the
                // shortest line fit() can still pad to the 30-character TD1 width.
                if (line.length() >= 24 && line.length() <= 52) cleaned.add(line);
            }
        }
        return parseStrings(cleaned, now);
    }

    static Parsed parseStrings(List<String> lines, int now) {
        // TD1 is tried over every run of three consecutive lines before any two-line layout, and
        // the first layout whose checks all pass wins. With fewer than two lines, the result is
        // null.
        for (int i = 0; i + 2 < lines.size(); i++) {
            Parsed parsed = td1(lines.get(i), lines.get(i + 1), lines.get(i + 2), now);
            if (parsed != null) return parsed;
        }
        for (int i = 0; i + 1 < lines.size(); i++) {
            // For a pair starting with 'V', visa widths 44 and then 36 are tried; if both fail,
            // TD3 and then TD2 are still tried.
            if (lines.get(i).startsWith("V")) {
                Parsed parsed = mrv(lines.get(i), lines.get(i + 1), 44, now);
                if (parsed == null) parsed = mrv(lines.get(i), lines.get(i + 1), 36, now);
                if (parsed != null) return parsed;
            }
            Parsed parsed = td3(lines.get(i), lines.get(i + 1), now);
            if (parsed == null) parsed = td2(lines.get(i), lines.get(i + 1), now);
            if (parsed != null) return parsed;
        }
        return null;
    }

    // ---- Character mapping and checksum values ----------------------------------

    private static char toDigit(char c) {
        // Maps letters often misread for digits, e.g. 'O', 'Q' and 'D' to '0'. Other characters,
        // including '<', pass unchanged.
        switch (c) {
            case 'O': case 'Q': case 'D': return '0';
            case 'I': case 'L': return '1';
            case 'Z': return '2';
            case 'S': return '5';
            case 'G': return '6';
            case 'B': return '8';
            default: return c;
        }
    }

    private static char toLetter(char c) {
        // Inverse mapping for fields that must be letters; '0' becomes 'O', not 'Q' or 'D'.
        switch (c) {
            case '0': return 'O';
            case '1': return 'I';
            case '2': return 'Z';
            case '5': return 'S';
            case '6': return 'G';
            case '8': return 'B';
            default: return c;
        }
    }

    /**
     * Checksum value: digits 0-9, letters A=10 to Z=35, filler 0, and -1 for anything else, which
     * makes checkDigit return '?'.
     */
    private static int value(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
        if (c == '<') return 0;
        return -1;
    }
}
