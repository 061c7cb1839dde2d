package com.lannelix.rapscan;

/**
 * 3x3 projective transform. Row-major, acting on (x y 1) column vectors.
 */
final class QuadMap {
  final double[] m; // 9 entries

  private QuadMap(double[] m) { this.m = m; }

  static QuadMap identity() {
    return new QuadMap(new double[] {1, 0, 0, 0, 1, 0, 0, 0, 1});
  }

  static QuadMap scale(double sx, double sy) {
    return new QuadMap(new double[] {sx, 0, 0, 0, sy, 0, 0, 0, 1});
  }

  static QuadMap translate(double tx, double ty) {
    return new QuadMap(new double[] {1, 0, tx, 0, 1, ty, 0, 0, 1});
  }

  /**
   * Quarter-turn clockwise rotation of a (w x h) buffer into a buffer of size
   * {@link #rotatedSize(int, int, int)} (swapped for 90/270). Other angles give the identity.
   */
  static QuadMap rotate(int degCw, int w, int h) {
    // Normalizes any angle to 0..359, so -90 is treated as 270.
    int d = ((degCw % 360) + 360) % 360;
    // Maps (x, y) to (h - y, x). Example: with w=4, h=2, the point (0,0) lands at (2,0) in the 2x4
    // output.
    if (d == 90) return new QuadMap(new double[] {0, -1, h, 1, 0, 0, 0, 0, 1});
    if (d == 180) return new QuadMap(new double[] {-1, 0, w, 0, -1, h, 0, 0, 1});
    if (d == 270) return new QuadMap(new double[] {0, 1, 0, -1, 0, w, 0, 0, 1});
    return identity();
  }

  /**
   * Arbitrary-angle rotation about the image centre, re-centred so the whole source lands
   * inside {@link #rotatedSizeFree(double, int, int)}, the bounding box of the rotated rectangle.
   */
  static QuadMap rotateFree(double degCw, int w, int h) {
    double t = Math.toRadians(degCw);
    double c = Math.cos(t), s = Math.sin(t);
    int[] dims = rotatedSizeFree(degCw, w, h);
    // Rotation about the pivot.
    QuadMap rot = new QuadMap(new double[] {c, -s, 0, s, c, 0, 0, 0, 1});
    // The order matters: move the source centre to the origin, rotate, then move the origin to the
    // centre of the output box.
    return translate(-w / 2.0, -h / 2.0)
      .then(rot)
      .then(translate(dims[0] / 2.0, dims[1] / 2.0));
  }

  /** Output size of {@link #rotateFree}: the rotated rectangle's axis-aligned bounding box. */
  static int[] rotatedSizeFree(double degCw, int w, int h) {
    double t = Math.toRadians(degCw);
    double c = Math.abs(Math.cos(t)), s = Math.abs(Math.sin(t));
    // Small epsilon so floating-point error in cos/sin doesn't make ceil() add a spurious row or column.
    return new int[] {
      (int) Math.ceil(w * c + h * s - 1e-6),
      (int) Math.ceil(w * s + h * c - 1e-6)
    };
  }

  /** Output size of {@link #rotate} for a (w x h) source. */
  static int[] rotatedSize(int degCw, int w, int h) {
    int d = ((degCw % 360) + 360) % 360;
    return (d == 90 || d == 270) ? new int[] {h, w} : new int[] {w, h};
  }

  static QuadMap crop(double left, double top) {
    return translate(-left, -top);
  }

  /**
   * Source quad (TL, TR, BR, BL as x/y pairs) → target rectangle (outW x outH).
   * Returns null for a degenerate quad.
   */
  static QuadMap quadToRect(float[] quad, double outW, double outH) {
    return fourPoint(quad, new double[] {0, 0, outW, 0, outW, outH, 0, outH});
  }

  /**
   * Direct projective solve mapping each src (x,y) pair exactly onto dst: Gauss-Jordan
   * elimination with partial pivoting on the 8x9 system. Null if singular or non-finite.
   */
  static QuadMap fourPoint(float[] src, double[] dst) {
    double[][] a = new double[8][9];
    for (int i = 0; i < 4; i++) {
      double sx = src[2 * i], sy = src[2 * i + 1];
      double tx = dst[2 * i], ty = dst[2 * i + 1];
      // Each pair of rows is the two equations from tx = (a·sx + b·sy + c)/(g·sx + h·sy + 1), and
      // the same for ty, with the last entry fixed at 1.
      a[2 * i] = new double[] {sx, sy, 1, 0, 0, 0, -tx * sx, -tx * sy, tx};
      a[2 * i + 1] = new double[] {0, 0, 0, sx, sy, 1, -ty * sx, -ty * sy, ty};
    }
    for (int col = 0; col < 8; col++) {
      int piv = col;
      for (int r = col + 1; r < 8; r++) if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) piv = r;
      // Near-zero pivots mean the points are collinear or coincide, so no unique mapping exists.
      if (Math.abs(a[piv][col]) < 1e-12) return null;
      double[] tmp = a[col]; a[col] = a[piv]; a[piv] = tmp;
      for (int r = 0; r < 8; r++) {
        if (r == col) continue;
        double f = a[r][col] / a[col][col];
        // Starting at col is enough because the pivot row is already zero to the left of col.
        for (int k = col; k < 9; k++) a[r][k] -= f * a[col][k];
      }
    }
    double[] h = new double[9];
    // The diagonal was never normalized to 1, so each unknown is divided out here.
    for (int i = 0; i < 8; i++) h[i] = a[i][8] / a[i][i];
    h[8] = 1.0;
    for (double v : h) if (Double.isNaN(v) || Double.isInfinite(v)) return null;
    return new QuadMap(h);
  }

  /** This followed by {@code second}: (second ∘ this)(p). */
  QuadMap then(QuadMap second) {
    double[] r = new double[9];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++) {
        double v = 0;
        // The result is second × this, so this is applied to the point first.
        for (int k = 0; k < 3; k++) v += second.m[i * 3 + k] * m[k * 3 + j];
        r[i * 3 + j] = v;
      }
    return new QuadMap(r);
  }

  /** inverse() or null when singular. */
  QuadMap inverse() {
    // The cofactors of the adjugate are divided by the determinant below.
    double a = m[4] * m[8] - m[5] * m[7];
    double b = m[2] * m[7] - m[1] * m[8];
    double c = m[1] * m[5] - m[2] * m[4];
    double det = m[0] * a + m[1] * (m[5] * m[6] - m[3] * m[8]) + m[2] * (m[3] * m[7] - m[4] * m[6]);
    if (Math.abs(det) < 1e-18 || Double.isNaN(det)) return null;
    double[] i = new double[9];
    i[0] = a / det;
    i[1] = b / det;
    i[2] = c / det;
    i[3] = (m[5] * m[6] - m[3] * m[8]) / det;
    i[4] = (m[0] * m[8] - m[2] * m[6]) / det;
    i[5] = (m[2] * m[3] - m[0] * m[5]) / det;
    i[6] = (m[3] * m[7] - m[4] * m[6]) / det;
    i[7] = (m[1] * m[6] - m[0] * m[7]) / det;
    i[8] = (m[0] * m[4] - m[1] * m[3]) / det;
    return new QuadMap(i);
  }

  /** Writes the mapped point to xy[off], xy[off + 1]; NaN at a (near-)vanishing denominator. */
  void map(double x, double y, float[] xy, int off) {
    double w = m[6] * x + m[7] * y + m[8];
    // A zero w means the point maps to infinity, so NaN is written instead of dividing.
    if (Math.abs(w) < 1e-12) { xy[off] = Float.NaN; xy[off + 1] = Float.NaN; return; }
    xy[off] = (float) ((m[0] * x + m[1] * y + m[2]) / w);
    xy[off + 1] = (float) ((m[3] * x + m[4] * y + m[5]) / w);
  }

  float[] mapPoints(float[] xy, int npts) {
    float[] out = new float[npts * 2];
    for (int i = 0; i < npts; i++) map(xy[2 * i], xy[2 * i + 1], out, 2 * i);
    return out;
  }

  /** Map a 4-point quad; null if any corner lands non-finite. */
  float[] mapQuad(float[] q) {
    if (q == null || q.length < 8) return null;
    float[] out = mapPoints(q, 4);
    for (float v : out) if (Float.isNaN(v) || Float.isInfinite(v)) return null;
    return out;
  }

  /** The 9 matrix entries divided by m[8] (left unscaled when m[8] is 0). */
  float[] values() {
    float[] r = new float[9];
    double norm = m[8] != 0 ? m[8] : 1;
    for (int i = 0; i < 9; i++) r[i] = (float) (m[i] / norm);
    return r;
  }

  /** True when the 2x2 linear part has a positive determinant (no reflection). */
  boolean isProper() {
    // A negative value means a mirrored map, for example quad corners given in the opposite
    // winding. The perspective row is ignored.
    double det = m[0] * m[4] - m[1] * m[3];
    return det > 0 && !Double.isNaN(det);
  }
}
