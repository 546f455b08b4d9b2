/*
 * Checks the conversion helpers on good and bad text, where bad input gives a fixed fallback value
 * instead of an exception.
 */
package com.zennovia.media.Camera.Helpers;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FJConvertTest {
    @Test
    public void convertsExifAndLocationTextWithFallbacks() {
        assertEquals(37.5, FJConvert.dms2Dbl("37/1,30/1,0/1"), 1e-9);
        // 36000/1000 is 36 seconds, so 12 + 30/60 + 36/3600 gives 12.51 degrees.
        assertEquals(12.5 + 36.0 / 3600, FJConvert.dms2Dbl("12/1,30/1,36000/1000"), 1e-9);
        assertEquals(999, FJConvert.dms2Dbl("north"), 0);

        Pair<Double, Double> location = FJConvert.locationStrToDouble("+37.4219-122.0840/");
        assertEquals(37.4219, location.first, 1e-9);
        assertEquals(-122.084, location.second, 1e-9);

        assertEquals(0, FJConvert.strToIntSafe("six"));
        assertEquals(0, FJConvert.strToIntSafe(null));
        // A date in this dash-and-colon form is not parsed, so the result falls back to 0.
        assertEquals(0, FJConvert.strDateToLongSafe("2020-01-02 03:04:05"));
    }
}
