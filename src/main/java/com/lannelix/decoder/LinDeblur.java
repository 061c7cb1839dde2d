package com.lannelix.decoder;

/**
 * Iterative deblurring of a sampled line: the estimate is repeatedly corrected
 * by the residual between the samples and the estimate blurred with a
 * Gaussian kernel, and clipped into smoothed local upper/lower envelopes of
 * the same line.
 * <p>
 * Input and output are both {@link LinLine}s; the output keeps the source's
 * sampling geometry (n, ox, oy, dx/dy, t0, tdir, voff, skip).
 */
final class LinDeblur {

    /** step size of the residual correction */
    static float BETA = 1.3f;
    /** number of correction iterations */
    int iter = 12;

    // internal scratch
    private float[] prev = new float[0];
    private float[] a, upper, lower;
    /** sliding-max/min buffer (slide) */
    private float[] slideBuf;
    /** normalized Gaussian kernel */
    private final float[] kernel = new float[64];

    /**
     * Blur sigma estimate from the value range of the line and the
     * third-largest central difference inside [i0, i1); returns 0 if the
     * range is too short or the line is nearly flat.
     */
    float estimateSigma(LinLine l, int i0, int i1) {
        float[] p = l.p;
        // The loop reads p[i-1] and p[i+1], so the bounds stay two samples in from each end. Fewer
        // than 16 usable samples give 0.
        int lo = i0 < 2 ? 2 : i0, hi = i1 > l.n - 2 ? l.n - 2 : i1;
        if (hi - lo < 16) {
            return 0;
        }
        // value range + top-3 central differences
        float bLo = 1e9f, bHi = -1e9f, m1 = 0, m2 = 0, m3 = 0;
        for (int i = lo; i < hi; i++) {
            if (p[i] < bLo) bLo = p[i];
            if (p[i] > bHi) bHi = p[i];
            float dd = 0.5f * Math.abs(p[i+1] - p[i-1]);
            if (dd > m1) { m3 = m2; m2 = m1; m1 = dd; }
            else if (dd > m2) { m3 = m2; m2 = dd; }
            else if (dd > m3) { m3 = dd; }
        }
        // The third-largest difference keeps up to two isolated jumps from setting the slope. A
        // step of height H blurred with sigma has a peak slope of H / (sigma * sqrt(2 pi)), so a
        // range of 100 with m3 = 10 gives a sigma of about 3.99. A value under 1e-3 means a flat
        // line and returns 0 instead of dividing by it.
        if (m3 < 1e-3f) return 0;
        // 2.5066 ~ sqrt(2 pi)
        return (bHi - bLo) / (m3 * 2.5066f);
    }

    /**
     * Runs iter correction steps on src and writes the result to dst. Expects sigma > 0, since the
     * kernel divides by sigma squared. The scratch arrays are instance state, so one instance must
     * not run two lines at once.
     */
    void run(LinLine src, float sigma, LinLine dst) {
        int n = src.n;
        dst.ensure(n);
        // All five scratch arrays grow together, so prev.length stands for the capacity of each.
        // slide relies on slideBuf holding n values.
        if (prev.length < n) {
            prev = new float[n];
            a = new float[n];
            lower = new float[n];
            upper = new float[n];
            slideBuf = new float[n];
        }
        float[] p = src.p;

        // Gaussian kernel of the given sigma, normalized to sum 1
        int m = Math.min(31, Math.max(1, (int) Math.ceil(3 * sigma)));
        float ds = 0;
        // m is capped at 31 so the 2m+1 taps fit the 64-entry kernel. Sigma 2 gives m = 6 and 13
        // taps; sigma 12 would want 36 and is cut to 31.
        for (int k = -m; k <= m; k++) {
            float d2 = (float) Math.exp(-0.5 * k * k / (sigma * sigma));
            kernel[k + m] = d2;
            ds += d2;
        }
        for (int k = 0; k <= 2 * m; k++) {
            kernel[k] /= ds;
        }

        // smoothed sliding-max / sliding-min envelopes of the input
        int env = Math.max(12, (int) (sigma * 8));
        // The max envelope uses half-width env and the min envelope twice that. Sigma 2 gives 16
        // and 32, and env never drops below 12.
        slide(p, n, env, true, upper);
        slide(p, n, env * 2, false, lower);
        for (int i = 0; i < n; i++) {
            // Both envelopes already enclose every sample (see slide), so widening only loosens
            // the clip. A span of 50 raises upper by 1.5 and lowers lower by 5.
            float env2 = upper[i] - lower[i];
            // widen by 3% of the envelope span upward and 10% downward
            upper[i] += env2 * 0.03f;
            lower[i] -= env2 * 0.10f;
            // The estimate starts from the samples themselves.
            prev[i] = p[i];
        }

        for (int it = 0; it < iter; it++) {
            // a = kernel * prev
            for (int i = 0; i < n; i++) {
                float s2 = 0;
                // For m <= i < n - m every i + k lies in [0, n-1].
                if (i >= m && i < n - m) { // interior: no clamp needed
                    for (int k = -m; k <= m; k++) {
                        s2 += kernel[k + m] * prev[i + k];
                    }
                } else { // edge: replicate the end samples
                    for (int k = -m; k <= m; k++) {
                        int jj = i + k;
                        jj = jj < 0 ? 0 : (jj >= n ? n - 1 : jj);
                        s2 += kernel[k + m] * prev[jj];
                    }
                }
                a[i] = s2;
            }
            // The blur is finished for all i before prev changes, so each step blurs one
            // consistent estimate.
            for (int i = 0; i < n; i++) {
                float v = prev[i] + BETA * (p[i] - a[i]); // residual step, clipped to the envelopes
                prev[i] = v < lower[i] ? lower[i] : v > upper[i] ? upper[i] : v;
            }
        }

        // output: result + the source's sampling geometry
        System.arraycopy(prev, 0, dst.p, 0, n);
        // Geometry is copied unchanged, so dst samples sit at the same positions as src.
        dst.n = n;
        dst.ox = src.ox;
        dst.oy = src.oy;
        dst.dx = src.dx;
        dst.dy = src.dy;
        dst.t0 = src.t0;
        dst.tdir = src.tdir;
        dst.voff = src.voff;
        dst.skip = src.skip;
    }

    /**
     * Sliding max (maxR=true) or min (maxR=false) with half-width w, clipped
     * to the line ends, followed by a centered running mean of width about w;
     * each output is the max (or min) of the extremum and that mean.
     */
    private void slide(float[] v, int n, int w, boolean maxR, float[] out) {
        // The cost is O(n*w). Windows are clipped to [0, n-1], so the ends see fewer samples.
        for (int i = 0; i < n; i++) { // pass 1: window max/min
            int lo = i - w < 0 ? 0 : i - w;
            int hi = i + w >= n ? n - 1 : i + w;
            float e = v[lo];
            if (maxR) {
                for (int j = lo + 1; j <= hi; j++) {
                    if (v[j] > e) {
                        e = v[j];
                    }
                }
            } else {
                for (int j = lo + 1; j <= hi; j++) {
                    if (v[j] < e) {
                        e = v[j];
                    }
                }
            }
            slideBuf[i] = e;
        }
        // The mean covers [k-hr, k+hr], which is 2hr+1 values, fewer near the ends. For example, w
        // = 16 gives hr = 8 and 17 values.
        int hr = w / 2;
        float sum = 0;
        int cnt = 0;
        // The loop runs hr past n so the last hr outputs get their window. cnt is never zero when
        // out[k] is written, because k itself is inside the window.
        for (int i = 0; i < n + hr; i++) { // pass 2: centered running mean of half-width hr
            if (i < n) {
                sum += slideBuf[i];
                cnt++;
            }
            int j = i - 2 * hr - 1;
            if (j >= 0) {
                sum -= slideBuf[j];
                cnt--;
            }
            int k = i - hr;
            if (k >= 0 && k < n) {
                // Taking the max (or min) with the extremum keeps out[k] at or beyond v[k], so the
                // envelopes always enclose the input.
                out[k] = maxR ? Math.max(slideBuf[k], sum / cnt) : Math.min(slideBuf[k], sum / cnt);
            }
        }
    }
}
