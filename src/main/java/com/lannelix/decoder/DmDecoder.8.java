package com.lannelix.decoder;

import java.util.Arrays;

/**
 * Every scratch buffer is an instance field shared between methods, so one instance must not run
 * two decodes at once.
 */
public final class DmDecoder implements SymbolDecoder {

    float gLo;
    float gHi;

    private float wsc;
    private float modPx;
    private float hsc;

    private int nTop;
    private int nRight;

    // Tracked edge positions (fractions of the strip) along the top and right
    // timing borders; nTop / nRight hold how many of them are set.
    private final float[] topE = new float[1024];
    private final float[] rightE = new float[1024];

    private final float[] uc = new float[145];
    private final float[] vr = new float[145];

    final float[] vals = new float[144 * 144];
    final byte[] dark = new byte[144 * 144];

    private final float[] bt = new float[144];
    private final float[] bb = new float[144];
    private final float[] bl = new float[144];
    private final float[] br = new float[144];

    private float sigma;               // noise estimate

    private FrameContext ctx;

    // Mapped image position written by map().
    float mpx;
    float mpy;

    // Luminance profile samples shared by the profile scans.
    private final byte[] prof = new byte[2048];

    // Module count implied by the last tracked strip (0 = none).
    private int medN;
    private int corrND;
    private int corrNL;
    private float corrD;          // best dark-polarity alternation score
    private float corrL;          // best light-polarity alternation score
    private float altD;           // threshold-free alternation for period ND / NL
    private float altL;
    private final float[] fx = new float[128];
    private final float[] fy = new float[128];
    private final float[] res = new float[1024];
    private final float[] resS = new float[128];
    private int nProf;

    private final int[] psum = new int[2049];

    // Samples one side of the unit square (0 top, 1 right, 2 bottom, 3 left) at
    // depth t into prof; returns the mean luminance.
    private float sideProfile(int side, float t, int n) {
        float acc = 0f;
        for (int i = 0; i < n; i++) {
            float s = (i + 0.5f) / n;
            float u, v;
            if (side == 0)      { u = s;        v = t;        }   // top
            else if (side == 1) { u = 1f - t;   v = s;        }   // right
            else if (side == 2) { u = 1f - s;   v = 1f - t;   }   // bottom
            else                { u = t;        v = 1f - s;   }   // left
            map(u, v);
            float y = g(mpx, mpy);
            prof[i] = (byte) (y + 0.5f);
            acc += y;
        }
        return acc / n;
    }

    // Scores the profile at even module counts m = 8..min(144, maxNp): each
    // module's mean over its middle half, summed with alternating sign (even
    // modules negative) and divided by m/2. One prefix-sum table serves every
    // count. Keeps the best score and its count for the dark polarity
    // (corrD / corrND) and for the negated score (corrL / corrNL), then rates
    // both counts with alternation().
    private void corrBoth(byte[] prof, int n, int maxNp) {
        // With no positive score the count stays 0, and alternation() then returns 0.
        corrL = 0f; corrD = 0f; corrNL = 0; corrND = 0;
        final int[] S = psum;
        S[0] = 0;
        // S[i] is the sum of the first i samples, so a mean over [a, b) is (S[b] - S[a]) / (b -
        // a). For n = 160 and m = 8, s = 20 and module 0 reads samples [5, 15).
        for (int i = 0; i < n; i++) S[i + 1] = S[i] + (prof[i] & 0xFF);
        for (int m = 8; m <= 144 && m <= maxNp; m += 2) {
            float s = (float) n / m;
            float d = 0f;
            for (int p = 0; p < m; p++) {
                int a = (int) ((p + 0.25f) * s);
                int b = (int) ((p + 0.75f) * s);
                // Keeps the divisor non-zero when a module spans less than two samples.
                if (b <= a) b = a + 1;
                float mean = (float) (S[b] - S[a]) / (b - a);
                d += (p & 1) == 0 ? -mean : mean;
            }
            // m is even, so the integer halving is exact.
            d /= (m / 2);
            if (d > corrD) { corrD = d; corrND = m; }
            float light = -d;                         // light polarity: negated score
            if (light > corrL) { corrL = light; corrNL = m; }
        }
        altD = alternation(n, corrND, true);
        altL = alternation(n, corrNL, false);
    }

    // Threshold-free alternation: for each inner module, checks whether its mean
    // lies below its neighbours' mean exactly when the expected phase says so;
    // returns the agreeing share mapped to -1..1.
    private float alternation(int n, int m, boolean inPhase) {
        if (m < 4) return 0f;
        final int[] S = psum;
        float s = (float) n / m;
        int good = 0, total = 0;
        float prev2 = 0, prev = 0, cur;
        for (int p = 0; p < m; p++) {
            int a = (int) ((p + 0.25f) * s), b = (int) ((p + 0.75f) * s);
            if (b <= a) b = a + 1;
            cur = (float) (S[b] - S[a]) / (b - a);
            if (p >= 2) {
                // Parsed as (p - 1) & 1, because subtraction binds tighter than &.
                boolean hi = (p - 1 & 1) == 0;        // module p-1 is even
                // True when module p-1 is darker than the average of its two neighbours.
                boolean above = prev < (prev2 + cur) * 0.5f;
                // With inPhase, even modules are expected dark; otherwise odd ones are.
                if (above == (hi == inPhase)) good++;
                total++;
            }
            prev2 = prev; prev = cur;
        }
        // m >= 4 here, so total = m - 2 is at least 2 and never zero.
        return 2f * good / total - 1f;
    }

    /**
     * Capping m at n / 2 keeps at least two samples per module.
     */
    private int corrN(byte[] prof, int n, boolean darkPol) { corrBoth(prof, n, n / 2); return darkPol ? corrND : corrNL; }

    // Mean module value at module-grid (col u, row v), small fixed inset (0.6).

    private float sampleModule(float u, float v, float su, float sv, int f) {
        if (f == 1) { map(u, v); return gs(mpx, mpy); }
        float sum = 0f;
        for (int j = 0; j < f; j++) {
            // The offsets span 60% of a module. With f = 2 the samples sit at -0.15 and +0.15
            // module widths from the centre.
            float vj = ((j + 0.5f) / f - 0.5f) * 0.6f * sv + v;
            for (int i = 0; i < f; i++) {
                float ui = ((i + 0.5f) / f - 0.5f) * 0.6f * su + u;
                map(ui, vj); sum += gs(mpx, mpy);
            }
        }
        return sum / (f * f);
    }

    // Border probe: how well the alternating timing border fits this grid,
    // returned as a matches/checked share in 0..1. Only modules that differ
    // clearly from their neighbours' mean are checked; when fewer than a
    // quarter of cols + rows qualify, the result is 0.
    private float border(int rows, int cols) {
        axis(topE, nTop, cols, uc);
        axis(rightE, nRight, rows, vr);
        // Sub-sample count per module grows with the module size in pixels.
        int f = modPx < 3f ? 1 : modPx < 5f ? 2 : 3;
        float su = 1f / cols, sv = 1f / rows;
        for (int i = 0; i < cols; i++) {
            bt[i] = sampleModule(uc[i], vr[0],        su, sv, f);
            bb[i] = sampleModule(uc[i], vr[rows - 1], su, sv, f);
        }
        for (int j = 0; j < rows; j++) {
            br[j] = sampleModule(uc[cols - 1], vr[j], su, sv, f);
            bl[j] = sampleModule(uc[0],        vr[j], su, sv, f);
        }
        // The threshold is at least twice the noise estimate or 6% of the gLo..gHi range,
        // whichever is larger.
        float eps = Math.max(2f * sigma, (gHi - gLo) * 0.06f);
        int matches = 0, checked = 0;
        // The end modules are skipped because each one lacks a second neighbour.
        for (int u = 1; u < cols - 1; u++) {              // top: dark at even modules
            float dev = bt[u] - 0.5f * (bt[u - 1] + bt[u + 1]);
            if (Math.abs(dev) < eps) continue;            // step too small to judge
            matches += ((u & 1) == 0) == (dev < 0f) ? 1 : 0;
            checked++;
        }
        for (int v = 1; v < rows - 1; v++) {              // right: dark at odd modules
            float dev = br[v] - 0.5f * (br[v - 1] + br[v + 1]);
            if (Math.abs(dev) < eps) continue;
            matches += ((v & 1) != 0) == (dev < 0f) ? 1 : 0;
            checked++;
        }
        // The quarter-share check also keeps checked above zero for the division. For example,
        // cols = rows = 20 needs at least 10 decisive modules.
        if (checked * 4 < cols + rows) return 0f;         // too ambiguous to judge
        return (float) matches / checked;
    }

    // Refine one side's line to sub-pixel: at evenly spaced points along a->b,
    // scan a profile along the normal (nx, ny) from outside inward, take the
    // strongest drop, refine it with a parabola and fit a line through the points
    // with outlier rejection. out is left unchanged when too few points are found
    // or no fit succeeds.
    private void refineSide(float ax, float ay, float bx, float by, float nx, float ny,
                            float aCorner, LineFit out, float floorDrop) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        int cnt = aCorner == 0f ? Math.max(8,  Math.min(40, (int)(len / 2.5f))) : Math.max(8,  Math.min(64, (int)(len / 1.5f)));
        float outPx = aCorner == 0f ? Math.max(2.5f, hsc * 1.5f / wsc) : Math.max(2.0f, 0.60f * aCorner);
        int prein = Math.min(40, (int)(4f * outPx) + 1);
        float amin = floorDrop / 8f;                       // weakest drop accepted
        int np = 0;
        for (int i = 0; i < cnt; i++) {
            // 4%..96% of the side: skips the ends near the corners.
            float t = 0.04f + (i + 0.5f) * 0.92f / cnt;
            float ix = ax + t * dx, iy = ay + t * dy;
            int peakIdx = -1, pk = 0;
            float ox = ix - nx * outPx, oy = iy - ny * outPx;
            int nP = profile(ox, oy, nx * 0.5f, ny * 0.5f, prein);
            if (nP >= 5) {
                for (int j = 1; j < nP - 1; j++) {         // strongest local step
                    // A central difference over two samples. It is positive when luminance falls
                    // going inward, from light outside to dark inside.
                    int drop = (prof[j - 1] & 0xFF) - (prof[j + 1] & 0xFF);
                    if (drop > pk) { pk = drop; peakIdx = j; }
                }
                // Keep a 2-sample margin on each side for the parabolic refinement.
                if (peakIdx >= 2 && peakIdx <= nP - 3 && !(pk < amin)) {
                    // These samples are two apart to match the span of each difference, so dPrev,
                    // pk and dNext are three consecutive drops for the parabola.
                    int c0 = prof[peakIdx - 2] & 0xFF, c1 = prof[peakIdx] & 0xFF, c2 = prof[peakIdx + 2] & 0xFF;
                    int dPrev = c0 - c1, dNext = c1 - c2;
                    float curv = dPrev - 2f * pk + dNext;
                    // A real peak needs negative curvature; otherwise no sub-sample shift is
                    // applied.
                    float sub = curv < -0.001f ? (dPrev - dNext) * 0.5f / curv : 0f;
                    // Converts the sample index to a signed pixel distance along the normal at
                    // half a pixel per sample, with 0 on the coarse side line.
                    float s = -outPx + 0.5f * (peakIdx + sub);
                    // fx and fy hold 128 points, and cnt never exceeds 64.
                    if (np < fx.length) { fx[np] = ix + s * nx; fy[np] = iy + s * ny; np++; }
                }
            }
        }
        int minSamples = Math.max(4, cnt / 6);
        if (np < minSamples) return;                      // too few edge points: keep out
        // Up to three passes: after the first, drop residuals above
        // max(0.5, 2.5x the previous pass's median).
        LineFit fit = new LineFit();
        boolean ok = false;
        for (int pass = 0; pass < 3; pass++) {
            fit.reset(); int kept = 0;
            for (int i = 0; i < np; i++) {
                // resS[0] holds the bound and resS[1..np] a sorted copy of the residuals. res
                // keeps the order of fx and fy.
                if (pass > 0 && res[i] > resS[0]) continue;  // last pass's bound
                fit.add(fx[i], fy[i]); kept++;
            }
            if (kept < 4 || !fit.solve()) break;
            for (int i = 0; i < np; i++)
                resS[1 + i] = res[i] = (float) Math.abs(fit.dist(fx[i], fy[i]));
            Arrays.sort(resS, 1, 1 + np);
            // Example: a median residual of 0.3 gives a bound of max(0.5, 0.75) = 0.75.
            resS[0] = Math.max(0.5f, resS[1 + np / 2] * 2.5f);
            ok = true;
        }
        if (!ok) return;
        out.a = fit.a; out.b = fit.b; out.c = fit.c;
    }

    // Edge-position tracker for one timing strip. Profiles the strip at about two
    // samples per pixel and hands it to the frame context's edge tracker. Edge
    // positions are returned as fractions of the strip; `aAlongT` selects whether
    // the profile runs along u (true: map(t, aFixed)) or along v (false:
    // map(aFixed, t)). Returns the number of edges kept.
    private int track(boolean aAlongT, float aFixed, float aSpan, int n, float[] ret) {
        // The sample count runs from 16 up to the capacity of prof, at about two samples per pixel
        // of aSpan.
        final int nIn = Math.max(16, Math.min(prof.length, (int) (aSpan * 2f)));
        for (int i = 0; i < nIn; i++) {
            float t = (i + 0.5f) / nIn;
            if (aAlongT) map(t, aFixed); else map(aFixed, t);
            prof[i] = (byte) (g(mpx, mpy) + 0.5f);
        }
        nProf = nIn;
        int k = ctx.trackEdges(prof, 0, 1, nIn, n, ret);
        for (int i = 0; i < k; i++) ret[i] /= nIn;
        // Drop edges that fall in the gutter at either end of the strip.
        final float gut = 0.4f / (k + 1);
        int lo = 0; while (lo < k && ret[lo] < gut) lo++;
        while (k > lo && ret[k - 1] > 1f - gut) k--;
        if (lo > 0) for (int i = 0; i < k - lo; i++) ret[i] = ret[i + lo];
        k -= lo;
        // Estimate the module count (rounded to even) from the median edge gap.
        medN = 0;
        if (k >= 4) {
            for (int i = 1; i < k; i++) res[i - 1] = ret[i] - ret[i - 1];
            // Sorting reorders res, which refineSide also uses as scratch.
            Arrays.sort(res, 0, k - 1);
            float med = res[(k - 1) / 2];
            // A median gap of 0.05 gives round(10) * 2 = 20 modules, which is always even.
            if (med > 1e-4f) medN = Math.round(0.5f / med) * 2;
        }
        return k;
    }

    // Per-axis cell centres: midpoints between the tracked edges when there are
    // exactly k-1 of them and every gap is 0.3..3 module widths; otherwise an
    // even partition.
    private void axis(float[] edges, int n, int k_in, float[] uc) {
        int k = k_in;
        // Exactly k - 1 interior edges delimit k cells.
        boolean uni = n == k - 1;
        if (uni) {
            float prev = 0f;
            for (int i = 0; i <= n && uni; i++) {
                float e = i == n ? 1f : edges[i];
                // The gap is measured in module widths. With k = 10, a gap of 0.1 gives 1.
                float g = (e - prev) * k;
                if (g < 0.3f || g > 3f) uni = false;
                prev = e;
            }
        }
        if (uni) {
            float prev = 0f;
            for (int m = 0; m < k; m++) {
                float e = m == k - 1 ? 1f : edges[m];
                uc[m] = 0.5f * (prev + e);
                prev = e;
            }
        } else {
            for (int m = 0; m < k; m++) uc[m] = (m + 0.5f) / k;   // even partition
        }
    }

    private Result tryGrid(int rows, int cols) {
        axis(topE, nTop, cols, uc);
        axis(rightE, nRight, rows, vr);
        // Sampling here goes up to 4x4 per module, one step finer than border().
        int f = modPx < 3f ? 1 : modPx < 5f ? 2 : modPx < 8f ? 3 : 4;
        float su = 1f / cols, sv = 1f / rows;
        for (int j = 0; j < rows; j++)
            for (int i = 0; i < cols; i++)
                vals[j * cols + i] = sampleModule(uc[i], vr[j], su, sv, f);
        return decodeSampled(rows, cols);
    }

    // Finder share: fraction of border modules matching the finder pattern,
    // with the bottom row and left column dark and the top row and right column
    // alternating (top dark at even columns, right dark at odd rows).
    float finderShare(int rows, int cols) {
        binarize(rows, cols);
        int top = 0, total = 0;
        for (int u = 0; u < cols; u++, total += 2) {
            // The sum relies on dark holding only 0 or 1. Each column adds two checks: the bottom
            // row dark, and the top row matching the parity.
            top += dark[(rows - 1) * cols + u] + (dark[u] == ((u & 1) == 0 ? 1 : 0) ? 1 : 0);
        }
        int right = 0;
        // Rows 0 and rows-1 were already counted with the columns. v * cols is the left-column
        // module.
        for (int v = 1; v < rows - 1; v++, total += 2) {
            right += dark[v * cols] + (dark[v * cols + cols - 1] == ((v & 1) != 0 ? 1 : 0) ? 1 : 0);
        }
        // total = 2 * cols + 2 * (rows - 2).
        return (float) (top + right) / total;
    }

}
