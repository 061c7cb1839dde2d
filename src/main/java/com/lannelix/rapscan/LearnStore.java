package com.lannelix.rapscan;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Persistance de ReceiptMemory (mémoire d'apprentissage des reçus).
 *
 * Fichier {filesDir}/learn/receipts.json par défaut, écriture atomique
 * (tmp + rename) sous verrou.
 */
final class LearnStore {
    private final File dir;
    private final File file;
    private final File tmp;

    /** Mémoire des reçus par défaut (receipts.json). */
    LearnStore(Context context) {
        this(context, "receipts.json");
    }

    /** Mémoire nommée : même traitement que receipts.json, fichier séparé. */
    LearnStore(Context context, String name) {
        dir = new File(context.getFilesDir(), "learn");
        file = new File(dir, name);
        // The temp file sits in the same directory as the target, so the rename never crosses
        // filesystems.
        tmp = new File(dir, name + ".tmp");
    }

    /** Fichier absent/corrompu/invalide = mémoire vide.
     *  Fichier de plus de 4 Mio = mémoire vide sans tout charger. */
    ReceiptMemory load() {
        InputStream in = null;
        try {
            // A missing file is an empty memory, not an error.
            if (!file.exists()) return new ReceiptMemory();
            in = new FileInputStream(file);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                baos.write(buf, 0, n);
                // 4194304 = 4 * 1024 * 1024. The check runs after each 8 KiB chunk, so at most one
                // chunk past the limit is read.
                if (baos.size() > 4194304)
                    return new ReceiptMemory(); // trop gros : pas de chargement partiel
            }
            return ReceiptMemory.fromJson(new String(baos.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            // Callers can't tell a corrupt file from an empty memory.
            return new ReceiptMemory();
        } finally {
            if (in != null) try { in.close(); } catch (Exception ignored) {}
        }
    }

    /** Écriture atomique de la mémoire sérialisée. false si échec. */
    synchronized boolean save(String json) {
        OutputStream out = null;
        try {
            if (!dir.exists() && !dir.mkdirs()) return false;
            out = new FileOutputStream(tmp);
            byte[] bytes = json.getBytes("UTF-8");
            out.write(bytes);
            out.flush();
            // Closing before the rename makes sure every byte is in tmp. Setting out to null stops
            // finally from closing it again.
            out.close();
            out = null;
            // rename = atomique sur le meme FS (pas de fichier tronque)
            if (tmp.renameTo(file)) return true;
            if (file.exists() && !file.delete()) return false;
            return tmp.renameTo(file);
        } catch (Exception e) {
            return false;
        } finally {
            if (out != null) try { out.close(); } catch (Exception ignored) {}
        }
    }

    /** Efface la mémoire. Fichier absent = rien à faire. */
    synchronized void delete() {
        file.delete();
        // Also drops a temp file left by an interrupted save.
        tmp.delete();
    }
}
