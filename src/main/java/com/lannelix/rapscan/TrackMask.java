package com.lannelix.rapscan;

/**
 * Paints each tracked quad, shrunk toward its centre, over the luma plane with a tone
 * taken from around it: the median of eight samples at the corners and edge midpoints,
 * pushed out to 1.5x their distance from the centre. The fill is a crude scanline
 * rasterizer.
 */
public final class TrackMask {
    private TrackMask() {}

    /** Scale of the painted quad about its centre (1.0 = full quad): `0.92`. */
    static final float SHRINK = 0.92f;

    /** The radial sampling reach: `1.5 x the distance from the centre`. */
    static final float SAMPLE_REACH = 1.5f;

    /**
     * Paints every quad in {@code quadsPx} (8 floats = 4 corners each) onto {@code plane}
     * as byte luma. {@code stride} is the plane's bytes-per-row; {@code width}/{@code height}
     * its pixel dimensions.
     */
    public static void apply(byte[] plane, int width, int height, int stride,
                             float[] quadsPx, int count) {
        float[] paint = new float[8];
        int[] taps = new int[8];
        for (int q = 0; q < count; q++) {
            int b = q * 8;
            float cx = (quadsPx[b] + quadsPx[b + 2] + quadsPx[b + 4] + quadsPx[b + 6]) * 0.25f;
            float cy = (quadsPx[b + 1] + quadsPx[b + 3] + quadsPx[b + 5] + quadsPx[b + 7]) * 0.25f;
            // Sample outward from each corner and from each edge midpoint.
            for (int i = 0; i < 4; i++) {
                int j = i * 2;
                int k = b + j;
                float x = quadsPx[k];
                float y = quadsPx[k + 1];
                // The `& 7` wraps corner 3 to corner 0, so the fourth midpoint lies on the closing
                // edge.
                int n2 = b + ((j + 2) & 7);
                float nx = quadsPx[n2];
                float ny = quadsPx[n2 + 1];
                taps[j]     = sample(plane, width, height, stride, cx + (x - cx) * SAMPLE_REACH, cy + (y - cy) * SAMPLE_REACH);
                taps[j + 1] = sample(plane, width, height, stride, cx + ((x + nx) * 0.5f - cx) * SAMPLE_REACH, cy + ((y + ny) * 0.5f - cy) * SAMPLE_REACH);
            }
            // Sorting in place is fine because taps is refilled for every quad.
            java.util.Arrays.sort(taps);
            // Median of the eight samples.
            int fill = (taps[3] + taps[4]) / 2;
            for (int i = 0; i < 4; i++) {
                int j = i * 2;
                int k = b + j;
                // For example, a corner 100 px from the centre is painted 92 px out.
                paint[j] = cx + (quadsPx[k] - cx) * SHRINK;
                paint[j + 1] = cy + (quadsPx[k + 1] - cy) * SHRINK;
            }
            fill(plane, width, height, stride, paint, (byte) fill);
        }
    }

    /** One luma sample, edge-clamped so a point off-plane cannot index outside the array. */
    private static int sample(byte[] plane, int width, int height, int stride, float x, float y) {
        // Math.round maps NaN to 0, so even a non-finite coordinate lands on the plane.
        int px = Math.max(0, Math.min(width - 1, Math.round(x)));
        int py = Math.max(0, Math.min(height - 1, Math.round(y)));
        // The row offset uses stride rather than width, so padded rows index correctly.
        return plane[py * stride + px] & 0xff;
    }

    /**
     * Scanline-fills one convex quad: on each row the quad spans, the fill runs between the
     * leftmost and rightmost edge crossings. Only the quad's own bounding rows are visited.
     */
    static void fill(byte[] plane, int width, int height, int stride, float[] paint, byte luma) {
        float minY = Math.min(Math.min(paint[1], paint[3]), Math.min(paint[5], paint[7]));
        float maxY = Math.max(Math.max(paint[1], paint[3]), Math.max(paint[5], paint[7]));
        // The ceil and floor keep only whole rows that lie inside the quad's vertical span.
        int y0 = Math.max(0, (int) Math.ceil(minY));
        int y1 = Math.min(height - 1, (int) Math.floor(maxY));
        for (int y = y0; y <= y1; y++) {
            float xl = Float.MAX_VALUE;
            float xr = -Float.MAX_VALUE;
            for (int c = 0; c < 4; c++) {
                int i = c * 2;
                float x0 = paint[i];
                float ya = paint[i + 1];
                int n2 = ((c + 1) & 3) * 2;
                float x1 = paint[n2];
                float yb = paint[n2 + 1];
                // A vertex on this row is seen by both of its edges. That is harmless here,
                // because only the min and max are kept.
                if (!((ya <= y && yb >= y) || (yb <= y && ya >= y))) continue;
                if (ya == yb) {
                    // A horizontal edge lies on this scanline: it bounds the quad here outright.
                    xl = Math.min(xl, Math.min(x0, x1));
                    xr = Math.max(xr, Math.max(x0, x1));
                } else {
                    float xi = x0 + (y - ya) * (x1 - x0) / (yb - ya);
                    xl = Math.min(xl, xi);
                    xr = Math.max(xr, xi);
                }
            }
            // No edge crossed this row.
            if (xl > xr) continue;
            // The ceil and floor keep only pixels inside the span, and the clamp keeps them within
            // the row.
            int left = Math.max(0, (int) Math.ceil(xl));
            int right = Math.min(width - 1, (int) Math.floor(xr));
            if (right < left) continue;
            int row = y * stride;
            // The end index is exclusive, hence the +1.
            java.util.Arrays.fill(plane, row + left, row + right + 1, luma);
        }
    }
}
