package com.lannelix.decoder;
import java.util.Arrays;
import java.util.List;

/**
 * DataMatrix decoder.
 */
public final class DmDecoder implements SymbolDecoder {
    static boolean debug = System.getProperty("dmdebug") != null;

    // Tunables are system properties (-Ddm.<name>=...), read once.
    static final float T_WBORDER = P("wborder", 0.25f);
    static final float T_ORIENT = P("orient", 2.5f);
    static final float T_SOLID = P("solid", 0.10f);
    static final float T_CLOCK = P("clock", 0.25f);
    static final float T_BORDER = P("border", 0.72f);
    static final float T_FINDER = P("finder", 0.70f);
    /**
     * Float properties are truncated toward zero here, so -Ddm.seeds=4.9 gives 4.
     */
    static final int T_SEEDS = (int) P("seeds", 4);
    static final int T_RANSAC = (int) P("ransac", 48);
    static final int T_VOTES = (int) P("votes", 99);
    static final int T_HULL = (int) P("hull", 0);
    static final int T_BAL = (int) P("bal", 1);
    static final float T_SEEDBOX = P("seedbox", 6);
    static final float T_CELL = P("cell", 0.70f);
    static final boolean STAT = System.getProperty("dmstat") != null;
    static final boolean DUMP = System.getProperty("dmdump") != null;
    static final boolean PROF = System.getProperty("dmprof") != null;
    static final long[] ST = new long[8];
    static final long[] TM = new long[12];  // per-stage time; stage 6 is the whole frame
    static final int[] CN = new int[12];
    static { if (PROF) Runtime.getRuntime().addShutdownHook(new Thread() { @Override public void run() {
        // Math.max(1, ...) avoids dividing by zero when no frame was decoded.
        System.err.printf("classify %.3f ms/frame (%d fresh) runs %.3f ms/frame%n",
                ST[4] / 1e6 / Math.max(1, CN[6]), ST[5],
                ST[6] / 1e6 / Math.max(1, CN[6]));
        System.err.printf("components: roi px %.0f runs %.0f labels %.0f per call%n",
                (double) ST[0] / Math.max(1L, ST[3]),
                (double) ST[1] / Math.max(1L, ST[3]),
                (double) ST[2] / Math.max(1L, ST[3]));
        // This order must match the stage indices passed to tm().
        final String[] names = {"detect","integral","components","outline","tryQuad","upsample",
                "frames","tryGrid","blur","refine0","sides","warp"};
        for (int si = 0; si < 12; si++) System.err.printf("%-10s %8.3f ms/frame  n/frame=%.1f%n",
                names[si], TM[si] / 1e6 / Math.max(1, CN[6]),
                (double) CN[si] / Math.max(1, CN[6]));
    } }); }
    static final int T_BLUR = (int) P("blur", 3);
    static final int T_WARP = (int) P("warp", 2);
    static final boolean FORCE_WARP = System.getProperty("dm.forcewarp") != null;
    private static final double[] LOG2FACT = new double[256];   // log2(n!)
    static float UNREAD_BORDER = P("uborder", 0.80f);   // DM unread demotion thresholds
    static float UNREAD_SHARE = P("ushare", 0.80f);
    static float UNREAD_TOTAL = P("utotal", 3f);
    static final boolean NOFAIR = Boolean.getBoolean("nofair");
    static { for (int i = 1; i < 256; i++) LOG2FACT[i] = LOG2FACT[i - 1] + Math.log(i) / Math.log(2); }

    // ---- configuration ----
    private static float P(String k, float dflt) {
        // A malformed value throws NumberFormatException during class initialisation, which makes
        // the class unusable.
        String v = System.getProperty("dm." + k);
        return v != null ? Float.parseFloat(v) : dflt;
    }

    static final int MAX_CAND = 48;
    static final int OB = 32;
    static final float BORDER_GATE = 0.72f;
    static final float FINDER_GATE = 0.70f;
    private static final int[] SM_NOISY = {3, 5};
    private static final int[] SM_VERY = {5, 3, 7};
    static final float NOISY = 4.0f;
    static final float VERY_NOISY = 7.0f;
    static final float DETECT_NOISY = 5.0f;
    static final float MIN_TEX = 4.2f;
    static final float ORIENT_MIN = 2.5f;
    static final float MIN_TEX_NOISY = 2.0f;
    /**
     * Length 145 so that a count of 144 (MAXN) is a valid index.
     */
    private static final boolean[] SIZE_OK = new boolean[145];
    // marks every row or column count some DataMatrix size uses
    static { for (DmSpec spec : DmSpec.ALL) { SIZE_OK[spec.rows] = true; SIZE_OK[spec.cols] = true; } }
    static final int MIN_EVIDENCE = 30;
    static final int MIN_BLOCK_EVIDENCE = 16;
    static final int MAXN = 144;
    static final int ABORT_FRAMES = 12;

    // ---- scratch ----
    private final ReedSolomon rs = new ReedSolomon(0x12D, 1);
    private final DmBits bits = new DmBits();
    private byte[] act = new byte[0];
    private short[] blab = new short[0];
    private int[] stack = new int[0];
    /**
     * fairOrder() moves candidates as whole 7-int records, so this stride must stay in step with
     * it.
     */
    private final int[] cand = new int[MAX_CAND * 7];   // 7 ints per candidate, the first four its box x0,y0,x1,y1
    private int[] txx = new int[0];
    private int[] tyy = new int[0];
    private int[] txy = new int[0];
    private int[] bmean = new int[0];
    private final float[] spac = new float[1200];
    private final float[] tried = new float[64];
    private final float[] done = new float[64];
    private byte[] roiBuf = new byte[0];
    private int[] integ = new int[0];
    private int[] lab = new int[0];
    private byte[] bin = new byte[0];
    private float[] ptx = new float[0];
    private float[] pty = new float[0];
    private float[] hx = new float[0];
    private float[] hy = new float[0];
    private int[] areaOf = new int[0];
    private boolean[] keep = new boolean[0];
    private boolean[] own = new boolean[0];
    private int[] bbox = new int[0];
    private int[] firstPx = new int[0];
    private byte[] occ = new byte[0];
    private boolean[] colOk = new boolean[0];
    private int clsKey = -1;
    private int integKey = -1;
    private int[] integ2 = new int[0];

    private final long[] ohist = new long[32];
    private int[] runX0 = new int[1024], runX1 = new int[1024], runLab = new int[1024];
    private int[] rowStart = new int[0];
    private int[] parent = new int[0];
    private int[] firstRun = new int[0];
    private final int[] hist = new int[256];
    private final boolean[] pvalid = new boolean[MAXN];
    private final float[] pix = new float[MAXN], piy = new float[MAXN];
    private final float[] esup = new float[12];
    private final float[] quad = new float[8], rq = new float[8];
    private final byte[] prof = new byte[2048];
    private final float[] edges = new float[1024], topE = new float[1024], rightE = new float[1024];
    private final LineFit[] lines = {new LineFit(), new LineFit(), new LineFit(), new LineFit()};
    private final float[] fx = new float[128], fy = new float[128], res = new float[1024], resS = new float[128];
    private final Homography hn = new Homography();
    private final float[] sx4 = new float[]{0, 1, 1, 0}, sy4 = new float[]{0, 0, 1, 1}, dx4 = new float[4], dy4 = new float[4];
    private final float[] uc = new float[MAXN + 1], vr = new float[MAXN + 1];
    final float[] vals = new float[MAXN * MAXN];
    private final float[] lo = new float[MAXN * MAXN], hi = new float[MAXN * MAXN];
    private final float[] tlo = new float[MAXN * MAXN], thi = new float[MAXN * MAXN];
    final byte[] dark = new byte[MAXN * MAXN], conf = new byte[MAXN * MAXN];
    private final byte[] topP = new byte[2048];
    private final int[] hypR = new int[24], hypC = new int[24];
    private final float[] hypS = new float[24];
    private final float[] bt = new float[MAXN], bb = new float[MAXN], bl = new float[MAXN], br = new float[MAXN];
    private final int[] cw = new int[2178], cwFix = new int[2178], cwConf = new int[2178];
    // candidate state
    private int nCand, kNext;
    private final int[] abortBox = new int[4];  // box of the last aborted candidate
    private final int[] candTmp = new int[MAX_CAND * 7];
    private int abortAge;
    private boolean aborted;
    private int cursor;
    private int nDone, nTried;
    private FrameContext ctx;
    private List<Result> results;
    // ---- local binarisation ----
    private LumaImage sp, wp, roiIm;
    private float wox, woy;
    private float wsc;
    private boolean inv;
    private int clMain, clCs;
    private int clW, clH;
    private int clGen, clX0, clX1, clY0, clY1, clsStamp;
    private int pLo, pHi, curLab;
    private final int[] blk = new int[256], work = new int[256], bidx = new int[256];
    private final int[] eras = new int[72], order = new int[256];
    private final byte[] bitConf = new byte[17424];
    private float[] unq = new float[128];   // packed corner quads (8 floats each) of this frame's unreads
    private int nUnq;

    private int gw, gh;
    private float modPx;
    float mGrey;
    float gHi, gLo;
    float mpx, mpy;
    private float sigma, hsigma, wsigma;
    private int nLab, medN, nProf;
    private int bpx;
    private boolean roughL;
    private boolean silTried;
    private float altD, altL;
    private float corrD, corrL;
    private int corrND, corrNL;
    private boolean softLeft;
    private int nDef, rw, rh, rx, ry, nRuns, nRight, nTop;
    private boolean deferredRun;
    private int nFresh;     // candidates without a recent hit this frame
    private int nWarp, nBlur;
    boolean expired() { return ctx.expired(); }
    private DmWarp warp;
    private DmBlur blur;
    private long blurNs, detNs, regionNs;
    private LumaImage hp; private float hox, hoy, hsc, stShare, stClock, stSolid;
    private final float[] defQ = new float[64];
    private final float[] defG = new float[16];
    private final float[] defSide = new float[8];
    private final boolean[] defInv = new boolean[8];

    private long[] hA = new long[0], hB = new long[0], hC = new long[0];
    private int[] colTop = new int[0], colBot = new int[0], rowL = new int[0], rowR = new int[0];
    private final float[] silS = new float[4], silT = new float[4];
    private float[] silA = new float[0], silB = new float[0];
    private float[] ransA = new float[512], ransB = new float[512];
    private int seed = 12345;
    private final int[] psum = new int[2049];
    private final byte[] prof2 = new byte[2048];
    private final float[] gacc = new float[1025];
    private final double[] gE = new double[70];
    private final int[] gN = new int[70];

    private static void tm(int stage, long start) {
        if (PROF) {
            TM[stage] += System.nanoTime() - start;
            CN[stage]++;
        }
    }

    /** Records an unread quad; with null, the current warp's corners mapped back to the image. */
    private void noteUnread(float[] corners) {
        // A single doubling is always enough, since one quad needs only 8 more floats and unq
        // holds at least 8.
        if ((nUnq + 1) * 8 > unq.length) unq = Arrays.copyOf(unq, unq.length * 2);
        if (corners != null) {
            System.arraycopy(corners, 0, unq, nUnq * 8, 8);
        } else {
            for (int k = 0; k < 4; k++) {
                // Maps warp-space corners back to image coordinates: image = warp * wsc + offset.
                unq[nUnq * 8 + k * 2] = dx4[k] * wsc + wox;
                unq[nUnq * 8 + k * 2 + 1] = dy4[k] * wsc + woy;
            }
        }
        // This is incremented only after the write, so a growth step always precedes writing slot
        // nUnq.
        nUnq++;
    }

    @Override
    public void finish(FrameContext context, List<Result> list) {
        // Advances the rotation past the fresh candidates this frame reached, capped at nFresh.
        // With nFresh=5, cursor=3 and kNext=4, the next frame starts at 2.
        if (nFresh > 0) cursor = (cursor + Math.min(kNext, nFresh)) % nFresh;
        for (int k = 0; k < nUnq; k++) {
            // Each quad gets its own array, so unq can be reused next frame without touching what
            // was handed over.
            float[] q = new float[8];
            System.arraycopy(unq, k * 8, q, 0, 8);
            context.addUnread(1, q);
        }
        nUnq = 0;
    }

    public void decode(FrameContext context, List<Result> list) {
        if (quick(context, list) > 0) escalate(context, list);
    }

    private boolean hard() {
        // Once set, aborted stays set until quick() clears it, so later checks skip hardExpired().
        if (aborted) return true;
        if (ctx.hardExpired()) {
            aborted = true;
            return true;
        }
        return false;
    }

    /** Does candidate k's box overlap the last aborted box by at least 80% of the larger one? */
    private boolean sameBox(int k) {
        int x0 = cand[k * 7], y0 = cand[k * 7 + 1], x1 = cand[k * 7 + 2], y1 = cand[k * 7 + 3];
        long ow = Math.max(0, Math.min(x1, abortBox[2]) - Math.max(x0, abortBox[0]));
        long oh = Math.max(0, Math.min(y1, abortBox[3]) - Math.max(y0, abortBox[1]));
        // The long casts keep area products from overflowing int. The test is overlap*10 >=
        // larger*8, i.e. at least 80% of the larger box. Two 100x100 boxes overlapping 90x90 give
        // 81000 >= 80000, so they match.
        return ow * oh * 10L >= Math.max((long) (x1 - x0) * (y1 - y0),
                (long) (abortBox[2] - abortBox[0]) * (abortBox[3] - abortBox[1])) * 8L;
    }

    @Override
    public long fixedNs() { return detNs; }

    @Override
    public int quick(FrameContext ctx, List<Result> results) {
        this.ctx = ctx;
        this.results = results;
        // Converts from sixteenths, e.g. 40 gives 2.5.
        sigma = ctx.noise16(0) / 16.0f;
        nDone = 0;
        aborted = false;
        // abortAge counts down once per frame and stops at 0.
        if (abortAge > 0) abortAge--;
        nWarp = 0;
        nBlur = 0;
        nDef = 0;
        deferredRun = false;
        nUnq = 0;
        // One start time feeds both the detect stage (0) and the whole-frame stage (6). Stage 6
        // therefore counts frames for the per-frame averages.
        long t = System.nanoTime();
        detect();
        // This is kept apart from the profiling totals because fixedNs() reports it.
        detNs = System.nanoTime() - t;
        tm(0, t);
        tm(6, t);
        if (debug) System.err.println("dm: sigma=" + sigma + " candidates=" + nCand);
        if (RapDecoder.trace) System.err.printf("    dm detect %.1f ms cand %d%n", detNs / 1e6, nCand);
        // This must be reset before candidates() runs, because quick() reads it afterwards to
        // decide whether work remains.
        kNext = 0;
        softLeft = false;
        fairOrder();
        candidates(results, false);
        // The return value means 0 for nothing left, 2 for deferred work, and 1 for untried or
        // soft-skipped candidates. decode() escalates on any nonzero value.
        if (results.size() >= ctx.options.maxCodes) return 0;
        if (nDef > 0) return 2;
        if (kNext < nCand || softLeft) return 1;
        return 0;
    }

    /** Under a tight budget, candidates without a recent hit go first, rotated by the cursor; the rest follow. */
    private void fairOrder() {
        nFresh = 0;
        // Every early return leaves nFresh at 0, so finish() leaves the cursor alone and never
        // takes a modulo by zero.
        if (NOFAIR || nCand < 2 || !ctx.lastExpired || ctx.options.timeBudgetMs >= RapDecoder.TIGHT_MS) return;
        int fresh = 0;
        for (int k = 0; k < nCand; k++) {
            int o = k * 7;
            if (!ctx.recentHit((cand[o] + cand[o + 2]) * 0.5f, (cand[o + 1] + cand[o + 3]) * 0.5f)) fresh++;
        }
        nFresh = fresh;
        // The guard is needed because cursor % 0 would throw. With no fresh candidates, only the
        // recent-hit branch runs.
        int start = fresh > 0 ? cursor % fresh : 0;
        int nf = 0, nr = 0;
        for (int k = 0; k < nCand; k++) {
            int o = k * 7;
            int slot;
            // This must classify each candidate the same way as the counting loop above. Otherwise
            // fresh and recent slots could collide or run past nCand.
            if (!ctx.recentHit((cand[o] + cand[o + 2]) * 0.5f, (cand[o + 1] + cand[o + 3]) * 0.5f)) {
                // Rotates the fresh candidates so the one at index start lands in slot 0. With
                // fresh=3 and start=1, fresh candidates 0,1,2 go to slots 2,0,1.
                slot = (nf - start + fresh) % fresh;
                nf++;
            } else {
                // Candidates with a recent hit keep their relative order after all fresh ones.
                slot = nr + fresh;
                nr++;
            }
            System.arraycopy(cand, o, candTmp, slot * 7, 7);
        }
        System.arraycopy(candTmp, 0, cand, 0, nCand * 7);
    }
}
