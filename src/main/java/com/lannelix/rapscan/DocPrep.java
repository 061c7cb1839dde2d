package com.lannelix.rapscan;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.widget.Toast;

/**
 * Shared helpers for the photo flow: find the page in the frame, judge the
 * photograph, and warp the image through a projective map. Every stage is
 * best-effort -- failures yield {@code null} or partial results instead of
 * throwing.
 */
final class DocPrep {

    private DocPrep() {}

    /** Long edge of the grayscale thumbnail used for page-finding and quality checks. */
    private static final int THUMB_LONG = 960;

    /** The analysis of one photograph: where the page is, and what the quality check makes of it. */
    static final class Prep {
        /** The page in FULL-RESOLUTION pixels, or {@code null} when nothing page-like was found. */
        float[] quad;
        /** The page finder's result in thumbnail coordinates, or {@code null}. */
        PageFinder.Result page;
        /** The quality report on the thumbnail, or {@code null} when analysis failed. */
        PhotoCheck.Report report;
    }

    /**
     * Finds the page and scores the photograph in one thumbnail pass. Failures
     * keep whatever was already computed.
     */
    static Prep analyse(Bitmap full) {
        Prep p = new Prep();
        try {
            RotMatch.Gray g = RotMatch.fromBitmap(full, THUMB_LONG);
            if (g == null) return p;
            byte[] lum = new byte[g.w * g.h];
            for (int i = 0; i < lum.length; i++) {
                // Clamped to 0..255 and then narrowed to a signed byte, so levels 128..255 are
                // stored as negative values with the same bit pattern.
                int v = Math.round(g.a[i]);
                lum[i] = (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
            }
            // A page-finder failure leaves page null, but the quality check below still runs.
            try { p.page = PageFinder.find(lum, g.w, g.h); } catch (RuntimeException ignore) { p.page = null; }
            // Separate factors per axis, since the thumbnail's rounded size need not keep the
            // exact aspect. Example: 4000 x 3000 to 960 x 720 gives about 4.1667 on both.
            float fx = full.getWidth() / (float) g.w, fy = full.getHeight() / (float) g.h;
            if (p.page != null && p.page.quad != null) {
                float[] q = new float[8];
                for (int i = 0; i < 4; i++) {
                    // The quad holds four interleaved x,y corners. Only this full-resolution copy
                    // is scaled; page.quad stays in thumbnail pixels.
                    q[i * 2] = p.page.quad[i * 2] * fx;
                    q[i * 2 + 1] = p.page.quad[i * 2 + 1] * fy;
                }
                p.quad = q;
            }
            // The check gets the thumbnail-space quad, matching the lum buffer it measures.
            try { p.report = PhotoCheck.check(lum, g.w, g.h, p.page != null ? p.page.quad : null); }
            catch (RuntimeException ignore) { p.report = null; }
        } catch (RuntimeException ignore) { /* keep whatever was computed */ }
        return p;
    }

    /**
     * Draws {@code full} through {@code map} onto a white canvas of
     * {@code outW x outH}, with anti-aliasing and bitmap filtering.
     */
    static Bitmap warp(Bitmap full, QuadMap map, int outW, int outH) {
        // Sizes are floored at 1 because createBitmap rejects zero dimensions.
        Bitmap out = Bitmap.createBitmap(Math.max(1, outW), Math.max(1, outH), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(out);
        // Everything the mapped source does not cover stays white.
        cv.drawColor(Color.WHITE);
        Matrix m = new Matrix();
        // Matrix.setValues reads nine values, the full 3x3 projective matrix.
        m.setValues(map.values());
        cv.drawBitmap(full, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        return out;
    }

    /** Warps through the straighten plan's map into the plan's size. */
    static Bitmap straighten(Bitmap full, Straighten.Plan plan) {
        return warp(full, plan.map, plan.w, plan.h);
    }

    /**
     * Rotates {@code src} by an arbitrary angle on a white canvas sized by
     * {@link QuadMap#rotatedSizeFree}, through {@link #warp}.
     */
    static Bitmap rotateFree(Bitmap src, double degrees) {
        int[] dims = QuadMap.rotatedSizeFree(degrees, src.getWidth(), src.getHeight());
        return warp(src, QuadMap.rotateFree(degrees, src.getWidth(), src.getHeight()),
                dims[0], dims[1]);
    }

    /** The snapshot's hint text, {@code null} when there is nothing to say. */
    static String hintText(Context c, PhotoCheck.Report report) {
        if (report == null) return null;
        switch (PhotoCheck.hintKey(report)) {
            case 3: return c.getString(R.string.photo_hint_dim);
            case 6: return c.getString(R.string.photo_hint_bright);
            case 1: return c.getString(R.string.photo_hint_glare);
            case 2: return c.getString(R.string.photo_hint_soft);
            case 4: return c.getString(R.string.photo_hint_small);
            case 5: return c.getString(R.string.photo_hint_faint);
            default: return null;
        }
    }

    /** The live camera's hint text for a hint code, {@code null} for none. */
    static String liveHintText(Context c, int code) {
        switch (code) {
            case 1: return c.getString(R.string.live_hint_closer);
            case 2: return c.getString(R.string.live_hint_still);
            case 3: return c.getString(R.string.live_hint_dark);
            case 5: return c.getString(R.string.live_hint_tilt);
            case 4: return c.getString(R.string.live_hint_glare);
            default: return null;
        }
    }

    /** The reason line for a photograph nothing reliable could be read from. */
    static String unusableText(Context c, PhotoCheck.Report report) {
        // A null report, or any report without DARK, gets the blurred reason.
        return report != null && report.has(PhotoCheck.DARK)
                ? c.getString(R.string.photo_dark)
                : c.getString(R.string.photo_blurred);
    }

    /**
     * A quality note for a photograph: the unusable reason when the check says
     * nothing usable could be read, otherwise the hint text, otherwise
     * {@code null}. Failures yield {@code null}.
     */
    static String qualityNote(Context c, Bitmap full) {
        try {
            RotMatch.Gray g = RotMatch.fromBitmap(full, THUMB_LONG);
            if (g == null) return null;
            byte[] lum = new byte[g.w * g.h];
            for (int i = 0; i < lum.length; i++) {
                int v = Math.round(g.a[i]);
                lum[i] = (byte) (v < 0 ? 0 : v > 255 ? 255 : v);
            }
            // Runs without a page quad. An unusable verdict takes precedence over any hint.
            PhotoCheck.Report r = PhotoCheck.check(lum, g.w, g.h);
            if (r == null) return null;
            return r.unusable() ? unusableText(c, r) : hintText(c, r);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Shows a message as a long toast on the activity, unless it is finishing or destroyed. */
    static void toast(final Activity act, android.os.Handler ui, final String msg) {
        if (msg == null) return;
        // Posting lets background threads call this. The activity state is checked when the
        // runnable runs, since it may finish in between.
        ui.post(new Runnable() { @Override public void run() {
            if (!act.isFinishing() && !act.isDestroyed()) Toast.makeText(act, msg, Toast.LENGTH_LONG).show();
        } });
    }
}
