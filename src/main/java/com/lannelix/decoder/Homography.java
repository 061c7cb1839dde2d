/*
 * Holds a 3x3 projective transform in nine public coefficients, maps points through it, estimates
 * it from weighted point pairs and inverts it. fit normalizes both point sets, solves weighted
 * normal equations for eight unknowns by Gauss-Jordan elimination, then undoes the normalization
 * into the fields that mapX and mapY read.
 */
package com.lannelix.decoder;

/** 3x3 homography (DLT). */
public final class Homography {
    /**
     * Row-major coefficients; the defaults form the identity.
     */
    public double a = 1, b, c;
    public double d, e = 1, f;
    public double g, h, i = 1;

    /**
     * Scratch reused by each fit call: the 8x9 augmented normal equations and the two rows each
     * point pair adds.
     */
    private final double[][] system = new double[8][9];
    private final double[] row1 = new double[9];
    private final double[] row2 = new double[9];

    public float mapX(double x, double y) {
        return (float) ((a * x + b * y + c) / (g * x + h * y + i));
    }

    public float mapY(double x, double y) {
        return (float) ((d * x + e * y + f) / (g * x + h * y + i));
    }

    public void set(Homography o) {
        a = o.a; b = o.b; c = o.c;
        d = o.d; e = o.e; f = o.f;
        g = o.g; h = o.h; i = o.i;
    }

    /**
     * Returns false for n < 4, coincident points or a near-singular system, and those exits leave
     * the fields untouched. A null weight counts every pair as 1.
     */
    public boolean fit(float[] sx, float[] sy, float[] tx, float[] ty, float[] weight, int n) {
        if (n < 4) return false;
        double sourceMeanX = 0, sourceMeanY = 0, targetMeanX = 0, targetMeanY = 0;
        for (int i = 0; i < n; i++) {
            sourceMeanX += sx[i]; sourceMeanY += sy[i]; targetMeanX += tx[i]; targetMeanY += ty[i];
        }
        sourceMeanX /= n; sourceMeanY /= n; targetMeanX /= n; targetMeanY /= n;
        double sourceSpread = 0, targetSpread = 0;
        for (int i = 0; i < n; i++) {
            sourceSpread += Math.abs(sx[i] - sourceMeanX) + Math.abs(sy[i] - sourceMeanY);
            targetSpread += Math.abs(tx[i] - targetMeanX) + Math.abs(ty[i] - targetMeanY);
        }
        if (sourceSpread < 1e-9 || targetSpread < 1e-9) return false;
        // Scales so the mean of |dx| + |dy| about the mean is 1: points (0,0),(2,0),(2,2),(0,2)
        // have spread 8, so scale 4/8 = 0.5 puts them at (±0.5, ±0.5).
        double sourceScale = n / sourceSpread;
        double targetScale = n / targetSpread;

        for (double[] row : system) java.util.Arrays.fill(row, 0.0);
        for (int i = 0; i < n; i++) {
            double nx1 = (sx[i] - sourceMeanX) * sourceScale;
            double ny1 = (sy[i] - sourceMeanY) * sourceScale;
            double nx2 = (tx[i] - targetMeanX) * targetScale;
            double ny2 = (ty[i] - targetMeanY) * targetScale;
            double pointWeight = weight == null ? 1 : weight[i];
            // Two rows of A·v = b per pair, with unknowns a..h and the right side in column 8,
            // from x'(g x + h y + 1) = a x + b y + c and its y' analogue.
            row1[0] = nx1; row1[1] = ny1; row1[2] = 1; row1[3] = row1[4] = row1[5] = 0;
            row1[6] = -nx2 * nx1; row1[7] = -nx2 * ny1; row1[8] = nx2;
            row2[0] = row2[1] = row2[2] = 0; row2[3] = nx1; row2[4] = ny1; row2[5] = 1;
            row2[6] = -ny2 * nx1; row2[7] = -ny2 * ny1; row2[8] = ny2;
            // Adds weight times the outer product of each row with itself, building AᵀWA in
            // columns 0–7 and AᵀWb in column 8 without storing A.
            for (int r = 0; r < 8; r++) {
                double w1 = row1[r] * pointWeight, w2 = row2[r] * pointWeight;
                double[] output = system[r];
                for (int c = 0; c < 9; c++) output[c] += row1[c] * w1 + row2[c] * w2;
            }
        }
        // Gauss-Jordan with partial pivoting eliminates column p from every other row, leaving a
        // diagonal system; a pivot below 1e-12 fails the fit.
        for (int p = 0; p < 8; p++) {
            int best = p;
            for (int r = p + 1; r < 8; r++)
                if (Math.abs(system[r][p]) > Math.abs(system[best][p])) best = r;
            if (Math.abs(system[best][p]) < 1e-12) return false;
            double[] swap = system[best]; system[best] = system[p]; system[p] = swap;
            double scale = 1 / system[p][p];
            for (int r = 0; r < 8; r++) {
                if (r == p) continue;
                double factor = system[r][p] * scale;
                if (factor == 0) continue;
                for (int c = p; c < 9; c++) system[r][c] -= factor * system[p][c];
            }
        }
        // Rows are never divided by their pivot, so each unknown is its right side over its
        // diagonal.
        double v00 = system[0][8] / system[0][0];
        double v01 = system[1][8] / system[1][1];
        double v02 = system[2][8] / system[2][2];
        double v10 = system[3][8] / system[3][3];
        double v11 = system[4][8] / system[4][4];
        double v12 = system[5][8] / system[5][5];
        double v20 = system[6][8] / system[6][6];
        double v21 = system[7][8] / system[7][7];
        // Undoes the source normalization x_n = s(x - mean): the x and y columns gain factor s,
        // and the mean shift moves into c, f and i.
        v00 *= sourceScale; v01 *= sourceScale; v10 *= sourceScale; v11 *= sourceScale;
        v20 *= sourceScale; v21 *= sourceScale;
        double denominator = 1 - v20 * sourceMeanX - v21 * sourceMeanY;
        a = v00 / targetScale + targetMeanX * v20;
        b = v01 / targetScale + targetMeanX * v21;
        c = (v02 - v00 * sourceMeanX - v01 * sourceMeanY) / targetScale + targetMeanX * denominator;
        d = v10 / targetScale + targetMeanY * v20;
        e = v11 / targetScale + targetMeanY * v21;
        f = (v12 - v10 * sourceMeanX - v11 * sourceMeanY) / targetScale + targetMeanY * denominator;
        g = v20; h = v21; i = denominator;
        // The fields are already overwritten when this check fails.
        return !(Math.abs(i) < 1e-12);
    }

    /** Analytic 3x3 inverse; false when det~0. Caller provides destination (no private scratch). */
    public boolean invert(Homography inv) {
        double c00 = e * i - f * h;
        double c01 = c * h - b * i;
        double c02 = b * f - c * e;
        double c10 = f * g - d * i;
        double c11 = a * i - c * g;
        double c12 = c * d - a * f;
        double c20 = d * h - e * g;
        double c21 = b * g - a * h;
        double c22 = a * e - b * d;
        double det = a * c00 + b * c10 + c * c20;
        // Writes the adjugate without dividing by det; mapX and mapY divide numerator by
        // denominator, so the common factor det leaves mapped points unchanged.
        if (Math.abs(det) < 1e-18) return false;
        inv.a = c00; inv.b = c01; inv.c = c02;
        inv.d = c10; inv.e = c11; inv.f = c12;
        inv.g = c20; inv.h = c21; inv.i = c22;
        return true;
    }
}
