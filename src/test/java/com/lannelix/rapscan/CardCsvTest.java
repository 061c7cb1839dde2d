package com.lannelix.rapscan;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

public class CardCsvTest {
    @Test
    public void cardsJsonRoundTrips() {
        LinkedHashMap<String, String> card = CardCsv.blankRow();
        String first = card.keySet().iterator().next();
        card.put(first, "Åsa \"Ö\" Berg\n\\ \u0001 \u20ac");
        List<LinkedHashMap<String, String>> rows = Arrays.asList(card, CardCsv.blankRow());
        String json = CardCsv.rowsToJson(rows);
        assertTrue(json, json.startsWith("{\"v\":1,\"rows\":[{"));
        assertEquals(rows, CardCsv.rowsFromJson(json));
        try {
            CardCsv.rowsFromJson(json.substring(0, json.length() - 1));
            fail("a cut file must not read");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void readsOtherJsonKinds() {
        Object o = MiniJson.parse(" {\"a\": [1.5e2, -2, true, null, \"\\u00e9\\t\"], \"b\": {}} ");
        assertEquals("[150.0, -2.0, true, null, \u00e9\t]", MiniJson.obj(o).get("a").toString());
        assertNull(MiniJson.arr(o));
        assertEquals(7.0, MiniJson.num(MiniJson.obj(o), "b", 7), 0);
        for (String bad : new String[]{"", "[1,]", "{\"a\" 1}", "tru", "[1] 2", "\"abc"}) {
            try {
                MiniJson.parse(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    private static CardParse.Result card(String... rows) {
        List<OcrLine> lines = new ArrayList<>();
        for (int i = 0; i < rows.length; i++) lines.add(ReceiptTest.line(rows[i], 30, 20 + 40 * i, i == 0 ? 36 : 22));
        return CardParse.parse(lines);
    }

    /** Labelled phones, VAT number, street and postcode forms, country line, names in capitals. */
    @Test
    public void cardLinesGiveTheirFields() {
        CardParse.Result de = card("Dr. Hans-Peter Müller", "Head of Sales", "Bergmann GmbH", "Goethestraße 5",
                "80331 München", "Germany", "Tel. +49 89 1234567", "Fax +49 89 1234568", "Mobil +49 171 2345678",
                "USt-IdNr. DE123456789");
        assertEquals("[Hans-Peter, Müller, Head of Sales, Bergmann GmbH, +49 171 2345678, +49 89 1234567, "
                + "+49 89 1234568, Goethestraße 5, 80331, München, Germany, DE123456789]", Arrays.asList(
                de.get("first_name"), de.get("last_name"), de.get("title"), de.get("company"), de.get("mobile"),
                de.get("phone"), de.get("fax"), de.get("street"), de.get("postcode"), de.get("city"),
                de.get("country"), de.get("org_number")).toString());
        CardParse.Result uk = card("JOHN SMITH", "Acme Widgets Ltd", "162 Castle Street", "London EC1A 1BB",
                "T: +44 20 7946 0958", "john.smith@acmewidgets.co.uk", "linkedin.com/in/johnsmith");
        assertEquals("[John Smith, 162 Castle Street, EC1A 1BB, London, +44 20 7946 0958, linkedin.com/in/johnsmith]",
                Arrays.asList(uk.get("full_name"), uk.get("street"), uk.get("postcode"), uk.get("city"),
                        uk.get("phone"), uk.get("linkedin")).toString());
        assertTrue(uk.check.isEmpty());
    }

    /** vCard 2.1 (quoted-printable, typed phones, work address), MeCard, and vCard 3.0 written and read back. */
    @Test
    public void vcardsReadAndWrite() {
        LinkedHashMap<String, String> v = CardVCard.parse("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=C3=85berg;Bj=C3=B6rn\r\nTEL;CELL:+46701234567\r\n"
                + "TEL;WORK;FAX:08-7654321\r\nADR;HOME:;;Hem 1;By;;11111;\r\nADR;WORK:;;Kungsgatan 5;Stockholm;;111 22;"
                + "\r\nEND:VCARD");
        assertEquals("[Björn Åberg, +46701234567, 08-7654321, Kungsgatan 5, 111 22]", Arrays.asList(v.get("full_name"),
                v.get("mobile"), v.get("fax"), v.get("street"), v.get("postcode")).toString());
        LinkedHashMap<String, String> me = CardVCard.parse("MECARD:N:Doe,John;TEL:+15551234567;NOTE:a\\;b;;");
        assertEquals("[John Doe, +15551234567, a;b]", Arrays.asList(me.get("full_name"), me.get("phone"),
                me.get("other")).toString());
        v.put("company", "Foo; Bar, Baz");
        v.put("notes", "Met at the fair, booth 5 in hall C, next to the entrance of the east wing\nCall back");
        String built = CardVCard.build(v);
        assertTrue(built, built.contains("\r\nORG:Foo\\; Bar\\, Baz\r\n") && built.contains("\r\n "));
        LinkedHashMap<String, String> back = CardVCard.parse(built);
        assertEquals("Foo; Bar, Baz", back.get("company"));
        assertEquals(v.get("notes"), back.get("other"));
    }
}
