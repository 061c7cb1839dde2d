package com.lannelix.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import org.junit.Test;

public class LinDecoderTest {

    /**
     * A ZXing symbol at 2 px per module with 30 px margins, bars at y 30..80, blurred along x by a
     * Gaussian of sigma px, turned 180 degrees when asked.
     */
    private static LumaImage symbol(String format, String text, double sigma, boolean turned) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, BarcodeFormat.valueOf(format), 0, 0);
        int w = m.getWidth() * 2 + 60;
        byte[] px = new byte[w * 110];
        Arrays.fill(px, (byte) 230);
        for (int x = 0; x < w; x++) {
            double s = 0, n = 0;
            for (int k = -8; k <= 8; k++) {
                int u = x + k - 30;
                double g = sigma > 0 ? Math.exp(-k * k / (2 * sigma * sigma)) : k == 0 ? 1 : 0;
                s += g * (u >= 0 && u < w - 60 && m.get(u / 2, 0) ? 20 : 230);
                n += g;
            }
            for (int y = 30; y < 80; y++) px[y * w + (turned ? w - 1 - x : x)] = (byte) Math.round(s / n);
        }
        return new LumaImage(px, w, 110, w);
    }

    /** Through RapDecoder with a still budget. */
    private static List<Result> decode(LumaImage im) {
        Options options = new Options();
        options.timeBudgetMs = 1500;
        return new RapDecoder(options).decode(im);
    }

    /** LinDecoder alone on a frame with an ample budget. */
    private static List<Result> lin(LumaImage im, Options options) {
        FrameContext ctx = new FrameContext();
        options.timeBudgetMs = 60_000;
        ctx.begin(im, options);
        List<Result> out = new ArrayList<>();
        new LinDecoder().decode(ctx, out);
        return out;
    }

    private static void assertOnly(List<Result> results, String format, String text) {
        assertEquals(format + " " + text, 1, results.size());
        assertEquals(format, results.get(0).format);
        assertEquals(text, results.get(0).text);
    }

    @Test
    public void readsEveryFormatWithItsBarsAsCorners() throws Exception {
        // Codabar text leaves out the start and stop letters.
        String[][] table = {{"EAN_13", "5901234123457"}, {"EAN_8", "96385074"}, {"UPC_A", "036000291452"},
            {"UPC_E", "01234565"}, {"CODE_128", "Lin-128"}, {"CODE_39", "CODE39"}, {"CODE_93", "CODE93"},
            {"CODABAR", "A123456B", "123456"}, {"ITF", "12345678"}};
        for (String[] t : table) {
            for (int turn = 0; turn < 2; turn++) {
                LumaImage im = symbol(t[0], t[1], 0, turn == 1);
                List<Result> results = decode(im);
                assertOnly(results, t[0], t[t.length - 1]);
                // The corners lie around the bars (y 30..80), the quad spans most of the symbol.
                float[] c = results.get(0).corners;
                for (int k = 0; k < 8; k += 2)
                    assertTrue(t[0], c[k] > 25 && c[k] < im.width - 25 && c[k + 1] > 5 && c[k + 1] < 105);
                assertTrue(t[0], Math.abs(c[2] - c[0]) > (im.width - 60) / 2);
            }
        }
        assertOnly(decode(RapDecoderTest.png("databar.png")), "DATABAR", "0109501101530003");
        assertOnly(decode(RapDecoderTest.png("databar-limited.png")), "DATABAR_LIMITED", "0109501101530010");
        assertOnly(decode(RapDecoderTest.png("databar-expanded.png")), "DATABAR_EXPANDED",
                "0198898765432106320201234515991231");
    }

    @Test
    public void blurredEanAndTheFitOptions() throws Exception {
        // Sigma 0.65 modules: read on the deblurred line.
        assertOnly(decode(symbol("EAN_13", "5901234123457", 1.3, false)), "EAN_13", "5901234123457");
        // Digits left unread go to the model fit only with eanService.
        LumaImage ean8 = symbol("EAN_8", "96385074", 1.3, false);
        assertTrue(lin(ean8, new Options()).isEmpty());
        Options service = new Options();
        service.eanService = true;
        assertOnly(lin(ean8, service), "EAN_8", "96385074");
        // At sigma 1 module only the guard-seeded fit of eanDeep reads it.
        LumaImage ean13 = symbol("EAN_13", "5901234123457", 2, false);
        assertTrue(lin(ean13, new Options()).isEmpty());
        Options deep = new Options();
        deep.eanDeep = true;
        assertOnly(lin(ean13, deep), "EAN_13", "5901234123457");
    }

    @Test
    public void codesCloseToTheLensRead() throws Exception {
        // 4 to 8 px per module, bars 50 modules tall, 10 modules of quiet zone: the widest bars
        // span one to four of the detector's cells, so the regions come from the coarser levels.
        String[][] table = {{"EAN_13", "5901234123457"}, {"CODE_128", "Code128 abc"}};
        for (String[] t : table) {
            for (int s = 4; s <= 8; s += 2) {
                BitMatrix m = new MultiFormatWriter().encode(t[1], BarcodeFormat.valueOf(t[0]), 0, 0);
                int w = (m.getWidth() + 20) * s;
                byte[] px = new byte[w * 70 * s];
                Arrays.fill(px, (byte) 230);
                for (int y = 10 * s; y < 60 * s; y++)
                    for (int x = 10 * s; x < w - 10 * s; x++) if (m.get(x / s - 10, 0)) px[y * w + x] = 20;
                assertOnly(decode(new LumaImage(px, w, 70 * s, w)), t[0], t[1]);
            }
        }
    }

    @Test
    public void noisyShortBarsRead() throws Exception {
        // 3 px per module, bars 30 px high in an 80 px frame, +-5 grey levels of noise: the rows
        // past the bar ends must not add edges.
        BitMatrix m = new MultiFormatWriter().encode("5901234123457", BarcodeFormat.EAN_13, 0, 0);
        int w = m.getWidth() * 3 + 60;
        byte[] px = new byte[w * 80];
        Random noise = new Random(18);
        for (int y = 0; y < 80; y++) {
            for (int x = 0; x < w; x++) {
                int u = x - 30;
                boolean bar = y >= 25 && y < 55 && u >= 0 && u < m.getWidth() * 3 && m.get(u / 3, 0);
                px[y * w + x] = (byte) ((bar ? 20 : 230) + noise.nextInt(11) - 5);
            }
        }
        assertOnly(lin(new LumaImage(px, w, 80, w), new Options()), "EAN_13", "5901234123457");
    }
}
