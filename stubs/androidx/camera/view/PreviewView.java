// A stand-in for CameraX's PreviewView: the camera device under Robolectric is replaced by an
// image file (see CameraController); getBitmap gives the current frame, and the image fills the
// view centred (FILL_CENTER) for the analyzer's view coordinates.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }

    public enum StreamState { IDLE, STREAMING }

    private final MutableLiveData<StreamState> streamState = new MutableLiveData<>(StreamState.IDLE);
    private volatile boolean streaming;
    private volatile CameraController controller;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(CameraController cameraController) {
        controller = cameraController;
        cameraController.previewView = this;
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return streamState;
    }

    public Bitmap getBitmap() {
        CameraController c = controller;
        Bitmap frame = c == null ? null : c.current();
        return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, false);
    }

    void streaming(boolean now) {
        if (now == streaming) return;
        streaming = now;
        streamState.postValue(now ? StreamState.STREAMING : StreamState.IDLE);
    }

    /** Image pixels to view pixels: scaled to cover the view, centred; null before layout. */
    Matrix imageToView(int width, int height) {
        int vw = getWidth(), vh = getHeight();
        if (vw == 0 || vh == 0) return null;
        float scale = Math.max((float) vw / width, (float) vh / height);
        Matrix m = new Matrix();
        m.setScale(scale, scale);
        m.postTranslate((vw - width * scale) / 2f, (vh - height * scale) / 2f);
        return m;
    }
}
