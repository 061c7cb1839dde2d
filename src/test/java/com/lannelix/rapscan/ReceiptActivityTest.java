/*
 * Renders a receipt image for TestCamera, then drives ReceiptActivity, either started directly or
 * handed over by ScanActivity in receipt mode. The shutter is pressed until the screen answers or
 * opens its field review. The tests check the parsed fields in the result extras, that a store
 * name corrected in review is reused from learn/receipts.json on the next receipt, and that a
 * missing total stays on screen flagged.
 */
package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** Mode receipt with the camera stand-in looking at a printed receipt, read by the tesseract stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest {

    /**
     * Each row is "left|right", and the part after | is drawn right-aligned, like a price column.
     */
    private static final String[] ITEMS = {
            "Storgatan 1, 123 45 Testbyn", "Org.nr 556036-0793",
            "Mjolk 1,5L|12,90", "Brod|34,50", "Kaffe|72,60"};
    /**
     * The VAT row gives 24,00 VAT on 96,00 net, and its gross matches Totalt 120,00.
     */
    private static final String[] TOTALS = {
            "Totalt|120,00", "Moms% Moms Netto Brutto", "25,00 24,00 96,00 120,00"};

    /** Prints the store name, then each row ("left|right"), and the date line onto the camera's image. */
    private static void cameraSees(String[]... parts) throws Exception {
        Bitmap bmp = TestCamera.whitePage(760, 820);
        Canvas canvas = new Canvas(bmp);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        canvas.drawText("SOLROSEN CAFE AB", 140, 80, paint);
        paint.setTextSize(28);
        // Rows start at y 140 under the store name and step down by 50 px, so the date line lands
        // 20 px below the last step.
        float y = 140;
        for (String[] part : parts) {
            for (String row : part) {
                String[] cells = row.split("\\|");
                canvas.drawText(cells[0], 40, y, paint);
                if (cells.length > 1) canvas.drawText(cells[1], 720 - paint.measureText(cells[1]), y, paint);
                y += 50;
            }
        }
        canvas.drawText("Datum 2026-05-16 Tid 14:32", 40, y + 20, paint);
        TestCamera.sees(bmp);
    }

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    private static Intent receiptMode() {
        return new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class).putExtra("mode", "receipt");
    }

    /** Starts the screen and presses the shutter until it answers or shows its review. */
    private static ReceiptActivity shoot(Intent intent) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ReceiptActivity a = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
        View shutter = a.findViewById(R.id.btnShutter);
        View review = a.findViewById(R.id.fieldsScroll);
        // Runs at most 1200 rounds of 100 ms looper time, which is two minutes of looper time, and
        // stops once the screen finishes or its review scroll becomes visible.
        for (int i = 0; i < 1200 && !a.isFinishing() && review.getVisibility() != View.VISIBLE; i++) {
            if (shutter.isShown()) shutter.performClick();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // A real 20 ms pause lets work off the main looper make progress between rounds.
            Thread.sleep(20);
        }
        return a;
    }

    /**
     * Returns a child of the row at index in fieldsBox; a negative child picks the second view
     * inside the row's first child, which is the editable value in row(first, 0, -1).
     */
    private static View row(Activity a, int index, int child) {
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.fieldsBox)).getChildAt(index);
        return child < 0 ? ((ViewGroup) row.getChildAt(0)).getChildAt(1) : row.getChildAt(child);
    }

    @Test
    public void receiptModeReturnsTheReceiptsFields() throws Exception {
        cameraSees(ITEMS, TOTALS);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("mode", "receipt")).create().get();
        Intent handed = shadowOf(scan).getNextStartedActivity();
        assertEquals(ReceiptActivity.class.getName(), handed.getComponent().getClassName());

        ReceiptActivity a = shoot(handed);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("receipt", result.getStringExtra("format"));
        assertEquals("SOLROSEN CAFE AB", result.getStringExtra("field_store"));
        assertEquals("2026-05-16", result.getStringExtra("field_date"));
        assertEquals("14:32", result.getStringExtra("field_time"));
        // Amounts come back with a dot as the decimal mark, here from 120,00 on the receipt.
        assertEquals("120.00", result.getStringExtra("field_total"));
        assertEquals("24.00", result.getStringExtra("field_vat"));
    }

    @Test
    public void correctedStoreIsUsedOnTheNextReceiptOfThatStore() throws Exception {
        cameraSees(ITEMS, TOTALS);
        // With review set to "true" the screen stops at its review instead of answering, so the
        // store field can be edited.
        ReceiptActivity first = shoot(receiptMode().putExtra("review", "true"));
        ((EditText) row(first, 0, -1)).setText("Solrosen Kafe");
        first.findViewById(R.id.btnAction).performClick();
        File memory = new File(first.getFilesDir(), "learn/receipts.json");
        // Both conditions are awaited, because the activity finishing does not by itself show that
        // the memory file has been written.
        TestCamera.idleUntil(() -> first.isFinishing() && memory.exists());
        assertEquals("Solrosen Kafe", shadowOf(first).getResultIntent().getStringExtra("field_store"));
        assertTrue(memory.exists());

        // A second receipt from the same store, shot without review, answers with the corrected
        // name and marks store as learned.
        Intent next = shadowOf(shoot(receiptMode())).getResultIntent();
        assertEquals("Solrosen Kafe", next.getStringExtra("field_store"));
        assertEquals("store", next.getStringExtra("field_learned"));
    }

    @Test
    public void receiptWithoutTotalShowsTheTotalRowFlagged() throws Exception {
        // Only the items are printed, so no Totalt or VAT rows reach the image.
        cameraSees(ITEMS);
        ReceiptActivity a = shoot(receiptMode());
        assertFalse(a.isFinishing());
        // Child 1 of a row serves as its flag here: the store row at index 0 has it hidden, and
        // the total row at index 3 has it shown.
        assertEquals(View.GONE, row(a, 0, 1).getVisibility());
        assertEquals(View.VISIBLE, row(a, 3, 1).getVisibility());
    }
}
