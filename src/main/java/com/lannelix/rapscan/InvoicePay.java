package com.lannelix.rapscan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the payment data of an invoice and knows whether to trust it.
 *
 * This file reads Bankgiro, Plusgiro, OCR reference, the machine-readable
 * payment line, IBAN, BIC, the international payment reference (RF), Swish
 * numbers, Swiss QR-bills and EPC payment QR-codes, and checks the check digits
 * before anything is shown. A number whose check digit fails because of one
 * misread character is corrected where only one correction fits.
 */
final class InvoicePay {

    private InvoicePay() {}

    private static final String BAD_DIGIT = "check digit does not match: probably a misread digit";

    /** Digits and the letters that are misread as digits. */
    private static final String LOOK = "0123456789OoIl|SBZG";

    /** Countries whose IBAN is read as all digits after the country code. */
    private static final String NUMERIC_BBAN =
            " SE NO DK FI DE AT BE ES PL PT CZ SK SI HR HU LT EE ";

    private static final String[][] BANKGIRO     = Invoice.compile(InvoiceTables.BANKGIRO);
    private static final String[][] PLUSGIRO     = Invoice.compile(InvoiceTables.PLUSGIRO);
    private static final String[][] IBAN         = Invoice.compile(InvoiceTables.IBAN);
    private static final String[][] BIC          = Invoice.compile(InvoiceTables.BIC);
    private static final String[][] SWISH        = Invoice.compile(InvoiceTables.SWISH);
    /**
     * Labels after which either an OCR reference or a plain reference can stand.
     */
    private static final String[][] REF_EITHER   = ReceiptTables.compile(new String[] {
            "PAYMENT REFERENCE", "PAYMENT REF", "BETALNINGSREFERENS", "BETALNINGS REFERENS",
            "KID", "KID NUMMER", "KIDNR", "KID NR", "KID NUMBER", "KIDNUMMER", "KIDNUMBER"});
    private static final String[][] OTHER_ACCOUNT = Invoice.compile(InvoiceTables.OTHER_ACCOUNT);

    /** OCR labels, minus the ones that are really plain payment references. */
    private static final String[][] OCR_SE;
    private static final String[][] REF_PLAIN;
    static {
        // Labels starting with OCR or a REFERENS/REF NR form go to OCR_SE. PAYMENT REF, BETALNINGS
        // and KID labels are dropped, since REF_EITHER reads them. The rest become plain reference
        // labels.
        List<String> ocr = new ArrayList<String>();
        List<String> ref = new ArrayList<String>();
        for (String p : InvoiceTables.OCR) {
            if (p.startsWith("OCR") || p.startsWith("REFERENSNUMMER") || p.startsWith("REFERENSNR")
                    || p.startsWith("REFERENS NR") || p.startsWith("REF NR") || p.startsWith("REFNR")
                    || p.startsWith("REF NUMMER")) ocr.add(p);
            else if (!p.startsWith("PAYMENT REF") && !p.startsWith("BETALNINGS")
                    && !p.startsWith("KID")) ref.add(p);
        }
        OCR_SE    = ReceiptTables.compile(ocr.toArray(new String[0]));
        REF_PLAIN = ReceiptTables.compile(ref.toArray(new String[0]));
    }

    private static final PayCheck.Check CHK_BG  = new PayCheck.Check() {
        @Override
        public boolean ok(String s) { return PayCheck.bankgiro(s); }
    };
    private static final PayCheck.Check CHK_PG  = new PayCheck.Check() {
        @Override
        public boolean ok(String s) { return PayCheck.plusgiro(s); }
    };
    private static final PayCheck.Check CHK_OCR = new PayCheck.Check() {
        @Override
        public boolean ok(String s) { return PayCheck.ocr(s); }
    };

    /**
     * 123, then groups of 3, 2 and 2 digits, each optionally after a space or dash: 10 digits in
     * all. The lookarounds stop a match inside a longer digit run.
     */
    private static final Pattern SWISH_NO =
            Pattern.compile("(?<!\\d)(123)[ \\-]?(\\d{3})[ \\-]?(\\d{2})[ \\-]?(\\d{2})(?!\\d)");
    /**
     * Country letters and two check characters, look-alikes allowed, then two to nine groups of
     * two to four characters, where "|" also counts.
     */
    private static final Pattern IBAN_RUN    = Pattern.compile(
            "(?<![A-Za-z0-9])([A-Za-z]{2}[0-9OoIlSBZG]{2})((?: ?[A-Za-z0-9|]{2,4}){2,9})");
    /**
     * RF and two check characters, then one to seven groups of two to five characters.
     */
    private static final Pattern RF_RUN      = Pattern.compile(
            "(?<![A-Za-z0-9])([Rr][Ff][0-9OoIl]{2})((?: ?[A-Za-z0-9]{2,5}){1,7})");

    // ========================================================================
    //  the machine-readable payment line
    // ========================================================================

    static void readCodes(Invoice.Doc doc) {
        for (String code : doc.codes) {
            // The first EPC and the first Swiss code win. A code read as EPC is not tried as
            // Swiss.
            if (doc.epc == null) {
                PayCheck.Epc e = PayCheck.parseEpc(code);
                if (e != null) { doc.epc = e; continue; }
            }
            if (doc.swiss == null) {
                PayCheck.Swiss w = PayCheck.parseSwiss(code);
                if (w != null) doc.swiss = w;
            }
        }

        // a payment line has two or more "#" or a ">" in it; a usable line wins
        // over one whose check digits fail
        PayCheck.Line line = null;
        Invoice.PRow lineRow = null;
        for (Invoice.PRow pr : doc.rows) {
            String line0 = pr.r.text.replace('\t', ' ');
            // The number of "#" is the length lost by removing them.
            int hash = line0.length() - line0.replace("#", "").length();
            if (hash < 2 && line0.indexOf('>') < 0) continue;
            PayCheck.Line l = PayCheck.parsePaymentLine(line0);
            // gi is used as an index into doc.rows. The next row is only joined when it is on the
            // same page.
            if (l == null && pr.gi + 1 < doc.rows.size()
                    && doc.rows.get(pr.gi + 1).page == pr.page) {
                l = PayCheck.parsePaymentLine(line0 + " "
                        + doc.rows.get(pr.gi + 1).r.text.replace('\t', ' ')); // the line wrapped
            }
            if (l == null) continue;
            // The first line read is kept unless a later one is usable and it is not.
            if (line == null || (l.usable() && !line.usable())) { line = l; lineRow = pr; }
        }
        doc.line = line;
        doc.lineRow = lineRow;
    }

    // ========================================================================
    //  digit runs, including the misreads
    // ========================================================================

    /** A number with separators, or a misread number. Returns null otherwise. */
    private static String digitish(String w) {
        // punctuation after a number is not part of it
        w = w.replaceAll("[.,;:]+$", "");
        // Trailing . , ; : are dropped first, and if nothing is left the result is null.
        if (w.length() == 0) return null;
        int digits = 0;
        for (int i = 0; i < w.length(); i++) {
            char c = w.charAt(i);
            if (c >= '0' && c <= '9') { digits++; continue; }
            if (c == '-' || c == '–') continue;
            if (LOOK.indexOf(c) >= 0) continue;
            return null;
        }
        // A word needs at least one real digit, so "OIl" is rejected. With a single digit, nothing
        // but digits and dashes may stand beside it, so "S1" is a word but "1-" is a number.
        if (digits < 1) return null;
        // a single digit among look-alike letters is a word, not a number
        if (digits < 2 && w.length() > 1 && w.replaceAll("[0-9\\-–]", "").length() > 0)
            return null;
        String fixed = PayCheck.lettersToDigits(w).replace("-", "").replace("–", "");
        return fixed.length() == 0 ? null : fixed;
    }

    /**
     * The digit run that follows a label.
     *
     * Words are gathered until the run breaks, so a number printed in groups is
     * read as one.
     *
     * mode 0 = Bankgiro (7-8 digits), 1 = Plusgiro (2-8 digits), 2 = OCR (2-25 digits)
     */
    static String digitRun(String text, int mode) {
        String[] words = text.trim().split("[ \\t]+");
        StringBuilder out = new StringBuilder();
        boolean started = false;
        // Only words before the first digit count as strays, and a third one ends the run: "nr ref
        // 5050" reads 5050, but "bg nr ref 5050" reads nothing.
        int strays = 0;
        for (String raw : words) {
            String w = raw.replaceAll("^[:#=]+", "");
            if (w.length() == 0) continue;
            String run = digitish(w);
            // In Plusgiro mode a word holding a dash closes the run once three digits are in: "12
            // 34 56-7 99" reads 1234567.
            if (run != null) {
                // Once a Bankgiro run holds 7 digits, the next number word is left out: "123 4567
                // 890" reads 1234567, while "123" alone keeps gathering.
                if (started && mode == 0 && out.length() >= 7) break;
                out.append(run);
                started = true;
                // a Plusgiro number ends with the word that holds its dash
                if (mode == 1 && (w.contains("-") || w.contains("–"))
                        && out.length() >= 3 && (!w.matches("^[-–].*") || out.length() > 2)) break;
            } else if (w.matches("[-–]+") && started) {
                // past the first digit a lone dash is skipped
            } else if (!started && ++strays <= 2) {
                // up to two stray words may stand in front of the value
            } else {
                // any other word ends the run
                break;
            }
        }
        // The result may be empty or a single digit. Callers only take runs of two or more.
        return out.toString();
    }

    private static final class Candidate {
        String value = ""; boolean ok; boolean corrected; String note = "";
        int row; PayCheck.Fixed fixed;
    }

    /**
     * Length is checked first. Out of range, the value stays as read, with ok false and a length
     * note.
     */
    private static Candidate eval(String run, int mode, int row) {
        Candidate c = new Candidate();
        c.row = row;
        c.value = run;
        PayCheck.Check chk = mode == 0 ? CHK_BG : mode == 1 ? CHK_PG : CHK_OCR;

        if (mode == 0 ? (run.length() == 7 || run.length() == 8)
                : mode == 1 ? (run.length() >= 2 && run.length() <= 8)
                            : (run.length() >= 2 && run.length() <= 25)) {
            if (chk.ok(run)) {
                c.ok = true;
                // The length digit only adds a note; ok does not depend on it.
                if (mode == 2 && PayCheck.ocrLengthDigit(run))
                    c.note = "check digit and length digit fit";
                return c;
            }
            // a misread digit breaks the check digit - try to bring it back
            PayCheck.Fixed f = PayCheck.fixDigits(run, chk);
            // A value comes back only when a single correction fits. With more than one candidate
            // the note says so.
            if (f.value != null) {
                c.value = f.value;
                c.ok = true;
                c.corrected = true;
                c.note = "corrected a misread digit by the check digit (printed: " + run + ")";
                return c;
            }
            c.note = f.candidates > 1
                    ? "check digit does not match and more than one digit could be the wrong one"
                    : BAD_DIGIT;
            return c;
        }
        c.note = mode == 0 ? "a Bankgiro number has 7 or 8 digits"
                : mode == 1 ? "a Plusgiro number has 2 to 8 digits"
                            : "an OCR reference has 2 to 25 digits";
        return c;
    }

    /** What to display: a number of the right length gets its group format, others show as read. */
    private static String shown(String raw, int mode, Candidate c) {
        // Bankgiro and Plusgiro numbers of a valid length get their group format even when the
        // check failed. OCR is always shown as read.
        if (!c.ok && !(mode == 0 && (raw.length() == 7 || raw.length() == 8))
                && !(mode == 1 && raw.length() >= 2 && raw.length() <= 8)) return raw;
        if (mode == 0) return PayCheck.formatBankgiro(raw);
        if (mode == 1) return PayCheck.formatPlusgiro(raw);
        return raw;
    }

    private static Candidate bestOf(List<Candidate> cs) {
        Candidate best = null;
        for (Candidate c : cs) {
            // The ranking is verified as printed 2, corrected 1, failed 0. The strict comparison
            // keeps the earliest candidate on a tie, so document order decides between equals. An
            // empty list gives null.
            int cn = c.ok ? (c.corrected ? 1 : 2) : 0;
            int bn = best == null ? -1 : (best.ok ? (best.corrected ? 1 : 2) : 0);
            if (best == null || cn > bn) best = c;
        }
        return best;
    }

    private static boolean distinctValues(List<Candidate> cs, Candidate best) {
        // Only verified values can conflict, and only when the best is verified. Failed reads
        // never contradict a good number, and repeats of the same value are fine.
        for (Candidate c : cs)
            if (c.ok && best.ok && !c.value.equals(best.value)) return true;
        return false;
    }

    // ========================================================================
    //  the number itself
    // ========================================================================

    private static void collect(Invoice.Doc doc, String[][] labels, int mode,
                                 List<Candidate> out) {
        for (Invoice.PRow pr : doc.rows) {
            for (Invoice.Hit h : Invoice.hits(pr.r, labels)) {
                for (Invoice.Region reg : Invoice.regionsFor(doc, pr, h.s, h.e)) {
                    String run = digitRun(reg.text, mode);
                    // For each label hit, only the first region giving two or more digits is
                    // evaluated.
                    if (run.length() >= 2) { out.add(eval(run, mode, pr.gi)); break; }
                }
            }
        }
    }

    private static void settle(Invoice.Doc doc, String key, int mode, List<Candidate> cs) {
        Candidate best = bestOf(cs);
        if (best == null) return;
        boolean conflict = distinctValues(cs, best);
        String note = best.note;
        boolean ok = best.ok;
        if (conflict) {
            note = "more than one different " + key + " number is printed on the invoice";
            ok = false;
        }
        // On a conflict the best value is still shown, but marked not ok. A correction is recorded
        // either way.
        doc.res.putPay(key, shown(best.value, mode, best), ok, note);
        if (best.corrected) doc.res.corrected.add(key);
    }

    // ========================================================================
    //  what is actually being paid to
    // ========================================================================

    static void read(Invoice.Doc doc) {
        Invoice.Result res = doc.res;

        List<Candidate> bgC = new ArrayList<Candidate>();
        List<Candidate> pgC = new ArrayList<Candidate>();
        List<Candidate> ocC = new ArrayList<Candidate>();
        collect(doc, BANKGIRO,     0, bgC);
        collect(doc, PLUSGIRO,     1, pgC);
        collect(doc, OCR_SE,       2, ocC);

        // a number after a payment reference label is taken as an OCR reference;
        // anything else after it is kept as a plain reference
        List<String> refText = new ArrayList<String>();
        for (Invoice.PRow pr : doc.rows) {
            for (Invoice.Hit h : Invoice.hits(pr.r, REF_EITHER)) {
                for (Invoice.Region reg : Invoice.regionsFor(doc, pr, h.s, h.e)) {
                    String run = digitRun(reg.text, 2);
                    // The whole region must be digits, look-alike letters, spaces or dashes,
                    // giving at least four digits. Otherwise the first word holding a digit is
                    // kept as a plain reference.
                    if (run.length() >= 4 && reg.text.replaceAll(
                            "[0-9OoIl|SBZG \\-]", "").length() == 0) {
                        Candidate c = eval(run, 2, pr.gi);
                        // A failing run still joins the OCR candidates when a Bankgiro or Plusgiro
                        // number was found, and is then reported as a failing OCR reference.
                        if (c.ok || bgC.size() + pgC.size() > 0) { ocC.add(c); break; }
                        // fails the OCR check and no Bankgiro or Plusgiro number was
                        // found: keep it as a plain reference
                        refText.add(run);
                        break;
                    }
                    String w = firstWord(reg.text);
                    if (w != null) { refText.add(w); break; }
                }
            }
        }

        PayCheck.Line line = doc.line;
        if (line != null) {
            res.putPay("payment_line", line.raw, line.usable(),
                    line.usable() ? "" : "the line was read but a check digit does not match");
            if (line.usable()) res.sources.add("payment_line");
            // Candidates from the payment line carry row -1.
            Candidate fl = line.ocr.length() > 0 ? eval(line.ocr, 2, -1) : null;
            Candidate fb = line.bankgiro.length() > 0 ? eval(line.bankgiro, 0, -1) : null;
            // A verified OCR from the payment line replaces every label-read candidate, after any
            // different verified one is noted. A failing one is only used when no label gave a
            // candidate.
            if (fl != null && fl.ok) {
                noteDifferent(res, "ocr", fl.value, ocC);
                ocC.clear(); ocC.add(fl);
                // eval may have corrected it. This note replaces eval's when the line's own check
                // failed.
                if (!line.ocrOk) fl.note = "corrected a misread digit in the payment line";
            } else if (fl != null && ocC.isEmpty()) ocC.add(fl);
            // Same rule for Bankgiro. The payment line carries no Plusgiro number.
            if (fb != null && fb.ok) {
                noteDifferent(res, "bankgiro", fb.value, bgC);
                bgC.clear(); bgC.add(fb);
            } else if (fb != null && bgC.isEmpty()) bgC.add(fb);
            if (line.amount.length() > 0)
                res.putPay("amount", line.amount, line.amountOk,
                        line.amountOk ? "" : "the check digit of the amount does not match");
        }

        settle(doc, "bankgiro", 0, bgC);
        settle(doc, "plusgiro", 1, pgC);
        settle(doc, "ocr", 2, ocC);

        // Swish numbers start with 123 and have 10 digits. There is no check digit
        // to verify, so only the format is checked: three groups behind the 123.
        for (Invoice.PRow pr : doc.rows) {
            for (Invoice.Hit h : Invoice.hits(pr.r, SWISH)) {
                for (Invoice.Region reg : Invoice.regionsFor(doc, pr, h.s, h.e)) {
                    Matcher m = SWISH_NO.matcher(reg.text);
                    // Only the first Swish number in the document is kept: "123-456 78 90" is
                    // shown as "123 456 78 90".
                    if (m.find() && !res.payment.containsKey("swish")) {
                        res.putPay("swish", m.group(1) + " " + m.group(2) + " "
                                + m.group(3) + " " + m.group(4), true,
                                "format checked only (there is no check digit)");
                        break;
                    }
                }
            }
        }

        readIban(doc);
        readBic(doc);
        readRf(doc);

        // a payment reference where no Swedish reference was found: keep it, but do
        // not pretend it is verified
        for (Invoice.PRow pr : doc.rows) {
            for (Invoice.Hit h : Invoice.hits(pr.r, REF_PLAIN)) {
                for (Invoice.Region reg : Invoice.regionsFor(doc, pr, h.s, h.e)) {
                    String w = refWord(reg.text);
                    if (w != null) { refText.add(w); break; }
                }
            }
        }
        // Only the first collected reference is used, and those after a payment-reference label
        // come before the plain ones. An "ocr" entry, verified or not, blocks this, as does an
        // existing reference.
        if (refText.size() > 0 && !res.payment.containsKey("ocr")
                && !res.payment.containsKey("reference"))
            res.putPay("reference", refText.get(0), false,
                    "a payment reference as printed; no check digit is verified for this kind of reference");

        // a QR-bill or an EPC code overwrites what was read from the text
        applyCodes(doc);
    }

    private static void noteDifferent(Invoice.Result res, String key, String val,
                                       List<Candidate> seen) {
        for (Candidate c : seen)
            if (c.ok && !c.value.equals(val))
                res.notes.put(key + "_header", "the invoice header says " + c.value
                        + ", the payment line says " + val);
    }

    private static String firstWord(String text) {
        text = text.replace('\t', ' ').trim();
        if (text.length() == 0) return null;
        String w = text.split(" ")[0].replaceAll("^[:#]+", "");
        w = w.replaceAll("[.,;:]+$", "");
        if (w.length() >= 4 && w.matches("[A-Za-z0-9\\-/.]+") && w.matches(".*\\d.*")) return w;
        return null;
    }

    /**
     * Everything to the right of a payment-reference label.
     *
     * Text made only of digits, look-alike letters, spaces and dashes is read as a
     * digit run; anything else gives its first word, if that holds a digit.
     */
    private static String refWord(String raw) {
        String w = raw.replace('\t', ' ').trim().replaceAll("^[:#]+", "").trim();
        if (w.length() == 0) return null;
        String run = digitRun(w, 2);
        if (run.length() >= 4 && w.replaceAll("[0-9OoIl|SBZG \\-]", "").length() == 0)
            return run;
        return firstWord(w);
    }

    // ------------------------------------------------------------------------
    //  IBAN
    // ------------------------------------------------------------------------

    /**
     * IBANs anywhere on the invoice.
     *
     * A run without an IBAN label on its row or the row above is only taken when
     * it passes its check digits, directly or after one corrected character.
     */
    private static void readIban(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        Set<Integer> nearLabel = new HashSet<Integer>();
        for (Invoice.PRow pr : doc.rows)
            if (!Invoice.hits(pr.r, IBAN).isEmpty()) nearLabel.add(pr.gi);

        List<Candidate> cs = new ArrayList<Candidate>();
        for (Invoice.PRow pr : doc.rows) {
            String line = pr.r.text.replace('\t', ' ');
            Matcher m = IBAN_RUN.matcher(line);
            while (m.find()) {
                String head = m.group(1).toUpperCase(Locale.ROOT);
                String cc = head.substring(0, 2);
                int len = PayCheck.ibanLength(cc);
                // Labelled means an IBAN label on this row or the row above.
                boolean labelled = nearLabel.contains(pr.gi) || nearLabel.contains(pr.gi - 1);
                // A country code with no known IBAN length (0) is skipped.
                if (len == 0) continue;
                String rest = PayCheck.normAlnum(head + m.group(2));
                // Characters beyond the country's length are cut off. A short run is only kept
                // when labelled, and it is never corrected.
                if (rest.length() < len) {
                    if (!labelled) continue;      // too short and nobody asked for it
                } else rest = rest.substring(0, len);

                String iban = rest;
                // where the IBAN is all digits after the country code, look-alike
                // letters are read as digits
                if (NUMERIC_BBAN.contains(" " + cc + " "))
                    iban = cc + PayCheck.lettersToDigits(rest.substring(2));

                Candidate c = new Candidate();
                c.row = pr.gi;
                if (PayCheck.iban(iban)) { c.ok = true; c.value = iban; cs.add(c); continue; }
                // Correction is only tried on a run of the full length.
                if (rest.length() == len) {
                    PayCheck.Fixed f = PayCheck.fixAlnum(iban, new PayCheck.Check() {
                        @Override
                        public boolean ok(String s) { return PayCheck.iban(s); }});
                    if (f.value != null) {
                        c.ok = true; c.corrected = true; c.value = f.value;
                        c.note = "corrected a misread character by the check digits"
                               + " (printed: " + PayCheck.groups4(iban) + ")";
                        cs.add(c); continue;
                    }
                }
                // a run that fails its check is only kept next to a label
                if (!labelled) continue;
                // A full-length failure shows the mapped value; a short one shows the run as
                // normalised.
                c.value = rest.length() == len ? iban : rest;
                c.note = rest.length() == len
                        ? "check digits do not match: probably a misread character"
                        : "too short for an IBAN of this country";
                cs.add(c);
            }
        }

        Candidate best = bestOf(cs);
        if (best == null) return;
        boolean conflict = distinctValues(cs, best);
        String val = best.value;
        boolean ok = best.ok;
        String note = best.note;
        // Unlike settle, a conflict does not clear ok. It only extends the note, and the earliest
        // best-ranked IBAN is shown.
        if (conflict) {
            note = note.length() > 0 ? note + "; " : "";
            note += "more than one IBAN is printed: the first is shown";
        }
        res.putPay("iban", val, ok, note);
        if (best.corrected) res.corrected.add("iban");
    }

    private static void readBic(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        // only words after a BIC label are read
        for (Invoice.PRow pr : doc.rows) {
            for (Invoice.Hit h : Invoice.hits(pr.r, BIC)) {
                for (Invoice.Region reg : Invoice.regionsFor(doc, pr, h.s, h.e)) {
                    for (String raw : reg.text.split("[ \\t]+")) {
                        String w = PayCheck.normAlnum(raw);
                        // Only words of 8 or 11 characters are considered, and the first valid BIC
                        // returns at once. A failing word that starts with four letters is stored
                        // unverified only if no BIC is stored yet, so a later valid one still
                        // replaces it.
                        if (w.length() != 8 && w.length() != 11) continue;
                        if (PayCheck.bic(w)) { res.putPay("bic", w, true, ""); return; }
                        if (!res.payment.containsKey("bic") && w.matches("[A-Z]{4}.*"))
                            res.putPay("bic", w, false,
                                    "does not look like a BIC (4 letters, 2 letters of the country, 2 characters, optional 3)");
                    }
                }
            }
        }
    }

    /**
     * International payment reference, ISO 11649: RF, two check digits, up to 21
     * characters.
     */
    private static void readRf(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        for (Invoice.PRow pr : doc.rows) {
            String line0 = pr.r.text.replace('\t', ' ');
            Matcher m = RF_RUN.matcher(line0);
            while (m.find()) {
                String head = "RF" + PayCheck.lettersToDigits(m.group(1).substring(2));
                String[] parts = m.group(2).trim().split(" ");
                // try all groups first, then drop groups from the end
                for (int used = parts.length; used >= 1; used--) {
                    StringBuilder b = new StringBuilder(head);
                    for (int i = 0; i < used; i++) b.append(parts[i]);
                    String v = PayCheck.normAlnum(b.toString());
                    // 25 is RF, two check digits and 21 characters.
                    if (v.length() > 25) continue;
                    if (PayCheck.rf(v)) {
                        res.putPay("creditor_reference", PayCheck.formatRf(v), true, "");
                        return;
                    }
                }
                // no correction is tried below 9 characters
                StringBuilder b = new StringBuilder(head);
                for (String p : parts) b.append(p);
                String v = PayCheck.normAlnum(b.toString());
                // The correction uses every group. Below 9 or above 25 characters nothing is
                // stored for this match.
                if (v.length() < 9 || v.length() > 25) continue;
                PayCheck.Fixed f = PayCheck.fixAlnum(v, new PayCheck.Check() {
                    @Override
                    public boolean ok(String s) { return PayCheck.rf(s); }});
                if (f.value != null) {
                    res.putPay("creditor_reference", PayCheck.formatRf(f.value), true,
                            "corrected a misread character by the check digits");
                    res.corrected.add("creditor_reference");
                    return;
                }
                // A failing read is stored only when no creditor reference is stored yet. A later
                // verified one still replaces it, and the first verified one ends the search.
                if (!res.payment.containsKey("creditor_reference"))
                    res.putPay("creditor_reference", PayCheck.formatRf(v), false,
                            "check digits do not match: probably a misread character");
            }
        }
    }

    // ------------------------------------------------------------------------
    //  the machine-readable codes
    // ------------------------------------------------------------------------

    private static void applyCodes(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        PayCheck.Epc epc = doc.epc;
        if (epc != null) {
            res.sources.add("epc");
            res.putPay("qr", "epc", true, "");
            if (epc.ibanOk) {
                String old = res.payment.get("iban");
                String val = epc.iban;
                // The printed IBAN is normalised before comparing. A different one is noted, then
                // replaced by the QR value.
                if (old != null && !PayCheck.normAlnum(old).equals(epc.iban))
                    res.notes.put("iban_header", "the invoice text says " + old
                            + ", the payment QR code says " + val);
                res.putPay("iban", val, true, "from the payment QR code");
            } else res.putPay("iban", epc.iban, false,
                    "the IBAN in the payment QR code does not pass its check");
            if (epc.bicOk) res.putPay("bic", epc.bic, true, "from the payment QR code");
            if (epc.reference.length() > 0) {
                // A reference that fails the RF check is stored as a plain reference marked
                // verified. The free text is only used when there is no reference field and
                // nothing is stored under "reference".
                if (epc.referenceOk)
                    res.putPay("creditor_reference", PayCheck.formatRf(epc.reference), true,
                            "from the payment QR code");
                else res.putPay("reference", epc.reference, true,
                        "from the payment QR code");
            } else if (epc.text.length() > 0 && !res.payment.containsKey("reference"))
                res.putPay("reference", epc.text, true, "from the payment QR code");
            if (epc.amount.length() > 0) res.putPay("amount", epc.amount, true,
                    "from the payment QR code");
        }
        // Applied after EPC, so on shared keys the QR-bill wins and "qr" ends as "swiss".
        PayCheck.Swiss sw = doc.swiss;
        if (sw != null) {
            res.sources.add("swiss");
            res.putPay("qr", "swiss", true, "");
            if (sw.ibanOk) res.putPay("iban", sw.iban, true, "from the QR-bill");
            else if (sw.iban.length() > 0)
                res.putPay("iban", sw.iban, false, "the IBAN in the QR-bill does not pass its check");
            // Only SCOR and QRR references are stored. Any other type leaves the reference read
            // from the text.
            if (sw.refType.equals("SCOR") && sw.reference.length() > 0)
                res.putPay("creditor_reference", PayCheck.formatRf(sw.reference),
                        sw.referenceOk, sw.referenceOk ? "from the QR-bill"
                        : "the reference in the QR-bill does not pass its check");
            else if (sw.refType.equals("QRR") && sw.reference.length() > 0)
                res.putPay("reference", sw.reference, sw.referenceOk,
                        sw.referenceOk ? "QR reference from the QR-bill"
                        : "the QR reference does not pass its check digit");
            if (sw.amount.length() > 0) res.putPay("amount", sw.amount, true, "from the QR-bill");
        }
    }

    /**
     * Compares the amount of the payment code with the invoice total.
     */
    static void crossCheck(Invoice.Doc doc) {
        Invoice.Result res = doc.res;
        // if the paid amount and the invoice total differ, say so
        String pay = res.payment.get("amount");
        if (pay != null && res.has("total")) {
            long a = PayCheck.cents(pay);
            long t = PayCheck.cents(res.get("total"));
            // Amounts are compared in cents, and a negative value from cents is not compared. One
            // cent is tolerated: 100.00 against 100.01 passes, 100.00 against 100.02 is flagged.
            // Only an amount marked ok is checked.
            if (a >= 0 && t >= 0 && Math.abs(a - t) > 1 && res.ok("amount")) {
                res.notes.put("total", "the payment code says " + pay
                        + " but the total is " + res.get("total"));
                res.status.put("total", "uncertain");
            }
        }
    }

}
