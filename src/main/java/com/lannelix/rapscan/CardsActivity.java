package com.lannelix.rapscan;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Business cards table. Rows come from CardStore; the CSV file is rebuilt
 * from the store through CardFile. Tap a row to edit or delete the card.
 * Every store/file call runs off the main thread.
 */
public class CardsActivity extends AppCompatActivity {

    /**
     * Main-thread handler; every worker result reaches the views through post() on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set in onDestroy and checked inside post(), so callbacks that run after teardown do not
     * touch views.
     */
    private boolean destroyed;
    // All store/file I/O runs on this single worker; results are posted back
    // to the main thread through the handler.
    private ExecutorService worker;

    private SimpleTableView table;
    private TextView tvEmpty, tvSub, tvPath;
    // In-memory copy of the store, one row per card. Re-set and the
    // table redrawn after every store change.
    private ArrayList<LinkedHashMap<String, String>> rows = new ArrayList<>();

    // Column widths (dp); the table scrolls sideways for the rest.
    private static final int[] WIDTH_DP = {
            120,150,110,110,140,150,110,130,130,130,190,190,
            160,150,80,110,100,110,170,160,160,170,70};

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Content draws behind the system bars; applyInsets on the root keeps it clear of them.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setContentView(R.layout.activity_cards);
        Ui.applyInsets(findViewById(R.id.root));
        ((TextView) findViewById(R.id.tvVersion))
                .setText("v2.9.7");

        tvSub   = findViewById(R.id.tvSub);
        tvPath  = findViewById(R.id.tvPath);
        tvEmpty = findViewById(R.id.tvEmpty);
        // Must exist before reload() below. run() swallows the RuntimeException a null worker
        // would raise, so the first load would be lost without any error.
        worker = Executors.newSingleThreadExecutor();

        table = new SimpleTableView(this);
        table.setName("cards");
        String[] head = new String[CardCsv.COLUMNS.length];
        // Titles, ids and WIDTH_DP all follow CardCsv.COLUMNS order.
        for (int i = 0; i < head.length; i++) head[i] = titleOf(CardCsv.COLUMNS[i]);
        table.setColumns(CardCsv.COLUMNS, head, WIDTH_DP);
        // The listener gets an index into `rows`; showCard bounds-checks it.
        table.setRowListener(row -> showCard(row));
        // The table's own filtering changes shownCount, so the header count refreshes on every
        // table change.
        table.setOnChanged(this::showCount);
        ((FrameLayout) findViewById(R.id.tableHost))
                .addView(table, 0, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        findViewById(R.id.btnShareFile).setOnClickListener(x -> fileAction(true));
        findViewById(R.id.btnOpenFile).setOnClickListener(x -> fileAction(false));
        findViewById(R.id.btnRebuild).setOnClickListener(x -> rebuild());

        reload();
    }

    /** snake_case → "Snake case" header (full_name → Full name). */
    static String titleOf(String id) {
        // Example: "photo_file" → "Photo file". An empty id stays empty.
        String s = id.replace('_', ' ');
        return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Work submitted after the Activity is gone is dropped, not thrown — a
     *  shut-down executor throws RejectedExecutionException out of execute(). */
    private void run(Runnable r) { try { worker.execute(r); }
        catch (RuntimeException e) { /* activity shutting down */ } }

    @Override
    protected void onDestroy() {
        // The flag is set first, so any callback already running sees it. shutdown() still lets
        // queued tasks finish, but their posts are dropped. Later run() calls are rejected and
        // ignored.
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        if (worker != null) worker.shutdown();
        super.onDestroy();
    }

    /** Marshal a callback to the main thread, dropped if the Activity is already gone. */
    private void post(Runnable r) {
        // Checked when the callback runs, not when it is posted.
        handler.post(() -> { if (!destroyed && !isFinishing()) r.run(); });
    }

    // -- open -------------------------------------------------------

    /** Draw the table from CardStore and show the file path if a file
     *  exists. Read happens off the main thread. */
    private void reload() {
        run(() -> {
            // Store and file lookups both happen on the worker with the application context.
            ArrayList<LinkedHashMap<String, String>> db = CardStore.load(getApplicationContext());
            CardFile.Out cur = CardFile.current(getApplicationContext());
            post(() -> {
                // `rows` is only replaced on the main thread, where showCard reads it.
                rows = db;
                applyRows();
                // A null from current() means no file exists yet.
                tvPath.setText(cur != null ? cur.shown : getString(R.string.cards_no_file));
            });
        });
    }

    /** Paint the table for the current `rows`. */
    private void applyRows() {
        ArrayList<String[]> data = new ArrayList<>();
        for (LinkedHashMap<String, String> r : rows) {
            String[] cells = new String[CardCsv.COLUMNS.length];
            for (int i = 0; i < CardCsv.COLUMNS.length; i++) {
                // A column missing from the row shows as an empty cell.
                String c = r.get(CardCsv.COLUMNS[i]);
                // Shown single-line: embedded newlines become a visible divider.
                cells[i] = c == null ? "" : c.replaceAll("\\s*[\\r\\n]+\\s*", " | ");
            }
            data.add(cells);
        }
        table.setData(data);
        tvEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        showCount();
    }

    private void showCount() {
        int all = table.totalCount(), shown = table.shownCount();
        // Example: all 40 shown gives the plain count; a filter showing 3 gives "3 of 40" wording.
        tvSub.setText(shown == all ? getString(R.string.cards_count, all)
                : getString(R.string.cards_showing, shown, all));
    }

    // -- rebuild = full store→file -----------------------------------

    private void rebuild() {
        run(() -> {
            // Reloads the store instead of using `rows`, so the file matches the store even if the
            // table is stale.
            ArrayList<LinkedHashMap<String, String>> db = CardStore.load(getApplicationContext());
            CardFile.Out out = CardFile.rebuild(getApplicationContext(), db);
            post(() -> {
                if (out.ok) {
                    tvPath.setText(out.shown);
                    Toast.makeText(CardsActivity.this, getString(R.string.cards_rebuilt, db.size()),
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CardsActivity.this, R.string.card_file_failed,
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // -- share / open the file ---------------------------------------

    /** Share / Open act on the current file. If there is none, it is built
     *  from the store first; an empty store only shows a toast. */
    private void fileAction(boolean share) {
        run(() -> {
            // The existing file is reused as is; it is only built when none exists.
            CardFile.Out f = CardFile.current(getApplicationContext());
            if (f == null) {
                ArrayList<LinkedHashMap<String, String>> db = CardStore.load(getApplicationContext());
                // An empty store creates no file, only the toast.
                if (db.isEmpty()) { post(() -> Toast.makeText(CardsActivity.this,
                        R.string.cards_empty, Toast.LENGTH_LONG).show()); return; }
                f = CardFile.rebuild(getApplicationContext(), db);
            }
            final CardFile.Out out = f;
            post(() -> {
                // Both a successful build and a URI are needed before handing the file to another
                // app.
                if (out.ok && out.uri != null) {
                    tvPath.setText(out.shown);
                    if (share) shareFile(out.uri);
                    else openFile(out.uri);
                } else {
                    Toast.makeText(CardsActivity.this, R.string.card_file_failed,
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    private void shareFile(Uri uri) {
        try {
            Intent s = new Intent(Intent.ACTION_SEND);
            s.setType("text/csv");
            s.putExtra(Intent.EXTRA_STREAM, uri);
            s.putExtra(Intent.EXTRA_SUBJECT, "RapScan business cards.csv");
            // ClipData plus the flag grants the receiver read access to the URI.
            s.setClipData(ClipData.newRawUri("csv", uri));
            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser lists every app that accepts a text/csv stream.
            startActivity(Intent.createChooser(s, getString(R.string.share)));
        } catch (RuntimeException e) {
            // No target or chooser not startable: toast, never crash a button tap.
            Toast.makeText(this, R.string.cards_no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    private void openFile(Uri uri) {
        try {
            Intent v = new Intent(Intent.ACTION_VIEW);
            v.setDataAndType(uri, "text/csv");
            v.setClipData(ClipData.newRawUri("csv", uri));
            v.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Throws ActivityNotFoundException when no app views text/csv; that case gets the same
            // toast.
            startActivity(v);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.cards_no_viewer, Toast.LENGTH_LONG).show();
        } catch (RuntimeException e) {
            Toast.makeText(this, R.string.cards_no_viewer, Toast.LENGTH_LONG).show();
        }
    }

    // -- edit / delete one card — store first, file second -----------

    /** Tap a row: one dialog to edit every column or delete the record. Then
     *  the file is rebuilt from the store result and the table redraws. */
    private void showCard(int idx) {
        // The index can point past the list after `rows` is replaced, so out-of-range taps are
        // ignored.
        if (idx < 0 || idx >= rows.size()) return;
        // The dialog compares edits against this row, even if `rows` is replaced while it is open.
        final LinkedHashMap<String, String> row = rows.get(idx);
        ScrollView sv = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(Ui.dp(this, 20), Ui.dp(this, 8), Ui.dp(this, 20), Ui.dp(this, 8));
        sv.addView(box, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinkedHashMap<String, EditText> fields = new LinkedHashMap<>();
        for (String col : CardCsv.COLUMNS) {
            TextView lab = new TextView(this);
            lab.setText(titleOf(col));
            lab.setTextSize(12);
            lab.setTextColor(getResources().getColor(R.color.muted));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = Ui.dp(this, 8);
            box.addView(lab, lp);
            EditText et = new EditText(this);
            et.setTextSize(15);
            et.setTextColor(getResources().getColor(R.color.ink));
            // Only notes and other accept line breaks; every other field is single-line.
            et.setInputType(col.equals("notes") || col.equals("other")
                    ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    : InputType.TYPE_CLASS_TEXT);
            et.setText(row.get(col));
            // Bookkeeping columns are not hand-editable.
            if (col.equals("saved_at") || col.equals("photo_file")
                    || col.equals("source")) {
                // Disabled fields are still read back on save, so their values pass through
                // unchanged. The one exception is source, which is overwritten when anything
                // changed.
                et.setEnabled(false);
            }
            box.addView(et, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            fields.put(col, et);
        }
        // Dialog title fallback order: full name, then company, then a generic label.
        String head = row.get("full_name");
        if (head == null || head.isEmpty()) head = row.get("company");
        if (head == null || head.isEmpty()) head = getString(R.string.mode_card);

        new AlertDialog.Builder(this)
                .setTitle(head)
                .setView(sv)
                .setPositiveButton(R.string.cards_save_changes, (d, w) -> {
                    // Every column is written, so the edit is a complete row, not a partial
                    // update.
                    LinkedHashMap<String, String> edit = CardCsv.blankRow();
                    boolean changed = false;
                    for (String col : CardCsv.COLUMNS) {
                        String v = fields.get(col).getText().toString();
                        // A missing column counts as "". Leaving it blank is therefore not a
                        // change.
                        String old = row.get(col) == null ? "" : row.get(col);
                        edit.put(col, v);
                        if (!v.equals(old)) changed = true;
                    }
                    // Nothing is stored when no field changed. A real change marks the row's
                    // source as "edited".
                    if (changed) { edit.put("source", "edited"); saveEdit(idx, edit); }
                })
                .setNegativeButton(R.string.cards_delete, (d, w) -> confirmDelete(idx))
                .setNeutralButton(R.string.pick_cancel, null)
                .show();
    }

    private void confirmDelete(int idx) {
        new AlertDialog.Builder(this)
                .setMessage(R.string.cards_delete_ask)
                .setPositiveButton(R.string.cards_delete, (d, w) -> change(idx, null))
                .setNegativeButton(R.string.pick_cancel, null)
                .show();
    }

    private void saveEdit(int idx, LinkedHashMap<String, String> edit) { change(idx, edit); }

    /** Store op (off-main) → then file rebuild (off-main) → table refresh
     *  (main). {@code null} row = delete. */
    private void change(int idx, LinkedHashMap<String, String> edit) {
        run(() -> {
            // idx is the card's position in the list the store returned. It addresses the same
            // card only while the store keeps that order.
            ArrayList<LinkedHashMap<String, String>> db = edit == null
                    ? CardStore.delete(getApplicationContext(), idx)
                    : CardStore.replace(getApplicationContext(), idx, edit);
            // A null db means the store operation failed, so no file rebuild is tried.
            CardFile.Out out = db == null ? null : CardFile.rebuild(getApplicationContext(), db);
            final ArrayList<LinkedHashMap<String, String>> fdb = db;
            final CardFile.Out fout = out;
            post(() -> {
                // On a store failure the table keeps its old contents.
                if (fdb == null) {
                    Toast.makeText(CardsActivity.this, R.string.card_file_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The table is redrawn from the new store contents even when the file rebuild
                // fails. The store is already changed at this point.
                rows = fdb;
                applyRows();
                if (fout != null && fout.ok) {
                    tvPath.setText(fout.shown);
                    Toast.makeText(CardsActivity.this, getString(R.string.cards_rebuilt, fdb.size()),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(CardsActivity.this, R.string.card_file_failed,
                            Toast.LENGTH_LONG).show();
                }
            });
        });
    }
}
