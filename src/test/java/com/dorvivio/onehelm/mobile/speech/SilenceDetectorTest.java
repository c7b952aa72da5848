/*
 * Checks SilenceDetector.rms on small arrays, then feeds per-window energies and expects 0 until a
 * window triggers a cut position.
 */
package com.dorvivio.onehelm.mobile.speech;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SilenceDetectorTest {
    @Test
    public void cutsInAQuietTailOrAtTheQuietestWindowOnceTooLong() {
        // An empty range is expected to give 0 rather than a division by zero.
        assertEquals(0f, SilenceDetector.rms(new float[] { 1f }, 0, 0), 0f);
        assertEquals(0.5f, SilenceDetector.rms(new float[] { 0.5f, -0.5f }, 0, 2), 1e-6f);

        SilenceDetector quiet = new SilenceDetector();
        for (int i = 0; i < 386; i++) assertEquals(0, quiet.feed(0.2f));
        for (int i = 0; i < 13; i++) assertEquals(0, quiet.feed(0.001f));
        // with 400 windows and a tail of 14, the cut is 393 and 7 windows remain
        assertEquals(393, quiet.feed(0.001f));

        SilenceDetector loud = new SilenceDetector(4, 8, 2, 4);
        float[] energies = { 0.5f, 0.5f, 0.5f, 0.5f, 0.5f, 0.2f, 0.5f };
        for (float energy : energies) assertEquals(0, loud.feed(energy));
        // The eighth loud window triggers the cut at 6, which is just past the quietest window,
        // the 0.2 at index 5.
        assertEquals(6, loud.feed(0.5f));
    }
}
