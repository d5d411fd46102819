/*
 * Drives the watch face through WatchHost on a 320-pixel screen, reading the engine's private
 * fields by reflection and sampling pixels of the drawn frame. Each test starts a fresh face,
 * usually made visible, and then changes settings, ambient mode or visibility. It then checks what
 * the engine stored and what it drew. Expected Moon values are recomputed with MoonCalc from the
 * engine's own lastUpdate time, so they don't depend on when the test runs.
 */
package brarevia.nowaweb.com.lunawatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The face, driven through WatchHost as Wear OS drives it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MoonWatchAnalogServiceTest {
    /**
     * Expected exact pixel colours of the default face: the interactive and ambient backgrounds,
     * the minute hand in both modes, and the date plate.
     */
    private static final int BACKGROUND = 0xff1b2a49;
    private static final int AMBIENT_BACKGROUND = 0xff0a0a0a;
    private static final int MINUTE_HAND = 0xff36c2c2;
    private static final int MINUTE_HAND_AMBIENT = 0xffa8a8a8;
    private static final int DATE_PLATE = 0xff2b2b2b;

    private static WatchHost visibleFace(boolean lowBitAmbient) {
        // Most tests need a visible face, since the settings fetch, timer and receiver checked
        // below are expected only once the face is visible.
        WatchHost host = WatchHost.start(320, lowBitAmbient);
        host.setVisible(true);
        return host;
    }

    private static Object field(Object engine, String name) throws Exception {
        // getDeclaredField sees only fields declared by the engine's own class, not inherited
        // ones; that is why the style test looks up watchFaceStyle on
        // CanvasWatchFaceService.Engine itself.
        Field field = engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine);
    }

    private static Time time(WatchHost host) throws Exception {
        // mTime is the engine's clock; the tests use it to aim at the hands just drawn.
        return (Time) field(host.engine, "mTime");
    }

    /**
     * The pixel at distance r from the centre in the direction of a hand at angle (radians).
     */
    private static int pixel(WatchHost host, double angle, double r) {
        // Centre (160, 160) assumes the 320-pixel screen. Angle 0 points to 12 o'clock and grows
        // clockwise, so angle pi/2 with r = 104 samples (264, 160).
        return host.screen.getPixel((int) (160 + Math.sin(angle) * r),
                (int) (160 - Math.cos(angle) * r));
    }

    private static double distance(int color1, int color2) {
        // Euclidean distance in RGB, ignoring alpha, so pixels can be compared by how near they
        // are to a colour.
        return Math.sqrt(Math.pow(Color.red(color1) - Color.red(color2), 2)
                + Math.pow(Color.green(color1) - Color.green(color2), 2)
                + Math.pow(Color.blue(color1) - Color.blue(color2), 2));
    }

    private static DataMap storedConfig() {
        // The one-element array lets the lambda hand the fetched map out. It is read right after
        // the call, so the callback must have run by then; otherwise this returns null.
        final DataMap[] stored = new DataMap[1];
        MoonWatchAnalogUtil.fetchConfigDataMap(
                new GoogleApiClient.Builder(RuntimeEnvironment.getApplication()).build(),
                config -> stored[0] = config);
        return stored[0];
    }

    private static String utc(long time) {
        // The same layout MoonCalc.getJulDay expects, in UTC, so a millisecond time can be fed to
        // it.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    @Test
    public void startDeclaresTheWatchFaceLoadsItsArtAndSetsItsStyle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Queries the merged manifest for watch-face services; exactly one must be declared, with
        // the bind-wallpaper permission.
        List<ResolveInfo> faces = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).addCategory(
                        "com.google.android.wearable.watchface.category.WATCH_FACE"),
                PackageManager.GET_META_DATA);
        assertEquals(1, faces.size());
        assertEquals(MoonWatchAnalogService.class.getName(), faces.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_WALLPAPER", faces.get(0).serviceInfo.permission);

        WatchHost host = WatchHost.start(320, false);
        Field styleField = CanvasWatchFaceService.Engine.class.getDeclaredField("watchFaceStyle");
        styleField.setAccessible(true);
        WatchFaceStyle style = (WatchFaceStyle) styleField.get(host.engine);
        assertEquals(WatchFaceStyle.PEEK_MODE_SHORT, style.cardPeekMode);
        assertFalse(style.showSystemUiTime);
        for (String art : new String[]{"mBackgroundBitmap", "mBackgroundBitmapAmb", "mHHand",
                "mMHand", "mHHandAmb", "mMHandAmb", "mSHand", "mMoonDot", "mMoonDotGlare",
                "mMoonDotShadow", "mDotShadow", "mDot2Shadow", "mDateBG"}) {
            assertTrue(art, field(host.engine, art) instanceof Bitmap);
        }
        // The corner is read right after invalidate, so the frame must already be in host.screen.
        host.engine.invalidate();
        assertEquals(BACKGROUND, host.screen.getPixel(2, 2));
    }

    @Test
    public void interactiveFrameShowsTheSecondLineInTheDetailColorAndTheMinuteHand()
            throws Exception {
        WatchHost host = visibleFace(false);
        // A second is 1/60 of a turn, so 15 s gives pi/2. r = 112 samples the second line.
        double seconds = time(host).second / 30.0 * Math.PI;
        int withSecondLine = pixel(host, seconds, 112);

        WatchHost.putConfig("SHOW_SECOND=false");
        // The pixel is read again without invalidate, so the settings change itself must redraw
        // the face.
        int withoutSecondLine = pixel(host, seconds, 112);
        int detailColor = Color.parseColor("#aa2300");
        // Only a marked move toward #aa2300 when the line is shown is required, so antialiasing at
        // the sampled pixel doesn't break the check.
        assertTrue(distance(withSecondLine, detailColor)
                < 0.8 * distance(withoutSecondLine, detailColor));

        assertEquals(BACKGROUND, host.screen.getPixel(2, 2));
        // The minute hand at r = 104 must be exactly MINUTE_HAND, and the title paints must carry
        // the given shadow offset and radius.
        assertEquals(MINUTE_HAND, pixel(host, time(host).minute / 30.0 * Math.PI, 104));
        assertEquals(3f, ((Paint) field(host.engine, "WatchTitle")).getShadowLayerDy(), 0f);
        assertEquals(10f, ((Paint) field(host.engine, "WatchTitleBG")).getShadowLayerRadius(), 0f);
    }

    @Test
    public void phaseImageAndDiscRotationFollowMoonCalcNorthAndSouth() throws Exception {
        WatchHost host = visibleFace(false);
        assertMoon(host, true);
        WatchHost.putConfig("POSITION_LAT=-33.3");
        // The face is expected to read the digits after the point as arc minutes: -33.3 becomes
        // -(33 + 30/60) = -33.5.
        assertEquals(-33.5, (double) field(host.engine, "lat"), 1e-9);
        assertMoon(host, false);
    }

    private static void assertMoon(WatchHost host, boolean north) throws Exception {
        // The expectation uses lastUpdate, the time the engine drew at, and the engine's own lat
        // and lng.
        long drawn = (long) field(host.engine, "lastUpdate");
        double lat = (double) field(host.engine, "lat");
        double lng = (double) field(host.engine, "lng");
        double jd = MoonCalc.getJulDay(utc(drawn));
        double q = MoonCalc.getPosAxis(jd, MoonCalc.computeMoon(jd, 2),
                MoonCalc.computeMoon(jd, 1), MoonCalc.moonDist(jd), lat, lng);
        // For the north, q is first taken into (-180, 180] and then negated: q = 350 gives 10, and
        // q = 20 gives -20. For the south the expectation is q - 180, so q = 20 gives -160.
        double rotation = north ? -(q > 180 ? q - 360 : q) : q - 180;
        assertEquals(rotation, (float) field(host.engine, "discRotate"), 1e-3);

        String phaseImage = RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName((int) field(host.engine, "currPhaseID"));
        double phase = MoonCalc.moonPhase(jd) * 100;
        // The resource name carries the illuminated percent in characters 5 to 7, which must match
        // the computed phase within 2.5 points.
        assertEquals(phaseImage, Integer.parseInt(phaseImage.substring(5, 8)), phase, 2.5);
        // Waxing or waning is checked only away from new and full. It compares the fraction 100
        // seconds after the drawn time with the fraction 100 seconds before it.
        if (phase >= 0.5 && phase < 99.5) {
            boolean waxing = MoonCalc.moonPhase(MoonCalc.getJulDay(utc(drawn + 100000)))
                    > MoonCalc.moonPhase(MoonCalc.getJulDay(utc(drawn - 100000)));
            assertTrue(phaseImage, phaseImage.endsWith(waxing ? "_wax" : "_wan"));
        }
    }

    @Test
    public void showDateDrawsThePlateWithWeekdayAndDayOfMonth() throws Exception {
        WatchHost host = visibleFace(false);
        // The date plate is off by default, so no pixel in row 204 has its colour.
        assertEquals(0, datePlatePixels(host));

        WatchHost.putConfig("SHOW_DATE=true");
        // The plate spans x 124 to 196 at y 202 to 222; the hands may cross a part of it.
        assertTrue(datePlatePixels(host) > 40);
        // getDateText is private. Its text must be the English weekday and day of month of mTime,
        // such as "Sunday 12".
        Method dateText = host.engine.getClass().getDeclaredMethod("getDateText");
        dateText.setAccessible(true);
        SimpleDateFormat format = new SimpleDateFormat("EEEE d", Locale.ENGLISH);
        assertEquals(format.format(new Date(time(host).toMillis(false))),
                dateText.invoke(host.engine));
    }

    private static int datePlatePixels(WatchHost host) {
        // Counts pixels of exactly the plate colour along row 204, for x from 110 to 209.
        int count = 0;
        for (int x = 110; x < 210; x++) {
            if (host.screen.getPixel(x, 204) == DATE_PLATE) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void ambientModeDrawsTheAmbientFaceAndStopsTheTimer() throws Exception {
        // With low-bit ambient on, the ambient paints are expected to lose antialiasing while
        // ambient and regain it afterwards.
        WatchHost host = visibleFace(true);
        Handler timer = (Handler) field(host.engine, "mUpdateTimeHandler");
        String[] ambientPaints = {"mMoonAmb", "TickDotAmb", "TickDot2Amb", "mMoonDotAmb",
                "mMoonDotAmb2"};
        assertTrue(brightPixelInTitleRow(host));

        host.engine.onAmbientModeChanged(true);
        // Entering ambient must redraw at once: ambient background, white centre, ambient minute
        // hand, no bright title, and no pending message 0 on the update handler.
        assertEquals(AMBIENT_BACKGROUND, host.screen.getPixel(2, 2));
        assertEquals(Color.WHITE, host.screen.getPixel(160, 160));
        assertEquals(MINUTE_HAND_AMBIENT, pixel(host, time(host).minute / 30.0 * Math.PI, 104));
        assertFalse(brightPixelInTitleRow(host));
        assertFalse(timer.hasMessages(0));
        for (String paint : ambientPaints) {
            assertFalse(paint, ((Paint) field(host.engine, paint)).isAntiAlias());
        }

        // The screen is cleared so that the background read after onTimeTick proves the tick
        // redrew the face.
        host.screen.eraseColor(Color.TRANSPARENT);
        host.engine.onTimeTick();
        assertEquals(AMBIENT_BACKGROUND, host.screen.getPixel(2, 2));

        host.engine.onAmbientModeChanged(false);
        for (String paint : ambientPaints) {
            assertTrue(paint, ((Paint) field(host.engine, paint)).isAntiAlias());
        }
        // Leaving ambient must restart the timer as well.
        assertTrue(timer.hasMessages(0));
    }

    private static boolean brightPixelInTitleRow(WatchHost host) {
        // Scans x 110 to 209 and y 86 to 101 for a pixel whose three channels are all at least
        // 0xc8.
        for (int x = 110; x < 210; x++) {
            for (int y = 86; y < 102; y++) {
                int color = host.screen.getPixel(x, y);
                if (Math.min(Color.red(color), Math.min(Color.green(color), Color.blue(color)))
                        >= 0xc8) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void becomingVisibleCompletesTheStoredSettingsAndAppliesThem() throws Exception {
        // Only two keys are stored before the face starts; becoming visible must fill in the rest.
        WatchHost.putConfig("TITLE_TEXT=LUNA MOON_STYLE=3");
        WatchHost host = visibleFace(false);

        DataMap stored = storedConfig();
        // The stored item must hold all ten keys: the two put above plus defaults for the others.
        // The face must also use the stored title and style.
        assertEquals(10, stored.keySet().size());
        assertEquals("LUNA", stored.getString("TITLE_TEXT"));
        assertEquals(3, stored.getInt("MOON_STYLE"));
        assertEquals("EclipseRed", stored.getString("DETAIL_COLOR"));
        assertEquals(51.3, stored.getDouble("POSITION_LAT"), 0);
        assertEquals(11.3, stored.getDouble("POSITION_LNG"), 0);
        assertTrue(stored.getBoolean("MOON_FRAME") && stored.getBoolean("SHOW_TITLE")
                && stored.getBoolean("SHOW_SECOND") && stored.getBoolean("SHOW_DOTS"));
        assertFalse(stored.getBoolean("SHOW_DATE"));
        assertEquals("LUNA", field(host.engine, "TitleText"));
        assertEquals(3, field(host.engine, "moonStyle"));
    }

    @Test
    public void changedSettingsApplyOnlyAtTheConfigPathWhileVisible() throws Exception {
        WatchHost host = visibleFace(false);
        // Clearing the screen lets the background check prove the settings change redrew the face.
        host.screen.eraseColor(Color.TRANSPARENT);
        // UNKNOWN_KEY must be ignored without disturbing the other keys. Positions follow the
        // minutes reading: 33.45 gives 33 + 45/60 = 33.75, and -70.4 gives -(70 + 40/60).
        WatchHost.putConfig("TITLE_TEXT=LUNA DETAIL_COLOR=HONEY POSITION_LAT=33.45"
                + " POSITION_LNG=-70.4 MOON_STYLE=4 SHOW_DOTS=false UNKNOWN_KEY=true");
        assertEquals(BACKGROUND, host.screen.getPixel(2, 2));
        assertEquals("LUNA", field(host.engine, "TitleText"));
        assertEquals(Color.parseColor("#d6ac27"), field(host.engine, "detailColor"));
        assertEquals(33.75, (double) field(host.engine, "lat"), 1e-9);
        assertEquals(-70 - 4 / 6.0, (double) field(host.engine, "lng"), 1e-9);
        assertEquals(4, field(host.engine, "moonStyle"));
        assertEquals(false, field(host.engine, "showDots"));

        WatchHost.putConfig("DETAIL_COLOR=Purple");
        // Purple is expected to leave detailColor at #aa2300, the same value the interactive test
        // expects for the default.
        assertEquals(Color.parseColor("#aa2300"), field(host.engine, "detailColor"));

        // An item at another path must not reach this face.
        PutDataMapRequest other = PutDataMapRequest.create("/moonwatch_config/digital");
        other.getDataMap().putString("TITLE_TEXT", "OTHER");
        Wearable.DataApi.putDataItem(null, other.asPutDataRequest());
        assertEquals("LUNA", field(host.engine, "TitleText"));

        host.setVisible(false);
        // Once hidden, the face must ignore further changes.
        WatchHost.putConfig("TITLE_TEXT=HIDDEN");
        assertEquals("LUNA", field(host.engine, "TitleText"));
    }

    @Test
    public void visibilityRegistersTheTimeZoneReceiverAndTheTimer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WatchHost host = visibleFace(false);
        Handler timer = (Handler) field(host.engine, "mUpdateTimeHandler");
        GoogleApiClient client = (GoogleApiClient) field(host.engine, "mGoogleApiClient");
        // Visibility must register one time-zone receiver, schedule message 0 and connect the
        // client.
        assertEquals(1, shadowOf(app).getReceiversForIntent(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
        assertTrue(timer.hasMessages(0));
        assertTrue(client.isConnected());

        app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED)
                .putExtra("time-zone", "Pacific/Kiritimati"));
        // Idling the main looper delivers the broadcast. After the next draw, mTime must be in the
        // new zone, with the current hour there.
        shadowOf(Looper.getMainLooper()).idle();
        host.engine.invalidate();
        assertEquals("Pacific/Kiritimati", time(host).timezone);
        SimpleDateFormat hour = new SimpleDateFormat("H", Locale.US);
        hour.setTimeZone(TimeZone.getTimeZone("Pacific/Kiritimati"));
        assertEquals(hour.format(new Date()), String.valueOf(time(host).hour));

        host.setVisible(false);
        // Hiding the face must undo all three.
        assertEquals(0, shadowOf(app).getReceiversForIntent(
                new Intent(Intent.ACTION_TIMEZONE_CHANGED)).size());
        assertFalse(timer.hasMessages(0));
        assertFalse(client.isConnected());
    }
}
