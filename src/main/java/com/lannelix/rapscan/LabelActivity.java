/*
 * Runs a camera scan loop that photographs a label or identity document again and again, reads its
 * fields and returns them to the caller as an activity result. A main-thread Handler drives the
 * loop. takeNext moves state from WAITING to BUSY and asks for a photo. The photo is analysed by
 * the barcode path (analyze) or by the MRZ or word-anchored text path (analyzeText), which posts a
 * Round to applyRound or, on failure, triggers postFailure; both return state to WAITING on the
 * main thread and schedule the next shot. Each applied round is merged into merged until every
 * field is filled or a round reports complete; onComplete then enters REVIEW and may return at
 * once. The seq counter and the done and paused flags are read from the analysis side through
 * aborted(), so cancelled or superseded rounds are dropped.
 */
package com.lannelix.rapscan;

import android.Manifest;
import android.app.Activity;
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Every exit goes through setResult: RESULT_CANCELED on close, back, a denied camera or an unknown
 * format (the last with an "error" extra of "unknown_format"), and RESULT_OK with field names and
 * values from finishWithResult.
 */
public class LabelActivity extends AppCompatActivity {

    /**
     * analyze tries at most this many anchor candidates per photo, even when more barcodes match
     * the anchor format.
     */
    private static final int MAX_ANCHORS = 3;
    /**
     * Limit passed to LabelEngine.decodeJpeg on the barcode path; MAX_TEXT_PHOTO below goes to
     * ScanImage.decodeUpright on the text path.
     */
    private static final int MAX_PHOTO = 4200;
    private static final int MAX_TEXT_PHOTO = 3000;
    /**
     * Matched in onRequestPermissionsResult so results of other permission requests are ignored.
     */
    private static final int REQ_CAMERA = 4741;

    /**
     * WAITING allows a new photo, BUSY means one round is in flight and only its own result may
     * end it, REVIEW stops the loop until scanAgain.
     */
    private static final int WAITING = 0, BUSY = 1, REVIEW = 2;

    private ScanConfig cfg;
    private LabelFormat format;
    private LabelCamera camera;
    private LabelEngine engine;
    private Ocr ocr;
    private ExecutorService worker;
    /**
     * Analysis results are posted to this handler, so state, merged and the anchor fields are
     * changed only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ToneGenerator tone;
    private Vibrator vibrator;

    private PreviewView previewView;
    private TextView tvHint;
    private TextView btnTorch;
    private TextView btnCam;
    private LinearLayout fieldsBox;
    private ImageView ivDoc;
    private Button btnAction;
    private Button btnAgain;

    // merged field values; null = this field not read yet
    private String[] merged;
    /**
     * Text of the barcode anchor whose reads are held in merged; a round with different anchor
     * text clears merged in applyRound.
     */
    private String anchorText;
    private String anchorFormat = "";
    /**
     * Set once any round finds its anchor; it changes the hint text and makes the action button
     * return a result instead of cancelling.
     */
    private boolean anchorSeen;
    /**
     * JPEG from the latest round that produced one; a round without a photo keeps the earlier one.
     */
    private byte[] photoBytes;
    private int state = WAITING;
    /**
     * True from takeNext until the round is applied or failed; only the hint text reads it.
     */
    private boolean analyzing;
    /**
     * Volatile because aborted() reads paused, done and seq while an analysis runs.
     */
    private volatile boolean paused;
    private volatile boolean done;
    /**
     * Bumped for each photo and in onDestroy; a round carries the value it started with, and
     * results whose number no longer matches are dropped.
     */
    private volatile int seq;
    private boolean torchOn;
    /**
     * Angle that last produced a parse or alignment in analyzeText, handed to ScanImage.turnOrder
     * on the next text round.
     */
    private int extraRot;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        cfg = ScanConfig.from(this, getIntent());
        format = LabelStore.findByNameOrId(this, cfg.labelFormat);
        // A format without fields is treated like an unknown one, since merged and every result
        // would be empty.
        if (format == null || format.fields.isEmpty()) {
            Toast.makeText(this, R.string.label_unknown_format, Toast.LENGTH_LONG).show();
            Intent r = new Intent();
            r.putExtra("error", "unknown_format");
            setResult(Activity.RESULT_CANCELED, r);
            // Setting done first makes cancel, finishWithResult and scheduleNext do nothing;
            // onDestroy copes because camera, worker and ocr stay null on this path.
            done = true;
            finish();
            return;
        }
        // One slot per field in format order; index i in merged always matches
        // format.fields.get(i).
        merged = new String[format.fields.size()];
        if (format.personal) {
            // FLAG_SECURE keeps decoded text (names, numbers, DOB) out of the
            // recent-apps thumbnail.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_label);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        previewView = findViewById(R.id.previewView);
        tvHint      = findViewById(R.id.tvHint);
        btnTorch    = findViewById(R.id.btnTorch);
        btnCam      = findViewById(R.id.btnCam);
        btnAgain    = findViewById(R.id.btnAgain);
        btnAction   = findViewById(R.id.btnAction);
        fieldsBox   = findViewById(R.id.fieldsBox);
        ivDoc       = findViewById(R.id.ivDoc);
        TextView tvTitle   = findViewById(R.id.tvTitle);
        TextView btnClose  = findViewById(R.id.btnClose);
        TextView tvVersion = findViewById(R.id.tvVersion);

        Ui.applyInsets(findViewById(R.id.chrome));
        tvVersion.setText("v2.9.7");
        // An empty configured title falls back to the format's name.
        tvTitle.setText(cfg.title.isEmpty() ? format.name : cfg.title);

        // Single worker thread, also handed to LabelCamera; onDestroy shuts it down.
        worker = Executors.newSingleThreadExecutor();
        engine = new LabelEngine();
        ocr = new Ocr();

        btnClose.setOnClickListener(v -> cancel());

        btnAction.setOnClickListener(v -> {
            // Besides REVIEW, a partial result is returned as soon as an anchor was seen or any
            // field was read, with empty strings for unread fields; with nothing at all it
            // cancels.
            if (state == REVIEW || anchorSeen || LabelMath.filled(merged) > 0) {
                finishWithResult();
            } else {
                cancel();
            }
        });

        btnAgain.setOnClickListener(v -> scanAgain());

        btnTorch.setOnClickListener(v -> {
            // The flag flips even before the camera exists, so startCamera starts with the chosen
            // torch setting.
            torchOn = !torchOn;
            if (camera != null) camera.setTorch(torchOn);
            styleToggle(btnTorch, torchOn);
        });

        btnCam.setOnClickListener(v -> {
            if (camera == null) return;
            String msg = camera.cycleCamera();
            // Only a non-null message from cycleCamera updates the button label and shows a toast.
            if (msg != null) {
                btnCam.setText(camera.shortLabel());
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back ends the scan with RESULT_CANCELED, like the close button.
            @Override public void handleOnBackPressed() { cancel(); }
        });

        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);
        updateUi();

        // With permission already held the camera starts now; otherwise onRequestPermissionsResult
        // starts it or cancels.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private void styleToggle(TextView b, boolean on) {
        // On uses the toggle-on background with ink text, off the secondary background with paper
        // text.
        b.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
        b.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
        // An empty grantResults array counts as a denial and cancels the activity.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            cancel();
        }
    }

    private void startCamera() {
        camera = new LabelCamera(this, previewView, worker, cfg.camera);
        camera.start(torchOn);
        // The camera switch button is shown only when more than one camera is available.
        btnCam.setVisibility(camera.hasMultipleCameras() ? View.VISIBLE : View.GONE);
        btnCam.setText(camera.shortLabel());
        // First capture 1.5 s after the camera starts.
        scheduleNext(1500);
    }

    @Override protected void onResume() {
        super.onResume();
        paused = false;
        // Only WAITING restarts the loop; a BUSY round reschedules itself from applyRound or
        // postFailure, and REVIEW stays stopped.
        if (camera != null && state == WAITING) scheduleNext(1000);
    }

    @Override protected void onPause() {
        // paused also makes aborted() true, so a running analysis leaves its candidate loop early
        // and posts what it has, and scheduleNext refuses to post.
        paused = true;
        handler.removeCallbacks(nextRunnable);
        super.onPause();
    }

    private void scheduleNext(long delayMs) {
        // Removing first keeps at most one pending capture; a later call replaces an earlier
        // delay, e.g. onResume's 1000 ms replaces a pending 700 ms.
        handler.removeCallbacks(nextRunnable);
        if (done || paused) return;
        handler.postDelayed(nextRunnable, delayMs);
    }

    /**
     * One shared instance, so removeCallbacks can find and drop the pending capture.
     */
    private final Runnable nextRunnable = this::takeNext;

    private void takeNext() {
        if (done || paused || isFinishing() || isDestroyed()) return;
        if (state != WAITING || camera == null || !camera.isStarted()) return;
        // A camera that is started but not ready is polled again in 300 ms without leaving
        // WAITING.
        if (!camera.isReady()) { scheduleNext(300); return; }
        state = BUSY;
        analyzing = true;
        // Captured per photo; every result path compares it with seq before touching state.
        final int mySeq = ++seq;
        updateUi();
        camera.takePhoto(new LabelCamera.PhotoListener() {
            @Override public void onPhoto(byte[] jpeg, int sensorOrientation,
                                          RotMatch.Gray probe) {
                boolean ok;
                try {
                    ok = analyze(jpeg, sensorOrientation, probe, mySeq);
                } catch (Throwable t) {
                    ok = false; // never wedge on BUSY after an unexpected error
                }
                // false means nothing was posted to the main thread, so the failure path must put
                // state back to WAITING.
                if (!ok) postFailure(mySeq);
            }
            @Override public void onFailed() { postFailure(mySeq); }
        });
    }

    private void postFailure(final int mySeq) {
        handler.post(() -> {
            // A stale failure must not reset a newer round or leave REVIEW, so it is ignored
            // unless its seq is current and state is still BUSY.
            if (done || isFinishing() || isDestroyed() || mySeq != seq
                    || state != BUSY) return;
            analyzing = false;
            state = WAITING;
            updateUi();
            // After a failed shot the next try waits 1 s.
            scheduleNext(1000);
        });
    }

    private boolean aborted(int mySeq) {
        // Read during analysis; true once the activity is closing, paused, or a newer round has
        // started.
        return done || paused || mySeq != seq;
    }

    /** Early-exit test for phase 1: anchor present and, if the format reads
        barcodes, every barcode field also found. */
    private boolean enoughBarcodes(List<LabelMath.Bar> bars) {
        // Only the first candidate is checked for early exit, while analyze later tries up to
        // MAX_ANCHORS of them.
        List<LabelMath.Bar> anchors = LabelMath.anchorCandidates(bars, format.anchor.format);
        if (anchors.isEmpty()) return false;
        if (!format.hasBarcodeField()) return true;
        LabelMath.Bar a = anchors.get(0);
        // sizeKnown holds when the decoded anchor text has as many characters as the format's
        // sample anchor text; anchorTransform receives it.
        boolean sizeKnown = a.text.length() == format.anchor.sample.length();
        LabelMath.Xf xf =
            LabelMath.anchorTransform(a.corners, format.anchor.corners, a.format, sizeKnown);
        // Without a transform no field can be placed, so the engine keeps reading.
        if (xf == null) return false;
        String[] vals = assignBarcodes(bars, xf);
        for (int i = 0; i < vals.length; i++) {
            if (format.fields.get(i).isBarcode() && vals[i] == null) return false;
        }
        return true;
    }

    private String[] assignBarcodes(List<LabelMath.Bar> bars, LabelMath.Xf xf) {
        ArrayList<String> payloads = new ArrayList<>();
        for (LabelMath.Bar b : bars) payloads.add(b.text);
        // An empty OCR line list means only barcode fields can be filled here, which is all the
        // early-exit test needs.
        return LabelMath.assign(format.fields, format.refW, format.refH, new ArrayList<>(),
            LabelMath.mapCentres(bars, xf), payloads);
    }

    /**
     * Barcode-anchored formats. Reads barcodes over the whole photo, then for up
     * to three anchor candidates maps the fields into the reference frame,
     * OCRing the rectified label when the format has text fields. The candidate
     * that fills the most fields is posted to the main thread.
     */
    private boolean analyze(byte[] jpeg, int sensorOrientation, RotMatch.Gray probe,
                            int mySeq) {
        // The built-in format takes the MRZ path, word-anchored formats the text path; all others
        // continue with barcodes.
        if (format.isBuiltin()) return analyzeText(jpeg, sensorOrientation, probe, mySeq, true);
        if (format.isTextAnchored())
            return analyzeText(jpeg, sensorOrientation, probe, mySeq, false);
        Bitmap full = null;
        // Decodes with divisor 1, then retries with 2 after an OutOfMemoryError; if both fail the
        // method returns false and postFailure runs.
        for (int div = 1; div <= 2 && full == null; div++) {
            try {
                full = LabelEngine.decodeJpeg(jpeg, MAX_PHOTO, div);
            } catch (OutOfMemoryError oom) {
                // retry with the next divisor
            }
        }
        if (full == null) return false;
        // Starts with all-null values and no anchor, so a photo with no usable candidate still
        // posts an empty round that resets state and schedules another shot.
        final Round fin = new Round();
        fin.seq = mySeq;
        fin.values = new String[format.fields.size()];
        try {
            LabelEngine.Control ctl = new LabelEngine.Control() {
                @Override public boolean enough(List<LabelMath.Bar> bars) {
                    return enoughBarcodes(bars);
                }
                @Override public boolean aborted() {
                    return LabelActivity.this.aborted(mySeq);
                }
            };
            // ctl lets the engine stop early once enoughBarcodes is satisfied or the round is
            // aborted.
            List<LabelMath.Bar> bars = engine.readBarcodes(full, 4, ctl);

            List<LabelMath.Bar> anchors =
                LabelMath.anchorCandidates(bars, format.anchor.format);
            // Any non-barcode field means OCR of the rectified label is needed.
            boolean needTextFields = false;
            for (LabelFormat.Field f : format.fields) {
                if (!f.isBarcode()) {
                    needTextFields = true;
                    break;
                }
            }
            float rs = LabelMath.rectScale(format.refW, format.refH);
            // Starts below zero so the first candidate with a transform is kept even when it fills
            // nothing, e.g. 0 > -1.
            int bestFilled = -1;

            for (int i = 0; i < anchors.size() && i < MAX_ANCHORS; i++) {
                if (aborted(mySeq)) break;
                LabelMath.Bar a = anchors.get(i);
                boolean sizeKnown = a.text.length() == format.anchor.sample.length();
                LabelMath.Xf xf =
                    LabelMath.anchorTransform(a.corners, format.anchor.corners,
                                              a.format, sizeKnown);
                if (xf == null) continue;
                List<OcrLine> fieldLines = new ArrayList<>();
                // Without text fields the photo is the whole decoded image; with them it is the
                // rectified label made below, and stays null if rectify throws first.
                byte[] photo = (cfg.photo && !needTextFields)
                    ? DocPhoto.jpeg(full, DocPhoto.MAX_LONG) : null;
                if (needTextFields) {
                    // OCR only the rectified label, and only when the format has text fields.
                    Bitmap rect = null;
                    try {
                        rect = LabelEngine.rectify(full, xf, format.refW, format.refH, rs);
                        if (cfg.photo) photo = DocPhoto.jpeg(rect, DocPhoto.MAX_LONG);
                        fieldLines = LabelEngine.toReference(ocr.recognizeBlocking(rect), rs);
                    } catch (OutOfMemoryError oom) {
                        fieldLines = new ArrayList<>();
                    } catch (Exception e) {
                        fieldLines = new ArrayList<>();
                    } finally {
                        if (rect != null) rect.recycle();
                    }
                }
                ArrayList<String> payloads = new ArrayList<>();
                for (LabelMath.Bar b : bars) payloads.add(b.text);
                String[] vals = LabelMath.assign(format.fields, format.refW, format.refH,
                    fieldLines, LabelMath.mapCentres(bars, xf), payloads);
                int filled = LabelMath.filled(vals);
                // Strict comparison keeps the earlier candidate on a tie, e.g. fills of 2, 2, 3
                // keep the first, then the third.
                if (filled > bestFilled) {
                    fin.values = vals;
                    fin.anchorFound = true;
                    fin.anchorText = a.text;
                    fin.anchorFormat = a.format;
                    fin.photo = photo;
                    bestFilled = filled;
                }
                // Every field filled: no later candidate can do better.
                if (filled == vals.length) break;
            }
        } finally {
            full.recycle();
        }
        // Posted even when aborted; applyRound drops it if seq has moved on, while a round cut
        // short only by pausing is still applied.
        handler.post(() -> applyRound(fin));
        return true;
    }

    /**
     * Text-only formats: per orientation candidate, either parse the MRZ or
     * align the anchor words and OCR the rectified card.
     */
    private boolean analyzeText(byte[] jpeg, int sensorOrientation,
                                RotMatch.Gray probe, int mySeq, boolean mrz) {
        Bitmap src = ScanImage.decodeUpright(jpeg, MAX_TEXT_PHOTO,
                                             sensorOrientation, probe);
        // A null decode returns false so postFailure resets the loop.
        if (src == null) return false;
        // A quality note for the decoded image is handed to DocPrep.toast together with the main
        // handler.
        DocPrep.toast(this, handler, DocPrep.qualityNote(this, src));
        final Round r = new Round();
        r.seq = mySeq;
        r.values = new String[format.fields.size()];
        try {
            float rs = LabelMath.rectScale(format.refW, format.refH);
            // The first orientation that parses an MRZ or aligns the anchor words ends the loop;
            // others fall through with continue.
            for (int angle : ScanImage.turnOrder(extraRot)) {
                if (aborted(mySeq)) break;
                Bitmap upright = null;
                try {
                    upright = ScanImage.turned(src, angle);
                    List<OcrLine> lines = ScanImage.recognize(ocr, upright);
                    if (mrz) {
                        // The current year goes to Mrz.parse; a null parse means no MRZ at this
                        // angle, and continue still runs the finally that recycles upright.
                        Mrz.Parsed p = Mrz.parse(lines, Calendar.getInstance().get(Calendar.YEAR));
                        if (p == null) continue;
                        for (int i = 0; i < format.fields.size(); i++) {
                            String v = p.fields.get(format.fields.get(i).name);
                            // Missing or empty parsed values become null, the same value merged
                            // uses for a field not read yet.
                            r.values[i] = (v == null || v.length() <= 0) ? null : v;
                        }
                        r.anchorFound = true;
                        // complete makes applyRound finish the scan even if some MRZ fields are
                        // null.
                        r.complete = true;
                        if (cfg.photo) {
                            Bitmap crop = DocPhoto.cropToText(upright, lines);
                            r.photo = DocPhoto.jpeg(crop, DocPhoto.MAX_LONG);
                            // cropToText may return upright itself; only a distinct crop is
                            // recycled here, since upright is recycled in the finally.
                            if (crop != upright) crop.recycle();
                        }
                        extraRot = angle;
                        break;
                    }
                    // Word-anchored formats: fit the anchor words, then OCR the rectified card.
                    TextAlign.Fit fit = TextAlign.align(format.anchor.words,
                        LabelMath.flatten(lines), format.refW, format.refH, 1L);
                    if (fit == null) continue;
                    Bitmap rect = null;
                    try {
                        rect = LabelEngine.rectify(upright, fit.xf,
                                                   format.refW, format.refH, rs);
                        if (cfg.photo) r.photo = DocPhoto.jpeg(rect, DocPhoto.MAX_LONG);
                        List<OcrLine> rl = LabelEngine.toReference(
                            ocr.recognizeBlocking(rect), rs);
                        // Text formats pass no barcode centres or payloads, and add the format's
                        // tolerance.
                        r.values = LabelMath.assign(format.fields, format.refW, format.refH,
                                                    rl, null, null, format.tolerance());
                    } finally {
                        if (rect != null) rect.recycle();
                    }
                    r.anchorFound = true;
                    extraRot = angle;
                    break;
                } catch (OutOfMemoryError oom) {
                    // try the next orientation
                } catch (Exception e) {
                    // try the next orientation
                } finally {
                    // turned may return src itself, which is recycled only once in the outer
                    // finally.
                    if (upright != null && upright != src) upright.recycle();
                }
            }
        } finally {
            src.recycle();
        }
        handler.post(() -> applyRound(r));
        return true;
    }

    private void applyRound(Round round) {
        // Drops rounds for a finished activity, a superseded seq, or a state that is no longer
        // BUSY.
        if (done || isFinishing() || isDestroyed()) return;
        if (round.seq != seq || state != BUSY) return;
        analyzing = false;
        state = WAITING;
        if (round.anchorFound) {
            anchorSeen = true;
            if (round.photo != null) photoBytes = round.photo;
            // Text formats merge every successful round.
            if (format.isBuiltin() || format.isTextAnchored()) {
                /* No location anchor here: the parse/alignment IS the anchor, so
                   every successful round simply contributes its reads. */
                LabelMath.merge(merged, round.values);
            } else {
                // A barcode anchor with different text means a different label, so earlier reads
                // are cleared before merging, e.g. anchor "A1" with two reads, then "B2": merged
                // is emptied and filled from B2 alone.
                if (this.anchorText != null && !this.anchorText.equals(round.anchorText)
                        && LabelMath.filled(merged) > 0) {
                    Arrays.fill(merged, null);
                }
                this.anchorText = round.anchorText;
                this.anchorFormat = round.anchorFormat;
                LabelMath.merge(merged, round.values);
            }
        }
        // A complete round or a full merge ends scanning; otherwise another shot follows in 700
        // ms.
        if (round.complete || LabelMath.filled(merged) == merged.length) {
            onComplete();
        } else {
            updateUi();
            scheduleNext(700);
        }
    }

    private void onComplete() {
        // REVIEW makes takeNext return early; the pending capture is removed as well.
        state = REVIEW;
        handler.removeCallbacks(nextRunnable);
        if (cfg.beep) beep();
        if (cfg.vibrate) vibrate();
        updateUi();
        // Without review the result is returned immediately.
        if (!cfg.review) finishWithResult();
    }

    /**
     * Only valid from REVIEW; clears all merged reads, the anchor and the photo, keeps extraRot,
     * and restarts after 600 ms.
     */
    private void scanAgain() {
        if (done || state != REVIEW) return;
        Arrays.fill(merged, null);
        anchorText = null;
        anchorFormat = "";
        anchorSeen = false;
        photoBytes = null;
        state = WAITING;
        updateUi();
        scheduleNext(600);
    }

    /**
     * The built-in format gets the MRZ hint, word-anchored formats the card hint, barcode formats
     * the generic one.
     */
    private int lookingHint() {
        if (format.isBuiltin()) return R.string.label_mrz_hint;
        return format.isTextAnchored() ? R.string.label_looking_card : R.string.label_looking;
    }

    private void updateUi() {
        if (state == REVIEW) tvHint.setText(R.string.label_complete);
        else if (analyzing) tvHint.setText(anchorSeen ? R.string.label_reading : lookingHint());
        else if (anchorSeen) tvHint.setText(R.string.label_missing);
        else                 tvHint.setText(lookingHint());

        // Field rows are rebuilt on every call, one single-line row per field in format order.
        fieldsBox.removeAllViews();
        int dim  = ContextCompat.getColor(this, R.color.paper_dim);
        int line = ContextCompat.getColor(this, R.color.paper_line);
        int good = ContextCompat.getColor(this, R.color.good_light);
        for (int i = 0; i < format.fields.size(); i++) {
            String name = format.fields.get(i).name;
            String v = merged[i];
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(name).append(": ");
            sb.setSpan(new ForegroundColorSpan(dim), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int valStart = sb.length();
            // Null and empty values both show the missing-value text.
            if (v == null || v.length() <= 0) {
                sb.append(getString(R.string.label_missing_value));
                sb.setSpan(new ForegroundColorSpan(line), valStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                sb.append(v);
                sb.setSpan(new ForegroundColorSpan(good), valStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new StyleSpan(Typeface.BOLD), valStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            TextView tv = new TextView(this);
            tv.setText(sb);
            tv.setTextSize(18);
            tv.setSingleLine(true);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            fieldsBox.addView(tv, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        boolean review = state == REVIEW;
        // The thumbnail appears only in REVIEW with a stored photo.
        if (review && photoBytes != null) {
            Bitmap th = DocPhoto.thumb(photoBytes, 160);
            if (th != null) {
                ivDoc.setImageBitmap(th);
                ivDoc.setVisibility(View.VISIBLE);
            }
        } else {
            ivDoc.setVisibility(View.GONE);
        }
        btnAgain.setVisibility(review ? View.VISIBLE : View.GONE);
        // In REVIEW the action button reads as "use"; otherwise it is "done", whose click may
        // still cancel.
        btnAction.setText(review ? R.string.review_use : R.string.done);
    }

    private void beep() {
        try {
            // Created on first use and reused; any failure just skips the 80 ms beep.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) { }
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // API 26 and later use a one-shot VibrationEffect; older versions use the deprecated
            // 40 ms call.
            if (Build.VERSION.SDK_INT >= 26) {
                vibrator.vibrate(VibrationEffect.createOneShot(40,
                        VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                @SuppressWarnings("deprecation")
                Vibrator v = vibrator;
                v.vibrate(40);
            }
        } catch (Exception ignored) { }
    }

    private void cancel() {
        // The done guard makes this run once and blocks finishWithResult after it.
        if (done) return;
        done = true;
        // Clears pending captures and posted rounds so nothing runs after finishing.
        handler.removeCallbacksAndMessages(null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishWithResult() {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (int i = 0; i < format.fields.size(); i++) {
            names.add(format.fields.get(i).name);
            String v = merged[i];
            // Unread fields become empty strings; values stay in the same order as names.
            values.add(v == null ? "" : v);
        }
        String textAnchor = anchorText;
        if (format.isBuiltin() || format.isTextAnchored()) {
            // Text formats have no barcode anchor: use the document number for
            // the built-in format, else the first non-empty value.
            String firstValue = "";
            for (String v : values) {
                if (v.length() > 0) { firstValue = v; break; }
            }
            int doc = names.indexOf("document_number");
            // The built-in format uses its document_number value when that field exists; other
            // text formats use the first non-empty value, e.g. values ["", "X"] give "X".
            textAnchor = (format.isBuiltin() && doc >= 0) ? values.get(doc) : firstValue;
        }
        Intent result = Output.buildLabelResult(format.name, textAnchor, anchorFormat, names, values);
        if (format.personal) {
            // Marks the result as carrying personal data.
            result.putExtra("personal_data", true);
        }
        String photoPath = null;
        // The photo is saved only when the configuration asks for it and a round supplied one.
        if (cfg.photo && photoBytes != null) {
            photoPath = DocPhoto.saveAndAttach(this, photoBytes, result);
        }
        // setResult comes before onLabelClosed and finish.
        setResult(Activity.RESULT_OK, result);
        Output.onLabelClosed(getApplicationContext(), cfg, format.name,
                             names, values, photoPath, format.personal);
        finish();
    }

    /**
     * One analysis result handed from the worker side to applyRound; seq ties it to the capture
     * that produced it.
     */
    private static final class Round {
        int seq;
        boolean anchorFound;
        boolean complete;
        String anchorText = "";
        String anchorFormat = "";
        String[] values;
        byte[] photo;
    }

    @Override protected void onDestroy() {
        done = true;
        // The bump makes aborted() true for a running analysis, and applyRound and postFailure
        // drop its result.
        seq++; // stop any in-flight analysis
        handler.removeCallbacksAndMessages(null);
        if (camera != null) camera.release();
        if (worker != null) worker.shutdown();
        if (ocr != null) ocr.close();
        if (tone != null) {
            final ToneGenerator t = tone;
            tone = null;
            // release once the beep has finished playing
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { t.release(); } catch (Exception ignored) { }
            }, 400);
        }
        super.onDestroy();
    }
}
