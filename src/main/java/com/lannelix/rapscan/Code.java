package com.lannelix.rapscan;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * One decoded symbol, independent of the engine that found it.
 *
 * value is the decoder's string. gs1 carries the GS1 element string when one
 * was provided, otherwise null.
 */
public final class Code {
    public final String value;
    public final String gs1;
    public final String format;   // CODE_128, QR_CODE, … (see Decoder names)
    public final Rect box;
    public final Point[] corners;
    public final String engine;   // which engine produced this decode

    /**
     * gs1 is always null through this constructor.
     */
    public Code(String value, String format, Rect box, Point[] corners, String engine) {
        this(value, format, box, corners, engine, /*gs1*/ null);
    }
    public Code(String value, String format, Rect box, Point[] corners, String engine,
                String gs1) {
        // box and corners are kept by reference, not copied.
        this.value = value; this.gs1 = gs1; this.format = format; this.box = box;
        this.corners = corners; this.engine = engine;
    }
}
