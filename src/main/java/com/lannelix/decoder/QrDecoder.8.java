package com.lannelix.decoder;
import java.util.Arrays;

/** QR code decoder. */
final class QrDecoder implements SymbolDecoder {

    static boolean debug;

    private FrameContext ctx;
    /**
     * Index of the finder that was not found: 0 top-left, 1 top-right, 2 bottom-left, or -1 when
     * all three are present.
     */
    private int miss = -1;

    // Projective map and mesh residual used by sampling.
    private final Homography H = new Homography();
    private int meshK;
    private final float[] resX = new float[64];
    private final float[] resY = new float[64];
    private final int[] cellI = new int[177];
    private final float[] cellF = new float[177];
    private boolean gridOn;
    private float mapU;
    private float mapV;
    private float offX;
    private float offY;
    private float scale;

    // Sampled grid (levels scaled by 16, 0..4080) and out-of-image flags.
    private final int[] G = new int[31329];
    private byte[] gOut = new byte[0];

    // Module decisions: bit (1 = dark) and per-bit confidence 0..255.
    private final byte[] bit = new byte[31329];
    private final byte[] conf = new byte[31329];

    // Point-spread-function estimation and restoration buffers.
    private final float[] pg = new float[32761];
    /**
     * Sized (177 + 2 * PSF_RAD)² = 181², the largest padded field.
     */
    private final float[] pr = new float[32761];
    private final float[] px = new float[32761];
    private final float[] pq = new float[32761];
    private final boolean[] pknown = new boolean[32761];
    private final float[] pk = new float[25];

    // Scratch for samples taken outside the grid.
    private final float[] ptmp = new float[728];

    // Field positions used for the kernel fit.
    private final int[] peq = new int[32761];

    private final float[] pkTry = new float[25];

    // Nonzero-tap list of the current kernel (<=25), built by relax.
    private final int[] tapOff = new int[25];
    private final int[] tapDx = new int[25];
    private final int[] tapDy = new int[25];
    private final float[] tapW = new float[25];
    private float kErr;
    private float kGain;
    private float kOff;
    // Fitted optics parameters (diagnostic).
    private float kS1;
    private float kS2;
    private float kTh;

    private void sampleGrid(int dim) {
        prepareSampler(dim, 0);
        final int k = meshK;
        // Out-of-image flags are kept only while liveTracks() holds; the buffer is allocated once
        // at the full 177x177 size.
        if (gOut.length < 31329 && liveTracks()) gOut = new byte[31329];
        for (int y = 0; y < dim; y++) {
            final float py = y + 0.5f;
            for (int x = 0; x < dim; x++) {
                final float px = x + 0.5f;
                // Projective map image <- module-unit space.
                float sx = (float) ((H.a * px + H.b * py + H.c)
                        / (H.g * px + H.h * py + H.i));
                float sy = (float) ((H.d * px + H.e * py + H.f)
                        / (H.g * px + H.h * py + H.i));
                if (k > 0) {
                    // The mesh has k cells per row; cellI gives each module's cell and cellF its
                    // fraction within it.
                    final int co = cellI[y] * k + cellI[x];
                    final float fx = cellF[x];
                    final float fy = cellF[y];
                    // Bilinear interpolation of the four neighbouring mesh residuals.
                    final float ox = resX[co] + (resX[co + 1] - resX[co]) * fx;
                    final float ox2 = resX[co + k] + (resX[co + k + 1] - resX[co + k]) * fx;
                    sx += ox + (ox2 - ox) * fy;
                    final float oy = resY[co] + (resY[co + 1] - resY[co]) * fx;
                    final float oy2 = resY[co + k] + (resY[co + k + 1] - resY[co + k]) * fx;
                    sy += oy + (oy2 - oy) * fy;
                }
                // When gridOn is set, map() replaces both the homography and the mesh result.
                if (gridOn) {
                    map(px, py);
                    sx = mapU;
                    sy = mapV;
                }
                // Scale and offset apply after mapping, so the out flag and sampling use final
                // image coordinates.
                sx = sx * scale + offX;
                sy = sy * scale + offY;
                boolean out = false;
                if (liveTracks()) {
                    // Flags module centres that fall outside the image.
                    out = sx < 0 || sy < 0 || sx > ctx.image.width - 1 || sy > ctx.image.height - 1;
                    gOut[y * dim + x] = (byte) (out ? 1 : 0);
                }
                // Scaling by 16 keeps fractional levels, and the clamp holds G to 0..4080.
                final int v = (int) (sampleModule(sx, sy) * 16f);
                G[y * dim + x] = v < 0 ? 0 : v > 255 * 16 ? 255 * 16 : v;
            }
        }
    }

    // Margin of the padded restoration field, in modules (the kernel radius).
    private static final int PSF_RAD = 2;
    private static final float NEAR_ZERO = 0.003f;

    // Loads the padded sample field, normalises it between the finder-centre level
    // and the level around the grid, anchors known modules and fits the blur kernel.
    private boolean psfPrepare(QrSpec.Layout layout) {
        final int dim = layout.dim;
        final int W = dim + 2 * PSF_RAD;
        // Sample the grid plus its margin; margin samples away from the grid edge
        // are collected for the surrounding level.
        int ns = 0;
        for (int gy = 0; gy < W; gy++) {
            for (int gx = 0; gx < W; gx++) {
                final int mx = gx - PSF_RAD;
                final int my = gy - PSF_RAD;
                float v;
                if (mx >= 0 && my >= 0 && mx < dim && my < dim) {
                    v = G[my * dim + mx] * (1f / 16f);
                } else {
                    // Margin positions always come from map(), not from H or the mesh.
                    map(mx + 0.5f, my + 0.5f);
                    final float fx = mapU * scale + offX;
                    final float fy = mapV * scale + offY;
                    v = sampleModule(fx, fy);
                    // Field-only samples feed the range estimator.
                    if (ns < ptmp.length && (mx < -1 || my < -1 || mx > dim || my > dim)) ptmp[ns++] = v;
                }
                pg[gy * W + gx] = v;
            }
        }
        java.util.Arrays.sort(ptmp, 0, ns);
        // Median of the outermost ring, the level around the symbol; the ring holds 4W-4 samples,
        // 720 when W is 181, so ptmp never fills for dim up to 177.
        final float lo = ptmp[ns / 2];
        float hiSum = 0f;
        int nHi = 0;
        if (miss != 0) {
            hiSum += G[3 * dim + 3];
            nHi++;
        }
        if (miss != 1) {
            hiSum += G[3 * dim + dim - 4];
            nHi++;
        }
        if (miss != 2) {
            hiSum += G[(dim - 4) * dim + 3];
            nHi++;
        }
        // Mean of the centres of the finders that are present; nHi is 2 or 3, never 0, and the 16
        // undoes the scaling of G.
        final float hi = hiSum / (nHi * 16f);
        float range = lo - hi;
        // Light minus dark must reach 10 levels on the 0..255 scale; a smaller or negative range
        // fails.
        if (range < 10f) return false;
        final float inv = 1f / range;
        // Dark now sits near 0 and light near 1.
        for (int i = 0; i < W * W; i++) pg[i] = (pg[i] - hi) * inv;
        for (int gy = 0; gy < W; gy++) {
            for (int gx = 0; gx < W; gx++) {
                final int mx = gx - PSF_RAD, my = gy - PSF_RAD;
                final int pi = gy * W + gx;
                final boolean real = mx >= 0 && my >= 0 && mx < dim && my < dim;
                // Margin cells are held fixed at light; grid cells start light but stay free.
                px[pi] = 1f;
                pknown[pi] = !real;
            }
        }
        // Anchor function-pattern modules to their known values, except those in
        // the corner of the missing finder.
        final int[] fpIdx = layout.fpIdx;
        final boolean[] fpDark = layout.fpDark;
        for (int q = 0; q < fpIdx.length; q++) {
            final int idx = fpIdx[q];
            final int mx = idx % dim, my = idx / dim;
            // Skips the 9x9 corner of the missing finder; any miss other than 0 or 1 masks the
            // bottom-left corner.
            final boolean maskQ = miss < 0 || (miss == 0 ? mx >= 9 || my >= 9
                    : miss == 1 ? mx < dim - 9 || my >= 9 : mx >= 9 || my < dim - 9);
            if (maskQ) {
                final int pi = (my + PSF_RAD) * W + mx + PSF_RAD;
                px[pi] = fpDark[q] ? 0f : 1f;
                pknown[pi] = true;
            }
        }
        // Fit positions: the 6x6 cores of the finders that are present.
        int n = 0;
        for (int rs = 0; rs < 3; rs++) {
            if (rs == miss) continue;
            final int cx0 = rs == 1 ? dim - 6 : 0;
            final int cy0 = rs == 2 ? dim - 6 : 0;
            for (int ry = cy0; ry < cy0 + 6; ry++)
                for (int rx = cx0; rx < cx0 + 6; rx++) peq[n++] = (ry + PSF_RAD) * W + rx + PSF_RAD;
        }
        if (!fitKernel(W, n, px)) return false;
        if (debug)
            System.err.printf("  psf: s1=%.2f s2=%.2f th=%.0f gain=%.2f off=%.2f err=%.4f%n", kS1, kS2,
                    Math.toDegrees(kTh), kGain, kOff, kErr);
        return true;
    }

    // Estimates the blur kernel and restores the module values.
    private boolean psfRefine(QrSpec.Layout layout) {
        if (!psfPrepare(layout)) return false;
        psfSolve(layout);
        return true;
    }

    // Starts the unknown cells from the normalised samples clamped to [0,1],
    // then deconvolves and exports the module decisions.
    private void psfSolve(QrSpec.Layout layout) {
        final int dim = layout.dim, W = dim + 2 * PSF_RAD;
        for (int i = 0; i < W * W; i++) {
            if (pknown[i]) continue;
            final float v = pg[i];
            px[i] = v < 0f ? 0f : v > 1f ? 1f : v;
        }
        relax(W, 40);
        psfExport(dim, W);
    }

    // Second round: rounds the restored modules, refits the kernel against them on
    // a subsample of the grid, and restores again.
    private boolean psfRound2(QrSpec.Layout layout) {
        final int dim = layout.dim, W = dim + 2 * PSF_RAD;
        // Margin cells are 1 and stay 1 after rounding.
        for (int i = 0; i < W * W; i++) pq[i] = px[i] < 0.5f ? 0f : 1f;
        int n = 0;
        // Takes about 500 evenly spread positions: dim 57 gives step 6 and 542 positions.
        final int step = Math.max(1, (dim * dim) / 500);
        for (int ry = 0, c = 0; ry < dim; ry++)
            for (int rx = 0; rx < dim; rx++, c++) if (c % step == 0) peq[n++] = (ry + PSF_RAD) * W + rx + PSF_RAD;
        if (!fitKernel(W, n, pq)) return false;
        if (debug)
            System.err.printf("  psf2: s1=%.2f s2=%.2f th=%.0f gain=%.2f off=%.2f err=%.4f%n", kS1, kS2,
                    Math.toDegrees(kTh), kGain, kOff, kErr);
        relax(W, 40);
        psfExport(dim, W);
        return true;
    }

    private void psfExport(int dim, int W) {
        for (int gy = PSF_RAD; gy < W - PSF_RAD; gy++)
            for (int gx = PSF_RAD; gx < W - PSF_RAD; gx++) {
                final int bi = (gy - PSF_RAD) * dim + (gx - PSF_RAD);
                final float tv = px[gy * W + gx];
                // A restored value of 0 is dark.
                bit[bi] = (byte) (tv < 0.5f ? 1 : 0);
                // 0.5 maps to 0, and 0 or 1 to 255; values above 127 wrap negative in the byte, so
                // read with & 0xFF.
                final int cc = (int) (Math.abs(tv - 0.5f) * 510f);
                conf[bi] = (byte) (cc > 255 ? 255 : cc);
            }
    }

    private static void gaussKernel(float s1, float s2, float theta, float[] k) {
        final double ct = Math.cos(theta), stn = Math.sin(theta);
        final double a1 = 1.0 / (2.0 * s1 * s1), a2 = 1.0 / (2.0 * s2 * s2);
        double sum = 0;
        for (int i = 0; i < 25; i++) {
            double v = 0;
            for (int sy = -1; sy <= 1; sy++)
                for (int sx = -1; sx <= 1; sx++) {
                    // Each tap averages a 3x3 supersample at ±1/3 module; tap i sits at offset
                    // (i%5-2, i/5-2), and the kernel is normalised to sum 1.
                    final double xx = (i % 5) - 2 + sx / 3.0;
                    final double yy = (i / 5) - 2 + sy / 3.0;
                    final double u = ct * xx + stn * yy;
                    final double w = -stn * xx + ct * yy;
                    v += Math.exp(-(u * u * a1 + w * w * a2));
                }
            k[i] = (float) v;
            sum += v;
        }
        for (int i = 0; i < 25; i++) k[i] /= sum;
    }

    // Least-squares gain/offset fit of the blurred image to the samples at the fit
    // positions; returns the residual error, or 1e30 for a degenerate or weak fit.
    private double kernelError(int W, int n, float[] k, float[] img, boolean store) {
        double sff = 0, sf = 0, sfg = 0, sg = 0, sgg = 0;
        for (int j = 0; j < n; j++) {
            final int idx = peq[j];
            float v = 0;
            for (int t = 0; t < 25; t++) v += k[t] * img[idx + (t / 5 - 2) * W + (t % 5 - 2)];
            final float s = pg[idx];
            sf += v;
            sg += s;
            sff += v * v;
            sfg += v * s;
            sgg += s * s;
        }
        final double den = n * sff - sf * sf;
        // The blurred values are nearly constant over the fit positions, so the regression is
        // undefined.
        if (den < 1e-9) return 1e30;
        final double gn = (n * sfg - sf * sg) / den;
        final double off = (sg - sf * gn) / n;
        // Mean squared residual of s ≈ gn * v + off, from the least-squares identity rather than a
        // second pass.
        final double err = (sgg - sfg * gn - sg * off) / n;
        if (store) {
            kGain = (float) gn;
            kOff = (float) off;
            kErr = (float) err;
        }
        // Gain, offset and error are stored before this test; a low or negative gain rejects the
        // kernel.
        if (gn < 0.3) return 1e30;
        return err;
    }

    // Fits an elliptical Gaussian blur kernel: a coarse isotropic sigma search, a
    // finer step around the best, then anisotropic scales at eight orientations.
    private boolean fitKernel(int W, int n, float[] img) {
        // Returns false below 30 fit positions.
        if (n < 30) return false;
        double best = 1e30;
        float s1b = 0.5f;
        // Float accumulation; the 1.46 bound still admits 1.4 and excludes 1.5, giving thirteen
        // sigmas.
        for (float s = 0.2f; s < 1.46f; s += 0.1f) {
            gaussKernel(s, s, 0f, pkTry);
            final double e = kernelError(W, n, pkTry, img, false);
            if (e < best) {
                best = e;
                s1b = s;
            }
        }
        // Refine by half a step either side.
        for (int d = -1; d <= 1; d += 2) {
            final float sd = s1b + d * 0.05f;
            gaussKernel(sd, sd, 0f, pkTry);
            final double e = kernelError(W, n, pkTry, img, false);
            if (e < best) {
                best = e;
                s1b = sd;
            }
        }
        float s1 = s1b;
        float s2 = s1b;
        float th = 0;
        // An anisotropic kernel must improve the error by at least 3%.
        for (int pass = 0; pass < 8; pass++) {
            for (int di = 0; di < 3; di++)
                for (int dj = 0; dj < 3; dj++) {
                    if (di == 0 && dj == 0) continue;
                    final float j1 = s1b * (di == 0 ? 1f : di == 1 ? 1.4f : 2f);
                    final float j2 = s1b * (dj == 0 ? 1f : dj == 1 ? 0.7f : 0.45f);
                    // Eight orientations π/8 apart cover a half turn, after which an ellipse
                    // repeats.
                    final float jt = (float) (pass * Math.PI / 8);
                    gaussKernel(j1, j2, jt, pkTry);
                    final double e = kernelError(W, n, pkTry, img, false);
                    // Each acceptance must beat the current best by 3%; when nothing qualifies,
                    // the kernel stays isotropic with th 0.
                    if (e < best * 0.97) {
                        best = e;
                        s1 = j1;
                        s2 = j2;
                        th = jt;
                    }
                }
        }
        // Every candidate was degenerate or had too low a gain.
        if (best > 1e29) return false;
        kS1 = s1;
        kS2 = s2;
        kTh = th;
        // Store the chosen kernel with its gain and offset, then normalise the samples by them.
        gaussKernel(s1, s2, th, pk);
        kernelError(W, n, pk, img, true);
        // kGain is at least 0.3 here, because this same kernel already passed the gain test in
        // kernelError, so the division is finite.
        final float gainInv = 1f / kGain;
        // After this, pg compares directly with the blurred px, so relax needs no gain or offset.
        for (int i = 0; i < W * W; i++) pg[i] = (pg[i] - kOff) * gainInv;
        return true;
    }

    // Iterative deconvolution: coordinate descent on the residual between the
    // normalised samples and the blurred module values, with known cells held fixed.
    private void relax(int W, int iterations) {
        final float[] k = pk;
        int nt = 0;
        float check = 0;
        for (int i = 0; i < 25; i++) {
            // Taps below NEAR_ZERO are dropped; check is the squared norm of the kept taps only.
            if (Math.abs(k[i]) < NEAR_ZERO) continue;
            tapDx[nt] = i % 5 - 2;
            tapDy[nt] = i / 5 - 2;
            tapOff[nt] = tapDy[nt] * W + tapDx[nt];
            tapW[nt] = k[i];
            check += k[i] * k[i];
            nt++;
        }
        // Initial residual.
        for (int y = PSF_RAD; y < W - PSF_RAD; y++)
            for (int x = PSF_RAD; x < W - PSF_RAD; x++) {
                final int p = y * W + x;
                float A = 0;
                for (int t = 0; t < nt; t++) A += tapW[t] * px[p + tapOff[t]];
                pr[p] = pg[p] - A;
            }
        final float inv = 1f / check;
        for (int it = 0; it < iterations; it++) {
            float changed = 0;
            for (int y = PSF_RAD; y < W - PSF_RAD; y++)
                for (int x = PSF_RAD; x < W - PSF_RAD; x++) {
                    final int p = y * W + x;
                    if (pknown[p]) continue;
                    // Interior cells use the full kernel norm; cells near the border
                    // only the taps whose residual lies inside the field.
                    final boolean any = x >= 4 && y >= 4 && x < W - 4 && y < W - 4;
                    float nsun = 0, nsw = 0;
                    if (any) {
                        for (int t = 0; t < nt; t++) nsun += pr[p - tapOff[t]] * tapW[t];
                    } else {
                        for (int t = 0; t < nt; t++) {
                            final int yy = y - tapDy[t], xx = x - tapDx[t];
                            if (yy < PSF_RAD || xx < PSF_RAD || yy >= W - PSF_RAD || xx >= W - PSF_RAD) continue;
                            final float r = pr[yy * W + xx], wt = tapW[t];
                            nsun += r * wt;
                            nsw += wt * wt;
                        }
                    }
                    // Gauss-Seidel step: px[p] + nsun / |k|² is the exact minimiser of the squared
                    // residual over this one cell, and clamping keeps the value inside [0,1].
                    float nv = any ? px[p] + nsun * inv : px[p] + nsun / nsw;
                    if (nv < 0f) nv = 0f;
                    else if (nv > 1f) nv = 1f;
                    final float dlt = nv - px[p];
                    if (dlt == 0f) continue;
                    px[p] = nv;
                    changed += dlt < 0 ? -dlt : dlt;
                    // The residual is updated for every field cell this one feeds; without it,
                    // later cells in the same sweep would read a stale residual.
                    for (int t = 0; t < nt; t++) {
                        final int yy = y - tapDy[t], xx = x - tapDx[t];
                        if (yy < PSF_RAD || xx < PSF_RAD || yy >= W - PSF_RAD || xx >= W - PSF_RAD) continue;
                        pr[yy * W + xx] -= tapW[t] * dlt;
                    }
                }
            // Stops once the mean absolute change per grid cell drops below 0.002; (W-4)² equals
            // dim².
            if (changed < 0.002f * (W - 4) * (W - 4)) break;
        }
    }

    // Gauss-Jordan elimination with partial pivoting on an n x (n+1) augmented
    // matrix; returns false when the system is singular.
    static boolean solve(double[][] m, int n) {
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) if (Math.abs(m[r][col]) > Math.abs(m[piv][col])) piv = r;
            if (Math.abs(m[piv][col]) < 1e-12) return false;
            final double[] t = m[piv];
            m[piv] = m[col];
            m[col] = t;
            final double s = 1 / m[col][col];
            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                final double f = m[r][col] * s;
                if (f == 0) continue;
                // Earlier columns of the pivot row are already zero, so elimination starts at col.
                for (int c = col; c <= n; c++) m[r][c] -= m[col][c] * f;
            }
        }
        // Pivot rows are not scaled to 1, so the solution is m[r][n] / m[r][r]; the rows of m are
        // swapped in place.
        return true;
    }
}
