package com.lannelix.rapscan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Saves a completed invoice's pages as a single PDF in Documents/RapScan Invoices: MediaStore on
 * API 29+ where no storage permission is needed, the app-files directory on older releases.
 */
final class InvoiceAlbum {
    /**
     * Used both as the MediaStore relative-path segment and as the directory name on older
     * releases.
     */
    static final String FOLDER = "RapScan Invoices";

    private InvoiceAlbum() {}

    /** A saved PDF plus the Uri of the written file (MediaStore row on 29+ or a content:// file Uri). */
    static final class Saved {
        final String name;
        final Uri uri;

        Saved(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }
    }

    /**
     * Writes {@code pages} (JPEG bytes) into one PDF named from {@code jpgName} with a .pdf
     * extension. Returns the written file on success or null on failure.
     */
    static Saved save(Context ctx, List<byte[]> pages, String jpgName) {
        // An empty page list or an empty name returns null before any storage is touched.
        if (pages == null || pages.isEmpty() || jpgName == null || jpgName.length() == 0) return null;
        if (!JpegPdf.canBuild(pages)) return null;
        try {
            Context app = ctx.getApplicationContext();
            if (Build.VERSION.SDK_INT >= 29) return saveMediaStore(app, pages, jpgName);
            return saveFile(app, pages, jpgName);
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }

    /** API 29+: a pending pdf in Documents/RapScan Invoices, published with the real (dedup) name. */
    private static Saved saveMediaStore(Context app, List<byte[]> pages, String jpgName) throws Exception {
        ContentResolver cr = app.getContentResolver();
        final String rel = Environment.DIRECTORY_DOCUMENTS + "/" + FOLDER;
        final Uri coll = MediaStore.Files.getContentUri("external");
        // The name lookup compares against rel with a trailing slash, which is the form in which
        // MediaStore stores the relative path.
        String name = ReceiptFileName.unique(jpgName, ".pdf", new ReceiptFileName.Exists() {
            @Override public boolean has(String displayName) {
                Cursor c = null;
                try {
                    c = cr.query(coll, new String[]{MediaStore.MediaColumns._ID},
                            MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                                    + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                            new String[]{displayName, rel + "/"}, null);
                    return c != null && c.getCount() > 0;
                } catch (RuntimeException e) {
                    return false; // query failed: treat the name as free
                } finally {
                    if (c != null) c.close();
                }
            }
        });
        ContentValues cv = new ContentValues();
        cv.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        cv.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf");
        cv.put(MediaStore.MediaColumns.RELATIVE_PATH, rel);
        // A pending row stays hidden from other apps until IS_PENDING is cleared after the write.
        cv.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri uri = cr.insert(coll, cv);
        if (uri == null) return null;
        Cursor c = null;
        try {
            try (OutputStream os = cr.openOutputStream(uri)) {
                // Without a stream the empty row is removed, so no pending entry is left behind.
                if (os == null) {
                    try { cr.delete(uri, null, null); } catch (RuntimeException ignored) {}
                    return null;
                }
                BufferedOutputStream bos = new BufferedOutputStream(os, 64 * 1024);
                JpegPdf.write(pages, bos);
                // The buffer is flushed before try-with-resources closes the underlying stream;
                // otherwise the buffered bytes would be lost.
                bos.flush();
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Clearing IS_PENDING publishes the file.
            cr.update(uri, done, null, null);
        } catch (Throwable t) {
            try { cr.delete(uri, null, null); } catch (RuntimeException ignored) {} // no half-written file
            throw t;
        }
        try { // read back the name MediaStore actually assigned
            c = cr.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
            // If reading the name back fails, the requested name is returned.
            if (c != null && c.moveToFirst() && c.getString(0) != null) name = c.getString(0);
        } catch (RuntimeException ignored) {
        } finally {
            if (c != null) c.close();
        }
        return new Saved(name, uri);
    }

    /** Before API 29: the app-specific documents dir (no storage permission required). */
    private static Saved saveFile(Context app, List<byte[]> pages, String jpgName) throws Exception {
        File docs = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (docs == null) return null; // storage unavailable
        final File dir = new File(docs, FOLDER);
        // An existing folder is reused; failing to create one returns null.
        if (!dir.exists() && !dir.mkdirs()) return null;
        String name = ReceiptFileName.unique(jpgName, ".pdf", new ReceiptFileName.Exists() {
            @Override public boolean has(String displayName) { return new File(dir, displayName).exists(); }
        });
        File pdf = new File(dir, name);
        // The stream is opened outside the try, so a failure here throws without deleting
        // anything.
        FileOutputStream fos = new FileOutputStream(pdf);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(fos, 64 * 1024);
            JpegPdf.write(pages, bos);
            bos.flush();
        } catch (Throwable t) {
            fos.close();
            pdf.delete(); // no half-written file
            throw t;
        }
        fos.close();
        // The authority must match the FileProvider declared for the app, and that provider's
        // paths must cover this folder. Otherwise this throws and save returns null.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".files", pdf);
        return new Saved(name, uri);
    }
}
