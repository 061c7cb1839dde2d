/*
 * Learns where a supplier prints each invoice field from a box the user marked on a scanned page,
 * and later reads those fields back from new invoices by the same supplier. derive turns a marked
 * box into a ReceiptMemory.Rule that records the row's relative height, a nearby label, and the
 * value's position. apply first matches a remembered supplier entry, then calls find for each
 * rule, and writes the results into the shared doc.res. normalizePick cleans every text or id
 * value that find reads, and describe turns a rule into a sentence.
 */
package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Learns and applies per-supplier rules for invoice fields, reusing the row,
 * label and matching helpers of {@link ReceiptLearn}.
 */
final class InvoiceLearn {
    private InvoiceLearn() {}

    /** Kind of value a field can hold. */
    static final int AMOUNT = 0, DATE = 1, TEXT = 2, ID = 3;

    /**
     * Any name not listed, including supplier_org_number, supplier_vat_number and unknown names,
     * falls to ID, which find handles in the same token branch as TEXT.
     */
    static int kind(String field) {
        switch (field) {
            case "net": case "vat": case "total": case "rounding": return AMOUNT;
            case "invoice_date": case "due_date": return DATE;
            case "supplier": case "reference": case "currency": return TEXT;
            default: return ID;
        }
    }

    /**
     * Maps the field's kind to a mode code; TEXT and ID both give 0.
     */
    static int pickMode(String field) {
        switch (kind(field)) {
            case AMOUNT: return 1;
            case DATE: return 2;
            default: return 0;
        }
    }

    /** Cleans a picked value for the field; null when nothing usable remains. */
    static String normalizePick(String field, String picked, String today) {
        if (picked == null) return null;
        String s = picked.replace('\u00A0', ' ').replace('\t', ' ').replaceAll("\\s+", " ").trim();
        if (s.length() == 0) return null;
        int kind = kind(field);
        if (kind == AMOUNT) {
            // Rounding may be written with a trailing minus such as "0,40-"; if the normalized
            // value has no sign, that trailing minus adds one.
            if (field.equals("rounding")) {
                String v = ReceiptText.normalizeAmountInput(s);
                if (v != null && s.trim().endsWith("-") && !v.startsWith("-")) v = "-" + v;
                return v;
            }
            // A leading ASCII or Unicode minus goes straight to amount normalization instead of
            // the receipt total path, with the Unicode sign first turned into '-'.
            if (s.startsWith("-") || s.startsWith("\u2212"))
                return ReceiptText.normalizeAmountInput(s.replace('\u2212', '-'));
            return ReceiptLearn.normalizePick("total", s, today);
        }
        if (kind == DATE) {
            // The reference date is today with three added to its year, so "2024-05-10" passes
            // "2027-05-10" to findDates; only the first hit is used.
            int pivot = Integer.parseInt(today.substring(0, 4)) + 3;
            List<ReceiptText.DateHit> hits = ReceiptText.findDates(s, pivot + today.substring(4), true);
            return hits.isEmpty() ? null : hits.get(0).iso;
        }
        if (field.equals("currency")) return ReceiptLearn.normalizePick("currency", s, today);
        if (field.equals("supplier")) return ReceiptLearn.normalizePick("store", s, today);
        // "556677 - 1234" becomes "556677-1234"; text without that pattern is kept as is when it
        // has at most 24 characters.
        if (field.equals("supplier_org_number")) {
            Matcher m = ORG.matcher(s);
            if (m.find()) return m.group(1) + "-" + m.group(2);
            return s.length() <= 24 ? s : null;
        }
        if (field.equals("supplier_vat_number")) {
            // "se 5566.7712-3401" becomes "SE556677123401" (14 characters), which is kept because
            // it lies within 8 to 20.
            String v = s.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
            return (v.length() >= 8 && v.length() <= 20) ? v : null;
        }
        if (field.equals("reference")) return s.length() > 40 ? s.substring(0, 40).trim() : s;
        // Remaining id fields lose leading "#:.,;" and trailing ".,;:", so "#: 10045." gives
        // "10045"; the result must hold a letter or digit and be 1 to 30 characters long.
        s = s.replaceAll("^[#:.,;]+", "").replaceAll("[.,;:]+$", "").trim();
        return (s.length() >= 1 && s.length() <= 30 && s.matches(".*[\\p{L}\\p{N}].*")) ? s : null;
    }

    /** organization number: six digits, an optional space and dash, then four digits */
    private static final Pattern ORG = Pattern.compile("(\\d{6})\\s?[-\u2013]?\\s?(\\d{4})");

    /**
     * Picks the row with the most token centres inside the marked box, then stores how to find the
     * value again. Returns null when there are no rows, no token falls in the box, an amount field
     * has no amount token in the covered span, or no label is found.
     */
    static ReceiptMemory.Rule derive(String field, List<OcrLine> emittedLines, float minX, float minY, float maxX, float maxY, String today) {
        List<ReceiptText.Row> rows = ReceiptText.rows(emittedLines);
        if (rows.isEmpty()) return null;
        // The box is widened on every side by 15% of its height plus 1; a 40-unit-high box grows
        // by 7 each way.
        float expand = (maxY - minY) * 0.15f + 1;
        int bestRow = -1, bestFirst = -1, bestLast = -1, bestCount = 0;
        for (int r = 0; r < rows.size(); r++) {
            ReceiptText.Row row = rows.get(r);
            int count = 0, first = -1, last = -1;
            for (int ti = 0; ti < row.toks.size(); ti++) {
                ReceiptText.Tok t = row.toks.get(ti);
                float cx = (t.l + t.r) * .5f, cy = (t.t + t.b) * .5f;
                if (cx >= minX - expand && cx <= maxX + expand && cy >= minY - expand && cy <= maxY + expand) {
                    count++;
                    if (first < 0) first = ti;
                    last = ti;
                }
            }
            // The comparison is strict, so on equal counts the earlier row wins.
            if (count > bestCount) { bestRow = r; bestFirst = first; bestLast = last; bestCount = count; }
        }
        if (bestRow < 0) return null;
        ReceiptText.Row row = rows.get(bestRow);
        ReceiptMemory.Rule rule = new ReceiptMemory.Rule();
        rule.field = field;
        rule.relY = ReceiptLearn.relY(rows, bestRow);
        // A one-element array lets labelAt report whether the label sits on a row above rather
        // than before the value.
        boolean[] above = new boolean[1];
        int kind = kind(field);
        if (field.equals("supplier")) {
            // the supplier is remembered by its line only
            rule.lineIdx = bestRow;
            return rule;
        }
        if (kind == AMOUNT) {
            // Each entry holds the token index in [0] and the value in [1]. The loop keeps the
            // last amount inside the covered span, and its position is stored from the right, so
            // with three amounts and hit 1 fromRight is 1.
            List<long[]> amounts = ReceiptLearn.amountToks(row);
            int hit = -1;
            for (int i = 0; i < amounts.size(); i++)
                if (amounts.get(i)[0] >= bestFirst && amounts.get(i)[0] <= bestLast) hit = i;
            if (hit < 0) return null;
            rule.fromRight = amounts.size() - 1 - hit;
            rule.label = ReceiptLearn.labelAt(rows, bestRow, (int)amounts.get(hit)[0], above);
        } else {
            rule.label = ReceiptLearn.labelAt(rows, bestRow, bestFirst, above);
            // words counts the extra tokens after the first covered one; dates store 0 because
            // find takes them whole from findDates.
            rule.words = kind == DATE ? 0 : Math.max(0, bestLast - bestFirst);
        }
        rule.above = above[0];
        return rule.label.length() == 0 ? null : rule;
    }

    /**
     * Splits doc.rows into one list per page index from 0 to pages-1, keeping row order; a row
     * whose page is outside that range is left out.
     */
    private static java.util.List<List<ReceiptText.Row>> byPage(Invoice.Doc doc) {
        java.util.ArrayList<List<ReceiptText.Row>> pages = new java.util.ArrayList<>();
        for (int p = 0; p < doc.pages; p++) {
            java.util.ArrayList<ReceiptText.Row> page = new java.util.ArrayList<>();
            for (Invoice.PRow pr : doc.rows)
                if (pr.page == p) page.add(pr.r);
            pages.add(page);
        }
        return pages;
    }

    /** contradicts the arithmetic for a read money field? */
    private static boolean contradicts(Invoice.Result res, String field, String newValue) {
        // Only an amount field already read as ok with a different value counts; other fields, and
        // fields not ok, may be overwritten.
        if (!res.ok(field) || res.get(field).equals(newValue)) return false;
        if (kind(field) != AMOUNT) return false;
        return true;
    }

    /** Applies a remembered supplier and its rules. Returns the applied fields. */
    static Set<String> apply(Invoice.Doc doc, ReceiptMemory memory) {
        Set<String> applied = new LinkedHashSet<>();
        if (memory == null || memory.isEmpty() || doc.rows.isEmpty()) return applied;
        Invoice.Result res = doc.res;
        // candidate lines for recognizing the supplier: the read name and the first rows
        java.util.List<String> topLines = new java.util.ArrayList<>();
        if (res.has("supplier")) topLines.add(res.get("supplier"));
        for (int i = 0; i < Math.min(doc.rows.size(), 10); i++)
            topLines.add(doc.rows.get(i).r.original());
        ReceiptMemory.Entry entry = memory.find(res.get("supplier_vat_number"),
                res.get("supplier_org_number"), topLines);
        if (entry == null) return applied;
        // The remembered name replaces the read one when they differ or when the read one is not
        // ok.
        if (entry.name.length() > 0 && (!res.get("supplier").equals(entry.name) || !res.ok("supplier"))) {
            res.put("supplier", entry.name, true, "");
            applied.add("supplier");
        }
        java.util.List<List<ReceiptText.Row>> pages = byPage(doc);
        for (ReceiptMemory.Rule rule : entry.rules.values()) {
            // Rules for fields outside Invoice.EDITABLE, rules with an empty label, and supplier
            // rules are skipped.
            if (rule.field.equals("supplier") || rule.label.length() == 0 || !isInvoiceField(rule.field)) continue;
            String found = find(rule, pages, doc.today);
            if (found == null || found.length() == 0) continue;
            if (contradicts(res, rule.field, found)) {
                // A contradicting rule leaves the value alone and only records a note for the
                // field.
                res.notes.put(rule.field, "a learned rule reads " + found + " here, but the amounts add up with " + res.get(rule.field));
                continue;
            }
            res.put(rule.field, found, true, "");
            applied.add(rule.field);
        }
        return applied;
    }

    static boolean isInvoiceField(String fieldName) {
        // Linear scan; the match is exact and case-sensitive.
        for (String f : Invoice.EDITABLE) if (f.equals(fieldName)) return true;
        return false;
    }

    /** Searches every page for the value the rule points at; the row closest to the learned height wins. */
    private static String find(ReceiptMemory.Rule rule, java.util.List<List<ReceiptText.Row>> pages, String today) {
        int kind = kind(rule.field);
        String best = null;
        double bestDist = 1e9;
        for (List<ReceiptText.Row> rows : pages) for (int ri = 0; ri < rows.size(); ri++) {
            ReceiptText.Row row = rows.get(ri);
            if (kind == AMOUNT) {
                List<long[]> amounts = ReceiptLearn.amountToks(row);
                // A row is skipped if it has fewer than fromRight+1 amounts.
                if (amounts.size() <= rule.fromRight) continue;
                long[] chosen = amounts.get(amounts.size() - 1 - rule.fromRight);
                boolean[] above = new boolean[1];
                String label = ReceiptLearn.labelAt(rows, ri, (int)chosen[0], above);
                if (above[0] != rule.above || !ReceiptLearn.labelMatch(label, rule.label)) continue;
                double dist = Math.abs(ReceiptLearn.relY(rows, ri) - rule.relY);
                if (dist < bestDist) { bestDist = dist; best = ReceiptText.fmt(chosen[1]); }
            } else if (kind == DATE) {
                int pivot = Integer.parseInt(today.substring(0, 4)) + 3;
                for (ReceiptText.DateHit hit : ReceiptText.findDates(row.text, pivot + today.substring(4), true)) {
                    boolean[] above = new boolean[1];
                    String label = ReceiptLearn.labelAt(rows, ri, row.tokAt(hit.start), above);
                    if (above[0] != rule.above || !ReceiptLearn.labelMatch(label, rule.label)) continue;
                    double dist = Math.abs(ReceiptLearn.relY(rows, ri) - rule.relY);
                    if (dist < bestDist) { bestDist = dist; best = hit.iso; }
                }
            } else {
                for (int ti = 0; ti < row.toks.size(); ti++) {
                    boolean[] above = new boolean[1];
                    String label = ReceiptLearn.labelAt(rows, ri, ti, above);
                    if (above[0] != rule.above || !ReceiptLearn.labelMatch(label, rule.label)) continue;
                    // This stops a word of the label itself from being read as the value.
                    if (isLabelWord(row.toks.get(ti).text, rule.label)) continue;
                    StringBuilder sb = new StringBuilder();
                    // Reads the token and up to rule.words more, stopping at the row's end.
                    for (int k = ti; k <= ti + rule.words && k < row.toks.size(); k++) {
                        if (sb.length() > 0) sb.append(' ');
                        sb.append(row.toks.get(k).text);
                    }
                    String v = normalizePick(rule.field, sb.toString(), today);
                    if (v != null) {
                        double dist = Math.abs(ReceiptLearn.relY(rows, ri) - rule.relY);
                        if (dist < bestDist) { bestDist = dist; best = v; }
                    }
                    // Only the first token with a matching label is tried per row, even when its
                    // value normalizes to null.
                    break;
                }
            }
        }
        return best;
    }

    private static boolean isLabelWord(String tokenText, String label) {
        // The token is lowercased and stripped of non-letters, so "Ref:" becomes "ref" and matches
        // a label word "ref"; a token without letters, such as "123", never matches.
        String lo = tokenText.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}]", "");
        if (lo.length() == 0) return false;
        for (String lw : label.split(" ")) if (lw.equals(lo)) return true;
        return false;
    }

    /** a short description of a rule */
    static String describe(ReceiptMemory.Rule r, String noun) {
        if (r.field.equals("supplier"))
            return noun + ": line " + (r.lineIdx + 1) + " from the top";
        int kind = kind(r.field);
        String place = (r.above ? "under" : "after") + " \"" + r.label + "\"";
        if (kind == AMOUNT)
            return noun + ": the amount " + place +
                    (r.fromRight == 0 ? "" : r.fromRight == 1 ? " (the second from the right)" : " (number " + (r.fromRight + 1) + " from the right)");
        if (kind == DATE) return noun + ": the date " + place;
        return noun + ": the text " + place;
    }
}
