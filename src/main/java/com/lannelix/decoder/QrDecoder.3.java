package com.lannelix.decoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** QR Code decoder: pairs finder patterns into candidate triples and decodes the best-scoring ones first. */
final class QrDecoder implements SymbolDecoder {

    static long TA; static boolean debug; static boolean stats;
    static final long[] T = new long[8];

    static int UP_SMOOTH;

    /** Disables the random tie-break in triple scores and caps the candidate finders at 72. */
    static final boolean NOFAIR;
    private static final Comparator<QrFinder.Finder> BY_KEY;
    private static final Comparator<QrFinder.Finder> BY_QUALITY;

    private final QrFinder fnd = new QrFinder();
    private boolean quickPhase, costly, cut, inBands, noisy, noCostly;

    private FrameContext ctx; private LumaImage im; private float scale, offX, offY;
    private int delta; private float s0;
    private int bestDim, forceDim; private float bestFp;

    // Promising triples that failed, kept for a retry with the costly decode.
    private int nProm;
    private final QrFinder.Finder[] promA = new QrFinder.Finder[12];
    private final QrFinder.Finder[] promB = new QrFinder.Finder[12];
    private final QrFinder.Finder[] promC = new QrFinder.Finder[12];
    private final float[] promFp = new float[12];
    private final int[] promDim = new int[12];
    // Triple candidates: score, finder indices (pivot, u, v) and sort order.
    private final float[] tScore = new float[4000];
    private final int[] tIdx = new int[4000 * 3];
    private final int[] tOrd = new int[4000];

    private final Resample.Scratch upScratch = new Resample.Scratch();

    // Decodes a region upsampled by scaleDenom (0: 2x upsample); true if new codes were found.
    private boolean decodeUpRegion(List<Result> out, int x, int y, int w, int h, int scaleDenom) {
        final boolean fires = (scaleDenom > 0 && noisy && UP_SMOOTH > 1);
        LumaImage u = scaleDenom == 0 ? ctx.upsample2(x, y, w, h)
            : Resample.upRegion(fires ? ctx.smooth(0, UP_SMOOTH) : ctx.image, x, y, w, h,
                scaleDenom, !fires, upScratch);
        im = u;
        scale = scaleDenom == 0 ? 0.5f : 1f / scaleDenom; offX = x; offY = y;
        int noise = ctx.noise16(0);
        // Integer division; noise 100 gives 2 + 400/32 = 14, and zero noise is raised to 5.
        delta = Math.max(5, Math.min(60, 2 + noise * 4 / 32));
        // With s0 = 20 and UP_SMOOTH = 2, this gives 20 * 2.5 / 2 + 3 = 28.
        if (fires) delta = Math.max(6, Math.min(60, (int)(s0 * 2.5f / UP_SMOOTH + 3f)));
        fnd.scan(ctx, u, delta, scaleDenom == 0 ? 2 : scaleDenom, scale, offX, offY);
        int before = out.size();
        decodeFinders(out, 0);
        // Deferred finders are scanned only when the first pass found nothing.
        if (out.size() == before && fnd.nDef > 0 && !ctx.expired()) {
            fnd.scanDeferred();
            decodeFinders(out, 1);	// pass 1: the deferred finders
        }
        if (debug) System.err.println("dense region " + x + "," + y + " " + w + "x" + h + " delta=" + delta + " finders=" + fnd.list.size());
        if (out.size() == before && !ctx.expired()) decodePairs(out);
        if (out.size() == before && nProm > 0 && !ctx.expired()) escalate(out);	// retry promising triples with the costly decode
        // Entries point at this region's finders and must not carry over to the next region.
        nProm = 0;
        return out.size() > before;
    }

    private boolean leftover() {
        for (int i = 0; i < fnd.list.size(); i++) if (!fnd.list.get(i).used && fnd.list.get(i).quad) return true;
        return false;
    }

    // Marks every finder inside the bounding box of a result (from index i0 on) as used.
    private void markUsed(List<Result> out, int i0) {
        for (; i0 < out.size(); i0++) {
            float[] q = out.get(i0).corners;
            float bx0 = Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6])), bx1 = Math.max(Math.max(q[0], q[2]), Math.max(q[4], q[6]));
            float by0 = Math.min(Math.min(q[1], q[3]), Math.min(q[5], q[7])), by1 = Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7]));
            for (int k = 0; k < fnd.list.size(); k++) {
                QrFinder.Finder g = fnd.list.get(k);
                // Finder coordinates are in the upsampled image and are mapped back before
                // comparing with result corners. The strict bounds skip finders lying exactly on
                // the box edge.
                float rx = g.x * scale + offX, ry = g.y * scale + offY;
                if (rx > bx0 && rx < bx1 && ry > by0 && ry < by1) g.used = true;
            }
        }
    }

    private void decodeFinders(List<Result> out, int pass) {
        long tG = System.nanoTime();
        List<QrFinder.Finder> f = fnd.list;
        for (int i = 0; i < f.size(); i++) setQuality(f.get(i));
        Collections.sort(f, BY_QUALITY);
        int cap = 0;
        for (int nGood = 0, lim = Math.min(f.size(), 400); cap < lim; ++cap)
            if (!f.get(cap).quad && ++nGood > 20) break;	// quads always count; at most 20 others
        if (NOFAIR) cap = Math.min(cap, 72);
        // Few enough candidates for one batch, with no random reordering.
        if (cap <= 72) {
            decodeBatch(out, 0, cap);
            return;
        }
        boolean quadOnly = quickPhase;
        // The point depends on pass, so the deferred pass centers elsewhere.
        float px = ctx.rand01(1, pass) * ctx.image.width, py = ctx.rand01(2, pass) * ctx.image.height;
        int good = 0;
        // Candidates nearest a random point first; recent hits and weaker finders go after them.
        for (int i = 0; i < cap; i++) {
            QrFinder.Finder fd = f.get(i);
            // A key of 1e9 sorts skipped finders last, and they are not counted in good. Each flag
            // class adds 1e5, which outranks any distance below that.
            if (fd.used || (quadOnly && !fd.quad)) { fd.key = 1e9f; continue; }
            int fc = 0; if (recHit(fd)) fc |= 2;
            if (fd.quality > 0.5f) fc |= 1;
            good++;
            float fx = fd.x * scale + offX, fy = fd.y * scale + offY, ddx = fx - px, ddy = fy - py;
            fd.key = fc * 1e5f + (float) Math.sqrt(ddx * ddx + ddy * ddy);
        }
        Collections.sort(f.subList(0, cap), BY_KEY);
        // Batches of 72 candidates, advancing by 48.
        for (int i0 = 0; i0 < good; i0 += 48) {
            int n1 = Math.min(good, i0 + 72);
            decodeBatch(out, i0, n1);
            if (cut || out.size() >= ctx.options.maxCodes || ctx.expired()) break;
            if (n1 >= good) break;
        }
    }

    // Lower is better.
    private static void setQuality(QrFinder.Finder f){ 
        // Expected number of scan rows crossing the finder. With mv = 4 and rowStep = 2 that is 6,
        // and fewer than 3 hits costs 1.
        float rows = f.mv * 3f / f.rowStep;
        float sharp = f.hits < rows * 0.5f ? 1 : 0;
        f.quality = (f.quad ? 0 : 1.5f) + Math.abs((float) Math.log(f.mh / f.mv))
             + sharp
             - Math.min(f.hits, 6) * 0.02f
             - f.rays / 32f;
     }

    private void decodeBatch(List<Result> out, int i0, int i1) {
        long tGen = System.nanoTime();
        List<QrFinder.Finder> fs = fnd.list;
        boolean quadOnly = quickPhase;
        int nT = 0;
        for (int i = i0; i < i1 && nT < 4000; i++) {
            QrFinder.Finder fa = fs.get(i);
            if (fa.used || (quadOnly && !fa.quad)) continue;
            for (int j = i + 1; j < i1 && nT < 4000; j++) {
                QrFinder.Finder fb = fs.get(j);
                if (fb.used || fb.inv != fa.inv || (quadOnly && !fb.quad)) continue;
                if (fa.m > fb.m * 3f || fb.m > fa.m * 3f) continue;
                float dab = d2(fa, fb);
                float mm = Math.max(fa.m, fb.m);
                // A finder is 7 modules wide, so centers closer than about 6.3 modules (7 *
                // sqrt(0.8)) would overlap.
                if (dab < 49f * mm * mm * 0.8f) continue;	   // too close for two finder patterns
                for (int k = j + 1; k < i1 && nT < 4000; k++) {
                    QrFinder.Finder fc = fs.get(k);
                    if (fc.used || fc.inv != fa.inv || (quadOnly && !fc.quad)) continue;
                    if (fa.seen && fb.seen && fc.seen) continue;	// all three already tried in an earlier batch
                    float mx = Math.max(mm, fc.m);
		    float mnt = Math.min(Math.min(fa.m, fb.m), fc.m);
                    if (mx > mnt * 3f) continue;
                    float dac = d2(fa, fc), dbc = d2(fb, fc);
                    float mAvg = (fa.m + fb.m + fc.m) / 3f;
                    for (int perm = 0; perm < 3; perm++) {
                        float d0, dar, dlr;		// d0, dar: squared legs at the pivot; dlr: squared hypotenuse
                        if (perm == 0) { d0 = dab; dar = dac; dlr = dbc; }
                        else if (perm == 1) { d0 = dab; dar = dbc; dlr = dac; }		// pivot = fb
                        else { d0 = dac; dar = dbc; dlr = dab; }						// pivot = fc
                        QrFinder.Finder pv = perm == 0 ? fa : (perm == 1 ? fb : fc);
                        QrFinder.Finder u = (perm == 0) ? fb : fa, v = (perm == 2) ? fb : fc;
                        // Quad pivots skip this test; their legs are checked against the quad
                        // sides below.
                        if (!pv.quad && (dlr < d0 || dlr < dar)) continue;		// hypotenuse must be the longest side
                        // A squared ratio of 3.5 allows legs up to about 1.87 times each other.
                        if (d0 > dar * 3.5f || dar > 3.5f * d0) continue;		// leg:leg ratio
                        float la = (float) Math.sqrt(d0), lb = (float) Math.sqrt(dar);
                        float ex01 = u.x - pv.x, ey01 = u.y - pv.y;
                        float ex02 = v.x - pv.x, ey02 = v.y - pv.y;
                        // Law of cosines on the squared sides. The bound of 0.75 keeps pivot
                        // angles between about 41 and 139 degrees.
                        float dr = (d0 + dar - dlr) / (2f * la * lb);	// cosine of the pivot angle
                        if (dr < -0.75f || dr > 0.75f) continue;
                        // Non-quad finders return 3, so they pass. The a == b test applies only to
                        // quad pivots.
                        int a = edgeAligned(pv, ex01, ey01), b = edgeAligned(pv, ex02, ey02);
                        if (a == 0 || b == 0) continue;
                        if (pv.quad && a == b) continue;	// legs must follow different sides of a quad pivot
                        if (!(edgeAligned(u, ex01, ey01) != 0 && edgeAligned(v, ex02, ey02) != 0)) continue;
                        // Center-to-center distance in modules plus 7, since each finder center
                        // sits 3.5 modules in from its edge. Legs of 140 and 140 px with 7 px
                        // modules give 20 + 7 = 27.
                        float modules = (la + lb) * 0.5f / mAvg + 7f;
                        if(modules < 12f || modules > 260f) continue;					// implausible symbol size
                        tScore[nT] = fa.quality + fb.quality + fc.quality
                                + Math.abs(dr) * 1.5f
                                + Math.abs((float) Math.log(la / lb)) * 1.5f
                                + (float) Math.log(mx / mnt)
                                + modules / 200f;
                        if (!NOFAIR) tScore[nT] += ctx.rand01(i * 4099 + j * 61 + k, perm) * 0.5f;
                        // A triple centered on a recently decoded spot is pushed behind all
                        // others.
                        if (ctx.recentHit((fa.x + fb.x + fc.x) * scale / 3 + offX, (fa.y + fb.y + fc.y) * scale / 3 + offY)) tScore[nT] += 100f;
                        int ia = perm == 0 ? i : (perm == 1 ? j : k);	// perm maps to pivot/u/v - remember which finder that is
                        int iu = perm == 0 ? j : i;
                        int iv = perm == 2 ? j : k;
                        tIdx[nT * 3] = ia; tIdx[nT * 3 + 1] = iu; tIdx[nT * 3 + 2] = iv;
                        tOrd[nT] = nT;
                        nT++;
                        // When the table fills, only candidates strictly below the median survive,
                        // so ties at the median are dropped too. Generation then continues filling
                        // the freed slots.
                        if (nT == 4000) { nT = compact(nT); }
                    }
                }
            }
        }
        long tSort = System.nanoTime();
        if (stats) TA += tSort - tGen;
        // Insertion sort, lowest score first.
        for (int a = 1; a < nT; a++) {
            int id = tOrd[a]; float score = tScore[id];
            int b = a - 1; for (; b >= 0 && tScore[tOrd[b]] > score; b--) tOrd[b + 1] = tOrd[b];
            tOrd[b + 1] = id;
        }
        if(stats) {
            T[6] += System.nanoTime() - tSort;
            T[7] += nT;
        }
        int misses = 0;
        int sincePromoted = 0;
        for (int p = 0, nPasses = 0; nPasses < 2; ) {
            for (; p < nT; p++) {
                int id = tOrd[p];
                if (id < 0) continue;
                QrFinder.Finder fa = fs.get(tIdx[id * 3]);
                QrFinder.Finder fb = fs.get(tIdx[id * 3 + 1]);
                QrFinder.Finder fc = fs.get(tIdx[id * 3 + 2]);
                if (fa.used || fb.used || fc.used) continue;
                if(ctx.expired()) { cut = true; return; }
                if(out.size() >= ctx.options.maxCodes) return;
                // Pass 1 gives up after 4 misses, or at once in band mode.
                if(nPasses==1 && (misses >= 4 || inBands)) break;
                // Pass 0 tries at most 150 triples reached past the used check.
                if(nPasses==0 && ++sincePromoted > 150) break;
                long tTri = System.nanoTime();
                int r = tryTriple(fa, fb, fc, nPasses == 0, out);
                if (RapDecoder.trace && System.nanoTime() - tTri > 1_500_000) System.err.printf(
                    "      slow triple (%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f) pass %d r=%d %.1f ms fp=%.2f%n",
                    fa.x * scale, fa.y * scale, fb.x * scale, fb.y * scale, fc.x * scale, fc.y * scale,
                    nPasses, r, (System.nanoTime() - tTri) / 1e6, bestFp);
                // Retry with the costly decode right away when this triple was just recorded as promising.
                if (r < 0 && !noCostly && fa.quad && fb.quad && fc.quad && bestFp >= 0.8f && ctx.options.tryHarder && nProm > 0
                        && promA[nProm - 1] == fa && promC[nProm - 1] == fc && !ctx.expired()) {
                    nProm--; costly = true; forceDim = promDim[nProm];
                    r = tryTriple(fa, fb, fc, false, out);
                    costly = false; forceDim = 0;
                }
                if (nPasses == 1 && r < 0) misses++;
                // Any nonzero result retires the triple, so the second pass revisits only triples
                // that returned 0.
                if (r != 0) tOrd[p] = -1;
                if (r == 1) { fc.used = true; fb.used = true; fa.used = true; markUsed(out, out.size() - 1); }
            }
            if (!ctx.options.tryHarder) break;
            p = 0; nPasses++;
        }
        // Every finder in the window is marked seen, used ones included.
        for (int i = i0; i < i1; i++) {
            QrFinder.Finder fa = fs.get(i);
            if (quadOnly && !fa.quad) continue;
            fa.seen = true;
        }
    }

    // Keeps the candidates scoring below the median.
    private int compact(int n) {
        float[] s = new float[n];
        System.arraycopy(tScore, 0, s, 0, n);
        Arrays.sort(s);
        float cutoff = s[n / 2];
        int m = 0;
        for (int k = 0; k < n; k++) if (!(tScore[k] >= cutoff)) {
            tScore[m] = tScore[k];
            tIdx[m * 3] = tIdx[k * 3]; tIdx[m * 3 + 1] = tIdx[k * 3 + 1]; tIdx[m * 3 + 2] = tIdx[k * 3 + 2];
            tOrd[m] = m; m++;
        }
        return m;
    }

    // Which side of the finder's quad dx,dy roughly follows:
    // 1 = side q0->q1, 2 = side q0->q3, 0 = neither, 3 = finder has no quad.
    private static int edgeAligned(QrFinder.Finder fd, float dx, float dy) {
        if (!fd.quad) return 3;
        float ax = fd.q[2] - fd.q[0], ay = fd.q[3] - fd.q[1];
        float bx = fd.q[6] - fd.q[0], by = fd.q[7] - fd.q[1];
        float d2 = dx * dx + dy * dy;
        float ca = (ax * dx + ay * dy), cb = (bx * dx + by * dy);
        ca = ca * ca / ((ax * ax + ay * ay) * d2);
        cb = cb * cb / ((bx * bx + by * by) * d2);
        float best = Math.max(ca, cb);
        // 0.81 is cos^2 of about 26 degrees. Squaring drops the sign, so either direction along a
        // side matches.
        return best <= 0.80999994f ? 0 : (ca > cb ? 1 : 2);	// squared cosine against 0.9f * 0.9f
    }

    // Keep the triple so it can be retried with the costly decode; the weakest entry is replaced when full.
    private void promising(QrFinder.Finder a, QrFinder.Finder b, QrFinder.Finder c) {
        if (costly || bestFp < 0.55f) return;
        int slot = -1;
        if (nProm < 12) slot = nProm++;
        else {
            slot =  0; for (int k = 1; k < 12; k++) if (promFp[k] < promFp[slot]) slot = k;
            // A full table replaces its weakest entry only with a stronger one.
            if (promFp[slot] >= bestFp) return;
        }
        promA[slot] = a; promB[slot] = b; promC[slot] = c; promFp[slot] = bestFp; promDim[slot] = bestDim;
    }

    // Retries the strongest promising candidates (at most five) with the costly decode.
    private void escalate(List<Result> out) {
        costly = true;
        for (int budget = 5; budget-- > 0; ) {
            int b = -1;
            // -1 marks an entry as consumed; the strongest remaining is taken each round.
            for (int k = 0; k < nProm; k++) if (promFp[k] >= 0 && (b < 0 || promFp[k] > promFp[b])) b = k;
            if (b < 0 || ctx.expired() || out.size() >= ctx.options.maxCodes) break;
            promFp[b] = -1;
            QrFinder.Finder a = promA[b], u = promB[b], v = promC[b];
            // An entry without a third finder is a pair, decoded as adjacent or diagonal below.
            if (a.used || u.used || (v != null && v.used)) continue;
            forceDim = promDim[b];
            // Reset so bestFp reflects only this retry.
            bestFp = 0;
            if (v != null) {
                if (tryTriple(a, u, v, false, out) == 1) { v.used = true; u.used = true; a.used = true; markUsed(out, out.size() - 1); }
            } else {
                Result r = null;
                float dx = u.x - a.x, dy = u.y - a.y;
                if (edgeAligned(a, dx, dy) != 0 && edgeAligned(u, dx, dy) != 0) r = tryAdjacent(a, u);
                else r = tryDiagonal(a, u);
                if (r != null) { out.add(r); u.used = true; a.used = true; markUsed(out, out.size() - 1); }
            }
        }
        costly = false;
        forceDim = 0;
    }
}
