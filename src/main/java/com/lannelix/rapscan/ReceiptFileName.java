package com.lannelix.rapscan;

/**
 * Builds readable filenames for saved receipts.
 *
 * The supplier's name leads, then the date, the time and the company number, each
 * only if there is one.
 */
final class ReceiptFileName {

    /** Longest the supplier prefix may be. */
    static final int MAX_STORE = 40;

    /** Cap for the date/time/company-number parts. */
    private static final int MAX_PART = 24;

    private ReceiptFileName() {}

    /**
     * The filename stem, no extension. Any part that comes out empty after cleaning is
     * simply left out, never filled with a placeholder.
     */
    static String base(String store, String receiptDate, String receiptTime,
                       String organizationNumber, String createdFallback) {
        String supplier = clean(store, MAX_STORE);
        if (supplier.length() == 0) {
            // An empty supplier becomes "Receipt", so the stem is never empty. For example, store
            // "A/B  Shop" and time "12:30" give "AB Shop 1230".
            supplier = "Receipt";
        }

        // The document's own date first; only when none was found do we use the fallback.
        String when = clean(receiptDate, MAX_PART);
        if (when.length() == 0) {
            when = clean(createdFallback, MAX_PART);
        }

        StringBuilder name = new StringBuilder(supplier);
        append(name, when);
        append(name, clean(receiptTime, MAX_PART));
        append(name, clean(organizationNumber, MAX_PART));
        return name.toString();
    }

    private static void append(StringBuilder name, String part) {
        if (part.length() > 0) {
            name.append(' ').append(part);
        }
    }

    /**
     * Strip what a filename cannot carry (path separators, the usual shell and Windows
     * punctuation, control characters) and collapse runs of whitespace into one space.
     */
    static String clean(String value, int maxLength) {
        if (value == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean space = false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '/' || c == ':' || c == '*' || c == '?' || c == '"'
                    || c == '<' || c == '>' || c == '|') {
                continue;
            }
            // This runs before the control-character check, so a tab or newline separates words
            // instead of gluing them together.
            if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
                space = true;
                continue;
            }
            if (Character.isISOControl(c)) {
                continue;
            }
            // Leading whitespace is dropped, and trailing whitespace is never emitted because a
            // space is written only before a kept character.
            if (space && out.length() > 0) {
                out.append(' ');
            }
            space = false;
            out.append(c);
        }

        String result = trim(out.toString());
        if (result.length() > maxLength) {
            // Cut, but never leave a lone high surrogate at the end.
            int cut = maxLength;
            // The cut keeps characters 0..cut-1. If the last of those starts a surrogate pair, it
            // goes too, so a limit of 40 keeps 39.
            if (Character.isHighSurrogate(result.charAt(cut - 1))) {
                cut--;
            }
            // Trimming again removes a space or dot left exposed by the cut.
            result = trim(result.substring(0, cut));
        }
        return result;
    }

    private static String trim(String value) {
        int start = 0;
        int end = value.length();
        // Leading and trailing dots and spaces are stripped, so "..x. " becomes "x".
        while (start < end && (value.charAt(start) == '.' || value.charAt(start) == ' ')) {
            start++;
        }
        while (end > start && (value.charAt(end - 1) == '.' || value.charAt(end - 1) == ' ')) {
            end--;
        }
        return value.substring(start, end);
    }

    /**
     * Pick a filename not already taken, adding " (2)", " (3)" before the extension on
     * collision. "Already taken" is whatever the caller checks: a File.exists(), or a
     * MediaStore query. Returns the full name including extension.
     */
    interface Exists {
        boolean has(String name);
    }

    static String unique(String stem, String extension, Exists taken) {
        String candidate = stem + extension;
        int copy = 2;
        // The first collision gives "stem (2).jpg" and the next "stem (3).jpg". With a null
        // checker the plain name is returned. The loop stops after "stem (9999)" even if that name
        // is taken.
        while (taken != null && taken.has(candidate) && copy < 10000) {
            candidate = stem + " (" + copy + ")" + extension;
            copy++;
        }
        return candidate;
    }
}
