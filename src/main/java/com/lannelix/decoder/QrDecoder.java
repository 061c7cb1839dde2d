package com.lannelix.decoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Wrapper presenting the QR finder/pair machinery as a {@link SymbolDecoder}. */
final class QrDecoder implements SymbolDecoder {
    static boolean stats;

    static long TP;
    static int stQuads, stFinders;
    static long stScan;
    /**
     * Index zoom*2 holds scan time and zoom*2+1 holds tail time, so with stats on the pyramid
     * level must stay within 0..3.
     */
    static final long[] T = new long[8]; // per level: scan, tail
    static final boolean SKIP_RECENT;

    static final boolean SCAN_GUARD;

    static final boolean SKIP_AT_SCAN;

    static final boolean NOFAIR;

    static boolean debug;

    private static final Comparator<QrFinder.Finder> BY_KEY;

    // frame state
    private FrameContext ctx;
    private final QrFinder fnd = new QrFinder();
    private LumaImage im;
    private float scale, offX, offY;
    private int delta;
    private int nPlanes;
    private boolean noisy;
    private boolean noCostly;
    private float s0;
    private boolean quickPhase;

    // planes: pyramid level and smoothing box of each
    private final int[] planeL = new int[8];
    private final int[] planeB = new int[8];
    private int planeRot;
    private int nProm;

    // band scan
    private boolean bandsLeft, rippleDone;
    private boolean planeOpen; // plane opened, not yet finished
    private int nBands, bandNext, lastBandY1;
    private long scanT0;
    private int plane;
    private int curRowStep = 3;
    // scan cost estimate, ns per sampled pixel
    private float nsPerSample = 30;
    private final int[] bandY0 = new int[24], bandY1 = new int[24], bandOrd = new int[24];

    private boolean inBands;
    private int qrFound; // QR results of the last escalate
    private boolean inv;

    /**
     * Returns false only when the level is under 24 pixels on a side. A cut scan still returns
     * true, with cut set and planeOpen left true, so escalate resumes this plane.
     */
    private boolean openPlane(List<Result> out) {
        int zoom = planeL[plane];
        int v = planeB[plane];
        LumaImage L = v > 1 ? ctx.smooth(zoom, v) : ctx.level(zoom);
        if (L.width < 24 || L.height < 24) return false; // tiny region: nothing to decode
        im = L;
        scale = 1 << zoom;
        offX = offY = 0;
        // detection threshold: from the expected module size when smoothed, else from the level's noise
        float eff = s0 / (scale * v);
        int k;
        if (v > 1) k = (int) (eff * 2.5f + 3);
        else k = 3 + 6 * ctx.noise16(zoom) / 32;
        delta = Math.max(6, Math.min(60, k));
        long t0 = System.nanoTime();
        // density counting only at the cleanest level
        fnd.countDensity = plane == 0 && zoom == 0 && v == 1;
        fnd.claimBits = quickPhase && !ctx.still ? 0b1110111 : 0b111;
        // Full resolution samples every third row, level 1 every second, coarser levels every row.
        int rowStep = zoom == 0 ? 3 : zoom == 1 ? 2 : 1;
        if (quickPhase) {
            // coarser rows when recent codes had large modules
            float recentPx = ctx.recentModule();
            // Example: recentPx=40 at scale 2 gives rs=16, capped to 8. The quick phase only ever
            // coarsens the level's default step.
            int rs = (int) (recentPx * 0.8f / scale);
            rowStep = Math.max(rowStep, Math.min(8, rs));
        }
        curRowStep = rowStep;
        fnd.begin(ctx, L, delta, rowStep, scale, 0, 0);
        planeOpen = true;
        bandsLeft = rippleDone = false;
        int nb = quickPhase ? planBands(L, rowStep) : 0;
        if (nb > 0) {
            scanT0 = t0;
            // False means time expired mid-band. bandNext keeps the position so a later scanBands
            // call continues from there.
            if (!scanBands(out)) {
                cut = true;
                return true;
            }
        } else {
            // Finder skipping is limited to this one scan and is reset right after it.
            fnd.skipKnown = SKIP_RECENT && SKIP_AT_SCAN && ctx.lastExpired && !ctx.still
                    && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS;
            long px0 = fnd.scannedPx;
            // scan guard: under a tight budget on moving frames, check the clock every 64 sampled lines
            // and stop once less than 30% of the time at the start remains
            boolean guard = !ctx.still && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS && !NOFAIR && SCAN_GUARD;
            int scanned = L.height;
            if (guard) {
                // Example: 10 ms left at the start stops the scan once under 3 ms remain. The c0 <
                // L.height test means no stop is recorded after the last chunk.
                long reserve = ctx.nanosLeft();
                int chunk = rowStep * 64; // 64 sampled lines per batch
                for (int c0 = 0; c0 < L.height; ) {
                    int c1 = Math.min(L.height, c0 + chunk);
                    fnd.rows(c0, c1);
                    c0 = c1;
                    if (c0 < L.height && ctx.nanosLeft() < reserve * 0.3f) {
                        scanned = c0;
                        break;
                    }
                }
            } else fnd.rows(0, L.height);
            fnd.skipKnown = false;
            noteScanPx(System.nanoTime() - t0, fnd.scannedPx - px0);
            if (scanned < L.height) {
                // resume after the scanned part next frame: the band planner starts at bandCursor
                float fr = (float) (scanned - 64) / L.height; // overlap 64 rows
                ctx.bandCursor = fr < 0 ? 0 : fr;
                // decode windows from the scanned part
                boolean saveBands = inBands;
                inBands = true;
                try {
                    tryWindow(out, 0, scanned);
                } finally {
                    inBands = saveBands;
                }
                // finishScan is not run here. The finders found so far stay in fnd.list for the
                // next escalate.
                cut = true;
                return true;
            }
        }
        finishScan(out, t0);
        return true;
    }

    /**
     * Runs at most once per opened plane, since openPlane clears rippleDone. Used or non-quad
     * finders sort last, recent hits come after fresh ones, and the random term shuffles ties.
     */
    private void rippleRescan(List<Result> out) {
        if (rippleDone) return;
        rippleDone = true;
        List<QrFinder.Finder> list = fnd.list;
        int nBefore = list.size(), n = 0;
        for (int i = 0; i < nBefore; i++) {
            QrFinder.Finder f = list.get(i);
            f.key = f.used || !f.quad ? 1e9f
                    : (ctx.recentHit(f.x * scale + offX, f.y * scale + offY) ? 1e5f : 0f)
                    + ctx.rand01(i, 7) * 1e3f;
            if (f.key < 1e9f) n++;
        }
        if (n == 0) return;
        Collections.sort(list, BY_KEY);
        final float r = 30;
        // At most 12 finders, each rescanned in a square of 30 module sizes around it.
        for (int i = 0; i < n && i < 12 && !ctx.expired(); i++) {
            QrFinder.Finder f = list.get(i);
            float rd = f.m * r;
            fnd.rowsRipple((int) (f.x - rd), (int) (f.y - rd),
                    (int) (f.x + rd), (int) (f.y + rd));
        }
        // Decoding happens only if the rescan added finders.
        if (list.size() > nBefore) {
            markUsed(out, 0);
            decodeFinders(out, 0);
        }
    }

    /**
     * The cached answer is reused until ctx.recVer changes.
     */
    private boolean recHit(QrFinder.Finder f) {
        if (f.hitVer != ctx.recVer) {
            f.hitVer = ctx.recVer;
            f.hitC = ctx.recentHit(f.x * scale + offX, f.y * scale + offY);
        }
        return f.hitC;
    }

    private boolean recIn(QrFinder.Finder f) {
        if (f.inVer != ctx.recVer) {
            f.inVer = ctx.recVer;
            f.inC = ctx.recentInside(f.x * scale + offX, f.y * scale + offY, 0.12f);
        }
        return f.inC;
    }

    private boolean cut;

    private void skipRecent() {
        if (!SKIP_RECENT || !ctx.lastExpired || ctx.options.timeBudgetMs >= RapDecoder.TIGHT_MS || ctx.still) return;
        // finders inside recently decoded codes are marked used
        List<QrFinder.Finder> list = fnd.list;
        for (int i = 0; i < list.size(); i++) {
            QrFinder.Finder f = list.get(i);
            if (!f.used && f.quad && recIn(f)) f.used = true;
        }
    }

    private void finishScan(List<Result> out, long t0) {
        long t1 = System.nanoTime();
        fnd.countDensity = false;
        int zoom = planeL[plane];
        if (RapDecoder.trace)
            System.err.printf("    qr scan L%d: %.1f ms finders %d%n",
                    zoom, (t1 - t0) / 1e6, fnd.list.size());
        if (debug) {
            int quads = 0;
            for (QrFinder.Finder f : fnd.list) if (f.quad) quads++;
            System.err.println("L" + zoom + " box=" + planeB[plane] + " delta=" + delta
                    + " finders=" + fnd.list.size() + " quads=" + quads + " cand=" + fnd.candidates);
            for (QrFinder.Finder f : fnd.list) {
                if (f.quad || fnd.list.size() < 12)
                    System.err.printf("   finder (%.1f,%.1f) m=%.2f/%.2f quad=%b hits=%d inv=%b%n",
                            f.x * scale, f.y * scale, f.mh * scale, f.mv * scale, f.quad, f.hits, f.inv);
            }
        }
        if (stats) {
            int q0 = 0; for (QrFinder.Finder f : fnd.list) if (f.quad) q0++;
            stQuads = Math.max(stQuads, q0);
            stFinders = Math.max(stFinders, fnd.list.size());
        }
        skipRecent();
        markUsed(out, 0);
        decodeFinders(out, 0);
        if (stats) {
            long t2 = System.nanoTime();
            stScan += t1 - t0;
            T[zoom * 2] += t1 - t0;
            T[zoom * 2 + 1] += t2 - t1;
        }
    }

    private void noteScan(LumaImage L, int rowStep, long ns) {
        float win = (float) L.width * (L.height / rowStep);
        if (win > 20000 && ns > 0)
            nsPerSample = nsPerSample * 0.5f + (ns / win) * 0.5f; // fast adaptation
    }

    private void noteScanPx(long ns, long px) {
        // Samples below 20000 are ignored as too noisy. Example: an estimate of 30 ns blended with
        // a measured 50 ns gives 40 ns.
        if (px > 20000 && ns > 0)
            nsPerSample = nsPerSample * 0.5f + (float) ns / px * 0.5f;
    }

    private int planBands(LumaImage L, int rowStep) {
        int h = L.height, w = L.width;
        // Since h is at least 192, there are at least three bands.
        if (NOFAIR || h < 192) return 0;
        // bands only when a whole-plane scan would not fit the remaining budget
        float predict = nsPerSample * ((float) w * (h / rowStep));
        // After an expired frame, bands are used unless the whole scan fits in 35% of the time
        // left.
        float fit = ctx.lastExpired ? 0.35f : 1.0f;
        if (predict < fit * ctx.nanosLeft()) return 0;
        // Example: h=480 gives nb=7 and bh=69. The random offset adds a leading band [0,off), so
        // there can be nb+1 bands, bounded by the 24-slot arrays.
        int nb = Math.min(16, h / 64);
        int bh = (h + nb - 1) / nb;
        // random offset of the first band boundary
        int off = (int) (ctx.rand01(11, plane) * bh);
        int nbo = 0;
        if (off > 0) {
            bandY0[nbo] = 0;
            bandY1[nbo] = off;
            nbo++;
        } else off = 0;
        for (int y = off; y < h && nbo < bandY0.length; y += bh, nbo++) {
            bandY0[nbo] = y;
            bandY1[nbo] = Math.min(h, y + bh);
        }
        nb = nbo;
        nBands = nb;
        bandNext = 0;
        // With no resume cursor, the start band rotates with the frame number.
        int cur = (int) (ctx.frame % nb);
        if (ctx.bandCursor >= 0) {
            // resume at the band holding last frame's cursor
            int py = (int) (ctx.bandCursor * h);
            for (int i = 0; i < nb; i++)
                if (bandY1[i] > py) { cur = i; break; }
        }
        // band order: from the start band around
        int ofs = 0;
        // The result is cur, cur+1, and so on wrapping round, with each band appearing once.
        for (int step = 0; step < 2; step++)
            for (int i = 0; i < nb; i++) {
                int b = (i + cur) % nb;
                if (step == 1) continue;
                bandOrd[ofs++] = b;
            }
        bandsLeft = true;
        return nb;
    }

    /**
     * Returns false when time runs out, with bandNext kept for the next call. The finally block
     * restores quickPhase and noCostly and clears band state even on exceptions.
     */
    private boolean scanBands(List<Result> out) {
        boolean saveQuick = quickPhase, saveCostly = noCostly;
        quickPhase = true;
        noCostly = true;
        inBands = true;
        fnd.skipKnown = SKIP_RECENT && SKIP_AT_SCAN && !ctx.still;
        long px0 = fnd.scannedPx;
        long scanNs = 0;
        try {
        while (bandNext < nBands) {
            if (ctx.expired()) {
                noteCursor();
                return false;
            }
            int b = bandOrd[bandNext++];
            lastBandY1 = bandY1[b];
            long t0 = System.nanoTime();
            fnd.rows(bandY0[b], bandY1[b]);
            scanNs += System.nanoTime() - t0;
            long t1 = System.nanoTime();
            int before = out.size();
            tryWindow(out, bandY0[b], bandY1[b]);
            if (RapDecoder.trace)
                System.err.printf("    band %d [%d,%d): scan %.2f ms, window %.2f ms, +%d codes, left %.1f ms%n",
                        b, bandY0[b], bandY1[b], (t1 - t0) / 1e6,
                        (System.nanoTime() - t1) / 1e6, out.size() - before,
                        ctx.nanosLeft() / 1e6);
            // Stops only when a decode was cut and time is also gone. Otherwise cut is cleared for
            // the next band.
            if (cut && ctx.expired()) {
                noteCursor();
                return false;
            }
            cut = false;
        }
        bandsLeft = false;
        // -1 marks that there is no resume point.
        ctx.bandCursor = -1;
        return true;
        } finally {
            quickPhase = saveQuick;
            noCostly = saveCostly;
            inBands = false;
            fnd.skipKnown = false;
            noteScanPx(scanNs, fnd.scannedPx - px0);
        }
    }

    // remember where to resume: one band height before the end of the last scanned band
    private void noteCursor() {
        if (nBands >= 2 && lastBandY1 > 0) {
            int bh = im.height / Math.max(1, nBands);
            // Example: height 960, 8 bands (bh=120), last band ending at 480 gives 0.375. Ending
            // at 60 gives -0.0625, which wraps to 0.9375.
            float fr = (lastBandY1 - bh * 100 / 100f) / im.height; // inset: next frame rescans the last band
            ctx.bandCursor = fr < 0 ? fr + 1 : fr;
        }
    }

    private void tryWindow(List<Result> out, int py0, int py1) {
        List<QrFinder.Finder> list = fnd.list;
        // unused quad finders within 2.5 band heights of the band, recent hits last
        float bd = (py0 + py1) * 0.5f, bh = py1 - py0;
        final float cov = 2.5f;
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            QrFinder.Finder f = list.get(i);
            if (SKIP_RECENT && !f.used && f.quad && recIn(f)) f.used = true;
            float dy = Math.abs(f.y - bd);
            if (f.used || !f.quad || dy > bh * 0.5f + cov * bh) {
                f.key = 1e9f;
                continue;
            }
            setQuality(f);
            f.key = (recHit(f) ? 1e5f : 0f) + dy;
            n++;
        }
        // Fewer than three candidates are not tried. At most 72 are decoded, nearest first.
        if (n < 3) return;
        Collections.sort(list, BY_KEY);
        decodeBatch(out, 0, Math.min(n, 72));
    }

    // Works through the planes in turn, then ripple rescans, deferred finders, pairs and promoted
    // finders, until enough codes are found or the time runs out; dense regions come last.
    @Override
    public void escalate(FrameContext ctx, List<Result> out) {
        Options options = ctx.options;
        // Codes this decoder added on the previous call are left out of the baseline, so they
        // count as found by this call.
        int before = out.size() - qrFound;
        for (; plane < nPlanes; plane++) {
            ctx.planeStart = (plane + planeRot) % nPlanes;
            long t0 = System.nanoTime();
            if (!planeOpen) {
                if (!openPlane(out)) break;
            } else if (bandsLeft) {
                if (!scanBands(out)) break; // expired: the rest waits for the next frame
                cut = false;
                finishScan(out, scanT0);
            } else {
                // A plane is partial when its scan was cut or an unused non-quad finder remains.
                boolean partial = cut;
                for (int i = 0; i < fnd.list.size() && !partial; i++) {
                    QrFinder.Finder f = fnd.list.get(i);
                    partial = !f.quad && !f.used;
                }
                cut = false;
                markUsed(out, 0);
                if (partial) decodeFinders(out, 0);
            }
            planeOpen = false;
            if (options.tryHarder && !ctx.expired() && out.size() < options.maxCodes && leftover())
                rippleRescan(out);
            // The full-frame ripple runs only on still frames at the first plane.
            if (ctx.still && plane == 0 && options.tryHarder && !ctx.expired() && out.size() < options.maxCodes) {
                int pub = fnd.list.size();
                fnd.rowsRipple(0, 0, im.width, im.height);
                if (fnd.list.size() > pub) {
                    markUsed(out, 0);
                    decodeFinders(out, 0);
                }
            }
            if (options.tryHarder && fnd.nDef > 0 && out.size() < options.maxCodes && !ctx.expired()
                    && (out.size() == before || leftover())) {
                fnd.scanDeferred();
                markUsed(out, 0);
                decodeFinders(out, 1);
            }
            long t1 = System.nanoTime();
            if (options.tryHarder && out.size() < options.maxCodes && !ctx.expired()) decodePairs(out);
            if (options.tryHarder && nProm > 0 && out.size() < options.maxCodes && !ctx.expired())
                escalate(out);
            nProm = 0;
            if (stats) TP += System.nanoTime() - t1;
            if (stats) T[planeL[plane] * 2 + 1] += System.nanoTime() - t0;
            collectLeft();
            if (out.size() >= options.maxCodes) break;
            if (!options.tryHarder || ctx.expired()) break;
            // After a success, later planes are skipped unless finders remain or the frame is
            // still.
            if (out.size() > before && !leftover() && !ctx.still) break;
        }
        if (options.tryHarder && out.size() == before && !noisy && !ctx.expired()) decodeDenseRegions(out);
        if (!ctx.expired()) ctx.planeStart = 0; // frame complete: next frame starts at the first plane
        qrFound = out.size() - before;
    }

    // unused quad finders in frame coordinates
    private float[] left = new float[512]; // 16 floats per entry
    private int nLeft;

    private void collectLeft() {
        for (int i = 0; i < fnd.list.size(); i++) {
            QrFinder.Finder f = fnd.list.get(i);
            if (!f.quad || f.used) continue;
            float px = f.x * scale + offX, py = f.y * scale + offY, ps = f.m * scale;
            boolean dup = false;
            for (int j = 0; j < nLeft && !dup; j++)
                dup = Math.abs(left[j * 16] - px) < 3f * ps && Math.abs(left[j * 16 + 1] - py) < 3f * ps;
            if (dup) continue;
            nLeft++;
            if (nLeft * 16 > left.length) left = Arrays.copyOf(left, left.length * 2);
            int e = (nLeft - 1) * 16;
            left[e++] = px;
            left[e++] = py;
            left[e++] = ps;
            left[e++] = f.inv ? 1 : 0;
            for (int q = 0; q < 4; q++) {
                left[e + q * 2] = f.q[q * 2] * scale + offX;
                left[e + q * 2 + 1] = f.q[q * 2 + 1] * scale + offY;
            }
            left[e++ + 8] = f.rays;
            // Example: mv=4 and rowStep=2 span 6 sampled rows, so 12 hits gives 2.
            left[e++ + 8] = f.hits / Math.max(1f, f.mv * 3f / f.rowStep); // hits per sampled row
            left[e++ + 8] = f.bad;
            // Always at least 1, whichever axis is longer.
            left[e + 8] = Math.max(f.mh / f.mv, f.mv / f.mh);
        }
    }

    // corner quad of a kept entry, scaled about its centre by factor
    private float[] grown(int idx, float factor) {
        float[] q = new float[8];
        int e = idx * 16;
        for (int i = 0; i < 4; i++) {
            q[i * 2] = left[e] + (left[e + 4 + i * 2] - left[e]) * factor;
            q[i * 2 + 1] = left[e + 1] + (left[e + 5 + i * 2] - left[e + 1]) * factor;
        }
        return q;
    }
}
