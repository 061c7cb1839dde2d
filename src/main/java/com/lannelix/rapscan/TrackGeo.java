package com.lannelix.rapscan;

/**
 * Geometry helpers for tracking. Every 3x3 matrix is row-major; quads are 4 corners in
 * (x,y) pairs.
 */
final class TrackGeo {
    private TrackGeo() {}

    static double[] identity() {
        return new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    }

    static double[] mul(double[] a, double[] b) {
        double[] r = new double[9];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                r[i * 3 + j] = a[i * 3] * b[j] + a[i * 3 + 1] * b[3 + j] + a[i * 3 + 2] * b[6 + j];
            }
        }
        return r;
    }

    /** Analytic inverse by adjugate; null when the matrix is (near-)singular. */
    static double[] inv(double[] m) {
        double a = m[0], b = m[1], c = m[2];
        double d = m[3], e = m[4], f = m[5];
        double g = m[6], h = m[7], i = m[8];
        double c00 = e * i - f * h;
        double c01 = -(d * i - f * g);
        double c02 = d * h - e * g;
        double det = a * c00 + b * c01 + c * c02;
        // The negated test also returns null when det is NaN. The 1e-18 cut-off is absolute, so it
        // does not scale with the size of the entries.
        if (!(Math.abs(det) > 1e-18)) return null;
        double s = 1.0 / det;
        return new double[]{
                c00 * s, -(b * i - c * h) * s, (b * f - c * e) * s,
                c01 * s, (a * i - c * g) * s, -(a * f - c * d) * s,
                c02 * s, -(a * h - b * g) * s, (a * e - b * d) * s
        };
    }

    /** Applies a (possibly projective) matrix to one point. Returns false, with NaN output,
     *  when w is not positive. */
    static boolean apply(double[] m, double x, double y, double[] out) {
        double w = m[6] * x + m[7] * y + m[8];
        // The negated test also rejects a NaN w. Points with w at or below zero lie on or behind
        // the line at infinity, so they get no image.
        if (!(w > 1e-9)) {
            out[0] = Double.NaN;
            out[1] = Double.NaN;
            return false;
        }
        out[0] = (m[0] * x + m[1] * y + m[2]) / w;
        out[1] = (m[3] * x + m[4] * y + m[5]) / w;
        return true;
    }

    /** Maps 4 (x,y) corners through {@code m}, preserving order. */
    static boolean applyQuad(double[] m, double[] in8, double[] out8) {
        double[] p = new double[2];
        double[] tmp = new double[8];
        for (int i = 0; i < 4; i++) {
            // Writing into tmp means out8 is left untouched on failure. It also lets out8 be the
            // same array as in8.
            if (!apply(m, in8[2 * i], in8[2 * i + 1], p)) return false;
            tmp[2 * i] = p[0];
            tmp[2 * i + 1] = p[1];
        }
        System.arraycopy(tmp, 0, out8, 0, 8);
        return true;
    }

    static boolean finite(double[] vals) {
        for (double v : vals) {
            if (Double.isNaN(v) || Double.isInfinite(v)) return false;
        }
        return true;
    }

    /** Scales so m[8] = 1; returns {@code m} unchanged when m[8] is near zero. */
    static double[] normalize(double[] m) {
        // The same array comes back here, not a copy, so callers must not assume they hold a fresh
        // matrix.
        if (Math.abs(m[8]) < 1e-12) return m;
        double[] r = new double[9];
        for (int i = 0; i < 9; i++) r[i] = m[i] / m[8];
        return r;
    }

    /** Pure translation aligning the source centroid onto the destination centroid. */
    static double[] fitTranslation(double[] sx, double[] sy, double[] dx, double[] dy, int n) {
        if (n < 1) return null;
        double tx = 0, ty = 0;
        for (int i = 0; i < n; i++) {
            tx += dx[i] - sx[i];
            ty += dy[i] - sy[i];
        }
        tx /= n;
        ty /= n;
        return new double[]{1, 0, tx, 0, 1, ty, 0, 0, 1};
    }

    /**
     * Least-squares similarity (rotation + uniform scale + translation), closed form.
     * Falls back to a translation for a single point.
     */
    static double[] fitSimilarity(double[] sx, double[] sy, double[] dx, double[] dy, int n) {
        // One point gives only a translation, and zero or negative n gives null.
        if (n < 2) return n == 1 ? fitTranslation(sx, sy, dx, dy, n) : null;
        double smx = 0, smy = 0, dmx = 0, dmy = 0;
        for (int i = 0; i < n; i++) {
            smx += sx[i];
            smy += sy[i];
            dmx += dx[i];
            dmy += dy[i];
        }
        smx /= n;
        smy /= n;
        dmx /= n;
        dmy /= n;
        double varS = 0, dot = 0, cross = 0;
        for (int i = 0; i < n; i++) {
            double ax = sx[i] - smx, ay = sy[i] - smy;
            double bx = dx[i] - dmx, by = dy[i] - dmy;
            varS += ax * ax + ay * ay;
            dot += ax * bx + ay * by;
            cross += ax * by - ay * bx;
        }
        // Rejects source points that all coincide, since the scale and angle are then undefined.
        if (varS < 1e-9) return null;
        // a = s·cosθ and b = s·sinθ. For example, (0,0),(1,0) mapped to (0,0),(0,2) gives varS
        // 0.5, dot 0 and cross 1, so a=0 and b=2: a 90° turn at scale 2.
        double a = dot / varS;
        double b = cross / varS;
        return new double[]{
                a, -b, dmx - (a * smx - b * smy),
                b, a, dmy - (b * smx + a * smy), 0, 0, 1
        };
    }

    /**
     * Least-squares affine (6 DOF) from the centred 2x2 normal equations; null when the
     * source points are (near-)collinear.
     */
    static double[] fitAffine(double[] sx, double[] sy, double[] dx, double[] dy, int n) {
        if (n < 3) return null;
        double smx = 0, smy = 0, dmx = 0, dmy = 0;
        for (int i = 0; i < n; i++) {
            smx += sx[i];
            smy += sy[i];
            dmx += dx[i];
            dmy += dy[i];
        }
        smx /= n;
        smy /= n;
        dmx /= n;
        dmy /= n;
        double sxx = 0, sxy = 0, syy = 0;
        double dxx = 0, dxy = 0, dyx = 0, dyy = 0;
        for (int i = 0; i < n; i++) {
            double ax = sx[i] - smx, ay = sy[i] - smy;
            double bx = dx[i] - dmx, by = dy[i] - dmy;
            sxx += ax * ax;
            sxy += ax * ay;
            syy += ay * ay;
            dxx += bx * ax;
            dxy += bx * ay;
            dyx += ax * by;
            dyy += by * ay;
        }
        double det = sxx * syy - sxy * sxy;
        double scale = (sxx + syy);
        // Comparing det with (sxx+syy)² makes the collinearity test independent of point scale.
        // The negation also rejects NaN, and the 1e-12 floor catches tiny spreads.
        if (!(det > 1e-9 * scale * scale) || det < 1e-12) return null;
        // These four lines apply the inverse of the 2x2 source covariance [[sxx,sxy],[sxy,syy]] to
        // the cross-covariances.
        double a = (dxx * syy - dxy * sxy) / det;
        double b = (dxy * sxx - dxx * sxy) / det;
        double c = (dyx * syy - dyy * sxy) / det;
        double d = (dyy * sxx - dyx * sxy) / det;
        return new double[]{
                a, b, dmx - (a * smx + b * smy),
                c, d, dmy - (c * smx + d * smy), 0, 0, 1
        };
    }

    /**
     * Normalized DLT homography. Needs n >= 4 and a well-posed configuration; a
     * rank-deficient system returns null.
     */
    static double[] fitHomography(double[] sx, double[] sy, double[] dx, double[] dy, int n) {
        if (n < 4) return null;
        double[] sNorm = norm(sx, sy, n);
        double[] dNorm = norm(dx, dy, n);
        if (sNorm == null || dNorm == null) return null;
        // This builds an 8x9 augmented system. Fixing h8 = 1 moves column 8 to the right-hand
        // side, so a normalised homography whose last entry is zero cannot be found.
        double[][] ata = new double[8][9];
        for (int i = 0; i < n; i++) {
            double x = (sx[i] - sNorm[0]) * sNorm[2];
            double y = (sy[i] - sNorm[1]) * sNorm[2];
            double u = (dx[i] - dNorm[0]) * dNorm[2];
            double v = (dy[i] - dNorm[1]) * dNorm[2];
            double[] r1 = {x, y, 1, 0, 0, 0, -u * x, -u * y, u};
            double[] r2 = {0, 0, 0, x, y, 1, -v * x, -v * y, v};
            for (int j = 0; j < 8; j++) {
                for (int k = 0; k < 8; k++) ata[j][k] += r1[j] * r1[k] + r2[j] * r2[k];
                ata[j][8] += r1[j] * r1[8] + r2[j] * r2[8];
            }
        }
        // Gaussian elimination with partial pivoting on the normal equations.
        for (int col = 0; col < 8; col++) {
            int piv = col;
            for (int r = col + 1; r < 8; r++) {
                if (Math.abs(ata[r][col]) > Math.abs(ata[piv][col])) piv = r;
            }
            // The pivot threshold is absolute; it works because both point sets were scaled to a
            // mean radius of sqrt(2).
            if (Math.abs(ata[piv][col]) < 1e-10) return null;
            double[] tmp = ata[col];
            ata[col] = ata[piv];
            ata[piv] = tmp;
            // Gauss-Jordan elimination clears every other row, not just the rows below. That
            // leaves the matrix diagonal, so the solution is read off directly below.
            for (int r = 0; r < 8; r++) {
                if (r == col) continue;
                double f = ata[r][col] / ata[col][col];
                if (f == 0) continue;
                // Starting at col is enough, because the pivot row is already zero in all earlier
                // columns.
                for (int k = col; k < 9; k++) ata[r][k] -= f * ata[col][k];
            }
        }
        double[] h = new double[9];
        for (int i = 0; i < 8; i++) h[i] = ata[i][8] / ata[i][i];
        h[8] = 1;
        // De-normalise: H = Tdst^-1 * Hn * Tsrc.
        double[] tSrc = {sNorm[2], 0, -sNorm[2] * sNorm[0], 0, sNorm[2], -sNorm[2] * sNorm[1], 0, 0, 1};
        // This is the exact inverse of the destination transform: scale by 1/s, then add the
        // centroid back.
        double[] tDstInv = {1 / dNorm[2], 0, dNorm[0], 0, 1 / dNorm[2], dNorm[1], 0, 0, 1};
        double[] full = mul(tDstInv, mul(h, tSrc));
        // Overflow during de-normalisation shows up here as Inf or NaN.
        if (!finite(full)) return null;
        return normalize(full);
    }

    /**
     * Hartley normalisation: returns the centroid and the scale that makes the average
     * distance from it sqrt(2); null when the points coincide.
     */
    private static double[] norm(double[] x, double[] y, int n) {
        double cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += x[i];
            cy += y[i];
        }
        cx /= n;
        cy /= n;
        double mean = 0;
        // Hartley's mean Euclidean distance is used here, not the RMS distance.
        for (int i = 0; i < n; i++) mean += Math.hypot(x[i] - cx, y[i] - cy);
        mean /= n;
        if (mean < 1e-9) return null;
        // For example, a mean distance of 10 gives a scale of sqrt(2)/10 ≈ 0.141.
        return new double[]{cx, cy, Math.sqrt(2.0) / mean};
    }

    /** Dispatches on the model ordinal: 0 translation, 1 similarity, 2 affine, else homography. */
    static double[] fitModel(int model, double[] sx, double[] sy, double[] dx, double[] dy, int n) {
        // Any unknown ordinal, negative ones included, falls through to the homography fit.
        switch (model) {
            case 0: return fitTranslation(sx, sy, dx, dy, n);
            case 1: return fitSimilarity(sx, sy, dx, dy, n);
            case 2: return fitAffine(sx, sy, dx, dy, n);
            default: return fitHomography(sx, sy, dx, dy, n);
        }
    }

    /** RMS distance of the points from their centroid. */
    static double rmsRadius(double[] x, double[] y, int n) {
        // With n = 0 this divides 0 by 0, and the result is NaN.
        double cx = 0, cy = 0;
        for (int i = 0; i < n; i++) {
            cx += x[i];
            cy += y[i];
        }
        cx /= n;
        cy /= n;
        double s = 0;
        for (int i = 0; i < n; i++) {
            s += (x[i] - cx) * (x[i] - cx) + (y[i] - cy) * (y[i] - cy);
        }
        return Math.sqrt(s / n);
    }

    /** Signed area of a 4-corner quad (shoelace). */
    static double quadArea(double[] q) {
        double a = 0;
        for (int i = 0; i < 4; i++) {
            // The `& 3` wraps corner 3 back to corner 0.
            int j = (i + 1) & 3;
            a += q[2 * i] * q[2 * j + 1] - q[2 * j] * q[2 * i + 1];
        }
        return 0.5 * a;
    }

    /** True when every corner turns the same way; a degenerate (zero-turn) corner is rejected. */
    static boolean convex(double[] q) {
        double sign = 0;
        for (int i = 0; i < 4; i++) {
            int a = (i + 1) & 3, b = (i + 2) & 3;
            double cross = (q[2 * a] - q[2 * i]) * (q[2 * b + 1] - q[2 * a + 1])
                    - (q[2 * a + 1] - q[2 * i + 1]) * (q[2 * b] - q[2 * a]);
            // Exactly collinear consecutive corners fail at once.
            if (cross == 0) return false;
            if (sign == 0) sign = cross;
            else if ((cross > 0) != (sign > 0)) return false;
        }
        return true;
    }

    static double centreX(double[] q) {
        return (q[0] + q[2] + q[4] + q[6]) * 0.25;
    }

    static double centreY(double[] q) {
        return (q[1] + q[3] + q[5] + q[7]) * 0.25;
    }

    static double size(double[] q) {
        // The absolute value makes the size independent of corner order. For example, a 10x10
        // square has size 10.
        return Math.sqrt(Math.abs(quadArea(q)));
    }

    /** Mean per-corner distance between two quads already in the same corner order. */
    static double meanCornerDist(double[] q1, double[] q2) {
        double s = 0;
        for (int i = 0; i < 4; i++) s += Math.hypot(q1[2 * i] - q2[2 * i], q1[2 * i + 1] - q2[2 * i + 1]);
        return s * 0.25;
    }

    /**
     * Writes the corners of {@code ref} to {@code out}, cyclically shifted so they best
     * match the corner order of {@code q}, and returns the shift.
     */
    static int alignQuad(double[] q, double[] ref, double[] out) {
        // Only the four cyclic shifts are tried; a mirrored corner order is never matched. On a
        // tie the smallest shift is kept.
        double best = Double.MAX_VALUE;
        int bestS = 0;
        for (int s = 0; s < 4; s++) {
            double d = 0;
            for (int i = 0; i < 4; i++) {
                int j = (i + s) & 3;
                d += Math.hypot(q[2 * i] - ref[2 * j], q[2 * i + 1] - ref[2 * j + 1]);
            }
            if (d < best) {
                best = d;
                bestS = s;
            }
        }
        // Building the result in r first lets out be the same array as ref.
        double[] r = new double[8];
        for (int i = 0; i < 4; i++) {
            int j = (i + bestS) & 3;
            r[2 * i] = ref[2 * j];
            r[2 * i + 1] = ref[2 * j + 1];
        }
        System.arraycopy(r, 0, out, 0, 8);
        return bestS;
    }

    /** Plausibility of a step matrix: finite, and the mapped w x h rectangle is convex with
     *  area within half to double of the original. */
    static boolean saneStep(double[] q, double wAtLevel, double hAtLevel) {
        if (!finite(q)) return false;
        double[] t = new double[2];
        double[] corners = {0, 0, wAtLevel, 0, wAtLevel, hAtLevel, 0, hAtLevel,
                wAtLevel / 2.0, hAtLevel / 2.0};
        double[] mapped = new double[8];
        for (int i = 0; i < 4; i++) {
            if (!apply(q, corners[2 * i], corners[2 * i + 1], t)) return false;
            mapped[2 * i] = t[0];
            mapped[2 * i + 1] = t[1];
        }
        double a = quadArea(mapped);
        double ref = wAtLevel * hAtLevel;
        // The area is signed, so a step that reverses orientation goes negative and fails the
        // lower bound. For example, a 100x50 level accepts areas from 2500 to 10000.
        if (a < 0.5 * ref || a > 2.0 * ref) return false;
        return convex(mapped);
    }

    /** Picks 0/1/2/3 from the point count and a reading compared against three rising thresholds. */
    static int orderFor(int inliers, double worstResidPx, double medium, double large, double xlarge) {
        // The thresholds are checked from highest to lowest. A reading at or above xlarge with
        // fewer than 8 points falls through to 2 when it is also at or above large.
        if (inliers >= 8 && worstResidPx >= xlarge) return 3;
        if (inliers >= 3 && worstResidPx >= large) return 2;
        if (inliers >= 2 && worstResidPx >= medium) return 1;
        return 0;
    }
}
