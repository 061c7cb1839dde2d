package com.lannelix.rapscan;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The frozen-preview and shutter state of the photo screen: shows a pinned
 * frame, the shutter row or the spinner, and recycles the frozen bitmap.
 */
final class PhotoStage {
    private final ImageView frozen;
    private final View shutterBar, progress, shutter;
    private Bitmap shown;

    PhotoStage(AppCompatActivity a, View.OnClickListener onShutter) {
        frozen = a.findViewById(R.id.ivFrozen);
        progress = a.findViewById(R.id.progress);
        shutterBar = a.findViewById(R.id.shutterBar);
        shutter = a.findViewById(R.id.btnShutter);
        shutter.setSelected(true);
        shutter.setOnClickListener(onShutter);
    }

    /** Dims the shutter and gives it a spoken reason while not ready. */
    void setShutterReady(boolean ready) {
        shutter.setAlpha(ready ? 1f : .35f);
        shutter.setContentDescription(ready ? null
                : shutter.getResources().getString(R.string.camera_getting_ready));
    }

    /** @param f the frame to pin, or null to hide the frozen view. */
    void showFrozen(Bitmap f) {
        // The new bitmap is set before the old one is recycled, so the view never shows a recycled
        // bitmap; passing the same bitmap again does not recycle it.
        Bitmap old = shown;
        shown = f;
        frozen.setImageBitmap(f);
        frozen.setVisibility(f == null ? View.GONE : View.VISIBLE);
        if (old != null && old != f) old.recycle(); // recycle the replaced bitmap
    }

    void clearFrozen() {
        showFrozen(null);
    }

    /** Shows the shutter row and/or the spinner; returning to the shutter
     *  row also drops the frozen frame. */
    void setState(boolean idle, boolean loading) {
        shutterBar.setVisibility(idle ? View.VISIBLE : View.GONE);
        progress.setVisibility(loading ? View.VISIBLE : View.GONE);
        // Clearing recycles the pinned bitmap, so callers must not use it afterwards.
        if (idle) clearFrozen();
    }

    void release() {
        // Detach from the view before recycling; clearing shown prevents a second recycle.
        frozen.setImageBitmap(null);
        if (shown != null) {
            shown.recycle();
            shown = null;
        }
    }
}
