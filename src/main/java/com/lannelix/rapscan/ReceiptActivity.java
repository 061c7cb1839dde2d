package com.lannelix.rapscan;

import android.Manifest;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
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
import androidx.core.view.WindowCompat;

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
 * Receipt scan: one or more photos of a receipt are read, voted together, and
 * the store, date, time, total, VAT and currency found are shown for review
 * before they are returned.
 */
public class ReceiptActivity extends AppCompatActivity {

    /** States: 0 = aiming, 1 = reading, 2 = review. */
    private static final int AIMING = 0, BUSY = 1, REVIEW = 2;

    private static final int REQ_CAMERA = 4753;

    /** Longest side of the photo as decoded from the camera. */
    private static final int MAX_PHOTO = 5000;
    /** Longest side of the kept receipt photo, and its margin around the text. */
    private static final int PHOTO_LONG = 1600;
    private static final float PHOTO_MARGIN = 0.12f;
    /** Longest side of the frozen preview shown while a photo is read. */
    private static final int FROZEN_LONG = 1600;

    /**
     * Captions of the review rows: Receipt.MAIN in its order, then the currency, so both lists
     * must keep the same order.
     */
    private static final int[] CAPTION = {
            R.string.receipt_store, R.string.receipt_date, R.string.receipt_time,
            R.string.receipt_total, R.string.receipt_vat, R.string.receipt_currency,
    };

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ScanConfig cfg;
    private Ocr ocr;
    private LabelCamera camera;
    private ExecutorService worker; // one thread: reading, parsing and learning run in turn
    private ToneGenerator tone;
    private Vibrator vibrator;

    private View chrome;
    private TextView tvStatus, tvHint;
    private TextView btnTorch, btnCam;
    private Button btnAction, btnAgain;
    private LinearLayout fieldsBox;
    private ScrollView fieldsScroll;
    private View buttonsRow;
    private PreviewView previewView;
    private PhotoStage stage;

    private PickOverlay overlay;

    private boolean torchOn;
    private int state = AIMING;
    private boolean building;
    private boolean blocked;
    private volatile boolean done;
    /** Each reading round takes a new number; a round no longer current is dropped. */
    private volatile int seq;

    /** The learned memory, the file that keeps it, and the lock that guards it. */
    private ReceiptMemory mem;
    private LearnStore learnStore;
    private final Object memLock = new Object();

    // -------- the photos of this receipt and the reading over them --------

    /** Every photo's reading of this receipt, voted together. */
    private final ReceiptVotes votes = new ReceiptVotes();
    private Receipt.Result result;
    /** The store as read, before any edit. */
    private String origStore = "";
    /** The last read photo as JPEG, for the album and the photo result. */
    private byte[] photoBytes;

    /** The last photo gave nothing readable. */
    private boolean nothingRead;
    /** A photo judged unusable, held back until 'Use anyway' or a new photo. */
    private PhotoCheck.Report heldReport;
    private byte[] heldJpeg;
    private RotMatch.Gray heldThumb;
    private int heldRot;

    /** The last live hint reported by the camera. */
    private int liveHint;
    /** Note about the last photo, shown on the review. */
    private volatile String photoHint;
    /** The quarter turn that read best on the last photo, tried first on the next. */
    private int extraRot;

    /** The last read photo shown in the picker, with OCR lines in its own pixel scale. */
    private CardActivity.PickData pick;

    private void showAimHint() {
        String hint = DocPrep.liveHintText(this, liveHint);
        if (hint != null) tvHint.setText(hint);
        else tvHint.setText(R.string.receipt_hint);
    }

    /** Puts the aiming status back after a temporary message. */
    private final Runnable restoreStatus = () -> {
        if (!done && state == AIMING) updateUi();
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        cfg = ScanConfig.from(this, getIntent());
        DocPhoto.cleanupAsync(this);

        setContentView(R.layout.activity_receipt);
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

        TextView title = findViewById(R.id.tvTitle);
        TextView btnClose = findViewById(R.id.btnClose);
        TextView version = findViewById(R.id.tvVersion);
        Ui.applyInsetsWithKeyboard(chrome);
        version.setText("v2.9.7");
        title.setText(cfg.title.isEmpty() ? getString(R.string.mode_receipt) : cfg.title);

        worker = Executors.newSingleThreadExecutor();
        ocr = new Ocr();
        learnStore = new LearnStore(getApplicationContext());
        // The learned memory is loaded off the main thread.
        if (cfg.learn) worker.execute(() -> {
            ReceiptMemory loaded = learnStore.load();
            synchronized (memLock) { mem = loaded; }
        });

        btnClose.setOnClickListener(v -> cancel());
        btnAction.setOnClickListener(v -> {
            if (blocked) useAnyway();
            else finishWithResult();
        });
        btnAgain.setOnClickListener(v -> {
            // A photo blocked as PhotoCheck.DARK turns the torch on before the next photo.
            if (blocked && heldReport != null && heldReport.has(PhotoCheck.DARK)) {
                torchOn = true;
                if (camera != null) camera.setTorch(true);
                styleToggle(btnTorch, true);
            }
            takeAnother();
        });

        stage = new PhotoStage(this, v -> takePhoto());

        btnTorch.setOnClickListener(v -> {
            torchOn = !torchOn;
            if (camera != null) camera.setTorch(torchOn);
            styleToggle(btnTorch, torchOn);
        });
        btnCam.setOnClickListener(v -> {
            if (camera == null) return;
            String label = camera.cycleCamera();
            if (label != null) {
                btnCam.setText(camera.shortLabel());
                Toast.makeText(this, label, Toast.LENGTH_SHORT).show();
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The picker takes Back first. With a reading, aiming returns to the review, and
                // anything else cancels.
                if (overlay != null && overlay.isOpen()) overlay.onBack();
                else if (state == AIMING && result != null) backToReview();
                else cancel();
            }
        });

        chrome.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (state == REVIEW) limitScrollHeight();
        });

        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);
        updateUi();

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
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startCamera();
        else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    private void startCamera() {
        camera = new LabelCamera(this, previewView, worker, cfg.camera);
        camera.start(torchOn);
        camera.setReadyListener(ready -> stage.setShutterReady(ready));
        btnCam.setVisibility(camera.hasMultipleCameras() ? View.VISIBLE : View.GONE);
        btnCam.setText(camera.shortLabel());

        if (Prefs.getBool(this, "live_hints")) {
            camera.setHintListener(new LabelCamera.HintListener() {
                @Override public boolean wanted() {
                    // Hints are wanted only while aiming with no photo held back.
                    return !done && state == AIMING && !blocked
                            && !isFinishing() && !isDestroyed();
                }

                @Override public void onHint(int hint) {
                    liveHint = hint;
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
        if (!camera.isReady()) {
            tvStatus.setText(R.string.camera_getting_ready);
            handler.removeCallbacks(restoreStatus);
            handler.postDelayed(restoreStatus, 1500);
            return;
        }

        clearHeld();
        state = BUSY;
        nothingRead = false;
        final int mySeq = ++seq;
        updateUi();

        camera.takePhoto(new LabelCamera.PhotoListener() {
            @Override
            public void onPhoto(byte[] jpeg, int rot, RotMatch.Gray thumb) {
                boolean scheduled = false;
                try {
                    scheduled = analyze(jpeg, rot, thumb, mySeq, false);
                } catch (Throwable ignored) { }
                if (!scheduled) postRound(mySeq, null, null, null);
            }

            @Override
            public void onFailed() {
                postRound(mySeq, null, null, null);
            }
        });
    }

    /** Shows why a photo was held back. */
    private void applyBlocked(int mySeq, PhotoCheck.Report report) {
        if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY) return;
        heldReport = report;
        blocked = true;
        state = AIMING;
        updateUi();
    }

    /** Reads a held-back photo after all. */
    private void useAnyway() {
        final byte[] jpeg = heldJpeg;
        final int rot = heldRot;
        final RotMatch.Gray thumb = heldThumb;
        if (jpeg == null || done || state != AIMING || !blocked) return;

        blocked = false;
        state = BUSY;
        nothingRead = false;
        final int mySeq = ++seq;
        updateUi();
        worker.execute(() -> {
            boolean scheduled = false;
            try {
                scheduled = analyze(jpeg, rot, thumb, mySeq, true);
            } catch (Throwable ignored) { }
            if (!scheduled) postRound(mySeq, null, null, null);
        });
    }

    private void clearHeld() {
        blocked = false;
        heldJpeg = null;
        heldThumb = null;
        heldReport = null;
    }

    private void postRound(final int mySeq, final Receipt.Result parsed, final CardActivity.PickData offered,
            final byte[] photo) {
        handler.post(() -> applyRound(mySeq, parsed, offered, photo));
    }

    private boolean aborted(int mySeq) {
        return done || mySeq != seq;
    }

    /** Analyzes one photo on the worker thread. Returns false only when the photo
     *  could not be decoded; otherwise the round has been posted from here. */
    private boolean analyze(byte[] jpeg, int rot, RotMatch.Gray thumb, final int mySeq, boolean force) {
        Bitmap full = ScanImage.decodeUpright(jpeg, MAX_PHOTO, rot, thumb);
        if (full == null) return false;

        Bitmap flat;
        try {
            flat = ScanImage.limited(full, ScanImage.OCR_MAX_RECEIPT);
        } catch (OutOfMemoryError e) {
            flat = full;
        }
        if (flat != full) full.recycle();
        DocPrep.Prep prep = DocPrep.analyse(flat);
        photoHint = null;
        if (prep.report != null) {
            // An unusable photo is held back so that 'Use anyway' can still read it.
            if (prep.report.unusable() && !force) {
                flat.recycle();
                final PhotoCheck.Report report = prep.report;
                heldJpeg = jpeg;
                heldRot = rot;
                heldThumb = thumb;
                handler.post(() -> applyBlocked(mySeq, report));
                return true;
            }
            photoHint = DocPrep.hintText(this, prep.report);
        }

        Bitmap straight = null;
        if (cfg.straighten && prep.quad != null) {
            try {
                Straighten.Plan plan = Straighten.plan(prep.quad, ScanImage.OCR_MAX_RECEIPT);
                if (plan != null) straight = DocPrep.straighten(flat, plan);
            } catch (OutOfMemoryError | RuntimeException e) {
                straight = null; // the photo is read without straightening
            }
        }
        Bitmap source = straight != null ? straight : flat;
        try {
            Bitmap rep = ScanImage.limited(source, FROZEN_LONG);
            // The frozen preview must outlive flat and straight, which are recycled below.
            if (rep == source) rep = source.copy(Bitmap.Config.ARGB_8888, false);
            if (rep != null) postFrozen(rep, mySeq);
        } catch (OutOfMemoryError e) {
            // the photo is read without the frozen preview
        }

        String today = Receipt.todayIso();
        Receipt.Result parsed = null;
        CardActivity.PickData offered = null;
        byte[] photo = null;
        try {
            Best best = new Best();
            best.deg = extraRot;
            readTurns(source, best, today, mySeq);
            if (aborted(mySeq)) return true;

            // Below a score of 3 the photo counts as nothing read.
            if (best.lines != null && best.score >= 3) {
                extraRot = best.deg;
                Bitmap upright = ScanImage.turned(source, best.deg);
                try {
                    offered = CardActivity.pickOf(upright, best.lines);
                    // The straightened receipt is kept whole; a raw frame is cut to the text.
                    if (cfg.saveReceiptPhoto || cfg.photo) {
                        Bitmap crop = straight != null ? upright
                                : DocPhoto.cropToText(upright, best.lines, PHOTO_MARGIN);
                        photo = DocPhoto.jpeg(crop, PHOTO_LONG);
                        if (crop != upright) crop.recycle();
                    }
                } finally {
                    if (upright != source) upright.recycle();
                }
                // The memory is read under the same lock as teach() writes it.
                synchronized (memLock) {
                    parsed = Receipt.parse(best.lines, today, cfg.learn ? mem : null);
                }
            }
        } finally {
            flat.recycle();
            if (straight != null) straight.recycle();
        }

        if (parsed == null) photoHint = null;
        postRound(mySeq, parsed, offered, photo);
        return true;
    }

    /**
     * Reads the photo at up to four quarter turns, starting at the last turn that
     * worked, and keeps the best reading in {@code best}.
     */
    private void readTurns(Bitmap flat, Best best, String today, final int mySeq) {
        boolean[] tried = new boolean[4];
        int rot = extraRot;
        int[] order = ScanImage.turnOrder(rot);
        for (int i = 0; i < 4 && !aborted(mySeq); i++) {
            tried[rot / 90] = true;
            Bitmap turned = null;
            try {
                turned = ScanImage.turned(flat, rot);
                List<OcrLine> lines = ScanImage.recognize(ocr, turned, ScanImage.OCR_MAX_RECEIPT);
                int drift = TextAngle.turnToTry(TextAngle.estimate(lines));
                if (offer(best, lines, rot, today) && (drift <= 0 || best.score >= 6)) return;
                // -1 means no suggestion: the next untried turn is used below.
                rot = drift > 0 ? (rot + drift) % 360 : -1;
            } catch (OutOfMemoryError e) {
                rot = -1;
            } catch (Exception e) {
                rot = -1;
            } finally {
                if (turned != null && turned != flat) turned.recycle();
            }
            if (rot < 0 || tried[rot / 90]) {
                int next = -1;
                for (int r : order) if (!tried[r / 90]) { next = r; break; }
                if (next < 0) return;
                rot = next;
            }
        }
    }

    /** Offers one reading to {@code best}: ranked by parse score, then word count.
     *  Returns true when the reading alone scores high enough to stop. */
    private boolean offer(Best best, List<OcrLine> lines, int rot, String today) {
        Receipt.Result res = Receipt.parse(lines, today);
        int words = 0;
        for (OcrLine line : lines) words += Math.max(1, line.words.size());
        int quality = res.score() * 100 + Math.min(words, 99);
        if (best.lines == null || quality > best.quality) {
            best.lines = lines;
            best.deg = rot;
            best.quality = quality;
            best.score = res.score();
        }
        return res.score() >= 6;
    }

    /** Shows the frozen photo if its round is still current, else frees it. */
    private void postFrozen(final Bitmap frozen, final int mySeq) {
        handler.post(() -> {
            if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY) {
                frozen.recycle();
                return;
            }
            stage.showFrozen(frozen);
        });
    }

    /** Applies the outcome of a reading round on the main thread. */
    private void applyRound(int mySeq, Receipt.Result parsed, CardActivity.PickData offered, byte[] photo) {
        if (done || isFinishing() || isDestroyed() || mySeq != seq || state != BUSY) {
            if (offered != null) offered.bmp.recycle();
            return;
        }
        if (parsed == null) {
            if (offered != null) offered.bmp.recycle();
            nothingRead = true;
            state = AIMING;
            updateUi();
            return;
        }
        // The picker and the kept photo follow the latest photo read.
        if (offered != null) {
            freePick();
            pick = offered;
        }
        if (photo != null) photoBytes = photo;
        votes.add(parsed);
        finishRead(votes.merged());
    }

    /** Shows the reading for review, or returns it at once when review is off
     *  and the votes are complete. */
    private void finishRead(Receipt.Result merged) {
        // The store is kept as read, before typed values are laid over it, so that teach() sees
        // a store typed on an earlier photo as changed.
        origStore = merged.get("store");
        applyUserValues(merged);
        result = merged;
        state = REVIEW;

        if (cfg.beep) beep();
        if (cfg.vibrate) vibrate();

        // The card is built even when the reading is returned at once, so the rows of an earlier
        // photo never stand in for this reading.
        buildCard();
        if (!cfg.review && votes.complete()) {
            finishWithResult();
            return;
        }
        updateUi();
    }

    /** Puts values typed by the user back over a new reading. */
    private void applyUserValues(Receipt.Result merged) {
        for (Map.Entry<String, String> user : userValues.entrySet())
            merged.put(user.getKey(), user.getValue(), true);
    }

    /** Keeps what the user typed into changed fields before the card is rebuilt. */
    private void captureUserValues() {
        for (String field : userChanged) {
            EditText et = edits.get(field);
            if (et == null) continue;
            String value = clean(field, et.getText().toString());
            if (value.length() > 0) userValues.put(field, value);
            else userValues.remove(field);
        }
    }

    /** Goes back to aiming for another photo of the same receipt. */
    private void takeAnother() {
        if (done) return;
        seq++; // a reading still under way is dropped
        if (state == REVIEW) captureUserValues();
        nothingRead = false;
        clearHeld();
        state = AIMING;
        updateUi();
    }

    /** Returns from aiming to the review of the photos already read. */
    private void backToReview() {
        if (done || result == null) return;
        seq++;
        clearHeld();
        nothingRead = false;
        state = REVIEW;
        applyUserValues(result);
        buildCard();
        updateUi();
    }

    // -------- the fields card --------

    /** Field -> its EditText, in card order. */
    private final LinkedHashMap<String, EditText> edits = new LinkedHashMap<>();
    private final HashMap<String, TextView> notes = new HashMap<>();
    private final HashSet<String> flagged = new HashSet<>();
    /** Fields the user edited by hand. */
    private final HashSet<String> userChanged = new HashSet<>();
    /** Values typed by the user, kept over a new reading. */
    private final HashMap<String, String> userValues = new HashMap<>();

    private void buildCard() {
        fieldsBox.removeAllViews();
        edits.clear();
        notes.clear();
        flagged.clear();
        pickButtons.clear();
        building = true;
        List<String> unsure = result.uncertain();
        boolean allOk = result.allRequiredOk();
        for (String field : Receipt.MAIN) {
            // A field read without confidence is flagged, and so is a required field not found.
            boolean required = false;
            for (String key : Receipt.REQUIRED) if (key.equals(field)) required = true;
            addEditRow(field, result.get(field),
                    unsure.contains(field) || (!allOk && required && !result.has(field)));
        }
        addEditRow("currency", result.get("currency"), unsure.contains("currency"));
        building = false;
    }

    private String caption(String field) {
        for (int i = 0; i < Receipt.MAIN.length; i++) {
            if (Receipt.MAIN[i].equals(field)) return getString(CAPTION[i]);
        }
        return getString(CAPTION[Receipt.MAIN.length]);
    }

    private void addEditRow(final String field, String value, boolean flag) {
        int paperDim = ContextCompat.getColor(this, R.color.paper_dim);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);

        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setGravity(Gravity.CENTER_VERTICAL);

        TextView lbl = new TextView(this);
        lbl.setText(caption(field));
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
        e.setText(value);
        if (field.equals("date")) {
            e.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        } else if (field.equals("time")) {
            e.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        } else if (field.equals("total") || field.equals("vat")) {
            e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        } else if (field.equals("currency")) {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        } else {
            e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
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
            pb.setContentDescription(getString(R.string.pick_for, caption(field)));
            pb.setOnClickListener(v -> openPicker(field));
            LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(-2, -2);
            pp.leftMargin = Ui.dp(this, 6);
            line.addView(pb, pp);
            pickButtons.put(field, pb);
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

        edits.put(field, e);
        notes.put(field, note);
        if (flag) flagged.add(field);
        stylePick(field);

        e.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
            @Override public void afterTextChanged(Editable s) {
                if (building) return;
                edited(field);
            }
        });
    }

    private void refreshStatus() {
        if (state != REVIEW) return;
        boolean missing = false;
        for (String f : Receipt.REQUIRED) {
            EditText et = edits.get(f);
            if (et == null || et.getText().toString().trim().length() == 0) missing = true;
        }
        tvStatus.setText(missing ? R.string.receipt_some_missing
                : (!flagged.isEmpty() ? R.string.receipt_please_check : R.string.id_done));
    }

    /** Editing a value clears its flag; a picked value changed by hand drops its rule. */
    private void edited(String field) {
        userChanged.add(field);
        EditText et = edits.get(field);
        String picked = pickedValue.get(field);
        if (picked != null && et != null
                && !clean(field, et.getText().toString()).equals(clean(field, picked))) {
            pickedValue.remove(field);
            pending.remove(field);
        }
        if (flagged.remove(field) && et != null) et.setBackgroundResource(R.drawable.bg_field);
        TextView note = notes.get(field);
        if (note != null) note.setVisibility(View.GONE);
        stylePick(field);
        refreshStatus();
    }

    // -------- picking a field off the photo --------

    private final HashMap<String, TextView> pickButtons = new HashMap<>();
    /** Rules derived from picks, taught only when the result is used. */
    private final HashMap<String, ReceiptMemory.Rule> pending = new HashMap<>();
    /** The value each pending rule was picked with. */
    private final HashMap<String, String> pickedValue = new HashMap<>();
    /** Where the picked store name sits, and the layout it was picked on. */
    private ReceiptMemory.NamePos namePick;
    private String nameLayout;

    private void stylePick(String field) {
        TextView btn = pickButtons.get(field);
        EditText et = edits.get(field);
        if (btn == null || et == null) return;
        boolean want = flagged.contains(field) || et.getText().toString().trim().length() == 0;
        btn.setText(want ? R.string.pick_on_photo : R.string.pick_short);
        btn.setBackgroundResource(want ? R.drawable.btn_pick_strong : R.drawable.btn_pick);
        btn.setTextColor(ContextCompat.getColor(this, want ? R.color.clay : R.color.forest));
    }

    private void freePick() {
        if (pick != null && pick.bmp != null) pick.bmp.recycle();
        pick = null;
    }

    private void openPicker(final String field) {
        if (pick == null || pick.bmp == null || pick.bmp.isRecycled() || done) return;
        if (overlay != null && overlay.isOpen()) return;
        final int mode = PickLogic.modeForField(field);
        int hint = mode == PickLogic.MODE_DATE || mode == PickLogic.MODE_TIME
                ? R.string.pick_hint_date
                : (mode == PickLogic.MODE_TEXT ? R.string.pick_hint_text : R.string.pick_hint_number);
        overlay = PickOverlay.show(this, pick.bmp, ReceiptLearn.items(pick.lines), mode,
                getString(R.string.pick_title_for, caption(field)), getString(hint),
                new PickOverlay.Callback() {
            @Override public String onUse(String text, float[] box, int[] words) {
                return usePicked(field, text, box);
            }
            @Override public void onRetake() { takeAnother(); }
            // Dates and amounts get an OCR repair suggestion; other fields none.
            @Override public OcrFix.Fix suggest(String text) {
                return OcrFix.forKind(mode == PickLogic.MODE_DATE ? "date"
                        : (mode == PickLogic.MODE_AMOUNT ? "amount" : ""), text, Receipt.todayIso());
            }
            @Override public void onCancel() { }
        });
    }

    /** Returns null on success, a message to show on the strip otherwise. */
    private String usePicked(String field, String text, float[] box) {
        EditText e = edits.get(field);
        if (e == null || done) return null;
        String today = Receipt.todayIso();
        String value = ReceiptLearn.normalizePick(field, text, today);
        if (value == null) {
            int mode = PickLogic.modeForField(field);
            return getString(mode == PickLogic.MODE_TIME ? R.string.pick_bad_time
                    : mode == PickLogic.MODE_DATE ? R.string.pick_bad_date
                    : mode == PickLogic.MODE_AMOUNT ? R.string.pick_bad_amount : R.string.pick_bad_text);
        }
        // A new pick replaces the previous rule for this field; a typed value gives none.
        boolean learn = cfg.learn && box != null;
        ReceiptLearn.putRule(pending, field, learn
                ? ReceiptLearn.derive(field, pick.lines, box[0], box[1], box[2], box[3], today) : null);
        if (pending.containsKey(field)) pickedValue.put(field, value);
        else pickedValue.remove(field);
        if (field.equals("store") && pending.containsKey(field)) {
            namePick = ReceiptLearn.deriveName(pick.lines, box[0], box[1], box[2], box[3], today);
            nameLayout = ReceiptLearn.layoutKeyOf(pick.lines, today);
        }
        e.setText(value);
        e.setSelection(e.getText().length());
        edited(field);
        return null;
    }

    // -------- screen --------

    private void updateUi() {
        boolean card = state == REVIEW;
        boolean aiming = state == AIMING;

        stage.setState(aiming, state == BUSY);

        if (card) {
            refreshStatus();
            String h = getString(R.string.receipt_review);
            String note = photoHint;
            tvHint.setText(note != null ? h + "\n" + note : h);
        } else if (blocked && heldReport != null) {
            tvStatus.setText(DocPrep.unusableText(this, heldReport));
            tvHint.setText(R.string.receipt_hint);
        } else if (state == BUSY) {
            tvStatus.setText(R.string.receipt_reading);
            tvHint.setText(R.string.receipt_hint);
        } else {
            tvStatus.setText(nothingRead ? R.string.nothing_read : R.string.tap_photo);
            showAimHint();
        }

        if (!card) fieldsBox.removeAllViews();
        fieldsScroll.setVisibility(card ? View.VISIBLE : View.GONE);

        // While aiming, the action row shows only for a held-back photo.
        boolean act = blocked && aiming;
        buttonsRow.setVisibility(card || act ? View.VISIBLE : View.GONE);
        btnAction.setText(act ? R.string.use_anyway : R.string.review_use);
        btnAction.setTextSize(act ? 16 : 20);
        btnAgain.setText(act && heldReport != null && heldReport.has(PhotoCheck.DARK)
                ? R.string.torch : R.string.take_another);

        if (card) limitScrollHeight();
    }

    /** Limits the fields scroll to its content, within the room the screen leaves. */
    private void limitScrollHeight() {
        int insideWidth = Math.max(1, previewView.getWidth() - Ui.dp(this, 24) * 2);
        fieldsBox.measure(
                View.MeasureSpec.makeMeasureSpec(insideWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int room = chrome.getHeight() - chrome.getPaddingTop() - chrome.getPaddingBottom()
                - Ui.dp(this, 266);
        int maxHeight = Math.min(Ui.dp(this, 250), Math.max(Ui.dp(this, 96), room));
        int height = Math.min(fieldsBox.getMeasuredHeight(), maxHeight);
        ViewGroup.LayoutParams lp = fieldsScroll.getLayoutParams();
        if (lp.height != height) {
            lp.height = height;
            fieldsScroll.setLayoutParams(lp);
        }
    }

    // -------- beep, vibrate, cancel --------

    private void beep() {
        try {
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) { }
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
            else vibrator.vibrate(40);
        } catch (Exception ignored) { }
    }

    private void cancel() {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        setResult(RESULT_CANCELED);
        finish();
    }

    // -------- result --------

    /** Normalizes a typed value for its field; falls back to the trimmed text. */
    private static String clean(String field, String raw) {
        String value = raw == null ? "" : raw.trim();
        if (value.length() == 0) return "";
        String fix = null;
        if (field.equals("total") || field.equals("vat")) fix = ReceiptText.normalizeAmountInput(value);
        else if (field.equals("date")) fix = ReceiptText.normalizeDateInput(value, Receipt.todayIso());
        else if (field.equals("time")) fix = ReceiptText.normalizeTimeInput(value);
        else if (field.equals("currency")) fix = value.toUpperCase(Locale.ROOT).replace(" ", "");
        return fix != null ? fix : value;
    }

    /** Writes the card's values back into the result. */
    private void applyCard() {
        for (Map.Entry<String, EditText> entry : edits.entrySet()) {
            String field = entry.getKey();
            String value = clean(field, entry.getValue().getText().toString());
            // An emptied field is removed from the result, not stored as empty.
            if (value.length() == 0) {
                result.fields.remove(field);
                result.conf.remove(field);
            } else {
                result.put(field, value, !flagged.contains(field));
            }
        }
    }

    private void finishWithResult() {
        if (done || result == null) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        applyCard();

        Receipt.Result r = result;
        final ArrayList<String> keys = new ArrayList<>();
        final ArrayList<String> values = new ArrayList<>();
        for (String field : Receipt.FIELDS) {
            keys.add(field);
            values.add(r.get(field));
        }
        keys.add("uncertain");
        values.add(String.join(",", r.uncertain()));
        StringBuilder learned = new StringBuilder();
        for (String field : r.learned) {
            // a field the user changed by hand is not reported as learned
            if (userChanged.contains(field)) continue;
            if (learned.length() > 0) learned.append(',');
            learned.append(field);
        }
        keys.add("learned");
        values.add(learned.toString());
        final Intent reply = Output.buildLabelResult("receipt", r.get("store"), "RECEIPT", keys, values);

        if (cfg.learn) teach(r);

        final byte[] jpeg = photoBytes;
        if (cfg.saveReceiptPhoto && jpeg != null) {
            final String base = ReceiptFileName.base(r.get("store"), r.get("date"), r.get("time"),
                    r.get("org_number"), Receipt.todayIso());
            final Context app = getApplicationContext();
            // the photo is written off the main thread
            new Thread(() -> {
                ReceiptAlbum.Saved saved = ReceiptAlbum.save(app, jpeg, base);
                handler.post(() -> completeResult(reply, keys, values, jpeg, saved, true));
            }, "receipt-save").start();
            return;
        }
        completeResult(reply, keys, values, jpeg, null, false);
    }

    /**
     * Teaches the learned memory the rules from picks whose value was kept, the
     * store name when it was changed, and where a picked store name sits.
     */
    private void teach(Receipt.Result r) {
        final LinkedHashMap<String, ReceiptMemory.Rule> all = new LinkedHashMap<>();
        for (Map.Entry<String, ReceiptMemory.Rule> entry : pending.entrySet()) {
            String picked = pickedValue.get(entry.getKey());
            if (picked != null && clean(entry.getKey(), picked).equals(r.get(entry.getKey())))
                all.put(entry.getKey(), entry.getValue());
        }
        final String store = r.get("store");
        if (all.isEmpty() && store.equals(origStore)) return; // nothing new to store
        final ReceiptMemory.NamePos pos = all.containsKey("store") ? namePick : null;
        final String layout = nameLayout;
        final String taxId = r.get("tax_id");
        final String org = r.get("org_number");
        try {
            worker.execute(() -> {
                long now = System.currentTimeMillis();
                String lump;
                synchronized (memLock) {
                    if (mem == null) mem = learnStore.load();
                    ReceiptMemory.Entry entry = mem.teach(taxId, org, store, all, now);
                    if (pos != null) {
                        pos.name = store;
                        mem.teachName(pos, layout, entry, now);
                    }
                    lump = mem.toJson();
                }
                learnStore.save(lump);
            });
        } catch (RuntimeException ignored) {
        }
    }

    /** Adds the saved and attached photo to the result, sets it and closes. */
    private void completeResult(Intent reply, ArrayList<String> keys, ArrayList<String> values,
            byte[] jpeg, ReceiptAlbum.Saved saved, boolean surface) {
        // The save thread may post this after the activity is gone.
        if (isDestroyed()) return;

        Context app = getApplicationContext();
        String photoUri = null;
        if (saved != null) {
            reply.putExtra("saved_photo_uri", saved.uri.toString());
            reply.putExtra("saved_photo_name", saved.name);
            reply.setClipData(ClipData.newRawUri("photo", saved.uri));
            reply.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // photo_uri is set only with the photo option; the album copy is reported either way.
            if (cfg.photo) {
                photoUri = saved.uri.toString();
                reply.putExtra("photo_uri", photoUri);
            }
            Toast.makeText(app, getString(R.string.receipt_photo_saved, saved.name),
                    Toast.LENGTH_SHORT).show();
        } else {
            reply.putExtra("saved_photo_uri", "");
            if (surface) Toast.makeText(app, R.string.receipt_photo_failed, Toast.LENGTH_LONG).show();
            if (cfg.photo && jpeg != null) photoUri = DocPhoto.saveAndAttach(app, jpeg, reply);
        }

        setResult(RESULT_OK, reply);
        Output.onLabelClosed(app, cfg, "receipt", keys, values, photoUri);
        finish();
    }

    @Override
    protected void onDestroy() {
        done = true;
        seq++;
        handler.removeCallbacksAndMessages(null);
        if (camera != null) camera.release();
        // shutdown() lets queued work, such as a pending save of the learned memory, still run.
        if (worker != null) worker.shutdown();
        if (ocr != null) ocr.close();
        if (stage != null) stage.release();
        if (overlay != null) overlay.close();
        freePick();

        final ToneGenerator t = tone;
        tone = null;
        // The release waits 400 ms, longer than the 80 ms beep.
        if (t != null) new Handler(Looper.getMainLooper()).postDelayed(() -> {
            try { t.release(); } catch (Exception ignored) { }
        }, 400);

        super.onDestroy();
    }

    /** The best reading found so far over the turns tried. */
    private static final class Best {
        /** Starts at -1, so the first reading offered always becomes the best. */
        int quality = -1;
        int score;
        int deg;
        List<OcrLine> lines;
    }
}
