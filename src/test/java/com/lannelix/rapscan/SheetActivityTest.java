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
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

/** Mode sheet (SheetActivity) with the camera stand-in looking at a sheet of QR codes. */
@RunWith(RobolectricTestRunner.class)
public class SheetActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    @Test
    public void onePhotoReadsEveryCodeOnTheSheet() throws Exception {
        Bitmap sheet = TestCamera.whitePage(900, 700);
        Canvas canvas = new Canvas(sheet);
        String[] codes = {"BOX-1", "BOX-2", "BOX-3", "BOX-4", "BOX-5", "BOX-6"};
        for (int i = 0; i < codes.length; i++)
            canvas.drawBitmap(TestCamera.image(new QRCodeWriter().encode(codes[i], BarcodeFormat.QR_CODE, 200, 200)),
                    50 + i % 3 * 280, 80 + i / 3 * 300, null);
        TestCamera.sees(sheet);

        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent call = new Intent(app, ScanActivity.class).putExtra("mode", "sheet");
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, call).setup().get();
        Intent handOver = shadowOf(scan).getNextStartedActivity();
        assertNotEquals(0, handOver.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        SheetActivity a = Robolectric.buildActivity(SheetActivity.class, handOver).setup().get();

        TextView hint = a.findViewById(R.id.tvHint);
        String next = a.getString(R.string.sheet_next_fmt, 3);
        for (int i = 0; i < 600 && !next.contentEquals(hint.getText()); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            System.err.println(i + " " + hint.getText() + " | " + ((TextView) a.findViewById(R.id.tvCount)).getText());
        }
        a.findViewById(R.id.btnAction).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals(new HashSet<>(Arrays.asList(codes)), new HashSet<>(result.getStringArrayListExtra("barcodes")));
        assertEquals("QR_CODE", result.getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
