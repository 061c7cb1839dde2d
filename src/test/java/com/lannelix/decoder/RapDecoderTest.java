package com.lannelix.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.imageio.ImageIO;
import org.junit.Test;

public class RapDecoderTest {

    /** A still budget: the image goes through StillEngine. */
    private static final int STILL_MS = 1500;

    private static LumaImage canvas(int w, int h) {
        byte[] px = new byte[w * h];
        Arrays.fill(px, (byte) 230);
        return new LumaImage(px, w, h, w);
    }

    /** Draws a ZXing symbol at s px per module from (x, y); a 1D symbol gets bars 60 px tall. */
    private static BitMatrix draw(LumaImage im, BarcodeFormat format, String text, int x, int y, int s) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(text, format, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
        int sy = m.getHeight() == 1 ? 60 : s;
        for (int v = 0; v < m.getHeight() * sy; v++)
            for (int u = 0; u < m.getWidth() * s; u++)
                if (m.get(u / s, v / sy)) im.data[(y + v) * im.width + x + u] = 20;
        return m;
    }

    /** A zint PNG from the test resources. */
    static LumaImage png(String name) throws Exception {
        BufferedImage image = ImageIO.read(RapDecoderTest.class.getResource("/" + name));
        LumaImage im = canvas(image.getWidth(), image.getHeight());
        for (int y = 0; y < im.height; y++)
            for (int x = 0; x < im.width; x++) im.data[y * im.width + x] = (byte) image.getRGB(x, y);
        return im;
    }

    private static List<Result> decode(LumaImage im, int budgetMs, String... formats) {
        Options options = new Options();
        options.timeBudgetMs = budgetMs;
        if (formats.length > 0) options.formats = new HashSet<>(Arrays.asList(formats));
        return new RapDecoder(options).decode(im);
    }

    /** The one result of the image, with its format and text. */
    private static Result only(LumaImage im, String format, String text) {
        List<Result> results = decode(im, STILL_MS);
        assertEquals(1, results.size());
        assertEquals(format, results.get(0).format);
        assertEquals(text, results.get(0).text);
        return results.get(0);
    }

    /** Asserts a result of the format and text whose corners' centre lies inside the box. */
    private static void assertFound(List<Result> results, String format, String text, int x0, int y0, int x1, int y1) {
        for (Result r : results) {
            float cx = (r.corners[0] + r.corners[2] + r.corners[4] + r.corners[6]) / 4;
            float cy = (r.corners[1] + r.corners[3] + r.corners[5] + r.corners[7]) / 4;
            if (r.format.equals(format) && r.text.equals(text) && cx > x0 && cx < x1 && cy > y0 && cy < y1) return;
        }
        throw new AssertionError(format + " " + text + " not found");
    }

    @Test
    public void qrFamilyWithCorners() throws Exception {
        LumaImage im = canvas(200, 200);
        int side = draw(im, BarcodeFormat.QR_CODE, "QR through RapDecoder", 40, 40, 4).getWidth() * 4;
        float[] c = only(im, "QR_CODE", "QR through RapDecoder").corners;
        // each corner of the drawn symbol has a result corner within one module
        for (int k = 0; k < 4; k++) {
            float x = 40 + (k == 1 || k == 2 ? side : 0), y = 40 + (k >= 2 ? side : 0), best = 1e9f;
            for (int j = 0; j < 4; j++) best = Math.min(best, (float) Math.hypot(c[j * 2] - x, c[j * 2 + 1] - y));
            assertTrue(best < 4);
        }
        // zint -b 97 --quietzones --scale=2 -d 'Micro 12345'
        only(png("microqr.png"), "MICRO_QR", "Micro 12345");
        // zint -b 145 --quietzones --scale=2 -d 'rMQR 2024'
        only(png("rmqr.png"), "RMQR", "rMQR 2024");
    }

    @Test
    public void lineScannedFamilies() throws Exception {
        LumaImage im = canvas(200, 200);
        draw(im, BarcodeFormat.AZTEC, "Aztec via hub", 50, 50, 4);
        only(im, "AZTEC", "Aztec via hub");
        im = canvas(320, 120);
        draw(im, BarcodeFormat.PDF_417, "PDF417 via hub", 20, 20, 2);
        only(im, "PDF417", "PDF417 via hub");
        // zint -b 57 --mode=4 -d 'MaxiCode mode 4: 0123456789 abc'
        only(png("maxicode-mode4.png"), "MAXICODE", "MaxiCode mode 4: 0123456789 abc");
        // zint -b 70 --quietzones --scale=2 -d 'SN34RD1A'
        only(png("rm4scc.png"), "RM4SCC", "SN34RD1A");
    }

    @Test
    public void severalCodesAndFormatLimit() throws Exception {
        LumaImage im = canvas(640, 300);
        draw(im, BarcodeFormat.QR_CODE, "first", 30, 30, 4);
        draw(im, BarcodeFormat.DATA_MATRIX, "second", 250, 40, 5);
        draw(im, BarcodeFormat.EAN_13, "5901234123457", 400, 180, 2);
        Options options = new Options();
        options.timeBudgetMs = STILL_MS;
        RapDecoder decoder = new RapDecoder(options);
        List<Result> results = decoder.decode(im);
        assertTrue(decoder.stillComplete());
        assertEquals(3, results.size());
        assertFound(results, "QR_CODE", "first", 30, 30, 160, 160);
        assertFound(results, "DATA_MATRIX", "second", 250, 40, 360, 150);
        assertFound(results, "EAN_13", "5901234123457", 400, 180, 600, 240);
        results = decode(im, STILL_MS, "DATA_MATRIX");
        assertEquals(1, results.size());
        assertEquals("second", results.get(0).text);
        assertTrue(decode(im, STILL_MS, "MICRO_QR").isEmpty());
        // the blob prepass boxes each code
        List<float[]> blobs = new RapDecoder(options, true).scanBlobs(im);
        assertEquals(3, blobs.size());
        assertTrue(FrameContext.inQuad(blobs.get(0), 0, 72, 72, 0));
    }

    @Test
    public void liveBudget() throws Exception {
        LumaImage im = canvas(320, 240);
        draw(im, BarcodeFormat.QR_CODE, "live frame", 100, 60, 4);
        Options options = new Options();
        options.timeBudgetMs = 60;
        RapDecoder decoder = new RapDecoder(options);
        List<Result> results = decoder.decode(im);
        // a live decoder sees frame after frame; a cold one may need a few
        for (int frame = 0; frame < 5 && results.isEmpty(); frame++) results = decoder.decode(im);
        assertEquals(1, results.size());
        assertEquals("live frame", results.get(0).text);
    }

    @Test
    public void barsWithoutTextAreUnreadOfKind1() {
        LumaImage im = canvas(300, 120);
        Random random = new Random(7);
        for (int k = 0, x = 40; k < 30; k++, x += 2 * (1 + random.nextInt(3))) {
            int end = x + 2 * (1 + random.nextInt(3));
            for (; x < end; x++) for (int y = 30; y < 90; y++) im.data[y * 300 + x] = 20;
        }
        for (int budget : new int[] {60, STILL_MS}) {
            Options options = new Options();
            options.timeBudgetMs = budget;
            RapDecoder decoder = new RapDecoder(options);
            assertTrue(decoder.decode(im).isEmpty());
            assertEquals(1, decoder.unread().size());
            assertEquals(List.of(1), decoder.unreadKinds());
        }
    }

    @Test
    public void emptyImageGivesNothing() {
        LumaImage im = canvas(320, 240);
        assertTrue(decode(im, STILL_MS).isEmpty());
        assertTrue(decode(im, 60).isEmpty());
    }
}
