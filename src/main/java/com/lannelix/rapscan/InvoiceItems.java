package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/*
 * The invoice line items reader. Finds a table header row by its column words and
 * assigns the following rows to the columns by horizontal position. A row without an
 * amount, and without a quantity and unit price to go with it, is taken as description
 * text and added to an item's description. The table ends at footer and stop rows or at
 * a large vertical gap; a new header starts a new table. Each item is checked
 * arithmetically, and the sum of the items is compared against the net amount.
 */
final class InvoiceItems {
    private InvoiceItems() {
    }

    /* The kind of a column: the index into COLS and into the cells of a row. */
    private static final int ART = 0, DESC = 1, QTY = 2, UNIT = 3, PRICE = 4, DISC = 5, VAT = 6, AMT = 7;
    /* Header words per column kind. */
    private static final String[][][] COLS = {
            Invoice.compile(InvoiceTables.COL_ARTICLE), Invoice.compile(InvoiceTables.COL_DESC),
            Invoice.compile(InvoiceTables.COL_QTY), Invoice.compile(InvoiceTables.COL_UNIT),
            Invoice.compile(InvoiceTables.COL_PRICE), Invoice.compile(InvoiceTables.COL_DISCOUNT),
            Invoice.compile(InvoiceTables.COL_VAT), Invoice.compile(InvoiceTables.COL_AMOUNT)};
    /* Texts of rows that may end the items table, such as sums and totals. */
    private static final String[][] STOP = Invoice.compile(InvoiceTables.TABLE_STOP);
    /* Texts of rows inside the table that are skipped when found among their first words. */
    private static final String[][] SKIP = Invoice.compile(InvoiceTables.TABLE_SKIP);
    /*
     * Footer and payment block text found anywhere in the row, not just at the start;
     * it ends the table regardless of position.
     */
    private static final String[][] FOOTER = ReceiptTables.compile(new String[] {
            "BANKGIRO", "PLUSGIRO", "IBAN", "SWIFT", "BIC",
            "ORG NR", "ORGNR", "ORGANISATIONSNUMMER",
            "F SKATT", "FSKATT", "SATE", "MOMSNR", "MOMSREGNR",
            "VAT NO", "VAT NR", "VAT NUMBER", "REGISTERED OFFICE", "REGISTERED IN",
            "HANDELSREGISTER", "AMTSGERICHT", "GESCHAFTSFUHRER",
            "SIRET", "SIREN", "CAPITAL SOCIAL", "KAPITALE SOCIALE", "CVR", "OCR",
            "DROJSMALSRANTA", "PAYMENT TERMS", "BETALNINGSVILLKOR",
            "FORFALLODATUM", "DUE DATE", "ATT BETALA", "AMOUNT DUE",
            "ZU ZAHLEN", "SUMMA ATT BETALA", "TOTAL DUE"});

    /**
     * A line item table header: the columns with their horizontal positions, sorted from
     * left to right, or null when the row is no header.
     */

    static List<Col> header(Invoice.PRow row) {
        ReceiptText.Row r = row.r;
        // Header rows hold only words, so a row with any amount in it is never taken as a header.
        if (!ReceiptText.amounts(r.text, false).isEmpty())
            return null;
        ArrayList<HitC> hits = new ArrayList<HitC>();
        for (int p = 0; p < COLS.length; p++) {
            for (Invoice.Hit h : Invoice.hits(r, COLS[p])) {
                HitC c = new HitC();
                c.kind = p;
                c.start = h.s;
                c.end = h.e;
                c.len = h.len;
                hits.add(c);
            }
        }
        /*
         * Longest hits first, then from the left; a hit overlapping one already taken is
         * dropped.
         */
        Collections.sort(hits, new Comparator<HitC>() {
            public int compare(HitC a, HitC b) {
                // Longest hits first, so a multi-word column name claims its words before a
                // shorter name found inside it.
                if (a.len != b.len)
                    return b.len - a.len;
                return a.start - b.start;
            }
        });
        ArrayList<HitC> kept = new ArrayList<HitC>();
        for (HitC c : hits) {
            boolean overlap = false;
            for (HitC k : kept) {
                // Index spans are half-open, start inclusive and end exclusive; touching spans do
                // not overlap.
                if (c.start < k.end && c.end > k.start) {
                    overlap = true;
                    break;
                }
            }
            if (!overlap)
                kept.add(c);
        }
        /*
         * One hit per kind: the leftmost one, except for the amount kind, where the
         * rightmost one wins. A header needs at least three columns, among them an article
         * or description column and a price or amount column.
         */
        HitC[] sel = new HitC[AMT + 1];
        // Sorted left to right, so the first hit kept per kind is the leftmost, and the amount
        // kind, overwritten on every hit, ends with the rightmost.
        Collections.sort(kept, new Comparator<HitC>() {
            public int compare(HitC a, HitC b) {
                return a.start - b.start;
            }
        });
        for (HitC c : kept)
            if (sel[c.kind] == null || c.kind == AMT)
                sel[c.kind] = c;
        int cols = 0;
        for (int p = 0; p <= AMT; p++)
            if (sel[p] != null)
                cols++;
        boolean hasDesc = sel[DESC] != null || sel[ART] != null;
        boolean hasAmt = sel[AMT] != null || sel[PRICE] != null;
        if (cols < 3 || !hasDesc || !hasAmt)
            return null;
        ArrayList<Col> out = new ArrayList<Col>();
        for (int p = 0; p <= AMT; p++) {
            HitC c = sel[p];
            if (c == null)
                continue;
            Col col = new Col();
            col.kind = c.kind;
            col.left = r.toks.get(c.start).l;
            // The end index is exclusive, so the column's right edge is that of its last header
            // word.
            col.right = r.toks.get(c.end - 1).r;
            /*
             * A "%" right after the header words or within them marks a percentage
             * column.
             */
            if (c.end < r.toks.size() && r.toks.get(c.end).text.startsWith("%"))
                col.pct = true;
            for (int m = c.start; m < c.end; m++)
                if (r.toks.get(m).text.contains("%"))
                    col.pct = true;
            out.add(col);
        }
        Collections.sort(out, new Comparator<Col>() {
            public int compare(Col a, Col b) {
                return Float.compare(a.left, b.left);
            }
        });
        return out;
    }

    /** Whether a word is a formatted number, possibly signed or with a percent sign. */

    private static boolean numericWord(String w) {
        // The first pattern also takes a trailing minus, as in "12,50-"; the second takes a
        // leading separator, as in ",50".
        return w.matches("[-+\u2212]?\\d[\\d.,]*%?-?") || w.matches("[-+\u2212]?[\\d.,]+%?");
    }

    /**
     * Reads the line items of the whole document, possibly over several pages, into the
     * result's items.
     */

    static void read(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        List<Col> cols = null;
        boolean open = false;
        boolean afterHeader = false;
        float lastY = 0;
        Invoice.Item last = null;
        ArrayList<String> pending = new ArrayList<String>();
        for (Invoice.PRow row : doc.rows) {
            List<Col> head = header(row);
            // A header-like row with a relative height of 0.9 or more is not taken as a header and
            // falls through as an ordinary row.
            if (head != null && row.relY < 0.9) {
                // Description text still pending belongs to the last item of the table that ends
                // here.
                if (!pending.isEmpty() && last != null)
                    last.description = join(last.description, pending);
                pending.clear();
                cols = head;
                open = true;
                // Marks the rows right below the header, where short word rows are read as header
                // continuation.
                afterHeader = true;
                last = null;
                lastY = row.r.y;
                continue;
            }
            if (!open) {
                continue;
            }
            // Stop rows are tested before skip rows, so a row matching both ends the table.
            if (isStop(row, cols, last, lastY)) {
                if (!pending.isEmpty() && last != null)
                    last.description = join(last.description, pending);
                pending.clear();
                open = false;
                last = null;
                continue;
            }
            // A skip text counts only when it starts at the row's first or second word.
            if (!Invoice.hits(row.r, SKIP).isEmpty() && Invoice.hits(row.r, SKIP).get(0).s <= 1)
                continue;
            Cell[] cell = assign(row, cols);
            String art = cell[ART] == null ? "" : cell[ART].text.toString();
            String desc = cell[DESC] == null ? "" : cell[DESC].text.toString();
            String qty = cell[QTY] == null ? "" : cell[QTY].text.toString();
            /* The unit column's text followed by unit words found in the quantity column. */
            String unit = (cell[UNIT] == null ? "" : cell[UNIT].text.toString())
                    + (cell[QTY] == null ? "" : cell[QTY].unit.toString());
            String unitPrice = cell[PRICE] == null ? "" : cell[PRICE].text.toString();
            String disc = cell[DISC] == null ? "" : cell[DISC].text.toString();
            String vatc = cell[VAT] == null ? "" : cell[VAT].text.toString();
            String amount = cell[AMT] == null ? "" : cell[AMT].text.toString();
            long amount$ = money(amount);
            long price$ = money(unitPrice);
            double qty$ = qty(qty);
            // A row becomes an item with an amount, or with both a unit price and a quantity;
            // anything else is description text or is dropped when empty.
            if (amount$ == Long.MIN_VALUE && (price$ == Long.MIN_VALUE || Double.isNaN(qty$))) {
                String text = (art + " " + desc).trim();
                if (text.length() == 0)
                    continue;
                /*
                 * A short row of words without digits right below the header, before
                 * any item, belongs to the header.
                 */
                if (afterHeader && last == null && qty.length() == 0
                        && unitPrice.length() == 0 && row.r.y - lastY < row.r.h * 1.9f
                        && text.split(" ").length <= 3 && !text.matches(".*\\d.*")) {
                    lastY = row.r.y;
                    continue;
                }
                pending.add(text);
                continue;
            }
            Invoice.Item it = new Invoice.Item();
            it.page = row.page;
            it.article = art;
            it.description = desc;
            // Pending text is the description of an item without one; otherwise it continues the
            // previous item, or, before the first item, is put in front of this item's
            // description.
            if (!pending.isEmpty()) {
                if (desc.length() == 0)
                    it.description = join("", pending);
                else if (last != null)
                    last.description = join(last.description, pending);
                else
                    it.description = join("", pending) + " " + desc;
                pending.clear();
            }
            it.quantity = Double.isNaN(qty$) ? "" : fmtQty(qty$);
            it.unit = unit.trim();
            it.unitPrice = price$ == Long.MIN_VALUE ? "" : ReceiptText.fmt(price$);
            it.discount = discount(disc, cols);
            it.vatRate = rate(vatc);
            it.amount = amount$ == Long.MIN_VALUE ? "" : ReceiptText.fmt(amount$);
            verify(it, qty$, price$, amount$);
            res.items.add(it);
            last = it;
            afterHeader = false;
            lastY = row.r.y;
        }
        if (!pending.isEmpty() && last != null)
            last.description = join(last.description, pending);
        finish(doc);
    }

    private static String join(String text, List<String> parts) {
        StringBuilder b = new StringBuilder(text);
        for (String p : parts) {
            if (b.length() > 0)
                b.append(' ');
            b.append(p);
        }
        // Runs of whitespace collapse to single spaces; with no parts the text is only trimmed.
        return b.toString().replaceAll("\\s+", " ").trim();
    }

    /*
     * Whether the row ends the items table: footer text anywhere in the row, a stop text
     * near the start of a row that reaches the numeric columns, a stop text starting a
     * short row with an amount, or a large vertical gap after an item.
     */

    private static boolean isStop(Invoice.PRow row, List<Col> cols, Invoice.Item last, float lastY) {
        ReceiptText.Row r = row.r;
        // An empty row never ends the table.
        if (r.toks.isEmpty())
            return false;
        if (!Invoice.hits(r, FOOTER).isEmpty())
            return true;
        /* The left edge of the leftmost numeric column. */
        float min = Float.MAX_VALUE;
        for (Col c : cols)
            if (c.numeric())
                min = Math.min(min, c.left);
        List<Invoice.Hit> stop = Invoice.hits(r, STOP);
        if (!stop.isEmpty()) {
            Invoice.Hit h = stop.get(0);
            // The row's first word starts no more than three row heights left of the leftmost
            // numeric column, and the stop text is among the first three words.
            if (r.toks.get(0).l >= min - r.h * 3f && h.s <= 2)
                return true;
            // A stop text as the first word, with at most three words after it, and an amount in
            // the row.
            if (h.s == 0 && r.toks.size() <= h.e + 3 && !ReceiptText.amounts(r.text, false).isEmpty())
                return true;
        }
        /*
         * A gap of over five and a half row heights after an item ends the table.
         */
        if (last != null && r.y - lastY > Math.max(r.h, 1f) * 5.5f && stop.isEmpty())
            return true;
        return false;
    }

    /** A word of the row with its horizontal span. */

    private static final class Token {
        String text;
        float left, right;
        boolean numeric;
    }

    /** The row's words; a number split into a thousands group and the rest is joined into one. */

    private static List<Token> tokens(ReceiptText.Row row) {
        ArrayList<Token> out = new ArrayList<Token>();
        for (ReceiptText.Tok t : row.toks) {
            String w = t.fixed;
            Token tk = new Token();
            tk.text = w;
            tk.left = t.l;
            tk.right = t.r;
            tk.numeric = numericWord(w);
            if (!out.isEmpty()) {
                Token p = out.get(out.size() - 1);
                // Joins a one to three digit group and a following three digit group within 1.3
                // row heights, so "1" and "234,50" become "1 234,50"; only an ASCII sign is
                // allowed on the first group.
                if (p.numeric && tk.numeric && p.text.matches("[-+]?\\d{1,3}")
                        && w.matches("\\d{3}([.,]\\d{1,2})?")
                        && t.l - p.right < row.h * 1.3f) {
                    p.text = p.text + " " + w;
                    p.right = t.r;
                    continue;
                }
            }
            out.add(tk);
        }
        return out;
    }

    /** Cell content of a row per column kind, words joined by spaces. */

    private static final class Cell {
        final StringBuilder text = new StringBuilder();
        final StringBuilder unit = new StringBuilder();

        void add(StringBuilder b, String w) {
            if (b.length() > 0)
                b.append(' ');
            b.append(w);
        }
    }

    /**
     * Assigns each word to a column: a number to the nearest numeric column within a
     * tolerance, otherwise to the last column starting left of it, or else to the first
     * description or article column. In a numeric column only numbers are kept, except
     * that words in the quantity column are taken as its unit.
     */
    private static Cell[] assign(Invoice.PRow row, List<Col> cols) {
        Cell[] cell = new Cell[AMT + 1];
        float h = row.r.h;
        ArrayList<Col> numCols = new ArrayList<Col>();
        for (Col c : cols)
            if (c.numeric())
                numCols.add(c);
        for (Token t : tokens(row.r)) {
            Col best = null;
            if (t.numeric && !numCols.isEmpty()) {
                float centre = (t.left + t.right) * 0.5f;
                float bestDist = Float.MAX_VALUE;
                for (Col c : numCols) {
                    // The smallest of right edge, centre and left edge distance, so right-aligned,
                    // centred and left-aligned numbers all match their column.
                    float dist = Math.min(Math.abs(t.right - c.right),
                            Math.min(Math.abs(centre - c.centerX()), Math.abs(t.left - c.left)));
                    if (dist < bestDist) {
                        bestDist = dist;
                        best = c;
                    }
                }
                /*
                 * The tolerance depends on the distance to the closest other numeric
                 * column.
                 */
                float tol = 8f * h;
                for (Col c : numCols)
                    if (c != best)
                        tol = Math.min(tol, Math.abs(c.centerX() - best.centerX()));
                if (best == null || bestDist > Math.max(2.2f * h, tol * 0.62f))
                    best = null;
            }
            if (best == null) {
                Col lh = null;
                for (Col c : cols)
                    if (c.left - h * 2f <= t.left)
                        lh = c;
                if (lh == null) {
                    /* Words left of every column go to the description or article column. */
                    for (Col c : cols)
                        if (c.kind == DESC || c.kind == ART) {
                            lh = c;
                            break;
                        }
                }
                best = lh;
                // A word falling back into a numeric column: words in the quantity column become
                // its unit, numbers elsewhere are kept, and everything else is dropped, including
                // a number reaching the quantity column this way.
                if (best != null && best.numeric()) {
                    if (best.kind == QTY && !t.numeric) {
                        if (cell[QTY] == null)
                            cell[QTY] = new Cell();
                        cell[QTY].add(cell[QTY].unit, t.text);
                        continue;
                    }
                    if (t.numeric && best.kind != QTY) {
                        if (cell[best.kind] == null)
                            cell[best.kind] = new Cell();
                        cell[best.kind].add(cell[best.kind].text, t.text);
                    }
                    continue;
                }
            }
            if (best == null)
                continue;
            Cell c = cell[best.kind];
            if (c == null)
                c = cell[best.kind] = new Cell();
            // Words in the unit column go to its text.
            if (best.kind == UNIT || (best.kind == QTY && !t.numeric))
                c.add(c.unit.length() <= 0 && best.kind != UNIT ? c.unit : c.text, t.text);
            else
                c.add(c.text, t.text);
        }
        return cell;
    }

    /*
     * Money amount in a cell in cents, Long.MIN_VALUE when unreadable; a negative value
     * only with a minus sign.
     */

    private static long money(String text) {
        if (text == null || text.trim().length() == 0)
            return Long.MIN_VALUE;
        // Percent signs are dropped and the Unicode minus becomes "-" before normalizing.
        text = text.replace("%", "").replace('\u2212', '-');
        String n = ReceiptText.normalizeAmountInput(text);
        if (n == null)
            return Long.MIN_VALUE;
        long c = PayCheck.cents(n);
        // A negative result is accepted only when the normalized text starts with "-".
        if (c < 0 && !n.startsWith("-"))
            return Long.MIN_VALUE;
        return c;
    }

    /** Quantity in a cell, NaN when unreadable. */

    private static double qty(String text) {
        if (text == null || text.trim().length() == 0)
            return Double.NaN;
        String n = ReceiptText.normalizeAmountInput(text);
        if (n == null)
            return Double.NaN;
        try {
            return Double.parseDouble(n);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** A quantity without needless decimals: "2", at most three decimals otherwise. */

    private static String fmtQty(double q) {
        // Values within 0.0005 of a whole number print as integers: 2.0004 gives "2", 1.23456
        // gives "1.235", 0.5 gives "0.5".
        if (Math.abs(q - Math.rint(q)) < 0.0005)
            return String.valueOf((long) Math.rint(q));
        double r = Math.rint(q * 1000) / 1000;
        String s = String.valueOf(r).replaceAll("0+$", "").replaceAll("\\.$", "");
        return s;
    }

    /**
     * Discount column reading: a percentage at a percentage sign or in a percentage
     * column, otherwise an amount.
     */

    private static String discount(String text, List<Col> cols) {
        if (text == null || text.trim().length() == 0)
            return "";
        boolean pct = text.contains("%");
        // A percentage discount column makes every discount in it a percentage, even without a
        // sign in the cell.
        for (Col c : cols)
            if (c.kind == DISC && c.pct)
                pct = true;
        long c = money(text);
        if (c == Long.MIN_VALUE)
            return "";
        if (pct)
            return ReceiptText.rateText(c / 100.0) + "%";
        return ReceiptText.fmt(c);
    }

    /** VAT column reading: a rate from 0 to 100, empty otherwise. */

    private static String rate(String text) {
        if (text == null || text.trim().length() == 0)
            return "";
        long c = money(text);
        if (c == Long.MIN_VALUE)
            return "";
        // 0 to 10000 cents is a rate from 0 to 100; anything outside gives an empty rate.
        if (c <= 10000 && c >= 0)
            return ReceiptText.rateText(c / 100.0);
        return "";
    }

    /**
     * Verification: quantity times unit price against the line item amount, with the
     * discount taken into account when they differ. The tolerance grows with the quantity
     * and the amount.
     */

    private static void verify(Invoice.Item it, double qty, long price, long amount) {
        if (Double.isNaN(qty) || price == Long.MIN_VALUE || amount == Long.MIN_VALUE) {
            it.check = "none";
            it.ok = false;
            return;
        }
        double expect = price * qty;
        // For quantity 10 and an amount of 10000 cents, the tolerance is max(2, 6) + 30 = 36
        // cents.
        double tol = Math.max(2.0, Math.abs(qty) * 0.6) + Math.abs(amount) * 0.003;
        boolean ok = Math.abs(expect - amount) <= tol;
        if (!ok && it.discount.length() > 0) {
            if (it.discount.endsWith("%")) {
                double r = Double.parseDouble(it.discount.substring(0, it.discount.length() - 1));
                ok = Math.abs(expect * (1 - r / 100.0) - amount) <= tol;
            } else {
                // An amount discount is tried both as cents subtracted and as the same number read
                // as a percentage; cents divided by 100 twice gives the fraction.
                long d = PayCheck.cents(it.discount);
                if (d >= 0)
                    ok = Math.abs(expect - d - amount) <= tol
                            || Math.abs(expect * (1 - d / 100.0 / 100.0) - amount) <= tol;
            }
        }
        it.ok = ok;
        it.check = ok ? "arithmetic" : "mismatch";
    }

    /**
     * Sum of line item amounts against the net amount when present, otherwise against
     * total minus VAT and rounding. With no items the match is marked -1.
     */
    private static void finish(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        if (res.items.isEmpty()) {
            res.itemsSumMatches = -1;
            return;
        }
        long sum = 0;
        int n = 0;
        for (Invoice.Item it : res.items)
            if (it.amount.length() > 0) {
                sum += PayCheck.cents(it.amount);
                n++;
            }
        // When no item has an amount, itemsSum and itemsSumMatches stay as they were.
        if (n == 0)
            return;
        res.itemsSum = ReceiptText.fmt(sum);
        long target = Long.MIN_VALUE;
        boolean have = false;
        if (res.has("net")) {
            target = PayCheck.cents(res.get("net"));
            have = true;
        } else if (res.has("total") && res.has("vat")) {
            target = PayCheck.cents(res.get("total")) - PayCheck.cents(res.get("vat"))
                    - (res.has("rounding") ? PayCheck.cents(res.get("rounding")) : 0);
            have = true;
        }
        if (have)
            res.itemsSumMatches = Math.abs(target - sum) <= 2 ? 1 : 0;
        /*
         * Prices apparently including VAT: the sum of the rows matches the total instead
         * of the net amount.
         */
        if (res.itemsSumMatches == 0 && res.has("total")
                && Math.abs(PayCheck.cents(res.get("total"))
                - (res.has("rounding") ? PayCheck.cents(res.get("rounding")) : 0) - sum) <= 2)
            res.notes.put("items", "the sum of the rows equals the total, not the net amount: the prices probably include VAT");
    }

    /** One column of the line item table: its kind and horizontal position span. */

    static final class Col {
        int kind;
        float left;
        float right;
        /* The column holds percentages. */
        boolean pct;

        /* The horizontal centre of the column. */
        float centerX() {
            return (left + right) * 0.5f;
        }

        boolean numeric() {
            // Quantity, unit price, discount, VAT and amount columns are numeric.
            return this.kind != ART && kind != DESC && this.kind != UNIT;
        }
    }

    /** A header hit's column kind with its word indexes in the row. */

    private static final class HitC {
        int kind;
        int start;
        int end;
        int len;
    }
}
