/*
 * Turns repeated deliveries of candidate quadrilaterals into a short list of hint rings.
 * onDelivery rejects quads whose diagonal is invalid, wider than a fifth of the shorter view side,
 * outside 0.5 to 1.6 times the median code diagonal, or lying on a known or live code; each
 * survivor is merged into the nearest matching candidate by hit. noteCode and setLive supply the
 * code positions that both the filtering and medianDiag read, and setViewSize enables the size and
 * edge checks. prune drops stale entries, and rings turns shown candidates into output.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Filtert Kandidaten-Vierecke zu Hinweis-Ringen. Ein Ring erscheint erst,
 * wenn ein Kandidat in mindestens MIN_DELIVERIES Lieferungen innerhalb von
 * WINDOW_MS gesehen wurde. Kandidaten auf bekannten oder live erkannten
 * Codes sowie solche mit unpassender Groesse werden verworfen.
 */
public final class RingFilter {

    /** Noetige Lieferungen innerhalb von WINDOW_MS, bevor ein Ring gezeigt wird. */
    static final int MIN_DELIVERIES = 3;
    /**
     * Sliding window for counting deliveries; it is also how long a candidate that is not yet
     * shown survives prune without a new hit.
     */
    static final long WINDOW_MS = 1200;
    /** Wie lange ein gezeigter Ring ohne neuen Treffer bestehen bleibt. */
    static final long LINGER_MS = 500;

    /** Wie lange ein bekannter Code beruecksichtigt wird. */
    static final long CODE_MS = 3000;

    /** Hoechstzahl gleichzeitig gelieferter Ringe. */
    static final int MAX_RINGS = 8;

    /**
     * Kept in insertion order and scanned linearly by hit and rings.
     */
    private final ArrayList<Cand> cands = new ArrayList<Cand>();
    /**
     * One entry per code key, overwritten with the latest position and time.
     */
    private final HashMap<String, Known> known = new HashMap<String, Known>();
    /**
     * Only the first liveN triples are read, so the array may be longer than 3 * liveN; setLive
     * stores the caller's array itself.
     */
    private float[] live = new float[0];
    private int liveN;
    /**
     * Incremented once per non-empty delivery so that hit counts a candidate at most once per
     * delivery.
     */
    private int deliveryId;
    /**
     * Zero until setViewSize is called; while either side is zero, the maximum-diagonal check and
     * the edge exclusion are both off.
     */
    private float viewW;
    private float viewH;
    private final float density;

    public RingFilter(float density) {
        // Scales the pixel thresholds in hit and rings; zero or negative densities fall back to 1.
        this.density = density <= 0 ? 1f : density;
    }

    public void setViewSize(float w, float h) {
        viewW = w;
        viewH = h;
    }

    /** Merkt sich Position und Diagonale eines erkannten Codes. */
    public void noteCode(String key, float cx, float cy, float diag, long now) {
        Known k = known.get(key);
        if (k == null) {
            k = new Known();
            known.put(key, k);
        }
        k.cx = cx;
        k.cy = cy;
        k.diag = diag;
        k.at = now;
        // Above 400 keys only entries older than CODE_MS are dropped, so the map can stay larger
        // than 400 while all of them are recent.
        if (known.size() > 400) pruneKnown(now);
    }

    /** Live erkannte Codes als Tripel (cx, cy, diag); n ist deren Anzahl. */
    public void setLive(float[] codes, int n) { live = codes; liveN = n; }

    public void clear() {
        cands.clear();
        known.clear();
        live = new float[0];
        liveN = 0;
    }

    /**
     * Known and live codes are kept; only the candidates go.
     */
    public void clearRings() { cands.clear(); }

    /**
     * Live codes are not considered here.
     */
    public boolean isEmpty() { return cands.isEmpty() && known.isEmpty(); }

    private void pruneKnown(long now) {
        Iterator<Map.Entry<String, Known>> it = known.entrySet().iterator();
        while (it.hasNext()) {
            if (now - it.next().getValue().at > CODE_MS) it.remove();
        }
    }

    /** Entfernt veraltete bekannte Codes und Kandidaten. */
    public void prune(long now) {
        pruneKnown(now);
        Iterator<Cand> it = cands.iterator();
        while (it.hasNext()) {
            Cand c = it.next();
            long idle = now - c.last;
            // A shown ring disappears after LINGER_MS without a hit; an unshown candidate is given
            // the full WINDOW_MS to collect its deliveries.
            if (c.shown ? idle > LINGER_MS : idle > WINDOW_MS) it.remove();
        }
    }

    /** Median der Diagonalen bekannter und live erkannter Codes;
     *  -1 bei weniger als drei Werten. */
    public float medianDiag(long now) {
        ArrayList<Float> ds = new ArrayList<Float>();
        for (Known k : known.values()) {
            // Stale entries are skipped here even if pruneKnown has not yet removed them.
            if (now - k.at <= CODE_MS && k.diag > 0) ds.add(k.diag);
        }
        for (int i = 0; i < liveN; i++) {
            float dg = live[i * 3 + 2];
            if (dg > 0) ds.add(dg);
        }
        // Callers gate on med > 0, so with fewer than three samples the median filter and the
        // radius cap are simply off.
        if (ds.size() < 3) return -1f;
        Collections.sort(ds);
        int n = ds.size();
        // Example: diagonals 40, 50, 60 and 100 give (50 + 60) / 2 = 55.
        return n % 2 == 1 ? ds.get(n / 2) : (ds.get(n / 2 - 1) + ds.get(n / 2)) * 0.5f;
    }

    /** Ob die Position auf einem bekannten oder live erkannten Code liegt. */
    private boolean onKnownCode(float cx, float cy, float diag, long now) {
        for (Known k : known.values()) {
            // Known codes match within 0.4 times the larger diagonal.
            if (now - k.at <= CODE_MS && near(cx, cy, diag, k.cx, k.cy, k.diag)) return true;
        }
        for (int i = 0; i < liveN; i++) {
            // Live codes use a wider radius: a diagonal of 50 against a live code of 80 gives r =
            // 72.
            float r = Math.max(diag, live[i * 3 + 2]) * 0.9f;
            float dx = cx - live[i * 3], dy = cy - live[i * 3 + 1];
            if (dx * dx + dy * dy <= r * r) return true;
        }
        return false;
    }

    private static boolean near(float ax, float ay, float ad, float bx, float by, float bd) {
        float r = Math.max(ad, bd) * 0.8f * 0.5f;
        float dx = ax - bx, dy = ay - by;
        return dx * dx + dy * dy <= r * r;
    }

    private static float diagOf(float[] pts) {
        // Uses both diagonals, corners 0 to 2 and 1 to 3, and keeps the longer one.
        float d1 = (float) Math.hypot(pts[4] - pts[0], pts[5] - pts[1]);
        float d2 = (float) Math.hypot(pts[6] - pts[2], pts[7] - pts[3]);
        return Math.max(d1, d2);
    }

    /** Verarbeitet eine Lieferung von Vierecken (je 8 Koordinaten). */
    public void onDelivery(List<float[]> quads, long now) {
        if (quads == null || quads.isEmpty()) return;
        deliveryId++;
        float med = medianDiag(now);
        // Example: a 1080 x 1920 view allows diagonals up to 216.
        float maxDiag = viewW > 0 && viewH > 0 ? 0.2f * Math.min(viewW, viewH) : 0;
        for (float[] pts : quads) {
            if (pts == null || pts.length < 8) continue;
            float diag = diagOf(pts);
            if (diag <= 0 || Float.isNaN(diag) || Float.isInfinite(diag)) continue;
            if (maxDiag > 0 && diag > maxDiag) continue;
            // Example: with a median of 50, only diagonals from 25 to 80 pass.
            if (med > 0 && (diag > med * 1.6f || diag < med * 0.5f)) continue;
            float cx = (pts[0] + pts[2] + pts[4] + pts[6]) * 0.25f;
            float cy = (pts[1] + pts[3] + pts[5] + pts[7]) * 0.25f;
            if (onKnownCode(cx, cy, diag, now)) continue;
            hit(cx, cy, diag, now);
        }
    }

    private void hit(float cx, float cy, float diag, long now) {
        // Per-axis match window, for example max(48, 30) = 48 for density 2 and diagonal 60; among
        // candidates within it on both axes, the smallest squared distance wins.
        float thr = Math.max(24f * density, diag * 0.5f);
        Cand best = null;
        float hitDist = Float.MAX_VALUE;
        for (Cand c : cands) {
            float adx = Math.abs(c.cx - cx), ady = Math.abs(c.cy - cy);
            if (adx < thr && ady < thr) {
                float d2 = adx * adx + ady * ady;
                if (d2 < hitDist) {
                    hitDist = d2;
                    best = c;
                }
            }
        }
        if (best == null) {
            best = new Cand();
            best.cx = cx;
            best.cy = cy;
            best.diag = diag;
            cands.add(best);
        } else {
            // The position and diagonal are averaged even for a repeat hit in the same delivery,
            // so each new hit carries half the weight.
            best.cx = (best.cx + cx) * 0.5f;
            best.cy = (best.cy + cy) * 0.5f;
            best.diag = (best.diag + diag) * 0.5f;
        }
        // Pro Lieferung zaehlt ein Kandidat hoechstens einmal.
        if (best.lastDelivery == deliveryId) return;
        best.lastDelivery = deliveryId;
        best.times.add(now);
        // Timestamps older than WINDOW_MS are dropped from the front, leaving only deliveries
        // inside the window.
        while (!best.times.isEmpty() && now - best.times.get(0) > WINDOW_MS) {
            best.times.remove(0);
        }
        // Unlike times, hits never shrinks; rings sorts by it.
        best.hits++;
        best.last = now;
        // Once set, shown stays true, for example after three deliveries within 1200 ms.
        if (best.times.size() >= MIN_DELIVERIES) best.shown = true;
    }

    /** Ein anzuzeigender Ring: Mittelpunkt und Radius. */
    public static final class Ring {
        public float cx;
        public float cy;
        public float r;
    }

    /** Fuellt out mit bis zu MAX_RINGS Ringen, nach Trefferzahl absteigend;
     *  Kandidaten nahe am Bildrand werden ausgelassen. */
    public void rings(long now, List<Ring> out) {
        out.clear();
        float med = medianDiag(now);
        ArrayList<Cand> active = new ArrayList<Cand>();
        for (Cand c : cands) {
            // Checks idle time again because prune may not have run since.
            if (!c.shown || now - c.last > LINGER_MS) continue;
            if (onKnownCode(c.cx, c.cy, c.diag, now)) continue;
            // Edge margin, for example max(24, 60) = 60 px for density 1 and diagonal 100.
            float d = Math.max(24f * density, c.diag * 0.6f);
            if (viewW > 0 && viewH > 0
                    && (c.cx < d || c.cy < d || c.cx > viewW - d || c.cy > viewH - d)) continue;
            active.add(c);
        }
        Collections.sort(active, new Comparator<Cand>() {
            @Override
            public int compare(Cand a, Cand b) {
                // Descending by hit count; Collections.sort is stable, so ties keep insertion
                // order.
                return b.hits - a.hits;
            }
        });
        int n = Math.min(MAX_RINGS, active.size());
        for (int i = 0; i < n; i++) {
            Cand c = active.get(i);
            float cap = 40f * density;
            // Example: density 2 and diagonal 100 give max(20, min(80, 55)) = 55, and a median of
            // 60 then caps it at 42.
            float r = Math.max(10f * density, Math.min(cap, c.diag * 0.55f));
            if (med > 0) r = Math.min(r, med * 0.7f);
            // Fresh Ring objects are created on every call.
            Ring o = new Ring();
            o.cx = c.cx;
            o.cy = c.cy;
            o.r = r;
            out.add(o);
        }
    }

    private static final class Known {
        float cx;
        float cy;
        float diag;
        long at;
    }

    private static final class Cand {
        float cx;
        float cy;
        float diag;
        final ArrayList<Long> times = new ArrayList<Long>();
        int hits;
        long last;
        boolean shown;
        int lastDelivery = -1;
    }
}
