package com.lannelix.rapscan;

import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** The decoder registry — which formats exist, what they're called, how to hand
 *  them to the ML Kit engine. NAMES and FORMATS are parallel arrays. */
public final class Decoder {

    private Decoder() {}

    // Every format name the app knows.
    private static final String[] NAMES = {
        "CODE_128", "CODE_39", "CODE_93", "CODABAR", "EAN_13", "EAN_8", "ITF",
        "UPC_A", "UPC_E", "QR_CODE", "DATA_MATRIX", "PDF417", "AZTEC",
        "DATABAR", "DATABAR_LIMITED", "DATABAR_EXPANDED", "MICRO_QR", "RMQR",
        // Opt-in formats: only added to the own engine's set when explicitly selected.
        "MAXICODE", "IMB", "POSTNET", "RM4SCC", "KIX"};

    /**
     * These names also appear in NAMES. They are never in the ML Kit subset and only enter the own
     * set by explicit pick.
     */
    private static final String[] OPT_IN = {"MAXICODE", "IMB", "POSTNET", "RM4SCC", "KIX"};

    public static boolean isOptIn(String n) {
        // Exact, case-sensitive match. Callers pass canonical upper-case names.
        for (String k : OPT_IN) if (k.equals(n)) return true; return false;
    }
    // ML Kit barcode format constant for each entry of NAMES; 0 = no ML Kit format.
    private static final int[]    FORMATS =
        { 1, 2, 4, 8, 32, 64, 128, 512, 1024, 256, 16, 2048, 4096,
          0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /** Name → ML Kit format constant. -1 when null or unknown. */
    public static int formatFromName(String name) {
        if (name == null) return -1;
        // Trimmed and upper-cased; "PDF_417" is accepted as an alias for PDF417.
        String n = name.trim().toUpperCase(Locale.ROOT);
        if (n.equals("PDF_417")) n = "PDF417";
        for (int i = 0; i < NAMES.length; i++)
            if (NAMES[i].equals(n)) return FORMATS[i];
        // -1 means unknown, unlike 0, which means known but not an ML Kit format.
        return -1;
    }

    // -- helpers the rest of the app shares --------------------------------

    /** Our name for an ML Kit format constant. */
    public static String formatName(int mlkitFormat) {
        for (int i = 0; i < FORMATS.length; i++)
            if (FORMATS[i] == mlkitFormat && mlkitFormat > 0) return NAMES[i];
        return "UNKNOWN";
    }

    public static boolean isWeak(int mlkitFormat) {
        // 128, 2 and 8 are the FORMATS entries for ITF, CODE_39 and CODABAR.
        return mlkitFormat == 128 || mlkitFormat == 2 || mlkitFormat == 8; // ITF/CODE_39/CODABAR
    }

    /** "PDF_417" → "PDF417" etc. Case-insensitive. false = unknown name. */
    public static boolean isKnownName(String n) {
        if (n == null) return false;
        n = n.trim().toUpperCase(Locale.ROOT);
        if (n.equals("PDF_417")) n = "PDF417";
        for (String known : NAMES) if (known.equals(n)) return true;
        return false;
    }

    /** Human label for a format name; the name itself where no label is defined. */
    public static String label(String n) {
        // Exact match only; unnormalized names fall through and are returned as they are.
        if ("DATABAR".equals(n))            return "GS1 DataBar";
        if ("DATABAR_LIMITED".equals(n))    return "GS1 DataBar Limited";
        if ("DATABAR_EXPANDED".equals(n))   return "GS1 DataBar Expanded";
        if ("MICRO_QR".equals(n))           return "Micro QR";
        if ("RMQR".equals(n))               return "rMQR (rectangular QR)";
        if ("MAXICODE".equals(n))           return "MaxiCode (parcel labels)";
        if ("IMB".equals(n))                return "USPS Intelligent Mail (post)";
        if ("POSTNET".equals(n))            return "POSTNET / PLANET (US post)";
        if ("RM4SCC".equals(n))             return "Royal Mail (UK post)";
        if ("KIX".equals(n))                return "KIX (Dutch post)";
        return n;
    }

    // -- the own-engine universe -------------------------------------------

    /** Formats read by the own engine. */
    private static final String[] OWN      =
        { "QR_CODE", "DATA_MATRIX", "EAN_13", "EAN_8", "UPC_A", "UPC_E",
          "CODE_128", "CODE_39", "ITF", "DATABAR", "DATABAR_LIMITED",
          "DATABAR_EXPANDED", "MICRO_QR", "RMQR" };
    /** Extra formats added by ownAllSubset. */
    private static final String[] OWN_EXTRA = { "CODE_93", "CODABAR", "PDF417", "AZTEC" };

    /** True when the name is one of the own engine's formats. */
    public static boolean isOwn(String n) {
        for (String k : OWN) if (k.equals(n)) return true; return false;
    }

    /**
     * The own engine's set from the persisted selection: `persisted ∩ OWN`,
     * plus any explicitly selected opt-in formats. A null or empty selection
     * means "all" = every own format (no opt-in formats).
     */
    public static HashSet<String> ownSubset(Set<String> persisted) {
        HashSet<String> out = new HashSet<>();
        boolean all = persisted == null || persisted.isEmpty();
        for (String k : OWN) if (all || persisted.contains(k)) out.add(k);
        // Example: {QR_CODE, KIX, CODE_93} gives {QR_CODE, KIX}. A null or empty selection never
        // adds opt-ins.
        if (!all) for (String k : OPT_IN) if (persisted.contains(k)) out.add(k); // explicit pick only
        return out;
    }

    /** ownSubset plus the OWN_EXTRA formats that are selected (all of them
     *  for a null or empty selection). */
    public static HashSet<String> ownAllSubset(Set<String> persisted) {
        HashSet<String> out = ownSubset(persisted);
        boolean all = persisted == null || persisted.isEmpty();
        // The same example gives {QR_CODE, KIX, CODE_93}.
        for (String k : OWN_EXTRA) if (all || persisted.contains(k)) out.add(k);
        return out;
    }

    /** ML Kit's subset = selected names that are neither own nor opt-in
     *  (every such name for a null or empty selection). */
    public static HashSet<String> mlkitSubset(Set<String> persisted) {
        HashSet<String> out = new HashSet<>();
        boolean all = persisted == null || persisted.isEmpty();
        for (String k : NAMES)
            if (!isOwn(k) && !isOptIn(k) && (all || persisted.contains(k))) out.add(k);
        return out;
    }

    /** Weak 1D formats by name (same set as isWeak). */
    public static boolean isWeakName(String n) {
        return "ITF".equals(n) || "CODE_39".equals(n) || "CODABAR".equals(n);
    }

    /** The whole name set, for round-tripping persisted names. */
    public static String[] allNames() { return NAMES.clone(); }

    /**
     * Build a configured scanner for the given format-name set. When no name
     * maps to an ML Kit format (including a null or empty set) the scanner
     * reads all formats. Unknown names are ignored.
     */
    public static BarcodeScanner create(Set<String> formatNames) {
        ArrayList<Integer> ids = new ArrayList<>();
        if (formatNames != null) {
            for (String n : formatNames) {
                int f = formatFromName(n);
                // Unknown names (-1) and names without an ML Kit format (0) are skipped;
                // duplicates are added once.
                if (f > 0 && !ids.contains(f)) ids.add(f);
            }
        }
        BarcodeScannerOptions.Builder b = new BarcodeScannerOptions.Builder();
        if (ids.isEmpty()) {
            // A set holding only own or opt-in names also ends here and gives an all-formats
            // scanner.
            b.setBarcodeFormats(0);          // 0 = all formats
        } else {
            int[] arr = new int[ids.size()];
            for (int i = 0; i < arr.length; i++) arr[i] = ids.get(i);
            // The builder takes the first format separately and the rest as varargs.
            b.setBarcodeFormats(arr[0], Arrays.copyOfRange(arr, 1, arr.length));
        }
        return BarcodeScanning.getClient(b.build());
    }
}
