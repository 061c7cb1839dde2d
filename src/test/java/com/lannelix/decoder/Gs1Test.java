package com.lannelix.decoder;

import static org.junit.Assert.*;

import org.junit.Test;

public class Gs1Test {
    @Test
    public void rawElementStringBecomesBracketed() {
        Gs1 g = Gs1.parse("]C1010950110153000317250101" + Gs1.GS + "10ABC", null);
        assertTrue(g.errors().toString(), g.isValid());
        assertEquals("(01)09501101530003(17)250101(10)ABC", g.toBracketed());
        assertEquals("09501101530003", g.gtin());
    }

    @Test
    public void wrongCheckDigitIsAnError() {
        assertFalse(Gs1.parse("(01)09501101530004", null).isValid());
    }

    /** 7011 is a date with an optional hour and minute: six or ten digits, not eight. */
    @Test
    public void testByDateWithOrWithoutTime() {
        assertTrue(Gs1.parse("(7011)250101", null).isValid());
        assertTrue(Gs1.parse("(7011)2501011230", null).isValid());
        assertFalse(Gs1.parse("(7011)25010112", null).isValid());
    }
}
