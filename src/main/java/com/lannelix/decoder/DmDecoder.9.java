package com.lannelix.decoder;
import java.util.Locale;

public final class DmDecoder implements SymbolDecoder {

    static boolean debug;
    static final boolean STAT, DUMP;

    static final float T_FINDER;

    static final int T_BLUR;

    private final ReedSolomon rs = new ReedSolomon(301, 1);
    private final DmBits bits = new DmBits();

    // -- scratch: corners, gray levels, rendered matrix, ECC buffers ----------
    private DmBlur blur;
    private FrameContext ctx;
    // image the corners refer to, and the scale and offset that map them into
    // source image coordinates
    private LumaImage wp;
    private LumaImage sp;
    private float wsc, wox, woy;
    // deferred blur queue: while not replaying, attempts are recorded here
    // instead of being run at once
    private int nDef;
    private boolean deferredRun;
    private final float[] dx4 = new float[4], dy4 = new float[4];
    float gLo, gHi;
    private boolean inv;
    private float sigma;
    final float[] vals = new float[144*144];
    final byte[] dark = new byte[144*144];
    final byte[] conf = new byte[144*144];
    private final int[] cw = new int[2178], cwFix = new int[2178], blk = new int[256];
    private final int[] cwConf = new int[2178];   // worst bit confidence per codeword
    private final int[] work = new int[256];
    private final int[] bidx = new int[256];
    private final int[] eras = new int[72];
    private final int[] order = new int[256];
    private final byte[] bitConf = new byte[8*2178];// per-bit confidence of cw[]
    private float stShare;
    // deferred entries: corners, polarity, gray levels and side, 8 slots
    private int nBlur;
    private final float[] defQ = new float[8*8];  // dx4[0..4] dy4[0..4]
    private final boolean[] defInv = new boolean[8];
    private final float[] defG = new float[2*8];  // gLo gHi
    private final float[] lo = new float[144*144], hi = new float[144*144], tlo = new float[144*144], thi = new float[144*144];
    private final float[] defSide = new float[8]; // warpSide at submit time
    private static final double[] LOG2FACT;

    private Result blurPath(float warpSide) {
        if (nBlur >= T_BLUR || ctx.expired()) return null;
        nBlur++;
        // outside a replay, attempts on the current image are queued for later
        if (!deferredRun && wp == ctx.image && sp == wp) {
            int i = nDef++;
            System.arraycopy(dx4, 0, defQ, i*8, 4);
            System.arraycopy(dy4, 0, defQ, i*8 + 4, 4);
            defInv[i] = inv;
            defG[i*2]=gLo; defG[i*2+1]=gHi;
            defSide[i] = warpSide;
            return null;
        }
        if (blur == null) blur = new DmBlur(this);
        long t0 = System.nanoTime();
        // edge lengths of the corner quad
        float[] sides = new float[4];
        // Side i runs from corner i to corner i+1, wrapping from the last corner back to the
        // first.
        for (int i=0;i<4;i++) { int j=(i+1)&3; sides[i]=(float)Math.hypot(dx4[j]-dx4[i], dy4[j]-dy4[i]); }
        boolean ok = blur.run(warpSide, sides, sigma);
        // stage-1 corners in source image coordinates
        float[] img1 = null;
        // Stage-1 corners are copied before the rotation below rewrites dx4/dy4.
        if (blur.stage == 1) {
            img1 = new float[8];
            for (int i = 0; i < 4; i++) {
                img1[i*2] = dx4[i]*wsc + wox;
                img1[i*2+1] = dy4[i]*wsc + woy;
            }
        }
        if (!ok && debug) System.err.println("dm blur failed: " + blur.why);
        Result r = null;
        if (ok) {
            // rotate the corners to the grid's orientation
            int r0 = blur.rotation();
            float[] ax = new float[4], ay = new float[4];
            // Corner i takes the old corner (i+r0)&3.
            for (int i = 0; i < 4; i++) { int s=(i+r0)&3; ax[i]=dx4[s]; ay[i]=dy4[s]; }
            System.arraycopy(ax,0,dx4,0,4); System.arraycopy(ay,0,dy4,0,4);
            int rows = blur.rows(), cols = blur.cols();
            if (DUMP) dumpGrid(rows, cols);
            DmSpec s = DmSpec.find(rows, cols);
            if (s != null) r = decodeMatrix(s, false, rows, cols);
            // If the grid does not read as rows x cols, it is retried as a mirrored cols x rows
            // symbol.
            if (r == null) { s = DmSpec.find(cols, rows); if (s != null) r = decodeMatrix(s, true, rows, cols); }
            if (debug) System.err.println("dm blur " + rows + "x" + cols + (r != null ? " decoded" : " not decoded"));
            if (STAT) System.err.println("dmstat blurresult " + (r != null ? 1 : 0));
        }
        tm(8, t0);
        // report an unread stage-1 region
        if (r == null && img1 != null) {
            noteUnread(img1);
            if (FrameContext.evLog != null) FrameContext.ev("D", img1, String.format(Locale.ROOT,
                    "blur=1 t1=%.2f ratio=%.2f t2=%.2f su=%.2f sv=%.2f size=%dx%d side=%.0f",
                blur.t1, blur.tRatio, blur.t2v, blur.su, blur.sv, blur.rows(), blur.cols(), warpSide*wsc));
        }
        return r;
    }

    private void dumpGrid(int rows, int cols) {
        StringBuilder sb = new StringBuilder("dmdump "+rows+" "+cols+" ");
        for (int i=0;i<rows*cols;i++) sb.append(dark[i]!=0?'1':'0');
        sb.append(' ');
        // Confidence is shown as one digit, conf/26 capped at 9, so 255 prints as 9.
        for (int i=0;i<rows*cols;i++) sb.append((char)('0'+Math.min(9, (conf[i]&255)/26)));
        System.err.println(sb);
    }

    // decode a sampled grid once enough of its finder pattern matches
    Result decodeSampled(int rows, int cols) {
        float s = finderShare(rows, cols);
        if (debug) System.err.printf("dm grid %dx%d finder=%.2f%n", rows, cols, s);
        if (DUMP) dumpGrid(rows, cols);
        stShare = s;
        // stShare is stored even when the grid is rejected.
        if (s < T_FINDER) return null;
        DmSpec ss = DmSpec.find(rows, cols);
        if (ss != null) { Result r = decodeMatrix(ss, false, rows, cols); if (r != null) return r; }
        ss = DmSpec.find(cols, rows);
        return ss != null ? decodeMatrix(ss, true, rows, cols) : null;
    }

    // binarizes vals against the midpoint of the smoothed local 3x3 min/max;
    // conf holds each cell's margin from that midpoint
    private void binarize(int rows, int cols) {
        int n = rows*cols;
        // 3x3 min/max into tlo/thi
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int i0=Math.max(0,r-1), i1=Math.min(rows-1,r+1), j0=Math.max(0,c-1), j1=Math.min(cols-1,c+1);
                float lo=Float.MAX_VALUE, hi=-Float.MAX_VALUE;
                for (int i=i0;i<=i1;i++) for (int j=j0;j<=j1;j++) { float v=vals[i*cols+j]; if (v<lo) lo=v; if (v>hi) hi=v; }
                tlo[r*cols+c]=lo; thi[r*cols+c]=hi;
            }
        // 3x3 mean of tlo/thi into lo/hi
        float spreadSum = 0;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int i0=Math.max(0,r-1), i1=Math.min(rows-1,r+1), j0=Math.max(0,c-1), j1=Math.min(cols-1,c+1);
                float lo=0, hi=0; int cnt=0;
                // Windows are clipped at the border, so cnt is 4 at corners and 6 along edges.
                for (int i=i0;i<=i1;i++) for (int j=j0;j<=j1;j++) { lo+=tlo[i*cols+j]; hi+=thi[i*cols+j]; cnt++; }
                spreadSum += (hi-lo)/cnt;
                lo/=cnt; hi/=cnt;
                this.lo[r*cols+c]=lo; this.hi[r*cols+c]=hi;
            }
        float meanSpread = spreadSum/n;
        for (int i = 0; i < n; i++) {
            float spread = hi[i]-lo[i], mid = (hi[i]+lo[i])*0.5f;
            dark[i] = (byte)(vals[i] < mid ? 1 : 0);
            // margin confidence: deviation from the local midpoint, damped where the
            // local contrast is below 35% of the mean
            float cc = spread > 0.001f ? Math.abs(vals[i]-mid)/(spread*0.5f) : 0f;
            // Where local contrast is under 35% of the mean, confidence is scaled by at most one
            // half, falling to 0 as the contrast vanishes. At 0.175 of the mean the factor is
            // 0.25.
            if (spread < meanSpread*0.35f) cc *= (float)spread/(meanSpread*0.35f)*0.5f;
            // A cell at the local extreme (cc=1) maps to 180; cc ≥ 1.42 saturates at 255.
            conf[i] = (byte)Math.min(255, (int)(cc*180f));
        }
    }

    // decode a grid of already binarized modules, all at full confidence
    Result decodeModules(byte[] bits01, int rows, int cols) {
        DmSpec s = DmSpec.find(rows, cols);
        if (s == null) return null;
        // With a confidence of 255, every bit counts as trusted in the erasure agreement check.
        for (int i=0;i<rows*cols;i++) { dark[i] = bits01[i]; conf[i]=(byte)255; }
        wsc=1;
        return decodeMatrix(s, false, rows, cols);
    }

    // readModules + placement + per-block RS + stream parse (with light retry)
    private Result decodeMatrix(DmSpec sp, boolean transposed, int rows, int cols) {
        int[] p = sp.placement();
        // -- readModules + bit confidence per raw codeword ----------------------
        for (int i = 0; i < sp.total; i++) {
            int v = 0, cn = 255;
            for (int b = 0; b < 8; b++) {
                int q = p[i*8+b], rr = q/sp.cols, cc = q%sp.cols;
                // A mirrored read goes across the anti-diagonal. Spec row rr becomes grid column
                // sp.rows-1-rr, and spec column cc becomes grid row sp.cols-1-cc, which stays
                // inside the rows x cols grid because sp.cols == rows here.
                int r = transposed ? (sp.cols-1-cc)*cols + (sp.rows-1-rr) : rr*cols + cc;
                v = v<<1 | dark[r];
                int c = conf[r]&255; bitConf[i*8+b]=(byte)c; if (c<cn) cn=c;
            }
            cw[i]=v; cwConf[i]=cn;
        }

        // -- deinterleaved blocks -----------------------------------------------
        int nb = sp.blocks, nec = sp.ec/nb;
        double evidence = 0; int corrected = 0;
        // when the data does not split evenly over the blocks, the alignment of
        // the error correction codewords is tried both ways
        int passes = sp.data % nb != 0 ? 2 : 1;
        passLoop:
        for (int pass = 0; pass < passes; pass++) {
        evidence = 0;
        corrected = 0;
        for (int b = 0; b < nb; b++) {
            int n = 0;
            for (int i = b; i < sp.data; i += nb) { bidx[n]=i; blk[n++]=cw[i]; }
            // On the first pass the error correction codewords of block b start pad places after
            // the data, with pad = (b - data%nb) mod nb. For data=10 and nb=3, blocks 0, 1 and 2
            // get pads 2, 0 and 1. The second pass uses pad = b instead.
            int pad = pass == 0 ? ((b - sp.data % nb) % nb + nb) % nb : b;
            for (int i = sp.data + pad; i < sp.total; i += nb) { bidx[n]=i; blk[n++]=cw[i]; }
            double ev = decodeBlock(n, nec);
            if (ev < 0) {
                if (debug) System.err.println("dm rs fail block " + b + (transposed ? " (mirrored)" : ""));
                // A failed block restarts with the other alignment; only a failure on the last
                // pass gives up.
                if (pass == passes - 1) return null;
                continue passLoop;
            }
            evidence += ev;
            for (int i = 0; i < n; i++) { if (cw[bidx[i]] != work[i]) corrected++; cwFix[bidx[i]] = work[i]; }
        }
        // cw is overwritten only after every block succeeds, so a failed first pass leaves the raw
        // codewords for the second.
        System.arraycopy(cwFix, 0, cw, 0, sp.total);
        break; }

        // -- data stream + parse ------------------------------------------------
        String text = bits.parse(cw, sp.data);
        if (text == null) { if (debug) { StringBuilder sb2=new StringBuilder("dm malformed stream:"); for(int i=0;i<sp.data;i++) sb2.append(' ').append(cw[i]); System.err.println(sb2); } return null; }

        // padding counts as 8 bits of evidence each, up to 16
        double score = evidence + Math.min(16, bits.pads*8);
        if (debug) System.err.printf("dm decoded %dx%d evidence=%.1f corrected=%d%n", sp.rows, sp.cols, score, corrected);
        // reject weakly supported decodes
        if (score < 30) return null;

        byte[] raw = new byte[sp.data]; for (int i = 0; i < sp.data; i++) raw[i] = (byte)cw[i];
        float[] corners = new float[8];
        // mirrored reads relabel the corners so they keep the same order
        int[] cm = transposed ? new int[]{2,1,0,3} : new int[]{0,1,2,3};
        for (int i = 0; i < 4; i++) { int s=cm[i]; corners[i*2]=dx4[s]*wsc+wox; corners[i*2+1]=dy4[s]*wsc+woy; }
        return new Result("DATA_MATRIX", text, raw, corners, (int)Math.min(100.0, score),
                bits.gs1 ? QrDecoder.gs1Of(text) : null);
    }

    private double decodeBlock(int n, int nec) {
        // fast path: no erasures
        System.arraycopy(blk, 0, work, 0, n);
        int ne = rs.decode(work, n, nec, eras, 0);
        if (ne >= 0) {
            // Parity bits minus the cost of the corrections. For example, nec=10, n=20 and one
            // error gives 80 - (8 + log2 20) ≈ 67.7.
            double ev = nec * 8. - cost(n, ne);
            // Below 16 bits, the plain result is too weakly supported, so erasure decoding is
            // tried instead.
            if (ev >= 16) return ev;
        }
        // erasures: least confident codewords first
        int m1 = 0;
        for (int i = 0; i < n; i++) {
            int c = cwConf[bidx[i]];
            int j = i-1;
            // Insertion sort of block positions by ascending codeword confidence. Ties keep block
            // order, so the first m1 entries are exactly the codewords below 64.
            while (j >= 0 && cwConf[bidx[order[j]]] > c) { order[j+1]=order[j]; j--; }
            order[j+1]=i;
            if (c < 64) m1++;
        }
        int m2 = 0;
        while (m2 < n && cwConf[bidx[order[m2]]] <= 24) m2++;
        // candidate erasure counts: near-certain misreads (m2), low-confidence
        // codewords (m1), half the parity and all but two parity codewords
        int maxEras = nec - 2;
        int cand[] = {Math.min(m2, maxEras), Math.min(m1, maxEras), nec/2, maxEras};
        int prev = 0;
        for (int ci = 0; ci < 4; ci++) {
            int e = cand[ci];
            // A count of zero is skipped, and so is one equal to the count just tried, since
            // repeating it gives the same result.
            if (e <= 0 || e == prev) continue;
            for (int i = 0; i < e; i++) eras[i]=order[i];
            System.arraycopy(blk, 0, work, 0, n);
            int ne2 = rs.decode(work, n, nec, eras, e);
            if (ne2 >= 0) {
                // Each erased codeword gives up its 8 bits of evidence, and the correction cost is
                // taken over the n-e codewords that remain.
                double ev = (nec-e)*8. - cost(n-e, ne2);
                if (ev >= 16) {
                    // accept only if the confident bits of the erased codewords
                    // mostly agree with the correction
                    int dis = 0, trusted = 0;
                    for (int i = 0; i < e; i++) {
                        int t = eras[i], b = blk[t]^work[t];
                        int base = bidx[t]*8;
                        for (int bit = 0; bit < 8; bit++) if ((bitConf[base+bit]&255) >= 128) { trusted++; if (((b>>(7-bit))&1)!=0) dis++; }
                    }
                    // The slack of 4 lets a quarter of (trusted+4) bits disagree. With 8 trusted
                    // bits, up to 3 flips pass; with none, any correction passes.
                    trusted += 4;
                    if (dis*4 <= trusted) return ev;
                }
            }
            prev = e;
        }
        return -1;
    }
    // evidence spent on correcting t of n codewords: 8 bits each plus log2 C(n,t)
    private static double cost(int n, int t) { return t <= 0 ? 0 : 8.*t + LOG2FACT[n] - LOG2FACT[t] - LOG2FACT[n-t]; }
    private static float cross(float ax, float ay, float bx, float by, float cx, float cy) { return (bx-ax)*(cy-ay) - (by-ay)*(cx-ax); }
    @Override public int family() { return 1; }
}
