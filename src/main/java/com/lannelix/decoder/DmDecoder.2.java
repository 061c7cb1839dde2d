package com.lannelix.decoder;

import java.util.List;

public final class DmDecoder implements SymbolDecoder {

    static boolean debug;

    private static final int[] SM_NOISY;
    private static final int[] SM_VERY;

    float gLo;
    float gHi;
    private FrameContext ctx;
    private LumaImage sp;
    private float wsc;
    private float wox;
    private float woy;
    private float wsigma;
    private float sigma;
    
    private int gw;
    private int gh;
    
    private byte[] act = new byte[0];
    private short[] blab = new short[0];
    
    private boolean softLeft;
    private boolean deferredRun;
    private final int[] cand = new int[336];
    private int nCand;
    private int kNext;
    
    private final float[] done = new float[64];
    private int nDone;
    
    private long regionNs;
    private long blurNs;
    
    private int abortAge;
    private boolean aborted;
    
    private int curLab;

    private int nLab;
    private boolean inv;

    
    private LumaImage wp;

    private final Homography hn = new Homography();

    private final float[] sx4 = {0, 1, 1, 0};
    private final float[] sy4 = {0, 0, 1, 1};
    private final float[] dx4 = new float[4];
    private final float[] dy4 = new float[4];
    private final int[] abortBox = new int[4];
    private int[] stack = new int[0];

    private int nDef;
    private final float[] defQ = new float[64];
    private final float[] defG = new float[16];
    private final float[] defSide = new float[8];
    private final boolean[] defInv = new boolean[8];
    
    private int nBlur;
    private int bpx;
    
    private int[] txx = new int[0];
    private int[] tyy = new int[0];
    private int[] txy = new int[0];
    private int[] bmean = new int[0];
    private long[] hA = new long[0];
    private long[] hB = new long[0];
    private long[] hC = new long[0];

    private void candidates(List<Result> results, boolean collectOnly) {
        while (kNext < nCand && results.size() < ctx.options.maxCodes && !ctx.expired() && !aborted) {
            // Each candidate takes 7 ints: x0, y0, x1, y1 in image pixels, block count, label and
            // flags. The first pass (collectOnly false) handles entries with flag bit 0 clear and
            // sets softLeft if it meets any with the bit set. escalate then runs a second pass
            // over only those.
            boolean isTiny = (cand[kNext * 7 + 6] & 1) != 0;
            if (isTiny != collectOnly) {
                if (!collectOnly) {
                    softLeft = true;
                }
            } else if (abortAge > 0 && sameBox(kNext)) {
                // skip candidates lying in the recently aborted box
            } else {
                // Non-lead frames stop once the time left is below the running average cost of a
                // region.
                if (!ctx.lead && ctx.nanosLeft() < regionNs) {
                    return;
                }
                long start = System.nanoTime();
                region(kNext, results);
                // Records the box of a region that aborted after spending over 40% of the time
                // budget. For example, 100 ms gives 100 × 4,000,000 / 10 = 40,000,000 ns.
                // Candidates in that box are skipped while abortAge is positive.
                if (aborted && abortAge <= 0 && System.nanoTime() - start > ctx.options.timeBudgetMs * 4_000_000L / 10) {
                    abortBox[0] = cand[kNext * 7];
                    abortBox[1] = cand[kNext * 7 + 1];
                    abortBox[2] = cand[kNext * 7 + 2];
                    abortBox[3] = cand[kNext * 7 + 3];
                    abortAge = 12;
                }
                if (RapDecoder.trace) {
                    System.err.printf("    dm region %d (%d,%d %dx%d blocks %d) %.1f ms%n",
                            kNext, cand[kNext * 7], cand[kNext * 7 + 1],
                            cand[kNext * 7 + 2] - cand[kNext * 7], cand[kNext * 7 + 3] - cand[kNext * 7 + 1],
                            cand[kNext * 7 + 4], (System.nanoTime() - start) / 1_000_000.0);
                }
                // Running average that gives the newest sample half the weight.
                regionNs = (regionNs + (System.nanoTime() - start)) / 2;
                if (ctx.expired() || aborted) {
                    return;
                }
            }
            kNext++;
        }
    }

    @Override
    public void escalate(com.lannelix.decoder.FrameContext ctx, List<Result> results) {
        candidates(results, false);
        if (softLeft && kNext >= nCand && !ctx.expired()) {
            kNext = 0;
            softLeft = false;
            candidates(results, true);
        }
        deferredRun = true;
        for (int i = 0; i < nDef && !ctx.expired() && results.size() < ctx.options.maxCodes; i++) {
            // defQ stores 8 floats per quad: four x corners, then four y corners.
            System.arraycopy(defQ, i * 8, dx4, 0, 4);
            System.arraycopy(defQ, i * 8 + 4, dy4, 0, 4);
            float cx = (dx4[0] + dx4[1] + dx4[2] + dx4[3]) * 0.25f;
            float cy = (dy4[0] + dy4[1] + dy4[2] + dy4[3]) * 0.25f;
            boolean already = false;
            for (int d = 0; d < nDone; d++) {
                // Deferred quads whose centre lies strictly inside an already decoded box are
                // skipped.
                if (cx > done[d * 4] && cx < done[d * 4 + 2] && cy > done[d * 4 + 1] && cy < done[d * 4 + 3]) {
                    already = true;
                    break;
                }
            }
            if (already) {
                continue;
            }
            // Deferred quads are decoded on the full image at scale 1 with no offset.
            wp = sp = ctx.image;
            wsc = 1;
            wox = 0;
            woy = 0;
            wsigma = sigma;
            inv = defInv[i];
            gLo = defG[i * 2];
            gHi = defG[i * 2 + 1];
            // Maps the unit square onto the quad corners. Quads that cannot be fitted are skipped.
            if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) {
                continue;
            }
            nBlur = 0;
            if (!ctx.lead && ctx.nanosLeft() < blurNs) {
                return;
            }
            long start = System.nanoTime();
            Result r = blurPath(defSide[i]);
            blurNs = (blurNs + (System.nanoTime() - start)) / 2;
            if (r != null) {
                nLab = 0;
                emit(r);
            }
        }
    }

    private void detect() {
        // At sigma ≥ 5, blocks of 8 pixels on a smoothed level replace blocks of 4 on level 1. bpx
        // converts block indices to image pixels.
        boolean thirdScale = sigma >= 5;
        long tDetect = System.nanoTime();
        LumaImage lvl = thirdScale ? ctx.smooth(1, 3) : ctx.level(1);
        int step = thirdScale ? 8 : 4;
        bpx = step * 2;
        // Subtracting 2 keeps every p ± 1 and p ± rs read inside the level for both sampling
        // schemes.
        gw = (lvl.width - 2) / step;
        gh = (lvl.height - 2) / step;
        int bn = gw * gh;
        if (act.length < bn) {
            act = new byte[bn];
            stack = new int[bn];
            blab = new short[bn];
            txx = new int[bn];
            tyy = new int[bn];
            txy = new int[bn];
            bmean = new int[bn];
        }
        float noise = thirdScale ? sigma * 0.037f : sigma * 0.5f;
        // step * 9 * step is the pixel count of a 3×3 block neighbourhood. With step 4 and sigma 2
        // (noise 1), max(4.2, 3) gives 144 × 4.2 = 604.8.
        float thresh = step * 9 * step * Math.max(thirdScale ? 2f : 4.2f,
                (thirdScale ? 1.6f : 1.5f) * (noise * sigma));
        byte[] data = lvl.data;
        int rs = lvl.rowStride;
        for (int by = 0; by < gh; by++) {
            for (int bx = 0; bx < gw; bx++) {
                int xx;
                int yy;
                int xy;
                if (thirdScale) {
                    xx = 0;
                    yy = 0;
                    xy = 0;
                    // Starting at offset 1 keeps the central differences at p - 1 and p - rs in
                    // bounds.
                    int p0 = (by * step + 1) * rs + bx * step + 1;
                    for (int yy0 = 0, row = p0; yy0 < step; yy0++, row += rs) {
                        for (int xx0 = 0; xx0 < step; xx0++) {
                            int p = row + xx0;
                            int gx = (data[p + 1] & 255) - (data[p - 1] & 255);
                            int gy = (data[p + rs] & 255) - (data[p - rs] & 255);
                            xx += gx * gx;
                            xy += gx * gy;
                            yy += gy * gy;
                        }
                    }
                } else {
                    int xs = 0;
                    int ys = 0;
                    int xys = 0;
                    int h = step / 2;
                    int p0 = (by * step) * rs + bx * step;
                    // Only every other row is sampled with forward differences, so the sums are
                    // doubled below to match a full block.
                    for (int t = 0, row = p0; t < h; t++, row += rs * 2) {
                        for (int s = 0; s < step; s++) {
                            int p = row + s;
                            int gx = (data[p + 1] & 255) - (data[p] & 255);
                            int gy = (data[p + rs] & 255) - (data[p] & 255);
                            xs += gx * gx;
                            xys += gx * gy;
                            ys += gy * gy;
                        }
                    }
                    xx = xs << 1;
                    yy = ys << 1;
                    xy = xys << 1;
                }
                int bi = bx + by * gw;
                txx[bi] = xx;
                txy[bi] = xy;
                tyy[bi] = yy;
            }
        }
        long thr = (long) thresh;
        if (hA.length < bn) {
            hA = new long[bn];
            hB = new long[bn];
            hC = new long[bn];
        }
        for (int by = 0; by < gh; by++) {
            for (int bx = 0; bx < gw; bx++) {
                int bi = bx + by * gw;
                int x0 = bx > 0 ? bi - 1 : bi;
                int x1 = bx < gw - 1 ? bi + 1 : bi;
                long bxx = txx[bi];
                long bxy = txy[bi];
                long byy = tyy[bi];
                if (x0 != bi) {
                    bxx += txx[x0];
                    bxy += txy[x0];
                    byy += tyy[x0];
                }
                if (x1 != bi) {
                    bxx += txx[x1];
                    bxy += txy[x1];
                    byy += tyy[x1];
                }
                hA[bi] = bxx;
                hB[bi] = bxy;
                hC[bi] = byy;
            }
        }
        for (int by = 0; by < gh; by++)
            for (int bx = 0; bx < gw; bx++) {
                int bi = bx + by * gw;
                long b00 = hA[bi] - thr;
                long b01 = hB[bi];
                long b11 = hC[bi] - thr;
                if (by > 0) {
                    b00 += hA[bi - gw];
                    b01 += hB[bi - gw];
                    b11 += hC[bi - gw];
                }
                if (by < gh - 1) {
                    b00 += hA[bi + gw];
                    b01 += hB[bi + gw];
                    b11 += hC[bi + gw];
                }
                // The 3×3 block sums form a gradient tensor with thr taken off its diagonal. A
                // block is active only if that matrix is positive definite, meaning both
                // eigenvalues exceed thr. So strong gradients must run in two directions, not
                // along a single edge.
                act[bi] = (byte) ((b00 > 0 && b11 > 0 && b00 * b11 > b01 * b01) ? 1 : 0);
            }
        boolean campaign = ctx.anyClaims();
        if (campaign) {
            for (int by = 0; by < gh; by++) {
                for (int bx = 0; bx < gw; bx++) {
                    int bi = bx + by * gw;
                    if (act[bi] != 0) {
                        int hit = ctx.claimedByOther(1,
                                (bx + 0.5f) * bpx, (by + 0.5f) * bpx);
                        if ((hit & 7) != 0) {
                            // State 3 marks active blocks claimed by another decoder. The flood
                            // fill below never enters them.
                            act[bi] = (byte) 3;
                        }
                    }
                }
            }
        }
        nCand = 0;
        int lab = 0;
        for (int i = 0; i < bn; i++) {
            if (act[i] != 1) {
                continue;
            }
            int minX = gw, maxX = -1;
            int minY = gh, maxY = -1;
            int sz = 0;
            int full = 0;
            int noisy = 0;
            int foot = 0;
            lab++;
            int sp = 0;
            stack[sp++] = i;
            // Blocks are marked 2 when pushed, so each one is pushed at most once and a stack of
            // bn entries cannot overflow.
            act[i] = 2;
            while (sp > 0) {
                int p = stack[--sp];
                int px = p % gw, py = p / gw;
                sz++;
                blab[p] = (short) lab;
                if (campaign) {
                    int hit = ctx.claimedByOther(1,
                            (px + 0.5f) * bpx, (py + 0.5f) * bpx);
                    // A bit-16 claim adds 1 << 20, so any such block sets flag bit 0 through foot
                    // * 2 > sz. Otherwise the bit needs over half the blocks to be claimed.
                    if ((hit & 16) != 0) foot += 1 << 20;
                    else if (hit != 0) foot++;
                }
                if (px < minX) minX = px;
                if (px > maxX) maxX = px;
                if (py < minY) minY = py;
                if (py > maxY) maxY = py;
                int deg = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = py + dy;
                    if (ny < 0 || ny >= gh) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = px + dx;
                        if (nx < 0 || nx >= gw) continue;
                        int q = ny * gw + nx;
                        if (act[q] == 1) {
                            act[q] = 2;
                            stack[sp++] = q;
                            deg++;
                        } else if (act[q] == 2) {
                            deg++;
                        } else if (act[q] == 3) {
                            noisy = 2;
                        }
                    }
                }
                // deg counts the block itself, which is already marked 2. So 9 means the block and
                // all eight neighbours are active: an interior block.
                if (deg == 9) full++;
            }
            // Components touching a claimed block (state 3) are dropped unless at least a quarter
            // of their blocks are interior.
            if (noisy != 0 && full * 4 < sz) continue;
            if (maxX - minX + 1 < 3 || maxY - minY + 1 < 3) continue;
            int flags = noisy | (foot * 2 > sz ? 1 : 0);
            int key = Math.min(nCand, 47);
            // cand holds at most 48 entries, sorted by block count with the largest first. When
            // full, a new component replaces the last slot only if it is strictly larger.
            if (nCand == 48 && cand[key * 7 + 4] >= sz) continue;
            while (key > 0 && cand[(key - 1) * 7 + 4] < sz) {
                System.arraycopy(cand, (key - 1) * 7, cand, key * 7, 7);
                key--;
            }
            cand[key * 7] = minX * bpx;
            cand[key * 7 + 1] = minY * bpx;
            cand[key * 7 + 2] = (maxX + 1) * bpx;
            cand[key * 7 + 3] = (maxY + 1) * bpx;
            cand[key * 7 + 4] = sz;
            cand[key * 7 + 5] = lab;
            cand[key * 7 + 6] = flags;
            if (nCand < 48) nCand++;
        }
    }

    private void region(int k, List<Result> results) {
        LumaImage img = ctx.image;
        int w = img.width, h = img.height;
        int cx0 = cand[k * 7], cy0 = cand[k * 7 + 1];
        int cx1 = cand[k * 7 + 2], cy1 = cand[k * 7 + 3];
        // Components that touched claimed blocks get 32 pixels of padding instead of 4.
        int tiny = (cand[k * 7 + 6] & 2) != 0 ? 32 : 4;
        int x0 = Math.max(0, cx0 - tiny), y0 = Math.max(0, cy0 - tiny);
        int x1 = Math.min(w, cx1 + tiny), y1 = Math.min(h, cy1 + tiny);
        curLab = cand[k * 7 + 5];
        float rcx = (x0 + x1) * 0.5f, rcy = (y0 + y1) * 0.5f;
        for (int d = 0; d < nDone; d++) {
            if (rcx > done[d * 4] && rcx < done[d * 4 + 2] && rcy > done[d * 4 + 1] && rcy < done[d * 4 + 3]) {
                return;
            }
        }
        int rw = x1 - x0, rh = y1 - y0;
        // Regions under 12 pixels on either side are not tried.
        if (rw < 12 || rh < 12) return;
        if (debug) {
            System.err.println("dm candidate " + x0 + "," + y0 + " " + rw + "x" + rh + " blocks=" + cand[k * 7 + 4]
                    + " flags=" + cand[k * 7 + 6] + " claimed=" + ctx.claimedShare(1, x0, y0, x1, y1, 7));
        }
        if (ctx.anyClaims() && ctx.claimedShare(1, x0, y0, x1, y1, 7) > 0.6f) {
            return;
        }
        // Noisy regions up to 490,000 pixels, for example 700 × 700, are tried only on smoothed
        // copies, in increasing sizes until one hits. There is no unsmoothed attempt afterwards.
        if (sigma >= 4) {
            int area = rw * rh;
            if (area <= 490_000) {
                int[] smoothSizes = sigma >= 7 ? SM_VERY : SM_NOISY;
                boolean hit = false;
                for (int si = 0; si < smoothSizes.length && !hit && !ctx.expired(); si++) {
                    smoothRoi(x0, y0, rw, rh, smoothSizes[si]);
                    hit = onPlane(x0, y0, rw, rh, true);
                }
                return;
            }
        }
        wp = ctx.image;
        wsc = 1;
        wox = 0;
        woy = 0;
        wsigma = sigma;
        onPlane(x0, y0, rw, rh, false);
    }
}
