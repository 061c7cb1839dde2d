/*
 * Turns per-page OCR lines and decoded barcode texts into a Result of invoice fields, payment
 * data, statuses and notes. build normalizes each page's lines, groups them into rows, gives each
 * row its page-relative position and the page's text edges, and cuts it into segments. parse then
 * runs its passes in a fixed order over the one shared Doc, starting with markBuyer so that later
 * passes can keep the bill-to box out. The label passes find phrase hits in a row with hits(),
 * look for the value to the right of or below the label with regionsFor(), and read it with a
 * Reader, while ids and the supplier name are scored from candidate lists. Every pass stores
 * through put or putPay, which keep a value, its ok or uncertain status and its note together, and
 * parse ends by putting the keys back in their fixed order.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Invoice parser: reads the fields of an invoice or credit note, possibly several pages,
 * from OCR rows and payment codes.
 */
final class Invoice {

    /**
     * No instances are made; every member here is static or a nested type.
     */
    private Invoice() {}

    static final float MIN_TEXT_PX = 14f;

    /** The parsed invoice. */
    static final class Result {
        /**
         * Copied from Doc.pages by parse, so it counts the page lists passed in, including pages
         * that produced no rows.
         */
        int pages;
        /**
         * Set by findSupplier to the rounded score of the chosen name, and only when that name
         * came from the page text rather than from the payment QR fallback; otherwise it stays 0.
         */
        int supplierScore;
        boolean totalConfirmed;
        /**
         * Keys come from FIELDS; ordered() rewrites this map into FIELDS order at the end of parse
         * and drops any key not listed there.
         */
        final LinkedHashMap<String, String> fields = new LinkedHashMap<>();  // the 18
        /**
         * Keys come from PAY_FIELDS. "reference" is in both key lists, so a value stored here
         * under that key is hidden from get() whenever fields also holds one.
         */
        final LinkedHashMap<String, String> payment = new LinkedHashMap<>(); // the 11
        /**
         * One status map serves both fields and payment, so the two "reference" entries share a
         * single status and whichever of put or putPay runs last decides it.
         */
        final LinkedHashMap<String, String> status = new LinkedHashMap<>();  // field->ok|uncertain
        /**
         * put and putPay remove the entry when a value is stored without a note. findIds also
         * stores "<key>_skipped" entries here, which toJson leaves out because no value exists
         * under such a key.
         */
        final LinkedHashMap<String, String> notes = new LinkedHashMap<>();   // why a field is uncertain
        final ArrayList<Item> items = new ArrayList<>();
        /**
         * parse resets it to -1 when item reading throws.
         */
        int itemsSumMatches = -1; // -1 when unknown
        String itemsSum = "";
        /**
         * Filled with whatever InvoiceLearn.apply returns when parse is given a memory.
         */
        final LinkedHashSet<String> learned = new LinkedHashSet<>();   // applied from memory
        final LinkedHashSet<String> corrected = new LinkedHashSet<>();
        final LinkedHashSet<String> sources = new LinkedHashSet<>();

        /**
         * Looks in fields first and in payment second, and returns "" instead of null so that
         * callers can test the length.
         */
        String get(String k) {
            String v = fields.get(k);
            if (v == null) v = payment.get(k);
            return v == null ? "" : v;
        }

        /**
         * A missing key and an empty value both count as absent.
         */
        boolean has(String k) { return get(k).length() > 0; }

        /** A value that is present and marked ok. */
        boolean ok(String k) { return has(k) && "ok".equals(status.get(k)); }

        /**
         * Null or empty values are ignored, which leaves any earlier value, status and note in
         * place. A value stored with an empty note drops the previous note, so an old reason is
         * not shown next to a new value.
         */
        void put(String k, String v, boolean ok, String note) {
            if (v == null || v.length() == 0) return;
            fields.put(k, v);
            status.put(k, ok ? "ok" : "uncertain");
            if (note != null && note.length() > 0) notes.put(k, note); else notes.remove(k);
        }

        /**
         * Same rules as put, but the value goes into payment; status and notes are the maps shared
         * with fields.
         */
        void putPay(String k, String v, boolean ok, String note) {
            if (v == null || v.length() == 0) return;
            payment.put(k, v);
            status.put(k, ok ? "ok" : "uncertain");
            if (note != null && note.length() > 0) notes.put(k, note); else notes.remove(k);
        }

        /**
         * Clears the key from both value maps at once, so removing "reference" removes it from
         * fields and from payment together.
         */
        void remove(String k) {
            fields.remove(k); payment.remove(k); status.remove(k); notes.remove(k);
        }

        /** Fields whose value is marked uncertain. */
        List<String> uncertain() {
            // Fields are tested with has(), so an uncertain status left on a key without a value
            // is not listed; payment_line and qr are skipped in the payment pass.
            ArrayList<String> out = new ArrayList<>();
            for (String f : FIELDS) if (has(f) && "uncertain".equals(status.get(f))) out.add(f);
            for (String f : PAY_FIELDS) {
                if (f.equals("payment_line") || f.equals("qr")) continue;
                if (payment.containsKey(f) && "uncertain".equals(status.get(f))) out.add(f);
            }
            return out;
        }

        /**
         * Only these three payment keys count as a way to pay; an uncertain value, or a swish
         * number alone, does not.
         */
        boolean payMethodOk() { return ok("bankgiro") || ok("plusgiro") || ok("iban"); }

        /** Supplier, invoice number and total are ok, and so is a way to pay. */
        boolean finished() {
            return ok("supplier") && ok("invoice_number") && ok("total") && payMethodOk();
        }

        /**
         * Ranks how much was read, from 0 to 12. Example: an invoice number (3), an uncertain
         * total (1), a supplier (1) and only an uncertain bankgiro (1, because payment is not
         * empty) give 6.
         */
        int score() {
            int s = 0;
            if (has("invoice_number")) s += 3;
            if (has("total")) s += ok("total") ? 3 : 1;
            if (has("invoice_date")) s++;
            if (has("due_date")) s++;
            if (has("supplier")) s++;
            if (payMethodOk()) s += 3; else if (payment.size() > 0) s++;
            return s;
        }

        /**
         * Output order is the FIELDS keys, then "payment", "status", "notes" when there are any,
         * then "pages". Status and notes entries are kept only for keys that currently hold a
         * value.
         */
        String toJson() {
            LinkedHashMap<String, Object> out = new LinkedHashMap<>();
            for (String f : FIELDS) {
                String v = get(f);
                // The main fields are always written, empty when missing.
                boolean required = false;
                // A linear check against MAIN; a main field that has no value is still written, as
                // "", so its key is present in the output.
                for (String r : MAIN) if (r.equals(f)) required = true;
                if (v.length() > 0 || required) out.put(f, v);
            }
            LinkedHashMap<String, Object> pay = new LinkedHashMap<>();
            for (String f : PAY_FIELDS) {
                String v = payment.get(f);
                if (v != null && v.length() > 0) pay.put(f, v);
            }
            out.put("payment", pay);
            LinkedHashMap<String, Object> st = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : status.entrySet()) {
                if (has(e.getKey())) st.put(e.getKey(), e.getValue());
            }
            out.put("status", st);
            LinkedHashMap<String, Object> no = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : notes.entrySet()) {
                if (has(e.getKey())) no.put(e.getKey(), e.getValue());
            }
            if (!no.isEmpty()) out.put("notes", no);
            // Stored as a double, the type this file uses for both numbers it hands to MiniJson.
            out.put("pages", (double) pages);
            return MiniJson.write(out);
        }

        /** The items as JSON. */
        String itemsJson() {
            // One object per item, in list order. The page is stored 0-based on Item and written
            // 1-based, and the item's ok flag becomes "ok" or "uncertain".
            ArrayList<Object> lines = new ArrayList<>();
            for (Item it : items) {
                LinkedHashMap<String, Object> o = new LinkedHashMap<>();
                o.put("article_no", it.article);
                o.put("description", it.description);
                o.put("quantity", it.quantity);
                o.put("unit", it.unit);
                o.put("unit_price", it.unitPrice);
                o.put("discount", it.discount);
                o.put("vat_rate", it.vatRate);
                o.put("amount", it.amount);
                o.put("page", (double) (it.page + 1));
                o.put("status", it.ok ? "ok" : "uncertain");
                lines.add(o);
            }
            return MiniJson.write(lines);
        }
    }

    /**
     * This order drives the key order of toJson, uncertain() and ordered(). A key that is not
     * listed here is dropped by ordered() and never written by toJson.
     */
    static final String[] FIELDS = {
        "supplier", "supplier_org_number", "supplier_vat_number", "supplier_tax_id",
        "invoice_number", "invoice_date", "due_date", "payment_terms", "customer_number",
        "order_number", "reference", "our_reference", "currency", "net", "vat",
        "vat_rates", "total", "rounding"
    };
    /**
     * Plays the same role for payment. "reference" here shares its status and note with the field
     * of the same name.
     */
    static final String[] PAY_FIELDS = {
        "bankgiro", "plusgiro", "ocr", "amount", "swish",
        "iban", "bic", "creditor_reference", "reference", "payment_line", "qr"
    };
    /** The main fields, always written to the JSON. */
    static final String[] MAIN = {
        "supplier", "invoice_number", "invoice_date", "due_date", "total", "currency"
    };
    /** The keys of the editable fields. */
    static final String[] EDITABLE = {
        "supplier", "supplier_org_number", "supplier_vat_number", "invoice_number",
        "invoice_date", "due_date", "customer_number", "order_number", "reference",
        "net", "vat", "total", "rounding", "currency"
    };

    // Tokens that split a row into segments.
    private static final String[] SEPARATORS = {"|", "·", "•", "¦", "│"};

    // ------------------------------------------------------------- resources

    /** Apostrophes that separate thousands: 211'822.30 -> 211822.30. */
    private static final Pattern APOSTROPHE_THOUSANDS =
        Pattern.compile("(?<=\\d)['’ʼ´`](?=\\d{3}(?!\\d))");

    /** "Invoice #4242" - a label directly followed by a hash sign; the hash is read as "No". */
    private static final Pattern HASH_LABEL = Pattern.compile(
        "(?i)\\b(invoice|inv|order|po|customer|account|client|ref|reference|"
            + "purchase order)\\s*#");
    /**
     * Matched against the whole previous word, unlike HASH_LABEL, which works inside the line
     * text; normalized uses it to turn a lone "#" word into "No".
     */
    private static final Pattern HASH_PREV = Pattern.compile(
        "(?i)^(invoice|inv|order|po|customer|account|client|ref|reference|order)$");

    // Label phrases.
    private static final String[][] BUYER = compile(InvoiceTables.BUYER);
    /**
     * Each table is compiled once into one array of word keys per phrase, which hits() matches
     * against a row's keyword keys.
     */
    private static final String[][] L_INVOICE_NO = compile(InvoiceTables.INVOICE_NO);
    private static final String[][] L_INVOICE_DATE = compile(InvoiceTables.INVOICE_DATE);
    private static final String[][] L_DATE_WEAK = compile(InvoiceTables.INVOICE_DATE_WEAK);
    private static final String[][] L_DUE = compile(InvoiceTables.DUE_DATE);
    private static final String[][] L_DELIVERY = compile(InvoiceTables.DELIVERY_DATE);
    private static final String[][] L_OTHER_DATE = compile(InvoiceTables.OTHER_DATE);
    private static final String[][] L_TERMS = compile(InvoiceTables.TERMS);
    private static final String[][] L_CUSTOMER = compile(InvoiceTables.CUSTOMER_NO);
    private static final String[][] L_ORDER = compile(InvoiceTables.ORDER_NO);
    private static final String[][] L_YOUR = compile(InvoiceTables.YOUR_REF);
    private static final String[][] L_OUR = compile(InvoiceTables.OUR_REF);
    private static final String[][] L_REF_WEAK = compile(InvoiceTables.REF_WEAK);
    private static final String[][] L_ORG = compile(InvoiceTables.ORG_LABEL);
    private static final String[][] L_VAT = compile(InvoiceTables.VAT_LABEL);
    /**
     * Canonical words that mark a number as the buyer's when they stand within the two tokens
     * before it.
     */
    private static final HashSet<String> BUYER_ID = keys(InvoiceTables.BUYER_ID);

    // ------------------------------------------------------------- data

    /** The rows of all pages and the result being built. */
    static final class Doc {
        /**
         * Pages are appended in order and a row's gi is its index here, so gi order is page order
         * first and row order within a page second.
         */
        final ArrayList<PRow> rows = new ArrayList<>(); // all pages, top to bottom
        int pages;
        /**
         * An ISO date string; plusYears parses its first four characters as the year.
         */
        String today;           // ISO
        /**
         * today moved three years ahead; this value is passed to every findDates call in this
         * class.
         */
        String farToday;
        /**
         * Only non-null, non-empty code texts are kept.
         */
        final ArrayList<String> codes = new ArrayList<>(); // decoded barcode texts
        /**
         * When it is set and has a non-empty name, findSupplier uses that name both as a score
         * bonus and as a fallback supplier.
         */
        PayCheck.Epc epc;
        PayCheck.Swiss swiss;
        final Result res = new Result();

        InvoiceMoney.CurHints hints;   // currency hints
        PayCheck.Line line;      // the payment line
        PRow lineRow;            // its row
        /**
         * Has at least one entry even with zero pages. A page that produced no rows gets the same
         * start as the page after it.
         */
        int[] pageStart = new int[0]; // first row of each page

        /**
         * A linear scan over all rows; the result keeps document order.
         */
        List<PRow> page(int n) {
            ArrayList<PRow> out = new ArrayList<>();
            for (PRow r : rows) if (r.page == n) out.add(r);
            return out;
        }
    }

    /** One row, positions in page coordinates. */
    static final class PRow {
        int page;      // page number, 0-based
        /**
         * Equal to this row's index in Doc.rows.
         */
        int gi;        // index across all pages
        /**
         * Computed from the lowest and highest row y on the page; on a page whose rows all share
         * one y, every row gets 0.
         */
        double relY;   // 0 = top of the page, 1 = bottom
        ReceiptText.Row r;
        final ArrayList<Seg> segs = new ArrayList<>();
        // Left and right text edge of the page and its median row height.
        float pl, pr, pageMedH;
        float h() { return r.h; }

        /**
         * Position of x between the page's text edges. Example: pl 100, pr 500 and x 300 give 0.5;
         * a page with no width gives 0.
         */
        double relX(float x) {
            return pr > pl ? (double) (x - pl) / (pr - pl) : 0.0;
        }
    }

    /** A part of a row between wide gaps or separator tokens. */
    static final class Seg {
        PRow row;
        /**
         * Half-open range: the tokens from a up to, but not including, b in the row's token list.
         */
        int a, b;                       // token range
        /**
         * Set by markBuyer. labelled, findIds, readNumbers and findSupplier skip values in such
         * segments or mark them as the buyer's.
         */
        boolean buyer;                  // inside the bill-to box
        float l, r;
        /**
         * text joins the tokens' texts; ftext joins their fixed texts and is what the id and
         * heading patterns run on.
         */
        String text = "", ftext = "";   // as read, and from the fixed tokens
    }

    /** One candidate read for a value. */
    static final class Cand {
        String value;
        PRow row;
        /**
         * The token range of the label hit on row; regionText uses it again to find the place of
         * the value.
         */
        int s, e;            // label tokens, one row only
        boolean below;       // found under the label
        String label = "";
        boolean ambiguous;    // day/month swap possible
    }

    // ------------------------------------------------------------- main call

    static String todayIso() {
        // A separate method, so the four-argument parse can be given another day.
        return Receipt.todayIso();
    }

    /** Parse a whole invoice out of readings and QR codes. */
    static Result parse(List<List<OcrLine>> pages, List<String> codes) {
        // Uses the current day and no memory, so nothing learned is applied.
        return parse(pages, codes, todayIso(), null);
    }

    /**
     * The given day is stored in the Doc and moved three years ahead for date reading; mem may be
     * null.
     */
    static Result parse(List<List<OcrLine>> pages, List<String> codes,
                        String today, ReceiptMemory mem) {
        Doc doc = build(pages, codes, today);
        Result res = doc.res;
        res.pages = doc.pages;
        // With no rows and no codes there is nothing to read, so the result carries only the page
        // count.
        if (doc.rows.isEmpty() && doc.codes.isEmpty()) return res;

        // Runs first because the later label, id, number and supplier passes test Seg.buyer to
        // keep the buyer's own numbers and name out.
        markBuyer(doc);

        // All passes write into the same doc.res, and put replaces an earlier value under the same
        // key, so this order decides which pass has the last word on a key that two passes both
        // set.
        InvoicePay.readCodes(doc);
        InvoiceMoney.readCurrencyHints(doc);
        findIds(doc);
        InvoicePay.read(doc);

        InvoiceMoney.read(doc);
        readDates(doc);
        readNumbers(doc);
        findSupplier(doc);
        InvoiceMoney.finishCurrency(doc);

        // Runs after every field pass has stored its values.
        InvoicePay.crossCheck(doc);
        // An exception from item reading is caught here so that the fields already found are still
        // returned.
        try {
            InvoiceItems.read(doc);
        } catch (RuntimeException e) {
            // Items that cannot be read are left out.
            res.items.clear();
            res.itemsSumMatches = -1;
        }

        // Learned values are applied after everything read from the pages, and their keys are
        // listed in res.learned.
        if (mem != null) res.learned.addAll(InvoiceLearn.apply(doc, mem));

        // The passes store keys in the order they find them; this restores the fixed key order for
        // output.
        ordered(res);
        return res;
    }

    /** Fields presented in the fixed order (LinkedHashMap keeps insertion). */
    private static void ordered(Result res) {
        // Keys that are not in FIELDS or PAY_FIELDS are dropped by this rebuild.
        LinkedHashMap<String, String> f = new LinkedHashMap<>();
        for (String k : FIELDS) if (res.fields.containsKey(k)) f.put(k, res.fields.get(k));
        res.fields.clear(); res.fields.putAll(f);
        LinkedHashMap<String, String> p = new LinkedHashMap<>();
        for (String k : PAY_FIELDS) if (res.payment.containsKey(k)) p.put(k, res.payment.get(k));
        res.payment.clear(); res.payment.putAll(p);
    }

    // ------------------------------------------------------------- building

    private static String plusYears(String iso, int years) {
        // Only the four-digit year at the front changes; the month and day text is kept as it is.
        return Integer.parseInt(iso.substring(0, 4)) + years + iso.substring(4);
    }

    private static boolean isSeparator(String t) {
        for (String sep : SEPARATORS) if (sep.equals(t)) return true;
        return false;
    }

    /** Cut a row into segments at wide gaps and separator tokens. */
    private static void makeSegs(PRow row) {
        // The loop runs one step past the last token so that the final segment is added. A wide
        // gap starts a new segment at that token, while a separator token closes the segment and
        // belongs to no segment.
        ReceiptText.Row tr = row.r;
        int start = 0;
        for (int t = 0; t <= tr.toks.size(); t++) {
            boolean end = t == tr.toks.size();
            boolean sep = !end && isSeparator(tr.toks.get(t).text);
            // "t > start" stops a wide gap on a segment's first token from making an empty
            // segment. Example: the tokens "Org", "nr", "|", "556" give the segments [0,2) and
            // [3,4).
            if (end || t > start && tr.toks.get(t).wideGap || sep) {
                if (t > start) {
                    Seg seg = new Seg();
                    seg.row = row; seg.a = start; seg.b = t;
                    seg.l = tr.toks.get(start).l;
                    seg.r = tr.toks.get(t - 1).r;
                    seg.text = plainText(tr, start, t);
                    seg.ftext = fixedText(tr, start, t);
                    row.segs.add(seg);
                }
                // After a separator the next segment starts past it; after a gap it starts at the
                // token with the gap.
                start = sep ? t + 1 : t;
            }
        }
    }

    /**
     * Builds the shared Doc: keeps the non-empty codes, then for each page normalizes the lines,
     * groups them into rows and stores the page geometry on each row.
     */
    static Doc build(List<List<OcrLine>> pages, List<String> codes, String today) {
        Doc doc = new Doc();
        doc.today = today;
        doc.farToday = plusYears(today, 3);
        if (codes != null) {
            for (String c : codes) if (c != null && c.length() > 0) doc.codes.add(c);
        }
        // A null page list counts as zero pages.
        doc.pages = pages == null ? 0 : pages.size();
        doc.pageStart = new int[Math.max(doc.pages, 1)];
        for (int p = 0; p < doc.pages; p++) {
            // Set before the empty-page check, so every page index gets a start.
            doc.pageStart[p] = doc.rows.size();
            // Because normalizing comes before row building, every later pattern sees "No" for
            // label hashes and sees numbers without thousands apostrophes.
            List<ReceiptText.Row> rows = ReceiptText.rows(normalized(pages.get(p)));
            if (rows.isEmpty()) continue;
            ArrayList<Float> heights = new ArrayList<>();
            float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
            float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
            // Collects the page box from the row y values and the token edges, plus every row
            // height for the median.
            for (ReceiptText.Row r : rows) {
                top = Math.min(top, r.y);
                bottom = Math.max(bottom, r.y);
                for (ReceiptText.Tok t : r.toks) {
                    left = Math.min(left, t.l);
                    right = Math.max(right, t.r);
                }
                heights.add(r.h);
            }
            Collections.sort(heights);
            // Takes the upper median. Example: the heights 10, 12, 14 and 20 give index 2, so 14.
            float medH = heights.get(heights.size() / 2);
            for (ReceiptText.Row r : rows) {
                PRow pr = new PRow();
                pr.r = r;
                pr.page = p;
                pr.gi = doc.rows.size();
                // The topmost row y is placed at 0 and the lowest at 1.
                pr.relY = bottom > top ? (double) (r.y - top) / (bottom - top) : 0.0;
                // Every row of the page carries the same page-wide edges and the same median
                // height.
                pr.pl = left;
                pr.pr = right;
                pr.pageMedH = medH;
                makeSegs(pr);
                doc.rows.add(pr);
            }
        }
        return doc;
    }

    /** Drop thousands apostrophes and read a hash after a label word as "No". */
    static List<OcrLine> normalized(List<OcrLine> lines) {
        // The line text and each word's text are rewritten separately: the line text gets both
        // regexes, while a word gets only the apostrophe rule and the lone-hash rule.
        ArrayList<OcrLine> out = new ArrayList<>(lines.size());
        for (OcrLine line : lines) {
            // Example: "211'822.30" becomes "211822.30". The lookahead wants exactly three digits,
            // so "12'3456" is left alone.
            String text = APOSTROPHE_THOUSANDS.matcher(line.text).replaceAll("");
            // The hash is replaced but no space is added after it: "Invoice #4242" becomes
            // "Invoice No4242".
            text = HASH_LABEL.matcher(text).replaceAll("$1 No");
            boolean changed = !text.equals(line.text);
            ArrayList<OcrLine> words = new ArrayList<>(line.words.size());
            String prev = "";
            for (OcrLine w : line.words) {
                String wt = APOSTROPHE_THOUSANDS.matcher(w.text).replaceAll("");
                // prev holds the original text of the word before, so this test does not depend on
                // an earlier rewrite.
                if (wt.equals("#") && HASH_PREV.matcher(prev).matches()) wt = "No";
                prev = w.text;
                if (!wt.equals(w.text)) {
                    // A changed word is rebuilt with the same box and q value.
                    words.add(new OcrLine(wt, w.l, w.t, w.r, w.b, null, w.q));
                    changed = true;
                } else {
                    words.add(w);
                }
            }
            // An unchanged line is passed on as the same object; a line is rebuilt when its text
            // or any of its words changed.
            if (changed) line = new OcrLine(text, line.l, line.t, line.r, line.b, words, line.q);
            out.add(line);
        }
        return out;
    }

    /**
     * Each word is stored in its ReceiptTables.canon form, so lookups must put their input through
     * canon too.
     */
    static HashSet<String> keys(String[] words) {
        HashSet<String> out = new HashSet<>();
        for (String w : words) out.add(ReceiptTables.canon(w));
        return out;
    }

    /**
     * The union of both word lists.
     */
    static HashSet<String> keys(String[] core, String[] extra) {
        HashSet<String> out = keys(core);
        out.addAll(keys(extra));
        return out;
    }

    /**
     * True when the row holds a hit from the invoice number, invoice date, due date, customer or
     * order tables.
     */
    private static boolean anyLabel(ReceiptText.Row r) {
        return !hits(r, L_INVOICE_NO).isEmpty() || !hits(r, L_INVOICE_DATE).isEmpty()
            || !hits(r, L_DUE).isEmpty() || !hits(r, L_CUSTOMER).isEmpty()
            || !hits(r, L_ORDER).isEmpty();
    }

    // ------------------------------------------------------------- value regions

    /** Mark the segments of the bill-to box. */
    static void markBuyer(Doc doc) {
        // A segment starts the bill-to box when a BUYER hit begins at its first or second token,
        // ends inside it, leaves at most five more tokens, and is not part of a longer customer,
        // order, invoice number or your-reference label. Example: a two-word label passes in a
        // seven-token segment and fails in an eight-token one.
        for (PRow r : doc.rows) {
            for (Seg s : r.segs) {
                Hit h = null;
                for (Hit label : hits(r.r, BUYER)) {
                    if (label.s >= s.a && label.s <= s.a + 1
                        && label.e <= s.b
                        && s.b - s.a <= label.len + 5
                        && !insideLabel(r.r, label)) { h = label; break; }
                }
                if (h == null) continue;
                s.buyer = true;
                // Rows below that start near the same left edge belong to the box.
                float border = s.l;
                // The window for the box's left edge runs from two row heights left to four row
                // heights right of the label segment. Example: edge 100 and height 20 give 60 to
                // 180.
                float lo = border - 2 * r.r.h, hi = border + 4 * r.r.h;
                float lastY = r.r.y;
                // At most seven rows below are examined, and only on the same page.
                for (int k = r.gi + 1, gap = 0; k < doc.rows.size() && gap < 7; k++, gap++) {
                    PRow nr = doc.rows.get(k);
                    if (nr.page != r.page) break;
                    // A vertical step larger than 2.4 times the taller of the two rows ends the
                    // box. Example: heights 20 and 18 allow a step of 48.
                    if (nr.r.y - lastY > Math.max(r.r.h, nr.r.h) * 2.4f) break;
                    Seg hit = null;
                    // Only the first segment whose left edge lies in the window is marked on each
                    // row.
                    for (Seg c : nr.segs) if (c.l >= lo && c.l <= hi) { hit = c; break; }
                    // An invoice label ends the box even without a gap.
                    if (hit == null || !hits(nr.r, L_INVOICE_NO).isEmpty()
                        || !hits(nr.r, L_INVOICE_DATE).isEmpty()
                        || !hits(nr.r, L_DUE).isEmpty()) break;
                    hit.buyer = true;
                    // The next gap is measured from the last row added to the box, not from the
                    // label row.
                    lastY = nr.r.y;
                }
            }
        }
    }

    /**
     * Hits from different tables are found independently, so a BUYER phrase can sit inside a
     * longer phrase from another table; in that case it is not a bill-to label.
     */
    private static boolean insideLabel(ReceiptText.Row r, Hit h) {
        for (String[][] lab : new String[][][]{ L_CUSTOMER, L_ORDER, L_INVOICE_NO, L_YOUR }) {
            for (Hit x : hits(r, lab)) {
                if (x.s <= h.s && x.e >= h.e && x.len > h.len) return true;
            }
        }
        return false;
    }

    /**
     * Accepts null, which segAt returns for separator tokens.
     */
    static boolean inBuyer(Seg s) { return s != null && s.buyer; }

    /**
     * Returns null for a separator token, because separators belong to no segment.
     */
    static Seg segAt(PRow r, int tok) {
        for (Seg s : r.segs) if (tok >= s.a && tok < s.b) return s;
        return null;
    }

    // ------------------------------------------------------------- finding values

    interface Reader { String read(String text); }

    /** Values read after or below each label hit. */
    static List<Cand> labelled(Doc doc, String[][] labels, Reader reader) {
        // For each label hit the regions are tried in order, and the first one the reader accepts
        // gives a candidate, so one hit yields at most one value.
        ArrayList<Cand> out = new ArrayList<>();
        for (PRow row : doc.rows) {
            for (Hit h : hits(row.r, labels)) {
                Seg seg = segAt(row, h.s);
                // A label that is nearly all of a bill-to segment belongs to the buyer.
                if (inBuyer(seg) && seg.b - seg.a <= h.len + 1) continue;
                for (Region reg : regionsFor(doc, row, h.s, h.e)) {
                    String v = reader.read(reg.text);
                    if (v == null) continue;
                    Cand c = new Cand();
                    c.value = v; c.row = row; c.s = h.s; c.e = h.e;
                    c.below = reg.below; c.label = plainText(row.r, h.s, h.e);
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    /**
     * An empty string counts as punctuation only.
     */
    private static boolean punctOnly(String t) {
        for (int i = 0; i < t.length(); i++) {
            if (Character.isLetterOrDigit(t.charAt(i))) return false;
        }
        return true;
    }

    /**
     * Only the first date found in the text decides.
     */
    private static boolean ambiguousDate(Doc doc, String text) {
        List<ReceiptText.DateHit> h = ReceiptText.findDates(text, doc.farToday, true);
        return !h.isEmpty() && h.get(0).ambiguous;
    }

    /**
     * Returns the first date found, as ISO. The unlabelled search in readDates calls findDates
     * with false where this reader passes true.
     */
    private static Reader dateReader(final Doc d) {
        return new Reader() {
            @Override public String read(String text) {
                List<ReceiptText.DateHit> h = ReceiptText.findDates(text, d.farToday, true);
                return h.isEmpty() ? null : h.get(0).iso;
            }
        };
    }

    // ------------------------------------------------------------- dates / terms

    /** Payment window from words like "30 days" or "net30". */
    private static final Pattern TERMS_NET = Pattern.compile(
        "(?i)(?<![\\p{L}\\d])(?:netto|net|nto)\\s*(\\d{1,3})(?!\\d|[.,]\\d)");
    /**
     * One to three digits, not after a digit, dot or comma, followed by a day word in one of
     * several languages. Example: "30 dagar" gives 30, while in "1.30 days" no number qualifies.
     */
    private static final Pattern TERMS_DAYS = Pattern.compile(
        "(?i)(?<![\\d.,])(\\d{1,3})\\s*(?:dagar|dag|days|day|dage|dager|tage|tagen|jours"
            + "|jour|dias|días|giorni|dagen|päivää|paivaa)(?![\\p{L}])");

    /** Days of payment in a text, -1 when none. */
    static int termDays(String text) {
        // The net form is tried on the whole text before the day form. Example: "10 dagar netto
        // 30" gives 30, and "net 10.5" gives no net match because the number is followed by a
        // decimal part.
        Matcher m = TERMS_NET.matcher(text);
        if (m.find()) return Integer.parseInt(m.group(1));
        m = TERMS_DAYS.matcher(text);
        if (m.find()) return Integer.parseInt(m.group(1));
        return -1;
    }

    /** An ISO date plus a number of days, "" if unparseable. */
    static String addDays(String iso, int days) {
        // Expects "YYYY-MM-DD"; a short or non-numeric text throws inside the try and gives "".
        try {
            long base = ReceiptText.dayNumber(
                Integer.parseInt(iso.substring(0, 4)),
                Integer.parseInt(iso.substring(5, 7)),
                Integer.parseInt(iso.substring(8, 10))) + days;
            // Inverse of dayNumber (proleptic Gregorian).
            long z = base + 719468, era = (z >= 0 ? z : z - 146096) / 146097;
            // The day within a 400-year era, 0 to 146096, since 400 Gregorian years hold 146097
            // days.
            long doe = z - era * 146097;
            // The year within the era, 0 to 399; the subtractions take out the leap days so that
            // each step of 365 counts one year.
            long yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
            long y = yoe + era * 400;
            // The day within a year that starts in March, 0 to 365, so a leap day falls last.
            long doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
            // A month index with 0 for March; 153 is the day count of each five-month run of 31,
            // 30, 31, 30 and 31 days.
            long mp = (5 * doy + 2) / 153;
            long d = doy - (153 * mp + 2) / 5 + 1;
            // Indexes 0 to 9 map to March through December, and 10 and 11 map to January and
            // February.
            long m = mp < 10 ? mp + 3 : mp - 9;
            // January and February belong to the next calendar year.
            if (m <= 2) y += 1;
            return IdUtil.iso((int) y, (int) m, (int) d);
        } catch (RuntimeException e) {
            return "";
        }
    }

    /** The candidate on the earliest row. */
    private static Cand firstOf(List<Cand> cands) {
        // The lowest gi wins, which means the earliest page and then the earliest row; ties keep
        // the first in list order, and an empty list gives null.
        Cand best = null;
        for (Cand c : cands) if (best == null || c.row.gi < best.row.gi) best = c;
        return best;
    }

    /**
     * Fills invoice_date, due_date and payment_terms, and can derive due_date from the other two.
     */
    static void readDates(Doc doc) {
        Result res = doc.res;
        Reader reader = dateReader(doc);
        List<Cand> issued = labelled(doc, L_INVOICE_DATE, reader);
        List<Cand> due = labelled(doc, L_DUE, reader);
        List<Cand> delivery = labelled(doc, L_DELIVERY, reader);
        List<Cand> other = labelled(doc, L_OTHER_DATE, reader);
        // Label positions taken by the other dates.
        HashSet<String> taken = new HashSet<>();
        for (List<Cand> list : Arrays.asList(due, delivery, other)) {
            // The key is "row:token" of a label start, so a weak date word that also starts a due,
            // delivery or other date label is not read as the invoice date.
            for (Cand c : list) taken.add(c.row.gi + ":" + c.s);
        }
        // A date under a strong invoice-date label is ok unless the day/month swap check below
        // says otherwise.
        Cand date = firstOf(issued);
        boolean ok = date != null;
        String note = "";
        if (date == null) {
            ArrayList<Cand> weak = new ArrayList<>();
            // Weak labels count only on the first page.
            for (Cand c : labelled(doc, L_DATE_WEAK, reader)) {
                if (!taken.contains(c.row.gi + ":" + c.s) && c.row.page == 0) weak.add(c);
            }
            date = firstOf(weak);
            if (date != null) {
                note = "only the word \"" + date.label + "\" says this is the invoice date";
                ok = false;
            }
        }
        if (date == null) {
            // An unlabelled date near the top of the first page.
            for (PRow row : doc.rows) {
                // Relies on rows being in page and top-to-bottom order: the scan stops at the
                // first row off page 0 or more than 45 percent down it.
                if (row.page != 0 || row.relY > 0.45) break;
                // Rows with any date label were already handled through the labelled lists.
                if (labelHitOf(row)) continue;
                List<ReceiptText.DateHit> found = ReceiptText.findDates(row.r.text, doc.farToday, false);
                if (!found.isEmpty()) {
                    date = new Cand();
                    date.value = found.get(0).iso;
                    date.row = row;
                    note = "a date without a label near the top of the page";
                    ok = false;
                    break;
                }
            }
        }
        String swapNote = "day and month could be the other way round";
        if (date != null) {
            // The swap note replaces any earlier note and makes the date uncertain.
            if (ambiguousDate(doc, regionText(doc, date))) {
                note = swapNote;
                ok = false;
            }
            res.put("invoice_date", date.value, ok, note);
        }
        Cand dueCand = firstOf(due);
        String invoiceDate = res.get("invoice_date");
        if (dueCand != null) {
            boolean dueOk = true;
            String dueNote = "";
            // ISO strings compare in date order, so a plain string comparison finds a due date
            // that lies before the invoice date.
            if (invoiceDate.length() > 0 && dueCand.value.compareTo(invoiceDate) < 0) {
                dueNote = "the due date is before the invoice date";
                dueOk = false;
            }
            // Checked after the order test, so its note wins when both apply.
            if (ambiguousDate(doc, regionText(doc, dueCand))) {
                dueOk = false;
                dueNote = swapNote;
            }
            res.put("due_date", dueCand.value, dueOk, dueNote);
        }
        int days = -1;
        String terms = "";
        // Every terms label hit and every region is scanned, but only the first region that holds
        // a day count is kept.
        for (PRow row : doc.rows) {
            for (Hit h : hits(row.r, L_TERMS)) {
                for (Region reg : regionsFor(doc, row, h.s, h.e)) {
                    int d = termDays(reg.text);
                    if (d >= 0 && days < 0) {
                        terms = reg.text;
                        days = d;
                    }
                }
            }
        }
        // Without a terms label, the first row with a net form wins; a day count alone counts only
        // when the folded row text contains NETTO. Both are tried on each row, net form first.
        if (days < 0) {
            // Unlabelled terms: "net 30", or days on a row that says NETTO.
            for (PRow row : doc.rows) {
                String line = row.r.display();
                Matcher net = TERMS_NET.matcher(line);
                if (net.find()) {
                    days = Integer.parseInt(net.group(1));
                    terms = net.group().trim();
                    break;
                }
                Matcher m = TERMS_DAYS.matcher(line);
                if (m.find() && ReceiptTables.fold(line).contains("NETTO")) {
                    days = Integer.parseInt(m.group(1));
                    terms = line.trim();
                    break;
                }
            }
        }
        if (days >= 0) {
            // Whitespace is collapsed and the text is cut to 40 characters for display.
            String shown = terms.replaceAll("\\s+", " ").trim();
            res.put("payment_terms", shown.length() > 40 ? shown.substring(0, 40) : shown, true, "");
            // A due date is derived only when none was read and an invoice date exists, and it is
            // marked uncertain. Example: the invoice date plus 30 days of terms.
            if (!res.has("due_date") && invoiceDate.length() > 0) {
                String computed = addDays(invoiceDate, days);
                if (computed.length() > 0) {
                    res.put("due_date", computed, false,
                        "calculated from the invoice date and the payment terms (" + days + " days)");
                }
            }
        }
    }

    /**
     * True when any of the date-label tables hits the row.
     */
    private static boolean labelHitOf(PRow row) {
        return !hits(row.r, L_DUE).isEmpty() || !hits(row.r, L_DELIVERY).isEmpty()
            || !hits(row.r, L_OTHER_DATE).isEmpty() || !hits(row.r, L_INVOICE_DATE).isEmpty();
    }

    /** The first region after a candidate's label, else its whole row. */
    private static String regionText(Doc doc, Cand cand) {
        // Falls back to the whole row text when there is no region after the label.
        List<Region> regs = regionsFor(doc, cand.row, cand.s, cand.e);
        return regs.isEmpty() ? cand.row.r.text : regs.get(0).text;
    }

    // ------------------------------------------------------------- numbers

    /** The first word that holds a digit and is not a date; null when a word comes first. */
    static String idIn(String text) {
        // Example: "#4242" gives "4242"; "- 123" gives "123", because the one-character dash is
        // skipped; "ABC 123" gives null, because a word without digits comes first; a token shaped
        // like 1.2.34 is passed over as a date.
        for (String p : text.split("[ \\t]+")) {
            // Strips a leading #, colon, period, comma, semicolon or № and a trailing colon,
            // period, comma or semicolon.
            String w = p.replaceAll("^[#:.,;№]+", "").replaceAll("[:.,;]+$", "");
            if (w.length() < 1) continue;
            if (ID_TOKEN.matcher(w).matches() && w.matches(".*\\d.*")
                && !w.matches("\\d{1,2}[./-]\\d{1,2}[./-]\\d{2,4}")) return w;
            if (w.length() > 1 && !punctOnly(w) && !w.matches(".*\\d.*")) return null;
        }
        return null;
    }

    /** Free text after a label, cut to 40 characters. */
    static String textIn(String text) {
        // Tabs and runs of spaces become one space and leading punctuation is dropped. Example: ":
        // Att. Sales dept" gives "Att. Sales dept"; a single character, or text with no letter or
        // digit, gives null.
        String t = text.replace('\t', ' ').replaceAll("\\s+", " ").trim();
        t = t.replaceAll("^[:.,;#\\-]+", "").trim();
        if (t.length() < 2 || !t.matches(".*\\p{L}.*|.*\\d.*")) return null;
        return t.length() > 40 ? t.substring(0, 40).trim() : t;
    }

    /**
     * One to twenty-five characters, starting with a letter or digit.
     */
    private static final Pattern ID_TOKEN =
        Pattern.compile("^[A-Za-z0-9][A-Za-z0-9\\-/._]{0,24}$");

    /** A heading such as "Invoice No 1234" with the number in it. */
    private static final Pattern HEADING_NO = Pattern.compile(
        "(?i)^(?:faktura|invoice|rechnung|facture|factura|fattura|factuur|lasku)"
            + "\\s*#?\\s*(?:nr\\.?|no\\.?|n°|nº|num\\.?|nummer|number)?\\s*[:#]?\\s*"
            + "([A-Za-z0-9][A-Za-z0-9\\-/._]{2,24})\\s*$");

    /** Put the earliest labelled value; when strict, differing values make it uncertain. */
    private static String pickLabelled(Doc doc, String key, String[][] labels, Reader reader,
                                       boolean strict) {
        // With no candidates nothing is stored and null is returned.
        List<Cand> cands = labelled(doc, labels, reader);
        if (cands.isEmpty()) return null;
        Cand best = null;
        // Picks the earliest page, then the earliest row.
        for (Cand c : cands) {
            if (best == null || c.row.page < best.row.page
                || c.row.page == best.row.page && c.row.gi < best.row.gi) best = c;
        }
        boolean differ = false;
        // Values are compared ignoring case, so "ab12" and "AB12" do not count as different.
        for (Cand c : cands) if (!c.value.equalsIgnoreCase(best.value)) differ = true;
        boolean conflict = differ && strict;
        // Without strict, differing values still give an ok result.
        doc.res.put(key, best.value, !conflict,
            conflict ? "more than one value found with this label" : "");
        return best.value;
    }

    /**
     * Reads the invoice, customer and order numbers and the references. Only the invoice number is
     * strict; the others take the earliest value.
     */
    static void readNumbers(Doc doc) {
        Result res = doc.res;
        Reader ids = new Reader() {
            @Override public String read(String text) { return Invoice.idIn(text); }
        };
        Reader texts = new Reader() {
            @Override public String read(String text) { return Invoice.textIn(text); }
        };
        String number = pickLabelled(doc, "invoice_number", L_INVOICE_NO, ids, true);
        if (number == null) {
            for (PRow row : doc.rows) {
                // Fallback: a heading in the top half of the first page that is a whole segment
                // made of the invoice word, an optional number word and the value. Example:
                // "Invoice No 1234" gives "1234", while "Invoice ABC" is rejected for lacking a
                // digit.
                if (row.page != 0 || row.relY > 0.5) break;
                for (Seg seg : row.segs) {
                    if (inBuyer(seg)) continue;
                    Matcher m = HEADING_NO.matcher(seg.ftext.trim());
                    if (m.matches() && m.group(1).matches(".*\\d.*")) {
                        res.put("invoice_number", m.group(1), false,
                            "found next to the word \"" + seg.text.split(" ")[0] + "\", without a label");
                        number = m.group(1);
                        break;
                    }
                }
                if (number != null) break;
            }
        }
        pickLabelled(doc, "customer_number", L_CUSTOMER, ids, false);
        pickLabelled(doc, "order_number", L_ORDER, ids, false);
        String yours = pickLabelled(doc, "reference", L_YOUR, texts, false);
        // When no your-reference value was found, our reference is stored as "reference" and
        // our_reference stays empty.
        List<Cand> ours = labelled(doc, L_OUR, texts);
        if (!ours.isEmpty()) {
            Cand c = firstOf(ours);
            if (yours == null) res.put("reference", c.value, true, "");
            else res.put("our_reference", c.value, true, "");
        }
        if (!res.has("reference")) {
            ArrayList<Cand> weak = new ArrayList<>();
            for (Cand c : labelled(doc, L_REF_WEAK, texts)) {
                // Weak reference values made only of digits and spaces are skipped, and only the
                // first page counts.
                if (!c.value.matches("[\\d ]+") && c.row.page == 0) weak.add(c);
            }
            Cand c = firstOf(weak);
            if (c != null) {
                res.put("reference", c.value, false, "found with the word \"" + c.label + "\" only");
            }
        }
    }

    // ------------------------------------------------------------- company ids

    /** Organisation number shape on invoices: six digits, dash, four digits. */
    private static final Pattern SE_ORG = Pattern.compile(
        "(?<![\\d-])(\\d{6})\\s?[-–]\\s?(\\d{4})(?![\\d-])");
    /**
     * Ten digits in a row with no dash, not touching another digit or a dash.
     */
    private static final Pattern SE_ORG_PLAIN =
        Pattern.compile("(?<![\\d-])(\\d{10})(?![\\d-])");
    /** Any shape that could be a VAT number (country code + body). */
    private static final Pattern VAT_ANY =
        Pattern.compile("(?<![A-Za-z0-9])([A-Z]{2})[ .\\-]?((?:[A-Z0-9][ .\\-]?){7,16}[A-Z0-9])(?![A-Za-z0-9])");
    /**
     * "SE", six digits, four digits and "01", with optional separators. Example: "SE123456789001"
     * gives the digits 1234567890.
     */
    private static final Pattern VAT_SE = Pattern.compile(
        "(?<![A-Za-z0-9])SE[ .\\-]?(\\d{6})[ \\-]?(\\d{4})[ .\\-]?(01)(?!\\d)");

    /** VAT number formats by country code, for the part after the code. */
    private static final HashMap<String, Pattern> VAT_SYNTAX = new HashMap<>();
    static {
        // Each pattern must match the whole part after the two-letter code.
        String[][] rules = {
            {"AT", "U\\d{8}"}, {"BE", "0\\d{9}"}, {"BG", "\\d{9,10}"},
            {"CY", "\\d{8}[A-Z]"}, {"CZ", "\\d{8,10}"}, {"DE", "\\d{9}"},
            {"DK", "\\d{8}"}, {"EE", "\\d{9}"}, {"EL", "\\d{9}"}, {"GR", "\\d{9}"},
            {"ES", "[A-Z0-9]\\d{7}[A-Z0-9]"}, {"FI", "\\d{8}"},
            {"FR", "[A-Z0-9]{2}\\d{9}"}, {"HR", "\\d{11}"}, {"HU", "\\d{8}"},
            {"IE", "\\d[A-Z0-9+*]\\d{5}[A-Z]{1,2}"}, {"IT", "\\d{11}"},
            {"LT", "(\\d{9}|\\d{12})"}, {"LU", "\\d{8}"}, {"LV", "\\d{11}"},
            {"MT", "\\d{8}"}, {"NL", "\\d{9}B\\d{2}"}, {"PL", "\\d{10}"},
            {"PT", "\\d{9}"}, {"RO", "\\d{2,10}"}, {"SE", "\\d{12}"}, {"SI", "\\d{8}"},
            {"SK", "\\d{10}"}, {"GB", "(\\d{9}|\\d{12}|GD\\d{3}|HA\\d{3})"},
            {"NO", "\\d{9}(MVA)?"}, {"CH", "E\\d{9}(MWST|TVA|IVA)?"},
            // Northern Ireland prefix.
            {"XI", "(\\d{9}|\\d{12})"},
        };
        for (String[] rule : rules) VAT_SYNTAX.put(rule[0], Pattern.compile(rule[1]));
    }

    /**
     * Used by otherOrg on upper-cased text: seven to nineteen characters after optional spaces,
     * colons or hashes, starting and ending with a letter or digit.
     */
    private static final Pattern OTHER_ORG =
        Pattern.compile("^[ :#]*([A-Z0-9][A-Z0-9 .\\-/]{5,17}[A-Z0-9])");

    /**
     * Company form words: the shared list plus four Swedish long forms, all in canon form.
     */
    private static final HashSet<String> LEGAL = keys(ReceiptTables.LEGAL_FORMS,
        new String[]{"HANDELSBOLAG", "KOMMANDITBOLAG", "AKTIEBOLAG", "KOMMANDIT"});
    private static final HashSet<String> BUSINESS = keys(ReceiptTables.BUSINESS_WORDS);
    private static final HashSet<String> STORE_NOT = keys(ReceiptTables.STORE_NOT);
    private static final HashSet<String> DOC_WORDS = keys(ReceiptTables.DOC_WORDS);
    /** Document words on invoices, not company names. */
    private static final HashSet<String> DOC_EXTRA = keys(new String[]{"FAKTURA", "KREDITFAKTURA",
        "CREDIT", "NOTE", "INVOICE", "RECHNUNG", "FACTURE", "FATTURA", "FACTUUR", "SIDA", "PAGE",
        "SEITE", "PAGINA", "KOPIA", "ORIGINAL", "PAMINNELSE", "REMINDER", "GUTSCHRIFT", "AVOIR",
        "ABONO", "NOTA", "KREDITNOTA", "LASKU", "HYVITYSLASKU", "OF", "AV", "VON", "DE", "DI", "VAN"});
    /** Postal code and town. */
    private static final Pattern POSTAL = Pattern.compile(
        "(?<!\\d)\\d{3}\\s?\\d{2}\\s+\\p{L}{3,}|(?<!\\d)\\d{4,5}\\s+\\p{L}{3,}"
            + "|(?i)\\b[a-z]{1,2}\\d{1,2}\\s?\\d[a-z]{2}\\b");
    /** Street address or post box. */
    private static final Pattern STREET = Pattern.compile(
        "(?i)\\p{L}+(?:v\u00e4gen|vagen|gatan|gata|v\u00e4g|gr\u00e4nd|torget|all\u00e9n|street|st\\.|road"
            + "|rd\\.|avenue|ave\\.|stra\u00dfe|strasse|str\\.|rue|calle|via|laan|straat|vej|veien|gade"
            + "|katu|tie)\\b.*|^(?:box|pob|postbox|postfach|bp)\\b.*|.*\\s\\d+[A-Za-z]?$");

    /**
     * Needs at least eight characters, and an unknown country code gives false. Example:
     * "DE123456789" matches the nine digits for DE, while "SE" needs twelve digits.
     */
    static boolean vatSyntax(String vat) {
        if (vat == null || vat.length() < 8) return false;
        Pattern p = VAT_SYNTAX.get(vat.substring(0, 2));
        return p != null && p.matcher(vat.substring(2)).matches();
    }

    /**
     * Looks only at the two tokens before tok.
     */
    private static boolean buyerWordBefore(ReceiptText.Row r, int tok) {
        for (int t = Math.max(0, tok - 2); t < tok; t++) {
            if (BUYER_ID.contains(ReceiptTables.canon(r.toks.get(t).text))) return true;
        }
        return false;
    }

    /** Supplier's organisation number, VAT number and other tax id. */
    static void findIds(Doc doc) {
        // Three candidate lists are filled row by row and chosen from at the end: organisation
        // numbers, VAT numbers, and tax ids in other formats.
        ArrayList<IdCand> orgs = new ArrayList<>();
        ArrayList<IdCand> vats = new ArrayList<>();
        ArrayList<IdCand> taxIds = new ArrayList<>();
        for (PRow row : doc.rows) {
            ReceiptText.Row tr = row.r;
            List<Hit> orgLabels = hits(tr, L_ORG);
            List<Hit> vatLabels = hits(tr, L_VAT);
            for (Seg seg : row.segs) {
                // Dashed six-and-four numbers anywhere in a segment's fixed text.
                Matcher m = SE_ORG.matcher(seg.ftext);
                while (m.find()) {
                    String digits = m.group(1) + m.group(2);
                    // The match's token index within the row, used to find a label that ends just
                    // before it.
                    int tok = seg.a + tokenIndexAt(seg.ftext, m.start());
                    boolean hasLabel = labelBefore(tr, orgLabels, tok);
                    // A number is the buyer's when it is in a bill-to segment, or when a buyer
                    // word stands just before its label, or just before the segment when no label
                    // precedes it.
                    boolean buyer = inBuyer(seg) || buyerWordBefore(tr, labelStart(orgLabels, tok, seg.a));
                    // Without a label the number needs a valid check digit and a header or footer place.
                    if (!hasLabel && !PayCheck.seOrg(digits) || !hasLabel && !looksLikeOrgPlace(row)) continue;
                    IdCand c = new IdCand();
                    c.row = row;
                    c.buyer = buyer;
                    c.value = digits.substring(0, 6) + "-" + digits.substring(6);
                    if (PayCheck.seOrg(digits)) {
                        c.ok = true;
                    } else {
                        // PayCheck.fixDigits searches for a digit string that passes seOrg; a
                        // value it finds replaces the one read and counts as ok.
                        PayCheck.Fixed fixed = PayCheck.fixDigits(digits, new PayCheck.Check() {
                            @Override public boolean ok(String v) { return PayCheck.seOrg(v); }
                        });
                        if (fixed.value != null) {
                            c.value = fixed.value.substring(0, 6) + "-" + fixed.value.substring(6);
                            c.ok = true;
                            c.note = "corrected a misread digit by the check digit";
                        } else {
                            c.note = "check digit does not match: probably a misread digit";
                        }
                    }
                    orgs.add(c);
                }
            }
            // A label-driven pass for numbers written without a dash or in another country's
            // format.
            for (Hit h : orgLabels) {
                Seg seg = segAt(row, h.s);
                for (Region reg : regionsFor(doc, row, h.s, h.e)) {
                    String text = reg.text;
                    Matcher plain = SE_ORG_PLAIN.matcher(text.replace(" ", ""));
                    // A dashed number is already taken above.
                    if (text.matches("^[\\d \\-]{10,14}.*") && SE_ORG.matcher(text).find()) break;
                    // Ten digits at the start of the region, ignoring spaces, with no dashed form
                    // in it.
                    if (plain.find() && text.replace(" ", "").matches("^\\d{10}.*")
                        && !SE_ORG.matcher(text).find()) {
                        String digits = plain.group(1);
                        IdCand c = new IdCand();
                        c.row = row;
                        // The region may lie on a row below the label, so its own segment is also
                        // tested for the bill-to box.
                        c.buyer = inBuyer(seg) || buyerWordBefore(tr, h.s)
                            || reg.row != row && inBuyer(segAt(reg.row, reg.a));
                        c.value = digits.substring(0, 6) + "-" + digits.substring(6);
                        c.ok = PayCheck.seOrg(digits);
                        if (!c.ok) c.note = "check digit does not match: probably a misread digit";
                        orgs.add(c);
                        break;
                    }
                    String other = otherOrg(text);
                    // A value that is a valid VAT number by format is left to the VAT pass.
                    if (other != null && vatSyntax(other.replaceAll("[ .\\-]", ""))) other = null;
                    // Moves on to the next region when nothing usable was found in this one.
                    if (other == null || SE_ORG.matcher(text).find()) continue;
                    IdCand c = new IdCand();
                    c.row = row;
                    c.buyer = inBuyer(seg) || buyerWordBefore(tr, h.s);
                    c.value = other;
                    c.ok = false;
                    c.note = "no check digit is known for this number format";
                    taxIds.add(c);
                    break;
                }
            }
            for (Seg seg : row.segs) {
                String ftext = seg.ftext;
                Matcher m = VAT_SE.matcher(ftext);
                // Swedish VAT numbers carry an organisation number inside them, which is checked
                // the same way.
                while (m.find()) {
                    String digits = m.group(1) + m.group(2);
                    IdCand c = new IdCand();
                    c.row = row;
                    int tok = seg.a + tokenIndexAt(ftext, m.start());
                    c.buyer = inBuyer(seg) || buyerWordBefore(tr, labelStart(vatLabels, tok, seg.a));
                    c.value = "SE" + digits + "01";
                    c.ok = PayCheck.seOrg(digits);
                    if (!c.ok) {
                        PayCheck.Fixed fixed = PayCheck.fixDigits(digits, new PayCheck.Check() {
                            @Override public boolean ok(String v) { return PayCheck.seOrg(v); }
                        });
                        if (fixed.value != null) {
                            c.value = "SE" + fixed.value + "01";
                            c.ok = true;
                            c.note = "corrected a misread digit by the check digit";
                        } else {
                            c.note = "check digit does not match: probably a misread digit";
                        }
                    }
                    vats.add(c);
                }
                String upper = ftext.toUpperCase(Locale.ROOT);
                // The generic VAT scan runs only on rows with a VAT label, or on segments that
                // mention MVA or CHE.
                if (!vatLabels.isEmpty() || upper.contains("MVA") || upper.contains("CHE")) {
                    Matcher any = VAT_ANY.matcher(upper);
                    int from = 0;
                    // Each search starts one character past the previous match start, so
                    // overlapping shapes are all tried.
                    while (from < upper.length() && any.find(from)) {
                        from = any.start() + 1;
                        String country = any.group(1);
                        String body = any.group(2).replaceAll("[ .\\-]", "");
                        // Twelve-digit Swedish bodies are read by VAT_SE above.
                        if (country.equals("SE") && body.length() == 12) continue;
                        String vat = country + body;
                        // A CH shape is skipped when the text contains CHE, which the pattern
                        // below reads in full.
                        if ((!country.equals("CH") || !upper.contains("CHE")) && vatSyntax(vat)) {
                            IdCand c = new IdCand();
                            c.row = row;
                            c.buyer = inBuyer(seg)
                                || buyerWordBefore(tr, vatLabels.isEmpty() ? seg.a : vatLabels.get(0).s);
                            c.value = vat;
                            c.ok = true;
                            c.note = "format checked only";
                            vats.add(c);
                        }
                    }
                    // The Swiss number is rebuilt as CHE-xxx.xxx.xxx, with any tax suffix kept
                    // after a space.
                    Matcher che = Pattern.compile(
                        "(?<![A-Z0-9])CHE[ \\-]?(\\d{3})[. ]?(\\d{3})[. ]?(\\d{3})(?:\\s?(MWST|TVA|IVA))?")
                        .matcher(upper);
                    while (che.find()) {
                        IdCand c = new IdCand();
                        c.row = row;
                        c.buyer = inBuyer(seg);
                        c.value = "CHE-" + che.group(1) + "." + che.group(2) + "." + che.group(3)
                            + (che.group(4) != null ? " " + che.group(4) : "");
                        c.ok = true;
                        c.note = "format checked only";
                        vats.add(c);
                    }
                }
            }
        }
        // An organisation number is preferred when it matches the one inside the supplier's
        // Swedish VAT numbers.
        chooseId(doc, "supplier_org_number", orgs, orgInSwedishVat(vats));
        String org = doc.res.get("supplier_org_number").replace("-", "");
        // A VAT number is preferred when it contains the chosen organisation number, but only if
        // that number has ten digits and is ok.
        chooseId(doc, "supplier_vat_number", vats,
            org.length() != 10 || !doc.res.ok("supplier_org_number") ? "" : org);
        chooseId(doc, "supplier_tax_id", taxIds, "");
        String orgNow = doc.res.get("supplier_org_number").replace("-", "");
        String vat = doc.res.get("supplier_vat_number");
        // A Swedish VAT number is SE, ten digits and 01, so characters 2 to 11 must equal the
        // organisation number; a mismatch marks the VAT number uncertain.
        if (orgNow.length() == 10 && vat.startsWith("SE") && vat.length() == 14
            && !vat.substring(2, 12).equals(orgNow)) {
            doc.res.put("supplier_vat_number", vat, false,
                "the organisation number in the VAT number is not the same as the organisation number");
        }
    }

    /** Index of the token that holds a character of a space-joined text. */
    private static int tokenIndexAt(String text, int pos) {
        // Counts the word ends before pos in a text joined with single spaces. Example: in "Org nr
        // 556", pos 7 gives token 2.
        int tok = 0;
        for (int i = 0; i < Math.min(pos, text.length()); i++) {
            if (text.charAt(i) == ' ' && i > 0 && text.charAt(i - 1) != ' ') tok++;
        }
        return tok;
    }

    /**
     * Returns the last label start that lies between from and tok, or from when there is none.
     */
    private static int labelStart(List<Hit> labels, int tok, int from) {
        for (Hit h : labels) {
            if (h.s <= tok && h.s >= from) from = h.s;
        }
        return from;
    }

    /**
     * True when a label ends within three tokens before tok. Example: a label end of 3 and tok 5
     * pass.
     */
    private static boolean labelBefore(ReceiptText.Row r, List<Hit> labels, int tok) {
        for (Hit h : labels) {
            if (h.e <= tok + 1 && tok - h.e <= 3) return true;
        }
        return false;
    }

    /** Header or footer of the page. */
    private static boolean looksLikeOrgPlace(PRow row) {
        // The top 20 percent or the bottom 22 percent of the page.
        return row.relY >= 0.78 || row.relY <= 0.2;
    }

    /** A company number of another format at the start of a text. */
    private static String otherOrg(String text) {
        // Needs at least six digits in the match, then keeps words up to the first one with other
        // characters, or up to a later word of three or more letters. Example: "AB 12 34" has four
        // digits and gives null.
        Matcher m = OTHER_ORG.matcher(text.toUpperCase(Locale.ROOT));
        if (!m.find()) return null;
        String found = m.group(1).trim();
        int digits = 0;
        for (int i = 0; i < found.length(); i++) {
            if (Character.isDigit(found.charAt(i))) digits++;
        }
        if (digits < 6) return null;
        StringBuilder sb = new StringBuilder();
        for (String w : found.split(" ")) {
            if (!w.matches("[A-Z0-9.\\-/]+") || sb.length() > 0 && w.matches("[A-Z]{3,}")) break;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w);
        }
        // A kept text shorter than six characters gives null.
        return sb.length() >= 6 ? sb.toString() : null;
    }

    /** The organisation number inside the supplier's Swedish VAT numbers, "" if none or several. */
    private static String orgInSwedishVat(List<IdCand> vats) {
        // Buyer numbers are ignored, and two different inner numbers give "".
        String org = "";
        for (IdCand c : vats) {
            if (!c.buyer && c.value.startsWith("SE") && c.value.length() == 14) {
                String inner = c.value.substring(2, 12);
                if (org.length() > 0 && !org.equals(inner)) return "";
                org = inner;
            }
        }
        return org;
    }

    /**
     * Buyer candidates are dropped, and mustContain narrows the rest only when at least one of
     * them matches it.
     */
    private static void chooseId(Doc doc, String key, List<IdCand> cands, String mustContain) {
        ArrayList<IdCand> own = new ArrayList<>();
        for (IdCand c : cands) if (!c.buyer) own.add(c);
        if (mustContain.length() > 0) {
            ArrayList<IdCand> matching = new ArrayList<>();
            for (IdCand c : own) if (c.value.replace("-", "").contains(mustContain)) matching.add(c);
            if (!matching.isEmpty()) own = matching;
        }
        if (own.isEmpty()) {
            // When only buyer candidates exist, a note under key + "_skipped" records it and no
            // value is stored.
            if (!cands.isEmpty()) doc.res.notes.put(key + "_skipped", "only the buyer's number was found");
            return;
        }
        HashSet<String> values = new HashSet<>();
        IdCand best = null;
        int bestScore = -1;
        for (IdCand c : own) {
            values.add(c.value);
            // Scores 4 for passing the check, 2 for the bottom of any page and 1 for the top of
            // the first page; the first highest score wins. Example: an ok number in a footer
            // scores 6 and beats an ok one in the header at 5.
            int score = (c.ok ? 4 : 0) + (c.row.relY >= 0.78 ? 2 : 0)
                + (c.row.relY <= 0.2 && c.row.page == 0 ? 1 : 0);
            if (score > bestScore) {
                best = c;
                bestScore = score;
            }
        }
        // Different values among the supplier's candidates make the choice uncertain, even when
        // the best one passed its check.
        boolean several = values.size() > 1;
        doc.res.put(key, best.value, best.ok && !several, several ? "more than one number found" : best.note);
    }

    // ------------------------------------------------------------- names

    private static boolean legalForm(String w) {
        // Forms of one character are not accepted.
        String c = ReceiptTables.canon(w);
        return c.length() >= 2 && LEGAL.contains(c);
    }

    /** Index of the last company form word after the first word, -1 if none. */
    private static int legalIndex(String[] words) {
        // Searched from the end and not at index 0, so a form that is the first word is not found
        // here.
        for (int i = words.length - 1; i >= 1; i--) {
            if (legalForm(words[i].replaceAll("[,.;:]+$", ""))) return i;
        }
        return -1;
    }

    /**
     * Text with no letters or digits returns 1.0, so the name check treats it as all digits.
     */
    private static double digitShare(String text) {
        int alnum = 0;
        int digits = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (Character.isLetterOrDigit(ch)) {
                alnum++;
                if (Character.isDigit(ch)) digits++;
            }
        }
        return alnum == 0 ? 1.0 : (double) digits / alnum;
    }

    /**
     * Collapses whitespace and strips leading characters that are not letters or digits, and
     * trailing ones except a period or a closing bracket. Example: "— Example AB, " gives "Example
     * AB".
     */
    private static String cleanName(String text) {
        return text.replace('\t', ' ').replaceAll("\\s+", " ").trim().replaceAll("^[^\\p{L}\\p{N}]+", "")
            .replaceAll("[^\\p{L}\\p{N}.)]+$", "").trim();
    }

    /**
     * Scores name candidates from the top of page one, from page footers and from rows at or just
     * above an id, and falls back to the payment QR name.
     */
    static void findSupplier(Doc doc) {
        Result res = doc.res;
        // Without rows only the EPC name can be used, and it is marked uncertain.
        if (doc.rows.isEmpty()) {
            if (doc.epc != null && doc.epc.name.length() > 0) {
                res.put("supplier", doc.epc.name, false, "the name in the payment QR code");
            }
            return;
        }
        ArrayList<NameCand> cands = new ArrayList<>();
        // Rows with the supplier's own organisation or VAT number.
        HashSet<Integer> idRows = new HashSet<>();
        // Rows holding a dashed organisation number or a Swedish VAT number outside the bill-to
        // box.
        for (PRow row : doc.rows) {
            for (Seg seg : row.segs) {
                if (!inBuyer(seg) && (SE_ORG.matcher(seg.ftext).find() || VAT_SE.matcher(seg.ftext).find())) {
                    idRows.add(row.gi);
                }
            }
        }
        for (PRow row : doc.rows) {
            // The top band is the upper 30 percent of the first page.
            boolean top = row.page == 0 && row.relY <= 0.3;
            // A footer row is in the lower 20 percent of the last page or of the first page.
            boolean footer = row.relY >= 0.8 && row.page == doc.pages - 1 || row.relY >= 0.8 && row.page == 0;
            // A row right above an id row counts too.
            boolean nearId = idRows.contains(row.gi) || idRows.contains(row.gi + 1);
            if (!top && !footer && !nearId) continue;
            for (Seg seg : row.segs) {
                if (inBuyer(seg)) continue;
                NameCand c = candidate(doc, row, seg, top, footer, idRows);
                if (c != null) cands.add(c);
            }
        }
        // A name found both in the footer and elsewhere.
        for (NameCand a : cands) {
            // Each matching pair made of one footer and one non-footer candidate adds 2 to both,
            // once for every match.
            for (NameCand b : cands) {
                if (a != b && a.footer != b.footer && sameName(a.name, b.name)) a.score += 2.0;
            }
        }
        if (doc.epc != null && doc.epc.name.length() > 0) {
            for (NameCand c : cands) {
                // A name that agrees with the EPC name gets 4.
                if (sameName(c.name, doc.epc.name)) c.score += 4.0;
            }
        }
        NameCand best = null;
        for (NameCand c : cands) {
            // Ties go to the earliest row.
            if (best == null || c.score > best.score
                || c.score == best.score && c.row.gi < best.row.gi) best = c;
        }
        // Below 2.5 no name from the page is used; from 6 on, the name is ok.
        if (best != null && best.score >= 2.5) {
            res.supplierScore = (int) Math.round(best.score);
            boolean sure = best.score >= 6.0;
            res.put("supplier", best.name, sure,
                sure ? "" : "the name is a guess: no company form or number confirms it");
            return;
        }
        // The EPC name is used as an uncertain supplier.
        if (doc.epc != null && doc.epc.name.length() > 0) {
            res.put("supplier", doc.epc.name, false, "the name in the payment QR code");
        }
    }

    /**
     * Both normalized names need at least four characters; they count as the same when equal, when
     * one is a prefix of the other, or when ReceiptText.lev gives at most 2.
     */
    private static boolean sameName(String a, String b) {
        String na = ReceiptMemory.normName(a);
        String nb = ReceiptMemory.normName(b);
        return na.length() >= 4 && nb.length() >= 4
            && (na.equals(nb) || na.startsWith(nb) || nb.startsWith(na) || ReceiptText.lev(na, nb) <= 2);
    }

    /** A scored supplier name from a segment, null when it cannot be a name. */
    private static NameCand candidate(Doc doc, PRow row, Seg seg, boolean top, boolean footer,
                                      HashSet<Integer> idRows) {
        // Returns null for short, digit-heavy, contact, address, document-word or label-led text,
        // and otherwise a scored NameCand.
        String name = cleanName(seg.text);
        String[] words = name.split(" ");
        if (words.length == 0 || name.length() < 3) return null;
        int letters = 0;
        for (int i = 0; i < name.length(); i++) {
            if (Character.isLetter(name.charAt(i))) letters++;
        }
        // Example: "Box 123" has six letters and digits, three of them digits, a share of 0.5, so
        // it is rejected.
        if (letters < 3 || digitShare(name) > 0.34) return null;
        String lower = name.toLowerCase(Locale.ROOT);
        // Contact details and addresses are not names.
        if (lower.contains("@") || lower.contains("www.") || lower.contains("http")
            || lower.matches(".*\\.(com|se|no|dk|fi|de|nl|fr|es|it|eu)\\b.*") || POSTAL.matcher(name).find()
            || STREET.matcher(name).matches()) return null;
        // Returns null only when every word is a document word; one other word keeps the segment.
        int docWords = 0;
        for (String w : words) {
            String k = ReceiptTables.canon(w);
            if (DOC_WORDS.contains(k) || DOC_EXTRA.contains(k)) docWords++;
        }
        if (docWords == words.length) return null;
        if (STORE_NOT.contains(ReceiptTables.canon(words[0]))) return null;
        ArrayList<Hit> labels = new ArrayList<>();
        labels.addAll(hits(row.r, L_INVOICE_NO));
        labels.addAll(hits(row.r, L_INVOICE_DATE));
        labels.addAll(hits(row.r, L_DUE));
        labels.addAll(hits(row.r, L_CUSTOMER));
        labels.addAll(hits(row.r, L_ORG));
        labels.addAll(hits(row.r, L_VAT));
        // A label hit at the segment's first or second token marks the segment as label text
        // rather than a name.
        for (Hit h : labels) {
            if (h.s >= seg.a && h.s < seg.b && h.s - seg.a <= 1) return null;
        }
        int legalIndex = legalIndex(words);
        boolean legal = legalIndex >= 1;
        // Text after the company form is cut. Example: with the form as the second of four words,
        // the last two words are dropped.
        if (legal && legalIndex < words.length - 1) {
            // Cut the name after the company form.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= legalIndex; i++) {
                if (i > 0) sb.append(' ');
                sb.append(words[i]);
            }
            name = cleanName(sb.toString());
        }
        String[] kept = name.split(" ");
        // More than seven words is not a name.
        if (kept.length > 7) return null;
        NameCand c = new NameCand();
        c.name = name;
        c.row = row;
        c.seg = seg;
        // A row that is in both bands counts as top.
        c.footer = footer && !top;
        double score = 0.0;
        if (legal) {
            c.legal = true;
            // 4 when the form is the last word of the text or of the kept name, else 3.
            score += legalIndex != words.length - 1 && legalIndex != kept.length - 1 ? 3.0 : 4.0;
        } else {
            // Without a form past the first word, only a form that is the first word can count
            // here, so this adds at most 1.
            for (String w : kept) {
                if (legalForm(w.replaceAll("[,.;:]+$", ""))) score += 1.0;
            }
        }
        // Adds 2.5 for the row just above an id row, or 1.5 for a row that holds one.
        if (idRows.contains(row.gi + 1) && !idRows.contains(row.gi)) {
            score += 2.5;
        } else if (idRows.contains(row.gi)) {
            score += 1.5;
        }
        if (top && row.page == 0) {
            // In the top 16 percent, a segment that starts in the left 35 percent or ends in the
            // right 35 percent gets 2 and others get 1; lower in the band it gets 0.5, and names
            // without a form lose 1 below the top 12 percent.
            double left = row.relX(seg.l);
            double right = row.relX(seg.r);
            if (row.relY <= 0.16) {
                score += left <= 0.35 || right >= 0.65 ? 2.0 : 1.0;
            } else {
                score += 0.5;
            }
            if (row.relY > 0.12 && !legal) score -= 1.0;
        }
        float h = row.r.h;
        // Example: a median height of 20 gives +2 for a height of 27 and +1 for 23.
        if (row.pageMedH > 0f) {
            if (h >= row.pageMedH * 1.35f) score += 2.0;
            else if (h >= row.pageMedH * 1.15f) score += 1.0;
        }
        // Counted once, even when there are several business words.
        for (String w : kept) {
            if (BUSINESS.contains(ReceiptTables.canon(w))) {
                score += 0.8;
                break;
            }
        }
        if (footer && legal) score += 1.0;
        // Names of six or seven words lose 1. Example: a name ending in its form (4), in the top
        // 12 percent at the left (2) and 1.4 times the median height (2) scores 8, so it is ok.
        c.score = kept.length > 5 ? score - 1.0 : score;
        return c;
    }

    /**
     * footer is false for rows in the top band, even when they are also low on the page.
     */
    private static final class NameCand {
        String name;
        PRow row;
        Seg seg;
        boolean footer;
        boolean legal;
        double score;
    }

    /**
     * One id candidate; its note becomes the field's note when it is chosen and no other value
     * competes.
     */
    private static final class IdCand {
        PRow row;
        String value;
        boolean buyer;
        boolean ok;
        String note = "";
    }

    // ------------------------------------------------------------- geometry

    /** Token texts joined with single spaces. */
    static String plainText(ReceiptText.Row r, int a, int b) {
        // The bounds are clamped to the row's tokens, so an end past the row gives a shorter text.
        StringBuilder sb = new StringBuilder();
        for (int t = Math.max(0, a); t < Math.min(b, r.toks.size()); t++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(r.toks.get(t).text);
        }
        return sb.toString();
    }

    /** The fixed token texts joined with single spaces (for IDs). */
    static String fixedText(ReceiptText.Row r, int a, int b) {
        // Joined the same way as plainText but from the fixed texts; regions and segment ftext use
        // this form.
        StringBuilder sb = new StringBuilder();
        for (int t = Math.max(0, a); t < Math.min(b, r.toks.size()); t++) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(r.toks.get(t).fixed);
        }
        return sb.toString();
    }

    /**
     * s is the first token, e is one past the last token, phrase is the index in its table and len
     * is the word count.
     */
    static final class Hit {
        int s, e, phrase, len;
    }

    static String[][] compile(String[] phrases) {
        return ReceiptTables.compile(phrases);
    }

    /** Longest non-overlapping phrase hits in a row, in reading order. */
    static List<Hit> hits(ReceiptText.Row r, String[][] phrases) {
        // Every phrase is tried at every keyword position; kwTok maps a keyword position back to
        // its token index.
        ArrayList<Hit> out = new ArrayList<>();
        for (int p = 0; p < phrases.length; p++) {
            String[] phrase = phrases[p];
            if (phrase.length == 0) continue;
            for (int s = 0; s + phrase.length <= r.kwKeys.size(); s++) {
                boolean hit = true;
                for (int i = 0; i < phrase.length && hit; i++) {
                    hit = ReceiptText.keyMatch(r.kwKeys.get(s + i), phrase[i]);
                }
                if (!hit) continue;
                Hit h = new Hit();
                h.s = r.kwTok.get(s);
                h.e = r.kwTok.get(s + phrase.length - 1) + 1;
                h.phrase = p;
                h.len = phrase.length;
                out.add(h);
            }
        }
        // Longest phrases first, then leftmost, so the greedy pass below prefers a two-word phrase
        // over a one-word phrase that overlaps it.
        Collections.sort(out, new Comparator<Hit>() {
            @Override public int compare(Hit a, Hit b) {
                if (a.len != b.len) return b.len - a.len;
                return a.s - b.s;
            }
        });
        ArrayList<Hit> kept = new ArrayList<>();
        outer:
        for (Hit h : out) {
            // A hit that overlaps any kept hit is dropped.
            for (Hit k : kept) if (h.s < k.e && h.e > k.s) continue outer;
            kept.add(h);
        }
        Collections.sort(kept, new Comparator<Hit>() {
            @Override public int compare(Hit a, Hit b) { return a.s - b.s; }
        });
        return kept;
    }

    /**
     * The places a labelled value may stand: the rest of the label row first, then
     * up to two rows below that overlap the label's span.
     */
    static List<Region> regionsFor(Doc doc, PRow row, int start, int end) {
        // The region on the label row is listed first, so readers take a value on the label row
        // before one below it.
        ArrayList<Region> r = new ArrayList<>();
        ReceiptText.Row tr = row.r;
        // Value typed directly after the label: skip punctuation only ("Kundnr: 42"),
        // never gaps - a wide gap begins the next column.
        int same = end;
        while (same < tr.toks.size() && punctOnly(tr.toks.get(same).text)) same++;
        // The value on the label row runs from the first non-punctuation token to the next wide
        // gap.
        if (same < tr.toks.size()) {
            int e = same + 1;
            while (e < tr.toks.size() && !tr.toks.get(e).wideGap) e++; // column part only
            Region right = new Region();
            right.row = row; right.a = same; right.b = e;
            right.text = fixedText(tr, same, e);
            r.add(right);
        }

        if (start < tr.toks.size() && end > start) {
            float l0 = tr.toks.get(start).l;
            float r1 = tr.toks.get(Math.min(end, tr.toks.size()) - 1).r;
            // The slack is the row height or a quarter of the label width, whichever is larger.
            // Example: a label from 100 to 300 with height 20 gives 50, so tokens reaching into 50
            // to 350 overlap.
            float slack = Math.max(tr.h * 1.0f, (r1 - l0) * 0.25f);
            int gi = row.gi;
            // Only the next two rows on the same page are examined.
            for (int k = gi + 1; k <= gi + 2 && k < doc.rows.size(); k++) {
                PRow nb = doc.rows.get(k);
                if (nb.page != row.page) break;
                // A step of more than 3.6 times the taller row height ends the search.
                if (nb.r.y - row.r.y > Math.max(tr.h, nb.r.h) * 3.6f) break;
                int s = -1;
                for (int t = 0; t < nb.r.toks.size(); t++) {
                    ReceiptText.Tok tk = nb.r.toks.get(t);
                    if (tk.r >= l0 - slack && tk.l <= r1 + slack) { s = t; break; }
                }
                // A row with no overlapping token is skipped, but the next one is still tried.
                if (s < 0) continue;
                int e = s + 1;
                while (e < nb.r.toks.size() && !nb.r.toks.get(e).wideGap) e++;
                Region below = new Region();
                below.row = nb; below.a = s; below.b = e;
                below.text = fixedText(nb.r, s, e);
                below.below = true;
                r.add(below);
            }
        }
        return r;
    }

    static final class Region {
        PRow row;
        int a, b;
        String text = "";
        boolean below;
    }

    static final class Item {
        String article = "";
        String description = "";
        String quantity = "";
        String unit = "";
        String unitPrice = "";
        String discount = "";
        String vatRate = "";
        String amount = "";
        /**
         * 0-based page; itemsJson writes it 1-based.
         */
        int page;
        boolean ok;
        String check = "none"; // price check result
    }

    /** Height of the smallest tenth of text lines, -1 when there are too few lines. */
    static float smallTextHeight(List<OcrLine> lines) {
        // Only lines with at least three letters are measured.
        ArrayList<Float> heights = new ArrayList<>();
        for (OcrLine line : ReceiptText.flatten(lines)) {
            int letters = 0;
            for (int i = 0; i < line.text.length(); i++) {
                if (Character.isLetter(line.text.charAt(i))) letters++;
            }
            if (letters >= 3) heights.add(line.b - line.t);
        }
        // Fewer than eight measured lines give -1.
        if (heights.size() < 8) return -1f;
        Collections.sort(heights);
        // The tenth-percentile entry. Example: 25 heights give index 2.
        return heights.get(Math.max(0, (int) Math.floor(heights.size() * 0.1)));
    }

    /** The payment reference: OCR number, creditor reference or plain reference. */
    static String wedgeReference(Result res) {
        // Takes the OCR number first, then the creditor reference, then the plain payment
        // reference, and "" when there is none.
        if (res.payment.containsKey("ocr")) return res.payment.get("ocr");
        if (res.payment.containsKey("creditor_reference")) return res.payment.get("creditor_reference");
        if (res.payment.containsKey("reference")) return res.payment.get("reference");
        return "";
    }
}
