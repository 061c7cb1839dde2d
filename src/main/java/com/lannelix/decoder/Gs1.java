package com.lannelix.decoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * GS1 element-string parsing and conversion.
 *
 * <p>Accepts GS1 data in one of three forms and parses it into an ordered list
 * of elements (application identifier plus value):</p>
 * <ul>
 *   <li><b>Element string</b> — AIs and values concatenated, variable-length
 *       fields terminated by <b>GS</b> (0x1D).</li>
 *   <li><b>Bracketed</b> — AIs in parentheses:
 *       <code>(01)07640235326378(17)221201</code>.</li>
 *   <li><b>Digital Link URI</b> — an http(s) URI with the primary key and
 *       further AIs in the path and optional AIs as query key-value pairs.</li>
 * </ul>
 * <p>The parsed elements can be written back as a bracketed string, a raw
 * element string or a map. Each value is validated against the AI table.</p>
 */
public final class Gs1 {

    /** The GS character that terminates a variable-length field in a raw element string. */
    public static final char GS = 0x1d;

    /** One parsed element: application identifier and value. */
    public static final class Element {
        public final String ai;
        /** AI title from the table. */
        public final String title;
        public final String value;
        /**
         * Numeric rendering of the value for AIs with implied decimals
         * (decimal point inserted, leading zeros trimmed):
         * <code>3103 001587</code> &rarr; <code>1.587</code>.
         * {@code null} when the AI carries no such value or the value is invalid.
         */
        public final String decimal;

        Element(final String ai, final String title, final String value,
                final String decimal) {
            this.ai = ai;
            this.title = title;
            this.value = value;
            this.decimal = decimal;
        }

        @Override
        public String toString() {
            return "(" + ai + ")" + value;
        }
    }

    /** GS1 character set 39 — upper-case letters, digits, #, -, /. */
    private static final String C_SET = "#-/0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    /** GS1 character set 82. */
    private static final String X_SET =
            "!\"%&'()*+,-./0123456789:;<=>?ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /**
     * AI prefixes with predefined lengths — a fixed-length element starting
     * with one of these needs no GS after it in a raw element string.
     */
    private static final String PREDEFINED = ",00,01,02,03,04,11,12,13,14,15,16,17,18,19,20,31,32,33,34,35,36,41,";

    /** A declared component: N (digits), C (character set 39) or X (character set 82). */
    private static final class Comp {
        final boolean numeric;
        final boolean cset;
        final int min;
        final int max;

        Comp(final boolean numeric, final boolean cset, final int min, final int max) {
            this.numeric = numeric;
            this.cset = cset;
            this.min = min;
            this.max = max;
        }
    }

    /** One AI definition: format as declared in the table, plus derived semantics. */
    private static final class Spec {
        String ai;
        String title;
        Comp[] comps;
        int min;
        int max;
        /** Minimum and maximum length are equal. */
        boolean fixed;
        boolean check;     // first component ends in a mod-10 (GS1) check digit
        boolean dec;       // last AI digit gives the implied decimal places
        boolean amountCur; // as dec, with a 3-digit currency code leading the value
        boolean date;      // value starts with a YYMMDD date
        boolean dateTime;  // YYMMDD followed by hh, then optionally mm and ss
        boolean dateOrPair; // one date, or two back to back
    }

    private static final Map<String, Spec> TABLE = new HashMap<>();

    /**
     * One row per AI; an "x" in the AI stands for the digits 0-9 and the row
     * is expanded below. Columns: AI, format, flags, title.
     */
    private static final String[] DEFS = {
        "00|N18|k|SSCC","01|N14|k|GTIN","02|N14|k|CONTENT","10|X..20||BATCH/LOT",
        "11|N6|t|PROD DATE","12|N6|t|DUE DATE","13|N6|t|PACK DATE","15|N6|t|BEST BEFORE or BEST BY",
        "16|N6|t|SELL BY","17|N6|t|USE BY OR EXPIRY","20|N2||VARIANT","21|X..20||SERIAL",
        "22|X..20||CPV","235|X..28||TPX","240|X..30||ADDITIONAL ID","241|X..30||CUST. PART No.",
        "242|N..6||MTO VARIANT","243|X..20||PCN","250|X..30||SECONDARY SERIAL", "251|X..30||REF. TO SOURCE",
        "253|N13+X..17|k|GDTI","254|X..20||GLN EXTENSION COMPONENT","255|N13+N..12|k|GCN", "30|N..8||VAR. COUNT",
        "310x|N6|d|NET WEIGHT (kg)","311x|N6|d|LENGTH (m)","312x|N6|d|WIDTH (m)","313x|N6|d|HEIGHT (m)",
        "314x|N6|d|AREA (m2)","315x|N6|d|NET VOLUME (l)","316x|N6|d|NET VOLUME (m3)","320x|N6|d|NET WEIGHT (lb)",
        "321x|N6|d|LENGTH (i)","322x|N6|d|LENGTH (f)","323x|N6|d|LENGTH (y)","324x|N6|d|WIDTH (i)",
        "325x|N6|d|WIDTH (f)","326x|N6|d|WIDTH (y)","327x|N6|d|HEIGHT (i)","328x|N6|d|HEIGHT (f)",
        "329x|N6|d|HEIGHT (y)","330x|N6|d|GROSS WEIGHT (kg)","331x|N6|d|LENGTH (m), log",
        "332x|N6|d|WIDTH (m), log","333x|N6|d|HEIGHT (m), log","334x|N6|d|AREA (m2), log",
        "335x|N6|d|VOLUME (l), log","336x|N6|d|VOLUME (m3), log","337x|N6|d|KG PER m2",
        "340x|N6|d|GROSS WEIGHT (lb)","341x|N6|d|LENGTH (i), log","342x|N6|d|LENGTH (f), log",
        "343x|N6|d|LENGTH (y), log","344x|N6|d|WIDTH (i), log","345x|N6|d|WIDTH (f), log",
        "346x|N6|d|WIDTH (y), log","347x|N6|d|HEIGHT (i), log","348x|N6|d|HEIGHT (f), log",
        "349x|N6|d|HEIGHT (y), log","350x|N6|d|AREA (i2)","351x|N6|d|AREA (f2)",
        "352x|N6|d|AREA (y2)","353x|N6|d|AREA (i2), log","354x|N6|d|AREA (f2), log",
        "355x|N6|d|AREA (y2), log","356x|N6|d|NET WEIGHT (t oz)","357x|N6|d|NET VOLUME (oz)",
        "360x|N6|d|NET VOLUME (q)","361x|N6|d|NET VOLUME (g)","362x|N6|d|VOLUME (q), log",
        "363x|N6|d|VOLUME (g), log","364x|N6|d|VOLUME (i3)","365x|N6|d|VOLUME (f3)",
        "366x|N6|d|VOLUME (y3)","367x|N6|d|VOLUME (i3), log","368x|N6|d|VOLUME (f3), log",
        "369x|N6|d|VOLUME (y3), log","37|N..8||COUNT","390x|N..15|d|AMOUNT","391x|N3+N..15|a|AMOUNT",
        "392x|N..15|d|PRICE","393x|N3+N..15|a|PRICE","394x|N4|d|PRCNT OFF","400|X..30||ORDER NUMBER",
        "401|X..30||GINC","402|N17|k|GSIN","403|X..30||ROUTE","410|N13|k|SHIP TO LOC","411|N13|k|BILL TO",
        "412|N13|k|PURCHASE FROM","413|N13|k|SHIP FOR LOC","414|N13|k|LOC No","415|N13|k|PAY TO",
        "416|N13|k|PROD/SERV LOC","417|N13|k|PARTY","420|X..20||SHIP TO POST","421|N3+X..9||SHIP TO POST",
        "422|N3||ORIGIN","423|N3+N..12||COUNTRY - INITIAL PROCESS.","424|N3||COUNTRY - PROCESS.",
        "425|N3+N..12||COUNTRY - DISASSEMBLY","426|N3||COUNTRY - FULL PROCESS","427|X..3||ORIGIN SUBDIVISION",
        "4300|X..35||SHIP TO COMP","4301|X..35||SHIP TO NAME","4302|X..70||SHIP TO ADD1",
        "4303|X..70||SHIP TO ADD2","4304|X..70||SHIP TO SUB","4305|X..70||SHIP TO LOC",
        "4306|X..70||SHIP TO REG","4307|X2||SHIP TO COUNTRY","4308|X..30||SHIP TO PHONE",
        "4309|N20||SHIP TO GEO","4310|X..35||RTN TO COMP","4311|X..35||RTN TO NAME",
        "4312|X..70||RTN TO ADD1","4313|X..70||RTN TO ADD2","4314|X..70||RTN TO SUB",
        "4315|X..70||RTN TO LOC","4316|X..70||RTN TO REG","4317|X2||RTN TO COUNTRY",
        "4318|X..20||RTN TO POST","4319|X..30||RTN TO PHONE","4320|X..35||SRV DESCRIPTION",
        "4321|N1||DANGEROUS GOODS","4322|N1||AUTH LEAVE","4323|N1||SIG REQUIRED",
        "4324|N10|T|NBEF DEL DT.","4325|N10|T|NAFT DEL DT.","4326|N6|t|REL DATE",
        "4330|N6..7||MAX TEMP F","4331|N6..7||MAX TEMP C","4332|N6..7||MIN TEMP F",
        "4333|N6..7||MIN TEMP C","7001|N13||NSN","7002|X..30||MEAT CUT","7003|N10|T|EXPIRY TIME",
        "7004|N..4||ACTIVE POTENCY","7005|X..12||CATCH AREA","7006|N6|t|FIRST FREEZE DATE",
        "7007|N6..12|2|HARVEST DATE","7008|X..3||AQUATIC SPECIES","7009|X..10||FISHING GEAR TYPE",
        "7010|X..2||PROD METHOD","7011|N6..10|T|TEST BY DATE","7020|X..20||REFURB LOT",
        "7021|X..20||FUNC STAT","7022|X..20||REV STAT","7023|X..30||GIAI - ASSEMBLY",
        "703x|N3+X..27||PROCESSOR # 0..9","7040|N1+X1+X1+X1||UIC+EXT","7240|X..20||PROTOCOL",
        "710|X..20||NHRN PZN","711|X..20||NHRN CIP","712|X..20||NHRN CN","713|X..20||NHRN DRN",
        "714|X..20||NHRN AIM","715|X..20||NHRN NDC","716|X..20||NHRN AIC","8001|N14||DIMENSIONS",
        "8002|X..20||CMT No.","8003|N14+X..16|k|GRAI","8004|X..30||GIAI","8005|N6||PRICE PER UNIT",
        "8006|N14+N2+N2|k|ITIP","8007|X..34||IBAN","8008|N8+N..4|T|PROD TIME","8009|X..50||OPTSEN",
        "8010|C..30||CPID","8011|N..12||CPID SERIAL","8012|X..20||VERSION","8013|X..25||GMN",
        "8017|N18|k|GSRN - PROVIDER","8018|N18|k|GSRN - RECIPIENT","8019|N..10||SRIN","8020|X..25||REF No.",
        "8026|N14+N2+N2|k|ITIP CONTENT","8030|X..90||DIGSIG", "8110|X..70||","8111|N4||POINTS",
        "8112|X..70||","8200|X..70||PRODUCT URL","90|X..30||INTERNAL"
    };

    /** Titles for AIs 8110 and 8112, set after the table is built. */
    private static final String[] TITLES_8110 = {
        "8110", "COUPON CODE ID (US)", "8112", "POSITIVE OFFER URI"
    };

    static {
        for (String def : DEFS) {
            // The -1 limit keeps trailing empty fields. Rows like "8110|X..70||" still yield four
            // columns, with f[3] an empty title rather than an index error.
            String[] f = def.split("\\|", -1); // AI, format, flags, title
            int range = f[0].indexOf('x');
            if (range >= 0) {
                // Ranges like 310x expand to 3100-3109.
                for (int v = 0; v < 10; v++) {
                    add(f[0].replace('x', (char) ('0' + v)), f[1], f[2], f[3]);
                }
            } else {
                add(f[0], f[1], f[2], f[3]);
            }
        }
        // 91-99 are for internal company use.
        for (int ai = 91; ai <= 99; ai++) {
            // 91-99 share one definition: 1 to 90 characters of set 82, with no flags.
            add(Integer.toString(ai), "X..90", "", "INTERNAL");
        }
        // The DEFS rows for 8110/8112 leave the titles empty.
        TABLE.get("8110").title = TITLES_8110[1];
        TABLE.get("8112").title = TITLES_8110[3];
    }

    private static void add(final String ai, final String format, final String flags, final String title) {
        final Spec s = new Spec();
        s.ai = ai;
        s.title = title;
        final String[] parts = format.split("\\+");
        s.comps = new Comp[parts.length];
        for (int i = 0; i < parts.length; i++) {
            final String p = parts[i];
            final boolean numeric = p.charAt(0) == 'N';
            final boolean cset = p.charAt(0) == 'C';
            final String len = p.substring(1);
            int min, max;
            final int dots = len.indexOf("..");
            if (dots < 0) {
                min = max = Integer.parseInt(len);
            } else {
                // A bare "..n" means one to n characters: "X..20" gives 1..20, while "N6..7" gives
                // 6..7.
                min = dots == 0 ? 1 : Integer.parseInt(len.substring(0, dots));
                max = Integer.parseInt(len.substring(dots + 2));
            }
            s.comps[i] = new Comp(numeric, cset, min, max);
            // The spec length is the sum over components. "N13+X..17" gives min 14 and max 30;
            // "N14+N2+N2" gives 18..18, so it counts as fixed.
            s.min += min;
            s.max += max;
        }
        s.fixed = s.min == s.max;
        s.check = flags.indexOf('k') >= 0;
        s.dec = flags.indexOf('d') >= 0;
        s.amountCur = flags.indexOf('a') >= 0;
        s.date = flags.indexOf('t') >= 0;
        s.dateTime = flags.indexOf('T') >= 0;
        s.dateOrPair = flags.indexOf('2') >= 0;
        TABLE.put(ai, s);
    }

    /** Title for an AI, or {@code null} when the AI is not known to this parser. */
    public static String title(final String ai) {
        final Spec s = TABLE.get(ai);
        return s == null ? null : s.title;
    }

    /** True when the AI is known to this parser. */
    public static boolean isKnownAi(final String ai) {
        return ai != null && TABLE.containsKey(ai);
    }

    private final List<Element> elements = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    /** The symbology identifier found at the start of the input, when present. */
    private String symbologyId;
    /** Which form the source data was in: raw, bracketed, or digitallink. */
    private String form = "raw";

    private Gs1() {
    }

    /** The parsed elements, in order. */
    public List<Element> elements() {
        return Collections.unmodifiableList(elements);
    }

    /** Syntax errors; empty when the data parsed cleanly. */
    public List<String> errors() {
        return Collections.unmodifiableList(errors);
    }

    /** True when the data parsed with no errors and at least one element. */
    public boolean isValid() {
        return errors.isEmpty() && !elements.isEmpty();
    }

    /** The symbology identifier found on the input, if any. */
    public String symbologyIdentifier() {
        return symbologyId;
    }

    /**
     * Which form the source data was in: {@code raw} (element string),
     * {@code bracketed} (AIs in parentheses) or {@code digitallink}
     * (Digital Link URI).
     */
    public String form() {
        return form;
    }

    /** Bracketed form: <code>(01)07640235326378(17)221201</code>. Opening brackets in values are escaped as <code>\(</code>. */
    public String toBracketed() {
        final StringBuilder sb = new StringBuilder();
        for (final Element e : elements) {
            sb.append('(').append(e.ai).append(')');
            // Only '(' is escaped, matching the only escape parseBracketed recognises.
            sb.append(e.value.indexOf('(') >= 0 ? e.value.replace("(", "\\(") : e.value);
        }
        return sb.toString();
    }

    /** Raw element string, variable-length fields terminated by GS. */
    public String toRaw() {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < elements.size(); i++) {
            final Element e = elements.get(i);
            sb.append(e.ai).append(e.value);
            final Spec s = TABLE.get(e.ai);
            // Only fixed-length AIs whose first two digits are listed in PREDEFINED may omit the
            // GS. 3103 omits it, but 4324 (fixed N10) and 8006 (fixed N18) still get one, since
            // "43" and "80" are not listed.
            final boolean leadingFixed = s != null && s.fixed
                    && PREDEFINED.contains("," + e.ai.substring(0, 2) + ",");
            // No GS ever follows the last element.
            if (i < elements.size() - 1 && !leadingFixed) {
                sb.append(GS);
            }
        }
        return sb.toString();
    }

    /** The elements as an ordered AI-to-value map. */
    public Map<String, String> toMap() {
        final Map<String, String> m = new LinkedHashMap<>();
        for (final Element e : elements) {
            // A repeated AI overwrites the earlier value but keeps its first position.
            m.put(e.ai, e.value);
        }
        return m;
    }

    /** The GTIN (AI 01), when one is present; {@code null} otherwise. */
    public String gtin() {
        for (final Element e : elements) {
            // The first AI 01 wins when several are present.
            if (e.ai.equals("01")) {
                return e.value;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return toBracketed();
    }

    /**
     * Parses GS1 data, with the form auto-detected: a leading {@code ]C1}-style
     * symbology identifier is stripped and checked; a Digital Link URI starts
     * with http:// or https://; a bracketed string starts with a bracketed AI;
     * everything else is taken as a raw element string.
     */
    public static Gs1 parse(final String input0, final String domain) {
        final Gs1 g = new Gs1();
        if (input0 == null) {
            g.errors.add("no data");
            return g;
        }
        String input = input0;
        // Leading symbology identifier such as ]C1 or ]d2.
        if (input.length() >= 3 && input.charAt(0) == ']') {
            // The identifier is always three characters. It is stripped and recorded even when it
            // is not a GS1 one, and parsing continues; the error alone makes isValid false.
            final String aim = input.substring(0, 3);
            g.symbologyId = aim;
            if (!aim.equals("]C1") && !aim.equals("]d2") && !aim.equals("]Q3")
                    && !aim.equals("]e0") && !aim.equals("]J1") && !aim.equals("]L2")
                    && !aim.equals("]z1")) {
                // A non-GS1 identifier: its data is not a GS1 element string.
                g.errors.add("symbology identifier " + aim + " is not a GS1 one");
            }
            input = input.substring(3);
        }
        final String trimmed = input.trim();
        final String prefix = trimmed.length() > 8
                ? trimmed.substring(0, 8).toLowerCase(Locale.ROOT) : trimmed.toLowerCase(Locale.ROOT);
        if (prefix.startsWith("http://") || prefix.startsWith("https://")) {
            g.form = "digitallink";
            g.parseUri(trimmed);
        } else if (trimmed.length() > 0 && trimmed.charAt(0) == '(' && looksBracketed(trimmed)) {
            g.form = "bracketed";
            g.parseBracketed(trimmed);
        } else {
            // The raw parser gets the untrimmed input because trim() drops every character up to
            // U+0020, and that includes a leading or trailing GS (0x1D).
            g.parseRaw(input);
        }
        // Added only when nothing else was reported, so a specific error is never masked by this
        // one.
        if (g.elements.isEmpty() && g.errors.isEmpty()) {
            g.errors.add("no element string");
        }
        return g;
    }

    /** A leading bracket starts bracketed text only when a 2-4 digit AI and a closing bracket follow it. */
    private static boolean looksBracketed(final String s) {
        int i = 1;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        // i is the index after the digits, so 3..5 means 2 to 4 digits: "(01)" gives i = 3.
        return i >= 3 && i <= 5 && i < s.length() && s.charAt(i) == ')';
    }

    // -- raw element string --------------------------------------------

    private void parseRaw(final String data) {
        final int n = data.length();
        int pos = 0;
        while (pos < n) {
            // A leading or doubled GS is skipped rather than read as an AI.
            if (data.charAt(pos) == GS) {
                pos++; // skip the separator itself
                continue;
            }
            Spec s = null;
            // AI lengths are tried shortest first and the first table hit wins. No AI in the table
            // may be a prefix of a longer one: a two-digit "31" would shadow 3100-3109.
            for (int len = 2; len <= 4 && pos + len <= n && s == null; len++) {
                s = TABLE.get(data.substring(pos, pos + len));
            }
            if (s == null) {
                // Parsing stops here, since without a known AI no later field boundary can be
                // found. Up to four characters are shown, with GS printed as '|'.
                errors.add("unknown or malformed AI at position " + pos
                        + (pos + 2 <= n ? " ('" + data.substring(pos, Math.min(n, pos + 4)).replace(GS, '|') + "')" : ""));
                return;
            }
            final int vs = pos + s.ai.length();
            int end;
            // A fixed-length field needs no GS after it, so exactly max characters are taken. The
            // end is capped at the input length, and a short tail is left to validate() to report
            // as too short.
            if (s.fixed) {
                end = Math.min(n, vs + s.max);
                final int sep = data.indexOf(GS, vs);
                if (sep >= 0 && sep < end) {
                    end = sep; // fixed-length field already terminated by GS
                }
            } else {
                end = data.indexOf(GS, vs);
                if (end < 0) {
                    end = n;
                }
            }
            final String value = data.substring(vs, end);
            // Consumes a terminating GS so the next pass starts on an AI.
            pos = end < n && data.charAt(end) == GS ? end + 1 : end;
            element(s, value);
        }
    }

    // -- bracketed -----------------------------------------------------

    private void parseBracketed(final String text) {
        final int n = text.length();
        int pos = 0;
        while (pos < n) {
            if (text.charAt(pos) != '(') {
                errors.add("text outside brackets at position " + pos);
                return;
            }
            final int close = text.indexOf(')', pos);
            if (close < 0) {
                errors.add("unclosed bracket at position " + pos);
                return;
            }
            final String ai = text.substring(pos + 1, close);
            final Spec s = TABLE.get(ai);
            // An opening bracket belonging to the data is escaped as \(.
            final StringBuilder value = new StringBuilder();
            int i = close + 1;
            while (i < n) {
                final char c = text.charAt(i);
                // Only a backslash before '(' is an escape; any other backslash is kept as data.
                if (c == '\\' && i + 1 < n && text.charAt(i + 1) == '(') {
                    value.append('(');
                    i += 2;
                    continue;
                }
                if (c == '(') {
                    break;
                }
                value.append(c);
                i++;
            }
            // An unknown AI is reported, but its value has already been consumed, so later
            // elements still parse.
            if (s == null) {
                errors.add("unknown AI (" + ai + ")");
            } else {
                element(s, value.toString());
            }
            pos = i;
        }
    }

    // -- Digital Link URI ----------------------------------------------

    private void parseUri(final String uri0) {
        String u = uri0;
        // The fragment is cut first, so a '?' inside it is not taken as the start of the query.
        final int hash = u.indexOf('#');
        if (hash >= 0) {
            u = u.substring(0, hash);
        }
        final int qm = u.indexOf('?');
        String query = null;
        if (qm >= 0) {
            query = u.substring(qm + 1);
            u = u.substring(0, qm);
        }
        final String afterScheme = u.substring(u.indexOf("://") + 3);
        final int slash = afterScheme.indexOf('/');
        final String path = slash < 0 ? "" : afterScheme.substring(slash + 1);
        final List<String> segs = new ArrayList<>();
        // Empty segments from "//" or a trailing slash are dropped before pairing.
        for (final String seg : path.split("/")) {
            if (seg.length() > 0) {
                segs.add(pctDecode(seg));
            }
        }
        // Walk to the primary key; leading segments that are not one are skipped.
        int i = 0;
        // Stops on a known primary key, or on the second-to-last segment, since a key needs a
        // value after it.
        while (i + 1 < segs.size()
                && !(isKey(segs.get(i)) && TABLE.containsKey(segs.get(i)))) {
            i++;
        }
        if (i + 1 >= segs.size() || !isKey(segs.get(i))) {
            errors.add("no GS1 primary key in the URI path");
        } else {
            while (i < segs.size()) {
                final String ai = segs.get(i);
                final Spec s = TABLE.get(ai);
                // Path segments must come in AI/value pairs. An unknown AI, or a last AI with no
                // value, ends the path with an error.
                if (s != null && i + 1 < segs.size()) {
                    element(s, segs.get(i + 1));
                    i += 2;
                } else {
                    errors.add("unexpected path segment '" + ai + "'");
                    break;
                }
            }
        }
        if (query != null) {
            for (final String pair : query.split("&")) {
                final int eq = pair.indexOf('=');
                // Pairs without '=', with an empty name, or with a name that is no known AI are
                // ignored, so other query parameters pass silently. Values are percent-decoded;
                // names are not.
                if (eq > 0) {
                    final String ai = pair.substring(0, eq);
                    final Spec s = TABLE.get(ai);
                    if (s != null) {
                        element(s, pctDecode(pair.substring(eq + 1)));
                    }
                }
            }
        }
    }

    /**
     * The AIs accepted as the primary key that begins a Digital Link path.
     */
    private static boolean isKey(final String ai) {
        return ai.equals("00") || ai.equals("01") || ai.equals("253") || ai.equals("255")
                || ai.equals("401") || ai.equals("402") || ai.equals("414") || ai.equals("417")
                || ai.equals("8003") || ai.equals("8004") || ai.equals("8006") || ai.equals("8010")
                || ai.equals("8013") || ai.equals("8017") || ai.equals("8018");
    }

    private static String pctDecode(final String s) {
        if (s.indexOf('%') < 0) {
            return s;
        }
        // Bytes are collected and decoded together, so a multi-byte escape like %C3%A9 becomes one
        // character. Unescaped characters are re-encoded as UTF-8 to survive the same decoding. A
        // '%' not followed by two hex digits is kept as is.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
                continue;
            }
            byte[] b;
            try {
                b = String.valueOf(c).getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                b = new byte[]{(byte) c};
            }
            out.write(b, 0, b.length);
        }
        try {
            return out.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * The error count before and after tells whether this value added errors, since the list
     * gathers errors for all elements. The element is stored even when invalid; only its decimal
     * is withheld.
     */
    private void element(final Spec s, final String value) {
        final int before = errors.size();
        validate(s, value);
        final boolean ok = errors.size() == before;
        String decimal = null;
        if (ok && (s.dec || s.amountCur)) {
            decimal = decimal(s, value);
        }
        elements.add(new Element(s.ai, s.title, value, decimal));
    }

    private void err(final Spec s, final String msg) {
        errors.add("(" + s.ai + ") " + msg);
    }

    private void validate(final Spec s, final String value) {
        final int vl = value.length();
        // Length is checked first and returns, so the component loop below never slices past the
        // value.
        if (vl < s.min || vl > s.max) {
            err(s, vl < s.min
                ? "too short (" + vl + ", needs " + (s.fixed ? "" : "at least ") + s.min + ")"
                : "too long (" + vl + ", at most " + s.max + ")");
            return;
        }
        int start = 0;
        for (int c = 0; c < s.comps.length; c++) {
            final Comp cp = s.comps[c];
            // The last component takes whatever characters remain.
            final int len = c == s.comps.length - 1 ? vl - start : cp.max;
            if (len < cp.min || len > cp.max) {
                err(s, "component " + (c + 1) + " has " + len + " characters");
                return;
            }
            for (int i = start; i < start + len; i++) {
                final char ch = value.charAt(i);
                final boolean ok = cp.numeric ? ch >= '0' && ch <= '9'
                        : cp.cset ? C_SET.indexOf(ch) >= 0 : X_SET.indexOf(ch) >= 0;
                if (!ok) {
                    err(s, "invalid character "
                            + (ch < 32 ? "0x" + Integer.toHexString(ch) : "'" + ch + "'")
                            + " at position " + (i + 1));
                    return;
                }
            }
            // Only the first component carries a check digit. For 253 it is the 13-digit prefix,
            // not the characters after it.
            if (c == 0 && s.check && !mod10(value.substring(start, start + len))) {
                err(s, "bad check digit in " + value.substring(start, start + len));
                return;
            }
            start += len;
        }
        // The date checks run only after every character passed as a digit, since each failure
        // above returns. date() and dateTime() do digit arithmetic without looking at the
        // characters themselves.
        if (s.date && !date(value, 0)) {
            err(s, "invalid date " + value);
        } else if (s.dateTime && (!dateTime(value) || s.ai.equals("7011") && vl == 8)) {
            err(s, "invalid date/time " + value);
        } else if (s.dateOrPair) {
            // Used by 7007: one YYMMDD date, or a start and end date back to back.
            if (vl != 6 && vl != 12) {
                err(s, "needs one or two dates (6 or 12 digits)");
            } else if (!date(value, 0) || (vl == 12 && !date(value, 6))) {
                err(s, "invalid date " + value);
            }
        } else if (s.ai.equals("7040")) {
            // No check beyond the component formats.
        }
    }

    /** GS1 Modulus 10 / Weight 3: from right, alternate ×3, ×1; check char completes to 10. */
    static boolean mod10(final String digits) {
        // Fewer than two digits leave nothing to weigh and are rejected. Example: "12345670"
        // passes, since 1234567 weighted 3,1,3,... from the right sums to 60 and (10 - 0) % 10 =
        // 0.
        if (digits.length() < 2) {
            return false;
        }
        int sum = 0;
        int weight = 3;
        for (int i = digits.length() - 2; i >= 0; i--) {
            sum += (digits.charAt(i) - '0') * weight;
            weight = 4 - weight; // 3 <-> 1
        }
        return (10 - sum % 10) % 10 == digits.charAt(digits.length() - 1) - '0';
    }

    private static boolean date(final String s, final int at) {
        if (s.length() < at + 6) {
            return false;
        }
        final int yy = (s.charAt(at) - '0') * 10 + (s.charAt(at + 1) - '0');
        final int mm = (s.charAt(at + 2) - '0') * 10 + (s.charAt(at + 3) - '0');
        final int dd = (s.charAt(at + 4) - '0') * 10 + (s.charAt(at + 5) - '0');
        if (mm < 1 || mm > 12) {
            return false;
        }
        final int[] dim = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
        // Every two-digit year divisible by 4 allows February 29, and 00 is included. Only the
        // upper bound of the day is tested, so day 00 passes; month 00 does not.
        final int max = mm == 2 && yy % 4 == 0 ? 29 : dim[mm - 1];
        return dd <= max;
    }

    private static boolean dateTime(final String s) {
        final int n = s.length();
        // Accepts YYMMDD, YYMMDDhh, YYMMDDhhmm or YYMMDDhhmmss, that is 6, 8, 10 or 12 characters.
        // Each AI's own length limits decide which of these it allows.
        if (n < 6 || (n - 6) % 2 != 0 || n > 12 || !date(s, 0)) {
            return false;
        }
        // Hour, minute and second limits, in the order they appear.
        final int[] max = {23, 59, 59};
        int unit = 0;
        for (int i = 6; i < n; i += 2) {
            if ((s.charAt(i) - '0') * 10 + (s.charAt(i + 1) - '0') > max[unit++]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Renders the value with the implied decimals (the last AI digit)
     * inserted and leading zeros trimmed; a currency code is dropped first.
     * Trailing zeros after the point are kept: 3103 001587 → "1.587".
     */
    private static String decimal(final Spec s, final String value0) {
        // The last AI digit is the number of implied decimals: 3103 has 3.
        final int dec = s.ai.charAt(s.ai.length() - 1) - '0';
        // Amount AIs lead with a 3-digit currency code: 3912 "978" + "12345" renders as "123.45".
        String v = s.amountCur ? value0.substring(3) : value0;
        if (v.length() == 0) {
            return null;
        }
        // With no decimals, "000150" gives "150" and "000000" gives "0".
        if (dec == 0) {
            return stripZeros(v, 0);
        }
        // Pads so at least one digit stays before the point: 3925 with "12" becomes "000012", then
        // "0.00012".
        while (v.length() <= dec) {
            v = "0" + v;
        }
        v = v.substring(0, v.length() - dec) + "." + v.substring(v.length() - dec);
        return stripZeros(v, 1);
    }

    /** Trims leading zeros down to the last one before the decimal point. */
    private static String stripZeros(String v, int keepBeforePoint) {
        final int dot = v.indexOf('.');
        final int floor = (dot < 0 ? v.length() : dot) - 1; // keep at least one char before the point
        int i = 0;
        // For example, "001.587" trims to "1.587", while "000.50" keeps one zero as "0.50".
        while (i < floor && v.charAt(i) == '0') {
            i++;
        }
        v = v.substring(i);
        return v;
    }

    private static int hex(final char c) {
        return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10
                : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
    }
}
