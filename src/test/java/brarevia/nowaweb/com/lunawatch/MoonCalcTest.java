/*
 * Checks MoonCalc against known values: the Julian Days of two fixed instants, the Moon's
 * position, distance and phase on one date, and the sign rule of the parallactic angle around the
 * meridian.
 */
package brarevia.nowaweb.com.lunawatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * MoonCalc against the worked examples of Meeus, Astronomical Algorithms.
 */
public class MoonCalcTest {
    /**
     * 1992 April 12 at 0h, the date of the worked Moon example.
     */
    private static final double JD_1992_04_12 = 2448724.5;

    @Test
    public void julianDayOfUtcStrings() {
        assertEquals(JD_1992_04_12, MoonCalc.getJulDay("19920412.000000"), 1e-9);
        // Noon on 2000 January 1 is the J2000.0 epoch that centuries counts from.
        assertEquals(2451545.0, MoonCalc.getJulDay("20000101.120000"), 1e-9);
    }

    @Test
    public void positionDistanceAndPhaseOfTheExamples() {
        // Any what other than 1 gives right ascension. The wide tolerances leave room for a series
        // that holds only the main terms.
        assertEquals(134.688470, MoonCalc.computeMoon(JD_1992_04_12, 2), 0.05);
        assertEquals(13.768368, MoonCalc.computeMoon(JD_1992_04_12, 1), 0.05);
        assertEquals(368409.7, MoonCalc.moonDist(JD_1992_04_12), 100);
        assertEquals(0.6786, MoonCalc.moonPhase(JD_1992_04_12), 0.005);
    }

    @Test
    public void parallacticAngleAroundTheMeridian() {
        // At J2000.0 the sidereal time at Greenwich is 280.46061837 degrees, so a Moon at that
        // right ascension stands on the meridian of longitude 0.
        double jd = 2451545.0;
        double meridian = 280.46061837;
        double onMeridian = MoonCalc.getPosAxis(jd, meridian, 10, 385000, 50, 0);
        // On the meridian q may come out as 0 or, after normalize, just below 360, so the test
        // takes the nearer of the two distances from 0.
        assertEquals(0, Math.min(onMeridian, 360 - onMeridian), 1e-6);
        // Moving both the observer and the Moon 30 degrees east leaves the hour angle unchanged,
        // so the Moon is still on this observer's meridian.
        double eastObserver = MoonCalc.getPosAxis(jd, meridian + 30, 10, 385000, 50, 30);
        assertEquals(0, Math.min(eastObserver, 360 - eastObserver), 1e-6);
        double east = MoonCalc.getPosAxis(jd, meridian + 30, 10, 385000, 50, 0);
        double west = MoonCalc.getPosAxis(jd, meridian - 30, 10, 385000, 50, 0);
        // A larger right ascension gives a negative hour angle, east of the meridian, so q falls
        // in (180, 360); a smaller one gives (0, 180).
        assertTrue("east of the meridian: " + east, east > 180 && east < 360);
        assertTrue("west of the meridian: " + west, west > 0 && west < 180);
    }
}
