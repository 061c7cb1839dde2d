/*
 * Builds the settings screen and ties each control to a preference key: spinners, switches and
 * text fields save on every change, and the output and barcode-format checkboxes are stored as
 * comma-separated lists. The controls sit in four collapsible section cards, and each card's open
 * or closed state is saved under its own key. A search box filters the rows of all cards, opens
 * matching cards and puts match counts in their headings. Clearing the search calls
 * restoreSections, which undoes all of that and reapplies the saved open states. onResume
 * refreshes the keyboard-wedge status line each time the screen comes back into view.
 */
package com.lannelix.rapscan;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends AppCompatActivity {

    /**
     * The order must match the three id arrays in setupSections, since the index links them. Each
     * key is also the suffix of its saved open-state key, e.g. "settings_open_output".
     */
    private static final String[] SECTION_KEYS = {
            "scanning", "output", "documents", "advanced"};
    private static final String OPEN_KEY_PREFIX = "settings_open_";
    /**
     * Four parallel arrays, one slot per SECTION_KEYS entry, filled in setupSections.
     */
    private final View[] sectionCards = new View[4];
    private final TextView[] sectionHeads = new TextView[4];
    private final LinearLayout[] sectionBodies = new LinearLayout[4];
    /**
     * Plain heading text captured before any search, so headings can carry a match count during a
     * search and get their original text back afterwards.
     */
    private final String[] sectionTitles = new String[4];
    private TextView tvNoMatch;
    /**
     * The last applied search, trimmed and lowercased. Empty means no search is active, and only
     * then do header clicks save the open state.
     */
    private String query = "";

    /**
     * One box per name from Decoder.allNames(), in that order. Each box's tag holds the name that
     * saveFormats writes.
     */
    private final ArrayList<CheckBox> formatBoxes = new ArrayList<>();
    private CheckBox cbResult, cbBroadcast, cbWedge, cbClipboard;
    private TextView tvWedgeStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_settings);
        Ui.applyInsets(findViewById(R.id.root));
        ((TextView) findViewById(R.id.tvVersion))
                .setText("v2.9.7");

        // Läge
        setupSpinner((TextView) findViewById(R.id.spMode),
                new String[]{getString(R.string.mode_sheet), getString(R.string.mode_track),
                        getString(R.string.mode_single), getString(R.string.mode_auto),
                        getString(R.string.mode_multi), getString(R.string.mode_pick)},
                new String[]{"sheet", "track", "single", "auto", "multi", "pick"}, "mode");

        RadioGroup single = findViewById(R.id.rgSingleSelect);
        // Any stored value other than "select", including an empty one, shows the auto option.
        single.check("select".equals(Prefs.get(this, "single_select"))
                ? R.id.rbSingleSelect : R.id.rbSingleAuto);
        single.setOnCheckedChangeListener((group, id) -> Prefs.set(this, "single_select",
                id == R.id.rbSingleSelect ? "select" : "auto"));

        // Utdata
        cbResult = findViewById(R.id.cbOutResult);
        cbBroadcast = findViewById(R.id.cbOutBroadcast);
        cbWedge = findViewById(R.id.cbOutWedge);
        cbClipboard = findViewById(R.id.cbOutClipboard);
        // The value is wrapped in commas so that the contains checks below match whole entries
        // only. For example, "Result, Wedge" becomes ",result,wedge,", which checks result and
        // wedge but not broadcast or clipboard.
        String outRaw = "," + Prefs.get(this, "output").toLowerCase(Locale.ROOT).replace(" ", "") + ",";
        cbResult.setChecked(outRaw.contains(",result,"));
        cbBroadcast.setChecked(outRaw.contains(",broadcast,"));
        cbWedge.setChecked(outRaw.contains(",wedge,"));
        cbClipboard.setChecked(outRaw.contains(",clipboard,"));
        // Every box uses this one listener. Each change rewrites the whole list from all four
        // boxes. The listeners are attached only after setChecked, so loading the screen does not
        // save anything.
        CompoundButton.OnCheckedChangeListener outCheck = (b, c) -> saveOutputs();
        cbResult.setOnCheckedChangeListener(outCheck);
        cbBroadcast.setOnCheckedChangeListener(outCheck);
        cbWedge.setOnCheckedChangeListener(outCheck);
        cbClipboard.setOnCheckedChangeListener(outCheck);

        // Broadcast
        bindText((EditText) findViewById(R.id.etBcAction), "broadcast_action");
        bindText((EditText) findViewById(R.id.etBcPackage), "broadcast_package");
        setupSpinner((TextView) findViewById(R.id.spBcTiming),
                new String[]{getString(R.string.timing_close), getString(R.string.timing_live)},
                new String[]{"on_close", "live"}, "broadcast_timing");

        // Wedge
        setupSpinner((TextView) findViewById(R.id.spSuffix),
                new String[]{getString(R.string.suffix_enter), getString(R.string.suffix_tab),
                        getString(R.string.suffix_none)},
                new String[]{"enter", "tab", "none"}, "suffix");
        tvWedgeStatus = findViewById(R.id.tvWedgeStatus);
        // Opens the system accessibility settings. When the user returns, onResume reads the wedge
        // state again.
        findViewById(R.id.btnWedge).setOnClickListener(v ->
                startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")));
        bindSwitch((SwitchCompat) findViewById(R.id.swBubble), "bubble");

        // Streckkodsformat: kryssruta per format. Tagg = kanoniskt namn,
        // lagras som kommaseparerad lista under prefs-nyckeln "formats".
        LinearLayout formatsBox = findViewById(R.id.formatsContainer);
        // Same comma wrapping as the output list, but uppercased, so a stored "ean13, qr" matches
        // names given in uppercase.
        String enabled = "," + Prefs.get(this, "formats").toUpperCase(Locale.ROOT)
                .replace(" ", "") + ",";
        for (String name : Decoder.allNames()) {
            AppCompatCheckBox cb = new AppCompatCheckBox(this);
            cb.setText(Decoder.label(name));
            cb.setTag(name);
            cb.setTextColor(ContextCompat.getColor(this, R.color.text));
            cb.setChecked(enabled.contains("," + name + ","));
            formatsBox.addView(cb);
            formatBoxes.add(cb);
        }
        // Listeners are added only after every box exists and has its initial state. This keeps
        // loading from triggering saves, and it means saveFormats always sees the full list.
        for (CheckBox cb : formatBoxes) {
            cb.setOnCheckedChangeListener((b, c) -> saveFormats());
        }

        // Deduplicering
        setupSpinner((TextView) findViewById(R.id.spDedupe),
                new String[]{getString(R.string.dedupe_off), getString(R.string.dedupe_1s),
                        getString(R.string.dedupe_2s), getString(R.string.dedupe_5s),
                        getString(R.string.dedupe_never)},
                new String[]{"0", "1000", "2000", "5000", "-1"}, "dedupe_ms");

        // Beteende vid dubblett
        setupSpinner((TextView) findViewById(R.id.spDupMode),
                new String[]{getString(R.string.dup_ignore), getString(R.string.dup_count),
                        getString(R.string.dup_ask)},
                new String[]{"ignore", "count", "ask"}, "dup_mode");

        // Kamera / avkodning
        List<Cameras.Info> cams = Cameras.list(this);
        // One extra slot at index 0 for the automatic choice, whose stored value is empty.
        String[] camLabels = new String[cams.size() + 1];
        String[] camValues = new String[cams.size() + 1];
        camLabels[0] = getString(R.string.camera_auto);
        camValues[0] = "";
        for (int i = 0; i < cams.size(); i++) {
            camLabels[i + 1] = cams.get(i).label;
            camValues[i + 1] = cams.get(i).choice;
        }
        setupSpinner((TextView) findViewById(R.id.spCamera), camLabels, camValues, "camera");
        setupSpinner((TextView) findViewById(R.id.spResolution),
                new String[]{getString(R.string.res_auto), getString(R.string.res_720),
                        getString(R.string.res_1080), getString(R.string.res_1440)},
                new String[]{"", "720", "1080", "1440"}, "resolution");
        setupSpinner((TextView) findViewById(R.id.spSheetInterval),
                new String[]{getString(R.string.sheet_manual), getString(R.string.sheet_s2),
                        getString(R.string.sheet_s3), getString(R.string.sheet_s5),
                        getString(R.string.sheet_s10)},
                new String[]{"0", "2", "3", "5", "10"}, "sheet_interval");
        setupSpinner((TextView) findViewById(R.id.spEngine),
                new String[]{getString(R.string.engine_hybrid), getString(R.string.engine_own),
                        getString(R.string.engine_mlkit)},
                new String[]{"hybrid", "own", "mlkit"}, "engine");

        // Osparat värde: på om arkintervallet är större än 0
        SwitchCompat swSheetAuto = findViewById(R.id.swSheetAuto);
        // The value derived from the sheet interval is passed as the fallback for sheet_auto, with
        // the interval itself defaulting to 3. An interval of "0" therefore gives a fallback of
        // off, and "5" gives on.
        swSheetAuto.setChecked(Prefs.parseBool(Prefs.get(this, "sheet_auto"),
                Prefs.parseInt(Prefs.get(this, "sheet_interval"), 3) > 0));
        swSheetAuto.setOnCheckedChangeListener((b, c) -> Prefs.setBool(this, "sheet_auto", c));
        bindSwitch((SwitchCompat) findViewById(R.id.swBeep), "beep");
        bindSwitch((SwitchCompat) findViewById(R.id.swVibrate), "vibrate");
        bindSwitch((SwitchCompat) findViewById(R.id.swAimOnly), "aim_only");
        bindSwitch((SwitchCompat) findViewById(R.id.swConfirm), "confirm");
        bindSwitch((SwitchCompat) findViewById(R.id.swShowUnread), "show_unread");
        bindSwitch((SwitchCompat) findViewById(R.id.swAutoZoom), "auto_zoom");
        bindSwitch((SwitchCompat) findViewById(R.id.swRescue1d), "rescue_1d");
        bindSwitch((SwitchCompat) findViewById(R.id.swHiRes), "hires_scan");
        bindSwitch((SwitchCompat) findViewById(R.id.swEanFirst), "ean_first");
        bindSwitch((SwitchCompat) findViewById(R.id.swSaveFrames), "save_test_frames");
        bindSwitch((SwitchCompat) findViewById(R.id.swFastEan), "fast_ean");
        setupSpinner((TextView) findViewById(R.id.spFastZoom),
                new String[]{getString(R.string.fast_zoom_1), getString(R.string.fast_zoom_125),
                        getString(R.string.fast_zoom_15), getString(R.string.fast_zoom_auto)},
                new String[]{"1", "1.25", "1.5", ""}, "fast_zoom");
        bindSwitch((SwitchCompat) findViewById(R.id.swCamera2), "camera2_hires");

        // Spårning
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackAutostart),
                "track_autostart");
        bindSwitch((SwitchCompat) findViewById(R.id.swReview), "review");
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackFast), "track_fast");
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackSkipKnown), "track_skip_known");
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackGyro), "track_gyro");
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackPredict), "track_predict");
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackHideLost), "track_hide_lost");
        bindSwitch((SwitchCompat) findViewById(R.id.swTrackDebug), "track_debug");

        // Dokument
        bindSwitch((SwitchCompat) findViewById(R.id.swPhoto), "photo");
        bindSwitch((SwitchCompat) findViewById(R.id.swReceiptSave),
                "receipt_save_photo");
        bindSwitch((SwitchCompat) findViewById(R.id.swCardSave),
                "card_save_photo");
        bindSwitch((SwitchCompat) findViewById(R.id.swInvoicePdf),
                "invoice_save_pdf");
        bindSwitch((SwitchCompat) findViewById(R.id.swLearn), "learn");
        bindSwitch((SwitchCompat) findViewById(R.id.swStraighten), "straighten");
        bindSwitch((SwitchCompat) findViewById(R.id.swLiveHints), "live_hints");
        bindSwitch((SwitchCompat) findViewById(R.id.swShowGs1), "show_gs1");
        findViewById(R.id.btnLearned).setOnClickListener(v ->
                startActivity(new Intent(this, LearnedReceiptsActivity.class)));
        // Samma lista, fakturaläget
        findViewById(R.id.btnLearnedInvoices).setOnClickListener(v -> {
            Intent i = new Intent(this, LearnedReceiptsActivity.class);
            i.putExtra("kind", "invoice");
            startActivity(i);
        });

        // Registreringsskyltar
        setupSpinner((TextView) findViewById(R.id.spPlateCountry),
                new String[]{getString(R.string.plate_c_se), getString(R.string.plate_c_eu),
                        getString(R.string.plate_c_no), getString(R.string.plate_c_dk),
                        getString(R.string.plate_c_fi), getString(R.string.plate_c_de),
                        getString(R.string.plate_c_nl), getString(R.string.plate_c_gb),
                        getString(R.string.plate_c_pl), getString(R.string.plate_c_fr),
                        getString(R.string.plate_c_it), getString(R.string.plate_c_es)},
                new String[]{"SE", "EU", "NO", "DK", "FI", "DE", "NL", "GB", "PL", "FR", "IT", "ES"},
                "plate_country");
        bindSwitch((SwitchCompat) findViewById(R.id.swPlatePersonal), "plate_personal");

        // setupSearch has to run first, because restoreSections (called from setupSections) uses
        // tvNoMatch, which setupSearch looks up.
        setupSearch();
        setupSections();
    }

    private void setupSections() {
        // The three id arrays are indexed in the same order as SECTION_KEYS.
        final int[] cardIds = {R.id.secScanning, R.id.secOutput,
                R.id.secDocuments, R.id.secAdvanced};
        final int[] headIds = {R.id.hdrScanning, R.id.hdrOutput,
                R.id.hdrDocuments, R.id.hdrAdvanced};
        final int[] bodyIds = {R.id.bodyScanning, R.id.bodyOutput,
                R.id.bodyDocuments, R.id.bodyAdvanced};
        for (int i = 0; i < SECTION_KEYS.length; i++) {
            sectionCards[i] = findViewById(cardIds[i]);
            sectionHeads[i] = findViewById(headIds[i]);
            sectionBodies[i] = findViewById(bodyIds[i]);
            // Read before any search can change the heading.
            sectionTitles[i] = sectionHeads[i].getText().toString();
            final int idx = i;
            sectionHeads[i].setOnClickListener(v -> {
                // The click toggles the card: a card whose body is not visible opens, and an open
                // one closes.
                boolean open = sectionBodies[idx].getVisibility() != View.VISIBLE;
                setSectionOpen(idx, open);
                // Öppet/stängt sparas per sektion, men inte under sökning
                if (query.length() == 0) {
                    Prefs.set(this, OPEN_KEY_PREFIX + SECTION_KEYS[idx], open ? "1" : "0");
                }
            });
        }
        // Applies each card's saved open state and hides the no-match text.
        restoreSections();
    }

    // Tomt = standard: bara första sektionen öppen
    private boolean savedOpen(int idx) {
        // Null or empty means nothing has been saved yet, so only section 0 starts open. Any value
        // other than "1" counts as closed.
        String v = Prefs.get(this, OPEN_KEY_PREFIX + SECTION_KEYS[idx]);
        if (v == null || v.length() == 0) return idx == 0;
        return "1".equals(v);
    }

    private void restoreSections() {
        for (int i = 0; i < SECTION_KEYS.length; i++) {
            // Undoes everything applySearch changes: hidden cards, headings with counts and hidden
            // rows.
            sectionCards[i].setVisibility(View.VISIBLE);
            sectionHeads[i].setText(sectionTitles[i]);
            showAllRows(sectionBodies[i]);
            setSectionOpen(i, savedOpen(i));
        }
        tvNoMatch.setVisibility(View.GONE);
    }

    private void setSectionOpen(int i, boolean open) {
        sectionBodies[i].setVisibility(open ? View.VISIBLE : View.GONE);
        // The end chevron shows the state: down for open, right for closed.
        sectionHeads[i].setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, open ? R.drawable.set_chevron_down : R.drawable.set_chevron_right, 0);
    }

    private static void showAllRows(LinearLayout body) {
        for (int j = 0; j < body.getChildCount(); j++) {
            body.getChildAt(j).setVisibility(View.VISIBLE);
        }
    }

    private void setupSearch() {
        tvNoMatch = findViewById(R.id.tvNoMatch);
        EditText et = findViewById(R.id.etSearch);
        View clear = findViewById(R.id.btnSearchClear);
        // Clearing the field fires afterTextChanged, which sees an empty query and restores the
        // sections.
        clear.setOnClickListener(v -> et.setText(""));
        et.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable e) {
                // The query is normalised, so a change only in case or surrounding spaces returns
                // early below and does not redo the filter.
                String q = e.toString().trim().toLowerCase(Locale.ROOT);
                // This uses the raw length, so text made only of spaces still shows the clear
                // button even though the query is empty.
                clear.setVisibility(e.length() > 0 ? View.VISIBLE : View.GONE);
                if (q.equals(query)) return;
                query = q;
                if (q.length() == 0) restoreSections();
                else applySearch(q);
            }
        });
    }

    /** Visa rader vars text innehåller frågan. En underrubrik (tagg "sub")
     *  syns om den själv eller någon rad under den träffar; träffar den
     *  själv visas och räknas alla rader under den. Sektioner utan
     *  träffade rader döljs. */
    private void applySearch(String q) {
        // Total matches across all sections; zero shows the no-match text.
        int total = 0;
        for (int i = 0; i < SECTION_KEYS.length; i++) {
            LinearLayout body = sectionBodies[i];
            int n = body.getChildCount();
            // Visibility decided for each child row, applied only after the whole section has been
            // scanned.
            boolean[] vis = new boolean[n];
            int headRow = -1;
            boolean headHit = false, rowHit = false;
            int match = 0;
            // The loop runs one step past the last child with v set to null. That extra step
            // closes the last sub-heading group the same way a following sub-heading would.
            for (int j = 0; j <= n; j++) {
                View v = j < n ? body.getChildAt(j) : null;
                boolean isSub = v != null && "sub".equals(v.getTag());
                // A normal row is shown only when its own text contains the query. Rows before the
                // first sub-heading belong to no group and rely on this alone.
                if (v != null && !isSub) {
                    vis[j] = textOf(v).contains(q);
                    if (vis[j]) {
                        match++;
                        rowHit = true;
                    }
                } else {
                    // Reached at a sub-heading or at the end: this closes the open group, if there
                    // is one.
                    if (headRow >= 0) {
                        // The heading shows if it or any row under it matched. The heading itself
                        // never adds to the count.
                        vis[headRow] = headHit || rowHit;
                        if (headHit) {
                            // A matching heading shows its whole group, and rows not already
                            // counted are added now. For example, a heading with three rows where
                            // one row matched: with a heading hit the count goes from 1 to 3.
                            for (int k = headRow + 1; k < j; k++) {
                                if (!vis[k]) {
                                    vis[k] = true;
                                    match++;
                                }
                            }
                        }
                    }
                    if (v == null) break;
                    headHit = textOf(v).contains(q);
                    // This sub-heading starts a new group, with no row hits yet.
                    headRow = j;
                    rowHit = false;
                }
            }
            for (int j = 0; j < n; j++) body.getChildAt(j).setVisibility(
                    vis[j] ? View.VISIBLE : View.GONE);
            // A section with no matches is hidden and closed; one with matches is shown open.
            // These states are not saved while searching.
            sectionCards[i].setVisibility(match > 0 ? View.VISIBLE : View.GONE);
            setSectionOpen(i, match > 0);
            // The heading shows the match count through the format string; restoreSections puts
            // the plain title back.
            sectionHeads[i].setText(match > 0
                    ? getString(R.string.set_match_count, sectionTitles[i], match)
                    : sectionTitles[i]);
            total += match;
        }
        tvNoMatch.setVisibility(total == 0 ? View.VISIBLE : View.GONE);
    }

    private static String textOf(View v) {
        StringBuilder sb = new StringBuilder();
        collectText(v, sb);
        return sb.toString().toLowerCase(Locale.ROOT);
    }

    private static void collectText(View v, StringBuilder sb) {
        // Typed field contents are skipped, so a saved value such as a broadcast action does not
        // match the search.
        if (v instanceof EditText) return; // textfältens innehåll räknas inte
        // Checkboxes and switches are TextView subclasses, so their labels are collected here too.
        // Each text ends with a newline, so a query cannot match across two labels.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null) sb.append(t).append('\n');
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collectText(g.getChildAt(i), sb);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the status is current after returning from the
        // accessibility settings.
        tvWedgeStatus.setText(WedgeService.isEnabled()
                ? R.string.wedge_status_on : R.string.wedge_status_off);
    }

    private void saveOutputs() {
        StringBuilder sb = new StringBuilder();
        appendCsv(sb, cbResult.isChecked(), "result");
        appendCsv(sb, cbBroadcast.isChecked(), "broadcast");
        appendCsv(sb, cbWedge.isChecked(), "wedge");
        appendCsv(sb, cbClipboard.isChecked(), "clipboard");
        // If no box is checked, an empty string is stored.
        Prefs.set(this, "output", sb.toString());
    }

    private void saveFormats() {
        StringBuilder sb = new StringBuilder();
        for (CheckBox cb : formatBoxes) {
            appendCsv(sb, cb.isChecked(), String.valueOf(cb.getTag()));
        }
        Prefs.set(this, "formats", sb.toString());
    }

    /**
     * Adds only checked values, with commas between them and none at the start. For example,
     * result and clipboard checked give "result,clipboard".
     */
    private static void appendCsv(StringBuilder sb, boolean on, String value) {
        if (!on) return;
        if (sb.length() > 0) sb.append(',');
        sb.append(value);
    }

    private void setupSpinner(TextView view, String[] labels, final String[] values, final String key) {
        String current = Prefs.get(this, key);
        int selected = 0;
        // The last matching index wins. If nothing matches, selected stays 0, the first choice.
        for (int i = 0; i < values.length; i++) if (values[i].equals(current)) selected = i;
        // Sparat värde saknas bland valen: skriv tillbaka det val som visas
        if (values.length > 0 && !values[selected].equals(current)) {
            Prefs.set(this, key, values[selected]);
        }
        // Each pick saves the value at the same index as the chosen label, so labels and values
        // must stay the same length and order.
        Dropdown.bind(view, labels, selected, pos -> Prefs.set(this, key, values[pos]));
    }

    private void bindText(EditText view, final String key) {
        view.setText(Prefs.get(this, key));
        view.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(Editable e) {
                // The saved value is trimmed, but the field itself keeps any spaces the user
                // typed.
                Prefs.set(SettingsActivity.this, key, e.toString().trim());
            }
        });
    }

    private void bindSwitch(SwitchCompat view, final String key) {
        // The listener is attached after the initial state is set, so loading does not write the
        // value back.
        view.setChecked(Prefs.getBool(this, key));
        view.setOnCheckedChangeListener((b, c) -> {
            Prefs.setBool(this, key, c);
            // The bubble switch also calls WedgeService.refreshBubble after saving.
            if ("bubble".equals(key)) WedgeService.refreshBubble();
        });
    }
}
