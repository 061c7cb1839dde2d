/*
 * Runs a camera screen that reads licence plates frame by frame, accepts a reading only once the
 * vote object returns a winner, and hands the accepted plates back to the caller as the activity
 * result. onCreate wires the views and buttons, then starts the camera either at once or after the
 * permission request. Each analysed frame reaches onPlateFrame, which filters the plates, stores
 * crops and votes, then either keeps scanning in continuous mode or switches to review. The done
 * flag and the state field are shared by every callback and block work after an exit or outside
 * scanning. Both exits, cancel and finishWithResult, clear pending handler callbacks before
 * finishing.
 */
package com.lannelix.rapscan;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Size;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.view.CameraController;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Licence plate scanner: reads plates from the camera via {@link PlateAnalyzer}, confirms a
 * reading by voting ({@link PlateVote}) and returns the accepted plates as the result.
 * In continuous mode every newly seen plate is collected; otherwise one plate is read and
 * optionally shown for review.
 */
public class PlateActivity extends AppCompatActivity {
	private static final int REQ_CAMERA = 4761;
	/**
	 * The two phases held in state: SCANNING feeds frames to the vote, while REVIEW ignores frames
	 * and shows the accepted plate with the scan-again button.
	 */
	private static final int SCANNING = 0, REVIEW = 1;

	private ScanConfig cfg;
	private PreviewView previewView;
	private OverlayView overlay;
	private TextView tvPlate, tvHint, tvList, btnTorch, btnCam, btnZoom;
	private Button btnAgain, btnAction;

	private LifecycleCameraController controller;
	private PlateAnalyzer analyzer;
	private ExecutorService analysisExecutor;
	private ToneGenerator tone;
	private Vibrator vibrator;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * done becomes true on any exit or on destroy and is never cleared, so late frames and delayed
	 * unpin runnables do nothing afterwards.
	 */
	private boolean torchOn, zoom2, done;
	private int state = SCANNING;

	private final PlateVote vote = new PlateVote();
	private final ArrayList<String> plates = new ArrayList<>();      // collected readable texts
	private final ArrayList<String> countries = new ArrayList<>();   // country per plate, same order
	/**
	 * Keyed by plate text, so a later crop of the same text replaces the earlier one.
	 */
	private final HashMap<String, byte[]> crops = new HashMap<>();   // plate text -> crop of that plate
	private byte[] photoBytes;                                       // attached to the result if cfg.photo

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Draw edge-to-edge; the chrome insets are applied below.
		androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		cfg = ScanConfig.from(this, getIntent());
		// Sweep leftover photo cache files
		DocPhoto.cleanupAsync(this);
		setContentView(R.layout.activity_plate);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		previewView = findViewById(R.id.previewView);
		overlay = findViewById(R.id.overlay);
		overlay.setShowAim(false);
		overlay.setShowUnread(false);
		tvPlate = findViewById(R.id.tvPlate);
		tvHint = findViewById(R.id.tvHint);
		tvList = findViewById(R.id.tvList);
		btnTorch = findViewById(R.id.btnTorch);
		btnCam = findViewById(R.id.btnCam);
		btnZoom = findViewById(R.id.btnZoom);
		btnAgain = findViewById(R.id.btnAgain);
		btnAction = findViewById(R.id.btnAction);
		TextView tvTitle = findViewById(R.id.tvTitle);
		TextView btnClose = findViewById(R.id.btnClose);
		TextView tvVersion = findViewById(R.id.tvVersion);
		// Keep header/footer clear of the system bars.
		View chrome = findViewById(R.id.chrome);
		Ui.applyInsets(chrome);
		tvVersion.setText("v2.9.7");
		tvTitle.setText(cfg.title.isEmpty() ? getString(R.string.mode_plate) : cfg.title);
		// No camera switch button on the plate screen.
		btnCam.setVisibility(View.GONE);
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { cancel(); }
		});
		btnAction.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Finishes with a result in review, or in continuous mode once at least one plate
				// is collected; otherwise it cancels, matching the label chosen in updateUi.
				if (state == REVIEW || (cfg.continuous && !plates.isEmpty())) finishWithResult();
				else cancel();
			}
		});
		btnAgain.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { scanAgain(); }
		});
		btnTorch.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				torchOn = !torchOn;
				if (controller != null) controller.enableTorch(torchOn);
				styleToggle(btnTorch, torchOn);
			}
		});
		btnZoom.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				zoom2 = !zoom2;
				if (controller != null) controller.setZoomRatio(zoom2 ? 2f : 1f);
				btnZoom.setText(zoom2 ? R.string.zoom_2x : R.string.zoom_1x);
				styleToggle(btnZoom, zoom2);
			}
		});
		getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
			@Override public void handleOnBackPressed() { cancel(); }
		});

		// The controller does not exist yet, so this only records the wish; startCamera switches
		// the torch on once the camera is bound.
		torchOn = cfg.torch;
		styleToggle(btnTorch, torchOn);
		styleToggle(btnZoom, false);
		// Sets the hint and button labels for the empty scanning state before any frame arrives.
		updateUi(null);

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
				== PackageManager.PERMISSION_GRANTED) startCamera();
		else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQ_CAMERA);
	}

	private void styleToggle(TextView b, boolean on) {
		b.setBackgroundResource(on ? R.drawable.btn_toggle_on : R.drawable.btn_secondary);
		b.setTextColor(ContextCompat.getColor(this, on ? R.color.ink : R.color.paper));
	}

	@Override
	public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
		super.onRequestPermissionsResult(code, perms, res);
		if (code != REQ_CAMERA) return;
		// An empty result array, as when the request is interrupted, counts as a denial and
		// cancels.
		if (res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED) startCamera();
		else { Toast.makeText(this, R.string.cam_denied, Toast.LENGTH_LONG).show(); cancel(); }
	}

	private void startCamera() {
		controller = new LifecycleCameraController(this);
		// "front" = front camera; otherwise rear
		controller.setCameraSelector(cfg.camera.equals("front")
				? CameraSelector.DEFAULT_FRONT_CAMERA : CameraSelector.DEFAULT_BACK_CAMERA);
		controller.setEnabledUseCases(CameraController.IMAGE_ANALYSIS);
		// Frames that arrive while analysis is busy are dropped, so each result reflects the
		// current view rather than a backlog.
		controller.setImageAnalysisBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST);
		// Plates are long and thin: a wide 1920x1080 analysis buffer.
		controller.setImageAnalysisResolutionSelector(new ResolutionSelector.Builder()
				.setResolutionStrategy(new ResolutionStrategy(new Size(1920, 1080),
						ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER))
				.build());
		Executor main = ContextCompat.getMainExecutor(this);
		// A single thread runs the analyzer, so frames are analysed one at a time; the main
		// executor is also handed to PlateAnalyzer, and onPlateFrame touches views, so it relies
		// on running on the main thread.
		analysisExecutor = Executors.newSingleThreadExecutor();
		analyzer = new PlateAnalyzer(cfg.plateCountry, cfg.platePersonal, cfg.photo,
				analysisExecutor, main, new PlateAnalyzer.Listener() {
			@Override public void onFrame(List<Plates.Found> found, List<RectF> boxes, List<byte[]> jpegs) {
				onPlateFrame(found, boxes, jpegs);
			}
		});
		controller.setImageAnalysisAnalyzer(analysisExecutor, analyzer);
		controller.bindToLifecycle(this);
		previewView.setController(controller);
		// Applies a torch state set from config or toggled while the permission prompt was open.
		if (torchOn) controller.enableTorch(true);
	}

	private void onPlateFrame(List<Plates.Found> found, List<RectF> boxes, List<byte[]> jpegs) {
		// Frames after an exit or during review are dropped without touching the vote.
		if (done || state != SCANNING) return;
		// If any non-personal plate is in the frame, personal plates are left out
		boolean hasPublic = false;
		// Example: a frame with one personal and one public plate keeps only the public one; a
		// frame holding only personal plates keeps them all.
		for (Plates.Found f : found) if (!f.personal) { hasPublic = true; break; }
		ArrayList<Plates.Found> use = new ArrayList<>();
		ArrayList<RectF> useBoxes = new ArrayList<>();
		// jpegs may be null, leaving useJpegs null; a shorter jpegs list is padded with null so
		// indexes stay aligned with use and useBoxes.
		ArrayList<byte[]> useJpegs = jpegs == null ? null : new ArrayList<byte[]>();
		for (int i = 0; i < found.size(); i++) {
			Plates.Found f = found.get(i);
			if (hasPublic && f.personal) continue;
			use.add(f);
			useBoxes.add(boxes.get(i));
			if (useJpegs != null) useJpegs.add(i < jpegs.size() ? jpegs.get(i) : null);
		}
		ArrayList<String> texts = new ArrayList<>();
		for (int i = 0; i < use.size(); i++) {
			texts.add(use.get(i).text);
			// Crops are stored for every candidate before voting, so the winner's crop is on hand
			// even if its only crop came in an earlier frame.
			if (useJpegs != null && i < useJpegs.size() && useJpegs.get(i) != null)
				crops.put(use.get(i).text, useJpegs.get(i));
		}
		// vote.add returns null until a text is confirmed; meanwhile the best candidate of this
		// frame is shown as a provisional reading.
		String winner = vote.add(texts);
		if (winner == null) {
			Plates.Found best = Plates.best(use);
			updateUi(best != null ? best.text : null);
			return;
		}
		// texts, use and useBoxes share one order, so the winner's index picks out its Found entry
		// and its box.
		int wi = texts.indexOf(winner);
		Plates.Found wf = use.get(wi);
		// In continuous mode a plate already collected is not added again, and resetting the vote
		// makes the next confirmation start from an empty count.
		if (cfg.continuous && plates.contains(winner)) { vote.reset(); return; }
		plates.add(winner);
		countries.add(wf.country);
		// The photo is the crop of the first accepted plate that had one; later plates never
		// replace it.
		if (photoBytes == null && crops.get(winner) != null) photoBytes = crops.get(winner);
		RectF b = useBoxes.get(wi);
		// The float box is rounded to whole pixels, e.g. left 10.5 becomes 11 and right 99.4
		// becomes 99.
		overlay.pin(new OverlayView.Item(winner, "PLATE",
				new Rect(Math.round(b.left), Math.round(b.top), Math.round(b.right), Math.round(b.bottom)), null, true));
		Output.onAccepted(this, cfg, winner, "PLATE");
		if (cfg.beep) beep();
		if (cfg.vibrate) vibrate();
		vote.reset();
		if (cfg.continuous) {
			// After 900 ms the pin is removed so the next plate can be shown; the check skips this
			// after an exit or a switch to review.
			handler.postDelayed(new Runnable() {
				@Override public void run() { if (!done && state == SCANNING) overlay.unpin(); }
			}, 900);
			updateUi(null);
		} else {
			state = REVIEW;
			updateUi(null);
			// Without review, a single scan finishes straight away with its one plate.
			if (!cfg.review) finishWithResult();
		}
	}

	private void scanAgain() {
		// Only allowed from review; clears everything collected so the next accepted plate is
		// again the first one, which the result fields and photo depend on.
		if (done || state != REVIEW) return;
		plates.clear();
		countries.clear();
		crops.clear();
		photoBytes = null;
		vote.reset();
		overlay.unpin();
		state = SCANNING;
		updateUi(null);
	}

	private void updateUi(String candidate) {
		// Shows the last accepted plate; in single-scan mode that is the only one.
		if (state == REVIEW && !plates.isEmpty()) {
			tvPlate.setText(plates.get(plates.size() - 1));
			tvPlate.setVisibility(View.VISIBLE);
			tvHint.setText(R.string.plate_done);
		} else if (cfg.continuous) {
			tvPlate.setVisibility(View.GONE);
			tvHint.setText(candidate != null
					? getString(R.string.plate_reading_fmt, candidate) : getString(R.string.plate_hint));
		} else {
			// Single scan: the candidate is shown as the big text while voting
			tvPlate.setVisibility(candidate != null ? View.VISIBLE : View.GONE);
			if (candidate != null) tvPlate.setText(candidate);
			tvHint.setText(candidate != null ? R.string.plate_confirming : R.string.plate_hint);
		}
		if (cfg.continuous) {
			StringBuilder sb = new StringBuilder();
			// Newest first: plates [A, B, C] give the text "C\nB\nA".
			for (int i = plates.size() - 1; i >= 0; i--) {
				if (sb.length() > 0) sb.append('\n');
				sb.append(plates.get(i));
			}
			tvList.setText(sb.toString());
			tvList.setVisibility(plates.isEmpty() ? View.GONE : View.VISIBLE);
		}
		boolean review = state == REVIEW;
		btnAgain.setVisibility(review ? View.VISIBLE : View.GONE);
		// Label: review_use in review, finish in continuous mode with plates, otherwise done,
		// matching the branches of the action click handler.
		btnAction.setText(review ? R.string.review_use
				: (cfg.continuous && !plates.isEmpty() ? R.string.finish : R.string.done));
	}

	private void beep() {
		try {
			// The ToneGenerator is created on the first beep and reused; any failure to create or
			// play it is swallowed so feedback never stops the scan.
			if (tone == null) tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
			tone.startTone(ToneGenerator.TONE_PROP_BEEP, 80);
		} catch (Exception ignored) { }
	}

	private void vibrate() {
		try {
			if (vibrator == null) vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			if (vibrator == null || !vibrator.hasVibrator()) return;
			// VibrationEffect exists from API 26 (O); older devices use the duration overload,
			// both for 40 ms.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				vibrator.vibrate(VibrationEffect.createOneShot(40, VibrationEffect.DEFAULT_AMPLITUDE));
			else vibrator.vibrate(40);
		} catch (Exception ignored) { }
	}

	private void cancel() {
		// The done guard makes repeated close or back presses harmless, and clearing the handler
		// drops a pending unpin.
		if (done) return;
		done = true;
		handler.removeCallbacksAndMessages(null);
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	/** Single exit: result intent with the plates, field JSON ({plate,country}) and
	 * optional photo attachment. */
	private void finishWithResult() {
		// Does nothing without plates, so a RESULT_OK always carries at least one plate; done
		// blocks a second call.
		if (done || plates.isEmpty()) return;
		done = true;
		handler.removeCallbacksAndMessages(null);
		ArrayList<String> tags = new ArrayList<>();
		// One "PLATE" tag per plate, forming a list parallel to plates.
		for (int i = 0; i < plates.size(); i++) tags.add("PLATE");
		Intent res = Output.buildResult(plates, tags);
		JSONObject fields = new JSONObject();
		try {
			// The fields JSON describes only the first plate and its country; countries is kept in
			// the same order as plates.
			fields.put("plate", plates.get(0));
			fields.put("country", countries.get(0));
		} catch (JSONException ignored) { }
		res.putExtra("fields", fields.toString());
		// A photo is attached only when the config asks for one and a crop was captured.
		if (cfg.photo && photoBytes != null) DocPhoto.saveAndAttach(this, photoBytes, res);
		setResult(Activity.RESULT_OK, res);
		Output.onClosed(getApplicationContext(), cfg, plates, tags);
		finish();
	}

	@Override
	protected void onDestroy() {
		// done is set first so any frame delivered during teardown is ignored.
		done = true;
		handler.removeCallbacksAndMessages(null);
		if (analyzer != null) analyzer.close();
		if (analysisExecutor != null) analysisExecutor.shutdown();
		if (tone != null) {
			final ToneGenerator t = tone;
			tone = null;
			// Release after a short delay.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override public void run() { try { t.release(); } catch (Exception ignored) { } }
			}, 400);
		}
		super.onDestroy();
	}
}
