/*
 * Extracts Swedish identity card fields from OCR lines. CaptionParser pairs text with Swedish or
 * English field captions, and parse then validates and normalizes each captured value into an
 * ordered map. Values that fail validation are left out rather than reported. The map comes back
 * with a strong flag, which is true only when surname, given names, birth date, expiry date and
 * document number all passed.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SeIdCard {
    private SeIdCard() {
    }

    /** Popisky poli svedskeho ID: svedsky a anglicky. */
    private static List<CaptionParser.Caption> captions() {
        // Each caption holds the output key, the Swedish caption words and the English caption
        // words; the Swedish words are written without diacritics.
        List<CaptionParser.Caption> out = new ArrayList<>();
        out.add(new CaptionParser.Caption(
                "surname", new String[]{"EFTERNAMN"}, new String[]{"SURNAME"}));
        out.add(new CaptionParser.Caption(
                "given_names", new String[]{"FORNAMN"}, new String[]{"GIVEN", "NAMES"}));
        out.add(new CaptionParser.Caption("sex", new String[]{"KON"}, new String[]{"SEX"}));
        out.add(new CaptionParser.Caption(
                "nationality", new String[]{"NATIONALITET"}, new String[]{"NATIONALITY"}));
        out.add(new CaptionParser.Caption(
                "birth_date", new String[]{"FODELSEDATUM"}, new String[]{"DATE", "OF", "BIRTH"}));
        out.add(new CaptionParser.Caption(
                "personal_number", new String[]{"PERSONNR"}, new String[]{"PERSONAL", "ID", "NO"}));
        out.add(new CaptionParser.Caption(
                "height", new String[]{"LANGD"}, new String[]{"HEIGHT"}));
        out.add(new CaptionParser.Caption(
                "document_number", new String[]{"KORTNR"}, new String[]{"CARD", "NO"}));
        out.add(new CaptionParser.Caption("expiry_date",
                new String[]{"SISTA", "GILTIGHETSDAG"}, new String[]{"DATE", "OF", "EXPIRY"}));
        return out;
    }

    /**
     * referenceYear is passed to the date and personal-number parsers.
     */
    static Result parse(List<OcrLine> lines, int referenceYear) {
        Map<String, String> value = CaptionParser.parse(lines, captions());
        LinkedHashMap<String, String> out = new LinkedHashMap<>();
        // With fewer than three captions found, the result is an empty map that is not strong, so
        // even document_type is missing.
        if (value.size() < 3) return new Result(out, false);
        out.put("document_type", "id_card");
        out.put("issuing_country", "SE");
        String surname = name(value.get("surname"));
        String given = name(value.get("given_names"));
        put(out, "surname", surname);
        put(out, "given_names", given);
        String sex = value.get("sex");
        if (sex != null) {
            String s = IdUtil.letters(sex);
            // A first letter of K or F maps to F and M maps to M; any other letter leaves sex
            // unset.
            if (s.startsWith("K") || s.startsWith("F")) out.put("sex", "F");
            else if (s.startsWith("M")) out.put("sex", "M");
        }
        String nationality = value.get("nationality");
        // Keeps the first three characters of IdUtil.letters; fewer than three drops the field.
        if (nationality != null && IdUtil.letters(nationality).length() >= 3) {
            String nat = IdUtil.letters(nationality);
            out.put("nationality", nat.length() == 3 ? nat : nat.substring(0, 3));
        }
        String birth = value.get("birth_date") != null
                ? IdUtil.parseDate(value.get("birth_date"), true, referenceYear) : null;
        put(out, "birth_date", birth);
        String personal = value.get("personal_number") != null
                ? IdUtil.personnummer(value.get("personal_number"), referenceYear) : null;
        // osobni cislo musi odpovidat datu narozeni
        if (personal != null && birth != null && !IdUtil.personnummerBirth(personal).equals(birth)) {
            personal = null;
        }
        put(out, "personal_number", personal);
        String height = value.get("height");
        if (height != null) {
            // Accepts exactly three digits not embedded in a longer number, within 100..230. For
            // example 178 gives "178 cm", while 1780 or 250 is rejected.
            Matcher m = Pattern.compile("(?<!\\d)(\\d{3})(?!\\d)")
                    .matcher(height);
            if (m.find() && Integer.parseInt(m.group(1)) >= 100
                    && Integer.parseInt(m.group(1)) <= 230) {
                out.put("height", m.group(1) + " cm");
            }
        }
        String document = value.get("document_number");
        if (document != null) {
            // Spaces and punctuation are stripped and letters upper-cased, so "ab 12-34 56"
            // becomes AB123456. Results shorter than 6 or longer than 12 characters are dropped.
            document = document.replaceAll("[^A-Za-z0-9]", "").toUpperCase();
            if (document.length() >= 6 && document.length() <= 12) {
                out.put("document_number", document);
            }
        }
        String expiry = value.get("expiry_date") != null
                ? IdUtil.parseDate(value.get("expiry_date"), false, referenceYear) : null;
        put(out, "expiry_date", expiry);
        // document_number is checked through the map because it is added only after passing the
        // length test.
        boolean strong = surname != null && given != null && birth != null
                && expiry != null && out.containsKey("document_number");
        return new Result(out, strong);
    }

    /**
     * Null and empty values are skipped, so failed fields never appear as blank entries.
     */
    private static void put(LinkedHashMap<String, String> out, String key, String value) {
        if (value != null && value.length() > 0) out.put(key, value);
    }

    private static String name(String source) {
        if (source == null) return null;
        String value = source.trim().replaceAll("\\s+", " ");
        // Collapses runs of whitespace and accepts at least two characters. The text must start
        // with a letter and contain only letters, spaces, apostrophes and hyphens, so any digit
        // rejects the name.
        return value.length() >= 2 && value.matches("^[\\p{L}][\\p{L} '\\-]*$") ? value : null;
    }

    /**
     * Holds the ordered field map and whether all the key fields were found.
     */
    static final class Result {
        final LinkedHashMap<String, String> fields;
        final boolean strong;

        Result(LinkedHashMap<String, String> fields, boolean strong) {
            this.fields = fields;
            this.strong = strong;
        }
    }
}
