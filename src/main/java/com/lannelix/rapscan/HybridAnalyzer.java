/*
 * Turns camera frames into barcode reads: each frame gets a sequence number, may feed a motion
 * estimate and a tracker, and then has its luma plane routed to one of three decode paths on a
 * pool of single-thread workers. Fast EAN mode (fastStep) or the pipelined mode (pipelineStep)
 * copy the plane into a pooled buffer that several jobs share through a reference count. Otherwise
 * one idle worker decodes a private copy of the whole frame or a crop. ML Kit can also run, on
 * every frame as a media image or on every n-th frame as a copied NV21 image. All results are
 * mapped into view coordinates and posted to the Listener on the main executor. Workers are
 * claimed by compare-and-set on their busy flag and freed by the job's finally block, or by the
 * submitter when submission fails.
 */
package com.lannelix.rapscan;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.Image;
import android.os.SystemClock;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.lannelix.decoder.LumaImage;
import com.lannelix.decoder.Options;
import com.lannelix.decoder.RapDecoder;
import com.lannelix.decoder.Result;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * CameraX analyzer that decodes the luma plane on a pool of RapDecoder workers (whole frame,
 * plan crops, EAN tile sweeps and a bounded fast EAN mode) and optionally with ML Kit.
 */
public final class HybridAnalyzer implements ImageAnalysis.Analyzer {
    /**
     * Receives decoded codes whose corners are already in view coordinates, the view-space quads
     * of symbols that were found but not decoded, and the sequence number of the frame they came
     * from. ML Kit results always arrive with an empty unread list.
     */
    public interface Listener {
        /** Called on the main executor. The unread list may be empty. */
        void onCodes(List<Code> codes, List<float[]> unreadView, int frameSeq);
    }

    /** Called on the main executor; viewDxDy is null when no estimate was made. */
    public interface MotionListener {
        /**
         * frameSeq is the number analyze gave the frame the estimate was computed for.
         */
        void onMotion(int frameSeq, float[] viewDxDy);
    }

    /** Called on the main executor with the unread 1D quads in buffer pixels and the buffer size. */
    public interface UnreadBufferListener {
        /**
         * The quads are 1D bars only, in full-buffer pixels after undoing any crop offset or
         * downscale, plus the tile-sweep candidates of the frame; bufW and bufH are the full frame
         * size, not the decoded size.
         */
        void onUnreadBuffer(List<float[]> unreadViewCorners, int bufW, int bufH);
    }

    /** Reusable whole-frame buffer, shared by the jobs of one frame through a reference count. */
    private static final class FrameBuf {
        /**
         * Grown when a frame needs more than stride times height bytes and never shrunk, so a
         * pooled buffer is reused across frames of equal size.
         */
        byte[] data;
        final AtomicInteger refs = new AtomicInteger();
    }

    /**
     * One decoding lane with its own executor thread. busy is the claim token: the camera thread
     * sets it with compareAndSet, and the job clears it when it finishes (or the submitter clears
     * it when queuing fails). The extra decoders are built on first use, each from its own copy of
     * the worker's options, so budget changes for one decoder do not touch another.
     */
    private static final class Worker {
        final ExecutorService exec = Executors.newSingleThreadExecutor();
        final AtomicBoolean busy = new AtomicBoolean(false);
        final RapDecoder decoder;
        final Options opts;
        RapDecoder cropDecoder;
        Options cropOpts;
        byte[] luma;        // reused per-worker luma copy / crop buffer
        HiRes.Scratch scratch; // crop/downscale buffers
        RapDecoder eanDecoder; // EAN-only decoder for tiles and fast mode
        Options eanOpts;
        RapDecoder rescueDecoder; // decoder for the 1D rescue pass
        Worker(RapDecoder d, Options o) { decoder = d; opts = o; }
        RapDecoder cropDecoder() {
            // The crop decoder gets its own Options copy, so a budget written into cropOpts for a
            // crop job leaves the whole-frame options unchanged.
            if (cropDecoder == null) { cropOpts = copyOf(opts); cropDecoder = new RapDecoder(cropOpts); }
            return cropDecoder;
        }
        /**
         * Returns null while no EAN formats were requested. The decoder is built once, so a later
         * call ignores the set it is given. tryHarder, a budget of HiRes.EAN_BUDGET_MS and at most
         * two codes are only starting values: tile and fast jobs write eanOpts.timeBudgetMs and
         * maxCodes before each decode.
         */
        RapDecoder eanDecoder(Set<String> eanFormats) {
            if (eanDecoder == null && eanFormats != null && !eanFormats.isEmpty()) {
                eanOpts = copyOf(opts);
                eanOpts.formats = new HashSet<>(eanFormats);
                eanOpts.tryHarder = true;
                eanOpts.timeBudgetMs = HiRes.EAN_BUDGET_MS;
                eanOpts.weak1D = false;
                eanOpts.maxCodes = 2;
                eanDecoder = new RapDecoder(eanOpts);
            }
            return eanDecoder;
        }
        /**
         * The rescue pass decodes one small crop around an unread bar, so maxCodes is clamped into
         * 1..4. For example, 10 becomes 4 and 0 becomes 1.
         */
        RapDecoder rescueDecoder() {
            if (rescueDecoder == null) {
                Options o = copyOf(opts);
                o.tryHarder = true;
                o.timeBudgetMs = Rescue1D.BUDGET_MS;
                o.weak1D = false;
                o.maxCodes = Math.max(1, Math.min(o.maxCodes, 4));
                rescueDecoder = new RapDecoder(o);
            }
            return rescueDecoder;
        }
    }

    /**
     * May be null. In that case every ML Kit step is skipped, and a frame that finds no free
     * worker is simply dropped.
     */
    private final BarcodeScanner mlkit;
    private final Executor mainExecutor;
    private final Listener listener;
    /**
     * Null when the analyzer was built without decoder options. Then analyzePlane does nothing and
     * analyze can only use ML Kit.
     */
    private final Worker[] workers;
    /**
     * A private copy of the matrix from updateTransform. analyze returns early while it is null.
     */
    private volatile Matrix sensorToTarget;
    private volatile boolean closed, paused, wantUnread = true;
    /**
     * Guards the copied-NV21 ML Kit path. It is set before process() and cleared in the completion
     * listener, so mlBuf is not refilled while ML Kit may still be reading it.
     */
    private final AtomicBoolean mlBusy = new AtomicBoolean(false);
    private volatile int mlEvery = 1;
    /**
     * A single NV21 buffer reused for every copied ML Kit frame. Its chroma half is filled once,
     * when it is allocated.
     */
    private byte[] mlBuf;
    private final HiRes.Scratch mlScratch = new HiRes.Scratch();
    /**
     * Start index for the round-robin search in takeIdleWorker, so that single jobs spread across
     * the workers instead of always landing on the first idle one.
     */
    private int rotor;

    private volatile ScanPlan plan;
    private volatile boolean rescueOn;
    /**
     * Scratch output of ScanPlan.next, refilled for each frame. The submit paths read its budget,
     * escalation, crop and follow flags right after the call.
     */
    private final ScanPlan.Step step = new ScanPlan.Step();
    /**
     * Decides per decode whether the 1D rescue pass runs. setRescue1D resets it, and DecodeJob
     * feeds it on worker threads.
     */
    private final Rescue1D rescueGate = new Rescue1D();
    /**
     * Tile layout and visiting order for EAN sweeps. The camera thread lays it out, and tile jobs
     * report visits, hits and candidates back to it.
     */
    private final TileSweep sweep = new TileSweep();
    private volatile FrameSaver saver;
    private volatile UnreadBufferListener unreadBufferListener;

    private volatile int viewW, viewH;
    private volatile boolean eanThenWhole;
    private final Set<String> eanFormats;
    /**
     * True when options exist and either have no format filter or list at least one format outside
     * the EAN subset; false when options are null. It decides whether fast mode schedules an
     * all-formats decode.
     */
    private final boolean otherFormats; // whether non-EAN formats were requested

    // Results of fastStep / pipelineStep.
    private static final int PIPE_NO = 0, PIPE_OK = 1, PIPE_DROP = 2;
    /**
     * Caps the tracker mask at this many quads per frame; maskW and maskB hold eight coordinates
     * per quad.
     */
    private static final int MAX_MASK = 200;
    /**
     * Incremented once per analyzed frame, so the first frame gets 1. Jobs carry it back to the
     * listeners to tag their results.
     */
    private volatile int frameSeq;
    private volatile String timingLine = "";

    /**
     * Two buffers let at most two pipelined frames be in flight. A third frame that finds both
     * still referenced is refused by submitPipeline.
     */
    private final FrameBuf[] pool = {new FrameBuf(), new FrameBuf()};

    /**
     * Each decoder must own its options because jobs write budgets, formats and maxCodes into
     * them. The copy gets its own formats set, and any Options field not copied here keeps its
     * default.
     */
    private static Options copyOf(Options o) {
        Options c = new Options();
        c.formats = o.formats == null ? null : new HashSet<>(o.formats);
        c.tryHarder = o.tryHarder;
        c.maxCodes = o.maxCodes;
        c.timeBudgetMs = o.timeBudgetMs;
        c.weak1D = o.weak1D;
        c.eanService = o.eanService;
        return c;
    }

    /**
     * eanFormats is the EAN part of the requested formats, and otherFormats tells whether anything
     * else was asked for. Each worker gets a decoder over its own copy of the options.
     */
    public HybridAnalyzer(Options options, BarcodeScanner mlkit, Executor mainExecutor, Listener listener) {
        this.mlkit = mlkit;
        this.mainExecutor = mainExecutor;
        this.listener = listener;
        this.eanFormats = options == null ? new HashSet<String>() : HiRes.eanSubset(options.formats);
        boolean other = options != null;
        if (options != null && options.formats != null && !options.formats.isEmpty()) {
            other = false;
            for (String f : options.formats) if (!eanFormats.contains(f)) { other = true; break; }
        }
        this.otherFormats = other;
        if (options != null) {
            // Leaves two cores for the camera and UI and clamps the result to 1..5. For example, 8
            // cores give min(5, 6) = 5 workers, 4 cores give 2, and 2 cores give max(1, 0) = 1.
            int n = Math.max(1, Math.min(5, Runtime.getRuntime().availableProcessors() - 2));
            workers = new Worker[n];
            for (int i = 0; i < n; i++) {
                Options o = copyOf(options);
                workers[i] = new Worker(new RapDecoder(o), o);
            }
        } else workers = null;
    }

    public void setUnreadBufferListener(UnreadBufferListener l) { unreadBufferListener = l; }
    /** Current scan plan; null disables the fast and pipelined paths. */
    public void setPlan(ScanPlan p) { plan = p; }
    /** Enables the 1D rescue pass on unread bars (gated by Rescue1D). */
    public void setRescue1D(boolean on) { rescueOn = on; rescueGate.reset(); }
    /** on: sweep EAN tiles before the whole frame; thenWhole: keep decoding after the first hit. */
    public void setEanFirst(boolean on, boolean thenWhole) { eanFirst = on; eanThenWhole = thenWhole; }
    /**
     * Read in pipelineStep together with a non-empty EAN subset to decide whether the pipelined
     * path sweeps tiles first.
     */
    private volatile boolean eanFirst;
    /** The scan-view pixel extent, for mapping the visible preview rect into buffer pixels. */
    public void setViewSize(int w, int h) { viewW = w; viewH = h; }
    /** Fast EAN mode; with stopOnFirst the analyzer pauses after the first strong read. */
    private volatile boolean fastOn, fastStop;
    /**
     * Zero means no scan start was given; the first-frame and first-read times measured from scan
     * start stay unset until it is.
     */
    private volatile long scanStartMs;            // uptime stamp of scan start
    /**
     * fastFrames counts frames that got fast jobs, fastDropped counts frames that found no free
     * buffer or worker, and fastTileJobs counts native-tile jobs handed out.
     */
    private volatile int fastFrames, fastDropped, fastTileJobs;
    /**
     * firstFrameNs of zero means unset. It is stamped by the first fast or pipelined frame, and
     * firstReadMs is measured from it when the first code is delivered.
     */
    private volatile long firstFrameNs, firstReadMs = -1;
    private volatile long fastFirstFrameMs = -1, fastFirstReadMs = -1;
    private volatile String fastFirstJob = "";
    /**
     * Per-job durations from the latest fast frame; -1 means not measured yet, and fastText prints
     * it as "-".
     */
    private volatile long fastAimMs = -1, fastEanMs = -1, fastAllMs = -1, fastTileMs = -1;
    private volatile float[] aimView;               // view-space aim rect
    private volatile boolean timingOn;
    private volatile long timingAt;
    private volatile String hitText = "";
    private volatile int lastW, lastH, lastRotation;
    private final ArrayList<String> timingRing = new ArrayList<>();

    public void setFastEan(boolean on, boolean stopOnFirst) {
        fastOn = on;
        fastStop = on && stopOnFirst;
    }

    public void setAimView(RectF view) {
        // Stored as a fresh array, so later changes to the caller's RectF do not move the aim
        // rect. fastStep reads it once per frame.
        aimView = view == null ? null : new float[]{view.left, view.top, view.right, view.bottom};
    }

    public void setScanStart(long uptimeMs) { scanStartMs = uptimeMs; }

    public long firstReadFromStartMs() { return fastFirstReadMs; }

    /**
     * The "all" column reads "off" when only EAN formats were requested. The tile column appears
     * only after at least one native-tile job was handed out.
     */
    public String fastText() {
        return String.format(Locale.US,
                "decode aim %s | ean %s | all %s%s | frames %d (+%d dropped) | 1st frame %s | 1st read %s%s",
                msText(fastAimMs), msText(fastEanMs), otherFormats ? msText(fastAllMs) : "off",
                fastTileJobs > 0 ? " | tile " + msText(fastTileMs) + " x" + fastTileJobs : "",
                fastFrames, fastDropped, msText(fastFirstFrameMs),
                msText(fastFirstReadMs), fastFirstJob.isEmpty() ? "" : " (" + fastFirstJob + ")");
    }

    private static String msText(long ms) { return ms < 0 ? "-" : ms + " ms"; }

    public String hitText() { return hitText; }

    public void setTimingOn(boolean on) { timingOn = on; }

    public void setSaver(FrameSaver s) { saver = s; }

    public String lastFrameText() {
        return lastW > 0 ? lastW + "x" + lastH + " (rotation " + lastRotation + ")" : "none yet";
    }

    public ArrayList<String> recentTimings() {
        // Returns a copy made under the lock, so the caller can iterate while workers keep
        // appending; it holds at most five lines.
        synchronized (timingRing) { return new ArrayList<>(timingRing); }
    }

    public String timingText() { return timingLine; }

    /** Decodes the bundled warm-up frames on every idle worker; the first worker runs the most rounds. */
    public void warmUp() {
        if (workers == null || closed) return;
        final Set<String> ef = eanFormats;
        boolean first = true;
        for (final Worker wk : workers) {
            if (wk.busy.compareAndSet(false, true)) {
                try {
                    final boolean heavy = first;
                    wk.exec.execute(new Runnable() { @Override public void run() {
                        // The warm-up temporarily changes the budget in the worker's shared
                        // options, so it saves the value here and restores it in the finally
                        // block.
                        int savedBudget = wk.opts.timeBudgetMs;
                        RapDecoder ean = null;
                        try {
                            LumaImage frame = new LumaImage(WarmUp.warmFrame(), 1280, 960, 1280);
                            LumaImage sharp = new LumaImage(WarmUp.warmFrameSharp(), 1280, 960, 1280);
                            long start = System.nanoTime();
                            // The heavy worker runs up to 12 rounds at a 90 ms budget, and the
                            // others run a single round at their normal budget. The loop also
                            // stops after 300 ms of wall time or when the analyzer closes.
                            int rounds = heavy ? 12 : 1;
                            wk.opts.timeBudgetMs = heavy ? 90 : savedBudget;
                            ean = wk.eanDecoder(ef);
                            // Only when the worker has an EAN decoder; the finally block sets its
                            // budget back to the standard EAN value.
                            if (ean != null && wk.eanOpts != null) wk.eanOpts.timeBudgetMs = heavy ? 90 : HiRes.EAN_BUDGET_MS;
                            for (int i = 0; i < rounds && !closed && System.nanoTime() - start < 300_000_000L; i++) {
                                wk.decoder.decode(frame);
                                if (ean != null) {
                                    ean.reset();
                                    // The EAN decoder alternates between the sharp frame (even
                                    // rounds) and the regular frame (odd rounds).
                                    ean.decode(i % 2 == 0 ? sharp : frame);
                                }
                            }
                        } catch (RuntimeException ignored) {
                        } finally {
                            // The decoders are reset and the budgets restored before busy is
                            // cleared, so the first real job finds the decoders in their normal
                            // state.
                            try {
                                wk.opts.timeBudgetMs = savedBudget;
                                if (wk.eanOpts != null) wk.eanOpts.timeBudgetMs = HiRes.EAN_BUDGET_MS;
                                wk.decoder.reset();
                                if (ean != null) ean.reset();
                            } catch (RuntimeException ignored) { }
                            wk.busy.set(false);
                        }
                    } });
                } catch (RuntimeException e) {
                    // execute threw, for example after close shut the executor down, so no task
                    // will clear the claim; it is released here instead.
                    wk.busy.set(false);
                }
            }
            // Cleared after the first worker whether it was claimed or not, so a busy workers[0]
            // means no worker runs the heavy rounds.
            first = false;
        }
    }

    /** With more than 1, ML Kit only sees every n-th frame, as a copied NV21 image. */
    public void setMlKitEvery(int every) { mlEvery = Math.max(1, every); }

    public void setPaused(boolean p) { paused = p; }
    /** Whether unread quads are delivered along with the codes. */
    public void setWantUnread(boolean w) { wantUnread = w; }
    /** Consecutive-frame motion estimates, posted to the main executor. */
    public void setMotionListener(MotionListener l) { motionListener = l; motionReset = true; }
    /** Feeds every frame's downscaled luma to the tracker. */
    public void setFrameTracker(Tracker t, double focalPxPerSize) { focalRatio = focalPxPerSize; frameTracker = t; trackReset = true; }
    /** Drops the previous thumbnail so the next estimate starts fresh. */
    public void resetMotion() { motionReset = true; }
    /** The last analyzed frame's sequence number. */
    public int currentSeq() { return frameSeq; }

    /**
     * closed is set first so queued and running jobs see it and return early. shutdown still runs
     * the queued tasks, so their finally blocks clear the busy flags and release frame references.
     */
    public void close() {
        closed = true;
        if (workers != null) for (Worker w : workers) try { w.exec.shutdown(); } catch (Exception ignored) { }
    }

    /** null -> no analysis. */
    @Override
    public void updateTransform(Matrix m) { sensorToTarget = (m == null) ? null : new Matrix(m); }

    /**
     * With view-referenced coordinates, CameraX passes updateTransform a sensor-to-view matrix,
     * which analyze chains after the inverted sensor-to-buffer transform.
     */
    @Override
    public int getTargetCoordinateSystem() { return ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED; }

    /**
     * Scans the workers starting at rotor and claims the first idle one. For example, with 3
     * workers, rotor 1, worker 1 busy and worker 2 idle, it claims worker 2 and sets rotor to 0.
     * Returns null when every worker is busy.
     */
    private Worker takeIdleWorker() {
        final int n = workers.length;
        for (int i = 0; i < n; i++) {
            int w = (rotor + i) % n;
            if (workers[w].busy.compareAndSet(false, true)) { rotor = (w + 1) % n; return workers[w]; }
        }
        return null;
    }

    /** All idle workers, claimed up-front (the caller decides how many get work). */
    private ArrayList<Worker> takeIdleWorkers() {
        ArrayList<Worker> out = new ArrayList<>();
        for (Worker w : workers) if (w.busy.compareAndSet(false, true)) out.add(w);
        return out;
    }

    /**
     * Copies the frame into a pooled buffer and splits it across the idle workers: EAN tile jobs
     * (when tileFirst) and one whole-frame decode. The analysis callback never waits for any of it.
     *
     * @return false when no buffer or worker was free or no job could be submitted.
     */
    private boolean submitPipeline(ByteBuffer buf, int remaining, int stride,
                                   int amW, int amH, int seq, Matrix bufferToViewBase, boolean tileFirst) {
        FrameBuf fb = null;
        // A buffer still referenced by a running job cannot be overwritten, so with both buffers
        // in use the frame is refused.
        for (FrameBuf p : pool) if (p.refs.get() == 0) { fb = p; break; }
        if (fb == null) return false;
        ArrayList<Worker> claimed = takeIdleWorkers();
        if (claimed.isEmpty()) return false;
        boolean submitted = false;
        try {
            // copy the luma rows (the plane is only valid for this callback)
            long t = System.nanoTime();
            // Copies min(remaining, stride times height) bytes, because the plane's last row may
            // end right after its width bytes. The caller has already checked that at least (amH -
            // 1) * stride + amW bytes exist.
            int size = stride * amH;
            if (fb.data == null || fb.data.length < size) fb.data = new byte[size];
            buf.get(fb.data, 0, Math.min(remaining, size));
            long copyNs = System.nanoTime() - t;
            FrameSaver s = saver;
            // Every copied frame is offered with the hit flag false; a frame that later yields a
            // code is offered again through Frame.saveHit.
            if (s != null) s.offer(fb.data, stride, amW, amH, lastRotation, false);

            // visible part of the buffer, for the tile layout
            int vW = viewW, vH = viewH;
            int[] cropBuf = null;
            // Maps the whole view back through the inverted buffer-to-view matrix to find the part
            // of the buffer that is visible. The tile layout is then limited to it. cropBuf stays
            // null when the view size is unknown or the matrix cannot be inverted.
            if (vW > 0 && vH > 0) {
                Matrix inv = new Matrix();
                if (bufferToViewBase.invert(inv)) {
                    RectF cv = new RectF(0, 0, vW, vH);
                    inv.mapRect(cv);
                    cropBuf = HiRes.clampRect(cv.left, cv.top, cv.right, cv.bottom, amW, amH);
                }
            }

            Frame frame = new Frame(fb, amW, amH, stride, seq, new Matrix(bufferToViewBase), copyNs);
            frame.budgetMs = step.budgetMs;
            frame.escalated = step.escalated;
            // With stopOnHit, jobs of this frame skip their remaining work once any job has read a
            // code; eanThenWhole keeps them running.
            frame.stopOnHit = !eanThenWhole; // still-review may keep scanning after the first hit
            int splits = claimed.size();
            int tileWorkers = 0;
            if (tileFirst) {
                sweep.layout(amW, amH, cropBuf);
                int[] order = new int[Math.max(1, sweep.count())];
                frame.tiles = sweep.orderedTiles(seq, order);
                frame.tileIndex = order;
                frame.tileCount = frame.tiles.length;
                if (frame.tileCount > 0) {
                    // With two or more claimed workers, one is kept for the whole-frame decode.
                    // For example, 4 claimed workers and 10 tiles give 3 tile workers and a
                    // per-tile budget of round(3 * 90 / 10) = 27 ms, clamped into 6..40. A single
                    // tile uses HiRes.SINGLE_TILE_MS instead.
                    tileWorkers = Math.min(splits >= 2 ? splits - 1 : 1, frame.tileCount);
                    int perTile = (int) Math.round(tileWorkers * 90.0 / frame.tileCount);
                    frame.tileBudgetMs = frame.tileCount == 1 ? HiRes.SINGLE_TILE_MS
                            : Math.max(6, Math.min(40, perTile));
                    // Tile jobs stop taking new tiles after the sweep time plus 25 ms, counted
                    // from the frame's creation.
                    frame.deadlineNs = frame.startNs + ((frame.tileCount == 1 ? HiRes.SINGLE_TILE_MS
                            : HiRes.SWEEP_MS) + 25L) * 1_000_000L;
                }
            }
            // a single worker sweeps the tiles and then decodes the whole frame itself
            boolean thenWhole = tileWorkers > 0 && splits == 1;
            // For example, 4 claimed workers with 3 tile workers give 4 jobs (3 tile, 1 whole),
            // while one worker with tiles, or any frame without tiles, gives a single job. Extra
            // claimed workers are released right away.
            int jobs = tileWorkers > 0 && !thenWhole ? tileWorkers + 1 : 1;
            for (int i = jobs; i < splits; i++) claimed.get(i).busy.set(false); // busy→idle, no task
            // The count is set before anything is queued, so a job that finishes early cannot
            // bring it to zero while later jobs are still being submitted.
            fb.refs.set(jobs);
            for (int i = 0; i < jobs; i++) {
                Worker w = claimed.get(i);
                try {
                    // Indexes below tileWorkers get tile jobs and the last index gets the
                    // whole-frame decode. In the thenWhole case the single job is a TileJob.
                    if (i < tileWorkers) {
                        w.exec.execute(new TileJob(w, frame, thenWhole));
                    } else {
                        w.exec.execute(new DecodeJob(w, fb.data, amW, amH, stride,
                                new Matrix(bufferToViewBase), seq, 0, 0, amW, amH,
                                frame.budgetMs, false, frame.escalated, frame));
                    }
                    submitted = true;
                } catch (RuntimeException e) {
                    // The job never started, so its claim and its frame reference are dropped
                    // here.
                    w.busy.set(false);
                    frame.release();
                }
            }
        } catch (RuntimeException ignored) {
        } finally {
            // If no job was queued, every claim is released so no worker stays marked busy without
            // a task.
            if (!submitted) for (Worker w : claimed) w.busy.set(false);
        }
        return submitted;
    }

    private static void closeQuietly(ImageProxy proxy) {
        try { proxy.close(); } catch (Exception ignored) { }
    }

    private int fastTilesW, fastTilesH, fastTileCursor;
    private int[][] fastTiles = new int[0][];
    private int[] fastTilesAim;
    /**
     * Frames of at most FastEan.BIG_PIXELS pixels get no native tiles. Otherwise the layout is
     * rebuilt only when the frame size or the aim tile changes, and the rotation cursor restarts
     * at 0 then.
     */
    private int[][] fastTilesFor(int frameW, int frameH, int[] singleTile) {
        if ((long) frameW * frameH <= FastEan.BIG_PIXELS) return new int[0][];
        if (frameW != fastTilesW || frameH != fastTilesH || !Arrays.equals(singleTile, fastTilesAim)) {
            fastTiles = FastEan.tiles(frameW, frameH, singleTile);
            fastTilesW = frameW;
            fastTilesH = frameH;
            fastTilesAim = singleTile == null ? null : singleTile.clone();
            fastTileCursor = 0;                  // fresh geometry → deterministic rotation start
        }
        return fastTiles;
    }

    /**
     * Runs only in fast mode with a plan and a non-empty EAN subset, on a plane long enough for
     * the frame. It claims a free fast-pool buffer and every idle worker, gets a job list per
     * worker from FastEan.jobs, and queues a FastJob for each list. It returns PIPE_OK once
     * workers are claimed, even if queuing later failed.
     */
    private int fastStep(ByteBuffer buf, int amW, int amH, int stride,
                         int seq, Matrix bufferToViewBase) {
        ScanPlan p = plan;
        if (!fastOn || p == null || eanFormats.isEmpty()) return PIPE_NO;
        ((Buffer) buf).rewind();
        int remaining = buf.remaining();
        // The last row needs only amW bytes. For example, 640x480 with a stride of 704 needs 479 *
        // 704 + 640 bytes.
        if (remaining < (amH - 1) * stride + amW) return PIPE_NO;
        long arrivalMs = SystemClock.uptimeMillis();
        if (firstFrameNs == 0) firstFrameNs = System.nanoTime();
        // Recorded once, and only after setScanStart provided a start stamp.
        if (fastFirstFrameMs < 0 && scanStartMs > 0) fastFirstFrameMs = arrivalMs - scanStartMs;

        FrameBuf fb = null;
        for (FrameBuf p2 : fastPool) if (p2.refs.get() == 0) { fb = p2; break; }
        ArrayList<Worker> claimed = fb == null ? new ArrayList<Worker>() : takeIdleWorkers();
        // Counted as dropped. With ML Kit present, the frame still reaches ML Kit (PIPE_OK);
        // without it, the caller abandons the frame.
        if (claimed.isEmpty()) { fastDropped++; return mlkit != null ? PIPE_OK : PIPE_DROP; }
        boolean submitted = false;
        try {
            // Advances the plan for this frame; step.follow, budgetMs and escalated are read right
            // after.
            p.next(seq, arrivalMs, step);
            int[] aim;
            float[] current = aimView;
            Matrix inv = new Matrix();
            // The view-space aim rect is mapped into buffer pixels through the inverse matrix.
            // Without an aim rect or an invertible matrix, aimTile gets a NaN left edge.
            if (current != null && bufferToViewBase.invert(inv)) {
                RectF rect = new RectF(current[0], current[1], current[2], current[3]);
                inv.mapRect(rect);
                aim = FastEan.aimTile(rect.left, rect.top, rect.right, rect.bottom, amW, amH);
            } else {
                aim = FastEan.aimTile(Float.NaN, 0f, 0f, 0f, amW, amH);
            }
            int[][] tiles = fastTilesFor(amW, amH, aim);
            int[][] jobs = FastEan.jobs(claimed.size(), aim != null, otherFormats, seq, step.follow, tiles.length);
            // FastEan.jobs may return fewer job lists than there are claimed workers; the surplus
            // workers are released without a task.
            for (int slot = jobs.length; slot < claimed.size(); slot++) claimed.get(slot).busy.set(false);
            // Fast frames are not timed by noteTiming (release skips them), so the copy time is
            // recorded as 0.
            Frame frame = new Frame(fb, amW, amH, stride, seq, new Matrix(bufferToViewBase), 0);
            frame.fast = true; frame.budgetMs = step.budgetMs; frame.escalated = step.escalated;
            frame.stopOnHit = !eanThenWhole;
            fb.refs.set(jobs.length);
            fastFrames++;
            int nextJob = 0;
            // When the first list is the aim tile alone, only the aim rows are copied into that
            // worker's crop buffer, and its job is queued before the full-frame copy. The aim
            // decode can then start while the rest of the plane is still being copied.
            if (jobs.length > 1 && jobs[0].length == 1 && jobs[0][0] == FastEan.AIM) {
                // the aim tile is copied straight from the plane so its job starts before the whole-frame copy
                Worker worker = claimed.get(0);
                if (worker.scratch == null) worker.scratch = new HiRes.Scratch();
                // For example, a 640x480 aim tile needs a 307,200-byte crop buffer; the rows are
                // packed, so the crop's stride equals its width.
                byte[] scratch = worker.scratch.cropBuf(aim[2] * aim[3]);
                for (int y = 0; y < aim[3]; y++) {
                    ((Buffer) buf).position((aim[1] + y) * stride + aim[0]);
                    buf.get(scratch, y * aim[2], aim[2]);
                }
                // While copied is false, a hit from the aim job only marks the save as pending,
                // because fb.data does not yet hold this frame.
                frame.copied = false;
                try {
                    worker.exec.execute(new FastJob(worker, frame, jobs[0], aim, true));
                    submitted = true;
                } catch (RuntimeException e) {
                    worker.busy.set(false);
                    frame.release();
                }
                nextJob = 1;
            }
            int required = stride * amH;
            if (fb.data == null || fb.data.length < required) fb.data = new byte[required];
            ((Buffer) buf).rewind();
            buf.get(fb.data, 0, Math.min(remaining, required));
            // Once the whole frame is copied, a hit the aim job reported during the copy is saved
            // here through the pending flag.
            frame.copied = true;
            FrameSaver s = saver;
            if (s != null) {
                s.offer(fb.data, stride, amW, amH, lastRotation, false);
                if (frame.hitSavePending) frame.saveHit();
            }
            for (int slot = nextJob; slot < jobs.length; slot++) {
                Worker worker = claimed.get(slot);
                int[] job = jobs[slot];
                int[] crop = null;
                // A list holding only mode 4 takes the next native tile from the rotating cursor.
                // For example, with 3 tiles, successive such jobs get tiles 0, 1, 2, 0 and so on.
                // Other lists use the aim tile.
                if (job.length == 1 && job[0] == 4 && tiles.length > 0) {
                    crop = tiles[fastTileCursor % tiles.length];
                    fastTileCursor = (fastTileCursor + 1) % tiles.length;
                    fastTileJobs++;
                }
                try {
                    worker.exec.execute(new FastJob(worker, frame, job, crop != null ? crop : aim, false));
                    submitted = true;
                } catch (RuntimeException e) {
                    worker.busy.set(false);
                    frame.release();
                }
            }
        } catch (RuntimeException ignored) {
            // nothing submitted yet: the buffer and the workers are still private
            if (!submitted) {
                for (Worker worker : claimed) worker.busy.set(false);
                if (fb != null) fb.refs.set(0);
            }
        }
        return PIPE_OK;
    }

    /** @return PIPE_NO (not taken), PIPE_OK, or PIPE_DROP (nothing submitted and no ML Kit fallback). */
    private int pipelineStep(ByteBuffer buf, int amW, int amH, int stride, int seq, Matrix bufferToViewBase) {
        ScanPlan p = plan;
        if (p == null) return PIPE_NO;
        ((Buffer) buf).rewind();
        int remaining = buf.remaining();
        boolean tileFirst = eanFirst && !eanFormats.isEmpty();
        boolean full = tileFirst || HiRes.isHiRes(amW, amH);
        if (!full || remaining < (amH - 1) * stride + amW) return PIPE_NO;
        long arrivalMs = SystemClock.uptimeMillis();
        p.next(seq, arrivalMs, step);
        if (firstFrameNs == 0) firstFrameNs = System.nanoTime();
        boolean ok = submitPipeline(buf, remaining, stride, amW, amH, seq, bufferToViewBase, tileFirst && !step.follow);
        // submitPipeline found no free buffer or worker, or queued nothing; ML Kit can still take
        // the frame, otherwise it is dropped.
        if (!ok && mlkit == null) return PIPE_DROP;
        return PIPE_OK;
    }

    /**
     * Analyzes a luma plane handed over directly. bufferToView maps buffer pixels to view pixels.
     */
    public void analyzePlane(ByteBuffer buffer, int w, int h, int stride, int rotation, Matrix bufferToView,
                             long timestampNs) {
        try {
            ScanPlan p = plan;
            if (closed || paused || workers == null || p == null || buffer == null || bufferToView == null) return;
            final int seq = ++frameSeq;
            lastW = w;
            lastH = h;
            lastRotation = rotation;
            // The tracker mask is cleared so no quads left from an earlier CameraX frame describe
            // this plane.
            maskN = 0;
            int result = fastStep(buffer, w, h, stride, seq, bufferToView);
            if (result == PIPE_NO) result = pipelineStep(buffer, w, h, stride, seq, bufferToView);
            if (result == PIPE_DROP) return;
            if (result == PIPE_NO) {
                // Single-worker fallback. When every worker is busy, the frame goes to ML Kit
                // only, or nowhere if ML Kit is absent.
                Worker worker = takeIdleWorker();
                if (worker == null) {
                    if (mlkit == null) return;
                } else {
                    try {
                        ((Buffer) buffer).rewind();
                        int remaining = buffer.remaining();
                        if (remaining < (h - 1) * stride + w) {
                            worker.busy.set(false);
                        } else {
                            p.next(seq, SystemClock.uptimeMillis(), step);
                            if (!step.crop) {
                                int size = stride * h;
                                if (worker.luma == null || worker.luma.length < size) worker.luma = new byte[size];
                                buffer.get(worker.luma, 0, Math.min(remaining, size));
                                worker.exec.execute(new DecodeJob(worker, worker.luma, w, h, stride,
                                        new Matrix(bufferToView), seq, 0, 0, w, h, step.budgetMs, false,
                                        step.escalated, null));
                            } else {
                                // A crop is copied row by row into a packed buffer whose stride
                                // equals the crop width. The buffer is sized for at least a full
                                // frame, so a later whole-frame copy fits without reallocating.
                                // The mapping is pre-translated by the crop origin, so crop pixel
                                // (x, y) maps as buffer pixel (x + left, y + top).
                                int[] crop = ScanPlan.cropRect(w, h);
                                int size = crop[2] * crop[3];
                                if (worker.luma == null || worker.luma.length < size)
                                    worker.luma = new byte[Math.max(size, stride * h)];
                                for (int y = 0; y < crop[3]; y++) {
                                    ((Buffer) buffer).position((crop[1] + y) * stride + crop[0]);
                                    buffer.get(worker.luma, y * crop[2], crop[2]);
                                }
                                Matrix mapping = new Matrix(bufferToView);
                                mapping.preTranslate(crop[0], crop[1]);
                                worker.exec.execute(new DecodeJob(worker, worker.luma, crop[2], crop[3], crop[2],
                                        mapping, seq, crop[0], crop[1], w, h, step.budgetMs, true,
                                        step.escalated, null));
                            }
                        }
                    } catch (Throwable t) {
                        // The claim is released before rethrowing, so a failed copy or submission
                        // does not leave the worker busy with no job.
                        worker.busy.set(false);
                        throw t;
                    }
                }
            }
            // The copied ML Kit path: every every-th frame, and only while no earlier copy is
            // still being processed.
            if (mlkit != null && mlEvery > 1) {
                int every = mlEvery;
                if (seq % every == 0 && !mlBusy.get()) {
                    int mlW = w, mlH = h;
                    // Hi-res frames are given to ML Kit at HiRes.wholeSize, so its corners are
                    // scaled back by w / mlW and h / mlH.
                    if (HiRes.isHiRes(w, h)) {
                        int[] s = HiRes.wholeSize(w, h);
                        mlW = s[0];
                        mlH = s[1];
                    }
                    boolean scaled = mlW != w || mlH != h;
                    float fw = mlW, fh = mlH;
                    // toRotated maps the ML image onto its rotated extent, with width and height
                    // swapped at 90 and 270 degrees. For example, a 1280x960 image at 90 degrees
                    // maps onto 960x1280. Its inverse takes ML Kit's rotated corner coordinates
                    // back to image pixels, which are then scaled to buffer pixels and mapped to
                    // the view.
                    Matrix toRotated = rectToRect(new RectF(0f, 0f, fw, fh),
                            rotation != 90 && rotation != 270 ? new RectF(0f, 0f, fw, fh)
                                    : new RectF(0f, 0f, fh, fw), rotation);
                    final Matrix rotatedToView = new Matrix();
                    final boolean mapOk = toRotated.invert(rotatedToView);
                    if (scaled) rotatedToView.postScale(w / fw, h / fh);
                    rotatedToView.postConcat(bufferToView);
                    byte[] nv21 = lumaToNv21(buffer, stride, w, h, mlW, mlH);
                    // A null copy (odd output size or a short plane) skips ML Kit for this frame.
                    if (nv21 == null) return;
                    InputImage image = InputImage.fromByteArray(nv21, mlW, mlH, rotation, InputImage.IMAGE_FORMAT_NV21);
                    mlBusy.set(true);
                    Task<List<Barcode>> task;
                    try {
                        task = mlkit.process(image);
                    } catch (RuntimeException e) {
                        mlBusy.set(false);
                        throw e;
                    }
                    task.addOnCompleteListener(mainExecutor, new OnCompleteListener<List<Barcode>>() {
                        @Override public void onComplete(Task<List<Barcode>> done) {
                            ArrayList<Code> codes = new ArrayList<>();
                            try {
                                // Results are used only when the mapping inverted and the task
                                // succeeded; duplicates with the same value and format are
                                // dropped.
                                if (mapOk && done.isSuccessful() && done.getResult() != null) {
                                    for (Barcode barcode : done.getResult()) {
                                        Code code = toCode(barcode, rotatedToView);
                                        if (code != null && !contains(codes, code)) codes.add(code);
                                    }
                                }
                            } catch (Exception ignored) {
                            } finally {
                                mlBusy.set(false);
                            }
                            if (!closed && !codes.isEmpty()) listener.onCodes(codes, new ArrayList<float[]>(), seq);
                        }
                    });
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void analyze(final ImageProxy image) {
        boolean closedByCallback = false;
        try {
            // Read once, so the transform cannot change between the null check and its use in the
            // ML Kit mapping.
            Matrix sensorToTarget = this.sensorToTarget;
            if (closed || paused || sensorToTarget == null) return;
            int width = image.getWidth();
            int height = image.getHeight();
            int rotation = image.getImageInfo().getRotationDegrees();
            // The buffer-to-view matrix is the inverse of sensor-to-buffer followed by
            // sensor-to-view. A buffer point goes back to sensor space first and then into the
            // view.
            Matrix sensorToBuffer = new Matrix(image.getImageInfo().getSensorToBufferTransformMatrix());
            Matrix bufferToView = new Matrix();
            if (!sensorToBuffer.invert(bufferToView)) return;
            bufferToView.postConcat(sensorToTarget);
            final int seq = ++frameSeq;
            lastW = width;
            lastH = height;
            lastRotation = rotation;
            MotionListener motion = motionListener;
            if (motion != null && !closed) estimateMotion(image, width, height, bufferToView, seq, motion);
            // Cleared before the tracker runs, so if tracking fails or is off, no earlier frame's
            // mask is applied to this one.
            maskN = 0;
            Tracker tracker = frameTracker;
            if (tracker != null && !closed) trackFrame(tracker, image, width, height, rotation, bufferToView, seq);
            boolean handled = false;
            if (workers != null && plan != null && !closed) {
                ImageProxy.PlaneProxy plane = image.getPlanes()[0];
                int result = fastStep(plane.getBuffer(), width, height, plane.getRowStride(), seq, bufferToView);
                if (result == PIPE_NO)
                    result = pipelineStep(plane.getBuffer(), width, height, plane.getRowStride(), seq, bufferToView);
                handled = result != PIPE_NO;
                // The frame is abandoned; the finally block still closes the image.
                if (result == PIPE_DROP) return;
            }
            if (workers != null && !handled) {
                Worker worker = takeIdleWorker();
                if (worker == null) {
                    if (mlkit == null) return;
                } else {
                    boolean submitted = false;
                    try {
                        ImageProxy.PlaneProxy plane = image.getPlanes()[0];
                        ByteBuffer buffer = plane.getBuffer();
                        ((Buffer) buffer).rewind();
                        int remaining = buffer.remaining();
                        int stride = plane.getRowStride();
                        int needed = (height - 1) * stride + width;
                        ScanPlan p = plan;
                        // With a plan, the plan's step picks a crop or whole-frame decode; a short
                        // plane releases the worker; without a plan, the frame is decoded whole
                        // with the tracker mask.
                        if (p != null && remaining >= needed) {
                            p.next(seq, SystemClock.uptimeMillis(), step);
                            if (!step.crop) {
                                int size = stride * height;
                                if (worker.luma == null || worker.luma.length < size) worker.luma = new byte[size];
                                buffer.get(worker.luma, 0, Math.min(remaining, size));
                                worker.exec.execute(new DecodeJob(worker, worker.luma, width, height, stride,
                                        new Matrix(bufferToView), seq, 0, 0, width, height, step.budgetMs, false,
                                        step.escalated, null));
                            } else {
                                int[] crop = ScanPlan.cropRect(width, height);
                                int size = crop[2] * crop[3];
                                if (worker.luma == null || worker.luma.length < size)
                                    worker.luma = new byte[Math.max(size, stride * height)];
                                for (int y = 0; y < crop[3]; y++) {
                                    ((Buffer) buffer).position((crop[1] + y) * stride + crop[0]);
                                    buffer.get(worker.luma, y * crop[2], crop[2]);
                                }
                                Matrix mapping = new Matrix(bufferToView);
                                mapping.preTranslate(crop[0], crop[1]);
                                worker.exec.execute(new DecodeJob(worker, worker.luma, crop[2], crop[3], crop[2],
                                        mapping, seq, crop[0], crop[1], width, height, step.budgetMs, true,
                                        step.escalated, null));
                                submitted = true;
                                ((Buffer) buffer).rewind();
                            }
                        } else if (remaining < needed) {
                            worker.busy.set(false);
                        } else {
                            // no plan: plain whole-frame decode with the tracker's mask applied
                            int size = stride * height;
                            if (worker.luma == null || worker.luma.length < size) worker.luma = new byte[size];
                            buffer.get(worker.luma, 0, Math.min(remaining, size));
                            if (maskN > 0) {
                                try {
                                    TrackMask.apply(worker.luma, width, height, stride, maskB, maskN);
                                } catch (RuntimeException ignored) { }
                            }
                            worker.exec.execute(new DecodeJob(worker, worker.luma, width, height, stride,
                                    new Matrix(bufferToView), seq, 0, 0, width, height, 0, false, false, null));
                        }
                    } catch (Throwable t) {
                        if (!submitted) worker.busy.set(false);
                        throw t;
                    }
                }
            }

            // ML Kit: every frame as a media image, or every n-th frame as a copied NV21 image
            final boolean viaCopy = mlkit != null && workers != null && mlEvery > 1;
            if (viaCopy && (seq % mlEvery != 0 || mlBusy.get())) return;
            Image media = mlkit != null && !viaCopy ? image.getImage() : null;
            // Reached with no ML Kit (media is then null) or when the image has no media image;
            // the frame ends here.
            if (!viaCopy && media == null) return;
            int mlW = width, mlH = height;
            // Matches the size the pipelined paths decode hi-res frames at, but only while a plan
            // is set.
            if (viaCopy && plan != null && HiRes.isHiRes(width, height)) {
                int[] s = HiRes.wholeSize(width, height);
                mlW = s[0];
                mlH = s[1];
            }
            boolean scaled = mlW != width || mlH != height;
            final Matrix rotatedToView = new Matrix();
            // Sensor to buffer, then to the possibly downscaled ML image, then to ML Kit's rotated
            // frame. Inverting this chain and appending sensor-to-view takes ML Kit corners to
            // view coordinates.
            Matrix toRotated = new Matrix(sensorToBuffer);
            if (scaled) toRotated.postScale((float) mlW / width, (float) mlH / height);
            float fw = mlW, fh = mlH;
            toRotated.postConcat(rectToRect(new RectF(0f, 0f, fw, fh),
                    rotation != 90 && rotation != 270 ? new RectF(0f, 0f, fw, fh) : new RectF(0f, 0f, fh, fw),
                    rotation));
            final boolean mapOk = toRotated.invert(rotatedToView);
            rotatedToView.postConcat(sensorToTarget);
            InputImage input;
            if (viaCopy) {
                byte[] nv21 = lumaToNv21(image, width, height, mlW, mlH);
                if (nv21 == null) return;
                input = InputImage.fromByteArray(nv21, mlW, mlH, rotation, InputImage.IMAGE_FORMAT_NV21);
                // Only the copy path uses mlBusy; media images are limited by CameraX, which
                // delivers no new frame while this one is open.
                mlBusy.set(true);
            } else {
                input = InputImage.fromMediaImage(media, rotation);
            }
            Task<List<Barcode>> task;
            try {
                task = mlkit.process(input);
            } catch (RuntimeException e) {
                mlBusy.set(false);
                throw e;
            }
            task.addOnCompleteListener(mainExecutor, new OnCompleteListener<List<Barcode>>() {
                @Override public void onComplete(Task<List<Barcode>> done) {
                    ArrayList<Code> codes = new ArrayList<>();
                    try {
                        if (mapOk && done.isSuccessful() && done.getResult() != null) {
                            for (Barcode barcode : done.getResult()) {
                                Code code = toCode(barcode, rotatedToView);
                                if (code != null && !contains(codes, code)) codes.add(code);
                            }
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // The copy path frees mlBuf for the next copy; the media path closes the
                        // ImageProxy only now, after ML Kit has finished reading it.
                        if (viaCopy) mlBusy.set(false);
                        else closeQuietly(image);
                    }
                    if (!closed && !codes.isEmpty()) listener.onCodes(codes, new ArrayList<float[]>(), seq);
                }
            });
            // the media image stays open until ML Kit is done with it
            if (!viaCopy) closedByCallback = true;
        } catch (Exception ignored) {
        } finally {
            if (!closedByCallback) closeQuietly(image);
        }
    }

    private byte[] lumaToNv21(ImageProxy image, int w, int h, int outW, int outH) {
        try {
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            return lumaToNv21(plane.getBuffer(), plane.getRowStride(), w, h, outW, outH);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Luma plane → reused NV21 buffer with neutral chroma, downscaled when outW x outH is smaller. */
    private byte[] lumaToNv21(ByteBuffer buffer, int stride, int w, int h, int outW, int outH) {
        if ((outW & 1) != 0 || (outH & 1) != 0) return null;
        try {
            ByteBuffer rows = buffer.duplicate();
            if (rows.limit() < (h - 1) * stride + w) return null;
            int lumaSize = outW * outH;
            // NV21 holds one chroma byte pair per 2x2 block. For example, 640x480 gives 307,200
            // luma bytes plus 153,600 chroma bytes.
            int size = lumaSize * 3 / 2;
            if (mlBuf == null || mlBuf.length != size) {
                mlBuf = new byte[size];
                // The chroma half is set to the neutral value 128 only on allocation; later frames
                // write only the luma half, so it stays neutral.
                Arrays.fill(mlBuf, lumaSize, size, (byte) -128);
            }
            if (outW == w && outH == h) {
                // Copying row by row drops the stride padding, so rows are packed at width w in
                // mlBuf.
                for (int y = 0; y < h; y++) {
                    ((Buffer) rows).position(y * stride);
                    rows.get(mlBuf, y * w, w);
                }
                return mlBuf;
            }
            HiRes.downscale(new PlaneRows(rows, stride, w), w, h, mlBuf, outW, outH, mlScratch);
            return mlBuf;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // Motion estimation state (camera-callback thread).
    private volatile MotionListener motionListener;
    private volatile boolean motionReset;
    /**
     * The previous frame's thumbnail and buffer-to-view values; both are cleared together whenever
     * an estimate cannot continue from them.
     */
    private TrackMath.Thumb prevThumb;
    private float[] prevBufToView;

    // Tracker state; the mask quads are blanked out of plain decodes.
    private volatile Tracker frameTracker;
    private volatile double focalRatio;
    private volatile boolean trackReset;
    private byte[] trackRow;
    private int[] trackAcc;
    /**
     * Filled by tracker.maskQuads and converted into maskB by the same block-centre mapping used
     * for trackerToView.
     */
    private final double[] maskW = new double[8 * MAX_MASK]; // mask corners in tracker pixels
    private final float[] maskB = new float[8 * MAX_MASK];   // mask corners in buffer pixels
    /**
     * Quads from the latest trackFrame call. The no-plan decode in analyze blanks them out of the
     * copied luma.
     */
    private int maskN;                                   // last tracked frame's quad count

    /** Estimates motion against the previous frame's thumbnail and posts it (or null) to the listener. */
    private void estimateMotion(ImageProxy image, int w, int h, Matrix bufferToViewBase,
                                final int seq, final MotionListener listener) {
        float[] motion = null;
        try {
            if (motionReset) { motionReset = false; prevThumb = null; prevBufToView = null; }
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            int stride = plane.getRowStride();
            ByteBuffer buffer = plane.getBuffer().duplicate();
            ((Buffer) buffer).rewind();
            float[] M = new float[9];
            bufferToViewBase.getValues(M);
            if (buffer.limit() >= (h - 1) * stride + w) {
                TrackMath.Thumb current = TrackMath.buildThumb(
                        new PlaneRows(buffer, stride, w), w, h, 96);
                TrackMath.Thumb previous = prevThumb;
                float[] estimate = null;
                if (previous != null && prevBufToView != null
                        && previous.w == current.w && previous.h == current.h
                        && previous.scale == current.scale) {
                    float[] shift = new float[4];
                    int samples = TrackMath.estimateMotion(
                            previous.d, current.d, current.w, current.h, shift);
                    // Both frames' buffer-to-view matrices are passed, so a change in the view
                    // transform between frames is taken into account.
                    if (samples >= 5) estimate = TrackMath.toView(prevBufToView, M, shift, current.scale);
                }
                prevThumb = current; prevBufToView = M;
                motion = estimate;
            } else {
                prevThumb = null; prevBufToView = null;
            }
        } catch (Exception ignored) {
            // Any failure drops the history, so the next frame starts a fresh pair instead of
            // comparing against a stale thumbnail.
            prevThumb = null; prevBufToView = null;
        }
        final float[] result = motion;
        mainExecutor.execute(new Runnable() { @Override public void run() {
            if (!closed) listener.onMotion(seq, result);
        } });
    }

    /**
     * Reads row y as width bytes starting at y times stride. It moves the buffer's position, so
     * callers hand it a duplicate rather than the plane's own buffer.
     */
    private static final class PlaneRows implements TrackMath.RowSource, HiRes.RowSource {
        private final ByteBuffer buffer;
        private final int stride;
        private final int width;
        PlaneRows(ByteBuffer buffer, int stride, int width) {
            this.buffer = buffer; this.stride = stride; this.width = width;
        }
        @Override public void readRow(int y, byte[] out) {
            ((Buffer) buffer).position(y * stride);
            buffer.get(out, 0, width);
        }
    }

    /** Downscales the luma for the tracker and maps its mask quads back to buffer pixels. */
    private void trackFrame(Tracker tracker, ImageProxy image, int w, int h, int rotation,
                            Matrix bufferToViewBase, int seq) {
        try {
            if (trackReset) { trackReset = false; tracker.reset(seq - 1); }
            ImageProxy.PlaneProxy plane = image.getPlanes()[0];
            int stride = plane.getRowStride();
            ByteBuffer buffer = plane.getBuffer().duplicate();
            ((Buffer) buffer).rewind();
            if (buffer.limit() < (h - 1) * stride + w) return;

            int factor = TrackLuma.factorFor(w, h);
            // For example, a 1920-wide frame with a factor of 4 gives a 480-wide tracker image.
            int tw = w / factor, th = h / factor;
            if (trackRow == null || trackRow.length < w) trackRow = new byte[w];
            if (trackAcc == null || trackAcc.length < tw) trackAcc = new int[tw];
            // Without a configured ratio, 0.9 times the width is used; for example, a width of
            // 1280 gives a focal length of 1152 pixels.
            double focalPx = (focalRatio > 0 ? focalRatio : 0.9) * w;
            tracker.setCamera(focalPx, factor, rotation);

            byte[] luma = tracker.lumaBuffer(tw, th);
            TrackLuma.downscale(new PlaneRows(buffer, stride, w), w, h, factor, luma, trackRow, trackAcc);

            float[] M = new float[9];
            bufferToViewBase.getValues(M);
            // The centre of a factor-by-factor block. For example, with factor 4, tracker pixel 0
            // covers buffer pixels 0..3, whose centre is 1.5.
            float ord = (factor - 1) / 2f;
            float[] trackerToView = new float[9];
            // trackerToView is M times [[f,0,ord],[0,f,ord],[0,0,1]]: tracker pixel (tx, ty)
            // becomes buffer (tx*f+ord, ty*f+ord) and is then mapped by M.
            for (int r = 0; r < 3; r++) {
                // M is a row-major 3x3 matrix; each row is multiplied by the scale-and-offset
                // matrix column by column.
                trackerToView[r*3]   = M[r*3]   * factor;
                trackerToView[r*3+1] = M[r*3+1] * factor;
                trackerToView[r*3+2] = M[r*3]*ord + M[r*3+1]*ord + M[r*3+2];
            }
            long timestamp = image.getImageInfo().getTimestamp();
            tracker.onFrame(seq, SystemClock.uptimeMillis(), timestamp, luma, tw, th, trackerToView);

            int quads = tracker.maskQuads(maskW, MAX_MASK, tw, th);
            for (int q = 0; q < quads; q++)
                for (int c = 0; c < 4; c++) {
                    // The same block-centre mapping without M, so a tracker x of 10 with factor 4
                    // becomes buffer x 41.5.
                    maskB[q*8 + c*2]     = (float) (maskW[q*8 + c*2] * factor + ord);
                    maskB[q*8 + c*2 + 1] = (float) (maskW[q*8 + c*2 + 1] * factor + ord);
                }
            // Set only after every quad is converted, so a failure partway leaves maskN at 0 from
            // the catch.
            maskN = quads;
        } catch (RuntimeException ignored) { maskN = 0; }
    }

    /**
     * Called from worker threads. It records the first-read times once, and in stop-on-first fast
     * mode pauses the analyzer when any code is not a weak format. It then posts the result to the
     * main executor and checks closed again there.
     */
    private void deliver(final List<Code> codes, final List<float[]> unreadView, final int seq) {
        if (closed) return;
        if (!codes.isEmpty() && firstReadMs < 0 && firstFrameNs != 0)
            firstReadMs = (System.nanoTime() - firstFrameNs) / 1_000_000;
        if (!codes.isEmpty() && fastFirstReadMs < 0 && scanStartMs > 0)
            fastFirstReadMs = SystemClock.uptimeMillis() - scanStartMs;
        if (fastStop && !codes.isEmpty()) {
            boolean strong = false;
            for (Code code : codes) if (!Decoder.isWeakName(code.format)) { strong = true; break; }
            if (strong) paused = true;
        }
        mainExecutor.execute(new Runnable() { @Override public void run() {
            if (!closed) listener.onCodes(codes, unreadView, seq);
        } });
    }

    /** Copies of the decoder's unread 1D quads (kind 1). */
    private static ArrayList<float[]> unread1D(RapDecoder decoder) {
        ArrayList<float[]> out = new ArrayList<>();
        List<float[]> all = decoder.unread(); List<Integer> kinds = decoder.unreadKinds();
        if (all == null || kinds == null) return out;
        for (int i = 0; i < all.size() && i < kinds.size(); i++) {
            float[] corners = all.get(i);
            if (corners == null || corners.length < 8 || kinds.get(i) != 1) continue;
            float[] copy = new float[8]; System.arraycopy(corners, 0, copy, 0, 8); out.add(copy);
        }
        return out;
    }

    /**
     * Without a tile hit, at most one line every 300 ms. The line is kept as timingLine and
     * appended to a ring of the last five.
     */
    private void noteTiming(Frame frame) {
        if (!timingOn) return;
        long now = SystemClock.uptimeMillis();
        if (frame.hitTile < 0 && now - timingAt < 300) return; // frames with a tile hit are always noted
        timingAt = now;
        long firstRead = firstReadMs;
        long sweepMs = frame.sweepEndNs == 0 ? 0 : (frame.sweepEndNs - frame.startNs) / 1_000_000;
        String line = timingLine = String.format(Locale.US,
                "%dx%d tiles %d/%d%s sweep %d ms (ean1 %d, ean2 %d) | down %d | whole %s | copy %d | first read %s",
                frame.w, frame.h, frame.visited.get(), frame.tileCount,
                frame.hitTile >= 0 ? " HIT #" + frame.hitTile : "",
                sweepMs, frame.ean1() / 1_000_000, frame.ean2() / 1_000_000,
                frame.downNs / 1_000_000,
                frame.wholeSkipped ? "skipped" : String.valueOf(frame.wholeNs / 1_000_000),
                frame.copyNs / 1_000_000, firstRead < 0 ? "-" : firstRead + " ms");
        synchronized (timingRing) {
            timingRing.add(line);
            while (timingRing.size() > 5) timingRing.remove(0);
        }
    }

    /**
     * Two codes are the same when both the value and the format match; corners are not compared.
     */
    private static boolean contains(List<Code> codes, Code code) {
        for (Code have : codes) if (have.value.equals(code.value) && have.format.equals(code.format)) return true;
        return false;
    }

    /**
     * Rejects results without text or with fewer than eight corner values. The corners are copied
     * before mapping, so the decoder's own array is not changed. The GS1 data is passed to Gs1Info
     * before the Code is built.
     */
    private static Code toCode(Result r, Matrix bufferToViewBase) {
        if (r == null || r.text == null || r.text.isEmpty() || r.corners == null || r.corners.length < 8) return null;
        float[] c = new float[8]; System.arraycopy(r.corners, 0, c, 0, 8);
        bufferToViewBase.mapPoints(c);
        Gs1Info.note(r.format, r.text, r.gs1);
        return build(r.text, r.format, c, "rap", r.gs1);
    }

    /**
     * Uses the first four corner points when ML Kit gives them. Otherwise it takes the bounding
     * box corners in the order top-left, top-right, bottom-right, bottom-left, and without either
     * the barcode is skipped.
     */
    private static Code toCode(Barcode barcode, Matrix bufferToViewBase) {
        String value = barcode.getRawValue();
        if (value == null || value.isEmpty()) return null;
        float[] c = new float[8];
        Point[] pts = barcode.getCornerPoints();
        if (pts != null && pts.length >= 4) {
            for (int i = 0; i < 4; i++) { c[i * 2] = pts[i].x; c[i * 2 + 1] = pts[i].y; }
        } else {
            Rect box = barcode.getBoundingBox();
            if (box == null) return null;
            c[0] = box.left;  c[1] = box.top;
            c[2] = box.right; c[3] = box.top;
            c[4] = box.right; c[5] = box.bottom;
            c[6] = box.left;  c[7] = box.bottom;
        }
        bufferToViewBase.mapPoints(c);
        return build(value, Decoder.formatName(barcode.getFormat()), c, "mlkit");
    }

    /** Quad points plus their bounding rect. */
    private static Code build(String text, String format, float[] c, String source) {
        return build(text, format, c, source, null);
    }

    /**
     * Corner points are rounded one by one, and the bounds are the rounded extremes of the four
     * unrounded points. For example, x values 10.4, 20.6, 20.6 and 10.4 give points at 10 and 21
     * and bounds from 10 to 21.
     */
    private static Code build(String text, String format, float[] c, String source, String gs1) {
        Point[] pts = new Point[4];
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float x = c[2 * i], y = c[2 * i + 1];
            pts[i] = new Point(Math.round(x), Math.round(y));
            left = Math.min(left, x); top = Math.min(top, y);
            right = Math.max(right, x); bottom = Math.max(bottom, y);
        }
        Rect bounds = new Rect(Math.round(left), Math.round(top), Math.round(right), Math.round(bottom));
        return new Code(text, format, bounds, pts, source, gs1);
    }

    /** Maps src onto dst through a rotation by degrees about the centre. */
    static Matrix rectToRect(RectF src, RectF dst, int degrees) {
        RectF unit = new RectF(-1f, -1f, 1f, 1f);
        Matrix m = new Matrix();
        m.setRectToRect(src, unit, Matrix.ScaleToFit.FILL);
        m.postRotate(degrees);
        Matrix toDst = new Matrix();
        toDst.setRectToRect(unit, dst, Matrix.ScaleToFit.FILL);
        m.postConcat(toDst);
        return m;
    }

    /** Background decode job on a worker's executor. */
    private final class DecodeJob implements Runnable {
        private final Worker worker;
        private final byte[] buf;
        private final int w, h, stride, seq;
        private final Matrix bufferToView;
        private final int offX, offY, fullW, fullH;
        private final int budgetMs;
        private final boolean crop;
        private final boolean escalated;
        /**
         * Tile and fast jobs also call body() directly on their own thread; then this job has no
         * run() of its own, and its caller releases the frame.
         */
        private final Frame frame;  // non-null for pipelined and fast-mode frames

        DecodeJob(Worker worker, byte[] buf, int w, int h, int stride,
                  Matrix bufferToView, int seq, int offX, int offY, int fullW, int fullH,
                  int budgetMs, boolean crop, boolean escalated, Frame frame) {
            this.worker = worker; this.buf = buf; this.w = w; this.h = h;
            this.stride = stride; this.seq = seq;
            this.bufferToView = bufferToView; this.offX = offX; this.offY = offY;
            this.fullW = fullW; this.fullH = fullH; this.budgetMs = budgetMs; this.crop = crop;
            this.escalated = escalated; this.frame = frame;
        }

        @Override public void run() {
            try { body(); }
            catch (Exception ignored) { }
            finally {
                worker.busy.set(false);
                // release the frame reference even on failure
                if (frame != null) frame.release();
            }
        }

        /**
         * Collects the decoder's unread 1D bars, scaled back to native pixels, together with the
         * frame's tile candidates. If the gate allows, it decodes a crop around the bar that
         * Rescue1D picks, and a 2x upscaled copy when the first pass reads nothing. It returns
         * true when a decode was attempted; found codes are added to out.
         */
        private boolean rescue1D(RapDecoder decoder, List<float[]> allUnread,
                                 ArrayList<float[]> candidates, float scaleX, float scaleY,
                                 boolean sparse, ArrayList<Code> out) {
            ArrayList<float[]> bars = new ArrayList<>();
            List<Integer> kinds = decoder.unreadKinds();
            if (allUnread != null && kinds != null)
                for (int i = 0; i < allUnread.size() && i < kinds.size(); i++) {
                    float[] corners = allUnread.get(i);
                    if (corners == null || corners.length < 8 || kinds.get(i) != 1) continue;
                    float[] copy = new float[8]; System.arraycopy(corners, 0, copy, 0, 8);
                    // Undoes the whole-frame downscale, so the bars match buf, which still holds
                    // the native pixels.
                    if (scaleX != 1f || scaleY != 1f) HiRes.toNative(copy, 0, 0, scaleX, scaleY);
                    bars.add(copy);
                }
            if (candidates != null) bars.addAll(candidates);
            // The gate sees whether any bar exists, whether codes were already found and whether
            // the frame is sparse; a false answer skips the crop entirely.
            if (!rescueGate.onFrame(SystemClock.uptimeMillis(), !bars.isEmpty(), !out.isEmpty(), sparse)
                    || bars.isEmpty()) return false;
            int chosen = Rescue1D.pick(bars, w, h);
            if (chosen < 0) return false;
            int[] crop = Rescue1D.cropRect(bars.get(chosen), w, h);
            if (crop == null) return false;
            byte[] patch = Rescue1D.copyCrop(buf, stride, crop[0], crop[1], crop[2], crop[3]);
            if (patch == null) return false;
            RapDecoder rescueDecoder = worker.rescueDecoder();
            List<Result> recovered = rescueDecoder.decode(new LumaImage(patch, crop[2], crop[3], crop[2]));
            int upscale = 1;
            if ((recovered == null || recovered.isEmpty()) && !closed && Rescue1D.canUpscale(crop[2], crop[3])) {
                byte[] doubled = Rescue1D.upscale2(patch, crop[2], crop[3]);
                recovered = rescueDecoder.decode(new LumaImage(doubled, crop[2] * 2, crop[3] * 2, crop[2] * 2));
                upscale = 2;
            }
            if (recovered != null && !recovered.isEmpty()) {
                Matrix mapping = new Matrix(bufferToView);
                mapping.preTranslate(crop[0], crop[1]);
                if (upscale != 1) {
                    // A point in the doubled patch is first halved and then shifted by the crop
                    // origin. For example, x 100 becomes 50 in the patch, then 50 plus crop[0] in
                    // the buffer.
                    float inverse = 1f / upscale; mapping.preScale(inverse, inverse);
                }
                for (Result result : recovered) {
                    Code code = toCode(result, mapping);
                    if (code != null && !contains(out, code)) out.add(code);
                }
            }
            return true;
        }

        void body() {
            if (closed) return;
            // Stop-on-hit frames skip the whole-frame decode once another job has read a code, and
            // record it as skipped for the timing line.
            if (frame != null && frame.stopOnHit && frame.hit.get()) { frame.wholeSkipped = true; return; }
            byte[] data = buf;
            int mw = w, mh = h, ms = stride;
            Matrix mapping = bufferToView;
            float scaleX = 1f, scaleY = 1f;
            if (frame != null) {
                if (worker.scratch == null) worker.scratch = new HiRes.Scratch();
                HiRes.Scratch scratch = worker.scratch;
                int[] s = HiRes.wholeSize(w, h);
                // Frames that HiRes reduces are decoded at HiRes.wholeSize in the worker's scratch
                // buffer; single-worker jobs (frame null) decode as given.
                if (s[0] != w || s[1] != h) { // HiRes frames are decoded downscaled
                    long tDown = System.nanoTime();
                    byte[] small = scratch.wholeBuf(s[0] * s[1]);
                    HiRes.downscale(buf, stride, w, h, small, s[0], s[1], scratch);
                    data = small;
                    mw = s[0]; mh = s[1]; ms = s[0];
                    scaleX = (float) w / s[0]; scaleY = (float) h / s[1];
                    mapping = new Matrix(bufferToView);
                    // Decoded pixel x maps to native x * scaleX + (scaleX - 1) / 2, the centre of
                    // its block. For example, with a scale of 2, decoded pixel 0 maps to 0.5.
                    mapping.preTranslate((scaleX - 1f) / 2f, (scaleY - 1f) / 2f);
                    mapping.preScale(scaleX, scaleY);
                    frame.downNs = System.nanoTime() - tDown;
                    // The downscale takes time, so a hit reported meanwhile is checked again
                    // before the decode starts.
                    if (frame.stopOnHit && frame.hit.get()) { frame.wholeSkipped = true; return; }
                }
                frame.mW = mw; frame.mH = mh;
            }
            RapDecoder decoder;
            if (crop) {
                decoder = worker.cropDecoder();
            } else {
                decoder = worker.decoder;
            }
            // Written into the options object the chosen decoder was built from; a budget of 0
            // keeps whatever budget is already set.
            if (budgetMs > 0) (crop ? worker.cropOpts : worker.opts).timeBudgetMs = budgetMs;
            long tDecode = System.nanoTime();
            List<Result> out = decoder.decode(new LumaImage(data, mw, mh, ms));
            ArrayList<Code> codes = new ArrayList<>();
            if (out != null) for (Result result : out) {
                Code code = toCode(result, mapping);
                if (code != null) codes.add(code);
            }
            long wholeNs = System.nanoTime() - tDecode;
            // unread rects copied out of the decoder's reused buffer and mapped to view space
            ArrayList<float[]> unreadView = new ArrayList<>();
            UnreadBufferListener rawListener = unreadBufferListener;
            ScanPlan rawPlan = plan;
            boolean rawRescue = rescueOn && !crop;
            // The unread list is fetched only when a consumer needs it, and the same list is
            // reused for the plan, the listener and the view quads below.
            List<float[]> unreadBuf = (rawListener != null || rawPlan != null || rawRescue)
                    ? decoder.unread() : null;
            ArrayList<float[]> frameCandidates = frame != null ? frame.candidates() : null;
            long rescueNs = 0;
            if (rawRescue && !closed) {
                long tRescue = System.nanoTime();
                // Sparse means a frame job whose decode was downscaled or that has tile
                // candidates; the gate uses it when it decides whether to run.
                boolean sparse = frame != null && (scaleX != 1f || scaleY != 1f
                        || frameCandidates != null && !frameCandidates.isEmpty());
                try {
                    if (rescue1D(decoder, unreadBuf, frameCandidates, scaleX, scaleY, sparse, codes)) {
                        rescueNs = System.nanoTime() - tRescue;
                    }
                } catch (RuntimeException ignored) {
                    rescueNs = 0;
                }
            }
            // The plan is told whether an unread symbol sits near the centre of the decoded area,
            // using the crop origin and decoded size.
            if (rawPlan != null && rawPlan.holdMs > 0) {
                rawPlan.onDone(ScanPlan.anyCentral(unreadBuf, offX, offY, mw, mh),
                        SystemClock.uptimeMillis(), escalated);
            }
            if (rawListener != null) {
                final ArrayList<float[]> unreadNative = new ArrayList<>();
                List<Integer> kinds = decoder.unreadKinds();
                if (unreadBuf != null) {
                    for (int i = 0; i < unreadBuf.size(); i++) {
                        float[] u = unreadBuf.get(i);
                        if (u == null || u.length < 8 || kinds == null || i >= kinds.size()
                                || kinds.get(i) != 1) continue;   // 1D bars only
                        float[] copy = new float[8]; System.arraycopy(u, 0, copy, 0, 8);
                        if (offX != 0 || offY != 0 || scaleX != 1f || scaleY != 1f)
                            HiRes.toNative(copy, offX, offY, scaleX, scaleY);
                        unreadNative.add(copy);
                    }
                }
                // Candidates from the tile sweep are already in native pixels, so they are added
                // unchanged.
                if (frameCandidates != null) unreadNative.addAll(frameCandidates);
                final int bw = fullW, bh = fullH;
                if (!closed) mainExecutor.execute(new Runnable() { @Override public void run() {
                    if (!closed) rawListener.onUnreadBuffer(unreadNative, bw, bh);
                } });
            }
            if (wantUnread) {
                List<float[]> unread = unreadBuf != null ? unreadBuf : decoder.unread();
                if (unread != null) {
                    for (float[] corners : unread) {
                        if (corners == null || corners.length < 8) continue;
                        float[] view = new float[8]; System.arraycopy(corners, 0, view, 0, 8);
                        // mapping already includes any crop offset and downscale, so every unread
                        // quad, of any kind, goes straight to view space.
                        mapping.mapPoints(view);
                        unreadView.add(view);
                    }
                }
            }
            if (frame != null && !codes.isEmpty()) {
                // Setting hit makes the other stop-on-hit jobs of this frame skip their next step.
                frame.hit.set(true);
                frame.saveHit();
            }
            // Nothing is posted when there are neither codes nor unread quads.
            if ((!codes.isEmpty() || !unreadView.isEmpty()) && !closed) deliver(codes, unreadView, seq);
            if (frame != null) { frame.wholeNs = wholeNs; frame.rescueNs = rescueNs; }
        }
    }

    /** Sweeps the EAN tiles of a pipelined frame, optionally followed by the whole-frame decode. */
    private final class TileJob implements Runnable {
        private final Worker worker;
        private final Frame f;
        private final boolean thenWhole;
        TileJob(Worker worker, Frame f, boolean thenWhole) { this.worker = worker; this.f = f; this.thenWhole = thenWhole; }

        @Override public void run() {
            try {
                if (closed) return;
                if (worker.scratch == null) worker.scratch = new HiRes.Scratch();
                HiRes.Scratch s = worker.scratch;
                // No EAN formats gives a null decoder, which skips the sweep; with thenWhole, the
                // whole-frame decode still runs.
                RapDecoder ean = worker.eanDecoder(eanFormats);
                int index;
                while (ean != null && !closed && (!f.stopOnHit || !f.hit.get())
                        && System.nanoTime() <= f.deadlineNs
                        && (index = f.next.getAndIncrement()) < f.tileCount) {
                    int[] rect = f.tiles[index];
                    // The tile's index in the sweep's own plan, used for visit and hit bookkeeping
                    // and for the hit text.
                    int planIndex = f.tileIndex[index];
                    byte[] tile = s.cropBuf(rect[2] * rect[3]);
                    HiRes.copyRect(f.fb.data, f.stride, rect[0], rect[1], rect[2], rect[3], tile);
                    LumaImage img = new LumaImage(tile, rect[2], rect[3], rect[2]);
                    worker.eanOpts.timeBudgetMs = f.tileBudgetMs;
                    ean.reset();
                    long e1Start = System.nanoTime();
                    List<Result> out = ean.decode(img);
                    f.addEan1(System.nanoTime() - e1Start);
                    ArrayList<float[]> tileSignals = null;
                    if (out != null && !out.isEmpty()) {
                        tileSignals = null;
                    } else {
                        tileSignals = unread1D(ean);
                        if (!tileSignals.isEmpty() && !closed
                                && f.tileCount > 1 && System.nanoTime() < f.deadlineNs) {
                            // unread 1D bar seen: one more pass with a larger budget
                            worker.eanOpts.timeBudgetMs = Math.max(f.tileBudgetMs, 60);
                            ean.reset();
                            long e2Start = System.nanoTime();
                            out = ean.decode(img);
                            f.addEan2(System.nanoTime() - e2Start);
                            if (out == null || out.isEmpty()) tileSignals = unread1D(ean);
                        }
                    }
                    f.visited.incrementAndGet();
                    sweep.visited(planIndex, f.seq);
                    f.sweepEndNs = System.nanoTime();
                    ArrayList<Code> codes = new ArrayList<>();
                    if (out != null && !out.isEmpty()) {
                        Matrix mapping = new Matrix(f.bufferToView);
                        mapping.preTranslate(rect[0], rect[1]);
                        for (Result result : out) {
                            Code code = toCode(result, mapping);
                            if (code != null && !contains(codes, code)) codes.add(code);
                        }
                    }
                    if (codes.isEmpty()) {
                        // unread 1D bars become native-space candidates
                        if (tileSignals != null) for (float[] corners : tileSignals) {
                            // Tile-local corners are shifted by the tile origin into buffer
                            // pixels; the whole-frame decode then uses them for rescue and for the
                            // unread-buffer listener.
                            HiRes.toNative(corners, rect[0], rect[1], 1f, 1f);
                            f.addCandidate(corners);
                        }
                        continue;
                    }
                    f.hitTile = planIndex;
                    f.hit.set(true); // stop-on-hit jobs check this before their next step
                    sweep.hit(planIndex);
                    f.saveHit();
                    long firstNs = firstFrameNs;
                    long firstMs = firstNs == 0 ? 0 : (System.nanoTime() - firstFrameNs) / 1_000_000;
                    // Only the first tile hit sets this text; nothing shown here clears it again.
                    if (hitText.isEmpty()) hitText = String.format(Locale.US,
                            "first read %d ms after the first frame | %dx%d tile %d/%d | %d ms into its frame | %d tiles swept",
                            firstMs, f.w, f.h, planIndex, f.tileCount,
                            (System.nanoTime() - f.startNs) / 1_000_000, f.visited.get());
                    deliver(codes, new ArrayList<float[]>(), f.seq);
                }
                // The whole-frame decode runs inline on this worker and shares this job's single
                // frame reference. body skips it when stop-on-hit applies and a tile already hit.
                if (thenWhole && !closed)
                    new DecodeJob(worker, f.fb.data, f.w, f.h, f.stride,
                            new Matrix(f.bufferToView), f.seq, 0, 0, f.w, f.h,
                            f.budgetMs, false, f.escalated, f).body();
            } catch (Exception ignored) {
            } finally { worker.busy.set(false); f.release(); }
        }
    }

    /** One copied frame shared by its decode jobs. */
    private final class Frame {
        final FrameBuf fb;
        final int w, h, stride, seq;
        final Matrix bufferToView;
        volatile long downNs;
        final long copyNs, startNs = System.nanoTime();
        volatile boolean wholeSkipped;
        volatile long wholeNs;
        volatile long rescueNs;
        volatile long sweepEndNs;
        volatile int mW, mH;
        int budgetMs;
        boolean escalated;
        boolean fast;
        boolean stopOnHit;
        int[][] tiles = new int[0][];
        int[] tileIndex = new int[0];
        int tileCount;
        /**
         * Overwritten by submitPipeline whenever the frame has tiles.
         */
        int tileBudgetMs = 20;
        /**
         * Frames without a tile sweep have no deadline.
         */
        long deadlineNs = Long.MAX_VALUE;
        /**
         * Shared tile cursor that TileJobs advance atomically.
         */
        final AtomicInteger next = new AtomicInteger();
        final AtomicInteger visited = new AtomicInteger();
        final AtomicBoolean hit = new AtomicBoolean(false);
        volatile int hitTile = -1; // tile index of a hit (timing)
        private long ean1Ns, ean2Ns; // EAN pass 1 / pass 2 time
        synchronized void addEan1(long ns) { ean1Ns += ns; }
        synchronized void addEan2(long ns) { ean2Ns += ns; }
        synchronized long ean1() { return ean1Ns; }
        synchronized long ean2() { return ean2Ns; }
        private final AtomicBoolean hitSaved = new AtomicBoolean(false);
        /**
         * Only fastStep's aim-first branch sets this to false, for the span of the full-frame
         * copy.
         */
        volatile boolean copied = true;
        Frame(FrameBuf fb, int w, int h, int stride, int seq,
              Matrix bufferToView, long copyNs) {
            this.fb = fb; this.w = w; this.h = h; this.stride = stride;
            this.seq = seq; this.bufferToView = bufferToView; this.copyNs = copyNs;
        }
        private final ArrayList<float[]> cand = new ArrayList<>(); // native rects
        void addCandidate(float[] corners) {
            synchronized (cand) { cand.add(corners); }
            // Candidates are also reported to the sweep with the frame's sequence number.
            sweep.candidate(corners, seq);
        }
        ArrayList<float[]> candidates() { synchronized (cand) { return new ArrayList<>(cand); } }

        /**
         * Saves the frame once on the first hit; while the whole frame is not copied yet it only
         * marks the save as pending.
         */
        void saveHit() {
            // A hit is saved once per frame, from the first of the competing jobs that wins the
            // compareAndSet.
            FrameSaver s = saver; if (s == null) return;
            if (!copied) { hitSavePending = true; return; }
            if (hitSaved.compareAndSet(false, true))
                s.offer(fb.data, stride, w, h, lastRotation, true);
        }
        volatile boolean hitSavePending;

        /** Reference drop; the last one frees the buffer and notes the timing of non-fast frames. */
        void release() {
            // Reaching zero makes the pooled buffer free for the next frame. Only pipelined frames
            // are timed; fast frames are not.
            if (fb.refs.decrementAndGet() == 0 && !fast) noteTiming(this);
        }
    }

    /** Runs a fast-mode job list (aim tile, native tile, whole-frame EAN, all formats) on one worker. */
    private final class FastJob implements Runnable {
        private final Worker worker;
        private final Frame f;
        private final int[] jobs;
        private final int[] aim;
        private final boolean aimCopied;
        FastJob(Worker worker, Frame f, int[] jobs, int[] aim, boolean aimCopied) {
            this.worker = worker; this.f = f; this.jobs = jobs; this.aim = aim;
            this.aimCopied = aimCopied;
        }
        @Override public void run() {
            try {
                for (int mode : jobs) {
                    if (closed || f.stopOnHit && f.hit.get()) break;
                    long t0 = SystemClock.uptimeMillis();
                    if (mode == FastEan.ALL) {
                        new DecodeJob(worker, f.fb.data, f.w, f.h, f.stride, new Matrix(f.bufferToView),
                                f.seq, 0, 0, f.w, f.h, f.budgetMs, false, f.escalated, f).body();
                        fastAllMs = SystemClock.uptimeMillis() - t0;
                        if (f.hit.get() && fastFirstJob.isEmpty()) fastFirstJob = "all formats";
                        continue;
                    }
                    RapDecoder ean = worker.eanDecoder(eanFormats);
                    // No EAN formats means no EAN decoder, so only ALL modes do any work.
                    if (ean == null) continue;
                    if (worker.scratch == null) worker.scratch = new HiRes.Scratch();
                    Matrix mapping = new Matrix(f.bufferToView); LumaImage image;
                    if (mode == FastEan.AIM || mode == FastEan.TILE) { // aim tile or native tile
                        if (aim == null) continue;
                        byte[] tile = worker.scratch.cropBuf(aim[2] * aim[3]);
                        // The aim tile was already copied into this worker's crop buffer by
                        // fastStep when aimCopied is set; a native tile is copied from the frame
                        // buffer.
                        if (!aimCopied || mode == FastEan.TILE) HiRes.copyRect(f.fb.data, f.stride, aim[0], aim[1], aim[2], aim[3], tile);
                        image = new LumaImage(tile, aim[2], aim[3], aim[2]);
                        mapping.preTranslate(aim[0], aim[1]);
                        worker.eanOpts.timeBudgetMs = mode == FastEan.AIM ? FastEan.AIM_MS : FastEan.TILE_MS;
                    } else if ((long) f.w * f.h > 3_300_000L) {
                        int[] small = HiRes.wholeSize(f.w, f.h);
                        byte[] wholeFrame = worker.scratch.wholeBuf(small[0] * small[1]);
                        HiRes.downscale(f.fb.data, f.stride, f.w, f.h, wholeFrame, small[0], small[1], worker.scratch);
                        image = new LumaImage(wholeFrame, small[0], small[1], small[0]);
                        float scaleX = (float) f.w / small[0], scaleY = (float) f.h / small[1];
                        mapping.preTranslate((scaleX - 1f) / 2f, (scaleY - 1f) / 2f);
                        mapping.preScale(scaleX, scaleY);
                        worker.eanOpts.timeBudgetMs = FastEan.WHOLE_MS;
                    } else {
                        image = new LumaImage(f.fb.data, f.w, f.h, f.stride);
                        worker.eanOpts.timeBudgetMs = FastEan.WHOLE_MS;
                    }
                    // A stop-on-hit frame needs only one code from a decode; otherwise up to four
                    // are taken.
                    worker.eanOpts.maxCodes = f.stopOnHit ? 1 : 4;
                    ean.reset();
                    List<Result> out = ean.decode(image);
                    long elapsed = SystemClock.uptimeMillis() - t0;
                    if (mode == FastEan.AIM) fastAimMs = elapsed;
                    else if (mode == FastEan.TILE) fastTileMs = elapsed;
                    else fastEanMs = elapsed;
                    if (out != null && !out.isEmpty() && !closed) {
                        ArrayList<Code> codes = new ArrayList<>();
                        for (Result result : out) {
                            Code code = toCode(result, mapping);
                            if (code != null && !contains(codes, code)) codes.add(code);
                        }
                        if (!codes.isEmpty()) {
                            // Only the job that first sets hit names the winning job. With
                            // stopOnHit, later reads from other jobs of the frame are not
                            // delivered.
                            boolean first = f.hit.compareAndSet(false, true);
                            if (first && fastFirstJob.isEmpty())
                                fastFirstJob = mode == FastEan.AIM ? "aim tile"
                                        : mode == FastEan.TILE ? "native tile" : "whole frame";
                            if (!f.stopOnHit || first) {
                                deliver(codes, new ArrayList<float[]>(), f.seq);
                                f.saveHit();
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            } finally { worker.busy.set(false); f.release(); }
        }
    }
    /**
     * Fast mode's own pool of three buffers, kept apart from the pipelined pool so the two paths
     * never share a buffer.
     */
    private final FrameBuf[] fastPool = {new FrameBuf(), new FrameBuf(), new FrameBuf()};
}
