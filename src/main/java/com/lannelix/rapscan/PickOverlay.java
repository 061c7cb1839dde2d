/*
 * Builds a full-screen overlay on top of the activity's content where the user picks a value from
 * a photo, either by selecting OCR words shown on PickOnPhotoView (state kept in PickLogic) or by
 * typing it into a field. show constructs the view tree and attaches its root to
 * android.R.id.content, and close detaches it and sets open to false; use, cancel, retake and
 * onBack all end in close. refresh is the one place that rebuilds the picked-text line and the
 * button states from logic, typing, fix and the re-read fields, and it runs after every selection
 * change, every toggle and every background result. In number and date modes refresh may start
 * reread, which crops the selected box, runs OCR on a worker thread and posts a second suggestion
 * back to the UI thread.
 */
package com.lannelix.rapscan;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Full-screen overlay for picking a value from a photo: tapping OCR words selects them, an area can be drawn, or the
 * value can be typed by hand. Modes: 1 = number, 2 = date, 3 = time, anything else = text.
 */
final class PickOverlay {

    /**
     * The overlay's handlers call these methods; a non-null string from onUse or onTyped keeps the
     * overlay open and is shown as the error message.
     */
    interface Callback {
        /** Optional OCR correction shown in the picked-text line. */
        default OcrFix.Fix suggest(String text) { return null; }

        /** Use the selected words with their box and word indices. */
        String onUse(String text, float[] box, int[] wordIndices); // null = closed, else error

        /** Typed value; by default handled like onUse without box or indices. */
        default String onTyped(String text) { return onUse(text, null, null); }

        /**
         * Called after close, from the retake button, which exists only when OCR found no words;
         * the button does this only while typing is off.
         */
        void onRetake();

        /**
         * Called after close, from the cancel button and from onBack while the overlay is still
         * open.
         */
        void onCancel();
    }

    private final AppCompatActivity activity;
    private final Callback callback;
    private final PickOnPhotoView view;
    private final PickLogic logic;
    private final android.graphics.Bitmap photo;
    private final FrameLayout root;
    private final int mode;
    private final TextView tvPicked, tvMsg, btnUse, btnType, btnArea;
    private final EditText etType;
    /**
     * Non-null only in the no-text layout, so refresh uses the null check to tell the two action
     * rows apart.
     */
    private TextView retakeButton;
    private boolean typing;
    /**
     * Flips to false once, in close; the posted re-read result checks it so it does not touch a
     * removed overlay.
     */
    private boolean open = true;
    /**
     * True from the start of a background re-read until its result is posted; refresh reads it
     * only to show the re-reading line.
     */
    private boolean rereading;
    /**
     * rereadFor is set even when the crop fails, so the same selection text never starts a second
     * attempt; rereadText is the trimmed OCR result of the crop.
     */
    private String rereadFor, rereadText;
    /**
     * fix is recomputed on every refresh and read by setTyping, calendar and use; rereadFix is the
     * suggestion for rereadText.
     */
    private OcrFix.Fix rereadFix, fix;

    /**
     * Builds the whole view tree once; noText (no OCR items) hides the fit button and the picked
     * line and chooses the cancel/retake action row instead of the area/clear/cancel/use row.
     */
    private PickOverlay(AppCompatActivity a, Bitmap photo, List<PickLogic.Item> items, int mode, String title, String ocrNotice, Callback cb) {
        this.activity = a;
        this.callback = cb;
        this.photo = photo;
        this.mode = mode;
        logic = new PickLogic(items, mode);
        boolean noText = logic.items.isEmpty();
        root = new FrameLayout(a);
        root.setBackgroundColor(0xFF000000);
        // A clickable root consumes touches that no child handles, so they do not reach the
        // activity's views underneath.
        root.setClickable(true);

        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT here and in the other layout params.
        root.addView(c, new FrameLayout.LayoutParams(-1, -1));
        Ui.applyInsetsToOverlay(c);

        // Header: title, type toggle and fit-to-screen button.
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.HORIZONTAL);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.setPadding(Ui.dp(a, 16), Ui.dp(a, 10), Ui.dp(a, 8), Ui.dp(a, 2));
        c.addView(head, new LinearLayout.LayoutParams(-1, -2));
        TextView tvTitle = new TextView(a);
        tvTitle.setText(title);
        tvTitle.setTextColor(a.getResources().getColor(R.color.paper));
        tvTitle.setTextSize(18);
        tvTitle.setTypeface(null, Typeface.BOLD);
        // Width 0 with weight 1 gives the title all the leftover width, which pushes the two
        // buttons to the right edge.
        head.addView(tvTitle, new LinearLayout.LayoutParams(0, -2, 1));
        btnType = button(a, a.getString(R.string.pick_type), R.drawable.btn_secondary, R.color.paper);
        btnType.setMinHeight(Ui.dp(a, 40));
        btnType.setMinWidth(Ui.dp(a, 64));
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-2, -2);
        tlp.rightMargin = Ui.dp(a, 6);
        head.addView(btnType, tlp);
        TextView btnFit = button(a, a.getString(R.string.pick_fit), R.drawable.btn_secondary, R.color.paper);
        btnFit.setMinHeight(Ui.dp(a, 40));
        btnFit.setMinWidth(Ui.dp(a, 64));
        btnFit.setVisibility(noText ? View.GONE : View.VISIBLE);
        head.addView(btnFit, new LinearLayout.LayoutParams(-2, -2));

        TextView tvHint = new TextView(a);
        tvHint.setText(noText ? a.getString(R.string.pick_no_text) : ocrNotice);
        tvHint.setTextColor(a.getResources().getColor(R.color.paper_dim));
        tvHint.setTextSize(13);
        tvHint.setMaxLines(4);
        tvHint.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 8));
        c.addView(tvHint, new LinearLayout.LayoutParams(-1, -2));

        // The photo with the OCR words to pick from.
        view = new PickOnPhotoView(a);
        view.setData(photo, logic);
        // Height 0 with weight 1 lets the photo fill all vertical space left by the header, the
        // picked line and the action row.
        c.addView(view, new LinearLayout.LayoutParams(-1, 0, 1));

        tvPicked = new TextView(a);
        tvPicked.setTextColor(a.getResources().getColor(R.color.paper));
        tvPicked.setTextSize(26);
        tvPicked.setTypeface(null, Typeface.BOLD);
        tvPicked.setGravity(Gravity.CENTER);
        tvPicked.setMinHeight(Ui.dp(a, 64));
        tvPicked.setMaxLines(3);
        tvPicked.setPadding(Ui.dp(a, 16), Ui.dp(a, 8), Ui.dp(a, 16), Ui.dp(a, 4));
        tvPicked.setVisibility(noText ? View.GONE : View.VISIBLE);
        c.addView(tvPicked, new LinearLayout.LayoutParams(-1, -2));

        etType = new EditText(a);
        etType.setTextColor(a.getResources().getColor(R.color.paper));
        etType.setHintTextColor(a.getResources().getColor(R.color.paper_dim));
        etType.setTextSize(24);
        etType.setTypeface(null, Typeface.BOLD);
        etType.setGravity(Gravity.CENTER);
        etType.setSingleLine(true);
        etType.setBackgroundResource(R.drawable.bg_field);
        etType.setPadding(Ui.dp(a, 12), Ui.dp(a, 10), Ui.dp(a, 12), Ui.dp(a, 10));
        etType.setInputType(inputType(mode));
        etType.setImeOptions(EditorInfo.IME_ACTION_DONE);
        etType.setHint(mode == PickLogic.MODE_DATE ? "yyyy-mm-dd"
                : mode == PickLogic.MODE_AMOUNT ? "0.00"
                : mode == PickLogic.MODE_TIME ? "hh:mm" : "");
        // Stays hidden until setTyping(true) swaps it in for the picked line.
        etType.setVisibility(View.GONE);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(-1, -2);
        elp.leftMargin = Ui.dp(a, 16);
        elp.rightMargin = Ui.dp(a, 16);
        elp.topMargin = Ui.dp(a, 8);
        elp.bottomMargin = Ui.dp(a, 4);
        c.addView(etType, elp);

        tvMsg = new TextView(a);
        tvMsg.setTextColor(a.getResources().getColor(R.color.clay));
        tvMsg.setTextSize(14);
        tvMsg.setTypeface(null, Typeface.BOLD);
        tvMsg.setGravity(Gravity.CENTER);
        tvMsg.setPadding(Ui.dp(a, 16), 0, Ui.dp(a, 16), Ui.dp(a, 4));
        tvMsg.setVisibility(View.GONE);
        c.addView(tvMsg, new LinearLayout.LayoutParams(-1, -2));

        // Action row: cancel and retake when nothing was read, else area, clear, cancel and use.
        LinearLayout actions = new LinearLayout(a);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        actions.setPadding(Ui.dp(a, 8), Ui.dp(a, 4), Ui.dp(a, 8), Ui.dp(a, 10));
        c.addView(actions, new LinearLayout.LayoutParams(-1, -2));
        btnArea = button(a, a.getString(R.string.pick_select_area), R.drawable.btn_secondary, R.color.paper);
        TextView btnClear = button(a, a.getString(R.string.pick_clear), R.drawable.btn_secondary, R.color.paper);
        TextView btnCancel = button(a, a.getString(R.string.pick_cancel), R.drawable.btn_secondary, R.color.paper);
        btnUse = button(a, a.getString(R.string.pick_use), R.drawable.btn_use_on, R.color.on_forest);
        if (noText) {
            // While typing, the retake button confirms the typed value instead.
            TextView btnRetake = button(a, a.getString(R.string.pick_retake), R.drawable.btn_use_on, R.color.on_forest);
            actions.addView(btnCancel, weight(1f));
            actions.addView(btnRetake, weight(1.6f));
            btnRetake.setOnClickListener(v -> { if (typing) use(); else retake(); });
            retakeButton = btnRetake;
        } else {
            actions.addView(btnArea, weight(1f));
            actions.addView(btnClear, weight(1f));
            actions.addView(btnCancel, weight(1f));
            actions.addView(btnUse, weight(1.3f));
        }
        // The same button enters typing mode and returns to the photo; refresh relabels it.
        btnType.setOnClickListener(v -> setTyping(!typing));
        etType.setOnEditorActionListener((v, id, ev) -> {
            if (id == EditorInfo.IME_ACTION_DONE) { use(); return true; }
            return false;
        });
        btnFit.setOnClickListener(v -> view.resetZoom());
        btnArea.setOnClickListener(v -> {
            if (typing) {
                if (mode == PickLogic.MODE_DATE) calendar(); // while typing a date the area button opens the calendar
                return;
            }
            view.setRectMode(!view.isRectMode());
            refresh();
        });
        // While typing this only empties the field; otherwise it clears the selection, has the
        // view redraw it and refreshes the picked line.
        btnClear.setOnClickListener(v -> {
            if (typing) { etType.setText(""); return; }
            logic.clear();
            view.selectionChanged();
            refresh();
        });
        btnCancel.setOnClickListener(v -> cancel());
        btnUse.setOnClickListener(v -> use());
        // The view calls refresh after each selection change; close removes this listener again.
        view.setListener(PickOverlay.this::refresh);
        // The first refresh sets the picked line and the button states before the overlay is
        // shown.
        refresh();
    }

    /** Switches between picking on the photo and typing the value by hand. */
    private void setTyping(boolean on) {
        // Sets the flag before refresh runs at the end, because refresh derives every button label
        // from it.
        typing = on;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (on) {
            // Pre-fill the suggestion, else the picked text; raw picks for dates and numbers start empty, times are normalized.
            String pre = fix != null ? fix.value : logic.text();
            // Text mode (any other mode value) keeps the raw picked text; mode 3 falls back to an
            // empty field when normalizeTimeInput returns null.
            if (fix == null && (mode == PickLogic.MODE_DATE || mode == PickLogic.MODE_AMOUNT || mode == PickLogic.MODE_TIME)) {
                pre = mode == PickLogic.MODE_TIME ? ReceiptText.normalizeTimeInput(pre) : null;
                if (pre == null) pre = "";
            }
            etType.setText(pre);
            // Puts the cursor after the pre-filled text so typing appends to it.
            etType.setSelection(etType.getText().length());
            // Clears an error left over from an earlier rejected onTyped.
            etType.setError(null);
            etType.setVisibility(View.VISIBLE);
            tvPicked.setVisibility(View.GONE);
            etType.requestFocus();
            // For dates the calendar opens instead of the soft keyboard.
            if (mode == PickLogic.MODE_DATE) calendar();
            else if (imm != null) imm.showSoftInput(etType, InputMethodManager.SHOW_IMPLICIT);
        } else {
            etType.setVisibility(View.GONE);
            // The picked line comes back only when there are OCR items, matching the constructor.
            tvPicked.setVisibility(logic.items.isEmpty() ? View.GONE : View.VISIBLE);
            if (imm != null) imm.hideSoftInputFromWindow(etType.getWindowToken(), 0);
        }
        refresh();
    }

    /** Opens a date picker set to the typed date, else the suggestion, else today. */
    private void calendar() {
        String current = etType.getText().toString().trim();
        // The typed text is used only when it has the exact yyyy-mm-dd shape; otherwise the
        // suggestion's value is tried, and today is used when neither fits.
        if (!current.matches("\\d{4}-\\d{2}-\\d{2}")) current = fix != null ? fix.value : null;
        int y, m, d;
        if (current != null && current.matches("\\d{4}-\\d{2}-\\d{2}")) {
            y = Integer.parseInt(current.substring(0, 4));
            // Calendar months are zero-based, so characters 5-6 reading "07" give m = 6.
            m = Integer.parseInt(current.substring(5, 7)) - 1;
            d = Integer.parseInt(current.substring(8, 10));
        } else {
            Calendar cal = Calendar.getInstance();
            y = cal.get(Calendar.YEAR);
            m = cal.get(Calendar.MONTH);
            d = cal.get(Calendar.DAY_OF_MONTH);
        }
        // An exception while building or showing the dialog is swallowed, and the field keeps its
        // text.
        try {
            new DatePickerDialog(activity, (picker, year, month, day) -> {
                // The listener's month is zero-based, so one is added before IdUtil.iso formats
                // it.
                etType.setText(IdUtil.iso(year, month + 1, day));
                etType.setSelection(etType.getText().length());
                etType.setError(null);
            }, y, m, d).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Width 0 with weights splits the row in proportion: area, clear and cancel at 1 each and use
     * at 1.3 give the use button 1.3/4.3, about 30% of the width; the 4 margins are raw pixels,
     * not dp.
     */
    private static LinearLayout.LayoutParams weight(float w) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, w);
        p.leftMargin = 4;
        p.rightMargin = 4;
        return p;
    }

    /**
     * Shared styling for every header and action button, including a 48dp minimum height.
     */
    private static TextView button(AppCompatActivity a, String text, int bg, int color) {
        TextView b = new TextView(a);
        b.setText(text);
        b.setBackgroundResource(bg);
        b.setTextColor(a.getResources().getColor(color));
        b.setGravity(Gravity.CENTER);
        b.setTextSize(14);
        b.setTypeface(null, Typeface.BOLD);
        b.setMinHeight(Ui.dp(a, 48));
        b.setPadding(Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6), Ui.dp(a, 6));
        b.setClickable(true);
        return b;
    }

    /**
     * Only the UI thread calls this: click handlers, the view listener and the posted re-read
     * result.
     */
    private void refresh() {
        String text = logic.text();
        tvMsg.setVisibility(View.GONE);
        fix = null;
        if (text.length() > 0) {
            // The callback's suggestion for the current selection comes first; the re-read may
            // replace it on the next line.
            fix = callback.suggest(text);
            // The re-read suggestion replaces a missing one, or a corrected one when it needed no correction itself.
            if (rereadFix != null && text.equals(rereadFor) && (fix == null || fix.corrected && !rereadFix.corrected)) fix = rereadFix;
            // Dates and amounts without an exact suggestion: re-read the selected box once in the background.
            if ((fix == null || fix.corrected) && !text.equals(rereadFor) && (mode == PickLogic.MODE_DATE || mode == PickLogic.MODE_AMOUNT)) {
                reread(text);
            }
        }
        // Four display cases: nothing picked, a corrected suggestion, a re-read still running, or
        // the plain selection text.
        if (text.length() == 0) {
            tvPicked.setText(R.string.pick_nothing_yet);
            tvPicked.setAlpha(0.6f);
        } else if (fix != null && fix.corrected) {
            // Line 2 shows the raw reading at half size under the corrected value.
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(activity.getString(R.string.pick_corrected, fix.value));
            int l1 = ssb.length();
            ssb.append('\n').append(activity.getString(R.string.pick_read_as,
                    rereadText != null && fix == rereadFix ? rereadText : text));
            // The span starts at l1, the appended newline, so only the second line is drawn at
            // half size.
            ssb.setSpan(new RelativeSizeSpan(0.5f), l1, ssb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPicked.setText(ssb);
            tvPicked.setAlpha(1f);
        } else if (rereading && fix == null) {
            android.text.SpannableStringBuilder ssb = new android.text.SpannableStringBuilder(text);
            int l1 = ssb.length();
            ssb.append('\n').append(activity.getString(R.string.pick_rereading));
            ssb.setSpan(new RelativeSizeSpan(0.5f), l1, ssb.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvPicked.setText(ssb);
            tvPicked.setAlpha(1f);
        } else {
            tvPicked.setText(text);
            tvPicked.setAlpha(1f);
        }
        btnType.setText(typing ? R.string.pick_back_to_photo : R.string.pick_type);
        btnType.setBackgroundResource(typing ? R.drawable.btn_use_on : R.drawable.btn_secondary);
        btnType.setTextColor(activity.getResources().getColor(typing ? R.color.on_forest : R.color.paper));
        // In the no-text layout this button reads use while typing, since its click handler then
        // calls use.
        if (retakeButton != null) retakeButton.setText(typing ? R.string.pick_use : R.string.pick_retake);

        // Use button: greyed out while nothing is picked and nothing is being typed.
        boolean on = typing || !logic.isEmpty();
        btnUse.setBackgroundResource(on ? R.drawable.btn_use_on : R.drawable.btn_secondary);
        // Alpha 0x80 of 0xFF draws the disabled label at about half opacity; use still returns
        // early when nothing is picked.
        btnUse.setTextColor(colorWithAlpha(on ? R.color.on_forest : R.color.paper, on ? 0xFF : 0x80));
        int pad = Ui.dp(activity, 6);
        // Setting a background resource can take over the drawable's own padding, so the 6dp
        // padding is set again.
        btnUse.setPadding(pad, pad, pad, pad);

        if (typing) {
            // While typing, the area button opens the calendar for dates and is hidden otherwise.
            btnArea.setText(R.string.pick_calendar);
            btnArea.setBackgroundResource(R.drawable.btn_secondary);
            // INVISIBLE rather than GONE keeps the button's share of the row, so the other buttons
            // do not move.
            btnArea.setVisibility(mode == PickLogic.MODE_DATE ? View.VISIBLE : View.INVISIBLE);
        } else {
            btnArea.setVisibility(View.VISIBLE);
            // Highlighted while drawing an area.
            btnArea.setText(view.isRectMode() ? R.string.pick_move_photo : R.string.pick_select_area);
            btnArea.setBackgroundResource(view.isRectMode() ? R.drawable.btn_use_on : R.drawable.btn_secondary);
        }
    }

    /**
     * Re-reads the selected box in the background; meanwhile the picked-text line says so. The OCR runs off the main
     * thread and posts its result back to it.
     */
    private void reread(String selection) {
        // rereadFor is updated before the early returns, so a missing box or an unusable photo
        // still marks this selection as tried.
        float[] box = logic.box();
        rereadFor = selection;
        rereadText = null;
        rereadFix = null;
        rereading = false;
        if (box == null || photo == null || photo.isRecycled()) return;
        final android.graphics.Bitmap crop;
        try {
            crop = DigitPrep.prepare(photo, box); // UI-thread read of a live bitmap
            if (crop == null) return;
        } catch (Throwable ignored) {
            return;
        }
        // Set only once a crop exists, so the re-reading line never shows for a re-read that did
        // not start.
        rereading = true;
        Thread t = new Thread(() -> {
            String text = null;
            Ocr ocr = null;
            try {
                // The worker builds its own Ocr and, in finally, closes it and recycles the crop,
                // even when recognition throws.
                ocr = new Ocr();
                text = joinLines(ocr.recognizeBlocking(crop));
            } catch (Throwable ignored) {
            } finally {
                if (ocr != null) ocr.close();
                crop.recycle();
            }
            final String result = text;
            activity.runOnUiThread(() -> {
                if (!open || !selection.equals(rereadFor)) return; // selection moved or picker closed
                rereading = false;
                // A blank or failed result leaves rereadText and rereadFix null, so refresh falls
                // back to the callback's own suggestion.
                if (result != null && result.trim().length() > 0) {
                    rereadText = result.trim();
                    rereadFix = callback.suggest(rereadText);
                }
                refresh();
            });
        }, "pick-reread");
        // Marked daemon, and an unfinished re-read never blocks the overlay from closing.
        t.setDaemon(true);
        t.start();
    }

    /** Lines in top-to-bottom order joined by spaces; null when there are none. */
    private static String joinLines(java.util.List<OcrLine> lines) {
        if (lines == null || lines.isEmpty()) return null;
        ArrayList<OcrLine> sorted = new ArrayList<>(lines);
        // Collections.sort is stable, so lines with the same t keep their OCR order; lines at t 40
        // "12.50" and t 10 "TOTAL" join as "TOTAL 12.50".
        Collections.sort(sorted, new Comparator<OcrLine>() {
            @Override
            public int compare(OcrLine a, OcrLine b) {
                return Float.compare(a.t, b.t);
            }
        });
        StringBuilder sb = new StringBuilder();
        for (OcrLine l : sorted) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(l.text);
        }
        return sb.toString();
    }

    /**
     * Keeps the resource colour's RGB and replaces only its alpha, as refresh does for the
     * disabled use label.
     */
    private int colorWithAlpha(int resId, int alpha) {
        int rgb = activity.getResources().getColor(resId);
        return Color.argb(alpha, Color.red(rgb), Color.green(rgb), Color.blue(rgb));
    }

    private void use() {
        if (typing) {
            // A blank typed value is ignored without calling the callback or showing an error.
            String typed = etType.getText().toString().trim();
            if (typed.length() == 0) return;
            String err = callback.onTyped(typed);
            if (err == null) {
                // Hide the keyboard before closing.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(etType.getWindowToken(), 0);
                close();
            } else etType.setError(err);
            return;
        }
        if (logic.isEmpty()) return;
        // Only a corrected suggestion replaces the picked words; otherwise the raw selection text
        // is sent along with its box and word indices.
        String value = fix != null && fix.corrected ? fix.value : logic.text();
        String err = callback.onUse(value, logic.box(), logic.indices());
        if (err == null) close();
        else {
            // The error stays visible until the next refresh, which hides tvMsg again.
            tvMsg.setText(err);
            tvMsg.setVisibility(View.VISIBLE);
        }
    }

    private void cancel() {
        // Closing first means isOpen already returns false while onCancel runs.
        close();
        callback.onCancel();
    }

    private void retake() {
        close();
        callback.onRetake();
    }

    /**
     * Adds the overlay above everything in the activity's content frame; the caller keeps the
     * returned instance to route back presses to onBack and to query isOpen.
     */
    static PickOverlay show(AppCompatActivity a, Bitmap photo, List<PickLogic.Item> items, int mode, String title, String ocrNotice, Callback cb) {
        PickOverlay o = new PickOverlay(a, photo, items, mode, title, ocrNotice, cb);
        ViewGroup content = a.findViewById(android.R.id.content);
        content.addView(o.root, new FrameLayout.LayoutParams(-1, -1));
        return o;
    }

    boolean isOpen() {
        return open;
    }

    /** Back press cancels the pick. */
    void onBack() {
        // Once the overlay is closed, a back press does nothing here.
        if (open) cancel();
    }

    void close() {
        // Repeated calls are no-ops; close never calls the callback, as cancel, retake and use do
        // that themselves.
        if (!open) return;
        open = false;
        // Detaching the listener stops the photo view from calling refresh after the overlay is
        // removed.
        view.setListener(null);
        if (typing) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(etType.getWindowToken(), 0);
        }
        ViewGroup parent = (ViewGroup) root.getParent();
        // The root is removed only if it is still attached to a parent.
        if (parent != null) parent.removeView(root);
    }

    /**
     * Matches the keyboard to the mode: mode 1 gets digits with a decimal point, 2 and 3 date and
     * time layouts, and any other mode capitalised text.
     */
    private static int inputType(int mode) {
        if (mode == PickLogic.MODE_AMOUNT) return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        if (mode == PickLogic.MODE_DATE) return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE;
        if (mode == PickLogic.MODE_TIME) return InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME;
        return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
    }
}
