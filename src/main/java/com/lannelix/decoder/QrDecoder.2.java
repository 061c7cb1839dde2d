package com.lannelix.decoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class QrDecoder implements SymbolDecoder {
    private final QrFinder fnd = new QrFinder();
    // up to 3 dense regions from denseRegions(), 4 ints each: x, y, width, height
    private final int[] roiBox = new int[12];

    private final float[] dEdges = new float[256];
    private long[] scrL = new long[0]; // (pair index << 32 | score bits) keys of one center
    private long[] scrK = new long[0]; // (distance bits << 32 | local index) keys
    private float[] sD = new float[0];  // finish()-owned autogrowing scratch
    private float[] sX = new float[0], sY = new float[0];
    private float[] sM = new float[0], sP = new float[0];
    private int[] sA = new int[0];

    // perf: adjacency of candidates per finish() call (lazy capacity)
    private int[] scrJ = new int[0];
    private float[] scrD = new float[0];

    // leftover finder candidates, 16 floats each: center x/y, module size, kind, 4 corner points, 4 feature values
    private float[] left = new float[16 * 32];
    private int nLeft;

    private FrameContext ctx;
    private MicroQr micro;
    private RMqr rmqr;

    // diag/cost dump
    static boolean stats;
    static long MQ_NS, MQ_N;

    private static boolean microOn(FrameContext ctx, String format) {
        return ctx.options.formats == null || ctx.options.formats.isEmpty() || ctx.options.formats.contains(format);
    }

    private String feat(String tag, int... idx) {
        StringBuilder s = new StringBuilder(tag);
        for (int i : idx) s.append(String.format(Locale.ROOT, " [m=%.1f rays=%.0f hits=%.2f bad=%.0f asp=%.2f]",
                left[i*16+2], left[i*16+12], left[i*16+13], left[i*16+14], left[i*16+15]));
        return s.toString();
    }
    private void report(float[] p8, String tag, int... idx) {
        if (FrameContext.evLog != null) FrameContext.ev("Q", p8, feat(tag, idx));
        ctx.addUnread(0, p8);
    }

    private float dist(int a, int b) { float dx = left[a*16]-left[b*16], dy = left[a*16+1]-left[b*16+1]; return (float)Math.sqrt(dx*dx + dy*dy); }
    private boolean similar(int a, int b) { float ma = left[a*16+2], mb = left[b*16+2]; return left[a*16+3] == left[b*16+3] && ma < mb*1.5f && mb < ma*1.5f; }
    private boolean partners(int a, int b) { if (!similar(a, b)) return false; float d = dist(a, b), meanMetric = (left[a*16+2] + left[b*16+2])*0.5f; return d > 12*meanMetric && d < 172*meanMetric; }

    /** Mean absolute step between neighbouring samples on a line of direction and length (dx,dy) centred at (cx,cy); 0 if no two neighbouring samples lie inside the image. */
    private float texture(float cx, float cy, float dx, float dy) {
        LumaImage im = ctx.image;
        final int SPAN = Math.max(8, Math.min(256, (int)(float)Math.sqrt(dx*dx + dy*dy)));
        float sum = 0, prev = -1; int pairs = 0;
        for (int i = 0; i < SPAN; i++) {
            float t = ((i + 0.5f) / SPAN) - 0.5f;
            float x = cx + t*dx, y = cy + t*dy;
            if (x < 1 || y < 1 || x > im.width-2 || y > im.height-2) { prev = -1; continue; }
            float v = FrameContext.sample(im, x, y);
            if (prev >= 0) { sum += Math.abs(v - prev); pairs++; }
            prev = v;
        }
        return pairs == 0 ? 0 : sum / pairs;
    }

    /**
     * Dense regions not claimed by another symbol: a region is only decoded if
     * edges along three vertical and three horizontal scan lines are roughly
     * balanced in both directions and there are at least 24 of them.
     */
    private void decodeDenseRegions(List<Result> results) {
        int nRegions = fnd.denseRegions(ctx.image, 14, roiBox, 3);
        for (int r = 0; r < nRegions && !ctx.expired(); r++) {
            int x = roiBox[r*4], y = roiBox[r*4+1], w = roiBox[r*4+2], h = roiBox[r*4+3];
            float fw = w, fh = h;
            if ((ctx.claimedByOther(0, x + fw*0.5f, y + fh*0.5f) & 7) != 0) continue;
            LumaImage image = ctx.image;
            int edgeThreshold = Math.max(6, Math.min(60, ctx.noise16(0)*6/32 + 3));
            int vEdges = 0, hEdges = 0;
            for (int q = 1; q <= 3; q++) {
                vEdges += ctx.trackEdges(image.data, image.rowStride*y + x + q*w/4, image.rowStride, h, edgeThreshold, dEdges);
                hEdges += ctx.trackEdges(image.data, (q*h/4 + y)*image.rowStride + x, 1, w, edgeThreshold, dEdges);
            }
            if (!(vEdges*w < hEdges*0.5f*fh) && !(hEdges*h < vEdges*0.5f*fw) && vEdges + hEdges >= 24
                    && decodeUpRegion(results, x, y, w, h)) {
                return;
            }
        }
    }

    private boolean decodeUpRegion(List<Result> results, int x, int y, int w, int h) {
        return decodeUpRegion(results, x, y, w, h, 0);
    }

    @Override
    public void finish(FrameContext ctx, List<Result> results) {
        if (nLeft == 0) return;
        // drop candidates that lie inside an already decoded symbol
        {
            int out = 0;
            for (int i = 0; i < nLeft; i++) {
                float cx = left[i*16], cy = left[i*16+1], s = left[i*16+2];
                boolean inside = false;
                for (int r = 0; r < results.size() && !inside; r++)
                    inside = FrameContext.inQuad(results.get(r).corners, 0, cx, cy, s*2);
                if (!inside) { if (out != i) System.arraycopy(left, i*16, left, out*16, 16); out++; }
            }
            nLeft = out;
        }
        boolean[] used = new boolean[nLeft];
        // (a) triples of candidates whose mutual geometry fits the three finders of a QR
        final long tP0 = System.nanoTime();
        int nTriples = 0;
        int[] triples = new int[0];      // three candidate indices per triple
        float[] tScore = new float[0];
        int[] partnerJ = scrJ;
        if (partnerJ.length < nLeft*nLeft) partnerJ = scrJ = new int[nLeft*nLeft];
        float[] partnerD = scrD;
        if (partnerD.length < nLeft*nLeft) partnerD = scrD = new float[nLeft*nLeft];
        int[] partnerN = new int[nLeft];
        for (int i = 0; i < nLeft; i++) {
            int n = 0; int base = i*nLeft;
            for (int j = 0; j < nLeft; j++) if (j != i && partners(i, j)) {
                partnerJ[base+n] = j; n++; partnerD[base+n-1] = dist(i, j);
            }
            partnerN[i] = n;
        }
        final long tP1 = System.nanoTime();
        long[] pl = scrL; if (pl.length < nLeft) pl = scrL = new long[Math.max(nLeft, 64)];   // (pair index << 32 | score bits), sorted by pair index
        // scratches (autogrowing to nLeft)
        long[] dl = scrK; if (dl.length < nLeft) dl = scrK = new long[Math.max(nLeft, 64)];     // (dist ascending, local index)
        if (sD.length < nLeft) {
            sD = new float[nLeft];
            sX = new float[nLeft]; sY = new float[nLeft];
            sM = new float[nLeft]; sP = new float[nLeft];
            sA = new int[nLeft];
        }
        for (int c = 0; c < nLeft; c++) {
            int base = c*nLeft, nb = partnerN[c];
            if (nb < 2) continue;
            for (int t = 0; t < nb; t++) dl[t] = (long)t | (long)Float.floatToIntBits(partnerD[base+t]) << 32;
            Arrays.sort(dl, 0, nb);
            float cx = left[c*16], cy = left[c*16+1];
            for (int t = 0; t < nb; t++) {
                int jIdx = (int)(dl[t] & 0x7fffffff), j = partnerJ[base+jIdx];
                sD[t] = partnerD[base+jIdx];
                sX[t] = left[j*16]-cx; sY[t] = left[j*16+1]-cy;
                sM[t] = left[j*16+2]; sP[t] = left[j*16+3];
                sA[t] = jIdx;
            }
            int np = 0;
            for (int k = 0; k < nb; k++) {
                int j = partnerJ[base+k];
                float d1 = partnerD[base+k], dx = left[j*16]-cx, dy = left[j*16+1]-cy, m1 = left[j*16+2], p1 = left[j*16+3];
                float lo = 0.60f*d1, hi = 1.67f*d1;
                int t0 = 0, t1 = nb; while (t0 < t1) { int mid = (t0+t1)>>>1; if (sD[mid] < lo) t0 = mid+1; else t1 = mid; }
                for (int t = t0; t < nb; t++) {
                    float d2 = sD[t]; if (d2 > hi) break;
                    int kIdx = sA[t]; if (kIdx <= k) continue;
                    float m2 = sM[t]; if (sP[t] != p1 || !(m1 < m2*1.5f && m2 < m1*1.5f)) continue;
                    float cos = Math.abs(sX[t]*dx + sY[t]*dy);
                    if (cos >= d1*0.5f*d2) continue;// the two sides must be roughly perpendicular
                    float angDev = cos/(d1*d2);
                    if (angDev >= 0.5f) continue;
                    float logRatio = Math.abs((float)Math.log(d1/d2));
                    float score = angDev + logRatio;
                    if (score >= 0.5f) continue;
                    if (np == pl.length) pl = scrL = Arrays.copyOf(pl, pl.length*2);
                    pl[np++] = ((long)(k*nb + kIdx) << 32) | Float.floatToIntBits(score);
                }
            }
            Arrays.sort(pl, 0, np);
            for (int q = 0; q < np; q++) {
                int kIdx = (int)(pl[q] >>> 32) / nb, tIdx = (int)(pl[q] >>> 32) % nb;
                if (nTriples == tScore.length) { tScore = Arrays.copyOf(tScore, Math.max(64, nTriples*2)); triples = Arrays.copyOf(triples, tScore.length*3); }
                int ti = nTriples*3;
                triples[ti] = c; triples[ti+1] = partnerJ[base+kIdx]; triples[ti+2] = partnerJ[base+tIdx];
                tScore[nTriples] = Float.intBitsToFloat((int)pl[q]); nTriples++;
            }
        }
        final long tP2 = System.nanoTime();
        final long tP3;
        // order the triples by score: bucket sort on the score, then sort within each bucket
        {
            int[] sorted = new int[3*nTriples];
            final int B = 2048; int[] bpos = new int[B+1];
            for (int i = 0; i < nTriples; i++) bpos[Math.min(B-1, (int)(tScore[i]*4096f)) + 1]++;
            for (int b = 0; b < B; b++) bpos[b+1] += bpos[b];
            tP3 = System.nanoTime();
            long[] keys = new long[nTriples];
            int[] pos = Arrays.copyOf(bpos, B);
            for (int i = 0; i < nTriples; i++) keys[pos[Math.min(B-1, (int)(tScore[i]*4096f))]++] = ((long)Float.floatToIntBits(tScore[i]) << 32) | i;
            for (int b = 0; b < B; b++) if (bpos[b+1]-bpos[b] > 1) Arrays.sort(keys, bpos[b], bpos[b+1]);
            for (int i = 0; i < nTriples; i++) { int src = (int)(keys[i] & 0x7fffffff)*3; System.arraycopy(triples, src, sorted, i*3, 3); }
            triples = sorted;
        }
        for (int ti = 0; ti < nTriples; ti++) {
            int a = triples[ti*3], b = triples[ti*3+1], c = triples[ti*3+2];
            if (used[a] || used[b] || used[c]) continue;
            float ax = left[a*16], ay = left[a*16+1];
            float m = (left[a*16+2] + left[b*16+2] + left[c*16+2])/3;
            float ux = left[b*16]-ax, uy = left[b*16+1]-ay, wx = left[c*16]-ax, wy = left[c*16+1]-ay;
            float k = 3.5f*m;
            float ku = k/(float)Math.sqrt(ux*ux + uy*uy), kw = k/(float)Math.sqrt(wx*wx + wy*wy);
            // extend the a-b side by 3.5 modules beyond a and beyond b
            float x0 = ax - ku*ux, y0 = ay - ku*uy;
            float x1 = ax + ux*(ku + 1), y1 = ay + (ku + 1)*uy;
            // and the a-c side by 3.5 modules on both ends
            float mwx = kw*wx, mwy = kw*wy;
            float pwx = wx*(kw + 1), pwy = (kw + 1)*wy;
            used[a] = used[b] = used[c] = true;
            report(new float[]{ x0-mwx, y0-mwy, x1-mwx, y1-mwy,
                                x1+pwx, y1+pwy, x0+pwx, y0+pwy },
                    "triple", a, b, c);
        }
        // (b) Micro QR / rMQR: try each still unused candidate as a single finder
        boolean microServer = microOn(ctx, "MICRO_QR"), rmqrServer = microOn(ctx, "RMQR");
        if (microServer || rmqrServer) {
            if (micro == null) { micro = new MicroQr(); rmqr = new RMqr(); }
            boolean budgeted = ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS;
            int tries = budgeted ? (ctx.budgetExpired() ? 0 : 3) : Integer.MAX_VALUE;
            for (int nn = 0; nn < nLeft && tries > 0; nn++) {
                int i = budgeted && nLeft > 0 ? (int)((nn + ctx.frame) % nLeft) : nn;
                if (used[i]) continue;
                tries--;
                float[] pts = new float[8]; System.arraycopy(left, i*16+4, pts, 0, 8);
                long t0 = stats ? System.nanoTime() : 0;
                Result rs = microServer ? micro.tryFinder(ctx.level(0), pts, true) : null;
                if (rs == null && rmqrServer) rs = rmqr.tryFinder(ctx.level(0), pts);
                if (stats) { MQ_NS += System.nanoTime() - t0; MQ_N++; }
                if (rs != null) { results.add(rs); used[i] = true; }
            }
        }
        // (c) pairs: diagonal guess if the pair lies oblique to the finder, otherwise a side guess
        for (int i = 0; i < nLeft; i++) {
            if (used[i]) continue;
            int best = -1; float bestD = 1e30f;
            for (int j = 0; j < nLeft; j++) if (j != i && !used[j] && partners(i, j)) {
                float d = dist(i, j); if (d < bestD) { bestD = d; best = j; }
            }
            if (best >= 0) {
                used[best] = used[i] = true;
                float px = left[i*16], py = left[i*16+1], qx = left[best*16], qy = left[best*16+1];
                float m = (left[i*16+2] + left[best*16+2])*0.5f;
                float dx = qx-px, dy = qy-py;
                float k = m*3.5f/bestD;
                float ax = left[i*16+6]-left[i*16+4], ay = left[i*16+7]-left[i*16+5];
                float c = Math.abs(ax*dx + ay*dy)/((float)Math.sqrt(ax*ax + ay*ay)*bestD);
                if (c > 0.5f && c < 0.866f) {
                    // pair at an oblique angle to the finder's edge -> the two are diagonal corners
                    float mx = (px+qx)*0.5f, my = (py+qy)*0.5f;
                    float hx = dx*(k + 0.5f), hy = dy*(k + 0.5f);
                    report(new float[]{ mx-hx, my-hy, mx+hy, my-hx, mx+hx, my+hy, mx-hy, my+hx }, "diag", i, best);
                    continue;
                }
                float vx = -dy, vy = dx;
                float bx = px + dx*0.5f, byy = py + dy*0.5f;
                float lA = texture(bx+vx*0.5f, byy+vy*0.5f, dx, dy), lB = texture(bx-vx*0.5f, byy-vy*0.5f, dx, dy);
                if (lB > lA) { float t = lA; lA = lB; lB = t; vx = -vx; vy = -vy; }
                // grow perpendicular towards the side with more texture
                if (lA > lB*1.5f + 1) {
                    bx = px - k*dx - k*vx; byy = py - k*dy - k*vy;
                    float l = 2*k + 1;
                    report(new float[]{ bx, byy, bx + l*dx, byy + l*dy, bx + l*dx + l*vx, byy + l*dy + l*vy, bx + l*vx, byy + l*vy }, "adj", i, best);
                } else {
                    bx = px - k*dx - k*vx; byy = py - k*dy - k*vy;
                    report(new float[]{ bx, byy, bx + (2*k + 1)*dx, byy + (2*k + 1)*dy, bx + (2*k + 1)*dx + 2*k*vx, byy + (2*k + 1)*dy + 2*k*vy, bx + 2*k*vx, byy + 2*k*vy }, "edge", i, best);
                }
            }
        }
        // (d) remaining singles: grown box around the candidate
        for (int i = 0; i < nLeft; i++) {
            if (used[i]) continue;
            {
                report(grown(i, 2.0f), "single", i); continue;
            }
        }
        if (RapDecoder.trace) System.err.printf("    finish: n=%d triples=%d partners %.2f ms, triple search %.2f ms, sort %.2f ms, rest %.2f ms%n",
                nLeft, nTriples, (tP1-tP0)/1e6, (tP2-tP1)/1e6, (tP3-tP2)/1e6, (System.nanoTime()-tP3)/1e6);
    }

}
