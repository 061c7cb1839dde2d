package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Line helpers for identity document text: reading order, joining and bounding boxes.
 */
final class IdText {

  private IdText() {
  }

  /** The flattened OCR lines that carry non-blank text. */
  static List<OcrLine> words(final List<OcrLine> lines) {
    final List<OcrLine> out = new ArrayList<>();
    for (final OcrLine line : LabelMath.flatten(lines)) {
      // Null entries, null text and whitespace-only text are all dropped.
      if (line != null && line.text != null && line.text.trim().length() > 0) {
        out.add(line);
      }
    }
    return out;
  }

  /**
   * Rows of words, each left to right.
   *
   * <p>A word joins the last row when its centre lies within 0.6 of the smaller of its height
   * and the row's height; the row centre follows the running mean of its members.
   */
  static List<List<OcrLine>> rows(final List<OcrLine> words) {
    final List<OcrLine> ordered = new ArrayList<>(words);
    // Sorting by centre height lets rows grow top to bottom, so each word only has to be tested
    // against the last row.
    Collections.sort(ordered, new Comparator<OcrLine>() {
      @Override
      public int compare(final OcrLine a, final OcrLine b) {
        return Float.compare(a.cy(), b.cy());
      }
    });
    final List<List<OcrLine>> rows = new ArrayList<>();
    final List<Float> rowCy = new ArrayList<>();
    final List<Float> rowHeight = new ArrayList<>();
    for (final OcrLine word : ordered) {
      final int r = rows.size() - 1;
      if (r >= 0 && Math.abs(word.cy() - rowCy.get(r))
          <= Math.min(word.h(), rowHeight.get(r)) * 0.6f) {
        final List<OcrLine> row = rows.get(r);
        row.add(word);
        final float n = row.size();
        // Incremental mean: old + (new - old) / n equals the mean of all n members.
        rowCy.set(r, rowCy.get(r) + (word.cy() - rowCy.get(r)) / n);
        // The row keeps its smallest height, so its tolerance can only shrink as words join.
        rowHeight.set(r, Math.min(rowHeight.get(r), word.h()));
      } else {
        final List<OcrLine> row = new ArrayList<>();
        row.add(word);
        rows.add(row);
        rowCy.add(word.cy());
        rowHeight.add(word.h());
      }
    }
    for (final List<OcrLine> row : rows) {
      Collections.sort(row, new Comparator<OcrLine>() {
        @Override
        public int compare(final OcrLine a, final OcrLine b) {
          return Float.compare(a.l, b.l);
        }
      });
    }
    return rows;
  }

  /** A span of tokens as one space-separated string. */
  static String join(final List<OcrLine> row, final int from, final int to) {
    final StringBuilder sb = new StringBuilder();
    // from is inclusive and to is exclusive; every token in the span must have non-null text.
    for (int i = from; i < to; i++) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(row.get(i).text.trim());
    }
    return sb.toString();
  }

  /** The bounding box of a token span, carrying the joined text. */
  static OcrLine union(final List<OcrLine> row, final int from, final int to) {
    final float BIG = Float.MAX_VALUE;
    // An empty span leaves the box inverted at plus and minus Float.MAX_VALUE, with empty text.
    float l = BIG, t = BIG, r = -BIG, b = -BIG;
    for (int i = from; i < to; i++) {
      final OcrLine w = row.get(i);
      l = Math.min(l, w.l);
      t = Math.min(t, w.t);
      r = Math.max(r, w.r);
      b = Math.max(b, w.b);
    }
    return new OcrLine(join(row, from, to), l, t, r, b);
  }

  /** Every word joined with spaces, then folded by {@link IdUtil#foldSpaces}. */
  static String allText(final List<OcrLine> words) {
    final StringBuilder sb = new StringBuilder();
    for (final OcrLine w : words) {
      if (w != null && w.text != null) {
        sb.append(w.text).append(' ');
      }
    }
    // The trailing space and any runs of spaces are left for foldSpaces to collapse.
    return IdUtil.foldSpaces(sb.toString());
  }
}
