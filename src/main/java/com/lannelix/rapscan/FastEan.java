package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Frame plan for fast barcode decoding: per-frame decode jobs, an aim crop
 * around the tapped symbol and sweep tiles for large frames.
 */
final class FastEan {
    private FastEan() {}

    /**
     * Frames at or below BIG_PIXELS get no sweep tiles. An aim crop above AIM_MAX_PIXELS is shrunk
     * to about that area.
     */
    static final long BIG_PIXELS = 3_300_000L, AIM_MAX_PIXELS = 1_250_000L;
    static final int TILE_W = 1600, TILE_H = 1200, TILE_OVERLAP = 320;
    static final int MARGIN = 64;
    /** aim boxes covering at least this image share stay on the full frame */
    static final double AIM_MAX_SHARE = 0.60;

    /** job modes; TILE marks one sweep tile job */
    static final int AIM = 1, EAN = 2, ALL = 3, TILE = 4;
    /** job timings in ms */
    static final int AIM_MS = 25, TILE_MS = 30,
        WHOLE_MS = 35;

    // ---- frame plan ----------------------------------------------------

    static int[][] jobs(int budget, boolean aiming, boolean otherFormats, int fn,
            boolean readTap) {
        return jobs(budget, aiming, otherFormats, fn, readTap, 0);
    }

    /**
     * @param tiles extra sweep tile jobs appended after the mode jobs, as far
     *        as the job count leaves room; none when only the tap is read
     */
    static int[][] jobs(int budget, boolean aiming, boolean otherFormats, int fn,
            boolean readTap, int tiles) {
        int[][] out = jobs0(budget, aiming, otherFormats, fn, readTap);
        // Leaves at least one job of the budget unused. For example, budget 5 with two mode jobs
        // and tiles 4 gives two tile jobs; a negative room gives none.
        int extra = Math.min(Math.max(0, tiles), budget - out.length - 1);
        if (!readTap && extra > 0) {
            int[][] all = new int[out.length + extra][];
            System.arraycopy(out, 0, all, 0, out.length);
            for (int i = 0; i < extra; i++)
                all[out.length + i] = new int[] { TILE };
            return all;
        }
        return out;
    }

    private static int[][] jobs0(int budget, boolean aiming, boolean otherFormats,
            int fn, boolean readTap) {
        // budget is the job count, and with none there are no jobs.
        if (budget <= 0) return new int[0][];
        if (readTap) return new int[][] {new int[] { EAN }};
        // With a budget under three, the ALL job only runs on even frame numbers.
        boolean second = otherFormats && (budget >= 3 || fn % 2 == 0);
        ArrayList<Integer> base = new ArrayList<Integer>();
        if (aiming) base.add(AIM);
        base.add(EAN);
        if (second) base.add(ALL);
        // with fewer jobs than modes, the last job runs all remaining modes
        int n = base.size();
        int count = Math.min(budget, n);
        int[][] out = new int[count][];
        if (count == n) {
            for (int i = 0; i < n; i++)
                out[i] = new int[] { base.get(i) };
            return out;
        }
        for (int i = 0; i < count - 1; i++)
            out[i] = new int[] { base.get(i) };
        int[] spread = new int[n - (count - 1)];
        for (int i = count - 1; i < n; i++)
            spread[i - (count - 1)] = base.get(i);
        out[count - 1] = spread;
        return out;
    }

    // ---- aim -----------------------------------------------------------

    /**
     * Source-frame rect {left, top, width, height} around the tapped box,
     * null when the crop is too small or covers too much of the frame.
     */
    static int[] aimTile(float reporterMinX, float reporterMinY,
            float reporterMaxX, float reporterMaxY, int width, int height) {
        double l, t, r, b;
        // A NaN in any coordinate makes the sum NaN. Boxes under 16 px on either side fall back to
        // the centre half.
        if (Float.isNaN(reporterMinX + reporterMinY + reporterMaxX +
                reporterMaxY) || reporterMaxX - reporterMinX < 16 ||
                reporterMaxY - reporterMinY < 16) {
            // no usable box: the centre half of the frame
            l = width * 0.25; t = height * 0.25;
            r = width * 0.75; b = height * 0.75;
        } else {
            // Min and max accept corners given in either order.
            l = Math.min(reporterMinX, reporterMaxX);
            r = Math.max(reporterMinX, reporterMaxX);
            t = Math.min(reporterMinY, reporterMaxY);
            b = Math.max(reporterMinY, reporterMaxY);
        }
        // even coordinates and sizes
        int left = Math.max(0, (int)Math.floor(l) - MARGIN) & ~1;
        int top = Math.max(0, (int)Math.floor(t) - MARGIN) & ~1;
        int right = Math.min(width, (int)Math.ceil(r) + MARGIN);
        int bottom = Math.min(height, (int)Math.ceil(b) + MARGIN);
        int cw = (right - left) & ~1, ch = (bottom - top) & ~1;
        // Crops under 64 px on either side give null.
        if (cw < 64 || ch < 64) return null;
        // a crop near the full frame brings nothing over the whole-frame job
        if ((double)cw * ch >= AIM_MAX_SHARE * width * height) return null;
        // shrink around the centre, keeping the aspect
        if ((long)cw * ch > AIM_MAX_PIXELS) {
            double k = Math.sqrt((double)AIM_MAX_PIXELS / ((long)cw * ch));
            cw = Math.max(64, (int)(cw * k)) & ~1;
            ch = Math.max(64, (int)(ch * k)) & ~1;
            int cx = left + (right - left) / 2, cy = top + (bottom - top) / 2;
            left = Math.max(0, Math.min(width - cw, cx - cw / 2)) & ~1;
            top = Math.max(0, Math.min(height - ch, cy - ch / 2)) & ~1;
        }
        return new int[] { left, top, cw, ch };
    }

    // ---- sweep tiles ---------------------------------------------------

    /**
     * Tiling of large frames, sorted by distance from the aim centre (or the
     * frame centre without aim). A tile overlapping the aim crop by three
     * quarters or more of its area is left out.
     */
    static int[][] tiles(int width, int height, int[] aim) {
        // For example, 1920x1080 (2,073,600 px) is not tiled, while 2560x1440 (3,686,400 px) is.
        if ((long)width * height <= BIG_PIXELS) return new int[0][];
        int[][] grid = TileSweep.makeTiles(0, 0, width, height,
            TILE_W, TILE_H, TILE_OVERLAP, 0L);
        ArrayList<int[]> out = new ArrayList<int[]>();
        for (int[] tile : grid) {
            if (aim != null) {
                int overlapX = Math.min(tile[0] + tile[2], aim[0] + aim[2]) -
                    Math.max(tile[0], aim[0]);
                int overlapY = Math.min(tile[1] + tile[3], aim[1] + aim[3]) -
                    Math.max(tile[1], aim[1]);
                // overlap * 4 >= area * 3 is the three-quarter rule in long arithmetic, with no
                // rounding or int overflow.
                if ((long)Math.max(0, overlapX) * Math.max(0, overlapY) *
                        4 >= (long)tile[2] * tile[3] * 3) continue;
            }
            out.add(tile);
        }
        final double cx = aim != null ? aim[0] + aim[2] / 2.0 : width / 2.0;
        final double cy = aim != null ? aim[1] + aim[3] / 2.0 : height / 2.0;
        // Collections.sort is stable, so tiles at equal distance keep their grid order.
        Collections.sort(out, new Comparator<int[]>() {
            @Override
            public int compare(int[] a, int[] b) {
                double da = Math.hypot(a[0] + a[2] / 2.0 - cx,
                    a[1] + a[3] / 2.0 - cy);
                double db = Math.hypot(b[0] + b[2] / 2.0 - cx,
                    b[1] + b[3] / 2.0 - cy);
                return Double.compare(da, db);
            }
        });
        return out.toArray(new int[out.size()][]);
    }
}
