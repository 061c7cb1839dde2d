package com.lannelix.rapscan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.widget.TextView;
import android.widget.Toast;

/**
 * GS1 panel binding: fills a TextView with the "Title: Value" rows in the caller's colors,
 * hides it when there is nothing to show, and copies the table on long-press.
 */
final class Gs1View {
    private Gs1View() {}

    /** The full bind. Returns the copy table ("" when empty — long-press then does nothing). */
    static String bind(final TextView v, final android.content.Context ctx, String text,
                       String sym, int titleColor, int valueColor) {
        // The old listener is cleared first, so a reused view never copies a stale table once it
        // is hidden.
        v.setOnLongClickListener(null);
        v.setLongClickable(false);
        // The table decides visibility. The rows are then parsed again to build the styled text.
        final String table = table(ctx, text, sym);
        if (table.length() == 0) { v.setText(""); v.setVisibility(android.view.View.GONE); return ""; }
        // The year comes from the default calendar, so two-digit years follow the device clock.
        final java.util.List<Gs1Info.Row> tr = Gs1Info.rows(text, sym,
                Gs1Info.bracketed(sym, text), java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        android.text.SpannableStringBuilder sb = new android.text.SpannableStringBuilder();
        for (Gs1Info.Row r : tr) {
            if (sb.length() > 0) sb.append('\n');
            int ts = sb.length();
            sb.append(r.title).append(": ");
            sb.setSpan(new android.text.style.ForegroundColorSpan(titleColor), ts, sb.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            int vs = sb.length();
            sb.append(r.value);
            sb.setSpan(new android.text.style.ForegroundColorSpan(valueColor), vs, sb.length(),
                    android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Value in bold, in the caller's value color.
            sb.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), vs,
                    sb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        v.setText(sb);
        v.setVisibility(android.view.View.VISIBLE);
        // The listener copies the table string captured here. Returning true consumes the long
        // press.
        v.setOnLongClickListener(new android.view.View.OnLongClickListener() {
            public boolean onLongClick(android.view.View u) { copy(ctx, table); return true; }
        });
        return table;
    }

    /** "Title: Value" table text, "" if disabled or no bracketed form is known. */
    static String table(android.content.Context ctx, String text, String sym) {
        // When the show_gs1 preference is off, the panel is always empty.
        if (!Prefs.getBool(ctx, "show_gs1")) return "";
        String bracketed = Gs1Info.bracketed(sym, text);
        // Text that was never noted shows nothing, even if it is GS1.
        if (bracketed == null) return "";
        java.util.List<Gs1Info.Row> rows = Gs1Info.rows(text, sym,
                bracketed, java.util.Calendar.getInstance().get(java.util.Calendar.YEAR));
        return Gs1Info.tableText(rows);
    }

    static void copy(android.content.Context ctx, String table) {
        try {
            ClipboardManager cm = (ClipboardManager) ctx.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
            // The toast appears only after a successful clip. Runtime errors here are ignored.
            if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("RapScan GS1", table));
                Toast.makeText(ctx, R.string.gs1_copy_table, Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException ignore) {}
    }
}
