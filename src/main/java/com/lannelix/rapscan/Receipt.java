/*
 * Turns a list of OCR lines into named receipt fields (store, date, time, total, VAT, VAT rates,
 * currency, org number, tax ID and the raw text), each with an ok or uncertain confidence. parse
 * groups the lines into rows with ReceiptText.rows and hands them to a fresh Ctx. analyseRows
 * fills the per-row flags and date and time hits that every later step reads, so it must run
 * first. The pick and find steps then run in a fixed order: the time score uses the chosen date
 * row, and store scoring reads the tax-ID rows and the tax_id value. When a ReceiptMemory is
 * given, its learned patterns and stored names weigh into store and money scoring, and
 * ReceiptLearn.apply adjusts the result before the fields are put into FIELDS order.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rule-based receipt parsing: turns OCR lines into store, date, time, total,
 * VAT, currency and IDs. Language words come from {@link ReceiptTables}.
 */
final class Receipt {
    /** All extracted fields, in output order. */
    static final String[] FIELDS =
            {"store", "date", "time", "total", "vat", "vat_rates", "currency", "org_number", "tax_id", "raw_text"};

    /** The main fields. */
    static final String[] MAIN = {"store", "date", "time", "total", "vat"};

    /** Fields that must be read with confidence. */
    static final String[] REQUIRED = {"store", "date", "total"};

    /**
     * The private constructor keeps the class from being instantiated outside itself; every entry
     * point is static.
     */
    private Receipt() {
    }

    /** The parse result. */
    static final class Result {
        /** Rows belonging to a VAT block. */
        boolean[] taxRows;
        /** The total was found next to a total keyword. */
        boolean totalKeyword;
        /**
         * Field name to value. put skips null or empty values, so the "" from get means the field
         * is absent. parse rebuilds this map at the end so that it iterates in FIELDS order.
         */
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();
        /** Per field: "ok" or "uncertain". */
        final LinkedHashMap<String, String> conf = new LinkedHashMap<>();
        /** none / weak / strong / failed: how well the VAT agrees with the total. */
        String vatCheck = "none";
        /** Fields taken or confirmed from memory. */
        final LinkedHashSet<String> learned = new LinkedHashSet<>();
        /** First row holding a tax ID, or -1. */
        int taxIdRow = -1;

        /** The field's value, or "" if missing. */
        String get(String name) {
            String v = fields.get(name);
            return v == null ? "" : v;
        }

        /**
         * A field counts as present only when its value is non-empty, which put guarantees for
         * every value it stores.
         */
        boolean has(String name) {
            return get(name).length() > 0;
        }

        /** The field is present and confident. */
        boolean ok(String name) {
            return has(name) && "ok".equals(conf.get(name));
        }

        /**
         * A later put for the same name overwrites the value and its confidence, while a null or
         * empty value leaves any earlier entry in place. raw_text gets no confidence entry, so it
         * never shows up in uncertain() and ok("raw_text") is always false.
         */
        void put(String name, String value, boolean certain) {
            if (value == null || value.length() == 0) return;
            fields.put(name, value);
            if (!name.equals("raw_text")) conf.put(name, certain ? "ok" : "uncertain");
        }

        /** Names of the found fields that are uncertain. */
        List<String> uncertain() {
            // Walks FIELDS rather than the maps, so the list follows output order whatever order
            // the fields were found in.
            List<String> out = new ArrayList<>();
            for (String f : FIELDS) {
                if (has(f) && "uncertain".equals(conf.get(f))) out.add(f);
            }
            return out;
        }

        /** How complete the result is; higher is better. */
        int score() {
            // Example: a total found next to a keyword (3), a date (2) and an uncertain store (1),
            // with no time or VAT, give 6. The highest possible score is 3 + 2 + 1 + 2 + 1 = 9.
            int s = 0;
            if (has("total")) s += totalKeyword ? 3 : 1;
            if (has("date")) s += 2;
            if (has("time")) s += 1;
            if (has("store")) s += ok("store") ? 2 : 1;
            if (has("vat")) s += 1;
            return s;
        }

        /**
         * Needs store and date only to be present, but the total to be confident. allRequiredOk is
         * stricter: it needs store, date and total all confident.
         */
        boolean finished() {
            return has("store") && has("date") && has("total") && ok("total");
        }

        boolean allRequiredOk() {
            for (String f : REQUIRED) {
                if (!ok(f)) return false;
            }
            return true;
        }
    }

    /**
     * One VAT line in cents, with the rate in percent. -1 marks an unknown rate, net, gross or
     * source row. vat has no sentinel and starts at 0, so every builder sets it explicitly.
     */
    private static final class VatRow {
        long vat;
        double rate = -1.0;
        long net = -1L;
        long gross = -1L;
        int row = -1;
    }

    // ===== the words, compiled =====================================================

    private static final String[][] TOTAL_NOT = ReceiptTables.compile(ReceiptTables.TOTAL_NOT);
    /**
     * Phrase tables are compiled once into arrays of key sequences and tested per row with Row.has
     * or Row.find. totalHits shows the shape: each inner array is matched key by key against
     * consecutive keyword keys.
     */
    private static final String[][] CARD_SLIP = ReceiptTables.compile(ReceiptTables.CARD_SLIP);
    private static final String[][] VAT_TOTAL = ReceiptTables.compile(ReceiptTables.VAT_TOTAL);
    private static final String[][] DATE_WORDS = ReceiptTables.compile(ReceiptTables.DATE_WORDS);
    private static final String[][] TIME_WORDS = ReceiptTables.compile(ReceiptTables.TIME_WORDS);
    private static final String[][] DATE_NOT = ReceiptTables.compile(ReceiptTables.DATE_NOT);
    private static final String[][] TIME_NOT = ReceiptTables.compile(ReceiptTables.TIME_NOT);
    private static final String[][] MVA_WORD = ReceiptTables.compile(new String[]{"MVA"});
    private static final String[][] IALT_WORD = ReceiptTables.compile(new String[]{"I ALT", "IALT"});

    /**
     * Single-word tables become sets of canonical keys, so they are checked against Tok.key or
     * kwKeys entries by exact lookup.
     */
    private static final HashSet<String> VAT_WORDS = keys(ReceiptTables.VAT_WORDS);
    private static final HashSet<String> VAT_PREFIX_NOT = keys(ReceiptTables.VAT_PREFIX_NOT);
    private static final HashSet<String> NET_WORDS = keys(ReceiptTables.TABLE_NET);
    private static final HashSet<String> GROSS_WORDS = keys(ReceiptTables.TABLE_GROSS);
    private static final HashSet<String> TOTALISH_WORDS = keys(ReceiptTables.TABLE_TOTALISH);
    private static final HashSet<String> STORE_NOT = keys(ReceiptTables.STORE_NOT);
    private static final HashSet<String> STORE_SOFT_NOT = keys(ReceiptTables.STORE_SOFT_NOT);
    private static final HashSet<String> DOC_WORDS = keys(ReceiptTables.DOC_WORDS);
    private static final HashSet<String> LEGAL_FORMS = keys(ReceiptTables.LEGAL_FORMS);
    private static final HashSet<String> BUSINESS_WORDS = keys(ReceiptTables.BUSINESS_WORDS);
    private static final HashSet<String> TAXID_STRONG = keys(ReceiptTables.TAXID_STRONG);
    private static final HashSet<String> TAXID_WEAK = keys(ReceiptTables.TAXID_WEAK);
    private static final HashSet<String> LABEL_NET = keys(ReceiptTables.LABEL_NET);
    private static final HashSet<String> LABEL_TAX = keys(ReceiptTables.LABEL_TAX);
    private static final HashSet<String> LABEL_GROSS = keys(ReceiptTables.LABEL_GROSS);

    /**
     * Tip rows and VAT totals that carry no tax-included qualifier both feed totalNot in
     * analyseRows, which keeps such rows from offering a total.
     */
    private static final String[][] TIP_WORDS = ReceiptTables.compile(ReceiptTables.TIP_WORDS);
    private static final String[][] TAX_TOTAL_NOT = ReceiptTables.compile(ReceiptTables.TAX_TOTAL_NOT);

    /**
     * The canonical key of TTC. On its own it marks a tax-included qualifier in inclQualifier and
     * needs no neighbouring tax word.
     */
    private static final String TTC = ReceiptTables.canon("TTC");

    /** Total keyword groups, strongest first. */
    private static final String[][][] TOTAL_GROUPS = new String[ReceiptTables.TOTAL_GROUPS.length][][];

    static {
        // Keeps the group order of ReceiptTables.TOTAL_GROUPS. The index is the group number used
        // by analyseRows, totalHits and candidate scoring, where group 0 scores 6, group 1 scores
        // 3 and later groups score 1.
        for (int g = 0; g < TOTAL_GROUPS.length; g++) {
            TOTAL_GROUPS[g] = ReceiptTables.compile(ReceiptTables.TOTAL_GROUPS[g]);
        }
    }

    /**
     * A prefix test on a canonical key. It matches both a bare qualifier word and one fused with a
     * tax word; inclQualifier tells these apart.
     */
    private static boolean isIncl(String k) {
        return k.startsWith("INCI") || k.startsWith("INKI") || k.startsWith("COMPR");
    }

    /**
     * Only tax words of three or more characters count, so a short tax key cannot match the end of
     * an unrelated word by chance.
     */
    private static boolean endsWithTax(String k) {
        for (String w : VAT_WORDS) {
            if (w.length() >= 3 && k.endsWith(w)) return true;
        }
        return false;
    }

    /** Whether the token range [t0, t1) holds TTC or a tax-included qualifier. */
    private static boolean inclQualifier(ReceiptText.Row row, int t0, int t1) {
        // kwKeys and kwTok are parallel lists, holding the k-th keyword key and the token index it
        // came from, so the [t0, t1) range test is on token positions, not keyword positions.
        for (int k = 0; k < row.kwKeys.size(); k++) {
            int t = row.kwTok.get(k);
            if (t < t0 || t >= t1) continue;
            String key = row.kwKeys.get(k);
            if (key.equals(TTC)) return true;
            if (isIncl(key)) {
                // A qualifier counts only when it is tied to a tax word: either fused into one key
                // longer than six characters that ends in a tax word, or with a tax word as the
                // keyword just before or after it. A lone qualifier does not count.
                boolean fused = endsWithTax(key) && key.length() > 6;
                if (k > 0 && VAT_WORDS.contains(row.kwKeys.get(k - 1))) fused = true;
                if (k + 1 < row.kwKeys.size() && VAT_WORDS.contains(row.kwKeys.get(k + 1))) fused = true;
                if (fused) return true;
            }
        }
        return false;
    }

    /**
     * Canonicalises every word so that lookups match the keys the rows carry.
     */
    private static HashSet<String> keys(String[] words) {
        HashSet<String> out = new HashSet<>();
        for (String w : words) out.add(ReceiptTables.canon(w));
        return out;
    }

    // ===== top level ====================================================

    /** Today's date in ISO form. */
    static String todayIso() {
        // Reads the current date in the JVM's default time zone. Calendar.MONTH is zero-based,
        // hence the + 1.
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        return IdUtil.iso(y, m, d);
    }

    /** Parses a receipt without memory. */
    static Result parse(List<OcrLine> lines, String todayIso) {
        // Same as the three-argument form with no memory, so no learned patterns, known stores or
        // learning step apply.
        return parse(lines, todayIso, null);
    }

    /** Parses a receipt, using and updating MEM when given. */
    static Result parse(List<OcrLine> lines, String todayIso, ReceiptMemory mem) {
        // An empty row list returns a Result with no fields, no raw_text and taxRows left null, so
        // callers must handle a null taxRows.
        Result r = new Result();
        List<ReceiptText.Row> rows = ReceiptText.rows(lines);
        if (rows.isEmpty()) return r;
        // raw_text is the original text of each row joined by newlines, not the OCR lines
        // themselves.
        StringBuilder raw = new StringBuilder();
        for (ReceiptText.Row row : rows) {
            if (raw.length() > 0) raw.append('\n');
            raw.append(row.original());
        }
        Ctx c = new Ctx(rows, todayIso);
        // globals and mem stay null without memory. Ctx checks them before every use of learned
        // data.
        c.globals = mem == null ? null : mem.globals();
        c.mem = mem;
        if (mem != null) {
            // Only memory entries with a non-empty name become known stores, which
            // topNameConfirmed and findStore compare by sameName.
            c.knownStores = new ArrayList<>();
            for (ReceiptMemory.Entry e : mem.entries) {
                if (e.name.length() > 0) c.knownStores.add(e.name);
            }
        }
        // The order matters. analyseRows fills the arrays all steps read. pickDate sets dateRow,
        // which pickTime scores. findTaxIds must precede findStore, whose row checks and
        // legal-form bonus use taxIdRow. putTaxId must precede findStore, which looks up memory
        // layouts by tax_id. findMoney reads the item rows that analyseRows marked.
        c.analyseRows();
        c.pickDate(r);
        c.pickTime(r);
        c.pickCurrency(r);
        c.findOrgNumber(r);
        c.findTaxIds();
        c.putTaxId(r);
        c.findStore(r);
        c.findMoney(r);
        // Copies the VAT-block flags set by findMoney, and records the first row flagged as
        // holding a tax ID, ORG-labelled rows included.
        r.taxRows = new boolean[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            r.taxRows[i] = c.taxBlock[i];
            if (r.taxIdRow < 0 && c.taxIdRow[i]) r.taxIdRow = i;
        }
        // ReceiptLearn.apply runs before raw_text is stored, so it works on the parsed fields. The
        // names it returns are added to those findStore already marked as learned.
        if (mem != null) r.learned.addAll(ReceiptLearn.apply(rows, r, mem, todayIso));
        r.put("raw_text", raw.toString(), false);
        // Rebuilds the map in FIELDS order, because steps put fields in a different order (date
        // before store, for example). Names outside FIELDS would be dropped here.
        LinkedHashMap<String, String> ordered = new LinkedHashMap<>();
        for (String f : FIELDS) {
            if (r.fields.containsKey(f)) ordered.put(f, r.fields.get(f));
        }
        r.fields.clear();
        r.fields.putAll(ordered);
        return r;
    }

    /**
     * Working state for one parse: per-row arrays sized n in the constructor, filled by
     * analyseRows, findTaxIds and findMoney and read by the later steps, plus the chosen date row
     * and the memory handles.
     */
    private static final class Ctx {
        /** Learned global patterns per field, or null. */
        Map<String, Set<String>> globals;
        /** Store names known from memory, or null. */
        List<String> knownStores;
        /**
         * The memory given to parse, or null. findStore consults it for name layouts, priors and
         * stored entries.
         */
        ReceiptMemory mem;
        /** First row with a tip word, or -1. */
        int tipRow = -1;
        /** The chosen date and its row. */
        String dateIso = "";
        /**
         * The row pickTime rewards. It stays -1 when pickDate finds no date, and then no time gets
         * the same-row bonus.
         */
        int dateRow = -1;
        final List<ReceiptText.Row> rows;
        final String today;
        final int n;

        /**
         * Generic arrays cannot be created directly, so dates and times are built as raw List
         * arrays, which needs the unchecked suppression.
         */
        @SuppressWarnings("unchecked")
        Ctx(List<ReceiptText.Row> rows, String today) {
            this.rows = rows;
            this.today = today;
            // n is fixed at construction. Every per-row array has this length and every loop runs
            // over 0 to n - 1.
            this.n = rows.size();
            kwDate = new boolean[n];
            kwTime = new boolean[n];
            badDate = new boolean[n];
            badTime = new boolean[n];
            dates = new List[n];
            times = new List[n];
            itemRow = new boolean[n];
            totalNot = new boolean[n];
            totalGroup = new int[n];
            taxId = new String[n];
            labelledRow = new boolean[n];
            taxIdRow = new boolean[n];
            vatRowFlag = new boolean[n];
            taxBlock = new boolean[n];
        }

        // ===== rows =========================================================

        /** Per row. */
        final boolean[] kwDate, kwTime, badDate, badTime, itemRow, totalNot;
        /**
         * Date and time hits per row. After analyseRows each slot holds a list, empty for excluded
         * rows, so later code calls isEmpty without null checks.
         */
        final List<ReceiptText.DateHit>[] dates;
        final List<ReceiptText.TimeHit>[] times;
        /**
         * Index of the strongest total keyword group on the row, or -1 when there is none or when
         * totalNot excludes the row.
         */
        final int[] totalGroup;

        /**
         * Runs two passes. The first pass sets the keyword flags, the date and time hits and the
         * total group of each row; it uses the flags of row i - 1, so rows are handled top down.
         * The second pass marks item rows once all hits are known.
         */
        void analyseRows() {
            for (int i = 0; i < n; i++) {
                ReceiptText.Row row = rows.get(i);
                kwDate[i] = row.has(DATE_WORDS);
                kwTime[i] = row.has(TIME_WORDS);
                badTime[i] = row.has(TIME_NOT);
                boolean badD = row.has(DATE_NOT);
                // A bare date right after an excluded date label is excluded too.
                if (!badD && i > 0 && badDate[i - 1] && !kwDate[i]
                        && (dates[i - 1] == null || dates[i - 1].isEmpty()) && onlyDate(row)) badD = true;
                // Example: a row whose label is excluded, with no date of its own, followed by a
                // row holding only a date and fewer than three other letters, makes that second
                // row excluded as well. The carry stops as soon as the second row has its own date
                // keyword.
                badDate[i] = badD;
                // A time on the row loosens date detection (the third argument), and a date found
                // then loosens time detection, so a date and a time on one row back each other up.
                boolean hasTime = !ReceiptText.findTimes(row.text, false).isEmpty();
                dates[i] = badD ? new ArrayList<>() : ReceiptText.findDates(row.text, today, kwDate[i] || hasTime);
                boolean hasDate = !dates[i].isEmpty();
                times[i] = badTime[i] ? new ArrayList<>() : ReceiptText.findTimes(row.text, kwTime[i] || hasDate);
                boolean tip = row.has(TIP_WORDS);
                if (tip && tipRow < 0) tipRow = i;
                // A row cannot offer a total when it matches TOTAL_NOT, holds a tip word, or holds
                // a VAT total without a tax-included qualifier.
                totalNot[i] = row.has(TOTAL_NOT) || tip || taxTotalNot(row);
                totalGroup[i] = -1;
                if (!totalNot[i]) {
                    // Groups are tried strongest first and the first match wins, so a row
                    // containing both a group 0 and a group 2 phrase gets group 0.
                    for (int g = 0; g < TOTAL_GROUPS.length; g++) {
                        if (row.has(TOTAL_GROUPS[g])) {
                            totalGroup[i] = g;
                            break;
                        }
                    }
                }
            }
            // A second pass, because item rows need the date and time hits of every row to be
            // final.
            for (int i = 0; i < n; i++) {
                ReceiptText.Row row = rows.get(i);
                itemRow[i] = false;
                // An item row has no date or time and at least one positive, non-percent decimal
                // amount. A row with a date keyword is never an item row: with amounts the
                // condition fails, and without amounts the inner loop has nothing to mark.
                if (dates[i].isEmpty() && times[i].isEmpty() && (!kwDate[i] || row.amounts().isEmpty())) {
                    for (ReceiptText.Amt a : row.amounts()) {
                        if (a.dec && !a.pct && !a.neg) itemRow[i] = true;
                    }
                }
            }
        }

        /** A VAT total without a tax-included qualifier is not the receipt total. */
        private boolean taxTotalNot(ReceiptText.Row row) {
            // The qualifier search runs from the match start to two tokens past tr[1], capped at
            // the token count, so a qualifier just after the VAT-total phrase still counts.
            int[] tr = row.find(TAX_TOTAL_NOT);
            if (tr == null) return false;
            return !inclQualifier(row, tr[0], Math.min(row.toks.size(), tr[1] + 2));
        }

        /**
         * True when, after cutting out the first date hit, fewer than three letters remain on the
         * row. Digits and punctuation left over do not count.
         */
        private boolean onlyDate(ReceiptText.Row row) {
            List<ReceiptText.DateHit> d = ReceiptText.findDates(row.text, today, true);
            if (d.isEmpty()) return false;
            String rest = row.text.substring(0, d.get(0).start) + " " + row.text.substring(d.get(0).end);
            return rest.replaceAll("[^\\p{L}]", "").length() < 3;
        }

        // ===== date ==============================================================

        void pickDate(Result r) {
            // Each distinct ISO date gets {points, hits, first-seen index, ambiguous hits, pinned
            // hits}. order keeps first-seen order, which decides ties below.
            HashMap<String, double[]> score = new HashMap<>();
            ArrayList<String> order = new ArrayList<>();
            HashMap<String, Integer> firstRow = new HashMap<>();
            for (int i = 0; i < n; i++) {
                for (ReceiptText.DateHit hit : dates[i]) {
                    double pts = 0;
                    boolean pin = false;
                    if (kwDate[i]) {
                        pts += 3;
                        pin = true;
                    }
                    if (!times[i].isEmpty()) {
                        pts += 2;
                        pin = true;
                    }
                    // A previous row that has a date keyword but no date of its own is taken as a
                    // label above this date and adds 3 points.
                    if (i > 0 && kwDate[i - 1] && dates[i - 1].isEmpty()) {
                        pts += 3;
                        pin = true;
                    }
                    // A hit whose text starts with four digits (year first) gets one extra point.
                    if (rows.get(i).text.substring(hit.start, hit.end).matches("\\d{4}.*")) pts += 1;
                    double[] v = score.get(hit.iso);
                    if (v == null) {
                        v = new double[]{0, 0, order.size(), 0, 0};
                        score.put(hit.iso, v);
                        order.add(hit.iso);
                        firstRow.put(hit.iso, i);
                    }
                    v[0] += pts;
                    v[1] += 1;
                    if (hit.ambiguous) v[3] += 1;
                    if (pin) v[4] += 1;
                }
            }
            String best = null;
            double bestTotal = -1;
            for (String iso : order) {
                // Rank is points plus half a point per hit. The strict comparison keeps the
                // earliest seen date on ties. Example: a date on a keyword row that also holds a
                // time ranks 3 + 2 + 0.5 = 5.5, while an unbacked date seen twice ranks 0 + 1 = 1.
                if (score.get(iso)[0] + score.get(iso)[1] * 0.5 > bestTotal + 1e-9) {
                    bestTotal = score.get(iso)[0] + score.get(iso)[1] * 0.5;
                    best = iso;
                }
            }
            if (best == null) return;
            double[] v = score.get(best);
            // Certain only when not every hit was ambiguous and the date was either pinned by a
            // keyword, a time or a label row, or seen at least twice.
            boolean certain = (!(v[3] > 0 && v[3] >= v[1]) && (v[4] > 0 || v[1] >= 2));
            dateIso = best;
            // Falls back to the first row holding the chosen date when no row backs it with a
            // keyword or a time.
            dateRow = firstRow.get(best);
            // Prefer a row where the date is backed by a keyword or a time.
            for (int i = 0; i < n; i++) {
                boolean found = false;
                for (ReceiptText.DateHit hit : dates[i]) {
                    if (hit.iso.equals(best) && (kwDate[i] || !times[i].isEmpty())) {
                        dateRow = i;
                        found = true;
                        break;
                    }
                }
                if (found) break;
            }
            r.put("date", best, certain);
        }

        /**
         * Scores each distinct time: 3 points on the chosen date row, 2 with a time keyword and 1
         * with any date on the row, plus half a point per hit when ranking. Ties keep the earliest
         * seen time.
         */
        void pickTime(Result r) {
            HashMap<String, double[]> score = new HashMap<>();
            ArrayList<String> order = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                for (ReceiptText.TimeHit hit : times[i]) {
                    double pts = 0;
                    boolean pin = false;
                    if (i == dateRow) {
                        pts += 3;
                        pin = true;
                    }
                    if (kwTime[i]) {
                        pts += 2;
                        pin = true;
                    }
                    if (!dates[i].isEmpty()) {
                        pts += 1;
                        pin = true;
                    }
                    double[] v = score.get(hit.hhmm);
                    if (v == null) {
                        v = new double[]{0, 0, 0};
                        score.put(hit.hhmm, v);
                        order.add(hit.hhmm);
                    }
                    v[0] += pts;
                    v[1] += 1;
                    if (pin) v[2] += 1;
                }
            }
            String best = null;
            double bestTotal = -1;
            for (String t : order) {
                if (score.get(t)[0] + score.get(t)[1] * 0.5 > bestTotal + 1e-9) {
                    bestTotal = score.get(t)[0] + score.get(t)[1] * 0.5;
                    best = t;
                }
            }
            if (best == null) return;
            double[] v = score.get(best);
            // Confident when at least one hit was pinned by the date row, a keyword or a date, or
            // when the same time appears at least twice.
            r.put("time", best, v[2] > 0 || v[1] >= 2);
        }

        /**
         * Counts currency evidence per row: ISO codes in the folded text, and €, $ or £ next to a
         * digit in the original text. Each row adds at most one vote per symbol, but every code
         * found adds a vote. A bare kr only decides when nothing else was found.
         */
        void pickCurrency(Result r) {
            HashMap<String, Integer> weight = new HashMap<>();
            ArrayList<String> order = new ArrayList<>();
            boolean bareKr = false, mva = false, ialt = false;
            for (ReceiptText.Row row : rows) {
                String display = ReceiptTables.fold(row.display());
                // CODE runs on the folded text; EURO and EUROS count as EUR.
                Matcher m = CODE.matcher(display);
                while (m.find()) bump(weight, order, m.group(1).startsWith("EUR") ? "EUR" : m.group(1));
                String orig = row.display();
                // A symbol counts only when a digit sits right next to it, with at most one space,
                // so a stray € in a logo or header is ignored.
                if (Pattern.compile("[\\d][\\d.,]*\\s?€|€\\s?\\d").matcher(orig).find()) bump(weight, order, "EUR");
                if (Pattern.compile("\\$\\s?\\d|\\d\\s?\\$").matcher(orig).find()) bump(weight, order, "USD");
                if (Pattern.compile("£\\s?\\d|\\d\\s?£").matcher(orig).find()) bump(weight, order, "GBP");
                // kr and kronor must stand alone between non-letters, and the test ignores case.
                if (Pattern.compile("(?i)(?<![\\p{L}])(kr|kronor)(?![\\p{L}])").matcher(orig).find()) bareKr = true;
                if (row.has(MVA_WORD)) mva = true;
                if (row.has(IALT_WORD)) ialt = true;
            }
            if (order.isEmpty() && bareKr) {
                // A bare "kr": Danish and Norwegian words decide between DKK, NOK and SEK.
                bump(weight, order, ialt ? "DKK" : (mva ? "NOK" : "SEK"));
            }
            String best = null;
            int bestW = 0;
            // The highest count wins. The strict comparison keeps the first code seen on ties, and
            // bestW starts at 0, so every counted code can win.
            for (String code : order) {
                if (weight.get(code) > bestW) {
                    bestW = weight.get(code);
                    best = code;
                }
            }
            // A currency is always marked confident once any evidence was found.
            if (best != null) r.put("currency", best, true);
        }

        /**
         * The lookarounds reject a code glued to other capitals, so only a standalone code counts.
         */
        private final Pattern CODE =
                Pattern.compile("(?<![A-Z])(SEK|NOK|DKK|EUR(?:OS?)?|USD|GBP)(?![A-Z])");

        /**
         * order records the first sighting of each code, which pickCurrency uses to break ties.
         */
        private void bump(HashMap<String, Integer> weight, ArrayList<String> order, String code) {
            Integer w = weight.get(code);
            if (w == null) order.add(code);
            weight.put(code, w == null ? 1 : w + 1);
        }

        // ===== org number ===============================================================

        void findOrgNumber(Result r) {
            // Looks for a marker token keyed ORG, ORGNR, ORGNO or one of the two spelled-out
            // forms, then reads ten digits after it on the same row or, failing that, on the next
            // row when that row lacks hasLetters(3). The first Luhn-valid number wins and ends the
            // search.
            for (int i = 0; i < n; i++) {
                ReceiptText.Row row = rows.get(i);
                int marker = -1;
                for (int t = 0; t < row.toks.size(); t++) {
                    String key = row.toks.get(t).key;
                    if (key.equals("ORG") || key.equals("ORGNR") || key.equals("ORGNO")
                            || key.equals("ORGANISATIONSNUMMER") || key.equals("ORGANIZATIONNUMBER")) {
                        marker = t;
                        break;
                    }
                }
                if (marker < 0) continue;
                // Only text after the marker token is searched, so digits before the label are not
                // picked up.
                String rest = row.text.substring(row.toks.get(marker).end);
                String digits = null;
                Matcher m = ORG.matcher(rest);
                if (m.find()) {
                    digits = m.group(1) + m.group(2);
                } else if (i + 1 < n && !rows.get(i + 1).hasLetters(3)) {
                    m = ORG.matcher(rows.get(i + 1).text);
                    if (m.find()) digits = m.group(1) + m.group(2);
                }
                // The ten digits must pass IdUtil.luhn. They are written as six digits, a dash and
                // four digits, so 1234567890 would be stored as 123456-7890.
                if (digits != null && IdUtil.luhn(digits)) {
                    r.put("org_number", digits.substring(0, 6) + "-" + digits.substring(6), true);
                    return;
                }
            }
        }

        /**
         * Six digits, an optional space, an optional hyphen or en dash, an optional space and four
         * digits, not touching other digits on either side.
         */
        private final Pattern ORG =
                Pattern.compile("(?<!\\d)(\\d{6})\\s?[-–]?\\s?(\\d{4})(?!\\d)");

        // ===== tax ID ===============================================

        /** Tax ID per row, or null. */
        final String[] taxId;
        final boolean[] labelledRow, taxIdRow, vatRowFlag, taxBlock;

        /**
         * For each token in the strong or weak label sets, gathers up to five following tokens
         * that look like ID parts, skipping number words at the start. The first label on a row
         * that meets its digit rule marks the row and ends the scan of that row.
         */
        void findTaxIds() {
            for (int i = 0; i < n; i++) {
                ReceiptText.Row row = rows.get(i);
                for (int t = 0; t < row.toks.size(); t++) {
                    ReceiptText.Tok tk = row.toks.get(t);
                    boolean strong = TAXID_STRONG.contains(tk.key);
                    if (!strong && !TAXID_WEAK.contains(tk.key)) continue;
                    StringBuilder sb = new StringBuilder();
                    int digits = 0, parts = 0;
                    for (int j = t + 1; j < row.toks.size() && parts < 5; j++) {
                        // Strips leading colons, hashes, dots, ordinal and degree signs and
                        // trailing colons, dots, commas and semicolons, so "No.:" style
                        // punctuation does not break a part.
                        String p = row.toks.get(j).text.replaceAll("^[:#.\\u00ba\\u00b0]+|[:.,;]+$", "");
                        if (p.length() == 0) continue;
                        if (parts == 0) {
                            String c = ReceiptTables.canon(p);
                            // Number words are skipped only before the first part and are never
                            // counted as parts, so several of them in a row are all skipped.
                            if (c.equals("N") || c.equals("NR") || c.equals("NO") || c.equals("NUM")) continue;
                        }
                        // The first token that does not look like an ID part ends the ID, so text
                        // after it cannot join.
                        if (!ID_PART.matcher(p).matches()) break;
                        sb.append(p);
                        for (char ch : p.toCharArray()) {
                            if (Character.isDigit(ch)) digits++;
                        }
                        parts++;
                    }
                    // Strong labels need 5 digits; weak ones 8 digits in at most 20 characters.
                    if (strong ? digits >= 5 : (digits >= 8 && sb.length() <= 20)) {
                        // ORG-prefixed labels still flag the row for findStore and
                        // Result.taxIdRow, but supply no tax_id value. Only the first ID per row
                        // is kept, uppercased.
                        taxIdRow[i] = true;
                        if (!tk.key.startsWith("ORG") && taxId[i] == null)
                            taxId[i] = sb.toString().toUpperCase(Locale.ROOT);
                        break;
                    }
                }
            }
        }

        /**
         * Either up to two letters, a digit and then letters, digits, dots, hyphens or slashes
         * (for example B12345678), or a lone one- or two-letter token such as a country prefix.
         */
        private final Pattern ID_PART = Pattern.compile("[A-Za-z]{0,2}\\d[A-Za-z0-9.\\-/]*|[A-Za-z]{1,2}");

        /**
         * The tax ID of the topmost row that has one becomes the field, always marked confident.
         */
        void putTaxId(Result r) {
            for (int i = 0; i < n; i++) {
                if (taxId[i] != null) {
                    r.put("tax_id", taxId[i], true);
                    break;
                }
            }
        }

        // ===== store name ==================================================

        /** Folds a name to uppercase letters and digits separated by single spaces. */
        private String normName(String s) {
            // Apostrophes are dropped, so letters on both sides join. Any other run of characters
            // outside A-Z and 0-9 becomes one space, so "A--B  C" gives "A B C".
            String f = ReceiptTables.fold(s).replace("'", "");
            StringBuilder sb = new StringBuilder();
            boolean sep = true;
            for (int i = 0; i < f.length(); i++) {
                char c = f.charAt(i);
                if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                    sb.append(c);
                    sep = false;
                } else if (!sep) {
                    sb.append(' ');
                    sep = true;
                }
            }
            return sb.toString().trim();
        }

        /** A row naming only the document type, e.g. an invoice number label. */
        private boolean docTypeRow(ReceiptText.Row row) {
            // True only when the row has at least one document word and every other token that
            // contains a capital letter is one of the number fillers listed. Tokens with no
            // capital letter, such as plain numbers, are ignored.
            boolean doc = false;
            for (ReceiptText.Tok tk : row.toks) {
                if (!tk.key.matches(".*[A-Z].*")) continue;
                if (DOC_WORDS.contains(tk.key)) {
                    doc = true;
                    continue;
                }
                if (!tk.key.equals("DE") && !tk.key.equals("NO") && !tk.key.equals("N") && !tk.key.equals("NUM")
                        && !tk.key.equals("NUMERO") && !tk.key.equals("NR")) {
                    return false;
                }
            }
            return doc;
        }

        /** Whether the row could hold a store name. */
        private boolean storeRowOk(ReceiptText.Row row, int i) {
            // A store row needs three letters (by hasLetters) and no date, time, item amount or
            // tax ID. Web or mail text, a phone number of seven or more digits, a STORE_NOT word
            // and a document-type row all rule it out.
            if (!row.hasLetters(3) || !dates[i].isEmpty() || !times[i].isEmpty() || itemRow[i] || taxIdRow[i]) return false;
            String f = row.folded();
            if (f.contains("WWW") || f.contains("HTTP") || f.contains(".COM") || f.contains(".SE") || f.contains("@"))
                return false;
            Matcher ph = PHONE.matcher(row.display());
            while (ph.find()) {
                // A phone match counts only when it holds at least seven digits after removing
                // separators, so short number runs do not disqualify a row.
                if (ph.group().replaceAll("\\D", "").length() >= 7) return false;
            }
            for (ReceiptText.Tok tk : row.toks) {
                if (STORE_NOT.contains(tk.key)) return false;
            }
            if (docTypeRow(row)) return false;
            // Street and address words exclude a row only when it also contains a digit, so a name
            // that merely contains a street word survives. A postcode followed by a place name
            // always excludes.
            boolean hasDigits = f.matches(".*\\d.*");
            if (STREET.matcher(f).find() && hasDigits) return false;
            if (ADDR.matcher(f).find() && hasDigits) return false;
            return !POSTCODE.matcher(f).find();
        }

        private String cleanName(String s) {
            // Collapses whitespace, strips leading symbols and trailing symbols other than dots
            // and closing parentheses (so endings such as "Co." or "(...)" survive), then cuts to
            // 60 characters.
            String c = s.replace('\t', ' ').replaceAll("\\s+", " ").trim()
                    .replaceAll("^[^\\p{L}\\p{N}]+", "").replaceAll("[^\\p{L}\\p{N}.)]+$", "").trim();
            return c.length() > 60 ? c.substring(0, 60).trim() : c;
        }

        private boolean hasLegalForm(ReceiptText.Row row) {
            // Starts at the second token, because a legal form counts only after a word of at
            // least three letters (once punctuation is removed). A legal form alone, or after a
            // number, does not count.
            for (int t = 1; t < row.toks.size(); t++) {
                if (LEGAL_FORMS.contains(row.toks.get(t).key)
                        && row.toks.get(t - 1).text.replaceAll("[^\\p{L}\\p{N}]", "").matches("\\p{L}{3,}"))
                    return true;
            }
            return false;
        }

        private boolean hasBusinessWord(ReceiptText.Row row) {
            for (ReceiptText.Tok tk : row.toks) {
                if (BUSINESS_WORDS.contains(tk.key)) return true;
            }
            return false;
        }

        /**
         * Flags a short token of two to five characters that mixes letters and digits.
         */
        private boolean logoLike(ReceiptText.Row row) {
            for (ReceiptText.Tok tk : row.toks) {
                String t = tk.text.replaceAll("[^\\p{L}\\p{N}]", "");
                if (t.length() >= 2 && t.length() <= 5 && t.matches(".*\\d.*") && t.matches(".*\\p{L}.*")) return true;
            }
            return false;
        }

        private boolean softNot(ReceiptText.Row row) {
            for (ReceiptText.Tok tk : row.toks) {
                if (STORE_SOFT_NOT.contains(tk.key)) return true;
            }
            return false;
        }

        /**
         * First tries known chains among the top rows, where a hit returns a confident name at
         * once. Otherwise it scores every eligible row above the first item row by height,
         * position, legal form, a tax-ID row below and business words, then optionally adds memory
         * priors. The pick is confident when a legal form sits above a tax ID, when
         * topNameConfirmed agrees, or when memory knows the name.
         */
        void findStore(Result r) {
            // The store name sits above the first item row.
            int firstItem = -1;
            for (int i = 0; i < n; i++) {
                if (itemRow[i]) {
                    firstItem = i;
                    break;
                }
            }
            // Examples: with the first item on row 5, rows 0 to 4 are searched; on row 1, rows 0
            // to 2; on row 12, rows 0 to 7; with no item row, rows 0 to 7. All of these are capped
            // at n.
            int tail = Math.min(n, firstItem < 0 ? 8 : Math.max(3, Math.min(firstItem, 8)));
            // Known chains win outright.
            for (int i = 0; i < tail; i++) {
                if (itemRow[i]) continue;
                String f = " " + normName(rows.get(i).display()) + " ";
                // The first entry of each chain is the name stored. Any later pattern starting
                // with "=" must equal the whole normalised row; the others must appear as whole
                // words, which the padding spaces ensure.
                for (String[] chain : ReceiptTables.CHAINS) {
                    for (int j = 1; j < chain.length; j++) {
                        String p = chain[j];
                        boolean hit = p.startsWith("=") ? f.trim().equals(p.substring(1)) : f.contains(" " + p + " ");
                        if (hit) {
                            r.put("store", chain[0], true);
                            return;
                        }
                    }
                }
            }

            // Candidate rows run up to the first item row, but always include row 0 and never go
            // past row 9.
            int cand = Math.min(10, firstItem < 0 ? n : Math.max(firstItem, 1));
            float maxH = 0;
            for (int i = 0; i < cand; i++) {
                if (storeRowOk(rows.get(i), i)) maxH = Math.max(maxH, rows.get(i).h);
            }
            // No eligible row means no store at all; maxH also serves as the divisor in the score
            // below, so it must be positive.
            if (maxH <= 0) return;
            // A legal-form row directly above a tax-ID row is strong on its own, so memory is
            // switched off for the whole scoring when one exists.
            boolean legalAboveTaxId = false;
            for (int i = 0; i < cand; i++) {
                if (storeRowOk(rows.get(i), i) && hasLegalForm(rows.get(i))
                        && i + 1 < n && taxIdRow[i + 1]) legalAboveTaxId = true;
            }
            ReceiptMemory mem = this.mem;
            boolean namePat = mem != null && mem.hasNameMemory() && !legalAboveTaxId;
            // The layout lookup uses the tax_id already stored by putTaxId, which is why that step
            // runs first.
            ReceiptMemory.NamePos pos = namePat ? mem.layouts.get(ReceiptLearn.layoutKey(rows, r.get("tax_id"))) : null;
            ReceiptMemory.Entry lastEntry = namePat ? mem.find(r.get("tax_id"), r.get("org_number"), null) : null;
            ReceiptMemory.NamePos last = lastEntry == null ? null : lastEntry.pos;
            boolean useMem = mem != null && mem.hasNameMemory() && !legalAboveTaxId;

            boolean confirmed = false;
            double best = -1e9;
            int bestRow = -1;
            double bestPrior = 0.0;
            double topScore = -1e9;
            int topRow = -1;
            for (int i = 0; i < cand; i++) {
                ReceiptText.Row row = rows.get(i);
                if (!storeRowOk(row, i)) continue;
                // The height share gives up to 3 points and the position up to 1.5. Example: the
                // tallest row at index 0 scores 4.5, and a half-height row at index 2 scores 1.5 +
                // 0.7 = 2.2. Rows from index 4 on get no position points.
                double s = row.h * 3.0 / maxH + Math.max(0, 1.5 - i * 0.4);
                boolean legal = hasLegalForm(row);
                boolean before = i + 1 < n && taxIdRow[i + 1];
                if (legal) s += 4;
                if (before) s += 4;
                if (hasBusinessWord(row)) s += 2;
                double bonus = 0;
                // Logo-like and soft-excluded rows lose points here, and the same amounts are
                // noted in bonus so that strong memory can give them back.
                if (logoLike(row)) { s -= 5; bonus += 5; }
                if (softNot(row)) { s -= 3; bonus += 3; }
                String f = row.folded();
                // A run of four or more digits suggests a number rather than a name and costs 4
                // points.
                if (f.matches(".*\\d{4,}.*")) s -= 4;
                // the best row without memory
                if (s > topScore + 1e-9) { topScore = s; topRow = i; }
                // The memory prior is 0 when memory is off, so without memory best follows
                // topScore.
                double mp = useMem ? ReceiptLearn.prior(rows, i, before, mem, pos, last) : 0.0;
                // penalties are only given back when memory strongly backs the row
                if (!(mp >= 4.0)) bonus = 0;
                // Ties keep the earlier row. confirmed is reset on every new best, so it reflects
                // only the winning row.
                if (s + (mp + bonus) > best + 1e-9) {
                    confirmed = legal && before;
                    bestRow = i;
                    best = s + (mp + bonus);
                    // bestPrior holds only the memory prior, not the returned penalties.
                    bestPrior = mp;
                }
            }
            if (bestRow < 0) return;
            // The name comes from the row's original text, not the folded key, so case and accents
            // are kept.
            String name = cleanName(rows.get(bestRow).original());
            if (name.length() < 2) return;
            // A pick that is not confirmed by legal form and tax ID can still be confirmed by
            // prominence, a known store or a repeated name.
            if (!confirmed) confirmed = topNameConfirmed(bestRow, cand, maxH, name);
            // The pick counts as memory-driven only when memory moved it away from the row the
            // plain score preferred and its prior was at least 0.5.
            boolean fromMem = useMem && bestRow != topRow && bestPrior >= 0.5;
            ReceiptMemory.NamePos pos2 = pos != null ? pos : last;
            // A strong prior (2.5 or more) and a loose match with the stored name replace the OCR
            // text with the stored spelling, marked confident and learned.
            if (pos2 != null && pos2.name.length() > 0 && bestPrior >= 2.5 && ReceiptMemory.looseName(name, pos2.name)) {
                r.put("store", pos2.name, true);
                r.learned.add("store");
                return;
            }
            // A memory-driven pick is trusted only when its name matches the layout's name loosely
            // or any known store by sameName.
            if (fromMem) {
                boolean known = pos2 != null && pos2.name.length() > 0 && ReceiptMemory.looseName(name, pos2.name);
                if (knownStores != null) for (String k : knownStores) {
                    if (ReceiptMemory.sameName(k, name)) known = true;
                }
                if (known) {
                    r.learned.add("store");
                    confirmed = true;
                }
            }
            // put keeps an earlier value if name were empty, but the length check above already
            // rules out names shorter than two characters.
            r.put("store", name, confirmed);
        }

        /** Whether a prominent top row is backed by a legal form, a known store or a repeat. */
        boolean topNameConfirmed(int top, int cand, float maxH, String name) {
            // The header is the set of eligible rows among the candidates. A name is prominent
            // when it is the first header row and at least 95% of the tallest height. It is
            // splashed when it is among the first three header rows and at least 1.3 times the
            // tallest other header row (a 30 high row over others of 20 qualifies, since 30 is at
            // least 26). With only one header row headerMaxH is 0, so that row is always splashed.
            ReceiptText.Row topRow = rows.get(top);
            int headerStart = -1, numInHeader = 0;
            float headerMaxH = 0;
            int topInHeader = -1;
            for (int i = 0; i < cand; i++) {
                if (!storeRowOk(rows.get(i), i)) continue;
                if (headerStart < 0) headerStart = i;
                if (i == top) topInHeader = numInHeader;
                else headerMaxH = Math.max(headerMaxH, rows.get(i).h);
                numInHeader++;
            }
            boolean prominent = top == headerStart && topRow.h >= maxH * 0.95f;
            boolean splashed = topInHeader >= 0 && topInHeader < 3 && topRow.h >= headerMaxH * 1.3f;
            if (!prominent && !splashed) return false;
            if (hasLegalForm(topRow)) return true;
            if (knownStores != null) for (String k : knownStores) {
                if (ReceiptMemory.sameName(k, name)) return true;
            }
            return nameRepeats(top, cand);
        }

        /** Whether a word of the name shows up outside the header, e.g. in a web address. */
        private boolean nameRepeats(int headerRow, int cand) {
            // Only distinctive words are compared: at least four characters, letters A-Z only
            // after normalising, and not in the business, legal, store-exclusion or document
            // tables.
            ArrayList<String> words = new ArrayList<>();
            for (ReceiptText.Tok tk : rows.get(headerRow).toks) {
                String w = normName(tk.text).replace(" ", "");
                if (w.length() < 4 || !w.matches("[A-Z]+")) continue;
                if (BUSINESS_WORDS.contains(tk.key) || LEGAL_FORMS.contains(tk.key)
                        || STORE_NOT.contains(tk.key) || STORE_SOFT_NOT.contains(tk.key)
                        || DOC_WORDS.contains(tk.key)) continue;
                words.add(w);
            }
            if (words.isEmpty()) return false;
            for (int i = 0; i < n; i++) {
                if (i == headerRow) continue;
                String f = rows.get(i).folded();
                boolean url = f.contains("WWW") || f.contains("HTTP") || f.contains("@") || f.contains(".COM")
                        || f.contains(".SE") || f.contains(".ES") || f.contains(".DE") || f.contains(".NO")
                        || f.contains(".DK") || f.contains(".FI");
                if (!url && i < cand) continue; // header text is not a repeat
                String nf = " " + normName(rows.get(i).display()) + " ";
                String sq = nf.replace(" ", "");
                for (String w : words) {
                    // URL and mail rows are squeezed of spaces and searched by substring, so a
                    // name inside a web address matches. Other rows below the header need the word
                    // as a whole word.
                    if (url ? sq.contains(w) : nf.contains(" " + w + " ")) return true;
                }
            }
            return false;
        }

        /**
         * A street word must end a word, so a compound ending in a street word also matches.
         */
        private final Pattern STREET = Pattern.compile(
                "\\b[A-Z]*(GATAN|GATA|VAGEN|STIGEN|GRAND|GRANDEN|TORGET|ALLEN|STRASSE|VEIEN|GADE|VEJ|KATU|STREET|ROAD|AVENUE|STRAAT|LAAN)\\b");
        /**
         * Address words must start the text or follow a space, and be followed by a letter after
         * an optional space, slash or dot.
         */
        private final Pattern ADDR = Pattern.compile(
                "(^| )(C/|CALLE|AVDA|AVENIDA|PLAZA|PZA|PASEO|CARRER|RUE|BOULEVARD|VIALE|PIAZZA|RUA|AV|VIA|CL|STRAAT|LAAN|PLATZ)[ /.]?[A-Z]");
        /**
         * Three digits, an optional space and two digits, standing apart from other digits and
         * followed by whitespace and a word of three or more letters, as in "123 45 Town".
         */
        private final Pattern POSTCODE = Pattern.compile("(?<!\\d)\\d{3} ?\\d{2}(?!\\d)\\s+\\p{L}{3,}");
        /**
         * At least eight characters that start with a digit (optionally after +) and end with one;
         * storeRowOk then also needs seven digits in the match.
         */
        private final Pattern PHONE = Pattern.compile("\\+?\\d[\\d \\-/()]{6,}\\d");

        // ===== money =========================

        private final class Ev {
            /**
             * A label or number in a row: pos is its character offset, type is n, g or t for net,
             * gross and tax labels, p for a percent and a for an amount. cents is set only for p
             * and a.
             */
            final int pos;
            final char type;
            final long cents;

            Ev(int pos, char type, long cents) {
                this.pos = pos;
                this.type = type;
                this.cents = cents;
            }
        }

        /**
         * A total candidate. arith means it matched the labelled gross sum, itemsEq that it
         * matched an item sum, and pen that it looks like a VAT figure; penalised candidates are
         * never chosen.
         */
        private final class Cand {
            long cents;
            int group, row;
            double score;
            boolean arith, itemsEq, pen;
        }

        /** Gross sum and count of labelled VAT rows. */
        long labGross;
        /**
         * labCount sets the tolerance used against labGross: two cents per labelled row plus two.
         */
        int labCount;

        /** Total keyword hits in the row: [first token, token after, group]. */
        private ArrayList<int[]> totalHits(ReceiptText.Row row) {
            // At each keyword position, groups are tried in order and the longest phrase of the
            // first group that matches is taken, so an earlier group wins even over a longer
            // phrase of a later group. Each hit holds the first token, the token after the phrase
            // and the group, and the scan jumps past the matched keys.
            ArrayList<int[]> hits = new ArrayList<>();
            int k = 0;
            while (k < row.kwKeys.size()) {
                int group = -1, best = 0;
                for (int g = 0; g < TOTAL_GROUPS.length && group < 0; g++) {
                    for (String[] p : TOTAL_GROUPS[g]) {
                        if (p.length + k > row.kwKeys.size()) continue;
                        // Skips phrases no longer than a match already found in the same group.
                        if (p.length <= best && group == g) continue;
                        int m = 0;
                        while (m < p.length && ReceiptText.keyMatch(row.kwKeys.get(k + m), p[m])) m++;
                        if (m == p.length && p.length > best) {
                            best = p.length;
                            group = g;
                        }
                    }
                }
                if (group >= 0) {
                    hits.add(new int[]{row.kwTok.get(k), row.kwTok.get(k + best - 1) + 1, group});
                    k += best;
                } else k++;
            }
            return hits;
        }

        /** Collects labels (n, g, t), percents (p) and amounts (a) of the row, sorted by position. */
        private void collectEvents(ReceiptText.Row row, int base, ArrayList<Ev> ev) {
            // base shifts every offset, so events of a following row can be appended after this
            // row's and still sort after them.
            for (int t = 0; t < row.toks.size(); t++) {
                ReceiptText.Tok tk = row.toks.get(t);
                char tp = LABEL_NET.contains(tk.key) ? 'n' : LABEL_GROSS.contains(tk.key) ? 'g'
                        : LABEL_TAX.contains(tk.key) ? 't' : 0;
                if (tp != 0) ev.add(new Ev(base + tk.off, tp, 0));
            }
            for (ReceiptText.Amt a : row.numbers()) {
                // Percents become p events; only non-negative decimal numbers become amounts, so
                // whole numbers are ignored.
                if (a.pct) ev.add(new Ev(base + a.start, 'p', a.cents));
                else if (a.dec && !a.neg) ev.add(new Ev(base + a.start, 'a', a.cents));
            }
            Collections.sort(ev, new Comparator<Ev>() {
                @Override
                public int compare(Ev a, Ev b) {
                    // The whole list is sorted on each call, so after a second call the appended
                    // events sit behind the first row's.
                    return a.pos - b.pos;
                }
            });
        }

        /**
         * A rate counts as known when it lies within 0.05 percentage points of a table rate.
         */
        private boolean knownRate(double r) {
            for (double rate : ReceiptTables.RATES) if (Math.abs(rate - r) < 0.05) return true;
            return false;
        }

        /**
         * Reads a row with net/tax/gross labels and their amounts, on the same row
         * or on the next amount-only row (then spill[0] is 1). Net + VAT must match
         * the gross and the rate.
         */
        private VatRow labelledAt(int i, int[] spill) {
            // Reads labels and amounts as events, pairs each amount with a label, and accepts the
            // row only when net and VAT are present, net plus VAT matches any gross within 2
            // cents, and the VAT fits the printed rate or one found by nearestRate.
            ReceiptText.Row row = rows.get(i);
            ArrayList<Ev> rowEv = new ArrayList<>();
            collectEvents(row, 0, rowEv);
            int labs = 0, vals = 0;
            for (Ev o : rowEv) {
                if (o.type == 'a') vals++;
                else if (o.type != 'p') labs++;
            }
            spill[0] = 0;
            // At least two labels are needed on this row itself, even when the values spill to the
            // next row.
            if (labs < 2) return null;
            // Values are read from the next row only when this row has no amounts at all and the
            // next row has numbers but fails hasLetters(3).
            if (vals == 0 && i + 1 < n && !rows.get(i + 1).hasLetters(3) && !rows.get(i + 1).numbers().isEmpty()) {
                collectEvents(rows.get(i + 1), 100000, rowEv);
                spill[0] = 1;
                vals = 0;
                for (Ev o : rowEv) if (o.type == 'a') vals++;
            }
            if (vals < 2) return null;
            int firstAmt = Integer.MAX_VALUE;
            for (Ev o : rowEv) if (o.type == 'a') firstAmt = Math.min(firstAmt, o.pos);
            // lead is true when every label comes before the first amount, which suits a
            // header-over-values layout.
            boolean lead = true;
            for (Ev o : rowEv) if (o.type != 'a' && o.type != 'p' && o.pos > firstAmt) lead = false;
            ArrayList<Ev> lab = new ArrayList<>();
            ArrayList<Ev> val = new ArrayList<>();
            double rate = -1;
            for (Ev o : rowEv) {
                if (o.type == 'a') val.add(o);
                else if (o.type == 'p') {
                    if (rate < 0 && knownRate(o.cents / 100.0)) rate = o.cents / 100.0;
                } else lab.add(o);
            }
            // all labels before the amounts: pair them by position
            boolean byPos = lead && lab.size() == val.size();
            long net = -1, vat = -1, gross = -1;
            // Without positional pairing, each amount takes the last label before it. Example:
            // "Net 100.00 VAT 25.00 Total 125.00" gives net 10000, VAT 2500 and gross 12500.
            for (int j = 0; j < val.size(); j++) {
                char lt = 0;
                if (byPos) lt = lab.get(j).type;
                else {
                    for (Ev o : lab) if (o.pos < val.get(j).pos) lt = o.type;
                }
                long v = val.get(j).cents;
                if (lt == 'n') {
                    // A second amount for the same label makes the row ambiguous and rejects it.
                    if (net >= 0) return null;
                    net = v;
                } else if (lt == 't') {
                    if (vat >= 0) return null;
                    vat = v;
                } else if (lt == 'g') {
                    if (gross >= 0) return null;
                    gross = v;
                }
            }
            // Example: net 10000 and VAT 2500 with a printed 25% pass, since 10000 × 25 / 100 =
            // 2500 is within 2.01 cents.
            if (net <= 0 || vat < 0) return null;
            if (gross >= 0 && Math.abs(net + vat - gross) > 2) return null;
            if (rate >= 0) {
                if (Math.abs(vat - net * rate / 100.0) > 2.01) return null;
            } else {
                rate = nearestRate(vat, net);
                if (rate < 0) return null;
            }
            VatRow vr = new VatRow();
            vr.rate = rate;
            vr.vat = vat;
            vr.net = net;
            // A missing gross is derived from net plus VAT, so every accepted row has a usable
            // gross.
            vr.gross = gross < 0 ? net + vat : gross;
            vr.row = i;
            return vr;
        }

        /** Only amounts and currency marks, no words. */
        private boolean amountOnlyRow(ReceiptText.Row row) {
            // Currency codes and symbols are removed first, so "125.00 kr" counts as amount-only
            // while any other letter disqualifies the row.
            if (row.numbers().isEmpty()) return false;
            String clean = row.text.replaceAll("(?i)\\b(sek|kr|nok|dkk|eur|usd|gbp)\\b", "")
                    .replaceAll("[€$£]", "");
            return clean.replaceAll("[^\\p{L}]", "").length() == 0;
        }

        /** Reads three amounts (optionally after a rate) as VAT, net and gross in any order. */
        private VatRow solveRow(List<ReceiptText.Amt> amts) {
            // Accepts three amounts, or four where the first is a known rate. It tries every
            // assignment of VAT, net and gross, and the first one where net plus VAT equals the
            // gross within 2 cents, the gross is positive, the VAT does not exceed the net and the
            // rate fits wins. Example: 125.00 25.00 100.00 resolves as VAT 2500, net 10000 and
            // gross 12500 when 25 is among the table rates.
            if (amts.size() != 3 && amts.size() != 4) return null;
            double rate = -1;
            int from = 0;
            ArrayList<Long> v = new ArrayList<>();
            if (amts.size() == 4) {
                rate = amts.get(0).cents / 100.0;
                boolean known = false;
                for (double r : ReceiptTables.RATES) if (Math.abs(r - rate) < 0.05) known = true;
                if (!known) return null;
                from = 1;
            }
            for (int j = from; j < amts.size(); j++) {
                // Any negative amount rejects the row, so credit lines are not solved.
                if (amts.get(j).neg) return null;
                v.add(amts.get(j).cents);
            }
            int[][] perm = {{0, 1, 2}, {1, 0, 2}, {0, 2, 1}, {2, 0, 1}, {1, 2, 0}, {2, 1, 0}};
            for (int[] p : perm) {
                long a = v.get(p[0]), b = v.get(p[1]), c = v.get(p[2]);
                if (Math.abs(b + a - c) > 2 || c <= 0) continue;
                if (a > b && a > 0 && b > 0) continue; // VAT above the net is not a VAT row
                // Without a printed rate, each assignment looks for a table rate that fits its own
                // VAT and net.
                if (rate < 0) {
                    rate = nearestRate(a, b);
                    if (rate < 0) continue;
                } else if (Math.abs(a - b * rate / 100.0) > 2.01) continue;
                VatRow vr = new VatRow();
                vr.rate = rate;
                vr.vat = a;
                vr.net = b;
                vr.gross = c;
                return vr;
            }
            return null;
        }

        /**
         * Returns the first rate in table order that fits within 2.01 cents, not necessarily the
         * closest one.
         */
        private double nearestRate(long vat, long net) {
            for (double rate : ReceiptTables.RATES) {
                if (Math.abs(vat - net * rate / 100.0) <= 2.01) return rate;
            }
            return -1;
        }

        /**
         * Checks only the relations whose values are known: net plus VAT against the gross, and
         * the VAT against a positive rate.
         */
        private boolean rowValid(VatRow r) {
            if (r.net >= 0 && r.gross >= 0 && Math.abs(r.net + r.vat - r.gross) > 2) return false;
            return !(r.rate > 0 && r.net >= 0 && Math.abs(r.vat - r.net * r.rate / 100.0) > 2.01);
        }

        /** Maps VAT table header words to column letters (r, v, n, g), or null. */
        private String header(ReceiptText.Row row) {
            // Turns header words into column letters in token order: a tax word with a percent
            // sign, or followed by a lone % token, is the rate column r, otherwise the VAT column
            // v. Net words give n and gross words give g.
            StringBuilder sb = new StringBuilder();
            boolean hasGross = false;
            for (int t = 0; t < row.toks.size(); t++) {
                ReceiptText.Tok tk = row.toks.get(t);
                if (VAT_WORDS.contains(tk.key)) {
                    boolean pct = tk.text.contains("%");
                    if (!pct && t + 1 < row.toks.size() && row.toks.get(t + 1).text.equals("%")) pct = true;
                    sb.append(pct ? 'r' : 'v');
                } else if (NET_WORDS.contains(tk.key)) {
                    sb.append('n');
                } else if (GROSS_WORDS.contains(tk.key)) {
                    sb.append('g');
                    hasGross = true;
                }
            }
            String map = sb.toString();
            // Without a gross word, a total-like word adds a trailing gross column.
            if (!hasGross && map.length() > 0 && map.indexOf('v') >= 0 && map.indexOf('n') >= 0) {
                for (ReceiptText.Tok tk : row.toks) {
                    if (TOTALISH_WORDS.contains(tk.key)) {
                        map = map + 'g';
                        break;
                    }
                }
            }
            // Needs a VAT column, a net or gross column and at least three columns, each letter at
            // most once. Example: "rvng" passes, "vn" is too short, and "vvn" repeats a column.
            if (map.indexOf('v') < 0 || (map.indexOf('n') < 0 && map.indexOf('g') < 0) || map.length() < 3) return null;
            for (int c = 0; c < map.length(); c++) {
                if (map.indexOf(map.charAt(c)) != map.lastIndexOf(map.charAt(c))) return null; // duplicate column
            }
            return map;
        }

        /** Finds the total, the VAT and the VAT rates. */
        void findMoney(Result r) {
            // Builds VAT data from the first header table, or from amount-only rows, or from
            // labelled rows, and then from VAT keyword rows. It collects item sums and card slips,
            // scores total candidates, chooses the total and the VAT source, and cross-checks them
            // in vatCheck.
            ArrayList<VatRow> tableRows = new ArrayList<>();
            boolean[] tabRow = new boolean[n];
            // The loop stops after the first header that yields data rows. A header row with no
            // data rows is still marked, and the search goes on.
            for (int i = 0; i < n && tableRows.isEmpty(); i++) {
                String map = header(rows.get(i));
                if (map == null) continue;
                tabRow[i] = true;
                for (int j = i + 1; j < n; j++) {
                    List<ReceiptText.Amt> amts = rows.get(j).numbers();
                    // The table ends at the first row whose number count differs from the column
                    // count.
                    if (amts.size() != map.length()) break;
                    VatRow vr = new VatRow();
                    boolean credit = false;
                    for (int c = 0; c < map.length(); c++) {
                        ReceiptText.Amt a = amts.get(c);
                        if (a.neg) credit = true;
                        switch (map.charAt(c)) {
                            case 'r' -> vr.rate = a.cents / 100.0;
                            case 'n' -> vr.net = a.cents;
                            case 'v' -> vr.vat = a.cents;
                            default -> vr.gross = a.cents;
                        }
                    }
                    // A negative value marks a credit row, which ends the table without being
                    // added.
                    if (credit) break;
                    // Fills in the missing side, so gross = net + VAT or net = gross - VAT.
                    if (vr.gross < 0 && vr.net >= 0) vr.gross = vr.net + vr.vat;
                    else if (vr.net < 0 && vr.gross >= 0) vr.net = vr.gross - vr.vat;
                    if (vr.rate < 0 && vr.net > 0) vr.rate = nearestRate(vr.vat, vr.net);
                    tableRows.add(vr);
                    tabRow[j] = true;
                }
            }
            // Without a header, amount-only rows are solved one by one.
            if (tableRows.isEmpty()) {
                // Rows failing hasLetters(3) are solved one by one with solveRow, and each solved
                // row joins the table.
                for (int i = 0; i < n; i++) {
                    ReceiptText.Row row = rows.get(i);
                    if (row.hasLetters(3)) continue;
                    VatRow sr = solveRow(row.numbers());
                    if (sr != null) {
                        tableRows.add(sr);
                        tabRow[i] = true;
                    }
                }
            }
            // A single row that breaks its own arithmetic marks the whole table invalid. Negative
            // grosses count as 0 in grossSum.
            boolean rowsValid = !tableRows.isEmpty();
            long vatSum = 0, grossSum = 0;
            for (VatRow vr : tableRows) {
                if (!rowValid(vr)) rowsValid = false;
                grossSum += Math.max(0, vr.gross);
                vatSum += vr.vat;
            }

            // Rows with net/tax/gross labels.
            ArrayList<VatRow> labSum = new ArrayList<>();
            // Labelled rows are read only when no table was found. Total keyword rows and table
            // rows are skipped.
            if (tableRows.isEmpty()) {
                int[] spill = new int[1];
                for (int i = 0; i < n; i++) {
                    if (tabRow[i] || totalGroup[i] >= 0) continue;
                    VatRow rowSum = labelledAt(i, spill);
                    if (rowSum != null) {
                        labSum.add(rowSum);
                        labelledRow[i] = true;
                        if (spill[0] > 0) {
                            i++; // the values were on the next row
                            labelledRow[i] = true;
                        }
                    }
                }
            }
            labGross = 0;
            labCount = labSum.size();
            // labGross is the gross implied by the labelled rows, which total candidates are
            // checked against.
            for (VatRow vr : labSum) labGross += vr.net + vr.vat;
            ArrayList<VatRow> rateRows = new ArrayList<>();
            ArrayList<Long> vatVals = new ArrayList<>();
            ArrayList<Long> bare = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                // Skips rows already used as table, labelled or total rows, and any other row that
                // parses as a table header.
                if (tabRow[i] || labelledRow[i] || totalGroup[i] >= 0 || header(rows.get(i)) != null) continue;
                ReceiptText.Row row = rows.get(i);
                int taxTok = -1;
                // Takes the first tax word that is not preceded by a VAT_PREFIX_NOT word and has
                // no tax-included qualifier on either side.
                for (int t = 0; t < row.kwKeys.size(); t++) {
                    String k = row.kwKeys.get(t);
                    if (!VAT_WORDS.contains(k)) continue;
                    if (t > 0 && VAT_PREFIX_NOT.contains(row.kwKeys.get(t - 1))) continue;
                    if (t > 0 && isIncl(row.kwKeys.get(t - 1))) continue;
                    if (t + 1 < row.kwKeys.size() && isIncl(row.kwKeys.get(t + 1))) continue;
                    taxTok = t;
                    break;
                }
                boolean isTotal = row.has(VAT_TOTAL);
                // A learned VAT pattern on this row yields a value of 0 or more, and -1 when there
                // is none or no memory.
                long mem = globals == null ? -1 : ReceiptLearn.globalHit(globals.get("vat"), rows, i);
                if (taxTok < 0 && !isTotal && mem < 0) continue;
                if (mem >= 0 && taxTok < 0 && !isTotal) { // only the learned pattern matched
                    vatVals.add(mem);
                    vatRowFlag[i] = true;
                    continue;
                }
                List<ReceiptText.Amt> amt = row.numbers();
                ArrayList<ReceiptText.Amt> plain = new ArrayList<>();
                double rate = -1;
                // Negative amounts are skipped, the last percent on the row sets the rate, and
                // decimals become candidate VAT amounts.
                for (ReceiptText.Amt a : amt) {
                    if (a.neg) continue;
                    if (a.pct) rate = a.cents / 100.0;
                    else if (a.dec) plain.add(a);
                }
                if (rate < 0 && !plain.isEmpty()) { // a whole number equal to a known rate
                    for (ReceiptText.Amt a : amt) {
                        if (a.dec || a.pct || a.neg) continue;
                        for (double rv : ReceiptTables.RATES) {
                            // A whole number whose cents equal a table rate times 100 is taken as
                            // that rate.
                            if (Math.abs(rv * 100 - a.cents) < 1.0 && rv > 0) rate = rv;
                        }
                    }
                }
                if (plain.isEmpty()) continue;
                vatRowFlag[i] = true;
                // A VAT total row contributes its last decimal amount. Other VAT rows use the only
                // decimal, or pickVat when there are several; without a rate, the value is kept as
                // a bare VAT figure.
                if (isTotal) {
                    long last = plain.get(plain.size() - 1).cents;
                    vatVals.add(last);
                    if (rate >= 0) {
                        VatRow rr = new VatRow();
                        rr.rate = rate;
                        rr.vat = last;
                        rateRows.add(rr);
                    }
                } else {
                    long ent = plain.get(0).cents;
                    if (plain.size() > 1) ent = pickVat(plain, rate);
                    if (rate >= 0) {
                        VatRow rr = new VatRow();
                        rr.rate = rate;
                        rr.vat = ent;
                        rateRows.add(rr);
                    } else bare.add(ent);
                }
            }

            // Choose the VAT source.
            String src;
            // Sources in order of preference: a valid table, labelled rows, the last VAT total
            // row, summed rate rows, an invalid table (always disputed), then bare values.
            ArrayList<VatRow> usedRates = new ArrayList<>();
            long vatCents;
            // vatDisputed marks that another VAT figure on the receipt disagrees with the chosen one
            // beyond tolerance; it keeps the VAT uncertain.
            boolean vatDisputed = false;
            if (!tableRows.isEmpty() && rowsValid) {
                usedRates.addAll(tableRows);
                vatCents = vatSum;
                src = "table";
                // A valid table is disputed when the last VAT total row differs from its VAT sum
                // by more than 2 cents.
                vatDisputed = !vatVals.isEmpty()
                        && Math.abs(vatVals.get(vatVals.size() - 1) - vatCents) > 2;
            } else if (!labSum.isEmpty()) {
                vatCents = 0;
                for (VatRow vr : labSum) vatCents += vr.vat;
                usedRates.addAll(labSum);
                src = "labelled";
                // The tolerance grows with the number of labelled rows: two rows allow 6 cents.
                vatDisputed = !vatVals.isEmpty()
                        && Math.abs(vatVals.get(vatVals.size() - 1) - vatCents) > labSum.size() * 2 + 2;
            } else if (!vatVals.isEmpty()) {
                // The last VAT total row on the receipt wins. Rate rows are kept only for the
                // rates text and the dispute check.
                vatCents = vatVals.get(vatVals.size() - 1);
                usedRates.addAll(rateRows);
                usedRates.addAll(tableRows);
                long rateRowsVat = 0;
                for (VatRow vr : rateRows) rateRowsVat += vr.vat;
                vatDisputed = !rateRows.isEmpty()
                        && Math.abs(rateRowsVat - vatCents) > rateRows.size() * 2 + 2;
                src = "total_row";
            } else if (!rateRows.isEmpty()) {
                vatCents = 0;
                for (VatRow vr : rateRows) vatCents += vr.vat;
                usedRates.addAll(rateRows);
                src = "rate_rows";
            } else if (!tableRows.isEmpty()) {
                usedRates.addAll(tableRows);
                vatCents = vatSum;
                vatDisputed = true;
                src = "table";
            } else if (!bare.isEmpty()) {
                if (bare.size() == 1) {
                    // With several bare values, the largest is taken when it equals the sum of the
                    // rest, else all are summed. Example: 2500, 1000 and 1500 give 2500, while
                    // 1000 and 1500 give 2500 by summing.
                    vatCents = bare.get(0);
                } else {
                    long sum = 0, maxV = 0;
                    for (long l : bare) {
                        sum += l;
                        maxV = Math.max(maxV, l);
                    }
                    vatCents = sum - maxV == maxV ? maxV : sum; // the largest is the sum of the others
                }
                src = "single";
            } else {
                // -1 means no VAT: neither the field nor vatCheck is used.
                vatCents = -1;
                src = "";
            }

            // Amounts that belong to the VAT part and are no total.
            HashSet<Long> allowed = new HashSet<>();
            // Collects the VAT and net figures seen in VAT blocks. A total candidate equal to one
            // of them is penalised as a likely VAT figure.
            for (VatRow vr : tableRows) {
                if (vr.vat > 0) {
                    allowed.add(vr.vat);
                    if (vr.net > 0) allowed.add(vr.net);
                }
            }
            for (VatRow vr : labSum) {
                if (vr.vat > 0) {
                    allowed.add(vr.vat);
                    allowed.add(vr.net);
                }
            }
            for (VatRow vr : rateRows) if (vr.vat > 0) allowed.add(vr.vat);
            for (long v : vatVals) if (v > 0) allowed.add(v);
            for (long b : bare) if (b > 0) allowed.add(b);

            // Item rows: sums and median height.
            ArrayList<Float> heights = new ArrayList<>();
            // Each qualifying item row adds its last positive decimal to sumOfAll. pairSum adds it
            // only for rows with two or more decimals, such as a unit price and a line total.
            // netSum subtracts the row's negative amounts as stored. A total matching any of these
            // gains 3 points.
            long sumOfAll = 0, pairSum = 0, netSum = 0;
            int nItems = 0;
            for (int i = 0; i < n; i++) {
                ReceiptText.Row row = rows.get(i);
                if (!itemRow[i] || totalGroup[i] >= 0 || totalNot[i] || tabRow[i] || labelledRow[i] || vatRowFlag[i]
                        || row.has(CARD_SLIP) || hasTaxLabel(row)) continue;
                heights.add(row.h);
                long last = 0, minus = 0;
                int dec = 0;
                for (ReceiptText.Amt a : row.amounts()) {
                    if (!a.dec || a.pct) continue;
                    if (a.neg) minus += a.cents;
                    else {
                        dec++;
                        last = a.cents;
                    }
                }
                sumOfAll += last;
                nItems++;
                if (dec >= 2) pairSum += last;
                netSum += last - minus;
            }
            float medH = 0;
            if (!heights.isEmpty()) {
                Collections.sort(heights);
                // The upper middle height: with four heights, index 2 is taken.
                medH = heights.get(heights.size() / 2);
            }

            // Card slip amounts.
            ArrayList<Long> slips = new ArrayList<>();
            // Each card slip row offers its last positive non-percent amount. The last slip is the
            // total fallback when no keyword candidate survives.
            for (int i = 0; i < n; i++) {
                ReceiptText.Row row = rows.get(i);
                if (totalNot[i] || !row.has(CARD_SLIP) || tabRow[i] || labelledRow[i]) continue;
                long sl = -1;
                for (ReceiptText.Amt a : row.amounts()) if (!a.pct && !a.neg && a.cents > 0) sl = a.cents;
                if (sl > 0) slips.add(sl);
            }

            // Total candidates from rows with total keywords.
            ArrayList<Cand> all = new ArrayList<>();
            // Example: three labelled rows give a tolerance of 8 cents, and none gives 4.
            long labTol = Math.max(1, labCount) * 2L + 2;
            for (int i = 0; i < n; i++) {
                if (totalGroup[i] < 0) continue;
                ReceiptText.Row row = rows.get(i);
                ArrayList<int[]> hits = totalHits(row);
                if (hits.isEmpty()) continue;
                long[] vals = new long[hits.size()];
                boolean anyVal = false;
                for (int j = 0; j < hits.size(); j++) {
                    // Each keyword's amount is searched from the end of its phrase up to the first
                    // token of the next hit, so two keywords on one row do not steal each other's
                    // amounts.
                    int end = row.endOffset(hits.get(j)[1]);
                    int stop = j + 1 < hits.size() ? row.toks.get(hits.get(j + 1)[0]).off : Integer.MAX_VALUE;
                    vals[j] = amountBetween(row, end, stop);
                    if (vals[j] >= 0) anyVal = true;
                }
                // Keywords without amounts take them from an amount-only next row.
                if (!anyVal && i + 1 < n && amountOnlyRow(rows.get(i + 1))) {
                    ReceiptText.Row vrow = rows.get(i + 1);
                    // A single keyword takes the last amount of the next row; several keywords
                    // take its non-percent, non-negative amounts by position, but only when the
                    // counts match.
                    if (hits.size() == 1) vals[0] = amountAfter(vrow, 0);
                    else {
                        ArrayList<ReceiptText.Amt> va = new ArrayList<>();
                        for (ReceiptText.Amt a : vrow.amounts()) if (!a.pct && !a.neg) va.add(a);
                        if (va.size() == hits.size()) {
                            for (int j = 0; j < va.size(); j++) vals[j] = va.get(j).cents;
                        }
                    }
                }
                // A total row right below a labelled VAT row, whose found amounts all appear among
                // the VAT figures, is treated as a spill of that VAT row and penalised.
                boolean spillVat = i > 0 && labelledRow[i - 1];
                if (spillVat) {
                    for (long v : vals) if (v >= 0 && !allowed.contains(v)) spillVat = false;
                }
                for (int j = 0; j < hits.size(); j++) {
                    if (vals[j] <= 0) continue;
                    int[] hit = hits.get(j);
                    int qstart = j + 1 < hits.size() ? hits.get(j + 1)[0] : row.toks.size();
                    Cand c = new Cand();
                    c.cents = vals[j];
                    c.group = hit[2];
                    c.row = i;
                    // Example: a group 0 keyword with no qualifier, normal height, on the last of
                    // 11 rows scores 6 + 1.5 = 7.5. The same on the first row scores 6.
                    double s = (hit[2] == 0 ? 6.0 : hit[2] == 1 ? 3.0 : 1.0)
                            + (inclQualifier(row, hit[0], qstart) ? 3 : 0);
                    float refH = medH > 0 ? medH : row.h;
                    // Height is compared with the median item height, or with the row itself when
                    // there are no items (then there is no bonus).
                    if (row.h >= refH * 1.3f) s += 1.5;
                    else if (row.h >= refH * 1.15f) s += 0.5;
                    s += i * 1.5 / Math.max(1, n - 1);
                    // Candidates below a tip row lose 2 points.
                    if (tipRow >= 0 && i > tipRow) s -= 2;
                    // A VAT figure is penalised unless it also matches the labelled gross within
                    // tolerance, which makes it a plausible total instead.
                    if (spillVat || (allowed.contains(c.cents)
                            && !(labGross > 0 && Math.abs(c.cents - labGross) <= labTol))) {
                        s -= 10;
                        c.pen = true;
                    }
                    if (labGross > 0 && Math.abs(c.cents - labGross) <= labTol) {
                        s += 6;
                        c.arith = true;
                    }
                    if (nItems >= 2 && c.cents > 0
                            && (c.cents == sumOfAll || c.cents == pairSum || c.cents == netSum)) {
                        s += 3;
                        c.itemsEq = true;
                    }
                    c.score = s;
                    all.add(c);
                }
            }
            // Candidates from learned total patterns.
            if (globals != null && globals.get("total") != null) {
                // Learned total patterns add candidates from rows not otherwise claimed. They
                // score a flat 7 plus the position bonus and count as group 1.
                for (int i = 0; i < n; i++) {
                    if (totalGroup[i] >= 0 || totalNot[i] || tabRow[i] || labelledRow[i] || vatRowFlag[i]) continue;
                    long gv = ReceiptLearn.globalHit(globals.get("total"), rows, i);
                    if (gv <= 0) continue;
                    Cand c = new Cand();
                    c.cents = gv;
                    c.group = 1;
                    c.row = i;
                    c.score = i * 1.5 / Math.max(1, n - 1) + 7.0;
                    if (allowed.contains(gv)) {
                        c.score -= 10;
                        c.pen = true;
                    }
                    if (labGross > 0 && Math.abs(gv - labGross) <= labTol) {
                        c.score += 6;
                        c.arith = true;
                    }
                    all.add(c);
                }
            }
            // Picks the highest unpenalised score. Ties go to the later row, since totals usually
            // sit lower on a receipt.
            Cand std = null;
            for (Cand c : all) {
                if (c.pen) continue;
                // on equal scores the later row wins
                if (std == null || c.score > std.score + 1e-9
                        || (Math.abs(c.score - std.score) <= 1e-9 && c.row >= std.row))
                    std = c;
            }
            long totalCents;
            boolean totalKw = false, sure = false, forked = false, local = false;
            // A keyword candidate gives a keyword total. Otherwise the last card slip, then the
            // labelled gross (which is sure), then the largest amount repeated in the lower half,
            // then a valid table's gross sum.
            if (std != null) {
                totalKw = true;
                totalCents = std.cents;
                sure = std.arith || std.itemsEq;
                HashSet<Long> groupVals = new HashSet<>();
                HashSet<Integer> sameRows = new HashSet<>();
                for (Cand c : all) {
                    if (c.pen) continue;
                    if (c.group == std.group) groupVals.add(c.cents);
                    if (c.cents == totalCents) sameRows.add(c.row);
                }
                // forked means another unpenalised candidate of the same group has a different
                // amount and nothing arithmetic backs the pick. local means the same amount
                // appears on two or more rows.
                forked = groupVals.size() > 1 && !sure;
                local = sameRows.size() >= 2;
            } else if (!slips.isEmpty()) {
                totalCents = slips.get(slips.size() - 1);
            } else if (labGross > 0) {
                totalCents = labGross;
                sure = true;
            } else {
                totalCents = repeatedAmount();
                if (totalCents < 0 && !tableRows.isEmpty() && rowsValid && grossSum > 0) totalCents = grossSum;
            }
            boolean slipCorrob = false;
            // Only a slip amount exactly equal to the total corroborates it.
            for (long s : slips) if (totalCents > 0 && Math.abs(s - totalCents) <= 0) slipCorrob = true;

            // The total is also backed when a valid table's gross sum matches it within 2 cents,
            // or the labelled gross matches within its tolerance.
            boolean copied = totalCents > 0 && !tableRows.isEmpty() && rowsValid
                    && Math.abs(grossSum - totalCents) <= 2;
            boolean arithOk = totalCents > 0 && labGross > 0 && Math.abs(labGross - totalCents) <= labTol;
            boolean totalPre = copied || arithOk;
            // The VAT check needs both a positive total and a found VAT; otherwise it stays none.
            String mc = totalCents > 0 && vatCents >= 0
                    ? vatCheck(totalCents, vatCents, src, tableRows, rowsValid, grossSum, usedRates)
                    : "none";
            r.vatCheck = mc;
            r.totalKeyword = totalKw;
            // A failed VAT check or a missing total leaves the total uncertain. A keyword total is
            // confident only when it is not forked and at least one of these backs it: a strong
            // VAT check, a slip, a repeat on another row, the table or labelled gross, or an item
            // sum.
            if (totalCents > 0 && !mc.equals("failed")) {
                if (totalKw) {
                    totalPre = !forked && (mc.equals("strong") || slipCorrob || local || totalPre || sure);
                }
            } else {
                totalPre = false;
            }

            // Table, labelled and VAT keyword rows form the VAT block passed back through
            // Result.taxRows.
            for (int i = 0; i < n; i++) taxBlock[i] = tabRow[i] || labelledRow[i] || vatRowFlag[i];
            // The VAT is confident only with a strong check and no disagreeing figure; the rates
            // text shares that confidence.
            boolean vatPre = vatCents >= 0 && mc.equals("strong") && !vatDisputed;
            if (totalCents > 0) r.put("total", ReceiptText.fmt(totalCents), totalPre);
            if (vatCents >= 0) {
                r.put("vat", ReceiptText.fmt(vatCents), vatPre);
                String rstr = ratesText(usedRates);
                if (rstr.length() > 0) r.put("vat_rates", rstr, vatPre);
            }
        }

        /** The largest amount seen on two or more rows of the lower half, or -1. */
        private long repeatedAmount() {
            // Scans the lower half, from row n / 2, skipping excluded rows and rows with a tax
            // word. Each amount counts once per row, and the largest amount found on at least two
            // rows wins. Example: with 9 rows, rows 4 to 8 are scanned.
            HashMap<Long, Integer> freq = new HashMap<>();
            for (int i = n / 2; i < n; i++) {
                if (totalNot[i]) continue;
                ReceiptText.Row row = rows.get(i);
                boolean hasVat = false;
                for (String k : row.kwKeys) if (VAT_WORDS.contains(k)) hasVat = true;
                if (hasVat) continue;
                HashSet<Long> in = new HashSet<>();
                for (ReceiptText.Amt a : row.amounts()) if (a.dec && !a.pct && !a.neg && a.cents > 0) in.add(a.cents);
                for (long v : in) {
                    Integer c = freq.get(v);
                    freq.put(v, c == null ? 1 : c + 1);
                }
            }
            long best = -1;
            for (Map.Entry<Long, Integer> e : freq.entrySet()) {
                if (e.getValue() >= 2 && e.getKey() > best) best = e.getKey();
            }
            return best;
        }

        // ===== the VAT cross-check ============================================

        /** Checks the VAT against the total: strong, weak or failed. */
        private String vatCheck(long total, long vat, String src, List<VatRow> tableRows, boolean rowsOk,
                                long grossSum, List<VatRow> vatRows) {
            // VAT above the total always fails. Table sources pass only with valid rows and a
            // gross sum within 100 cents of the total. Labelled sources pass strongly when their
            // gross matches the total within tolerance.
            if (vat > total) return "failed";
            if (src.equals("table") && !tableRows.isEmpty()) return rowsOk
                    ? (Math.abs(grossSum - total) <= 100 ? "strong" : "failed")
                    : "failed";
            if (src.equals("labelled") && labGross > 0
                    && Math.abs(labGross - total) <= Math.max(1, labCount) * 2L + 2)
                return "strong";
            ArrayList<Double> rates = new ArrayList<>();
            for (VatRow r : vatRows) {
                if (r.rate < 0) continue;
                boolean dup = false;
                for (double d : rates) if (Math.abs(d - r.rate) < 0.01) dup = true;
                if (!dup) rates.add(r.rate);
            }
            // Without any rate, a VAT of at most 20% of the total plus one cent is only weak.
            if (rates.isEmpty()) return vat <= total * 0.2 + 1 ? "weak" : "failed";
            // The tolerance is two cents per VAT row plus two: one row allows 4 cents.
            long tol = Math.max(1, vatRows.size()) * 2L + 2;
            if (rates.size() == 1) {
                double r = rates.get(0);
                if (r == 0) return vat == 0 ? "strong" : "failed";
                // The VAT is extracted from a gross total. Example: total 12500 at 25% gives 12500
                // × 25 / 125 = 2500, so a VAT of 2497 to 2503 is strong, or weak for labelled
                // sources.
                double exact = total * r / (r + 100);
                return Math.abs(vat - exact) <= tol ? (src.equals("labelled") ? "weak" : "strong") : "failed";
            }
            // With several rates, the VAT must lie between the shares of the lowest and the
            // highest rate. Example: total 10000 at 12% and 25% needs about 1071 to 2000 cents,
            // plus or minus the tolerance.
            double lo = rates.get(0), hi = rates.get(0);
            for (double r : rates) {
                lo = Math.min(lo, r);
                hi = Math.max(hi, r);
            }
            return (vat >= total * lo / (lo + 100) - tol && vat <= total * hi / (hi + 100) + tol)
                ? (src.equals("labelled") ? "weak" : "strong") : "failed";
        }

        /**
         * Groups VAT by rate rounded to two decimals, in first-seen order, and writes rate%:amount
         * entries separated by semicolons, using ReceiptText.rateText and ReceiptText.fmt.
         */
        private String ratesText(List<VatRow> rows) {
            ArrayList<Double> order = new ArrayList<>();
            HashMap<Double, Long> sums = new HashMap<>();
            for (VatRow r : rows) {
                if (r.rate < 0) continue;
                double k = Math.rint(r.rate * 100) / 100.0;
                if (!sums.containsKey(k)) {
                    order.add(k);
                    sums.put(k, 0L);
                }
                sums.put(k, sums.get(k) + r.vat);
            }
            StringBuilder out = new StringBuilder();
            for (double rate : order) {
                if (out.length() > 0) out.append(';');
                out.append(ReceiptText.rateText(rate)).append('%').append(':').append(ReceiptText.fmt(sums.get(rate)));
            }
            return out.toString();
        }

        /**
         * Searches from the offset to the end of the row.
         */
        private long amountAfter(ReceiptText.Row row, int afterOff) {
            return amountBetween(row, afterOff, Integer.MAX_VALUE);
        }

        /** The last money amount in [from, to), else the only plain number there, else -1. */
        private long amountBetween(ReceiptText.Row row, int from, int to) {
            // The last non-percent, non-negative money amount from amounts() in the range is
            // preferred. Otherwise a number from numbers() is used only when it is the single one
            // there, so a lone plain figure can still be a total.
            long last = -1;
            for (ReceiptText.Amt a : row.amounts()) {
                if (a.start >= from && a.start < to && !a.pct && !a.neg) last = a.cents;
            }
            if (last >= 0) return last;
            int n = 0;
            long sole = -1;
            for (ReceiptText.Amt a : row.numbers()) {
                if (a.start >= from && a.start < to && !a.pct && !a.neg) {
                    sole = a.cents;
                    n++;
                }
            }
            return n == 1 ? sole : -1;
        }

        /**
         * Item sums skip rows that carry any net, tax or gross label, so labelled VAT lines are
         * not counted as items.
         */
        private boolean hasTaxLabel(ReceiptText.Row row) {
            for (ReceiptText.Tok tk : row.toks) {
                if (LABEL_NET.contains(tk.key) || LABEL_TAX.contains(tk.key) || LABEL_GROSS.contains(tk.key)) return true;
            }
            return false;
        }

        /** Picks the VAT among several amounts: one matching the rate against another, else the smallest. */
        private long pickVat(List<ReceiptText.Amt> cells, double bestRate) {
            // Looks for a cell that is the rate's share of another cell, either of a net (vat =
            // net × r / 100) or of a gross (vat = gross × r / (100 + r)). Example at 25%: from
            // 100.00 and 25.00, the value 2500 is returned, since 10000 × 0.25 = 2500; from 125.00
            // and 25.00, 12500 × 25 / 125 = 2500 matches too.
            if (bestRate > 0) {
                for (ReceiptText.Amt v : cells) {
                    for (ReceiptText.Amt n : cells) {
                        if (v == n) continue;
                        if (Math.abs(v.cents - n.cents * bestRate / 100.0) <= 2.01
                                || Math.abs(v.cents - n.cents * bestRate / (100.0 + bestRate)) <= 2.01)
                            return v.cents;
                    }
                }
            }
            // Without a rate, or with no matching pair, the smallest amount is taken as the VAT.
            long min = Long.MAX_VALUE;
            for (ReceiptText.Amt a : cells) min = Math.min(min, a.cents);
            return min;
        }
    }
}
