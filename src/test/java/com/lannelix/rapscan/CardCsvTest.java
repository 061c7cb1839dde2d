package com.lannelix.rapscan;

import static org.junit.Assert.*;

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
}
