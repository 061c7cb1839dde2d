/*
 * Checks the sheet flow end to end. ScanActivity, asked for mode sheet with 5 s between photos,
 * hands over to SheetActivity with the caller's result forwarded. One photo of a 1000x700 page
 * holding six codes in four formats must then read them all. The answer carries their values and,
 * in a parallel list, their format names.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Mode sheet (SheetActivity) with the camera stand-in looking at a sheet of codes. */
@RunWith(RobolectricTestRunner.class)
public class SheetActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** A caller asks for mode sheet with 5 s between photos: one photo, taken by itself, reads every code. */
    @Test
    public void onePhotoReadsEveryCodeOnTheSheet() throws Exception {
        Bitmap sheet = TestCamera.whitePage(1000, 700);
        Canvas canvas = new Canvas(sheet);
        List<String> codes = Arrays.asList("BOX-1", "BOX-2", "BOX-3", "BOX-4", "4006381333931", "LOT-77");
        BarcodeFormat[] formats = {BarcodeFormat.QR_CODE, BarcodeFormat.QR_CODE, BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.CODE_128};
        // Codes sit in a grid of three columns 320 px apart and two rows: code i goes to x 60 + (i
        // mod 3)·320, y 80 + (i div 3)·320, so the EAN-13 (i = 4) lands at (380, 400), 280x140.
        for (int i = 0; i < 6; i++)
            canvas.drawBitmap(TestCamera.image(new MultiFormatWriter().encode(codes.get(i), formats[i],
                    i < 3 ? 200 : i == 3 ? 120 : 280, i < 4 ? 200 : 140)), 60 + i % 3 * 320, 80 + i / 3 * 320, null);
        TestCamera.sees(sheet);

        SheetActivity a = TestCamera.handOver(SheetActivity.class, "sheet", "sheet_interval", "5");

        TextView hint = a.findViewById(R.id.tvHint);
        String next = a.getString(R.string.sheet_next_fmt, 5);
        // runUntil advances the looper clock, so delayed work comes due; it waits until the hint
        // shows the 5 s countdown to the next photo.
        TestCamera.runUntil(() -> next.contentEquals(hint.getText()));
        assertEquals(next, hint.getText().toString());
        assertEquals(a.getString(R.string.sheet_read_fmt, 6) + "  ·  " + a.getString(R.string.sheet_all_read),
                ((TextView) a.findViewById(R.id.tvCount)).getText().toString());
        a.findViewById(R.id.btnAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        List<String> read = result.getStringArrayListExtra("barcodes");
        assertTrue(read.containsAll(codes));
        // formats runs parallel to barcodes, so the EAN-13's index in one list finds its format in
        // the other.
        assertEquals("EAN_13", result.getStringArrayListExtra("formats").get(read.indexOf("4006381333931")));
    }
}
