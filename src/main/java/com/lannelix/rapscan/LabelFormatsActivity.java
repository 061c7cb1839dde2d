/*
 * Shows the stored label formats in a list and sends user actions either to the editor or to
 * deletion. The adapter reads the shared formats list, which reload refills in place from
 * LabelStore before notifying the adapter. Because reload runs on each resume, changes made in
 * LabelEditActivity appear when the user returns. Tapping a user format opens the editor with its
 * id, while the new button opens it with no id. Deletion, by long-press or the row's button, goes
 * through a confirm dialog, and MRZ-anchored built-ins only get a toast.
 */
package com.lannelix.rapscan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.List;

/** List of label formats: tap a user format to edit it, long-press or the delete button to
 *  confirm-delete (built-ins are neither edited nor deleted). The new button opens the editor. */
public class LabelFormatsActivity extends AppCompatActivity {

    /**
     * Listener positions index straight into this list, so it must change only through reload,
     * which keeps the adapter in step.
     */
    private final ArrayList<LabelFormat> formats = new ArrayList<>();
    private FormatAdapter adapter;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_label_formats);
        Ui.applyInsets(findViewById(R.id.root));
        ((TextView) findViewById(R.id.tvVersion)).setText("v2.9.7");
        // Only callers that pass the hint extra get the make-a-format prompt; otherwise the
        // layout's own hint text stays.
        if (getIntent().getBooleanExtra("hint", false))
            ((TextView) findViewById(R.id.tvHint)).setText(R.string.lf_hint_make);

        ListView list = findViewById(R.id.listView);
        list.setEmptyView(findViewById(R.id.tvEmpty));
        adapter = new FormatAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
                // Built-ins stop here with a toast, so the editor never receives a built-in id.
                if (formats.get(pos).isBuiltin()) {
                    Toast.makeText(LabelFormatsActivity.this, R.string.lf_builtin_note,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent i = new Intent(LabelFormatsActivity.this, LabelEditActivity.class);
                i.putExtra("format_id", formats.get(pos).id);
                startActivity(i);
            }
        });
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override public boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
                if (!formats.get(pos).isBuiltin()) confirmDelete(formats.get(pos));
                // Returning true consumes the long-press even for built-ins, so no item click
                // follows it.
                return true;
            }
        });
        findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                startActivity(new Intent(LabelFormatsActivity.this, LabelEditActivity.class));
            }
        });
    }

    /**
     * onResume also runs right after onCreate, so the first load of the list happens here too.
     */
    @Override protected void onResume() {
        super.onResume();
        reload(); // pick up changes made in the editor
    }

    private void reload() {
        List<LabelFormat> all = LabelStore.list(this);
        // Clearing and refilling keeps the same list instance the adapter and listeners read.
        formats.clear();
        formats.addAll(all);
        adapter.notifyDataSetChanged();
    }

    private void confirmDelete(final LabelFormat f) {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.lf_delete_title_fmt, f.name))
                .setMessage(R.string.lf_delete_msg)
                .setPositiveButton(R.string.lf_delete, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface d, int w) {
                        // The dialog holds the format itself rather than a position, so a reload
                        // between showing and confirming cannot make it delete another entry.
                        LabelStore.delete(LabelFormatsActivity.this, f.id);
                        reload();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private final class FormatAdapter extends BaseAdapter {
        @Override public int getCount() { return formats.size(); }
        @Override public Object getItem(int i) { return formats.get(i); }
        /**
         * Ids are just positions, so they are not stable across reloads.
         */
        @Override public long getItemId(int i) { return i; }
        @Override public View getView(int pos, View row, ViewGroup parent) {
            // Rows are recycled, so the name, the field count, and the delete button's visibility
            // and listener are all set again on every call.
            if (row == null)
                row = LayoutInflater.from(LabelFormatsActivity.this)
                        .inflate(R.layout.row_format, parent, false);
            final LabelFormat f = formats.get(pos);
            ((TextView) row.findViewById(R.id.tvFormatName)).setText(f.name);
            // For example, n = 3 selects the plural form and also fills its placeholder; built-in
            // rows show a fixed label instead.
            int n = f.fields.size();
            ((TextView) row.findViewById(R.id.tvFormatFields)).setText(f.isBuiltin()
                    ? getString(R.string.lf_builtin)
                    : getResources().getQuantityString(R.plurals.lf_fields, n, n));
            row.findViewById(R.id.btnFormatDelete)
                    .setVisibility(f.isBuiltin() ? View.GONE : View.VISIBLE);
            row.findViewById(R.id.btnFormatDelete).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { confirmDelete(f); }
            });
            return row;
        }
    }
}
