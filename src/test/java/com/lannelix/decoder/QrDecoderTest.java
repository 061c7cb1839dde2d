package com.lannelix.decoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

public class QrDecoderTest {

    /**
     * Draws the symbol at 4 px per module, turned by deg about its centre and its columns bent by up
     * to bend modules, and runs QrDecoder's stages.
     */
    private static List<Result> decode(BitMatrix m, double deg, double bend) {
        int n = m.getWidth(), w = n * 4 + 40;
        byte[] px = new byte[w * w];
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        for (int y = 0; y < w; y++) {
            for (int x = 0; x < w; x++) {
                double u = (c * (x - w / 2.0) + s * (y - w / 2.0)) / 4 + n / 2.0 + bend * Math.sin(y * 3 * Math.PI / w);
                double v = (c * (y - w / 2.0) - s * (x - w / 2.0)) / 4 + n / 2.0;
                boolean on = u >= 0 && v >= 0 && u < n && v < n && m.get((int) u, (int) v);
                px[y * w + x] = (byte) (on ? 20 : 230);
            }
        }
        Options options = new Options();
        options.timeBudgetMs = 5000;
        FrameContext ctx = new FrameContext();
        ctx.begin(new LumaImage(px, w, w, w), options);
        QrDecoder qr = new QrDecoder();
        List<Result> results = new ArrayList<>();
        if (qr.quick(ctx, results) > 0) qr.escalate(ctx, results);
        qr.finish(ctx, results);
        return results;
    }

    private static BitMatrix qr(String text, ErrorCorrectionLevel ec, int version, boolean gs1) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, Map.of(EncodeHintType.ERROR_CORRECTION, ec,
                EncodeHintType.QR_VERSION, version, EncodeHintType.MARGIN, 4, EncodeHintType.GS1_FORMAT, gs1));
    }

    private static Result only(List<Result> results, String text) {
        assertEquals(1, results.size());
        assertEquals("QR_CODE", results.get(0).format);
        assertEquals(text, results.get(0).text);
        return results.get(0);
    }

    @Test
    public void decodesVersionsAndLevels() throws Exception {
        ErrorCorrectionLevel[] levels = ErrorCorrectionLevel.values();
        int[] versions = {1, 7, 14, 27};
        for (int i = 0; i < 4; i++) {
            String text = "Version " + versions[i] + " " + levels[i];
            only(decode(qr(text, levels[i], versions[i], false), 0, 0), text);
        }
    }

    @Test
    public void readsTurnedAndDamagedSymbols() throws Exception {
        only(decode(qr("turned 30 degrees", ErrorCorrectionLevel.M, 4, false), 30, 0), "turned 30 degrees");
        BitMatrix m = qr("damaged symbol", ErrorCorrectionLevel.H, 4, false);
        for (int y = 16; y < 24; y++) for (int x = 14; x < 24; x++) m.unset(x, y);   // a light blot over the data
        assertTrue(only(decode(m, 0, 0), "damaged symbol").confidence < 100);
    }

    @Test
    public void followsBentGrid() throws Exception {
        // a bend of 0.8 module defeats the homography alone; the phase-measured grid follows it
        only(decode(qr("bent grid", ErrorCorrectionLevel.M, 4, false), 0, 0.8), "bent grid");
    }

    @Test
    public void givesGs1BracketedForm() throws Exception {
        String text = "01095011010209171719050810ABC";
        assertEquals("(01)09501101020917(17)190508(10)ABC",
                only(decode(qr(text, ErrorCorrectionLevel.M, 2, true), 0, 0), text).gs1);
    }

    @Test
    public void specTablesMatchStandard() {
        assertEquals(0x40ce, QrSpec.FORMAT[5]);       // EC level M, mask 101 (ISO/IEC 18004 example)
        assertEquals(0x07c94, QrSpec.VERSION[7]);
        assertEquals(0x28c69, QrSpec.VERSION[40]);
        assertEquals(2, QrSpec.EC_OF_BITS[3]);         // format EC bits 11 = level Q
        QrSpec.Layout l = QrSpec.layout(7);
        assertEquals(45, l.dim);
        assertEquals(196 * 8, l.nbits);
        assertArrayEquals(new int[] {6, 22, 38}, l.align);
    }
}
