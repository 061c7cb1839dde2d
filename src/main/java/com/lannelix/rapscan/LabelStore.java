package com.lannelix.rapscan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistance des formats d'etiquette.
 *
 * Chaque format = un fichier {id}.json (definition) + {id}.jpg (image de
 * reference, optionnelle).
 *
 * Le format natif MRZ est un id reserve, jamais ecrit sur disque.
 *
 * Toutes les E/S sont BLOQUANTES : appeler hors thread UI. Echecs signales
 * par false / null.
 */
public final class LabelStore {

    /** id reserve du format MRZ integre (jamais ecrit sur disque). */
    public static final String MRZ_ID = "mrz";

    /** cote max (px) de l'image de reference. */
    public static final int MAX_REF = 1600;

    private LabelStore() {}

    /**
     * Every path helper goes through here, so the formats directory is created on first use and
     * callers need no setup step.
     */
    private static File dir(Context ctx) {
        File d = new File(ctx.getApplicationContext().getFilesDir(), "formats");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Un id sert de nom de fichier : lettres/chiffres/_/- , 64 max,
     *  chaque caractere est verifie. */
    private static boolean validId(String id) {
        // Ids become file names, so only [A-Za-z0-9_-] passes. Separators and dots are rejected,
        // which keeps every id inside the formats directory.
        if (id == null || id.length() == 0 || id.length() > 64) return false;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-';
            if (!ok) return false;
        }
        return true;
    }

    /** Nouvel id (timestamp base36 + aleatoire). */
    public static String newId() {
        // The random part is 0..1295, which is "0" to "zz" in base 36. The timestamp is about 8
        // base-36 digits, so an id looks like "f" plus about 10 characters and always passes
        // validId.
        return "f" + Long.toString(System.currentTimeMillis(), 36)
                + Integer.toString((int) (Math.random() * 1296.0), 36);
    }

    /** Facteur image->reference (<=1) pour que le plus grand cote
     *  ne depasse pas MAX_REF. */
    public static float refScale(int bmpW, int bmpH) {
        int m = Math.max(bmpW, bmpH);
        // Float division is used because an integer 1600 / m would be 0. For example, 4000x3000
        // gives 1600/4000 = 0.4, while 1200x800 gives 1.
        return (m > MAX_REF) ? MAX_REF / (float) m : 1f;
    }

    /** Fichier image de reference (peut ne pas exister). */
    public static File imageFile(Context ctx, String id) {
        return new File(dir(ctx), id + ".jpg");
    }

    private static File jsonFile(Context ctx, String id) {
        return new File(dir(ctx), id + ".json");
    }

    /** Definition du format MRZ natif : un champ texte pleine image
     *  par champ de Mrz.FIELDS. */
    public static LabelFormat builtinMrz(Context ctx) {
        LabelFormat f = new LabelFormat();
        f.id = MRZ_ID;
        // The name comes from resources, so it follows the device language.
        f.name = ctx.getString(R.string.fmt_mrz);
        f.anchor.kind = "mrz";
        f.personal = true;
        for (int i = 0; i < Mrz.FIELDS.length; i++)
            f.fields.add(new LabelFormat.Field(Mrz.FIELDS[i], "text", 0f, 0f, 1f, 1f, false));
        return f;
    }

    /** Tous les formats (MRZ natif inclus), tries par nom, MRZ en tete. */
    public static List<LabelFormat> list(Context ctx) {
        ArrayList<LabelFormat> out = new ArrayList<>();
        // listFiles returns null if the directory can't be read; the result is then just the
        // builtin MRZ.
        File[] files = dir(ctx).listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String n = files[i].getName();
                // Skips .jpg files and the ".json.tmp"/".jpg.tmp" leftovers from save.
                if (!n.endsWith(".json")) continue;
                // Strips the 5 characters of ".json". Files with an invalid id or an unparsable
                // body make load return null and are skipped.
                LabelFormat f = load(ctx, n.substring(0, n.length() - 5));
                if (f != null) out.add(f);
            }
        }
        // Tri insensible a la casse.
        Collections.sort(out, new Comparator<LabelFormat>() {
            @Override public int compare(LabelFormat a, LabelFormat b) {
                // fromJson defaults a missing name to "".
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        // MRZ is inserted after sorting, so it is always at index 0 whatever its name.
        // findByNameOrId depends on that.
        out.add(0, builtinMrz(ctx));
        return out;
    }

    /** Charge une definition (builtin MRZ natif inclus) ; null si absent/corrompu. */
    public static LabelFormat load(Context ctx, String id) {
        if (!validId(id)) return null;
        if (MRZ_ID.equals(id)) return builtinMrz(ctx);
        File f = jsonFile(ctx, id);
        if (!f.exists()) return null;
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) baos.write(buf, 0, n);
            // A missing required key or bad JSON throws here and becomes null.
            return fromJson(new JSONObject(new String(baos.toByteArray(), "UTF-8")));
        } catch (Exception e) {
            return null;
        } finally {
            if (is != null) try { is.close(); } catch (IOException ignored) {}
        }
    }

    /** Resout un identifiant utilisateur (nom affichable OU id).
     *  Nom = lookup PRIMAIRE (insensible a la casse, trim, "mrz" vise
     *  le builtin MRZ) ; id = fallback. null si blanc ou non resolu. */
    public static LabelFormat findByNameOrId(Context ctx, String nameOrId) {
        if (nameOrId == null) return null;
        String key = nameOrId.trim();
        if (key.length() == 0) return null;
        List<LabelFormat> fs = list(ctx);
        // fs.get(0) is the builtin MRZ, as list guarantees.
        if (MRZ_ID.equalsIgnoreCase(key)) return fs.get(0);
        // Names win over ids, so a format whose name equals another format's id is returned first.
        // With duplicate names, the first in sorted order wins.
        for (LabelFormat f : fs)
            if (f.name.trim().equalsIgnoreCase(key)) return f;
        // Fallback id : insensible a la casse (Locale.ROOT).
        String idKey = key.toLowerCase(Locale.ROOT);
        for (LabelFormat f : fs)
            if (f.id.toLowerCase(Locale.ROOT).equals(idKey)) return f;
        return null;
    }

    /** Image de reference (null si absente/illisible). */
    public static Bitmap loadImage(Context ctx, String id) {
        if (!validId(id)) return null;
        File f = imageFile(ctx, id);
        if (!f.exists()) return null;
        try {
            // decodeFile returns null for an undecodable file.
            return BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (Throwable t) {
            // Throwable : un OOM au decodage ne doit pas faire planter l'appelant.
            return null;
        }
    }

    /** Sauvegarde definition + image (image optionnelle). Retourne
     *  false si une des ecritures a echoue ; chaque ecriture est
     *  atomique (tmp + renameTo). */
    public static boolean save(Context ctx, LabelFormat f, Bitmap image) {
        // Le format MRZ natif et les builtins ne sont jamais ecrits.
        if (!validId(f.id) || MRZ_ID.equals(f.id) || f.isBuiltin()) return false;
        try {
            // Image d'abord (tmp + renameTo), puis JSON.
            if (image != null) {
                // The ".jpg.tmp" suffix keeps an interrupted write out of list() and away from the
                // live image.
                File tmp = new File(dir(ctx), f.id + ".jpg.tmp");
                OutputStream os = new FileOutputStream(tmp);
                try {
                    // JPEG at quality 90. A false return leaves the existing image and JSON
                    // untouched.
                    if (!image.compress(Bitmap.CompressFormat.JPEG, 90, os)) {
                        os.close();
                        return false;
                    }
                } finally {
                    if (os != null) os.close();
                }
                File dst = imageFile(ctx, f.id);
                // renameTo replaces the old file. Only where that fails is the old file removed
                // first, because renameTo onto an existing file is platform-dependent.
                if (!tmp.renameTo(dst)) {
                    if (dst.exists() && !dst.delete()) return false;
                    if (!tmp.renameTo(dst)) return false;
                }
            }
            // JSON atomique : ecrire un .tmp puis renommer, pour ne jamais
            // laisser un .json tronque.
            byte[] json = toJson(f).toString().getBytes("UTF-8");
            File tmp = new File(dir(ctx), f.id + ".json.tmp");
            OutputStream os = new FileOutputStream(tmp);
            try {
                os.write(json);
            } finally {
                os.close();
            }
            File dst = jsonFile(ctx, f.id);
            if (tmp.renameTo(dst)) return true;
            if (dst.exists() && !dst.delete()) return false;
            return tmp.renameTo(dst);
        } catch (Exception e) { return false; }
    }

    public static void delete(Context ctx, String id) {
        // The builtin MRZ can't be deleted. Missing files are ignored.
        if (!validId(id) || MRZ_ID.equals(id)) return;
        jsonFile(ctx, id).delete();
        imageFile(ctx, id).delete();
    }

    // --- Sérialisation ---

    private static JSONObject toJson(LabelFormat f) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", f.id); o.put("name", f.name);
        o.put("refW", f.refW); o.put("refH", f.refH);
        o.put("personal", f.personal);
        JSONObject a = new JSONObject();
        a.put("kind", f.anchor.kind);
        a.put("format", f.anchor.format);
        JSONArray corners = new JSONArray();
        // Always exactly 8 values, the count fromJson requires for non-text anchors.
        for (int i = 0; i < 8; i++) corners.put(f.anchor.corners[i]);
        a.put("corners", corners);
        a.put("sample", f.anchor.sample);
        // Words are written only for text anchors. fromJson requires them there and ignores them
        // otherwise.
        if ("text".equals(f.anchor.kind)) {
            JSONArray words = new JSONArray();
            for (LabelFormat.AnchorWord w : f.anchor.words) {
                JSONObject wo = new JSONObject();
                wo.put("text", w.text);
                wo.put("cx", w.cx); wo.put("cy", w.cy);
                wo.put("l", w.l); wo.put("t", w.t);
                wo.put("r", w.r); wo.put("b", w.b);
                words.put(wo);
            }
            a.put("words", words);
        }
        o.put("anchor", a);
        JSONArray fields = new JSONArray();
        for (LabelFormat.Field z : f.fields) {
            JSONObject zo = new JSONObject();
            zo.put("name", z.name); zo.put("kind", z.kind);
            zo.put("l", z.l); zo.put("t", z.t);
            zo.put("r", z.r); zo.put("b", z.b);
            zo.put("removeSpaces", z.removeSpaces);
            fields.put(zo);
        }
        o.put("fields", fields);
        return o;
    }

    private static LabelFormat fromJson(JSONObject o) throws JSONException {
        LabelFormat f = new LabelFormat();
        f.id = o.getString("id");
        f.name = o.optString("name", "");
        // refW and refH are required; without them the whole format fails to load.
        f.refW = o.getInt("refW");
        f.refH = o.getInt("refH");
        JSONObject a = o.getJSONObject("anchor");
        f.personal = o.optBoolean("personal", false);
        // "mrz" = type natif builtin uniquement, jamais persiste sur disque ;
        // un fichier externe avec "mrz" est ramene a barcode (fallback).
        String akind = a.optString("kind", "barcode");
        // Any kind other than "text", including "mrz" or a missing kind, loads as barcode.
        f.anchor.kind = "text".equals(akind) ? "text" : "barcode";
        f.anchor.format = a.optString("format", "");
        f.anchor.sample = a.optString("sample", "");
        JSONArray corners = a.optJSONArray("corners");
        // Une ancre barcode exige 8 coins ; une ancre texte tolere leur absence.
        if (corners != null && corners.length() >= 8) {
            for (int i = 0; i < 8; i++) f.anchor.corners[i] = (float) corners.getDouble(i);
        } else if (!f.isTextAnchored()) {
            throw new JSONException("corners");
        }
        if (f.isTextAnchored()) {
            // A text anchor without a "words" array fails the whole load.
            JSONArray words = a.getJSONArray("words");
            for (int i = 0; i < words.length(); i++) {
                JSONObject wo = words.getJSONObject(i);
                LabelFormat.AnchorWord w = new LabelFormat.AnchorWord();
                w.text = wo.getString("text");
                w.cx = (float) wo.getDouble("cx"); w.cy = (float) wo.getDouble("cy");
                w.l = (float) wo.getDouble("l"); w.t = (float) wo.getDouble("t");
                w.r = (float) wo.getDouble("r"); w.b = (float) wo.getDouble("b");
                f.anchor.words.add(w);
            }
        }
        JSONArray fields = o.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject zo = fields.getJSONObject(i);
            LabelFormat.Field z = new LabelFormat.Field();
            z.name = zo.getString("name");
            // Any field kind other than "barcode" is treated as text.
            z.kind = "barcode".equals(zo.optString("kind", "text")) ? "barcode" : "text";
            z.l = (float) zo.getDouble("l"); z.t = (float) zo.getDouble("t");
            z.r = (float) zo.getDouble("r"); z.b = (float) zo.getDouble("b");
            z.removeSpaces = zo.optBoolean("removeSpaces", false);
            f.fields.add(z);
        }
        return f;
    }
}
