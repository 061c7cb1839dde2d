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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Mode label (LabelActivity) with the camera stand-in looking at a label. */
@RunWith(RobolectricTestRunner.class)
public class LabelActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** A caller asks for mode label with a format; ScanActivity hands over; the answer once the screen is done. */
    static Intent scan(String format) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent call = new Intent(app, ScanActivity.class).putExtra("mode", "label").putExtra("format", format);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, call).setup().get();
        LabelActivity label = Robolectric.buildActivity(LabelActivity.class,
                shadowOf(scan).getNextStartedActivity()).setup().get();
        for (int i = 0; i < 3000 && !label.isFinishing(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(label).getResultCode());
        return shadowOf(label).getResultIntent();
    }

    @Test
    public void idCardMachineLinesFillTheBuiltInFormat() throws Exception {
        Bitmap page = TestCamera.whitePage(700, 260);
        Canvas canvas = new Canvas(page);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(Typeface.MONOSPACE);
        paint.setTextSize(28);
        canvas.drawText("I<UTOD231458907<<<<<<<<<<<<<<<", 40, 90, paint);
        canvas.drawText("7408122F1204159UTO<<<<<<<<<<<6", 40, 135, paint);
        canvas.drawText("ERIKSSON<<ANNA<MARIA<<<<<<<<<<", 40, 180, paint);
        TestCamera.sees(page);
        Intent result = scan("mrz");
        assertEquals("D23145890", result.getStringExtra("SCAN_RESULT"));
        assertTrue(result.getBooleanExtra("personal_data", false));
        assertEquals("ERIKSSON", result.getStringExtra("field_surname"));
        assertEquals("ANNA MARIA", result.getStringExtra("field_given_names"));
        assertEquals("1974-08-12", result.getStringExtra("field_birth_date"));
        assertEquals("2012-04-15", result.getStringExtra("field_expiry_date"));
        assertEquals("F", result.getStringExtra("field_sex"));
    }
}
