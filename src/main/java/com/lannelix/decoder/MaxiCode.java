package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MaxiCode detection and decoding.
 *
 * <p>Detection scans horizontal and vertical lines for the bullseye edge profile, confirms
 * each hit by alternating orthogonal rescans and a ring check, then fits a conic to the
 * bullseye ring crossings to derive the module basis. The rotation is found from the fixed
 * pattern modules, the grid is refined by hill-climbing and the sampled codewords are
 * decoded.</p>
 *
 * <p>Points are expressed in a centred module coordinate system (origin at the bullseye
 * centre), mapped to the image by the basis {@code H}: the image point is
 * {@code (H0*x + H1*y + H2) / w}, {@code (H3*x + H4*y + H5) / w} with
 * {@code w = H6*x + 1 + H7*y}.</p>
 *
 * <p><b>Debugging:</b> set system property {@code mx.debug=true} for diagnostics to stderr.
 * {@code mx.near=x,y} and {@code mx.hits=true} report hits; {@code mx.shift=true} and
 * {@code mx.grid=true} print registration scans.</p>
 */
final class MaxiCode {

    /**
     * R0 is 1/√3 and ROW_H is √3/2, the hexagonal row pitch for a unit module width.
     */
    static final float R0 = 0.57735f;      // first ring crossing radius and row offset, module units
    static final float ROW_H = 0.8660254f; // hex row step in y
    static final float DR = 0.7845f;       // spacing of the bullseye ring crossings, module units
    /**
     * CY0 = 16 * ROW_H + R0, so row 16 maps to y = 0. With CX0 = 14.5, column 14 of an even row
     * maps to x = 0.
     */
    static final float CX0 = 14.5f, CY0 = 14.433756f;

    // Scratch arrays for scanning.
    private static final int HCAP = 3000;
    private static final int CCAP = 40;
    private static final int K = 72;       // rays of the ellipse fit
    private final int[] hOri = new int[HCAP];
    private final float[] hPos = new float[HCAP];
    private final float[] hLine = new float[HCAP];
    private final float[] hM = new float[HCAP];
    private final float[] cx = new float[CCAP], cy = new float[CCAP], cm = new float[CCAP];
    private final ArrayList<float[]> found = new ArrayList<>();
    private final LineEdges vle = new LineEdges(2048);
    /**
     * 36 * 12 = 432 equals K rays times six crossings, the most points the ellipse fit can store.
     */
    private final float[] ptx = new float[36 * 12], pty = new float[36 * 12], prho = new float[36 * 12];
    private final double[] H = new double[8];
    private final int[] cw = new int[144];
    private final boolean[] sus = new boolean[144];
    private final float[] mv = new float[864];
    /**
     * nh counts hits since reset, and nc counts candidates from the last detect, which decode
     * tries.
     */
    private int nh, nc;
    private LumaImage cim;

    /**
     * Clears hits, candidates and read symbols for a new frame, whereas clearFound keeps hits and
     * candidates.
     */
    void reset() {
        nh = 0;
        nc = 0;
        found.clear();
    }

    void clearFound() {
        found.clear();
    }

    // Process-wide counters of hits, candidates, tries and reads.
    static long statReads, statCands, statHits, statTries;

    // Environment hooks, read once per process.
    static boolean debug = Boolean.getBoolean("mx.debug");
    /**
     * A malformed mx.near value makes class initialisation fail.
     */
    static final float[] NEAR = System.getProperty("mx.near") == null ? null
            : new float[] {Float.parseFloat(System.getProperty("mx.near").split(",")[0]),
                    Float.parseFloat(System.getProperty("mx.near").split(",")[1])};

    /**
     * Tests the run starting at edge {@code r} of {@code e} (holding {@code n} edges) as the
     * centre of a bullseye profile: the three runs on either side must have widths in range of
     * the module size estimated from the seven runs, and the centre run must fit their mean.
     *
     * <p>Returns the estimated module size, or a negative value if the test fails.</p>
     */
    private float centreTest(float[] e, int n, int r) {
        // The test reads edges r-3 through r+4, so r needs three edges before it and four after.
        if (r < 3 || r + 4 >= n) return -1f;
        // The seven runs from edge r-3 to edge r+4 span 5.86 module sizes, so a 58.6-pixel span
        // gives m = 10.
        float m = (e[r + 4] - e[r - 3]) / 5.86f;
        if (m < 1.4f || m > 90f) return -1f;
        // Looser lower bounds for small modules.
        float k = m < 3f ? 0.85f : 1f;
        // Odd offsets (runs ±1, ±3) and even offsets (±2) have separate width ranges. For m = 2, k
        // = 0.85 lets odd runs range from 0.65 to 2.3 pixels.
        float jLo = 0.38f * m * k, jHi = 1.15f * m;
        float rLo = 0.5f * m * k, rHi = 1.35f * m;
        float ring = 0f;
        for (int o = -3; o <= 3; o++) {
            int i = r + o;
            float w = e[i + 1] - e[i];
            if (o == 0) {
                if (w < (m < 5f ? 0.5f : 0.8f) * m * k || w > 1.9f * m) return -1f;
            } else if ((o & 1) != 0) {
                if (w < jLo || w > jHi) return -1f;
                ring += w;
            } else {
                if (w < rLo || w > rHi) return -1f;
                ring += w;
            }
        }
        float band = e[r + 1] - e[r];
        // band is the centre run. It must lie between 0.55 (1 for m ≥ 5) and 2.1 times the mean of
        // the six side runs, with k applied to the lower bound.
        if (band < (m < 5f ? 0.55f : 1f) * ring / 6f * k || band > ring * 2.1f / 6f) return -1f;
        return m;
    }

    /** Record bullseye centre hits along one scanned line. */
    void scanLine(LineEdges L, int ori, int line) {
        float[] e = L.e;
        int n = L.n;
        // Hits beyond HCAP are dropped until reset.
        for (int r = 3; r + 4 < n && nh < HCAP; r++) {
            if (L.rise(r)) continue;  // the centre run starts at a falling edge
            float w = e[r + 1] - e[r];
            // Neighbour ≤ 2×centre, ≥ 0.3×centre.
            float a = e[r] - e[r - 1], b = e[r + 2] - e[r + 1];
            // A cheap neighbour-ratio check runs before the full profile test.
            if (a > 2 * w || a < 0.3f * w || b > 2 * w || b < 0.3f * w) continue;
            float M = centreTest(e, n, r);
            if (M < 0) continue;
            hOri[nh] = ori;
            hLine[nh] = line;
            // The position is the middle of the centre run along the line, and the line index
            // gives the other coordinate.
            hPos[nh] = 0.5f * (e[r] + e[r + 1]);
            hM[nh] = M;
            if (debug && NEAR != null && Math.abs((ori == 0 ? hPos[nh] : (float) line) - NEAR[0]) < 12f
                    && Math.abs((ori == 0 ? (float) line : hPos[nh]) - NEAR[1]) < 12f)
                System.err.printf("  NEAR hit ori %d line %d pos %.1f m %.2f%n", ori, line, hPos[nh], M);
            nh++;
            statHits++;
        }
    }

    /**
     * Locate the centre run in the rescanned line nearest to coordinate {@code p}, within
     * {@code tol * m}; returns its falling edge index, or -1.
     */
    private int findCentre(float p, float m, float tol) {
        float[] e = vle.e;
        int n = vle.n;
        int best = -1;
        // Only centres strictly closer than tol × m qualify, and the profile test runs only on
        // such runs.
        float bestD = tol * m;
        for (int r = 3; r + 4 < n; r++) {
            if (vle.rise(r)) continue;
            float d = Math.abs(0.5f * (e[r] + e[r + 1]) - p);
            if (d < bestD && centreTest(e, n, r) > 0) {
                bestD = d;
                best = r;
            }
        }
        return best;
    }

    /**
     * Detect MaxiCode candidates in the frame. Results are hypotheses, confirmed by full
     * decoding.
     */
    int detect(FrameContext F) {
        nc = 0;
        for (int h = 0; h < nh && nc < CCAP; h++) {
            boolean horiz = hOri[h] == 0;
            // The +0.5 places the seed at the middle of the scanned pixel row or column.
            float seedX = horiz ? hPos[h] : hLine[h] + 0.5f;
            float seedY = horiz ? hLine[h] + 0.5f : hPos[h];
            float m = hM[h];
            // Skip seeds near an already accepted candidate.
            boolean dup = false;
            for (int q = 0; q < nc && !dup; q++)
                dup = Math.abs(cx[q] - seedX) < 1.5f * m + 1 && Math.abs(cy[q] - seedY) < 1.5f * m + 1;
            if (dup) continue;
            // Alternate orthogonal rescans until two in a row find the centre.
            float sx = seedX, sy = seedY, mA = m, mB = m;
            boolean agreed = false;
            int stable = 0;
            for (int pass = 0; pass < 5 && stable < 2; pass++) {
                // Even passes scan across the original hit's orientation and odd passes along it.
                // Successes must be consecutive, so two agreeing passes always cover both
                // orientations and remeasure both mA and mB.
                boolean hz = (pass & 1) == 0 ? !horiz : horiz;
                int fixed = hz ? (int) sy : (int) sx;
                if (fixed < 0 || fixed >= (hz ? F.image.height : F.image.width)) break;
                float p0 = hz ? sx : sy;
                // The half-window of 6m + 6 pixels on either side of the seed exceeds the 5.86m
                // span of the profile.
                int half = (int) (6 * m + 6);
                vle.scan(F, hz, fixed, (int) p0 - half, (int) p0 + half);
                int r = findCentre(p0, m, 1f);
                if (debug && Boolean.getBoolean("mx.hits"))
                    System.err.printf("  hit %d ori %d line %d pos %.1f m %.2f pass %d: centre %d%n", h, hOri[h], (int)hLine[h], hPos[h], hM[h], pass, r);
                if (r < 0) {
                    // A miss in the first two passes restarts the agreement count. From pass 2 on,
                    // a miss abandons the seed.
                    if (pass < 2) {
                        stable = 0;
                        continue;
                    }
                    break;
                }
                float pc = 0.5f * (vle.e[r] + vle.e[r + 1]);
                float mc = centreTest(vle.e, vle.n, r);
                if (hz) {
                    sx = pc;
                    mA = mc;
                } else {
                    sy = pc;
                    mB = mc;
                }
                stable++;
                agreed = stable >= 2;
            }
            if (!agreed) continue;
            float mm = 0.5f * (mA + mB);
            if (mA > 1.6f * mB || mB > 1.6f * mA) continue;  // H/V module sizes disagree: not a symbol
            if (!ringCheck(F.image, sx, sy, mm)) continue;
            cx[nc] = sx;
            cy[nc] = sy;
            cm[nc] = mm;
            nc++;
            statCands++;
        }
        if (debug) {
            System.err.printf("MAXICODE hits %d candidates %d%n", nh, nc);
        }
        return nc;
    }

    /**
     * Ring check: at least 12 of 16 equally spaced rays must show the light/dark alternation
     * of the bullseye rings at radii 0.97, 1.75, 2.55, 3.33 and 4.12 module sizes.
     */
    private static final float[] COS = new float[16], SIN = new float[16];

    static {
        for (int a = 0; a < 16; a++) {
            // 16 directions in 22.5-degree steps.
            double t = a * Math.PI / 8;
            COS[a] = (float) Math.cos(t);
            SIN[a] = (float) Math.sin(t);
        }
    }

    private static boolean ringCheck(LumaImage image, float cx, float cy, float m) {
        FrameContext.sample(image, cx, cy);
        int pass = 0;
        for (int a = 0; a < 16; a++) {
            float dx = COS[a] * m, dy = SIN[a] * m;
            float s0 = FrameContext.sample(image, cx + dx * 0.97f, cy + dy * 0.97f);
            float s1 = FrameContext.sample(image, cx + dx * 1.75f, cy + dy * 1.75f);
            float s2 = FrameContext.sample(image, cx + dx * 2.55f, cy + dy * 2.55f);
            float s3 = FrameContext.sample(image, cx + dx * 3.33f, cy + dy * 3.33f);
            float s4 = FrameContext.sample(image, cx + dx * 4.12f, cy + dy * 4.12f);
            // A ray passes when the samples at 1.75 and 3.33 module sizes are no darker than both
            // neighbours, within one grey level. Requiring 12 of 16 tolerates four obstructed
            // rays.
            if (s1 > s0 - 1 && s1 > s2 - 1 && s3 > s2 - 1 && s3 > s4 - 1) pass++;
        }
        return pass >= 12;
    }

    // =====================================================================
    // Decoding
    // =====================================================================

    /** Attempt to decode each candidate, within the frame decode budget. */
    void decode(FrameContext F, boolean quick, List<Result> out) {
        // A quick pass tries at most 2 candidates and stops when the frame budget expires,
        // otherwise up to 8 are tried.
        int budget = quick ? 2 : 8;
        int tries = 0;
        for (int c = 0; c < nc && tries < budget; c++) {
            if (quick && F.budgetExpired()) break;
            boolean done = false;
            for (int q = 0; q < found.size() && !done; q++)
                done = FrameContext.inQuad(found.get(q), 0, cx[c], cy[c], 2f);
            if (done) continue;
            triesLeft = budget - tries;
            usedTries = 0;
            Result r = tryCandidate(F, cx[c], cy[c], cm[c]);
            tries += usedTries;
            if (r != null) {
                out.add(r);
                statReads++;
                found.add(r.corners);
            }
        }
    }

    private int triesLeft, usedTries;
    private float dkLevel, ltLevel;

    private static boolean reject(String why) {
        if (debug) System.err.println("MAXICODE reject: " + why);
        return false;
    }

    private Result tryCandidate(FrameContext F, float cx0, float cy0, float m0) {
        LumaImage image = F.image;
        if (debug) System.err.printf("MAXICODE cand (%.1f,%.1f) m %.2f%n", cx0, cy0, m0);
        // Dark and light levels from the bullseye rings.
        float dkIn = 0f, ltIn = 0f;
        for (int a = 0; a < 16; a++) {
            float dx = COS[a] * m0, dy = SIN[a] * m0;
            dkIn += FrameContext.sampleCubic(image, cx0 + dx * 0.97f, cy0 + dy * 0.97f)
                    + FrameContext.sampleCubic(image, cx0 + dx * 2.55f, cy0 + dy * 2.55f)
                    + FrameContext.sampleCubic(image, cx0 + dx * 4.12f, cy0 + dy * 4.12f);
            ltIn += FrameContext.sampleCubic(image, cx0 + dx * 1.75f, cy0 + dy * 1.75f)
                    + FrameContext.sampleCubic(image, cx0 + dx * 3.33f, cy0 + dy * 3.33f);
        }
        // 16 rays at 3 dark radii give 48 samples, and at 2 light radii give 32. Contrast under 28
        // grey levels rejects before the ellipse fit.
        dkIn /= 48f; ltIn /= 32f;
        if (ltIn - dkIn < 28f) {
            reject("contrast " + (ltIn - dkIn));
            return null;
        }
        dkLevel = dkIn;
        ltLevel = ltIn;
        // Only a candidate that reaches the fit costs a try of the decode budget.
        usedTries = 1;
        statTries++;
        if (!fitEllipse(image, cx0, cy0, m0)) return null;
        return readSymbol(F, m0);
    }

    // Fitted bullseye centre and unit-module basis.
    private double m00, m01, m10, m11;
    private double ccx, ccy;

    /**
     * Fit an ellipse to the bullseye ring crossings measured along {@code K} uniformly spaced
     * rays from the candidate centre. Rays whose crossing spacing is implausible are skipped;
     * a poor, degenerate or too oblique fit rejects the candidate.
     */
    private boolean fitEllipse(LumaImage image, float cx0, float cy0, float m0) {
        float dk = dkLevel, lt = ltLevel;
        float mid = (dk + lt) * 0.5f;
        float hys = 0.15f * (lt - dk);
        // six ring crossings per ray
        final int NRING = 6;
        // Rays run to 7.84 m0 + 3 pixels, about 81 pixels for m0 = 10, past the sixth crossing
        // expected near 4.5 m0.
        float maxR = 5.6f * m0 * 1.4f + 3;
        // The step is 0.15 m0 clamped to 0.2 to 0.5 pixels, so m0 = 2 gives 0.3.
        float dtStep = Math.max(0.2f, Math.min(0.5f, m0 * 0.15f));
        int count = 0;
        int inCandidates = 0;
        float[] cand = new float[NRING];
        for (int a = 0; a < K; a++) {
            double t = a * 2 * Math.PI / K;
            float dx = (float) Math.cos(t), dy = (float) Math.sin(t);
            // This local nc shadows the candidate count field.
            int nc = 0;
            float prev = FrameContext.sampleCubic(image, cx0, cy0);
            // The ray starts as light, so the first recorded crossing is light to dark.
            boolean dark = false;
            float prevD = 0;
            float cross = 0;
            for (float d = dtStep; d <= maxR && nc < NRING; d += dtStep) {
                float v = FrameContext.sampleCubic(image, cx0 + dx * d, cy0 + dy * d);
                // sub-step position of the latest mid-level crossing
                if ((v < mid) != (prev < mid))
                    cross = prevD + (mid - prev) * dtStep / (v - prev);
                if (dark ? v > mid + hys : v < mid - hys) {
                    dark = !dark;
                    cand[nc++] = cross;
                }
                prev = v;
                prevD = d;
            }
            if (nc < NRING) continue;
            float pERing = (cand[NRING - 1] - cand[0]) / (NRING - 1);
            float mind = 1e9f, maxd = 0;
            for (int k = 1; k < NRING; k++) {
                float dd = cand[k] - cand[k - 1];
                mind = Math.min(mind, dd);
                maxd = Math.max(maxd, dd);
            }
            float tol = 0.45f * pERing + 0.2f;
            // Every spacing must lie within 0.45 of the mean spacing plus 0.2 pixel, so an 8-pixel
            // spacing allows 3.8.
            if (maxd - pERing > tol || pERing - mind > tol) continue;
            // The first crossing should sit R0/DR = 0.736 ring spacings from the centre. With an
            // 8-pixel spacing it is expected near 5.9 pixels, and anything within 4.4 pixels of
            // that passes.
            if (Math.abs(cand[0] - 0.736f * pERing) > 0.5f * pERing + 0.4f) continue;
            for (int k = 0; k < NRING; k++) {
                ptx[count] = cx0 + cand[k] * dx;
                pty[count] = cy0 + cand[k] * dy;
                // Crossing k is expected at radius R0 + k*DR module units, from 0.577 for the
                // first to 4.5 for the sixth.
                prho[count] = R0 + k * DR;
                count++;
            }
            inCandidates++;
        }
        // At least 30 of the 72 rays must pass.
        if (inCandidates < 30) return reject("rays " + inCandidates);

        // Weighted linear least squares for Ax²+2Bxy+Cy²+Dx+Ey+F = ρ², shifted to the
        // candidate centre for conditioning.
        double[][] M = new double[6][7];
        for (int i = 0; i < count; i++) {
            double x = ptx[i] - cx0, y = pty[i] - cy0;
            double r = prho[i], r2 = r * r;
            double[] row = {x * x, 2 * x * y, y * y, x, y, 1};
            // Residuals in ρ² grow with the ring radius, so outer crossings are weighted down by
            // about 1/ρ². The 0.5 bounds the weight of the innermost ring.
            double w = 1 / (r2 + 0.5);
            for (int p = 0; p < 6; p++) {
                for (int q = 0; q < 6; q++) M[p][q] += w * row[p] * row[q];
                M[p][6] += w * row[p] * r2;
            }
        }
        double[] sol = solve6(M);
        if (sol == null) return reject("conic singular");
        double pa = sol[0], pb = sol[1], pc = sol[2], pd = sol[3], pe = sol[4];
        double pDet = pa * pc - pb * pb;
        if (pa <= 0 || pc <= 0 || pDet <= 0) return reject("conic not an ellipse");
        // The centre is where the gradient of the quadratic and linear terms vanishes. It is
        // relative to the candidate centre, hence the shift back on the next lines.
        double pCx = (pb * pe / 2 - pc * pd / 2) / pDet;
        double pCy = (pb * pd / 2 - pa * pe / 2) / pDet;
        ccx = cx0 + pCx;
        ccy = cy0 + pCy;

        // RMS of the conic radius against the expected ring radius.
        double sse = 0;
        for (int i = 0; i < count; i++) {
            double dx = ptx[i] - ccx, dy = pty[i] - ccy;
            double num = pa * dx * dx + pb * 2 * dx * dy + pc * dy * dy;
            double dd = Math.sqrt(Math.max(0, num)) - prho[i];
            sse += dd * dd;
        }
        double rms = Math.sqrt(sse / count);

        // Eigen decomposition of the quadratic form gives the unit-module basis.
        double l1 = (pa + pc + Math.sqrt((pa - pc) * (pa - pc) + 4 * pb * pb)) * 0.5;
        double l2 = (pa + pc - Math.sqrt((pa - pc) * (pa - pc) + 4 * pb * pb)) * 0.5;
        if (l2 <= 1e-9) return reject("degenerate");
        double angle = 0.5 * Math.atan2(pb * 2, pa - pc);
        double cosA = Math.cos(angle), sinA = Math.sin(angle);
        double lr = 1 / Math.sqrt(l1), sr = 1 / Math.sqrt(l2);
        // The basis is the symmetric inverse square root of the fitted quadratic form, so a unit
        // circle in module units maps onto the ring ellipse. The in-plane rotation is still
        // unknown and is searched in readSymbol.
        m00 = lr * cosA * cosA + sr * sinA * sinA;
        m01 = (lr - sr) * cosA * sinA;
        m10 = m01;
        m11 = sr * cosA * cosA + lr * sinA * sinA;
        double n0 = Math.sqrt(m00 * m00 + m01 * m01);
        double n1 = Math.sqrt(m01 * m01 + m11 * m11);
        if (debug) {
            System.err.printf("MAXICODE ellipse rays %d rms %.3f pitch %.2f / %.2f (m %.2f)%n", inCandidates, rms,
                    1.0 / Math.sqrt(l1), 1.0 / Math.sqrt(l2), m0);
        }
        // rms is in module units, against the expected ring radius.
        if (rms > 0.16) return reject("ellipse rms " + rms);
        // An axis ratio above 2.2 rejects strongly tilted views.
        if (lr / sr > 2.2 || sr / lr > 2.2) return reject("too oblique");
        return true;
    }

    /** Solve a 6×7 augmented system by Gaussian elimination. */
    private static double[] solve6(double[][] m) {
        for (int c = 0; c < 6; c++) {
            int p = c;
            for (int r = c + 1; r < 6; r++) if (Math.abs(m[r][c]) > Math.abs(m[p][c])) p = r;
            // Partial pivoting, with a pivot below 1e-12 treated as singular. The rows of m are
            // swapped and reduced in place.
            if (Math.abs(m[p][c]) < 1e-12) return null;
            double[] t = m[c];
            m[c] = m[p];
            m[p] = t;
            for (int r = c + 1; r < 6; r++) {
                double f = m[r][c] / m[c][c];
                for (int k = c; k <= 6; k++) m[r][k] -= f * m[c][k];
            }
        }
        double[] s = new double[6];
        for (int r = 5; r >= 0; r--) {
            double v = m[r][6];
            for (int k = r + 1; k < 6; k++) v -= m[r][k] * s[k];
            s[r] = v / m[r][r];
        }
        return s;
    }

    // =====================================================================
    // Basis optimisation
    // =====================================================================

    /** Fixed pattern modules as (row, column, dark) triples. */
    static final int[] FIXED = {
            0, 28, 1,  0, 29, 1,  1, 29, 0,  3, 29, 0,  5, 29, 0,  7, 29, 0,
            9, 10, 1,  9, 11, 1,  9, 17, 0,  9, 29, 0, 10, 11, 1, 10, 17, 0,
            10, 18, 0, 11, 11, 0, 11, 29, 0, 13, 29, 0, 15,  7, 1, 15, 29, 0,
            16,  7, 0, 16,  8, 1, 16,  9, 0, 16, 19, 0, 16, 20, 1, 16, 21, 0,
            17, 20, 1, 17, 29, 0, 19, 29, 0, 21, 11, 0, 21, 16, 0, 21, 29, 0,
            22, 10, 1, 22, 11, 0, 22, 17, 1, 23, 10, 1, 23, 16, 0, 23, 17, 1,
            23, 29, 0, 25, 29, 0, 27, 29, 0, 29, 29, 0, 31, 29, 0
    };
    static final int NF;
    static final float[] FX, FY;
    static final boolean[] FDARK;
    static {
        NF = FIXED.length / 3;
        FX = new float[NF];
        FY = new float[NF];
        FDARK = new boolean[NF];
        for (int i = 0; i < NF; i++) {
            // Odd rows are offset half a module in x, the same layout as the data modules in MX.
            FX[i] = FIXED[i * 3 + 1] + 0.5f + (FIXED[i * 3] & 1) * 0.5f - CX0;
            FY[i] = FIXED[i * 3] * ROW_H + R0 - CY0;
            FDARK[i] = FIXED[i * 3 + 2] == 1;
        }
    }

    /** The 864 data module centres in centred coordinates, with their radii. */
    static final float[] MX = new float[864], MY = new float[864], MR = new float[864];
    static {
        for (int r = 0; r < 33; r++) {
            for (int c = 0; c < 30; c++) {
                int bit = MaxiCodeCore.BITNR[r * 30 + c];
                if (bit > 0) {
                    // A BITNR entry of zero marks a position without a data bit. Other entries are
                    // 1-based bit numbers, which fix the sampling order.
                    MX[bit - 1] = c + 0.5f + (r & 1) * 0.5f - CX0;
                    MY[bit - 1] = r * ROW_H + R0 - CY0;
                    MR[bit - 1] = (float) Math.hypot(MX[bit - 1], MY[bit - 1]);
                }
            }
        }
    }

    private static final float[] HC = new float[6], HS = new float[6];

    static {
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3;
            HC[i] = (float) Math.cos(a);
            HS[i] = (float) Math.sin(a);
        }
    }

    /** Set the basis to the fitted ellipse rotated by {@code angle}, without perspective. */
    private void setAffine(double angle) {
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // H is the fitted basis times a rotation by angle, translated to the fitted centre. H6 =
        // H7 = 0 makes w = 1.
        H[0] = m00 * cos + m01 * sin;
        H[1] = -m00 * sin + m01 * cos;
        H[2] = ccx;
        H[3] = m10 * cos + m11 * sin;
        H[4] = -m10 * sin + m11 * cos;
        H[5] = ccy;
        H[6] = 0.0;
        H[7] = 0.0;
    }

    /** Image luminance at module coordinates ({@code x}, {@code y}) under basis {@code b}. */
    private float luminanceAt(double[] b, float x, float y) {
        double w = b[6] * x + 1.0 + b[7] * y;
        float ix = (float) ((b[0] * x + b[1] * y + b[2]) / w);
        float iy = (float) ((b[3] * x + b[4] * y + b[5]) / w);
        return FrameContext.sample(cim, ix, iy);
    }

    /** Module intensity: centre plus hexagonal neighbours. */
    private float module(double[] b, float x, float y) {
        float v = luminanceAt(b, x, y);
        for (int h = 0; h < 6; h++)
            v += luminanceAt(b, x + HC[h] * 0.3f, y + HS[h] * 0.3f);
        return v / 7;
    }

    /** Mean clamped polarity agreement of the fixed pattern modules, in [-1, 1]. */
    private float fixedScore(double[] b) {
        float mid = (dkLevel + ltLevel) * 0.5f;
        float contrast = Math.max(8, ltLevel - dkLevel);
        float score = 0;
        for (int i = 0; i < NF; i++) {
            // The dark level maps to +1 and the light level to -1. The contrast floor of 8 bounds
            // the scale on flat images.
            float d = (mid - module(b, FX[i], FY[i])) / (0.5f * contrast);
            float s = d > 1 ? 1 : d < -1 ? -1 : d;
            if (!FDARK[i]) s = -s;
            score += s;
        }
        return score / NF;
    }

    /** Find the rotation from the fixed pattern and try to read the symbol. */
    private Result readSymbol(FrameContext F, float m) {
        cim = F.image;
        // Score 120 rotations, then try up to three separated local maxima in decreasing
        // score order, each refined in half-degree steps.
        float[] scores = new float[120];
        // 120 rotations at 3-degree steps, each best one refined by ±3 degrees in half-degree
        // steps below.
        for (int i = 0; i < 120; i++) {
            setAffine(i * 2 * Math.PI / 120);
            scores[i] = fixedScore(H);
        }
        boolean[] taken = new boolean[120];
        for (int tries = 0; tries < 3; tries++) {
            int best = -1;
            for (int i = 0; i < 120; i++)
                if (!taken[i] && (best < 0 || scores[i] > scores[best])) best = i;
            // A best remaining score below 0.35 ends the search.
            if (best < 0 || scores[best] < 0.35f) break;
            // Marking ±4 bins (±12 degrees) keeps later tries off the same maximum.
            for (int j = -4; j <= 4; j++) taken[(best + j + 120) % 120] = true;
            double ang = best * 2 * Math.PI / 120;
            {
                double bestAng = ang;
                float bestS = scores[best];
                for (int da = -6; da <= 6; da++) {
                    double a = ang + da * Math.toRadians(0.5);
                    setAffine(a);
                    float s = fixedScore(H);
                    if (s > bestS) {
                        bestS = s;
                        bestAng = a;
                    }
                }
                ang = bestAng;
                if (debug) System.err.printf("MAXICODE rotation %.1f deg score %.2f%n", Math.toDegrees(ang), bestS);
            }
            setAffine(ang);
            Result r = readAt(F, m);
            if (r != null) return r;
        }
        return null;
    }

    private Result readAt(FrameContext F, float m0) {
        if (debug && Boolean.getBoolean("mx.shift")) {
            // Phase scan: shift the origin along image x in module-pitch fractions.
            double[] base = H.clone();
            for (int k = -8; k <= 8; k++) {
                System.arraycopy(base, 0, H, 0, 8);
                // The shift step is 0.2 of the mean module pitch in pixels, the square root of the
                // basis determinant.
                H[2] += k * 0.2 * Math.sqrt(Math.abs(m00 * m11 - m01 * m10));
                // Sharpness: contrast fraction |I-mid|/0.5c; variance: mean r.m.s. hex vertex spread / contrast.
                float mid = (dkLevel + ltLevel) * 0.5f, c = ltLevel - dkLevel;
                double s = 0, var = 0;
                for (int i = 0; i < 864; i++) {
                    float ci = luminanceAt(H, MX[i], MY[i]);
                    s += Math.min(1, Math.abs(ci - mid) / (0.5f * c));
                    module(H, MX[i], MY[i]);
                    float sd = 0;
                    for (int h = 0; h < 6; h++) {
                        float v = luminanceAt(H, MX[i] + HC[h] * 0.3f, MY[i] + HS[h] * 0.3f) - ci;
                        sd += v * v;
                    }
                    var += Math.sqrt(sd / 6) / c;
                }
                System.err.printf("shift %+.1f pitch: sharp %.1f var %.1f%n", k * 0.2, s, var);
            }
            System.arraycopy(base, 0, H, 0, 8);
        }
        if (debug && Boolean.getBoolean("mx.grid")) {
            // Decode result over a grid of perspective terms (H6, H7).
            double[] base = H.clone();
            for (int j = -6; j <= 6; j++) {
                StringBuilder sb = new StringBuilder();
                for (int i = -6; i <= 6; i++) {
                    System.arraycopy(base, 0, H, 0, 8);
                    H[6] = j * 0.002;
                    H[7] = i * 0.002;
                    // Each grid cell restarts from the saved basis with sharpR reset, and H is
                    // restored after the scan.
                    sharpR = 99;
                    register(2);
                    MaxiCodeCore.Decoded d = sampleAndDecode(H);
                    sb.append(d != null ? " OK" : String.format(" %2.0f", sharpness(H) / 8.64));
                }
                System.err.println("g " + j * 0.002 + ":" + sb);
            }
            System.arraycopy(base, 0, H, 0, 8);
        }
        MaxiCodeCore.Decoded dec = sampleAndDecode(H);
        // Registration rounds: rounds 0-1 climb the fixed pattern objective (round 1 also
        // the primary codewords), later rounds climb sharpness over a growing radius.
        if (dec == null)
            for (int rd = 0; rd < 6 && dec == null; rd++) {
                double before = debug ? objective(H, null) : 0.0;
                // Round 0 runs stage 0 and round 1 runs stage 1. Rounds 2 to 5 run stage 2 with
                // radii 7, 10.5, 14 and 17.5, while 99 exceeds every module radius. Each round
                // starts from the basis left by the previous one.
                sharpR = rd < 2 ? 99 : 3.5f * (rd - 2) + 7;
                register(rd < 2 ? rd : 2);
                dec = sampleAndDecode(H);
                if (debug)
                    System.err.printf("MAXICODE register round %d: objective %.1f -> %.1f decode %b%n", rd,
                            before, objective(H, null), dec != null);
            }
        if (dec == null) return null;
        return build(dec);
    }

    /** Sample all 864 module centres under basis {@code b} and attempt decoding. */
    private MaxiCodeCore.Decoded sampleAndDecode(double[] b) {
        float mid = (dkLevel + ltLevel) * 0.5f;
        float sDk = 0, sLt = 0;
        int nDk = 0, nLt = 0;
        for (int i = 0; i < 864; i++) {
            float v = module(b, MX[i], MY[i]);
            mv[i] = v;
            if (v < mid) {
                sDk += v;
                nDk++;
            } else {
                sLt += v;
                nLt++;
            }
        }
        // Fewer than 100 modules on either side of the ring mid level rejects the sampling. The
        // bit threshold is then the midpoint of the dark and light module means.
        if (nDk < 100 || nLt < 100) return null;
        float dk = sDk / nDk, lt = sLt / nLt;
        float t = (dk + lt) * 0.5f;
        float suspT = 0.14f * (lt - dk);  // codewords with a module closer than this to the threshold are suspect
        Arrays.fill(cw, 0);
        Arrays.fill(sus, false);
        float[] cwMinSusp = new float[144];
        Arrays.fill(cwMinSusp, 1e9f);
        for (int i = 0; i < 864; i++) {
            float v = mv[i];
            // Module i is bit 5 - i % 6 of codeword i / 6, most significant first, so module 7
            // sets value 16 of codeword 1. Dark modules are ones.
            if (v < t) cw[i / 6] |= 1 << (5 - i % 6);
            float suspDist = Math.abs(v - t);
            // A codeword is as suspect as its module nearest the threshold.
            if (suspDist < cwMinSusp[i / 6]) cwMinSusp[i / 6] = suspDist;
        }
        if (debug) {
            int[] primaryChk = MaxiCodeCore.primary(cw.clone(), null);
            int n0 = 0;
            if (primaryChk != null) for (int j = 0; j < 20; j++) if (primaryChk[j] != cw[j]) n0++;
            int secOk = 0;
            if (primaryChk != null) {
                // In mode 5 the secondary codewords split into 68 data and 56 check codewords, in
                // other modes 84 and 40. They are interleaved into two blocks from codeword 20.
                int m = primaryChk[0] & 15, nd = m == 5 ? 68 : 84, ne = m == 5 ? 56 : 40;
                for (int b2 = 0; b2 < 2; b2++) {
                    int[] blk = new int[62];
                    int L = (nd + ne) / 2;
                    for (int j = 0; j < L; j++) blk[j] = cw[j * 2 + 20 + b2];
                    int eR = AztecCore.rsDecode(AztecCore.GF64, blk, L, ne / 2, new int[0], 0, 0);
                    secOk += eR >= 0 ? 1 : 0;
                    if (b2 == 0) System.err.print("   sec block errors " + eR);
                }
            }
            System.err.printf("   sample: thr %.0f dk %.0f lt %.0f primary %s (%d cw changed) secondary blocks ok %d%n", t, dk, lt, primaryChk != null, n0, secOk);
        }
        // attempts: plain, then suspect codewords as erasures with a wider band
        for (int attempt = 0; attempt < 3; attempt++) {
            // Each attempt decodes a fresh copy, leaving cw intact for the next one.
            int[] cwTry = cw.clone();
            boolean[] erasures = null;
            if (attempt > 0) {
                erasures = new boolean[144];
                float band = attempt == 1 ? suspT : 2 * suspT;
                int ne = 0;
                for (int i = 0; i < 144; i++)
                    if (cwMinSusp[i] < band) {
                        erasures[i] = true;
                        ne++;
                    }
                // With no codeword in the band the attempt would repeat the plain decode, so it is
                // skipped.
                if (ne == 0) continue;
            }
            MaxiCodeCore.Decoded d = MaxiCodeCore.decode(cwTry, erasures);
            if (d != null) {
                lastCw = cwTry;
                return d;
            }
        }
        return null;
    }

    private int[] lastCw;

    /**
     * Clamped polarity agreement of the fixed pattern modules and, if {@code cwAssume} is
     * given, of the first 60 modules against its bits.
     */
    private double objective(double[] b, int[] cwAssume) {
        float mid = (dkLevel + ltLevel) * 0.5f;
        float c = Math.max(8, ltLevel - dkLevel);
        double s = 0;
        for (int k = 0; k < NF; k++) {
            float d = (mid - module(b, FX[k], FY[k])) / (0.5f * c);
            s += Math.max(-1, Math.min(1, FDARK[k] ? d : -d));
        }
        if (cwAssume != null)
            for (int i = 0; i < 60; i++) {
                // Only the first 60 modules, 10 codewords, of the assumed message take part.
                boolean bit = (cwAssume[i / 6] & (1 << (5 - i % 6))) != 0;
                float d = (mid - module(b, MX[i], MY[i])) / (0.5f * c);
                s += Math.max(-1, Math.min(1, bit ? d : -d));
            }
        return s;
    }

    /**
     * Contrast of the data modules within {@code sharpR} of the centre, damped when the dark
     * fraction is unbalanced, plus the fixed pattern agreement weighted four times.
     */
    private double sharpness(double[] b) {
        float c = Math.max(8, ltLevel - dkLevel);
        float mid = (dkLevel + ltLevel) * 0.5f;
        double s = 0;
        int nAll = 0, nDk = 0;
        for (int i = 0; i < 864; i++) {
            if (MR[i] > sharpR) continue;
            float v = luminanceAt(b, MX[i], MY[i]);
            float contrast = Math.abs(v - mid) / (0.5f * c);
            s += contrast > 1 ? 1 : contrast;
            nAll++;
            if (v < mid) nDk++;
        }
        // If fewer than 28 percent or more than 72 percent of the data region is dark, it keeps
        // only 0.4 of its contrast. A basis sampling mostly one polarity therefore cannot win on
        // contrast alone.
        if (nAll > 0 && (nDk < 0.28 * nAll || nDk > 0.72 * nAll)) s *= 0.4;
        for (int i = 0; i < NF; i++) {
            if (Math.hypot(FX[i], FY[i]) > sharpR) continue;
            float d = (mid - luminanceAt(b, FX[i], FY[i])) / (0.5f * c);
            d = d > 1 ? 1 : d < -1 ? -1 : d;
            if (!FDARK[i]) d = -d;
            // Each fixed module counts four times a data module and is sampled at its centre point
            // only.
            s += 4 * d;
        }
        return s;
    }

    private float sharpR = 99;
    private boolean sharp;

    /**
     * Hill-climb the 8 basis parameters. Stage 0 maximises the fixed pattern objective,
     * stage 1 also the corrected primary codewords, stage 2 the sharpness.
     */
    private void register(int stage) {
        int[] assume = null;
        if (stage == 1) {
            for (int i = 0; i < 864 && i < 120; i++) {
            }
            // The primary message is the first 20 codewords, taken from the first 120 modules
            // under the current basis.
            int[] codewords0 = new int[20];
            for (int i = 0; i < 120; i++)
                if (module(H, MX[i], MY[i]) < (dkLevel + ltLevel) * 0.5f)
                    codewords0[i / 6] |= 1 << (5 - i % 6);
            int[] primaryDec = MaxiCodeCore.primary(codewords0, null);
            // Without a correctable primary message, stage 1 leaves H unchanged.
            if (primaryDec == null) return;
            assume = primaryDec;
        }
        double[] b = H.clone();
        sharp = stage == 2;
        double best = sharp ? sharpness(b) + 0.0 : objective(b, assume);
        double s0 = Math.sqrt(Math.abs(m00 * m11 - m01 * m10));
        // Linear terms step by 0.012 of the module scale (multiplied by s0 below), translations by
        // 0.15 module in pixels, and perspective terms by 0.004. With s0 = 10 that is 0.12 and 1.5
        // pixels.
        double[] step = {0.012, 0.012, 0.15 * s0, 0.012, 0.012, 0.15 * s0, 0.004, 0.004};
        for (int rs = 0; rs < (stage == 2 ? 4 : 6); rs++) {
            boolean improved = true;
            for (int it = 0; it < 8 && improved; it++) {
                improved = false;
                for (int p = 0; p < 8; p++) {
                    double st = step[p] * (p < 6 && p != 2 && p != 5 ? s0 : 1.0);
                    for (int dir = -1; dir <= 1; dir += 2) {
                        double v0 = b[p];
                        b[p] += dir * st;
                        double s = sharp ? sharpness(b) : objective(b, assume);
                        // Coordinate ascent: the first direction that gains more than 1e-6 is
                        // kept, otherwise the parameter is restored.
                        if (s > best + 1e-6) {
                            best = s;
                            improved = true;
                            break;
                        }
                        b[p] = v0;
                    }
                }
            }
            // Steps halve after each round, so the last step is 1/8 of the first after 4 rounds
            // and 1/32 after 6.
            for (int p = 0; p < 8; p++) step[p] *= 0.5;
        }
        // H changes only here, because all scoring runs on the copy b.
        System.arraycopy(b, 0, H, 0, 8);
    }

    // =====================================================================
    // Result construction
    // =====================================================================

    private Result build(MaxiCodeCore.Decoded d) {
        float[] corners = new float[8];
        // Corners are module coordinates just outside the symbol, in the order (-x,-y), (+x,-y),
        // (+x,+y), (-x,+y), mapped through the full projective basis.
        float[][] cm2 = {{-15, -14.2f}, {15, -14.2f}, {15, 14.2f}, {-15, 14.2f}};
        for (int i = 0; i < 4; i++) {
            double w = H[6] * cm2[i][0] + 1.0 + H[7] * cm2[i][1];
            corners[i * 2] = (float) ((H[0] * cm2[i][0] + H[1] * cm2[i][1] + H[2]) / w);
            corners[i * 2 + 1] = (float) ((H[3] * cm2[i][0] + H[4] * cm2[i][1] + H[5]) / w);
        }
        // Quality drops 3 per corrected error and 1 per erasure, floored at 60, so 5 corrections
        // and 4 erasures give 81.
        int confidence = 100 - Math.min(40, 3 * d.corrected + d.erasures);
        return new Result("MAXICODE", d.text, d.raw, corners, confidence);
    }
}
