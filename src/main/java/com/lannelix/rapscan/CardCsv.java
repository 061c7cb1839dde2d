package com.lannelix.rapscan;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The business-card spreadsheet: a semicolon-separated CSV (UTF-8 with BOM) with one row per saved
 * card and the COLUMNS list below as header, plus the conversion of rows to and from draft JSON.
 *
 * The CSV layer only neutralizes spreadsheet formulas and control characters in the field values.
 */
final class CardCsv {

    static final String FILE_NAME = "RapScan business cards.csv";
    static final String FILE_NAME_2 = "RapScan business cards (2).csv";

    /** Column keys exactly as they appear in the file header. */
    static final String[] COLUMNS = {
            "saved_at", "full_name", "first_name", "last_name", "title", "company", "department",
            "mobile", "phone", "fax", "email", "email2", "website", "street", "postcode", "city",
            "country", "org_number", "linkedin", "notes", "other", "photo_file", "source"
    };

    /** Phone numbers and codes → text columns: escape() prefixes their values with a TAB so a
     *  spreadsheet keeps the cell as text. */
    private static final HashSet<String> TEXT_COLS = new HashSet<>();
    static {
        TEXT_COLS.add("mobile");
        TEXT_COLS.add("phone");
        TEXT_COLS.add("fax");
        TEXT_COLS.add("postcode");
        TEXT_COLS.add("org_number");
    }

    static boolean isTextColumn(String key) {
        return TEXT_COLS.contains(key);
    }

    private CardCsv() {}

    static String escape(String column, String value) {
        String s = value == null ? "" : value;
        // a raw line break would open a second spreadsheet row — render it as a visible pipe instead
        s = s.replaceAll("\\s*[\\r\\n]+\\s*", " | ");
        // tabs become spaces and other control characters are dropped, so the CSV stays one row per card
        StringBuilder clean = new StringBuilder(s.length());
        // At this point "Main St\r\n  Oslo" already reads "Main St | Oslo". A run of several line
        // breaks and the spaces around it collapses into one separator.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\t') {
                clean.append(' ');
                continue;
            }
            // Line breaks are already gone here, and the remaining C0 and C1 controls
            // (U+0000–U+001F, U+007F–U+009F) are removed.
            if (!Character.isISOControl(c)) {
                clean.append(c);
            }
        }
        // Trimming before the guard makes it see the first visible character, so " =1" is still
        // caught.
        s = clean.toString().trim();
        if (s.length() > 0) {
            if (isTextColumn(column)) {
                // These columns never get the apostrophe guard, so a leading + or - in a phone
                // number is kept as read, behind the TAB. Tabs inside the value were already
                // turned into spaces, so this is the only one in the cell.
                s = "\t" + s; // keep as text
            } else {
                char first = s.charAt(0);
                if (first == '=' || first == '+' || first == '-' || first == '@') {
                    s = "'" + s; // formula-injection guard
                }
            }
        }
        // Every cell is quoted with inner quotes doubled, so semicolons inside values need no
        // further handling.
        return '"' + s.replace("\"", "\"\"") + '"';
    }

    /** Header line with the quoted column keys. */
    static String header() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            sb.append('"').append(COLUMNS[i]).append('"');
        }
        return sb.append("\r\n").toString();
    }

    /** One saved-card line for the column keys (missing keys render empty). */
    static String row(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < COLUMNS.length; i++) {
            if (i > 0) {
                sb.append(';');
            }
            String key = COLUMNS[i];
            // A null map and a missing key both render as an empty quoted cell.
            String v = fields == null ? "" : fields.get(key);
            sb.append(escape(key, v));
        }
        return sb.append("\r\n").toString();
    }

    static String fileText(List<? extends Map<String, String>> rows) {
        StringBuilder sb = new StringBuilder(header());
        if (rows != null) {
            for (Map<String, String> r : rows) {
                sb.append(row(r));
            }
        }
        return sb.toString();
    }

    /**
     * Appends one card to the existing file content; a BLANK existing content becomes header + row
     * (missing or empty file).
     */
    static String append(String existing, String row) {
        String text = existing == null ? "" : existing;
        // Stripping the BOM first lets a file holding only a BOM count as empty.
        if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
            text = text.substring(1);
        }
        if (text.trim().length() == 0) {
            return header() + row;    // missing/empty file gets a header first
        }
        // Both LF and CRLF endings are accepted, and anything else gets CRLF so the new row starts
        // its own line.
        if (!text.endsWith("\n")) {
            text += "\r\n";
        }
        // There is no check that an existing header matches COLUMNS, so reordering or inserting
        // keys misaligns rows appended to older files.
        return text + row;
    }

    static byte[] bytes(String text) {
        // Any incoming BOM is dropped so the output carries exactly one. The text must not be
        // null.
        String clean = text.length() > 0 && text.charAt(0) == '\uFEFF' ? text.substring(1) : text;
        byte[] body = clean.getBytes(Charset.forName("UTF-8"));
        byte[] out = new byte[body.length + 3];
        out[0] = (byte) 0xEF;
        out[1] = (byte) 0xBB;
        out[2] = (byte) 0xBF;
        System.arraycopy(body, 0, out, 3, body.length);
        return out;
    }

    /** Decodes saved bytes, tolerating the BOM prefix. */
    static String decode(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        // The bytes are masked with 0xFF because Java bytes are signed.
        int off = bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB
                && (bytes[2] & 0xFF) == 0xBF ? 3 : 0;
        return new String(bytes, off, bytes.length - off, Charset.forName("UTF-8"));
    }

    /** "yyyy-MM-dd HH:mm" for a fresh card row. */
    static String now() {
        // Locale.ROOT keeps ASCII digits, and the time is in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date());
    }

    /**
     * Photo base name from the person + company: "[Person] [Company]", each part cleaned by
     * ReceiptFileName so it is a safe filename; "Business card [fallback]" when both are empty.
     */
    static String photoBase(String person, String company, String dateFallback) {
        StringBuilder sb = new StringBuilder(ReceiptFileName.clean(person, 40));
        String co = ReceiptFileName.clean(company, 40);
        if (co.length() > 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(co);
        }
        if (sb.length() == 0) {
            // no name and no company read — still a usable name
            sb.append("Business card");
            String date = ReceiptFileName.clean(dateFallback, 24);
            if (date.length() > 0) {
                sb.append(' ').append(date);
            }
        }
        return sb.toString();
    }

    /** Ordered row with every column empty. */
    static LinkedHashMap<String, String> blankRow() {
        LinkedHashMap<String, String> m = new LinkedHashMap<>();
        for (String c : COLUMNS) {
            m.put(c, "");
        }
        return m;
    }

    /** Rows -> draft JSON (version 1, all columns per row). */
    static String rowsToJson(List<? extends Map<String, String>> rows) {
        LinkedHashMap<String, Object> root = new LinkedHashMap<>();
        root.put("v", 1d);
        ArrayList<Object> list = new ArrayList<>();
        // Unlike fileText(), rows must not be null here.
        for (Map<String, String> r : rows) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>();
            for (String c : COLUMNS) {
                String v = r.get(c);
                row.put(c, v == null ? "" : v);
            }
            list.add(row);
        }
        root.put("rows", list);
        return MiniJson.write(root);
    }

    /** Draft JSON -> rows (no rows -> empty list). */
    static ArrayList<LinkedHashMap<String, String>> rowsFromJson(String json) {
        ArrayList<LinkedHashMap<String, String>> out = new ArrayList<>();
        Map<String, Object> root = MiniJson.obj(MiniJson.parse(json == null ? "" : json));
        List<Object> rows = root == null ? null : MiniJson.arr(root.get("rows"));
        if (rows == null) {
            return out;
        }
        for (Object o : rows) {
            Map<String, Object> m = MiniJson.obj(o);
            if (m == null) {
                continue;
            }
            // Keys outside COLUMNS are dropped and missing ones become empty, always in column
            // order.
            LinkedHashMap<String, String> r = blankRow();
            for (String c : COLUMNS) {
                r.put(c, MiniJson.str(m, c, ""));
            }
            out.add(r);
        }
        return out;
    }
}
