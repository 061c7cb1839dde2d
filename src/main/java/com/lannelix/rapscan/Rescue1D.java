package com.lannelix.rapscan;

import java.util.List;

/**
 * Rettungspfad fuer 1D-Barcodes: entscheidet, wann ein zusaetzlicher
 * Decode-Versuch auf einem Ausschnitt laufen soll, und liefert die Hilfen
 * fuer Kandidatenwahl, Crop und 2x-Hochskalierung.
 */
final class Rescue1D {
    // Mindestgroesse eines Crops in Pixeln.
    static final int MIN_W = 24;
    static final int MIN_H = 10;

    // Obergrenze fuer das hochskalierte Bild.
    static final int MAX_UP_W = 1200;
    static final int MAX_UP_H = 800;

    // Zeit-Budget fuer den Decode und Trigger-Zeiten.
    static final int BUDGET_MS = 70;
    static final long GAP_MS = 300;
    static final long WAIT_MS = 400;
    static final long RETRY_MS = 250;
    static final long IMMEDIATE_RETRY_MS = 120;

    // -- Trigger-Timing --
    private long since = -1;
    private long lastSeen = -1;
    private long lastTry = -1;

    /** True, wenn jetzt ein Rettungsversuch laufen sollte. restart=true
     *  setzt alles zurueck. */
    synchronized boolean onFrame(long now, boolean inRange, boolean restart) {
        return onFrame(now, inRange, restart, false);
    }

    /** Mit immediate=true wird ohne die WAIT_MS-Stabilisierung sofort
     *  versucht, hoechstens alle IMMEDIATE_RETRY_MS. */
    synchronized boolean onFrame(long now, boolean inRange, boolean restart, boolean immediate) {
        // Clearing lastTry as well means the first attempt after a restart is not held back by the
        // retry throttle.
        if (restart) { since = -1; lastSeen = -1; lastTry = -1; return false; }
        if (!inRange) {
            // Zu lange nichts gesehen -> Stabilisierung beginnt neu.
            if (lastSeen >= 0 && now - lastSeen > GAP_MS) since = -1;
            return false;
        }
        // Nach einer Luecke von mehr als GAP_MS -> Neustart der Stabilisierung.
        if (since < 0 || lastSeen < 0 || now - lastSeen > GAP_MS) since = now;
        lastSeen = now;
        if (immediate) {
            // The first frame after a restart fires at once because lastTry is -1. Later ones fire
            // at least IMMEDIATE_RETRY_MS apart.
            if (lastTry >= 0 && now - lastTry < IMMEDIATE_RETRY_MS) return false;
            lastTry = now;
            return true;
        }
        if (now - since < WAIT_MS) return false;               // noch nicht stabil
        if (lastTry >= 0 && now - lastTry < RETRY_MS) return false; // Drosselung
        lastTry = now; return true;
    }

    synchronized void reset() { since = -1; lastSeen = -1; lastTry = -1; }

    /** Waehlt den Kandidaten, dessen Mittelpunkt der Bildmitte am naechsten
     *  liegt. -1 bei leerer Liste. */
    static int pick(java.util.List<float[]> cands, int frameW, int frameH) {
        // Entries that are null or have fewer than 8 coordinates are skipped. If none is usable,
        // the result is -1. On equal distance the earlier index wins, because the comparison is
        // strict.
        if (cands == null) return -1;
        int best = -1; double bestScore = Double.MAX_VALUE;
        for (int i = 0; i < cands.size(); i++) {
            float[] q = cands.get(i);
            if (q == null || q.length < 8) continue;
            double dx = (q[0] + q[2] + q[4] + q[6]) / 4.0 - frameW/2.0;
            double dy = (q[1] + q[3] + q[5] + q[7]) / 4.0 - frameH/2.0;
            // Quadrierter Abstand zur Bildmitte.
            double d = dx * dx + dy * dy;
            if (d < bestScore) { bestScore = d; best = i; }
        }
        return best;
    }

    /** Bounding-Box des Vierecks mit Rand (x,y,w,h), auf den Frame begrenzt.
     *  null bei ungueltigen Punkten oder wenn der Crop kleiner als MIN_W x MIN_H ist. */
    static int[] cropRect(float[] q, int frameW, int frameH) {
        if (q == null || q.length < 8 || frameW <= 0 || frameH <= 0) return null;
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int pt = 0; pt < 4; pt++) {
            float x = q[pt * 2];
            float y = q[pt * 2 + 1];
            // A single non-finite corner rejects the whole quad, because it would corrupt min/max.
            if (Float.isNaN(x) || Float.isNaN(y) || Float.isInfinite(x) || Float.isInfinite(y)) return null;
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }

        float w = maxX - minX;
        float h = maxY - minY;
        // Example: a 200x40 quad gets padX=40 and padY=14. Bounds are rounded outward and then
        // clamped, so a code at the frame edge gets padding on one side only.
        float padX = Math.max(12f, w * 0.20f);
        float padY = Math.max(12f, h * 0.35f);

        int xs = Math.max(0, (int) Math.floor(minX - padX));
        int ys = Math.max(0, (int) Math.floor(minY - padY));
        int xe = Math.min(frameW, (int) Math.ceil(maxX + padX));
        int ye = Math.min(frameH, (int) Math.ceil(maxY + padY));
        int cw = xe - xs;
        int ch = ye - ys;
        if (cw < MIN_W || ch < MIN_H) return null;
        return new int[]{ xs, ys, cw, ch };
    }

    /** Kopiert einen Bereich aus einem Y8-Puffer der Zeilenbreite yw in einen
     *  neuen, dicht gepackten Puffer. null bei ungueltigen Grenzen. */
    static byte[] copyCrop(byte[] y, int yw, int x, int top, int cw, int ch) {
        // yw < x + cw rejects crops whose rows would run into the next source row.
        if (y == null || cw <= 0 || ch <= 0 || x < 0 || top < 0 || yw < x + cw) return null;
        // The long product keeps the check from overflowing. It requires the end of the last row
        // to lie inside y.
        if ((long)(top + ch - 1) * yw + x + cw > y.length) return null;
        byte[] out = new byte[cw * ch];
        for (int r = 0; r < ch; r++) {
            System.arraycopy(y, (top + r) * yw + x, out, r * cw, cw);
        }
        return out;
    }

    /** Bilineare Skalierung um Faktor 2. */
    static byte[] upscale2(byte[] y, int sw, int sh) {
        // Expects y to hold at least sw*sh bytes with sw and sh of at least 1.
        int dw = sw * 2, dh = sh * 2;
        byte[] out = new byte[dw * dh];
        for (int y2 = 0; y2 < dh; y2++) {
            // Pixel-centre mapping: output row 0 samples source row -0.25, which is clamped to 0,
            // and row 1 samples 0.25. Edge rows and columns therefore repeat the border.
            float sy = (y2 + 0.5f) / 2f - 0.5f;
            int y0 = (int) Math.floor(sy);
            float fy = sy - y0;
            int yy1 = Math.min(sh - 1, y0 + 1);
            int yy0 = Math.max(0, y0);
            for (int x2 = 0; x2 < dw; x2++) {
                float sx = (x2 + 0.5f) / 2f - 0.5f;
                int x0 = (int) Math.floor(sx);
                float fx = sx - x0;
                int xx1 = Math.min(sw - 1, x0 + 1);
                int xx0 = Math.max(0, x0);
                int v00 = y[yy0 * sw + xx0] & 0xFF;
                int v01 = y[yy0 * sw + xx1] & 0xFF;
                int v10 = y[yy1 * sw + xx0] & 0xFF;
                int v11 = y[yy1 * sw + xx1] & 0xFF;
                float a = v00 * (1 - fx) + v01 * fx;
                float b = v10 * (1 - fx) + v11 * fx;
                out[y2 * dw + x2] = (byte) Math.round(a * (1 - fy) + b * fy);
            }
        }
        return out;
    }

    /** Ob ein dw x dh grosser Crop nach 2x-Skalierung noch innerhalb
     *  MAX_UP_W x MAX_UP_H bleibt. */
    static boolean canUpscale(int dw, int dh) {
        // The largest crop that passes is 600x400.
        return dw * 2 <= MAX_UP_W && dh * 2 <= MAX_UP_H;
    }
}
