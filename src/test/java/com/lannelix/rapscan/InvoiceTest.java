/*
 * Checks the parsing behind invoices without any screen: Invoice.parse on one page of positioned
 * lines made by ReceiptTest.line, and the PayCheck helpers for payment numbers. Each assertion
 * pairs printed text with the normalised value expected back, such as comma decimals turned into
 * dot decimals and spaces dropped from account numbers.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class InvoiceTest {
    @Test
    public void invoiceFieldsParse() {
        // Labels and their amounts are separate lines sharing a y coordinate (900, 930, 960), and
        // the asserts expect them paired by row.
        List<OcrLine> page = Arrays.asList(
                ReceiptTest.line("Verktygsboden AB", 60, 40, 44),
                ReceiptTest.line("Fakturanummer: 10234", 800, 140, 22),
                ReceiptTest.line("Fakturadatum: 2026-03-01", 800, 170, 22),
                ReceiptTest.line("Betalningsvillkor: 30 dagar netto", 800, 200, 22),
                ReceiptTest.line("Summa exkl. moms", 600, 900, 22), ReceiptTest.line("800,00", 1000, 900, 22),
                ReceiptTest.line("Moms 25%", 600, 930, 22), ReceiptTest.line("200,00", 1000, 930, 22),
                ReceiptTest.line("Att betala", 600, 960, 22), ReceiptTest.line("1 000,00", 980, 960, 22),
                ReceiptTest.line("Org.nr 556036-0793", 60, 1500, 22));
        // No due date is printed; 30 days after the invoice date 2026-03-01 gives the expected
        // 2026-03-31.
        Invoice.Result r = Invoice.parse(Collections.singletonList(page), new ArrayList<>(), "2026-03-05", null);
        assertEquals("Verktygsboden AB", r.get("supplier"));
        assertEquals("10234", r.get("invoice_number"));
        assertEquals("2026-03-01", r.get("invoice_date"));
        assertEquals("2026-03-31", r.get("due_date"));
        assertEquals("556036-0793", r.get("supplier_org_number"));
        assertEquals("800.00", r.get("net"));
        assertEquals("200.00", r.get("vat"));
        assertEquals("1000.00", r.get("total"));
        // ok(total) holds here, where 800.00 net plus 200.00 VAT equals the 1000.00 read.
        assertTrue(r.ok("total"));
    }

    /** A Luxembourg IBAN keeps its account letters; a rate row that prints the VAT before the base. */
    @Test
    public void luxembourgIbanAndVatFirstRateRow() {
        List<OcrLine> page = Arrays.asList(
                ReceiptTest.line("Verktygsboden AB", 60, 40, 44),
                ReceiptTest.line("Fakturanummer: 10234", 800, 140, 22),
                ReceiptTest.line("Moms 25% 200,00 800,00", 600, 930, 22),
                ReceiptTest.line("Att betala", 600, 960, 22), ReceiptTest.line("1 000,00", 980, 960, 22),
                ReceiptTest.line("IBAN: LU80 0019 B12S 0G45 6789", 60, 1500, 22));
        Invoice.Result r = Invoice.parse(Collections.singletonList(page), new ArrayList<>(), "2026-03-05", null);
        assertEquals("LU800019B12S0G456789", r.get("iban"));
        assertTrue(r.ok("iban"));
        // 25% of 800,00 is 200,00, and the expected VAT is that first amount on the rate row.
        assertEquals("200.00", r.get("vat"));
    }

    /** Check digits of payment numbers: Luhn (OCR, giro), Mod-97 (IBAN, RF), the Swiss table; payment line, EPC code. */
    @Test
    public void paymentNumbersAreChecked() {
        // Luhn for 1234567897: doubling every second digit from the right gives digits that sum to
        // 50, a multiple of 10; a last digit of 8 makes 51, and 7 alone sums to 7.
        assertTrue(PayCheck.ocr("1234567897") && !PayCheck.ocr("1234567898") && !PayCheck.ocr("7"));
        // Under Luhn, 50501055 sums to 10, while the nine-digit 505010555 sums to 22.
        assertTrue(PayCheck.bankgiro("50501055") && !PayCheck.bankgiro("505010555"));
        // Digits are grouped from the right: the last digit after a hyphen, then pairs, leaving
        // the 1 alone at the front.
        assertEquals("1 23 45-6", PayCheck.formatPlusgiro("123456"));
        assertTrue(PayCheck.iban("GB82 WEST 1234 5698 7654 32") && !PayCheck.iban("GB82 WEST 1234 5698 7654 33")
                && !PayCheck.iban("GB82 WEST 1234 5698 7654 3"));
        // IBAN check digits are 98 minus the Mod-97 remainder of the BBAN followed by DE00 in
        // numeric form, which gives 89 here.
        assertEquals("89", PayCheck.ibanCheckDigits("DE", "370400440532013000"));
        assertTrue(PayCheck.rf("RF18 5390 0754 7034") && PayCheck.swissQrr("21 00000 00003 13947 14300 09017"));
        // The input has the letter O where the expected value has the digit 0; fixAlnum returns
        // the form that passes the check it is given.
        assertEquals("RF18539007547034", PayCheck.fixAlnum("RF18539O07547034", PayCheck::rf).value);
        PayCheck.Line line = PayCheck.parsePaymentLine("# 1234567897 #  1000 00 9   > 5050-1055#41#");
        // The amount groups 1000 and 00 on the line become 1000.00.
        assertEquals("1000.00", line.amount);
        assertTrue(line.usable() && line.amountOk);
        // An EPC payload is built and read back; the amount 12.5 comes back with two decimals.
        PayCheck.Epc epc = PayCheck.parseEpc(PayCheck.makeEpc("NDEASESS", "Foo AB", "SE4550000000058398257466",
                "12.5", "RF18539007547034", ""));
        assertEquals("12.50", epc.amount);
        assertTrue(epc.ibanOk && epc.bicOk && epc.referenceOk);
    }
}
