package com.lannelix.rapscan;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result delivery: clipboard, keyboard wedge, and DataWedge-style
 * broadcast intents.
 */
public final class Output {

    /**
     * These extra keys follow the broadcast style named in the class comment, so receivers built
     * for that style can read results without changes.
     */
    private static final String EXTRA_DATA = "com.symbol.datawedge.data_string";
    private static final String EXTRA_LABEL = "com.symbol.datawedge.label_type";
    private static final String EXTRA_SOURCE = "com.symbol.datawedge.source";

    private Output() {}

    /** Broadcasts an accepted value right away when the broadcast timing is live. */
    public static void onAccepted(Context context, ScanConfig config, String text, String format) {
        if (!config.outputs.contains("broadcast")) return;
        // With live timing every accepted value is broadcast here, and onClosed skips its own
        // broadcast so no value is sent twice.
        if (!"live".equals(config.broadcastTiming)) return;
        sendBroadcast(context.getApplicationContext(), config, text, format);
    }

    /**
     * Fired when the scan session closes with the saved items. Clipboard and
     * wedge output happen here; when the broadcast timing is live the accepted
     * items were already broadcast, otherwise they are broadcast one by one.
     */
    public static void onClosed(Context context, ScanConfig config,
                                List<String> texts, List<String> formats) {
        Context appContext = context.getApplicationContext();
        // An empty session produces no output at all, so the clipboard keeps its previous content.
        if (texts.isEmpty()) return;
        // Snapshot copies, so later changes to the caller's lists do not alter what the clipboard,
        // the keyboard or the scheduled broadcasts deliver.
        final List<String> values = new ArrayList<>(texts);
        final List<String> types = new ArrayList<>(formats);

        if (config.outputs.contains("clipboard")) {
            copyToClipboard(appContext, values);
        }
        if (config.outputs.contains("wedge")) {
            // A disabled keyboard service only shows a toast; the clipboard and broadcast outputs
            // still run.
            if (WedgeService.isEnabled()) {
                WedgeService.type(values, config.suffix);
            } else {
                Toast.makeText(appContext, R.string.wedge_not_enabled, Toast.LENGTH_LONG).show();
            }
        }
        if (config.outputs.contains("broadcast")
                && !"live".equals(config.broadcastTiming)) {
            // Posting to the main looper with the application context lets the broadcasts fire
            // even after the calling screen has gone.
            Handler handler = new Handler(Looper.getMainLooper());
            for (int i = 0; i < values.size(); i++) {
                final String value = values.get(i);
                // A formats list shorter than texts is tolerated; missing entries are sent as
                // "UNKNOWN".
                final String format = i < types.size() ? types.get(i) : "UNKNOWN";
                handler.postDelayed(new Runnable() {
                    public void run() { sendBroadcast(appContext, config, value, format); }
                }, 500 + i * 120L);
            }
        }
    }

    /** Newline-joined copy of all values. */
    public static void copyToClipboard(Context context, List<String> texts) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < texts.size(); i++) {
            if (i > 0) builder.append('\n');
            builder.append(texts.get(i));
        }
        copyText(context, builder.toString());
    }

    private static void copyText(Context context, String text) {
        copyText(context, text, false);
    }

    /** IS_SENSITIVE hides previews where supported (API 26+ here). */
    private static void copyText(Context context, String text, boolean documentLabel) {
        try {
            ClipboardManager clipboard =
                    (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Without a clipboard service nothing is copied and no error is raised.
            if (clipboard == null) return;
            ClipData clip = ClipData.newPlainText("RapScan", text);
            // The sensitive flag is set only for document copies on API 26 and above; otherwise a
            // plain clip is set.
            if (documentLabel && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(
                        "android.content.extra.IS_SENSITIVE", true);
                clip.getDescription().setExtras(extras);
            }
            clipboard.setPrimaryClip(clip);
        } catch (Exception ignored) {}
    }

    private static void sendBroadcast(Context context, ScanConfig config,
                                      String text, String format) {
        try {
            Intent intent = new Intent(config.broadcastAction);
            if (config.broadcastPackage != null && !config.broadcastPackage.isEmpty()) {
                intent.setPackage(config.broadcastPackage);
            }
            intent.putExtra(EXTRA_DATA, text);
            // Underscores are dropped from the format, so "QR_CODE" becomes "LABEL-TYPE-QRCODE"
            // and "EAN_13" becomes "LABEL-TYPE-EAN13". A null format throws here, and the catch
            // below then drops the whole broadcast.
            intent.putExtra(EXTRA_LABEL, "LABEL-TYPE-" + format.replace("_", ""));
            intent.putExtra(EXTRA_SOURCE, "rapscan");
            intent.putExtra("barcode", text);
            intent.putExtra("format", format);
            putGs1(intent, "com.lannelix.rapscan.gs1",
                    "com.lannelix.rapscan.gs1_fields", format, text);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {}
    }

    /** Bracketed GS1 form of a value, or null when the value is not GS1. */
    static String gs1Of(String format, String value) {
        return Gs1Info.bracketed(format, value);
    }

    /** Per-AI breakdown of a value as a JSON array string, or null when the
     * value is not GS1. Each object: {ai, title, value}. */
    static String gs1FieldsJson(String format, String value) {
        String bracketed = Gs1Info.bracketed(format, value);
        if (bracketed == null) return null;
        List<Gs1Info.Row> rows = Gs1Info.rows(value, format, bracketed,
                Calendar.getInstance().get(Calendar.YEAR));
        // No decoded rows yields null rather than "[]", so callers leave the fields extra out
        // entirely.
        if (rows.isEmpty()) return null;
        JSONArray array = new JSONArray();
        for (Gs1Info.Row row : rows) {
            try {
                JSONObject object = new JSONObject();
                object.put("ai", row.ai);
                object.put("title", row.title);
                object.put("value", row.raw);
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        return array.toString();
    }

    /** Additive GS1 extras; only GS1 values gain them. */
    private static void putGs1(Intent intent, String gs1Extra, String fieldsExtra,
                               String format, String value) {
        String gs1 = gs1Of(format, value);
        if (gs1 == null) return;
        intent.putExtra(gs1Extra, gs1);
        String fields = gs1FieldsJson(format, value);
        if (fields != null) intent.putExtra(fieldsExtra, fields);
    }

    // --- Public result contract --------------------------------------------

    /** Intent a plain (non-label) session returns to startActivityForResult
     * callers. The first value is the primary result; the JSON string and the
     * array extras cover batches. */
    public static Intent buildResult(List<String> values, List<String> formats) {
        Intent intent = new Intent();
        if (!values.isEmpty()) {
            intent.putExtra("SCAN_RESULT", values.get(0));
            // Expects formats to hold an entry for the first value.
            intent.putExtra("SCAN_RESULT_FORMAT", formats.get(0));
        }
        intent.putStringArrayListExtra("barcodes", new ArrayList<>(values));
        intent.putStringArrayListExtra("formats", new ArrayList<>(formats));
        intent.putExtra("json", toJson(values, formats));
        intent.putExtra("count", values.size());
        if (!values.isEmpty()) {
            // Additive GS1 extra: the primary value's bracketed decomposition,
            // only for GS1 values.
            putGs1(intent, "gs1", "gs1_fields", formats.get(0), values.get(0));
            // Aligned per-item decompositions for batches; "" for non-GS1 items.
            ArrayList<String> decomposed = new ArrayList<>();
            // "gs1s" is added only when at least one value is GS1. It stays index-aligned with
            // "barcodes", so [GS1 value, plain value] gives [bracketed form, ""].
            boolean any = false;
            for (int i = 0; i < values.size(); i++) {
                String values_gs1 = gs1Of(i < formats.size() ? formats.get(i) : "UNKNOWN",
                        values.get(i));
                decomposed.add(values_gs1 == null ? "" : values_gs1);
                any |= values_gs1 != null;
            }
            if (any) intent.putStringArrayListExtra("gs1s", decomposed);
        }
        return intent;
    }

    /** {value, format[, gs1[, gs1_fields]]} per item; gs1 only when the value
     * is GS1, and gs1_fields only when per-AI decoding succeeds. */
    public static String toJson(List<String> values, List<String> formats) {
        JSONArray array = new JSONArray();
        for (int i = 0; i < values.size(); i++) {
            try {
                JSONObject object = new JSONObject();
                object.put("value", values.get(i));
                String format = i < formats.size() ? formats.get(i) : "UNKNOWN";
                object.put("format", format);
                String gs1 = gs1Of(format, values.get(i));
                if (gs1 != null) {
                    object.put("gs1", gs1);
                    String fields = gs1FieldsJson(format, values.get(i));
                    if (fields != null) {
                        // The string is parsed back into an array so "gs1_fields" nests as JSON
                        // rather than as an escaped string.
                        object.put("gs1_fields", new JSONArray(fields));
                    }
                }
                array.put(object);
            } catch (JSONException ignored) {
            }
        }
        return array.toString();
    }

    // --- Label-format delivery -----------------------------------------------
    // The complete document: one entry per label field (null value => empty),
    // delivered through broadcast extras with EXTRA_LABEL=LABELFORMAT, and as a
    // tab-joined clipboard item in the same slot order.

    /** {"field":"value",...} for the broadcast extra. */
    public static String labelFieldsJson(List<String> names, List<String> values) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < names.size(); i++) {
            try {
                // A missing or null value becomes "". A repeated name keeps only its last value,
                // because put replaces the existing key.
                json.put(names.get(i), i < values.size() && values.get(i) != null
                        ? values.get(i) : "");
            } catch (JSONException ignored) {
            }
        }
        return json.toString();
    }

    /** Intent a label session returns: the complete document under
     * fields(json)/format, the capturing scan under SCAN_RESULT(+FORMAT), and
     * every field also available individually as field_<name> extras. */
    public static Intent buildLabelResult(String format, String scanBarcode,
                                          String scanFormat, List<String> names,
                                          List<String> values) {
        Intent intent = new Intent();
        // Null scan data becomes "", so both SCAN_RESULT extras are always present.
        intent.putExtra("SCAN_RESULT", scanBarcode == null ? "" : scanBarcode);
        intent.putExtra("SCAN_RESULT_FORMAT", scanFormat == null ? "" : scanFormat);
        intent.putExtra("fields", labelFieldsJson(names, values));
        intent.putExtra("format", format);
        // GS1 decomposition of the capturing scan alone.
        putGs1(intent, "gs1", "gs1_fields", scanFormat == null ? "" : scanFormat,
                scanBarcode == null ? "" : scanBarcode);
        // Individual extras for every field, keyed by its name.
        for (int i = 0; i < names.size(); i++) {
            String value = i < values.size() && values.get(i) != null ? values.get(i) : "";
            // Duplicate names overwrite the same "field_" extra, so the last value wins.
            intent.putExtra("field_" + names.get(i), value);
        }
        return intent;
    }

    public static void onLabelClosed(Context context, ScanConfig config, String format,
                                     List<String> names, List<String> values) {
        onLabelClosed(context, config, format, names, values, null, false);
    }

    public static void onLabelClosed(Context context, ScanConfig config, String format,
                                     List<String> names, List<String> values,
                                     String photoUri) {
        onLabelClosed(context, config, format, names, values, photoUri, false);
    }

    /** photoUri is optional; it is added only to the LABELFORMAT broadcast. */
    public static void onLabelClosed(Context context, ScanConfig config, String format,
                                     List<String> names, List<String> values,
                                     String photoUri, boolean documentContext) {
        // Integer.MAX_VALUE means no cap on the clipboard or the keyboard.
        onLabelClosed(context, config, format, names, values, photoUri,
                documentContext, Integer.MAX_VALUE);
    }

    /** maxItems caps how many fields go to the clipboard and the keyboard. */
    public static void onLabelClosed(Context context, ScanConfig config, String format,
                                     List<String> names, List<String> values,
                                     String photoUri, boolean documentContext,
                                     int maxItems) {
        deliver(context, config, format, names, values, photoUri, documentContext,
                maxItems, null, null, null);
    }

    /** Invoice delivery: on top of fields/items the broadcast carries the
     * PDF uri and, when a photo was attached, the photo uri. */
    public static void onInvoiceClosed(Context context, ScanConfig config,
                                       List<String> names, List<String> values,
                                       String fieldsJson, String itemsJson,
                                       String photoUri, String pdfUri,
                                       int maxItems) {
        deliver(context, config, "invoice", names, values,
                photoUri, false, maxItems, fieldsJson, itemsJson, pdfUri);
    }

    private static void deliver(Context context, ScanConfig config, String format,
                                List<String> names, List<String> values,
                                String photoUri, boolean documentContext,
                                int maxItems, String fieldsJsonOverride,
                                String itemsJson, String pdfUri) {
        Context app = context.getApplicationContext();
        List<String> padded = new ArrayList<>();
        for (int i = 0; i < names.size(); i++) {
            padded.add(i < values.size() && values.get(i) != null ? values.get(i) : "");
        }
        // An override replaces the generated JSON wholesale; names and values then feed only the
        // clipboard and the keyboard.
        String json = fieldsJsonOverride != null ? fieldsJsonOverride
                : labelFieldsJson(names, padded);
        // The cap is clamped at 0, so a negative maxItems yields no slots. Five fields with
        // maxItems 3 give the first three. Copying detaches the result from the subList view.
        List<String> slotValues = new ArrayList<>(padded.subList(
                0, Math.min(padded.size(), Math.max(0, maxItems))));

        if (config.outputs.contains("clipboard")) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < slotValues.size(); i++) {
                // Empty slots keep their position: ["A", "", "C"] is copied as "A\t\tC".
                if (i > 0) builder.append('\t');
                builder.append(slotValues.get(i));
            }
            copyText(app, builder.toString(), documentContext);
        }
        if (config.outputs.contains("wedge")) {
            if (WedgeService.isEnabled()) {
                WedgeService.type(slotValues, config.suffix);
            } else {
                Toast.makeText(app, R.string.wedge_not_enabled, Toast.LENGTH_LONG).show();
            }
        }
        // The broadcast ignores both maxItems and broadcastTiming: it always carries the full
        // padded document after a fixed 500 ms delay.
        if (config.outputs.contains("broadcast")) {
            // Always deferred; carries the full padded document.
            final String finalJson = json;
            final String finalFormat = format;
            final String finalPhoto = photoUri;
            final String finalItems = itemsJson;
            final String finalPdf = pdfUri;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() {
                    sendLabelBroadcast(app, config, finalFormat, finalJson,
                            finalPhoto, finalItems, finalPdf);
                }
            }, 500);
        }
    }

    private static void sendLabelBroadcast(Context context, ScanConfig config,
                                           String format, String fieldsJson,
                                           String photoUri, String itemsJson,
                                           String pdfUri) {
        try {
            Intent intent = new Intent(config.broadcastAction);
            if (config.broadcastPackage != null && !config.broadcastPackage.isEmpty()) {
                intent.setPackage(config.broadcastPackage);
            }
            intent.putExtra(EXTRA_DATA, fieldsJson);
            intent.putExtra(EXTRA_LABEL, "LABEL-TYPE-LABELFORMAT");
            intent.putExtra(EXTRA_SOURCE, "rapscan");
            intent.putExtra("com.lannelix.rapscan.fields", fieldsJson);
            intent.putExtra("com.lannelix.rapscan.format", format);
            // Structured items array, set only for invoice documents.
            if (itemsJson != null) {
                // Set under both the plain and the namespaced key, so receivers reading either
                // name get it.
                intent.putExtra("items", itemsJson);
                intent.putExtra("com.lannelix.rapscan.items", itemsJson);
            }
            // PDF and photo uris are granted to the configured receiver package.
            if (pdfUri != null) {
                intent.putExtra("pdf_uri", pdfUri);
                intent.putExtra("com.lannelix.rapscan.pdf_uri", pdfUri);
                // The grant is made before sendBroadcast, so the receiver can open the uri as soon
                // as the broadcast arrives.
                DocPhoto.grant(context, config.broadcastPackage, pdfUri);
            }
            if (photoUri != null) {
                intent.putExtra("photo_uri", photoUri);
                intent.putExtra("com.lannelix.rapscan.photo_uri", photoUri);
                DocPhoto.grant(context, config.broadcastPackage, photoUri);
            }
            context.sendBroadcast(intent);
        } catch (Exception ignored) {}
    }
}
