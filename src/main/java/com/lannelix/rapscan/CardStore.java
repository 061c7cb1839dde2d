package com.lannelix.rapscan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All saved business cards, kept together as one local JSON file in the app's
 * private files folder. Writes go to a temporary file that then replaces it.
 */
final class CardStore {

    /**
     * One lock covers every load and save. add, replace and delete therefore each read and write
     * with no other call of this class in between, within this process.
     */
    private static final Object LOCK = new Object();

    private CardStore() {
    }

    private static File file(Context c) {
        File dir = new File(c.getApplicationContext().getFilesDir(), "cards");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, "cards.json");
    }

    private static byte[] readAll(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) {
                bo.write(b, 0, n);
            }
            return bo.toByteArray();
        } finally {
            in.close();
        }
    }

    /** All saved cards, in the order they were added. */
    static ArrayList<LinkedHashMap<String, String>> load(Context c) {
        synchronized (LOCK) {
            ArrayList<LinkedHashMap<String, String>> rows = loadLocked(c);
            return rows == null ? new ArrayList<LinkedHashMap<String, String>>() : rows;
        }
    }

    private static ArrayList<LinkedHashMap<String, String>> loadLocked(Context c) {
        File f = file(c);
        // A missing file loads as an empty list. An unreadable or unparsable file gives null,
        // which load turns into an empty list and add, replace and delete treat as a failure.
        if (!f.exists()) {
            return new ArrayList<LinkedHashMap<String, String>>();
        }
        try {
            String json = new String(readAll(f), Charset.forName("UTF-8"));
            return CardCsv.rowsFromJson(json);
        } catch (IOException e) {
            return null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean saveLocked(Context c, List<LinkedHashMap<String, String>> rows) {
        File f = file(c);
        // The whole list is written to cards.json.tmp first. renameTo then replaces the old file;
        // only if that fails is the old file deleted and the rename tried again. A failed rename
        // returns false, and the data may be left only in the temporary file.
        File tmp = new File(f.getParentFile(), "cards.json.tmp");
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                out.write(CardCsv.rowsToJson(rows).getBytes(Charset.forName("UTF-8")));
            } finally {
                out.close();
            }
            if (tmp.renameTo(f)) {
                return true;
            }
            if (f.exists()) {
                f.delete();
            }
            return tmp.renameTo(f);
        } catch (IOException e) {
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static boolean save(Context c, List<LinkedHashMap<String, String>> rows) {
        synchronized (LOCK) {
            return saveLocked(c, rows);
        }
    }

    /** Append one card. Returns the new full list, or null on failure. */
    static ArrayList<LinkedHashMap<String, String>> add(Context c, Map<String, String> values) {
        synchronized (LOCK) {
            ArrayList<LinkedHashMap<String, String>> rows = loadLocked(c);
            if (rows == null) {
                return null;
            }
            LinkedHashMap<String, String> row = CardCsv.blankRow();
            // Only keys in CardCsv.COLUMNS are kept, in that order. Absent or null values become
            // empty strings.
            for (String col : CardCsv.COLUMNS) {
                String v = values.get(col);
                row.put(col, v == null ? "" : v);
            }
            rows.add(row);
            // On a failed save, null is returned and the list changed in memory is discarded.
            if (!saveLocked(c,  rows)) {
                return null;
            }
            return rows;
        }
    }

    /** Edit the card at {@code index}. Returns the new full list, or null. */
    static ArrayList<LinkedHashMap<String, String>> replace(Context c, int index,
            Map<String, String> values) {
        synchronized (LOCK) {
            ArrayList<LinkedHashMap<String, String>> rows = loadLocked(c);
            // An out-of-range index returns null and leaves the file untouched.
            if (rows == null || index < 0 || index >= rows.size()) {
                return null;
            }
            LinkedHashMap<String, String> row = CardCsv.blankRow();
            for (String col : CardCsv.COLUMNS) {
                String v = values.get(col);
                row.put(col, v == null ? "" : v);
            }
            rows.set(index, row);
            if (!saveLocked(c,  rows)) {
                return null;
            }
            return rows;
        }
    }

    /** Delete the card at {@code index}. Returns the new full list, or null. */
    static ArrayList<LinkedHashMap<String, String>> delete(Context c, int index) {
        synchronized (LOCK) {
            ArrayList<LinkedHashMap<String, String>> rows = loadLocked(c);
            if (rows == null || index < 0 || index >= rows.size()) {
                return null;
            }
            rows.remove(index);
            if (!saveLocked(c,  rows)) {
                return null;
            }
            return rows;
        }
    }
}
