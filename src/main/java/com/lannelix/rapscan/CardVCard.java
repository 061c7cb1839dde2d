/*
 * Converts contact-card text into a flat field map and back. parse trims the input, sends MeCard
 * text to parseMecard and anything else recognized by isCard to parseVcard, then fills in
 * full_name or first and last names from whichever side is present. Both parsers start from blank
 * and share the phone, addEmail and addUrl helpers. Numbers that find no free slot, and card
 * notes, are collected and joined with " | " into "other". build goes the other way: it writes
 * vCard 3.0 text with CRLF line ends, escaping values with esc and wrapping long lines with fold.
 */
package com.lannelix.rapscan;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parser for vCard och MeCard samt generering av vCard-text.
 */
final class CardVCard {
    private CardVCard() {}

    /**
     * The vCard marker may appear anywhere in the trimmed, upper-cased text, but the MeCard marker
     * only at its start; null is never a card.
     */
    static boolean isCard(String value) {
        if (value == null) return false;
        String up = value.trim().toUpperCase(Locale.ROOT);
        return up.contains("BEGIN:VCARD") || up.startsWith("MECARD:");
    }

    /** Returnerar falt-map eller null om strangen inte ar ett kort. */
    static LinkedHashMap<String, String> parse(String value) {
        // Null and non-card text return null before any trimming.
        if (!isCard(value)) return null;
        String v = value.trim();
        LinkedHashMap<String, String> m;
        if (v.toUpperCase(Locale.ROOT).startsWith("MECARD:")) {
            // Seven characters is the length of "MECARD:"; the prefix was matched
            // case-insensitively, so its case here does not matter.
            m = parseMecard(v.substring(7));
        } else {
            m = parseVcard(v);
        }
        if (m == null) return null;
        // Example: first "Anna" and last "" give "Anna" after the trim, so no stray space remains.
        if (m.get("full_name").isEmpty()) {
            m.put("full_name", (m.get("first_name") + " " + m.get("last_name")).trim());
        }
        // Only when both name parts are empty and a full name exists is it split by
        // CardParse.splitName, whose first two elements become first and last name.
        if (m.get("first_name").isEmpty() && m.get("last_name").isEmpty()
                && !m.get("full_name").isEmpty()) {
            String[] p = CardParse.splitName(m.get("full_name"));
            m.put("first_name", p[0]);
            m.put("last_name", p[1]);
        }
        return m;
    }

    /**
     * Every key in CardParse.FIELDS starts as "", so the parsers can call get(...).isEmpty() on
     * those keys without a null check.
     */
    private static LinkedHashMap<String, String> blank() {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (String f : CardParse.FIELDS) m.put(f, "");
        return m;
    }

    /**
     * A backslash followed by n or N becomes a newline, and any other escaped character is kept
     * without its backslash, so "a\;b" becomes "a;b". A lone backslash at the very end is kept as
     * it is.
     */
    private static String unescape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                char n = s.charAt(i + 1);
                if (n == 'n' || n == 'N') sb.append('\n');
                else sb.append(n);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** Splittar pa angiven separator, respekterar backslash-escape. */
    private static List<String> split(String s, char sep) {
        // Escaped pairs are copied with their backslash, so an escaped separator does not split
        // and part or unescape can resolve it later. The result always has at least one element:
        // "a;;b" gives "a", "", "b", and "" gives one empty string.
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                cur.append(c).append(s.charAt(i + 1));
                i++;
            } else if (c == sep) {
                out.add(cur.toString());
                cur = new StringBuilder();
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }

    /**
     * Components past the end of the list read as "", so short N or ADR values never raise an
     * index error.
     */
    private static String part(List<String> p, int i) {
        return i < p.size() ? unescape(p.get(i)).trim() : "";
    }

    /** Lagger nummer dar vcard-typen sager; mobilnummer utan typ hamnar i mobile. */
    private static void phone(LinkedHashMap<String, String> m, String slot, String v, ArrayList<String> notes) {
        // A "tel:" prefix and any ";ext=" suffix are stripped, and empty numbers are dropped. The
        // slot picks the target: fax, or mobile when typed mobile or when an untyped number passes
        // CardParse.isMobileNumber, otherwise phone. If the target is taken, a mobile-looking
        // number meant for phone still fills an empty mobile. Any other number that differs from
        // the stored one goes to notes, and an exact duplicate is dropped.
        v = v.trim();
        if (v.toLowerCase(Locale.ROOT).startsWith("tel:")) v = v.substring(4);
        int x = v.toLowerCase(Locale.ROOT).indexOf(";ext=");
        if (x >= 0) v = v.substring(0, x);
        if (v.length() == 0) return;
        v = CardParse.tidyPhone(v);
        String target;
        if (slot.equals("fax")) target = "fax";
        else if (slot.equals("mobile") || (slot.length() == 0 && CardParse.isMobileNumber(v))) target = "mobile";
        else target = "phone";
        if (m.get(target).isEmpty()) m.put(target, v);
        else if (target.equals("phone") && m.get("mobile").isEmpty()
                && CardParse.isMobileNumber(v)) m.put("mobile", v);
        else if (!m.get(target).equals(v)) notes.add(v);
    }

    /**
     * Addresses are lower-cased after removing "mailto:". A value already held in either slot is
     * ignored, and a third distinct address is dropped without reaching notes.
     */
    private static void addEmail(LinkedHashMap<String, String> m, String v) {
        v = v.trim();
        if (v.toLowerCase(Locale.ROOT).startsWith("mailto:")) v = v.substring(7);
        v = v.toLowerCase(Locale.ROOT);
        if (v.length() == 0 || v.equals(m.get("email")) || v.equals(m.get("email2"))) return;
        if (m.get("email").isEmpty()) m.put("email", v);
        else if (m.get("email2").isEmpty()) m.put("email2", v);
    }

    /**
     * The first URL containing linkedin.com fills linkedin and the first other URL fills website;
     * later URLs of either kind are ignored.
     */
    private static void addUrl(LinkedHashMap<String, String> m, String v) {
        v = v.trim();
        if (v.length() == 0) return;
        if (v.toLowerCase(Locale.ROOT).contains("linkedin.com")) {
            if (m.get("linkedin").isEmpty()) m.put("linkedin", v);
        } else if (m.get("website").isEmpty()) {
            m.put("website", v);
        }
    }

    /** Avkodar quoted-printable (=C3=85 m.fl.) till rattkodad strang. */
    private static String decodeQp(String v, String charset) {
        // Bytes are gathered first and decoded once at the end, so a multibyte sequence written as
        // several =XX escapes, such as "=C3=85", becomes a single character. Literal characters
        // are added as UTF-8 bytes whatever the charset parameter says.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // An '=' without two hex digits after it, and not at the very end, falls through to
            // the literal branch and is kept.
            if (c == '=' && i + 2 < v.length() && isHex(v.charAt(i + 1)) && isHex(v.charAt(i + 2))) {
                bout.write(Integer.parseInt(v.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '=' && i + 1 >= v.length()) {
                // mjuk radbrytning
            } else {
                byte[] b = String.valueOf(c).getBytes(Charset.forName("UTF-8"));
                bout.write(b, 0, b.length);
            }
        }
        Charset cs;
        // An empty or missing charset means UTF-8. Charset.forName throws runtime exceptions for
        // illegal or unsupported names, and those also fall back to UTF-8.
        try { cs = Charset.forName(charset == null || charset.length() == 0 ? "UTF-8" : charset); }
        catch (RuntimeException e) { cs = Charset.forName("UTF-8"); }
        return new String(bout.toByteArray(), cs);
    }

    private static LinkedHashMap<String, String> parseVcard(String value) {
        // CRLF and lone CR are both turned into LF before the split, so every line ending style
        // splits the same way.
        String[] raw = value.replace("\r\n", "\n").replace('\r', '\n').split("\n");
        ArrayList<String> lines = new ArrayList<>();
        // Vik upp radbrytningar (rad som borjar med mellanslag eller tabb)
        for (String line : raw) {
            // The single leading space or tab of a continuation line is dropped and the rest is
            // appended to the previous line. A continuation with no previous line is kept as a
            // line of its own.
            if (line.length() > 0 && (line.charAt(0) == ' ' || line.charAt(0) == '\t') && !lines.isEmpty()) {
                lines.set(lines.size() - 1, lines.get(lines.size() - 1) + line.substring(1));
            } else {
                lines.add(line);
            }
        }
        // Aterforena quoted-printable mjuka radbrytningar (rad som slutar pa '=' nar QP ar aktivt)
        ArrayList<String> merged = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            // The test looks for QUOTED-PRINTABLE anywhere in the line. Since the joined line
            // still contains it, the loop keeps joining for as long as the result ends in '='.
            while (line.endsWith("=") && line.toUpperCase(Locale.ROOT).contains("QUOTED-PRINTABLE")
                    && i + 1 < lines.size()) {
                line = line.substring(0, line.length() - 1) + lines.get(++i);
            }
            merged.add(line);
        }
        LinkedHashMap<String, String> m = blank();
        ArrayList<String> notes = new ArrayList<>();
        // hasAdr and adrWork let a later WORK address replace an earlier non-work one, while any
        // other later address is ignored.
        boolean begun = false, hasAdr = false, adrWork = false;
        for (String s : merged) {
            s = s.trim();
            if (s.length() == 0) continue;
            String up = s.toUpperCase(Locale.ROOT);
            // Lines before BEGIN are skipped and the first END stops the loop, so only the first
            // card in the text is read.
            if (up.equals("BEGIN:VCARD")) { begun = true; continue; }
            if (up.equals("END:VCARD")) break;
            if (!begun) continue;
            // Dela property-namn fran varde vid forsta kolon utanfor citat
            int cut = -1;
            boolean inQuote = false;
            // A colon inside double quotes in the parameters does not end the property name.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c == '"') inQuote = !inQuote;
                else if (c == ':' && !inQuote) { cut = i; break; }
            }
            // A cut at 0 or -1 means an empty name or no colon, and such lines are skipped.
            if (cut <= 0) continue;
            String key = s.substring(0, cut);
            String val = s.substring(cut + 1);
            List<String> segs = split(key, ';');
            String name = segs.get(0).toUpperCase(Locale.ROOT);
            // A group prefix is removed, so "item1.TEL" is handled as "TEL".
            int dot = name.lastIndexOf('.');
            if (dot >= 0) name = name.substring(dot + 1);
            ArrayList<String> types = new ArrayList<>();
            boolean qp = false;
            String charset = null;
            for (int i = 1; i < segs.size(); i++) {
                String p = segs.get(i).trim();
                // A parameter without '=' counts as a TYPE value, which covers the bare form
                // "TEL;CELL:".
                String pname = "TYPE", pval;
                int e = p.indexOf('=');
                if (e >= 0) { pname = p.substring(0, e).toUpperCase(Locale.ROOT); pval = p.substring(e + 1); }
                else pval = p;
                pval = pval.replace("\"", "");
                if (pname.equals("CHARSET")) charset = pval;
                else if (pname.equals("ENCODING")) qp = pval.toUpperCase(Locale.ROOT).startsWith("QUOTED");
                else if (pname.equals("TYPE") || pname.equals("PREF") || (pval.length() > 0 && e < 0)) {
                    // Values are split on commas, so "TYPE=WORK,FAX" adds WORK and FAX; PREF
                    // values are added to types as well.
                    for (String t : pval.split(",")) types.add(t.trim().toUpperCase(Locale.ROOT));
                }
                // A bare QUOTED-PRINTABLE parameter also turns decoding on.
                if (pval.toUpperCase(Locale.ROOT).equals("QUOTED-PRINTABLE")) qp = true;
            }
            // Decoding runs before unescape, which later branches apply to the decoded text.
            if (qp) val = decodeQp(val, charset);
            if (name.equals("FN")) {
                // FN always overwrites, including a full name built earlier from the N prefix.
                m.put("full_name", unescape(val).trim());
            } else if (name.equals("N")) {
                // Example: "Doe;John;Q;Dr" gives last "Doe" and first "John Q". If no FN has been
                // seen yet, full becomes "Dr John Doe", with the middle name left out.
                List<String> p = split(val, ';');
                String last = part(p, 0), first = part(p, 1), mid = part(p, 2);
                m.put("last_name", last);
                m.put("first_name", (first + (mid.length() > 0 ? " " + mid : "")).trim());
                String prefix = part(p, 3);
                if (prefix.length() > 0 && m.get("full_name").isEmpty())
                    m.put("full_name", (prefix + " " + first + " " + last).replaceAll("\\s+", " ").trim());
            } else if (name.equals("ORG")) {
                List<String> p = split(val, ';');
                m.put("company", part(p, 0));
                // The second ORG component sets department only when it exists, so a single-part
                // ORG leaves an earlier department in place.
                if (p.size() > 1) m.put("department", part(p, 1));
            } else if (name.equals("TITLE")) {
                m.put("title", unescape(val).trim());
            } else if (name.equals("ROLE")) {
                // ROLE fills title only while it is empty, and a later TITLE still overwrites it.
                if (m.get("title").isEmpty()) m.put("title", unescape(val).trim());
            } else if (name.equals("TEL")) {
                String slot = types.contains("FAX") ? "fax"
                        : (types.contains("CELL") || types.contains("MOBILE") || types.contains("IPHONE"))
                            ? "mobile" : "";
                phone(m, slot, val, notes);
            } else if (name.equals("EMAIL")) {
                addEmail(m, unescape(val));
            } else if (name.equals("URL")) {
                // URL values are passed on without unescape.
                addUrl(m, val);
            } else if (name.equals("X-SOCIALPROFILE") || name.equals("X-LINKEDIN")) {
                // A social profile is taken only when its text or a type mentions linkedin, and
                // the first such value is kept.
                if (val.toLowerCase(Locale.ROOT).contains("linkedin")
                        || types.contains("LINKEDIN")) {
                    if (m.get("linkedin").isEmpty()) m.put("linkedin", val.trim());
                }
            } else if (name.equals("ADR")) {
                boolean work = types.contains("WORK");
                if (!hasAdr || (work && !adrWork)) {
                    List<String> p = split(val, ';');
                    // Components are pobox;ext;street;city;region;postcode;country, and region is
                    // skipped. Example: ";Suite 5;Main St 1;Town;;12345;SE" gives street "Main St
                    // 1, Suite 5".
                    String pob = part(p, 0), ext = part(p, 1), street = part(p, 2);
                    String full = street.length() > 0 ? street : pob;
                    if (ext.length() > 0) full = (full.length() > 0 ? full + ", " : "") + ext;
                    m.put("street", full);
                    m.put("city", part(p, 3));
                    m.put("postcode", part(p, 5));
                    m.put("country", part(p, 6));
                    hasAdr = true; adrWork = work;
                }
            } else if (name.equals("NOTE")) {
                String n = unescape(val).trim();
                if (n.length() > 0) notes.add(n);
            }
        }
        // Text with no BEGIN:VCARD line gives null, which parse passes on.
        if (!begun) return null;
        StringBuilder all = new StringBuilder();
        for (String n : notes) {
            if (all.length() > 0) all.append(" | ");
            all.append(n);
        }
        m.put("other", all.toString());
        return m;
    }

    private static LinkedHashMap<String, String> parseMecard(String value) {
        LinkedHashMap<String, String> m = blank();
        ArrayList<String> notes = new ArrayList<>();
        boolean any = false;
        // Fields are split on unescaped ';'; any stays false unless at least one field has a name
        // and a non-empty value, and then the result is null.
        for (String field : split(value, ';')) {
            // Hitta forsta oescapade kolon
            int cut = -1;
            for (int i = 0; i < field.length(); i++) {
                char c = field.charAt(i);
                // The character after a backslash is skipped, so an escaped colon never ends the
                // name.
                if (c == '\\') { i++; continue; }
                if (c == ':') { cut = i; break; }
            }
            if (cut <= 0) continue;
            String name = field.substring(0, cut).trim().toUpperCase(Locale.ROOT);
            String val = unescape(field.substring(cut + 1)).trim();
            if (val.length() == 0) continue;
            any = true;
            if (name.equals("N")) {
                // "Last,First" is split at the first comma; without a comma CardParse.splitName
                // decides.
                int c = val.indexOf(',');
                if (c >= 0) {
                    m.put("last_name", val.substring(0, c).trim());
                    m.put("first_name", val.substring(c + 1).trim());
                } else {
                    String[] p = CardParse.splitName(val);
                    m.put("first_name", p[0]);
                    m.put("last_name", p[1]);
                }
            } else if (name.equals("TEL") || name.equals("TEL-AV")) {
                // MeCard numbers carry no type, so the empty slot lets isMobileNumber choose
                // between mobile and phone.
                phone(m, "", val, notes);
            } else if (name.equals("EMAIL")) {
                addEmail(m, val);
            } else if (name.equals("URL")) {
                addUrl(m, val);
            } else if (name.equals("ORG")) {
                m.put("company", val);
            } else if (name.equals("TITLE")) {
                m.put("title", val);
            } else if (name.equals("NOTE")) {
                notes.add(val);
            } else if (name.equals("ADR")) {
                // The -1 limit keeps trailing empty parts, so seven comma positions are counted
                // even when the last ones are empty.
                String[] p = val.split(",", -1);
                if (p.length >= 7) {
                    // With seven or more parts, street and extended part are joined with a space,
                    // and the PO box is used only when both are empty.
                    String street = (p[2].trim() + " " + p[1].trim()).trim();
                    if (street.length() == 0) street = p[0].trim();
                    m.put("street", street);
                    m.put("city", p[3].trim());
                    m.put("postcode", p[5].trim());
                    m.put("country", p[6].trim());
                } else {
                    // Example: ",,Town" becomes ", , Town" after the first replace, and the
                    // leading ", , " is then removed, leaving "Town".
                    m.put("street", val.replaceAll("\\s*,\\s*", ", ").replaceAll("^(, )+", "").trim());
                }
            }
        }
        if (!any) return null;
        StringBuilder all = new StringBuilder();
        for (String n : notes) {
            if (all.length() > 0) all.append(" | ");
            all.append(n);
        }
        m.put("other", all.toString());
        return m;
    }

    // ---- Generering ----

    private static String esc(String s) {
        // Backslashes are doubled first, so the backslashes added for ';' and ',' are not doubled
        // again. Each line-break form becomes a literal \n.
        return s.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,")
                .replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n");
    }

    /**
     * Missing keys read as "" and every value is trimmed.
     */
    private static String get(Map<String, String> f, String key) {
        String v = f.get(key);
        return v == null ? "" : v.trim();
    }

    private static void fold(StringBuilder b, String line) {
        // Viker langa rader (74 tecken, fortsattningsrader inleds med mellanslag); ta aldrig isar ett surrogatpar.
        int start = 0;
        int max = 74;
        // The first segment holds 74 characters and each later one 73 plus the leading space.
        // Example: a 150-character line is written as 74, 73 and 3 characters.
        while (line.length() - start > max) {
            int end = start + max;
            // If the cut would fall just after a high surrogate, it moves back one, so that
            // character begins the next segment.
            if (Character.isHighSurrogate(line.charAt(end - 1))) end--;
            b.append(line, start, end).append("\r\n ");
            start = end;
            max = 73;
        }
        b.append(line.substring(start)).append("\r\n");
    }

    private static void prop(StringBuilder b, String name, String value) {
        // An empty value leaves the property out entirely; esc of "" is still "".
        if (value.length() > 0) fold(b, name + ":" + value);
    }

    static String build(Map<String, String> f) {
        StringBuilder b = new StringBuilder();
        b.append("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        String first = get(f, "first_name"), last = get(f, "last_name");
        String full = get(f, "full_name");
        // N and FN are always written, and FN uses the company when no name exists, so it may be
        // written as "FN:" with nothing after it.
        if (full.length() == 0) full = (first + " " + last).trim();
        String company = get(f, "company");
        fold(b, "N:" + esc(last) + ";" + esc(first) + ";;;");
        fold(b, "FN:" + esc(full.length() > 0 ? full : company));
        String dept = get(f, "department");
        if (company.length() > 0 || dept.length() > 0) {
            // ORG is written when either part exists, so a department alone gives "ORG:;Dept".
            fold(b, "ORG:" + esc(company) + (dept.length() > 0 ? ";" + esc(dept) : ""));
        }
        prop(b, "TITLE", esc(get(f, "title")));
        // Phone, email, URL and LinkedIn values are written without esc.
        prop(b, "TEL;TYPE=CELL", get(f, "mobile"));
        prop(b, "TEL;TYPE=WORK,VOICE", get(f, "phone"));
        prop(b, "TEL;TYPE=WORK,FAX", get(f, "fax"));
        prop(b, "EMAIL;TYPE=INTERNET,WORK", get(f, "email"));
        prop(b, "EMAIL;TYPE=INTERNET", get(f, "email2"));
        prop(b, "URL", get(f, "website"));
        prop(b, "X-SOCIALPROFILE;TYPE=linkedin", get(f, "linkedin"));
        String st = get(f, "street"), ci = get(f, "city"),
               po = get(f, "postcode"), co = get(f, "country");
        if (st.length() > 0 || ci.length() > 0 || po.length() > 0 || co.length() > 0) {
            // PO box, extended address and region are written empty; the street, city, postcode
            // and country positions match what parseVcard reads.
            fold(b, "ADR;TYPE=WORK:;;" + esc(st) + ";" + esc(ci) + ";;" + esc(po) + ";" + esc(co));
        }
        // Notes, the org number and other are joined with newlines, and esc turns these into \n
        // inside the single NOTE value.
        StringBuilder note = new StringBuilder();
        String n = get(f, "notes");
        if (n.length() > 0) note.append(n);
        String orgno = get(f, "org_number");
        if (orgno.length() > 0) {
            if (note.length() > 0) note.append('\n');
            note.append("Org. no: ").append(orgno);
        }
        String other = get(f, "other");
        if (other.length() > 0) {
            if (note.length() > 0) note.append('\n');
            note.append(other);
        }
        prop(b, "NOTE", esc(note.toString()));
        b.append("END:VCARD\r\n");
        return b.toString();
    }

    private static boolean isHex(char c) {
        // Only ASCII hex digits in either case count.
        return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f');
    }
}
