package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * The sheet photo fitted into the view, with the codes read on it as green quads and the
 * unread and predicted ones as red rings. Marks are in the photo's pixels.
 */
public final class SheetView extends View {
    private Bitmap bitmap;
    private List<float[]> read = new ArrayList<>(), predicted = new ArrayList<>(), unread = new ArrayList<>();
    private float unreadR;
    private final int green, red, greenFill;
    private final float density;
    private final Matrix m = new Matrix();
    private final Paint bmPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public SheetView(Context c, AttributeSet a) {
        super(c, a);
        density = c.getResources().getDisplayMetrics().density;
        green = ContextCompat.getColor(c, R.color.good);
        red = ContextCompat.getColor(c, R.color.bad);
        greenFill = (green & 0x00FFFFFF) | 0x40000000;       // alpha 0.25
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        fill.setStyle(Paint.Style.FILL);
    }

    /** A tap on the view runs the listener. */
    void setTapListener(Runnable r) {
        setOnClickListener(r == null ? null : v -> r.run());
    }

    /** Drops the photo (recycled) and the marks. */
    void clear() {
        setContent(null, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /** Shows the photo, which the view now owns; the one it held is recycled. */
    void setContent(Bitmap b, List<float[]> read, List<float[]> predicted, List<float[]> unread) {
        if (bitmap != null && bitmap != b && !bitmap.isRecycled()) bitmap.recycle();
        bitmap = b;
        setMarks(read, predicted, unread, 0f);
    }

    boolean hasBitmap() {
        return bitmap != null && !bitmap.isRecycled();
    }

    /**
     * Read quads, predicted points and unread quads; rings have radius unreadR, an unread quad's
     * ring half its diagonal when unreadR is 0.
     */
    void setMarks(List<float[]> read, List<float[]> predicted, List<float[]> unread, float unreadR) {
        this.read = read;
        this.predicted = predicted;
        this.unread = unread;
        this.unreadR = unreadR;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasBitmap() || getWidth() == 0 || getHeight() == 0) return;
        float s = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        m.setScale(s, s);
        m.postTranslate((getWidth() - bitmap.getWidth() * s) / 2f, (getHeight() - bitmap.getHeight() * s) / 2f);
        canvas.save();
        canvas.concat(m);
        canvas.drawBitmap(bitmap, 0, 0, bmPaint);
        // Strokes keep their on-screen width at any fit scale.
        stroke.setStrokeWidth(3f * density / s);
        stroke.setColor(green);
        fill.setColor(greenFill);
        for (float[] q : read) {
            path.reset();
            PickOnPhotoView.addQuad(path, q);
            canvas.drawPath(path, fill);
            canvas.drawPath(path, stroke);
        }
        stroke.setColor(red);
        stroke.setStrokeWidth(2f * density / s);
        for (float[] p : predicted) canvas.drawCircle(p[0], p[1], unreadR, stroke);
        for (float[] q : unread) {
            float r = unreadR > 0 ? unreadR : LabelMath.diag(q) * 0.5f;
            canvas.drawCircle((q[0] + q[2] + q[4] + q[6]) / 4f, (q[1] + q[3] + q[5] + q[7]) / 4f, r, stroke);
        }
        canvas.restore();
    }
}
