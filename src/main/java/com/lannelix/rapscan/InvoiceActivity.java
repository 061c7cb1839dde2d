/*
 * Runs a multi-page invoice scan from the camera through to the returned result. The shutter
 * starts a round on the worker: the photo is decoded upright and checked, and an unusable photo is
 * held back until 'Use anyway'. Otherwise it is optionally straightened, read at quarter turns,
 * scanned for barcodes, and parsed together with the earlier pages. Each round carries a number
 * from seq, and any newer action makes older rounds drop their results. On the main thread a
 * review card lets the user edit fields, pick values off a page, and add or remove pages. Using
 * the result writes the card back into it, may teach the learned memory and save a PDF, then
 * closes.
 */
package com.lannelix.rapscan;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.io.File;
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
 * Invoice scan: one or more pages of an invoice are photographed, read together,
 * and the fields found are shown for review before they are returned.
 */
public class InvoiceActivity extends AppCompatActivity {

    /** States: 0 = aiming, 1 = reading, 2 = review. */
    private static final int AIMING = 0, BUSY = 1, REVIEW = 2;

    /**
     * Request code for the camera permission; onRequestPermissionsResult ignores answers that
     * carry any other code.
     */
    private static final int REQ_CAMERA = 4753;

    /** Longest side of the photo as decoded from the camera. */
    private static final int MAX_PHOTO = 5000;
    /** Longest side of a kept page JPEG. */
    private static final int PAGE_LONG = 2400;
    /** Longest side of the frozen preview shown while a photo is read. */
    private static final int FROZEN_LONG = 1600;
    /** Longest side the picker photo is decoded down towards. */
    private static final int PICK_LONG = 1600;

    /** Most pages kept for one invoice. */
    private static final int MAX_PAGES = 20;

    /** Fields always shown, even when nothing was found for them. */
    private static final String[] ALWAYS = {
            "supplier", "invoice_number", "invoice_date", "due_date", "total",
            "currency", "net", "vat",
    };
    /** The payment lines, shown only when found. */
    private static final String[] PAY_ROWS = {
            "bankgiro", "plusgiro", "ocr", "iban", "bic", "swish",
    };

    // -------- what belongs to one photographed page --------

    /** One photographed page, kept until the result is used. */
    private static final class Page {
        /**
         * Encoded by DocPhoto.jpeg with PAGE_LONG, and reused later by the picker, the saved PDF
         * and the returned photo.
         */
        byte[] jpeg;
        /**
         * In the coordinates of jpeg, because makePage scales the lines whenever the JPEG is
         * smaller than the bitmap that was read.
         */
        List<OcrLine> lines;
        /**
         * A 160-pixel thumbnail owned by the page; it is recycled when the page is removed, on
         * start over, on destroy, or when its round turns out to be stale.
         */
        Bitmap thumb;
        /**
         * Distinct barcode texts found on the page; the list stays empty when barcode reading
         * fails.
         */
        List<String> codes = new ArrayList<>();
        /** True when the smallest text read on the page is very small. */
        boolean smallText;
    }

    /**
     * All results from the worker reach the UI through this main-thread handler; cancel,
     * finishWithResult and onDestroy clear its queue so that late posts do nothing.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanConfig cfg;
    private Ocr ocr;
    private LabelEngine engine;
    private LabelCamera camera;
    /**
     * Also handed to LabelCamera, and used for the memory load, 'Use anyway', the reparse after a
     * page is removed, and teaching.
     */
    private ExecutorService worker; // one thread: reading and parsing run in turn
    /**
     * Created on the first beep and released after a delay in onDestroy.
     */
    private ToneGenerator tone;
    private Vibrator vibrator;

    private View chrome;
    private TextView tvStatus, tvHint;
    private TextView btnTorch, btnCam;
    private Button btnAction, btnAgain;
    private TextView tvPageInfo, btnRemovePage, btnStartOver;
    private LinearLayout pageStrip, fieldsBox;
    private ScrollView fieldsScroll;
    private View buttonsRow, pageBar;
    private PreviewView previewView;
    private PhotoStage stage;

    /**
     * The picker last opened; back presses go to it while it is open, and openPicker refuses to
     * open a second one.
     */
    private PickOverlay overlay;

    private boolean torchOn;
    private int state = AIMING;
    /**
     * True while buildCard fills the rows, so that the text watchers skip edited() and a value
     * filled in by the code is not counted as changed by the user.
     */
    private boolean building;

    /** The learned memory and the file that keeps it. */
    private ReceiptMemory mem;
    /**
     * Backed by "invoices.json"; it is loaded on the worker in onCreate when learning is on, and
     * written by teach.
     */
    private LearnStore learnStore;

    // -------- the kept pages and the reading over them --------

    private final ArrayList<Page> pages = new ArrayList<>();
    /**
     * The parse of all kept pages together. It is null before the first page is read and after
     * start over, and back from aiming returns to review only when it is set.
     */
    private Invoice.Result result;
    /** The supplier as first read, before any edit. */
    private String origSupplier = "";
    /**
     * Index into pages of the page framed in the strip and opened by the picker; it is clamped
     * after a page is removed.
     */
    private int selected;

    /** The last photo gave no readable page. */
    private boolean nothingRead;
    /** A photo judged unusable, held back until 'Use anyway' or a new photo. */
    private PhotoCheck.Report heldReport;
    /**
     * Written by analyze before applyBlocked is posted, read again by useAnyway, and cleared by
     * clearHeld.
     */
    private byte[] heldJpeg;
    private RotMatch.Gray heldThumb;
    /**
     * The rotation delivered with the held photo, passed to the decoder again when the photo is
     * read after all.
     */
    private int heldRot;

    /** The last live hint reported by the camera. */
    private int liveHint;
    /** Note about the last photo, shown on the review. */
    private volatile String photoHint;
    /** The quarter turn that read best on the last page, tried first on the next. */
    private int extraRot;

    /**
     * DocPrep.liveHintText gives null when the last live hint has nothing to say, and the default
     * aiming hint is then shown.
     */
    private void showAimHint() {
        String hint = DocPrep.liveHintText(this, liveHint);
        if (hint != null) tvHint.setText(hint);
        else tvHint.setText(R.string.invoice_hint);
    }

    /** Puts the aiming status back after a temporary message. */
    private final Runnable restoreStatus = new Runnable() {
        @Override
        public void run() {
            // By the time this runs a reading or a review may have started, and their status must
            // not be overwritten.
            if (done || state != AIMING) return;
            updateUi();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Draws edge to edge; Ui.applyInsetsWithKeyboard below pads the chrome for the system bars
        // and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Every option used later comes from this config: title, learning, torch, straightening,
        // review, beep, vibration, camera and output options.
        cfg = ScanConfig.from(this, getIntent());
        DocPhoto.cleanupAsync(this);

        setContentView(R.layout.activity_invoice);
        // Keeps the screen awake for as long as the scanner is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        previewView = findViewById(R.id.previewView);
        chrome = findViewById(R.id.chrome);
        tvStatus = findViewById(R.id.tvStatus);
        tvHint = findViewById(R.id.tvHint);
        btnTorch = findViewById(R.id.btnTorch);
        btnCam = findViewById(R.id.btnCam);
        btnAgain = findViewById(R.id.btnAgain);
        btnAction = findViewById(R.id.btnAction);
        fieldsBox = findViewById(R.id.fieldsBox);
        fieldsScroll = findViewById(R.id.fieldsScroll);
        buttonsRow = findViewById(R.id.buttonsRow);
        btnStartOver = findViewById(R.id.btnStartOver);
        pageBar = findViewById(R.id.pageBar);
        pageStrip = findViewById(R.id.pageStrip);
        tvPageInfo = findViewById(R.id.tvPageInfo);
        btnRemovePage = findViewById(R.id.btnRemovePage);

        TextView title = findViewById(R.id.tvTitle);
        TextView btnClose = findViewById(R.id.btnClose);
        TextView version = findViewById(R.id.tvVersion);
        Ui.applyInsetsWithKeyboard(chrome);
        version.setText("v2.9.7");
        // An empty configured title falls back to the built-in invoice title.
        title.setText(cfg.title.isEmpty() ? getString(R.string.mode_invoice) : cfg.title);

        // A single thread, so the memory load queued next runs before any later task on this
        // worker.
        worker = Executors.newSingleThreadExecutor();
        ocr = new Ocr();
        learnStore = new LearnStore(getApplicationContext(), "invoices.json");
        // The learned memory is loaded off the main thread.
        if (cfg.learn) worker.execute(() -> {
            ReceiptMemory loaded = learnStore.load();
            synchronized (memLock) { mem = loaded; }
        });

        btnClose.setOnClickListener(v -> cancel());
        // The one button has two roles: while a photo is held back it reads that photo anyway, and
        // otherwise it returns the result.
        btnAction.setOnClickListener(v -> {
            if (blocked) useAnyway();
            else finishWithResult();
        });
        btnAgain.setOnClickListener(v -> {
            // A photo blocked for problem 2 turns the torch on before the next photo.
            if (blocked && heldReport != null && heldReport.has(PhotoCheck.DARK)) {
                torchOn = true;
                if (camera != null) camera.setTorch(true);
                styleToggle(btnTorch, true);
            }
            addPage();
        });
        btnStartOver.setOnClickListener(v -> startOver());
        btnRemovePage.setOnClickListener(v -> removeSelectedPage());

        // The stage's shutter calls takePhoto, which ignores taps outside aiming.
        stage = new PhotoStage(this, v -> takePhoto());

        btnTorch.setOnClickListener(v -> {
            torchOn = !torchOn;
            if (camera != null) camera.setTorch(torchOn);
            styleToggle(btnTorch, torchOn);
        });
        btnCam.setOnClickListener(v -> {
            if (camera == null) return;
            // cycleCamera gives null when there is no switch to make, and nothing changes on
            // screen then.
            String label = camera.cycleCamera();
            if (label != null) {
                btnCam.setText(camera.shortLabel());
                Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
            }
        });

        // Back closes the picker first, then returns from aiming to the review,
        // and otherwise cancels.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back is tried in this order: the open picker, then aiming with pages already
                // read (which goes back to the review), and otherwise cancel.
                if (overlay != null && overlay.isOpen()) overlay.onBack();
                else if (state == AIMING && result != null && !pages.isEmpty()) backToReview();
                else cancel();
            }
        });

        // Runs on every layout pass, so keyboard and inset changes resize the fields list while
        // the review is shown.
        chrome.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (state == REVIEW) limitScrollHeight();
        });

        // The torch starts as configured; startCamera passes this value on once the camera exists.
        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);
        updateUi();

        // The camera is started only once the permission is granted, here or in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) startCamera();
        else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
    }

    private void styleToggle(TextView b, boolean on) {
        b.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
        b.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_CAMERA) return;
        // An empty results array, as from an interrupted request, counts as a denial and cancels
        // the scan.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    private void startCamera() {
        // The camera shares the single worker thread with the reading rounds.
        camera = new LabelCamera(this, previewView, worker, cfg.camera);
        camera.start(torchOn);
        // The shutter is enabled only while the camera reports that it is ready.
        camera.setReadyListener(ready -> stage.setShutterReady(ready));
        // The switch button appears only when there is more than one camera.
        btnCam.setVisibility(camera.hasMultipleCameras() ? View.VISIBLE : View.GONE);
        btnCam.setText(camera.shortLabel());

        // Live hints only while aiming.
        if (Prefs.getBool(this, "live_hints")) {
            camera.setHintListener(new LabelCamera.HintListener() {
                @Override public boolean wanted() {
                    // Lets the camera skip producing hints while they would not be shown.
                    return !done && state == AIMING && !blocked
                            && !isFinishing() && !isDestroyed();
                }

                @Override public void onHint(int problems) {
                    // Stored even when it is not shown, so that showAimHint uses the latest hint
                    // once aiming resumes.
                    liveHint = problems;
                    if (done || state != AIMING || blocked) return;
                    showAimHint();
                }
            });
        }
    }


    // -------- the shutter --------

    private void takePhoto() {
        if (done || state != AIMING || camera == null || !camera.isStarted()) return;
        if (isFinishing() || isDestroyed()) return;
        // Stops at MAX_PAGES pages for one invoice.
        if (pages.size() >= MAX_PAGES) {
            Toast.makeText(this,
                    getString(R.string.invoice_page_of, pages.size(), pages.size()),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // A tap before the camera is ready shows a temporary status; restoreStatus puts the aiming
        // status back 1500 ms later, and only one such restore is ever pending.
        if (!camera.isReady()) {
            tvStatus.setText(R.string.camera_getting_ready);
            handler.removeCallbacks(restoreStatus);
            handler.postDelayed(restoreStatus, 1500);
            return;
        }

        // A new photo replaces any photo that is being held back.
        clearHeld();
        state = BUSY;
        nothingRead = false;
        // Numbers this round; any later increment of seq makes aborted() true for it and
        // applyRound ignore it.
        final int mySeq = ++seq;
        // A snapshot of the pages, so the worker parses a fixed list while the main thread may
        // still change the pages.
        final ArrayList<Page> before = new ArrayList<>(pages);
        updateUi();

        camera.takePhoto(new LabelCamera.PhotoListener() {
            @Override
            public void onPhoto(final byte[] jpeg, final int rot, final RotMatch.Gray thumb) {
                boolean scheduled = false;
                try {
                    scheduled = analyze(jpeg, rot, thumb, mySeq, false, before);
                } catch (Throwable ignored) { }
                // No round was posted when the photo failed to decode or analyze threw, so an
                // empty round is posted to return to aiming with 'nothing read'.
                if (!scheduled) postRound(mySeq, null, null);
            }

            @Override
            public void onFailed() {
                postRound(mySeq, null, null);
            }
        });
    }

    /** Shows why a photo was held back. */
    private void applyBlocked(int mySeq, PhotoCheck.Report report) {
        // Acts only if this round is still the current one and still busy.
        if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY) return;
        heldReport = report;
        blocked = true;
        // Back to aiming with blocked set; updateUi then offers 'Use anyway' and another photo, or
        // the torch when the photo was too dark.
        state = AIMING;
        updateUi();
    }

    /** Reads a held-back photo after all. */
    private void useAnyway() {
        final byte[] jpeg = heldJpeg;
        final int rot = heldRot;
        final RotMatch.Gray thumb = heldThumb;
        // Requires a held photo and the blocked aiming state.
        if (jpeg == null || done || state != AIMING || !blocked) return;

        blocked = false;
        state = BUSY;
        nothingRead = false;
        final int mySeq = ++seq;
        final ArrayList<Page> before = new ArrayList<>(pages);
        updateUi();
        worker.execute(() -> {
            boolean scheduled = false;
            try {
                // force is true here, so analyze reads the photo despite its report.
                scheduled = analyze(jpeg, rot, thumb, mySeq, true, before);
            } catch (Throwable ignored) { }
            if (!scheduled) postRound(mySeq, null, null);
        });
    }

    /** Forgets a held photo. */
    private void clearHeld() {
        // heldRot is left as it is, because it is read only together with heldJpeg.
        blocked = false;
        heldJpeg = null;
        heldThumb = null;
        heldReport = null;
    }

    private void postRound(final int mySeq, final Page page, final Invoice.Result parsed) {
        handler.post(() -> applyRound(mySeq, page, parsed));
    }

    /** True once the activity is done or a newer round has started. */
    private boolean aborted(int mySeq) {
        // Read from the worker between steps, so a stale round stops early; done and seq are
        // volatile for that reason.
        return done || mySeq != seq;
    }

    /** Analyzes one photo on the worker thread. Returns false only when the photo
     *  could not be decoded; otherwise the round has been posted from here. */
    private boolean analyze(byte[] jpeg, int rot, RotMatch.Gray thumb,
            final int mySeq, boolean force, List<Page> before) {
        // Decodes the photo upright with its longest side at most MAX_PHOTO; null means it could
        // not be decoded and the caller posts an empty round.
        Bitmap full = ScanImage.decodeUpright(jpeg, MAX_PHOTO, rot, thumb);
        if (full == null) return false;

        Bitmap flat;
        try {
            // If reducing to 3000 pixels runs out of memory, the full-size bitmap is used instead.
            flat = ScanImage.limited(full, 3000);
        } catch (OutOfMemoryError e) {
            flat = full;
        }
        // limited may return the same bitmap, and full is recycled only when a separate copy was
        // made.
        if (flat != full) full.recycle();
        DocPrep.Prep prep = DocPrep.analyse(flat);
        // Reset for each photo, so a note from an earlier photo never shows on a later review.
        photoHint = null;
        if (prep.report != null) {
            // An unusable photo is held back so that 'Use anyway' can still read it.
            if (prep.report.unusable() && !force) {
                flat.recycle();
                final PhotoCheck.Report report = prep.report;
                this.heldJpeg = jpeg;
                this.heldRot = rot;
                this.heldThumb = thumb;
                handler.post(() -> applyBlocked(mySeq, report));
                // True because a round, the block, has already been posted.
                return true;
            }
            // A usable photo with problems is still read, and its note is shown on the review.
            photoHint = DocPrep.hintText(this, prep.report);
        }

        Bitmap straight = null;
        // Straightening needs the option turned on and a document outline found by DocPrep.
        if (cfg.straighten && prep.quad != null) {
            try {
                // A page aspect of 0f is passed when DocPrep found no page aspect.
                Straighten.Plan plan = Straighten.planA4(
                        prep.quad, prep.page != null ? prep.page.aspect : 0f, 3000);
                if (plan != null) straight = DocPrep.straighten(flat, plan);
            } catch (OutOfMemoryError | RuntimeException e) {
                straight = null; // the photo is read without straightening
            }
        }
        Bitmap source = straight != null ? straight : flat;
        // A small copy is shown frozen over the preview while the photo is read.
        try {
            Bitmap rep = ScanImage.limited(source, FROZEN_LONG);
            // limited returns its input when it is already small enough, so a copy is made: the
            // frozen bitmap belongs to the main thread, while source is recycled below.
            if (rep == source) rep = source.copy(Bitmap.Config.ARGB_8888, false);
            if (rep != null) postFrozen(rep, mySeq);
        } catch (OutOfMemoryError e) {
            // the photo is read without the frozen preview
        }
        String today = Receipt.todayIso();
        Page page = null;
        Invoice.Result res = null;
        try {
            Best best = new Best();
            // Reading starts at the turn that worked on the previous page.
            best.deg = extraRot;
            readTurns(source, best, today, mySeq);

            // A weak reading of the straightened photo is compared with the unstraightened one.
            if (straight != null && !aborted(mySeq)
                    && (best.lines == null || best.score < 3)) {
                Best alt = new Best();
                alt.deg = extraRot;
                readTurns(flat, alt, today, mySeq);
                if (alt.quality > best.quality) {
                    best = alt;
                    // makePage must then use the unstraightened bitmap, whose turns match the
                    // chosen reading.
                    source = flat;
                }
            }
            // No round is posted because a newer action owns the screen; the bitmaps are still
            // freed by the finally block.
            if (aborted(mySeq)) return true;

            // The first page needs a stronger reading than a later one.
            boolean first = before.isEmpty();
            if (best.lines != null
                    && (first ? best.score >= 3 : best.score >= 2 || best.words >= 8)) {
                // The turn is remembered only when a page is kept, so a failed photo does not
                // change where the next one starts.
                extraRot = best.deg;
                page = makePage(source, best, mySeq);
            }

            if (page != null) {
                ArrayList<Page> all = new ArrayList<>(before);
                all.add(page);
                // The new page is parsed together with the pages from before, and applyRound keeps
                // this result as the one for all pages.
                res = parseAll(all, today);
            }
        } finally {
            // Recycled here, after makePage has encoded the page JPEG and thumbnail.
            flat.recycle();
            if (straight != null) straight.recycle();
        }

        // A photo that gave no page shows no note about itself.
        if (page == null || res == null) photoHint = null;
        postRound(mySeq, page, res);
        return true;
    }

    /** Parses all the given pages together, with the codes read on each. */
    private Invoice.Result parseAll(List<Page> pages, String today) {
        // Each page keeps its own list of lines, while the codes of all pages are merged into one
        // list.
        ArrayList<List<OcrLine>> all = new ArrayList<>();
        ArrayList<String> codes = new ArrayList<>();
        for (Page page : pages) {
            all.add(page.lines);
            codes.addAll(page.codes);
        }
        // mem is loaded and taught on the worker, so it is read under memLock; it is passed as
        // null when learning is off or nothing has been loaded yet.
        synchronized (memLock) {
            return Invoice.parse(all, codes, today, cfg.learn ? mem : null);
        }
    }

    /**
     * Reads the photo at up to four quarter turns, starting at the last turn that
     * worked, and keeps the best reading in {@code best}. A text angle estimate
     * may suggest the next turn; otherwise the next untried turn is taken.
     */
    private void readTurns(Bitmap flat, Best best, String today, final int mySeq) {
        // Marks which of the turns 0, 90, 180 and 270 have been read, indexed by degrees / 90.
        boolean[] done = new boolean[4];
        int rot = extraRot;
        // The fallback order in which untried turns are taken.
        int[] try_ = ScanImage.turnOrder(rot);
        // At most four readings, and the loop stops at once when the round is aborted.
        for (int i = 0; i < 4 && !aborted(mySeq); i++) {
            done[rot / 90] = true;
            Bitmap flat2 = null;
            try {
                flat2 = ScanImage.turned(flat, rot);
                List<OcrLine> lines = ScanImage.recognize(ocr, flat2, 3000);
                // The text angle estimate suggests a further turn; a positive value is added to
                // the current one.
                int drift = TextAngle.turnToTry(TextAngle.estimate(lines));
                boolean accept = offer(best, lines, rot, today) && (drift <= 0 || best.score >= 6);
                // Stops as soon as a reading scores 6 or more.
                if (accept) return;

                if (drift > 0) {
                    // For example, a reading at 90 with a drift of 180 tries 270 next.
                    rot = (rot + drift) % 360;
                } else if (drift == 0 && best.words >= 30 && best.deg == rot) {
                    // Plenty of words at the best turn so far, with no drift suggested, are taken
                    // as good enough to stop.
                    return;
                } else {
                    // -1 makes the code below take the next untried turn in the fallback order.
                    rot = -1;
                }
            } catch (OutOfMemoryError e) {
                rot = -1;
            } catch (Exception e) {
                rot = -1;
            } finally {
                if (flat2 != null && flat2 != flat) flat2.recycle();
            }
            // A suggested turn that was already read is also replaced by the next untried one;
            // once all four are read, the search ends.
            if (rot < 0 || done[rot / 90]) {
                int next = -1;
                for (int r : try_) if (!done[r / 90]) { next = r; break; }
                if (next < 0) return;
                rot = next;
            }
        }
    }

    /** Offers one reading to {@code best}: ranked by parse score, then word count.
     *  Returns true when the reading alone scores high enough to stop. */
    private boolean offer(Best best, List<OcrLine> lines, int rot, String today) {
        ArrayList<List<OcrLine>> one = new ArrayList<>();
        one.add(lines);
        // Parsed alone, without codes or learned memory, so the choice of turn rests on the text
        // itself.
        Invoice.Result res = Invoice.parse(one, new ArrayList<>(), today, null);
        int words = 0;
        // Each line counts as at least one word, even when it has no words.
        for (OcrLine line : lines) words += Math.max(1, line.words.size());
        // The score dominates because words add at most 99: score 4 with 120 words gives 499,
        // which beats score 3 with 99 words at 399.
        int quality = res.score() * 100 + Math.min(words, 99);
        // On equal quality the earlier reading is kept.
        if (best.lines == null || quality > best.quality) {
            best.lines = lines;
            best.deg = rot;
            best.quality = quality;
            best.score = res.score();
            best.words = words;
        }
        return res.score() >= 6;
    }

    /** Turns the chosen reading into a page: the upright JPEG, the codes on it,
     *  the lines scaled to the JPEG, and a thumbnail. */
    private Page makePage(Bitmap flat, Best best, final int mySeq) {
        // turned may return flat itself, so it is recycled below only when it is a new bitmap.
        Bitmap straight = ScanImage.turned(flat, best.deg);
        try {
            Page page = new Page();
            // Barcodes are read on the full-size upright bitmap before it is reduced to the page
            // JPEG.
            page.codes = readCodes(straight, mySeq);
            int side = Math.max(straight.getWidth(), straight.getHeight());
            // For example, a side of 3000 gives 2400 / 3000 = 0.8, and the lines are scaled by
            // that much to match the JPEG.
            float scale = side > PAGE_LONG ? PAGE_LONG / (float) side : 1f;
            page.jpeg = DocPhoto.jpeg(straight, PAGE_LONG);
            // A failed encode gives a null page, and the round then ends as 'nothing read'.
            if (page.jpeg == null) return null;
            page.lines = scale < 1f ? OcrLine.scale(best.lines, scale) : best.lines;
            page.thumb = DocPhoto.thumb(page.jpeg, 160);
            float small = Invoice.smallTextHeight(best.lines);
            // Measured on the unscaled lines; a negative height means none was found, and under 14
            // marks the page as having small text.
            page.smallText = small >= 0f && small < 14f;
            return page;
        } finally {
            if (straight != flat) straight.recycle();
        }
    }

    /** Reads the barcodes on a page, without duplicates. */
    private List<String> readCodes(Bitmap flat, final int mySeq) {
        ArrayList<String> codes = new ArrayList<>();
        try {
            // The engine is created on first use and reused for later pages.
            if (engine == null) engine = new LabelEngine();
            for (LabelMath.Bar bar : engine.readBarcodes(flat, 2, new LabelEngine.Control() {
                // enough once a payment code (BCD or SPC) has been read
                @Override public boolean enough(List<LabelMath.Bar> bars) {
                    for (LabelMath.Bar bar : bars) {
                        if (bar.text.startsWith("BCD\n") || bar.text.startsWith("SPC\n"))
                            return true;
                    }
                    return false;
                }

                // Lets the engine stop early when its round has been overtaken.
                @Override public boolean aborted() {
                    return InvoiceActivity.this.aborted(mySeq);
                }
            })) {
                // Null, empty and repeated texts are skipped.
                if (bar.text != null && bar.text.length() > 0 && !codes.contains(bar.text))
                    codes.add(bar.text);
            }
        } catch (OutOfMemoryError | RuntimeException e) {
            // the page is kept without codes
        }
        return codes;
    }

    /**
     * Changed by each action that starts or abandons a round, and read on the worker through
     * aborted(); volatile so the worker sees every change.
     */
    private volatile int seq;

    /** Shows the frozen photo if its round is still current, else frees it. */
    private void postFrozen(final Bitmap frozen, final int mySeq) {
        handler.post(() -> {
            // A frozen preview from a stale round is freed instead of shown.
            if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY) {
                frozen.recycle();
                return;
            }
            stage.showFrozen(frozen);
        });
    }

    /** Applies the outcome of a reading round on the main thread. */
    private void applyRound(final int mySeq, final Page page, final Invoice.Result parsed) {
        if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY) {
            // A stale page is dropped, and its thumbnail recycled, since nothing else refers to
            // it.
            if (page != null && page.thumb != null) page.thumb.recycle();
            return;
        }
        if (page == null || parsed == null) {
            // Back to aiming; updateUi reports 'nothing read', with its own message when there are
            // no pages yet.
            nothingRead = true;
            state = AIMING;
            updateUi();
            return;
        }

        pages.add(page);
        // The new page is appended and selected.
        selected = pages.size() - 1;
        finishRead(parsed);
    }

    /** Shows the reading for review, or returns it at once when review is off
     *  and the reading is complete. */
    private void finishRead(Invoice.Result parsed) {
        // Values typed earlier survive adding a page, because they are put back over each new
        // parse.
        applyUserValues(parsed);
        result = parsed;
        // Taken after the typed values are put back, so a supplier typed before this page counts
        // as the one first read; teach compares against this value.
        origSupplier = parsed.get("supplier");
        state = REVIEW;

        if (cfg.beep) beep();
        if (cfg.vibrate) vibrate();

        // With review off, a complete reading is returned straight away. The card is not built
        // then, so edits is emptied of any earlier card.
        if (!cfg.review && parsed.finished()) {
            // finishWithResult applies the card only when edits is not empty.
            edits.clear();
            finishWithResult();
            return;
        }

        buildCard();
        updateUi();
    }

    /** Puts values typed by the user back over a new reading. */
    private void applyUserValues(Invoice.Result parsed) {
        for (Map.Entry<String, String> user : userValues.entrySet()) {
            // Payment fields go through putPay and all others through put, with the same flag and
            // an empty note.
            if (isPay(user.getKey())) parsed.putPay(user.getKey(), user.getValue(), true, "");
            else parsed.put(user.getKey(), user.getValue(), true, "");
        }
    }

    /** Keeps what the user typed into changed fields before the card is rebuilt. */
    private void captureUserValues() {
        // Only fields changed by hand are kept; a field emptied by hand is removed, so the parsed
        // value returns on the next reading.
        for (String field : userChanged) {
            EditText et = edits.get(field);
            if (et == null) continue;
            String value = clean(field, et.getText().toString());
            if (value.length() > 0) userValues.put(field, value);
            else userValues.remove(field);
        }
    }

    // -------- the pages strip --------

    /** Fields the user edited by hand. */
    private final HashSet<String> userChanged = new HashSet<>();

    /** Goes back to aiming to photograph another page. */
    private void addPage() {
        if (done) return;
        // The increment makes any running round stale.
        seq++; // a reading still under way is dropped
        // The card only exists in review, so only then is there typed text to keep.
        if (state == REVIEW) captureUserValues();
        nothingRead = false;
        clearHeld();
        state = AIMING;
        updateUi();
    }

    /** Returns from aiming to the review of the pages already read. */
    private void backToReview() {
        // Needs a result to go back to.
        if (done || result == null) return;
        // Drops any round started from aiming.
        seq++;
        clearHeld();
        nothingRead = false;
        state = REVIEW;
        // Typed values are put into the result again before the card is rebuilt from it.
        applyUserValues(result);
        buildCard();
        updateUi();
    }

    /** Drops all pages and fields and starts again. */
    private void startOver() {
        if (done) return;
        // The increment makes any running round stale.
        seq++; // a reading still under way is dropped
        clearHeld();
        result = null;
        origSupplier = "";
        // Thumbnails are freed before the pages are dropped.
        for (Page page : pages) if (page.thumb != null) page.thumb.recycle();
        pages.clear();
        selected = 0;
        edits.clear();
        notes.clear();
        flagged.clear();
        userValues.clear();
        vatEdited = false;
        pending.clear();
        pickedValue.clear();
        userChanged.clear();
        pickButtons.clear();
        freePick();
        nothingRead = false;
        state = AIMING;
        updateUi();
    }

    private void removeSelectedPage() {
        // Works only in review with at least one page.
        if (done || state != REVIEW || pages.isEmpty()) return;
        // Removing the only page is the same as starting over.
        if (pages.size() == 1) { startOver(); return; }
        // Typed values are saved first, because the card is rebuilt after the reparse.
        captureUserValues();
        // The index is clamped in case selected is past the end.
        Page page = pages.remove(Math.min(selected, pages.size() - 1));
        if (page.thumb != null) page.thumb.recycle();
        selected = Math.max(0, Math.min(selected, pages.size() - 1));
        // The picker bitmap may belong to the page just removed.
        freePick();
        // The remaining pages are parsed again on the worker.
        state = BUSY;
        final int mySeq = ++seq;
        // A snapshot for the worker, as in takePhoto.
        final ArrayList<Page> snap = new ArrayList<>(pages);
        updateUi();
        worker.execute(() -> {
            Invoice.Result fr = null;
            // A failed parse leaves result null.
            try { fr = parseAll(snap, Receipt.todayIso()); } catch (RuntimeException ignored) { }
            final Invoice.Result result = fr;
            handler.post(() -> {
                if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY)
                    return;
                // After a failed parse the card is rebuilt from the previous result.
                if (result == null) { state = REVIEW; buildCard(); updateUi(); return; }
                InvoiceActivity.this.result = result;
                applyUserValues(result);
                state = REVIEW;
                buildCard();
                updateUi();
            });
        });
    }

    /**
     * True while a photo is held back for 'Use anyway'; updateUi and the live hint listener both
     * check it.
     */
    private boolean blocked;

    // -------- the parsed fields card --------

    /** Field -> its EditText, in card order. */
    private final LinkedHashMap<String, EditText> edits = new LinkedHashMap<>();
    /**
     * The note line under each field, shown when the field needs checking.
     */
    private final HashMap<String, TextView> notes = new HashMap<>();
    /**
     * Fields drawn as uncertain. edited() adds a payment field that fails its check and removes
     * any field that passes, so hand-editing a non-payment field clears its flag.
     */
    private final HashSet<String> flagged = new HashSet<>();
    /** Values typed by the user, kept over a new reading. */
    private final HashMap<String, String> userValues = new HashMap<>();

    /** True once the VAT field was edited: the VAT rates are then dropped. */
    private boolean vatEdited;

    /**
     * All per-card maps and the VAT flag are reset, so they always describe the rows now on
     * screen.
     */
    private void buildCard() {
        fieldsBox.removeAllViews();
        edits.clear();
        notes.clear();
        flagged.clear();
        vatEdited = false;
        pickButtons.clear();
        building = true;
        for (String field : Invoice.EDITABLE) {
            boolean always = false;
            for (String key : ALWAYS) if (key.equals(field)) always = true;
            String value = result != null ? result.get(field) : "";
            // A field from ALWAYS is shown even when empty; any other editable field only when it
            // has a value. A field is drawn weak when the result has it but does not mark it ok.
            if (always || value.length() != 0)
                addEditRow(field, value, result != null && result.has(field) && !result.ok(field), false);
        }
        for (String field : PAY_ROWS) {
            String value = result == null ? "" : result.get(field);
            // Payment rows appear only when the result has a value for them.
            if (value.length() != 0)
                addEditRow(field, value, result != null && result.has(field) && !result.ok(field), true);
        }
        building = false;

        buildPageStrip();
    }

    static String caption(Context ctx, String field) {
        // A field without its own caption falls back to its key.
        if (field.equals("supplier")) return ctx.getString(R.string.invoice_f_supplier);
        if (field.equals("supplier_org_number")) return ctx.getString(R.string.invoice_f_org);
        if (field.equals("supplier_vat_number")) return ctx.getString(R.string.invoice_f_vat_no);
        if (field.equals("invoice_number")) return ctx.getString(R.string.invoice_f_number);
        if (field.equals("invoice_date")) return ctx.getString(R.string.invoice_f_date);
        if (field.equals("due_date")) return ctx.getString(R.string.invoice_f_due);
        if (field.equals("customer_number")) return ctx.getString(R.string.invoice_f_customer);
        if (field.equals("order_number")) return ctx.getString(R.string.invoice_f_order);
        if (field.equals("reference")) return ctx.getString(R.string.invoice_f_reference);
        if (field.equals("net")) return ctx.getString(R.string.invoice_f_net);
        if (field.equals("vat")) return ctx.getString(R.string.invoice_f_vat);
        if (field.equals("total")) return ctx.getString(R.string.invoice_f_total);
        if (field.equals("rounding")) return ctx.getString(R.string.invoice_f_rounding);
        if (field.equals("currency")) return ctx.getString(R.string.invoice_f_currency);
        if (field.equals("bankgiro")) return ctx.getString(R.string.invoice_f_bankgiro);
        if (field.equals("plusgiro")) return ctx.getString(R.string.invoice_f_plusgiro);
        if (field.equals("ocr")) return ctx.getString(R.string.invoice_f_ocr);
        if (field.equals("iban")) return ctx.getString(R.string.invoice_f_iban);
        if (field.equals("bic")) return ctx.getString(R.string.invoice_f_bic);
        if (field.equals("swish")) return ctx.getString(R.string.invoice_f_swish);
        return field;
    }

    private static boolean isPay(String field) {
        for (String pay : PAY_ROWS) if (pay.equals(field)) return true;
        return false;
    }

    private void addEditRow(final String field, String value, boolean weak, boolean pay) {
        int dim = ContextCompat.getColor(this, R.color.paper_dim);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        TextView label = new TextView(this);
        label.setText(caption(this, field));
        label.setTextColor(dim);
        label.setTextSize(14);
        // The label column is 88 dp wide, and the note below uses the same left margin to line up
        // with the field.
        line.addView(label, new LinearLayout.LayoutParams(Ui.dp(this, 88), ViewGroup.LayoutParams.WRAP_CONTENT));

        EditText edit = new EditText(this);
        edit.setSingleLine(true);
        edit.setTextSize(16);
        edit.setTextColor(ContextCompat.getColor(this, R.color.paper));
        edit.setHintTextColor(dim);
        edit.setHint(R.string.invoice_not_found);
        edit.setBackgroundResource(weak ? R.drawable.bg_field_uncertain : R.drawable.bg_field);
        edit.setPadding(Ui.dp(this, 10), Ui.dp(this, 8), Ui.dp(this, 10), Ui.dp(this, 8));
        edit.setText(value);
        // kind 1 is a date, 0 an amount; payment lines are typed as text
        int kind = pay ? InvoiceLearn.ID : InvoiceLearn.kind(field);
        if (kind == InvoiceLearn.DATE) {
            edit.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        } else if (kind == InvoiceLearn.AMOUNT) {
            edit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                    | InputType.TYPE_NUMBER_FLAG_SIGNED);
        } else if (field.equals("currency") || field.equals("iban") || field.equals("bic")) {
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            edit.setInputType(InputType.TYPE_CLASS_TEXT);
        }
        edit.setSingleLine(true);
        line.addView(edit, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // A button to pick the value on the photo, for all but the payment lines.
        if (!pay && !pages.isEmpty()) {
            TextView btn = new TextView(this);
            btn.setGravity(Gravity.CENTER);
            btn.setTextSize(13);
            btn.setTypeface(null, android.graphics.Typeface.BOLD);
            btn.setTextColor(ContextCompat.getColor(this, R.color.paper));
            btn.setMinHeight(Ui.dp(this, 40));
            btn.setPadding(Ui.dp(this, 10), Ui.dp(this, 4), Ui.dp(this, 10), Ui.dp(this, 4));
            btn.setClickable(true);
            btn.setContentDescription(getString(R.string.pick_for, caption(this, field)));
            btn.setOnClickListener(v -> openPicker(field));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pp.leftMargin = Ui.dp(this, 6);
            line.addView(btn, pp);
            pickButtons.put(field, btn);
        }

        row.addView(line, new LinearLayout.LayoutParams(-1, -2));

        TextView note = new TextView(this);
        String why = result == null ? null : result.notes.get(field);
        // Shows the parser's reason when it gave one, and otherwise a generic request to check the
        // field.
        note.setText(why == null || why.length() == 0
                ? getString(R.string.invoice_check) : getString(R.string.invoice_check_why, why));
        note.setTextColor(ContextCompat.getColor(this, R.color.clay));
        note.setTextSize(12);
        note.setVisibility(weak ? View.VISIBLE : View.GONE);
        LinearLayout.LayoutParams np = new LinearLayout.LayoutParams(-2, -2);
        np.leftMargin = Ui.dp(this, 88);
        row.addView(note, np);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = Ui.dp(this, 6);
        fieldsBox.addView(row, lp);

        edits.put(field, edit);
        notes.put(field, note);
        if (weak) flagged.add(field);
        // Pick buttons stand out when their field is flagged or empty.
        stylePick(field);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(Editable s) {
                // Skipped while building, so only changes made after the card is shown count as
                // edits.
                if (!building) edited(field);
            }
        });
    }

    // -------- the pages strip --------

    private void buildPageStrip() {
        pageStrip.removeAllViews();
        // With no pages the strip is left empty.
        if (pages.isEmpty()) return;
        for (int i = 0; i < pages.size(); i++) {
            final int idx = i;
            final ImageView thumb = new ImageView(this);
            thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Recycled thumbnails are not drawn.
            if (pages.get(i).thumb != null && !pages.get(i).thumb.isRecycled()) {
                thumb.setImageBitmap(pages.get(i).thumb);
            }
            GradientDrawable frame = new GradientDrawable();
            frame.setColor(ContextCompat.getColor(this, R.color.ink));
            // The selected page gets a thicker forest-coloured frame.
            frame.setStroke(Ui.dp(this, idx == selected ? 3 : 1),
                    ContextCompat.getColor(this, idx == selected ? R.color.forest : R.color.paper_dim));
            thumb.setBackground(frame);
            thumb.setPadding(Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2), Ui.dp(this, 2));
            thumb.setContentDescription(getString(R.string.invoice_page_of, idx + 1, pages.size()));
            thumb.setClickable(true);
            thumb.setOnClickListener(v -> {
                // Selecting a page only redraws the strip; the picker opens the selected page the
                // next time it is used.
                selected = idx;
                buildPageStrip();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Ui.dp(this, 52), Ui.dp(this, 72));
            lp.rightMargin = Ui.dp(this, 6);
            pageStrip.addView(thumb, lp);
        }
        tvPageInfo.setText(getString(R.string.invoice_page_of, selected + 1, pages.size())
                + "  -  " + getString(R.string.invoice_pick_page));
    }

    // -------- review status --------

    private void refreshStatus() {
        if (state != REVIEW) return;
        boolean missing = false;
        // Supplier, invoice number and total are required. If any is blank the status says
        // something is missing, else any flagged field asks for a check, else it is done.
        for (String f : new String[]{"supplier", "invoice_number", "total"}) {
            EditText et = edits.get(f);
            if (et == null || et.getText().toString().trim().length() == 0) missing = true;
        }
        tvStatus.setText(missing ? R.string.receipt_some_missing
                : (!flagged.isEmpty() ? R.string.receipt_please_check : R.string.id_done));
    }

    private void edited(String field) {
        // Once VAT is edited by hand, applyCard drops the VAT rates.
        if (field.equals("vat")) vatEdited = true;
        // Counted as changed by hand, so captureUserValues keeps the value and it is not reported
        // as learned.
        userChanged.add(field);
        EditText et = edits.get(field);
        // A picked value changed by hand no longer backs the rule learned from the pick.
        String picked = pickedValue.get(field);
        if (picked != null && et != null
                && !clean(field, et.getText().toString()).equals(clean(field, picked))) {
            pickedValue.remove(field);
            pending.remove(field);
        }
        // Compared in cleaned form, so spacing or case differences do not count as a change.
        String value = et == null ? "" : clean(field, et.getText().toString());
        String fail = null;
        // Only payment fields have a check here; any other field passes.
        if (isPay(field)) fail = payProblem(field, value);

        TextView note = notes.get(field);
        if (fail != null) {
            flagged.add(field);
            if (et != null) et.setBackgroundResource(R.drawable.bg_field_uncertain);
            if (note != null) {
                note.setText(getString(R.string.invoice_check_why, fail));
                note.setVisibility(View.VISIBLE);
            }
        } else {
            // The plain background is restored only when the field had been flagged.
            if (flagged.remove(field) && et != null)
                et.setBackgroundResource(R.drawable.bg_field);
            if (note != null) {
                note.setVisibility(View.GONE);
                note.setText(R.string.invoice_check);
            }
        }
        stylePick(field);
        refreshStatus();
    }

    /** Checks a payment value's check digit; returns the problem or null. */
    private static String payProblem(String field, String value) {
        // An empty value gives no problem.
        if (value.length() == 0) return null;
        String digits = PayCheck.digits(value);
        if (field.equals("bankgiro") && !PayCheck.bankgiro(digits))
            return "the check digit of this Bankgiro number does not match";
        if (field.equals("plusgiro") && !PayCheck.plusgiro(digits))
            return "the check digit of this Plusgiro number does not match";
        // only an all-digit reference is checked
        if (field.equals("ocr") && digits.length() == value.replace(" ", "").length()
                && !PayCheck.ocr(digits))
            return "the check digit of this reference does not match";
        if (field.equals("iban") && !PayCheck.iban(value))
            return "this IBAN does not pass its check";
        return null;
    }

    // -------- picking a field off a photo --------

    private final HashMap<String, TextView> pickButtons = new HashMap<>();
    /** Rules derived from picks, taught only when the result is used. */
    private final HashMap<String, ReceiptMemory.Rule> pending = new HashMap<>();
    /** The value each pending rule was picked with. */
    private final HashMap<String, String> pickedValue = new HashMap<>();

    /** Guards the learned memory. */
    private final Object memLock = new Object();

    private void stylePick(String field) {
        TextView btn = pickButtons.get(field);
        EditText et = edits.get(field);
        if (btn == null || et == null) return;
        // The button calls for a pick when the field is flagged or empty.
        boolean want = flagged.contains(field) || et.getText().toString().trim().length() == 0;
        btn.setText(want ? R.string.pick_on_photo : R.string.pick_short);
        btn.setBackgroundResource(want ? R.drawable.btn_pick_strong : R.drawable.btn_pick);
        btn.setTextColor(ContextCompat.getColor(this, want ? R.color.clay : R.color.forest));
    }

    /** The photo and lines shown in the picker. */
    private Bitmap pickBmp;
    private List<OcrLine> pickLines;

    private void freePick() {
        // Frees the decoded picker page; the picker holds only pickBmp and pickLines.
        if (pickBmp != null) {
            pickBmp.recycle();
            pickBmp = null;
        }
        pickLines = null;
    }

    /** Decodes the selected page for the picker and scales its lines to match. */
    private boolean loadPick() {
        if (selected < 0 || selected >= pages.size()) return false;
        Page page = pages.get(selected);
        freePick();
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // Reads only the image size, to choose the sample step.
            BitmapFactory.decodeByteArray(page.jpeg, 0, page.jpeg.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return false;
            int step = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / (step * 2) >= PICK_LONG) step *= 2;

            BitmapFactory.Options dec = new BitmapFactory.Options();
            dec.inSampleSize = step;
            dec.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeByteArray(page.jpeg, 0, page.jpeg.length, dec);
            if (bmp == null) return false;
            // Scales the page lines by the real decoded width, so they match pickBmp.
            float scale = bmp.getWidth() / (float) bounds.outWidth;
            pickBmp = bmp;
            pickLines = OcrLine.scale(page.lines, scale);
            return true;
        } catch (OutOfMemoryError e) {
            freePick();
            return false;
        } catch (RuntimeException e) {
            freePick();
            return false;
        }
    }

    /** Opens the picker over the selected page for this field. */
    private void openPicker(final String field) {
        if (done || pages.isEmpty()) return;
        if (overlay != null && overlay.isOpen()) return;
        if (!loadPick()) {
            Toast.makeText(this, R.string.pick_no_text, Toast.LENGTH_LONG).show();
            return;
        }
        String title = getString(R.string.pick_title_for, caption(this, field));
        int mode = InvoiceLearn.pickMode(field);
        // Dates and times get the date hint, text fields the text hint, and all others the number
        // hint.
        int hint = mode == PickLogic.MODE_DATE || mode == PickLogic.MODE_TIME
                ? R.string.pick_hint_date
                : (mode == PickLogic.MODE_TEXT ? R.string.pick_hint_text : R.string.pick_hint_number);
        overlay = PickOverlay.show(this, pickBmp, ReceiptLearn.items(pickLines), mode,
                title,
                getString(hint),
                new PickOverlay.Callback() {
            @Override public String onUse(String text, float[] box, int[] wordIndices) {
                // Returning null from here always tells the picker there is no message.
                return usePicked(field, text, box);
            }
            @Override public void onRetake() {
                // Asking for another photo from the picker goes back to aiming to add a page.
                addPage();
            }
            // Suggests a fixed date or amount for the picked text.
            @Override public OcrFix.Fix suggest(String text) {
                String today = Receipt.todayIso();
                int kind = InvoiceLearn.kind(field);
                if (kind == InvoiceLearn.DATE) {
                    // A value that already normalizes is offered as it is, before OcrFix tries to
                    // repair the date.
                    String ok = InvoiceLearn.normalizePick(field, text, today);
                    if (ok != null) return new OcrFix.Fix(ok, false, 0);
                    return OcrFix.date(text, today, true);
                }
                // No fix is offered for rounding, for negative text, or for fields that are not
                // amounts.
                if (kind != InvoiceLearn.AMOUNT || field.equals("rounding")
                        || text.trim().startsWith("-")) return null;
                return OcrFix.amount(text, today);
            }
            @Override public void onCancel() { }
        });
    }

    /**
     * Puts a picked value into its field. A value that does not fit the field is
     * put in as read and flagged; a fitting one may give a rule to learn.
     */
    private String usePicked(String key, String text, float[] box) {
        EditText edit = edits.get(key);
        if (edit == null || done) return null;
        String value = InvoiceLearn.normalizePick(key, text, Receipt.todayIso());
        if (value == null) {
            // The raw pick is still put in but flagged, with a note for its kind, and the text is
            // selected so it can be retyped.
            String raw = text == null ? "" : text.trim();
            // A pick that does not fit leaves no rule behind.
            pending.remove(key);
            pickedValue.remove(key);
            edit.setText(raw);
            int kind = InvoiceLearn.kind(key);
            flagged.add(key);
            edit.setBackgroundResource(R.drawable.bg_field_uncertain);
            TextView note = notes.get(key);
            if (note != null) {
                note.setText(kind == InvoiceLearn.DATE ? R.string.pick_bad_date
                        : (kind == InvoiceLearn.AMOUNT ? R.string.pick_bad_amount
                        : R.string.pick_bad_text));
                note.setVisibility(View.VISIBLE);
            }
            stylePick(key);
            refreshStatus();
            editField(edit, true);
            return null;
        }
        // A new pick replaces the previous rule for this field. A rule is kept only with learning
        // on, a box, and picker lines.
        pending.remove(key);
        pickedValue.remove(key);
        if (cfg.learn && box != null && pickLines != null) {
            // The box is in the picker bitmap's coordinates, the same as pickLines.
            ReceiptMemory.Rule rule = InvoiceLearn.derive(key, pickLines, box[0], box[1],
                    box[2], box[3], Receipt.todayIso());
            if (rule != null) {
                pending.put(key, rule);
                // Stored before setText, so the text watcher's call to edited() sees a matching
                // value and keeps the rule.
                pickedValue.put(key, value);
            }
        }
        edit.setText(value);
        edit.setSelection(edit.getText().length());
        // Runs even if the text did not change, so the flag, the note and the status are updated.
        edited(key);
        editField(edit, false);
        return null;
    }

    /** Focuses the field and shows the keyboard, shortly after the picker closes. */
    private void editField(final EditText et, final boolean selectAll) {
        // Delayed by 200 ms so focus and the keyboard arrive once the picker is closed.
        et.postDelayed(() -> {
            if (done || isFinishing()) return;
            et.requestFocus();
            if (selectAll) et.selectAll();
            else et.setSelection(et.getText().length());
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        }, 200);
    }

    // -------- screen --------

    private String itemsInfo() {
        if (result == null || result.items.isEmpty()) return "";
        int n = result.items.size();
        // A match value of 1 says the item lines add up, 0 that they do not, and any other value
        // gives the plain count of lines.
        return getString(result.itemsSumMatches == 1 ? R.string.invoice_lines_ok
                : result.itemsSumMatches == 0 ? R.string.invoice_lines_off : R.string.invoice_lines_n, n);
    }

    private void updateUi() {
        boolean card = state == REVIEW;
        boolean aiming = state == AIMING;

        // The stage shows the live view while aiming and the busy state while a photo is read.
        stage.setState(state == AIMING, state == BUSY);

        if (card) {
            refreshStatus();
            StringBuilder hint = new StringBuilder(getString(R.string.invoice_review));
            String info = itemsInfo();
            if (info.length() > 0) hint.append('\n').append(info);
            String note = photoHint;
            if (note != null) hint.append('\n').append(note);
            boolean small = false;
            for (Page page : pages) small |= page.smallText;
            String said = getString(R.string.invoice_small_text);
            // The small-text note is left out when the photo note already is that same text.
            if (small && !(note != null && note.equals(said)))
                hint.append('\n').append(said);
            tvHint.setText(hint.toString());
        } else if (blocked && heldReport != null) {
            tvStatus.setText(DocPrep.unusableText(this, heldReport));
            tvHint.setText(R.string.invoice_hint);
        } else if (state == BUSY) {
            tvStatus.setText(R.string.invoice_reading);
            tvHint.setText(R.string.invoice_hint);
        } else {
            tvStatus.setText(nothingRead ? (pages.isEmpty() ? R.string.invoice_nothing_read : R.string.nothing_read) : R.string.tap_photo);
            showAimHint();
        }

        // The card rows are removed outside review; edits keeps its entries until the card is
        // built again.
        if (!card) fieldsBox.removeAllViews();
        fieldsScroll.setVisibility(card ? View.VISIBLE : View.GONE);
        pageBar.setVisibility(card && !pages.isEmpty() ? View.VISIBLE : View.GONE);

        // The buttons row outside review is shown only for a held-back photo.
        boolean act = blocked && aiming;
        buttonsRow.setVisibility(card || act ? View.VISIBLE : View.GONE);
        btnStartOver.setVisibility(card ? View.VISIBLE : View.GONE);

        btnAction.setText(act ? R.string.use_anyway : R.string.review_use);
        btnAction.setTextSize(act ? 16 : 20);
        btnAgain.setText(act && heldReport != null && heldReport.has(PhotoCheck.DARK)
                ? R.string.torch : (act ? R.string.take_another : R.string.invoice_add_page));

        if (card) limitScrollHeight();
    }

    /** Limits the fields scroll to its content, within the room the screen leaves. */
    private void limitScrollHeight() {
        // The width is that of the preview less 24 dp on each side, and at least 1.
        int insideWidth = Math.max(1, previewView.getWidth() - Ui.dp(this, 24) * 2);
        fieldsBox.measure(
                View.MeasureSpec.makeMeasureSpec(insideWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int room = chrome.getHeight() - chrome.getPaddingTop() - chrome.getPaddingBottom()
                - Ui.dp(this, 310);
        // Room is the chrome's inner height less 310 dp, kept between 96 dp and 240 dp; at density
        // 1, an inner height of 500 gives 190, so 300 pixels of fields scroll within 190.
        int maxHeight = Math.min(Ui.dp(this, 240), Math.max(Ui.dp(this, 96), room));
        int height = Math.min(fieldsBox.getMeasuredHeight(), maxHeight);
        ViewGroup.LayoutParams lp = fieldsScroll.getLayoutParams();
        // The layout is set only on a change, so the layout listener that calls this again settles
        // instead of relayouting each time.
        if (lp.height != height) {
            lp.height = height;
            fieldsScroll.setLayoutParams(lp);
        }
    }

    // -------- beep, vibrate, cancel --------

    private void beep() {
        try {
            // Created on first use; any failure to play is ignored.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) { }
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // Android O and later take a VibrationEffect; older versions take the duration in
            // milliseconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(40);
        } catch (Exception ignored) { }
    }

    private void cancel() {
        // Guarded by done, so repeated calls, or a call after the result is sent, do nothing.
        if (done) return;
        done = true;
        // Pending rounds and status restores are dropped.
        handler.removeCallbacksAndMessages(null);
        setResult(RESULT_CANCELED);
        finish();
    }

    // -------- result --------

    /** Normalizes a typed value for its field; falls back to the trimmed text. */
    private static String clean(String field, String raw) {
        // For example, "  sek " for currency becomes "SEK". The amount and date normalizers give
        // null when they cannot fix the text, and the trimmed text is then kept.
        String value = raw == null ? "" : raw.trim();
        if (value.length() == 0) return "";
        int kind = isPay(field) ? InvoiceLearn.ID : InvoiceLearn.kind(field);
        String fix = null;
        if (kind == InvoiceLearn.AMOUNT) fix = ReceiptText.normalizeAmountInput(value);
        else if (kind == InvoiceLearn.DATE)
            fix = ReceiptText.normalizeDateInput(value, Receipt.todayIso());
        else if (field.equals("currency") || field.equals("bic")) fix = value.toUpperCase(Locale.ROOT).replace(" ", "");
        else if (field.equals("iban")) fix = PayCheck.normAlnum(value);
        return fix != null ? fix : value;
    }

    /** Writes the card's values back into the result. */
    private void applyCard() {
        for (Map.Entry<String, EditText> entry : edits.entrySet()) {
            String field = entry.getKey();
            String value = clean(field, entry.getValue().getText().toString());
            boolean pay = isPay(field);
            // An emptied field is removed from the result.
            if (value.length() == 0) { if (result.has(field)) result.remove(field); continue; }

            // A flagged field left unchanged keeps its note; otherwise a payment
            // value gets its check-digit problem.
            String why = flagged.contains(field) && value.equals(result.get(field))
                    ? result.notes.get(field) : null;
            if (flagged.contains(field) && why == null)
                why = pay ? payProblem(field, value) : null;
            // A field still flagged is stored as not ok, with its reason.
            if (pay) result.putPay(field, value, !flagged.contains(field), why);
            else result.put(field, value, !flagged.contains(field), why);
        }
        if (vatEdited) result.remove("vat_rates");
    }

    private volatile boolean done;

    private void finishWithResult() {
        if (done || result == null) return;
        // Set first, so every other action and every running round stops from here on.
        done = true;
        handler.removeCallbacksAndMessages(null);
        // The card is empty when the result is returned without review, and the parsed values are
        // then kept as they are.
        boolean edit = !edits.isEmpty();
        if (edit) applyCard();

        Invoice.Result r = result;
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        // These six keys always come first and in this order, even when their values are empty.
        add(keys, values, "supplier", r.get("supplier"));
        add(keys, values, "invoice_number", r.get("invoice_number"));
        add(keys, values, "invoice_date", r.get("invoice_date"));
        add(keys, values, "due_date", r.get("due_date"));
        add(keys, values, "total", r.get("total"));
        add(keys, values, "payment_reference", Invoice.wedgeReference(r));
        for (String field : Invoice.FIELDS) {
            if (field.equals("supplier") || field.equals("invoice_number") || field.equals("invoice_date")
                    || field.equals("due_date") || field.equals("total")) continue;
            // The remaining fields are added only when they have a value, except currency, which
            // is always added.
            if (r.get(field).length() > 0 || field.equals("currency")) add(keys, values, field, r.get(field));
        }
        for (String field : Invoice.PAY_FIELDS) {
            String value = r.payment.get(field);
            if (value == null || value.length() == 0 || field.equals("qr")) continue;
            // Payment reference and amount get a "pay_" prefix; the QR payload is not sent as a
            // field.
            String key = field.equals("reference") ? "pay_reference"
                    : (field.equals("amount") ? "pay_amount" : field);
            add(keys, values, key, value);
        }

        String fields = r.toJson();
        String items = r.itemsJson();
        Intent reply = Output.buildLabelResult("invoice", r.get("invoice_number"), "INVOICE", keys, values);
        reply.putExtra("fields", fields);
        reply.putExtra("items", items);
        reply.putExtra("pages", pages.size());
        reply.putExtra("items_sum_matches", r.itemsSumMatches);

        StringBuilder uncertain = new StringBuilder();
        for (String field : Invoice.FIELDS) {
            if (r.has(field) && !r.ok(field)) {
                if (uncertain.length() > 0) uncertain.append(',');
                uncertain.append(field);
            }
        }
        // payment lines and references are not among Invoice.FIELDS
        for (String field : r.uncertain()) {
            if ((isPay(field) || field.equals("creditor_reference") || field.equals("reference"))
                    && uncertain.indexOf(field) < 0) {
                if (uncertain.length() > 0) uncertain.append(',');
                uncertain.append(field);
            }
        }
        reply.putExtra("uncertain", uncertain.toString());

        StringBuilder learned = new StringBuilder();
        for (String field : r.learned) {
            // a field the user changed by hand is not reported as learned
            if (userChanged.contains(field)) continue;
            if (learned.length() > 0) learned.append(',');
            learned.append(field);
        }
        reply.putExtra("learned", learned.toString());

        // Teaching needs a card that was built and learning turned on.
        if (edit && cfg.learn) teach(r);

        final ArrayList<byte[]> jpegs = new ArrayList<>();
        for (Page page : pages) jpegs.add(page.jpeg);
        // The first page is the one returned as the photo.
        final byte[] mainJpeg = jpegs.isEmpty() ? null : jpegs.get(0);
        if (cfg.saveInvoicePdf && !jpegs.isEmpty()) {
            final String base = invoiceFileBase(r);
            final Context app = getApplicationContext();
            // the PDF is written off the main thread
            new Thread(() -> {
                InvoiceAlbum.Saved saved = InvoiceAlbum.save(app, jpegs, base);
                // completeResult is posted back to the main thread with surface true, so a failed
                // save is reported.
                handler.post(() -> completeResult(reply, keys, values,
                        fields, items, mainJpeg, saved, true));
            }, "invoice-save").start();
            // The activity stays open until the save thread posts back; done already blocks any
            // other action meanwhile.
            return;
        }
        completeResult(reply, keys, values, fields, items, mainJpeg, null, false);
    }

    private static void add(List<String> keys, List<String> values, String key, String value) {
        keys.add(key);
        // Null becomes "", so keys and values stay the same length.
        values.add(value == null ? "" : value);
    }

    /** The file name base for the saved invoice. */
    static String invoiceFileBase(Invoice.Result r) {
        String name = ReceiptFileName.clean(r.get("supplier"), 24);
        String number = ReceiptFileName.clean(r.get("invoice_number"), 14);
        // For example, supplier "X" and number "123" give "X 123"; when both are empty the title
        // is "Invoice".
        String title = (name + (number.length() > 0 ? " " + number : "")).trim();
        if (title.length() == 0) title = "Invoice";
        return ReceiptFileName.base(title, r.get("invoice_date"), r.get("total"),
                r.get("currency"), Receipt.todayIso());
    }

    /**
     * Teaches the learned memory the rules from picks whose value was kept, and
     * the supplier when it was changed. Runs on the worker.
     */
    private void teach(Invoice.Result r) {
        // The rules and the supplier check are worked out on the calling thread; only loading,
        // teaching and saving go to the worker.
        LinkedHashMap<String, ReceiptMemory.Rule> all = new LinkedHashMap<>();
        for (Map.Entry<String, ReceiptMemory.Rule> entry : pending.entrySet()) {
            String picked = pickedValue.get(entry.getKey());
            // A pick's rule is taught only when its cleaned value is still the final one in the
            // result.
            if (picked != null && clean(entry.getKey(), picked).equals(r.get(entry.getKey())))
                all.put(entry.getKey(), entry.getValue());
        }
        String supplier = r.get("supplier");
        boolean sameSupplier = supplier.equals(origSupplier);
        if (all.isEmpty() && sameSupplier) return; // nothing new to store
        final String vatNo = r.get("supplier_vat_number");
        final String org = r.get("supplier_org_number");
        try {
            // The worker may already be shut down; the rejected task is then ignored and nothing
            // is taught.
            worker.execute(() -> {
                String json;
                synchronized (memLock) {
                    // The memory is loaded here if no earlier load has set it.
                    if (mem == null) mem = learnStore.load();
                    mem.teach(vatNo, org, supplier, all, System.currentTimeMillis());
                    json = mem.toJson();
                }
                // Saved outside the lock, from the JSON copy taken inside it.
                learnStore.save(json);
            });
        } catch (RuntimeException ignored) {
        }
    }

    /** Adds the saved PDF and photo to the result, sets it and closes. */
    private void completeResult(Intent reply, ArrayList<String> keys, ArrayList<String> values,
            String fields, String items, byte[] mainJpeg,
            InvoiceAlbum.Saved saved, boolean surface) {
        // Nothing is set once the activity has been destroyed.
        if (isDestroyed()) return;

        Context app = getApplicationContext();
        String photoUri = null;
        String pdfUri = null;
        ClipData clip = null;
        if (saved != null) {
            pdfUri = saved.uri.toString();
            reply.putExtra("saved_pdf_uri", pdfUri);
            reply.putExtra("saved_pdf_name", saved.name);
            reply.putExtra("pdf_uri", pdfUri);
            // The PDF URI goes in the clip data so that the read permission below covers it.
            clip = ClipData.newRawUri("pdf", saved.uri);
            Toast.makeText(app,
                    getString(R.string.invoice_pdf_saved, saved.name),
                    Toast.LENGTH_LONG).show();
        } else if (surface) {
            Toast.makeText(app, R.string.invoice_pdf_failed, Toast.LENGTH_LONG).show();
        }

        if (cfg.photo && mainJpeg != null) {
            File file = DocPhoto.save(app, mainJpeg);
            Uri uri = file == null ? null : DocPhoto.uriFor(app, file);
            if (uri != null) {
                photoUri = uri.toString();
                reply.putExtra("photo_uri", photoUri);
                // The photo URI is added to the same clip data, or starts it when there is no PDF.
                if (clip == null) clip = ClipData.newRawUri("photo", uri);
                else clip.addItem(new ClipData.Item(uri));
            }
        }
        if (clip != null) {
            reply.setClipData(clip);
            // Grants the receiver read access to the URIs in the clip data.
            reply.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        setResult(RESULT_OK, reply);
        Output.onInvoiceClosed(app, cfg, keys, values, fields, items, photoUri, pdfUri, 6);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Marks the activity done and makes every running round stale, so worker tasks stop and
        // their posts do nothing.
        done = true;
        seq++;
        handler.removeCallbacksAndMessages(null);
        if (camera != null) camera.release();
        // shutdown still runs tasks already queued, such as saving the learned memory, but takes
        // no new ones.
        if (worker != null) worker.shutdown();
        if (ocr != null) ocr.close();
        if (stage != null) stage.release();

        if (overlay != null) overlay.close();
        freePick();

        // Each page thumbnail is recycled and cleared.
        for (Page page : pages) if (page.thumb != null) { page.thumb.recycle(); page.thumb = null; }

        // the tone is released a little later so that a playing beep can finish
        final ToneGenerator t = tone;
        tone = null;
        // The release is posted 400 ms later, after this activity's own callbacks were removed
        // above.
        if (t != null) new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try { t.release(); } catch (Exception ignored) { }
        }, 400);

        super.onDestroy();
    }

    /** The best reading found so far over the turns tried. */
    private static final class Best {
        /**
         * -1, so any first reading is better; offer also takes any reading while lines is null.
         */
        int quality = -1;
        int words, score;
        int deg;
        List<OcrLine> lines;
    }
}
