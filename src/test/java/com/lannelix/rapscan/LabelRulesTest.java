package com.lannelix.rapscan;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;

/** The rules label mode rests on: MRZ check digits and the anchor transform of a linear barcode. */
public class LabelRulesTest {

    private static Mrz.Parsed passport(String line2) {
        return Mrz.parseStrings(Arrays.asList("P<UTOERIKSSON<<ANNA<MARIA<<<<<<<<<<<<<<<<<<<", line2), 2024);
    }

    @Test
    public void machineLinesPassOnlyWithTheirCheckDigits() {
        assertEquals("L898902C3", passport("L898902C36UTO7408122F1204159ZE184226B<<<<<10").fields.get("document_number"));
        // O read for 0 in a date is mended; a changed birth date, composite or document check digit fails.
        assertEquals("1974-08-12", passport("L898902C36UTO74O8122F1204159ZE184226B<<<<<10").fields.get("birth_date"));
        assertNull(passport("L898902C36UTO7408132F1204159ZE184226B<<<<<10"));
        assertNull(passport("L898902C36UTO7408122F1204159ZE184226B<<<<<11"));
        assertNull(passport("L898902C35UTO7408122F1204159ZE184226B<<<<<10"));
    }

    @Test
    public void aLinearAnchorMapsARotatedScaledBarBack() {
        // The live bar is the template bar turned a quarter, doubled and moved by (300, 100).
        float[] template = {0, 0, 100, 0, 100, 20, 0, 20};
        float[] live = {300, 100, 300, 300, 260, 300, 260, 100};
        for (boolean sizeKnown : new boolean[]{false, true}) {
            float[] p = new float[2];
            LabelMath.anchorTransform(template, live, "CODE_128", sizeKnown).map(50, 50, p);
            assertEquals(200f, p[0], .01f);
            assertEquals(200f, p[1], .01f);
        }
    }
}
