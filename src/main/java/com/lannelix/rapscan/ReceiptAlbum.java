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
 * Saves a scanned receipt image to the photo gallery.
 *
 * Android 10+ writes into the public Pictures/ directory through MediaStore. Older
 * devices get a file in app-specific external storage, shared through a FileProvider.
 */
final class ReceiptAlbum {

    // The album name in the gallery.
    static final String ALBUM = "RapScan Receipts";

    /** The saved JPEG: displayName plus a URI that works across apps (for the share intent). */
    static final class Saved {
        /**
         * On Android 10+ this is the name read back from MediaStore, which can differ from the
         * name picked before the insert.
         */
        final String name;
        final Uri uri;
        Saved(String name, Uri uri) {
            this.name = name;
            this.uri = uri;
        }
    }

    private ReceiptAlbum() {}

    /**
     * Save one receipt's JPEG into the album under a unique filename built from baseName.
     * Returns the name and URI it was saved as, or null on failure.
     */
    static Saved save(Context context, byte[] jpeg, String baseName) {
        // Missing or empty input returns null before any storage is touched.
        if (jpeg == null || jpeg.length == 0 || baseName == null || baseName.length() == 0) {
            return null;
        }
        try {
            Context app = context.getApplicationContext();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return saveMediaStore(app, jpeg, baseName);
            }
            return saveFile(app, jpeg, baseName);
        } catch (Exception | OutOfMemoryError e) {
            // Saving is best-effort and must never take the scan flow down with it.
            return null;
        }
    }

    /** Android 10+: MediaStore registers the image with the gallery as it is written. */
    private static Saved saveMediaStore(Context app, byte[] jpeg, String baseName) throws Exception {
        final ContentResolver resolver = app.getContentResolver();
        final String relativeDir = Environment.DIRECTORY_PICTURES + "/" + ALBUM;

        // Pick a display name not already used in this album.
        final String prefix = relativeDir + "/";
        final Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String name = ReceiptFileName.unique(baseName, ".jpg",
                new ReceiptFileName.Exists() {
                    @Override public boolean has(String candidate) {
                        Cursor cursor = null;
                        try {
                            // The stored relative path is matched as prefix, with a trailing
                            // slash, while the insert below uses relativeDir without one.
                            cursor = resolver.query(collection, new String[]{MediaStore.MediaColumns._ID},
                                    MediaStore.MediaColumns.DISPLAY_NAME + "=? AND "
                                            + MediaStore.MediaColumns.RELATIVE_PATH + "=?",
                                    new String[]{candidate, prefix}, null);
                            return cursor != null && cursor.getCount() > 0;
                        } catch (RuntimeException e) {
                            // Returning false makes unique() settle on this candidate.
                            return false; // can't tell: fall through and let the insert sort it
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    }
                });

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir);
        // A pending entry stays hidden from other apps until the bytes are written and the flag is
        // cleared below.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri uri = resolver.insert(collection, values);
        if (uri == null) {
            return null;
        }
        try {
            OutputStream out = resolver.openOutputStream(uri);
            if (out == null) {
                // Nothing could be written: drop the empty pending entry.
                try {
                    resolver.delete(uri, null, null);
                } catch (RuntimeException ignored) {
                }
                return null;
            }
            try {
                out.write(jpeg);
            } finally {
                out.close();
            }

            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, done, null, null);
        } catch (Throwable e) {
            try {
                resolver.delete(uri, null, null);
            } catch (RuntimeException ignored) {
            }
            // Exceptions and OutOfMemoryError end up in save() and become null; other Errors
            // propagate.
            throw e;
        }

        // Read back the name the gallery actually stored. The save itself has already
        // succeeded by this point, so a failed query here keeps the name we picked ourselves.
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DISPLAY_NAME},
                    null, null, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException ignored) {
            // keep our own name
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return new Saved(name, uri);
    }

    /** Android 9 and older: a file under app-specific external storage, read through a FileProvider. */
    private static Saved saveFile(Context app, byte[] jpeg, String baseName) throws Exception {
        File base = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (base == null) {
            return null; // no external storage right now; nothing to write to
        }
        final File dir = new File(base, ALBUM);
        // mkdirs() returns false for a directory that already exists, so exists() has to be
        // checked first.
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        // Pick a filename that is not already taken, so two receipts with the same base
        // name do not overwrite each other.
        String name = ReceiptFileName.unique(baseName, ".jpg", new ReceiptFileName.Exists() {
            @Override public boolean has(String candidate) {
                return new File(dir, candidate).exists();
            }
        });

        final File out = new File(dir, name);
        FileOutputStream stream = null;
        try {
            // This truncates any file with the same name; unique() has already steered away from
            // existing names.
            stream = new FileOutputStream(out);
            stream.write(jpeg);
        } catch (Throwable e) {
            // Drop the partly written file so it does not show up in the album.
            out.delete();
            throw e;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }

        // FileProvider hands other apps a readable content:// URI instead of the file path.
        // If it cannot, getUriForFile throws and save catches it.
        Uri uri = FileProvider.getUriForFile(app, app.getPackageName() + ".files", out);
        return new Saved(name, uri);
    }
}
