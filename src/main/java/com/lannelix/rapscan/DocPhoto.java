package com.lannelix.rapscan;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The document photograph -- downscaled, compressed, stored and attached to a
 * result Intent with a durable handle (a FileProvider Uri plus
 * FLAG_GRANT_READ_URI_PERMISSION).
 *
 * <p>Storage is app-private ({@code files/photos}), reachable over a FileProvider.
 * Files older than a week are removed by {@link #cleanupAsync}.
 */
public final class DocPhoto {

    private DocPhoto() {}

    /** Long edge after downscaling. */
    public static final int MAX_LONG = 1600;
    /** JPEG compression quality (0-100). */
    public static final int QUALITY = 85;
    /** Files older than this are swept. */
    public static final long KEEP_MS = 7L * 24 * 60 * 60 * 1000;

    /** Crops to the text block with the default margin of 8% of the block size. */
    public static Bitmap cropToText(Bitmap src, List<OcrLine> lines) {
        return cropToText(src, lines, 0.08F);
    }

    /**
     * Crops the photograph to the text block -- the union of the OCR lines,
     * padded -- so what survives is the document, not the desk around it.
     * Best-effort: without lines to go by (or anything usable) the bitmap
     * comes back untouched.
     *
     * @param marginFrac margin on each side, as a fraction of the text block's width or height
     */
    public static Bitmap cropToText(Bitmap src, List<OcrLine> lines, float marginFrac) {
        // Sentinels: any valid line pulls these inward, and with no valid line right stays below
        // left, so the check further down returns src untouched.
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        if (lines != null) for (OcrLine o : lines) {
            // Null, empty and inverted boxes are skipped, so one bad OCR line cannot stretch or
            // flip the crop.
            if (o == null || o.r <= o.l || o.b <= o.t) continue;
            left = Math.min(left, o.l);
            top = Math.min(top, o.t);
            right = Math.max(right, o.r);
            bottom = Math.max(bottom, o.b);
        }
        if (right <= left || bottom <= top) return src;
        // Margin scales with the block. A 1000 x 400 block at 0.08 gets 80 px left and right, 32
        // px top and bottom.
        float mx = (right - left) * marginFrac, my = (bottom - top) * marginFrac;
        // The padded box is clamped to the bitmap. Width and height come from the clamped far edge
        // minus the clamped near edge.
        int l = Math.max(0, Math.round(left - mx)), t = Math.max(0, Math.round(top - my));
        int w = Math.min(src.getWidth(), Math.round(right + mx)) - l;
        int h = Math.min(src.getHeight(), Math.round(bottom + my)) - t;
        // Covers slivers under 16 px and also negative sizes, which occur when the text box lies
        // wholly outside the bitmap.
        if (w < 16 || h < 16) return src;
        try {
            // createBitmap throws when the rectangle still leaves the bitmap, for example l past
            // the width. That lands in the catch.
            return Bitmap.createBitmap(src, l, t, w, h);
        } catch (RuntimeException e) {
            return src;   // crop rejected -- keep the whole frame
        }
    }

    /** Downscaled JPEG bytes, or {@code null} on any failure. */
    public static byte[] jpeg(Bitmap src, int maxLong) {
        Bitmap bitmap = src, scaled = null;
        try {
            int w = src.getWidth(), h = src.getHeight();
            int longEdge = Math.max(w, h);
            if (longEdge > maxLong) {
                // Example: 4000 x 3000 with maxLong 1600 gives f = 0.4 and an output of 1600 x
                // 1200. Images already within maxLong are compressed at their own size.
                float f = maxLong / (float) longEdge;
                // The floor of 1 keeps a very thin strip from rounding to a zero dimension, which
                // createScaledBitmap rejects.
                scaled = Bitmap.createScaledBitmap(src, Math.max(1, Math.round(w * f)),
                        Math.max(1, Math.round(h * f)), true);
                bitmap = scaled;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A false return from compress yields null, like an exception does.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out) ? out.toByteArray() : null;
        } catch (RuntimeException e) {
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        } finally {
            // Only the intermediate is recycled. The check against src keeps the caller's bitmap
            // intact should the scaler hand it back.
            if (scaled != null && scaled != src) scaled.recycle();
        }
    }

    /**
     * A small thumbnail decoded from the bytes, downsampled at the decoder by
     * powers of two until the long edge is at most twice {@code maxLong}.
     */
    public static Bitmap thumb(byte[] bytes, int maxLong) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Bounds-only pass: no pixels are allocated. For bytes that do not decode, outWidth
            // stays -1, the loop never runs and the second decode returns null.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, o);
            int sample = 1;
            while (Math.max(o.outWidth, o.outHeight) / sample > maxLong * 2) sample *= 2;
            BitmapFactory.Options s = new BitmapFactory.Options();
            s.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, s);
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    private static File dir(Context c) {
        File d = new File(c.getApplicationContext().getFilesDir(), "photos");
        // The mkdirs result is ignored; if it fails, the later FileOutputStream throws and save
        // returns null.
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Writes the bytes to a fresh file under the app-private photos dir; {@code null} on failure. */
    public static File save(Context c, byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0) return null;
        try {
            // Named by the clock. Two saves in the same millisecond get the same name, and the
            // second overwrites the first.
            File f = new File(dir(c), String.format(Locale.ROOT, "%d.jpg", System.currentTimeMillis()));
            FileOutputStream out = new FileOutputStream(f);
            // The stream is closed even when write throws. Either failure returns null, possibly
            // leaving a partial file for the weekly sweep.
            try { out.write(jpeg); } finally { out.close(); }
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    /** The FileProvider Uri for a saved photo; {@code null} on failure. */
    public static Uri uriFor(Context c, File f) {
        try {
            // The authority must match the one the FileProvider is declared with. A file outside
            // its configured paths throws, which gives null.
            return FileProvider.getUriForFile(c.getApplicationContext(),
                    c.getPackageName() + ".files", f);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Adds a photo Uri to an Intent as an extra and as clip data with read permission. */
    public static void attach(Intent i, Uri u) {
        if (u == null) return;
        i.putExtra("photo_uri", u.toString());
        // The read grant travels with the clip data Uri. The string extra alone carries no
        // permission.
        i.setClipData(android.content.ClipData.newRawUri("photo", u));
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * Saves the photo, attaches it to {@code result} and returns its Uri --
     * or {@code null} with nothing attached when saving fails.
     */
    public static String saveAndAttach(Context c, byte[] jpeg, Intent result) {
        File f = save(c, jpeg);
        if (f == null) return null;
        // If no Uri can be made, the file stays saved but nothing is attached, and null is
        // returned; the sweep removes it later.
        Uri u = uriFor(c, f);
        attach(result, u);
        return u != null ? u.toString() : null;
    }

    /** Explicitly grants a package read access to the Uri (best-effort). */
    public static void grant(Context c, String toPackage, String uriString) {
        if (toPackage == null || toPackage.length() == 0 || uriString == null) return;
        try {
            c.getApplicationContext().grantUriPermission(toPackage, Uri.parse(uriString),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (RuntimeException e) { /* best-effort */ }
    }

    /** Deletes stale photo files on a background thread. */
    public static void cleanupAsync(Context c) {
        // The application context keeps the thread from holding an Activity.
        final Context app = c.getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    File[] files = dir(app).listFiles();
                    // listFiles gives null when the directory cannot be read.
                    if (files == null) return;
                    long cutoff = System.currentTimeMillis() - KEEP_MS;
                    // Failed deletes are left for the next sweep. lastModified reports 0 for
                    // unreadable files, so those count as stale.
                    for (File f : files) if (f.isFile() && f.lastModified() < cutoff) f.delete();
                } catch (RuntimeException e) { /* best-effort */ }
            }
        }).start();
    }
}
