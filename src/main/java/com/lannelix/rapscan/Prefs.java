/*
 * Keeps the app's settings as strings in one private SharedPreferences file and falls back to a
 * built-in default when a key has never been stored. get is the single read path; getBool and
 * getInt layer lenient parsing on top of it, and fall back to the parsed default when the stored
 * text does not parse. Every read and write goes through sp, which runs the one-time migrations on
 * the first access in each process. Booleans are written as the strings "true"/"false", so any key
 * can be read back with get.
 */
package com.lannelix.rapscan;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * String-based SharedPreferences store with one-place defaults. Booleans are stored as the string
 * "true"/"false".
 */
public final class Prefs {
  private Prefs() {}

  // ---- Keys ----
  public static final String MODE = "mode";
  public static final String STRAIGHTEN = "straighten";
  public static final String SHOW_GS1 = "show_gs1";
  public static final String OUTPUT = "output";
  public static final String FORMATS = "formats";
  public static final String DEDUPE_MS = "dedupe_ms";
  public static final String REVIEW = "review";
  public static final String SINGLE_SELECT = "single_select";
  public static final String MAX_COUNT = "max_count";
  public static final String BEEP = "beep";
  public static final String VIBRATE = "vibrate";
  public static final String TORCH = "torch";
  public static final String AIM_ONLY = "aim_only";
  public static final String CONFIRM = "confirm";
  public static final String SHOW_UNREAD = "show_unread";
  public static final String AUTO_ZOOM = "auto_zoom";
  public static final String RESCUE_1D = "rescue_1d";
  public static final String HIRES_SCAN = "hires_scan";
  public static final String EAN_FIRST = "ean_first";
  public static final String SAVE_TEST_FRAMES = "save_test_frames";
  public static final String CAMERA2_HIRES = "camera2_hires";
  public static final String FAST_EAN = "fast_ean";
  public static final String FAST_ZOOM = "fast_zoom";
  public static final String LAST_FIRST_READ_MS = "last_first_read_ms";
  public static final String LIVE_HINTS = "live_hints";
  public static final String DUP_MODE = "dup_mode";
  // Track mode: auto-start plus its option switches.
  public static final String TRACK_AUTOSTART = "track_autostart";
  public static final String TRACK_FAST = "track_fast";
  public static final String TRACK_SKIP_KNOWN = "track_skip_known";
  public static final String TRACK_GYRO = "track_gyro";
  public static final String TRACK_PREDICT = "track_predict";
  public static final String TRACK_HIDE_LOST = "track_hide_lost";
  public static final String TRACK_DEBUG = "track_debug";
  public static final String RESOLUTION = "resolution"; // "" = default
  public static final String BROADCAST_ACTION = "broadcast_action";
  public static final String BROADCAST_PACKAGE = "broadcast_package";
  public static final String BROADCAST_TIMING = "broadcast_timing";
  public static final String SUFFIX = "suffix";
  public static final String BUBBLE = "bubble";
  public static final String ENGINE = "engine";
  public static final String SHEET_INTERVAL = "sheet_interval";
  public static final String CAMERA = "camera";         // "" = default camera
  public static final String LEARN = "learn";
  public static final String PLATE_COUNTRY = "plate_country";
  public static final String PLATE_PERSONAL = "plate_personal";
  public static final String MORE_MODES = "more_modes";

  public static final String PHOTO = "photo";
  public static final String RECEIPT_SAVE_PHOTO = "receipt_save_photo";
  public static final String INVOICE_SAVE_PDF = "invoice_save_pdf";
  public static final String CARD_SAVE_PHOTO = "card_save_photo";
  // Business-card CSV export: content URI of the chosen file and its display name ("" = no file).
  public static final String CARD_CSV_URI = "card_csv_uri";
  public static final String CARD_CSV_NAME = "card_csv_name";

  /**
   * Marker for the first migration; unlike the setting keys it is written with putBoolean, not as
   * a string.
   */
  private static final String DEDUPE_MIGRATED = "dedupe_migrated";

  // ---- Defaults ----
  private static final Map<String, String> DEFAULTS = new HashMap<>();
  static {
    DEFAULTS.put(MODE, "single");
    DEFAULTS.put(STRAIGHTEN, "true");
    DEFAULTS.put(SHOW_GS1, "true");
    DEFAULTS.put(SUFFIX, "enter");
    DEFAULTS.put(OUTPUT, "result,broadcast");
    // Empty = every supported format.
    DEFAULTS.put(FORMATS, "");
    DEFAULTS.put(DEDUPE_MS, "-1");
    DEFAULTS.put(REVIEW, "true");
    DEFAULTS.put(SINGLE_SELECT, "auto");
    DEFAULTS.put(MAX_COUNT, "0");
    DEFAULTS.put(BEEP, "true");
    DEFAULTS.put(VIBRATE, "true");
    DEFAULTS.put(TORCH, "false");
    DEFAULTS.put(AIM_ONLY, "false");
    DEFAULTS.put(CONFIRM, "true");
    DEFAULTS.put(SHOW_UNREAD, "true");
    DEFAULTS.put(AUTO_ZOOM, "false");
    DEFAULTS.put(RESCUE_1D, "true");
    DEFAULTS.put(HIRES_SCAN, "true");
    DEFAULTS.put(EAN_FIRST, "true");
    DEFAULTS.put("save_test_frames", "false");
    DEFAULTS.put("camera2_hires", "false");
    DEFAULTS.put(FAST_EAN, "true");
    DEFAULTS.put(FAST_ZOOM, "1");
    DEFAULTS.put(LAST_FIRST_READ_MS, "");
    DEFAULTS.put(LIVE_HINTS, "true");
    DEFAULTS.put(PLATE_COUNTRY, "SE");
    DEFAULTS.put(PLATE_PERSONAL, "false");
    DEFAULTS.put(DUP_MODE, "ignore");
    DEFAULTS.put(TRACK_AUTOSTART, "false");
    DEFAULTS.put(TRACK_FAST, "true");
    DEFAULTS.put(TRACK_SKIP_KNOWN, "true");
    DEFAULTS.put(TRACK_GYRO, "true");
    DEFAULTS.put(TRACK_PREDICT, "true");
    DEFAULTS.put(TRACK_HIDE_LOST, "true");
    DEFAULTS.put(TRACK_DEBUG, "false");
    DEFAULTS.put(RESOLUTION, "");
    DEFAULTS.put(BROADCAST_ACTION, "com.lannelix.client.SCAN");
    DEFAULTS.put(BROADCAST_PACKAGE, "com.lannelix.client");
    DEFAULTS.put(BROADCAST_TIMING, "on_close");
    DEFAULTS.put(BUBBLE, "false");
    DEFAULTS.put(ENGINE, "hybrid");
    DEFAULTS.put(SHEET_INTERVAL, "3");
    DEFAULTS.put(CAMERA, "");
    DEFAULTS.put(LEARN, "true");
    DEFAULTS.put(MORE_MODES, "false");
    DEFAULTS.put(PHOTO, "false");
    DEFAULTS.put(RECEIPT_SAVE_PHOTO, "true");
    DEFAULTS.put(INVOICE_SAVE_PDF, "true");
    DEFAULTS.put(CARD_SAVE_PHOTO, "true");
    DEFAULTS.put(CARD_CSV_URI, "");            // "" = no file picked
    DEFAULTS.put(CARD_CSV_NAME, "");
  }

  /**
   * Keys without an entry in DEFAULTS yield "" rather than null, so callers of get never see null.
   */
  public static String defaultOf(String key) {
    String d = DEFAULTS.get(key);
    return d != null ? d : "";
  }

  // Per-mode camera key: no mode -> CAMERA, document modes share "camera_doc", others "camera_<mode>".
  public static String cameraKey(String mode) {
    // Examples: null or "" gives "camera", "receipt" gives "camera_doc", and "track" gives
    // "camera_track".
    if (mode == null || mode.isEmpty()) return CAMERA;
    if ("label".equals(mode) || "id".equals(mode) || "receipt".equals(mode)
        || "invoice".equals(mode) || "card".equals(mode)) return "camera_doc";
    return "camera_" + mode;
  }

  public static String get(Context c, String key) {
    // A null result means the key was never stored. A stored empty string is returned as "" and
    // does not fall back to the default.
    String v = sp(c).getString(key, null);
    return v != null ? v : defaultOf(key);
  }

  public static void set(Context c, String key, String value) {
    // apply() updates the in-memory map at once and writes to disk in the background, so a get
    // right after set already sees the new value.
    sp(c).edit().putString(key, value).apply();
  }

  /**
   * Two-level fallback. For example, stored "maybe" under BEEP does not parse, so the default
   * "true" is parsed and gives true. A key with no default parses "" and ends at false.
   */
  public static boolean getBool(Context c, String key) { return parseBool(get(c, key), parseBool(defaultOf(key), false)); }
  public static void setBool(Context c, String key, boolean v) { set(c, key, v ? "true" : "false"); }
  /**
   * Same scheme as getBool. Stored "abc" under SHEET_INTERVAL falls back to the default "3" and
   * gives 3. LAST_FIRST_READ_MS with default "" gives 0.
   */
  public static int getInt(Context c, String key) { return parseInt(get(c, key), parseInt(defaultOf(key), 0)); }

  /** Lenient parse: true/1/yes/on ⇒ true, false/0/no/off ⇒ false, anything else ⇒ {@code def}. */
  public static boolean parseBool(String v, boolean def) {
    if (v == null) return def;
    // Trimming and lowercasing with Locale.ROOT makes " ON " read as true. The result does not
    // depend on the device language.
    String s = v.trim().toLowerCase(Locale.ROOT);
    if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
    if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off")) return false;
    return def;
  }

  public static int parseInt(String v, int def) {
    if (v == null) return def;
    // The text is trimmed before parsing, so " 12 " gives 12. Decimals such as "1.25" and values
    // outside the int range fall back to def.
    try { return Integer.parseInt(v.trim()); } catch (NumberFormatException e) { return def; }
  }

  // ---- Migrations (run once per process; each guarded by its own marker) ----
  private static boolean migrationChecked = false;

  private static SharedPreferences sp(Context c) {
    // Going through the application context means callers with any Context share the same
    // "rapscan" file.
    SharedPreferences p = c.getApplicationContext().getSharedPreferences("rapscan", Context.MODE_PRIVATE);
    // The static flag limits the migration check to the first sp call in each process. The
    // persisted markers are what keep each migration from repeating across launches.
    if (!migrationChecked) {
      migrationChecked = true;
      migrate(p);
    }
    return p;
  }

  /**
   * Internal preference migrations. Keep each one idempotent via a dedicated boolean marker.
   */
  private static void migrate(SharedPreferences p) {
    // A stored dedupe of "2000" becomes the default "-1", once.
    try {
      // The marker is written even when the stored value is not "2000", so the check runs once. A
      // later user choice of "2000" is then kept.
      if (!p.getBoolean(DEDUPE_MIGRATED, false)) {
        android.content.SharedPreferences.Editor e = p.edit();
        if ("2000".equals(p.getString(DEDUPE_MS, null))) e.putString(DEDUPE_MS, "-1");
        e.putBoolean(DEDUPE_MIGRATED, true);
        e.apply();
      }
    } catch (Exception ignored) {}
    // A stored fast zoom of "1.25" becomes "1", once.
    try {
      final String MIG2 = "fast_zoom_wide_migrated";
      if (!p.getBoolean(MIG2, false)) {
        android.content.SharedPreferences.Editor e = p.edit();
        // Only the exact string "1.25" is rewritten. Any other stored zoom, or no value at all, is
        // left as it is.
        if ("1.25".equals(p.getString(FAST_ZOOM, null))) e.putString(FAST_ZOOM, "1");
        e.putBoolean(MIG2, true);
        e.apply();
      }
    } catch (Exception ignored) {}
    // Auto-zoom is switched off once; later choices are kept.
    try {
      final String autoZoomMigrated = "auto_zoom_off_migrated";
      if (!p.getBoolean(autoZoomMigrated, false)) {
        // Unlike the two before it, this one overwrites AUTO_ZOOM unconditionally, whatever was
        // stored. It sets its marker in the same edit.
        p.edit()
            .putString(AUTO_ZOOM, "false")
            .putBoolean(autoZoomMigrated, true)
            .apply();
      }
    } catch (Exception ignored) {}
    // The shared CAMERA key is dropped once, so the per-mode camera keys apply.
    try {
      final String MIG3 = "camera_per_mode_migrated";
      if (!p.getBoolean(MIG3, false)) {
        // After the removal, get(CAMERA) returns its default "". Camera choices then come only
        // from the keys built by cameraKey for a mode.
        p.edit().remove(CAMERA).putBoolean(MIG3, true).apply();
      }
    } catch (Exception ignored) {}
  }
}
