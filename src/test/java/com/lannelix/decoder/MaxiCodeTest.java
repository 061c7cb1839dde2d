package com.lannelix.decoder;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Locale;
import org.junit.Test;

public class MaxiCodeTest {

    /** Reads a zint PNG from the test resources through the readers. */
    private static String read(String name) throws Exception {
        List<Result> results = Pdf417Test.read(RapDecoderTest.png(name));
        assertEquals(1, results.size());
        assertEquals("MAXICODE", results.get(0).format);
        return results.get(0).text;
    }

    @Test
    public void decodesModes2And4() throws Exception {
        // The digits stay ASCII under a default locale that writes others.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("fa"));
        try {
            // zint -b 57 --mode=2 --primary=152382802840001 --esc
            //   -d '[)>\R01\G961Z00004951\GUPSN\G06X610\G159\G1234567\G1/1\G\GY\G634 ALPHA DR\GPITTSBURGH\GPA\R\E'
            // The primary message (postal code, country, service class) goes after the "[)>" RS "01" GS "96" header.
            assertEquals("[)>\u001E01\u001D96152382802\u001D840\u001D001\u001D1Z00004951\u001DUPSN\u001D06X610\u001D159"
                    + "\u001D1234567\u001D1/1\u001D\u001DY\u001D634 ALPHA DR\u001DPITTSBURGH\u001DPA\u001E\u0004",
                    read("maxicode-mode2.png"));
            // zint -b 57 --mode=4 -d 'MaxiCode mode 4: 0123456789 abc'
            assertEquals("MaxiCode mode 4: 0123456789 abc", read("maxicode-mode4.png"));
        } finally {
            Locale.setDefault(saved);
        }
    }
}
