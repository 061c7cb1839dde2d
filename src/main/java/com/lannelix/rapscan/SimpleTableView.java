/*
 * Shows a table as a header row of sortable column titles, a row of filter fields and a ListView
 * of data rows, all inside one horizontal scroller so the three move sideways together. setColumns
 * sizes the per-column arrays (widths, hidden flags, filters), restores this table's saved
 * settings and builds the header; setData then supplies the rows. refresh rebuilds the shown list
 * of data indices by filtering and then sorting, and the adapter renders only those indices, so a
 * row click reports the original data index. Width drags and column choices go through
 * applyWidths, which keeps header boxes, filter fields and body cells at the same widths, and
 * persist stores them under keys derived from the table name.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Lightweight spreadsheet-style table (no third-party library): a horizontally
 * scrollable {@link ListView} body below a header row where clicking a column sorts
 * it (numbers sort numerically, ascending/descending toggle), a live filter row,
 * draggable column widths and hide/show via a header menu. Widths and hidden
 * columns are persisted per table name.
 */
final class SimpleTableView extends LinearLayout {

    /**
     * Receives the index into the list given to setData, not the displayed position, so it stays
     * correct after sorting or filtering.
     */
    interface RowListener { void onRow(int originalIndex); }

    /**
     * Pixel floor for dragged widths, and the lower bound a restored width must meet to be
     * accepted.
     */
    private final int minWidth;
    private final HorizontalScrollView scrollView;
    private final LinearLayout inner;          // header + body, laid out as a column
    private final LinearLayout headerRow;
    private final LinearLayout filterRow;
    private final ListView list;
    private final Adapter adapter;

    private String[] keys = new String[0];     // internal column keys (stable across languages)
    private String[] titles = new String[0];
    /**
     * Kept for hidden columns too, so a column shown again returns at its previous width.
     */
    private int[] widthPx = new int[0];
    private boolean[] hidden = new boolean[0];
    /**
     * Each entry is trimmed, lower-cased text; an empty entry means that column does not filter.
     */
    private String[] filters = new String[0];
    private ArrayList<String[]> data = new ArrayList<>();
    private final ArrayList<Integer> shown = new ArrayList<>(); // displayed row -> data index
    /**
     * -1 means unsorted, so shown keeps the data order.
     */
    private int sortCol = -1;
    private boolean sortAsc = true;

    /**
     * These three arrays are indexed by column and replaced on every buildHeader call.
     */
    private TextView[] titleViews = new TextView[0];
    private FrameLayout[] headBoxes = new FrameLayout[0];
    private EditText[] filterViews = new EditText[0];

    private RowListener rowListener;
    private String name = "table";             // persistence namespace
    private Runnable changed;                  // filter/row count changed

    SimpleTableView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        minWidth = Ui.dp(context, 48);         // smallest column width (px)

        scrollView = new HorizontalScrollView(context);
        // Without fill, inner keeps the summed column width instead of being stretched to the
        // viewport, so narrow tables stay narrow.
        scrollView.setFillViewport(false);
        scrollView.setHorizontalScrollBarEnabled(true);
        addView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        inner = new LinearLayout(context);
        inner.setOrientation(VERTICAL);
        // WRAP_CONTENT width lets inner grow as wide as the columns, which is what gives the
        // scroller something to scroll.
        scrollView.addView(inner, new HorizontalScrollView.LayoutParams(
                HorizontalScrollView.LayoutParams.WRAP_CONTENT,
                HorizontalScrollView.LayoutParams.MATCH_PARENT));

        headerRow = new LinearLayout(context);
        headerRow.setOrientation(HORIZONTAL);
        headerRow.setBackgroundColor(ContextCompat.getColor(context, R.color.forest));
        inner.addView(headerRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        filterRow = new LinearLayout(context);
        filterRow.setOrientation(HORIZONTAL);
        filterRow.setBackgroundColor(ContextCompat.getColor(context, R.color.surface));
        inner.addView(filterRow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        adapter = new Adapter();
        list = new ListView(context);
        list.setDivider(null);
        list.setDividerHeight(0);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view,
                                              int position, long id) {
                // position is a displayed row, so it is translated through shown before reaching
                // the listener.
                if (rowListener != null && position >= 0 && position < shown.size()) {
                    rowListener.onRow(shown.get(position));
                }
            }
        });
        // The WRAP_CONTENT width is replaced by applyWidths with the sum of visible column widths;
        // zero height with weight 1 gives the list the space left below the header and filter
        // rows.
        inner.addView(list, new LayoutParams(LayoutParams.WRAP_CONTENT, 0, 1f));
    }

    /**
     * Must be called before setColumns, because restore reads the saved settings at that point.
     */
    void setName(String tableName) { name = tableName; }
    void setRowListener(RowListener listener) { rowListener = listener; }
    void setOnChanged(Runnable listener) { changed = listener; }

    /**
     * Rows passing the filters, compared with totalCount, which counts every row given to setData.
     */
    int shownCount() { return shown.size(); }

    int totalCount() { return data.size(); }

    /** Columns as stable keys + translated titles + default widths (dp); saved
     *  widths and hidden columns of this table are restored on top. */
    void setColumns(String[] columnKeys, String[] columnTitles, int[] widthsDp) {
        // Copies are taken so the caller can reuse its arrays. titles and widthsDp must have at
        // least keys.length entries.
        keys = columnKeys.clone();
        titles = columnTitles.clone();
        // Fresh arrays clear earlier filters and hidden flags; sortCol is kept, so a previous sort
        // still applies while its index is within the new column count.
        widthPx = new int[keys.length];
        hidden = new boolean[keys.length];
        filters = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            widthPx[i] = Ui.dp(getContext(), widthsDp[i]);
            filters[i] = "";
        }
        // restore must run before buildHeader, which reads widthPx and the hidden flags when it
        // creates and sizes the cells.
        restore();
        buildHeader();
        refresh();
    }

    void setData(List<String[]> rows) {
        // Only the list is copied; the row arrays are the caller's own.
        data = new ArrayList<>(rows);
        refresh();
    }

    /**
     * For example the name "table" gives the keys "tbl_table_hidden" and "tbl_table_widths".
     */
    private String prefKey(String what) { return "tbl_" + name + "_" + what; }

    private void restore() {
        try {
            // Stored as comma-separated column keys; empty parts are skipped, so "a,,b" hides a
            // and b.
            String hiddenList = Prefs.get(getContext(), prefKey("hidden"));
            HashSet<String> hiddenSet = new HashSet<>();
            for (String key : hiddenList.split(",")) {
                if (key.length() > 0) hiddenSet.add(key);
            }
            for (int i = 0; i < keys.length; i++) {
                hidden[i] = hiddenSet.contains(keys[i]);
            }
            // Stored as "key:px" pairs such as "name:240,size:96".
            String widths = Prefs.get(getContext(), prefKey("widths"));
            for (String part : widths.split(",")) {
                int cut = part.indexOf(':');
                // Skips parts without a colon or with an empty key.
                if (cut <= 0) continue;
                String key = part.substring(0, cut);
                // An unparsable number becomes 0, which then fails the minWidth check and leaves
                // the default width.
                int w = Prefs.parseInt(part.substring(cut + 1), 0);
                for (int i = 0; i < keys.length; i++) {
                    // Keys no longer among the columns are ignored; a width is taken only if it is
                    // at least minWidth and below 800dp.
                    if (keys[i].equals(key)
                            && w >= minWidth && w < Ui.dp(getContext(), 800)) {
                        widthPx[i] = w;
                    }
                }
            }
            // If the saved state hides every column, the first one is shown again.
            boolean any = false;
            for (boolean h : hidden) if (!h) any = true;
            if (!any && hidden.length > 0) hidden[0] = false;  // never hide everything
        } catch (RuntimeException ignore) {
            // corrupt preferences: start from the defaults
        }
    }

    /**
     * Writes every column's width, hidden ones included; a failure while saving is ignored and the
     * settings in memory stay as they are.
     */
    private void persist() {
        try {
            StringBuilder hiddenList = new StringBuilder();
            StringBuilder widthList = new StringBuilder();
            for (int i = 0; i < keys.length; i++) {
                if (hidden[i]) {
                    if (hiddenList.length() > 0) hiddenList.append(',');
                    hiddenList.append(keys[i]);
                }
                if (widthList.length() > 0) widthList.append(',');
                widthList.append(keys[i]).append(':').append(widthPx[i]);
            }
            Prefs.set(getContext(), prefKey("hidden"), hiddenList.toString());
            Prefs.set(getContext(), prefKey("widths"), widthList.toString());
        } catch (RuntimeException ignore) {
        }
    }

    private void buildHeader() {
        // Clearing first stops a repeated setColumns from stacking a second set of cells.
        headerRow.removeAllViews();
        filterRow.removeAllViews();
        int count = keys.length;
        titleViews = new TextView[count];
        headBoxes = new FrameLayout[count];
        filterViews = new EditText[count];
        Context context = getContext();
        for (int i = 0; i < count; i++) {
            // Final copy of the loop index, captured by the listeners below.
            final int col = i;
            // Header cell: a "box" holding the clickable title label, a separator and
            // the resize handle, both positioned over the label's right edge.
            final FrameLayout box = new FrameLayout(context);
            TextView title = new TextView(context);
            title.setTextColor(ContextCompat.getColor(context, R.color.on_forest));
            title.setTextSize(13);
            title.setTypeface(null, Typeface.BOLD);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_VERTICAL);
            // The larger right padding keeps the title text away from the separator drawn at the
            // right edge.
            title.setPadding(Ui.dp(context, 8), 0, Ui.dp(context, 14), 0);
            title.setMinHeight(Ui.dp(context, 40));
            title.setClickable(true);
            title.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) { sortBy(col); }
            });
            // long-press / right-click a header cell to open the show/hide-columns dialog
            title.setOnLongClickListener(new OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    chooseColumns();
                    return true;
                }
            });
            title.setOnContextClickListener(new OnContextClickListener() {
                @Override public boolean onContextClick(View view) {
                    chooseColumns();
                    return true;
                }
            });
            box.addView(title, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            View separator = new View(context);           // vertical column separator
            separator.setBackgroundColor(ContextCompat.getColor(context, R.color.on_forest_dim));
            FrameLayout.LayoutParams sepLp = new FrameLayout.LayoutParams(
                    Ui.dp(context, 3), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            sepLp.topMargin = Ui.dp(context, 8);
            sepLp.bottomMargin = Ui.dp(context, 8);
            sepLp.rightMargin = Ui.dp(context, 4);
            box.addView(separator, sepLp);
            // Added after the title, so it lies on top in the FrameLayout and touches near the
            // right edge reach the handle rather than the sort click.
            View resize = new View(context);              // resize drag handle, right edge
            resize.setOnTouchListener(new View.OnTouchListener() {
                private float startX;
                private int startW;
                @Override public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            // Raw screen X is used because the handle moves as the column widens;
                            // coordinates relative to the view would shift with it.
                            startX = event.getRawX();
                            startW = widthPx[col];
                            if (view.getParent() != null) {
                                // Stops the HorizontalScrollView from taking the drag over as a
                                // horizontal scroll.
                                view.getParent().requestDisallowInterceptTouchEvent(true);
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Only clamped from below: with startW 300, a move of 50px left gives
                            // 250, and a move of 300px left gives minWidth.
                            int newWidth = Math.max(minWidth,
                                    startW + Math.round(event.getRawX() - startX));
                            setWidth(col, newWidth);
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            // Saved once when the drag ends, not on every move.
                            persist();
                            return true;
                        default:
                            return true;
                    }
                }
            });
            FrameLayout.LayoutParams handleLp = new FrameLayout.LayoutParams(
                    Ui.dp(context, 22), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END);
            box.addView(resize, handleLp);
            // Starting width only; applyWidths sets the final value at the end of this method.
            headerRow.addView(box, new LinearLayout.LayoutParams(widthPx[i],
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            titleViews[i] = title;
            headBoxes[i] = box;

            EditText filter = new EditText(context);
            filter.setSingleLine(true);
            filter.setTextSize(12);
            filter.setHint(R.string.table_filter_hint);
            filter.setTextColor(ContextCompat.getColor(context, R.color.ink));
            filter.setHintTextColor(ContextCompat.getColor(context, R.color.faint));
            filter.setPadding(Ui.dp(context, 8), Ui.dp(context, 4), Ui.dp(context, 8), Ui.dp(context, 4));
            filter.setImeOptions(EditorInfo.IME_ACTION_DONE);
            filter.setText(filters[col]);
            filter.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
                @Override public void afterTextChanged(Editable s) {
                    // Normalised in the same way as the cells in refresh, which are also
                    // lower-cased with Locale.ROOT.
                    String text = s.toString().trim().toLowerCase(Locale.ROOT);
                    // Typing a trailing space changes the raw text but not the trimmed value, so
                    // no refilter happens.
                    if (text.equals(filters[col])) return;  // avoid re-filter on programmatic setText
                    filters[col] = text;
                    refresh();
                }
            });
            filterRow.addView(filter, new LinearLayout.LayoutParams(widthPx[i], Ui.dp(context, 38)));
            filterViews[i] = filter;
        }
        // Runs after all cells exist, so restored hidden flags and widths take effect on both
        // rows.
        applyWidths();
        updateTitles();
    }

    private void updateTitles() {
        for (int i = 0; i < titleViews.length; i++) {
            String text = titles[i];
            // The sorted column gets an up triangle for ascending or a down triangle for
            // descending.
            if (i == sortCol) text += sortAsc ? " \u25b2" : " \u25bc";
            titleViews[i].setText(text);
        }
    }

    /** Hidden columns get width 0, the header box and the filter field follow
     *  together so both rows stay aligned. */
    private void applyWidths() {
        // The sum of visible widths becomes the list width, so body rows line up with the header.
        int total = 0;
        for (int i = 0; i < keys.length; i++) {
            int w = hidden[i] ? 0 : widthPx[i];
            total += w;
            ViewGroup.LayoutParams hp = headBoxes[i].getLayoutParams();
            hp.width = w;
            headBoxes[i].setLayoutParams(hp);
            // Zero width together with GONE means a hidden column takes no space in either row.
            headBoxes[i].setVisibility(hidden[i] ? View.GONE : View.VISIBLE);
            ViewGroup.LayoutParams fp = filterViews[i].getLayoutParams();
            fp.width = w;
            filterViews[i].setLayoutParams(fp);
            filterViews[i].setVisibility(hidden[i] ? View.GONE : View.VISIBLE);
        }
        ViewGroup.LayoutParams lp = list.getLayoutParams();
        lp.width = total;
        list.setLayoutParams(lp);
        // Makes the visible rows run getView again, which reapplies the widths to their cells.
        adapter.notifyDataSetChanged();
    }

    private void setWidth(int col, int newWidth) {
        // Called on every move event during a drag, so each move lays out the header, the filter
        // row and the visible rows again.
        widthPx[col] = newWidth;
        applyWidths();
    }

    /** Multi-choice dialog: check a column to show it, uncheck to hide. */
    private void chooseColumns() {
        // The dialog items are in column order, so the item index received in the click equals the
        // column index.
        String[] names = titles.clone();
        boolean[] shownState = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            shownState[i] = !hidden[i];
        }
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.table_columns_title)
                .setMultiChoiceItems(names, shownState, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each tick takes effect and is saved immediately; the OK button only
                        // closes the dialog.
                        hidden[which] = !isChecked;
                        boolean any = false;
                        for (boolean h : hidden) if (!h) any = true;
                        if (!any) {  // last column stays visible
                            // Unchecking the last visible column is undone, both in the flags and
                            // in the dialog's checkmark.
                            hidden[which] = false;
                            ((AlertDialog) dialog).getListView().setItemChecked(which, true);
                        }
                        applyWidths();
                        persist();
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void sortBy(int col) {
        // Clicking A sorts A ascending, clicking A again makes it descending, and clicking B
        // starts B ascending.
        if (sortCol == col) sortAsc = !sortAsc;
        else { sortCol = col; sortAsc = true; }
        updateTitles();
        refresh();
    }

    /** Number value of a cell — accepts a comma decimal separator and ignores
     *  spaces; anything else than digits, dots and a leading minus is not a number. */
    private static Double number(String value) {
        // For example " 1 234,5 " becomes "1234.5".
        String text = value.trim().replace(" ", "").replace(',', '.');
        // Text longer than 15 characters is treated as text, not as a number.
        if (text.length() == 0 || text.length() > 15) return null;
        // whole string must be numeric: digits, dots, optional leading sign
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The character check keeps out forms Double.valueOf would accept, such as "1e5",
            // "NaN" or "Infinity".
            if (Character.isDigit(c)) continue;
            if (c == '.') continue;
            if (c == '-' && i == 0) continue;
            return null;
        }
        try {
            // Strings that pass the character check but are not numbers, such as "1.2.3" or a lone
            // "-", make valueOf throw and give null.
            return Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void refresh() {
        shown.clear();
        // Filtering happens first and sorting second, and both work on data indices, never on
        // copies of the rows.
        for (int row = 0; row < data.size(); row++) {
            String[] dataRow = data.get(row);
            boolean match = true;
            // A row must match every non-empty filter, each as a case-insensitive substring of its
            // own column.
            for (int col = 0; col < filters.length && match; col++) {
                if (filters[col].length() == 0) continue;
                // Cells missing from a short row count as empty, so any non-empty filter on that
                // column excludes the row.
                String cell = col < dataRow.length ? dataRow[col] : "";
                if (cell == null) cell = "";
                if (!cell.toLowerCase(Locale.ROOT).contains(filters[col])) match = false;
            }
            if (match) shown.add(row);
        }
        // Bounds check, because sortCol may be left over from an earlier, wider column set.
        if (sortCol >= 0 && sortCol < keys.length) {
            final int col = sortCol;
            final boolean asc = sortAsc;
            // Text compares with the default locale's collation rules.
            final Collator collator = Collator.getInstance();
            // Collections.sort is stable, so rows with equal cells keep their data order.
            Collections.sort(shown, new Comparator<Integer>() {
                @Override public int compare(Integer left, Integer right) {
                    String a = cell(left, col);
                    String b = cell(right, col);
                    boolean aEmpty = a.length() == 0;
                    boolean bEmpty = b.length() == 0;
                    if (aEmpty || bEmpty) {                // always sort empties last
                        // Returned before the direction is applied, so empty cells stay last in
                        // both directions.
                        return aEmpty && bEmpty ? 0 : (aEmpty ? 1 : -1); // unaffected by direction
                    }
                    Double na = number(a);
                    Double nb = number(b);
                    // Numbers come before text so the order stays consistent across mixed cells.
                    int cmp = na != null && nb != null ? na.compareTo(nb)
                            : na != null ? -1 : nb != null ? 1 : collator.compare(a, b);
                    return asc ? cmp : -cmp;
                }
            });
        }
        // The callback runs after the adapter update, so it can read the new shownCount.
        adapter.notifyDataSetChanged();
        if (changed != null) changed.run();
    }

    /**
     * Never returns null: a cell that is missing or null comes back as "".
     */
    private String cell(int row, int col) {
        String[] dataRow = data.get(row);
        String value = col < dataRow.length ? dataRow[col] : "";
        return value != null ? value : "";
    }

    private final class Adapter extends BaseAdapter {
        @Override public int getCount() { return shown.size(); }
        @Override public Object getItem(int position) { return shown.get(position); }
        /**
         * The id is the displayed position, not the data index.
         */
        @Override public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout row = (LinearLayout) convert;
            int count = keys.length;
            // A recycled row is rebuilt when its cell count differs from the current column count,
            // for example after setColumns.
            if (row == null || row.getChildCount() != count) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                for (int i = 0; i < count; i++) {
                    TextView cell = new TextView(context);
                    cell.setSingleLine(true);
                    cell.setEllipsize(TextUtils.TruncateAt.END);
                    cell.setTextSize(13);
                    cell.setTextColor(ContextCompat.getColor(context, R.color.ink));
                    cell.setPadding(Ui.dp(context, 8), Ui.dp(context, 10),
                            Ui.dp(context, 8), Ui.dp(context, 10));
                    // Starting width only; the loop below sets the width on every bind.
                    row.addView(cell, new LinearLayout.LayoutParams(widthPx[i],
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
            row.setBackgroundColor(ContextCompat.getColor(context,
                    position % 2 == 0 ? R.color.surface : R.color.paper));
            int dataRow = shown.get(position);
            for (int i = 0; i < count; i++) {
                TextView cell = (TextView) row.getChildAt(i);
                ViewGroup.LayoutParams lp = cell.getLayoutParams();
                // Reapplied on every bind so recycled rows follow dragged widths and hidden
                // columns.
                lp.width = hidden[i] ? 0 : widthPx[i];
                cell.setLayoutParams(lp);
                cell.setVisibility(hidden[i] ? View.GONE : View.VISIBLE);
                cell.setText(SimpleTableView.this.cell(dataRow, i));
            }
            return row;
        }
    }
}
