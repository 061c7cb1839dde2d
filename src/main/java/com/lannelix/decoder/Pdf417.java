/*
 * Finds and reads PDF417 symbols in a luminance frame. detect scans sampled rows and columns of
 * high-contrast grid blocks for start-pattern edge runs, and hands the same edge lists to the
 * optional Aztec, MaxiCode and Postal scanners; it then groups the hits into chains and orders
 * them by support. decode takes the best chains in turn. For each one it tracks the start edge,
 * fits the left row indicators to get rows, columns, error-correction level and row spacing, and
 * looks for the right stop edge. It then samples every row, votes the codewords and passes them to
 * Pdf417Core.decode. The hit arrays, shared LinLine, prefix sums, levels, shear and blur table are
 * instance state reused across calls, so detect must run before decode and calls on one instance
 * must not overlap.
 */
package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * PDF417 reader: chains start pattern hits into candidates, tracks the start edge,
 * reads the row indicators and the codeword rows and hands them to Pdf417Core.
 */
final class Pdf417 {
    static final int ACTIVE = 32;
    /**
     * Read once from the pdf.debug system property; when set, every stage prints its trace to
     * standard error.
     */
    static boolean debug = Boolean.getBoolean("pdf.debug");
    private static final float HS = 0.5f;          // sampling step along a line, in pixels
    /**
     * Static counters bumped by detect and decode, shared by every instance of the class.
     */
    static long statReads, statTries, statChains;
    // acceptance thresholds
    static final float GOOD_COST = 0.90f;   // accept without trying further candidates
    static final float FAST_COST = 0.9f;    // accept the exact-pattern lookup without a full search
    static final float CONF_ERASE = 0.10f;  // vote margin below which a codeword is erased

    /**
     * Capacity of the hit arrays; the scan loops stop adding hits once hitCount reaches it.
     */
    private static final int HCAP = 1024;
    private final int[] hCombo = new int[HCAP];   // scan direction * 2 + reversed flag
    /**
     * Coordinate of the scan line that produced the hit: y for a horizontal scan, x for a vertical
     * one.
     */
    private final int[] hLine = new int[HCAP];
    /**
     * Chain id of each hit, set by chain(); -1 until then.
     */
    private final int[] hChain = new int[HCAP];
    /**
     * Position along the scan line of the wide bar's outer edge. Paired with hInner, which is the
     * far end of the 17-module start pattern, so their distance is the pattern width.
     */
    private final float[] hOuter = new float[HCAP];
    private final float[] hInner = new float[HCAP];
    /**
     * Hit count per chain id; grows by doubling when more chains appear than it can hold.
     */
    private int[] chainCnt = new int[HCAP];
    private int hitCount, chainCount;
    private int candidateCount;
    /**
     * Edge list of the current scan span; every detector fed from scanSpans reads this same
     * object.
     */
    private final LineEdges lineEdges = new LineEdges(2048);
    private int scanStep;
    private MaxiCode curMx;
    private Postal curPo;

    /**
     * Chain ids sorted by descending support; boxed Integer so Arrays.sort can take a comparator.
     */
    private Integer[] order = new Integer[16];

    /**
     * Corner quads (8 floats) of symbols already read, so covered() can skip chains inside them.
     */
    private final ArrayList<float[]> found = new ArrayList<>();
    private final LinLine line = new LinLine();
    /**
     * Along/lateral pairs from track(); tryChain passes half the length as cap, and that cap
     * bounds both directions together.
     */
    private final float[] trackT = new float[4096];
    private final float[] trackS = new float[4096];
    private float[] prefixSum = new float[8192];
    /**
     * Dark and bright reference levels of the current profile, set by prepare() and used by
     * cells().
     */
    private float loLevel, hiLevel;
    private float[] blurTable;
    /**
     * Negative so that the first setBlur call always fills the table.
     */
    private float blurAmount = -1f;
    /**
     * [best cost, second-best cost] from the last best() call; read right after the call, since
     * the next call overwrites it.
     */
    private final float[] matchResult = new float[2];
    private final float[] tmpCells = new float[17];
    private final float[] cellBuf = new float[1088];
    private final float[] bounds = new float[80];
    private final boolean[] synced = new boolean[80];
    private final float[] confidence = new float[1];
    /**
     * Shared return array of windowVote; callers must copy out the values before the next vote.
     */
    private final float[] voteResult = new float[2];
    /**
     * Lateral displacement per unit of distance along a sampled line. The sampling axis becomes u
     * - shear * perpendicular, which tilts rows read off a skewed edge.
     */
    private float shear;
    private boolean dbgAlign;

    // start/stop row patterns for coarse verification
    private static final int[] EX_START = {8, 1, 1, 1, 1, 1, 1, 3};
    private static final int[] EX_RSTART = {3, 1, 1, 1, 1, 1, 1, 8};
    private static final int[] EX_STOP = {7, 1, 1, 3, 1, 1, 1, 2, 1};

    /**
     * Fits the n intervals starting at edge s to the pattern's module widths. Returns 9 on
     * rejection, otherwise the mean absolute deviation in modules. For example, edges
     * 0,16,18,20,22,24,26,28,34 against EX_START give m = 34/17 = 2, and the intervals divide to
     * 8,1,1,1,1,1,1,3, for an error of 0. The caller must make sure index s + n exists.
     */
    private static float patErr(float[] e, int s, int[] pat) {
        int n = pat.length;
        float total = 0;
        for (int k = 0; k < n; k++) total += pat[k];
        float m = (e[s + n] - e[s]) / total;
        // Rejects module sizes outside 0.9 to 16 units outright.
        if (m < 0.9f || m > 16f) return 9f;
        float err = 0;
        for (int k = 0; k < n; k++) {
            float g = Math.abs((e[s + k + 1] - e[s + k]) / m - pat[k]);
            // The tolerance grows with the expected width: 0.85 module for single modules, 1.1 for
            // 2-3, 1.6 for wider.
            if (g > (pat[k] == 1 ? 0.85f : pat[k] <= 3 ? 1.1f : 1.6f)) return 9f;
            err += g;
        }
        return err / n;
    }

    /**
     * Tries every edge index that has eight edges after it. A rise tests the forward start
     * pattern; otherwise it tests the reversed pattern, whose wide bar comes last.
     */
    void scanLine(LineEdges ln, int dir, int lineCoord) {
        float[] e = ln.e; int n = ln.n;
        for (int k = 0; k + 8 < n && hitCount < HCAP; k++) {
            float par = e[k + 1] - e[k];
            if (ln.rise(k)) {
                // Cheap prefilter: the wide bar interval must be at least three times the second
                // and fourth intervals before the costlier patErr runs.
                if (par < ((e[k + 2] - e[k + 1]) * 3) || par < (e[k + 4] - e[k + 3]) * 3) continue;
                if (patErr(e, k, EX_START) <= 0.42f) {
                    float m = (e[k + 8] - e[k]) / 17f;
                    // The quiet zone before the pattern must span at least 1.3 modules. At the
                    // first edge, the distance from the span origin stands in as that gap.
                    float left = k > 0 ? e[k] - e[k - 1] : e[k];
                    if (left < m * 1.3f) continue;
                    // Forward hit: outer is the wide-bar edge e[k] and inner is e[k+8]; combo is
                    // even.
                    add(dir * 2, lineCoord, e[k], e[k + 8]);
                }
            } else {
                float last = e[k + 8] - e[k + 7];
                if (last < ((e[k + 7] - e[k + 6]) * 3) || last < (e[k + 5] - e[k + 4]) * 3) continue;
                if (patErr(e, k, EX_RSTART) <= 0.42f) {
                    float m = (e[k + 8] - e[k]) / 17f;
                    // With no edge after the pattern the right gap counts as unlimited, so a
                    // pattern touching the span end still passes.
                    float right = k + 9 < n ? e[k + 9] - e[k + 8] : 1e9f;
                    if (right < m * 1.3f) continue;
                    // Reversed hit: the wide bar sits at e[k+8], so outer is always the wide-bar
                    // side whatever the scan direction; combo is odd.
                    add(dir * 2 + 1, lineCoord, e[k + 8], e[k]);
                }
            }
        }
    }

    /**
     * No bounds check; every caller stops before hitCount reaches HCAP.
     */
    private void add(int combo, int lineCoord, float outer, float inner) {
        hCombo[hitCount] = combo; hLine[hitCount] = lineCoord;
        hOuter[hitCount] = outer; hInner[hitCount] = inner;
        hChain[hitCount] = -1; hitCount++;
    }

    /**
     * Hit arrays are not cleared, because only indices below hitCount are ever read.
     */
    void reset() { hitCount = chainCount = 0; }

    /** Cluster (combo, geometry) into chains; returns count. */
    private int chain(int step) {
        // Each hit joins the chain of its nearest earlier compatible hit, or else opens a new
        // chain.
        chainCount = 0;
        for (int k = 0; k < hitCount; k++) {
            hChain[k] = -1;
            float w = Math.abs(hInner[k] - hOuter[k]);
            for (int b = k - 1; b >= 0; b--) {
                // Within one scan direction hits arrive in increasing line order, so once an
                // earlier hit is more than 2*step+1 lines back, no older hit of that direction can
                // join.
                if (hLine[k] - hLine[b] > step * 2 + 1) break;
                if (hCombo[b] != hCombo[k] || hLine[b] >= hLine[k]) continue;
                float bw = Math.abs(hInner[b] - hOuter[b]);
                // Pattern widths must agree within 22% of the larger. For example, widths 34 and
                // 40 differ by 6, which is under 8.8, so they match.
                if (Math.abs(bw - w) > Math.max(bw, w) * 0.22f) continue;
                // The outer edge may drift 0.32 px per line plus 1.3 px; hits three lines apart
                // may differ by up to 2.26 px.
                if (Math.abs(hOuter[k] - hOuter[b]) > (hLine[k] - hLine[b]) * 0.32f + 1.3f) continue;
                hChain[k] = hChain[b];
                break;
            }
            if (hChain[k] < 0) {
                if (chainCount == chainCnt.length) chainCnt = java.util.Arrays.copyOf(chainCnt, chainCount * 2);
                hChain[k] = chainCount;
                chainCnt[chainCount++] = 0;
            }
            chainCnt[hChain[k]]++;
        }
        return chainCount;
    }

    int detect(FrameContext frame, boolean coarse) { return detect(frame, coarse, null, true); }
    int detect(FrameContext frame, boolean coarse, Aztec az, boolean pdf) { return detect(frame, coarse, az, pdf, null); }
    int detect(FrameContext frame, boolean coarse, Aztec az, boolean pdf, MaxiCode mx) { return detect(frame, coarse, az, pdf, mx, null); }
    /**
     * Scan rows and columns, cluster candidates into chains, order by support.
     * Returns the number of chains to try.
     */
    int detect(FrameContext frame, boolean coarse, Aztec az, boolean pdf, MaxiCode mx, Postal po) {
        // Returns 0 without chaining when the frame lacks texture or pdf is false; in the second
        // case the other detectors still receive their hits.
        reset();
        found.clear();
        if (az != null) az.reset();
        if (mx != null) mx.reset();
        // MaxiCode and Postal are kept in fields because scanSpans reads them from there, while
        // Aztec is passed as an argument.
        this.curMx = mx; this.curPo = po;
        if (po != null) po.reset();
        LumaImage img = frame.image;
        // The scan.step property overrides the default step: 6 px on the coarse pass, 3 px when
        // only PDF417 is wanted, 2 px when another detector shares the scan.
        scanStep = Integer.getInteger("scan.step", coarse ? 6 : az == null && mx == null && po == null ? 3 : 2);
        if (!frame.hasTexture(32)) { candidateCount = 0; return 0; }
        frame.thresholdGrid();
        // Lines start at half a step, so a step of 3 visits y = 1, 4, 7 and so on.
        for (int y = scanStep / 2; y < img.height && hitCount < HCAP; y += scanStep)
            scanSpans(frame, true, y, az, pdf);
        for (int x = scanStep / 2; x < img.width && hitCount < HCAP; x += scanStep)
            scanSpans(frame, false, x, az, pdf);
        if (!pdf) { candidateCount = 0; return 0; }
        // chain() gets the same step so its line-gap limit matches the scan spacing.
        chain(scanStep);
        statChains += chainCount;

        if (order.length < chainCount) order = new Integer[chainCount];
        candidateCount = 0;
        // Chains with a single hit are never tried.
        for (int c = 0; c < chainCount; c++) if (chainCnt[c] >= 2) order[candidateCount++] = c;
        final int[] cnt = chainCnt;
        // Sorts by descending hit count; Arrays.sort on objects is stable, so ties keep chain
        // creation order.
        java.util.Arrays.sort(order, 0, candidateCount, (a, b) -> cnt[b] - cnt[a]);
        return candidateCount;
    }

    /**
     * Splits the scan line into runs of high-contrast grid blocks and edge-scans each padded run
     * once, so low-contrast stretches cost no sampling.
     */
    private void scanSpans(FrameContext frame, boolean horizontal, int lineCoord, Aztec az, boolean pdf) {
        LumaImage img = frame.image;
        int limit = horizontal ? frame.gridW : frame.gridH;
        // Picks the grid row (horizontal) or column (vertical) that holds this line; linBase and
        // linStride then walk the blocks along it.
        int fixed = lineCoord >> 3;
        int linBase = horizontal ? fixed * frame.gridW : fixed;
        int linStride = horizontal ? 1 : frame.gridW;
        int i = 0;
        while (i < limit) {
            if (frame.blockContrast(linBase + i * linStride) < 32) { i++; continue; }
            int j = i + 1, lastHi = i, noHi = 0;
            // A run stays open until more than six consecutive low-contrast blocks follow; lastHi
            // keeps the last block at or above contrast 32.
            while (j < limit && noHi <= 6) {
                if (frame.blockContrast(linBase + j * linStride) >= 32) { lastHi = j; noHi = 0; } else noHi++;
                j++;
            }
            // Pads the run by two blocks before and up to three after its last contrasty block,
            // clamped to the image, so quiet zones at both ends are included.
            int s0 = Math.max(0, (i - 2) * FrameContext.BLOCK);
            int s1 = Math.min(horizontal ? img.width : img.height, (lastHi + 3) * FrameContext.BLOCK);
            // Spans under 24 px are skipped, and scanning resumes after the blocks already
            // inspected.
            if (s1 - s0 < 24) { i = j; continue; }
            lineEdges.scan(frame, horizontal, lineCoord, s0, s1);
            int d = horizontal ? 0 : 1;
            if (pdf) scanLine(lineEdges, d, lineCoord);
            if (az != null) az.scanLine(lineEdges, d, lineCoord);
            if (curMx != null) curMx.scanLine(lineEdges, d, lineCoord);
            if (curPo != null) curPo.scanLine(lineEdges, d, lineCoord);
            // Resumes right after the last contrasty block; the low blocks after it are then
            // passed over by the skip branch.
            i = lastHi + 1;
        }
    }

    /** Try the best supported chains (2 on the fast path, else 8); append reads. */
    void decode(FrameContext frame, boolean fastPath, List<Result> out) {
        // The limit counts only chains actually tried; covered chains are skipped without using
        // it.
        int limit = fastPath ? 2 : 8, done = 0;
        for (int c = 0; c < candidateCount && done < limit; c++) {
            // The time budget is checked only on the fast path.
            if (fastPath && frame.budgetExpired()) return;
            int cid = order[c];
            int mid = -1, first = -1, last = -1, n = 0;
            // locate middle hit of the chain
            for (int k = 0; k < hitCount; k++) {
                if (hChain[k] != cid) continue;
                if (first < 0) first = k;
                last = k; n++;
            }
            int idx = 0;
            // Takes the n/2-th hit of the chain in array order; with 5 hits that is the third.
            for (int k = first; k <= last; k++) {
                if (hChain[k] != cid) continue;
                if (idx++ == n / 2) { mid = k; break; }
            }
            if (covered(frame, mid)) continue;
            done++;
            statTries++;
            Result r = tryChain(frame, cid, first, last, mid);
            // Storing the corners makes later chains that fall inside this symbol count as
            // covered.
            if (r != null) { out.add(r); statReads++; found.add(r.corners); }
        }
    }

    void clearFound() { found.clear(); }

    /**
     * Uses the centre of the hit's start pattern, with +0.5 for the pixel centre of the scan line,
     * and tests it against each stored corner quad.
     */
    private boolean covered(FrameContext frame, int hit) {
        boolean horiz = hCombo[hit] < 2;
        float px = horiz ? hOuter[hit] + (hInner[hit] - hOuter[hit]) * 0.5f : hLine[hit] + 0.5f;
        float py = horiz ? hLine[hit] + 0.5f : hOuter[hit] + (hInner[hit] - hOuter[hit]) * 0.5f;
        for (int i = 0; i < found.size(); i++) if (FrameContext.inQuad(found.get(i), 0, px, py, 2)) return true;
        return false;
    }

    private Result tryChain(FrameContext frame, int cid, int first, int last, int seedHit) {
        LumaImage img = frame.image;
        // seed: position and direction from the seed hit
        int combo = hCombo[seedHit];
        boolean horiz = combo < 2;          // hit found on a horizontal scan line
        // Odd combos are reversed hits, whose symbol lies toward decreasing scan coordinate.
        boolean sign = (combo & 1) != 0;
        // u points from the outer edge into the symbol: (1,0) for a forward horizontal hit, (-1,0)
        // for a reversed one, and likewise in y for vertical scans.
        float ux = horiz ? (sign ? -1 : 1) : 0, uy = horiz ? 0 : (sign ? -1 : 1);
        float vx = -uy, vy = ux;            // along the start edge
        float sub0 = hOuter[seedHit];
        float seedW = Math.abs(hInner[seedHit] - sub0);
        // The start pattern is 17 modules wide, so a 34 px seed gives m = 2.
        float m = seedW / 17f;
        float cx = horiz ? sub0 : hLine[seedHit] + 0.5f;
        float cy = horiz ? hLine[seedHit] + 0.5f : sub0;
        // initial edge slope from the first and last hits of the chain
        float slope = 0;
        // Finds the first and last hits of the chain; their displacement gives the starting edge
        // tilt.
        int sA = -1, sB = -1;
        for (int k = first; k <= last; k++) {
            if (hChain[k] != cid) continue;
            if (sA < 0) sA = k;
            sB = k;
        }
        if (sA != sB) {
            float axa = horiz ? hOuter[sA] : hLine[sA] + 0.5f;
            float aya = horiz ? hLine[sA] + 0.5f : hOuter[sA];
            float axb = horiz ? hOuter[sB] : hLine[sB] + 0.5f;
            float ayb = horiz ? hLine[sB] + 0.5f : hOuter[sB];
            // Projects the displacement onto the edge direction v and the normal u. For hits 12 px
            // apart along v with 3 px across, slope = 0.25; it is clamped to ±0.5.
            float dAlong = (axb - axa) * vx + (ayb - aya) * vy;
            float dAcross = (axb - axa) * ux + (ayb - aya) * uy;
            if (Math.abs(dAlong) > 0.5f) {
                slope = Math.max(-0.5f, Math.min(0.5f, dAcross / dAlong));
            }
        }

        // contrast check: quiet zone before the start pattern against its wide bar
        float end0a = 0, end0b = 0;
        int side0a = 0, side0b = 0;
        // Samples 0.4 to 1.6 modules outside the edge (quiet zone) and 1.5 to 6.5 modules inside,
        // which lies within the 8-module wide bar.
        for (float t = -1.6f * m; t <= -0.4f * m; t += 0.5f) {
            end0a += FrameContext.sample(img, cx + t * ux, cy + t * uy); side0a++;
        }
        for (float t = 1.5f * m; t <= 6.5f * m; t += 0.5f) {
            end0b += FrameContext.sample(img, cx + t * ux, cy + t * uy); side0b++;
        }
        float a0 = end0a / Math.max(1, side0a), a1 = end0b / Math.max(1, side0b);
        // The outside mean must exceed the bar mean by at least 25, which also rejects inverted
        // contrast.
        if (a0 - a1 < 25) return reject("contrast");

        // track backward and forward from the seed, then refit the axes to the edge line
        int cap = trackT.length / 2;
        float low = 0, high = 0;
        // The second pass re-tracks along the axes refitted by the first, so the tilt estimate and
        // the centre both settle.
        for (int it = 0; it < 2; it++) {
            int na = track(img, cx, cy, ux, uy, vx, vy, 0, slope, m, a0, a1, -1, trackT, trackS, 0, cap);
            // Backward points fill indices from 0; forward points are appended after them in the
            // same buffers.
            int n = na + track(img, cx, cy, ux, uy, vx, vy, 0, slope, m, a0, a1, 1, trackT, trackS, na, cap);
            if (n < 6) return reject("track short " + n);
            float[] ext = fitLine(trackT, trackS, n);
            if (ext == null) return reject("fit");
            // line: s = intc + grad*t ; origin re-centered on the tracked range
            float intc = ext[0], grad = ext[1], tlo = ext[2], thi = ext[3];
            float nr = (float) Math.hypot(1, grad);
            // The unnormalised fitted edge direction in image coordinates: moving one along t also
            // shifts grad across.
            float dirX = vx + ux * grad, dirY = vy + uy * grad;
            float s0 = (tlo + thi) * 0.5f;
            // Moves the origin onto the fitted line at the middle of the tracked range: c +
            // u*(intc + grad*s0) + v*s0.
            cx += ux * intc + dirX * s0; cy += uy * intc + dirY * s0;
            float nxDir = dirX / nr, nyDir = dirY / nr;
            // Multiplies by the cosine between the old and new normals. The seed width was
            // measured along the scan line, which is longer than the width across a tilted edge;
            // at 30° of tilt, 2.0 becomes about 1.73.
            m *= ux * nyDir + uy * -nxDir;
            // The order matters: ux is replaced first, so vy = ux picks up the new value and v
            // becomes the unit edge direction.
            ux = nyDir; uy = -nxDir; vx = nxDir; vy = ux;
            slope = 0;
            // The tracked t range was in old units along v; multiplying by nr turns it into pixel
            // distances from the new origin.
            low = (tlo - s0) * nr;
            high = (thi - s0) * nr;
        }
        float extent = high - low;
        // An edge shorter than 8 modules is too short to hold rows worth reading.
        if (extent < 8 * m) return reject("extent " + extent + " m " + m);
        // Origin on the start edge, r across into the symbol, b along the edge, t0..t1 the tracked
        // range along b.
        Geo g = new Geo();
        g.ox = cx; g.oy = cy; g.rx = ux; g.ry = uy;
        g.bx = vx; g.by = vy; g.m = m; g.t0 = low; g.t1 = high;
        if (debug) System.err.printf("PDF417 chain at (%.1f,%.1f) dir (%.2f,%.2f) m %.2f extent %.1f..%.1f%n",
                cx, cy, ux, uy, m, low, high);
        return readSymbol(frame, g);
    }

    /**
     * Always returns null, so callers can return its result directly.
     */
    private Result reject(String why) { if (debug) System.err.println("PDF417 reject: " + why); return null; }

    /**
     * Follow the edge along (vx, vy) with a bounded lateral search along (ux, uy).
     * Returns the step count; tt/tss get (along, lateral) pairs from index start.
     */
    private int track(LumaImage img, float cx, float cy, float ux, float uy, float vx, float vy,
                      float lat, float slope, float m, float a0, float a1, int dir, float[] tt, float[] tss, int start, int cap) {
        // Threshold halfway between the quiet-zone and bar means; amp is their contrast.
        float th = (a0 + a1) * 0.5f, amp = a0 - a1;
        // Lateral search half-width: at least 1.6 px, about a module wide.
        float search = Math.max(1.6f, m * 0.9f + 1);
        int bad = 0, badMax = (int) (m * 1.5f + 3);
        float step = dir;
        int n = start;
        float lastT = 0;
        // Steps one pixel at a time along v in direction dir; it stops after 4000 px, at the
        // buffer cap, or after more than badMax consecutive misses.
        for (float t = step; Math.abs(t) < 4000 && n < cap; t += step) {
            // Predicts the lateral position by extrapolating the current slope from the last
            // accepted point.
            float lat0 = lat + (t - lastT) * slope;
            float best = Float.NaN, bestG = 1e9f;
            boolean hav = false; float hs = 0, hss = 0;
            for (float ss = lat0 - search; ss <= lat0 + search + 0.01f; ss += 0.5f) {
                float v = FrameContext.sample(img, cx + t * vx + ss * ux, cy + t * vy + ss * uy);
                // Detects bright-to-dark crossings moving inward along u. Linear interpolation
                // places the crossing: with 150 at 2.0, 50 at 2.5 and a threshold of 100, it lands
                // at 2.25.
                if (hav && hs >= th && v < th) {
                    float cross = hss + (hs - th) * 0.5f / (hs - v);
                    float g = Math.abs(cross - lat0);
                    // Keeps the crossing closest to the prediction.
                    if (g < bestG) { bestG = g; best = cross; }
                }
                hs = v; hss = ss; hav = true;
            }
            if (Float.isNaN(best)) { bad++; if (bad > badMax) break; continue; }
            float lx = cx + t * vx, ly = cy + t * vy;
            float pw = m * 0.3f;
            float bIn = FrameContext.sample(img, lx + (best + 1 + pw) * ux, ly + (best + 1 + pw) * uy);
            float bOut = FrameContext.sample(img, lx + (best - 1 - pw) * ux, ly + (best - 1 - pw) * uy);
            // Confirms the crossing by sampling 1 + 0.3m on each side: outside minus inside must
            // reach 40% of amp, and the inside must read dark.
            if (!(bOut - bIn >= 0.4f * amp && bIn < th)) { bad++; if (bad > badMax) break; continue; }
            tt[n] = t; tss[n] = best;
            int lo = Math.max(start, n - 11);
            // Re-estimates the slope from up to the last 12 accepted points, once at least 5 span
            // more than 3 px in t.
            if (n + 1 - lo >= 5 && Math.abs(tt[n] - tt[lo]) > 3) {
                slope = (tss[n] - tss[lo]) / (tt[n] - tt[lo]);
            }
            n++; bad = 0;
            lastT = t;
            lat = best;
        }
        return n - start;
    }

    /**
     * Least-squares fit of y = a + b*x with trimming. Two passes keep residuals within 1.6 and two
     * more within 0.9. Returns {a, b, min x, max x}, with the x range taken over the points kept
     * after the last pass, or null when fewer than 4 remain.
     */
    private static float[] fitLine(float[] x, float[] y, int n) {
        boolean[] keep = new boolean[n]; java.util.Arrays.fill(keep, true);
        float a = 0, b = 0;
        for (int it = 0; it < 4; it++) {
            double sx = 0, sy = 0, sxx = 0, sxy = 0; int c = 0;
            for (int i = 0; i < n; i++) if (keep[i]) { sx += x[i]; sy += y[i]; sxx += (double) x[i] * x[i]; sxy += (double) x[i] * y[i]; c++; }
            if (c < 4) return null;
            double det = c * sxx - sx * sx;
            // A near-zero determinant means all kept x are equal and the slope is undefined.
            if (Math.abs(det) < 1e-9) return null;
            b = (float) ((c * sxy - sx * sy) / det);
            a = (float) ((sy - b * sx) / c);
            float thr = it < 2 ? 1.6f : 0.9f;
            for (int i = 0; i < n; i++) keep[i] = Math.abs(y[i] - (a + b * x[i])) <= thr;
        }
        float lo = 1e9f, hi = -1e9f; int c = 0;
        for (int i = 0; i < n; i++) if (keep[i]) { c++; if (x[i] < lo) lo = x[i]; if (x[i] > hi) hi = x[i]; }
        if (c < 4) return null;
        return new float[]{a, b, lo, hi};
    }

    /**
     * Builds the prefix sums integral() needs, plus a 64-bin histogram whose 6% quantiles from
     * each end become the dark and bright reference levels. For 200 samples that is 12 at each
     * end.
     */
    private void prepare(LinLine ln) {
        int n = ln.n;
        if (prefixSum.length < n + 2) prefixSum = new float[n + 2];
        prefixSum[0] = 0;
        for (int i = 0; i < n; i++) prefixSum[i + 1] = prefixSum[i] + ln.p[i];
        int[] hist = new int[64];
        float mn = 1e9f, mx = -1e9f;
        for (int i = 0; i < n; i++) { if (ln.p[i] < mn) mn = ln.p[i]; if (ln.p[i] > mx) mx = ln.p[i]; }
        // 63.99 keeps the maximum in bin 63; the floor of 1 on the range avoids division by zero
        // on a flat profile.
        float inv = 63.99f / Math.max(1f, mx - mn);
        for (int i = 0; i < n; i++) hist[(int) ((ln.p[i] - mn) * inv)]++;
        // 6% quantiles from both ends
        int lo = 0, acc = 0;
        while (lo < 64) {
            acc += hist[lo];
            if (acc >= n * 0.06f) break;
            lo++;
        }
        if (lo == 64) lo = 0;
        acc = 0; int hi = 63;
        for (int k = 63; k >= 0; k--) {
            acc += hist[k];
            if (acc >= n * 0.06f) { hi = k; break; }
        }
        // Maps the bin centre back to luminance.
        loLevel = mn + (lo + 0.5f) / inv;
        hiLevel = mn + (hi + 0.5f) / inv;
        // Keeps the levels at least 1 apart so cells() never divides by zero.
        if (hiLevel - loLevel < 1) hiLevel = loLevel + 1;
    }

    /**
     * Cumulative luminance up to position t, with sample u covering [u-0.5, u+0.5). For t = 2.3: s
     * = 2.8, f = 2, giving prefixSum[2] + 0.8*p[2]. Clamped at 0 and at the total.
     */
    private float integral(float t) {
        float s = t + 0.5f;                 // profile index u corresponds to position u - 0.5
        int f = (int) Math.floor(s);
        if (f < 0) return 0;
        if (f >= line.n) return prefixSum[line.n];
        return prefixSum[f] + (s - f) * line.p[f];
    }

    /** Fill 17 cells from an edge-to-edge line via exact profile integrals. */
    private void cells(float eStart, float eEnd, float[] out, int off) {
        // Module width in samples; each cell is the exact mean of the profile over its interval.
        float m = (eEnd - eStart) / 17f;
        float prev = integral(eStart);
        for (int i = 0; i < 17; i++) {
            float cur = integral(eStart + (i + 1) * m);
            float lum = (cur - prev) / m;
            // Darkness is 0 at hiLevel and 1 at loLevel, clamped to -0.3..1.3. With hi 200 and lo
            // 40, a mean of 120 gives 0.5.
            out[off + i] = Math.max(-0.3f, Math.min(1.3f, (hiLevel - lum) / (hiLevel - loLevel)));
            prev = cur;
        }
    }

    /** Nearest rising edge within tol, or -1. */
    private int nearestRise(float pos, float tol) {
        int lo = 0, hi = line.ne;
        // Binary search for the first edge at or above pos - tol; this needs line.e in ascending
        // order.
        while (lo < hi) { int mid = (lo + hi) >>> 1; if (line.e[mid] < pos - tol) lo = mid + 1; else hi = mid; }
        int best = -1; float bg = tol;
        for (int k = lo; k < line.ne && line.e[k] <= pos + tol; k++) {
            if (!line.isBarStart(k)) continue;
            float g = Math.abs(line.e[k] - pos);
            // Uses <=, so on equal distance the later edge wins.
            if (g <= bg) { bg = g; best = k; }
        }
        return best;
    }

    /**
     * Samples a profile at HS steps from leadIn modules before the point to len + 2 modules past
     * it, then sets levels and finds edges. Returns false when the line is cut short or has fewer
     * than 8 edges.
     */
    private boolean sampleLine(LumaImage img, float cx, float cy, float ux, float uy,
                               float m, float leadIn, float len, int skipBudget, float flatF) {
        float aX = ux - shear * uy, aY = uy + shear * ux;   // along axis carrying the sheared rows
        float x0 = cx - leadIn * m * aX, y0 = cy - leadIn * m * aY;
        float span = (leadIn + len + 2) * m;
        int n = (int) (span / HS);
        line.sample(img, x0, y0, HS * aX, HS * aY, n + 2, -uy, ux, skipBudget, flatF);
        // Fails when LinLine reports a nonzero skip or delivers fewer than n + 1 samples.
        if (line.skip != 0 || line.n < n + 1) return false;
        prepare(line);
        // The edge threshold is 14% of the level range, and at least 6.
        line.findEdges(Math.max(6, (hiLevel - loLevel) * 0.14f));
        return line.ne >= 8;
    }

    /**
     * Expected darkness for the 17 cells of each of the 2787 codewords (3 clusters of 929),
     * blurred so that each cell keeps 1 - 2a and gains a from each neighbour. With a = 0.12, a
     * lone bar module reads 0.76 and each neighbour 0.12. The space before a codeword counts as 0
     * and the bar after it as 1.
     */
    private void setBlur(float a) {
        // A table built for nearly the same blur (within 0.004) is kept as it is.
        if (blurTable != null && Math.abs(a - blurAmount) < 0.004f) return;
        blurAmount = a;
        if (blurTable == null) blurTable = new float[2787 * 17];
        for (int c = 0; c < 2787; c++) {
            int b = c * 17;
            for (int i = 0; i < 17; i++) {
                float ll = i == 0 ? 0 : Pdf417Core.PATF[b + i - 1];
                float rr = i == 16 ? 1 : Pdf417Core.PATF[b + i + 1];
                blurTable[b + i] = Pdf417Core.PATF[b + i] * (1 - 2 * a) + (ll + rr) * a;
            }
        }
    }

    /**
     * Sum of squared differences between 17 cells and a codeword's blurred ideal.
     */
    private float cost(float[] v, int off, int code) {
        int b = code * 17; float d = 0;
        for (int i = 0; i < 17; i++) { float x = v[off + i] - blurTable[b + i]; d += x * x; }
        return d;
    }

    /** Best match including exact-pattern fast path; optional cluster restriction (cl or -1). */
    private int best(float[] v, int off, int cl) {
        int bits = 0;
        // Thresholds the cells at 0.5 into a 17-bit key, with the first cell as the most
        // significant bit.
        for (int i = 0; i < 17; i++) bits = (bits << 1) | (v[off + i] > 0.5f ? 1 : 0);
        // LUT holds codeword + 1, so 0 means no exact pattern.
        int code = Pdf417Core.LUT[bits] - 1;
        if (code >= 0 && (cl < 0 || code / 929 == cl)) {
            float c = cost(v, off, code);
            // An exact pattern with low blurred cost is accepted without a search. Its second cost
            // is set to 2.5, which windowVote treats as full confidence.
            if (c <= FAST_COST) { matchResult[0] = c; matchResult[1] = 2.5f; return code; }
        }
        int lo = cl < 0 ? 0 : cl * 929, hi = cl < 0 ? 2787 : lo + 929;
        float c1 = 1e9f, c2 = 1e9f; int best = -1;
        for (int c = lo; c < hi; c++) {
            int b = c * 17; float d = 0;
            for (int i = 0; i < 17; i++) {
                float x = v[off + i] - blurTable[b + i]; d += x * x;
                // Stops summing once the partial cost reaches the current second best, since such
                // a codeword can no longer change the top two.
                if (d >= c2) break;
            }
            if (d < c1) { c2 = c1; c1 = d; best = c; }
            else if (d < c2) c2 = d;
        }
        matchResult[0] = c1; matchResult[1] = c2;
        return best;
    }

    /** Read a codeword of any cluster starting near eStart; -1 when the match is poor. */
    private int riAt(float eStart, float m) {
        // Snaps the window start to a rising edge within 0.75 module; m here is in samples.
        int e2 = nearestRise(eStart, 0.75f * m);
        float[] cands = {e2 >= 0 ? line.e[e2] : eStart, eStart};
        float bc = 1e9f; int bv = -1;
        // When the snapped edge is more than 0.2 module from the nominal start, both starts are
        // tried.
        for (int z = 0, nz = (e2 >= 0 && Math.abs(line.e[e2] - eStart) > 0.2f * m) ? 2 : 1; z < nz; z++) {
            float s = cands[z];
            cells(s, s + 17 * m, tmpCells, 0);
            int c = best(tmpCells, 0, -1);
            if (c >= 0 && matchResult[0] < bc) { bc = matchResult[0]; bv = c; }
        }
        // Accepts only a best cost of 0.6 or less; otherwise -1.
        return bc <= 0.6f ? bv : -1;
    }

    /** Read all cells of one sheared line with per-cell phase correction. */
    private void alignedLine(float e0, float m0, float m17, float span, int n, int cl,
                             float[] cellOut, float[] costOut) {
        // Window c starts (c+1)*17 modules after the start pattern edge e0, so window 0 is the
        // left row indicator. Each window is predicted from the previous chosen edge, so local
        // drift carries forward.
        float edge = e0, lastEdge = 0;
        for (int c = 0; c < n; c++) {
            float t17 = (c + 1) * 17f;
            // The module size is interpolated linearly from m0 to m17 by position across the span,
            // taken at window centres. With m0 4, m17 5 and span 120, window 0 steps by 4.07 and
            // reads with 4.21.
            float prevF = Math.min(1f, (lastEdge + 8.5f) / span);
            float curF = Math.min(1f, (t17 + 8.5f) / span);
            float m = m0 + (m17 - m0) * prevF;
            float x = edge + (t17 - lastEdge) * m;
            float mCur = m0 + (m17 - m0) * curF;
            int e2 = nearestRise(x, 0.75f * m);
            float[] cands = new float[2];
            int nc = 0;
            // Candidates are the nearest rising edge and, when it is missing or more than 0.2
            // module off, the predicted position.
            if (e2 >= 0) cands[nc++] = line.e[e2];
            if (e2 < 0 || Math.abs(line.e[e2] - x) > 0.2f * m) cands[nc++] = x;
            edge = x;
            boolean exact = false;
            float bc = 1e9f;
            for (int z = 0; z < nc; z++) {
                float s = cands[z];
                cells(s, s + mCur * 17, tmpCells, 0);
                int code = best(tmpCells, 0, cl);
                float c2 = code < 0 ? 1e9f : matchResult[0];
                if (dbgAlign && c < 2) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < 17; i++) sb.append(tmpCells[i] > 0.5f ? '#' : '.');
                    System.err.printf("    win %d cand %.1f (x %.1f, e %d) cl %d: %s ix %d cost %.2f%n",
                            c, cands[z], x, e2, cl, sb, code, c2);
                }
                if (c2 < bc) {
                    edge = cands[z];
                    // exact records that the chosen start is a detected edge, which allows the
                    // early exit below.
                    exact = e2 >= 0 && edge == line.e[e2];
                    System.arraycopy(tmpCells, 0, cellOut, c * 17, 17);
                    bc = c2;
                }
                if (bc <= GOOD_COST && exact) break;
            }
            // When neither start matched well, windows shifted by ±0.5 and ±0.25 module are tried,
            // each with a 0.1 penalty.
            if (bc > 1.3f) {
                // no good match at the edge: try shifted windows
                for (float sh : new float[]{-0.5f, 0.5f, -0.25f, 0.25f}) {
                    float s = x + sh * m;
                    cells(s, s + mCur * 17, tmpCells, 0);
                    int code = best(tmpCells, 0, cl);
                    float c2 = code < 0 ? 1e9f : matchResult[0] + 0.1f;
                    if (c2 < bc) { System.arraycopy(tmpCells, 0, cellOut, c * 17, 17); edge = s; bc = c2; }
                }
            }
            costOut[c] = bc;
            lastEdge = t17;
        }
    }

    /** Row indicator readings along an edge, grouped into rows and fitted to a row spacing. */
    private static final class Sweep {
        /**
         * Row r is centred at offset + rowSpacing*(r + 0.5) along the edge; the spacing may be
         * negative.
         */
        float rowSpacing, offset;
        boolean ok;
        int count, nrow;
        /**
         * Per-reading codeword (0..2786) or -1 for no reading, with its along-edge position in t.
         */
        int[] idx = new int[4096];
        float[] t = new float[4096];
        /**
         * Counts adjacent pairs of equal valid readings; used to compare shear settings.
         */
        int stability() {
            int s = 0;
            for (int k = 1; k < count; k++) if (idx[k] >= 0 && idx[k] == idx[k - 1]) s++;
            return s;
        }
        /**
         * Readings beyond 4096 are dropped.
         */
        void add(float tv, int rowIdx) { if (count < idx.length) { t[count] = tv; idx[count++] = rowIdx; } }
        // group consecutive equal readings into per-row records
        int[] rowId = new int[1], rowCluster = new int[1], val = new int[1], len = new int[1];
        float[] rowCenter = new float[1];
        boolean[] inlier = new boolean[1];
        void rows() {
            int[] rId = new int[count + 1], rCl = new int[count + 1], rV = new int[count + 1], rLen = new int[count + 1];
            float[] rC = new float[count + 1];
            nrow = 0;
            for (int k = 0; k < count;) {
                if (idx[k] < 0) { k++; continue; }
                int h = k + 1;
                while (h < count && idx[h] == idx[k]) h++;
                // bridge single missing readings between same-value runs
                while (h + 1 < count && idx[h] < 0 && idx[h + 1] == idx[k]) {
                    int h2 = h + 2;
                    while (h2 < count && idx[h2] == idx[k]) h2++;
                    h = h2;
                }
                int n = 0;
                for (int q = k; q < h; q++) if (idx[q] == idx[k]) n++;
                // Runs with fewer than two readings are dropped.
                if (n < 2) { k = h; continue; }         // skip brief flicker hits
                // Cluster codeword / 929; row id (v/30)*3 + cluster. For example, codeword 1000
                // gives cluster 1 and v 71, so row id 2*3 + 1 = 7.
                int code = idx[k], cl = code / 929, v = code % 929, rid = (v / 30) * 3 + cl;
                rId[nrow] = rid; rCl[nrow] = cl; rV[nrow] = v; rLen[nrow] = n;
                // Row centre is the midpoint of the first and last positions of the run.
                rC[nrow] = (t[k] + t[h - 1]) * 0.5f; nrow++;
                k = h;
            }
            rowId = rId; rowCluster = rCl; val = rV; len = rLen; rowCenter = rC;
        }

        // fit row spacing/offset (row id -> center), inliers only
        void fit() {
            ok = false;
            inlier = new boolean[nrow];
            if (nrow < 2) return;
            float bestH = 0, bestOff = 0; int bestScore = -1;
            for (int a = 0; a < nrow; a++) for (int b = a + 1; b < nrow; b++) {
                if (rowId[b] == rowId[a]) continue;
                float h = (rowCenter[b] - rowCenter[a]) / (rowId[b] - rowId[a]);
                if (Math.abs(h) < 2 || Math.abs(h) > 80) continue;
                float off = rowCenter[a] - h * (rowId[a] + 0.5f);
                int score = 0;
                for (int r = 0; r < nrow; r++) {
                    float err = rowCenter[r] - (off + h * (rowId[r] + 0.5f));
                    if (Math.abs(err) <= Math.abs(h) * 0.3f + 0.8f) score += len[r];
                }
                if (score > bestScore) { bestScore = score; bestH = h; bestOff = off; }
            }
            if (bestScore < 0) return;
            float h = bestH, off = bestOff;
            double sx = 0, sy = 0, sxx = 0, sxy = 0; int cnt = 0;
            for (int r = 0; r < nrow; r++) {
                float c = rowCenter[r] - (off + h * (rowId[r] + 0.5f));
                inlier[r] = Math.abs(c) <= Math.abs(h) * 0.3f + 0.8f;
                if (inlier[r]) { double x = rowId[r] + 0.5; sx += x; sy += rowCenter[r]; sxx += x * x; sxy += x * rowCenter[r]; cnt++; }
            }
            if (cnt >= 3) {
                double det = cnt * sxx - sx * sx;
                if (Math.abs(det) > 1e-6) {
                    h = (float) ((cnt * sxy - sx * sy) / det);
                    off = (float) ((sy - h * sx) / cnt);
                }
            }
            rowSpacing = h; offset = off;
            // Needs at least two inliers and a spacing of at least 2.
            ok = cnt >= 2 && Math.abs(h) >= 2;
        }
    }

    /** Left row-indicator sweep over the tracked extent of the start edge. */
    private Sweep leftSweep(LumaImage img, Geo g, float m) {
        Sweep sw = new Sweep();
        for (float t = g.t0 + 0.5f; t <= g.t1 - 0.5f; t += 1f) {
            int ind = -1;
            float ox = g.ox + t * g.bx, oy = g.oy + t * g.by;
            if (sampleLine(img, ox, oy, g.rx, g.ry, m, 2f, 36f, 3, 0.7f)) {
                float mm = m / HS;   // module size in samples
                // The lead-in of 2 modules places the start pattern about 2 modules into the
                // profile.
                float s = 2 * mm;
                // first rising edge near the expected start pattern
                {
                    int e2 = nearestRise(s, 0.9f * mm);
                    if (e2 >= 0) s = line.e[e2];
                }
                // The row indicator begins 17 modules after the start pattern edge.
                ind = riAt(s + 17 * mm, mm);
            }
            sw.add(t, ind);
        }
        return sw;
    }

    /** Row count, column count and error-correction level voted from the indicator readings. */
    private int[] params(Sweep sw) {
        // Needs at least two grouped rows and a valid spacing fit before any vote.
        sw.rows(); if (sw.nrow < 2) return null;
        sw.fit(); if (!sw.ok) return null;
        int[] cRows = new int[32], cEcl = new int[10], cCols = new int[32], cRowRem = new int[3];
        int n0 = 0, n1 = 0, n2 = 0;
        for (int r = 0; r < sw.nrow; r++) {
            if (!sw.inlier[r]) continue;
            // Only inlier rows vote, each weighted by its run length. Cluster 0 carries the row
            // count / 3, cluster 1 the level times 3 plus the row remainder, and cluster 2 the
            // column count minus 1, in v modulo 30.
            int v = sw.val[r] % 30, l = sw.len[r];
            if (sw.rowCluster[r] == 0) { cRows[v] += l; n0++; }
            else if (sw.rowCluster[r] == 1) { if (v / 3 <= 8) cEcl[v / 3] += l; cRowRem[v % 3] += l; n1++; }
            else { cCols[v] += l; n2++; }
        }
        // Requires readings from all three clusters.
        if (n0 == 0 || n1 == 0 || n2 == 0) return null;
        // For example, a row vote of 9 and a remainder vote of 2 give 9 * 3 + 2 + 1 = 30 rows.
        int rows = argmax(cRows, 32) * 3 + argmax(cRowRem, 3) + 1;
        int cols = argmax(cCols, 30) + 1;
        int ecl = argmax(cEcl, 9);
        if (rows < 3 || rows > 90 || cols < 1 || cols > 30 || ecl > 8) return null;
        // At most 928 codewords, and the 2 << ecl error-correction words plus 2 must fit. Level 2
        // needs 8, so at least 10 codewords.
        if (rows * cols > 928 || (2 << ecl) + 2 > rows * cols) return null;
        return new int[]{rows, cols, ecl};
    }

    /** Read a symbol from a sized seed geometry. */
    private Result readSymbol(FrameContext frame, Geo g) {
        LumaImage img = frame.image;
        float m = g.m;
        // A default blur for indicator reading; readRows later replaces it with a measured one.
        setBlur(0.12f);
        int extent = Math.max(1, (int) (g.t1 - g.t0));
        Sweep sw = null; int[] prm = null;
        float shear0 = 0;
        boolean settled = false;
        // coarse left indicator sweep, correcting the shear until the row frame meets the edge start
        for (int refine = 0; refine < 4; refine++) {
            shear = shear0;
            sw = leftSweep(img, g, m);
            if ((prm = params(sw)) == null) break;
            // Offset between the tracked edge start and where the fitted row frame begins.
            double shiftT = g.t0 - sw.offset;
            if (debug) System.err.printf("PDF417 shear try %.3f: off %.2f vs edge %.2f h %.2f%n",
                    shear0, sw.offset, g.t0, sw.rowSpacing);
            // Settled when the gap is under 0.3 rows or 1.5 px.
            if (Math.abs(shiftT) <= Math.abs(sw.rowSpacing) * 0.3 || Math.abs(shiftT) <= 1.5) {
                settled = true; break;
            }
            // The indicator centre lies about 25.5 modules from the edge, so the gap divided by
            // that distance is the shear correction. A 6 px gap at m = 2 gives 0.118.
            shear0 -= (float) (shiftT / (m * 25.5));
            if (Math.abs(shear0) > 0.7f) break;
        }
        // shear didn't settle: pick the shear with the most stable indicator readings
        if (!settled) {
            int bestS = -1; float bestA = 0;
            for (float a : new float[]{0, 0.1f, -0.1f, 0.2f, -0.2f, 0.3f, -0.3f, 0.4f, -0.4f}) {
                shear = a;
                Sweep sw2 = leftSweep(img, g, m);
                int sce = sw2.stability();
                // Strictly greater, so ties keep the earlier setting, the one closer to zero
                // shear.
                if (sce > bestS) { bestS = sce; bestA = a; sw = sw2; }
            }
            shear = bestA;
            if ((prm = params(sw)) == null) return reject("RI params");
        }
        if (debug) System.err.printf("PDF417 shear %.3f settled %b%n", shear, settled);
        if (debug && Boolean.getBoolean("pdf.rows")) for (int i = 0; i < sw.nrow; i++)
            System.err.printf("  sweep row id %d (cl %d val %d) len %d at %.1f inlier %b%n",
                    sw.rowId[i], sw.rowCluster[i], sw.val[i], sw.len[i], sw.rowCenter[i], sw.inlier[i]);
        int rows = prm[0], cols = prm[1], ecl = prm[2];
        float h = sw.rowSpacing, rowOff = sw.offset;
        float extentLen = g.t1 - g.t0;
        if (debug) System.err.printf("PDF417 RI: R %d C %d ecl %d row h %.2f off %.2f (rows seen %d) span %.1f t0 %.1f ext-h %.2f%n",
                rows, cols, ecl, h, rowOff, sw.nrow, extentLen, g.t0, extentLen / rows);
        // The row spacing must be at least 2, and the edge length must lie between 0.6 and 1.5
        // times rows*h (+4). With 30 rows and h 6 that is 108 to 274 px.
        if (h < 2 || extentLen < 0.6f * rows * h || extentLen > rows * 1.5f * h + 4)
            return reject("extent vs rows " + extentLen + " / " + rows * h);

        // right edge search; null when the stop pattern is not found
        Right ri = findRight(img, g, rows, cols, h, rowOff);
        return readRows(frame, g, ri, rows, cols, ecl, h, rowOff);
    }

    private static int argmax(int[] a, int n) { int jj = 0; for (int i = 1; i < n; i++) if (a[i] > a[jj]) jj = i; return jj; }

    /** Follow the right edge stop pattern, collecting row indicator readings to fit its geometry. */
    private Right trackRight(LumaImage img, Geo g, Right r, int rows, int cols, float m, float t0) {
        int cap = trackT.length / 2;
        Sweep rows2 = new Sweep();
        float[] ts = new float[4096], as = new float[4096];   // along positions, edge positions
        float[] steps = new float[1024]; int nStep = 0;
        int n = 0;
        for (int dir = -1; dir <= 1; dir += 2) {
            int miss = 0, mmax = (int) (m * 1.5f + 4);
            int start = n;
            float step = dir, lastT = 0, lastS = 0, grad = 0;
            for (float t = step; Math.abs(t) < 3000 && n < 4095; t += step) {
                // Predicted lateral position of the stop pattern end, extrapolated from the last
                // hit by the local gradient.
                float expS = lastS + (t - lastT) * grad;
                // The sampled window starts 39 modules before the predicted stop end and covers 42
                // modules, enough for the right indicator and the 18-module stop.
                float edge = expS - 39 * m;
                int total = (int) (42 * m / HS);
                float aX = r.dirX - shear * r.dirY, aY = r.dirY + shear * r.dirX;
                line.sample(img, r.anchorX + r.stepX * t + edge * aX, r.anchorY + r.stepY * t + edge * aY, HS * aX, HS * aY, total + 2, -r.dirY, r.dirX, 3, 0.7f);
                float eRise = 0; boolean hit = false; int ri = -1;
                if (line.skip == 0 && line.n >= total + 1) {
                    prepare(line);
                    line.findEdges(Math.max(6, (hiLevel - loLevel) * 0.14f));
                    float aExp = (expS - edge) / HS;
                    int bb = -1; float bg = 9f;
                    for (int e3 = 0; e3 + 9 < line.ne; e3++) {
                        if (!line.isBarStart(e3)) continue;
                        // The stop pattern's last edge must lie within 1.3 modules plus 1.5
                        // samples of the prediction.
                        if (Math.abs(line.e[e3 + 9] - aExp) > 1.3f * m / HS + 1.5f) continue;
                        float p = patErr(line.e, e3, EX_STOP);
                        if (p < bg) { bg = p; bb = e3; }
                    }
                    if (bb >= 0 && bg <= 0.55f) {
                        hit = true;
                        eRise = edge + line.e[bb + 9] * HS;
                        // The stop pattern spans 18 modules, so this gives the local module size
                        // in samples.
                        float stp = (line.e[bb + 9] - line.e[bb]) / 18f;
                        steps[nStep & 1023] = HS * stp;
                        // The right row indicator is read 17 modules before the stop pattern
                        // starts.
                        ri = riAt(line.e[bb] - 17 * stp, stp);
                        nStep++;
                    }
                }
                if (!hit) { miss++; if (miss > mmax) break; continue; }
                miss = 0;
                // Along positions are shifted by shear*eRise so they share a frame with the left
                // edge's row positions.
                ts[n] = t + shear * eRise; as[n] = eRise;
                rows2.add(t + shear * eRise, ri);
                int nextN = n + 1;
                // local slope over the trailing samples of this direction
                int lo = Math.max(start, n - 11);
                // Local edge gradient over up to the last 12 hits of this direction.
                if (nextN - lo >= 5 && Math.abs(ts[n] - ts[lo]) > 3) grad = (as[n] - as[lo]) / (ts[n] - ts[lo]);
                n = nextN;
                lastT = t; lastS = eRise;
            }
        }
        if (n < 6) return null;
        if (debug) {
            int withRi = 0; for (int i = 0; i < rows2.count; i++) if (rows2.idx[i] >= 0) withRi++;
            System.err.printf("PDF417 right track: %d steps, %d with indicator%n", n, withRi);
        }
        float[] ab = fitLine(ts, as, n);
        if (ab == null) return null;
        r.edgeIntercept = ab[0]; r.edgeGradient = ab[1]; r.trackStart = ab[2]; r.trackEnd = ab[3];
        int nm = Math.min(nStep, 1024);
        float[] sortedSteps = Arrays.copyOf(steps, nm);
        Arrays.sort(sortedSteps);
        // Median of up to the last 1024 stop module sizes, in pixels; 0 when none were measured.
        r.mpx = nm > 0 ? sortedSteps[nm / 2] : 0;
        // sort by along coordinate, fit rows
        final float[] srt = rows2.t;
        Integer[] ordObj = new Integer[rows2.count];
        for (int i = 0; i < ordObj.length; i++) ordObj[i] = i;
        // Backward readings were stored in decreasing t, so they are sorted before grouping into
        // rows.
        java.util.Arrays.sort(ordObj, (aa, bb) -> Float.compare(srt[aa], srt[bb]));
        Sweep s2 = new Sweep();
        for (int k = 0; k < rows2.count; k++) s2.add(rows2.t[ordObj[k]], rows2.idx[ordObj[k]]);
        s2.rows(); s2.fit();
        // The right row frame is used only when at least three rows were seen.
        r.rowsOk = s2.ok && s2.nrow >= 3;
        if (r.rowsOk) { r.rowSpacing = s2.rowSpacing; r.rowOffset = s2.offset; }
        if (debug) System.err.printf("PDF417 right edge: a %.2f g %.3f t %.1f..%.1f, rows seen %d ok %b h %.2f off %.2f%n",
                r.edgeIntercept, r.edgeGradient, r.trackStart, r.trackEnd, s2.nrow, r.rowsOk, s2.rowSpacing, s2.offset);
        return r;
    }

    /** Search for the right stop pattern along plausible right-edge positions. */
    private Right findRight(LumaImage img, Geo g, int rows, int cols, float h, float rowOff) {
        float m = g.m;
        // expected stop pattern end (modules, pixels from the origin) and search band
        float modules = (cols + 3) * 17 + 18;
        float stopEnd = modules * m;
        float slopTol = modules * 0.14f * m + 6;      // edge alignment tolerance (px)
        float perpTol = modules * 0.07f * m + 8;      // band extension along the edge (px)
        // The search band covers both the tracked edge and the row frame, widened by perpTol.
        float a0 = Math.min(g.t0, rowOff) - perpTol, a1 = Math.max(g.t1, rowOff + rows * h) + perpTol;
        // Steps along the edge by about a third of a row, kept within 1 to 3 px.
        float step = Math.max(1f, Math.min(3f, h / 3f));
        int skip = Math.max(1, Math.min(5, Math.round(0.34f * h)));
        // Each line samples from 21.5 modules plus the tolerance before the expected stop end,
        // over 25 modules plus twice the tolerance.
        float off = stopEnd - 21.5f * m - slopTol;
        float span = 25f * m + 2 * slopTol;
        int nb = (int) (span / HS) + 2;
        float[] hitT = new float[(int) ((a1 - a0) / step) + 2];
        float[] hitE = new float[hitT.length];
        int nh = 0;
        for (float t = a0; t <= a1; t += step) {
            float ox = g.ox + t * g.bx, oy = g.oy + t * g.by;
            float aX = g.rx - shear * g.ry, aY = g.ry + shear * g.rx;
            line.sample(img, ox + off * aX, oy + off * aY, HS * aX, HS * aY, nb, -g.ry, g.rx, skip, 0.8f);
            if (line.n < 60) continue;
            prepare(line);
            line.findEdges(Math.max(6, (hiLevel - loLevel) * 0.14f));
            // best stop pattern whose end lies near the expected position
            float ext2 = 0; float be0 = 9f;
            for (int e3 = 0; e3 + 9 < line.ne; e3++) {
                if (!line.isBarStart(e3)) continue;
                float p = patErr(line.e, e3, EX_STOP);
                if (p > 0.5f) continue;
                // Lateral position of this candidate's stop end, measured from the origin along
                // the sheared axis.
                float er = off + (line.skip + line.e[e3 + 9]) * HS;
                if (Math.abs(er - stopEnd) > slopTol) continue;
                if (p < be0) { be0 = p; ext2 = er; }
            }
            if (be0 < 9f && nh < hitT.length) { hitT[nh] = t; hitE[nh] = ext2; nh++; }
        }
        if (nh < 3) return null;
        // longest contiguous run of hits
        int best0 = 0, bestLen = 0, i0 = 0;
        // Splits the hits into runs wherever the gap exceeds 2.5 steps; the i == nh pass closes
        // the last run.
        for (int i = 1; i <= nh; i++) {
            if (i == nh || hitT[i] - hitT[i - 1] > 2.5f * step) {
                if (i - i0 > bestLen) { bestLen = i - i0; best0 = i0; }
                i0 = i;
            }
        }
        if (bestLen < 3) return null;
        // The middle hit of the longest run becomes the anchor for trackRight.
        int mid = best0 + bestLen / 2;
        float bestT = hitT[mid];

        Right r = new Right();
        r.dirX = g.rx; r.dirY = g.ry; r.stepX = g.bx; r.stepY = g.by;
        r.anchorX = g.ox + bestT * g.bx + hitE[mid] * (g.rx - shear * g.ry);
        r.anchorY = g.oy + bestT * g.by + hitE[mid] * (g.ry + shear * g.rx);
        return trackRight(img, g, r, rows, cols, m, bestT);
    }

    /** Read all codeword rows, vote the codewords and decode them. */
    private Result readRows(FrameContext frame, Geo g, Right rt, int rows, int cols, int ecl,
                            float h, float rowOff) {
        LumaImage img = frame.image;
        float m = g.m;
        // full means a right edge was found. Each row line then runs edge to edge; otherwise it
        // keeps the left geometry and stops after the last data codeword.
        boolean full = rt != null;
        // With a right edge the line reaches the stop end; without one it spans the start pattern,
        // left indicator and data codewords plus 1 module. With 5 columns that is 154 versus 120
        // modules.
        float span = full
                ? ((cols + 3) * 17 + 18)
                : ((cols + 2) * 17 + 1);
        float rH = h, rOff = rowOff;
        if (full) {
            // Uses the right edge's own row frame only when its spacing is within 35% of the left
            // one.
            if (rt.rowsOk && Math.abs(rt.rowSpacing / h - 1) < 0.35f) {
                rH = rt.rowSpacing; rOff = rt.rowOffset;
            } else {
                // fallback: scale the left row frame to the tracked right edge
                float f = (rt.trackEnd - rt.trackStart) / (g.t1 - g.t0);
                float t0 = (g.t0 + g.t1) * 0.5f;
                rOff = (rt.trackStart + rt.trackEnd) * 0.5f + (rowOff - t0) * f;
                rH = h * f;
            }
        }
        // Saved because the row loop overwrites shear for each line.
        float shear0 = shear;
        float[][][] rowLines = new float[rows][][];
        float[] lineFracs = {0, -0.2f, 0.2f, -0.1f, 0.1f};   // sampled line positions within a row
        // blur estimate: match the start pattern on three rows against blurred ideals
        int startBits = 130728;   // start pattern, one bit per module
        float[] blurs = new float[3];
        int nBlur = 0;
        for (int k = 0; k < 3; k++) {
            float blur = 0.1f;
            // Samples rows at 1/6, 1/2 and 5/6 of the height; with 30 rows the first is row 5.
            float ro = rowOff + (Math.min(rows - 1, (int) ((k + 0.5f) * rows / 3.0f)) + 0.5f) * h;
            float ox = g.ox + ro * g.bx, oy = g.oy + ro * g.by;
            int skl = Math.max(1, Math.min(5, Math.round(h * 0.34f)));
            if (!sampleLine(img, ox, oy, g.rx, g.ry, m, 2f, 36f, skl, 0.8f)) continue;
            float mm = m / HS;
            float s = mm * 2;
            int e2 = nearestRise(s, mm * 0.9f);
            if (e2 >= 0) s = line.e[e2];
            cells(s, s + mm * 17, tmpCells, 0);
            float bb = 1e9f;
            // Tries blurs from 0 to 0.36 in steps of 0.03, with the same neighbour model as
            // setBlur.
            for (float a2 = 0; a2 <= 0.36f; a2 += 0.03f) {
                float d0 = 0;
                for (int i = 0; i < 17; i++) {
                    // Shift binds tighter than &, so bit 16 - i of startBits is cell i.
                    float w = i == 0 ? 0 : startBits >> 17 - i & 1;
                    float w2 = i == 16 ? 1 : startBits >> 15 - i & 1;
                    float ideal = (startBits >> 16 - i & 1) * (1 - 2 * a2) + (w + w2) * a2;
                    d0 += (tmpCells[i] - ideal) * (tmpCells[i] - ideal);
                }
                if (d0 < bb) { bb = d0; blur = a2; }
            }
            blurs[nBlur++] = blur;
        }
        float blurA;
        if (nBlur > 0) {
            Arrays.sort(blurs, 0, nBlur);
            // The median of the measured blurs, or 0.12 when no line could be sampled.
            blurA = blurs[nBlur / 2];
        } else {
            blurA = 0.12f;
        }
        setBlur(Math.max(0.03f, blurA));
        if (debug) System.err.printf("PDF417 blur a %.2f%n", blurA);

        // sample up to three lines per row
        float[][] rowCosts = new float[rows][];
        for (int rIdx = 0; rIdx < rows; rIdx++) {
            // Windows per row: left indicator, cols data codewords, right indicator.
            int nc = cols + 2;
            float[][] got = new float[3][];
            float[] costs = new float[nc * 3];
            int nGot = 0;
            // Tries up to five line positions within the row until three lines are read.
            for (int li = 0; li < 5 && nGot < 3; li++) {
                float fr = rIdx + 0.5f + lineFracs[li];
                float ro = rowOff + fr * h;
                float px = g.ox + ro * g.bx, py = g.oy + ro * g.by;
                // Edge-to-edge lines need no shear, since both ends are already on the fitted
                // edges.
                shear = full ? 0 : shear0;
                float dirX, dirY, mRow;
                if (full) {
                    // line from the left edge point to the matching right edge point
                    float rt0 = rOff + fr * rH;
                    // Right edge point at the same row fraction: anchor + intercept*dir + t*(step
                    // + gradient*dir).
                    float ex = rt.anchorX + rt.edgeIntercept * rt.dirX + (rt.stepX + rt.edgeGradient * rt.dirX) * rt0;
                    float ey = rt.anchorY + rt.edgeIntercept * rt.dirY + (rt.stepY + rt.edgeGradient * rt.dirY) * rt0;
                    float dx = ex - px, dy = ey - py;
                    float dist = (float) Math.hypot(dx, dy);
                    if (dist < 10) continue;
                    // Module size along this line comes from its length divided by the span in
                    // modules.
                    mRow = dist / span; dirX = dx / dist; dirY = dy / dist;
                } else {
                    dirX = g.rx; dirY = g.ry; mRow = m;
                }
                int skl = Math.max(1, Math.min(5, Math.round(h * 0.34f)));
                if (!sampleLine(img, px, py, dirX, dirY, mRow, 2f, span, skl, 0.8f)) {
                    if (debug) System.err.printf("  row %d line %d: sample failed (n %d skip %d ne %d) from (%.1f,%.1f) dir (%.3f,%.3f) m %.2f%n",
                            rIdx, li, line.n, line.skip, line.ne, px, py, dirX, dirY, mRow);
                    continue;
                }
                float mm = mRow / HS;
                float expected = mm * 2;
                int e2 = nearestRise(expected, mm * 0.9f);
                float start = e2 >= 0 ? line.e[e2] : expected;
                float[] cellsOut = new float[nc * 17];
                float[] costOut = new float[nc];
                float m0, m17;
                if (full) {
                    // Left and right module sizes are corrected by the cosine between the row line
                    // and each edge's normal, clamped at 0.6. (rdx, rdy) is perpendicular to the
                    // fitted right edge.
                    float cosL = Math.max(0.6f, g.rx * dirX + g.ry * dirY);
                    m0 = g.m / cosL / HS;
                    if (rt.mpx > 0) {
                        float rdx = rt.dirX - rt.edgeGradient * rt.stepX, rdy = rt.dirY - rt.edgeGradient * rt.stepY;
                        float cosR = Math.max(0.6f, (rdx * dirX + rdy * dirY) / (float) Math.hypot(rdx, rdy));
                        m17 = rt.mpx / cosR / HS;
                    } else {
                        m17 = mm;
                    }
                } else {
                    m17 = mm; m0 = mm;
                }
                int e3 = nearestRise(start + m0 * 17, m0 * 0.9f);
                // Refines the left module size from the rise that begins the left indicator, 17
                // modules after the start.
                if (e3 >= 0) m0 = (line.e[e3] - start) / 17f;
                float mEnd = m17;
                if (full) {
                    // module size from the stop pattern near its expected place
                    float stopPos = start + span * mm;
                    for (int k = 0; k + 9 < line.ne; k++) {
                        if (!line.isBarStart(k) || Math.abs(line.e[k + 9] - stopPos) > span * 0.12f * mm) continue;
                        if (patErr(line.e, k, EX_STOP) <= 0.5f) { mEnd = (line.e[k + 9] - line.e[k]) / 18f; break; }
                    }
                }
                boolean dbgRow = debug && Boolean.getBoolean("pdf.cells") && rIdx == Integer.getInteger("pdf.row", -1);
                if (dbgRow) {
                    StringBuilder sb = new StringBuilder("  EDGES");
                    for (int k = 0; k < Math.min(30, line.ne); k++)
                        sb.append(String.format(" %.1f%s", line.e[k], line.isBarStart(k) ? "r" : "f"));
                    System.err.println(sb);
                    StringBuilder sb2 = new StringBuilder("  PROFILE");
                    for (int k = 0; k < 60; k++) sb2.append(String.format(" %.0f", line.p[k]));
                    System.err.println(sb2);
                }
                dbgAlign = dbgRow;
                if (dbgRow && full) {
                    float stopStart = (span + 2 - 18) * mm;
                    StringBuilder sb = new StringBuilder("  STOPCHK expected stop start at " + stopStart
                            + " ln.n " + line.n + " edges near:");
                    for (int k = 0; k < line.ne; k++) {
                        if (Math.abs(line.e[k] - stopStart) < 40)
                            sb.append(String.format(" %.1f%s", line.e[k], line.isBarStart(k) ? "r" : "f"));
                    }
                    System.err.println(sb);
                }
                // Row r belongs to cluster r % 3, which restricts the codeword search.
                alignedLine(start, m0, mEnd, span, nc, rIdx % 3, cellsOut, costOut);
                dbgAlign = false;
                if (debug && Boolean.getBoolean("pdf.cells"))
                    System.err.printf("  row %d line %d start edge %.2f (expected %.2f, module %.2f samples) mrow %.3f dir (%.3f,%.3f) costs %.2f %.2f %.2f%n",
                            rIdx, li, start, expected, mm, mRow, dirX, dirY, costOut[0], costOut[1], costOut[2]);
                got[nGot] = cellsOut;
                System.arraycopy(costOut, 0, costs, nGot * nc, nc);
                nGot++;
            }
            // Keeps only the lines read; a row where all failed gets an empty array.
            rowLines[rIdx] = Arrays.copyOf(got, nGot);
            rowCosts[rIdx] = costs;
        }

        // vote the codewords of each row, erasing uncertain ones
        int total = rows * cols;
        int[] value = new int[total];
        float[] conf = new float[total];
        int[] erasures = new int[total];
        int riOk = 0, ne = 0;
        for (int rIdx = 0; rIdx < rows; rIdx++) {
            int cl = rIdx % 3;
            float[][] rl = rowLines[rIdx];
            if (rl.length == 0) {
                // A row with no lines erases all of its codewords.
                for (int col = 0; col < cols; col++) erasures[ne++] = rIdx * cols + col;
                continue;
            }
            for (int col = 0; col < cols; col++) {
                // Column col is window col + 1, skipping the left indicator.
                float[] vote = windowVote(rl, col + 1, cl);
                int code = (int) vote[0];
                int k = rIdx * cols + col;
                // A failed code is stored as 0 and listed as an erasure.
                value[k] = Math.max(0, code);
                conf[k] = vote[1];
                if (code < 0 || vote[1] < CONF_ERASE) erasures[ne++] = k;
            }
            if (debug) {
                for (int li = 0; li < rl.length; li++) {
                    StringBuilder sb = new StringBuilder("  row " + rIdx + " line " + li + " left-RI cells ");
                    for (int i = 0; i < 17; i++) sb.append(rl[li][i] > 0.5f ? '#' : '.');
                    sb.append(" win1 ");
                    for (int i = 0; i < 17; i++) sb.append(rl[li][i + 17] > 0.5f ? '#' : '.');
                    System.err.println(sb);
                }
            }
            int ri = (int) windowVote(rl, 0, cl)[0];
            // A left indicator counts as good when its row group, codeword / 30, matches rIdx / 3.
            if (ri >= 0 && ri / 30 == rIdx / 3) riOk++;
        }
        if (debug) System.err.printf("PDF417 grid R %d C %d ecl %d full %b: erasures %d / %d, left RI ok rows %d%n",
                rows, cols, ecl, full, ne, total, riOk);
        if (debug) {
            boolean[] erased = new boolean[total];
            for (int i = 0; i < ne; i++) erased[erasures[i]] = true;
            for (int rIdx = 0; rIdx < rows; rIdx++) {
                StringBuilder sb = new StringBuilder("GRID " + rIdx + ":");
                for (int col = 0; col < cols; col++) {
                    int k = rIdx * cols + col;
                    sb.append(' ').append(value[k]).append(erased[k] ? "*" : "");
                }
                System.err.println(sb);
            }
        }
        // At least half the rows, and at least 2, must show a consistent left indicator.
        if (riOk < Math.max(2, rows / 2)) return reject("indicators " + riOk + "/" + rows);

        // decode, erasing the least confident codewords under rising thresholds
        int ecWords = 2 << ecl;
        Integer[] byConf = new Integer[total];
        for (int i = 0; i < total; i++) byConf[i] = i;
        Arrays.sort(byConf, (p, q) -> Float.compare(conf[p], conf[q]));
        // Erasures are capped at two fewer than the error-correction words; level 2 allows 6.
        int maxErase = Math.max(0, ecWords - 2);
        // Each pass erases the least confident codewords below a rising threshold. The last
        // threshold erases up to the cap whatever their confidence.
        float[] thresholds = {0, 0.03f, 0.08f, 0.15f, 0.3f, 0.6f, 1e9f};
        Pdf417Core.Decoded decoded = null;
        int lastN = -1;
        for (int ti = 0; ti < 7 && decoded == null; ti++) {
            int n = 0;
            while (n < total && n < maxErase && conf[byConf[n]] < thresholds[ti]) n++;
            // A pass that would erase the same count as the previous one is skipped.
            if (n == lastN) continue;
            int[] er = new int[n];
            for (int i = 0; i < n; i++) er[i] = byConf[i];
            decoded = Pdf417Core.decode(value, total, ecl, er, n, 2);
            lastN = n;
        }
        if (decoded == null) return reject("RS failed (erasures " + ne + ", k " + ecWords + ")");
        decoded.rows = rows;
        decoded.cols = cols;

        // corners: top-left, top-right, bottom-right, bottom-left
        float fRows = rows;
        // Top and bottom of the row frame along the left edge.
        float bot = rowOff + h * fRows;
        float p0x = g.ox + g.bx * rowOff, p0y = g.oy + g.by * rowOff;
        float p3x = g.ox + g.bx * bot, p3y = g.oy + g.by * bot;
        float p1x, p1y, p2x, p2y;
        // Right corners sit on the fitted right edge at the top and bottom of its own row frame.
        if (full) {
            float rb = rOff + rH * fRows;
            p1x = rt.anchorX + rt.edgeIntercept * rt.dirX + (rt.stepX + rt.edgeGradient * rt.dirX) * rOff;
            p1y = rt.anchorY + rt.edgeIntercept * rt.dirY + (rt.stepY + rt.edgeGradient * rt.dirY) * rOff;
            p2x = rt.anchorX + rt.edgeIntercept * rt.dirX + (rt.stepX + rt.edgeGradient * rt.dirX) * rb;
            p2y = rt.anchorY + rt.edgeIntercept * rt.dirY + (rt.stepY + rt.edgeGradient * rt.dirY) * rb;
        } else {
            // Without a right edge, the left corners are moved span*m along the sheared row axis.
            float aX = g.rx - g.ry * shear0, aY = g.ry + g.rx * shear0;
            float w = span * m;
            p1x = p0x + aX * w; p1y = p0y + aY * w;
            p2x = p3x + aX * w; p2y = p3y + aY * w;
        }
        float[] corners = {p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y};
        if (debug) System.err.printf("PDF417 READ %d bytes, corrected %d, erasures %d%n",
                decoded.raw.length, decoded.corrected, decoded.erasures);
        // Confidence drops by 4 per corrected codeword, down to 60; 3 corrections give 88.
        return new Result("PDF417", decoded.text, decoded.raw, corners, 100 - Math.min(40, decoded.corrected * 4));
    }

    /** Median cells over a row's lines for one codeword window, matched within the row's cluster. */
    private float[] windowVote(float[][] lines, int w, int cl) {
        int n = lines.length;
        float[] med = new float[17];
        float[] col = new float[n];
        // Per-cell median across the row's lines damps a single bad line.
        for (int i = 0; i < 17; i++) {
            for (int l = 0; l < n; l++) col[l] = lines[l][w * 17 + i];
            med[i] = median(col, n);
        }
        int b = best(med, 0, cl);
        // Accepts the median match at cost 0.9 or less. Confidence is the margin to the runner-up,
        // capped at 1; a fast-path match reports full confidence.
        if (b >= 0 && matchResult[0] <= GOOD_COST) {
            voteResult[0] = b % 929;
            voteResult[1] = Math.min(1f, matchResult[1] - matchResult[0]);
            if (matchResult[1] > 2.4f) voteResult[1] = 1f;
            return voteResult;
        }
        // summed cost over all lines within the cluster
        int lo = cl * 929;
        float c1 = 1e9f, c2 = 1e9f; int bestCode = -1;
        for (int c = lo; c < lo + 929; c++) {
            float d = 0;
            for (int l = 0; l < n; l++) d += cost(lines[l], w * 17, c);
            if (d < c1) { c2 = c1; bestCode = c; c1 = d; }
            else if (d < c2) c2 = d;
        }
        voteResult[0] = bestCode % 929;
        voteResult[1] = !(c1 / n > 2.6f) ? (c2 - c1) / n : 0;
        return voteResult;
    }

    /**
     * Needs n of at least 1. Three values use a closed form, and larger even counts return the
     * upper middle element.
     */
    private static float median(float[] v, int n) {
        if (n == 1) return v[0];
        if (n == 2) return (v[0] + v[1]) * 0.5f;
        if (n == 3) {
            float a = v[0], b = v[1], c = v[2];
            return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
        }
        float[] s = Arrays.copyOf(v, n);
        Arrays.sort(s);
        return s[n / 2];
    }

    private static final class Right {
        /**
         * Axes copied from the left geometry (dir across, step along) and the anchor point on the
         * stop pattern end.
         */
        float dirX, dirY, stepX, stepY, anchorX, anchorY;
        /**
         * Fitted right edge: lateral position = edgeIntercept + edgeGradient*t, tracked over
         * trackStart..trackEnd.
         */
        float edgeIntercept, edgeGradient, trackStart, trackEnd;
        boolean rowsOk;
        float rowSpacing, rowOffset;
        float mpx;   // median module size measured on the stop pattern
    }

    /**
     * Seed geometry of a tracked start edge: origin (ox, oy) on the edge, unit normal (rx, ry)
     * into the symbol, unit edge direction (bx, by), module size m in pixels, and tracked range
     * t0..t1 along the edge.
     */
    static final class Geo {
        float bx;
        float by;
        float m;
        float ox;
        float oy;
        float rx;
        float ry;
        float t0;
        float t1;
    }
}
