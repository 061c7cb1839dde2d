package com.lannelix.rapscan;

import java.util.List;

/**
 * Rozvrh dekodovacich kroku po snimcich: casovy rozpocet, orez a eskalace
 * na delsi rozpocet.
 */
final class ScanPlan {

    static final boolean CROP_DEFAULT = false;
    /** Podil strany snimku pro centralni orez. */
    static final float CROP_FRAC = 0.6f;
    static final int FAST_MS = 35;

    static final int LONG_MS = 85;
    static final int LONG_EVERY = 2;
    static final int ML_KIT_EVERY = LONG_EVERY + 3;
    static final long CANDIDATE_HOLD_MS = 300;

    final int fastMs;
    final int longMs;

    final int longEvery;
    final boolean cropOn;

    final int fullEvery;

    /** Pri true se hold po uspechu nenastavi, kdyz byl vysledek z rychleho kroku. */
    final boolean fastOnly;

    /** Jak dlouho po uspechu se eskaluje na dlouhy rozpocet. */
    final long holdMs;

    /** Do kdy plati eskalace po poslednim uspechu. */
    private long candidateUntil = Long.MIN_VALUE;

    /**
     * Volatile because setFollow writes it without the lock under which next reads it.
     */
    private volatile boolean follow;

    ScanPlan(int fastMs, int longMs, int longEvery, boolean cropOn,
             int fullEvery, long holdMs, boolean fastOnly) {
        this.holdMs = holdMs;
        this.fastOnly = fastOnly;
        // dlouhy rozpocet nikdy kratsi nez rychly
        this.fastMs = fastMs;
        this.longMs = Math.max(longMs, fastMs);
        this.longEvery = longEvery;
        this.cropOn = cropOn;
        // Values below 1 become 1, so the modulo in next never divides by zero; with 1, no frame
        // is cropped.
        this.fullEvery = Math.max(1, fullEvery);
    }

    ScanPlan(int fastMs, int longMs, int longEvery, boolean cropOn,
             int fullEvery) {
        this(fastMs, longMs, longEvery, cropOn, fullEvery, CANDIDATE_HOLD_MS, false);
    }

    /** Plan pro single: bez holdu, fastOnly, kazdy druhy snimek plny. */
    static ScanPlan forSingle(boolean cropOn) {
        // holdMs 0 means onDone never opens an escalation window. With cropOn, odd frames are
        // cropped and even ones are full.
        return new ScanPlan(FAST_MS, LONG_MS, LONG_EVERY, cropOn, 2,
                0, true);
    }

    /** Pevny rozpocet, bez eskalace a orezu. */
    static ScanPlan fixed(int everyMs) {
        // longEvery 0 disables periodic escalation, and equal budgets keep escalated false.
        return new ScanPlan(everyMs, everyMs, 0, false, 1);
    }

    static final class Step {
        boolean escalated;
        boolean follow;
        int budgetMs;
        boolean crop;
    }

    synchronized void next(int frameIndex, long nowMs, Step out) {
        // Follow overrides everything: fast budget, no crop, no escalation.
        if (follow) {
            out.follow = true;
            out.crop = false;
            out.budgetMs = fastMs;
            out.escalated = false;
            return;
        }
        out.follow = false;
        out.crop = cropOn && frameIndex % fullEvery != 0;
        // eskalace: behem holdu po uspechu, jinak kazdy longEvery-ty snimek
        boolean promote = nowMs <= candidateUntil
                || longEvery > 0 && frameIndex % longEvery == 0;
        // With LONG_EVERY 2, frames 0, 2, 4 get 85 ms and odd frames 35 ms, unless a hold window
        // is open. Escalated stays false when both budgets are equal.
        out.escalated = promote && longMs > fastMs;
        out.budgetMs = out.escalated ? longMs : fastMs;
    }

    /** V follow modu jen rychle kroky bez orezu. */
    void setFollow(boolean on) {
        follow = on;
    }

    /** Po uspechu otevre okno eskalace na holdMs. */
    synchronized void onDone(boolean picked, long nowMs, boolean tookAim) {
        // fastOnly plans open no window when the hit came with tookAim.
        if (picked && holdMs > 0 && !(fastOnly && tookAim)) {
            candidateUntil = nowMs + holdMs;
        }
    }

    /**
     * Lezi stred nektereho nalezu (po posunu) v centralni zone snimku,
     * tj. mimo okraj (1 - CROP_FRAC) / 2 z kazde strany?
     */
    static boolean anyCentral(List<float[]> hits, int offX, int offY,
                              int frameW, int frameH) {
        if (hits == null) return false;
        // With CROP_FRAC 0.6 the margin is 20 % per side: a 1280x720 frame gives a zone of x
        // 256..1024, y 144..576.
        float marginX = frameW * (1f - CROP_FRAC) / 2f;
        float marginY = (1f - CROP_FRAC) * frameH / 2f;
        float left = marginX;
        float top = marginY;
        float right = frameW - marginX;
        float bottom = frameH - marginY;
        for (int i = 0; i < hits.size(); i++) {
            float[] p = hits.get(i); // x0,y0,x1,y1,x2,y2,x3,y3
            // Null or short corner arrays are skipped.
            if (p == null || p.length < 8) continue;
            // The center is the mean of the four corners, shifted by offX and offY before the
            // zone test.
            float cx = offX + (p[0] + p[2] + p[4] + p[6]) / 4f;
            float cy = offY + (p[1] + p[3] + p[5] + p[7]) / 4f;
            if (cx >= left && cx <= right && cy >= top && cy <= bottom) return true;
        }
        return false;
    }

    /** Centralni orez [x,y,w,h], sude hodnoty. */
    static int[] cropRect(int frameW, int frameH) {
        // & ~1 rounds down to even: 1280x720 gives w 768, h 432, x 256, y 144; a 1001-wide frame
        // gives w 600, x 200.
        int w = (int) (frameW * CROP_FRAC) & ~1;
        int h = (int) (frameH * CROP_FRAC) & ~1;
        return new int[]{(frameW - w) / 2 & ~1, (frameH - h) / 2 & ~1, w, h};
    }
}
