package com.lannelix.decoder;

import java.util.Arrays;

/** QR symbol decoder. */
final class QrDecoder implements SymbolDecoder {
    static boolean debug;
    static boolean dump;
    static float stFp;
    static int stPsf;
    static int stSample;
    static long stTd;
    static long stTp;
    static long stTrk;
    static long stTs;
    static boolean stats;
    /**
     * Pass 0 is unsharpened. It is the only pass that sets fpScore, bestFp and the pass-0 timing
     * flags.
     */
    static final float[] SHARPEN = {0.0F, 1.0F, 2.5F};
    static float TRK_FP = 0.65F;
    static boolean NO_TRACKS;
    private int bestDim;
    private float bestFp;
    private boolean blurry;
    private boolean costly;
    private FrameContext ctx;
    private float fpScore;
    private boolean gridOn;
    private boolean gtOn;
    private float lvB;
    private float lvW;
    private float mapU;
    private float mapV;
    private int meshK;
    private int nPsf;
    private float offX;
    private float offY;
    private boolean psfRan;
    private float scale;
    private float smpMs;
    private boolean tmOk;
    private float tmScore;
    private boolean tmWeak;
    private boolean tmWeak0;
    /**
     * -1 means no corner is skipped. 0, 1 and any other value skip the top-left, top-right or
     * bottom-left 9x9 corner when scoring.
     */
    private int miss = -1;
    private final Homography H = new Homography();
    // per-module buffers sized for 177 x 177 modules
    private final int[] G = new int[31329];
    private final int[] GS = new int[31329];
    private byte[] fl = new byte[0];
    private byte[] fl2 = new byte[0];
    private int[] IN2 = new int[0];
    private int[] GT = new int[0];
    private byte[] gOut = new byte[0];
    private final QrTracks trk = new QrTracks();
    // integral image over (dim + 1) x (dim + 1)
    private final int[] IN = new int[31684];
    private final byte[] bit = new byte[31329];
    private final byte[] conf = new byte[31329];

    /**
     * Thresholds the sampled gray grid against the mean of a 7x7 and a 15x15 window,
     * optionally after a Laplacian sharpen, filling {@code bit} and {@code conf}.
     */
    private void binarize(int dim, float sharpen) {
        int[] src = G;
        if (sharpen > 0.0F) {
            int gain = (int) (64.0F * sharpen);
            for (int y = 0; y < dim; y++) {
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    int[] gray = G;
                    int center = gray[idx];
                    int left = gray[x > 0 ? idx - 1 : idx];
                    int last = dim - 1;
                    // Adds gain/256 of the 4-neighbour Laplacian, which is sharpen/4. Sharpen 2.5
                    // gives gain 160, or 0.625 of the edge term. Off-grid neighbours repeat the
                    // centre, so a border side adds no edge term.
                    int value = center + ((center * 4
                            - (left + gray[x < last ? idx + 1 : idx] + gray[y > 0 ? idx - dim : idx]
                                    + gray[y < last ? idx + dim : idx]))
                            * gain >> 8);
                    int[] sharp = GS;
                    if (value < 0) {
                        value = 0;
                    } else if (value > 4080) {
                        value = 4080;
                    }
                    sharp[idx] = value;
                }
            }
            src = GS;
        }
        // Row 0 and column 0 of IN stay zero, so every box sum is four lookups with no bounds
        // checks. For dim 177 that needs 178 * 178 = 31684 entries.
        int stride = dim + 1;
        for (int x = 0; x <= dim; x++) {
            IN[x] = 0;
        }
        for (int y = 0; y < dim; y++) {
            int row = (y + 1) * stride;
            IN[row] = 0;
            int rowSum = 0;
            for (int x = 0; x < dim; x++) {
                rowSum += src[y * dim + x];
                IN[row + x + 1] = IN[y * stride + x + 1] + rowSum;
            }
        }
        // A distance of 0.35 of the level range (times 16, widened by sharpening) from the
        // threshold maps to full confidence 255. The floor of 16 bounds the scale when lvW and lvB
        // nearly meet. For lvW - lvB = 100 and sharpen 0, the scale is 255 / 560.
        float confScale = 255.0F / Math.max(16.0F, (lvW - lvB) * 0.35F * 16.0F * (0.5F * sharpen + 1.0F));
        for (int y = 0; y < dim; y++) {
            int y0 = Math.max(0, y - 3);
            int y1 = Math.min(dim, y + 4);
            int wy0 = Math.max(0, y - 7);
            int wy1 = Math.min(dim, y + 8);
            for (int x = 0; x < dim; x++) {
                int x0 = Math.max(0, x - 3);
                int x1 = Math.min(dim, x + 4);
                int wx0 = Math.max(0, x - 7);
                int wx1 = Math.min(dim, x + 8);
                int r1 = y1 * stride;
                int r0 = y0 * stride;
                // Both means divide by the clipped window area, so border modules average fewer
                // samples instead of counting zeros.
                int smallMean = (IN[r1 + x1] - IN[r0 + x1] - IN[r1 + x0] + IN[r0 + x0]) / ((x1 - x0) * (y1 - y0));
                int wr1 = wy1 * stride;
                int wr0 = wy0 * stride;
                int sum = smallMean
                        + (IN[wr1 + wx1] - IN[wr0 + wx1] - IN[wr1 + wx0] + IN[wr0 + wx0]) / ((wx1 - wx0) * (wy1 - wy0));
                // The threshold is the average of the 7x7 and 15x15 means.
                int threshold = sum >> 1;
                int idx = y * dim + x;
                int value = src[idx];
                // GT is written only while gtOn is set, and must already hold dim * dim entries.
                if (gtOn) {
                    GT[idx] = threshold;
                }
                // 1 marks a module darker than the threshold; a tie counts as light.
                bit[idx] = (byte) (value >= threshold ? 0 : 1);
                int confidence = (int) (Math.abs(value - threshold) * confScale);
                if (confidence > 255) {
                    confidence = 255;
                }
                conf[idx] = (byte) confidence;
            }
        }
    }

    /** Alternating-sign correlation of both timing patterns, normalized by the level range. */
    private float timingCorr(int dim) {
        float total = 0.0F;
        int count = 0;
        float alternating = 0.0F;
        for (int k = 8; k < dim - 8; k++) {
            Homography homography = H;
            double pos = k + 0.5;
            float sum = gray(homography.mapX(pos, 6.5), H.mapY(pos, 6.5)) + gray(H.mapX(6.5, pos), H.mapY(6.5, pos));
            total += sum;
            if ((k & 1) == 0) {
                sum = -sum;
            }
            alternating += sum;
            count += 2;
        }
        float n = count;
        // Odd and even k differ by one pair, since k runs from 8 to dim-9 and both ends are even.
        // The extra negated pair biases the alternating sum, and adding back twice the mean sample
        // cancels that. For light odd modules and dark even modules spanning lvW - lvB the result
        // is close to 1: about 0.99 for dim 25. Needs dim > 16, or n is zero.
        return (alternating + 2 * (total / n)) / (n * 0.5F * Math.max(1.0F, lvW - lvB));
    }

    /** Fraction of function-pattern modules matching their expected color, read straight through H. */
    private float quickFp(QrSpec.Layout layout) {
        int[] fpIdx = layout.fpIdx;
        boolean[] fpDark = layout.fpDark;
        int dim = layout.dim;
        float mid = (lvB + lvW) * 0.5F;
        double a = H.a;
        double b = H.b;
        double c = H.c;
        double d = H.d;
        double e = H.e;
        double f = H.f;
        double g = H.g;
        double h = H.h;
        double i = H.i;
        int tested = 0;
        int matched = 0;
        for (int k = 0; k < fpIdx.length; k++) {
            int idx = fpIdx[k];
            int x = idx % dim;
            int y = idx / dim;
            int miss = this.miss;
            // skip the finder corner reported as missing
            if (miss < 0
                    || (miss == 0 ? x >= 9 || y >= 9 : miss == 1 ? x < dim - 9 || y >= 9 : x >= 9 || y < dim - 9)) {
                double u = x + 0.5;
                double v = y + 0.5;
                double w = g * u + h * v + i;
                tested++;
                // Applies H inline, with the projective divide by w, at module centres. A module
                // matches when its gray lies on the expected side of the midpoint of lvB and lvW.
                if (gray((float) ((a * u + b * v + c) / w), (float) ((u * d + e * v + f) / w)) < mid == fpDark[k]) {
                    matched++;
                }
            }
        }
        // If every function module is skipped, tested is zero and this returns NaN.
        return (float) matched / tested;
    }

    /** Fraction of function-pattern bits that match; also updates the timing-pattern scores. */
    private float functionScore(QrSpec.Layout layout) {
        int[] fpIdx = layout.fpIdx;
        boolean[] fpDark = layout.fpDark;
        int dim = layout.dim;
        int timingTotal = 0;
        int timingHits = 0;
        int hits = 0;
        int tested = 0;
        for (int k = 0; k < fpIdx.length; k++) {
            int miss = this.miss;
            if (miss >= 0) {
                int idx = fpIdx[k];
                int x = idx % dim;
                int y = idx / dim;
                if (miss == 0 ? x < 9 && y < 9 : miss == 1 ? x >= dim - 9 && y < 9 : x < 9 && y >= dim - 9) {
                    continue;
                }
            }
            tested++;
            int idx = fpIdx[k];
            boolean ok = bit[idx] != 0 == fpDark[k];
            if (ok) {
                hits++;
            }
            int x = idx % dim;
            int y = idx / dim;
            // Timing modules lie on row or column 6 from index 8 to dim-9. Only those listed in
            // fpIdx are counted.
            if (x == 6 && y >= 8 && y < dim - 8 || y == 6 && x >= 8 && x < dim - 8) {
                timingTotal++;
                if (ok) {
                    timingHits++;
                }
            }
        }
        float timingMatched = timingHits;
        // max(1, ...) keeps tmScore at 0 rather than NaN when no timing module is tested.
        tmScore = timingMatched / Math.max(1, timingTotal);
        float half = timingTotal * 0.5F;
        double n = timingTotal;
        // Random bits match about half of the n timing modules, with a spread of sqrt(n)/2. tmOk
        // asks for 1.5 of those spreads above half, and tmWeak for 0.6. For dim 25, n = 18: tmOk
        // needs 13 matches and tmWeak needs 11.
        tmOk = timingMatched >= (float) Math.sqrt(n) * 0.75F + half;
        tmWeak = timingMatched >= half + (float) Math.sqrt(n) * 0.3F;
        return (float) hits / tested;
    }

    private void dumpBits(int dim, String tag) {
        StringBuilder grid = new StringBuilder("GRID " + dim + " " + tag + (gridOn ? "g" : "") + " ");
        for (int y = 0; y < dim; y++) {
            for (int x = 0; x < dim; x++) {
                map(x + 0.5F, y + 0.5F);
                // Points are module centres mapped through map, then scaled and offset, and
                // printed to one decimal.
                grid.append(Math.round((mapU * scale + offX) * 10.0F) / 10.0F).append(',')
                        .append(Math.round((mapV * scale + offY) * 10.0F) / 10.0F).append(';');
            }
        }
        System.err.println(grid);
        // Gray values are printed only for the s0 and blur dumps.
        if (tag.equals("s0") || tag.equals("blur")) {
            StringBuilder grayLine = new StringBuilder("GRAY " + dim + " ");
            for (int k = 0; k < dim * dim; k++) {
                grayLine.append(G[k]).append(',');
            }
            System.err.println(grayLine);
        }
        StringBuilder mat = new StringBuilder("MAT " + dim + " " + tag + (gridOn ? "g" : "") + " ");
        int n = dim * dim;
        for (int k = 0; k < n; k++) {
            mat.append(bit[k] != 0 ? '1' : '0');
        }
        mat.append(' ');
        for (int k = 0; k < n; k++) {
            // Maps confidence 0..255 to a single digit: 255 / 26 gives 9, and min caps it there.
            mat.append((char) (Math.min(9, (conf[k] & 0xff) / 26) + 48));
        }
        System.err.println(mat);
    }

    private Result sampleAndDecode(QrSpec.Layout layout, boolean retry) {
        int dim = layout.dim;
        if (FrameContext.PROF) {
            stSample++;
        }
        long start = System.nanoTime();
        sampleGrid(dim);
        if (FrameContext.PROF) {
            stTs += System.nanoTime() - start;
        }
        // Fixed before the passes run, so no later pass changes whether PSF refinement may be
        // tried.
        boolean psfEligible = blurry || smpMs < 3.5F || retry;
        psfRan = false;
        int passes = ctx.options.tryHarder ? SHARPEN.length : 1;
        Result result = null;
        boolean firstTmOk = false;
        for (int pass = 0; pass < passes && result == null; pass++) {
            binarize(dim, SHARPEN[pass]);
            float score = functionScore(layout);
            if (pass == 0) {
                fpScore = score;
                firstTmOk = tmOk;
                tmWeak0 = tmWeak;
                if (score > bestFp) {
                    bestFp = score;
                    bestDim = dim;
                }
            }
            if (stats) {
                stFp = Math.max(stFp, score);
            }
            if (dump) {
                dumpBits(dim, "s" + pass);
            }
            if (debug) {
                System.err.printf("  dim=%d sharp=%.1f fp=%.2f mesh=%d%n", dim, SHARPEN[pass], score, meshK);
            }
            // Below 0.6 on the unsharpened pass, no sharpening is tried. Between 0.6 and 0.72, the
            // next sharpen level gets a chance.
            if (score < 0.72F) {
                if (pass == 0 && score < 0.6F) {
                    break;
                }
            } else {
                // With a finder skipped, decoding also needs a timing score of at least 0.7. Below
                // 0.6 on pass 0, all passes stop.
                if (miss >= 0) {
                    float tmScore = this.tmScore;
                    if (tmScore < 0.7F) {
                        if (pass == 0 && tmScore < 0.6F) {
                            break;
                        }
                        continue;
                    }
                }
                long decodeStart = System.nanoTime();
                result = decodeGrid(layout,
                        pass == 0 && ctx.options.tryHarder && score >= 0.85F && this.tmScore >= 0.75F);
                if (FrameContext.PROF) {
                    stTd += System.nanoTime() - decodeStart;
                }
                if (ctx.expired()) {
                    break;
                }
            }
        }
        // Later passes overwrote tmOk in functionScore, so the track and PSF checks below use the
        // pass-0 value. tmScore still holds the last pass's value.
        tmOk = firstTmOk;
        if (result == null && !retry && liveTracks() && fpScore >= TRK_FP) {
            long trackStart = System.nanoTime();
            result = combine(layout);
            if (FrameContext.PROF) {
                stTrk += System.nanoTime() - trackStart;
            }
            if (result != null) {
                tmOk = firstTmOk;
                return result;
            }
        }
        // PSF refinement runs at most six times while nPsf counts up. A second round runs only if
        // the first refined grid still fails to decode.
        if (result == null && costly && psfEligible && fpScore >= 0.8F && (tmOk || blurry)
                && (miss < 0 || this.tmScore >= 0.7F) && nPsf < 6 && !ctx.expired()) {
            nPsf++;
            psfRan = true;
            if (FrameContext.PROF) {
                stPsf++;
            }
            long psfStart = System.nanoTime();
            boolean refined = psfRefine(layout);
            if (FrameContext.PROF) {
                stTp += System.nanoTime() - psfStart;
            }
            if (refined) {
                if (dump) {
                    dumpBits(dim, "psf");
                }
                result = decodeGrid(layout, false);
                if (result == null && !ctx.expired() && psfRound2(layout)) {
                    if (dump) {
                        dumpBits(dim, "psf2");
                    }
                    result = decodeGrid(layout, false);
                }
            }
        }
        return result;
    }

    private boolean liveTracks() {
        // Combining tracks applies only to moving frames under tryHarder with a budget below
        // RapDecoder.TIGHT_MS.
        return !NO_TRACKS && !ctx.still && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS && ctx.options.tryHarder;
    }

    /**
     * Builds soft per-module values ({@code trk.sv}) and weights ({@code trk.wv}) for the current
     * frame, excluding luminance-flat regions. Returns false when contrast is too low.
     */
    private boolean softFrame(QrSpec.Layout layout) {
        int dim = layout.dim;
        int n = dim * dim;
        // binarize writes GT while gtOn is set, so GT is sized before the call.
        if (GT.length < 31329) {
            GT = new int[31329];
        }
        gtOn = true;
        binarize(dim, 0.0F);
        gtOn = false;
        int darkCount = 0;
        int lightCount = 0;
        double darkSum = 0.0;
        double lightSum = 0.0;
        for (int k = 0; k < n; k++) {
            // gOut must cover dim * dim modules. Nonzero entries are left out of every statistic
            // below.
            if (gOut[k] == 0) {
                if (bit[k] != 0) {
                    darkSum += (double) G[k];
                    darkCount++;
                } else {
                    lightSum += (double) G[k];
                    lightCount++;
                }
            }
        }
        if (darkCount >= 8 && lightCount >= 8) {
            float dark = (float) (darkSum / darkCount);
            float light = (float) (lightSum / lightCount);
            float contrast = light - dark;
            // Frames whose dark and light means differ by less than 128 are rejected.
            if (contrast < 128.0F) {
                return false;
            }
            double squares = 0.0;
            for (int k = 0; k < n; k++) {
                if (gOut[k] == 0) {
                    float residual = G[k] - (bit[k] != 0 ? dark : light);
                    squares += (double) (residual * residual);
                }
            }
            // SNR is the contrast over the RMS residual from the two class means, plus 1 so it
            // never divides by zero. Contrast 400 and RMS 199 give snr 2 and frameW 0.5. An snr of
            // 4 would give 2, capped at 1.5.
            float snr = contrast / ((float) Math.sqrt(squares / (darkCount + lightCount)) + 1.0F);
            trk.frameW = Math.min(1.5F, snr * snr / 8.0F);
            trk.ensureScratch(n);
            float[] sv = trk.sv;
            float[] wv = trk.wv;
            // fl and fl2 grow together, so the length of fl stands for both.
            if (fl.length < 31329) {
                fl = new byte[31329];
                this.fl2 = new byte[31329];
            }
            Arrays.fill(fl, 0, n, (byte) 0);
            int flatTolerance = (int) (0.3F * contrast);
            // mark 4x4 blocks whose gray range stays within the tolerance as flat
            for (int y = 0; y + 3 < dim; y++) {
                for (int x = 0; x + 3 < dim; x++) {
                    int max = -1;
                    int min = 1048576;
                    // Stops scanning rows once the range exceeds the tolerance; the block is then
                    // not flat.
                    for (int yy = y; yy < y + 4 && max - min <= flatTolerance; yy++) {
                        for (int xx = x; xx < x + 4; xx++) {
                            int value = G[yy * dim + xx];
                            if (value < min) {
                                min = value;
                            }
                            if (value > max) {
                                max = value;
                            }
                        }
                    }
                    if (max - min <= flatTolerance) {
                        for (int yy = y; yy < y + 4; yy++) {
                            for (int xx = x; xx < x + 4; xx++) {
                                fl[yy * dim + xx] = 1;
                            }
                        }
                    }
                }
            }
            // dilate the flat mask by one module and merge it with the excluded modules
            for (int y = 0; y < dim; y++) {
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    byte excluded = gOut[idx];
                    int last = dim - 1;
                    // A module is excluded if gOut marks it or any flat module lies in its 3x3
                    // neighbourhood.
                    for (int yy = Math.max(0, y - 1); yy <= Math.min(last, y + 1) && excluded == 0; yy++) {
                        for (int xx = Math.max(0, x - 1); xx <= Math.min(last, x + 1); xx++) {
                            if (fl[yy * dim + xx] != 0) {
                                excluded = 1;
                                break;
                            }
                        }
                    }
                    this.fl2[idx] = excluded;
                }
            }
            int stride = dim + 1;
            if (IN2.length < 31684) {
                IN2 = new int[31684];
            }
            // IN is reused here for sums over kept modules only, replacing the integral image left
            // by binarize.
            for (int x = 0; x <= dim; x++) {
                IN[x] = 0;
                IN2[x] = 0;
            }
            // integral images of gray sums (IN) and counts (IN2) over non-excluded modules
            for (int y = 0; y < dim; y++) {
                int row = (y + 1) * stride;
                IN[row] = 0;
                IN2[row] = 0;
                int rowSum = 0;
                int rowCount = 0;
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    if (this.fl2[idx] == 0) {
                        rowSum += G[idx];
                        rowCount++;
                    }
                    int at = row + x + 1;
                    int above = y * stride + x + 1;
                    IN[at] = IN[above] + rowSum;
                    IN2[at] = IN2[above] + rowCount;
                }
            }
            float softScale = 2.0F / contrast;
            float midLevel = (dark + light) * 0.5F;
            for (int y = 0; y < dim; y++) {
                int ny0 = Math.max(0, y - 2);
                int last = dim - 1;
                int ny1 = Math.min(last, y + 2);
                int y0 = Math.max(0, y - 3);
                int y1 = Math.min(dim, y + 4);
                int wy0 = Math.max(0, y - 7);
                int wy1 = Math.min(dim, y + 8);
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    if (this.fl2[idx] != 0) {
                        sv[idx] = 0.0F;
                        wv[idx] = 0.0F;
                    } else {
                        int nx0 = Math.max(0, x - 2);
                        int nx1 = Math.min(last, x + 2);
                        int max = -1;
                        int min = 1048576;
                        for (int yy = ny0; yy <= ny1; yy++) {
                            for (int xx = nx0; xx <= nx1; xx++) {
                                int near = yy * dim + xx;
                                if (this.fl2[near] == 0) {
                                    int value = G[near];
                                    if (value < min) {
                                        min = value;
                                    }
                                    if (value > max) {
                                        max = value;
                                    }
                                }
                            }
                        }
                        // 2.857143 is 1 / 0.35, so the weight rises from 0 at a 5x5 range of 0.25
                        // of the contrast to 1 at 0.6. A range of 0.4 of the contrast gives about
                        // 0.43.
                        float weight = ((max - min) / contrast - 0.25F) * 2.857143F;
                        if (weight < 0.0F) {
                            weight = 0.0F;
                        } else if (weight > 1.0F) {
                            weight = 1.0F;
                        }
                        wv[idx] = weight;
                        int x0 = Math.max(0, x - 3);
                        int x1 = Math.min(dim, x + 4);
                        int wx0 = Math.max(0, x - 7);
                        int wx1 = Math.min(dim, x + 8);
                        int r1 = y1 * stride;
                        int a11 = r1 + x1;
                        int r0 = y0 * stride;
                        int a01 = r0 + x1;
                        int a10 = r1 + x0;
                        int a00 = r0 + x0;
                        int count = IN2[a11] - IN2[a01] - IN2[a10] + IN2[a00];
                        int wr1 = wy1 * stride;
                        int b11 = wr1 + wx1;
                        int wr0 = wy0 * stride;
                        int b01 = wr0 + wx1;
                        int b10 = wr1 + wx0;
                        int b00 = wr0 + wx0;
                        int wideCount = IN2[b11] - IN2[b01] - IN2[b10] + IN2[b00];
                        float localMean;
                        if (count > 0 && wideCount > 0) {
                            // This is the same two-window average as in binarize, but each mean
                            // divides by its count of kept modules. Flat and excluded modules
                            // therefore do not pull the threshold.
                            localMean = ((float) (IN[a11] - IN[a01] - IN[a10] + IN[a00]) / count
                                    + (float) (IN[b11] - IN[b01] - IN[b10] + IN[b00]) / wideCount) * 0.5F;
                        } else {
                            localMean = midLevel;
                        }
                        // Positive means darker than the local mean, the same sense as bit 1. A
                        // module half the contrast below the mean reaches 1.
                        float soft = (localMean - G[idx]) * softScale;
                        if (soft < -1.0F) {
                            soft = -1.0F;
                        } else if (soft > 1.0F) {
                            soft = 1.0F;
                        }
                        sv[idx] = soft;
                    }
                }
            }
            return true;
        }
        return false;
    }
}
