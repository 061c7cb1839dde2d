package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MlkitScanTest {

    @After
    public void coverLens() {
        System.clearProperty("rapscan.camera");
    }

    /** Engine mlkit: the camera's frames go only through the ML Kit scanner, which answers with the QR's text. */
    @Test
    public void mlkitEngineReturnsTheQrInView() throws Exception {
        BitMatrix m = new QRCodeWriter().encode("ML KIT 7", BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_GRAY);
        for (int i = 0; i < 240 * 240; i++) img.setRGB(i % 240, i / 240, m.get(i % 240, i / 240) ? 0 : -1);
        File png = File.createTempFile("camera", ".png");
        png.deleteOnExit();
        ImageIO.write(img, "png", png);
        System.setProperty("rapscan.camera", png.getPath());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent(app, ScanActivity.class)
                .putExtra("mode", "single").putExtra("engine", "mlkit")).setup().get();
        for (int i = 0; i < 500 && !scan.isFinishing(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("ML KIT 7", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
