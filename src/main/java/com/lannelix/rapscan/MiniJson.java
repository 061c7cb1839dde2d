/*
 * Converts between JSON text and plain Java values. Writing walks maps, lists, strings and numbers
 * recursively into one StringBuilder, and anything else is appended in its string form. Parsing
 * uses one instance that holds the text and a cursor which every private reader advances: value()
 * branches on the next non-blank character, string() and comma() consume input, and parse() then
 * requires that only whitespace remains. The accessors obj, arr, str, num and bool cast a parsed
 * value, or return null or the given default instead of throwing.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A small JSON reader and writer. Objects read as LinkedHashMap (key order kept), arrays as
 * ArrayList, numbers as Double; bad input throws IllegalArgumentException.
 */
final class MiniJson {
    /**
     * The whole text being parsed; i is the index of the next unread character and is shared by
     * every reader method.
     */
    private final String s;
    private int i;

    private MiniJson(String s) {
        this.s = s;
    }

    /** Map, List, String, Number, Boolean or null as JSON; whole numbers without a fraction. */
    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    private static void write(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                // Keys go through String.valueOf, so a non-string key is written as its string
                // form and a null key as the quoted text null.
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int k = 0; k < ((List<?>) o).size(); k++) {
                if (k > 0) sb.append(',');
                write(((List<?>) o).get(k), sb);
            }
            sb.append(']');
        } else if (o instanceof String) {
            String t = (String) o;
            sb.append('"');
            for (int k = 0; k < t.length(); k++) {
                char c = t.charAt(k);
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else if (o instanceof Number) {
            // A whole value under 1e15 in magnitude is written through long, so 3.0 gives 3 while
            // 2.5 stays 2.5.
            double d = ((Number) o).doubleValue();
            // NaN and infinities have no JSON form.
            if (Double.isNaN(d) || Double.isInfinite(d)) sb.append("null");
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) sb.append((long) d);
            else sb.append(d);
        } else {
            // Booleans and null end up here; StringBuilder.append(Object) writes null for a null
            // reference.
            sb.append(o);
        }
    }

    /** Parses a whole JSON text. */
    static Object parse(String json) {
        MiniJson p = new MiniJson(json);
        Object o = p.value();
        // Trailing whitespace is allowed, but any other leftover text, as in "1 2", throws.
        p.skip();
        if (p.i < json.length()) throw p.bad();
        return o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> arr(Object o) {
        return o instanceof List ? (List<Object>) o : null;
    }

    /**
     * A missing key, a JSON null or a value of another type all give def.
     */
    static String str(Map<String, Object> m, String key, String def) {
        Object o = m.get(key);
        return o instanceof String ? (String) o : def;
    }

    static double num(Map<String, Object> m, String key, double def) {
        Object o = m.get(key);
        return o instanceof Number ? ((Number) o).doubleValue() : def;
    }

    static boolean bool(Map<String, Object> m, String key, boolean def) {
        Object o = m.get(key);
        return o instanceof Boolean ? (Boolean) o : def;
    }

    private IllegalArgumentException bad() {
        return new IllegalArgumentException("bad JSON at " + i);
    }

    private void skip() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
    }

    /**
     * Peeks past whitespace without consuming; reaching the end of the text is an error.
     */
    private char next() {
        skip();
        if (i >= s.length()) throw bad();
        return s.charAt(i);
    }

    private void expect(char c) {
        if (next() != c) throw bad();
        i++;
    }

    private Object value() {
        char c = next();
        if (c == '{') {
            i++;
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            if (next() == '}') { i++; return m; }
            do {
                // Each member must start with a quote, so a trailing comma as in {"a":1,} throws
                // here.
                if (next() != '"') throw bad();
                String k = string();
                expect(':');
                // A repeated key replaces the earlier value but keeps its first position in the
                // LinkedHashMap order.
                m.put(k, value());
            } while (comma('}'));
            return m;
        }
        if (c == '[') {
            i++;
            ArrayList<Object> a = new ArrayList<>();
            if (next() == ']') { i++; return a; }
            do a.add(value()); while (comma(']'));
            return a;
        }
        if (c == '"') return string();
        // Literals match by prefix only; any character right after them is checked by the caller,
        // by comma() or by parse().
        for (String w : new String[]{"true", "false", "null"}) {
            if (s.startsWith(w, i)) {
                i += w.length();
                return w.equals("null") ? null : Boolean.valueOf(w);
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
        try {
            return Double.valueOf(s.substring(start, i));
        } catch (NumberFormatException e) {
            throw bad();
        }
    }

    /** After an element: true on a comma, false on the closing bracket. */
    private boolean comma(char close) {
        char c = next();
        // The separator is consumed before it is checked, leaving the cursor past the comma or
        // closing bracket.
        i++;
        if (c == ',') return true;
        if (c == close) return false;
        throw bad();
    }

    private String string() {
        // Skips the opening quote, which the caller has already seen.
        i++;
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (i >= s.length()) throw bad();
            char c = s.charAt(i++);
            if (c == '"') return sb.toString();
            if (c != '\\') { sb.append(c); continue; }
            if (i >= s.length()) throw bad();
            char e = s.charAt(i++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 't': sb.append('\t'); break;
                case 'r': sb.append('\r'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (i + 4 > s.length()) throw bad();
                    try {
                        sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw bad();
                    }
                    i += 4;
                    break;
                // Any other escaped character, such as a quote, backslash or slash, is kept as
                // written.
                default: sb.append(e);
            }
        }
    }
}
