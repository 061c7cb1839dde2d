package com.lannelix.rapscan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lannelix.decoder.LumaImage;
import com.lannelix.decoder.RapDecoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Decode primitives for the label formats: decode a JPEG at a reduced resolution, rotate it,
 * read the barcodes on a bitmap, and warp the label onto a flat rectangle.
 *
 * The engine keeps the {@link RapDecoder} and its luma buffer between calls so repeated reads
 * reuse them. The stop decisions of {@link #readBarcodes} (caller abort, "good enough") come from
 * the caller's {@link Control}.
 */
final class LabelEngine {

    /** Read-loop controller supplied per caller: abort + the caller's "good enough" test. */
    interface Control {
        boolean aborted();
        boolean enough(List<LabelMath.Bar> bars);
    }

    private RapDecoder rap;
    private byte[] luma;

    /** Decode a JPEG at roughly {@code maxSide} long edge, downsampled by a further
     *  {@code inSampleSize} factor. Returns null when the bounds can't be read. */
    static Bitmap decodeJpeg(byte[] jpeg, int maxSide, int inSampleSize) {
        // The first decode reads only the bounds, so no pixels are allocated just to choose the
        // sample size.
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        // If the data is unreadable, the bounds are left at zero or below, and the method returns
        // null without a second decode.
        if (o.outWidth <= 0 || o.outHeight <= 0) return null;
        int longSide = Math.max(o.outWidth, o.outHeight);
        int sample = 1;
        while (longSide / sample > maxSide) sample *= 2;
        // A zero or negative inSampleSize counts as 1. BitmapFactory rounds a sample that is not a
        // power of two down to one.
        sample *= Math.max(1, inSampleSize);
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        o2.inSampleSize = sample;
        o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o2);
    }

    /** Rotate a bitmap by {@code angle} degrees; the source is recycled when a new bitmap is made. */
    static Bitmap rotate(Bitmap bmp, int angle) {
        // This maps any angle into 0..359, so -90 becomes 270 and 720 becomes 0.
        int a = ((angle % 360) + 360) % 360;
        if (a == 0) return bmp;
        Matrix m = new Matrix();
        m.postRotate(a);
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        // Callers must keep only the returned bitmap, because the source is recycled whenever a
        // new one was created.
        if (out != bmp) bmp.recycle();
        return out;
    }

    /** Run the barcode decoder for up to {@code maxPasses} passes, returning the corner-carrying
     *  bars of the last completed pass. */
    List<LabelMath.Bar> readBarcodes(Bitmap bmp, int maxPasses, Control ctl) {
        int w = bmp.getWidth(), h = bmp.getHeight();
        // The buffer is reallocated only when the pixel count changes, so same-size reads reuse
        // it.
        if (luma == null || luma.length != w * h) luma = new byte[w * h];
        // Luma from color, staged in bands of 64 rows.
        int[] rowBuf = new int[w * 64];
        for (int y0 = 0; y0 < h; y0 += 64) {
            // The last band is shorter when h is not a multiple of 64.
            int rows = Math.min(64, h - y0);
            bmp.getPixels(rowBuf, 0, w, 0, y0, w, rows);
            for (int i = 0, o = y0 * w, n = rows * w; i < n; i++, o++) {
                int c = rowBuf[i];
                // The weights sum to 256, so the shift keeps the result in 0..255. White gives
                // 255*256 >> 8 = 255.
                luma[o] = (byte) (((77 * ((c >> 16) & 0xFF)) + (150 * ((c >> 8) & 0xFF)) + (29 * (c & 0xFF))) >> 8);
            }
        }
        // The decoder is built once with these options and is kept for every later call.
        if (rap == null) {
            com.lannelix.decoder.Options o = new com.lannelix.decoder.Options();
            o.formats = Decoder.ownSubset(null);
            o.maxCodes = 64;
            o.timeBudgetMs = 2500;
            o.tryHarder = true;
            rap = new RapDecoder(o);
        }
        // Resetting here keeps state from a previous image out of this read.
        rap.reset();
        LumaImage img = new LumaImage(luma, w, h, w);

        List<LabelMath.Bar> best = new ArrayList<>();
        int prevSize = -1; int stable = 0;
        for (int pass = 1; pass <= maxPasses; pass++) {
            List<com.lannelix.decoder.Result> rs;
            // A failure on pass 1 propagates to the caller. On a later pass it ends the loop, and
            // the earlier pass's bars are returned.
            try {
                rs = rap.decode(img);
            } catch (OutOfMemoryError oom) {
                if (pass == 1) throw oom; rs = null; // keep the previous pass's read
            } catch (RuntimeException re) {
                if (pass == 1) throw re; rs = null;
            }
            if (rs == null) break;
            // Each pass replaces the list, so only the last completed pass is returned.
            best = new ArrayList<>();
            for (com.lannelix.decoder.Result r : rs) {
                // Results without text, or with fewer than eight corner values, are dropped.
                if (r == null || r.text == null || r.corners == null || r.corners.length < 8) continue;
                float[] c = new float[8]; System.arraycopy(r.corners, 0, c, 0, 8);
                best.add(new LabelMath.Bar(r.text, r.format != null ? r.format : "UNKNOWN", c));
                Gs1Info.note(r.format != null ? r.format : "UNKNOWN", r.text, r.gs1);
            }
            // This counts consecutive passes with an unchanged bar count. Reaching 2 means three
            // equal counts in a row.
            if (best.size() == prevSize) stable++; else stable = 0;
            prevSize = best.size();
            if ((ctl != null && (ctl.aborted() || ctl.enough(best)))
                    || stable >= 2 || rap.stillComplete()) break;
        }
        return best;
    }

    /** Warp the label region of {@code bgrUp} onto a white rectangle of {@code scale} times the
     *  reference size. */
    static Bitmap rectify(Bitmap bgrUp, LabelMath.Xf T, int refW, int refH, float scale) {
        // The size is clamped to at least 1 px, so a small refW or scale still yields a valid
        // bitmap. For example, refW 400 at scale 2.5 gives 1000.
        int outW = Math.max(1, Math.round(refW * scale));
        int outH = Math.max(1, Math.round(refH * scale));
        Bitmap rect = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(rect);
        // The white fill is what shows wherever the warped label does not cover the rectangle.
        cv.drawColor(0xFFFFFFFF);
        Matrix m = new Matrix();
        m.setValues(T.values(scale));
        cv.drawBitmap(bgrUp, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return rect;
    }

    /** OCR lines in rectified-bitmap pixels (at {@code scale}x reference) -> reference pixels. */
    static List<OcrLine> toReference(List<OcrLine> rectPx, float scale) {
        // This undoes the rectify scale: at scale 2, coordinates are multiplied by 0.5.
        return OcrLine.scale(rectPx, 1f / scale);
    }
}
