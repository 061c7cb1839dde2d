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
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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
        for (int i = 0; i < 6; i++)
            canvas.drawBitmap(TestCamera.image(new MultiFormatWriter().encode(codes.get(i), formats[i],
                    i < 3 ? 200 : i == 3 ? 120 : 280, i < 4 ? 200 : 140)), 60 + i % 3 * 320, 80 + i / 3 * 320, null);
        TestCamera.sees(sheet);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent call = new Intent(app, ScanActivity.class).putExtra("mode", "sheet").putExtra("sheet_interval", "5");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, call).setup().get();
        Intent handOver = shadowOf(scan).getNextStartedActivity();
        assertNotEquals(0, handOver.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        SheetActivity a = Robolectric.buildActivity(SheetActivity.class, handOver).setup().get();

        TextView hint = a.findViewById(R.id.tvHint);
        String next = a.getString(R.string.sheet_next_fmt, 5);
        for (int i = 0; i < 600 && !next.contentEquals(hint.getText()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(next, hint.getText().toString());
        assertEquals(a.getString(R.string.sheet_read_fmt, 6) + "  ·  " + a.getString(R.string.sheet_all_read),
                ((TextView) a.findViewById(R.id.tvCount)).getText().toString());
        a.findViewById(R.id.btnAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        List<String> read = result.getStringArrayListExtra("barcodes");
        assertTrue(read.containsAll(codes));
        assertEquals("EAN_13", result.getStringArrayListExtra("formats").get(read.indexOf("4006381333931")));
    }
}
