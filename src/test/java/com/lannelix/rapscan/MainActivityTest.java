package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** The launcher, and the app's start through Launch, with the camera stand-in looking at a QR code. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** btnSingle opens the scan with the review setting; the reviewed code comes back into the list. */
    @Test
    public void singleScanFillsTheSessionList() throws Exception {
        TestCamera.seesQr("RAPSCAN MAIN");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.findViewById(R.id.tvEmpty).isShown());
        main.findViewById(R.id.btnSingle).performClick();
        Intent call = shadowOf(main).getNextStartedActivity();
        assertTrue(call.getBooleanExtra("review", false));
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, call).setup().get();
        View use = scan.findViewById(R.id.btnUse);
        TestCamera.idleUntil(use::isShown);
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
        TestCamera.seesQr("RAPSCAN URI");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new Launch().run("rapscan://scan?mode=single", 30, "", 1, new PrintStream(out, true));
        assertTrue(out.toString(), out.toString().contains("== result: RESULT_OK\n  SCAN_RESULT = RAPSCAN URI\n"));
    }
}
