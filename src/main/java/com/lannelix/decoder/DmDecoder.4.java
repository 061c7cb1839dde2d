package com.lannelix.decoder;

import java.util.Arrays;
import java.util.List;

/**
 * Decoder that seeds candidate quads from the connected components of a
 * locally thresholded region and hands each new quad to the sampler.
 */
public final class DmDecoder implements SymbolDecoder {
    static boolean debug;
    static final int T_SEEDS;
    static final int T_HULL;
    // Minimum seed box side, in units of the scale passed to attempt
    static final float T_SEEDBOX;
    static final boolean PROF;
    // Profiling counters, only updated when PROF is set
    static final long[] ST;
    // Block grid (gw x gh blocks of bpx pixels): activity class and cluster label per block
    private byte[] act = new byte[0];
    private short[] blab = new short[0];
    private int gw;
    private int gh;
    private int bpx;
    // Quads already tried in this attempt, 8 floats each
    private final float[] tried = new float[8 * 8];
    private int nTried;
    // Region and its integral image
    private int rx;
    private int ry;
    private int rw;
    private int rh;
    private int[] integ = new int[0];
    // Component labeling and cell classes (bin: 0 other, 1 dark, 2 light)
    private byte[] bin = new byte[0];
    private int nLab;
    private int nRuns;
    private int[] areaOf = new int[0];
    private boolean[] keep = new boolean[0];
    private boolean[] own = new boolean[0]; // component touches an active block of curLab
    private int[] bbox = new int[0]; // 4 ints per label: x0, y0, x1, y1
    // Per region column: its block in the current block row is active
    private boolean[] colOk = new boolean[0];
    private int clsStamp;
    private int clsKey = -1;
    private int integKey = -1;
    private int curLab; // block cluster label of the current pass
    // Grey levels in the polarity of the current pass (inv)
    float gLo;
    float gHi;
    private boolean inv;
    private boolean aborted;
    private FrameContext ctx;
    private List<Result> results;
    private int clX0;
    private int clY0;
    private int clX1;
    private int clY1;
    // Region image; its pixels map by hsc and (hox, hoy), and the result
    // maps on by (wox, woy) and wsc into the coordinates used by tryQuad
    private LumaImage hp;
    private float hsc;
    private float hox;
    private float hoy;
    private float wsc;
    private float wox;
    private float woy;
    private float hsigma;
    float mGrey;
    private boolean silTried;
    private boolean roughL;
    private int pLo; // low and high grey levels, before polarity
    private int pHi;
    private final float[] quad = new float[8]; // 4 corners, x and y
    private int[] runX0 = new int[1024];
    private int[] runX1 = new int[1024];
    private int[] runLab = new int[1024];
    private int[] rowStart = new int[0];
    private int[] parent = new int[0];
    private int[] firstRun = new int[0];

    private boolean attempt(float scale) {
        // Regions under 10 pixels on a side are never searched.
        if (rw < 10 || rh < 10) {
            return false;
        }
        int stride = rw + 1;
        if (integ.length < stride * (rh + 1)) {
            integ = new int[stride * (rh + 1)];
        }
        long t0 = System.nanoTime();
        if (integKey != clsStamp) {
            // The integral image is reused while clsStamp is unchanged
            FrameContext.integralOf(
                    hp, rx, ry, rw, rh, integ);
            integKey = clsStamp;
        }
        tm(1, t0);
        // Under inv the levels are mirrored. For example, pLo 40 and pHi 200 give gLo 55 and gHi
        // 215.
        gLo = inv ? 255 - pHi : pLo;
        gHi = inv ? 255 - pLo : pHi;
        long tComp = System.nanoTime();
        components(scale);
        if (aborted) {
            return false;
        }
        cells(scale);
        tm(2, tComp);
        if (aborted) {
            return false;
        }
        if (debug) {
            for (int lab = 1; lab <= nLab; lab++) {
                if (parent[lab] == lab && areaOf[lab] > 60) {
                    System.err.println("dm cc area=" + areaOf[lab] + " bbox="
                            + (rx + bbox[lab * 4]) * hsc + ","
                            + (ry + bbox[lab * 4 + 1]) * hsc + "-"
                            + (rx + bbox[lab * 4 + 2]) * hsc + ","
                            + (ry + bbox[lab * 4 + 3]) * hsc
                            + " keep=" + keep[lab] + " own=" + own[lab]);
                }
            }
        }
        nTried = 0;
        // A seed is the largest kept component on an active block that is big
        // enough and at most 85% filled; rejected ones are not tried again.
        int found = 0;
        boolean bignum = false;
        // Each found code allows three more rounds. Past T_SEEDS, rounds continue only once a
        // rough result set bignum.
        for (int round = 0;
                round < found * 3 + 4 && (round < T_SEEDS || bignum)
                        && results.size() < ctx.options.maxCodes && !aborted;
                round++) {
            int seed = 0;
            for (int lab = 1; lab <= nLab; lab++) {
                if (!keep[lab] || !own[lab]) {
                    continue;
                }
                if (seed != 0 && areaOf[lab] <= areaOf[seed]) {
                    continue;
                }
                int sw = bbox[lab * 4 + 2] - bbox[lab * 4] + 1;
                int sh = bbox[lab * 4 + 3] - bbox[lab * 4 + 1] + 1;
                boolean small = sw < 8 || sh < 8
                        || sw < T_SEEDBOX * scale || sh < T_SEEDBOX * scale;
                // This rejects seeds that are too small or too filled. For example, area 341 in a
                // 20x20 box gives 34100, which is over 34000, so it is rejected. Clearing own
                // keeps it out of all later rounds.
                if (small || areaOf[lab] * 100 > 85 * sw * sh) {
                    own[lab] = false;
                    continue;
                }
                seed = lab;
            }
            if (seed == 0) {
                break;
            }
            // Each seed is used once, even when no outline is found for it.
            own[seed] = false;
            long tHull = System.nanoTime();
            boolean okOut = outline(seed, scale);
            tm(3, tHull);
            if (!okOut) {
                continue;
            }
            mGrey = hsc * scale / wsc;
            // Pass 0: silhouette quad, 1: hull quad, 2: silhouette quad from the seed bounds
            for (int pass = 0; pass < 3; pass++) {
                long tQuad = System.nanoTime();
                // The hull pass is skipped when the silhouette quad was built and was not rough,
                // unless T_HULL is set.
                if (pass == 1 && silTried && !roughL && T_HULL == 0) {
                    continue;
                }
                if (pass == 0) {
                    silTried = false;
                }
                roughL = false;
                if (pass == 2) {
                    int sw = bbox[seed * 4 + 2] - bbox[seed * 4] + 1;
                    int sh = bbox[seed * 4 + 3] - bbox[seed * 4 + 1] + 1;
                    // Pass 2 needs a seed at least 5.5 scale units per side. The cluster box must
                    // also exceed the seed box by 15%. For example, a 20x20 seed needs a cluster
                    // area of 460.
                    if (sw < 5.5f * scale || sh < 5.5f * scale) {
                        break;
                    }
                    if ((clX1 - clX0) * (clY1 - clY0)
                            < 1.15f * sw * sh) {
                        break;
                    }
                    seedBounds(seed);
                }
                boolean okQ = pass == 1 ? hullQuad() : silQuad();
                if (pass == 0) {
                    silTried = okQ;
                }
                tm(3, tQuad);
                if (!okQ) {
                    continue;
                }
                boolean dup = false;
                // Duplicates are found in region image coordinates, before mapping. Two quads
                // match when their eight coordinates differ by less than 6 in total.
                for (int i = 0; i < nTried && !dup; i++) {
                    float diff = 0;
                    for (int k = 0; k < 8; k++) {
                        diff += Math.abs(quad[k] - tried[i * 8 + k]);
                    }
                    dup = diff < 6f;
                }
                if (dup) {
                    continue;
                }
                // Only the first 8 quads are remembered, so later ones are never matched as
                // duplicates.
                if (nTried < 8) {
                    System.arraycopy(quad, 0, tried, 8 * nTried++, 8);
                }
                // Map the quad from region image coordinates to those used by tryQuad
                for (int i = 0; i < 4; i++) {
                    // For example, hsc 2, hox 10, wox 4 and wsc 1 map x 5 to 16.
                    quad[2 * i] = (hsc * quad[2 * i] + hox - wox) / wsc;
                    quad[2 * i + 1] = (hsc * quad[2 * i + 1] + hoy - woy) / wsc;
                }
                long tTry = System.nanoTime();
                Result res = tryQuad();
                tm(4, tTry);
                if (roughL) {
                    bignum = true;
                }
                if (res != null) {
                    emit(res);
                    found++;
                    // Once a quad decodes, the remaining passes for this seed are skipped.
                    break;
                }
                // On expiry or abort, stop every round and report whether anything was found.
                if (ctx.expired() || aborted) {
                    return found > 0;
                }
            }
        }
        return found > 0;
    }

    /**
     * Binarizes the region against a local mean (only columns on active blocks
     * of {@code curLab}), then labels the 8-connected runs of the polarity of
     * this pass and collects each component's area, bounding box and whether
     * it touches an active block.
     */
    private void components(float scale) {
        int stride = rw + 1;
        // Half size of the local mean window
        int half = Math.max(3, Math.min(20, Math.round(2.5f * scale)));
        // Margin around the local mean: 3 sigma, at most a fifth of the grey
        // range, at least 3
        int minThr = (int) Math.max(3f, Math.min(hsigma * 3f, (gHi - gLo) / 5f));
        byte[] pix = hp.data;
        int pStride = hp.rowStride;
        if (rowStart.length < rh + 2) {
            rowStart = new int[rh + 2];
        }
        long t0 = System.nanoTime();
        // The binary image is rebuilt only when clsStamp changed
        boolean fill = clsKey != clsStamp;
        if (fill) {
            clsKey = clsStamp;
            if (bin.length < rw * rh) {
                bin = new byte[rw * rh];
            }
            int blockRow = -1;
            for (int y = 0; y < rh; y++) {
                // Every 16 rows, stop when hard() reports true. clsKey is reset so the partly
                // written bin is rebuilt next time. nLab is set to 0 so no component is reported.
                if ((y & 15) == 15 && hard()) {
                    clsKey = -1;
                    nLab = 0;
                    nRuns = 0;
                    return;
                }
                int y0 = Math.max(0, y - half);
                int y1 = Math.min(rh, y + half + 1);
                int rowPtr = (ry + y) * pStride + rx;
                int dst = y * rw;
                int top = y0 * stride;
                int bottom = y1 * stride;
                int rows = y1 - y0;
                // Region rows map to block rows through hsc and hoy. colOk is recomputed only when
                // the block row changes. A block row at or past gh leaves every column inactive.
                int rowBlock = (int) (((ry + y) * hsc + hoy) / bpx);
                if (rowBlock != blockRow) {
                    if (colOk.length < rw) {
                        colOk = new boolean[rw];
                    }
                    for (int x = 0; x < rw; x++) {
                        int colBlock = (int) (((rx + x) * hsc + hox) / bpx);
                        colOk[x] = rowBlock < gh && colBlock < gw
                                && act[rowBlock * gw + colBlock] == 2
                                && blab[rowBlock * gw + colBlock] == curLab;
                    }
                    blockRow = rowBlock;
                }
                // Columns whose window is not clipped at the left or right edge
                int midMin = Math.min(rw, half);
                int midMax = Math.max(midMin, rw - half - 1);
                int winArea = (2 * half + 1) * rows;
                int bias = minThr * winArea;
                int bottomRight = bottom + half + 1;
                int topRight = top + half + 1;
                int bottomLeft = bottom - half;
                int topLeft = top - half;
                // Threshold runs of active columns; interior columns take the
                // unclamped fast path.
                int x = 0;
                while (x < rw) {
                    if (!colOk[x]) {
                        // Inactive columns get 0, so they never join a component of either
                        // polarity.
                        bin[dst + x++] = 0;
                        continue;
                    }
                    int runEnd = x + 1;
                    while (runEnd < rw && colOk[runEnd]) {
                        runEnd++;
                    }
                    // Only columns in [midMin, midMax) take the fast path with the fixed winArea.
                    // The rest clamp their window to the region.
                    int c0 = Math.max(x, midMin);
                    int c1 = Math.min(runEnd, midMax);
                    while (x < runEnd) {
                        if (x == c0 && c1 > c0) {
                            for (; x < c1; x++) {
                                // Window sum minus pixel times area. The sums are taken from the
                                // int integral image, so they stay exact as long as the window
                                // total fits in an int.
                                int diff = integ[bottomRight + x] - integ[topRight + x]
                                        - integ[bottomLeft + x] + integ[topLeft + x]
                                        - (pix[rowPtr + x] & 0xFF) * winArea;
                                // 1 when darker than the local mean by more than bias, 2 when lighter
                                bin[dst + x] = (byte) ((bias - diff) >>> 31 | ((diff + bias) >>> 31) << 1);
                            }
                            // The run ended inside the interior span.
                            if (x >= runEnd) {
                                break;
                            }
                        }
                        int left = x - half;
                        int right = x + half + 1;
                        if (left < 0) {
                            left = 0;
                        }
                        if (right > rw) {
                            right = rw;
                        }
                        int sum = integ[bottom + right] - integ[top + right]
                                - integ[bottom + left] + integ[top + left];
                        int area = (right - left) * rows;
                        int pv = (pix[rowPtr + x] & 0xFF) * area;
                        int mid = area * minThr;
                        byte value = 0;
                        if (pv < sum - mid) {
                            value = 1;
                        } else if (pv > sum + mid) {
                            value = 2;
                        }
                        bin[dst + x++] = value;
                    }
                }
            }
        }
        if (PROF) {
            ST[4] += System.nanoTime() - t0;
            if (fill) {
                ST[5]++;
            }
        }
        // Label components
        long tLab = System.nanoTime();
        // The foreground is cells darker than the local mean, or lighter ones when inv is set.
        byte fgVal = (byte) (inv ? 2 : 1);
        int labels = 0;
        int nRun = 0;
        // Runs of the previous row still to be checked for contact: prev..prevEnd
        int prev = 0;
        int prevEnd = 0;
        for (int y = 0; y < rh; y++) {
            if ((y & 15) == 15 && hard()) {
                nLab = 0;
                nRuns = 0;
                return;
            }
            rowStart[y] = nRun;
            int p = y * rw;
            int end = p + rw;
            while (p < end) {
                while (p < end && bin[p] != fgVal) {
                    p++;
                }
                if (p >= end) {
                    break;
                }
                int rx0 = p - y * rw;
                while (p < end && bin[p] == fgVal) {
                    p++;
                }
                int rx1 = p - y * rw;
                if (nRun == runX0.length) {
                    runX0 = Arrays.copyOf(runX0, 2 * nRun);
                    runX1 = Arrays.copyOf(runX1, 2 * nRun);
                    runLab = Arrays.copyOf(runLab, 2 * nRun);
                }
                runX0[nRun] = rx0;
                runX1[nRun] = rx1;
                int lab = 0;
                // The runs of the previous row are sorted by x and do not touch
                // each other: the ones touching the new run form a contiguous block.
                while (prev < prevEnd && runX1[prev] < rx0) {
                    prev++;
                }
                // A run touching several groups of the previous row merges all of them into the
                // one label it takes.
                for (int i = prev; i < prevEnd && runX0[i] <= rx1; i++) {
                    int pl = find(runLab[i]);
                    if (lab == 0) {
                        lab = pl;
                    } else if (pl != lab) {
                        // Merge the two groups under the smaller label
                        if (pl < lab) {
                            // Both labels are roots returned by find, so one parent write joins
                            // the groups. A root is always its group's smallest label.
                            parent[lab] = pl;
                            lab = pl;
                        } else {
                            parent[pl] = lab;
                        }
                    }
                }
                // Labels start at 1, and 0 means the run touches nothing yet. The per-label arrays
                // all grow together to the same length.
                if (lab == 0) {
                    lab = ++labels;
                    if (parent.length <= lab) {
                        int n = 2 * lab + 64;
                        parent = Arrays.copyOf(parent, n);
                        areaOf = Arrays.copyOf(areaOf, n);
                        keep = Arrays.copyOf(keep, n);
                        own = Arrays.copyOf(own, n);
                        bbox = Arrays.copyOf(bbox, n * 4);
                        firstRun = Arrays.copyOf(firstRun, n);
                    }
                    parent[lab] = lab;
                }
                runLab[nRun++] = lab;
            }
            prev = rowStart[y];
            prevEnd = nRun;
        }
        rowStart[rh] = nRun;
        nRuns = nRun;
        nLab = labels;
        if (PROF) {
            ST[6] += System.nanoTime() - tLab;
        }
        if (PROF) {
            ST[0] += (long) rw * rh;
            ST[1] += nRun;
            ST[2] += labels;
            ST[3]++;
        }
        // Area, bounding box and block ownership per component
        for (int label = 1; label <= nLab; label++) {
            areaOf[label] = 0;
            own[label] = false;
            firstRun[label] = -1;
            bbox[label * 4] = rw;
            bbox[label * 4 + 1] = rh;
            bbox[label * 4 + 2] = 0;
            bbox[label * 4 + 3] = 0;
        }
        for (int y = 0; y < rh; y++) {
            if ((y & 31) == 31 && hard()) {
                nLab = 0;
                nRuns = 0;
                return;
            }
            int rowBlock = (int) (((ry + y) * hsc + hoy) / bpx);
            for (int run = rowStart[y]; run < rowStart[y + 1]; run++) {
                int lab = find(runLab[run]);
                runLab[run] = lab;
                areaOf[lab] += runX1[run] - runX0[run];
                if (firstRun[lab] < 0) {
                    firstRun[lab] = run;
                    // Rows are visited top down, so the first run gives y0 and the last run gives
                    // y1.
                    bbox[lab * 4 + 1] = y;
                }
                if (runX0[run] < bbox[lab * 4]) {
                    bbox[lab * 4] = runX0[run];
                }
                if (runX1[run] - 1 > bbox[lab * 4 + 2]) {
                    bbox[lab * 4 + 2] = runX1[run] - 1;
                }
                bbox[lab * 4 + 3] = y;
                // Ownership is tested once per run, at the block of the run's first pixel.
                if (!own[lab] && rowBlock < gh) {
                    int colBlock = (int) (((rx + runX0[run]) * hsc + hox) / bpx);
                    own[lab] = colBlock < gw
                            && blab[rowBlock * gw + colBlock] == curLab
                            && act[rowBlock * gw + colBlock] == 2;
                }
            }
        }
        for (int label = 1; label <= nLab; label++) {
            // Only roots are kept, and only those covering at least 5 cells.
            keep[label] = parent[label] == label && areaOf[label] >= 5;
        }
    }

    /**
     * Path halving: each step points a node at its grandparent. The result is always a root.
     */
    private int find(int lab) {
        while (parent[lab] != lab) {
            parent[lab] = parent[parent[lab]];
            lab = parent[lab];
        }
        return lab;
    }

}
