package com.lannelix.rapscan;

import java.util.Arrays;

// Gyro-driven frame-to-frame motion prediction: integrates the gyroscope over a frame
// interval and turns the rotation into an image homography. The mapping from phone axes
// to camera axes (24 signed permutations), the time lag between gyro and frame timestamps
// and a gain are calibrated online against measured frame homographies.
//
// Calibration (state UNKNOWN): for every frame with enough measured motion, each
// mapping/lag cell accumulates the correlation of predicted and measured corner
// displacements. After CAL_FRAMES such frames the best cell (with a small bonus for the
// mapping matching the display rotation and for zero lag) is accepted if its normalized
// score is >= 0.8 and its least-squares gain lies in (0.5, 2.0); otherwise the
// accumulators are cleared and calibration starts over. After GIVE_UP_FRAMES frames
// without success the state becomes OFF.
//
// While ON, a decaying (0.97) correlation of predicted and measured motion is tracked;
// after more than 60 scored frames a correlation below 0.45 switches the state to OFF.
public final class GyroPredict {
    public static final int UNKNOWN = 0;
    public static final int ON = 1;
    public static final int OFF = 2;

    private static final int CAP = 512;          // rolling IMU buffer size
    private static final int CAL_FRAMES = 24;    // scored frames per calibration decision
    private static final int GIVE_UP_FRAMES = 150; // frames to calibrate before declaring off

    // the 24 signed axis permutations that are proper rotations (determinant +1)
    private static final int[][] PERM = new int[24][];
    private static final int[][] SIGN = new int[24][];
    static {
        final int[][] P = {{0,1,2},{0,2,1},{1,0,2},{1,2,0},{2,0,1},{2,1,0}};
        int k = 0;
        for (int[] p : P) {
            for (int s = 0; s < 8; s++) {
                int[] sg = new int[]{(s & 1) == 0 ? 1 : -1, (s & 2) == 0 ? 1 : -1, (s & 4) == 0 ? 1 : -1};
                // Keep a sign pattern only when sign product times permutation parity is +1, i.e.
                // determinant +1; each of the 6 permutations keeps 4 of its 8 patterns, filling
                // exactly 24 slots.
                if (sg[0] * sg[1] * sg[2] * parity(p) != 1) continue;
                PERM[k] = p;
                SIGN[k] = sg;
                k++;
            }
        }
    }
    private static int parity(int[] p) {
        int inv = 0;
        for (int a = 0; a < 3; a++) for (int b = a + 1; b < 3; b++) if (p[a] > p[b]) inv++;
        return (inv & 1) == 0 ? 1 : -1;
    }

    /**
     * Index 0 must stay the zero lag, because decide() gives li == 0 a tie-breaking bonus. A lag
     * is added to frame timestamps to get gyro time.
     */
    private static final long[] LAGS_NS = {
            0, -10_000_000, 10_000_000, -20_000_000, 20_000_000, -35_000_000, 35_000_000};

    // rolling IMU buffer
    private final long[] ts = new long[CAP];
    private final float[] gx = new float[CAP], gy = new float[CAP], gz = new float[CAP];
    private int head = 0, count = 0;

    // shared state
    private int state = UNKNOWN;
    private int mapIdx = 0, lagIdx = 0;
    private double gain = 1.0;
    private int nominalIdx = -1; // the permutation matching the current display rotation

    // calibration accumulators
    private final double[] sPM = new double[LAGS_NS.length * 24], sPP = new double[LAGS_NS.length * 24];
    private double sMM = 0;
    private int calFrames = 0, seenFrames = 0;

    // live residual EMA (state==ON)
    private double rMM = 0, rPP = 0, rPM = 0;
    private int rN = 0;

    // --- IMU feed ---------------------------------------------------------------
    public synchronized void add(long ns, float x, float y, float z) {
        // Drops samples not strictly newer than the latest one, so timestamps in the buffer always
        // increase.
        if (count > 0 && ns <= ts[(head + CAP - 1) % CAP]) return;
        ts[head] = ns;
        gx[head] = x;
        gy[head] = y;
        gz[head] = z;
        head = (head + 1) % CAP;
        // Once full, the oldest sample is overwritten and head points at the oldest slot.
        if (count < CAP) count++;
    }

    public synchronized void reset() {
        head = 0;
        count = 0;
        // Keeps nominalIdx, mapIdx and lagIdx; predict only uses mapIdx and lagIdx after decide()
        // sets them together with ON.
        resetCalibration();
    }

    /** Clears the calibration result and accumulators. */
    private void resetCalibration() {
        state = UNKNOWN;
        Arrays.fill(sPM, 0);
        Arrays.fill(sPP, 0);
        sMM = 0;
        calFrames = 0;
        seenFrames = 0;
        gain = 1.0;
        rMM = 0;
        rPP = 0;
        rPM = 0;
        rN = 0;
    }

    /**
     * Selects the nominal axis mapping for the given display rotation: the base flip
     * {x, -y, -z} combined with k quarter-turn rolls. The matching permutation gets a
     * small bonus during calibration; if none matches, nominalIdx stays -1.
     */
    public synchronized void setImageRotation(int rotationDeg) {
        // Normalizes to whole quarter turns; -90 gives 270 and k = 3.
        int k = (((rotationDeg % 360) + 360) % 360) / 90;
        int[][] flip = {{1, 0, 0}, {0, -1, 0}, {0, 0, -1}};
        int[][] m = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        for (int i = 0; i < k; i++) {
            // roll: row 0 <- row 1, row 1 <- -row 0, row 2 unchanged
            int[][] l = {{m[1][0], m[1][1], m[1][2]}, {-m[0][0], -m[0][1], -m[0][2]}, {m[2][0], m[2][1], m[2][2]}};
            m = l;
        }
        int[][] mm = new int[3][3];
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                for (int t = 0; t < 3; t++) mm[i][j] += m[i][t] * flip[t][j];
        nominalIdx = -1;
        for (int kk = 0; kk < 24; kk++) {
            boolean match = true;
            for (int i = 0; i < 3 && match; i++)
                for (int j = 0; j < 3; j++) {
                    // Entry the permutation matrix of kk would have at (i, j).
                    int seed = PERM[kk][i] == j ? SIGN[kk][i] : 0;
                    if (seed != mm[i][j]) {
                        match = false;
                        break;
                    }
                }
            if (match) {
                nominalIdx = kk;
                break;
            }
        }
    }

    public synchronized int state() { return state; }

    /** Whether {@link #predict} can produce a homography right now. */
    public synchronized boolean usable() { return state == ON; }

    public synchronized boolean hasSamples() { return count > 0; }

    // --- math -------------------------------------------------------------------

    /** Rotation integral over [start,end] by trapezoids on linearly interpolated samples.
     *  Fails if the buffer does not reach back to start, if the newest sample is more than
     *  15ms older than end, or if any sample gap inside the window is 60ms or more. The part
     *  after the newest sample is extrapolated with that sample. Returns whether a
     *  trustworthy rotation was written. */
    private boolean integrate(long start, long end, double[] out) {
        out[0] = out[1] = out[2] = 0;
        if (count < 2 || end <= start) return false;
        int t0 = (head - count + CAP) % CAP;
        int last = count - 1;
        // Needs the newest sample no more than 15ms before end and the oldest at or before start.
        if (ts[(t0 + last) % CAP] < end - 15_000_000L || ts[t0] > start) return false;
        // last sample at or before start
        int i = last;
        while (i > 0 && ts[(t0 + i) % CAP] > start) i--;
        long maxGap = 0;
        for (; i < last; i++) {
            int a = (t0 + i) % CAP, b = (a + 1) % CAP;
            if (ts[a] >= end) break;
            long s = Math.max(ts[a], start), e = Math.min(ts[b], end);
            long gap = ts[b] - ts[a];
            if (gap > maxGap) maxGap = gap;
            if (e <= s || gap <= 0) continue;
            // Fractions of the segment where the clipped window begins and ends. Example: samples
            // at 0 and 10ms with gx 1 and 3, window 2..7ms: f0 = 0.2, f1 = 0.7, values 1.4 and
            // 2.4, adds 1.9 * 0.005 = 0.0095 rad.
            double f0 = (s - ts[a]) / (double) gap, f1 = (e - ts[a]) / (double) gap;
            double dt = (e - s) * 1e-9;
            out[0] += (gx[a] + (gx[b] - gx[a]) * f0 + (gx[a] + (gx[b] - gx[a]) * f1)) * 0.5 * dt;
            out[1] += (gy[a] + (gy[b] - gy[a]) * f0 + (gy[a] + (gy[b] - gy[a]) * f1)) * 0.5 * dt;
            out[2] += (gz[a] + (gz[b] - gz[a]) * f0 + (gz[a] + (gz[b] - gz[a]) * f1)) * 0.5 * dt;
        }
        long last_t = ts[(t0 + last) % CAP];
        // Holds the newest rate constant up to end, which is at most 15ms away.
        if (last_t < end) {
            long s = Math.max(last_t, start);
            double dt = (end - s) * 1e-9;
            out[0] += gx[(t0 + last) % CAP] * dt;
            out[1] += gy[(t0 + last) % CAP] * dt;
            out[2] += gz[(t0 + last) % CAP] * dt;
        }
        // A gap failure still leaves the integral in out; callers must ignore it when this returns
        // false.
        return maxGap < 60_000_000L;
    }

    private static void rodrigues(double ax, double ay, double az, double[] r) {
        double th = Math.sqrt(ax * ax + ay * ay + az * az);
        // Near-zero angle returns the identity so the axis is never divided by th.
        if (th < 1e-12) {
            r[0] = 1;
            r[1] = 0;
            r[2] = 0;
            r[3] = 0;
            r[4] = 1;
            r[5] = 0;
            r[6] = 0;
            r[7] = 0;
            r[8] = 1;
            return;
        }
        double ux = ax / th, uy = ay / th, uz = az / th;
        double c = Math.cos(th), s = Math.sin(th), C = 1 - c;
        r[0] = c + ux * ux * C;
        r[1] = ux * uy * C - uz * s;
        r[2] = ux * uz * C + uy * s;
        r[3] = uy * ux * C + uz * s;
        r[4] = c + uy * uy * C;
        r[5] = uy * uz * C - ux * s;
        r[6] = uz * ux * C - uy * s;
        r[7] = uz * uy * C + ux * s;
        r[8] = c + uz * uz * C;
    }

    /**
     * Rotation-only homography H = K * R^T * K^-1 with K = [[f,0,cx],[0,f,cy],[0,0,1]]
     * and R the rotation of the axis-angle vector (rx, ry, rz), normalized so h[8] = 1.
     */
    static void homographyFor(double rx, double ry, double rz, double f, double cx, double cy, double[] h) {
        double[] R = new double[9];
        rodrigues(rx, ry, rz, R);
        double inv = 1.0 / f;
        // g0..g2 is the third row of R^T * K^-1, which is also H's third row because K's last row
        // is (0, 0, 1).
        double g0 = R[2] * inv;
        double g1 = R[5] * inv;
        double g2 = -R[2] * cx * inv - R[5] * cy * inv + R[8];
        h[0] = f * (R[0] * inv) + cx * g0;
        h[1] = f * (R[3] * inv) + cx * g1;
        h[2] = (-R[0] * cx * inv - R[3] * cy * inv + R[6]) * f + cx * g2;
        h[3] = f * (R[1] * inv) + cy * g0;
        h[4] = f * (R[4] * inv) + cy * g1;
        h[5] = f * (-R[1] * cx * inv - R[4] * cy * inv + R[7]) + cy * g2;
        h[6] = g0;
        h[7] = g1;
        h[8] = g2;
        double s = 1.0 / g2;
        for (int i = 0; i < 9; i++) h[i] *= s;
    }

    private void camVector(int map, double[] rot, double[] out) {
        // Camera axis i takes phone axis PERM[map][i] with sign SIGN[map][i].
        for (int i = 0; i < 3; i++) out[i] = SIGN[map][i] * rot[PERM[map][i]];
    }

    // --- public prediction ------------------------------------------------------

    /**
     * Predicts the homography for the interval [startRaw, endRaw] (ns) from the gyro,
     * using the calibrated mapping, lag and gain. Returns false if not calibrated or
     * the IMU doesn't cover the interval.
     */
    public synchronized boolean predict(long startRaw, long endRaw, double f, double cx, double cy, double[] h) {
        // Uses the scratch fields rot and camS, so this method must stay synchronized.
        if (state != ON) return false;
        long lag = LAGS_NS[lagIdx];
        if (!integrate(startRaw + lag, endRaw + lag, rot)) return false;
        double[] c = camS;
        camVector(mapIdx, rot, c);
        homographyFor(gain * c[0], gain * c[1], gain * c[2], f, cx, cy, h);
        return true;
    }

    /**
     * Feeds a measured homography h for [startRaw, endRaw] of a w x hh image. While
     * UNKNOWN, the displacements of five points (center and quarter points) are scored
     * against every mapping's prediction at every lag, deciding after CAL_FRAMES scored
     * frames; after GIVE_UP_FRAMES frames the state becomes OFF. While ON, the live
     * prediction is checked against the measurement.
     */
    public synchronized void observe(long startRaw, long endRaw, double f, double cx, double cy, double[] h, double w, double hh) {
        if (state == OFF) return;
        // Counts every frame while not OFF, including frames too still to score.
        seenFrames++;
        // Center plus the four points a quarter width and height from it.
        double[] X = {cx, cx - w / 4, cx + w / 4, cx - w / 4, cx + w / 4};
        double[] Y = {cy, cy - hh / 4, cy - hh / 4, cy + hh / 4, cy + hh / 4};
        double[] dx = new double[5], dy = new double[5];
        double c0 = 0, mm0 = 0;
        for (int i = 0; i < 5; i++) {
            double d = h[6] * X[i] + h[7] * Y[i] + h[8];
            dx[i] = (h[0] * X[i] + h[1] * Y[i] + h[2]) / d - X[i];
            dy[i] = (h[3] * X[i] + h[4] * Y[i] + h[5]) / d - Y[i];
            c0 += dx[i] * dx[i] + dy[i] * dy[i];
        }
        if (state == UNKNOWN) {
            // Checked before the motion threshold, so still frames also use up the calibration
            // budget.
            if (seenFrames > GIVE_UP_FRAMES) {
                state = OFF;
                return;
            }
            // 0.8 px RMS over five points is a sum of 3.2 px^2, the same bar as the live check.
            if (Math.sqrt(c0 / 5) < 0.8) return; // too little measured motion to score
            double[] hh2 = new double[9];
            double[] rot = new double[3], cs = new double[3];
            boolean any = false;
            for (int li = 0; li < LAGS_NS.length; li++) {
                long lag = LAGS_NS[li];
                if (!integrate(startRaw + lag, endRaw + lag, rot)) continue;
                any = true;
                for (int m = 0; m < 24; m++) {
                    camVector(m, rot, cs);
                    homographyFor(cs[0], cs[1], cs[2], f, cx, cy, hh2);
                    double s = 0, e = 0;
                    for (int i = 0; i < 5; i++) {
                        double d = hh2[6] * X[i] + hh2[7] * Y[i] + hh2[8];
                        double rx = (hh2[0] * X[i] + hh2[1] * Y[i] + hh2[2]) / d - X[i];
                        double ry = (hh2[3] * X[i] + hh2[4] * Y[i] + hh2[5]) / d - Y[i];
                        // s correlates predicted with measured displacement; e is the predicted
                        // energy.
                        s += dx[i] * rx + dy[i] * ry;
                        e += rx * rx + ry * ry;
                    }
                    sPM[m * LAGS_NS.length + li] += s;
                    sPP[m * LAGS_NS.length + li] += e;
                }
            }
            if (!any) {
                // no lag could be integrated; with no IMU samples at all, give up early
                if (seenFrames > 40 && !hasSamples()) state = OFF;
                return;
            }
            // sMM grows only on frames that reached the accumulators, keeping it matched to sPM
            // and sPP.
            sMM += c0;
            if (++calFrames >= CAL_FRAMES) decide();
        } else {
            // live check: only frames whose measured motion totals more than 3.2 px^2
            // over the five points (0.8 px RMS) update the correlation
            double[] hh2 = tmp;
            double[] rot = new double[3], cs = new double[3];
            long lag = LAGS_NS[lagIdx];
            if (!integrate(startRaw + lag, endRaw + lag, rot)) return;
            camVector(mapIdx, rot, cs);
            homographyFor(gain * cs[0], gain * cs[1], gain * cs[2], f, cx, cy, hh2);
            double e = 0, pm = 0;
            for (int i = 0; i < 5; i++) {
                double d = hh2[6] * X[i] + hh2[7] * Y[i] + hh2[8];
                double rx = (hh2[0] * X[i] + hh2[1] * Y[i] + hh2[2]) / d - X[i];
                double ry = (hh2[3] * X[i] + hh2[4] * Y[i] + hh2[5]) / d - Y[i];
                e += rx * rx + ry * ry;
                pm += dx[i] * rx + dy[i] * ry;
            }
            if (c0 <= 3.2) return;
            // Decay 0.97 weights roughly the last 33 scored frames.
            rPM = rPM * 0.97 + pm;
            rPP = rPP * 0.97 + e;
            rMM = rMM * 0.97 + c0;
            // Checked only after 60 updates; the max() keeps the denominator nonzero.
            if (++rN > 60 && rPM / Math.sqrt(Math.max(1e-12, rPP * rMM)) < 0.45) {
                // prediction no longer correlates with the measured motion
                state = OFF;
            }
        }
    }

    private void decide() {
        double best = -1, bestGain = 1;
        int bestM = 0, bestL = 0;
        for (int m = 0; m < 24; m++)
            for (int li = 0; li < LAGS_NS.length; li++) {
                int c = m * LAGS_NS.length + li;
                // Cells whose lag never integrated have no prediction energy and are skipped.
                if (sPP[c] <= 1e-12) continue;
                // Cosine between predicted and measured displacements over the round, in [-1, 1]
                // before bonuses.
                double score = sPM[c] / Math.sqrt(sPP[c] * sMM);
                // small tie-breaking bonuses: the nominal mapping, then zero lag
                if (m == nominalIdx) score += 0.02;
                if (li == 0) score += 0.005;
                if (score > best) {
                    best = score;
                    bestM = m;
                    bestL = li;
                    // Least-squares scale a minimizing |measured - a * predicted|^2; it uses the
                    // raw sums, not the bonused score.
                    bestGain = sPM[c] / sPP[c];
                }
            }
        // accept only a well-correlated cell with a plausible gain
        if (best < 0.8 || bestGain <= 0.5 || bestGain >= 2.0) {
            Arrays.fill(sPM, 0);
            Arrays.fill(sPP, 0);
            sMM = 0;
            calFrames = 0;
            return; // start a new calibration round
        }
        state = ON;
        mapIdx = bestM;
        lagIdx = bestL;
        gain = bestGain;
        // The live correlation starts fresh with the newly accepted mapping.
        rMM = rPP = rPM = 0;
        rN = 0;
    }

    public synchronized String describe() {
        // Lag shown in milliseconds, e.g. -10_000_000 ns gives -10.0.
        return "gyro state=" + state + " map=" + mapIdx + " lagMs=" + (LAGS_NS[lagIdx] / 1e6)
                + " gain=" + gain + " nominal=" + nominalIdx;
    }

    public synchronized int mappingIndex() { return mapIdx; }

    public synchronized int nominalIndex() { return nominalIdx; }

    // scratch buffers
    private final double[] rot = new double[3], tmp = new double[9], camS = new double[3];
}
