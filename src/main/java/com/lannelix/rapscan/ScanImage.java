package com.lannelix.rapscan;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.util.List;

/**
 * Sdilene operace nad obrazem: dekodovani s otocenim, rotace, omezeni velikosti a OCR.
 */
final class ScanImage {

    /** OCR strop delsi hrany v px. */
    static final int OCR_MAX = 2000;
    /**
     * Larger alternative cap, passed as ocrMax.
     */
    static final int OCR_MAX_RECEIPT = 3000;

    private ScanImage() {}

    /**
     * Dekoduje JPEG (dva pokusy, pri OOM dalsi), volitelne upresni otoceni pres RotMatch
     * a bitmapu otoci. Pri chybe pameti vraci null.
     */
    static Bitmap decodeUpright(byte[] jpeg, int targetMax, int turn, RotMatch.Gray orient) {
        Bitmap raw = null;
        // The second attempt runs only if the first returned null or threw OutOfMemoryError; k is
        // passed as the attempt number.
        for (int k = 1; k <= 2 && raw == null; k++) {
            try {
                raw = LabelEngine.decodeJpeg(jpeg, targetMax, k);
            } catch (OutOfMemoryError oom) {
                raw = null;
            }
        }
        if (raw == null) return null;
        int fix = turn;
        if (orient != null) {
            try {
                // Orientation refinement is best effort; any RuntimeException keeps the caller's
                // turn.
                RotMatch.Gray shot = RotMatch.fromBitmap(raw, 96);
                if (shot != null) fix = RotMatch.choose(orient, shot, turn);
            } catch (RuntimeException ignore) {
                // ponechat puvodni otoceni
            }
        }
        try {
            return LabelEngine.rotate(raw, fix);
        } catch (OutOfMemoryError oom) {
            // The decoded bitmap is released on OOM, and the caller gets null.
            raw.recycle();
            return null;
        }
    }

    static Bitmap turned(Bitmap src, int degrees) {
        // At 0 degrees the same instance is returned, so source and result must not be recycled
        // separately.
        if (degrees == 0) return src;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Zmensi bitmapu na strop delsi hrany; do stropu + 10 % vraci puvodni bitmapu.
     */
    static Bitmap limited(Bitmap src, int ocrMax) {
        int major = Math.max(src.getWidth(), src.getHeight());
        // With ocrMax 2000, anything up to 2200 px passes unchanged, and 4000x3000 scales by 0.5
        // to 2000x1500. Math.max(1, ...) keeps extreme aspect ratios from reaching zero size.
        if (major <= ocrMax + ocrMax / 10) return src;
        float step = (float) ocrMax / major;
        return Bitmap.createScaledBitmap(src,
                Math.max(1, Math.round(src.getWidth() * step)),
                Math.max(1, Math.round(src.getHeight() * step)), true);
    }

    /** OCR se stropem {@link #OCR_MAX}. */
    static List<OcrLine> recognize(Ocr ocr, Bitmap source) throws Exception {
        return recognize(ocr, source, OCR_MAX);
    }

    /** OCR nad zmensenou kopii; souradnice radku se prepocitaji do meritka originalu. */
    static List<OcrLine> recognize(Ocr ocr, Bitmap source, int ocrMax) throws Exception {
        int major = Math.max(source.getWidth(), source.getHeight());
        if (major <= ocrMax + ocrMax / 10) return ocr.recognizeBlocking(source);
        float step = (float) ocrMax / major;
        Bitmap shot = Bitmap.createScaledBitmap(source,
                Math.max(1, Math.round(source.getWidth() * step)),
                Math.max(1, Math.round(source.getHeight() * step)), true);
        try {
            // One factor covers both axes because both were scaled by the same step; a 4000 px
            // wide source read at 2000 gives sx 2.0.
            float sx = (float) source.getWidth() / shot.getWidth();
            // souradnice zpet do meritka originalu
            return OcrLine.scale(ocr.recognizeBlocking(shot), sx);
        } finally {
            // The caller's bitmap is never recycled.
            if (shot != source) shot.recycle();
        }
    }

    /** Poradi otoceni k vyzkouseni: nejdriv zadane, pak ostatni. */
    static int[] turnOrder(int first) {
        // first must be 0, 90, 180 or 270; any other value fills a fifth slot and throws.
        // turnOrder(180) gives {180, 0, 90, 270}.
        int[] all = {0, 90, 180, 270};
        int[] out = new int[4];
        out[0] = first;
        int n = 1;
        for (int t : all) {
            if (t != first) out[n++] = t;
        }
        return out;
    }
}
