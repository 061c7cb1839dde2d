/*
 * Finds QR finder patterns in a luma image and collects them as Finder records in list. rows()
 * steps through every rowStep-th row, tracks brightness edges and looks for six edges in 1:1:3:1:1
 * proportion. Spots that pass are checked with a vertical run, then candidate() re-centres them
 * with a column and a row crossing, and fitQuad0 casts 32 rays to fit the pattern's outer square
 * and test a 7x7 template. Matches that pass only the loose limits wait for scanDeferred(), and
 * per-block edge counts from a scan feed denseRegions(). begin() must run before rows(),
 * rowsWindow() or rowsRipple(): it binds the image and context and recycles the last list into
 * pool, and scratch buffers plus the crossing results rc and rm are shared instance state.
 */
package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;

final class QrFinder {
    /**
     * Profiling counters, bumped only when FrameContext.PROF is set: 0 loose row matches, 1 those
     * already near a finder, 2 vertical-check rejections, 3 passes sent to candidate(), 4 quad fit
     * attempts, 5 full fits and 6 weak fits.
     */
    static final long[] PC;

    /**
     * True unless the system property noknownspans is set; when false, rows() never cuts rows
     * against known symbol spans.
     */
    static final boolean KNOWN_SPANS;

    static {
        PC = new long[8];
        KNOWN_SPANS = !Boolean.getBoolean("noknownspans");
    }

    /**
     * One detected finder: centre (x, y), module sizes measured along the row (mh) and the column
     * (mv) with their mean m, polarity inv, and after a full fit the four outer corners in q.
     */
    static final class Finder {
        float x, y;
        float mh, mv;
        float m;
        boolean inv;
        boolean quad;
        float quality;
        boolean used;
        /**
         * Rays out of RAYS that found the pattern's outer edge during the fit.
         */
        int rays;
        boolean tried;

        float key;

        // Number of template cells that disagree with the finder pattern.
        int bad;

        boolean seen;
        /**
         * 0 for finders from the direct row scan, 1 for those retried by scanDeferred().
         */
        int tier;
        /**
         * Starts at 1 and grows each time near() matches another sighting to this finder.
         */
        int hits;

        /**
         * Corners as x, y pairs in side order; meaningful only when quad is true.
         */
        final float[] q = new float[8];

        int rowStep;

        // Version stamps of the cached membership answers; -1 = none.
        int hitVer = -1, inVer = -1;
        // Cached membership answers for hitVer/inVer.
        boolean hitC, inC;
    }

    /**
     * Finders accepted by the current scan, capped at MAX_FINDERS.
     */
    final ArrayList<Finder> list = new ArrayList<>();

    /**
     * Recycled Finder objects: begin() moves the previous list here and candidate0 takes from the
     * end before allocating.
     */
    private final ArrayList<Finder> pool = new ArrayList<>();

    /**
     * When set, matches inside recently decoded symbols are skipped, and rows may also be cut by
     * cutKnown().
     */
    boolean skipKnown;

    static final float SKIP_MARGIN = 0.12f;

    static final float KNOWN_PAD = 0.2f;

    // Row-scan ratio limits: centre stripe against the whole pattern, and thin stripes in modules.
    static final float MID_LO = 1.8f;
    static final float MID_HI = 4.2f;
    static final float THIN_LO = 0.3f;
    static final float THIN_HI = 1.9f;
    static final float STRICT_MID_LO = 2.3f;
    static final float STRICT_MID_HI = 3.8f;
    static final float STRICT_THIN_LO = 0.45f;
    static final float STRICT_THIN_HI = 1.6f;

    /**
     * Multiplier handed to trackEdgesR on the relaxed crossing pass.
     */
    static final int CHECK_MUL = 85;

    /**
     * Deferred loose matches: x centre, row, and module size whose sign carries the polarity
     * (negative when the polarity flag is true).
     */
    private final float[] defX = new float[DEFER_MAX];
    private final float[] defM = new float[DEFER_MAX];
    private final int[] defY = new int[DEFER_MAX];
    int nDef;

    private FrameContext ctx;
    private LumaImage im;
    private int delta;
    private int rowStep;
    private float cScale, cOffX, cOffY;
    private boolean claims;

    /**
     * Sized by begin() to the longer image side plus two, because e2 is reused for both column and
     * row crossings.
     */
    private float[] edges = new float[0];
    private float[] e2 = new float[0];
    private final float[] e3 = new float[64];
    /**
     * Brightness samples along one fit ray; caps samples per ray at 512.
     */
    private final byte[] ray = new byte[512];

    int candidates;

    static final int RAYS = 32;

    static final int WEAK_RAYS = 14;

    static final int TEMPLATE_BAD = 4;

    static final int RAY_HYST = 3;

    private static final float[] COS = new float[RAYS];
    private static final float[] SIN = new float[RAYS];
    // Coarse-to-fine ray order: every 8th ray (offset 4, then 0), then every 4th, then the odd ones.
    private static final int[] RAY_ORDER = new int[RAYS];
    static {
        for (int a = 0; a < RAYS; a++) {
            double ang = 2 * Math.PI * a / RAYS;
            COS[a] = (float) Math.cos(ang);
            SIN[a] = (float) Math.sin(ang);
        }
        int o = 0;
        for (int a = 4; a < RAYS; a += 8) RAY_ORDER[o++] = a;
        for (int a = 0; a < RAYS; a += 8) RAY_ORDER[o++] = a;
        for (int a = 2; a < RAYS; a += 4) RAY_ORDER[o++] = a;
        for (int a = 1; a < RAYS; a += 2) RAY_ORDER[o++] = a;
    }

    private final float[] px = new float[RAYS];
    private final float[] py = new float[RAYS];
    private final boolean[] ok = new boolean[RAYS];
    private final LineFit[] lf = new LineFit[] {
            new LineFit(), new LineFit(), new LineFit(), new LineFit() };
    private final LineFit[] lf2 = new LineFit[] {
            new LineFit(), new LineFit(), new LineFit(), new LineFit() };

    /**
     * Bit mask handed to ctx.freeSpans when picking the unclaimed parts of a row.
     */
    int claimBits = 0b1110111;

    /**
     * Row spans as [start, end) pairs; begin() grows it to width/4 + 4 ints.
     */
    private int[] spans = new int[64];

    static final int CELL = 16;
    static final int MAX_FINDERS = 400;
    /**
     * Running total of pixels passed to edge tracking by rows(); not reset in this class.
     */
    long scannedPx;
    private final float[] kv = new float[128]; // x-interval pairs filled by knownSpans
    private int[] spans2 = new int[0];

    /**
     * Edge counts per CELL x CELL block, dw blocks wide and dh high, filled by rows() when
     * densThisScan is set; label and stack are flood-fill scratch of the same size.
     */
    private int[] dens = new int[0];
    private int dw, dh;
    boolean countDensity;
    boolean densThisScan;
    boolean densValid;

    private int[] label = new int[0];
    private int[] stack = new int[0];

    private int winX0, winX1;
    /**
     * Multiplier for row edge tracking: ROW_MUL in rowsRipple and phase-two windows, 0 otherwise.
     */
    private int rowMul;
    static final int ROW_MUL = 64;
    private int rayGood;

    /**
     * Groups 4-connected blocks whose edge count reaches cutoff and writes up to max rectangles
     * into out as x, y, width, height, returning the count. It consumes the last scan's density,
     * so a second call without a new counting scan returns 0. Example: a component over blocks x
     * 3..5, y 2..4 gives x0 = 48 - 12 = 36 and width 96 + 12 - 36 = 72, height likewise 72, unless
     * clamped at the image edge.
     */
    int denseRegions(LumaImage img, int cutoff, int[] out, int max) {
        if (!densValid) return 0;
        densValid = false;
        int n = dw * dh;

        int[] tlX = new int[max], tlY = new int[max], brX = new int[max], brY = new int[max],
                cellCount = new int[max];
        Arrays.fill(label, 0, n, 0);
        int found = 0;
        for (int i = 0; i < n; i++) {
            // Each unlabelled dense block seeds an iterative fill; label marks taken blocks so
            // each is pushed at most once, which is why stack needs only one slot per block.
            if (dens[i] < cutoff || label[i] != 0) continue;
            int sp = 0;
            stack[sp++] = i;
            label[i] = 1;
            int mx0 = dw, my0 = dh, mx1 = -1, my1 = -1, ccount = 0;
            while (sp > 0) {
                int c = stack[--sp];
                int cx = c % dw, cy = c / dw;
                ccount++;
                if (cx < mx0) mx0 = cx;
                if (cx > mx1) mx1 = cx;
                if (cy < my0) my0 = cy;
                if (cy > my1) my1 = cy;
                for (int d = 0; d < 4; d++) {
                    int nx = cx + (d == 0 ? -1 : d == 1 ? 1 : 0);
                    int ny = cy + (d == 2 ? -1 : d == 3 ? 1 : 0);
                    if (nx < 0 || ny < 0 || nx >= dw || ny >= dh) continue;
                    int ni = ny * dw + nx;
                    if (label[ni] != 0 || dens[ni] < cutoff) continue;
                    label[ni] = 1;
                    stack[sp++] = ni;
                }
            }
            int cellsW = mx1 - mx0 + 1, cellsH = my1 - my0 + 1;

            // Keeps components 2 to 12 blocks per side (32 to 192 pixels) whose sides differ by at
            // most a factor of two.
            if (cellsW < 2 || cellsH < 2 || cellsW > 12 || cellsH > 12) continue;
            if (cellsW > cellsH * 2 || cellsH > cellsW * 2) continue;

            // At least half the bounding box must be dense, rejecting thin or hollow shapes.
            if (ccount * 2 < cellsW * cellsH) continue;
            // Once max regions are held, a larger component replaces the one with the fewest
            // blocks; one no larger than that is dropped.
            int slot = (found < max) ? found++ : -1;
            if (slot < 0) {
                int weak = 0;
                for (int k = 1; k < max; k++) if (cellCount[k] < cellCount[weak]) weak = k;
                if (cellCount[weak] >= ccount) continue;
                slot = weak;
            }
            tlX[slot] = mx0; tlY[slot] = my0; brX[slot] = mx1; brY[slot] = my1;
            cellCount[slot] = ccount;
        }
        // Blocks become pixels with a 12-pixel margin (three quarters of CELL) on each side,
        // clamped to the image.
        for (int k = 0; k < found; k++) {
            int x0 = Math.max(0, tlX[k] * CELL - CELL * 3 / 4);
            int y0 = Math.max(0, tlY[k] * CELL - CELL * 3 / 4);
            out[k * 4] = x0;
            out[k * 4 + 1] = y0;
            out[k * 4 + 2] = Math.min(img.width, (brX[k] + 1) * CELL + CELL * 3 / 4) - x0;
            out[k * 4 + 3] = Math.min(img.height, (brY[k] + 1) * CELL + CELL * 3 / 4) - y0;
        }
        return found;
    }

    /**
     * Full-image scan: begin() then rows() over every row.
     */
    void scan(FrameContext ctx, LumaImage im, int delta, int rowStep,
            float cornerScale, float cornerOffX, float cornerOffY) {
        begin(ctx, im, delta, rowStep, cornerScale, cornerOffX, cornerOffY);
        rows(0, im.height);
    }

    /**
     * Binds frame and image, resets per-scan counts and deferrals, and sizes buffers. Corner scale
     * and offsets map this image's coordinates to the context's coordinates as x * scale + offset,
     * used by the recent-symbol checks.
     */
    void begin(FrameContext ctx, LumaImage im, int delta, int rowStep,
               float cornerScale, float cornerOffX, float cornerOffY) {
        this.ctx = ctx;
        this.im = im;
        this.delta = delta;
        this.rowStep = rowStep;
        this.cScale = cornerScale;
        this.cOffX = cornerOffX;
        this.cOffY = cornerOffY;
        this.claims = ctx.anyClaims();
        // The previous scan's Finder objects are reused, so their fields are overwritten by later
        // candidates.
        pool.addAll(list);
        list.clear();
        nDef = 0;
        candidates = 0;
        int w = im.width, h = im.height;
        int need = Math.max(w, h) + 2;
        if (edges.length < need) {

            edges = new float[need];
            e2 = new float[need];
        }
        // Density counting is latched here, so changing countDensity mid-scan takes effect only at
        // the next begin().
        densThisScan = countDensity;
        if (densThisScan) {
            dw = (w + CELL - 1) / CELL;
            dh = (h + CELL - 1) / CELL;
            if (dens.length < dw * dh) {
                dens = new int[dw * dh];
                label = new int[dw * dh];
                stack = new int[dw * dh];
            }
            Arrays.fill(dens, 0, dw * dh, 0);
            densValid = true;
        }
        if (spans.length < w / 4 + 4) spans = new int[w / 4 + 4];
    }

    /**
     * Scans rows y0..y1w limited to columns x0..x1w with the ROW_MUL multiplier; the finally block
     * clears the window so later rows() calls scan whole rows again, even after an exception.
     */
    void rowsRipple(int x0, int y0, int x1w, int y1w) {
        winX0 = Math.max(0, x0);
        winX1 = x1w;
        rowMul = ROW_MUL;
        try {
            rows(Math.max(0, y0), y1w);
        } finally {
            winX1 = 0;
            winX0 = 0;
            rowMul = 0;
        }
    }

    /**
     * Like rowsRipple, but the multiplier is ROW_MUL only for phase two and 0 otherwise.
     */
    void rowsWindow(int x0, int y0, int x1w, int y1w, boolean phase2) {
        winX0 = Math.max(0, x0);
        winX1 = x1w;
        rowMul = phase2 ? ROW_MUL : 0;
        try {
            rows(Math.max(0, y0), y1w);
        } finally {

            winX1 = 0;
            winX0 = 0;
            rowMul = 0;
        }
    }

    /**
     * Scans rows from yFrom to yTo (capped at the image height) for six-edge 1:1:3:1:1 matches.
     * Loose-only matches are deferred; strict ones get a vertical run check at the centre column
     * before candidate() runs. Returns early once MAX_FINDERS are held.
     */
    void rows(int yFrom, int yTo) {
        final int w = im.width;
        int h = Math.min(yTo, im.height);
        byte[] data = im.data;
        float[] edges = this.edges;
        // Without claims, when downscaled, or inside a window the row is scanned as one span;
        // otherwise the context supplies the unclaimed spans of each row.
        final boolean fullSpan = !claims || cScale < 1f || winX1 > winX0;
        final int spanA = winX1 > winX0 ? winX0 : 0;
        final int spanB = winX1 > winX0 ? Math.min(w, winX1) : w;

        // Additionally cut each row against the recently decoded symbols.
        final boolean rowKnown = skipKnown && KNOWN_SPANS && ctx.anyRecent();

        // First row at or after yFrom on the grid rowStep/2 + k * rowStep, so windowed calls hit
        // the rows a full scan would. Example: rowStep 4, yFrom 11 gives 2 + (11 - 2 + 3) / 4 * 4
        // = 14.
        final int yStart = yFrom > rowStep / 2
                ? rowStep / 2 + (yFrom - rowStep / 2 + rowStep - 1) / rowStep * rowStep : rowStep / 2;
        for (int y = yStart; y < h; y += rowStep) {

            int ns;
            if (fullSpan) { spans[0] = spanA; spans[1] = spanB; ns = 1; }
            else ns = ctx.freeSpans(0, y, w, cScale, claimBits, spans);

            if (rowKnown) ns = cutKnown(y, ns);
            for (int si = 0; si < ns; si++) {
                int a = spans[si * 2], b = spans[si * 2 + 1];
                // Spans under 12 pixels are skipped.
                if (b - a < 12) continue;
                scannedPx += b - a;
                int n = ctx.trackEdgesR(data, y * im.rowStride + a, 1, b - a,
                        delta, rowMul, edges);
                // Edge positions come back relative to the span start, so they are shifted to
                // image x.
                if (a > 0) for (int i = 0; i < n; i++) edges[i] += a;
                // Counted before the six-edge test, so rows with fewer than six edges still feed
                // the density grid.
                if (densThisScan) {
                    int row = (y / CELL) * dw;
                    for (int i = 0; i < n; i++) dens[row + (int) edges[i] / CELL]++;
                }
                if (n < 6) continue;
                boolean firstFalling = ctx.firstFalling;
                // Six consecutive edges bound five stripes; total is the pattern width and e1
                // seven times the centre stripe, so an ideal pattern has e1 = 3 * total. Example:
                // edges 10, 13, 16, 25, 28, 31 give total 21, e1 63, and thin stripes of 3 inside
                // the loose range 0.9 to 5.7.
                for (int i = 0; i + 5 < n; i++) {
                    float total = edges[i + 5] - edges[i];
                    float e1 = 7f * (edges[i + 3] - edges[i + 2]);
                    if (e1 < MID_LO * total || e1 > MID_HI * total
                            || total < 6.5f) continue;
                    float usLo = THIN_LO / 7f * total, usHi = THIN_HI / 7f * total;
                    float d1 = edges[i + 1] - edges[i], d2 = edges[i + 2] - edges[i + 1];
                    float d3 = edges[i + 4] - edges[i + 3], d4 = edges[i + 5] - edges[i + 4];
                    if (d1 < usLo || d1 > usHi || d2 < usLo || d2 > usHi
                            || d3 < usLo || d3 > usHi || d4 < usLo || d4 > usHi) continue;

                    // Start parity says whether the window opens on a falling or rising edge; with
                    // ctx.firstFalling it fixes the pattern's polarity.
                    boolean startFalling = (i & 1) != 0;
                    boolean pattOuter = firstFalling == startFalling;
                    candidates++;
                    if (FrameContext.PROF) PC[0]++;
                    float cx = (edges[i + 2] + edges[i + 3]) * 0.5f;
                    float unit = total / 7f;

                    if (skipKnown) {
                        float swx = cx * cScale + cOffX;
                        float swy = (y + 0.5f) * cScale + cOffY;
                        if (ctx.recentInside(swx, swy, SKIP_MARGIN)) continue;
                    }
                    // Loose matches outside the strict limits are stored for scanDeferred(); once
                    // DEFER_MAX are stored, further ones are dropped.
                    float sLo = STRICT_THIN_LO / 7f * total, sHi = STRICT_THIN_HI / 7f * total;
                    if (e1 < STRICT_MID_LO * total || e1 > total * STRICT_MID_HI
                            || d1 < sLo || d1 > sHi || d2 < sLo || d2 > sHi
                            || d3 < sLo || d3 > sHi || d4 < sLo || d4 > sHi) {
                        if (nDef < DEFER_MAX) {
                            defX[nDef] = cx; defY[nDef] = y; defM[nDef] = pattOuter ? -unit : unit; nDef++;
                        }
                        continue;
                    }

                    // A match near an existing finder of the same polarity only bumps that
                    // finder's hit count.
                    if (near(cx, y + 0.5f, pattOuter)) {
                        if (FrameContext.PROF) PC[1]++;
                        continue;
                    }
                    int base = y * im.rowStride;
                    int t0 = base + (int) cx;
                    int t1 = base + (int) ((edges[i + 1] + edges[i + 2]) * 0.5f);
                    int t2 = base + (int) ((edges[i + 3] + edges[i + 4]) * 0.5f);
                    // Threshold midway between the centre pixel and the mean of the second and
                    // fourth stripe centres.
                    int vThresh = ((data[t0] & 0xff) + ((data[t1] & 0xff) + (data[t2] & 0xff) >> 1) >> 1);
                    // The centre stripe must end within reach pixels both up and down, and span at
                    // least 0.9 unit. Example: unit 4 gives reach 20 and a minimum run of 3.6
                    // pixels.
                    int reach = 2 + (int) (unit * 4.5f);
                    int stride = im.rowStride;
                    int up = 0, down = 0;
                    // Walks up and down from the centre while pixels stay on the centre's side of
                    // the threshold; the downward walk stops before row h.
                    if (pattOuter) {
                        for (int t = t0 - stride; up < reach && t >= 0
                                && (data[t] & 0xff) > vThresh; up++, t -= stride) {}
                        for (int t = t0 + stride; down < reach && t < h * stride
                                && (data[t] & 0xff) > vThresh; down++, t += stride) {}
                    } else {
                        for (int t = t0 - stride; up < reach && t >= 0
                                && (data[t] & 0xff) < vThresh; up++, t -= stride) {}
                        for (int t = t0 + stride; down < reach && t < h * stride
                                && (data[t] & 0xff) < vThresh; down++, t += stride) {}
                    }
                    if (up >= reach || down >= reach || up + down + 1 < unit * 0.9f) {
                        if (FrameContext.PROF) PC[2]++;
                        continue;
                    }
                    if (FrameContext.PROF) PC[3]++;
                    candidate(cx, y + 0.5f, unit, pattOuter, 0);
                    // Ends the whole scan, not just this row, once the cap is reached.
                    if (list.size() >= MAX_FINDERS) return;
                }
            }
        }
    }

    // Removes the x-ranges of recently decoded symbols on row y from the current spans.
    private int cutKnown(int y, int ns) {
        int nk = ctx.knownSpans((y + 0.5f) * cScale + cOffY, SKIP_MARGIN, KNOWN_PAD, kv);
        // No known intervals on this row leave the spans unchanged.
        if (nk == 0) return ns;
        // Grown so each interval can split a span into one extra piece.
        if (spans2.length < spans.length + nk * 4) spans2 = new int[spans.length + nk * 4];
        int out = 0;
        for (int si = 0; si < ns; si++) {
            int a = spans[si * 2], b = spans[si * 2 + 1];
            for (int k = 0; k < nk && a < b; k++) {
                // Intervals are mapped back by inverting x * cScale + cOffX; ka is the first
                // covered pixel and kb one past the last. Example: span [0, 100) with interval
                // 30..50 at scale 1, offset 0 becomes [0, 30) and [51, 100).
                int ka = (int) Math.ceil((kv[k * 2] - cOffX) / cScale);
                int kb = (int) Math.floor((kv[k * 2 + 1] - cOffX) / cScale) + 1;
                if (kb > a && ka < b) {
                    if (ka > a) {
                        spans2[out * 2] = a;
                        spans2[out * 2 + 1] = ka;
                        out++;
                    }
                    a = Math.max(a, kb);
                }
            }
            if (a < b) {
                spans2[out * 2] = a;
                spans2[out * 2 + 1] = b;
                out++;
            }
        }
        // Output is truncated to what spans can hold before copying back.
        if (out * 2 > spans.length) out = spans.length / 2;
        System.arraycopy(spans2, 0, spans, 0, out * 2);
        return out;
    }

    /**
     * Loose 1:1:3:1:1 test on the six edges starting at e[i], using the same limits as the inline
     * check in rows().
     */
    private static boolean ratio(float[] e, int i) {
        float total = e[i + 5] - e[i];
        float e1 = 7f * (e[i + 3] - e[i + 2]);
        if (e1 < MID_LO * total || e1 > MID_HI * total) return false;
        if (total < 6.5f) return false;
        float usLo = THIN_LO / 7f * total, usHi = THIN_HI / 7f * total;
        float d1 = e[i + 1] - e[i], d2 = e[i + 2] - e[i + 1];
        float d3 = e[i + 4] - e[i + 3], d4 = e[i + 5] - e[i + 4];
        if (d1 < usLo || d1 > usHi || d2 < usLo || d2 > usHi
                || d3 < usLo || d3 > usHi || d4 < usLo || d4 > usHi) return false;
        return true;
    }

    static final int DEFER_MAX = 8192;

    /**
     * Searches newest first for a same-polarity finder whose centre lies within two module sizes
     * on each axis, counting a match as a hit on it.
     */
    private boolean near(float x, float y, boolean inv) {
        for (int i = list.size() - 1; i >= 0; i--) {
            Finder f = list.get(i);
            if (f.inv == inv && Math.abs(x - f.x) < 2f * f.mh
                    && Math.abs(y - f.y) < 2f * f.mv) {
                f.hits++;
                return true;
            }
        }
        return false;
    }

    /**
     * True during candidate()'s relaxed pass: crossings use trackEdgesR with CHECK_MUL and each
     * ray's edge threshold rises to its brightness range over RAY_HYST.
     */
    private boolean relHyst;

    /**
     * Weak fit from the strict pass, held for candidate() to decide.
     */
    private Finder weakHeld;

    /**
     * Runs a strict pass, then a relaxed pass if the strict one neither listed nor matched a
     * finder. If the relaxed pass returns 1, a held strict weak fit goes back to the pool;
     * otherwise the held finder with more good rays is listed (the strict one on a tie) and the
     * other pooled.
     */
    private void candidate(float x, float y, float m, boolean inv, int tier) {

        relHyst = false;
        weakHeld = null;
        if (candidate0(x, y, m, inv, tier) == 1) return;
        Finder strictWeak = weakHeld;
        weakHeld = null;
        relHyst = true;
        int res = candidate0(x, y, m, inv, tier);
        relHyst = false;
        Finder relaxedWeak = weakHeld;
        weakHeld = null;
        if (res == 1) {

            if (strictWeak != null) pool.add(strictWeak);
            return;
        }

        Finder w = (relaxedWeak != null
                && (strictWeak == null || relaxedWeak.rays > strictWeak.rays))
                ? relaxedWeak : strictWeak;
        Finder other = (w == relaxedWeak) ? strictWeak : relaxedWeak;
        if (other != null) pool.add(other);
        if (w != null) list.add(w);
    }

    /**
     * Returns 1 when a finder was listed or an existing one matched, 2 when a weak fit was parked
     * in weakHeld, and 0 on rejection.
     */
    private int candidate0(float x, float y, float m, boolean inv, int tier) {
        // The column crossing at x re-centres y and measures the vertical module, then the row
        // crossing at that y re-centres x and measures the horizontal module.
        if (!cross(true, x, y, m, inv)) return 0;
        float cy = rc, vs = rm;
        if (!cross(false, x, cy, vs, inv)) return 0;
        float cx = rc, hs = rm;
        // If x moved by more than half a module, the first column missed the centre, so it is
        // crossed again at the new x.
        if (Math.abs(cx - x) > hs * 0.5f) {
            if (!cross(true, cx, cy, hs, inv)) return 0;
            cy = rc; vs = rm;
        }
        // Rejects module sizes differing more than 2.5 times between the axes.
        if (hs > vs * 2.5f || vs > hs * 2.5f) return 0;
        // Checked again at the refined centre, which may now fall near an existing finder.
        if (near(cx, cy, inv)) return 1;
        Finder f = pool.isEmpty() ? new Finder() : pool.remove(pool.size() - 1);
        f.x = cx;
        f.y = cy;
        f.mh = hs;
        f.mv = vs;
        f.m = (hs + vs) * 0.5f;
        f.inv = inv;
        f.used = false;
        f.tried = false;
        f.seen = false;
        f.hits = 1;
        f.inVer = f.hitVer = -1;
        int fit = fitQuad(f);
        if (FrameContext.PROF) {
            PC[4]++;
            if (fit == 2) PC[5]++; else if (fit == 1) PC[6]++;
        }
        if (fit == 0) {
            pool.add(f);
            return 0;
        }
        f.quad = fit == 2;
        f.rays = rayGood;
        f.rowStep = rowStep;
        f.tier = tier;
        f.m = (f.mh + f.mv) * 0.5f;
        // A weak fit is parked in the strict pass but listed directly in the relaxed pass.
        if (!f.quad && !relHyst) {
            weakHeld = f;
            return 2;
        }
        list.add(f);
        return 1;
    }

    /**
     * Crossing edge tracker: trackEdgesR with CHECK_MUL on the relaxed pass, trackEdges otherwise.
     */
    private int track(byte[] d, int off, int stride, int len, float[] out) {
        return relHyst
            ? ctx.trackEdgesR(d, off, stride, len, delta, CHECK_MUL, out)
            : ctx.trackEdges(d, off, stride, len, delta, out);
    }

    /**
     * Output of the last successful cross(): stripe centre along the scanned axis and module size
     * (pattern width / 7).
     */
    private float rc, rm;

    /**
     * With the flag true it tracks down the column at cx, otherwise along the row at cy, over
     * reach pixels each side. It takes the edge pair enclosing the point, requires the requested
     * polarity and a loose ratio over two edges before and three after, then sets rc and rm.
     * Example: edges 10, 13, 16, 25, 28, 31 with the point at 20 pick 16 and 25, so rc = start +
     * 20.5 and rm = 3.
     */
    private boolean cross(boolean horizontal, float cx, float cy, float ms, boolean inv) {
        int reach = 4 + (int) (ms * 6.5f);
        int w = im.width, h = im.height;
        if (horizontal) {
            int x = (int) cx;
            if (x < 0 || x >= w) return false;
            int y0 = (int) cy;
            int a = Math.max(0, y0 - reach), b = Math.min(h, y0 + reach + 1);
            int n = track(im.data, a * im.rowStride + x, im.rowStride, b - a, e2);
            float loc = cy - a;
            if (n < 6) return false;
            boolean firstFalling = ctx.firstFalling;
            int i = 2;
            // Starting at i = 2 guarantees two edges before the centre stripe, and i + 3 < n the
            // three after; an edge past the point ends the search with no match.
            while (i + 3 < n && e2[i] <= loc) {
                if (e2[i + 1] <= loc) { i++; continue; }
                if ((firstFalling == ((i & 1) == 0)) == inv) return false;
                if (!ratio(e2, i - 2)) return false;
                rc = a + (e2[i] + e2[i + 1]) * 0.5f;
                rm = (e2[i + 3] - e2[i - 2]) / 7f;
                return true;
            }
        } else {
            int y = (int) cy;
            if (y < 0 || y >= h) return false;
            int x0 = (int) cx;
            int a = Math.max(0, x0 - reach), b = Math.min(w, x0 + reach + 1);
            int n = track(im.data, y * im.rowStride + a, 1, b - a, e2);
            float loc = cx - a;
            if (n < 6) return false;
            boolean firstFalling = ctx.firstFalling;
            int i = 2;
            while (i + 3 < n && e2[i] <= loc) {
                if (e2[i + 1] <= loc) { i++; continue; }
                if ((firstFalling == ((i & 1) == 0)) == inv) return false;
                if (!ratio(e2, i - 2)) return false;
                rc = a + (e2[i] + e2[i + 1]) * 0.5f;
                rm = (e2[i + 3] - e2[i - 2]) / 7f;
                return true;
            }
        }
        return false;
    }

    /**
     * 2 for a full quad fit, 1 when it failed but at least WEAK_RAYS rays found the edge, 0
     * otherwise.
     */
    private int fitQuad(Finder f) { return fitQuad0(f) ? 2 : (rayGood >= WEAK_RAYS ? 1 : 0); }

    /**
     * Casts rays from the centre in coarse-to-fine order, each expected to cross the dark centre,
     * the light ring and the dark ring; the end of the dark ring gives one outer point. With at
     * least 22 points it picks four corners, fits four sides, intersects them into f.q, checks
     * inliers, side lengths, convexity and the template, and may move the centre. Leaves rayGood
     * set for fitQuad().
     */
    private boolean fitQuad0(Finder f) {

        float m = Math.max(f.mh, f.mv);
        float modEst = Math.min(f.mh, f.mv);

        // Rays reach 6.5 modules plus 3 pixels, stepping a sixth of the smaller module but at
        // least half a pixel.
        float L = 6.5f * m + 3f;
        float dr = Math.max(0.5f, modEst / 6f);
        int maxSamp = (int) (L / dr);
        if (maxSamp > ray.length) maxSamp = ray.length;

        rayGood = 0;
        for (int a = 0; a < RAYS; a++) ok[a] = false;
        int good = 0;

        for (int ri = 0; ri < RAYS; ri++) {
            int a = RAY_ORDER[ri];
            rayGood = good;
            // Early exits after 4, 8 and 16 rays with too few successes reset rayGood to 0, so no
            // weak fit is reported.
            if ((ri == 4 && good < 3) || (ri == 8 && good < 5) || (ri == 16 && good < 8)) {
                rayGood = 0; return false;
            }
            // Once more than RAYS - WEAK_RAYS rays have failed, even a weak fit is out of reach.
            if (ri - good > RAYS - WEAK_RAYS) return false;
            int ns = FrameContext.sampleLine(im, f.x, f.y, COS[a] * dr, SIN[a] * dr,
                    maxSamp, ray, f.inv);

            int eEff;
            if (relHyst) {
                int lo = 255, hi = 0;
                for (int s = 0; s < ns; s++) {
                    int v = ray[s] & 0xff;
                    if (v < lo) lo = v;
                    if (v > hi) hi = v;
                }
                eEff = Math.max(delta, (hi - lo) / RAY_HYST);
            } else eEff = delta;
            int n = ctx.trackEdges(ray, 0, 1, ns, eEff, e3);

            int off = 0;
            // When ctx.firstFalling is set, the first edge must lie within 0.6 module of the
            // centre and is skipped.
            if (ctx.firstFalling) {
                if (n < 4) continue;
                float black0 = (e3[0] - 0.5f) * dr;
                if (black0 >= modEst * 0.6f) continue;
                off = 1;
            }
            if (n - off < 3) continue;
            // Ideal distances are 1.5, 2.5 and 3.5 modules, so black/stripe near 0.43 and
            // white/stripe near 0.71 fall inside the accepted ranges below.
            float black = (e3[off] - 0.5f) * dr;
            float white = (e3[off + 1] - 0.5f) * dr;
            float stripe = (e3[off + 2] - 0.5f) * dr;
            if (black < modEst * 0.6f || stripe < 2.3f * modEst || stripe > L) continue;

            if (black >= 0.26f * stripe && black <= 0.6f * stripe
                    && white >= 0.55f * stripe && white <= 0.9f * stripe) {
            } else {
                continue;
            }
            px[a] = f.x + COS[a] * stripe;
            py[a] = f.y + SIN[a] * stripe;
            ok[a] = true;
            good++;
        }
        rayGood = good;
        if (good < 22) return false;

        // The farthest point from the centre is taken as one corner, and the point farthest from
        // it as the opposite corner.
        int diag = -1;
        float best = -1;
        for (int a = 0; a < RAYS; a++) {
            if (!ok[a]) continue;
            float d = sq(px[a] - f.x) + sq(py[a] - f.y);
            if (d > best) { best = d; diag = a; }
        }
        int far = -1;
        best = -1;
        for (int a = 0; a < RAYS; a++) {
            if (!ok[a]) continue;
            float d = sq(px[a] - px[diag]) + sq(py[a] - py[diag]);
            if (d > best) { best = d; far = a; }
        }
        // Normal to that diagonal; the farthest points on either side are the other two corners,
        // each at least 1.2 modules off it.
        float dx = -(py[far] - py[diag]), dy = px[far] - px[diag];
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.001f) return false;
        dx /= len; dy /= len;
        int posE = -1, negE = -1;
        float posBest = 0, negBest = 0;
        for (int a = 0; a < RAYS; a++) {
            if (!ok[a]) continue;
            float p = (px[a] - px[diag]) * dx + (py[a] - py[diag]) * dy;
            if (p > posBest) { posBest = p; posE = a; }
            if (p < negBest) { negBest = p; negE = a; }
        }
        if (posE < 0 || negE < 0) return false;
        if (posBest < modEst * 1.2f || -negBest < modEst * 1.2f) return false;
        // Sorting ray indices orders the corners by angle, so consecutive corners bound one side.
        int[] corner = {diag, posE, far, negE};
        Arrays.sort(corner);

        for (int s = 0; s < 4; s++) {
            LineFit li = lf[s];
            li.reset();
            int ea = corner[s], eb = corner[(s + 1) & 3];
            int cnt = 0;
            for (int a = (ea + 1) % RAYS; a != eb; a = (a + 1) % RAYS) {
                if (ok[a]) { li.add(px[a], py[a]); cnt++; }
            }
            // Too few points between two corners fall back to the corners themselves.
            if (cnt < 2) { li.add(px[ea], py[ea]); li.add(px[eb], py[eb]); }
            if (!li.solve()) return false;
        }

        // Refit: a point joins its nearest side only within INLIER and clearly nearer than the
        // next line, which drops points near corners; a side keeps its first fit unless three or
        // more points joined.
        final float INLIER = 0.45f * m + 0.5f;
        for (int s = 0; s < 4; s++) lf2[s].reset();
        for (int a = 0; a < RAYS; a++) {
            if (!ok[a]) continue;
            int bestSide = 0;
            double bestD = 1e9, best2 = 1e9;
            for (int s = 0; s < 4; s++) {
                double d = Math.abs(lf[s].dist(px[a], py[a]));
                if (d < bestD) { best2 = bestD; bestD = d; bestSide = s; }
                else if (d < best2) best2 = d;
            }

            if (bestD < INLIER && best2 > bestD * 1.5 + 0.3) lf2[bestSide].add(px[a], py[a]);
        }
        for (int s = 0; s < 4; s++) {
            if (lf2[s].count() >= 3 && lf2[s].solve()) {
                lf[s].a = lf2[s].a; lf[s].b = lf2[s].b; lf[s].c = lf2[s].c;
            }
        }

        // Corner s is where side s-1 meets side s, and must lie within 2.2 modules of the ray
        // point chosen for it.
        for (int s = 0; s < 4; s++) {
            LineFit prev = lf[(s + 3) & 3], cur = lf[s];
            if (!LineFit.intersect(prev, cur, f.q, s * 2)) return false;
            if (sq(f.q[s * 2] - px[corner[s]]) + sq(f.q[s * 2 + 1] - py[corner[s]])
                    > sq(2.2f * m)) return false;
        }

        int inliers = 0;
        for (int a = 0; a < RAYS; a++) {
            if (!ok[a]) continue;
            double bestD = 1e9;
            for (int s = 0; s < 4; s++) bestD = Math.min(bestD, Math.abs(lf[s].dist(px[a], py[a])));
            if (bestD < INLIER) inliers++;
        }
        // At least 80% of good points must lie within INLIER of some side.
        if (inliers * 10 < good * 8) return false;

        float prevCross = 0;
        for (int i = 0; i < 4; i++) {
            float ax = f.q[i * 2],           ay = f.q[i * 2 + 1];
            float bx = f.q[((i + 1) & 3) * 2], by = f.q[((i + 1) & 3) * 2 + 1];
            float cx = f.q[((i + 2) & 3) * 2], cy = f.q[((i + 2) & 3) * 2 + 1];
            float lab = (float) Math.sqrt(sq(bx - ax) + sq(by - ay));
            // Sides must be 2.1 to 12.6 modules long and every corner's cross product must share a
            // sign, so the quad is convex. Example: m 4 allows 8.4 to 50.4 pixels against an ideal
            // 28.
            if (lab < f.m * (0.7f * 3f) || lab > f.m * (2.1f * 6f)) return false;

            float cr = (bx - ax) * (cy - by) - (by - ay) * (cx - bx);
            if (i == 0) prevCross = cr;
            else if (cr * prevCross <= 0) return false;
        }

        if (!template(f)) return false;

        // Move the centre to the crossing of the quad's diagonals when it stays close.
        float[] q = f.q;
        float d1x = q[4] - q[0], d1y = q[5] - q[1];
        float d2x = q[6] - q[2], d2y = q[7] - q[3];
        float den = d1x * d2y - d1y * d2x;
        if (Math.abs(den) > 1e-6f) {
            float t = ((q[2] - q[0]) * d2y - (q[3] - q[1]) * d2x) / den;
            float ax = q[0] + d1x * t, ay = q[1] + t * d1y;
            if (Math.abs(ax - f.x) < m && Math.abs(ay - f.y) < m) { f.x = ax; f.y = ay; }
        }
        return true;
    }

    /**
     * Pattern-space corners of the 7x7 module square, in f.q order.
     */
    private final float[] tsx = {0, 7, 7, 0}, tsy = {0, 0, 7, 7};

    private final float[] tdx = new float[4], tdy = new float[4];

    private final Homography th = new Homography();

    private final float[] tv = new float[49];

    /**
     * Maps the 7x7 grid onto the quad and samples each cell centre; only the ring at Chebyshev
     * distance 2 should be light. Its mean must exceed the 33 dark cells' mean by delta / 2, then
     * cells on the wrong side of the midpoint are counted into f.bad, at most TEMPLATE_BAD
     * allowed.
     */
    private boolean template(Finder f) {
        for (int i = 0; i < 4; i++) { tdx[i] = f.q[i * 2]; tdy[i] = f.q[i * 2 + 1]; }
        if (!th.fit(tsx, tsy, tdx, tdy, null, 4)) return false;
        float mean1 = 0, mean2 = 0;
        for (int gy = 0; gy < 7; gy++) {
            for (int gx = 0; gx < 7; gx++) {
                float v = FrameContext.sample(im, th.mapX(gx + 0.5, gy + 0.5), th.mapY(gx + 0.5, gy + 0.5));
                if (f.inv) v = 255 - v;
                tv[gy * 7 + gx] = v;
                if (Math.max(Math.abs(gx - 3), Math.abs(gy - 3)) == 2) mean2 += v; else mean1 += v;
            }
        }
        mean1 /= 33; mean2 /= 16;
        if (mean2 - mean1 < delta * 0.5f) return false;
        float cut = (mean1 + mean2) * 0.5f;
        int bad = 0;
        for (int gy = 0; gy < 7; gy++) {
            for (int gx = 0; gx < 7; gx++) {
                boolean wantLight = Math.max(Math.abs(gx - 3), Math.abs(gy - 3)) == 2;
                if ((tv[gy * 7 + gx] > cut) != wantLight) bad++;
            }
        }
        f.bad = bad;
        return bad <= TEMPLATE_BAD;
    }

    private static float sq(float v) { return v * v; }

    /**
     * Retries deferred matches as tier 1, skipping ones now near a listed finder and stopping at
     * MAX_FINDERS; the buffer is emptied even if entries were left untried.
     */
    void scanDeferred() {
        for (int i = 0; i < nDef && list.size() < MAX_FINDERS; i++) {
            boolean inv = defM[i] < 0;
            if (near(defX[i], defY[i] + 0.5f, inv)) continue;
            candidate(defX[i], defY[i] + 0.5f, Math.abs(defM[i]), inv, 1);
        }
        nDef = 0;
    }
}
