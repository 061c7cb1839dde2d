/*
 * Turns camera capability lists (output sizes, frame durations in nanoseconds, fps ranges) into
 * short ordered lists of candidate stages, and maps coordinates between a camera buffer, the
 * rotated preview surface and the on-screen view. widePlan and fastPlan build lists of Fast stages
 * (size, crop zoom, fps, sampling, visible scene width), and widePlan appends fastPlan's stages as
 * its last fallbacks; readerSizes does the same for plain sizes. mapPoint and bufferToView chain
 * visible, turn, upright and viewScale, while textureTransform uses upright and the scale helpers
 * alone. Small string helpers store a per-camera outcome as "ok:WxH" or "fail:reason". Cam2Plan
 * keeps no mutable state, and every list builder trims its result to MAX_TRIES.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * Чистая арифметика выбора размеров, fps и геометрии превью для Camera2
 * (без Context/Camera2/View).
 */
final class Cam2Plan {
    /**
     * Holder of static helpers only; never instantiated.
     */
    private Cam2Plan() {}

    /** Предел длины списков кандидатов в планах. */
    static final int MAX_TRIES = 4;

    static final int WATCHDOG_MS = 1500;

    static final int OPEN_TIMEOUT_MS = 4000;

    /** Потолок размера превью (1080p). */
    static final int PREVIEW_MAX_W = 1920;
    static final int PREVIEW_MAX_H = 1080;

    /** Режим «Быстро»: потолок площади кадра. */
    static final long FAST_MAX_PIXELS = 3_300_000L;
    /** Режим «Быстро»: пол fps. */
    static final double FAST_MIN_FPS = 24.0;
    /** Режим «Детально»: потолок площади кадра и пол fps. */
    static final long HIRES_MAX_PIXELS = 13_000_000L;
    static final double HIRES_MIN_FPS = 12.0;
    /** Семпл режима «Быстро» = полный кадр. */
    static final double FAST_SAMPLING = 1.0;
    /** Потолок авто-зума. */
    static final float FAST_ZOOM_CAP = 2.0f;

    /** Режим «16:9». */
    static final double WIDE_ASPECT = 16.0 / 9.0;
    /** Относительный допуск соотношения сторон 16:9. */
    static final double WIDE_ASPECT_TOL = 0.02;
    /**
     * Uses long side over short side, so orientation does not matter: 1920x1080 and 1080x1920 both
     * give 1.778 and pass, while 1440x1080 gives 1.333, about 25% off, and fails. The 2% tolerance
     * accepts ratios from about 1.742 to 1.813; non-positive sides are rejected before dividing.
     */
    static boolean is16x9(int w, int h) {
        if (w <= 0 || h <= 0) return false;
        double k = Math.max(w, h) / (double) Math.min(w, h);
        return Math.abs(k / WIDE_ASPECT - 1.0) <= WIDE_ASPECT_TOL;
    }

    /**
     * План режима «16:9»: выбранный пользователем размер, затем самый большой
     * 16:9 из multi (≤ {@link #HIRES_MAX_PIXELS}, fps не ниже порога), затем
     * самый большой 16:9 из single (≤ {@link #FAST_MAX_PIXELS}), затем план
     * «Быстро». Не более {@link #MAX_TRIES} стадий.
     */
    static Fast[] widePlan(int[][] single, long[] singleF,
                           int[][] multi, long[] multiF,
                           int surfW, int surfH, int[] pick) {
        ArrayList<Fast> out = new ArrayList<>();
        // A non-positive surface gives an empty plan before any candidate is examined.
        if (surfW <= 0 || surfH <= 0) return new Fast[0];
        // single comes first, then multi, so index i in all matches allF[i]; a missing or short
        // duration array yields 0 (unknown fps) for those sizes.
        int[][] all = concat(single, multi);
        long[] allF = concat(single, singleF, multi, multiF);
        // Выбранный пользователем размер — первым.
        if (pick != null && pick.length >= 2) {
            // The chosen size is searched in both lists, the first match wins, and it is added
            // with zoom 1 and no 16:9, pixel or fps filter.
            for (int i = 0; i < all.length; i++)
                if (all[i] != null && all[i].length >= 2
                        && all[i][0] == pick[0] && all[i][1] == pick[1]) {
                    out.add(wide(all[i], allF[i], surfW, surfH));
                    break;
                }
        }
        int bestMulti = -1;
        // Keeps the largest 16:9 multi size of at most 13 MP whose fps is not below about 12; an
        // unknown duration (0) passes, and equal areas keep the earlier index.
        if (multi != null) for (int j = 0; j < multi.length; j++) {
            int[] s = multi[j];
            if (s == null || s.length < 2 || !is16x9(s[0], s[1])) continue;
            if (area(s) > HIRES_MAX_PIXELS) continue;
            long d = multiF != null && j < multiF.length ? multiF[j] : 0;
            // Duration is in nanoseconds: 100_000_000 gives 10 fps and is skipped, 66_666_666
            // gives 15 fps and is kept.
            if (d > 0 && 1e9 / d < 11.99) continue;
            if (bestMulti < 0 || area(s) > area(multi[bestMulti])) bestMulti = j;
        }
        if (bestMulti >= 0) {
            int[] s = multi[bestMulti];
            // addOnce drops this stage if the chosen size already took the same width and height.
            addOnce(out, wide(s, multiF != null && bestMulti < multiF.length ? multiF[bestMulti] : 0,
                    surfW, surfH));
        }
        int bestSingle = -1;
        // Same pick for single sizes with stricter limits: 1920x1080 (2,073,600 px, 30 fps)
        // qualifies, 2560x1440 (3,686,400 px) exceeds FAST_MAX_PIXELS, and any fps below about 24
        // is rejected.
        for (int k = 0; single != null && k < single.length; k++) {
            int[] s = single[k];
            if (s == null || s.length < 2 || !is16x9(s[0], s[1])) continue;
            if (area(s) > FAST_MAX_PIXELS) continue;
            if (Math.min(s[0], s[1]) < 480) continue;
            long d = singleF != null && k < singleF.length ? singleF[k] : 0;
            if (d > 0 && 1e9 / d < 23.99) continue;
            if (bestSingle < 0 || area(s) > area(single[bestSingle])) bestSingle = k;
        }
        if (bestSingle >= 0) {
            int[] s = single[bestSingle];
            addOnce(out, wide(s, singleF != null && bestSingle < singleF.length ? singleF[bestSingle] : 0,
                    surfW, surfH));
        }
        // maxZoom 1 and fixedZoom 1 force every fallback stage to zoom 1, and a null pick leaves
        // fastPlan's own order; sizes already present are not added again.
        for (Fast p : fastPlan(single, singleF, surfW, surfH, 1f, 1f, null)) addOnce(out, p);
        while (out.size() > MAX_TRIES) out.remove(out.size() - 1);
        return out.toArray(new Fast[out.size()]);
    }

    /**
     * The buffer is fitted into the surface at zoom 1; sampling is buffer pixels per visible
     * surface pixel. Example: surface 1920x1080 and buffer 3840x2160 give visible {1920, 1080},
     * sampling 2.0 and sceneW 1920.
     */
    private static Fast wide(int[] s, long d, int sw, int sh) {
        double[] vis = visible(sw, sh, s[0], s[1]);
        int w = s[0], h = s[1];
        double fps = d > 0 ? 1e9 / d : 0;
        return new Fast(w, h, 1f, fps, (double) w / vis[0], vis[0]);
    }
    /**
     * Duplicates are judged by width and height only, so the earlier stage wins even when its zoom
     * or fps differs.
     */
    private static void addOnce(ArrayList<Fast> out, Fast f) {
        for (Fast o : out) if (o.w == f.w && o.h == f.h) return;
        out.add(f);
    }
    /**
     * Copies element references into a new array; null inputs count as empty.
     */
    private static int[][] concat(int[][] a, int[][] b) {
        int na = a == null ? 0 : a.length, nb = b == null ? 0 : b.length;
        int[][] r = new int[na + nb][];
        for (int i = 0; i < na; i++) r[i] = a[i];
        for (int i = 0; i < nb; i++) r[na + i] = b[i];
        return r;
    }
    /**
     * Produces durations aligned with concat(a, b); a null or short duration array is padded with
     * 0.
     */
    private static long[] concat(int[][] a, long[] fa, int[][] b, long[] fb) {
        int na = a == null ? 0 : a.length, nb = b == null ? 0 : b.length;
        long[] r = new long[na + nb];
        for (int i = 0; i < na; i++) r[i] = fa == null || i >= fa.length ? 0 : fa[i];
        for (int i = 0; i < nb; i++) r[na + i] = fb == null || i >= fb.length ? 0 : fb[i];
        return r;
    }

    /** Порядок {@link HiRes#widestFirst}, но размеры 16:9 — впереди. */
    static int[] wideFirst(int[] widths, int[] heights, long maxPixels) {
        // Stable partition of the HiRes order: 16:9 entries move to the front, and each group
        // keeps its relative order.
        int[] order = HiRes.widestFirst(widths, heights, maxPixels);
        ArrayList<Integer> front = new ArrayList<>(), back = new ArrayList<>();
        for (int i : order) (is16x9(widths[i], heights[i]) ? front : back).add(i);
        front.addAll(back);
        int[] out = new int[front.size()];
        for (int i = 0; i < out.length; i++) out[i] = front.get(i);
        return out;
    }

    /** "WxH" → {w, h}, иначе null. */
    static int[] parseSize(String k) {
        if (k == null) return null;
        // Lower-casing accepts "1920X1080"; "1920x1080x3" or "1920x" do not split into exactly two
        // parts and give null.
        String[] p = k.trim().toLowerCase(Locale.ROOT).split("x");
        if (p.length != 2) return null;
        try {
            int w = Integer.parseInt(p[0].trim()), h = Integer.parseInt(p[1].trim());
            // Zero or negative sides give null, as does non-numeric text through the caught
            // exception.
            return (w > 0 && h > 0) ? new int[]{w, h} : null;
        } catch (NumberFormatException e) { return null; }
    }

    /** Центральная доля frac от crop-региона под зумом.
     *  @return {left, top, right, bottom}. */
    static int[] meteringRect(int left, int top, int width, int height,
                              float zoom, float frac) {
        // Zoom below 1 is treated as 1. Example: region 0,0,4000x3000, zoom 2, frac 0.5 gives crop
        // {1000,750,3000,2250}, then a 1000x750 centre box {1500,1125,2500,1875}.
        int[] crop = cropRegion(left, top, width, height, Math.max(1f, zoom));
        int cw = crop[2] - crop[0], ch = crop[3] - crop[1];
        int mw = Math.max(2, Math.round(cw * frac));
        int mh = Math.max(2, Math.round(ch * frac));
        int mx = crop[0] + (cw - mw) / 2, my = crop[1] + (ch - mh) / 2;
        return new int[] {mx, my, mx + mw, my + mh};
    }

    /** Центрированный crop-region под зумом; стороны чётные.
     *  @return {left, top, right, bottom}. */
    static int[] cropRegion(int left, int top, int width, int height, float zoom) {
        float z = Math.max(1f, zoom);
        // Masking with ~1 clears the low bit so each side is even, never below 2. Example: width
        // 4000 at zoom 3 is 1333.33, rounds to 1333, then becomes 1332, so the left edge is
        // (4000-1332)/2 = 1334.
        int cw = Math.max(2, Math.round(width / z)) & ~1;
        int ch = Math.max(2, Math.round(height / z)) & ~1;
        int crX = left + (width - cw) / 2, crY = top + (height - ch) / 2;
        return new int[] {crX, crY, crX + cw, crY + ch};
    }

    /** Размер буфера ow×oh, вписанного в viewW×viewH с сохранением пропорций.
     *  @return {ширина, высота}. */
    static double[] visible(double viewW, double viewH, int ow, int oh) {
        // Compares cross products instead of ratios to see whether the buffer is relatively wider
        // than the view. Example: view 1080x1920 and buffer 1920x1080 give 3,686,400 against
        // 1,166,400, so the buffer fills the width and the result is {1080, 607.5}.
        double bufferSide = (double) ow * viewH, viewSide = (double) oh * viewW;
        return bufferSide >= viewSide
                ? new double[]{viewW, viewSide / ow}
                : new double[]{bufferSide / oh, viewH};
    }

    /** Размер буфера после поворота на rotation градусов. */
    private static int[] upright(int bufferW, int bufferH, int rotation) {
        // Only 90 and 270 swap the sides; any other value, including negative angles, leaves them
        // as they are.
        return rotation == 90 || rotation == 270
                ? new int[]{bufferH, bufferW} : new int[]{bufferW, bufferH};
    }

    /** Поворот точки буфера w×h на rotation градусов. */
    private static double[] turn(double x, double y, int w, int h, int rotation) {
        // Rotates clockwise into the upright frame: at 90 the buffer's top-left (0,0) maps to (h,
        // 0), the top-right of an h-wide image. Unlisted angles leave the point unchanged.
        switch (rotation) {
            case 90: return new double[]{h - y, x};
            case 180: return new double[]{w - x, h - y};
            case 270: return new double[]{y, w - x};
            default: return new double[]{x, y};
        }
    }

    /** Масштаб, при котором mw×mh заполняет вью целиком. */
    static double fillScale(int mw, int mh, int viewW, int viewH) {
        // The larger ratio makes both sides cover the view and the overflow is cropped: 1920x1080
        // into 1080x1920 uses max(0.5625, 1.778) = 1.778, giving about 3413x1920.
        return Math.max(viewW / (double) mw, viewH / (double) mh);
    }
    /** fit — вписать целиком, иначе заполнить ({@link #fillScale}). */
    static double viewScale(int bW, int bH, int viewW, int viewH, boolean fit) {
        // fit takes the smaller ratio, so the whole buffer shows with empty bands.
        return fit
                ? Math.min(viewW / (double) bW, viewH / (double) bH)
                : fillScale(bW, bH, viewW, viewH);
    }

    /**
     * Fill-mode shortcut for the full overload.
     */
    static double[] mapPoint(double px, double py, int ow, int oh,
            int surfW, int surfH, int vw, int vh, int zoomW, int zoomH,
            int rot) { return mapPoint(px, py, ow, oh, surfW, surfH, vw, vh, zoomW, zoomH, rot, false); }
    /** Точка буфера ow×oh → координаты вью vw×vh через буфер превью surfW×surfH,
     *  повёрнутый на rot. */
    static double[] mapPoint(double px, double py, int ow, int oh,
            int surfW, int surfH, int vw, int vh, int zoomW, int zoomH,
            int rot, boolean fit) {
        // Both the analysis buffer and the preview surface are fitted into the same zoomW x zoomH
        // area, so the point can move from one buffer to the other through shared visible
        // coordinates; ow, oh, surfW and surfH must be non-zero.
        double[] zv = visible(zoomW, zoomH, ow, oh);
        double[] pv = visible(zoomW, zoomH, surfW, surfH);
        // Offset from the buffer centre, from -0.5 to 0.5 of each side, scaled to the buffer's
        // visible size.
        double dx = (px / ow - 0.5) * zv[0];
        double dy = (py / oh - 0.5) * zv[1];
        // Dividing by the surface's visible size turns the offset into a surface fraction, and
        // adding 0.5 moves the origin back to the corner before rotation.
        double[] si = turn((dx / pv[0] + 0.5) * surfW, (dy / pv[1] + 0.5) * surfH,
                surfW, surfH, rot);
        int[] si2 = upright(surfW, surfH, rot);
        double scale = viewScale(si2[0], si2[1], vw, vh, fit);
        // The rotated surface is scaled about its centre, which lands on the view centre.
        double sx = vw / 2.0 + (si[0] - si2[0] / 2.0) * scale;
        double sy = vh / 2.0 + (si[1] - si2[1] / 2.0) * scale;
        return new double[]{sx, sy};
    }

    static float[] bufferToView(int ow, int oh, int surfW, int surfH,
            int vw, int vh, int zoomW, int zoomH, int rot) { return bufferToView(ow, oh, surfW, surfH, vw, vh, zoomW, zoomH, rot, false); }
    /** Аффинная матрица 3×3 (по строкам) буфер → вью. */
    static float[] bufferToView(int ow, int oh, int surfW, int surfH,
            int vw, int vh, int zoomW, int zoomH, int rot, boolean fit) {
        // Each step of mapPoint is linear plus a shift, so three mapped points give the whole
        // affine map: the images of the x and y unit steps form the first two columns and the
        // origin's image is the translation.
        double[] o = mapPoint(0, 0, ow, oh, surfW, surfH, vw, vh, zoomW, zoomH, rot, fit);
        double[] px = mapPoint(1, 0, ow, oh, surfW, surfH, vw, vh, zoomW, zoomH, rot, fit);
        double[] py = mapPoint(0, 1, ow, oh, surfW, surfH, vw, vh, zoomW, zoomH, rot, fit);
        return new float[]{
                (float) (px[0] - o[0]), (float) (py[0] - o[0]), (float) o[0],
                (float) (px[1] - o[1]), (float) (py[1] - o[1]), (float) o[1],
                0, 0, 1,
        };
    }

    /**
     * Fill-mode shortcut for the full overload.
     */
    static float[] textureTransform(int ow, int oh, int viewW, int viewH, int rot) {
        return textureTransform(ow, oh, viewW, viewH, rot, false);
    }

    /** Матрица 3×3 (по строкам), центрированно масштабирующая превью во вью. */
    static float[] textureTransform(int ow, int oh, int viewW,
                                    int viewH, int rot, boolean fit) {
        // Scale factors are the shown size over the view size, applied about the view centre.
        // Example: buffer 1920x1080 at rot 90 is upright 1080x1920; in a 1080x2400 view, fill
        // scale 1.25 gives sx 1.25, sy 1.0 and x shift 540*(1-1.25) = -135.
        int[] si = upright(ow, oh, rot);
        double sx, sy;
        if (fit) {
            double scale = viewScale(si[0], si[1], viewW, viewH, true);
            sx = (double) si[0] * scale / viewW;
            sy = (double) si[1] * scale / viewH;
        } else {
            double k = fillScale(si[0], si[1], viewW, viewH);
            sx = (double) si[0] * k / viewW;
            sy = (double) si[1] * k / viewH;
        }
        return new float[]{
                (float) sx, 0, (float) (viewW / 2.0 * (1 - sx)),
                0, (float) sy, (float) (viewH / 2.0 * (1 - sy)),
                0, 0, 1,
        };
    }

    /** Разность ориентаций, приведённая к 0..359. */
    static int rotationDegrees(int sensorOrientation, int displayRotation) {
        // Adding 360 before the second modulo keeps negative differences in range: sensor 90 and
        // display 270 give -180, then 180.
        return ((sensorOrientation - displayRotation) % 360 + 360) % 360;
    }

    /**
     * True when the stored value equals failMemory(cmp); a null on either side gives false.
     */
    static boolean failedFor(String stored, String cmp) { return stored != null && cmp != null && stored.equals(failMemory(cmp)); }

    /**
     * Размер превью не больше {@link #PREVIEW_MAX_W}×{@link #PREVIEW_MAX_H},
     * альбомный, с соотношением сторон ближе всего к w×h (при равенстве —
     * больший); если такого нет — наименьший.
     */
    static int[] previewSize(int[][] sizes, int w, int h) {
        if (sizes == null || sizes.length == 0) return null;
        // The target ratio is long over short, so a portrait view matches landscape sizes; a
        // non-positive side falls back to 16:9.
        double va = w > 0 && h > 0 ? Math.max(w, h) / (double) Math.min(w, h) : WIDE_ASPECT;
        int[] best = null, min = null;
        double bd = 0;
        for (int[] s : sizes) {
            if (s == null || s.length < 2 || s[0] <= 0 || s[1] <= 0) continue;
            // The fallback is tracked before the cap and orientation checks, so it may be portrait
            // or above 1080p.
            if (min == null || area(s) < area(min)) min = s;     // запасной вариант — наименьший
            // Portrait sizes and sizes above the cap are skipped; square sizes pass.
            if (s[0] > PREVIEW_MAX_W || s[1] > PREVIEW_MAX_H || s[0] < s[1]) continue;
            // Log distance treats ratios symmetrically: against 16:9, 1920x1080 scores 0 and
            // 1440x1080 scores |ln 1.333 - ln 1.778|, about 0.288.
            double d = Math.abs(Math.log((double) s[0] / s[1]) - Math.log(va));
            // The 1e-9 margin turns near-equal distances into ties that go to the larger area.
            if (best == null || d < bd - 1e-9
                    || Math.abs(d - bd) <= 1e-9 && area(s) > area(best))
                { bd = d; best = s; }
        }
        best = best != null ? best : min;
        // Returns a copy, never the caller's array element.
        return best != null ? new int[]{best[0], best[1]} : null;
    }
    private static long area(int[] s) { return (long) s[0] * s[1]; }

    /**
     * Диапазон fps: предпочтительны диапазоны с верхом ≥ 30, среди них — с самым
     * низким верхом; иначе — с самым высоким верхом; при равном верхе — больший низ.
     */
    static int[] fpsRange(int[][] ranges) {
        // An empty or all-invalid list also yields null.
        if (ranges == null) return null;
        int[] top = null;
        for (int[] r : ranges) {
            if (r == null || r.length < 2) continue;
            if (top == null) { top = r; continue; }
            // Example [15,30], [30,30], [7,60], [24,24]: [30,30] beats [15,30] on the larger low
            // at the same top, [7,60] loses with the higher top, and [24,24] loses as non-big, so
            // the result is [30,30].
            boolean rBig = r[1] >= 30, tBig = top[1] >= 30;
            boolean win = rBig != tBig ? rBig
                    : rBig ? (r[1] < top[1] || r[1] == top[1] && r[0] > top[0])
                           : (r[1] > top[1] || r[1] == top[1] && r[0] > top[0]);
            if (win) top = r;
        }
        return top != null ? new int[]{top[0], top[1]} : null;
    }

    /**
     * План режима «Быстро»: кадры ≤ {@link #FAST_MAX_PIXELS}, короткая сторона
     * ≥ 480, не уже 5:4, fps не ниже порога; выбранный пользователем размер
     * проходит без фильтра и встаёт первым. Зум — fixedZoom, если он задан,
     * иначе по видимой доле кадра, в пределах 1..maxZoom.
     */
    static Fast[] fastPlan(int[][] sizes, long[] durations, int surfW, int surfH,
                           float maxZoom, float fixedZoom, int[] pick) {
        ArrayList<Fast> out = new ArrayList<>();
        if (sizes == null || surfW <= 0 || surfH <= 0) return new Fast[0];
        // A maxZoom below 1 still allows zoom 1.
        float cap = Math.max(1f, maxZoom);
        for (int i = 0; i < sizes.length; i++) {
            int[] s = sizes[i];
            if (s == null || s.length < 2 || s[0] <= 0 || s[1] <= 0) continue;
            int short_ = Math.min(s[0], s[1]), long_ = Math.max(s[0], s[1]);
            long f = durations != null && i < durations.length ? durations[i] : 0;
            double fps = f > 0 ? 1e9 / f : 0;
            boolean chosen = pick != null && pick.length >= 2
                    && pick[0] == s[0] && pick[1] == s[1];
            // Unless chosen, a size fails when it is over 3.3 MP, has a short side below 480, has
            // long/short below 1.25 (a square, for one), or runs below about 24 fps; unknown fps
            // passes.
            if (!chosen && (area(s) > FAST_MAX_PIXELS || short_ < 480
                    || long_ * 4L < short_ * 5L || fps > 0 && fps < 23.99))
                continue;
            // A repeated size keeps its first entry and that entry's duration.
            boolean dup = false; for (Fast o : out) if (o.w == s[0] && o.h == s[1]) dup = true;
            if (dup) continue;
            // fit is surface pixels per buffer pixel at zoom 1; auto zoom is min(2, fit), then
            // clamped to 1..cap. Example: surface 1920x1080 and buffer 640x480 give visible 1440
            // wide, fit 2.25 and zoom 2, so sampling is 0.889 and sceneW 720.
            double[] zv = visible(surfW, surfH, s[0], s[1]);
            double fit = zv[0] / s[0];
            float c = fixedZoom > 0 ? fixedZoom
                    : (float) Math.min(FAST_ZOOM_CAP, FAST_SAMPLING * fit);
            c = Math.max(1f, Math.min(cap, c));
            double cz = c;
            out.add(new Fast(s[0], s[1], c, fps, cz / fit, zv[0] / cz));
        }
        // Выбранный — первым, затем больший семпл, шире сцена, выше fps, меньше площадь.
        final int[] PREF = pick;
        // Sampling above 1 counts as 1 and is rounded to steps of 1/20, scene widths within 1
        // pixel tie, unknown fps counts as 30, and fps within 0.5 tie; only then does the smaller
        // area go first.
        Collections.sort(out, (p, q) -> {
            boolean gp = PREF != null && PREF.length >= 2 && PREF[0] == p.w && PREF[1] == p.h;
            boolean gq = PREF != null && PREF.length >= 2 && PREF[0] == q.w && PREF[1] == q.h;
            if (gp != gq) return gp ? -1 : 1;
            long sp = Math.round(Math.min(1, p.sampling) * 20), sq = Math.round(Math.min(1, q.sampling) * 20);
            if (sp != sq) return sp > sq ? -1 : 1;
            if (Math.abs(p.sceneW - q.sceneW) > 1) return p.sceneW > q.sceneW ? -1 : 1;
            double fp = p.fps <= 0 ? 30 : p.fps, fq = q.fps <= 0 ? 30 : q.fps;
            if (Math.abs(fp - fq) > 0.5) return fp > fq ? -1 : 1;
            long ap = (long) p.w * p.h, aq = (long) q.w * q.h;
            return ap == aq ? 0 : ap < aq ? -1 : 1;
        });
        while (out.size() > MAX_TRIES) out.remove(out.size() - 1);
        return out.toArray(new Fast[out.size()]);
    }

    /** Процент длинной стороны, при котором размеры считаются одной ширины. */
    private static final int SAME_WIDTH_PERCENT = 95;

    /**
     * Размеры для ImageReader: наименьший из самых широких, затем (если есть)
     * наименьший из следующей ширины ≥ 1600, затем остальные самые широкие.
     */
    static int[][] readerSizes(int[][] sizes, long maxPixels) {
        // Same size filter as fastPlan with maxPixels instead of the fixed cap and no fps test;
        // each kept size is a fresh copy.
        ArrayList<int[]> ok = new ArrayList<>();
        if (sizes != null) for (int[] s : sizes)
            if (s != null && s.length >= 2 && area(s) <= maxPixels
                    && Math.min(s[0], s[1]) >= 480
                    && Math.max(s[0], s[1]) * 4L >= Math.min(s[0], s[1]) * 5L
                    && !has(ok, s))
                ok.add(new int[]{s[0], s[1]});
        if (ok.isEmpty()) return new int[0][];

        // Example with a large enough maxPixels: 4000x3000, 4000x2250, 3840x2160 and 1920x1080
        // give top 4000 and a 3800 threshold, so picks are 3840x2160, 4000x2250 and 4000x3000 by
        // area, and 1920x1080 is the middle choice.
        int top = 0;
        for (int[] s : ok) top = Math.max(top, longSide(s));
        ArrayList<int[]> picks = new ArrayList<>(), rest = new ArrayList<>();
        for (int[] s : ok) if (longSide(s) * 100L >= top * (long) SAME_WIDTH_PERCENT) picks.add(s); else rest.add(s);
        byAreaAscending(picks);
        int[] best = null;
        if (!rest.isEmpty()) {
            int mid = 0;
            for (int[] s : rest) mid = Math.max(mid, longSide(s));
            // If the next width is below 1600, no middle size is added.
            if (mid >= 1600) {
                ArrayList<int[]> same = new ArrayList<>();
                for (int[] s : rest) if (longSide(s) * 100L >= mid * (long) SAME_WIDTH_PERCENT) same.add(s);
                byAreaAscending(same);
                best = same.get(0);
            }
        }
        ArrayList<int[]> out = new ArrayList<>();
        // picks always holds the size that set top, so index 0 exists; the example output is
        // 3840x2160, 1920x1080, 4000x2250, 4000x3000.
        out.add(picks.get(0));
        if (best != null) out.add(best);
        for (int i = 1; i < picks.size(); i++) out.add(picks.get(i));
        while (out.size() > MAX_TRIES) out.remove(out.size() - 1);
        return out.toArray(new int[out.size()][]);
    }

    private static boolean has(ArrayList<int[]> xs, int[] y) {
        for (int[] x : xs) if (x[0] == y[0] && x[1] == y[1]) return true;
        return false;
    }

    /**
     * Collections.sort is stable, so equal areas keep their input order.
     */
    private static void byAreaAscending(ArrayList<int[]> xs) {
        Collections.sort(xs, new Comparator<int[]>() {
            @Override public int compare(int[] a, int[] b) {
                long aa = area(a), bb = area(b);
                return aa == bb ? 0 : aa < bb ? -1 : 1;
            }
        });
    }

    /** Запомненный размер — в начало списка, остальные в прежнем порядке. */
    static int[][] withRemembered(int[][] sizes, int[] remembered) {
        // The same array instance comes back when nothing is remembered, the size is absent or it
        // is already first.
        if (remembered == null || remembered.length < 2) return sizes;
        int at = -1;
        for (int i = 0; i < sizes.length; i++)
            if (sizes[i][0] == remembered[0] && sizes[i][1] == remembered[1]) { at = i; break; }
        if (at <= 0) return sizes;
        int[][] out = new int[sizes.length][];
        out[0] = sizes[at];
        int p = 1;
        for (int i = 0; i < sizes.length; i++) if (i != at) out[p++] = sizes[i];
        return out;
    }

    /**
     * Per-camera key format; the stored value is built by okMemory or failMemory.
     */
    static String memoryKey(String id) { return "cam2_" + id; }
    /**
     * Example: okMemory(1920, 1080) is "ok:1920x1080", which parseOk turns back into {1920, 1080}.
     */
    static String okMemory(int w, int h) { return "ok:" + w + "x" + h; }
    static String failMemory(String reason) { return "fail:" + reason; }

    /**
     * Unlike parseSize, the text is not lower-cased, so "ok:1920X1080" gives null.
     */
    static int[] parseOk(String value) {
        if (value == null || !value.startsWith("ok:")) return null;
        String[] p = value.substring(3).split("x");
        if (p.length != 2) return null;
        try {
            int w = Integer.parseInt(p[0].trim()), h = Integer.parseInt(p[1].trim());
            return w > 0 && h > 0 ? new int[]{w, h} : null;
        } catch (NumberFormatException e) { return null; }
    }

    private static int longSide(int[] s) { return Math.max(s[0], s[1]); }

    /** Стадия плана: размер буфера, кроп-зум, fps, семпл и видимая ширина сцены. */
    static final class Fast {
        final int w, h;
        final float zoom;
        final double fps;
        final double sampling;
        final double sceneW;
        /**
         * True when the buffer area is over FAST_MAX_PIXELS, as 2560x1440 (3,686,400) is.
         */
        boolean big() { return (long) w * h > FAST_MAX_PIXELS; }
        Fast(int w, int h, float zoom, double fps, double sampling, double sceneW) {
            this.w = w; this.h = h; this.zoom = zoom; this.fps = fps;
            this.sampling = sampling; this.sceneW = sceneW;
        }
        /**
         * Example: "1920x1080@30 crop 1.50x"; the fps part is left out when fps is unknown (0).
         */
        @Override public String toString() {
            return w + "x" + h
                    + (fps > 0 ? String.format(Locale.US, "@%.0f", fps) : "")
                    + String.format(Locale.US, " crop %.2fx", zoom);
        }
    }
}
