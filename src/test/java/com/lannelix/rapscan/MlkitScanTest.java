/*
 * Runs one single-mode scan with the engine extra set to mlkit and a QR code in view, then reads
 * the finished activity's result extras.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MlkitScanTest {

    @After
    public void coverLens() {
        // Empties what TestCamera shows, so the next test starts with nothing in view.
        TestCamera.clear();
    }

    /** Engine mlkit: the camera's frames go only through the ML Kit scanner, which answers with the QR's text. */
    @Test
    public void mlkitEngineReturnsTheQrInView() throws Exception {
        TestCamera.seesQr("ML KIT 7");
        ScanActivity scan = TestCamera.scan("single", "engine", "mlkit");
        // The result is read only after the scan has finished itself.
        TestCamera.idleUntil(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("ML KIT 7", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT"));
        assertEquals("QR_CODE", shadowOf(scan).getResultIntent().getStringExtra("SCAN_RESULT_FORMAT"));
    }
}
