/*
 * Turns recognition boxes (text or barcode, each with a rectangle) into named field suggestions.
 * suggest marks text boxes that look like captions, either because every part is a known
 * multilingual label word or because they are short and end in a colon. It then orders barcodes
 * first and text in reading order. Each barcode becomes a ticked field, each caption an unticked
 * one, and any other text is named after the nearest caption to its left or above it, else after
 * its shape (amount, date, reg) or a running fieldN. A final pass makes all names unique.
 */
package com.lannelix.rapscan;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Heuristic field detection.
 *  Barcodes always become fields; a caption directly left of / above a value names
 *  it and is consumed as a key. */
final class FieldSuggest {

    /**
     * Null text is stored as an empty string, so later trim and plain calls never see null; the
     * code takes height as b minus t and treats smaller t as higher on the page.
     */
    static final class Cand {                  // recognition box with its text
        String text = ""; boolean barcode; float l, t, r, b;
        Cand(boolean barcode, String text, float l, float t, float r, float b) {
            this.barcode = barcode; this.text = text == null ? "" : text;
            this.l = l; this.t = t; this.r = r; this.b = b;
        }
    }

    static final class Sug {                   // one detected field
        /**
         * Position in the list passed to suggest, which keeps the input order.
         */
        int cand;                              // index into the candidate list
        String name = "", value = "", captionText = "", why = "";
        /**
         * tick is set only for barcodes and for values named by a caption.
         */
        boolean caption, tick, barcode;
    }

    /**
     * Entries are compared after plain(), so they are lowercase ASCII with single spaces and no
     * diacritics; repeated words collapse in the set.
     */
    private static final String[] CAPTION_WORDS = {
        "surname","efternamn","apellidos","apellido","nachname","familienname","nom","cognome",
        "name","namn","nombre","given names","given name","fornamn","vorname","prenom","nome",
        "date","datum","fecha","data","date of birth","birth date","fodelsedatum","geburtsdatum","nacimiento","born","fodd",
        "order","order no","order nr","ordernr","ordernummer","ordre","pedido","bestellung","po","po number",
        "art nr","artnr","art no","article","artikel","artikelnummer","articulo","sku","item","item no","part no",
        "qty","quantity","antal","cantidad","menge","qte","pcs","st",
        "weight","vikt","peso","gewicht","poids","net weight","gross weight","netto","brutto",
        "lot","batch","charge","parti","lote","lot no","batch no",
        "serial","serial no","serial number","s n","sn","serienummer","serie",
        "ref","reference","referens","referencia","your ref","our ref",
        "best before","best fore","use by","expiry","expires","expiry date","exp","utgar","bast fore","caducidad","mhd","valid until",
        "location","plats","ubicacion","lagerplats","bin","lagerplats","standort","emplacement",
        "customer","kund","cliente","kunde","client","supplier","leverantor","proveedor","lieferant",
        "price","pris","precio","preis","prix","total","summa","amount","belopp",
        "address","adress","direccion","adresse","city","stad","ort","ciudad","country","land","pais",
        "phone","tel","telefon","telephone","email","e mail",
        "description","beskrivning","product","produkt","producto",
        "number","nummer","numero","nr","no","id","document no","document number","dokumentnummer",
        "plate","reg nr","regnr",
        "from","to","fran","till","de","para","sender","avsandare","recipient","mottagare","destinatario",
        "ship to","deliver to",
        "colour","color","farg","size","storlek","talla","grosse","model","modell","modelo","type","typ","tipo" };
    private static final HashSet<String> CAPTIONS = new HashSet<>();
    static {
        for (String w : CAPTION_WORDS) CAPTIONS.add(w);
    }
    /**
     * Accepts year-first or year-last dates with -, . or / separators, or a bare run of 6 or 8
     * digits; the lookarounds stop a match starting or ending inside a longer number.
     */
    private static final Pattern DATE = Pattern.compile(
        "(?<![\\d.])(\\d{4}[-./]\\d{1,2}[-./]\\d{1,2}|\\d{1,2}[-./]\\d{1,2}[-./](\\d{4}|\\d{2})|\\d{6}|\\d{8})(?!\\d)");
    /**
     * For example "ABC 123" and "AB-12X" match; the input is upper-cased first.
     */
    private static final Pattern PLATE = Pattern.compile("^[A-Z]{2,3}[ -]?\\d{2,3}[A-Z0-9]?$");
    /**
     * A currency code or symbol before or after a number made of digits, spaces, dots and commas,
     * such as "120,50 kr"; ":-" is accepted only as a suffix.
     */
    private static final Pattern AMOUNT = Pattern.compile(
        "^(?i:(?:sek|nok|dkk|eur|usd|gbp|kr|€|\\$|£)\\s?\\d[\\d .,]*|\\d[\\d .,]*\\s?(?:sek|nok|dkk|eur|usd|gbp|kr|:-|€|\\$|£))$");

    private FieldSuggest() { }

    /** Lowercase, fold diacritics and keep a-z0-9 separated by single spaces. */
    static String plain(String s) {
        if (s == null) return "";
        // These letters are mapped by hand because NFD gives ø, æ and ß no base letter plus mark.
        String t = s.toLowerCase(Locale.ROOT)
            .replace("å", "a").replace("ä", "a").replace("ö", "o")
            .replace("ø", "o").replace("æ", "ae").replace("ß", "ss");
        // NFD splits letters such as é into e plus a combining mark, which the loop drops.
        t = Normalizer.normalize(t, Normalizer.Form.NFD);
        StringBuilder b = new StringBuilder();
        // Starting true stops a leading separator being emitted; any run of other characters
        // becomes one space, so "Date of Birth:" gives "date of birth".
        boolean lastSpace = true;
        for (int i = 0; i < t.length(); i++) {
            char ch = t.charAt(i);
            if (Character.getType(ch) == Character.NON_SPACING_MARK) continue; // combining mark
            if ((ch >= 'a' && ch <= 'z') || (ch >= '0' && ch <= '9')) {
                b.append(ch); lastSpace = false;
            } else if (!lastSpace) {
                b.append(' '); lastSpace = true;
            }
        }
        return b.toString().trim();
    }

    static String sanitize(String s) {                 // slug: underscores, max 24
        String t = plain(s).replace(' ', '_').replaceAll("_+", "_").replaceAll("^_|_$", "");
        // Cutting at 24 can leave a trailing underscore, which is removed; "Order No." becomes
        // "order_no".
        return t.length() > 24 ? t.substring(0, 24).replaceAll("_$", "") : t;
    }

    static String cleanValue(String s) {               // strip leading "5. " list numbering
        if (s == null) return "";
        // Removes one prefix of one or two digits, an optional a-d letter and "." or ")" followed
        // by whitespace: "5. ABC" and "12b) x" become "ABC" and "x".
        return s.trim().replaceFirst("^\\d{1,2}[a-dA-D]?\\s?[.)]\\s+", "").trim();
    }

    static boolean isCaption(String s) {
        String raw = s == null ? "" : s.trim();
        if (raw.length() == 0 || raw.length() > 32) return false;
        boolean hasColon = raw.endsWith(":");
        String t = plain(raw);
        if (t.length() == 0) return false;
        boolean all = true;
        // Parts split on / or | must all be known words, so "Namn/Name:" counts; the colon
        // disappears in plain().
        for (String w : raw.split("[/|]")) {
            String pw = plain(w);
            if (pw.length() == 0) continue;
            if (!CAPTIONS.contains(pw)) { all = false; break; }
        }
        if (all) return true;
        // An unknown label needs a trailing colon, at most one digit and at most four words: "Box
        // 1 weight:" passes, "Total 12:" does not.
        if (!hasColon) return false;
        int digits = 0;
        for (int i = 0; i < t.length(); i++) if (Character.isDigit(t.charAt(i))) digits++;
        return digits <= 1 && t.split(" ").length <= 4;
    }

    static String nameFromCaption(String s) {
        // The first part giving a non-empty slug wins, so "Namn/Name" is named "namn".
        for (String w : (s == null ? "" : s.trim()).split("[/|]")) {
            String v = sanitize(w);
            if (v.length() > 0) return v;
        }
        return "";
    }

    static String guessByPattern(String s) {
        String v = s == null ? "" : s.trim();
        if (v.length() == 0) return "";
        // Amount is tested before date, and any six-digit number such as "123456" is reported as a
        // date.
        if (AMOUNT.matcher(v).matches()) return "amount";
        if (DATE.matcher(v).matches()) return "date";
        String up = v.toUpperCase(Locale.ROOT);
        if (PLATE.matcher(up).matches() && v.matches(".*\\d.*") && v.matches(".*\\p{L}.*")) return "reg";
        return "";
    }

    /**
     * Clamped to 1 so flat or inverted boxes still give positive tolerances.
     */
    private static float height(Cand c) { return Math.max(1f, c.b - c.t); }

    /** Index of the text candidate acting as the value's caption (left or above), or -1. */
    private static int captionFor(List<Cand> cands, boolean[] isCap, int idx) {
        // Every caption box is scored; the smallest gap wins and ties keep the lower index.
        Cand v = cands.get(idx);
        int best = -1; float bestGap = Float.MAX_VALUE;
        for (int i = 0; i < cands.size(); i++) {
            Cand c = cands.get(i);
            if (i == idx || !isCap[i] || c.barcode) continue;
            float rowH = Math.min(height(c), height(v));
            float vOver = Math.min(c.b, v.b) - Math.max(c.t, v.t);
            float hOver = Math.min(c.r, v.r) - Math.max(c.l, v.l);
            float gap = -1f;
            // Left case: the boxes overlap vertically by half the smaller height and the caption
            // ends no more than 0.3 of it past the value's left edge. With heights 20, a caption
            // ending at 100 and a value starting at 130 give gap 30, below the limit of 120.
            if (vOver >= rowH * 0.5f && c.r <= v.l + rowH * 0.3f) {
                gap = Math.max(0f, v.l - c.r);
                if (gap > Math.max(height(c), height(v)) * 6f) gap = -1f;
            } else if (c.b <= v.t + rowH * 0.3f) {
                float dy = Math.max(0f, v.t - c.b);
                if (dy <= Math.max(height(c), height(v)) * 1.6f
                        && (hOver >= Math.min(c.r - c.l, v.r - v.l) * 0.3f
                            || Math.abs(c.l - v.l) <= height(v) * 1.5f)) {
                    gap = dy + Math.abs(c.l - v.l) * 0.5f;
                }
            }
            if (gap >= 0f && gap < bestGap) { bestGap = gap; best = i; }
        }
        return best;
    }

    /** Rank candidates into named, ticked field suggestions (barcodes first). */
    static List<Sug> suggest(List<Cand> cands) {
        // Indices into this copy are what Sug.cand and captionFor use.
        final List<Cand> ref = new ArrayList<>(cands);
        boolean[] isCap = new boolean[ref.size()];
        for (int i = 0; i < ref.size(); i++) {
            Cand c = ref.get(i);
            isCap[i] = !c.barcode && isCaption(c.text);
        }
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < ref.size(); i++) if (ref.get(i).barcode) order.add(i);
        ArrayList<Integer> text = new ArrayList<>();
        for (int i = 0; i < ref.size(); i++) if (!ref.get(i).barcode) text.add(i);
        // Collections.sort is stable, so boxes with equal tops keep input order.
        Collections.sort(text, new Comparator<Integer>() {
            public int compare(Integer ia, Integer ib) {
                return Float.compare(ref.get(ia).t, ref.get(ib).t);
            }
        });
        // Centres within half the smaller height of the row's first box count as one row and are
        // ordered left to right. Rows follow the top edge.
        for (int start = 0, k = 1; k <= text.size(); k++) {
            Cand a = ref.get(text.get(start));
            // k equal to the size closes the last row. Tops 10 and 14 with height 20 give centres
            // 20 and 24, which differ by 4 and stay within the limit of 10, so they are one row.
            if (k < text.size()) {
                Cand b = ref.get(text.get(k));
                float rowH = Math.min(height(a), height(b));
                if (Math.abs((a.t + a.b) * 0.5f - (b.t + b.b) * 0.5f) <= rowH * 0.5f) continue;
            }
            Collections.sort(text.subList(start, k), new Comparator<Integer>() {
                public int compare(Integer ia, Integer ib) {
                    return Float.compare(ref.get(ia).l, ref.get(ib).l);
                }
            });
            start = k;
        }
        // Barcodes keep input order ahead of all text.
        order.addAll(text);

        ArrayList<Sug> out = new ArrayList<>();
        HashSet<String> used = new HashSet<>();
        // bc yields "barcode", "barcode2", and so on; fi numbers unnamed text in reading order.
        int bc = 0, fi = 0;
        for (int idx : order) {
            Cand c = ref.get(idx);
            Sug s = new Sug();
            s.cand = idx; s.barcode = c.barcode;
            if (c.barcode) {
                s.value = c.text; s.name = ++bc == 1 ? "barcode" : "barcode" + bc;
                s.why = "barcode"; s.tick = true;
            } else if (isCap[idx]) {
                s.caption = true; s.value = c.text.trim();
                String n = nameFromCaption(c.text); s.name = n.length() > 0 ? n : "caption";
                s.why = "caption"; s.tick = false;
            } else {
                s.value = cleanValue(c.text);
                // One caption can name several values, since nothing marks it as used; clashes are
                // settled in the final pass.
                int ci = captionFor(ref, isCap, idx);
                String capName = ci >= 0 ? nameFromCaption(ref.get(ci).text) : "";
                if (capName.length() > 0) {
                    s.name = capName; s.captionText = ref.get(ci).text.trim();
                    s.why = "caption"; s.tick = true;
                } else {
                    // The shape is judged on the value after list numbering is stripped.
                    String shape = guessByPattern(s.value);
                    if (shape.length() > 0) { s.name = shape; s.why = shape; }
                    else { s.name = "field" + (++fi); s.why = ""; }
                    s.tick = false;
                }
            }
            out.add(s);
        }
        // Values claim names first, so a caption "Name:" and its value both named "name" end up as
        // value "name" and caption "name2"; the loop keeps counting past any suffix already taken.
        for (int pass = 0; pass < 2; pass++) {        // dedupe values first, captions second
            for (Sug s : out) {
                if (s.caption != (pass == 1)) continue;
                String base = s.name; int n = 2;
                while (used.contains(s.name)) s.name = base + (n++);
                used.add(s.name);
            }
        }
        return out;
    }
}
