package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

/** The launcher, and the app's start through Launch, with the camera stand-in looking at a QR code. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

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

    /** btnSingle opens the scan with the review setting; the reviewed code comes back into the list. */
    @Test
    public void singleScanFillsTheSessionList() throws Exception {
        cameraSeesQr("RAPSCAN MAIN");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.tvEmpty).isShown());
        main.findViewById(R.id.btnSingle).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertTrue(call.getBooleanExtra("review", false));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, call).setup().get();
        View use = scan.findViewById(R.id.btnUse);
        for (int i = 0; i < 500 && !use.isShown(); i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        use.performClick();
        shadowOf(main).receiveResult(call, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        shadowOf(getMainLooper()).idle();
        ListView list = main.findViewById(R.id.listView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("RAPSCAN MAIN", ((TextView) row.findViewById(R.id.tvRowValue)).getText().toString());
        assertFalse(main.findViewById(R.id.tvEmpty).isShown());
    }

    /** The more modes group opens on its header and is still open on the next start; label mode
     *  with only the built-in format goes straight on with it. */
    @Test
    public void moreModesStayOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.btnSingle).isShown());
        assertFalse(main.findViewById(R.id.btnPick).isShown());
        main.findViewById(R.id.hdrAdvanced).performClick();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.btnPick).isShown());
        main.findViewById(R.id.btnLabel).performClick();
        assertEquals(LabelStore.MRZ_ID, shadowOf(main).getNextStartedActivity().getStringExtra("format"));
    }

    /** The README start with a rapscan:// URI answers with the text in view. */
    @Test
    public void uriStartReturnsTheText() throws Exception {
        cameraSeesQr("RAPSCAN URI");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launch().run("rapscan://scan?mode=single", 30, "", 1, new PrintStream(out, true));
        assertTrue(out.toString(), out.toString().contains("== result: RESULT_OK\n  SCAN_RESULT = RAPSCAN URI\n"));
    }
}
