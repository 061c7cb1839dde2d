/*
 * Checks the Settings screens that list learned memory: one test for receipts, one for invoices.
 * Each test first writes a memory through LearnStore, then clicks a Settings button. It starts the
 * LearnedReceiptsActivity that the button asked for and waits until the loading text is gone
 * before reading the screen. The receipt test derives a rule for the total from OCR lines, teaches
 * it for one store and checks that the screen shows the store and the rule. It then forgets the
 * store through the confirmation dialog and waits until the saved memory is empty.
 */
package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/** Settings' buttons open the learned memory, read from learn/receipts.json or learn/invoices.json. */
@RunWith(RobolectricTestRunner.class)
public class LearnedReceiptsActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Clicks the Settings button and starts the list it opens, once its memory has loaded. */
    private static Activity open(int button) throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(button).performClick();
        // The list is built from the intent Settings started, so the button's extras decide which
        // memory it shows.
        Activity list = Robolectric.buildActivity(LearnedReceiptsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // The memory loads asynchronously; the screen is only read once the loading text has left
        // it.
        TestCamera.idleUntil(() -> !texts(list.getWindow().getDecorView())
                .contains(list.getString(R.string.learned_loading)));
        return list;
    }

    /** Every text on the screen, one per line. */
    private static String texts(View v) {
        // A TextView ends the walk down that branch; other views add their children's texts
        // depth-first, one per line.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    private static View withText(View v, String text) {
        // contentEquals compares the characters, so a styled or non-String CharSequence still
        // matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void showsALearnedStoreAndForgetsIt() throws Exception {
        // The total picked on a receipt, learned as the receipt screen learns it.
        List<OcrLine> lines = Arrays.asList(new OcrLine("SOLROSEN CAFE AB", 40, 20, 600, 60),
                new OcrLine("Totalt", 40, 200, 200, 230), new OcrLine("120,00", 600, 200, 700, 230));
        // The picked box (600, 200)–(700, 230) is exactly the box of the amount line, beside the
        // caption line on the same row.
        ReceiptMemory.Rule rule = ReceiptLearn.derive("total", lines, 600, 200, 700, 230, "2026-05-16");
        LinkedHashMap<String, ReceiptMemory.Rule> rules = new LinkedHashMap<>();
        ReceiptLearn.putRule(rules, "total", rule);
        ReceiptMemory mem = new ReceiptMemory();
        // The store name is the third argument; the first two are left empty here.
        mem.teach("", "", "SOLROSEN CAFE AB", rules, System.currentTimeMillis());
        assertTrue(new LearnStore(ctx).save(mem.toJson()));

        Activity list = open(R.id.btnLearned);
        View screen = list.getWindow().getDecorView();
        String shown = texts(screen);
        // The whole screen text is the failure message, so a miss shows what was on screen.
        assertTrue(shown, shown.contains("SOLROSEN CAFE AB\n")
                && shown.contains(ReceiptLearn.describe(rule, list.getString(R.string.learned_f_total))));

        withText(screen, list.getString(R.string.learned_forget)).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The screen updates as soon as the looper is idle.
        assertTrue(texts(screen).contains(list.getString(R.string.learned_empty)));
        // The store file may be rewritten later than the screen, so the test waits for the empty
        // load before asserting it.
        TestCamera.idleUntil(() -> new LearnStore(ctx).load().isEmpty());
        assertTrue(new LearnStore(ctx).load().isEmpty());
    }

    @Test
    public void invoiceButtonShowsTheInvoiceMemory() throws Exception {
        ReceiptMemory mem = new ReceiptMemory();
        // This time the second argument is filled and no rules are given.
        mem.teach("", "556036-0793", "Kontorsbolaget AB", null, System.currentTimeMillis());
        // The invoice memory lives in its own file, apart from the receipt memory.
        assertTrue(new LearnStore(ctx, "invoices.json").save(mem.toJson()));

        String shown = texts(open(R.id.btnLearnedInvoices).getWindow().getDecorView());
        // The number is expected on screen without its hyphen.
        assertTrue(shown, shown.contains("Kontorsbolaget AB\n") && shown.contains("5560360793"));
    }
}
