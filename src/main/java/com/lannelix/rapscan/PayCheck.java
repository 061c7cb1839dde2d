/*
 * Validates, formats and builds payment data read from invoices: check-digit tests (Luhn, Mod-97,
 * the Swiss recursive table), display grouping, single-character repair of misread fields, and
 * parsers for the Swedish payment line, EPC QR and Swiss QR-bill payloads. All members are static,
 * and the only shared state is the lookup tables filled at class load. The parsers first normalise
 * fields with digits() or normAlnum() and then call the validators to set their ok-flags, so each
 * parsed object holds both the values and their verdicts. The fixers take a Check callback,
 * usually one of the validators, and try every listed substitution against it.
 */
package com.lannelix.rapscan;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pure-Java (no android.*) check arithmetic for payment payloads: Luhn/Mod-10,
 * Bankgiro/Plusgiro/OCR structure, ISO 13616 Mod-97-10 IBAN, ISO 9362 BIC
 * shape, ISO 11649 RF creditor references, Swiss QR-bill QR-reference (Mod-10
 * recursive), and single-character correction for OCR misreads.
 *
 * A fix is reported only when exactly one substitution makes the field pass
 * the caller-supplied check.
 */
final class PayCheck {

    private PayCheck() {}

    /**
     * Keeps only ASCII digits and drops spaces, dashes and everything else; null gives an empty
     * string, so callers can chain it without null checks.
     */
    static String digits(String s) {
        if (s == null) return "";
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * An empty or null string is rejected, which makes every validator built on it fail on empty
     * input rather than pass vacuously.
     */
    private static boolean allDigits(String s) {
        if (s == null || s.length() == 0) return false;
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /** Luhn (Mod 10): double every second digit from the right. */
    static boolean luhn(String num) {
        // Single-digit strings are rejected even though "0" would sum to zero. Worked example for
        // "18": 8 is not doubled, 1 is doubled to 2, and the sum 10 passes.
        if (!allDigits(num) || num.length() < 2) return false;
        int sum = 0;
        boolean dbl = false;
        for (int i = num.length() - 1; i >= 0; i--) {
            int d = num.charAt(i) - '0';
            if (dbl) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
            dbl = !dbl;
        }
        return sum % 10 == 0;
    }

    /** Check digit that makes digits+check pass luhn(). */
    static int luhnCheckDigit(String digitsOnly) {
        int sum = 0;
        // Starts with doubling because the appended check digit will take the rightmost, undoubled
        // position. Example: for "1" the 1 is doubled to 2 and (10 - 2) % 10 = 8, so withLuhn
        // gives "18", which luhn() accepts.
        boolean dbl = true;
        for (int i = digitsOnly.length() - 1; i >= 0; i--) {
            int d = digitsOnly.charAt(i) - '0';
            if (dbl) { d *= 2; if (d > 9) d -= 9; }
            sum += d;
            dbl = !dbl;
        }
        // The outer % 10 turns a sum that is already a multiple of 10 into check digit 0 instead
        // of 10.
        return (10 - sum % 10) % 10;
    }

    static String withLuhn(String digitsOnly) {
        return digitsOnly + luhnCheckDigit(digitsOnly);
    }

    static boolean bankgiro(String s) {
        return allDigits(s) && (s.length() == 7 || s.length() == 8) && luhn(s);
    }

    static boolean plusgiro(String s) {
        return allDigits(s) && s.length() >= 2 && s.length() <= 8 && luhn(s);
    }

    /** OCR number: 2-25 digits, Luhn (Mod 10). */
    static boolean ocr(String s) {
        return allDigits(s) && s.length() >= 2 && s.length() <= 25 && luhn(s);
    }

    /** Second-to-last OCR digit = total length mod 10. */
    static boolean ocrLengthDigit(String s) {
        // The length digit and the Luhn digit are separate tests; callers that need both must
        // combine this with ocr(). Example: a 10-digit number passes only when its ninth digit is
        // 0.
        if (!allDigits(s) || s.length() < 3) return false;
        return (s.charAt(s.length() - 2) - '0') == s.length() % 10;
    }

    /** Swedish organisation number: 10 digits, Luhn. */
    static boolean seOrg(String s) {
        return allDigits(s) && s.length() == 10 && luhn(s);
    }

    // -- display forms as printed on the invoice ------------------------------

    static String formatBankgiro(String digits) {
        // Seven digits split 3-4 and eight split 4-4, so "1234566" shows as "123-4566"; any other
        // length is returned unchanged.
        if (digits.length() == 7) return digits.substring(0, 3) + "-" + digits.substring(3);
        if (digits.length() == 8) return digits.substring(0, 4) + "-" + digits.substring(4);
        return digits;
    }

    /** Plusgiro display: a single leading digit when the body is odd, then pairs; check digit after a dash. */
    static String formatPlusgiro(String digits) {
        if (digits.length() < 2) return digits;
        final String body = digits.substring(0, digits.length() - 1);
        final StringBuilder sb = new StringBuilder();
        int pos = 0;
        // This is always 0 or 1: an odd body puts a single leading digit before the pairs.
        // Example: "123456" has body "12345" and shows as "1 23 45-6", while "1234567" shows as
        // "12 34 56-7".
        final int firstLen = body.length() % 2 > 0 ? body.length() % 2 : 0;
        if (firstLen > 0) { sb.append(body, 0, firstLen); pos = firstLen; }
        while (pos < body.length()) {
            // The space goes in only after something has been written, so an even body does not
            // start with a blank.
            if (sb.length() > 0) sb.append(' ');
            sb.append(body, pos, Math.min(body.length(), pos + 2));
            pos += 2;
        }
        return sb + "-" + digits.charAt(digits.length() - 1);
    }

    /** Group an alphanumeric run into blocks of 4 (RF display form). */
    static String groups4(String s) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i += 4) {
            if (i > 0) sb.append(' ');
            sb.append(s, i, Math.min(s.length(), i + 4));
        }
        return sb.toString();
    }

    // -- IBAN (ISO 13616) -----------------------------------------------------

    private static final HashMap<String, Integer> IBAN_LEN = new HashMap<>();
    static {
        // Each token is a country code followed by the total IBAN length for that country, so
        // "SE24" stores SE -> 24. Codes missing here make iban() reject the whole number.
        for (String e : ("AD24 AE23 AL28 AT20 AZ28 BA20 BE16 BG22 BH22 BR29 BY28 CH21 CR22 "
                + "CY28 CZ24 DE22 DK18 DO28 EE20 EG29 ES24 FI18 FO18 FR27 GB22 GE22 GI23 "
                + "GL18 GR27 GT28 HR21 HU28 IE22 IL23 IQ23 IS26 IT27 JO30 KW30 KZ20 LB28 "
                + "LC32 LI21 LT20 LU20 LV21 MC27 MD24 ME22 MK19 MR27 MT31 MU30 NL18 NO15 "
                + "PK24 PL28 PS29 PT25 QA29 RO24 RS22 SA24 SC31 SE24 SI19 SK24 SM27 ST25 "
                + "SV28 TL23 TN24 TR26 UA29 VA22 VG24 XK20").split(" ")) {
            IBAN_LEN.put(e.substring(0, 2), Integer.valueOf(e.substring(2)));
        }
    }

    static int ibanLength(String cc) {
        final Integer l = IBAN_LEN.get(cc);
        // 0 means unknown country, and iban() treats it as a failure.
        return l == null ? 0 : l.intValue();
    }

    static boolean ibanCountry(String cc) { return IBAN_LEN.containsKey(cc); }

    static String normAlnum(String s) {
        if (s == null) return "";
        final StringBuilder sb = new StringBuilder();
        // Uses Locale.ROOT so uppercasing does not follow locale-specific rules such as the
        // Turkish dotted i. Spaces, dashes and all other non-alphanumerics are then dropped.
        final String u = s.toUpperCase(Locale.ROOT);
        for (int i = 0; i < u.length(); i++) {
            final char c = u.charAt(i);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }

    /** Mod-97 over the letters-as-(A=10..Z=35) expansion of the string. */
    static int mod97(String alnum) {
        int r = 0;
        for (int i = 0; i < alnum.length(); i++) {
            final char c = alnum.charAt(i);
            // The remainder is reduced after each digit so r stays below 97 and the int never
            // overflows, however long the input.
            if (c >= '0' && c <= '9') r = (r * 10 + c - '0') % 97;
            else if (c >= 'A' && c <= 'Z') r = (r * 100 + c - 'A' + 10) % 97;
            else return -1;
        }
        return r;
    }

    /** ISO 13616-1 IBAN check: country length known and mod-97 == 1. */
    static boolean iban(String s) {
        final String n = normAlnum(s);
        // 15 and 34 are the overall bounds; the exact per-country length is checked next.
        if (n.length() < 15 || n.length() > 34) return false;
        final int len = ibanLength(n.substring(0, 2));
        if (len == 0 || n.length() != len) return false;
        if (!Character.isDigit(n.charAt(2)) || !Character.isDigit(n.charAt(3))) return false;
        // Moves the country code and check digits to the end before taking the remainder; a valid
        // IBAN leaves exactly 1.
        return mod97(n.substring(4) + n.substring(0, 4)) == 1;
    }

    /** Correct check digits for a country + BBAN: 98 - mod97(bban + CC + "00"). */
    static String ibanCheckDigits(String cc, String bban) {
        // mod97 yields 0 to 96, so m is 2 to 98 and is padded to two characters. Both arguments
        // must already be uppercase letters and digits, because a -1 from mod97 would give "99".
        final int m = 98 - mod97(bban + cc + "00");
        return (m < 10 ? "0" : "") + m;
    }

    static boolean bic(String s) {
        final String n = normAlnum(s);
        // Only the first six characters must be letters, and positions 4-5 must be a known country
        // code; the location and branch part is not checked beyond length.
        if (n.length() != 8 && n.length() != 11) return false;
        for (int i = 0; i < 6; i++)
            if (n.charAt(i) < 'A' || n.charAt(i) > 'Z') return false;
        return knownCountry(n.substring(4, 6));
    }

    static boolean knownCountry(String cc) {
        // The list is padded with spaces and searched for " CC ", so only a whole two-letter token
        // matches and no letter pair that spans two codes can.
        return cc != null && cc.length() == 2
                && (" AD AE AF AG AL AM AO AR AT AU AZ BA BB BD BE BF BG BH BI BJ BM BN BO BR BS BT "
                + "BW BY BZ CA CD CG CH CI CL CM CN CO CR CU CV CY CZ DE DJ DK DM DO DZ EC EE EG ER "
                + "ES ET FI FJ FO FR GA GB GD GE GG GH GI GL GM GN GQ GR GT GU GY HK HN HR HT HU ID "
                + "IE IL IM IN IQ IR IS IT JE JM JO JP KE KG KH KR KW KY KZ LA LB LC LI LK LR LS LT "
                + "LU LV LY MA MC MD ME MG MK ML MM MN MO MR MT MU MV MW MX MY MZ NA NE NG NI NL NO "
                + "NP NZ OM PA PE PG PH PK PL PR PS PT PY QA RO RS RU RW SA SB SC SD SE SG SI SK SL "
                + "SM SN SO SR SS ST SV SY SZ TD TG TH TJ TL TM TN TR TT TW TZ UA UG US UY UZ VA VC "
                + "VE VG VN XK YE ZA ZM ZW ").contains(" " + cc + " ");
    }

    // -- RF Creditor Reference (ISO 11649) ------------------------------------

    static boolean rf(String s) {
        final String n = normAlnum(s);
        // An RF reference is RF, two check digits and up to 21 characters, which gives the 5 to 25
        // range after spaces are removed.
        if (n.length() < 5 || n.length() > 25 || !n.startsWith("RF")) return false;
        if (!Character.isDigit(n.charAt(2)) || !Character.isDigit(n.charAt(3))) return false;
        return mod97(n.substring(4) + n.substring(0, 4)) == 1;
    }

    static String rfFor(String content) {
        final String n = normAlnum(content);
        // Applies the IBAN-style rule with "RF00" appended, then pads check digits below 10 to two
        // characters. The returned reference is normalised, so spaces and lowercase from the input
        // do not appear in it.
        final int m = 98 - mod97(n + "RF00");
        return "RF" + (m < 10 ? "0" : "") + m + n;
    }

    static String formatRf(String s) { return groups4(normAlnum(s)); }

    // -- Swiss QR-bill QR-reference (Mod-10 recursive table) ------------------

    private static final int[] QRR_TABLE = {0, 9, 4, 6, 8, 2, 7, 1, 3, 5};

    /** Full 27-digit QRR: 26 digits + check digit from the recursive table. */
    static boolean swissQrr(String s) {
        final String n = digits(s);
        // Comparing with the space-stripped input rejects any character other than digits and
        // spaces, which digits() alone would have dropped silently.
        return allDigits(n) && n.length() == 27 && n.equals(s.replace(" ", ""))
                && qrrCheck(n.substring(0, 26)) == (n.charAt(26) - '0');
    }

    static int qrrCheck(String n) {
        int carry = 0;
        // Each step indexes the table with the running carry plus the next digit modulo 10, so the
        // order of digits matters; the check digit is the value that brings the final carry to
        // zero.
        for (int i = 0; i < n.length(); i++) carry = QRR_TABLE[(carry + (n.charAt(i) - '0')) % 10];
        return (10 - carry) % 10;
    }

    // -- single-digit error correction (OCR misreads) -------------------------

    /** Letters commonly misread for digits, and the digit each stands for. */
    static final String LETTERS = "OoIl|SBZG";
    /**
     * Position j in LETTERS maps to position j here, so "1O5" becomes "105" and "S" becomes "5";
     * any other character is kept.
     */
    private static final String LETTER_DIGITS = "001115826";

    static String lettersToDigits(String s) {
        final StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            final int j = LETTERS.indexOf(c);
            if (j >= 0) c = LETTER_DIGITS.charAt(j);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Callback that decides whether a repaired candidate is acceptable, typically a method
     * reference such as PayCheck::luhn.
     */
    interface Check { boolean ok(String candidate); }

    /**
     * candidates counts every substitution that passed; value holds the single passing string, or
     * null when none or several passed.
     */
    static final class Fixed { String value; int candidates; }

    /** Common OCR misreads for digits and letters (direction-agnostic). */
    private static final String ALNUM_ALT_FROM = "0O1I5S8B2Z6G";
    /**
     * Indexed by digit value: each entry lists the digits that digit is tried as, for example '1'
     * is tried as 7 and '6' as 0, 5 and 8.
     */
    private static final String[] DIGIT_ALT = {"68", "7", "", "8", "", "68", "058", "1", "0356", ""};

    /**
     * All single-digit misread substitutions over a digit string;
     * Fixed.value set only when exactly one passes {@code check}.
     */
    static Fixed fixDigits(String s, Check check) {
        final Fixed out = new Fixed();
        // The unchanged input is never passed to check; only strings differing in exactly one
        // position are tried.
        if (s == null || !allDigits(s)) return out;
        for (int i = 0; i < s.length(); i++) {
            final String alts = DIGIT_ALT[s.charAt(i) - '0'];
            for (int a = 0; a < alts.length(); a++) {
                final String c = s.substring(0, i) + alts.charAt(a) + s.substring(i + 1);
                // value keeps the last pass but is cleared below unless it was the only one.
                // Example with luhn: for "16", changing 1 to 7 fails, while 6 to 0 or 5 fails and
                // 6 to 8 gives "18", which passes, so the result is "18" with one candidate.
                if (check.ok(c)) { out.candidates++; out.value = c; }
            }
        }
        // Several passing candidates make the repair ambiguous, so none is reported.
        if (out.candidates != 1) out.value = null;
        return out;
    }

    /** Single-character swaps over a mixed alphanumeric string. */
    static Fixed fixAlnum(String s, Check check) {
        final Fixed out = new Fixed();
        if (s == null || s.length() == 0) return out;
        for (int i = 0; i < s.length(); i++) {
            final char orig = s.charAt(i);
            final StringBuilder alts = new StringBuilder();
            final int j = ALNUM_ALT_FROM.indexOf(orig);
            // Adds the letter-or-digit partner first, then for digits also their digit
            // alternatives, so a digit can become a letter or another digit.
            if (j >= 0) alts.append(ALNUM_ALT_FROM.charAt(j ^ 1)); // swap within pair
            if (orig >= '0' && orig <= '9') alts.append(DIGIT_ALT[orig - '0']);
            for (int a = 0; a < alts.length(); a++) {
                final char r = alts.charAt(a);
                if (r == orig) continue;
                final String c = s.substring(0, i) + r + s.substring(i + 1);
                if (check.ok(c)) { out.candidates++; out.value = c; }
            }
        }
        if (out.candidates != 1) out.value = null;
        return out;
    }

    // -- Swedish OCR payment line ---------------------------------------------

    static final class Line {
        /**
         * Amount fields stay empty when the amount group lacks the integer, two-digit decimals and
         * check-digit layout.
         */
        String ocr = "", amountDigits = "", amount = "", amountCheck = "";
        String bankgiro = "", code = "", raw = "";
        boolean ocrOk, bankgiroOk, amountOk;
        /**
         * A line counts as usable on the OCR number and bankgiro alone; a failed amount check does
         * not block it.
         */
        boolean usable() { return ocrOk && bankgiroOk; }
    }

    /**
     * Groups: 1 the OCR run, 2 the amount with spaces, 3 the bankgiro after '>' or ')' with spaces
     * or dashes allowed, 4 the two-digit code. The lazy quantifiers keep each run from swallowing
     * the separators that follow.
     */
    private static final Pattern LINE = Pattern.compile(
            "#?\\s*(\\d[\\d ]{0,40}?)\\s*#\\s*(\\d[\\d ]{0,24}?)\\s*[>)]\\s*(\\d[\\d \\-]{4,12}?)\\s*#\\s*(\\d{2})\\s*#?");

    /** Parse a Swedish payment-line: #OCR# amount Luhn > bankgiro#type#. */
    static Line parsePaymentLine(String input) {
        if (input == null) return null;
        // Tabs and non-breaking spaces become plain spaces, because the digit classes in the
        // pattern accept only a literal space inside a run.
        final String s = input.replace('\t', ' ').replace('\u00a0', ' ');
        final Matcher m = LINE.matcher(s);
        if (!m.find()) return null;
        final Line l = new Line();
        l.raw = m.group().trim();
        l.ocr = digits(m.group(1));
        l.bankgiro = digits(m.group(3));
        l.code = m.group(4);
        final String[] am = m.group(2).trim().split(" +");
        // The last token must be the single check digit and the one before it the two decimals;
        // everything earlier is joined as the integer part.
        if (am.length >= 3 && am[am.length - 1].length() == 1 && am[am.length - 2].length() == 2) {
            final StringBuilder dig = new StringBuilder();
            for (int i = 0; i < am.length - 2; i++) dig.append(am[i]);
            final String head = dig.toString();
            final String tail = am[am.length - 2];
            l.amountCheck = am[am.length - 1];
            l.amountDigits = head + tail;
            // Leading zeros are stripped but one digit is always kept, so "0012" becomes "12" and
            // "000" becomes "0". Example: "12 50 0" gives amount "12.50", and
            // luhnCheckDigit("1250") is 0, so amountOk is true.
            l.amount = head.replaceFirst("^0+(?=\\d)", "") + "." + tail;
            l.amountOk = l.amountDigits.length() <= 12 && l.amountCheck.length() == 1
                    && luhnCheckDigit(l.amountDigits) == l.amountCheck.charAt(0) - '0';
        }
        l.ocrOk = ocr(l.ocr);
        l.bankgiroOk = bankgiro(l.bankgiro);
        return l;
    }

    /** Build a paste-ready payment-line with the amount's Luhn check digit. */
    static String makePaymentLine(String ocr, String intPart12, String dec, String bankgiro) {
        // intPart12 and dec are inserted as given, so the caller must supply them already padded;
        // the check digit covers their concatenation, just as parsePaymentLine verifies it.
        return "# " + ocr + " # " + intPart12 + " " + dec + " "
                + luhnCheckDigit(intPart12 + dec) + " > " + bankgiro + "#41#";
    }

    // -- EPC QR payload (BCD) --------------------------------------------------

    static final class Epc {
        String version = "", bic = "", name = "", iban = "", currency = "", amount = "";
        String purpose = "", reference = "", text = "", info = "";
        boolean ibanOk, bicOk, referenceOk;
    }

    private static final Pattern EPC_AMOUNT = Pattern.compile("^([A-Z]{3})(\\d{1,9}(?:\\.\\d{1,2})?)$");

    /** EPC payload: BCD header, version 001/002, SCT or INST, line-separated fields. */
    static Epc parseEpc(String input) {
        if (input == null) return null;
        // The -1 limit keeps trailing empty lines, so optional fields at the end still occupy
        // their positions.
        final String[] ln = input.replace("\r", "").split("\n", -1);
        if (ln.length < 7 || !ln[0].trim().equals("BCD")) return null;
        final String ver = ln[1].trim();
        if (!ver.equals("001") && !ver.equals("002")) return null;
        if (!(ln[3].trim().equals("SCT") || ln[3].trim().equals("INST"))) return null;
        final Epc e = new Epc();
        e.version = ver;
        e.bic = normAlnum(ln[4]);
        e.name = ln[5].trim();
        e.iban = normAlnum(ln[6]);
        e.ibanOk = iban(e.iban);
        // An empty BIC line, which the payload allows, gives bicOk false instead of reaching
        // bic().
        e.bicOk = e.bic.length() > 0 && bic(e.bic);
        if (ln.length > 7) {
            final Matcher am = EPC_AMOUNT.matcher(ln[7].trim());
            if (am.matches()) {
                e.currency = am.group(1);
                String a = am.group(2);
                final int dot = a.indexOf('.');
                // Pads the amount to two decimals: "EUR12" gives "12.00" and "EUR12.5" gives
                // "12.50". A malformed amount line leaves both currency and amount empty.
                if (dot < 0) a += ".00"; else if (a.length() - dot == 2) a += "0";
                e.amount = a;
            }
        }
        if (ln.length > 8) e.purpose = ln[8].trim();
        if (ln.length > 9) e.reference = ln[9].trim();
        if (ln.length > 10) e.text = ln[10].trim();
        if (ln.length > 11) e.info = ln[11].trim();
        if (e.reference.length() > 0) {
            // Only an RF creditor reference can pass; other non-empty references give referenceOk
            // false, and an empty one leaves it false without a check.
            e.referenceOk = rf(e.reference);
        }
        return e;
    }

    static String makeEpc(String bic, String name, String iban, String amount,
                          String reference, String text) {
        // Fields are concatenated unmodified; EUR is prefixed only when an amount is given, and
        // the purpose line is always left empty.
        return "BCD\n002\n1\nSCT\n" + bic + "\n" + name + "\n" + iban + "\n"
                + (amount.length() > 0 ? "EUR" + amount : "") + "\n\n"
                + reference + "\n" + text + "\n";
    }

    // -- Swiss QR-bill ---------------------------------------------------------

    static final class Swiss {
        String version = "", iban = "", name = "", amount = "", currency = "";
        String refType = "", reference = "", message = "";
        boolean ibanOk, referenceOk;
    }

    static Swiss parseSwiss(String input) {
        if (input == null) return null;
        final String[] ln = input.replace("\r", "").split("\n", -1);
        if (ln.length < 20 || !ln[0].trim().equals("SPC")) return null;
        final Swiss s = new Swiss();
        s.version = ln[1].trim();
        s.iban = normAlnum(ln[3]);
        // Besides passing the general IBAN check, the account must be Swiss or Liechtenstein.
        s.ibanOk = iban(s.iban) && (s.iban.startsWith("CH") || s.iban.startsWith("LI"));
        s.name = ln[5].trim();
        final String a = ln[18].trim();
        if (a.matches("\\d{1,9}(\\.\\d{1,2})?")) {
            String aa = a;
            final int dot = aa.indexOf('.');
            if (dot < 0) aa += ".00"; else if (aa.length() - dot == 2) aa += "0";
            s.amount = aa;
        }
        s.currency = ln[19].trim();
        if (ln.length > 28) {
            s.refType = ln[27].trim();
            s.reference = ln[28].trim();
        }
        if (ln.length > 29) s.message = ln[29].trim();
        // QRR uses the 27-digit recursive check and SCOR the RF check; any other type leaves
        // referenceOk false.
        if (s.refType.equals("QRR")) s.referenceOk = swissQrr(s.reference);
        else if (s.refType.equals("SCOR")) s.referenceOk = rf(s.reference);
        return s;
    }

    // -- money math in cents ---------------------------------------------------

    /** Parse a decimal amount to cents exactly; returns -1 when malformed. */
    static long cents(String amount) {
        if (amount == null || !amount.matches("-?\\d+(\\.\\d{1,2})?")) return -1;
        // The dot is removed and the digits parsed as one integer, then scaled up to two decimals.
        // Example: "12.5" gives 125 with one decimal, multiplied once to 1250; "-3" gives -300.
        final BigInteger unscaled = new BigInteger(amount.replace(".", ""));
        final int dot = amount.indexOf('.');
        final int decimals = dot < 0 ? 0 : amount.length() - dot - 1;
        long out = unscaled.longValue();
        for (int d = decimals; d < 2; d++) out *= 10;
        return out;
    }

    static List<String> split(String amount) {
        final ArrayList<String> out = new ArrayList<>();
        // Splitting input with leading whitespace yields an empty first token, which is skipped;
        // amount must not be null.
        for (String p : amount.split("\\s+")) if (p.length() > 0) out.add(p);
        return out;
    }
}
