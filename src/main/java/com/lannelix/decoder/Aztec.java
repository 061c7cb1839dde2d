package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Detects and decodes Aztec symbols: bullseye hits on scan lines are confirmed by crossing scans
 * and a ring test, then the finder square is fitted, the mode message is read and the data layers sampled.
 */
final class Aztec {

    /** Trace output on stderr, enabled by -Daz.debug. */
    static boolean debug = Boolean.getBoolean("az.debug");
    /** Detector only: skips decoding (-Daz.nodec). */
    private static final boolean NODEC = Boolean.getBoolean("az.nodec");
    private static final boolean NOBAD = Boolean.getBoolean("az.nobad");

    /**
     * scanLine drops hits beyond this cap without notice.
     */
    private static final int HIT_CAP  = 6000;
    private static final int CAND_CAP = 160;
    /** Number of rays cast from a candidate centre to find the finder sides. */
    private static final int RAY_COUNT = 72;
    private static final int PROBE_COUNT = 8;
    /** Offset, in modules, of the four side taps around a module centre. */
    private static final float SAMPLE_OFFSET = 0.28f;

    /**
     * Counters shared by all instances; reset() leaves them untouched.
     */
    static long statHits, statCands, statTries, statReads;

    // Unit directions for 16 angles around a centre.
    private static final float[] COS = new float[16], SIN = new float[16];
    static {
        // Angles step by π/8, i.e. 22.5 degrees.
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8.0;
            COS[i] = (float) Math.cos(a); SIN[i] = (float) Math.sin(a);
        }
    }

    // Raw hits of this scan: orientation (0 = row), position along the line, line index, module size.
    private final int[] hitOrient = new int[HIT_CAP];
    private final float[] hitPos = new float[HIT_CAP];
    private final float[] hitLine = new float[HIT_CAP];
    private final float[] hitM = new float[HIT_CAP];
    /** The hit also crossed the outer rings of a full bullseye. */
    private final boolean[] hitFull = new boolean[HIT_CAP];
    /** The hit was found by the light-centre test. */
    private final boolean[] hitLight = new boolean[HIT_CAP];
    private int hitCount;
    /** Confirmed candidate centres and module sizes. */
    private final float[] candX = new float[CAND_CAP], candY = new float[CAND_CAP], candM = new float[CAND_CAP];
    /** The candidate looked like a full (not compact) bullseye. */
    private final boolean[] candFull = new boolean[CAND_CAP];
    private int candCount;

    /**
     * Corner arrays of the symbols decoded so far, used to skip candidates inside them.
     */
    private final ArrayList<float[]> found = new ArrayList<>();

    /**
     * Scratch edges for the crossing scans of detect. findCentre reads this field, so it must run
     * right after vle.scan.
     */
    private final LineEdges vle = new LineEdges(2048);

    /** Rejected centres; hits near them are skipped. */
    private final float[] badX = new float[512], badY = new float[512];

    /** Ray crossing distances and points of the last finder fit, indexed by ray. */
    private final float[] ptX = new float[RAY_COUNT], ptY = new float[RAY_COUNT];
    /**
     * -1 marks a rejected ray.
     */
    private final float[] rho = new float[RAY_COUNT];

    /** Dark and light levels measured at the current candidate. */
    private float dkLevel, ltLevel;
    private int badCount;

    /** Set by {@link #findCentre} when the chosen run passed the light-centre test. */
    private boolean lastLight;

    /** Clears hits, candidates and found symbols for a new scan. */
    void reset() { hitCount = 0; candCount = 0; found.clear(); }

    /** Forgets the symbols found so far. */
    void clearFound() { found.clear(); }

    /**
     * Tests the run between edges s[i] and s[i+1] as the centre of a bullseye: the seven runs around it
     * must all fit one module size. Sets {@link #fullFlag} when the outer rings of a full bullseye are
     * present too. Returns the module size, or a negative value if the test fails.
     */
    private float centreTest(float[] s, int n, int i) {
        // centreTest needs edges s[i - 3] to s[i + 4], the seven runs from k = -3 to 3.
        if (i < 3 || i + 4 >= n) return -1f;
        // Seven runs span seven modules: edges 10, 14, …, 38 give m = 28 / 7 = 4.
        float m = (s[i + 4] - s[i - 3]) / 7f;
        if (m < 1f || m > 80f) return -1f;
        // small modules are blurred, so their lower bounds are looser
        float soft = m < 2.6f? 0.9f : 1f;
        float lo = 0.42f * m * soft, hi = 1.5f * m;
        float lo2 = 0.58f * m * soft, hi2 = 1.85f * m;
        for (int k = -3; k <= 3; k++) {
            float w = s[i + k + 1] - s[i + k];
            boolean even = (k & 1) == 0;
            // The centre run needs only 0.16 m. The other even runs (k = ±2) use lo to hi, and the
            // odd ones use lo2 to hi2. With m = 4: lo = 1.68, hi = 6, lo2 = 2.32, hi2 = 7.4.
            if (w < (k == 0? m * 0.16f : even? lo : lo2) || w > (even? hi : hi2)) return -1f;
        }
        // The runs just outside the seven need only a lower bound. Without such edges the hit
        // counts as compact.
        if (i >= 4 && i + 5 < n) {
            float gap1 = s[i - 3] - s[i - 4], gap2 = s[i + 5] - s[i + 4];
            if (gap1 < lo || gap2 < lo) return -1f;
            fullFlag = false;
            // fullFlag needs both outer runs within hi2, and the next two runs within lo to hi2.
            if (i >= 5 && i + 6 < n && gap1 <= hi2 && gap2 <= hi2) {
                float gap3 = s[i - 4] - s[i - 5], gap4 = s[i + 6] - s[i + 5];
                fullFlag = gap3 >= lo && gap3 <= hi2 && gap4 >= lo && gap4 <= hi2;
            }
        } else {
            fullFlag = false;
        }
        return m;
    }
    /**
     * Side output of centreTest, valid only until the next call. lightCentreTest never writes it,
     * so a reader must know the last test was centreTest.
     */
    private boolean fullFlag;

    /**
     * Collects bullseye centre hits from the edges of one scan line, first with dark centres
     * and then with light ones.
     */
    void scanLine(LineEdges vle, int orient, int pos) {
        // The parameter vle shadows the field: hits come from the caller's edge list, while detect
        // and findCentre work on the field.
        float[] s = vle.e;
        int n = vle.n;
        for (int i = 3; i + 4 < n && hitCount < HIT_CAP; i++) {
            if (vle.rise(i)) {
                // w0 is the centre run, wL and wR its neighbours. Each neighbour must be 0.45 to
                // 2.2 times w0 before the full test runs.
                float w0 = s[i + 1] - s[i], wL = s[i] - s[i - 1], wR = s[i + 2] - s[i + 1];
                // neighbouring runs must be of similar width to the centre run
                if (wL > w0 * 2.2f || wL < w0 * 0.45f || wR > w0 * 2.2f || wR < w0 * 0.45f) continue;
                float m = centreTest(s, n, i);
                if (m < 0) continue;
                hitOrient[hitCount] = orient;
                hitLine[hitCount] = pos;
                hitPos[hitCount] = (s[i] + s[i + 1]) / 2f;
                hitM[hitCount] = m;
                hitFull[hitCount] = fullFlag;
                hitLight[hitCount] = false; hitCount++;
                statHits++;
            }
        }
        for (int i = 3; i + 4 < n && hitCount < HIT_CAP; i++) {
            // Light centres are tried only on runs whose opening edge is not a rise, the opposite
            // of the dark pass above.
            if (vle.rise(i)) continue;
            float m = lightCentreTest(s, n, i);
            if (m < 0) continue;
            hitOrient[hitCount] = orient; hitLine[hitCount] = pos;
            hitPos[hitCount] = (s[i] + s[i + 1]) / 2f;
            hitM[hitCount] = m; hitFull[hitCount] = false; hitLight[hitCount] = true; hitCount++;
            statHits++;
        }
    }

    /** Centre test for a light centre run that spans roughly three modules; returns the module size or -1. */
    private float lightCentreTest(float[] s, int n, int i) {
        if (i < 3 || i + 4 >= n) return -1f;
        float separator = s[i + 1] - s[i];
        if (separator < 1.5f) return -1f;
        // The centre run covers about three modules, so the five runs from k = -2 to 2 span seven.
        // A 12-pixel centre with 4-pixel neighbours gives m = 28 / 7 = 4.
        float m = (s[i + 3] - s[i - 2]) / 7f;
        // The centre run must be 2.1 to 4 modules wide.
        if (m < 0.9f || m > 60f || separator < m * 2.1f || separator > m * 4f) return -1f;
        float soft = m < 2.6f? 0.9f : 1f;
        float lo = 0.42f * m * soft, hi = 1.5f * m;
        float lo2 = 0.58f * m * soft, hi2 = 1.85f * m;
        for (int k = -2; k <= 2; k++) {
            if (k == 0) continue;
            float w = s[i + k + 1] - s[i + k];
            boolean odd = (k & 1) != 0;
            // Runs k = ±1 use lo to hi, and k = ±2 use lo2 to hi2.
            if (w < (odd? lo : lo2) || w > (odd? hi : hi2)) return -1f;
        }
        // The runs beyond k = ±2 need only a lower bound.
        if (s[i - 2] - s[i - 3] < lo || s[i + 4] - s[i + 3] < lo) return -1f;
        return m;
    }

    /** Index of the centre run in {@link #vle} nearest to c, or -1 if none. */
    private int findCentre(float c, float m, float window) {
        float[] s = vle.e;
        int n = vle.n;
        int best = -1;
        // window is in modules: with m = 4 and window 1.2, a centre must lie within 4.8 pixels of
        // c.
        float bd = m * window;
        for (int i = 3; i + 4 < n; i++) {
            // Dark runs are chosen by distance alone and tested only once chosen; light runs must
            // pass their test to be chosen.
            if (!vle.rise(i)) continue;
            float d = Math.abs((s[i] + s[i + 1]) / 2f - c);
            if (d < bd) { bd = d; best = i; }
        }
        int bestL = -1; float bdL = m * window;
        for (int i = 3; i + 4 < n; i++) {
            if (vle.rise(i)) continue;
            float d = Math.abs((s[i] + s[i + 1]) / 2f - c);
            if (d < bdL && lightCentreTest(s, n, i) > 0) { bdL = d; bestL = i; }
        }
        lastLight = false;
        if (best >= 0 && centreTest(s, n, best) > 0) {
            // On equal distance the dark centre wins, provided it passed centreTest.
            if (bestL < 0 || bd <= bdL) return best;
        }
        if (bestL >= 0) { lastLight = true; return bestL; }
        return -1;
    }

    /**
     * Turns hits into candidates: each hit is re-centred by crossing scans in alternating directions,
     * then checked for round module sizes and concentric rings. Returns the number of candidates.
     */
    int detect(FrameContext fc) {
        candCount = 0; badCount = 0;
        for (int hi = 0; hi < hitCount && candCount < CAND_CAP; hi++) {
            boolean rowHit = hitOrient[hi] == 0;
            // hx and hy are the hit's x and y. Adding 0.5 moves the line index to the pixel
            // centre.
            float hx = rowHit ? hitPos[hi] : hitLine[hi] + 0.5f;
            float hy = rowHit ? hitLine[hi] + 0.5f : hitPos[hi];
            float m = hitM[hi];
            // skip hits close to an existing candidate or a rejected centre
            boolean nearCand = false;
            for (int j = 0; j < candCount && !nearCand; j++)
                nearCand = Math.abs(candX[j] - hx) < 1f + m * 1.2f && Math.abs(candY[j] - hy) < 1f + m * 1.2f;
            for (int b = 0; b < badCount && !nearCand; b++)
                nearCand = Math.abs(badX[b] - hx) < 2f + m * 1.5f && Math.abs(badY[b] - hy) < 2f + m * 1.5f;
            if (nearCand) continue;
            boolean full = hitFull[hi];
            LumaImage bi = fc.image;
            // two successful crossing scans in a row confirm the centre
            float cx = hx, cy = hy, mV = m, mH = m; int good = 0;
            for (int pass = 0; pass < 5 && good < 2; pass++) {
                // Passes alternate direction, starting across the hit's own scan line.
                boolean vert = pass % 2 == 0? !rowHit : rowHit;
                int lineI = vert? (int) cy : (int) cx;
                // A crossing line outside the image ends the passes.
                if (lineI < 0 || lineI >= (vert? bi.height : bi.width)) break;
                float spot = vert? cx : cy;
                // Scan half-width is 10 m + 6 pixels: 46 for m = 4.
                int h = (int)(m * 10 + 6);
                vle.scan(fc, vert, lineI, (int)spot - h, (int)spot + h);
                // A light hit's first crossing allows 1.7 modules, since its centre run is wider.
                int k = findCentre(spot, m, pass == 0 && hitLight[hi]? 1.7f : 1.2f);
                if (debug && Boolean.getBoolean("az.hits")) {
                    System.err.printf("  hit %d ori %d line %.0f pos %.1f m %.2f pass %d: centre run %d (scan %s line %d at %.1f)%n",
                        hi, hitOrient[hi], hitLine[hi], hitPos[hi], hitM[hi], pass, k, vert? "row" : "col", lineI, spot);
                    if (k < 0 && Boolean.getBoolean("az.edges")) {
                        StringBuilder sb = new StringBuilder("    edges");
                        for (int e = 0; e < vle.n; e++) sb.append(String.format(" %.1f%s", vle.e[e], vle.rise(e)? "r" : "f"));
                        System.err.println(sb);
                    }
                }
                if (k >= 0) {
                    float c = (vle.e[k] + vle.e[k + 1]) / 2f;
                    float mc = lastLight? lightCentreTest(vle.e, vle.n, k) : centreTest(vle.e, vle.n, k);
                    // fullFlag still holds the result of the centreTest call just above. A light
                    // centre leaves full unchanged, and once any pass sees the outer rings, full
                    // stays true.
                    if (!lastLight) full |= fullFlag;
                    if (vert) cx = c; else cy = c;
                    // mV comes from even passes and mH from odd ones.
                    if (pass % 2 == 0) mV = mc; else mH = mc;
                    good++;
                } else if (pass < 2) { good = 0; continue; } else break;
            }
            if (good < 2) continue;
            // module sizes measured in both directions must roughly agree
            float mc = (mV + mH) / 2f;
            // The two module sizes may differ by at most a factor of 1.8.
            if (mH > mV * 1.8f || mV > mH * 1.8f) continue;
            if (!ringCheck(bi, cx, cy, mc)) continue;
            candX[candCount] = cx; candY[candCount] = cy; candM[candCount] = mc;
            candFull[candCount]  = full; statCands++; candCount++;
        }
        if (debug) System.err.printf("AZTEC hits %d candidates %d%n", hitCount, candCount);
        return candCount;
    }

    /**
     * Checks for concentric rings: in at least 11 of 16 directions the sample two modules out must be
     * darker than the mean of the samples one and three modules out.
     */
    private static boolean ringCheck(LumaImage bi, float cx, float cy, float m) {
        int up = 0;
        for (int i = 0; i < 16; i++) {
            float c = FrameContext.sample(bi, cx + COS[i] * m, cy + SIN[i] * m);
            float a1 = FrameContext.sample(bi, cx + COS[i] * 2 * m, cy + SIN[i] * 2 * m);
            float a2 = FrameContext.sample(bi, cx + COS[i] * 3 * m, cy + SIN[i] * 3 * m);
            FrameContext.sample(bi, cx + COS[i] * 4 * m, cy + SIN[i] * 4 * m);
            // The ring two modules out must be at least one level darker than the mean of its
            // neighbours.
            if (a1 < (c + a2) / 2f - 1f) up++;
        }
        return up >= 11;
    }

    // Decoding.

    /** Decodes candidates not inside an already found symbol, within a limit of finder attempts. */
    void decode(FrameContext fc, boolean fast, List<Result> out) {
        if (NODEC) return;
        // tries counts finder fits handed to readSymbol, not candidates: 3 in fast mode, 12
        // otherwise.
        int limit = fast? 3 : 12, tries = 0;
        for (int ci = 0; ci < candCount && tries < limit; ci++) {
            if (fast && fc.budgetExpired()) break;
            boolean dup = false;
            for (int f = 0; f < found.size() && !dup; f++)
                dup = FrameContext.inQuad(found.get(f), 0, candX[ci], candY[ci], 2f);
            if (dup) continue;
            // triesLeft must be set before tryCandidate, which stops once its usedTries reaches
            // it.
            triesLeft = limit - tries;
            Result r = tryCandidate(fc, candX[ci], candY[ci], candM[ci], candFull[ci]);
            tries += usedTries;
            if (r != null) { out.add(r); statReads++; found.add(r.corners); }
        }
    }

    private static boolean rejectLog(String what) {
        if (debug) System.err.println("AZTEC reject: " + what);
        return false;
    }

    /** Attempts still allowed for the current candidate, and attempts it used. */
    private int triesLeft, usedTries;

    private Result tryCandidate(FrameContext fc, float cx, float cy, float m, boolean full) {
        LumaImage bi = fc.image;
        usedTries = 0;
        if (debug) System.err.printf("AZTEC cand (%.1f,%.1f) m %.2f full? %b%n", cx, cy, m, full);
        // Levels: the dark level is the mean of the centre and the ring 2.2 modules out,
        // the light level the ring one module out.
        float inner = 0f; int ni = 0;
        // The centre level comes from a 3 × 3 grid a quarter module apart, so all nine samples
        // stay inside the centre module.
        float q = 0.25f * m;
        for (int j = -1; j <= 1; j++)
            for (int i = -1; i <= 1; i++) { inner += FrameContext.sampleCubic(bi, cx + i * q, cy + q * j); ni++; }
        inner /= ni;
        float ring1 = 0f; int nr = 0;
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8;
            ring1 += FrameContext.sampleCubic(bi, cx + (float) Math.cos(a) * m, cy + (float) Math.sin(a) * m);
            nr++;
        }
        ring1 /= nr;
        float outer = 0f;
        for (int i = 0; i < 16; i++) {
            double a = i * Math.PI / 8;
            outer += FrameContext.sampleCubic(bi, cx + (float) Math.cos(a) * 2.2f * m, cy + (float) Math.sin(a) * 2.2f * m);
        }
        outer /= 16;
        // mid averages the centre and the ring 2.2 modules out, both expected dark. mid, not
        // inner, becomes dkLevel.
        float mid = (inner + outer) / 2f;
        // The light ring must be at least 28 levels above the dark mean.
        if (ring1 - mid < 28) {
            rejectLog("contrast " + (ring1 - mid));
            return null;
        }
        dkLevel = mid; ltLevel = ring1;
        // try the detected bullseye type first, then the other one
        for (int pass = 0; pass < 2; pass++) {
            boolean f = pass == 0? full : !full;
            float[] corners = finderCorners(fc, cx, cy, m, f);
            // A failed finder fit costs no attempt; only fits handed to readSymbol count.
            if (corners == null) continue;
            usedTries++; statTries++;
            Result r = readSymbol(fc, corners, f, m);
            if (r != null) return r;
            // Stop once the candidate has used the attempts decode allowed it.
            if (usedTries >= triesLeft) return null;
        }
        return null;
    }

    /**
     * Finds the four corners of the bullseye's outer square: rays from the centre locate the last ring
     * edge, lines are fitted to those points by consensus, and the quad is checked for shape and size.
     * Returns the corners as x,y pairs in counter-clockwise image order, or null.
     */
    private float[] finderCorners(FrameContext fc, float cx, float cy, float m, boolean full) {
        LumaImage bi = fc.image;
        int N = nCross(full);
        float thr = (dkLevel + ltLevel) / 2f;
        // hysteresis so that noise near the threshold does not count as a ring edge
        float swing = (ltLevel - dkLevel) * 0.18f;
        // Ray length limit: with m = 4 and a full bullseye (N = 6), rays stop at 4 × 7.2 × 1.5 + 3
        // = 46.2 pixels.
        float maxRho = m * (N + 1.2f) * 1.5f + 3f;
        float sector[] = new float[N];
        // The step is a fifth of a module, held between 0.2 and 0.5 pixels: m = 1.5 gives 0.3, and
        // m = 4 is capped at 0.5.
        float step = Math.max(0.2f, Math.min(0.5f, m * 0.2f));
        int okRays = 0;
        for (int r = 0; r < RAY_COUNT; r++) {
            double ang = r * 2 * Math.PI / RAY_COUNT;
            float ux = (float)Math.cos(ang), uy = (float)Math.sin(ang);
            float prev = FrameContext.sampleCubic(bi, cx, cy);
            float dist = step, prevRho = 0f;
            int found = 0;
            // interpolated distance of the last threshold crossing
            float swingFix = 0f;
            // The scan assumes a dark centre, so the first edge counted is a rise above thr +
            // swing.
            boolean below = true;
            while (dist <= maxRho) {
                float s = FrameContext.sampleCubic(bi, cx + ux * dist, cy + uy * dist);
                boolean nowBelow = s < thr;
                // swingFix follows the latest plain threshold crossing, interpolated between the
                // previous and current sample. It is stored only once the signal leaves the
                // hysteresis band, so a crossing that falls back is overwritten by the next one.
                if (nowBelow != (prev < thr)) swingFix = prevRho + (thr - prev) * step / (s - prev);
                if (below ? s > thr + swing : s < thr - swing) {
                    below = !below;
                    sector[found] = swingFix;
                    if (++found == N) break;
                }
                prev = s; prevRho = dist; dist += step;
            }
            if (found < N) { rho[r] = -1; continue; }
            // ring edges must be evenly spaced, with the first about half a spacing out
            float sum = 0f, spMin = 1e9f, spMax = 0f;
            for (int i = 1; i < N; i++) {
                float gap = sector[i] - sector[i - 1];
                sum += gap; spMin = Math.min(spMin, gap); spMax = Math.max(spMax, gap);
            }
            float sp = sum / (N - 1);
            if (debug && Boolean.getBoolean("az.rays") && r % 9 == 0)
                System.err.printf("  ray %d: %s m %.2f%n", r, Arrays.toString(Arrays.copyOf(sector, N)), m);
            // Every gap must lie within 0.15 + sp/2 of the mean spacing; with sp = 4, between 1.85
            // and 6.15.
            if (spMax - sp > 0.15f + sp * 0.5f || sp - spMin > 0.15f + sp * 0.5f) { rho[r] = -1; continue; }
            // The first edge must lie between -0.4 and sp + 0.4 pixels; with sp = 4, that is -0.4
            // to 4.4.
            if (Math.abs(sector[0] - sp * 0.5f) > sp * 0.5f + 0.4f) { rho[r] = -1; continue; }
            // The last stored crossing is the outermost ring edge, which lies on a side of the
            // finder square.
            rho[r] = swingFix;
            ptX[r] = cx + ux * swingFix; ptY[r] = cy + uy * swingFix;
            okRays++;
        }
        // At least a third of the 72 rays (24) must pass the spacing tests.
        if (okRays < 24) {
            rejectLog("rays " + okRays);
            return null;
        }
        final float side2 = m * 0.2f + 0.2f;   // inlier distance from a side line
        boolean[] live = new boolean[RAY_COUNT];
        for (int i = 0; i < RAY_COUNT; i++) live[i] = rho[i] >= 0;
        float[][] line = new float[4][4];   // point x, point y, direction x, direction y
        float sideErr = 0f;
        for (int L = 0; L < 4; L++) {
            // the pair of points whose line has the most inliers defines the next side
            int best = 0, bi2 = -1, bj = -1;
            // Up to 2556 pairs are tried, each counting inliers over all 72 rays.
            for (int i = 0; i < RAY_COUNT; i++) for (int j = i + 1; j < RAY_COUNT; j++) {
                if (!live[i] || !live[j]) continue;
                float dx = ptX[j] - ptX[i], dy = ptY[j] - ptY[i];
                float len = (float)Math.hypot(dx, dy);
                // Pairs closer than one module give an unstable direction.
                if (len < 1f * m) continue;
                float ex = dx / len, ey = dy / len;
                int in = 0;
                for (int k = 0; k < RAY_COUNT; k++)
                    if (live[k] && Math.abs((ptX[k] - ptX[i]) * -ey + (ptY[k] - ptY[i]) * ex) <= side2) in++;
                if (in > best) { best = in; bi2 = i; bj = j; }
            }
            if (best < 5) {
                rejectLog("side " + L + " support " + best);
                return null;
            }
            // total least squares refit of the inliers
            float dx = ptX[bj] - ptX[bi2], dy = ptY[bj] - ptY[bi2];
            float len = (float)Math.hypot(dx, dy);
            float ex = dx / len, ey = dy / len;
            double cx0 = 0, cy0 = 0; int n0 = 0;
            for (int k = 0; k < RAY_COUNT; k++)
                if (live[k] && Math.abs((ptX[k] - ptX[bi2]) * -ey + (ptY[k] - ptY[bi2]) * ex) <= side2) {
                    cx0 += ptX[k]; cy0 += ptY[k]; n0++;
                }
            cx0 /= n0; cy0 /= n0;
            double sxx = 0, sxy = 0, syy = 0;
            for (int k = 0; k < RAY_COUNT; k++)
                if (live[k] && Math.abs((ptX[k] - ptX[bi2]) * -ey + (ptY[k] - ptY[bi2]) * ex) <= side2) {
                    double ox = ptX[k] - cx0, oy = ptY[k] - cy0;
                    sxx += ox * ox; sxy += ox * oy; syy += oy * oy;
                }
            // This is the direction of greatest spread of the inliers, i.e. the total least
            // squares line through their centroid.
            double ang = 0.5 * Math.atan2(2 * sxy, sxx - syy);
            float dirX = (float)Math.cos(ang), dirY = (float)Math.sin(ang);
            // RMS distance of the inliers from the fitted line; inliers are used up
            double scatter = 0;
            for (int k = 0; k < RAY_COUNT; k++)
                if (live[k] && Math.abs((ptX[k] - ptX[bi2]) * -ey + (ptY[k] - ptY[bi2]) * ex) <= side2) {
                    double off = (ptX[k] - cx0) * -dirY + (ptY[k] - cy0) * dirX;
                    scatter += off * off;
                    // Removing the inliers makes each later side come from other points. The sides
                    // are therefore found in order of support, not in order around the square.
                    live[k] = false;
                }
            // sideErr keeps the worst side. The limit 0.3 + 0.3 m is 1.5 pixels for m = 4.
            sideErr = Math.max(sideErr, (float)Math.sqrt(scatter / n0));
            line[L][0] = (float)cx0; line[L][1] = (float)cy0; line[L][2] = dirX; line[L][3] = dirY;
        }
        if (sideErr > 0.3f + 0.3f * m) {
            rejectLog("side scatter " + sideErr + " m " + m);
            return null;
        }
        // order the sides by the angle of their outward normal
        float[] ang = new float[4];
        for (int L = 0; L < 4; L++) {
            float nx = -line[L][3], ny = line[L][2];   // outward: away from finder centre
            if ((line[L][0] - cx) * nx + (line[L][1] - cy) * ny < 0) { nx = -nx; ny = -ny; }
            ang[L] = (float)Math.atan2(ny, nx);
        }
        Integer[] ord = {0, 1, 2, 3};
        // After sorting by outward normal, neighbours in ord are adjacent sides, so corner L is
        // where side L meets side L + 1.
        Arrays.sort(ord, (a, b) -> Float.compare(ang[a], ang[b]));
        float[][] lineO = new float[4][];
        float[] angO = new float[4];
        for (int i = 0; i < 4; i++) { lineO[i] = line[ord[i]]; angO[i] = ang[ord[i]]; }
        for (int L = 0; L < 4; L++) {
            float span = angO[(L + 1) % 4] - angO[L];
            if (span < 0) span += (float)Math.PI * 2;
            // Adjacent normals should be about π/2 apart; spreads under 0.5 or over 2.6 radians
            // (about 29° to 149°) are rejected.
            if (span < 0.5f || span > 2.6f) {
                rejectLog("side spread " + span);
                return null;
            }
        }
        float[] corner = new float[8];
        for (int L = 0; L < 4; L++) {
            float[] l1 = lineO[L], l2 = lineO[(L + 1) % 4];
            // With unit directions, det is the sine of the angle between the sides; 0.2 is about
            // 11.5 degrees.
            float det = l1[2] * l2[3] - l1[3] * l2[2];
            if (Math.abs(det) < 0.2f) {   // near parallel: the corner would be far away
                rejectLog("parallel sides");
                return null;
            }
            // t is the distance along l1 from its point to the intersection with l2.
            float t = (((l2[0] - l1[0]) * l2[3] - (l2[1] - l1[1]) * l2[2]) / det);
            corner[L * 2] = l1[0] + t * l1[2];
            corner[L * 2 + 1] = l1[1] + t * l1[3];
        }
        // the quad must be convex and of the expected area (shoelace formula)
        float area = 0;
        int sign = 0;
        for (int L = 0; L < 4; L++) {
            int L2 = (L + 1) % 4, L3 = (L + 2) % 4;
            float cross = (corner[L2 * 2] - corner[L * 2]) * (corner[L3 * 2 + 1] - corner[L2 * 2 + 1])
                        - (corner[L2 * 2 + 1] - corner[L * 2 + 1]) * (corner[L3 * 2] - corner[L2 * 2]);
            // A zero cross product counts as negative.
            int s = cross > 0 ? 1 : -1;
            if (sign == 0) sign = s;
            else if (s != sign) {
                rejectLog("not convex");
                return null;
            }
            area += corner[L * 2] * corner[L2 * 2 + 1] - corner[L2 * 2] * corner[L * 2 + 1];
        }
        area = Math.abs(area) / 2;
        // 11 modules for full, 7 for compact. For m = 4 and a full bullseye, minA is 44² = 1936,
        // so areas from about 581 to 6776 pass.
        float span = (full? 5.5f : 3.5f) * 2f * m;   // nominal side length of the finder square
        float minA = span * span;
        if (area < 0.3f * minA || area > 3.5f * minA) {
            rejectLog("area " + area + " vs " + minA);
            return null;
        }
        if (sign < 0) {   // reverse clockwise order
            float[] rev = new float[8];
            for (int L = 0; L < 4; L++) { rev[L * 2] = corner[(3 - L) * 2]; rev[L * 2 + 1] = corner[(3 - L) * 2 + 1]; }
            corner = rev;
        }
        return corner;
    }

    /** Number of ring edges crossed from the centre to the outer square. */
    private int nCross(boolean full) { return full? 6 : 4; }

    // Homography and mode message.

    /** Solves the homography (h[8] = 1) that maps the four points (sx, sy) to (dx, dy). */
    static float[] homography(float[] sx, float[] sy, float[] dx, float[] dy) {
        double[][] a = new double[8][9];
        for (int i = 0; i < 4; i++) {
            // Each correspondence gives two rows of the linear system; fixing h[8] = 1 leaves
            // eight unknowns.
            a[i * 2] = new double[]{sx[i], sy[i], 1, 0, 0, 0, -sx[i] * dx[i], -sy[i] * dx[i], dx[i]};
            a[i * 2 + 1] = new double[]{0, 0, 0, sx[i], sy[i], 1, -sx[i] * dy[i], -sy[i] * dy[i], dy[i]};
        }
        double[] x = solve(a, 8);
        if (x == null) return null;
        float[] h = new float[9];
        for (int i = 0; i < 8; i++) h[i] = (float)x[i];
        h[8] = 1;
        return h;
    }

    /** Gaussian elimination with partial pivoting on the augmented n × (n+1) matrix; null if singular. */
    static double[] solve(double[][] a, int n) {
        // Works in place: rows of a are swapped and reduced, so callers pass a fresh matrix.
        // Pivots below 1e-12 in magnitude count as singular.
        for (int col = 0; col < n; col++) {
            int pr = col;
            for (int r = col + 1; r < n; r++) if (Math.abs(a[r][col]) > Math.abs(a[pr][col])) pr = r;
            if (Math.abs(a[pr][col]) < 1e-12) return null;
            double[] t = a[col]; a[col] = a[pr]; a[pr] = t;
            for (int r = col + 1; r < n; r++) {
                double f = a[r][col] / a[col][col];
                if (f == 0) continue;
                for (int c = col; c <= n; c++) a[r][c] -= f * a[col][c];
            }
        }
        double[] x = new double[n];
        for (int r = n - 1; r >= 0; r--) {
            double s = a[r][n];
            for (int c = r + 1; c < n; c++) s -= a[r][c] * x[c];
            x[r] = s / a[r][r];
        }
        return x;
    }

    private static float mapX(float[] h, float x, float y) { return (h[0] * x + h[1] * y + h[2]) / (h[6] * x + h[7] * y + 1); }
    private static float mapY(float[] h, float x, float y) { return (h[3] * x + h[4] * y + h[5]) / (h[6] * x + h[7] * y + 1); }

    /** Luminance of a module: the centre sample counted twice plus four side taps, averaged. */
    private static float moduleLum(LumaImage bi, float[] h, float xm, float ym) {
        // The centre tap has weight 2 of 6; the side taps sit 0.28 module away in canonical
        // coordinates.
        float u = mapX(h, xm, ym), v = mapY(h, xm, ym), o = SAMPLE_OFFSET;
        return (FrameContext.sampleCubic(bi, u, v) * 2 + FrameContext.sampleCubic(bi, mapX(h, xm + o, ym), mapY(h, xm + o, ym))
            + FrameContext.sampleCubic(bi, mapX(h, xm - o, ym), mapY(h, xm - o, ym))
            + FrameContext.sampleCubic(bi, mapX(h, xm, ym + o), mapY(h, xm, ym + o))
            + FrameContext.sampleCubic(bi, mapX(h, xm, ym - o), mapY(h, xm, ym - o))) / 6;
    }

    // Read.

    /**
     * Reads a symbol from the finder corners: finds the rotation and mode message, then samples and decodes
     * the matrix, refining the homography between attempts.
     */
    private Result readSymbol(FrameContext fc, float[] c0, boolean full, float m) {
        LumaImage bi = fc.image;
        float hw = full? 5.5f : 3.5f;
        // Canonical coordinates have the bullseye centre at the origin and one unit per module.
        // The finder corners sit at ±hw: 5.5 for full, 3.5 for compact.
        float[] sx = {-hw, hw, hw, -hw}, sy = {-hw, -hw, hw, hw};
        float dkThr = (dkLevel + ltLevel) / 2f;
        int[][] seg = AztecCore.modeRing(!full), orient = AztecCore.orientation(!full);
        boolean compact = !full;
        int modeBits = compact? 7 : 10;
        // cornerX holds the x coordinates and cornerY the y coordinates of the four
        // corners in c0.
        float[] cornerX = {c0[0], c0[2], c0[4], c0[6]}, cornerY = {c0[1], c0[3], c0[5], c0[7]};
        float[] h0 = homography(sx, sy, cornerX, cornerY);
        if (h0 == null) return null;
        float[] h = null;
        int[] mode = null;
        int bestScore = 99;   // best score: orientation mismatches plus twice the mode message corrections
        // stage 0: plain fit; stage 1: bullseye registration; stage 2: small shifts and zooms
        search: for (int stage = 0; stage < 3 && h == null; stage++) {
            float[] base;
            if (stage == 1) {
                base = refineBullseye(fc, h0, compact);
                // If registration fails, stage 1 is skipped and stage 2 perturbs h0 instead.
                if (base == null) continue;
            } else base = h0;
            // Stage 2 tries 3 zooms × 5 × 5 shifts, each in four rotations: 300 readings.
            float[] shifts = stage < 2? new float[]{0} : new float[]{-0.3f, 0, 0.3f, -0.6f, 0.6f};
            float[] zooms = stage < 2? new float[]{1f} : new float[]{1.0f, 0.94f, 1.06f};
            for (float z : zooms)
            for (float dx : shifts)
            for (float dy : shifts) {
                float[] hc = stage < 2? base : perturb(base, dx, dy, z);
                for (int rot = 0; rot < 4; rot++) {
                    float[] hr = rotateH(hc, rot);
                    int mismatches = 0;
                    for (int[] probe : orient)
                        if ((moduleLum(bi, hr, probe[0], probe[1]) < dkThr ? 1 : 0) != probe[2]) mismatches++;
                    // More than three orientation mismatches reject this rotation.
                    if (mismatches > 3) continue;
                    int[] b = new int[modeBits];
                    for (int i = 0; i < seg.length; i++) {
                        float t = moduleLum(bi, hr, seg[i][0], seg[i][1]);
                        // Four consecutive ring samples form one mode word, so seg may hold at
                        // most 4 × modeBits entries. A dark module gives bit 1.
                        b[i / 4] = (b[i / 4] << 1) | (t < dkThr? 1 : 0);
                    }
                    int[] f = AztecCore.modeMessage(b, compact);
                    if (f == null) continue;
                    int error = f[2];
                    int score = mismatches + error * 2;
                    // Only a strictly lower score replaces the kept reading, so on a tie the
                    // earlier one stays.
                    if (score >= bestScore) continue;
                    bestScore = score; h = hr; mode = f;
                }
                // A score of 0 or 1 (at most one orientation mismatch and no corrections) ends the
                // search early.
                if (h != null && bestScore <= 1) break search;
            }
        }
        String W = full? "full" : "compact";
        if (h == null) {
            rejectLog("mode message (" + W + ")");
            return null;
        }
        // mode holds the layer count, the number of data words and the corrections made.
        int layers = mode[0], k = mode[1], dim = AztecCore.matrixSize(compact, layers);
        if (debug) System.err.printf("AZTEC mode: %s layers %d data words %d (rs errors %d) size %d at (%.1f,%.1f) m %.2f%n",
            compact? "compact" : "full", layers, k, mode[2], dim, c0[0], c0[1], m);
        int maxWords = AztecCore.wordSize(layers);
        // Data capacity in bits divided by the word size. A compact symbol of 2 layers holds (88 +
        // 32) × 2 = 240 bits. k must be at least 1 and below the resulting word count.
        maxWords = ((compact? 88 : 112) + 16 * layers) * layers / maxWords;
        if (k >= maxWords || k < 1) {
            rejectLog("data words " + k + " of " + maxWords);
            return null;
        }

        // attempt 0 uses the mode homography; 1 refines on the known structure; 2 on confident modules
        int total = dim * dim;
        boolean[] bit = new boolean[total];
        float[] conf = new float[total];
        AztecCore.Decoded dec = null;
        for (int it = 0; it < 3 && dec == null; it++) {
            if (it > 0) {
                // The budget is checked only before refinements, so the first attempt always runs.
                if (fc.budgetExpired()) break;
                float[] h2;
                if (it == 1)
                    h2 = full? alignGrid(fc, trackedOr(fc, h, dim, c0, hw), dim)
                        : refineKnown(fc, h, compact, layers, dim, mode, seg, orient);
                else h2 = refineDecision(fc, h, dim, bit, conf);
                // A failed refinement skips this attempt, leaving h and the previous samples as
                // they were.
                if (h2 == null) continue;
                h = h2;
            }
            sampleMatrix(fc, h, dim, bit, conf);
            dec = AztecCore.decodeLayers(bit, conf, dim, compact, layers, k);
            if (debug) System.err.println("AZTEC attempt " + it + (dec == null? " failed" : " ok")
                + (full? String.format(" grid mismatch %.3f", gridMismatch(bit, dim)) : ""));
        }
        if (dec == null) return null;
        float D = dim / 2f + 0.5f;   // half the matrix size, to the outer module edges
        float[] out = {mapX(h, -D, -D), mapY(h, -D, -D),
            mapX(h, D, -D), mapY(h, D, -D), mapX(h, D, D), mapY(h, D, D),
            mapX(h, -D, D), mapY(h, -D, D)};
        // Confidence drops 4 per corrected word, to no less than 60: 3 corrections give 88.
        return new Result("AZTEC", dec.text, dec.raw, out, 100 - Math.min(40, dec.corrected * 4));
    }

    // Homography refinement.

    /** Shifts the canonical origin by (dx, dy) and scales canonical coordinates by z. */
    static float[] perturb(float[] h, float dx, float dy, float z) {
        // h' = h * [z 0 dx; 0 z dy; 0 0 1], rescaled so that h'[8] = 1.
        float w = h[6] * dx + h[7] * dy + 1;
        return new float[]{z * h[0] / w, z * h[1] / w, (h[0] * dx + h[1] * dy + h[2]) / w,
            z * h[3] / w, z * h[4] / w, (h[3] * dx + h[4] * dy + h[5]) / w,
            h[6] * z / w, h[7] * z / w, 1};
    }

    private float[] trackedOr(FrameContext fc, float[] h, int dim, float[] c0, float hw) {
        float[] track = trackAxes(fc, h, dim, c0, hw);
        return track != null? track : h;
    }

    /** Rotates the canonical coordinates of h by {@code r} quarter turns. */
    static float[] rotateH(float[] h, int r) {
        float[] o = h.clone();
        for (int i = 0; i < r; i++) {
            float t;
            // One turn evaluates the previous map at (-y, x), so four turns restore h. The input
            // array is not changed.
            t = o[0]; o[0] = o[1]; o[1] = -t; t = o[3]; o[3] = o[4]; o[4] = -t; t = o[6]; o[6] = o[7]; o[7] = -t;
        }
        return o;
    }

    /** Registers h on the bullseye rings alone (even rings dark). */
    private float[] refineBullseye(FrameContext fc, float[] h, boolean compact) {
        // The model is 9 × 9 modules (compact) or 13 × 13 (full), dark where the ring index
        // max(|x|, |y|) is even, so the centre is dark.
        int rad = compact? 4 : 6;
        int n = (2 * rad + 1) * (2 * rad + 1);
        float[] gx = new float[n], gy = new float[n], w = new float[n];
        boolean[] dark = new boolean[n];
        int i = 0;
        for (int y = -rad; y <= rad; y++)
            for (int x = -rad; x <= rad; x++) {
                int ring = Math.max(Math.abs(x), Math.abs(y));
                gx[i] = x; gy[i] = y;
                dark[i] = (ring % 2 == 0);
                w[i] = 1f; i++;
            }
        // Six iterations over the first six entries; the perspective terms h[6] and h[7] stay
        // fixed.
        return register(fc, h, gx, gy, dark, w, n, 6, 6);
    }

    /**
     * Fraction of reference grid modules (alternating lines every 16 modules, outside the centre)
     * that were sampled with the wrong colour.
     */
    static float gridMismatch(boolean[] bit, int dim) {
        int half = dim / 2, bad = 0, tot = 0;
        for (int g = 0; g * 16 <= half; g++)
        for (int s = -1; s <= 1; s += 2) {
            int line = s * 16 * g;
            // The centre line is visited only once.
            if (g == 0 && s > 0) continue;
            for (int t = -half; t <= half; t++) {
                // Modules within 8 of the centre on either axis are skipped. The centre lines
                // therefore add nothing, and only lines at ±16, ±32, … count. A symbol with half
                // below 16 gives 0.
                if (Math.abs(t) <= 8 || Math.abs(line) <= 8) continue;
                // Along a reference line modules alternate, dark at even offsets.
                boolean dark = (t & 1) == 0;
                if (bit[(line + half) * dim + t + half] != dark) bad++;
                if (bit[(t + half) * dim + line + half] != dark) bad++;
                tot += 2;
            }
        }
        return tot == 0? 0 : (float)bad / tot;
    }

    /**
     * Samples every module against the local threshold grid, clamped to the middle 40% between the
     * candidate's levels; conf is the distance from the threshold relative to half the contrast.
     */
    private void sampleMatrix(FrameContext fc, float[] h, int dim, boolean[] bit, float[] conf) {
        LumaImage bi = fc.image;
        byte[] grid = fc.thresholdGrid(); int gw = fc.gridW;
        // The local threshold is clamped to the middle 40% of the contrast: with levels 60 and
        // 200, to 102..158.
        float span = ltLevel - dkLevel, lim = dkLevel + span * 0.30f, lim2 = ltLevel - span * 0.30f;
        int half = dim / 2;
        for (int y = 0; y < dim; y++)
            for (int x = 0; x < dim; x++) {
                float lum = moduleLum(bi, h, x - half, y - half);
                // threshold grid cells are 8 × 8 pixels
                float t = grid[Math.min((int)Math.max(0, Math.min(bi.height - 1, mapY(h, x - half, y - half))) >> 3, fc.gridH - 1) * gw
                    + Math.min((int)Math.max(0, Math.min(bi.width - 1, mapX(h, x - half, y - half))) >> 3, gw - 1)] & 0xff;
                t = Math.max(lim, Math.min(lim2, t));
                bit[y * dim + x] = lum < t;
                // conf reaches 1 at half the contrast from the threshold: 70 levels with those
                // numbers.
                conf[y * dim + x] = Math.min(1f, Math.abs(lum - t) / (span * 0.5f));
            }
    }

    /** Copy of p with p[idx] increased by delta. */
    private static float[] withParam(float[] p, int idx, float delta) {
        float[] out = p.clone();
        out[idx] += delta;
        return out;
    }

    /**
     * Levenberg-Marquardt fit of the first {@code params} homography entries so that the known modules
     * (gx, gy) sample at their expected dark or light level, with a numerical Jacobian.
     * Returns null when h is degenerate.
     */
    private float[] register(FrameContext fc, float[] h, float[] gx, float[] gy, boolean[] dark, float[] w, int n, int maxIters, int params) {
        LumaImage bi = fc.image;
        float span = ltLevel - dkLevel;
        // finite difference steps scale with the module size in pixels
        float mscale = (float)Math.sqrt(Math.abs(h[0] * h[4] - h[1] * h[3]));
        if (mscale > 0.3f) {
            float e0 = 0.004f * mscale, e1 = 0.01f * mscale;
            // Steps are 0.4% of the scale for the linear terms, 1% for the translations, and a
            // fixed 0.0004 for the perspective terms.
            float[] eps = {e0, e0, e1, e0, e0, e1, 0.0004f, 0.0004f};
            float[] p = h.clone();
            float[] r = new float[n * 5], r2 = new float[n * 5];
            float[][] J = new float[8][n * 5];
            residuals(bi, p, gx, gy, dark, w, n, span, r);
            double mse = dot(r, n * 5);
            double damp = 1e-3;
            for (int iter = 0; iter < maxIters; iter++) {
                // Only the first params entries vary: 6 keeps the perspective terms fixed, 8 frees
                // them. h[8] is never changed.
                for (int k = 0; k < params; k++) {
                    residuals(bi, withParam(p, k, eps[k]), gx, gy, dark, w, n, span, r2);
                    for (int t = 0; t < r.length; t++) J[k][t] = (r2[t] - r[t]) / eps[k];
                }
                // normal equations JtJ step = -Jt r
                double[][] a = new double[params][params + 1];
                for (int i = 0; i < params; i++) {
                    for (int j = i; j < params; j++) {
                        double s = 0;
                        for (int t = 0; t < r.length; t++) s += J[i][t] * J[j][t];
                        a[i][j] = a[j][i] = s;
                    }
                    double s = 0;
                    for (int t = 0; t < r.length; t++) s += J[i][t] * r[t];
                    a[i][params] = -s;
                }
                boolean accepted = false;
                for (int tries = 0; tries < 4 && !accepted; tries++) {
                    double[][] m = new double[params][params + 1];
                    // Marquardt damping scales the diagonal by 1 + damp. The tiny term keeps zero
                    // diagonals solvable.
                    for (int i = 0; i < params; i++) { m[i] = a[i].clone(); m[i][i] += (a[i][i] + 1e-9) * damp; }
                    double[] step = solve(m, params);
                    if (step == null) { damp *= 10; continue; }
                    float[] trial = p.clone();
                    for (int i = 0; i < params; i++) trial[i] += (float) step[i];
                    residuals(bi, trial, gx, gy, dark, w, n, span, r2);
                    double m2 = dot(r2, n * 5);
                    if (m2 < mse) {
                        // A better step relaxes damping by 0.3, floored at 1e-6; a worse one
                        // raises it eightfold. After four rejected tries the fit stops with the
                        // best parameters so far.
                        p = trial; mse = m2; damp = Math.max(1e-6, damp * 0.3);
                        System.arraycopy(r2, 0, r, 0, r.length);
                        accepted = true;
                    } else damp *= 8;
                }
                if (!accepted) break;
            }
            // When no step is accepted, the result is a copy of h.
            return p;
        }
        return null;
    }

    /** Sum of squares of the first n values. */
    private static double dot(float[] v, int n) {
        double s = 0;
        for (int i = 0; i < n; i++) {
            float f = v[i];
            s += (double) f * f;
        }
        return s;
    }

    /**
     * Five residuals per module (centre and four side taps): sampled level minus the expected
     * dark or light level, weighted by w and normalised by the contrast.
     */
    private void residuals(LumaImage bi, float[] h, float[] gx, float[] gy, boolean[] dark, float[] w, int n, float span, float[] r) {
        int t = 0;
        for (int i = 0; i < n; i++) {
            float target = dark[i] ? dkLevel : ltLevel;
            // Dividing by the contrast makes residuals comparable between images. A weight of 0
            // removes the module.
            float scale = w[i] / span;
            r[t++] = (FrameContext.sample(bi, mapX(h, gx[i], gy[i]), mapY(h, gx[i], gy[i])) - target) * scale;
            r[t++] = (FrameContext.sample(bi, mapX(h, gx[i] + SAMPLE_OFFSET, gy[i]),
                mapY(h, gx[i] + SAMPLE_OFFSET, gy[i])) - target) * scale;
            r[t++] = (FrameContext.sample(bi, mapX(h, gx[i] - SAMPLE_OFFSET, gy[i]),
                mapY(h, gx[i] - SAMPLE_OFFSET, gy[i])) - target) * scale;
            r[t++] = (FrameContext.sample(bi, mapX(h, gx[i], gy[i] + SAMPLE_OFFSET),
                mapY(h, gx[i], gy[i] + SAMPLE_OFFSET)) - target) * scale;
            r[t++] = (FrameContext.sample(bi, mapX(h, gx[i], gy[i] - SAMPLE_OFFSET),
                mapY(h, gx[i], gy[i] - SAMPLE_OFFSET)) - target) * scale;
        }
    }

    /**
     * Walks outward along the four reference grid axes from the bullseye, locating each module edge
     * and adapting the step, then refits the homography to the tracked points and the finder corners.
     * Returns null for small symbols or when too few edges were found.
     */
    private float[] trackAxes(FrameContext fc, float[] h, int dim, float[] c0, float hw) {
        LumaImage bi = fc.image;
        int half = dim / 2;
        // Symbols with fewer than 14 modules per half-side return null, and trackedOr then keeps
        // h.
        if (half < 14) return null;
        float thr = (dkLevel + ltLevel) / 2f;
        int maxPts = half * 4 + 16;
        float[] pu = new float[maxPts], pv = new float[maxPts], px = new float[maxPts], py = new float[maxPts];
        int found = 0;
        for (int arm = 0; arm < 4; arm++) {
            // Even arms run in the positive direction; arms 0 and 1 follow x, arms 2 and 3 follow
            // y.
            int sgn = (arm & 1) == 0 ? 1 : -1;
            boolean horiz = arm < 2;
            // start at the edge 7.5 modules out; (tx, ty) is one module along the axis, (nx, ny) across it
            float base = sgn * 7.5f, lead = sgn * 8.5f;
            float ax = horiz ? mapX(h, base, 0) : mapX(h, 0, base), ay = horiz ? mapY(h, base, 0) : mapY(h, 0, base);
            float cx = horiz ? mapX(h, lead, 0) : mapX(h, 0, lead), cy = horiz ? mapY(h, lead, 0) : mapY(h, 0, lead);
            float ex = horiz ? mapX(h, base, 1) : mapX(h, 1, base), ey = horiz ? mapY(h, base, 1) : mapY(h, 1, base);
            float nx = ex - ax, ny = ey - ay;
            float tx = cx - ax, ty = cy - ay;
            float[] slope = new float[3];
            int fails = 0;
            // Up to three misses in a row are bridged by stepping along the prediction; a fourth
            // ends the arm.
            for (int k = 8; k <= half && fails < 4; k++) {
                float sx = ax + tx, sy = ay + ty;   // predicted next edge
                // search ±0.7 modules around the prediction for the crossing nearest to it
                float tNear = Float.NaN, tAbs = 1e9f;
                float prevV = 0, prevT = 0;
                // Modules on a reference axis alternate, so the expected crossing direction
                // alternates with k.
                boolean lastDark = (k & 1) == 0;
                for (int s = -7; s <= 7; s++) {
                    float t = s * 0.1f;
                    float v = 0;
                    for (int o = -1; o <= 1; o++) {
                        float off = o * .18f;
                        // Each sample averages three taps 0.18 module apart across the axis.
                        v += FrameContext.sampleCubic(bi, t * tx + sx + off * nx, sy + t * ty + off * ny);
                    }
                    v /= 3;
                    if (s > -7 && (lastDark ? prevV < thr && v >= thr : prevV > thr && v <= thr)) {
                        float tc = prevT + (thr - prevV) * 0.1f / (v - prevV);
                        if (Math.abs(tc) < tAbs) { tAbs = Math.abs(tc); tNear = tc; }
                    }
                    prevV = v; prevT = t;
                }
                if (Float.isNaN(tNear)) { fails++; ax = sx; ay = sy; continue; }
                float qx = sx + tNear * tx, qy = sy + tNear * ty;
                if (found < maxPts) {
                    // The point is the edge between modules k and k + 1, at canonical k + 0.5
                    // along the arm.
                    pu[found] = horiz ? (k + .5f) * sgn : 0; pv[found] = horiz ? 0 : (k + .5f) * sgn;
                    px[found] = qx; py[found] = qy; found++;
                }
                // smooth the step towards the measured module spacing
                tx = tx * 0.6f + (qx - ax) * 0.4f;
                ty = ty * 0.6f + (qy - ay) * 0.4f;
                // across the module just passed, compare darkness at three offsets to correct sideways drift
                float mx = (ax + qx) * 0.5f, my = (ay + qy) * 0.5f;
                float dir = lastDark ? 1f : -1f;
                for (int o = 0; o < 3; o++) {
                    float off = (o - 1) * 0.3f;
                    float w = FrameContext.sampleCubic(bi, mx + off * nx, my + off * ny);
                    slope[o] = slope[o] * 0.7f + (thr - w) * dir;
                }
                // Every fourth module, a side tap leading the centre by more than 15 levels moves
                // the point 0.15 module that way and clears the history.
                if ((k & 3) == 0 && slope[0] > slope[1] + 15 && slope[0] > slope[2]) {
                    qx -= nx * 0.15f; qy -= 0.15f * ny; Arrays.fill(slope, 0f);
                } else if ((k & 3) == 0 && slope[2] > slope[1] + 15 && slope[2] > slope[0]) {
                    qx += nx * 0.15f; qy += 0.15f * ny; Arrays.fill(slope, 0f);
                }
                ax = qx; ay = qy;
                fails = 0;
            }
        }
        // At least 24 tracked edges are required.
        if (found < 24) return null;
        // add the finder corners as fixed points
        int m1 = found + 4;
        float[] u = new float[m1], v2 = new float[m1], xx = new float[m1], yy = new float[m1];
        System.arraycopy(pu, 0, u, 0, found);
        System.arraycopy(pv, 0, v2, 0, found);
        System.arraycopy(px, 0, xx, 0, found);
        System.arraycopy(py, 0, yy, 0, found);
        float hwc = hw;
        float[] nu = {-hwc, hwc, hwc, -hwc}, nv = {-hwc, -hwc, hwc, hwc};
        for (int i = 0; i < 4; i++) {
            u[found + i] = nu[i]; v2[found + i] = nv[i];
            // These corners are the ones predicted by h, so they hold the refit near the current
            // finder estimate.
            xx[found + i] = mapX(h, nu[i], nv[i]); yy[found + i] = mapY(h, nu[i], nv[i]);
        }
        return fitHomography(h, u, v2, xx, yy, m1);
    }

    /**
     * Levenberg-Marquardt refit of the homography starting from h so that it maps the canonical points
     * (u, v) onto the image points (x, y), with robust capped errors.
     */
    private static float[] fitHomography(float[] h, float[] u, float[] v, float[] x, float[] y, int m) {
        float mscale = (float)Math.sqrt(Math.abs(h[0] * h[4] - h[1] * h[3]));
        float e0 = 0.001f * mscale, e1 = mscale * 0.002f;
        float[] eps = {e0, e0, e1, e0, e0, e1, 0.00001f, 0.00001f};
        float[] p = h.clone();
        double mse = reproj(p, u, v, x, y, m);
        double damp = 1e-3;
        for (int iter = 0; iter < 30; iter++) {
            int rows = 2 * m;
            double[][] J = new double[8][rows];
            double[] res = new double[rows];
            for (int i = 0; i < m; i++) {
                // The step is computed from uncapped residuals, while reproj caps each error when
                // judging it.
                res[2 * i] = mapX(p, u[i], v[i]) - x[i];
                res[2 * i + 1] = mapY(p, u[i], v[i]) - y[i];
            }
            for (int k = 0; k < 8; k++) {
                float[] pp = withParam(p, k, eps[k]);
                for (int i = 0; i < m; i++) {
                    J[k][2 * i] = (mapX(pp, u[i], v[i]) - x[i] - res[2 * i]) / eps[k];
                    J[k][2 * i + 1] = (mapY(pp, u[i], v[i]) - y[i] - res[2 * i + 1]) / eps[k];
                }
            }
            double[][] a = new double[8][9];
            for (int i = 0; i < 8; i++) {
                for (int j = i; j < 8; j++) {
                    double s = 0;
                    for (int t = 0; t < rows; t++) s += J[i][t] * J[j][t];
                    a[i][j] = a[j][i] = s;
                }
                double s = 0;
                for (int t = 0; t < rows; t++) s += J[i][t] * res[t];
                a[i][8] = -s;
            }
            boolean accepted = false;
            for (int tries = 0; tries < 5 && !accepted; tries++) {
                double[][] mm = new double[8][9];
                for (int i = 0; i < 8; i++) { mm[i] = a[i].clone(); mm[i][i] += (a[i][i] + 1e-12) * damp; }
                double[] step = solve(mm, 8);
                if (step == null) { damp *= 10; continue; }
                float[] trial = p.clone();
                for (int i = 0; i < 8; i++) trial[i] += (float) step[i];
                double m2 = reproj(trial, u, v, x, y, m);
                if (m2 < mse) { p = trial; mse = m2; damp = Math.max(1e-7, damp * 0.3); accepted = true; }
                else damp *= 8;
            }
            if (!accepted) break;
        }
        return p;
    }

    /** Sum of squared reprojection errors, each capped at 9 (3 pixels). */
    private static double reproj(float[] h, float[] u, float[] v, float[] x, float[] y, int m) {
        double s = 0;
        for (int i = 0; i < m; i++) {
            double ex = mapX(h, u[i], v[i]) - x[i], ey = mapY(h, u[i], v[i]) - y[i];
            double d = ex * ex + ey * ey;
            s += d < 9 ? d : 9;
        }
        return s;
    }

    /** Mean level error of the given modules relative to the contrast, each capped at 1. */
    private float gridLoss(LumaImage bi, float[] h, float[] gx, float[] gy, boolean[] dk, int n, float span) {
        float s = 0;
        for (int i = 0; i < n; i++) {
            float e = Math.abs(FrameContext.sample(bi, mapX(h, gx[i], gy[i]), mapY(h, gx[i], gy[i])) - (dk[i] ? dkLevel : ltLevel)) / span;
            s += e > 1 ? 1 : e;
        }
        return s / n;
    }

    /**
     * Registers h on the bullseye and the reference grid lines within a growing window,
     * each step starting from the previous fit.
     */
    private float[] alignGrid(FrameContext fc, float[] h, int dim) {
        LumaImage bi = fc.image;
        int half = dim / 2;
        float span = ltLevel - dkLevel;
        float mscale = (float)Math.sqrt(Math.abs(h[0] * h[4] - h[1] * h[3]));
        float[] p = h.clone();
        // Upper bound on modules: each of the (half/16 + 1) × 2 + 1 line slots adds at most 4 × (2
        // half + 1), plus room for the 169 bullseye modules.
        int cap = ((half / 16 + 1) * 2 + 1) * 4 * (2 * half + 1) + 200;
        float[] gx = new float[cap], gy = new float[cap];
        boolean[] dk = new boolean[cap];
        // Windows grow by 8 modules. When half is above 74, registration covers only ±74.
        int[] radii = {10, 18, 26, 34, 42, 50, 58, 66, 74};
        for (int rr : radii) {
            int r = Math.min(rr, half);
            boolean[] inGrid = new boolean[dim * dim];
            int n = 0;
            for (int y = -6; y <= 6; y++)   // bullseye and its surrounding modules
                for (int x = -6; x <= 6; x++) {
                    int ring = Math.max(Math.abs(x), Math.abs(y));
                    gx[n] = x; gy[n] = y; dk[n] = ring % 2 == 0; n++;
                    // Marking these modules keeps the grid lines from adding them a second time.
                    inGrid[(y + half) * dim + x + half] = true;
                }
            for (int g = 0; g * 16 <= r; g++)
                for (int s = -1; s <= 1; s += 2) {
                    int line = s * 16 * g;
                    if (g == 0 && s > 0) continue;
                    for (int t = -r; t <= r; t++) {
                        boolean dark = (t & 1) == 0;
                        for (int vert = 0; vert < 2; vert++) {
                            int x = vert == 0 ? t : line, y = vert == 0 ? line : t;
                            if (Math.abs(x) > r || Math.abs(y) > r) continue;
                            int k = (y + half) * dim + x + half;
                            if (k < 0 || k >= inGrid.length || inGrid[k]) continue;
                            inGrid[k] = true;
                            gx[n] = x; gy[n] = y; dk[n] = dark; n++;
                        }
                    }
                }
            float[] w = new float[n];
            Arrays.fill(w, 1f);
            // Eight iterations over all eight entries. A degenerate result keeps the previous fit.
            float[] p2 = register(fc, p, gx, gy, dk, w, n, 8, 8);
            if (p2 == null) p2 = p;
            float loss = gridLoss(bi, p2, gx, gy, dk, n, span);
            if (debug && Boolean.getBoolean("az.grid")) {
                System.err.printf("  align window %d: loss %.3f (%d modules) h=%s%n", r, loss, n, Arrays.toString(p2));
                for (int gl = -32; gl <= 32; gl += 16)
                    for (int axis = 0; axis < 2; axis++) {
                        float sum = 0;
                        int cnt = 0;
                        for (int i = 0; i < n; i++) {
                            if (axis == 0 ? gy[i] == gl && Math.abs(gx[i]) > 6 : gx[i] == gl && Math.abs(gy[i]) > 6) {
                                float e = Math.abs(FrameContext.sample(bi, mapX(p2, gx[i], gy[i]), mapY(p2, gx[i], gy[i]))
                                    - (dk[i] ? dkLevel : ltLevel)) / span;
                                if (e > 1) e = 1;
                                sum += e;
                                cnt++;
                            }
                        }
                        if (cnt > 0) System.err.printf("    line %s %d: loss %.3f (%d)%n", axis == 0 ? "row" : "col", gl, sum / cnt, cnt);
                    }
            }
            p = p2;
            // The loop ends once the window covers the whole symbol.
            if (r >= half) break;
        }
        return p;
    }

    /**
     * Registers h on the modules known in advance: the bullseye, the orientation marks and, for
     * full symbols, the reference grid lines.
     */
    private float[] refineKnown(FrameContext fc, float[] h, boolean compact, int layers, int dim, int[] mode, int[][] seg, int[][] orient) {
        int half = dim / 2;
        int need = dim * 4 * (dim / 16 + 2) + 289;
        float[] gx = new float[need], gy = new float[need], w = new float[need];
        boolean[] dk = new boolean[need];
        int n = 0;
        int radius = compact ? 4 : 6;
        for (int y = -radius; y <= radius; y++)
            for (int x = -radius; x <= radius; x++) {
                int ring = Math.max(Math.abs(x), Math.abs(y));
                gx[n] = x; gy[n] = y; dk[n] = ring % 2 == 0; w[n] = 1; n++;
            }
        for (int[] pr : orient) { gx[n] = pr[0]; gy[n] = pr[1]; dk[n] = pr[2] == 1; w[n] = 1; n++; }
        if (!compact) {   // reference grid outside the bullseye
            boolean[] inGrid = new boolean[dim * dim];
            for (int g = 0; g * 16 <= half; g++)
                for (int s = -1; s <= 1; s += 2) {
                    int line = s * 16 * g;
                    if (g == 0 && s > 0) continue;
                    for (int t = -half; t <= half; t++) {
                        boolean dark = (t & 1) == 0;
                        for (int vert = 0; vert < 2; vert++) {
                            int x = vert == 0 ? t : line, y = vert == 0 ? line : t;
                            // Grid modules within ring radius + 1 of the centre are left to the
                            // bullseye model.
                            if (Math.max(Math.abs(x), Math.abs(y)) <= radius + 1) continue;
                            int k = (y + half) * dim + x + half;
                            if (inGrid[k]) continue;
                            inGrid[k] = true;
                            gx[n] = x; gy[n] = y; dk[n] = dark; w[n] = 1; n++;
                        }
                    }
                }
        }
        return register(fc, h, gx, gy, dk, w, n, 6, 8);
    }

    /**
     * Registers h on the modules sampled with confidence of at least 0.35, weighted by that confidence;
     * large symbols use every other module. Returns null with fewer than 40 such modules.
     */
    private float[] refineDecision(FrameContext fc, float[] h, int dim, boolean[] bit, float[] conf) {
        int total = dim * dim;
        float[] gx = new float[total], gy = new float[total], w = new float[total];
        boolean[] dark = new boolean[total];
        int n = 0, half = dim / 2;
        int stride = dim > 61 ? 2 : 1;
        for (int y = 0; y < dim; y++)
            for (int x = y % stride; x < dim; x += stride) {
                int i = y * dim + x;
                // Modules sampled within 0.35 of half the contrast from the threshold are left
                // out.
                if (conf[i] < 0.35f) continue;
                gx[n] = x - half; gy[n] = y - half; dark[n] = bit[i]; w[n] = conf[i]; n++;
            }
        if (n < 40) return null;
        // Five iterations over the affine entries only.
        return register(fc, h, gx, gy, dark, w, n, 5, 6);
    }
}
