/*
 * Keeps a world-to-view homography for each incoming luma frame by chaining frame-to-frame warps
 * and correcting them with QR decodes. onFrame writes each frame into a 64-slot ring and, when
 * patch tracking is on, track predicts the step (from the gyro and the last step), matches small
 * patches, fits one homography and hands off to onStepGood or onStepBad, which commit, coast or
 * drop the pose. onDecode may arrive later for any of the last 64 pushed frames: it corrects that
 * frame's pose through correctPose, replays the recorded steps up to the newest frame and
 * registers unseen keys as new marks. Reference crops captured around decoded marks are re-matched
 * in later frames by anchorToRefs to pull the pose back. publish and maskQuads read only the
 * newest ring slot, so the expected call order is onFrame for a frame, then any decodes, then
 * publish or maskQuads.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Frame-to-frame patch tracker. Image patches around known marks (and textured filler
 * cells) are matched between consecutive frames and fitted to one global homography,
 * which is chained into a world-to-view pose per frame. QR decodes anchor and correct
 * that pose; stored reference crops pull it back against slow drift.
 */
final class TrackEngine {

    /** true: track frame to frame with image patches; false: hold the last pose. */
    boolean fast = true;
    /**
     * When set and a gyro is attached, the gyro rotation between the two frame timestamps seeds
     * the step prediction, and each accepted fit is fed back to it.
     */
    boolean useGyro = true;
    /**
     * Decides whether a failed step may coast (onStepBad) and whether marks without recent support
     * are shown as COASTING or LOST rather than LOCKED (publish, globalState).
     */
    boolean hideLost = true;

    /** Fit inlier threshold in pixels. */
    static double THR_PX = Double.parseDouble(System.getProperty("rs.thr", "1.0"));
    /** Reference patches enabled. */
    static boolean REFS = !"0".equals(System.getProperty("rs.refs", "1"));
    /** Reference correction strength. */
    static double REF_ALPHA = Double.parseDouble(System.getProperty("rs.refalpha", "0.4"));
    /** Predicted motion in pixels from which a failed step is no longer coasted through. */
    static final double FAST_FAIL_PX = Double.parseDouble(System.getProperty("rs.fastfail", "10"));
    /** Inset from the frame edge, in mark sizes, for a mark to be left open for a read. */
    static final double MASK_MARGIN = Double.parseDouble(System.getProperty("rs.maskmargin", "0.6"));

    /** Frames after a fresh lock during which no quads are masked. */
    static final int VERIFY_FRAMES = Integer.getInteger("rs.verify", 20);

    /** Gain applied to a decode correction that is not strongly supported. */
    static final double DECODE_GAIN = 0.7;

    /**
     * Number of outlier steps a mark's patch may show, with no inlier step in between, before
     * updateMarkPatches turns the mark into a floater.
     */
    private static final int FLOAT_OUT = 6;

    /** Tracking and display states. */
    static final int LOCKED = 0, COASTING = 1, LOST = 2;

    /** Frame ring capacity; bounds how late a decode can still be applied. */
    static final int RING = 64;

    /** Ring size used for slot arithmetic. */
    private static final int EW = 64;

    // ---- clocks (ms) ---------------------------------------------------------

    static final long STALE_MS = 450;
    /**
     * In publish a mark supported within LOCK_MS is shown LOCKED, within LOCK_MS + COAST_MS it is
     * COASTING, and otherwise LOST; for example support 650 ms ago gives 650 > 500 but 650 <= 800,
     * so COASTING.
     */
    static final long COAST_MS = 300;
    static final long LOCK_MS = 500;
    /**
     * A matched mark whose reference crop is younger than this is not recaptured when it is
     * decoded again.
     */
    static final long REF_REFRESH_MS = 1500;

    // ---- patch sampler -------------------------------------------------------

    private static final int NP = 48; // max patches per frame
    /**
     * Counted over all patches, including those on marks, so filler cells only top up sparse
     * scenes.
     */
    private static final int TARGET = 20; // patch count up to which filler cells are added
    /**
     * A 6 x 4 grid of 24 cells, used both to spread mark patches in selectPatches and to pick one
     * reference per cell in anchorToRefs.
     */
    private static final int GX = 6, GY = 4; // candidate grid
    /**
     * Minimum number of fit points and of inliers for a patch step to be accepted.
     */
    static final int MIN_IN = 4;
    /**
     * Pixel search radius around the predicted position when a reference template is matched.
     */
    static final int REF_RADIUS = 4;

    // ---- recent decode observations -----------------------------------------

    private static final int OBS_MAX = 24;
    /**
     * Remembered decode observations older than this many pushes are no longer carried forward
     * into a correction.
     */
    private static final int OBS_FRAMES = 40;

    /**
     * Set at the start of track so that onStepGood can pass the same frame to anchorToRefs.
     */
    private byte[] curFrame; // luma of the frame being tracked

    /**
     * Marks are only appended here and cleared in reset, so the indices stored in pMark, candMark
     * and rCellBest stay valid between resets.
     */
    private final ArrayList<Mark> marks = new ArrayList<>();
    /**
     * Holds the same Mark objects as marks, keyed by decoded text; used to tell known marks from
     * new ones.
     */
    private final HashMap<String, Mark> byKey = new HashMap<>();
    /**
     * Push index of the next frame; a frame's ring slot is its push index modulo 64.
     */
    private int pushed; // frames pushed since last reset
    /**
     * Decodes of frames with a sequence number at or below this are stale: they neither correct
     * nor relock the pose.
     */
    private long lastAnchorSeq;
    /**
     * Push index until which maskQuads masks nothing and correctPose does not re-anchor marks; set
     * to pushed + VERIFY_FRAMES on a fresh lock.
     */
    private long verifyUntil;

    // ---- frame ring -----------------------------------------------------------
    private final long[] eSeq = new long[RING], eT = new long[RING], eTns = new long[RING];
    /**
     * Nine doubles per slot, row-major: the world-to-view homography of that frame, valid only
     * where ePoseOk is set.
     */
    private final double[] ePose = new double[RING * 9];
    private final boolean[] ePoseOk = new boolean[RING];
    /**
     * Nine doubles per slot: the warp from the previous frame's view to this frame's view, valid
     * only where eStepOk is set; onDecode, addRecentObservations and chainTransform chain these.
     */
    private final double[] eStep = new double[RING * 9];
    private final boolean[] eStepOk = new boolean[RING];
    /**
     * The nine floats passed in with each frame; onDecode inverts them to map decoded corners, and
     * publish hands them on unchanged.
     */
    private final float[] eW2v = new float[RING * 9];

    // ---- tracking state ------------------------------------------------------
    long framesTracked, framesTotal;
    /**
     * Reset by any good step or anchoring decode; a value above 1 stops coasting when hideLost is
     * set.
     */
    private int failCount; // consecutive failed steps
    /**
     * True while the newest pose comes from a coasted step rather than a fit.
     */
    private boolean coasting;
    /**
     * Smoothed frame interval, starting at about 30 fps and updated in onFrame.
     */
    private double dtMs = 33.3;
    /**
     * lastStepOk marks lastStep as usable for prediction and publishing, prevStep2Ok does the same
     * for prevStep2, and lastGyroOk marks lastGyroStep as covering the same interval as lastStep.
     */
    private boolean lastStepOk, prevStep2Ok, lastGyroOk;
    /**
     * The last committed step, fitted or coasted; used as the prediction when there is no gyro and
     * as the velocity in publish.
     */
    private final double[] lastStep = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * The step before lastStep; publish compares the two to damp the lead gain.
     */
    private final double[] prevStep2 = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Gyro prediction for the same interval as lastStep; the difference between the two carries
     * into the next prediction in track.
     */
    private final double[] lastGyroStep = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    /**
     * Smoothed cost of onFrame in milliseconds, for the debug line.
     */
    double msEma;
    /**
     * Smoothed RMS error of the prediction in pixels, clamped to 8; it widens the patch search
     * radius.
     */
    private double errEma = 1.0;
    /**
     * Frames with a pose since the last loss; the starting value of 1000 means a fresh engine is
     * not held back by the three-frame check in maskQuads.
     */
    private int framesSinceRelock = 1000;

    /**
     * Optional; every use checks it for null and useGyro.
     */
    GyroPredict gyro;
    /**
     * Focal length in pixels passed to the gyro; when not positive, 0.9 times the frame width is
     * used (640 px wide gives 576).
     */
    double focalWork;
    /**
     * Timestamp in nanoseconds of lastGoodPose, the start point of the gyro bridge in
     * bridgedPrior.
     */
    private long lastGoodNs;
    private final double[] lastGoodPose = new double[9];
    private boolean haveLastGood;

    /**
     * Both helpers are shared by the patch step and the reference step;
     * matcher.dx/dy/foundX/foundY and fitter.h/inlierMask are read right after each call, because
     * the next call overwrites them.
     */
    private final TrackPatch matcher = new TrackPatch();
    private final TrackFit fitter = new TrackFit();

    // ---- per-frame scratch (allocated once) ----
    private final int[] pTx = new int[NP], pTy = new int[NP], pMark = new int[NP];
    /**
     * Per-patch arrays indexed below nPatch: pCx/pCy hold the patch centre in the previous frame,
     * and pDx/pDy hold the matched displacement into the current frame.
     */
    private final double[] pCx = new double[NP], pCy = new double[NP];
    private final double[] pDx = new double[NP], pDy = new double[NP];
    private final boolean[] pOk = new boolean[NP];
    /**
     * Maps each fit row back to its patch index, because rejected patches and floater patches are
     * left out of the fit.
     */
    private final int[] fitIdx = new int[NP];
    /**
     * Fit points normalised by centre and nf, so THR_PX / nf is the inlier threshold in these
     * units.
     */
    private final double[] fitX = new double[NP], fitY = new double[NP];
    private final double[] fitU = new double[NP], fitV = new double[NP];
    /**
     * Predicted step for the current frame; onStepBad damps and commits it when coasting.
     */
    private final double[] predH = new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    private final double[] gyroH = new double[9], fitH = new double[9];
    /**
     * Scratch matrices shared by track and anchorToRefs; their contents do not survive from one
     * call to the next.
     */
    private final double[] tmpA = new double[9], tmpB = new double[9];
    /**
     * Shared output of app; every projection overwrites it, so its values must be copied before
     * the next call.
     */
    private final double[] pt = new double[2];

    // ---- reference-crop state (REFS path) ----
    /** Max reference matches per frame. */
    private static final int NREF = 12;
    /**
     * PV x PV template resampled from a reference crop into the current view's geometry.
     */
    private final byte[] refTpl = new byte[PV * PV];
    /**
     * Per reference match: normalised predicted position (rX, rY), normalised found position (rU,
     * rV) and the owning mark.
     */
    private final double[] rX = new double[NREF], rY = new double[NREF];
    private final double[] rU = new double[NREF], rV = new double[NREF];
    private final Mark[] rMk = new Mark[NREF];
    /**
     * Patch search radius of the last step, shown on the debug line.
     */
    private double rUsed;
    private final double[] rcPose = new double[9], rcInv = new double[9], rcH = new double[9];
    private final int[] rCellBest = new int[GX * GY];
    private final double[] rCellDist = new double[GX * GY];
    /**
     * Projected reference positions in the current frame, capped at 512 entries.
     */
    private final double[] rCandX = new double[RING * 8], rCandY = new double[RING * 8];
    /**
     * Accepted and attempted reference matches in the last anchorToRefs call.
     */
    int refGood, refTotal;

    // ---- stats for the overlay ----
    int patchGood, patchTotal;
    int posesPerSec;
    /**
     * Count of mark quads moved by correctPose, shown on the debug line.
     */
    private int reanchors;
    private long poseWinStart;
    private int poseCount;
    /**
     * Set to 1 when the last failed step had at least one patch rejected for reason code 1, else
     * 0.
     */
    int lastFailWhy;
    double decodesPerSec;
    private long decodeWinStart;
    private int decodeCount;

    /**
     * Per grid cell: index of the mark candidate nearest the cell centre and its squared distance.
     */
    private final int[] cellBest = new int[GX * GY];
    private final double[] cellDist = new double[GX * GY];
    private final double[] candX = new double[RING * 8], candY = new double[RING * 8];
    private final int[] candMark = new int[RING * 8];
    /**
     * Nearest-neighbour distances of the candidates, partly sorted by estimatePitch.
     */
    private final double[] nnd = new double[RING * 8];
    /**
     * Number of patches chosen for the current step.
     */
    private int nPatch;

    private long minSeq;

    /**
     * A start value of -1 means only sequence numbers at or below -1 count as stale.
     */
    TrackEngine() {
        reset(-1);
    }

    // =====================================================================

    /** Clear everything; decodes of frames up to lastAnchorSeq are treated as stale. */
    void reset(long lastAnchorSeq) {
        marks.clear();
        byKey.clear();
        // Ring contents stay in memory, but with pushed at 0 findSeq and every replay loop only
        // reach slots written after this reset.
        pushed = 0;
        verifyUntil = 0;
        // With no previous frame, the next onFrame takes the seeding branch, and since marks are
        // now empty it seeds an identity pose.
        prevLuma = null;
        failCount = 0;
        coasting = false;
        this.lastAnchorSeq = lastAnchorSeq;
        lastStepOk = prevStep2Ok = lastGyroOk = false;
        errEma = 1.0;
        framesSinceRelock = 1000;
        minSeq = lastAnchorSeq;
        setIdentity(lastStep);
        setIdentity(prevStep2);
        poseCount = 0;
        decodeCount = 0;
        // Drops remembered observations, because they refer to marks that were just cleared.
        obsN = 0;
        haveLastGood = false;
    }

    int markCount() {
        return marks.size();
    }

    private static void setIdentity(double[] m) {
        m[0] = 1;
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = 1;
        m[5] = 0;
        m[6] = 0;
        m[7] = 0;
        m[8] = 1;
    }

    /**
     * Same as setIdentity but writes into a ring slot starting at off.
     */
    private static void setIdentity(double[] m, int off) {
        m[off] = 1;
        m[off + 1] = 0;
        m[off + 2] = 0;
        m[off + 3] = 0;
        m[off + 4] = 1;
        m[off + 5] = 0;
        m[off + 6] = 0;
        m[off + 7] = 0;
        m[off + 8] = 1;
    }

    // ---- 3x3 ops ---------------------------------------------------------------

    /** out = a * b. out may alias a or b: all inputs are read first. */
    static void mul(double[] a, int aOff, double[] b, int bOff, double[] out, int outOff) {
        // All eighteen inputs are loaded into locals before anything is written, so callers such
        // as onStepGood may pass the same array and offset for b and out.
        double a0 = a[aOff], a1 = a[aOff + 1], a2 = a[aOff + 2];
        double a3 = a[aOff + 3], a4 = a[aOff + 4], a5 = a[aOff + 5];
        double a6 = a[aOff + 6], a7 = a[aOff + 7], a8 = a[aOff + 8];
        double b0 = b[bOff], b1 = b[bOff + 1], b2 = b[bOff + 2];
        double b3 = b[bOff + 3], b4 = b[bOff + 4], b5 = b[bOff + 5];
        double b6 = b[bOff + 6], b7 = b[bOff + 7], b8 = b[bOff + 8];
        // Row-major product: out[r*3+c] is the sum over i of a[r*3+i] * b[i*3+c].
        out[outOff] = a0 * b0 + a1 * b3 + a2 * b6;
        out[outOff + 1] = a0 * b1 + a1 * b4 + a2 * b7;
        out[outOff + 2] = a0 * b2 + a1 * b5 + a2 * b8;
        out[outOff + 3] = a3 * b0 + a4 * b3 + a5 * b6;
        out[outOff + 4] = a3 * b1 + a4 * b4 + a5 * b7;
        out[outOff + 5] = a3 * b2 + a4 * b5 + a5 * b8;
        out[outOff + 6] = a6 * b0 + a7 * b3 + a8 * b6;
        out[outOff + 7] = a6 * b1 + a7 * b4 + a8 * b7;
        out[outOff + 8] = a6 * b2 + a7 * b5 + a8 * b8;
    }

    /** Normalise so m[8] == 1 (skips near-zero). */
    private static void norm(double[] m, int off) {
        double s = m[off + 8];
        // Scaling is skipped when m[8] is within 1e-12 of zero, to avoid blowing the matrix up,
        // and when it is already exactly 1.
        if (Math.abs(s) > 1e-12 && s != 1.0) {
            double inv = 1.0 / s;
            for (int k = 0; k < 9; k++) m[off + k] *= inv;
        }
    }

    /** out = m applied to (x,y). Returns false on a degenerate warp. */
    private static boolean app(double[] m, int off, double x, double y, double[] out) {
        // w is the projective denominator of the warp at (x, y).
        double w = m[off + 6] * x + m[off + 7] * y + m[off + 8];
        // Written as a negated comparison so that zero, negative and NaN denominators all fail;
        // for example w = -0.5 returns false and out is left unchanged.
        if (!(w > 1e-9)) return false;
        out[0] = (m[off] * x + m[off + 1] * y + m[off + 2]) / w;
        out[1] = (m[off + 3] * x + m[off + 4] * y + m[off + 5]) / w;
        return true;
    }

    /** Ring slot for a push index. */
    private int slot(int push) {
        // For example push 70 goes to slot 6, the same slot as push 6, which it overwrites.
        return push % EW;
    }

    /** Push index of the ring frame with the given sequence number, or -1. */
    private int findSeq(long seqNo) {
        // Scans newest first over at most the last 64 pushes, so if a sequence number was pushed
        // twice the newest frame wins, and older frames are not found.
        for (int k = pushed - 1; k >= 0 && k >= pushed - EW; k--) {
            if (eSeq[slot(k)] == seqNo) return k;
        }
        return -1;
    }

    private void copyPose(int from, int to) {
        System.arraycopy(ePose, slot(from) * 9, ePose, slot(to) * 9, 9);
        ePoseOk[slot(to)] = ePoseOk[slot(from)];
    }

    // =====================================================================
    // frame ingest
    // =====================================================================

    /**
     * Ingest one frame: track it against the previous frame (or hold the pose when
     * patch tracking is off) and record timing.
     */
    void onFrame(long seq, long t, long tNs, byte[] luma, int w, int h, float[] fs) {
        long c0 = System.nanoTime();
        // Reusing a slot overwrites the frame pushed 64 frames earlier; the step and pose flags
        // are cleared below so that neither is read before this frame sets them.
        int k = pushed++;
        int s = slot(k);
        eSeq[s] = seq;
        eT[s] = t;
        eTns[s] = tNs;
        // fs must hold at least nine values.
        System.arraycopy(fs, 0, eW2v, s * 9, 9);
        eStepOk[s] = false;
        ePoseOk[s] = false;
        framesTotal++;

        if (k > 0) {
            // Frame gaps of 3 ms or less, or 250 ms or more, are ignored; otherwise dtMs moves a
            // tenth of the way, e.g. from 33.3 towards a 40 ms gap becomes 33.97.
            double dt = t - eT[slot(k - 1)];
            if (dt > 3 && dt < 250) dtMs += (dt - dtMs) * 0.1;
        }

        // A step can only be measured against a previous frame of the same size.
        if (prevLuma != null && prevW == w && prevH == h && k > 0) {
            if (fast) {
                track(k, luma, w, h);
            } else {
                // Holding the pose still records an identity step, so a later decode can replay
                // through this frame.
                copyPose(k - 1, k);
                setIdentity(eStep, s * 9);
                eStepOk[s] = true;
                noteAdvance(t);
            }
        } else {
            // No comparable previous frame: seed an identity pose only while no marks exist.
            if (marks.isEmpty()) {
                // Once marks exist, a first or resized frame stays without a pose until a decode
                // anchors it.
                setIdentity(ePose, s * 9);
                ePoseOk[s] = true;
            }
            failCount = 0;
            coasting = false;
            lastStepOk = false;
            lastGyroOk = false;
        }

        // The array is kept by reference, so its contents must stay unchanged until the next
        // onFrame has matched against it.
        prevLuma = luma;
        prevW = w;
        prevH = h;
        if (ePoseOk[s]) framesSinceRelock++;
        double cost = (System.nanoTime() - c0) / 1e6;
        // The first sample sets the average directly; later samples move it by 5 %.
        msEma = msEma == 0 ? cost : msEma + (cost - msEma) * 0.05;
    }

    // ---- previous frame ---------------------------------------------------------
    private byte[] prevLuma;
    private int prevW, prevH;

    /**
     * Patch step: predict the inter-frame warp, match patches within a search radius,
     * fit one homography to the matches and commit the step or coast.
     */
    private void track(int k, byte[] luma, int w, int h) {
        curFrame = luma;
        int cp = slot(k - 1), ck = slot(k);
        double cx = 0.5 * (w - 1), cy = 0.5 * (h - 1);
        // Focal fallback for the gyro, e.g. 0.9 x 640 = 576 px.
        double focal = focalWork > 0 ? focalWork : w * 0.9;

        // Predicted step: the gyro step corrected by how the last vision step differed
        // from its gyro step, else the last vision step.
        boolean haveGyro = false;
        if (useGyro && gyro != null && eTns[ck] != 0 && eTns[cp] != 0)
            haveGyro = gyro.predict(eTns[cp], eTns[ck], focal, cx, cy, gyroH);
        if (haveGyro) {
            // The prediction is lastStep * inverse(lastGyroStep) * gyroH, so the part of the last
            // step that the gyro did not explain is carried into the new prediction.
            if (lastStepOk && lastGyroOk) {
                double[] gi = invertInto(lastGyroStep, tmpA);
                if (gi != null) {
                    mul(lastStep, 0, gi, 0, tmpB, 0);
                    mul(tmpB, 0, gyroH, 0, predH, 0);
                } else System.arraycopy(gyroH, 0, predH, 0, 9);
            } else System.arraycopy(gyroH, 0, predH, 0, 9);
        } else if (lastStepOk) System.arraycopy(lastStep, 0, predH, 0, 9);
        else setIdentity(predH);
        norm(predH, 0);

        double seed = 0;
        // seed is how far the prediction moves the frame centre, e.g. a pure shift of (6, 8) gives
        // 10 px; it also decides in onStepBad whether a failure may coast.
        if (app(predH, 0, cx, cy, pt)) seed = Math.hypot(pt[0] - cx, pt[1] - cy);
        // Without a pose in the previous frame there are no mark candidates, so only textured
        // filler cells get patches.
        int nc = collectCandidates(cp, w, h, ePoseOk[cp]);
        // Typical spacing of the marks, used to keep the search from reaching a neighbouring mark.
        double pitch = estimatePitch(nc);

        // Search radius grows with predicted motion and recent error, capped by mark spacing.
        int rSearch = (int) Math.ceil(0.3 * seed + 2 + errEma * 2.5);
        // Example: seed 10 and errEma 1 give ceil(3 + 2 + 2.5) = 8; a pitch of 20 caps at 9, so 8
        // stands, while a pitch of 10 caps at 4.5 and gives 4; the radius never goes below 3.
        if (rSearch < 3) rSearch = 3;
        double cap = 14;
        if (pitch > 0) cap = Math.min(14, pitch * 0.45);
        if (rSearch > (int) cap) rSearch = Math.max(3, (int) cap);
        // Kept only for the debug line.
        rUsed = rSearch;

        // --- patches ---------------------------------------------------------------
        selectPatches(nc, w, h, rSearch);

        // Per-step tallies of match failures by matcher.why code.
        whyBorder = whyFlat = whyPoor = whyUnique = 0;
        int good = 0, total = 0;
        for (int p = 0; p < nPatch; p++) {
            pOk[p] = false;
            // Patch centre in the previous frame; patches are PS = 15 px wide, so the centre is
            // the top-left corner plus 7.5.
            double ccx = pTx[p] + PS * 0.5, ccy = pTy[p] + PS * 0.5;
            if (!app(predH, 0, ccx, ccy, pt)) continue;
            // Top-left corner where the prediction places the patch in the current frame; the
            // matcher searches rSearch around it.
            int psx = (int) Math.round(pt[0] - PS * 0.5);
            int psy = (int) Math.round(pt[1] - PS * 0.5);
            // total counts only patches whose predicted position could be computed; it sets the 25
            // % inlier floor below.
            total++;
            if (!matcher.match(prevLuma, curFrame, w, h, pTx[p], pTy[p], psx, psy, rSearch)) {
                switch (matcher.why) {
                case 2:
                    whyBorder++;
                    break;
                case 1:
                    whyFlat++;
                    break;
                case 4:
                    whyPoor++;
                    break;
                case 3:
                    whyUnique++;
                    break;
                default:
                    break;
                }
                continue;
            }
            pOk[p] = true;
            // Centre in the previous frame and its measured displacement into the current one.
            pCx[p] = ccx;
            pCy[p] = ccy;
            pDx[p] = matcher.dx;
            pDy[p] = matcher.dy;
            good++;
        }
        patchTotal = nPatch;
        // --- homography over the matched patches -----------------------------------
        double nf = 0.5 * Math.max(w, h);
        int nf2 = 0;
        for (int p = 0; p < nPatch; p++) {
            if (!pOk[p]) continue;
            int mi = pMark[p];
            if (mi >= 0 && marks.get(mi).floater) continue; // floaters never anchor the fit
            fitIdx[nf2] = p;
            fitX[nf2] = (pCx[p] - cx) / nf;
            fitY[nf2] = (pCy[p] - cy) / nf;
            fitU[nf2] = (pCx[p] + pDx[p] - cx) / nf;
            fitV[nf2] = (pCy[p] + pDy[p] - cy) / nf;
            nf2++;
        }
        boolean fitOk = false;
        int inT = 0;
        // The trailing true and the false passed by anchorToRefs are fitter options whose meaning
        // lives in TrackFit.
        if (nf2 >= MIN_IN && fitter.fit(fitX, fitY, fitU, fitV, nf2, THR_PX / nf, MIN_IN, true)) {
            inT = fitter.inliers;
            // Acceptance needs at least 4 inliers, at least 40 % of fit points and at least 25 %
            // of attempted patches; for example 4 inliers of 10 fit points with 16 attempts gives
            // 20 >= 20 and 16 >= 16, so the step is accepted.
            fitOk = inT >= MIN_IN && inT * 5 >= nf2 * 2 && inT * 4 >= total;
        }
        // The overlay shows inliers after a good fit and raw matches otherwise.
        patchGood = fitOk ? inT : good;

        if (fitOk) {
            // Map the fit from normalised coordinates back to pixels:
            // fitH = T * h * T^-1 with T = [nf 0 cx; 0 nf cy; 0 0 1].
            double[] hl = fitter.h;
            tmpA[0] = 1 / nf;
            tmpA[1] = 0;
            tmpA[2] = -cx / nf;
            tmpA[3] = 0;
            tmpA[4] = 1 / nf;
            tmpA[5] = -cy / nf;
            tmpA[6] = 0;
            tmpA[7] = 0;
            tmpA[8] = 1;
            mul(hl, 0, tmpA, 0, tmpB, 0); // h * T^-1
            tmpA[0] = nf;
            tmpA[1] = 0;
            tmpA[2] = cx;
            tmpA[3] = 0;
            tmpA[4] = nf;
            tmpA[5] = cy;
            tmpA[6] = 0;
            tmpA[7] = 0;
            tmpA[8] = 1;
            mul(tmpA, 0, tmpB, 0, fitH, 0); // T * h * T^-1
            norm(fitH, 0);
            // Even a fit with enough inliers is rejected when it shrinks or grows the frame too
            // much.
            fitOk = sane(fitH, w, h, seed);
        }

        if (fitOk) {
            onStepGood(k, cp, ck, w, h, cx, cy, focal, seed, nf2, inT);
        } else {
            onStepBad(k, cp, ck, seed);
        }
    }

    /** Reject warps whose image of the frame has an implausible area. */
    private boolean sane(double[] h, int w, int h2, double seed) {
        // Shoelace area of the warped frame rectangle; for 640 x 480, wh is 307200 and the area
        // must lie strictly between 184320 and 491520.
        double area = 0;
        double[] q = new double[]{0, 0, w, 0, w, h2, 0, h2};
        double wh = (double) w * h2;
        double x0 = 0, y0 = 0, px0 = 0, py0 = 0;
        for (int i = 0; i < 4; i++) {
            double qx = q[2 * i], qy = q[2 * i + 1];
            // Any corner with a non-positive denominator rejects the warp.
            if (!app(h, 0, qx, qy, pt)) return false;
            if (i > 0) area += px0 * pt[1] - pt[0] * py0;
            else {
                x0 = pt[0];
                y0 = pt[1];
            }
            px0 = pt[0];
            py0 = pt[1];
        }
        // Adds the closing term from the last corner back to the first before halving.
        area = Math.abs(area + (px0 * y0 - x0 * py0)) * 0.5;
        return area > 0.6 * wh && area < wh * 1.6;
    }

    /**
     * Commits an accepted fit: updates the error estimate and mark bookkeeping, records the step,
     * feeds the gyro, chains the pose, runs the reference correction and keeps a copy of the pose
     * for later relocks.
     */
    private void onStepGood(int k, int cp, int ck, int w, int h, double cx, double cy,
                            double focal, double seed, int nfit, int inl) {
        // RMS error of the prediction against the inlier matches, for the search radius
        double e = 0;
        int cnt = 0;
        // Measures how far the prediction, not the fit, was from the inlier matches, so the next
        // search radius follows prediction quality.
        for (int f = 0; f < nfit; f++) {
            if (!fitter.inlierMask[f]) continue;
            int p = fitIdx[f];
            if (!app(predH, 0, pCx[p], pCy[p], pt)) continue;
            double ex = pt[0] - (pCx[p] + pDx[p]), ey = pt[1] - (pCy[p] + pDy[p]);
            e += ex * ex + ey * ey;
            cnt++;
        }
        // With no usable inlier, errEma is fed its own value and stays unchanged.
        e = cnt > 0 ? Math.sqrt(e / cnt) : errEma;
        // Rises at once but decays slowly: from 1 with e = 3 it becomes 3; then with e = 0.5 it
        // becomes max(0.5, 2.25) = 2.25.
        errEma = Math.max(e, 0.7 * errEma + 0.3 * e);
        if (errEma > 8) errEma = 8;

        // outlier/floater bookkeeping
        updateMarkPatches(k, nfit, w, h);

        System.arraycopy(fitH, 0, eStep, ck * 9, 9);
        eStepOk[ck] = true;

        // Shifts the step history so publish can compare the two newest steps.
        if (lastStepOk) {
            System.arraycopy(lastStep, 0, prevStep2, 0, 9);
            prevStep2Ok = true;
        }
        System.arraycopy(fitH, 0, lastStep, 0, 9);
        lastStepOk = true;

        if (useGyro && gyro != null && eTns[ck] != 0 && eTns[cp] != 0) {
            // Recomputes the gyro step for the same interval so the next prediction can measure
            // how this fit differed from it.
            lastGyroOk = gyro.predict(eTns[cp], eTns[ck], focal, cx, cy, lastGyroStep);
            // The fit is fed to the gyro only when the fitter reports an order of 1 or higher.
            if (fitter.order >= 1)
                gyro.observe(eTns[cp], eTns[ck], focal, cx, cy, fitH, w, h);
        } else
            lastGyroOk = false;
        failCount = 0;
        coasting = false;

        // cascade composition: pose[k] = delta * pose[k-1]
        if (ePoseOk[cp]) {
            // Writes into the slot it reads from is fine because mul reads every input first;
            // without a pose in the previous frame this one stays unknown until a decode.
            mul(fitH, 0, ePose, cp * 9, ePose, ck * 9);
            norm(ePose, ck * 9);
            ePoseOk[ck] = true;
        } else ePoseOk[ck] = false;

        framesTracked++;
        noteAdvance(eT[ck]);

        patchGoodLast = inl;

        if (REFS && ePoseOk[ck]) anchorToRefs(ck, curFrame, w, h);

        // remember the last good pose for bridging a later relock
        if (ePoseOk[ck] && eTns[ck] != 0) {
            // Taken after anchorToRefs, so the stored pose includes the reference correction.
            System.arraycopy(ePose, ck * 9, lastGoodPose, 0, 9);
            lastGoodNs = eTns[ck];
            haveLastGood = true;
        }
    }

    /** Last good pose carried to ring slot ck by the gyro, or null. */
    private double[] bridgedPrior(int ck) {
        // Carries the last good pose forward by the gyro rotation up to this slot's timestamp;
        // returns null when any input needed for that is missing.
        if (!useGyro || gyro == null || !haveLastGood || eTns[ck] == 0 || lastGoodNs == 0
            || prevW == 0) return null;
        // prevW and prevH hold the newest frame's size here, because onFrame has already run.
        double f = focalWork > 0 ? focalWork : prevW * 0.9;
        double[] b = new double[9];
        if (!gyro.predict(lastGoodNs, eTns[ck], f, 0.5 * (prevW - 1), 0.5 * (prevH - 1), b))
            return null;
        double[] out = new double[9];
        // The gyro warp is applied after the old pose, so the result maps world to the view at the
        // decoded frame's time.
        mul(b, 0, lastGoodPose, 0, out, 0);
        norm(out, 0);
        return out;
    }

    // =====================================================================
    // decode observations
    // =====================================================================

    /**
     * Apply the QR decodes of frame seqNo: correct that frame's pose from known marks,
     * cascade the correction forward through the recorded steps, and register new keys.
     */
    void onDecode(long seqNo, String[] keys, float[][] fs, long created) {
        // Only frames among the last 64 pushes can be found; decodes of older frames are dropped
        // without effect.
        int k = findSeq(seqNo);
        if (k < 0 || keys == null) return;
        // The decode rate is measured on the created clock passed by the caller.
        countDecode(created);
        int s = slot(k);

        double[] e2v = new double[9], vi = new double[9];
        for (int i = 0; i < 9; i++) e2v[i] = eW2v[s * 9 + i];
        // Decoded corners are in the frame's view coordinates; if that frame's matrix cannot be
        // inverted, the whole decode is ignored.
        if (invertInto(e2v, vi) == null) return;

        int m = Math.min(keys.length, fs.length);
        ArrayList<Mark> matched = new ArrayList<>();
        ArrayList<double[]> obsMatch = new ArrayList<>();
        ArrayList<String> newKeys = new ArrayList<>();
        ArrayList<double[]> obsNew = new ArrayList<>();
        double[] q = new double[2];
        for (int i = 0; i < m; i++) {
            if (keys[i] == null || fs[i] == null || fs[i].length < 8) continue;
            double[] obs = new double[8];
            boolean good = true;
            // All four corners must map, or the quad is skipped.
            for (int c = 0; c < 4 && good; c++) {
                if (!app(vi, 0, fs[i][2 * c], fs[i][2 * c + 1], q)) good = false;
                else {
                    obs[2 * c] = q[0];
                    obs[2 * c + 1] = q[1];
                }
            }
            if (!good) continue;
            // Known keys go to the correction; an unknown key repeated within one decode keeps
            // only its first quad.
            Mark mk = byKey.get(keys[i]);
            if (mk != null) {
                matched.add(mk);
                obsMatch.add(obs);
            } else if (!newKeys.contains(keys[i])) {
                newKeys.add(keys[i]);
                obsNew.add(obs);
            }
        }

        double[] pose = new double[9];
        System.arraycopy(ePose, s * 9, pose, 0, 9);
        boolean hadPose = ePoseOk[s];
        // Correction of known marks only happens for frames newer than the last anchor; a stale
        // decode can still refresh times, references and new marks through the existing pose.
        boolean stale = seqNo <= lastAnchorSeq;
        // Times here are the decoded frame's timestamp, not the time the decode arrived.
        long now = eT[s];

        boolean anchored = false;
        if (!matched.isEmpty() && !stale) {
            ArrayList<Mark> usedMarks = matched;
            ArrayList<double[]> usedObs = obsMatch;
            // Copies are used so that matched and obsMatch keep only this decode's direct reads
            // for rememberObservations.
            if (hadPose) {
                usedMarks = new ArrayList<>(matched);
                usedObs = new ArrayList<>(obsMatch);
                addRecentObservations(k, matched, usedMarks, usedObs);
            }
            double[] corrected = null;
            if (hadPose) {
                corrected = correctPose(pose, usedMarks, usedObs, now, false);
            } else {
                // Relock: try the gyro-bridged last good pose first, then relocalise.
                double[] prior = bridgedPrior(s);
                if (prior != null) corrected = correctPose(prior, usedMarks, usedObs, now, true);
                if (corrected == null) corrected = correctPose(null, usedMarks, usedObs, now, false);
            }
            if (corrected != null) {
                // A fresh lock holds off masking and re-anchoring for VERIFY_FRAMES pushes.
                if (!hadPose) verifyUntil = pushed + VERIFY_FRAMES;
                rememberObservations(k, matched, obsMatch);
                pose = corrected;
                anchored = true;
                hadPose = true;
            }
        }
        // The first keys of an empty scene seed an identity pose.
        if (!hadPose && marks.isEmpty() && !newKeys.isEmpty()) {
            setIdentity(pose);
            anchored = true;
            hadPose = true;
        }

        if (anchored) {
            System.arraycopy(pose, 0, ePose, s * 9, 9);
            ePoseOk[s] = true;
            lastAnchorSeq = seqNo;
            lastAnchorT = now;
            // Re-apply the recorded steps after the decoded frame.
            for (int j = k + 1; j < pushed; j++) {
                int sj = slot(j);
                if (!eStepOk[sj]) break;
                mul(eStep, sj * 9, ePose, slot(j - 1) * 9, ePose, sj * 9);
                norm(ePose, sj * 9);
                ePoseOk[sj] = true;
                if (j == pushed - 1) {
                    failCount = 0;
                    coasting = false;
                    framesSinceRelock = pushed - 1 - k;
                    if (!lastStepOk) lastStepOk = true;
                }
            }
            // Clears the failure state when the decoded frame is itself the newest.
            if (k == pushed - 1) {
                failCount = 0;
                coasting = false;
            }
        }
        // Without any pose there is no world frame to register new marks into.
        if (!hadPose) return;

        for (Mark mk : matched) {
            mk.supportT = Math.max(mk.supportT, now);
            mk.readT = now;
        }

        // References are captured from the newest frame, since that is the luma still held in
        // prevLuma.
        if (REFS && fast && ePoseOk[slot(pushed - 1)]) {
            int sNew = slot(pushed - 1);
            double[] ch = new double[9];
            // The decoded centre is moved from the decoded frame to the newest frame through the
            // recorded steps; a break in the chain skips capture.
            if (chainTransform(k, ch)) {
                for (int i = 0; i < matched.size(); i++) {
                    Mark mk = matched.get(i);
                    if (mk.floater) continue;
                    if (mk.ref != null && now - mk.refT < REF_REFRESH_MS) continue;
                    double[] o = obsMatch.get(i);
                    double mx = TrackGeo.centreX(o), my = TrackGeo.centreY(o);
                    if (app(ch, 0, mx, my, q)) makeRef(mk, q[0], q[1], sNew);
                }
            }
        }

        // Register new keys through the final pose of the decoded frame.
        double[] inv2 = new double[9];
        // New marks get world corners from the inverse of the final pose of the decoded frame, so
        // later frames project them through the chain.
        if (invertInto(pose, inv2) != null) {
            for (int i = 0; i < newKeys.size(); i++) {
                double[] o = obsNew.get(i);
                Mark mk = new Mark();
                boolean goodMark = true;
                for (int c = 0; c < 4 && goodMark; c++) {
                    if (!app(inv2, 0, o[2 * c], o[2 * c + 1], q)) goodMark = false;
                    else {
                        mk.mq[2 * c] = q[0];
                        mk.mq[2 * c + 1] = q[1];
                    }
                }
                if (!goodMark) continue;
                mk.key = newKeys.get(i);
                mk.created = created;
                mk.supportT = now;
                mk.readT = now;
                marks.add(mk);
                byKey.put(mk.key, mk);
                if (REFS && fast && ePoseOk[slot(pushed - 1)]) {
                    double[] ch = new double[9];
                    if (chainTransform(k, ch) && app(ch, 0, TrackGeo.centreX(o), TrackGeo.centreY(o), q))
                        makeRef(mk, q[0], q[1], slot(pushed - 1));
                }
            }
        }
    }

    // recent decoded quads and the push index they were seen at
    private int obsN;
    private final Mark[] obsMk = new Mark[OBS_MAX];
    private final double[][] obsQ = new double[OBS_MAX][];
    private final int[] obsFrame = new int[OBS_MAX];

    /**
     * The marks argument is this decode's list; an existing entry for the same mark is replaced,
     * otherwise a free entry is used, and when all 24 are full the entry with the oldest push
     * index is overwritten.
     */
    private void rememberObservations(int k, ArrayList<Mark> marks, ArrayList<double[]> qs) {
        for (int i = 0; i < marks.size(); i++) {
            Mark mk = marks.get(i);
            int slot = -1;
            for (int j = 0; j < obsN; j++)
                if (obsMk[j] == mk) {
                    slot = j;
                    break;
                }
            if (slot < 0) {
                if (obsN < OBS_MAX) slot = obsN++;
                else {
                    slot = 0;
                    for (int j = 1; j < obsN; j++)
                        if (obsFrame[j] < obsFrame[slot]) slot = j;
                }
            }
            obsMk[slot] = mk;
            obsQ[slot] = qs.get(i);
            obsFrame[slot] = k;
        }
    }

    /** Carry recent observations of other marks forward to frame k through the recorded steps. */
    private void addRecentObservations(int k, ArrayList<Mark> currentMarks,
                                       ArrayList<Mark> outMarks,
                                       ArrayList<double[]> outQs) {
        double[] motion = new double[9];
        double[] q = new double[2];
        for (int i = 0; i < obsN; i++) {
            Mark mk = obsMk[i];
            // Uses only reads from before frame k and at most 40 pushes old.
            if (mk == null || obsFrame[i] >= k || k - obsFrame[i] > OBS_FRAMES) continue;
            // Skips marks read in this decode, floaters, and entries whose mark is no longer the
            // one registered under its key.
            if (currentMarks.contains(mk) || mk.floater ||
                !byKey.containsKey(obsMk[i].key) || byKey.get(obsMk[i].key) != obsMk[i]) continue;
            setIdentity(motion);
            boolean ok = true;
            // motion becomes step[k] * ... * step[obs + 1]; any frame in between without a step
            // drops the entry.
            for (int j = obsFrame[i] + 1; j <= k; j++) {
                int s = slot(j);
                if (!eStepOk[s]) { ok = false; break; }
                mul(eStep, s * 9, motion, 0, motion, 0);
            }
            if (!ok) continue;
            double[] current = new double[8];
            for (int c = 0; c < 4; c++) {
                if (!app(motion, 0, obsQ[i][2 * c], obsQ[i][2 * c + 1], q)) { ok = false; break; }
                current[2 * c] = q[0];
                current[2 * c + 1] = q[1];
            }
            if (!ok) continue;
            outMarks.add(obsMk[i]);
            outQs.add(current);
        }
    }

    /** Chain of recorded steps from push index k to the newest frame. */
    private boolean chainTransform(int k, double[] out) {
        // Product step[pushed-1] * ... * step[k+1]; identity when k is the newest push, false when
        // any step in between is missing.
        setIdentity(out);
        for (int j = k + 1; j < pushed; j++) {
            int s = slot(j);
            if (!eStepOk[s]) return false;
            mul(eStep, s * 9, out, 0, out, 0);
        }
        return true;
    }

    /**
     * Rate over windows of at least 1000 ms; 12 decodes over 1200 ms give 10 per second. The first
     * call opens the window.
     */
    private void countDecode(long now) {
        decodeCount++;
        if (decodeWinStart == 0) decodeWinStart = now;
        if (now - decodeWinStart >= 1000) {
            decodesPerSec = decodeCount * 1000.0 / (now - decodeWinStart);
            decodeCount = 0;
            decodeWinStart = now;
        }
    }

    // =====================================================================
    // geometry helpers
    // =====================================================================

    /**
     * Correct a pose from decoded quads. With a prior pose, the marks whose decoded
     * displacement agrees form the inlier group; a model of falling degree is fitted to
     * them (once widened by the marks that fit it), blended and applied to the prior.
     * Without a prior the pose is relocalised from scratch. Marks that disagree may be
     * re-anchored to their decoded position.
     */
    private double[] correctPose(double[] pose, ArrayList<Mark> marks,
                                 ArrayList<double[]> obs, long now, boolean bridged) {
        // seed holds each mark's projected quad and qr its decoded quad; with no prior the world
        // quad itself is the seed.
        int n = marks.size();
        double[][] seed = new double[n][], qr = new double[n][];
        double[] scale = new double[n];
        boolean[] valid = new boolean[n];
        double[] seedPose = pose != null ? pose : new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        int vn = 0;
        for (int i = 0; i < n; i++) {
            double[] s = new double[8];
            if (pose != null) {
                if (!TrackGeo.applyQuad(seedPose, marks.get(i).mq, s)) continue;
            } else System.arraycopy(marks.get(i).mq, 0, s, 0, 8);

            double[] q = new double[8];
            if (pose != null) TrackGeo.alignQuad(s, obs.get(i), q);
            else System.arraycopy(obs.get(i), 0, q, 0, 8);
            seed[i] = s;
            qr[i] = q;
            // Mark size in pixels, at least 2, used to scale every tolerance below.
            scale[i] = Math.max(2.0, TrackGeo.size(pose != null ? s : q));
            valid[i] = true;
            vn++;
        }
        if (vn == 0) return null;

        // Without a prior every valid mark goes to relocalise.
        if (pose == null) return relocalise(seed, qr, scale, valid);

        // Pixel offset between each mark's decoded centre and its predicted centre.
        double[] dx = new double[n], dy = new double[n];
        for (int i = 0; i < n; i++) if (valid[i]) {
            dx[i] = TrackGeo.centreX(qr[i]) - TrackGeo.centreX(seed[i]);
            dy[i] = TrackGeo.centreY(qr[i]) - TrackGeo.centreY(seed[i]);
        }

        // largest group of marks with agreeing displacement
        boolean[] inl = new boolean[n];
        int inliers = 0;
        // For each mark, counts the marks whose offset lies within max(0.35 x its size, 1.5 px),
        // e.g. 7 px for a 20 px mark; the first mark with the largest count sets the group.
        for (int i = 0; i < n; i++) if (valid[i]) {
            int c = 0;
            for (int j = 0; j < n; j++) {
                if (valid[j] && Math.hypot(dx[j] - dx[i], dy[j] - dy[i])
                    <= Math.max(scale[i] * 0.35, 1.5)) c++;
            }
            if (c > inliers) {
                inliers = c;
                for (int j = 0; j < n; j++) inl[j] = valid[j] && Math.hypot(dx[j] - dx[i],
                        dy[j] - dy[i]) <= Math.max(scale[i] * 0.35, 1.5);
            }
        }
        if (inliers == 0) return null;
        // A single agreeing mark may only move the pose a bounded distance.
        if (inliers == 1) {
            // A lone agreeing mark may move the pose at most max(0.9 x size, 3 px), e.g. 18 px for
            // a 20 px mark, or max(3 x size, 3 px) = 60 px when the prior was bridged.
            int only = 0;
            for (int i = 0; i < n; i++) if (inl[i]) only = i;
            double gap = Math.hypot(dx[only], dy[only]);
            double gate = bridged ? 3.0 : 0.9;
            if (gap > Math.max(scale[only] * gate, 3.0)) return null;
        }

        double[] camPose = null;
        boolean[] firstPassInl = null;
        double[] fit = null;
        // Pass 0 fits the consensus group; if the fit explains further marks, pass 1 refits with
        // them included.
        for (int pass = 0; pass < 2; pass++) {
        double[] ccx = new double[inliers], ccy = new double[inliers];
        double scSum = 0;
        int cn = 0;
        for (int i = 0; i < n; i++) if (inl[i]) {
            ccx[cn] = TrackGeo.centreX(seed[i]);
            ccy[cn] = TrackGeo.centreY(seed[i]);
            scSum += scale[i];
            cn++;
        }
        scSum /= inliers;
        // spread is the RMS radius of the group's centres in units of mean mark size; with it the
        // count sets the starting degree, e.g. 3 marks with spread 4 start at degree 2 and a
        // single mark at degree 0.
        double spread = inliers > 1 ? TrackGeo.rmsRadius(ccx, ccy, inliers) / scSum : 0;
        // model degree allowed by the count and spread of the group
        int deg = pose == null
            ? (inliers >= 5 && spread >= 4 ? 3 : (inliers >= 3 && spread >= 2.5 ? 2 : 1))
            : (inliers >= 5 && spread >= 5 ? 3 : (inliers >= 3 && spread >= 3.5 ? 2
                : (inliers >= 2 && spread >= 2 ? 1 : 0)));

        // Each mark gives four corner correspondences to the fit.
        int np = inliers * 4;
        double[] sx = new double[np], sy = new double[np], ux = new double[np], uy = new double[np];
        int np2 = 0;
        for (int i = 0; i < n; i++) if (inl[i]) for (int c = 0; c < 4; c++) {
            sx[np2] = seed[i][2 * c];
            sy[np2] = seed[i][2 * c + 1];
            ux[np2] = qr[i][2 * c];
            uy[np2] = qr[i][2 * c + 1];
            np2++;
        }

        fit = null;
        // Lowers the degree until a fit's RMS corner error is at most 0.22 x mean size, e.g. 4.4
        // px for 20 px marks.
        for (; deg >= 0; deg--) {
            fit = TrackGeo.fitModel(deg, sx, sy, ux, uy, np2);
            if (fit == null) continue;

            double err = 0;
            double[] q = new double[2];
            for (int i = 0; i < np2; i++) {
                if (!TrackGeo.apply(fit, sx[i], sy[i], q)) { fit = null; break; }
                err += (q[0] - ux[i]) * (q[0] - ux[i]) + (q[1] - uy[i]) * (q[1] - uy[i]);
            }
            if (fit != null && Math.sqrt(err / np2) > 0.22 * scSum) fit = null;
            if (fit != null) break;
        }
        if (fit == null) {
            // Pass 1 failing restores the first group; camPose still holds the pass-0 fit.
            if (pass == 0) return null;
            // the widened group failed: fall back to the first pass
            System.arraycopy(firstPassInl, 0, inl, 0, n);
            inliers = 0;
            for (int i = 0; i < n; i++) if (inl[i]) inliers++;
            break;
        }
        camPose = fit;

        if (pass == 0) {
            // widen the group by marks the fitted model already explains
            firstPassInl = inl.clone();
            boolean added = false;
            double[] pr = new double[2];
            // Adds marks whose predicted centre lands within 0.9 x size of the decoded centre
            // under the first fit.
            for (int i = 0; i < n; i++) if (valid[i] && !inl[i]) {
                if (TrackGeo.apply(camPose, TrackGeo.centreX(seed[i]), TrackGeo.centreY(seed[i]), pr)
                    && Math.hypot(pr[0] - TrackGeo.centreX(qr[i]), pr[1] - TrackGeo.centreY(qr[i]))
                    <= scale[i] * 0.9) {
                    inl[i] = true;
                    added = true;
                }
            }
            if (added) {
                inliers = 0;
                for (int i = 0; i < n; i++) if (inl[i]) inliers++;
                continue;
            }
        }
        break;
        }

        // One mark, or small residuals, apply only 0.7 of the correction; two or more group marks
        // with a residual over 0.4 sizes, or a bridged prior, apply all of it.
        double gain = 1.0;
        if (pose != null) {
            // Full correction only when bridged or when at least two marks show a large residual.
            double maxRes = 0;
            for (int i = 0; i < n; i++) if (inl[i])
                maxRes = Math.max(maxRes, Math.hypot(dx[i], dy[i]) / scale[i]);
            boolean stronglyTwo = inliers >= 2 && maxRes > 0.4;
            if (!bridged && !stronglyTwo) gain = DECODE_GAIN;
        }

        double[] blended = new double[9];
        if (gain < 1.0) {
            for (int i = 0; i < 9; i++) {
                // Blends each entry towards identity, so a shift of 10 px at gain 0.7 becomes 7
                // px.
                double u = i == 0 || i == 4 || i == 8 ? 1.0 : 0.0;
                blended[i] = u + (camPose[i] - u) * gain;
            }
            norm(blended, 0);
        } else System.arraycopy(camPose, 0, blended, 0, 9);

        double[] out = new double[9];
        // The correction acts in view space after the prior pose.
        if (pose != null) mul(blended, 0, seedPose, 0, out, 0);
        else System.arraycopy(blended, 0, out, 0, 9);
        norm(out, 0);

        // Re-anchor marks whose decoded quad still disagrees with the corrected pose.
        double[] inv = new double[9];
        // Re-anchoring needs two agreeing marks, a prior that was not bridged and the verify
        // window to have passed.
        if (inliers >= 2 && pose != null && !bridged && pushed >= verifyUntil
            && invertInto(out, inv) != null) {
            for (int i = 0; i < n; i++) if (valid[i]) {
                Mark mk = marks.get(i);
                double[] movedSeed = new double[8];
                if (!TrackGeo.applyQuad(out, mk.mq, movedSeed)) continue;
                double[] movedQr = new double[8];
                TrackGeo.alignQuad(movedSeed, obs.get(i), movedQr);
                // Residual corner distance after correction, in mark sizes.
                double move = TrackGeo.meanCornerDist(movedSeed, movedQr) / scale[i];
                // Below 0.12 sizes nothing moves; marks outside the group move only when at least
                // three marks agree.
                if (move <= 0.12 || (!inl[i] && inliers < 3)) continue;
                // Residuals over 0.35 sizes move the world quad fully onto the decoded corners;
                // smaller ones move it halfway.
                double blend = move > 0.35 ? 1.0 : 0.5;
                double[] nq = new double[8];
                double[] local = new double[2];
                boolean ok = true;
                for (int c = 0; c < 4 && ok; c++) {
                    if (!app(inv, 0, movedQr[2 * c], movedQr[2 * c + 1], local)) ok = false;
                    else {
                        nq[2 * c] = mk.mq[2 * c] + (local[0] - mk.mq[2 * c]) * blend;
                        nq[2 * c + 1] = mk.mq[2 * c + 1] + (local[1] - mk.mq[2 * c + 1]) * blend;
                    }
                }
                if (!ok) continue;
                reanchors++;
                // A new array replaces mq instead of being written in place, so snapshots already
                // handed out keep their corners.
                mk.mq = nq;
                mk.version++;
                // A mark outside the group that moved far three times in a row becomes a floater.
                if (!inl[i] && move > 0.35) {
                    if (++mk.decOut >= 3) mk.floater = true;
                } else mk.decOut = 0;
            }
        }
        return out;
    }

    /**
     * Fit an unseeded pose by escalating model degree; while no fit is accepted, drop
     * the mark with the largest normalised residual under a degree-1 fit and retry.
     */
    private double[] relocalise(double[][] seed, double[][] qr, double[] scale, boolean[] valid) {
        // Marks are dropped one at a time, so there are at most n + 1 rounds.
        int n = seed.length;
        boolean[] active = new boolean[n];
        for (int i = 0; i < n; i++) active[i] = valid[i];
        for (int drop = 0; drop <= n; drop++) {
            int activeN = 0;
            double scaleSum = 0;
            for (int i = 0; i < n; i++) if (active[i]) {
                activeN++;
                scaleSum += scale[i];
            }
            if (activeN == 0) return null;
            double meanScale = scaleSum / activeN;
            double[] cx = new double[activeN], cy = new double[activeN];
            for (int i = 0, j = 0; i < n; i++) if (active[i]) {
                cx[j] = TrackGeo.centreX(seed[i]);
                cy[j++] = TrackGeo.centreY(seed[i]);
            }
            double spread = activeN > 1
                ? TrackGeo.rmsRadius(cx, cy, activeN) / meanScale : 0.0;
            // Same degree table as correctPose without a prior; degree 0 is not tried here.
            int deg = activeN >= 5 && spread >= 4 ? 3
                : activeN >= 3 && spread >= 2.5 ? 2 : 1;
            int pn = activeN * 4;
            double[] sx = new double[pn], sy = new double[pn], ux = new double[pn], uy = new double[pn];
            int p = 0;
            for (int i = 0; i < n; i++) if (active[i])
                for (int c = 0; c < 4; c++) {
                    sx[p] = seed[i][2 * c];
                    sy[p] = seed[i][2 * c + 1];
                    ux[p] = qr[i][2 * c];
                    uy[p++] = qr[i][2 * c + 1];
                }
            double[] model;
            for (; deg >= 1; deg--) {
                model = TrackGeo.fitModel(deg, sx, sy, ux, uy, pn);
                if (model == null) continue;
                double err = 0;
                double[] q = new double[2];
                for (int j = 0; j < pn; j++) {
                    if (!TrackGeo.apply(model, sx[j], sy[j], q)) { model = null; break; }
                    err += (q[0] - ux[j]) * (q[0] - ux[j]) + (q[1] - uy[j]) * (q[1] - uy[j]);
                }
                // The first degree whose RMS corner error is at most 0.22 x mean size is returned.
                if (model != null && Math.sqrt(err / pn) <= 0.22 * meanScale) return model;
            }
            if (activeN == 1) return null;
            // Residuals for dropping a mark always come from a degree-1 fit, whatever degree was
            // tried.
            double[] voter = TrackGeo.fitModel(1, sx, sy, ux, uy, pn);
            if (voter == null) return null;
            int worst = -1;
            double worstRes = -1;
            for (int i = 0, k = 0; i < n; i++) if (active[i]) {
                double resid = 0;
                double[] q = new double[2];
                for (int c = 0; c < 4; c++, k++) {
                    TrackGeo.apply(voter, sx[k], sy[k], q);
                    resid += Math.hypot(q[0] - ux[k], q[1] - uy[k]);
                }
                // Sum of the four corner distances divided by the mark's size; the largest one is
                // removed.
                double normalised = resid / scale[i];
                if (normalised > worstRes) {
                    worstRes = normalised;
                    worst = i;
                }
            }
            if (worst < 0) return null;
            active[worst] = false;
        }
        return null;
    }

    /**
     * Inverse through the adjugate divided by the determinant; all inputs are read first, so out
     * may be m. Returns null when |det| <= 1e-18, otherwise out.
     */
    private static double[] invertInto(double[] m, double[] out) {
        double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5];
        double g = m[6], h = m[7], i = m[8];
        double c0 = e * i - f * h, c1 = -(d * i - f * g), c2 = d * h - e * g;
        double det = a * c0 + b * c1 + c * c2;
        if (Math.abs(det) <= 1e-18) return null;
        double id = 1.0 / det;
        out[0] = c0 * id;
        out[1] = -(b * i - c * h) * id;
        out[2] = (b * f - c * e) * id;
        out[3] = c1 * id;
        out[4] = (a * i - c * g) * id;
        out[5] = -(a * f - c * d) * id;
        out[6] = c2 * id;
        out[7] = -(a * h - b * g) * id;
        out[8] = (a * e - b * d) * id;
        return out;
    }

    /**
     * Shared by pendingFloat and makeRef; each uses it only within a single call.
     */
    private final double[] tmpInv = new double[9];

    // =====================================================================
    // patch selection and mark bookkeeping
    // =====================================================================

    private void updateMarkPatches(int k, int nfit, int w, int h) {
        // inlierPatch ends up set for patches the fit kept; publish reads it later to refresh mark
        // support.
        int s = slot(k);
        for (int i = 0; i < nPatch; i++) inlierPatch[i] = false;
        for (int f = 0; f < nfit; f++) if (fitter.inlierMask[f]) inlierPatch[fitIdx[f]] = true;
        for (int i = 0; i < nPatch; i++) {
            int mi = pMark[i];
            if (mi < 0 || !pOk[i]) continue;
            Mark mk = marks.get(mi);
            // A floater's patch is not judged; its residual against the fit moves the mark's quad
            // instead.
            if (mk.floater) {
                if (!app(fitH, 0, pCx[i], pCy[i], pt)) continue;
                pendingFloat(mk, pCx[i] + pDx[i] - pt[0], pCy[i] + pDy[i] - pt[1], k);
                continue;
            }
            if (inlierPatch[i]) {
                mk.outCount = 0;
                continue;
            }
            if (!app(fitH, 0, pCx[i], pCy[i], pt)) continue;
            double dx = pCx[i] + pDx[i] - pt[0], dy = pCy[i] + pDy[i] - pt[1];
            // Residuals under 1.5 px neither count against the mark nor reset its count.
            if (Math.hypot(dx, dy) < 1.5) continue;
            if (++mk.outCount >= FLOAT_OUT) {
                mk.floater = true;
                // version is bumped whenever a mark's quad or floater state changes.
                mk.version++;
                continue;
            }
        }
    }

    /** Shift a floating mark's quad by the residual motion its patch showed. */
    private void pendingFloat(Mark mk, double dx, double dy, int k) {
        // Builds the current pose as fitH * pose[k-1] because the slot's own pose is not written
        // until after this bookkeeping.
        int cp = slot(k - 1);
        if (!ePoseOk[cp]) return;
        mul(fitH, 0, ePose, cp * 9, tmpPose, 0);
        norm(tmpPose, 0);
        double[] inv = invertInto(tmpPose, tmpInv);
        if (inv == null) return;
        double[] dq = quadScratch;
        for (int c = 0; c < 4; c++) {
            double[] w2vProj = tmpPose;
            // Each corner is projected into the current view, shifted by the residual and mapped
            // back to world coordinates.
            if (!app(w2vProj, 0, mk.mq[2 * c], mk.mq[2 * c + 1], pt)) return;
            if (!app(inv, 0, pt[0] + dx, pt[1] + dy, pt)) return;
            dq[2 * c] = pt[0];
            dq[2 * c + 1] = pt[1];
        }
        // copy so holders of the older quad array are unaffected
        double[] nq = new double[8];
        System.arraycopy(dq, 0, nq, 0, 8);
        mk.mq = nq;
        mk.version++;
    }

    private final double[] tmpPose = new double[9];
    private final double[] quadScratch = new double[8];

    private static final int PS = 15; // matched patch size
    private static final int PV = 16; // reference template edge
    /**
     * The 30 px crop leaves room around the 16 px template for the warp applied when it is
     * resampled.
     */
    static final int REF_R = 30; // reference crop edge

    /** Capture a reference crop around (qx, qy) in the newest frame for a mark. */
    private void makeRef(Mark mk, double qx, double qy, int k) {
        // prevLuma and prevW/prevH hold the newest frame when onDecode calls this; k is a ring
        // slot.
        int w = prevW, h = prevH;
        // Crop top-left, e.g. qx = 100 gives round(85.5) = 86; crops that would leave the frame
        // are not captured.
        int q0x = (int) Math.round(qx - (REF_R - 1) * 0.5), q0y = (int) Math.round(qy - (REF_R - 1) * 0.5);
        if (q0x < 0 || q0y < 0 || q0x + REF_R > w || q0y + REF_R > h) return;
        if (prevLuma == null || !ePoseOk[k]) return;
        // skip flat references
        int cx = (int) Math.round(qx - PS * 0.5), cy = (int) Math.round(qy - PS * 0.5);
        // Low-texture spots are not captured, since a flat template cannot be located.
        if (TrackPatch.variance(prevLuma, w, h, cx, cy) < 60.0) return;
        // The crop buffer and pose array are allocated once per mark and overwritten on refresh.
        if (mk.ref == null) {
            mk.ref = new byte[REF_R * REF_R];
            mk.refPose = new double[9];
        }
        for (int r = 0; r < REF_R; r++)
            System.arraycopy(prevLuma, (q0y + r) * w + q0x, mk.ref, r * REF_R, REF_R);
        System.arraycopy(ePose, k * 9, mk.refPose, 0, 9);
        mk.refCx = qx;
        mk.refCy = qy;
        mk.refX0 = q0x;
        mk.refY0 = q0y;
        mk.refT = eT[k];
        mk.refFail = 0;
        // Stores the crop centre in world coordinates so anchorToRefs can project it; a pose that
        // cannot be inverted leaves the mark without a reference.
        double[] inv = invertInto(mk.refPose, tmpInv);
        if (inv != null && app(inv, 0, qx, qy, pt)) {
            mk.refQx = pt[0];
            mk.refQy = pt[1];
        } else mk.ref = null;
    }

    /**
     * Match warped reference templates (at most one per grid cell) in the current frame,
     * fit one correction homography to the matches and apply a damped share of it to
     * the pose of ring slot k.
     */
    private void anchorToRefs(int k, byte[] luma, int w, int h) {
        System.arraycopy(ePose, k * 9, rcPose, 0, 9);
        if (invertInto(rcPose, rcInv) == null) return;
        // Keeps projected references 14 px inside the frame.
        double margin = 0.5 * PV + 4 + 2;
        for (int i = 0; i < GX * GY; i++) {
            rCellBest[i] = -1;
            rCellDist[i] = 1e30;
        }
        double cw = w / (double) GX, chh = h / (double) GY;
        int nc = 0;
        for (int mi = 0; mi < marks.size() && nc < rCandX.length; mi++) {
            Mark mk = marks.get(mi);
            if (mk.ref == null || mk.floater) continue;
            if (!app(rcPose, 0, mk.refQx, mk.refQy, pt)) continue;
            if (pt[0] < margin || pt[1] < margin || pt[0] > w - margin || pt[1] > h - margin) continue;
            rCandX[nc] = pt[0];
            rCandY[nc] = pt[1];
            int gx2 = Math.min(GX - 1, (int) (pt[0] / cw)), gy2 = Math.min(GY - 1, (int) (pt[1] / chh));
            int cell = gy2 * GX + gx2;
            double ddx = pt[0] - (gx2 + 0.5) * cw, ddy = pt[1] - (gy2 + 0.5) * chh;
            double dd = ddx * ddx + ddy * ddy;
            if (dd < rCellDist[cell]) {
                rCellDist[cell] = dd;
                // Packs the mark and candidate indices into one int; candidate indices stay below
                // 512, so for example mark 3, candidate 7 gives 3079, which decodes as 3079 / 1024
                // = 3 and 3079 % 1024 = 7.
                rCellBest[cell] = mi * 1024 + nc; // (mark index, candidate index)
            }
            nc++;
        }
        refTotal = 0;
        int r = 0;
        double nf = 0.5 * Math.max(w, h);
        double fcx = 0.5 * (w - 1), fcy = 0.5 * (h - 1);
        for (int i = 0; i < GX * GY && r < NREF; i++) {
            if (rCellBest[i] < 0) continue;
            Mark mk = marks.get(rCellBest[i] / 1024);
            int ci = rCellBest[i] % 1024;
            double qx = rCandX[ci], qy = rCandY[ci];
            refTotal++;
            // Local affine of the current-to-capture mapping at the candidate.
            mul(mk.refPose, 0, rcInv, 0, rcH, 0);
            double u1 = rcH[6] * qx + rcH[7] * qy + rcH[8];
            if (u1 <= 1e-9) continue;
            double lx = (rcH[0] * qx + rcH[1] * qy + rcH[2]) / u1;
            double ly = (rcH[3] * qx + rcH[4] * qy + rcH[5]) / u1;
            // Jacobian of that projective map at the candidate, used as a local affine warp to
            // resample the crop.
            double axx = (rcH[0] - lx * rcH[6]) / u1, axy = (rcH[1] - lx * rcH[7]) / u1;
            double ayx = (rcH[3] - ly * rcH[6]) / u1, ayy = (rcH[4] - ly * rcH[7]) / u1;

            // Resample the crop into a PV x PV template (bilinear).
            boolean fu = true;
            double ph = 0.5 * (PV - 1);
            for (int py = 0; py < PV && fu; py++) for (int px = 0; px < PV; px++) {
                // Sample position in crop coordinates for template pixel (px, py), centred on the
                // crop centre.
                double ox = mk.refCx + axx * (px - ph) + axy * (py - ph) - mk.refX0;
                double oy = mk.refCy + ayx * (px - ph) + ayy * (py - ph) - mk.refY0;
                // Samples must leave room for the right and lower bilinear neighbours, so
                // coordinates stay below 29.
                if (ox < 0 || oy < 0 || ox >= REF_R - 1 || oy >= REF_R - 1) { fu = false; break; }
                int ix = (int) ox, iy = (int) oy;
                double sx2 = ox - ix, sy2 = oy - iy;
                int o = iy * REF_R + ix;
                double v = (mk.ref[o] & 0xff) * (1 - sx2) * (1 - sy2) + (mk.ref[o + 1] & 0xff) * sx2 * (1 - sy2)
                    + (mk.ref[o + REF_R] & 0xff) * (1 - sx2) * sy2 + (mk.ref[o + REF_R + 1] & 0xff) * sx2 * sy2;
                refTpl[py * PV + px] = (byte) (int) (v + 0.5);
            }
            if (!fu) continue;
            int sx = (int) Math.round(qx - PS * 0.5), sy = (int) Math.round(qy - PS * 0.5);
            // The template is searched within REF_RADIUS of its predicted position in the current
            // frame.
            boolean ok = matcher.matchT(refTpl, 0, PV, luma, w, h, sx, sy, REF_RADIUS);
            if (ok) {
                rX[r] = (qx - fcx) / nf;
                rY[r] = (qy - fcy) / nf;
                rU[r] = ((matcher.foundX + PS * 0.5) - fcx) / nf;
                rV[r] = ((matcher.foundY + PS * 0.5) - fcy) / nf;
                rMk[r] = mk;
                r++;
            } else if (++mk.refFail >= 8) {
                // drop it so a later decode can install a fresh reference
                mk.ref = null;
            }
        }
        refGood = r;
        // A correction needs at least three matched references.
        if (r < 3) return;
        if (!fitter.fit(rX, rY, rU, rV, r, THR_PX / nf, 3, false)) return;
        // references that keep disagreeing with the fit are dropped
        for (int i = 0; i < r; i++) {
            if (fitter.inlierMask[i]) {
                rMk[i].refFail = 0;
                continue;
            }
            // References outside the fit three times running are discarded.
            if (++rMk[i].refFail >= 3) rMk[i].ref = null;
        }
        double[] hl = fitter.h;
        tmpA[0] = 1 / nf;
        tmpA[1] = 0;
        tmpA[2] = -fcx / nf;
        tmpA[3] = 0;
        tmpA[4] = 1 / nf;
        tmpA[5] = -fcy / nf;
        tmpA[6] = 0;
        tmpA[7] = 0;
        tmpA[8] = 1;
        mul(hl, 0, tmpA, 0, tmpB, 0);
        tmpA[0] = nf;
        tmpA[1] = 0;
        tmpA[2] = fcx;
        tmpA[3] = 0;
        tmpA[4] = nf;
        tmpA[5] = fcy;
        tmpA[6] = 0;
        tmpA[7] = 0;
        tmpA[8] = 1;
        mul(tmpA, 0, tmpB, 0, rcH, 0);
        norm(rcH, 0);
        // sanity: the global correction must be near-identity
        if (app(rcH, 0, fcx, fcy, pt) && Math.hypot(pt[0] - fcx, pt[1] - fcy) > 6) return;
        for (int i = 0; i < 9; i++) {
            double idv = i == 0 || i == 4 || i == 8 ? 1.0 : 0.0;
            // Only a REF_ALPHA share is applied; at 0.4 a 5 px shift becomes 2 px.
            rcH[i] = idv + REF_ALPHA * (rcH[i] - idv);
        }
        norm(rcH, 0);
        // The damped correction is applied in view space after the current pose.
        mul(rcH, 0, ePose, k * 9, tmpB, 0);
        norm(tmpB, 0);
        System.arraycopy(tmpB, 0, ePose, k * 9, 9);
    }

    /**
     * Failed step: coast on the (damped) predicted step while the pose is known and the
     * failure is not repeated or caused by large predicted motion; otherwise lose the pose.
     */
    private void onStepBad(int k, int cp, int ck, double seed) {
        failCount++;
        // Errors widen the next search: errEma 1 becomes 2, then 3.5, up to 8.
        errEma = Math.min(8, errEma * 1.5 + 0.5);
        lastFailWhy = whyFlat > 0 ? 1 : 0;
        // Coasts when the previous pose is known and either hideLost is off or this is the first
        // failure with seed below FAST_FAIL_PX; with hideLost on, failCount 1 and seed 4 it
        // coasts, while seed 12 loses the pose.
        if (!(hideLost && (failCount > 1 || !(seed < FAST_FAIL_PX))) && ePoseOk[cp]) {
            // Repeated coasting shrinks the step by 0.8 each time it feeds lastStep back into the
            // prediction.
            double mu = failCount <= 1 ? 1.0 : 0.8;
            for (int i = 0; i < 9; i++) {
                double id = i == 0 || i == 4 || i == 8 ? 1.0 : 0.0;
                predH[i] = id + (predH[i] - id) * mu;
            }
            System.arraycopy(predH, 0, eStep, ck * 9, 9);
            eStepOk[ck] = true;
            System.arraycopy(predH, 0, lastStep, 0, 9);
            lastStepOk = true;
            // The damped step is chained into the pose just like a fitted one.
            mul(predH, 0, ePose, cp * 9, ePose, ck * 9);
            norm(ePose, ck * 9);
            ePoseOk[ck] = true;
            coasting = true;
            noteAdvance(eT[ck]);
        } else {
            // lost: no pose until a decode re-anchors
            ePoseOk[ck] = false;
            eStepOk[ck] = false;
            lastStepOk = false;
            lastGyroOk = false;
            // Zero keeps maskQuads closed until three posed frames follow a relock.
            framesSinceRelock = 0;
            coasting = false;
            for (int i = 0; i < 9; i++) predH[i] = 0;
        }
    }

    /** Reusable work buffers (allocated once). */
    private final boolean[] inlierPatch = new boolean[NP];
    private final double[] supX = new double[NP], supY = new double[NP];
    /**
     * Indices of marks visible in maskQuads.
     */
    private final int[] visIdx = new int[RING * 8];

    /** Project each mark's centre through the previous pose; keep those well inside the frame. */
    private int collectCandidates(int cp, int w, int h, boolean havePose) {
        // Candidates are mark centres projected through the previous frame's pose and kept at
        // least 14 px inside the frame.
        if (!havePose) return 0;
        int off = cp * 9;
        int nc = 0;
        for (int mi = 0; mi < marks.size() && nc < candX.length; mi++) {
            Mark mk = marks.get(mi);
            double mx = (mk.mq[0] + mk.mq[2] + mk.mq[4] + mk.mq[6]) * 0.25;
            double my = 0.25 * (mk.mq[1] + mk.mq[3] + mk.mq[5] + mk.mq[7]);
            if (!app(ePose, off, mx, my, pt)) continue;
            if (pt[0] < 14 || pt[1] < 14 || pt[0] > w - 14.0 || pt[1] > h - 14.0) continue;
            candX[nc] = pt[0];
            candY[nc] = pt[1];
            candMark[nc] = mi;
            nc++;
        }
        return nc;
    }

    /** Lower-quartile nearest-neighbour spacing of the candidates, or 0 if too few. */
    private double estimatePitch(int nc) {
        // Quadratic in the candidate count, which is capped at 512.
        if (nc < 4) return 0; // too sparse to estimate
        for (int i = 0; i < nc; i++) {
            double best = 1e30;
            for (int j = 0; j < nc; j++)
                if (j != i) {
                    double dx = candX[i] - candX[j], dy = candY[i] - candY[j], d = dx * dx + dy * dy;
                    if (d < best) best = d;
                }
            nnd[i] = Math.sqrt(best);
        }
        // partial selection sort up to the quartile index
        int want = Math.max(0, nc / 4);
        // Partial sort up to the quartile: with 10 candidates, want is 2 and the third-smallest
        // nearest-neighbour distance is returned.
        for (int i = 0; i <= want; i++) {
            int min = i;
            for (int j = i + 1; j < nc; j++) if (nnd[j] < nnd[min]) min = j;
            double tmp = nnd[i]; nnd[i] = nnd[min]; nnd[min] = tmp;
        }
        return nnd[want];
    }

    /**
     * Floating marks get their own patches; other marks get one patch per grid cell
     * (the candidate nearest the cell centre); empty cells are filled with textured
     * patches at the cell centre until TARGET patches exist.
     */
    private void selectPatches(int nc, int w, int h, int r) {
        // Patch positions are top-left corners in the previous frame.
        nPatch = 0;
        for (int i = 0; i < GX * GY; i++) {
            cellBest[i] = -1;
            cellDist[i] = 1e30;
        }
        double cw = w / (double) GX, chh = h / (double) GY;
        // Patches must stay the search radius plus 10 px away from every edge.
        int margin = r + 10;

        for (int i = 0; i < nc; i++) {
            if (marks.get(candMark[i]).floater) {
                // Floaters get patches only while fewer than 40 exist.
                if (nPatch < 40) addPatch(candX[i], candY[i], candMark[i], w, h, margin);
                continue;
            }
            // min keeps a candidate on the right or bottom edge in the last cell.
            int gx2 = Math.min(GX - 1, (int) (candX[i] / cw));
            int gy2 = Math.min(GY - 1, (int) (candY[i] / chh));
            int cell = gy2 * GX + gx2;
            double dx = candX[i] - (gx2 + 0.5) * cw, dy = candY[i] - (gy2 + 0.5) * chh;
            double d = dx * dx + dy * dy;
            if (d < cellDist[cell]) {
                cellDist[cell] = d;
                cellBest[cell] = i;
            }
        }
        for (int f = 0; f < GX * GY; f++) {
            int ci = cellBest[f];
            if (ci >= 0) addPatch(candX[ci], candY[ci], candMark[ci], w, h, margin);
        }
        // filler patches for cells without a mark candidate
        int target = TARGET;
        // Filler cells are added in row order until TARGET patches exist; with 14 mark patches, at
        // most 6 are added.
        for (int i = 0; i < GX * GY && nPatch < target; i++) {
            if (cellBest[i] >= 0) continue;
            double px = ((i % GX) + 0.5) * cw, py = ((i / GX) + 0.5) * chh;
            addPatch(px, py, -1, w, h, margin);
        }
    }

    /** Add a patch if interior, non-flat (filler only) and cap not exceeded. Returns true if added. */
    private boolean addPatch(double cx, double cy, int mark, int w, int h, int margin) {
        // The cap of NP patches protects the fixed-size per-patch arrays.
        if (nPatch >= NP) return false;
        double ccx = PS * 0.5, ccy = PS * 0.5;
        int sx = (int) Math.round(cx - ccx), sy = (int) Math.round(cy - ccy);
        if (sx < margin || sy < margin || sx + 16 + margin > w || sy + 16 + margin > h) return false;
        // Only filler patches are tested for texture; mark patches are kept even on flat spots.
        if (mark < 0 && TrackPatch.variance(prevLuma, w, h, sx, sy) < 60) return false;
        pTx[nPatch] = sx;
        pTy[nPatch] = sy;
        pMark[nPatch] = mark;
        nPatch++;
        return true;
    }

    // =====================================================================
    // publish
    // =====================================================================

    /** Global state from the newest pushed frame. */
    private int globalState() {
        if (pushed == 0) return LOST;
        int ck = slot(pushed - 1);
        if (!ePoseOk[ck]) return LOST;
        // Without patch tracking the pose counts as lost 450 ms after the last anchoring decode
        // when hideLost is set.
        if (!fast) return hideLost && eT[ck] - lastAnchorT > STALE_MS ? LOST : LOCKED;
        return coasting ? COASTING : LOCKED;
    }

    /** Time of the last anchoring decode, for the non-fast stale check. */
    private long lastAnchorT;

    /** Snapshot of the newest pose and marks. */
    static final class View {
        /**
         * Copy of the newest pose.
         */
        final double[] pose;
        final boolean poseOk;
        /**
         * Last fitted step as a frame-to-frame velocity, or identity when not tracking cleanly.
         */
        final double[] vel;
        /**
         * Between 0 and 1; how far ahead the last step may be applied.
         */
        final double aheadGain;
        final long tMs;
        final double dtMs;
        /**
         * Copy of the newest frame's matrix.
         */
        final float[] w2v;
        final int state;
        final MkSnap[] marks;
        final int total;

        View(double[] pose, boolean poseOk, double[] vel, double aheadGain, long tMs,
             double dtMs, float[] w2v, int state, MkSnap[] marks, int total) {
            this.pose = pose;
            this.poseOk = poseOk;
            this.vel = vel;
            this.aheadGain = aheadGain;
            this.tMs = tMs;
            this.dtMs = dtMs;
            this.w2v = w2v;
            this.state = state;
            this.marks = marks;
            this.total = total;
        }
    }

    /** Per-mark snapshot with its display state. */
    static final class MkSnap {
        final String key;
        /**
         * The Mark's own quad array; registered marks get a new array whenever their quad changes,
         * so this snapshot keeps its values.
         */
        final double[] mq;
        final long created;
        final int state;

        MkSnap(String key, double[] mq, long created, int state) {
            this.key = key;
            this.mq = mq;
            this.created = created;
            this.state = state;
        }
    }

    View publish(long now) {
        if (pushed == 0) {
            double[] id = {1, 0, 0, 0, 1, 0, 0, 0, 1};
            // With no frame pushed, an identity, not-ok view is returned.
            return new View(id, false, id.clone(), 0, now, dtMs,
                new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, LOST, new MkSnap[0], 0);
        }
        int ck = slot(pushed - 1);
        long t = eT[ck];
        boolean poseOk = ePoseOk[ck];
        int g = globalState();
        double[] pose = new double[9], vel = new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
        System.arraycopy(ePose, ck * 9, pose, 0, 9);
        float[] w2v = new float[9];
        System.arraycopy(eW2v, ck * 9, w2v, 0, 9);

        // Velocity is the last step; the lead gain drops when the two newest steps
        // move the frame centre in different directions.
        double aheadGain = 0;
        // Velocity is published only after a fitted, non-coasted step with a pose.
        if (fast && lastStepOk && !coasting && poseOk) {
            System.arraycopy(lastStep, 0, vel, 0, 9);
            aheadGain = 1;
            if (prevStep2Ok) {
                double cx = 0.5 * prevW, cy = 0.5 * prevH;
                double[] p1 = new double[2], p2 = new double[2];
                if (app(lastStep, 0, cx, cy, p1) && app(prevStep2, 0, cx, cy, p2)) {
                    double ax = p1[0] - cx, ay = p1[1] - cy;
                    double bx = p2[0] - cx, by = p2[1] - cy;
                    double am = ax * ax + ay * ay, bm = bx * bx + by * by;
                    // Dot product of the two centre shifts over the larger squared length: two
                    // shifts of (4, 0) give 1, (4, 0) and (2, 0) give 8 / 16 = 0.5, and opposite
                    // shifts give 0.
                    aheadGain = clamp01((ax * bx + ay * by) / Math.max(0.25, Math.max(am, bm)));
                }
            }
        }

        ArrayList<MkSnap> snaps = new ArrayList<>(marks.size());
        // Squared support radius: 0.3 of the larger frame side, e.g. 192 px for 640 wide.
        double supR = 0.3 * Math.max(prevW, prevH);
        supR *= supR;
        if (fast && poseOk && patchGoodLast > 0 && failCount == 0) {
            // marks near an inlier patch of the last step count as supported now
            int np2 = 0;
            for (int i = 0; i < nPatch; i++) if (inlierPatch[i]) {
                supX[np2] = pCx[i] + pDx[i];
                supY[np2++] = pCy[i] + pDy[i];
            }
            for (int mi = 0; mi < marks.size(); mi++) {
                Mark mk = marks.get(mi);
                double mx = (mk.mq[0] + mk.mq[2] + mk.mq[4] + mk.mq[6]) * 0.25;
                double my = (mk.mq[1] + mk.mq[3] + mk.mq[5] + mk.mq[7]) * 0.25;
                if (!app(pose, 0, mx, my, pt)) continue;
                for (int s = 0; s < np2; s++) {
                    double dx = pt[0] - supX[s], dy = pt[1] - supY[s];
                    if (dx * dx + dy * dy <= supR) {
                        // publish itself refreshes supportT, so the display state depends on it
                        // being called.
                        mk.supportT = t;
                        break;
                    }
                }
            }
        }
        for (int mi = 0; mi < marks.size(); mi++) {
            Mark mk = marks.get(mi);
            int st;
            // Without a pose every mark shows LOST when hideLost is set, otherwise LOCKED.
            if (!poseOk || g == LOST) st = hideLost ? LOST : LOCKED;
            else if (!hideLost) st = LOCKED;
            else {
                long age = t - mk.supportT;
                if (fast) st = age <= LOCK_MS ? (coasting ? COASTING : LOCKED)
                    : age <= LOCK_MS + COAST_MS ? COASTING : LOST;
                else st = LOCKED;
            }
            snaps.add(new MkSnap(mk.key, mk.mq, mk.created, st));
        }
        return new View(pose, poseOk, vel, aheadGain, t, dtMs, w2v, g,
            snaps.toArray(new MkSnap[0]), marks.size());
    }

    // =====================================================================
    // auto-mask feed
    // =====================================================================

    /** Inlier count of the last good step. */
    private int patchGoodLast;

    /**
     * Pose rate over windows of at least 1000 ms, rounded to a whole number.
     */
    private void noteAdvance(long now) {
        poseCount++;
        if (poseWinStart == 0) poseWinStart = now;
        if (now - poseWinStart >= 1000) {
            posesPerSec = (int) Math.round(poseCount * 1000f / (now - poseWinStart));
            poseCount = 0;
            poseWinStart = now;
        }
    }

    /**
     * Fill {@code out8} with up to {@code max} projected quads of the marks to mask in
     * the newest frame of size w x h and return their count. Nothing is masked unless
     * the newest pose is cleanly locked. The visible mark with the oldest read that
     * sits well inside the frame is left open so it can be decoded again.
     */
    int maskQuads(double[] out8, int max, int w, int h) {
        // Each early return leaves every mark open for decoding when tracking is not clean or
        // recently re-established.
        if (pushed == 0) return 0;
        if (!fast) return 0;
        if (pushed < verifyUntil) return 0;
        if (failCount != 0 || coasting) return 0;
        int ck = slot(pushed - 1);
        if (!ePoseOk[ck]) return 0;
        if (framesSinceRelock < 3 || pushed < 4) return 0;
        long now = eT[ck];
        double[] q = new double[8];
        int candN = 0, stalest = -1;
        long oldestReadT = Long.MAX_VALUE;
        for (int mi = 0; mi < marks.size() && candN < visIdx.length; mi++) {
            Mark mk = marks.get(mi);
            // Only marks supported within the last 500 ms and not floating are masked.
            if (now - mk.supportT > LOCK_MS || mk.floater) continue; // floaters never mask
            // ePose2 returns a shared buffer overwritten on each call.
            double[] ps = ePose2(ck);
            if (!TrackGeo.applyQuad(ps, mk.mq, q)) continue;
            double mx = TrackGeo.centreX(q), my = TrackGeo.centreY(q);
            if (mx < 0 || my < 0 || mx > w || my > h) continue;
            visIdx[candN++] = mi;
            // A mark may be left open only if its centre is inset by 0.6 of its size, e.g. 24 px
            // for a 40 px quad, and it was not left open in the last 150 ms; this rotates the open
            // mark between calls.
            double inset = MASK_MARGIN * TrackGeo.size(q);
            if (mx > inset && my > inset && mx < w - inset && my < h - inset
                && now - mk.tryT >= 150 && mk.readT < oldestReadT) {
                oldestReadT = mk.readT;
                stalest = mi;
            }
        }
        if (stalest >= 0) marks.get(stalest).tryT = now;
        int n = 0;
        // out8 must hold 8 x max values; marks beyond max are left unmasked.
        for (int i = 0; i < candN && n < max; i++) {
            int mi = visIdx[i];
            if (mi == stalest) continue; // left open for a read
            Mark mk = marks.get(mi);
            TrackGeo.applyQuad(ePose2(ck), mk.mq, q);
            System.arraycopy(q, 0, out8, n * 8, 8);
            n++;
        }
        return n;
    }

    private final double[] poseTmp = new double[9];

    /**
     * Copies the slot's pose into a shared scratch buffer so callers can pass it without an
     * offset.
     */
    private double[] ePose2(int ck) {
        System.arraycopy(ePose, ck * 9, poseTmp, 0, 9);
        return poseTmp;
    }

    // =====================================================================
    // debug line
    // =====================================================================

    String debugText() {
        String state = globalState() == LOST ? "LOST" : globalState() == COASTING ? "COAST" : "LOCK";
        // Gyro column: "-" without a gyro, otherwise its on, off or calibrating state.
        String gy = gyro == null ? "-" : gyro.state() == GyroPredict.ON ? "on"
            : gyro.state() == GyroPredict.OFF ? "off" : "cal";
        int fl = 0;
        for (Mark mk : marks) {
            if (mk.floater) fl++;
        }
        return String.format(Locale.US,
            "trk %.2fms %dpose/s patch %d/%d r%d %s dec %.1f/s marks %d gyro %s fl %d reanch %d ref %d/%d",
            msEma, posesPerSec, patchGood, patchTotal, (int) rUsed, state, decodesPerSec,
            marks.size(), gy, fl, reanchors, refGood, refTotal);
    }

    /**
     * Clamps to [0, 1].
     */
    private static double clamp01(double v) {
        return v < 0 ? 0 : v > 1 ? 1 : v;
    }

    /** Tracked mark; mq is its quad in world coordinates. */
    private static final class Mark {
        String key;
        long created;
        /**
         * Filled in before registration and replaced, not edited, afterwards.
         */
        double[] mq = new double[8];
        long readT;                  // time of the last QR read
        long supportT;               // time of the last tracking or decode support
        long tryT = -1_000_000;      // last time the mark was left unmasked for a read
        byte[] ref;                  // REF_R x REF_R reference crop
        double[] refPose;            // world->view pose at capture
        double refCx, refCy;         // crop centre in the capture frame
        int refX0, refY0;            // crop top-left in the capture frame
        double refQx, refQy;         // crop centre in world coordinates
        /**
         * Frame time of the capture, compared against REF_REFRESH_MS.
         */
        long refT;
        /**
         * Consecutive failures, counted separately for failed matches (limit 8) and fit outliers
         * (limit 3).
         */
        int refFail;
        /**
         * A floater is kept out of the fit, references, masking and carried observations; its quad
         * follows its own residual motion.
         */
        boolean floater;
        /**
         * outCount counts outlier patch steps and decOut counts large decode disagreements; each
         * limit turns the mark into a floater.
         */
        int version, outCount, decOut;
    }

    // patch match failure tallies by reason
    private int whyBorder, whyFlat, whyPoor, whyUnique;
}
