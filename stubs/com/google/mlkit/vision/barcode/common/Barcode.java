// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode (only the members the app calls).
package com.google.mlkit.vision.barcode.common;

import android.graphics.Point;
import android.graphics.Rect;

public class Barcode {

    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_QR_CODE = 256;

    private final String rawValue;
    private final int format;
    private final Rect box;

    /** Made by the stand-in BarcodeScanner; box may be null. */
    public Barcode(String rawValue, int format, Rect box) {
        this.rawValue = rawValue;
        this.format = format;
        this.box = box;
    }

    public String getRawValue() { return rawValue; }

    public int getFormat() { return format; }

    public Rect getBoundingBox() { return box; }

    /** The box's corners clockwise from top-left. */
    public Point[] getCornerPoints() {
        if (box == null) return null;
        return new Point[] { new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom) };
    }
}
