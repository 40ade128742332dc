/*
 * Checks the Butterworth and Bessel responses from Filter for orders 1 to 4 around 1000 Hz,
 * reading the gain in dB at single frequencies.
 */
package com.dortatra.miumax.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FilterTest {

    private static double db(Filter filter, double freq) {
        // compute takes an array of frequencies; only the first entry of the returned array is
        // read.
        return filter.compute(new Double[]{freq})[0];
    }

    @Test
    void butterworthIsMinus3dBAtItsFrequencyAndFalls6dBPerOctavePerOrder() {
        for (int order = 1; order <= 4; order++) {
            Filter low = Filter.butter(order, 1000);
            Filter high = Filter.butter(order, 1000, ButterworthFilter.Type.high);
            assertEquals(-3.01, db(low, 1000), 0.01);
            assertEquals(-3.01, db(high, 1000), 0.01);
            assertEquals(0, db(low, 10), 0.01);
            assertEquals(0, db(high, 100000), 0.01);
            // 16000 and 32000 are one octave apart, far above the corner, where each order adds
            // about 6.02 dB of fall; order 3 gives about -18.06.
            assertEquals(-6.02 * order, db(low, 32000) - db(low, 16000), 0.05);
            // Mirrored for the high-pass, an octave apart far below the corner.
            assertEquals(-6.02 * order, db(high, 31.25) - db(high, 62.5), 0.05);
        }
    }

    @Test
    void besselIsFlatInItsPassBandAndFallsPastItsFrequency() {
        for (int order = 1; order <= 4; order++) {
            Filter low = Filter.bessel(order, 1000);
            Filter high = Filter.bessel(order, 1000, BesselFilter.Type.high);
            assertEquals(0, db(low, 20), 0.05);
            assertEquals(0, db(high, 50000), 0.05);
            // A Bessel has no fixed -3 dB point at its frequency, so only a loss there and a fall
            // of more than 3 dB per octave beyond it are required.
            assertTrue(db(low, 1000) < 0 && db(low, 4000) < db(low, 2000) - 3);
            assertTrue(db(high, 1000) < 0 && db(high, 250) < db(high, 500) - 3);
        }
    }
}
