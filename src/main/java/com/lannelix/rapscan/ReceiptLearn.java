package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

// Heuristics for learned receipt extraction: the learning vocabulary, pick
// normalization, item tokenising, rule derivation/application, the store-name
// position matching, and the layout key. No Android UI.
final class ReceiptLearn {

    private ReceiptLearn() {}

    // Learned extraction memory.
    //  store name : remembers WHERE the name sits (line index from the top, relative
    //               height, centring, whether it sits above the tax-id line or an
    //               address), scored against earlier picks.
    //  date / time: remember the printed text label before the value (or on the
    //               row above it).
    //  total / vat: the amount's position from the right plus the label TEXT and
    //               whether the label sits above. findAmount re-locates the amount on
    //               a new receipt by its label (exact, or within edit distance 1 for
    //               labels of 5+ letters), the closest position winning.

    // Phrases that mark a label as something other than the wanted amount.
    private static final String[][] BLOCK_TOTAL = ReceiptTables.compile(ReceiptTables.TOTAL_NOT);
    private static final String[][] BLOCK_TIP = ReceiptTables.compile(ReceiptTables.TIP_WORDS);
    private static final String[][] BLOCK_TAXTOTAL = ReceiptTables.compile(ReceiptTables.TAX_TOTAL_NOT);

    // Generic receipt words: a global label made only of these is too unspecific
    // to learn.
    private static final String[] GENERIC = {
            "total", "totalt", "summa", "sum", "belopp", "amount", "importe",
            "base", "neto", "netto", "net", "subtotal",
            "iva", "moms", "vat", "tax", "mva", "tva", "mwst", "btw", "kr",
            "sek", "eur", "euro"
    };

    // Street words that make a line with digits look like an address.
    private static final Pattern ADDRESS = Pattern.compile("(?<![A-Z])(CALLE|C/|AVDA|AVENIDA|PLAZA|PASEO|STREET|ST\\.|ROAD|RD\\.|GATAN|VAGEN|VAG|STRASSE|STR\\.|RUE|VIA|WEG|ALLE|TORG|TORGET)(?![A-Z])");

    // --- generic helpers -----------------------------------------------------

    /** Lower-cased letters only, each run of other characters collapsed to one space. */
    static String normLabel(String s) {
        if (s == null) return "";
        String lower = s.toLowerCase(Locale.ROOT);
        StringBuilder sb = new StringBuilder();
        // Starting in the gap state keeps leading punctuation from adding a space. "TOTAL: (EUR)"
        // gives "total eur".
        boolean gap = true;
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if (Character.isLetter(c)) { sb.append(c); gap = false; }
            else if (!gap) { sb.append(' '); gap = true; }
        }
        return sb.toString().trim();
    }

    private static String lettersOf(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}]", "");
    }

    private static boolean hasDigit(String s) {
        for (int i = 0; i < s.length(); i++) if (Character.isDigit(s.charAt(i))) return true;
        return false;
    }

    /** Equal labels, or labels of 5+ letters within edit distance 1. */
    static boolean labelMatch(String a, String b) {
        if (a == null || b == null || a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        // Edit distance is allowed only when both labels have 5 or more letters. "totalt" matches
        // "total", while "iva" must match exactly.
        return Math.min(a.length(), b.length()) >= 5 && ReceiptText.lev(a, b) <= 1;
    }

    private static boolean containsPhrase(String[] words, String[] phrase) {
        // Matches contiguous words only. An empty phrase matches any word list.
        for (int i = 0; i + phrase.length <= words.length; i++) {
            boolean same = true;
            for (int k = 0; k < phrase.length && same; k++) same = words[i + k].equals(phrase[k]);
            if (same) return true;
        }
        return false;
    }

    /** Whether a label may be learned across receipts for the field. */
    static boolean globalAllowed(String field, String label) {
        // Labels with fewer than 3 letters, spaces not counted, are too short to learn.
        if (label == null || label.replace(" ", "").length() < 3) return false;
        String[] parts = label.split(" +");
        String[] words = new String[parts.length];
        boolean allGeneric = true;
        for (int i = 0; i < parts.length; i++) {
            words[i] = ReceiptTables.canon(parts[i]);
            boolean generic = false;
            for (String g : GENERIC) if (words[i].equals(ReceiptTables.canon(g))) generic = true;
            allGeneric &= generic;
        }
        if (allGeneric) return false;
        for (String[][] block : new String[][][]{BLOCK_TOTAL, BLOCK_TIP, BLOCK_TAXTOTAL})
            for (String[] phrase : block)
                if (containsPhrase(words, phrase)) return false;
        // After the checks, only total and VAT labels can be learned globally.
        return field.equals("total") || field.equals("vat");
    }

    /** The row's plain (not percent, not negative) amounts as {token index, cents}. */
    static List<long[]> amountToks(ReceiptText.Row row) {
        List<long[]> out = new ArrayList<>();
        for (ReceiptText.Amt a : row.numbers())
            if (!a.pct && !a.neg) out.add(new long[]{row.tokAt(a.start), a.cents});
        return out;
    }

    /** The letter words before token tokIdx on the row (up to the previous number),
     *  or else the previous row's words; aboveOut[0] tells which was used. */
    static String labelAt(List<ReceiptText.Row> rows, int idx, int tokIdx, boolean[] aboveOut) {
        ReceiptText.Row row = rows.get(idx);
        List<String> words = new ArrayList<>();
        // tokIdx is clamped to the row length. Words are collected from right to left and kept in
        // reading order.
        for (int k = Math.min(tokIdx, row.toks.size()) - 1; k >= 0; k--) {
            String text = row.toks.get(k).text;
            String letters = lettersOf(text);
            if (letters.isEmpty()) {
                // A number-only token stops the scan once words have been collected. Numbers
                // directly before the value are skipped.
                if (hasDigit(text) && !words.isEmpty()) break;
            } else {
                words.add(0, letters);
            }
        }
        if (aboveOut != null) aboveOut[0] = false;
        // The previous row is used only when this row gave no words, and then as a whole.
        if (words.isEmpty() && idx > 0) {
            for (ReceiptText.Tok tk : rows.get(idx - 1).toks) {
                String letters = lettersOf(tk.text);
                if (letters.length() > 0) words.add(letters);
            }
            // Stays false when the row above has no letters either.
            if (aboveOut != null) aboveOut[0] = !words.isEmpty();
        }
        return String.join(" ", words);
    }

    /** Cents of the row's last amount whose same-row label matches a known global label, or -1. */
    static long globalHit(Set<String> labels, List<ReceiptText.Row> rows, int idx) {
        long hit = -1;
        if (labels == null || labels.isEmpty()) return hit;
        for (long[] at : amountToks(rows.get(idx))) {
            boolean[] above = new boolean[1];
            String label = labelAt(rows, idx, (int) at[0], above);
            // Labels taken from the row above never count as global hits.
            if (above[0]) continue;
            // The loop keeps overwriting, so the last matching amount on the row wins.
            for (String known : labels) if (labelMatch(label, known)) hit = at[1];
        }
        return hit;
    }

    /** A picked span normalised to the canonical printed form the extractor
     *  uses (so a picked "16-05-26" matches an auto "2026-05-16"). */
    static String normalizePick(String field, String s, String todayIso) {
        if (s == null) return null;
        s = s.replace('\u00a0', ' ').trim();
        if (s.isEmpty()) return null;
        if (field.equals("total") || field.equals("vat")) {
            ReceiptText.Amt lastDec = null;
            for (ReceiptText.Amt a : ReceiptText.amounts(s, true)) {
                if (a.pct || a.neg) continue;
                // Ends as the last decimal amount, or as the last amount when none has decimals.
                if (lastDec == null || a.dec || !lastDec.dec) lastDec = a;
            }
            // No plain amount was found, so the text is parsed as typed input. A negative result
            // gives null.
            if (lastDec == null) {
                String c = ReceiptText.normalizeAmountInput(s);
                return (c == null || c.startsWith("-")) ? null : c;
            }
            ReceiptText.Amt carrier = lastDec;     // prefer the last decimal amount
            for (ReceiptText.Amt a : ReceiptText.amounts(s, true))
                if (!a.pct && !a.neg && a.dec) carrier = a;
            return ReceiptText.fmt(carrier.cents);
        }
        if (field.equals("date")) {
            java.util.List<ReceiptText.DateHit> h = ReceiptText.findDates(s, todayIso, true);
            return h.isEmpty() ? ReceiptText.normalizeDateInput(s, todayIso) : h.get(0).iso;
        }
        if (field.equals("time")) {
            java.util.List<ReceiptText.TimeHit> h = ReceiptText.findTimes(s, true);
            return h.isEmpty() ? ReceiptText.normalizeTimeInput(s) : h.get(0).hhmm;
        }
        if (field.equals("currency")) {
            String fu = ReceiptTables.fold(s);
            // Symbols are checked before codes, so "€ 12 SEK" gives EUR.
            if (s.indexOf('\u20ac') >= 0) return "EUR"; if (s.indexOf('$') >= 0) return "USD"; if (s.indexOf('\u00a3') >= 0) return "GBP";
            for (String c : new String[]{"SEK","NOK","DKK","EUR","USD","GBP"})
                if (fu.matches(".*(?<![A-Z])" + c + "(?![A-Z]).*")) return c;
            if (fu.matches(".*(?<![A-Z])(KR|KRONOR)(?![A-Z]).*")) return "SEK";
            return null;
        }
        if (field.equals("store")) {
            String t = s.replace('\t', ' ').replaceAll("\\s+", " ").trim();
            // Leading non-alphanumerics are stripped. Trailing ones are stripped too, except a dot
            // or a closing parenthesis.
            t = t.replaceAll("^[^\\p{L}\\p{N}]+", "").replaceAll("[^\\p{L}\\p{N}.)]+$", "").trim();
            if (t.length() > 60) t = t.substring(0, 60).trim();
            int letters = 0; for (int i = 0; i < t.length(); i++) if (Character.isLetter(t.charAt(i))) letters++;
            // Fewer than two letters after trimming is not a name.
            return letters >= 2 ? t : null;
        }
        return s;
    }

    // --- item tokens ----------------------------------------------------------

    static java.util.List<PickLogic.Item> items(List<OcrLine> lines) {
        java.util.ArrayList<PickLogic.Item> out = new java.util.ArrayList<>();
        java.util.List<ReceiptText.Row> rows = ReceiptText.rows(lines);
        for (ReceiptText.Row r : rows) {
            int seg = 0;
            for (ReceiptText.Tok tk : r.toks) {
                PickLogic.Item it = new PickLogic.Item();
                // A wide gap before a token starts a new segment within the row.
                if (tk.wideGap) seg++;
                it.text = tk.text; it.l = tk.l; it.t = tk.t; it.r = tk.r; it.b = tk.b;
                it.q = tk.q; it.seg = seg; it.group = r.index;
                it.numeric = !ReceiptText.amounts(tk.fixed, true).isEmpty();
                out.add(it);
            }
        }
        return out;
    }

    // --- active field: derive + apply ----------------------------------------

    static ReceiptMemory.Rule derive(String field, List<OcrLine> lines, float l, float t, float r, float b, String todayIso) {
        java.util.List<ReceiptText.Row> rows = ReceiptText.rows(lines);
        if (rows.isEmpty()) return null;
        // The printed line holding the chosen span: the row with the most token centres inside it.
        float mg = (b - t) * 0.15f + 1f;
        int best = -1, bestCount = 0, fromTok = -1, toTok = -1;
        for (int i = 0; i < rows.size(); i++) {
            ReceiptText.Row rw = rows.get(i);
            int count = 0, ft = -1, lt = -1;
            for (int k = 0; k < rw.toks.size(); k++) {
                ReceiptText.Tok tk = rw.toks.get(k);
                float cx = (tk.l + tk.r) * 0.5f, cy = (tk.t + tk.b) * 0.5f;
                if (cx >= l - mg && cx <= r + mg && cy >= t - mg && cy <= b + mg) {
                    count++; if (ft < 0) ft = k; lt = k;
                }
            }
            // Strict comparison keeps the earlier row on ties. A row with no centre inside the box
            // is never picked, so best stays -1 when nothing falls inside.
            if (count > bestCount) { bestCount = count; best = i; fromTok = ft; toTok = lt; }
        }
        if (best < 0) return null;
        ReceiptText.Row target = rows.get(best);
        Receipt.Result anchors = Receipt.parse(lines, todayIso);
        ReceiptMemory.Rule rule = new ReceiptMemory.Rule();
        rule.field = field;
        rule.relY = relY(rows, best);
        rule.taxBlock = anchors.taxRows != null && best < anchors.taxRows.length && anchors.taxRows[best];

        if (field.equals("store")) {
            rule.lineIdx = best;
            // True only when the tax-id row is directly below the picked row.
            rule.aboveTaxId = (anchors.taxIdRow == best + 1);
            return rule;
        }
        boolean aboveOut[] = new boolean[1];
        if (field.equals("total") || field.equals("vat")) {
            java.util.List<long[]> amts = amountToks(target);
            int idx = -1;
            for (int i = 0; i < amts.size(); i++)
                if (amts.get(i)[0] >= fromTok && amts.get(i)[0] <= toTok) idx = i;
            if (idx < 0) return null;
            // Counted from the right: with 3 amounts and the middle one picked, fromRight is 1.
            rule.fromRight = amts.size() - 1 - idx;
            rule.label = labelAt(rows, best, (int) amts.get(idx)[0], aboveOut);
        } else if (field.equals("date") || field.equals("time")) {
            rule.label = labelAt(rows, best, fromTok, aboveOut);
            rule.fromRight = 0;
        } else {
            return null;
        }
        rule.above = aboveOut[0];
        // A rule without a label could not be re-located, so none is returned.
        return rule.label.length() == 0 ? null : rule;
    }

    /** The row's vertical position, 0 at the first row and 1 at the last. */
    static double relY(List<ReceiptText.Row> rows, int idx) {
        if (rows.size() < 2) return 0;
        float top = rows.get(0).y, bot = rows.get(rows.size() - 1).y;
        // Clamped to 0..1. With the top at 100, the bottom at 900 and the row at 300, this gives
        // 0.25. A flat receipt gives 0.
        return (bot > top) ? Math.max(0, Math.min(1, (double) (rows.get(idx).y - top) / (bot - top))) : 0;
    }

    private static long centsOf(String s) {
        try {
            // "12.34" gives 1234. Text that does not parse gives -1.
            return Math.round(Double.parseDouble(s) * 100.0);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** The rule's amount on the receipt as {row index, cents}: the matching label
     *  closest to the remembered position, or null. */
    private static long[] findAmount(ReceiptMemory.Rule rule, List<ReceiptText.Row> rows, Receipt.Result result) {
        long[] found = null;
        double bestDist = 1E9;
        for (int i = 0; i < rows.size(); i++) {
            List<long[]> amts = amountToks(rows.get(i));
            // Rows with fewer amounts than fromRight + 1 cannot hold the remembered slot.
            if (amts.size() <= rule.fromRight) continue;
            long[] at = amts.get(amts.size() - 1 - rule.fromRight);
            boolean[] above = new boolean[1];
            String label = labelAt(rows, i, (int) at[0], above);
            if (above[0] != rule.above || !labelMatch(label, rule.label)) continue;
            boolean inTax = result.taxRows != null && i < result.taxRows.length && result.taxRows[i];
            // Distance is the relative-height gap plus 1 when tax-block membership differs. A
            // block mismatch therefore costs as much as the full receipt height.
            double dist = Math.abs(relY(rows, i) - rule.relY) + (inTax == rule.taxBlock ? 0 : 1);
            // Strict comparison: on equal distance the earlier row wins.
            if (dist < bestDist) {
                found = new long[]{i, at[1]};
                bestDist = dist;
            }
        }
        return found;
    }

    /** Applies the active rules to a freshly parsed result. Returns the changed fields. */
    static Set<String> apply(List<ReceiptText.Row> rows, Receipt.Result result,
                          ReceiptMemory memory, String todayIso) {
        Set<String> changed = new LinkedHashSet<>();
        if (memory == null || memory.isEmpty() || rows.isEmpty()) return changed;

        // 1. Find the remembered entry by tax id, org number and the top lines.
        java.util.ArrayList<String> top = new java.util.ArrayList<>();
        // Only the first 12 rows take part in finding the remembered entry.
        for (int i = 0, n = Math.min(rows.size(), 12); i < n; i++) top.add(rows.get(i).original());
        ReceiptMemory.Entry tpl = memory.find(result.get("tax_id"), result.get("org_number"), top);
        if (tpl == null) return changed;

        // 2. Store name: the remembered name.
        if (!tpl.name.isEmpty() && (!result.get("store").equals(tpl.name) || !result.ok("store"))) {
            result.put("store", tpl.name, true); changed.add("store");
        }

        // 3. Date / time: match the remembered label, inherit the printed value.
        for (String field : new String[]{"date", "time"}) {
            ReceiptMemory.Rule r = tpl.rules.get(field);
            if (r == null || r.label.length() == 0) continue;
            String value = null;
            // The first row whose first date or time hit carries the remembered label wins.
            for (int i = 0; i < rows.size() && value == null; i++) {
                ReceiptText.Row row = rows.get(i);
                String formatted = null; int at = -1;
                if (field.equals("date")) {
                    java.util.List<ReceiptText.DateHit> got = ReceiptText.findDates(row.text, todayIso, true);
                    if (!got.isEmpty()) { formatted = got.get(0).iso; at = row.tokAt(got.get(0).start); }
                } else {
                    java.util.List<ReceiptText.TimeHit> got = ReceiptText.findTimes(row.text, true);
                    if (!got.isEmpty()) { formatted = got.get(0).hhmm; at = row.tokAt(got.get(0).start); }
                }
                if (formatted != null) {
                    boolean[] above = new boolean[1];
                    String txt = labelAt(rows, i, at, above);
                    // The label must sit on the same side, on the row or above, as when it was
                    // learned.
                    if (above[0] != r.above) continue;
                    if (labelMatch(txt, r.label)) value = formatted;
                }
            }
            // A value equal to the parsed one is still written when the parsed one was not
            // confirmed, so it becomes confirmed.
            if (value != null && !value.equals(result.get(field))) {
                result.put(field, value, true); changed.add(field);
            } else if (value != null && !result.ok(field)) {
                result.put(field, value, true); changed.add(field);
            }
        }

        // 4. Total / VAT: located on the new receipt by label + position, then
        //    cross-checked against the parsed values.
        ReceiptMemory.Rule rTotal = tpl.rules.get("total"), rVat = tpl.rules.get("vat");
        long[] totalHit = (rTotal != null && rTotal.label.length() > 0)
                ? findAmount(rTotal, rows, result) : null;
        long remembered = totalHit != null ? totalHit[1] : -1;
        // A zero total counts as not found. A zero VAT below stays valid.
        if (remembered <= 0) remembered = -1;
        long[] vatHit = (rVat != null && rVat.label.length() > 0)
                ? findAmount(rVat, rows, result) : null;
        long vat = vatHit != null ? vatHit[1] : -1;
        if (vat < 0) vat = -1;
        // Neither amount found, so the parsed total and VAT are left as they are.
        if (remembered < 0 && vat < 0) return changed;

        long cur = result.has("total") ? centsOf(result.get("total")) : -1;
        long curVat = result.has("vat") ? centsOf(result.get("vat")) : -1;
        // A missing remembered value falls back to the parsed one, so the VAT limit can still be
        // checked.
        long candTotal = remembered >= 0 ? remembered : cur;
        long candVat = vat >= 0 ? vat : curVat;
        boolean candVatTooLarge = candTotal > 0 && candVat >= 0
                && candVat > candTotal * 0.30 + 1;
        // A strong VAT check with both parsed values confirmed wins over any remembered amount
        // that differs. A VAT above the candidate total's 30% plus one cent is rejected outright:
        // a total of 10000 cents allows at most 3001 cents of VAT.
        boolean reject = ("strong".equals(result.vatCheck) && result.ok("total") && result.ok("vat")
                && ((remembered >= 0 && remembered != cur) || (vat >= 0 && vat != curVat)))
                || candVatTooLarge;
        // On rejection nothing is written except the uncertain marks. Store, date and time changes
        // made above stay in the returned set.
        if (reject) {
            if (remembered >= 0 && remembered != cur && result.has("total")) {
                result.fields.put("total", result.get("total")); result.conf.put("total", "uncertain");
            }
            if (vat >= 0 && vat != curVat && result.has("vat")) result.conf.put("vat", "uncertain");
            return changed;
        }
        if (remembered >= 0) {
            result.put("total", ReceiptText.fmt(remembered), true);
            changed.add("total");
        }
        if (vat >= 0) {
            result.put("vat", ReceiptText.fmt(vat), true);
            changed.add("vat");
        }
        return changed;
    }

    // ===== store-name layout ==================================================

    /** The layout key a receipt files under: the tax id's letter prefix and length,
     *  the width class of the longest line, and up to four heading words. */
    static String layoutKey(List<ReceiptText.Row> rows, String taxId) {
        StringBuilder sb = new StringBuilder();
        // Issuer = ID prefix (letters) + length.
        String o = taxId == null ? "" : taxId.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
        // At most two leading letters form the prefix. "B-12345678" gives "B9".
        int pfx = 0; while (pfx < o.length() && pfx < 2 && Character.isLetter(o.charAt(pfx))) pfx++;
        // A missing id files under "-".
        sb.append(o.isEmpty() ? "-" : o.substring(0, pfx) + o.length());
        // Width class = the longest printed line, in coarse steps.
        int mx = 0; StringBuilder body = new StringBuilder();
        // Each folded row is padded with spaces, so " " + word matches at a row start.
        for (ReceiptText.Row r : rows) { mx = Math.max(mx, r.display().length()); body.append(' ').append(r.folded()).append(' '); }
        // Rounded down to a multiple of 8: a longest line of 37 gives 32.
        sb.append("|w").append((mx / 8) * 8);
        String b = body.toString();
        // Heading words found in the folded text, at most four.
        final String[] wordsHl = {"FACTURA SIMPLIFICADA", "FACTURA", "TICKET", "IVA INCLUIDO", "GRACIAS", "MESA", "CAMARERO",
                                  "KVITTO", "KASSA", "KUNDKOPIA",
                                  "RECEIPT", "THANK YOU", "MERCI", "DANKE", "RECHNUNG", "SCONTRINO", "OBRIGADO"};
        int n = 0;
        for (String w : wordsHl) {
            // Words are taken in list order, not in print order. Only the left edge of a word is
            // checked.
            if (n >= 4) break;
            // FACTURA is skipped when FACTURA SIMPLIFICADA is present, so one heading is not
            // counted twice.
            if (b.contains(" " + w) && (!w.equals("FACTURA") || !b.contains("FACTURA SIMPLIFICADA"))) { sb.append('|').append(w); n++; }
        }
        return sb.toString();
    }

    // ===== store-name position ================================================

    private static boolean addressLike(ReceiptText.Row row) {
        String f = row.folded();
        // Needs a digit, plus a street word or a standalone run of four or five digits.
        return f.matches(".*\\d.*") && (ADDRESS.matcher(f).find() || f.matches(".*(?<!\\d)\\d{4,5}(?!\\d).*"));
    }

    /** Position features of row idx as a store-name line: index, relative height,
        height against the top rows, centring, and what it sits above. */
    static ReceiptMemory.NamePos namePos(List<ReceiptText.Row> rows, int idx, boolean aboveTaxId) {
        ReceiptMemory.NamePos pos = new ReceiptMemory.NamePos();
        ReceiptText.Row row = rows.get(idx);
        pos.idx = idx;
        pos.relY = relY(rows, idx);
        // Heights are compared only against the first 10 rows.
        int head = Math.min(10, rows.size());
        float maxH = 0;
        for (int i = 0; i < head; i++) maxH = Math.max(maxH, rows.get(i).h);
        // Capped at 1, since the row itself may lie below the first 10 rows and be taller.
        pos.hRatio = maxH > 0 ? Math.min(1.0, (double) row.h / maxH) : 0.0;
        int taller = 0;
        // Only rows more than 8% taller count. A rank of 0 means no clearly taller head row.
        for (int i = 0; i < head; i++) if (i != idx && rows.get(i).h > row.h * 1.08f) taller++;
        pos.hRank = taller;
        float minL = Float.MAX_VALUE, maxR = -Float.MAX_VALUE;
        for (ReceiptText.Row r : rows) {
            for (ReceiptText.Tok tk : r.toks) { minL = Math.min(minL, tk.l); maxR = Math.max(maxR, tk.r); }
        }
        if (!row.toks.isEmpty() && maxR > minL) {
            float mid = (row.toks.get(0).l + row.toks.get(row.toks.size() - 1).r) * 0.5f;
            // Centred when the row's midpoint lies within 10% of the full text width from its
            // centre. A width of 500 allows 50.
            pos.centred = Math.abs(mid - (minL + maxR) * 0.5f) <= (maxR - minL) * 0.1f;
        }
        pos.aboveTaxId = aboveTaxId;
        pos.aboveAddress = idx + 1 < rows.size() && addressLike(rows.get(idx + 1));
        return pos;
    }

    /** 0..1 position similarity: line index, height ratio, height rank, centring,
        and what the line sits above. */
    static double similarity(ReceiptMemory.NamePos a, ReceiptMemory.NamePos b) {
        int dAbs = Math.abs(a.idx - b.idx);       // line-index distance
        double s = 0;
        // The weights add up to 1.0. The tax-id and address terms score only when both lines sit
        // above one.
        s += (dAbs == 0 ? 0.30 : dAbs == 1 ? 0.15 : 0.0);
        double dh = Math.abs(a.hRatio - b.hRatio);
        s += (dh < 0.15 ? 0.25 : dh < 0.30 ? 0.10 : 0.0);
        s += (a.hRank == b.hRank ? 0.15 : 0.0);
        s += (a.centred == b.centred ? 0.10 : 0.0);
        s += (a.aboveTaxId && b.aboveTaxId ? 0.10 : 0.0);
        s += (a.aboveAddress && b.aboveAddress ? 0.10 : 0.0);
        return s;                                   // ≤ 1
    }

    static double prior(List<ReceiptText.Row> rows, int idx, boolean aboveTaxId,
                        ReceiptMemory memory, ReceiptMemory.NamePos namePick,
                        ReceiptMemory.NamePos secondPick) {
        if (memory == null) return 0;
        ReceiptMemory.NamePos cand = namePos(rows, idx, aboveTaxId);
        double prior = 0;
        // (a) this store's own picks — the average of the three most similar.
        int n = memory.namePicks.size();
        if (n > 0) {
            double[] sims = new double[n];
            for (int i = 0; i < n; i++) sims[i] = similarity(cand, memory.namePicks.get(i));
            // Sorted ascending, so the best k are taken from the end.
            java.util.Arrays.sort(sims);
            int k = Math.min(3, n); double top = 0;
            for (int i = 0; i < k; i++) top += sims[n - 1 - i];
            top /= k;
            // With fewer than three picks the average is damped. This part scores at most 4.0.
            double confidence = (n >= 3) ? 1.0 : (n == 2 ? 0.85 : 0.7);
            prior += 4.0 * top * confidence;
        }
        // (b) the better of the given picks, counted only above a similarity of 0.4.
        double precedent = 0;
        if (namePick != null) {
            double s = similarity(cand, namePick);
            // Similarity of 0.4 or less adds nothing and 1.0 adds 5. For example, 0.7 adds 2.5.
            precedent = Math.max(0.0, s - 0.4) * 5.0 / 0.6;
        }
        if (secondPick != null) {
            precedent = Math.max(precedent, Math.max(0.0, similarity(cand, secondPick) - 0.4) * 5.0 / 0.6);
        }
        return prior + precedent;
    }

    /** The position features of the store name picked in the given box, or null. */
    static ReceiptMemory.NamePos deriveName(List<OcrLine> lines, float l, float t, float r, float b, String todayIso) {
        ReceiptMemory.Rule rule = derive("store", lines, l, t, r, b, todayIso);
        if (rule == null || rule.lineIdx < 0) return null;
        java.util.List<ReceiptText.Row> rows = ReceiptText.rows(lines);
        // The rule's line index must still fall within the rows.
        if (rule.lineIdx >= rows.size()) return null;
        return namePos(rows, rule.lineIdx, rule.aboveTaxId);
    }

    /** A scanned document's layout key. */
    static String layoutKeyOf(List<OcrLine> lines, String todayIso) {
        Receipt.Result res = Receipt.parse(lines, todayIso);
        // The parsed tax id fills layoutKey's taxId parameter.
        return layoutKey(ReceiptText.rows(lines), res.get("tax_id"));
    }

    // --- tiny pure helpers ----------------------------------------------------

    static String describe(ReceiptMemory.Rule r, String title) {
        if (r.field.equals("store")) {
            return title + ": line " + (r.lineIdx + 1) + " from the top"
                    + (r.aboveTaxId ? ", above the tax id" : "");
        }
        // fromRight 0 adds no suffix, 1 reads "second", and 2 reads "number 3".
        String pos = r.fromRight == 0 ? "" : r.fromRight == 1
                ? " (the second from the right)" : " (number " + (r.fromRight + 1) + " from the right)";
        if (r.field.equals("date") || r.field.equals("time")) {
            return title + ": the " + r.field + " " + (r.above ? "under" : "after")
                    + " \"" + r.label + "\"";
        }
        return title + ": the amount " + (r.above ? "under" : "after")
                + " \"" + r.label + "\"" + pos;
    }

    /** Stores the rule, or removes the field's rule when it is null. */
    static void putRule(java.util.Map<String, ReceiptMemory.Rule> map, String field, ReceiptMemory.Rule rule) {
        if (rule == null) map.remove(field); else map.put(field, rule);
    }
}
