/*
 * Holds everything one decode call shares about a frame. begin() installs the image and options,
 * resets the per-frame caches and claims, and starts the time budget. After that, detectors read
 * lazily built products (pyramid levels, smoothed levels, integral image, block thresholds,
 * binarisation, Otsu and noise estimates), each computed once per frame into reused buffers.
 * Detectors publish candidate quads to the unread list and mark quads they take in a 16 px claim
 * mask, so other families can skip those cells. Decodes persist across frames in a packed record
 * array with a lazily rebuilt spatial hash, until expireRecent or clearRecent drops them. Stages
 * steer time through a movable work slice inside the deadline, and strip samplers with edge
 * trackers turn pixels into sub-pixel edge positions.
 */
package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Per-frame decoding state: the image pyramid, binarisation, noise
 * estimates, the time budget, the unread-candidate set, peer claims and
 * the recently decoded quads.
 * <p>Derived data is computed lazily and memoised, and buffers are reused
 * across frames.
 */
public final class FrameContext {

    /** Block edge length in pixels for adaptive thresholding. */
    public static final int BLOCK = 8;
    /** Below this min/max swing a block neighbourhood counts as flat. */
    public static final int MIN_CONTRAST = 20;
    /** Symbology families. */
    public static final int QR = 0;
    public static final int DM = 1;
    /**
     * remember() files every tag other than QR_CODE and DATA_MATRIX under this family value.
     */
    public static final int LIN = 2;
    /** Claim-mask cell size in pixels. */
    static final int CLAIM_CELL = 16;
    /** Margin around a decoded claim, in pixels. */
    static final float CLAIM_MARGIN = 20.0F;
    /** Hard deadline as a multiple of a tight budget. */
    static final double HARD_FACTOR = 1.15;
    /**
     * Pyramid depth: level(), smooth() and noise16() index fixed arrays of this size, so idx must
     * stay below it.
     */
    static final int LEVELS = 6;
    static final int REC_FRAMES = 10;
    /**
     * Cap on stored recent decodes; once it is reached, remember() drops any new decode that
     * matches no existing record.
     */
    private static final int REC_MAX = 1024;
    /** Floats per recent-decode record. */
    private static final int RF = 12;

    /** Event log; null disables logging. */
    static StringBuilder evLog;
    /**
     * Read once when the class loads, through Boolean.getBoolean on the system property rap.prof,
     * so setting the property later has no effect.
     */
    static final boolean PROF = Boolean.getBoolean("rap.prof");

    int planeStart;

    /**
     * Base image of the current frame and also pyramid level 0. begin() sets it, and it must run
     * before any sampler, threshold or claim method that reads the image.
     */
    public LumaImage image;
    public Options options;
    /** Deadline for this call. */
    private long deadline;
    /** Current work-slice deadline; equal to {@link #deadline} unless a
     *  stage moves it. */
    private long slice;
    /**
     * Written by trackEdges and trackEdgesR: true when the strip's first detected transition has
     * falling values.
     */
    public boolean firstFalling;
    boolean noBlobs;
    boolean lastExpired;
    /**
     * Tells claim() whether the mask still has to be sized and cleared for this frame; begin()
     * resets it, and the mask queries return early while it is false.
     */
    private boolean anyClaim;
    boolean cheap;
    boolean still;
    boolean mergeFrags;
    float upScale = 1.0F;
    /** Frame index within the current session. */
    long frame;
    /** Backstop set only for tight budgets; otherwise never expires. */
    private long hardDeadline = Long.MAX_VALUE;
    /* pyramid + derived buffers */
    private final LumaImage[] lv = new LumaImage[LEVELS];
    /**
     * Validity flags for lv. begin() clears all but level 0, so higher levels are rebuilt into
     * their kept buffers on first use each frame.
     */
    private final boolean[] lvOk = new boolean[LEVELS];
    /**
     * Per-level output buffers of smooth(); each call overwrites the previous result for that
     * level.
     */
    private final LumaImage[] sm = new LumaImage[LEVELS];
    private int[] integ = new int[0];
    /**
     * One threshold byte per 8 px block, row-major with gridW blocks per row; 0 is reserved inside
     * thresholdGrid() for blocks not yet resolved.
     */
    private byte[] thr = new byte[0];
    /**
     * Block-grid size set by thresholdGrid(); threshold() and binarized() index with it, so it is
     * meaningful only after the grid is built for the frame.
     */
    public int gridW, gridH;
    /**
     * Per-block sampled minimum, maximum and mean; bmean also serves as the -1 marker for blocks
     * filled by the neighbour pass.
     */
    private int[] bmin = new int[0], bmax = new int[0], bmean = new int[0];
    private boolean thrOk, integOk;
    private byte[] bin = new byte[0];
    private boolean binOk;
    /**
     * Cached Otsu threshold; begin() sets -1, meaning not yet computed.
     */
    private int otsu;
    /** Scratch histogram shared by otsu() and noise16(). */
    private final int[] hist = new int[256];
    /**
     * Cached noise16() result per level, -1 until computed for this frame.
     */
    private final int[] noise = new int[LEVELS];

    /* Unread candidates, published by detection for resolution. */
    final ArrayList<float[]> unread = new ArrayList<>();
    /**
     * Family of unread.get(i) at index i, grown in step with the list; -1 when the caller gave
     * none.
     */
    byte[] unreadFam = new byte[64];
    /** Fallback quads found as blobs. */
    final ArrayList<float[]> blobQuads = new ArrayList<>();
    /** Claims: quads a peer has already taken, with family and decoded flag. */
    float[] claimQ = new float[256];
    /**
     * Parallel to claimQ, which stores 8 floats per claim. All three arrays grow together when
     * nClaims reaches claimFam.length.
     */
    byte[] claimFam = new byte[32];
    boolean[] claimDec = new boolean[32];
    int nClaims;
    /** Per 16 px cell: bit (1 << family) for decoded claims, (16 << family)
     *  for reads in progress. */
    private byte[] claimMask = new byte[0];
    /**
     * Mask size in cells, width / 16 + 1 by height / 16 + 1, fixed at the frame's first claim.
     */
    private int cmW, cmH;

    /** Decoded quads: {p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y,
     *  cx, cy, r2, margin} per slot. */
    private float[] rec = new float[768];
    /**
     * Per slot: the frame of the last sighting, a hash of tag and text, and the family code, all
     * parallel to the 12-float records.
     */
    private int[] recFrame = new int[64], recKey = new int[64];
    private byte[] recFam = new byte[64];
    private int nRec;
    /** Content version of the recent set, bumped by every mutation so the
     *  spatial grid rebuilds when needed. */
    int recVer;
    /** Spatial hash over the recent set: cell -> rec slots. */
    private int gVer = -1, gX0, gY0, gCs = 96, gW, gH;
    /**
     * Compressed layout: the slots overlapping cell c are gItems[gStart[c]] up to, but not
     * including, gItems[gStart[c + 1]].
     */
    private int[] gStart = new int[2];    // CSR
    private int[] gItems = new int[0];
    /**
     * Per-cell write cursors, used only while buildRecGrid() fills gItems.
     */
    private int[] gFill = new int[0];
    /** EWMA of the noted module size; valid only while anyRecent(). */
    private float modEma;
    /** Band cursor; -1 = unarmed. */
    float bandCursor = -1;
    /** Bumped by clearRecent(). */
    int epoch;
    boolean lead = true;

    /**
     * Appends one tab-separated line of tag, the quad's eight coordinates rounded to integers, and
     * note. evLog is read once into a local so the null check and the appends use the same
     * builder; with logging on, q needs at least 8 entries.
     */
    static void ev(String tag, float[] q, String note) {
        StringBuilder log = evLog;
        if (log == null) return;
        log.append(tag).append('\t');
        for (int i = 0; i < 8; i++) log.append(i > 0 ? "," : "").append(Math.round(q[i]));
        log.append('\t').append(note).append('\n');
    }

    /**
     * Family -1 marks a candidate that belongs to no particular family.
     */
    public void addUnread(float[] q) { addUnread(-1, q); }

    public void addUnread(int family, float[] q) {
        // Null or short quads are ignored, and the list stops growing at 4096 entries. The quad
        // array is stored by reference, not copied.
        if (q == null || q.length < 8 || unread.size() >= 4096) return;
        // Grow the family array before writing, so index unread.size() always fits.
        if (unread.size() == unreadFam.length)
            unreadFam = Arrays.copyOf(unreadFam, unreadFam.length * 2);
        unreadFam[unread.size()] = (byte) family;
        unread.add(q);
    }
    /**
     * Compares by identity: only the very array objects added to blobQuads match, and an equal
     * copy does not.
     */
    boolean isBlob(float[] q) {
        for (int i = 0; i < blobQuads.size(); i++) if (blobQuads.get(i) == q) return true;
        return false;
    }

    /** Record a claim on quad q and mark it in the spatial mask. A decoded
     *  claim gets a wider margin than a read in progress. */
    public void claim(int family, float[] q, boolean decoded) {
        // Quads shorter than 8 floats are ignored. The corners are copied into claimQ, so later
        // changes to q do not alter the stored claim.
        if (q == null || q.length < 8) return;
        int i = nClaims;
        // When full, claimQ grows to i * 16 floats, twice its 8-per-claim size, which keeps it
        // aligned with the doubled family and flag arrays.
        if (i == claimFam.length) {
            claimQ = Arrays.copyOf(claimQ, i * 16);
            claimFam = Arrays.copyOf(claimFam, i * 2);
            claimDec = Arrays.copyOf(claimDec, i * 2);
        }
        System.arraycopy(q, 0, claimQ, i * 8, 8);
        claimFam[i] = (byte) family;
        claimDec[i] = decoded;
        nClaims = i + 1;
        if (!anyClaim) { // first claim of the frame: size and clear the mask
            // Cells cover every pixel. Example: a 100 px wide image gives 100 / 16 + 1 = 7
            // columns, the last one partial.
            cmW = image.width / CLAIM_CELL + 1;
            cmH = image.height / CLAIM_CELL + 1;
            if (claimMask.length < cmW * cmH) claimMask = new byte[cmW * cmH];
            Arrays.fill(claimMask, 0, cmW * cmH, (byte) 0);
            anyClaim = true;
        }
        // Decoded claims reserve 20 px around the quad; reads in progress reserve 8 px.
        float margin = decoded ? CLAIM_MARGIN : 8;
        float l = Math.min(Math.min(q[0], q[2]), Math.min(q[4], q[6])) - margin;
        float r = Math.max(Math.max(q[0], q[2]), Math.max(q[4], q[6])) + margin;
        float t = Math.min(Math.min(q[1], q[3]), Math.min(q[5], q[7])) - margin;
        float b = Math.max(Math.max(q[1], q[3]), Math.max(q[5], q[7])) + margin;
        // Bounding box of the grown quad in cells, clipped to the mask. Example: corners spanning
        // x 40..90 with margin 20 give l = 20 and r = 110, so columns 1 to 6.
        int x0 = Math.max(0, (int) l / CLAIM_CELL), x1 = Math.min(cmW - 1, (int) r / CLAIM_CELL);
        int y0 = Math.max(0, (int) t / CLAIM_CELL), y1 = Math.min(cmH - 1, (int) b / CLAIM_CELL);
        // Decoded claims set bit family (1, 2 or 4) and reads in progress set bit family + 4 (16,
        // 32 or 64), so both kinds can coexist in one cell.
        byte bit = decoded ? (byte) (1 << family) : (byte) (16 << family);
        // Boxes less than three cells wide or tall are marked whole. Larger ones mark only cells
        // whose centre lies inside the quad, using the same margin as tolerance.
        boolean bboxOnly = x1 - x0 < 2 || y1 - y0 < 2;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++)
            // small footprints mark their whole box; larger ones test cell centres
            if (bboxOnly || inQuad(q, 0, ((float) x + 0.5f) * CLAIM_CELL,
                    ((float) y + 0.5f) * CLAIM_CELL, margin))
                claimMask[cmW * y + x] |= bit;
    }

    /** Is (x, y) inside the quad at offset o, allowing tol per unit edge length? */
    static boolean inQuad(float[] q, int o, float x, float y, float tol) {
        // For each edge a->b, the cross product of the edge with the point offset equals the
        // signed distance from the edge line times the edge length. Comparing it with tol * len
        // therefore tests a perpendicular tolerance of tol pixels, and points within tol of a line
        // count for neither side.
        int pos = 0, neg = 0;
        for (int i = 0; i < 4; i++) {
            int a = o + i * 2, b = o + ((i + 1) & 3) * 2;
            float cross = (q[b] - q[a]) * (y - q[a + 1]) - (q[b + 1] - q[a + 1]) * (x - q[a]);
            float len = (float) Math.sqrt((q[b] - q[a]) * (q[b] - q[a]) + (q[b + 1] - q[a + 1]) * (q[b + 1] - q[a + 1]));
            float s = tol * len;
            if (cross > s) pos++; else if (cross < -s) neg++;
        }
        // The point is inside when no edge puts it on the opposite side; accepting all-positive or
        // all-negative makes the test work for either winding. Example: unit square
        // (0,0),(1,0),(1,1),(0,1) and point (0.5,0.5) give cross 0.5 on every edge, so pos = 4,
        // neg = 0, and the result is true.
        return pos == 0 || neg == 0;
    }

    /** Claim bits of other families in the 16 px cell holding (x, y), else 0. */
    public int claimedByOther(int family, float x, float y) {
        // Without a claim this frame, the mask may still hold an earlier frame's bits, so it is
        // not read.
        if (!anyClaim) return 0;
        // Points outside the mask read as unclaimed.
        int cx = (int) x / CLAIM_CELL, cy = (int) y / CLAIM_CELL;
        if (cx < 0 || cy < 0 || cx >= cmW || cy >= cmH) return 0;
        int bits = claimMask[cy * cmW + cx];
        // 17 << family clears both the decoded and the in-progress bit of the asking family.
        // Example: family 1 masks out 2 | 32, so a cell holding 2 | 4 returns 4.
        return bits & ~(17 << family);
    }

    public boolean anyClaims() { return anyClaim; }

    /**
     * Free column spans at row y: the maximal runs of 16 px cells without
     * another family's claim bits in {@code floor}, as half-open [x0,x1)
     * ranges written to {@code out}. Returns the span count.
     */
    public int freeSpans(int family, int y, int width, float spread, int floor, int[] out) {
        // With no claims, the whole row is one free span [0, width); out needs room for two
        // entries even then.
        if (!anyClaim) { out[0] = 0; out[1] = width; return 1; }
        int cmw = cmW, cmh = cmH;
        // y and x are in the caller's coordinates, and multiplying by spread maps them onto the
        // base image the mask was built for. Example: with spread 2 on a half-size level, y = 40
        // reads mask row 80 / 16 = 5.
        int row = (int) (y * spread) / CLAIM_CELL;
        if (row >= cmh) row = cmh - 1;
        int base = row * cmw;
        // A cell blocks only when it holds a bit that belongs to another family and is also set in
        // floor. floor therefore chooses whether decoded bits, in-progress bits or both count.
        int mask = ~(17 << family) & floor;
        // Width of one mask cell in caller pixels, used to convert cell indices back to x.
        float xsp = CLAIM_CELL / spread;
        int x1max = Math.min(cmw, (int) ((width - 1) * spread) / CLAIM_CELL + 1);
        int n = 0, start = -1;
        // The loop runs one step past x1max so that a span still open at the right edge is closed
        // and written.
        for (int x = 0; x <= x1max; x++) {
            if (x < x1max && (claimMask[base + x] & mask) == 0) {
                if (start < 0) start = x;
            } else if (start >= 0) {
                // Once out is full, later spans are dropped, but scanning continues to the end.
                if (n * 2 + 2 <= out.length) {
                    // Example: spread 2 and a free run of cells 3 to 5 (closed at x = 6) give [24,
                    // 48), with the end capped at width.
                    out[n * 2] = (int) (start * xsp);
                    out[n * 2 + 1] = Math.min(width, (int) (x * xsp));
                    n++;
                }
                start = -1;
            }
        }
        return n;
    }

    /**
     * Fraction of the 16 px cells covering [x0,x1)×[y0,y1) that hold
     * another family's claim bits in {@code floor}.
     */
    public float claimedShare(int family, int x0, int y0, int x1, int y1, int floor) {
        // Counts every mask cell touched by the pixel box, clipped to the mask. Example: four
        // cells, one holding another family's bit that floor selects, give 0.25.
        if (!anyClaim) return 0;
        int cx0 = Math.max(0, x0 / CLAIM_CELL), cy0 = Math.max(0, y0 / CLAIM_CELL);
        int cx1 = Math.min(cmW - 1, (x1 - 1) / CLAIM_CELL);
        int cy1 = Math.min(cmH - 1, (y1 - 1) / CLAIM_CELL);
        int hit = 0, n = 0;
        for (int y = cy0; y <= cy1; y++) for (int x = cx0; x <= cx1; x++) {
            n++;
            if ((claimMask[y * cmW + x] & (~(17 << family) & floor)) != 0) hit++;
        }
        return n == 0 ? 0 : (float) hit / n;
    }

    /** Deterministic uniform [0,1) hashed from the frame counter and two keys. */
    float rand01(int family, int salt) {
        // Multiplies each key by its own odd 64-bit constant and sums them. Alternating xor-shifts
        // and multiplies then spread every input bit into the high bits. The top 24 bits divided
        // by 2^24 give a value below 1, and equal inputs always give the same value.
        long h = frame * 0x9E3779B97F4A7C15L + family * 0xBF58476D1CE4E5B9L
                + salt * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        h *= 0xD6E8FEB86659FD93L;
        h ^= h >>> 32;
        h *= 0xD6E8FEB86659FD93L;
        h ^= h >>> 29;
        return (float) ((h >>> 40) / 16777216.0);
    }

    /* ===================================================================
     * Recently decoded quads.
     * ================================================================== */

    /** Record a decode at the given quad. A record with the same tag and
     *  text near the same centre is updated in place. */
    void remember(String tag, String text, float[] q, long seq) {
        // A valid call bumps recVer before the REC_MAX check, so the spatial hash rebuilds on its
        // next use even if this decode is then dropped.
        if (q == null || q.length < 8) return;
        recVer++;
        float cx = (q[0] + q[2] + q[4] + q[6]) / 4;
        float cy = (q[1] + q[3] + q[5] + q[7]) / 4;
        // big is the mean side length of the quad; it scales both the match radius and the stored
        // margins.
        float big = (float) (Math.hypot(q[2] - q[0], q[3] - q[1]) + Math.hypot(q[4] - q[2], q[5] - q[3])
                + Math.hypot(q[6] - q[4], q[7] - q[5]) + Math.hypot(q[0] - q[6], q[1] - q[7])) / 4;
        // Records are keyed on this combined hash, not on the strings themselves.
        int key = tag.hashCode() * 31 + text.hashCode();
        int at = -1;
        // A record matches when its key is equal and its centre lies within 2 * big of the new
        // centre (squared distance under 4 * big²). The first match is reused, so a code seen
        // again moves its slot instead of adding one.
        for (int i = 0; i < nRec && at < 0; i++) if (recKey[i] == key)
            if ((rec[i * RF + 8] - cx) * (rec[i * RF + 8] - cx)
                    + (rec[i * RF + 9] - cy) * (rec[i * RF + 9] - cy) < big * big * 4) at = i;
        if (at < 0) {
            if (nRec >= REC_MAX) return;
            // The four arrays grow together; rec starts at 768 floats, which is 64 slots of 12.
            if (nRec == recKey.length) {
                rec = Arrays.copyOf(rec, rec.length * 2);
                recFrame = Arrays.copyOf(recFrame, nRec * 2);
                recKey = Arrays.copyOf(recKey, nRec * 2);
                recFam = Arrays.copyOf(recFam, nRec * 2);
            }
            at = nRec++;
        }
        System.arraycopy(q, 0, rec, at * RF, 8);
        // The margin is 1.25 * big. Slot 10 stores its square as the radius of a prefilter circle,
        // and slot 11 stores half the mean side as the inQuad tolerance. Example: a 40 px square
        // gives r2 = 2500 (radius 50) and tolerance 20.
        float margin = big * 0.75f + 0.5f * big;
        rec[at * RF + 8] = cx; rec[at * RF + 9] = cy;
        rec[at * RF + 10] = margin * margin;
        rec[at * RF + 11] = 0.5f * big;
        // seq is narrowed to int; expireRecent and claimRecent compare their cutoffs against this
        // value.
        recFrame[at] = (int) seq;
        recKey[at] = key;
        // Family code taken from the tag, matching the QR, DM and LIN values.
        recFam[at] = (byte) (tag.equals("QR_CODE") ? QR : tag.equals("DATA_MATRIX") ? DM : LIN);
    }

    /** Forget quads last seen before the cutoff frame. */
    void expireRecent(long cutoff) {
        // Compacts in place and keeps the surviving records in their original order. A cutoff
        // above every stored frame empties the set.
        recVer++;
        int m = 0;
        for (int i = 0; i < nRec; i++) {
            if (recFrame[i] < cutoff) continue;
            if (m != i) {
                System.arraycopy(rec, i * RF, rec, m * RF, RF);
                recFrame[m] = recFrame[i];
                recKey[m] = recKey[i];
                recFam[m] = recFam[i];
            }
            m++;
        }
        nRec = m;
    }

    /** Claim every quad decoded at or after the cutoff frame. */
    void claimRecent(long cutoff) {
        // Requires begin() for this frame, because claim() sizes the mask from image. Each
        // qualifying quad is claimed as decoded, so it gets the 20 px margin and the low-nibble
        // bit of its family.
        for (int i = 0; i < nRec; i++)
            if (recFrame[i] >= cutoff) {
                int o = i * RF;
                claim(recFam[i], java.util.Arrays.copyOfRange(rec, o, o + 8), true);
            }
    }

    /** Horizontal spans at row y covered by recent quads, each edge pushed
     *  out by 2 * margin * (grow - shrink); written sorted and merged to
     *  {@code out}. Returns the span count. */
    int knownSpans(float y, float grow, float shrink, float[] out) {
        int n = 0;
        for (int r = 0; r < nRec; r++) {
            int o = r * RF;
            float cy = rec[o + 9], r2 = rec[o + 10];
            // The row can meet record r only if it lies within the record's prefilter radius of
            // the centre.
            if ((y - cy) * (y - cy) > r2) continue;
            // Signed offset in pixels applied to every edge. Slot 11 is half the mean side, so
            // this equals the mean side times (grow - shrink); negative values shrink the quad.
            float margin = rec[o + 11] * 2 * (grow - shrink);
            // Twice the signed area via the shoelace sum. Its sign fixes the winding, so the
            // half-plane tests below face inward either way.
            float area = 0;
            for (int i = 0; i < 4; i++) {
                int a = o + i * 2, b = o + ((i + 1) & 3) * 2;
                area += rec[a] * rec[b + 1] - rec[b] * rec[a + 1];
            }
            float sign = area >= 0 ? 1 : -1;
            float x0 = -Float.MAX_VALUE, x1 = Float.MAX_VALUE;
            boolean empty = false;
            // Clip the row to each edge's inner half-plane, pushed outward by margin. The
            // constraint a_ * x + c >= 0 bounds x from below when a_ > 0 and from above when a_ <
            // 0.
            for (int i = 0; i < 4 && !empty; i++) {
                int a = o + i * 2, b = o + ((i + 1) & 3) * 2;
                float dx = rec[b] - rec[a], dy = rec[b + 1] - rec[a + 1];
                float len = (float) Math.sqrt(dx * dx + dy * dy);
                float a_ = -sign * dy;
                float c = sign * (dx * (y - rec[a + 1]) + dy * rec[a]) + margin * len;
                // An edge nearly parallel to the row gives no bound on x: the row is either wholly
                // inside its half-plane (c >= 0) or wholly outside.
                if (Math.abs(a_) < 1e-6f * len) { if (c < 0) empty = true; }
                else {
                    float x = -c / a_;
                    if (a_ > 0) { if (x > x0) x0 = x; } else if (x < x1) x1 = x;
                }
            }
            // A row that misses the grown quad is skipped; once out is full, the remaining records
            // are not examined.
            if (empty || x0 > x1) continue;
            if (n * 2 + 2 > out.length) break;
            int i = n++;
            // Insertion sort on the start coordinate keeps out ordered as spans arrive.
            while (i > 0 && out[i * 2 - 2] > x0) {
                out[i * 2] = out[i * 2 - 2]; out[i * 2 + 1] = out[i * 2 - 1]; i--;
            }
            out[i * 2] = x0; out[i * 2 + 1] = x1;
        }
        int m = 0;
        // Merge overlapping or touching spans in place. Example: [10, 30], [25, 40], [50, 60]
        // become [10, 40], [50, 60], and the method returns 2.
        for (int i = 0; i < n; i++) {
            if (m > 0 && out[i * 2] <= out[m * 2 - 1]) {
                if (out[i * 2 + 1] > out[m * 2 - 1]) out[m * 2 - 1] = out[i * 2 + 1];
            } else { out[m * 2] = out[i * 2]; out[m * 2 + 1] = out[i * 2 + 1]; m++; }
        }
        return m;
    }

    boolean anyRecent() { return nRec > 0; }

    /**
     * Resets the whole recent-decode state and bumps epoch. recVer also changes, so the spatial
     * hash empties on its next use.
     */
    void clearRecent() { recVer++; epoch++; nRec = 0; modEma = 0; bandCursor = -1; planeStart = 0; lastExpired = false; }

    /** Fold a measured module size into the running average. */
    void noteModule(float module) {
        // Exponential average with weight 0.3 on the new value. 0 means empty, so the first value
        // is taken as is. Example: 8 then 10 gives 0.3 * 10 + 0.7 * 8 = 8.6.
        modEma = modEma != 0 ? module * 0.3f + modEma * 0.7f : module;
    }

    /**
     * Reports 0 once the recent set is empty, even though modEma keeps its value until
     * clearRecent().
     */
    float recentModule() { return nRec > 0 ? modEma : 0; }

    /** Recent decodes whose centre lies in the band [y0, y1). */
    int recentRows(float y0, float y1) {
        // Counts by centre only, so a quad straddling the band counts only if its centre lies
        // inside the band.
        int n = 0;
        for (int i = 0; i < nRec; i++) if (rec[i * RF + 9] >= y0 && rec[i * RF + 9] < y1) n++;
        return n;
    }

    /** Is (x, y) inside a recent quad, with that quad's margin? */
    public boolean recentHit(float x, float y) {
        // Looks up only the one grid cell holding the point. buildRecGrid enters each record into
        // every cell its circle box touches, so no record covering the point is missed. The circle
        // test is a cheap reject before the quad test.
        int cell = recCell(x, y);
        if (cell < 0) return false;
        for (int k = gStart[cell + 1], i = gStart[cell]; i < k; i++) {
            int o = gItems[i] * RF;
            float ex = x - rec[o + 8], ey = y - rec[o + 9];
            if (ex * ex + ey * ey <= rec[o + 10] && inQuad(rec, o, x, y, rec[o + 11])) return true;
        }
        return false;
    }

    private int recCell(float x, float y) {
        // Rebuilds lazily whenever a mutation has changed recVer since the last build.
        if (gVer != recVer) buildRecGrid();
        float px = x - gX0, py = y - gY0;
        if (px < 0 || py < 0) return -1;
        int cx = (int) px / gCs, cy = (int) py / gCs;
        // Points left of or above the grid origin, or past its far edge, lie in no record's box
        // and yield -1.
        return cx >= gW || cy >= gH ? -1 : cy * gW + cx;
    }

    private void buildRecGrid() {
        // Marks the grid current first. With no records, the 0 x 0 grid makes recCell return -1.
        gVer = recVer;
        gW = gH = 0;
        if (nRec == 0) return;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE,
                maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (int r = 0; r < nRec; r++) {
            int o = r * RF;
            // Each record's box is its prefilter circle, padded by 1 px.
            float margin = (float) Math.sqrt(rec[o + 10]) + 1;
            minX = Math.min(minX, rec[o + 8] - margin);
            maxX = Math.max(maxX, rec[o + 8] + margin);
            minY = Math.min(minY, rec[o + 9] - margin);
            maxY = Math.max(maxY, rec[o + 9] + margin);
        }
        gX0 = (int) Math.floor(minX); gY0 = (int) Math.floor(minY);
        float span = maxX - gX0, spanY = maxY - gY0;
        gCs = 96; // cell size doubles until the grid has at most 4096 cells
        while ((span / gCs + 1) * (spanY / gCs + 1) > 4096) gCs *= 2;
        gW = (int) (span / gCs) + 1;
        gH = (int) (spanY / gCs) + 1;
        int cells = gW * gH;
        if (gStart.length < cells + 1) gStart = new int[cells + 1];
        java.util.Arrays.fill(gStart, 0, cells + 1, 0);
        // Two passes. The first counts entries per cell into gStart[c + 1], and the second writes
        // record indices. Both must visit the same cells, or the counts and the writes would not
        // line up.
        for (int pass = 0; pass < 2; pass++) {
            for (int r = 0; r < nRec; r++) {
                int o = r * RF;
                float margin = (float) Math.sqrt(rec[o + 10]) + 1;
                int x0 = Math.max(0, (int) (rec[o + 8] - margin - gX0) / gCs);
                int x1 = Math.min(gW - 1, (int) (rec[o + 8] + margin - gX0) / gCs);
                int y0 = Math.max(0, (int) (rec[o + 9] - margin - gY0) / gCs);
                int y1 = Math.min(gH - 1, (int) (rec[o + 9] + margin - gY0) / gCs);
                for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
                    int c = y * gW + x;
                    if (pass == 0) gStart[c + 1]++;
                    else gItems[gFill[c]++] = r;
                }
            }
            if (pass == 0) {
                // The prefix sum turns counts into start offsets, with gStart[cells] as the total.
                // gFill copies the starts to act as per-cell write cursors in pass two.
                for (int c = 0; c < cells; c++) gStart[c + 1] += gStart[c];
                if (gItems.length < gStart[cells]) gItems = new int[gStart[cells]];
                if (gFill.length < cells) gFill = new int[cells];
                System.arraycopy(gStart, 0, gFill, 0, cells);
            }
        }
    }

    private float[] sideScratch = new float[64];

    /** Median of the recent quads' mean side lengths; 0 with fewer than three. */
    float recentSide() {
        // Slot 11 holds half the mean side, so doubling it recovers the side. For an even count,
        // the upper of the two middle values is returned.
        if (nRec < 3) return 0;
        if (sideScratch.length < nRec) sideScratch = new float[nRec + 64];
        for (int i = 0; i < nRec; i++) sideScratch[i] = rec[i * RF + 11] * 2;
        java.util.Arrays.sort(sideScratch, 0, nRec);
        return sideScratch[nRec / 2];
    }

    /** Is (x, y) inside a recent quad, with its margin scaled by 2 * grow? */
    boolean recentInside(float x, float y, float grow) {
        // Same lookup as recentHit, but the inQuad tolerance is grow times the quad's mean side. A
        // negative grow requires the point to lie that far inside, and the circle prefilter still
        // caps how far outside a point may be.
        int cell = recCell(x, y);
        if (cell < 0) return false;
        for (int k = gStart[cell + 1], i = gStart[cell]; i < k; i++) {
            int o = gItems[i] * RF;
            float ex = x - rec[o + 8], ey = y - rec[o + 9];
            if (ex * ex + ey * ey <= rec[o + 10] && inQuad(rec, o, x, y, 2 * grow * rec[o + 11]))
                return true;
        }
        return false;
    }

    /** Does quad q overlap a recent decode: its centre inside a recent quad,
     *  or a recent quad's centre inside q? */
    boolean recentOverlaps(float[] q) {
        // Either test is enough: the candidate's centre inside a recent quad with that quad's
        // tolerance, or a recent centre inside the candidate with no tolerance. Records are
        // scanned linearly, not through the grid, and q needs at least 8 floats.
        float cx = (q[0] + q[2] + q[4] + q[6]) / 4;
        float cy = (q[1] + q[3] + q[5] + q[7]) / 4;
        for (int r = 0; r < nRec; r++) {
            int o = r * RF;
            if (((cx - rec[o + 8]) * (cx - rec[o + 8]) + (cy - rec[o + 9]) * (cy - rec[o + 9]) <= rec[o + 10]
                    && inQuad(rec, o, cx, cy, rec[o + 11]))
                    || inQuad(q, 0, rec[o + 8], rec[o + 9], 0)) return true;
        }
        return false;
    }

    /* ======================================================= lifecycle */

    void begin(LumaImage image, Options options) {
        // Only per-frame state is reset here; recent decodes, the frame counter and the reused
        // buffers carry over between calls.
        unread.clear();
        blobQuads.clear();
        nClaims = 0;
        anyClaim = false;
        this.image = image;
        this.options = options;

        long now = System.nanoTime();
        // Budgets below 1 ms are raised to 1 ms. Example: timeBudgetMs 30 sets the deadline
        // 30,000,000 ns from now, and the slice starts equal to it.
        deadline = now + Math.max(1, options.timeBudgetMs) * 1_000_000L;
        slice = deadline;
        // Only budgets below RapDecoder.TIGHT_MS get a backstop at HARD_FACTOR times the budget;
        // for example, 20 ms gives 23 ms. Larger budgets never hard-expire.
        hardDeadline = options.timeBudgetMs < RapDecoder.TIGHT_MS
                ? now + (long) (Math.max(1, options.timeBudgetMs) * HARD_FACTOR * 1e6)
                : Long.MAX_VALUE;
        // Level 0 aliases the caller's image; higher levels keep their buffers but are marked
        // stale.
        lv[0] = image;
        Arrays.fill(lvOk, false);
        lvOk[0] = true;

        // Lazily built products are invalidated by flag only, so their arrays are reused whenever
        // they are big enough.
        binOk = thrOk = integOk = false;
        otsu = -1;
        Arrays.fill(noise, -1);
    }

    /** Has the current work slice run out? */
    public boolean expired() {
        // Compares against the slice, not the deadline, so a stage that moved the slice sees its
        // own limit.
        return System.nanoTime() > slice;
    }

    /** Extend the work slice by {@code nanos}. */
    void borrow(long nanos) {
        // Moves only the slice; the deadline and hardDeadline are unchanged.
        slice += nanos;
    }

    /** Extend the slice by {@code want}, but not past the deadline plus
     *  {@code over} (and never below its current value). */
    void borrowWithin(long want, long over) {
        // Example: slice 5 ms before the deadline, want 10 ms and over 2 ms give min(deadline + 5
        // ms, deadline + 2 ms), so the slice ends 2 ms past the deadline. A slice already beyond
        // deadline + over stays where it is.
        slice = Math.min(slice + want, Math.max(slice, deadline + over));
    }

    public boolean hardExpired() { return System.nanoTime() > hardDeadline; }
    /**
     * Checks the deadline itself and ignores any slice extended beyond it.
     */
    public boolean budgetExpired() { return System.nanoTime() > deadline; }

    /** Nanoseconds left on the current work slice; negative once it has passed. */
    public long nanosLeft() { return slice - System.nanoTime(); }

    /** Nanoseconds left before the deadline. */
    public long budgetLeft() { return deadline - System.nanoTime(); }

    /** Pull the deadline in, holding back {@code share} of the time left;
     *  returns the previous deadline for {@link #release}. */
    long holdBack(float share) {
        // Example: 40 ms left and share 0.25 move the deadline to 30 ms from now, and a deadline
        // already passed becomes now. The slice is reset to the new deadline, which drops any
        // borrowed time.
        long d = deadline;
        long t = System.nanoTime();
        deadline = t + (long) (Math.max(0, d - t) * (1 - share));
        slice = deadline;
        return d;
    }

    /**
     * Restores both deadline and slice to the value holdBack returned; the two calls pair in that
     * order.
     */
    void release(long d) { deadline = d; slice = d; }

    /** Extend the work slice to {@code frac} of the time left on the
     *  deadline; never narrows it. Returns the previous slice for
     *  {@link #restoreSlice}. */
    long widenSlice(float frac) {
        // Example: 20 ms left and frac 0.5 give a candidate 10 ms from now; if the current slice
        // already ends 15 ms from now, it is kept.
        long prev = slice;
        long t = System.nanoTime();
        slice = t + (long) (Math.max(0, deadline - t) * frac);
        if (slice < prev) slice = prev; // widening never narrows
        return prev;
    }

    void restoreSlice(long prev) { slice = prev; }

    /** Set the slice to {@code frac} of the time left on the deadline,
     *  measured from now; 1.0 or more means the deadline itself. */
    void setSlice(float frac) {
        long t = System.nanoTime();
        // Unlike widenSlice, this may shrink the slice, and a frac below 1 counts from now rather
        // than from the old slice.
        slice = frac >= 1f ? deadline
                : t + (long) (Math.max(0, deadline - t) * frac);
    }

    /** Pyramid level idx: level idx-1 halved by 2x2 averaging, built on demand. */
    public LumaImage level(int idx) {
        // Missing lower levels are built first by recursion; idx must lie in 0..LEVELS - 1.
        if (lvOk[idx]) return lv[idx];
        LumaImage src = level(idx - 1);
        int w = src.width >> 1, h = src.height >> 1;
        LumaImage dst = lv[idx];
        // A new buffer is taken when none exists, when the size changed, or when the slot holds
        // the caller's image, so the caller's pixels are never written.
        if (dst == null || dst == image || dst.width != w || dst.height != h)
            dst = new LumaImage(new byte[Math.max(1, w * h)], w, h, w);
        byte[] s = src.data, d = dst.data;
        int sr = src.rowStride;
        for (int y = 0; y < h; y++) {
            int si = 2 * y * sr, di = y * w;
            // Each output is the rounded mean of a 2x2 source block; for example, 10, 11, 12, 13
            // give (46 + 2) >> 2 = 12. An odd last row or column is dropped.
            for (int x = 0; x < w; x++, si += 2)
                d[di + x] = (byte) (((s[si] & 0xFF) + (s[si + 1] & 0xFF)
                        + (s[si + sr] & 0xFF) + (s[si + sr + 1] & 0xFF) + 2) >> 2);
        }
        lv[idx] = dst;
        lvOk[idx] = true;
        return dst;
    }

    /** Box blur of a pyramid level over a (2 * (rad / 2) + 1) square window,
     *  scaled by 1 / rad², with clamped edges. */
    public LumaImage smooth(int idx, int rad) {
        // The result is packed with stride equal to width and is overwritten by the next smooth()
        // call for the same level.
        LumaImage src = level(idx);
        int w = src.width, h = src.height, sr = src.rowStride, r = rad / 2;
        LumaImage dst = sm[idx];
        if (dst == null || dst.width != w || dst.height != h) {
            dst = new LumaImage(new byte[w * h], w, h, w);
            sm[idx] = dst;
        }
        if (colSum.length < w) colSum = new int[w];
        int[] col = colSum; byte[] s = src.data, d = dst.data;
        java.util.Arrays.fill(col, 0, w, 0);
        // col[x] holds the sum of the 2r + 1 rows around the current output row, with rows above
        // the top clamped to row 0; it starts as the window for y = 0.
        for (int y = -r; y <= r; y++) {
            int row = Math.max(0, Math.min(h - 1, y)) * sr;
            for (int x = 0; x < w; x++) col[x] += s[row + x] & 0xFF;
        }
        // Fixed-point reciprocal of rad² in 16.16 form. Example: rad 3 gives r 1, a 3 x 3 window
        // and recip 7282; a flat 100 region sums to 900, and 900 * 7282 >> 16 = 100.
        int recip = 65536 / (rad * rad) + 1;
        for (int y = 0; y < h; y++) {
            int di = y * w;
            // The three-part running sum needs the left and right clamped zones not to overlap,
            // which holds when w > 2r + 2. Narrower rows sum each window directly with clamped
            // indices.
            if (w > 2 * r + 2) {
                int sum = 0;
                // Initial window for x = 0, with indices below 0 clamped to column 0.
                for (int k = -r; k <= r; k++) sum += col[k < 0 ? 0 : k];
                for (int x = 0; x <= r; x++) {
                    d[di + x] = (byte) ((sum * recip) >> 16);
                    // Columns leaving on the left are column 0 by clamping, which is why col[0] is
                    // subtracted.
                    sum += col[x + r + 1] - col[0];
                }
                for (int x = r + 1, end = w - r - 1; x < end; x++) {
                    d[di + x] = (byte) ((sum * recip) >> 16);
                    sum += col[x + r + 1] - col[x - r];
                }
                for (int x = w - r - 1; x < w; x++) {
                    d[di + x] = (byte) ((sum * recip) >> 16);
                    // Columns entering past the right edge clamp to col[w - 1].
                    sum += col[w - 1] - col[x - r];
                }
            } else {
                for (int x = 0; x < w; x++) {
                    int sum = 0;
                    for (int k = -r; k <= r; k++)
                        sum += col[Math.max(0, Math.min(w - 1, x + k))];
                    d[di + x] = (byte) ((sum * recip) >> 16);
                }
            }
            // Slide the vertical window one row down: drop row y - r and add row y + r + 1, both
            // clamped to the image.
            int up = Math.max(0, y - r) * sr, dn = Math.min(h - 1, y + r + 1) * sr;
            for (int x = 0; x < w; x++) col[x] += (s[dn + x] & 0xFF) - (s[up + x] & 0xFF);
        }
        return dst;
    }

    private LumaImage up;
    private int[] colSum = new int[0], upRow = new int[0];

    /** 2x upsample of the region (x0, y0, w, h) of the base image with a
     *  separable 4-tap kernel: rows are interpolated first, then columns. */
    public LumaImage upsample2(int x0, int y0, int w, int h) {
        // The region must lie inside the base image, because the centre tap reads x0 + x unclamped
        // while only the outer taps and rows clamp. The output buffer is reused, so each call
        // overwrites the last result.
        int ow = 2 * w, oh = 2 * h;
        if (up == null || up.width != ow || up.height != oh)
            up = new LumaImage(new byte[ow * oh], ow, oh, ow);
        int len = ow * (h + 4);
        if (upRow.length < len) upRow = new int[len];
        byte[] s = image.data, d = up.data;
        int sr = image.rowStride, srcW = image.width, srcH = image.height;
        int[] rows = upRow; // [k][x], k = 0..h+3 -> source y0+k-2
        // First pass: each source pixel yields an even output column from taps two left to one
        // right, and an odd one from one left to two right. Each tap set sums to 256, so these
        // values carry a scale of 256.
        for (int k = 0; k < h + 4; k++) {
            int row = Math.max(0, Math.min(srcH - 1, y0 + k - 2)) * sr;
            for (int x = 0; x < w; x++) {
                int p0 = s[row + Math.max(0, x0 + x - 2)] & 0xFF;
                int p1 = s[row + Math.max(0, x0 + x - 1)] & 0xFF;
                int p2 = s[row + x0 + x] & 0xFF;
                int p3 = s[row + Math.min(srcW - 1, x0 + x + 1)] & 0xFF;
                int p4 = s[row + Math.min(srcW - 1, x0 + x + 2)] & 0xFF;
                int o = k * ow + 2 * x;
                rows[o] = -6 * p0 + 58 * p1 + 222 * p2 - 18 * p3;
                rows[o + 1] = -18 * p1 + 222 * p2 + 58 * p3 - 6 * p4;
            }
        }
        // The second pass applies the same taps down the columns, for a total scale of 65536.
        // Adding 32768 before the 16-bit shift rounds, and the clamp catches overshoot from the
        // negative taps. Example: a flat 100 area gives 100 * 256 * 256 >> 16 = 100.
        for (int y = 0; y < h; y++) {
            int z = (y + 2) * ow;
            int m2 = z - 2 * ow, m1 = z - ow, p1 = z + ow, p2 = z + 2 * ow;
            for (int x = 0; x < ow; x++) {
                int v0 = (-6 * rows[m2 + x] + 58 * rows[m1 + x] + 222 * rows[z + x]
                        - 18 * rows[p1 + x] + 32768) >> 16;
                int v1 = (-18 * rows[m1 + x] + 222 * rows[z + x] + 58 * rows[p1 + x]
                        - 6 * rows[p2 + x] + 32768) >> 16;
                d[2 * y * ow + x] = (byte) (v0 < 0 ? 0 : v0 > 255 ? 255 : v0);
                d[(2 * y + 1) * ow + x] = (byte) (v1 < 0 ? 0 : v1 > 255 ? 255 : v1);
            }
        }
        return up;
    }

    /** Lazily built integral image with a zero top row and left column,
     *  (width + 1) entries per row. */
    public int[] integral() {
        // Covers the whole base image and is built at most once per frame.
        if (integOk) return integ;
        int w = image.width, h = image.height;
        if (integ.length < (w + 1) * (h + 1)) integ = new int[(w + 1) * (h + 1)];
        integralOf(image, 0, 0, w, h, integ);
        integOk = true;
        return integ;
    }

    /** Integral image of the crop (ox, oy, w, h) into {@code out}. */
    public static void integralOf(LumaImage image, int ox, int oy, int w, int h, int[] out) {
        // out needs (w + 1) * (h + 1) entries. Entry (y + 1, x + 1) is the sum of the crop's
        // pixels in rows 0..y and columns 0..x.
        int stride = w + 1;
        for (int x = 0; x < stride; x++) out[x] = 0; // top border row
        byte[] s = image.data;
        int sr = image.rowStride;
        for (int y = 0; y < h; y++) {
            int si = (oy + y) * sr + ox, di = (y + 1) * stride;
            out[di] = 0; // left border
            // carry is the running sum of the current row; adding the entry above extends it to
            // the full rectangle.
            int carry = 0;
            for (int x = 0; x < w; x++) {
                carry += s[si + x] & 0xFF;
                out[di + 1 + x] = out[di - stride + 1 + x] + carry;
            }
        }
    }

    /** Sum of pixels in [x0,x1)x[y0,y1) via the integral image. */
    public int boxSum(int x0, int y0, int x1, int y1) {
        // Corners are inclusive at the start and exclusive at the end. Example: the box
        // (0,0)-(2,2) over pixels 1, 2, 3, 4 gives I[2,2] = 10, with the other three terms 0.
        int[] I = integral();
        int stride = image.width + 1;
        return I[y1 * stride + x1] - I[y0 * stride + x1]
                - I[y1 * stride + x0] + I[y0 * stride + x0];
    }

    /** Per-8x8-block thresholds from the mean and min/max midpoint of the
     *  surrounding 5x5 blocks. Flat blocks borrow from solved neighbours;
     *  what is left, or a wholly flat frame, gets the Otsu threshold. */
    public byte[] thresholdGrid() {
        // Built once per frame. Edge blocks narrower than 8 px are included, so bw and bh round
        // up.
        if (thrOk) return thr;
        int w = image.width, h = image.height, sr = image.rowStride;
        int bw = (w + BLOCK - 1) / BLOCK, bh = (h + BLOCK - 1) / BLOCK;
        int cells = bw * bh;
        gridW = bw;
        gridH = bh;
        // bmin, bmax and bmean are reallocated together with thr, so they are at least cells long
        // whenever thr is.
        if (thr.length < cells) {
            thr = new byte[cells];
            bmin = new int[cells];
            bmax = new int[cells];
            bmean = new int[cells];
        }
        byte[] s = image.data;

        for (int by = 0; by < bh; by++) {
            int y0 = by * BLOCK, y1 = Math.min(h, y0 + BLOCK);
            for (int bx = 0; bx < bw; bx++) {
                int x0 = bx * BLOCK, x1 = Math.min(w, x0 + BLOCK);
                int lo = 255, hi = 0, sum = 0, n = 0;
                // Every second pixel in each direction is sampled, 16 of the 64 in a full block. n
                // is at least 1 because every block starts inside the image.
                for (int y = y0; y < y1; y += 2) {
                    int row = y * sr;
                    for (int x = x0; x < x1; x += 2) {
                        int v = s[row + x] & 0xFF;
                        if (v < lo) lo = v;
                        if (v > hi) hi = v;
                        sum += v;
                        n++;
                    }
                }
                int i = by * bw + bx;
                bmin[i] = lo;
                bmax[i] = hi;
                bmean[i] = sum / n;
            }
        }
        boolean anyOk = false;

        for (int by = 0; by < bh; by++) {
            // The neighbourhood is the 5 x 5 blocks centred on this one, clipped at the grid edge,
            // so corner blocks see only 3 x 3.
            int gy0 = Math.max(0, by - 2), gy1 = Math.min(bh - 1, by + 2);
            for (int bx = 0; bx < bw; bx++) {
                int gx0 = Math.max(0, bx - 2), gx1 = Math.min(bw - 1, bx + 2);
                int lo = 255, hi = 0, sum = 0, n = 0;
                for (int j = gy0; j <= gy1; j++) {
                    for (int k = gx0; k <= gx1; k++) {
                        int i = j * bw + k;
                        if (bmin[i] < lo) lo = bmin[i];
                        if (bmax[i] > hi) hi = bmax[i];
                        sum += bmean[i];
                        n++;
                    }
                }
                if (hi - lo < MIN_CONTRAST) {
                    thr[by * bw + bx] = 0; // flat: fill pass decides
                    continue;
                }
                anyOk = true;
                // The threshold is the mean of the neighbourhood average and the min/max midpoint,
                // at least 1 so that 0 still means unresolved. Example: lo 30, hi 200 and mean 90
                // give (90 + 115) >> 1 = 102.
                thr[by * bw + bx] = (byte) Math.max(1, (sum / n + (lo + hi >> 1)) >> 1);
            }
        }
        // No neighbourhood anywhere had enough contrast, so the whole grid takes the global Otsu
        // value.
        if (!anyOk) {
            Arrays.fill(thr, 0, cells, (byte) otsu());
        } else {
            // Fill flat blocks from their left/upper neighbours, then from
            // their right/lower ones; filled blocks are marked with bmean -1
            // so the backward pass averages them again.
            for (int pass = 0; pass < 2; pass++)
                for (int q = 0; q < cells; q++) {
                    int i = pass == 0 ? q : cells - 1 - q;
                    // The forward pass handles only unresolved blocks. The backward pass also
                    // revisits blocks the forward pass filled, which carry bmean -1.
                    if (thr[i] != 0 && bmean[i] >= 0) continue;
                    int bx = i % bw, t = 0, n = 0;
                    int a = pass == 0 ? i - 1 : i + 1;
                    // The horizontal neighbour is used only within the same block row, so the scan
                    // never wraps across rows.
                    if (pass == 0 ? bx > 0 : bx < bw - 1)
                        if (thr[a] != 0) { t += thr[a] & 0xFF; n++; }
                    a = pass == 0 ? i - bw : i + bw;
                    if (a >= 0 && a < cells && thr[a] != 0) { t += thr[a] & 0xFF; n++; }
                    // A block already filled in the forward pass averages its old value with the
                    // new neighbour mean. Example: forward 100 and backward neighbours 120 and 140
                    // give 130, then (130 + 100) >> 1 = 115.
                    if (n > 0) { t /= n; if (thr[i] != 0) t = (t + (thr[i] & 0xFF)) >> 1;
                        thr[i] = (byte) t; bmean[i] = -1; }
                }
            int hole = otsu(); // blocks no neighbour reached
            // otsu() returns at least 1, so after this loop no block holds the 0 marker.
            for (int i = 0; i < cells; i++)
                if (thr[i] == 0) thr[i] = (byte) hole;
        }
        thrOk = true;
        return thr;
    }

    /** Does any full 8x8 block, sampled every 4 px, swing by at least {@code minC}? */
    boolean hasTexture(int minC) {
        // Reads only offsets 0 and 4 in each direction, four samples per block. Partial blocks at
        // the right and bottom are skipped, so images smaller than one block return false. The
        // scan stops at the first block with enough swing.
        byte[] s = image.data;
        int w = image.width, h = image.height, sr = image.rowStride;
        for (int y0 = 0; y0 + BLOCK <= h; y0 += BLOCK)
            for (int x0 = 0; x0 + BLOCK <= w; x0 += BLOCK) {
                int lo = 255, hi = 0;
                for (int y = y0; y < y0 + BLOCK; y += 4)
                    for (int x = x0, row = y * sr; x < x0 + BLOCK; x += 4) {
                        int v = s[row + x] & 0xFF;
                        if (v < lo) lo = v;
                        if (v > hi) hi = v;
                    }
                if (hi - lo >= minC) return true;
            }
        return false;
    }

    /** Tonal swing of one threshold block. */
    int blockContrast(int bi) { return bmax[bi] - bmin[bi]; }

    /**
     * Builds the block grid on first use; x and y must lie inside the image.
     */
    public int threshold(int x, int y) {
        return thresholdGrid()[(y / BLOCK) * gridW + x / BLOCK] & 0xFF;
    }

    /**
     * Strictly below the block threshold counts as dark, the same rule binarized() uses.
     */
    public boolean isDark(int x, int y) {
        return (image.data[y * image.rowStride + x] & 0xFF) < threshold(x, y);
    }

    /** Whole-frame binarisation: 1 for dark pixels, 0 otherwise. */
    public byte[] binarized() {
        // The output is packed at image.width per row, not at the source row stride, and is built
        // once per frame.
        if (binOk) return bin;
        byte[] t = thresholdGrid();
        int w = image.width, h = image.height;
        if (bin.length < w * h) bin = new byte[w * h];
        byte[] s = image.data;
        for (int y = 0; y < h; y++) {
            int row = y * image.rowStride, out = y * w, ti = (y / BLOCK) * gridW;
            for (int x = 0; x < w; x++)
                bin[out + x] = (s[row + x] & 0xFF) < (t[ti + x / BLOCK] & 0xFF) ? (byte) 1 : 0;
        }
        binOk = true;
        return bin;
    }

    /** Global Otsu threshold over a 4 px sample grid, cached per frame. */
    public int otsu() {
        // Samples start at (1, 1) and step 4 px in each direction.
        if (otsu >= 0) return otsu;
        int[] h = hist;
        Arrays.fill(h, 0);
        byte[] s = image.data;
        int n = 0;
        for (int y = 1; y < image.height; y += 4)
            for (int x = 1, row = y * image.rowStride; x < image.width; x += 4) {
                h[s[row + x] & 0xFF]++;
                n++;
            }
        long sum = 0;
        for (int i = 0; i < 256; i++) sum += (long) i * h[i];
        long sb = 0;
        int wb = 0, best = 128;
        double bestVar = -1;
        // For each split t, pixels at or below t form one class. wb * wf * (mb - mf)² is
        // proportional to the between-class variance, and the first maximum wins.
        for (int t = 0; t < 256; t++) {
            wb += h[t];
            if (wb == 0) continue;
            int wf = n - wb;
            // Stops once all samples fall on one side. A frame of one grey level never computes a
            // variance and keeps best at 128.
            if (wf == 0) break;
            sb += (long) t * h[t];
            double mb = (double) sb / wb, mf = (double) (sum - sb) / wf;
            double v = (double) wb * wf * (mb - mf) * (mb - mf);
            if (v > bestVar) {
                bestVar = v;
                best = t;
            }
        }
        // best + 1 makes the strict < comparisons put values equal to best on the dark side; the
        // clamp keeps the result in 1..254.
        return otsu = Math.max(1, Math.min(254, best + 1));
    }

    /** Noise scale of one pyramid level from the median absolute horizontal
     *  Laplacian over a sparse sample grid, cached per frame. */
    public int noise16(int idx) {
        // Results are cached per level. hist is shared with otsu(), so its contents mean nothing
        // after either method returns.
        if (noise[idx] >= 0) return noise[idx];
        LumaImage src = level(idx);
        int[] h = hist;
        java.util.Arrays.fill(h, 0);
        byte[] s = src.data;
        // Steps give roughly 90 rows by 160 columns of samples, at least 1 px each. The x range
        // stays one pixel from both sides so the three-tap difference fits.
        int sy = Math.max(1, src.height / 90), sx = Math.max(1, src.width / 160), n = 0;
        for (int y = sy / 2; y < src.height; y += sy)
            for (int x = sx / 2 + 1, row = y * src.rowStride; x < src.width - 1; x += sx) {
                // Absolute second difference along the row; values of 255 and up share the last
                // bin.
                int d = (s[row + x - 1] & 0xFF) - 2 * (s[row + x] & 0xFF) + (s[row + x + 1] & 0xFF);
                if (d < 0) d = -d;
                h[d < 255 ? d : 255]++;
                n++;
            }
        int acc = 0, v = 0;
        // Walk the histogram to the first bin where half the samples are covered, which is the
        // median.
        for (; v < 255; v++) {
            acc += h[v];
            if (acc * 2 >= n) break;
        }
        // Example: a median of 3 gives 3.5 * 16 / 1.652 = 33.9, returned as 33.
        return noise[idx] = (int) ((v + 0.5f) * 16f / 1.652f);
    }

    /* ===================================================================
     * Static samplers.
     * ================================================================ */

    /** Bilinear sample with a {@code +0.5} pixel-centre convention. */
    public static float sample(LumaImage im, float x, float y) {
        // Pixel k's centre is at k + 0.5, so the shift makes coordinates at pixel centres return
        // exact pixel values. Example: (10.5, 4.5) returns pixel (10, 4) unchanged.
        x -= 0.5f;
        y -= 0.5f;
        int w = im.width, h = im.height;
        // Coordinates are clamped just below the last pixel, so the right and lower neighbours
        // read below always exist; points outside the image take the edge value.
        if (x < 0) x = 0;
        else if (x > w - 1.001f) x = w - 1.001f;
        if (y < 0) y = 0;
        else if (y > h - 1.001f) y = h - 1.001f;
        int x0 = (int) x, y0 = (int) y;
        float fx = x - x0, fy = y - y0;
        byte[] s = im.data;
        int i = y0 * im.rowStride + x0, sr = im.rowStride;
        // An image one pixel wide or tall has no neighbour to blend with, so the nearest pixel is
        // returned.
        if (w < 2 || h < 2) return s[i] & 0xFF;
        float top = (s[i] & 0xFF) + fx * ((s[i + 1] & 0xFF) - (s[i] & 0xFF));
        float bot = (s[i + sr] & 0xFF) + fx * ((s[i + sr + 1] & 0xFF) - (s[i + sr] & 0xFF));
        return top + fy * (bot - top);
    }

    public float sample(float x, float y) {
        return sample(image, x, y);
    }

    /** Bicubic sample (Catmull-Rom, a=-0.5) with the same pixel-centre
     *  convention as {@link #sample}; falls back to bilinear near the
     *  image edge. */
    public static float sampleCubic(LumaImage im, float x, float y) {
        x -= 0.5f;
        y -= 0.5f;
        int w = im.width, h = im.height;
        // The 4 x 4 support needs columns x0 - 1 to x0 + 2, and the same rows, inside the image.
        // Elsewhere the bilinear sampler is used, with the 0.5 shift undone.
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        if (x0 < 1 || y0 < 1 || x0 > w - 3 || y0 > h - 3)
            return sample(im, x + 0.5f, y + 0.5f);
        float fx = x - x0, fy = y - y0;
        // At fx 0 the four column weights are 0, 1, 0, 0, so pixel centres are reproduced. The
        // weights sum to 1 but can be negative, and the result is not clamped to 0..255.
        float wx0 = ((-0.5f * fx + 1) * fx - 0.5f) * fx;
        float wx1 = ((1.5f * fx - 2.5f) * fx) * fx + 1;
        float wx2 = ((-1.5f * fx + 2) * fx + 0.5f) * fx;
        float wx3 = ((0.5f * fx - 0.5f) * fx) * fx;
        byte[] s = im.data;
        // i starts at row y0 - 1, column x0; each row's dot product uses columns x0 - 1 to x0 + 2.
        int sr = im.rowStride, i = (y0 - 1) * sr + x0;
        float r0 = wx0 * (s[i - 1] & 0xFF) + wx1 * (s[i] & 0xFF)
                 + wx2 * (s[i + 1] & 0xFF) + wx3 * (s[i + 2] & 0xFF);
        i += sr;
        float r1 = wx0 * (s[i - 1] & 0xFF) + wx1 * (s[i] & 0xFF)
                 + wx2 * (s[i + 1] & 0xFF) + wx3 * (s[i + 2] & 0xFF);
        i += sr;
        float r2 = wx0 * (s[i - 1] & 0xFF) + wx1 * (s[i] & 0xFF)
                 + wx2 * (s[i + 1] & 0xFF) + wx3 * (s[i + 2] & 0xFF);
        i += sr;
        float r3 = wx0 * (s[i - 1] & 0xFF) + wx1 * (s[i] & 0xFF)
                 + wx2 * (s[i + 1] & 0xFF) + wx3 * (s[i + 2] & 0xFF);
        float wy0 = ((-0.5f * fy + 1) * fy - 0.5f) * fy;
        float wy1 = ((1.5f * fy - 2.5f) * fy) * fy + 1;
        float wy2 = ((-1.5f * fy + 2) * fy + 0.5f) * fy;
        float wy3 = ((0.5f * fy - 0.5f) * fy) * fy;
        return wy0 * r0 + wy1 * r1 + wy2 * r2 + wy3 * r3;
    }

    public static float gradX(LumaImage im, float x, float y) {
        // Central difference across two pixels through the bilinear sampler, so edge clamping
        // flattens the gradient at the image border.
        return (sample(im, x + 1, y) - sample(im, x - 1, y)) * 0.5f;
    }

    public static float gradY(LumaImage im, float x, float y) {
        return (sample(im, x, y + 1) - sample(im, x, y - 1)) * 0.5f;
    }

    /**
     * Bilinear samples stepping by (dx, dy) from (x0, y0) into {@code buf},
     * up to {@code end} samples or the image edge; {@code invert} flips the
     * values. Returns the number of samples written.
     */
    public static int sampleLine(LumaImage im, float x0, float y0, float dx, float dy,
                                 int end, byte[] buf, boolean invert) {
        // Fixed-point bilinear: fractions are in 1/256 units and the blended product in 1/65536
        // units, rounded by adding 32768.
        int w = im.width, h = im.height, sr = im.rowStride;
        byte[] s = im.data;
        if (end > buf.length) end = buf.length;
        float cx = x0 - 0.5f, cy = y0 - 0.5f;
        float maxX = w - 1.001f, maxY = h - 1.001f;
        // XOR with 255 turns v into 255 - v when invert is set.
        int i = 0, x1f = invert ? 255 : 0;
        for (; i < end; i++) {
            // Stops at the first point outside the clamped range, so the count can be shorter than
            // end.
            if (cx < 0 || cy < 0 || cx > maxX || cy > maxY) break;
            int ix = (int) cx, iy = (int) cy;
            int fx = (int) ((cx - ix) * 256), fy = (int) ((cy - iy) * 256);
            int j = iy * sr + ix;
            int top = (s[j] & 0xFF) * (256 - fx) + (s[j + 1] & 0xFF) * fx;
            int bot = (s[j + sr] & 0xFF) * (256 - fx) + (s[j + sr + 1] & 0xFF) * fx;
            // Example: a point midway between pixels 100 and 200 on one row has fx 128, so top =
            // 38400; with fy 0, (38400 * 256 + 32768) >> 16 = 150.
            buf[i] = (byte) ((top * (256 - fy) + bot * fy + 32768 >> 16) ^ x1f);
            cx += dx;
            cy += dy;
        }
        return i;
    }

    /**
     * Walk a strip of {@code len} samples in {@code buf} (start {@code base},
     * step {@code stride}) and write sub-pixel edge positions to {@code out},
     * switching phase whenever the signal moves back more than
     * {@code minSwing} from the running extreme. Sets {@link #firstFalling}
     * and returns the number of edges written; 0 if the strip never swings.
     */
    public int trackEdges(byte[] buf, int base, int stride, int len, int minSwing, float[] out) {
        // Strips shorter than three samples give no edges. Sample k is at buf[base + k * stride],
        // and positions written to out are in sample units with the +0.5 centre convention.
        if (len < 3) return 0;
        int hi = buf[base] & 0xFF, lo = hi, hiAt = 0, loAt = 0, dir = 0;
        int k = 1, addr = base + stride;
        // first transition: the first swing wider than minSwing
        for (; k < len; k++, addr += stride) {
            int v = buf[addr] & 0xFF;
            if (v > hi) { hi = v; hiAt = k; }
            else if (v < lo) { lo = v; loAt = k; }
            if (hi - lo > minSwing) {
                // The direction follows whichever extreme came last: a maximum after the minimum
                // means the signal is rising.
                dir = hiAt > loAt ? 1 : -1;
                k++;
                addr += stride;
                break;
            }
        }
        if (dir == 0) return 0; // never swung
        firstFalling = dir < 0;
        // level: the plateau left behind; ext: the extreme of the current phase
        int level = dir > 0 ? lo : hi, ext = dir > 0 ? hi : lo;
        // from is where the current transition starts; floor is the earliest sample the back-up
        // below may reach.
        int from = dir > 0 ? loAt : hiAt, floor = Math.max(hiAt, loAt);
        int n = 0;
        while (true) {
            int next = 0;
            if (dir > 0) {
                // A rising phase follows its maximum and ends at the first sample more than
                // minSwing below it; the falling branch mirrors this.
                for (; k < len; k++, addr += stride) {
                    next = buf[addr] & 0xFF;
                    ext = Math.max(ext, next);
                    if (ext - next > minSwing) break;
                }
            } else {
                for (; k < len; k++, addr += stride) {
                    next = buf[addr] & 0xFF;
                    ext = Math.min(ext, next);
                    if (next - ext > minSwing) break;
                }
            }
            // k is the reversing sample and j starts just before it, or at the last sample if the
            // strip ran out.
            int j = k - 1, ja = addr - stride;
            if (k >= len) {
                j = len - 1;
                ja = base + j * stride;
            }
            // back up to the last sample that reached the extreme
            while (j > floor && (buf[ja] & 0xFF) != ext) {
                j--; ja -= stride;
            }
            if (k >= len) {
                // At the end of the strip, the last transition is written only if its swing beats
                // minSwing, so a trailing half-edge is dropped.
                if (Math.abs(ext - level) > minSwing && n < out.length)
                    out[n++] = cross(buf, base, stride, from, j, level + ext);
                return n;
            }
            // The edge is where the strip crosses the midpoint of level and ext between from and
            // j. Edges beyond out.length are dropped, but tracking continues.
            if (n < out.length) out[n++] = cross(buf, base, stride, from, j, level + ext);
            from = j;
            dir = -dir;
            k++;
            addr += stride;
            floor = from;
            level = ext;
            // The reversing sample becomes the first extreme of the opposite phase. Example:
            // samples 200, 200, 40, 40, 200 with minSwing 50 start falling at sample 2 and reverse
            // at sample 4, giving edges at 2.0 and 4.0.
            ext = next;
        }
    }

    /**
     * Like {@link #trackEdges}, but the swing that ends a phase grows with
     * the current swing: at least {@code minSwing}, else swing * ratio / 256.
     */
    int trackEdgesR(byte[] buf, int base, int stride, int len, int minSwing, int ratio, float[] out) {
        // Uses the same start-up and back-up logic as trackEdges; only the test that ends a phase
        // differs.
        if (len < 3) return 0;
        int hi = buf[base] & 0xFF, lo = hi, hiAt = 0, loAt = 0, dir = 0;
        int k = 1, addr = base + stride;
        for (; k < len; k++, addr += stride) {
            int v = buf[addr] & 0xFF;
            if (v > hi) { hi = v; hiAt = k; }
            else if (v < lo) { lo = v; loAt = k; }
            if (hi - lo > minSwing) {
                dir = hiAt > loAt ? 1 : -1;
                k++;
                addr += stride;
                break;
            }
        }
        if (dir == 0) return 0;
        firstFalling = dir < 0;
        int level = dir > 0 ? lo : hi, ext = dir > 0 ? hi : lo;
        int from = dir > 0 ? loAt : hiAt, floor = Math.max(hiAt, loAt);
        int n = 0;
        while (true) {
            int next = 0, gate;
            if (dir > 0) {
                // Example: level 40, extreme 200 and ratio 64 give gate max(minSwing, 160 * 64 >>
                // 8) = max(minSwing, 40). A large swing thus needs a proportionally larger
                // reversal before an edge is declared.
                gate = Math.max(minSwing, (ext - level) * ratio >> 8);
                for (; k < len; k++, addr += stride) {
                    next = buf[addr] & 0xFF;
                    // The gate is recomputed only when a new extreme is reached, and ext moves
                    // only on a strict improvement.
                    if (next > ext) { gate = Math.max(minSwing, (next - level) * ratio >> 8); ext = next; }
                    else if (ext - next > gate) break;
                }
            } else {
                gate = Math.max(minSwing, (level - ext) * ratio >> 8);
                for (; k < len; k++, addr += stride) {
                    next = buf[addr] & 0xFF;
                    if (next < ext) { gate = Math.max(minSwing, (level - next) * ratio >> 8); ext = next; }
                    else if (next - ext > gate) break;
                }
            }
            int j = k - 1, ja = addr - stride;
            if (k >= len) {
                j = len - 1;
                ja = base + j * stride;
            }
            while (j > floor && (buf[ja] & 0xFF) != ext) {
                j--; ja -= stride;
            }
            if (k >= len) {
                if (Math.abs(ext - level) > minSwing && n < out.length)
                    out[n++] = cross(buf, base, stride, from, j, level + ext);
                return n;
            }
            if (n < out.length) out[n++] = cross(buf, base, stride, from, j, level + ext);
            dir = -dir;
            k++;
            addr += stride;
            level = ext;
            ext = next;
            // The next phase starts at j, as in trackEdges.
            floor = j;
            from = floor;
        }
    }

    /** Sub-pixel position where the strip crosses sum / 2, searching back
     *  from sample j to sample from. */
    private static float cross(byte[] buf, int base, int stride, int from, int j, int sum) {
        // Values are compared with the midpoint in doubled form, 2 * v - sum, so no fraction is
        // needed; a and b are signed distances from the crossing level.
        int a = ((buf[j * stride + base] & 0xFF) << 1) - sum;
        int j2 = j - 1, ja = j2 * stride + base;
        int b = 0;
        // Search back from j - 1 for the first sample on the other side of the level, or exactly
        // on it.
        for (; j2 > from; j2--, ja -= stride) {
            b = ((buf[ja] & 0xFF) << 1) - sum;
            if ((b ^ a) < 0 || b == 0) break;
        }
        // If the search reached from, that sample serves as the far end.
        if (j2 <= from) b = ((buf[from * stride + base] & 0xFF) << 1) - sum;
        else from = j2;
        int c = (buf[base + (from + 1) * stride] & 0xFF) * 2 - sum;
        // Linear interpolation between samples from and from + 1; equal values would divide by
        // zero, so the crossing is placed halfway. Example: b = 160 and c = -160 give delta 0.5.
        float delta = (c == b) ? 0.5f : b / (float) (b - c);
        // The +0.5 puts the index on the same pixel-centre convention as sample().
        return from + delta + 0.5f;
    }
}
