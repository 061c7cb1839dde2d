package com.lannelix.decoder;
import java.util.Arrays;
import java.util.List;

public final class DmDecoder implements SymbolDecoder {

    static final int T_BAL;
    static final int T_VOTES;
    static boolean debug;

    private FrameContext ctx;
    private List<Result> results;
    private boolean inv;
    private int clsStamp;
    private int nDone;
    private int nLab;
    private int pLo, pHi;
    private int rx, ry, rw, rh;
    private float sigma;
    private float wsc, wox, woy, wsigma;
    private float hsc, hox, hoy;
    private float hsigma;
    private LumaImage wp, hp, sp;

    private final float[] spac = new float[1200];
    private final float[] done = new float[64];
    private boolean[] own = new boolean[0];
    private int[] bbox = new int[0];
    private int[] integ2 = new int[0];
    private final int[] hist = new int[256];
    private final float[] edges = new float[1024];
    private final float[] res = new float[1024];

    private void emit(Result r) {
        results.add(r);
        if (nDone < 16) {
            // Record the decoded symbol's axis-aligned bounding box from its four corner points;
            // only the first 16 boxes fit in done.
            done[nDone*4] = Math.min(Math.min(r.corners[0], r.corners[2]), Math.min(r.corners[4], r.corners[6]));
            done[nDone*4+1] = Math.min(Math.min(r.corners[1], r.corners[3]), Math.min(r.corners[5], r.corners[7]));
            done[nDone*4+2] = Math.max(Math.max(r.corners[0], r.corners[2]), Math.max(r.corners[4], r.corners[6]));
            done[nDone*4+3] = Math.max(Math.max(r.corners[1], r.corners[3]), Math.max(r.corners[5], r.corners[7]));
            nDone++;
        }
        float minx = done[nDone*4-4], miny = done[nDone*4-3];
        float maxx = done[nDone*4-2], maxy = done[nDone*4-1];
        // release labelled blobs whose centre lies inside the box just decoded
        for (int i = 1; i <= nLab; i++) {
            if (!own[i]) continue;
            // Blob centres are kept in ROI coordinates, so shift by the ROI origin and then map
            // through hsc/hox/hoy into the same frame as the decoded corners.
            float cx = (bbox[i*4] + bbox[i*4+2])*0.5f + this.rx;
            float cy = (bbox[i*4+1] + bbox[i*4+3])*0.5f + this.ry;
            cx = cx*hsc + hox;
            cy = cy*hsc + hoy;
            if (cx > minx && cx < maxx && cy > miny && cy < maxy)
                own[i] = false;
        }
    }

    private byte[] roiBuf = new byte[0];
    private LumaImage roiIm;

    private void smoothRoi(int rx, int ry, int rw, int rh, int win) {
        LumaImage src = ctx.image;
        int m = win/2;
        // Pad the ROI by half a window on each side, clipped to the image, so border pixels can
        // still average over real neighbours.
        int l = Math.max(0, rx-m), t = Math.max(0, ry-m);
        int r = Math.min(src.width, rx+rw+m), b = Math.min(src.height, ry+rh+m);
        int pw = r-l, ph = b-t;
        if (integ2.length < (pw+1)*(ph+1)) integ2 = new int[(pw+1)*(ph+1)];
        FrameContext.integralOf(src, l, t, pw, ph, integ2);
        if (roiBuf.length < rw*rh) roiBuf = new byte[rw*rh];
        if (roiIm == null || roiIm.data != roiBuf || roiIm.width != rw || roiIm.height != rh)
            roiIm = new LumaImage(roiBuf, rw, rh, rw);
        // box filter of size win via the integral image, rounded to nearest
        for (int y = 0; y < rh; y++) {
            int absy = ry+y;
            int y0 = Math.max(t, absy-m) - t, y1 = Math.min(b, absy+m+1) - t;
            for (int x = 0; x < rw; x++) {
                int absx = rx+x;
                int x0 = Math.max(l, absx-m) - l, x1 = Math.min(r, absx+m+1) - l;
                int s = integ2[y1*(pw+1)+x1] - integ2[y0*(pw+1)+x1]
                    - integ2[y1*(pw+1)+x0] + integ2[y0*(pw+1)+x0];
                // At the image edge the window is clipped, so divide by the actual pixel count; an
                // interior pixel with win=5 averages 25 pixels.
                int area = (x1-x0)*(y1-y0);
                roiBuf[y*rw+x] = (byte)((s + (area>>1))/area);
            }
        }
        wp = roiIm;
        wsc = 1;
        wox = rx; woy = ry;
        // Averaging over the window lowers the noise level, so the noise estimate is scaled down
        // with it.
        wsigma = sigma / win;
    }

    private boolean onPlane(int rx, int ry, int rw, int rh, boolean full) {
        long t0 = System.nanoTime();
        int ox = full ? 0 : rx, oy = full ? 0 : ry;
        Arrays.fill(hist, 0);
        // Sample about 40 points along the shorter side, e.g. a 400x200 region gives step 5.
        int step = Math.max(1, Math.min(rw, rh)/40);
        byte[] px = wp.data;
        int cnt = 0;
        for (int y = step/2; y < rh; y += step) {
            int p = (oy+y)*wp.rowStride + ox;
            for (int x = step/2; x < rw; x += step, cnt++)
                hist[px[p + x] & 0xff]++;
        }
        // 5th and 95th percentile of the sampled luma
        int lo = 0, hi = 255, acc = 0;
        for (; lo < 255; lo++) {
            acc += hist[lo];
            // Stop once at least 5% of the samples (acc*20 >= cnt) lie at or below lo.
            if (acc*20 >= cnt) break;
        }
        acc = 0;
        for (; hi > 0; hi--) {
            acc += hist[hi];
            if (acc*20 >= cnt) break;
        }
        tm(1, t0);
        // Reject regions whose contrast barely exceeds the noise.
        if (hi-lo < wsigma*3+4) return false;
        pLo = lo; pHi = hi;

        // The edge threshold is a fifth of the contrast range, but never below three noise levels
        // plus 3.
        int th = (int) Math.max((hi-lo)/5f, wsigma*3 + 3), ns = 0;
        int vr = 0, vc = 0, hRuns = 0, vRuns = 0;
        int mx = Math.max(3, Math.min(16, rh/24));
        int mc = Math.max(3, Math.min(16, rw/24));
        int votes = 0;
        for (int t = 0; t < mx+mc && ns < spac.length-200; t++) {
            // Interleave rows and columns in proportion to their targets, each 3..16 lines at one
            // per 24 pixels.
            boolean gr = vr < mx && (vc >= mc || vr*mc <= vc*mx);
            int np;
            if (gr) {
                np = ctx.trackEdges(px, (oy+(vr+1)*rh/(mx+1))*wp.rowStride + ox,
                    1, Math.min(rw, 1000), th, edges);
                vr++; hRuns += np;
            } else {
                np = ctx.trackEdges(px, wp.rowStride*oy + ox + (vc+1)*rw/(mc+1),
                    wp.rowStride, Math.min(rh, 1000), th, edges);
                vc++; vRuns += np;
            }
            if (np < 6) continue;
            int e0 = ns;
            for (int i = 1; i < np && ns < spac.length; i++) spac[ns++] = edges[i] - edges[i-1];
            System.arraycopy(spac, e0, res, 0, Math.min(res.length, ns-e0));
            int nr = Math.min(res.length, ns-e0);
            Arrays.sort(res, 0, nr);
            // A gap counts as oversized above three times the 30th-percentile gap of this line.
            float cap = res[nr*3/10]*3;
            // longest run of edges without an oversized gap
            int bs = 0, be = -1, rs = 0;
            for (int i = 1; i <= np; i++) {
                // i == np closes the final run.
                if (i == np || edges[i]-edges[i-1] > cap) {
                    if (i-1-rs > be-bs) { bs = rs; be = i-1; }
                    rs = i;
                }
            }
            if (be-bs < 5) continue;
            // The parity of the run's first and last edge, combined with firstFalling, tells
            // whether the run starts and ends on dark.
            boolean sl = (bs&1)!=0 ^ ctx.firstFalling, el = (be&1)!=0 ^ ctx.firstFalling;
            votes += (sl ? 1 : -1) + (el ? -1 : 1);
        }
        if (debug) System.err.println("dm cand " + rx + "," + ry + " " + rw + "x" + rh + " ns=" + ns + " he=" + hRuns + " ve=" + vRuns);
        if (ns < 8) return false;
        // Reject regions where edge density per scanline length differs by more than 3.5x between
        // rows and columns.
        if (T_BAL != 0 && ((float)hRuns*rh*vc > (float)vRuns*3.5f*rw*vr
            || (float)vRuns*rw*vr > (float)hRuns*3.5f*rh*vc)) return false;
        Arrays.sort(spac, 0, ns);
        float mEst = spac[ns*3/10];
        // A strong vote (|pol| == 2) means only that polarity is tried below.
        int pol = votes >= T_VOTES*(vr+vc)/6 ? 2 : votes <= -T_VOTES*(vr+vc)/6 ? -2 :
            votes >= 0 ? 1 : -1;
        if (debug) System.err.println("dm region " + rx + "," + ry + " " + rw + "x" + rh
            + " mEst=" + mEst + " pol=" + pol + " wsigma=" + wsigma);

        // Modules under 2.7 px are decoded on a 2x upsampled copy, and hsc = 0.5 maps results
        // back.
        if (mEst < 2.7f && !full && rw*rh <= 90000) {
            long t2 = System.nanoTime();
            hp = ctx.upsample2(rx, ry, rw, rh);
            wp = hp;
            sp = hp;
            tm(5, t2);
            wsc = 0.5f;
            hsc = 0.5f;
            wox = hox = rx; woy = hoy = ry;
            hsigma = wsigma = sigma;
            this.rx = 0; this.ry = 0;
            this.rw = hp.width; this.rh = hp.height;
            mEst *= 2;
        } else if (full) {
            hp = wp;
            hsc = 1;
            hox = rx; hoy = ry;
            hsigma = wsigma;
            sp = ctx.image;
            this.rx = 0; this.ry = 0;
            this.rw = rw; this.rh = rh;
        } else {
            // Choose a pyramid level so the module stays small, e.g. mEst 12 gives level 2, hsc 4
            // and mEst 3.
            int lv = mEst < 5 ? 0 : mEst < 10 ? 1 : 2;
            hp = ctx.level(lv);
            hsc = 1 << lv;
            hox = 0; hoy = 0;
            hsigma = sigma / hsc;
            sp = ctx.image;
            this.rx = rx >> lv; this.ry = ry >> lv;
            // Round up when scaling, e.g. rw 101 at level 1 gives 51, clipped to the level's
            // width.
            this.rw = Math.min(hp.width - this.rx, rw + (1 << lv) - 1 >> lv);
            this.rh = Math.min(hp.height - this.ry, rh + (1 << lv) - 1 >> lv);
            mEst /= hsc;
        }
        clsStamp++;
        boolean ok = false;
        for (int k = 0; k < 2 && !ok && !ctx.expired(); k++) {
            if (k == 1 && Math.abs(pol) > 1) break;
            // The first try uses the voted polarity; the second try flips it.
            inv = k == 0 ? pol < 0 : !inv;
            ok = attempt(mEst);
        }
        return ok;
    }

}
