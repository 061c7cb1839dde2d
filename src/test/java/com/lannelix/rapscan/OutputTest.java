/*
 * Drives scans through each output path and checks where the code arrives: result extras, the
 * clipboard, broadcasts posted later on the main looper, and text that WedgeService types into an
 * accessibility node. Output.onAccepted, onClosed and buildResult are also called directly, with a
 * ScanConfig built from intent extras. Gs1Info.note is fed first so that buildResult can attach
 * the parsed GS1 fields.
 */
package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** How a scan's codes leave the app: setResult extras, broadcast, clipboard, keyboard wedge. */
@RunWith(RobolectricTestRunner.class)
public class OutputTest {

    /**
     * The one application object is used for the clipboard, the broadcast log and package manager
     * lookups in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** A scan called with result, broadcast and clipboard answers through all three: the result
     *  extras and the clipboard at close, the broadcast (action and package from the call) after it. */
    @Test
    public void scanAnswersThroughEachOutput() throws Exception {
        TestCamera.seesQr("RAPSCAN OUT");
        ScanActivity scan = TestCamera.scan(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "rapscan://scan?output=result,broadcast,clipboard&broadcast_action=my.SCAN&broadcast_package=my.app")));
        TestCamera.idleUntil(scan::isFinishing);
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        assertEquals("RAPSCAN OUT", result.getStringExtra("SCAN_RESULT"));
        assertEquals("[{\"value\":\"RAPSCAN OUT\",\"format\":\"QR_CODE\"}]", result.getStringExtra("json"));
        assertEquals("RAPSCAN OUT", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        // At close the broadcast list is still empty; the broadcast appears only once the looper
        // has run 500 ms of posted work.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // The intent carries the caller's action and package, with the code and the QR label type
        // under the com.symbol.datawedge extra names.
        assertEquals("my.SCAN my.app RAPSCAN OUT LABEL-TYPE-QRCODE", String.join(" ", sent.getAction(), sent.getPackage(),
                sent.getStringExtra("com.symbol.datawedge.data_string"), sent.getStringExtra("com.symbol.datawedge.label_type")));
    }

    /** The wedge as the system runs it: registered as an accessibility service that may read window
     *  content, then connected; the settings switch shows its bubble, a tap on it starts a scan with
     *  output wedge, and the code is typed into the focused field after its text, then Enter. */
    @Test
    public void bubbleScanTypesIntoTheFocusedField() throws Exception {
        // The package manager is asked which of this app's services answer the accessibility
        // interface; the first must be WedgeService, and window content retrieval must be its only
        // capability.
        ResolveInfo registered = app.getPackageManager().queryIntentServices(new Intent(AccessibilityService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        assertEquals(WedgeService.class.getName(), registered.serviceInfo.name);
        assertEquals(AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT,
                new AccessibilityServiceInfo(registered, app).getCapabilities());
        ServiceController<WedgeService> service = Robolectric.buildService(WedgeService.class).create();
        AccessibilityNodeInfo field = AccessibilityNodeInfo.obtain();
        field.setText("A-");
        // The active window's root is replaced so that any focus lookup returns the prepared
        // field, which already holds "A-".
        shadowOf(service.get()).setRootInActiveWindow(new AccessibilityNodeInfo() {
            @Override public AccessibilityNodeInfo findFocus(int focus) { return field; }
        });
        // After the service connects, the settings screen must report the wedge as on.
        service.get().onServiceConnected();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(settings.getString(R.string.wedge_status_on), ((TextView) settings.findViewById(R.id.tvWedgeStatus)).getText());
        settings.findViewById(R.id.swBubble).performClick();
        shadowOf(getMainLooper()).idle();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The bubble is taken to be the last view added to the window manager.
        View bubble = windows.get(windows.size() - 1);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time make a tap, which starts a scan activity.
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        bubble.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        TestCamera.seesQr("RAPSCAN WEDGE");
        ScanActivity scan = TestCamera.scan(shadowOf(app).getNextStartedActivity());
        TestCamera.idleUntil(scan::isFinishing);
        // One more second of looper time lets the typed text and the Enter action reach the field
        // before the service is destroyed.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.destroy();
        List<Pair<Integer, Bundle>> typed = shadowOf(field).getPerformedActionsWithArgs();
        // The first action sets the field to its old text with the code appended; the second is
        // the IME Enter action.
        assertEquals("A-RAPSCAN WEDGE", typed.get(0).second.getCharSequence(
                AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString());
        assertEquals(android.R.id.accessibilityActionImeEnter, (int) typed.get(1).first);
    }

    /** Live timing broadcasts each accepted code at once and nothing more at close. */
    @Test
    public void liveBroadcastIsSentOnce() {
        // With broadcast_timing live the broadcast goes out inside onAccepted, so onClosed and one
        // second of looper time must add no second broadcast.
        ScanConfig live = ScanConfig.from(app, new Intent().putExtra("output", "broadcast").putExtra("broadcast_timing", "live"));
        Output.onAccepted(app, live, "A1", "QR_CODE");
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        Output.onClosed(app, live, Collections.singletonList("A1"), Collections.singletonList("QR_CODE"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
    }

    /** GS1 extras: gs1s stays aligned with barcodes ("" for a plain code), and the JSON nests each
     *  GS1 code's fields as an array. */
    @Test
    public void gs1ExtrasStayAligned() throws Exception {
        String gs1 = "0109501101530003\u001d10AB12";
        Gs1Info.note("QR_CODE", gs1, "(01)09501101530003(10)AB12");
        Intent result = Output.buildResult(Arrays.asList("PLAIN", gs1), Arrays.asList("QR_CODE", "QR_CODE"));
        // PLAIN has no GS1 reading, so its slot is an empty string and entry i of gs1s still
        // belongs to code i; the single gs1 extra is absent here.
        assertEquals(Arrays.asList("", "(01)09501101530003(10)AB12"), result.getStringArrayListExtra("gs1s"));
        assertNull(result.getStringExtra("gs1"));
        JSONArray json = new JSONArray(result.getStringExtra("json"));
        assertFalse(json.getJSONObject(0).has("gs1"));
        // Entry 1 of gs1_fields is the (10) field, whose value is AB12.
        assertEquals("AB12", json.getJSONObject(1).getJSONArray("gs1_fields").getJSONObject(1).getString("value"));
    }
}
