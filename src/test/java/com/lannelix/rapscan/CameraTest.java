package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.view.PreviewView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** The camera stand-in (stubs/androidx/camera) looking at an image file, driving the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    /** Points the camera at a 240 px QR code of the text. */
    private static void cameraSeesQr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] px = new int[m.getWidth() * m.getHeight()];
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % m.getWidth(), i / m.getWidth()) ? 0xff000000 : -1;
        File png = File.createTempFile("camera", ".png");
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(px, m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty("rapscan.camera", png.getPath());
    }

    @After
    public void coverLens() {
        System.clearProperty("rapscan.camera");
    }

    /** The stand-in's frames reach HybridAnalyzer and RapDecoder; the single scan answers with the text. */
    @Test
    public void singleScanReturnsTheQrInView() throws Exception {
        cameraSeesQr("RAPSCAN 42");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("mode", "single")).setup().get();
        for (int i = 0; i < 500 && !scan.isFinishing(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("RAPSCAN 42", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** A document screen's shutter: LabelCamera hands its photo listener the image as a JPEG. */
    @Test
    public void shutterGivesThePhoto() throws Exception {
        cameraSeesQr("PHOTO");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        LabelCamera camera = new LabelCamera(activity, new PreviewView(activity, null),
                Executors.newSingleThreadExecutor(), "");
        camera.start(false);
        final AtomicReference<byte[]> photo = new AtomicReference<>();
        camera.takePhoto(new LabelCamera.PhotoListener() {
            @Override public void onPhoto(byte[] jpeg, int rotationDeg, RotMatch.Gray previewThumb) {
                photo.set(previewThumb != null ? jpeg : new byte[0]);
            }
            @Override public void onFailed() { photo.set(new byte[0]); }
        });
        for (int i = 0; i < 250 && photo.get() == null; i++) Thread.sleep(20);
        Bitmap shot = BitmapFactory.decodeByteArray(photo.get(), 0, photo.get().length);
        assertEquals(240, shot.getWidth());
        assertEquals(240, shot.getHeight());
    }
}
