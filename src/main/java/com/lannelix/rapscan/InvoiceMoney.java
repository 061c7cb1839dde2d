/*
 * Reads the money fields of an invoice into doc.res: total, net, VAT, per-rate VAT, rounding and
 * currency. read finds total, net, VAT and rounding labels on each row and takes an amount after,
 * before or below each one as a candidate. It adds sums from VAT rate rows and amounts from the
 * payment line and payment QR codes, then scores every mix of total, net and VAT and stores the
 * best with a trust flag and reason. For currency, readCurrencyHints stores its counts on
 * doc.hints for finishCurrency to pick from. finishCurrency uses empty hints if none were stored,
 * and its trust for a bare "kr" depends on the supplier org number and payment numbers already put
 * in the result.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Money part of the invoice reading: totals, net, VAT, VAT rate rows,
   rounding and currency. */
final class InvoiceMoney {
    /**
     * Only static methods; never instantiated.
     */
    private InvoiceMoney() {
    }

    /**
     * Currency evidence for one document: near counts markers on rows with a total-like label and
     * an amount, any counts markers on every row, and labelled is the first code found beside a
     * currency label, or empty when none was seen.
     */
    static final class CurHints {
        final HashMap<String, Integer> near = new HashMap<>();
        final HashMap<String, Integer> any = new HashMap<>();
        String labelled = "";
    }

    /* total positions, most wanted first */
    private static final int TOTAL_GROUP_0 = 0, TOTAL_GROUP_1 = 1, TOTAL_GROUP_2 = 2;
    /**
     * Label group numbers follow the total groups; read treats any group up to TOTAL_GROUP_2 as a
     * total, so these three must stay above it.
     */
    private static final int NETC = 3, VATC = 4, ROUNDING_CLASS = 5;

    /**
     * One compiled table per total group, indexed by group number, so a lower index is both the
     * preferred total and the winner of equal-length label ties.
     */
    private static final String[][][] TOTAL_GROUPS = new String[InvoiceTables.TOTAL_GROUPS.length][][];

    static {
        for (int i = 0; i < TOTAL_GROUPS.length; i++) {
            TOTAL_GROUPS[i] = Invoice.compile(InvoiceTables.TOTAL_GROUPS[i]);
        }
    }

    private static final String[][] NET = Invoice.compile(InvoiceTables.NET);
    private static final String[][] VAT_TOTAL = Invoice.compile(InvoiceTables.VAT_TOTAL);
    private static final String[][] ROUNDING = Invoice.compile(InvoiceTables.ROUNDING);
    private static final String[][] VAT_NOT = ReceiptTables.compile(new String[]{"MOMSPLIKTIGT", "MOMSPLIKTIG",
            "MOMSFRI", "MOMSFRITT", "EXKL MOMS", "INKL MOMS", "MOMSGRUNDANDE"});
    /**
     * Keys that mark a row as VAT related; vatRows checks the row itself and the four rows above
     * it.
     */
    private static final HashSet<String> VAT_WORDS = Invoice.keys(ReceiptTables.VAT_WORDS);
    /**
     * Labels whose neighbouring regions are searched for an explicit currency code or euro sign.
     */
    private static final String[][] CUR_LABEL = ReceiptTables.compile(new String[]{"VALUTA", "CURRENCY",
            "WAHRUNG", "DEVISE", "MONEDA", "VALUUTTA", "VALUTTA", "MUNT", "VALUTAKOD"});
    /**
     * Case sensitive and bounded by non-letters: "100 SEK" matches but "SEKTION" does not, which
     * is why region text is upper-cased before matching.
     */
    private static final Pattern CODE = Pattern.compile(
            "(?<![A-Za-z])(SEK|NOK|DKK|EUR|USD|GBP|CHF|PLN|CZK|HUF|ISK|CAD|AUD|JPY|CNY)(?![A-Za-z])");
    /**
     * Counted only as the pseudo code "KR", which best skips, so it can only lead to SEK through
     * finishCurrency's own rule.
     */
    private static final Pattern KR = Pattern.compile("(?i)(?<![A-Za-z])(kr|kronor)(?![A-Za-z])");

    /**
     * One kept label on a row: its group, its token span start to end, the hit length used for
     * ranking, and the phrase index.
     */
    private static final class TotalLabel {
        int group, start, end, len, phrase;
    }

    /**
     * Collects hits of every group, ranks them longest first and then by lower group, and keeps
     * each hit that does not overlap one already kept. Spans are half-open, so 0..2 and 2..4 both
     * survive, while a longer hit on 2..5 shuts out a shorter one on 3..4. The result is put back
     * in token order.
     */
    private static List<TotalLabel> labels(ReceiptText.Row row) {
        ArrayList<TotalLabel> labels = new ArrayList<>();
        for (int g = 0; g < TOTAL_GROUPS.length; g++) {
            for (Invoice.Hit hit : Invoice.hits(row, TOTAL_GROUPS[g])) {
                labels.add(makeLabel(g, hit));
            }
        }
        for (Invoice.Hit hit : Invoice.hits(row, NET)) {
            labels.add(makeLabel(NETC, hit));
        }
        for (Invoice.Hit hit : Invoice.hits(row, VAT_TOTAL)) {
            labels.add(makeLabel(VATC, hit));
        }
        for (Invoice.Hit hit : Invoice.hits(row, ROUNDING)) {
            labels.add(makeLabel(ROUNDING_CLASS, hit));
        }
        Collections.sort(labels, new Comparator<TotalLabel>() {
            public int compare(TotalLabel a, TotalLabel b) {
                if (a.len != b.len) {
                    // Descending by length, so the longest label claims its tokens first.
                    return b.len - a.len;
                }
                return a.group - b.group;
            }
        });
        ArrayList<TotalLabel> kept = new ArrayList<>();
        for (TotalLabel label : labels) {
            boolean overlap = false;
            for (TotalLabel other : kept) {
                if (label.start < other.end && label.end > other.start) {
                    overlap = true;
                    break;
                }
            }
            if (!overlap) {
                kept.add(label);
            }
        }
        // Token order lets amountFor end one label's search window at the next label's start.
        Collections.sort(kept, new Comparator<TotalLabel>() {
            public int compare(TotalLabel a, TotalLabel b) {
                return a.start - b.start;
            }
        });
        return kept;
    }

    private static TotalLabel makeLabel(int group, Invoice.Hit hit) {
        TotalLabel label = new TotalLabel();
        label.group = group;
        label.start = hit.s;
        label.end = hit.e;
        label.len = hit.len;
        label.phrase = hit.phrase;
        return label;
    }

    /**
     * Amounts in tokens from up to to, with percentages dropped so a rate is never read as money.
     */
    private static List<ReceiptText.Amt> amountsIn(ReceiptText.Row row, int from, int to) {
        String text = Invoice.fixedText(row, from, to);
        ArrayList<ReceiptText.Amt> out = new ArrayList<>();
        for (ReceiptText.Amt amount : ReceiptText.amounts(text, false)) {
            if (!amount.pct) {
                out.add(amount);
            }
        }
        return out;
    }

    /**
     * Applies the amount's negative flag to its cents.
     */
    private static long signed(ReceiptText.Amt amount) {
        return amount.neg ? -amount.cents : amount.cents;
    }

    /**
     * Tries three places in turn and returns the last amount found there. First it looks after the
     * label up to the next label or the row end. Next, for a row whose only label is this one, it
     * looks before the label. Last, for a row with no amount at all, it looks in regions below.
     * With labels at tokens 0, 2 and 4 in "A 100,00 B 25,00 C 125,00", the first label's window
     * stops at token 2 and yields 100,00. Long.MIN_VALUE means nothing was found.
     */
    private static long amountFor(Invoice.Doc doc, Invoice.PRow row, List<TotalLabel> labels, int index) {
        TotalLabel label = labels.get(index);
        ReceiptText.Row text = row.r;
        int stop = index + 1 < labels.size() ? labels.get(index + 1).start : text.toks.size();
        List<ReceiptText.Amt> after = amountsIn(text, label.end, stop);
        if (!after.isEmpty()) {
            return signed(after.get(after.size() - 1));
        }
        // The before-label reading is used only when this is the row's single label, so "100,00
        // Total" works but an amount left of two labels is not assigned.
        if (index == 0 && label.start > 0) {
            List<ReceiptText.Amt> before = amountsIn(text, 0, label.start);
            if (!before.isEmpty() && labels.size() == 1) {
                return signed(before.get(before.size() - 1));
            }
        }
        // Rows below are consulted only when this row prints no amount anywhere, so a row with
        // amounts elsewhere gives nothing for this label.
        if (amountsIn(text, 0, text.toks.size()).isEmpty()) {
            for (Invoice.Region region : Invoice.regionsFor(doc, row, label.start, label.end)) {
                if (!region.below) {
                    continue;
                }
                List<ReceiptText.Amt> below = amountsIn(region.row.r, region.a, region.b);
                if (!below.isEmpty()) {
                    return signed(below.get(below.size() - 1));
                }
            }
        }
        return Long.MIN_VALUE;
    }

    /**
     * Starts a missing code at 1.
     */
    private static void bump(HashMap<String, Integer> into, String code) {
        Integer old = into.get(code);
        into.put(code, old == null ? 1 : old + 1);
    }

    /**
     * Each code match counts once, but each symbol and "kr" count at most once per text however
     * often they appear; any dollar sign counts as USD.
     */
    private static void scanCurrency(String text, HashMap<String, Integer> into) {
        Matcher matcher = CODE.matcher(text);
        while (matcher.find()) {
            bump(into, matcher.group(1));
        }
        if (text.indexOf('\u20AC') >= 0) {
            bump(into, "EUR");
        }
        if (text.indexOf('\u00A3') >= 0) {
            bump(into, "GBP");
        }
        if (text.indexOf('$') >= 0) {
            bump(into, "USD");
        }
        if (KR.matcher(text).find()) {
            bump(into, "KR");
        }
    }

    /**
     * Scans every row in order: all markers go to any, rows with a label from any group and an
     * amount also go to near, and currency-label regions can set labelled. The new hints replace
     * whatever doc.hints held.
     */
    static void readCurrencyHints(Invoice.Doc doc) {
        CurHints hints = new CurHints();
        for (Invoice.PRow row : doc.rows) {
            String full = row.r.display();
            scanCurrency(full, hints.any);
            if (!labels(row.r).isEmpty() && !amountsIn(row.r, 0, row.r.toks.size()).isEmpty()) {
                scanCurrency(full, hints.near);
            }
            for (Invoice.Hit hit : Invoice.hits(row.r, CUR_LABEL)) {
                for (Invoice.Region region : Invoice.regionsFor(doc, row, hit.s, hit.e)) {
                    Matcher matcher = CODE.matcher(region.text.toUpperCase(Locale.ROOT));
                    // Set only while still empty, so the first labelled region in row order wins;
                    // within a region the code is checked before the euro sign.
                    if (matcher.find() && hints.labelled.length() == 0) {
                        hints.labelled = matcher.group(1);
                    }
                    if (region.text.indexOf('\u20AC') >= 0 && hints.labelled.length() == 0) {
                        hints.labelled = "EUR";
                    }
                }
            }
        }
        doc.hints = hints;
    }

    /**
     * Most counted code other than KR, or empty when the map is empty or holds only KR. Ties keep
     * the first entry in HashMap iteration order because of the strict comparison.
     */
    private static String best(HashMap<String, Integer> map) {
        String found = "";
        int best = 0;
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            if (entry.getKey().equals("KR")) {
                continue;
            }
            if (entry.getValue() > best) {
                best = entry.getValue();
                found = entry.getKey();
            }
        }
        return found;
    }

    /**
     * Picks one currency by falling through evidence in a fixed order: a labelled code, the EPC QR
     * code, the Swiss QR code, the most counted code near totals, the most counted code anywhere,
     * a bare "kr", the payment line, and finally a bankgiro or plusgiro number. The first three
     * and the near-total code are stored as trusted; the last three give SEK.
     */
    static void finishCurrency(Invoice.Doc doc) {
        Invoice.Result result = doc.res;
        CurHints hints = doc.hints == null ? new CurHints() : doc.hints;
        String value;
        boolean safe;
        String why;
        if (hints.labelled.length() > 0) {
            value = hints.labelled;
            safe = true;
            why = "";
        } else if (doc.epc != null && doc.epc.currency.length() > 0) {
            value = doc.epc.currency;
            safe = true;
            why = "from the payment QR code";
        } else if (doc.swiss != null && doc.swiss.currency.length() > 0) {
            value = doc.swiss.currency;
            safe = true;
            why = "from the payment QR code";
        } else {
            String inTotal = best(hints.near);
            String anywhere = best(hints.any);
            if (inTotal.length() > 0) {
                value = inTotal;
                safe = true;
                why = "";
            } else if (anywhere.length() > 0) {
                value = anywhere;
                safe = false;
                why = "the currency is printed, but not next to a total";
            } else if (hints.any.containsKey("KR") || hints.near.containsKey("KR")) {
                value = "SEK";
                // A bare "kr" is trusted as SEK only when a supplier org number is present and
                // checked, or a bankgiro or plusgiro number was read.
                safe = result.has("supplier_org_number") && result.ok("supplier_org_number");
                if (!safe && (result.payment.containsKey("bankgiro") || result.payment.containsKey("plusgiro"))) {
                    safe = true;
                }
                why = safe ? "" : "only \"kr\" is printed: Swedish, Norwegian and Danish krone are written alike";
            } else if (doc.line != null) {
                value = "SEK";
                safe = false;
                why = "guessed from the Swedish payment line";
            } else if (result.payment.containsKey("bankgiro") || result.payment.containsKey("plusgiro")) {
                value = "SEK";
                safe = false;
                why = "guessed from the Swedish payment number";
            } else {
                value = "";
                safe = false;
                why = "";
            }
        }
        // With no evidence at all, no currency field is written.
        if (value.length() > 0) {
            result.put("currency", value, safe, why);
        }
    }

    /* one VAT rate row: the rate, the row index and the amounts printed on it */
    static final class VatRow {
        /**
         * base and gross stay Long.MIN_VALUE when the row does not print them; vat stays 0 until
         * set.
         */
        double rate;
        int row;
        long base = Long.MIN_VALUE, vat;
        long gross = Long.MIN_VALUE;
    }

    /**
     * Groups rows by rate rounded to two decimals, sums their VAT, and joins "rate%:amount"
     * entries with ';' in first-seen order. Rows at 25% with VAT 2500, 12% with 600 and 25% with
     * 500 cents give the 25% entry first with 3000, then 12% with 600.
     */
    private static String vatRatesText(List<VatRow> rows) {
        ArrayList<Double> order = new ArrayList<>();
        HashMap<Double, Long> vat = new HashMap<>();
        for (VatRow row : rows) {
            double rate = Math.rint(row.rate * 100.0) / 100.0;
            if (!vat.containsKey(rate)) {
                order.add(rate);
                vat.put(rate, 0L);
            }
            vat.put(rate, vat.get(rate) + row.vat);
        }
        StringBuilder out = new StringBuilder();
        for (Double rate : order) {
            if (out.length() > 0) {
                out.append(';');
            }
            out.append(ReceiptText.rateText(rate)).append('%').append(':').append(ReceiptText.fmt(vat.get(rate)));
        }
        return out.toString();
    }

    /**
     * One or two digits with an optional one- or two-digit decimal part and an optional space
     * before '%'. The lookbehind stops a match inside a longer number, so "125%" yields no rate
     * while "25 %" yields 25.
     */
    private static final Pattern RATE_PCT = Pattern.compile("(?<![\\d.,])(\\d{1,2}(?:[.,]\\d{1,2})?)\\s?%");

    private static long absDiff(long a, long b) {
        return Math.abs(a - b);
    }

    /**
     * Allows the larger of 2 cents or 0.4% of the expected VAT: base 10000 at 25% expects 2500 and
     * accepts 2490 to 2510.
     */
    private static boolean vatFits(long base, long vat, double rate) {
        double expected = base * rate / 100.0;
        return Math.abs(expected - vat) <= Math.max(2.0, Math.abs(expected) * 0.004);
    }

    /**
     * Reads rows that print a rate and one to three decimal amounts as VAT rows. Only the first
     * percentage on a row is used, rates above 30 are skipped, and a VAT word must be on the row
     * or within the four rows above it.
     */
    private static List<VatRow> vatRows(Invoice.Doc doc) {
        ArrayList<VatRow> out = new ArrayList<>();
        for (Invoice.PRow row : doc.rows) {
            ReceiptText.Row text = row.r;
            Matcher matcher = RATE_PCT.matcher(text.text);
            if (!matcher.find()) {
                continue;
            }
            // The comma becomes a dot so Double.parseDouble accepts "12,5".
            double rate = Double.parseDouble(matcher.group(1).replace(',', '.'));
            // The rate is cut out and the two sides joined with a space, so its digits are not
            // read as an amount and the neighbours do not run together.
            String rest = text.text.substring(0, matcher.start()) + " " + text.text.substring(matcher.end());
            ArrayList<ReceiptText.Amt> amounts = new ArrayList<>();
            for (ReceiptText.Amt amount : ReceiptText.amounts(rest, true)) {
                if (amount.dec && !amount.pct) {
                    amounts.add(amount);
                }
            }
            if (amounts.isEmpty() || amounts.size() > 3 || rate > 30.0) {
                continue;
            }
            boolean here = false;
            for (String key : text.kwKeys) {
                if (VAT_WORDS.contains(key)) {
                    here = true;
                }
            }
            boolean above = false;
            // row.gi indexes doc.rows; the window is the up to four earlier rows, clipped at the
            // first row.
            for (int i = Math.max(0, row.gi - 4); i < row.gi; i++) {
                for (String key : doc.rows.get(i).r.kwKeys) {
                    if (VAT_WORDS.contains(key)) {
                        above = true;
                    }
                }
            }
            if (!here && !above) {
                continue;
            }
            VatRow found = new VatRow();
            found.rate = rate;
            found.row = row.gi;
            long a0 = signed(amounts.get(0));
            // A lone amount is taken as VAT only when this row itself names VAT; its base stays
            // unset.
            if (amounts.size() == 1) {
                if (!here) {
                    continue;
                }
                found.vat = a0;
            } else if (amounts.size() == 2) {
                long a1 = signed(amounts.get(1));
                // Two amounts are read as base, then VAT, or as VAT, then base when the row has its
                // own VAT word. Without a fit, the row needs its own VAT word, and then the second
                // amount is kept as VAT with no base.
                if (vatFits(a0, a1, rate)) {
                    found.base = a0;
                    found.vat = a1;
                } else if (vatFits(a1, a0, rate) && here) {
                    found.base = a1;
                    found.vat = a0;
                } else if (!here) {
                    continue;
                } else {
                    found.vat = a1;
                }
            } else {
                // Three amounts must read as base, VAT and gross in that order, with base plus VAT
                // within 2 cents of gross: 10000, 2500 and 12500 at 25% qualify, while any other
                // order drops the row.
                long a1 = signed(amounts.get(1));
                long a2 = signed(amounts.get(2));
                if (vatFits(a0, a1, rate) && absDiff(a0 + a1, a2) <= 2) {
                    found.base = a0;
                    found.vat = a1;
                    found.gross = a2;
                } else {
                    continue;
                }
            }
            out.add(found);
        }
        return out;
    }

    /**
     * A possible amount with the row it came from, the weight it adds to a total's score, and the
     * label text.
     */
    static final class Candidate {
        long cents;
        int row, strength;
        String label = "";
    }

    private static Candidate cand(long cents, int row, int strength, String label) {
        Candidate a = new Candidate();
        a.cents = cents;
        a.row = row;
        a.strength = strength;
        a.label = label;
        return a;
    }

    /**
     * Collects label-based candidates for total, net, VAT and rounding, adds candidates from VAT
     * rows and payment codes, then scores every combination and writes the winning fields with
     * trust flags. Fallbacks fill total from net plus VAT or from a payment code when no labelled
     * total wins.
     */
    static void read(Invoice.Doc doc) {
        Invoice.Result result = doc.res;
        ArrayList<Candidate> totals = new ArrayList<>();
        ArrayList<Candidate> nets = new ArrayList<>();
        ArrayList<Candidate> vats = new ArrayList<>();
        ArrayList<Candidate> roundings = new ArrayList<>();

        for (Invoice.PRow row : doc.rows) {
            List<TotalLabel> found = labels(row.r);
            if (found.isEmpty() || InvoiceItems.header(row) != null) {
                continue;
            }
            for (int i = 0; i < found.size(); i++) {
                TotalLabel label = found.get(i);
                long value = amountFor(doc, row, found, i);
                if (value == Long.MIN_VALUE) {
                    continue;
                }
                String text = Invoice.plainText(row.r, label.start, label.end);
                if (label.group <= TOTAL_GROUP_2) {
                    // Group 0 weighs 4, group 1 weighs 3 and group 2 weighs 1. Group 2 is also
                    // offered as a weak net, which the combination loop accepts only beside a
                    // total of a different amount.
                    int strength = label.group == TOTAL_GROUP_0 ? 4 : label.group == TOTAL_GROUP_1 ? 3 : 1;
                    totals.add(cand(value, row.gi, strength, text));
                    if (label.group == TOTAL_GROUP_2) {
                        nets.add(cand(value, row.gi, 1, text));
                    }
                } else if (label.group == NETC) {
                    nets.add(cand(value, row.gi, 2, text));
                } else if (label.group == VATC) {
                    // A VAT-labelled row that prints any percentage gives no VAT candidate here,
                    // so such a row can count only through vatRows.
                    boolean isPct = false;
                    for (ReceiptText.Amt amount : ReceiptText.amounts(row.r.text, true)) {
                        if (amount.pct) {
                            isPct = true;
                        }
                    }
                    if (!isPct) {
                        vats.add(cand(value, row.gi, 2, text));
                    }
                } else if (label.group == ROUNDING_CLASS) {
                    roundings.add(cand(value, row.gi, 1, text));
                }
            }
        }

        List<VatRow> vatRows = vatRows(doc);
        // Complete only when rows exist and every one has a base; only then do the summed bases
        // become a net candidate.
        boolean vatRowsComplete = !vatRows.isEmpty();
        long vatFromRows = 0, baseFromRows = 0;
        for (VatRow row : vatRows) {
            vatFromRows += row.vat;
            if (row.base == Long.MIN_VALUE) {
                vatRowsComplete = false;
            } else {
                baseFromRows += row.base;
            }
        }
        if (!vatRows.isEmpty()) {
            vats.add(cand(vatFromRows, vatRows.get(vatRows.size() - 1).row, 2, "VAT rows"));
            if (vatRowsComplete) {
                nets.add(cand(baseFromRows, vatRows.get(vatRows.size() - 1).row, 2, "VAT bases"));
            }
        }

        // Line amounts whose check passed and both QR code amounts are trusted, an unchecked line
        // amount is not, and negative conversions are skipped.
        ArrayList<Long> trustedCodeAmounts = new ArrayList<>();
        ArrayList<Long> uncheckedCodeAmounts = new ArrayList<>();
        if (doc.line != null && doc.line.amount.length() > 0) {
            long cents = PayCheck.cents(doc.line.amount);
            if (cents >= 0) {
                if (doc.line.amountOk) {
                    trustedCodeAmounts.add(cents);
                } else {
                    uncheckedCodeAmounts.add(cents);
                }
            }
        }
        if (doc.epc != null && doc.epc.amount.length() > 0) {
            long cents = PayCheck.cents(doc.epc.amount);
            if (cents >= 0) {
                trustedCodeAmounts.add(cents);
            }
        }
        if (doc.swiss != null && doc.swiss.amount.length() > 0) {
            long cents = PayCheck.cents(doc.swiss.amount);
            if (cents >= 0) {
                trustedCodeAmounts.add(cents);
            }
        }
        // The last rounding candidate in row order, or 0 when there is none.
        long rounding = roundings.isEmpty() ? 0 : roundings.get(roundings.size() - 1).cents;

        // Counts strong totals (strength 3 or 4) by amount; an amount printed twice or more adds a
        // bonus and makes the total trusted.
        HashMap<Long, Integer> repeated = new HashMap<>();
        for (Candidate candidate : totals) {
            if (candidate.strength >= 3) {
                Integer old = repeated.get(candidate.cents);
                repeated.put(candidate.cents, old == null ? 1 : old + 1);
            }
        }

        // At least 1, so the row-position bonus never divides by zero.
        int docRows = Math.max(1, doc.rows.size());
        ArrayList<Candidate> totalOptions = new ArrayList<>(totals);
        // A null in each option list lets a combination leave that amount out; the all-null
        // combination is skipped below.
        totalOptions.add(null);
        ArrayList<Candidate> netOptions = new ArrayList<>(nets);
        netOptions.add(null);
        ArrayList<Candidate> vatOptions = new ArrayList<>(vats);
        vatOptions.add(null);
        double bestScore = -1e9;
        Candidate bestTotal = null, bestNet = null, bestVat = null;
        boolean bestSum = false;
        int bestRoundedAt = 0;

        for (Candidate totalCandidate : totalOptions) {
            for (Candidate netCandidate : netOptions) {
                for (Candidate vatCandidate : vatOptions) {
                    if (totalCandidate == null && netCandidate == null && vatCandidate == null) {
                        continue;
                    }
                    // A weak net needs a total of a different amount, since group 2 labels put the
                    // same value in both lists.
                    if (netCandidate != null && netCandidate.strength == 1
                            && (totalCandidate == null || netCandidate.cents == totalCandidate.cents)) {
                        continue;
                    }
                    double score = 0;
                    if (totalCandidate != null) {
                        // Strength plus up to 0.8 for sitting late in the document: strength 4 on
                        // row 45 of 50 scores 4 + 45 * 0.8 / 50 = 4.72.
                        score += totalCandidate.strength + totalCandidate.row * 0.8 / docRows;
                        Integer times = repeated.get(totalCandidate.cents);
                        if (times != null && times >= 2) {
                            score += 1.5;
                        }
                        // Each payment-code amount within a cent of the total adds 5 if trusted or
                        // 2 if unchecked.
                        for (long code : trustedCodeAmounts) {
                            if (absDiff(code, totalCandidate.cents) <= 1) {
                                score += 5.0;
                            }
                        }
                        for (long code : uncheckedCodeAmounts) {
                            if (absDiff(code, totalCandidate.cents) <= 1) {
                                score += 2.0;
                            }
                        }
                    } else {
                        score -= 3.0;
                    }
                    if (netCandidate != null) {
                        score += 0.5;
                    }
                    if (vatCandidate != null) {
                        score += 0.5;
                    }
                    boolean sum = false;
                    boolean rounded = false;
                    // A net plus VAT within a cent of the total adds 9, or 9.5 when it fits only
                    // with rounding added. Net 7996, VAT 1999 and rounding 5 against total 10000
                    // miss by 5 without rounding and match with it.
                    if (totalCandidate != null && netCandidate != null && vatCandidate != null) {
                        if (absDiff(netCandidate.cents + vatCandidate.cents, totalCandidate.cents) <= 1) {
                            sum = true;
                            score += 9.0;
                        } else if (rounding != 0 && absDiff(netCandidate.cents + vatCandidate.cents + rounding, totalCandidate.cents) <= 1) {
                            sum = true;
                            rounded = true;
                            score += 9.5;
                        }
                    }
                    // A net equal to the total without VAT earns a small bonus only when no VAT
                    // rows were found.
                    if (totalCandidate != null && netCandidate != null && vatCandidate == null
                            && absDiff(netCandidate.cents, totalCandidate.cents) <= 1 && vatRows.isEmpty()) {
                        score += 1.0;
                    }
                    // VAT above the total costs 6; a net more than a cent above the total costs 6
                    // unless rounding exists; VAT above 60% of the net plus 2 cents costs 3, so
                    // net 10000 with VAT 7000 loses 3.
                    if (totalCandidate != null && vatCandidate != null
                            && Math.abs(vatCandidate.cents) > Math.abs(totalCandidate.cents)) {
                        score -= 6.0;
                    }
                    if (totalCandidate != null && netCandidate != null
                            && Math.abs(netCandidate.cents) > Math.abs(totalCandidate.cents) + 1 && rounding == 0) {
                        score -= 6.0;
                    }
                    if (netCandidate != null && vatCandidate != null
                            && Math.abs(vatCandidate.cents) > Math.abs(netCandidate.cents) * 0.6 + 2
                            && Math.abs(netCandidate.cents) > 0) {
                        score -= 3.0;
                    }
                    // The strict comparison keeps the first of equal scores, in loop order of
                    // totals by row, then nets, then VATs, with the null option last.
                    if (score > bestScore) {
                        bestScore = score;
                        bestTotal = totalCandidate;
                        bestNet = netCandidate;
                        bestVat = vatCandidate;
                        bestSum = sum;
                        bestRoundedAt = rounded ? 1 : 0;
                    }
                }
            }
        }

        // The total is trusted after a sum match, a trusted payment-code match or a repeated
        // strong amount. Any trusted code amount that differs overrides this to untrusted.
        if (bestTotal != null) {
            boolean codeSame = false;
            for (long code : trustedCodeAmounts) {
                if (absDiff(code, bestTotal.cents) <= 1) {
                    codeSame = true;
                }
            }
            Integer times = repeated.get(bestTotal.cents);
            boolean trusted = bestSum || codeSame || (times != null && times >= 2);
            String why = trusted ? "" : bestNet == null && bestVat == null
                    ? "the total could not be checked: no net or VAT amount found"
                    : "net + VAT does not add up to this total";
            if (!trustedCodeAmounts.isEmpty() && !codeSame) {
                trusted = false;
                why = "the amount in the payment code is different";
            }
            result.put("total", ReceiptText.fmt(bestTotal.cents), trusted, why);
            result.totalConfirmed = trusted;
        }
        // The net is trusted only when the winning combination summed to the total.
        if (bestNet != null) {
            result.put("net", ReceiptText.fmt(bestNet.cents), bestSum, bestSum ? "" : "net amount not confirmed by net + VAT = total");
        }
        if (bestVat != null) {
            // Without a sum match, VAT is still trusted when it equals the VAT-row sum and every
            // row with a base fits its rate, but not if a net was chosen while some row lacks its
            // base.
            boolean vatOk = bestSum;
            if (!vatOk && !vatRows.isEmpty() && bestVat.cents == vatFromRows) {
                vatOk = true;
                for (VatRow row : vatRows) {
                    if (row.base != Long.MIN_VALUE && !vatFits(row.base, row.vat, row.rate)) {
                        vatOk = false;
                    }
                }
                if (bestNet != null && !vatRowsComplete) {
                    vatOk = false;
                }
            }
            result.put("vat", ReceiptText.fmt(bestVat.cents), vatOk, vatOk ? "" : "VAT not confirmed by the amounts");
        }
        if (!vatRows.isEmpty()) {
            // Takes its trust flag from the VAT field just written, so it must stay after the VAT
            // put.
            result.put("vat_rates", vatRatesText(vatRows), result.ok("vat"), "");
        }
        // Rounding is confirmed when the winner used it or the chosen net, VAT and rounding add up
        // to the total; printed rounding that fits neither way is stored as unconfirmed.
        if (bestRoundedAt != 0 || (rounding != 0 && bestTotal != null && bestNet != null && bestVat != null
                && absDiff(bestNet.cents + bestVat.cents + rounding, bestTotal.cents) <= 1)) {
            result.put("rounding", ReceiptText.fmt(rounding), true, "");
        } else if (!roundings.isEmpty()) {
            if (bestTotal != null && bestNet != null && bestVat != null
                    && absDiff(bestNet.cents + bestVat.cents + rounding, bestTotal.cents) <= 1) {
                result.put("rounding", ReceiptText.fmt(rounding), true, "");
            } else {
                result.put("rounding", ReceiptText.fmt(rounding), false, "does not fit the other amounts");
            }
        }

        // Computes an untrusted total as net + VAT + rounding when no total candidate won.
        if (!result.has("total") && bestNet != null && bestVat != null) {
            result.put("total", ReceiptText.fmt(bestNet.cents + bestVat.cents + rounding), false,
                    "calculated: net + VAT (+ rounding); no total was found");
        }
        // Falls back to the first trusted code amount, taken from the line, then EPC, then Swiss.
        // It is trusted when the checked line amount equals it, the EPC IBAN passed its check, or
        // a Swiss code was read.
        if (!result.has("total") && !trustedCodeAmounts.isEmpty()) {
            boolean safe = doc.line != null && doc.line.amountOk && doc.line.amount.length() > 0
                    && PayCheck.cents(doc.line.amount) == trustedCodeAmounts.get(0);
            if (doc.epc != null && doc.epc.ibanOk) {
                safe = true;
            }
            if (doc.swiss != null) {
                safe = true;
            }
            result.put("total", ReceiptText.fmt(trustedCodeAmounts.get(0)), safe,
                    "the amount of the payment code; no total was found in the text");
        }
    }

}
