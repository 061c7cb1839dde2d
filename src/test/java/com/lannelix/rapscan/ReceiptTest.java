/*
 * Unit checks for Receipt.parse on hand-placed OCR lines and for the ReceiptText helpers beneath
 * it: dates, times, amounts, joining lines into rows and fuzzy keyword matching, plus
 * Invoice.addDays. The date helpers take a reference date written as yyyy-MM-dd.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReceiptTest {
    /** A line as the Ocr class gives it: text in a box, no word boxes. */
    static OcrLine line(String text, float left, float top, float height) {
        // Width is estimated as 0.55 of the height per character; for example "Bröd" at height 24
        // spans 4 × 24 × 0.55 = 52.8 px.
        return new OcrLine(text, left, top, left + text.length() * height * 0.55f, top + height);
    }

    @Test
    public void receiptGivesStoreDateTimeTotalAndVat() {
        // Each price sits at x 480 or 500 with nearly the same top as its item, so the two join
        // into one row; "34,5O" has a letter O where a zero belongs.
        List<OcrLine> lines = Arrays.asList(
                line("Café Solrosen AB", 100, 40, 48),
                line("Storgatan 1, 123 45 Testbyn", 80, 110, 24),
                line("Org.nr 556036-0793", 80, 140, 24),
                line("Mjölk 1,5L", 40, 200, 24), line("12,90", 500, 201, 24),
                line("Bröd", 40, 230, 24), line("34,5O", 500, 229, 24),
                line("Kaffe", 40, 260, 24), line("72,60", 500, 260, 24),
                line("Totalt", 40, 300, 30), line("120,00", 480, 300, 30),
                line("Moms% Moms Netto Brutto", 40, 350, 24),
                line("25,00 24,00 96,00 120,00", 40, 380, 24),
                line("Datum 2026-05-16 Tid 14:32", 40, 420, 24));
        Receipt.Result r = Receipt.parse(lines, "2026-05-20");
        assertEquals("Café Solrosen AB", r.get("store"));
        assertEquals("2026-05-16", r.get("date"));
        assertEquals("14:32", r.get("time"));
        assertEquals("120.00", r.get("total"));
        assertEquals("24.00", r.get("vat"));
        assertEquals("strong", r.vatCheck);
        assertTrue(r.allRequiredOk());
        // raw_text keeps each row's original pieces joined by a tab, with the misread O left in
        // place.
        assertTrue(r.get("raw_text").contains("Bröd\t34,5O"));
    }

    private static List<String> isos(String text, String ref, boolean loose) {
        List<String> out = new ArrayList<>();
        // Each hit becomes its ISO date, with "?" added when the hit is marked ambiguous.
        for (ReceiptText.DateHit h : ReceiptText.findDates(text, ref, loose)) out.add(h.iso + (h.ambiguous ? "?" : ""));
        return out;
    }

    @Test
    public void datesKeepToTheirRules() {
        // A two-digit year is accepted only when loose is true.
        assertEquals(Arrays.asList("2026-05-16"), isos("Datum 16-05-26", "2026-05-20", true));
        assertEquals(Arrays.asList(), isos("Datum 16-05-26", "2026-05-20", false));
        // 05/06/2026 is marked ambiguous; in 12/25/2025 the 25 cannot be a month, so it reads
        // month first with no doubt; a Swedish month name parses too.
        assertEquals(Arrays.asList("2026-06-05?", "2025-12-25", "2026-05-16"),
                isos("05/06/2026 12/25/2025 16 maj 2026", "2026-05-20", false));
        // Only the first date survives: the 1990 date is dropped, and 31.02 is not a real date.
        assertEquals(Arrays.asList("2026-05-16"), isos("2026-05-16 16.05.1990 31.02.2026", "2026-05-20", false));
        assertEquals(Arrays.asList(), isos("Giltig till 2027-01-31", "2026-05-20", true));
        assertEquals("2026-05-16", ReceiptText.normalizeDateInput("16/5", "2026-01-02"));
        assertEquals("2026-05-16", ReceiptText.normalizeDateInput("20260516", "2026-01-02"));
        assertNull(ReceiptText.normalizeDateInput("2026-05", "2026-01-02"));
        assertEquals(0, ReceiptText.dayNumber(1970, 1, 1));
        // 2024 is a leap year, so two days after 28 February is 1 March, and 30 days after 31
        // December crosses into the next year.
        assertEquals("2024-03-01", Invoice.addDays("2024-02-28", 2));
        assertEquals("2025-01-30", Invoice.addDays("2024-12-31", 30));
    }

    @Test
    public void timesKeepToTheirRules() {
        assertEquals("14:32", ReceiptText.findTimes("Tid 14:32:05", false).get(0).hhmm);
        // Without loose a dotted 14.32 is not taken as a time, while with loose "kl 9.05" is;
        // 25:10 has no valid hour.
        assertTrue(ReceiptText.findTimes("Kaffe 14.32", false).isEmpty());
        assertEquals("09:05", ReceiptText.findTimes("kl 9.05", true).get(0).hhmm);
        assertTrue(ReceiptText.findTimes("16.05.2026 25:10", true).isEmpty());
        assertEquals("09:32", ReceiptText.normalizeTimeInput("932"));
        assertNull(ReceiptText.normalizeTimeInput("24:10"));
    }

    @Test
    public void amountsKeepToTheirRules() {
        List<ReceiptText.Amt> a = ReceiptText.amounts("Summa 1 234,50 rabatt -3,00 moms 12,5 % vikt 0,535 kg 2 st", false);
        // Strict mode keeps 1 234,50 as 123450 cents with decimals, -3,00 as a negative 300, and
        // 12,5 % as a percent of 1250; the weight and the bare 2 are left out.
        assertEquals(3, a.size());
        assertEquals(123450, a.get(0).cents);
        assertTrue(a.get(0).dec && !a.get(0).neg);
        assertTrue(a.get(1).neg && a.get(1).cents == 300);
        assertTrue(a.get(2).pct && a.get(2).cents == 1250);
        assertEquals(4, ReceiptText.amounts("Summa 1 234,50 rabatt -3,00 moms 12,5 % 2 st", true).size());
        assertEquals("-3.00", ReceiptText.fmt(-300));
        assertEquals("12.5", ReceiptText.rateText(12.5));
        assertEquals("25", ReceiptText.rateText(25));
        // A dot as thousands mark and a single decimal digit are handled, so "1.234,5" gives
        // 1234.50; a trailing unit as in "12 kr" gives null.
        assertEquals("1234.50", ReceiptText.normalizeAmountInput("1.234,5"));
        assertEquals("0.40", ReceiptText.normalizeAmountInput("0,40-"));
        assertEquals("-1000.00", ReceiptText.normalizeAmountInput("-1 000"));
        assertNull(ReceiptText.normalizeAmountInput("12 kr"));
    }

    @Test
    public void rowsJoinLinesAndMatchKeywords() {
        List<ReceiptText.Row> rows = ReceiptText.rows(Arrays.asList(
                line("T0TALT", 40, 300, 30), line("1O5,5O", 480, 305, 30), line("Att betla", 40, 360, 30)));
        assertEquals(2, rows.size());
        ReceiptText.Row r = rows.get(0);
        // In text the amount's letter O's are read as zeros, while original() keeps them and the
        // tab between the pieces.
        assertEquals("T0TALT 105,50", r.text);
        assertEquals("T0TALT\t1O5,5O", r.original());
        assertTrue(r.toks.get(1).wideGap);
        assertEquals(10550, r.amounts().get(0).cents);
        // find matches the misspelt T0TALT against TOTAL and returns {0, 1}; the next line matches
        // "Att betla", which has a letter missing.
        assertArrayEquals(new int[]{0, 1}, r.find(ReceiptTables.compile(new String[]{"TOTAL"})));
        assertTrue(rows.get(1).has(ReceiptTables.compile(new String[]{"ATT BETALA"})));
        assertFalse(ReceiptText.keyMatch("MOMS", "MOMT"));
        assertEquals(3, ReceiptText.lev("kitten", "sitting"));
    }
}
