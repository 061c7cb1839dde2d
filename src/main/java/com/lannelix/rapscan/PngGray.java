package com.lannelix.rapscan;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Minimal dependency-free PNG writer. Writes an 8-bit grayscale image straight from a
 * luma plane: filter type 0 on every row, compressed with java.util.zip Deflater.
 */
final class PngGray {
  private PngGray() {}

  private static final byte[] SIGNATURE = {(byte) 137, 80, 78, 71, 13, 10, 26, 10};

  private static void chunk(OutputStream out, String type, byte[] data, int len)
      throws IOException {
    byte[] tb = new byte[] {
      (byte) type.charAt(0), (byte) type.charAt(1),
      (byte) type.charAt(2), (byte) type.charAt(3)};
    out.write(new byte[] {
      (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
    out.write(tb);
    if (len > 0) out.write(data, 0, len);
    // The CRC covers the type and the data but not the length field.
    CRC32 crc = new CRC32();
    crc.update(tb, 0, 4);
    if (len > 0) crc.update(data, 0, len);
    long c = crc.getValue();
    out.write(new byte[] {
      (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c});
  }

  /**
   * Write {@code luma} (height rows of width bytes, row stride {@code stride}) as an 8-bit
   * grayscale PNG. {@code deflateLevel} is the Deflater compression level.
   */
  static void write(OutputStream out, byte[] luma, int stride,
      int width, int height, int deflateLevel) throws IOException {
    // The last row needs only width bytes, not a full stride, and the long cast keeps the product
    // from overflowing int. Example: stride 640, height 480, width 600 needs 640*479+600 = 307160
    // bytes.
    if (width <= 0 || height <= 0 || stride < width
        || (long) stride * (height - 1) + width > luma.length) {
      throw new IllegalArgumentException("bad luma buffer");
    }
    out.write(SIGNATURE);
    chunk(out, "IHDR", new byte[] {
      (byte) (width >>> 24), (byte) (width >>> 16),
      (byte) (width >>> 8), (byte) width,
      (byte) (height >>> 24), (byte) (height >>> 16),
      (byte) (height >>> 8), (byte) height,
      8, 0, 0, 0, 0  // depth 8, grayscale, deflate, filter method 0, no interlace
    }, 13);

    Deflater def = new Deflater(deflateLevel);
    byte[] scratch = new byte[65536];
    byte[] row = new byte[width + 1];  // filter byte row[0] = 0 (None)
    try {
      for (int y = 0; y < height; y++) {
        row[0] = 0;
        System.arraycopy(luma, y * stride, row, 1, width);
        def.setInput(row, 0, width + 1);
        // Drain all output for this row before feeding the next, since setInput replaces any input
        // not yet consumed.
        while (!def.needsInput()) {
          int n = def.deflate(scratch, 0, 65536);
          if (n <= 0) break;
          chunk(out, "IDAT", scratch, n);
        }
      }
      def.finish();
      // Each full scratch buffer becomes its own IDAT chunk, and decoders join consecutive IDAT
      // data back into one stream.
      while (!def.finished()) {
        int n = def.deflate(scratch, 0, 65536);
        if (n > 0) chunk(out, "IDAT", scratch, n);
      }
    } finally {
      // Frees the Deflater's native memory even when a write throws.
      def.end();
    }
    chunk(out, "IEND", null, 0);
    out.flush();
  }
}
