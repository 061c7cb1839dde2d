/*
 * Drives IdActivity the way a caller would: start asks ScanActivity for mode id, with an optional
 * types filter, and builds IdActivity from the Intent that ScanActivity started. run steps the
 * main looper and counts finished photos by watching the hint text. answer checks that the window
 * is secure, runs until the screen finishes, and checks the extras common to every answer. One
 * test reads a passport's two machine lines; the other reads a PDF417 licence, first with only
 * passports allowed and then with no filter.
 */
package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.pdf417.PDF417Writer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Mode id (IdActivity) with the camera stand-in looking at a passport's machine lines or a licence barcode. */
@RunWith(RobolectricTestRunner.class)
public class IdActivityTest {

    /**
     * The licence test expects its number, names and dates from the DAQ, DCS, DAC, DBB and DBA
     * lines of this payload.
     */
    private static final String AAMVA = "@\n\u001e\rANSI 636014080001DL00310150DLDAQD1234562\nDCSSMITH\n"
            + "DACJOHN\nDADNONE\nDBB01151990\nDBA01152030\nDBD01152022\nDBC1\nDCGUSA\r";

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** A caller asks for mode id; ScanActivity hands over to IdActivity. */
    private static IdActivity start(String types) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent call = new Intent(app, ScanActivity.class).putExtra("mode", "id");
        if (types != null) call.putExtra("types", types);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, call).setup().get();
        // The Intent that ScanActivity started is used to build IdActivity, so the mode and types
        // extras set above reach it.
        return Robolectric.buildActivity(IdActivity.class, shadowOf(scan).getNextStartedActivity())
                .setup().get();
    }

    /** Runs the looper (its clock 50 ms a step) until the screen has answered or read the given photos. */
    private static void run(IdActivity id, int photos) throws Exception {
        TextView hint = id.findViewById(R.id.tvHint);
        String reading = id.getString(R.string.id_reading);
        boolean busy = false;
        // At most 6000 steps: 6000 × 50 ms = 300 s of looper time, plus up to 120 s of real sleep;
        // the loop also stops once the screen finishes or the photo count reaches zero.
        for (int i = 0; i < 6000 && !id.isFinishing() && photos > 0; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            // A photo counts as read when the hint leaves the reading text after showing it on the
            // step before, so each busy-to-idle change uses up one photo.
            if (busy && !reading.contentEquals(hint.getText())) photos--;
            busy = reading.contentEquals(hint.getText());
        }
    }

    private static Intent answer(IdActivity id) throws Exception {
        // The window is expected to carry FLAG_SECURE, which keeps its contents out of screenshots
        // and non-secure displays.
        assertNotEquals(0, id.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // With Integer.MAX_VALUE photos, run stops only when the screen finishes or the step limit
        // is reached.
        run(id, Integer.MAX_VALUE);
        assertEquals(Activity.RESULT_OK, shadowOf(id).getResultCode());
        Intent result = shadowOf(id).getResultIntent();
        assertEquals("id", result.getStringExtra("format"));
        assertTrue(result.getBooleanExtra("personal_data", false));
        return result;
    }

    @Test
    public void passportMachineLinesGiveTheFields() throws Exception {
        Bitmap page = TestCamera.whitePage(900, 240);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(28);
        canvas.drawText("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", 28, 100, paint);
        canvas.drawText("L898902C36UTO7408122F1204159ZE184226B<<<<<10", 28, 145, paint);
        TestCamera.sees(page);
        Intent result = answer(start("passport"));
        // The document number is the first nine characters of the second machine line; 740812 and
        // 120415 in that line become the birth and expiry dates 1974-08-12 and 2012-04-15.
        assertEquals("L898902C3", result.getStringExtra("SCAN_RESULT"));
        assertEquals("mrz", result.getStringExtra("SCAN_RESULT_FORMAT"));
        assertEquals("passport", result.getStringExtra("field_document_type"));
        assertEquals("ERIKSSON", result.getStringExtra("field_surname"));
        // The double filler after the surname separates it from the given names, whose single
        // filler becomes a space.
        assertEquals("ANNA MARIA", result.getStringExtra("field_given_names"));
        assertEquals("1974-08-12", result.getStringExtra("field_birth_date"));
        assertEquals("2012-04-15", result.getStringExtra("field_expiry_date"));
        assertEquals("true", result.getStringExtra("field_expired"));
        assertEquals("UTO", result.getStringExtra("field_nationality"));
    }

    @Test
    public void licenceBarcodeGivesTheFieldsUnlessOnlyPassportsAreAsked() throws Exception {
        TestCamera.sees(TestCamera.image(new PDF417Writer().encode(AAMVA, BarcodeFormat.PDF_417, 900, 300)));

        // Passports only: the licence read on a photo is dropped, and Done cancels.
        IdActivity passports = start("passport");
        // One photo is let through so the licence is read once; with only passports asked for, the
        // screen stays open.
        run(passports, 1);
        assertFalse(passports.isFinishing());
        // Pressing Done when no document has been accepted gives RESULT_CANCELED.
        passports.findViewById(R.id.btnAction).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(passports).getResultCode());

        // With no types extra, the licence is accepted.
        Intent result = answer(start(null));
        assertEquals("D1234562", result.getStringExtra("SCAN_RESULT"));
        assertEquals("driving_licence", result.getStringExtra("field_document_type"));
        assertEquals("SMITH", result.getStringExtra("field_surname"));
        assertEquals("JOHN", result.getStringExtra("field_given_names"));
        // The licence writes its dates as month, day, year, so 01151990 becomes 1990-01-15.
        assertEquals("1990-01-15", result.getStringExtra("field_birth_date"));
        assertEquals("2030-01-15", result.getStringExtra("field_expiry_date"));
        assertEquals("pdf417", result.getStringExtra("field_source"));
    }
}
