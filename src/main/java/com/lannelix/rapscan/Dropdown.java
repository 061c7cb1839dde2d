/*
 * Binds a text field to a popup list of labels and remembers which label was last picked. bind
 * shows the current label and installs a click listener; each click calls show with the stored
 * selection. show builds one styled row per label inside a ScrollView, wraps it in a focusable
 * PopupWindow, and opens it just below the field. Tapping a row closes the popup and reports its
 * index back through bind's wrapper, which updates the stored selection and the label before
 * calling the caller's OnPick.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Themed dropdown picker -- a PopupWindow list under the trigger control,
 * drawn in the app's own colours with a check on the selected item.
 */
final class Dropdown {

    interface OnPick { void onPick(int index); }

    private Dropdown() {}

    /** Shows the current label in the field and opens the popup on click; picks update the label. */
    static void bind(final TextView field, final String[] labels, int current, final OnPick onPick) {
        // The selection lives in a one-element array so the anonymous listeners can update it.
        // current is clamped into range: 7 with three labels becomes 2. With no labels it becomes
        // 0 and the field text is left unchanged.
        final int[] sel = {Math.max(0, Math.min(current, labels.length - 1))};
        if (labels.length > 0) field.setText(labels[sel[0]]);
        field.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                show(field, labels, sel[0], new OnPick() {
                    @Override public void onPick(int index) {
                        // The index is stored before the caller is notified, so the next opening
                        // marks this row.
                        sel[0] = index;
                        field.setText(labels[index]);
                        onPick.onPick(index);
                    }
                });
            }
        });
    }

    /**
     * selected only picks which row is styled and scrolled to. An index outside the labels leaves
     * every row plain and skips the auto-scroll.
     */
    private static void show(TextView anchor, String[] labels, int selected, final OnPick onPick) {
        final Context c = anchor.getContext();
        final float d = c.getResources().getDisplayMetrics().density;
        final int text = ContextCompat.getColor(c, R.color.text);
        final int muted = ContextCompat.getColor(c, R.color.muted);

        final PopupWindow pw = new PopupWindow(c);
        LinearLayout list = new LinearLayout(c);
        list.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(4 * d);
        list.setPadding(pad, pad, pad, pad);

        TypedValue ripple = new TypedValue();
        // If the theme has no selectableItemBackground, unselected rows get no background at all.
        boolean hasRipple = c.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        View scrollTarget = null;     // the selected item, for the auto-scroll below

        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            TextView row = new TextView(c);
            row.setText(labels[i]);
            row.setTextColor(text);
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            row.setMinHeight(Math.round(44 * d));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(Math.round(12 * d), Math.round(6 * d), Math.round(10 * d), Math.round(6 * d));
            row.setCompoundDrawablePadding(Math.round(8 * d));
            // The selected row gets a bold face, a translucent rounded fill in the muted colour
            // and a trailing check, in place of the ripple.
            if (i == selected) {
                row.setTypeface(Typeface.DEFAULT_BOLD);
                GradientDrawable sel = new GradientDrawable();
                sel.setColor(muted);
                sel.setAlpha(48);
                sel.setCornerRadius(8 * d);
                row.setBackground(sel);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.set_check, 0);
                scrollTarget = row;
            } else if (hasRipple) {
                row.setBackgroundResource(ripple.resourceId);
            }
            row.setOnClickListener(new View.OnClickListener() {
                // The popup is dismissed before the callback runs, so the callback can open
                // another popup or change the field freely.
                @Override public void onClick(View v) { pw.dismiss(); onPick.onPick(index); }
            });
            list.addView(row, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }

        ScrollView sv = new ScrollView(c);              // long lists scroll
        sv.setVerticalScrollBarEnabled(false);
        sv.setHorizontalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        sv.addView(list);

        // The popup is at least 200dp wide even under a narrow trigger.
        int popupWidth = Math.max(anchor.getWidth(), Math.round(200 * d));
        // Measuring at the exact popup width with an unspecified height gives the list's full
        // natural height to compare against the cap. On a screen 2000 px tall the cap is 1100 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(popupWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Cap at 55% of the screen height.
        int cap = Math.round(c.getResources().getDisplayMetrics().heightPixels * 0.55f);
        int popupHeight = Math.min(list.getMeasuredHeight(), cap);

        pw.setContentView(sv);
        pw.setBackgroundDrawable(ContextCompat.getDrawable(c, R.drawable.set_popup));
        pw.setWidth(popupWidth);
        pw.setHeight(popupHeight);
        pw.setFocusable(true);
        pw.setOutsideTouchable(true);
        pw.setElevation(8 * d);
        pw.showAsDropDown(anchor, 0, Math.round(2 * d));

        // When the list is capped, scroll the selection to a third from the top.
        if (scrollTarget != null && list.getMeasuredHeight() > popupHeight) {
            final View sel = scrollTarget, viewport = sv;
            // The scroll is posted so it runs after layout, once the row's top and the viewport
            // height are known. A row at 900 px in a 600 px viewport scrolls to 700; smaller
            // results clamp to 0.
            sv.post(new Runnable() { @Override public void run() {
                viewport.scrollTo(0, Math.max(0, sel.getTop() - viewport.getHeight() / 3));
            } });
        }
    }
}
