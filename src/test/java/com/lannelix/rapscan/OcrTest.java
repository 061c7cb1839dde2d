/*
 * Draws two lines of text on a white bitmap and runs Ocr over it twice, first through the callback
 * form and then through recognizeBlocking on a worker thread. Both runs must give the same two
 * lines with boxes in page coordinates.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OcrTest {

    private static Bitmap page() {
        Bitmap bmp = TestCamera.whitePage(600, 200);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        // Text size 40 with baselines at 70 and 150 is why check lets the first box's top be
        // anything above 30 and needs its bottom between 60 and 80, with the second line wholly
        // below it.
        canvas.drawText("INVOICE 2024", 20, 70, paint);
        canvas.drawText("Total 42.50", 20, 150, paint);
        return bmp;
    }

    /** Two lines in reading order, each boxed around its drawn text (baselines 70 and 150). */
    private static void check(List<OcrLine> lines) {
        assertEquals(2, lines.size());
        assertEquals("INVOICE 2024", lines.get(0).text);
        assertEquals("Total 42.50", lines.get(1).text);
        OcrLine first = lines.get(0);
        assertTrue(first.l >= 15 && first.l < 30 && first.t > 30 && first.b > 60 && first.b < 80);
        assertEquals(2, first.words.size());
        // The second word must start to the right of where the first ends, so word boxes come in
        // reading order and do not overlap.
        assertTrue(first.words.get(1).l > first.words.get(0).r);
        assertTrue(lines.get(1).t > first.b);
    }

    @Test
    public void printedLinesComeBackWithBoxes() throws Exception {
        final Ocr ocr = new Ocr();
        final List<List<OcrLine>> got = new ArrayList<>();
        ocr.recognize(page(), new Ocr.Callback() {
            @Override public void onResult(List<OcrLine> blocks) { got.add(blocks); }
            @Override public void onError(Exception e) { throw new AssertionError(e); }
        });
        // The result is posted to the main looper.
        TestCamera.idleUntil(() -> !got.isEmpty());
        assertFalse(got.isEmpty());
        check(got.get(0));
        // Blocking recognition waits off the main thread.
        FutureTask<List<OcrLine>> blocking = new FutureTask<>(() -> ocr.recognizeBlocking(page()));
        new Thread(blocking).start();
        check(blocking.get(30, TimeUnit.SECONDS));
        // close is called only after both recognitions have returned.
        ocr.close();
    }
}
