/*
 * Checks LiveHint.decide, which turns a photo report, a four-corner quad given as x,y pairs and
 * the frame size into a hint number, and LiveHint.Smoother, which steadies a stream of those
 * numbers.
 */
package com.lannelix.rapscan;

import static org.junit.Assert.*;

import org.junit.Test;

public class LiveHintTest {
    @Test
    public void smallQuadAsksCloserGoodOneNothing() {
        float[] small = {100, 100, 300, 100, 300, 400, 100, 400};
        float[] good = {100, 100, 900, 120, 880, 1200, 120, 1180};
        // The small quad covers 200 by 300, or 60000 of the frame's 1300000 pixels, which is under
        // five percent; the good quad spans nearly the whole frame.
        assertEquals(1, LiveHint.decide(new PhotoCheck.Report(), small, 1000, 1300));
        assertEquals(0, LiveHint.decide(new PhotoCheck.Report(), good, 1000, 1300));
    }

    @Test
    public void flagsAndShapeOrderTheHints() {
        PhotoCheck.Report r = new PhotoCheck.Report();
        r.problems = PhotoCheck.GLARE | PhotoCheck.BLURRY_MILD;
        assertEquals(2, LiveHint.decide(r, null, 1000, 1300));
        r.problems = PhotoCheck.GLARE;
        assertEquals(4, LiveHint.decide(r, null, 1000, 1300));
        assertEquals(0, LiveHint.decide(null, null, 1000, 1300));
        assertEquals(5, LiveHint.decide(null, new float[]{300, 100, 700, 100, 950, 1250, 50, 1250}, 1000, 1300));
        LiveHint.Smoother s = new LiveHint.Smoother();
        // In this sequence the output changes only after the same input has come twice in a row.
        assertEquals(0, s.next(1));
        assertEquals(1, s.next(1));
        assertEquals(1, s.next(0));
        assertEquals(0, s.next(0));
    }
}
