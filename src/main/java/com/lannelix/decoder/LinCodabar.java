/*
 * Finds Codabar symbols in one scan line's edge positions and appends each as a LinHit. decode
 * walks 7-element characters from each candidate start via classify, which reports its confidence
 * in margin, until a start/stop character with a quiet zone after it, then checks quiet zone,
 * narrow-width consistency and inner start/stop characters before building the hit.
 */
package com.lannelix.decoder;

/** Codabar (NW-7) row decoder. */
final class LinCodabar {
    /* Lookup by 7-bit element mask: narrow=0, wide=1, MSB=first element; start/stop=A,B,C,D only. */
    static final int[] BITS = {
        0x03, 0x06, 0x09, 0x60, 0x12, 0x42, 0x21, 0x24, 0x30, 0x48,
        0x0C, 0x18, 0x45, 0x51, 0x54, 0x15, 0x1A, 0x29, 0x0B, 0x0E};
    /**
     * Maps a 7-bit mask to its index in BITS and CHARS; masks not in the table give -1.
     */
    private static final byte[] LOOKUP = new byte[128];
    static {
        java.util.Arrays.fill(LOOKUP, (byte) -1);
        for (int s = 0; s < BITS.length; s++) LOOKUP[BITS[s]] = (byte) s;
    }
    static final String CHARS = "0123456789-$:/.+ABCD";
    static float QZ = 5f, MIN_RATIO = 1.25f, GLOBAL_RATIO = 1.7f;
    static int MIN_DATA = 4;
    static final int MAX_CHARS = 60;
    private final int[] syms = new int[MAX_CHARS];
    /**
     * Written by classify: the winning wide/narrow ratio minus 1, or 0 when nothing matched.
     */
    private float margin;
    private final float[] widths = new float[7];
    private final float[] sorted = new float[7];

    /**
     * Reads the 7 elements between e[i] and e[i+7], trying 2 then 3 wide. wideMin is the smallest
     * wide width and narrowMax the largest narrow one. Their ratio less 1 is the margin, and the
     * larger margin wins. Widths 2,2,5,2,2,5,2 give 5/2 = 2.5, margin 1.5, with 2 wide; with 3
     * wide the ratio is 1, so that case is skipped. If no mask matches it returns -1 with margin
     * 0.
     */
    private int classify(float[] e, int i) {
        for (int k = 0; k < 7; k++) {
            widths[k] = e[i + k + 1] - e[i + k];
            sorted[k] = widths[k];
        }
        java.util.Arrays.sort(sorted);
        int best = -1; float bestMargin = 0f;
        for (int wideCount = 2; wideCount <= 3; wideCount++) {
            // Sorted ascending, so with 2 wide the two largest widths (indices 5 and 6) are wide
            // and index 4 is the largest narrow.
            float wideMin = sorted[7 - wideCount], narrowMax = sorted[6 - wideCount];
            if (narrowMax <= 0 || wideMin / narrowMax < MIN_RATIO) continue;
            int mask = 0;
            // Widths equal to wideMin also set bits, so the mask can have more ones than
            // wideCount.
            for (int k = 0; k < 7; k++) mask = (mask << 1) | (widths[k] >= wideMin ? 1 : 0);
            int sym = LOOKUP[mask];
            if (sym >= 0 && wideMin / narrowMax - 1f > bestMargin) { bestMargin = wideMin / narrowMax - 1f; best = sym; }
        }
        margin = bestMargin;
        return best;
    }

    int decode(LinLine line, int mods, LinHit[] hits, int n) {
        // Without the CODABAR bit, hits and n are returned untouched.
        if ((mods & LinHit.CODABAR) == 0) return n;
        float[] e = line.e; int ne = line.ne;
        // Stepping by 2 keeps first on the edge polarity chosen by firstFall; the bound needs 8
        // edges per character for MIN_DATA + 2 characters, so first + 48 < ne with MIN_DATA 4.
        for (int first = line.firstFall ? 0 : 1; first + 8 * (MIN_DATA + 2) < ne && n < hits.length; first += 2) {
            if (line.gapBefore(first) < QZ * 0.8f * (e[first + 1] - e[first])) continue;
            int startSym = classify(e, first);
            // Indexes 16–19 are A–D in CHARS; a result of -1 also lands here.
            if (startSym < 16) continue;
            float minConf = margin;
            // Each character takes 7 elements plus one gap, so the next character begins 8 edges
            // on.
            int i = first + 8, k = 1; syms[0] = startSym; boolean ok = false;
            while (i + 7 < ne && k < MAX_CHARS) {
                float width = e[i] - e[i - 1]; int sym = classify(e, i);
                if (sym < 0) break;
                float refWidth = narrowMean(e, i, sym);
                // The gap before the character must be 0.5–1.8 times its mean narrow width.
                if (width > 1.8f * refWidth || width < 0.5f * refWidth) break;
                if (margin < minConf) minConf = margin;
                syms[k++] = sym;
                // stop symbol: i ends on the last edge of the symbol
                if (sym >= 16 && k >= MIN_DATA + 2 && line.gapAfter(i + 7) >= QZ * refWidth) { ok = true; i += 7; break; }
                i += 8;
            }
            // A start/stop character that fails the stop test is still stored and the walk goes
            // on; the inner check below then rejects the candidate.
            if (!ok || k < MIN_DATA + 2) continue;
            float refWidth = narrowMean(e, first, startSym);
            // Repeats the quiet-zone test against the start character's mean narrow width instead
            // of its first element.
            if (line.gapBefore(first) < QZ * refWidth) continue;
            float[] stats = narrowStats(e, first, k);
            if (stats == null) continue;
            boolean hasInnerStart = false;
            for (int j = 1; j < k - 1; j++) if (syms[j] >= 16) { hasInnerStart = true; break; }
            if (hasInnerStart) continue;
            StringBuilder raw = new StringBuilder(), data = new StringBuilder();
            for (int j = 0; j < k; j++) {
                raw.append(CHARS.charAt(syms[j]));
                if (j > 0 && j < k - 1) data.append(CHARS.charAt(syms[j]));
            }
            LinHit hit = new LinHit();
            hit.fmt = LinHit.CODABAR; hit.text = data.toString(); hit.raw = raw.toString();
            hit.checksum = false; hit.xs = e[first]; hit.xe = e[i]; hit.conf = minConf; hit.e0 = first;
            hit.module = stats[0]; hit.ms = refWidth; hit.me = stats[1];
            hits[n++] = hit;
        }
        return n;
    }

    private float narrowMean(float[] e, int i, int sym) {
        int mask = BITS[sym]; float sum = 0; int count = 0;
        for (int k = 0; k < 7; k++) if (((mask >> (6 - k)) & 1) == 0) { sum += e[i + k + 1] - e[i + k]; count++; }
        // Averages element widths whose mask bit is 0, reading bits from the MSB as the first
        // element.
        return sum / count;
    }

    private float[] narrowStats(float[] e, int first, int k) {
        float[] refs = new float[k];
        for (int j = 0; j < k; j++) refs[j] = narrowMean(e, first + 8 * j, syms[j]);
        float[] sortedRefs = refs.clone(); java.util.Arrays.sort(sortedRefs);
        // Upper median for even k: k = 6 takes sortedRefs[3]. Refs 2,2,2,2,2,4 give median 2, and
        // 4 > 3.4 rejects the run.
        float median = sortedRefs[k / 2];
        for (int j = 0; j < k; j++) if (refs[j] < 0.6f * median || refs[j] > 1.7f * median) return null;
        float module = 0;
        for (int j = 0; j < k; j++) module += refs[j];
        module /= k;
        float narrowMax = 0, narrowSum = 0, wideMin = 1e9f, wideSum = 0;
        int narrowCount = 0, wideCount = 0;
        for (int j = 0; j < k; j++) {
            int mask = BITS[syms[j]];
            for (int b = 0; b < 7; b++) {
                float value = e[first + 8 * j + b + 1] - e[first + 8 * j + b];
                if (((mask >> (6 - b)) & 1) != 0) { if (value < wideMin) wideMin = value; wideSum += value; wideCount++; }
                else { if (value > narrowMax) narrowMax = value; narrowSum += value; narrowCount++; }
            }
        }
        // Across all characters the narrowest wide element must reach 1.15 times the widest narrow
        // one, and mean wide must reach GLOBAL_RATIO times mean narrow.
        if (wideMin < 1.15f * narrowMax) return null;
        if (wideSum / wideCount < GLOBAL_RATIO * narrowSum / narrowCount) return null;
        // Mean narrow width over all characters and the stop character's own narrow mean.
        return new float[]{module, refs[k - 1]};
    }
}
