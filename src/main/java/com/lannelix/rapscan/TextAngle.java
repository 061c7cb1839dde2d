package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Common text direction, from the OCR line polygons.
 *
 * <p>The lines of text on a label run in the same direction, so the OCR polygons vote on the
 * rotation of the label, weighted by their length.
 */
final class TextAngle {

    private TextAngle() {
    }

    /** The estimated text direction and how well the lines agree on it. */
    static final class Estimate {
        /** degrees, wrapped to (-180, 180]; 0 = the label is already square */
        float angle;
        /** how many lines voted */
        int lines;
        /** fraction of the weight within 20° of the agreed direction */
        float agreement;
        /** the angle less its nearest multiple of 90°, in [-45°, 45°) */
        float residual;
        /** the quarter turn, 0 to 270, that undoes the multiple of 90° in the angle */
        int turn;
    }

    /**
     * Vote. Weight every line by its length, take the weighted mean direction, then the
     * weighted median of the angles relative to it.
     *
     * @param lines an OCR engine's lines, polygons in the same frame
     * @return the direction, or null when there are fewer than three usable lines
     */
    static Estimate estimate(List<OcrLine> lines) {
        List<float[]> segs = new ArrayList<>(); // angle, length
        if (lines != null) {
            for (OcrLine l : lines) {
                if (l == null || !l.hasQuad() || l.text == null) continue;
                String t = l.text.trim();
                // Very short lines are too short to measure.
                if (t.length() < 3) continue;

                float[] q = l.q;
                // Boxes not at least twice as wide as tall give no reliable direction.
                float w = (float) Math.hypot(q[2] - q[0], q[3] - q[1]);
                // w is the edge from the first corner to the second; h is the edge from the first
                // to the fourth.
                float h = (float) Math.hypot(q[6] - q[0], q[7] - q[1]);
                if (w < h * 2) continue;

                // l.angle() is in radians. Each vote holds its direction in degrees and its length
                // as weight.
                segs.add(new float[]{(float) Math.toDegrees(l.angle()), w});
            }
        }
        if (segs.size() < 3) return null;

        // Length-weighted mean direction.
        double sx = 0, sy = 0;
        // Summing weighted unit vectors avoids the seam at ±180: lines at 179° and -179° average
        // to 180°, not 0°.
        for (float[] s : segs) {
            double a = Math.toRadians(s[0]);
            sx += s[1] * Math.cos(a);
            sy += s[1] * Math.sin(a);
        }
        float domAngle = (float) Math.toDegrees(Math.atan2(sy, sx));

        // Every line's angle relative to the mean direction, with its weight.
        List<float[]> folded = new ArrayList<>(); // relative degrees, weight
        double totalW = 0;
        for (float[] s : segs) {
            // Wrapped, so the median is taken on angles centred on the mean, away from the ±180
            // seam.
            float d = wrap(s[0] - domAngle);
            folded.add(new float[]{d, s[1]});
            totalW += s[1];
        }
        Collections.sort(folded, new Comparator<float[]>() {
            @Override public int compare(float[] a, float[] b) {
                return Float.compare(a[0], b[0]);
            }
        });
        // Weighted median of the relative angles.
        float med = folded.get(folded.size() - 1)[0];
        double acc = 0;
        for (float[] f : folded) {
            acc += f[1];
            // Takes the first angle where the running weight reaches half the total.
            if (acc >= totalW / 2) { med = f[0]; break; }
        }

        // Weight within 20° of the median.
        double inW = 0;
        for (float[] f : folded) {
            if (Math.abs(f[0] - med) <= 20) inW += f[1];
        }

        Estimate e = new Estimate();
        e.angle = wrap(domAngle + med);
        // Remove a whole number of quarter-turns to leave the small residual.
        int quarter = Math.round(e.angle / 90f);
        e.residual = e.angle - quarter * 90f;
        // The quarter turn that undoes the whole-turn part of the angle.
        e.turn = ((-quarter * 90) % 360 + 360) % 360;
        e.lines = segs.size();
        e.agreement = (float) (inW / totalW);
        return e;
    }

    /**
     * The turn worth trying for orientation, or -1 when there are fewer than four lines or they
     * agree too little.
     */
    static int turnToTry(Estimate est) {
        // -1 lies outside the turns 0 to 270, so it signals that no turn should be tried.
        if (est == null || est.lines < 4 || est.agreement < 0.6f) return -1;
        return est.turn;
    }

    /**
     * Whether the residual is worth levelling. Stricter than {@link #turnToTry}: needs more
     * lines and more agreement, and a residual between 1.5° and 40°.
     */
    static boolean worthLevelling(Estimate est) {
        return est != null && est.lines >= 5 && est.agreement >= 0.7f
                && Math.abs(est.residual) >= 1.5f && Math.abs(est.residual) <= 40f;
    }

    /** The rotation that levels it. */
    static float levelRotation(Estimate est) {
        // A residual of 3° is levelled by rotating -3°.
        return -est.residual;
    }

    /** Wrap to (-180, 180]. */
    static float wrap(float a) {
        // Java's % keeps the sign of a, so r lies in (-360, 360) before folding. 190 becomes -170,
        // and -180 becomes 180.
        float r = a % 360f;
        if (r > 180f) r -= 360f;
        else if (r <= -180f) r += 360f;
        return r;
    }
}
