/*
 * Wraps a CameraX LifecycleCameraController bound to the activity for still capture. It reports
 * readiness once the preview streams and any settle window after a camera change has passed. A
 * self-rescheduling main-thread tick grabs a preview bitmap and analyses it on the worker through
 * DocPrep and LiveHint. It then posts the raw hint back for smoothing, so the listener hears only
 * changes. takePhoto defers until settled, takes an alignment thumbnail from the preview, then
 * captures a JPEG delivered on the worker. Posted runnables check released, so release stops
 * further work without cancelling posts.
 */
package com.lannelix.rapscan;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.view.LifecycleCameraController;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Owns a CameraX preview for taking photos: camera cycling, torch, a settle
 * window before capture, and periodic live hints from the preview.
 */
final class LabelCamera {
    /**
     * Minimum wait after a camera is applied or cycled, both before isReady turns true and before
     * takePhoto shoots.
     */
    private static final long SETTLE_MS = 1600L;
    /**
     * Period of the hint tick; while an analysis is still running, ticks skip rather than queue.
     */
    private static final long HINT_EVERY_MS = 900L;
    /** Smooths the raw hints across ticks. */
    private final LiveHint.Smoother hintSmoother = new LiveHint.Smoother();
    /**
     * Last hint delivered to the listener; 0 means no hint is shown.
     */
    private int hintShown = 0;

    interface HintListener {
        boolean wanted();     // caller decides: is the matching mode active?
        void onHint(int hint); // runs on the main thread, only when the hint changed
    }

    private final AppCompatActivity activity;
    private final PreviewView previewView;
    private final ExecutorService worker;
    private List<Cameras.Info> camList = new ArrayList<>();
    private LifecycleCameraController controller;
    private String choice; // current camera choice token
    private boolean torchOn;
    private boolean streaming;
    private boolean released;
    private HintListener hintListener;
    /**
     * True while a frame is with the worker; it is set and cleared only on the main thread, so at
     * most one analysis runs at a time.
     */
    private boolean hintBusy;
    private final Runnable hintTick = new Runnable() {
        @Override
        public void run() {
            final HintListener listener = hintListener;
            if (released || listener == null)
                return;
            // Rescheduled before any other check, so the tick keeps running while a listener is
            // set and stops only when released or when the listener is cleared.
            previewView.postDelayed(this, HINT_EVERY_MS);

            // No point analysing a frame while the camera is still settling.
            if (hintBusy || !isReady())
                return;
            // When hints are not wanted, a single 0 clears a shown hint and the smoother restarts,
            // so old history does not carry over when hints resume.
            if (!listener.wanted()) {
                if (hintShown != 0) {
                    hintShown = 0;
                    hintSmoother.reset();
                    listener.onHint(0);
                }
                return;
            }

            final Bitmap frame;
            try {
                frame = previewView.getBitmap(); // call from main thread
            } catch (RuntimeException e) {
                return;
            }
            if (frame == null)
                return;
            hintBusy = true;
            try {
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        // raw stays 0, meaning no hint, if analysis throws.
                        int raw = 0;
                        try {
                            DocPrep.Prep prep = DocPrep.analyse(frame);
                            raw = LiveHint.decide(prep.report, prep.quad,
                                    frame.getWidth(), frame.getHeight());
                        } catch (RuntimeException ignored) {
                            // a bad frame hints nothing, not everything
                        }
                        try {
                            // The frame is recycled on the worker once analysis is done; the main
                            // thread no longer holds it.
                            frame.recycle();
                        } catch (RuntimeException ignored) {
                        }
                        final int decided = raw;
                        previewView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Cleared first, so the busy flag never stays set whatever happens
                                // to this result.
                                hintBusy = false;
                                final HintListener listener2 = hintListener;
                                if (released || listener2 == null)
                                    return;
                                // wanted is asked again because it may have changed during
                                // analysis; only a changed smoothed value reaches onHint.
                                int hint = listener2.wanted()
                                        ? hintSmoother.next(decided) : 0;
                                if (hint != hintShown) {
                                    hintShown = hint;
                                    listener2.onHint(hint);
                                }
                            }
                        });
                    }
                });
            } catch (RuntimeException e) {
                hintBusy = false; // executor rejected the task
                try {
                    frame.recycle();
                } catch (RuntimeException ignored) {
                }
            }
        }
    };

    LabelCamera(AppCompatActivity activity, PreviewView previewView, ExecutorService worker, String initialChoice) {
        this.activity = activity;
        this.previewView = previewView;
        this.worker = worker;
        // A null initial choice becomes the empty string, the same value used when a saved camera
        // is gone.
        this.choice = initialChoice == null ? "" : initialChoice;
        this.camList = Cameras.list(activity);
    }

    /** Start the periodic hint ticks once; toggle by setting the listener. */
    void setHintListener(HintListener listener) {
        // Ticks are posted only when the listener goes from null to set, so swapping listeners
        // keeps a single tick chain; clearing the listener ends that chain at its next run.
        boolean startTicks = hintListener == null;
        this.hintListener = listener;
        // Each listener change restarts smoothing and treats nothing as shown.
        hintSmoother.reset();
        hintShown = 0;
        if (listener != null && startTicks && !released)
            previewView.postDelayed(hintTick, HINT_EVERY_MS);
    }

    interface ReadyListener {
        void onReadyChanged(boolean ready);
    }

    interface PhotoListener {
        void onPhoto(byte[] jpeg, int rotationDeg, RotMatch.Gray previewThumb);

        void onFailed();
    }

    boolean hasMultipleCameras() {
        return camList.size() > 1;
    }

    String shortLabel() {
        return Cameras.shortLabelFor(choice, camList);
    }

    boolean isTorchOn() {
        return torchOn;
    }

    boolean isStarted() {
        return controller != null && !released;
    }

    /** Streaming and past the settle window. */
    boolean isReady() {
        // settledAt starts at 0, so until a camera is applied or cycled, only streaming matters.
        return controller != null && !released && streaming
                && SystemClock.uptimeMillis() >= settledAt;
    }

    private long settledAt;
    private boolean lastReady;
    private ReadyListener readyListener;

    /** Tell the host when the isReady() state flips (timed re-check after settle). */
    void setReadyListener(ReadyListener listener) {
        readyListener = listener;
        // The listener gets the current state at once; after that, checkReady reports only flips.
        lastReady = isReady();
        if (readyListener != null)
            readyListener.onReadyChanged(lastReady);
    }

    private void checkReady() {
        boolean now = isReady();
        if (now != lastReady) {
            lastReady = now;
            if (readyListener != null)
                readyListener.onReadyChanged(now);
        }
        // While still settling, a recheck is posted just after the window ends: with settledAt
        // 1600 ms ahead, the recheck runs at 1630 ms, when isReady flips true and the listener
        // hears it.
        long wait = settledAt - SystemClock.uptimeMillis();
        if (!released && streaming && wait > 0)
            previewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released)
                        checkReady();
                }
            }, wait + 30);
    }

    void start(boolean initialTorch) {
        torchOn = initialTorch;
        controller = new LifecycleCameraController(activity);
        controller.setCameraSelector(CameraSelector.DEFAULT_BACK_CAMERA);
        controller.setEnabledUseCases(LifecycleCameraController.IMAGE_CAPTURE);
        // Quality mode plus the highest available resolution for sharper captures.
        controller.setImageCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY);
        controller.setImageCaptureResolutionSelector(new ResolutionSelector.Builder()
                .setResolutionStrategy(ResolutionStrategy.HIGHEST_AVAILABLE_STRATEGY)
                .build());
        controller.bindToLifecycle(activity);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setController(controller);
        previewView.getPreviewStreamState().observe(activity, new Observer<PreviewView.StreamState>() {
            @Override
            public void onChanged(PreviewView.StreamState s) {
                // Any state other than STREAMING makes the camera not ready again.
                streaming = (s == PreviewView.StreamState.STREAMING);
                checkReady();
            }
        });
        // Fallback in case the stream-state observer never reports STREAMING.
        previewView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // After 4 s the stream is assumed live, so isReady can still turn true.
                if (!released && !streaming) {
                    streaming = true;
                    checkReady();
                }
            }
        }, 4000);
        controller.getInitializationFuture().addListener(new Runnable() {
            @Override
            public void run() {
                // The future may complete after release or while the activity is going away; the
                // controller is then left alone.
                if (released || activity.isFinishing() || activity.isDestroyed())
                    return;
                if (!Cameras.isAuto(choice)) {
                    // If applying the saved camera fails, the choice falls back to empty with no
                    // settle window; otherwise the new lens gets SETTLE_MS.
                    if (!Cameras.apply(controller, choice, camList))
                        choice = ""; // saved camera gone
                    else
                        settledAt = SystemClock.uptimeMillis() + SETTLE_MS;
                }
                checkReady();
                applyTorch();
            }
        }, ContextCompat.getMainExecutor(activity));
        // Re-assert the torch shortly after start.
        if (torchOn)
            previewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released)
                        applyTorch();
                }
            }, 800);
    }

    void setTorch(boolean on) {
        torchOn = on;
        applyTorch();
    }

    private void applyTorch() {
        if (controller == null || released)
            return;
        try {
            controller.enableTorch(torchOn);
        } catch (Exception ignored) {
            // no flash unit — the tap has no target
        }
    }

    /** Next camera in the enumerated cycle; returns the new label (null if unavailable). */
    String cycleCamera() {
        // Returns null without a toast when there is nothing to cycle; the toast appears only when
        // Cameras.cycle finds no next camera.
        if (controller == null || released || camList.size() < 2)
            return null;
        Cameras.Info next = Cameras.cycle(controller, camList, choice);
        if (next == null) {
            Toast.makeText(activity, R.string.cam_unavailable, Toast.LENGTH_SHORT).show();
            return null;
        }
        choice = next.choice;
        // The new choice is saved under the label camera key and restarts the settle window, which
        // checkReady then reports and rechecks.
        Prefs.set(activity, Prefs.cameraKey("label"), choice);
        settledAt = SystemClock.uptimeMillis() + SETTLE_MS;
        checkReady();
        // Reset zoom on lens switch.
        try {
            controller.setZoomRatio(1.0f);
        } catch (Exception ignored) {
        }
        // Lens switches re-apply the torch.
        applyTorch();
        if (torchOn)
            previewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!released)
                        applyTorch();
                }
            }, 600);
        return next.label;
    }

    /** Waits out in-flight settling, then reads the thumb on the
     *  calling thread and shoots. */
    void takePhoto(final PhotoListener listener) {
        // Fails at once on the calling thread when not started or already released.
        if (controller == null || released) {
            listener.onFailed();
            return;
        }
        // Wait out the settle window before capturing.
        long wait = settledAt - SystemClock.uptimeMillis();
        // Re-enters after the remaining wait and checks again, so a camera cycled meanwhile pushes
        // the capture later still.
        if (wait > 0) {
            previewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    takePhoto(listener);
                }
            }, wait);
            return;
        }
        // Alignment thumb from the preview bitmap; front cameras get none.
        RotMatch.Gray preview;
        Bitmap rgb = null;
        try {
            rgb = previewView.getBitmap();
            // Any failure getting or shrinking the preview only means no thumbnail; the capture
            // goes ahead.
            preview = RotMatch.fromBitmap(rgb, 48);
        } catch (Throwable ignored) {
            preview = null;
        }
        // The full preview bitmap is recycled right away; only the thumbnail is kept.
        if (rgb != null) {
            try {
                rgb.recycle();
            } catch (Throwable ignored) {
            }
        }
        final RotMatch.Gray previewThumb = !Cameras.isFront(choice, camList) ? preview : null;
        try {
            // The callback runs on worker, so onPhoto and onFailed from a capture arrive off the
            // main thread.
            controller.takePicture(worker, new ImageCapture.OnImageCapturedCallback() {
                @Override
                public void onCaptureSuccess(ImageProxy image) {
                    byte[] jpeg = null;
                    int rot = 0;
                    try {
                        // The first plane holds the encoded JPEG; the rotation is passed on
                        // separately, not applied to the bytes.
                        ByteBuffer buf = image.getPlanes()[0].getBuffer();
                        jpeg = new byte[buf.remaining()];
                        buf.get(jpeg);
                        rot = image.getImageInfo().getRotationDegrees();
                    } catch (Throwable t) {
                        jpeg = null;
                    } finally {
                        // Closing in finally hands the image back to CameraX even when copying
                        // fails.
                        image.close();
                    }
                    if (jpeg == null)
                        listener.onFailed();
                    else
                        listener.onPhoto(jpeg, rot, previewThumb);
                }

                @Override
                public void onError(ImageCaptureException exc) {
                    listener.onFailed();
                }
            });
        } catch (Exception e) {
            // If takePicture throws at once, onFailed still runs, on the calling thread.
            listener.onFailed();
        }
    }

    void release() {
        // Set first, so pending posted runnables and the init future return early; controller
        // stays non-null, but isStarted and isReady report false.
        released = true;
        hintListener = null;
        if (controller != null)
            try {
                controller.unbind();
            } catch (Exception ignored) {
            }
    }
}
