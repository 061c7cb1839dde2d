/*
 * Finds candidate finder patterns by scanning sampled rows for six consecutive edges whose five
 * runs fit roughly 1:1:3:1:1 proportions. Hits from nearby rows with a similar centre and module
 * size are merged into clusters. symbols takes the filtered clusters and greedily pairs each
 * unused one with a cluster to its right and one below it, returning one enlarged four-corner quad
 * per match. Edge finding is delegated to the frame context, whose firstFalling flag decides which
 * edge indices can start a pattern.
 */
package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects finder patterns (roughly 1:1:3:1:1 runs) along image rows, clusters hits
 * that line up across rows, and groups three clusters into symbol corner quads.
 */
final class FinderEvidence {
    /**
     * Reused for every scanned row and every call; a fresh array is made only when width + 2
     * exceeds 4096.
     */
    private final float[] edgeBuffer = new float[4096];

    /** Scans every rowStep-th row of the region and clusters vertically aligned finder hits. */
    List<Cluster> clusters(FrameContext c, LumaImage g, int x0, int y0, int x1, int y1,
                           int midProbe, int rowStep) {
        ArrayList<Cluster> scratch = new ArrayList<>();
        int width = x1 - x0;
        int need = width + 2;
        float[] edges = need > edgeBuffer.length ? new float[need] : edgeBuffer;
        for (int y = Math.max(0, y0); y < Math.min(g.height, y1); y += rowStep) {
            // Edge positions are treated as offsets from x0, which is why cx adds x0 back; a row
            // with fewer than six edges cannot hold five runs.
            int count = c.trackEdgesR(g.data, y * g.rowStride + x0, 1, width, midProbe, 64, edges);
            if (count < 6) continue;
            boolean firstFalling = c.firstFalling;
            for (int i = 0; i + 5 < count; i++) {
                // Only every other edge may start a candidate, chosen by the first edge's
                // polarity, so each candidate begins on the same edge direction.
                if (firstFalling != ((i & 1) == 0)) continue;
                float total = edges[i + 5] - edges[i];
                float center = (edges[i + 3] - edges[i + 2]) * 7.0f;
                // finder: centre stripe spans about 3 of the 7 modules
                if (total < 8 || total > 60 || center < total * 1.8f || center > total * 4.2f) continue;
                float unit = total / 7.0f;
                // Each outer run must be between 0.3 and 1.9 module widths; for total 35 that is
                // 1.5 to 9.5 pixels.
                float minRun = total * 0.042857144f;
                float maxRun = total * 0.27142856f;
                if (edges[i + 1] - edges[i] < minRun || edges[i + 1] - edges[i] > maxRun)
                    continue;
                if (edges[i + 2] - edges[i + 1] < minRun || edges[i + 2] - edges[i + 1] > maxRun)
                    continue;
                if (edges[i + 4] - edges[i + 3] < minRun || edges[i + 4] - edges[i + 3] > maxRun)
                    continue;
                if (edges[i + 5] - edges[i + 4] < minRun || edges[i + 5] - edges[i + 4] > maxRun)
                    continue;
                float cx = (x0 + (edges[i + 2] + edges[i + 3]) * 0.5f);
                Cluster hit = null;
                // Searches the newest clusters first. A match needs its last row within
                // 2*rowStep+1, its centre within 0.8 modules and its module size within 35%. The
                // search stops at a cluster last seen more than 4*rowStep rows ago.
                for (int k = scratch.size() - 1; k >= 0 && hit == null; k--) {
                    Cluster prev = scratch.get(k);
                    if (y - prev.y1 <= rowStep * 2 + 1) {
                        if (Math.abs(cx - prev.x) < prev.m * 0.8f
                                && Math.abs(unit - prev.m) < prev.m * 0.35f)
                            hit = prev;
                    } else if (y - prev.y1 > rowStep * 4) break;
                }
                if (hit == null) {
                    hit = new Cluster();
                    hit.x = cx;
                    hit.y = y;
                    hit.m = unit;
                    hit.y1 = hit.y0 = y;
                    hit.n = 1;
                    scratch.add(hit);
                } else {
                    // Running means over all hits; y becomes the midpoint of the first and last
                    // matching rows.
                    hit.x = (hit.x * hit.n + cx) / (hit.n + 1);
                    hit.m = (hit.m * hit.n + unit) / (hit.n + 1);
                    hit.n++;
                    hit.y1 = y;
                    hit.y = (hit.y0 + hit.y1) / 2.0f;
                }
            }
        }
        ArrayList<Cluster> result = new ArrayList<>();
        // Keeps clusters seen on at least three rows that span from 4 pixels up to 12 modules.
        for (Cluster cluster : scratch)
            if (cluster.n >= 3 && cluster.y1 - cluster.y0 >= 4.0f
                    && cluster.y1 - cluster.y0 <= cluster.m * 12.0f)
                result.add(cluster);
        return result;
    }

    /** Groups a cluster with one to its right and one below it into a quad of four corner points. */
    List<float[]> symbols(List<Cluster> clusters) {
        int n = clusters.size();
        ArrayList<float[]> result = new ArrayList<>();
        boolean[] used = new boolean[n];
        for (int a = 0; a < n; a++) {
            Cluster ca = clusters.get(a);
            // Greedy: each cluster joins at most one quad, so earlier list entries get first pick.
            if (used[a]) continue;
            int bestB = -1, bestC = -1;
            float bestScore = 1e9f;
            for (int b = 0; b < n; b++) {
                if (b == a || used[b]) continue;
                Cluster cb = clusters.get(b);
                float dx = cb.x - ca.x, dy = cb.y - ca.y;
                // b must lie 10.5 to 18 modules to the right of a, within a 1:4 slope, with a
                // module size within 30% of a's.
                if (dx < ca.m * 10.5f || dx > ca.m * 18 || Math.abs(dy) > dx * 0.25f
                        || Math.abs(cb.m - ca.m) > ca.m * 0.3f)
                    continue;
                for (int k = 0; k < n; k++) {
                    if (k == a || k == b || used[k]) continue;
                    Cluster cc = clusters.get(k);
                    float dx2 = cc.x - ca.x, dy2 = cc.y - ca.y;
                    // c must lie below a by at least 4 modules, within a 1:4 slant, and at most
                    // 1.62 times dx down; ratio then narrows dy2/dx to 0.3..1.3.
                    if (Math.abs(dx2) > dy2 * 0.25f || dy2 < ca.m * 4 || dy2 > dx * 0.9f * 1.8f)
                        continue;
                    float ratio = dy2 / dx;
                    if (ratio < 0.3f || ratio > 1.3f) continue;
                    // Lower is better: skew terms plus a small penalty for unequal row counts,
                    // minus a bonus for well-supported clusters. For example, dy=1, dx=14,
                    // dx2=0.5, dy2=10 and all n=5 gives about -0.18.
                    float score = Math.abs(dy) / dx + Math.abs(dx2) / dy2
                            + Math.abs(cc.n - ca.n) * 0.01f - (ca.n + cb.n + cc.n) * 0.02f;
                    if (score < bestScore) {
                        bestScore = score;
                        bestB = b;
                        bestC = k;
                    }
                }
            }
            if (bestB < 0) continue;
            Cluster cb = clusters.get(bestB), cc = clusters.get(bestC);
            used[bestC] = used[bestB] = used[a] = true;
            float ax = 0.25f, ay = 0.25f;
            float[] aligned = new float[8];
            // Extend the quad by a quarter of the cluster spacing on every side.
            float[] ux = { -ax, 1 + ax, 1 + ax, -ax };
            float[] uy = { -ay, -ay, 1 + ay, 1 + ay };
            for (int k = 0; k < 4; k++) {
                // Corners come out in the order a, b side, far corner, c side, each pushed out by
                // a quarter of the spacing. For a=(100,100), b=(200,100) and c=(100,180), the
                // first corner is (75,80) and the third is (225,200).
                aligned[k * 2] = ca.x + ux[k] * (cb.x - ca.x) + uy[k] * (cc.x - ca.x);
                aligned[k * 2 + 1] = ca.y + ux[k] * (cb.y - ca.y) + uy[k] * (cc.y - ca.y);
            }
            result.add(aligned);
        }
        return result;
    }

    /**
     * x is the mean centre column, y the middle of rows y0..y1, m the mean module width in pixels
     * and n the number of merged row hits.
     */
    static final class Cluster {
        float x, y, m, y0, y1;
        int n;
    }
}
