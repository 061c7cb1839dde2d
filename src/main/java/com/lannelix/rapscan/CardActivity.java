/*
 * Captures a business card with the camera, reads it on a single worker thread and lets the user
 * check, fix and save the fields. Each capture round takes the next value of `seq` as its id, and
 * `backToAiming`, `onDestroy` and any new round bump `seq`, so late worker results are dropped on
 * the main thread. Reading first tries QR or Data Matrix codes, then OCR at up to four quarter
 * turns, keeping the best-scoring parse. The worker hands the winning pick image and code fields
 * over through the volatile `incoming` and `incomingQr` fields, and a posted `applyRound` picks
 * them up. The screen moves through AIMING, BUSY and REVIEW: a held unusable photo or an empty
 * read returns to AIMING, and a reading builds the editable field sheet. Saving collects the
 * sheet, stores the row and file on a background thread, then finishes with a result intent;
 * contact insert and vCard share use the same collected values without finishing.
 */
package com.lannelix.rapscan;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.WindowCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Business card capture: a vCard code or OCR, a field sheet to check, and
 * saving to the card list, the contacts app or a shared .vcf.
 */
public class CardActivity extends AppCompatActivity {

    /**
     * Request code that `onRequestPermissionsResult` matches to recognise the camera permission
     * answer.
     */
    private static final int REQ_CAMERA = 4753;
    /**
     * Size limit passed to `ScanImage.decodeUpright` when the captured JPEG is decoded; `analyze`
     * then limits the working copy further, to 3000.
     */
    private static final int MAX_PHOTO  = 5000;
    /**
     * Size limit for the JPEG kept as the card photo, used both by `photoOf` and by the code-only
     * fallback in `analyze`.
     */
    private static final int PHOTO_LONG = 1600;
    /**
     * Serves twice: as the target size for `Straighten.plan` and as the OCR size limit when
     * `readTurns` reads the straightened image.
     */
    private static final int STRAIGHT_LONG = 2000;
    /**
     * Margin passed to `DocPhoto.cropToText` when the photo is cropped around the recognised text.
     */
    private static final float PHOTO_MARGIN = 0.12f;
    /**
     * Size limit for the bitmap frozen on the stage while a round is being read.
     */
    private static final int FROZEN_LONG = 1600;
    private static final int TYPED_COUNT = 10;

    /**
     * Indexed in parallel with `CardParse.FIELDS`: `caption` finds a field's index there and reads
     * the caption at the same index here. A field added to FIELDS needs its caption at the same
     * position, or `caption` reads a wrong caption or past the end of this array.
     */
    private static final int[] CAPTION = {
        R.string.card_f_full_name, R.string.card_f_first_name, R.string.card_f_last_name,
        R.string.card_f_title,     R.string.card_f_company,    R.string.card_f_department,
        R.string.card_f_mobile,    R.string.card_f_phone,      R.string.card_f_fax,
        R.string.card_f_email,     R.string.card_f_email2,
        R.string.card_f_website,   R.string.card_f_street,     R.string.card_f_postcode,
        R.string.card_f_city,      R.string.card_f_country,
        R.string.card_f_org_number, R.string.card_f_linkedin,  R.string.card_f_other
    };

    /**
     * Screen states. AIMING shows the live preview, BUSY means a round is being read, REVIEW shows
     * the field sheet; `state` is only changed on the main thread.
     */
    private static final int AIMING = 0, BUSY = 1, REVIEW = 2;

    /**
     * Main-looper handler through which every worker result reaches the UI; `cancel`,
     * `finishWithResult` and `onDestroy` clear it so that pending posts never run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Options read from the launching intent in `onCreate`; the title, torch, straightening,
     * photo, beep and vibrate behaviour all follow it.
     */
    private ScanConfig cfg;
    private LabelCamera camera;
    private Ocr ocr;
    private BarcodeScanner qrScanner;
    /**
     * Single-thread executor shared by the camera (passed to LabelCamera), the saved-card count
     * and the `useAnyway` re-read, so these tasks run one after another.
     */
    private ExecutorService worker;

    private PreviewView previewView;
    private View chrome;
    private TextView tvStatus, tvHint, btnTorch, btnCam, btnCardsLink;
    private Button btnAgain, btnAction;
    private Button btnCards;
    private LinearLayout fieldsBox;
    private ScrollView fieldsScroll;
    private View buttonsRow, buttonsRow2;
    private PhotoStage stage;

    /**
     * Volatile because the worker reads it through `aborted` while the main thread sets it on
     * cancel, finish or destroy.
     */
    private volatile boolean done;
    /**
     * Round counter. A round keeps the value it took as `mine`, and any result whose `mine` no
     * longer equals `seq` is thrown away; writes happen on the main thread, reads also on the
     * worker.
     */
    private volatile int seq;
    private int state = AIMING;
    private int savedCount;
    /** Set when the last photo gave nothing readable; cleared at the next photo. */
    private boolean nothingRead;
    /**
     * True while a save runs on its background thread; it stops a second tap from starting another
     * save and keeps the primary button disabled until `onSaved`.
     */
    private boolean saving;
    /**
     * Set when the photo check rejected the last photo; the primary button then reads "use anyway"
     * and calls `useAnyway` instead of `save`.
     */
    private boolean blocked;
    /**
     * The rejected photo with its rotation, thumbnail and report, held so that `useAnyway` can
     * read it without a new capture; `clearHeld` drops the photo, thumbnail and report.
     */
    private byte[] heldJpeg;
    private int heldRot;
    private RotMatch.Gray heldThumb;
    private PhotoCheck.Report heldReport;
    /**
     * Parse result shown on the review sheet; `buildCard` fills the rows from it and
     * `learnCompany` compares the typed company with it.
     */
    private CardParse.Result result;
    /**
     * JPEG from the winning reading, or null when neither photo option is on; `save` stores it and
     * `finishWithResult` can attach it.
     */
    private byte[] photoBytes;
    private LinkedHashMap<String, String> qrFields;
    /**
     * True when the round found a card code; `refreshStatus` and `sourceOf` report a code-based
     * reading from it.
     */
    private boolean fromQr;
    /** Hint from the last whole-frame analysis, shown on the review sheet. */
    private volatile String photoHint;

    /**
     * Field name to edit box, filled in `CardParse.FIELDS` order by `buildCard`; the notes box is
     * kept apart in `notesEdit`.
     */
    private final LinkedHashMap<String, EditText> edits = new LinkedHashMap<String, EditText>();
    private final HashMap<String, View> rowViews = new HashMap<String, View>();
    private final HashMap<String, TextView> notes = new HashMap<String, TextView>();
    /**
     * Fields whose read value is marked for checking; editing a field removes it, and
     * `finishWithResult` reports the non-empty ones that are still here.
     */
    private final HashSet<String> flagged = new HashSet<String>();
    /**
     * Fields the user has typed in or picked on the photo since the sheet was built; this decides
     * whether first and last name follow the full name.
     */
    private final HashSet<String> userChanged = new HashSet<String>();
    /**
     * Values the sheet was built with, per field; `sourceOf` compares the saved values against
     * these.
     */
    private final LinkedHashMap<String, String> initial = new LinkedHashMap<String, String>();
    /**
     * True while rows are filled in code, so the text watchers do not treat those `setText` calls
     * as user edits.
     */
    private boolean building;
    private boolean showAll;
    private TextView moreLink;
    private EditText notesEdit;

    /**
     * A downscaled copy of the read image together with its OCR lines, scaled to that copy's
     * pixels, for picking a value on the photo.
     */
    static final class PickData {
        Bitmap bmp;
        List<OcrLine> lines;
    }

    /**
     * Pick image of the round on the sheet. The activity owns its bitmap, which is recycled when a
     * newer round replaces it and in `onDestroy`.
     */
    private PickData pick;
    /**
     * Pick image and code fields handed from the worker to `applyRound`, which takes and clears
     * them whether or not the round is still current.
     */
    private volatile PickData incoming;
    private volatile LinkedHashMap<String, String> incomingQr;
    private PickOverlay overlay;
    /**
     * Pick buttons by field, restyled by `stylePick`; a row gets one only if `pick` existed when
     * the sheet was built.
     */
    private final HashMap<String, TextView> pickButtons = new HashMap<String, TextView>();

    /** Best reading so far across the turns tried. */
    private static final class Best {
        CardParse.Result result;
        /**
         * Starts below any real score; `offer` also replaces the stored reading whenever `result`
         * is still null.
         */
        int score = -1;
        /**
         * Turn in degrees of the stored reading, a multiple of 90; `analyze` copies it into
         * `extraRot` when the round succeeds.
         */
        int deg;
        PickData pick;
        byte[] photo;
    }
    /** Turn in degrees that won last time; the next photo starts there. */
    private int extraRot;
    /** Latest live hint bits from the camera. */
    private int liveHint;

    /**
     * Torch state kept here as well, so that the button style and the camera agree after a camera
     * restart or a DARK retake.
     */
    private boolean torchOn;

    /**
     * Created on first beep and released after a delay in `onDestroy`.
     */
    private ToneGenerator tone;
    private Vibrator vibrator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Edge-to-edge drawing; the system bar and keyboard insets are then applied to `chrome`
        // through `Ui.applyInsetsWithKeyboard`.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The config is read before the layout, because the title and the first torch state come
        // from it.
        cfg = ScanConfig.from(this, getIntent());
        DocPhoto.cleanupAsync(this);

        setContentView(R.layout.activity_card);
        // The screen stays on while aiming, since the live preview runs without touch input.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        previewView  = findViewById(R.id.previewView);
        chrome       = findViewById(R.id.chrome);
        tvStatus     = findViewById(R.id.tvStatus);
        tvHint       = findViewById(R.id.tvHint);
        btnTorch     = findViewById(R.id.btnTorch);
        btnCam       = findViewById(R.id.btnCam);
        btnCardsLink = findViewById(R.id.btnCardsLink);
        btnAgain     = findViewById(R.id.btnAgain);
        btnAction    = findViewById(R.id.btnAction);
        btnCards     = findViewById(R.id.btnCards);
        fieldsBox    = findViewById(R.id.fieldsBox);
        fieldsScroll = findViewById(R.id.fieldsScroll);
        buttonsRow   = findViewById(R.id.buttonsRow);
        buttonsRow2  = findViewById(R.id.buttonsRow2);
        TextView tvTitle   = findViewById(R.id.tvTitle);
        TextView btnClose  = findViewById(R.id.btnClose);
        TextView tvVer     = findViewById(R.id.tvVersion);
        Ui.applyInsetsWithKeyboard(chrome);
        tvVer.setText("v2.9.7");

        // An empty configured title falls back to the card mode caption.
        tvTitle.setText(cfg.title.isEmpty() ? getString(R.string.mode_card) : cfg.title);

        // One worker thread and one OCR engine.
        worker = Executors.newSingleThreadExecutor();
        ocr = new Ocr();

        btnClose.setOnClickListener(v -> cancel());
        // One button with two roles: it uses a rejected photo anyway while one is held, and saves
        // the reviewed card otherwise.
        btnAction.setOnClickListener(v -> {
            if (blocked) useAnyway(); else save();
        });
        btnAgain.setOnClickListener(v -> {
            // A DARK report turns the torch on before going back to aiming, in line with
            // the torch caption updateUi gives this button.
            if (blocked && heldReport != null && heldReport.has(PhotoCheck.DARK)) {
                torchOn = true;
                if (camera != null) camera.setTorch(true);
                styleToggle(btnTorch, true);
            }
            backToAiming();
        });
        findViewById(R.id.btnContact).setOnClickListener(v -> saveAsContact());
        findViewById(R.id.btnShareCard).setOnClickListener(v -> shareCard());
        // The saved-cards link on the aiming screen and the button on the review sheet open the
        // same list.
        View.OnClickListener open = v -> startActivity(new Intent(this, CardsActivity.class));
        btnCards.setOnClickListener(open);
        btnCardsLink.setOnClickListener(open);

        // The stage's shutter control calls `takePhoto`; `updateUi` drives which stage view is
        // shown through `stage.setState`.
        stage = new PhotoStage(this, v -> takePhoto());

        btnTorch.setOnClickListener(v -> {
            torchOn = !torchOn;
            if (camera != null) camera.setTorch(torchOn);
            styleToggle(btnTorch, torchOn);
        });
        btnCam.setOnClickListener(v -> {
            if (camera != null) {
                // `cycleCamera` returns the new camera's label, or null when there was no switch;
                // only a switch updates the button and shows a toast.
                String now = camera.cycleCamera();
                if (now != null) {
                    btnCam.setText(camera.shortLabel());
                    Toast.makeText(this, now, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Back closes an open pick overlay first. On the aiming screen it cancels the activity; in
        // any other state it returns to aiming, which bumps `seq` so that a running round is
        // dropped.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        if (overlay != null && overlay.isOpen()) overlay.onBack();
                        else if (state == AIMING) cancel();
                        else backToAiming();
                    }
                });

        // Re-limits the field list height on every layout pass during review, for example when the
        // keyboard changes the insets of `chrome`.
        chrome.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override public void onGlobalLayout() {
                        if (state == REVIEW) limitScrollHeight();
                    }
                });

        // The first torch state comes from the config, and `startCamera` passes it to the camera.
        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);

        // Shows the aiming texts before the camera is up, so the status is set even while
        // permission is being asked.
        updateUi();

        // Without camera permission the camera starts from `onRequestPermissionsResult`; a refusal
        // there cancels the activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        } else {
            startCamera();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the count is fresh again after returning from the card list.
        refreshCardCount();
    }

    /** Shows a toggle button as on or off. */
    private void styleToggle(TextView v, boolean on) {
        v.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
        v.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != REQ_CAMERA) return;
        // Only a grant of the first requested permission starts the camera; an empty result counts
        // as refused.
        if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    private void startCamera() {
        // The camera shares the `worker` executor with the reading code.
        camera = new LabelCamera(this, previewView, worker, cfg.camera);
        camera.start(torchOn);
        // The shutter is enabled only while the camera reports that it is ready.
        camera.setReadyListener(ready -> stage.setShutterReady(ready));
        boolean many = camera.hasMultipleCameras();
        btnCam.setVisibility(many ? View.VISIBLE : View.GONE);
        btnCam.setText(camera.shortLabel());
        // Live hints are wired only when the "live_hints" preference is on; without it `liveHint`
        // stays 0.
        if (Prefs.getBool(this, "live_hints")) {
            camera.setHintListener(new LabelCamera.HintListener() {
                @Override public boolean wanted() {
                    // Tells the camera whether hints are wanted now: only while aiming, with no
                    // held photo and the activity alive.
                    return !done && state == AIMING && !blocked && !isFinishing()
                            && !isDestroyed();
                }
                @Override public void onHint(int bits) {
                    // The bits are stored even when not shown, so that `showAimHint` can show them
                    // once aiming resumes.
                    liveHint = bits;
                    if (!done && state == AIMING && !blocked) showAimHint();
                }
            });
        }
    }

    /** The live hint when there is one, the card hint otherwise. */
    private void showAimHint() {
        // `liveHintText` gives null when the bits call for no hint; the plain card hint is shown
        // then.
        String extra = DocPrep.liveHintText(this, liveHint);
        if (extra != null) tvHint.setText(extra); else tvHint.setText(R.string.card_hint);
    }

    /**
     * Loads the saved cards on the worker only to count them, then posts the count to both card
     * buttons on the main thread.
     */
    private void refreshCardCount() {
        Context app = getApplicationContext();
        try {
            worker.execute(() -> {
                int n = CardStore.load(app).size();
                handler.post(() -> {
                    // The post can arrive after destruction, when the views must no longer be
                    // touched.
                    if (isDestroyed()) return;
                    savedCount = n;
                    String t = getString(R.string.card_saved_cards, n);
                    btnCardsLink.setText(t);
                    btnCards.setText(t);
                });
            });
        } catch (RuntimeException ignore) {
            // Rejected only once the activity is going down.
        }
    }

    // recognise ------------

    private void takePhoto() {
        // A photo is taken only while aiming with a started camera; taps during BUSY or REVIEW do
        // nothing.
        if (done || state != AIMING || camera == null || !camera.isStarted()) return;
        if (isFinishing() || isDestroyed()) return;
        if (!camera.isReady()) {
            // Not ready yet: say so for a moment, then restore the status.
            tvStatus.setText(R.string.camera_getting_ready);
            handler.removeCallbacks(restoreStatus);
            handler.postDelayed(restoreStatus, 1500);
            return;
        }
        // A new shot discards any held rejected photo.
        clearHeld();
        state = BUSY;
        nothingRead = false;
        // Takes a fresh round id; results from an earlier round now fail the `mine != seq` checks.
        final int mine = ++seq;
        updateUi();

        camera.takePhoto(new LabelCamera.PhotoListener() {
            @Override public void onPhoto(byte[] jpeg, int rot, RotMatch.Gray thumb) {
                boolean handed = false;
                // `analyze` returns true once it has posted its own outcome (blocked, nothing read
                // or a reading). On false or on any throwable, this posts an empty round, so the
                // screen always leaves BUSY.
                try { handed = analyze(jpeg, rot, thumb, mine, false); }
                catch (Throwable t) { handed = false; }
                if (!handed) postRound(mine, null, null);
            }

            @Override public void onFailed() {
                // A failed capture ends the round as "nothing read".
                postRound(mine, null, null);
            }
        });
    }

    /**
     * Restores the aiming status after the "getting ready" message, unless the screen has left
     * aiming meanwhile.
     */
    private final Runnable restoreStatus = new Runnable() { @Override public void run() {
        if (!done && state == AIMING) updateUi();
    }};

    /** The photo check found the photo unusable: hold it and offer to use it anyway. */
    private void applyBlocked(int mine, PhotoCheck.Report report) {
        // Drops the report when the round is stale or the user already left BUSY, so a late
        // rejection cannot replace a newer screen.
        if (done || isFinishing() || isDestroyed() || mine != seq) return;
        if (state != BUSY) return;
        heldReport = report;
        blocked = true;
        // Back to AIMING with `blocked` set, which shows the use-anyway and retake buttons in
        // `updateUi`.
        state = AIMING;
        updateUi();
    }

    /** Works on the held photo - it does not wait for another frame. */
    private void useAnyway() {
        // The held photo is copied to locals first, so the worker task keeps its own references
        // after `clearHeld`.
        final byte[] jpeg = heldJpeg;
        final int rot = heldRot;
        final RotMatch.Gray thumb = heldThumb;
        if (jpeg == null || done || state != AIMING || !blocked) return;
        blocked = false;
        // A new round id, so the re-read obeys the same staleness checks as a fresh capture.
        state = BUSY;
        nothingRead = false;
        final int mine = ++seq;
        updateUi();
        worker.execute(new Runnable() {
            @Override public void run() {
                boolean handed = false;
                // Runs with `forced` true, which skips the unusable check that held this photo.
                try { handed = analyze(jpeg, rot, thumb, mine, true); }
                catch (Throwable t) { handed = false; }
                if (!handed) postRound(mine, null, null);
            }
        });
    }

    private void clearHeld() {
        blocked = false;
        heldJpeg = null;
        heldThumb = null;
        heldReport = null;
    }

    /**
     * Every outcome reaches `applyRound` through the main-looper handler; a null result means
     * nothing was read.
     */
    private void postRound(final int mine, final CardParse.Result r, final byte[] photo) {
        handler.post(new Runnable() {
            @Override public void run() { applyRound(mine, r, photo); }
        });
    }

    /**
     * Checked by `readTurns` before each turn, so a retreat or destroy stops further OCR early.
     */
    private boolean aborted(int mine) {
        return done || mine != seq;
    }

    /** True when the detected shape could plausibly be the card edge. */
    private static boolean cardShaped(PageFinder.Result pr) {
        // Accepts the outline only for an aspect between 1.15 and 2.40 with a confidence of at
        // least 0.20. For example, an aspect of 1.8 at confidence 0.5 passes, while a square
        // outline of aspect 1.0 fails.
        if (pr == null) return false;
        if (pr.aspect < 1.15f || pr.aspect > 2.40f || pr.confidence < 0.20f) return false;
        return true;
    }

    /**
     * Reads one captured photo off the main thread. It decodes upright, limits the size, runs the
     * whole-frame check, may straighten, freezes a preview, looks for a card code, then runs OCR
     * turns and posts the best reading. It returns false only when decoding fails; every other
     * path posts its own outcome and returns true.
     */
    private boolean analyze(byte[] jpeg, int rot, RotMatch.Gray thumb, int mine, boolean forced) {
        Bitmap full = ScanImage.decodeUpright(jpeg, MAX_PHOTO, rot, thumb);
        // A failed decode returns false, and the caller then posts an empty round.
        if (full == null) return false;

        Bitmap work;
        // On OutOfMemoryError the full decode itself is used; the full bitmap is recycled only
        // when `limited` made a new one.
        try { work = ScanImage.limited(full, 3000); }
        catch (OutOfMemoryError e) { work = full; }
        if (work != full) full.recycle();

        // Whole-frame analysis: quality check plus the card outline used for
        // the straighten step below.
        DocPrep.Prep prep = DocPrep.analyse(work);
        // Cleared per round, so a hint from an earlier photo never reaches a new review sheet.
        photoHint = null;

        if (prep.report != null) {
            // With `forced` the unusable check is skipped and reading goes on; the report's hint
            // text is still kept.
            if (prep.report.unusable() && !forced) {
                // Too poor to read: hold the photo and let the main thread
                // offer to use it anyway.
                work.recycle();
                final PhotoCheck.Report report = prep.report;
                heldJpeg = jpeg;
                heldRot = rot;
                heldThumb = thumb;
                handler.post(new Runnable() {
                    @Override public void run() { applyBlocked(mine, report); }
                });
                // True tells the caller that the outcome was posted, so it does not also post
                // "nothing read".
                return true;
            }
            photoHint = DocPrep.hintText(this, prep.report);
        }

        // Only straighten when the outline is card-shaped.
        Bitmap flat = null;
        // Straightening needs the config option, a found quad and a card-shaped outline; any error
        // leaves `flat` null and the raw frame is used.
        if (cfg.straighten && prep.quad != null && cardShaped(prep.page)) {
            try {
                Straighten.Plan plan = Straighten.plan(prep.quad, STRAIGHT_LONG);
                if (plan != null) flat = DocPrep.straighten(work, plan);
            } catch (OutOfMemoryError e) { flat = null; }
            catch (RuntimeException e) { flat = null; }
        }

        // Straightened image if there is one, the photo otherwise, frozen on screen.
        Bitmap source = (flat != null) ? flat : work;
        try {
            Bitmap f = ScanImage.limited(source, FROZEN_LONG);
            // When `limited` returns its input, a copy is frozen instead, because `work` and
            // `flat` are recycled in the finally block below while the stage still shows the
            // frozen bitmap.
            if (f == source) f = source.copy(Bitmap.Config.ARGB_8888, false);
            if (f != null) postFrozen(f, mine);
        } catch (OutOfMemoryError ignore) {
            // No freeze; recognition below still works.
        }

        Best best = new Best();
        // Starts at the last winning turn, so `extraRot` is kept if no reading is ever offered.
        best.deg = extraRot;

        LinkedHashMap<String, String> qr = null;
        try {
            // Codes: the whole frame first, then the straightened image.
            String raw = readQr(work);
            if (raw == null && flat != null) raw = readQr(flat);
            if (raw != null) qr = CardVCard.parse(raw);

            // The straightened image is read first; the raw frame is also read when that gave no
            // result or a score under 4. For example, a straightened score of 3 sends the frame
            // through OCR too, while a score of 6 skips it.
            if (flat != null) readTurns(flat, best, mine, false, true);
            if (best.result == null || best.score < 4) {
                readTurns(work, best, mine, true, false);
            }
            // A code but no photo from OCR: keep the whole image as the photo.
            if (best.photo == null && qr != null) {
                best.photo = DocPhoto.jpeg(flat != null ? flat : work, PHOTO_LONG);
            }
        } finally {
            work.recycle();
            if (flat != null) flat.recycle();
        }

        // A reading needs a score of at least 3 unless a card code was found. For example, a score
        // of 2 without a code ends as "nothing read", while the same score with a code goes on to
        // review.
        if ((best.result == null || best.score < 3) && qr == null) {
            // The pick bitmap of a rejected reading is recycled here, because no one else will
            // take it.
            if (best.pick != null && best.pick.bmp != null) best.pick.bmp.recycle();
            photoHint = null;
            postRound(mine, null, null);
            return true;
        }

        // The winning turn becomes the first turn tried on the next photo.
        extraRot = best.deg;
        // Set before the post, so `applyRound` finds them when it runs; both fields are volatile.
        incoming = best.pick;
        incomingQr = qr;
        // A code-only round still posts an empty Result, which the code fields then fill; the
        // photo is passed on only when one of the two photo options is on.
        postRound(mine, best.result != null ? best.result : new CardParse.Result(),
                (cfg.saveCardPhoto || cfg.photo) ? best.photo : null);
        return true;
    }

    /** Returns the first QR or Data Matrix code that holds a card, else null. */
    private String readQr(Bitmap bmp) {
        // Creates the scanner on first use. `Tasks.await` blocks the calling thread until the scan
        // is done. Any exception or OutOfMemoryError counts as "no code".
        try {
            if (qrScanner == null) {
                qrScanner = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX)
                        .build());
            }
            // Rotation 0, because the bitmaps passed in are already upright.
            List<Barcode> codes = Tasks.await(qrScanner.process(InputImage.fromBitmap(bmp, 0)));
            for (Barcode c : codes) {
                String raw = c.getRawValue();
                // Only a code that `CardVCard.isCard` accepts counts; other codes in the same
                // image are skipped.
                if (raw != null && CardVCard.isCard(raw)) return raw;
            }
        } catch (Exception ignore) {
        } catch (OutOfMemoryError ignore) {
        }
        return null;
    }

    /** Reads the image at up to four quarter turns and offers each reading to best. */
    private void readTurns(Bitmap upright, Best best, int mine, boolean fallback, boolean straightened) {
        // The straightened image is read at a smaller size than the raw frame.
        final int side = straightened ? STRAIGHT_LONG : 3000;
        // Indexed by degrees / 90, so the turns handled here are 0, 90, 180 and 270.
        boolean[] seen = new boolean[4];
        int deg = extraRot;
        int[] ring = ScanImage.turnOrder(deg);
        // At most four reads per call, not counting the extra levelled read; a stale round stops
        // before the next one.
        for (int caught = 0; caught < 4 && !aborted(mine); caught++) {
            seen[deg / 90] = true;
            Bitmap base = null;
            try {
                base = ScanImage.turned(upright, deg);
                List<OcrLine> lines = ScanImage.recognize(ocr, base, side);
                TextAngle.Estimate est = TextAngle.estimate(lines);
                // `offer` keeps the reading if it beats `best` and returns true when it is good
                // enough to stop.
                if (offer(best, base, lines, deg, straightened, est)) return;

                // A positive value is the extra turn suggested; for example, a read at 270 with a
                // suggested 180 moves on to 90 because of the modulo.
                int quarter = TextAngle.turnToTry(est);
                if (quarter > 0) {
                    deg = (deg + quarter) % 360;
                } else {
                    // No quarter turn suggested: one more read with the text
                    // levelled by the angle that was read.
                    if (fallback && TextAngle.worthLevelling(est) && quarter == 0) {
                        Bitmap level = null;
                        try {
                            level = DocPrep.rotateFree(base, TextAngle.levelRotation(est));
                            List<OcrLine> l2 = ScanImage.recognize(ocr, level, side);
                            if (offer(best, level, l2, deg, straightened, TextAngle.estimate(l2))) return;
                        } catch (OutOfMemoryError e) {
                        } finally {
                            if (level != null) level.recycle();
                        }
                    }
                    // -1 makes the ring lookup below pick the next untried turn.
                    deg = -1;
                }
            } catch (OutOfMemoryError ignore) {
                deg = -1;
            } catch (Exception ignore) {
                // One bad turn must not sink the shot
                deg = -1;
            } finally {
                // Only turned copies are recycled; when `turned` returns the input image itself,
                // the caller still owns it.
                if (base != null && base != upright) base.recycle();
            }

            // Next untried turn from the ring when there is no fresh suggestion.
            if (deg < 0 || seen[deg / 90]) {
                int next = -1;
                for (int r : ring) if (!seen[r / 90]) { next = r; break; }
                // Every turn has been read, so there is nothing left to try.
                if (next < 0) return;
                deg = next;
            }
        }
    }

    /**
     * Parses the lines and stores the reading in `best` only when its score is strictly higher, so
     * ties keep the earlier one. The photo and pick image come from the bitmap that won. It
     * returns true at a score of at least 9, or at 5 or more when the estimate shows level text
     * (no turn, agreement at least 0.70, at least four lines). For example, a score of 6 with five
     * lines agreeing at 0.8 stops the search, while the same score over three lines does not.
     */
    private boolean offer(Best best, Bitmap bmp, List<OcrLine> lines, int deg,
                          boolean straightened, TextAngle.Estimate est) {
        CardParse.Result r = CardParse.parse(lines);
        int score = r.score();
        if (best.result == null || score > best.score) {
            best.result = r;
            best.score = score;
            best.deg = deg;
            // Straightened images are kept whole as the photo; raw frames are cropped around their
            // text.
            best.photo = photoOf(bmp, lines, straightened);
            PickData pick = pickOf(bmp, lines);
            if (pick != null) {
                // The previous pick bitmap is recycled only when a new pick replaces it; if
                // `pickOf` fails, the old pick stays.
                if (best.pick != null && best.pick.bmp != null) best.pick.bmp.recycle();
                best.pick = pick;
            }
        }
        // Level, agreeing text lines are good evidence this is the right way
        // round, so a lower score will do.
        boolean levelled = est != null && est.turn == 0 && est.agreement >= 0.70f && est.lines >= 4;
        return score >= 9 || (score >= 5 && levelled);
    }

    /**
     * Makes a pick image no larger than 1600 that the caller owns, copying when `limited` returns
     * its input, and scales the OCR boxes by the width ratio. For example, a 3200-wide input
     * limited to 1600 wide scales every box by 0.5. It returns null on OutOfMemoryError.
     */
    static PickData pickOf(Bitmap bmp, List<OcrLine> lines) {
        try {
            Bitmap full = ScanImage.limited(bmp, 1600);
            if (full == bmp) full = bmp.copy(Bitmap.Config.ARGB_8888, false);
            if (full == null) return null;
            PickData pick = new PickData();
            pick.bmp = full;
            pick.lines = OcrLine.scale(lines, (float) full.getWidth() / bmp.getWidth());
            return pick;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Flattens OCR lines into word items for the pick overlay. Each item carries its line index as
     * `group`, and `seg` counts gaps within the line; a line without words becomes one item from
     * the line box itself.
     */
    private static List<PickLogic.Item> pickItems(List<OcrLine> lines) {
        ArrayList<PickLogic.Item> out = new ArrayList<PickLogic.Item>();
        int group = 0;
        for (OcrLine ln : lines) {
            ArrayList<OcrLine> words = new ArrayList<OcrLine>(ln.words);
            if (words.isEmpty()) words.add(ln);
            // Line height with a floor of 1, so a box of zero height still gives a positive gap
            // limit.
            float h = Math.max(1f, ln.b - ln.t);
            OcrLine last = null;
            int seg = 0;
            for (OcrLine w : words) {
                // A gap wider than 2.2 line heights starts a new segment; at a height of 20 px,
                // words more than 44 px apart fall into different segments.
                if (last != null && w.l - last.r > h * 2.2f) seg++;
                PickLogic.Item item = new PickLogic.Item();
                item.text = w.text;
                item.l = w.l;
                item.t = w.t;
                item.r = w.r;
                item.b = w.b;
                item.q = w.q;
                item.seg = seg;
                item.group = group;
                item.numeric = false;
                out.add(item);
                last = w;
            }
            group++;
        }
        return out;
    }

    private void postFrozen(final Bitmap frozen, final int mine) {
        handler.post(new Runnable() {
            @Override public void run() {
                // A stale or finished round recycles the frozen bitmap instead of showing it,
                // since nothing else holds it.
                if (done || isFinishing() || isDestroyed() || mine != seq || state != BUSY) {
                    frozen.recycle();
                    return;
                }
                stage.showFrozen(frozen);
            }
        });
    }

    /**
     * Returns the JPEG bytes of the image, or of a crop around the text, or null when neither
     * photo option is on.
     */
    private byte[] photoOf(Bitmap bmp, List<OcrLine> lines, boolean keepWhole) {
        // The whole image when asked for, a crop around the text otherwise.
        if (!cfg.photo && !cfg.saveCardPhoto) return null;
        Bitmap crop = keepWhole ? bmp : DocPhoto.cropToText(bmp, lines, PHOTO_MARGIN);
        byte[] jpeg = DocPhoto.jpeg(crop, PHOTO_LONG);
        // The crop is recycled only when `cropToText` made a new bitmap; the caller keeps
        // ownership of `bmp`.
        if (crop != bmp) crop.recycle();
        return jpeg;
    }

    private void applyRound(int mine, CardParse.Result r, byte[] photo) {
        // The handed-over fields are taken and cleared first, so every exit below can recycle the
        // bitmap and a later round never sees stale values.
        PickData offered = incoming;
        incoming = null;
        LinkedHashMap<String, String> qr = incomingQr;
        incomingQr = null;
        // A stale round or a finishing activity drops the pick bitmap and changes no state.
        if (done || isFinishing() || isDestroyed() || mine != seq) {
            if (offered != null && offered.bmp != null) offered.bmp.recycle();
            return;
        }
        if (state != BUSY) {
            // Backed out while it was working - the bitmap is not ours to keep
            if (offered != null && offered.bmp != null) offered.bmp.recycle();
            return;
        }
        // The pick image goes in the bin when the round read nothing.
        if (offered != null && r != null) {
            if (pick != null && pick.bmp != null) pick.bmp.recycle();
            pick = offered;
        } else if (offered != null && offered.bmp != null) {
            offered.bmp.recycle();
        }
        // An empty round returns to aiming with the "nothing read" status.
        if (r == null) {
            nothingRead = true;
            state = AIMING;
            updateUi();
            return;
        }
        photoBytes = photo;
        qrFields = qr;
        fromQr = qr != null;
        // A readable code overrides the OCR fields.
        if (qr != null) {
            r.overrideWith(qr);
        }
        // Applied after the code fields, so a remembered company only goes into the result through
        // `put`, after the code had its turn.
        rememberedCompany(r);
        finishRead(r);
    }

    // learn from what was edited ------------------------------------

    /** Fills in the company last typed for one of the card's domains. */
    private void rememberedCompany(CardParse.Result r) {
        // Looks up the company saved under "co_" plus each domain of the card, in the order
        // `memoryDomains` returns them; the first non-empty one is used.
        try {
            for (String d : CardParse.memoryDomains(r)) {
                String v = Prefs.get(this, "co_" + d).trim();
                if (v.length() > 0) { r.put("company", v, false); return; }
            }
        } catch (RuntimeException ignore) { }
    }

    /** A company the user typed over the read one is remembered for the card's domains. */
    private void learnCompany(LinkedHashMap<String, String> values) {
        try {
            // Learns only when the user typed in the company row and the new value has at least 2
            // characters and differs from the read one.
            if (result == null || !userChanged.contains("company")) return;
            String co = values.get("company") == null ? "" : values.get("company").trim();
            String before = result.get("company") == null ? "" : result.get("company").trim();
            if (co.length() < 2 || co.equals(before)) return;
            // A throwaway result carrying only the e-mail and website values, so the domains come
            // from what is being saved rather than from what was read.
            CardParse.Result tmp = new CardParse.Result();
            tmp.put("email", values.get("email"), false);
            tmp.put("email2", values.get("email2"), false);
            tmp.put("website", values.get("website"), false);
            for (String d : CardParse.memoryDomains(tmp)) Prefs.set(this, "co_" + d, co);
        } catch (RuntimeException ignore) { }
    }

    /**
     * Moves to review: stores the result, gives the beep or vibration when configured, builds the
     * sheet and refreshes the texts.
     */
    private void finishRead(CardParse.Result r) {
        result = r;
        state = REVIEW;
        if (cfg.beep) beep();
        if (cfg.vibrate) vibrate();
        buildCard();
        updateUi();
    }

    private void backToAiming() {
        if (done) return;
        // Bumping `seq` makes any round still running drop its result; the current pick image is
        // kept until a newer round replaces it.
        seq++;
        clearHeld();
        nothingRead = false;
        state = AIMING;
        updateUi();
    }

    // review sheet -----

    private String caption(String field) {
        // Notes has no entry in `CardParse.FIELDS`, so its caption is fixed; an unknown field
        // shows its own name.
        if (field.equals("notes")) return getString(R.string.card_f_notes);
        for (int i = 0; i < CardParse.FIELDS.length; i++) {
            if (CardParse.FIELDS[i].equals(field)) return getString(CAPTION[i]);
        }
        return field;
    }

    /** Fields that get a row even when empty. */
    private static boolean isKey(String f) {
        // These five rows stay visible even when empty, and `refreshStatus` reports "some missing"
        // when all five are empty.
        return f.equals("full_name") || f.equals("company") || f.equals("email")
                || f.equals("mobile") || f.equals("phone");
    }

    private void buildCard() {
        // Every per-field map is cleared, so that a rebuilt sheet keeps no flags, edits or pick
        // buttons from an earlier card.
        fieldsBox.removeAllViews();
        edits.clear(); rowViews.clear(); notes.clear(); flagged.clear(); userChanged.clear();
        initial.clear(); pickButtons.clear();
        showAll = false;
        building = true;
        for (String f : CardParse.FIELDS) {
            String v = (result == null) ? "" : result.get(f);
            // A row is flagged only when the result has a value for it and lists it in `check`.
            boolean flag = result != null && result.has(f) && result.check.contains(f);
            addEditRow(f, v, flag);
            // The value shown is recorded as the starting point for `sourceOf`.
            initial.put(f, v);
        }
        addNotesRow();

        moreLink = new TextView(this);
        moreLink.setText(R.string.card_more_fields);
        moreLink.setTextColor(ContextCompat.getColor(this, R.color.paper));
        moreLink.setTextSize(14);
        moreLink.setTypeface(null, Typeface.BOLD);
        moreLink.setGravity(Gravity.CENTER);
        moreLink.setClickable(true);
        moreLink.setMinHeight(Ui.dp(this, 44));
        moreLink.setOnClickListener(v -> { showAll = true; applyRowVisibility(); limitScrollHeight(); });
        fieldsBox.addView(moreLink, new LinearLayout.LayoutParams(-1, -2));
        // `building` is true only while the rows are built, so that filling them is not taken for
        // user edits.
        building = false;

        applyRowVisibility();
    }

    /**
     * Shows key, filled and flagged rows; the rest stays behind "More fields"
     * until that is tapped.
     */
    private void applyRowVisibility() {
        // Tracks whether any row was hidden, so that the "More fields" link appears only when it
        // would reveal something.
        boolean hidden = false;
        for (String f : CardParse.FIELDS) {
            View row = rowViews.get(f);
            EditText e = edits.get(f);
            if (row == null || e == null) continue;
            boolean keep = showAll || isKey(f)
                    || e.getText().toString().trim().length() > 0
                    || flagged.contains(f);
            row.setVisibility(keep ? View.VISIBLE : View.GONE);
            if (!keep) hidden = true;
        }
        // The link is hidden when nothing is hidden or once everything has been shown.
        if (moreLink != null) moreLink.setVisibility(!hidden || showAll ? View.GONE : View.VISIBLE);
    }

    /**
     * The notes row sits outside `edits`, so it is never flagged, gets no pick button and is read
     * on its own by `collect`.
     */
    private void addNotesRow() {
        int paperDim = ContextCompat.getColor(this, R.color.paper_dim);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);

        TextView lbl = new TextView(this);
        lbl.setText(caption("notes"));
        lbl.setTextColor(paperDim);
        lbl.setTextSize(14);
        lbl.setPadding(0, Ui.dp(this, 8), 0, 0);
        row.addView(lbl, new LinearLayout.LayoutParams(Ui.dp(this, 84), -2));

        notesEdit = new EditText(this);
        notesEdit.setTextSize(16);
        notesEdit.setTextColor(ContextCompat.getColor(this, R.color.paper));
        notesEdit.setHintTextColor(paperDim);
        notesEdit.setHint(R.string.card_notes_hint);
        notesEdit.setBackgroundResource(R.drawable.bg_field);
        notesEdit.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        notesEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notesEdit.setSingleLine(false);
        notesEdit.setMinLines(2);
        notesEdit.setMaxLines(4);
        notesEdit.setGravity(Gravity.TOP | Gravity.START);
        row.addView(notesEdit, new LinearLayout.LayoutParams(0, -2, 1));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 10);
        fieldsBox.addView(row, lp);
    }

    /**
     * Builds one labelled row: the edit box with an input type that suits the field, an optional
     * pick button and a "check" note shown only when flagged. It registers the row in `edits`,
     * `rowViews`, `notes` and `flagged`.
     */
    private void addEditRow(final String name, String value, boolean flag) {
        int paperDim = ContextCompat.getColor(this, R.color.paper_dim);
        final String f = name;
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        TextView lbl = new TextView(this);
        lbl.setText(caption(f));
        lbl.setTextColor(paperDim);
        lbl.setTextSize(14);
        line.addView(lbl, new LinearLayout.LayoutParams(Ui.dp(this, 84), -2));

        EditText e = new EditText(this);
        e.setSingleLine(true);
        e.setTextSize(16);
        e.setTextColor(ContextCompat.getColor(this, R.color.paper));
        e.setHintTextColor(paperDim);
        e.setHint(R.string.receipt_not_found);
        e.setBackgroundResource(flag ? R.drawable.bg_field_uncertain : R.drawable.bg_field);
        e.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        // The value is set before the text watcher is added below, so this `setText` never counts
        // as an edit.
        e.setText(value);
        if (f.equals("email") || f.equals("email2")) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        } else if (f.equals("mobile") || f.equals("phone") || f.equals("fax")) {
            e.setInputType(InputType.TYPE_CLASS_PHONE);
        } else if (f.equals("website") || f.equals("linkedin")) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        } else if (f.equals("full_name") || f.equals("first_name") || f.equals("last_name")
                || f.equals("city") || f.equals("country")) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        e.setSingleLine(true);
        line.addView(e, new LinearLayout.LayoutParams(0, -2, 1));

        // A button to pick the value on the photo, when there is a photo to pick from.
        if (pick != null) {
            TextView pb = new TextView(this);
            pb.setGravity(Gravity.CENTER);
            pb.setTextSize(13);
            pb.setTypeface(null, Typeface.BOLD);
            pb.setTextColor(ContextCompat.getColor(this, R.color.paper));
            pb.setMinHeight(Ui.dp(this, 40));
            pb.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            pb.setClickable(true);
            pb.setContentDescription(getString(R.string.pick_for, caption(f)));
            pb.setOnClickListener(v -> openPicker(f));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
            pp.leftMargin = Ui.dp(this, 6);
            line.addView(pb, pp);
            pickButtons.put(f, pb);
        }
        row.addView(line, new LinearLayout.LayoutParams(-1, -2));

        TextView note = new TextView(this);
        note.setText(R.string.receipt_check);
        note.setTextColor(ContextCompat.getColor(this, R.color.clay));
        note.setTextSize(12);
        note.setVisibility(flag ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-2, -2);
        np.leftMargin = Ui.dp(this, 84);
        row.addView(note, np);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 6);
        fieldsBox.addView(row, lp);

        edits.put(f, e);
        rowViews.put(f, row);
        notes.put(f, note);
        if (flag) flagged.add(f);
        // Runs after `flagged` is updated, so a flagged field gets the strong pick style from the
        // start.
        stylePick(f);

        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                // Text set in code while `building` is true is not recorded as a user edit.
                if (building) return;
                edited(f);
            }
        });
    }

    /**
     * Chooses the review status in order: "some missing" when all five key fields are empty, then
     * "please check" while any flag remains, then the code or done message.
     */
    private void refreshStatus() {
        if (state != REVIEW) return;
        boolean missing = true;
        for (String f : new String[]{"full_name", "company", "email", "mobile", "phone"}) {
            EditText e = edits.get(f);
            if (e != null && e.getText().toString().trim().length() > 0) { missing = false; break; }
        }
        tvStatus.setText(missing ? R.string.card_some_missing
                : (!flagged.isEmpty() ? R.string.receipt_please_check
                : (fromQr ? R.string.card_from_qr : R.string.id_done)));
    }

    /** Editing a checked value clears its flag. */
    private void edited(String field) {
        userChanged.add(field);
        EditText e = edits.get(field);
        // A full name edit re-splits into first and last name, unless the user edited either of
        // those himself.
        if (field.equals("full_name") && e != null
                && !userChanged.contains("first_name") && !userChanged.contains("last_name")) {
            String[] pr = CardParse.splitName(e.getText().toString());
            boolean prev = building;
            // `building` is raised around these `setText` calls, so they do not count as edits to
            // first or last name; the earlier value is restored afterwards.
            building = true;
            EditText fi = edits.get("first_name");
            EditText la = edits.get("last_name");
            if (fi != null) fi.setText(pr[0]);
            if (la != null) la.setText(pr[1]);
            building = prev;
            // The split values replace the read ones, so any flag on first or last name is cleared
            // along with its note.
            for (String f : new String[]{"first_name", "last_name"}) {
                if (flagged.remove(f) && edits.get(f) != null) {
                    edits.get(f).setBackgroundResource(R.drawable.bg_field);
                    TextView n = notes.get(f);
                    if (n != null) n.setVisibility(View.GONE);
                }
                stylePick(f);
            }
        }
        // Editing clears the flag, so the final "uncertain" list only names fields the user has
        // not touched.
        if (flagged.remove(field) && e != null) {
            e.setBackgroundResource(R.drawable.bg_field);
        }
        TextView note = notes.get(field);
        if (note != null) note.setVisibility(View.GONE);
        stylePick(field);
        refreshStatus();
    }

    /** Stronger pick button for a flagged field or an empty key field. */
    private void stylePick(String field) {
        TextView b = pickButtons.get(field);
        EditText e = edits.get(field);
        if (b == null || e == null) return;
        boolean on = flagged.contains(field) || (isKey(field) && e.getText().toString().trim().length() == 0);
        b.setText(on ? R.string.pick_on_photo : R.string.pick_short);
        b.setBackgroundResource(on ? R.drawable.btn_pick_strong : R.drawable.btn_pick);
        b.setTextColor(ContextCompat.getColor(this, on ? R.color.clay : R.color.forest));
    }

    // on-photo pick ------------------------------------------------

    private void openPicker(final String field) {
        // The picker needs a live pick bitmap, and only one overlay opens at a time.
        if (pick == null || pick.bmp == null || pick.bmp.isRecycled() || done) return;
        if (overlay != null && overlay.isOpen()) return;
        String title = getString(R.string.pick_title_for, caption(field));
        overlay = PickOverlay.show(this, pick.bmp, pickItems(pick.lines), 0, title,
                getString(R.string.pick_hint_text), new PickOverlay.Callback() {
                    @Override public String onUse(String text, float[] corners, int[] lines) {
                        // The returned text, if any, is shown on the overlay strip; null means the
                        // value was taken.
                        return usePicked(field, text);
                    }
                    // Retaking from the overlay returns to aiming, which bumps `seq` like back
                    // does.
                    @Override public void onRetake() { backToAiming(); }
                    @Override public void onCancel() { }
                });
    }

    /** Returns null on success, a message to show on the strip otherwise. */
    private String usePicked(String field, String text) {
        EditText e = edits.get(field);
        if (e == null || done) return null;
        // The picked text is normalised for the field first; null means it does not fit, and the
        // message is returned instead.
        String fixed = CardParse.normalizePick(field, text);
        if (fixed == null) return getString(R.string.pick_bad_text);
        e.setText(fixed);
        e.setSelection(e.getText().length());
        edited(field);
        return null;
    }

    /**
     * Sizes the field list to its measured content, but at most 250 dp, and at least 96 dp when
     * the screen is short. The cap is the inner height of `chrome` minus 266 dp: an inner height
     * of 700 dp gives 434, capped to 250 dp, while 300 dp gives 34, raised to 96 dp. The list is
     * measured at the preview width minus 48 dp.
     */
    private void limitScrollHeight() {
        fieldsBox.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(1, previewView.getWidth() - Ui.dp(this, 48)),
                        View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Room kept for the rest of the screen
        int other = Ui.dp(this, 266);
        int pad = chrome.getHeight() - chrome.getPaddingTop() - chrome.getPaddingBottom();
        int max = Math.min(Ui.dp(this, 250), Math.max(Ui.dp(this, 96), pad - other));
        int want = Math.min(fieldsBox.getMeasuredHeight(), max);
        ViewGroup.LayoutParams lp = fieldsScroll.getLayoutParams();
        // Layout params are set only when the height changes; setting them starts a layout pass,
        // which calls this again through the global layout listener, and the check ends that
        // cycle.
        if (lp.height != want) {
            lp.height = want;
            fieldsScroll.setLayoutParams(lp);
        }
    }

    /**
     * Sets the stage, texts and buttons from `state`, `blocked`, `heldReport`, `nothingRead` and
     * `saving`; it is called after every change to these.
     */
    private void updateUi() {
        boolean review = (state == REVIEW);
        stage.setState(state == AIMING, state == BUSY);
        if (review) {
            refreshStatus();
            String h = getString(R.string.card_review);
            String why = photoHint;
            // In review the hint from the whole-frame check is added under the review text.
            tvHint.setText(why != null ? h + "\n" + why : h);
        } else if (blocked && heldReport != null) {
            tvStatus.setText(DocPrep.unusableText(this, heldReport));
            tvHint.setText(R.string.card_hint);
        } else if (state == BUSY) {
            tvStatus.setText(R.string.receipt_reading);
            tvHint.setText(R.string.card_hint);
        } else {
            tvStatus.setText(nothingRead ? R.string.nothing_read : R.string.tap_photo);
            showAimHint();
        }

        // Leaving review removes the rows; `buildCard` creates them again at the next reading.
        if (!review) { fieldsBox.removeAllViews(); moreLink = null; }
        fieldsScroll.setVisibility(review ? View.VISIBLE : View.GONE);

        // The rejected-photo buttons appear only while aiming with a held photo.
        boolean showBlocked = blocked && !review && state == AIMING;
        buttonsRow.setVisibility((review || showBlocked) ? View.VISIBLE : View.GONE);
        buttonsRow2.setVisibility(review ? View.VISIBLE : View.GONE);
        btnCardsLink.setVisibility(state == AIMING && !showBlocked ? View.VISIBLE : View.GONE);

        // The primary button saves, or uses a blocked photo anyway.
        btnAction.setText(showBlocked ? R.string.use_anyway : R.string.card_save);
        btnAction.setTextSize(showBlocked ? 16 : 20);
        // Stays disabled while a save is running, also when the texts are refreshed meanwhile.
        btnAction.setEnabled(!saving);

        // Offers the torch instead of a plain retake when the report has DARK
        btnAgain.setText(showBlocked && heldReport != null && heldReport.has(PhotoCheck.DARK)
                ? R.string.torch : R.string.card_scan_again);

        if (review) limitScrollHeight();
    }

    private void beep() {
        try {
            // The tone generator is created on first use; any error here only means that there is
            // no sound.
            if (tone == null) tone = new ToneGenerator(
                    android.media.AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) { }
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // VibrationEffect needs API level 26; older versions use the plain duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(40);
            }
        } catch (Exception ignored) { }
    }

    // save --------

    private LinkedHashMap<String, String> collect() {
        LinkedHashMap<String, String> out = new LinkedHashMap<String, String>();
        for (String f : CardParse.FIELDS) {
            EditText e = edits.get(f);
            String v = (e == null) ? "" : e.getText().toString()
                    .replaceAll("\\s*[\\r\\n]+\\s*", " ").trim();
            if (f.equals("email") || f.equals("email2")) v = v.replace(" ", "").toLowerCase(Locale.ROOT);
            out.put(f, v);
        }
        // First/last follow the full name once the name was edited there.
        if (!userChanged.contains("first_name") && !userChanged.contains("last_name")
                && userChanged.contains("full_name")) {
            String[] p = CardParse.splitName(out.get("full_name"));
            out.put("first_name", p[0]);
            out.put("last_name", p[1]);
        }
        out.put("notes", notesEdit != null ? notesEdit.getText().toString().trim() : "");
        return out;
    }

    /**
     * Returns "edited" as soon as any saved value differs from the value the sheet started with,
     * with line breaks normalised the same way as in `collect`; otherwise "qr" or "ocr", depending
     * on how the card was read.
     */
    private String sourceOf(Map<String, String> values) {
        for (String f : CardParse.FIELDS) {
            String now = values.get(f) == null ? "" : values.get(f);
            String was = initial.get(f) == null ? "" : initial.get(f).trim();
            if (!now.equals(was.replaceAll("\\s*[\\r\\n]+\\s*", " "))) return "edited";
        }
        return fromQr ? "qr" : "ocr";
    }

    private void save() {
        // Runs once per review; `saving` blocks a second tap until `onSaved` clears it.
        if (done || saving || state != REVIEW) return;
        saving = true;
        btnAction.setEnabled(false);

        final LinkedHashMap<String, String> values = collect();
        learnCompany(values);
        final String source = sourceOf(values);
        final byte[] jpeg = photoBytes;
        // The photo is stored only with the save-photo option on and bytes from the round.
        final boolean wantPhoto = cfg.saveCardPhoto && jpeg != null;
        final Context app = getApplicationContext();
        final String day = Receipt.todayIso();

        // Storage runs on its own thread: the optional photo first, so its name can go into the
        // row, then the row itself, then the file. `CardStore.add` returns every stored row, or
        // null on failure, and the file is written only after a successful store.
        new Thread(new Runnable() {
            @Override public void run() {
                ReceiptAlbum.Saved saved = null;
                if (wantPhoto) {
                    saved = CardAlbum.save(app, jpeg,
                            CardCsv.photoBase(values.get("full_name"), values.get("company"), day));
                }
                LinkedHashMap<String, String> row = CardCsv.blankRow();
                for (String f : CardParse.FIELDS) row.put(f, values.get(f));
                row.put("notes", values.get("notes"));
                row.put("saved_at", CardCsv.now());
                row.put("photo_file", saved != null ? saved.name : "");
                row.put("source", source);

                ArrayList<LinkedHashMap<String, String>> all = CardStore.add(app, row);
                CardFile.Out file = (all != null) ? CardFile.append(app, all) : null;
                final ReceiptAlbum.Saved savedPark = saved;
                handler.post(new Runnable() { @Override public void run() {
                    onSaved(values, source, all, file, savedPark);
                }});
            }
        }, "card-save").start();
    }

    private void onSaved(LinkedHashMap<String, String> values, String source,
                         ArrayList<LinkedHashMap<String, String>> all,
                         CardFile.Out file, ReceiptAlbum.Saved saved) {
        // Cleared before the destroyed check, so that a failed store leaves the button usable
        // again through `updateUi`.
        saving = false;
        if (isDestroyed() || done) return;

        // A failed store keeps the review sheet open, so the user can try again.
        if (all == null) {
            Toast.makeText(this, R.string.card_save_failed, Toast.LENGTH_LONG).show();
            updateUi();
            return;
        }
        // The row is stored even when the file write failed; only the message differs.
        if (file == null || !file.ok) {
            Toast.makeText(getApplicationContext(), R.string.card_file_failed, Toast.LENGTH_LONG).show();
        } else {
            String msg = getString(R.string.card_saved_toast, file.shown, all.size());
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        }
        if (saved != null) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.receipt_photo_saved, saved.name), Toast.LENGTH_SHORT).show();
        }

        finishWithResult(values, source, file, saved);
    }

    private void finishWithResult(LinkedHashMap<String, String> values, String source,
                                  CardFile.Out file, ReceiptAlbum.Saved saved) {
        // `done` is set first and the pending posts are cleared, so no late round or message can
        // touch the screen after this.
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);

        // Parallel key and value lists: every field in FIELDS order, then "notes", then "source".
        ArrayList<String> keys = new ArrayList<String>();
        ArrayList<String> vals = new ArrayList<String>();
        for (String f : CardParse.FIELDS) { keys.add(f); vals.add(values.get(f)); }
        keys.add("notes"); vals.add(values.get("notes"));
        keys.add("source"); vals.add(source);

        // The result title is the full name, else the company, else the e-mail; `collect` makes
        // sure that none of these is null.
        String title = values.get("full_name").length() > 0 ? values.get("full_name")
                : (values.get("company").length() > 0 ? values.get("company") : values.get("email"));
        Intent data = Output.buildLabelResult("card", title, "BUSINESSCARD", keys, vals);

        StringBuilder unsure = new StringBuilder();
        // Lists the flagged fields that still have a value, joined by commas; the order follows
        // the HashSet, so it is not fixed.
        for (String f : flagged) {
            if (values.get(f) != null && values.get(f).length() > 0) {
                if (unsure.length() > 0) unsure.append(',');
                unsure.append(f);
            }
        }
        data.putExtra("uncertain", unsure.toString());
        data.putExtra("source", source);
        data.putExtra("vcard", CardVCard.build(values));

        // The CSV and the stored photo both go into ClipData, so that the read grant below covers
        // each URI.
        ClipData clip = null;
        if (file != null && file.ok && file.uri != null) {
            data.putExtra("csv_uri", file.uri.toString());
            data.putExtra("csv_name", file.name);
            clip = ClipData.newRawUri("csv", file.uri);
        } else {
            data.putExtra("csv_uri", "");
        }
        String attachPhoto = null;
        if (saved != null) {
            data.putExtra("saved_photo_uri", saved.uri.toString());
            data.putExtra("saved_photo_name", saved.name);
            if (clip == null) clip = ClipData.newRawUri("photo", saved.uri);
            else clip.addItem(new ClipData.Item(saved.uri));
            // With the photo option on, the stored photo is also returned as the photo to attach;
            // without a stored photo the bytes are saved and attached through
            // `DocPhoto.saveAndAttach` instead.
            if (cfg.photo) {
                data.putExtra("photo_uri", saved.uri.toString());
                attachPhoto = saved.uri.toString();
            }
        } else {
            data.putExtra("saved_photo_uri", "");
            if (cfg.photo && photoBytes != null) {
                attachPhoto = DocPhoto.saveAndAttach(this, photoBytes, data);
            }
        }
        if (clip != null) {
            data.setClipData(clip);
            data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        setResult(RESULT_OK, data);
        Output.onLabelClosed(getApplicationContext(), cfg, "card",
                keys, vals, attachPhoto, true, 10);
        finish();
    }

    // actions -----

    /** Opens the contacts app's insert screen filled with the collected fields. */
    private void saveAsContact() {
        // Uses the same collected values as a save and may also learn the company, but the
        // activity stays open.
        LinkedHashMap<String, String> v = collect();
        learnCompany(v);
        try {
            Intent i = new Intent(Intent.ACTION_INSERT);
            i.setType(ContactsContract.RawContacts.CONTENT_TYPE);

            String name = v.get("full_name");
            // With no full name, the first and last name joined by a space are used; the name is
            // left out when that is empty too.
            if (name.length() == 0) name = (v.get("first_name") + " " + v.get("last_name")).trim();
            if (name.length() > 0) i.putExtra(ContactsContract.Intents.Insert.NAME, name);
            if (v.get("company").length() > 0) i.putExtra(ContactsContract.Intents.Insert.COMPANY, v.get("company"));
            if (v.get("title").length() > 0) i.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, v.get("title"));

            // Phones fill the insert slots in order mobile, phone, fax, skipping empty ones. With
            // only phone and fax, the phone becomes primary and the fax secondary.
            ArrayList<String[]> phones = new ArrayList<String[]>();
            if (v.get("mobile").length() > 0) phones.add(new String[]{v.get("mobile"),
                    String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)});
            if (v.get("phone").length() > 0) phones.add(new String[]{v.get("phone"),
                    String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_WORK)});
            if (v.get("fax").length() > 0) phones.add(new String[]{v.get("fax"),
                    String.valueOf(ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK)});
            if (phones.size() > 0) {
                i.putExtra(ContactsContract.Intents.Insert.PHONE, phones.get(0)[0]);
                i.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, Integer.parseInt(phones.get(0)[1]));
            }
            if (phones.size() > 1) {
                i.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE, phones.get(1)[0]);
                i.putExtra(ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, Integer.parseInt(phones.get(1)[1]));
            }
            if (phones.size() > 2) {
                i.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE, phones.get(2)[0]);
                i.putExtra(ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE, Integer.parseInt(phones.get(2)[1]));
            }

            if (v.get("email").length() > 0) {
                i.putExtra(ContactsContract.Intents.Insert.EMAIL, v.get("email"));
                i.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
            if (v.get("email2").length() > 0) {
                i.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL, v.get("email2"));
                i.putExtra(ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }

            StringBuilder addr = new StringBuilder();
            // Joins the address parts with ", ", except for a single space between postcode and
            // city. For example, street "Main 1", postcode "1234", city "Town", country "Land"
            // give "Main 1, 1234 Town, Land"; without the postcode the result is "Main 1, Town,
            // Land".
            for (String f : new String[]{"street", "postcode", "city", "country"}) {
                if (v.get(f).length() > 0) {
                    if (addr.length() > 0) addr.append(f.equals("postcode") ? ", " : (f.equals("city") && v.get("postcode").length() == 0 ? ", " : (f.equals("city") ? " " : ", ")));
                    addr.append(v.get(f));
                }
            }
            if (addr.length() > 0) i.putExtra(ContactsContract.Intents.Insert.POSTAL, addr.toString());

            StringBuilder notes = new StringBuilder();
            if (v.get("notes").length() > 0) notes.append(v.get("notes"));
            // There is no insert extra for the department, so it follows the notes on a new line.
            if (v.get("department").length() > 0) {
                if (notes.length() > 0) notes.append('\n');
                notes.append(v.get("department"));
            }
            if (notes.length() > 0) i.putExtra(ContactsContract.Intents.Insert.NOTES, notes.toString());

            // Websites have no insert extra; they go in as data rows.
            ArrayList<ContentValues> web = new ArrayList<ContentValues>();
            if (v.get("website").length() > 0) {
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                cv.put(ContactsContract.CommonDataKinds.Website.URL, v.get("website"));
                web.add(cv);
            }
            if (v.get("linkedin").length() > 0) {
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
                cv.put(ContactsContract.CommonDataKinds.Website.URL, v.get("linkedin"));
                web.add(cv);
            }
            if (!web.isEmpty()) {
                // The data rows go in under the contacts insert "data" extra as ContentValues
                // carrying a MIME type.
                i.putParcelableArrayListExtra("data", web);
            }
            startActivity(i);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.card_no_contacts, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.card_no_contacts, Toast.LENGTH_LONG).show();
        }
    }

    /** Shares the card as a .vcf written into the share folder and given over FileProvider. */
    private void shareCard() {
        LinkedHashMap<String, String> v = collect();
        try {
            File dir = new File(getFilesDir(), "cards/share");
            if (!dir.exists() && !dir.mkdirs()) throw new IOException("no folder");
            File[] old = dir.listFiles();
            if (old != null) for (File f : old) f.delete();

            String base = ReceiptFileName.clean(v.get(v.get("full_name").length() > 0
                    ? "full_name" : "company"), 40);
            if (base.length() == 0) base = "Business card";
            File f = new File(dir, base + ".vcf");
            FileOutputStream out = new FileOutputStream(f);
            try {
                out.write(CardVCard.build(v).getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
            // The authority must match the FileProvider declared for this package with the
            // ".files" suffix, or `getUriForFile` throws.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".files", f);
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/x-vcard");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.putExtra(Intent.EXTRA_SUBJECT, base);
            // The URI goes into ClipData as well, so that the read grant reaches the app the user
            // picks.
            i.setClipData(ClipData.newRawUri("vcard", uri));
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(i, getString(R.string.card_share)));
        } catch (IOException e) {
            Toast.makeText(this, R.string.card_save_failed, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.card_save_failed, Toast.LENGTH_LONG).show();
        }
    }

    // lifecycle ---

    private void cancel() {
        // Finishes without a result; the `done` guard makes a second call do nothing.
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override protected void onDestroy() {
        // `done` plus a bumped `seq` make the rounds still on the worker stop at their next
        // `aborted` check and drop their results.
        done = true;
        seq++;
        handler.removeCallbacksAndMessages(null);

        if (camera != null) camera.release();
        if (worker != null) worker.shutdown();
        if (ocr != null) ocr.close();
        if (qrScanner != null) {
            try { qrScanner.close(); } catch (Exception ignore) { }
        }
        if (stage != null) stage.release();
        if (overlay != null) overlay.close();
        // The pick bitmap belongs to the activity, so it is recycled here.
        if (pick != null && pick.bmp != null) { pick.bmp.recycle(); pick = null; }

        final ToneGenerator old = tone;
        if (old != null) {
            tone = null;
            // The tone is released 400 ms later on a new main-looper handler, since the activity's
            // handler was just cleared; a beep still playing can end first.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    try { old.release(); } catch (Exception ignore) { }
                }
            }, 400);
        }
        super.onDestroy();
    }
}
