/*
 * Writes a JPEG byte array into a shared picture album and returns its stored name and a Uri, or
 * null. On API 29 and up it inserts a pending MediaStore row under Pictures/RapScan Cards, streams
 * the bytes, clears the pending flag and rereads the stored name. Below that it writes into the
 * app's external pictures folder and wraps the file in a FileProvider Uri. Both paths pick a free
 * name through ReceiptFileName.unique, with a callback that checks their own store for a taken
 * name.
 */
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Saves a business-card photo as a JPEG into the "RapScan Cards" picture album: through MediaStore
 * on API 29+, otherwise as a file in the app's external pictures folder shared via FileProvider.
 */
final class CardAlbum {

    /**
     * Used both as the MediaStore relative-path suffix and as the subdirectory name on the file
     * path.
     */
    static final String ALBUM = "RapScan Cards";

    private CardAlbum() {}

    /**
     * Saves the photo under a unique name derived from the base name and returns the saved file, or
     * null on failure.
     */
    static ReceiptAlbum.Saved save(Context ctx, byte[] jpg, String baseName) {
        // Missing or empty input returns null before any storage is touched.
        if (jpg == null || jpg.length == 0 || baseName == null || baseName.length() == 0) {
            return null;
        }
        try {
            Context app = ctx.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveMediaStore(app, jpg, baseName);
            }
            return saveFile(app, jpg, baseName);
        } catch (Exception | OutOfMemoryError e) {
            // Any exception or OutOfMemoryError from either path becomes null, so callers only
            // need a null check.
            return null;
        }
    }

    private static ReceiptAlbum.Saved saveMediaStore(Context ctx, byte[] jpg, String baseName) throws Exception {
        ContentResolver cr = ctx.getContentResolver();
        String rel = Environment.DIRECTORY_PICTURES + "/" + ALBUM;
        Uri coll = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String name = ReceiptFileName.unique(baseName, ".jpg", new ReceiptFileName.Exists() {
            @Override
            public boolean has(String candidate) {
                Cursor c = null;
                try {
                    c = cr.query(coll, new String[]{"_id"}, "_display_name=? AND relative_path=?",
                            new String[]{candidate, rel + "/"}, null);
                    return c != null && c.getCount() > 0;
                } catch (RuntimeException e) {
                    // A failing lookup counts as a free name, so a query error does not stop the
                    // save.
                    return false;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        });
        ContentValues values = new ContentValues();
        values.put("_display_name", name);
        values.put("mime_type", "image/jpeg");
        values.put("relative_path", rel);
        values.put("is_pending", 1); // hidden until the bytes are written
        Uri uri = cr.insert(coll, values);
        // No row was created, so there is nothing to delete.
        if (uri == null) {
            return null;
        }
        // Stays false when openOutputStream returns null; the row is then deleted below and null
        // returned.
        boolean written = false;
        try {
            OutputStream os = cr.openOutputStream(uri);
            if (os != null) {
                try {
                    os.write(jpg);
                } finally {
                    os.close();
                }
                ContentValues done = new ContentValues();
                done.put("is_pending", 0);
                cr.update(uri, done, null, null);
                written = true;
            }
        } catch (Throwable e) {
            // Removes the pending row so no empty entry is left behind, then rethrows so save
            // turns the error into null.
            try {
                cr.delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
            throw e;
        }
        if (!written) {
            try {
                cr.delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
            return null;
        }
        // the provider may have adjusted the name; report the one actually stored
        Cursor cursor = null;
        try {
            // Queries the inserted row itself rather than the generated name, since the provider
            // may store a different display name.
            cursor = cr.query(uri, new String[]{"_display_name"}, null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            // keep the generated name
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new ReceiptAlbum.Saved(name, uri);
    }

    private static ReceiptAlbum.Saved saveFile(Context ctx, byte[] jpg, String baseName) throws Exception {
        File pictures = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (pictures == null) {
            return null;
        }
        File dir = new File(pictures, ALBUM);
        // An existing directory or a successful mkdirs is required; otherwise null is returned.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        String name = ReceiptFileName.unique(baseName, ".jpg", new ReceiptFileName.Exists() {
            @Override
            public boolean has(String candidate) {
                // Here the callback only checks for a file of that name in the album folder.
                return new File(dir, candidate).exists();
            }
        });
        File file = new File(dir, name);
        FileOutputStream os = new FileOutputStream(file);
        try {
            os.write(jpg);
        } finally {
            os.close();
        }
        // The authority is the package name plus ".files" and must match a FileProvider declared
        // for the app; otherwise getUriForFile throws and save returns null, although the file has
        // already been written.
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".files", file);
        return new ReceiptAlbum.Saved(name, uri);
    }

}
