package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides when the scanner should zoom in automatically and plans the eased
 * zoom ramps. It has no Android dependencies; callers enact the returned steps.
 */
final class AutoZoom {

    static final float MAX_ZOOM = 3f;
    /** The first automatic sequence zooms to at most twice the baseline
     *  (or the current ratio if that is already higher). */
    static final float FIRST_CAP = 2f;
    /** Corners must stay within this fraction of the viewport from its centre. */
    static final float KEEP_INSIDE = 0.45f;
    /** A symbol counts as centred when its centre is within these fractions
     *  of the viewport from the viewport centre. */
    static final float CENTRED_X = 0.25f;
    static final float CENTRED_Y = 0.25f;
    /** Fraction of the viewport the symbol's long side is zoomed towards. */
    static final float TARGET_SIDE = 0.425f;
    /** Only a symbol smaller than this fraction of the viewport triggers a zoom. */
    static final float TRIGGER_MAX_SIDE = 0.30f;
    static final float MIN_GAIN = 1.30f;
    static final int MIN_FRAMES = 4;
    static final long MIN_PERSIST_MS = 700;
    /** Longest gap between candidate frames that still continues a streak. */
    static final long GAP_MS = 300;
    static final long RAMP_MS = 350, READ_QUIET_MS = 2000, SECOND_AFTER_MS = 1200, BLOCK_AFTER_MANUAL_MS = 500;
    static final long LAST_RESORT_PERSIST_MS = 1000, CENTRE_HINT_MS = 1500, REARM_MS = 5000, LOST_MS = 3000;
    static final int RAMP_STEPS = 9;

    static final int HINT_NONE = 0, HINT_CENTRE = 2;

    static final class Step {
        final long delayMs; final float ratio;
        Step(long delayMs, float ratio) { this.delayMs = delayMs; this.ratio = ratio; }
    }

    static final class Decision {
        List<Step> ramp; boolean active; int hint;
    }

    /**
     * Far enough below zero that "now - NEVER" cannot overflow a long, yet any elapsed-time check
     * against an unset timestamp reads as a huge gap and passes.
     */
    private static final long NEVER = Long.MIN_VALUE / 4;

    private float base = 1f;
    private boolean active;
    private int sequences, streak;
    private long persistMs = MIN_PERSIST_MS;
    private long firstSeen = NEVER, lastCand = NEVER, lastRead = NEVER, ignoreUntil = NEVER;
    private long rampEnd = NEVER, blockedUntil = NEVER, rearmAt = NEVER, hintUntil = NEVER;

    /**
     * Values below MIN_PERSIST_MS are raised to it.
     */
    void setPersistMs(long ms) { persistMs = Math.max(MIN_PERSIST_MS, ms); }
    float base() { return base; }
    boolean isActive() { return active; }

    /** A user pinch is the new baseline and briefly blocks automatic zoom. */
    void onManualZoom(float ratio, long now) {
        base = ratio; clear(); rearmAt = NEVER; blockedUntil = now + BLOCK_AFTER_MANUAL_MS;
    }

    /** Records a successful read, which restarts candidate tracking. */
    void noteRead(long now) { lastRead = now; streak = 0; firstSeen = NEVER; hintUntil = NEVER; }

    /** Clear session state after an armed scanner cycle. An active automatic
     *  zoom away from the baseline gets one eased return; otherwise null. */
    List<Step> reset(float currentRatio, long now) {
        boolean wasActive = active; clear(); rearmAt = NEVER; blockedUntil = NEVER; ignoreUntil = NEVER;
        // Ramp back only when the current ratio differs from the baseline by at least 0.01.
        return wasActive && !(Math.abs(currentRatio - base) < 0.01f) ? startRamp(now, currentRatio, base) : null;
    }

    private void clear() {
        active = false; sequences = 0; streak = 0; firstSeen = lastCand = hintUntil = NEVER;
    }

    /** Eases from one ratio to another in RAMP_STEPS smoothstep steps spread over RAMP_MS. */
    static List<Step> plan(float from, float to) {
        ArrayList<Step> ramp = new ArrayList<Step>(RAMP_STEPS);
        for (int i = 1; i <= RAMP_STEPS; i++) {
            float t = i / (float) RAMP_STEPS;
            // Smoothstep 3t² − 2t³, with the last step set exactly to "to" so it lands without
            // rounding drift. For 9 steps over 350 ms, the delays are 39, 78, …, 350 ms, and the
            // first step covers about 3.4% of the change.
            float ratio = i == RAMP_STEPS ? to : from + (to - from) * (t * t * (3f - 2f * t));
            ramp.add(new Step(Math.round(RAMP_MS * i / (double) RAMP_STEPS), ratio));
        }
        return ramp;
    }

    private List<Step> startRamp(long now, float from, float to) {
        // Frames are ignored until the ramp ends, because the zoom is still changing. A new streak
        // must build afterwards.
        rampEnd = ignoreUntil = now + RAMP_MS; streak = 0; firstSeen = hintUntil = NEVER;
        return plan(from, to);
    }

    /** Evaluate one analysed frame. Each entry of {@code corners} holds a
     *  detected symbol's four corners as x,y pairs in frame coordinates. */
    Decision onFrame(long now, int width, int height, float currentRatio, float maxZoom,
                     List<float[]> corners, boolean hardwarePaused) {
        Decision d = new Decision();
        // A hardware pause counts as a read, so tracking restarts when it ends.
        if (hardwarePaused) { noteRead(now); d.active = active; return d; }
        d.active = active;
        if (now < ignoreUntil) { d.hint = now < hintUntil ? HINT_CENTRE : HINT_NONE; return d; }

        float[] q = nearestCentre(corners, width, height);
        if (q == null) {
            // A gap longer than GAP_MS ends the streak.
            if (now - lastCand > GAP_MS) { streak = 0; firstSeen = NEVER; }
            long seen = Math.max(lastCand, lastRead);
            // After LOST_MS without a candidate or read, return to the baseline and hold off
            // re-arming for REARM_MS.
            if (active && now - seen >= LOST_MS && now >= blockedUntil) {
                float target = base;
                boolean needsRamp = Math.abs(target - currentRatio) > 0.01f;
                clear(); sequences = 0; rearmAt = now + REARM_MS; d.active = false;
                if (needsRamp) d.ramp = startRamp(now, currentRatio, target);
            }
            d.hint = now < hintUntil ? HINT_CENTRE : HINT_NONE;
            return d;
        }

        // Start a new streak after an empty frame or a gap.
        if (streak == 0 || now - lastCand > GAP_MS) { streak = 0; firstSeen = now; }
        streak++; lastCand = now;
        float long1 = longSide(q);
        float frame = Math.max(width, height);
        d.hint = now < hintUntil ? HINT_CENTRE : HINT_NONE;
        // Symbols that are already large enough get no automatic zoom.
        if (long1 >= frame * TRIGGER_MAX_SIDE) return d;

        if (streak >= MIN_FRAMES && now - firstSeen >= persistMs &&
                now - lastRead >= READ_QUIET_MS && now >= blockedUntil && now >= rearmAt) {
            // A non-positive maxZoom counts as 1. The cap is clamped to 1..MAX_ZOOM, so maxZoom 8
            // gives 3.
            float cap = Math.max(1f, Math.min(MAX_ZOOM, maxZoom <= 0f ? 1f : maxZoom));
            if (sequences == 0) {
                // First sequence: limited to FIRST_CAP times the baseline,
                // unless the current ratio is already higher.
                cap = Math.min(cap, Math.max(currentRatio, base * FIRST_CAP));
            } else if (sequences == 1) {
                // Second sequence only once the first ramp has settled.
                if (now - rampEnd < SECOND_AFTER_MS) return d;
            } else {
                // After two sequences, no more zooming until state is cleared.
                return d;
            }
            float centreX = (q[0] + q[2] + q[4] + q[6]) / 4f;
            float centreY = (q[1] + q[3] + q[5] + q[7]) / 4f;
            boolean centred = Math.abs(centreX - width / 2f) <= width * CENTRED_X
                    && Math.abs(centreY - height / 2f) <= height * CENTRED_Y;
            // For a 1000 px frame and a 200 px long side, the target is 425 and need is 2.125. At
            // ratio 1 with fit 3 and cap 2, want is 2.
            float target = frame * TARGET_SIDE; float need = target / long1;
            float want = Math.min(cap, Math.min(need, fitFactor(q, width, height)) * currentRatio);
            if (centred && !(want / currentRatio < MIN_GAIN)) {
                active = true; sequences++; d.active = true; d.hint = HINT_NONE;
                d.ramp = startRamp(now, currentRatio, want);
                return d;
            }
            // An off-centre symbol seen for CENTRE_HINT_MS gets a centring hint only if centring
            // would allow a worthwhile gain.
            if (!centred && now - firstSeen >= CENTRE_HINT_MS && Math.min(need, cap / currentRatio) >= MIN_GAIN) {
                hintUntil = now + CENTRE_HINT_MS; d.hint = HINT_CENTRE;
            }
        }
        return d;
    }

    /**
     * Picks the quadrilateral whose centre is nearest the viewport centre. Entries that are null
     * or shorter than 8 are skipped.
     */
    private static float[] nearestCentre(List<float[]> corners, int width, int height) {
        if (corners == null) return null;
        float[] best = null; double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i < corners.size(); i++) {
            float[] q = corners.get(i); if (q == null || q.length < 8) continue;
            double x = (q[0] + q[2] + q[4] + q[6]) / 4.0 - width / 2.0;
            double y = (q[1] + q[3] + q[5] + q[7]) / 4.0 - height / 2.0;
            double distance = Math.hypot(x, y);
            if (distance < bestDistance) { bestDistance = distance; best = q; }
        }
        return best;
    }

    /** Longest of the quadrilateral's four sides. */
    static float longSide(float[] q) {
        // Sides follow the corner order 0-1-2-3.
        float side01 = (float) Math.hypot(q[2] - q[0], q[3] - q[1]);
        float side03 = (float) Math.hypot(q[6] - q[0], q[7] - q[1]);
        float side12 = (float) Math.hypot(q[4] - q[2], q[5] - q[3]);
        float side23 = (float) Math.hypot(q[4] - q[6], q[5] - q[7]);
        return Math.max(Math.max(side01, side12), Math.max(side03, side23));
    }

    /** Scale at which every corner still lies inside both viewport margins. */
    static float fitFactor(float[] q, int width, int height) {
        float fit = Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float dx = Math.abs(q[2 * i] - width / 2f);
            float dy = Math.abs(q[2 * i + 1] - height / 2f);
            // A corner 300 px from centre in a 1000 px width allows 450 / 300 = 1.5. A corner at
            // the centre imposes no limit, so all-central corners give Float.MAX_VALUE.
            if (dx > 0.001f) fit = Math.min(fit, width * KEEP_INSIDE / dx);
            if (dy > 0.001f) fit = Math.min(fit, height * KEEP_INSIDE / dy);
        }
        return fit;
    }
}
