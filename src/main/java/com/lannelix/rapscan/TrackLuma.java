package com.lannelix.rapscan;

/**
 * 2-D luma decimation to a smaller analysis plane.
 */
public final class TrackLuma {
    private TrackLuma() {}

    /**
     * Integer factor bringing the longer axis to about 440 pixels, rounded, and never
     * below 2.
     */
    public static int factorFor(int width, int height) {
        int maxDim = Math.max(width, height);
        // For example, 1920x1080 gives 1920/440 = 4.36, which rounds to 4 (output 480x270). A
        // 640x480 image gives 1.45, which rounds to 1 and is clamped up to 2.
        return Math.max(2, Math.round(maxDim / 440.0f));
    }

    /**
     * Box-decimates into {@code out} ({@code width/factor} x {@code height/factor}). Rows are
     * pulled through {@code rowSource}. {@code row} and {@code sums} are caller-provided
     * scratch ({@code width} bytes and {@code width} ints) so there is no per-frame allocation.
     */
    public static void downscale(TrackMath.RowSource rowSource, int width, int height, int factor,
                                 byte[] out, byte[] row, int[] sums) {
        // Integer division drops the trailing rows and columns that do not fill a whole block.
        int outW = width / factor;
        int outH = height / factor;
        // For factor 3 and up only two rows of each block are read: the first and the last.
        final int blockW = factor >= 3 ? 2 : factor;
        final int divisor = blockW * factor;
        for (int oy = 0; oy < outH; oy++) {
            // Only the first outW entries are used, so sums must hold at least that many.
            java.util.Arrays.fill(sums, 0, outW, 0);
            for (int s = 0; s < blockW; s++) {
                // When s = 1 and factor ≥ 3, this reads the last row of the block; otherwise it
                // reads row s. For factor 2 that is both rows.
                rowSource.readRow(oy * factor + ((factor >= 3 && s == 1) ? factor - 1 : s), row);
                if (factor == 3) {
                    int base = 0;
                    for (int ox = 0; ox < outW; ox++) {
                        sums[ox] += row[base] & 0xff;
                        sums[ox] += row[base + 1] & 0xff;
                        sums[ox] += row[base + 2] & 0xff;
                        base += 3;
                    }
                } else if (factor == 4) {
                    int base = 0;
                    for (int ox = 0; ox < outW; ox++) {
                        sums[ox] += row[base] & 0xff;
                        sums[ox] += row[base + 1] & 0xff;
                        sums[ox] += row[base + 2] & 0xff;
                        sums[ox] += row[base + 3] & 0xff;
                        base += 4;
                    }
                } else {
                    int base = 0;
                    for (int ox = 0; ox < outW; ox++) {
                        int t = 0;
                        for (int k = 0; k < factor; k++) t += row[base + k] & 0xff;
                        sums[ox] += t;
                        base += factor;
                    }
                }
            }
            int dst = oy * outW;
            for (int ox = 0; ox < outW; ox++) {
                // Integer division truncates, so each average rounds down. It stays in 0..255
                // because every term is a masked byte.
                out[dst + ox] = (byte) (sums[ox] / divisor);
            }
        }
    }
}
