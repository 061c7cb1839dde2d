/*
 * Estimates which right-angle rotation maps a thumbnail onto an original image. fromBitmap reduces
 * bitmaps to small luminance grids. choose rotates the thumbnail to 0, 90, 180 and 270 degrees,
 * samples a centered crop at three zoom levels onto the original's grid through cropResample and
 * sampleAt, and scores each with ncc, keeping the best zoom per angle. The winning angle is
 * returned only when its score is clear enough; otherwise the caller's fallback is returned.
 */
package com.lannelix.rapscan;

import android.graphics.Bitmap;

/**
 * Rotation probe: a grayscale thumbnail is rotated in 90 degree steps,
 * cropped/resampled to the original's grid and compared via NCC.
 */
public final class RotMatch {

    private RotMatch() {}

    public static final class Gray {
        public final int w, h;
        /**
         * Row-major, with index y * w + x; the constructor stores the given array itself.
         */
        public final float[] a;

        public Gray(int w, int h, float[] px) {
            this.w = w;
            this.h = h;
            this.a = px;
        }
    }

    /** Box-averages a bitmap into a Gray whose longer side is at most side. */
    public static Gray fromBitmap(android.graphics.Bitmap src, int side) {
        if (src == null || src.isRecycled() || side < 2) return null;
        int sw = src.getWidth(), sh = src.getHeight();
        if (sw < 2 || sh < 2) return null;
        int tw, th;
        if (sw >= sh) {
            tw = side;
            // Example: a 400 x 300 source with side 64 gives 64 x 48.
            th = Math.max(1, Math.round((float) sh * side / sw));
        } else {
            th = side;
            tw = Math.max(1, Math.round((float) sw * side / sh));
        }
        // Never enlarges past the source size.
        tw = Math.min(tw, sw);
        th = Math.min(th, sh);
        float[] px = new float[tw * th];
        int[] cnt = new int[px.length];
        int[] xmap = new int[sw];
        // Integer scaling maps each source column to one target column, so every source pixel is
        // added to exactly one cell and each cell averages a block.
        for (int x = 0; x < sw; x++) xmap[x] = (int) ((long) x * tw / sw);
        int chunk = 32;
        // Pixels are read in bands of 32 rows, which keeps the buffer at sw * 32.
        int[] rows = new int[sw * chunk];
        for (int y0 = 0; y0 < sh; y0 += chunk) {
            int rh = Math.min(chunk, sh - y0);
            src.getPixels(rows, 0, sw, 0, y0, sw, rh);
            for (int j = 0; j < rh; j++) {
                int ty = (int) ((long) (y0 + j) * th / sh);
                int base = ty * tw;
                int rb = j * sw;
                for (int x = 0; x < sw; x++) {
                    int c = rows[rb + x];
                    // The weights 77, 150 and 29 sum to 256, so the shift by 8 yields 0..255;
                    // alpha is ignored.
                    int lum = (((c >> 16) & 0xFF) * 77 + ((c >> 8) & 0xFF) * 150 + (c & 0xFF) * 29) >> 8;
                    int idx = base + xmap[x];
                    px[idx] += lum;
                    cnt[idx]++;
                }
            }
        }
        for (int i = 0; i < px.length; i++) {
            if (cnt[i] > 0) px[i] = px[i] / cnt[i];
        }
        return new Gray(tw, th, px);
    }

    /** Rotates the Gray clockwise by k degrees (90, 180 or 270); other angles return it unchanged. */
    public static Gray rotate(Gray g, int k) {
        // Normalizes any multiple of 360, for example -90 becomes 270.
        k = ((k % 360) + 360) % 360;
        if (k != 90 && k != 180 && k != 270) return g;
        int w = g.w, h = g.h;
        if (k == 180) {
            float[] p = new float[w * h];
            int n = p.length;
            // A 180 degree turn is the flat array reversed.
            for (int i = 0; i < n; i++) p[n - 1 - i] = g.a[i];
            return new Gray(w, h, p);
        }
        // 90 / 270: destination is h wide x w high
        float[] p = new float[w * h];
        if (k == 90) {
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++)
                    p[x * h + (h - 1 - y)] = g.a[y * w + x];
            return new Gray(h, w, p);
        }
        // 270: CCW
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                p[(w - 1 - x) * h + y] = g.a[y * w + x];
        return new Gray(h, w, p);
    }

    private static float sampleAt(Gray g, float x, float y) {
        if (x < 0) x = 0;
        if (y < 0) y = 0;
        // Coordinates are clamped so that edge samples repeat the border pixels.
        if (x > g.w - 1) x = g.w - 1;
        if (y > g.h - 1) y = g.h - 1;
        int x0 = (int) x, y0 = (int) y;
        int x1 = Math.min(x0 + 1, g.w - 1), y1 = Math.min(y0 + 1, g.h - 1);
        float fx = x - x0, fy = y - y0;
        float a = g.a[g.w * y0 + x0] * (1 - fx) + g.a[g.w * y0 + x1] * fx;
        float b = g.a[g.w * y1 + x0] * (1 - fx) + g.a[g.w * y1 + x1] * fx;
        return a * (1 - fy) + b * fy;
    }

    /**
     * Bilinearly samples a centered crop of g with the aspect ratio of
     * outW x outH, shrunk by scale, onto an outW x outH grid.
     */
    public static float[] cropResample(Gray g, float scale, int outW, int outH) {
        float aspect = (float) outW / outH;
        float cw, ch;
        // Takes the largest centered rectangle with the output's aspect ratio, then shrinks it by
        // scale.
        if ((float) g.w / g.h > aspect) {
            ch = g.h;
            cw = ch * aspect;
        } else {
            cw = g.w;
            ch = cw / aspect;
        }
        cw *= scale;
        ch *= scale;
        float x0 = (g.w - cw) / 2f, y0 = (g.h - ch) / 2f;
        float[] out = new float[outW * outH];
        for (int y = 0; y < outH; y++) {
            // Maps output pixel centers to source pixel centers.
            float sy = y0 + ((y + 0.5f) * ch / outH) - 0.5f;
            for (int x = 0; x < outW; x++) {
                float sx = x0 + ((x + 0.5f) * cw / outW) - 0.5f;
                out[y * outW + x] = sampleAt(g, sx, sy);
            }
        }
        return out;
    }

    /** Normalized cross-correlation of two vectors, in [-1..1]; 0 for flat input. */
    public static float ncc(float[] a, float[] b) {
        // Only the common prefix is compared; choose passes equal lengths because the crop is
        // sized to the original.
        int n = Math.min(a.length, b.length);
        if (n == 0) return 0f;
        double ma = 0, mb = 0;
        for (int i = 0; i < n; i++) {
            ma += a[i];
            mb += b[i];
        }
        ma /= n;
        mb /= n;
        double num = 0, da = 0, db = 0;
        for (int i = 0; i < n; i++) {
            double ca = a[i] - ma, cb = b[i] - mb;
            num += ca * cb;
            da += ca * ca;
            db += cb * cb;
        }
        // A constant vector has no variance, so the result would be a division by zero.
        if (da < 1e-6 || db < 1e-6) return 0f;
        return (float) (num / Math.sqrt(da * db));
    }

    /** Best rotation or fallbackRot when the evidence is not good enough. */
    public static int choose(Gray original, Gray thumb, int fallbackRot) {
        if (original == null || thumb == null || original.w < 4 || original.h < 4) return fallbackRot;
        float[] zooms = {1.0f, 0.85f, 0.70f};
        float[] best = new float[4];
        for (int k = 0; k < 4; k++) {
            Gray rot = rotate(thumb, k * 90);
            // Starts below any possible NCC value.
            float bestK = -2f;
            for (float z : zooms) {
                float[] crop = cropResample(rot, z, original.w, original.h);
                float s = ncc(crop, original.a);
                if (s > bestK) bestK = s;
            }
            best[k] = bestK;
        }
        int bestIdx = 0;
        for (int k = 1; k < 4; k++) if (best[k] > best[bestIdx]) bestIdx = k;
        float second = -2f;
        for (int k = 0; k < 4; k++) if (k != bestIdx && best[k] > second) second = best[k];
        float winner = best[bestIdx];
        // Example: scores of 0.60 and 0.58 differ by only 0.02, so the fallback is returned.
        if (winner < 0.2f || winner - second < 0.05f) return fallbackRot;
        // The clockwise angle applied to the thumbnail.
        return bestIdx * 90;
    }
}
