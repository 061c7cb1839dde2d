/*
 * Estimates a 2D transform mapping source points (sx, sy) onto target points (tx, ty). fit runs
 * RANSAC over affine models from random triples, then twice refits by least squares on the
 * consensus set, choosing translation, similarity, affine or homography from inlier count and
 * spread; if no affine model gathers three inliers it falls back to a translation vote. Results
 * land in the package-visible fields and scratch buffers are reused, so each call overwrites the
 * previous result.
 */
package com.lannelix.rapscan;

final class TrackFit {
    /**
     * Every per-point buffer has this length, which is why fit rejects larger n.
     */
    static final int MAXN = 64;
    private static final int ITER = 40;
    /**
     * Read once from the rs.ridge system property at class load, default 0.03.
     */
    static double RIDGE = Double.parseDouble(System.getProperty("rs.ridge", "0.03"));
    /**
     * Random state persists across fit calls, so sampled triples depend on how many draws earlier
     * calls made.
     */
    private int seed = 12345;
    private final double[][] A = new double[8][9];
    private final double[] sol = new double[8];
    private final double[] res = new double[MAXN];
    private final boolean[] inT = new boolean[MAXN];
    private final boolean[] best = new boolean[MAXN];
    /**
     * Row-major 3x3 matrix with h[8] = 1; h, inlierMask, inliers, rms and order (0 translation, 1
     * similarity, 2 affine, 3 homography) describe a fit only after fit returns true.
     */
    final double[] h = new double[9];
    final boolean[] inlierMask = new boolean[MAXN];
    int inliers;
    double rms;
    int order;

    /**
     * Linear congruential step with wrapping int arithmetic; bits 8 to 31 give a non-negative
     * 24-bit value reduced modulo n.
     */
    private int next(int n) {
        seed = seed * 1103515245 + 12345;
        return ((seed >>> 8) & 0xFFFFFF) % n;
    }

    boolean fit(double[] sx, double[] sy, double[] tx, double[] ty, int n,
                double thr, int minInliers, boolean allowHomography) {
        inliers = 0;
        if (n < minInliers || n > MAXN) return false;
        double thr2 = thr * thr;
        int bestCount = 0;
        if (n >= 3) {
            double bestErr = 1e30;
            // RANSAC over affine models from three random correspondences
            for (int it = 0; it < ITER; it++) {
                int i1 = next(n), i2 = next(n), i3 = next(n);
                // A triple with repeated indices still uses up one of the ITER rounds.
                if (i1 == i2 || i2 == i3 || i1 == i3) continue;
                // det is twice the signed area of the source triangle; near-collinear triples
                // would make the solve ill-conditioned.
                double det = sx[i1] * (sy[i2] - sy[i3]) + sx[i2] * (sy[i3] - sy[i1]) + sx[i3] * (sy[i1] - sy[i2]);
                if (Math.abs(det) < 0.06) continue;
                // Cramer's rule: a, b, c and d, e, f reproduce tx and ty exactly at the three
                // sampled points.
                double a = (tx[i1] * (sy[i2] - sy[i3]) + tx[i2] * (sy[i3] - sy[i1]) + tx[i3] * (sy[i1] - sy[i2])) / det;
                double b = (sx[i1] * (tx[i2] - tx[i3]) + sx[i2] * (tx[i3] - tx[i1]) + sx[i3] * (tx[i1] - tx[i2])) / det;
                double c = tx[i1] - a * sx[i1] - b * sy[i1];
                double d = (ty[i1] * (sy[i2] - sy[i3]) + ty[i2] * (sy[i3] - sy[i1]) + ty[i3] * (sy[i1] - sy[i2])) / det;
                double e = (sx[i1] * (ty[i2] - ty[i3]) + sx[i2] * (ty[i3] - ty[i1]) + sx[i3] * (ty[i1] - ty[i2])) / det;
                double f = ty[i1] - d * sx[i1] - e * sy[i1];
                int cc = 0;
                double err = 0;
                for (int i = 0; i < n; i++) {
                    double ex = a * sx[i] + b * sy[i] + c - tx[i];
                    double ey = d * sx[i] + e * sy[i] + f - ty[i];
                    double d2 = ex * ex + ey * ey;
                    // Outliers add the full thr2, so among models with equal inlier counts the one
                    // with tighter inliers wins.
                    if (d2 <= thr2) { cc++; err += d2; inT[i] = true; } else { inT[i] = false; err += thr2; }
                }
                if (cc > bestCount || (cc == bestCount && err < bestErr)) {
                    bestCount = cc; bestErr = err;
                    System.arraycopy(inT, 0, best, 0, n);
                }
            }
        }
        // Reached when n < 3, every round was degenerate, or the best affine model explained fewer
        // than three points.
        if (bestCount < 3) return fitTranslationConsensus(sx, sy, tx, ty, n, thr, minInliers);
        System.arraycopy(best, 0, inlierMask, 0, n);
        // Each pass refits on the current mask and rebuilds the mask from the new model, so the
        // second pass may choose a different order; either pass fails if consensus drops below
        // minInliers.
        for (int pass = 0; pass < 2; pass++) {
            int count = 0;
            for (int i = 0; i < n; i++) if (inlierMask[i]) count++;
            if (count < minInliers) return false;
            if (!lsFit(sx, sy, tx, ty, n, count, allowHomography)) return false;
            double m0 = h[0], m1 = h[1], m2 = h[2], m3 = h[3], m4 = h[4], m5 = h[5], m6 = h[6], m7 = h[7];
            int fit = 0;
            double err = 0;
            for (int i = 0; i < n; i++) {
                double xx = sx[i], yy = sy[i];
                // The projective divide serves every order, since lower orders set h[6] = h[7] = 0
                // and wi = 1; a NaN error fails the <= test and drops the point.
                double wi = m6 * xx + m7 * yy + 1;
                double ex = (m0 * xx + m1 * yy + m2) / wi;
                double ey = (m3 * xx + m4 * yy + m5) / wi;
                double e = (ex - tx[i]) * (ex - tx[i]) + (ey - ty[i]) * (ey - ty[i]);
                boolean in = e <= thr2;
                inlierMask[i] = in;
                if (in) { fit++; err += e; }
            }
            inliers = fit; rms = fit > 0 ? Math.sqrt(err / fit) : 1e9;
            if (fit < minInliers) return false;
        }
        return true;
    }

    /**
     * Each correspondence's displacement is tried as the shift and the first with the most
     * agreeing points within thr wins; the result is their mean displacement. E.g. displacements
     * (1,0), (1.1,0), (5,5) with thr 0.5 pick the first seed with two supporters and give (1.05,
     * 0).
     */
    private boolean fitTranslationConsensus(double[] sx, double[] sy, double[] tx, double[] ty,
                                            int n, double thr, int minInliers) {
        int bestSeed = -1, bestCount = 0;
        for (int a = 0; a < n; a++) {
            double dx = tx[a] - sx[a], dy = ty[a] - sy[a];
            int count = 0;
            for (int i = 0; i < n; i++) {
                double ex = tx[i] - sx[i] - dx, ey = ty[i] - sy[i] - dy;
                if (ex * ex + ey * ey <= thr * thr) count++;
            }
            if (count > bestCount) { bestCount = count; bestSeed = a; }
        }
        if (bestSeed < 0 || bestCount < minInliers) return false;
        double dx = tx[bestSeed] - sx[bestSeed], dy = ty[bestSeed] - sy[bestSeed];
        int count = 0;
        double sumDx = 0, sumDy = 0;
        for (int i = 0; i < n; i++) {
            double ex = tx[i] - sx[i] - dx, ey = ty[i] - sy[i] - dy;
            boolean in = ex * ex + ey * ey <= thr * thr;
            inlierMask[i] = in;
            if (in) { sumDx += tx[i] - sx[i]; sumDy += ty[i] - sy[i]; count++; }
        }
        h[0] = 1; h[1] = 0; h[2] = sumDx / count;
        h[3] = 0; h[4] = 1; h[5] = sumDy / count;
        h[6] = 0; h[7] = 0; h[8] = 1;
        inliers = count; rms = 0; order = 0;
        return true;
    }

    private boolean lsFit(double[] sx, double[] sy, double[] tx, double[] ty, int n, int count, boolean allowHomography) {
        double minX = 1e9, maxX = -1e9, minY = 1e9, maxY = -1e9;
        for (int i = 0; i < n; i++) {
            if (!inlierMask[i]) continue;
            minX = Math.min(minX, sx[i]); maxX = Math.max(maxX, sx[i]);
            minY = Math.min(minY, sy[i]); maxY = Math.max(maxY, sy[i]);
        }
        // Spread is the source bounding box of the inliers: e.g. 10 inliers spanning 0.8 by 0.5
        // with homography allowed give 3, 5 spanning 0.3 by 0.2 give 2, 3 spanning 0.25 by 0.05
        // give 1, anything narrower is a pure translation.
        double dx = maxX - minX, dy = maxY - minY;
        // model order depends on inlier count and spread
        order = allowHomography && count >= 8 && dx >= 0.70 && dy >= 0.40 ? 3
                : count >= 4 && dx >= 0.25 && dy >= 0.15 ? 2
                : count >= 2 && Math.max(dx, dy) >= 0.20 ? 1 : 0;
        if (order == 3) return lsHomography(sx, sy, tx, ty, n);
        if (order == 2) return lsAffine(sx, sy, tx, ty, n);
        if (order == 1) return lsSimilarity(sx, sy, tx, ty, n);
        int c = 0;
        double dxs = 0, dys = 0;
        for (int i = 0; i < n; i++) if (inlierMask[i]) { dxs += tx[i] - sx[i]; dys += ty[i] - sy[i]; c++; }
        h[0] = 1; h[1] = 0; h[2] = dxs / c;
        h[3] = 0; h[4] = 1; h[5] = dys / c;
        h[6] = 0; h[7] = 0; h[8] = 1;
        return true;
    }

    /**
     * Closed-form least squares on centred points: sc and rot are scale times cosine and sine of
     * the angle, and the translation carries the source centroid onto the target centroid. Fails
     * when all inlier source points coincide.
     */
    private boolean lsSimilarity(double[] sx, double[] sy, double[] tx, double[] ty, int n) {
        int c = 0;
        double mx = 0, my = 0, mxi = 0, myi = 0;
        for (int i = 0; i < n; i++) if (inlierMask[i]) { mx += sx[i]; my += sy[i]; mxi += tx[i]; myi += ty[i]; c++; }
        mx /= c; my /= c; mxi /= c; myi /= c;
        double a = 0, b = 0, d = 0;
        for (int i = 0; i < n; i++) {
            if (!inlierMask[i]) continue;
            double x = sx[i] - mx, y = sy[i] - my;
            double u = tx[i] - mxi, v = ty[i] - myi;
            a += x * x + y * y; b += x * u + y * v; d += x * v - y * u;
        }
        if (a < 1e-9) return false;
        double sc = b / a, rot = d / a;
        h[0] = sc; h[1] = -rot; h[2] = mxi - (sc * mx - rot * my);
        h[3] = rot; h[4] = sc; h[5] = myi - (rot * mx + sc * my);
        h[6] = 0; h[7] = 0; h[8] = 1;
        return true;
    }

    /**
     * Solves the centred 2x2 normal equations by Cramer's rule, once for the x row (a, b) and once
     * for the y row (d, e); the negated test below also rejects a NaN determinant.
     */
    private boolean lsAffine(double[] sx, double[] sy, double[] tx, double[] ty, int n) {
        int c = 0;
        double mx = 0, my = 0, mxi = 0, myi = 0;
        for (int i = 0; i < n; i++) if (inlierMask[i]) { mx += sx[i]; my += sy[i]; mxi += tx[i]; myi += ty[i]; c++; }
        mx /= c; my /= c; mxi /= c; myi /= c;
        double sxx = 0, syy = 0, sxy = 0, sux = 0, suy = 0, svx = 0, svy = 0;
        for (int i = 0; i < n; i++) {
            if (!inlierMask[i]) continue;
            double x = sx[i] - mx, y = sy[i] - my, u = tx[i] - mxi, v = ty[i] - myi;
            sxx += x * x; syy += y * y; sxy += x * y; sux += u * x; suy += u * y; svx += v * x; svy += v * y;
        }
        double det = sxx * syy - sxy * sxy;
        if (!(det > 1e-12)) return false;
        double a = (sux * syy - suy * sxy) / det, b = (suy * sxx - sux * sxy) / det;
        double d = (syy * svx - svy * sxy) / det, e = (svy * sxx - svx * sxy) / det;
        h[0] = a; h[1] = b; h[2] = mxi - (a * mx + b * my);
        h[3] = d; h[4] = e; h[5] = myi - (d * mx + e * my);
        h[6] = 0; h[7] = 0; h[8] = 1;
        return true;
    }

    /**
     * Linearises u = (h0 x + h1 y + h2) / (h6 x + h7 y + 1) into the row [x, y, 1, 0, 0, 0, -xu,
     * -yu] with right side u, likewise for v, and solves the 8x8 normal equations with h8 fixed at
     * 1.
     */
    private boolean lsHomography(double[] sx, double[] sy, double[] tx, double[] ty, int n) {
        for (int i = 0; i < 8; i++) for (int j = 0; j < 9; j++) A[i][j] = 0;
        // accumulate the normal equations (upper triangle plus right-hand side in column 8)
        for (int i = 0; i < n; i++) {
            if (!inlierMask[i]) continue;
            double x = sx[i], y = sy[i], u = tx[i], v = ty[i];
            double r1x = -x * u, r1y = -y * u, r1c = u;
            double r2x = -x * v, r2y = -y * v, r2c = v;
            A[0][0] += x * x; A[0][1] += x * y; A[0][2] += x;
            A[0][6] += x * r1x; A[0][7] += x * r1y; A[0][8] += x * r1c;
            A[1][1] += y * y; A[1][2] += y;
            A[1][6] += y * r1x; A[1][7] += y * r1y; A[1][8] += y * r1c;
            A[2][2] += 1;
            A[2][6] += r1x; A[2][7] += r1y; A[2][8] += r1c;
            A[3][3] += x * x; A[3][4] += x * y; A[3][5] += x;
            A[3][6] += x * r2x; A[3][7] += x * r2y; A[3][8] += x * r2c;
            A[4][4] += y * y; A[4][5] += y;
            A[4][6] += y * r2x; A[4][7] += y * r2y; A[4][8] += y * r2c;
            A[5][5] += 1;
            A[5][6] += r2x; A[5][7] += r2y; A[5][8] += r2c;
            A[6][6] += r1x * r1x + r2x * r2x; A[6][7] += r1x * r1y + r2x * r2y; A[6][8] += r1x * r1c + r2x * r2c;
            A[7][7] += r1y * r1y + r2y * r2y; A[7][8] += r1y * r1c + r2y * r2c;
        }
        // Only the upper triangle was summed, so it is mirrored before elimination.
        for (int r = 0; r < 8; r++) for (int c = 0; c < r; c++) A[r][c] = A[c][r];
        // The ridge pulls h6 and h7 toward zero, biasing weakly constrained fits toward an affine
        // map.
        A[6][6] += RIDGE;
        A[7][7] += RIDGE;
        // Gauss-Jordan elimination with partial pivoting
        for (int col = 0; col < 8; col++) {
            int piv = col;
            for (int r = col + 1; r < 8; r++) if (Math.abs(A[r][col]) > Math.abs(A[piv][col])) piv = r;
            if (Math.abs(A[piv][col]) < 1e-12) return false;
            double[] ta = A[col]; A[col] = A[piv]; A[piv] = ta;
            double inv = 1 / A[col][col];
            for (int r = 0; r < 8; r++) {
                if (r == col) continue;
                double f = A[r][col] * inv;
                if (f == 0) continue;
                // Columns left of col are already zero in the pivot row, so the update starts at
                // col.
                for (int c = col; c < 9; c++) A[r][c] -= f * A[col][c];
            }
        }
        // Full elimination leaves the matrix diagonal, so each unknown is its right-hand side over
        // its pivot.
        for (int r = 0; r < 8; r++) sol[r] = A[r][8] / A[r][r];
        for (int i = 0; i < 8; i++) h[i] = sol[i];
        h[8] = 1;
        return true;
    }
}
