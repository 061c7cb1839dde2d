package com.lannelix.decoder;

/**
 * Raw sub-sample crossings of the block threshold grid along one scanned line
 * of the luma image.
 */
final class LineEdges {

    /** Hysteresis band half-width about the threshold (intensity levels). */
    static final int MARGIN = 6;

    final float[] e;
    int n;
    /** The first emitted crossing goes below the threshold. */
    boolean firstRise;

    LineEdges(int capacity) {
        this.e = new float[capacity];
    }

    /** Scan full line {@code at}. */
    void scan(FrameContext ctx, boolean horizontal, int at) {
        LumaImage img = ctx.image;
        scan(ctx, horizontal, at, 0, horizontal ? img.width : img.height);
    }

    /**
     * Scan line {@code at} between positions {@code from} and {@code to}
     * against the threshold grid (one threshold per 8x8 block).
     *
     * <p>Each crossing is placed by interpolation at the latest threshold
     * crossing, but emitted only once a sample clears the threshold by more
     * than {@code MARGIN} on the new side.</p>
     */
    void scan(FrameContext ctx, boolean horizontal, int at, int from, int to) {
        LumaImage img = ctx.image;
        byte[] yd = img.data;
        byte[] th = ctx.thresholdGrid();
        int gridW = ctx.gridW, rowStride = img.rowStride;
        int limit = horizontal ? img.width : img.height;
        final int MARGIN = LineEdges.MARGIN;
        int ps = horizontal ? 1 : rowStride;          // line step
        int cs = horizontal ? 1 : gridW;              // block step along the line
        int startI = Math.max(0, from), endI = Math.min(to, limit);
        int pos = (horizontal ? at * rowStride : at) + startI * ps;
        // The threshold grid holds one byte per 8x8 block, so at >> 3 selects the block row or
        // column.
        int rowBase = horizontal ? (at >> 3) * gridW : (at >> 3);
        final int cap = e.length;
        n = 0;

        int prev = yd[pos] & 0xFF;
        boolean wasBelow = prev < (th[rowBase + (startI >> 3) * cs] & 0xFF);
        // The start state counts as committed, so the first emitted edge needs a real change of
        // side.
        boolean committed = wasBelow;
        float last = startI + 0.5f;

        for (int i = startI + 1; i < endI; i++) {
            pos += ps;
            int cur = yd[pos] & 0xFF;
            int tc = th[rowBase + (i >> 3) * cs] & 0xFF;
            boolean below = cur < tc;

            // subsample position of the latest threshold crossing
            if (below != wasBelow) {
                float d = cur - prev;
                // The threshold can change at a block boundary while the sample stays the same;
                // that crossing is placed halfway.
                float f = d == 0f ? 0.5f : (tc - prev) / d;
                // Clamped because a block-boundary threshold change can put f outside the step.
                // The 0.5 shifts to pixel centres.
                last = (f < 0f ? 0f : (f > 1f ? 1f : f)) + (i - 1) + 0.5f;
            }
            // commit a state change once the sample clears the hysteresis band
            if (below != committed
                    && (below ? cur < tc - MARGIN : cur > tc + MARGIN)) {
                if (n >= cap) break;  // capacity reached: drop further edges
                // Edges alternate, so the first one fixes the direction of all others.
                if (n == 0) firstRise = below;
                e[n++] = last;
                committed = below;
            }
            wasBelow = below;
            prev = cur;
        }
    }

    /** Edge i goes below the threshold. */
    boolean rise(int i) {
        return firstRise == ((i & 1) == 0);
    }
}
