package com.lannelix.decoder;

/**
 * Picks the pattern that best explains the pixels around a run of edges:
 * every bar is modelled as a Gaussian-blurred step pair, the model is fitted
 * to the pixels by gain and offset, and the residuals of the candidate
 * patterns are compared.
 */
final class LinFit {

    /**
     * Normal CDF phi, 1025-point table on [-4,4] (linear).
     */
    private static final float[] PHI = new float[1025];

    static {
        // PHI is a trapezoid integral of exp(-t*t/2) on [-4,4] at step 1/128, divided by its
        // total. PHI[0] is exactly 0 and PHI[1024] exactly 1, matching the clamps in phi.
        double[] g = new double[1025];
        for (int i = 0; i <= 1024; i++) {
            double t = -4 + 8.0 * i / 1024;
            g[i] = Math.exp(-0.5 * t * t);
        }
        double c = 0, tot = 0;
        for (int i = 0; i < 1024; i++) {
            tot += 0.5 * (g[i] + g[i + 1]);
        }
        for (int i = 0; i <= 1024; i++) {
            PHI[i] = (float) (c / tot);
            if (i < 1024) {
                c += 0.5 * (g[i] + g[i + 1]);
            }
        }
    }

    /**
     * Element width tables: EAN left (L forward, then L reversed), EAN right,
     * Code 128 and ITF.
     */
    static final float[][] EAN_LEFT = new float[20][4], EAN_RIGHT = new float[10][4],
            C128 = new float[103][6], ITF = new float[100][10];

    static {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 4; j++) {
                EAN_LEFT[i][j] = LinEan.L[i][j];
                // Rows 10..19 hold the same L rows with the element order reversed.
                EAN_LEFT[i + 10][j] = LinEan.L[i][3 - j];
                EAN_RIGHT[i][j] = LinEan.L[i][j];
            }
        }
        for (int i = 0; i < 103; i++) {
            for (int j = 0; j < 6; j++) {
                C128[i][j] = LinCode128.W[i][j];
            }
        }
    }

    /**
     * Largest accepted RMS residual, relative to the fitted contrast.
     */
    static float MAX_RMS = 0.16f;

    /**
     * Smallest accepted ratio of the second-best to the best residual.
     */
    static float RATIO = 1.7f;
    /**
     * Ratio of the second-best to the best residual of the last fit.
     */
    float lastRatio;
    private float[] t = new float[256], m = new float[256]; // context and model, by pixel [x0,x1]
    private final float[] codeWidths = new float[12];
    private final float[][] code39Table = new float[43][9];
    private float c39Ratio = -1, itfRatio = -1;
    private final float[][] itfTable = new float[100][10];
    private static final String ITF_PAT[] = {
            "nnwwn", "wnnnw", "nwnnw", "wwnnn", "nnwnw",
            "wnwnn", "nwwnn", "nnnww", "wnnwn", "nwnwn"};

    /**
     * Normal CDF (with clamp) via the PHI table.
     */
    private static float phi(float z) {
        if (z <= -4) {
            return 0;
        }

        if (z >= 4) {
            return 1;
        }

        // The table step is 8/1024 = 1/128, hence the factor 128; z = 0 lands on index 512.
        float u = (z + 4) * 128;
        int i = (int) u;

        // Float rounding of a z just under 4 can give u = 1024, so i is held at 1023 to keep PHI[i
        // + 1] in bounds.
        if (i > 1023) {
            i = 1023;
        }

        return PHI[i] + (u - i) * (PHI[i + 1] - PHI[i]);
    }

    /**
     * Fits the first nPats patterns to the edges [first, first + count] and
     * returns the index of the best one, or -1 if the window is too small,
     * no pattern fits, the best fit is not clearly ahead (ratio below RATIO)
     * or its RMS residual exceeds MAX_RMS times the fitted contrast.
     * Bars of the line outside the run that reach into the window are part
     * of the model. If wa is given, gain and offset are clamped to its value
     * range around the run.
     */
    int fit(float[] profile, int n, float[] edges, int nEdges, boolean firstFall,
            int first, int count, float[][] pats, int nPats, boolean barFirst,
            float sigma, float[] wa) {
        // The run is count elements between edges first and first + count, so first + count must
        // be a valid edge index. sigma is the blur width, and the window adds 2.5 sigma on each
        // side, clipped to the line.
        float z0 = edges[first];
        int end = first + count;
        float zEnd = edges[end];
        float margin = 2.5f * sigma;
        int x0 = (int) Math.ceil(z0 - margin), x1 = (int) Math.floor(margin + zEnd);
        if (x0 < 0) {
            x0 = 0;
        }

        int xMax = n - 1;
        if (x1 > xMax) {
            x1 = xMax;
        }

        int s = x1 - x0 + 1;
        // Windows of fewer than 6 pixels are rejected.
        if (s < 6) {
            return -1;
        }

        // t and m only grow; only the first s entries are used.
        if (t.length < s) {
            t = new float[s];
            m = new float[s];
        }

        float invW = 1 / sigma;
        for (int i = 0; i < s; i++) {
            t[i] = 0;
        }

        // bars outside the run that come within 4 sigma of the window
        float reach = 4 * sigma;
        for (int i = 0; i + 1 < nEdges; i++) {
            // When firstFall is true, intervals starting at an even edge are bars; otherwise
            // odd-edge intervals are. Each bar adds its span blurred by phi, a value between 0
            // and 1.
            if ((i < first || i >= end) && firstFall == ((i & 1) == 0)) {
                float lft = edges[i], rgt = edges[i + 1];
                // phi is exactly 0 or 1 beyond 4 sigma, so a bar that ends that far from the
                // window adds nothing.
                if (rgt < x0 - reach || lft > x1 + reach) {
                    continue;
                }

                for (int x = 0; x < s; x++) {
                    t[x] += phi((x0 + x - lft) * invW) - phi((x0 + x - rgt) * invW);
                }
            }
        }

        // mean pixel value of the window
        float sum = 0;
        for (int i = 0; i < s; i++) {
            sum += profile[x0 + i];
        }

        float cnt = s;
        float ty = sum / cnt;

        // value range of wa around the run
        float naMinV, naMaxV;
        if (wa != null) {
            // wa is scanned out to twice the run length on each side, clipped to [0, n-1], so wa
            // must hold n values. Less than 8 between its extremes rejects the run.
            float ext = (zEnd - z0) * 2;
            int ia = Math.max(0, (int) (z0 - ext)), ib = Math.min(xMax, (int) (ext + zEnd));
            naMaxV = -1e9f;
            naMinV = 1e9f;
            for (int i = ia; i <= ib; i++) {
                float v = wa[i];
                if (v > naMaxV) {
                    naMaxV = v;
                }

                if (v < naMinV) {
                    naMinV = v;
                }
            }

            if (naMaxV - naMinV < 8) {
                return -1;
            }
        } else {
            naMaxV = 0;
            naMinV = 0;
        }

        // pixels per width unit, from the first pattern's total width
        float sumWeight = 0;
        for (int k = 0; k < count; k++) {
            sumWeight += pats[0][k];
        }

        // Every pattern is scaled by the first one's total width, so candidates must share that
        // total or they end short of or past zEnd. A 7-unit total over 70 pixels gives 10 pixels
        // per unit.
        float kof = (zEnd - z0) / sumWeight;
        float r1 = Float.MAX_VALUE, r0 = Float.MAX_VALUE; // second-best and best residual
        int bidx = -1;
        float amp = 0;
        for (int idx = 0; idx < nPats; idx++) {
            float[] pat = pats[idx];
            System.arraycopy(t, 0, m, 0, s);
            float pos = z0;
            for (int e = 0; e < count; e++) {
                float next = pos + pat[e] * kof;
                // Element e is a bar when its parity matches barFirst.
                if (barFirst == ((e & 1) == 0)) {
                    for (int x = 0; x < s; x++) {
                        m[x] += phi((x0 + x - pos) * invW) - phi((x0 + x - next) * invW);
                    }
                }
                pos = next;
            }

            float am = 0;
            for (int k = 0; k < s; k++) {
                am += m[k];
            }

            float mean = am / cnt;
            float mm = 0, my = 0, yy = 0;
            for (int k = 0; k < s; k++) {
                float dm = m[k] - mean;
                float dy = profile[x0 + k] - ty;
                mm += dm * dm;
                my += dm * dy;
                yy += dy * dy;
            }

            // A model that is flat over the window has no gain to fit.
            if (mm < 1e-6f) {
                continue;
            }

            // least-squares gain; only a negative gain is accepted
            float a = my / mm;
            // Bars model as 1 and spaces as 0, so a negative gain means bars are darker than
            // spaces.
            if (a >= 0) {
                continue;
            }

            float res;
            if (wa == null) {
                // With a free offset, yy - my*a equals yy - my*my/mm, the least-squares residual
                // sum.
                res = yy - my * a;
            } else {
                // gain and offset clamped to the value range of wa
                float range = naMaxV - naMinV;
                // The gain magnitude is held to 0.85..1.15 of the wa range, and the space level b
                // to naMaxV plus or minus 8% of it. A range of 100 with a max of 200 gives a in
                // [-115, -85] and b in [192, 208].
                float neg = -range;
                float aMin = 1.15f * neg;
                if (a < aMin) {
                    a = aMin;
                } else {
                    float aMax = neg * 0.85f;
                    if (a > aMax) {
                        a = aMax;
                    }
                }

                float b = ty - mean * a;
                float tol = range * 0.08f;
                float bMax = naMaxV + tol;
                if (b > bMax) {
                    b = bMax;
                } else {
                    float bMin = naMaxV - tol;
                    if (b < bMin) {
                        b = bMin;
                    }
                }

                res = 0;
                for (int k = 0; k < s; k++) {
                    float d = profile[x0 + k] - b - m[k] * a;
                    res += d * d;
                }
            }

            // A new best pushes the old best to second place. With only one fitting pattern, r1
            // stays at MAX_VALUE and the ratio test always passes.
            if (res < r0) {
                amp = -a;
                r1 = r0;
                bidx = idx;
                r0 = res;
            } else if (res < r1) {
                r1 = res;
            }
        }

        // lastRatio is only written past this point, so it keeps the previous value when no
        // pattern fits.
        if (bidx < 0) {
            return -1;
        }

        lastRatio = r1 / Math.max(r0, 0.001f);
        // The RMS is over the s window pixels and is compared to amp, the fitted gain magnitude.
        // For example, amp 100 allows an RMS up to 16.
        float rms = (float) Math.sqrt(r0 / cnt);
        if (!(lastRatio < RATIO) && !(rms > MAX_RMS * amp)) {
            return bidx;
        }
        return -1;
    }

    /**
     * Code 39 element width table (narrow = 1, wide = la), rebuilt when the
     * ratio changes.
     */
    float[][] code39(float la) {
        // The cache is keyed on exact float equality, and the starting -1 forces the first build.
        // The returned table is shared and is rewritten by the next call with another ratio.
        if (la != c39Ratio) {
            for (int i = 0; i < 43; i++) {
                // Entry 39 of LinCode39.PAT is skipped, so rows 39..42 come from entries 40..43.
                String pat = LinCode39.PAT[i < 39 ? i : i + 1];
                for (int u = 0; u < 9; u++) {
                    code39Table[i][u] = pat.charAt(u) == 'w' ? la : 1;
                }
            }
            c39Ratio = la;
        }
        return code39Table;
    }

    /**
     * ITF element width table for the digit pairs 00..99 (bars from the first
     * digit, spaces from the second; narrow = 1, wide = la), rebuilt when the
     * ratio changes.
     */
    float[][] itf(float la) {
        if (la != itfRatio) {
            for (int i = 0; i < 100; i++) {
                for (int b = 0; b < 5; b++) {
                    // Row i takes bars (even slots) from digit i / 10 and spaces (odd slots) from
                    // digit i % 10. With la 3, row 37 is [3,1,3,1,1,1,1,3,1,3].
                    itfTable[i][2 * b] = ITF_PAT[i / 10].charAt(b) == 'w' ? la : 1;
                    itfTable[i][2 * b + 1] = ITF_PAT[i % 10].charAt(b) == 'w' ? la : 1;
                }
            }
            itfRatio = la;
        }
        return itfTable;
    }

}
