/*
 * Shows the launcher, where each mode button starts ScanActivity for a result, and keeps the
 * session's scans in two parallel lists, values and formats, one entry per row. onActivityResult
 * appends to both lists at the same index, ResultAdapter reads row i from both, and Copy, Share
 * and Clear work on values. Label mode first goes through a format picker built from LabelStore.
 * Whether the "more modes" group is open is stored in Prefs, so it opens the same way on the next
 * launch.
 */
package com.lannelix.rapscan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The launcher: one button per scan mode (the less used ones in a "more modes" group), settings,
 *  label formats, and the list of what this session scanned, which can be copied, shared or
 *  cleared. Every mode starts ScanActivity for a result. */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code for ScanActivity, so onActivityResult can skip results from any other launch.
     */
    private static final int REQ_SCAN = 1;

    /** The mode buttons and, at the same index, the mode each one starts. */
    private static final int[] MODE_BUTTONS = {R.id.btnSingle, R.id.btnAuto, R.id.btnMulti,
            R.id.btnPick, R.id.btnTrack, R.id.btnSheet, R.id.btnLabel, R.id.btnId, R.id.btnPlate,
            R.id.btnReceipt, R.id.btnInvoice, R.id.btnCard};
    /**
     * Paired by index with MODE_BUTTONS: the loop in onCreate reads MODES[i] for each button i, so
     * both arrays must keep the same length and order.
     */
    private static final String[] MODES = {"single", "auto", "multi", "pick", "track", "sheet",
            "label", "id", "plate", "receipt", "invoice", "card"};

    // The session's results in the order they came back, one row each; the adapter reads these.
    private final ArrayList<String> values = new ArrayList<>();
    /**
     * The format of each row, at the same index as in values; getView reads formats.get(pos) for
     * every row, so the two lists must always grow and clear together.
     */
    private final ArrayList<String> formats = new ArrayList<>();
    private ResultAdapter adapter;
    private TextView hdrMore;
    private View bodyMore;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_main);
        Ui.applyInsets(findViewById(R.id.root));
        ((TextView) findViewById(R.id.tvVersion)).setText("v2.9.7");

        for (int i = 0; i < MODE_BUTTONS.length; i++) {
            // A final copy of this button's mode for the listener to capture.
            final String mode = MODES[i];
            findViewById(MODE_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // Label mode needs a format, so it opens the picker instead of starting
                    // straight away.
                    if (mode.equals("label")) pickLabelFormat();
                    else startMode(mode, null);
                }
            });
        }

        hdrMore = findViewById(R.id.hdrAdvanced);
        bodyMore = findViewById(R.id.bodyAdvanced);
        // The group's open state is restored before the header listener is set.
        showMore(Prefs.getBool(this, Prefs.MORE_MODES));
        hdrMore.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The new state is the opposite of what is shown now, and it is saved so the next
                // launch matches.
                boolean open = bodyMore.getVisibility() != View.VISIBLE;
                showMore(open);
                Prefs.setBool(MainActivity.this, Prefs.MORE_MODES, open);
            }
        });

        findViewById(R.id.btnSettings).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            }
        });
        findViewById(R.id.btnLabelFormats).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LabelFormatsActivity.class));
            }
        });

        ListView list = findViewById(R.id.listView);
        // tvEmpty (session_empty) replaces the list while nothing was scanned.
        list.setEmptyView(findViewById(R.id.tvEmpty));
        adapter = new ResultAdapter();
        list.setAdapter(adapter);
        findViewById(R.id.btnCopy).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With nothing scanned, no copy is made and no toast is shown.
                if (values.isEmpty()) return;
                Output.copyToClipboard(MainActivity.this, values);
                Toast.makeText(MainActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (values.isEmpty()) return;
                Intent s = new Intent(Intent.ACTION_SEND);
                s.setType("text/plain");
                // One row per line; a label row keeps its own field lines inside this text.
                s.putExtra(Intent.EXTRA_TEXT, TextUtils.join("\n", values));
                startActivity(Intent.createChooser(s, getString(R.string.share)));
            }
        });
        findViewById(R.id.btnClear).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Both lists are cleared at once to keep their indexes aligned.
                values.clear();
                formats.clear();
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void showMore(boolean open) {
        bodyMore.setVisibility(open ? View.VISIBLE : View.GONE);
        hdrMore.setText(open ? R.string.more_modes_open : R.string.more_modes_closed);
    }

    /** Label mode asks which format to read; with only the built-in one it goes straight on. */
    private void pickLabelFormat() {
        final List<LabelFormat> all = LabelStore.list(this);
        // With a single format there is nothing to choose, so the dialog is skipped.
        if (all.size() == 1) { startMode("label", all.get(0).id); return; }
        String[] names = new String[all.size()];
        for (int i = 0; i < names.length; i++) names[i] = all.get(i).name;
        new AlertDialog.Builder(this)
                .setTitle(R.string.lf_pick_title)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The tapped index in names is the same index in all, because names was
                        // filled from all in order.
                        startMode("label", all.get(w).id);
                    }
                })
                .show();
    }

    private void startMode(String mode, String format) {
        Intent i = new Intent(this, ScanActivity.class);
        i.putExtra("mode", mode);
        // ScanConfig reads review from the intent only, so the setting is passed on here.
        i.putExtra("review", Prefs.getBool(this, Prefs.REVIEW));
        // Only label mode passes a format.
        if (format != null) i.putExtra("format", format);
        startActivityForResult(i, REQ_SCAN);
    }

    @Override protected void onActivityResult(int request, int code, Intent data) {
        super.onActivityResult(request, code, data);
        // A cancelled scan, another request or a reply with no data leaves the list unchanged.
        if (request != REQ_SCAN || code != RESULT_OK || data == null) return;
        ArrayList<String> barcodes = data.getStringArrayListExtra("barcodes");
        if (barcodes != null) {
            // Output.buildResult: the values with their formats at the same index.
            values.addAll(barcodes);
            // The formats go in at the same indexes as the barcodes just added.
            formats.addAll(data.getStringArrayListExtra("formats"));
        } else if (data.hasExtra("fields")) {
            // Output.buildLabelResult: the document is one row, its fields as lines.
            values.add(fieldLines(data.getStringExtra("fields")));
            // A label document is one row, so it adds one format.
            formats.add(data.getStringExtra("format"));
        }
        adapter.notifyDataSetChanged();
    }

    /** {"name":"value",...} as "name: value" lines, empty fields left out; other text as it is. */
    private static String fieldLines(String json) {
        StringBuilder sb = new StringBuilder();
        try {
            // For example, {"store":"Shop","total":""} gives the single line "store: Shop".
            JSONObject o = new JSONObject(json);
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String name = it.next(), value = o.optString(name);
                // Fields with an empty value are left out.
                if (value.isEmpty()) continue;
                // The newline goes between lines only, so the text has no trailing newline.
                if (sb.length() > 0) sb.append('\n');
                sb.append(name).append(": ").append(value);
            }
        } catch (JSONException e) {
            return json;
        }
        return sb.toString();
    }

    private final class ResultAdapter extends BaseAdapter {
        @Override public int getCount() { return values.size(); }
        @Override public Object getItem(int i) { return values.get(i); }
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int pos, View row, ViewGroup parent) {
            // A recycled row is reused; a new row is inflated only when there is none.
            if (row == null)
                row = LayoutInflater.from(MainActivity.this)
                        .inflate(R.layout.row_result, parent, false);
            ((TextView) row.findViewById(R.id.tvRowValue)).setText(values.get(pos));
            ((TextView) row.findViewById(R.id.tvRowFormat)).setText(formats.get(pos));
            // Bound as ScanActivity binds its review card, in this screen's light colours.
            Gs1View.bind((TextView) row.findViewById(R.id.tvRowGs1), MainActivity.this,
                    values.get(pos), formats.get(pos), ContextCompat.getColor(MainActivity.this,
                    R.color.muted), ContextCompat.getColor(MainActivity.this, R.color.text));
            return row;
        }
    }
}
