/*
 * Shows a bitmap through a photo-to-view matrix, draws item outlines from a PickLogic over it in
 * photo coordinates, and turns touches into pans, pinch zooms, taps, double taps and rubber-band
 * rectangles that it passes to the logic. Touches are ignored until setData has supplied both a
 * bitmap and a logic. The single matrix m is shared by drawing, by the edge clamp and, through its
 * inverse, by mapping touches to photo points. After each selection change made here, the
 * selection paths are rebuilt and the listener is notified; changes made elsewhere come in through
 * selectionChanged.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * The photo with pick-on-photo overlays. Gestures: one-finger drag pans, two
 * fingers pinch-zoom + pan, a tap selects a piece, a second tap at the same spot
 * undoes that tap and zooms to the piece (or back to the overview), and
 * rubber-band box mode drags a selection rectangle. Outlines are a wide dark
 * stroke under a thin bright one, scaled to stay a few pixels wide at any zoom,
 * over a translucent fill, with a second emphasis ring in dimension-text mode.
 */
final class PickOnPhotoView extends View {

    /**
     * Notified after a tap, a double-tap restore or a finished rectangle changes the selection;
     * selectionChanged does not call it.
     */
    interface Listener {
        void onSelectionChanged();
    }

    private static final float TARGET_DP = 40f;
    /**
     * Longest gap in uptime milliseconds for a second tap to count as a double tap.
     */
    private static final long DOUBLE_TAP_MS = 300;

    private final float density;
    /**
     * Touch slop in view pixels: a finger that stays within it on both axes is still a tap, and
     * four slops per axis is the double-tap radius.
     */
    private final float slop;
    private final ScaleGestureDetector scaler;

    private Listener listener;
    private Bitmap bitmap;
    private PickLogic logic;

    /**
     * m maps photo pixels to view pixels; inv is recomputed from it on every toPhoto call.
     */
    private final Matrix m = new Matrix();
    private final Matrix inv = new Matrix();
    private final float[] vals = new float[9];
    /**
     * Output of toPhoto; each call overwrites it, so a caller that needs two points must copy the
     * first one.
     */
    private final float[] pt = new float[2];
    private final RectF tmp = new RectF();
    /**
     * Document bounds in photo pixels from logic.docBounds; when empty, the overview fits the
     * whole photo.
     */
    private final RectF docRect = new RectF();
    /**
     * Set by fitDocument; pinch and zoomTo keep the scale inside this range.
     */
    private float minScale = 1f;
    private float maxScale = 8f;

    private final Paint bmPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint dark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bright = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selDark = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selTint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dragPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dragDark = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * allPath and emphPath are built once per setData; selPath and linePath are rebuilt on each
     * selection change.
     */
    private final Path allPath = new Path();
    private final Path emphPath = new Path();
    private final Path selPath = new Path();
    private final Path linePath = new Path();

    private boolean rectMode;
    private boolean scaling;
    /**
     * Set when a second finger lands and kept until up or cancel, so the remaining finger neither
     * pans nor taps.
     */
    private boolean multi;
    private boolean moved;
    private boolean dragging;
    private float lastX;
    private float lastY;
    private float downX;
    private float downY;
    /**
     * Rubber-band corners in view pixels; 0 is the down point, 1 is the latest move.
     */
    private float rx0;
    private float ry0;
    private float rx1;
    private float ry1;
    private long lastTapAt;
    private float lastTapX;
    private float lastTapY;

    // The selection state before the most recent tap; a second tap within
    // DOUBLE_TAP_MS and a few slops of it restores this state instead of
    // tapping again. Cleared once it has been restored.
    private boolean[] beforeLastTap;

    /**
     * The outline stroke widths are set on each draw because they depend on zoom; the drag paints
     * keep fixed dp widths because they are drawn in screen space.
     */
    PickOnPhotoView(Context c) {
        super(c);
        density = c.getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(c).getScaledTouchSlop();
        for (Paint p : new Paint[]{dark, bright, selDark, selLine, dragPaint, dragDark}) {
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeJoin(Paint.Join.ROUND);
        }
        tint.setStyle(Paint.Style.FILL);
        selTint.setStyle(Paint.Style.FILL);
        dark.setColor(Color.argb(170, 0, 0, 0));
        bright.setColor(Color.argb(245, 247, 244, 238));
        tint.setColor(Color.argb(46, 31, 77, 58));          // verdigris wash
        selTint.setColor(Color.argb(46, 192, 104, 60));     // terracotta wash
        selDark.setColor(Color.argb(210, 0, 0, 0));
        selLine.setColor(Color.rgb(192, 104, 60));          // terracotta ring
        dragPaint.setColor(Color.rgb(247, 244, 238));
        dragDark.setColor(Color.argb(200, 0, 0, 0));
        dragPaint.setStrokeWidth(2f * density);
        dragDark.setStrokeWidth(4f * density);
        setBackgroundColor(Color.BLACK);

        scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { scaling = true; return true; }
            // The target scale is clamped first and the factor is taken relative to the current
            // scale; e.g. cur 2, minScale 1, factor 0.4 gives target 1 and f 0.5. The scale stays
            // uniform because every postScale uses equal factors, so MSCALE_X is enough.
            @Override public boolean onScale(ScaleGestureDetector d) {
                float cur = currentScale();
                float target = Math.max(minScale, Math.min(maxScale, cur * d.getScaleFactor()));
                float f = target / cur;
                m.postScale(f, f, d.getFocusX(), d.getFocusY());
                clamp();
                invalidate();
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector d) { scaling = false; }
        });
    }

    void setListener(Listener l) { this.listener = l; }

    /**
     * buildPaths runs before fitDocument because it fills docRect, which the fit uses.
     */
    void setData(Bitmap b, PickLogic l) {
        bitmap = b;
        logic = l;
        buildPaths();
        fitDocument();
        invalidate();
    }

    void setRectMode(boolean on) { rectMode = on; dragging = false; invalidate(); }
    boolean isRectMode() { return rectMode; }
    /** Reset to the document-fit overview. */
    void resetZoom() { fitDocument(); invalidate(); }

    private float currentScale() { m.getValues(vals); return vals[Matrix.MSCALE_X]; }

    /**
     * q holds four corners as x,y pairs in drawing order; the outline is closed.
     */
    static void addQuad(Path p, float[] q) {
        p.moveTo(q[0], q[1]); p.lineTo(q[2], q[3]);
        p.lineTo(q[4], q[5]); p.lineTo(q[6], q[7]); p.close();
    }

    /**
     * Items get the emphasis ring only when logic.mode() is 1 and the item is numeric.
     */
    private void buildPaths() {
        allPath.reset(); emphPath.reset(); docRect.setEmpty();
        if (logic == null) return;
        for (int i = 0, n = logic.items.size(); i < n; i++) {
            PickLogic.Item it = logic.items.get(i);
            addQuad(allPath, it.q);
            if (logic.mode() == 1 && it.numeric) addQuad(emphPath, it.q);
        }
        float[] d = logic.docBounds();
        if (d != null) docRect.set(d[0], d[1], d[2], d[3]);
        rebuildSelection();
    }

    /**
     * A group ring is added only when every member of the group is selected and groupQuad returns
     * a quad.
     */
    private void rebuildSelection() {
        selPath.reset(); linePath.reset();
        if (logic == null) return;
        for (int i = 0, n = logic.items.size(); i < n; i++)
            if (logic.isSelected(i)) addQuad(selPath, logic.items.get(i).q);
        for (int g = 0, ng = logic.groupCount(); g < ng; g++) {
            if (!logic.isGroupFullySelected(g)) continue;
            float[] q = logic.groupQuad(g);
            if (q != null) addQuad(linePath, q);
        }
    }

    /** Overview: show the whole photo; tall strips fit the width instead and
     *  open at the top of the document. */
    private void fitDocument() {
        // Resetting first leaves the identity matrix when there is no bitmap or no size yet;
        // onSizeChanged runs the fit again once a size exists.
        m.reset();
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float vw = getWidth(), vh = getHeight();
        float bw = bitmap.getWidth(), bh = bitmap.getHeight();
        float whole = Math.min(vw / bw, vh / bh);
        float filled = vw / bw;               // fit-width
        // Strip rule, e.g. a 1000x2000 view and a 1000x4000 photo: whole is 0.5 and filled is 1,
        // and 4000 exceeds 2700, so fit-width scale 1 is used.
        float s = (bh * filled > vh * 1.35f) ? filled : whole;   // strip: fill the width
        minScale = s;
        // Allows at least 8x the minimum and at least 5 photo-to-dp density units.
        maxScale = Math.max(s * 8f, 5f * density);
        RectF tgt = new RectF(0, 0, bw, bh);
        if (!docRect.isEmpty()) {
            // Pads the document by 4% plus 8 photo pixels on each side, clipped to the photo.
            float padX = docRect.width() * 0.04f + 8;
            float padY = docRect.height() * 0.04f + 8;
            tgt.set(Math.max(0, docRect.left - padX), Math.max(0, docRect.top - padY),
                    Math.min(bw, docRect.right + padX), Math.min(bh, docRect.bottom + padY));
        }
        // Clamping means a small document cannot be fitted below minScale.
        float fit = Math.min(vw / tgt.width(), vh / tgt.height());
        fit = Math.max(minScale, Math.min(maxScale, fit));
        m.postScale(fit, fit);
        float tx = (vw - tgt.width() * fit) * 0.5f - tgt.left * fit;
        // When the target is taller than the view it is top-aligned; otherwise it is centred
        // vertically.
        float ty = (tgt.height() * fit > vh)
                ? -tgt.top * fit                      // strip: open at the top
                : (vh - tgt.height() * fit) * 0.5f - tgt.top * fit;
        m.postTranslate(tx, ty);
        clamp();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        fitDocument();
    }

    /**
     * Per axis: a photo no larger than the view is centred; a larger one is shifted to close any
     * gap at an edge. E.g. with a view width of 1000 and a photo mapped to 50..1550, dx is -50.
     */
    private void clamp() {
        if (bitmap == null) return;
        RectF r = tmp;
        r.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
        m.mapRect(r);
        float dx = 0, dy = 0;
        if (r.width() <= getWidth()) dx = ((float) getWidth() - r.width()) * 0.5f - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = ((float) getHeight() - r.height()) * 0.5f - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        m.postTranslate(dx, dy);
    }

    /**
     * Maps a view point to photo pixels, leaving the result in pt.
     */
    private void toPhoto(float vx, float vy) {
        m.invert(inv);
        pt[0] = vx; pt[1] = vy;
        inv.mapPoints(pt);
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        if (bitmap == null || bitmap.isRecycled()) return;
        c.save();
        c.concat(m);
        c.drawBitmap(bitmap, 0, 0, bmPaint);
        if (logic != null && !logic.items.isEmpty()) {
            // k converts dp to photo pixels at the current zoom; e.g. density 3 and scale 2 give k
            // 1.5, so a 3.5k stroke is 5.25 photo px, or 3.5 dp on screen. The 0.01 floor avoids
            // dividing by zero.
            float k = density / Math.max(0.01f, currentScale());   // constant on-screen ring width
            boolean dim = logic.mode() == 1;
            c.drawPath(allPath, tint);
            dark.setStrokeWidth((dim ? 3f : 3.5f) * k);
            bright.setStrokeWidth((dim ? 1f : 1.5f) * k);
            // Dimension-text mode mutes the base outlines so the emphasis rings stand out.
            bright.setAlpha(dim ? 150 : 245); dark.setAlpha(dim ? 110 : 170);
            c.drawPath(allPath, dark);
            c.drawPath(allPath, bright);
            if (dim) {
                c.drawPath(emphPath, tint);
                dark.setStrokeWidth(4.5f * k); bright.setStrokeWidth(2f * k);
                dark.setAlpha(190); bright.setAlpha(255);
                c.drawPath(emphPath, dark);
                c.drawPath(emphPath, bright);
            }
            if (!selPath.isEmpty()) {
                // Group rings are drawn under the piece outlines, and only while something is
                // selected; selLine's alpha is reset to 255 before the selection uses it.
                if (!linePath.isEmpty()) {
                    selDark.setStrokeWidth(4.5f * k);
                    selLine.setStrokeWidth(2f * k); selLine.setAlpha(170);
                    c.drawPath(linePath, selDark);
                    c.drawPath(linePath, selLine);
                    selLine.setAlpha(255);
                }
                c.drawPath(selPath, selTint);
                selDark.setStrokeWidth(6f * k); selLine.setStrokeWidth(3f * k);
                c.drawPath(selPath, selDark);
                c.drawPath(selPath, selLine);
            }
        }
        c.restore();
        // After restore the canvas is in view pixels, and the rectangle is normalised because the
        // drag can go in any direction.
        if (dragging) {                                // screen space
            float l = Math.min(rx0, rx1), r = Math.max(rx0, rx1);
            float t = Math.min(ry0, ry1), b = Math.max(ry0, ry1);
            c.drawRect(l, t, r, b, dragDark);
            c.drawRect(l, t, r, b, dragPaint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        if (bitmap == null || logic == null) return false;
        // The scale detector sees each event first, so the scaling flag is current in the switch.
        scaler.onTouchEvent(e);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = e.getX(); downY = lastY = e.getY();
                moved = multi = dragging = false;
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                multi = true; dragging = false;
                // Start the two-finger pan from the centroid so the first move does not jump.
                float cx = 0, cy = 0;
                int np = e.getPointerCount();
                for (int i = 0; i < np; i++) { cx += e.getX(i); cy += e.getY(i); }
                lastX = cx / np; lastY = cy / np;
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // The lifted pointer is still counted, so the other pointer's index is kept as the
                // pan anchor.
                int keep = (e.getActionIndex() == 0) ? 1 : 0;
                if (keep < e.getPointerCount()) { lastX = e.getX(keep); lastY = e.getY(keep); }
                return true;
            case MotionEvent.ACTION_MOVE: {
                // Two-finger pan follows the centroid delta, alongside the detector's scaling.
                if (scaling || e.getPointerCount() > 1) {
                    float sx = 0, sy = 0;
                    for (int i = 0; i < e.getPointerCount(); i++) { sx += e.getX(i); sy += e.getY(i); }
                    sx /= e.getPointerCount(); sy /= e.getPointerCount();
                    m.postTranslate(sx - lastX, sy - lastY);
                    lastX = sx; lastY = sy;
                    clamp();
                    invalidate();
                    return true;
                }
                if (multi) return true;
                float x = e.getX(), y = e.getY();
                // The slop check applies only until the first real move; after that every move
                // pans or drags.
                if (!moved && Math.abs(x - downX) < slop && Math.abs(y - downY) < slop) return true;
                moved = true;                          // no tap once the finger has moved
                // The rectangle stays anchored at the down point, not at the first move past slop.
                if (rectMode) { dragging = true; rx0 = downX; ry0 = downY; rx1 = x; ry1 = y; }
                else { m.postTranslate(x - lastX, y - lastY); clamp(); }
                lastX = x; lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (!multi && !scaling) {
                    if (dragging && rectMode) {
                        // The first corner is copied out of pt before the second toPhoto
                        // overwrites it.
                        toPhoto(rx0, ry0); float px0 = pt[0], py0 = pt[1];
                        toPhoto(rx1, ry1);
                        logic.rect(px0, py0, pt[0], pt[1]);
                        changed();
                    } else if (!moved) {
                        tapAt(e.getX(), e.getY());
                    }
                }
                dragging = multi = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = multi = false;
                invalidate();
                return true;
        }
        return true;
    }

    /**
     * Single-finger tap. A second tap at (nearly) the same spot within
     * DOUBLE_TAP_MS of the last one (not in rubber-band mode) restores the
     * selection to the state before that tap and zooms to the piece. Otherwise
     * it is a tap on the logic (capturing the before-state) and the point is
     * remembered for the next one.
     */
    private void tapAt(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Any of these makes it a fresh tap: rectangle mode, too late, too far on either axis, or
        // no saved state.
        boolean firstTap = rectMode || now - lastTapAt >= DOUBLE_TAP_MS
                || Math.abs(x - lastTapX) >= slop * 4 || Math.abs(y - lastTapY) >= slop * 4
                || beforeLastTap == null;
        if (firstTap) {
            beforeLastTap = logic.snapshot();
            lastTapAt = now; lastTapX = x; lastTapY = y;
            toPhoto(x, y);
            // The 20 dp hit radius is converted to photo pixels at the current zoom.
            logic.tap(pt[0], pt[1], 20f * density / Math.max(0.01f, currentScale()));
            changed();
        } else {
            // Restore what the previous tap changed, then zoom to the piece.
            logic.restore(beforeLastTap);
            beforeLastTap = null;
            // Zeroing the time, together with clearing the snapshot, makes the next tap a first
            // tap.
            lastTapAt = 0;     // a third tap starts a fresh tap (capturing this state)
            changed();
            zoomTo(x, y);
        }
    }

    private void zoomTo(float vx, float vy) {
        float cur = currentScale();
        // When already zoomed in beyond 1.8x minScale and 1.6x the document fit, a double tap
        // returns to the overview.
        if (cur > minScale * 1.8f && cur > docFitScale() * 1.6f) { fitDocument(); invalidate(); return; }
        toPhoto(vx, vy);
        float target = 2.5f * cur;
        int best = logic.hit(pt[0], pt[1], 20f * density / cur);
        if (best >= 0) {
            // Height is twice the item's hh, floored at 1; e.g. density 2, cur 1, hh 5 gives h 10
            // and target max(2.5, 6) = 6 before the clamp.
            float h = Math.max(1f, logic.items.get(best).hh * 2f);
            target = Math.max(target, 30f * density / h);   // piece ~30dp tall on screen
        }
        target = Math.max(minScale, Math.min(maxScale, target));
        float f = target / cur;
        m.postScale(f, f, vx, vy);
        // pt still holds the photo point from the toPhoto call above, since hit only reads it;
        // clamp may keep it from being centred near the photo edges.
        m.mapPoints(pt);                 // the tapped photo point on screen after scaling
        m.postTranslate(getWidth() * 0.5f - pt[0], getHeight() * 0.5f - pt[1]);
        clamp();
        invalidate();
    }

    /**
     * Scale at which the unpadded document exactly fits the view, or minScale when there is no
     * document or no size.
     */
    private float docFitScale() {
        if (docRect.isEmpty() || getWidth() == 0) return minScale;
        return Math.min(getWidth() / docRect.width(), getHeight() / docRect.height());
    }

    /**
     * Does not invalidate; the callers repaint afterwards.
     */
    private void changed() { rebuildSelection(); if (listener != null) listener.onSelectionChanged(); }

    /** The selection was changed from outside — rebuild and repaint only. */
    void selectionChanged() { rebuildSelection(); invalidate(); }
}
