package com.lannelix.rapscan;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.lannelix.decoder.LumaImage;
import com.lannelix.decoder.Options;
import com.lannelix.decoder.RapDecoder;
import com.lannelix.decoder.Result;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SheetActivity extends AppCompatActivity {

    private static final int REQ_CAMERA = 4712;

    /** LIVE = camera preview; READING = photo being taken and decoded;
     *  RESULT = frozen photo + markers. */
    private static final int LIVE = 0, READING = 1, RESULT = 2;

    /** Long-edge limit for the displayed photo. */
    private static final int MAX_DISPLAY = 2400;
    /** Wait after a camera change before the next capture. */
    private static final long CAM_SETTLE_MS = 1600;

    private LifecycleCameraController controller;
    private PreviewView previewView;
    private SheetView sheetView;
    private TextView tvHint, tvCount, btnTorch, btnCam, btnMode, tvTilt;
    private Button btnAction;     // Done
    private Button btnNew;        // take photo / new photo
    private ExecutorService worker;
    private ToneGenerator tone;
    private Vibrator vibrator;
    private ScanConfig cfg;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean done, paused;
    private boolean torchOn, autoMode;
    private int photos, lastUnread, state = LIVE;
    private boolean passing, held, allClear;
    private int curPass;
    private long resultEndAt, camSettledAt;
    // Photo epoch: lets in-flight async stages self-cancel. Changed on the UI
    // thread and read by the worker.
    private volatile int photoSeq;
    /** session-stable marker positions, keyed by UNIQUE values only (display-map px) */
    private final HashMap<String, float[]> refPos = new HashMap<>();
    private final LinkedHashMap<String, String> found = new LinkedHashMap<>();
    // Lazily reused so we don't allocate a frame-sized buffer per capture.
    private byte[] lumaBuf;
    // Created on first use and reused for every photo.
    private RapDecoder rapDecoder;

    private List<Cameras.Info> camList = new ArrayList<>();
    private String cameraChoice = "";
    private boolean wideWarned;

    private final Runnable captureRunnable = new Runnable() {
        @Override public void run() { takePhoto(); }
    };

    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            if (done || state != RESULT || passing || held || !autoMode) return;
            long left = resultEndAt - SystemClock.uptimeMillis();
            if (left <= 0) goLive();
            else { updateUi(); handler.postDelayed(this, 250); }
        }
    };

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Draw edge-to-edge under the status/nav bars; Ui.applyInsets keeps the
        // controls clear of the system bars.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        cfg = ScanConfig.from(this, getIntent());
        setContentView(R.layout.activity_sheet);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        previewView = findViewById(R.id.previewView);
        sheetView = findViewById(R.id.sheetView);
        tvHint = findViewById(R.id.tvHint);
        tvCount = findViewById(R.id.tvCount);
        btnTorch = findViewById(R.id.btnTorch);
        btnCam = findViewById(R.id.btnCam);
        btnMode = findViewById(R.id.btnMode);
        tvTilt = findViewById(R.id.tvTilt);
        btnAction = findViewById(R.id.btnAction);
        btnNew = findViewById(R.id.btnNew);
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView btnClose = findViewById(R.id.btnClose);
        TextView tvVersion = findViewById(R.id.tvVersion);

        // Only the controls get the insets; the camera preview fills the full screen.
        Ui.applyInsets(findViewById(R.id.chrome));

        tvVersion.setText("v2.9.7");
        tvTitle.setText(cfg.title.isEmpty()
                ? getString(R.string.mode_sheet) : cfg.title);

        autoMode = cfg.sheetAuto;
        btnMode.setOnClickListener(v -> setAutoMode(!autoMode));
        applyModeButton();
        btnClose.setOnClickListener(v -> finishWithResult());
        btnAction.setOnClickListener(v -> finishWithResult());
        btnNew.setOnClickListener(v -> {
            if (state == LIVE) takePhoto();
            else if (state == RESULT) goLive();
        });
        btnTorch.setOnClickListener(v -> {
            torchOn = !torchOn;
            applyTorch();
            styleToggle(btnTorch, torchOn);
        });

        cameraChoice = cfg.camera;
        camList = Cameras.list(this);
        btnCam.setVisibility(camList.size() > 1 ? View.VISIBLE : View.GONE);
        updateCamLabel();
        btnCam.setOnClickListener(v -> switchCamera());

        sheetView.setTapListener(this::onPictureTap);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { finishWithResult(); }
        });

        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);
        updateUi();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int req, @NonNull String[] perms, @NonNull int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req != REQ_CAMERA) return;
        if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            done = true;
            setResult(RESULT_CANCELED, Output.buildResult(new ArrayList<>(), new ArrayList<>()));
            finish();
        }
    }

    private void styleToggle(TextView btn, boolean on) {
        btn.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
        btn.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    private void startCamera() {
        worker = Executors.newSingleThreadExecutor();
        controller = new LifecycleCameraController(this);
        controller.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA);
        // Preview + snapshot capture only: no analysis frames to decode.
        controller.setEnabledUseCases(CameraController.IMAGE_CAPTURE);
        controller.setImageCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
        // Request the highest available capture resolution.
        controller.setImageCaptureResolutionSelector(new ResolutionSelector.Builder()
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY).build());
        controller.bindToLifecycle(this);
        // COMPATIBLE (TextureView) preview.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setController(controller);

        // A remembered camera that is gone falls back to the automatic default.
        if (!Cameras.isAuto(cameraChoice)) {
            controller.getInitializationFuture().addListener(() -> {
                if (done || isFinishing() || isDestroyed()) return;
                if (Cameras.apply(controller, cameraChoice, camList)) {
                    applyTorch();
                    // Let the newly active sensor settle before shooting.
                    camSettledAt = SystemClock.uptimeMillis() + CAM_SETTLE_MS;
                    if (state == LIVE) scheduleCapture(CAM_SETTLE_MS);
                } else {
                    cameraChoice = "";
                }
                updateCamLabel();
            }, ContextCompat.getMainExecutor(this));
        }

        if (torchOn) {
            Executor main = ContextCompat.getMainExecutor(this);
            controller.getInitializationFuture()
                    .addListener(this::applyTorch, main);
            // Re-assert the torch once more shortly after binding;
            // applyTorch is idempotent, so this is safe.
            previewView.postDelayed(() -> { if (!done) applyTorch(); }, 800);
        }

        scheduleCapture(1500); // let the camera settle before the first reading
    }

    /** Shows the current camera's short label and warns once when a wide lens is chosen. */
    private void updateCamLabel() {
        String label = Cameras.shortLabelFor(cameraChoice, camList);
        btnCam.setText(label);
        boolean wide = label != null && label.toLowerCase(Locale.ROOT).startsWith("wide");
        if (wide && !wideWarned) Toast.makeText(this, R.string.sheet_wide_warn, Toast.LENGTH_LONG).show();
        wideWarned = wide;
    }

    private void switchCamera() {
        if (controller == null || done || camList.size() < 2) return;
        Cameras.Info selected = Cameras.cycle(controller, camList, cameraChoice);
        if (selected == null) {
            Toast.makeText(this, R.string.cam_unavailable,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        cameraChoice = selected.choice;
        Prefs.set(this, Prefs.cameraKey(cfg.mode), cameraChoice);
        updateCamLabel();
        camSettledAt = SystemClock.uptimeMillis() + CAM_SETTLE_MS;
        if (state == LIVE) scheduleCapture(CAM_SETTLE_MS);
        Toast.makeText(this, selected.label, Toast.LENGTH_SHORT).show();

        // A lens switch rebinds the sensor: reset the zoom, re-assert the
        // torch now and after a short delay, then discard any frozen frame
        // shot on the old sensor.
        try { controller.setZoomRatio(1f); } catch (Exception ignored) {}
        applyTorch();
        if (torchOn) {
            handler.postDelayed(() -> { if (!done) applyTorch(); }, 600);
        }
        goLive();
    }

    private void applyTorch() {
        if (controller == null) return;
        try { controller.enableTorch(torchOn); } catch (Exception ignored) {}
    }

    private void applyModeButton() {
        btnMode.setText(autoMode ? R.string.sheet_mode_auto : R.string.sheet_mode_tap);
        styleToggle(btnMode, autoMode);
    }

    private void setAutoMode(boolean on) {
        if (done || on == autoMode) return;
        autoMode = on;
        Prefs.setBool(this, "sheet_auto", on);
        applyModeButton();
        handler.removeCallbacks(captureRunnable);
        handler.removeCallbacks(tickRunnable);
        if (on) {
            if (state == LIVE) scheduleCapture(800);
            else if (state == RESULT && !passing && !held) {
                resultEndAt = SystemClock.uptimeMillis() + (long) cfg.sheetDelay * 1000L;
                handler.post(tickRunnable);
            }
        }
        updateUi();
    }

    private void scheduleCapture(long delayMs) {
        handler.removeCallbacks(captureRunnable);
        if (autoMode && !done) handler.postDelayed(captureRunnable, delayMs);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (controller != null && state == LIVE) scheduleCapture(1500);
    }

    @Override
    protected void onPause() {
        // No scheduled capture may fire while paused.
        paused = true;
        handler.removeCallbacks(captureRunnable);
        super.onPause();
    }

    // ---- photo capture -----------------------------------------------------

    private void goLive() {
        handler.removeCallbacks(tickRunnable);
        photoSeq++; // cancel any in-flight decode/pass chain
        sheetView.setVisibility(View.GONE);
        sheetView.clear();
        tvTilt.setVisibility(View.GONE);
        state = LIVE;
        held = false; passing = false; allClear = false; curPass = 0; lastUnread = 0;
        updateUi();
        scheduleCapture(1200);
    }

    private void onPictureTap() {
        if (done || state != RESULT || passing || !autoMode) return;
        if (held) goLive();
        else { held = true; handler.removeCallbacks(tickRunnable); updateUi(); }
    }

    private void takePhoto() {
        if (done || paused || isFinishing()
                || controller == null || worker == null || state != LIVE) return;
        handler.removeCallbacks(captureRunnable);
        // During the post-switch settle window, push the capture out.
        long wait = camSettledAt - SystemClock.uptimeMillis();
        if (wait > 0) {
            handler.postDelayed(captureRunnable, wait);
            return;
        }
        state = READING;
        passing = false; allClear = false; curPass = 0; lastUnread = 0;
        photoSeq++;
        final int mySeq = photoSeq;
        tvTilt.setVisibility(View.GONE);
        updateUi();

        // Small grey thumbnail of the live preview, used later to pick the
        // photo's orientation.
        RotMatch.Gray livePrint;
        Bitmap pb = null;
        try {
            pb = previewView.getBitmap();
            livePrint = RotMatch.fromBitmap(pb, 48);
        } catch (Throwable t) {
            livePrint = null;
        } finally {
            if (pb != null) try { pb.recycle(); } catch (Throwable ignored) {}
        }
        // Front cameras skip the orientation match.
        final RotMatch.Gray refGray = Cameras.isFront(cameraChoice, camList) ? null : livePrint;

        try {
            controller.takePicture(worker, new ImageCapture.OnImageCapturedCallback() {
                @Override public void onCaptureSuccess(@NonNull ImageProxy image) {
                    // Copy the JPEG bytes out and close the image straight away;
                    // this callback already runs on the worker.
                    byte[] data;
                    int rotation;
                    try {
                        ByteBuffer plane = image.getPlanes()[0].getBuffer();
                        data = new byte[plane.remaining()];
                        plane.get(data);
                        rotation = image.getImageInfo().getRotationDegrees();
                    } catch (Throwable t) {
                        data = null;
                        rotation = 0;
                    } finally {
                        image.close();
                    }
                    if (data == null || !process(data, rotation, mySeq, refGray)) postFailure(mySeq);
                }
                @Override public void onError(@NonNull ImageCaptureException exc) {
                    postFailure(mySeq);
                }
            });
        } catch (Exception e) {
            onPhotoFailed();
        }
    }

    /** Run on the UI thread to validate epoch/activity before handling a capture failure. */
    private void postFailure(int seq) {
        handler.post(() -> {
            if (done || isFinishing() || isDestroyed() || seq != photoSeq || state != READING) return;
            onPhotoFailed();
        });
    }

    /**
     * One decode pass's results for the UI thread. The display Bitmap comes with
     * the first pass only and is recycled if the update turns out to be stale.
     */
    private static final class PassUpdate {
        int seq, pass, dw, dh;
        boolean finished;
        float medianDiag;        // px, display space
        Bitmap display;          // first pass only
        final ArrayList<String> values = new ArrayList<>();
        final ArrayList<String> formats = new ArrayList<>();
        final ArrayList<float[]> quads = new ArrayList<>(); // display space, null = no corners
        final ArrayList<float[]> unread = new ArrayList<>(); // display space, filtered
    }

    private void postUpdate(final PassUpdate u) {
        handler.post(() -> applyUpdate(u));
    }

    private void onPhotoFailed() {
        if (done) return;
        Toast.makeText(this, R.string.sheet_photo_failed, Toast.LENGTH_SHORT).show();
        state = LIVE;
        updateUi();
        scheduleCapture(1200);
    }

    /** A torn-down or superseded photo stops publishing and stops its passes. */
    private boolean aborted(int mySeq) {
        return done || paused || mySeq != photoSeq;
    }

    private static float diagOf(float[] q) {
        float d1 = (float) Math.hypot(q[4] - q[0], q[5] - q[1]);
        float d2 = (float) Math.hypot(q[6] - q[2], q[7] - q[3]);
        return Math.max(d1, d2);
    }

    private static float medianOf(float[] d, int n) {
        if (n <= 0) return 0f;
        float[] s = new float[n];
        System.arraycopy(d, 0, s, 0, n);
        Arrays.sort(s);
        return (n % 2 == 1) ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) * 0.5f;
    }

    /** Median marker diagonal; a single tiny false quad cannot shrink the scale. */
    private static float medianDiag(List<float[]> polys) {
        int n = polys.size();
        if (n < 3) return 0f;
        float[] d = new float[n];
        for (int i = 0; i < n; i++) d[i] = diagOf(polys.get(i));
        return medianOf(d, n);
    }

    /** True when the point lies inside (or on the edge of) the quad. */
    private static boolean insideQuad(float x, float y, float[] q) {
        boolean hasPos = false, hasNeg = false;
        for (int i = 0; i < 4; i++) {
            int j = (i + 1) % 4;
            float ax = q[2 * i], ay = q[2 * i + 1], bx = q[2 * j], by = q[2 * j + 1];
            float cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            if (cross > 0) hasPos = true; else if (cross < 0) hasNeg = true;
        }
        return !(hasPos && hasNeg);
    }

    /**
     * A value already seen counts as a duplicate when either quad has no geometry,
     * or when their centres lie within half the smaller diagonal (at least 1 px).
     */
    private static boolean isDuplicate(String value, float[] quad,
            List<String> values, List<float[]> quads) {
        for (int i = 0; i < values.size(); i++) {
            if (!values.get(i).equals(value)) continue;
            float[] other = quads.get(i);
            if (quad == null || other == null) return true;
            float cx = (quad[0] + quad[2] + quad[4] + quad[6]) * 0.25f;
            float cy = (quad[1] + quad[3] + quad[5] + quad[7]) * 0.25f;
            float ox = (other[0] + other[2] + other[4] + other[6]) * 0.25f;
            float oy = (other[1] + other[3] + other[5] + other[7]) * 0.25f;
            float ref = Math.min(diagOf(other), diagOf(quad));
            float tol = Math.max(1f, ref * 0.5f);
            if (Math.hypot(cx - ox, cy - oy) <= tol) return true;
        }
        return false;
    }

    /**
     * Keeps unread candidate quads of plausible size that do not lie on an
     * already read marker.
     */
    private static ArrayList<float[]> filterUnread(List<float[]> candidates,
            List<float[]> validQuads, float shortEdge) {
        ArrayList<float[]> out = new ArrayList<>();
        if (candidates == null) return out;
        float refDiag = medianDiag(validQuads);
        nextCand:
        for (float[] u : candidates) {
            if (u == null || u.length < 8) continue;
            float ux = (u[0] + u[2] + u[4] + u[6]) * 0.25f;
            float uy = (u[1] + u[3] + u[5] + u[7]) * 0.25f;
            float ud = diagOf(u);
            // Too large for a code on this photo.
            if (ud > shortEdge * 0.25f) continue;
            // Wrong scale compared with the read markers.
            if (refDiag > 0f && (ud > refDiag * 2.5f || ud < refDiag * 0.4f)) continue;
            for (float[] v : validQuads) {
                float vx = (v[0] + v[2] + v[4] + v[6]) * 0.25f;
                float vy = (v[1] + v[3] + v[5] + v[7]) * 0.25f;
                if (insideQuad(ux, uy, v)) continue nextCand;
                if (Math.hypot(ux - vx, uy - vy) <= ud * 0.5f) continue nextCand;
            }
            out.add(u);
        }
        return out;
    }

    /** Worker thread: decode the photo; on running out of memory, retry once at half size. */
    private boolean process(byte[] data, int rotation, int mySeq, RotMatch.Gray refGray) {
        for (int sub : new int[]{1, 2}) {
            try {
                return processOnce(data, rotation, sub, mySeq, refGray);
            } catch (OutOfMemoryError oom) {
                lumaBuf = null;
            } catch (Throwable t) {
                return false;
            }
        }
        return false;
    }

    /**
     * Worker thread: convert the JPEG to luma and run repeated decode passes,
     * posting one {@link PassUpdate} per pass. The first pass also decodes the
     * display bitmap and turns it to the orientation chosen by {@link RotMatch}.
     */
    private boolean processOnce(byte[] data, int rotation, int sub, int mySeq, RotMatch.Gray refGray) {
        android.graphics.BitmapFactory.Options p = new android.graphics.BitmapFactory.Options();
        p.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, p);
        int fullW = p.outWidth, fullH = p.outHeight;
        if (fullW <= 0 || fullH <= 0) return false;

        // Photos over 20 MP are decoded at half size.
        long px = (long) fullW * fullH;
        int baseSample = px > 20_000_000L ? 2 : 1;

        android.graphics.BitmapFactory.Options lp = new android.graphics.BitmapFactory.Options();
        lp.inSampleSize = baseSample * sub;
        lp.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap disp = BitmapFactory.decodeByteArray(data, 0, data.length, lp);
        if (disp == null) return false;

        final int lw = disp.getWidth(), lh = disp.getHeight();
        if (lumaBuf == null || lumaBuf.length != lw * lh) {
            lumaBuf = null; // drop the old buffer before allocating the new one
            lumaBuf = new byte[lw * lh];
        }
        // Convert to 8-bit luma, 64 rows at a time.
        final int stripH = 64;
        int[] stripRow = new int[lw * stripH];
        for (int yy = 0; yy < lh; yy += stripH) {
            final int h0 = Math.min(stripH, lh - yy);
            disp.getPixels(stripRow, 0, lw, 0, yy, lw, h0);
            int lbase = yy * lw;
            final int n = lw * h0;
            for (int k = 0; k < n; k++) {
                int c = stripRow[k];
                lumaBuf[lbase++] = (byte) (((c >> 16) & 0xff) * 77
                        + ((c >> 8) & 0xff) * 150 + (c & 0xff) * 29 >> 8);
            }
        }
        disp.recycle();

        if (rapDecoder == null) {
            HashSet<String> fmts = Decoder.ownSubset(cfg.formats);
            if (fmts.isEmpty()) fmts = Decoder.ownSubset(null);
            Options opts = new Options();
            opts.formats = fmts;
            opts.maxCodes = 1000;
            opts.timeBudgetMs = 2500;
            opts.tryHarder = true;
            rapDecoder = new RapDecoder(opts);
        }
        rapDecoder.reset();
        LumaImage source = new LumaImage(lumaBuf, lw, lh, lw);
        float shortEdge = Math.min(lw, lh);

        // ---- mutable result state ----
        ArrayList<String> values = new ArrayList<>();
        ArrayList<String> formats = new ArrayList<>();
        ArrayList<float[]> quads = new ArrayList<>();         // decode space, null = no corners
        ArrayList<float[]> mapped = new ArrayList<>();        // this pass's quads, display space
        List<float[]> ghostCandidates = new ArrayList<>();    // decode-space unread geometry

        final int maxPasses = 12;
        int pass = 0, stalePasses = 0;
        int dw = 0, dh = 0;
        boolean finished;
        Bitmap b0 = null;
        Matrix dmap = null;

        do {
            pass++;
            List<Result> batch = null;
            List<float[]> passGhostGeom = null;
            boolean failed = false;
            try {
                batch = rapDecoder.decode(source);
                passGhostGeom = rapDecoder.unread();
            } catch (OutOfMemoryError | RuntimeException e) {
                // A failing first pass is left to process(); a later one ends the loop.
                if (pass == 1) throw e;
                failed = true;
            }

            int added = 0;
            if (batch != null) for (Result r : batch) {
                if (r == null || r.text == null) continue;
                float[] q = null;
                if (r.corners != null && r.corners.length >= 8) {
                    q = new float[8];
                    System.arraycopy(r.corners, 0, q, 0, 8);
                }
                if (isDuplicate(r.text, q, values, quads)) continue;
                values.add(r.text);
                String fmt = r.format != null ? r.format : "UNKNOWN";
                formats.add(fmt);
                Gs1Info.note(fmt, r.text, r.gs1);
                quads.add(q);
                added++;
            }

            // A pass without an unread list keeps the previous one.
            if (passGhostGeom != null) {
                ghostCandidates.clear();
                for (float[] g : passGhostGeom) {
                    if (g != null && g.length >= 8) {
                        float[] c = new float[8];
                        System.arraycopy(g, 0, c, 0, 8);
                        ghostCandidates.add(c);
                    }
                }
            }

            if (pass == 1) {
                // Display bitmap, downscaled so its long edge fits MAX_DISPLAY.
                int fw = fullW, fh = fullH;
                int s = 1;
                while (fw / s > MAX_DISPLAY || fh / s > MAX_DISPLAY) s *= 2;
                android.graphics.BitmapFactory.Options o0 = new android.graphics.BitmapFactory.Options();
                o0.inSampleSize = s * sub;
                b0 = BitmapFactory.decodeByteArray(data, 0, data.length, o0);
                if (b0 == null) return false;
                dw = b0.getWidth();
                dh = b0.getHeight();

                // Pick the rotation whose picture best matches the preview thumbnail.
                int turn = rotation;
                if (refGray != null) try {
                    RotMatch.Gray g = RotMatch.fromBitmap(b0, 96);
                    if (g != null) turn = RotMatch.choose(refGray, g, rotation);
                } catch (RuntimeException ignored) {}
                // Maps decode (luma) coordinates to display coordinates.
                dmap = new Matrix();
                dmap.setScale(dw / (float) lw, dh / (float) lh);
                if (turn != 0) {
                    Matrix rm = new Matrix();
                    rm.postRotate(turn);
                    RectF rb = new RectF(0, 0, dw, dh);
                    rm.mapRect(rb);
                    dmap.postRotate(turn);
                    dmap.postTranslate(-rb.left, -rb.top);
                    Bitmap b = Bitmap.createBitmap(b0, 0, 0, dw, dh, rm, true);
                    if (b != b0) b0.recycle();
                    b0 = b;
                }
                // dw/dh are the rotated display dimensions.
                dw = b0.getWidth();
                dh = b0.getHeight();
            }

            stalePasses = (added > 0) ? 0 : stalePasses + 1;

            ArrayList<float[]> validQuads = new ArrayList<>();
            for (float[] q : quads) if (q != null) validQuads.add(q);
            ArrayList<float[]> unreadQuads = filterUnread(ghostCandidates, validQuads, shortEdge);

            finished = failed || pass >= maxPasses || stalePasses >= 2
                    || (unreadQuads.isEmpty() && added == 0) || aborted(mySeq);

            // ---- map this pass into DISPLAY space and ship it ----
            PassUpdate u = new PassUpdate();
            u.seq = mySeq;
            u.pass = pass;
            u.finished = finished;
            u.dw = dw;
            u.dh = dh;
            if (pass == 1) u.display = b0; // ownership moves to the UI thread

            mapped.clear();
            for (int k = 0; k < values.size(); k++) {
                u.values.add(values.get(k));
                u.formats.add(formats.get(k));
                float[] q = quads.get(k);
                if (q != null) {
                    float[] dq = new float[8];
                    dmap.mapPoints(dq, q);
                    u.quads.add(dq);
                    mapped.add(dq);
                } else u.quads.add(null);
            }
            for (float[] c : unreadQuads) {
                float[] dq = new float[8];
                dmap.mapPoints(dq, c);
                u.unread.add(dq);
            }
            u.medianDiag = medianDiag(mapped);

            postUpdate(u);

        } while (!finished);

        return true;
    }

    private static void discardBitmap(Bitmap b) {
        if (b != null && !b.isRecycled()) b.recycle();
    }

    /** UI thread: publish one pass. Updates from an older photo are dropped. */
    private void applyUpdate(final PassUpdate u) {
        if (done || isFinishing() || isDestroyed() || u.seq != photoSeq) {
            discardBitmap(u.display); // released here: nothing else will ever hold it
            return;
        }

        if (u.display != null) {
            if (state != READING) { discardBitmap(u.display); return; }
            photos++;
            state = RESULT;
            held = false;
            passing = true;
            tvTilt.setVisibility(View.GONE);
            // Pass 1 publishes the bitmap and clears the last frozen photo's marks.
            sheetView.setContent(u.display, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
            sheetView.setVisibility(View.VISIBLE);
        } else if (state != RESULT || !sheetView.hasBitmap()) {
            return;
        }
        curPass = u.pass;
        int dw = u.dw, dh = u.dh;

        // ---- session reference frame, display space ----
        final int n = u.values.size();
        HashMap<String, Integer> countByText = new HashMap<>();
        for (int k = 0; k < n; k++) countByText.put(u.values.get(k),
                countByText.containsKey(u.values.get(k)) ? countByText.get(u.values.get(k)) + 1 : 1);
        float[] cdx = new float[n], cdy = new float[n];
        boolean[] unique = new boolean[n];
        int uniN = 0;
        for (int k = 0; k < n; k++) {
            float[] q = u.quads.get(k);
            if (q == null) continue;
            cdx[k] = (q[0] + q[2] + q[4] + q[6]) * 0.25f;
            cdy[k] = (q[1] + q[3] + q[5] + q[7]) * 0.25f;
            unique[k] = countByText.get(u.values.get(k)) == 1;
            if (unique[k]) uniN++;
        }

        boolean haveRef = !refPos.isEmpty();
        Homog inv = null; // this photo -> reference frame
        Homog h = null;   // reference frame -> this photo
        if (!haveRef) {
            // The first photo with at least four unique values defines the reference frame.
            if (uniN < 4) haveRef = false;
            else {
                haveRef = true;
                for (int k = 0; k < n; k++) if (unique[k])
                    refPos.put(u.values.get(k), new float[]{cdx[k], cdy[k]});
            }
        } else {
            float[] refX = new float[n], refY = new float[n], photoX = new float[n], photoY = new float[n];
            int wn = 0;
            for (int k = 0; k < n; k++) if (unique[k]) {
                float[] rp = refPos.get(u.values.get(k));
                if (rp == null) continue;
                refX[wn] = rp[0]; refY[wn] = rp[1]; photoX[wn] = cdx[k]; photoY[wn] = cdy[k]; wn++;
            }
            if (wn >= 4) {
                h = Homog.fit(refX, refY, photoX, photoY, wn);
                if (h == null) haveRef = false;
                else {
                    // Accept the fit only if its median residual is below 1.5% of
                    // the display diagonal and it can be inverted.
                    double[] res = new double[wn];
                    float[] mo = new float[2];
                    for (int k = 0; k < wn; k++) {
                        h.map(refX[k], refY[k], mo);
                        double ex = mo[0] - photoX[k], ey = mo[1] - photoY[k];
                        res[k] = Math.sqrt(ex * ex + ey * ey);
                    }
                    Arrays.sort(res);
                    double med = wn % 2 == 1 ? res[wn / 2]
                            : (res[wn / 2 - 1] + res[wn / 2]) * 0.5;
                    double diag = Math.sqrt((double) dw * dw + (double) dh * dh);
                    if (med < diag * 0.015) inv = h.invert();
                    if (inv == null) { haveRef = false; h = null; }
                }
            } else {
                // Too few known unique markers on this photo: no mapping.
                haveRef = false;
                h = null;
            }
        }

        // ---- record this pass's values + mark positions ----
        ArrayList<float[]> kept = new ArrayList<>(); // read markers, display space, this pass only
        HashSet<String> havePass = new HashSet<>();
        float[] pm = new float[2];
        int newCodes = 0;
        for (int k = 0; k < n; k++) {
            String val = u.values.get(k);
            havePass.add(val);
            float[] q = u.quads.get(k);
            if (q != null) kept.add(q);
            if (!found.containsKey(val)) {
                if (cfg.maxCount > 0 && found.size() >= cfg.maxCount) continue;
                String fmt = u.formats.get(k);
                found.put(val, fmt);
                newCodes++;
                Output.onAccepted(getApplicationContext(), cfg, val, fmt);
            }
            if (haveRef && inv != null && unique[k] && !refPos.containsKey(val)) {
                inv.map(cdx[k], cdy[k], pm);
                if (!Float.isNaN(pm[0]) && !Float.isNaN(pm[1]))
                    refPos.put(val, new float[]{pm[0], pm[1]});
            }
        }

        // ---- unread hints: the decoder's unread quads, minus those at a
        // predicted marker position ----
        ArrayList<float[]> unreadDisp = new ArrayList<>(u.unread);

        // ---- predicted holes: known markers not read on this pass ----
        ArrayList<float[]> predicted = new ArrayList<>();
        if (haveRef && h != null) {
            for (Map.Entry<String, float[]> e : refPos.entrySet()) {
                if (havePass.contains(e.getKey())) continue; // read this pass: no hole
                h.map(e.getValue()[0], e.getValue()[1], pm);
                float px = pm[0], py = pm[1];
                if (Float.isNaN(px) || Float.isNaN(py)
                        || px < 0 || px >= dw || py < 0 || py >= dh) continue;
                predicted.add(new float[]{px, py});
                // An unread quad within half its diagonal of the predicted position
                // is the same marker, so only the prediction is kept.
                for (int q = unreadDisp.size() - 1; q >= 0; q--) {
                    float[] uq = unreadDisp.get(q);
                    float ux = (uq[0] + uq[2] + uq[4] + uq[6]) * 0.25f;
                    float uy = (uq[1] + uq[3] + uq[5] + uq[7]) * 0.25f;
                    if (Math.hypot(ux - px, uy - py) <= diagOf(uq) * 0.5)
                        unreadDisp.remove(q);
                }
            }
        }

        if (newCodes > 0) {
            if (cfg.beep) beep();
            if (cfg.vibrate) vibrate();
        }
        lastUnread = unreadDisp.size();
        passing = !u.finished;
        if (u.finished) allClear = unreadDisp.isEmpty() && n > 0;

        float unreadR = u.medianDiag > 0f ? u.medianDiag * 1.2f : 0f;
        sheetView.setMarks(kept, predicted, unreadDisp, unreadR);
        updateUi();

        if (cfg.maxCount > 0 && found.size() >= cfg.maxCount) { finishWithResult(); return; }

        if (u.finished) {
            handler.removeCallbacks(tickRunnable);
            if (autoMode) {
                resultEndAt = SystemClock.uptimeMillis() + (long) cfg.sheetDelay * 1000L;
                handler.post(tickRunnable);
            }
            updateTilt(kept, !unreadDisp.isEmpty());
        }
    }

    private void updateUi() {
        String hintTxt;
        if (state == LIVE) hintTxt = getString(R.string.sheet_hint_live);
        else if (state == READING) hintTxt = getString(R.string.sheet_reading);
        else if (passing) hintTxt = getString(R.string.sheet_pass_fmt, curPass);
        else if (!autoMode) hintTxt = getString(R.string.sheet_manual_result);
        else if (held) hintTxt = getString(R.string.sheet_held);
        else hintTxt = getString(R.string.sheet_next_fmt,
                (int) Math.max(1, (resultEndAt - SystemClock.uptimeMillis() + 999) / 1000));
        tvHint.setText(hintTxt);

        int total = found.size();
        SpannableStringBuilder sb = new SpannableStringBuilder();
        if (photos == 0) sb.append(getString(R.string.sheet_none_yet));
        else {
            sb.append(getString(R.string.sheet_read_fmt, total));
            sb.append("  ·  ");
            int at = sb.length();
            if (lastUnread > 0) {
                sb.append(getString(R.string.sheet_unread_fmt, lastUnread));
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.bad)),
                        at, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (total > 0 && !passing) {
                sb.append(getString(R.string.sheet_all_read));
                sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this, R.color.good)),
                        at, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else sb.append(getString(R.string.sheet_unread_fmt, 0));
        }
        tvCount.setText(sb);

        // Done says what you are keeping.
        btnAction.setText(getString(R.string.sheet_done_fmt, total));
        btnNew.setText(state == LIVE ? R.string.sheet_take : R.string.sheet_new_photo);
        btnNew.setEnabled(state != READING);
    }

    /** Shows the tilt hint when codes remain unread and the marker sizes spread
     *  widely: the 90th-percentile diagonal at least 1.6x the 10th. */
    private void updateTilt(List<float[]> visiblePolys, boolean hasUnread) {
        boolean tilted = false;
        int m = visiblePolys.size();
        if (hasUnread && m >= 8) {
            float[] d = new float[m];
            for (int k = 0; k < m; k++) d[k] = diagOf(visiblePolys.get(k));
            Arrays.sort(d);
            float lo = d[Math.round(0.1f * (m - 1))];
            float hi = d[Math.round(0.9f * (m - 1))];
            tilted = lo > 0 && hi >= lo * 1.6f;
        }
        tvTilt.setVisibility(tilted ? View.VISIBLE : View.GONE);
    }

    private void beep() {
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) {}
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(40);
        } catch (Exception ignored) {}
    }

    private void finishWithResult() {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        ArrayList<String> v = new ArrayList<>(found.keySet());
        ArrayList<String> f = new ArrayList<>(found.values());
        setResult(v.isEmpty() ? RESULT_CANCELED : RESULT_OK, Output.buildResult(v, f));
        if (!v.isEmpty()) Output.onClosed(getApplicationContext(), cfg, v, f);
        finish();
    }

    @Override
    protected void onDestroy() {
        done = true;
        // Invalidate any in-flight photo so nothing is published after teardown.
        photoSeq++;
        handler.removeCallbacksAndMessages(null);
        if (controller != null) try { controller.unbind(); } catch (Exception ignored) {}
        if (worker != null) worker.shutdown();
        if (sheetView != null) sheetView.clear();
        if (tone != null) {
            // Release the tone generator a little later so a playing beep can end.
            final ToneGenerator t = tone;
            tone = null;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { t.release(); } catch (Exception ignored) {}
            }, 400);
        }
        super.onDestroy();
    }
}
