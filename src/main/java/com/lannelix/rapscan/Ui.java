package com.lannelix.rapscan;

import android.content.Context;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Small view helpers. */
public final class Ui {

    /**
     * Static helpers only; no instances.
     */
    private Ui() {}

    /** Convert density-independent pixels to real pixels. */
    public static int dp(Context c, float dp) {
        // Rounds to the nearest pixel.
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Apply system-bar / display-cutout padding to a view, so content clears the status and
     * navigation bars, and the cutout, on every edge. The padding composes with the view's existing
     * padding, which is captured once: call this after the XML padding is set and do not touch that
     * padding afterwards.
     */
    public static void applyInsets(final View view) {
        // The base padding is captured once: reading it inside the listener would stack the insets
        // on each dispatch.
        final int l = view.getPaddingLeft(), t = view.getPaddingTop(),
                r = view.getPaddingRight(), b = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat wi) {
                Insets i = wi.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                v.setPadding(l + i.left, t + i.top, r + i.right, b + i.bottom);
                // The insets are returned unconsumed so child views still receive them.
                return wi;
            }
        });
        // Requested so the listener runs even if insets were already dispatched before it was set.
        ViewCompat.requestApplyInsets(view);
    }

    /**
     * {@link #applyInsets(View)} for an overlay view: besides the inset listener, the padding is
     * also set from the window's current insets when the view is attached, and again on the next
     * main-thread pass, after which insets are requested anew.
     */
    public static void applyInsetsToOverlay(final View view) {
        // This is the same base padding that applyInsets captures, so both paths produce identical
        // padding.
        final int l = view.getPaddingLeft(), t = view.getPaddingTop(),
                r = view.getPaddingRight(), b = view.getPaddingBottom();
        applyInsets(view);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                padFromWindow(v, l, t, r, b);
                // The window's insets may not be available yet; re-apply on the next pass.
                v.post(new Runnable() {
                    @Override public void run() {
                        padFromWindow(v, l, t, r, b);
                        ViewCompat.requestApplyInsets(v);
                    }
                });
            }
            @Override public void onViewDetachedFromWindow(View v) {}
        });
    }

    /**
     * Set the padding from the window's current insets (the synchronous twin of applyInsets).
     * Does nothing while no root window insets are available.
     */
    private static void padFromWindow(View view, int l, int t, int r, int b) {
        WindowInsetsCompat wi = ViewCompat.getRootWindowInsets(view);
        // The insets are unavailable until the view is attached and they have been dispatched.
        if (wi == null) return;
        Insets i = wi.getInsets(
                WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(l + i.left, t + i.top, r + i.right, b + i.bottom);
    }

    /**
     * Like {@link #applyInsets(View)}, but also pushes content above the soft keyboard (the bottom
     * inset becomes the larger of the system-bar/cutout inset and the IME inset). The padding
     * composes with the view's existing padding, captured once: call this after the XML padding is
     * set and do not touch it afterwards.
     */
    public static void applyInsetsWithKeyboard(final View view) {
        final int l = view.getPaddingLeft(), t = view.getPaddingTop(),
                r = view.getPaddingRight(), b = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @Override public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat wi) {
                Insets i = wi.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                Insets ime = wi.getInsets(WindowInsetsCompat.Type.ime());
                // Max rather than sum, because both insets are measured from the window's bottom
                // edge and the keyboard inset already spans the bar.
                v.setPadding(l + i.left, t + i.top, r + i.right, b + Math.max(i.bottom, ime.bottom));
                return wi;
            }
        });
        ViewCompat.requestApplyInsets(view);
    }
}
