/*
 * Runs ML Kit text recognition on camera frames one at a time and turns the recognized lines into
 * plate finds through Plates.find. Each find's box is mapped from the upright image into view
 * coordinates, and finds, boxes and optional crops go to the listener on the main executor. The
 * matrix stored by updateTransform is shared state: until it arrives, every frame is closed
 * unread. The busy flag admits one frame at a time, and that frame stays open until the completion
 * callback on the work executor is done with it, including any crop.
 */
package com.lannelix.rapscan;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.Image;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Letar registreringsskyltar i kamerarutor med ML Kit och rapporterar fynden,
 * deras rutor i vykoordinater och ev. en jpg av bästa fyndet på huvudtråden.
 */
final class PlateAnalyzer implements ImageAnalysis.Analyzer {
    /**
     * Called on the main executor once per analyzed frame, and the three lists share indices.
     * crops is null when no photo was requested; otherwise it holds a jpg or null at the best
     * find's index and null elsewhere.
     */
    interface Listener { void onFrame(List<Plates.Found> plates, List<RectF> view, List<byte[]> crops); }

    private final String mode;
    private final boolean personal;
    private final boolean wantPhoto; // beskär bästa fyndet till jpg
    private final Executor work;
    private final Executor main; // återkoppling till skärmen på huvudtråden
    private final TextRecognizer recognizer =
            TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    /**
     * Set while a frame is in the recognizer; frames arriving meanwhile are closed and dropped
     * instead of queued.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final Listener listener;

    /**
     * Null until updateTransform has run, and frames are dropped while it is null. It holds a
     * copy, so later changes to the camera's Matrix do not reach it.
     */
    private volatile Matrix sensorToTarget;
    private volatile boolean closed;

    PlateAnalyzer(String mode, boolean personal, boolean wantPhoto, Executor work, Executor main,
            Listener listener) {
        this.mode = mode;
        this.personal = personal;
        this.wantPhoto = wantPhoto;
        final Executor base = work;
        // When the work executor rejects the completion callback, that frame's result is dropped
        // silently instead of the exception reaching the recognizer task.
        this.work = command -> { try { base.execute(command); } catch (RejectedExecutionException stopped) { /* avstängd exekutor - resultatet släpps */ } };
        this.main = main;
        this.listener = listener;
    }

    @Override public int getTargetCoordinateSystem() { return 1; } // vy-refererade koordinater

    // Sensor till vykoordinater.
    @Override public void updateTransform(Matrix matrix) {
        sensorToTarget = matrix == null ? null : new Matrix(matrix);
    }

    /**
     * The flag is set first so that analyze and deliveries already queued on the main executor
     * stop; closing an already closed recognizer is ignored.
     */
    void close() {
        closed = true;
        try { recognizer.close(); } catch (Exception already) { /* är det redan stängt så är det stängt */ }
    }

    private static void closeQuietly(ImageProxy frame) {
        try { frame.close(); } catch (Exception already) { /* samma sak */ }
    }

    @Override public void analyze(ImageProxy frame) {
        try {
            Matrix transform = sensorToTarget;
            // busy is taken only after the cheaper checks pass, and every early exit closes the
            // frame so the camera can deliver the next one.
            if (closed || transform == null || !busy.compareAndSet(false, true)) { closeQuietly(frame); return; }
            Image image = frame.getImage();
            if (image == null) { busy.set(false); closeQuietly(frame); return; }
            int width = frame.getWidth();
            int height = frame.getHeight();
            int rotation = frame.getImageInfo().getRotationDegrees();
            // Roterad bild till vy: invertera sensor -> roterad bild och lägg på sensor -> vy.
            Matrix buffer = new Matrix(frame.getImageInfo().getSensorToBufferTransformMatrix());
            Matrix uprightToView = new Matrix();
            Matrix sensorToUpright = new Matrix(buffer);
            RectF inSensor = new RectF(0, 0, width, height);
            // For 90 and 270 degrees the upright size swaps width and height, e.g. a 640x480
            // buffer becomes 480x640, which matches the rotated image whose coordinates the
            // recognizer reports.
            RectF inUpright = (rotation == 90 || rotation == 270)
                    ? new RectF(0, 0, height, width) : new RectF(0, 0, width, height);
            sensorToUpright.postConcat(HybridAnalyzer.rectToRect(inSensor, inUpright, rotation));
            // If the sensor-to-upright matrix cannot be inverted, the frame is still recognized,
            // but no finds are kept and the listener gets empty lists.
            boolean invertible = sensorToUpright.invert(uprightToView);
            uprightToView.postConcat(transform);
            recognizer.process(InputImage.fromMediaImage(image, rotation))
                    .addOnCompleteListener(work, task -> {
                        List<Plates.Found> frameFinds = new ArrayList<>();
                        List<RectF> frameRects = new ArrayList<>();
                        List<byte[]> frameCrops = wantPhoto ? new ArrayList<byte[]>() : null;
                        try {
                            if (invertible && task.isSuccessful() && task.getResult() != null) {
                                List<Plates.Found> found = Plates.find(Ocr.convert(task.getResult()),
                                        mode, personal);
                                // The best find is chosen before the loop and compared by
                                // reference, so only that one is cropped.
                                Plates.Found chosen = Plates.best(found);
                                for (Plates.Found plate : found) {
                                    RectF inFrame = new RectF(plate.l, plate.t, plate.r, plate.b);
                                    uprightToView.mapRect(inFrame);
                                    frameFinds.add(plate);
                                    frameRects.add(inFrame);
                                    if (frameCrops == null) continue;
                                    // bara bästa fyndet beskärs till jpg
                                    frameCrops.add(plate == chosen
                                            ? cropFrame(frame, rotation, plate) : null);
                                }
                            }
                        } catch (Exception ignored) {
                        } finally {
                            // The frame is closed only here, after any crop, because cropFrame
                            // reads its pixels. busy is released after the close, so the next
                            // frame cannot start while this one is still open.
                            closeQuietly(frame);
                            busy.set(false);
                        }
                        // Runs even when recognition failed, delivering empty lists. closed is
                        // checked again on the main thread because close may come after the result
                        // was built.
                        main.execute(() -> { if (!closed) listener.onFrame(frameFinds, frameRects, frameCrops); });
                    });
        } catch (Exception weird) {
            busy.set(false);
            closeQuietly(frame);
        } catch (Throwable fatal) {
            closeQuietly(frame);
            throw fatal;
        }
    }

    /**
     * Rotates the full frame bitmap by the frame's rotation so the plate's upright coordinates
     * apply to it. It then widens the box on each side and clamps it to the image. Example: a
     * plate from x 100 to 200 and y 50 to 80 grows by 40 and 12, giving x 60, y 38, width 180 and
     * height 54 when the image is large enough.
     */
    @SuppressWarnings({"deprecation", "UnsafeOptInUsageError"})
    private static byte[] cropFrame(ImageProxy frame, int rotation, Plates.Found plate) {
        Bitmap full = null;
        Bitmap upright = null;
        Bitmap cropped = null;
        try {
            full = frame.toBitmap();
            if (rotation == 0) {
                upright = full;
            } else {
                Matrix turn = new Matrix();
                turn.postRotate(rotation);
                upright = Bitmap.createBitmap(full, 0, 0,
                        full.getWidth(), full.getHeight(), turn, true);
            }
            // 40 % marginal runt skylten
            float grow = (plate.r - plate.l) * 0.4f;
            float grow2 = (plate.b - plate.t) * 0.4f;
            int x = Math.max(0, Math.round(plate.l - grow));
            int y = Math.max(0, Math.round(plate.t - grow2));
            int width = Math.min(upright.getWidth(), Math.round(plate.r + grow)) - x;
            int height = Math.min(upright.getHeight(), Math.round(plate.b + grow2)) - y;
            // After clamping, a side under 16 pixels gives null; a box lying outside the image
            // gives a negative size here.
            if (width < 16 || height < 16) return null;
            cropped = Bitmap.createBitmap(upright, x, y, width, height);
            return DocPhoto.jpeg(cropped, 1600);
        } catch (RuntimeException | OutOfMemoryError failed) {
            return null;
        } finally {
            if (cropped != null) cropped.recycle();
            // full is not recycled twice when no rotation made it the upright bitmap; any runtime
            // failure or lack of memory leaves null at the best find's crop index.
            if (upright != null && upright != full) upright.recycle();
            if (full != null) full.recycle();
        }
    }

}
