package com.lannelix.decoder;

import java.util.List;

/**
 * The 1D pipeline. LinDetector finds the striped regions of the frame; each is resampled by
 * LinPatch into rows that are registered and combined into one LinLine, whose edges the
 * symbology readers scan in both directions. A line that gives no text is read again deblurred,
 * with the ringing dropped as halos. EAN/UPC reads with unread digits go to LinEanFit
 * (eanService; eanDeep also seeds EAN-13 fits on lines with no read), Code 39, ITF and Code 128
 * ones to LinFit (weak1D). Regions whose line holds bars but no text become LIN unread quads.
 * The scratch is instance state, so one instance decodes one frame at a time.
 */
final class LinDecoder {
    /** Trace of the readers (-Dlin.debug) and of their runs (-Dlin.runs). */
    static boolean debug = Boolean.getBoolean("lin.debug");
    static boolean debugRuns = Boolean.getBoolean("lin.runs");

    private final LinDetector det = new LinDetector();
    private final LinPatch patch = new LinPatch();
    private final LinLine line = new LinLine(), rev = new LinLine(), sharp = new LinLine(), sharpRev = new LinLine();
    private final LinDeblur deblur = new LinDeblur();
    private final LinEan ean = new LinEan();
    private final LinEanFit eanFit = new LinEanFit();
    private final LinFit fit = new LinFit();
    private final LinCode128 c128 = new LinCode128();
    private final LinCode39 c39 = new LinCode39();
    private final LinCode93 c93 = new LinCode93();
    private final LinCodabar codabar = new LinCodabar();
    private final LinItf itf = new LinItf();
    private final LinDataBar dataBar = new LinDataBar();
    private final LinHit[] hits = new LinHit[16];
    private FrameContext ctx;
    private int mask;
    private float noise;

    /** Appends the 1D codes of ctx.image to out, within the current work slice. */
    void decode(FrameContext ctx, List<Result> out) {
        this.ctx = ctx;
        mask = LinHit.mask(ctx.options.formats);
        if (mask == 0) return;
        int noise16 = ctx.noise16(0);
        noise = noise16 / 16f;
        det.mergeFrags = ctx.mergeFrags;
        det.detect(ctx.image, 1, noise16, false);
        regions(out);
        // Bars wider than about a cell give no region at full size; the coarser levels find them,
        // and their regions are read after the full-size ones, from the full-size image.
        for (int k = 1; k <= 2; k++) {
            det.detect(ctx.level(k), 1 << k, ctx.noise16(k), true);
            regions(out);
        }
    }

    /** Reads the regions not read yet. */
    private void regions(List<Result> out) {
        for (int i = 0; i < det.count && out.size() < ctx.options.maxCodes && !ctx.expired(); i++) {
            LinDetector.Region r = det.regions[i];
            if (r.used) continue;
            r.used = true;
            // Regions inside another family's claim or a code read this call are skipped.
            boolean done = ctx.claimedByOther(FrameContext.LIN, r.cx, r.cy) != 0;
            for (Result res : out) done |= FrameContext.inQuad(res.corners, 0, r.cx, r.cy, 0);
            if (done) continue;
            int before = out.size();
            // Bars a finer level found unread are read again but not added again.
            if (region(r, out) && out.size() == before && !unreadAt(r.cx, r.cy)) {
                float[] q = new float[8];
                for (int k = 0; k < 4; k++) {
                    float u = k == 0 || k == 3 ? -r.hu : r.hu, v = k < 2 ? -r.hv : r.hv;
                    q[2 * k] = r.cx + r.ux * u + r.bx * v;
                    q[2 * k + 1] = r.cy + r.uy * u + r.by * v;
                }
                ctx.addUnread(FrameContext.LIN, q);
            }
            if (debug && out.size() == before && c39.dbgBest > 0) {
                System.err.println("  code 39: " + c39.dbgWhy);
                c39.dbgBest = 0;
            }
        }
    }

    /** True when bars found unread earlier in this call lie under (x, y). */
    private boolean unreadAt(float x, float y) {
        for (int j = 0; j < ctx.unread.size(); j++)
            if (ctx.unreadFam[j] == FrameContext.LIN && FrameContext.inQuad(ctx.unread.get(j), 0, x, y, 0)) return true;
        return false;
    }

    /** Reads one region into out; true when its line holds bars (20 edges or more). */
    private boolean region(LinDetector.Region r, List<Result> out) {
        // Two samples per pixel below 160 px half length. The line reaches 40 % of the half length
        // plus 8 px past each end for the quiet zones; 16 rows cover the middle 60 % of the box,
        // whose half a cell of padding would otherwise put the outer rows past the bar ends. Rows
        // are weighted by how well they follow the mean profile, so that noisy rows past the bar
        // ends add no false edges.
        int os = r.hu < 160 ? 2 : 1, rows = 16;
        float scan = r.hv * 0.6f;
        int cross = Math.max(1, Math.min(8, Math.round(scan * 2 / rows)));
        if (!patch.build(ctx.image, r, os, r.hu * 0.4f + 8, scan, rows, cross)) return false;
        patch.register(4, 3);
        patch.activity(2, 1f / os);
        patch.correlationWeights();
        if (!patch.combine(1, 0, line)) return false;
        line.computeRange();
        line.findEdges(Math.max(line.range * 0.12f, 2 * noise));
        if (debug) System.err.printf("lin region (%.0f,%.0f) %.0fx%.0f: %d edges%n",
                r.cx, r.cy, r.hu * 2, r.hv * 2, line.ne);
        if (both(r, line, rev, false, out)) return true;
        if (ctx.cheap || ctx.expired()) return line.ne >= 20;
        // A blurred line is deblurred; the ringing this leaves, extremes about sigma apart, goes
        // as halos.
        float sigma = deblur.estimateSigma(line, 0, line.n);
        if (sigma > 0.5f * os) {
            deblur.run(line, sigma, sharp);
            sharp.computeRange();
            sharp.findEdges(Math.max(sharp.range * 0.12f, 2 * noise));
            if (sharp.dehalo(0.35f, 2 * sigma, 0.5f) > 0) sharp.swapEdges();
            if (both(r, sharp, sharpRev, true, out)) return true;
        }
        if (ctx.options.eanDeep && (mask & (LinHit.EAN13 | LinHit.UPCA)) != 0
                && deep(r, Math.max(0.5f, sigma), out)) return true;
        return line.ne >= 20;
    }

    /** Reads ln, then back, its mirror; line and rev, which the first call fills, give the profiles. */
    private boolean both(LinDetector.Region r, LinLine ln, LinLine back, boolean blurred, List<Result> out) {
        back.reverseOf(ln);
        return read(r, ln, line, blurred, out) || read(r, back, rev, blurred, out);
    }

    /** Runs every wanted reader over the edges of l, with p as the unfiltered profile. */
    private boolean read(LinDetector.Region r, LinLine l, LinLine p, boolean blurred, List<Result> out) {
        ean.fitP = p.p;
        ean.fitN = p.n;
        ean.blurred = blurred;
        int n = ean.decode(l, mask & LinHit.EANUPC, hits, 0);
        n = c128.decode(l, mask, hits, n);
        n = c39.decode(l, mask, hits, n);
        n = c93.decode(l, mask, hits, n);
        n = codabar.decode(l, mask, hits, n);
        n = itf.decode(l, mask, hits, n);
        // DataBar scan modes are the format bits 7 to 9 moved down; stacked halves and rows are
        // left unread.
        int k = dataBar.scan(l.e, l.ne, l.firstFall, l.n, mask >> 7 & 7);
        for (int j = 0; j < k && n < hits.length; j++) {
            LinDataBar.Hit d = dataBar.hit(j);
            if (d.kind > LinDataBar.K_EXP) continue;
            LinHit h = new LinHit();
            h.fmt = LinHit.DATABAR << d.kind - 1;
            h.text = d.text;
            h.xs = d.xs;
            h.xe = d.xe;
            h.conf = d.conf;
            hits[n++] = h;
        }
        boolean any = false;
        for (int j = 0; j < n; j++) {
            LinHit h = hits[j];
            if (h.text == null) h = complete(l, p, h);
            if (h != null && h.text != null) any |= add(r, l, h, out);
        }
        return any;
    }

    /** EAN-13 fits seeded from the guards of both directions, with the region as the span. */
    private boolean deep(LinDetector.Region r, float sigma, List<Result> out) {
        float xs = (-r.hu - line.t0) / line.tdir, xe = (r.hu - line.t0) / line.tdir;
        for (int d = 0; d < 2; d++) {
            LinLine l = d == 0 ? line : rev;
            // Layout 0 is EAN-13.
            eanFit.guardSeeds(l.p, l.n, 0, d == 0 ? xs : l.n - 1 - xe, d == 0 ? xe : l.n - 1 - xs, sigma);
            for (int k = 0; k < eanFit.nSeedFound && !ctx.expired(); k++) {
                eanFit.deadlineNs = System.nanoTime() + ctx.nanosLeft();
                LinHit h = eanFit.fit(l.p, l.n, eanFit.seedX[k], eanFit.seedX[k] + 95 * eanFit.seedM[k], sigma,
                        noise, mask & LinHit.EANUPC);
                if (h != null) return add(r, l, h, out);
            }
        }
        return false;
    }

    /** Adds h as a result unless out holds it; true either way. */
    private boolean add(LinDetector.Region r, LinLine l, LinHit h, List<Result> out) {
        if (debug) System.err.println("  " + LinHit.name(h.fmt) + " " + h.text);
        // Corners: the hit's ends on the line, moved across the bars to the region's edges.
        float[] q = new float[8];
        for (int c = 0; c < 4; c++) {
            float t = c == 0 || c == 3 ? h.xs : h.xe, v = (c < 2 ? -r.hv : r.hv) - l.voff;
            q[2 * c] = l.ox + l.dx * t + r.bx * v;
            q[2 * c + 1] = l.oy + l.dy * t + r.by * v;
        }
        String f = LinHit.name(h.fmt);
        for (Result o : out)
            if (o.format.equals(f) && o.text.equals(h.text) && RapDecoder.overlap(o.corners, q)) return true;
        out.add(new Result(f, h.text, null, q, Math.max(1, Math.min(100, (int) (h.conf * 100)))));
        return true;
    }

    /** Reads the unread symbols of h by model fit; null when they stay unread. */
    private LinHit complete(LinLine l, LinLine p, LinHit h) {
        Options o = ctx.options;
        float sigma = Math.max(0.5f, deblur.estimateSigma(p, (int) h.xs, (int) h.xe + 1));
        if ((h.fmt & LinHit.EANUPC) != 0) {
            if (!o.eanService) return null;
            eanFit.deadlineNs = System.nanoTime() + ctx.nanosLeft();
            return h.layout == 1 ? eanFit.fit(p.p, p.n, h.xs, h.xe, sigma, noise, mask & LinHit.EANUPC)
                    : eanFit.fitShort(p.p, p.n, h.xs, h.xe, sigma, noise, mask & LinHit.EANUPC, h.layout);
        }
        if (!o.weak1D) return null;
        // Per format: element table, elements per symbol, edge of the first data symbol and
        // symbols per table entry (an ITF entry is a digit pair).
        float[][] pats;
        int len, first, per = 1;
        if (h.fmt == LinHit.C39) { pats = fit.code39(h.ratio); len = 9; first = h.e0 + 10; }
        else if (h.fmt == LinHit.ITF) { pats = fit.itf(h.ratio); len = 10; first = h.e0 + 4; per = 2; }
        else { pats = LinFit.C128; len = 6; first = h.e0; }
        int[] s = h.sym;
        for (int k = 0; k < h.nSym; k += per) {
            if (s[k] >= 0 && s[k + per - 1] >= 0) continue;
            // Code 39 has one gap element between symbols; ITF pairs and Code 128 symbols abut.
            int e = first + k / per * (h.fmt == LinHit.C39 ? len + 1 : len);
            int b = fit.fit(p.p, p.n, l.e, l.ne, l.firstFall, e, len, pats, pats.length, true, sigma, null);
            if (b < 0) return null;
            if (per == 2) { s[k] = b / 10; s[k + 1] = b % 10; }
            else s[k] = h.fmt == LinHit.C39 && b >= LinCode39.STAR ? b + 1 : b;
        }
        h.unknown = 0;
        h.text = h.fmt == LinHit.C39 ? LinCode39.text(s, h.nSym)
                : h.fmt == LinHit.ITF ? LinItf.text(s, h.nSym) : LinCode128.checkedText(s, h.nSym);
        return h;
    }
}
