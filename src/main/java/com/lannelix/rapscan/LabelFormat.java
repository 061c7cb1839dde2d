package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A label format: a reference size, an anchor that identifies the label, and the named fields
 * inside it. The class is plain data and does no I/O; storage goes through {@link LabelStore}.
 */
public final class LabelFormat {

    /** Field / anchor kinds. */
    public static final String KIND_TEXT = "text";
    public static final String KIND_BARCODE = "barcode";
    public static final String ANCHOR_BARCODE = "barcode";
    public static final String ANCHOR_TEXT = "text";
    public static final String ANCHOR_MRZ = "mrz";

    public String id = "";
    public String name = "";

    /** Reference size of the label. */
    public int refW, refH;

    public boolean personal;

    /** How this label is identified. */
    public static final class Anchor {
        public String kind = ANCHOR_BARCODE;
        /** Text anchor: the anchor words. */
        public ArrayList<AnchorWord> words = new ArrayList<>();
        /** Barcode anchor: the code's format and corners. */
        public String format = "";
        public float[] corners = new float[8];
        public String sample = "";

        /**
         * This is a deep copy: words and corners are new objects, so editing the copy leaves this
         * anchor untouched.
         */
        public Anchor copy() {
            Anchor a = new Anchor();
            a.kind = kind;
            for (AnchorWord w : words) {
                AnchorWord w2 = new AnchorWord();
                w2.text = w.text;
                w2.cx = w.cx;
                w2.cy = w.cy;
                w2.l = w.l;
                w2.t = w.t;
                w2.r = w.r;
                w2.b = w.b;
                a.words.add(w2);
            }
            a.format = format;
            a.corners = corners.clone();
            a.sample = sample;
            return a;
        }
    }

    /** One word of a text anchor: its box and centre. */
    public static final class AnchorWord {
        public String text = "";
        public float l, t, r, b;
        public float cx, cy;                             // centre of the box
        public AnchorWord() { }
        public AnchorWord(String text, float l, float t, float r, float b) {
            this.text = text; this.l = l; this.t = t; this.r = r; this.b = b;
            // The centre is derived from the box, so l=10, r=30 gives cx=20. The no-argument
            // constructor leaves cx and cy at 0 until set.
            this.cx = (l + r) * 0.5f; this.cy = (t + b) * 0.5f;
        }
    }

    /** Matching tolerance: tighter for text anchors than for the others. */
    public boolean isTextAnchored() { return ANCHOR_TEXT.equals(anchor.kind); }
    public float tolerance() { return isTextAnchored() ? 0.025f : 0.06f; }

    public static final class Field {
        public String name = "";
        public String kind = KIND_TEXT;
        public float l, t, r, b;
        public boolean removeSpaces;

        public Field() { }
        public Field(String name, String kind, float l, float t, float r, float b,
                     boolean removeSpaces) {
            this.name = name; this.kind = kind; this.l = l; this.t = t; this.r = r; this.b = b;
            this.removeSpaces = removeSpaces;
        }
        /**
         * The copy is independent, since every member is a primitive or a String.
         */
        public Field copy() { return new Field(name, kind, l, t, r, b, removeSpaces); }
        public boolean isBarcode() { return KIND_BARCODE.equals(kind); }
    }

    public Anchor anchor = new Anchor();
    public final ArrayList<Field> fields = new ArrayList<>();

    /** Built-in formats are the MRZ-anchored ones. */
    public boolean isBuiltin() { return ANCHOR_MRZ.equals(anchor.kind); }

    /** True when at least one field reads a barcode. */
    public boolean hasBarcodeField() {
        for (Field f : fields) if (f.isBarcode()) return true;
        return false;
    }

    // --- names ---

    /** Raw -> sanitised form: trimmed and lower-cased, a few Latin diacritics (ä, å, é, ö) mapped to
        their base letter, then [a-z0-9] with runs of anything else collapsed to a single '_',
        leading and trailing '_' dropped. Falls back to "field" when nothing remains. */
    public static String sanitizeName(String raw) {
        // Null is treated as empty and therefore yields "field". Lower-casing runs first, so "Ä"
        // also becomes 'a'.
        String s = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        StringBuilder out = new StringBuilder();
        boolean lastSep = true;   // suppress a leading separator
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Transliterate the supported diacritics to their base letter.
            if (c == 'ä' || c == 'å') c = 'a';
            else if (c == 'é') c = 'e';
            else if (c == 'ö') c = 'o';
            // For example, "Serial No. (ä)" becomes "serial_no_a": the ". (" run collapses to
            // nothing after the '_' for the space.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
                out.append(c); lastSep = false;
            } else if (!lastSep) {
                out.append('_'); lastSep = true;
            }
        }
        int n = out.length();
        while (n > 0 && out.charAt(n - 1) == '_') n--;
        out.setLength(n);
        return out.length() == 0 ? "field" : out.toString();
    }

    /** A unique name derived from {@code raw}: sanitised, then suffixed _2, _3, ... while it
        collides with another field (the field being renamed excluded via identity). */
    public static String uniqueName(String raw, List<Field> fields, Field except) {
        String base = sanitizeName(raw);
        String candidate = base; int n = 2;
        while (taken(candidate, fields, except)) candidate = base + "_" + n++;
        return candidate;
    }

    private static boolean taken(String name, List<Field> fields, Field except) {
        // Fields are compared by identity. A null except excludes nothing, and renaming a field to
        // its own name keeps that name.
        for (Field f : fields) if (f != except && f.name.equals(name)) return true;
        return false;
    }
}
