package com.lannelix.decoder;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class DmDecoderTest {

    /** Draws the symbol at 5 px per module with a 4-module quiet zone, turned by deg about its centre. */
    private static List<Result> decode(BitMatrix m, double deg) {
        int w = (m.getWidth() + 8) * 5, h = (m.getHeight() + 8) * 5;
        byte[] px = new byte[w * h];
        double c = Math.cos(Math.toRadians(deg)), s = Math.sin(Math.toRadians(deg));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = (c * (x - w / 2.0) + s * (y - h / 2.0) + w / 2.0) / 5 - 4;
                double v = (c * (y - h / 2.0) - s * (x - w / 2.0) + h / 2.0) / 5 - 4;
                boolean on = u >= 0 && v >= 0 && u < m.getWidth() && v < m.getHeight() && m.get((int) u, (int) v);
                px[y * w + x] = (byte) (on ? 20 : 230);
            }
        }
        Options options = new Options();
        options.timeBudgetMs = 5000;
        FrameContext ctx = new FrameContext();
        ctx.begin(new LumaImage(px, w, h, w), options);
        List<Result> results = new ArrayList<>();
        new DmDecoder().decode(ctx, results);
        return results;
    }

    @Test
    public void decodesDataMatrix() {
        List<Result> results = decode(new DataMatrixWriter().encode("Data Matrix 2024", BarcodeFormat.DATA_MATRIX, 0, 0), 0);
        assertEquals(1, results.size());
        assertEquals("DATA_MATRIX", results.get(0).format);
        assertEquals("Data Matrix 2024", results.get(0).text);
    }

    @Test
    public void correctsDamagedTurnedSymbol() {
        String text = "0123456789012345678901234567890123456789";
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        for (int k = 3; k < 10; k++) m.flip(k, k);   // seven data modules wrong, for Reed-Solomon to mend
        List<Result> results = decode(m, 30);
        assertEquals(1, results.size());
        assertEquals(text, results.get(0).text);
    }
}
