package com.lannelix.rapscan;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The app's start in its host, Robolectric (a runner, not a test; the name keeps it out of the
 * plain test run). It starts MainActivity, or the intent of a rapscan:// URI, and follows each
 * activity that the running one starts, as the system would: results go back to the starter,
 * also across FLAG_ACTIVITY_FORWARD_RESULT hand-overs. It runs the main looper for the seconds
 * given, clicks the views named by id in order (each once it is shown, after a pause), prints
 * each screen's visible texts when it is covered, finishes or is left open at the end, saves it
 * as target/launch-N-Name.png, and prints the result code and extras the started activity
 * answers with. System properties: launch.uri, launch.seconds (10), launch.click (ids, comma
 * separated), launch.pause (seconds before each click, 1); rapscan.camera is the image file or
 * folder that the camera stand-in sees.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    private static final long STEP_MS = 20;

    /** A running activity and where its result goes. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;
        Activity activity;
        boolean started, resumed;
        /** The starter waiting for the result (null: none), and its request code. */
        Screen resultTo;
        int requestCode = -1;
        /** Results that reach this screen when it comes back to the front. */
        final List<Object[]> results = new ArrayList<>();
    }

    private final List<Screen> screens = new ArrayList<>();
    private Application app;
    private PrintStream out;
    /** The screen that answers the caller: the first, or the one it handed over to. */
    private Screen answering;
    private int shots;

    @Test public void start() throws Exception {
        run(System.getProperty("launch.uri", ""),
                Double.parseDouble(System.getProperty("launch.seconds", "10")),
                System.getProperty("launch.click", ""),
                Double.parseDouble(System.getProperty("launch.pause", "1")), System.out);
    }

    void run(String uri, double seconds, String clicks, double pause, PrintStream out)
            throws Exception {
        this.out = out;
        app = RuntimeEnvironment.getApplication();
        // As a user who allowed the camera on the first start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = uri.isEmpty() ? new Intent(app, MainActivity.class)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        Class<? extends Activity> first = resolve(intent);
        if (first == null) return;
        answering = open(first, intent);
        ArrayDeque<String> toClick = new ArrayDeque<>();
        for (String id : clicks.split(",")) if (!id.trim().isEmpty()) toClick.add(id.trim());
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        long nextClick = System.currentTimeMillis() + (long) (pause * 1000);
        while (!screens.isEmpty() && System.currentTimeMillis() < end) {
            // The looper's clock moves with the wall clock, so posted delays come due.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
            follow();
            if (toClick.isEmpty() || screens.isEmpty() || System.currentTimeMillis() < nextClick)
                continue;
            View v = find(toClick.peek());
            if (v == null) continue;
            out.println("-- click " + toClick.poll());
            v.performClick();
            nextClick = System.currentTimeMillis() + (long) (pause * 1000);
        }
        if (!screens.isEmpty()) show(screens.get(screens.size() - 1), "open");
        for (String id : toClick) out.println("-- not shown, not clicked: " + id);
        int code = shadowOf(answering.activity).getResultCode();
        out.println("== result" + (screens.contains(answering) ? " (still open)" : "") + ": "
                + (code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED
                ? "RESULT_CANCELED" : String.valueOf(code)));
        Intent data = shadowOf(answering.activity).getResultIntent();
        Bundle extras = data == null ? null : data.getExtras();
        if (extras != null)
            for (String key : new TreeSet<>(extras.keySet())) out.println("  " + key + " = " + extras.get(key));
    }

    /** The app's activity that the intent resolves to; null (and a note) for any other. */
    private Class<? extends Activity> resolve(Intent intent) throws Exception {
        ResolveInfo ri = app.getPackageManager().resolveActivity(intent, 0);
        if (ri != null && app.getPackageName().equals(ri.activityInfo.packageName))
            return Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
        out.println("-- started outside the app: " + intent);
        return null;
    }

    private Screen open(Class<? extends Activity> type, Intent intent) {
        Screen s = new Screen();
        s.controller = Robolectric.buildActivity(type, intent);
        s.activity = s.controller.get();
        screens.add(s);
        s.controller.create();
        // An activity that finishes in onCreate (a hand-over) is neither started nor resumed.
        if (!s.activity.isFinishing()) {
            s.controller.start().postCreate(null).resume().visible();
            s.started = s.resumed = true;
        }
        return s;
    }

    /** Follows the activities the front one started, then closes the finished ones. */
    private void follow() throws Exception {
        followStarts(screens.get(screens.size() - 1));
        closeFinished();
    }

    /**
     * Opens the activities that a screen started; a screen that handed over while it was opened
     * has its own starts followed at once, so that a forwarded result keeps its way back.
     */
    private void followStarts(Screen from) throws Exception {
        ArrayList<ShadowActivity.IntentForResult> started = new ArrayList<>();
        // Robolectric hands the latest first.
        for (ShadowActivity.IntentForResult s;
                (s = shadowOf(from.activity).getNextStartedActivityForResult()) != null; )
            started.add(0, s);
        for (ShadowActivity.IntentForResult s : started) {
            Class<? extends Activity> type = resolve(s.intent);
            if (type == null) continue;
            if (from.resumed) {
                show(from, "starts " + type.getSimpleName());
                from.controller.pause();
                from.resumed = false;
            }
            Screen next = open(type, s.intent);
            if ((s.intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) {
                // The starter's own caller gets the result from the new one instead.
                next.resultTo = from.resultTo;
                next.requestCode = from.requestCode;
                from.resultTo = null;
                from.requestCode = -1;
                if (answering == from) answering = next;
            } else if (s.requestCode >= 0) {
                next.resultTo = from;
                next.requestCode = s.requestCode;
            }
            if (from.started && !from.activity.isFinishing()) {
                from.controller.stop();
                from.started = false;
            }
            if (!next.started) followStarts(next);
        }
    }

    private void closeFinished() throws Exception {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Screen s = screens.get(i);
            if (!s.activity.isFinishing()) continue;
            boolean front = i == screens.size() - 1;
            show(s, "finished");
            screens.remove(i);
            if (s.resultTo != null && s.requestCode >= 0)
                s.resultTo.results.add(new Object[]{s.requestCode,
                        shadowOf(s.activity).getResultCode(), shadowOf(s.activity).getResultIntent()});
            if (s.resumed) s.controller.pause();
            if (front && !screens.isEmpty()) {
                Screen back = screens.get(screens.size() - 1);
                if (!back.started) back.controller.restart();
                back.started = true;
                for (Object[] r : back.results)
                    shadowOf(back.activity).internalCallDispatchActivityResult(
                            null, (Integer) r[0], (Integer) r[1], (Intent) r[2]);
                back.results.clear();
                back.controller.resume();
                back.resumed = true;
            }
            if (s.started) s.controller.stop();
            s.controller.destroy();
        }
    }

    /** The shown view with that id name in the front dialog or screen; null while there is none. */
    private View find(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        if (v == null) v = screens.get(screens.size() - 1).activity.findViewById(id);
        return v != null && v.isShown() ? v : null;
    }

    /** Prints the screen's shown texts (and the front dialog's) and saves it as a PNG. */
    private void show(Screen s, String what) throws Exception {
        String name = s.activity.getClass().getSimpleName();
        out.println("== " + name + " (" + what + ")");
        View root = s.activity.getWindow().getDecorView();
        texts(root);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            out.println("  dialog:");
            texts(d.getWindow().getDecorView());
        }
        if (root.getWidth() == 0 || root.getHeight() == 0) return;
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target", "launch-" + (++shots) + "-" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        out.println("  saved " + png);
    }

    private void texts(View v) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String id = "";
            try {
                if (v.getId() != View.NO_ID) id = "[" + v.getResources().getResourceEntryName(v.getId()) + "] ";
            } catch (RuntimeException e) {
                // An id made in code has no name.
            }
            out.println("  " + id + ((TextView) v).getText().toString().replace("\n", " | "));
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i));
    }
}
