package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The decoder's public entry. A live budget (below {@link #TIGHT_MS}) decodes the frame once: the
 * symbol decoders (QR family, Data Matrix) run their quick, escalate and finish stages, each
 * claiming what it read so that the other families skip it, then the 1D pipeline and the
 * line-scanned readers (PDF417, Aztec, MaxiCode, postal) take the time held back for them. A
 * relaxed budget hands the image to StillEngine, whose repeated calls on one image resume its
 * open cells.
 */
public final class RapDecoder {

    /** Budgets below this are live frames; at or above it, still images. */
    static final int TIGHT_MS = 100;
    /** Per-frame timing on stderr (-Drap.trace). */
    static boolean trace = Boolean.getBoolean("rap.trace");

    /** Held by reference: callers change timeBudgetMs between calls. */
    private final Options options;
    private final boolean stillWorker;
    private final FrameContext ctx = new FrameContext();
    private final QrDecoder qr = new QrDecoder();
    private final DmDecoder dm = new DmDecoder();
    private final LinDecoder lin = new LinDecoder();
    private final Pdf417 pdf = new Pdf417();
    private final Aztec aztec = new Aztec();
    private final MaxiCode maxi = new MaxiCode();
    private final Postal postal = new Postal();
    private StillEngine still;
    private boolean lastStill;
    /** Family of each unread quad (QR 0, DM 1, LIN 2, 3 for none), parallel to unread(). */
    List<Integer> lastUnreadFam = new ArrayList<>();

    public RapDecoder(Options options) {
        this(options, false);
    }

    /** With still set, a crop worker of StillEngine: every call decodes one still frame. */
    RapDecoder(Options options, boolean still) {
        this.options = options;
        stillWorker = still;
        ctx.still = still;
    }

    public List<Result> decode(LumaImage image) {
        lastStill = !stillWorker && options.timeBudgetMs >= TIGHT_MS;
        if (!lastStill) return decodeFrame(image);
        if (still == null) still = new StillEngine(options);
        List<Result> found = still.decode(image);
        lastUnreadFam = still.unreadFam();
        return found;
    }

    /** Forgets the recent decodes and the still image's plan. */
    public void reset() {
        ctx.clearRecent();
        if (still != null) still.reset();
    }

    /** Quads of the last call that look like codes but gave no text. */
    public List<float[]> unread() {
        return lastStill ? still.unread() : ctx.unread;
    }

    /** Per unread quad: 1 for 1D bars, else 0. */
    public List<Integer> unreadKinds() {
        ArrayList<Integer> kinds = new ArrayList<>();
        for (int fam : lastUnreadFam) kinds.add(fam == FrameContext.LIN ? 1 : 0);
        return kinds;
    }

    public boolean stillComplete() {
        return still != null && still.complete();
    }

    FrameContext ctx() {
        return ctx;
    }

    private boolean want(String format) {
        Set<String> f = options.formats;
        return f == null || f.isEmpty() || f.contains(format);
    }

    /** Claims the results from index from on, so that the other families skip them. */
    private void claim(int family, List<Result> out, int from) {
        for (int i = from; i < out.size(); i++) ctx.claim(family, out.get(i).corners, true);
    }

    List<Result> decodeFrame(LumaImage image) {
        long t0 = System.nanoTime();
        FrameContext c = ctx;
        ArrayList<Result> out = new ArrayList<>();
        c.begin(image, options);
        c.frame++;
        c.expireRecent(c.frame - FrameContext.REC_FRAMES);
        boolean tight = options.timeBudgetMs < TIGHT_MS;
        ArrayList<SymbolDecoder> ds = new ArrayList<>(2);
        if (want("QR_CODE") || want("MICRO_QR") || want("RMQR")) ds.add(qr);
        if (want("DATA_MATRIX")) ds.add(dm);
        boolean lines = LinHit.mask(options.formats) != 0;
        postal.wantPost = want("POSTNET");
        postal.wantRm = want("RM4SCC");
        postal.wantImb = want("IMB");
        postal.wantKix = want("KIX");
        boolean po = postal.wantPost || postal.wantRm || postal.wantImb || postal.wantKix;
        boolean pd = want("PDF417"), az = want("AZTEC"), mx = want("MAXICODE"), scan = pd || az || mx || po;
        if (ds.contains(qr) && qr.hasTracks(c)) {
            qr.trackStep(c, out);
            claim(FrameContext.QR, out, 0);
        }
        // The symbol decoders leave a share of the time to the line passes.
        long deadline = c.holdBack((lines ? 0.3f : 0) + (scan ? 0.2f : 0));
        int n = ds.size();
        int[] more = new int[n];
        for (int i = 0; i < n; i++) {
            // Each quick stage gets an even share of the time left, plus its decoder's fixed cost.
            c.setSlice(1f / (n - i));
            c.borrow(ds.get(i).fixedNs());
            int before = out.size();
            more[i] = ds.get(i).quick(c, out);
            claim(ds.get(i).family(), out, before);
        }
        // The lead may use all the time left, the others an even share. On live frames the lead
        // turns with the frame count; on relaxed ones every decoder leads.
        boolean first = true;
        for (int k = 0; k < n && out.size() < options.maxCodes && !c.budgetExpired(); k++) {
            int i = (int) ((k + c.frame) % n);
            if (more[i] == 0) continue;
            c.lead = first || !tight;
            first = false;
            if (c.lead) c.widenSlice(1f); else c.setSlice(1f / (n - k));
            int before = out.size();
            ds.get(i).escalate(c, out);
            claim(ds.get(i).family(), out, before);
        }
        c.lead = true;
        c.release(deadline);
        if (lines && out.size() < options.maxCodes) {
            c.setSlice(scan ? 0.6f : 1f);
            int before = out.size();
            lin.decode(c, out);
            claim(FrameContext.LIN, out, before);
        }
        // The line scan checks no clock, so it starts only while time is left; live frames and
        // cheap still cells scan every sixth line.
        if (scan && out.size() < options.maxCodes && c.budgetLeft() > 0) {
            c.setSlice(1f);
            pdf.detect(c, c.cheap || tight, az ? aztec : null, pd, mx ? maxi : null, po ? postal : null);
            pdf.decode(c, tight, out);
            if (az) { aztec.detect(c); aztec.decode(c, tight, out); }
            if (mx) { maxi.detect(c); maxi.decode(c, tight, out); }
            if (po) { postal.detect(c); postal.decode(c, tight, out); }
        }
        for (SymbolDecoder d : ds) d.finish(c, out);
        if (c.still && !c.noBlobs)
            for (float[] q : blobs()) if (!overlapsAny(q, out)) c.addUnread(q);
        // The QR decoder also reads full QR codes when asked only for Micro QR or rMQR; PLANET
        // comes with POSTNET.
        out.removeIf(r -> !want(r.format.equals("PLANET") ? "POSTNET" : r.format));
        while (out.size() > options.maxCodes) out.remove(out.size() - 1);
        for (Result r : out) c.remember(r.format, r.text, r.corners, c.frame);
        c.lastExpired = c.budgetExpired();
        lastUnreadFam = new ArrayList<>();
        for (int i = 0; i < c.unread.size(); i++) lastUnreadFam.add(c.unreadFam[i] < 0 ? 3 : (int) c.unreadFam[i]);
        if (trace) System.err.printf("  rap frame %d: %d codes, %d unread, %.1f ms%n",
                c.frame, out.size(), c.unread.size(), (System.nanoTime() - t0) / 1e6);
        return out;
    }

    /** Does q overlap a result or an unread quad of this frame? */
    private boolean overlapsAny(float[] q, List<Result> out) {
        for (Result r : out) if (overlap(q, r.corners)) return true;
        for (float[] u : ctx.unread) if (overlap(q, u)) return true;
        return false;
    }

    /** Do two quads overlap: the centre of either inside the other? */
    static boolean overlap(float[] a, float[] b) {
        return FrameContext.inQuad(a, 0, (b[0] + b[2] + b[4] + b[6]) / 4, (b[1] + b[3] + b[5] + b[7]) / 4, 0)
                || FrameContext.inQuad(b, 0, (a[0] + a[2] + a[4] + a[6]) / 4, (a[1] + a[3] + a[5] + a[7]) / 4, 0);
    }

    /** The coarse blob prepass over the whole image. */
    List<float[]> scanBlobs(LumaImage image) {
        ctx.begin(image, options);
        return blobs();
    }

    /**
     * Clusters of 8 px blocks with a swing of at least 40, joined across edges and corners, that
     * could hold a code: at least 3 x 3 blocks, half filled, no longer than 4:1, under a quarter
     * of the frame. Their boxes go to ctx.blobQuads.
     */
    private List<float[]> blobs() {
        FrameContext c = ctx;
        c.thresholdGrid();
        int gw = c.gridW, gh = c.gridH;
        boolean[] seen = new boolean[gw * gh];
        int[] stack = new int[gw * gh];
        for (int s = 0; s < gw * gh; s++) {
            if (seen[s] || c.blockContrast(s) < 40) continue;
            int top = 0, cells = 0, x0 = gw, y0 = gh, x1 = 0, y1 = 0;
            seen[s] = true;
            stack[top++] = s;
            while (top > 0) {
                int b = stack[--top], bx = b % gw, by = b / gw;
                cells++;
                x0 = Math.min(x0, bx); x1 = Math.max(x1, bx);
                y0 = Math.min(y0, by); y1 = Math.max(y1, by);
                for (int y = Math.max(0, by - 1); y <= Math.min(gh - 1, by + 1); y++)
                    for (int x = Math.max(0, bx - 1); x <= Math.min(gw - 1, bx + 1); x++)
                        if (!seen[y * gw + x] && c.blockContrast(y * gw + x) >= 40) {
                            seen[y * gw + x] = true;
                            stack[top++] = y * gw + x;
                        }
            }
            int bw = x1 - x0 + 1, bh = y1 - y0 + 1;
            if (bw < 3 || bh < 3 || cells * 2 < bw * bh || bw > bh * 4 || bh > bw * 4 || bw * bh * 4 > gw * gh) continue;
            float l = x0 * FrameContext.BLOCK, t = y0 * FrameContext.BLOCK,
                    r = Math.min(c.image.width, (x1 + 1) * FrameContext.BLOCK),
                    b = Math.min(c.image.height, (y1 + 1) * FrameContext.BLOCK);
            c.blobQuads.add(new float[] {l, t, r, t, r, b, l, b});
        }
        return c.blobQuads;
    }
}
