package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** What other apps set through a rapscan:// URI or intent extras. */
@RunWith(RobolectricTestRunner.class)
public class ScanConfigTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** Another app's URI call: its query sets the mode, the max count that closes the scan and the title. */
    @Test
    public void uriSetsTheScan() throws Exception {
        TestCamera.seesQr("RAPSCAN CFG");
        ScanActivity scan = TestCamera.scan(new Intent(Intent.ACTION_VIEW,
                Uri.parse("rapscan://scan?mode=auto&max_count=1&title=Gate%207")));
        assertEquals("Gate 7", ((TextView) scan.findViewById(R.id.tvTitle)).getText().toString());
        TestCamera.idleUntil(scan::isFinishing);
        assertEquals(1, shadowOf(scan).getResultIntent().getIntExtra("count", 0));
    }

    /** Each value: extra over URI query over Prefs over default; names normalised, unknown formats
     *  dropped; SCAN_FORMATS when no formats extra, and an empty formats extra means all formats. */
    @Test
    public void extraThenUriThenPrefsThenDefault() {
        Prefs.set(app, "engine", "own");
        Prefs.set(app, "output", "wedge");
        Prefs.set(app, "suffix", "none");
        Prefs.set(app, "formats", "EAN_8");
        Prefs.set(app, "camera", "front");
        Prefs.set(app, "camera_multi", "2");
        ScanConfig c = ScanConfig.from(app, new Intent(Intent.ACTION_VIEW,
                Uri.parse("rapscan://scan?mode=track&output=Clipboard,%20result&suffix=TAB&formats=UPC_A"))
                .putExtra("mode", "multi").putStringArrayListExtra("formats", new ArrayList<>(Arrays.asList("ean-13", "QR_CODE"))));
        assertEquals("multi own tab 2 -1", String.join(" ", c.mode, c.engine, c.suffix, c.camera, "" + c.dedupeMs));
        assertEquals(Arrays.asList("clipboard", "result"), new ArrayList<>(c.outputs));
        assertEquals(Arrays.asList("EAN_13", "QR_CODE"), new ArrayList<>(c.formats));
        c = ScanConfig.from(app, new Intent().putExtra("SCAN_FORMATS", "pdf-417,bogus").putExtra("camera", "Front"));
        assertEquals(Arrays.asList("PDF417"), new ArrayList<>(c.formats));
        assertEquals("front", c.camera);
        assertTrue(ScanConfig.from(app, new Intent().putExtra("formats", "")).formats.isEmpty());
    }
}
