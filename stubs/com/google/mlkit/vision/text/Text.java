// Stand-in for ML Kit's com.google.mlkit.vision.text.Text (only the members the app calls).
// Filled by the stand-in TextRecognizer from tesseract's blocks, lines and words.
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Recognition results that the package's recognizer fills through package-visible lists; corner
 * points here are the axis-aligned box's corners, whereas ML Kit's can follow a tilted line.
 */
public class Text {

    final List<TextBlock> blocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() { return blocks; }

    public static class TextBlock {
        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() { return lines; }
    }

    public static class Line {
        final List<Element> elements = new ArrayList<>();
        private final Rect box;

        Line(Rect box) { this.box = box; }

        /** The line's words joined by spaces. */
        public String getText() {
            StringBuilder sb = new StringBuilder();
            for (Element e : elements) sb.append(sb.length() > 0 ? " " : "").append(e.text);
            return sb.toString();
        }

        public List<Element> getElements() { return elements; }

        public Rect getBoundingBox() { return box; }

        public Point[] getCornerPoints() { return corners(box); }
    }

    public static class Element {
        private final String text;
        private final Rect box;

        Element(String text, Rect box) {
            this.text = text;
            this.box = box;
        }

        public String getText() { return text; }

        public Rect getBoundingBox() { return box; }

        public Point[] getCornerPoints() { return corners(box); }
    }

    /** The box's corners clockwise from top-left. */
    private static Point[] corners(Rect r) {
        return new Point[] { new Point(r.left, r.top), new Point(r.right, r.top),
                new Point(r.right, r.bottom), new Point(r.left, r.bottom) };
    }
}
