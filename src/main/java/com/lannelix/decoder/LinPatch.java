package com.lannelix.decoder;

import java.util.Arrays;

final class LinPatch {
    static final int MAX_ROWS = 64;
    // column width of one node in register()
    static int NODE = 24;

    int os;
    float sx, sy, bx, by;
    float ox, oy, t0;
    int N, H, jc;
    float alpha, beta;
    float actMax;
    int narrow;

    float[] raw = new float[0];   // resampled rows, H x N
    float[] al = new float[0];    // rows after align()
    float[] act = new float[0];   // per-sample activity or weight
    final float[] off = new float[MAX_ROWS];
    final float[] score = new float[MAX_ROWS];
    final boolean[] valid = new boolean[MAX_ROWS];

    // scratch carried across calls so the per-tick path allocates nothing
    private float[] prefixPos = new float[0];
    private float[] prefixNeg = new float[0];
    private float[] weightSum = new float[0];
    private float[] scratchA = new float[0];   // register(): previous band; also deadFraction(), correlationWeights()
    private float[] scratchB = new float[0];   // register(): current band; also structured()
    private int[] edgePos = new int[0];        // stitchMask(): edges of a row confirmed by a neighbour row
    private int gapSpan;                       // stitchMask(): gap tolerance of pass 2, reused by combineStitch()
    private int[] accum = new int[0];          // build(): per-column sample accumulators
    // combineStitch(): per-column sample lists and the handover positions
    private final float[] top = new float[MAX_ROWS];
    private final float[] vals = new float[MAX_ROWS];
    private final int[] handoverPos = new int[MAX_ROWS];
    private int handoverCount;
    // stitchMask(): per-row signed edges, the edge-spacing histogram and the
    // per-column run tallies behind the handover detection
    private int[] edgeAll = new int[0];
    private byte[] mask = new byte[0];   // stitchMask(): samples active in the row and both neighbour rows
    private final int[] edgeCount = new int[MAX_ROWS];
    private final int[] histogram = new int[MAX_ROWS];
    private int[] validCount = new int[0];
    private int[] startCount = new int[0];
    private int[] endCount = new int[0];
    private final float[] endingSum = new float[32];    // combineStitch(); deadFraction() segment peaks
    private final float[] startingSum = new float[32];
    private int[] tapCount = new int[0];

    /** Resamples H rows of columns across the region into {@link #raw}. Returns
     *  false when fewer than 40 columns fit inside the image. */
    boolean build(LumaImage img, LinDetector.Region r, int os, float lineUpCm, float scanCm, int rows, int cross) {
        this.os = os;
        sx = r.ux;
        sy = r.uy;
        bx = r.bx;
        by = r.by;
        // Clamped to 4..MAX_ROWS because off, score, valid and the other per-row arrays have
        // MAX_ROWS slots.
        H = Math.min(MAX_ROWS, Math.max(4, rows));

        float dn = (r.hu + lineUpCm) * 2.0f;
        float stepX = sx / os;
        float stepY = sy / os;
        float col0 = r.cx - sx * (r.hu + lineUpCm);
        float row0 = r.cy - sy * (r.hu + lineUpCm);
        float dv = 2.0f * scanCm / H;
        int width = img.width, height = img.height;
        // The 0.06 margin keeps the last sample below width - 1 after the rounded fixed-point
        // steps add up, so its right neighbour exists.
        float maxX = width - 1.06f;
        float maxY = height - 1.06f;
        float hc = scanCm + cross * 0.5f;
        // Clip the column range so both outer lines of the sample box stay inside the image.
        int j0 = 0, j1 = (int) (dn * os);
        // Trims against the lines at -hc and +hc, the outermost row edges widened by half of
        // cross. A zero step whose fixed coordinate lies outside sets j1 to 0, so N falls below
        // 40.
        for (int sgn = -1; sgn <= 1; sgn += 2) {
            float cu = sgn * hc;
            float cx = col0 - 0.5f + bx * cu - 0.06f;
            float cy = row0 - 0.5f + cu * by - 0.06f;
            if (stepX > 1e-6f) {
                j0 = Math.max(j0, (int) Math.ceil(-cx / stepX));
                j1 = Math.min(j1, (int) Math.floor((maxX - cx) / stepX) + 1);
            } else if (stepX < -1e-6f) {
                j0 = Math.max(j0, (int) Math.ceil((maxX - cx) / stepX));
                j1 = Math.min(j1, (int) Math.floor(-cx / stepX) + 1);
            } else if (cx < 0 || cx > maxX) {
                j1 = 0;
            }
            if (stepY > 1e-6f) {
                j0 = Math.max(j0, (int) Math.ceil(-cy / stepY));
                j1 = Math.min(j1, (int) Math.floor((maxY - cy) / stepY) + 1);
            } else if (stepY < -1e-6f) {
                j0 = Math.max(j0, (int) Math.ceil((maxY - cy) / stepY));
                j1 = Math.min(j1, (int) Math.floor(-cy / stepY) + 1);
            } else if (cy < 0 || cy > maxY) {
                j1 = 0;
            }
        }
        N = j1 - j0;
        if (N < 40) {
            return false;
        }
        // Move the origin and the start parameter past the trimmed leading columns.
        ox = col0 + j0 * stepX;
        oy = row0 + j0 * stepY;
        // The start parameter of the first kept column: the box starts at -(hu + lineUpCm), and
        // each column adds 1/os.
        t0 = -(r.hu + lineUpCm) + (float) j0 / os;

        int n = H * N;
        // raw, al and act are allocated together and only grow, so entries past H * N hold values
        // from earlier builds.
        if (raw.length < n) {
            raw = new float[n];
            al = new float[n];
            act = new float[n];
        }
        // N + 2 covers the N + 1 prefix sums of activity() and the band buffers of register().
        if (prefixPos.length < N + 2) {
            prefixPos = new float[N + 2];
            prefixNeg = new float[N + 2];
            weightSum = new float[N + 2];
            scratchA = new float[N + 2];
            scratchB = new float[N + 2];
        }
        // 16.16 fixed-point bilinear sampling, averaged over `cross` parallel lines per row.
        byte[] src = img.data;
        int srcRow = img.rowStride;
        float invSamples = 1.0f / (cross * 65536.0f);
        if (this.accum.length < N) {
            this.accum = new int[N];
        }
        int[] accum = this.accum;
        int fdx = Math.round(stepX * 65536.0f), fdy = Math.round(stepY * 65536.0f);
        // Shift binds looser than minus, so this is (width - 1) << 16. Clamping one below it keeps
        // x0 + 1 and y0 + 1 inside the image for the bilinear reads.
        int fx0 = width - 1 << 16, fy0 = height - 1 << 16;
        for (int v = 0; v < H; v++) {
            // Row centres tile [-scanCm, scanCm]; e.g. H 4 and scanCm 2 give dv 1 and offsets
            // -1.5, -0.5, 0.5, 1.5.
            off[v] = -scanCm + (v + 0.5f) * dv;
            int row = N * v;
            Arrays.fill(accum, 0, N, 0);
            for (int k = 0; k < cross; k++) {
                // The cross lines are spread evenly within the row's band; e.g. cross 3 puts them
                // at -dv/3, 0 and +dv/3 from the row centre.
                float u = off[v] + (k - (cross - 1) * 0.5f) * (dv / cross);
                int fox = Math.round((ox - 0.5f + bx * u) * 65536.0f);
                int foy = Math.round((oy - 0.5f + u * by) * 65536.0f);
                for (int p = 0; p < N; p++, fox += fdx, foy += fdy) {
                    int px = fox < 0 ? 0 : (fox >= fx0 ? fx0 - 1 : fox);
                    int py = foy < 0 ? 0 : (foy >= fy0 ? fy0 - 1 : foy);
                    int x0 = px >> 16, y0 = py >> 16;
                    int fx = (px >> 8) & 255, fy = (py >> 8) & 255;
                    int idx = y0 * srcRow + x0;
                    int top = (src[idx] & 0xFF) * (256 - fx) + (src[idx + 1] & 0xFF) * fx;
                    int bot = (src[idx + srcRow] & 0xFF) * (256 - fx) + (src[idx + srcRow + 1] & 0xFF) * fx;
                    // Weights carry 8 fractional bits, so each sample adds up to 255 * 65536. An
                    // int accumulator holds that for cross up to 128 lines.
                    accum[p] += top * (256 - fy) + bot * fy;
                }
            }
            for (int p = 0; p < N; p++) {
                raw[row + p] = accum[p] * invSamples;
            }
        }

        // alpha and beta restart at 0, so the next align() or register() starts from unshifted
        // rows.
        jc = H / 2;
        beta = 0;
        alpha = 0;
        return true;
    }

    /** Number of samples, at most n, of the line from (x0, y0) with step
     *  (sxu, syu) that fall inside the image. */
    static int clipLen(LumaImage img, float x0, float y0, float sxu, float syu, int n) {
        float mx = img.width - 1.001f, my = img.height - 1.001f;
        float cx = x0 - 0.5f, cy = y0 - 0.5f;
        int j0 = 0, j1 = n;
        if (sxu > 1e-6f) {
            j0 = Math.max(j0, (int) Math.ceil(-cx / sxu));
            j1 = Math.min(j1, (int) Math.floor((mx - cx) / sxu) + 1);
        } else if (sxu < -1e-6f) {
            j0 = Math.max(j0, (int) Math.ceil((mx - cx) / sxu));
            j1 = Math.min(j1, (int) Math.floor(-cx / sxu) + 1);
        } else if (cx < 0 || cx > mx) {
            // A zero step whose fixed coordinate lies outside the image leaves no sample.
            j1 = j0;
        }
        if (syu > 1e-6f) {
            j0 = Math.max(j0, (int) Math.ceil(-cy / syu));
            j1 = Math.min(j1, (int) Math.floor((my - cy) / syu) + 1);
        } else if (syu < -1e-6f) {
            j0 = Math.max(j0, (int) Math.ceil((my - cy) / syu));
            j1 = Math.min(j1, (int) Math.floor(-cy / syu) + 1);
        } else if (cy < 0 || cy > my) {
            j1 = j0;
        }
        return Math.max(0, j1 - j0);
    }

    void align() {
        float mid = N * 0.5f;
        for (int v = 0; v < H; v++) {
            int row = v * N;
            float tilt = (v - jc) * alpha;   // column shift vs distance from centre
            float d = (v - jc) * beta;       // scale change about the middle column
            if (tilt == 0 && d == 0) {
                System.arraycopy(raw, row, al, row, N);
                continue;
            }
            // Sample c of row v reads raw column c + (v - jc) * (alpha + beta * (c - N / 2)). E.g.
            // alpha 0.5, v - jc = 2 and beta 0 shift the row by one column. Row jc is always
            // copied unchanged.
            float pos = tilt - d * mid;
            float inc = 1 + d;
            // Clamped so that k + 1 is at most N - 1.
            float hi = N - 1.001f;
            for (int c = 0; c < N; c++, pos += inc) {
                float p = pos < 0 ? 0 : (pos > hi ? hi : pos);
                int k = (int) p;
                float f = p - k;
                al[row + c] = raw[row + k] + f * (raw[row + k + 1] - raw[row + k]);
            }
        }
    }

    /** Refines alpha (column shift per row) and beta (scale change per row): for
     *  consecutive bands of `stride` rows, the gradient-based shift of each node
     *  of NODE columns is measured and a line over the column position is fitted
     *  by weighted least squares. Iterates on the aligned rows until the
     *  corrections become small. */
    void register(int stride, int iters) {
        float mid = N * 0.5f;
        // Rows past bandCount * stride take no part in the measurement.
        int bandCount = H / stride;
        if (bandCount < 2) {
            align();
            return;
        }
        for (int it = 0; it < iters; it++) {
            // Iteration 0 measures on raw. Later iterations measure on al, which already carries
            // alpha and beta, so da and db are increments.
            float[] src = it == 0 ? raw : al;
            float[] buf0 = scratchA;
            float[] buf1 = scratchB;
            band(src, 0, stride, buf0);
            double sw = 0, swxx = 0, swx = 0, swv = 0, swxv = 0;
            for (int b = 1; b < bandCount; b++) {
                band(src, b, stride, buf1);
                // Nodes start at column 1 and end before N - 1, so c ± 1 stays inside the band.
                // Only every other column is used.
                for (int c0 = 1; c0 + NODE < N - 1; c0 += NODE) {
                    float sgd = 0, sgg = 0;
                    for (int c = c0; c < c0 + NODE; c += 2) {
                        // The gradient is averaged over both bands, so -sgd / sgg is the
                        // least-squares shift in columns of the current band against the previous
                        // one. It holds for small shifts only.
                        float g = (buf0[c + 1] - buf0[c - 1] + (buf1[c + 1] - buf1[c - 1])) * 0.25f;
                        sgd += (buf1[c] - buf0[c]) * g;
                        sgg += g * g;
                    }
                    if (sgg < NODE * 0.5f) {
                        continue;
                    }
                    float dyV = -sgd / sgg;
                    // Larger estimates are outside the linear model, so each node is clamped to
                    // ±0.8 columns.
                    if (dyV > 0.8f) {
                        dyV = 0.8f;
                    } else if (dyV < -0.8f) {
                        dyV = -0.8f;
                    }
                    double x = c0 + NODE * 0.5 - mid;
                    double w = sgg;
                    sw += w;
                    double wx = w * x;
                    swx += wx;
                    swxx += wx * x;
                    // Dividing by stride gives shift per row. The fit below is shift = da + db *
                    // x, with x measured from the middle column and weighted by gradient energy.
                    double wv = w * (dyV / stride);
                    swv += wv;
                    swxv += wv * x;
                }
                float[] tmp = buf1;
                buf1 = buf0;
                buf0 = tmp;
            }
            // The bands were swapped each step. Storing both back keeps scratchA and scratchB as
            // the two distinct N + 2 buffers that other methods reuse.
            scratchA = buf0;
            scratchB = buf1;
            // No node had enough texture. On the first iteration align() still runs so al is
            // filled; later iterations have already run it.
            if (sw <= 0) {
                if (it == 0) {
                    align();
                }
                return;
            }
            double det = sw * swxx - swx * swx;
            double da, db;
            // When the nodes span too narrow a column range to fit a slope, only the weighted mean
            // shift is applied.
            if (det > 1e-6 * sw * swxx && swxx > 0) {
                da = (swxx * swv - swxv * swx) / det;
                db = (swxv * sw - swv * swx) / det;
            } else {
                da = swv / sw;
                db = 0;
            }
            alpha += (float) da;
            beta += (float) db;
            if (LinDecoder.debugRuns) {
                System.err.printf("  register it %d: da %.4f db %.6f -> alpha %.4f beta %.6f%n",
                        it, da, db, alpha, beta);
            }
            align();
            // Stops once the shift per row and the extra shift at the row ends (db * N / 2) are
            // both below 0.003 columns.
            if (Math.abs(da) < 0.003 && Math.abs(db) * N * 0.5 < 0.003) {
                break;
            }
        }
    }

    private void band(float[] src, int lo, int stride, float[] dst) {
        for (int c = 0; c < N; c++) {
            dst[c] = 0;
        }
        for (int v = lo * stride; v < (lo + 1) * stride; v++) {
            int row = v * N;
            for (int c = 0; c < N; c++) {
                dst[c] += src[row + c];
            }
        }
        float inv = 1f / stride;
        for (int c = 0; c < N; c++) {
            dst[c] *= inv;
        }
    }

    /** Per-sample activity: the smaller of the summed rising and summed falling
     *  gradients in a window of 2*half+1 columns, less a noise threshold. A row
     *  is valid when its summed activity reaches 3% of the best row's. */
    void activity(int half, float sampleSpacing) {
        // The noise floor scales with window length; e.g. half 2 and spacing 1 give 5 * 0.56 * 1.5
        // = 4.2.
        float threshold = (half * 2 + 1) * 0.56f * sampleSpacing * 1.5f;
        actMax = 0;
        float maxScore = 0;
        for (int v = 0; v < H; v++) {
            int row = N * v;
            float[] pp = prefixPos;
            float[] pn = prefixNeg;
            pn[0] = 0;
            pp[0] = 0;
            for (int c = 0; c < N; c++) {
                float grad = 0;
                // The first and last columns get zero gradient. Windows are cut at the row ends
                // while the threshold stays the same, so activity near the ends reads lower.
                if (c > 0 && c < N - 1) {
                    grad = al[row + c + 1] - al[row + c - 1];
                }
                pp[c + 1] = pp[c] + (grad > 0 ? grad : 0);
                pn[c + 1] = pn[c] + (grad < 0 ? -grad : 0);
            }
            float sum = 0;
            for (int c = 0; c < N; c++) {
                int a = c - half, b = c + half + 1;
                if (a < 0) {
                    a = 0;
                }
                if (b > N) {
                    b = N;
                }
                float rise = pp[b] - pp[a];
                float fall = pn[b] - pn[a];
                // Taking the smaller sum makes a lone ramp score 0. Only windows that both rise
                // and fall, as around a bar, count.
                float balanced = rise < fall ? rise : fall;
                float x = balanced - threshold;
                if (x < 0) {
                    x = 0;
                }
                act[row + c] = x;
                sum += x;
                if (x > actMax) {
                    actMax = x;
                }
            }
            score[v] = sum;
            if (sum > maxScore) {
                maxScore = sum;
            }
        }
        for (int v = 0; v < H; v++) {
            // The maxScore test keeps every row invalid when no row has any activity. Without it
            // all rows would pass as 0 >= 0.
            valid[v] = score[v] >= 0.03f * maxScore && maxScore > 0;
        }
    }

    /** Splits the columns into 12 segments and sums the activity per row and
     *  segment. For each row that is bright (over half its segment peak) in some
     *  well-lit segment, counts the well-lit segments (peak over 20% of the
     *  overall peak) that read dark (under 15% of their peak). Returns the dark
     *  fraction of the counted segments, or 0 when nothing could be counted. */
    float deadFraction() {
        final int SEG = 12;
        // The last N % 12 columns fall into no segment. Fewer than 48 columns return 0.
        int W = N / SEG;
        if (W < 4) {
            return 0;
        }
        // endingSum only holds values within one handover in combineStitch(), so its first 12
        // slots can hold the segment peaks here.
        float[] colMax = endingSum;
        for (int k = 0; k < SEG; k++) {
            colMax[k] = 0;
        }
        // Grows scratchA to at least N + 2 as well, because register() and correlationWeights()
        // use it as a per-column buffer.
        float[] segVal = scratchA.length >= H * SEG ? scratchA
                : (scratchA = new float[Math.max(N + 2, H * SEG)]);
        for (int v = 0; v < H; v++) {
            int row = v * N;
            for (int s = 0; s < SEG; s++) {
                float sum = 0;
                for (int c = s * W, end = c + W; c < end; c++) {
                    sum += act[row + c];
                }
                segVal[v * SEG + s] = sum;
                if (sum > colMax[s]) {
                    colMax[s] = sum;
                }
            }
        }
        float gMax = 0;
        for (int k = 0; k < SEG; k++) {
            if (colMax[k] > gMax) {
                gMax = colMax[k];
            }
        }
        if (gMax <= 0) {
            return 0;
        }
        int checked = 0, dead = 0;
        for (int v = 0; v < H; v++) {
            for (int s = 0; s < SEG; s++) {
                // E.g. with gMax 100, a segment whose peak is 30 is well lit and a row value over
                // 15 there is bright. A well-lit segment with peak 40 reads dark below 6. The
                // bright segment is itself counted and never reads dark.
                if (colMax[s] > gMax * 0.20f && segVal[v * SEG + s] > colMax[s] * 0.50f) {
                    // bright here — count the well-lit segments of this row that read dark
                    for (int t = 0; t < SEG; t++) {
                        if (colMax[t] > gMax * 0.20f) {
                            checked++;
                            if (segVal[v * SEG + t] < colMax[t] * 0.15f) {
                                dead++;
                            }
                        }
                    }
                    break; // one bright segment per row is enough to test
                }
            }
        }
        return checked == 0 ? 0 : (float) dead / checked;
    }

    /** Scores each row by the covariance of its profile with the mean profile of
     *  all rows. Rows reaching 30% of the best score are valid and get a uniform
     *  weight of the square root of their relative score; the others get 0. */
    void correlationWeights() {
        float[] mean = scratchA;
        for (int col = 0; col < N; col++) {
            mean[col] = 0;
        }
        for (int row = 0; row < H; row++) {
            int rowPixel = row * N;
            for (int col = 0; col < N; col++) {
                mean[col] += al[rowPixel + col];
            }
        }
        float consensusMean = 0;
        for (int col = 0; col < N; col++) {
            mean[col] /= H;
            consensusMean += mean[col];
        }
        consensusMean /= N;
        float maxCorr = 0;
        for (int row = 0; row < H; row++) {
            int rowPixel = row * N;
            float rowMean = 0;
            for (int col = 0; col < N; col++) {
                rowMean += al[rowPixel + col];
            }
            rowMean /= N;
            float corr = 0;
            for (int col = 0; col < N; col++) {
                // Unnormalised covariance. Rows anti-correlated with the mean profile score below
                // 0 and become invalid. When no row scores above 0, every row is invalid.
                corr += (al[rowPixel + col] - rowMean) * (mean[col] - consensusMean);
            }
            score[row] = corr;
            if (corr > maxCorr) {
                maxCorr = corr;
            }
        }
        actMax = 1.0f;
        for (int row = 0; row < H; row++) {
            float weight = maxCorr > 0 ? score[row] / maxCorr : 0;
            valid[row] = weight >= 0.30f;
            int rowPixel = row * N;
            // The square root makes the act² weight in combine() proportional to the relative
            // score; e.g. 0.49 gives act 0.7 and weight about 0.49.
            float val = valid[row] ? (float) Math.sqrt(weight) : 0;
            for (int col = 0; col < N; col++) {
                act[rowPixel + col] = val;
            }
        }
    }

    /** Weighted column consensus: each column is the mean over the valid rows
     *  startRow, startRow + stride, ..., weighted by activity squared plus a
     *  small floor. Returns false when none of these rows is valid. */
    boolean combine(int stride, int startRow, LinLine out) {
        out.ensure(N);
        float floor = actMax * 0.02f;
        // Each used row adds at least eps to every column, so wsum is never 0 below, even where
        // all activity is 0. The 1e-6 covers actMax 0.
        float eps = floor * floor + 1e-6f;
        float[] sum = out.p;
        float[] wsum = weightSum;
        for (int c = 0; c < N; c++) {
            sum[c] = 0;
            wsum[c] = 0;
        }
        int used = 0;
        for (int v = startRow; v < H; v += stride) {
            if (!valid[v]) {
                continue;
            }
            used++;
            int row = v * N;
            for (int c = 0; c < N; c++) {
                float a = act[row + c];
                float wgt = a * a + eps;
                sum[c] += al[row + c] * wgt;
                wsum[c] += wgt;
            }
        }
        if (used == 0) {
            return false;
        }
        for (int c = 0; c < N; c++) {
            sum[c] /= wsum[c];
        }
        out.n = N;
        // The output starts on the centre line of row jc, not the region's middle; e.g. H 4 and
        // scanCm 2 give off[jc] = 0.5.
        out.ox = ox + off[jc] * bx;
        out.oy = oy + off[jc] * by;
        out.dx = sx / os;
        out.dy = sy / os;
        out.t0 = t0;
        out.tdir = 1f / os;
        out.voff = off[jc];
        out.skip = 0;
        return true;
    }

    /** Builds a binary activity mask from edges that are confirmed by a
     *  neighbouring row: a first pass collects the spacing histogram of such
     *  edges, a second pass marks each row between a falling and a rising edge
     *  of every close group. The mask is then limited to samples active in both
     *  neighbour rows too, and columns where many mask runs end and others start
     *  are recorded as handover positions. */
    void stitchMask(float minEdge, float gapScale) {
        // Room for 512 edges per row. Further edges in a row are dropped.
        if (edgeAll.length < H * 512) {
            edgeAll = new int[H * 512];
        }
        Arrays.fill(histogram, 0);
        float thr = Math.max(0.12f * minEdge, 1.5f);
        // Per row: runs of steep gradient become edges, stored as signed
        // 1-based centroid positions (positive rising, negative falling).
        for (int v = 0; v < H; v++) {
            int row = N * v;
            int base = v * 512;
            int count = 0;
            int c = 1;
            // Each run ends with c = e. The first gradient of a run already crosses thr, so e
            // passes c and the scan always advances. Edges come out in increasing position, which
            // the binary search below relies on.
            while (c < N - 1 && count < 512) {
                float g = al[row + c + 1] - al[row + c - 1];
                if (g > -thr && g < thr) {
                    c++;
                    continue;
                }
                boolean rising = g > 0;
                float mass = 0;
                float moment = 0;
                int e;
                for (e = c; e < N - 1; e++) {
                    float ge = al[row + e + 1] - al[row + e - 1];
                    if (rising ? ge < thr : ge > -thr) {
                        break;
                    }
                    if (!rising) {
                        ge = -ge;
                    }
                    mass += ge;
                    moment += ge * (e - c);
                }
                // A central difference spans two samples, so half the summed gradient approximates
                // the brightness step across the edge.
                if (0.5f * mass >= minEdge) {
                    // Positions are 1-based so that no edge sits at 0, where the sign marking
                    // rising or falling would be lost. Readers subtract 1 to get the column.
                    int pos = c + Math.round(moment / mass) + 1;
                    edgeAll[base + count] = rising ? pos : -pos;
                    count++;
                }
                c = e;
            }
            edgeCount[v] = count;
        }
        // An edge is confirmed when the row above or below has an edge of the same sign within os
        // + 1 columns.
        int tol = os + 1;
        if (edgePos.length < 512) {
            edgePos = new int[512];
        }
        float maxScore = 0;
        for (int pass = 0; pass < 2; pass++) {
            int gap;
            if (pass == 1) {
                // gap tolerance from the lower quartile of the edge spacings
                int total = 0;
                for (int d = 1; d < histogram.length; d++) {
                    total += histogram[d];
                }
                int d = 1;
                int cum = 0;
                for (; d < histogram.length - 1; d++) {
                    cum += histogram[d];
                    // d is the smallest spacing reaching a quarter of all spacings; with none
                    // counted it stays 1. E.g. d 4 and gapScale 1.5 give gap (int) 8.5 = 8.
                    if (cum * 4 >= total) {
                        break;
                    }
                }
                narrow = d;
                gap = (int) (d * gapScale + 2.5f);
                gapSpan = gap;
            } else {
                gap = 0;
            }
            for (int v = 0; v < H; v++) {
                int row = N * v;
                int base = v * 512;
                int kept = 0;
                for (int k = 0; k < edgeCount[v]; k++) {
                    int e = edgeAll[base + k];
                    boolean matched = false;
                    for (int dv = -1; dv <= 1 && !matched; dv += 2) {
                        int nv = v + dv;
                        if (nv >= 0 && nv < H) {
                            int nBase = nv * 512;
                            int nCount = edgeCount[nv];
                            // With no neighbour edges hi is -1, so the search is skipped and the
                            // scan finds nothing.
                            int hi = nCount - 1;
                            int abs = Math.abs(e);
                            int lo = 0;
                            // first neighbour edge not before abs - tol
                            while (lo < hi) {
                                int m = lo + hi >> 1;
                                if (Math.abs(edgeAll[nBase + m]) < abs - tol) {
                                    lo = m + 1;
                                    continue;
                                }
                                hi = m;
                            }
                            for (; lo < nCount; lo++) {
                                int ne = edgeAll[nBase + lo];
                                if (Math.abs(ne) > abs + tol) {
                                    break;
                                }
                                if ((ne < 0) == (e < 0) && Math.abs(ne) >= abs - tol) {
                                    matched = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (matched) {
                        edgePos[kept] = e;
                        kept++;
                    }
                }
                if (pass == 0) {
                    for (int k = 0; k + 1 < kept; k++) {
                        int d = Math.abs(edgePos[k + 1]) - Math.abs(edgePos[k]);
                        // Spacings of 64 or more are ignored. Spacing 0 is counted but left out of
                        // the quartile.
                        if (d < histogram.length) {
                            histogram[d]++;
                        }
                    }
                } else {
                    Arrays.fill(act, row, N + row, 0.0f);
                    int covered = 0;
                    int next;
                    for (int a = 0; a < kept; a = next) {
                        // group edges closer than the gap tolerance
                        int b = a;
                        while (true) {
                            next = b + 1;
                            if (next >= kept || Math.abs(edgePos[next]) - Math.abs(edgePos[b]) > gap) {
                                break;
                            }
                            b = next;
                        }
                        if (b - a >= 1) {
                            // Rising edges are dropped from the front and falling edges from the
                            // back, so a marked span always runs from a falling edge to a rising
                            // edge.
                            for (; a < b && edgePos[a] > 0; a++) {
                            }
                            for (; b > a && edgePos[b] < 0; b--) {
                            }
                            if (b > a) {
                                // Back to 0-based columns. from <= to holds because edges are in
                                // increasing position.
                                int from = -edgePos[a] - 1;
                                int to = edgePos[b] - 1;
                                for (int c = from; c <= to; c++) {
                                    act[row + c] = 1.0f;
                                }
                                covered += to - from;
                            }
                        }
                    }
                    float rowScore = covered;
                    score[v] = rowScore;
                    if (rowScore > maxScore) {
                        maxScore = rowScore;
                    }
                }
            }
        }
        for (int v = 0; v < H; v++) {
            valid[v] = score[v] >= 0.03f * maxScore && maxScore > 0;
        }
        actMax = 1.0f;
        if (mask.length < H * N) {
            mask = new byte[H * N];
        }
        // Written to mask first so every row is tested against its unthinned neighbours. The first
        // and last rows stand in for their missing neighbour.
        for (int v = 0; v < H; v++) {
            int row = v * N;
            int above = v > 0 ? row - N : row;
            int below = v < H - 1 ? N + row : row;
            for (int c = 0; c < N; c++) {
                mask[row + c] = (byte) (act[row + c] > 0.0f && act[above + c] > 0.0f && act[below + c] > 0.0f ? 1 : 0);
            }
        }
        int total = H * N;
        for (int k = 0; k < total; k++) {
            act[k] = mask[k];
        }
        if (validCount.length < N + 8) {
            validCount = new int[N + 8];
            startCount = new int[N + 8];
            endCount = new int[N + 8];
        }
        Arrays.fill(validCount, 0, N, 0);
        Arrays.fill(startCount, 0, N, 0);
        Arrays.fill(endCount, 0, N, 0);
        for (int v = 0; v < H; v++) {
            int row = N * v;
            for (int c = 0; c < N; c++) {
                int k = row + c;
                if (act[k] > 0.0f) {
                    validCount[c]++;
                    if (c == 0 || act[k - 1] <= 0.0f) {
                        startCount[c]++;
                    }
                    if (c == N - 1 || act[k + 1] <= 0.0f) {
                        endCount[c]++;
                    }
                }
            }
        }
        handoverCount = 0;
        int reach = os * 3;
        int margin = os * 5;
        // The 5 * os + 2 margin keeps c ± reach here, and pos ± 5 * os in combineStitch(), inside
        // the row. The handover buffers hold 32 values, so their 10 * os + 1 window only fits when
        // os is at most 3.
        for (int c = margin + 2; c < N - margin - 2 && handoverCount < handoverPos.length; c++) {
            int ends = endCount[c];
            if (ends != 0 && ends >= endCount[c - 1] && ends >= endCount[c + 1]) {
                int nearStarts = 0;
                int nearEnds = 0;
                for (int d = -2; d <= 2; d++) {
                    nearEnds += endCount[c + d];
                    nearStarts += startCount[c + d];
                }
                if (nearEnds >= 2 && nearStarts >= 2) {
                    int before = validCount[c - reach];
                    if (before != 0) {
                        int after = validCount[c + reach];
                        // At least 60% of the rows masked reach columns before must end here, and
                        // 60% of those masked after must start here; e.g. before 5 needs nearEnds
                        // 3. After a hit the next reach columns are skipped, so one handover is
                        // not recorded twice.
                        if (after != 0 && nearEnds * 5 >= before * 3 && nearStarts * 5 >= after * 3) {
                            handoverPos[handoverCount++] = c;
                            c += reach;
                        }
                    }
                }
            }
        }
    }

    /** Column consensus over the stitch mask of {@link #stitchMask}: a trimmed
     *  mean of the masked samples, or the mean of the brightest quarter of the
     *  valid rows where no sample is masked. Short unmasked gaps are bridged and
     *  each handover position is replaced by the two row groups' summed profiles
     *  less a fitted smooth step. Returns false when no selected row is valid. */
    boolean combineStitch(int stride, int startRow, LinLine out) {
        out.ensure(N);
        if (tapCount.length < N) {
            tapCount = new int[N];
        }
        float[] p = out.p;
        int used = 0;
        for (int v = startRow; v < H; v += stride) {
            if (valid[v]) {
                used++;
            }
        }
        if (used == 0) {
            return false;
        }
        for (int c = 0; c < N; c++) {
            int n = 0;      // masked samples
            int nTop = 0;   // unmasked samples of valid rows
            for (int v = startRow; v < H; v += stride) {
                float value = al[v * N + c];
                // Masked samples count whether or not their row is valid. Unmasked samples count
                // only from valid rows.
                if (act[N * v + c] > 0) {
                    vals[n] = value;
                    n++;
                } else if (valid[v]) {
                    top[nTop] = value;
                    nTop++;
                }
            }
            tapCount[c] = n;
            if (n == 0 && nTop == 0) {
                // No usable sample in this column at all.
                p[c] = c > 0 ? p[c - 1] : 255;
            } else if (n > 0) {
                float sum = 0;
                if (n < 4) {
                    for (int i = 0; i < n; i++) {
                        sum += vals[i];
                    }
                    p[c] = sum / n;
                } else {
                    // Sort ascending, drop a quarter from each end and average
                    // the rest. Insertion sort is fine for this few rows.
                    for (int i = 1; i < n; i++) {
                        float v = vals[i];
                        int j = i - 1;
                        while (j >= 0 && vals[j] > v) {
                            vals[j + 1] = vals[j];
                            j--;
                        }
                        vals[j + 1] = v;
                    }
                    // E.g. n 7 trims 1 from each end and averages the middle 5; n 4 averages the
                    // middle 2.
                    int trim = n / 4;
                    for (int i = trim; i < n - trim; i++) {
                        sum += vals[i];
                    }
                    p[c] = sum / (n - 2 * trim);
                }
            } else {
                // Mean of the brightest quarter, by partial selection sort.
                int count = Math.max(1, nTop / 4);
                float sum = 0;
                for (int i = 0; i < count; i++) {
                    int best = i;
                    for (int j = i + 1; j < nTop; j++) {
                        if (top[j] > top[best]) {
                            best = j;
                        }
                    }
                    float t = top[i];
                    top[i] = top[best];
                    top[best] = t;
                    sum += top[i];
                }
                p[c] = sum / count;
            }
        }
        // Bridge short runs of unmasked columns between masked ones with the
        // brightest value inside the run.
        for (int c = 1; c < N - 1; c++) {
            if (tapCount[c] == 0 && tapCount[c - 1] != 0) {
                int end = c;
                // gapSpan comes from the last stitchMask() call, so that must run first. A run is
                // followed for at most gapSpan + 1 columns; if it does not end on a masked column
                // it is left unchanged.
                while (end < N - 1 && tapCount[end] == 0 && end - c <= gapSpan) {
                    end++;
                }
                if (tapCount[end] != 0) {
                    float m = 0;
                    for (int k = c; k < end; k++) {
                        if (p[k] > m) {
                            m = p[k];
                        }
                    }
                    for (int k = c; k < end; k++) {
                        p[k] = m;
                    }
                }
                c = end;
            }
        }
        int reach = os * 3;
        int half = os * 5;
        for (int h = 0; h < handoverCount; h++) {
            int pos = handoverPos[h];
            for (int d = -half; d <= half; d++) {
                endingSum[d + half] = 0;
                startingSum[d + half] = 0;
            }
            // Average the rows masked only before and only after the handover.
            int ending = 0;
            int starting = 0;
            boolean spans = false;
            for (int v = startRow; v < H; v += stride) {
                int k = N * v + pos;
                boolean before = act[k - reach] > 0;
                boolean after = act[k + reach] > 0;
                // A row masked on both sides continues through pos, so this is no handover and the
                // column keeps its consensus value.
                if (before && after) {
                    spans = true;
                    break;
                }
                if (before) {
                    ending++;
                    for (int d = -half; d <= half; d++) {
                        endingSum[d + half] += al[k + d];
                    }
                } else if (after) {
                    starting++;
                    for (int d = -half; d <= half; d++) {
                        startingSum[d + half] += al[k + d];
                    }
                }
            }
            if (LinDecoder.debugRuns) {
                System.err.printf("   handover @%d (t=%.1f) nE %d nS %d span %b%n", pos,
                        t0 + (float) pos / os, ending, starting, spans);
            }
            if (!spans && ending != 0 && starting != 0) {
                int last = os * 10;
                for (int k = 0; k <= last; k++) {
                    endingSum[k] /= ending;
                    startingSum[k] /= starting;
                }
                // endLevel is the ending rows' mean at the right end of the window, after they
                // ended. startLevel is the starting rows' mean at the left end, before they start.
                float endLevel = endingSum[last];
                float startLevel = startingSum[0];
                float bestWidth = os;
                int span = half - 1;
                float bestCost = 1e30f;
                float bestShift = 0;
                // Fit the step's width and shift by minimal total variation of the residual.
                for (int w = 0; w < 3; w++) {
                    float width = os * (w == 0 ? 0.7f : w == 1 ? 1.1f : 1.7f);
                    for (float shift = os * -2.0f; shift <= os * 2.0f + 0.01f; shift += 0.5f) {
                        float tv = 0;
                        float prev = 0;
                        for (int d = -span; d <= span; d++) {
                            // The model is startLevel on the left and endLevel on the right. The
                            // residual therefore keeps each group's own profile and drops its
                            // background where the other group is masked.
                            float s = step((d - shift) / width);
                            float r = endingSum[d + half] + startingSum[d + half]
                                    - (endLevel * s + (1.0f - s) * startLevel);
                            if (d > -span) {
                                tv += Math.abs(r - prev);
                            }
                            prev = r;
                        }
                        // The penalty grows with the level difference, which favours a centred
                        // step when fits tie.
                        float cost = tv + Math.abs(shift) * 0.02f * Math.abs(endLevel - startLevel);
                        if (cost < bestCost) {
                            bestShift = shift;
                            bestCost = cost;
                            bestWidth = width;
                        }
                    }
                }
                // Only the inner half - 1 columns on each side are replaced.
                for (int d = -span; d <= span; d++) {
                    float s = step((d - bestShift) / bestWidth);
                    p[pos + d] = endingSum[d + half] + startingSum[d + half]
                            - (endLevel * s + (1.0f - s) * startLevel);
                }
            }
        }
        out.n = N;
        out.ox = ox + off[jc] * bx;
        out.oy = oy + off[jc] * by;
        out.dx = sx / os;
        out.dy = sy / os;
        out.t0 = t0;
        out.tdir = 1f / os;
        out.voff = off[jc];
        out.skip = 0;
        return true;
    }

    /** Smooth step from 0 to 1 (logistic approximation of the normal CDF). */
    private static float step(float x) {
        if (x < -4.0f) {
            return 0.0f;
        }
        if (x > 4.0f) {
            return 1.0f;
        }
        // The factor 1.702 makes the logistic track the standard normal CDF; e.g. step(0) = 0.5.
        // The cut at ±4 is within about 0.0011 of the limits.
        return 1.0f / ((float) Math.exp(x * -1.702f) + 1.0f);
    }

    /** Splits the rows into groups of rowsPerGroup and counts the groups with at
     *  least one valid row whose mean profile over columns [c0, c1) swings up or
     *  down by more than minSwing at least three times. used[0] receives the
     *  number of groups examined. */
    int structured(int c0, int c1, float minSwing, int rowsPerGroup, int[] used) {
        used[0] = 0;
        if (c0 < 0) {
            c0 = 0;
        }
        if (c1 > N) {
            c1 = N;
        }
        if (c1 - c0 < 3) {
            return 0;
        }
        float[] mean = scratchB;
        int matched = 0;
        // The last H % rowsPerGroup rows are ignored. One valid row admits a group, and its mean
        // then includes the invalid rows too.
        for (int v = 0; v + rowsPerGroup <= H; v += rowsPerGroup) {
            boolean any = false;
            for (int k = 0; k < rowsPerGroup; k++) {
                any |= valid[v + k];
            }
            if (!any) {
                continue;
            }
            used[0]++;
            for (int c = c0; c < c1; c++) {
                mean[c] = 0;
            }
            for (int k = 0; k < rowsPerGroup; k++) {
                int row = (v + k) * N;
                for (int c = c0; c < c1; c++) {
                    mean[c] += al[row + c];
                }
            }
            float inv = 1.0f / rowsPerGroup;
            float localMax = mean[c0] * inv;
            int swings = 0;
            int state = 0;
            float localMin = localMax;
            // Nothing counts until the range exceeds minSwing, which is the first swing. After
            // that, each reversal by more than minSwing from the last extreme counts. E.g.
            // minSwing 10 and values 0, 20, 5, 30, 10 give 4 swings.
            for (int c = c0 + 1; c < c1; c++) {
                float val = mean[c] * inv;
                if (state > 0) {
                    if (val > localMax) {
                        localMax = val;
                    } else if (localMax - val > minSwing) {
                        swings++;
                        state = -1;
                        localMin = val;
                    }
                } else if (state < 0) {
                    if (val < localMin) {
                        localMin = val;
                    } else if (val - localMin > minSwing) {
                        swings++;
                        state = 1;
                        localMax = val;
                    }
                } else {
                    if (val > localMax) {
                        localMax = val;
                    }
                    if (val < localMin) {
                        localMin = val;
                    }
                    if (localMax - localMin > minSwing) {
                        swings++;
                        state = val == localMax ? 1 : -1;
                    }
                }
            }
            if (swings >= 3) {
                matched++;
            }
        }
        return matched;
    }
}
