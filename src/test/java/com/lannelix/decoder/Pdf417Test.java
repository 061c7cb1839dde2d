package com.lannelix.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.aztec.AztecWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.pdf417.PDF417Writer;
import com.google.zxing.pdf417.encoder.Compaction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class Pdf417Test {

    /** Runs the PDF417, Aztec and MaxiCode readers on the image, driven as the decoder drives them. */
    static List<Result> read(LumaImage image) {
        Options options = new Options();
        options.timeBudgetMs = 5000;
        FrameContext ctx = new FrameContext();
        ctx.begin(image, options);
        List<Result> results = new ArrayList<>();
        Pdf417 pdf = new Pdf417();
        Aztec aztec = new Aztec();
        MaxiCode maxi = new MaxiCode();
        pdf.detect(ctx, false, aztec, true, maxi);
        pdf.decode(ctx, false, results);
        aztec.detect(ctx);
        aztec.decode(ctx, false, results);
        maxi.detect(ctx);
        maxi.decode(ctx, false, results);
        return results;
    }

    /** Draws the matrix at s px per module with a 10-module quiet zone. */
    private static String read(BitMatrix m, int s) {
        int w = (m.getWidth() + 20) * s, h = (m.getHeight() + 20) * s;
        byte[] px = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int u = x / s - 10, v = y / s - 10;
                boolean on = u >= 0 && v >= 0 && u < m.getWidth() && v < m.getHeight() && m.get(u, v);
                px[y * w + x] = (byte) (on ? 20 : 230);
            }
        }
        List<Result> results = read(new LumaImage(px, w, h, w));
        assertEquals(1, results.size());
        return results.get(0).text;
    }

    private static BitMatrix pdf417(String text, Compaction compaction, int ecLevel) throws Exception {
        return new PDF417Writer().encode(text, BarcodeFormat.PDF_417, 0, 0, Map.of(EncodeHintType.MARGIN, 0,
                EncodeHintType.PDF417_COMPACTION, compaction, EncodeHintType.ERROR_CORRECTION, ecLevel,
                EncodeHintType.CHARACTER_SET, "UTF-8"));
    }

    @Test
    public void decodesTextBytesAndNumbers() throws Exception {
        // EC levels 0, 2, 4; the bytes follow an ECI (UTF-8)
        String[] texts = {"Text mode (Alpha, lower & MIXED 123!)", "Grüße, Ωμέγα €5", "3141592653589793238462643383279"};
        Compaction[] modes = {Compaction.TEXT, Compaction.BYTE, Compaction.NUMERIC};
        for (int i = 0; i < 3; i++) {
            assertEquals(texts[i], read(pdf417(texts[i], modes[i], i * 2), 2));
        }
    }

    @Test
    public void erasuresMendWipedCodewords() throws Exception {
        BitMatrix m = pdf417("Erasures mend what is wiped out", Compaction.AUTO, 2);
        // 2 codewords in each of rows 2-4 blanked: 6 erasures, where 8 check codewords mend 3 errors
        for (int y = 8; y < 20; y++) for (int x = 51; x < 85; x++) m.unset(x, y);
        assertEquals("Erasures mend what is wiped out", read(m, 2));
    }

    @Test
    public void aztecEciTextDecodes() {
        BitMatrix m = new AztecWriter().encode("Grüße Ωμέγα €5", BarcodeFormat.AZTEC, 0, 0,
                Map.of(EncodeHintType.CHARACTER_SET, "UTF-8"));
        assertEquals("Grüße Ωμέγα €5", read(m, 4));
    }

    @Test
    public void aztecFadedBullseyesCostNoAttempts() {
        // 4 x 4 copies at 4 px per module; all but the first and last have a faded bullseye (dark
        // 112, light 138), which is rejected for contrast before any finder attempt.
        BitMatrix m = new AztecWriter().encode("Faded bullseyes cost nothing", BarcodeFormat.AZTEC, 0, 0);
        int n = m.getWidth(), c = n / 2, cell = (n + 10) * 4, w = cell * 4;
        byte[] px = new byte[w * w];
        Arrays.fill(px, (byte) 230);
        for (int k = 0; k < 16; k++) {
            boolean faded = k > 0 && k < 15;
            for (int y = 0; y < n * 4; y++) {
                for (int x = 0; x < n * 4; x++) {
                    int u = x / 4, v = y / 4;
                    boolean core = faded && Math.abs(u - c) <= 4 && Math.abs(v - c) <= 4;
                    px[(k / 4 * cell + 20 + y) * w + k % 4 * cell + 20 + x] =
                            (byte) (m.get(u, v) ? (core ? 112 : 20) : (core ? 138 : 230));
                }
            }
        }
        assertEquals(2, read(new LumaImage(px, w, w, w)).size());
    }

    /** Length descriptor and data, then 8 check codewords filled in by erasure decoding. */
    private static int[] symbol(int... data) {
        int[] cw = Arrays.copyOf(data, data.length + 8), checks = new int[8];
        for (int i = 0; i < 8; i++) checks[i] = data.length + i;
        Pdf417Core.correct(cw, cw.length, 8, checks, 8, 0);
        return cw;
    }

    @Test
    public void macroBlockAndCorrectionLimits() {
        // "AB", then a macro control block: segment index, file ID, last segment; a pad codeword
        int[] cw = symbol(9, 1, 928, 111, 100, 17, 53, 922, 900);
        int[] hit = cw.clone();
        hit[2] = hit[5] = hit[12] = 7;
        Pdf417Core.Decoded d = Pdf417Core.decode(hit, 17, 2, new int[0], 0, 2);
        assertEquals("AB", d.text);
        assertEquals(3, d.corrected);
        // 1 error and 4 erasures fill the 6 codewords left beside the reserve; 2 and 3 exceed them
        d = Pdf417Core.decode(hit, 17, 2, new int[] {5, 12, 14, 15}, 4, 2);
        assertEquals(1, d.corrected);
        assertNull(Pdf417Core.decode(hit, 17, 2, new int[] {12, 14, 15}, 3, 2));
        // a last segment terminator outside a macro control block
        assertNull(Pdf417Core.decode(symbol(3, 1, 922), 11, 2, new int[0], 0, 2));
    }
}
