package com.lannelix.decoder;

/**
 * A total-least-squares line fit with running sums, allocation-free in the
 * steady state.
 */
public final class LineFit {
    private double n, sx, sy, sxx, sxy, syy;
    public double a, b, c; // normalized line a*x + b*y + c = 0

    public void reset() { n = sx = sy = sxx = sxy = syy = 0; }

    public void add(double x, double y) { add(x, y, 1); }

    public void add(double x, double y, double w) {
        n += w; sx += w * x; sy += w * y;
        sxx += w * x * x; sxy += w * x * y; syy += w * y * y;
    }

    /**
     * Truncates the weight sum.
     */
    public int count() { return (int) n; }

    /** Returns false if degenerate (too little weight or spread); line unchanged. */
    public boolean solve() {
        // Total weight below 2 gives no line.
        if (n < 2) return false;
        double mx = sx / n, my = sy / n;
        double vx = sxx / n - mx * mx, vy = syy / n - my * my, cxy = sxy / n - mx * my;
        // All points coincide.
        if (vx + vy < 1e-9) return false;
        // Angle of the principal axis. (a, b) is the unit normal to it, so dist is the signed
        // Euclidean distance.
        double theta = 0.5 * Math.atan2(2 * cxy, vx - vy);
        double na = -Math.sin(theta), nb = Math.cos(theta);
        a = na; b = nb; c = -(na * mx + nb * my);
        return true;
    }

    /** Line through two points. */
    public void through(double x1, double y1, double x2, double y2) {
        double dx = x2 - x1, dy = y2 - y1, len = Math.sqrt(dx * dx + dy * dy);
        // For coincident points this leaves a = b = c = 0, so dist is 0 everywhere.
        if (len < 1e-9) len = 1;
        a = -dy / len; b = dx / len;
        c = -(a * x1 + b * y1);
    }

    public double dist(double x, double y) { return a * x + b * y + c; }

    /** Intersection of two fits into out[idx], out[idx + 1]; false if near parallel. */
    public static boolean intersect(LineFit p, LineFit q, float[] out, int idx) {
        // Cramer's rule on the two line equations.
        double det = p.a * q.b - q.a * p.b;
        if (Math.abs(det) < 1e-6) return false;
        out[idx] = (float) ((p.b * q.c - q.b * p.c) / det);
        out[idx + 1] = (float) ((q.a * p.c - p.a * q.c) / det);
        return true;
    }
}
