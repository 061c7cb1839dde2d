package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Registers a scan to a label format by finding the words the two share.
 *
 * <p>Words of the format that are also read on the scan give pairs of points, and a single
 * transform carries the scan's word centres onto the format's anchor words.
 *
 * <p>The algorithm is plain RANSAC:
 * <ol>
 *   <li>Draw a minimal sample of correspondences - 4 for a homography, 3 for an affine.</li>
 *   <li>Fit the model exactly to that sample (a direct solve, no least squares yet).</li>
 *   <li>Count how many scan words land within a distance threshold of a matching anchor word.</li>
 *   <li>Repeat, keep the model that explains the most words.</li>
 *   <li>Refit to its inliers, up to three rounds, with a tighter threshold after the first.</li>
 * </ol>
 *
 * <p>A homography is tried first when enough words match; the affine is the fallback when that
 * fails its checks or is not tried.
 */
final class TextAlign {

    private TextAlign() {
    }

    /** RANSAC iterations per model. */
    private static final int ITERATIONS = 500;

    /** Fewest anchor words, scan words and matched scan words an alignment is tried with. */
    static final int MIN_ANCHOR_WORDS = 4;

    /** Fraction of the larger side a match may be off and still count as an inlier. */
    static final float INLIER = 0.015f;

    /** A word stripped to uppercase letters and digits - what the matcher compares. */
    static String normalize(String s) {
        if (s == null) return "";
        // Locale.ROOT keeps the case mapping the same whatever the device locale is.
        String up = s.toUpperCase(java.util.Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < up.length(); i++) {
            char c = up.charAt(i);
            // Letters and digits of any script are kept, not only ASCII. Punctuation and spaces
            // are dropped, so "No. 12" becomes "NO12".
            if (Character.isLetterOrDigit(c)) sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Two normalized words are the same if they are equal, or, when both have at least five
     * characters, within one edit of each other.
     */
    static boolean sameWord(String a, String b) {
        // An empty word matches nothing, not even another empty word.
        if (a.length() == 0 || b.length() == 0) return false;
        if (a.equals(b)) return true;
        // Words under five characters must match exactly. "TOTAL" and "T0TAL" match, but "LOT" and
        // "L0T" do not.
        if (a.length() < 5 || b.length() < 5) return false;
        // editDistanceAtMostOne relies on this: its two lengths differ by at most one.
        if (Math.abs(a.length() - b.length()) > 1) return false;
        return editDistanceAtMostOne(a, b);
    }

    /**
     * Single greedy pass; the precondition is that the lengths differ by at most one. With equal
     * lengths a mismatch is a substitution; otherwise the longer string's character is skipped as
     * the insertion.
     */
    private static boolean editDistanceAtMostOne(String a, String b) {
        int i = 0, j = 0, edits = 0, la = a.length(), lb = b.length();
        while (i < la && j < lb) {
            if (a.charAt(i) == b.charAt(j)) { i++; j++; continue; }
            if (++edits > 1) return false;
            if (la == lb) { i++; j++; }
            else if (la > lb) { i++; }
            else { j++; }
        }
        // Characters left unread at the end of either string count as edits. "LABEL" against
        // "LABELS" has no mismatch and one leftover, so it passes.
        return edits + (la - i) + (lb - j) <= 1;
    }

    /**
     * The usable words on a label format.
     *
     * <p>A line is usable when it has some letter or digit and its centre does not sit over a
     * field, widened by a margin of 1% of the larger side.
     *
     * @param lines  the format's OCR lines
     * @param fields the fields of that format, as fractions of w and h
     */
    static List<LabelFormat.AnchorWord> anchorWords(List<OcrLine> lines,
                                                    List<LabelFormat.Field> fields, int w, int h) {
        List<LabelFormat.AnchorWord> out = new ArrayList<>();
        // Example: a 2000 x 3000 format gives a 30-pixel margin around every field.
        float margin = Math.max(w, h) * 0.01f;
        outer:
        for (OcrLine line : LabelMath.flatten(lines)) {
            String n = normalize(line.text);
            if (n.length() == 0) continue;
            float cx = line.cx(), cy = line.cy();
            for (LabelFormat.Field f : fields) {
                // Fields are fractions, so they are scaled to pixels first. Only the line's centre
                // is tested, so a line partly over a field is still used.
                if (cx >= f.l * w - margin && cx <= f.r * w + margin
                        && cy >= f.t * h - margin && cy <= f.b * h + margin) {
                    continue outer;
                }
            }
            // The stored text is already normalized for sameWord; the box stays in format pixels.
            out.add(new LabelFormat.AnchorWord(n, line.l, line.t, line.r, line.b));
        }
        return out;
    }

    /** A successful registration. */
    static final class Fit {
        /** scan coordinates to anchor-word coordinates */
        final LabelMath.Xf xf;
        /** how many scan words agree with the model */
        final int inliers;
        /** mean distance of those inliers */
        final double meanErr;

        Fit(LabelMath.Xf xf, int inliers, double meanErr) {
            this.xf = xf;
            this.inliers = inliers;
            this.meanErr = meanErr;
        }
    }

    /**
     * Register the scan onto the format's anchor words.
     *
     * @param anchor  the format's usable words
     * @param ocr     the scan's words, in scan pixels
     * @return the registration, or null when there is not enough shared vocabulary or no
     *         transform explains it
     */
    static Fit align(List<LabelFormat.AnchorWord> anchor, List<OcrLine> ocr,
                     int w, int h, long seed) {
        int nA = anchor.size();
        int nO = 0;
        // OCR lines that normalize to nothing cannot match any word.
        List<OcrLine> tokens = new ArrayList<>();
        List<String> tokenTexts = new ArrayList<>();
        for (OcrLine l : ocr) {
            String n = normalize(l.text);
            if (n.length() == 0) continue;
            tokens.add(l);
            tokenTexts.add(n);
        }
        nO = tokens.size();
        // Both sides need four words that survive normalizing.
        if (nA < MIN_ANCHOR_WORDS || nO < MIN_ANCHOR_WORDS) return null;

        // Candidate correspondences: anchor word i could be the scan reading of token j.
        // A word may match several tokens and a token several words, so the pairs are
        // many to many. We sample pairs, so that is fine.
        int[][] cand = new int[nO][];
        int pairs = 0;
        int withAny = 0;
        // cand[j] lists the anchor indices token j could be. An empty list keeps token indices
        // aligned with tx and ty, but that token never scores.
        for (int j = 0; j < nO; j++) {
            List<Integer> c = new ArrayList<>();
            for (int i = 0; i < nA; i++) {
                if (sameWord(tokenTexts.get(j), anchor.get(i).text)) c.add(i);
            }
            cand[j] = new int[c.size()];
            for (int k = 0; k < c.size(); k++) cand[j][k] = c.get(k);
            pairs += c.size();
            if (!c.isEmpty()) withAny++;
        }
        // At least four distinct scan words must share vocabulary with the format.
        if (withAny < MIN_ANCHOR_WORDS) return null;

        // Plain float arrays of the token centres for the fit and projection loops.
        float[] tx = new float[nO], ty = new float[nO];
        for (int j = 0; j < nO; j++) { tx[j] = tokens.get(j).cx(); ty[j] = tokens.get(j).cy(); }

        // Example: w = 2000, h = 3000 gives thr = 45 pixels; the acceptance limit of 0.6 * thr is
        // then 27.
        float thr = INLIER * Math.max(w, h);
        // Seeded, so the same inputs and seed always give the same fit. One generator serves both
        // searches, so the homography draws shift which affine samples follow.
        Random rng = new Random(seed);

        // Flatten the pair graph so we can sample a pair in O(1).
        int[] pi = new int[pairs], pj = new int[pairs];
        // pi[k] is the token index and pj[k] the anchor index of pair k.
        int k = 0;
        for (int j = 0; j < nO; j++) {
            for (int i : cand[j]) { pi[k] = j; pj[k] = i; k++; }
        }

        // Homography needs 4 pairs; affine needs 3.
        int minH = 4;
        // Example: 40 anchor words and 20 matched tokens give ceil(6.0) = 6. With 10 matched
        // tokens 30% is 3, so the floor of 4 applies.
        int strongThresh = Math.max(MIN_ANCHOR_WORDS, (int) Math.ceil(Math.min(nA, withAny) * 0.30));

        // ---- homography attempts
        double bestHErr = Double.MAX_VALUE;
        int bestHIn = 0;
        double[] bestH = null;
        // Tried only with at least six matched tokens, two more than the sample.
        if (withAny >= minH + 2) {
            for (int it = 0; it < ITERATIONS; it++) {
                int[] sample = sample(rng, pi, pj, minH);
                // Null means 30 draws found no four distinct pairs; the search stops instead of
                // retrying.
                if (sample == null) break;
                // Four pairs, with x and y interleaved.
                float[] src = new float[8], dst = new float[8];
                for (int s = 0; s < minH; s++) {
                    src[2 * s] = tx[pi[sample[s]]];
                    src[2 * s + 1] = ty[pi[sample[s]]];
                    dst[2 * s] = anchor.get(pj[sample[s]]).cx;
                    dst[2 * s + 1] = anchor.get(pj[sample[s]]).cy;
                }
                double[] H = LabelMath.homography(src, dst);
                if (H == null || !plausible(H, tx, ty)) continue;
                double[] res = new double[1];
                int n = countInliers(H, cand, tx, ty, anchor, thr, res);
                // Ties on inlier count go to the lower mean error. A model with no inliers reports
                // MAX_VALUE, so it never becomes the best.
                if (n > bestHIn || (n == bestHIn && res[0] < bestHErr)) {
                    bestHIn = n;
                    bestHErr = res[0];
                    bestH = H;
                }
            }
            if (bestH != null && bestHIn >= minH + 2) {
                bestH = refine(bestH, cand, tx, ty, anchor, thr, true);
                double[] res = new double[1];
                int n = countInliers(bestH, cand, tx, ty, anchor, thr, res);
                // Checked again after refinement, because the refit can lose support or stop being
                // plausible.
                if (n >= minH + 2 && n >= strongThresh && plausible(bestH, tx, ty) && res[0] <= thr * 0.6) {
                    // A homography that passes is returned without trying the affine.
                    return new Fit(new LabelMath.Xf(bestH), n, res[0]);
                }
            }
        }

        // ---- affine attempts. Always run - it is also the fallback.
        double bestErr = Double.MAX_VALUE;
        int bestIn = 0;
        double[] best = null;
        for (int it = 0; it < ITERATIONS; it++) {
            int[] sample = sample(rng, pi, pj, 3);
            if (sample == null) break;
            double[] A = affineFrom3(tx, ty, anchor, pi, pj, sample);
            // Null when the three scan points are collinear or coincide.
            if (A == null) continue;
            if (!plausible(A, tx, ty)) continue;
            double[] res = new double[1];
            int n = countInliers(A, cand, tx, ty, anchor, thr, res);
            if (n > bestIn || (n == bestIn && res[0] < bestErr)) {
                bestIn = n;
                bestErr = res[0];
                best = A;
            }
        }
        // The affine needs four inliers, one more than its sample.
        if (best == null || bestIn < 4) return null;
        // Refit to the consensus set, up to three rounds, then re-threshold with the tighter fit.
        double[] A = refine(best, cand, tx, ty, anchor, thr, false);
        double[] res = new double[1];
        int n = countInliers(A, cand, tx, ty, anchor, thr, res);
        // Same acceptance rules as the homography, with four inliers as the minimum instead of
        // six.
        if (n < 4 || n < strongThresh || !plausible(A, tx, ty) || res[0] > thr * 0.6) return null;
        return new Fit(new LabelMath.Xf(A), n, res[0]);
    }

    // ---- minimal samples -------------------------------------------------------------

    /** Draw n correspondences, distinct in both the OCR token and the anchor word. */
    private static int[] sample(Random rng, int[] pi, int[] pj, int n) {
        int total = pi.length;
        // With fewer pairs than needed, no sample can exist.
        if (total < n) return null;
        // Rejection sampling, up to 30 tries. Draws are independent, so drawing the same pair
        // twice also fails the distinctness test.
        for (int attempt = 0; attempt < 30; attempt++) {
            int[] pick = new int[n];
            boolean ok = true;
            for (int s = 0; s < n; s++) {
                int idx = rng.nextInt(total);
                pick[s] = idx;
                for (int p = 0; p < s; p++) {
                    // Two pairs sharing a token or an anchor word would feed the solve a repeated
                    // point.
                    if (pi[idx] == pi[pick[p]] || pj[idx] == pj[pick[p]]) { ok = false; break; }
                }
                if (!ok) break;
            }
            if (ok) return pick;
        }
        return null;
    }

    /** Exact affine from three pairs. 6x6 solved as two 3x3 systems. */
    private static double[] affineFrom3(float[] tx, float[] ty, List<LabelFormat.AnchorWord> anchor,
                                        int[] pi, int[] pj, int[] pick) {
        // Each row is (x, y, 1) for one scan point; the same matrix serves both output
        // coordinates.
        double[][] m = new double[3][3];
        double[] bx = new double[3], by = new double[3];
        for (int s = 0; s < 3; s++) {
            int k = pick[s];
            m[s][0] = tx[pi[k]];
            m[s][1] = ty[pi[k]];
            m[s][2] = 1;
            bx[s] = anchor.get(pj[k]).cx;
            by[s] = anchor.get(pj[k]).cy;
        }
        double[] sx = solve3(m, bx);
        double[] sy = solve3(m, by);
        if (sx == null || sy == null) return null;
        // Row-major 3x3 with last row 0 0 1, so apply divides by exactly 1.
        return new double[]{sx[0], sx[1], sx[2], sy[0], sy[1], sy[2], 0, 0, 1};
    }

    /** Gaussian elimination with partial pivoting on a 3x3. Returns null when the system is degenerate. */
    static double[] solve3(double[][] m, double[] b) {
        // Works on an augmented copy, so the caller's m and b stay unchanged; affineFrom3 passes
        // the same m twice.
        double[][] a = new double[3][4];
        for (int r = 0; r < 3; r++) {
            System.arraycopy(m[r], 0, a[r], 0, 3);
            a[r][3] = b[r];
        }
        for (int col = 0; col < 3; col++) {
            int piv = col;
            for (int r = col + 1; r < 3; r++) if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) piv = r;
            // Absolute pivot limit: if the largest remaining entry in a column is below 1e-9, the
            // system is treated as singular.
            if (Math.abs(a[piv][col]) < 1e-9) return null;
            double[] tmp = a[col]; a[col] = a[piv]; a[piv] = tmp;
            for (int r = col + 1; r < 3; r++) {
                double f = a[r][col] / a[col][col];
                for (int c = col; c < 4; c++) a[r][c] -= f * a[col][c];
            }
        }
        double[] x = new double[3];
        for (int r = 2; r >= 0; r--) {
            double s = a[r][3];
            for (int c = r + 1; c < 3; c++) s -= a[r][c] * x[c];
            x[r] = s / a[r][r];
        }
        return x;
    }

    // ---- model scoring ---------------------------------------------------------------

    private static double[] apply(double[] M, double x, double y) {
        // M is a row-major 3x3. For an affine the last row is 0 0 1, so w is 1.
        double w = M[6] * x + M[7] * y + M[8];
        // A point on the model's horizon has no image.
        if (Math.abs(w) < 1e-12) return null;
        return new double[]{(M[0] * x + M[1] * y + M[2]) / w, (M[3] * x + M[4] * y + M[5]) / w};
    }

    /**
     * A model can explain many pairs by collapsing the page towards a point or by folding it.
     * Reject anything that is mirrored or collapsed, scales far too much or too little, or scales
     * very differently across the page.
     */
    private static boolean plausible(double[] M, float[] tx, float[] ty) {
        // The probes span the bounding box of all scan tokens, matched or not.
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < tx.length; i++) {
            minX = Math.min(minX, tx[i]); maxX = Math.max(maxX, tx[i]);
            minY = Math.min(minY, ty[i]); maxY = Math.max(maxY, ty[i]);
        }
        double[][] probe = {
                {(minX + maxX) / 2, (minY + maxY) / 2},
                {minX, minY}, {maxX, minY}, {minX, maxY}, {maxX, maxY}
        };
        double s0 = 0;
        for (int i = 0; i < probe.length; i++) {
            double s = localScale(M, probe[i][0], probe[i][1]);
            // Written as negations so a NaN scale also fails; the scale must lie in (0.05, 20).
            if (!(s > 0.05) || !(s < 20)) return false;
            if (i == 0) s0 = s;
            else if (s > s0 * 4 || s < s0 / 4) return false;
        }
        return true;
    }

    /** Square root of the local area scale at a point, or 0 when mirrored or degenerate. */
    private static double localScale(double[] M, double x, double y) {
        // Finite differences over 10-pixel steps approximate the model's Jacobian at the point.
        double[] a = apply(M, x, y), bx = apply(M, x + 10, y), by = apply(M, x, y + 10);
        if (a == null || bx == null || by == null) return 0;
        double dx = (bx[0] - a[0]) / 10, dy = (bx[1] - a[1]) / 10;
        double ex = (by[0] - a[0]) / 10, ey = (by[1] - a[1]) / 10;
        // The determinant is the local area ratio, and its square root is a linear scale: an area
        // ratio of 4 gives 2. A negative determinant means a mirror.
        double det = dx * ey - dy * ex;
        return det > 0 ? Math.sqrt(det) : 0;
    }

    /**
     * Count OCR tokens whose projection lands within the threshold of one of their candidate
     * anchor words. Writes the mean error of the inliers to {@code out[0]}, or
     * {@link Double#MAX_VALUE} when there are none.
     */
    private static int countInliers(double[] M, int[][] cand, float[] tx, float[] ty,
                                    List<LabelFormat.AnchorWord> anchor, float thr, double[] out) {
        int n = 0;
        double sum = 0;
        for (int j = 0; j < cand.length; j++) {
            if (cand[j].length == 0) continue;
            double[] p = apply(M, tx[j], ty[j]);
            if (p == null) continue;
            double bd = Double.MAX_VALUE;
            // Only the nearest candidate counts, and each token counts once. Several tokens may
            // land on the same anchor word.
            for (int i : cand[j]) {
                double d = Math.hypot(p[0] - anchor.get(i).cx, p[1] - anchor.get(i).cy);
                if (d < bd) bd = d;
            }
            if (bd > thr) continue;
            n++;
            sum += bd;
        }
        out[0] = n > 0 ? sum / n : Double.MAX_VALUE;
        return n;
    }

    /** Re-estimate the model from whatever currently counts as an inlier. */
    private static double[] refine(double[] M, int[][] cand, float[] tx, float[] ty,
                                   List<LabelFormat.AnchorWord> anchor, float thr, boolean homog) {
        // If the first round finds too few inliers or the fit fails, M is returned unchanged.
        double[] cur = M;
        for (int iter = 0; iter < 3; iter++) {
            // Re-derive the inlier set under the current model.
            List<float[]> pts = new ArrayList<>();
            for (int j = 0; j < cand.length; j++) {
                double[] p = apply(cur, tx[j], ty[j]);
                if (p == null) continue;
                int bi = -1;
                double bd = Double.MAX_VALUE;
                for (int i : cand[j]) {
                    double d = Math.hypot(p[0] - anchor.get(i).cx, p[1] - anchor.get(i).cy);
                    if (d < bd) { bd = d; bi = i; }
                }
                // The first round uses thr; later rounds use half of it.
                if (bi >= 0 && bd <= (iter == 0 ? thr : thr * 0.5)) {
                    pts.add(new float[]{tx[j], ty[j], anchor.get(bi).cx, anchor.get(bi).cy});
                }
            }
            int need = homog ? 4 : 3;
            if (pts.size() < need) break;
            double[] next;
            if (homog) {
                float[] sx = new float[pts.size()], sy = new float[pts.size()];
                float[] dx = new float[pts.size()], dy = new float[pts.size()];
                for (int i = 0; i < pts.size(); i++) {
                    sx[i] = pts.get(i)[0]; sy[i] = pts.get(i)[1];
                    dx[i] = pts.get(i)[2]; dy[i] = pts.get(i)[3];
                }
                Homog h = Homog.fit(sx, sy, dx, dy, sx.length);
                next = h != null ? h.values() : null;
            } else {
                next = affineLeastSquares(pts);
            }
            // A failed fit keeps the last good model.
            if (next == null) break;
            cur = next;
        }
        return cur;
    }

    /** Least-squares affine over the normal equations. */
    private static double[] affineLeastSquares(List<float[]> pts) {
        // Accumulates the normal equations sum(v v^T) against sum(v x'). Collinear points make the
        // system singular, and null is returned.
        double[][] a = new double[3][3];
        double[] bx = new double[3], by = new double[3];
        for (float[] q : pts) {
            double[] v = {q[0], q[1], 1};
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) a[r][c] += v[r] * v[c];
                bx[r] += v[r] * q[2];
                by[r] += v[r] * q[3];
            }
        }
        double[] sx = solve3(a, bx), sy = solve3(a, by);
        if (sx == null || sy == null) return null;
        return new double[]{sx[0], sx[1], sx[2], sy[0], sy[1], sy[2], 0, 0, 1};
    }
}
