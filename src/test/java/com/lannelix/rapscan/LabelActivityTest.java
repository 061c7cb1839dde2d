package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mode label (LabelActivity) with the camera stand-in looking at a label. */
@RunWith(RobolectricTestRunner.class)
public class LabelActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** A caller asks for mode label with the format; ScanActivity hands over; LabelActivity's answer. */
    static Intent scan(String format) throws Exception {
        // The activity this returns is the one whose result is read below; the format name travels
        // with mode label.
        LabelActivity label = TestCamera.handOver(LabelActivity.class, "label", "format", format);
        // The result is only complete once the activity finishes, so the looper is run until then.
        TestCamera.runUntil(label::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(label).getResultCode());
        return shadowOf(label).getResultIntent();
    }

    /** A label drawn k times its size at (dx, dy): a QR code, a caption over the serial, a Code 128. */
    static Bitmap label(int w, int h, float dx, float dy, float k, String serial) throws Exception {
        Bitmap page = TestCamera.whitePage(w, h);
        Canvas canvas = new Canvas(page);
        // Translating before scaling leaves the offset unscaled, so label point (x, y) lands at
        // (dx + k·x, dy + k·y); with (150, 120) and k = 0.8, the QR corner at (640, 40) lands at
        // (662, 152).
        canvas.translate(dx, dy);
        canvas.scale(k, k);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        // A 220-pixel QR square whose corners, at natural size, are the anchor corners
        // LabelFormatsTest stores for its parts format.
        canvas.drawBitmap(TestCamera.image(new QRCodeWriter().encode("LBL-0001", BarcodeFormat.QR_CODE, 220, 220)), 640, 40, null);
        canvas.drawText("Serial", 40, 90, paint);
        canvas.drawText(serial, 40, 150, paint);
        // The linear barcode sits under the caption and serial, which share x = 40 with baselines
        // 90 and 150.
        canvas.drawBitmap(TestCamera.image(new Code128Writer().encode("PART5521", BarcodeFormat.CODE_128, 480, 110)), 40, 300, null);
        return page;
    }

    @Test
    public void idCardMachineLinesFillTheBuiltInFormat() throws Exception {
        Bitmap page = TestCamera.whitePage(700, 260);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Monospace keeps every character the same width, as machine lines are printed.
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(28);
        canvas.drawText("I<UTOD231458907<<<<<<<<<<<<<<<", 40, 90, paint);
        canvas.drawText("7408122F1204159UTO<<<<<<<<<<<6", 40, 135, paint);
        canvas.drawText("ERIKSSON<<ANNA<MARIA<<<<<<<<<<", 40, 180, paint);
        TestCamera.sees(page);
        // "mrz" is a built-in format, so no editor step comes first.
        Intent result = scan("mrz");
        assertEquals("D23145890", result.getStringExtra("SCAN_RESULT"));
        assertTrue(result.getBooleanExtra("personal_data", false));
        assertEquals("ERIKSSON", result.getStringExtra("field_surname"));
        assertEquals("ANNA MARIA", result.getStringExtra("field_given_names"));
        // The result gives the birth date as year-month-day.
        assertEquals("1974-08-12", result.getStringExtra("field_birth_date"));
        assertEquals("F", result.getStringExtra("field_sex"));
    }

    @Test
    public void suggestedFieldsMakeAFormatThatReadsTheLabelMovedAndSmaller() throws Exception {
        LabelEditActivity edit = LabelEditTest.shoot(label(900, 600, 0, 0, 1, "SN48213"));
        // The suggest button opens a dialog; its positive button accepts the suggested fields, and
        // idling the main looper runs what the click posted.
        edit.findViewById(R.id.btnSuggest).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ((TextView) edit.findViewById(R.id.etFormatName)).setText("Parts");
        edit.findViewById(R.id.btnSave).performClick();
        // Saving finishes the editor only when the format was stored.
        assertTrue(edit.isFinishing());

        // Larger page, offset (150, 120), scale 0.8 and a new serial, so fields are found only if
        // they follow the anchor rather than fixed pixels.
        TestCamera.sees(label(1200, 900, 150, 120, 0.8f, "SN77001"));
        // Asked for as "parts" while saved as "Parts"; the test passes only if the lookup finds it
        // from that spelling.
        Intent result = scan("parts");
        assertEquals("Parts", result.getStringExtra("format"));
        assertEquals("LBL-0001", result.getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
        assertEquals("LBL-0001", result.getStringExtra("field_barcode"));
        assertEquals("PART5521", result.getStringExtra("field_barcode2"));
        // The field named after its caption; the caption itself lies within the match tolerance.
        assertTrue(result.getStringExtra("field_serial").endsWith("SN77001"));
    }
}
