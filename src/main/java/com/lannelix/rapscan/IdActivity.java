/*
 * Reads an identity document from still camera photos and returns its fields to the caller. A
 * main-thread timer calls takeNext, which takes one photo; the photo listener runs analyze, which
 * tries machine lines, then printed text at each turn, then an AAMVA PDF417, and posts a Round
 * back through handler to applyRound. A strong read completes at once; weaker reads go to IdVotes
 * until two photos agree on the kind's required fields. state moves WAITING to BUSY to WAITING or
 * REVIEW, and seq lets a newer photo or destruction discard older results.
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

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IdActivity extends AppCompatActivity {

    /**
     * Size limit handed to ScanImage.decodeUpright when the photo JPEG is decoded for OCR.
     */
    private static final int MAX_TEXT_PHOTO = 3000;
    private static final int STRAIGHT_LONG = 2000;
    /**
     * Matched in onRequestPermissionsResult; results for any other request code are ignored.
     */
    private static final int REQ_CAMERA = 4742;

    /**
     * Only takeNext moves WAITING to BUSY, only applyRound and postFailure leave BUSY, and REVIEW
     * is left only by scanAgain.
     */
    private static final int WAITING = 0, BUSY = 1, REVIEW = 2;

    private ScanConfig cfg;
    private LabelCamera camera;
    private Ocr ocr;
    private BarcodeScanner pdfScanner;
    private ExecutorService worker;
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

    // votes of the document kind being read; a strong read stands on its own
    private IdVotes votes = new IdVotes();
    /**
     * document_type whose votes are being gathered; a weak read of another type restarts the
     * votes.
     */
    private String kind;
    /**
     * Set by a strong round; once set, current() returns it as is and applyRound completes.
     */
    private LinkedHashMap<String, String> strongDoc;
    /**
     * "mrz", "ocr" or "pdf417" from the last round that produced a document.
     */
    private String source = "";
    /**
     * Photo of the last round that carried one; a later round without a photo keeps the earlier
     * bytes.
     */
    private byte[] photoBytes;
    private int state = WAITING;
    /**
     * These three are volatile because aborted() reads them from the thread running analyze.
     */
    private volatile boolean paused;
    private volatile boolean done;
    /**
     * Bumped per photo and in onDestroy; a Round or failure carrying an older value is dropped.
     */
    private volatile int seq;
    private boolean torchOn;
    /**
     * Turn that last gave usable text, passed to turnOrder for the next photo; unchanged when a
     * photo finds nothing.
     */
    private int extraRot;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        cfg = ScanConfig.from(this, getIntent());
        // FLAG_SECURE keeps decoded text (names, numbers, DOB) out of the
        // recent-apps thumbnail.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_id);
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
        tvTitle.setText(cfg.title.isEmpty() ? getString(R.string.mode_id) : cfg.title);

        worker = Executors.newSingleThreadExecutor();
        ocr = new Ocr();

        btnClose.setOnClickListener(v -> cancel());

        btnAction.setOnClickListener(v -> {
            // In review, or with any field already read, the button returns the fields; with
            // nothing read it cancels.
            if (state == REVIEW || !current().isEmpty()) {
                finishWithResult();
            } else {
                cancel();
            }
        });

        btnAgain.setOnClickListener(v -> scanAgain());

        btnTorch.setOnClickListener(v -> {
            torchOn = !torchOn;
            if (camera != null) camera.setTorch(torchOn);
            styleToggle(btnTorch, torchOn);
        });

        btnCam.setOnClickListener(v -> {
            if (camera == null) return;
            String msg = camera.cycleCamera();
            if (msg != null) {
                btnCam.setText(camera.shortLabel());
                Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() { cancel(); }
        });

        // Set before startCamera so LabelCamera.start opens with the configured torch state.
        torchOn = cfg.torch;
        styleToggle(btnTorch, torchOn);
        updateUi();

        // The camera starts only with permission; otherwise onRequestPermissionsResult starts it
        // or cancels the activity.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private void styleToggle(TextView b, boolean on) {
        b.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
        b.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                     int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_CAMERA) return;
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
        btnCam.setVisibility(camera.hasMultipleCameras() ? View.VISIBLE : View.GONE);
        btnCam.setText(camera.shortLabel());
        // First photo 1500 ms after the camera starts.
        scheduleNext(1500);
    }

    @Override protected void onResume() {
        super.onResume();
        paused = false;
        // Only WAITING restarts the timer: a BUSY round reschedules itself when it lands, and
        // REVIEW stays stopped.
        if (camera != null && state == WAITING) scheduleNext(1000);
    }

    @Override protected void onPause() {
        paused = true;
        // A photo already in analysis stops early through aborted(); if its Round still lands,
        // scheduleNext returns while paused, and onResume restarts the timer.
        handler.removeCallbacks(nextRunnable);
        super.onPause();
    }

    private void scheduleNext(long delayMs) {
        // Removing first keeps at most one pending takeNext.
        handler.removeCallbacks(nextRunnable);
        if (done || paused) return;
        handler.postDelayed(nextRunnable, delayMs);
    }

    /**
     * One Runnable instance, so removeCallbacks can match what postDelayed queued.
     */
    private final Runnable nextRunnable = this::takeNext;

    private void takeNext() {
        if (done || paused || isFinishing() || isDestroyed()) return;
        if (state != WAITING || camera == null || !camera.isStarted()) return;
        // The state stays WAITING while the camera is not ready, retrying every 300 ms.
        if (!camera.isReady()) { scheduleNext(300); return; }
        state = BUSY;
        // Captured for the listener; applyRound and postFailure act only if no newer photo has
        // begun.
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
                // false comes from an undecodable photo or a throw; on true, analyze has already
                // posted the Round.
                if (!ok) postFailure(mySeq);
            }
            @Override public void onFailed() { postFailure(mySeq); }
        });
    }

    private void postFailure(final int mySeq) {
        handler.post(() -> {
            // A failure of a superseded photo, or one arriving after the state left BUSY, changes
            // nothing.
            if (done || isFinishing() || isDestroyed() || mySeq != seq
                    || state != BUSY) return;
            state = WAITING;
            updateUi();
            scheduleNext(1000);
        });
    }

    private boolean aborted(int mySeq) {
        return done || paused || mySeq != seq;
    }

    /** The fields two photos must agree on, per document kind. */
    private static String[] required(String type) {
        // Driving licences also need issue_date to agree; every other kind uses the five shared
        // fields.
        if (type.equals("driving_licence")) {
            return new String[]{"surname", "given_names", "birth_date", "document_number",
                                "issue_date", "expiry_date"};
        }
        return new String[]{"surname", "given_names", "birth_date", "document_number",
                            "expiry_date"};
    }

    /** How many of its kind's required fields a read holds; 0 for an empty read. */
    private static int hits(LinkedHashMap<String, String> doc) {
        // Without document_type no required list applies, so the count is 0.
        String type = doc.get("document_type");
        int n = 0;
        if (type != null) {
            for (String key : required(type)) if (doc.containsKey(key)) n++;
        }
        return n;
    }

    /** A document whose type the caller's types extra leaves out counts as not read. */
    private boolean allowed(LinkedHashMap<String, String> doc) {
        return IdFields.allowed(cfg.idTypes, doc.get("document_type"));
    }

    /**
     * Per photo: the machine lines at each turn (strong, their check digits hold); else the
     * AAMVA PDF417 (strong); else the Swedish ID card or EU licence printed text of the best
     * turn. A card-shaped outline is straightened first.
     */
    private boolean analyze(byte[] jpeg, int sensorOrientation, RotMatch.Gray probe,
                            int mySeq) {
        // A null bitmap returns false, so postFailure retries after 1000 ms.
        Bitmap src = ScanImage.decodeUpright(jpeg, MAX_TEXT_PHOTO,
                                             sensorOrientation, probe);
        if (src == null) return false;
        DocPrep.toast(this, handler, DocPrep.qualityNote(this, src));
        final Round r = new Round();
        r.seq = mySeq;
        // Current year, handed to each parser.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        try {
            DocPrep.Prep prep = DocPrep.analyse(src);
            // Straightened only when the config asks, DocPrep found an outline and the page looks
            // like a card; any failure keeps the unflattened frame.
            if (cfg.straighten && prep.quad != null && Straighten.looksLikeCard(prep.page)) {
                try {
                    Straighten.Plan plan = Straighten.plan(prep.quad, STRAIGHT_LONG);
                    if (plan != null) {
                        Bitmap flat = DocPrep.straighten(src, plan);
                        // The flat bitmap replaces src, and the outer finally recycles it.
                        src.recycle();
                        src = flat;
                    }
                } catch (OutOfMemoryError e) {
                    // read the frame as it is
                } catch (RuntimeException e) {
                    // read the frame as it is
                }
            }
            // Starts at 0 and the test below is strict, so a text read with no required fields is
            // never taken.
            int bestHits = 0;
            int textAngle = extraRot;
            for (int angle : ScanImage.turnOrder(extraRot)) {
                if (aborted(mySeq)) break;
                Bitmap upright = null;
                try {
                    upright = ScanImage.turned(src, angle);
                    List<OcrLine> lines = ScanImage.recognize(ocr, upright);
                    Mrz.Parsed p = Mrz.parse(lines, year);
                    LinkedHashMap<String, String> mrz = p == null ? null : IdFields.fromMrz(p);
                    // A machine-line read of a kind the caller excludes falls through to the
                    // printed-text parsers at the same turn.
                    if (mrz != null && allowed(mrz)) {
                        r.doc = mrz;
                        r.source = "mrz";
                        r.strong = true;
                        if (cfg.photo) {
                            Bitmap crop = DocPhoto.cropToText(upright, lines);
                            r.photo = DocPhoto.jpeg(crop, 1600);
                            // The crop is recycled only when cropToText made a new bitmap.
                            if (crop != upright) crop.recycle();
                        }
                        textAngle = angle;
                        break;
                    }
                    // Printed text: the strong reading of the two, else the one with more
                    // required fields; across turns the one with the most.
                    SeIdCard.Result se = SeIdCard.parse(lines, year);
                    EuLicence.Result eu = EuLicence.parse(lines, year);
                    boolean strong = se.strong || eu.strong;
                    // A strong Swedish read wins, then a strong licence read, else more hits; e.g.
                    // licence 3 hits and card 4 hits picks the card, and a tie picks the card too.
                    LinkedHashMap<String, String> text = se.strong ? se.fields
                        : eu.strong || hits(eu.fields) > hits(se.fields) ? eu.fields : se.fields;
                    // A later turn replaces the read only with more hits, so a strong text read
                    // with fewer hits than the best does not stop the loop.
                    if (hits(text) > bestHits && allowed(text)) {
                        bestHits = hits(text);
                        r.doc = text;
                        r.source = "ocr";
                        if (cfg.photo) r.photo = DocPhoto.jpeg(upright, 1600);
                        textAngle = angle;
                        if (strong) break;
                    }
                } catch (OutOfMemoryError oom) {
                    // try the next orientation
                } catch (Exception e) {
                    // try the next orientation
                } finally {
                    // Not recycled when turned gave back src itself, since src is still needed
                    // after the loop.
                    if (upright != null && upright != src) upright.recycle();
                }
            }
            extraRot = textAngle;
            // The PDF417 pass runs whenever no strong read came from the turns, and a found AAMVA
            // payload replaces a weaker printed-text read.
            if (!r.strong && !aborted(mySeq)) {
                LinkedHashMap<String, String> aamva = readAamva(src);
                if (aamva != null && allowed(aamva)) {
                    r.doc = aamva;
                    r.source = "pdf417";
                    r.strong = true;
                    r.photo = cfg.photo ? DocPhoto.jpeg(src, 1600) : null;
                }
            }
        } finally {
            // readAamva has finished before this, so src is no longer in use.
            src.recycle();
        }
        // Posted even with no document, so applyRound returns the state to WAITING and schedules
        // the next photo.
        handler.post(() -> applyRound(r));
        return true;
    }

    /** The fields of the first PDF417 in the image that holds an AAMVA payload, else null. */
    private LinkedHashMap<String, String> readAamva(Bitmap bmp) {
        try {
            // Created on first use, kept for later photos and closed in onDestroy.
            if (pdfScanner == null) pdfScanner = Decoder.create(Collections.singleton("PDF417"));
            // Tasks.await blocks until ML Kit finishes and throws on the main thread; any
            // exception or OOM here yields null.
            List<Barcode> codes = Tasks.await(pdfScanner.process(InputImage.fromBitmap(bmp, 0)));
            for (Barcode c : codes) {
                LinkedHashMap<String, String> f = Aamva.parse(c.getRawValue(), c.getFormat());
                if (f != null) return f;
            }
        } catch (Exception ignore) {
        } catch (OutOfMemoryError ignore) {
        }
        return null;
    }

    private void applyRound(Round round) {
        if (done || isFinishing() || isDestroyed()) return;
        // Stale rounds, or ones arriving after a failure or review already moved the state, are
        // ignored.
        if (round.seq != seq || state != BUSY) return;
        state = WAITING;
        if (round.doc != null) {
            if (round.photo != null) photoBytes = round.photo;
            source = round.source;
            String type = round.doc.get("document_type");
            if (round.strong) {
                strongDoc = round.doc;
            } else {
                // Another kind of document starts the votes afresh.
                if (!type.equals(kind)) {
                    kind = type;
                    votes = new IdVotes(required(type));
                }
                votes.add(round.doc);
            }
        }
        // Complete on a strong read, or once at least one photo has voted and IdVotes reports
        // agreement.
        if (strongDoc != null || (votes.photos() > 0 && votes.complete())) {
            onComplete();
        } else {
            updateUi();
            scheduleNext(700);
        }
    }

    private void onComplete() {
        state = REVIEW;
        // Stops the photo timer; scanAgain restarts it.
        handler.removeCallbacks(nextRunnable);
        if (cfg.beep) beep();
        if (cfg.vibrate) vibrate();
        updateUi();
        // Without review the fields go back at once; with review the buttons decide.
        if (!cfg.review) finishWithResult();
    }

    private void scanAgain() {
        // Only valid from REVIEW; clears every per-document value so the next photo starts a new
        // read.
        if (done || state != REVIEW) return;
        votes = new IdVotes();
        kind = null;
        strongDoc = null;
        source = "";
        photoBytes = null;
        state = WAITING;
        updateUi();
        scheduleNext(600);
    }

    /** The document so far: the strong read, else confirmed values over pending ones. */
    private LinkedHashMap<String, String> current() {
        if (strongDoc != null) return strongDoc;
        // Confirmed values are put last, so on a shared key they override the pending value.
        LinkedHashMap<String, String> doc = votes.pending();
        doc.putAll(votes.confirmed());
        return doc;
    }

    private void updateUi() {
        // Values read on one photo only stay pending until a second photo agrees.
        LinkedHashMap<String, String> pending =
            strongDoc != null ? new LinkedHashMap<String, String>() : votes.pending();
        if (state == REVIEW) tvHint.setText(R.string.id_done);
        else if (state == BUSY) tvHint.setText(R.string.id_reading);
        else                 tvHint.setText(pending.isEmpty() ? R.string.id_hint : R.string.id_one_photo);

        fieldsBox.removeAllViews();
        int dim   = ContextCompat.getColor(this, R.color.paper_dim);
        int paper = ContextCompat.getColor(this, R.color.paper);
        int good  = ContextCompat.getColor(this, R.color.good_light);
        // Uses the same IdFields.finish as finishWithResult, so the rows match what is returned.
        for (Map.Entry<String, String> e : IdFields.finish(current(), source, Receipt.todayIso()).entrySet()) {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            sb.append(IdFields.caption(e.getKey())).append(": ");
            sb.setSpan(new ForegroundColorSpan(dim), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            int valStart = sb.length();
            sb.append(IdFields.friendly(e.getKey(), e.getValue()));
            // Pending values are plain paper colour; confirmed ones are good colour and bold.
            if (pending.containsKey(e.getKey())) {
                sb.setSpan(new ForegroundColorSpan(paper), valStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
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
        // The thumbnail shows only in review and only when a photo was kept.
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
        btnAction.setText(review ? R.string.review_use : R.string.done);
    }

    private void beep() {
        try {
            // Created on first beep; any failure to make or play the tone is ignored.
            if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
        } catch (Exception ignored) { }
    }

    private void vibrate() {
        try {
            if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // API 26 and up use VibrationEffect; older releases use the deprecated duration call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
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
        // done makes cancel and finishWithResult act once, and clearing the handler stops pending
        // photos and posted rounds.
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void finishWithResult() {
        if (done) return;
        done = true;
        handler.removeCallbacksAndMessages(null);
        // names and values are parallel lists in the map's insertion order.
        LinkedHashMap<String, String> doc = IdFields.finish(current(), source, Receipt.todayIso());
        ArrayList<String> names = new ArrayList<>(doc.keySet());
        ArrayList<String> values = new ArrayList<>(doc.values());
        Intent result = Output.buildLabelResult("id", doc.get("document_number"), source,
                                                names, values);
        // Marks the result as carrying personal data.
        result.putExtra("personal_data", true);
        String photoUri = null;
        // A photo is saved and attached only when the config asks for one and a round kept one.
        if (cfg.photo && photoBytes != null) {
            photoUri = DocPhoto.saveAndAttach(this, photoBytes, result);
        }
        setResult(Activity.RESULT_OK, result);
        Output.onLabelClosed(getApplicationContext(), cfg, "id",
                             names, values, photoUri, true);
        finish();
    }

    /**
     * One photo's outcome, built by analyze and applied on the main thread; doc stays null when
     * nothing was read.
     */
    private static final class Round {
        int seq;
        boolean strong;
        String source = "";
        LinkedHashMap<String, String> doc;
        byte[] photo;
    }

    @Override protected void onDestroy() {
        done = true;
        seq++; // stop any in-flight analysis
        handler.removeCallbacksAndMessages(null);
        if (camera != null) camera.release();
        // shutdown lets a queued task finish; aborted() sees done and the bumped seq and stops it
        // early.
        if (worker != null) worker.shutdown();
        if (ocr != null) ocr.close();
        if (pdfScanner != null) {
            try { pdfScanner.close(); } catch (Exception ignore) { }
        }
        if (tone != null) {
            // Released 400 ms later on a fresh main-thread handler, since the activity's handler
            // was just cleared.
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
