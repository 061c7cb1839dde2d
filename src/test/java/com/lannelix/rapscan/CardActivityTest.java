/*
 * Draws a business card on a blank bitmap, hands it to TestCamera.sees as the frame the card
 * screen will shoot, and drives CardActivity from its hand-over to its save. shootAndSave presses
 * the shutter until the review fields show, presses the action button and waits for the activity
 * to finish. Only then does the test read the result Intent extras and the first row kept by
 * CardStore. TestCamera is used through static calls, so coverLens clears it after each test to
 * keep one test's frame out of the next.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mode card: the camera stand-in looks at a printed business card, read by the tesseract stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** Starts mode card through ScanActivity, shoots until the review shows, then saves. */
    private static CardActivity shootAndSave() throws Exception {
        CardActivity a = TestCamera.handOver(CardActivity.class, "card");
        View shutter = a.findViewById(R.id.btnShutter);
        View fields = a.findViewById(R.id.fieldsScroll);
        // The shutter is pressed only while it is on screen, and the loop stops once the review is
        // visible, so repeated presses cover shots that bring up no review.
        TestCamera.runUntil(() -> {
            if (fields.getVisibility() == View.VISIBLE) return true;
            if (shutter.isShown()) shutter.performClick();
            return false;
        });
        a.findViewById(R.id.btnAction).performClick();
        // Waiting for isFinishing makes sure the result code and Intent are set before the caller
        // reads them.
        TestCamera.idleUntil(a::isFinishing);
        return a;
    }

    @Test
    public void printedCardIsSavedToTheCardList() throws Exception {
        Bitmap card = TestCamera.whitePage(900, 520);
        Canvas canvas = new Canvas(card);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        canvas.drawText("Anna Lindqvist", 60, 90, paint);
        paint.setTextSize(28);
        String[] rows = {"Sales Manager", "Nordljus AB", "Storgatan 12", "123 45 Stockholm",
                "Mobile +46 70 123 45 67", "anna.lindqvist@nordljus.se", "www.nordljus.se"};
        // Rows sit 50 px apart from y = 150, so the seventh and last baseline lands at 150 + 50 ×
        // 6 = 450, inside the 520 px page.
        for (int i = 0; i < rows.length; i++) canvas.drawText(rows[i], 60, 150 + 50 * i, paint);
        TestCamera.sees(card);

        CardActivity a = shootAndSave();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("card", result.getStringExtra("format"));
        assertEquals("Anna Lindqvist", result.getStringExtra("field_full_name"));
        assertEquals("Nordljus AB", result.getStringExtra("field_company"));
        // The expected number drops the printed Mobile label.
        assertEquals("+46 70 123 45 67", result.getStringExtra("field_mobile"));
        assertEquals("anna.lindqvist@nordljus.se", result.getStringExtra("field_email"));
        assertEquals("ocr", result.getStringExtra("source"));
        // The vCard uses CRLF line ends and marks the mobile number with TYPE=CELL.
        assertTrue(result.getStringExtra("vcard").contains("\r\nTEL;TYPE=CELL:+46 70 123 45 67\r\n"));
        assertEquals("Anna Lindqvist Nordljus AB.jpg", result.getStringExtra("saved_photo_name"));
        // The street is not among the checked extras, so it is read back from the first card in
        // CardStore.
        assertEquals("Storgatan 12", CardStore.load(a).get(0).get("street"));
    }

    /** A vCard QR code on the card: its fields win over the printed text. */
    @Test
    public void vcardCodeFillsTheCard() throws Exception {
        Bitmap card = TestCamera.whitePage(900, 520);
        Canvas canvas = new Canvas(card);
        // The 300 × 300 code is drawn at (540, 110), so it reaches (840, 410) on the right of the
        // 900 × 520 page, clear of the name printed at the left.
        canvas.drawBitmap(TestCamera.image(new QRCodeWriter().encode("BEGIN:VCARD\nVERSION:3.0\nN:Berg;Olof\n"
                + "ORG:Fjallvind AB\nTEL;TYPE=WORK:08-123 456 78\nEMAIL:olof@fjallvind.se\nEND:VCARD",
                BarcodeFormat.QR_CODE, 300, 300)), 540, 110, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(40);
        canvas.drawText("Olof Berg", 60, 120, paint);
        TestCamera.sees(card);
        Intent result = shadowOf(shootAndSave()).getResultIntent();
        // The company and email appear only in the code, not in the printed text, so their
        // presence together with source qr shows the code was read.
        assertEquals("qr", result.getStringExtra("source"));
        assertEquals("Olof Berg", result.getStringExtra("field_full_name"));
        assertEquals("Fjallvind AB", result.getStringExtra("field_company"));
        assertEquals("olof@fjallvind.se", result.getStringExtra("field_email"));
    }
}
