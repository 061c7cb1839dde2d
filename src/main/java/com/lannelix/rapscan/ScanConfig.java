/*
 * Builds the scanner settings from a launch intent by resolving each field in a fixed order: an
 * intent extra, then a query parameter of a hierarchical rapscan URI, then a stored preference,
 * then a coded default. All the work happens once in the static factory. The private helpers raw
 * and value implement that lookup order, and csvSet turns comma lists into ordered sets. A few
 * keys are read from the intent alone, with no preference step. The result is a plain holder of
 * public mutable fields.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Nastaveni skeneru. Kazda hodnota: extra z intentu (nebo dotaz rapscan:// URI)
 * -> Prefs -> default.
 */
public final class ScanConfig {

    /**
     * After from this is always one of the twelve mode names it accepts; any other text becomes
     * single.
     */
    public String mode = "single";
    /**
     * Trimmed, lower-cased output names in the order given, with duplicates dropped by the set.
     */
    public Set<String> outputs = new LinkedHashSet<>();
    /**
     * Upper-cased format names that Decoder.isKnownName accepts, with the PDF_417 spelling stored
     * as PDF417.
     */
    public Set<String> formats = new LinkedHashSet<>();
    /**
     * Falls back to -1 through the default passed to Prefs.parseInt.
     */
    public int dedupeMs = -1;
    /**
     * Never negative, because from clamps it with Math.max; a value of -5 becomes 0.
     */
    public int maxCount = 0;

    public boolean beep = true;
    public boolean vibrate = true;
    public boolean torch = false;
    public boolean aimOnly = false;
    public boolean confirm = true;
    public boolean showUnread = true;
    public boolean autoZoom = false;
    public boolean rescue1d = true;
    public boolean hiRes = true;
    public boolean eanFirst = true;
    public boolean saveFrames = false;
    public boolean camera2Hires = false;
    public boolean fastEan = true;
    /**
     * 0 means no zoom. Only values from 1 to 10 inclusive are kept, so 0.5 or 12 leave it at 0.
     */
    public float fastZoom = 0f;
    /** Rezim streamu pro fast_ean; jen z intentu, bez Prefs. */
    public String fastStream = "";
    /** false jen pri explicitnim rozliseni 720. */
    public boolean resolutionAuto = true;
    public String dupMode = "ignore";  // ignore | count | ask
    public boolean trackAutostart = false;
    public final TrackSwitches trackSwitches = new TrackSwitches();
    /** Jen z intentu, bez Prefs. */
    public boolean review = false;
    /** true pri single_select=select nebo true. */
    public boolean singleSelect = false;
    /**
     * from always overwrites this with 720, 1080 or 1440, and uses 1080 for any other input.
     */
    public int resolution = 720;
    public String camera = "";   // "" = automaticky vyber, jinak "front" nebo id kamery
    public String engine = "hybrid"; // hybrid | own | mlkit
    /**
     * These initial values are replaced in from. The action falls back to Prefs.defaultOf when the
     * resolved text is blank. The package takes the trimmed value with no such fallback.
     */
    public String broadcastAction = "com.lannelix.client.SCAN";
    public String broadcastPackage = "com.lannelix.client";
    /**
     * Either live or on_close; any other text resolves to on_close.
     */
    public String broadcastTiming = "on_close";

    public String suffix = "enter";   // enter | tab | none
    public String title = "";
    public String labelFormat = "";

    /**
     * Clamped to 0..30 in from. At 0, sheetDelay falls back to 3 and sheetAuto defaults to false.
     */
    public int sheetInterval = 3;
    public boolean sheetAuto = true;
    public int sheetDelay = 3;

    public boolean photo = false;
    public boolean saveReceiptPhoto = true;
    public boolean saveCardPhoto = true;
    public boolean saveInvoicePdf = true;
    public boolean learn = true;
    public boolean straighten = true;

    public boolean showGs1 = true;
    /**
     * Restricted to the twelve codes in the pattern used by from; anything else becomes SE.
     */
    public String plateCountry = "SE";
    public boolean platePersonal = false;
    public boolean continuous = false;
    /** Typy dokladu pro rezim id. */
    public Set<String> idTypes = new LinkedHashSet<>();

    /**
     * Private, so instances come only from the static factory.
     */
    private ScanConfig() {}

    /** Slozi config z ruznych zdroju v poradi extra, Prefs, default. */
    public static ScanConfig from(Context context, Intent intent) {
        ScanConfig c = new ScanConfig();

        // Trimmed and lower-cased with Locale.ROOT, so matching ignores case and locale; for
        // example " Multi " becomes multi.
        String mode = value(context, intent, "mode").trim().toLowerCase(Locale.ROOT);
        // neznamy rezim = single
        c.mode = (mode.equals("single") || mode.equals("auto") || mode.equals("multi")
                || mode.equals("track") || mode.equals("pick") || mode.equals("sheet")
                || mode.equals("label") || mode.equals("id") || mode.equals("plate")
                || mode.equals("receipt") || mode.equals("invoice") || mode.equals("card"))
                ? mode : "single";

        c.outputs = csvSet(value(context, intent, "output"), false);

        // formats: extra formats, pak SCAN_FORMATS, pak Prefs; nezname nazvy se zahodi
        String formats = raw(intent, "formats");
        // SCAN_FORMATS is read only when the intent has no formats key at all, and the preference
        // only after both are missing. An empty formats extra therefore still wins and yields no
        // formats.
        if (formats == null) formats = raw(intent, "SCAN_FORMATS");
        if (formats == null) formats = Prefs.get(context, "formats");
        c.formats = new LinkedHashSet<>();
        // With upper set, "pdf-417, qr code" becomes PDF_417 and QR_CODE, so hyphen and space
        // spellings compare equal; names the decoder does not know are dropped.
        for (String format : csvSet(formats, true)) {
            if (Decoder.isKnownName(format)) {
                // Both PDF_417 and PDF417 end up stored as PDF417.
                c.formats.add(format.equals("PDF_417") ? "PDF417" : format);
            }
        }

        c.dedupeMs = Prefs.parseInt(value(context, intent, "dedupe_ms"), -1);
        c.maxCount = Math.max(0, Prefs.parseInt(value(context, intent, "max_count"), 0));

        // Each switch passes the intent or preference text to Prefs.parseBool, with the literal as
        // the default when nothing usable is found.
        c.beep = Prefs.parseBool(value(context, intent, "beep"), true);
        c.vibrate = Prefs.parseBool(value(context, intent, "vibrate"), true);
        c.torch = Prefs.parseBool(value(context, intent, "torch"), false);
        c.aimOnly = Prefs.parseBool(value(context, intent, "aim_only"), false);
        c.confirm = Prefs.parseBool(value(context, intent, "confirm"), true);
        c.showUnread = Prefs.parseBool(value(context, intent, "show_unread"), true);
        c.autoZoom = Prefs.parseBool(value(context, intent, "auto_zoom"), false);
        c.rescue1d = Prefs.parseBool(value(context, intent, "rescue_1d"), true);
        c.hiRes = Prefs.parseBool(value(context, intent, "hires_scan"), true);
        c.eanFirst = Prefs.parseBool(value(context, intent, "ean_first"), true);
        c.saveFrames = Prefs.parseBool(value(context, intent, "save_test_frames"), false);
        c.camera2Hires = Prefs.parseBool(value(context, intent, "camera2_hires"), false);
        c.fastEan = Prefs.parseBool(value(context, intent, "fast_ean"), true);
        {
            // Blank, non-numeric or out-of-range text leaves 0; for example "2.5" gives 2.5 and
            // "15" gives 0.
            String fz = value(context, intent, "fast_zoom");
            c.fastZoom = 0f;
            if (fz != null && fz.trim().length() > 0) {
                try {
                    float f = Float.parseFloat(fz.trim());
                    if (f >= 1f && f <= 10f) c.fastZoom = f;
                } catch (NumberFormatException ignored) {
                    // neplatne cislo -> 0 (bez zoomu)
                }
            }
        }
        // Intent only; an absent key gives an empty string.
        String fastStream = raw(intent, "fast_stream");
        c.fastStream = fastStream == null ? "" : fastStream.trim();

        String dupMode = value(context, intent, "dup_mode").trim().toLowerCase(Locale.ROOT);
        // Only count and ask are kept; everything else, including an empty value, becomes ignore.
        c.dupMode = (dupMode.equals("count") || dupMode.equals("ask")) ? dupMode : "ignore";

        c.trackAutostart = Prefs.parseBool(value(context, intent, "track_autostart"), false);
        // trackSwitches is final, so its flags are set in place on the shared object rather than
        // replaced.
        c.trackSwitches.fast = Prefs.parseBool(value(context, intent, "track_fast"), true);
        c.trackSwitches.skipKnown = Prefs.parseBool(value(context, intent, "track_skip_known"), true);
        c.trackSwitches.gyro = Prefs.parseBool(value(context, intent, "track_gyro"), true);
        c.trackSwitches.predict = Prefs.parseBool(value(context, intent, "track_predict"), true);
        c.trackSwitches.hideLost = Prefs.parseBool(value(context, intent, "track_hide_lost"), true);
        c.trackSwitches.debug = Prefs.parseBool(value(context, intent, "track_debug"), false);

        // Intent only, so a stored preference never turns review on.
        c.review = Prefs.parseBool(raw(intent, "review"), false);
        String ss = value(context, intent, "single_select").trim().toLowerCase(Locale.ROOT);
        // Only the words select or true enable single selection; other values such as yes or 1
        // leave it false.
        c.singleSelect = ss.equals("select") || ss.equals("true");
        // A missing or unparsable value gives 0 and falls into the else branch: 1080 with
        // resolutionAuto true. Only an explicit 720 clears resolutionAuto; 1080 and 1440 keep it
        // true.
        int res = Prefs.parseInt(value(context, intent, "resolution"), 0);
        if (res == 720 || res == 1080 || res == 1440) {
            c.resolution = res;
            c.resolutionAuto = (res != 720);
        } else {
            c.resolution = 1080;
            c.resolutionAuto = true;
        }

        // camera: extra z intentu, pak ulozena pro rezim, pak globalni
        String camera = raw(intent, "camera");
        // The per-mode preference key depends on c.mode, so this lookup must stay after mode is
        // resolved. A blank per-mode value falls back to the global camera preference, but an
        // intent extra is taken as is, even when blank.
        if (camera == null) {
            camera = Prefs.get(context, Prefs.cameraKey(c.mode));
            if (camera == null || camera.trim().length() == 0) {
                camera = Prefs.get(context, "camera");
            }
        }
        String chosen = camera == null ? "" : camera.trim();
        // front is matched regardless of case and normalized. Other values are kept unless
        // Cameras.isAuto reports them as automatic, in which case the field becomes empty.
        if (chosen.equalsIgnoreCase("front")) {
            c.camera = "front";
        } else {
            c.camera = Cameras.isAuto(chosen) ? "" : chosen;
        }

        // For example 45 becomes 30 and -2 becomes 0. sheetDelay mirrors the interval but uses 3
        // when it is 0, and sheetAuto defaults to true only for a positive interval.
        int sheetInterval = Math.max(0, Math.min(30, Prefs.parseInt(
                value(context, intent, "sheet_interval"), 3)));
        c.sheetInterval = sheetInterval;
        c.sheetDelay = sheetInterval > 0 ? sheetInterval : 3;
        c.sheetAuto = Prefs.parseBool(value(context, intent, "sheet_auto"), sheetInterval > 0);

        String engine = value(context, intent, "engine");
        // A null result is replaced before trim, so only own and mlkit survive and every other
        // engine name becomes hybrid.
        if (engine == null) engine = "hybrid";
        engine = engine.trim().toLowerCase(Locale.ROOT);
        c.engine = (engine.equals("own") || engine.equals("mlkit")) ? engine : "hybrid";

        c.broadcastAction = value(context, intent, "broadcast_action").trim();
        if (c.broadcastAction.isEmpty()) c.broadcastAction = Prefs.defaultOf("broadcast_action");
        c.broadcastPackage = value(context, intent, "broadcast_package").trim();
        String bt = value(context, intent, "broadcast_timing");
        c.broadcastTiming = bt.trim().toLowerCase(Locale.ROOT).equals("live") ? "live" : "on_close";

        String suffix = value(context, intent, "suffix").trim().toLowerCase(Locale.ROOT);
        // Only tab and none are kept; any other suffix becomes enter.
        c.suffix = (suffix.equals("tab") || suffix.equals("none")) ? suffix : "enter";
        c.photo = Prefs.parseBool(value(context, intent, "photo"), false);
        // A save_photo extra overrides both the receipt and the card preference. Without it, each
        // setting reads its own preference key and defaults to true.
        String savePhoto = raw(intent, "save_photo");
        c.saveReceiptPhoto = Prefs.parseBool(savePhoto != null ? savePhoto
                : Prefs.get(context, "receipt_save_photo"), true);
        c.saveCardPhoto = Prefs.parseBool(savePhoto != null ? savePhoto
                : Prefs.get(context, "card_save_photo"), true);
        String savePdf = raw(intent, "save_pdf");
        c.saveInvoicePdf = Prefs.parseBool(savePdf != null ? savePdf
                : Prefs.get(context, "invoice_save_pdf"), true);
        // learn, straighten and show_gs1 follow the same intent-then-preference order as value,
        // each with a default of true.
        String learn = raw(intent, "learn");
        c.learn = Prefs.parseBool(learn != null ? learn
                : Prefs.get(context, "learn"), true);
        String straighten = raw(intent, "straighten");
        c.straighten = Prefs.parseBool(straighten != null ? straighten
                : Prefs.get(context, "straighten"), true);
        String showGs1 = raw(intent, "show_gs1");
        c.showGs1 = Prefs.parseBool(showGs1 != null ? showGs1
                : Prefs.get(context, "show_gs1"), true);
        String plate = value(context, intent, "plate_country").trim().toUpperCase(Locale.ROOT);
        // Upper-cased before matching, so "de" becomes DE.
        c.plateCountry = plate.matches("SE|EU|NO|DK|FI|DE|NL|GB|PL|FR|IT|ES") ? plate : "SE";
        c.platePersonal = Prefs.parseBool(value(context, intent, "plate_personal"), false);
        // continuous: jen z intentu, bez Prefs
        c.continuous = Prefs.parseBool(raw(intent, "continuous"), false);
        // Types are compared after hyphens and spaces become underscores, so id-card and id card
        // both compare as id_card. Stored entries are the matching IdFields.TYPES strings, in the
        // order the intent lists them.
        for (String t : csvSet(raw(intent, "types") != null ? raw(intent, "types") : "", false)) {
            for (String known : IdFields.TYPES) {
                if (known.equals(t.replace('-', '_').replace(' ', '_'))) c.idTypes.add(known);
            }
        }
        // title and format are read from the intent only and are empty when absent.
        String title = raw(intent, "title");
        c.title = title == null ? "" : title.trim();
        String format = raw(intent, "format");
        c.labelFormat = format == null ? "" : format.trim();
        return c;
    }

    /** Surovy string z extra/dat, BEZ prefs fallbacku. Kolekce se spoji carkami. */
    private static String raw(Intent intent, String name) {
        // A null intent returns null, so value falls through to the preference.
        if (intent == null) return null;
        Bundle bundle = intent.getExtras();
        // A key present with a null value does not return here; it falls through to the URI query.
        if (bundle != null && bundle.containsKey(name)) {
            Object value = bundle.get(name);
            // Collection extras are joined with commas; for example a list holding EAN_13 and
            // QR_CODE becomes "EAN_13,QR_CODE", which csvSet can split again.
            if (value instanceof Collection) {
                StringBuilder csv = new StringBuilder();
                for (Object item : (Collection<?>) value) {
                    if (csv.length() > 0) csv.append(',');
                    csv.append(String.valueOf(item));
                }
                return csv.toString();
            }
            if (value != null) return String.valueOf(value);
        }
        Uri data = intent.getData();
        // Checking isHierarchical first avoids the exception getQueryParameter throws on opaque
        // URIs. The URI is consulted only when no usable extra was found.
        if (data != null && "rapscan".equals(data.getScheme()) && data.isHierarchical()) {
            return data.getQueryParameter(name); // null kdyz chybi
        }
        return null;
    }

    /** Hodnota z intentu ma prednost pred Prefs. */
    private static String value(Context context, Intent intent, String name) {
        // An intent value, even an empty string, takes precedence over the stored preference.
        String explicit = raw(intent, name);
        return explicit != null ? explicit : Prefs.get(context, name);
    }

    /**
     * Null gives an empty set, and empty parts are skipped, so "a,,b" gives two entries. With
     * upper set, parts are upper-cased and hyphens and spaces become underscores; otherwise they
     * are only lower-cased.
     */
    private static Set<String> csvSet(String raw, boolean upper) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (raw == null) return out;
        for (String part : raw.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                out.add(upper ? trimmed.toUpperCase(Locale.ROOT)
                        .replace('-', '_').replace(' ', '_')
                        : trimmed.toLowerCase(Locale.ROOT));
            }
        }
        return out;
    }
}
