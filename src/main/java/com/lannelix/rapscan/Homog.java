package com.lannelix.rapscan;

/**
 * A planar homography: a 3x3 map from source points onto destination points.
 *
 * <p>Estimation is the Hartley-normalised DLT with h9 fixed to 1, solved through the normal
 * equations.
 */
final class Homog {

  /** Row-major 3x3 mapping source coordinates onto destination coordinates. */
  private final double[] h;

  private Homog(final double[] matrix) {
    h = new double[9];
    System.arraycopy(matrix, 0, h, 0, 9);
  }

  /**
   * Fits the map src->dst from n >= 4 correspondences, or returns null when the geometry is
   * degenerate or the system cannot be solved.
   */
  static Homog fit(final float[] sx, final float[] sy, final float[] dx, final float[] dy, final int n) {
    // Four correspondences give the eight equations needed for the eight unknowns.
    if (n < 4) {
      return null;
    }
    final double[] ns = normaliser(sx, sy, n);
    final double[] nd = normaliser(dx, dy, n);
    if (ns == null || nd == null) {
      return null;
    }
    // Normal equations A^T A h = A^T b as an 8x9 augmented matrix, two rows of A per correspondence.
    final double[][] jtj = new double[8][9];
    double sumSrcXX = 0.0;
    double sumSrcYY = 0.0;
    double sumSrcXY = 0.0;
    for (int k = 0; k < n; k++) {
      // Both point sets are moved to their centroid and scaled to a mean distance of sqrt(2),
      // which keeps the normal equations well conditioned.
      final double x = (sx[k] - ns[0]) * ns[2];
      final double y = (sy[k] - ns[1]) * ns[2];
      final double u = (dx[k] - nd[0]) * nd[2];
      final double v = (dy[k] - nd[1]) * nd[2];
      sumSrcXX += x * x;
      sumSrcYY += y * y;
      sumSrcXY += x * y;
      // These rows come from u = (h0 x + h1 y + h2) / (h6 x + h7 y + 1) multiplied out; the last
      // entry is the right-hand side.
      final double[] r1 = {x, y, 1.0, 0.0, 0.0, 0.0, -u * x, -u * y, u};
      final double[] r2 = {0.0, 0.0, 0.0, x, y, 1.0, -v * x, -v * y, v};
      for (int a = 0; a < 8; a++) {
        for (int b = 0; b < 9; b++) {
          // Columns 0 to 7 accumulate A^T A and column 8 accumulates A^T b.
          jtj[a][b] += r1[a] * r1[b] + r2[a] * r2[b];
        }
      }
    }
    // Eigenvalues of the normalised source covariance.
    final double meanXX = sumSrcXX / n;
    final double meanYY = sumSrcYY / n;
    final double meanXY = sumSrcXY / n;
    final double trace = meanXX + meanYY;
    // Rounding can make the discriminant slightly negative, so it is clamped at zero before the
    // square root.
    final double gap = Math.sqrt(Math.max(0.0, trace * trace / 4.0 - (meanXX * meanYY - meanXY * meanXY)));
    final double smax = trace / 2.0 + gap;
    final double smin = trace / 2.0 - gap;
    // Reject source points spread along nearly a single line.
    if (smax <= 0.0 || smin < smax * 0.0025) {
      return null;
    }
    // Gaussian elimination with partial pivoting.
    final double[] sol = new double[8];
    for (int col = 0; col < 8; col++) {
      int piv = col;
      for (int r = col + 1; r < 8; r++) {
        if (Math.abs(jtj[r][col]) > Math.abs(jtj[piv][col])) {
          piv = r;
        }
      }
      // A pivot this small leaves the system singular, and dividing by it would produce huge or
      // non-finite values.
      if (Math.abs(jtj[piv][col]) < 1e-12) {
        return null;
      }
      final double[] t = jtj[col];
      jtj[col] = jtj[piv];
      jtj[piv] = t;
      for (int r = col + 1; r < 8; r++) {
        final double f = jtj[r][col] / jtj[col][col];
        if (f != 0.0) {
          for (int c = col; c < 9; c++) {
            jtj[r][c] -= f * jtj[col][c];
          }
        }
      }
    }
    // Back substitution.
    for (int r = 7; r >= 0; r--) {
      double acc = jtj[r][8];
      for (int c = r + 1; c < 8; c++) {
        acc -= jtj[r][c] * sol[c];
      }
      sol[r] = acc / jtj[r][r];
    }
    final double[] hn = {sol[0], sol[1], sol[2], sol[3], sol[4], sol[5], sol[6], sol[7], 1.0};
    // Denormalise: H = Td^-1 * hn * Ts.
    final double[] toSrc =
        {ns[2], 0.0, -ns[2] * ns[0], 0.0, ns[2], -ns[2] * ns[1], 0.0, 0.0, 1.0};
    final double[] fromDst =
        {1.0 / nd[2], 0.0, nd[0], 0.0, 1.0 / nd[2], nd[1], 0.0, 0.0, 1.0};
    final double[] out = mul(fromDst, mul(hn, toSrc));
    // The result is rescaled so that h9 is 1 again; when it is near zero, the matrix is left
    // unscaled.
    if (Math.abs(out[8]) > 1e-12) {
      for (int i = 0; i < 9; i++) {
        out[i] /= out[8];
      }
    }
    // Never emit a non-finite matrix.
    for (int i = 0; i < 9; i++) {
      if (Double.isNaN(out[i]) || Double.isInfinite(out[i])) {
        return null;
      }
    }
    return new Homog(out);
  }

  /** {meanX, meanY, s} for the Hartley normalisation, or null when the points coincide. */
  private static double[] normaliser(final float[] x, final float[] y, final int n) {
    double mx = 0.0;
    double my = 0.0;
    for (int i = 0; i < n; i++) {
      mx += x[i];
      my += y[i];
    }
    mx /= n;
    my /= n;
    double meanDist = 0.0;
    for (int i = 0; i < n; i++) {
      final double dxp = x[i] - mx;
      final double dyp = y[i] - my;
      meanDist += Math.sqrt(dxp * dxp + dyp * dyp);
    }
    meanDist /= n;
    if (meanDist < 1e-9) {
      return null;
    }
    // This scale brings the mean distance from the centroid to sqrt(2).
    return new double[] {mx, my, Math.sqrt(2.0) / meanDist};
  }

  private static double[] mul(final double[] a, final double[] b) {
    final double[] m = new double[9];
    for (int i = 0; i < 3; i++) {
      for (int j = 0; j < 3; j++) {
        double s = 0.0;
        for (int k = 0; k < 3; k++) {
          s += a[i * 3 + k] * b[k * 3 + j];
        }
        m[i * 3 + j] = s;
      }
    }
    return m;
  }

  /** A copy of the row-major matrix. */
  double[] values() {
    return h.clone();
  }

  /** The inverse map: destination back onto source, or null when the matrix is singular. */
  Homog invert() {
    final double a = h[0];
    final double b = h[1];
    final double c = h[2];
    final double d = h[3];
    final double e = h[4];
    final double f = h[5];
    final double g = h[6];
    final double hh = h[7];
    final double i = h[8];
    // Cofactors of the first row; the inverse below is the adjugate divided by the determinant.
    final double a0 = e * i - f * hh;
    final double a1 = -(d * i - f * g);
    final double a2 = d * hh - e * g;
    final double det = a * a0 + b * a1 + c * a2;
    // NaN fails every comparison, so it is tested on its own.
    if (Math.abs(det) < 1e-18 || Double.isNaN(det)) {
      return null;
    }
    final double[] inv = {
        a0 / det, (c * hh - b * i) / det, (b * f - c * e) / det,
        a1 / det, (a * i - c * g) / det, (c * d - a * f) / det,
        a2 / det, (b * g - a * hh) / det, (a * e - b * d) / det,
    };
    return new Homog(inv);
  }

  /** Maps (x,y) into out[0], out[1]; both become NaN when the point maps to infinity. */
  void map(final float x, final float y, final float[] out) {
    // A w near zero means the point lies on the line that maps to infinity.
    final double w = h[6] * x + h[7] * y + h[8];
    if (Math.abs(w) < 1e-12) {
      out[0] = Float.NaN;
      out[1] = Float.NaN;
      return;
    }
    out[0] = (float) ((h[0] * x + h[1] * y + h[2]) / w);
    out[1] = (float) ((h[3] * x + h[4] * y + h[5]) / w);
  }
}
