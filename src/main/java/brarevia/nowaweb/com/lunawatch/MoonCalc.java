/*
 * Computes the Moon's ecliptic position and distance from a truncated periodic series, then
 * derives the apparent equatorial coordinates, the illuminated fraction and the parallactic angle
 * seen by an observer. Every public method starts from a Julian Day, usually made by getJulDay
 * from a UTC string. arguments and centuries turn that day into the shared time variables, and
 * moon sums TERMS over them. computeMoon, moonDist and moonPhase each rebuild these values from
 * scratch, so nothing is cached between calls. getPosAxis takes right ascension, declination and
 * distance as plain numbers, so callers must pass values computed for the same jd.
 */
package brarevia.nowaweb.com.lunawatch;

/**
 * The Moon's position, distance, phase and parallactic angle, after Meeus, Astronomical
 * Algorithms. All angles are in degrees; the time is taken as dynamical time (Delta T is ignored).
 */
public class MoonCalc {

    /**
     * The main periodic terms of Meeus' tables 47.A and 47.B: D, M, M', F, then the coefficients
     * of longitude (0.000001 degree), distance (0.001 km) and latitude (0.000001 degree).
     */
    private static final int[][] TERMS = {
            {0, 0, 1, 0, 6288774, -20905355, 0},
            {2, 0, -1, 0, 1274027, -3699111, 0},
            {2, 0, 0, 0, 658314, -2955968, 0},
            {0, 0, 2, 0, 213618, -569925, 0},
            {0, 1, 0, 0, -185116, 48888, 0},
            {0, 0, 0, 2, -114332, -3149, 0},
            {2, 0, -2, 0, 58793, 246158, 0},
            {2, -1, -1, 0, 57066, -152138, 0},
            {2, 0, 1, 0, 53322, -170733, 0},
            {2, -1, 0, 0, 45758, -204586, 0},
            {0, 1, -1, 0, -40923, -129620, 0},
            {1, 0, 0, 0, -34720, 108743, 0},
            {0, 1, 1, 0, -30383, 104755, 0},
            {2, 0, 0, -2, 15327, 10321, 0},
            {0, 0, 1, 2, -12528, 0, 0},
            {0, 0, 1, -2, 10980, 79661, 0},
            {4, 0, -1, 0, 10675, -34782, 0},
            {0, 0, 3, 0, 10034, -23210, 0},
            {4, 0, -2, 0, 8548, -21636, 0},
            {2, 1, -1, 0, -7888, 24208, 0},
            {2, 1, 0, 0, -6766, 30824, 0},
            {1, 0, -1, 0, -5163, -8379, 0},
            {1, 1, 0, 0, 4987, -16675, 0},
            {2, -1, 1, 0, 4036, -12831, 0},
            {2, 0, 2, 0, 3994, -10445, 0},
            {4, 0, 0, 0, 3861, -11650, 0},
            {2, 0, -3, 0, 3665, 14403, 0},
            {0, 1, -2, 0, -2689, -7003, 0},
            {0, 0, 0, 1, 0, 0, 5128122},
            {0, 0, 1, 1, 0, 0, 280602},
            {0, 0, 1, -1, 0, 0, 277693},
            {2, 0, 0, -1, 0, 0, 173237},
            {2, 0, -1, 1, 0, 0, 55413},
            {2, 0, -1, -1, 0, 0, 46271},
            {2, 0, 0, 1, 0, 0, 32573},
            {0, 0, 2, 1, 0, 0, 17198},
            {2, 0, 1, -1, 0, 0, 9266},
            {0, 0, 2, -1, 0, 0, 8822},
            {2, -1, 0, -1, 0, 0, 8216},
            {2, 0, -2, -1, 0, 0, 4324},
            {2, 0, 1, 1, 0, 0, 4200},
            {2, 1, 0, -1, 0, 0, -3359},
    };

    /**
     * Converts a UTC "yyyyMMdd.HHmmss" string to the Julian Day (Meeus ch. 7).
     */
    public static double getJulDay(String date) {
        // The string needs at least 15 characters in fixed places: year 0-3, month 4-5, day 6-7, a
        // separator at 8 that is skipped, then hour, minute and second with two digits each. A
        // shorter string throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        int y = Integer.parseInt(date.substring(0, 4));
        int m = Integer.parseInt(date.substring(4, 6));
        // The time of day becomes a fraction of the day, so 12:00:00 adds 0.5 and 18:30:00 adds
        // (18 + 30/60) / 24 = 0.7708.
        double d = Integer.parseInt(date.substring(6, 8))
                + (Integer.parseInt(date.substring(9, 11))
                + (Integer.parseInt(date.substring(11, 13))
                + Integer.parseInt(date.substring(13, 15)) / 60.0) / 60.0) / 24.0;
        // January and February count as months 13 and 14 of the previous year, which puts the leap
        // day at the end of the counted year.
        if (m <= 2) {
            y -= 1;
            m += 12;
        }
        // The Gregorian correction b is applied to every date. For "20000101.120000": y = 1999, m
        // = 13, d = 1.5, a = 19 and b = -13. Then floor(365.25 * 6715) = 2452653 and floor(30.6001
        // * 14) = 428, and 2452653 + 428 + 1.5 - 13 - 1524.5 = 2451545.0.
        int a = y / 100;
        int b = 2 - a + a / 4;
        return Math.floor(365.25 * (y + 4716)) + Math.floor(30.6001 * (m + 1)) + d + b - 1524.5;
    }

    /**
     * The Moon's apparent geocentric declination (what 1) or right ascension in [0, 360)
     * (any other value), Meeus ch. 47.
     */
    public static double computeMoon(double jd, int what) {
        double[] moon = moon(jd);
        double t = centuries(jd);
        // omega, l and lm are the low-precision mean longitudes that the short nutation series
        // below needs.
        double omega = Math.toRadians(125.04452 - 1934.136261 * t);
        double l = Math.toRadians(280.4665 + 36000.7698 * t);
        double lm = Math.toRadians(218.3165 + 481267.8813 * t);
        // Nutation in longitude and obliquity (ch. 22, in arc seconds).
        double dPsi = -17.20 * Math.sin(omega) - 1.32 * Math.sin(2 * l)
                - 0.23 * Math.sin(2 * lm) + 0.21 * Math.sin(2 * omega);
        double dEps = 9.20 * Math.cos(omega) + 0.57 * Math.cos(2 * l)
                + 0.10 * Math.cos(2 * lm) - 0.09 * Math.cos(2 * omega);
        // The secular term of the mean obliquity and the nutation in obliquity are both in arc
        // seconds, so they are added before the single division by 3600.
        double eps = Math.toRadians(23.4392911 + (-46.8150 * t + dEps) / 3600);
        // Adding the nutation in longitude turns the geometric longitude from moon into the
        // apparent one; the latitude gets no such term.
        double lambda = Math.toRadians(moon[0] + dPsi / 3600);
        double beta = Math.toRadians(moon[1]);

        // Only the value 1 selects declination; every other value, such as the 2 the tests pass,
        // returns right ascension.
        if (what == 1) {
            return Math.toDegrees(Math.asin(Math.sin(beta) * Math.cos(eps)
                    + Math.cos(beta) * Math.sin(eps) * Math.sin(lambda)));
        }
        // atan2 keeps the quadrant that a plain arctangent would lose. normalize then maps its
        // (-180, 180] result into [0, 360), so -30 becomes 330.
        double ra = Math.toDegrees(Math.atan2(
                Math.sin(lambda) * Math.cos(eps) - Math.tan(beta) * Math.sin(eps),
                Math.cos(lambda)));
        return normalize(ra);
    }

    /**
     * The distance between the centres of the Earth and the Moon in km, Meeus ch. 47.
     */
    public static double moonDist(double jd) {
        return moon(jd)[2];
    }

    /**
     * The illuminated fraction of the Moon's disc: 0 at new moon, 1 at full (Meeus ch. 48).
     */
    public static double moonPhase(double jd) {
        double[] a = arguments(jd);
        double d = a[1];
        double m = Math.toRadians(a[2]);
        double mm = Math.toRadians(a[3]);
        double dr = Math.toRadians(d);
        // i is the phase angle in degrees. At new moon D is near 0, so i is near 180 and (1 + cos
        // i) / 2 is near 0. At full moon D is near 180, so i is near 0 and the result is near 1.
        double i = 180 - d - 6.289 * Math.sin(mm) + 2.100 * Math.sin(m)
                - 1.274 * Math.sin(2 * dr - mm) - 0.658 * Math.sin(2 * dr)
                - 0.214 * Math.sin(2 * mm) - 0.110 * Math.sin(dr);
        return (1 + Math.cos(Math.toRadians(i))) / 2;
    }

    /**
     * The Moon's parallactic angle in [0, 360) for an observer at lat/lng (decimal degrees, east
     * longitude positive): the local hour angle from the sidereal time (ch. 12), corrected for
     * parallax (ch. 40), then the angle of ch. 14.
     */
    public static double getPosAxis(double jd, double ra, double dec, double dist, double lat,
                                    double lng) {
        double t = centuries(jd);
        // theta0 is the mean sidereal time at Greenwich in degrees and is never reduced to [0,
        // 360); the sines and cosines below make whole turns harmless.
        double theta0 = 280.46061837 + 360.98564736629 * (jd - 2451545.0)
                + 0.000387933 * t * t - t * t * t / 38710000;
        // East longitude is added, so moving the observer 30 degrees east raises the hour angle h
        // by 30 degrees, the same as lowering ra by 30.
        double h = Math.toRadians(theta0 + lng - ra);
        double phi = Math.toRadians(lat);
        double delta = Math.toRadians(dec);

        // u, rhoSin and rhoCos place the observer at zero height. sinPi, the ratio 6378.14 / dist,
        // shrinks as the Moon moves away, so the parallax shift fades with distance.
        double u = Math.atan(0.99664719 * Math.tan(phi));
        double rhoSin = 0.99664719 * Math.sin(u);
        double rhoCos = Math.cos(u);
        double sinPi = 6378.14 / dist;

        // dAlpha is the parallax shift in right ascension. At h = 0 its numerator is 0, so dAlpha
        // is 0 and the topocentric hour angle equals h.
        double denominator = Math.cos(delta) - rhoCos * sinPi * Math.cos(h);
        double dAlpha = Math.atan2(-rhoCos * sinPi * Math.sin(h), denominator);
        double deltaTopo = Math.atan2((Math.sin(delta) - rhoSin * sinPi) * Math.cos(dAlpha),
                denominator);
        double hTopo = h - dAlpha;

        // On the meridian sin(hTopo) is 0, so q is 0 when tan(phi) cos(delta) exceeds sin(delta).
        // A positive hour angle (west) gives q in (0, 180); a negative one (east) gives 180 to 360
        // after normalize.
        double q = Math.atan2(Math.sin(hTopo),
                Math.tan(phi) * Math.cos(deltaTopo) - Math.sin(deltaTopo) * Math.cos(hTopo));
        return normalize(Math.toDegrees(q));
    }

    /**
     * The Moon's geocentric longitude and latitude (degrees, without nutation) and distance (km).
     */
    private static double[] moon(double jd) {
        double[] a = arguments(jd);
        double t = centuries(jd);
        // E starts at 1 at J2000.0 and changes with t. Each TERMS row is scaled by E raised to the
        // absolute value of its M coefficient. The first 28 rows carry only longitude and distance
        // coefficients and the rest only latitude.
        double e = 1 - 0.002516 * t - 0.0000074 * t * t;
        double sumL = 0;
        double sumR = 0;
        double sumB = 0;
        for (int[] term : TERMS) {
            // Each row's argument combines D, M, M' and F (a[1] to a[4]) with the row's integer
            // multipliers; L' (a[0]) never enters it.
            double arg = Math.toRadians(term[0] * a[1] + term[1] * a[2] + term[2] * a[3]
                    + term[3] * a[4]);
            // Math.pow with exponent 0 returns 1, so rows without M stay unscaled; rows with M =
            // -1 or 1 are multiplied once by E.
            double factor = Math.pow(e, Math.abs(term[1]));
            sumL += term[4] * factor * Math.sin(arg);
            sumR += term[5] * factor * Math.cos(arg);
            sumB += term[6] * factor * Math.sin(arg);
        }
        // a1, a2 and a3 feed additive terms that do not fit the table's D, M, M', F form.
        double a1 = Math.toRadians(119.75 + 131.849 * t);
        double a2 = Math.toRadians(53.09 + 479264.290 * t);
        double a3 = Math.toRadians(313.45 + 481266.484 * t);
        double lm = Math.toRadians(a[0]);
        double mm = Math.toRadians(a[3]);
        double f = Math.toRadians(a[4]);
        sumL += 3958 * Math.sin(a1) + 1962 * Math.sin(lm - f) + 318 * Math.sin(a2);
        sumB += -2235 * Math.sin(lm) + 382 * Math.sin(a3) + 175 * Math.sin(a1 - f)
                + 175 * Math.sin(a1 + f) + 127 * Math.sin(lm - mm) - 115 * Math.sin(lm + mm);
        // Longitude and latitude sums are millionths of a degree, and the distance sum is
        // thousandths of a km added to 385000.56 km. Only longitude is normalized; latitude stays
        // a small signed angle.
        return new double[]{normalize(a[0] + sumL / 1000000), sumB / 1000000,
                385000.56 + sumR / 1000};
    }

    /**
     * The fundamental arguments of ch. 47 in degrees: L', D, M, M' and F.
     */
    private static double[] arguments(double jd) {
        double t = centuries(jd);
        double t2 = t * t;
        double t3 = t2 * t;
        double t4 = t3 * t;
        // Each argument is reduced to [0, 360), so the large linear terms, hundreds of thousands
        // of degrees per century, don't carry whole turns into later sums.
        return new double[]{
                normalize(218.3164477 + 481267.88123421 * t - 0.0015786 * t2 + t3 / 538841
                        - t4 / 65194000),
                normalize(297.8501921 + 445267.1114034 * t - 0.0018819 * t2 + t3 / 545868
                        - t4 / 113065000),
                normalize(357.5291092 + 35999.0502909 * t - 0.0001536 * t2 + t3 / 24490000),
                normalize(134.9633964 + 477198.8675055 * t + 0.0087414 * t2 + t3 / 69699
                        - t4 / 14712000),
                normalize(93.2720950 + 483202.0175233 * t - 0.0036539 * t2 - t3 / 3526000
                        + t4 / 863310000)};
    }

    /**
     * Julian centuries since J2000.0.
     */
    private static double centuries(double jd) {
        // Days since J2000.0 in units of 36525-day centuries. For jd 2448724.5 this gives -2820.5
        // / 36525 = -0.0772211.
        return (jd - 2451545.0) / 36525;
    }

    private static double normalize(double angle) {
        // Java's % keeps the sign of the dividend, so -30 % 360 is -30 and needs the added 360 to
        // become 330, while 725 simply becomes 5.
        double a = angle % 360;
        return a < 0 ? a + 360 : a;
    }
}
