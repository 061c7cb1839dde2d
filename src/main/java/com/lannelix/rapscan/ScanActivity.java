/*
 * Runs the camera viewfinder for single, pick, multi, auto and track scans, and passes sheet and
 * document modes on to other activities that answer the caller directly. After the camera
 * permission, startCamera builds the decoders and a HybridAnalyzer, then feeds it from a Camera2
 * session (fast or sharp scans on an upright display) or from a CameraX controller, which also
 * serves as the runtime fallback. Analyzer results reach onFrame through the main executor.
 * onFrame filters them by aim and weak-format confirmation, then routes each code by mode into the
 * shared values, formats and seen collections. Auto zoom ramps, selection windows and review
 * following run as handler timers. The done flag, set once by finishWithResult or a permission
 * denial, makes every late callback return without effect.
 */
package com.lannelix.rapscan;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionFilter;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.lannelix.decoder.Options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The camera viewfinder for the scanning modes single, pick, multi, auto and
 * track. Runs on CameraX, or on a Camera2 session for fast and high-resolution
 * scans. Document modes hand over to their own activities.
 */
public class ScanActivity extends AppCompatActivity {
    /**
     * Request code matched in onRequestPermissionsResult; results for any other code are ignored
     * there.
     */
    private static final int REQ_CAMERA = 4711;
    /**
     * Auto mode with dupMode count or ask: a known value read again sooner than this after its
     * last sighting is dropped silently. lastSeen is refreshed on every read, so a code held
     * steadily in view stays suppressed.
     */
    private static final long DUP_REAPPEAR_MS = 1200; // ms
    /**
     * A weak-format value is accepted only if the same format:value was seen at most this long
     * before. Example: sightings at 1000 and 1800 ms accept at 1800; sightings at 1000 and 2100 ms
     * do not, but 2100 becomes the new reference, so a read at 2500 is accepted.
     */
    private static final long WEAK_CONFIRM_MS = 1000; // ms
    /**
     * Base crop zoom for CameraX fast scans when cfg.fastZoom is not positive. After the
     * controller initialises it is clamped between 1 and the camera's maximum ratio.
     */
    private static final float FAST_CAMERAX_ZOOM = 1.75f;

    /**
     * The selection decision runs when SEL_WINDOW_MS has passed or after SEL_WINDOW_FRAMES frames
     * with codes, whichever comes first. SEL_UNREAD_WAIT_MS is the total wait, measured from
     * selStart, that a WAIT decision allows.
     */
    private static final long SEL_WINDOW_MS = 400, SEL_UNREAD_WAIT_MS = 1200;
    private static final int SEL_WINDOW_FRAMES = 3;
    /**
     * After entering review, the pinned mark follows the reviewed code for this long; then
     * endFollow pauses the analyzer and fades the pin.
     */
    private static final long FOLLOW_MS = 1500; // ms

    private PreviewView previewView;
    private OverlayView overlay;
    private TextView tvTitle, tvHint, tvCount, tvList, btnTorch, btnZoom, btnCam;
    private View btnShutter;
    private TextureView cam2Texture;
    private Cam2Session cam2;
    /**
     * Set by earlyCameraStart or startCamera and cleared only by fallBackToCameraX. It decides
     * whether startCamera ends in cam2MaybeStart or finishCameraX.
     */
    private boolean cam2Wanted;  // use_camera2 AND rear camera Camera2 can serve
    /**
     * Passed to each new Camera2 session, and it picks the toast text when the session falls back.
     */
    private int cam2Mode = Cam2Session.MODE_FAST;
    /**
     * The CameraX zoom ratio equals the zoom command times this base. Example: base 1.75 and
     * command 2 give ratio 3.5, and camZoomNow divides 3.5 by 1.75 to report 2 again. It stays 1
     * outside fast mode.
     */
    private float camZoomBase = 1; // view zoom factor
    private String cam2Id = ""; // Camera2 camera id of this scan
    /**
     * Text for backendReport. cam2Stop replaces it with the stopped session's report,
     * fallBackToCameraX appends the reason, and startCamera fills it when a chosen camera cannot
     * be served.
     */
    private String cam2Notes = "";
    /**
     * Written inside the ResolutionFilter callback and read by backendReport. volatile makes the
     * latest string visible to whichever thread reads it.
     */
    private volatile String filterOffered = "";
    private Button btnAction;
    private View reviewCard;
    private TextView tvReviewValue, tvReviewFormat, tvReviewGs1;

    /**
     * zoom2 is the manual 1x/2x toggle. torchOn is the wanted torch state, which applyTorch pushes
     * to whichever backend is live.
     */
    private boolean zoom2, torchOn;
    /**
     * Stays empty while the list is deferred, until loadCamListAsync replaces it. The camera
     * button stays hidden while it has fewer than two entries.
     */
    private List<Cameras.Info> camList = new ArrayList<>();
    /**
     * Starts as cfg.camera. It is cleared to an empty string when Cameras.apply fails, and saved
     * per mode in Prefs when the user switches camera.
     */
    private String cameraChoice = "";
    private LifecycleCameraController controller;
    private ExecutorService analysisExecutor;
    private Options camOpt;
    private TextView tvTopHint, tvCenterHint, tvBadge;
    private View trackBar;
    /**
     * scanning matters only in track mode: while false, onFrame just moves marks of codes already
     * read and records nothing new.
     */
    private boolean scanning, trackMode;
    private Tracker tracker;
    private ToneGenerator tone;
    private Vibrator vibrator;
    private SensorManager sensorManager;
    private SensorEventListener gyroListener;

    private ScanConfig cfg;
    private ScanPlan plan; // the single/pick decode plan


    private HybridAnalyzer analyzer;
    private BarcodeScanner scanner;

    // The results we have (values and formats).
    private final ArrayList<String> values = new ArrayList<>();
    /**
     * values and formats are parallel lists, one index per accepted read, and they form the
     * result. seen holds values only, so one value read in two formats counts as already seen.
     * lastSeen keeps the last read time per value for auto mode.
     */
    private final ArrayList<String> formats = new ArrayList<>();
    private final HashSet<String> seen = new HashSet<>();
    private final HashMap<String, Long> lastSeen = new HashMap<>();

    // Weak readings by "format:value" and the time they were last seen.
    private final HashMap<String, Long> weakSeen = new HashMap<>();
    /**
     * followEnded becomes true when the review follow period ends; from then on followReviewed
     * ignores frames.
     */
    private boolean followEnded;
    private boolean dupAsking; // duplicate question on screen: we do not scan it
    private AlertDialog dupDialog;
    /**
     * Ramp generation: each posted zoom step keeps the value it was posted with and runs only if
     * rampGen still equals it, so incrementing this cancels every pending step.
     */
    private int rampGen;
    /**
     * selStart 0 means no selection window is running. selFrames counts frames with codes since
     * the window opened.
     */
    private long selStart;
    private int selFrames;
    /**
     * selUnread records an unread code away from the collected codes during the window.
     * selWaitPosted makes sure the WAIT re-check is posted only once.
     */
    private boolean selUnread, selWaitPosted;

    // Auto zoom: azCmd is our zoom command (1x = 1.0).
    private final AutoZoom autoZoom = new AutoZoom();
    private boolean azOn;
    private float azCmd = 1;
    /**
     * azHintShown is the last AutoZoom hint. hintResShown is the string resource now on tvHint,
     * and 0 forces the next refreshHint to set the text. hintStartMs starts the 5 s wait before
     * the move-closer hint. readAny suppresses that hint once something was read.
     */
    private int azHintShown;
    private int hintResShown;
    private long hintStartMs;
    private boolean readAny;

    /**
     * Makes sure the first-read time is stored and reported to Camera2 only once per scan.
     */
    private boolean firstReadStored;
    private FrameSaver frameSaver;
    /**
     * True between onResume and onPause; cam2MaybeStart opens a Camera2 session only while it is
     * true.
     */
    private boolean resumed;
    /**
     * True while the camera list is still to be loaded in the background; loadCamListAsync clears
     * it so the load runs once.
     */
    private boolean lazyCamList;

    private String reviewValue = "", reviewFormat = "";
    /**
     * done is set once, by finishWithResult or a permission denial, and every callback checks it.
     * reviewing shows the review card. selectMode covers pick and single+select. selOpen means the
     * selection is open for tapping.
     */
    private boolean reviewing, done, selectMode, selOpen;
    /**
     * Keyed by value, so a code seen in several frames is stored once, with its latest Code.
     * Insertion order lets selDecide take the first code collected.
     */
    private final LinkedHashMap<String, Code> selCodes = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted on the overlay, not on mainHandler, so resetSelect, takeSelected and onDestroy remove
     * it from there.
     */
    private final Runnable selDecideRunnable = new Runnable() {
        @Override public void run() { selDecide(); }
    };
    /**
     * A stale post after scanAgain or a repeated review does nothing because of the reviewing and
     * followEnded checks.
     */
    private final Runnable endFollowRunnable = new Runnable() {
        @Override public void run() {
            if (!reviewing || followEnded) return;
            endFollow();
        }
    };

    /**
     * Reposts itself every 250 ms in fast mode or every 400 ms otherwise, until done or until the
     * analyzer or overlay is missing.
     */
    private final Runnable debugTick = new Runnable() {
        @Override public void run() {
            if (done || analyzer == null || overlay == null) return;
            overlay.setDebugLine(fastMode ? speedText() : analyzer.timingText());
            mainHandler.postDelayed(this, fastMode ? 250 : 400);
        }
    };

    /**
     * Decoder options text for the info file, built in startCamera only when frames are saved.
     */
    private String saveOptions = "";
    /**
     * Polls every 500 ms until the info file is written. The first run is posted 2.5 s after
     * startCamera.
     */
    private final Runnable infoTick = new Runnable() {
        @Override public void run() {
            writeTestInfo(false);
            if (frameSaver != null && !frameSaver.infoWritten() && !done)
                mainHandler.postDelayed(this, 500);
        }
    };

    /**
     * Fades the top hint over 400 ms and only then removes it, so it leaves no empty space during
     * the fade.
     */
    private final Runnable hideTopHint = new Runnable() {
        @Override public void run() {
            tvTopHint.animate().alpha(0).setDuration(400).withEndAction(new Runnable() {
                @Override public void run() { tvTopHint.setVisibility(View.GONE); }
            }).start();
        }
    };

    /** Debug line for fast mode: capture path, crop zoom and fast decoder timings. */
    private String speedText() {
        // With CameraX the crop shown is the command times the base. Example: command 1 and base
        // 1.75 print "crop 1.75x".
        return (cam2 != null ? cam2.speedText()
                : String.format(Locale.US, "camerax %s crop %.2fx", analyzer.lastFrameText(),
                        camZoomNow(1) * camZoomBase)) + "\n" + analyzer.fastText();
    }

    /**
     * Writes the info file once. Without force it waits until the analyzer's frame text no longer
     * starts with "none" and, with Camera2, until the session's report is ready. onDestroy forces
     * it so a short scan still gets a file.
     */
    private void writeTestInfo(boolean force) {
        if (frameSaver == null || frameSaver.infoWritten() || analyzer == null) return;
        if (!force && analyzer.lastFrameText().startsWith("none")) return;
        if (!force && cam2 != null && !cam2.reportReady()) return;
        // Camera2 id of this scan for the info file: the Camera2 one used for
        // capture, or with CameraX, which camera CameraX picked, as from Camera2.
        String id = "";
        // CameraX is live and no Camera2 id is known: ask CameraX which camera it bound, through
        // the Camera2 interop. Any failure leaves the id empty instead of aborting the write.
        if (cam2 == null && (!cam2Wanted || cam2Id.isEmpty())) {
            try {
                CameraInfo ci = controller == null ? null
                        : controller.getCameraInfo();
                if (ci != null) id = camera2Id(ci);
            } catch (RuntimeException ignored) { /* left empty */ }
        } else id = cam2Id;
        float zoom = camZoomNow(1);
        // The current zoom command goes first, ahead of the analyzer's recent timing rows.
        java.util.ArrayList<String> rows = analyzer.recentTimings();
        rows.add(0, "zoom now " + zoom + "x");
        frameSaver.writeInfoOnce("2.9.7", id,
                analyzer.lastFrameText(),
                previewView == null ? "?"
                        : previewView.getWidth() + "x" + previewView.getHeight() + " px",
                rows, saveOptions, backendReport());
    }

    /**
     * Describe the capture path so a test can separate CameraX behaviour from
     * Camera2 behaviour without guessing.
     */
    private String backendReport() {
        // Three cases: a live Camera2 session reports itself; CameraX after Camera2 notes says
        // "now"; CameraX without notes says whether Camera2 was asked for at all.
        StringBuilder sb = new StringBuilder();
        if (cam2 != null) {
            sb.append(cam2.report());
        } else {
            if (cam2Notes.length() > 0) sb.append(cam2Notes);
            if (!cfg.camera2Hires)
                sb.append("Camera backend: CameraX\n");
            else if (cam2Notes.length() == 0)
                sb.append("Camera backend: CameraX (the Camera2 test was asked for but not used for this camera or mode)\n");
            else
                sb.append("Camera backend now: CameraX\n");
            // What the ResolutionFilter was offered and what it returned.
            String f = filterOffered;
            // Filled only when a ResolutionFilter ran, which happens in fast or CameraX
            // high-resolution scans.
            if (f.length() > 0) {
                sb.append("  CameraX ResolutionFilter, offered and returned in this order: ")
                        .append(f).append("\n  size CameraX delivered: ")
                        .append(analyzer == null ? "?" : analyzer.lastFrameText()).append('\n');
            }
        }
        return sb.toString();
    }

    /** Camera2 id of a CameraX camera, via the Camera2 interop. */
    private static String camera2Id(CameraInfo info) {
        // Maps the bound CameraX camera to its Camera2 id, for the info file.
        return Camera2CameraInfo.from(info).getCameraId();
    }

    /**
     * A null opt means no built-in decoder was configured, so only ML Kit reads.
     */
    private static String optionsText(Options opt) {
        if (opt == null) return "(ML Kit only)";
        return "formats " + opt.formats + ", tryHarder " + opt.tryHarder
                + ", budget " + opt.timeBudgetMs + " ms (live frames use the ScanPlan budgets: 35 ms and up,"
                + " EAN/UPC tile pass 45 ms for one tile), maxCodes " + opt.maxCodes
                + ", weak1D " + opt.weak1D + ", eanService " + opt.eanService;
    }

    private boolean fastMode;
    private boolean camHiRes;
    private long scanStartMs;

    @Override
    protected void onCreate(Bundle state) {
        // The staged launch below needs cfg, so the config is parsed before any view exists.
        super.onCreate(state);
        // Start time of this scan, for the first-read timing.
        scanStartMs = SystemClock.uptimeMillis();
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        cfg = ScanConfig.from(this, getIntent());
        trackMode = cfg.mode.equals("track");
        // Runs before the hand-overs, so it happens in every mode.
        DocPhoto.cleanupAsync(this);

        // Sheet mode hands over to SheetActivity, which answers the caller.
        if (cfg.mode.equals("sheet")) {
            Intent sheet = new Intent(this, SheetActivity.class);
            // With FORWARD_RESULT the new activity's result goes straight to this activity's
            // caller, which is why this activity finishes at once.
            if (getIntent().getExtras() != null) sheet.putExtras(getIntent());
            sheet.setData(getIntent().getData());
            sheet.putExtra("mode", "sheet");
            sheet.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(sheet);
            finish();
            return;
        }

        // Document modes hand over to their own activities, which answer the caller.
        Class<?> handOver =
                cfg.mode.equals("label") ? LabelActivity.class :
                cfg.mode.equals("id") ? IdActivity.class :
                cfg.mode.equals("plate") ? PlateActivity.class :
                cfg.mode.equals("receipt") ? ReceiptActivity.class :
                cfg.mode.equals("invoice") ? InvoiceActivity.class :
                cfg.mode.equals("card") ? CardActivity.class : null;
        if (handOver != null) {
            Intent lbl = new Intent(this, handOver);
            if (getIntent().getExtras() != null) lbl.putExtras(getIntent());
            lbl.setData(getIntent().getData());
            lbl.putExtra("mode", cfg.mode);
            lbl.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
            startActivity(lbl);
            finish();
            return;
        }

        // Staged launch: the camera comes up before the layout inflation
        // below instead of after it.
        earlyCameraStart();

        setContentView(R.layout.activity_scan);
        // Keep the screen on while a scan runs.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The lookups must follow setContentView; every view field stays null until here.
        previewView = findViewById(R.id.previewView);
        cam2Texture = findViewById(R.id.cam2Texture);
        overlay = findViewById(R.id.overlay);
        tvTitle = findViewById(R.id.tvTitle);
        tvHint = findViewById(R.id.tvHint);
        tvCount = findViewById(R.id.tvCount);
        tvList = findViewById(R.id.tvList);
        btnTorch = findViewById(R.id.btnTorch);
        btnZoom = findViewById(R.id.btnZoom);
        btnCam = findViewById(R.id.btnCam);
        btnAction = findViewById(R.id.btnAction);
        trackBar = findViewById(R.id.trackBar);
        tvBadge = findViewById(R.id.tvBadge);
        tvTopHint = findViewById(R.id.tvTopHint);
        tvCenterHint = findViewById(R.id.tvCenterHint);
        btnShutter = findViewById(R.id.btnShutter);
        reviewCard = findViewById(R.id.reviewCard);
        tvReviewValue = findViewById(R.id.tvReviewValue);
        tvReviewFormat = findViewById(R.id.tvReviewFormat);
        tvReviewGs1 = findViewById(R.id.tvReviewGs1);
        TextView btnClose = findViewById(R.id.btnClose);
        TextView tvVersion = findViewById(R.id.tvVersion);

        Ui.applyInsets(findViewById(R.id.chrome));
        tvVersion.setText("v2.9.7");

        tvTitle.setText(cfg.title.isEmpty() ? modeLabel() : cfg.title);
        // Only track mode creates a tracker; other code checks tracker for null instead of
        // checking the mode.
        if (trackMode) {
            tracker = new Tracker(cfg.trackSwitches);
            overlay.setTracker(tracker);
        }
        overlay.setShowAim(cfg.aimOnly);
        // Unread outlines show in every mode except single, when the config asks for them.
        overlay.setShowUnread(cfg.showUnread && !cfg.mode.equals("single"));

        setupBottomPanel();

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                onUserClose();
            }
        });
        btnTorch.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                torchOn = !torchOn;
                applyTorch();
                styleToggle(btnTorch, torchOn);
            }
        });
        // The manual toggle cancels any running auto-zoom ramp and tells AutoZoom the new command,
        // so later auto steps start from 2x or 1x.
        btnZoom.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                zoom2 = !zoom2;
                cancelRamp();
                camSetZoom(zoom2 ? 2f : 1f);
                azCmd = zoom2 ? 2f : 1f;
                autoZoom.onManualZoom(azCmd, SystemClock.uptimeMillis()); // manual zoom = user took control
                updateZoomLabel();
                styleToggle(btnZoom, zoom2);
            }
        });
        btnShutter.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                setScanning(!scanning);
            }
        });
        findViewById(R.id.btnFinish).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finishWithResult();
            }
        });
        findViewById(R.id.btnUse).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                useReviewed();
            }
        });
        findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                copyReviewed();
            }
        });
        findViewById(R.id.btnList).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                showTrackList();
            }
        });
        btnAction.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finishWithResult();
            }
        });

        // Cameras.list is skipped here for an automatic camera outside track mode. The camera
        // button then stays hidden until the list arrives.
        cameraChoice = cfg.camera;
        // Auto camera outside track mode: the camera list is loaded later, off
        // the main thread (see loadCamListAsync).
        lazyCamList = Cameras.isAuto(cameraChoice) && !trackMode;
        camList = lazyCamList ? new ArrayList<Cameras.Info>() : Cameras.list(this);
        btnCam.setVisibility(camList.size() > 1 ? View.VISIBLE : View.GONE);
        updateCamLabel();
        btnCam.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                switchCamera();
            }
        });

        // Back behaves like the close button: whatever has been collected is returned, with
        // RESULT_OK when at least one value was read.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                onUserClose();
            }
        });

        // The torch starts from the config. The backends apply it once they are ready.
        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);

        // Granted: start at once. Otherwise the request continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) startCamera();
        else ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_CAMERA) return;
        // An empty results array, as when the request is interrupted, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            // done is set before finishing, so camera and timer callbacks still queued do nothing.
            done = true;
            setResult(RESULT_CANCELED, Output.buildResult(values, formats));
            finish();
        }
    }

    /** Screen title when no custom title is given: the mode's label. */
    private String modeLabel() {
        // Any unknown mode shows the single label.
        switch (cfg.mode) {
            case "auto": return getString(R.string.mode_auto);
            case "pick": return getString(R.string.mode_pick);
            case "multi": return getString(R.string.mode_multi);
            case "track": return getString(R.string.mode_track);
            default: return getString(R.string.mode_single);
        }
    }

    /**
     * Used by track mode. On, the top hint shows for 4 s and the centre hint hides. Off, the
     * centre hint returns only while the tracker has no marks.
     */
    private void setScanning(boolean on) {
        scanning = on;
        btnShutter.setSelected(on);
        if (on) {
            tvCenterHint.setVisibility(View.GONE);
            tvTopHint.animate().cancel();
            tvTopHint.setAlpha(1);
            tvTopHint.setVisibility(View.VISIBLE);
            tvTopHint.removeCallbacks(hideTopHint);
            tvTopHint.postDelayed(hideTopHint, 4000);
        } else {
            tvTopHint.removeCallbacks(hideTopHint);
            tvTopHint.animate().cancel();
            tvTopHint.setVisibility(View.GONE);
            if (tracker == null || tracker.markCount() == 0)
                tvCenterHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides every panel element first, then shows only what the mode uses.
     */
    private void setupBottomPanel() {
        View bottom = findViewById(R.id.bottomPanel);
        tvHint.setVisibility(View.GONE);
        tvCount.setVisibility(View.GONE);
        tvList.setVisibility(View.GONE);
        btnAction.setVisibility(View.GONE);

        if (cfg.mode.equals("auto")) {
            tvCount.setVisibility(View.VISIBLE);
            tvList.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.VISIBLE);
            btnAction.setText(R.string.done);
            updateUi();
        } else if (trackMode) {
            bottom.setVisibility(View.GONE);
            trackBar.setVisibility(View.VISIBLE);
            // The draw band depends on the track bar's position. It is recomputed on every layout
            // change, and once after the first layout through the post, since heights are 0 before
            // layout.
            trackBar.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View tv, int l, int t, int r, int b,
                                                     int ol, int ot, int orr, int ob) { applyDrawBand(); }
            });
            trackBar.post(new Runnable() {
                @Override public void run() { applyDrawBand(); }
            });
            setScanning(cfg.trackAutostart);
            updateUi();
        } else if (cfg.mode.equals("multi")) {
            tvHint.setText(R.string.hint_multi);
            tvHint.setVisibility(View.VISIBLE);
            btnAction.setVisibility(View.VISIBLE);
            updateUi();
        } else if (cfg.mode.equals("pick")) {
            tvHint.setText(R.string.hint_pick);
            // Storing the shown resource lets refreshHint skip setting the same text again.
            hintResShown = R.string.hint_pick;
            tvHint.setVisibility(View.VISIBLE);
            selectMode = true;
            selOpen = true; // the selection is always open in pick
            overlay.setSelectMode(true, selectPickListener());
            overlay.setSelectVisible(true);
        } else {
            tvHint.setText(R.string.hint_single);
            hintResShown = R.string.hint_single;
            tvHint.setVisibility(View.VISIBLE);
            // After 5 s with nothing read, refreshHint switches to the move-closer hint.
            hintStartMs = SystemClock.uptimeMillis();
            tvHint.postDelayed(new Runnable() {
                @Override public void run() { refreshHint(); }
            }, 5000);
            if (cfg.mode.equals("single") && cfg.singleSelect) {
                selectMode = true;
                overlay.setSelectMode(true, selectPickListener());
            }
        }
    }

    private void styleToggle(TextView b, boolean on) {
        b.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
        b.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    /**
     * Follows the same engine split as startCamera: mlkit gives no built-in formats, own gives
     * every format the built-in decoder supports, and anything else gives the shared subset. An
     * empty set means ML Kit only.
     */
    private HashSet<String> ownFormatsOf(ScanConfig c) {
        if (c.engine.equals("mlkit")) return new HashSet<>();
        boolean full = c.engine.equals("own");
        return full ? Decoder.ownAllSubset(c.formats) : Decoder.ownSubset(c.formats);
    }

    /**
     * Camera2 is used only at ROTATION_0. Any failure to read the rotation counts as not upright,
     * which keeps CameraX.
     */
    private boolean displayUpright() {
        try {
            return getWindowManager().getDefaultDisplay().getRotation()
                    == android.view.Surface.ROTATION_0;
        } catch (RuntimeException re) { return false; }
    }

    /**
     * Staged launch: for single and pick scans that use the built-in decoder
     * in fast or Camera2 high-resolution mode, preload the decoder and start
     * the Camera2 session before the layout is inflated.
     */
    private void earlyCameraStart() {
        // Only single and pick scans with built-in formats and fast or sharp Camera2 settings
        // start early. Every other case leaves all camera work to startCamera.
        if (!cfg.mode.equals("single") && !cfg.mode.equals("pick")) return;
        HashSet<String> own = ownFormatsOf(cfg);
        if (own.isEmpty()) return; // ML Kit only: nothing to warm up
        boolean hiCam = cfg.camera2Hires && cfg.hiRes && cfg.resolutionAuto;
        fastMode = cfg.fastEan;
        if (!fastMode && !hiCam) return; // no camera work happens until startCamera
        WarmUp.preloadAsync();
        // Without the permission or an upright display no session starts here. cam2 stays null, so
        // startCamera makes the Camera2 decision again after the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        if (!displayUpright()) return;
        cam2Mode = hiCam ? Cam2Session.MODE_SHARP : Cam2Session.MODE_FAST;
        cam2Wanted = true;
        // The session starts before the analyzer exists; startCamera hands it the analyzer later
        // with setAnalyzer.
        cam2 = newCam2Session();
        cam2.start();
    }

    /** Build the Camera2 session with screen metrics, zoom, torch and the mode. */
    private Cam2Session newCam2Session() {
        // Real metrics include the system bars. If reading them fails, the resource metrics are
        // used instead.
        DisplayMetrics dm = new DisplayMetrics();
        try {
            getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } catch (RuntimeException re) { dm = getResources().getDisplayMetrics(); }
        // The events compare against the session they belong to.
        final Cam2Session[] holder = new Cam2Session[1];
        // The holder array lets the anonymous Events refer to the session still being built.
        // onFallback acts only while that session is still cam2, so a replaced or stopped session
        // cannot trigger a second fallback. The torch is on if the user or the config turned it
        // on, and the current zoom command is the start zoom.
        holder[0] = new Cam2Session(this,
                cameraChoice != null && !cameraChoice.isEmpty() ? cameraChoice : cfg.camera,
                "2.9.7",
                torchOn || cfg.torch, azCmd, cam2Mode,
                dm.widthPixels, dm.heightPixels,
                cfg.fastZoom, Cam2Plan.parseSize(cfg.fastStream),
                scanStartMs, new Cam2Session.Events() {
            @Override public void onRunning(String detail) {
                // Runs once the session is up; the id is kept for the info file.
                cam2Id = holder[0].cameraIdText();
            }
            @Override public void onFallback(String reason) {
                if (cam2 == holder[0]) fallBackToCameraX(reason);
            }
        });
        return holder[0];
    }

    /**
     * Builds the decoders, analyzer and auto zoom, and starts the camera
     * backend.
     */
    private void startCamera() {
        HashSet<String> own;
        HashSet<String> mlkit;
        // Three engines: mlkit gives ML Kit every asked format; own gives the built-in decoder
        // everything it supports; otherwise formats are split between the two, with no ML Kit
        // scanner when its share is empty.
        if (cfg.engine.equals("mlkit")) {
            own = new HashSet<>();
            mlkit = new HashSet<>(cfg.formats);
            scanner = Decoder.create(mlkit);
        } else if (cfg.engine.equals("own")) {
            own = Decoder.ownAllSubset(cfg.formats);
            scanner = null;
        } else {
            own = Decoder.ownSubset(cfg.formats);
            mlkit = Decoder.mlkitSubset(cfg.formats);
            scanner = mlkit.isEmpty() ? null : Decoder.create(mlkit);
        }
        // No decoder would run: ML Kit reads all the asked formats.
        if (own.isEmpty() && scanner == null) {
            scanner = Decoder.create(cfg.formats);
        }

        // Built-in options exist only when the built-in decoder has formats. Single and pick get a
        // 35 ms time budget and the EAN service; other modes keep the Options defaults for both.
        Options opt = null;
        if (!own.isEmpty()) {
            opt = new Options();
            opt.formats = own;
            opt.maxCodes = 256;
            if (cfg.mode.equals("single") || cfg.mode.equals("pick")) {
                opt.timeBudgetMs = 35;
                opt.eanService = true;
            }
        }
        // High-resolution capture is possible only for single and pick with built-in formats,
        // hiRes set and automatic resolution.
        boolean hiRes2 = opt != null
                && (cfg.mode.equals("single") || cfg.mode.equals("pick"))
                && cfg.hiRes && cfg.resolutionAuto;
        camOpt = opt;
        boolean aimMode = cfg.mode.equals("single") || cfg.mode.equals("pick");
        // Recomputed here because earlyCameraStart may not have run. It needs built-in options, an
        // aim mode and fastEan.
        fastMode = opt != null && aimMode && cfg.fastEan;
        boolean hi = hiRes2 && cfg.camera2Hires;
        // camHiRes selects the CameraX high-resolution filter; fast mode has its own filter, so
        // the two never both apply.
        camHiRes = hiRes2 && !fastMode;
        // Camera2 serves fast scans and, with the test toggle, high-resolution
        // scans; CameraX is the fallback.
        if (cam2 == null) { // staged launch did not already start it
            cam2Wanted = (fastMode || hi) && displayUpright();
            cam2Mode = hi ? Cam2Session.MODE_SHARP : Cam2Session.MODE_FAST;
            // A chosen camera that Camera2 cannot serve keeps CameraX.
            if (cam2Wanted && !cfg.camera.isEmpty()
                    && Cam2Session.resolveId(this, cfg.camera) == null) {
                cam2Wanted = false;
                cam2Notes = "Camera2 not used: camera choice '" + cfg.camera
                        + "' is not a back camera it can serve\n";
            }
        }
        // showCam2Views only swaps the views and listens for the texture. The session itself
        // starts in cam2MaybeStart once the analyzer exists.
        if (cam2Wanted) showCam2Views(); else bindCameraX();

        // This listener can fire before the analyzer exists, hence the null check. The direct
        // setViewSize call further down covers a size already known.
        previewView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int oright, int ob) {
                if (analyzer != null) analyzer.setViewSize(r - l, b - t);
            }
        });

        Executor mainExec = ContextCompat.getMainExecutor(this);
        // One thread, so CameraX frames are analyzed one at a time and in order.
        analysisExecutor = Executors.newSingleThreadExecutor();
        // The listener runs on the main executor, so onFrame can touch views directly.
        analyzer = new HybridAnalyzer(opt, scanner, mainExec,
            new HybridAnalyzer.Listener() {
                @Override public void onCodes(List<Code> codes, List<float[]> unread, int seq) {
                    onFrame(codes, unread, seq);
                }
            });
        // The legacy tracker gets camera motion from the analyzer. The other tracker gets the
        // focal length for the current camera, and its gyro samples come from startGyro.
        if (trackMode) {
            if (tracker.isLegacy()) {
                // Legacy tracker: the analyzer measures the camera motion.
                analyzer.setMotionListener(new HybridAnalyzer.MotionListener() {
                    @Override public void onMotion(int seq4, float[] motion4) {
                        onMotionUpdate(seq4, motion4);
                    }
                });
            } else {
                // Gyro for the camera motion between decodes (see GyroPredict);
                // the registration is in onResume, on the main thread.
                analyzer.setFrameTracker(tracker, Cameras.focalOverSensorWidth(
                        this, cameraChoice, camList));
            }
        }
        // Scan plan, fast EAN, timing and frame saving apply only to single and pick with the
        // built-in decoder.
        if (opt != null && (cfg.mode.equals("single") || cfg.mode.equals("pick"))) {
            plan = ScanPlan.forSingle(false);
            analyzer.setPlan(plan);
            // The second flag is true only for plain single scans without selection and without
            // aim-only.
            analyzer.setFastEan(fastMode,
                    cfg.mode.equals("single") && !cfg.singleSelect && !cfg.aimOnly);
            analyzer.setScanStart(scanStartMs);
            // The 1D rescue runs only in single mode outside fast mode.
            analyzer.setRescue1D(cfg.rescue1d && cfg.mode.equals("single") && !fastMode);
            analyzer.setMlKitEvery(5);
            analyzer.setEanFirst(cfg.eanFirst, cfg.mode.equals("pick") || cfg.singleSelect);
            analyzer.setTimingOn(cfg.trackSwitches.debug || cfg.saveFrames);
            if (cfg.trackSwitches.debug) mainHandler.postDelayed(debugTick, 400);
            if (cfg.saveFrames) {
                // Example: fastZoom 0 appends "crop zoom automatic"; fastZoom 1.5 appends "crop
                // zoom 1.5".
                saveOptions = optionsText(opt)
                        + (fastMode ? ", Fast EAN on (aim tile 25 ms, whole frame 35 ms, crop zoom "
                        + (cfg.fastZoom > 0 ? String.valueOf(cfg.fastZoom) : "automatic") + ")" : ", Fast EAN off");
                frameSaver = new FrameSaver(this, new FrameSaver.ZoomSource() {
                    @Override public float zoom() {
                        // The zoom the image came from: the current zoom
                        // times the base zoom of the capture backend.
                        Cam2Session s = cam2;
                        // cam2 is read once into a local, so the null check and the call see the
                        // same session even if cam2 changes meanwhile.
                        return camZoomNow(1) * (s != null ? s.baseZoom() : camZoomBase);
                    }
                });
                analyzer.setSaver(frameSaver);
                mainHandler.postDelayed(infoTick, 2500);
            }
            // Pay the one-time decoder loads now.
            analyzer.warmUp();
        }
        // Created here only when missing; beep creates it on demand as well if this attempt
        // failed.
        if (cfg.beep && tone == null) {
            try { tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100); }
            catch (RuntimeException re) { /* beep off */ }
        }
        if (cfg.vibrate && vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        }
        // Auto zoom needs the config switch, built-in options and single or pick.
        azOn = cfg.autoZoom && opt != null
                && (cfg.mode.equals("single") || cfg.mode.equals("pick"));
        if (azOn) {
            analyzer.setUnreadBufferListener(new HybridAnalyzer.UnreadBufferListener() {
                @Override public void onUnreadBuffer(List<float[]> unread, int nw, int nh) {
                    onAutoZoomFrame(unread, nw, nh);
                }
            });
            // Starts from the zoom:min camera's zoom when that is the choice, else 1x, and tells
            // AutoZoom this is the current command.
            azCmd = azBase(cameraChoice);
            autoZoom.setPersistMs(1000);
            autoZoom.onManualZoom(azCmd, SystemClock.uptimeMillis());
        }
        // && binds tighter than ||: unread outlines are wanted when shown in a mode other than
        // single, or in single with selection on.
        analyzer.setWantUnread(cfg.showUnread && !cfg.mode.equals("single")
                || (cfg.mode.equals("single") && cfg.singleSelect));
        analyzer.setViewSize(previewView.getWidth(), previewView.getHeight());
        if (fastMode) {
            // Fast mode shows the aim rectangle and feeds it to the analyzer
            // whenever the overlay gets laid out.
            overlay.setShowAim(true);
            overlay.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                     int ol, int ot, int oright, int ob) {
                    // A zero-size layout is skipped, since the aim rectangle would be empty then.
                    if (analyzer != null && right > left && bottom > top)
                        analyzer.setAimView(overlay.getAimRect());
                }
            });
        }
        // A session from the staged launch only needs the analyzer; cam2MaybeStart then returns at
        // once because cam2 is set. Without one it starts now if resumed, else in onResume.
        if (cam2Wanted) {
            if (cam2 != null) cam2.setAnalyzer(analyzer);
            cam2MaybeStart(); // starts now, or right after the preview appears
        } else {
            finishCameraX();
        }
    }

    /** CameraX backend (the default path and the Camera2 fallback). */
    private void bindCameraX() {
        // The controller runs only image analysis; the preview comes from
        // previewView.setController below. The non-automatic camera choice is applied after
        // initialisation in finishCameraX.
        controller = new LifecycleCameraController(this);
        controller.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA);
        controller.setEnabledUseCases(LifecycleCameraController.IMAGE_ANALYSIS);
        // While the analyzer is busy, each new frame replaces the waiting one, so the analyzer
        // always gets the newest frame.
        controller.setImageAnalysisBackpressureStrategy(
                ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);

        ResolutionSelector.Builder rsb = new ResolutionSelector.Builder();
        // Fast mode prefers frame rate over resolution, and the filter keeps only sizes under the
        // fast pixel cap, in the order the chosen helper gives.
        if (fastMode) {
            rsb.setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                    .setAllowedResolutionMode(ResolutionSelector.PREFER_CAPTURE_RATE_OVER_HIGHER_RESOLUTION)
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                    .setResolutionFilter(new ResolutionFilter() {
                        @Override public java.util.List<Size> filter(java.util.List<Size> sizes, int rotation) {
                            int[] ws = new int[sizes.size()], hs = new int[sizes.size()];
                            for (int i = 0; i < ws.length; i++) {
                                ws[i] = sizes.get(i).getWidth();
                                hs[i] = sizes.get(i).getHeight();
                            }
                            // Fast zoom 1.0 takes the wide sizes first;
                            // every other zoom the widest under the cap.
                            int[] keep = cfg.fastZoom == 1f
                                    ? Cam2Plan.wideFirst(ws, hs, Cam2Plan.FAST_MAX_PIXELS)
                                    : HiRes.widestFirst(ws, hs, Cam2Plan.FAST_MAX_PIXELS);
                            // The offer and the returned choice are recorded
                            // for the info file.
                            if (keep.length == 0) {
                                // Returning an empty list would leave CameraX nothing to choose
                                // from, so every size passes through unchanged.
                                filterOffered = sizesText(sizes) + " (all above the cap: unchanged)";
                                return sizes;
                            }
                            java.util.ArrayList<Size> out = new java.util.ArrayList<>(keep.length);
                            // keep holds indices into sizes, in preferred order.
                            for (int k : keep) out.add(sizes.get(k));
                            filterOffered = "fast: offered [" + sizesText(sizes)
                                    + "] returned [" + sizesText(out) + "]";
                            return out;
                        }});
        } else if (camHiRes) {
            rsb.setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                    .setAllowedResolutionMode(
                            ResolutionSelector.PREFER_HIGHER_RESOLUTION_OVER_CAPTURE_RATE)
                    .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
                    .setResolutionFilter(new ResolutionFilter() {
                        @Override public java.util.List<Size> filter(java.util.List<Size> sizes, int rotation) {
                            int[] ws = new int[sizes.size()], hs = new int[sizes.size()];
                            for (int i = 0; i < ws.length; i++) {
                                ws[i] = sizes.get(i).getWidth();
                                hs[i] = sizes.get(i).getHeight();
                            }
                            // The same filtering as fast mode with the widest-first order and a
                            // fixed cap of 13000000 instead of the fast cap.
                            int[] keep = HiRes.widestFirst(ws, hs, 13000000L);
                            if (keep.length == 0) {
                                filterOffered = sizesText(sizes) + " (all above the cap: unchanged)";
                                return sizes; // keep CameraX' choice
                            }
                            java.util.ArrayList<Size> out = new java.util.ArrayList<>(keep.length);
                            for (int k : keep) out.add(sizes.get(k));
                            filterOffered = "offered [" + sizesText(sizes) + "] returned [" + sizesText(out) + "]";
                            return out;
                        }});
        } else {
            // 1280x720 by default, other options 1080 and 1440, all 16:9.
            Size target;
            // Any value other than 1440 or 1080 gets 1280x720. When the target is not offered, the
            // closest higher size wins, then the closest lower.
            if (cfg.resolution == 1440) target = new Size(2560, 1440);
            else if (cfg.resolution == 1080) target = new Size(1920, 1080);
            else target = new Size(1280, 720);
            rsb.setResolutionStrategy(new ResolutionStrategy(target,
                    ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER));
        }
        controller.setImageAnalysisResolutionSelector(rsb.build());

        // Binding to the lifecycle lets CameraX open and close the camera with the activity's
        // start and stop.
        controller.bindToLifecycle(this);
        previewView.setController(controller);
        loadCamListAsync();
    }

    /** Every size in one line, for the info file's CameraX paragraph. */
    private static String sizesText(java.util.List<Size> sizes) {
        // Example: sizes 1920x1080 and 1280x720 give "1920x1080, 1280x720"; an empty list gives an
        // empty string.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < sizes.size(); i++)
            b.append(i > 0 ? ", " : "").append(sizes.get(i).getWidth())
                    .append('x').append(sizes.get(i).getHeight());
        return b.toString();
    }

    /**
     * Needs the controller from bindCameraX and the analyzer and executor from startCamera; both
     * callers run bindCameraX first.
     */
    private void finishCameraX() {
        Executor main2 = ContextCompat.getMainExecutor(this);
        controller.setImageAnalysisAnalyzer(analysisExecutor, analyzer);

        if (fastMode) {
            // Fast mode zooms the CameraX view by a base factor, capped at the
            // camera's maximum, times the zoom command.
            camZoomBase = cfg.fastZoom > 0 ? cfg.fastZoom : FAST_CAMERAX_ZOOM;
            controller.getInitializationFuture().addListener(new Runnable() {
                @Override public void run() {
                    if (done || isFinishing() || isDestroyed() || controller == null) return;
                    try {
                        ZoomState zs = controller.getZoomState().getValue();
                        if (zs != null) camZoomBase = Math.max(1f,
                                Math.min(camZoomBase, zs.getMaxZoomRatio()));
                        // Applies base times command, so an automatic start zoom set earlier is
                        // included.
                        controller.setZoomRatio(camZoomBase * azCmd);
                    } catch (RuntimeException ignored) { }
                }
            }, main2);
        }
        // A chosen camera is switched to after initialisation. Success reapplies the torch on the
        // new camera; failure clears the choice so the label shows the automatic camera.
        if (!Cameras.isAuto(cameraChoice)) {
            controller.getInitializationFuture().addListener(new Runnable() {
                @Override public void run() {
                    if (done || isFinishing() || isDestroyed()) return;
                    if (Cameras.apply(controller, cameraChoice, camList)) applyTorch();
                    else cameraChoice = "";
                    updateCamLabel();
                }
            }, main2);
        }
        // The torch is applied once after initialisation and again 800 ms later, unless the scan
        // is done by then.
        if (torchOn) {
            controller.getInitializationFuture().addListener(new Runnable() {
                @Override public void run() { applyTorch(); }
            }, main2);
            previewView.postDelayed(new Runnable() {
                @Override public void run() { if (!done) applyTorch(); }
            }, 800);
        }
    }

    /** Shows the Camera2 viewfinder texture instead of the PreviewView. */
    private void showCam2Views() {
        // INVISIBLE rather than GONE keeps previewView laid out, so its layout listener still
        // reports the view size to the analyzer.
        previewView.setVisibility(View.INVISIBLE);
        cam2Texture.setVisibility(View.VISIBLE);
        // Camera switching works only through the CameraX controller, so the button hides while
        // Camera2 runs.
        btnCam.setVisibility(View.GONE);
        cam2Texture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            // A running session takes the new texture. Without one, a session is started, which
            // attaches the texture itself.
            @Override public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
                if (cam2 != null) cam2.attachTexture(cam2Texture);
                else cam2MaybeStart();
            }
            @Override public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
                if (cam2 != null) cam2.onViewSize(w, h);
            }
            // Returning true lets the TextureView release the SurfaceTexture once the session
            // stopped.
            @Override public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
                cam2Stop();
                return true;
            }
            @Override public void onSurfaceTextureUpdated(SurfaceTexture st) { }
        });
    }

    /**
     * Example: onResume before the permission grant finds analyzer null and returns; startCamera
     * calls again later. After onPause, the next onResume builds a fresh session here.
     */
    private void cam2MaybeStart() {
        if (!cam2Wanted || cam2 != null || !resumed || done || analyzer == null
                || isFinishing() || isDestroyed()) return;
        cam2 = newCam2Session();
        cam2.setAnalyzer(analyzer);
        cam2.start();
        // A texture that is already available fires no further availability callback, so it is
        // attached here.
        if (cam2Texture != null && cam2Texture.isAvailable()) cam2.attachTexture(cam2Texture);
    }

    /** Stops Camera2 and banks its report for the info file. */
    private void cam2Stop() {
        // The report is banked before stopping. cam2 is cleared before stop, so callbacks fired
        // during the stop see a different session and do nothing.
        if (cam2 == null) return;
        cam2Notes = cam2.report();
        Cam2Session s = cam2;
        cam2 = null;
        s.stop();
    }

    /** Runtime fallback to CameraX, with a toast unless the session failed quietly. */
    private void fallBackToCameraX(String reason) {
        // quiet is read before cam2Stop, which clears cam2. cam2Wanted is cleared before the views
        // change, so neither texture callbacks nor cam2MaybeStart can open a new Camera2 session.
        if (!cam2Wanted || done || isFinishing() || isDestroyed()) return;
        boolean quiet = cam2 != null && cam2.failedQuietly();
        cam2Stop();
        cam2Wanted = false;
        cam2Notes += "Fell back to CameraX: " + reason + "\n";
        cam2Texture.setSurfaceTextureListener(null);
        cam2Texture.setVisibility(View.GONE);
        previewView.setVisibility(View.VISIBLE);
        if (!quiet)
            Toast.makeText(this, cam2Mode == Cam2Session.MODE_FAST
                    ? R.string.fast_ean_fallback : R.string.cam2_fallback,
                    Toast.LENGTH_SHORT).show();
        // The CameraX path is built as in a normal launch; the camera button returns when two or
        // more cameras are known.
        bindCameraX();
        finishCameraX();
        btnCam.setVisibility(camList.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /** Sets the camera zoom for the active backend (the user's 2x = 2.0). */
    private void camSetZoom(float zoom) {
        // Camera2 takes the command directly; CameraX multiplies it by the base. Example: base
        // 1.75 and zoom 2 set ratio 3.5.
        if (cam2 != null) cam2.setZoom(zoom);
        else if (controller != null) controller.setZoomRatio(zoom * camZoomBase);
    }

    /**
     * True once either backend exists, even before the camera is running.
     */
    private boolean camReady() { return controller != null || cam2 != null; }

    /**
     * The zoom command (the user's 2x = 2.0) currently on the preview.
     * Back-derived from the actual ratio; returns the fallback when the
     * camera has not reported its zoom yet.
     */
    private float camZoomNow(float fallback) {
        // Example: CameraX ratio 3.5 with base 1.75 reports 2.0. Without a reported zoom state, or
        // if the read throws, the fallback is returned.
        if (cam2 != null) return cam2.getZoom();
        try {
            ZoomState zs = controller == null ? null : controller.getZoomState().getValue();
            if (zs != null) return zs.getZoomRatio() / camZoomBase;
        } catch (RuntimeException ignored) { /* session gone mid-read */ }
        return fallback;
    }

    /** The maximum camera zoom in the zoom command; 0 while not ready. */
    private float camZoomMax() {
        // Example: a maximum ratio of 7 with base 1.75 gives 4 in command units. AutoZoom receives
        // 0 until the camera reports it.
        if (cam2 != null) return cam2.getMaxZoom();
        try {
            ZoomState zs = controller == null ? null : controller.getZoomState().getValue();
            if (zs != null) return zs.getMaxZoomRatio() / camZoomBase;
        } catch (RuntimeException ignored) { /* session gone mid-read */ }
        return 0;
    }

    /** Loads the deferred camera list on a plain thread. */
    private void loadCamListAsync() {
        // The worker holds only the application context. The result is applied on the main thread
        // through mainHandler.
        if (!lazyCamList) return;
        lazyCamList = false; // load only once
        final Context appCtx = getApplicationContext();
        new Thread(new Runnable() {
            @Override public void run() {
                final java.util.List<Cameras.Info> loaded = Cameras.list(appCtx);
                mainHandler.post(new Runnable() {
                    @Override public void run() {
                        // Never touch views after the Activity left the screen.
                        if (done || isFinishing() || isDestroyed()) return;
                        camList = loaded;
                        btnCam.setVisibility(camList.size() > 1 ? View.VISIBLE : View.GONE);
                        updateCamLabel();
                    }
                });
            }
        }, "rapscan-cams").start();
    }

    /**
     * Only CameraX with at least two cameras can switch. Cameras.cycle returns null when it cannot
     * switch, and the choice is left unchanged then.
     */
    private void switchCamera() {
        if (controller == null || cam2 != null || done || camList.size() < 2) return;
        Cameras.Info info = Cameras.cycle(controller, camList, cameraChoice);
        if (info == null) {
            Toast.makeText(this, R.string.cam_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        cameraChoice = info.choice;
        // Saved under the mode's key, so the next scan in this mode starts on this camera.
        Prefs.set(this, Prefs.cameraKey(cfg.mode), cameraChoice);
        updateCamLabel();
        Toast.makeText(this, info.label, Toast.LENGTH_SHORT).show();
        // Old boxes came from the previous camera.
        overlay.clear();
        resetSelect();
        if (reviewing) scanAgain();
        // Tracker history from the old camera is reset to the current frame number. A non-legacy
        // tracker also gets the new camera's focal length.
        if (tracker != null) {
            tracker.reset(analyzer != null ? analyzer.currentSeq() : 0);
            if (analyzer != null) {
                analyzer.resetMotion();
                if (!tracker.isLegacy()) // new camera, new focal length
                    analyzer.setFrameTracker(tracker, Cameras.focalOverSensorWidth(
                            this, cameraChoice, camList));
            }
        }
        // The new camera starts at 1x with the toggle off and no pending ramp. AutoZoom is told
        // the new base command.
        zoom2 = false;
        cancelRamp();
        azHint(AutoZoom.HINT_NONE);
        azCmd = azBase(cameraChoice);
        autoZoom.onManualZoom(azCmd, SystemClock.uptimeMillis());
        updateZoomLabel();
        styleToggle(btnZoom, false);
        try { camSetZoom(1); } catch (Exception ignored) { }
        applyTorch();
        // The torch is applied now and again 600 ms later, unless the scan is done by then.
        if (torchOn) previewView.postDelayed(new Runnable() {
            @Override public void run() { if (!done) applyTorch(); }
        }, 600);
    }

    private void updateCamLabel() {
        btnCam.setText(Cameras.shortLabelFor(cameraChoice, camList));
    }

    private void applyTorch() {
        // Camera2 takes the state directly. Without a controller nothing happens yet, and
        // finishCameraX applies it later.
        if (cam2 != null) { cam2.setTorch(torchOn); return; }
        if (controller == null) return;
        try { controller.enableTorch(torchOn); } catch (Exception ignored) { } // no flash
    }

    /** Limits the overlay's draw band to between the chrome strip and the track bar. */
    private void applyDrawBand() {
        // Positions are taken relative to the overlay. Example: chrome strip top 40 with height 56
        // and track bar top 1800 give a band from 96 to 1800. Nothing changes before the track bar
        // is laid out, or when the band would be empty.
        if (overlay == null || trackBar == null || trackBar.getHeight() == 0) return;
        int[] a = new int[2], b = new int[2];
        overlay.getLocationInWindow(a);
        trackBar.getLocationInWindow(b);
        int bandBottom = b[1] - a[1];
        int chromeBottom = 0;
        View chrome = findViewById(R.id.chrome);
        if (chrome instanceof ViewGroup && ((ViewGroup) chrome).getChildCount() > 0) {
            View strip = ((ViewGroup) chrome).getChildAt(0);
            strip.getLocationInWindow(b);
            chromeBottom = b[1] - a[1] + strip.getHeight();
        }
        if (bandBottom > chromeBottom) overlay.setDrawBand(chromeBottom, bandBottom);
    }

    private void onFrame(List<Code> codes, List<float[]> unread, int seq) {
        // Frames arriving after the result was set are dropped.
        if (done || isFinishing() || isDestroyed()) return;
        if (reviewing) {
            followReviewed(codes);
            return;
        }
        long now = SystemClock.uptimeMillis();
        // Track mode while paused only keeps the marks of codes already read moving; nothing new
        // is recorded.
        if (trackMode && !scanning) { trackDecodes(codes, seq, now); return; }
        // Under aimOnly, a code counts only if its box centre lies inside the aim rectangle, so a
        // code without a box is never accepted.
        RectF aim = cfg.aimOnly ? overlay.getAimRect() : null;
        boolean pick = cfg.mode.equals("pick");

        // A code is accepted when it is inside the aim rectangle (aimOnly) and,
        // for a weak format with confirm on, was also seen within
        // WEAK_CONFIRM_MS before.
        ArrayList<Code> accepted = new ArrayList<>();
        ArrayList<String> weakHits = new ArrayList<>();
        for (Code c : codes) {
            boolean inAim = aim == null || (c.box != null
                    && aim.contains(c.box.centerX(), c.box.centerY()));
            boolean confirmed = true;
            if (cfg.confirm && Decoder.isWeakName(c.format)) {
                String wc = c.format + ":" + c.value;
                weakHits.add(wc);
                Long prevWeak = weakSeen.get(wc);
                confirmed = prevWeak != null && now - prevWeak <= WEAK_CONFIRM_MS;
            }
            if (inAim && confirmed) accepted.add(c);
        }
        // Every weak sighting, accepted or not, gets the new time after the loop, so a second
        // sighting within the window confirms it.
        for (String wc : weakHits) weakSeen.put(wc, now);
        // Drop old entries only when the map grows.
        if (weakSeen.size() > 32) {
            Iterator<Map.Entry<String, Long>> it = weakSeen.entrySet().iterator();
            while (it.hasNext()) if (now - it.next().getValue() > WEAK_CONFIRM_MS) it.remove();
        }

        // The time to the first read is stored once per scan.
        if (!accepted.isEmpty() && !firstReadStored && analyzer != null
                && analyzer.firstReadFromStartMs() >= 0) {
            firstReadStored = true;
            if (cam2 != null) cam2.noteRead();
            Prefs.set(getApplicationContext(), "last_first_read_ms", String.valueOf(analyzer.firstReadFromStartMs()));
        }


        // Fast mode unpauses the analyzer on a frame without accepted codes, but never under
        // review, after the result or while the duplicate question is open.
        if (fastMode && accepted.isEmpty() && !reviewing && !done
                && analyzer != null && !dupAsking) analyzer.setPaused(false);
        if (!accepted.isEmpty()) { // auto zoom: a code has been read
            readAny = true;
            if (azOn) autoZoom.noteRead(now);
        }
        // Selection modes never reach handleAccepted: the code is chosen by handleSelect or by a
        // tap. Pick also shows every decoded code and the unread outlines.
        if (selectMode) {
            handleSelect(accepted, unread, now);
            if (!done && !reviewing && cfg.mode.equals("pick")) {
                ArrayList<OverlayView.Item> spotted = new ArrayList<>();
                for (Code c : codes)
                    spotted.add(new OverlayView.Item(c.value, c.format, c.box, c.corners, true));
                overlay.noteCodes(spotted);
                overlay.addUnread(unread);
            }
            return;
        }
        // In single mode the first accepted code sets done or reviewing, which stops the loop and
        // skips the drawing below.
        for (Code c : accepted) {
            if (done || reviewing) break; // single: the first result ends the rest
            handleAccepted(c, now);
        }
        if (done || reviewing) return;

        // Boxes: codes already read in this session (or every code in pick)
        // are drawn as read. Track mode does not add boxes for read codes.
        ArrayList<OverlayView.Item> items = new ArrayList<>();
        ArrayList<OverlayView.Item> pool = new ArrayList<>();
        for (Code c : codes) {
            boolean already = pick || seen.contains(c.value);
            OverlayView.Item it = new OverlayView.Item(c.value, c.format, c.box, c.corners, already);
            pool.add(it);
            if (!trackMode || !already) items.add(it);
        }
        overlay.noteCodes(pool);
        overlay.addItems(items);
        overlay.addUnread(unread);
        if (trackMode) trackDecodes(codes, seq, now);
    }

    /**
     * Track: hands the corners of codes already in the session to the
     * tracker.
     */
    private void trackDecodes(List<Code> codes, int seq, long now) {
        // Only codes already in the session with four corners are tracked, keyed format:value.
        // Each quad is flattened to x0,y0 through x3,y3.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<float[]> quads = new ArrayList<>();
        for (Code c : codes) {
            if (!seen.contains(c.value) || c.corners == null || c.corners.length < 4) continue;
            float[] q = new float[8];
            for (int k = 0; k < 4; k++) { q[k * 2] = c.corners[k].x; q[k * 2 + 1] = c.corners[k].y; }
            keys.add(c.format + ":" + c.value);
            quads.add(q);
        }
        // Frames without such codes leave the tracker untouched.
        if (keys.isEmpty()) return;
        tracker.setViewSize(overlay.getWidth(), overlay.getHeight());
        tracker.onDecode(seq, now, keys.toArray(new String[0]), quads.toArray(new float[0][]));
        overlay.invalidate();
    }

    /** Legacy tracker: the analyzer measured the camera motion. */
    private void onMotionUpdate(int seq, float[] motion) {
        // The view size is set before each update, so the tracker maps into the current overlay
        // size.
        if (tracker == null || done || isFinishing() || isDestroyed()) return;
        tracker.setViewSize(overlay.getWidth(), overlay.getHeight());
        tracker.onMotion(seq, motion, SystemClock.uptimeMillis());
        if (tracker.markCount() > 0) overlay.invalidate();
    }

    /** An accepted code, handled by mode. */
    private void handleAccepted(Code c, long now) {
        String value = c.value, fmt = c.format;
        String mode = cfg.mode;
        if (mode.equals("single")) {
            if (cfg.trackSwitches.debug && analyzer != null
                    && (fastMode || analyzer.hitText().length() > 0))
                Toast.makeText(getApplicationContext(),
                        fastMode ? firstReadToast() : analyzer.hitText(),
                        Toast.LENGTH_LONG).show();
            // Single mode ends here: either the review card or the result at once.
            if (cfg.review) enterReview(c);
            else {
                accept(value, fmt);
                finishWithResult();
            }
        } else if (mode.equals("auto")) {
            // lastSeen is updated before the checks, so every sighting restarts the wait. Example
            // in count mode: read at 0 ms is added, at 500 ms it is dropped and lastSeen becomes
            // 500, at 2000 ms the 1500 ms gap reaches 1200 and it is counted again.
            Long prevSeenMs = lastSeen.get(value);
            lastSeen.put(value, now);
            // Counting and asking see a known code again once it was out of
            // view for DUP_REAPPEAR_MS; every other mode keeps the cooldown.
            if (cfg.dupMode.equals("count") || cfg.dupMode.equals("ask")) {
                if (prevSeenMs != null && seen.contains(value)) {
                    if (now - prevSeenMs < DUP_REAPPEAR_MS) return;
                    if (cfg.dupMode.equals("ask")) {
                        askDuplicate(value, fmt);
                        return;
                    }
                }
            } else {
                // dedupeMs: negative = forever, 0 = every read, positive = interval.
                if (cfg.dedupeMs < 0 ? prevSeenMs != null
                        : (cfg.dedupeMs != 0 && prevSeenMs != null && now - prevSeenMs < cfg.dedupeMs)) return;
            }
            addAuto(value, fmt);
        } else if (mode.equals("multi") || mode.equals("track")) {
            // Multi and track keep each value only once per session, until clearSession.
            if (seen.contains(value)) return;
            accept(value, fmt);
            updateUi();
        }
    }

    /** Debug toast text: ms to the first read plus the backend's timings. */
    private String firstReadToast() {
        // -1 or any negative time shows "-" instead of milliseconds.
        long ms = analyzer == null ? -1 : analyzer.firstReadFromStartMs();
        return "First read " + (ms < 0 ? "-" : ms + " ms") + " after opening\n"
                + (cam2 != null ? cam2.speedText() : "CameraX") + "\n"
                + (analyzer == null ? "" : analyzer.fastText());
    }

    private void addAuto(String value, String fmt) {
        accept(value, fmt);
        updateUi();
        // Example: maxCount 3 finishes on the third value. A maxCount of 0 or less sets no limit.
        if (cfg.maxCount > 0 && values.size() >= cfg.maxCount) finishWithResult();
    }

    /** Auto "ask": pauses the analysis and asks whether to add the duplicate. */
    private void askDuplicate(final String value, final String fmt) {
        // Only one question at a time; a duplicate seen while the dialog is open is not asked
        // about again.
        if (dupAsking || done || isFinishing() || isDestroyed()) return;
        dupAsking = true;
        // Do not scan further under the dialog.
        if (analyzer != null) analyzer.setPaused(true);
        // Not cancelable, so only the two buttons close it and end the question.
        dupDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.dup_ask_title)
                .setMessage(getString(R.string.dup_ask_message, value))
                .setCancelable(false)
                .setPositiveButton(R.string.dup_ask_add, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        endDupQuestion(value);
                        // Adding after the question goes through addAuto, so maxCount can still
                        // end the scan.
                        if (!done) addAuto(value, fmt);
                    }
                })
                .setNegativeButton(R.string.dup_ask_skip, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        endDupQuestion(value);
                    }
                })
                .show();
    }

    private void endDupQuestion(String value) {
        dupAsking = false;
        dupDialog = null;
        // A code still held in view is suppressed for another DUP_REAPPEAR_MS instead of prompting
        // again at once.
        lastSeen.put(value, SystemClock.uptimeMillis()); // restarts the reappear wait
        if (analyzer != null && !done) analyzer.setPaused(false);
    }

    // ---- Pick mode ----

    /** Pick listener: the tapped code decides the result. */
    private OverlayView.OnPickListener selectPickListener() {
        // One listener serves both selection modes: pick returns the tapped code; single+select
        // goes through takeSelected, which honours review.
        return new OverlayView.OnPickListener() {
            @Override public void onPick(OverlayView.Item it) {
                if (done || reviewing) return; // result already set: no second pick
                if (cfg.mode.equals("pick")) {
                    if (fastMode && cfg.trackSwitches.debug)
                        Toast.makeText(getApplicationContext(), firstReadToast(),
                                Toast.LENGTH_LONG).show();
                    accept(it.value, it.format);
                    finishWithResult();
                } else {
                    // single+select: the tapped code is taken like an automatic choice.
                    takeSelected(new Code(it.value, it.format, it.box, it.corners, "rap"));
                }
            }
        };
    }

    /** Takes the selected code: review, or the plain result. */
    private void takeSelected(Code c) {
        // Removing the pending decision and closing the selection keeps selDecide from taking a
        // second code.
        if (done || reviewing) return;
        overlay.removeCallbacks(selDecideRunnable);
        selOpen = false;
        if (cfg.review) enterReview(c);
        else {
            accept(c.value, c.format);
            finishWithResult();
        }
    }

    /**
     * Single+select: collects the codes of a short window of frames, then
     * decides between opening the selection and taking the one code.
     */
    private void handleSelect(List<Code> codes, List<float[]> unread, long now) {
        // Every frame with codes updates the selectable boxes. Only the first such frame opens the
        // window, by setting selStart and posting the timer.
        if (!codes.isEmpty()) {
            ArrayList<OverlayView.Item> items = new ArrayList<>();
            for (Code c : codes) {
                items.add(new OverlayView.Item(c.value, c.format, c.box, c.corners, true));
                selCodes.put(c.value, c);
            }
            overlay.selectItems(items);
            if (!selOpen) {
                if (selStart == 0) {
                    selStart = now;
                    selFrames = 0;
                    overlay.postDelayed(selDecideRunnable, SEL_WINDOW_MS);
                }
                selFrames++;
            }
        }
        // Once the selection is open, or before any code was seen, frames only refresh the boxes.
        if (selOpen || selStart == 0) return;
        // An unread code away from the selected ones counts for the decision.
        if (unread != null && !unread.isEmpty() && hasForeignUnread(unread)) selUnread = true;
        // Example: codes in frames at 0, 33 and 66 ms decide on the third frame without waiting
        // for the 400 ms timer.
        if (selFrames >= SEL_WINDOW_FRAMES) selDecide();
    }

    /** The decision once the selection window ran out. */
    private void selDecide() {
        // The timer and the frame count can both reach here; the guards make the later call do
        // nothing.
        if (selOpen || done || reviewing || selStart == 0 || selCodes.isEmpty()) return;
        long elapsed = SystemClock.uptimeMillis() - selStart;
        // SelectLogic.decide gets the number of distinct codes, whether a foreign unread code was
        // seen, and the elapsed time against the unread wait.
        int decision = SelectLogic.decide(selCodes.size(), selUnread, elapsed, SEL_UNREAD_WAIT_MS);
        if (decision == SelectLogic.OPEN) {
            // Open the selection.
            selOpen = true;
            overlay.removeCallbacks(selDecideRunnable);
            overlay.setSelectVisible(true);
            tvHint.setText(R.string.hint_select);
            hintResShown = R.string.hint_select;
        } else if (decision == SelectLogic.WAIT) {
            // Wait once more, until SEL_UNREAD_WAIT_MS has passed.
            if (!selWaitPosted) {
                selWaitPosted = true;
                // Example: WAIT at 400 ms posts a re-check 805 ms later, about 1205 ms after
                // selStart, so elapsed has passed 1200 then. selWaitPosted keeps it to one
                // re-post.
                overlay.postDelayed(selDecideRunnable, SEL_UNREAD_WAIT_MS + 5 - elapsed);
            }
        } else {
            // The first code collected is taken.
            takeSelected(selCodes.values().iterator().next());
        }
    }

    /** Is there an unread code on screen away from the selected codes? */
    private boolean hasForeignUnread(List<float[]> unread) {
        // Quads are in overlay coordinates; the centre is the mean of the four corners.
        int vw = overlay.getWidth(), vh = overlay.getHeight();
        for (float[] q : unread) {
            if (q == null || q.length < 8) continue;
            float cx = (q[0] + q[2] + q[4] + q[6]) / 4;
            float cy = (q[1] + q[3] + q[5] + q[7]) / 4;
            if (cx < 0 || cy < 0 || cx > vw || cy > vh) continue; // off screen
            boolean ours = false;
            for (Code c : selCodes.values()) {
                // Half a box of margin around each selected code.
                if (c.box == null) continue;
                // Example: a 100x40 box from x 200 to 300 covers centres from 150 to 350 across. A
                // code without a box covers nothing.
                float dx = c.box.width() * 0.5f, dy = c.box.height() * 0.5f;
                if (cx >= c.box.left - dx && cx <= c.box.right + dx
                        && cy >= c.box.top - dy && cy <= c.box.bottom + dy) { ours = true; break; }
            }
            if (!ours) return true;
        }
        return false;
    }

    /** Review: moves the pinned mark with the reviewed code while it is followed. */
    private void followReviewed(List<Code> codes) {
        // Matches value and format; the first matching code in the frame moves the pin.
        if (followEnded) return;
        for (Code c : codes) {
            if (c.value.equals(reviewValue) && c.format.equals(reviewFormat)) {
                overlay.repin(new OverlayView.Item(c.value, c.format, c.box, c.corners, true));
                return;
            }
        }
    }

    /**
     * The window state always resets. Single+select also closes the selection and refreshes the
     * hint, while pick keeps it open.
     */
    private void resetSelect() {
        overlay.removeCallbacks(selDecideRunnable);
        selCodes.clear();
        selStart = 0; selFrames = 0; selUnread = false; selWaitPosted = false;
        if (selectMode && !cfg.mode.equals("pick")) {
            selOpen = false;
            overlay.setSelectVisible(false);
            hintResShown = 0;
            refreshHint();
        }
    }

    /**
     * Shows the review card for a code, pins its mark and follows it for
     * FOLLOW_MS.
     */
    private void enterReview(Code c) {
        // The flags come first, so frames arriving meanwhile go to followReviewed.
        reviewing = true;
        followEnded = false;
        readAny = true; // no hint after review
        reviewValue = c.value;
        reviewFormat = c.format;
        // The read is signalled now; useReviewed later records without a second beep.
        feedback();
        overlay.clear();
        overlay.setShowUnread(false);
        overlay.pin(new OverlayView.Item(c.value, c.format, c.box, c.corners, true));

        tvReviewValue.setText(c.value);
        tvReviewFormat.setText(c.format);
        Gs1View.bind(tvReviewGs1, this, c.value,
                c.format, ContextCompat.getColor(this, R.color.paper_dim),
                ContextCompat.getColor(this, R.color.paper));
        findViewById(R.id.bottomPanel).setVisibility(View.GONE);
        reviewCard.setVisibility(View.VISIBLE);

        // The plan is told to follow, and the follow timer restarts, for a full FOLLOW_MS each
        // time.
        if (plan != null) plan.setFollow(true);
        mainHandler.removeCallbacks(endFollowRunnable);
        mainHandler.postDelayed(endFollowRunnable, FOLLOW_MS);
        // Tap: return to scanning.
        View chrome = findViewById(R.id.chrome);
        chrome.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { scanAgain(); }
        });
        chrome.setClickable(true);
    }

    /**
     * Pausing stops decoding behind the review card. scanAgain unpauses it.
     */
    private void endFollow() {
        followEnded = true;
        if (analyzer != null) analyzer.setPaused(true);
        overlay.fadePin();
    }

    /** Copies the reviewed value to the clipboard. */
    private void copyReviewed() {
        // Does nothing outside review.
        if (!reviewing) return;
        java.util.ArrayList<String> copy = new java.util.ArrayList<>();
        copy.add(reviewValue);
        Output.copyToClipboard(this, copy);
        Toast.makeText(this, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    /** Review "Use": records the reviewed code and closes with the result. */
    private void useReviewed() {
        if (done || !reviewing) return;
        // record rather than accept: the beep and vibration already played on entering review.
        record(reviewValue, reviewFormat);
        finishWithResult();
    }

    // ---- Auto zoom ----
    // AutoZoom makes the decisions; here the zoom is set, ramps run with
    // handler delays and the hints are shown.

    /** Start zoom: the zoom of the "zoom:min" camera choice, else 1x. */
    private float azBase(String choice) {
        // Example: with choice zoom:min and a zoom:min camera of zoom 0.6, the start is 0.6. The
        // config choice ignores case; list entries must match exactly.
        if ("zoom:min".equalsIgnoreCase(choice) && camList != null) {
            for (Cameras.Info info : camList) {
                if ("zoom:min".equals(info.choice) && info.zoom > 0) return info.zoom;
            }
        }
        return 1f;
    }

    private float currentZoom() {
        // Uses the zoom command itself when the camera has not reported its zoom.
        return camZoomNow(azCmd);
    }

    private void onAutoZoomFrame(List<float[]> unread, int nw, int nh) {
        // Frames are ignored after the result, during review, before a backend exists, or while
        // finishing.
        if (!azOn || done || reviewing || !camReady() || isFinishing() || isDestroyed()) return;
        float zoomNow = camZoomNow(azCmd);
        float zoomMax = camZoomMax();
        // AutoZoom may return a ramp to play and always returns a hint; the label follows azCmd.
        AutoZoom.Decision d = autoZoom.onFrame(SystemClock.uptimeMillis(), nw, nh, zoomNow, zoomMax,
                unread, false);
        if (d.ramp != null) playRamp(d.ramp);
        azHint(d.hint);
        updateZoomLabel();
    }

    /** Runs the zoom steps; a newer ramp or cancelRamp stops the older one. */
    private void playRamp(List<AutoZoom.Step> steps) {
        // Each step is posted with its own delay counted from now. Example: a ramp with generation
        // 3 and steps at 0, 100 and 200 ms, followed by cancelRamp at 150 ms, raises rampGen to 4,
        // so the 200 ms step does nothing.
        final int gen = ++rampGen;
        for (final AutoZoom.Step st : steps) {
            mainHandler.postDelayed(new Runnable() {
                @Override public void run() {
                    if (gen != rampGen || done || !camReady()) return;
                    azCmd = st.ratio;
                    try { camSetZoom(st.ratio); } catch (Exception ignored) { }
                    updateZoomLabel();
                }
            }, st.delayMs);
        }
    }

    private void cancelRamp() {
        // Invalidates every step posted so far; steps check the generation when they run.
        rampGen++;
    }

    private void azReset() {
        // Asks AutoZoom for the way back from the current zoom; the ramp runs only when a backend
        // exists.
        if (!azOn) return;
        cancelRamp();
        List<AutoZoom.Step> steps = autoZoom.reset(currentZoom(), SystemClock.uptimeMillis());
        if (steps != null && camReady()) playRamp(steps);
        azHint(AutoZoom.HINT_NONE);
        updateZoomLabel();
    }

    /** Like azReset, but jumps to the ramp's last zoom at once. */
    private void azResetNow() {
        if (!azOn) return;
        cancelRamp();
        // Instead of posting steps, the last step's ratio is set at once, so onPause leaves no
        // zoom timers behind.
        List<AutoZoom.Step> steps = autoZoom.reset(currentZoom(), SystemClock.uptimeMillis());
        if (steps != null && camReady()) {
            azCmd = steps.get(steps.size() - 1).ratio;
            try { camSetZoom(azCmd); } catch (Exception ignored) { }
        }
        azHint(AutoZoom.HINT_NONE);
        updateZoomLabel();
    }

    private void updateZoomLabel() {
        // While auto zoom is active the label shows the command, for example 2.34 as "2.3×";
        // otherwise it shows the manual toggle.
        if (azOn && autoZoom.isActive())
            btnZoom.setText(String.format(Locale.US, "%.1f\u00d7", azCmd));
        else
            btnZoom.setText(zoom2 ? R.string.zoom_2x : R.string.zoom_1x);
    }

    private void azHint(int hint) {
        // The hint line is refreshed only when the hint changes.
        if (hint == azHintShown) return;
        azHintShown = hint;
        refreshHint();
    }

    /** The hint line of single and pick. */
    private void refreshHint() {
        // Priority: centre hint first, then the pick hint, then the move-closer hint once 5 s
        // passed without a read, else the single hint. An open single+select selection keeps its
        // own hint.
        if (tvHint == null || done || reviewing || trackMode) return;
        boolean pick = cfg.mode.equals("pick");
        if (!pick && !cfg.mode.equals("single")) return;
        if (selOpen && !pick) return;
        int res;
        if (azHintShown == AutoZoom.HINT_CENTRE) res = R.string.hint_centre;
        else if (pick) res = R.string.hint_pick;
        else if (!readAny && SystemClock.uptimeMillis() - hintStartMs >= 5000)
            res = R.string.hint_single_closer;
        else res = R.string.hint_single;
        // An unchanged resource is not set again; resetting hintResShown to 0 forces the next call
        // to set the text.
        if (res == hintResShown) return;
        hintResShown = res;
        tvHint.setText(res);
        tvHint.setVisibility(View.VISIBLE);
    }

    /** Leaves the review and returns to scanning. */
    private void scanAgain() {
        if (done || !reviewing) return;
        // Clearing reviewing first lets the next frames scan normally again.
        reviewing = false;
        followEnded = false;
        readAny = false; // hints can show again
        reviewValue = "";
        reviewFormat = "";
        mainHandler.removeCallbacks(endFollowRunnable);

        if (plan != null) plan.setFollow(false);
        // Undoes the pause from endFollow. The chrome tap handler is removed, so taps no longer
        // leave review.
        if (analyzer != null) analyzer.setPaused(false);
        View chrome = findViewById(R.id.chrome);
        chrome.setOnClickListener(null);
        chrome.setClickable(false);
        // Weak confirmations start over, as do the selection window and auto zoom.
        weakSeen.clear();
        resetSelect();
        azReset();
        overlay.unpin();
        overlay.clear();
        reviewCard.setVisibility(View.GONE);
        findViewById(R.id.bottomPanel).setVisibility(View.VISIBLE);
        // Restarts the 5 s wait for the move-closer hint.
        hintStartMs = SystemClock.uptimeMillis();
        hintResShown = 0;
        refreshHint();
        tvHint.postDelayed(new Runnable() {
            @Override public void run() { refreshHint(); }
        }, 5000);
    }

    private void accept(String value, String fmt) {
        record(value, fmt);
        feedback();
    }

    /**
     * Adds to the result lists and to seen, and reports each value to Output at once.
     */
    private void record(String value, String fmt) {
        values.add(value);
        formats.add(fmt);
        seen.add(value);
        Output.onAccepted(getApplicationContext(), cfg, value, fmt);
    }

    private void feedback() {
        if (cfg.beep) beep();
        if (cfg.vibrate) vibrate();
    }

    private void updateUi() {
        if (cfg.mode.equals("auto")) {
            // Example: values a to f show f, e, d, c and b, each followed by its format.
            tvCount.setText(getString(R.string.scanned_fmt, values.size()));
            // The last five reads, newest first.
            StringBuilder sb = new StringBuilder();
            int shown = 0;
            for (int i = values.size() - 1; i >= 0 && shown < 5; i--, shown++) {
                if (shown > 0) sb.append('\n');
                sb.append(values.get(i)).append("   ").append(formats.get(i));
            }
            tvList.setText(sb.toString());
        } else if (trackMode) {
            tvBadge.setText(String.valueOf(values.size()));
            tvBadge.setVisibility(values.isEmpty() ? View.GONE : View.VISIBLE);
        } else if (cfg.mode.equals("multi")) {
            btnAction.setText(getString(R.string.capture_fmt, values.size()));
        }
    }

    /** Track: the list of reads, newest first, with "clear all". */
    private void showTrackList() {
        if (done) return;
        ArrayList<String> rows = new ArrayList<>();
        // Newest first; a value with an empty format shows alone.
        for (int i = values.size() - 1; i >= 0; i--) {
            String fmt = formats.get(i);
            rows.add(fmt.isEmpty() ? values.get(i) : values.get(i) + "   " + fmt);
        }
        if (rows.isEmpty()) rows.add(getString(R.string.list_empty));
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.list_title_fmt, values.size()))
                .setView(list)
                .setPositiveButton(R.string.close_btn, null)
                .setNegativeButton(R.string.clear_all, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        clearSession();
                    }
                })
                .show();
    }

    /**
     * Empties every collection and the overlay, and resets the tracker to the current frame number
     * so old marks are gone.
     */
    private void clearSession() {
        values.clear();
        formats.clear();
        seen.clear();
        lastSeen.clear();
        weakSeen.clear();
        overlay.clear();
        if (tracker != null) {
            tracker.reset(analyzer != null ? analyzer.currentSeq() : 0);
            if (analyzer != null) analyzer.resetMotion();
        }
        updateUi();
    }

    private void beep() {
        try {
            // The generator is created on first use if startCamera did not create it; any failure
            // just skips the beep.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) { }
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // API 26 and up use a one-shot effect; older releases take the plain duration. Devices
            // without a vibrator are skipped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else
                vibrator.vibrate(40);
        } catch (Exception ignored) { }
    }

    /**
     * Closing returns whatever has been collected, the same as the Done buttons.
     */
    private void onUserClose() {
        finishWithResult();
    }

    private void finishWithResult() {
        // One-shot: a second call does nothing.
        if (done) return;
        done = true;
        // No values give RESULT_CANCELED, though the intent is still built. Output.onClosed runs
        // only when there is something to report.
        setResult(values.isEmpty() ? RESULT_CANCELED : RESULT_OK,
                Output.buildResult(values, formats));
        if (!values.isEmpty()) Output.onClosed(getApplicationContext(), cfg, values, formats);
        finish();
        // A fast scan with a result closes without the transition animation.
        if (fastMode && !values.isEmpty()) overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before cam2MaybeStart, which requires it.
        resumed = true;
        startGyro();
        cam2MaybeStart();
    }

    @Override
    protected void onPause() {
        // resumed is cleared first so nothing restarts Camera2. Zoom jumps to its reset value,
        // Camera2 is released, and the gyro stops; onResume builds a new session.
        resumed = false;
        azResetNow();
        cam2Stop();
        stopGyro();
        super.onPause();
    }

    /**
     * Track: registers the gyro listener that fills the tracker's prediction
     * buffer. Best effort: without a sensor nothing is registered.
     */
    private void startGyro() {
        // Only the non-legacy tracker in track mode with the gyro switch on, and only once until
        // stopGyro.
        if (!trackMode || tracker == null || tracker.isLegacy()
                || !cfg.trackSwitches.gyro || gyroListener != null) return;
        try {
            sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
            Sensor gyro = sensorManager == null ? null
                    : sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if (gyro == null) return;
            final GyroPredict buffer = tracker.gyro();
            gyroListener = new SensorEventListener() {
                @Override public void onSensorChanged(SensorEvent e) {
                    if (e.values == null || e.values.length < 3) return;
                    // Samples go to the tracker's buffer with the sensor event timestamp and the
                    // three rotation rates.
                    buffer.add(e.timestamp, e.values[0], e.values[1], e.values[2]);
                }
                @Override public void onAccuracyChanged(Sensor s, int accuracy) { }
            };
            // A failed registration clears the listener, so the next onResume tries again.
            if (!sensorManager.registerListener(gyroListener, gyro, SensorManager.SENSOR_DELAY_FASTEST))
                gyroListener = null;
        } catch (RuntimeException re) {
            gyroListener = null;
        }
    }

    private void stopGyro() {
        if (sensorManager != null && gyroListener != null) {
            try { sensorManager.unregisterListener(gyroListener); }
            catch (RuntimeException ignored) { }
        }
        gyroListener = null;
        // The buffer is reset even when no listener was registered.
        if (tracker != null) tracker.gyro().reset();
    }

    @Override
    protected void onDestroy() {
        // The duplicate dialog is dismissed so no dialog window outlives the activity.
        if (dupDialog != null) { try { dupDialog.dismiss(); } catch (RuntimeException ignored) { } dupDialog = null; }
        if (frameSaver != null) {
            // Write the info file now if it was not written yet, then close
            // the saver.
            writeTestInfo(true);
            analyzer.setSaver(null);
            frameSaver.close();
        }
        // Drops the debug, info, follow and ramp timers and a camera list still waiting to be
        // applied.
        mainHandler.removeCallbacksAndMessages(null); // pending timers
        // Ramp steps already posted elsewhere are stopped by the generation check.
        rampGen++;                        // pending ramp steps do nothing
        if (overlay != null) overlay.removeCallbacks(selDecideRunnable);
        cam2Stop(); // before the analyzer it feeds closes
        if (controller != null) {
            try {
                // The analyzer is cleared before unbinding, so no further frames reach it.
                controller.clearImageAnalysisAnalyzer();
                controller.unbind();
            } catch (Exception ignored) { }
        }
        // Teardown order: analyzer, then its executor, then the ML Kit scanner the analyzer used.
        if (analyzer != null) analyzer.close();
        if (analysisExecutor != null) analysisExecutor.shutdown();
        if (scanner != null) { try { scanner.close(); } catch (Exception ignored) { } }
        // The field is cleared at once, and the generator is released 400 ms later.
        ToneGenerator t = tone;
        if (t != null) {
            tone = null;
            // The last 80 ms beep may still be sounding; let it finish, then
            // free the tone generator.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try { t.release(); } catch (Exception ignored) { }
                }
            }, 400);
        }
        super.onDestroy();
    }
}
