/*
 * Decodes GS1 DataBar Omnidirectional, Limited and Expanded symbols from the sorted edge positions
 * of one scan line. scan stores the line, runs limited() when Limited is enabled, then finders(),
 * which tests every edge for a five-element finder and passes each match to omniLeft, omniRight or
 * expRow. Each of these quantises element widths with read() and hands them to DataBarCore for
 * character values. Results go into a reused pool of Hit objects, so hits from one scan are
 * overwritten by the next. The scratch arrays, lastDev and lastAdj are instance state shared by
 * all these methods.
 */
package com.lannelix.decoder;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * GS1 DataBar line reader: given the edge positions along one scan line, decodes Omnidirectional, Limited and
 * Expanded symbols through {@link DataBarCore}, and reports Omnidirectional halves and Expanded rows for stacking.
 */
final class LinDataBar {

    // === recogniser tolerances =====================================================================================

    /** Minimum quiet zone, in modules. */
    static float QUIET = 0.8f;
    /** Quiet zone required beside a stacked row, in modules. */
    static float QUIET_ROW = 1.7f;
    /** Maximum deviation of any element from its whole module count. */
    static float TOL = 0.46f;
    /** Tolerance for single-module guard elements. */
    static float TOL_GUARD = 0.5f;
    /** Maximum deviation of an element adjusted to fix the segment total. */
    static float TOL_ADJ = 0.80f;
    /** Maximum number of single-module adjustments per read. */
    static int MAX_ADJ = 1;

    /**
     * Caps the pairs read per Expanded row; rfin is sized by it, and rvals and rowChecksums hold
     * two characters for each pair (22).
     */
    private static final int MAX_PAIRS = 11;

    /**
     * Bit flags OR-ed into scan's mode; finder() also receives them to limit which finder tables
     * it tries.
     */
    static final int M_OMNI = 1, M_LTD = 2, M_EXP = 4;
    /**
     * Values for Hit.kind: K_OMNL and K_OMNR are single Omnidirectional halves, and K_EXPROW is an
     * Expanded row whose text did not decode; emitRow upgrades such a row to K_EXP when it does.
     */
    static final int K_OMNI = 1, K_LTD = 2, K_EXP = 3, K_OMNL = 4, K_OMNR = 5, K_EXPROW = 6;

    /** Reported barcode hits. fields used depend on kind. */
    static final class Hit {
        int kind;
        String text;          // K_OMNI / K_LTD / K_EXP final text
        /**
         * Start and end positions of the hit on the line; module is that span divided by the hit's
         * module count.
         */
        float xs, xe, module;
        /**
         * Module sizes measured at the first and last finder or character used.
         */
        float ms, me;
        /**
         * One minus the largest rounding deviation that read() accepted for any element of the
         * hit.
         */
        float conf;
        int adj;
        // half-symbol pair (kinds 4 and 5)
        int pairCs, pairFinder; long pairValue;
        // expanded row
        int nPairs; boolean lastHasRight; int[] vals, css, fin;
        // cached dedup key
        String key;

        /**
         * Array fields are shared with the source, not cloned; calling key() here also fills the
         * source's cached key.
         */
        Hit copy() {
            Hit h = new Hit();
            h.kind = kind; h.text = text;
            h.xs = xs; h.xe = xe; h.module = module;
            h.ms = ms; h.me = me;
            h.conf = conf; h.adj = adj;
            h.pairCs = pairCs; h.pairFinder = pairFinder; h.pairValue = pairValue;
            h.nPairs = nPairs; h.lastHasRight = lastHasRight;
            h.vals = vals; h.css = css; h.fin = fin;
            h.key = key();
            return h;
        }

        /**
         * Rows are keyed by their values, finders and end side, text hits by their text, and
         * halves by value, checksum and finder; for example a row with vals {5,7}, fin {0} and no
         * right character gives "6:5,7,/0L".
         */
        String key() {
            if (key != null) return key;
            StringBuilder sb = new StringBuilder();
            sb.append(kind).append(':');
            if (kind == K_EXPROW) {
                for (int v : vals) sb.append(v).append(',');
                for (int f : fin) sb.append('/').append(f);
                sb.append(lastHasRight ? 'R' : 'L');
            } else if (text != null) {
                sb.append(text);
            } else {
                sb.append(pairValue).append('/').append(pairCs).append('/').append(pairFinder);
            }
            return sb.toString();
        }
    }

    private final ArrayList<Hit> hits = new ArrayList<Hit>();
    /**
     * Number of pool entries filled by the current scan; entries beyond it keep stale data from
     * earlier scans.
     */
    private int hitCount;
    Hit hit(int i) { return hits.get(i); }

    /**
     * Reuses a pooled Hit when one is free, otherwise grows the pool; fields not reset here keep
     * old values until the emitter sets them.
     */
    private Hit newHit(int kind) {
        Hit h;
        if (hitCount < hits.size()) h = hits.get(hitCount);
        else { h = new Hit(); hits.add(h); }
        hitCount++;
        h.kind = kind; h.text = null; h.adj = 0;
        h.nPairs = 0; h.key = null; h.vals = h.css = h.fin = null;
        h.lastHasRight = false; // nPairs..key/vals reset for composite emitters
        return h;
    }

    private float[] edges;
    private int edgeCount;
    private boolean parity; // true when the elements starting at even edges are bars
    /**
     * Line length; gapAfter measures the last element up to position lineN - 1.
     */
    private float lineN;

    /**
     * An element takes its colour from its start edge, so bar and space alternate by edge index.
     */
    private boolean bar(int e) { return parity == ((e & 1) == 0); }
    /**
     * For the first edge the gap runs from position 0.
     */
    private float gapBefore(int e) { return e > 0 ? edges[e] - edges[e - 1] : edges[0]; }
    private float gapAfter(int e) { return e < edgeCount - 1 ? edges[e + 1] - edges[e] : lineN - 1 - edges[e]; }

    /**
     * Scratch widths for up to 14 elements, the longest segment read (a Limited half); odd and
     * even are scratch buffers passed to DataBarCore.
     */
    private final int[] widths = new int[14], widths2 = new int[14], widths3 = new int[14], odd = new int[7], even = new int[7];
    /**
     * Single-slot output that DataBarCore fills with a character's checksum part; callers read it
     * before the next char14, charLtd or charExp call overwrites it.
     */
    private final int[] checksums = new int[1];
    /**
     * Signed rounding error of each element from the latest read().
     */
    private final float[] dev = new float[14];

    /** Scans one line of edges. {@code mode} selects which DataBar symbologies to test (M_*). */
    int scan(float[] edges, int nEdges, boolean firstFall, int n, int mode) {
        // The caller's array is kept by reference and read during the call.
        this.edges = edges;
        this.edgeCount = nEdges;
        this.parity = firstFall;
        this.lineN = n;
        // Starts refilling the pool, so Hits from the previous scan are invalid after this.
        this.hitCount = 0;
        if (nEdges < 24) return 0;
        // A Limited symbol uses edges s through s+45, so it needs at least 46 edges.
        if ((mode & M_LTD) != 0 && nEdges >= 46) limited();
        if ((mode & (M_OMNI | M_EXP)) != 0) finders(mode);
        return hitCount;
    }

    // --- variable-element-width segmentation -----------------------------------------------------------------

    private float lastDev;
    private int lastAdj;

    /** Nearest-width segmentation of [s, s+n) edges into totalWidth modules. Returns widths into out[], false on failure. */
    private boolean read(int s, int n, int totalWidth, int[] out) {
        // Span of the n elements from edge s up to edge s+n.
        float span = edges[s + n] - edges[s];
        if (span <= 0) return false;
        // Modules per unit length; for a span of 30 and totalWidth 15 this is 0.5, so an element 4
        // wide reads as 2 modules.
        float mpm = totalWidth / span;
        int sum = 0;
        for (int i = 0; i < n; i++) {
            float raw = (edges[s + i + 1] - edges[s + i]) * mpm;
            int q = (int) (raw + 0.5f);
            // Elements shorter than half a module still count as one module; any over 12 reject
            // the segment.
            if (q < 1) q = 1;
            if (q > 12) return false;
            out[i] = q;
            dev[i] = raw - q;
            sum += q;
        }
        // diff is how many modules the rounded widths exceed the required total by; it is negative
        // when they fall short.
        int adj = 0, diff = sum - totalWidth;
        while (diff != 0) {
            // With MAX_ADJ at 1 only a surplus or shortfall of one module can be corrected: a diff
            // of 2 changes one element, then fails on the next pass.
            if (adj >= MAX_ADJ || diff > 2 || diff < -2) return false;
            int bi = -1;
            float bd = 1e9f;
            // Picks the element whose rounding went furthest the wrong way: for a surplus, the
            // most negative dev, skipping elements already at one module; for a shortfall, the
            // most positive dev. Example: raw 2.55 rounds to 3 with dev -0.45 and is cut to 2,
            // giving dev 0.55, within TOL_ADJ.
            for (int i = 0; i < n; i++) {
                float d = diff > 0 ? dev[i] : -dev[i];
                if (diff > 0 && out[i] <= 1) continue;
                if (d < bd) { bd = d; bi = i; }
            }
            if (bi < 0) return false;
            if (diff > 0) { out[bi]--; dev[bi] += 1; diff--; }
            else { out[bi]++; dev[bi] -= 1; diff++; }
            adj++;
            if (Math.abs(dev[bi]) > TOL_ADJ) return false;
            // The adjusted element is then left out of the TOL check below.
            dev[bi] = 0;
        }
        float m = 0;
        for (int i = 0; i < n; i++) { float a = Math.abs(dev[i]); if (a > m) m = a; }
        if (m > TOL) return false;
        // Callers read lastDev and lastAdj straight after each successful read, before the next
        // call replaces them.
        lastDev = m; lastAdj = adj;
        return true;
    }

    /**
     * Here mpm is length per module; with the default tolerances the element must lie strictly
     * between 0.5 and 1.6 modules.
     */
    private boolean unit(int e, float mpm) {
        float w = (edges[e + 1] - edges[e]) / mpm;
        return w > 1 - TOL_GUARD && w < 1 + TOL_GUARD + 0.1f;
    }

    // --- finder identity -------------------------------------------------------------------------------------

    private static final int[] OMNI_KEY = {382, 355, 337, 319, 274, 256, 238, 157, 139};
    /**
     * Each entry packs a finder's three wide element widths as decimal digits; its index is the
     * finder value returned by expKey and omniKey.
     */
    private static final int[] EXP_KEY = {184, 364, 346, 328, 265, 229};

    /**
     * For example widths 3, 8, 2 pack to 382, the first entry, giving 0.
     */
    private static int omniKey(int a, int b, int c) {
        int k = a * 100 + b * 10 + c;
        for (int i = 0; i < 9; i++) if (OMNI_KEY[i] == k) return i;
        return -1;
    }

    private static int expKey(int a, int b, int c) {
        int k = a * 100 + b * 10 + c;
        for (int i = 0; i < 6; i++) if (EXP_KEY[i] == k) return i;
        return -1;
    }

    /** Reads a finder at edge s (needs edges s..s+5). Returns key: Omn-left 0..8, Omn-right 100..108, Exp 200..211, or -1. */
    private int finder(int s, int mode) {
        // Needs the five elements between edges s and s+5.
        if (s + 5 >= edgeCount) return -1;
        boolean bf = bar(s);
        // A finder spans 15 modules, so this is the span divided by 15, the length of one module.
        float mpm = (edges[s + 5] - edges[s]) * (15f / 225f);
        float lo = mpm * .5f, hi = mpm * 1.5f;
        // The two single-module elements sit first when the finder starts with a bar, otherwise at
        // positions 3 and 4; checking them first rejects most candidates before read().
        int p = bf ? s : s + 3;
        float e0 = edges[p + 1] - edges[p];
        float e1 = edges[p + 2] - edges[p + 1];
        if (e0 < lo || e0 > hi || e1 < lo || e1 > hi) return -1;
        if (!read(s, 5, 15, widths3)) return -1;
        // A space-first finder is read forward; a bar-first one is mirrored and read backwards.
        // Expanded keys are 200+2k forward and 201+2k mirrored, so their parity gives the
        // orientation.
        if (!bf && widths3[3] == 1 && widths3[4] == 1) {
            if ((mode & M_OMNI) != 0) { int k = omniKey(widths3[0], widths3[1], widths3[2]); if (k >= 0) return k; }
            if ((mode & M_EXP) != 0) { int k = expKey(widths3[0], widths3[1], widths3[2]); if (k >= 0) return 200 + 2 * k; }
        } else if (bf && widths3[0] == 1 && widths3[1] == 1) {
            if ((mode & M_OMNI) != 0) { int k = omniKey(widths3[4], widths3[3], widths3[2]); if (k >= 0) return 100 + k; }
            if ((mode & M_EXP) != 0) { int k = expKey(widths3[4], widths3[3], widths3[2]); if (k >= 0) return 201 + 2 * k; }
        }
        return -1;
    }

    /**
     * Every edge is tried as a finder start, so each match is handled where it is found.
     */
    private void finders(int mode) {
        for (int s = 0; s + 5 < edgeCount; s++) {
            int f = finder(s, mode);
            if (f < 0) continue;
            float mpm = (edges[s + 5] - edges[s]) / 15f;
            if (f < 100) omniLeft(s, f, mpm);
            else if (f < 200) omniRight(s, f - 100, mpm);
            else expRow(s, f, mpm);
        }
    }

    // --- Omni --------------------------------------------------------------------------------------------------

    private final int[] rightRev = new int[8], revTmp = new int[8];

    /**
     * Reverses an 8-element character so mirrored characters reach DataBarCore in reading order.
     */
    private void revInto(int[] src, int[] dst8) { for (int i = 0; i < 8; i++) dst8[i] = src[7 - i]; }

    /**
     * Omnidirectional symbol whose left finder starts at edge s: emits the full symbol or, failing that, its
     * left half (K_OMNL). pairFinder = left pair's finder.
     */
    private void omniLeft(int s, int pairFinder, float mpm) {
        // Needs a guard and an 8-element character before the finder, and a character and a guard
        // after it.
        if (s < 9 || s + 14 >= edgeCount) return;
        if (!unit(s - 9, mpm) || gapBefore(s - 9) < QUIET * mpm) return;
        if (!read(s - 8, 8, 16, widths2)) return;
        float da1 = lastDev; int aa1 = lastAdj;
        int Al = DataBarCore.char14(widths2, true, checksums, odd, even);
        if (Al < 0) return;
        int Ac1 = checksums[0];
        // The character after the finder is mirrored: 8 elements, 15 modules, reversed before
        // decoding.
        if (!read(s + 5, 8, 15, widths2)) return;
        float daR = Math.max(da1, lastDev); int aaR = aa1 + lastAdj;
        revInto(widths2, rightRev);
        int Br = DataBarCore.char14(rightRev, false, checksums, odd, even);
        if (Br < 0) return;
        int Br1 = checksums[0];
        // Pair value, for example Al 2 and Br 5 give 2*1597+5 = 3199; omniRight computes its pair
        // value the same way, so halves from different rows can be matched by their pair values.
        long pv = (long) Al * 1597 + Br;
        int cSum = Ac1 + Br1 * 4;
        // A second pair's finder starts at s+21, after the right character (s+5..s+13) and the
        // second pair's first character (s+13..s+21); it must be a mirrored Omnidirectional
        // finder.
        int nextFinder = (s + 26 < edgeCount) ? finder(s + 21, M_OMNI) : -1;
        boolean hasNext = s + 36 < edgeCount && nextFinder >= 100 && nextFinder < 200;
        if (hasNext) {
            int Ap2 = nextFinder - 100;
            // The full symbol ends with two guard elements at s+34 and s+35 and a quiet zone after
            // edge s+36.
            if (read(s + 13, 8, 15, widths2) && unit(s + 34, mpm) && unit(s + 35, mpm) && gapAfter(s + 36) >= QUIET * mpm) {
                float da2 = Math.max(daR, lastDev); int aa2 = aaR + lastAdj;
                int Bc2 = DataBarCore.char14(widths2, false, checksums, odd, even);
                int Bc2_1 = checksums[0];
                if (Bc2 >= 0 && read(s + 26, 8, 16, widths2)) {
                    float dda = Math.max(da2, lastDev); int aaa2 = aa2 + lastAdj;
                    revInto(widths2, revTmp);
                    int Ac2 = DataBarCore.char14(revTmp, true, checksums, odd, even);
                    int Ac2_1 = checksums[0];
                    if (Ac2 >= 0) {
                        long pW = (long) Ac2 * 1597 + Bc2;
                        int cW = Ac2_1 + Bc2_1 * 4;
                        if (DataBarCore.check14(cSum, cW, pairFinder, Ap2)) {
                            // Combines both pair values; a result of 10^13 or more is rejected.
                            long val = (long) 4537077 * pv + pW;
                            if (val < 10000000000000L) {
                                Hit h = newHit(K_OMNI);
                                h.text = "01" + DataBarCore.gtin14(val);
                                h.xs = edges[s - 9]; h.xe = edges[s + 36];
                                h.module = (h.xe - h.xs) / 95f;
                                h.ms = (edges[s + 5] - edges[s]) / 15f;
                                h.me = (edges[s + 26] - edges[s + 21]) / 15f;
                                h.conf = 1 - dda;
                                h.adj = aaa2;
                                // A full symbol replaces the half-symbol hit.
                                return;
                            }
                        }
                    }
                }
            }
        }
        // Otherwise the left half alone is reported when it ends with a guard and a stacked-row
        // quiet zone; the negated test also fails on a NaN gap.
        if (!unit(s + 13, mpm) || !(gapAfter(s + 14) >= QUIET_ROW * mpm)) return;
        Hit h = newHit(K_OMNL);
        h.pairValue = pv; h.pairCs = cSum; h.pairFinder = pairFinder;
        h.xs = edges[s - 9]; h.xe = edges[s + 14];
        h.module = (h.xe - h.xs) / 48f;
        h.ms = (edges[s + 5] - edges[s]) / 15f;
        h.me = h.ms;
        h.conf = 1 - daR;
        h.adj = aaR;
    }

    /** Right half of a stacked Omnidirectional symbol whose finder starts at edge s (K_OMNR). pairFinder = right pair's finder. */
    private void omniRight(int s, int pairFinder, float mpm) {
        // Needs two guards and a 15-module character before the finder, and a 16-module character
        // and two guards after it.
        if (s < 10 || s + 15 >= edgeCount) return;
        if (!unit(s - 10, mpm) || !unit(s - 9, mpm) || !unit(s + 13, mpm) || !unit(s + 14, mpm)) return;
        if (gapBefore(s - 10) < QUIET_ROW * mpm || gapAfter(s + 15) < QUIET * mpm) return;
        if (!read(s - 8, 8, 15, widths2)) return;
        float darR = lastDev; int aaR = lastAdj;
        int Br = DataBarCore.char14(widths2, false, checksums, odd, even);
        if (Br < 0) return;
        int Br_1 = checksums[0];
        if (!read(s + 5, 8, 16, widths2)) return;
        float da2 = Math.max(darR, lastDev); int aa2 = aaR + lastAdj;
        revInto(widths2, revTmp);
        int Ac2 = DataBarCore.char14(revTmp, true, checksums, odd, even);
        if (Ac2 < 0) return;
        Hit h = newHit(K_OMNR);
        // Same formula as the second pair in omniLeft, so it pairs with a K_OMNL hit from another
        // row.
        h.pairValue = (long) Ac2 * 1597 + Br;
        h.pairCs = checksums[0] + Br_1 * 4;
        h.pairFinder = pairFinder;
        h.xs = edges[s - 10]; h.xe = edges[s + 15];
        h.module = (h.xe - h.xs) / 50f;
        h.ms = (edges[s + 5] - edges[s]) / 15f;
        h.me = h.ms;
        h.conf = 1 - da2;
        h.adj = aa2;
    }

    // --- Limited Data Bar ------------------------------------------------------------------------------------

    private final int[] leftHalf = new int[14], rightHalf = new int[14], finderWidths = new int[14];

    /**
     * Tests every bar-starting edge as the start of a 46-edge Limited symbol and emits K_LTD for
     * each that passes all checks.
     */
    private void limited() {
        for (int s = 0; s + 45 < edgeCount; s++) {
            if (!bar(s)) continue;
            // The symbol spans 73 modules from edge s to s+45; module sizes below 0.7 are skipped.
            float mpm = (edges[s + 45] - edges[s]) / 73f;
            if (mpm < 0.7f || !unit(s, mpm) || !unit(s + 43, mpm) || !unit(s + 44, mpm)) continue;
            if (gapBefore(s) < QUIET * mpm || gapAfter(s + 45) < QUIET * mpm) continue;
            // The middle 14 elements should span 18 modules; this cheap check runs before the full
            // reads.
            float wL = (edges[s + 29] - edges[s + 15]) / 18f;
            if (wL < 0.85f * mpm || wL > mpm * 1.18f) continue;
            if (!read(s + 1, 14, 26, leftHalf)) continue;
            float da1 = lastDev; int aa1 = lastAdj;
            if (!read(s + 29, 14, 26, rightHalf)) continue;
            float da2 = Math.max(da1, lastDev); int aa2 = aa1 + lastAdj;
            int lv = DataBarCore.charLtd(leftHalf, odd, even);
            int rv = DataBarCore.charLtd(rightHalf, odd, even);
            if (lv < 0 || rv < 0) continue;
            // The checksum of both characters selects the finder pattern that must appear in the
            // middle, so a misread character is caught by a finder mismatch.
            int checksum = DataBarCore.checksumLtd(leftHalf, rightHalf);
            if (!read(s + 15, 14, 18, finderWidths)) continue;
            float da3 = Math.max(da2, lastDev); int aa3 = aa2 + lastAdj;
            if (!Arrays.equals(finderWidths, DataBarCore.LTD_FINDERS[checksum])) continue;
            long val = (long) lv * DataBarCore.LTD_TOTAL + rv;
            if (val >= 2000000000000L) continue;
            Hit h = newHit(K_LTD);
            h.text = "01" + DataBarCore.gtin14(val);
            h.xs = edges[s]; h.xe = edges[s + 45];
            h.module = (h.xe - h.xs) / 73f;
            h.ms = (edges[s + 15] - edges[s + 1]) / 26f;
            h.me = (edges[s + 43] - edges[s + 29]) / 26f;
            h.conf = 1 - da3;
            h.adj = aa3;
        }
    }

    // --- Expanded ----------------------------------------------------------------------------------------------

    private final int[] rvals = new int[22], rowChecksums = new int[22], rfin = new int[MAX_PAIRS];

    /** Reads the pairs of an Expanded row from the finder at edge start, emitting a row hit after each character. */
    private void expRow(int start, int lineKey, float mpm) {
        if (start < 9 || !unit(start - 9, mpm) || gapBefore(start - 9) < QUIET * mpm) return;
        if ((lineKey & 1) != 0) return; // a row must start with an even finder key
        // Deviation and adjustment totals accumulate over every character read so far.
        float darPenalty = 0;
        int darADJ = 0, nPairs = 0, s = start;
        int key = lineKey;

        // rvals holds two characters per pair.
        while (nPairs < MAX_PAIRS) {
            int finderKey = key - 200;
            // Example: key 202 gives finderKey 2, so the left character uses phase 3 and the right
            // 4.
            int phase = 2 * finderKey - 1;
            if (!read(s - 8, 8, 17, widths2)) break;
            float e1 = Math.max(darPenalty, lastDev);
            int aAdj = darADJ + lastAdj;
            int Bl = DataBarCore.charExp(widths2, phase, checksums, odd, even);
            if (Bl < 0) break;
            rvals[2 * nPairs] = Bl; rowChecksums[2 * nPairs] = checksums[0]; rfin[nPairs] = finderKey;
            float mMpm = (edges[s + 5] - edges[s]) / 15f;
            // A row hit is emitted after every character, so a row broken later still yields every
            // prefix that ends on valid guards.
            emitRow(start, s + 5, nPairs + 1, 2 * nPairs + 1, false, e1, aAdj, mpm, mMpm);

            int rStart = s + 13;
            // The right character sits between edges s+5 and s+13 and is mirrored.
            if (rStart >= edgeCount || !read(s + 5, 8, 17, widths2)) break;
            darPenalty = Math.max(e1, lastDev);
            darADJ = aAdj + lastAdj;
            revInto(widths2, rightRev);
            int Br = DataBarCore.charExp(rightRev, 2 * finderKey, checksums, odd, even);
            if (Br < 0) break;
            rvals[2 * nPairs + 1] = Br; rowChecksums[2 * nPairs + 1] = checksums[0];
            emitRow(start, s + 13, nPairs + 1, 2 * nPairs + 2, true, darPenalty, darADJ, mpm, mMpm);

            nPairs++;
            // The next pair's left character occupies s+13..s+21, so its finder starts at s+21.
            int nf = s + 21;
            if (s + 26 >= edgeCount) break;
            int f = finder(nf, M_EXP);
            if (f < 200) break; // the next pair has no Expanded finder
            if (((f ^ key) & 1) == 0) break; // successive finder keys must alternate in parity
            s = nf;
            key = f;
        }
    }

    /**
     * Emits a row hit for the first nChars characters ending at edge p, where p's colour sets the
     * end guard: one guard with a row quiet zone, or two with a normal one. Example: one pair, one
     * character, one guard gives 2+17+15 = 34 modules.
     */
    private void emitRow(int s, int p, int nPairs, int nChars, boolean lastHasRight, float maxE, int adj, float ms, float me) {
        float xEnd;
        int segTotal;
        if (bar(p)) { // row ends with one guard element
            if (p + 1 >= edgeCount || !unit(p, me) || gapAfter(p + 1) < QUIET_ROW * me) return;
            xEnd = edges[p + 1];
            segTotal = 2 + 17 * nChars + 15 * nPairs;
        } else { // row ends with two guard elements
            if (p + 2 >= edgeCount || !unit(p, me) || !unit(p + 1, me) || gapAfter(p + 2) < QUIET * me) return;
            xEnd = edges[p + 2];
            segTotal = 3 + 17 * nChars + 15 * nPairs;
        }
        Hit h = newHit(K_EXPROW);
        h.nPairs = nPairs;
        h.lastHasRight = lastHasRight;
        // Copies are needed because rvals, rowChecksums and rfin are overwritten as the row
        // extends.
        h.vals = Arrays.copyOf(rvals, nChars);
        h.css = Arrays.copyOf(rowChecksums, nChars);
        h.fin = Arrays.copyOf(rfin, nPairs);
        h.xs = edges[s - 9];
        h.xe = xEnd;
        h.module = (h.xe - h.xs) / segTotal;
        h.ms = ms;
        h.me = me;
        h.conf = 1 - maxE;
        h.adj = adj;
        // When expandedText returns null the hit stays K_EXPROW with no text.
        String text = DbStack.expandedText(h.vals, h.css, nChars, h.fin, nPairs, lastHasRight);
        if (text != null) {
            h.kind = K_EXP;
            h.text = text;
        }
    }
}
