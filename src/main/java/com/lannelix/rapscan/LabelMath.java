/*
 * Reads one camera frame of a label against an authored template. It picks an anchor code from the
 * detections and fits a transform from the anchor's template corners to its live corners. For QR
 * and Data Matrix codes that transform is a homography; for other codes it is rotation, scale and
 * translation. Detection centres are mapped through it, and assign then places OCR words and
 * decoded values into authored field rectangles scaled to the frame. Quads are eight floats
 * x0,y0..x3,y3 in corner order, and field rectangles are fractions of frame width and height.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Matches authored text zones and codes inside one camera frame, using the codes that exist to map template coordinates to live coordinates.
 */
final class LabelMath {
    /** Default pad, as a fraction of the frame's longer side, around authored fields when assigning detections. */
    static final float TOLERANCE = .06f;
    /** Tighter pad fraction for text fields. */
    static final float TEXT_TOLERANCE = .025f;
    /** Per-side pad around a matched authored rectangle, as a fraction of its size. */
    static final float TAP_PAD = .15f;
    /** Target longest side when rendering recovered rectangles. */
    static final float RECT_LONG_SIDE = 2000f;

    private LabelMath() {}

    /**
     * Only these two format strings count as 2-D. Any other string, including null, is handled as
     * a linear barcode by chooseAnchor and anchorTransform.
     */
    static boolean isTwoD(String format) {
        return "QR_CODE".equals(format) || "DATA_MATRIX".equals(format);
    }

    /** True when the quad has eight finite coordinates and an area of at least 16 square pixels. */
    static boolean validQuad(float[] q) {
        if (q == null || q.length < 8) return false;
        // An infinite coordinate could give an infinite area that would pass the size test, so
        // non-finite values are rejected before area is computed.
        for (int i = 0; i < 8; i++) if (Float.isNaN(q[i]) || Float.isInfinite(q[i])) return false;
        return area(q) >= 16f;
    }

    /** Absolute shoelace area in square pixels. */
    static float area(float[] q) {
        double a = 0;
        for (int i = 0; i < 4; i++) {
            // The mask wraps corner 3 back to corner 0, which closes the polygon. For the square
            // (0,0),(10,0),(10,10),(0,10) the terms are 0, 100, 100 and 0, so the area is 200 * .5
            // = 100.
            int j = (i + 1) & 3;
            a += (double) q[2 * i] * q[2 * j + 1] - (double) q[2 * j] * q[2 * i + 1];
        }
        return (float) Math.abs(a * .5);
    }

    /** Larger diagonal. */
    static float diag(float[] q) {
        // Compares diagonal 0–2 with diagonal 1–3.
        return (float) Math.max(Math.hypot(q[4] - q[0], q[5] - q[1]),
                Math.hypot(q[6] - q[2], q[7] - q[3]));
    }

    /** Choose the largest stable 2-D code; use the largest barcode only when no 2-D code exists. */
    static int chooseAnchor(List<Bar> bars) {
        // Returns an index into bars, or -1 when no detection has a valid quad. 2-D codes are
        // ranked by area and linear codes by diagonal, and any valid 2-D code wins. A QR of area
        // 400 beats a linear code with a diagonal of 500. The strict > keeps the earlier index on
        // ties.
        int bestTwo = -1;
        float twoArea = -1;
        int bestRect = -1;
        float rectDiag = -1;
        for (int i = 0; i < bars.size(); i++) {
            Bar b = bars.get(i);
            if (!validQuad(b.corners)) continue;
            if (isTwoD(b.format)) {
                float a = area(b.corners);
                if (a > twoArea) { twoArea = a; bestTwo = i; }
            } else {
                float d = diag(b.corners);
                if (d > rectDiag) { rectDiag = d; bestRect = i; }
            }
        }
        return bestTwo >= 0 ? bestTwo : bestRect;
    }

    /** Same-format detections in stable order, largest first. */
    static List<Bar> anchorCandidates(List<Bar> bars, final String format) {
        List<Bar> out = new ArrayList<>();
        // format must not be null, because equals is called on it.
        for (Bar b : bars) if (format.equals(b.format) && validQuad(b.corners)) out.add(b);
        // Collections.sort is stable, so detections with equal diagonals keep their input order
        // behind the descending-diagonal ordering.
        Collections.sort(out, new Comparator<Bar>() {
            @Override public int compare(Bar a, Bar b) { return Float.compare(diag(b.corners), diag(a.corners)); }
        });
        return out;
    }

    /** Projective 3x3 transform in row-major order. */
    static final class Xf {
        /**
         * Nine row-major values, held by reference to the array passed in.
         */
        final double[] m;
        Xf(double[] values) { m = values; }
        void map(float x, float y, float[] out) {
            // Homogeneous divide. A near-zero denominator sends the point to infinity, so NaN is
            // written instead, and assign skips points whose coordinates are NaN.
            double den = m[6] * x + m[7] * y + m[8];
            if (Math.abs(den) < 1e-12) { out[0] = Float.NaN; out[1] = Float.NaN; return; }
            out[0] = (float) ((m[0] * x + m[1] * y + m[2]) / den);
            out[1] = (float) ((m[3] * x + m[4] * y + m[5]) / den);
        }
        /**
         * Multiplying the first two rows by s scales every mapped point by s, while the bottom row
         * stays as it is. With s = .5, a point that mapped to (200,100) maps to (100,50). Returns
         * a new array and leaves m unchanged.
         */
        float[] values(float sourceToTemplateScale) {
            float s = sourceToTemplateScale;
            return new float[]{(float) (m[0] * s), (float) (m[1] * s), (float) (m[2] * s),
                    (float) (m[3] * s), (float) (m[4] * s), (float) (m[5] * s),
                    (float) m[6], (float) m[7], (float) m[8]};
        }
    }

    /** Maps template anchor corners to live ones: a homography for 2-D codes, else a similarity transform. */
    static Xf anchorTransform(float[] template, float[] live, String format, boolean spatialOverride) {
        // Returns null when either quad is invalid or the fit is degenerate.
        if (!validQuad(template) || !validQuad(live)) return null;
        if (isTwoD(format)) {
            double[] h = homography(template, live);
            return h == null ? null : new Xf(h);
        }

        // For a linear barcode, estimate translation, rotation and scale from the vector between
        // the midpoints of its left and right edges.
        double tcx = (template[0] + template[6]) * .5, tcy = (template[1] + template[7]) * .5;
        // The left edge is taken as corners 0 and 3 and the right edge as corners 1 and 2. Callers
        // must keep that corner order for both quads.
        double trx = (template[2] + template[4]) * .5, try_ = (template[3] + template[5]) * .5;
        double lcx = (live[0] + live[6]) * .5, lcy = (live[1] + live[7]) * .5;
        double lrx = (live[2] + live[4]) * .5, lry = (live[3] + live[5]) * .5;
        double vtx = trx - tcx, vty = try_ - tcy, vlx = lrx - lcx, vly = lry - lcy;
        double tl = Math.hypot(vtx, vty), ll = Math.hypot(vlx, vly);
        // A near-zero midpoint vector has no direction, so no rotation can be derived.
        if (tl < 1e-6 || ll < 1e-6) return null;

        // tw and lw are the mean lengths of the two side edges, 0–3 and 1–2. For example, template
        // sides of 40 and live sides of 80 give a scale of 2.
        double tw = (Math.hypot(template[6] - template[0], template[7] - template[1]) +
                Math.hypot(template[4] - template[2], template[5] - template[3])) * .5;
        double lw = (Math.hypot(live[6] - live[0], live[7] - live[1]) +
                Math.hypot(live[4] - live[2], live[5] - live[3])) * .5;
        // Scale from the mean edge length unless spatialOverride asks for the midpoint-vector ratio.
        double scale = ll / tl;
        if (!spatialOverride && tw > 1e-6 && lw > 1e-6) scale = lw / tw;
        // Rotation is the live vector's angle minus the template vector's angle.
        double ang = Math.atan2(vly, vlx) - Math.atan2(vty, vtx);

        // Compose scale, rotation, then translation into a 3x3 affine matrix.
        double a = Math.cos(ang) * scale, b = Math.sin(ang) * scale;
        // The translation places the template left-edge midpoint exactly on the live one. With no
        // rotation, scale 2, template midpoint (10,5) and live midpoint (100,50), the offsets are
        // 80 and 40, so (10,5) maps to (100,50).
        double[] m = new double[]{a, -b, lcx - (a * tcx - b * tcy), b, a, lcy - (b * tcx + a * tcy), 0, 0, 1};
        return new Xf(m);
    }

    /**
     * Direct linear fit from exactly four point pairs, mapping src to dst. Returns nine row-major
     * values scaled so the last is 1, or null when the points are degenerate.
     */
    static double[] homography(float[] src, float[] dst) {
        // Both quads are recentred and rescaled first, which keeps the matrix entries near 1 and
        // the elimination well conditioned.
        double[] a = normaliser(src), b = normaliser(dst);
        if (a == null || b == null) return null;
        // Solve the eight unknowns of the normalised system A * h = b.
        double[][] mat = new double[8][9];
        for (int i = 0; i < 4; i++) {
            double sx = (src[2 * i] - a[0]) * a[2], sy = (src[2 * i + 1] - a[1]) * a[2];
            double dx = (dst[2 * i] - b[0]) * b[2], dy = (dst[2 * i + 1] - b[1]) * b[2];
            double[] r0 = mat[2 * i], r1 = mat[2 * i + 1];
            // Each pair gives two rows from dx*(h6 sx + h7 sy + 1) = h0 sx + h1 sy + h2, and the
            // same form for dy. h8 is fixed at 1, so column 8 holds the right-hand side.
            r0[0] = sx; r0[1] = sy; r0[2] = 1; r0[6] = -dx * sx; r0[7] = -dx * sy; r0[8] = dx;
            r1[3] = sx; r1[4] = sy; r1[5] = 1; r1[6] = -dy * sx; r1[7] = -dy * sy; r1[8] = dy;
        }

        // Gaussian elimination with partial pivoting: move the strongest remaining equation into place, then subtract it.
        for (int col = 0; col < 8; col++) {
            int pivot = col;
            for (int row = col + 1; row < 8; row++) if (Math.abs(mat[row][col]) > Math.abs(mat[pivot][col])) pivot = row;
            // A near-zero pivot means the correspondences do not fix a unique transform, for
            // example when three corners are collinear. Returning null avoids a division by zero.
            if (Math.abs(mat[pivot][col]) < 1e-9) return null;
            double[] swap = mat[col]; mat[col] = mat[pivot]; mat[pivot] = swap;
            for (int row = col + 1; row < 8; row++) {
                double factor = mat[row][col] / mat[col][col];
                if (factor == 0) continue;
                for (int c = col; c < 9; c++) mat[row][c] -= factor * mat[col][c];
            }
        }
        double[] h = new double[8];
        // Back substitution on the upper-triangular system, last unknown first.
        for (int row = 7; row >= 0; row--) {
            double v = mat[row][8];
            for (int col = row + 1; col < 8; col++) v -= mat[row][col] * h[col];
            h[row] = v / mat[row][row];
        }

        // Undo the normalisation: H = Tdst^-1 * Hn * Tsrc.
        double[] unNorm = new double[]{h[0], h[1], h[2], h[3], h[4], h[5], h[6], h[7], 1};
        double sa = a[2], sb = b[2];
        double[] tSrc = new double[]{sa, 0, -sa * a[0], 0, sa, -sa * a[1], 0, 0, 1};
        // Inverse of the destination conditioning: a normalised u maps back to u / sb + centroid.
        double[] tDstInv = new double[]{1 / sb, 0, b[0], 0, 1 / sb, b[1], 0, 0, 1};
        // Matrix order makes tSrc apply first, then the normalised fit, then the inverse
        // destination step.
        double[] result = mul(tDstInv, mul(unNorm, tSrc));
        if (Math.abs(result[8]) < 1e-12) return null;
        // Entry 8 is divided last, so entries 0 to 7 all use the same divisor before it becomes 1.
        for (int i = 0; i < result.length; i++) {
            result[i] /= result[8];
            if (Double.isNaN(result[i]) || Double.isInfinite(result[i])) return null;
        }
        return result;
    }

    /** Point centroid and scale that puts mean distance at sqrt(2). */
    private static double[] normaliser(float[] q) {
        // Returns centroid x, centroid y and a scale factor, or null when all four points
        // coincide. For a square of side 2 centred at the origin, each corner is sqrt(2) away, so
        // the scale is 1.
        double cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) { cx += q[2 * i]; cy += q[2 * i + 1]; }
        cx /= 4; cy /= 4;
        double mean = 0;
        for (int i = 0; i < 4; i++) mean += Math.hypot(q[2 * i] - cx, q[2 * i + 1] - cy);
        mean /= 4;
        if (mean < 1e-9) return null;
        return new double[]{cx, cy, Math.sqrt(2) / mean};
    }

    /**
     * Row-major 3x3 product a * b. The order matters.
     */
    private static double[] mul(double[] a, double[] b) {
        double[] r = new double[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                double sum = 0;
                for (int k = 0; k < 3; k++) sum += a[row * 3 + k] * b[k * 3 + col];
                r[row * 3 + col] = sum;
            }
        }
        return r;
    }

    /** Clamped render scale for recovered authored rectangles. */
    static float rectScale(int width, int height) {
        // The Math.max(1, ...) guards against a zero size. A 4000x3000 frame gives 2000 / 4000 =
        // .5, and a 640x480 frame gives 3.125, which is clamped to 2.5.
        return Math.max(.5f, Math.min(2.5f, RECT_LONG_SIDE / Math.max(1, Math.max(width, height))));
    }

    /**
     * Uses the default tolerance.
     */
    static String[] assign(List<LabelFormat.Field> fields, int fw, int fh, List<OcrLine> text, List<float[]> points, List<String> values) {
        return assign(fields, fw, fh, text, points, values, TOLERANCE);
    }

    static String[] assign(List<LabelFormat.Field> fields, int fw, int fh, List<OcrLine> text,
                           List<float[]> points, List<String> values, float tol) {
        // Returns one entry per field index, left null where nothing landed. Text is placed first
        // and code values second, and each kind only goes to fields of its own kind.
        int n = fields.size();
        String[] result = new String[n];
        // The pad is in pixels. For example, .06 on a 1920x1080 frame gives 115.2.
        float pad = tol * Math.max(fw, fh);
        float[] L = new float[n];
        float[] T = new float[n];
        float[] R = new float[n];
        float[] B = new float[n];
        for (int i = 0; i < n; i++) {
            LabelFormat.Field f = fields.get(i);
            L[i] = f.l * fw;
            T[i] = f.t * fh;
            R[i] = f.r * fw;
            B[i] = f.b * fh;
        }
        @SuppressWarnings("unchecked")
        ArrayList<OcrLine>[] buckets = new ArrayList[n];
        for (int i = 0; i < n; i++) buckets[i] = new ArrayList<>();

        if (text != null) {
            for (OcrLine line : flatten(text)) {
                if (line == null || line.text == null || line.text.trim().isEmpty()) continue;
                int best = bestField(fields, false, L, T, R, B, pad, line.cx(), line.cy());
                // A row label such as "12." or "3b" must lie inside the field itself, not just
                // inside its padding, or it is dropped. This stops a neighbouring row's number
                // from being pulled in.
                if (best >= 0 && isRowLabel(line.text.trim())) {
                    float px = line.cx(), py = line.cy();
                    if (px < L[best] || px > R[best] || py < T[best] || py > B[best]) best = -1;
                }
                if (best >= 0) buckets[best].add(line);
            }
        }

        // Join each text field's lines in reading order.
        for (int i = 0; i < n; i++) {
            if (fields.get(i).isBarcode() || buckets[i].isEmpty()) continue;
            StringBuilder sb = new StringBuilder();
            for (OcrLine line : readingOrder(buckets[i])) {
                if (sb.length() > 0) sb.append(' ');
                sb.append(line.text.trim());
            }
            // finish may return null, which leaves the field empty.
            result[i] = finish(sb.toString(), fields.get(i));
        }
        // Keeps, for each code field, the distance of its current value's point from the field
        // centre. A later point replaces the value only when it is strictly closer, so on a tie
        // the earlier detection stays.
        float[] bestDistance = new float[n];
        for (int i = 0; i < n; i++) bestDistance[i] = Float.MAX_VALUE;
        if (points != null && values != null) {
            // points and values are paired by index, and entries beyond the shorter list are
            // ignored.
            for (int i = 0; i < points.size() && i < values.size(); i++) {
                float[] point = points.get(i);
                // Null points and NaN points, such as those from Xf.map or mapCentres, are
                // skipped.
                if (point == null || Float.isNaN(point[0]) || Float.isNaN(point[1])) continue;
                int best = bestField(fields, true, L, T, R, B, pad, point[0], point[1]);
                if (best < 0) continue;
                float distance = (float) Math.hypot(point[0] - (L[best] + R[best]) * .5f,
                        point[1] - (T[best] + B[best]) * .5f);
                if (distance < bestDistance[best]) {
                    bestDistance[best] = distance;
                    result[best] = finish(values.get(i), fields.get(best));
                }
            }
        }
        return result;
    }

    /** Nearest field of the given kind within its padded box; inside beats outside, near-ties go to the smaller area. */
    private static int bestField(List<LabelFormat.Field> fields, boolean barcodes, float[] l, float[] t,
                                 float[] r, float[] b, float pad, float x, float y) {
        // Returns -1 when no field of the requested kind contains the padded point.
        int best = -1;
        double bestScore = Double.MAX_VALUE;
        double bestArea = Double.MAX_VALUE;
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).isBarcode() != barcodes) continue;
            if (x < l[i] - pad || x > r[i] + pad || y < t[i] - pad || y > b[i] + pad) continue;
            boolean inside = x >= l[i] && x <= r[i] && y >= t[i] && y <= b[i];
            double cx = (l[i] + r[i]) * .5, cy = (t[i] + b[i]) * .5;
            // The 1e9 penalty puts any point inside a field ahead of any point that is only within
            // padding. The remaining score is distance to the field centre.
            double score = (inside ? 0 : 1e9) + Math.hypot(x - cx, y - cy);
            double area = (double) (r[i] - l[i]) * (b[i] - t[i]);
            // Scores within 1e-3 of each other count as equal. Then the smaller field wins, so a
            // point on the shared centre of nested fields goes to the inner one.
            if (score < bestScore - 1e-3 || (score <= bestScore + 1e-3 && area < bestArea)) {
                bestScore = score;
                bestArea = area;
                best = i;
            }
        }
        return best;
    }

    private static String finish(String value, LabelFormat.Field field) {
        if (value == null) return null;
        if (field.removeSpaces) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                // isWhitespace misses no-break spaces, while isSpaceChar catches them, so both are
                // tested.
                if (!Character.isWhitespace(c) && !Character.isSpaceChar(c)) builder.append(c);
            }
            value = builder.toString();
        }
        value = value.trim();
        // An empty result becomes null, so filled and merge treat it as missing.
        return value.isEmpty() ? null : value;
    }

    /**
     * Lines that have words are replaced by their words, and lines without words are kept whole.
     * Null lines are dropped.
     */
    static List<OcrLine> flatten(List<OcrLine> lines) {
        List<OcrLine> out = new ArrayList<>();
        for (OcrLine line : lines) {
            if (line == null) continue;
            if (line.words.isEmpty()) out.add(line);
            else out.addAll(line.words);
        }
        return out;
    }

    static boolean isRowLabel(String text) {
        // Matches one or two digits followed by a dot, or by a letter a–d with an optional dot.
        // "3b." and "12." match, but "3" does not.
        return text != null && text.trim().matches("\\d{1,2}(\\.|[a-dA-D]\\.?)");
    }

    /**
     * The result's box covers every item, its text joins the trimmed texts with single spaces, and
     * items become its words. An empty list gives an empty text and a box from MAX_VALUE to
     * -MAX_VALUE.
     */
    static OcrLine union(List<OcrLine> items) {
        StringBuilder text = new StringBuilder();
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (OcrLine item : items) {
            left = Math.min(left, item.l);
            top = Math.min(top, item.t);
            right = Math.max(right, item.r);
            bottom = Math.max(bottom, item.b);
            if (text.length() > 0) text.append(' ');
            text.append(item.text.trim());
        }
        return new OcrLine(text.toString(), left, top, right, bottom, items);
    }

    /**
     * Starts a new segment at each row-label word after the first word. Words "1." "ABC" "2."
     * "DEF" give the segments "1. ABC" and "2. DEF".
     */
    static List<OcrLine> segments(OcrLine line) {
        List<OcrLine> out = new ArrayList<>();
        if (line.words.isEmpty()) {
            out.add(line);
            return out;
        }
        List<OcrLine> current = new ArrayList<>();
        for (int i = 0; i < line.words.size(); i++) {
            OcrLine word = line.words.get(i);
            if (i > 0 && !current.isEmpty() && isRowLabel(word.text)) {
                out.add(union(current));
                current = new ArrayList<>();
            }
            current.add(word);
        }
        if (!current.isEmpty()) out.add(union(current));
        return out;
    }

    /** Drops a leading row-label word, if any. */
    static OcrLine valuePart(OcrLine line) {
        // Needs more than one word, so a line that holds only a label is returned unchanged.
        if (line.words.size() > 1 && isRowLabel(line.words.get(0).text))
            return union(line.words.subList(1, line.words.size()));
        return line;
    }

    /**
     * Sorts by vertical centre, then groups the lines into rows greedily. Because of the sort, a
     * line is compared only with the last row.
     */
    static List<OcrLine> readingOrder(List<OcrLine> source) {
        ArrayList<OcrLine> sorted = new ArrayList<>(source);
        Collections.sort(sorted, new Comparator<OcrLine>() {
            @Override public int compare(OcrLine a, OcrLine b) { return Float.compare(a.cy(), b.cy()); }
        });
        ArrayList<ArrayList<OcrLine>> rows = new ArrayList<>();
        ArrayList<Float> centers = new ArrayList<>();
        ArrayList<Float> heights = new ArrayList<>();
        for (OcrLine line : sorted) {
            int row = rows.size() - 1;
            // A line joins the row when its centre is within half of the smaller of its own height
            // and the row's minimum height. With a row centre of 100 and row height 20, a line at
            // 108 with height 30 has a limit of 10, so it joins.
            if (row >= 0 && Math.abs(line.cy() - centers.get(row)) <= Math.min(line.h(), heights.get(row)) * .5f) {
                rows.get(row).add(line);
                float count = rows.get(row).size();
                // Running mean of the row centres. In that example the centre becomes 100 + 8 / 2
                // = 104.
                centers.set(row, centers.get(row) + (line.cy() - centers.get(row)) / count);
                heights.set(row, Math.min(heights.get(row), line.h()));
            } else {
                ArrayList<OcrLine> next = new ArrayList<>();
                next.add(line);
                rows.add(next);
                centers.add(line.cy());
                heights.add(line.h());
            }
        }
        ArrayList<OcrLine> out = new ArrayList<>();
        for (ArrayList<OcrLine> row : rows) {
            // Within a row, lines go left to right by their left edge.
            Collections.sort(row, new Comparator<OcrLine>() {
                @Override public int compare(OcrLine a, OcrLine b) { return Float.compare(a.l, b.l); }
            });
            out.addAll(row);
        }
        return out;
    }

    /** Centre of a quad. */
    static float[] centre(float[] q) {
        // Intersection of the two diagonals; falls back to the corner average when they are parallel.
        double dx = q[4] - q[0], dy = q[5] - q[1], ex = q[6] - q[2], ey = q[7] - q[3];
        // det is zero when the diagonals are parallel or a diagonal has zero length.
        double det = dx * ey - dy * ex;
        if (Math.abs(det) > 1e-9) {
            // s is the fraction along diagonal 0–2 where diagonal 1–3 crosses it.
            double s = ((q[2] - q[0]) * ey - (q[3] - q[1]) * ex) / det;
            return new float[]{(float) (q[0] + s * dx), (float) (q[1] + s * dy)};
        }
        return new float[]{(q[0] + q[2] + q[4] + q[6]) * .25f, (q[1] + q[3] + q[5] + q[7]) * .25f};
    }

    /** A null transform keeps frame coordinates; invalid quads map to null. */
    static List<float[]> mapCentres(List<Bar> detections, Xf transform) {
        // Returns one entry per detection, in the same order, so indices stay aligned with the
        // detection list.
        List<float[]> out = new ArrayList<>();
        for (Bar detection : detections) {
            if (!validQuad(detection.corners)) { out.add(null); continue; }
            float[] c = centre(detection.corners);
            float[] p = new float[2];
            if (transform == null) {
                p[0] = c[0];
                p[1] = c[1];
            } else {
                transform.map(c[0], c[1], p);
            }
            out.add(p);
        }
        return out;
    }

    /** Counts non-empty entries. */
    static int filled(String[] values) {
        int count = 0;
        for (String value : values) if (value != null && value.length() > 0) count++;
        return count;
    }

    /** Fills only empty entries and returns the count added. */
    static int merge(String[] destination, String[] source) {
        // Existing non-empty entries are never overwritten. For destination [null,"A"] and source
        // ["X","B"], only the first entry is filled and 1 is returned.
        int added = 0;
        for (int i = 0; i < destination.length && i < source.length; i++) {
            if ((destination[i] == null || destination[i].length() == 0) && source[i] != null && source[i].length() > 0) {
                destination[i] = source[i];
                added++;
            }
        }
        return added;
    }

    /** Clamped padded box as [left, top, right, bottom] normalized fractions. */
    static float[] paddedFractions(float l, float t, float r, float b, int fw, int fh) {
        // Pads each side by 15% of the rectangle's size. With l=100, r=300 and fw=1000, the
        // horizontal range becomes .07 to .33.
        float padX = TAP_PAD * (r - l);
        float padY = TAP_PAD * (b - t);
        return new float[]{clamp01((l - padX) / fw), clamp01((t - padY) / fh),
                clamp01((r + padX) / fw), clamp01((b + padY) / fh)};
    }

    static float clamp01(float v) {
        return Math.max(0, Math.min(1, v));
    }

    /**
     * Axis-aligned box of the quad, as [left, top, right, bottom], in the order paddedFractions
     * takes.
     */
    static float[] bounds(float[] q) {
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            left = Math.min(left, q[2 * i]);
            right = Math.max(right, q[2 * i]);
            top = Math.min(top, q[2 * i + 1]);
            bottom = Math.max(bottom, q[2 * i + 1]);
        }
        return new float[]{left, top, right, bottom};
    }

    /** Rotates a normalized authored rectangle for a 90-degree clockwise frame. */
    static void rotateRectCw(LabelFormat.Field field) {
        // Changes the field in place. The rectangle .1,.2,.3,.4 becomes .6,.1,.8,.3, which matches
        // rotatePointsCw with a height of 1.
        float l = field.l, t = field.t, r = field.r, b = field.b;
        field.l = 1 - b;
        field.t = l;
        field.r = 1 - t;
        field.b = r;
    }

    /** Rotates pixel points X, Y to height - Y, X. */
    static void rotatePointsCw(float[] xy, int fh) {
        // fh is the frame height before rotation, which becomes the new width. With fh=1080,
        // (100,200) becomes (880,100). A trailing odd value is left alone.
        for (int i = 0; i + 1 < xy.length; i += 2) {
            float x = xy[i];
            xy[i] = fh - xy[i + 1];
            xy[i + 1] = x;
        }
    }

    /**
     * One decoded code with its text, format name and corner quad. The corner array is held by
     * reference.
     */
    static final class Bar {
        final String text;
        final String format;
        final float[] corners;

        Bar(String text, String format, float[] corners) {
            this.text = text;
            this.format = format;
            this.corners = corners;
        }
    }

}
