package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Pure helpers for reading codes from high-resolution frames: crops, downscaling and
 * coordinate mapping.
 */
final class HiRes {

  /** Width of the centred EAN crop. */
  static final int CROP_W = 1280;

  /** See {@link #CROP_W}. */
  static final int CROP_H = 960;

  /** Target area of a downscaled whole frame: ~2 MP. */
  static final int WHOLE_PIXELS = 2_100_000;

  /** Frames larger than this count as high resolution: 3.3 MP. */
  static final int MIN_PIXELS = 3_300_000;

  /** Whole frames above this area are downscaled to about {@link #WHOLE_PIXELS}. */
  static final int DOWNSCALE_ABOVE = 4_200_000;

  /** Largest frame area that is analysed: 13 MP. */
  static final int MAX_ANALYSIS_PIXELS = 13_000_000;

  /** Time budget for the tile sweep, in milliseconds. */
  static final int SWEEP_MS = 90;

  /** Time budget for a single tile, in milliseconds. */
  static final int SINGLE_TILE_MS = 45;

  /** Time after which the scan escalates, in milliseconds. */
  static final int ESCALATE_MS = 60;

  /** Time budget for the 1-D decodes, in milliseconds. */
  static final int EAN_BUDGET_MS = 35;

  /** The formats the 1-D decodes cover. */
  static final String[] EAN_NAMES = new String[] {
      "EAN_13", "EAN_8", "UPC_A", "UPC_E",
  };

  private HiRes() {
  }

  /**
   * Indices of the candidate frame sizes whose area is at most {@code maxArea}, ordered by
   * longest side, then area, both descending; ties keep index order.
   */
  static int[] widestFirst(final int[] frameWidths, final int[] frameHeights,
      final long maxArea) {
    // Only indices present in both arrays are considered; extra entries in the longer array are
    // ignored.
    final int count = Math.min(frameWidths.length, frameHeights.length);
    final ArrayList<Integer> order = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      // The product is taken in long so that large sizes cannot overflow int before the
      // comparison.
      if ((long) frameWidths[i] * frameHeights[i] <= maxArea) {
        order.add(i);
      }
    }
    Collections.sort(order, new Comparator<Integer>() {
      @Override
      public int compare(final Integer a, final Integer b) {
        final int longA = Math.max(frameWidths[a], frameHeights[a]);
        final int longB = Math.max(frameWidths[b], frameHeights[b]);
        if (longA != longB) {
          // A longer side sorts first, so the widest candidate leads even when a squarer size has
          // more pixels.
          return longA > longB ? -1 : 1;
        }
        final long areaA = (long) frameWidths[a] * frameHeights[a];
        final long areaB = (long) frameWidths[b] * frameHeights[b];
        if (areaA != areaB) {
          return areaA > areaB ? -1 : 1;
        }
        // Indices are non-negative array positions, so the subtraction cannot overflow, and equal
        // sizes keep their input order.
        return a - b;
      }
    });
    final int[] out = new int[order.size()];
    for (int i = 0; i < out.length; i++) {
      out[i] = order.get(i);
    }
    return out;
  }

  /**
   * A rectangle in frame coordinates, clamped to the frame. A NaN input or a result narrower
   * or shorter than 64 pixels falls back to the whole frame.
   */
  static int[] clampRect(final float left, final float top, final float right, final float bottom,
      final int frameWidth, final int frameHeight) {
    // Floor on the near edges and ceil on the far edges widen the rectangle outward to cover every
    // partly covered pixel.
    final int l = Math.max(0, (int) Math.floor(left));
    final int t = Math.max(0, (int) Math.floor(top));
    final int r = Math.min(frameWidth, (int) Math.ceil(right));
    final int b = Math.min(frameHeight, (int) Math.ceil(bottom));
    // The sum is NaN when any input is NaN, and the int casts above would have turned NaN into 0,
    // so it is tested here. An inverted rectangle also fails the 64-pixel test and falls back to
    // the whole frame.
    if (Float.isNaN(left + top + right + bottom) || r - l < 64 || b - t < 64) {
      return new int[] { 0, 0, frameWidth, frameHeight };
    }
    return new int[] { l, t, r, b };
  }

  /** The EAN crop at the frame centre, even-aligned: {x, y, width, height}. */
  static int[] eanCrop(final int frameWidth, final int frameHeight) {
    // Clearing the low bit rounds each value down to even: a 4000x3000 frame gives {1360, 1020,
    // 1280, 960}.
    final int w = Math.min(frameWidth, CROP_W) & ~1;
    final int h = Math.min(frameHeight, CROP_H) & ~1;
    final int x = ((frameWidth - w) / 2) & ~1;
    final int y = ((frameHeight - h) / 2) & ~1;
    return new int[] { x, y, w, h };
  }

  /** The size a whole frame is analysed at: unchanged up to {@link #DOWNSCALE_ABOVE}, else ~2 MP. */
  static int[] wholeSize(final int frameWidth, final int frameHeight) {
    final long pixels = (long) frameWidth * frameHeight;
    if (pixels <= DOWNSCALE_ABOVE) {
      return new int[] { frameWidth, frameHeight };
    }
    // The scale brings the area close to WHOLE_PIXELS: 4000x3000 (12 MP) scales by about 0.418 to
    // 1672x1254, about 2.1 MP. Both sides are rounded down to even and kept at least 2.
    final double scale = Math.sqrt((double) WHOLE_PIXELS / pixels);
    return new int[] {
        Math.max(2, ((int) (frameWidth * scale)) & ~1),
        Math.max(2, ((int) (frameHeight * scale)) & ~1),
    };
  }

  /** The EAN entries of a format set (all of them when it carries none). */
  static Set<String> eanSubset(final Set<String> formats) {
    final Set<String> out = new HashSet<>();
    // A null or empty set means no restriction; the result is always a new set that the caller
    // owns.
    final boolean unrestricted = formats == null || formats.isEmpty();
    for (final String name : EAN_NAMES) {
      if (unrestricted || formats.contains(name)) {
        out.add(name);
      }
    }
    return out;
  }

  /**
   * Maps interleaved x/y points from a scaled crop back into native frame coordinates, in
   * place: scale, add the crop offset and centre on the source pixel.
   */
  static void toNative(final float[] points, final float offsetX, final float offsetY,
      final float scaleX, final float scaleY) {
    for (int i = 0; i + 1 < points.length; i += 2) {
      // A scaled pixel spans scale source pixels, so its centre sits (scale - 1) / 2 further on:
      // with scale 2 and offset 100, x = 10 maps to 120.5. An odd trailing element is left
      // unchanged.
      points[i] = points[i] * scaleX + offsetX + (scaleX - 1f) / 2f;
      points[i + 1] = points[i + 1] * scaleY + offsetY + (scaleY - 1f) / 2f;
    }
  }

  /** A plain luma rectangle copy into a tightly packed buffer. */
  static void copyRect(final byte[] luma, final int rowStride, final int left, final int top,
      final int width, final int height, final byte[] out) {
    for (int row = 0; row < height; row++) {
      // out must hold width * height bytes, and the rectangle must lie inside luma at the given
      // row stride.
      System.arraycopy(luma, (top + row) * rowStride + left, out, row * width, width);
    }
  }

  /** Source column bounds of every destination column, computed once per downscale. */
  private static int[] columnBounds(final int srcW, final int dstW, final Scratch scratch) {
    final int[] xb = scratch.bounds(dstW + 1);
    for (int dx = 0; dx <= dstW; dx++) {
      // xb[dstW] equals srcW, so the boxes tile the source exactly; the long product avoids
      // overflow.
      xb[dx] = (int) ((long) dx * srcW / dstW);
    }
    return xb;
  }

  /** Box-filter downscale: every destination pixel averages its whole source box. */
  static void downscale(final byte[] src, final int srcRowStride, final int srcW, final int srcH,
      final byte[] dst, final int dstW, final int dstH, final Scratch scratch) {
    // colSum[x] holds at most 255 times the rows in one box, so int cannot overflow for any frame
    // within MAX_ANALYSIS_PIXELS.
    final int[] colSum = scratch.acc(srcW);
    final int[] xb = columnBounds(srcW, dstW, scratch);
    for (int dy = 0; dy < dstH; dy++) {
      final int y0 = (int) ((long) dy * srcH / dstH);
      // Taking at least one row keeps taps above zero when the destination is taller than the
      // source.
      final int y1 = Math.max(y0 + 1, (int) ((long) (dy + 1) * srcH / dstH));
      // Scratch arrays can be longer than requested, so only the first srcW sums are cleared.
      Arrays.fill(colSum, 0, srcW, 0);
      for (int y = y0; y < y1; y++) {
        final int row = y * srcRowStride;
        for (int x = 0; x < srcW; x++) {
          colSum[x] += src[row + x] & 0xff;
        }
      }
      final int taps = y1 - y0;
      final int dstRow = dy * dstW;
      for (int dx = 0; dx < dstW; dx++) {
        final int x0 = xb[dx];
        final int x1 = Math.max(x0 + 1, xb[dx + 1]);
        int sum = 0;
        for (int x = x0; x < x1; x++) {
          sum += colSum[x];
        }
        // Adding half the divisor rounds to nearest: a 2x2 box summing 5 gives (5 + 2) / 4 = 1.
        dst[dstRow + dx] = (byte) ((sum + taps * (x1 - x0) / 2) / (taps * (x1 - x0)));
      }
    }
  }

  /** Row access for the box filter when the source is not one contiguous array. */
  interface RowSource {

    /** Copies one full source row (length == source width) into {@code out}. */
    void readRow(int y, byte[] out);
  }

  /**
   * Same filter as above, but each source row is read through RowSource into a scratch row buffer.
   */
  static void downscale(final RowSource source, final int srcW, final int srcH, final byte[] dst,
      final int dstW, final int dstH, final Scratch scratch) {
    final int[] colSum = scratch.acc(srcW);
    final int[] xb = columnBounds(srcW, dstW, scratch);
    // The row buffer, the sums and the bounds all live in one Scratch, so a Scratch must not be
    // used by two downscales at once.
    final byte[] row = scratch.rowBuf(srcW);
    for (int dy = 0; dy < dstH; dy++) {
      final int y0 = (int) ((long) dy * srcH / dstH);
      final int y1 = Math.max(y0 + 1, (int) ((long) (dy + 1) * srcH / dstH));
      Arrays.fill(colSum, 0, srcW, 0);
      for (int y = y0; y < y1; y++) {
        source.readRow(y, row);
        for (int x = 0; x < srcW; x++) {
          colSum[x] += row[x] & 0xff;
        }
      }
      final int taps = y1 - y0;
      final int dstRow = dy * dstW;
      for (int dx = 0; dx < dstW; dx++) {
        final int x0 = xb[dx];
        final int x1 = Math.max(x0 + 1, xb[dx + 1]);
        int sum = 0;
        for (int x = x0; x < x1; x++) {
          sum += colSum[x];
        }
        dst[dstRow + dx] = (byte) ((sum + taps * (x1 - x0) / 2) / (taps * (x1 - x0)));
      }
    }
  }

  /** Whether a frame's area exceeds {@link #MIN_PIXELS}. */
  static boolean isHiRes(final int frameWidth, final int frameHeight) {
    return (long) frameWidth * frameHeight > MIN_PIXELS;
  }

  /** Reusable buffers, grown on demand and kept between frames. */
  static final class Scratch {

    private byte[] nat;

    private byte[] whole;

    private byte[] crop;

    /** One source row for the row-source downscale. */
    private byte[] row;

    /** Per-column sums for the downscale. */
    private int[] acc;

    private int[] xb;

    /**
     * Each buffer only grows and is never cleared; callers must rely on the requested size, not on
     * length, and not on the previous contents.
     */
    byte[] natBuf(final int size) {
      if (nat == null || nat.length < size) {
        nat = new byte[size];
      }
      return nat;
    }

    byte[] wholeBuf(final int size) {
      if (whole == null || whole.length < size) {
        whole = new byte[size];
      }
      return whole;
    }

    byte[] cropBuf(final int size) {
      if (crop == null || crop.length < size) {
        crop = new byte[size];
      }
      return crop;
    }

    byte[] rowBuf(final int size) {
      if (row == null || row.length < size) {
        row = new byte[size];
      }
      return row;
    }

    int[] acc(final int size) {
      if (acc == null || acc.length < size) {
        acc = new int[size];
      }
      return acc;
    }

    int[] bounds(final int size) {
      if (xb == null || xb.length < size) {
        xb = new int[size];
      }
      return xb;
    }
  }
}
