/*
 * Shows a bitmap with overlays for barcode quads, text-line boxes, fractional field rects, an
 * anchor tag and a live drag rectangle, and turns touches into listener callbacks. Image and view
 * are linked by one uniform scale plus offset (scale, ox, oy), which onDraw, hit testing and the
 * gesture code all read and write. A pinch detector and two-finger centroid tracking change that
 * transform. A single-finger gesture is settled only on ACTION_UP, as either a rectangle or a tap
 * that is resolved against fields, then bars, then lines. Touches are ignored until setImage
 * supplies a bitmap, and the overlay setters replace their lists whole.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Interactive label editor: pinch to zoom (with a floor of "fit the whole
 * label"), two-finger pan, and a one-finger mode that either draws a rect
 * (drag) or selects (tap) - the meaning of a tap depends on what's under it.
 */
public class LabelEditView extends View {

    /**
     * Drawn rects arrive in image pixels, clamped to the bitmap; each tap index refers to the
     * position in the list last passed to setFields or setDetections.
     */
    public interface Listener {
        void onDrawRect(float l, float t, float r, float b); // image px
        void onTapBar(int idx);
        void onTapField(int idx);
        void onTapLine(int idx);
    }

    /**
     * MODE_ONE is entered only on ACTION_DOWN, so once a gesture goes multi-finger it cannot fall
     * back into drawing until the next first touch.
     */
    private static final int MODE_NONE = 0, MODE_ONE = 1, MODE_MULTI = 2;
    /**
     * Relative to the fit scale, not absolute: if fitting gives 0.25, the maximum is 2.0.
     */
    private static final float MAX_ZOOM = 8f;

    private Listener listener;
    private final ScaleGestureDetector scaleDetector;

    private Bitmap bitmap;
    private final ArrayList<float[]> barQuads = new ArrayList<>();
    private final ArrayList<OcrLine> lines = new ArrayList<>();
    private final ArrayList<LabelFormat.Field> fields = new ArrayList<>();
    /**
     * Eight floats in image pixels; only its bounding box is used, to place the tag.
     */
    private float[] anchorQuad;
    private String anchorLabel = "anchor";

    // view transform: view = img * scale + (ox, oy)
    private float scale = 1f, minScale = 1f, ox, oy;
    /**
     * Set by any pinch or pan so onSizeChanged keeps the user's view (only clamping it) instead of
     * refitting; setImage clears it.
     */
    private boolean userZoomed;

    private int mode = MODE_NONE;
    /**
     * All in view pixels; lastCx/lastCy hold the previous centroid of the fingers so each
     * multi-finger MOVE pans by the change in centroid.
     */
    private float downX, downY, curX, curY, lastCx, lastCy;
    private boolean drawing;
    private final float slop, dp;

    private final Matrix drawMatrix = new Matrix();
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint barFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lineLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint lineHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fieldFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fieldLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tagText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bandLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF tmp = new RectF();

    public LabelEditView(Context c) { this(c, null); }

    public LabelEditView(Context c, AttributeSet a) {
        super(c, a);
        dp = c.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(c).getScaledTouchSlop();

        int good = ContextCompat.getColor(c, R.color.good);
        int forest = ContextCompat.getColor(c, R.color.forest);
        int clay = ContextCompat.getColor(c, R.color.clay);
        int paper = ContextCompat.getColor(c, R.color.paper);

        barFill.setStyle(Paint.Style.FILL);
        // Keeps the colour's RGB but forces alpha 0x55, so bars are tinted without hiding the
        // image.
        barFill.setColor((good & 0x00FFFFFF) | 0x55000000);
        barLine.setStyle(Paint.Style.STROKE);
        barLine.setStrokeWidth(2.5f * dp);
        barLine.setColor(good);
        barLine.setStrokeJoin(Paint.Join.ROUND);
        lineLine.setStyle(Paint.Style.STROKE);
        lineLine.setStrokeWidth(1.25f * dp);
        lineLine.setColor(clay);
        lineLine.setStrokeJoin(Paint.Join.ROUND);
        lineHalo.setStyle(Paint.Style.STROKE);
        lineHalo.setStrokeWidth(3.5f * dp);
        lineHalo.setColor(0xCCFFFFFF); // light halo
        lineHalo.setStrokeJoin(Paint.Join.ROUND);
        fieldFill.setStyle(Paint.Style.FILL);
        fieldFill.setColor((forest & 0x00FFFFFF) | 0xB8000000);
        fieldLine.setStyle(Paint.Style.STROKE);
        fieldLine.setStrokeWidth(2f * dp);
        fieldLine.setColor(forest);
        labelPaint.setColor(paper);
        labelPaint.setTextSize(sp(13));
        labelPaint.setFakeBoldText(true);
        pillPaint.setStyle(Paint.Style.FILL);
        pillPaint.setColor(forest);
        tagFill.setStyle(Paint.Style.FILL);
        tagFill.setColor(clay);
        tagText.setColor(paper);
        tagText.setTextSize(sp(11));
        tagText.setFakeBoldText(true);
        bandFill.setStyle(Paint.Style.FILL);
        bandFill.setColor((clay & 0x00FFFFFF) | 0x33000000);
        bandLine.setStyle(Paint.Style.STROKE);
        bandLine.setStrokeWidth(2f * dp);
        bandLine.setColor(clay);
        bandLine.setPathEffect(new DashPathEffect(new float[]{10f * dp, 6f * dp}, 0));

        // The scale is clamped to [minScale, minScale*MAX_ZOOM] and f is recomputed as the ratio
        // actually applied, so the focus stays fixed. Example: scale 1, ox 0, focus x 100, factor
        // 2 gives ox = 100 - 100*2 = -100, and image x 100 still lands at 100*2 - 100 = 100.
        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector d) {
                if (bitmap == null) return true;
                float f = d.getScaleFactor();
                float ns = Math.max(minScale, Math.min(minScale * MAX_ZOOM, scale * f));
                f = ns / scale;
                float fx = d.getFocusX(), fy = d.getFocusY();
                ox = fx - (fx - ox) * f;
                oy = fy - (fy - oy) * f;
                scale = ns;
                userZoomed = true;
                clampOffset();
                invalidate();
                return true;
            }
        });
    }

    private float sp(float size) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                size, getResources().getDisplayMetrics());
    }

    // --- public api ----------------------------------------------------------

    public void setListener(Listener l) { listener = l; }

    public void setAnchorLabel(String s) { anchorLabel = s; }

    /**
     * If the view is not measured yet, fit returns early; onSizeChanged then fits because
     * userZoomed is now false.
     */
    public void setImage(Bitmap b) {
        bitmap = b;
        userZoomed = false;
        drawing = false;
        mode = MODE_NONE;
        fit();
        invalidate();
    }

    /**
     * The lists are copied, but the quad arrays and line objects are kept by reference; null
     * clears that category.
     */
    public void setDetections(List<float[]> bars, List<OcrLine> txtLines) {
        barQuads.clear();
        if (bars != null) barQuads.addAll(bars);
        lines.clear();
        if (txtLines != null) lines.addAll(txtLines);
        invalidate();
    }

    /**
     * Field edges are fractions of the bitmap size (see fieldRect), so they survive a change of
     * image resolution.
     */
    public void setFields(List<LabelFormat.Field> fs) {
        fields.clear();
        if (fs != null) fields.addAll(fs);
        invalidate();
    }

    /** The anchor label's own quad (image px), drawn distinctly as the anchor. */
    public void setAnchorQuad(float[] quad) {
        anchorQuad = quad;
        invalidate();
    }

    // --- view <-> image mapping ----------------------------------------------

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Without a user zoom the image is refitted; otherwise the zoom is kept and the offset is
        // clamped again for the new size.
        if (!userZoomed) fit(); else clampOffset();
    }

    private void fit() {
        Bitmap b = bitmap;
        float vw = getWidth(), vh = getHeight();
        if (b == null || vw <= 0 || vh <= 0) return;
        // Chooses the smaller ratio so the whole bitmap is visible, and that value becomes the
        // zoom floor. Example: view 1000x500 and bitmap 2000x2000 give s = min(0.5, 0.25) = 0.25,
        // a 500x500 image, ox = 250 and oy = 0.
        float s = Math.min(vw / b.getWidth(), vh / b.getHeight());
        minScale = scale = s;
        ox = (vw - b.getWidth() * s) / 2f;
        oy = (vh - b.getHeight() * s) / 2f;
    }

    /** Keep the image from drifting past its own edges. */
    private void clampOffset() {
        Bitmap b = bitmap;
        if (b == null) return;
        float vw = getWidth(), vh = getHeight();
        float iw = b.getWidth() * scale, ih = b.getHeight() * scale;
        // An axis narrower than the view is centred; a wider one keeps ox in [vw - iw, 0].
        // Example: vw 1000 and iw 1500 allow ox from -500 to 0, so no gap shows at either edge.
        if (iw <= vw) ox = (vw - iw) / 2f;
        else ox = Math.max(vw - iw, Math.min(0f, ox));
        if (ih <= vh) oy = (vh - ih) / 2f;
        else oy = Math.max(vh - ih, Math.min(0f, oy));
    }

    /**
     * Inverse of view = img * scale + offset; this is used for touch points before hit testing or
     * reporting.
     */
    private float imgX(float vx) { return (vx - ox) / scale; }
    private float imgY(float vy) { return (vy - oy) / scale; }

    // --- touch ---------------------------------------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null) return true;
        // Fed every event before the switch so a pinch and a centroid pan can act in the same
        // MOVE.
        scaleDetector.onTouchEvent(e);

        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a scrolling parent from stealing drags and pans once a finger is down.
                getParent().requestDisallowInterceptTouchEvent(true);
                mode = MODE_ONE;
                downX = curX = e.getX();
                downY = curY = e.getY();
                drawing = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = MODE_MULTI;
                drawing = false;
                // Rebases the centroid on all current fingers, including the new one, so the next
                // MOVE does not pan by the jump in centroid.
                setLastFocus(e, -1);
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (e.getPointerCount() >= 2) {
                    mode = MODE_MULTI;
                    float fx = 0, fy = 0;
                    for (int i = 0; i < e.getPointerCount(); i++) {
                        fx += e.getX(i);
                        fy += e.getY(i);
                    }
                    fx /= e.getPointerCount();
                    fy /= e.getPointerCount();
                    ox += fx - lastCx;
                    oy += fy - lastCy;
                    userZoomed = true;
                    clampOffset();
                    lastCx = fx;
                    lastCy = fy;
                    invalidate();
                } else if (mode == MODE_ONE) {
                    curX = e.getX();
                    curY = e.getY();
                    // Drawing starts only after the finger moves more than 1.5 times the touch
                    // slop from the down point; anything smaller stays a tap.
                    if (!drawing && Math.hypot(curX - downX, curY - downY) > slop * 1.5f)
                        drawing = true;
                    if (drawing) invalidate();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                // The lifting pointer is still counted in this event, so its index is skipped to
                // rebase the centroid on the remaining fingers and avoid a jump.
                setLastFocus(e, e.getActionIndex());
                // getPointerCount includes the pointer being lifted, hence the -1.
                if (e.getPointerCount() - 1 < 2) mode = MODE_NONE;
                break;
            }
            case MotionEvent.ACTION_UP:
                // Only a gesture that stayed single-finger commits anything; a tap is tested at
                // the down point, not where the finger lifted.
                if (mode == MODE_ONE) {
                    curX = e.getX();
                    curY = e.getY();
                    if (drawing) finishDrawing();
                    else handleTap(imgX(downX), imgY(downY));
                }
                mode = MODE_NONE;
                drawing = false;
                invalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
                mode = MODE_NONE;
                drawing = false;
                invalidate();
                break;
        }
        return true;
    }

    /**
     * ignoreIdx -1 averages every pointer; if no pointer remains, the previous centroid is kept.
     */
    private void setLastFocus(MotionEvent e, int ignoreIdx) {
        float fx = 0, fy = 0;
        int n = 0;
        for (int i = 0; i < e.getPointerCount(); i++) {
            if (i == ignoreIdx) continue;
            fx += e.getX(i);
            fy += e.getY(i);
            n++;
        }
        if (n > 0) {
            lastCx = fx / n;
            lastCy = fy / n;
        }
    }

    private void finishDrawing() {
        Bitmap b = bitmap;
        // Sorting the corners lets a drag in any direction give l <= r and t <= bo before clamping
        // to the bitmap.
        float l = imgX(Math.min(downX, curX)), r = imgX(Math.max(downX, curX));
        float t = imgY(Math.min(downY, curY)), bo = imgY(Math.max(downY, curY));
        l = Math.max(0, l);
        t = Math.max(0, t);
        r = Math.min(b.getWidth(), r);
        bo = Math.min(b.getHeight(), bo);
        // The minimum is 12dp on screen turned into image pixels: with dp 2 and scale 0.25 it is
        // 96 image px. A drag entirely outside the image leaves r < l and is rejected here.
        float minPx = 12f * dp / scale; // tiny drags are ignored
        if (r - l < minPx || bo - t < minPx) return;
        if (listener != null) listener.onDrawRect(l, t, r, bo);
    }

    /**
     * Priority is fields, then bars, then lines; the first category with a hit consumes the tap.
     * The pad is 8dp of screen distance expressed in image pixels.
     */
    private void handleTap(float ix, float iy) {
        if (listener == null) return;
        float pad = 8f * dp / scale; // tap tolerance in image px
        // fields: topmost (later added) wins
        for (int i = fields.size() - 1; i >= 0; i--) {
            RectF fr = fieldRect(fields.get(i));
            // Fields get only half the pad on each side.
            if (ix >= fr.left - pad * 0.5f && ix <= fr.right + pad * 0.5f
                    && iy >= fr.top - pad * 0.5f && iy <= fr.bottom + pad * 0.5f) {
                listener.onTapField(i);
                return;
            }
        }
        // bars: inside quad, else nearest centre within pad
        int bestBar = -1;
        float bestBd = Float.MAX_VALUE;
        for (int i = 0; i < barQuads.size(); i++) {
            float[] q = barQuads.get(i);
            // Being inside a quad wins at once, in list order, even over a padded candidate with a
            // nearer centre found earlier.
            if (insideQuad(ix, iy, q)) { listener.onTapBar(i); return; }
            float[] bb = LabelMath.bounds(q);
            if (ix >= bb[0] - pad && ix <= bb[2] + pad
                    && iy >= bb[1] - pad && iy <= bb[3] + pad) {
                float[] c = LabelMath.centre(q);
                float d = (float) Math.hypot(ix - c[0], iy - c[1]);
                if (d < bestBd) { bestBd = d; bestBar = i; }
            }
        }
        if (bestBar >= 0) { listener.onTapBar(bestBar); return; }
        // lines: inside quad, or padded box for lines without one; nearest centre wins
        int bestLine = -1;
        float bestLd = Float.MAX_VALUE;
        for (int i = 0; i < lines.size(); i++) {
            OcrLine l = lines.get(i);
            float d;
            // A line with a quad counts only if the point is strictly within its quad, without
            // padding; a line without one uses its padded axis box. Among the matches, the nearest
            // centre wins.
            if (l.hasQuad() && insideQuad(ix, iy, l.q)) {
                d = (float) Math.hypot(ix - l.cx(), iy - l.cy());
                if (d < bestLd) { bestLd = d; bestLine = i; }
            } else if (!l.hasQuad() && ix >= l.l - pad * 0.5f && ix <= l.r + pad * 0.5f
                    && iy >= l.t - pad * 0.5f && iy <= l.b + pad * 0.5f) {
                d = (float) Math.hypot(ix - l.cx(), iy - l.cy());
                if (d < bestLd) { bestLd = d; bestLine = i; }
            }
        }
        if (bestLine >= 0) listener.onTapLine(bestLine);
    }

    /**
     * For each edge the cross product tells which side the point is on; the point counts as inside
     * when no two edges disagree in sign, whatever the winding, and zero (on the edge line) counts
     * as inside. Example: square (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5) give 0.5 on every
     * edge, so it is inside.
     */
    private static boolean insideQuad(float x, float y, float[] q) {
        boolean pos = false, neg = false;
        for (int i = 0; i < 4; i++) {
            float ax = q[2 * i], ay = q[2 * i + 1];
            float bx = q[2 * ((i + 1) % 4)], by = q[2 * ((i + 1) % 4) + 1];
            float cross = (bx - ax) * (y - ay) - (by - ay) * (x - ax);
            if (cross > 0) pos = true;
            else if (cross < 0) neg = true;
        }
        return !(pos && neg);
    }

    /**
     * Allocates a new rect on each call and reads the bitmap, so it is reached only from paths
     * that have already checked that the bitmap is non-null.
     */
    private RectF fieldRect(LabelFormat.Field f) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        return new RectF(f.l * w, f.t * h, f.r * w, f.b * h);
    }

    // --- drawing -------------------------------------------------------------

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap b = bitmap;
        // A recycled bitmap cannot be drawn, so all overlays are skipped too.
        if (b == null || b.isRecycled()) return;

        // The same scale-then-translate as the view = img * scale + (ox, oy) mapping, so overlays
        // computed by hand line up with the bitmap.
        drawMatrix.reset();
        drawMatrix.setScale(scale, scale);
        drawMatrix.postTranslate(ox, oy);
        canvas.drawBitmap(b, drawMatrix, bitmapPaint);

        // text-line quads first (faint)
        for (OcrLine l : lines) {
            if (l.hasQuad()) {
                float[] q = l.q;
                path.reset();
                path.moveTo(ox + q[0] * scale, oy + q[1] * scale);
                for (int i = 1; i < 4; i++) path.lineTo(ox + q[2 * i] * scale, oy + q[2 * i + 1] * scale);
                path.close();
                // The wider white halo goes under the thin stroke so lines stay visible on dark
                // and light print.
                canvas.drawPath(path, lineHalo);
                canvas.drawPath(path, lineLine);
            } else canvas.drawRect(ox + l.l * scale, oy + l.t * scale,
                    ox + l.r * scale, oy + l.b * scale, lineLine);
        }
        // barcode quads
        for (float[] q : barQuads) drawQuad(canvas, q, true);
        // fields
        for (LabelFormat.Field f : fields) drawField(canvas, f);
        // anchor tag
        if (anchorQuad != null) drawAnchorTag(canvas, anchorQuad);
        // in-progress drag band
        if (drawing) {
            // The drag band uses the raw view coordinates of the touch, so it follows the finger
            // even outside the image, unlike the clamped rect reported later.
            float l = Math.min(downX, curX), r = Math.max(downX, curX);
            float t = Math.min(downY, curY), bo = Math.max(downY, curY);
            canvas.drawRect(l, t, r, bo, bandFill);
            canvas.drawRect(l, t, r, bo, bandLine);
        }
    }

    /**
     * The shared path is reset here and reused, so drawing is not reentrant across quads.
     */
    private void drawQuad(Canvas c, float[] q, boolean fill) {
        path.reset();
        path.moveTo(ox + q[0] * scale, oy + q[1] * scale);
        for (int i = 1; i < 4; i++) path.lineTo(ox + q[2 * i] * scale, oy + q[2 * i + 1] * scale);
        path.close();
        if (fill) c.drawPath(path, barFill);
        c.drawPath(path, barLine);
    }

    private void drawField(Canvas c, LabelFormat.Field f) {
        RectF r = fieldRect(f);
        tmp.set(ox + r.left * scale, oy + r.top * scale,
                ox + r.right * scale, oy + r.bottom * scale);
        float rad = 6f * dp;
        c.drawRoundRect(tmp, rad, rad, fieldFill);
        c.drawRoundRect(tmp, rad, rad, fieldLine);
        String name = f.name;
        float pad = 5f * dp;
        float lh = labelPaint.getTextSize();
        // The name goes inside only when the box is taller than a text line plus padding and wider
        // than 24dp; clipping keeps a long name inside the box.
        if (tmp.height() >= lh + pad * 2 && tmp.width() > 24f * dp) {
            c.save();
            c.clipRect(tmp);
            c.drawText(name, tmp.left + pad, tmp.top + pad + lh * 0.85f, labelPaint);
            c.restore();
        } else {
            // box too small to hold the text: name chip floats above instead
            float tw = labelPaint.measureText(name) + pad * 2;
            float th = lh + pad;
            float chipTop = tmp.top - th - 2 * dp;
            // The chip normally sits above the box; if that would cross the top of the view, it
            // moves just below it.
            if (chipTop < 0) chipTop = tmp.bottom + 2 * dp;
            RectF chip = new RectF(tmp.left, chipTop, tmp.left + tw, chipTop + th);
            float cr = th / 2;
            c.drawRoundRect(chip, cr, cr, pillPaint);
            c.drawText(name, chip.left + pad, chip.bottom - pad * 0.7f, labelPaint);
        }
    }

    private void drawAnchorTag(Canvas c, float[] q) {
        float[] bb = LabelMath.bounds(q);
        float left = ox + bb[0] * scale, top = oy + bb[1] * scale;
        String txt = anchorLabel;
        float tw = tagText.measureText(txt) + 8 * dp;
        float th = tagText.getTextSize() + 4 * dp;
        float tagTop = top - th - 2 * dp;
        // Like the field chip, the tag flips below the quad's bottom edge when there is no room
        // above it.
        if (tagTop < 0) tagTop = oy + bb[3] * scale + 2 * dp;
        RectF tag = new RectF(left, tagTop, left + tw, tagTop + th);
        float r = th / 2;
        c.drawRoundRect(tag, r, r, tagFill);
        c.drawText(txt, tag.left + 4 * dp, tag.bottom - 4 * dp * 0.8f, tagText);
    }
}
