/*
 * Writes the saved business cards to one CSV that other apps can open, and reports where it went
 * through an Out record. append, rebuild and current each choose a route by Android version: from
 * API 29 through MediaStore rows in Documents/RapScan, below that through plain files in the app's
 * external files folder or an internal fallback. Candidates are tried in order: the Uri and name
 * that remember stored in Prefs last time, then the two fixed names, so a CSV written before keeps
 * being reused. append adds only the last given row to an existing CSV but writes all rows when it
 * must create one. Failures become ok false in Out, or null from current, instead of exceptions.
 */
package com.lannelix.rapscan;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The CSV file of business cards that lives in Documents/RapScan (Android 10+)
 * or in the app's own files folder on older versions.
 *
 * An existing CSV is overwritten in place; if none can be used, a new one is
 * created under the first name or, failing that, under the "(2)" name.
 */
final class CardFile {
    /**
     * Default display name; the fallback is the same name with " (2)" before the extension.
     */
    private static final String NAME = "RapScan business cards.csv";
    /**
     * Relative folder path; find compares it with a trailing slash added, because MediaStore
     * stores relative_path ending in a slash, while create inserts it as is.
     */
    private static final String REL = Environment.DIRECTORY_DOCUMENTS + "/RapScan";

    /**
     * Result for callers: ok tells whether a CSV was written or found, name is its display name,
     * shown a readable path and uri a MediaStore or FileProvider Uri. On failure ok stays false,
     * name and shown stay empty and uri stays null.
     */
    static final class Out {
        boolean ok;
        String name = "";
        String shown = "";
        Uri uri;
    }

    private CardFile() {
    }

    /**
     * The Files collection of the primary external volume; find queries it, create inserts into
     * it, and item Uris are built from it with the row _id.
     */
    private static Uri collection() {
        return MediaStore.Files.getContentUri("external");
    }

    // ---------- public ----------

    static synchronized Out append(Context c, List<LinkedHashMap<String, String>> rows) {
        Context app = c.getApplicationContext();
        Out out = new Out();
        // A null or empty list returns ok false without touching storage; the routes below also
        // need at least one row because they read the last one.
        if (rows == null || rows.isEmpty()) {
            return out;
        }
        try {
            // API 29 is Android 10, where relative_path and is_pending are available to MediaStore
            // inserts.
            if (Build.VERSION.SDK_INT >= 29) {
                appendMediaStore(app, rows, out);
            } else {
                appendFile(app, rows, out);
            }
            return out;
        } catch (Exception e) {
            out.ok = false;
            return out;
        } catch (OutOfMemoryError oom) {
            out.ok = false;
            return out;
        }
    }

    /**
     * Rewrites the CSV from all given rows rather than adding one; same routes, locking and
     * failure handling as append.
     */
    static synchronized Out rebuild(Context c, List<LinkedHashMap<String, String>> rows) {
        Context app = c.getApplicationContext();
        Out out = new Out();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                rebuildMediaStore(app, rows, out);
            } else {
                rebuildFile(app, rows, out);
            }
            return out;
        } catch (Exception e) {
            out.ok = false;
            return out;
        } catch (OutOfMemoryError oom) {
            out.ok = false;
            return out;
        }
    }

    /**
     * Looks the CSV up without writing it. Unlike append and rebuild, it returns null rather than
     * an Out with ok false when nothing usable is found or an exception occurs.
     */
    static synchronized Out current(Context c) {
        Context app = c.getApplicationContext();
        Out out = new Out();
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver cr = app.getContentResolver();
                for (Uri u : candidates(app, cr)) {
                    // A candidate counts only if its bytes can be read, so a remembered Uri whose
                    // row is gone or no longer accessible is skipped.
                    if (readAll(cr, u) != null) {
                        out.ok = true;
                        out.uri = u;
                        out.name = nameOf(cr, u, NAME);
                        // For example Documents/RapScan/RapScan business cards.csv.
                        out.shown = REL + "/" + out.name;
                        return out;
                    }
                }
                return null;
            }
            File dir = dirOld(app);
            String saved = Prefs.get(app, "card_csv_name");
            // With a remembered name, that name is tried first and then the default; with none,
            // the default and then the (2) name.
            String[] names = (saved.length() > 0) ? new String[] {saved, NAME}
                    : new String[] {NAME, "RapScan business cards (2).csv"};
            for (String nm : names) {
                File f = new File(dir, nm);
                if (f.exists()) {
                    out.ok = true;
                    // The authority is the package name plus .files and must match a declared
                    // FileProvider covering this folder, otherwise getUriForFile throws and
                    // current returns null.
                    out.uri = FileProvider.getUriForFile(app, app.getPackageName() + ".files", f);
                    out.name = nm;
                    out.shown = shownOld(app, dir, nm);
                    return out;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------- helpers ----------

    private static void remember(Context c, Uri u, String name) {
        // Nulls are stored as empty strings, which candidates and current treat as nothing
        // remembered.
        Prefs.set(c, "card_csv_uri", u == null ? "" : u.toString());
        Prefs.set(c, "card_csv_name", name == null ? "" : name);
    }

    private static ArrayList<Uri> candidates(Context c, ContentResolver cr) {
        ArrayList<Uri> list = new ArrayList<Uri>();
        String remembered = Prefs.get(c, "card_csv_uri");
        if (remembered.length() > 0) {
            try {
                // A malformed stored value is dropped so the fixed names can still be looked up.
                list.add(Uri.parse(remembered));
            } catch (RuntimeException ignored) {
            }
        }
        for (String nm : new String[] {NAME, "RapScan business cards (2).csv"}) {
            Uri u = find(cr, nm);
            // Skips a Uri already in the list, so the remembered file is not tried twice in one
            // pass.
            if (u != null && !list.contains(u)) {
                list.add(u);
            }
        }
        return list;
    }

    private static Uri find(ContentResolver cr, String name) {
        Cursor cur = null;
        try {
            // Matches exact display name and folder; when several rows match, only the first is
            // used.
            cur = cr.query(collection(), new String[] {"_id"},
                    "_display_name=? AND relative_path=?",
                    new String[] {name, REL + "/"}, null);
            if (cur != null && cur.moveToFirst()) {
                // The item Uri is the collection Uri with the row _id appended.
                return ContentUris.withAppendedId(collection(), cur.getLong(0));
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
    }

    /**
     * Returns the display name MediaStore actually holds, which can differ from the name asked for
     * at insert; fallback covers a failed query, no row or a null column.
     */
    private static String nameOf(ContentResolver cr, Uri u, String fallback) {
        Cursor cur = null;
        try {
            cur = cr.query(u, new String[] {"_display_name"}, null, null, null);
            if (cur != null && cur.moveToFirst() && cur.getString(0) != null) {
                return cur.getString(0);
            }
        } catch (RuntimeException ignored) {
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        return fallback;
    }

    /**
     * Reads the whole stream into memory. Any I/O, permission or runtime failure gives null, which
     * callers treat as an unusable candidate; an empty file gives an empty array, not null.
     */
    private static byte[] readAll(ContentResolver cr, Uri u) {
        InputStream in = null;
        try {
            in = cr.openInputStream(u);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) {
                bo.write(b, 0, n);
            }
            return bo.toByteArray();
        } catch (IOException e) {
            return null;
        } catch (SecurityException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean writeAll(ContentResolver cr, Uri u, byte[] data) {
        OutputStream out = null;
        try {
            // Mode wt truncates first, so a shorter new CSV leaves no trailing bytes of the old
            // one.
            out = cr.openOutputStream(u, "wt");
            if (out == null) {
                return false;
            }
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } catch (SecurityException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Create a fresh pending CSV, write it, then publish it. Returns its Uri. */
    private static Uri create(ContentResolver cr, String name, byte[] data) {
        ContentValues v = new ContentValues();
        v.put("_display_name", name);
        v.put("mime_type", "text/csv");
        v.put("relative_path", REL);
        // is_pending 1 keeps the item hidden from other apps until the data is written and the
        // flag is cleared below.
        v.put("is_pending", 1);
        Uri u = null;
        try {
            u = cr.insert(collection(), v);
            if (u == null) {
                return null;
            }
            if (!writeAll(cr, u, data)) {
                try {
                    // Removes the empty pending row so a failed create leaves no stray entry
                    // behind.
                    cr.delete(u, null, null);
                } catch (RuntimeException ignored) {
                }
                return null;
            }
            ContentValues done = new ContentValues();
            done.put("is_pending", 0);
            // Clearing is_pending publishes the file; if update throws, the catch below deletes
            // the row and null is returned.
            cr.update(u, done, null, null);
            return u;
        } catch (RuntimeException e) {
            if (u != null) {
                try {
                    cr.delete(u, null, null);
                } catch (RuntimeException ignored) {
                }
            }
            return null;
        }
    }

    private static void finish(Context c, ContentResolver cr, Uri u, String name, Out out) {
        out.ok = true;
        out.uri = u;
        // Reads back the stored display name so Out and Prefs hold the real one.
        out.name = nameOf(cr, u, name);
        out.shown = REL + "/" + out.name;
        // Stored so the next append, rebuild or current tries this file first.
        remember(c, u, out.name);
    }

    // ---------- MediaStore (Android 10+) ----------

    /**
     * Append one card to the CSV through MediaStore. This never deletes an existing
     * CSV: it adds the card to the first CSV it can read and overwrites it in place,
     * and only if none works it creates a new one.
     */
    private static void appendMediaStore(Context c, List<LinkedHashMap<String, String>> rows, Out out) {
        ContentResolver cr = c.getContentResolver();
        // Only the last map in rows is added to an existing CSV; the earlier ones are not written
        // to it.
        LinkedHashMap<String, String> one = rows.get(rows.size() - 1);
        final String entry = CardCsv.row(one);

        for (Uri existing : candidates(c, cr)) {
            byte[] old = readAll(cr, existing);
            if (old == null) {
                continue;
            }
            // Old bytes are decoded, the new row text appended, and the result encoded again
            // before the in-place overwrite.
            byte[] content = CardCsv.bytes(CardCsv.append(CardCsv.decode(old), entry));
            if (writeAll(cr, existing, content)) {
                finish(c, cr, existing, NAME, out);
                return;
            }
        }

        // No usable CSV: create a new one with all rows.
        byte[] csv = CardCsv.bytes(CardCsv.fileText(rows));
        // The default name is used unless a file with it already exists; for example an existing
        // but unreadable RapScan business cards.csv leads to creating the (2) file.
        String fileName = (find(cr, NAME) == null) ? NAME : "RapScan business cards (2).csv";
        Uri u = create(cr, fileName, csv);
        // If creating under the default name failed, the (2) name is tried once; if that fails
        // too, out keeps ok false.
        if (u == null && fileName.equals(NAME)) {
            u = create(cr, "RapScan business cards (2).csv", csv);
            fileName = "RapScan business cards (2).csv";
        }
        if (u != null) {
            finish(c, cr, u, fileName, out);
        }
    }

    /** Rewrite the whole CSV from the given rows. */
    private static void rebuildMediaStore(Context c, List<LinkedHashMap<String, String>> rows, Out out) {
        ContentResolver cr = c.getContentResolver();
        byte[] csv = CardCsv.bytes(CardCsv.fileText(rows));
        for (Uri existing : candidates(c, cr)) {
            // A candidate must be readable before it is overwritten, the same test current uses.
            if (readAll(cr, existing) != null && writeAll(cr, existing, csv)) {
                finish(c, cr, existing, NAME, out);
                return;
            }
        }
        String fileName = (find(cr, NAME) == null) ? NAME : "RapScan business cards (2).csv";
        Uri u = create(cr, fileName, csv);
        if (u == null && fileName.equals(NAME)) {
            u = create(cr, "RapScan business cards (2).csv", csv);
            fileName = "RapScan business cards (2).csv";
        }
        if (u != null) {
            finish(c, cr, u, fileName, out);
        }
    }

    // ---------- plain File (before Android 10) ----------

    private static File dirOld(Context c) {
        // Returns null when external storage is unavailable, in which case files/cards in internal
        // storage is used.
        File d = c.getExternalFilesDir("RapScan");
        if (d == null) {
            d = new File(c.getFilesDir(), "cards");
        }
        if (!d.exists()) {
            // The mkdirs result is not checked; a folder that cannot be made shows up later as
            // failed writes.
            d.mkdirs();
        }
        return d;
    }

    /**
     * Display path only: for example Android/data/package/files/RapScan/name for the external
     * folder, cards/name for the internal fallback.
     */
    private static String shownOld(Context c, File dir, String name) {
        File d = c.getExternalFilesDir("RapScan");
        if (d != null && d.equals(dir)) {
            return "Android/data/" + c.getPackageName() + "/files/RapScan/" + name;
        }
        return "cards/" + name;
    }

    private static byte[] readFile(File f) {
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) {
                bo.write(b, 0, n);
            }
            return bo.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static boolean writeFile(File f, byte[] data) {
        OutputStream out = null;
        try {
            // false opens the file for truncation, not appending.
            out = new FileOutputStream(f, false);
            out.write(data);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static void finishOld(Context c, File dir, String name, Out out) {
        File f = new File(dir, name);
        out.ok = true;
        out.name = name;
        // This FileProvider Uri is what callers get to share the file.
        out.uri = FileProvider.getUriForFile(c, c.getPackageName() + ".files", f);
        out.shown = shownOld(c, dir, name);
        remember(c, out.uri, out.name);
    }

    private static void appendFile(Context c, List<LinkedHashMap<String, String>> rows, Out out) {
        File dir = dirOld(c);
        // As on the MediaStore route, only the last map is added to an existing file.
        LinkedHashMap<String, String> one = rows.get(rows.size() - 1);
        final String entry = CardCsv.row(one);

        String[] names = new String[] {NAME, "RapScan business cards (2).csv"};
        for (String nm : names) {
            File f = new File(dir, nm);
            // A missing file is created with all rows. Since the default name is checked first,
            // the (2) file is only reached when the default one exists but cannot be read or
            // written.
            if (!f.exists()) {
                byte[] csv = CardCsv.bytes(CardCsv.fileText(rows));
                if (writeFile(f, csv)) {
                    finishOld(c, dir, nm, out);
                    return;
                }
                continue;
            }
            byte[] old = readFile(f);
            if (old == null) {
                continue;
            }
            byte[] content = CardCsv.bytes(CardCsv.append(CardCsv.decode(old), entry));
            if (writeFile(f, content)) {
                finishOld(c, dir, nm, out);
                return;
            }
        }
    }

    private static void rebuildFile(Context c, List<LinkedHashMap<String, String>> rows, Out out) {
        File dir = dirOld(c);
        byte[] csv = CardCsv.bytes(CardCsv.fileText(rows));
        // No read check here: the default file is overwritten or created directly, and the (2)
        // name is used only if that write fails.
        for (String nm : new String[] {NAME, "RapScan business cards (2).csv"}) {
            if (writeFile(new File(dir, nm), csv)) {
                finishOld(c, dir, nm, out);
                return;
            }
        }
    }
}
