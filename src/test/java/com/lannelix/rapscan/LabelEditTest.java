package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A new label format made from a photo (LabelEditActivity, LabelEditView), then read in mode label. */
@RunWith(RobolectricTestRunner.class)
public class LabelEditTest {

    @After
    public void coverLens() {
        TestCamera.clear();
    }

    /** The editor with the camera on the image: the shutter pressed until a photo is taken, then run until it is read. */
    static LabelEditActivity shoot(Bitmap image) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        TestCamera.sees(image);
        LabelEditActivity edit = Robolectric.buildActivity(LabelEditActivity.class).setup().get();
        View status = edit.findViewById(R.id.tvStatus);
        TestCamera.runUntil(() -> {
            if (edit.findViewById(R.id.editPane).getVisibility() == View.VISIBLE) return status.getVisibility() != View.VISIBLE;
            edit.findViewById(R.id.btnShutter).performClick();
            return false;
        });
        return edit;
    }

    /** A card of fixed text with a serial number and a lot line, drawn k times its size at (dx, dy). */
    private static Bitmap card(int w, int h, float dx, float dy, float k, String serial) {
        Bitmap page = TestCamera.whitePage(w, h);
        Canvas canvas = new Canvas(page);
        canvas.translate(dx, dy);
        canvas.scale(k, k);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(36);
        canvas.drawText("ACME PARTS LTD", 40, 80, paint);
        canvas.drawText("Customer copy keep", 40, 160, paint);
        canvas.drawText(serial, 40, 300, paint);
        canvas.drawText("Lot 7731", 40, 420, paint);
        return page;
    }

    /** A finger on the editor's view at photo pixels (x0, y0), moved to (x1, y1), lifted; then OK in the dialog it opens. */
    private static void touch(View view, float x0, float y0, float x1, float y1) {
        float s = Math.min(view.getWidth() / 900f, view.getHeight() / 600f);
        float ox = (view.getWidth() - 900 * s) / 2, oy = (view.getHeight() - 600 * s) / 2;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 3; i++) {
            MotionEvent e = MotionEvent.obtain(0, 0, actions[i], ox + (i == 0 ? x0 : x1) * s, oy + (i == 0 ? y0 : y1) * s, 0);
            view.dispatchTouchEvent(e);
            e.recycle();
        }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void aTappedLineAndADrawnBoxMakeATextFormat() throws Exception {
        LabelEditActivity edit = shoot(card(900, 600, 0, 0, 1, "SN48213"));
        View photo = edit.findViewById(R.id.editView);
        touch(photo, 120, 290, 120, 290);
        touch(photo, 20, 360, 300, 450);
        ViewGroup rows = edit.findViewById(R.id.fieldsBox);
        assertEquals("field1: SN48213", ((TextView) rows.getChildAt(0)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().startsWith("field2: Lot"));
        ((TextView) edit.findViewById(R.id.etFormatName)).setText("Card");
        edit.findViewById(R.id.btnSave).performClick();
        assertTrue(edit.isFinishing());

        TestCamera.sees(card(1200, 900, 150, 120, 0.8f, "SN77001"));
        Intent result = LabelActivityTest.scan("Card");
        assertEquals("SN77001", result.getStringExtra("field_field1"));
        assertEquals("SN77001", result.getStringExtra("SCAN_RESULT"));
    }
}
