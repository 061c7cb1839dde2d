package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Selection logic for picking words of recognized text.
 *
 * Modes:
 *   TEXT   (0) — a tap on an empty selection selects the tapped word's segment on its line
 *                (a number selects only itself); further taps add single words.
 *   AMOUNT (1) — a tap selects one number: the tapped number, the number next to a tapped
 *                currency sign (within 1-2 words), else the last number on the line.
 *                A further tap replaces the selection.
 *   DATE   (2), TIME (3) — a tap selects the smallest phrase (1-5 words) containing the tapped
 *                word that forms a complete date/time, else the first such phrase on the line,
 *                else the word itself. A further tap replaces the selection.
 * A tap on a selected word deselects its token; rect() selects the words inside a rectangle.
 */
final class PickLogic {

    static final int MODE_TEXT = 0;
    static final int MODE_AMOUNT = 1;
    static final int MODE_DATE = 2;
    static final int MODE_TIME = 3;

    /** Maps a field name to a pick mode: {@code total}/{@code vat} → AMOUNT, {@code date} → DATE,
     *  {@code time} → TIME, anything else → TEXT. */
    static int modeForField(String field) {
        // Matching is case-sensitive; null and unknown names give TEXT.
        if ("total".equals(field) || "vat".equals(field)) return MODE_AMOUNT;
        if ("date".equals(field)) return MODE_DATE;
        if ("time".equals(field)) return MODE_TIME;
        return MODE_TEXT;
    }

    static final class Item {
        String text = "";
        float l, t, r, b;  // axis-aligned bounding box
        /** Corner quad TL, TR, BR, BL; built from the bounding box when missing.
         *  The word's orientation is derived from it. */
        float[] q;
        int group;        // line/group index
        int seg;          // block within a line
        boolean numeric;  // token is a number

        // for hit test and gestures — computed in prepare():
        float cx, cy, ux = 1f, uy, hw, hh;

        /** Center of the quad. */
        float cx() { return cx; }
        float cy() { return cy; }

        /** Builds the quad from the bounding box if missing, then computes center,
         *  base direction and half-extents; fills an empty bounding box from the quad. */
        void prepare() {
            if (q == null || q.length < 8) {
                q = new float[]{l, t, r, t, r, b, l, b};
            }
            // Example: box 0,0–10,4 gives center (5,2), base (20,0) → unit (1,0), hw 5, hh 2.
            float sumX = 0, sumY = 0;
            for (int i = 0; i < 4; i++) { sumX += q[i * 2]; sumY += q[i * 2 + 1]; }
            cx = sumX / 4f; cy = sumY / 4f;
            // basvektor = topp (TL→TR) + botten (BL→BR) — summan av de två kanterna ger orientering
            float bx = (q[2] - q[0]) + (q[4] - q[6]);
            float by = (q[3] - q[1]) + (q[5] - q[7]);
            float len = (float) Math.sqrt(bx * bx + by * by);
            // A zero-length base falls back to horizontal so ux, uy always form a unit vector.
            if (len < 1e-6f) { ux = 1f; uy = 0f; } else { ux = bx / len; uy = by / len; }
            final float vx = -uy, vy = ux;          // tvärandens bas
            float maxA = 0, maxB = 0;
            for (int i = 0; i < 4; i++) {
                float px = q[i * 2] - cx, py = q[i * 2 + 1] - cy;
                maxA = Math.max(maxA, Math.abs(px * ux + py * uy));
                maxB = Math.max(maxB, Math.abs(px * vx + py * vy));
            }
            hw = maxA; hh = maxB;
            // Fill an empty axis-aligned bounding box from the quad; box() relies on it.
            if (!(r > l && b > t)) {
                float mnX = Float.MAX_VALUE, mxX = -Float.MAX_VALUE;
                float mnY = Float.MAX_VALUE, mxY = -Float.MAX_VALUE;
                for (int i = 0; i < 4; i++) {
                    mnX = Math.min(mnX, q[i * 2]); mxX = Math.max(mxX, q[i * 2]);
                    mnY = Math.min(mnY, q[i * 2 + 1]); mxY = Math.max(mxY, q[i * 2 + 1]);
                }
                l = mnX; t = mnY; r = mxX; b = mxY;
            }
        }

        /** Sort order along the word's base — left-to-right on a horizontal line. */
        float pos() { return cx * ux + cy * uy; }
    }

    final ArrayList<Item> items = new ArrayList<>();
    private int groups;
    private int[] groupSize, groupSel;
    private final boolean[] sel;
    private int selCount;
    private final int mode;

    PickLogic(List<Item> items) { this(items, MODE_TEXT); }

    PickLogic(List<Item> items, int mode) {
        this.mode = mode;
        // A null list gives an empty picker. The list is copied, but the items are shared and
        // prepare() updates them in place.
        if (items != null) this.items.addAll(items);
        // Group indices must be non-negative; the count is the largest index plus one, so skipped
        // indices become groups of size zero.
        for (Item it : this.items) { it.prepare(); groups = Math.max(groups, it.group + 1); }
        groupSize = new int[groups];
        groupSel = new int[groups];
        for (Item it : this.items) groupSize[it.group]++;
        sel = new boolean[this.items.size()];
    }

    int mode() { return mode; }

    /** Is the point inside the (convex) corner quad? All edge cross products share a sign. */
    static boolean inQuad(float[] c, float px, float py) {
        boolean pos = false, neg = false;
        for (int i = 0; i < 4; i++) {
            float x1 = c[i * 2], y1 = c[i * 2 + 1];
            // (i + 1) & 3 wraps corner 3 back to corner 0.
            float x2 = c[((i + 1) & 3) * 2], y2 = c[((i + 1) & 3) * 2 + 1];
            float cr = (x2 - x1) * (py - y1) - (y2 - y1) * (px - x1);
            // A zero cross product means the point lies on that edge's line and counts neither
            // way, so border points are inside; rejecting only mixed signs makes either corner
            // winding work.
            if (cr > 0) pos = true; else if (cr < 0) neg = true; else continue;
            if (pos && neg) return false;  // punkten utanför kanten
        }
        return true;
    }

    /** Index of the word under the point, or -1. Among quads containing the point the
     *  closest center wins; otherwise the closest word whose local rectangle, widened to
     *  at least pad on each axis, contains the point. */
    int hit(float x, float y, float pad) {
        int best = -1; float bd = Float.MAX_VALUE;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (inQuad(it.q, x, y)) { float d = dist2(it, x, y); if (d < bd) { bd = d; best = i; } }
        }
        // A word whose quad contains the point always wins over a closer word reached only through
        // the pad.
        if (best >= 0) return best;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // Transformera punkten till ordets lokala ram → ordrektangel med halo
            float dx = x - it.cx, dy = y - it.cy;
            float u = dx * it.ux + dy * it.uy;
            float v = -dx * it.uy + dy * it.ux;  // tvärandens bas
            // pad only widens sides shorter than it: a word with hw 20 and pad 8 keeps 20 along
            // the base.
            if (Math.abs(u) > Math.max(it.hw, pad)) continue;
            if (Math.abs(v) > Math.max(it.hh, pad)) continue;
            float d = dist2(it, x, y);
            if (d < bd) { bd = d; best = i; }
        }
        return best;
    }

    int hit(float x, float y) { return hit(x, y, 0); }

    private static float dist2(Item it, float x, float y) {
        float dx = x - it.cx, dy = y - it.cy;
        return dx * dx + dy * dy;
    }

    /** Bounding box of all items' quads or null. [left, top, right, bottom]. */
    float[] docBounds() {
        if (items.isEmpty()) return null;
        float mnX = Float.MAX_VALUE, mxX = -Float.MAX_VALUE, mnY = Float.MAX_VALUE, mxY = -Float.MAX_VALUE;
        // Uses the quads, so rotated words are bounded by their corners rather than their stored
        // boxes.
        for (Item it : items)
            for (int i = 0; i < 4; i++) {
                mnX = Math.min(mnX, it.q[i * 2]); mxX = Math.max(mxX, it.q[i * 2]);
                mnY = Math.min(mnY, it.q[i * 2 + 1]); mxY = Math.max(mxY, it.q[i * 2 + 1]);
            }
        return new float[]{mnX, mnY, mxX, mxY};
    }

    /** Group box: a rectangle along the group's average base around all its words
     *  (corners TL, TR, BR, BL), or null for an empty group. */
    float[] groupQuad(int g) {
        float ux = 0, uy = 0; int n = 0;
        for (Item it : items) if (it.group == g) { ux += it.ux; uy += it.uy; n++; }
        if (n == 0) return null;
        float lu = (float) Math.sqrt(ux * ux + uy * uy);
        // Words pointing in opposite directions cancel out; the base then falls back to
        // horizontal.
        if (lu < 1e-6f) { ux = 1; uy = 0; } else { ux /= lu; uy /= lu; }
        float vx = -uy, vy = ux;
        float mnA = Float.MAX_VALUE, mxA = -Float.MAX_VALUE, mnB = Float.MAX_VALUE, mxB = -Float.MAX_VALUE;
        for (Item it : items) {
            if (it.group != g) continue;
            for (int i = 0; i < 4; i++) {
                float a = it.q[i * 2] * ux + it.q[i * 2 + 1] * uy;
                float b = it.q[i * 2] * vx + it.q[i * 2 + 1] * vy;
                mnA = Math.min(mnA, a); mxA = Math.max(mxA, a);
                mnB = Math.min(mnB, b); mxB = Math.max(mxB, b);
            }
        }
        // tillbaka till skärm: punkt = a·(ux,uy) + b·(vx,vy)
        float aMn = mnA * ux + mnB * vx, bMn = mnA * uy + mnB * vy;
        float aMx = mxA * ux + mnB * vx, bMx = mxA * uy + mnB * vy;
        float aMx2 = mxA * ux + mxB * vx, bMx2 = mxA * uy + mxB * vy;
        float aMn2 = mnA * ux + mxB * vx, bMn2 = mnA * uy + mxB * vy;
        return new float[]{aMn, bMn, aMx, bMx, aMx2, bMx2, aMn2, bMn2};
    }

    static boolean isCurrency(String t) {
        // The token is trimmed and matched case-insensitively, so " KR. " counts as a currency
        // sign.
        return t != null && CURRENCY.matcher(t.trim()).matches();
    }
    private static final java.util.regex.Pattern CURRENCY = java.util.regex.Pattern
            .compile("(?i)^(kr\\.?|sek|nok|dkk|eur|usd|gbp|chf|[€$£]|:-)$");

    /** Does the phrase form a complete date? Numeric date (YYYY-MM-DD/…/YYYYMMDD,
     *  with spaces e.g. "2026 07 03"), or dd[ ]MMM[ ]YYYY (maj, sep, dec, …). */
    static boolean isDateText(String s) {
        String t = s.trim();
        return DATE_NUM.matcher(t.replace(" ", "")).matches() || DATE_NAME.matcher(t).matches();
    }

    static boolean isTimeText(String s) {
        String t = s.trim().replace(" ", "");
        return TIME.matcher(t).matches();
    }

    private static final java.util.regex.Pattern DATE_NUM = java.util.regex.Pattern
            .compile("^\\d{1,4}[-./]\\d{1,2}[-./]\\d{1,4}$|^\\d{8}$|^\\d{6}$");
    /**
     * The month may be followed by more letters, so "3 september 2026" and "3.maj.26" both match.
     */
    private static final java.util.regex.Pattern DATE_NAME = java.util.regex.Pattern.compile(
            "(?i)^\\d{1,2}[ .-]?(jan|feb|mar|apr|maj|may|jun|jul|aug|sep|okt|oct|nov|dec)[a-zåäö]*\\.?[ ,.-]*\\d{2,4}$");
    private static final java.util.regex.Pattern TIME = java.util.regex.Pattern
            .compile("^\\d{1,2}[:.]\\d{2}([:.]\\d{2})?$");

    /** Indices for a group, left-to-right. */
    private ArrayList<Integer> members(int group) {
        ArrayList<Integer> m = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) if (items.get(i).group == group) m.add(i);
        // pos() projects each word onto its own base, so words with differing orientation are
        // ordered along their own axes.
        Collections.sort(m, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Float.compare(items.get(a).pos(), items.get(b).pos());
            }
        });
        return m;
    }

    /** The token this item belongs to per the current mode. */
    int[] tokenOf(int idx) {
        Item it = items.get(idx);
        ArrayList<Integer> m = members(it.group);
        int pos = m.indexOf(idx);
        if (mode == MODE_AMOUNT) {
            if (it.numeric) return new int[]{idx};
            // Valuta-tecken: närmsta siffra inom 1-2 ord (åt endera håll)
            if (isCurrency(it.text)) {
                // At each distance the word before the sign is tested first, so with numbers on
                // both sides at the same distance the preceding one wins.
                for (int r = 1; r <= 2; r++) {
                    if (pos - r >= 0 && items.get(m.get(pos - r)).numeric) return new int[]{m.get(pos - r)};
                    if (pos + r < m.size() && items.get(m.get(pos + r)).numeric) return new int[]{m.get(pos + r)};
                }
            }
            // Annars: sista numret på raden
            for (int i = m.size() - 1; i >= 0; i--) {
                if (items.get(m.get(i)).numeric) return new int[]{m.get(i)};
            }
            return new int[]{idx};  // inget nummer → bara det tappade ordet
        }
        if (mode == MODE_DATE || mode == MODE_TIME) {
            boolean date = mode == MODE_DATE;
            // 1) Minsta fras (1-5 ord) som innehåller ordet och bildar ett komplett datum/tid
            for (int n = 1; n <= 5; n++) {
                for (int a = pos - n + 1; a <= pos; a++) {
                    if (a < 0 || a + n > m.size()) continue;
                    StringBuilder sb = new StringBuilder();
                    for (int q = a; q < a + n; q++) {
                        // Words join with single spaces; the matchers strip them, so "12 : 30"
                        // tests as "12:30" and "2026 07 03" as "20260703".
                        if (q > a) sb.append(' ');
                        sb.append(items.get(m.get(q)).text);
                    }
                    boolean hit = date ? isDateText(sb.toString()) : isTimeText(sb.toString());
                    if (hit) {
                        int[] tk = new int[n];
                        for (int q = 0; q < n; q++) tk[q] = m.get(a + q);
                        return tk;
                    }
                }
            }
            // 2) Annars den minsta, första frasen på raden som bildar datum/tid
            for (int n = 1; n <= 5; n++) {
                for (int a = 0; a + n <= m.size(); a++) {
                    StringBuilder sb = new StringBuilder();
                    for (int q = a; q < a + n; q++) {
                        if (q > a) sb.append(' ');
                        sb.append(items.get(m.get(q)).text);
                    }
                    boolean hit = date ? isDateText(sb.toString()) : isTimeText(sb.toString());
                    if (hit) {
                        int[] tk = new int[n];
                        for (int q = 0; q < n; q++) tk[q] = m.get(a + q);
                        return tk;
                    }
                }
            }
            return new int[]{idx};
        }
        if (it.numeric) return new int[]{idx};
        // Alla ord på raden i samma segment som det tappade ordet
        ArrayList<Integer> seg = new ArrayList<>();
        for (int i : m) if (items.get(i).seg == it.seg) seg.add(i);
        int[] tok = new int[seg.size()];
        for (int i = 0; i < tok.length; i++) tok[i] = seg.get(i);
        return tok;
    }

    /** Tap on a word at point (x,y) with halo pad; false when nothing is hit. */
    boolean tap(float x, float y, float pad) {
        int idx = hit(x, y, pad);
        if (idx < 0) return false;
        if (sel[idx]) {                       // deselect the selected words of the tapped token
            int[] grp = tokenOf(idx);
            boolean any = false;
            for (int i : grp) if (sel[i]) { set(i, false); any = true; }
            // The token may not contain the tapped word (an AMOUNT token from a currency sign is
            // the number, not the sign), so when none of the token is selected the tapped word is
            // deselected on its own.
            if (!any) set(idx, false);
        } else {
            if (selCount == 0) {
                // always add the whole token when empty
                for (int i : tokenOf(idx)) set(i, true);
            } else if (mode == MODE_TEXT) {
                // accumulate word by word
                set(idx, true);
            } else {
                // AMOUNT/DATE/TIME: tap again = replace whole previous choice
                clear();
                for (int i : tokenOf(idx)) set(i, true);
            }
        }
        return true;
    }

    /** Tap without halo. */
    void tap(float x, float y) { tap(x, y, 0); }

    /** Selects exactly the words whose center lies inside the rectangle. */
    void rect(float l, float t, float r, float b) {
        // Normalizing the corners lets a drag run in any direction; the edges are inclusive.
        float lo = Math.min(l, r), hi = Math.max(l, r), to = Math.min(t, b), bo = Math.max(t, b);
        clear();
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (it.cx >= lo && it.cx <= hi && it.cy >= to && it.cy <= bo)
                set(i, true);
        }
    }

    private void set(int idx, boolean state) {
        // Skipping unchanged states keeps selCount and groupSel equal to the true counts; every
        // selection change must go through here or clear().
        if (sel[idx] == state) return;
        sel[idx] = state;
        int g = items.get(idx).group;
        if (state) { selCount++; groupSel[g]++; } else { selCount--; groupSel[g]--; }
    }

    /** Clear selection. */
    void clear() {
        for (int i = 0; i < sel.length; i++) sel[i] = false;
        for (int g = 0; g < groups; g++) groupSel[g] = 0;
        selCount = 0;
    }

    boolean isEmpty() { return selCount == 0; }

    boolean isSelected(int idx) { return sel[idx]; }

    int groupCount() { return groups; }

    /** True if the group has at least two words and all of them are selected. */
    boolean isGroupFullySelected(int g) {
        // A one-word group never counts as fully selected.
        return groupSize[g] >= 2 && groupSel[g] == groupSize[g];
    }

    /** Snapshot of selection state. */
    boolean[] snapshot() { return sel.clone(); }

    /** Restore selection state from snapshot. */
    void restore(boolean[] state) {
        clear();
        // Only the overlapping length is restored; extra snapshot entries are ignored and missing
        // ones stay unselected.
        for (int i = 0; i < sel.length && i < state.length; i++)
            if (state[i]) set(i, true);
    }

    /** Indices of all selected items. */
    int[] indices() {
        // Indices come out in ascending item order, not in selection order.
        int[] out = new int[selCount];
        int k = 0;
        for (int i = 0; i < sel.length; i++) if (sel[i]) out[k++] = i;
        return out;
    }

    /** All selected words joined with spaces, ordered by group and then along the line.
     *  Empty selection → "". */
    String text() {
        ArrayList<Item> sel = new ArrayList<>();
        for (int i = 0; i < this.sel.length; i++) if (this.sel[i]) sel.add(this.items.get(i));
        // Order depends on group index and position, never on the order in which words were
        // tapped.
        Collections.sort(sel, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                if (a.group != b.group) return a.group - b.group;
                return Float.compare(a.pos(), b.pos());
            }
        });
        StringBuilder sb = new StringBuilder();
        for (Item it : sel) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(it.text);
        }
        return sb.toString();
    }

    /** Selection as a bounding box or null. [left, top, right, bottom]. */
    float[] box() {
        if (selCount == 0) return null;
        // Uses each item's axis-aligned box, which prepare() has filled when it was empty.
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE;
        float r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i < sel.length; i++) {
            if (!sel[i]) continue;
            Item it = items.get(i);
            l = Math.min(l, it.l);
            t = Math.min(t, it.t);
            r = Math.max(r, it.r);
            b = Math.max(b, it.b);
        }
        return new float[]{l, t, r, b};
    }
}
