// A stand-in for CameraX's CameraController, and for the camera device, which under Robolectric is
// replaced by an image file: the system property rapscan.camera names a PNG/JPEG, or a folder whose
// images the camera shows in turn, a second each in name order. While bound to a started owner the
// camera sees that image upright (rotation 0): analysis frames (YUV 420, Y plane with a row stride
// padded to 64, neutral U/V) go to the analyzer on its executor, each one once the previous is
// closed; takePicture answers with the image as a JPEG. With no image set the camera sees nothing
// (a covered lens): no frames, and captures fail.
package androidx.camera.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.media.Image;
import android.os.SystemClock;
import android.util.Size;

import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.ResolutionFilter;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class CameraController {
    public static final int IMAGE_CAPTURE = 1;
    public static final int IMAGE_ANALYSIS = 2;

    private static final long FRAME_MS = 33;
    private static final float MAX_ZOOM = 10f;
    /** The one camera: the image file. */
    private static final CameraInfo CAMERA = new CameraInfo() { };
    private static final ListenableFuture<Void> DONE = new Done();

    private final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(zoom(1f));
    private volatile Executor analysisExecutor;
    private volatile ImageAnalysis.Analyzer analyzer;
    private volatile ResolutionSelector analysisSelector;
    private final AtomicBoolean frameOut = new AtomicBoolean();
    /** Bound and the owner at least started. */
    volatile boolean started;
    volatile PreviewView previewView;
    /** Sends the frames while bound. */
    private volatile Thread camera;
    private long boundAt;
    private String shownPath;
    private Bitmap shown;
    /** The Y and neutral U/V planes of yuvOf, made once per image (camera thread only). */
    private Bitmap yuvOf;
    private byte[] luma, chroma;

    CameraController() {
    }

    public ListenableFuture<Void> getInitializationFuture() {
        return DONE;
    }

    public void setCameraSelector(CameraSelector cameraSelector) {
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return !cameraSelector.filter(Collections.singletonList(CAMERA)).isEmpty();
    }

    public CameraInfo getCameraInfo() {
        return CAMERA;
    }

    public void setEnabledUseCases(int useCaseEnableBits) {
    }

    public void setImageAnalysisBackpressureStrategy(int strategy) {
    }

    public void setImageAnalysisResolutionSelector(ResolutionSelector resolutionSelector) {
        analysisSelector = resolutionSelector;
    }

    public void setImageAnalysisAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
        analysisExecutor = executor;
        this.analyzer = analyzer;
    }

    public void clearImageAnalysisAnalyzer() {
        analyzer = null;
    }

    public void setImageCaptureMode(int captureMode) {
    }

    public void setImageCaptureResolutionSelector(ResolutionSelector resolutionSelector) {
    }

    public void takePicture(Executor executor, final ImageCapture.OnImageCapturedCallback callback) {
        final Bitmap image = current();
        executor.execute(() -> {
            if (image == null) {
                callback.onError(new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED,
                        "The camera sees no image", null));
                return;
            }
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            callback.onCaptureSuccess(new Frame(ImageFormat.JPEG, image,
                    new Plane(ByteBuffer.wrap(jpeg.toByteArray()), 0, 0)));
        });
    }

    public ListenableFuture<Void> enableTorch(boolean torchEnabled) {
        return DONE;
    }

    public ListenableFuture<Void> setZoomRatio(float zoomRatio) {
        zoomState.postValue(zoom(Math.max(1f, Math.min(zoomRatio, MAX_ZOOM))));
        return DONE;
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }

    /** Starts the camera thread; frames flow while the owner is started. */
    void open() {
        boundAt = System.nanoTime();
        camera = new Thread(this::run, "camera stand-in");
        camera.setDaemon(true);
        camera.start();
    }

    void close() {
        started = false;
        camera = null;
    }

    /** What the camera sees now: null when not started or when no image is set. */
    synchronized Bitmap current() {
        if (!started) return null;
        File[] files = images();
        if (files.length == 0) return null;
        File file = files[(int) ((System.nanoTime() - boundAt) / 1_000_000_000L % files.length)];
        if (!file.getPath().equals(shownPath)) {
            shownPath = file.getPath();
            shown = BitmapFactory.decodeFile(shownPath);
            // The image's size is the only one this camera offers.
            ResolutionSelector selector = analysisSelector;
            ResolutionFilter filter = selector == null ? null : selector.getResolutionFilter();
            if (shown != null && filter != null)
                filter.filter(Collections.singletonList(new Size(shown.getWidth(), shown.getHeight())), 0);
        }
        return shown;
    }

    private static File[] images() {
        String name = System.getProperty("rapscan.camera", "");
        if (name.isEmpty()) return new File[0];
        File named = new File(name);
        File[] files = named.isDirectory()
                ? named.listFiles((dir, n) -> n.toLowerCase(Locale.ROOT).matches(".*\\.(png|jpe?g)"))
                : new File[] {named};
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    private void run() {
        while (camera == Thread.currentThread()) {
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
            Bitmap image = current();
            PreviewView view = previewView;
            if (view != null) view.streaming(image != null);
            final ImageAnalysis.Analyzer a = analyzer;
            Executor executor = analysisExecutor;
            // STRATEGY_KEEP_ONLY_LATEST: one frame out at a time.
            if (image == null || a == null || !frameOut.compareAndSet(false, true)) continue;
            final Frame frame = yuv(image);
            final Matrix toView = view == null ? null : view.imageToView(image.getWidth(), image.getHeight());
            try {
                executor.execute(() -> {
                    if (a.getTargetCoordinateSystem() == ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED)
                        a.updateTransform(toView);
                    a.analyze(frame);
                });
            } catch (RejectedExecutionException e) {
                frameOut.set(false);
            }
        }
    }

    /** The image as a YUV_420_888 frame: BT.601 luma, neutral chroma. */
    private Frame yuv(Bitmap image) {
        int w = image.getWidth(), h = image.getHeight(), stride = (w + 63) & ~63, cw = (w + 1) / 2;
        if (image != yuvOf) {
            int[] argb = new int[w * h];
            image.getPixels(argb, 0, w, 0, 0, w, h);
            luma = new byte[stride * h];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int p = argb[y * w + x];
                    luma[y * stride + x] = (byte) ((77 * (p >> 16 & 255) + 150 * (p >> 8 & 255) + 29 * (p & 255)) >> 8);
                }
            chroma = new byte[cw * ((h + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            yuvOf = image;
        }
        return new Frame(ImageFormat.YUV_420_888, image, new Plane(ByteBuffer.wrap(luma), stride, 1),
                new Plane(ByteBuffer.wrap(chroma), cw, 1), new Plane(ByteBuffer.wrap(chroma), cw, 1));
    }

    private static ZoomState zoom(final float ratio) {
        return new ZoomState() {
            @Override public float getZoomRatio() { return ratio; }
            @Override public float getMaxZoomRatio() { return MAX_ZOOM; }
        };
    }

    /** A frame (YUV, closing it lets the next one out) or a capture (JPEG in plane 0). */
    private final class Frame implements ImageProxy, ImageInfo {
        private final int format;
        private final Bitmap image;
        private final Plane[] planes;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();

        Frame(int format, Bitmap image, Plane... planes) {
            this.format = format;
            this.image = image;
            this.planes = planes;
        }

        @Override public void close() {
            if (format == ImageFormat.YUV_420_888) frameOut.set(false);
        }

        @Override public int getWidth() { return image.getWidth(); }
        @Override public int getHeight() { return image.getHeight(); }
        @Override public PlaneProxy[] getPlanes() { return planes; }
        @Override public ImageInfo getImageInfo() { return this; }
        @Override public Bitmap toBitmap() { return image.copy(Bitmap.Config.ARGB_8888, false); }
        @Override public long getTimestamp() { return timestamp; }
        @Override public int getRotationDegrees() { return 0; }
        @Override public Matrix getSensorToBufferTransformMatrix() { return new Matrix(); }

        /** The same planes as a media image; it is closed through this proxy. */
        @Override public Image getImage() {
            return new Image() {
                @Override public int getFormat() { return format; }
                @Override public int getWidth() { return image.getWidth(); }
                @Override public int getHeight() { return image.getHeight(); }
                @Override public long getTimestamp() { return timestamp; }
                @Override public int getTransform() { return 0; }
                @Override public int getScalingMode() { return 0; }
                @Override public Image.Plane[] getPlanes() { return planes; }
                @Override public void close() { }
            };
        }
    }

    private static final class Plane extends Image.Plane implements ImageProxy.PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        Plane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }

    /** The smallest completed future: every call here is done at once. */
    private static final class Done implements ListenableFuture<Void> {
        @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
        @Override public boolean cancel(boolean mayInterruptIfRunning) { return false; }
        @Override public boolean isCancelled() { return false; }
        @Override public boolean isDone() { return true; }
        @Override public Void get() { return null; }
        @Override public Void get(long timeout, TimeUnit unit) { return null; }
    }
}
