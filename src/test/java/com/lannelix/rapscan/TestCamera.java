package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the camera stand-in looks at in the tests (the system property rapscan.camera names a temp PNG), the
 *  scans that start with the camera allowed, and the looper runs that wait for them. */
final class TestCamera {

    /** Points the camera at the image. */
    static void sees(Bitmap image) throws Exception {
        File png = File.createTempFile("camera", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("rapscan.camera", png.getPath());
    }

    /** Points the camera at a 240 px QR code of the text. */
    static void seesQr(String text) throws Exception {
        sees(image(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)));
    }

    /** Covers the lens: no image, no frames. */
    static void clear() {
        System.clearProperty("rapscan.camera");
    }

    /** The matrix's set modules black on white. */
    static Bitmap image(BitMatrix m) {
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % m.getWidth(), i / m.getWidth()) ? 0xff000000 : -1;
        return Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
    }

    /** A white page to draw text on. */
    static Bitmap whitePage(int width, int height) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        return page;
    }

    /** Runs the main looper (what background threads post), 20 ms a step, until done or 500 steps. */
    static void idleUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper with its clock (posted delays come due), 50 ms a step, until done or a minute. */
    static void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** ScanActivity started by the call, the camera allowed. */
    static ScanActivity scan(Intent call) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScanActivity.class, call).setup().get();
    }

    /** ScanActivity called with the mode and extras (name, value, ...). */
    static ScanActivity scan(String mode, String... extras) {
        Intent call = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("mode", mode);
        for (int i = 0; i < extras.length; i += 2) call.putExtra(extras[i], extras[i + 1]);
        return scan(call);
    }

    /** The screen that ScanActivity, called with the mode and extras, hands over to (the caller's result
     *  forwarded), started. */
    static <T extends Activity> T handOver(Class<T> screen, String mode, String... extras) {
        Intent handed = shadowOf(scan(mode, extras)).getNextStartedActivity();
        assertEquals(screen.getName(), handed.getComponent().getClassName());
        assertNotEquals(0, handed.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        return Robolectric.buildActivity(screen, handed).setup().get();
    }
}
