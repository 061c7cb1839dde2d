package com.lannelix.rapscan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves camera frames as PNG files on a single low-priority background thread. Which frames are
 * saved is decided by {@link SavePlan}; the session info text and its PNG render are written once.
 */
final class FrameSaver {
    static final String FOLDER = "RapScanTest";

    /** Live zoom value used in the file names. */
    interface ZoomSource { float zoom(); }

    /**
     * Only auto saves (decision 1) are dropped at this limit. Marked saves (decision 2) are queued
     * however many are pending.
     */
    private static final int MAX_QUEUED = 3;               // drop new auto saves if this many are still pending
    private final Context app;
    private final ZoomSource zoomSource;
    private final SavePlan plan = new SavePlan();
    private final AtomicInteger seq = new AtomicInteger();
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicBoolean infoDone = new AtomicBoolean(false);
    /**
     * Fixed when the saver is built, so every file of one saver shares this stamp. The seq counter
     * keeps the frame names apart.
     */
    private final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    /**
     * One thread runs saves in submission order. It is a daemon so pending saves never keep the
     * process alive.
     */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(final Runnable r) {
            // Run the saver at minimum priority so PNG/MediaStore I/O can't compete with the analysis core.
            Thread t = new Thread(new Runnable() { public void run() {
                // Process.setThreadPriority changes the calling thread, so it must run here on the
                // new thread, before the task. If it fails, the task still runs at Java
                // MIN_PRIORITY.
                try { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND); } catch (RuntimeException ignore) {}
                r.run();
            }}, "rapscan-save");
            t.setPriority(Thread.MIN_PRIORITY); t.setDaemon(true); return t;
        }
    });

    /**
     * The application context is kept so a long-lived saver holds no activity.
     */
    FrameSaver(Context context, ZoomSource zoomSource) {  app = context.getApplicationContext(); this.zoomSource = zoomSource; }

    /**
     * Copy the frame's luma rows (stride x rows) synchronously, then hand the copy to the worker.
     * Auto saves are dropped while MAX_QUEUED are still pending; frames shorter than the rows are ignored.
     */
    void offer(byte[] data, int stride, int outW, int outH, final int rotation, boolean mark) {
        // A stride smaller than the width would make rows overlap, so such frames are refused.
        if (data == null || outW <= 0 || outH <= 0 || stride < outW) return;
        final byte[] copy;
        try {
            // The last row needs only outW bytes, not a full stride. With stride 1024, outW 1000
            // and outH 2, need is 1024 + 1000 = 2024.
            int need = (outH - 1) * stride + outW;
            if (data.length < need) return;
            // The plan is asked only after the size checks, so frames that are too short never
            // reach SavePlan.decide.
            int decision = plan.decide(SystemClock.uptimeMillis(), mark);
            if (decision == SavePlan.NONE) return;                                        // not saved
            if (decision == SavePlan.REGULAR && queued.get() >= MAX_QUEUED) return;       // auto save while the queue is full
            // The rows are copied before returning, so the caller may reuse data as soon as offer
            // returns; the worker only sees the copy.
            copy = new byte[need];
            System.arraycopy(data, 0, copy, 0, need);
            final String name = SavePlan.name(stamp, seq.incrementAndGet(), outW, outH, rotation,
                    zoomSource == null ? 1f : zoomSource.zoom(), decision == SavePlan.HIT);
            // Passed to savePng as stride, width and height.
            final int rowStride = stride, width = outW, height = outH;
            // The counter is raised before execute so the full-queue check sees this task. The
            // task lowers it in finally, and a rejected execute (after close) lowers it at once.
            queued.incrementAndGet();
            try {
            exec.execute(new Runnable() { public void run() {
                try {
                    savePng(name, copy, rowStride, width, height);
                } catch (Throwable ignore) {}
                finally { queued.decrementAndGet(); }
            }});
            } catch (RuntimeException reject) { queued.decrementAndGet(); }
        } catch (Throwable ignore) {}
    }

    /**
     * Write the session info text and a PNG render of it, once, on the background thread.
     * The text goes to the app's external FOLDER, the PNG through {@link #store}. compareAndSet
     * makes it run only once; infoWritten() reports whether it was started.
     */
    void writeInfoOnce(final String version, final String cameraId, final String analysisText, final String previewText, final java.util.ArrayList<String> debugLines, final String session) {
        writeInfoOnce(version, cameraId, analysisText, previewText, debugLines, session, "");
    }

    /** As above, with the backend name passed to the report. */
    void writeInfoOnce(final String version, final String cameraId, final String analysisText, final String previewText, final java.util.ArrayList<String> debugLines, final String session, final String backend) {
        // The flag is set before scheduling. A rejected execute still leaves it set, so
        // infoWritten means started, not finished.
        if (!infoDone.compareAndSet(false, true)) return;
        try {
            exec.execute(new Runnable() { public void run() {
                try {
                    String info = CameraReport.build(app, version, cameraId, analysisText, previewText, debugLines, session, backend);
                    String base = "rs_" + stamp + "_info";
                    try {
                        File dir = app.getExternalFilesDir(FOLDER);
                        // The text file is skipped when external storage is unavailable. The PNG
                        // below is still attempted through store.
                        if (dir != null && (dir.isDirectory() || dir.mkdirs())) {
                            java.io.FileOutputStream os = new java.io.FileOutputStream(new File(dir, base + ".txt"));
                            try { os.write(info.getBytes(java.nio.charset.StandardCharsets.UTF_8)); } finally { os.close(); }
                        }
                    } catch (Throwable ignore) {}
                    try {
                        Bitmap bmp = render(info);
                        saveBitmap(base + ".png", bmp);
                        bmp.recycle();
                    } catch (Throwable ignore) {}
                } catch (Throwable ignore) {}
            }});
        } catch (RuntimeException ignore) {}
    }

    boolean infoWritten() { return infoDone.get(); }

    /**
     * shutdown lets already queued saves finish. Later offer and writeInfoOnce calls are rejected
     * and ignored.
     */
    void close() { try { exec.shutdown(); } catch (RuntimeException ignore) {} }

    /** Luma channel to a grayscale PNG. */
    private void savePng(String name, final byte[] data, final int stride, final int w, final int h) throws IOException {
        store(name, new Writer() { public void write(OutputStream o) throws IOException { PngGray.write(o, data, stride, w, h, 3); } });
    }

    private void saveBitmap(String name, final Bitmap bmp) throws IOException {
        // PNG is lossless, so the quality argument has no effect.
        store(name, new Writer() { public void write(OutputStream o) throws IOException { bmp.compress(Bitmap.CompressFormat.PNG, 100, o); } });
    }

    /**
     * Create the output, let writer fill it, and on any error delete it so no partial file remains.
     * API29+: MediaStore under Pictures/FOLDER, marked pending until written. Older: the app's
     * external FOLDER.
     */
    private void store(String name, Writer writer) throws IOException {
        // RELATIVE_PATH and IS_PENDING exist only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver cr = app.getContentResolver();
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            v.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + FOLDER);
            v.put(MediaStore.Images.Media.IS_PENDING, 1);
            Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            // If the insert fails, nothing is written and no error is raised.
            if (uri == null) return;
            boolean ok = false;
            try {
                OutputStream os = cr.openOutputStream(uri);
                if (os != null) {
                    // The stream is closed before the row is marked not pending.
                    try { writer.write(os); } finally { os.close(); }
                    ContentValues done = new ContentValues(); done.put(MediaStore.Images.Media.IS_PENDING, 0);
                    cr.update(uri, done, null, null);             // flip pending only after a clean write+close
                    ok = true;
                }
            } finally {
                if (!ok) {                                        // null stream or write threw: drop the row
                    try { cr.delete(uri, null, null); } catch (RuntimeException ignoreDel) {}
                }
            }
        } else {
            File dir = app.getExternalFilesDir(FOLDER);
            // Read as: dir is null, or it is not a directory and cannot be created.
            if (dir == null || !dir.isDirectory() && !dir.mkdirs()) return;
            File out = new File(dir, name);
            OutputStream os = new FileOutputStream(out);
            boolean ok = false;
            try { writer.write(os); ok = true; }
            finally {
                // Closed before the delete so the partial file can be removed.
                os.close();
                if (!ok) { out.delete(); }
            }
        }
    }

    private interface Writer { void write(OutputStream os) throws IOException; }

    /** Monospace text on an opaque white 1200px-wide bitmap, long lines wrapped with an indent. */
    private static Bitmap render(String text) {
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(android.graphics.Typeface.MONOSPACE);
        final float textSize = 22f;
        p.setTextSize(textSize);
        p.setColor(Color.BLACK);
        final int W = 1200, pad = 20;
        // Columns come from the width of "M", with a floor of 20. If "M" measured 13.2 px, (1200 -
        // 40) / 13.2 gives 87 columns.
        int maxChars = Math.max(20, (int) ((W - 2 * pad) / Math.max(1f, p.measureText("M"))));
        java.util.ArrayList<String> lines = new java.util.ArrayList<String>();
        // The -1 limit keeps trailing empty lines, so blank lines at the end are drawn too.
        for (String raw : text.split("\n", -1)) {
            String rest = raw;
            while (rest.length() > maxChars) {
                int cut = rest.lastIndexOf(' ', maxChars);
                // With no space in the second half (lastIndexOf returns -1 or a small index), the
                // line is hard-cut at maxChars.
                if (cut < maxChars / 2) cut = maxChars;
                lines.add(rest.substring(0, cut));
                // Continuations get a four-space indent, which counts toward the next wrap. trim
                // drops the space the cut left.
                rest = "    " + rest.substring(cut).trim();
            }
            lines.add(rest);
        }
        int lineH = Math.round(p.getFontSpacing());
        // The height grows with the line count, with a minimum of 100 px.
        Bitmap bmp = Bitmap.createBitmap(W, Math.max(100, pad * 2 + lineH * lines.size()), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(Color.WHITE);
        float y = pad + lineH * 0.8f;                        // baseline inside the padded box
        for (String ln : lines) { c.drawText(ln, pad, y, p); y += lineH; }
        return bmp;
    }
}
