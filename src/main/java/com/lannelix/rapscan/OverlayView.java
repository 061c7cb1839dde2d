package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Recognition overlay drawn over the camera preview.
 *
 * With a {@link Tracker} ({@link #setTracker}), the tracker's visible marks are
 * drawn as green quads, clipped to the draw band.
 *
 * Held boxes (legacy mode without a tracker): decoded items linger briefly
 * ({@code HOLD_MS}) and are drawn green when accepted, paper-coloured otherwise.
 *
 * RED RINGS (when "show unread codes" is on): a {@link RingFilter} collects
 * unread-code deliveries and the codes that were decoded, and the rings it
 * reports are drawn in red.
 *
 * PICK MODE ({@link #setPickMode}): a tap on a held code reports that code.
 *
 * SELECT MODE ({@link #setSelectMode}): selected codes are drawn with their
 * selection number while {@link #selectVisible} is set, and a tap on one of
 * them reports it.
 */
public class OverlayView extends View {

    public static final class Item {
        public final String format;
        public final String value;
        public final Rect box;
        public final Point[] corners;
        /** True when the code was accepted (drawn green); false = unread code
         * (drawn paper-coloured). */
        public final boolean accepted;

        /**
         * The box and corners array are stored as given, not copied.
         */
        public Item(String value, String format, Rect box, Point[] corners,
                    boolean accepted) {
            this.value = value;
            this.format = format;
            this.box = box;
            this.corners = corners;
            this.accepted = accepted;
        }
    }

    private static final long HOLD_MS = 600;        // legacy mark lingers
    private static final long PIN_FADE_MS = 350;
    private static final long TICK_MS = 100;
    private static final long QUAD_ANIM_MS = 150;   // quad materialization

    /** How long a selection highlight stays after its last decode. */
    private static final long SEL_HOLD_MS = 1000;
    /** Max touch-to-code distance (dp) in select mode; the nearest code wins
     * when several are in range. */
    private static final float SEL_SLOP_DP = 24f;

    /**
     * A held item and the time it was last decoded.
     */
    private static final class Held {
        Item item;
        long at;
    }

    public interface OnPickListener { void onPick(Item item); }

    private float density = 1f;
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint aimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RingFilter filter;
    private final ArrayList<RingFilter.Ring> ringBuf =
            new ArrayList<RingFilter.Ring>();
    private float[] liveBuf = new float[0];

    private int green, red, paper, greenFill, paperFill;
    private boolean showAim;
    private boolean showUnread;
    private String debugLine = "";
    private Paint debugLinePaint;
    private Tracker tracker;
    private Paint debugPaint;

    private final LinkedHashMap<String, Held> held = new LinkedHashMap<String, Held>();

    private Item pinned;
    private long pinFadeStart;
    /** Vertical band (overlay coords) that tracked marks and red rings are
     * kept inside. */
    private int bandTop = 0;
    private int bandBottom = Integer.MAX_VALUE;

    private boolean pickEnabled;
    private OnPickListener listener;
    private String downValue;             // value under the finger at ACTION_DOWN
    private float hitPadPx;

    /**
     * A selected item, the time it was last decoded and its selection number.
     */
    private static final class Sel {
        Item item;
        long at;
        int num;      // enumeration: order of appearance
    }

    private boolean selectEnabled;
    private boolean selectVisible;        // selections drawn and hittable
    private OnPickListener selectListener;
    private String selDownKey;
    private final LinkedHashMap<String, Sel> sel = new LinkedHashMap<String, Sel>();
    private int selCounter;
    private final Paint numPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean ticking;

    public OverlayView(Context c) { super(c); init(c); }
    public OverlayView(Context c, AttributeSet a) { super(c, a); init(c); }

    private void init(Context c) {
        density = c.getResources().getDisplayMetrics().density;
        filter = new RingFilter(density);
        hitPadPx = 16f * density;
        green = ContextCompat.getColor(c, R.color.good);
        red = ContextCompat.getColor(c, R.color.bad);
        paper = ContextCompat.getColor(c, R.color.paper);
        greenFill = (green & 0x00FFFFFF) | 0x40000000;       // alpha 0.25
        paperFill = (paper & 0x00FFFFFF) | 0x26000000;       // alpha 0.15
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(3f * density);
        stroke.setStrokeJoin(Paint.Join.ROUND);
        fill.setStyle(Paint.Style.FILL);
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(Color.WHITE);
        aimPaint.setStyle(Paint.Style.STROKE);
        aimPaint.setStrokeWidth(2f * density);
        aimPaint.setColor((paper & 0x00FFFFFF) | 0xCC000000);
    }

    /** Shows or hides the aim window outline. */
    public void setShowAim(boolean show) {
        showAim = show;
        invalidate();
    }

    /** Band in overlay coords: tracked marks are clipped to it and red rings
     * crossing its edges are skipped. 0..MAX = draw everything. */
    public void setDrawBand(int top, int bottom) {
        // Setting an unchanged band skips the redraw.
        if (top == bandTop && bottom == bandBottom) return;
        bandTop = top;
        bandBottom = bottom;
        invalidate();
    }

    public void setShowUnread(boolean show) {
        showUnread = show;
        // Turning it off drops the current rings; noteCodes and addUnread do nothing while it is
        // off.
        if (!show) filter.clearRings();
        invalidate();
    }

    /** Debug text drawn at the top left, one line per '\n'; null clears it. */
    public void setDebugLine(String text) {
        if (text == null) text = "";
        // Equal text skips the redraw. postInvalidate also works when called off the UI thread.
        if (text.equals(debugLine)) return;
        debugLine = text;
        postInvalidate();
    }

    /** Tracked marking: with a Tracker, its marks are drawn instead of held items. */
    public void setTracker(Tracker t) {
        tracker = t;
        invalidate();
    }

    /** Pick mode: a tap on a held code reports it to {@code onPick}. */
    public void setPickMode(boolean enabled, OnPickListener l) {
        pickEnabled = enabled;
        listener = l;
    }

    /** The aim window in overlay coords: the central 70% x 35% of the view. */
    public android.graphics.RectF getAimRect() {
        // On a 1080x1920 view the window spans x 162..918 and y 624..1296.
        float w = getWidth(), h = getHeight();
        return new android.graphics.RectF(w * 0.15f, h * 0.325f,
                w * 0.85f, h * 0.675f);
    }

    /** Adds decoded items to the held set (keyed by format and value),
     * refreshing their timestamps. */
    public void addItems(List<Item> incoming) {
        if (incoming == null || incoming.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        for (Item it : incoming) {
            // The key is format and value, so a repeat decode only refreshes the timestamp of its
            // entry; entries stay in first-seen order.
            String key = it.format + ":" + it.value;
            Held h = held.get(key);
            if (h == null) { h = new Held(); held.put(key, h); }
            h.item = it;
            h.at = now;
        }
        startTicking();
        invalidate();
    }

    private void startTicking() {
        // The flag keeps a single tick chain alive; without it every add would post another
        // runnable and speed up pruning.
        if (!ticking) {
            ticking = true;
            postDelayed(tickRunnable, TICK_MS);
        }
    }

    /** Reports decoded codes to the ring filter (position and size). While
     * tracking, accepted codes are skipped. */
    public void noteCodes(List<Item> reads) {
        if (!showUnread || reads == null || reads.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        for (Item it : reads) {
            // Tracked accepted codes are left out, so they never become red rings.
            if (tracker != null && it.accepted) continue;     // green stays green
            RectF box = bounds(it);
            if (box == null) continue;
            // the CODE's size (its diagonal), not the box around it
            float diag = (float) Math.hypot(box.width(), box.height());
            if (it.corners != null && it.corners.length >= 4) {
                Point a = it.corners[0], c = it.corners[2];
                diag = (float) Math.hypot(c.x - a.x, c.y - a.y);
            }
            filter.noteCode(it.format + ":" + it.value, box.centerX(),
                    box.centerY(), diag, now);
        }
    }

    /** Hands a delivery of unread-code rings to the ring filter, after
     * updating its view size and the live marks. */
    public void addUnread(List<float[]> rings) {
        if (!showUnread || rings == null || rings.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        // The view size and live marks must be current before the delivery, since the filter works
        // on the delivery with them.
        filter.setViewSize(getWidth(), getHeight());
        syncLive();
        filter.onDelivery(rings, now);
        startTicking();
        invalidate();
    }

    /** Passes the tracker's visible marks to the ring filter as
     * (centerX, centerY, diagonal) triples. */
    private void syncLive() {
        if (tracker == null) return;
        int n = 0;
        for (Tracker.Mark m : tracker.marks()) if (m.isVisible()) n++;
        // The buffer only grows and is reused; the count n is passed along so stale values past
        // n*3 are ignored. For example, 3 visible marks need 9 floats.
        if (liveBuf.length < n * 3) liveBuf = new float[n * 3];
        int i = 0;
        for (Tracker.Mark m : tracker.marks()) {
            if (!m.isVisible()) continue;
            float[] q = m.quad();    // tl,tr,br,bl
            // Centre is the mean of the four corners; the third value is the tl to br diagonal,
            // the same measure noteCodes uses.
            liveBuf[i * 3] = (q[0] + q[2] + q[4] + q[6]) / 4f;
            liveBuf[i * 3 + 1] = (q[1] + q[3] + q[5] + q[7]) / 4f;
            liveBuf[i * 3 + 2] = (float) Math.hypot(
                    q[4] - q[0], q[5] - q[1]);
            i++;
        }
        filter.setLive(liveBuf, n);
    }

    public void clear() {
        held.clear();
        sel.clear();
        filter.clear();
        pinned = null;
        pinFadeStart = 0;
        invalidate();
    }

    public void pin(Item it) {
        pinned = it;
        pinFadeStart = 0;
        // Pinning empties the held set and the rings so only the pinned outline stays.
        held.clear();            // silence the live highlights when pinning
        filter.clearRings();
        invalidate();
    }

    /** Re-anchor the outline to the moved code without animation. */
    public void repin(Item it) {
        // Keeps pinFadeStart, so a fade already running carries on with the new position.
        if (pinned == null) return;
        pinned = it;
        invalidate();
    }

    /** Select mode: taps on visible selections are reported to the listener;
     * turning it off drops all selections. */
    public void setSelectMode(boolean enabled, OnPickListener l) {
        selectEnabled = enabled;
        selectListener = l;
        selDownKey = null;
        // Turning select mode off drops all selections and hides them.
        if (!enabled) { sel.clear(); selectVisible = false; }
        invalidate();
    }

    /** Whether selections are drawn and can be tapped. Selections are still
     * collected by {@link #selectItems} while hidden. */
    public void setSelectVisible(boolean visible) {
        selectVisible = visible;
        invalidate();
    }

    /** Adds decodes to the selection; a new code gets the next selection number. */
    public void selectItems(List<Item> incoming) {
        if (!selectEnabled || incoming == null || incoming.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        for (Item it : incoming) {
            String key = it.format + ":" + it.value;
            Sel s = sel.get(key);
            if (s == null) {
                s = new Sel();
                // The number is given only on first sight and kept on refresh. selCounter is never
                // reset, so numbers keep counting up after selections expire or are cleared.
                s.num = ++selCounter;
                sel.put(key, s);
            }
            s.item = it;
            s.at = now;
        }
        startTicking();
        invalidate();
    }

    private void drawSelect(Canvas canvas) {
        float dp = density, sw = stroke.getStrokeWidth();
        // The rounded path effect is removed again at the end, so other drawings with the shared
        // stroke keep sharp corners.
        stroke.setPathEffect(new CornerPathEffect(8f * dp));    // rounded corners
        numPaint.setColor(Color.WHITE);
        numPaint.setTextAlign(Paint.Align.CENTER);
        numPaint.setFakeBoldText(true);
        for (Sel s : sel.values()) {
            float[] q = quadOf(s.item);
            if (q == null) continue;
            path.reset();
            path.moveTo(q[0], q[1]);
            path.lineTo(q[2], q[3]);
            path.lineTo(q[4], q[5]);
            path.lineTo(q[6], q[7]);
            path.close();
            fill.setColor(greenFill);
            canvas.drawPath(path, fill);
            stroke.setColor(green);
            // The stroke may still carry a lowered alpha from a fading quad or the rings, so it is
            // forced opaque.
            stroke.setAlpha(255);
            canvas.drawPath(path, stroke);
            // in-view enumeration: a circle with the selection number, sized
            // after the code; codes too small for it keep only fill and stroke
            float w = (float) Math.hypot(q[2] - q[0], q[3] - q[1]);
            float h = (float) Math.hypot(q[4] - q[2], q[5] - q[3]);
            float side = Math.min(w, h);
            // Codes under 22dp on their shorter side get no number. The radius caps at 16dp: side
            // 30dp gives 13.5dp, and side 40dp or more gives 16dp.
            if (side >= 22f * dp) {
                float cx = (q[0] + q[2] + q[4] + q[6]) / 4f;
                float cy = (q[1] + q[3] + q[5] + q[7]) / 4f;
                float r = Math.min(16f * dp, side * 0.45f);
                numPaint.setTextSize(r);
                fill.setColor(green);
                // The fill was last set to the translucent greenFill, so the badge is forced
                // opaque.
                fill.setAlpha(255);
                canvas.drawCircle(cx, cy, r * 0.85f, fill);
                // The baseline is lowered by 0.35 of the text size so the digits sit about centred
                // in the circle.
                canvas.drawText(String.valueOf(s.num), cx,
                        cy + r * 0.35f, numPaint);
            }
        }
        stroke.setPathEffect(null);
        stroke.setStrokeWidth(sw);
    }

    private Sel selHit(float x, float y) {
        int n = sel.size();
        // The arrays are sized for every selection, but selections without bounds are skipped, so
        // only the first i slots are filled and i, not n, is passed as the count; sels[best] stays
        // aligned with the same index.
        float[] l = new float[n], t = new float[n], r = new float[n],
                b = new float[n];
        Sel[] sels = new Sel[n];
        int i = 0;
        for (Sel s : sel.values()) {
            RectF box = bounds(s.item);
            if (box == null) continue;
            l[i] = box.left; t[i] = box.top;
            r[i] = box.right; b[i] = box.bottom;
            sels[i] = s;
            i++;
        }
        // The slop is converted from dp to pixels with the display density.
        int best = SelectLogic.nearest(l, t, r, b, i, x, y, SEL_SLOP_DP * density);
        return best < 0 ? null : sels[best];
    }

    /** Select mode: a tap that goes down and up on the same selection reports
     * it. A tap that misses returns false and falls through. */
    private boolean selectTouch(MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                Sel s = selVisibleHit(e);
                // The key at the down is kept so the up can check that the same code was hit.
                selDownKey = s != null ? s.item.format + ":" + s.item.value : null;
                return s != null;
            }
            case MotionEvent.ACTION_UP: {
                String down = selDownKey;
                selDownKey = null;
                if (down == null) return false;
                Sel s = selVisibleHit(e);
                if (s != null && down.equals(s.item.format + ":"
                        + s.item.value) && selectListener != null)
                    selectListener.onPick(s.item);
                // The down landed on a selection, so the up is consumed even when it misses or
                // lands on another code; only a matching up reports.
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                selDownKey = null;
                return false;
            default:
                // Moves are consumed only when the gesture started on a selection, so a missed tap
                // keeps falling through.
                return selDownKey != null;
        }
    }

    /** Selections are only hittable while they are visible. */
    private Sel selVisibleHit(MotionEvent e) {
        return selectVisible ? selHit(e.getX(), e.getY()) : null;
    }

    public void unpin() {
        pinned = null;
        pinFadeStart = 0;
        invalidate();
    }

    /** Start the pin's fade-out. */
    public void fadePin() {
        // Ignored with no pin or when a fade is already running; pinFadeStart 0 means not fading.
        if (pinned == null || pinFadeStart != 0) return;
        pinFadeStart = SystemClock.uptimeMillis();
        invalidate();
    }

    private final Runnable tickRunnable = new Runnable() {
        @Override public void run() {
            prune();
            invalidate();
            // keep ticking while anything is left to expire
            if (held.isEmpty() && filter.isEmpty() && sel.isEmpty()) {
                ticking = false;
            } else {
                postDelayed(this, TICK_MS);
            }
        }
    };

    @Override protected void onDetachedFromWindow() {
        // Drops the pending tick so it is not reposted on a detached view; clearing the flag lets
        // the next add start ticking again.
        removeCallbacks(tickRunnable);
        ticking = false;
        super.onDetachedFromWindow();
    }

    private void prune() {
        long now = SystemClock.uptimeMillis();
        // An entry goes only once more than its hold time has passed since the last refresh,
        // checked every TICK_MS. A held item is therefore removed between about 600 and 700 ms
        // after its last decode.
        for (Iterator<Map.Entry<String, Sel>> it =
                     sel.entrySet().iterator(); it.hasNext(); )
            if (now - it.next().getValue().at > SEL_HOLD_MS) it.remove();
        for (Iterator<Map.Entry<String, Held>> it =
                     held.entrySet().iterator(); it.hasNext(); )
            if (now - it.next().getValue().at > HOLD_MS) it.remove();
        filter.prune(now);
    }

    /**
     * A copy of the held items in first-seen order.
     */
    private List<Item> current() {
        ArrayList<Item> out = new ArrayList<Item>(held.size());
        for (Held h : held.values()) out.add(h.item);
        return out;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float dp = density;
        if (showAim) {
            canvas.drawRoundRect(getAimRect(), 16f * dp, 16f * dp, aimPaint);
        }
        if (!debugLine.isEmpty()) {
            if (debugLinePaint == null) {
                debugLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                debugLinePaint.setColor(Color.WHITE);
                debugLinePaint.setTextSize(9f * dp);
                debugLinePaint.setShadowLayer(2f * dp, 0, 0, Color.BLACK);
            }
            // Lines start 100dp down, 11dp apart.
            String[] lns = debugLine.split("\n");
            for (int li = 0; li < lns.length; li++)
                canvas.drawText(lns[li], 6f * dp,
                        (100f + li * 11f) * dp, debugLinePaint);
        }

        if (tracker != null) {
            int save = canvas.save();
            // bandBottom defaults to Integer.MAX_VALUE, so it is capped at the view height.
            canvas.clipRect(0, bandTop, getWidth(),
                    Math.min(getHeight(), bandBottom));
            drawTracked(canvas);
            canvas.restoreToCount(save);
        }
        // legacy mode (no tracker): draw the held items
        if (tracker == null) {
        for (Item it : current()) {
            stroke.setColor(it.accepted ? green : paper);
            fill.setColor(it.accepted ? greenFill : paperFill);
            if (it.corners != null && it.corners.length >= 3) {
                path.reset();
                path.moveTo(it.corners[0].x, it.corners[0].y);
                for (int i = 1; i < it.corners.length; i++)
                    path.lineTo(it.corners[i].x, it.corners[i].y);
                path.close();
                canvas.drawPath(path, fill);
                canvas.drawPath(path, stroke);
            } else if (it.box != null) {
                canvas.drawRect(it.box, fill);
                canvas.drawRect(it.box, stroke);
            }
        }
        }

        // Selections are drawn after the held and tracked marks so they stay on top.
        if (selectEnabled && selectVisible) drawSelect(canvas);   // above the live highlights

        if (pinned != null) {
            float alpha = 1f;
            if (pinFadeStart != 0) {
                // The fade is linear: 175 ms into the 350 ms fade gives alpha 0.5. At zero or
                // below the pin is dropped; until then frames are requested.
                long e = SystemClock.uptimeMillis() - pinFadeStart;
                alpha = 1f - e / (float) PIN_FADE_MS;
                if (alpha <= 0f) { pinned = null; pinFadeStart = 0; }
                else postInvalidateOnAnimation();
            }
            if (pinned != null) {
                float[] q = quadOf(pinned);
                if (q != null) drawGreenQuad(canvas, q, alpha);
            }
        }

        // red rings of unread codes
        if (showUnread && !filter.isEmpty()) {
            long now = SystemClock.uptimeMillis();
            // The filter inputs are refreshed every frame before the rings are asked for, so rings
            // follow the latest marks.
            filter.setViewSize(getWidth(), getHeight());
            syncLive();
            filter.rings(now, ringBuf);
            if (!ringBuf.isEmpty()) {
                float sw = stroke.getStrokeWidth();
                fill.setColor(Color.TRANSPARENT);
                stroke.setColor(red);
                // Alpha must be set after setColor, which resets it.
                stroke.setAlpha(200);
                stroke.setStrokeWidth(2f * dp);
                int top = bandTop, bottom = Math.min(getHeight(), bandBottom);
                // A non-legacy tracker that has marks but shows none of them suppresses every
                // ring.
                boolean marksHidden = tracker != null && !tracker.isLegacy()
                        && tracker.visibleCount() == 0
                        && tracker.markCount() > 0;
                for (RingFilter.Ring ring : ringBuf) {
                    // no rings while the tracker has marks but none is visible;
                    // otherwise rings crossing the band edges are skipped
                    if (marksHidden) continue;
                    // A ring is drawn only when it lies wholly inside the band, top and bottom.
                    if (ring.cy - ring.r < top ||
                            ring.cy + ring.r > bottom) continue;
                    canvas.drawCircle(ring.cx, ring.cy, ring.r, stroke);
                }
                stroke.setStrokeWidth(sw);
            }
        }
    }

    /** The item's quad (tl,tr,br,bl) from its corners, or from its bounds as
     * a fallback. */
    private float[] quadOf(Item it) {
        // Only the first four corners are used. The fallback rectangle follows the same tl, tr,
        // br, bl order.
        if (it.corners != null && it.corners.length >= 4) {
            float[] q = new float[8];
            for (int i = 0; i < 4; i++) {
                q[i * 2] = it.corners[i].x;
                q[i * 2 + 1] = it.corners[i].y;
            }
            return q;
        }
        RectF b = bounds(it);
        return b != null ? new float[]{b.left, b.top, b.right, b.top,
                b.right, b.bottom, b.left, b.bottom} : null;
    }

    /** The green locator (translucent quad outline + tick); {@code alpha}
     * 1 = full, lower = fading. */
    private void drawGreenQuad(Canvas canvas, float[] q, float alpha) {
        float dp = density;
        path.reset();
        path.moveTo(q[0], q[1]);
        path.lineTo(q[2], q[3]);
        path.lineTo(q[4], q[5]);
        path.lineTo(q[6], q[7]);
        path.close();
        fill.setColor(greenFill);
        // The 64 matches the 0x40 alpha baked into greenFill, so a full alpha of 1 draws exactly
        // greenFill and lower values fade it; setAlpha has to follow setColor, which would
        // otherwise reset the alpha.
        fill.setAlpha(Math.round(64 * alpha));
        canvas.drawPath(path, fill);
        stroke.setColor(green);
        stroke.setAlpha(Math.round(255 * alpha));
        canvas.drawPath(path, stroke);
        // the tick is sized after the quad's sides, not its bounding box
        float side = Math.min(
                (float) Math.hypot(q[2] - q[0], q[3] - q[1]),
                (float) Math.hypot(q[4] - q[2], q[5] - q[3]));
        float ts = Math.min(18f * dp, side * 0.35f);
        if (ts >= 3f * dp) {
            float cx = (q[0] + q[2] + q[4] + q[6]) / 4f;
            float cy = (q[1] + q[3] + q[5] + q[7]) / 4f;
            path.reset();
            path.moveTo(cx - ts * 0.5f, cy + ts * 0.02f);
            path.lineTo(cx - ts * 0.15f, cy + ts * 0.38f);
            path.lineTo(cx + ts * 0.5f, cy - ts * 0.34f);
            // The stroke is never thinner than 1.5dp, so small ticks stay visible.
            tickPaint.setStrokeWidth(Math.max(1.5f * dp, ts * 0.16f));
            tickPaint.setAlpha(Math.round(255 * alpha));
            canvas.drawPath(path, tickPaint);
        }
    }

    /** Draws the tracker's visible marks (sampled at the current time unless
     * the tracker is legacy), new marks materializing over QUAD_ANIM_MS, plus
     * the tracker's debug text when enabled. */
    private void drawTracked(Canvas canvas) {
        long now = SystemClock.uptimeMillis();
        boolean legacy = tracker.isLegacy();
        boolean animating = false;
        Tracker tr = tracker;
        // Legacy marks are taken as stored; other marks are sampled at the frame time.
        for (Tracker.Mark m : (legacy ? tr.marks() : tr.marks(now))) {
            if (!m.isVisible()) continue;
            float[] q = m.quad();
            float alpha = m.alpha();
            // The created >= 0 check skips the ramp for marks stamped after now. Alpha rises from
            // 0.3 to 1; at 75 ms it is scaled by 0.65.
            long created = now - m.createdAt();
            if (created >= 0 && created < QUAD_ANIM_MS) {
                float p = created / (float) QUAD_ANIM_MS;
                alpha *= 0.3f + 0.7f * p;     // materialize, not just fade in
                animating = true;
            }
            drawGreenQuad(canvas, q, alpha);
        }
        String dt = tracker.switches().debug
                ? tracker.debugText() : "";
        if (dt == null) dt = "";
        if (!dt.isEmpty()) {
            if (debugPaint == null) {
                debugPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                debugPaint.setColor(Color.WHITE);
                debugPaint.setTextSize(9f * density);
                debugPaint.setShadowLayer(2f * density, 0, 0, Color.BLACK);
            }
            float y = 100f * density;
            for (String ln : dt.split("\n")) {
                canvas.drawText(ln, 6f * density, y, debugPaint);
                y += 11f * density;
            }
        }
        // non-legacy marks are sampled per frame -> keep animating
        if (animating || !legacy) postInvalidateOnAnimation();
    }

    private RectF bounds(Item it) {
        // The box takes precedence over the corners. A new RectF is returned every time, so
        // callers such as hit can inset it without touching the item.
        if (it.box != null) return new RectF(it.box);
        if (it.corners == null || it.corners.length == 0) return null;
        float l = it.corners[0].x, r = it.corners[0].x;
        float t = it.corners[0].y, b = it.corners[0].y;
        for (Point p : it.corners) {
            l = Math.min(l, p.x); r = Math.max(r, p.x);
            t = Math.min(t, p.y); b = Math.max(b, p.y);
        }
        return new RectF(l, t, r, b);
    }

    private Item hit(float x, float y) {
        Item best = null;
        float bestD = Float.MAX_VALUE;
        for (Item it : current()) {
            RectF b = bounds(it);
            if (b == null) continue;
            // A negative inset grows the box by hitPadPx (16dp) on each side. When several padded
            // boxes contain the touch, the nearest centre wins, compared by squared distance.
            b.inset(-hitPadPx, -hitPadPx);
            if (b.contains(x, y)) {
                float cd = (b.centerX() - x) * (b.centerX() - x)
                        + (b.centerY() - y) * (b.centerY() - y);
                if (cd < bestD) { bestD = cd; best = it; }
            }
        }
        return best;
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        // select takes precedence over pick
        if (selectEnabled) return selectTouch(e);
        // Without a listener no touch is consumed.
        if (!pickEnabled || listener == null) return false;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                Item it = hit(e.getX(), e.getY());
                // Pick matches the up against the down by value alone, while select mode matches
                // format and value.
                downValue = it != null ? it.value : null;
                return it != null;
            }
            case MotionEvent.ACTION_UP: {
                String down = downValue;
                downValue = null;
                if (down == null) return false;
                Item it = hit(e.getX(), e.getY());
                if (it != null && down.equals(it.value))
                    listener.onPick(it);
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                downValue = null;
                return false;
            default:
                return downValue != null;
        }
    }
}
