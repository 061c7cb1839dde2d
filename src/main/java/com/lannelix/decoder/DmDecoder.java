/*
 * Finds DataMatrix symbols in a frame and decodes them. detect() measures gradient texture per
 * block of a pyramid level and flood-fills the textured blocks into candidate boxes, which are
 * kept sorted by block count. For each box, region() and onPlane() pick a working plane (the
 * frame, a smoothed crop, a 2x upsample or a pyramid level) and a polarity. attempt() then
 * binarises locally, labels components and turns seed components into candidate quads, while
 * tryQuad() orients each quad, guesses grid sizes, samples modules and decodes them with
 * Reed-Solomon. Calls per frame run quick(), then escalate(), then finish(). All of them share the
 * instance's scratch fields and candidate cursor.
 */
package com.lannelix.decoder;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * DataMatrix decoder.
 * Decoder that seeds candidate quads from the connected components of a
 * locally thresholded region and hands each new quad to the sampler.
 * Every scratch buffer is an instance field shared between methods, so one instance must not run
 * two decodes at once.
 */
public final class DmDecoder implements SymbolDecoder {
    /**
     * Only the presence of the "dmdebug" property matters; its value is ignored.
     */
    static boolean debug = System.getProperty("dmdebug") != null;

    // Tunables are system properties (-Ddm.<name>=...), read once.
    static final float T_WBORDER = P("wborder", 0.25f);
    /**
     * Minimum sum of the two solid-side and two clock-side scores for tryQuad to accept an
     * orientation; `best` starts at this value, so only larger totals win.
     */
    static final float T_ORIENT = P("orient", 2.5f);
    /**
     * Each of the two solid sides must score at least this, on the -1..1 share scale used by
     * tryQuad.
     */
    static final float T_SOLID = P("solid", 0.10f);
    /**
     * Each of the two clock-side factors (alternation score, or 0.5 for a side with 7 or more
     * tracked edges) must reach this.
     */
    static final float T_CLOCK = P("clock", 0.25f);
    /**
     * Grid hypotheses are sorted by border score, so the first one below this value ends the grid
     * trials in tryQuad.
     */
    static final float T_BORDER = P("border", 0.72f);
    /**
     * decodeSampled gives up when the share of border modules matching the finder pattern is below
     * this.
     */
    static final float T_FINDER = P("finder", 0.70f);
    /**
     * attempt() runs at most this many seed rounds unless a quad has shown a rough L of solid
     * sides.
     */
    static final int T_SEEDS = (int) P("seeds", 4);
    /**
     * Number of random two-point hypotheses per side in silLine; fewer are drawn once one scores
     * 80% of the samples.
     */
    static final int T_RANSAC = (int) P("ransac", 48);
    /**
     * Polarity vote bound, scaled by the number of scans in onPlane; a strong vote stops the
     * second, inverted attempt.
     */
    static final int T_VOTES = (int) P("votes", 99);
    /**
     * While 0, the hull quad pass is skipped whenever the silhouette quad was built but its
     * tryQuad found no L.
     */
    static final int T_HULL = (int) P("hull", 0);
    /**
     * Nonzero enables the horizontal/vertical edge density balance check in onPlane.
     */
    static final int T_BAL = (int) P("bal", 1);
    /**
     * Seed components must span at least this many module estimates in both directions.
     */
    static final float T_SEEDBOX = P("seedbox", 6);
    /**
     * Cell size of the outline closure grid, as a fraction of the module estimate; cells() uses at
     * least 2 pixels.
     */
    static final float T_CELL = P("cell", 0.70f);
    /**
     * Prints per-decision statistics to stderr.
     */
    static final boolean STAT = System.getProperty("dmstat") != null;
    /**
     * Prints each sampled grid as bits and confidence digits.
     */
    static final boolean DUMP = System.getProperty("dmdump") != null;
    /**
     * Enables the stage timers and the shutdown summary below.
     */
    static final boolean PROF = System.getProperty("dmprof") != null;
    /**
     * Profiling counters: 0 region pixels, 1 runs and 2 labels summed over components() calls, 3
     * the number of those calls, 4 binarisation nanoseconds, 5 binarisations actually rebuilt, 6
     * labelling nanoseconds.
     */
    static final long[] ST = new long[8];
    static final long[] TM = new long[12];  // per-stage time; stage 6 is the whole frame
    /**
     * Per-stage call counts; CN[6] is incremented once per quick() and so is the frame count that
     * divides every average.
     */
    static final int[] CN = new int[12];
    static { if (PROF) Runtime.getRuntime().addShutdownHook(new Thread() { @Override public void run() {
        System.err.printf("classify %.3f ms/frame (%d fresh) runs %.3f ms/frame%n",
                ST[4] / 1e6 / Math.max(1, CN[6]), ST[5],
                ST[6] / 1e6 / Math.max(1, CN[6]));
        System.err.printf("components: roi px %.0f runs %.0f labels %.0f per call%n",
                (double) ST[0] / Math.max(1L, ST[3]),
                (double) ST[1] / Math.max(1L, ST[3]),
                (double) ST[2] / Math.max(1L, ST[3]));
        // Stage names in TM/CN index order, matching the stage numbers passed to tm().
        final String[] names = {"detect","integral","components","outline","tryQuad","upsample",
                "frames","tryGrid","blur","refine0","sides","warp"};
        for (int si = 0; si < 12; si++) System.err.printf("%-10s %8.3f ms/frame  n/frame=%.1f%n",
                names[si], TM[si] / 1e6 / Math.max(1, CN[6]),
                (double) CN[si] / Math.max(1, CN[6]));
    } }); }
    /**
     * At most this many blurPath calls between resets of nBlur, which happen at quick() and before
     * each replayed deferred quad.
     */
    static final int T_BLUR = (int) P("blur", 3);
    /**
     * At most this many warp runs per frame.
     */
    static final int T_WARP = (int) P("warp", 2);
    /**
     * When set, a decoded grid from tryGrid is not returned, so the warp path still runs for it.
     */
    static final boolean FORCE_WARP = System.getProperty("dm.forcewarp") != null;
    /**
     * log2(n!) for n < 256, filled by the static block that follows; cost() therefore needs n <=
     * 255.
     */
    private static final double[] LOG2FACT = new double[256];   // log2(n!)
    /**
     * A located but unread symbol is reported only when its best border score, finder share and
     * orientation total reach these three values.
     */
    static float UNREAD_BORDER = P("uborder", 0.80f);   // DM unread demotion thresholds
    static float UNREAD_SHARE = P("ushare", 0.80f);
    static float UNREAD_TOTAL = P("utotal", 3f);
    /**
     * Boolean.getBoolean is true only when the "nofair" property equals "true" (ignoring case),
     * which disables fairOrder.
     */
    static final boolean NOFAIR = Boolean.getBoolean("nofair");
    static { for (int i = 1; i < 256; i++) LOG2FACT[i] = LOG2FACT[i - 1] + Math.log(i) / Math.log(2); }

    // ---- configuration ----
    private static float P(String k, float dflt) {
        // Properties are looked up as "dm." plus the key; a value that is not a float makes
        // parseFloat throw during class initialisation.
        String v = System.getProperty("dm." + k);
        return v != null ? Float.parseFloat(v) : dflt;
    }

    /**
     * Capacity of cand; once full, a new component replaces the smallest entry only when it has
     * more blocks.
     */
    static final int MAX_CAND = 48;
    static final int OB = 32;
    static final float BORDER_GATE = 0.72f;
    static final float FINDER_GATE = 0.70f;
    /**
     * Box-filter window sizes tried in order by region() when sigma is at least NOISY.
     */
    static final int[] SM_NOISY = {3, 5};
    /**
     * Window sizes for sigma of at least VERY_NOISY.
     */
    static final int[] SM_VERY = {5, 3, 7};
    /**
     * Noise sigma from which region() decodes smoothed crops instead of the frame itself.
     */
    static final float NOISY = 4.0f;
    static final float VERY_NOISY = 7.0f;
    /**
     * Noise sigma from which detect() measures texture on the smoothed level with 8-pixel blocks.
     */
    static final float DETECT_NOISY = 5.0f;
    /**
     * Per-pixel texture floor in detect(), multiplied by the 9 * step * step pixels of a 3x3 block
     * window.
     */
    static final float MIN_TEX = 4.2f;
    static final float ORIENT_MIN = 2.5f;
    static final float MIN_TEX_NOISY = 2.0f;
    /**
     * Indexed by a row or column count up to 144.
     */
    private static final boolean[] SIZE_OK = new boolean[145];
    // marks every row or column count some DataMatrix size uses
    static { for (DmSpec spec : DmSpec.ALL) { SIZE_OK[spec.rows] = true; SIZE_OK[spec.cols] = true; } }
    /**
     * decodeMatrix rejects decodes whose evidence score, in bits, stays below this.
     */
    static final int MIN_EVIDENCE = 30;
    /**
     * decodeBlock accepts a Reed-Solomon result only with at least this many bits of evidence.
     */
    static final int MIN_BLOCK_EVIDENCE = 16;
    /**
     * Largest grid dimension handled; it sizes the per-module arrays.
     */
    static final int MAXN = 144;
    /**
     * Number of frames during which candidates overlapping the last aborted box are skipped.
     */
    static final int ABORT_FRAMES = 12;

    // ---- scratch ----
    private final ReedSolomon rs = new ReedSolomon(0x12D, 1);
    /**
     * Parses the data codewords into text and reports pad count and GS1 mode.
     */
    private final DmBits bits = new DmBits();
    /**
     * Per-block state in detect(): 0 inactive, 1 active and unvisited, 2 visited into a component,
     * 3 active but claimed by another finder; components() later reads state 2.
     */
    private byte[] act = new byte[0];
    /**
     * Component label of each block, compared with curLab to keep binarisation on the current
     * candidate's blocks.
     */
    private short[] blab = new short[0];
    private int[] stack = new int[0];
    /**
     * Ints 4 to 6 hold the block count (sort key), the component label and flags: bit 0 mostly
     * claimed, bit 1 touches a claimed block.
     */
    private final int[] cand = new int[MAX_CAND * 7];   // 7 ints per candidate, the first four its box x0,y0,x1,y1
    private int[] txx = new int[0];
    private int[] tyy = new int[0];
    private int[] txy = new int[0];
    private int[] bmean = new int[0];
    /**
     * Edge spacings collected from all scan lines of one onPlane call.
     */
    private final float[] spac = new float[1200];
    /**
     * Quads already tried in the current attempt, 8 floats each, at most 8 recorded, used to skip
     * near duplicates.
     */
    private final float[] tried = new float[64];
    /**
     * Boxes x0,y0,x1,y1 of codes decoded this frame (at most 16 stored); candidates and deferred
     * quads centred inside one are skipped.
     */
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
    /**
     * clsStamp for which bin holds the binary image; -1 forces a rebuild.
     */
    private int clsKey = -1;
    /**
     * clsStamp for which integ holds the integral image of the region.
     */
    private int integKey = -1;
    private int[] integ2 = new int[0];

    /**
     * 32-bin gradient orientation histogram over a quarter turn, filled by orient().
     */
    private final long[] ohist = new long[32];
    /**
     * Run buffers of components(), each run as x0, exclusive x1 and label; doubled when full.
     */
    private int[] runX0 = new int[1024], runX1 = new int[1024], runLab = new int[1024];
    private int[] rowStart = new int[0];
    private int[] parent = new int[0];
    private int[] firstRun = new int[0];
    private final int[] hist = new int[256];
    /**
     * 12x12 table, index i*12+k, of the intersection of hull edge lines i and k; hullQuad keeps at
     * most 12 vertices so it fits.
     */
    private final boolean[] pvalid = new boolean[MAXN];
    private final float[] pix = new float[MAXN], piy = new float[MAXN];
    private final float[] esup = new float[12];
    private final float[] quad = new float[8], rq = new float[8];
    private final byte[] prof = new byte[2048];
    private final float[] edges = new float[1024], topE = new float[1024], rightE = new float[1024];
    private final LineFit[] lines = {new LineFit(), new LineFit(), new LineFit(), new LineFit()};
    private final float[] fx = new float[128], fy = new float[128], res = new float[1024], resS = new float[128];
    private final Homography hn = new Homography();
    /**
     * Unit square corners (sx4, sy4) and their image positions (dx4, dy4) in wp coordinates; hn
     * maps the former onto the latter.
     */
    private final float[] sx4 = new float[]{0, 1, 1, 0}, sy4 = new float[]{0, 0, 1, 1}, dx4 = new float[4], dy4 = new float[4];
    /**
     * Module centres along the columns (uc) and rows (vr) in unit square coordinates, filled by
     * axis().
     */
    private final float[] uc = new float[MAXN + 1], vr = new float[MAXN + 1];
    /**
     * Sampled mean luma per module, row-major with the grid's column count as stride.
     */
    final float[] vals = new float[MAXN * MAXN];
    private final float[] lo = new float[MAXN * MAXN], hi = new float[MAXN * MAXN];
    private final float[] tlo = new float[MAXN * MAXN], thi = new float[MAXN * MAXN];
    /**
     * Per module: dark bit and binarisation confidence 0..255 from binarize(), or 255 from
     * decodeModules.
     */
    final byte[] dark = new byte[MAXN * MAXN], conf = new byte[MAXN * MAXN];
    private final byte[] topP = new byte[2048];
    /**
     * Up to 24 grid size hypotheses: rows, columns and border score, kept sorted by score.
     */
    private final int[] hypR = new int[24], hypC = new int[24];
    private final float[] hypS = new float[24];
    private final float[] bt = new float[MAXN], bb = new float[MAXN], bl = new float[MAXN], br = new float[MAXN];
    private final int[] cw = new int[2178], cwFix = new int[2178], cwConf = new int[2178];
    // candidate state
    private int nCand, kNext;
    private final int[] abortBox = new int[4];  // box of the last aborted candidate
    private final int[] candTmp = new int[MAX_CAND * 7];
    /**
     * Frames left during which abortBox suppresses overlapping candidates; decremented once per
     * quick().
     */
    private int abortAge;
    private boolean aborted;
    /**
     * Rotation offset for fairOrder, advanced by finish().
     */
    private int cursor;
    private int nDone, nTried;
    private FrameContext ctx;
    private List<Result> results;
    // ---- local binarisation ----
    private LumaImage sp, wp, roiIm;
    /**
     * wp coordinates map to frame coordinates as frame = wp * wsc + (wox, woy).
     */
    private float wox, woy;
    private float wsc;
    /**
     * When set, every sample is read as 255 minus the luma, so light-on-dark symbols look
     * dark-on-light.
     */
    private boolean inv;
    /**
     * Outline closure state from cells() and outline(): main label, cell size, grid size,
     * generation tag and pixel bounds; clsStamp changes with each working plane.
     */
    private int clMain, clCs;
    private int clW, clH;
    private int clGen, clX0, clX1, clY0, clY1, clsStamp;
    /**
     * pLo and pHi are the 5th and 95th luma percentiles of the region; curLab is the candidate's
     * block component label.
     */
    private int pLo, pHi, curLab;
    private final int[] blk = new int[256], work = new int[256], bidx = new int[256];
    private final int[] eras = new int[72], order = new int[256];
    /**
     * Confidence of each bit of every raw codeword, eight entries per codeword.
     */
    private final byte[] bitConf = new byte[17424];
    private float[] unq = new float[128];   // packed corner quads (8 floats each) of this frame's unreads
    private int nUnq;

    /**
     * Size of detect()'s block grid.
     */
    private int gw, gh;
    /**
     * Module size in pixels for border() and tryGrid sampling, from the current grid hypothesis.
     */
    private float modPx;
    /**
     * Module size estimate of the current seed in wp pixels.
     */
    float modulePx;
    float gHi, gLo;
    float mpx, mpy;
    private float sigma, hsigma, wsigma;
    private int nLab, medN, nProf;
    /**
     * Side of one detect() block in frame pixels.
     */
    private int bpx;
    private boolean roughL;
    /**
     * True when the silhouette quad of the current seed was produced.
     */
    private boolean silTried;
    /**
     * Best dark-phase and light-phase alternation scores of the last corrBoth call.
     */
    private float altD, altL;
    private float corrD, corrL;
    private int corrND, corrNL;
    private boolean softLeft;
    private int nDef, rw, rh, rx, ry, nRuns, nRight, nTop;
    private boolean deferredRun;
    /**
     * Set by fairOrder; finish() uses it to advance cursor.
     */
    private int nFresh;     // candidates without a recent hit this frame
    private int nWarp, nBlur;
    boolean expired() { return ctx.expired(); }
    private DmWarp warp;
    private DmBlur blur;
    /**
     * Running averages in nanoseconds of a blur attempt, detection and a candidate region; detNs
     * is reported by fixedNs().
     */
    private long blurNs, detNs, regionNs;
    /**
     * hp is the plane binarised for components, mapped to frame coordinates as frame = hp * hsc +
     * (hox, hoy); stShare, stClock and stSolid keep the scores of the last orientation and grid
     * for reporting.
     */
    private LumaImage hp; private float hox, hoy, hsc, stShare, stClock, stSolid;
    /**
     * Deferred blur attempts: 4 x then 4 y corners per quad in defQ, grey range pair in defG, side
     * guess and polarity per quad.
     */
    private final float[] defQ = new float[64];
    private final float[] defG = new float[16];
    private final float[] defSide = new float[8];
    private final boolean[] defInv = new boolean[8];

    /**
     * Per-block horizontal 3-block sums of the gradient tensor terms in detect().
     */
    private long[] hA = new long[0], hB = new long[0], hC = new long[0];
    /**
     * Silhouette tables: top and exclusive bottom row per column, first run start and last run end
     * per row, -1 or MAX_VALUE when empty.
     */
    private int[] colTop = new int[0], colBot = new int[0], rowL = new int[0], rowR = new int[0];
    private final float[] silS = new float[4], silT = new float[4];
    private float[] silA = new float[0], silB = new float[0];
    /**
     * Sampled (along, across) points of one side for the RANSAC line fit.
     */
    private float[] ransA = new float[512], ransB = new float[512];
    /**
     * Random state for silLine; reset to 12345 by each silQuad so the same silhouette always gives
     * the same quad.
     */
    private int seed = 12345;
    /**
     * Prefix sums of a profile; index i+1 holds the sum of the first i+1 samples, shared by
     * corrBoth and alternation.
     */
    private final int[] psum = new int[2049];
    private final byte[] prof2 = new byte[2048];
    private final float[] gacc = new float[1025];
    private final double[] gE = new double[70];
    private final int[] gN = new int[70];

    /**
     * Adds the elapsed time and one call to a stage when profiling.
     */
    private static void tm(int stage, long start) {
        if (PROF) {
            TM[stage] += System.nanoTime() - start;
            CN[stage]++;
        }
    }

    /** Records an unread quad; with null, the current warp's corners mapped back to the image. */
    private void noteUnread(float[] corners) {
        // Grows by doubling; each quad takes 8 floats.
        if ((nUnq + 1) * 8 > unq.length) unq = Arrays.copyOf(unq, unq.length * 2);
        if (corners != null) {
            System.arraycopy(corners, 0, unq, nUnq * 8, 8);
        } else {
            // The current quad corners are in wp coordinates and are mapped to frame coordinates
            // with the plane's scale and offset.
            for (int k = 0; k < 4; k++) {
                unq[nUnq * 8 + k * 2] = dx4[k] * wsc + wox;
                unq[nUnq * 8 + k * 2 + 1] = dy4[k] * wsc + woy;
            }
        }
        nUnq++;
    }

    @Override
    public void finish(FrameContext context, List<Result> list) {
        // Moves the fairness rotation on by the candidates this frame reached; for example nFresh
        // 5, cursor 3, kNext 4 gives (3 + 4) % 5 = 2.
        if (nFresh > 0) cursor = (cursor + Math.min(kNext, nFresh)) % nFresh;
        for (int k = 0; k < nUnq; k++) {
            // Each unread gets its own array because unq is reused from the next frame on.
            float[] q = new float[8];
            System.arraycopy(unq, k * 8, q, 0, 8);
            context.addUnread(1, q);
        }
        nUnq = 0;
    }

    public void decode(FrameContext context, List<Result> list) {
        // quick() returns nonzero while candidates, claimed candidates or deferred blur attempts
        // remain.
        if (quick(context, list) > 0) escalate(context, list);
    }

    private boolean hard() {
        // The abort is sticky for the rest of the frame; only quick() clears it.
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
        // Overlap width and height of the candidate box with abortBox, 0 when they are disjoint.
        long ow = Math.max(0, Math.min(x1, abortBox[2]) - Math.max(x0, abortBox[0]));
        long oh = Math.max(0, Math.min(y1, abortBox[3]) - Math.max(y0, abortBox[1]));
        // Compared as overlap * 10 >= larger area * 8 in longs; for two 100x100 boxes offset by 10
        // px the overlap is 9000 and 90000 >= 80000, so they count as the same.
        return ow * oh * 10L >= Math.max((long) (x1 - x0) * (y1 - y0),
                (long) (abortBox[2] - abortBox[0]) * (abortBox[3] - abortBox[1])) * 8L;
    }

    @Override
    public long fixedNs() { return detNs; }

    @Override
    public int quick(FrameContext ctx, List<Result> results) {
        this.ctx = ctx;
        this.results = results;
        // The context reports noise in sixteenths of a luma level.
        sigma = ctx.noise16(0) / 16.0f;
        nDone = 0;
        aborted = false;
        if (abortAge > 0) abortAge--;
        nWarp = 0;
        nBlur = 0;
        nDef = 0;
        deferredRun = false;
        nUnq = 0;
        long t = System.nanoTime();
        detect();
        detNs = System.nanoTime() - t;
        // Detection time is booked as stage 0 and as the frame entry of stage 6, whose count is
        // the frame count.
        tm(0, t);
        tm(6, t);
        if (debug) System.err.println("dm: sigma=" + sigma + " candidates=" + nCand);
        if (RapDecoder.trace) System.err.printf("    dm detect %.1f ms cand %d%n", detNs / 1e6, nCand);
        kNext = 0;
        softLeft = false;
        // Reorders cand before the first candidate is processed.
        fairOrder();
        candidates(results, false);
        // Return 0 when nothing is left, 2 when deferred blur attempts wait, 1 when candidates or
        // claimed ones are still unprocessed.
        if (results.size() >= ctx.options.maxCodes) return 0;
        if (nDef > 0) return 2;
        if (kNext < nCand || softLeft) return 1;
        return 0;
    }

    /** Under a tight budget, candidates without a recent hit go first, rotated by the cursor; the rest follow. */
    private void fairOrder() {
        nFresh = 0;
        // Reordering only happens when the previous frame ran out of time under a budget below the
        // tight limit and there are at least two candidates.
        if (NOFAIR || nCand < 2 || !ctx.lastExpired || ctx.options.timeBudgetMs >= RapDecoder.TIGHT_MS) return;
        int fresh = 0;
        for (int k = 0; k < nCand; k++) {
            int o = k * 7;
            // A candidate is fresh when the centre of its box has no recent hit.
            if (!ctx.recentHit((cand[o] + cand[o + 2]) * 0.5f, (cand[o + 1] + cand[o + 3]) * 0.5f)) fresh++;
        }
        nFresh = fresh;
        // Which fresh candidate goes first this frame.
        int start = fresh > 0 ? cursor % fresh : 0;
        int nf = 0, nr = 0;
        for (int k = 0; k < nCand; k++) {
            int o = k * 7;
            int slot;
            if (!ctx.recentHit((cand[o] + cand[o + 2]) * 0.5f, (cand[o + 1] + cand[o + 3]) * 0.5f)) {
                // Fresh candidates are rotated left by start: with 4 fresh and start 1, the second
                // fresh candidate takes slot 0 and the first takes slot 3.
                slot = (nf - start + fresh) % fresh;
                nf++;
            } else {
                // Candidates with a recent hit follow after all fresh ones, keeping their size
                // order.
                slot = nr + fresh;
                nr++;
            }
            System.arraycopy(cand, o, candTmp, slot * 7, 7);
        }
        // Copying back through candTmp keeps the in-place rotation from overwriting unread
        // entries.
        System.arraycopy(candTmp, 0, cand, 0, nCand * 7);
    }

    private void candidates(List<Result> results, boolean collectOnly) {
        while (kNext < nCand && results.size() < ctx.options.maxCodes && !ctx.expired() && !aborted) {
            // Bit 0: more than half of the component's blocks are claimed by another finder.
            boolean mostlyClaimed = (cand[kNext * 7 + 6] & 1) != 0;
            // The first pass processes unclaimed candidates and notes that claimed ones remain;
            // the second pass processes only claimed ones. Skipped entries still advance kNext.
            if (mostlyClaimed != collectOnly) {
                if (!collectOnly) {
                    softLeft = true;
                }
            } else if (abortAge > 0 && sameBox(kNext)) {
                // skip candidates lying in the recently aborted box
            } else {
                // Unless this decoder leads, stop when the time left is below an average region;
                // kNext is not advanced, so escalate resumes at this candidate.
                if (!ctx.lead && ctx.nanosLeft() < regionNs) {
                    return;
                }
                long start = System.nanoTime();
                region(kNext, results);
                // A region that aborted on the hard deadline after using more than 40% of the
                // budget (20 ms of 50 ms) marks its box for ABORT_FRAMES frames.
                if (aborted && abortAge <= 0 && System.nanoTime() - start > ctx.options.timeBudgetMs * 4_000_000L / 10) {
                    abortBox[0] = cand[kNext * 7];
                    abortBox[1] = cand[kNext * 7 + 1];
                    abortBox[2] = cand[kNext * 7 + 2];
                    abortBox[3] = cand[kNext * 7 + 3];
                    abortAge = ABORT_FRAMES;
                }
                if (RapDecoder.trace) {
                    System.err.printf("    dm region %d (%d,%d %dx%d blocks %d) %.1f ms%n",
                            kNext, cand[kNext * 7], cand[kNext * 7 + 1],
                            cand[kNext * 7 + 2] - cand[kNext * 7], cand[kNext * 7 + 3] - cand[kNext * 7 + 1],
                            cand[kNext * 7 + 4], (System.nanoTime() - start) / 1_000_000.0);
                }
                // Moving average that halves the weight of older regions each time.
                regionNs = (regionNs + (System.nanoTime() - start)) / 2;
                // Returning here leaves kNext on the interrupted candidate.
                if (ctx.expired() || aborted) {
                    return;
                }
            }
            kNext++;
        }
    }

    @Override
    public void escalate(com.lannelix.decoder.FrameContext ctx, List<Result> results) {
        // Continues the first pass where quick() stopped.
        candidates(results, false);
        // Once all unclaimed candidates are done, a second pass restarts at 0 for the mostly
        // claimed ones.
        if (softLeft && kNext >= nCand && !ctx.expired()) {
            kNext = 0;
            softLeft = false;
            candidates(results, true);
        }
        // From here blurPath runs its attempts instead of queueing them.
        deferredRun = true;
        for (int i = 0; i < nDef && !ctx.expired() && results.size() < ctx.options.maxCodes; i++) {
            System.arraycopy(defQ, i * 8, dx4, 0, 4);
            System.arraycopy(defQ, i * 8 + 4, dy4, 0, 4);
            float cx = (dx4[0] + dx4[1] + dx4[2] + dx4[3]) * 0.25f;
            float cy = (dy4[0] + dy4[1] + dy4[2] + dy4[3]) * 0.25f;
            boolean already = false;
            // Skips a deferred quad whose centre lies inside a box decoded this frame.
            for (int d = 0; d < nDone; d++) {
                if (cx > done[d * 4] && cx < done[d * 4 + 2] && cy > done[d * 4 + 1] && cy < done[d * 4 + 3]) {
                    already = true;
                    break;
                }
            }
            if (already) {
                continue;
            }
            // Quads are only queued when wp and sp are the frame image, so the replay restores
            // that plane at unit scale.
            wp = sp = ctx.image;
            wsc = 1;
            wox = 0;
            woy = 0;
            wsigma = sigma;
            inv = defInv[i];
            gLo = defG[i * 2];
            gHi = defG[i * 2 + 1];
            // Rebuilds the unit square to quad homography that blurPath samples through.
            if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) {
                continue;
            }
            // Each replayed quad gets a fresh blur attempt budget.
            nBlur = 0;
            if (!ctx.lead && ctx.nanosLeft() < blurNs) {
                return;
            }
            long start = System.nanoTime();
            Result r = blurPath(defSide[i]);
            blurNs = (blurNs + (System.nanoTime() - start)) / 2;
            if (r != null) {
                // Clears the label count so emit does not walk labels of an earlier region plane.
                nLab = 0;
                emit(r);
            }
        }
    }

    private void detect() {
        // Noisy frames are measured on the smoothed level with 8-pixel blocks, others on level 1
        // with 4-pixel blocks.
        boolean thirdScale = sigma >= DETECT_NOISY;
        long tDetect = System.nanoTime();
        LumaImage lvl = thirdScale ? ctx.smooth(1, 3) : ctx.level(1);
        int step = thirdScale ? 8 : 4;
        // Level 1 has half the frame resolution, so a block spans twice its step in frame pixels.
        bpx = step * 2;
        // Two pixels are held back so the gradient taps at p-1, p+1, p-rs and p+rs stay inside the
        // level.
        gw = (lvl.width - 2) / step;
        gh = (lvl.height - 2) / step;
        int bn = gw * gh;
        // All per-block arrays grow together and are reused across frames.
        if (act.length < bn) {
            act = new byte[bn];
            stack = new int[bn];
            blab = new short[bn];
            txx = new int[bn];
            tyy = new int[bn];
            txy = new int[bn];
            bmean = new int[bn];
        }
        float noise = thirdScale ? sigma * 0.037f : sigma * 0.5f;
        // Floor for a 3x3 block window of step * step pixels each; for step 4, sigma 2: noise 1,
        // 1.5 * 1 * 2 = 3 < 4.2, so thresh = 16 * 9 * 4.2 = 604.8.
        float thresh = step * 9 * step * Math.max(thirdScale ? MIN_TEX_NOISY : MIN_TEX,
                (thirdScale ? 1.6f : 1.5f) * (noise * sigma));
        byte[] data = lvl.data;
        int rs = lvl.rowStride;
        for (int by = 0; by < gh; by++) {
            for (int bx = 0; bx < gw; bx++) {
                int xx;
                int yy;
                int xy;
                // Central differences over every pixel of the block, offset by one pixel so the
                // taps stay in range.
                if (thirdScale) {
                    xx = 0;
                    yy = 0;
                    xy = 0;
                    int p0 = (by * step + 1) * rs + bx * step + 1;
                    for (int yy0 = 0, row = p0; yy0 < step; yy0++, row += rs) {
                        for (int xx0 = 0; xx0 < step; xx0++) {
                            int p = row + xx0;
                            int gx = (data[p + 1] & 255) - (data[p - 1] & 255);
                            int gy = (data[p + rs] & 255) - (data[p - rs] & 255);
                            xx += gx * gx;
                            xy += gx * gy;
                            yy += gy * gy;
                        }
                    }
                } else {
                    // Forward differences on every other row (rows 0 and 2 for step 4), doubled
                    // below to stand for the whole block.
                    int xs = 0;
                    int ys = 0;
                    int xys = 0;
                    int h = step / 2;
                    int p0 = (by * step) * rs + bx * step;
                    for (int t = 0, row = p0; t < h; t++, row += rs * 2) {
                        for (int s = 0; s < step; s++) {
                            int p = row + s;
                            int gx = (data[p + 1] & 255) - (data[p] & 255);
                            int gy = (data[p + rs] & 255) - (data[p] & 255);
                            xs += gx * gx;
                            xys += gx * gy;
                            ys += gy * gy;
                        }
                    }
                    xx = xs << 1;
                    yy = ys << 1;
                    xy = xys << 1;
                }
                int bi = bx + by * gw;
                txx[bi] = xx;
                txy[bi] = xy;
                tyy[bi] = yy;
            }
        }
        long thr = (long) thresh;
        if (hA.length < bn) {
            hA = new long[bn];
            hB = new long[bn];
            hC = new long[bn];
        }
        // Horizontal pass of a separable 3x3 block sum of the tensor terms; edge blocks sum only
        // the neighbours that exist.
        for (int by = 0; by < gh; by++) {
            for (int bx = 0; bx < gw; bx++) {
                int bi = bx + by * gw;
                int x0 = bx > 0 ? bi - 1 : bi;
                int x1 = bx < gw - 1 ? bi + 1 : bi;
                long bxx = txx[bi];
                long bxy = txy[bi];
                long byy = tyy[bi];
                if (x0 != bi) {
                    bxx += txx[x0];
                    bxy += txy[x0];
                    byy += tyy[x0];
                }
                if (x1 != bi) {
                    bxx += txx[x1];
                    bxy += txy[x1];
                    byy += tyy[x1];
                }
                hA[bi] = bxx;
                hB[bi] = bxy;
                hC[bi] = byy;
            }
        }
        for (int by = 0; by < gh; by++)
            for (int bx = 0; bx < gw; bx++) {
                int bi = bx + by * gw;
                // The threshold is subtracted from both diagonal terms, so the test below holds
                // when the summed tensor minus thr times the identity is positive definite, that
                // is when its smaller eigenvalue exceeds thr and gradients are strong in two
                // directions.
                long b00 = hA[bi] - thr;
                long b01 = hB[bi];
                long b11 = hC[bi] - thr;
                if (by > 0) {
                    b00 += hA[bi - gw];
                    b01 += hB[bi - gw];
                    b11 += hC[bi - gw];
                }
                if (by < gh - 1) {
                    b00 += hA[bi + gw];
                    b01 += hB[bi + gw];
                    b11 += hC[bi + gw];
                }
                act[bi] = (byte) ((b00 > 0 && b11 > 0 && b00 * b11 > b01 * b01) ? 1 : 0);
            }
        // Active blocks whose centre is claimed by another finder (low three bits) become state 3:
        // excluded from components but noted when touched.
        boolean anyClaims = ctx.anyClaims();
        if (anyClaims) {
            for (int by = 0; by < gh; by++) {
                for (int bx = 0; bx < gw; bx++) {
                    int bi = bx + by * gw;
                    if (act[bi] != 0) {
                        int hit = ctx.claimedByOther(1,
                                (bx + 0.5f) * bpx, (by + 0.5f) * bpx);
                        if ((hit & 7) != 0) {
                            act[bi] = (byte) 3;
                        }
                    }
                }
            }
        }
        nCand = 0;
        int lab = 0;
        // Flood-fills each unvisited active block into an 8-connected component with an explicit
        // stack; marking blocks 2 on push means each block is pushed once, so a stack of bn
        // entries suffices.
        for (int i = 0; i < bn; i++) {
            if (act[i] != 1) {
                continue;
            }
            int minX = gw, maxX = -1;
            int minY = gh, maxY = -1;
            int sz = 0;
            int full = 0;
            int touchesClaim = 0;
            int foot = 0;
            lab++;
            int sp = 0;
            stack[sp++] = i;
            act[i] = 2;
            while (sp > 0) {
                int p = stack[--sp];
                int px = p % gw, py = p / gw;
                sz++;
                blab[p] = (short) lab;
                if (anyClaims) {
                    int hit = ctx.claimedByOther(1,
                            (px + 0.5f) * bpx, (py + 0.5f) * bpx);
                    // A block in a region with bit 16 set adds 2^20, so a single such block makes
                    // the component mostly claimed.
                    if ((hit & 16) != 0) foot += 1 << 20;
                    else if (hit != 0) foot++;
                }
                if (px < minX) minX = px;
                if (px > maxX) maxX = px;
                if (py < minY) minY = py;
                if (py > maxY) maxY = py;
                // deg counts the block itself and its active neighbours; 9 marks an interior
                // block.
                int deg = 0;
                for (int dy = -1; dy <= 1; dy++) {
                    int ny = py + dy;
                    if (ny < 0 || ny >= gh) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = px + dx;
                        if (nx < 0 || nx >= gw) continue;
                        int q = ny * gw + nx;
                        if (act[q] == 1) {
                            act[q] = 2;
                            stack[sp++] = q;
                            deg++;
                        } else if (act[q] == 2) {
                            deg++;
                        } else if (act[q] == 3) {
                            touchesClaim = 2;
                        }
                    }
                }
                if (deg == 9) full++;
            }
            // A component touching a claimed block is dropped unless at least a quarter of its
            // blocks are interior.
            if (touchesClaim != 0 && full * 4 < sz) continue;
            // Components need at least 3x3 blocks of extent.
            if (maxX - minX + 1 < 3 || maxY - minY + 1 < 3) continue;
            // Bit 1 (value 2) touches a claim, bit 0 mostly claimed.
            int flags = touchesClaim | (foot * 2 > sz ? 1 : 0);
            // Insertion into the list sorted by descending block count; when it is full the
            // smallest entry is shifted out, but only for a larger component.
            int key = Math.min(nCand, MAX_CAND - 1);
            if (nCand == MAX_CAND && cand[key * 7 + 4] >= sz) continue;
            while (key > 0 && cand[(key - 1) * 7 + 4] < sz) {
                System.arraycopy(cand, (key - 1) * 7, cand, key * 7, 7);
                key--;
            }
            // Box in frame pixels, exclusive on the right and bottom.
            cand[key * 7] = minX * bpx;
            cand[key * 7 + 1] = minY * bpx;
            cand[key * 7 + 2] = (maxX + 1) * bpx;
            cand[key * 7 + 3] = (maxY + 1) * bpx;
            cand[key * 7 + 4] = sz;
            cand[key * 7 + 5] = lab;
            cand[key * 7 + 6] = flags;
            if (nCand < MAX_CAND) nCand++;
        }
    }

    private void region(int k, List<Result> results) {
        LumaImage img = ctx.image;
        int w = img.width, h = img.height;
        int cx0 = cand[k * 7], cy0 = cand[k * 7 + 1];
        int cx1 = cand[k * 7 + 2], cy1 = cand[k * 7 + 3];
        // Components touching a claim get a 32-pixel margin, others 4.
        int pad = (cand[k * 7 + 6] & 2) != 0 ? 32 : 4;
        int x0 = Math.max(0, cx0 - pad), y0 = Math.max(0, cy0 - pad);
        int x1 = Math.min(w, cx1 + pad), y1 = Math.min(h, cy1 + pad);
        curLab = cand[k * 7 + 5];
        float rcx = (x0 + x1) * 0.5f, rcy = (y0 + y1) * 0.5f;
        // Skips a candidate centred inside a code already decoded this frame.
        for (int d = 0; d < nDone; d++) {
            if (rcx > done[d * 4] && rcx < done[d * 4 + 2] && rcy > done[d * 4 + 1] && rcy < done[d * 4 + 3]) {
                return;
            }
        }
        int rw = x1 - x0, rh = y1 - y0;
        if (rw < 12 || rh < 12) return;
        if (debug) {
            System.err.println("dm candidate " + x0 + "," + y0 + " " + rw + "x" + rh + " blocks=" + cand[k * 7 + 4]
                    + " flags=" + cand[k * 7 + 6] + " claimed=" + ctx.claimedShare(1, x0, y0, x1, y1, 7));
        }
        // Skips a candidate more than 60% claimed by other finders.
        if (ctx.anyClaims() && ctx.claimedShare(1, x0, y0, x1, y1, 7) > 0.6f) {
            return;
        }
        if (sigma >= NOISY) {
            int area = rw * rh;
            // Noisy regions up to 490,000 pixels try smoothed crops, stopping at the first hit or
            // on expiry, and return either way; larger noisy regions fall through to the plain
            // path.
            if (area <= 490_000) {
                int[] smoothSizes = sigma >= VERY_NOISY ? SM_VERY : SM_NOISY;
                boolean hit = false;
                for (int si = 0; si < smoothSizes.length && !hit && !ctx.expired(); si++) {
                    smoothRoi(x0, y0, rw, rh, smoothSizes[si]);
                    hit = onPlane(x0, y0, rw, rh, true);
                }
                return;
            }
        }
        // Plain path: the frame itself is the working plane.
        wp = ctx.image;
        wsc = 1;
        wox = 0;
        woy = 0;
        wsigma = sigma;
        onPlane(x0, y0, rw, rh, false);
    }

    private void emit(Result r) {
        results.add(r);
        // Only the first 16 decoded boxes are recorded.
        if (nDone < 16) {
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
            float cx = (bbox[i*4] + bbox[i*4+2])*0.5f + this.rx;
            float cy = (bbox[i*4+1] + bbox[i*4+3])*0.5f + this.ry;
            cx = cx*hsc + hox;
            cy = cy*hsc + hoy;
            if (cx > minx && cx < maxx && cy > miny && cy < maxy)
                own[i] = false;
        }
    }

    private void smoothRoi(int rx, int ry, int rw, int rh, int win) {
        LumaImage src = ctx.image;
        // Half window; the integral covers the crop plus this margin, clipped to the frame.
        int m = win/2;
        int l = Math.max(0, rx-m), t = Math.max(0, ry-m);
        int r = Math.min(src.width, rx+rw+m), b = Math.min(src.height, ry+rh+m);
        int pw = r-l, ph = b-t;
        if (integ2.length < (pw+1)*(ph+1)) integ2 = new int[(pw+1)*(ph+1)];
        FrameContext.integralOf(src, l, t, pw, ph, integ2);
        if (roiBuf.length < rw*rh) roiBuf = new byte[rw*rh];
        // The crop image is recreated only when its buffer or size changes.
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
                // Windows clipped by the frame edge use their smaller area, and adding half the
                // area rounds the mean: s = 1000 over 9 pixels gives (1000 + 4) / 9 = 111.
                int area = (x1-x0)*(y1-y0);
                roiBuf[y*rw+x] = (byte)((s + (area>>1))/area);
            }
        }
        // The crop becomes the working plane with origin (rx, ry); the noise estimate is divided
        // by the window, so sigma 8 with win 5 gives 1.6.
        wp = roiIm;
        wsc = 1;
        wox = rx; woy = ry;
        wsigma = sigma / win;
    }

    private boolean onPlane(int rx, int ry, int rw, int rh, boolean full) {
        long t0 = System.nanoTime();
        // With full set wp is the crop itself (origin 0,0); otherwise wp is the frame and the
        // region starts at (rx, ry).
        int ox = full ? 0 : rx, oy = full ? 0 : ry;
        Arrays.fill(hist, 0);
        // About 40 samples along the shorter side: a 200x300 region samples every 5th pixel.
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
            // Stops at the first level where the cumulative count reaches 5% of the samples.
            if (acc*20 >= cnt) break;
        }
        acc = 0;
        for (; hi > 0; hi--) {
            acc += hist[hi];
            if (acc*20 >= cnt) break;
        }
        tm(1, t0);
        // Too little contrast for a symbol: with wsigma 2, hi - lo must reach 10.
        if (hi-lo < wsigma*3+4) return false;
        pLo = lo; pHi = hi;

        // Edge threshold for tracking: a fifth of the range, at least 3 sigma plus 3.
        int th = (int) Math.max((hi-lo)/5f, wsigma*3 + 3), ns = 0;
        int vr = 0, vc = 0, hRuns = 0, vRuns = 0;
        // Between 3 and 16 row scans and column scans, one per 24 pixels of extent.
        int mx = Math.max(3, Math.min(16, rh/24));
        int mc = Math.max(3, Math.min(16, rw/24));
        int votes = 0;
        for (int t = 0; t < mx+mc && ns < spac.length-200; t++) {
            // Picks a row scan while rows lag columns in proportion (vr / mx <= vc / mc),
            // interleaving the two kinds.
            boolean gr = vr < mx && (vc >= mc || vr*mc <= vc*mx);
            int np;
            if (gr) {
                // Rows sit at evenly spaced heights (vr + 1) / (mx + 1); scan lengths are capped
                // at 1000 to fit edges.
                np = ctx.trackEdges(px, (oy+(vr+1)*rh/(mx+1))*wp.rowStride + ox,
                    1, Math.min(rw, 1000), th, edges);
                vr++; hRuns += np;
            } else {
                np = ctx.trackEdges(px, wp.rowStride*oy + ox + (vc+1)*rw/(mc+1),
                    wp.rowStride, Math.min(rh, 1000), th, edges);
                vc++; vRuns += np;
            }
            // Scan lines with fewer than 6 edges add nothing.
            if (np < 6) continue;
            int e0 = ns;
            for (int i = 1; i < np && ns < spac.length; i++) spac[ns++] = edges[i] - edges[i-1];
            System.arraycopy(spac, e0, res, 0, Math.min(res.length, ns-e0));
            int nr = Math.min(res.length, ns-e0);
            Arrays.sort(res, 0, nr);
            // Gaps over three times the 30th percentile spacing of this scan split it into runs.
            float cap = res[nr*3/10]*3;
            // longest run of edges without an oversized gap
            int bs = 0, be = -1, rs = 0;
            for (int i = 1; i <= np; i++) {
                if (i == np || edges[i]-edges[i-1] > cap) {
                    if (i-1-rs > be-bs) { bs = rs; be = i-1; }
                    rs = i;
                }
            }
            if (be-bs < 5) continue;
            // The parity of the run's first and last edge, combined with ctx.firstFalling, tells
            // the polarity at each end; each scan adds between -2 and +2 votes.
            boolean sl = (bs&1)!=0 ^ ctx.firstFalling, el = (be&1)!=0 ^ ctx.firstFalling;
            votes += (sl ? 1 : -1) + (el ? -1 : 1);
        }
        if (debug) System.err.println("dm cand " + rx + "," + ry + " " + rw + "x" + rh + " ns=" + ns + " he=" + hRuns + " ve=" + vRuns);
        // Fewer than 8 spacings over all scans: no regular structure.
        if (ns < 8) return false;
        // Compares edge density per scanned pixel along rows and along columns and rejects the
        // region when one exceeds the other by more than 3.5 times.
        if (T_BAL != 0 && ((float)hRuns*rh*vc > (float)vRuns*3.5f*rw*vr
            || (float)vRuns*rw*vr > (float)hRuns*3.5f*rh*vc)) return false;
        Arrays.sort(spac, 0, ns);
        // The 30th percentile spacing over all scans serves as the module size estimate in wp
        // pixels.
        float mEst = spac[ns*3/10];
        // pol is +-2 when votes reach T_VOTES * scans / 6 in one direction; since a scan adds at
        // most 2, the default 99 leaves pol at +-1 and both polarities are tried.
        int pol = votes >= T_VOTES*(vr+vc)/6 ? 2 : votes <= -T_VOTES*(vr+vc)/6 ? -2 :
            votes >= 0 ? 1 : -1;
        if (debug) System.err.println("dm region " + rx + "," + ry + " " + rw + "x" + rh
            + " mEst=" + mEst + " pol=" + pol + " wsigma=" + wsigma);

        // Modules under 2.7 px on the plain path, in regions up to 90,000 pixels, are decoded on a
        // 2x upsample, so hp pixels are half a frame pixel and the estimate doubles.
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
            // Picks the pyramid level that brings the module estimate under about 5 px: an
            // estimate of 12 selects level 2, hsc 4 and a new estimate of 3.
            int lv = mEst < 5 ? 0 : mEst < 10 ? 1 : 2;
            hp = ctx.level(lv);
            hsc = 1 << lv;
            hox = 0; hoy = 0;
            hsigma = sigma / hsc;
            sp = ctx.image;
            this.rx = rx >> lv; this.ry = ry >> lv;
            // Region size on the level, rounded up and clipped to the level image.
            this.rw = Math.min(hp.width - this.rx, rw + (1 << lv) - 1 >> lv);
            this.rh = Math.min(hp.height - this.ry, rh + (1 << lv) - 1 >> lv);
            mEst /= hsc;
        }
        // A new plane invalidates the cached integral and binary images.
        clsStamp++;
        boolean ok = false;
        // The first try uses the voted polarity; a second try with the other polarity follows
        // unless the vote was strong.
        for (int k = 0; k < 2 && !ok && !ctx.expired(); k++) {
            if (k == 1 && Math.abs(pol) > 1) break;
            inv = k == 0 ? pol < 0 : !inv;
            ok = attempt(mEst);
        }
        return ok;
    }

    private boolean attempt(float scale) {
        if (rw < 10 || rh < 10) {
            return false;
        }
        int stride = rw + 1;
        // The integral image has one extra row and column of zeros.
        if (integ.length < stride * (rh + 1)) {
            integ = new int[stride * (rh + 1)];
        }
        long t0 = System.nanoTime();
        // Both polarity attempts on the same plane share this integral image.
        if (integKey != clsStamp) {
            // The integral image is reused while clsStamp is unchanged
            FrameContext.integralOf(
                    hp, rx, ry, rw, rh, integ);
            integKey = clsStamp;
        }
        tm(1, t0);
        // The grey range is mirrored for the inverted polarity.
        gLo = inv ? 255 - pHi : pLo;
        gHi = inv ? 255 - pLo : pHi;
        long tComp = System.nanoTime();
        components(scale);
        if (aborted) {
            return false;
        }
        cells(scale);
        tm(2, tComp);
        if (aborted) {
            return false;
        }
        if (debug) {
            for (int lab = 1; lab <= nLab; lab++) {
                if (parent[lab] == lab && areaOf[lab] > 60) {
                    System.err.println("dm cc area=" + areaOf[lab] + " bbox="
                            + (rx + bbox[lab * 4]) * hsc + ","
                            + (ry + bbox[lab * 4 + 1]) * hsc + "-"
                            + (rx + bbox[lab * 4 + 2]) * hsc + ","
                            + (ry + bbox[lab * 4 + 3]) * hsc
                            + " keep=" + keep[lab] + " own=" + own[lab]);
                }
            }
        }
        // Each polarity starts with an empty list of tried quads.
        nTried = 0;
        // A seed is the largest kept component on an active block that is big
        // enough and at most 85% filled; rejected ones are not tried again.
        int found = 0;
        boolean sawRoughL = false;
        // Each found code allows three more rounds. Past T_SEEDS, rounds continue only once a
        // rough result set sawRoughL.
        for (int round = 0;
                round < found * 3 + 4 && (round < T_SEEDS || sawRoughL)
                        && results.size() < ctx.options.maxCodes && !aborted;
                round++) {
            int seed = 0;
            // Picks the largest kept label still owning an active block of this candidate.
            for (int lab = 1; lab <= nLab; lab++) {
                if (!keep[lab] || !own[lab]) {
                    continue;
                }
                if (seed != 0 && areaOf[lab] <= areaOf[seed]) {
                    continue;
                }
                int sw = bbox[lab * 4 + 2] - bbox[lab * 4] + 1;
                int sh = bbox[lab * 4 + 3] - bbox[lab * 4 + 1] + 1;
                // With a module estimate of 3 px a seed must span at least 18 px each way.
                boolean small = sw < 8 || sh < 8
                        || sw < T_SEEDBOX * scale || sh < T_SEEDBOX * scale;
                // Small or over 85% filled components lose their seed status for good.
                if (small || areaOf[lab] * 100 > 85 * sw * sh) {
                    own[lab] = false;
                    continue;
                }
                seed = lab;
            }
            if (seed == 0) {
                break;
            }
            // The chosen seed is consumed whether or not it yields a code.
            own[seed] = false;
            long tHull = System.nanoTime();
            boolean okOut = outline(seed, scale);
            tm(3, tHull);
            if (!okOut) {
                continue;
            }
            // Module estimate converted to wp pixels: scale 3 on level 1 (hsc 2, wsc 1) gives 6.
            modulePx = hsc * scale / wsc;
            // Pass 0: silhouette quad, 1: hull quad, 2: silhouette quad from the seed bounds
            for (int pass = 0; pass < 3; pass++) {
                long tQuad = System.nanoTime();
                // The hull pass is skipped when the silhouette quad was built but no L turned up,
                // unless T_HULL is set.
                if (pass == 1 && silTried && !roughL && T_HULL == 0) {
                    continue;
                }
                if (pass == 0) {
                    silTried = false;
                }
                roughL = false;
                if (pass == 2) {
                    // The bounds pass needs a seed at least 5.5 modules wide and high and a
                    // closure at least 1.15 times its box area.
                    int sw = bbox[seed * 4 + 2] - bbox[seed * 4] + 1;
                    int sh = bbox[seed * 4 + 3] - bbox[seed * 4 + 1] + 1;
                    if (sw < 5.5f * scale || sh < 5.5f * scale) {
                        break;
                    }
                    if ((clX1 - clX0) * (clY1 - clY0)
                            < 1.15f * sw * sh) {
                        break;
                    }
                    seedBounds(seed);
                }
                boolean okQ = pass == 1 ? hullQuad() : silQuad();
                if (pass == 0) {
                    silTried = okQ;
                }
                tm(3, tQuad);
                if (!okQ) {
                    continue;
                }
                boolean dup = false;
                // A quad whose eight coordinates differ from a tried one by under 6 px in total is
                // a duplicate.
                for (int i = 0; i < nTried && !dup; i++) {
                    float diff = 0;
                    for (int k = 0; k < 8; k++) {
                        diff += Math.abs(quad[k] - tried[i * 8 + k]);
                    }
                    dup = diff < 6f;
                }
                if (dup) {
                    continue;
                }
                // Only the first 8 quads of an attempt are remembered.
                if (nTried < 8) {
                    System.arraycopy(quad, 0, tried, 8 * nTried++, 8);
                }
                // Map the quad from region image coordinates to those used by tryQuad
                for (int i = 0; i < 4; i++) {
                    // Region coordinates become frame coordinates via hsc and the hp offset, then
                    // wp coordinates via the inverse of wp's scale and offset.
                    quad[2 * i] = (hsc * quad[2 * i] + hox - wox) / wsc;
                    quad[2 * i + 1] = (hsc * quad[2 * i + 1] + hoy - woy) / wsc;
                }
                long tTry = System.nanoTime();
                Result res = tryQuad();
                tm(4, tTry);
                // A rough L seen in any tryQuad lets rounds continue past T_SEEDS.
                if (roughL) {
                    sawRoughL = true;
                }
                if (res != null) {
                    emit(res);
                    found++;
                    break;
                }
                if (ctx.expired() || aborted) {
                    return found > 0;
                }
            }
        }
        return found > 0;
    }

    /**
     * Binarizes the region against a local mean (only columns on active blocks
     * of {@code curLab}), then labels the 8-connected runs of the polarity of
     * this pass and collects each component's area, bounding box and whether
     * it touches an active block.
     */
    private void components(float scale) {
        int stride = rw + 1;
        // Half size of the local mean window
        int half = Math.max(3, Math.min(20, Math.round(2.5f * scale)));
        // Margin around the local mean: 3 sigma, at most a fifth of the grey
        // range, at least 3
        int minThr = (int) Math.max(3f, Math.min(hsigma * 3f, (gHi - gLo) / 5f));
        byte[] pix = hp.data;
        int pStride = hp.rowStride;
        if (rowStart.length < rh + 2) {
            rowStart = new int[rh + 2];
        }
        long t0 = System.nanoTime();
        // The binary image is rebuilt only when clsStamp changed
        boolean fill = clsKey != clsStamp;
        if (fill) {
            clsKey = clsStamp;
            if (bin.length < rw * rh) {
                bin = new byte[rw * rh];
            }
            int blockRow = -1;
            for (int y = 0; y < rh; y++) {
                // Every 16 rows the hard deadline is checked; clsKey -1 makes the next call
                // rebuild the partial image.
                if ((y & 15) == 15 && hard()) {
                    clsKey = -1;
                    nLab = 0;
                    nRuns = 0;
                    return;
                }
                int y0 = Math.max(0, y - half);
                int y1 = Math.min(rh, y + half + 1);
                int rowPtr = (ry + y) * pStride + rx;
                int dst = y * rw;
                int top = y0 * stride;
                int bottom = y1 * stride;
                int rows = y1 - y0;
                // Frame row of this region row, in detect() block units; column flags are
                // recomputed only when the block row changes.
                int rowBlock = (int) (((ry + y) * hsc + hoy) / bpx);
                if (rowBlock != blockRow) {
                    if (colOk.length < rw) {
                        colOk = new boolean[rw];
                    }
                    for (int x = 0; x < rw; x++) {
                        int colBlock = (int) (((rx + x) * hsc + hox) / bpx);
                        // A column is binarised only where its block was visited into the
                        // candidate's own component.
                        colOk[x] = rowBlock < gh && colBlock < gw
                                && act[rowBlock * gw + colBlock] == 2
                                && blab[rowBlock * gw + colBlock] == curLab;
                    }
                    blockRow = rowBlock;
                }
                // Columns whose window is not clipped at the left or right edge
                int midMin = Math.min(rw, half);
                // Inner columns, whose window lies fully inside the region horizontally.
                int midMax = Math.max(midMin, rw - half - 1);
                int winArea = (2 * half + 1) * rows;
                // Margin times the window area, so the comparisons below avoid division.
                int bias = minThr * winArea;
                // Integral indices of the window corners for column 0 of this row; adding x moves
                // the window to column x.
                int bottomRight = bottom + half + 1;
                int topRight = top + half + 1;
                int bottomLeft = bottom - half;
                int topLeft = top - half;
                // Threshold runs of active columns; interior columns take the
                // unclamped fast path.
                int x = 0;
                while (x < rw) {
                    if (!colOk[x]) {
                        bin[dst + x++] = 0;
                        continue;
                    }
                    int runEnd = x + 1;
                    while (runEnd < rw && colOk[runEnd]) {
                        runEnd++;
                    }
                    int c0 = Math.max(x, midMin);
                    int c1 = Math.min(runEnd, midMax);
                    while (x < runEnd) {
                        if (x == c0 && c1 > c0) {
                            for (; x < c1; x++) {
                                // diff is the window sum minus the pixel times the area, i.e. area
                                // times (mean - pixel); sign bits of bias - diff and diff + bias
                                // give 1 for dark, 2 for light and 0 otherwise without branches.
                                int diff = integ[bottomRight + x] - integ[topRight + x]
                                        - integ[bottomLeft + x] + integ[topLeft + x]
                                        - (pix[rowPtr + x] & 0xFF) * winArea;
                                // 1 when darker than the local mean by more than bias, 2 when lighter
                                bin[dst + x] = (byte) ((bias - diff) >>> 31 | ((diff + bias) >>> 31) << 1);
                            }
                            if (x >= runEnd) {
                                break;
                            }
                        }
                        // Edge columns clip their window and use the clipped area.
                        int left = x - half;
                        int right = x + half + 1;
                        if (left < 0) {
                            left = 0;
                        }
                        if (right > rw) {
                            right = rw;
                        }
                        int sum = integ[bottom + right] - integ[top + right]
                                - integ[bottom + left] + integ[top + left];
                        int area = (right - left) * rows;
                        int pv = (pix[rowPtr + x] & 0xFF) * area;
                        int mid = area * minThr;
                        byte value = 0;
                        if (pv < sum - mid) {
                            value = 1;
                        } else if (pv > sum + mid) {
                            value = 2;
                        }
                        bin[dst + x++] = value;
                    }
                }
            }
        }
        if (PROF) {
            ST[4] += System.nanoTime() - t0;
            if (fill) {
                ST[5]++;
            }
        }
        // Label components
        long tLab = System.nanoTime();
        // Dark pixels are foreground in the normal polarity, light ones when inverted.
        byte fgVal = (byte) (inv ? 2 : 1);
        int labels = 0;
        int nRun = 0;
        // Runs of the previous row still to be checked for contact: prev..prevEnd
        int prev = 0;
        int prevEnd = 0;
        for (int y = 0; y < rh; y++) {
            if ((y & 15) == 15 && hard()) {
                nLab = 0;
                nRuns = 0;
                return;
            }
            rowStart[y] = nRun;
            int p = y * rw;
            int end = p + rw;
            while (p < end) {
                while (p < end && bin[p] != fgVal) {
                    p++;
                }
                if (p >= end) {
                    break;
                }
                // Run bounds relative to the row; rx1 is exclusive.
                int rx0 = p - y * rw;
                while (p < end && bin[p] == fgVal) {
                    p++;
                }
                int rx1 = p - y * rw;
                // All three run arrays double together.
                if (nRun == runX0.length) {
                    runX0 = Arrays.copyOf(runX0, 2 * nRun);
                    runX1 = Arrays.copyOf(runX1, 2 * nRun);
                    runLab = Arrays.copyOf(runLab, 2 * nRun);
                }
                runX0[nRun] = rx0;
                runX1[nRun] = rx1;
                int lab = 0;
                // The runs of the previous row are sorted by x and do not touch
                // each other: the ones touching the new run form a contiguous block.
                while (prev < prevEnd && runX1[prev] < rx0) {
                    prev++;
                }
                for (int i = prev; i < prevEnd && runX0[i] <= rx1; i++) {
                    int pl = find(runLab[i]);
                    if (lab == 0) {
                        lab = pl;
                    } else if (pl != lab) {
                        // Merge the two groups under the smaller label
                        if (pl < lab) {
                            parent[lab] = pl;
                            lab = pl;
                        } else {
                            parent[pl] = lab;
                        }
                    }
                }
                if (lab == 0) {
                    // A run touching nothing starts a new label; label arrays grow to 2 * label +
                    // 64.
                    lab = ++labels;
                    if (parent.length <= lab) {
                        int n = 2 * lab + 64;
                        parent = Arrays.copyOf(parent, n);
                        areaOf = Arrays.copyOf(areaOf, n);
                        keep = Arrays.copyOf(keep, n);
                        own = Arrays.copyOf(own, n);
                        bbox = Arrays.copyOf(bbox, n * 4);
                        firstRun = Arrays.copyOf(firstRun, n);
                    }
                    parent[lab] = lab;
                }
                runLab[nRun++] = lab;
            }
            // This row's runs become the candidates for contact with the next row.
            prev = rowStart[y];
            prevEnd = nRun;
        }
        rowStart[rh] = nRun;
        nRuns = nRun;
        nLab = labels;
        if (PROF) {
            ST[6] += System.nanoTime() - tLab;
        }
        if (PROF) {
            ST[0] += (long) rw * rh;
            ST[1] += nRun;
            ST[2] += labels;
            ST[3]++;
        }
        // Area, bounding box and block ownership per component
        for (int label = 1; label <= nLab; label++) {
            areaOf[label] = 0;
            own[label] = false;
            firstRun[label] = -1;
            bbox[label * 4] = rw;
            bbox[label * 4 + 1] = rh;
            bbox[label * 4 + 2] = 0;
            bbox[label * 4 + 3] = 0;
        }
        for (int y = 0; y < rh; y++) {
            if ((y & 31) == 31 && hard()) {
                nLab = 0;
                nRuns = 0;
                return;
            }
            int rowBlock = (int) (((ry + y) * hsc + hoy) / bpx);
            for (int run = rowStart[y]; run < rowStart[y + 1]; run++) {
                // Each run resolves to its root once, so later passes read runLab without find().
                int lab = find(runLab[run]);
                runLab[run] = lab;
                areaOf[lab] += runX1[run] - runX0[run];
                // Rows are visited in order, so the first run found sets the top of the box.
                if (firstRun[lab] < 0) {
                    firstRun[lab] = run;
                    bbox[lab * 4 + 1] = y;
                }
                if (runX0[run] < bbox[lab * 4]) {
                    bbox[lab * 4] = runX0[run];
                }
                if (runX1[run] - 1 > bbox[lab * 4 + 2]) {
                    bbox[lab * 4 + 2] = runX1[run] - 1;
                }
                bbox[lab * 4 + 3] = y;
                // A label owns the candidate when one of its runs starts on a visited block of
                // curLab.
                if (!own[lab] && rowBlock < gh) {
                    int colBlock = (int) (((rx + runX0[run]) * hsc + hox) / bpx);
                    own[lab] = colBlock < gw
                            && blab[rowBlock * gw + colBlock] == curLab
                            && act[rowBlock * gw + colBlock] == 2;
                }
            }
        }
        for (int label = 1; label <= nLab; label++) {
            // Only roots with at least 5 pixels are kept.
            keep[label] = parent[label] == label && areaOf[label] >= 5;
        }
    }

    private int find(int lab) {
        // Path halving: each step points a label at its grandparent.
        while (parent[lab] != lab) {
            parent[lab] = parent[parent[lab]];
            lab = parent[lab];
        }
        return lab;
    }

    /** Marks the grid cells covered by kept runs; sets clCs/clW/clH and resets clGen. */
    private void cells(float g) {
        // For g = 4 and the default T_CELL 0.70, cells are ceil(2.8) = 3 pixels.
        int cs = Math.max(2, (int) Math.ceil(T_CELL * g));
        int w = rw / cs + 1, h = rh / cs + 1;
        int n = w * h;
        if (occ.length < n) occ = new byte[n];
        if (stack.length < n) stack = new int[n]; // each cell is pushed at most once per closure
        Arrays.fill(occ, 0, n, (byte) 0);
        for (int y = 0; y < rh; y++) {
            if ((y & 31) == 31 && hard()) return;
            int row = (y / cs) * w;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                if (!keep[runLab[r]]) continue;
                int c1 = (runX1[r] - 1) / cs;
                // Each cell covered by a kept run is marked 1; outline() then tags cells with
                // generations from 2 upward.
                for (int c = runX0[r] / cs; c <= c1; c++) occ[row + c] = 1;
            }
        }
        // clGen 1 lets the first outline() use tag 2.
        clCs = cs; clW = w; clH = h; clGen = 1;
    }

    /**
     * Grows an 8-connected cell closure from main's cells and collects the silhouette bounds of the
     * kept runs on it; clears the own flag of labels under a quarter of main's area. false when
     * cancelled or empty.
     */
    private boolean outline(int main, float g) {
        int cs = clCs, w = clW, h = clH;
        // Tags live in bytes, so fewer than 120 outlines fit between two cells() calls.
        if (clGen >= 120) return false; // generation tags are bytes
        byte gen = (byte) ++clGen;
        // Seed: cells of main's runs.
        int sp = 0;
        // Seeds the closure with the cells under main's runs, tagging each once.
        for (int y = bbox[main * 4 + 1]; y <= bbox[main * 4 + 3]; y++) {
            int row = (y / cs) * w;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                if (runLab[r] != main) continue;
                int c1 = (runX1[r] - 1) / cs;
                for (int c = runX0[r] / cs; c <= c1; c++)
                    if (occ[row + c] != gen) { occ[row + c] = gen; stack[sp++] = row + c; }
            }
        }
        int bx0 = w, bx1 = -1, by0 = h, by1 = -1, n = 0;
        // 8-connected fill over occupied cells, checking the deadline every 8192 cells.
        while (sp > 0) {
            if ((++n & 8191) == 0 && hard()) return false;
            int cell = stack[--sp], cx = cell % w, cy = cell / w;
            if (cx < bx0) bx0 = cx;
            if (cx > bx1) bx1 = cx;
            if (cy < by0) by0 = cy;
            if (cy > by1) by1 = cy;
            int cy0 = Math.max(0, cy - 1), cy1 = Math.min(h - 1, cy + 1);
            int cx0 = Math.max(0, cx - 1), cx1 = Math.min(w - 1, cx + 1);
            for (int yy = cy0; yy <= cy1; yy++)
                for (int xx = cx0; xx <= cx1; xx++) {
                    int i = yy * w + xx;
                    if (occ[i] != 0 && occ[i] != gen) { occ[i] = gen; stack[sp++] = i; }
                }
        }
        // Nothing was reached: main had no runs.
        if (bx1 < 0) return false;
        clMain = main;
        // Closure bounds in region pixels, clipped to the region.
        clX0 = bx0 * cs;
        clY0 = by0 * cs;
        clX1 = Math.min(rw, (bx1 + 1) * cs);
        clY1 = Math.min(rh, (by1 + 1) * cs);

        // Silhouette bounds: kept runs whose first cell lies in the closure.
        int bw = clX1 - clX0, bh = clY1 - clY0;
        if (colTop.length < bw) { colTop = new int[bw]; colBot = new int[bw]; }
        if (rowL.length < bh) { rowL = new int[bh]; rowR = new int[bh]; }
        Arrays.fill(colTop, 0, bw, Integer.MAX_VALUE);
        Arrays.fill(colBot, 0, bw, -1);

        for (int y = clY0; y < clY1; y++) {
            if ((y & 31) == 31 && hard()) return false;
            int row = (y / cs) * w, l = -1, rr = -1;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                // Only kept runs whose first cell lies in the closure count.
                int lab = runLab[r]; if (!keep[lab] || occ[row + runX0[r] / cs] != gen) continue;
                if (l < 0) l = runX0[r];
                rr = runX1[r];
                // Labels under a quarter of main's area inside the closure stop being seeds.
                if (own[lab] && areaOf[lab] * 4 < areaOf[main]) own[lab] = false;
                // Columns are clipped to the closure width; each column records its first covered
                // row and one past its last.
                int lmin = Math.min(bw, rr - clX0);
                for (int c = runX0[r] - clX0; c < lmin; c++) {
                    if (colTop[c] == Integer.MAX_VALUE) colTop[c] = y;
                    colBot[c] = y + 1;
                }
            }
            rowL[y - clY0] = l;
            rowR[y - clY0] = rr;
        }
        return true;
    }

    /** Silhouette bounds of the single label s over its bounding box. */
    private void seedBounds(int s) {
        // The bounds are the seed's own box with exclusive right and bottom.
        clX0 = bbox[s * 4];
        clY0 = bbox[s * 4 + 1];
        clX1 = bbox[s * 4 + 2] + 1;
        clY1 = bbox[s * 4 + 3] + 1;
        int bw = clX1 - clX0, bh = clY1 - clY0;
        if (colTop.length < bw) { colTop = new int[bw]; colBot = new int[bw]; }
        if (rowL.length < bh) { rowL = new int[bh]; rowR = new int[bh]; }
        Arrays.fill(colTop, 0, bw, Integer.MAX_VALUE);
        Arrays.fill(colBot, 0, bw, -1);
        for (int y = clY0; y < clY1; y++) {
            int l = -1, rr = -1;
            for (int r = rowStart[y]; r < rowStart[y + 1]; r++) {
                if (runLab[r] != s) continue;
                if (l < 0) l = runX0[r];
                rr = runX1[r];
                // The seed's runs lie inside its box, so no clipping is needed.
                for (int c = runX0[r] - clX0, lmin = rr - clX0; c < lmin; c++) {
                    if (colTop[c] == Integer.MAX_VALUE) colTop[c] = y;
                    colBot[c] = y + 1;
                }
            }
            rowL[y - clY0] = l;
            rowR[y - clY0] = rr;
        }
    }

    /** Silhouette quad: side lines fitted to the extremes of the boundary points in a rotated frame. */
    private boolean silQuad() {
        // Each silhouette starts the random sequence afresh, making its quad repeatable.
        seed = 12345;
        byte[] d = hp.data;
        int stride = hp.rowStride;
        int bw = clX1 - clX0, bh = clY1 - clY0;
        int mx = 0;
        // Room for two boundary points per row and per column.
        if (ptx.length < (bw + bh) * 2 + 4) { ptx = new float[(bw + bh) * 2 + 4]; pty = new float[ptx.length]; }
        // Boundary points of the silhouette; their gradients vote for the dominant orientation.
        Arrays.fill(ohist, 0);
        for (int y = 0; y < bh; y++) {
            if ((y & 63) == 63 && hard()) return false;
            int l = rowL[y];
            if (l < 0) continue;
            // Left and right silhouette ends of each row; the right end is exclusive.
            ptx[mx] = l;
            pty[mx++] = clY0 + y + 0.5f;
            ptx[mx] = rowR[y];
            pty[mx++] = clY0 + y + 0.5f;
            orient(d, stride, l, clY0 + y);
            orient(d, stride, rowR[y] - 1, clY0 + y);
        }
        for (int x = 0; x < bw; x++) {
            if (colBot[x] < 0) continue;
            ptx[mx] = clX0 + x + 0.5f;
            pty[mx++] = colTop[x];
            ptx[mx] = clX0 + x + 0.5f;
            pty[mx++] = colBot[x];
            orient(d, stride, clX0 + x, colTop[x]);
            orient(d, stride, clX0 + x, colBot[x] - 1);
        }
        // At least 12 boundary points are needed.
        if (mx < 12) return false;
        long bestH = -1;
        int t = 0;
        for (int b = 0; b < 32; b++) {
            // Picks the peak with 1-2-1 weighting over circular neighbour bins.
            long h = 2 * ohist[b] + ohist[(b + 1) % 32] + ohist[(b + 31) % 32];
            if (h > bestH) { bestH = h; t = b; }
        }
        float pr = ohist[(t + 31) % 32], cu = ohist[t], nx = ohist[(t + 1) % 32];
        // Sub-bin peak position from the neighbouring bins.
        float off = t + 0.5f + (nx - pr) / Math.max(1f, pr + cu + nx);
        off /= 32f;                                    // fraction of a quarter turn
        if (off < 0) off += 1f;
        if (off >= 1f) off -= 1f;
        // Bins measure v / (h + v), so off / (1 - off) is the tangent of the angle: off 0.5 gives
        // 45 degrees.
        double a = Math.atan2(off, 1f - off);
        float cs = (float) Math.cos(a), sn = (float) Math.sin(a);
        if (debug)
            System.err.printf("dm sil angle %.1f points=%d%n", Math.toDegrees(a), mx);

        float mnU = Float.MAX_VALUE, mxU = -Float.MAX_VALUE, mnV = Float.MAX_VALUE, mxV = -Float.MAX_VALUE;
        for (int i = 0; i < mx; i++) {
            // Rotates the points by -a so the sides run roughly along u and v.
            float u = ptx[i] * cs + pty[i] * sn, v = -ptx[i] * sn + pty[i] * cs;
            if (u < mnU) mnU = u;
            if (u > mxU) mxU = u;
            if (v < mnV) mnV = v;
            if (v > mxV) mxV = v;
        }
        // Bins are one pixel wide; more than 4000 bins in total is refused.
        int nu = (int) (mxU - mnU) + 2, nv = (int) (mxV - mnV) + 2;
        if (nu + nv > 4000) return false;
        // Per-direction extreme tables: min/max v per u-bin, then min/max u per v-bin; silA holds the other coordinate.
        if (silB.length < 2 * (nu + nv)) { silB = new float[2 * (nu + nv)]; silA = new float[2 * (nu + nv)]; }
        for (int i = 0; i < nu; i++) { silB[i] = Float.MAX_VALUE; silB[nu + i] = -Float.MAX_VALUE; }
        for (int i = 0; i < nv; i++) { silB[2 * nu + i] = Float.MAX_VALUE; silB[2 * nu + nv + i] = -Float.MAX_VALUE; }
        for (int i = 0; i < mx; i++) {
            float u = ptx[i] * cs + pty[i] * sn, v = -ptx[i] * sn + pty[i] * cs;
            int bu = (int) (u - mnU), bv = (int) (v - mnV);
            // silB keeps the extreme coordinate per bin and silA the coordinate along the side
            // where it occurred.
            if (v < silB[bu])      { silB[bu] = v;     silA[bu] = u; }
            if (v > silB[nu + bu]) { silB[nu + bu] = v; silA[nu + bu] = u; }
            if (u < silB[2 * nu + bv])          { silB[2 * nu + bv] = u;          silA[2 * nu + bv] = v; }
            if (u > silB[2 * nu + nv + bv])      { silB[2 * nu + nv + bv] = u;      silA[2 * nu + nv + bv] = v; }
        }
        // side 0 = top = -v extremes; 1 = right = +u; 2 = bottom = +v; 3 = left = -u
        if (!silLine(0, nu, 1, 0)) return false;         // top
        if (!silLine(2 * nu + nv, nv, -1, 1)) return false; // right
        if (!silLine(nu, nu, -1, 2)) return false;       // bottom
        if (!silLine(2 * nu, nv, 1, 3)) return false;    // left
        // Corners = intersections of adjacent sides.
        for (int side = 0; side < 4; side++) {
            int other = (side + 3) & 3;
            boolean v = (side & 1) == 0;
            float a1, b1, a2, b2;
            if (v) {
                a1 = silS[side]; b1 = silT[side]; a2 = silS[other]; b2 = silT[other];
            } else {
                a1 = silS[other]; b1 = silT[other]; a2 = silS[side]; b2 = silT[side];
            }
            float den = 1 - a1 * a2;
            if (Math.abs(den) < 0.2f) return false;      // sides nearly parallel: degenerate
            // Solves v = a1 * u + b1 with u = a2 * v + b2 for u, then v.
            float cu2 = (a2 * b1 + b2) / den;
            float cvv = a1 * cu2 + b1;
            // Rotates back and adds the region offset, giving hp coordinates.
            quad[side * 2] = rx + cu2 * cs - cvv * sn;
            quad[side * 2 + 1] = ry + cu2 * sn + cvv * cs;
        }
        return true;
    }

    /** Orientation vote: the gradient at a boundary position, folded into a quarter turn and weighted by its strength. */
    private void orient(byte[] d, int stride, int x, int y) {
        // Skips positions whose taps would leave the region.
        if (x < 1 || y < 1 || x >= rw - 1 || y >= rh - 1) return;
        int at = (ry + y) * stride + rx + x;
        int gx = (d[at + 1] & 0xff) - (d[at - 1] & 0xff), gy = (d[at + stride] & 0xff) - (d[at - stride] & 0xff);
        int h, v;
        // Rotates the gradient by multiples of 90 degrees into the first quadrant, so opposite and
        // perpendicular edges vote alike: (10, 10) folds to bin 16, (0, 5) to bin 0.
        if (gx > 0 && gy >= 0) { h = gx; v = gy; }
        else if (gx <= 0 && gy > 0) { h = gy; v = -gx; }
        else if (gx < 0 && gy <= 0) { h = -gx; v = -gy; }
        else { h = -gy; v = gx; }
        int m = h + v;
        // Gradients under 8 in L1 magnitude are ignored; stronger ones vote with that magnitude.
        if (m < 8) return;
        ohist[Math.min(31, (v * 32) / m)] += m;
    }

    /**
     * Fits a line b = s * a + t to the silhouette samples of one side with RANSAC: random
     * two-point hypotheses are scored by inliers minus points lying beyond the line, and the
     * best hypothesis is refit by least squares over its inliers. Slope and intercept are
     * stored in silS/silT.
     */
    private boolean silLine(int off, int m, int scale, int side) {
        int cnt = 0;
        float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE;
        // Uses about 80 bins, so long sides cost no more than short ones.
        int step = Math.max(1, m / 80);
        for (int i = 0; i < m; i += step) {
            float y = silB[off + i];
            // Empty bins still hold their sentinel.
            if (y == Float.MAX_VALUE || y == -Float.MAX_VALUE)
                continue;
            if (cnt == ransA.length)
                break;
            float x = silA[off + i];
            ransA[cnt] = x; ransB[cnt] = y; cnt++;
            if (x < u0) u0 = x;
            if (x > u1) u1 = x;
        }
        if (cnt < 6)
            return false;
        float span = u1 - u0;
        // Hypothesis points must be at least 4 px or a sixth of the span apart.
        float minDu = Math.max(4.0f, span / 6.0f);
        float bestS = 0, bestT = 0, bestScore = -1e9f, thr = 0.8f;
        for (int tr = 0; tr < T_RANSAC && bestScore < cnt * 0.8f; tr++) {
            seed = seed * 1103515245 + 12345;
            int i1 = (seed >>> 16 & 0x7FFF) % cnt;
            seed = seed * 1103515245 + 12345;
            int i2 = (seed >>> 16 & 0x7FFF) % cnt;
            float du = ransA[i2] - ransA[i1];
            if (Math.abs(du) < minDu)
                continue;
            float s = (ransB[i2] - ransB[i1]) / du;
            // Slopes over 0.7 are rejected, keeping each side within about 35 degrees of its axis.
            if (Math.abs(s) > 0.7f)
                continue;
            float t = ransB[i1] - s * ransA[i1];
            int in = 0, out = 0;
            for (int k = 0; k < cnt; k++) {
                // up is positive towards the inside; samples up to 0.8 px inside or 1.2 px outside
                // are inliers, those further outside are penalties.
                float up = (ransB[k] - (s * ransA[k] + t)) * scale;
                if (up < -1.2f)
                    out++;
                else if (up <= thr)
                    in++;
            }
            float score = in - out;
            if (score > bestScore) {
                bestScore = score;
                bestS = s;
                bestT = t;
            }
        }
        // The winner needs a score of at least 4 and 10% of the samples.
        if (bestScore < Math.max(4.0f, cnt * 0.10f))
            return false;
        float s = bestS, t = bestT;
        // Two least-squares refits over all bins within 0.9 px of the current line; fewer than 4
        // points keeps the last line.
        for (int round = 0; round < 2; round++) {
            double sw = 0, su = 0, suu = 0, suv = 0, sv = 0;
            int n = 0;
            for (int i = 0; i < m; i++) {
                float y = silB[off + i];
                if (y == Float.MAX_VALUE || y == -Float.MAX_VALUE)
                    continue;
                float x = silA[off + i];
                float up = Math.abs(y - (s * x + t));
                if (up > 0.9f)
                    continue;
                sw++;
                su += x;
                sv += y;
                suu += x * x;
                suv += x * y;
                n++;
            }
            double det = sw * suu - su * su;
            if (n < 4 || Math.abs(det) < 1e-6)
                break;
            s = (float) ((sw * suv - su * sv) / det);
            t = (float) ((sv - s * su) / sw);
        }
        silS[side] = s;
        silT[side] = t;
        if (debug) System.err.printf(
                "dm sil side %d: m=%d score=%.0f s=%.3f t=%.1f span=%.0f%n", side, cnt, bestScore, s, t, span);
        return true;
    }

    /**
     * Builds the convex hull of the per-row leftmost and rightmost silhouette points, reduces
     * it to at most 12 vertices, and picks the quadrilateral formed by four hull edge lines
     * with the largest contrast support along its edges, preferring the smaller area on near
     * ties. The corners are stored in quad.
     */
    private boolean hullQuad() {
        int yc = clY1 - clY0;
        if (hx.length < 4 * yc + 8) {
            hx = new float[4 * yc + 8];
            hy = new float[4 * yc + 8];
        }
        if (ptx.length < 2 * yc + 2) {
            ptx = new float[2 * yc + 2];
            pty = new float[2 * yc + 2];
        }
        int n = 0;
        // Points come row by row with left before right, sorted by y, as the monotone chain below
        // needs.
        for (int y = 0; y < yc; y++) {
            if (rowL[y] < 0)
                continue;
            ptx[n] = rx + rowL[y] + 0.5f;
            pty[n++] = ry + clY0 + y + 0.5f;
            if (rowR[y] - 1 > rowL[y]) {
                ptx[n] = rx + rowR[y] - 0.5f;
                pty[n++] = ry + clY0 + y + 0.5f;
            }
        }
        if (n < 3 * 2)
            return false;
        // Lower then upper chain; cross <= 0 pops collinear points too, and the start point closes
        // the hull, so m = h - 1 vertices.
        int h = 0, t = 0;
        for (int i = 0; i < n; i++) {
            while (h >= 2 && cross(hx[h - 2], hy[h - 2], hx[h - 1], hy[h - 1], ptx[i], pty[i]) <= 0)
                h--;
            hx[h] = ptx[i];
            hy[h++] = pty[i];
        }
        t = h + 1;
        for (int i = n - 2; i >= 0; i--) {
            while (h >= t && cross(hx[h - 2], hy[h - 2], hx[h - 1], hy[h - 1], ptx[i], pty[i]) <= 0)
                h--;
            hx[h] = ptx[i];
            hy[h++] = pty[i];
        }
        int m = h - 1;
        if (m < 4)
            return false;
        // drop the flattest hull vertices until few remain and the rest are clear corners
        while (m > 4) {
            int pick = -1;
            float err = Float.MAX_VALUE;
            // Finds the vertex nearest the chord of its two neighbours; the loop leaves at most 12
            // vertices, so pvalid fits.
            for (int i1 = 0; i1 < m; i1++) {
                int i0 = (i1 + m - 1) % m;
                int i2 = (i1 + 1) % m;
                float dx = hx[i2] - hx[i0], dy = hy[i2] - hy[i0];
                float lv = (float) Math.sqrt(dx * dx + dy * dy);
                float d = Math.abs(cross(hx[i0], hy[i0], hx[i2], hy[i2], hx[i1], hy[i1]))
                        / Math.max(1e-6f, lv);
                if (d < err) {
                    err = d;
                    pick = i1;
                }
            }
            if (err > 0.8f && m <= 12)
                break;
            remove(pick, m);
            m--;
        }
        if (m < 4)
            return false;

        // Shoelace sum: its sign gives the hull orientation for the edge normals, its absolute
        // value twice the hull area.
        float cw = 0;
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            cw += hx[i] * hy[j] - hx[j] * hy[i];
        }
        float slg = cw > 0 ? 1 : -1;
        float al = Math.abs(cw);
        // intersections of the line through edge i with the line through edge k
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            float ex = hx[j] - hx[i];
            float ey = hy[j] - hy[i];
            for (int k = 0; k < m; k++) {
                pvalid[i * 12 + k] = false;
                if (i == k)
                    continue;
                int l2 = (k + 1) % m;
                float jx = hx[l2] - hx[k];
                float jy = hy[l2] - hy[k];
                // Only pairs where edge k turns positively from edge i qualify.
                float det = ex * jy - ey * jx;
                if (det <= (Math.abs(ex) + Math.abs(ey)) * 1e-6f * (Math.abs(jx) + Math.abs(jy)))
                    continue;
                float s = ((hx[k] - hx[i]) * jy - (hy[k] - hy[i]) * jx) / det;
                float vx = hx[i] + s * ex, vy = hy[i] + s * ey;
                // The meeting point must lie past the end of edge i and before the start of edge k
                // (5% slack), so the two lines cut off the vertices between them.
                if ((vx - hx[j]) * ex + (vy - hy[j]) * ey < -0.05f * (Math.abs(ex) + Math.abs(ey)))
                    continue;
                if ((vx - hx[k]) * jx + (vy - hy[k]) * jy > 0.05f * (Math.abs(jx) + Math.abs(jy)))
                    continue;
                pvalid[i * 12 + k] = true;
                pix[i * 12 + k] = vx;
                piy[i * 12 + k] = vy;
            }
        }
        float wtest = 3.0f * wsigma;
        float minStep = Math.max(4.0f + wtest, 0.12f * (gHi - gLo));
        for (int i = 0; i < m; i++) {
            int j = (i + 1) % m;
            // Edge end points in wp coordinates.
            float sax = (hsc * hx[i] + hox - wox) / wsc;
            float say = (hsc * hy[i] + hoy - woy) / wsc;
            float sbx = (hsc * hx[j] + hox - wox) / wsc;
            float sby = (hsc * hy[j] + hoy - woy) / wsc;
            float ex = sbx - sax, ey = sby - say;
            float len = (float) Math.sqrt(ex * ex + ey * ey);
            if (len < 1e-3f) {
                esup[i] = 0;
                continue;
            }
            // Unit normal oriented by the hull's winding.
            float px = -ey / len * slg, py = ex / len * slg;
            int smp = Math.max(4, Math.min(40, (int) (len / 2.0f)));
            float off = Math.max(1.5f, hsc / wsc);
            int pos = 0;
            for (int s = 0; s < smp; s++) {
                float fr = (s + 0.5f) / smp;
                float sx = sax + fr * ex, sy = say + fr * ey;
                // Counts samples where the luma on the -normal side exceeds the +normal side by
                // minStep.
                float se = g(sx - off * px, sy - off * py) - g(sx + (off + 0.5f) * px, sy + (off + 0.5f) * py);
                if (se > minStep)
                    pos++;
            }
            // Support is the edge length times the passing share: 24 of 30 samples on a 60 px edge
            // give 48.
            esup[i] = len * pos / smp;
        }
        float bestAr = Float.MAX_VALUE, bestEp = -1;
        // Tries every four hull edges in order whose consecutive lines meet; their intersections
        // are the corners.
        for (int ia = 0; ia < m - 3; ia++)
            for (int ib = ia + 1; ib < m - 2; ib++) {
                if (!pvalid[ia * 12 + ib])
                    continue;
                for (int ik = ib + 1; ik < m - 1; ik++) {
                    if (!pvalid[ib * 12 + ik])
                        continue;
                    for (int il = ik + 1; il < m; il++) {
                        if (!pvalid[ik * 12 + il] || !pvalid[il * 12 + ia])
                            continue;
                        float ar = Math.abs(pix[il * 12 + ia] * piy[ia * 12 + ib] - pix[ia * 12 + ib] * piy[il * 12 + ia]
                                + (pix[ia * 12 + ib] * piy[ib * 12 + ik] - pix[ib * 12 + ik] * piy[ia * 12 + ib])
                                + (pix[ib * 12 + ik] * piy[ik * 12 + il] - pix[ik * 12 + il] * piy[ib * 12 + ik])
                                + (pix[ik * 12 + il] * piy[il * 12 + ia] - pix[il * 12 + ia] * piy[ik * 12 + il]));
                        // Quads over six times the hull area are refused; both sides are doubled
                        // areas.
                        if (ar > 6 * al)
                            continue;
                        float ep = esup[ia] + esup[ib] + esup[ik] + esup[il];
                        // A quad wins with over 5% more support, or within 5% and with smaller
                        // area.
                        if (ep > 1.05f * bestEp
                                || ep > 0.95f * bestEp && ar < bestAr) {
                            if (ep > bestEp)
                                bestEp = ep;
                            quad[0] = pix[il * 12 + ia];
                            quad[1] = piy[il * 12 + ia];
                            quad[2] = pix[ia * 12 + ib];
                            quad[3] = piy[ia * 12 + ib];
                            quad[4] = pix[ib * 12 + ik];
                            quad[5] = piy[ib * 12 + ik];
                            quad[6] = pix[ik * 12 + il];
                            quad[7] = piy[ik * 12 + il];

                            bestAr = ar;
                        }
                    }
                }
            }
        // Any valid quad sets bestEp to at least 0.
        return bestEp >= 0;
    }

    private void remove(int i, int m) {
        while (i < m - 1) {
            hx[i] = hx[i + 1];
            hy[i] = hy[i + 1];
            i++;
        }
    }

    private int profile(float sx, float sy, float ex, float ey, int n) {
        // The step is the given direction; samples are capped at the profile buffer.
        return FrameContext.sampleLine(wp, sx, sy, ex, ey, Math.min(n, prof.length), prof, inv);
    }

    /** Sample wp at (x, y), inverted when inv is set. */
    float g(float x, float y) {
        float v = FrameContext.sample(wp, x, y);
        return inv ? 255 - v : v;
    }

    /** Raster the region image through the current homography at size x size pixels. */
    void raster(float[] dst, int size, float allow) {
        byte[] src = wp.data;
        int width = wp.width, height = wp.height, stride = wp.rowStride;
        // Samples span unit coordinates -allow..1 + allow: allow 0.1 and size 60 give a pitch of
        // 0.02.
        double pitch = (2 * allow + 1) / size;
        float maxX = width - 1.001f, maxY = height - 1.001f;
        for (int y = 0; y < size; y++) {
            double originX = -allow + 0.5 * pitch, originY = (y + 0.5) * pitch - allow;
            // Numerator and denominator of the projective map are linear along a row, so they
            // advance by fixed slopes.
            double xbase = hn.a * originX + hn.b * originY + hn.c;
            double ybase = hn.d * originX + hn.e * originY + hn.f;
            double wbase = hn.g * originX + hn.h * originY + hn.i;
            double xslope = hn.a * pitch;
            double yslope = hn.d * pitch;
            double wslope = hn.g * pitch;
            for (int x = 0; x < size; x++) {
                double iw = 1.0 / wbase;
                // Pixel centres sit at +0.5; clamping stays 1.001 px inside so the +1 neighbours
                // exist.
                float sx = (float) (xbase * iw) - 0.5f, sy = (float) (ybase * iw) - 0.5f;
                sx = sx < 0 ? 0 : sx > maxX ? maxX : sx;
                sy = sy < 0 ? 0 : sy > maxY ? maxY : sy;
                int x0 = (int) sx, y0 = (int) sy;
                float rx = sx - x0, ry = sy - y0;
                int i = y0 * stride + x0, rs = stride;
                // Bilinear interpolation of the four neighbouring pixels.
                float v = (src[i] & 255) + rx * ((src[i + 1] & 255) - (src[i] & 255));
                float val = v + ry * ((src[i + rs] & 255) + rx * ((src[i + rs + 1] & 255) - (src[i + rs] & 255)) - v);
                dst[y * size + x] = inv ? 255 - val : val;
                xbase += xslope;
                ybase += yslope;
                wbase += wslope;
            }
        }
    }

    void map(float px, float py) {
        double x = px, y = py;
        // Projective map of unit square point (px, py) through hn into wp coordinates.
        double w = 1.0 / (hn.g * x + hn.h * y + hn.i);
        mpx = (float) ((hn.a * x + hn.b * y + hn.c) * w);
        mpy = (float) ((hn.d * x + hn.e * y + hn.f) * w);
    }

    /** Sample sp; coordinates in wp's frame are mapped to sp's frame first when they differ. */
    float gs(float sx, float sy) {
        // When the planes differ, sp is addressed in frame coordinates, so wp points are scaled
        // and offset first.
        if (sp != wp) {
            sx = sx * wsc + wox;
            sy = sy * wsc + woy;
        }
        float v = FrameContext.sample(sp, sx, sy);
        return inv ? 255 - v : v;
    }

  /** The quad picker: checks the rough outline for an L of solid sides,
   * refines the four side lines, scores the orientation by solid and clock
   * sides, counts modules along the clock sides and tries the best grid
   * size hypotheses; falls back to the warp and the blur paths.
   * Returns the decoded code or null. */
  private Result tryQuad() {
    // orient the quad (positive cross sum), compute center
    float cross = 0, cx = 0, cy = 0;
    for (int i = 0; i < 4; i++) {
      int j = (i + 1) & 3;
      // Twice the signed area; the centre is the corner mean.
      cross += quad[2 * i] * quad[2 * j + 1] - quad[2 * j] * quad[2 * i + 1];
      cx += quad[2 * i] * .25f;
      cy += quad[2 * i + 1] * .25f;
    }
    // Makes the area positive so all side normals below point inwards.
    if (cross < 0) { // swap corners 1 and 3
      float tx = quad[2], ty = quad[3];
      quad[2] = quad[6]; quad[3] = quad[7]; quad[6] = tx; quad[7] = ty;
    }
    // Quads under 64 square pixels are refused.
    if (Math.abs(cross) < 128) return null;
    // skip a quad whose center, in frame pixels, is claimed by another finder
    if (ctx.anyClaims()
        && (ctx.claimedByOther(1, cx * wsc + wox,
            wsc * cy + woy) & 7) != 0) return null;
    if (debug)
      System.err.printf("dm rough %.1f,%.1f %.1f,%.1f %.1f,%.1f %.1f,%.1f%n",
          quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7]);

    float range = gHi - gLo;
    // Edge threshold for the timing tracks: a fifth of the range, at least 3 sigma plus 3.
    int track0 = (int) Math.max(range / 5f, 3f * wsigma + 3);
    int[] edgeN = new int[4], countD = new int[4], countL = new int[4];
    float[] solid = new float[4], sls = new float[4];
    float[] nxx = new float[4], nyy = new float[4];
    float[] clockD = new float[4], clockL = new float[4];
    // Minimum brightness step for a side sample to count as solid.
    float dThr = Math.max(3f * wsigma + 4f, 0.12f * range);
    // Probe offsets grow with the hp to wp scale.
    float offInside = Math.max(2.5f, 1.5f * hsc / wsc);
    float offOutside = Math.max(3f, 2f * hsc / wsc);
    // darkness predicate per side: a solid side is dark just inside and
    // brighter just outside
    for (int s = 0; s < 4; s++) {
      int j = (s + 1) & 3;
      float ax = quad[2 * s], ay = quad[2 * s + 1];
      float bx = quad[2 * j] - ax, by = quad[2 * j + 1] - ay;
      float len = (float) Math.sqrt(bx * bx + by * by);
      if (len < 8) return null;
      float nx = -by / len, ny = bx / len;
      // Between 8 and 48 probes, one per 3 px, over 6%..94% of the side.
      int M = Math.max(8, Math.min(48, (int) (len / 3f)));
      int pass = 0;
      for (int i = 0; i < M; i++) {
        float t = 0.06f + 0.88f * (i + 0.5f) / M;
        float px = ax + bx * t, py = ay + by * t;
        float outer = g(px - nx * offOutside, py - ny * offOutside);
        float inner = g(px + nx * offInside, py + ny * offInside);
        if (outer - inner > dThr) pass++;
      }
      // Share mapped to -1..1: 30 of 40 passing probes give 0.5.
      solid[s] = pass * 2f / M - 1f;
    }
    // two neighbouring solid sides make the L
    boolean anyLR = false;
    for (int s = 0; s < 4; s++)
      if (solid[s] > 0 && solid[(s + 1) & 3] > 0)
        anyLR = true;
    if (!anyLR) {
      if (debug)
        System.err.printf("dm quad: no L on the rough outline (%.2f %.2f %.2f %.2f)%n",
            solid[0], solid[1], solid[2], solid[3]);
      return null;
    }
    // Tells attempt() that this seed looked like a symbol.
    roughL = true;
    long t1 = System.nanoTime();
    // first pass refines the side lines from the rough quad, second pass
    // re-checks the refined quad
    for (int pass = 0; pass < 2; pass++) {
      for (int s = 0; s < 4; s++) {
        int j = (s + 1) & 3;
        float ax = quad[2 * s], ay = quad[2 * s + 1];
        float bx = quad[2 * j] - ax, by = quad[2 * j + 1] - ay;
        float len = (float) Math.sqrt(bx * bx + by * by);
        if (len < 8) return null;
        sls[s] = len;
        // (uy, ux) equals (-by, bx) / len, the inward normal for the positive orientation.
        float ux = bx / len, uy = -(by / len);
        float vpx = cx - ax, vpy = cy - ay;
        // A negative value means the quad is not convex around its centre.
        float sgn = vpx * uy + vpy * ux; // the center must lie on the inner side
        if (sgn < 0) return null;
        nxx[s] = uy; nyy[s] = ux; // inward normal of the side
        // Only the first pass refines; the second checks lengths and normals of the refined quad.
        if (pass == 0) {
          lines[s].through(ax, ay, quad[2 * j], quad[2 * j + 1]);
          refineSide(ax, ay, quad[2 * j], quad[2 * j + 1], uy, ux, 0f, lines[s], range);
        }
      }
      // re-intersect the four refined lines into the quad corners
      if (pass == 0) {
        // Corner c is where side c-1 meets side c; parallel lines end the try.
        for (int c = 0; c < 4; c++)
          if (!LineFit.intersect(lines[(c + 3) & 3], lines[c], rq, 2 * c)) return null;
        System.arraycopy(rq, 0, quad, 0, 8);
      }
    }
    tm(9, t1);
    t1 = System.nanoTime();
    for (int i = 0; i < 4; i++) { dx4[i] = quad[2 * i]; dy4[i] = quad[2 * i + 1]; }
    // Maps the unit square onto the refined quad in its current corner order.
    if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) return null;
    // orientation: two solid sides meeting in a corner, the clock sides
    // opposite them; a second pass re-profiles one ambiguous clock side
    // with a finer blur
    int besti = -1;
    float best = T_ORIENT;
    int recheck = -1;
    for (int pass = 0; pass < 2 && besti < 0; pass++) {
      // Picks one orientation whose two solid sides score 0.5 or more but where only one clock
      // side reaches 0.6, and re-profiles the failing one.
      if (pass == 1) {
        for (int i = 0; i < 4 && recheck < 0; i++) {
          int j = (i + 2) & 3, kk = (i + 3) & 3;
          boolean bi2 = solid[i] < 0.5f, bj = solid[(i + 1) & 3] < 0.5f;
          if (bi2 || bj) continue;
          boolean dj = clockD[j] >= 0.6f;
          boolean lk = clockL[kk] >= 0.6f;
          if (dj != lk) {
            recheck = dj ? kk : j;
          }
        }
        if (recheck < 0) break;
      }
      for (int side = 0; side < 4; side++) {
        if (pass == 1 && side != recheck) continue;
        // avgLen is the depth across this side; sg puts the inner profile about 0.45 module inside
        // (1.3..4 px), or 0.16 module in the second pass; modulePx 6 and avgLen 120 give 2.7 px, t
        // = 0.0225.
        float avgLen = 0.5f * (sls[(side + 1) & 3] + sls[(side + 3) & 3]);
        float sg = pass == 0 ? Math.max(1.3f, Math.min(4f, 0.45f * modulePx))
            : Math.max(1f, 0.16f * modulePx);
        float sigAtHit = sg / avgLen, sigOut = -2.5f / avgLen;
        // About two samples per pixel, 16 to 512.
        int M = Math.max(16, Math.min(512, (int) (2f * sls[side])));
        int pass2 = 0;
        // The outside profile goes to prof2 and the inside one stays in prof, which the edge
        // tracker and corrBoth read.
        sideProfile(side, sigOut, M);
        System.arraycopy(prof, 0, prof2, 0, M);
        sideProfile(side, sigAtHit, M);
        for (int i = 0; i < M; i++)
          if ((prof2[i] & 0xff) - (prof[i] & 0xff) > dThr) pass2++;
        float brScore = 2f * pass2 / M - 1f;
        int nEdges = ctx.trackEdges(prof, 0, 1, M, track0, edges);
        // Candidate module counts are capped so modules stay at least 1.8 px.
        corrBoth(prof, M, (int) (sls[side] / 1.8f));
        // A second-pass profile replaces the scores only when its alternation is better.
        if (pass == 0 || Math.max(altD, altL) > Math.max(clockD[side], clockL[side])) {
          solid[side] = brScore;
          edgeN[side] = nEdges;
          clockD[side] = altD;
          clockL[side] = altL;
          countD[side] = corrND;
          countL[side] = corrNL;
        }
      }
      if (pass == 0) tm(10, t1);
      boolean anyLR2 = false;
      // The refined scores must still show two adjacent solid sides.
      for (int s = 0; s < 4; s++)
        if (solid[s] > 0.2f && solid[(s + 1) & 3] > 0.2f)
          anyLR2 = true;
      if (!anyLR2) {
        if (debug)
          System.err.printf("dm quad: no L (%.2f %.2f %.2f %.2f)%n",
              solid[0], solid[1], solid[2], solid[3]);
        return null;
      }
      for (int i = 0; i < 4; i++) {
        // For orientation i, sides i and i+1 are solid, i+2 must alternate dark-first and i+3
        // light-first.
        int j = (i + 2) & 3, k = (i + 3) & 3;
        // a clock side with many tracked edges counts as half a clock
        float fj = Math.max(clockD[j], edgeN[j] >= 7 ? 0.5f : 0f);
        float fk = Math.max(clockL[k], edgeN[k] >= 7 ? 0.5f : 0f);
        float si = solid[i], sn = solid[(i + 1) & 3];
        float tot = si + sn + fj + fk;
        // both solid sides and both clock sides must pass their gates
        if (Math.min(si, sn) < T_SOLID) continue;
        if (Math.min(fj, fk) < T_CLOCK) continue;
        if (tot > best) {
          best = tot;
          besti = i;
          stSolid = Math.min(si, sn);
          stClock = Math.min(fj, fk);
        }
      }
    }
    if (debug)
      System.err.printf("dm quad %.1f,%.1f %.1f,%.1f %.1f,%.1f %.1f,%.1f inv=%b edges=%d,%d,%d,%d solid=%.2f,%.2f,%.2f,%.2f clockD=%.2f,%.2f,%.2f,%.2f clockL=%.2f,%.2f,%.2f,%.2f L=%d (%.2f)%n",
          quad[0], quad[1], quad[2], quad[3], quad[4], quad[5], quad[6], quad[7],
          inv, edgeN[0], edgeN[1], edgeN[2], edgeN[3], solid[0], solid[1], solid[2], solid[3],
          clockD[0], clockD[1], clockD[2], clockD[3], clockL[0], clockL[1], clockL[2], clockL[3], besti, best);
    if (besti < 0) {
      // no orientation: with at least three solid sides try the blurry-code path
      int nSolid = 0;
      for (int s = 0; s < 4; s++)
        if (solid[s] >= 0.5f) nSolid++;
      // A quad averaging 100 px per side with three solid sides goes to blurPath with side guess
      // 100.
      return nSolid >= 3 ? blurPath((sls[0] + sls[1] + sls[2] + sls[3]) * 0.25f) : null;
    }
    // Side besti is parallel to lj and li to lk.
    int li = (besti + 1) & 3, lj = (besti + 2) & 3, lk = (besti + 3) & 3;
    // a strong clock side takes its correlated module count
    if (clockD[lj] > 0.5f) {
      int eN = countD[lj];
      // A module count n means n - 1 interior edges.
      if (eN > 0) edgeN[lj] = eN - 1;
    }
    if (clockL[lk] > 0.5f) {
      int eN = countL[lk];
      if (eN > 0) edgeN[lk] = eN - 1;
    }
    // module pitch = side length / module count of each clock side
    float fLj = sls[lj] / (edgeN[lj] + 1), fLk = sls[lk] / (edgeN[lk] + 1);
    // refine every side again with the module pitch as a hint
    for (int side = 0; side < 4; side++) {
      int j = (side + 1) & 3;
      // Each side's hint is the pitch along its normal, measured on the perpendicular clock side.
      float sm = side == besti || side == lj ? fLk : fLj;
      lines[side].through(quad[2 * side], quad[2 * side + 1], quad[2 * j], quad[2 * j + 1]);
      refineSide(quad[2 * side], quad[2 * side + 1], quad[2 * j],
          quad[2 * j + 1], nxx[side], nyy[side], sm, lines[side], range);
    }
    for (int c = 0; c < 4; c++)
      if (!LineFit.intersect(lines[(c + 3) & 3], lines[c], rq, 2 * c)) return null;
    // unit square corners in symbol order, starting at the clock corner
    dx4[0] = rq[2 * lj]; dy4[0] = rq[2 * lj + 1];
    dx4[1] = rq[2 * lk]; dy4[1] = rq[2 * lk + 1];
    dx4[2] = rq[2 * besti]; dy4[2] = rq[2 * besti + 1];
    dx4[3] = rq[2 * li]; dy4[3] = rq[2 * li + 1];
    if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) return null;
    // count modules along the two clock sides, keeping half a module off the ends
    float lo = Math.min(0.0625f, Math.min(fLj, fLk) * 0.5f / sls[lk]);
    float hi = 1f - Math.min(0.0625f, Math.min(fLj, fLk) * 0.5f / sls[lj]);
    nTop = track(true, lo, sls[lj], track0, topE);
    int medTop = medN;
    // The top profile is kept because tracking the right strip overwrites prof.
    System.arraycopy(prof, 0, topP, 0, nProf);
    int nProfTop = nProf;
    int mRight = nRight = track(false, hi, sls[lk], track0, rightE);
    int medRight = medN;
    int countR = mRight + 1, countC = nTop + 1;
    // The right column is scored for the light-first phase, the top row for the dark-first phase.
    int cR = corrN(prof, nProf, false), cT = corrN(topP, nProfTop, true);
    if (debug)
      System.err.printf("dm refined %.1f,%.1f %.1f,%.1f %.1f,%.1f %.1f,%.1f counted %dx%d correlated %dx%d median %dx%d%n",
          dx4[0], dy4[0], dx4[1], dy4[1], dx4[2], dy4[2], dx4[3], dy4[3],
          countR, countC, cR, cT, medRight, medTop);
    // grid size hypotheses, sorted by border score
    int nH = 0;
    for (DmSpec sp : DmSpec.ALL)
      for (int o = 0; o < 2; o++) {
        int rws = o == 0 ? sp.rows : sp.cols, cls = o == 0 ? sp.cols : sp.rows;
        if (o == 1 && rws == cls) continue; // transpose of itself
        // A size matches an axis when it equals the correlated count or the median estimate, or
        // lies within 2 of the counted modules; square sizes need only one axis.
        boolean okR = rws == cR || rws == medRight || Math.abs(rws - countR) <= 2;
        boolean okC = cls == cT || cls == medTop || Math.abs(cls - countC) <= 2;
        if (!((okR && okC) || (rws == cls && (okR || okC)))) continue;
        if (nH == hypR.length) continue;
        // Border sampling needs the module size this hypothesis implies.
        modPx = Math.min(sls[lj] / cls, sls[lk] / rws);
        // Each module of count mismatch lowers the score by 0.01.
        float sc = border(rws, cls) - 0.01f * (Math.abs(rws - countR) + Math.abs(cls - countC));
        // Insertion keeps hypotheses sorted by descending score; extras beyond 24 are dropped.
        int k = nH++;
        while (k > 0 && hypS[k - 1] < sc) {
          hypS[k] = hypS[k - 1]; hypR[k] = hypR[k - 1]; hypC[k] = hypC[k - 1];
          k--;
        }
        hypS[k] = sc; hypR[k] = rws; hypC[k] = cls;
      }
    // At most the three best hypotheses are sampled and decoded.
    for (int h = 0; h < nH && h < 3; h++) {
      if (debug)
        System.err.printf("dm hypothesis %dx%d border=%.2f%n", hypR[h], hypC[h], hypS[h]);
      if (hypS[h] < T_BORDER) break;
      modPx = Math.min(sls[lj] / hypC[h], sls[lk] / hypR[h]);
      long t2 = System.nanoTime();
      Result r = tryGrid(hypR[h], hypC[h]);
      tm(7, t2);
      if (r != null && STAT)
        System.err.printf("dmstat solid=%.2f clock=%.2f total=%.2f border=%.2f finder=%.2f hyp=%d%n",
            stSolid, stClock, best, hypS[h], stShare, h);
      if (r != null && !FORCE_WARP) return r;
      if (ctx.expired()) return null;
    }
    // The best hypothesis guides the warp and unread report even when it failed the border gate.
    int bR = nH > 0 ? hypR[0] : 0, bC = nH > 0 ? hypC[0] : 0;
    if (bC > 0) {
      if (FrameContext.evLog != null) {
        float[] q8 = new float[8];
        for (int i = 0; i < 4; i++) {
          q8[2 * i] = dx4[i] * wsc + wox;
          q8[2 * i + 1] = dy4[i] * wsc + woy;
        }
        FrameContext.ev("D", q8, String.format(Locale.ROOT,
            "total=%.2f solid=%.2f clock=%.2f border=%.2f share=%.2f size=%dx%d mod=%.1f",
            best, stSolid, stClock, hypS[0], stShare, bR, bC, Math.min(fLj, fLk) * wsc));
      }
      // a well-located symbol that did not decode
      if (hypS[0] >= UNREAD_BORDER && stShare >= UNREAD_SHARE
          && best >= UNREAD_TOTAL) noteUnread(null);
    }
    // warped path for a reliable orientation and grid size
    if (nWarp < T_WARP && !ctx.expired() && stClock >= 0.5f && best >= 2.6f
        && bC > 0 && hypS[0] >= T_WBORDER) {
      nWarp++;
      if (warp == null) warp = new DmWarp(this);
      long t2 = System.nanoTime();
      if (STAT) System.err.printf(
          "dmstat warptry=1 solid=%.2f clock=%.2f total=%.2f border=%.2f%n",
          stSolid, stClock, best, bC > 0 ? hypS[0] : -1f);
      // Passes the mean side, the smaller module pitch and the best size guess.
      boolean ok = warp.run((sls[0] + sls[1] + sls[2] + sls[3]) * 0.25f,
          Math.min(fLj, fLk), bR, bC);
      if (debug) System.err.println("dm warp " + (ok ? warp.R + "x" + warp.C : "failed: " + warp.why));
      // The warp fills the module samples, which decodeSampled binarises.
      Result r = ok ? decodeSampled(warp.R, warp.C) : null;
      tm(11, t2);
      if (r != null && STAT)
        System.err.printf("dmstat warp=1 solid=%.2f clock=%.2f total=%.2f border=%.2f finder=%.2f hyp=9%n",
            stSolid, stClock, best, bC > 0 ? hypS[0] : -1f, stShare);
      if (r != null) return r;
    }
    // restore the homography for the blurPath fallback
    if (!hn.fit(sx4, sy4, dx4, dy4, null, 4)) return null;
    float sideGuess2 = (sls[0] + sls[1] + sls[2] + sls[3]) * 0.25f;
    return blurPath(sideGuess2);
  }

    // Samples one side of the unit square (0 top, 1 right, 2 bottom, 3 left) at
    // depth t into prof; returns the mean luminance.
    private float sideProfile(int side, float t, int n) {
        float acc = 0f;
        for (int i = 0; i < n; i++) {
            float s = (i + 0.5f) / n;
            float u, v;
            if (side == 0)      { u = s;        v = t;        }   // top
            else if (side == 1) { u = 1f - t;   v = s;        }   // right
            else if (side == 2) { u = 1f - s;   v = 1f - t;   }   // bottom
            else                { u = t;        v = 1f - s;   }   // left
            map(u, v);
            float y = g(mpx, mpy);
            prof[i] = (byte) (y + 0.5f);
            acc += y;
        }
        return acc / n;
    }

    // Scores the profile at even module counts m = 8..min(144, maxNp): each
    // module's mean over its middle half, summed with alternating sign (even
    // modules negative) and divided by m/2. One prefix-sum table serves every
    // count. Keeps the best score and its count for the dark polarity
    // (corrD / corrND) and for the negated score (corrL / corrNL), then rates
    // both counts with alternation().
    private void corrBoth(byte[] prof, int n, int maxNp) {
        corrL = 0f; corrD = 0f; corrNL = 0; corrND = 0;
        final int[] S = psum;
        S[0] = 0;
        for (int i = 0; i < n; i++) S[i + 1] = S[i] + (prof[i] & 0xFF);
        for (int m = 8; m <= MAXN && m <= maxNp; m += 2) {
            float s = (float) n / m;
            float d = 0f;
            for (int p = 0; p < m; p++) {
                // Averages the middle half of module p: with n = 100 and m = 10, module 3 uses
                // samples 32..37.
                int a = (int) ((p + 0.25f) * s);
                int b = (int) ((p + 0.75f) * s);
                if (b <= a) b = a + 1;
                float mean = (float) (S[b] - S[a]) / (b - a);
                // Dark even modules make the sum positive; a clean 50/200 alternation scores about
                // 150.
                d += (p & 1) == 0 ? -mean : mean;
            }
            d /= (m / 2);
            if (d > corrD) { corrD = d; corrND = m; }
            float light = -d;                         // light polarity: negated score
            if (light > corrL) { corrL = light; corrNL = m; }
        }
        altD = alternation(n, corrND, true);
        altL = alternation(n, corrNL, false);
    }

    // Threshold-free alternation: for each inner module, checks whether its mean
    // lies below its neighbours' mean exactly when the expected phase says so;
    // returns the agreeing share mapped to -1..1.
    private float alternation(int n, int m, boolean inPhase) {
        if (m < 4) return 0f;
        final int[] S = psum;
        float s = (float) n / m;
        int good = 0, total = 0;
        float prev2 = 0, prev = 0, cur;
        for (int p = 0; p < m; p++) {
            int a = (int) ((p + 0.25f) * s), b = (int) ((p + 0.75f) * s);
            if (b <= a) b = a + 1;
            cur = (float) (S[b] - S[a]) / (b - a);
            if (p >= 2) {
                boolean prevEven = (p - 1 & 1) == 0;        // module p-1 is even
                // The middle of three modules is darker than its neighbours' mean; 8 of 10
                // agreeing give 0.6.
                boolean darker = prev < (prev2 + cur) * 0.5f;
                if (darker == (prevEven == inPhase)) good++;
                total++;
            }
            prev2 = prev; prev = cur;
        }
        return 2f * good / total - 1f;
    }

    /**
     * Caps the count at half the samples, so modules stay at least 2 samples long.
     */
    private int corrN(byte[] prof, int n, boolean darkPol) { corrBoth(prof, n, n / 2); return darkPol ? corrND : corrNL; }

    // Mean module value at module-grid (col u, row v), small fixed inset (0.6).

    private float sampleModule(float u, float v, float su, float sv, int f) {
        // With f = 1 only the module centre is sampled.
        if (f == 1) { map(u, v); return gs(mpx, mpy); }
        float sum = 0f;
        for (int j = 0; j < f; j++) {
            // f x f points over the central 60% of the module, averaged.
            float vj = ((j + 0.5f) / f - 0.5f) * 0.6f * sv + v;
            for (int i = 0; i < f; i++) {
                float ui = ((i + 0.5f) / f - 0.5f) * 0.6f * su + u;
                map(ui, vj); sum += gs(mpx, mpy);
            }
        }
        return sum / (f * f);
    }

    // Border probe: how well the alternating timing border fits this grid,
    // returned as a matches/checked share in 0..1. Only modules that differ
    // clearly from their neighbours' mean are checked; when fewer than a
    // quarter of cols + rows qualify, the result is 0.
    private float border(int rows, int cols) {
        axis(topE, nTop, cols, uc);
        axis(rightE, nRight, rows, vr);
        // Sub-sample count per module grows with the module size in pixels.
        int f = modPx < 3f ? 1 : modPx < 5f ? 2 : 3;
        float su = 1f / cols, sv = 1f / rows;
        for (int i = 0; i < cols; i++) {
            bt[i] = sampleModule(uc[i], vr[0],        su, sv, f);
            bb[i] = sampleModule(uc[i], vr[rows - 1], su, sv, f);
        }
        for (int j = 0; j < rows; j++) {
            br[j] = sampleModule(uc[cols - 1], vr[j], su, sv, f);
            bl[j] = sampleModule(uc[0],        vr[j], su, sv, f);
        }
        // Threshold for a clear step: sigma 3 and range 100 give max(6, 6) = 6.
        float eps = Math.max(2f * sigma, (gHi - gLo) * 0.06f);
        int matches = 0, checked = 0;
        for (int u = 1; u < cols - 1; u++) {              // top: dark at even modules
            float dev = bt[u] - 0.5f * (bt[u - 1] + bt[u + 1]);
            if (Math.abs(dev) < eps) continue;            // step too small to judge
            matches += ((u & 1) == 0) == (dev < 0f) ? 1 : 0;
            checked++;
        }
        for (int v = 1; v < rows - 1; v++) {              // right: dark at odd modules
            float dev = br[v] - 0.5f * (br[v - 1] + br[v + 1]);
            if (Math.abs(dev) < eps) continue;
            matches += ((v & 1) != 0) == (dev < 0f) ? 1 : 0;
            checked++;
        }
        // With fewer than a quarter of cols + rows judged, the border scores 0.
        if (checked * 4 < cols + rows) return 0f;         // too ambiguous to judge
        return (float) matches / checked;
    }

    // Refine one side's line to sub-pixel: at evenly spaced points along a->b,
    // scan a profile along the normal (nx, ny) from outside inward, take the
    // strongest drop, refine it with a parabola and fit a line through the points
    // with outlier rejection. out is left unchanged when too few points are found
    // or no fit succeeds.
    private void refineSide(float ax, float ay, float bx, float by, float nx, float ny,
                            float pitchHint, LineFit out, float floorDrop) {
        float dx = bx - ax, dy = by - ay;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Without a hint, 8..40 probes one per 2.5 px; with a hint, 8..64 one per 1.5 px.
        int cnt = pitchHint == 0f ? Math.max(8,  Math.min(40, (int)(len / 2.5f))) : Math.max(8,  Math.min(64, (int)(len / 1.5f)));
        // Profiles start this far outside the line, 1.5 hp pixels or 0.6 of the hinted pitch.
        float outPx = pitchHint == 0f ? Math.max(2.5f, hsc * 1.5f / wsc) : Math.max(2.0f, 0.60f * pitchHint);
        // Profile samples are half a pixel apart, so 4 * outPx + 1 samples reach as far inside as
        // the start lay outside.
        int prein = Math.min(40, (int)(4f * outPx) + 1);
        // Weakest accepted step, an eighth of the range: 12.5 for range 100.
        float amin = floorDrop / 8f;                       // weakest drop accepted
        int np = 0;
        for (int i = 0; i < cnt; i++) {
            // 4%..96% of the side: skips the ends near the corners.
            float t = 0.04f + (i + 0.5f) * 0.92f / cnt;
            float ix = ax + t * dx, iy = ay + t * dy;
            int peakIdx = -1, pk = 0;
            float ox = ix - nx * outPx, oy = iy - ny * outPx;
            int nP = profile(ox, oy, nx * 0.5f, ny * 0.5f, prein);
            if (nP >= 5) {
                for (int j = 1; j < nP - 1; j++) {         // strongest local step
                    // Drops are light outside to dark inside, measured over two samples.
                    int drop = (prof[j - 1] & 0xFF) - (prof[j + 1] & 0xFF);
                    if (drop > pk) { pk = drop; peakIdx = j; }
                }
                // Keep a 2-sample margin on each side for the parabolic refinement.
                if (peakIdx >= 2 && peakIdx <= nP - 3 && !(pk < amin)) {
                    int c0 = prof[peakIdx - 2] & 0xFF, c1 = prof[peakIdx] & 0xFF, c2 = prof[peakIdx + 2] & 0xFF;
                    int dPrev = c0 - c1, dNext = c1 - c2;
                    float curv = dPrev - 2f * pk + dNext;
                    // Vertex of the parabola through the drops at peakIdx - 1, peakIdx and peakIdx
                    // + 1, in samples.
                    float sub = curv < -0.001f ? (dPrev - dNext) * 0.5f / curv : 0f;
                    // Position along the normal in pixels, relative to the rough line.
                    float s = -outPx + 0.5f * (peakIdx + sub);
                    if (np < fx.length) { fx[np] = ix + s * nx; fy[np] = iy + s * ny; np++; }
                }
            }
        }
        // At least 4 points and a sixth of the probes.
        int minSamples = Math.max(4, cnt / 6);
        if (np < minSamples) return;                      // too few edge points: keep out
        // Up to three passes: after the first, drop residuals above
        // max(0.5, 2.5x the previous pass's median).
        LineFit fit = new LineFit();
        boolean ok = false;
        for (int pass = 0; pass < 3; pass++) {
            fit.reset(); int kept = 0;
            for (int i = 0; i < np; i++) {
                // resS[0] holds the residual bound; resS[1..np] are the sorted residuals.
                if (pass > 0 && res[i] > resS[0]) continue;  // last pass's bound
                fit.add(fx[i], fy[i]); kept++;
            }
            if (kept < 4 || !fit.solve()) break;
            for (int i = 0; i < np; i++)
                resS[1 + i] = res[i] = (float) Math.abs(fit.dist(fx[i], fy[i]));
            Arrays.sort(resS, 1, 1 + np);
            resS[0] = Math.max(0.5f, resS[1 + np / 2] * 2.5f);
            ok = true;
        }
        if (!ok) return;
        // Only a successful fit replaces the line coefficients.
        out.a = fit.a; out.b = fit.b; out.c = fit.c;
    }

    // Edge-position tracker for one timing strip. Profiles the strip at about two
    // samples per pixel and hands it to the frame context's edge tracker. Edge
    // positions are returned as fractions of the strip; `aAlongT` selects whether
    // the profile runs along u (true: map(t, aFixed)) or along v (false:
    // map(aFixed, t)). Returns the number of edges kept.
    private int track(boolean aAlongT, float aFixed, float aSpan, int n, float[] ret) {
        // About two samples per pixel of the strip, 16 up to the profile buffer size.
        final int nIn = Math.max(16, Math.min(prof.length, (int) (aSpan * 2f)));
        for (int i = 0; i < nIn; i++) {
            float t = (i + 0.5f) / nIn;
            if (aAlongT) map(t, aFixed); else map(aFixed, t);
            prof[i] = (byte) (g(mpx, mpy) + 0.5f);
        }
        nProf = nIn;
        int k = ctx.trackEdges(prof, 0, 1, nIn, n, ret);
        for (int i = 0; i < k; i++) ret[i] /= nIn;
        // Drop edges that fall in the gutter at either end of the strip.
        final float gut = 0.4f / (k + 1);
        int lo = 0; while (lo < k && ret[lo] < gut) lo++;
        while (k > lo && ret[k - 1] > 1f - gut) k--;
        if (lo > 0) for (int i = 0; i < k - lo; i++) ret[i] = ret[i + lo];
        k -= lo;
        // Estimate the module count (rounded to even) from the median edge gap.
        medN = 0;
        if (k >= 4) {
            for (int i = 1; i < k; i++) res[i - 1] = ret[i] - ret[i - 1];
            Arrays.sort(res, 0, k - 1);
            float med = res[(k - 1) / 2];
            // A median gap of 0.05 gives round(10) * 2 = 20 modules.
            if (med > 1e-4f) medN = Math.round(0.5f / med) * 2;
        }
        return k;
    }

    // Per-axis cell centres: midpoints between the tracked edges when there are
    // exactly k-1 of them and every gap is 0.3..3 module widths; otherwise an
    // even partition.
    private void axis(float[] edges, int n, int k_in, float[] uc) {
        int k = k_in;
        // Uses tracked edges only when their count matches k - 1 exactly.
        boolean uni = n == k - 1;
        if (uni) {
            float prev = 0f;
            for (int i = 0; i <= n && uni; i++) {
                float e = i == n ? 1f : edges[i];
                float g = (e - prev) * k;
                // With k = 10, a gap of 0.03 of the strip is 0.3 module, the smallest allowed.
                if (g < 0.3f || g > 3f) uni = false;
                prev = e;
            }
        }
        if (uni) {
            float prev = 0f;
            for (int m = 0; m < k; m++) {
                float e = m == k - 1 ? 1f : edges[m];
                uc[m] = 0.5f * (prev + e);
                prev = e;
            }
        } else {
            for (int m = 0; m < k; m++) uc[m] = (m + 0.5f) / k;   // even partition
        }
    }

    private Result tryGrid(int rows, int cols) {
        axis(topE, nTop, cols, uc);
        axis(rightE, nRight, rows, vr);
        // Up to 4x4 samples per module for modules of 8 px or more.
        int f = modPx < 3f ? 1 : modPx < 5f ? 2 : modPx < 8f ? 3 : 4;
        float su = 1f / cols, sv = 1f / rows;
        for (int j = 0; j < rows; j++)
            for (int i = 0; i < cols; i++)
                vals[j * cols + i] = sampleModule(uc[i], vr[j], su, sv, f);
        return decodeSampled(rows, cols);
    }

    // Finder share: fraction of border modules matching the finder pattern,
    // with the bottom row and left column dark and the top row and right column
    // alternating (top dark at even columns, right dark at odd rows).
    float finderShare(int rows, int cols) {
        binarize(rows, cols);
        int top = 0, total = 0;
        for (int u = 0; u < cols; u++, total += 2) {
            // Counts dark modules in the bottom row plus top-row modules matching the dark-at-even
            // pattern, two checks per column.
            top += dark[(rows - 1) * cols + u] + (dark[u] == ((u & 1) == 0 ? 1 : 0) ? 1 : 0);
        }
        int right = 0;
        for (int v = 1; v < rows - 1; v++, total += 2) {
            // Rows 1..rows-2 only, so corner modules count once; the left column must be dark and
            // the right one dark at odd rows.
            right += dark[v * cols] + (dark[v * cols + cols - 1] == ((v & 1) != 0 ? 1 : 0) ? 1 : 0);
        }
        return (float) (top + right) / total;
    }

    private Result blurPath(float warpSide) {
        // Limited to T_BLUR tries per reset of nBlur.
        if (nBlur >= T_BLUR || ctx.expired()) return null;
        nBlur++;
        // outside a replay, attempts on the current image are queued for later
        if (!deferredRun && wp == ctx.image && sp == wp) {
            // The quad, grey range, polarity and side guess are stored for escalate.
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
        // Lengths of the four quad edges for the blur sampler.
        for (int i=0;i<4;i++) { int j=(i+1)&3; sides[i]=(float)Math.hypot(dx4[j]-dx4[i], dy4[j]-dy4[i]); }
        boolean ok = blur.run(warpSide, sides, sigma);
        // stage-1 corners in source image coordinates
        float[] img1 = null;
        // Stage-1 corners are saved in frame coordinates before any rotation.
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
            for (int i = 0; i < 4; i++) { int s=(i+r0)&3; ax[i]=dx4[s]; ay[i]=dy4[s]; }
            System.arraycopy(ax,0,dx4,0,4); System.arraycopy(ay,0,dy4,0,4);
            int rows = blur.rows(), cols = blur.cols();
            if (DUMP) dumpGrid(rows, cols);
            // Tries the grid as found, then as its transpose.
            DmSpec s = DmSpec.find(rows, cols);
            if (s != null) r = decodeMatrix(s, false, rows, cols);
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
        // Confidence printed as one digit per module, 0 to 9 in steps of 26.
        for (int i=0;i<rows*cols;i++) sb.append((char)('0'+Math.min(9, (conf[i]&255)/26)));
        System.err.println(sb);
    }

    // decode a sampled grid once enough of its finder pattern matches
    Result decodeSampled(int rows, int cols) {
        float s = finderShare(rows, cols);
        if (debug) System.err.printf("dm grid %dx%d finder=%.2f%n", rows, cols, s);
        if (DUMP) dumpGrid(rows, cols);
        // Kept for the statistics and unread checks in tryQuad.
        stShare = s;
        if (s < T_FINDER) return null;
        DmSpec ss = DmSpec.find(rows, cols);
        // Tries the grid as sampled, then mirrored across its diagonal.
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
                // Min and max over each module's 3x3 neighbourhood, clipped at the grid edge.
                for (int i=i0;i<=i1;i++) for (int j=j0;j<=j1;j++) { float v=vals[i*cols+j]; if (v<lo) lo=v; if (v>hi) hi=v; }
                tlo[r*cols+c]=lo; thi[r*cols+c]=hi;
            }
        // 3x3 mean of tlo/thi into lo/hi
        float spreadSum = 0;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                int i0=Math.max(0,r-1), i1=Math.min(rows-1,r+1), j0=Math.max(0,c-1), j1=Math.min(cols-1,c+1);
                float lo=0, hi=0; int cnt=0;
                for (int i=i0;i<=i1;i++) for (int j=j0;j<=j1;j++) { lo+=tlo[i*cols+j]; hi+=thi[i*cols+j]; cnt++; }
                // Local spread summed for the mean spread below.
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
            // A module at 20% of the mean spread has its confidence scaled by 0.2 / 0.35 * 0.5,
            // about 0.29.
            if (spread < meanSpread*0.35f) cc *= spread/(meanSpread*0.35f)*0.5f;
            // A value at the local max or min (cc 1) gives 180; the value is capped at 255.
            conf[i] = (byte)Math.min(255, (int)(cc*180f));
        }
    }

    // decode a grid of already binarized modules, all at full confidence
    Result decodeModules(byte[] bits01, int rows, int cols) {
        DmSpec s = DmSpec.find(rows, cols);
        if (s == null) return null;
        for (int i=0;i<rows*cols;i++) { dark[i] = bits01[i]; conf[i]=(byte)255; }
        // Unit scale keeps the corners in decodeMatrix unscaled.
        wsc=1;
        return decodeMatrix(s, false, rows, cols);
    }

    // readModules + placement + per-block RS + stream parse (with light retry)
    private Result decodeMatrix(DmSpec sp, boolean transposed, int rows, int cols) {
        // Eight module indices per codeword in the spec's row-major layout, most significant bit
        // first.
        int[] p = sp.placement();
        // -- readModules + bit confidence per raw codeword ----------------------
        for (int i = 0; i < sp.total; i++) {
            int v = 0, cn = 255;
            for (int b = 0; b < 8; b++) {
                int q = p[i*8+b], rr = q/sp.cols, cc = q%sp.cols;
                // A transposed read maps spec cell (rr, cc) to grid cell (sp.cols-1-cc,
                // sp.rows-1-rr), a reflection across the anti-diagonal.
                int r = transposed ? (sp.cols-1-cc)*cols + (sp.rows-1-rr) : rr*cols + cc;
                v = v<<1 | dark[r];
                // A codeword's confidence is the lowest of its eight bits.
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
            // Pass 0 shifts each block's first parity codeword by data % nb: for data 10 and nb 3,
            // blocks 0, 1 and 2 start at offsets 2, 0 and 1; pass 1 uses offset b.
            int pad = pass == 0 ? ((b - sp.data % nb) % nb + nb) % nb : b;
            for (int i = sp.data + pad; i < sp.total; i += nb) { bidx[n]=i; blk[n++]=cw[i]; }
            double ev = decodeBlock(n, nec);
            // A failed block on the last pass ends the decode; otherwise the other alignment is
            // tried.
            if (ev < 0) {
                if (debug) System.err.println("dm rs fail block " + b + (transposed ? " (mirrored)" : ""));
                if (pass == passes - 1) return null;
                continue passLoop;
            }
            evidence += ev;
            // Counts changed codewords and collects corrected values, written back only once every
            // block has decoded.
            for (int i = 0; i < n; i++) { if (cw[bidx[i]] != work[i]) corrected++; cwFix[bidx[i]] = work[i]; }
        }
        System.arraycopy(cwFix, 0, cw, 0, sp.total);
        break; }

        // -- data stream + parse ------------------------------------------------
        String text = bits.parse(cw, sp.data);
        // A stream that does not parse ends the decode.
        if (text == null) { if (debug) { StringBuilder sb2=new StringBuilder("dm malformed stream:"); for(int i=0;i<sp.data;i++) sb2.append(' ').append(cw[i]); System.err.println(sb2); } return null; }

        // padding counts as 8 bits of evidence each, up to 16
        double score = evidence + Math.min(16, bits.pads*8);
        if (debug) System.err.printf("dm decoded %dx%d evidence=%.1f corrected=%d%n", sp.rows, sp.cols, score, corrected);
        // reject weakly supported decodes
        if (score < MIN_EVIDENCE) return null;

        byte[] raw = new byte[sp.data]; for (int i = 0; i < sp.data; i++) raw[i] = (byte)cw[i];
        float[] corners = new float[8];
        // mirrored reads relabel the corners so they keep the same order
        int[] cm = transposed ? new int[]{2,1,0,3} : new int[]{0,1,2,3};
        // Corners from wp to frame coordinates.
        for (int i = 0; i < 4; i++) { int s=cm[i]; corners[i*2]=dx4[s]*wsc+wox; corners[i*2+1]=dy4[s]*wsc+woy; }
        // The score, capped at 100, doubles as the result's confidence.
        return new Result("DATA_MATRIX", text, raw, corners, (int)Math.min(100.0, score),
                bits.gs1 ? QrDecoder.gs1Of(text) : null);
    }

    private double decodeBlock(int n, int nec) {
        // fast path: no erasures
        System.arraycopy(blk, 0, work, 0, n);
        int ne = rs.decode(work, n, nec, eras, 0);
        if (ne >= 0) {
            // Evidence is 8 bits per parity codeword minus the correction cost: 14 parity, 2
            // errors in 36 give 112 - (16 + log2 630) = about 86.7.
            double ev = nec * 8. - cost(n, ne);
            if (ev >= MIN_BLOCK_EVIDENCE) return ev;
        }
        // erasures: least confident codewords first
        int m1 = 0;
        // Insertion sort of block positions by codeword confidence; m1 counts those under 64.
        for (int i = 0; i < n; i++) {
            int c = cwConf[bidx[i]];
            int j = i-1;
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
            // Skips zero counts and repeats of the previous count.
            if (e <= 0 || e == prev) continue;
            for (int i = 0; i < e; i++) eras[i]=order[i];
            System.arraycopy(blk, 0, work, 0, n);
            int ne2 = rs.decode(work, n, nec, eras, e);
            if (ne2 >= 0) {
                // Erased codewords give up their parity bits and are left out of the cost.
                double ev = (nec-e)*8. - cost(n-e, ne2);
                if (ev >= MIN_BLOCK_EVIDENCE) {
                    // accept only if the confident bits of the erased codewords
                    // mostly agree with the correction
                    int dis = 0, trusted = 0;
                    for (int i = 0; i < e; i++) {
                        // Bits the correction changed in an erased codeword.
                        int t = eras[i], b = blk[t]^work[t];
                        int base = bidx[t]*8;
                        for (int bit = 0; bit < 8; bit++) if ((bitConf[base+bit]&255) >= 128) { trusted++; if (((b>>(7-bit))&1)!=0) dis++; }
                    }
                    // Four extra trusted bits give slack: 12 trusted allow up to 4 disagreeing
                    // bits.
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
    /**
     * Twice the signed area of triangle a, b, c: zero when collinear, its sign giving the turn
     * direction.
     */
    private static float cross(float ax, float ay, float bx, float by, float cx, float cy) { return (bx-ax)*(cy-ay) - (by-ay)*(cx-ax); }
    /**
     * The same family number is passed to the claim and unread calls above.
     */
    @Override public int family() { return 1; }
}
