/*
 * Prints an invoice onto a white page, hands it to TestCamera, and drives InvoiceActivity through
 * ScanActivity with the review extra on or off. With review on, the test edits the supplier field
 * and saves. It then waits for the activity to finish and for learn/invoices.json to exist before
 * checking the result extras and the captured PDF bytes. The second shot runs without review and
 * must return the edited supplier even though the page still prints the old name, so the name has
 * to come from what the first save learned.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;

/** Mode invoice: the camera stand-in looks at a printed invoice, read by the tesseract stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceActivityTest {

    /**
     * Each row holds up to three cells split on |, drawn as left text, a middle column and a
     * right-aligned amount; the empty row leaves a gap before the payment lines.
     */
    private static final String[] ROWS = {
            "Fakturanummer: 10234", "Fakturadatum: 2026-03-01", "Forfallodatum: 2026-03-31",
            "Benamning|Antal|Belopp", "Skruvdragare|2 st|500,00", "Borrsats|3 st|300,00",
            "Summa exkl. moms||800,00", "Moms 25%||200,00", "Att betala||1 000,00", "",
            "Bankgiro: 5050-1055", "OCR: 1234567897", "Org.nr 556036-0793"};

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** Starts mode invoice through ScanActivity and presses the shutter until it answers or shows its review. */
    private static InvoiceActivity shoot(boolean review) throws Exception {
        // With review false the activity can answer without showing fields, which is why the loop
        // below also stops on isFinishing.
        InvoiceActivity a = TestCamera.handOver(InvoiceActivity.class, "invoice", "review", String.valueOf(review));
        View shutter = a.findViewById(R.id.btnShutter);
        View fields = a.findViewById(R.id.fieldsScroll);
        TestCamera.runUntil(() -> {
            if (a.isFinishing() || fields.getVisibility() == View.VISIBLE) return true;
            if (shutter.isShown()) shutter.performClick();
            return false;
        });
        return a;
    }

    @Test
    public void reviewedInvoiceIsSavedAsPdfAndItsSupplierLearned() throws Exception {
        Bitmap page = TestCamera.whitePage(900, 1120);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(44);
        canvas.drawText("Verktygsboden AB", 60, 90, paint);
        paint.setTextSize(28);
        // Rows start at y = 170 and step 60 px, so the thirteenth row lands at 170 + 12 × 60 =
        // 890, inside the 1120 px page.
        float y = 170;
        for (String row : ROWS) {
            String[] cells = row.split("\\|");
            canvas.drawText(cells[0], 60, y, paint);
            if (cells.length > 1) canvas.drawText(cells[1], 520, y, paint);
            // Subtracting the measured width fixes each amount's right edge at x = 840.
            if (cells.length > 2) canvas.drawText(cells[2], 840 - paint.measureText(cells[2]), y, paint);
            y += 60;
        }
        TestCamera.sees(page);
        Application app = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Registering a stream for the URI the test later expects as saved_pdf_uri captures the
        // PDF bytes in memory.
        shadowOf(app.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/file/1"), pdf);

        InvoiceActivity a = shoot(true);
        // Child 1 of the first field row is the supplier editor; the name typed into it is what
        // the save should learn.
        ViewGroup row = (ViewGroup) ((ViewGroup) a.findViewById(R.id.fieldsBox)).getChildAt(0);
        ((EditText) ((ViewGroup) row.getChildAt(0)).getChildAt(1)).setText("Verktygsboden Nord AB");
        a.findViewById(R.id.btnAction).performClick();
        File memory = new File(a.getFilesDir(), "learn/invoices.json");
        // The test waits for both: finishing sets the result, and the learned file is written as
        // part of the save.
        TestCamera.idleUntil(() -> a.isFinishing() && memory.exists());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("invoice", result.getStringExtra("format"));
        assertEquals("Verktygsboden Nord AB", result.getStringExtra("field_supplier"));
        assertEquals("10234", result.getStringExtra("field_invoice_number"));
        assertEquals("2026-03-31", result.getStringExtra("field_due_date"));
        // The printed 1 000,00 comes back without the space and with a dot: 1000.00.
        assertEquals("1000.00", result.getStringExtra("field_total"));
        assertEquals("5050-1055", result.getStringExtra("field_bankgiro"));
        assertEquals("1234567897", result.getStringExtra("field_payment_reference"));
        // The item amounts 500,00 + 300,00 = 800,00 equal the printed net sum, and 1 reports that
        // match.
        assertEquals(1, result.getIntExtra("items_sum_matches", 0));
        assertTrue(result.getStringExtra("items").contains("\"description\":\"Borrsats\""));
        assertEquals("content://media/external/file/1", result.getStringExtra("saved_pdf_uri"));
        // ISO-8859-1 maps each byte to one char, so the binary PDF can be searched as text;
        // DCTDecode marks a JPEG-encoded image.
        String written = pdf.toString("ISO-8859-1");
        assertTrue(written.startsWith("%PDF-1.4") && written.contains("/Filter /DCTDecode") && written.endsWith("%%EOF\n"));

        result = shadowOf(shoot(false)).getResultIntent();
        assertEquals("Verktygsboden Nord AB", result.getStringExtra("field_supplier"));
        // learned names the field that came from memory rather than from the page.
        assertEquals("supplier", result.getStringExtra("learned"));
    }
}
