package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Field extraction for the plastic EU driving licence: the fields arrive as
 * numbered labels ("1." surname, "2." given names, "3." date/place of birth,
 * "4a"/"4b" issue/expiry, "4c" authority, "4d" personal number, "5" document
 * number, "8" address, "9" categories).
 * <p>
 * Labels are matched per row and values taken from the same row, up to the
 * next label. The values of 4c and 8 may continue on up to two following rows
 * if those sit close underneath with a matching indent.
 * The result is strong when names, birth date, document number and a
 * consistent issue/expiry pair were all read.
 */
final class EuLicence {
    private EuLicence() {}

    // "1." / "4a." / a lone "l.", "I." or "|." (a misread "1")
    private static final Pattern LABEL = Pattern.compile(
        "^(?:([1-9]|1[0-2])([a-dA-D])?[.,:;]|([lLiI|])[.,:;])$");
    /**
     * BARE is only tried after LABEL, the split "4 c" check and GLUED all failed on the word.
     */
    private static final Pattern BARE = Pattern.compile("^([1-9]|1[0-2])([a-dA-D])?$");
    // label glued to the value: "4c,Trafikverket"
    private static final Pattern GLUED = Pattern.compile(
        "^(?:([1-9]|1[0-2])([a-dA-D])?[.,:;]([\\p{L}].*)" +
        "|([1-9]|1[0-2])([a-dA-D])[.,:;](\\d.*))$");
    /**
     * Inner characters other than letters, spaces, apostrophes, hyphens and dots reject the whole
     * name.
     */
    private static final Pattern NAME = Pattern.compile("^[\\p{L}][\\p{L} '\\-\\.]*$");

    /** Text cue -> issuing country code. Cues of seven or more letters also
     *  match inside longer words; the first match wins. */
    private static final String[][] COUNTRIES = {
        {"SVERIGE","SE"}, {"SWEDEN","SE"},
        {"OSTERREICH","AT"},
        {"SCHWEIZ","CH"}, {"SUISSE","CH"},
        {"DEUTSCHLAND","DE"}, {"BUNDESREPUBLIK","DE"},
        {"FRANCAISE","FR"}, {"FRANCE","FR"},
        {"NEDERLAND","NL"}, {"BELGIE","BE"}, {"BELGIQUE","BE"}, {"BELGIEN","BE"},
        {"ITALIANA","IT"}, {"ITALIA","IT"},
        {"ESPANA","ES"}, {"PORTUGAL","PT"}, {"PORTUGUESA","PT"},
        {"DANMARK","DK"}, {"KOREKORT","DK"},
        {"NORGE","NO"}, {"FORERKORT","NO"},
        {"SUOMI","FI"}, {"FINLAND","FI"}, {"AJOKORTTI","FI"},
        {"CEADUNAS","IE"}, {"IRELAND","IE"}, {"EIRE","IE"},
        {"UNITED KINGDOM","GB"}, {"GREAT BRITAIN","GB"},
        {"POLSKA","PL"}, {"PRAWO JAZDY","PL"},
        {"EESTI","EE"}, {"LATVIJA","LV"}, {"LIETUVOS","LT"},
        {"RIDICSKY","CZ"}, {"CESKA","CZ"}, {"VODICSKY","SK"}, {"SLOVENSKA","SK"},
        {"MAGYARORSZAG","HU"}, {"ROMANIA","RO"}, {"BULGARIA","BG"},
        {"HRVATSKA","HR"}, {"SLOVENIJA","SI"},
        {"LUXEMBOURG","LU"}, {"LETZEBUERG","LU"},
        {"HELLENIC","GR"}, {"ELLAS","GR"},
        {"MALTA","MT"}, {"CYPRUS","CY"}, {"KYPROS","CY"},
        {"ISLAND","IS"}, {"ICELAND","IS"}, {"OKUSKIRTEINI","IS"},
        // native document titles and state names, without accents
        {"TIOMANA","IE"},
        {"GRAND DUCHE","LU"}, {"GROSSHERZOGTUM","LU"},
        {"LIECHTENSTEIN","LI"},
        {"JUHILUBA","EE"}, {"VADITAJA APLIECIBA","LV"}, {"VAIRUOTOJO","LT"},
        {"RIDICSKY PRUKAZ","CZ"}, {"VODICSKY PREUKAZ","SK"},
        {"VEZETOI ENGEDELY","HU"}, {"PERMIS DE CONDUCERE","RO"},
        {"VOZACKA DOZVOLA","HR"}, {"VOZNISKO DOVOLJENJE","SI"},
        {"CARTA DE CONDUCAO","PT"}, {"PERMISO DE CONDUCCION","ES"},
        {"PERMIS DE CONDUIRE","FR"}, {"PATENTE DI GUIDA","IT"},
        {"RIJBEWIJS","NL"}
    };

    static final class Result {
        /** extracted string fields */
        final LinkedHashMap<String, String> fields;
        /** names, birth date, document number and issue before expiry all read */
        final boolean strong;
        Result(LinkedHashMap<String, String> f, boolean s) { fields = f; strong = s; }
    }

    private static final class Hit {
        final String key;      // "1", "4c" etc.
        final int at;          // label word index
        final int valueFrom;   // first word of the value on the same row
        final String glued;    // value text stuck to the label ("4c,Trafikverket")
        Hit(String key, int at, int valueFrom, String glued) {
            this.key = key; this.at = at; this.valueFrom = valueFrom;
            this.glued = glued; }
    }

    /** All field values of the licence's label scheme, keyed by label. */
    static LinkedHashMap<String, String> values(List<OcrLine> lines) {
        List<OcrLine> words = IdText.words(lines);
        List<List<OcrLine>> rows = IdText.rows(words);
        LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
        // Only one key can be pending, and any labelled row clears it.
        String attach = null; // key whose value may continue on the next rows
        float lastBottom = 0f, lastLeft = 0f, lineH = 0f;
        int continued = 0;
        for (List<OcrLine> row : rows) {
            List<Hit> hits = hits(row);
            if (hits.isEmpty()) {
                // continuation rows below the value: close underneath and
                // with the same indent; anything else ends the value
                if (attach != null && continued < 2) {
                    OcrLine merged = IdText.union(row, 0, row.size());
                    // With lineH 20, the next row's top must be at most 24 below the last bottom
                    // and its left within 50 of the value's left.
                    if (merged.t - lastBottom <= 1.2f * lineH &&
                            Math.abs(merged.l - lastLeft) <= 2.5f * lineH) {
                        values.put(attach, values.get(attach) +
                            " " + merged.text.trim());
                        lastBottom = merged.b;
                        // continued counts accepted continuation rows, so at most two are appended.
                        continued++;
                        continue;
                    }
                }
                attach = null;
                continue;
            }
            attach = null;
            for (int i = 0; i < hits.size(); i++) {
                Hit hit = hits.get(i);
                // A value ends at the next label's word, or at the row end for the last label.
                int end = (i + 1 < hits.size()) ? hits.get(i + 1).at : row.size();
                // The glued text gets a space only when more words follow it on the row.
                String value = ((hit.glued != null ? hit.glued +
                        (hit.valueFrom < end ? " " : "") : "") +
                    IdText.join(row, hit.valueFrom, Math.max(hit.valueFrom, end))).trim();
                // The first non-empty value of a key wins, so a repeated label is ignored, but an
                // empty one leaves the key open for a later row.
                if (value.length() > 0 && !values.containsKey(hit.key)) {
                    values.put(hit.key, value);
                    // 4c and 8 may continue below, but only when they are the
                    // last label of the row
                    if (i == hits.size() - 1 &&
                            (hit.key.equals("4c") || hit.key.equals("8")) &&
                            hit.valueFrom < row.size()) {
                        OcrLine rowBox = IdText.union(row, 0, row.size());
                        attach = hit.key;
                        lastBottom = rowBox.b;
                        // The indent is the first value word's left edge, not the label's.
                        lastLeft = row.get(hit.valueFrom).l;
                        // Floored at 1 so a degenerate box still gives non-zero thresholds.
                        lineH = Math.max(1f, rowBox.h());
                        continued = 0;
                    }
                }
            }
        }
        return values;
    }

    /** Issuing state by text cue, "" if none. */
    static String country(List<OcrLine> lines) {
        // Padding lets short cues match as whole words at the very start or end. Cues under seven
        // letters, such as "EIRE" or "ISLAND", never match inside a longer word.
        String text = " " + IdText.allText(lines) + " ";
        for (String[] c : COUNTRIES)
            if (text.contains(" " + c[0] + " ") ||
                    (c[0].length() >= 7 && text.contains(c[0])))
                return c[1];
        return "";
    }

    /** All labelled fields, checked for plausible shapes. */
    static Result parse(List<OcrLine> lines, int refYear) {
        LinkedHashMap<String, String> raw = values(lines);
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();

        String country = country(lines);

        String surname = name(raw.get("1")), given = name(raw.get("2"));
        IdUtil.Found birth = null;
        if (raw.get("3") != null)
            birth = IdUtil.findDate(raw.get("3"), true, refYear);
        IdUtil.Found issue = null;
        if (raw.get("4a") != null)
            issue = IdUtil.findDate(raw.get("4a"), false, refYear);
        IdUtil.Found expiry = null;
        if (raw.get("4b") != null)
            expiry = IdUtil.findDate(raw.get("4b"), false, refYear);
        String docNumber = number(raw.get("5"));
        // the personnummer must agree with the birth date; it implies Sweden
        // when no country was found and is dropped for any other country
        String personnr = null;
        if (raw.get("4d") != null) {
            String pn = IdUtil.personnummer(raw.get("4d"), refYear);
            // The birth check runs before the Sweden fallback, so a number that disagrees with the
            // birth date cannot set the country.
            if (pn != null && birth != null &&
                !IdUtil.personnummerBirth(pn).equals(birth.iso)) pn = null;
            if (pn != null && country.length() == 0) country = "SE";
            if (pn != null && !country.equals("SE")) pn = null;
            personnr = pn;
        }

        out.put("document_type", "driving_licence");
        // Written after the personnummer step, which may have set country to "SE".
        if (country.length() > 0) out.put("issuing_country", country);
        put(out, "surname", surname);
        put(out, "given_names", given);
        if (birth != null) {
            out.put("birth_date", birth.iso);
            // the rest of the 3. line after removing the date is the birth place
            String place = raw.get("3").substring(0, birth.start) + " " +
                raw.get("3").substring(birth.end);
            place = place.replaceAll("[^\\p{L} \\-',.]", " ")
                .replaceAll("\\s+", " ").trim();
            // Needs at least two characters and one letter after the filter.
            if (place.length() >= 2 && place.matches(".*\\p{L}.*"))
                out.put("birth_place", place);
        }
        if (issue != null) out.put("issue_date", issue.iso);
        if (expiry != null) out.put("expiry_date", expiry.iso);
        String authority = raw.get("4c");
        // Needs at least three letters, whatever else the value holds.
        if (authority != null && authority.replaceAll("[^\\p{L}]", "").length() >= 3)
            out.put("authority", authority.trim());
        // address: needs letters plus a digit or a word of three letters
        String address = raw.get("8");
        if (address != null) {
            String addr = address.replaceAll("\\s+", " ").trim();
            if (addr.length() >= 5 && addr.matches(".*\\p{L}.*") &&
                    addr.matches(".*\\d.*|.*\\p{L}{3,}.*"))
                out.put("address", addr);
        }
        put(out, "personal_number", personnr);
        put(out, "document_number", docNumber);
        String cat = raw.get("9");
        // The allowed-character and length test runs on the untrimmed value, and at least one
        // letter is required.
        if (cat != null && cat.matches("[A-Za-z0-9 ,;/+.]{1,40}") &&
                cat.matches(".*[A-Za-z].*"))
            out.put("categories", cat.trim().toUpperCase());

        // Every field must be present, and issue must come before expiry as IdUtil.before judges.
        boolean strong = surname != null && given != null && birth != null &&
            docNumber != null && issue != null && expiry != null &&
            IdUtil.before(issue.iso, expiry.iso);
        return new Result(out, strong);
    }

    private static List<Hit> hits(List<OcrLine> row) {
        List<Hit> hits = new ArrayList<Hit>();
        for (int i = 0; i < row.size(); i++) {
            String w = row.get(i).text.trim();
            Matcher m = LABEL.matcher(w);
            if (m.matches()) {
                // The letter suffix is lower-cased so "4A." and "4a." give the same key.
                String key = m.group(3) != null ? "1" :
                    m.group(1) + (m.group(2) != null ? m.group(2).toLowerCase() : "");
                hits.add(new Hit(key, i, i + 1, null));
                continue;
            }
            // "4" and the letter read as two words: the letter must follow
            // closely, within one and a half word heights
            if (w.equals("4") && i + 1 < row.size()) {
                Matcher letter = Pattern.compile("^([a-dA-D])[.,]?$")
                    .matcher(row.get(i + 1).text.trim());
                if (letter.matches() && row.get(i + 1).l - row.get(i).r <
                        row.get(i).h() * 1.5f) {
                    // The value starts after the letter word, and i++ keeps that word from being
                    // matched again.
                    hits.add(new Hit("4" + letter.group(1).toLowerCase(), i, i + 2, null));
                    i++;
                    continue;
                }
            }
            // label glued to the value: "4c,Trafikverket"
            m = GLUED.matcher(w);
            if (m.matches()) {
                boolean form1 = m.group(1) != null;
                String num = form1 ? m.group(1) : m.group(4);
                String lb = form1 ? m.group(2) : m.group(5);
                String key = num + (lb != null ? lb.toLowerCase() : "");
                String value = form1 ? m.group(3) : m.group(6);
                hits.add(new Hit(key, i, i + 1, value));
                continue;
            }
            m = BARE.matcher(w);
            // a bare number counts as a label only at the start of the row or
            // after a wide gap, and only when a word follows it
            if (m.matches()) {
                // "Lone" means first in the row or more than three word heights after the previous
                // word.
                boolean lone = i == 0 || (i > 0 && row.get(i).l -
                    row.get(i - 1).r > row.get(i).h() * 3f);
                // A bare number with nothing after it is never a label.
                if (!lone || i + 1 >= row.size()) continue;
                String key = m.group(1) + (m.group(2) != null ? m.group(2).toLowerCase() : "");
                hits.add(new Hit(key, i, i + 1, null));
            }
        }
        return hits;
    }

    private static void put(LinkedHashMap<String, String> out,
            String key, String value) {
        if (value != null && value.length() > 0) out.put(key, value);
    }

    /** Name value: letter words with non-letter garbage trimmed from the edges. */
    private static String name(String raw) {
        if (raw == null) return null;
        StringBuilder sb = new StringBuilder();
        for (String word : raw.trim().split("\\s+")) {
            int b = 0, e = word.length();
            while (b < e && !Character.isLetter(word.charAt(b))) b++;
            while (e > b && !Character.isLetter(word.charAt(e - 1)) &&
                    word.charAt(e - 1) != '.') e--;
            // A word made only of garbage is dropped rather than rejecting the name.
            if (b >= e) continue;
            String w = word.substring(b, e);
            if (!NAME.matcher(w).matches()) return null;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        String result = sb.toString().replaceAll("[.,;:]+$", "").trim();
        // Results shorter than two characters give null.
        return result.length() >= 2 ? result : null;
    }

    /** Document number: spaces and trailing punctuation stripped, solid token. */
    private static String number(String raw) {
        if (raw == null) return null;
        // For example, "AB 12 34 56." becomes "AB123456", which must then be 4 to 20 characters of
        // letters, digits, '-' or '/'.
        String t = raw.replaceAll("\\s+", "").replaceAll("[.,;:]+$", "");
        return (t.length() >= 4 && t.length() <= 20 &&
            t.matches("[A-Za-z0-9\\-/]+")) ? t.toUpperCase() : null;
    }
}
