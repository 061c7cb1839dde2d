package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * OcrLine - a positioned text line from the OCR layer.
 *
 * The rectangle fields are the axis-aligned envelope of {@link #quad()}, which
 * is the bitmap-ordered TOP-LEFT, TOP-RIGHT, BOTTOM-RIGHT, BOTTOM-LEFT quad.
 */
public final class OcrLine {

    public final String      text;
    public final float       l;
    public final float       t;
    public final float       r;
    public final float       b;

    /** word boxes of this line; empty when none */
    public final List<OcrLine> words;
    /**
     * q holds the quad, or null. It has eight values as x,y pairs in TOP-LEFT, TOP-RIGHT,
     * BOTTOM-RIGHT, BOTTOM-LEFT order.
     */
    public final float[] q;

    public OcrLine(String text, float l, float t, float r, float b) {
        this(text, l, t, r, b, null);
    }

    public OcrLine(String text, float l, float t,
                   float r, float b, List<OcrLine> words) {
        this(text, l, t, r, b, words, null);
    }

    public OcrLine(String text, float l, float t,
                   float r, float b, List<OcrLine> words,
                   float[] quad) {
        this.text     = text;
        this.l        = l;
        this.t        = t;
        this.r        = r;
        this.b        = b;
        // The words are copied into a new list.
        this.words    = words == null ? Collections.<OcrLine>emptyList()
                                      : new ArrayList<>(words);
        // An invalid quad is dropped without error. Only the first eight values are read, and the
        // array is cloned.
        this.q = validQuad(quad) ? quad.clone() : null;
    }

    /** At least eight finite values and a non-degenerate area. */
    private static boolean validQuad(float[] quad) {
        if (quad == null || quad.length < 8) return false;
        for (int i = 0; i < 8; i++) {
            if (Float.isNaN(quad[i]) || Float.isInfinite(quad[i])) return false;
        }
        double area = 0.0d;
        // Shoelace sum: this gives twice the signed area, with "& 3" wrapping corner 3 back to
        // corner 0. A quad whose corners lie on one line sums to about 0 and is rejected.
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) & 3;
            area += (double) quad[2 * i] * quad[2 * j + 1]
                    - (double) quad[2 * j] * quad[2 * i + 1];
        }
        return Math.abs(area) > 1e-3d;
    }

    /** Build a line whose envelope is the bounding box of the quad. */
    public static OcrLine ofQuad(String text, float[] quad,
                                 List<OcrLine> words) {
        // quad must hold at least eight values.
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE;
        float r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            l = Math.min(l, quad[2 * i]);
            r = Math.max(r, quad[2 * i]);
            t = Math.min(t, quad[2 * i + 1]);
            b = Math.max(b, quad[2 * i + 1]);
        }
        return new OcrLine(text, l, t, r, b, words, quad);
    }

    /** The part of the quad between two fractions along its top and bottom edges. */
    public static float[] sub(float[] quad, float leftRatio,
                              float rightRatio) {
        // A ratio of 0 is the left edge and 1 the right edge. For example, 0.25 and 0.5 give the
        // second quarter. The top edge runs from TOP-LEFT toward TOP-RIGHT, the bottom from
        // BOTTOM-LEFT toward BOTTOM-RIGHT.
        if (quad == null) return null;
        float[] out = new float[8];
        for (int i = 0; i < 2; i++) {
            float ratio = i == 0 ? leftRatio : rightRatio;
            float topX = quad[0] + (quad[2] - quad[0]) * ratio;
            float topY = quad[1] + (quad[3] - quad[1]) * ratio;
            float bottomX = quad[6] + (quad[4] - quad[6]) * ratio;
            float bottomY = quad[7] + (quad[5] - quad[7]) * ratio;
            if (i == 0) {
                out[0] = topX; out[1] = topY; out[6] = bottomX;
                out[7] = bottomY;
            } else {
                out[2] = topX; out[3] = topY; out[4] = bottomX;
                out[5] = bottomY;
            }
        }
        return out;
    }

    public boolean hasQuad() { return q != null; }

    /** The four corners of the line; the box's corners when no quad is set. */
    public float[] quad() {
        // The quad is returned as a copy, so callers cannot change the stored corners.
        if (q != null) return q.clone();
        // The box corners are listed in the same corner order as the quad.
        return new float[]{l, t, r, t, r, b,
                l, b};
    }

    /** Mean direction of the top and bottom edges in radians; 0 without a quad. */
    public float angle() {
        if (q == null) return 0f;
        // Averaging both edges evens out a skewed quad.
        float dx = ((q[2] - q[0]) + (q[4] - q[6])) * 0.5f;
        float dy = ((q[3] - q[1]) + (q[5] - q[7])) * 0.5f;
        return (float) Math.atan2(dy, dx);
    }

    public float cx()  { return (l + r) * 0.5f; }
    public float cy()  { return (t + b) * 0.5f; }
    public float h() { return b - t; }

    /** Uniformly scales lines, their words and their quads. */
    public static List<OcrLine> scale(List<OcrLine> source, float factor) {
        List<OcrLine> out = new ArrayList<>();
        // A null source gives an empty list.
        if (source == null) return out;
        for (OcrLine line : source) {
            List<OcrLine> words = new ArrayList<>();
            for (OcrLine word : line.words) {
                words.add(new OcrLine(word.text,
                        word.l * factor, word.t * factor,
                        word.r * factor, word.b * factor,
                        null, scaled(word.q, factor)));
            }
            out.add(new OcrLine(line.text,
                    line.l * factor, line.t * factor,
                    line.r * factor, line.b * factor, words,
                    scaled(line.q, factor)));
        }
        return out;
    }

    private static float[] scaled(float[] q, float factor) {
        if (q == null) return null;
        float[] out = new float[8];
        for (int i = 0; i < 8; i++) out[i] = q[i] * factor;
        return out;
    }

    /** Maps lines and their words through the quad map; what fails to map is dropped. */
    public static List<OcrLine> map(List<OcrLine> source, QuadMap map) {
        List<OcrLine> out = new ArrayList<>();
        if (source == null) return out;
        for (OcrLine line : source) {
            // A line that fails to map is dropped together with its words. Words that fail are
            // dropped one by one.
            OcrLine l = mapOne(line, map);
            if (l == null) continue;
            List<OcrLine> words = new ArrayList<>();
            for (OcrLine word : line.words) {
                OcrLine w = mapOne(word, map);
                if (w != null) words.add(w);
            }
            out.add(new OcrLine(l.text, l.l, l.t, l.r, l.b,
                    words, l.q));
        }
        return out;
    }

    /** A line without a quad stays box-only when the map keeps axes aligned. */
    private static OcrLine mapOne(OcrLine line, QuadMap map) {
        // quad() lets box-only lines map as four corners.
        float[] mapped = map.mapQuad(line.quad());
        if (mapped == null) return null;
        OcrLine envelope = ofQuad(line.text, mapped, null);
        if (line.q == null && isAxisAligned(map)) {
            return new OcrLine(line.text, envelope.l, envelope.t,
                    envelope.r, envelope.b);
        }
        return envelope;
    }

    private static boolean isAxisAligned(QuadMap map) {
        return Math.abs(map.m[1]) < 1e-9 && Math.abs(map.m[3]) < 1e-9
                && Math.abs(map.m[6]) < 1e-12
                && Math.abs(map.m[7]) < 1e-12;
    }
}
