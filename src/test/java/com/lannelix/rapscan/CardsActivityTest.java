/*
 * Seeds CardStore with one card, opens CardsActivity and drives its list: sharing the CSV, editing
 * the card through its dialog, and deleting it after a confirmation. The shared file's URI is read
 * again after the edit, and the test expects it to show the edited card, not the data as it was at
 * share time. Each step waits through TestCamera.idleUntil for the screen or the store to catch up
 * before asserting. The second test writes a cut-off cards.json and checks that CardStore.add
 * leaves it as it was.
 */
package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;

/** The saved cards list: its CSV shared, a card edited, a card deleted; an unreadable file kept. */
@RunWith(RobolectricTestRunner.class)
public class CardsActivityTest {

    /** Taps the list's first row and returns the card dialog. */
    private static AlertDialog tapFirstRow(CardsActivity a) {
        // The child-index path to the ListView follows the views CardsActivity builds inside
        // tableHost; any change to that layout breaks this helper.
        ViewGroup table = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tableHost)).getChildAt(0);
        ((ListView) ((ViewGroup) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).getChildAt(2)).performItemClick(null, 0, 0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void cardListSharesEditsAndDeletes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LinkedHashMap<String, String> card = CardCsv.blankRow();
        card.put("full_name", "Anna Lindqvist");
        card.put("company", "Nordljus AB");
        card.put("mobile", "+46 70 123 45 67");
        CardStore.add(app, card);
        CardsActivity a = Robolectric.buildActivity(CardsActivity.class).setup().get();
        TextView count = a.findViewById(R.id.tvSub);
        TestCamera.idleUntil(() -> count.getText().toString().contains("1"));
        assertEquals(View.GONE, a.findViewById(R.id.tvEmpty).getVisibility());

        a.findViewById(R.id.btnShareFile).performClick();
        // The share goes through a chooser: the started Intent wraps the send Intent in
        // EXTRA_INTENT, and that inner Intent carries the file URI in EXTRA_STREAM.
        TestCamera.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The CSV starts with a UTF-8 byte order mark, quotes every cell, separates cells with
        // semicolons and puts saved_at in the first column.
        assertTrue(read(file).startsWith("\ufeff\"saved_at\";\"full_name\";"));
        // The mobile number is written with a leading tab inside its quotes, and an empty cell
        // lies between company and mobile.
        assertTrue(read(file).contains("\"Nordljus AB\";\"\";\"\t+46 70 123 45 67\";"));

        AlertDialog dialog = tapFirstRow(a);
        // Child 11 of the dialog's field box is the editor whose text ends up as the card's
        // company.
        ViewGroup box = (ViewGroup) ((ViewGroup) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0);
        ((EditText) box.getChildAt(11)).setText("Nordljus Group");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving an edit sets the card's source to edited, so that value shows when the write has
        // landed.
        TestCamera.idleUntil(() -> CardStore.load(app).get(0).get("source").equals("edited"));
        assertEquals("Nordljus Group", CardStore.load(app).get(0).get("company"));
        // The same URI, read again, holds the new company and none of the old one.
        assertTrue(read(file).contains("\"Nordljus Group\"") && !read(file).contains("Nordljus AB"));

        // The card dialog's negative button asks for deletion; idling the looper lets the
        // confirmation dialog appear before its positive button is pressed.
        tapFirstRow(a).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestCamera.idleUntil(() -> a.findViewById(R.id.tvEmpty).getVisibility() == View.VISIBLE);
        assertTrue(CardStore.load(app).isEmpty());
    }

    /** A card file that can't be read is not overwritten by the next card. */
    @Test
    public void unreadableCardFileIsKept() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "cards");
        dir.mkdirs();
        Path file = new File(dir, "cards.json").toPath();
        Files.write(file, "{\"rows\": [".getBytes("UTF-8"));
        // The file ends mid-array, so add answers null, and the next line checks that nothing was
        // written over it.
        assertNull(CardStore.add(app, CardCsv.blankRow()));
        assertEquals("{\"rows\": [", new String(Files.readAllBytes(file), "UTF-8"));
    }
}
