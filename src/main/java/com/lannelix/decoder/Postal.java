/*
 * Reads height-modulated postal barcodes from a luma image through a fixed call order: reset, then
 * scanLine for each scanned line, then detect, then decode. scanLine pools bar-run hits into
 * parallel arrays. detect groups those hits into at most CCAP candidates. decode hands each
 * candidate to tryCandidate, which re-measures every bar's extent across the line. classify then
 * turns those extents into two-bit states, and decodeStates picks the symbology from sidedness and
 * bar count. One instance owns all of this scratch state, so candidates are processed one after
 * another. The found list carries the corners of decoded symbols so that later overlapping
 * candidates are skipped.
 */
package com.lannelix.decoder;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Postal barcode reader: POSTNET / PLANET, USPS Intelligent Mail (IMB), RM4SCC and KIX.
 *  Edge scans along lines give bar hits, which are clustered into candidates; the bars of each
 *  candidate are measured perpendicular to the line, classified into up/down states and then
 *  decoded per symbology. */
final class Postal {

    /**
     * A run of bars becomes a hit only if its length falls in this range. MAX_BARS also sizes the
     * per-bar scratch arrays, so a stored hit always fits them.
     */
    static final int MIN_BARS = 24;
    static final int MAX_BARS = 100;

    /**
     * Boolean.getBoolean is true only when the system property po.debug is "true". It then enables
     * the stderr tracing of hits, rejections and states.
     */
    static boolean debug = Boolean.getBoolean("po.debug");
    /**
     * These counters are static, so they accumulate across every instance, and no method here
     * resets them.
     */
    static long statReads, statHits, statCands;

    /** Which symbologies to attempt. */
    boolean wantPost, wantRm, wantImb, wantKix;

    // ---- bar hits pooled across lines ----
    private static final int HCAP = 256;
    /**
     * Parallel arrays indexed by hit number. Orientation 0 means the line runs along x, and
     * hitLine is its y coordinate; decode swaps the two for other orientations.
     */
    private final int[] hitOrient = new int[HCAP], hitLine = new int[HCAP], hitBars = new int[HCAP];
    private final float[] hitX0 = new float[HCAP], hitPitch = new float[HCAP], hitWidth = new float[HCAP];
    /**
     * Counts the valid hit entries. reset zeroes it, and scanLine stops adding hits once it
     * reaches HCAP.
     */
    private int hitCount;

    /**
     * A private scanner so the caller's LineEdges is left untouched; tryCandidate reuses it for
     * every rescan.
     */
    private final LineEdges edgeScanner = new LineEdges(2048);
    /**
     * Holds the eight-float corner quads of symbols already decoded since the last reset.
     */
    private final ArrayList<float[]> found = new ArrayList<>();

    private static final int CCAP = 24;
    /**
     * Each entry is the index of the representative hit chosen for one candidate.
     */
    private final int[] candHits = new int[CCAP];
    private int candCount;

    /** Per-symbol scratch (candidates are decoded sequentially). */
    private float[] barCenters = new float[MAX_BARS], barStart = new float[MAX_BARS], barEnd = new float[MAX_BARS];
    /**
     * Per-bar flags, set to 1 when a bar reaches the outer extreme on that side.
     */
    private final int[] side1 = new int[MAX_BARS], side2 = new int[MAX_BARS];

    /**
     * candCount is not cleared here because detect resets it itself.
     */
    void reset() { hitCount = 0; found.clear(); }

    // =================== line scanning ===================

    void scanLine(LineEdges le, int orientation, int lineCrd) {
        // The code treats each rise(i) edge as the start of a bar. That makes e[i+1]-e[i] the bar
        // width and e[i+2]-e[i] the pitch to the next bar.
        float[] e = le.e; int n = le.n;
        int i = 0;
        while (i + 2 < n && hitCount < HCAP) {
            if (!le.rise(i)) { i++; continue; }
            float w = e[i + 1] - e[i];
            float p = e[i + 2] - e[i];
            // The seed bar must be at least 1.3 px wide, have a pitch of at least 3.2 px, and fill
            // 25–75% of that pitch. For example, w=2 and p=5 pass because 1.25 ≤ 2 ≤ 3.75.
            if (w < 1.3f || p < 3.2f || w > 0.75f * p || w < 0.25f * p) { i++; continue; }
            int cnt = 1, j = i;
            // Each step compares the next pitch with the running mean p, allowing 17%+0.4 px. It
            // compares the next width with the mean w/cnt, allowing 30%+0.6 px. With p=5, a pitch
            // of 6.2 breaks the run, since the tolerance is 1.25.
            while (j + 3 < n) {
                float p2 = e[j + 2] - e[j];
                float w2 = e[j + 3] - e[j + 2];
                if (Math.abs(p2 - p) > 0.17f * p + 0.4f) break;
                if (Math.abs(w2 - w / cnt) > 0.3f * (w / cnt) + 0.6f) break;
                // p stays a running mean, while w stays a sum, so the stored width is w/cnt.
                cnt++; p = (p * (cnt - 1) + p2) / cnt; w += w2; j += 2;
            }
            if (cnt >= MIN_BARS && cnt <= MAX_BARS) {
                hitOrient[hitCount] = orientation; hitLine[hitCount] = lineCrd; hitBars[hitCount] = cnt;
                hitX0[hitCount] = e[i]; hitPitch[hitCount] = p; hitWidth[hitCount] = w / cnt; hitCount++;
                statHits++;
            }
            // After a run of three or more bars, scanning resumes past the last bar's start edge.
            // After a shorter attempt it moves by a single edge, so a run starting at the very
            // next edge is not lost.
            i = (cnt >= 3) ? j + 1 : i + 1;
        }
    }

    // ---- cluster hits from nearby lines with matching start, pitch and bar count into candidates ----

    int detect(FrameContext ctx) {
        // This rebuilds the candidate list from the current hits on every call.
        candCount = 0;
        boolean[] used = new boolean[hitCount];
        int[] buf = new int[16];
        // Clustering is greedy. Each unused hit claims every later unused hit with the same
        // orientation, a start within 0.7 pitch, pitch within 8%, bar count within 2, and a line
        // within 6 pitches. With pitch 5, that means x0 within 3.5 px and lines within 30.
        for (int i = 0; i < hitCount && candCount < CCAP; i++) {
            if (used[i]) continue;
            int bc = 0;
            for (int j = i; j < hitCount; j++) {
                if (used[j]) continue;
                if (hitOrient[j] != hitOrient[i]) continue;
                if (Math.abs(hitX0[j] - hitX0[i]) > 0.7f * hitPitch[i]) continue;       // bar pattern, allow scan shift
                if (Math.abs(hitPitch[j] - hitPitch[i]) > 0.08f * hitPitch[i]) continue; // same pitch
                if (Math.abs(hitBars[j] - hitBars[i]) > 2) continue;
                if (Math.abs(hitLine[j] - hitLine[i]) > 6 * hitPitch[i]) continue;
                // Hit i matches itself, so bc is at least 1. Members beyond 16 are still marked
                // used but are not kept for the median.
                used[j] = true; if (bc < buf.length) buf[bc++] = j;
            }
            // median-line member as representative
            for (int a = 0; a < bc; a++) for (int b2 = a + 1; b2 < bc; b2++)
                if (hitLine[buf[b2]] < hitLine[buf[a]]) { int t = buf[a]; buf[a] = buf[b2]; buf[b2] = t; }
            // After sorting by line, buf[bc/2] is the middle member. For bc=5 it is index 2, and
            // for bc=4 it is also index 2, the upper middle.
            int rep = buf[bc / 2]; candHits[candCount++] = rep; statCands++;
        }
        if (debug) System.err.printf("POSTAL hits %d candidates %d%n", hitCount, candCount);
        return candCount;
    }

    // =================== decode ===================

    void decode(FrameContext ctx, boolean cropped, List<Result> out) {
        // Cropped frames try at most 3 candidates and watch the time budget; full frames try up to
        // 12. Candidates skipped as already found do not count toward the limit.
        int limit = cropped ? 3 : 12, tried = 0;
        for (int c = 0; c < candCount && tried < limit; c++) {
            if (cropped && ctx.budgetExpired()) return;
            int h = candHits[c];
            // The candidate centre lies halfway along the run. For example, x0=100 with 40 bars at
            // pitch 5 gives a centre of 100+100=200 along the line; the line coordinate is the
            // other axis.
            float cx = hitOrient[h] == 0 ? hitX0[h] + hitBars[h] * 0.5f * hitPitch[h] : hitLine[h];
            float cy = hitOrient[h] == 0 ? hitLine[h] : hitX0[h] + hitBars[h] * 0.5f * hitPitch[h];
            boolean done = false;
            // A candidate whose centre FrameContext.inQuad places inside an earlier result's
            // corners is skipped.
            for (int f = 0; f < found.size(); f++) if (FrameContext.inQuad(found.get(f), 0, cx, cy, 1f)) { done = true; break; }
            if (done) continue;
            tried++;
            if (debug) System.err.printf("POSTAL cand hit %d ori %d line %d x0 %.1f n %d pitch %.2f w %.2f%n",
                    h, hitOrient[h], hitLine[h], hitX0[h], hitBars[h], hitPitch[h], hitWidth[h]);
            Result r = tryCandidate(ctx, h);
            if (debug) System.err.println("POSTAL result " + (r == null ? "null" : r.format + " " + r.text));
            // Adding the corners to found stops later candidates on the same symbol from being
            // decoded again.
            if (r != null) { out.add(r); found.add(r.corners); statReads++; }
        }
    }

    private Result tryCandidate(FrameContext ctx, int cc) {
        boolean horiz = hitOrient[cc] == 0;
        int line = hitLine[cc];
        float pitch = hitPitch[cc];
        int barsNow = hitBars[cc];
        float bargroupStart = hitX0[cc];
        // The rescan covers the hit from two pitches before it to two pitches past its last bar.
        edgeScanner.scan(ctx, horiz, line, (int) (bargroupStart - 2 * pitch),
                (int) (bargroupStart + pitch * (barsNow + 2)));
        float[] e = edgeScanner.e; int n = edgeScanner.n; int k = 0; float pos = bargroupStart;
        // This takes the first barsNow rising edges that start no more than 0.3 pitch before the
        // hit start. Each bar centre is the midpoint of its two edges.
        for (int i = 0; i + 1 < n && k < barsNow; i++) {
            if (edgeScanner.rise(i) && e[i] >= pos - 0.3f * pitch) {
                barCenters[k++] = (e[i] + e[i + 1]) * 0.5f;
            }
        }
        if (k != barsNow) return rejectLog("bars " + k + " of " + barsNow);
        float[] startL = barStart, endL = barEnd;
        // The perpendicular scan reaches 7 pitches to each side of the line, which bounds how tall
        // a bar can be measured.
        float maxSpread = pitch * 7;

        LumaImage im = ctx.image;
        for (int i = 0; i < barsNow; i++) {
            int u = (int) barCenters[i];
            int i0 = (int) (line - maxSpread), i1 = (int) (line + maxSpread);
            if (u < 0 || u >= (horiz ? im.width : im.height)) return rejectLog("col");
            // The scan runs across the line through the bar centre. The bar chosen is the one
            // whose edge pair straddles line+0.5, and its edges become that bar's start and end.
            edgeScanner.scan(ctx, !horiz, u, i0, i1);
            int b = -1;
            for (int j = 0; j + 1 < edgeScanner.n; j++)
                if (edgeScanner.rise(j) && edgeScanner.e[j] <= line + 0.5f && edgeScanner.e[j + 1] >= line + 0.5f) { b = j; break; }
            if (b < 0) return rejectLog("bar " + i + " not found at col " + u + " line " + line);
            // startL and endL are the same arrays as barStart and barEnd, so classify and
            // makeResult read these values.
            startL[i] = edgeScanner.e[b]; endL[i] = edgeScanner.e[b + 1];
        }
        return classify(ctx, horiz, barsNow, pitch);
    }

    private Result classify(FrameContext ctx, boolean horiz, int bars, float pitch) {
        // Side 1 is the spread of bar starts, and side 2 is the spread of bar ends.
        float l1Min = 1e9f, l1Max = -1e9f, l2Min = 1e9f, l2Max = -1e9f;
        for (int i = 0; i < bars; i++) {
            l1Min = Math.min(l1Min, barStart[i]); l1Max = Math.max(l1Max, barStart[i]);
            l2Min = Math.min(l2Min, barEnd[i]); l2Max = Math.max(l2Max, barEnd[i]);
        }
        float height = l2Max - l1Min;
        // The total extent must lie between 1.98 and 8 pitches. With pitch 5, that is 9.9 to 40
        // px.
        if (height < 2.2f * pitch * 0.9f || height > 8 * pitch) return rejectLog("height " + height / pitch);
        float r1 = l1Max - l1Min, r2 = l2Max - l2Min;
        // A side counts as extended when its edges spread over more than 20% of the height. For
        // example, height 20 with r1=5 is extended, since 5 > 4.
        boolean side1Ext = r1 > 0.2f * height, side2Ext = r2 > 0.2f * height;
        if (!side1Ext && !side2Ext) return rejectLog("flat");
        // a side without extenders must be clearly flat
        if (!side1Ext && !(r1 < 0.1f * height) || !side2Ext && !(r2 < 0.1f * height))
            return rejectLog("unclear extents " + r1 / height + " " + r2 / height);
        // Each bar gets a 1 on a side when its edge sits nearer the outer extreme: the minimum
        // start or the maximum end. An edge more than 22% of the range from both extremes is
        // rejected. With range 10, an edge 3 from one extreme and 7 from the other fails, since 3
        // > 2.2.
        for (int i = 0; i < bars; i++) {
            if (side1Ext) {
                float ru = l1Max - barStart[i];
                float rv = barStart[i] - l1Min;
                if (Math.min(ru, rv) > 0.22f * (l1Max - l1Min)) return rejectLog("side1 unclear");
                side1[i] = rv < ru ? 1 : 0;
            } else side1[i] = 0;
            if (side2Ext) {
                float ru = l2Max - barEnd[i];
                float rv = barEnd[i] - l2Min;
                if (Math.min(ru, rv) > 0.22f * (l2Max - l2Min)) return rejectLog("side2 unclear");
                side2[i] = ru >= rv ? 0 : 1;
            } else side2[i] = 0;
        }
        int[] sides = new int[bars];
        Result answer = null;
        for (int reversed = 0; reversed < 2; reversed++) {
            for (int aSide = 1; aSide <= 2; aSide++) {
                // For each reading direction exactly one aSide passes, so two passes run in total.
                // Horizontal symbols read forward use side 1 as bit 0 and reversed ones use side
                // 2; vertical symbols use the opposite pairing.
                boolean validPass = horiz ? reversed == 0 ? aSide == 1 : aSide == 2
                        : reversed == 0 ? aSide == 2 : aSide == 1;
                if (!validPass) continue;
                for (int k = 0; k < bars; k++) {
                    int idx = reversed == 0 ? k : bars - 1 - k;
                    // Bit 0 of each state is the aSide flag and bit 1 is the other side's flag.
                    // The bars are read in reverse order when reversed is 1.
                    sides[k] = (aSide == 1 ? side1[idx] : side2[idx]) | ((aSide == 1 ? side2[idx] : side1[idx]) << 1);
                }
                String[] dec = decodeStates(sides, bars, side1Ext && side2Ext, aSide == 1 ? side1Ext : side2Ext);
                if (debug && dec == null) {
                    StringBuilder states = new StringBuilder(); for (int k = 0; k < bars; k++) states.append(sides[k]);
                    System.err.println("POSTAL states rev " + reversed + " aSide " + aSide + " " + states
                            + " r1 " + r1 / pitch + " r2 " + r2 / pitch + " h " + height / pitch);
                }
                if (dec == null) continue;
                // The first decode builds the result. A later decode with different text rejects
                // the whole candidate, while one with the same text is ignored.
                if (answer == null) answer = makeResult(horiz, bars, dec, pitch);
                else if (!dec[1].equals(answer.text)) return rejectLog("ambiguous"); // disagreeing orientations/interpretations
            }
        }
        return answer;
    }

    private static Result rejectLog(String why) {
        if (debug) System.err.println("POSTAL reject: " + why);
        return null;
    }

    /** Symbol-type selection by sidedness and length; returns {format, text}. */
    private String[] decodeStates(int[] s, int n, boolean twoSided, boolean firstSided) {
        // One-sided symbols go only to Postnet, and only when the extended side is the bit-0 side.
        // Postnet prefixes its text with 'P' or 'N' to name the format.
        if (!twoSided && firstSided && wantPost) {
            String p = Postnet.decode(s, n);
            return p == null ? null : new String[]{p.charAt(0) == 'P' ? "PLANET" : "POSTNET", p.substring(1)};
        }
        if (!twoSided) return null;
        // Only 65-bar two-sided symbols are tried as IMB. If that fails, they fall through to the
        // length tests below.
        if (n == 65 && wantImb) { String r = Imb.decode(s); if (r != null) return new String[]{"IMB", r}; }
        // RM4SCC has 4 bars per character plus two frame bars, and KIX has 4 per character with
        // none. Since n%4 differs between the two, at most one of them is tried.
        if (n % 4 == 2 && n >= 10 && wantRm) { String r = Rm.decode(s, n, true); if (r != null) return new String[]{"RM4SCC", r}; }
        if (n % 4 == 0 && n >= 28 && wantKix) { String r = Rm.decode(s, n, false); if (r != null) return new String[]{"KIX", r}; }
        return null;
    }

    private Result makeResult(boolean horiz, int bars, String[] type, float pitch) {
        // Along the line the box spans from the first to the last bar centre. Across it, the box
        // spans from the lowest bar start to the highest bar end.
        float u0 = barCenters[0], v0 = barCenters[bars - 1];
        float bar0 = 1e9f, bar1 = -1e9f;
        for (int i = 0; i < bars; i++) { bar0 = Math.min(bar0, barStart[i]); bar1 = Math.max(bar1, barEnd[i]); }
        float[] corners = new float[8];
        // The corners run from (first centre, low extent) to (last centre, low extent), then
        // (last, high) and (first, high). Vertical symbols swap x and y.
        if (horiz) {
            corners[0] = u0; corners[1] = bar0; corners[2] = v0; corners[3] = bar0;
            corners[4] = v0; corners[5] = bar1; corners[6] = u0; corners[7] = bar1;
        } else {
            corners[0] = bar0; corners[1] = u0; corners[2] = bar1; corners[3] = u0;
            corners[4] = bar1; corners[5] = v0; corners[6] = bar0; corners[7] = v0;
        }
        byte[] raw = new byte[type[1].length()];
        // Each character is cast to a byte, so only characters below 128 keep their value.
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) type[1].charAt(i);
        return new Result(type[0], type[1], raw, corners, 95);
    }

    // =================== Symbology decoders ===================

    /** POSTNET / PLANET. */
    static final class Postnet {
        /**
         * Indexed by digit value. Every pattern has exactly two of five bits set, and the
         * complement form (~PAT & 31) serves the second reading.
         */
        static final int[] PAT = {24, 3, 5, 6, 9, 10, 12, 17, 18, 20};

        static String decode(int[] states, int n) {
            // The symbol is five bars per digit plus two frame bars. For example, n=62 gives 12
            // digits, and n must be at least 32, so there are at least 6 digits.
            if (n < 32 || (n - 2) % 5 != 0) return null;
            int digits = (n - 2) / 5;
            // Both frame bars must have bit 0 set.
            if ((states[0] & 1) == 0 || (states[n - 1] & 1) == 0) return null;
            boolean okA = true, okB = true;
            int[] a = new int[digits], b = new int[digits];
            for (int i = 0; i < digits; i++) {
                // Digit i's five bits come from bars i*5+1 to i*5+5, with the first bar as the
                // most significant bit.
                int bc = 0; for (int k = 0; k < 5; k++) bc = (bc << 1) | (states[i * 5 + 1 + k] & 1);
                a[i] = -1; b[i] = -1;
                for (int k = 0; k < 10; k++) { if (PAT[k] == bc) a[i] = k; if ((~PAT[k] & 31) == bc) b[i] = k; }
                if (a[i] < 0) okA = false; if (b[i] < 0) okB = false;
            }
            // Exactly one reading must decode every digit. The direct patterns give 'N' with 6, 10
            // or 12 digits, and the complemented ones give 'P' with 12 or 14.
            if (okA == okB) return null;
            int[] dd = okA ? a : b;
            if (okA && digits != 6 && digits != 10 && digits != 12) return null;
            if (okB && digits != 12 && digits != 14) return null;
            int s = 0; for (int i = 0; i < digits; i++) s += dd[i];
            // The digit sum must be a multiple of 10. For example, data 1,2,3,4,5 needs 5 as its
            // last digit to reach 20. That last digit is checked but left out of the text.
            if (s % 10 != 0) return null;
            StringBuilder r = new StringBuilder(okA ? "N" : "P");
            for (int i = 0; i < digits - 1; i++) r.append((char) ('0' + dd[i]));
            return r.toString();
        }
    }

    /** USPS Intelligent Mail. */
    static final class Imb {
        /**
         * For each of the 65 bars, these tables give the codeword index and bit position that the
         * bar's bit-0 state sets. BOT_I and BOT_S do the same for bit 1.
         */
        static final int[] TOP_I = {4, 0, 2, 6, 3, 5, 1, 9, 8, 7, 1, 2, 0, 6, 4, 8, 2, 9, 5, 3, 0, 1, 3, 7, 4, 6, 8, 9, 2, 0, 5, 1, 9, 4, 3, 8, 6, 7, 1, 2, 4, 3, 9, 5, 7, 8, 3, 0, 2, 1, 4, 0, 9, 1, 7, 0, 2, 4, 6, 3, 7, 1, 9, 5, 8};
        static final int[] TOP_S = {3, 0, 8, 11, 1, 12, 8, 11, 10, 6, 4, 12, 2, 7, 9, 6, 7, 9, 2, 8, 4, 0, 12, 7, 10, 9, 0, 7, 10, 5, 7, 9, 6, 8, 2, 12, 1, 4, 2, 0, 1, 5, 4, 6, 12, 1, 0, 9, 4, 7, 5, 10, 2, 6, 9, 11, 2, 12, 6, 7, 5, 11, 0, 3, 2};
        static final int[] BOT_I = {7, 1, 9, 5, 8, 0, 2, 4, 6, 3, 5, 8, 9, 7, 3, 0, 6, 1, 7, 4, 6, 8, 9, 2, 5, 1, 7, 5, 4, 3, 8, 7, 6, 0, 2, 5, 4, 9, 3, 0, 1, 6, 8, 2, 0, 4, 5, 9, 6, 7, 5, 2, 6, 3, 8, 5, 1, 9, 8, 7, 4, 0, 2, 6, 3};
        static final int[] BOT_S = {2, 10, 12, 5, 9, 1, 5, 4, 3, 9, 11, 5, 10, 1, 6, 3, 4, 1, 10, 0, 2, 11, 8, 6, 1, 12, 3, 8, 6, 4, 4, 11, 0, 6, 1, 9, 11, 5, 3, 7, 3, 10, 7, 11, 8, 2, 10, 3, 5, 8, 0, 3, 12, 11, 8, 4, 5, 1, 3, 0, 7, 12, 9, 8, 10};
        /**
         * T5 and T2 hold the 13-bit values with exactly 5 bits set (C(13,5)=1287) or 2 bits set
         * (C(13,2)=78). INV5 and INV2 map each value back to its table index, or to -1 otherwise.
         */
        static final int[] T5 = nof13(5, 1287), T2 = nof13(2, 78);
        static final int[] INV5 = new int[8192], INV2 = new int[8192];
        static {
            Arrays.fill(INV5, -1); Arrays.fill(INV2, -1);
            for (int i = 0; i < T5.length; i++) INV5[T5[i]] = i;
            for (int i = 0; i < T2.length; i++) INV2[T2[i]] = i;
        }

        static int[] nof13(int k, int total) {
            // Each value v is paired with r, its 13-bit mirror. Pairs fill the table from the
            // front, visited once through their smaller member, while palindromes fill it from the
            // back. For example, for k=2, v=3 pairs with 6144, while 4097 mirrors to itself and
            // goes at the end.
            int[] tbl = new int[total]; int lo = 0, hi = total - 1;
            for (int v = 0; v < 8192; v++) {
                if (Integer.bitCount(v) != k) continue;
                int r = 0; for (int b = 0; b < 13; b++) if ((v & (1 << b)) != 0) r |= 1 << (12 - b);
                if (r < v) continue;
                if (r == v) tbl[hi--] = v; else { tbl[lo++] = v; tbl[lo++] = r; }
            }
            return tbl;
        }

        static int crc11(byte[] b13) {
            // This is an 11-bit CRC with generator 0xF35, starting from 0x7FF. It covers 102 bits:
            // the low 6 bits of the first byte, then 12 whole bytes, most significant bit first.
            int gp = 0xF35, r = 0x7FF, data = (b13[0] & 0xff) << 5;
            for (int i = 2; i < 8; i++, data <<= 1) r = ((r << 1) ^ (((r ^ data) & 0x400) != 0 ? gp : 0)) & 0x7FF;
            for (int b = 1; b < 13; b++)
                for (int i = 0, d = (b13[b] & 0xff) << 3; i < 8; i++, d <<= 1)
                    r = ((r << 1) ^ (((r ^ d) & 0x400) != 0 ? gp : 0)) & 0x7FF;
            return r;
        }

        static String decode(int[] s) {
            int[] bc = new int[10];
            for (int i = 0; i < 65; i++) {
                // This scatters every bar's two bits into the ten 13-bit codewords.
                if ((s[i] & 1) != 0) bc[TOP_I[i]] |= 1 << TOP_S[i];
                if ((s[i] & 2) != 0) bc[BOT_I[i]] |= 1 << BOT_S[i];
            }
            int[] dec = new int[10]; int fv = 0;
            for (int i = 0; i < 10; i++) {
                int v = bc[i], w = Integer.bitCount(v);
                // A codeword with 8 or 11 bits set is complemented within 13 bits, giving 5 or 2
                // bits set. Its index is recorded in fv, which collects the expected CRC bits.
                if (w == 8 || w == 11) { fv |= 1 << i; v = ~v & 0x1FFF; w = Integer.bitCount(v); }
                // 5-of-13 values map to 0–1286 and 2-of-13 values to 1287–1364.
                if (w == 5) { dec[i] = INV5[v]; if (dec[i] < 0) return null; }
                else if (w == 2) { dec[i] = 1287 + INV2[v]; if (INV2[v] < 0) return null; }
                else return null;
                // The last codeword must be an even 5-of-13 index, and it is halved.
                if (i == 9) { if (dec[i] >= 1287 || (dec[i] & 1) != 0) return null; dec[i] >>= 1; }
            }
            // A first codeword of 659 or more carries CRC bit 10, and 659 is removed from it.
            if (dec[0] >= 659) { fv |= 1024; dec[0] -= 659; }
            if (dec[0] > 658) return null;
            for (int i = 1; i < 9; i++) if (dec[i] > 1364) return null;
            if (dec[9] > 635) return null;
            // The codewords form one mixed-radix number: dec[0], eight base-1365 digits, then a
            // base-636 digit. It must fit the 102 bits the CRC covers.
            BigInteger v = BigInteger.valueOf(dec[0]);
            BigInteger M = BigInteger.valueOf(1365);
            for (int i = 1; i < 9; i++) v = v.multiply(M).add(BigInteger.valueOf(dec[i]));
            v = v.multiply(BigInteger.valueOf(636)).add(BigInteger.valueOf(dec[9]));
            if (v.bitLength() > 102) return null;
            byte[] raw = v.toByteArray(); byte[] b13 = new byte[13];
            int off = raw.length > 13 ? raw.length - 13 : 0;
            // The big-endian bytes of toByteArray are right-aligned into 13 bytes, and any extra
            // leading bytes are dropped.
            for (int i = off; i < raw.length; i++) b13[13 - (raw.length - i)] = raw[i];
            if (crc11(b13) != fv) return null;
            StringBuilder route = new StringBuilder();
            BigInteger ten = BigInteger.TEN;
            // The lowest 18 decimal digits are taken least significant first, then reversed for
            // output. Next a base-5 digit becomes trk and a base-10 digit becomes bbb.
            for (int i = 0; i < 18; i++) { BigInteger[] qr = v.divideAndRemainder(ten); route.append((char) ('0' + qr[1].intValue())); v = qr[0]; }
            BigInteger[] qr5 = v.divideAndRemainder(BigInteger.valueOf(5));
            int trk = qr5[1].intValue();
            BigInteger[] qr10 = qr5[0].divideAndRemainder(ten);
            int bbb = qr10[1].intValue(); v = qr10[0];
            if (v.bitLength() > 40) return null;
            long rem = v.longValue(); String out;
            // The remainder selects the routing length. 0 means none. 1–100000 gives 5 digits of
            // rem-1, so 1 gives "00000". Up to 1000100000 gives 9 digits of rem-100001, and
            // anything above gives 11 digits.
            if (rem == 0) out = "";
            else if (rem <= 100000) out = String.format(Locale.ROOT, "%05d", rem - 1);
            else if (rem <= 1000100000L) out = String.format(Locale.ROOT, "%09d", rem - 100001);
            else {
                rem -= 1000100001L; if (rem < 0 || rem > 99999999999L) return null;
                out = String.format(Locale.ROOT, "%011d", rem);
            }
            return "" + bbb + trk + route.reverse() + out;
        }
    }

    /** RM4SCC and KIX. */
    static final class Rm {
        /**
         * A character's index here is also its row in TAB.
         */
        static final String CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        /**
         * Four letters per character, one per bar. The static block maps T, A, D and F to states
         * 0, 1, 2 and 3.
         */
        static final String[] TAB = {
                "TTFF", "TDAF", "TDFA", "DTAF", "DTFA", "DDAA", "TADF", "TFTF", "TFDA", "DATF",
                "DADA", "DFTA", "TAFD", "TFAD", "TFFT", "DAAD", "DAFT", "DFAT", "ATDF", "ADTF",
                "ADDA", "FTTF", "FTDA", "FDTA", "ATFD", "ADAD", "ADFT", "FTAD", "FTFT", "FDAT",
                "AADD", "AFTD", "AFDT", "FATD", "FADT", "FFTT"};
        static final int[] CODE = new int[36], BYCODE = new int[256], TS = new int[36], BS = new int[36];
        static {
            Arrays.fill(BYCODE, -1);
            for (int i = 0; i < 36; i++) {
                int[] weights = {4, 2, 1, 0};
                int code = 0; int ts = 0, bs = 0; String t = TAB[i];
                for (int p = 0; p < 4; p++) {
                    char c = t.charAt(p); int v = c == 'T' ? 0 : c == 'A' ? 1 : c == 'D' ? 2 : 3;
                    // CODE packs the four states in base 4, and TS and BS sum the weights 4, 2, 1,
                    // 0 of the bars with bit 0 or bit 1 set. For "TDAF" (0,2,1,3), code is
                    // 32+4+3=39, ts=1+0=1 and bs=2+0=2.
                    code = code * 4 + v; if ((v & 1) != 0) ts += weights[p]; if ((v & 2) != 0) bs += weights[p];
                }
                CODE[i] = code; BYCODE[code] = i; TS[i] = ts; BS[i] = bs;
            }
        }

        static int charAt(int[] s, int off) {
            // States are 0–3, so v stays below 256. A code with no TAB entry returns -1.
            int v = 0; for (int k = 0; k < 4; k++) v = v * 4 + s[off + k]; return BYCODE[v];
        }

        static String decode(int[] s, int n, boolean r) {
            if (r) {
                // The first state must be 1 and the last 3. m counts characters between them,
                // including the final check character.
                if (s[0] != 1 || s[n - 1] != 3) return null;
                int m = (n - 2) / 4; int[] cv = new int[m];
                int ts = 0, bs = 0;
                for (int i = 0; i < m; i++) { cv[i] = charAt(s, 1 + 4 * i); if (cv[i] < 0) return null; }
                for (int i = 0; i < m - 1; i++) { ts += TS[cv[i]]; bs += BS[cv[i]]; }
                // The check character's TS and BS must equal the data characters' sums modulo 6.
                if (TS[cv[m - 1]] % 6 != ts % 6 || BS[cv[m - 1]] % 6 != bs % 6) return null;
                StringBuilder out = new StringBuilder();
                for (int i = 0; i < m - 1; i++) out.append(CHARS.charAt(cv[i]));
                return out.length() < 1 ? null : out.toString();
            }
            // KIX has no frame or check bars, so every group of four bars is one character, and at
            // least 7 are required.
            int m = n / 4; if (m < 7) return null;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < m; i++) { int v = charAt(s, 4 * i); if (v < 0) return null; out.append(CHARS.charAt(v)); }
            // Digits precede letters in CHARS, so comparing with '9' tests the class: four digits
            // first, then two letters.
            for (int i = 0; i < 4; i++) if (out.charAt(i) > '9') return null;
            for (int i = 4; i < 6; i++) if (out.charAt(i) <= '9') return null;
            return out.toString();
        }
    }
}
