package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.EAN13Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** ScanActivity's modes other than plain single, with the camera on a 320x470 page (the view's size) of codes. */
@RunWith(RobolectricTestRunner.class)
public class ScanModesTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** A page of QR codes of 150 px stacked, the i-th centred at (160, 85 + 155 i). */
    private static Bitmap qrs(String... texts) throws Exception {
        Bitmap page = TestCamera.whitePage(320, 470);
        Canvas canvas = new Canvas(page);
        for (int i = 0; i < texts.length; i++)
            canvas.drawBitmap(TestCamera.image(new QRCodeWriter().encode(texts[i], BarcodeFormat.QR_CODE, 150, 150)),
                    85, 10 + i * 155, null);
        return page;
    }

    /** Runs the looper for about the given milliseconds. */
    private static void idle(long ms) throws Exception {
        long until = System.currentTimeMillis() + ms;
        TestCamera.idleUntil(() -> System.currentTimeMillis() > until);
    }

    /** A finger down and up at (x, y) on the screen. */
    private static void tap(Activity activity, float x, float y) {
        View screen = activity.getWindow().getDecorView();
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static ArrayList<String> sortedBarcodes(Activity activity) {
        ArrayList<String> values = shadowOf(activity).getResultIntent().getStringArrayListExtra("barcodes");
        Collections.sort(values);
        return values;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Multi collects each code in view once; the capture button answers with all of them. */
    @Test
    public void multiCapturesEveryCodeInView() throws Exception {
        TestCamera.sees(qrs("ONE", "TWO", "THREE"));
        ScanActivity scan = TestCamera.scan("multi");
        TestCamera.idleUntil(() -> text(scan, R.id.btnAction).equals("Capture (3)"));
        scan.findViewById(R.id.btnAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals(Arrays.asList("ONE", "THREE", "TWO"), sortedBarcodes(scan));
    }

    /** Auto counts each code once (dedupe forever by default) and closes by itself at max_count. */
    @Test
    public void autoClosesAtMaxCount() throws Exception {
        TestCamera.sees(qrs("ONE", "TWO", "THREE"));
        ScanActivity scan = TestCamera.scan("auto", "max_count", "2");
        TestCamera.idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        ArrayList<String> values = sortedBarcodes(scan);
        assertEquals(2, values.size());
        assertNotEquals(values.get(0), values.get(1));
    }

    /** Pick answers with the code the user taps among those in view. */
    @Test
    public void pickReturnsTheTappedCode() throws Exception {
        TestCamera.sees(qrs("ONE", "TWO", "THREE"));
        ScanActivity scan = TestCamera.scan("pick");
        TestCamera.idleUntil(() -> {
            tap(scan, 160, 240);
            return scan.isFinishing();
        });
        assertEquals(Arrays.asList("TWO"), sortedBarcodes(scan));
    }

    /** Track adds nothing until the shutter starts it, then every code; finish answers with them. */
    @Test
    public void trackCountsOnlyWhileRecording() throws Exception {
        TestCamera.sees(qrs("ONE", "TWO", "THREE"));
        ScanActivity scan = TestCamera.scan("track");
        idle(1500);
        assertFalse(scan.findViewById(R.id.tvBadge).isShown());
        scan.findViewById(R.id.btnShutter).performClick();
        TestCamera.idleUntil(() -> text(scan, R.id.tvBadge).equals("3"));
        scan.findViewById(R.id.btnFinish).performClick();
        assertEquals(Arrays.asList("ONE", "THREE", "TWO"), sortedBarcodes(scan));
    }

    /** single_select: several codes open the numbered selection and the tapped one answers; one code
     *  alone is taken without a tap. */
    @Test
    public void singleSelectTakesTheTappedCode() throws Exception {
        TestCamera.sees(qrs("ONE", "TWO", "THREE"));
        ScanActivity scan = TestCamera.scan("single", "single_select", "true");
        TestCamera.idleUntil(() -> text(scan, R.id.tvHint).equals(scan.getString(R.string.hint_select)));
        tap(scan, 160, 395);
        assertEquals(Arrays.asList("THREE"), sortedBarcodes(scan));

        TestCamera.sees(qrs("ONE"));
        ScanActivity alone = TestCamera.scan("single", "single_select", "true");
        TestCamera.idleUntil(alone::isFinishing);
        assertEquals(Arrays.asList("ONE"), sortedBarcodes(alone));
    }

    /** The review card copies the code; a tap on the screen scans again, and closing records nothing. */
    @Test
    public void reviewCopiesAndScansAgain() throws Exception {
        TestCamera.sees(qrs("ONE"));
        ScanActivity scan = TestCamera.scan("single", "review", "true");
        View card = scan.findViewById(R.id.reviewCard);
        TestCamera.idleUntil(card::isShown);
        scan.findViewById(R.id.btnCopy).performClick();
        ClipboardManager clipboard = scan.getSystemService(ClipboardManager.class);
        assertEquals("ONE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        scan.findViewById(R.id.chrome).performClick();
        assertFalse(card.isShown());
        TestCamera.idleUntil(card::isShown);
        assertEquals("ONE", text(scan, R.id.tvReviewValue));
        scan.findViewById(R.id.btnClose).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).getResultCode());
    }

    /** dedupe_ms 0 counts every read of the same code; formats keeps the other codes out. */
    @Test
    public void autoDedupeAndFormatRules() throws Exception {
        TestCamera.sees(qrs("ONE"));
        ScanActivity every = TestCamera.scan("auto", "dedupe_ms", "0", "max_count", "3");
        TestCamera.idleUntil(every::isFinishing);
        assertEquals(Arrays.asList("ONE", "ONE", "ONE"), sortedBarcodes(every));

        Bitmap page = qrs("ONE");
        new Canvas(page).drawBitmap(TestCamera.image(new EAN13Writer().encode("5901234123457",
                BarcodeFormat.EAN_13, 280, 120)), 20, 250, null);
        TestCamera.sees(page);
        ScanActivity ean = TestCamera.scan("auto", "formats", "ean-13");
        TestCamera.idleUntil(() -> text(ean, R.id.tvCount).equals("1 scanned"));
        idle(1000);
        ean.findViewById(R.id.btnAction).performClick();
        assertEquals(Arrays.asList("5901234123457"), sortedBarcodes(ean));
    }
}
