/*
 * Lets the user create a new label format, or rework a stored one, by photographing a label and
 * marking which barcodes and text regions become named fields. A shot goes from the camera
 * callback onto a single worker thread for decoding, the orientation vote and the barcode read,
 * then posts back to the main thread. There onAnalyzed picks an anchor, swaps in the working
 * bitmap and starts OCR; rotations and reloaded reference photos follow the same path. The seq
 * counter ties every background result to its request, so a newer photo, a rotation or onDestroy
 * makes older results drop.
 */
package com.lannelix.rapscan;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Builds or edits one label format on one screen: a photo is captured (or the
 * stored reference photo is reloaded), barcodes and OCR lines are detected on
 * it, and the user marks and names the fields before saving.
 */
public class LabelEditActivity extends AppCompatActivity {

    /**
     * Request code for the camera permission prompt; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int REQ_CAMERA = 4731;
    /**
     * Passed to decodeJpeg as the size cap; rotate() relies on work already being within it and
     * turns the photo without scaling it again.
     */
    private static final int MAX_WORK = 2400;   // long edge of the working photo

    // ---- states -----------------------------------------------------------

    private static final int ST_CAPTURE = 0;
    /**
     * ST_BUSY covers the stretch from shutter, rotation or reference load until onAnalyzed or a
     * failure handler runs; takePhoto, rotate and save refuse to act in it.
     */
    private static final int ST_BUSY = 1;
    /**
     * Set only by showEdit; retake and rotate act only in this state, and only while OCR is not
     * running.
     */
    private static final int ST_EDIT = 2;
    /**
     * Read and written only on the main thread; background work checks seq and destroyed instead.
     */
    private int state = ST_CAPTURE;

    // ---- views ------------------------------------------------------------

    private View capturePane;
    private View editPane;
    private PreviewView previewView;
    private TextView tvStatus;
    private TextView tvEditTitle;
    private TextView btnTorch;
    private TextView btnCam;
    private TextView btnRotate;
    private TextView btnRetake;
    private Button btnShutter;
    private LabelEditView editView;
    private LinearLayout fieldsBox;
    private EditText etFormatName;
    private CheckBox cbPersonal;

    // ---- engines ----------------------------------------------------------

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LabelEngine engine;
    private Ocr ocr;
    /**
     * One thread runs decoding, rotation and barcode reading in turn, so a rotation queued behind
     * an analysis starts only after it; LabelCamera is handed the same executor.
     */
    private ExecutorService worker;
    /**
     * Null until startCamera runs, which happens only once the permission is granted; every use is
     * null-checked.
     */
    private LabelCamera camera;

    // ---- data -------------------------------------------------------------

    private volatile int seq;             // bumps per photo; stale analyses drop
    private volatile boolean destroyed;
    /**
     * Kept across camera starts: startCamera passes it to camera.start, so a torch toggled before
     * the camera exists still takes effect.
     */
    private boolean torchOn;
    private boolean cameraRequested;      // so a denied permission doesn't loop

    private Bitmap work;                  // the working photo (oriented, <=MAX_WORK)
    /**
     * The stored format being edited, or null for a new one; it decides the id kept on save and
     * whether the stored photo may be reused.
     */
    private LabelFormat existing;
    /**
     * Working copies of the fields in fractions of the working photo; only save() writes them into
     * a new LabelFormat.
     */
    private final ArrayList<LabelFormat.Field> fields = new ArrayList<>();
    /**
     * Copied from the existing format, and replaced by onAnalyzed for every new camera shot; with
     * kind "text" its corners are neither drawn, rotated nor scaled.
     */
    private LabelFormat.Anchor anchor;
    private boolean imageChanged;         // record the photo afresh on save

    /**
     * Barcodes found on work, including any whose corners fail validQuad; those are hidden from
     * the view and the suggestions, so view tap indices must be mapped back.
     */
    private final ArrayList<LabelMath.Bar> bars = new ArrayList<>();
    /**
     * Raw OCR lines for work; cleared whenever a new bitmap arrives, so old text is never read
     * against new pixels.
     */
    private final ArrayList<OcrLine> lines = new ArrayList<>();
    /**
     * True from startOcr until its callback; while set, retake, rotate, suggest and save wait, and
     * showEdit keeps the busy chrome on.
     */
    private boolean ocrBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Content is laid out behind the system bars; the insets call below then pads the root
        // view.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_label_edit);
        // Keeps the screen awake while aiming and while naming fields.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Ui.applyInsetsWithKeyboard(findViewById(R.id.root));

        previewView = findViewById(R.id.previewView);
        capturePane = findViewById(R.id.capturePane);
        editPane = findViewById(R.id.editPane);
        editView = findViewById(R.id.editView);
        tvStatus = findViewById(R.id.tvStatus);
        tvEditTitle = findViewById(R.id.tvEditTitle);
        btnRotate = findViewById(R.id.btnRotate);
        btnRetake = findViewById(R.id.btnRetake);
        btnTorch = findViewById(R.id.btnTorch);
        btnCam = findViewById(R.id.btnCam);
        btnShutter = findViewById(R.id.btnShutter);
        fieldsBox = findViewById(R.id.fieldsBox);
        etFormatName = findViewById(R.id.etFormatName);
        cbPersonal = findViewById(R.id.cbPersonal);

        ((TextView) findViewById(R.id.tvVersion)).setText(
                "v2.9.7");

        worker = Executors.newSingleThreadExecutor();
        engine = new LabelEngine();
        ocr = new Ocr();
        editView.setAnchorLabel(getString(R.string.le_anchor));

        findViewById(R.id.btnCapClose).setOnClickListener(v -> {
            if (work != null) showEdit();   // backing out of "shoot a new one"
            else finish();
        });
        findViewById(R.id.btnEditClose).setOnClickListener(v -> confirmClose());
        btnShutter.setOnClickListener(v -> takePhoto());

        // The flag flips even before a camera exists, so the choice is applied when startCamera
        // runs later.
        btnTorch.setOnClickListener(v -> {
            torchOn = !torchOn;
            if (camera != null) camera.setTorch(torchOn);
            styleToggle(btnTorch, torchOn);
        });
        btnCam.setOnClickListener(v -> {
            if (camera == null) return;
            // A null name gives no toast and no label change.
            String name = camera.cycleCamera();
            if (name != null) {
                btnCam.setText(camera.shortLabel());
                Toast.makeText(this, name, Toast.LENGTH_SHORT).show();
            }
        });

        btnRetake.setOnClickListener(v -> {
            // Retake works only from EDIT with OCR finished; otherwise the click is ignored.
            if (state == ST_EDIT && !ocrBusy) showCapture();
        });
        btnRotate.setOnClickListener(v -> rotate());
        findViewById(R.id.btnSuggest).setOnClickListener(v -> showSuggest());
        findViewById(R.id.btnSave).setOnClickListener(v -> save());

        // Taps on detections, taps on fields and drawn rectangles arrive here; each path ends in
        // nameNewField or editField.
        editView.setListener(new LabelEditView.Listener() {
            @Override public void onTapField(int i) { editField(i); }
            @Override public void onTapBar(int bar) {
                // The view's index counts only bars with a valid quad (see pushView).
                int real = -1;
                // Example: with bars valid, invalid, valid and view index 1 tapped, n++ == 1 first
                // holds at i = 2, so real is 2; an index beyond the valid count leaves real at -1
                // and the tap is ignored.
                for (int i = 0, n = 0; i < bars.size(); i++)
                    if (LabelMath.validQuad(bars.get(i).corners) && n++ == bar) { real = i; break; }
                if (real < 0 || work == null) return;
                // The new field's rectangle is the padded barcode bounds, and the value shown in
                // the dialog is the decoded text.
                nameNewField("barcode", barRect(real),
                        bars.get(real).text);
            }
            @Override public void onTapLine(int line) {
                // The index is into units, the value parts built by buildUnits, not into lines.
                if (line < 0 || line >= units.size() || work == null) return;
                nameNewField("text", lineRect(line),
                        units.get(line).text);
            }
            @Override public void onDrawRect(float l, float t, float r, float b) {
                if (work == null) return;
                // Converts the drawn pixel rectangle to fractions of the working photo; a left
                // edge of 600 on a 2400-wide photo becomes 0.25.
                float w = work.getWidth(), h = work.getHeight();
                float[] rect = {l / w, t / h, r / w, b / h};
                // A drawn area is read like a field of its own.
                java.util.ArrayList<LabelFormat.Field> one =
                        new java.util.ArrayList<>();
                one.add(new LabelFormat.Field("tmp", "text",
                        rect[0], rect[1], rect[2], rect[3], false));
                // The value comes from the same assign logic used for saved fields, so the dialog
                // shows what this area would capture as a field.
                String got = valuesFor(one)[0];
                nameNewField("text", rect, got);
            }
        });

        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() {
                        // Back from the capture screen returns to the existing photo instead of
                        // closing; elsewhere it goes through the discard check.
                        if (state == ST_CAPTURE && work != null) showEdit();
                        else confirmClose();
                    }
                });

        styleToggle(btnTorch, false);

        // Editing an existing format starts from its photo, not the camera.
        String id = getIntent().getStringExtra("format_id");
        if (id != null) {
            existing = LabelStore.load(this, id);
            // A missing format, or one reporting isBuiltin, closes the screen at once.
            if (existing == null || existing.isBuiltin()) { finish(); return; }
            etFormatName.setText(existing.name);
            // Copies, so leaving without saving leaves the loaded format untouched.
            for (LabelFormat.Field f : existing.fields) fields.add(f.copy());
            anchor = existing.anchor.copy();
            cbPersonal.setChecked(existing.personal);
            tvEditTitle.setText(R.string.le_title_edit);
            ((TextView) findViewById(R.id.tvCapTitle))
                    .setText(R.string.le_title_edit);
            // Without the reference photo the user must shoot a new one; the loaded fields stay,
            // but onAnalyzed replaces the anchor because the shot counts as a new photo.
            Bitmap ref = LabelStore.loadImage(this, existing.id);
            if (ref == null) {
                Toast.makeText(this, R.string.le_photo_missing,
                        Toast.LENGTH_LONG).show();
                showCapture();
            } else {
                // The reference goes through finishAnalysis with newPhoto false, so the stored
                // anchor is kept and imageChanged stays false unless the user rotates.
                showBusy(true);
                state = ST_BUSY;
                analyzeReference(ref);
            }
            return;
        }

        showCapture();
    }

    // ---- chrome -----------------------------------------------------------

    private void styleToggle(TextView b, boolean on) {
        // On uses the toggle background with ink text, off the secondary background with paper
        // text.
        b.setBackgroundResource(on ? R.drawable.btn_toggle_on
                : R.drawable.btn_secondary);
        b.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
    }

    /**
     * Busy shows the status line and disables shutter, rotate and retake, dimming the last two to
     * 0.4 alpha; it never changes state, which callers set themselves.
     */
    private void showBusy(boolean busy) {
        tvStatus.setVisibility(busy ? View.VISIBLE : View.GONE);
        btnShutter.setEnabled(!busy);
        btnRotate.setEnabled(!busy);
        btnRetake.setEnabled(!busy);
        btnRotate.setAlpha(busy ? 0.4f : 1f);
        btnRetake.setAlpha(busy ? 0.4f : 1f);
    }

    private void showCapture() {
        // Also clears the busy chrome, which is how the failure paths leave ST_BUSY.
        state = ST_CAPTURE;
        showBusy(false);
        editPane.setVisibility(View.GONE);
        capturePane.setVisibility(View.VISIBLE);
        previewView.setVisibility(View.VISIBLE);
        // ensureCamera starts or requests the camera at most once until cameraRequested is reset.
        ensureCamera();
    }

    private void showEdit() {
        state = ST_EDIT;
        // Keeps the busy chrome on if OCR is still running, for example after backing out of the
        // capture screen.
        showBusy(ocrBusy);
        capturePane.setVisibility(View.GONE);
        // INVISIBLE keeps the preview's layout space, unlike GONE.
        previewView.setVisibility(View.INVISIBLE);
        editPane.setVisibility(View.VISIBLE);
    }

    // ---- the camera -------------------------------------------------------

    private void ensureCamera() {
        // Stops a permission prompt loop: a denial with no photo finishes the activity, and a
        // denial with a photo resets the flag so the next trip to capture asks again.
        if (camera != null || cameraRequested) return;
        cameraRequested = true;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
        }
    }

    private void startCamera() {
        // The camera choice is read from the preference stored under the label camera key.
        camera = new LabelCamera(this, previewView, worker,
                Prefs.get(this, Prefs.cameraKey("label")));
        camera.start(torchOn);
        // Dims the shutter to 0.35 alpha while the camera reports not ready; takePhoto also checks
        // isReady and shows a toast instead of shooting.
        camera.setReadyListener(ready -> btnShutter.setAlpha(ready ? 1f : 0.35f));
        // The switch button shows only when more than one camera exists.
        btnCam.setVisibility(camera.hasMultipleCameras()
                ? View.VISIBLE : View.GONE);
        btnCam.setText(camera.shortLabel());
    }

    @Override
    public void onRequestPermissionsResult(int code, @NonNull String[] perms,
                                           @NonNull int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        if (code != REQ_CAMERA) return;
        // An empty results array, as when the prompt is cancelled, counts as a denial.
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show();
            if (work == null) finish(); else { cameraRequested = false; showEdit(); }
        }
    }

    // ---- a photo ----------------------------------------------------------

    private void takePhoto() {
        // Ignores taps outside CAPTURE, before the camera has started, or after destroy.
        if (state != ST_CAPTURE || camera == null || !camera.isStarted() || destroyed) return;
        if (!camera.isReady()) {
            Toast.makeText(this, R.string.camera_getting_ready, Toast.LENGTH_SHORT).show();
            return;
        }
        state = ST_BUSY;
        showBusy(true);
        // Capturing mySeq ties this shot's callbacks to it; any later seq bump makes them drop.
        int mySeq = ++seq;

        camera.takePhoto(new LabelCamera.PhotoListener() {
            @Override public void onPhoto(byte[] jpeg, int rot, RotMatch.Gray previewThumb) {
                boolean ok = false;
                // Any throwable from decoding or analysis is folded into a false result, so
                // postFailure runs and the screen leaves BUSY.
                try { ok = processPhoto(jpeg, rot, previewThumb, mySeq); }
                catch (Throwable ignored) {}
                if (!ok) postFailure(mySeq);
            }
            @Override public void onFailed() { postFailure(mySeq); }
        });
    }

    private void postFailure(int mySeq) {
        handler.post(() -> {
            // A failure for a superseded request, or one arriving after the state has moved on, is
            // dropped without a toast.
            if (destroyed || mySeq != seq || state != ST_BUSY) return;
            Toast.makeText(LabelEditActivity.this, R.string.le_photo_failed,
                    Toast.LENGTH_SHORT).show();
            showCapture();
        });
    }

    private LabelEngine.Control control(final int mySeq) {
        return new LabelEngine.Control() {
            // Lets the engine learn that the activity was destroyed or that a newer request has
            // bumped seq.
            @Override public boolean aborted() {
                return destroyed || mySeq != seq;
            }
            // Always false, so found barcodes alone never end the read early.
            @Override public boolean enough(List<LabelMath.Bar> b) { return false; }
        };
    }

    /** Decode + mirror-vote the photo, then analyse it. Worker thread. */
    private boolean processPhoto(byte[] jpeg, int startRot, RotMatch.Gray previewThumb, int mySeq) {
        Bitmap raw = null;
        // At most two decode attempts, with the attempt number passed through; an OutOfMemoryError
        // just counts as a failed try.
        for (int tries = 1; tries <= 2 && raw == null; tries++) {
            try { raw = LabelEngine.decodeJpeg(jpeg, MAX_WORK, tries); }
            catch (OutOfMemoryError e) { raw = null; }
        }
        // False makes the caller post the failure toast and return to capture.
        if (raw == null) return false;
        int rot = startRot;
        // Without a preview thumb, or if building or comparing it throws, the camera's rotation
        // startRot is used unchanged.
        if (previewThumb != null) {
            try {
                RotMatch.Gray mine = RotMatch.fromBitmap(raw, 96);
                // RotMatch.choose compares a grey thumbnail of the decode with the preview thumb
                // and may replace the camera's rotation.
                if (mine != null) rot = RotMatch.choose(previewThumb, mine, startRot);
            } catch (RuntimeException ignored) {}
        }
        Bitmap oriented;
        // On out of memory the decode is recycled and the shot fails.
        try { oriented = LabelEngine.rotate(raw, rot); }
        catch (OutOfMemoryError e) { raw.recycle(); return false; }

        // A word on the photo's quality before fields are named.
        final String quality = DocPrep.qualityNote(this, oriented);
        DocPrep.toast(this, handler, quality);

        // New photo, not rotated: onAnalyzed will pick a fresh anchor and mark the image changed.
        return finishAnalysis(oriented, mySeq, true, false);
    }

    /** Barcodes on the new bitmap, hopping back for the OCR that follows. Worker. */
    private static final class Analysis {
        /**
         * Request number that onAnalyzed checks against seq.
         */
        int seq;
        Bitmap bmp;
        ArrayList<LabelMath.Bar> bars = new ArrayList<>();
        /**
         * True only for camera shots; makes onAnalyzed choose a new anchor.
         */
        boolean newPhoto;
        /**
         * True only for rotate(); makes onAnalyzed turn the anchor corners and field rectangles
         * with the image.
         */
        boolean rotated;
    }

    /**
     * Reads the barcodes on a fresh source bitmap, then hands it to the main
     * thread, which enters EDIT and starts OCR. Runs on the worker thread.
     */
    private boolean finishAnalysis(Bitmap src, int mySeq, boolean newPhoto,
                                   boolean rotated) {
        final Analysis a = new Analysis();
        a.seq = mySeq;
        a.bmp = src;
        a.newPhoto = newPhoto;
        a.rotated = rotated;
        try {
            // control(mySeq) is how the engine is told that this request has gone stale.
            a.bars.addAll(engine.readBarcodes(a.bmp, 3, control(mySeq)));
        } catch (OutOfMemoryError | RuntimeException e) { return false; }
        // The result is applied on the main thread, where the view and field state live.
        handler.post(() -> onAnalyzed(a));
        return true;
    }

    /** Re-reading an edited format: same engine as a shot, no camera. */
    private void analyzeReference(Bitmap ref) {
        // Bumps seq like a shot, so any older analysis still running is discarded when it posts.
        final int mySeq = ++seq;
        worker.execute(() -> {
            boolean ok = false;
            try { ok = finishAnalysis(ref, mySeq, false, false); }
            catch (Throwable ignored) {}   // keep the worker alive
            // A reference that cannot be analysed leaves nothing to edit, so the screen falls back
            // to capture.
            if (!ok) handler.post(() -> {
                if (destroyed || mySeq != seq) return;
                Toast.makeText(LabelEditActivity.this, R.string.le_photo_failed,
                        Toast.LENGTH_SHORT).show();
                showCapture();
            });
        });
    }

    private void rotate() {
        // Acts only from EDIT with a photo, with OCR finished and the activity alive.
        if (state != ST_EDIT || ocrBusy || work == null || destroyed) return;
        state = ST_BUSY;
        showBusy(true);
        final Bitmap src = work;            // already <= MAX_WORK
        final int mySeq = ++seq;
        worker.execute(() -> {
            boolean ok = false;
            try {
                Matrix m = new Matrix();
                // A quarter turn that swaps width and height, which onAnalyzed allows for when it
                // turns the anchor corners.
                m.postRotate(90);
                Bitmap r = Bitmap.createBitmap(src, 0, 0, src.getWidth(),
                        src.getHeight(), m, true);
                ok = finishAnalysis(r, mySeq, false, true);
            } catch (Throwable ignored) {}
            if (!ok) handler.post(() -> {
                if (destroyed || mySeq != seq) return;
                Toast.makeText(LabelEditActivity.this, R.string.le_photo_failed,
                        Toast.LENGTH_SHORT).show();
                // A failed rotation returns to EDIT on the unchanged photo, not to capture.
                showEdit();
            });
        });
    }

    // ---- entering EDIT ----------------------------------------------------

    private void onAnalyzed(Analysis ap) {
        // Drops results from superseded requests; work and the field list stay as they were.
        if (destroyed || ap.seq != seq) return;

        if (ap.newPhoto) {
            // A barcode anchor is chosen among the found bars when possible; a negative pick gives
            // a text anchor, whose words are gathered at save time.
            int pick = LabelMath.chooseAnchor(ap.bars);
            anchor = new LabelFormat.Anchor();
            if (pick >= 0) {
                LabelMath.Bar b = ap.bars.get(pick);
                anchor.kind = "barcode";
                anchor.format = b.format;
                anchor.corners = b.corners.clone();
                anchor.sample = b.text;
            } else {
                anchor.kind = "text";
            }
            // For new formats only, a text anchor ticks personal and a barcode anchor clears it;
            // an edited format keeps its stored setting.
            if (existing == null)
                cbPersonal.setChecked("text".equals(anchor.kind));
            imageChanged = true;
            dirty = true;
        }
        Bitmap old = work;
        // Corners and field rectangles follow the image through the quarter turn; a text anchor
        // has no corners to turn.
        if (ap.rotated && old != null && anchor != null) {
            if (!"text".equals(anchor.kind))
                LabelMath.rotatePointsCw(anchor.corners, old.getHeight());
            // Fields are turned in place, so each rectangle keeps covering the same part of the
            // label.
            for (LabelFormat.Field f : fields) LabelMath.rotateRectCw(f);
            imageChanged = true;
            dirty = true;
        }
        work = ap.bmp;
        editView.setImage(work);
        // The previous bitmap is recycled only after the view has the new one, and not when both
        // are the same object.
        if (old != null && old != work && !old.isRecycled()) old.recycle();

        bars.clear(); bars.addAll(ap.bars);
        // Lines are cleared before units are rebuilt, so units stay empty until OCR returns.
        lines.clear();
        buildUnits();
        pushView();
        refreshFieldList();
        showEdit();
        // OCR runs last, on the now current work bitmap, under the same request number.
        startOcr(ap.seq);
    }

    private void startOcr(final int mySeq) {
        // Sets the reading status and disables the controls until a callback for this request
        // clears ocrBusy.
        ocrBusy = true;
        tvStatus.setText(R.string.le_reading);
        showBusy(true);
        ocr.recognize(work, new Ocr.Callback() {
            @Override public void onResult(List<OcrLine> result) {
                // A result for a superseded request is ignored; the newer request's own startOcr
                // call has set ocrBusy.
                if (destroyed || mySeq != seq) return;
                ocrBusy = false;
                lines.clear(); lines.addAll(result);
                buildUnits();
                showBusy(false);
                pushView();
                refreshFieldList();   // values were "reading"; show them now
            }
            @Override public void onError(Exception e) {
                if (destroyed || mySeq != seq) return;
                ocrBusy = false;
                // On error the screen stays usable with barcodes only, and lines stay empty.
                showBusy(false);
            }
        });
    }

    /** The value part of every segment of every OCR line (LabelMath.segments). */
    private final ArrayList<OcrLine> units = new ArrayList<>();
    /** Per unit: right edge of its caption's first word, or -1 when it has no caption. */
    private final ArrayList<Float> unitLabelRight = new ArrayList<>();

    private void buildUnits() {
        units.clear(); unitLabelRight.clear();
        // A segment has a caption when valuePart returns a different line; its first word's right
        // edge later limits lineRect's leftward padding, e.g. a first word ending at x 400 records
        // 400.
        for (OcrLine l : lines) for (OcrLine u : LabelMath.segments(l)) {
            OcrLine v = LabelMath.valuePart(u);
            units.add(v);
            unitLabelRight.add(v == u || u.words.isEmpty()
                    ? -1f : u.words.get(0).r);
        }
    }

    // ---- pixels -----------------------------------------------------------

    private float[] barRect(int i) {
        // Padded barcode bounds as fractions of the working photo, the same space field rectangles
        // use.
        float[] b = LabelMath.bounds(bars.get(i).corners);
        return LabelMath.paddedFractions(b[0], b[1], b[2], b[3], work.getWidth(),
                work.getHeight());
    }

    private float[] lineRect(int i) {
        OcrLine u = units.get(i);
        float[] r = LabelMath.paddedFractions(u.l, u.t, u.r, u.b,
                work.getWidth(), work.getHeight());
        // A value part does not start at its line's left edge: the padding may
        // reach back into the gap before it, but not past the caption.
        float lr = unitLabelRight.get(i);
        if (lr >= 0) {
            // Example: value left 500 and caption right 400 on a 2000-wide photo give gap 100 and
            // left max(460, 400) / 2000 = 0.23; r[0] is raised to 0.23 if the padding reached
            // further left.
            float gap = Math.max(0f, u.l - lr);
            float left = Math.max(u.l - gap * 0.4f, lr) / work.getWidth();
            r[0] = Math.max(r[0], left);
        }
        return r;
    }

    /**
     * Offers fields guessed from the detected barcodes and text units; the
     * ticked ones are added together.
     */
    private void showSuggest() {
        // Suggestions need both barcodes and OCR units, so they wait until reading is done.
        if (work == null || ocrBusy) {
            Toast.makeText(this, R.string.le_wait_reading, Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<FieldSuggest.Cand> cands = new ArrayList<>();
        // Per candidate: the index of its bar or unit.
        final ArrayList<Integer> source = new ArrayList<>();
        // Bars are listed first, then units; source maps each candidate's position back to its
        // index in bars or units.
        for (int i = 0; i < bars.size(); i++) {
            LabelMath.Bar b = bars.get(i);
            if (!LabelMath.validQuad(b.corners)) continue;
            float[] r = LabelMath.bounds(b.corners);
            // Only valid quads become candidates, matching what the view draws.
            cands.add(new FieldSuggest.Cand(true, b.text, r[0], r[1], r[2], r[3]));
            source.add(i);
        }
        for (int i = 0; i < units.size(); i++) {
            OcrLine u = units.get(i);
            cands.add(new FieldSuggest.Cand(false, u.text, u.l, u.t, u.r, u.b));
            source.add(i);
        }
        final List<FieldSuggest.Sug> sugs = FieldSuggest.suggest(cands);
        if (sugs.isEmpty()) {
            Toast.makeText(this, R.string.le_suggest_none, Toast.LENGTH_LONG).show();
            return;
        }
        final ArrayList<CheckBox> ticks = new ArrayList<>();
        final ArrayList<EditText> names = new ArrayList<>();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 16);
        box.setPadding(pad, Ui.dp(this, 8), pad, Ui.dp(this, 8));
        TextView intro = new TextView(this);
        intro.setText(R.string.le_suggest_intro);
        intro.setTextSize(14);
        box.addView(intro);
        // One row per suggestion, in the same order as ticks and names, so index i lines up across
        // sugs, ticks and names.
        for (FieldSuggest.Sug s : sugs) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            CheckBox tick = new CheckBox(this);
            tick.setChecked(s.tick);
            // -2 and -1 are WRAP_CONTENT and MATCH_PARENT.
            row.addView(tick, new LinearLayout.LayoutParams(-2, -2));
            LinearLayout col = new LinearLayout(this);
            col.setOrientation(LinearLayout.VERTICAL);
            EditText name = new EditText(this);
            name.setSingleLine(true);
            name.setTextSize(15);
            // No keyboard suggestions: it is a name, not prose.
            name.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            name.setText(s.name);
            col.addView(name, new LinearLayout.LayoutParams(-1, -2));
            TextView what = new TextView(this);
            String lead = s.barcode ? getString(R.string.le_suggest_barcode) + ": "
                    : s.caption ? getString(R.string.le_suggest_caption) + ": "
                    : "";
            what.setText(lead + s.value);
            what.setTextSize(13);
            what.setSingleLine(true);
            what.setEllipsize(TextUtils.TruncateAt.END);
            what.setTextColor(ContextCompat.getColor(this, R.color.muted));
            col.addView(what);
            // Width 0 with weight 1 gives the text column all the space left after the checkbox.
            row.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = Ui.dp(this, 6);
            box.addView(row, lp);
            ticks.add(tick);
            names.add(name);
        }
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        new AlertDialog.Builder(this)
                .setTitle(R.string.le_suggest_title)
                .setView(sv)
                .setPositiveButton(R.string.le_suggest_add, (d, which) -> {
                    int added = 0;
                    for (int i = 0; i < sugs.size(); i++) {
                        // Unticked rows are skipped; a name emptied by the user falls back to the
                        // suggested one.
                        if (!ticks.get(i).isChecked() || work == null) continue;
                        FieldSuggest.Sug s = sugs.get(i);
                        String name = names.get(i).getText().toString().trim();
                        if (name.length() == 0) name = s.name;
                        // s.cand indexes cands, so source turns it into the bar or unit index the
                        // rectangle helpers expect.
                        int idx = source.get(s.cand);
                        float[] rect = s.barcode
                                ? barRect(idx) : lineRect(idx);
                        // Each call sees the fields added earlier in this same loop.
                        String use = LabelFormat.uniqueName(name, fields, null);
                        fields.add(new LabelFormat.Field(use,
                                s.barcode ? "barcode"
                                        : "text",
                                rect[0], rect[1], rect[2], rect[3], false));
                        added++;
                    }
                    // dirty and the list refresh happen only when at least one field was added.
                    if (added > 0) {
                        dirty = true;
                        refreshFieldList();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void pushView() {
        // Only valid quads are sent to the view, in bars order; onTapBar's index mapping relies on
        // this same filter and order.
        ArrayList<float[]> quads = new ArrayList<>();
        for (LabelMath.Bar b : bars)
            if (LabelMath.validQuad(b.corners)) quads.add(b.corners);
        editView.setDetections(quads, units);
        editView.setFields(fields);
        // A text anchor has no quad to draw.
        editView.setAnchorQuad(anchor == null || "text".equals(anchor.kind)
                ? null : anchor.corners);
    }

    // ---- reading the fields -----------------------------------------------

    /** Values for these fields on this photo, via LabelMath.assign. */
    private String[] valuesFor(List<LabelFormat.Field> fs) {
        // Barcode centres and texts are paired in the same filtered order.
        ArrayList<float[]> cen = new ArrayList<>();
        ArrayList<String> txt = new ArrayList<>();
        for (LabelMath.Bar b : bars)
            if (LabelMath.validQuad(b.corners)) {
                cen.add(LabelMath.centre(b.corners)); txt.add(b.text);
            }
        boolean textAnchor = anchor != null && "text".equals(anchor.kind);
        // A text anchor gets the tighter of the two tolerances.
        float tol = textAnchor ? 0.025f : 0.06f;
        // Indexed like fs, with null where nothing was read; refreshFieldList and editField rely
        // on that alignment.
        return LabelMath.assign(fs, work.getWidth(), work.getHeight(), lines,
                cen, txt, tol);
    }

    private void refreshFieldList() {
        editView.setFields(fields);
        fieldsBox.removeAllViews();
        // With no photo or no fields only the hint row is shown, and valuesFor, which needs work,
        // is not called.
        if (work == null || fields.isEmpty()) {
            TextView hint = new TextView(this);
            hint.setText(R.string.le_fields_empty);
            hint.setTextColor(ContextCompat.getColor(this, R.color.paper_dim));
            hint.setTextSize(14);
            fieldsBox.addView(hint);
            return;
        }
        String[] values = valuesFor(fields);
        for (int i = 0; i < fields.size(); i++) {
            final int index = i;
            LabelFormat.Field f = fields.get(i);
            TextView row = new TextView(this);
            // A null value shows the none text in clay, marking fields that read nothing on this
            // photo.
            String v = values[i] != null ? values[i]
                    : getString(R.string.le_value_none);
            row.setText(getString(R.string.le_row_fmt, f.name, v));
            row.setTextColor(ContextCompat.getColor(this,
                    values[i] != null ? R.color.paper : R.color.clay));
            row.setTextSize(15);
            row.setPadding(0, Ui.dp(this, 5), 0, Ui.dp(this, 5));
            row.setSingleLine(true);
            row.setEllipsize(TextUtils.TruncateAt.END);
            // index is captured per row; the list is rebuilt after every change, so it always
            // matches the field shown.
            row.setOnClickListener(v2 -> editField(index));
            fieldsBox.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
    }

    // ---- naming a field ---------------------------------------------------

    private void nameNewField(final String kind, final float[] rect, String read) {
        // Suggests field plus the next count, made unique against existing names; with three
        // fields the suggestion starts as field4.
        String suggestion = LabelFormat.uniqueName(
                "field" + (fields.size() + 1), fields, null);
        showFieldDialog(null, kind, suggestion, false, read,
                new FieldAction() {
                    @Override public void onSave(String name, boolean nospaces) {
                        // The typed name is made unique again, in case it is already in use.
                        LabelFormat.Field f = new LabelFormat.Field(
                                LabelFormat.uniqueName(name, fields, null), kind,
                                rect[0], rect[1], rect[2], rect[3], nospaces);
                        fields.add(f);
                        dirty = true;
                        refreshFieldList();
                    }
                    // A new field's dialog has no delete button, so this is never called.
                    @Override public void onDelete() {}
                });
    }

    private void editField(int i) {
        if (i < 0 || i >= fields.size() || work == null) return;
        final LabelFormat.Field f = fields.get(i);
        // Values are computed for the whole list and the tapped one taken, so the dialog matches
        // the list row.
        String read = valuesFor(fields)[i];
        showFieldDialog(f, f.kind, f.name, f.removeSpaces, read, new FieldAction() {
            @Override public void onSave(String name, boolean nospaces) {
                f.name = LabelFormat.uniqueName(name, fields, f);
                f.removeSpaces = nospaces;
                dirty = true;
                refreshFieldList();
            }
            @Override public void onDelete() {
                fields.remove(f);
                dirty = true;
                refreshFieldList();
            }
        });
    }

    /**
     * Lets one dialog serve both adding and editing a field.
     */
    private interface FieldAction {
        void onSave(String name, boolean nospaces);
        void onDelete();
    }

    private void showFieldDialog(LabelFormat.Field existingField, String kind,
                                 String name, boolean nospaces, String read,
                                 final FieldAction action) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = Ui.dp(this, 20);
        box.setPadding(pad, Ui.dp(this, 8), pad, 0);

        TextView read_ = new TextView(this);
        read_.setTextSize(15);
        // A null or empty reading shows the reads-nothing text instead of formatting an empty
        // value.
        read_.setText(read == null || read.length() == 0
                ? getString(R.string.le_reads_nothing)
                : getString(R.string.le_reads_now_fmt, read));
        box.addView(read_);

        final EditText nameEdit = new EditText(this);
        nameEdit.setHint(R.string.le_field_name_hint);
        nameEdit.setSingleLine(true);
        // No keyboard suggestions: it is a name, not prose.
        nameEdit.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        nameEdit.setText(name);
        nameEdit.setSelection(nameEdit.getText().length());
        box.addView(nameEdit);

        final CheckBox strip;
        // Only text fields get the remove-spaces box; for other kinds the save callback always
        // receives false.
        if ("text".equals(kind)) {
            strip = new CheckBox(this);
            strip.setText(R.string.le_remove_spaces);
            strip.setChecked(nospaces);
            box.addView(strip);
        } else strip = null;

        AlertDialog.Builder b = new AlertDialog.Builder(this)
                .setTitle(existingField == null ? R.string.le_name_title
                        : R.string.le_edit_title)
                .setView(box)
                .setPositiveButton(R.string.ok, (d, w) ->
                        action.onSave(nameEdit.getText().toString(),
                                strip != null && strip.isChecked()))
                .setNegativeButton(R.string.cancel, null);
        // Delete is offered only when editing an existing field.
        if (existingField != null)
            b.setNeutralButton(R.string.le_delete, (d, w) -> action.onDelete());
        b.show();
    }

    // ---- saving -----------------------------------------------------------

    private void save() {
        // Ignored without a photo or anchor or while busy; the later checks explain themselves
        // with toasts or a dialog.
        if (work == null || anchor == null || state == ST_BUSY) return;
        if (ocrBusy) {
            Toast.makeText(this, R.string.le_wait_reading, Toast.LENGTH_SHORT).show();
            return;
        }
        String name = etFormatName.getText().toString().trim();
        if (name.length() == 0) {
            Toast.makeText(this, R.string.le_need_name, Toast.LENGTH_SHORT).show();
            etFormatName.requestFocus();
            return;
        }
        if (fields.isEmpty()) {
            Toast.makeText(this, R.string.le_need_field, Toast.LENGTH_LONG).show();
            return;
        }
        // "MRZ" is reserved — from either name.
        if ("mrz".equalsIgnoreCase(LabelFormat.sanitizeName(name))
                || name.equalsIgnoreCase(getString(R.string.fmt_mrz))) {
            Toast.makeText(this, R.string.le_name_taken, Toast.LENGTH_LONG).show();
            return;
        }
        // A text anchor is only as good as the words it can lean on.
        if ("text".equals(anchor.kind)) {
            // Fewer than four anchor words from the current OCR lines blocks saving with a dialog.
            int words = TextAlign.anchorWords(lines, fields,
                    work.getWidth(), work.getHeight()).size();
            if (words < 4) {
                new AlertDialog.Builder(this)
                        .setMessage(R.string.le_need_anchor_text)
                        .setPositiveButton(R.string.ok, null).show();
                return;
            }
        }
        // Names clash case-insensitively against every stored format except the one being edited,
        // matched by its id.
        String keepId = existing != null ? existing.id : "";
        for (LabelFormat f : LabelStore.list(this))
            if (f.name.trim().equalsIgnoreCase(name) && !f.id.equals(keepId)) {
                Toast.makeText(this, R.string.le_name_taken,
                        Toast.LENGTH_LONG).show();
                return;
            }

        LabelFormat fmt = new LabelFormat();
        fmt.id = existing != null ? existing.id : LabelStore.newId();
        fmt.name = name;
        fmt.personal = cbPersonal.isChecked();

        Bitmap toWrite;
        // With an unchanged stored photo, its size and its stored anchor are reused; the in-memory
        // anchor is not used.
        if (existing != null && !imageChanged) {
            toWrite = null;                         // keep the stored photo
            fmt.refW = existing.refW; fmt.refH = existing.refH;
            fmt.anchor = existing.anchor.copy();
        } else {
            int sw = work.getWidth(), sh = work.getHeight();
            // Example: a 2400x1800 photo with k 0.5 is written as 1200x900, sx and sy are both
            // 0.5, and an anchor corner at (1000, 600) is stored at (500, 300); with k of 1 or
            // more work is written as is.
            float k = LabelStore.refScale(sw, sh);
            toWrite = work;
            if (k < 1f)
                toWrite = Bitmap.createScaledBitmap(work,
                        Math.max(1, Math.round(sw * k)),
                        Math.max(1, Math.round(sh * k)), true);
            fmt.refW = toWrite.getWidth(); fmt.refH = toWrite.getHeight();
            float sx = fmt.refW / (float) sw, sy = fmt.refH / (float) sh;
            fmt.anchor = anchor.copy();
            // Corners are x,y pairs in reference-photo pixels; field rectangles need no scaling,
            // being fractions.
            if (!"text".equals(anchor.kind))
                for (int i = 0; i < 4; i++) {
                    fmt.anchor.corners[i * 2] *= sx;
                    fmt.anchor.corners[i * 2 + 1] *= sy;
                }
        }
        // Copies, so the saved format shares no field objects with this screen's list.
        for (LabelFormat.Field f : fields) fmt.fields.add(f.copy());

        // Anchor words are stored in the reference photo's pixels.
        if ("text".equals(anchor.kind)) {
            fmt.anchor.kind = "text";
            fmt.anchor.words.clear();
            // Words are found on work's pixels and scaled by the stored size ratio, which with a
            // kept photo is the stored refW and refH.
            float sx = fmt.refW / (float) work.getWidth();
            float sy = fmt.refH / (float) work.getHeight();
            for (LabelFormat.AnchorWord wd :
                    TextAlign.anchorWords(lines, fields,
                            work.getWidth(), work.getHeight()))
                fmt.anchor.words.add(new LabelFormat.AnchorWord(wd.text,
                        wd.l * sx, wd.t * sy, wd.r * sx, wd.b * sy));
        }

        // toWrite is null when the stored photo is to stay as it is.
        boolean ok = LabelStore.save(this, fmt, toWrite);
        // A scaled copy made here is recycled after writing; work is still shown and is kept.
        if (toWrite != null && toWrite != work) toWrite.recycle();
        if (!ok) {
            Toast.makeText(this, R.string.le_save_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Cleared before finishing so no discard prompt can appear.
        dirty = false;
        Toast.makeText(this, R.string.le_saved, Toast.LENGTH_SHORT).show();
        setResult(RESULT_OK);
        finish();
    }

    // ---- leaving ----------------------------------------------------------

    private boolean dirty;

    private void confirmClose() {
        // dirty is set by field changes, new photos and rotations and cleared only by a successful
        // save; without it the screen closes at once.
        if (!dirty) { finish(); return; }
        new AlertDialog.Builder(this)
                .setTitle(R.string.le_discard_title)
                .setMessage(R.string.le_discard_msg)
                .setPositiveButton(R.string.le_discard, (d, w) -> finish())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    protected void onDestroy() {
        // destroyed and the seq bump make every pending callback and engine control treat its
        // request as dead.
        destroyed = true;
        seq++;                          // any in-flight analysis is dead
        // Drops queued main-thread posts such as onAnalyzed calls or failure toasts.
        handler.removeCallbacksAndMessages(null);
        if (camera != null) camera.release();
        // shutdown lets queued tasks finish; their results are then dropped by the destroyed and
        // seq checks.
        if (worker != null) worker.shutdown();
        if (ocr != null) ocr.close();
        super.onDestroy();
    }
}
