package com.lannelix.rapscan;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

/**
 * Camera2 backend for a back camera.
 *
 * <p>Two modes share the open/configure/capture machinery:</p>
 * <ul>
 *   <li>FAST takes its YUV_420_888 sizes and crop zoom factors from the fast plan
 *       (or the wide plan for the 16:9 run).</li>
 *   <li>SHARP lists the camera's YUV_420_888 reader sizes.</li>
 * </ul>
 *
 * <p>Sizes are tried in order; a size that delivers no picture within 1.5 seconds,
 * or whose session cannot be configured, steps down to the next one. The size that
 * worked is remembered and tried first next time; a complete failure is remembered
 * per app version.</p>
 *
 * <p>Session output: one YUV reader plus the TextureView preview. On API 26+ the
 * session can start before the preview surface exists and the preview joins later
 * through finalizeOutputConfigurations; if that fails once, the preview goes into
 * the session itself. On API 28+ the session is built with session parameters
 * first.</p>
 *
 * <p>Any failure reports through {@link Events#onFallback(String)}.</p>
 */
final class Cam2Session {

    interface Events {
        /** Backend failed; the caller falls back. */
        void onFallback(String reason);
        /** First frame arrived; text describes the running sizes. */
        void onRunning(String text);
    }

    static final int MODE_FAST = 1;
    static final int MODE_SHARP = 2;
    static final long FOCUS_PRESET_MS = 200;
    private static final long PREVIEW_JOIN_WAIT_MS = 300;
    // AF trigger and first-picture timeout
    private static final long AF_TRIGGER_TIMEOUT_MS = 1500;

    // fraction passed to the metering rectangle
    private static final float METER_FRAC = 0.4f;

    private final Context app;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String cameraChoice;
    private final String version;
    private final boolean wide;
    private final int screenW;
    private final int screenH;
    private final float zoomOverride;
    private final int[] forceSize;
    private final long scanStartMs;
    private final Events events;

    private volatile boolean torch;
    private volatile float zoom = 1f;
    // crop zoom of the running size
    private volatile float baseZoom = 1f;
    private volatile boolean stopped;
    private volatile boolean failed;
    private volatile boolean quietFail;

    private volatile HybridAnalyzer analyzer;
    private volatile TextureView textureView;

    private volatile String cameraId;
    private int[][] order = new int[0][];
    // FAST: crop zoom and frame rate per order entry
    private float[] orderZoom = new float[0];
    private double[] orderFps = new double[0];
    private volatile int[] previewSz;
    private volatile int[] fps;
    private volatile boolean flashOk;
    private volatile boolean afOk;
    private volatile boolean zoomRatioApi;
    private volatile float maxZoom = 1f;
    private volatile int activeL;
    private volatile int activeT;
    private volatile int activeW;
    private volatile int activeH;
    private volatile int sensorOrientation;
    private volatile int maxAfRegions;
    private volatile int maxAeRegions;
    private volatile boolean oisOk;
    private volatile boolean manualSensor;
    // 0 = no lens-position control
    private volatile float minFocusDist;
    // remembered lens position for the first request of a size; -1 none
    private volatile float focusPreset = -1f;
    private volatile float lastFocusDist = -1f;
    private boolean focusPresetOn;       // current size: first request carries the preset
    private volatile int gen;
    private int idx;
    private volatile int attemptFrames;
    private volatile boolean sessionParams;
    private boolean attemptParams;              // current session is built with session parameters
    private boolean previewInRequest;  // preview surface is part of the repeating request
    private volatile boolean deferredUsed;     // a size ran with the preview joining later
    private boolean deferredBroken;   // deferred joining failed once: never try again
    private boolean paramsBroken;     // SessionParameters failed once
    // preview output config awaiting finalizeOutputConfigurations; null when the
    // preview was in the session from the start
    private OutputConfiguration deferredCfg;

    private CameraDevice device;
    private CameraCaptureSession session;
    private CaptureRequest.Builder builder;
    private CaptureRequest.Builder preBuilder; // built with the session params
    private ImageReader reader;
    private Surface previewSurface;

    private volatile long startedAt;    // elapsedRealtime at start
    private volatile long firstTsNs;
    private volatile long lastTsNs;
    private volatile int totalFrames;
    private volatile long procNs;
    private volatile Matrix bufferToViewMatrix;
    private volatile int bufW;
    private volatile int bufH;
    private volatile long exposureNs;
    private volatile int sensitivity;

    private HandlerThread thread;
    private Handler handler;
    private boolean openPending;

    // fails the backend when the camera does not open in time
    private final Runnable openTimeout = new Runnable() { @Override public void run() {
        if (device == null && !stopped) fail("camera did not open within 4000 ms", false);
    }};

    Cam2Session(Context c, String choice, String version, boolean torch, float zoom,
                int mode, int screenW, int screenH, float zoomOverride, int[] forceSize,
                long scanStartMs, Events events) {
        this.app = c.getApplicationContext();
        this.cameraChoice = choice != null ? choice : "";
        this.version = version;
        this.torch = torch;
        // Only the lower bound is applied here. The upper bound follows once maxZoom and baseZoom
        // are known.
        this.zoom = Math.max(1f, zoom);
        this.mode = mode;
        // The wide run is FAST with zoomOverride exactly 1. It uses widePlan, a 1920x1080 preview
        // target and its own memory key.
        this.wide = mode == MODE_FAST && zoomOverride == 1f;
        this.screenW = screenW;
        this.screenH = screenH;
        this.zoomOverride = zoomOverride;
        this.forceSize = forceSize;
        this.scanStartMs = scanStartMs;
        this.events = events;
    }

    private final int mode;

    /** Camera id for the choice if it is a back camera this backend serves, else null. */
    static String resolveId(Context c, String choice) {
        try {
            CameraManager m = (CameraManager) c.getSystemService(Context.CAMERA_SERVICE);
            if (m == null) return null;
            String[] ids = m.getCameraIdList();
            boolean auto = Cameras.isAuto(choice);
            // front and zoom choices are not served by this backend
            if (!auto && ("front".equalsIgnoreCase(choice) || "zoom:min".equals(choice))) return null;
            for (String id : ids) {
                // Without auto, only the id equal to the choice is checked. With auto, the first
                // back camera that qualifies is returned.
                if (!auto && !id.equals(choice)) continue;
                CameraCharacteristics ch = m.getCameraCharacteristics(id);
                final Integer facing = ch.get(CameraCharacteristics.LENS_FACING);
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                final int[] caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                // A camera that lists no capabilities is accepted; one that lists them must
                // include BACKWARD_COMPATIBLE.
                boolean real = true;
                if (caps != null) {
                    real = false;
                    // only backward-compatible cameras
                    for (int cap : caps) {
                        if (cap == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) real = true;
                    }
                }
                if (real) {
                    return id;
                }
            }
        } catch (Exception ignored) {
            // nothing readable: no camera for this backend
        }
        return null;
    }

    /** Failure-memory key for one size job. */
    static String memoryKey(String id, int mode) {
        // FAST and SHARP keep separate entries for the same camera id.
        return mode == MODE_FAST ? "fast_" + Cam2Plan.memoryKey(id)
                : Cam2Plan.memoryKey(id);
    }
    private String memKey(String id) {
        // the wide run mode keeps its own failure and size memory
        return wide ? "wide_" + Cam2Plan.memoryKey(id) : memoryKey(id, mode);
    }
    /** Lens position memory key. */
    static String focusKey(String id) {
        return "cam2_focus_" + id;
    }

    /** True iff this size job already failed with this app version. */
    static boolean knownBad(Context c, String id, String version, int mode) {
        return Cam2Plan.failedFor(Prefs.get(c, memoryKey(id, mode)), version);
    }

    /** Open the camera. Call once. */
    void start() {
        stopped = false;
        startedAt = SystemClock.elapsedRealtime();
        thread = new HandlerThread("rapscan-cam2", Process.THREAD_PRIORITY_DISPLAY);
        thread.start();
        handler = new Handler(thread.getLooper());
        // All camera work runs on this thread, and the state and capture callbacks use the same
        // handler.
        handler.post(new Runnable() { @Override public void run() { openCamera(); } });
    }

    void setAnalyzer(HybridAnalyzer a) {
        analyzer = a;
    }

    /** The TextureView that shows the preview. */
    void attachTexture(TextureView tv) {
        if (tv == null || stopped) return;
        textureView = tv;
        // texMs records only the first attach.
        if (texMs < 0) texMs = SystemClock.uptimeMillis() - scanStartMs;
        final Handler h = handler;
        if (h != null) h.post(new Runnable() { @Override public void run() { onTextureReady(); } });
    }

    /** Close session, device and thread. Idempotent. */
    void stop() {
        if (stopped) return;
        stopped = true;
        final Handler h = handler;
        if (h == null) return;
        // Pending timers and retries, the open timeout included, are dropped before closeAll runs
        // on the camera thread.
        h.removeCallbacksAndMessages(null);
        h.post(new Runnable() { @Override public void run() { closeAll(); } });
    }

    /** A new view size arrived: recompute the matrices. */
    void onViewSize(int w, int h) {
        final Handler hh = handler;
        if (hh != null && !stopped) hh.post(new Runnable() { @Override public void run() { updateMatrices(); } });
    }

    void setTorch(boolean on) {
        torch = on;
        pushRequest();
    }

    /** Digital zoom factor relative to the size's crop; clamped to getMaxZoom(). */
    void setZoom(float factor) {
        zoom = Math.max(1f, Math.min(getMaxZoom(), factor));
        pushRequest();
    }

    /** Current zoom factor, relative to the start. */
    float getZoom() { return zoom; }

    /** Upper reachable zoom factor, relative to the start. */
    float getMaxZoom() { return Math.max(1f, maxZoom / Math.max(1f, baseZoom)); }

    /** Crop zoom of the running size candidate. */
    float baseZoom() { return baseZoom; }

    String cameraIdText() {
        String id = cameraId;
        return id != null ? id : "";
    }

    /** True once enough frames were seen, the backend failed, or 5 s have passed. */
    boolean reportReady() {
        if (failed) return true;
        // The report is ready after 40 frames or 5000 ms since start, whichever comes first.
        if (totalFrames >= 40) return true;
        long s = startedAt;
        return s > 0 && SystemClock.elapsedRealtime() - s > 5000;
    }

    /** Sensor rate from frame timestamps, 0 when unknown. */
    double measuredFps() {
        int n = totalFrames;
        long dt = lastTsNs - firstTsNs;
        // n frames span n - 1 intervals: 31 frames over 1e9 ns give 30 fps. Fewer than three
        // frames report 0.
        return n > 2 && dt > 0 ? (n - 1) * 1e9 / dt : 0;
    }

    /** One-line summary. */
    String speedText() {
        final String chosen = this.chosen;
        final double fps = measuredFps();
        final long et = exposureNs;
        final int[] pv = previewSz;
        final Locale us = Locale.US;
        String run = mode == MODE_FAST ? (wide ? "cam2 wide" : "cam2 fast") : "cam2 sharp";
        String sz = chosen.isEmpty() ? "?" : chosen;
        String fpsText = fps > 0 ? String.format(us, "%.0f", fps) : "-";
        String pvText = pv != null ? pv[0] + "x" + pv[1] : "?";
        // This prints the total crop before the maxZoom clamp: baseZoom 1.5 with zoom 2 prints
        // 3.00x.
        float crop = baseZoom * zoom;
        String openText = formatMs(openMs);
        String cfgText = formatMs(cfgMs);
        String firstText = formatMs(firstFrameMs);
        String pvJoinText = formatMs(previewMs);
        String focusText = formatMs(focusMs);
        String scanText = formatMs(afScanMs);
        String expText = et > 0 ? String.format(us, "%.1f ms", et / 1e6) : "-";
        return String.format(us,
                "%s %s@%s pv %s crop %.2fx | open %s | cfg %s | frame1 %s | pv %s | focus %s (scan %s) | exp %s iso %d",
                run, sz, fpsText, pvText, crop, openText, cfgText, firstText, pvJoinText, focusText, scanText, expText, sensitivity);
    }

    // ms since scanStartMs per stage, -1 until reached
    private volatile long openMs = -1;
    private volatile long firstFrameMs = -1;

    private static String formatMs(long ms) {
        return ms < 0 ? "-" : ms + " ms";
    }
    private volatile long focusMs = -1;
    private volatile long cfgMs = -1;
    private volatile long texMs = -1;
    private volatile long previewMs = -1;
    private volatile long afScanMs = -1;

    /** Millis of the first analyzed frame since the scan start; -1 until then. */
    long firstFrameMs() {
        return firstFrameMs;
    }

    /** Measurement block for the report. */
    String report() {
        StringBuilder b = new StringBuilder();
        b.append("Camera backend: Camera2 direct (")
                .append(mode == MODE_FAST ? (wide ? "Fast EAN camera, 16:9 like Scandit"
                        : "Fast EAN camera") : "Sharpest camera test")
                .append("), camera id ").append(cameraIdText()).append('\n');
        b.append("  sensor orientation ").append(sensorOrientation)
                .append(", active array ").append(activeW).append('x').append(activeH)
                .append(", max zoom ").append(String.format(Locale.US, "%.1f", maxZoom))
                .append(", torch ").append(flashOk ? "yes" : "no")
                .append(", continuous focus ").append(afOk ? "yes" : "no")
                .append(", AF regions ").append(maxAfRegions)
                .append(", AE regions ").append(maxAeRegions)
                .append(", OIS ").append(oisOk ? "yes" : "no").append('\n');
        int[] pv = previewSz;
        TextureView tv = textureView;
        b.append("  preview stream ").append(pv != null ? pv[0] + "x" + pv[1] : "?")
                .append(", view ")
                .append(tv != null ? tv.getWidth() : 0).append('x')
                .append(tv != null ? tv.getHeight() : 0).append(" px")
                .append(", deferred preview ").append(deferredUsed ? "yes" : "no")
                .append(", sizes to try ");
        for (int i = 0; i < order.length; i++) {
            b.append(i > 0 ? ", " : "").append(order[i][0]).append('x').append(order[i][1]);
            if (mode == MODE_FAST && i < orderZoom.length) {
                b.append(String.format(Locale.US, " (crop %.2fx, %.0f fps)",
                        orderZoom[i], i < orderFps.length ? orderFps[i] : 0.0));
            }
        }
        b.append('\n');
        int[] fr = fps;
        b.append("  AE fps range ").append(fr != null ? fr[0] + "-" + fr[1] : "default").append('\n');
        b.append("  analysis size chosen: ").append(chosen.isEmpty() ? "none" : chosen)
                .append(String.format(Locale.US, ", crop zoom %.2f", baseZoom)).append('\n');
        b.append("  ms from the scan start: camera open ").append(formatMs(openMs))
                .append(", session configured ").append(formatMs(cfgMs))
                .append(sessionParams ? " (with session parameters)" : "")
                .append(", texture ").append(formatMs(texMs))
                .append(", first frame ").append(formatMs(firstFrameMs))
                .append(", preview joined ").append(formatMs(previewMs))
                .append(", AF scanning ").append(formatMs(afScanMs))
                .append(", focus ").append(formatMs(focusMs)).append('\n');
        b.append("  MANUAL_SENSOR ").append(manualSensor ? "yes" : "no")
                .append(String.format(Locale.US, ", minimum focus distance %.2f dpt", minFocusDist))
                .append(focusPreset > 0
                        ? String.format(Locale.US, ", lens preset %.2f dpt", focusPreset)
                        : ", no lens preset")
                .append(lastFocusDist >= 0
                        ? String.format(Locale.US, ", lens now %.2f dpt", lastFocusDist) : "")
                .append('\n');
        long et = exposureNs;
        b.append("  newest frame: exposure ")
                .append(et > 0 ? String.format(Locale.US, "%.2f ms", et / 1e6) : "not reported")
                .append(", ISO ").append(sensitivity > 0 ? String.valueOf(sensitivity) : "not reported")
                .append('\n');
        int n = totalFrames;
        // dt is in elapsedRealtime milliseconds, so 31 frames over 1000 ms give 30.0 fps. The
        // sensor-timestamp rate is printed beside it.
        long dt = lastFrameAt - firstFrameAt;
        if (n > 1 && dt > 0) {
            b.append(String.format(Locale.US,
                    "  frames %d, measured %.1f fps (sensor timestamps %.1f fps), %.1f ms per frame in the camera callback (copy + hand-over)\n",
                    n, (n - 1) * 1000.0 / dt, measuredFps(), procNs / 1e6 / n));
        } else {
            b.append("  frames ").append(n).append('\n');
        }
        synchronized (notes) { b.append(notes); }
        return b.toString();
    }

    // lifecycle lines for the report
    private final StringBuilder notes = new StringBuilder();

    private void note(String s) {
        synchronized (notes) {
            notes.append("  ").append(SystemClock.elapsedRealtime() - startedAt)
                    .append(" ms: ").append(s).append('\n');
        }
    }

    // --- session build -----------------------------------------------------------

    boolean failedQuietly() {
        return quietFail;
    }

    /** Fail without remembering the failure, marked as quiet. */
    private void failQuietly(String reason) {
        quietFail = true;
        fail(reason, false);
    }

    private void fail(final String reason, boolean remember) {
        // Only the first failure reports, so fail calls onFallback at most once.
        if (failed) return;
        failed = true;
        note("FAILED: " + reason);
        final String id = cameraId;
        if (remember && id != null) {
            try {
                // This is written under memKey, the key that also holds the remembered size.
                // openCamera reads it and fails quietly on the next start with the same version.
                Prefs.set(app, memKey(id), Cam2Plan.failMemory(version));
            } catch (RuntimeException ignored) {
            }
        }
        main.post(new Runnable() { @Override public void run() {
            if (!stopped) events.onFallback(reason);
        }});
    }

    /** Append the sizes to out as {w, h} pairs. */
    private static void addAll(ArrayList<int[]> out, Size[] s) {
        if (s == null) return;
        for (Size v : s) out.add(new int[]{v.getWidth(), v.getHeight()});
    }

    /** Current view size in pixels; the screen size stands in before the view is laid out. */
    private int[] viewSize() {
        TextureView tv = textureView;
        if (tv != null && tv.getWidth() > 0 && tv.getHeight() > 0) {
            return new int[]{tv.getWidth(), tv.getHeight()};
        }
        return new int[]{screenW, screenH};
    }

    @SuppressLint("MissingPermission")
    private void openCamera() {
        if (stopped) return;
        boolean started = false;
        try {
            String id = resolveId(app, cameraChoice);
            if (id == null) {
                failQuietly("camera choice '" + cameraChoice + "' is not a back camera this backend can serve");
                return;
            }
            cameraId = id;

            // a previous failure with this app version ends the try at once
            if (Cam2Plan.failedFor(Prefs.get(app, memKey(id)), version)) {
                failQuietly("it failed on camera " + id + " with this app version before (CameraX is used at once)");
                return;
            }

            CameraManager cm = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
            // set before the async open runs, checked on the device thread
            openPending = true;
            // onOpened and stop() remove this timeout. If it fires, it fails the backend without
            // remembering the failure.
            handler.postDelayed(openTimeout, Cam2Plan.OPEN_TIMEOUT_MS);
            note("opening camera " + id);
            // The device opens asynchronously while the characteristics below are read. onOpened
            // comes on this same handler, so it cannot run before this method returns, and order
            // and previewSz are filled by the time it calls nextSize.
            cm.openCamera(id, stateCb, handler);
            started = true;

            CameraCharacteristics ch = cm.getCameraCharacteristics(id);
            StreamConfigurationMap map = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Rect array = ch.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Integer orient = ch.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (map == null || array == null || orient == null) {
                fail("the camera does not describe its streams", true);
                return;
            }
            sensorOrientation = orient;
            activeL = array.left;
            activeT = array.top;
            activeW = array.width();
            activeH = array.height();

            Float mz = ch.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            maxZoom = mz != null ? mz : 1f;
            if (Build.VERSION.SDK_INT >= 30) {
                Range<Float> zr = ch.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE);
                if (zr != null) {
                    zoomRatioApi = true;
                    // capped at 10x
                    maxZoom = Math.min(10f, zr.getUpper());
                }
            }
            int[] caps = ch.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
            if (caps != null) {
                for (int c : caps) {
                    if (c == CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) manualSensor = true;
                }
            }
            Float md = ch.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
            minFocusDist = md != null ? md : 0f;

            // size order; the remembered size goes first
            if (mode == MODE_FAST) {
                android.util.Size[] yuv = map.getOutputSizes(ImageFormat.YUV_420_888);
                int[][] fastSizes = sizes(yuv);
                long[] fastDurations = minDurations(map, yuv);
                Cam2Plan.Fast[] plan;
                if (wide) {
                    android.util.Size[] highRes = map.getHighResolutionOutputSizes(ImageFormat.YUV_420_888);
                    plan = Cam2Plan.widePlan(fastSizes, fastDurations,
                            sizes(highRes),
                            minDurations(map, highRes),
                            activeW, activeH, forceSize);
                } else {
                    plan = Cam2Plan.fastPlan(fastSizes, fastDurations,
                            activeW, activeH, maxZoom, zoomOverride, forceSize);
                }
                // a size that ran before goes first, unless a size is forced
                int[] ok = Cam2Plan.parseOk(Prefs.get(app, memKey(id)));
                if (forceSize == null && ok != null) {
                    // The loop starts at 1 because entry 0 is already first. The arraycopy shifts
                    // entries 0..i-1 one place right and keeps their order, so A,B,C,D with C
                    // remembered becomes C,A,B,D.
                    for (int i = 1; i < plan.length; i++) {
                        if (plan[i].w == ok[0] && plan[i].h == ok[1]) {
                            Cam2Plan.Fast f = plan[i];
                            System.arraycopy(plan, 0, plan, 1, i);
                            plan[0] = f;
                            break;
                        }
                    }
                }
                int[][] list = new int[plan.length][];
                float[] zoomList = new float[plan.length];
                double[] fpsList = new double[plan.length];
                for (int i = 0; i < plan.length; i++) {
                    list[i] = new int[]{plan[i].w, plan[i].h};
                    zoomList[i] = plan[i].zoom;
                    fpsList[i] = plan[i].fps;
                }
                orderZoom = zoomList;
                orderFps = fpsList;
                order = list;
            } else {
                ArrayList<int[]> sizes = new ArrayList<>();
                addAll(sizes, map.getOutputSizes(ImageFormat.YUV_420_888));
                addAll(sizes, map.getHighResolutionOutputSizes(ImageFormat.YUV_420_888));
                // SHARP takes the standard and high-resolution YUV sizes together, runs them
                // through readerSizes with the limit Cam2Plan.HIRES_MAX_PIXELS, then puts the
                // remembered size first.
                order = Cam2Plan.withRemembered(Cam2Plan.readerSizes(
                        sizes.toArray(new int[sizes.size()][]), Cam2Plan.HIRES_MAX_PIXELS),
                        Cam2Plan.parseOk(Prefs.get(app, memKey(id))));
            }
            if (order.length == 0) {
                fail("no suitable YUV size", true);
                return;
            }

            // preview size from the SurfaceTexture sizes
            ArrayList<int[]> textures = new ArrayList<>();
            addAll(textures, map.getOutputSizes(SurfaceTexture.class));
            int[] vs = viewSize();
            // the wide run takes a 16:9 preview; otherwise the view size decides
            previewSz = wide
                    ? Cam2Plan.previewSize(textures.toArray(new int[textures.size()][]), 1920, 1080)
                    : Cam2Plan.previewSize(textures.toArray(new int[textures.size()][]), vs[0], vs[1]);
            if (previewSz == null) {
                fail("no preview size", true);
                return;
            }

            // AE target fps range picked from the offered ranges
            android.util.Range<Integer>[] fr = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
            if (fr != null) {
                int[][] ranges = new int[fr.length][];
                for (int i = 0; i < fr.length; i++) {
                    ranges[i] = new int[]{fr[i].getLower(), fr[i].getUpper()};
                }
                fps = Cam2Plan.fpsRange(ranges);
            }

            flashOk = Boolean.TRUE.equals(ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE));
            int[] afModes = ch.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
            if (afModes != null) {
                for (int m : afModes) if (m == CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE) afOk = true;
            }
            Integer mra = ch.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
            maxAfRegions = mra != null ? mra : 0;
            Integer mre = ch.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AE);
            maxAeRegions = mre != null ? mre : 0;
            int[] ois = ch.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);
            if (ois != null) {
                for (int m : ois) if (m == CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON) oisOk = true;
            }

            // lens position remembered from an earlier run: the first request of a size focuses there
            if (manualSensor && afOk && minFocusDist > 0) {
                try {
                    float p = Float.parseFloat(Prefs.get(app, focusKey(id)).trim());
                    // Only values in (0, minFocusDist] diopters are accepted, the range
                    // LENS_FOCUS_DISTANCE takes on this lens.
                    if (p > 0 && p <= minFocusDist) focusPreset = p;
                } catch (RuntimeException ignored) {
                    // no remembered preset: plain continuous focus
                }
            }

            // maxZoom is known now while baseZoom is still 1; nextSize clamps again for each size.
            zoom = Math.max(1f, Math.min(getMaxZoom(), zoom));
            // the texture may already be ready
            onTextureReady();
        } catch (Exception e) {
            // Once cm.openCamera has been called, stateCb reports back on this thread and clears
            // openPending itself, so closeAll leaves the thread running for that callback. If the
            // exception came before the call, no callback follows, and clearing the flag lets
            // closeAll quit the thread.
            if (!started) openPending = false;   // a pending open completes from the worker; the timeout stands then
            // A CameraAccessException is not remembered, so the next start tries this camera
            // again. Any other open error is stored per app version and ends later starts with the
            // same version at once.
            fail("open: " + e, !(e instanceof CameraAccessException));
        }
    }

    private static int[][] sizes(android.util.Size[] s) {
        final int n = s == null ? 0 : s.length;
        int[][] out = new int[n][];
        for (int i = 0; i < n; i++) out[i] = new int[]{s[i].getWidth(), s[i].getHeight()};
        return out;
    }

    private static long[] minDurations(StreamConfigurationMap map, android.util.Size[] s) {
        final int n = s == null ? 0 : s.length;
        long[] out = new long[n];
        for (int i = 0; i < n; i++) {
            try {
                out[i] = map.getOutputMinFrameDuration(ImageFormat.YUV_420_888, s[i]);
            } catch (RuntimeException e) {
                out[i] = 0; // unknown
            }
        }
        return out;
    }

    /** Remember the current lens position for the next run. */
    void noteRead() {
        float d = lastFocusDist;
        String id = cameraId;
        if (d <= 0 || id == null) return;
        try {
            // Locale.US keeps a decimal point, so Float.parseFloat in openCamera reads the value
            // back.
            Prefs.set(app, focusKey(id), String.format(Locale.US, "%.3f", d));
        } catch (RuntimeException ignored) {
        }
    }

    private void onTextureReady() {
        if (stopped || failed) return;
        if (previewSurface == null) {
            TextureView tv = textureView;
            int[] pv = previewSz;
            if (tv == null || pv == null) return;
            SurfaceTexture st = tv.getSurfaceTexture();
            if (st == null) return; // callback follows later
            // The buffer size is set before the Surface is made, so the preview stream has
            // previewSz rather than the view size.
            st.setDefaultBufferSize(pv[0], pv[1]);
            previewSurface = new Surface(st);
            updateMatrices();
        }
        joinPreview();
    }

    /**
     * Adds the preview surface to the running session through its deferred output
     * configuration. On failure the session is made again with the preview in it
     * and no further deferral is tried.
     */
    private void joinPreview() {
        if (stopped || failed || previewSurface == null || previewInRequest) return;
        CameraCaptureSession s = session;
        if (s == null || deferredCfg == null || builder == null) {
            if (s == null) {
                // no session yet and none being configured: start one
                if (!sessionPending && device != null) nextSize();
            }
            return;
        }
        // wait for the first frame or the end of the join wait
        if (attemptFrames == 0 && !previewJoinWaitOver) return;
        try {
            // The surface goes into the same OutputConfiguration the session was created with.
            // finalizeOutputConfigurations accepts it only then, and only then can the request
            // target it.
            deferredCfg.addSurface(previewSurface);
            List<OutputConfiguration> out = new ArrayList<>();
            out.add(deferredCfg);
            session.finalizeOutputConfigurations(out);
            builder.addTarget(previewSurface);
            previewInRequest = true;
            session.setRepeatingRequest(builder.build(), captureCb, handler);
            previewMs = SystemClock.uptimeMillis() - scanStartMs;
            note("preview joined the running session");
        } catch (Exception e) {
            note("deferred preview failed: " + e + " (session made again with the preview)");
            // With deferredBroken set, nextSize builds the session with previewSurface as an
            // output from the start. idx is unchanged, so the same size runs again.
            deferredBroken = true;
            nextSize(); // same size, the preview goes into the session itself
        }
    }

    private void nextSize() {
        if (stopped || failed) return;
        closeSession();
        if (device == null) return;
        if (idx >= order.length) {
            fail(mode == MODE_FAST ? "none of the fast sizes worked" : "none of the sharp sizes worked", true);
            return;
        }
        // without a preview surface only the deferred path (API 26+) can start a session
        final boolean deferred = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !deferredBroken;
        // No session can start yet. onTextureReady later calls joinPreview, which calls nextSize
        // once a surface exists and no session is pending.
        if (previewSurface == null && !deferred) return;
        final int[] s = order[idx];
        // Every reader listener, session callback and delayed runnable of this attempt carries
        // myGen. Once gen moves on, callbacks from older attempts are ignored, or close what they
        // receive.
        final int myGen = ++gen;
        attemptFrames = 0;
        deferredCfg = null;
        preBuilder = null;
        previewJoinWaitOver = false;
        // one focus transition per size, and only when a preset exists
        focusPresetOn = focusPreset > 0;
        // FAST sizes carry their own crop zoom from the plan, while SHARP runs uncropped at 1.
        baseZoom = mode == MODE_FAST && idx < orderZoom.length ? orderZoom[idx] : 1f;
        // keep the user zoom within this size's reach
        zoom = Math.max(1f, Math.min(getMaxZoom(), zoom));
        note("trying " + s[0] + "x" + s[1] + (mode == MODE_FAST ? String.format(Locale.US, " crop %.2fx", baseZoom) : ""));

        try {
            // The reader holds at most two images. onImage takes only the newest and closes it,
            // and an image left open would count against that limit.
            ImageReader r = ImageReader.newInstance(s[0], s[1], ImageFormat.YUV_420_888, 2);
            reader = r;
            bufW = s[0];
            bufH = s[1];
            r.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override public void onImageAvailable(ImageReader ir) { onImage(ir, myGen); }
            }, handler);
            updateMatrices(); // reader size is final from here

            final CameraCaptureSession.StateCallback cb = new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession s) { onSessionConfigured(s, myGen); }
                @Override public void onConfigureFailed(CameraCaptureSession s) {
                    if (myGen != gen) return;
                    sessionPending = false;
                    // session parameters refused: retry the same size without them
                    if (attemptParams && !paramsBroken) {
                        paramsBroken = true;
                        sessionParams = false;
                        gen++;
                        note("session with session parameters failed to configure: again without them");
                        handler.post(new Runnable() { @Override public void run() { nextSize(); } });
                        return;
                    }
                    stepDown("the camera cannot run the preview with this size");
                }
            };
            sessionPending = true;
            attemptParams = false;
            // API 28+: try a session built with session parameters first
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !paramsBroken && createWithSessionParameters(r, cb)) {
                attemptParams = true;
            } else if (previewSurface == null) {
                // the surface arrives later (onTextureReady): reader-only configuration
                int[] pv = previewSz;
                // A Size plus SurfaceTexture.class gives an output with no surface yet. The
                // surface made in onTextureReady is added to it in joinPreview.
                deferredCfg = new OutputConfiguration(new Size(pv[0], pv[1]), SurfaceTexture.class);
                List<OutputConfiguration> out = new ArrayList<>();
                out.add(deferredCfg);
                out.add(new OutputConfiguration(r.getSurface()));
                deferredUsed = true;
                device.createCaptureSessionByOutputConfigurations(out, cb, handler);
            } else {
                deferredCfg = null;
                ArrayList<Surface> surfaces = new ArrayList<>();
                surfaces.add(previewSurface);
                surfaces.add(r.getSurface());
                device.createCaptureSession(surfaces, cb, handler);
            }
        } catch (Exception e) {
            sessionPending = false;
            // the deferred session failed synchronously: wait for the preview surface and retry
            if (previewSurface == null && !deferredBroken) {
                deferredBroken = true;
                deferredCfg = null;
                note("deferred session failed: " + e + " (waiting for the preview)");
                handler.post(new Runnable() { @Override public void run() { nextSize(); } });
                return;
            }
            stepDown("exception " + e);
        }
    }

    /**
     * Deferred or regular configuration as a session with session parameters: the
     * first capture already carries the request settings. On any error the caller
     * makes the plain session next.
     */
    private boolean createWithSessionParameters(ImageReader r, final CameraCaptureSession.StateCallback cb) {
        try {
            List<OutputConfiguration> out = new ArrayList<>();
            OutputConfiguration previewCfg;
            if (previewSurface == null) {
                final int[] pv = previewSz;
                previewCfg = new OutputConfiguration(new Size(pv[0], pv[1]), SurfaceTexture.class);
                out.add(previewCfg);
            } else {
                out.add(new OutputConfiguration(previewSurface));
                previewCfg = null;
            }
            out.add(new OutputConfiguration(r.getSurface()));
            CaptureRequest.Builder b = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            // Only the reader is targeted here. The preview is added later by onSessionConfigured
            // or joinPreview.
            b.addTarget(r.getSurface());
            applyControls(b);
            // every session callback runs on the session's handler
            final Handler h = handler;
            Executor onCallback = new Executor() { @Override public void execute(Runnable rn) { h.post(rn); } };
            SessionConfiguration cfg = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR, out, onCallback, cb);
            cfg.setSessionParameters(b.build());
            // deferredCfg tells onSessionConfigured and joinPreview whether the preview still has
            // to join. preBuilder hands the request given as session parameters to
            // onSessionConfigured, so the first repeating request matches it.
            deferredCfg = previewCfg;
            preBuilder = b;
            if (previewCfg != null) deferredUsed = true;
            device.createCaptureSession(cfg);
            // sessionParams only feeds the report; attemptParams marks the running attempt for
            // onConfigureFailed.
            sessionParams = true;
            return true;
        } catch (Exception e) {
            note("session parameters: " + e + " (session made without them)");
            deferredCfg = null;
            preBuilder = null;
            return false;
        }
    }

    /** The current size could not run: next smaller candidate, or fail. */
    private void stepDown(String reason) {
        if (stopped || failed) return;
        // Bumping gen here stops this attempt's frames and timers at once, before the posted
        // nextSize bumps it again for the next size.
        gen++;
        note(order[Math.min(idx, order.length - 1)][0] + "x"
                + order[Math.min(idx, order.length - 1)][1] + " failed: " + reason);
        idx++;
        handler.post(new Runnable() { @Override public void run() { nextSize(); } });
    }

    // a session is being configured
    private boolean sessionPending;
    // 0 not started, 1 pending, 2 done
    private int afTrigger;

    private void onSessionConfigured(CameraCaptureSession s, int myGen) {
        sessionPending = false;
        if (stopped || myGen != gen || device == null) {
            // a late session callback must not leak the session
            try { s.close(); } catch (RuntimeException ignored) { }
            return;
        }
        session = s;
        previewInRequest = false;
        afTrigger = 0;
        if (cfgMs < 0) cfgMs = SystemClock.uptimeMillis() - scanStartMs;
        try {
            if (preBuilder != null) {
                builder = preBuilder;   // first capture with the settings applied
                preBuilder = null;
            } else {
                builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                builder.addTarget(reader.getSurface());
            }
            // the preview is in the session from the start
            if (previewSurface != null && deferredCfg == null) {
                builder.addTarget(previewSurface);
                previewInRequest = true;
            }
            // Controls are applied again even to preBuilder. pushRequest does nothing while
            // session is null, so a torch or zoom change made during configuration takes effect
            // only here.
            applyControls(builder);
            s.setRepeatingRequest(builder.build(), captureCb, handler);
        } catch (Exception e) {
            stepDown("request: " + e);
            return;
        }
        note("session running" + (previewInRequest ? "" : " (preview deferred)")
                + (focusPresetOn
                ? String.format(Locale.US, ", lens preset %.2f dpt", focusPreset) : ""));

        // the deferred preview joins after the first frame or after this wait
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (myGen != gen || stopped) return;
            previewJoinWaitOver = true;
            joinPreview();
        }}, PREVIEW_JOIN_WAIT_MS);

        if (focusPresetOn) {
            // the preset holds the lens at capture start: after 200 ms continuous
            // focus takes over, then AF TRIGGER_START
            handler.postDelayed(new Runnable() { @Override public void run() {
                if (myGen != gen || stopped || session == null || builder == null) return;
                focusPresetOn = false;
                try {
                    applyControls(builder);
                    session.setRepeatingRequest(builder.build(), captureCb, handler);
                } catch (Exception e) {
                    note("focus hand-over: " + e);
                }
                startAfTrigger();
            }}, FOCUS_PRESET_MS);
        } else {
            startAfTrigger();
        }

        // a session that configures but delivers nothing steps down
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (stopped || myGen != gen || attemptFrames != 0) return;
            stepDown("no picture within " + AF_TRIGGER_TIMEOUT_MS + " ms");
        }}, AF_TRIGGER_TIMEOUT_MS);
    }

    /** One AF trigger start per configured size. */
    private void startAfTrigger() {
        // Without continuous focus no trigger is sent. afTrigger 2 keeps captureCb from cancelling
        // anything.
        if (!afOk || session == null || builder == null) {
            afTrigger = 2;
            return;
        }
        try {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            session.capture(builder.build(), captureCb, handler);
            // afTrigger goes to 1 only after the capture was accepted. captureCb then cancels on
            // the first locked state.
            afTrigger = 1;
        } catch (Exception e) {
            afTrigger = 2;
            note("AF trigger: " + e);
        } finally {
            // the trigger rides one capture only
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        }
        // a trigger that never locks is cancelled
        final int myGen = gen;
        // After a size change this timeout does nothing, because the new size starts its own
        // trigger.
        handler.postDelayed(new Runnable() { @Override public void run() {
            if (myGen == gen && afTrigger == 1) cancelAfTrigger();
        }}, AF_TRIGGER_TIMEOUT_MS);
    }

    /** End a pending AF trigger. */
    private void cancelAfTrigger() {
        // This is set before the cancel capture, so repeated locked results in captureCb do not
        // cancel a second time.
        afTrigger = 2;
        if (stopped || session == null || builder == null) return;
        try {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            session.capture(builder.build(), null, handler);
        } catch (Exception e) {
            note("AF cancel: " + e);
        } finally {
            builder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_IDLE);
        }
    }

    /** Sets focus, exposure, torch, stabilization, zoom and metering on a request. */
    private void applyControls(CaptureRequest.Builder b) {
        // AF: a remembered lens position wins over continuous focus
        if (afOk && focusPresetOn && focusPreset > 0) {
            // start at the remembered lens position, CONTINUOUS_PICTURE from there on
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF);
            b.set(CaptureRequest.LENS_FOCUS_DISTANCE, focusPreset);
        } else if (afOk) {
            b.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }
        // AE on, within the chosen fps range
        b.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        int[] fr = fps;
        if (fr != null) {
            b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, new android.util.Range<>(fr[0], fr[1]));
        }
        if (flashOk) {
            b.set(CaptureRequest.FLASH_MODE, torch ? CameraMetadata.FLASH_MODE_TORCH : CameraMetadata.FLASH_MODE_OFF);
        }
        // video stabilization off; OIS when available
        b.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF);
        if (oisOk) {
            b.set(CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
                    CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON);
        }

        // The total crop is the size's own crop times the user zoom, kept between 1 and maxZoom.
        // For example, baseZoom 1.5 and zoom 2 give 3.0, cut to 2.5 when maxZoom is 2.5.
        final float z = Math.max(1f, Math.min(Math.max(1f, maxZoom), baseZoom * zoom));
        // zoomRatioApi is set only on API 30+ when a ratio range is reported. Otherwise the zoom
        // goes out as SCALER_CROP_REGION from Cam2Plan.cropRegion.
        final boolean useRatio = Build.VERSION.SDK_INT >= 30 && zoomRatioApi;
        if (useRatio) {
            b.set(CaptureRequest.CONTROL_ZOOM_RATIO, z);
        } else {
            int[] r = Cam2Plan.cropRegion(activeL, activeT, activeW, activeH, z);
            b.set(CaptureRequest.SCALER_CROP_REGION, new Rect(r[0], r[1], r[2], r[3]));
        }
        // with CONTROL_ZOOM_RATIO the metering rectangle is computed unzoomed
        int[] mr = Cam2Plan.meteringRect(activeL, activeT, activeW, activeH,
                useRatio ? 1f : z, METER_FRAC);
        MeteringRectangle[] mm = {new MeteringRectangle(new Rect(mr[0], mr[1], mr[2], mr[3]),
                MeteringRectangle.METERING_WEIGHT_MAX)};
        if (maxAfRegions > 0 && afOk) b.set(CaptureRequest.CONTROL_AF_REGIONS, mm);
        if (maxAeRegions > 0) b.set(CaptureRequest.CONTROL_AE_REGIONS, mm);
    }

    /** Apply control changes to the running repeating request. */
    private void pushRequest() {
        final Handler h = handler;
        if (h == null || stopped) return;
        h.post(new Runnable() { @Override public void run() {
            if (stopped || session == null || builder == null) return;
            try {
                applyControls(builder);
                session.setRepeatingRequest(builder.build(), captureCb, handler);
            } catch (Exception e) {
                note("controls: " + e);
            }
        }});
    }

    // camera device callbacks
    private final CameraDevice.StateCallback stateCb = new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice d) {
            openPending = false;
            handler.removeCallbacks(openTimeout);
            // stop() ran while the open was pending. closeAll skipped quitThread because
            // openPending was set, so the device is closed and the thread ended here.
            if (stopped) {
                d.close();
                quitThread();
                return;
            }
            device = d;
            openMs = SystemClock.uptimeMillis() - scanStartMs;
            note("camera open");
            idx = 0;
            nextSize();
        }
        @Override public void onDisconnected(CameraDevice d) {
            openPending = false;
            d.close();
            // device is cleared only when it is the current one. A disconnect or error is not
            // remembered as a failure.
            if (device == d) device = null;
            if (stopped) quitThread(); else fail("camera disconnected", false);
        }
        @Override public void onError(CameraDevice d, int e) {
            openPending = false;
            d.close();
            if (device == d) device = null;
            if (stopped) quitThread(); else fail("camera error " + e, false);
        }
    };

    // reads exposure, ISO, lens position and AF state
    private final CameraCaptureSession.CaptureCallback captureCb =
            new CameraCaptureSession.CaptureCallback() {
        @Override
        public void onCaptureCompleted(CameraCaptureSession s, CaptureRequest r, TotalCaptureResult res) {
            Long et = res.get(CaptureResult.SENSOR_EXPOSURE_TIME);
            Integer iso = res.get(CaptureResult.SENSOR_SENSITIVITY);
            if (et != null) exposureNs = et;
            if (iso != null) sensitivity = iso;
            // the remembered lens position comes from this readout
            Float fd = res.get(CaptureResult.LENS_FOCUS_DISTANCE);
            // noteRead stores this value. It stays -1 until a result reports a lens position.
            if (fd != null) lastFocusDist = fd;
            Integer afState = res.get(CaptureResult.CONTROL_AF_STATE);
            if (afState == null) return;
            int af = afState;
            // afScanMs and focusMs keep only the first occurrence across the whole run, not per
            // size.
            if (afScanMs < 0 && (af == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN
                    || af == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN)) afScanMs = SystemClock.uptimeMillis() - scanStartMs;
            // FOCUSED_LOCKED / NOT_FOCUSED_LOCKED: the trigger has locked
            final boolean afDone = af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || af == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED;
            final boolean afFocused = af == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                    || af == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
            if (afFocused) {
                if (focusMs < 0) focusMs = SystemClock.uptimeMillis() - scanStartMs;
            }
            // a locked trigger is released
            if (afTrigger == 1 && afDone) cancelAfTrigger();
        }
    };

    // --- frames ------------------------------------------------------------------

    // elapsedRealtime of the first and the newest frame
    private volatile long firstFrameAt;
    private volatile long lastFrameAt;
    private volatile String chosen = "";

    private void onImage(ImageReader r, int myGen) {
        Image im;
        try {
            im = r.acquireLatestImage();   // latest only: a busy detector must not stall the pipe
        } catch (RuntimeException e) {
            return;
        }
        if (im == null) return;
        try {
            // Frames from an older attempt are dropped, and the finally still closes them.
            if (stopped || myGen != gen) return;
            final long t0 = System.nanoTime();

            Image.Plane[] planes = im.getPlanes();
            if (planes == null || planes.length == 0) return;
            int w = im.getWidth();
            int h = im.getHeight();

            // attemptFrames was reset in nextSize, so attempt 1 is the first frame of this size.
            // The no-picture timeout and the preview join wait read this counter.
            int attempt = ++attemptFrames;
            final long now = SystemClock.elapsedRealtime();
            final long ts = im.getTimestamp();
            if (attempt == 1) {  onFirstFrame(w, h, now, ts);  }

            totalFrames++;
            lastFrameAt = now;
            lastTsNs = ts;

            Matrix mb = bufferToViewMatrix;
            HybridAnalyzer a = analyzer;
            if (mb != null && a != null) {
                // Only plane 0, the Y plane of YUV_420_888, goes to the analyzer. Its row stride
                // is passed because rows may be padded beyond the width.
                a.analyzePlane(planes[0].getBuffer(), w, h,
                        planes[0].getRowStride(),
                        Cam2Plan.rotationDegrees(sensorOrientation, 0), mb, ts);
            }
            // procNs sums the time spent in this callback, copy and hand-over included, for the
            // per-frame average in the report.
            procNs += System.nanoTime() - t0;
        } catch (RuntimeException ignored) {
            // a frame lost to a lifecycle race costs one frame, not the session
        } finally {
            // Every acquired image is closed here, including on the early returns above; otherwise
            // the two-image reader stops delivering.
            im.close();
        }
    }

    private void onFirstFrame(int w, int h, final long now, final long ts) {
        chosen = w + "x" + h;
        firstFrameAt = now;
        firstTsNs = ts;
        // The counters restart at each size's first frame, so the frame counts and rates in the
        // report describe the running size only. firstFrameMs keeps the earliest time across all
        // sizes.
        totalFrames = 0;
        procNs = 0;
        if (firstFrameMs < 0) firstFrameMs = SystemClock.uptimeMillis() - scanStartMs;
        note("first picture " + chosen
                + " (preview " + previewSz[0] + "x" + previewSz[1]
                + (previewInRequest ? "" : ", preview not joined yet") + ")");

        // the deferred preview may join now that a frame arrived
        handler.post(new Runnable() { @Override public void run() { joinPreview(); } });

        try {
            String id = cameraId;
            String ok = Cam2Plan.okMemory(w, h);
            // The same key holds the failure memory, so a first frame replaces an earlier failure
            // record. The value is written only when it differs, which saves a prefs write on
            // every run.
            if (id != null && !ok.equals(Prefs.get(app, memKey(id)))) {
                Prefs.set(app, memKey(id), ok);
            }
        } catch (RuntimeException ignored) {
            // the remembered size is an optimization; a prefs failure must not cost the session
        }
        final String info = chosen + " + preview " + previewSz[0] + "x" + previewSz[1];
        main.post(new Runnable() { @Override public void run() {
            if (!stopped) events.onRunning(info);
        }});
    }

    /** Buffer-to-view matrix for the analyzer and the TextureView transform. */
    private void updateMatrices() {
        int[] pv = previewSz;
        int[] vs = viewSize();
        int vw = vs[0];
        int vh = vs[1];
        int bw = bufW;
        int bh = bufH;
        // This returns until the preview size, the reader size, the view size and the active array
        // are all known. nextSize and onTextureReady call it again later.
        if (pv == null || bw <= 0 || bh <= 0 || vw <= 0 || vh <= 0
                || activeW <= 0 || activeH <= 0) {
            return;
        }
        Matrix m = new Matrix();
        m.setValues(Cam2Plan.bufferToView(bw, bh, pv[0], pv[1], vw, vh, activeW, activeH,
                sensorOrientation, wide));
        bufferToViewMatrix = m;
        final TextureView tv = textureView;
        if (tv != null && tv.getWidth() > 0) {
            final float[] vals = Cam2Plan.textureTransform(pv[0], pv[1], vw, vh, sensorOrientation, wide);
            // setTransform changes the view, so it runs on the main thread.
            main.post(new Runnable() { @Override public void run() {
                if (!stopped) {
                    Matrix tm = new Matrix();
                    tm.setValues(vals);
                    tv.setTransform(tm);
                }
            }});
        }
    }

    private void closeSession() {
        if (session != null) {
            try {
                session.close();
            } catch (RuntimeException ignored) {
            }
            session = null;
        }
        // a closed session never calls back: the pending claim ends here
        sessionPending = false;
        builder = null;
        previewInRequest = false;
        if (reader != null) {
            try {
                // The listener is detached before close, so onImage is not called for this reader
                // afterwards.
                reader.setOnImageAvailableListener(null, null);
                reader.close();
            } catch (RuntimeException ignored) {
            }
            reader = null;
        }
    }

    // set once the preview join wait has run out
    private boolean previewJoinWaitOver;

    private void closeAll() {
        closeSession();
        if (device != null) {
            try {
                device.close();
            } catch (RuntimeException ignored) {
            }
            device = null;
        }
        if (previewSurface != null) {
            try {
                previewSurface.release();
            } catch (RuntimeException ignored) {
            }
            previewSurface = null;
        }
        // a pending open quits the thread from its own callback
        if (!openPending) quitThread();
    }

    private void quitThread() {
        if (thread != null) thread.quitSafely();
    }
}
