/*
 * Covers the format list screen and the LabelStore files behind it. The first test saves a user
 * format directly, then checks the list rows: the built-in MRZ row comes first with no delete
 * button. It then checks which clicks start the editor, that the editor reloads the stored format,
 * and that deleting removes both the row and the file. The second test checks that a text-anchored
 * format survives a save and load. It also writes raw JSON files into the formats folder to show
 * that a file cannot declare itself built-in and that a barcode anchor without corners is refused.
 */
package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/** The list of label formats (LabelFormatsActivity) and the store behind it (LabelStore). */
@RunWith(RobolectricTestRunner.class)
public class LabelFormatsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theListOpensMakesAndDeletesFormats() throws Exception {
        LabelFormat parts = new LabelFormat();
        parts.id = "parts";
        parts.name = "Parts";
        parts.refW = 900;
        parts.refH = 600;
        // Eight numbers give four (x, y) corners, a 220-pixel square at 640..860 by 40..260,
        // matching where LabelActivityTest draws its QR code.
        parts.anchor.corners = new float[]{640, 40, 860, 40, 860, 260, 640, 260};
        parts.fields.add(new LabelFormat.Field("serial", "text", .02f, .1f, .6f, .22f, false));
        // A blank white page stands in for the stored photo, at the same 900 × 600 as refW and
        // refH.
        assertTrue(LabelStore.save(app, parts, TestCamera.whitePage(900, 600)));

        LabelFormatsActivity screen = Robolectric.buildActivity(LabelFormatsActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.listView);
        // After setup the list has laid out its rows: index 0 is the built-in format, index 1 the
        // one just saved.
        View mrz = list.getChildAt(0), row = list.getChildAt(1);
        assertEquals("Built in", text(mrz, R.id.tvFormatFields));
        assertEquals(View.GONE, mrz.findViewById(R.id.btnFormatDelete).getVisibility());
        assertEquals("Parts", text(row, R.id.tvFormatName));
        // With exactly one field the count reads in the singular.
        assertEquals("1 field", text(row, R.id.tvFormatFields));

        list.performItemClick(mrz, 0, 0);
        // The built-in row opens nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
        screen.findViewById(R.id.btnNew).performClick();
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(LabelEditActivity.class.getName(), started.getComponent().getClassName());
        // The New button starts the editor without a format_id, so it begins empty.
        assertNull(started.getStringExtra("format_id"));

        // A user format opens in the editor, which reads its fields off the stored photo.
        list.performItemClick(row, 1, 1);
        // The editor is built from the exact intent the list started, carrying the chosen format.
        LabelEditActivity edit = Robolectric.buildActivity(LabelEditActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        TextView status = edit.findViewById(R.id.tvStatus);
        // Loading is done when the edit pane shows and the status line has gone.
        TestCamera.runUntil(() -> edit.findViewById(R.id.editPane).getVisibility() == View.VISIBLE
                && status.getVisibility() != View.VISIBLE);
        assertEquals("Parts", ((TextView) edit.findViewById(R.id.etFormatName)).getText().toString());
        ViewGroup fields = edit.findViewById(R.id.fieldsBox);
        // The stored photo is blank, so the serial field reads nothing.
        assertEquals("serial: (nothing)", ((TextView) fields.getChildAt(0)).getText().toString());

        row.findViewById(R.id.btnFormatDelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // Only the built-in row is left, and the file can no longer be loaded.
        assertEquals(1, list.getCount());
        assertNull(LabelStore.load(app, "parts"));
    }

    @Test
    public void theStoreKeepsAFormatAndRefusesBrokenOnes() throws Exception {
        LabelFormat card = new LabelFormat();
        card.id = "card";
        card.name = "Card";
        card.refW = 800;
        card.refH = 500;
        card.personal = true;
        card.anchor.kind = LabelFormat.ANCHOR_TEXT;
        card.anchor.words.add(new LabelFormat.AnchorWord("acme", 10, 20, 90, 40));
        card.fields.add(new LabelFormat.Field("code", "barcode", .1f, .2f, .3f, .4f, false));
        card.fields.add(new LabelFormat.Field("lot", "text", .5f, .6f, .7f, .8f, true));
        // A null photo is allowed; save still reports success.
        assertTrue(LabelStore.save(app, card, null));
        // The query is padded with spaces and matches the format that has id "card".
        LabelFormat back = LabelStore.findByNameOrId(app, " card ");
        assertEquals(800, back.refW);
        assertTrue(back.personal && back.isTextAnchored());
        // The word box spans x 10 to 90, so its stored centre cx is (10 + 90) / 2 = 50.
        assertEquals(50f, back.anchor.words.get(0).cx, 0f);
        assertEquals("acme", back.anchor.words.get(0).text);
        assertTrue(back.fields.get(0).isBarcode());
        // The Field constructor's third number comes back as r.
        assertEquals(.7f, back.fields.get(1).r, 0f);
        assertTrue(back.fields.get(1).removeSpaces);

        // A file may not make itself a built-in; a barcode anchor needs its corners.
        File dir = new File(app.getFilesDir(), "formats");
        // A minimal body, 8 × 5 with no fields, shared by both hand-written files so only the
        // anchor differs.
        String fields = "\"refW\":8,\"refH\":5,\"fields\":[]";
        write(new File(dir, "m.json"), "{\"id\":\"m\"," + fields + ",\"anchor\":{\"kind\":\"mrz\",\"corners\":[0,0,1,0,1,1,0,1]}}");
        write(new File(dir, "b.json"), "{\"id\":\"b\"," + fields + ",\"anchor\":{\"kind\":\"barcode\"}}");
        // The file still loads, but kind "mrz" does not make it built-in.
        assertFalse(LabelStore.load(app, "m").isBuiltin());
        assertNull(LabelStore.load(app, "b"));
    }

    private static void write(File file, String text) throws Exception {
        // Try-with-resources closes the stream even if the write fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
