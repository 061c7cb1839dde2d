package com.lannelix.rapscan;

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

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/** The camera stand-in (stubs/androidx/camera) looking at an image file, driving the app's screens. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** The stand-in's frames reach HybridAnalyzer and RapDecoder; the single scan answers with the text. */
    @Test
    public void singleScanReturnsTheQrInView() throws Exception {
        TestCamera.seesQr("RAPSCAN 42");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
                new Intent(app, ScanActivity.class).putExtra("mode", "single")).setup().get();
        TestCamera.idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("RAPSCAN 42", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
    }

    /** A document screen's shutter: LabelCamera hands its photo listener the image as a JPEG. */
    @Test
    public void shutterGivesThePhoto() throws Exception {
        TestCamera.seesQr("PHOTO");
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
