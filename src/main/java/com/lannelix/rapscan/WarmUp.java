package com.lannelix.rapscan;

import com.lannelix.decoder.LumaImage;
import com.lannelix.decoder.Options;
import com.lannelix.decoder.RapDecoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * Self-contained, asset-free warm-up images. A real EAN-13 barcode is synthesized and
 * rendered at 1280x960 so the decoder can be exercised before the first camera frame.
 */
final class WarmUp {

  private WarmUp() {}

  private static final String[] L = {
      "0001101", "0011001", "0010011", "0111101", "0100011",
      "0110001", "0101111", "0111011", "0110111", "0001011"};
  private static final String[] G = {
      "0100111", "0110011", "0011011", "0100001", "0011101",
      "0111001", "0000101", "0010001", "0001001", "0010111"};
  private static final String[] R = {
      "1110010", "1100110", "1101100", "1000010", "1011100",
      "1001110", "1010000", "1000100", "1001000", "1110100"};
  private static final String[] PAR = {
      "LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG",
      "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL"};

  /** Build the 95-character EAN-13 module string for a 12-digit payload. */
  static String ean13Modules(String d12) {
    // d12 must hold exactly 12 ASCII digits. A shorter string throws, and other characters give
    // wrong digit values. Even indexes weigh 1 and odd indexes weigh 3.
    int sum = 0;
    for (int i = 0; i < 12; i++) {
      sum += (d12.charAt(i) - '0') * ((i % 2 == 0) ? 1 : 3);
    }
    // The outer % 10 maps a sum ending in 0 to check digit 0 rather than 10. For example, a sum of
    // 89 gives 1 and a sum of 90 gives 0.
    int check = (10 - sum % 10) % 10;
    String d13 = d12 + check;
    StringBuilder sb = new StringBuilder("101");
    // The first digit has no bars of its own; it is carried only by the L/G parity pattern of the
    // next six digits.
    String par = PAR[d13.charAt(0) - '0'];
    for (int i = 1; i <= 6; i++) {
      int digit = d13.charAt(i) - '0';
      sb.append(par.charAt(i - 1) == 'L' ? L[digit] : G[digit]);
    }
    sb.append("01010");
    for (int i = 7; i <= 12; i++) sb.append(R[d13.charAt(i) - '0']);
    sb.append("101");
    // The length is 3 + 6*7 + 5 + 6*7 + 3 = 95 modules.
    return sb.toString();
  }

  /**
   * Render a 1-D barcode at an arbitrary size with slightly rounded bar edges
   * (a 3-tap horizontal blur) and a light quiet-zone surround. {@code modulePx} sets
   * the X dimension; {@code cx/cy} the centre.
   */
  static byte[] frame(int w, int h, String modules, double modulePx, int cx, int cy) {
    byte[] im = new byte[w * h];
    Arrays.fill(im, (byte) 140);                  // default for rows outside the barcode band
    // For example, 95 modules at 2.0 px give 190 px.
    int barcodePx = (int) Math.round(modules.length() * modulePx);
    // The bars are 24 modules tall, with a floor of 20 px. At 2.0 px that is 48 px, so barHalf is
    // 24.
    int barHalf = Math.max(20, (int) Math.round(24 * modulePx)) / 2;
    int quiet = (int) Math.round(11 * modulePx);
    int barStart = cx - barcodePx / 2;
    int barEnd = cx + barcodePx / 2;
    // Clamping to 1 and w - 1 keeps the blur's x - 1 and x + 1 reads inside the row.
    int qlStart = Math.max(1, barStart - quiet);
    int qlEnd = Math.min(w - 1, barEnd + quiet);
    int y0 = Math.max(0, cy - barHalf - 8);
    int y1 = Math.min(h, cy + barHalf + 8);
    float[] row = new float[w];
    for (int y = y0; y < y1; y++) {
      boolean inBar = y >= cy - barHalf && y < cy + barHalf;
      Arrays.fill(row, 140f);                     // surround
      for (int x = qlStart; x < qlEnd; x++) row[x] = 235f;   // quiet zone
      if (inBar) {
        for (int x = barStart; x < barEnd; x++) {
          // This truncates toward zero. The m < length check covers barcodePx rounding past the
          // last module.
          int m = (int) ((x - barStart) / modulePx);
          if (x >= 0 && x < w && m < modules.length() && modules.charAt(m) == '1') {
            row[x] = 40f;
          }
        }
      }
      // Pixels outside this span keep the 140 fill, which already matches the surround.
      for (int x = Math.max(1, qlStart - 2); x < Math.min(w - 1, qlEnd + 2); x++) {
        float left = row[x - 1], mid = row[x], right = row[x + 1];
        im[y * w + x] = (byte) Math.round(0.25f * left + 0.5f * mid + 0.25f * right);
      }
    }
    return im;
  }

  static void addNoise(byte[] im, double sigma, long seed) {
    Random rnd = new Random(seed);
    for (int i = 0; i < im.length; i++) {
      // & 0xFF reads the byte as 0..255. Clamping before the cast stops the value wrapping around.
      int vp = (im[i] & 0xFF) + (int) Math.round(rnd.nextGaussian() * sigma);
      im[i] = (byte) Math.max(0, Math.min(255, vp));
    }
  }

  /** Sharpened, lightly noisy 1280x960 frame used to warm the decoder. */
  private static byte[] warmSharp;
  /**
   * The frame is built once and the same array is returned on every call, so a caller writing into
   * it changes it for all callers.
   */
  static synchronized byte[] warmFrameSharp() {
    if (warmSharp == null) {
      byte[] im = frame(1280, 960, ean13Modules("731327214446"), 2.0, 640, 480);
      byte[] out = im.clone();
      // The bounds keep i - 2 and i + 2 on the same row. Reading im while writing out means
      // sharpened pixels never feed their neighbours.
      for (int y = 1; y < 959; y++) {
        for (int x = 2; x < 1278; x++) {
          int i = y * 1280 + x;
          int c = im[i] & 0xFF;
          int sum5 = (im[i - 2] & 0xFF) + (im[i - 1] & 0xFF) * 2 + c * 2
              + (im[i + 1] & 0xFF) * 2 + (im[i + 2] & 0xFF); // weights sum to 8: sum5 / 8 is a local mean
          // This adds 1.2 times the difference from the local mean. sum5 / 8 is an integer
          // division.
          int sharp = c + (int) Math.round((c - sum5 / 8) * 1.2);
          out[i] = (byte) Math.max(0, Math.min(255, sharp));
        }
      }
      addNoise(out, 2.0, 11);
      warmSharp = out;
    }
    return warmSharp;
  }

  /**
   * Run a real 1280x960 warm-up decode of the sharpened frame on a background thread,
   * then build the noisy frame as well.
   */
  static void preloadAsync() {
    Thread t = new Thread(new Runnable() {
      @Override public void run() {
        try {
          Options o = new Options();
          o.formats = new HashSet<>(Arrays.asList(HiRes.EAN_NAMES));
          o.timeBudgetMs = 20;
          o.maxCodes = 1;
          o.eanService = true;
          new RapDecoder(o).decode(new LumaImage(warmFrameSharp(), 1280, 960, 1280));
          warmFrame();
        } catch (RuntimeException ignored) {
          // best-effort warm-up
        }
      }
    }, "rapscan-preload");
    t.setPriority(Thread.NORM_PRIORITY);
    t.start();
  }

  /** Noisy 1280x960 frame used to warm a decoder. */
  private static byte[] warm;
  static synchronized byte[] warmFrame() {
    if (warm == null) {
      byte[] im = frame(1280, 960, ean13Modules("590123412345"), 2.5, 640, 480);
      addNoise(im, 3.0, 7);
      warm = im;
    }
    return warm;
  }
}
