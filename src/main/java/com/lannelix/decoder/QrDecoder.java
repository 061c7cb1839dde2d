/*
 * Detects and decodes QR codes behind the SymbolDecoder interface: quick opens the first image
 * plane, escalate works through the remaining planes and retries, and finish reports leftover
 * finder candidates as regions and tries Micro QR and rMQR on single finders. Per plane, QrFinder
 * scans rows into fnd.list; decodeFinders and decodeBatch score finder triples for tryTriple, and
 * decodePairs covers two-finder codes. decodeDim fits a homography per candidate size, sampleGrid
 * samples modules through it, and decodeGrid reads format, Reed-Solomon blocks and payload. Fields
 * such as im, scale, offX/offY, delta, inv, miss and H are shared, so each plane or region sets
 * them before decoding.
 */
package com.lannelix.decoder;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Wrapper presenting the QR finder/pair machinery as a {@link SymbolDecoder}. */
final class QrDecoder implements SymbolDecoder {
    /**
     * Nanoseconds spent in the pair and promoted-triple retries of escalate, summed only while
     * stats is on.
     */
    static long TP;
    /**
     * Largest quad-finder and finder counts seen in any single plane scan, kept only while stats
     * is on.
     */
    static int stQuads, stFinders;
    /**
     * Total finder scan time across planes, summed only while stats is on.
     */
    static long stScan;
    /**
     * Slots 0 to 5 hold scan time and after-scan time for pyramid levels 0 to 2 (index zoom*2 and
     * zoom*2+1); decodeBatch adds its triple sort time to slot 6 and the number of sorted triples
     * to slot 7.
     */
    static final long[] T = new long[8]; // per level: scan, tail
    /**
     * On unless the system property noskiprecent is set; lets skipRecent, tryWindow and the finder
     * scan mark finders inside recently decoded codes as used so they are not decoded again.
     */
    static final boolean SKIP_RECENT = !Boolean.getBoolean("noskiprecent");

    /**
     * On unless the noscanguard property is set; enables the chunked, clock-checked whole-plane
     * scan in openPlane.
     */
    static final boolean SCAN_GUARD = !Boolean.getBoolean("noscanguard");

    /**
     * On unless noskipatscan is set; together with SKIP_RECENT it lets the finder skip known code
     * areas while scanning rows.
     */
    static final boolean SKIP_AT_SCAN = !Boolean.getBoolean("noskipatscan");

    // frame state
    private FrameContext ctx;
    /**
     * Row-scanning finder detector reused for every plane and region; its list holds the
     * candidates that each decode step sorts, keys and marks as used.
     */
    private final QrFinder fnd = new QrFinder();
    /**
     * Image that finders, timing lines and alignment searches read: a pyramid level, a smoothed
     * level or an upsampled region; its coordinates map to frame coordinates through scale and
     * offX/offY.
     */
    private LumaImage im;
    /**
     * Edge contrast threshold handed to the finder scan, clamped to 6..60 for planes and 5..60 for
     * upsampled regions; 60% of it, at least 5, is also the timing-line threshold in tryTriple and
     * tryAdjacent.
     */
    private int delta;
    /**
     * Number of entries in the plane plan built by quick: one per level-0 box size plus levels 1
     * and 2 when large enough.
     */
    private int nPlanes;
    /**
     * True when the level-0 noise sigma reaches DmDecoder.NOISY; selects smoothed planes, skips
     * the near-miss memo and blocks the dense-region pass.
     */
    private boolean noisy;
    /**
     * When set, decodeBatch does not retry a promising triple with the costly decode straight
     * away; quick sets it from ctx.cheap and scanBands forces it on.
     */
    private boolean noCostly;
    /**
     * Noise sigma of level 0 in gray levels, from ctx.noise16(0) / 16.
     */
    private float s0;
    /**
     * True only around the first plane in quick and during band scans; decodeBatch and
     * decodeFinders then use quad finders only.
     */
    private boolean quickPhase;

    // planes: pyramid level and smoothing box of each
    private final int[] planeL = new int[8];
    /**
     * Smoothing box width of each plane; 1 means the unsmoothed pyramid level.
     */
    private final int[] planeB = new int[8];
    /**
     * Plan index placed first this frame, taken from ctx.planeStart modulo nPlanes, so a frame
     * that expired resumes at the plane it was working on.
     */
    private int planeRot;
    // level-0 smoothing boxes on clean frames: none; noisy and very noisy ones take DmDecoder's sizes
    private static final int[] BOX_CLEAN = {1};

    // band scan
    private boolean bandsLeft, rippleDone;
    /**
     * Set by openPlane and cleared in escalate; while set together with bandsLeft, escalate
     * resumes the band scan instead of opening the next plane.
     */
    private boolean planeOpen; // plane opened, not yet finished
    /**
     * Band count, next index into bandOrd, and end row of the last band scanned (read by
     * noteCursor).
     */
    private int nBands, bandNext, lastBandY1;
    /**
     * Start time of the current banded scan, kept so finishScan can report the whole scan time
     * when escalate finishes the bands.
     */
    private long scanT0;
    /**
     * Index into planeL/planeB of the plane being worked on; escalate advances it.
     */
    private int plane;
    /**
     * Row step of the current plane's scan, default 3.
     */
    private int curRowStep = 3;
    // scan cost estimate, ns per sampled pixel
    private float nsPerSample = 30;
    /**
     * Band boundaries and scan order; 24 entries cover planBands' at most 16 bands plus a leading
     * partial band, and its loop also stops at the array length.
     */
    private final int[] bandY0 = new int[24], bandY1 = new int[24], bandOrd = new int[24];

    /**
     * While set, decodeBatch skips its second, slower pass so window decodes between bands stay
     * short.
     */
    private boolean inBands;
    private int qrFound; // QR results of the last escalate

    /**
     * Opens the plane at index plane: picks its image and threshold, configures the finder, then
     * scans in bands or over the whole plane and decodes. Returns false only for an image under 24
     * px on a side; otherwise true, with cut set when work stopped early and remains for escalate
     * or the next frame.
     */
    private boolean openPlane(List<Result> out) {
        int zoom = planeL[plane];
        int v = planeB[plane];
        // Box sizes above 1 take the smoothed level; a box of 1 takes the plain pyramid level.
        LumaImage L = v > 1 ? ctx.smooth(zoom, v) : ctx.level(zoom);
        if (L.width < 24 || L.height < 24) return false; // tiny region: nothing to decode
        im = L;
        // One pixel of level zoom covers 2^zoom frame pixels; the plane covers the whole frame, so
        // the offsets are zero.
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
        // In the quick phase on a moving frame the finder gets a wider claim mask than the default
        // 0b111.
        fnd.claimBits = quickPhase && !ctx.still ? 0b1110111 : 0b111;
        // Every third row is sampled at level 0, every second at level 1 and every row at deeper
        // levels.
        int rowStep = zoom == 0 ? 3 : zoom == 1 ? 2 : 1;
        if (quickPhase) {
            // coarser rows when recent codes had large modules
            float recentPx = ctx.recentModule();
            // Example: recent modules of 10 frame px at zoom 0 give rs = 8; the level default is
            // the floor and 8 the cap.
            int rs = (int) (recentPx * 0.8f / scale);
            rowStep = Math.max(rowStep, Math.min(8, rs));
        }
        curRowStep = rowStep;
        // Prepares the finder for this image with zero offsets; rows are scanned later through
        // fnd.rows, whole or in parts.
        fnd.begin(ctx, L, delta, rowStep, scale, 0, 0);
        planeOpen = true;
        bandsLeft = rippleDone = false;
        // Bands are planned only in the quick phase; planBands returns 0 when a whole-plane scan
        // is predicted to fit the budget.
        int nb = quickPhase ? planBands(L, rowStep) : 0;
        if (nb > 0) {
            scanT0 = t0;
            // scanBands returns false when the time expired part-way; cut tells quick and escalate
            // that work remains.
            if (!scanBands(out)) {
                cut = true;
                return true;
            }
        } else {
            // Known code areas are skipped during the scan only after an expired frame, on a
            // moving frame under a tight budget; the flag is cleared right after scanning.
            fnd.skipKnown = SKIP_RECENT && SKIP_AT_SCAN && ctx.lastExpired && !ctx.still
                    && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS;
            // Baseline so that only this scan's sampled pixels feed the cost estimate.
            long px0 = fnd.scannedPx;
            // scan guard: under a tight budget on moving frames, check the clock every 64 sampled lines
            // and stop once less than 30% of the time at the start remains
            boolean guard = !ctx.still && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS && !NOFAIR && SCAN_GUARD;
            // Stays at the full height unless the guard stops the scan early.
            int scanned = L.height;
            if (guard) {
                // Snapshot of the time left before scanning; the loop stops once 70% of this
                // amount has been used.
                long reserve = ctx.nanosLeft();
                int chunk = rowStep * 64; // 64 sampled lines per batch
                // c0 advances by whole chunks; the last chunk is clipped to the image height.
                for (int c0 = 0; c0 < L.height; ) {
                    int c1 = Math.min(L.height, c0 + chunk);
                    fnd.rows(c0, c1);
                    c0 = c1;
                    // The clock is not checked after the final chunk, so a scan that reached the
                    // bottom never counts as partial.
                    if (c0 < L.height && ctx.nanosLeft() < reserve * 0.3f) {
                        scanned = c0;
                        break;
                    }
                }
            } else fnd.rows(0, L.height);
            fnd.skipKnown = false;
            // The cost estimate is updated even for a partial scan, since it is per sampled pixel.
            noteScanPx(System.nanoTime() - t0, fnd.scannedPx - px0);
            if (scanned < L.height) {
                // resume after the scanned part next frame: the band planner starts at bandCursor
                float fr = (float) (scanned - 64) / L.height; // overlap 64 rows
                ctx.bandCursor = fr < 0 ? 0 : fr;
                // decode windows from the scanned part
                boolean saveBands = inBands;
                inBands = true;
                try {
                    // Decodes finders near the scanned rows, as for a band covering them.
                    tryWindow(out, 0, scanned);
                } finally {
                    inBands = saveBands;
                }
                cut = true;
                return true;
            }
        }
        // Passes the scan start so the recorded scan time covers the whole scan.
        finishScan(out, t0);
        return true;
    }

    /**
     * Once per plane, rescans small windows around up to 12 unused quad finders in random order,
     * recent-hit finders after the rest, and decodes again when the rescans added finders.
     */
    private void rippleRescan(List<Result> out) {
        if (rippleDone) return;
        rippleDone = true;
        List<QrFinder.Finder> list = fnd.list;
        int nBefore = list.size(), n = 0;
        for (int i = 0; i < nBefore; i++) {
            QrFinder.Finder f = list.get(i);
            // Used or non-quad finders get 1e9 and sort last; recent hits add 1e5 so they follow
            // every fresh finder; rand01 scaled to 1e3 orders finders randomly within each group.
            // n counts the eligible ones.
            f.key = f.used || !f.quad ? 1e9f
                    : (ctx.recentHit(f.x * scale + offX, f.y * scale + offY) ? 1e5f : 0f)
                    + ctx.rand01(i, 7) * 1e3f;
            if (f.key < 1e9f) n++;
        }
        if (n == 0) return;
        // After sorting, the first n entries are exactly the eligible finders.
        Collections.sort(list, BY_KEY);
        final float r = 30;
        for (int i = 0; i < n && i < 12 && !ctx.expired(); i++) {
            QrFinder.Finder f = list.get(i);
            // Window half-size is 30 module widths; example: m = 2 gives a 120 x 120 window around
            // the finder.
            float rd = f.m * r;
            // rowsRipple may append new finders to the list, which the size check below detects.
            fnd.rowsRipple((int) (f.x - rd), (int) (f.y - rd),
                    (int) (f.x + rd), (int) (f.y + rd));
        }
        // New finders appeared: mark those inside existing results, then decode with the enlarged
        // list.
        if (list.size() > nBefore) {
            markUsed(out, 0);
            decodeFinders(out, 0);
        }
    }

    /**
     * Caches ctx.recentHit on the finder, keyed by ctx.recVer, so the test is recomputed only
     * after that version changes; plane coordinates are converted to frame coordinates first.
     */
    private boolean recHit(QrFinder.Finder f) {
        if (f.hitVer != ctx.recVer) {
            f.hitVer = ctx.recVer;
            f.hitC = ctx.recentHit(f.x * scale + offX, f.y * scale + offY);
        }
        return f.hitC;
    }

    /**
     * Same caching for ctx.recentInside with a margin of 0.12, using the finder's own version
     * field.
     */
    private boolean recIn(QrFinder.Finder f) {
        if (f.inVer != ctx.recVer) {
            f.inVer = ctx.recVer;
            f.inC = ctx.recentInside(f.x * scale + offX, f.y * scale + offY, 0.12f);
        }
        return f.inC;
    }

    /**
     * Set when a scan or decode stopped because time ran out or part of a plane was left; quick
     * and escalate read it to see that work remains, and decodeFinders stops between batches when
     * it is set.
     */
    private boolean cut;

    /**
     * On moving frames under a tight budget, after the previous frame expired, marks unused quad
     * finders inside recent codes as used so they are not decoded again.
     */
    private void skipRecent() {
        if (!SKIP_RECENT || !ctx.lastExpired || ctx.options.timeBudgetMs >= RapDecoder.TIGHT_MS || ctx.still) return;
        // finders inside recently decoded codes are marked used
        List<QrFinder.Finder> list = fnd.list;
        for (int i = 0; i < list.size(); i++) {
            QrFinder.Finder f = list.get(i);
            if (!f.used && f.quad && recIn(f)) f.used = true;
        }
    }

    /**
     * Ends a plane's scan: turns density counting off, logs and records stats, then skips recent
     * areas, marks finders inside results already in out as used, and decodes the rest.
     */
    private void finishScan(List<Result> out, long t0) {
        long t1 = System.nanoTime();
        // Density counting is meant only for the scan itself; later rescans of the same plane must
        // not count.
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
        // This order matters: finders inside recent codes and existing results are consumed before
        // decodeFinders builds triples, so those areas are not decoded twice.
        skipRecent();
        markUsed(out, 0);
        decodeFinders(out, 0);
        if (stats) {
            long t2 = System.nanoTime();
            stScan += t1 - t0;
            // Scan time goes to the level's even slot and decode time to the odd slot.
            T[zoom * 2] += t1 - t0;
            T[zoom * 2 + 1] += t2 - t1;
        }
    }

    private void noteScan(LumaImage L, int rowStep, long ns) {
        float win = (float) L.width * (L.height / rowStep);
        if (win > 20000 && ns > 0)
            nsPerSample = nsPerSample * 0.5f + (ns / win) * 0.5f; // fast adaptation
    }

    /**
     * Updates nsPerSample from a measured scan of more than 20000 pixels, blended half-and-half
     * with the previous value. Example: 1.2 ms over 40000 px is 30 ns; with a prior of 40 the new
     * estimate is 35.
     */
    private void noteScanPx(long ns, long px) {
        if (px > 20000 && ns > 0)
            nsPerSample = nsPerSample * 0.5f + (float) ns / px * 0.5f;
    }

    /**
     * Plans a banded scan: returns 0 when banding is off, the plane has under 192 rows or the
     * predicted whole-plane scan fits; otherwise fills bandY0/bandY1 and bandOrd, sets bandsLeft
     * and returns the band count.
     */
    private int planBands(LumaImage L, int rowStep) {
        int h = L.height, w = L.width;
        if (NOFAIR || h < 192) return 0;
        // bands only when a whole-plane scan would not fit the remaining budget
        float predict = nsPerSample * ((float) w * (h / rowStep));
        // After an expired frame only 35% of the remaining time counts as available.
        float fit = ctx.lastExpired ? 0.35f : 1.0f;
        if (predict < fit * ctx.nanosLeft()) return 0;
        // One band per 64 rows, at most 16. Example: 480 rows give 7 bands and bh = 69.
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
        // The last band is clipped to the height. Example: h = 480, bh = 69, off = 20 gives
        // [0,20), then bands starting at 20, 89, ..., 434, the last ending at 480, eight in all.
        for (int y = off; y < h && nbo < bandY0.length; y += bh, nbo++) {
            bandY0[nbo] = y;
            bandY1[nbo] = Math.min(h, y + bh);
        }
        nb = nbo;
        nBands = nb;
        bandNext = 0;
        // The default start band rotates with the frame number so successive frames begin in
        // different places.
        int cur = (int) (ctx.frame % nb);
        // A cursor of 0 or more means an earlier frame stopped mid-plane; the scan resumes at the
        // first band ending below the cursor row.
        if (ctx.bandCursor >= 0) {
            // resume at the band holding last frame's cursor
            int py = (int) (ctx.bandCursor * h);
            for (int i = 0; i < nb; i++)
                if (bandY1[i] > py) { cur = i; break; }
        }
        // band order: from the start band around
        int ofs = 0;
        // Only the first pass writes entries, so bandOrd lists each band once, circularly from
        // cur. Example: nb = 5, cur = 3 gives 3, 4, 0, 1, 2.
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
     * Scans the planned bands in bandOrd order from bandNext, decoding windows after each; returns
     * false after recording the resume cursor when time expires, true once all bands are done,
     * clearing the cursor.
     */
    private boolean scanBands(List<Result> out) {
        // Forces quad-only triples and no immediate costly retries for the window decodes; both
        // are restored in finally, with inBands and skipKnown reset.
        boolean saveQuick = quickPhase, saveCostly = noCostly;
        quickPhase = true;
        noCostly = true;
        inBands = true;
        // Unlike a whole-plane scan, skipping known areas here does not depend on the previous
        // frame having expired.
        fnd.skipKnown = SKIP_RECENT && SKIP_AT_SCAN && !ctx.still;
        long px0 = fnd.scannedPx;
        long scanNs = 0;
        try {
        while (bandNext < nBands) {
            if (ctx.expired()) {
                noteCursor();
                return false;
            }
            // bandNext advances before scanning, so an expired return leaves the next unscanned
            // band for a later call.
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
            // A band whose window decode was cut stops the scan only when time has also expired;
            // otherwise cut is cleared and the next band proceeds.
            if (cut && ctx.expired()) {
                noteCursor();
                return false;
            }
            cut = false;
        }
        bandsLeft = false;
        // -1 means no pending cursor for the next frame.
        ctx.bandCursor = -1;
        return true;
        } finally {
            quickPhase = saveQuick;
            noCostly = saveCostly;
            inBands = false;
            fnd.skipKnown = false;
            // Only row scanning time feeds the cost estimate, not window decoding.
            noteScanPx(scanNs, fnd.scannedPx - px0);
        }
    }

    // remember where to resume: one band height before the end of the last scanned band
    private void noteCursor() {
        // Needs at least two bands and one scanned band to place a cursor.
        if (nBands >= 2 && lastBandY1 > 0) {
            int bh = im.height / Math.max(1, nBands);
            // bh * 100 / 100f equals bh as a float. Example: h = 480 with 7 bands gives bh = 68;
            // lastBandY1 = 227 gives (227 - 68) / 480 ≈ 0.331.
            float fr = (lastBandY1 - bh * 100 / 100f) / im.height; // inset: next frame rescans the last band
            // A negative fraction, from a last band ending within one band height of the top,
            // wraps by adding 1, so the cursor lands near the bottom.
            ctx.bandCursor = fr < 0 ? fr + 1 : fr;
        }
    }

    /**
     * Decodes finders near rows py0..py1 just after they were scanned, so codes can be read before
     * the whole plane is done.
     */
    private void tryWindow(List<Result> out, int py0, int py1) {
        List<QrFinder.Finder> list = fnd.list;
        // unused quad finders within 2.5 band heights of the band, recent hits last
        float bd = (py0 + py1) * 0.5f, bh = py1 - py0;
        final float cov = 2.5f;
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            QrFinder.Finder f = list.get(i);
            // Also marks finders inside recent codes as used, without the frame and budget
            // conditions of skipRecent.
            if (SKIP_RECENT && !f.used && f.quad && recIn(f)) f.used = true;
            float dy = Math.abs(f.y - bd);
            // Example: band [100,169) has centre 134.5 and height 69; finders with |y - 134.5|
            // above 34.5 + 172.5 = 207 are left out.
            if (f.used || !f.quad || dy > bh * 0.5f + cov * bh) {
                f.key = 1e9f;
                continue;
            }
            // Quality must be current because decodeBatch sums it into triple scores.
            setQuality(f);
            // Key is the distance from the band centre, with recent hits after all others.
            f.key = (recHit(f) ? 1e5f : 0f) + dy;
            n++;
        }
        // Fewer than three candidates cannot form a triple.
        if (n < 3) return;
        Collections.sort(list, BY_KEY);
        // Sorting puts the n candidates first; at most 72 go to one batch.
        decodeBatch(out, 0, Math.min(n, 72));
    }

    // Per-frame setup and the first plane, scanned in the quick phase. The plan is level 0 (smoothed
    // when noisy), then levels 1 and 2 while at least 24 px on a side, rotated to start at the
    // plane that an expired frame left in ctx.planeStart. Returns 1 while escalate has work left.
    @Override
    public int quick(FrameContext ctx, List<Result> out) {
        // Stored for every later step of this frame, including escalate and finish.
        this.ctx = ctx;
        // noise sigma of level 0 in gray levels, graded as in DmDecoder
        s0 = ctx.noise16(0) / 16f;
        // noisy picks smoothed level-0 planes and changes later thresholds.
        noisy = s0 >= DmDecoder.NOISY;
        noCostly = ctx.cheap;
        // Level 0 gets one plane per box size: one unsmoothed plane on clean frames, the DmDecoder
        // box lists on noisy ones.
        int[] boxes = !noisy ? BOX_CLEAN : s0 >= DmDecoder.VERY_NOISY ? DmDecoder.SM_VERY : DmDecoder.SM_NOISY;
        int n = boxes.length;
        // Adds levels 1 and 2 while the frame's shorter side shifted by the level is still at
        // least 24. Example: 640 x 480 gives 240 and 120, so both are added.
        for (int z = 1; z <= 2 && Math.min(ctx.image.width, ctx.image.height) >> z >= 24; z++) n++;
        nPlanes = n;
        // planeStart is written by escalate while it works, so an expired frame makes this one
        // start at the unfinished plane.
        planeRot = ctx.planeStart % n;
        // Plan index j below boxes.length is level 0 with box boxes[j]; later j map to levels 1
        // and 2 with box 1. Example: one box, two levels, planeRot 1: planes are level 1, level 2,
        // level 0.
        for (int i = 0; i < n; i++) {
            int j = (i + planeRot) % n;
            planeL[i] = j < boxes.length ? 0 : j - boxes.length + 1;
            planeB[i] = j < boxes.length ? boxes[j] : 1;
        }
        plane = 0;
        planeOpen = bandsLeft = cut = false;
        // Per-frame counters reset: leftover entries, promising triples, near-miss memo, grid
        // refinements and PSF runs; roiOk forces a fresh integral ROI.
        nLeft = nProm = nMemo = nGrid = nPsf = 0;
        roiOk = false;
        int before = out.size();
        // The quick phase covers only the first plane.
        quickPhase = true;
        boolean opened = openPlane(out);
        quickPhase = false;
        // Lets escalate count codes from the start of quick.
        qrFound = out.size() - before;
        // Nothing more to do when the plane was too small or enough codes were found.
        if (!opened || out.size() >= ctx.options.maxCodes) return 0;
        if (cut || bandsLeft || ctx.options.tryHarder) return 1;
        // Any unused finder, quad or not, means escalate may still read something.
        for (int i = 0; i < fnd.list.size(); i++) if (!fnd.list.get(i).used) return 1;
        return 0;
    }

    // Works through the planes in turn, then ripple rescans, deferred finders, pairs and promoted
    // finders, until enough codes are found or the time runs out; dense regions come last.
    @Override
    public void escalate(FrameContext ctx, List<Result> out) {
        Options options = ctx.options;
        // Output size at the start of quick, so the checks below compare against all codes found
        // this frame.
        int before = out.size() - qrFound;
        // Continues from the current plane; quick may have left plane 0 open with bands pending.
        for (; plane < nPlanes; plane++) {
            // Records the plane in progress in unrotated plan terms; if the frame expires now, the
            // next frame's quick starts there.
            ctx.planeStart = (plane + planeRot) % nPlanes;
            long t0 = System.nanoTime();
            // Three cases: open a new plane, finish pending bands, or revisit the plane quick
            // opened.
            if (!planeOpen) {
                if (!openPlane(out)) break;
            } else if (bandsLeft) {
                if (!scanBands(out)) break; // expired: the rest waits for the next frame
                cut = false;
                finishScan(out, scanT0);
            } else {
                // Revisiting is partial when the scan was cut or non-quad finders remain unused;
                // only then are finders decoded again.
                boolean partial = cut;
                for (int i = 0; i < fnd.list.size() && !partial; i++) {
                    QrFinder.Finder f = fnd.list.get(i);
                    partial = !f.quad && !f.used;
                }
                cut = false;
                markUsed(out, 0);
                if (partial) decodeFinders(out, 0);
            }
            // Cleared so the next iteration opens the next plane.
            planeOpen = false;
            if (options.tryHarder && !ctx.expired() && out.size() < options.maxCodes && leftover())
                rippleRescan(out);
            // On a still frame, the first plane also gets a ripple rescan over the whole image.
            if (ctx.still && plane == 0 && options.tryHarder && !ctx.expired() && out.size() < options.maxCodes) {
                int pub = fnd.list.size();
                fnd.rowsRipple(0, 0, im.width, im.height);
                if (fnd.list.size() > pub) {
                    markUsed(out, 0);
                    decodeFinders(out, 0);
                }
            }
            // Deferred finders are scanned only when this frame found nothing yet or unused quads
            // remain.
            if (options.tryHarder && fnd.nDef > 0 && out.size() < options.maxCodes && !ctx.expired()
                    && (out.size() == before || leftover())) {
                fnd.scanDeferred();
                markUsed(out, 0);
                // Pass 1 moves the random origin in decodeFinders, so a different region is tried
                // first.
                decodeFinders(out, 1);
            }
            long t1 = System.nanoTime();
            if (options.tryHarder && out.size() < options.maxCodes && !ctx.expired()) decodePairs(out);
            if (options.tryHarder && nProm > 0 && out.size() < options.maxCodes && !ctx.expired())
                escalate(out);
            // Promising entries point into this plane's finder list, so they are dropped before
            // the next plane.
            nProm = 0;
            if (stats) TP += System.nanoTime() - t1;
            if (stats) T[planeL[plane] * 2 + 1] += System.nanoTime() - t0;
            // Unused quads are copied in frame coordinates before the next plane replaces the
            // finder list.
            collectLeft();
            if (out.size() >= options.maxCodes) break;
            if (!options.tryHarder || ctx.expired()) break;
            // After a plane that found codes and left no unused quads, the remaining planes are
            // skipped, except on still frames.
            if (out.size() > before && !leftover() && !ctx.still) break;
        }
        // Dense regions are tried only when nothing was found and the frame is not noisy.
        if (options.tryHarder && out.size() == before && !noisy && !ctx.expired()) decodeDenseRegions(out);
        if (!ctx.expired()) ctx.planeStart = 0; // frame complete: next frame starts at the first plane
        qrFound = out.size() - before;
    }

    // unused quad finders in frame coordinates
    private float[] left = new float[512]; // 16 floats per entry
    /**
     * Entry layout in left: 0,1 centre; 2 module size; 3 polarity, 1 for inverted; 4..11 the four
     * quad corners; 12 rays; 13 hits per sampled row; 14 bad; 15 aspect ratio of the module sizes,
     * at least 1.
     */
    private int nLeft;

    /**
     * Appends each unused quad finder of the current plane, in frame coordinates, unless an entry
     * lies within 3 module sizes on both axes; entries persist across planes until finish.
     */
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
            // Doubles the array when the new entry would not fit.
            if (nLeft * 16 > left.length) left = Arrays.copyOf(left, left.length * 2);
            int e = (nLeft - 1) * 16;
            left[e++] = px;
            left[e++] = py;
            left[e++] = ps;
            left[e++] = f.inv ? 1 : 0;
            // After the corner loop e still points at slot 4, so e + 8 addresses slots 12 to 15.
            for (int q = 0; q < 4; q++) {
                left[e + q * 2] = f.q[q * 2] * scale + offX;
                left[e + q * 2 + 1] = f.q[q * 2 + 1] * scale + offY;
            }
            left[e++ + 8] = f.rays;
            // Hits divided by the rows sampled across the finder's height. Example: mv = 4,
            // rowStep 3 gives 4 rows; 6 hits give 1.5.
            left[e++ + 8] = f.hits / Math.max(1f, f.mv * 3f / f.rowStep); // hits per sampled row
            left[e++ + 8] = f.bad;
            left[e + 8] = Math.max(f.mh / f.mv, f.mv / f.mh);
        }
    }

    // corner quad of a kept entry, scaled about its centre by factor
    private float[] grown(int idx, float factor) {
        // Example: factor 2 doubles each corner's distance from the centre, so a 7-module finder
        // quad grows to 14 modules.
        float[] q = new float[8];
        int e = idx * 16;
        for (int i = 0; i < 4; i++) {
            q[i * 2] = left[e] + (left[e + 4 + i * 2] - left[e]) * factor;
            q[i * 2 + 1] = left[e + 1] + (left[e + 5 + i * 2] - left[e + 1]) * factor;
        }
        return q;
    }

    // up to 3 dense regions from denseRegions(), 4 ints each: x, y, width, height
    private final int[] roiBox = new int[12];

    /**
     * Edge-position scratch for trackEdges in the dense-region check.
     */
    private final float[] dEdges = new float[256];
    private long[] scrL = new long[0]; // (pair index << 32 | score bits) keys of one center
    private long[] scrK = new long[0]; // (distance bits << 32 | local index) keys
    private float[] sD = new float[0];  // finish()-owned autogrowing scratch
    private float[] sX = new float[0], sY = new float[0];
    private float[] sM = new float[0], sP = new float[0];
    private int[] sA = new int[0];

    // perf: adjacency of candidates per finish() call (lazy capacity)
    private int[] scrJ = new int[0];
    /**
     * Partner distances, row i of nLeft entries per candidate.
     */
    private float[] scrD = new float[0];

    /**
     * Created on first use in finish.
     */
    private MicroQr micro;
    private RMqr rmqr;

    // diag/cost dump
    static boolean stats;
    static long MQ_NS, MQ_N;

    /**
     * True when no format filter is set or the filter names the given format.
     */
    private static boolean microOn(FrameContext ctx, String format) {
        return ctx.options.formats == null || ctx.options.formats.isEmpty() || ctx.options.formats.contains(format);
    }

    /**
     * Builds event-log text from the stored features of the listed entries.
     */
    private String feat(String tag, int... idx) {
        StringBuilder s = new StringBuilder(tag);
        for (int i : idx) s.append(String.format(Locale.ROOT, " [m=%.1f rays=%.0f hits=%.2f bad=%.0f asp=%.2f]",
                left[i*16+2], left[i*16+12], left[i*16+13], left[i*16+14], left[i*16+15]));
        return s.toString();
    }
    /**
     * Logs the quad when event logging is on and registers it as an unread QR region in the frame
     * context.
     */
    private void report(float[] p8, String tag, int... idx) {
        if (FrameContext.evLog != null) FrameContext.ev("Q", p8, feat(tag, idx));
        ctx.addUnread(FrameContext.QR, p8);
    }

    /**
     * Centre distance between two entries.
     */
    private float dist(int a, int b) { float dx = left[a*16]-left[b*16], dy = left[a*16+1]-left[b*16+1]; return (float)Math.sqrt(dx*dx + dy*dy); }
    /**
     * Same polarity and module sizes within 1.5x of each other.
     */
    private boolean similar(int a, int b) { float ma = left[a*16+2], mb = left[b*16+2]; return left[a*16+3] == left[b*16+3] && ma < mb*1.5f && mb < ma*1.5f; }
    /**
     * Could be two finders of one code: similar, and centres 12 to 172 mean module sizes apart.
     * Example: modules 2 and 2.4 give mean 2.2, so 26.4 < d < 378.4.
     */
    private boolean partners(int a, int b) { if (!similar(a, b)) return false; float d = dist(a, b), meanMetric = (left[a*16+2] + left[b*16+2])*0.5f; return d > 12*meanMetric && d < 172*meanMetric; }

    /** Mean absolute step between neighbouring samples on a line of direction and length (dx,dy) centred at (cx,cy); 0 if no two neighbouring samples lie inside the image. */
    private float texture(float cx, float cy, float dx, float dy) {
        LumaImage im = ctx.image;
        // About one sample per pixel of line length, clamped to 8..256 samples.
        final int SPAN = Math.max(8, Math.min(256, (int)(float)Math.sqrt(dx*dx + dy*dy)));
        float sum = 0, prev = -1; int pairs = 0;
        for (int i = 0; i < SPAN; i++) {
            // t runs over (-0.5, 0.5), so the line is centred on (cx, cy).
            float t = ((i + 0.5f) / SPAN) - 0.5f;
            float x = cx + t*dx, y = cy + t*dy;
            // A sample within 1 px of the border resets prev, so no step spans a gap.
            if (x < 1 || y < 1 || x > im.width-2 || y > im.height-2) { prev = -1; continue; }
            float v = FrameContext.sample(im, x, y);
            if (prev >= 0) { sum += Math.abs(v - prev); pairs++; }
            prev = v;
        }
        return pairs == 0 ? 0 : sum / pairs;
    }

    /**
     * Dense regions not claimed by another symbol: a region is only decoded if
     * edges along three vertical and three horizontal scan lines are roughly
     * balanced in both directions and there are at least 24 of them.
     */
    private void decodeDenseRegions(List<Result> results) {
        // Up to three regions with parameter 14, written into roiBox.
        int nRegions = fnd.denseRegions(ctx.image, 14, roiBox, 3);
        for (int r = 0; r < nRegions && !ctx.expired(); r++) {
            int x = roiBox[r*4], y = roiBox[r*4+1], w = roiBox[r*4+2], h = roiBox[r*4+3];
            float fw = w, fh = h;
            // Skips regions whose centre another symbol family has claimed (low three bits).
            if ((ctx.claimedByOther(FrameContext.QR, x + fw*0.5f, y + fh*0.5f) & 7) != 0) continue;
            LumaImage image = ctx.image;
            // Same threshold form as openPlane uses at level 0; example: noise16 = 64 gives 12 + 3
            // = 15.
            int edgeThreshold = Math.max(6, Math.min(60, ctx.noise16(0)*6/32 + 3));
            int vEdges = 0, hEdges = 0;
            for (int q = 1; q <= 3; q++) {
                // Three vertical lines at quarter widths and three horizontal lines at quarter
                // heights.
                vEdges += ctx.trackEdges(image.data, image.rowStride*y + x + q*w/4, image.rowStride, h, edgeThreshold, dEdges);
                hEdges += ctx.trackEdges(image.data, (q*h/4 + y)*image.rowStride + x, 1, w, edgeThreshold, dEdges);
            }
            // Each direction's edge density per unit length must be at least half the other's.
            // Example: 30 edges down 100 rows and 12 across 100 columns give 0.3 and 0.12; 0.12 <
            // 0.15 fails.
            if (!(vEdges*w < hEdges*0.5f*fh) && !(hEdges*h < vEdges*0.5f*fw) && vEdges + hEdges >= 24
                    && decodeUpRegion(results, x, y, w, h)) {
                // Stops after the first region that yields a code.
                return;
            }
        }
    }

    private boolean decodeUpRegion(List<Result> results, int x, int y, int w, int h) {
        // Scale 0 means a plain 2x upsample.
        return decodeUpRegion(results, x, y, w, h, 0);
    }

    /**
     * After the frame's decoding, turns the unused quad finders collected over all planes into
     * regions for the frame context: geometric triples, Micro QR or rMQR from single finders,
     * pairs, then lone finders; each entry is used at most once.
     */
    @Override
    public void finish(FrameContext ctx, List<Result> results) {
        // No leftover candidates.
        if (nLeft == 0) return;
        // drop candidates that lie inside an already decoded symbol
        {
            // Compacts left in place; an entry is dropped when its centre lies inside, or within 2
            // module sizes of, a decoded result's quad.
            int out = 0;
            for (int i = 0; i < nLeft; i++) {
                float cx = left[i*16], cy = left[i*16+1], s = left[i*16+2];
                boolean inside = false;
                for (int r = 0; r < results.size() && !inside; r++)
                    inside = FrameContext.inQuad(results.get(r).corners, 0, cx, cy, s*2);
                if (!inside) { if (out != i) System.arraycopy(left, i*16, left, out*16, 16); out++; }
            }
            nLeft = out;
        }
        // Marks entries consumed by an earlier section, so later sections skip them.
        boolean[] used = new boolean[nLeft];
        // (a) triples of candidates whose mutual geometry fits the three finders of a QR
        final long tP0 = System.nanoTime();
        int nTriples = 0;
        int[] triples = new int[0];      // three candidate indices per triple
        float[] tScore = new float[0];
        int[] partnerJ = scrJ;
        // Scratch grows to nLeft squared and is kept for later calls.
        if (partnerJ.length < nLeft*nLeft) partnerJ = scrJ = new int[nLeft*nLeft];
        float[] partnerD = scrD;
        if (partnerD.length < nLeft*nLeft) partnerD = scrD = new float[nLeft*nLeft];
        int[] partnerN = new int[nLeft];
        // Partner lists: row i of partnerJ holds partner indices, partnerD their distances,
        // partnerN the count.
        for (int i = 0; i < nLeft; i++) {
            int n = 0; int base = i*nLeft;
            for (int j = 0; j < nLeft; j++) if (j != i && partners(i, j)) {
                partnerJ[base+n] = j; n++; partnerD[base+n-1] = dist(i, j);
            }
            partnerN[i] = n;
        }
        final long tP1 = System.nanoTime();
        long[] pl = scrL; if (pl.length < nLeft) pl = scrL = new long[Math.max(nLeft, 64)];   // (pair index << 32 | score bits), sorted by pair index
        // scratches (autogrowing to nLeft)
        long[] dl = scrK; if (dl.length < nLeft) dl = scrK = new long[Math.max(nLeft, 64)];     // (dist ascending, local index)
        if (sD.length < nLeft) {
            sD = new float[nLeft];
            sX = new float[nLeft]; sY = new float[nLeft];
            sM = new float[nLeft]; sP = new float[nLeft];
            sA = new int[nLeft];
        }
        // For each centre c with two or more partners, finds partner pairs that form a near right
        // angle at c with legs of similar length.
        for (int c = 0; c < nLeft; c++) {
            int base = c*nLeft, nb = partnerN[c];
            if (nb < 2) continue;
            // Distance bits high, local index low; positive float bits sort like the values, so
            // sorting orders partners by distance.
            for (int t = 0; t < nb; t++) dl[t] = (long)t | (long)Float.floatToIntBits(partnerD[base+t]) << 32;
            Arrays.sort(dl, 0, nb);
            float cx = left[c*16], cy = left[c*16+1];
            // Copies offsets, module sizes and polarity in distance order for the search below.
            for (int t = 0; t < nb; t++) {
                int jIdx = (int)(dl[t] & 0x7fffffff), j = partnerJ[base+jIdx];
                sD[t] = partnerD[base+jIdx];
                sX[t] = left[j*16]-cx; sY[t] = left[j*16+1]-cy;
                sM[t] = left[j*16+2]; sP[t] = left[j*16+3];
                sA[t] = jIdx;
            }
            int np = 0;
            for (int k = 0; k < nb; k++) {
                int j = partnerJ[base+k];
                float d1 = partnerD[base+k], dx = left[j*16]-cx, dy = left[j*16+1]-cy, m1 = left[j*16+2], p1 = left[j*16+3];
                // The second leg must be 0.6 to 1.67 times the first.
                float lo = 0.60f*d1, hi = 1.67f*d1;
                // Binary search for the first sorted partner at distance lo or more.
                int t0 = 0, t1 = nb; while (t0 < t1) { int mid = (t0+t1)>>>1; if (sD[mid] < lo) t0 = mid+1; else t1 = mid; }
                for (int t = t0; t < nb; t++) {
                    float d2 = sD[t]; if (d2 > hi) break;
                    // kIdx above k counts each unordered pair once.
                    int kIdx = sA[t]; if (kIdx <= k) continue;
                    // Both legs must share polarity and have module sizes within 1.5x.
                    float m2 = sM[t]; if (sP[t] != p1 || !(m1 < m2*1.5f && m2 < m1*1.5f)) continue;
                    float dot = Math.abs(sX[t]*dx + sY[t]*dy);
                    // The two sides must be under 60 degrees from perpendicular (|cos| below 0.5).
                    if (dot >= d1*0.5f*d2) continue;// the two sides must be roughly perpendicular
                    float angDev = dot/(d1*d2);
                    if (angDev >= 0.5f) continue;
                    float logRatio = Math.abs((float)Math.log(d1/d2));
                    // Score is |cos| plus |ln(d1/d2)|. Example: legs 100 and 110 at 88 degrees
                    // give 0.035 + 0.095 ≈ 0.13.
                    float score = angDev + logRatio;
                    if (score >= 0.5f) continue;
                    if (np == pl.length) pl = scrL = Arrays.copyOf(pl, pl.length*2);
                    // Key packs the pair index k*nb + kIdx in the high bits and the score bits
                    // low.
                    pl[np++] = ((long)(k*nb + kIdx) << 32) | Float.floatToIntBits(score);
                }
            }
            Arrays.sort(pl, 0, np);
            for (int q = 0; q < np; q++) {
                // Unpacks the two local partner indices from the pair index.
                int kIdx = (int)(pl[q] >>> 32) / nb, tIdx = (int)(pl[q] >>> 32) % nb;
                // Both arrays grow together, at least to 64 entries.
                if (nTriples == tScore.length) { tScore = Arrays.copyOf(tScore, Math.max(64, nTriples*2)); triples = Arrays.copyOf(triples, tScore.length*3); }
                int ti = nTriples*3;
                // The centre c is the right-angle corner, the two partners the other finders.
                triples[ti] = c; triples[ti+1] = partnerJ[base+kIdx]; triples[ti+2] = partnerJ[base+tIdx];
                tScore[nTriples] = Float.intBitsToFloat((int)pl[q]); nTriples++;
            }
        }
        final long tP2 = System.nanoTime();
        final long tP3;
        // order the triples by score: bucket sort on the score, then sort within each bucket
        {
            int[] sorted = new int[3*nTriples];
            final int B = 2048; int[] bpos = new int[B+1];
            // Bucket of width 1/4096, so scores 0..0.5 fill the 2048 buckets; example: 0.13 goes
            // to bucket 532. bpos is shifted by one to become bucket starts after the prefix sum.
            for (int i = 0; i < nTriples; i++) bpos[Math.min(B-1, (int)(tScore[i]*4096f)) + 1]++;
            for (int b = 0; b < B; b++) bpos[b+1] += bpos[b];
            tP3 = System.nanoTime();
            long[] keys = new long[nTriples];
            int[] pos = Arrays.copyOf(bpos, B);
            // Within a bucket, score bits high and triple index low, so the in-bucket sort orders
            // by score.
            for (int i = 0; i < nTriples; i++) keys[pos[Math.min(B-1, (int)(tScore[i]*4096f))]++] = ((long)Float.floatToIntBits(tScore[i]) << 32) | i;
            for (int b = 0; b < B; b++) if (bpos[b+1]-bpos[b] > 1) Arrays.sort(keys, bpos[b], bpos[b+1]);
            for (int i = 0; i < nTriples; i++) { int src = (int)(keys[i] & 0x7fffffff)*3; System.arraycopy(triples, src, sorted, i*3, 3); }
            triples = sorted;
        }
        // Greedy: lowest score first; a triple is reported only when none of its entries is
        // already used.
        for (int ti = 0; ti < nTriples; ti++) {
            int a = triples[ti*3], b = triples[ti*3+1], c = triples[ti*3+2];
            if (used[a] || used[b] || used[c]) continue;
            float ax = left[a*16], ay = left[a*16+1];
            float m = (left[a*16+2] + left[b*16+2] + left[c*16+2])/3;
            float ux = left[b*16]-ax, uy = left[b*16+1]-ay, wx = left[c*16]-ax, wy = left[c*16+1]-ay;
            // 3.5 modules in pixels; ku and kw express it as fractions of each side.
            float k = 3.5f*m;
            float ku = k/(float)Math.sqrt(ux*ux + uy*uy), kw = k/(float)Math.sqrt(wx*wx + wy*wy);
            // extend the a-b side by 3.5 modules beyond a and beyond b
            float x0 = ax - ku*ux, y0 = ay - ku*uy;
            float x1 = ax + ux*(ku + 1), y1 = ay + (ku + 1)*uy;
            // and the a-c side by 3.5 modules on both ends
            float mwx = kw*wx, mwy = kw*wy;
            float pwx = wx*(kw + 1), pwy = (kw + 1)*wy;
            used[a] = used[b] = used[c] = true;
            // Corners of a parallelogram reaching 3.5 modules beyond the finder centres along both
            // sides, so it covers the outer edges of all three finders.
            report(new float[]{ x0-mwx, y0-mwy, x1-mwx, y1-mwy,
                                x1+pwx, y1+pwy, x0+pwx, y0+pwy },
                    "triple", a, b, c);
        }
        // (b) Micro QR / rMQR: try each still unused candidate as a single finder
        boolean wantMicro = microOn(ctx, "MICRO_QR"), wantRmqr = microOn(ctx, "RMQR");
        if (wantMicro || wantRmqr) {
            if (micro == null) { micro = new MicroQr(); rmqr = new RMqr(); }
            boolean budgeted = ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS;
            // Under a tight budget at most 3 tries, none once the budget expired; otherwise all
            // unused entries.
            int tries = budgeted ? (ctx.budgetExpired() ? 0 : 3) : Integer.MAX_VALUE;
            for (int nn = 0; nn < nLeft && tries > 0; nn++) {
                // Under a budget the start rotates with the frame number, so successive frames try
                // different entries.
                int i = budgeted && nLeft > 0 ? (int)((nn + ctx.frame) % nLeft) : nn;
                if (used[i]) continue;
                tries--;
                // The quad corners are slots 4 to 11 of the entry.
                float[] pts = new float[8]; System.arraycopy(left, i*16+4, pts, 0, 8);
                long t0 = stats ? System.nanoTime() : 0;
                // Micro QR first, rMQR only when that fails and is enabled.
                Result rs = wantMicro ? micro.tryFinder(ctx.level(0), pts, true) : null;
                if (rs == null && wantRmqr) rs = rmqr.tryFinder(ctx.level(0), pts);
                if (stats) { MQ_NS += System.nanoTime() - t0; MQ_N++; }
                // A decoded symbol goes straight into the results.
                if (rs != null) { results.add(rs); used[i] = true; }
            }
        }
        // (c) pairs: diagonal guess if the pair lies oblique to the finder, otherwise a side guess
        for (int i = 0; i < nLeft; i++) {
            if (used[i]) continue;
            // Nearest unused partner of entry i.
            int best = -1; float bestD = 1e30f;
            for (int j = 0; j < nLeft; j++) if (j != i && !used[j] && partners(i, j)) {
                float d = dist(i, j); if (d < bestD) { bestD = d; best = j; }
            }
            if (best >= 0) {
                used[best] = used[i] = true;
                float px = left[i*16], py = left[i*16+1], qx = left[best*16], qy = left[best*16+1];
                float m = (left[i*16+2] + left[best*16+2])*0.5f;
                float dx = qx-px, dy = qy-py;
                // 3.5 modules as a fraction of the baseline.
                float k = m*3.5f/bestD;
                // Direction of one quad edge, corner 0 to corner 1.
                float ax = left[i*16+6]-left[i*16+4], ay = left[i*16+7]-left[i*16+5];
                // |cos| of the angle between that edge and the baseline; 0.5 to 0.866 is 30 to 60
                // degrees.
                float c = Math.abs(ax*dx + ay*dy)/((float)Math.sqrt(ax*ax + ay*ay)*bestD);
                if (c > 0.5f && c < 0.866f) {
                    // pair at an oblique angle to the finder's edge -> the two are diagonal corners
                    float mx = (px+qx)*0.5f, my = (py+qy)*0.5f;
                    // Square with the pair on its diagonal, lengthened by 3.5 modules at each end;
                    // the other corners are the midpoint plus the half-diagonal rotated by 90
                    // degrees.
                    float hx = dx*(k + 0.5f), hy = dy*(k + 0.5f);
                    report(new float[]{ mx-hx, my-hy, mx+hy, my-hx, mx+hx, my+hy, mx-hy, my+hx }, "diag", i, best);
                    continue;
                }
                // Perpendicular to the baseline, of the same length.
                float vx = -dy, vy = dx;
                float bx = px + dx*0.5f, byy = py + dy*0.5f;
                // Texture along lines parallel to the baseline, half a baseline to either side.
                float lA = texture(bx+vx*0.5f, byy+vy*0.5f, dx, dy), lB = texture(bx-vx*0.5f, byy-vy*0.5f, dx, dy);
                // Swaps so lA and v belong to the side with more texture.
                if (lB > lA) { float t = lA; lA = lB; lB = t; vx = -vx; vy = -vy; }
                // grow perpendicular towards the side with more texture
                if (lA > lB*1.5f + 1) {
                    // Starts 3.5 modules behind p along the baseline and 3.5 modules to the other
                    // side.
                    bx = px - k*dx - k*vx; byy = py - k*dy - k*vy;
                    // Side of 2k + 1 baselines: the baseline plus 3.5 modules at each end.
                    float l = 2*k + 1;
                    report(new float[]{ bx, byy, bx + l*dx, byy + l*dy, bx + l*dx + l*vx, byy + l*dy + l*vy, bx + l*vx, byy + l*vy }, "adj", i, best);
                } else {
                    // Band along the baseline, 3.5 modules to each side, when neither side is
                    // clearly richer.
                    bx = px - k*dx - k*vx; byy = py - k*dy - k*vy;
                    report(new float[]{ bx, byy, bx + (2*k + 1)*dx, byy + (2*k + 1)*dy, bx + (2*k + 1)*dx + 2*k*vx, byy + (2*k + 1)*dy + 2*k*vy, bx + 2*k*vx, byy + 2*k*vy }, "edge", i, best);
                }
            }
        }
        // (d) remaining singles: grown box around the candidate
        for (int i = 0; i < nLeft; i++) {
            if (used[i]) continue;
            {
                // Lone entries are reported as their finder quad doubled about its centre.
                report(grown(i, 2.0f), "single", i); continue;
            }
        }
        if (RapDecoder.trace) System.err.printf("    finish: n=%d triples=%d partners %.2f ms, triple search %.2f ms, sort %.2f ms, rest %.2f ms%n",
                nLeft, nTriples, (tP1-tP0)/1e6, (tP2-tP1)/1e6, (tP3-tP2)/1e6, (System.nanoTime()-tP3)/1e6);
    }

    /**
     * Triple generation time in decodeBatch, summed while stats is on.
     */
    static long TA;

    /**
     * Smoothing box used when a scaled region upsample runs on a noisy frame.
     */
    static int UP_SMOOTH = 2;

    /** Disables the random tie-break in triple scores and caps the candidate finders at 72. */
    static final boolean NOFAIR = Boolean.getBoolean("nofair");
    /**
     * Ascending key; the code pushes excluded finders to the end with keys of 1e9.
     */
    private static final Comparator<QrFinder.Finder> BY_KEY = (a, b) -> Float.compare(a.key, b.key);
    /**
     * Ascending quality, lower is better.
     */
    private static final Comparator<QrFinder.Finder> BY_QUALITY = (a, b) -> Float.compare(a.quality, b.quality);

    /**
     * bestDim is the size whose first-pass function score was highest in the current attempt;
     * forceDim, when above 0, makes tryTriple, tryAdjacent and tryDiagonal decode only that size.
     */
    private int bestDim, forceDim; private float bestFp;

    // Promising triples that failed, kept for a retry with the costly decode.
    private int nProm;
    /**
     * Pivot, first and second finder of each kept entry; the third is null for a pair.
     */
    private final QrFinder.Finder[] promA = new QrFinder.Finder[12];
    private final QrFinder.Finder[] promB = new QrFinder.Finder[12];
    private final QrFinder.Finder[] promC = new QrFinder.Finder[12];
    /**
     * Best function score of each entry; set to -1 once retried.
     */
    private final float[] promFp = new float[12];
    /**
     * Size to force when the entry is retried.
     */
    private final int[] promDim = new int[12];
    // Triple candidates: score, finder indices (pivot, u, v) and sort order.
    private final float[] tScore = new float[4000];
    /**
     * Three list indices per triple: pivot, u, v.
     */
    private final int[] tIdx = new int[4000 * 3];
    /**
     * Triple ids in score order, -1 once a triple is settled.
     */
    private final int[] tOrd = new int[4000];

    /**
     * Scratch reused by Resample.upRegion.
     */
    private final Resample.Scratch upScratch = new Resample.Scratch();

    // Decodes a region upsampled by scaleDenom (0: 2x upsample); true if new codes were found.
    private boolean decodeUpRegion(List<Result> out, int x, int y, int w, int h, int scaleDenom) {
        // The smoothed source is used only for scaled upsampling on noisy frames with a box above
        // 1.
        final boolean fires = (scaleDenom > 0 && noisy && UP_SMOOTH > 1);
        LumaImage u = scaleDenom == 0 ? ctx.upsample2(x, y, w, h)
            : Resample.upRegion(fires ? ctx.smooth(0, UP_SMOOTH) : ctx.image, x, y, w, h,
                scaleDenom, !fires, upScratch);
        im = u;
        // A 2x upsample makes one region pixel half a frame pixel; the offsets place the region in
        // the frame.
        scale = scaleDenom == 0 ? 0.5f : 1f / scaleDenom; offX = x; offY = y;
        int noise = ctx.noise16(0);
        // Example: noise16 = 64 gives 2 + 8 = 10.
        delta = Math.max(5, Math.min(60, 2 + noise * 4 / 32));
        // Example with smoothing: s0 = 8, box 2 gives (int)(10 + 3) = 13.
        if (fires) delta = Math.max(6, Math.min(60, (int)(s0 * 2.5f / UP_SMOOTH + 3f)));
        // Scans the whole region at once, row step 2 for the 2x upsample.
        fnd.scan(ctx, u, delta, scaleDenom == 0 ? 2 : scaleDenom, scale, offX, offY);
        int before = out.size();
        decodeFinders(out, 0);
        if (out.size() == before && fnd.nDef > 0 && !ctx.expired()) {
            fnd.scanDeferred();
            decodeFinders(out, 1);	// pass 1: the deferred finders
        }
        if (debug) System.err.println("dense region " + x + "," + y + " " + w + "x" + h + " delta=" + delta + " finders=" + fnd.list.size());
        // Pairs are tried only when triples found nothing.
        if (out.size() == before && !ctx.expired()) decodePairs(out);
        if (out.size() == before && nProm > 0 && !ctx.expired()) escalate(out);	// retry promising triples with the costly decode
        // Promising entries point into this region's finder list and are dropped.
        nProm = 0;
        return out.size() > before;
    }

    private boolean leftover() {
        // True when any quad finder is still unused.
        for (int i = 0; i < fnd.list.size(); i++) if (!fnd.list.get(i).used && fnd.list.get(i).quad) return true;
        return false;
    }

    // Marks every finder inside the bounding box of a result (from index i0 on) as used.
    private void markUsed(List<Result> out, int i0) {
        for (; i0 < out.size(); i0++) {
            float[] q = out.get(i0).corners;
            float bx0 = Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6])), bx1 = Math.max(Math.max(q[0], q[2]), Math.max(q[4], q[6]));
            float by0 = Math.min(Math.min(q[1], q[3]), Math.min(q[5], q[7])), by1 = Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7]));
            for (int k = 0; k < fnd.list.size(); k++) {
                QrFinder.Finder g = fnd.list.get(k);
                // Finder centre in frame coordinates; the box test is strict on all sides.
                float rx = g.x * scale + offX, ry = g.y * scale + offY;
                if (rx > bx0 && rx < bx1 && ry > by0 && ry < by1) g.used = true;
            }
        }
    }

    /**
     * Sorts finders by quality, picks a prefix, and decodes it as one batch or in overlapping
     * batches ordered by distance from a random point.
     */
    private void decodeFinders(List<Result> out, int pass) {
        long tG = System.nanoTime();
        List<QrFinder.Finder> f = fnd.list;
        for (int i = 0; i < f.size(); i++) setQuality(f.get(i));
        Collections.sort(f, BY_QUALITY);
        int cap = 0;
        // Example: 50 quads followed by non-quads stop cap at 70, just before the 21st non-quad;
        // 400 is the hard limit.
        for (int nGood = 0, lim = Math.min(f.size(), 400); cap < lim; ++cap)
            if (!f.get(cap).quad && ++nGood > 20) break;	// quads always count; at most 20 others
        if (NOFAIR) cap = Math.min(cap, 72);
        // A small prefix is decoded as a single batch.
        if (cap <= 72) {
            decodeBatch(out, 0, cap);
            return;
        }
        // In the quick phase only quads count.
        boolean quadOnly = quickPhase;
        // Random origin per pass, so later passes and frames start elsewhere.
        float px = ctx.rand01(1, pass) * ctx.image.width, py = ctx.rand01(2, pass) * ctx.image.height;
        int good = 0;
        // Candidates nearest a random point first; recent hits and weaker finders go after them.
        for (int i = 0; i < cap; i++) {
            QrFinder.Finder fd = f.get(i);
            // Excluded finders sort after every candidate.
            if (fd.used || (quadOnly && !fd.quad)) { fd.key = 1e9f; continue; }
            // fc adds 2 for a recent hit and 1 for quality over 0.5, so fresh good finders come
            // first.
            int fc = 0; if (recHit(fd)) fc |= 2;
            if (fd.quality > 0.5f) fc |= 1;
            good++;
            float fx = fd.x * scale + offX, fy = fd.y * scale + offY, ddx = fx - px, ddy = fy - py;
            // Example: a finder 200 px from the origin with quality 0.7 gets key 100200, after
            // every fresh good finder.
            fd.key = fc * 1e5f + (float) Math.sqrt(ddx * ddx + ddy * ddy);
        }
        // Only the prefix is re-sorted.
        Collections.sort(f.subList(0, cap), BY_KEY);
        // Batches of 72 candidates, advancing by 48.
        for (int i0 = 0; i0 < good; i0 += 48) {
            int n1 = Math.min(good, i0 + 72);
            decodeBatch(out, i0, n1);
            // Stops when cut, when enough codes were found or when time ran out.
            if (cut || out.size() >= ctx.options.maxCodes || ctx.expired()) break;
            if (n1 >= good) break;
        }
    }

    // Lower is better.
    private static void setQuality(QrFinder.Finder f){ 
        // Sampled rows across three module heights of the finder.
        float rows = f.mv * 3f / f.rowStep;
        float fewHits = f.hits < rows * 0.5f ? 1 : 0;
        // Example: a quad with mh = mv, 6 hits over 4 rows and 16 rays scores 0 + 0 + 0 - 0.12 -
        // 0.5 = -0.62; a non-quad with mh twice mv adds 1.5 + 0.69.
        f.quality = (f.quad ? 0 : 1.5f) + Math.abs((float) Math.log(f.mh / f.mv))
             + fewHits
             - Math.min(f.hits, 6) * 0.02f
             - f.rays / 32f;
     }

    /**
     * Builds plausible finder triples from list entries i0..i1-1, scores them, and tries them in
     * score order with tryTriple, in up to two passes.
     */
    private void decodeBatch(List<Result> out, int i0, int i1) {
        long tGen = System.nanoTime();
        List<QrFinder.Finder> fs = fnd.list;
        boolean quadOnly = quickPhase;
        int nT = 0;
        // At most 4000 triples are held; compact halves them when full.
        for (int i = i0; i < i1 && nT < 4000; i++) {
            QrFinder.Finder fa = fs.get(i);
            if (fa.used || (quadOnly && !fa.quad)) continue;
            for (int j = i + 1; j < i1 && nT < 4000; j++) {
                QrFinder.Finder fb = fs.get(j);
                if (fb.used || fb.inv != fa.inv || (quadOnly && !fb.quad)) continue;
                // Module sizes within 3x of each other.
                if (fa.m > fb.m * 3f || fb.m > fa.m * 3f) continue;
                float dab = d2(fa, fb);
                float mm = Math.max(fa.m, fb.m);
                // Example: mm = 2 needs dab of at least 156.8, centres about 12.5 px apart.
                if (dab < 49f * mm * mm * 0.8f) continue;	   // too close for two finder patterns
                for (int k = j + 1; k < i1 && nT < 4000; k++) {
                    QrFinder.Finder fc = fs.get(k);
                    if (fc.used || fc.inv != fa.inv || (quadOnly && !fc.quad)) continue;
                    if (fa.seen && fb.seen && fc.seen) continue;	// all three already tried in an earlier batch
                    float mx = Math.max(mm, fc.m);
		    float mnt = Math.min(Math.min(fa.m, fb.m), fc.m);
                    // The whole triple's module sizes within 3x.
                    if (mx > mnt * 3f) continue;
                    float dac = d2(fa, fc), dbc = d2(fb, fc);
                    float mAvg = (fa.m + fb.m + fc.m) / 3f;
                    // Each permutation picks a different finder as pivot, the right-angle corner.
                    for (int perm = 0; perm < 3; perm++) {
                        float d0, dar, dlr;		// d0, dar: squared legs at the pivot; dlr: squared hypotenuse
                        if (perm == 0) { d0 = dab; dar = dac; dlr = dbc; }
                        else if (perm == 1) { d0 = dab; dar = dbc; dlr = dac; }		// pivot = fb
                        else { d0 = dac; dar = dbc; dlr = dab; }						// pivot = fc
                        QrFinder.Finder pv = perm == 0 ? fa : (perm == 1 ? fb : fc);
                        QrFinder.Finder u = (perm == 0) ? fb : fa, v = (perm == 2) ? fb : fc;
                        if (!pv.quad && (dlr < d0 || dlr < dar)) continue;		// hypotenuse must be the longest side
                        // Squared legs within 3.5x, legs within about 1.87x.
                        if (d0 > dar * 3.5f || dar > 3.5f * d0) continue;		// leg:leg ratio
                        float la = (float) Math.sqrt(d0), lb = (float) Math.sqrt(dar);
                        float ex01 = u.x - pv.x, ey01 = u.y - pv.y;
                        float ex02 = v.x - pv.x, ey02 = v.y - pv.y;
                        float dr = (d0 + dar - dlr) / (2f * la * lb);	// cosine of the pivot angle
                        // Pivot angle between about 41 and 139 degrees.
                        if (dr < -0.75f || dr > 0.75f) continue;
                        // edgeAligned returns 3 for non-quads, so only quads constrain leg
                        // directions.
                        int a = edgeAligned(pv, ex01, ey01), b = edgeAligned(pv, ex02, ey02);
                        if (a == 0 || b == 0) continue;
                        if (pv.quad && a == b) continue;	// legs must follow different sides of a quad pivot
                        // The far finders must also have a side along their leg.
                        if (!(edgeAligned(u, ex01, ey01) != 0 && edgeAligned(v, ex02, ey02) != 0)) continue;
                        // Mean leg in modules plus 7 estimates the symbol size. Example: legs 140
                        // and 150 px with mAvg 5 give 29 + 7 = 36.
                        float modules = (la + lb) * 0.5f / mAvg + 7f;
                        if(modules < 12f || modules > 260f) continue;					// implausible symbol size
                        // Lower is better: finder qualities, angle and leg-ratio errors,
                        // module-size spread, and a small size term.
                        tScore[nT] = fa.quality + fb.quality + fc.quality
                                + Math.abs(dr) * 1.5f
                                + Math.abs((float) Math.log(la / lb)) * 1.5f
                                + (float) Math.log(mx / mnt)
                                + modules / 200f;
                        // Random tie-break of up to 0.5.
                        if (!NOFAIR) tScore[nT] += ctx.rand01(i * 4099 + j * 61 + k, perm) * 0.5f;
                        // Triples around recent codes go last.
                        if (ctx.recentHit((fa.x + fb.x + fc.x) * scale / 3 + offX, (fa.y + fb.y + fc.y) * scale / 3 + offY)) tScore[nT] += 100f;
                        int ia = perm == 0 ? i : (perm == 1 ? j : k);	// perm maps to pivot/u/v - remember which finder that is
                        int iu = perm == 0 ? j : i;
                        int iv = perm == 2 ? j : k;
                        tIdx[nT * 3] = ia; tIdx[nT * 3 + 1] = iu; tIdx[nT * 3 + 2] = iv;
                        tOrd[nT] = nT;
                        nT++;
                        // When full, keeps the better half and continues generating.
                        if (nT == 4000) { nT = compact(nT); }
                    }
                }
            }
        }
        long tSort = System.nanoTime();
        if (stats) TA += tSort - tGen;
        // Insertion sort, lowest score first.
        for (int a = 1; a < nT; a++) {
            int id = tOrd[a]; float score = tScore[id];
            int b = a - 1; for (; b >= 0 && tScore[tOrd[b]] > score; b--) tOrd[b + 1] = tOrd[b];
            tOrd[b + 1] = id;
        }
        if(stats) {
            T[6] += System.nanoTime() - tSort;
            T[7] += nT;
        }
        // Failed triples in the second pass; four end it.
        int misses = 0;
        int sincePromoted = 0;
        // Pass 0 tries fast, pass 1 does full decodes of the triples pass 0 deferred; p restarts
        // at 0.
        for (int p = 0, nPasses = 0; nPasses < 2; ) {
            for (; p < nT; p++) {
                int id = tOrd[p];
                // -1 marks a triple settled earlier.
                if (id < 0) continue;
                QrFinder.Finder fa = fs.get(tIdx[id * 3]);
                QrFinder.Finder fb = fs.get(tIdx[id * 3 + 1]);
                QrFinder.Finder fc = fs.get(tIdx[id * 3 + 2]);
                if (fa.used || fb.used || fc.used) continue;
                // On timeout the batch ends without setting seen flags, so its triples stay
                // eligible.
                if(ctx.expired()) { cut = true; return; }
                if(out.size() >= ctx.options.maxCodes) return;
                // The second pass stops after four misses and is skipped during band scans.
                if(nPasses==1 && (misses >= 4 || inBands)) break;
                // The first pass stops after 150 tried triples.
                if(nPasses==0 && ++sincePromoted > 150) break;
                long tTri = System.nanoTime();
                // Fast mode returns 0 for a triple whose timing lines both fail, deferring it to
                // pass 1.
                int r = tryTriple(fa, fb, fc, nPasses == 0, out);
                if (RapDecoder.trace && System.nanoTime() - tTri > 1_500_000) System.err.printf(
                    "      slow triple (%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f) pass %d r=%d %.1f ms fp=%.2f%n",
                    fa.x * scale, fa.y * scale, fb.x * scale, fb.y * scale, fc.x * scale, fc.y * scale,
                    nPasses, r, (System.nanoTime() - tTri) / 1e6, bestFp);
                // Retry with the costly decode right away when this triple was just recorded as promising.
                if (r < 0 && !noCostly && fa.quad && fb.quad && fc.quad && bestFp >= 0.8f && ctx.options.tryHarder && nProm > 0
                        && promA[nProm - 1] == fa && ((promB[nProm - 1] == fb && promC[nProm - 1] == fc)
                                || (promB[nProm - 1] == fc && promC[nProm - 1] == fb)) && !ctx.expired()) {
                    // Consumes the entry promising just pushed and forces its best size.
                    nProm--; costly = true; forceDim = promDim[nProm];
                    r = tryTriple(fa, fb, fc, false, out);
                    costly = false; forceDim = 0;
                }
                if (nPasses == 1 && r < 0) misses++;
                // 0 leaves the triple for the next pass; other results settle it.
                if (r != 0) tOrd[p] = -1;
                // Consumes the three finders and marks others inside the new result.
                if (r == 1) { fc.used = true; fb.used = true; fa.used = true; markUsed(out, out.size() - 1); }
            }
            // Without tryHarder only the fast pass runs.
            if (!ctx.options.tryHarder) break;
            p = 0; nPasses++;
        }
        // Marks the batch's finders so later overlapping batches skip triples of three seen
        // finders.
        for (int i = i0; i < i1; i++) {
            QrFinder.Finder fa = fs.get(i);
            if (quadOnly && !fa.quad) continue;
            fa.seen = true;
        }
    }

    // Keeps the candidates scoring below the median.
    private int compact(int n) {
        // Cutoff is the upper median; entries at or above it are dropped, so at most half remain,
        // and tOrd is reset to identity before sorting.
        float[] s = new float[n];
        System.arraycopy(tScore, 0, s, 0, n);
        Arrays.sort(s);
        float cutoff = s[n / 2];
        int m = 0;
        for (int k = 0; k < n; k++) if (!(tScore[k] >= cutoff)) {
            tScore[m] = tScore[k];
            tIdx[m * 3] = tIdx[k * 3]; tIdx[m * 3 + 1] = tIdx[k * 3 + 1]; tIdx[m * 3 + 2] = tIdx[k * 3 + 2];
            tOrd[m] = m; m++;
        }
        return m;
    }

    // Which side of the finder's quad dx,dy roughly follows:
    // 1 = side q0->q1, 2 = side q0->q3, 0 = neither, 3 = finder has no quad.
    private static int edgeAligned(QrFinder.Finder fd, float dx, float dy) {
        // Non-quads return 3, which callers treat as aligned.
        if (!fd.quad) return 3;
        float ax = fd.q[2] - fd.q[0], ay = fd.q[3] - fd.q[1];
        float bx = fd.q[6] - fd.q[0], by = fd.q[7] - fd.q[1];
        float d2 = dx * dx + dy * dy;
        float ca = (ax * dx + ay * dy), cb = (bx * dx + by * dy);
        // Squared cosines against both sides. Example: a direction 20 degrees off side a gives
        // cos² ≈ 0.883 above 0.81, so 1.
        ca = ca * ca / ((ax * ax + ay * ay) * d2);
        cb = cb * cb / ((bx * bx + by * by) * d2);
        float best = Math.max(ca, cb);
        return best <= 0.80999994f ? 0 : (ca > cb ? 1 : 2);	// squared cosine against 0.9f * 0.9f
    }

    // Keep the triple so it can be retried with the costly decode; the weakest entry is replaced when full.
    private void promising(QrFinder.Finder a, QrFinder.Finder b, QrFinder.Finder c) {
        // Nothing is kept during a costly retry or below a score of 0.55.
        if (costly || bestFp < 0.55f) return;
        int slot = -1;
        if (nProm < 12) slot = nProm++;
        else {
            // When full, the weakest entry is replaced only by a stronger one.
            slot =  0; for (int k = 1; k < 12; k++) if (promFp[k] < promFp[slot]) slot = k;
            if (promFp[slot] >= bestFp) return;
        }
        promA[slot] = a; promB[slot] = b; promC[slot] = c; promFp[slot] = bestFp; promDim[slot] = bestDim;
    }

    // Retries the strongest promising candidates (at most five) with the costly decode.
    private void escalate(List<Result> out) {
        costly = true;
        for (int budget = 5; budget-- > 0; ) {
            int b = -1;
            // Picks the highest score not yet retried.
            for (int k = 0; k < nProm; k++) if (promFp[k] >= 0 && (b < 0 || promFp[k] > promFp[b])) b = k;
            if (b < 0 || ctx.expired() || out.size() >= ctx.options.maxCodes) break;
            promFp[b] = -1;
            QrFinder.Finder a = promA[b], u = promB[b], v = promC[b];
            // Skips entries whose finders were consumed since they were kept.
            if (a.used || u.used || (v != null && v.used)) continue;
            // Forces the size that scored best when the entry was kept.
            forceDim = promDim[b];
            bestFp = 0;
            // A null third finder marks a pair, retried as adjacent or diagonal by the same edge
            // test as decodePairs.
            if (v != null) {
                if (tryTriple(a, u, v, false, out) == 1) { v.used = true; u.used = true; a.used = true; markUsed(out, out.size() - 1); }
            } else {
                Result r = null;
                float dx = u.x - a.x, dy = u.y - a.y;
                if (edgeAligned(a, dx, dy) != 0 && edgeAligned(u, dx, dy) != 0) r = tryAdjacent(a, u);
                else r = tryDiagonal(a, u);
                if (r != null) { out.add(r); u.used = true; a.used = true; markUsed(out, out.size() - 1); }
            }
        }
        costly = false;
        forceDim = 0;
    }

    /**
     * Count of memo entries this frame.
     */
    private int nMemo;

    /**
     * Triples that reached size selection, counted when profiling.
     */
    static int stTriples;

    /**
     * Up to 64 near misses: centre x, centre y and size in frame px.
     */
    private final float[] memo = new float[64 * 3];
    /**
     * Candidate sizes for tryTriple, sorted by dimScore descending, at most 16.
     */
    private final int[] dimCand = new int[16];

    private final float[] dimScore = new float[16];

    // --- pair-only 2D decode (L-shape / rotated-rectangle codes) ----------
    // Adjacency is verified geometrically (perpendicular/diagonal finder
    // patterns).

    private void decodePairs(List<Result> out) {
        List<QrFinder.Finder> fs = fnd.list;
        // Up to 24 finders in current order; with more, unused quads are shuffled to the front,
        // recent hits after others.
        int cap = Math.min(fs.size(), 24);
        if (fs.size() > 24 && !NOFAIR) {
            for (int n = 0; n < fs.size(); n++) {
                QrFinder.Finder f = fs.get(n);
                f.key = (f.used || !f.quad) ? 1e9f
                        : (recHit(f) ? 100000f : 0f) + ctx.rand01(n, 13) * 1000f;
            }
            Collections.sort(fs, BY_KEY);
            // After the shuffle up to 400 finders are scanned.
            cap = Math.min(fs.size(), 400);
        }
        int tries = 0;
        // At most four pair attempts per call.
        for (int i0 = 0; i0 < cap && tries < 4; i0++) {
            QrFinder.Finder a = fs.get(i0);
            if (a.used || !a.quad) continue;
            for (int i1 = i0 + 1; i1 < cap; i1++) {
                QrFinder.Finder b = fs.get(i1);
                if (b.used || !b.quad) continue;
                if (b.inv != a.inv) continue; // paired finders must share polarity
                // a may have been consumed earlier in this inner loop.
                if (a.used) continue;
                // paired finders must have comparable module sizes
                if (a.m > b.m * 1.6f || b.m > a.m * 1.6f) continue;
                float dx = b.x - a.x, dy = b.y - a.y, d = (float) Math.sqrt(dx * dx + dy * dy);
                float ms = (a.m + b.m) * 0.5f;
                // Example: mean module 3 allows centres 33 to 750 px apart.
                if (d < 11 * ms || d > 250 * ms) continue; // reject pairs too close or too far apart
                if (ctx.expired() || out.size() >= ctx.options.maxCodes || tries >= 4) return;
                // both finders already failed a confident attempt → decoding again can't add anything
                if (a.tried && b.tried) continue;
                // Memo key in frame coordinates.
                float mx = (a.x + b.x) * scale * 0.5f + offX, my = (a.y + b.y) * scale * 0.5f + offY, dm = d * scale;
                // Skips near misses already remembered, except on noisy frames.
                if (!noisy && seen(mx, my, dm)) continue;
                // Adjacent when the baseline follows a side of both quads; diagonal when it
                // follows a corner diagonal of both.
                boolean adj = edgeAligned(a, dx, dy) != 0 && edgeAligned(b, dx, dy) != 0;
                boolean dia = !adj && diagAligned(a, dx, dy) && diagAligned(b, dx, dy);
                if (!adj && !dia) continue;
                tries++;
                // Reset so promising and remember see only this attempt's score.
                bestFp = 0f;
                Result r = adj ? tryAdjacent(a, b) : tryDiagonal(a, b);
                // Failed pairs are kept with a null third finder.
                if (r == null) promising(a, b, null);
                if (r == null && bestFp >= 0.72f) remember(mx, my, dm);
                if (r != null) {
                    out.add(r); b.used = true; a.used = true;
                    markUsed(out, out.size() - 1);
                }
            }
        }
    }

    /** True if one of the finder's corner-to-corner diagonals is nearly
     *  parallel to the pair baseline. */
    private static boolean diagAligned(QrFinder.Finder f, float dx, float dy) {
        float[] q = f.q;
        float u0x = q[4] - q[0], u0y = q[5] - q[1];
        float u1x = q[6] - q[2], u1y = q[7] - q[3];
        float bb = dx * dx + dy * dy;
        float c0 = (u0x * dx + u0y * dy);
        float c1 = (u1x * dx + u1y * dy);
        float v = Math.max(c0 * c0 / ((u0x * u0x + u0y * u0y) * bb),
                           c1 * c1 / ((u1x * u1x + u1y * u1y) * bb));
        // Squared cosine above 0.81: within about 25.8 degrees of a diagonal.
        return v > 0.80999994f;
    }

    /**
     * Decodes a code whose two finders share a side: for both sides of the baseline and both
     * finder orders it takes the pair as top-left and top-right with bottom-left missing,
     * estimates the size and decodes.
     */
    private Result tryAdjacent(QrFinder.Finder a, QrFinder.Finder b) {
        QrFinder.Finder A = a;
        this.inv = a.inv;
        for (int side = 0; side < 2; side++) {
            float sgn = side == 0 ? 1 : -1;
            int tH = -1;
            for (int first = 0; first < 2; first++) {
                QrFinder.Finder p0 = first == 0 ? A : b;
                QrFinder.Finder p1 = first == 0 ? b : A;
                float dx = p1.x - p0.x, dy = p1.y - p0.y, d = (float) Math.sqrt(dx * dx + dy * dy);
                // The grid x axis runs from p0 to p1.
                uxx = dx / d; uxy = dy / d;
                // Row direction is the perpendicular. `first` swaps which finder
                // is the row-reference and `side` flips its direction, so the
                // two orderings + two sides cover every arrangement.
                float s = first == 0 ? sgn : -sgn;
                // The y axis is the perpendicular, flipped by side and order, so the four
                // combinations cover every arrangement.
                uyx = -uxy * s; uyy = uxx * s;
                // The bottom-left finder is missing.
                miss = 2;
                qTL = corners(p0, cTL);
                qTR = corners(p1, cTR);
                qBL = false;
                if (!local(hTL, cTL) || !local(hTR, cTR)) continue;
                // Module size from both finders' widths, each 7 modules.
                float uA = (widthX(cTL) + widthX(cTR)) / 14;
                if (uA < 0.5f) continue;
                // Centres are 7 modules apart less than the size; example: d = 210, uA = 6 gives
                // 42.
                float est = d / uA + 7;
                tN[0] = tN[1] = 0;
                // Reads timing row 6 between the finders' inner corners.
                int cH = timing(0, hTL.mapX(6.5, 6.5), hTL.mapY(6.5, 6.5),
                        hTR.mapX(0.5, 6.5), hTR.mapY(0.5, 6.5), uA, (int) Math.max(5, delta * 0.6f));
                // The estimated-size guess below runs only while the first order's timing read
                // failed.
                if (first == 0) tH = cH;
                if (debug) System.err.printf("pair adj (%.0f,%.0f)(%.0f,%.0f) side=%d c=%d est=%.1f tH=%d%n",
                        p0.x * scale, p0.y * scale, p1.x * scale, p1.y * scale, side, first, est, cH);
                // Rounds (est - 17) / 4 and clamps it to 1..40, then adds 17 for a valid size.
                // Example: est 42 gives 24 and 41.
                int ceEst = Math.max(1, Math.min(40, Math.round((est - 17) / 4))) * 4;
                int ceOdd = ceEst + 17;
                Result res = null;
                if (forceDim > 0) res = decodeDim(forceDim, 0);
                else if (cH > 0 && Math.abs(cH - est) <= 7) res = decodeDim(cH, 0);
                else if (tH < 0) {
                    res = decodeDim(ceOdd, 0);
                    if (res == null && fpScore >= 0.62f && !ctx.expired()) {
                        // Example: est 42 is above 41, so 45 is tried next.
                        int alt = (est > ceOdd) ? ceEst + 21 : ceEst + 13;
                        if (alt >= 21 && alt <= 177) { tN[0] = 0; res = decodeDim(alt, 0); }
                    }
                }
                if (res != null) return res;
                if (ctx.expired()) return null;
            }
        }
        return null;
    }

    /**
     * Decodes a code whose two finders sit at diagonal corners: for each side of the baseline it
     * places the missing top-left at the right-angle vertex, takes the pair as top-right and
     * bottom-left, and decodes by estimated size.
     */
    private Result tryDiagonal(QrFinder.Finder a, QrFinder.Finder b) {
        QrFinder.Finder A = a, B = b;
        this.inv = a.inv;
        float mx = (a.x + b.x) * 0.5f, my = (a.y + b.y) * 0.5f;
        float hx = (b.x - a.x) * 0.5f, hy = (b.y - a.y) * 0.5f;
        for (int side = 0; side < 2; side++) {
            float sgn = side == 0 ? 1 : -1;
            // Midpoint plus the rotated half-baseline: the apex of a right isosceles triangle on
            // the baseline.
            float ox = mx - hy * sgn, oy = sgn * hx + my;
            float ax = a.x - ox, ay = a.y - oy, bx = b.x - ox, by = b.y - oy;
            QrFinder.Finder p0 = A, p1 = B;
            // Swaps so the cross product is positive and p0 lies along the x axis.
            if (ax * by - ay * bx < 0) { float t = ax; ax = bx; bx = t; t = ay; ay = by; by = t; p0 = B; p1 = A; }
            float da = (float) Math.sqrt(ax * ax + ay * ay), db = (float) Math.sqrt(bx * bx + by * by);
            uxx = ax / da; uxy = ay / da;
            uyx = bx / db; uyy = by / db;
            // The top-left finder is missing.
            miss = 0;
            qTR = corners(p0, cTR);
            qBL = corners(p1, cBL);
            qTL = false;
            if (!local(hTR, cTR) || !local(hBL, cBL)) continue;
            float uA = (widthX(cTR) + widthX(cBL)) / 14;
            float uB = (widthY(cTR) + widthY(cBL)) / 14;
            if (uA < 0.5f || uB < 0.5f) continue;
            // Averages the size estimates along both axes.
            float est = ((da / uA) + (db / uB)) * 0.5f + 7;
            tN[0] = tN[1] = 0;
            int ceEst = Math.max(1, Math.min(40, Math.round((est - 17) / 4))) * 4;
            int ceOdd = ceEst + 17;
            if (debug) System.err.printf("pair diag (%.0f,%.0f)(%.0f,%.0f) side=%d est=%.1f%n",
                    p0.x * scale, p0.y * scale, p1.x * scale, p1.y * scale, side, est);
            // A forced size replaces the estimate.
            Result res = decodeDim(forceDim > 0 ? forceDim : ceOdd, 0);
            if (res == null && forceDim == 0 && fpScore >= 0.62f && !ctx.expired()) {
                int alt = (est > ceOdd) ? ceEst + 21 : ceEst + 13;
                if (alt >= 21 && alt <= 177) res = decodeDim(alt, 0);
            }
            if (res != null) return res;
            if (ctx.expired()) return null;
        }
        return null;
    }

    /**
     * True when a remembered near miss has its centre within 12% of its size on both axes and a
     * size 0.85 to 1.18 times this one. Example: memo size 200 matches centres within 24 px and
     * sizes 170 to 236.
     */
    private boolean seen(float x, float y, float d) {
        for (int i = 0; i < nMemo; i++)
            if (Math.abs(memo[i * 3] - x) < 0.12f * memo[i * 3 + 2]
                    && Math.abs(memo[i * 3 + 1] - y) < 0.12f * memo[i * 3 + 2]
                    && d > 0.85f * memo[i * 3 + 2] && d < memo[i * 3 + 2] * 1.18f) return true;
        return false;
    }

    private void remember(float x, float y, float d) {
        // Entries beyond 64 are ignored.
        if (nMemo < 64) { memo[nMemo * 3] = x; memo[nMemo * 3 + 1] = y; memo[nMemo * 3 + 2] = d; nMemo++; }
    }

    private static float d2(QrFinder.Finder a, QrFinder.Finder b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    /**
     * Tries three finders as one code: A is the corner, B and C are ordered for a positive grid,
     * corner homographies are built and the size comes from timing lines or a ranked search.
     * Returns 1 with the result added, 0 when deferred in fast mode or stopped by time, -1 on
     * failure.
     */
    private int tryTriple(QrFinder.Finder A, QrFinder.Finder B, QrFinder.Finder C, boolean fast, List<Result> out) {
        QrFinder.Finder tmp; float t;
        QrFinder.Finder B1 = B, C1 = C;
        float d1x = B1.x - A.x, d1y = B1.y - A.y;
        float d2x = C1.x - A.x, d2y = C1.y - A.y;
        // A negative cross product swaps B and C so B1 lies along x and C1 along y.
        if (d1x * d2y - d1y * d2x < 0) { tmp = B1; B1 = C1; C1 = tmp; t = d1x; d1x = d2x; d2x = t; t = d1y; d1y = d2y; d2y = t; }
        float d1 = (float) Math.sqrt(d1x * d1x + d1y * d1y), d2 = (float) Math.sqrt(d2x * d2x + d2y * d2y);
        uxx = d1x / d1; uxy = d1y / d1;
        uyx = d2x / d2; uyy = d2y / d2;
        inv = A.inv;
        // No finder is missing.
        miss = -1;
        float mx = (A.x + B1.x + C1.x) * scale / 3f + offX, my = (A.y + B1.y + C1.y) * scale / 3f + offY;
        float dd = (d1 + d2) * scale;
        // The memo check is skipped in costly retries and on noisy frames.
        if (!noisy && !costly && seen(mx, my, dd)) return -1;
        bestFp = 0f;
        // Centres are kept for basePoints, which anchors non-quad finders at their centre.
        fcx[0] = A.x; fcy[0] = A.y; fcx[1] = B1.x; fcy[1] = B1.y; fcx[2] = C1.x; fcy[2] = C1.y;
        qTL = corners(A, cTL); qTR = corners(B1, cTR); qBL = corners(C1, cBL);
        // For non-quads corners are estimated from the centre and module size.
        if (!local(hTL, cTL) || !local(hTR, cTR) || !local(hBL, cBL)) return -1;
        {
            float uA = (widthX(cTL) + widthX(cTR)) / 14;   // module size across the top row
            float uB = (widthY(cTL) + widthY(cBL)) / 14;   // module size down the left column
            if (uA < 0.5f || uB < 0.5f) return -1;
            // Example: d1 = 200, d2 = 210, uA = uB = 6 give (33.3 + 35) / 2 + 7 ≈ 41.2.
            float est = ((d1 / uA) + (d2 / uB)) * 0.5f + 7;
            float td = Math.max(5, delta * 0.6f);
            float sx = hTL.mapX(6.5, 6.5), sy = hTL.mapY(6.5, 6.5);
            float px = hTR.mapX(0.5, 6.5), py = hTR.mapY(0.5, 6.5);
            // Timing row 6 from the top-left inner corner to the top-right one.
            int tH = timing(0, sx, sy, px, py, uA, (int) td);
            int tV = timing(1, hTL.mapX(6.5, 6.5), hTL.mapY(6.5, 6.5), hBL.mapX(6.5, 0.5), hBL.mapY(6.5, 0.5), uB, (int) td);
            // In fast mode a triple with no readable timing line is deferred.
            if (fast && tH < 0 && tV < 0) return 0;
            if (FrameContext.PROF) stTriples++;
            Result res;
            if (forceDim > 0) res = decodeDim(forceDim, 0);
            else if (tH > 0 && tH == tV && Math.abs(tH - est) <= 0.2f * est + 4) {
                if (debug) System.err.printf("triple (%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f) quads=%b%b%b est=%.1f timing=%d%n",
                        A.x * scale, A.y * scale, B1.x * scale, B1.y * scale, C1.x * scale, C1.y * scale,
                        qTL, qTR, qBL, est, tH);
                res = decodeDim(tH, 0);
            } else {
                // Example: est 40 gives sizes 32 to 51, so 33, 37, 41, 45 and 49 are scored.
                int termLim = Math.max(21, (int) (0.85f * est - 2));
                int termLimHi = Math.min(177, (int) (1.22f * est + 3));
                int n = 0;
                for (int d = 21; d <= termLimHi; d += 4) {
                    if (d < termLim || n >= dimCand.length) continue;
                    basePoints(d);
                    // A size needs a valid global fit and enough finder contrast.
                    if (!H.fit(psx, psy, pdx, pdy, pw, np) || !levels()) continue;
                    // Timing correlation, minus 0.03 per version step away from est, plus 0.15
                    // when a timing count implies this size.
                    float confidence = timingCorr(d) - Math.abs(d - est) * 0.03f / 4f + ((d == tH || d == tV) ? 0.15f : 0f);
                    int pos = n++;
                    // Insertion keeps dimScore descending.
                    while (pos > 0 && dimScore[pos - 1] < confidence) { dimScore[pos] = dimScore[pos - 1]; dimCand[pos] = dimCand[pos - 1]; pos--; }
                    dimScore[pos] = confidence; dimCand[pos] = d;
                }
                if (debug) System.err.printf("triple (%.0f,%.0f)(%.0f,%.0f)(%.0f,%.0f) quads=%b%b%b est=%.1f tH=%d tV=%d cands=%d best=%d(%.2f)%n",
                        A.x * scale, A.y * scale, B1.x * scale, B1.y * scale, C1.x * scale, C1.y * scale,
                        qTL, qTR, qBL, est, tH, tV, n, n > 0 ? dimCand[0] : 0, n > 0 ? dimScore[0] : 0f);
                // extra candidates are only tried in try-harder mode for blurry
                // frames or when the best candidate scored at least 0.12
                int nTry = ctx.options.tryHarder
                        && (blurry || (n > 0 && dimScore[0] >= 0.12f)) ? 3 : 1;
                Result best = null;
                int i = 0;
                while (i < n && i < nTry && best == null) {
                    if (i > 0) {
                        if (ctx.expired()) break;
                        // Later candidates must score within 0.25 of the best.
                        if (dimScore[i] < dimScore[0] - 0.25f) break;
                    }
                    best = decodeDim(dimCand[i], 0);
                    i++;
                }
                res = best;
            }
            if (res == null) {
                // A failure caused by timeout returns 0 so the triple is not counted as a miss.
                if (ctx.expired()) return 0;
                promising(A, B1, C1);
                // Scores of 0.72 go to the memo; 0.8 also marks all three finders as tried, which
                // decodePairs honours.
                if (bestFp >= 0.72f) { remember(mx, my, dd);
                    if (bestFp >= 0.8f) { C1.tried = true; B1.tried = true; A.tried = true; } }
                return -1;
            }
            out.add(res);
            return 1;
        }
    }

    /**
     * Set during retries with the costly decode: grid refinement, PSF restoration and no memo
     * check.
     */
    private boolean costly;

    // grid axis directions in image space
    private float uxx;
    private float uxy;
    private float uyx;
    private float uyy;

    // geometry
    private final Homography H = new Homography();
    /**
     * Map each finder's local 0..7 module square to its image corners.
     */
    private final Homography hTL = new Homography(), hTR = new Homography(), hBL = new Homography();
    private final float[] cTL = new float[8];      // TL ring outer corners, image px
    private final float[] cTR = new float[8];
    private final float[] cBL = new float[8];
    private final float[] fcx = new float[3];      // finder centers (TL, TR, BL)
    private final float[] fcy = new float[3];
    /**
     * True when the finder's corners came from a detected quad rather than estimation.
     */
    private boolean qTL;
    private boolean qTR;
    private boolean qBL;

    /**
     * Anchor lists for H.fit: grid position, image position and weight; np counts entries.
     */
    private final float[] psx = new float[1024];
    private final float[] psy = new float[1024];
    private final float[] pdx = new float[1024];
    private final float[] pdy = new float[1024];
    private final float[] pw  = new float[1024];
    private int np;
    /**
     * Grid refinements this frame, at most 6.
     */
    private int nGrid;
    /**
     * Function-pattern score of the latest decodeDim attempt, used by size and PSF fallbacks.
     */
    private float fpScore;

    /**
     * Corners of a finder's 7 x 7 module square, in order TL, TR, BR, BL.
     */
    private final float[] l4sx = {0, 7, 7, 0};
    private final float[] l4sy = {0, 0, 7, 7};
    private final float[] l4dx = new float[4], l4dy = new float[4];

    /**
     * Set when sampleAndDecode ran PSF restoration for the current attempt.
     */
    private boolean psfRan;
    private final byte[] line = new byte[1024];
    /**
     * Per timing line: edge positions in sample units, edge count, start point and step, so
     * basePoints can map edges back to the image.
     */
    private final float[][] tE = {new float[512], new float[512]};
    private final int[] tN = new int[2];
    private final float[] tX0 = new float[2], tY0 = new float[2], tDX = new float[2], tDY = new float[2];

    private boolean inv;        // frame is light-on-dark: flip every luma read
    /**
     * tmWeak of the first binarize pass of the latest sampleAndDecode.
     */
    private boolean tmWeak0;

    static int stDim;     // bumped per decodeDim attempt when FrameContext.PROF

    /**
     * Ordered quad: TL, TR, BR, BL lying along the local x/y grid directions.
     * Returns false when the corners are only estimated from the finder center and module size.
     */
    private boolean corners(QrFinder.Finder f, float[] out) {
        if (f.quad) {
            // Step 1 or 3 through the quad corners depending on the axes' handedness, so the
            // output stays TL, TR, BR, BL in grid terms.
            int rot = uxx * uyy - uxy * uyx >= 0 ? 1 : 3;
            float bestDot = -1e30f;
            int bestK = 0;
            // Tries the four start corners and keeps the one whose corners project best onto the
            // expected signed axis directions.
            for (int k = 0; k < 4; k++) {
                float d = 0;
                for (int m = 0; m < 4; m++) {
                    float cx = (m == 1 || m == 2) ? 1 : -1;
                    float cy = (m >= 2) ? 1 : -1;
                    float px = uxx * cx + uyx * cy, py = uxy * cx + uyy * cy;
                    int p = (rot * m + k) & 3;
                    d += (f.q[2 * p] - f.x) * px + (f.q[2 * p + 1] - f.y) * py;
                }
                if (d > bestDot) { bestDot = d; bestK = k; }
            }
            for (int i = 0; i < 4; i++) {
                int p = (rot * i + bestK) & 3;
                out[2 * i] = f.q[2 * p];
                out[2 * i + 1] = f.q[2 * p + 1];
            }
            return true;
        }
        // Estimated corners: 3.5 modules from the centre along both axes.
        float half = f.m * Math.max(Math.abs(uxx), Math.abs(uxy)) * 3.5f;
        for (int i = 0; i < 4; i++) {
            float cx = (i == 1 || i == 2) ? 1 : -1;
            float cy = (i >= 2) ? 1 : -1;
            out[2 * i] = f.x + (cx * uxx + cy * uyx) * half;
            out[2 * i + 1] = f.y + (cx * uxy + cy * uyy) * half;
        }
        return false;
    }

    /**
     * Fits H from the finder's unit square to its four corners; false when the fit fails.
     */
    private boolean local(Homography H, float[] c) {
        for (int i = 0; i < 4; i++) { l4dx[i] = c[2 * i]; l4dy[i] = c[2 * i + 1]; }
        return H.fit(l4sx, l4sy, l4dx, l4dy, null, 4);
    }

    private static float widthX(float[] c) {
        // Distance between the midpoints of the left and right edges.
        float a = (c[2] + c[4] - c[0] - c[6]) * 0.5f, ax = (c[3] + c[5] - c[1] - c[7]) * 0.5f;
        return (float) Math.sqrt(a * a + ax * ax);
    }

    private static float widthY(float[] c) {
        // Distance between the midpoints of the top and bottom edges.
        float a = (c[4] + c[6] - c[0] - c[2]) * 0.5f, ax = (c[5] + c[7] - c[1] - c[3]) * 0.5f;
        return (float) Math.sqrt(a * a + ax * ax);
    }

    /**
     * Walk a finder-to-finder center line sampling the timing pattern. Returns the symbol size
     * implied by the edge count if transition spacing is stable, else -1.
     */
    private int timing(int idx, float ax, float ay, float bx, float by, float m, int minRange) {
        // Tries the fixed contrast first, then a threshold of a quarter of the line's range.
        int c = timing0(idx, ax, ay, bx, by, m, minRange, 0);
        if (c < 0) c = timing0(idx, ax, ay, bx, by, m, minRange, 4);
        return c;
    }
    private int timing0(int idx, float ax, float ay, float bx, float by, float m,
                        int minRange, int minRangeFrac) {
        tN[idx] = 0;
        float dx = bx - ax, dy = by - ay;
        float r = (float) Math.sqrt(dx * dx + dy * dy);
        // Step m / 5 clamped to 0.2..1 px, at least 16 and at most 1024 samples. Example: 300 px
        // with m = 6 gives 300 samples.
        int n = Math.max(16, Math.min(line.length, (int) (r / Math.max(0.2f, Math.min(1f, m / 5f)))));
        float sx = dx / (n - 1), sy = dy / (n - 1);
        // Fails when part of the line falls outside the image.
        if (FrameContext.sampleLine(im, ax, ay, sx, sy, n, line, inv) < n) return -1;

        float[] e = tE[idx];
        int minContrast = minRange;
        // Relative threshold: a quarter of the line's gray range, used only when it beats the
        // fixed one.
        if (minRangeFrac > 0) {
            int lo = 255, hi = 0;
            for (int i = 0; i < n; i++) {
                int v = line[i] & 0xff;
                if (v < lo) lo = v;
                if (v > hi) hi = v;
            }
            minContrast = (hi - lo) / minRangeFrac;
            if (minContrast <= minRange) return -1; // relative threshold must exceed the fixed one
        }
        int c = ctx.trackEdges(line, 0, 1, n, minContrast, e);
        // Needs an even count of 8 to 166 edges and a line not starting with a falling edge.
        if (c < 8 || c > 166 || ctx.firstFalling || (c & 1) != 0) return -1;
        // The edge count must imply a valid symbol size (17 + 4 * version).
        int expected = c + 13;
        // The count must be a multiple of 4; example: 12 edges give 25.
        if (((c - 4) & 3) != 0) return -1;
        float lo = 1e9f, hi = 0, last = e[1] - e[0];
        for (int i = 1; i < c; i++) {
            float gap = e[i] - e[i - 1];
            lo = Math.min(lo, gap); hi = Math.max(hi, gap);
            // Neighbouring gaps must stay within 1.8x plus half a sample.
            if (gap > last * 1.8f + 0.5f || last > gap * 1.8f + 0.5f) return -1;
            last = gap;
        }
        // Overall gap spread must stay within 3.2x.
        if (hi > lo * 3.2f) return -1;
        tN[idx] = c;
        tX0[idx] = ax; tY0[idx] = ay; tDX[idx] = sx; tDY[idx] = sy;
        return expected; // size implied by edge count
    }

    private void addPt(float gx, float gy, float ix, float iy, float wt) {
        // Points beyond 1024 are dropped.
        if (np >= psx.length) return;
        psx[np] = gx; psy[np] = gy; pdx[np] = ix; pdy[np] = iy; pw[np] = wt; np++;
    }

    /**
     * Anchor points only; no sampling. Found finders contribute their four corners (weight 1),
     * the others their center.
     */
    private void basePoints(int dim) {
        np = 0;
        // Grid offset of the far finders.
        float far = dim - 7;
        if (miss != 0) {
            if (qTL) {
                addPt(0,0,cTL[0],cTL[1],1); addPt(7,0,cTL[2],cTL[3],1);
                addPt(7,7,cTL[4],cTL[5],1); addPt(0,7,cTL[6],cTL[7],1);
            } else addPt(3.5f, 3.5f, fcx[0], fcy[0], 2);
        }
        if (miss != 1) {
            if (qTR) {
                addPt(far,0,cTR[0],cTR[1],1); addPt(dim,0,cTR[2],cTR[3],1);
                addPt(dim,7,cTR[4],cTR[5],1); addPt(far,7,cTR[6],cTR[7],1);
            } else addPt(dim - 3.5f, 3.5f, fcx[1], fcy[1], 2);
        }
        if (miss != 2) {
            if (qBL) {
                addPt(0,far,cBL[0],cBL[1],1); addPt(7,far,cBL[2],cBL[3],1);
                addPt(7,dim,cBL[4],cBL[5],1); addPt(0,dim,cBL[6],cBL[7],1);
            } else addPt(3.5f, dim - 3.5f, fcx[2], fcy[2], 2);
        }
        // Without all three quads, a weak bottom-right anchor completes the parallelogram of the
        // centres: weight 0.5 with no quads, 0.15 otherwise.
        if (miss < 0 && !(qTL && qTR && qBL))
            addPt(dim - 3.5f, dim - 3.5f, fcx[1] + fcx[2] - fcx[0], fcy[1] + fcy[2] - fcy[0],
                    !qTL && !qTR && !qBL ? 0.5f : 0.15f);

        for (int k = 0; k < 2; k++) {
            // Use timing edges only when their count matches this size.
            if (tN[k] + 13 != dim) continue;
            float[] e = tE[k];
            for (int i = 0; i < tN[k]; i++) {
                // Edge positions sit half a sample before the index; edge i lies at module 7 + i
                // along row or column 6.5.
                float t = e[i] - 0.5f;
                float px = tX0[k] + tDX[k] * t, py = tY0[k] + tDY[k] * t;
                int along = 7 + i;
                float gx, gy;
                if (k == 0) { gx = along; gy = 6.5f; } else { gx = 6.5f; gy = along; }
                addPt(gx, gy, px, py, 0.25f);
            }
        }
    }

    /**
     * Tries one symbol size: fits the global homography, rebuilds missing or estimated finder
     * corners, checks contrast and function patterns, corrects the size from version info, adds
     * alignment data, then samples and decodes with costly fallbacks.
     */
    private Result decodeDim(int dim, int depth) {
        if (FrameContext.PROF) stDim++;
        // Example: size 25 is version 2.
        int ver = (dim - 17) / 4;
        QrSpec.Layout layout = QrSpec.layout(ver);

        basePoints(dim);
        meshK = 0; gridOn = false; fpScore = 0;   // previous version's mesh/grid params don't apply
        if (!H.fit(psx, psy, pdx, pdy, pw, np)) return fail("hfit");
        // Rebuild the missing finder's corners from the global fit.
        if (miss >= 0) {
            float[] c = miss == 0 ? cTL : miss == 1 ? cTR : cBL;
            // Grid corner of the missing finder's square.
            float ox = miss == 1 ? dim - 7 : 0, oy = miss == 2 ? dim - 7 : 0;
            for (int k = 0; k < 4; k++) {
                float gx = ox + (k == 1 || k == 2 ? 7 : 0), gy = oy + (k >= 2 ? 7 : 0);
                c[2 * k] = H.mapX(gx, gy); c[2 * k + 1] = H.mapY(gx, gy);
            }
            if (!local(miss == 0 ? hTL : miss == 1 ? hTR : hBL, c)) return fail("hmiss");
        }
        if (!weakLocals(dim)) return fail("hweak");
        if (!levels()) return fail("contrast");

        float fp = quickFp(layout);
        // Cheap check of function-pattern modules before any sampling.
        if (fp < 0.64f) { fpScore = fp; return fail("quickfp"); }

        // Version blocks exist from version 7; depth 1 stops a second correction.
        if (ver >= 7 && depth == 0) {
            int v = readVersion(dim);
            if (v > 0 && v != ver) return decodeDim(v * 4 + 17, 1);
        }

        // Anchor count before alignment points, so the last retry can drop them.
        int base = np;

        // Alignment: mesh for multi-anchor versions, single interior anchor for v2..6.
        QrSpec.Layout L = layout;
        int[] ac = L.align;
        int nAc = ac.length;

        // Reject symbols under 0.8 px per module.
        if (moduleSize(dim) < 0.8f) return fail("ms");

        boolean aligned = false;
        // Versions 2 to 6 have one alignment pattern, centred 6.5 modules from the bottom-right.
        if (ver >= 2 && nAc == 2) {
            // center of the bottom-right alignment pattern
            float ex = dim - 6.5f, ey = dim - 6.5f;
            // Search radius 3 modules, or 5 with a finder missing, plus size/16, at most 8.
            // Example: size 25 with all finders gives about 4.56.
            float win = Math.min(8f, (miss >= 0 ? 5f : 3f) + dim / 16f);
            if (findAlign(ex, ey, 0, 0, win)) {
                // The alignment point weighs 6, more than any finder anchor.
                addPt(ex, ey, apX, apY, 6f);
                if (!H.fit(psx, psy, pdx, pdy, pw, np)) return fail("hfit2");
                aligned = true;
            }
        } else if (nAc >= 3) {
            // Larger versions get a calibration mesh.
            buildMesh(dim, ac);
        }

        Result r = sampleAndDecode(layout, false);

        // 1 when all three finders are quads and both timing counts match this size.
        int nv = (miss < 0 && qTL && qTR && qBL && tN[0] + 13 == dim && tN[1] + 13 == dim) ? 1 : 0;
        boolean gridDone = false;
        if (r == null && costly) {
            float ba = fpScore;
            // Grid refinement needs a good score with weak timing or blur, or a strong geometry
            // with a fair score, and fewer than 6 refinements this frame.
            if (((ba >= 0.66f && (tmWeak0 || blurry)) || (nv != 0 && ba >= 0.55f))
                    && nGrid < 6 && !ctx.expired() && ++nGrid > 0 && timedGrid(dim)) {
                // Keeps the better of the scores before and after refinement.
                ba = fpScore; r = sampleAndDecode(layout, true); gridOn = false; fpScore = Math.max(fpScore, ba);
                gridDone = true;
            }
        }
        // Otherwise one retry with the retry flag, which allows PSF restoration.
        if (!gridDone && r == null && costly && !psfRan && !ctx.expired()) {
            r = sampleAndDecode(layout, true);
        }
        // Retry without the alignment point when a near miss may be due to it.
        if (r == null && aligned && costly && fpScore < 0.90f && fpScore >= 0.60f && !ctx.expired()) {
            np = base;
            if (H.fit(psx, psy, pdx, pdy, pw, np)) r = sampleAndDecode(layout, false);
        }
        return r;
    }

    /**
     * For finders not found as quads, derive their corners from the global fit and fit their
     * local homographies.
     */
    private boolean weakLocals(int dim) {
        // Nothing to rebuild when a finder is missing (handled in decodeDim) or all three are
        // quads.
        if (miss >= 0 || (qTL && qTR && qBL)) return true;
        for (int f = 0; f < 3; f++) {
            if (f == 0 ? qTL : f == 1 ? qTR : qBL) continue;
            float[] c = f == 0 ? cTL : f == 1 ? cTR : cBL;
            float ox = f == 1 ? dim - 7 : 0, oy = f == 2 ? dim - 7 : 0;
            for (int k = 0; k < 4; k++) {
                float gx = ox + (k == 1 || k == 2 ? 7 : 0), gy = oy + (k >= 2 ? 7 : 0);
                c[2 * k] = H.mapX(gx, gy); c[2 * k + 1] = H.mapY(gx, gy);
            }
            if (!local(f == 0 ? hTL : f == 1 ? hTR : hBL, c)) return false;
        }
        return true;
    }

    private Result fail(String why) {
        if (debug) System.err.println("  fail: " + why);
        return null;
    }

    /** Smaller of the two image-space module steps at the symbol center. */
    private float moduleSize(int dim) {
        float c = dim * 0.5f;
        // map leaves its result in mapU and mapV.
        map(c, c); float ux = mapU, uy = mapV;
        map(c + 1, c); float sx = (float) Math.sqrt((mapU - ux) * (mapU - ux) + (mapV - uy) * (mapV - uy));
        map(c, c + 1); float sy = (float) Math.sqrt((mapU - ux) * (mapU - ux) + (mapV - uy) * (mapV - uy));
        return Math.min(sx, sy);
    }

    private float gray(float x, float y) {
        float v = FrameContext.sample(im, x, y);
        // Inverted polarity flips every read so dark is always low.
        return inv ? 255 - v : v;
    }

    /**
     * Set by levels when the inner finder ring is not much lighter than the separator.
     */
    private boolean blurry;

    /** Symbol-local dark/light levels from the rendered finder modules. */
    private boolean levels() {
        float dark = 0, light = 0, inner = 0, near = 0; int n = 0;
        for (int f = 0; f < 3; f++) {
            if (f == miss) continue;
            Homography H = f == 0 ? hTL : f == 1 ? hTR : hBL;
            // finder center (dark) vs first white ring (light), at module centers
            n++;
            dark += gray(H.mapX(3.5, 3.5), H.mapY(3.5, 3.5));
            float in = (gray(H.mapX(1.5, 3.5), H.mapY(1.5, 3.5)) +
                        gray(H.mapX(5.5, 3.5), H.mapY(5.5, 3.5)) +
                        gray(H.mapX(3.5, 1.5), H.mapY(3.5, 1.5)) +
                        gray(H.mapX(3.5, 5.5), H.mapY(3.5, 5.5))) * 0.25f;
            // light separator just outside the finder; the brighter of it and the inner ring counts
            double cx = f == 1 ? 8.2 : -1.2, cy = f == 2 ? 8.2 : -1.2;
            float light2 = (gray(H.mapX(cx, 3.5), H.mapY(cx, 3.5)) +
                            gray(H.mapX(3.5, cy), H.mapY(3.5, cy))) * 0.5f;
            light += Math.max(in, light2);
            inner += in;
            near  += light2;
        }
        lvB = dark / n;
        lvW = light / n;
        // Blurry when the inner ring's contrast is under 75% of the separator's.
        blurry = inner / n - lvB < 0.75f * (near / n - lvB);
        // Needs at least 5 gray levels between dark and light.
        return lvW - lvB >= 5;
    }

    /**
     * Read both 18-bit version blocks and return the nearest version within 3 bit errors, else 0.
     */
    private int readVersion(int dim) {
        // Threshold halfway between the finder levels.
        float thr = 0.5f * (lvB + lvW);
        int bitsA = 0, bitsB = 0;
        // Bits are read from the highest index down, so bit 17 ends up most significant.
        for (int k = 17; k >= 0; k--) {
            int a = k / 3, b = k % 3;
            // top-right block: a = 0..5 down, b = 0..2 right
            float v1 = gray(H.mapX(dim - 11 + b + 0.5, a + 0.5),
                            H.mapY(dim - 11 + b + 0.5, a + 0.5));
            bitsA = (bitsA << 1) | (v1 < thr ? 1 : 0);
            // bottom-left block: a = 0..5 right, b = 0..2 down
            float v2 = gray(H.mapX(a + 0.5, dim - 11 + b + 0.5),
                            H.mapY(a + 0.5, dim - 11 + b + 0.5));
            bitsB = (bitsB << 1) | (v2 < thr ? 1 : 0);
        }
        // bd starts at 4, so only versions within 3 bit errors of either copy are accepted.
        int best = 0, bd = 4;
        for (int v = 7; v <= 40; v++) {
            int d = Math.min(Integer.bitCount(QrSpec.VERSION[v] ^ bitsA),
                             Integer.bitCount(QrSpec.VERSION[v] ^ bitsB));
            if (d < bd) { bd = d; best = v; }
        }
        return best;
    }

    /** accumulated time spent in refineGrid, when profiling is on. */
    static long stTg;

    /** best alignment score found by findAlign, normalised by the black/white contrast. */
    private float apScore;
    /** image position of the best alignment match. */
    private float apX, apY;
    /** when set, map applies the sampling-grid correction before the homography. */
    private boolean gridOn;
    /** black and white levels used for contrast weighting. */
    private float lvB;
    private float lvW;
    /** output of map. */
    private float mapU, mapV;
    /** module coordinates of the mesh lines. */
    private int[] meshA;
    /** which finder (0=TL,1=TR,2=BL) is missing, -1 = none. */
    private int miss = -1;

    /**
     * Measured alignment centres per mesh node, indexed gy * nc + gx.
     */
    private final float[] nodeX = new float[64];  // measured position
    private final float[] nodeY = new float[64];
    private final boolean[] nodeOk = new boolean[64];

    /** per-module mesh cell index and fraction, filled by buildMesh. */
    private final int[] cellI = new int[177];
    /**
     * Fraction of each module within its mesh cell, clamped to 0..1.
     */
    private final float[] cellF = new float[177];

    /** sampling-grid correction arrays. */
    private final float[] gDu = new float[8100];
    /**
     * Sized for up to 90 x 90 grid nodes, one per two modules.
     */
    private final float[] gDv = new float[8100];

    // scratch for findAlign: sampled region and candidate scores
    private final float[] apG = new float[1681];
    /**
     * apG holds up to 41 x 41 samples and apS up to 33 x 33 scores, since R is at most 16.
     */
    private final float[] apS = new float[1089];

    /**
     * Searches for an alignment pattern near module (mxE, myE) shifted by (scx, scy) image px,
     * within about expectPx modules; stores the refined centre in apX/apY and the score in
     * apScore; false when the score is below 0.2.
     */
    private boolean findAlign(float mxE, float myE, float scx, float scy,
                              float expectPx) {
        Homography hm = H;
        float cx = hm.mapX(mxE, myE), cy = hm.mapY(mxE, myE);
        // local Jacobian, scaled to half a module per sample step
        float dux = (hm.mapX(mxE + 1, myE) - hm.mapX(mxE - 1, myE)) * 0.25f;
        float duy = (hm.mapY(mxE + 1, myE) - hm.mapY(mxE - 1, myE)) * 0.25f;
        float dvx = (hm.mapX(mxE, myE + 1) - hm.mapX(mxE, myE - 1)) * 0.25f;
        float dvy = (hm.mapY(mxE, myE + 1) - hm.mapY(mxE, myE - 1)) * 0.25f;

        // supersample the rectified region around the prediction.
        cx += scx;
        cy += scy;
        // Search radius in half-module steps. Example: expectPx 4 gives R = 8, four modules each
        // way.
        int R = Math.min(16, (int) (expectPx * 2 + 0.5f));
        int S = R + 4; // room for the ring offsets of up to 4 samples
        int AD = 2 * S + 1;
        for (int dv = -S; dv <= S; dv++) {
            for (int du = -S; du <= S; du++) {
                float ix = cx + du * dux + dv * dvx;
                float iy = cy + du * duy + dv * dvy;
                apG[(dv + S) * AD + (du + S)] = gray(ix, iy);
            }
        }
        // score every candidate centre: bright inner ring against dark centre and dark outer ring,
        // penalised by the distance from the prediction.
        int cs = 2 * R + 1;
        float best = -1e9f; int bx = 0, by = 0;
        for (int py = 0; py < cs; py++) for (int px = 0; px < cs; px++) {
            int csx = S + (px - R), csy = S + (py - R);
            float ring = 0, outer = 0;
            // Samples every two half-module steps, one per module: ring 1 is the light ring, ring
            // 2 the dark outer ring.
            for (int j = -2; j <= 2; j++) for (int i = -2; i <= 2; i++) {
                float v = apG[(csy+2*j)*AD + (csx+2*i)];
                int ring2 = Math.max(Math.abs(i), Math.abs(j));
                if (ring2== 1) ring += v;
                else if (ring2== 2) outer += v;
            }
            // Light ring mean minus a weighted mean of the centre (weight 1) and the outer ring
            // (weight 2).
            float s = ring/8f - (apG[csy*AD+csx] + outer*2/16f) * 0.33333334f;
            int ddx = px - R, ddy = py - R;
            // Penalty of 1.5% of the contrast per module from the prediction.
            float prior = (float)Math.sqrt(ddx*ddx + ddy*ddy) * 0.5f;
            s -= (lvW - lvB) * 0.015f * prior;
            apS[py*cs + px] = s;
            if (s > best) { best = s; bx = px; by = py; }
        }
        // undo the distance penalty and normalise by contrast.
        float ox = bx - R, oy = by - R;
        float prior = (float)Math.sqrt(ox*ox + oy*oy) * 0.5f;
        float contrast = lvW - lvB;
        // The penalty is undone for the reported score, normalised by contrast.
        apScore = (best + contrast*0.015f*prior)/Math.max(1f, contrast);
        if (apScore < 0.2f) return false;

        // sub-sample refine in (bx,by) plane.
        float fx = ox, fy = oy;
        // Parabolic sub-step refinement; a negative denominator means a peak, and the shift is
        // limited to half a step.
        if (bx > 0 && bx < cs-1) {
            float l = apS[by*cs + bx-1], c = apS[by*cs+bx], r = apS[by*cs + bx+1];
            float den = l - 2*c + r;
            if (den < -1e-6f) fx += Math.max(-0.5f, Math.min(0.5f, (l - r)*0.5f/den));
        }
        if (by > 0 && by < cs-1) {
            float u = apS[(by-1)*cs + bx], c = apS[by*cs + bx], d = apS[(by+1)*cs + bx];
            float den = u - 2*c + d;
            if (den < -1e-6f) fy += Math.max(-0.5f, Math.min(0.5f, (u - d)*0.5f/den));
        }
        // Converts the refined offset back to image coordinates.
        apX = cx + dux*fx + dvx*fy;
        apY = cy + fx*duy + fy*dvy;
        return true;
    }

    /**
     * Calibration mesh: measure the alignment pattern at every mesh node,
     * refit the homography to them and keep the residuals for local correction.
     */
    private void buildMesh(int ssz, int[] c) {
        int nc = c.length;
        for (int i = 0; i < nc*nc; i++) nodeOk[i] = false;
        int found = 0;
        for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
            // Nodes at finder corners are skipped.
            if ((gx == 0 && gy == 0) || (gx == nc-1 && gy == 0)
                || (gx == 0 && gy == nc-1)) continue; // finder corners
            // Module centre of the node.
            float mhx = c[gx] + 0.5f, mhy = c[gy] + 0.5f;
            // predict from the residuals of already found neighbours: left, up, up-left, up-right.
            float spx = 0, spy = 0;
            int n = 0;
            // Neighbours left, up, up-left and up-right, found earlier in raster order.
            for (int k = 0; k < 4; k++) {
                int ex = gx + (k == 0 || k == 2 ? -1 : (k == 1 ? 0 : 1));
                int ey = gy + (k == 0 ? 0 : -1);
                if (ex < 0 || ey < 0 || ex >= nc) continue;
                if (nodeOk[ey*nc + ex]) {
                    spx += resX[ey*nc + ex];
                    spy += resY[ey*nc + ex]; n++;
                }
            }

            if (n > 0) { spx /= n; spy /= n; }
            // Predicted nodes search 2.5 modules instead of 4.
            float expect = (n > 0) ? 2.5f : 4f; // predicted nodes get a narrower search
            if (findAlign(mhx, mhy, spx, spy, expect)) {
                nodeOk[gy*nc + gx] = true;
                nodeX[gy*nc + gx] = apX; nodeY[gy*nc + gx] = apY;
                // Residual against the current homography.
                resX[gy*nc + gx] = apX - H.mapX(mhx, mhy);
                resY[gy*nc + gx] = apY - H.mapY(mhx, mhy);
                found++;
            }
        }
        if (found == 0) return;
        // add the mesh points to the homography fit, then drop nodes that
        // disagree with the refit and fit once more.
        int np0 = np;
        float modPx = moduleSize(ssz);
        for (int pass = 0; pass < 2; pass++) {
            np = np0;
            for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++)
            if (nodeOk[gy*nc+gx])
                addPt(c[gx]+0.5f, c[gy]+0.5f, nodeX[gy*nc+gx], nodeY[gy*nc+gx], 2.0f);
            if (!H.fit(psx, psy, pdx, pdy, pw, np)) return;
            if (pass == 1) break;
            // reject nodes whose measurement still disagrees strongly with the refit.
            float tol = 1.2f * modPx;
            int dropped = 0;
            for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
                if (!nodeOk[gy*nc+gx]) continue;
                float ex = nodeX[gy*nc+gx] - H.mapX(c[gx]+0.5, c[gy]+0.5);
                float ey = nodeY[gy*nc+gx] - H.mapY(c[gx]+0.5, c[gy]+0.5);
                if (ex*ex + ey*ey > tol*tol) { nodeOk[gy*nc+gx] = false; dropped++; }
            }
            if (debug)
                System.err.printf("  mesh: found=%d dropped=%d tol=%.1fpx%n", found, dropped, tol);
            if (dropped == 0) break;
        }
        // add finder-corner anchors from the per-finder homographies.
        if (miss != 0) {
            float ax = hTL.mapX(6.5,6.5), ay = hTL.mapY(6.5,6.5);
            setNode(0, ax, ay);
        }
        if (miss != 1) {
            float ax = hTR.mapX(0.5, 6.5), ay = hTR.mapY(0.5, 6.5);
            setNode(nc-1, ax, ay);
        }
        if (miss != 2) {
            float ax = hBL.mapX(6.5, 0.5), ay = hBL.mapY(6.5, 0.5);
            setNode((nc-1)*nc, ax, ay);
        }
        // final residuals against the refitted homography.
        for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
            if (nodeOk[gy*nc+gx]) {
                resX[gy*nc+gx] = nodeX[gy*nc+gx] - H.mapX(c[gx]+0.5, c[gy]+0.5);
                resY[gy*nc+gx] = nodeY[gy*nc+gx] - H.mapY(c[gx]+0.5, c[gy]+0.5);
            }
        }
        if (dump) for (int gy = 0; gy < nc; gy++) {
            StringBuilder sb = new StringBuilder("   R ");
            for (int gx = 0; gx < nc; gx++) {
                if (nodeOk[gy*nc+gx])
                    sb.append(String.format("%+.1f/%+.1f ",
                        resX[gy*nc+gx]/modPx, resY[gy*nc+gx]/modPx));
                else sb.append("  --     ");
            }
            System.err.println(sb);
        }
        // fill missing nodes from the average of their found neighbours;
        // from the second pass on, filled nodes count as found.
        for (int pass = 0; pass < 3; pass++) {
            for (int gy = 0; gy < nc; gy++) for (int gx = 0; gx < nc; gx++) {
                if (nodeOk[gy*nc+gx]) continue;
                int cnt = 0; float sx = 0, sy = 0;
                for (int j = -1; j <= 1; j++) for (int i = -1; i <= 1; i++) {
                    int nx = gx + i, ny = gy + j;
                    if (nx < 0||ny < 0||nx >= nc||ny >= nc) continue;
                    if (nodeOk[ny*nc + nx]) {
                        sx += resX[ny*nc+nx]; sy += resY[ny*nc+nx]; cnt++;
                    }
                }
                if (cnt > 0) {
                    resX[gy*nc+gx] = sx/cnt; resY[gy*nc+gx] = sy/cnt;
                    // In the first pass filled nodes are not counted, so values come only from
                    // measured neighbours.
                    if (pass > 0) nodeOk[gy*nc+gx] = true;
                } else { resX[gy*nc+gx] = 0; resY[gy*nc+gx] = 0; }
            }
        }
        // the mesh is live; cache cell index and fraction per module.
        meshK = nc;
        this.meshA = c;
        // Example: mesh coordinates 6, 22, 38 put module 10 in cell 0 with fraction (10.5 - 6.5) /
        // 16 = 0.25.
        for (int i = 0, gi = 0; i < ssz; i++) {
            float v = i + 0.5f;
            while (gi < nc - 2 && v >= c[gi+1] + 0.5f) gi++;
            cellI[i] = gi;
            float t = (v - (c[gi] + 0.5f)) / (c[gi+1] - c[gi]);
            cellF[i] = t < 0 ? 0 : (t > 1 ? 1 : t);
        }
    }

    private void setNode(int i, float x, float y) {
        nodeOk[i] = true; nodeX[i] = x; nodeY[i] = y;
    }

    /**
     * module coords -> image coords, stored in mapU/mapV: optional sampling-grid
     * correction, then the homography, then the bilinear mesh residual.
     */
    private void map(float mx, float my) {
        if (gridOn) {
            // bilinear correction from the grid, with control points every 2 modules from 1
            int n = gN;
            // Grid control points lie at modules 1, 3, 5 and so on.
            float gx = (mx - 1f)/2, gy = (my - 1f)/2;
            int cx0 = (int)Math.floor(gx), cy0 = (int)Math.floor(gy);
            // Cells are clamped so edge modules extrapolate from the border cell.
            cx0 = cx0 < 0 ? 0 : (cx0 > n-2 ? n-2 : cx0);
            cy0 = cy0 < 0 ? 0 : (cy0 > n-2 ? n-2 : cy0);
            float t = gx - cx0, s = gy - cy0;
            t = t < 0 ? 0 : (t > 1 ? 1 : t); s = s < 0 ? 0 : (s > 1 ? 1 : s);

            int b = cy0*n + cx0;
            float ru = gDu[b], su = gDu[b+1], sru = gDu[n+b], sau = gDu[n+b+1];
            float ulin = (ru + t*(su-ru)) + s*((sru + t*(sau-sru)) - (ru + t*(su-ru)));
            float rv = gDv[b], sv = gDv[b+1], srv = gDv[n+b], sav = gDv[n+b+1];
            float vlin = (rv + t*(sv-rv)) + s*((srv + t*(sav-srv)) - (rv + t*(sv-rv)));
            mx += ulin; my += vlin;
        }
        double w = H.g*mx + H.h*my + H.i;
        float u = (float)((H.a*mx + H.b*my + H.c)/w);
        float v = (float)((H.d*mx + H.e*my + H.f)/w);
        if (meshK > 0) {
            // Finds the mesh cell of the point on each axis.
            int k0 = 0; while (k0 < meshK-2 && mx >= meshA[k0+1] + 0.5f) k0++;
            int l0 = 0; while (l0 < meshK-2 && my >= meshA[l0+1] + 0.5f) l0++;
            float t = (mx - (meshA[k0] + 0.5f)) / (meshA[k0+1] - meshA[k0]);
            float s = (my - (meshA[l0] + 0.5f)) / (meshA[l0+1] - meshA[l0]);
            t = t < 0 ? 0 : (t > 1 ? 1 : t); s = s < 0 ? 0 : (s > 1 ? 1 : s);
            // bilinear blend of the mesh residuals.
            int b = l0*meshK + k0;
            float tu = (resX[b] + t*(resX[b+1]-resX[b]))
                     + s*((resX[meshK+b] + t*(resX[meshK+b+1]-resX[meshK+b]))
                       - (resX[b] + t*(resX[b+1]-resX[b])));
            float tv = (resY[b] + t*(resY[b+1]-resY[b]))
                     + s*((resY[meshK+b] + t*(resY[meshK+b+1]-resY[meshK+b]))
                       - (resY[b] + t*(resY[b+1]-resY[b])));
            u += tu; v += tv;
        }
        mapU = u; mapV = v;
    }

    /** refineGrid, with its time added to stTg when profiling. */
    private boolean timedGrid(int dim) {
        long t0 = System.nanoTime();
        boolean moved = refineGrid(dim);
        if (FrameContext.PROF) stTg += System.nanoTime() - t0;
        return moved;
    }

    /**
     * Prints attempts and failures to stderr.
     */
    static boolean debug = false;
    /**
     * Prints mesh residuals, grid offsets and module grids to stderr.
     */
    static boolean dump = false;

    /** Residual offsets on a meshK×meshK mesh whose knots lie at modules meshA, interpolated bilinearly. */
    private final float[] resX = new float[8*8], resY = new float[8*8]; private int meshK;

    static int stGrid; // refineGrid call count (profiling)
    private float gcoh, gdx, gdy; // measurePhase results: coherence and offsets (ideal module units)
    /** Phase basis tables indexed by quantized scale, and Gaussian window weights. */
    private static final float[][] PH_C, PH_S;
    private static final float[] GW;
    static {
        PH_C = new float[64][16];
        PH_S = new float[64][16];
        GW = new float[17];
        // Bin i holds the edge between samples i-8 and i-7, (i-7.5)/4 modules from the centre;
        // row q is the scale 0.5 + q*1.5/63 in cycles per module.
        for (int q = 0; q < 64; q++)
            for (int i = 0; i < 16; i++) {
                // Example: q = 21 is one cycle per module, so bins four samples apart differ by a
                // full turn.
                double a = 2 * Math.PI * (0.5 + q * 1.5 / 63) * (i - 7.5) / 4;
                PH_C[q][i] = (float) Math.cos(a);
                PH_S[q][i] = (float) Math.sin(a);
            }
        // sigma of 4 samples, one module
        for (int i = 0; i < 17; i++) GW[i] = (float) Math.exp(-(i - 8) * (i - 8) / 32.0);
    }
    private float smpR, smpTap, smpMs; private boolean smpBox; // adaptive sampler, prepared per symbol
    private int roiX, roiY, roiW, roiH; private boolean roiOk; // last integral ROI, reused while the symbol box stays inside it
    /**
     * Mesh cell and fraction per raster row and column for refineGrid.
     */
    private int[] gCi = {}; private float[] gCf = {};

    // Reused buffers for refineGrid (avoid per-call allocations).
    private int gN, gRS; private float scale, offX, offY;
    /**
     * Node states: 0 unseen, 1 queued, 2 coherent, 3 measured but weak.
     */
    private final byte[] gSt = new byte[90*90];
    /**
     * Quarter-module raster of the symbol, rs x rs samples.
     */
    private float[] gR = new float[0];
    private final float[] gColS = new float[16], gRowS = new float[16];
    private final int[] gHead = new int[16]; // priority buckets: ⌊coh·2·16⌋ clamped to 0..15; finders are seeded at 15
    /**
     * Links between queued nodes in each bucket.
     */
    private final int[] gNext = new int[90*90];
    /**
     * Smoothing-pass output, copied back afterwards.
     */
    private final float[] gT1 = new float[90*90], gT2 = new float[90*90];

    /**
     * Measures the grid phase at nodes every two modules, growing from seed nodes with the most
     * coherent first; stores offsets in gDu/gDv for map and returns false when under half the
     * nodes are coherent.
     */
    private boolean refineGrid(int N) {
        gridOn=false;
        if (FrameContext.PROF) stGrid++;
        // Example: size 25 gives 13 nodes per side.
        int n=(N+1)/2; gN=n;
        float ms=moduleSize(N)*scale;
        // pick a pyramid level so that a module spans at most ~8 px
        int lv; for (lv=0; lv<2 && ms/(1<<lv)>8f; lv++) {}
        LumaImage img=ctx.level(lv);
        float ls=1<<lv, sc=scale/ls, ox=offX/ls, oy=offY/ls;
        // raster of quarter-module samples covering the symbol plus one module margin
        int rs=(N+2)*4+1; gRS=rs;
        if (gR.length<rs*rs) gR=new float[rs*rs];
        int K=meshK;
        if (K>0) {
            if (gCi.length<rs) { gCi=new int[rs]; gCf=new float[rs]; }
            int c=0;
            for (int j=0; j<rs; j++) {
                // Raster index j is module coordinate j / 4 - 1.
                float m=j*0.25f-1f;
                while (c<K-2 && m>=meshA[c+1]+0.5f) c++;
                float t=(m-(meshA[c]+0.5f))/(meshA[c+1]-meshA[c]);
                gCi[j]=c;
                gCf[j]=t<0f?0f:t>1f?1f:t;
            }
        }
        for (int r=0; r<rs; r++) {
            double v=r*0.25-1.0;
            // Evaluates the homography incrementally from module -1, stepping a quarter module per
            // column.
            double nx=H.b*v+H.c-H.a, ny=H.e*v+H.f-H.d, nw=H.h*v+H.i-H.g;
            double sx=H.a*0.25, sy=H.d*0.25, sw=H.g*0.25;
            int ri=K>0?gCi[r]:0; float rf=K>0?gCf[r]:0f;
            for (int c=0; c<rs; c++, nx+=sx, ny+=sy, nw+=sw) {
                double iw=1.0/nw;
                float u=(float)(nx*iw), w=(float)(ny*iw);
                if (K>0) {
                    int k=ri*K+gCi[c]; float cf=gCf[c];
                    float x0=resX[k]+(resX[k+1]-resX[k])*cf, x1=resX[k+K]+(resX[k+K+1]-resX[k+K])*cf;
                    u+=x0+(x1-x0)*rf;
                    float y0=resY[k]+(resY[k+1]-resY[k])*cf, y1=resY[k+K]+cf*(resY[k+K+1]-resY[k+K]);
                    w+=y0+(y1-y0)*rf;
                }
                gR[r*rs+c]=FrameContext.sample(img,u*sc+ox,w*sc+oy);
            }
        }
        int nn=n*n;
        for (int k=0; k<nn; k++) { gSt[k]=0; gDv[k]=0f; gDu[k]=0f; gNext[k]=-1; }
        for (int k=0; k<16; k++) gHead[k]=-1;
        // seed the grid at the finder centres
        for (int f=0; f<3; f++) if (f!=miss) {
            int x=f==1?n-2:1, y=f==2?n-2:1, k=y*n+x;
            gSt[k]=1; gNext[k]=gHead[15]; gHead[15]=k;
        }
        int nodes=0, coherent=0;
        // best-first growth: always expand from the most coherent bucket
        while (true) {
            // Highest non-empty bucket first.
            int b; for (b=15; b>=0 && gHead[b]<0; b--) {}
            if (b<0) break;
            int k=gHead[b]; gHead[b]=gNext[k];
            int x=k%n, y=k/n;
            float su=1f, sv=1f, wsum=0f, au=0f, av=0f;
            for (int d=0; d<4; d++) {
                int dx=d==0?-1:d==1?1:0, dy=d==2?-1:d==3?1:0;
                int nx=x+dx, ny=y+dy;
                if (nx<0 || ny<0 || nx>=n || ny>=n) continue;
                int j=ny*n+nx; byte st=gSt[j];
                if (st<2) continue;
                // Coherent neighbours weigh 1, weak ones 0.3.
                float wt=st==2?1f:0.3f;
                float du=gDu[j], dv=gDv[j];
                int fx=nx+dx, fy=ny+dy;
                if (fx>=0 && fy>=0 && fx<n && fy<n) {
                    int jj=fy*n+fx;
                    // With two coherent nodes in line, the offset is extrapolated by 0.8 and the
                    // local scale taken from its gradient, clamped to 0.55..1.8.
                    if (gSt[jj]==2 && st==2) {
                        // extrapolate along the neighbour pair and derive a local scale
                        float gu=du-gDu[jj], gv=dv-gDv[jj];
                        du+=gu*0.8f; dv+=0.8f*gv;
                        if (d<2) { if (d!=0) gu=-gu; su=1f/Math.max(0.55f,Math.min(1.8f,gu/2f+1f)); }
                        else { if (d!=2) gv=-gv; sv=1f/Math.max(0.55f,Math.min(1.8f,gv/2f+1f)); }
                    }
                }
                au+=du*wt; av+=dv*wt; wsum+=wt;
            }
            if (wsum>0f) { au/=wsum; av/=wsum; }
            // Node (x, y) lies at module (2x + 1, 2y + 1).
            measurePhase(x*2+1f, y*2+1f, au, av, su, sv);
            nodes++;
            float coh=gcoh;
            // Coherence of at least 0.12 accepts the measured offset; otherwise the neighbour
            // average is kept.
            if (coh>=0.12f) { gDu[k]=gdx; gDv[k]=gdy; coherent++; gSt[k]=2; }
            else { gDu[k]=au; gDv[k]=av; gSt[k]=3; }
            // Coherence 0.47 or more reaches the top bucket.
            int bucket=Math.max(0,Math.min(15,(int)(coh*2f*16f)));
            for (int d=0; d<4; d++) {
                int nx=x+(d==0?-1:d==1?1:0), ny=y+(d==2?-1:d==3?1:0);
                if (nx>=0 && ny>=0 && nx<n && ny<n) {
                    int j=ny*n+nx;
                    if (gSt[j]==0) { gSt[j]=1; gNext[j]=gHead[bucket]; gHead[bucket]=j; }
                }
            }
        }
        if (debug) System.err.printf("  grid: nodes=%d coherent=%d lv=%d%n", nodes, coherent, lv);
        // At least half the nodes must be coherent.
        if (coherent*2<nodes) return false;
        // one smoothing pass: blend each node with its neighbours, then re-measure
        for (int y=0; y<n; y++) for (int x=0; x<n; x++) {
            int k=y*n+x;
            float su=0f, sv=0f; int cnt=0;
            if (x>0) { su+=gDu[k-1]; sv+=gDv[k-1]; cnt++; }
            if (x<n-1) { su+=gDu[k+1]; sv+=gDv[k+1]; cnt++; }
            if (y>0) { su+=gDu[k-n]; sv+=gDv[k-n]; cnt++; }
            if (y<n-1) { su+=gDu[k+n]; sv+=gDv[k+n]; cnt++; }
            // Half own offset, half the mean of the neighbours.
            float mu=gDu[k]*0.5f+su*0.5f/cnt, mv=gDv[k]*0.5f+sv*0.5f/cnt;
            float gx=x>0 && x<n-1?(gDu[k+1]-gDu[k-1])/4f:0f, gy=y>0 && y<n-1?(gDv[k+n]-gDv[k-n])/4f:0f;
            measurePhase(x*2+1f, y*2+1f, mu, mv, 1f/Math.max(0.55f,Math.min(1.8f,gx+1f)),
                    1f/Math.max(0.55f,Math.min(1.8f,gy+1f)));
            if (gcoh>=0.12f) { gT1[k]=gdx; gT2[k]=gdy; } else { gT1[k]=mu; gT2[k]=mv; }
        }
        for (int k=0; k<nn; k++) { gDu[k]=gT1[k]; gDv[k]=gT2[k]; }
        if (dump) for (int y=0; y<n; y++) {
            StringBuilder sb=new StringBuilder("   D ");
            for (int x=0; x<n; x++) { int k=y*n+x; sb.append(String.format("%+.1f/%+.1f%s ", gDu[k], gDv[k], gSt[k]==2?"":"?")); }
            System.err.println(sb);
        }
        gridOn=true;
        return true;
    }

    // Estimates the grid phase around a node from gradient profiles of the sampled raster.
    private void measurePhase(float cx, float cy, float du, float dv, float su, float sv) {
        int rs=gRS; float[] g=gR;
        // Nearest raster sample to the predicted node.
        int px=Math.round((cx+du+1f)*4f), py=Math.round((cy+dv+1f)*4f);
        float fx=px*0.25f-1f, fy=py*0.25f-1f;
        // Example: scale 1 gives row 21.
        int qx=Math.max(0,Math.min(63,Math.round((su-0.5f)*63f/1.5f)));
        int qy=Math.max(0,Math.min(63,Math.round((sv-0.5f)*63f/1.5f)));
        float[] cX=PH_C[qx], sX=PH_S[qx], cY=PH_C[qy], sY=PH_S[qy];
        for (int i=0; i<16; i++) { gColS[i]=0f; gRowS[i]=0f; }
        // Within a 17 x 17 window, gColS sums horizontal steps per column offset, gRowS vertical
        // steps per row offset, both Gaussian weighted.
        for (int dy=-8; dy<=8; dy++) {
            int y=py+dy;
            if (y<0 || y>=rs) continue;
            float wy=GW[dy+8];
            boolean down=dy<8 && y+1<rs;
            int row=y*rs; float acc=0f;
            for (int dx=-8; dx<=8; dx++) {
                int x=px+dx;
                if (x<0 || x>=rs) continue;
                float v=g[row+x];
                if (dx<8 && x+1<rs) gColS[dx+8]+=Math.abs(g[row+x+1]-v)*wy;
                if (down) acc+=Math.abs(g[row+rs+x]-v)*GW[dx+8];
            }
            if (down) gRowS[dy+8]=acc;
        }
        float cw=0f, cc=0f, cs=0f, rc=0f, rsn=0f, rw=0f;
        for (int i=0; i<16; i++) {
            float w=GW[i], a=gColS[i]*w;
            cc+=cX[i]*a; cs+=sX[i]*a; cw+=a;
            float b=gRowS[i]*w;
            rc+=cY[i]*b; rsn+=sY[i]*b; rw+=b;
        }
        // Strength of the one-cycle-per-module component relative to total edge weight, per axis.
        float ax=cw>1f?(float)Math.sqrt(cc*cc+cs*cs)/cw:0f;
        float ay=rw>1f?(float)Math.sqrt(rc*rc+rsn*rsn)/rw:0f;
        // Phase gives the edge offset in modules; subtracting the nearest integer keeps the
        // correction within half a module.
        float ex=fx-cx+(float)(Math.atan2(cs,cc)/(2*Math.PI))-du;
        float ey=fy-cy+(float)(Math.atan2(rsn,rc)/(2*Math.PI))-dv;
        float wx=ex-Math.round(ex), wy=ey-Math.round(ey);
        gdx=ax>0f?du+wx:du; gdy=ay>0f?dv+wy:dv;
        // Coherence is the weaker axis.
        gcoh=Math.min(ax,ay);
    }

    /**
     * Chooses how sampleModule averages: at 4 px per module or more, a box mean over an integral
     * ROI, radius 0.3 modules or 0.42 when noisy; below that, five taps or cubic.
     */
    private void prepareSampler(int N, int extra) {
        float ms=moduleSize(N)*scale;
        LumaImage img=ctx.image;
        smpBox=false;
        smpMs=ms; float sR=noisy?0.42f:0.3f;
        if (ms>=4f) {
            float minU=1e9f, maxU=-1e9f, minV=1e9f, maxV=-1e9f;
            for (int c=0;c<4;c++) {
                // Maps the symbol corners, widened by extra modules, to find its bounding box.
                map((c==1||c==2)?(N+extra):(-extra), (c>=2)?(N+extra):(-extra));
                minU=Math.min(minU,mapU); maxU=Math.max(maxU,mapU);
                minV=Math.min(minV,mapV); maxV=Math.max(maxV,mapV);
            }
            // Frame px box with a margin of 3 or 4 px.
            int mx=Math.max(0,(int)(minU*scale+offX)-3), my=Math.max(0,(int)(minV*scale+offY)-3);
            int Mx=Math.min(img.width,(int)(maxU*scale+offX)+4), My=Math.min(img.height,(int)(maxV*scale+offY)+4);
            // Symbol box still inside the last ROI → reuse its integral.
            if (roiOk && mx>=roiX && my>=roiY && Mx<=roiX+roiW && My<=roiY+roiH) { smpBox=true; smpR=sR*ms; smpTap=ms*0.22f; return; }
            // Build a new ROI with a margin, unless the box is tiny or too large.
            if (Mx-mx>8 && My-my>8 && (long)(Mx-mx)*(My-my)<5000000L) {
                int ex=(Mx-mx)/8+4, ey=(My-my)/8+4;
                roiX=Math.max(0,mx-ex); roiY=Math.max(0,my-ey);
                roiW=Math.min(img.width,Mx+ex)-roiX; roiH=Math.min(img.height,My+ey)-roiY;
                // Grows with 25% slack.
                int need=(roiW+1)*(roiH+1); if (roi.length<need) roi=new int[need+(need>>2)];
                FrameContext.integralOf(img,roiX,roiY,roiW,roiH,roi);
                roiOk=true; smpBox=true;
            }
        }
        smpR=sR*ms; smpTap=ms*0.22f;
    }

    // Integral image of the current ROI.
    private int[] roi=new int[0];

    private float sampleModule(float mx, float my) {
        LumaImage img=ctx.image; float gray;
        if (smpBox) {
            float r=smpR; int s=roiW+1;
            // Box edges around the point, relative to the ROI, clamped to at least one pixel.
            int x0=(int)Math.floor(mx-r+0.5f)-roiX,x1=(int)Math.floor(mx+r+0.5f)-roiX,y0=(int)Math.floor(my-r+0.5f)-roiY,y1=(int)Math.floor(my+r+0.5f)-roiY;
            if(x0<0)x0=0;else if(x0>roiW-1)x0=roiW-1; if(y0<0)y0=0;else if(y0>roiH-1)y0=roiH-1;
            if(x1<=x0)x1=x0+1;else if(x1>roiW)x1=roiW; if(y1<=y0)y1=y0+1;else if(y1>roiH)y1=roiH;
            gray=(float)(roi[y1*s+x1]-roi[y0*s+x1]-roi[y1*s+x0]+roi[y0*s+x0])/((x1-x0)*(y1-y0));
        } else if (smpMs>=2.5f) {
            // Centre weighs double; six weights in all.
            float d=smpTap; gray=(2*FrameContext.sample(img,mx,my)
                +FrameContext.sample(img,mx-d,my-d)+FrameContext.sample(img,mx+d,my-d)
                +FrameContext.sample(img,mx-d,my+d)+FrameContext.sample(img,mx+d,my+d))*0.16666667f;
        } else gray=FrameContext.sampleCubic(img,mx,my);
        return inv?255-gray:gray;
    }

    // Sampled grid (levels scaled by 16, 0..4080) and out-of-image flags.
    private final int[] G = new int[31329];
    /**
     * Allocated when live tracks need out-of-image flags.
     */
    private byte[] gOut = new byte[0];

    // Module decisions: bit (1 = dark) and per-bit confidence 0..255.
    private final byte[] bit = new byte[31329];
    private final byte[] conf = new byte[31329];

    // Point-spread-function estimation and restoration buffers.
    private final float[] pg = new float[32761];
    /**
     * Residual between normalised samples and the blurred module values.
     */
    private final float[] pr = new float[32761];
    /**
     * Restored module values, 0 dark to 1 light, on the padded field.
     */
    private final float[] px = new float[32761];
    /**
     * Rounded copy of px for the second kernel fit.
     */
    private final float[] pq = new float[32761];
    /**
     * Cells held fixed: the margin and known function patterns.
     */
    private final boolean[] pknown = new boolean[32761];
    /**
     * Current 5 x 5 blur kernel.
     */
    private final float[] pk = new float[25];

    // Scratch for samples taken outside the grid.
    private final float[] ptmp = new float[728];

    // Field positions used for the kernel fit.
    private final int[] peq = new int[32761];

    /**
     * Trial kernel during the fit.
     */
    private final float[] pkTry = new float[25];

    // Nonzero-tap list of the current kernel (<=25), built by relax.
    private final int[] tapOff = new int[25];
    private final int[] tapDx = new int[25];
    private final int[] tapDy = new int[25];
    private final float[] tapW = new float[25];
    /**
     * Residual, gain and offset of the chosen kernel fit.
     */
    private float kErr;
    private float kGain;
    private float kOff;
    // Fitted optics parameters (diagnostic).
    private float kS1;
    private float kS2;
    private float kTh;

    /**
     * Samples every module centre of a dim x dim grid into G as gray times 16, through the
     * homography with mesh or phase-grid corrections, and flags centres outside the image when
     * tracks are live.
     */
    private void sampleGrid(int dim) {
        prepareSampler(dim, 0);
        final int k = meshK;
        if (gOut.length < 31329 && liveTracks()) gOut = new byte[31329];
        for (int y = 0; y < dim; y++) {
            final float py = y + 0.5f;
            for (int x = 0; x < dim; x++) {
                final float px = x + 0.5f;
                // Projective map image <- module-unit space.
                float sx = (float) ((H.a * px + H.b * py + H.c)
                        / (H.g * px + H.h * py + H.i));
                float sy = (float) ((H.d * px + H.e * py + H.f)
                        / (H.g * px + H.h * py + H.i));
                // Bilinear mesh residual as in map.
                if (k > 0) {
                    final int co = cellI[y] * k + cellI[x];
                    final float fx = cellF[x];
                    final float fy = cellF[y];
                    // Bilinear interpolation of the four neighbouring mesh residuals.
                    final float ox = resX[co] + (resX[co + 1] - resX[co]) * fx;
                    final float ox2 = resX[co + k] + (resX[co + k + 1] - resX[co + k]) * fx;
                    sx += ox + (ox2 - ox) * fy;
                    final float oy = resY[co] + (resY[co + 1] - resY[co]) * fx;
                    final float oy2 = resY[co + k] + (resY[co + k + 1] - resY[co + k]) * fx;
                    sy += oy + (oy2 - oy) * fy;
                }
                // With the phase grid on, map replaces the position since it applies the grid,
                // homography and mesh together.
                if (gridOn) {
                    map(px, py);
                    sx = mapU;
                    sy = mapV;
                }
                // Plane to frame coordinates.
                sx = sx * scale + offX;
                sy = sy * scale + offY;
                boolean out = false;
                if (liveTracks()) {
                    // Flags module centres that fall outside the image.
                    out = sx < 0 || sy < 0 || sx > ctx.image.width - 1 || sy > ctx.image.height - 1;
                    gOut[y * dim + x] = (byte) (out ? 1 : 0);
                }
                // Example: gray 127.4 becomes 2038; the result is clamped to 0..4080.
                final int v = (int) (sampleModule(sx, sy) * 16f);
                G[y * dim + x] = v < 0 ? 0 : v > 255 * 16 ? 255 * 16 : v;
            }
        }
    }

    // Margin of the padded restoration field, in modules (the kernel radius).
    private static final int PSF_RAD = 2;
    /**
     * Kernel taps below this are dropped in relax.
     */
    private static final float NEAR_ZERO = 0.003f;

    // Loads the padded sample field, normalises it between the finder-centre level
    // and the level around the grid, anchors known modules and fits the blur kernel.
    private boolean psfPrepare(QrSpec.Layout layout) {
        final int dim = layout.dim;
        // Field width: the grid plus two modules each side.
        final int W = dim + 2 * PSF_RAD;
        // Sample the grid plus its margin; margin samples away from the grid edge
        // are collected for the surrounding level.
        int ns = 0;
        for (int gy = 0; gy < W; gy++) {
            for (int gx = 0; gx < W; gx++) {
                final int mx = gx - PSF_RAD;
                final int my = gy - PSF_RAD;
                float v;
                if (mx >= 0 && my >= 0 && mx < dim && my < dim) {
                    // Grid modules reuse G, divided back to gray.
                    v = G[my * dim + mx] * (1f / 16f);
                } else {
                    map(mx + 0.5f, my + 0.5f);
                    final float fx = mapU * scale + offX;
                    final float fy = mapV * scale + offY;
                    v = sampleModule(fx, fy);
                    // Field-only samples feed the range estimator.
                    if (ns < ptmp.length && (mx < -1 || my < -1 || mx > dim || my > dim)) ptmp[ns++] = v;
                }
                pg[gy * W + gx] = v;
            }
        }
        java.util.Arrays.sort(ptmp, 0, ns);
        // Light level is the median of those samples.
        final float light = ptmp[ns / 2];
        float hiSum = 0f;
        int nHi = 0;
        // Dark level from module (3,3) of each present finder.
        if (miss != 0) {
            hiSum += G[3 * dim + 3];
            nHi++;
        }
        if (miss != 1) {
            hiSum += G[3 * dim + dim - 4];
            nHi++;
        }
        if (miss != 2) {
            hiSum += G[(dim - 4) * dim + 3];
            nHi++;
        }
        final float dark = hiSum / (nHi * 16f);
        float range = light - dark;
        // A range under 10 gray levels fails.
        if (range < 10f) return false;
        final float inv = 1f / range;
        for (int i = 0; i < W * W; i++) pg[i] = (pg[i] - dark) * inv;
        for (int gy = 0; gy < W; gy++) {
            for (int gx = 0; gx < W; gx++) {
                final int mx = gx - PSF_RAD, my = gy - PSF_RAD;
                final int pi = gy * W + gx;
                final boolean real = mx >= 0 && my >= 0 && mx < dim && my < dim;
                px[pi] = 1f;
                // Margin cells start known and light; grid cells start unknown.
                pknown[pi] = !real;
            }
        }
        // Anchor function-pattern modules to their known values, except those in
        // the corner of the missing finder.
        final int[] fpIdx = layout.fpIdx;
        final boolean[] fpDark = layout.fpDark;
        for (int q = 0; q < fpIdx.length; q++) {
            final int idx = fpIdx[q];
            final int mx = idx % dim, my = idx / dim;
            // Skips the 9 x 9 corner of a missing finder.
            final boolean maskQ = miss < 0 || (miss == 0 ? mx >= 9 || my >= 9
                    : miss == 1 ? mx < dim - 9 || my >= 9 : mx >= 9 || my < dim - 9);
            if (maskQ) {
                final int pi = (my + PSF_RAD) * W + mx + PSF_RAD;
                px[pi] = fpDark[q] ? 0f : 1f;
                pknown[pi] = true;
            }
        }
        // Fit positions: the 6x6 cores of the finders that are present.
        int n = 0;
        for (int rs = 0; rs < 3; rs++) {
            if (rs == miss) continue;
            final int cx0 = rs == 1 ? dim - 6 : 0;
            final int cy0 = rs == 2 ? dim - 6 : 0;
            // Fit positions are the 6 x 6 core of each present finder.
            for (int ry = cy0; ry < cy0 + 6; ry++)
                for (int rx = cx0; rx < cx0 + 6; rx++) peq[n++] = (ry + PSF_RAD) * W + rx + PSF_RAD;
        }
        if (!fitKernel(W, n, px)) return false;
        if (debug)
            System.err.printf("  psf: s1=%.2f s2=%.2f th=%.0f gain=%.2f off=%.2f err=%.4f%n", kS1, kS2,
                    Math.toDegrees(kTh), kGain, kOff, kErr);
        return true;
    }

    // Estimates the blur kernel and restores the module values.
    private boolean psfRefine(QrSpec.Layout layout) {
        if (!psfPrepare(layout)) return false;
        psfSolve(layout);
        return true;
    }

    // Starts the unknown cells from the normalised samples clamped to [0,1],
    // then deconvolves and exports the module decisions.
    private void psfSolve(QrSpec.Layout layout) {
        // Unknown cells start from their samples clamped to 0..1; then 40 relaxation sweeps.
        final int dim = layout.dim, W = dim + 2 * PSF_RAD;
        for (int i = 0; i < W * W; i++) {
            if (pknown[i]) continue;
            final float v = pg[i];
            px[i] = v < 0f ? 0f : v > 1f ? 1f : v;
        }
        relax(W, 40);
        psfExport(dim, W);
    }

    // Second round: rounds the restored modules, refits the kernel against them on
    // a subsample of the grid, and restores again.
    private boolean psfRound2(QrSpec.Layout layout) {
        final int dim = layout.dim, W = dim + 2 * PSF_RAD;
        for (int i = 0; i < W * W; i++) pq[i] = px[i] < 0.5f ? 0f : 1f;
        int n = 0;
        // Example: size 45 gives step 4, about 507 fit positions.
        final int step = Math.max(1, (dim * dim) / 500);
        for (int ry = 0, c = 0; ry < dim; ry++)
            for (int rx = 0; rx < dim; rx++, c++) if (c % step == 0) peq[n++] = (ry + PSF_RAD) * W + rx + PSF_RAD;
        if (!fitKernel(W, n, pq)) return false;
        if (debug)
            System.err.printf("  psf2: s1=%.2f s2=%.2f th=%.0f gain=%.2f off=%.2f err=%.4f%n", kS1, kS2,
                    Math.toDegrees(kTh), kGain, kOff, kErr);
        relax(W, 40);
        psfExport(dim, W);
        return true;
    }

    private void psfExport(int dim, int W) {
        for (int gy = PSF_RAD; gy < W - PSF_RAD; gy++)
            for (int gx = PSF_RAD; gx < W - PSF_RAD; gx++) {
                final int bi = (gy - PSF_RAD) * dim + (gx - PSF_RAD);
                final float tv = px[gy * W + gx];
                // Below 0.5 is dark; confidence 510 times the distance from 0.5, capped at 255.
                // Example: 0.2 gives 153.
                bit[bi] = (byte) (tv < 0.5f ? 1 : 0);
                final int cc = (int) (Math.abs(tv - 0.5f) * 510f);
                conf[bi] = (byte) (cc > 255 ? 255 : cc);
            }
    }

    /**
     * Fills a normalised 5 x 5 elliptical Gaussian; each tap sums 3 x 3 sub-samples at third-pixel
     * offsets; s1 is along theta, s2 across.
     */
    private static void gaussKernel(float s1, float s2, float theta, float[] k) {
        final double ct = Math.cos(theta), stn = Math.sin(theta);
        final double a1 = 1.0 / (2.0 * s1 * s1), a2 = 1.0 / (2.0 * s2 * s2);
        double sum = 0;
        for (int i = 0; i < 25; i++) {
            double v = 0;
            for (int sy = -1; sy <= 1; sy++)
                for (int sx = -1; sx <= 1; sx++) {
                    final double xx = (i % 5) - 2 + sx / 3.0;
                    final double yy = (i / 5) - 2 + sy / 3.0;
                    final double u = ct * xx + stn * yy;
                    final double w = -stn * xx + ct * yy;
                    v += Math.exp(-(u * u * a1 + w * w * a2));
                }
            k[i] = (float) v;
            sum += v;
        }
        for (int i = 0; i < 25; i++) k[i] /= sum;
    }

    // Least-squares gain/offset fit of the blurred image to the samples at the fit
    // positions; returns the residual error, or 1e30 for a degenerate or weak fit.
    private double kernelError(int W, int n, float[] k, float[] img, boolean store) {
        double sff = 0, sf = 0, sfg = 0, sg = 0, sgg = 0;
        for (int j = 0; j < n; j++) {
            final int idx = peq[j];
            float v = 0;
            for (int t = 0; t < 25; t++) v += k[t] * img[idx + (t / 5 - 2) * W + (t % 5 - 2)];
            final float s = pg[idx];
            sf += v;
            sg += s;
            sff += v * v;
            sfg += v * s;
            sgg += s * s;
        }
        // Least-squares gain and offset; a near-zero determinant means the blurred values are
        // flat.
        final double den = n * sff - sf * sf;
        if (den < 1e-9) return 1e30;
        final double gn = (n * sfg - sf * sg) / den;
        final double off = (sg - sf * gn) / n;
        final double err = (sgg - sfg * gn - sg * off) / n;
        if (store) {
            kGain = (float) gn;
            kOff = (float) off;
            kErr = (float) err;
        }
        // Gains below 0.3 count as a weak fit.
        if (gn < 0.3) return 1e30;
        return err;
    }

    // Fits an elliptical Gaussian blur kernel: a coarse isotropic sigma search, a
    // finer step around the best, then anisotropic scales at eight orientations.
    private boolean fitKernel(int W, int n, float[] img) {
        if (n < 30) return false;
        double best = 1e30;
        float s1b = 0.5f;
        // Isotropic sigmas from about 0.2 to 1.4 in steps of 0.1.
        for (float s = 0.2f; s < 1.46f; s += 0.1f) {
            gaussKernel(s, s, 0f, pkTry);
            final double e = kernelError(W, n, pkTry, img, false);
            if (e < best) {
                best = e;
                s1b = s;
            }
        }
        // Refine by half a step either side.
        for (int d = -1; d <= 1; d += 2) {
            final float sd = s1b + d * 0.05f;
            gaussKernel(sd, sd, 0f, pkTry);
            final double e = kernelError(W, n, pkTry, img, false);
            if (e < best) {
                best = e;
                s1b = sd;
            }
        }
        float s1 = s1b;
        float s2 = s1b;
        float th = 0;
        // An anisotropic kernel must improve the error by at least 3%.
        for (int pass = 0; pass < 8; pass++) {
            for (int di = 0; di < 3; di++)
                for (int dj = 0; dj < 3; dj++) {
                    if (di == 0 && dj == 0) continue;
                    // Scales 1, 1.4 or 2 along and 1, 0.7 or 0.45 across, at eight orientations
                    // 22.5 degrees apart.
                    final float j1 = s1b * (di == 0 ? 1f : di == 1 ? 1.4f : 2f);
                    final float j2 = s1b * (dj == 0 ? 1f : dj == 1 ? 0.7f : 0.45f);
                    final float jt = (float) (pass * Math.PI / 8);
                    gaussKernel(j1, j2, jt, pkTry);
                    final double e = kernelError(W, n, pkTry, img, false);
                    if (e < best * 0.97) {
                        best = e;
                        s1 = j1;
                        s2 = j2;
                        th = jt;
                    }
                }
        }
        // Fails when no kernel gave a finite error.
        if (best > 1e29) return false;
        kS1 = s1;
        kS2 = s2;
        kTh = th;
        // Store the chosen kernel with its gain and offset, then normalise the samples by them.
        gaussKernel(s1, s2, th, pk);
        kernelError(W, n, pk, img, true);
        final float gainInv = 1f / kGain;
        // Samples are normalised to the kernel's gain and offset before relaxing.
        for (int i = 0; i < W * W; i++) pg[i] = (pg[i] - kOff) * gainInv;
        return true;
    }

    // Iterative deconvolution: coordinate descent on the residual between the
    // normalised samples and the blurred module values, with known cells held fixed.
    private void relax(int W, int iterations) {
        final float[] k = pk;
        int nt = 0;
        float norm2 = 0;
        for (int i = 0; i < 25; i++) {
            // Taps below NEAR_ZERO are dropped; norm2 is the squared norm of the kept taps only.
            if (Math.abs(k[i]) < NEAR_ZERO) continue;
            tapDx[nt] = i % 5 - 2;
            tapDy[nt] = i / 5 - 2;
            tapOff[nt] = tapDy[nt] * W + tapDx[nt];
            tapW[nt] = k[i];
            norm2 += k[i] * k[i];
            nt++;
        }
        // Initial residual.
        for (int y = PSF_RAD; y < W - PSF_RAD; y++)
            for (int x = PSF_RAD; x < W - PSF_RAD; x++) {
                final int p = y * W + x;
                float A = 0;
                for (int t = 0; t < nt; t++) A += tapW[t] * px[p + tapOff[t]];
                pr[p] = pg[p] - A;
            }
        // Reciprocal of the kept taps' squared norm.
        final float inv = 1f / norm2;
        for (int it = 0; it < iterations; it++) {
            float changed = 0;
            for (int y = PSF_RAD; y < W - PSF_RAD; y++)
                for (int x = PSF_RAD; x < W - PSF_RAD; x++) {
                    final int p = y * W + x;
                    if (pknown[p]) continue;
                    // Interior cells use the full kernel norm; cells near the border
                    // only the taps whose residual lies inside the field.
                    final boolean interior = x >= 4 && y >= 4 && x < W - 4 && y < W - 4;
                    float nsun = 0, nsw = 0;
                    if (interior) {
                        for (int t = 0; t < nt; t++) nsun += pr[p - tapOff[t]] * tapW[t];
                    } else {
                        for (int t = 0; t < nt; t++) {
                            final int yy = y - tapDy[t], xx = x - tapDx[t];
                            if (yy < PSF_RAD || xx < PSF_RAD || yy >= W - PSF_RAD || xx >= W - PSF_RAD) continue;
                            final float r = pr[yy * W + xx], wt = tapW[t];
                            nsun += r * wt;
                            nsw += wt * wt;
                        }
                    }
                    // Least-squares step for one cell: the residual correlated with the kernel,
                    // divided by the kernel's squared norm, clamped to 0..1.
                    float nv = interior ? px[p] + nsun * inv : px[p] + nsun / nsw;
                    if (nv < 0f) nv = 0f;
                    else if (nv > 1f) nv = 1f;
                    final float dlt = nv - px[p];
                    if (dlt == 0f) continue;
                    px[p] = nv;
                    changed += dlt < 0 ? -dlt : dlt;
                    // Updates the residual of every cell the changed value blurs into.
                    for (int t = 0; t < nt; t++) {
                        final int yy = y - tapDy[t], xx = x - tapDx[t];
                        if (yy < PSF_RAD || xx < PSF_RAD || yy >= W - PSF_RAD || xx >= W - PSF_RAD) continue;
                        pr[yy * W + xx] -= tapW[t] * dlt;
                    }
                }
            // Stops when the mean change per cell falls below 0.002.
            if (changed < 0.002f * (W - 4) * (W - 4)) break;
        }
    }

    // Gauss-Jordan elimination with partial pivoting on an n x (n+1) augmented
    // matrix; returns false when the system is singular.
    static boolean solve(double[][] m, int n) {
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) if (Math.abs(m[r][col]) > Math.abs(m[piv][col])) piv = r;
            if (Math.abs(m[piv][col]) < 1e-12) return false;
            final double[] t = m[piv];
            m[piv] = m[col];
            m[col] = t;
            // The pivot row is not scaled, so afterwards row r holds m[r][r] times x_r equal to
            // m[r][n].
            final double s = 1 / m[col][col];
            for (int r = 0; r < n; r++) {
                if (r == col) continue;
                final double f = m[r][col] * s;
                if (f == 0) continue;
                for (int c = col; c <= n; c++) m[r][c] -= m[col][c] * f;
            }
        }
        return true;
    }

    static float stFp;
    static int stPsf;
    static int stSample;
    static long stTd;
    static long stTp;
    static long stTrk;
    static long stTs;
    /**
     * Sharpen gains per binarize pass; only the first is used without tryHarder.
     */
    static final float[] SHARPEN = {0.0F, 1.0F, 2.5F};
    /**
     * When set, binarize also stores each module's threshold in GT.
     */
    private boolean gtOn;
    /**
     * PSF restorations this frame, at most 6.
     */
    private int nPsf;
    /**
     * Timing pattern matched well; tmWeak is the looser test and tmScore the matched fraction.
     */
    private boolean tmOk;
    private float tmScore;
    private boolean tmWeak;
    // per-module buffers sized for 177 x 177 modules
    private final int[] GS = new int[31329];
    /**
     * Flat-block mask, and the mask dilated and merged with out-of-image modules.
     */
    private byte[] fl = new byte[0];
    private byte[] fl2 = new byte[0];
    /**
     * Count integral over non-excluded modules, and per-module thresholds.
     */
    private int[] IN2 = new int[0];
    private int[] GT = new int[0];
    // integral image over (dim + 1) x (dim + 1)
    private final int[] IN = new int[31684];

    /**
     * Thresholds the sampled gray grid against the mean of a 7x7 and a 15x15 window,
     * optionally after a Laplacian sharpen, filling {@code bit} and {@code conf}.
     */
    private void binarize(int dim, float sharpen) {
        int[] src = G;
        if (sharpen > 0.0F) {
            // Adds gain / 256 of the Laplacian; sharpen 1 adds a quarter.
            int gain = (int) (64.0F * sharpen);
            for (int y = 0; y < dim; y++) {
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    int[] gray = G;
                    int center = gray[idx];
                    // Border modules reuse their own value for missing neighbours.
                    int left = gray[x > 0 ? idx - 1 : idx];
                    int last = dim - 1;
                    int value = center + ((center * 4
                            - (left + gray[x < last ? idx + 1 : idx] + gray[y > 0 ? idx - dim : idx]
                                    + gray[y < last ? idx + dim : idx]))
                            * gain >> 8);
                    int[] sharp = GS;
                    if (value < 0) {
                        value = 0;
                    } else if (value > 4080) {
                        value = 4080;
                    }
                    sharp[idx] = value;
                }
            }
            src = GS;
        }
        // Integral image with a zero first row and column.
        int stride = dim + 1;
        for (int x = 0; x <= dim; x++) {
            IN[x] = 0;
        }
        for (int y = 0; y < dim; y++) {
            int row = (y + 1) * stride;
            IN[row] = 0;
            int rowSum = 0;
            for (int x = 0; x < dim; x++) {
                rowSum += src[y * dim + x];
                IN[row + x + 1] = IN[y * stride + x + 1] + rowSum;
            }
        }
        // 35% of the contrast, times 16, maps to full confidence, widened by sharpening. Example:
        // contrast 100 and no sharpen give about 0.455 per unit.
        float confScale = 255.0F / Math.max(16.0F, (lvW - lvB) * 0.35F * 16.0F * (0.5F * sharpen + 1.0F));
        for (int y = 0; y < dim; y++) {
            int y0 = Math.max(0, y - 3);
            int y1 = Math.min(dim, y + 4);
            int wy0 = Math.max(0, y - 7);
            int wy1 = Math.min(dim, y + 8);
            for (int x = 0; x < dim; x++) {
                int x0 = Math.max(0, x - 3);
                int x1 = Math.min(dim, x + 4);
                int wx0 = Math.max(0, x - 7);
                int wx1 = Math.min(dim, x + 8);
                int r1 = y1 * stride;
                int r0 = y0 * stride;
                int smallMean = (IN[r1 + x1] - IN[r0 + x1] - IN[r1 + x0] + IN[r0 + x0]) / ((x1 - x0) * (y1 - y0));
                int wr1 = wy1 * stride;
                int wr0 = wy0 * stride;
                int sum = smallMean
                        + (IN[wr1 + wx1] - IN[wr0 + wx1] - IN[wr1 + wx0] + IN[wr0 + wx0]) / ((wx1 - wx0) * (wy1 - wy0));
                // Threshold is the average of the 7 x 7 and 15 x 15 means.
                int threshold = sum >> 1;
                int idx = y * dim + x;
                int value = src[idx];
                if (gtOn) {
                    GT[idx] = threshold;
                }
                bit[idx] = (byte) (value >= threshold ? 0 : 1);
                int confidence = (int) (Math.abs(value - threshold) * confScale);
                if (confidence > 255) {
                    confidence = 255;
                }
                conf[idx] = (byte) confidence;
            }
        }
    }

    /** Alternating-sign correlation of both timing patterns, normalized by the level range. */
    private float timingCorr(int dim) {
        float total = 0.0F;
        int count = 0;
        float alternating = 0.0F;
        for (int k = 8; k < dim - 8; k++) {
            Homography homography = H;
            double pos = k + 0.5;
            // Samples timing row 6 and column 6 at module k.
            float sum = gray(homography.mapX(pos, 6.5), H.mapY(pos, 6.5)) + gray(H.mapX(6.5, pos), H.mapY(6.5, pos));
            total += sum;
            // Even k are dark modules, so dark sums are subtracted.
            if ((k & 1) == 0) {
                sum = -sum;
            }
            alternating += sum;
            count += 2;
        }
        float n = count;
        // Even k outnumber odd by one; adding one mean row-plus-column sum offsets it, so a
        // perfect pattern scores about 1 (contrast over lvW - lvB).
        return (alternating + 2 * (total / n)) / (n * 0.5F * Math.max(1.0F, lvW - lvB));
    }

    /** Fraction of function-pattern modules matching their expected color, read straight through H. */
    private float quickFp(QrSpec.Layout layout) {
        int[] fpIdx = layout.fpIdx;
        boolean[] fpDark = layout.fpDark;
        int dim = layout.dim;
        float mid = (lvB + lvW) * 0.5F;
        double a = H.a;
        double b = H.b;
        double c = H.c;
        double d = H.d;
        double e = H.e;
        double f = H.f;
        double g = H.g;
        double h = H.h;
        double i = H.i;
        int tested = 0;
        int matched = 0;
        for (int k = 0; k < fpIdx.length; k++) {
            int idx = fpIdx[k];
            int x = idx % dim;
            int y = idx / dim;
            int miss = this.miss;
            // skip the finder corner reported as missing
            if (miss < 0
                    || (miss == 0 ? x >= 9 || y >= 9 : miss == 1 ? x < dim - 9 || y >= 9 : x >= 9 || y < dim - 9)) {
                double u = x + 0.5;
                double v = y + 0.5;
                double w = g * u + h * v + i;
                tested++;
                // Dark below the midpoint must match the expected colour.
                if (gray((float) ((a * u + b * v + c) / w), (float) ((u * d + e * v + f) / w)) < mid == fpDark[k]) {
                    matched++;
                }
            }
        }
        return (float) matched / tested;
    }

    /** Fraction of function-pattern bits that match; also updates the timing-pattern scores. */
    private float functionScore(QrSpec.Layout layout) {
        int[] fpIdx = layout.fpIdx;
        boolean[] fpDark = layout.fpDark;
        int dim = layout.dim;
        int timingTotal = 0;
        int timingHits = 0;
        int hits = 0;
        int tested = 0;
        for (int k = 0; k < fpIdx.length; k++) {
            int miss = this.miss;
            if (miss >= 0) {
                int idx = fpIdx[k];
                int x = idx % dim;
                int y = idx / dim;
                if (miss == 0 ? x < 9 && y < 9 : miss == 1 ? x >= dim - 9 && y < 9 : x < 9 && y >= dim - 9) {
                    continue;
                }
            }
            tested++;
            int idx = fpIdx[k];
            boolean ok = bit[idx] != 0 == fpDark[k];
            if (ok) {
                hits++;
            }
            int x = idx % dim;
            int y = idx / dim;
            // Timing modules on row or column 6 between the finder zones.
            if (x == 6 && y >= 8 && y < dim - 8 || y == 6 && x >= 8 && x < dim - 8) {
                timingTotal++;
                if (ok) {
                    timingHits++;
                }
            }
        }
        float timingMatched = timingHits;
        tmScore = timingMatched / Math.max(1, timingTotal);
        float half = timingTotal * 0.5F;
        double n = timingTotal;
        // Example: 20 timing modules need 14 matches for tmOk and 12 for tmWeak.
        tmOk = timingMatched >= (float) Math.sqrt(n) * 0.75F + half;
        tmWeak = timingMatched >= half + (float) Math.sqrt(n) * 0.3F;
        return (float) hits / tested;
    }

    /**
     * Debug dump of module positions, gray levels, bits and confidences.
     */
    private void dumpBits(int dim, String tag) {
        StringBuilder grid = new StringBuilder("GRID " + dim + " " + tag + (gridOn ? "g" : "") + " ");
        for (int y = 0; y < dim; y++) {
            for (int x = 0; x < dim; x++) {
                map(x + 0.5F, y + 0.5F);
                grid.append(Math.round((mapU * scale + offX) * 10.0F) / 10.0F).append(',')
                        .append(Math.round((mapV * scale + offY) * 10.0F) / 10.0F).append(';');
            }
        }
        System.err.println(grid);
        if (tag.equals("s0") || tag.equals("blur")) {
            StringBuilder grayLine = new StringBuilder("GRAY " + dim + " ");
            for (int k = 0; k < dim * dim; k++) {
                grayLine.append(G[k]).append(',');
            }
            System.err.println(grayLine);
        }
        StringBuilder mat = new StringBuilder("MAT " + dim + " " + tag + (gridOn ? "g" : "") + " ");
        int n = dim * dim;
        for (int k = 0; k < n; k++) {
            mat.append(bit[k] != 0 ? '1' : '0');
        }
        mat.append(' ');
        for (int k = 0; k < n; k++) {
            mat.append((char) (Math.min(9, (conf[k] & 0xff) / 26) + 48));
        }
        System.err.println(mat);
    }

    /**
     * Samples the grid once, then for up to three sharpen levels binarizes, scores function
     * patterns and decodes; falls back to multi-frame tracks, then to PSF restoration on costly
     * attempts.
     */
    private Result sampleAndDecode(QrSpec.Layout layout, boolean retry) {
        int dim = layout.dim;
        if (FrameContext.PROF) {
            stSample++;
        }
        long start = System.nanoTime();
        sampleGrid(dim);
        if (FrameContext.PROF) {
            stTs += System.nanoTime() - start;
        }
        // PSF needs blur, small modules or a retry.
        boolean psfEligible = blurry || smpMs < 3.5F || retry;
        psfRan = false;
        int passes = ctx.options.tryHarder ? SHARPEN.length : 1;
        Result result = null;
        boolean firstTmOk = false;
        for (int pass = 0; pass < passes && result == null; pass++) {
            binarize(dim, SHARPEN[pass]);
            float score = functionScore(layout);
            if (pass == 0) {
                // First-pass scores drive later fallbacks and bestFp.
                fpScore = score;
                firstTmOk = tmOk;
                tmWeak0 = tmWeak;
                if (score > bestFp) {
                    bestFp = score;
                    bestDim = dim;
                }
            }
            if (stats) {
                stFp = Math.max(stFp, score);
            }
            if (dump) {
                dumpBits(dim, "s" + pass);
            }
            if (debug) {
                System.err.printf("  dim=%d sharp=%.1f fp=%.2f mesh=%d%n", dim, SHARPEN[pass], score, meshK);
            }
            // Below 0.72 nothing is decoded; a first pass under 0.6 ends sharpening.
            if (score < 0.72F) {
                if (pass == 0 && score < 0.6F) {
                    break;
                }
            } else {
                // With a finder missing, timing must match at least 70%.
                if (miss >= 0) {
                    float tmScore = this.tmScore;
                    if (tmScore < 0.7F) {
                        if (pass == 0 && tmScore < 0.6F) {
                            break;
                        }
                        continue;
                    }
                }
                long decodeStart = System.nanoTime();
                // All format hypotheses are tried on a strong first pass in tryHarder mode.
                result = decodeGrid(layout,
                        pass == 0 && ctx.options.tryHarder && score >= 0.85F && this.tmScore >= 0.75F);
                if (FrameContext.PROF) {
                    stTd += System.nanoTime() - decodeStart;
                }
                if (ctx.expired()) {
                    break;
                }
            }
        }
        // Later fallbacks use the first pass's timing result.
        tmOk = firstTmOk;
        // Track evidence is tried only on first attempts with a fair function score.
        if (result == null && !retry && liveTracks() && fpScore >= TRK_FP) {
            long trackStart = System.nanoTime();
            result = combine(layout);
            if (FrameContext.PROF) {
                stTrk += System.nanoTime() - trackStart;
            }
            if (result != null) {
                tmOk = firstTmOk;
                return result;
            }
        }
        // PSF needs a costly attempt, a high function score, good timing or blur, and fewer than 6
        // runs this frame.
        if (result == null && costly && psfEligible && fpScore >= 0.8F && (tmOk || blurry)
                && (miss < 0 || this.tmScore >= 0.7F) && nPsf < 6 && !ctx.expired()) {
            nPsf++;
            psfRan = true;
            if (FrameContext.PROF) {
                stPsf++;
            }
            long psfStart = System.nanoTime();
            boolean refined = psfRefine(layout);
            if (FrameContext.PROF) {
                stTp += System.nanoTime() - psfStart;
            }
            if (refined) {
                if (dump) {
                    dumpBits(dim, "psf");
                }
                result = decodeGrid(layout, false);
                if (result == null && !ctx.expired() && psfRound2(layout)) {
                    if (dump) {
                        dumpBits(dim, "psf2");
                    }
                    result = decodeGrid(layout, false);
                }
            }
        }
        return result;
    }

    private boolean liveTracks() {
        return !NO_TRACKS && !ctx.still && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS && ctx.options.tryHarder;
    }

    /**
     * Builds soft per-module values ({@code trk.sv}) and weights ({@code trk.wv}) for the current
     * frame, excluding luminance-flat regions. Returns false when contrast is too low.
     */
    private boolean softFrame(QrSpec.Layout layout) {
        int dim = layout.dim;
        int n = dim * dim;
        if (GT.length < 31329) {
            GT = new int[31329];
        }
        // Binarizes once to capture thresholds in GT and bits for the dark and light means.
        gtOn = true;
        binarize(dim, 0.0F);
        gtOn = false;
        int darkCount = 0;
        int lightCount = 0;
        double darkSum = 0.0;
        double lightSum = 0.0;
        for (int k = 0; k < n; k++) {
            if (gOut[k] == 0) {
                if (bit[k] != 0) {
                    darkSum += (double) G[k];
                    darkCount++;
                } else {
                    lightSum += (double) G[k];
                    lightCount++;
                }
            }
        }
        // Needs at least 8 dark and 8 light modules inside the image.
        if (darkCount >= 8 && lightCount >= 8) {
            float dark = (float) (darkSum / darkCount);
            float light = (float) (lightSum / lightCount);
            float contrast = light - dark;
            // 128 in sixteenths is 8 gray levels.
            if (contrast < 128.0F) {
                return false;
            }
            double squares = 0.0;
            for (int k = 0; k < n; k++) {
                if (gOut[k] == 0) {
                    float residual = G[k] - (bit[k] != 0 ? dark : light);
                    squares += (double) (residual * residual);
                }
            }
            float snr = contrast / ((float) Math.sqrt(squares / (darkCount + lightCount)) + 1.0F);
            // Frame weight grows with SNR squared, capped at 1.5; example: SNR 2 gives 0.5.
            trk.frameW = Math.min(1.5F, snr * snr / 8.0F);
            trk.ensureScratch(n);
            float[] sv = trk.sv;
            float[] wv = trk.wv;
            if (fl.length < 31329) {
                fl = new byte[31329];
                this.fl2 = new byte[31329];
            }
            Arrays.fill(fl, 0, n, (byte) 0);
            // A 4 x 4 block is flat when its range stays within 30% of the contrast.
            int flatTolerance = (int) (0.3F * contrast);
            // mark 4x4 blocks whose gray range stays within the tolerance as flat
            for (int y = 0; y + 3 < dim; y++) {
                for (int x = 0; x + 3 < dim; x++) {
                    int max = -1;
                    int min = 1048576;
                    // Stops reading the block once the range exceeds the tolerance.
                    for (int yy = y; yy < y + 4 && max - min <= flatTolerance; yy++) {
                        for (int xx = x; xx < x + 4; xx++) {
                            int value = G[yy * dim + xx];
                            if (value < min) {
                                min = value;
                            }
                            if (value > max) {
                                max = value;
                            }
                        }
                    }
                    if (max - min <= flatTolerance) {
                        for (int yy = y; yy < y + 4; yy++) {
                            for (int xx = x; xx < x + 4; xx++) {
                                fl[yy * dim + xx] = 1;
                            }
                        }
                    }
                }
            }
            // dilate the flat mask by one module and merge it with the excluded modules
            for (int y = 0; y < dim; y++) {
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    byte excluded = gOut[idx];
                    int last = dim - 1;
                    for (int yy = Math.max(0, y - 1); yy <= Math.min(last, y + 1) && excluded == 0; yy++) {
                        for (int xx = Math.max(0, x - 1); xx <= Math.min(last, x + 1); xx++) {
                            if (fl[yy * dim + xx] != 0) {
                                excluded = 1;
                                break;
                            }
                        }
                    }
                    this.fl2[idx] = excluded;
                }
            }
            int stride = dim + 1;
            if (IN2.length < 31684) {
                IN2 = new int[31684];
            }
            for (int x = 0; x <= dim; x++) {
                IN[x] = 0;
                IN2[x] = 0;
            }
            // integral images of gray sums (IN) and counts (IN2) over non-excluded modules
            for (int y = 0; y < dim; y++) {
                int row = (y + 1) * stride;
                IN[row] = 0;
                IN2[row] = 0;
                int rowSum = 0;
                int rowCount = 0;
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    if (this.fl2[idx] == 0) {
                        rowSum += G[idx];
                        rowCount++;
                    }
                    int at = row + x + 1;
                    int above = y * stride + x + 1;
                    IN[at] = IN[above] + rowSum;
                    IN2[at] = IN2[above] + rowCount;
                }
            }
            float softScale = 2.0F / contrast;
            float midLevel = (dark + light) * 0.5F;
            for (int y = 0; y < dim; y++) {
                // Range over a 5 x 5 neighbourhood sets the weight.
                int ny0 = Math.max(0, y - 2);
                int last = dim - 1;
                int ny1 = Math.min(last, y + 2);
                int y0 = Math.max(0, y - 3);
                int y1 = Math.min(dim, y + 4);
                int wy0 = Math.max(0, y - 7);
                int wy1 = Math.min(dim, y + 8);
                for (int x = 0; x < dim; x++) {
                    int idx = y * dim + x;
                    if (this.fl2[idx] != 0) {
                        sv[idx] = 0.0F;
                        wv[idx] = 0.0F;
                    } else {
                        int nx0 = Math.max(0, x - 2);
                        int nx1 = Math.min(last, x + 2);
                        int max = -1;
                        int min = 1048576;
                        for (int yy = ny0; yy <= ny1; yy++) {
                            for (int xx = nx0; xx <= nx1; xx++) {
                                int near = yy * dim + xx;
                                if (this.fl2[near] == 0) {
                                    int value = G[near];
                                    if (value < min) {
                                        min = value;
                                    }
                                    if (value > max) {
                                        max = value;
                                    }
                                }
                            }
                        }
                        // Weight 0 at a range of 25% of the contrast, 1 at 60%.
                        float weight = ((max - min) / contrast - 0.25F) * 2.857143F;
                        if (weight < 0.0F) {
                            weight = 0.0F;
                        } else if (weight > 1.0F) {
                            weight = 1.0F;
                        }
                        wv[idx] = weight;
                        int x0 = Math.max(0, x - 3);
                        int x1 = Math.min(dim, x + 4);
                        int wx0 = Math.max(0, x - 7);
                        int wx1 = Math.min(dim, x + 8);
                        int r1 = y1 * stride;
                        int a11 = r1 + x1;
                        int r0 = y0 * stride;
                        int a01 = r0 + x1;
                        int a10 = r1 + x0;
                        int a00 = r0 + x0;
                        int count = IN2[a11] - IN2[a01] - IN2[a10] + IN2[a00];
                        int wr1 = wy1 * stride;
                        int b11 = wr1 + wx1;
                        int wr0 = wy0 * stride;
                        int b01 = wr0 + wx1;
                        int b10 = wr1 + wx0;
                        int b00 = wr0 + wx0;
                        int wideCount = IN2[b11] - IN2[b01] - IN2[b10] + IN2[b00];
                        float localMean;
                        // Local mean of the 7 x 7 and 15 x 15 windows over non-excluded modules,
                        // else the midpoint.
                        if (count > 0 && wideCount > 0) {
                            localMean = ((float) (IN[a11] - IN[a01] - IN[a10] + IN[a00]) / count
                                    + (float) (IN[b11] - IN[b01] - IN[b10] + IN[b00]) / wideCount) * 0.5F;
                        } else {
                            localMean = midLevel;
                        }
                        // Positive means dark; half the contrast from the mean saturates at 1.
                        float soft = (localMean - G[idx]) * softScale;
                        if (soft < -1.0F) {
                            soft = -1.0F;
                        } else if (soft > 1.0F) {
                            soft = 1.0F;
                        }
                        sv[idx] = soft;
                    }
                }
            }
            return true;
        }
        return false;
    }

  /**
   * Registration time, summed when profiling.
   */
  static long stReg;
  // Minimum function-pattern score for a registered frame.
  static float TRK_FP = 0.65f;
  /**
   * Turns every track path off.
   */
  static boolean NO_TRACKS = false;
  // Minimum registration score (weighted NCC of per-module mean levels).
  static float REG_MIN = 0.5f;
  // Sum weight per module that maps to full confidence.
  static float TRK_CONF = 0.5f;

  /**
   * Enables block-failure printing in decodeWith during accumulated decodes.
   */
  boolean trkDbg;
  /**
   * Copies of bits and confidences used while rotating.
   */
  private byte[] bitR = new byte[0];
  private byte[] confR = new byte[0];

  // Working buffers: tracks, per-module bits and confidences, registration anchors.
  private final QrTracks trk = new QrTracks();
  /**
   * Whole-code anchors: image position, expected level and weight.
   */
  private float[] rbx = new float[0], rby = new float[0], rm = new float[0], rw = new float[0];
  /**
   * Central anchors for the coarse translation search.
   */
  private float[] cbx = new float[0], cby = new float[0], cm = new float[0], cw = new float[0];

  private double regEval(
      float[] bx,
      float[] by,
      float[] bm,
      float[] wm,
      int count,
      float cx,
      float cy,
      float tx,
      float ty,
      float theta,
      float scale,
      LumaImage plane,
      boolean invert) {
    // Anchors are rotated and scaled about (cx, cy), then shifted by (tx, ty);
    // the score is the weighted NCC of sampled level vs expected level.
    float cosT = (float) Math.cos(theta) * scale;
    float sinT = (float) Math.sin(theta) * scale;
    double sw = 0;
    double sl = 0;
    double ssl = 0;
    double sp = 0;
    double spp = 0;
    double slp = 0;
    for (int i = 0; i < count; i++) {
      float ux = bx[i] - cx;
      float uy = by[i] - cy;
      float level = FrameContext.sample(plane, cx + cosT * ux - sinT * uy + tx, cy + ux * sinT + uy * cosT + ty);
      if (level >= 249f || level <= 3f) continue; // skip saturated samples
      double p = bm[i];
      double w = wm[i];
      sw += w;
      sl += w * level;
      ssl += w * level * level;
      sp += w * p;
      spp += w * p * p;
      slp += w * level * p;
    }
    // No unsaturated samples.
    if (sw <= 0) return -1;
    double cov = slp - sl * sp / sw;
    double vl = ssl - sl * sl / sw;
    double vp = spp - sp * sp / sw;
    // Flat samples or flat expectations give no score.
    if (vl <= 1e-6 || vp <= 1e-6) return -1;
    double ncc = cov / Math.sqrt(vl * vp);
    // Under normal polarity a good match correlates negatively.
    return invert ? ncc : -ncc;
  }

  /** Whether a live track may be followed in this frame. */
  @Override
  public boolean hasTracks(FrameContext ctx) {
    // Same conditions as liveTracks except tryHarder, plus a track that QrTracks reports.
    return !NO_TRACKS
        && ctx.options.timeBudgetMs < RapDecoder.TIGHT_MS
        && !ctx.still
        && trk.any(ctx);
  }

  /**
   * Adds this frame's soft module values to a matching track or a new one, then decodes the
   * accumulated evidence.
   */
  private Result combine(QrSpec.Layout layout) {
    // Only sizes up to 77 are tracked.
    if (layout.dim > 77) return null;
    // With a finder missing, timing must match at least 75%.
    if (miss >= 0 && tmScore < 0.75f) return null;
    trk.sync(ctx);
    // Module size, centre and symbol size in frame px for track matching.
    float m = moduleSize(layout.dim) * scale;
    float imgcx = layout.dim * 0.5f;
    map(imgcx, imgcx);
    float px = mapU * scale + offX;
    float py = mapV * scale + offY;
    float size = m * layout.dim;
    if (!softFrame(layout)) {
      if (debug) {
        System.err.println("  track: soft frame rejected");
      }
      return null;
    }
    QrTracks.Track t = trk.match(ctx, layout, px, py, size);
    if (t == null) {
      t = trk.create(ctx, layout.dim, px, py, size);
    } else if (t.last == ctx.frame) {
      // This frame was already added to the track.
      if (debug) {
        System.err.println("  track: same frame");
      }
      return null;
    }
    trk.add(ctx, t, px, py, size);
    // Saves the frame homography so later frames can register against it.
    storeH(t);
    if (debug) {
      System.err.printf(
          "  track add dim=%d n=%d frameW=%.2f corr=%.2f at (%.0f,%.0f)%n",
          layout.dim, t.n, trk.frameW, trk.lastCorr, px, py);
    }
    return accumulatedDecode(layout, t);
  }

  /** Decode a track's weighted module evidence; side effect: track.live. */
  private Result accumulatedDecode(QrSpec.Layout layout, QrTracks.Track t) {
    int dim = layout.dim;
    int modules = dim * dim;
    // Needs at least two frames of evidence.
    if (t.n < 2) return null;
    // Full confidence at TRK_CONF times the total weight. Example: wTot 4 and TRK_CONF 0.5 make
    // |sum| 2 reach 255.
    float decideW = 255f / (TRK_CONF * t.wTot);
    float[] sum = t.sum;
    for (int i = 0; i < modules; i++) {
      float s = sum[i];
      // A positive sum means dark.
      bit[i] = (byte) (s > 0 ? 1 : 0);
      float c = Math.abs(s) * decideW;
      conf[i] = (byte) (c > 255 ? 255 : (int) c);
    }
    if (debug && System.getProperty("trk.dump") != null) {
      StringBuilder line = new StringBuilder("ACC " + dim + " " + t.n + " ");
      for (int i = 0; i < modules; i++) line.append(bit[i] != 0 ? '1' : '0');
      line.append(' ');
      for (int i = 0; i < modules; i++) line.append((char) ('a' + Math.min(25, (conf[i] & 0xFF) / 10)));
      System.err.println(line);
    }
    trkDbg = debug;
    // Info only: count of weakly supported modules.
    int weak = 0;
    for (int i = 0; i < modules; i++) if ((conf[i] & 0xFF) < 64) weak++;
    if (debug) {
      System.err.printf(
          "  accumulated: %d/%d modules weak, fmt dist best=%d%n", weak, modules,
          fmtDist(dim));
    }

    if (bitR.length < modules) {
      bitR = new byte[31329];
      confR = new byte[bitR.length];
    }
    System.arraycopy(bit, 0, bitR, 0, modules);
    System.arraycopy(conf, 0, confR, 0, modules);
    Result result = null;
    for (int rot = 0; rot < 4 && result == null; rot++) {
      if (rot > 0) {
        // Rotate 90 degrees clockwise: new (r, col) = old (dim-1-col, r).
        for (int r = 0; r < dim; r++)
          for (int col = 0; col < dim; col++) {
            int s = (dim - 1 - col) * dim + r;
            bit[r * dim + col] = bitR[s];
            conf[r * dim + col] = confR[s];
          }
        // The rotated grid becomes the base, so each step adds another 90 degrees.
        System.arraycopy(bit, 0, bitR, 0, modules);
        System.arraycopy(conf, 0, confR, 0, modules);
      }
      // Other rotations are decoded only when their format bits are near a valid code.
      if (rot == 0 || fmtDist(dim) <= 3) {
        result = decodeGrid(layout, false);
        if (result != null && rot > 0) {
          // Rotate the corner order back to match the rotated grid.
          float[] rc = result.corners;
          float[] old = rc.clone();
          // Rotates the corner order by rot steps.
          for (int k = 0; k < 4; k++) {
            int s = (k + rot) & 3;
            rc[2 * k] = old[2 * s];
            rc[2 * k + 1] = old[2 * s + 1];
          }
        }
      }
    }
    trkDbg = false;
    // A decoded track stops being followed.
    if (result != null) t.live = false;
    if (debug) {
      System.err.printf("  track decode n=%d -> %s%n", t.n, result != null);
    }
    return result;
  }

  /**
   * Stores the homography in frame coordinates by folding scale and offsets into H's rows.
   */
  private void storeH(QrTracks.Track t) {
    t.inv = inv;
    t.h[0] = scale * H.a + offX * H.g;
    t.h[1] = scale * H.b + offX * H.h;
    t.h[2] = scale * H.c + offX * H.i;
    t.h[3] = scale * H.d + offY * H.g;
    t.h[4] = scale * H.e + offY * H.h;
    t.h[5] = scale * H.f + offY * H.i;
    t.h[6] = H.g;
    t.h[7] = H.h;
    t.h[8] = H.i;
  }

  /**
   * Registers each live track not yet tried in this frame and decodes its accumulated evidence.
   * Tracks whose centre lies inside an already found result are retired. Returns the number of
   * results added.
   */
  int trackStep(FrameContext ctx, List<Result> found) {
    if (!liveTracks()) return 0;
    this.ctx = ctx;
    trk.sync(ctx);
    LumaImage image = ctx.level(0);
    int hits = 0;
    for (int ti = 0; ti < 8; ti++) {
      QrTracks.Track t = trk.t[ti];
      if (t == null || !t.live || t.n < 1) continue;
      // Tracks must come from an earlier frame no more than 8 frames back.
      if (t.last >= ctx.frame || ctx.frame - t.last > 8) continue;
      // At most one attempt per track and frame.
      if (t.tried == ctx.frame) continue;
      if (ctx.budgetExpired() || found.size() >= ctx.options.maxCodes) {
        if (debug) {
          System.err.println("  trackStep: no time");
        }
        return hits;
      }
      // A track whose centre lies inside a found result is retired.
      boolean duplicate = false;
      for (int j = 0; j < found.size(); j++)
        if (FrameContext.inQuad(
            found.get(j).corners, 0, t.cx, t.cy, 0)) {
          duplicate = true;
          break;
        }
      if (duplicate) {
        t.live = false;
        continue;
      }
      t.tried = ctx.frame;
      Result r = register(t, image);
      if (r != null) {
        found.add(r);
        hits++;
      }
    }
    return hits;
  }

  /**
   * Registers a track against the current frame: a coarse translation search over central anchors,
   * then a coordinate descent over translation, rotation and scale. On a good fit the frame is
   * sampled, added to the track and the accumulated evidence decoded.
   */
  private Result register(QrTracks.Track t, LumaImage image) {
    long tReg = System.nanoTime();
    int dim = t.dim;
    int N = dim * dim;
    QrSpec.Layout layout = QrSpec.layout((dim - 17) / 4);
    double[] proj = t.h;
    // Weights are divided by the track's total weight.
    float unit = 1f / t.wTot;
    if (rbx.length < N) {
      rbx = new float[N];
      rby = new float[N];
      rm = new float[N];
      rw = new float[N];
      cbx = new float[N];
      cby = new float[N];
      cm = new float[N];
      cw = new float[N];
    }
    // Whole-code anchors are sub-sampled to about 450, central ones to about 130.
    int stride = Math.max(1, N / 450);
    float W = dim;
    // Example: size 45 gives N = 2025, whole stride 4 and central stride 1.
    int cstride = Math.max(1, (int) (0.09f * W * W) / 130);
    // Projected code centre.
    double mid = dim * 0.5;
    double mz = proj[6] * mid + proj[7] * mid + proj[8];
    float centerX = (float) ((proj[0] * mid + proj[1] * mid + proj[2]) / mz);
    float centerY = (float) ((proj[3] * mid + proj[4] * mid + proj[5]) / mz);
    int nw = 0, nCentral = 0, nWhole = 0, nc = 0;
    for (int j = 0; j < N; j++) {
      float conf = t.wsum[j] * unit;
      if (conf < 0.3f) continue; // too little support
      double z = proj[6] * (j % dim + 0.5) + proj[7] * (j / dim + 0.5) + proj[8];
      float px = (float) ((proj[0] * (j % dim + 0.5) + proj[1] * (j / dim + 0.5) + proj[2]) / z);
      float py = (float) ((proj[3] * (j % dim + 0.5) + proj[4] * (j / dim + 0.5) + proj[5]) / z);
      // Mean soft value of the module across frames.
      float lvl = t.sum[j] / t.wsum[j];
      if ((nw++ % stride) == 0) { // whole-code anchors
        rbx[nWhole] = px;
        rby[nWhole] = py;
        rm[nWhole] = lvl;
        rw[nWhole] = conf;
        nWhole++;
      }
      // Central anchors: within 0.3 of the code size from the centre on both axes.
      if (Math.abs(j % dim + 0.5f - W * 0.5f) <= W * 0.3f
          && Math.abs(j / dim + 0.5f - W * 0.5f) <= W * 0.3f) {
        if ((nCentral++ % cstride) == 0) {
          cbx[nc] = px;
          cby[nc] = py;
          cm[nc] = lvl;
          cw[nc] = conf;
          nc++;
        }
      }
    }
    if (nc < 30 && nWhole >= 60) { // thin centre: fall back to whole-code anchors
      int s = Math.max(1, nWhole / 130);
      nc = 0;
      for (int j = 0; j < nWhole; j += s) {
        cbx[nc] = rbx[j];
        cby[nc] = rby[j];
        cm[nc] = rm[j];
        cw[nc] = rw[j];
        nc++;
      }
    }
    // Needs 30 central and 60 whole anchors.
    if (nc < 30 || nWhole < 60) {
      if (debug) {
        System.err.println("  register: too few weighted modules " + nc + "/" + nWhole);
      }
      return null;
    }
    // Coarse translation grid on the central anchors, step half a module.
    float modulePx = t.size / W;
    boolean invert = t.inv;
    float sstep = Math.max(1f, modulePx * 0.5f);
    // Step half a module over 2.5 modules each way, at least 14 px. Example: 8 px modules give 11
    // x 11 = 121 evaluations.
    float hw = Math.max(14f, modulePx * 2.5f);
    double bestS = -2;
    float tx = 0, ty = 0;
    for (float ty_ = -hw; ty_ <= hw; ty_ += sstep) {
      for (float tx_ = -hw; tx_ <= hw; tx_ += sstep) {
        double s = regEval(cbx, cby, cm, cw, nc, centerX, centerY, tx_, ty_, 0, 1, image, invert);
        if (s > bestS) {
          bestS = s;
          ty = ty_;
          tx = tx_;
        }
      }
    }
    // Score of the best translation on all anchors, the start of the descent.
    double sFull = regEval(rbx, rby, rm, rw, nWhole, centerX, centerY, tx, ty, 0, 1, image, invert);
    // Coordinate descent over translation, rotation and scale; steps halve per level.
    float s1 = 1, th = 0;
    // Initial steps: half a module, 0.012 rad and 1.5% scale.
    float gt = sstep, gh = 0.012f, gs = 0.015f;
    for (int lv = 0; lv < 6; lv++) {
      for (int pass = 0; pass < 4; pass++) {
        boolean moved = false;
        for (int di = 0; di < 4; di++) {
          int dim_ = di & 3;
          for (int sgn = -1; sgn <= 1; sgn += 2) {
            float ct = tx, cu = ty, cs = s1, ch = th;
            if (dim_ == 0) ct += sgn * gt;
            else if (dim_ == 1) cu += sgn * gt;
            else if (dim_ == 2) ch += sgn * gh;
            else cs += sgn * gs;
            double s = regEval(rbx, rby, rm, rw, nWhole, centerX, centerY, ct, cu, ch, cs, image, invert);
            // Only improvements above 1e-4 move the fit.
            if (s > sFull + 1e-4) {
              sFull = s;
              tx = ct;
              ty = cu;
              s1 = cs;
              th = ch;
              moved = true;
            }
          }
        }
        if (!moved) break;
      }
      gt *= 0.5f;
      gh *= 0.5f;
      gs *= 0.5f;
    }
    if (FrameContext.PROF) {
      stReg += System.nanoTime() - tReg;
      QrTracks.statPred++;
    }
    if (debug) {
      System.err.printf(
          "  register track dim=%d n=%d: coarse %.2f fine %.2f at t=(%.1f,%.1f) th=%.3f s=%.3f%n",
          dim, t.n, bestS, sFull, tx, ty, th, s1);
    }
    if (sFull < REG_MIN) return null;
    // Fold the fitted similarity about the centre into the track's homography.
    float tcos = (float) Math.cos(th) * s1, tsin = (float) Math.sin(th) * s1;
    // Translation that makes rotation and scale act about the centre.
    double wtx = centerX - (tcos * centerX - tsin * centerY) + tx;
    double wty = centerY - (tsin * centerX + tcos * centerY) + ty;
    // Composes the similarity with the track homography; the result is in frame px, hence scale 1
    // and zero offsets.
    H.a = proj[0] * tcos - proj[3] * tsin + proj[6] * wtx;
    H.b = proj[1] * tcos - proj[4] * tsin + proj[7] * wtx;
    H.c = proj[2] * tcos - proj[5] * tsin + wtx * proj[8];
    H.d = proj[0] * tsin + proj[3] * tcos + proj[6] * wty;
    H.e = proj[1] * tsin + proj[4] * tcos + proj[7] * wty;
    H.f = tsin * proj[2] + tcos * proj[5] + wty * proj[8];
    H.g = proj[6];
    H.h = proj[7];
    H.i = proj[8];
    this.im = image;
    scale = 1;
    offY = 0;
    offX = 0;
    this.inv = t.inv;
    meshK = 0;
    gridOn = false;
    // Resets decode state as for a fresh triple.
    miss = -1;
    roiOk = false;
    costly = false;
    if (gOut.length < 31329) gOut = new byte[31329];
    sampleGrid(dim); // sample at the registered positions
    if (!softFrame(layout)) return null;
    float fp = functionScore(layout);
    float m = moduleSize(dim);
    float half = W * 0.5f;
    map(half, half);
    float matchX = mapU, matchY = mapV;
    float corr = trk.correlate(t, layout);
    if (debug) {
      System.err.printf(
          "  register: fp=%.2f corr=%.2f frameW=%.2f%n", fp, corr, trk.frameW);
    }
    // Needs a fair function score and a valid correlation above QrTracks.MIN_CORR.
    if (fp < TRK_FP || Float.isNaN(corr) || corr < QrTracks.MIN_CORR) return null;
    trk.add(ctx, t, matchX, matchY, m * W);
    t.predicted++;
    if (FrameContext.PROF) QrTracks.statPredOk++;
    storeH(t);
    Result h = accumulatedDecode(layout, t);
    if (h != null && debug) {
      System.err.println("  >>> read by registration");
    }
    return h;
  }

  /**
   * Reads 15 format bits, most significant first: copy 0 around the top-left finder, copy 1 split
   * between the other two corners; mirror indexes row * dim + col, otherwise row + col * dim.
   */
  private int fmtBits(int dim, boolean mirror, int copy) {
    int r = 0;
    for (int i = 14; i >= 0; i--) {
      int col = 8;
      int row;
      if (copy == 0) {
        if (i < 6) {
          row = 8;
          col = i;
        } else if (i == 6) {
          row = 8;
          col = 7;
        } else if (i == 7) {
          row = 8;
        } else if (i == 8) {
          row = 7;
        } else {
          row = 14 - i;
        }
      } else if (i < 8) {
        row = dim - 1 - i;
      } else {
        row = 8;
        col = dim - 15 + i;
      }
      r = (r << 1) | bit[mirror ? row * dim + col : row + col * dim];
    }
    return r;
  }

  /**
   * Smallest Hamming distance from any of the four readings to any of the 32 format codes;
   * accumulatedDecode accepts a rotation at 3 or less.
   */
  private int fmtDist(int dim) {
    int a = fmtBits(dim, false, 0), b = fmtBits(dim, false, 1);
    int c = fmtBits(dim, true, 0), d = fmtBits(dim, true, 1);
    int best = 99;
    for (int i = 0; i < 64; i++) {
      int f = QrSpec.FORMAT[i & 31];
      best =
          Math.min(
              best,
              Math.min(
                  Integer.bitCount((i < 32 ? a : c) ^ f), Integer.bitCount(f ^ (i < 32 ? b : d))));
    }
    return best;
  }

    /**
     * log2 of i factorial, for cost.
     */
    private static final double[] LOG2FACT = new double[256];
    static { for (int i = 1; i < 256; i++) LOG2FACT[i] = LOG2FACT[i - 1] + Math.log(i) / Math.log(2); }
    @Override public int family() { return FrameContext.QR; }
    @Override public long fixedNs() { return 0L; }

    private final ReedSolomon rs = new ReedSolomon();
    private final QrBits bitsDec = new QrBits();

    /**
     * Minimum bit confidence of each codeword, sized for the 3706 codewords of the largest symbol.
     */
    private final int[]  cwConf  = new int[3706];
    /**
     * Per-bit confidence, eight per codeword.
     */
    private final byte[] bitConf = new byte[29648];

    /**
     * One block's codewords as read.
     */
    private final int[]  blk   = new int[256];
    /**
     * Reed-Solomon working copy.
     */
    private final int[]  work  = new int[256];
    /**
     * Global codeword index of each block position.
     */
    private final int[]  bidx  = new int[256];
    /**
     * Block positions sorted by confidence, lowest first.
     */
    private final int[]  order = new int[256];
    /**
     * Erasure positions, at most 32.
     */
    private final int[]  eras  = new int[32];

    /**
     * Error count weighted for the confidence in the result.
     */
    private int corrections;
    private int eccTotal;
    /**
     * Data codewords of all blocks in order.
     */
    private final byte[] data = new byte[2956];

    /**
     * Order and ranking key of the 64 format hypotheses.
     */
    private final int[] fOrder = new int[64];
    private final int[] fKey   = new int[64];

    /**
     * Ranks the 64 format hypotheses (32 codes, normal or transposed) by Hamming distance to the
     * read format bits and decodes with the best few.
     */
    private Result decodeGrid(QrSpec.Layout L, boolean tryAllFormats) {
        final int dim = L.dim;

        final int fvN  = fmtBits(dim, false, 0);
        final int fvN2 = fmtBits(dim, false, 1);
        final int fvT  = fmtBits(dim, true, 0);
        final int fvT2 = fmtBits(dim, true, 1);
        for (int c = 0; c < 64; c++) {
            final int p = QrSpec.FORMAT[c & 31];
            final int d1 = Integer.bitCount((c < 32 ? fvN : fvT) ^ p);
            final int d2 = Integer.bitCount(p ^ (c < 32 ? fvN2 : fvT2));
            // Minimum distance times 1024 plus the sum times 32, plus 16 unless both copies are
            // within 1 bit. Example: distances 0 and 2 give 80.
            fKey[c] = Math.min(d1, d2) * 1024 + (d1 + d2) * 32
                    + (Math.min(d1, d2) <= 1 && Math.max(d1, d2) <= 1 ? 0 : 16);
            fOrder[c] = c;
        }
        for (int i = 1; i < 64; i++) {
            final int v = fOrder[i];
            int j = i - 1;
            while (j >= 0 && fKey[fOrder[j]] > fKey[v]) { fOrder[j + 1] = fOrder[j]; j--; }
            fOrder[j + 1] = v;
        }
        int topKey = fKey[fOrder[0]];
        // A candidate confirmed by both copies, or one whose closer copy is under three bits away,
        // clears tryAllFormats, so at most four candidates are tried.
        if ((topKey & 16) == 0 || (topKey >> 10) < 3) tryAllFormats = false;

        for (int t = 0; t < 64; t++) {
            final int c = fOrder[t];
            final int score = fKey[c] >> 10;
            // Candidates more than three bits off are tried only while tryAllFormats is set and
            // the frame time has not expired.
            if (score > 3 && (!tryAllFormats || ctx.expired())) break;
            if (!tryAllFormats && t >= 4) break;
            // Starting evidence: 12 with both copies within 1 bit, 6 with one within 1, 2 within
            // 3, else 0.
            final int conf = (fKey[c] & 16) == 0 ? 12 : score <= 1 ? 6 : score <= 3 ? 2 : 0;
            // EC level from the code's top two bits, mask from its low three.
            final Result r = decodeWith(L, QrSpec.EC_OF_BITS[(c & 31) >> 3], c & 7,
                                        c >= 32, conf);
            if (r != null) return r;
        }
        return null;
    }

    /**
     * Extracts, unmasks and corrects every block for one EC level, mask and orientation, sums
     * evidence, decodes the payload and builds the Result; null when a block fails or evidence
     * stays below 36.
     */
    private Result decodeWith(QrSpec.Layout L, int ecRow, int mask, boolean transposed, int conf) {
        final int dim = L.dim;
        final int ver = L.version;
        final int total = L.nbits >> 3;
        final short[] ox = L.ox;
        final short[] oy = L.oy;

        final int nb = QrSpec.NUM_BLOCKS[ecRow][ver];
        final int ec = QrSpec.ECC_PER_BLOCK[ecRow][ver];
        // Short blocks come first; later blocks carry one more data codeword. Example: 100
        // codewords, 3 blocks, 20 EC each: per 33, lo 2, dataPer 13; block 2 has 14.
        final int per = total / nb, lo = nb - total % nb, dataPer = per - ec;
        final int ne = nb * ec, nd = total - ne;
        double evidence = conf;
        corrections = 0;
        eccTotal = ne;
        int outLen = 0;
        for (int b = 0; b < nb; ++b) {
            final int dc = dataPer + (b < lo ? 0 : 1), c = dc + ec;
            // De-interleaves: data codeword i of block b is at i * nb + b, the extra one after all
            // short blocks, EC codewords after the data.
            for (int i = 0; i < dataPer; ++i) bidx[i] = i * nb + b;
            if (b >= lo) bidx[dataPer] = dataPer * nb + (b - lo);
            for (int i = 0; i < ec; ++i) bidx[dc + i] = nd + i * nb + b;

            for (int i = 0; i < c; ++i) {
                final int idx = bidx[i];
                final int base = idx * 8;
                int v = 0, cc = 255;
                // Eight module positions per codeword, each XORed with the mask.
                for (int bt = base, e = base + 8; bt < e; ++bt) {
                    final int cx = ox[bt], cy = oy[bt];
                    final int off = transposed ? cx * dim + cy : cy * dim + cx;
                    v = (v << 1) | (bit[off] ^ (QrSpec.mask(mask, cx, cy) ? 1 : 0));
                    final int cv = this.conf[off] & 0xff;
                    bitConf[bt] = (byte) cv;
                    // Codeword confidence is its weakest bit.
                    if (cv < cc) cc = cv;
                }
                cwConf[idx] = cc;
                blk[i] = v;
            }
            final double bevE = decodeBlock(c, ec);
            if (bevE < 0) {
                if (trkDbg)
                    System.err.printf("    block %d/%d failed (ec=%d mask=%d n=%d E=%d)%n",
                            b, nb, ecRow, mask, c, ec);
                return null;
            }
            evidence += bevE;
            // Data codewords are appended in block order.
            for (int i = 0; i < dc; ++i) data[outLen++] = (byte) work[i];
        }

        final String payload = bitsDec.decode(data, nd, ver);
        if (payload == null || payload.length() == 0) return null;
        // Bad padding costs 16; good padding adds up to 24.
        evidence = bitsDec.padOk < 0 ? evidence - 16 : evidence + Math.min(24, bitsDec.padOk * 8);
        if (debug) System.err.printf("  decoded ec=%d mask=%d tr=%b evidence=%.1f corr=%d/%d%n", ecRow, mask, transposed, evidence, corrections, eccTotal);
        if (evidence < 36) return null;

        final float[] qf = new float[8];
        for (int ci = 0; ci < 4; ci++) {
            // Transposed reads swap corners 1 and 3.
            final int row = transposed ? (ci == 1 ? 3 : ci == 3 ? 1 : ci) : ci;
            final float tx = (row == 1 || row == 2) ? dim : 0;
            final float ty = row >= 2 ? dim : 0;
            map(tx, ty);
            qf[ci * 2] = mapU * scale + offX;
            qf[ci * 2 + 1] = mapV * scale + offY;
        }
        // Module size is noted for later frames' row steps.
        ctx.noteModule((float) Math.hypot(qf[2] - qf[0], qf[3] - qf[1]) / dim);
        // Example: 10 corrections of 40 EC codewords gives 75.
        final int conf2 = 100 - corrections * 100 / Math.max(1, eccTotal);

        return new Result("QR_CODE", payload, Arrays.copyOf(data, nd),
                qf, Math.max(1, Math.min(100, conf2)), bitsDec.gs1 ? gs1Of(payload) : null);
    }

    /** GS1 bracketed form of an FNC1 payload, or null when it is not a valid GS1 element string. */
    static String gs1Of(String text) {
        Gs1 g = Gs1.parse(text, null);
        return g.isValid() ? g.toBracketed() : null;
    }

    /**
     * Corrects one block: a plain decode first; if it fails or leaves too little margin, erasure
     * decodes with the least confident codewords, up to four erasure counts. Returns the margin in
     * bits, or -1.
     */
    private double decodeBlock(int c, int ec) {
        System.arraycopy(blk, 0, work, 0, c);
        int r = rs.decode(work, c, ec, eras, 0);
        if (r >= 0) {
            // Margin is the EC bits minus log2 of the error patterns. Example: 26 codewords, 10
            // EC, 2 errors: 80 - (16 + 8.34) ≈ 55.7.
            final double cb = ec * 8.0 - cost(c, r);
            // Each error uses two check codewords.
            if (cb >= 16) { corrections += r * 2; return cb; }
        }
        int nLow = 0, nTrue = 0;
        for (int i = 0; i < c; i++) {
            final int v = cwConf[bidx[i]];
            int j = i - 1;
            while (j >= 0 && cwConf[bidx[order[j]]] > v) { order[j + 1] = order[j]; j--; }
            order[j + 1] = i;
            if (v < 64) ++nLow;
        }
        // Leading positions with confidence 24 or less.
        for (nTrue = 0; nTrue < c && cwConf[bidx[order[nTrue]]] <= 24; ++nTrue);

        // Erasure counts: low-confidence count, half the EC, very-low count, and the maximum, each
        // capped at EC minus 2.
        final int maxE = ec - 2, eA = Math.min(nLow, maxE), eB = ec / 2, eC = Math.min(nTrue, maxE);
        int prev = 0;
        for (int tri = 0; tri < 4; tri++) {
            final int e = tri == 0 ? eC : tri == 1 ? eA : tri == 2 ? eB : maxE;
            if (e <= 0 || e == prev) continue;
            prev = e;
            for (int i = 0; i < e; i++) eras[i] = order[i];
            System.arraycopy(blk, 0, work, 0, c);
            final int re = rs.decode(work, c, ec, eras, e);
            if (re < 0) continue;
            final double pc = (ec - e) * 8.0 - cost(c - e, re);
            if (pc < 16) continue;
            int wrongBits = 0, atRiskBits = 0;
            for (int i = 0; i < e; i++) {
                final int cw = eras[i];
                final int diff = blk[cw] ^ work[cw], base = bidx[cw] * 8;
                for (int bt = 0; bt < 8; bt++) {
                    // Counts confident bits inside erased codewords and how many the decode
                    // changed.
                    final boolean high = (bitConf[base + bt] & 0xff) >= 128;
                    if (high) atRiskBits++;
                    if (high && ((diff >> (7 - bt)) & 1) != 0) wrongBits++;
                }
            }
            // At most a quarter plus one may change. Example: 40 confident bits allow 11.
            if (wrongBits * 4 > atRiskBits + 4) continue;
            // An erasure uses one check codeword, an error two.
            corrections += re * 2 + e;
            return pc;
        }
        return -1;
    }

    /** Log2 of the number of error patterns with {@code errors} wrong bytes in a {@code total}-byte block. */
    private static double cost(int total, int errors) {
        // Errors times 8 bits plus log2 of total choose errors.
        return errors <= 0 ? 0 : errors * 8.0 + LOG2FACT[total] - LOG2FACT[errors] - LOG2FACT[total - errors];
    }
}
