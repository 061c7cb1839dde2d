package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Mode plate (PlateActivity) with the camera stand-in looking at a number plate, read by the tesseract stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PlateActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /**
     * The plate's text, bold, 48 to 80 px, on a white page: tesseract reads such a drawing each time. A border drawn
     * round the text (the plate's rim) makes it find no text for about one text in twelve, a grey page for most.
     */
    private static Bitmap plate(String text) {
        Bitmap page = TestCamera.whitePage(1280, 720);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint.setTextSize(60);
        new Canvas(page).drawText(text, 640 - paint.measureText(text) / 2, 382, paint);
        return page;
    }

    /** A caller asks for mode plate with country GB: the UK plate in view, seen in enough frames, is the answer. */
    @Test
    public void readsAPlateOfTheCountryAsked() throws Exception {
        TestCamera.sees(plate("AB12 CDE"));
        PlateActivity a = TestCamera.handOver(PlateActivity.class, "plate", "plate_country", "GB");
        TestCamera.runUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("AB12CDE", result.getStringExtra("SCAN_RESULT"));
        assertEquals("PLATE", result.getStringExtra("SCAN_RESULT_FORMAT"));
        assertEquals("{\"plate\":\"AB12CDE\",\"country\":\"GB\"}", result.getStringExtra("fields"));
    }
}
