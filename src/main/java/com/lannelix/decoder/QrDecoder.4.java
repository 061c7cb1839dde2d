package com.lannelix.decoder;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

final class QrDecoder implements SymbolDecoder {

    private final QrFinder fnd = new QrFinder();

    private int miss = -1;
    private float uxx, uxy, uyx, uyy;

    private final Homography H = new Homography();

    private int nMemo;
    private boolean qTL, qTR, qBL;
    private final Homography hTL = new Homography();
    private final Homography hTR = new Homography();
    private final Homography hBL = new Homography();
    private final float[] cTL = new float[8];
    private final float[] cTR = new float[8];
    private final float[] cBL = new float[8];

    private final float[] fcx = new float[3];
    private final float[] fcy = new float[3];
    static boolean debug;
    private float offX, offY, scale;
    private final float[] psx = new float[1024];
    private final float[] psy = new float[1024];
    private final float[] pdx = new float[1024];
    private final float[] pdy = new float[1024];
    private final float[] pw = new float[1024];
    private int np;
    private int delta;
    private float fpScore;
    private boolean blurry, noisy, costly, inv;
    private final int[] tN = new int[2];
    static int stTriples;
    static final boolean NOFAIR;

    private final float[] memo = new float[64 * 3];
    private final int[] dimCand = new int[16];

    private final float[] dimScore = new float[16];
    private int forceDim;
    private float bestFp;
    private FrameContext ctx;

    private static final Comparator<QrFinder.Finder> BY_KEY;

    // --- pair-only 2D decode (L-shape / rotated-rectangle codes) ----------
    // Adjacency is verified geometrically (perpendicular/diagonal finder
    // patterns).

    private void decodePairs(List<Result> out) {
        List<QrFinder.Finder> fs = fnd.list;
        int cap = Math.min(fs.size(), 24);
        if (fs.size() > 24 && !NOFAIR) {
            for (int n = 0; n < fs.size(); n++) {
                QrFinder.Finder f = fs.get(n);
                // Used or non-quad finders get the largest key. The recHit offset of 100000
                // exceeds the 0..1000 random spread, so the random part only orders finders within
                // each group.
                f.key = (f.used || !f.quad) ? 1e9f
                        : (recHit(f) ? 100000f : 0f) + ctx.rand01(n, 13) * 1000f;
            }
            Collections.sort(fs, BY_KEY);
            cap = Math.min(fs.size(), 400);
        }
        int tries = 0;
        for (int i0 = 0; i0 < cap && tries < 4; i0++) {
            QrFinder.Finder a = fs.get(i0);
            if (a.used || !a.quad) continue;
            for (int i1 = i0 + 1; i1 < cap; i1++) {
                QrFinder.Finder b = fs.get(i1);
                if (b.used || !b.quad) continue;
                if (b.inv != a.inv) continue; // paired finders must share polarity
                // a can become used by a pair found earlier in this inner loop, so the remaining b
                // candidates are skipped.
                if (a.used) continue;
                // paired finders must have comparable module sizes
                if (a.m > b.m * 1.6f || b.m > a.m * 1.6f) continue;
                float dx = b.x - a.x, dy = b.y - a.y, d = (float) Math.sqrt(dx * dx + dy * dy);
                float ms = (a.m + b.m) * 0.5f;
                if (d < 11 * ms || d > 250 * ms) continue; // reject pairs too close or too far apart
                if (ctx.expired() || out.size() >= ctx.options.maxCodes || tries >= 4) return;
                // both finders already failed a confident attempt → decoding again can't add anything
                if (a.tried && b.tried) continue;
                // The midpoint and distance are in full-frame coordinates, so memo entries compare
                // across scales and offsets.
                float mx = (a.x + b.x) * scale * 0.5f + offX, my = (a.y + b.y) * scale * 0.5f + offY, dm = d * scale;
                if (!noisy && seen(mx, my, dm)) continue;
                boolean adj = edgeAligned(a, dx, dy) != 0 && edgeAligned(b, dx, dy) != 0;
                boolean dia = !adj && diagAligned(a, dx, dy) && diagAligned(b, dx, dy);
                if (!adj && !dia) continue;
                tries++;
                bestFp = 0f;
                Result r = adj ? tryAdjacent(a, b) : tryDiagonal(a, b);
                if (r == null) promising(a, b, null);
                // Only near-misses are memorised, so seen() skips later attempts at the same place
                // and size.
                if (r == null && bestFp >= 0.72f) remember(mx, my, dm);
                if (r != null) {
                    out.add(r); b.used = true; a.used = true;
                    markUsed(out, out.size() - 1);
                }
            }
        }
    }

    /** True if one of the finder's corner-to-corner diagonals is nearly
     *  parallel to the pair baseline. */
    private static boolean diagAligned(QrFinder.Finder f, float dx, float dy) {
        float[] q = f.q;
        float u0x = q[4] - q[0], u0y = q[5] - q[1];
        float u1x = q[6] - q[2], u1y = q[7] - q[3];
        float bb = dx * dx + dy * dy;
        float c0 = (u0x * dx + u0y * dy);
        float c1 = (u1x * dx + u1y * dy);
        // This is the squared cosine between a diagonal and the baseline, so 0.81 means a cosine
        // above 0.9 (within about 26°). A zero-length diagonal or baseline gives NaN, which fails
        // the test.
        float v = Math.max(c0 * c0 / ((u0x * u0x + u0y * u0y) * bb),
                           c1 * c1 / ((u1x * u1x + u1y * u1y) * bb));
        return v > 0.80999994f;
    }

    private Result tryAdjacent(QrFinder.Finder a, QrFinder.Finder b) {
        QrFinder.Finder A = a;
        this.inv = a.inv;
        for (int side = 0; side < 2; side++) {
            float sgn = side == 0 ? 1 : -1;
            int tH = -1;
            for (int first = 0; first < 2; first++) {
                QrFinder.Finder p0 = first == 0 ? A : b;
                QrFinder.Finder p1 = first == 0 ? b : A;
                float dx = p1.x - p0.x, dy = p1.y - p0.y, d = (float) Math.sqrt(dx * dx + dy * dy);
                uxx = dx / d; uxy = dy / d;
                // Row direction is the perpendicular. `first` swaps which finder
                // is the row-reference and `side` flips its direction, so the
                // two orderings + two sides cover every arrangement.
                float s = first == 0 ? sgn : -sgn;
                uyx = -uxy * s; uyy = uxx * s;
                // miss matches the corner left unset: 2 with no bottom-left here, 0 with no
                // top-left in tryDiagonal, and -1 when all three are present.
                miss = 2;
                qTL = corners(p0, cTL);
                qTR = corners(p1, cTR);
                qBL = false;
                if (!local(hTL, cTL) || !local(hTR, cTR)) continue;
                // A finder is 7 modules wide, so the two widths summed over 14 give the mean
                // module size.
                float uA = (widthX(cTL) + widthX(cTR)) / 14;
                if (uA < 0.5f) continue;
                // Centre-to-centre distance in modules plus 3.5 on each side. For example, d = 140
                // and uA = 5 give 35.
                float est = d / uA + 7;
                tN[0] = tN[1] = 0;
                int cH = timing(0, hTL.mapX(6.5, 6.5), hTL.mapY(6.5, 6.5),
                        hTR.mapX(0.5, 6.5), hTR.mapY(0.5, 6.5), uA, (int) Math.max(5, delta * 0.6f));
                if (first == 0) tH = cH;
                if (debug) System.err.printf("pair adj (%.0f,%.0f)(%.0f,%.0f) side=%d c=%d est=%.1f tH=%d%n",
                        p0.x * scale, p0.y * scale, p1.x * scale, p1.y * scale, side, first, est, cH);
                // This snaps est to a size 17 + 4v with v in 1..40. For example, est 34.2 gives
                // round(4.3) = 4, so ceEst is 16 and ceOdd is 33.
                int ceEst = Math.max(1, Math.min(40, Math.round((est - 17) / 4))) * 4;
                int ceOdd = ceEst + 17;
                Result res = null;
                if (forceDim > 0) res = decodeDim(forceDim, 0);
                else if (cH > 0 && Math.abs(cH - est) <= 7) res = decodeDim(cH, 0);
                else if (tH < 0) {
                    res = decodeDim(ceOdd, 0);
                    if (res == null && fpScore >= 0.62f && !ctx.expired()) {
                        // alt is the neighbouring valid size on the side est leans toward. For est
                        // 34.2 that is 37, otherwise 29.
                        int alt = (est > ceOdd) ? ceEst + 21 : ceEst + 13;
                        if (alt >= 21 && alt <= 177) { tN[0] = 0; res = decodeDim(alt, 0); }
                    }
                }
                if (res != null) return res;
                if (ctx.expired()) return null;
            }
        }
        return null;
    }

    private Result tryDiagonal(QrFinder.Finder a, QrFinder.Finder b) {
        QrFinder.Finder A = a, B = b;
        this.inv = a.inv;
        float mx = (a.x + b.x) * 0.5f, my = (a.y + b.y) * 0.5f;
        float hx = (b.x - a.x) * 0.5f, hy = (b.y - a.y) * 0.5f;
        for (int side = 0; side < 2; side++) {
            float sgn = side == 0 ? 1 : -1;
            // o is the missing corner of the square whose diagonal is a–b: the midpoint plus the
            // half-diagonal rotated 90°, and side picks which of the two.
            float ox = mx - hy * sgn, oy = sgn * hx + my;
            float ax = a.x - ox, ay = a.y - oy, bx = b.x - ox, by = b.y - oy;
            QrFinder.Finder p0 = A, p1 = B;
            // The swap makes the cross product nonnegative, so p0 lies along the row axis
            // (top-right) and p1 along the column axis (bottom-left).
            if (ax * by - ay * bx < 0) { float t = ax; ax = bx; bx = t; t = ay; ay = by; by = t; p0 = B; p1 = A; }
            float da = (float) Math.sqrt(ax * ax + ay * ay), db = (float) Math.sqrt(bx * bx + by * by);
            uxx = ax / da; uxy = ay / da;
            uyx = bx / db; uyy = by / db;
            miss = 0;
            qTR = corners(p0, cTR);
            qBL = corners(p1, cBL);
            qTL = false;
            if (!local(hTR, cTR) || !local(hBL, cBL)) continue;
            float uA = (widthX(cTR) + widthX(cBL)) / 14;
            float uB = (widthY(cTR) + widthY(cBL)) / 14;
            if (uA < 0.5f || uB < 0.5f) continue;
            float est = ((da / uA) + (db / uB)) * 0.5f + 7;
            tN[0] = tN[1] = 0;
            int ceEst = Math.max(1, Math.min(40, Math.round((est - 17) / 4))) * 4;
            int ceOdd = ceEst + 17;
            if (debug) System.err.printf("pair diag (%.0f,%.0f)(%.0f,%.0f) side=%d est=%.1f%n",
                    p0.x * scale, p0.y * scale, p1.x * scale, p1.y * scale, side, est);
            Result res = decodeDim(forceDim > 0 ? forceDim : ceOdd, 0);
            if (res == null && forceDim == 0 && fpScore >= 0.62f && !ctx.expired()) {
                int alt = (est > ceOdd) ? ceEst + 21 : ceEst + 13;
                if (alt >= 21 && alt <= 177) res = decodeDim(alt, 0);
            }
            if (res != null) return res;
            if (ctx.expired()) return null;
        }
        return null;
    }

    private boolean seen(float x, float y, float d) {
        for (int i = 0; i < nMemo; i++)
            if (Math.abs(memo[i * 3] - x) < 0.12f * memo[i * 3 + 2]
                    && Math.abs(memo[i * 3 + 1] - y) < 0.12f * memo[i * 3 + 2]
                    && d > 0.85f * memo[i * 3 + 2] && d < memo[i * 3 + 2] * 1.18f) return true;
        return false;
    }

    private void remember(float x, float y, float d) {
        // The memo holds 64 entries, and further entries are dropped.
        if (nMemo < 64) { memo[nMemo * 3] = x; memo[nMemo * 3 + 1] = y; memo[nMemo * 3 + 2] = d; nMemo++; }
    }

    private static float d2(QrFinder.Finder a, QrFinder.Finder b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    private int tryTriple(QrFinder.Finder A, QrFinder.Finder B, QrFinder.Finder C, boolean fast, List<Result> out) {
        QrFinder.Finder tmp; float t;
        QrFinder.Finder B1 = B, C1 = C;
        float d1x = B1.x - A.x, d1y = B1.y - A.y;
        float d2x = C1.x - A.x, d2y = C1.y - A.y;
        // This orients the triple so B1 becomes the row (top-right) finder and C1 the column
        // (bottom-left) finder, whatever order they came in.
        if (d1x * d2y - d1y * d2x < 0) { tmp = B1; B1 = C1; C1 = tmp; t = d1x; d1x = d2x; d2x = t; t = d1y; d1y = d2y; d2y = t; }
        float d1 = (float) Math.sqrt(d1x * d1x + d1y * d1y), d2 = (float) Math.sqrt(d2x * d2x + d2y * d2y);
        uxx = d1x / d1; uxy = d1y / d1;
        uyx = d2x / d2; uyy = d2y / d2;
        inv = A.inv;
        miss = -1;
        float mx = (A.x + B1.x + C1.x) * scale / 3f + offX, my = (A.y + B1.y + C1.y) * scale / 3f + offY;
        float dd = (d1 + d2) * scale;
        // Noisy or costly frames retry even at memorised places.
        if (!noisy && !costly && seen(mx, my, dd)) return -1;
        bestFp = 0f;
        fcx[0] = A.x; fcy[0] = A.y; fcx[1] = B1.x; fcy[1] = B1.y; fcx[2] = C1.x; fcy[2] = C1.y;
        qTL = corners(A, cTL); qTR = corners(B1, cTR); qBL = corners(C1, cBL);
        if (!local(hTL, cTL) || !local(hTR, cTR) || !local(hBL, cBL)) return -1;
        {
            float uA = (widthX(cTL) + widthX(cTR)) / 14;   // module size across the top row
            float uB = (widthY(cTL) + widthY(cBL)) / 14;   // module size down the left column
            if (uA < 0.5f || uB < 0.5f) return -1;
            float est = ((d1 / uA) + (d2 / uB)) * 0.5f + 7;
            float td = Math.max(5, delta * 0.6f);
            float sx = hTL.mapX(6.5, 6.5), sy = hTL.mapY(6.5, 6.5);
            float px = hTR.mapX(0.5, 6.5), py = hTR.mapY(0.5, 6.5);
            int tH = timing(0, sx, sy, px, py, uA, (int) td);
            int tV = timing(1, hTL.mapX(6.5, 6.5), hTL.mapY(6.5, 6.5), hBL.mapX(6.5, 0.5), hBL.mapY(6.5, 0.5), uB, (int) td);
            // 0 means gave up without a decode attempt, unlike -1, which means attempted or
            // skipped.
            if (fast && tH < 0 && tV < 0) return 0;
            if (FrameContext.PROF) stTriples++;
            Result res;
            if (forceDim > 0) res = decodeDim(forceDim, 0);
            else if (tH > 0 && tH == tV && Math.abs(tH - est) <= 0.2f * est + 4) {
                if (debug) System.err.printf("triple (%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f) quads=%b%b%b est=%.1f timing=%d%n",
                        A.x * scale, A.y * scale, B1.x * scale, B1.y * scale, C1.x * scale, C1.y * scale,
                        qTL, qTR, qBL, est, tH);
                res = decodeDim(tH, 0);
            } else {
                // The window is 0.85·est−2 to 1.22·est+3 on the 21 + 4k grid. For est 45 that is
                // 36..57, giving 37, 41, …, 57.
                int termLim = Math.max(21, (int) (0.85f * est - 2));
                int termLimHi = Math.min(177, (int) (1.22f * est + 3));
                int n = 0;
                for (int d = 21; d <= termLimHi; d += 4) {
                    // continue rather than break, because small d must still step up to termLim;
                    // at most 16 candidates are kept.
                    if (d < termLim || n >= dimCand.length) continue;
                    basePoints(d);
                    if (!H.fit(psx, psy, pdx, pdy, pw, np) || !levels()) continue;
                    // Timing correlation, minus 0.03 per version step away from est, plus 0.15
                    // when d equals a timing count.
                    float confidence = timingCorr(d) - Math.abs(d - est) * 0.03f / 4f + ((d == tH || d == tV) ? 0.15f : 0f);
                    int pos = n++;
                    // Insertion keeps dimScore descending, and ties stay in ascending-d order.
                    while (pos > 0 && dimScore[pos - 1] < confidence) { dimScore[pos] = dimScore[pos - 1]; dimCand[pos] = dimCand[pos - 1]; pos--; }
                    dimScore[pos] = confidence; dimCand[pos] = d;
                }
                if (debug) System.err.printf("triple (%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f) quads=%b%b%b est=%.1f tH=%d tV=%d cands=%d best=%d(%.2f)%n",
                        A.x * scale, A.y * scale, B1.x * scale, B1.y * scale, C1.x * scale, C1.y * scale,
                        qTL, qTR, qBL, est, tH, tV, n, n > 0 ? dimCand[0] : 0, n > 0 ? dimScore[0] : 0f);
                // extra candidates are only tried in try-harder mode for blurry
                // frames or when the best candidate scored at least 0.12
                int nTry = ctx.options.tryHarder
                        && (blurry || (n > 0 && dimScore[0] >= 0.12f)) ? 3 : 1;
                Result best = null;
                int i = 0;
                while (i < n && i < nTry && best == null) {
                    if (i > 0) {
                        if (ctx.expired()) break;
                        // Later candidates are tried only while they score within 0.25 of the
                        // best.
                        if (dimScore[i] < dimScore[0] - 0.25f) break;
                    }
                    best = decodeDim(dimCand[i], 0);
                    i++;
                }
                res = best;
            }
            if (res == null) {
                if (ctx.expired()) return 0;
                promising(A, B1, C1);
                if (bestFp >= 0.72f) { remember(mx, my, dd);
                    // Marking all three as tried lets decodePairs skip any pair in which both
                    // finders are already tried.
                    if (bestFp >= 0.8f) { C1.tried = true; B1.tried = true; A.tried = true; } }
                return -1;
            }
            out.add(res);
            return 1;
        }
    }

}
