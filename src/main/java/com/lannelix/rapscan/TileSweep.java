/*
 * Splits an image, or a rectangular region of it, into overlapping even-aligned tiles and ranks
 * them for scanning on each frame. layout builds the grid and resets per-tile history; visited,
 * hit and candidate record per-frame outcomes that orderedTiles then turns into a visiting order.
 * Instance state is only touched under the object lock, so these calls may come from different
 * threads.
 */
package com.lannelix.rapscan;

import java.util.Arrays;

final class TileSweep {
    static final int TILE_W = 1600, TILE_H = 1200, OVERLAP = 320;
    static final int CANDIDATE_FRAMES = 6;

    private int[][] tiles = new int[0][];
    private long[] lastVisit = new long[0];
    private long[] candUntil = new long[0];
    private int lastHit = -1, fw, fh, roiX0, roiY0, roiX1, roiY1;

    /**
     * Returns evenly spread, even-valued start offsets so the first tile starts at 0 and the last
     * ends at dim, using the fewest steps no longer than tile - overlap. E.g. dim 4000, tile 1600,
     * overlap 320: stride 1280, count ceil(2400/1280)+1 = 3, offsets 0, 1200, 2400, so the real
     * overlap can exceed the requested one.
     */
    static int[] axis(int dim, int tile, int overlap) {
        if (dim <= tile) return new int[]{0};
        int stride = Math.max(1, tile - overlap);
        int count = (int) Math.ceil((dim - tile) / (double) stride) + 1;
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = count == 1 ? 0 : (int) Math.round(i * (double) (dim - tile) / (count - 1)) & ~1;
        return out;
    }

    static int[][] makeTiles(int x0, int y0, int x1, int y1, int tileW, int tileH,
                             int overlap, long coveredArea) {
        int ww = (x1 - x0) & ~1, hh = (y1 - y0) & ~1;
        if (ww <= 0 || hh <= 0) return new int[0][];
        // A region small enough becomes one tile; with layout's 3,300,000 limit a 1920x1080 image
        // (2,073,600) is not split.
        if ((long) ww * hh <= coveredArea) return new int[][]{{x0 & ~1, y0 & ~1, ww, hh}};
        tileW = Math.min(ww, tileW) & ~1;
        tileH = Math.min(hh, tileH) & ~1;
        int[] xs = axis(ww, tileW, overlap), ys = axis(hh, tileH, overlap);
        int[][] out = new int[xs.length * ys.length][];
        int p = 0;
        // Tiles come out row by row, y outer, so tile index is yi * xs.length + xi; a 4000x3000
        // image gives x offsets 0,1200,2400 and y offsets 0,600,1200,1800, i.e. 12 tiles.
        for (int yi : ys) for (int xi : xs) out[p++] = new int[]{(x0 & ~1) + xi, (y0 & ~1) + yi, tileW, tileH};
        return out;
    }

    synchronized void layout(int imgW, int imgH, int[] roiRect) {
        int nx0 = 0, ny0 = 0, nx1 = imgW, ny1 = imgH;
        // roiRect holds corners x0, y0, x1, y1, not width and height; null or shorter arrays mean
        // the whole image.
        if (roiRect != null && roiRect.length >= 4) { nx0 = roiRect[0]; ny0 = roiRect[1]; nx1 = roiRect[2]; ny1 = roiRect[3]; }
        // Skipping an unchanged layout keeps visit and candidate history across frames; an empty
        // grid is always rebuilt.
        if (imgW == fw && imgH == fh && nx0 == roiX0 && ny0 == roiY0
                && nx1 == roiX1 && ny1 == roiY1 && tiles.length > 0) return;
        fw = imgW; fh = imgH; roiX0 = nx0; roiY0 = ny0; roiX1 = nx1; roiY1 = ny1;
        tiles = makeTiles(nx0, ny0, nx1, ny1, TILE_W, TILE_H, OVERLAP, 3_300_000L);
        lastVisit = new long[tiles.length];
        candUntil = new long[tiles.length];
        // Starting far in the past makes each tile count as long unvisited, and halving keeps
        // frameIndex - lastVisit from overflowing.
        Arrays.fill(lastVisit, Long.MIN_VALUE / 2);
        lastHit = -1;
    }

    synchronized int count() { return tiles.length; }

    /**
     * Selection sort, quadratic in tile count. Bonus sizes form a hierarchy: last hit tile, then
     * live candidates, then tiles unvisited for two or more frames (2e6) before one frame (1e6)
     * and this frame (0), with distance to the image centre breaking ties while it stays below
     * 1e6. order[i] receives the index of the tile placed at i.
     */
    synchronized int[][] orderedTiles(long frameIndex, int[] order) {
        int n = tiles.length;
        boolean[] used = new boolean[n];
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) {
            int best = -1;
            double bestScore = -Double.MAX_VALUE;
            for (int t = 0; t < n; t++) {
                if (used[t]) continue;
                double score = 0;
                if (t == lastHit) score += 1e12;
                if (candUntil[t] >= frameIndex) score += 1e9;
                score += Math.min(frameIndex - lastVisit[t], 2L) * 1e6;
                int[] tile = tiles[t];
                double cx = tile[0] + tile[2] / 2.0 - fw / 2.0;
                double cy = tile[1] + tile[3] / 2.0 - fh / 2.0;
                // prefer tiles close to the frame centre
                score -= Math.sqrt(cx * cx + cy * cy);
                if (score > bestScore) { bestScore = score; best = t; }
            }
            used[best] = true;
            out[i] = tiles[best].clone();
            if (order != null && i < order.length) order[i] = best;
        }
        return out;
    }

    synchronized void visited(int tileIndex, long frameIndex) {
        if (tileIndex >= 0 && tileIndex < lastVisit.length) lastVisit[tileIndex] = frameIndex;
    }

    synchronized void hit(int tileIndex) { lastHit = tileIndex; }

    /**
     * quad is four interleaved x, y points; only its bounding box counts, and each tile touching
     * it, edges included, stays a candidate through frameIndex + CANDIDATE_FRAMES.
     */
    synchronized void candidate(float[] quad, long frameIndex) {
        if (quad == null || quad.length < 8) return;
        float minX = Math.min(Math.min(quad[0], quad[2]), Math.min(quad[4], quad[6]));
        float maxX = Math.max(Math.max(quad[0], quad[2]), Math.max(quad[4], quad[6]));
        float minY = Math.min(Math.min(quad[1], quad[3]), Math.min(quad[5], quad[7]));
        float maxY = Math.max(Math.max(quad[1], quad[3]), Math.max(quad[5], quad[7]));
        for (int t = 0; t < tiles.length; t++) {
            int[] tile = tiles[t];
            if (maxX >= tile[0] && minX <= tile[0] + tile[2] && maxY >= tile[1] && minY <= tile[1] + tile[3]) {
                candUntil[t] = frameIndex + CANDIDATE_FRAMES;
            }
        }
    }
}
