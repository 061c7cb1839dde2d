/*
 * Drives SettingsActivity under Robolectric the way a user would, by tapping dropdown rows, check
 * boxes, a switch and a radio button and by typing into fields. Each outcome is checked two ways.
 * ScanConfig.from with an empty intent shows what the screen stored, because with no extras or URI
 * query every value falls back to stored settings. A freshly built activity shows the saved state
 * back. The search test covers row filtering, match counts in the section heads, the no-match
 * notice and which sections stay open after the screen is rebuilt.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.util.Arrays;

/** The settings screen: what it stores is what the next scan's ScanConfig reads; search and sections. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        // setup() takes the activity through create, start and resume, so views and listeners are
        // in place before any click; each call builds a new instance, which is how the tests see
        // what persisted.
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    /** Opens the dropdown and taps the row with the label. */
    private static void pick(SettingsActivity s, int dropdown, String label) {
        // The click opens the dropdown as a popup window; the shadow application's latest popup is
        // the one just opened, and the first child of its content holds one TextView per row.
        s.findViewById(dropdown).performClick();
        ViewGroup rows = (ViewGroup) ((ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        // Every row whose text equals the label is clicked; a label that matches no row leaves the
        // choice unchanged without failing here, so only the later assertions would catch it.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i)).getText().toString().equals(label)) rows.getChildAt(i).performClick();
        }
    }

    /** Dropdowns (a front camera among them), output and format boxes, a switch, the radio group
     *  and a text field reach ScanConfig.from, and show as chosen on the next opening. */
    @Test
    public void choicesReachTheNextScan() {
        // Registers camera id 1 as front-facing before the screen opens, so the camera dropdown
        // has a row labelled Front to pick.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE))
                .addCamera("1", front);
        SettingsActivity s = open();
        pick(s, R.id.spMode, s.getString(R.string.mode_auto));
        pick(s, R.id.spEngine, s.getString(R.string.engine_own));
        pick(s, R.id.spDedupe, s.getString(R.string.dedupe_1s));
        pick(s, R.id.spSuffix, s.getString(R.string.suffix_tab));
        pick(s, R.id.spBcTiming, s.getString(R.string.timing_live));
        pick(s, R.id.spCamera, "Front");
        // Clicks toggle: afterwards the outputs are result then clipboard, so broadcast went off
        // and clipboard on, and the broadcast box is still unchecked on reopening.
        s.findViewById(R.id.cbOutBroadcast).performClick();
        s.findViewById(R.id.cbOutClipboard).performClick();
        s.findViewById(R.id.swBeep).performClick();
        s.findViewById(R.id.rbSingleSelect).performClick();
        ((EditText) s.findViewById(R.id.etBcAction)).setText(" my.SCAN ");
        ViewGroup formats = s.findViewById(R.id.formatsContainer);
        // Format boxes are found by their tag, the format name, not by position; after this click
        // QR_CODE is the only format ScanConfig reports.
        for (int i = 0; i < formats.getChildCount(); i++) {
            if (formats.getChildAt(i).getTag().equals("QR_CODE")) formats.getChildAt(i).performClick();
        }
        ScanConfig c = ScanConfig.from(s, new Intent());
        // The 1s dedupe choice reads back as 1000 ms, and the camera label Front as lowercase
        // front.
        assertEquals("auto own 1000 tab live front false true my.SCAN",
                String.join(" ", c.mode, c.engine, "" + c.dedupeMs, c.suffix, c.broadcastTiming, c.camera,
                        "" + c.beep, "" + c.singleSelect, c.broadcastAction));
        assertEquals(Arrays.asList("result", "clipboard"), Arrays.asList(c.outputs.toArray()));
        assertEquals(Arrays.asList("QR_CODE"), Arrays.asList(c.formats.toArray()));
        s = open();
        assertEquals(s.getString(R.string.engine_own), ((TextView) s.findViewById(R.id.spEngine)).getText().toString());
        assertFalse(((CheckBox) s.findViewById(R.id.cbOutBroadcast)).isChecked());
    }

    /** A search shows only matching rows (all rows under a matching subheading), counts them in
     *  the head, hides other sections and forces open without saving; "no match" when nothing
     *  matches; clearing and reopening bring back the saved open sections. */
    @Test
    public void searchAndSections() {
        SettingsActivity s = open();
        // Opens the output section before searching, so the end of the test can show that this
        // opening was saved while the search's forced openings were not.
        s.findViewById(R.id.hdrOutput).performClick();
        EditText search = s.findViewById(R.id.etSearch);
        // Mixed case and a trailing space still match; the output heading then shows the group
        // name with a count of 4 matching rows.
        search.setText("Keyboard WEDGE ");
        assertEquals(s.getString(R.string.set_match_count, s.getString(R.string.set_grp_output), 4),
                ((TextView) s.findViewById(R.id.hdrOutput)).getText().toString());
        // Inside the section only matching rows stay visible, and a section with no match, here
        // scanning, is hidden whole.
        assertTrue(s.findViewById(R.id.swBubble).isShown());
        assertFalse(s.findViewById(R.id.etBcAction).isShown());
        assertFalse(s.findViewById(R.id.secScanning).isShown());
        // This click on the heading during a search does not change the saved state either: output
        // is open again after reopening.
        s.findViewById(R.id.hdrOutput).performClick();
        search.setText("no such setting");
        assertTrue(s.findViewById(R.id.tvNoMatch).isShown());
        s.findViewById(R.id.btnSearchClear).performClick();
        assertEquals(s.getString(R.string.set_grp_output), ((TextView) s.findViewById(R.id.hdrOutput)).getText().toString());
        // The rebuilt screen shows scanning and output open and advanced closed.
        s = open();
        assertTrue(s.findViewById(R.id.bodyScanning).isShown());
        assertTrue(s.findViewById(R.id.bodyOutput).isShown());
        assertFalse(s.findViewById(R.id.bodyAdvanced).isShown());
    }
}
