package com.lannelix.rapscan;

import java.util.Arrays;
import java.util.Locale;

/**
 * On-device screening of a captured frame from its luminance plane:
 * sharpness, exposure, contrast, subject coverage and glare. Each finding
 * is reported as a flag in {@link Report#problems}.
 */
final class PhotoCheck {
    /** Hard problems: the photo is not usable. */
    static final int BLURRED = 1;
    static final int DARK = 2;
    /**
     * Each flag is its own bit so findings can be OR-ed into Report.problems; a new flag needs an
     * unused bit, and only the bits in UNUSABLE make unusable() true.
     */
    static final int UNUSABLE = BLURRED | DARK;
    /** Hints: the photo is usable but could be better. */
    static final int SMALL = 8;          // text mass on a small part of the photo
    static final int GLARE = 4;          // saturated bright blob
    static final int DIM_MILD = 64;      // dark-ish frame besides the hard dark cut
    static final int BLURRY_MILD = 32;   // slightly soft, or asymmetric blur
    static final int LOW_CONTRAST = 16;  // flat text tiles
    static final int OVEREXPOSED = 128;  // large share of saturated blocks

    static final int WORK = 960;        // analysis scale (long edge)

    /** Below this sharpness ratio the frame counts as blurred. */
    static final float SHARP_BLURRED = 1.15f;
    /**
     * From SHARP_BLURRED up to this ratio the frame gets BLURRY_MILD instead of BLURRED.
     */
    static final float SHARP_MILD = 1.42f;
    /** Minimum ratio of the weaker to the stronger gradient direction;
     *  below it the blur is directional. */
    static final float ANISO_MILD = 0.62f;
    // Exposure thresholds on the frame mean and the 95th percentile.
    static final float DARK_MEAN = 50f;
    static final float DARK_P95 = 62f;
    static final float DIM_P95 = 135f;
    /** Median text-tile range below which the frame counts as low contrast. */
    static final float LOW_TILE_CONTRAST = 62f;

    /** Share of saturated blocks above which the frame is overexposed. */
    static final float OVER_SHARE = 0.35f;
    /** Subject coverage below which the subject is too small. */
    static final float SMALL_COVER = 0.15f;
    /** Share of the frame in glare blobs from which glare is reported. */
    static final float GLARE_SHARE = 0.03f;

    /** One photo's measurements. */
    static final class Report {
        /** Share of the frame covered by the subject, 0..1. */
        float coverage;

        /** Share of all 4x4 blocks that are saturated. */
        float satShare;

        /** Share of the frame covered by glare blobs. */
        float glare;
        /** Ratio of raw to smoothed gradient energy, -1 when not measurable. */
        float sharpness;
        /**
         * Weaker over stronger axis gradient energy of the raw text tiles, 0..1; 1 means no
         * directional blur.
         */
        float aniso;
        /** Median range of the text tiles. */
        float tileContrast;

        /** 5th brightness percentile. */
        float p5;

        /** Frame mean brightness and 95th brightness percentile. */
        float mean, p95;

        /** Number of contrasting tiles. */
        int textTiles;
        int problems;

        boolean unusable() {
            return (problems & UNUSABLE) != 0;
        }

        boolean has(int flag) {
            return (problems & flag) != 0;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT,
                    "sharp=%.3f aniso=%.2f mean=%.0f p5=%.0f p95=%.0f" +
                            " glare=%.3f cover=%.2f tiles=%d problems=%d",
                    sharpness, aniso, mean, p5, p95, glare, coverage,
                    textTiles, problems);
        }
    }

    private PhotoCheck() {
    }

    static Report check(byte[] y, int w, int h) {
        return check(y, w, h, null);
    }

    /**
     * @param hull subject quadrilateral as {x0,y0,x1,y1,x2,y2,x3,y3} in the
     *  input grid, or null to estimate coverage from the text tiles.
     */
    static Report check(byte[] y, int w, int h, float[] hull) {
        Report r = new Report();
        // The early return leaves every field 0, including sharpness, so such a frame reports no
        // problems.
        if (y == null || w < 16 || h < 16) return r; // too small to judge

        // Downscale to at most WORK pixels on the long edge.
        float scale = Math.max(w, h) > WORK ? (float) WORK / Math.max(w, h) : 1f;
        // For 4000x3000, scale is 0.24, giving 960x720; the floor of 16 keeps the tile and block
        // grids non-empty.
        int xw = Math.max(16, Math.round(w * scale));
        int xh = Math.max(16, Math.round(h * scale));
        float[] plane = reduce(y, w, h, xw, xh);
        // The hull is given in the input grid, so coverage uses the input area.
        double srcArea = (double) w * h;
        w = xw;
        h = xh;

        // Brightness percentiles from a 256-bin histogram of the same reduction.
        int[] bins = new int[256];
        int n = 0;
        for (float v : plane) {
            bins[Math.max(0, Math.min(255, (int) v))]++;
            n++;
        }
        long sum = 0;
        for (int v = 0; v < 256; v++) sum += (long) v * bins[v];
        // n is at least 16*16, so the division is never by zero.
        r.mean = (float) sum / n;
        r.p5 = percentile(bins, n, 0.05f);
        r.p95 = percentile(bins, n, 0.95f);

        // Pixels past the last full 24 px tile are ignored; 960x720 gives 40x30 tiles.
        int tx = w / 24, ty = h / 24;
        // A soft frame loses little energy to this extra smoothing, so its raw-to-smoothed ratio
        // falls towards 1.
        float[] smooth = blur(blur(plane, w, h), w, h);
        // Per text tile, packed in the order found: range, robust gradient
        // maximum over range, and gradient sum.
        float[] cRange = new float[tx * ty];
        float[] cGmax = new float[tx * ty];
        float[] cGsum = new float[tx * ty];
        double rawGx = 0, rawGy = 0, smoothGx = 0, smoothGy = 0;
        // Column and row bounds of the text tiles.
        int tex = 0, minCol = Integer.MAX_VALUE, maxCol = -1, maxRow = -1, minRow = Integer.MAX_VALUE;
        for (int j = 0; j < ty; j++)
            for (int i = 0; i < tx; i++) {
                int x0 = i * 24, y0 = j * 24;
                // Local range from a 64-bin histogram (4 grey levels per bin).
                int[] hist = new int[64];
                float G = 0f;
                float gMax = 0f;
                // The 1 px border keeps the central differences inside the plane, even for the
                // last tile, since tx*24 <= w.
                for (int yy = y0 + 1; yy < y0 + 24 - 1; yy++)
                    for (int xx = x0 + 1; xx < x0 + 24 - 1; xx++) {
                        hist[Math.min(63, (int) (plane[yy * w + xx] / 4))]++;
                        float gx = (plane[yy * w + xx + 1] - plane[yy * w + xx - 1]) * .5f;
                        float gy = (plane[(yy + 1) * w + xx] - plane[(yy - 1) * w + xx]) * .5f;
                        float gr = (float) Math.sqrt(gx * gx + gy * gy);
                        G += gr;
                        if (gr > gMax) gMax = gr;
                    }
                // Range between the 4th and 96th percentile of the 484 interior pixels, in grey
                // levels; bins 10 and 40 give 120.
                float rng = (tilePct(hist, 22 * 22, 0.96f) * 4
                        - tilePct(hist, 22 * 22, 0.04f) * 4);
                // Only tiles with at least 28 levels of range count as text and feed sharpness,
                // contrast and coverage.
                if (rng >= 28) {
                    cGmax[tex] = gmaxRobust(plane, w, x0, y0, 24) / rng;
                    cRange[tex] = rng;
                    cGsum[tex] = G;
                    // Gradient energy per axis on the raw and the smoothed plane.
                    for (int yy = y0 + 1; yy < y0 + 24 - 1; yy++)
                        for (int xx = x0 + 1; xx < x0 + 24 - 1; xx++) {
                            rawGx += Math.abs(plane[yy * w + xx + 1] - plane[yy * w + xx - 1]);
                            rawGy += Math.abs(plane[(yy + 1) * w + xx] - plane[(yy - 1) * w + xx]);
                            smoothGx += Math.abs(smooth[yy * w + xx + 1] - smooth[yy * w + xx - 1]);
                            smoothGy += Math.abs(smooth[(yy + 1) * w + xx] - smooth[(yy - 1) * w + xx]);
                        }
                    tex++;
                    minCol = Math.min(minCol, i);
                    maxCol = Math.max(maxCol, i);
                    minRow = Math.min(minRow, j);
                    maxRow = Math.max(maxRow, j);
                }
            }
        r.textTiles = tex;
        // Sharpness is only measurable with enough text tiles; otherwise it
        // stays -1.
        if (tex >= 6) {
            // Taking the weaker axis lets blur along a single direction lower the ratio; the 1e-6
            // floor covers a flat smoothed plane.
            r.sharpness = (float) Math.min(rawGx / Math.max(1e-6, smoothGx),
                    rawGy / Math.max(1e-6, smoothGy));
            // rawGx 100 and rawGy 50 give 0.5, below ANISO_MILD.
            r.aniso = (float) (Math.min(rawGx, rawGy) / Math.max(1e-6, Math.max(rawGx, rawGy)));
            float[] cr = Arrays.copyOf(cRange, tex);
            Arrays.sort(cr);
            // For an even count this is the upper of the two middle values.
            r.tileContrast = cr[tex / 2];
        } else {
            r.sharpness = -1f; // not measurable
        }

        // Coverage: hull area when a hull is given, bounding box of the
        // text tiles otherwise.
        if (hull != null && hull.length >= 8) {
            // Shoelace area; abs() accepts either winding order, but the four points must be in
            // order around the quadrilateral.
            double area = 0;
            for (int i = 0; i < 4; i++)
                area += (double) hull[2 * i] * hull[2 * ((i + 1) & 3) + 1]
                        - (double) hull[2 * ((i + 1) & 3)] * hull[2 * i + 1];
            r.coverage = (float) Math.min(1, Math.abs(area) / 2. / srcArea);
        } else if (tex > 0) {
            // Tile bounding box over all tiles: columns 5..14 and rows 3..10 of 40x30 give
            // 10*8/1200 = 0.067.
            r.coverage = (float) (maxCol - minCol + 1) * (maxRow - minRow + 1) / (tx * ty);
        }
        // glare() also sets r.satShare, so it has to run before the OVEREXPOSED test.
        r.glare = glare(plane, w, h, r);
        int p = 0;
        // At -1, neither blur flag can be set.
        if (r.sharpness >= 0) {
            if (r.sharpness < SHARP_BLURRED) p |= BLURRED;
            else if (r.sharpness < SHARP_MILD || r.aniso < ANISO_MILD) p |= BLURRY_MILD;
        }
        // DARK needs both a low mean and a low p95; DARK and DIM_MILD never occur together.
        if (r.mean < DARK_MEAN && r.p95 < DARK_P95) p |= DARK;
        else if (r.p95 < DIM_P95) p |= DIM_MILD;
        // Low contrast: flat text tiles and a narrow overall range, unless
        // the frame is already flagged dark.
        if (r.textTiles >= 6 && r.tileContrast < LOW_TILE_CONTRAST
                && r.p95 - r.p5 < 60 && (p & DARK) == 0)
            p |= LOW_CONTRAST;
        // OVEREXPOSED takes precedence, so GLARE is never set alongside it.
        if (r.satShare > OVER_SHARE) p |= OVEREXPOSED;
        else if (r.glare >= GLARE_SHARE) p |= GLARE;
        // With no text tiles, SMALL is never set, even when a hull gives a small coverage.
        if (tex > 0 && r.coverage < SMALL_COVER) p |= SMALL;
        r.problems = p;
        return r;
    }

    /**
     * Separable 5-tap binomial blur (1 4 6 4 1)/16 with clamped edges.
     */
    private static float[] blur(float[] s, int w, int h) {
        // Horizontal pass into t, vertical pass into d; s is left unchanged, and since the weights
        // sum to 16 a flat area keeps its value.
        float[] t = new float[s.length], d = new float[s.length];
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) {
                int i = yy * w + xx;
                t[i] = (6 * s[i] + 4 * (s[yy * w + Math.max(0, xx - 1)] + s[yy * w + Math.min(w - 1, xx + 1)])
                        + s[yy * w + Math.max(0, xx - 2)] + s[yy * w + Math.min(w - 1, xx + 2)]) / 16f;
            }
        for (int yy = 0; yy < h; yy++)
            for (int xx = 0; xx < w; xx++) {
                int i = yy * w + xx;
                d[i] = (6 * t[i] + 4 * (t[Math.max(0, yy - 1) * w + xx] + t[Math.min(h - 1, yy + 1) * w + xx])
                        + t[Math.max(0, yy - 2) * w + xx] + t[Math.min(h - 1, yy + 2) * w + xx]) / 16f;
            }
        return d;
    }

    /**
     * The fourth-largest gradient magnitude over the tile interior
     * (1 px border), robust against a few outliers.
     */
    private static float gmaxRobust(float[] s, int stride, int x0, int y0, int size) {
        // Kept in descending order; fewer than four non-zero gradients yield 0.
        float[] roof = new float[4];
        for (int yy = y0 + 1; yy < y0 + size - 1; yy++)
            for (int xx = x0 + 1; xx < x0 + size - 1; xx++) {
                float gx = (s[yy * stride + xx + 1] - s[yy * stride + xx - 1]) * .5f;
                float gy = (s[(yy + 1) * stride + xx] - s[(yy - 1) * stride + xx]) * .5f;
                float g = (float) Math.sqrt(gx * gx + gy * gy);
                for (int k = 0; k < 4; k++) {
                    if (g > roof[k]) {
                        for (int m = 4 - 1; m > k; m--) roof[m] = roof[m - 1];
                        roof[k] = g;
                        break;
                    }
                }
            }
        return roof[4 - 1];
    }

    private static int tilePct(int[] hist, int n, float p) {
        // The result is the first bin where the running count reaches the truncated target; the
        // final return is reached only when the histogram holds fewer than target counts.
        int target = (int) (n * p), run = 0;
        for (int b = 0; b < hist.length; b++) {
            run += hist[b];
            if (run >= target) return b;
        }
        return hist.length - 1;
    }

    private static float percentile(int[] hist, int n, float p) {
        int target = (int) (n * p), run = 0;
        for (int b = 0; b < 256; b++) {
            run += hist[b];
            if (run >= target) return b;
        }
        return 255;
    }

    /**
     * Share of the frame covered by blobs of saturated 4x4 blocks
     * (4-neighbourhood) that are large enough and not mostly surrounded by
     * further bright blocks. Also stores the share of all saturated blocks
     * in {@link Report#satShare}.
     */
    private static float glare(float[] s, int w, int h, Report r) {
        final int B = 4;
        final float BRIGHT = 247f, OVER = 235f, MINBLOB = 0.006f, MAXRING = 0.3f;
        // Rows and columns beyond the last full 4x4 block are ignored.
        int bx = w / B, by = h / B;
        if (bx < 4 || by < 4) return 0f;
        boolean[] bright = new boolean[bx * by];
        int n = 0;
        for (int j = 0; j < by; j++) {
            for (int i = 0; i < bx; i++) {
                float mean = 0f, min1 = 255f;
                for (int yy = 0; yy < B; yy++)
                    for (int xx = 0; xx < B; xx++) {
                        float v = s[(j * B + yy) * w + i * B + xx];
                        mean += v;
                        min1 = Math.min(min1, v);
                    }
                // the whole block must be bright, not just its mean
                if (mean / (B * B) >= BRIGHT && min1 >= OVER) {
                    bright[j * bx + i] = true;
                    n++;
                }
            }
        }
        r.satShare = n / (float) (bx * by);
        if (n == 0) return 0f;
        // each blob vs the ring around its bounding box
        boolean[] seen = new boolean[bx * by];
        float hot = 0f;
        // A block is marked seen when pushed, so it is pushed at most once and the stack cannot
        // overflow.
        int[] stack = new int[bx * by];
        for (int seed = 0; seed < bx * by; seed++) {
            if (!bright[seed] || seen[seed]) continue;
            int mni = bx, mxi = 0, mnj = by, mxj = 0, blob = 0;
            int sp = 0;
            seen[seed] = true;
            stack[sp++] = seed;
            while (sp > 0) {
                int cur = stack[--sp];
                blob++;
                int ci = cur % bx, cj = cur / bx;
                mni = Math.min(mni, ci);
                mxi = Math.max(mxi, ci);
                mnj = Math.min(mnj, cj);
                mxj = Math.max(mxj, cj);
                if (ci > 0 && bright[cur - 1] && !seen[cur - 1]) {
                    seen[cur - 1] = true;
                    stack[sp++] = cur - 1;
                }
                if (ci < bx - 1 && bright[cur + 1] && !seen[cur + 1]) {
                    seen[cur + 1] = true;
                    stack[sp++] = cur + 1;
                }
                if (cj > 0 && bright[cur - bx] && !seen[cur - bx]) {
                    seen[cur - bx] = true;
                    stack[sp++] = cur - bx;
                }
                if (cj < by - 1 && bright[cur + bx] && !seen[cur + bx]) {
                    seen[cur + bx] = true;
                    stack[sp++] = cur + bx;
                }
            }
            // With 240x180 blocks, a blob needs at least 260 blocks.
            if (blob / (float) (bx * by) < MINBLOB) continue;
            int ring = 0, ringBright = 0;
            // The ring is the band up to 2 blocks outside the blob's bounding box, clipped at the
            // frame edge.
            for (int jj = Math.max(0, mnj - 2); jj <= Math.min(by - 1, mxj + 2); jj++)
                for (int ii = Math.max(0, mni - 2); ii <= Math.min(bx - 1, mxi + 2); ii++)
                    if (ii < mni || ii > mxi || jj < mnj || jj > mxj) {
                        ring++;
                        if (bright[jj * bx + ii]) ringBright++;
                    }
            // A blob inside a wider bright area is not glare; a blob whose box fills the frame has
            // no ring and counts.
            if (ring > 0 && ringBright > MAXRING * ring) continue;
            hot += blob;
        }
        return hot / (float) (bx * by);
    }

    /** Box-average downscale of the Y plane; a plain copy when the size
     *  does not change. */
    private static float[] reduce(byte[] y, int w, int h, int dw, int dh) {
        float[] d = new float[dw * dh];
        if (dw == w && dh == h) {
            for (int i = 0; i < d.length; i++) d[i] = y[i] & 0xFF;
            return d;
        }
        float[] acc = new float[d.length];
        int[] cnt = new int[d.length];
        int[] xm = new int[w];
        // long avoids int overflow; for w 4000 and dw 960, each destination column takes 4 or 5
        // source pixels.
        for (int xx = 0; xx < w; xx++) xm[xx] = (int) ((long) xx * dw / w);
        for (int yy = 0; yy < h; yy++) {
            int row = (int) ((long) yy * dh / h) * dw;
            int src = yy * w;
            for (int xx = 0; xx < w; xx++) {
                int o = row + xm[xx];
                acc[o] += y[src + xx] & 0xFF;
                cnt[o]++;
            }
        }
        // The count check guards a cell that received no source pixel.
        for (int i = 0; i < acc.length; i++) d[i] = cnt[i] > 0 ? acc[i] / cnt[i] : 0;
        return d;
    }

    /** The most relevant hint as a numeric key, or 0 when no hint applies.
     *  The caller turns it into a label. */
    static int hintKey(Report r) {
        if (r.has(GLARE)) return 1;
        if (r.has(BLURRY_MILD)) return 2;
        if (r.has(DIM_MILD)) return 3;
        if (r.has(SMALL)) return 4;
        if (r.has(LOW_CONTRAST)) return 5;
        if (r.has(OVEREXPOSED)) return 6;
        return 0;
    }
}
