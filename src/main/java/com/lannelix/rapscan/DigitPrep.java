package com.lannelix.rapscan;

import android.graphics.Bitmap;

/**
 * Prepares one detected digit for recognition: crop with a margin, upscale
 * and binarize.
 */
final class DigitPrep {

    private DigitPrep() {}

    /**
     * The digit crop for one detected box {left, top, right, bottom},
     * upscaled and binarized, or null when the box or the clamped crop is
     * smaller than 2 px.
     */
    static Bitmap prepare(Bitmap photo, float[] box) {
        float hb = box[3] - box[1];
        if (hb < 2f || box[2] - box[0] < 2f) return null;   // too small to read
        // Margin of 30% of the box height on every side, clamped to the photo.
        float m = 0.30f * hb;
        // floor and ceil round outward, so the full margin is kept before clamping.
        int l = (int) Math.max(0.0, Math.floor(box[0] - m));
        int t = (int) Math.max(0.0, Math.floor(box[1] - m));
        int r = (int) Math.min(photo.getWidth(), Math.ceil(box[2] + m));
        int b = (int) Math.min(photo.getHeight(), Math.ceil(box[3] + m));
        int cropW = r - l, cropH = b - t;
        if (cropW < 2 || cropH < 2) return null;   // clamp left no readable crop
        // Upscale toward an 80 px box height, at most 4x; capped at 4 MP.
        float s = Math.max(1f, Math.min(4f, 80f / hb));
        int sw = Math.round(cropW * s), sh = Math.round(cropH * s);
        // The product is computed in long so it cannot overflow int.
        if ((long) sw * sh > 4_000_000L) {
            float k = (float) Math.sqrt(4_000_000.0 / ((double) sw * sh));
            sw = Math.max(2, Math.round(sw * k)); sh = Math.max(2, Math.round(sh * k));
        }
        Bitmap crop = Bitmap.createBitmap(photo, l, t, cropW, cropH);
        Bitmap up = Bitmap.createScaledBitmap(crop, sw, sh, true);
        // Either call may return its input, so only a distinct intermediate bitmap is recycled.
        if (crop != photo && crop != up) crop.recycle();
        int[] px = new int[sw * sh];
        up.getPixels(px, 0, sw, 0, 0, sw, sh);
        if (up != photo) up.recycle();
        // Binarized result gets a border of `pad` pixels on every side.
        int pad = Math.max(8, sh / 4);
        int n = pad * 2;
        return Bitmap.createBitmap(OcrFix.binarize(px, sw, sh, pad), sw + n, sh + n,
                Bitmap.Config.ARGB_8888);
    }
}
