/*
 * Renders an analog watch face whose dial is a moon disc: a moon image turned by an angle from
 * MoonCalc, a phase overlay chosen from the computed phase and its trend, tick dots, bitmap hands
 * and a centre dot. The framework asks for an Engine, which loads bitmaps and paints once in
 * onCreate and then paints every layer in onDraw, scaling overlay bitmaps by the ratio of screen
 * width to background width. In interactive mode a Handler repaints on each whole second while the
 * face is visible; in ambient mode only onTimeTick repaints. Settings arrive as a Wearable
 * DataMap: on connect the stored map is fetched, completed with defaults, written back and
 * applied, and later changes at one data path are applied through onDataChanged. Moon values are
 * recomputed at most every five minutes, and a change of latitude or longitude forces the next
 * frame to recompute them.
 */
package brarevia.nowaweb.com.lunawatch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Entry point the watch-face framework binds to; it only hands out a new Engine, which holds all
 * state and does all drawing.
 */
public class MoonWatchAnalogService extends CanvasWatchFaceService {

    /**
     * One second: the interactive timer fires on each second boundary, which sets how often the
     * second hand and the centre dot move.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1);

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all drawing state for one face and also listens for Wearable data changes. The config
     * callbacks write the same fields that onDraw reads, so a changed setting shows on the frame
     * drawn after their invalidate call.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements DataApi.DataListener {
        static final String TAG = "MoonWatchAnalogService";
        /**
         * The only message code the handler acts on; updateTimer and onDestroy remove pending
         * messages by this code.
         */
        static final int MSG_UPDATE_TIME = 0;
        Resources resources;

        Time mTime;
        /**
         * Source backgrounds for interactive and ambient mode; the width of the one in use is the
         * base of the ratio that scales every overlay bitmap in onDraw.
         */
        Bitmap mBackgroundBitmap;
        Bitmap mBackgroundBitmapAmb;
        /**
         * Scaled backgrounds are cached across frames and rebuilt only when the surface size
         * differs from theirs.
         */
        Bitmap mBackgroundScaledBitmap;
        Bitmap mBackgroundScaledBitmapAmb;

        /**
         * The other Scaled fields hold copies sized by ratio or by the moon area; onDraw recreates
         * each of them whenever it draws that layer.
         */
        Bitmap mDateBG;
        Bitmap mDateBGScaled;
        Bitmap mMoonScaled;
        Bitmap mHHand;
        Bitmap mMHand;
        Bitmap mHHandScaled;
        Bitmap mMHandScaled;
        Bitmap mSHand;
        Bitmap mSHandScaled;
        Bitmap mMoonDot;
        Bitmap mMoonDotShadow;
        Bitmap mMoonDotGlare;
        Bitmap mMoonDotScaled;
        Bitmap mMoonDotShadowScaled;
        Bitmap mMoonDotGlareScaled;
        Bitmap mPhaseScaled;
        Bitmap mHHandAmb;
        Bitmap mMHandAmb;
        Bitmap mDotShadow;
        Bitmap mDot2Shadow;
        Bitmap mDotShadowScaled;
        Bitmap mDot2ShadowScaled;
        /**
         * Caches for the last phase and moon bitmaps, keyed by currPhaseID and currMoonStyle; a
         * key of 0 means nothing is cached yet.
         */
        Bitmap currPhaseBitmap;
        Bitmap currMoonBitmap;


        Paint mMoonPaint;
        Paint mPhasePaint;
        Paint mRingPaint;
        Paint mHandsPaint;
        Paint mBGPaint;
        Paint mHourPaint;
        Paint mMinutePaint;
        Paint mSecondPaint;
        Paint mMoonAmb;
        Paint mMoonDotAmb;
        Paint mMoonDotAmb2;
        Paint mMoonDotColor;
        Paint WatchTitle;
        Paint WatchTitleBG;
        Paint WatchDate;
        Paint TickDot;
        Paint TickDotAmb;
        Paint TickDot2;
        Paint TickDot2Amb;
        /**
         * Set from device properties; with low-bit ambient, onAmbientModeChanged turns
         * anti-aliasing off on the plain paints while ambient.
         */
        boolean mLowBitAmbient;
        boolean mBurnInProtection;
        /**
         * Time in ms of the last moon computation; 0 forces the next onDraw to recompute, since
         * now minus 0 exceeds the five-minute limit.
         */
        long lastUpdate;

        /**
         * Angle in degrees by which the moon and phase images are rotated about the centre,
         * derived in onDraw from MoonCalc.getPosAxis and the hemisphere.
         */
        float discRotate;
        /**
         * Display settings start with the same defaults that setDefaultValuesForMissingConfigKeys
         * writes into the config map, so the face looks the same before and after the first config
         * load.
         */
        boolean moonFrame = true;
        /**
         * currMoonStyle is the style of the cached moon bitmap, while moonStyle is the style
         * requested by config; setMoonBMP compares the two.
         */
        int currMoonStyle;
        int moonStyle = 1;
        boolean showTitle = true;
        boolean showDate = false;
        boolean showSecond = true;
        boolean showDots = true;

        int currPhaseID;
        /**
         * Title and colour name also start from the config defaults; detailColor below is derived
         * from the name at construction.
         */
        String TitleText = "MOONCRAFT";
        String detailColorName = "EclipseRed";
        /**
         * Recomputed from detailColorName whenever DETAIL_COLOR changes; it tints the second-hand
         * line and the centre dot.
         */
        int detailColor = parseColor(detailColorName);
        /**
         * Stored already converted, so 51.3 here holds about 51.5: convertCoordinate reads the
         * fraction as minutes of arc.
         */
        double lat = convertCoordinate(51.3);
        double lng = convertCoordinate(11.3);
        /**
         * Phase at the current time and 100 s before and after it; getPhaseImage compares the
         * three to tell waxing from waning.
         */
        double MoonPhase;
        double PrevMoonPhase;
        double NextMoonPhase;

        /**
         * Drives the interactive frame rate: each message repaints and, while the timer should
         * run, schedules the next message, so one message chain keeps itself going.
         */
        final Handler mUpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();

                        // Checked on each tick, so the chain stops by itself once the face is
                        // hidden or goes ambient.
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            // Aligns to the next second boundary: at a time ending in 250 ms the
                            // delay is 1000 - 250 = 750 ms; at an exact second the delay is the
                            // full 1000 ms.
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * Listens for time-zone change broadcasts; it is registered only while the face is
         * visible.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra names the new zone; onDraw sets mTime from the clock on each frame but
                // keeps this zone, so the hands follow local time in the new zone.
                mTime.clear(intent.getStringExtra("time-zone"));
                mTime.setToNow();
            }
        };
        /**
         * Guards against registering or unregistering the receiver twice; Android throws when
         * unregistering a receiver that is not registered.
         */
        boolean mRegisteredTimeZoneReceiver = false;

        /**
         * Client for the Wearable data layer; it is connected when the face becomes visible and
         * disconnected when it is hidden.
         */
        GoogleApiClient mGoogleApiClient =
                new GoogleApiClient.Builder(MoonWatchAnalogService.this)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle connectionHint) {
                                Log.d(TAG, "onConnected: " + connectionHint);
                                // The listener is added before the startup fetch so that later
                                // changes to the config item reach onDataChanged.
                                Wearable.DataApi.addListener(mGoogleApiClient, Engine.this);
                                updateConfigDataItemAndUiOnStartup();
                            }

                            @Override
                            public void onConnectionSuspended(int cause) {
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult result) {
                                // Failure is only logged; the face keeps drawing with its current
                                // field values.
                                Log.d(TAG, "onConnectionFailed: " + result);
                            }
                        })
                        .addApi(Wearable.API)
                        .build();

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // Short card peeks, background shown only for interruptive cards, and the system clock
            // hidden because the face draws its own hands.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MoonWatchAnalogService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());


            // Kept in a field because setMoonBMP and setPhaseBMP load drawables from it later.
            resources = MoonWatchAnalogService.this.getResources();
            // Every source bitmap is taken once from a drawable here; onDraw only scales them, so
            // each resource must be a bitmap drawable or the cast throws.
            Drawable backgroundDrawable = resources.getDrawable(R.drawable.lunawatch_bg, null);
            mBackgroundBitmap = ((BitmapDrawable) backgroundDrawable).getBitmap();
            Drawable backgroundDrawableAmb = resources.getDrawable(R.drawable.bg, null);
            mBackgroundBitmapAmb = ((BitmapDrawable) backgroundDrawableAmb).getBitmap();
            Drawable HHand = resources.getDrawable(R.drawable.h_hand, null);
            mHHand = ((BitmapDrawable) HHand).getBitmap();
            Drawable MHand = resources.getDrawable(R.drawable.m_hand, null);
            mMHand = ((BitmapDrawable) MHand).getBitmap();
            Drawable HHandAmb = resources.getDrawable(R.drawable.h_hand_amb, null);
            mHHandAmb = ((BitmapDrawable) HHandAmb).getBitmap();
            Drawable MHandAmb = resources.getDrawable(R.drawable.m_hand_amb, null);
            mMHandAmb = ((BitmapDrawable) MHandAmb).getBitmap();
            Drawable SHand = resources.getDrawable(R.drawable.s_hand, null);
            mSHand = ((BitmapDrawable) SHand).getBitmap();
            Drawable MoonDot = resources.getDrawable(R.drawable.moon_dot, null);
            mMoonDot = ((BitmapDrawable) MoonDot).getBitmap();
            Drawable MoonDotGlare = resources.getDrawable(R.drawable.moon_dot_glare, null);
            MoonDotGlare.setAlpha(120);
            mMoonDotGlare = ((BitmapDrawable) MoonDotGlare).getBitmap();
            Drawable MoonDotShadow = resources.getDrawable(R.drawable.moon_dot_shadow, null);
            mMoonDotShadow = ((BitmapDrawable) MoonDotShadow).getBitmap();
            Drawable DotShadow = resources.getDrawable(R.drawable.dot_shadow_small, null);
            mDotShadow = ((BitmapDrawable) DotShadow).getBitmap();
            Drawable Dot2Shadow = resources.getDrawable(R.drawable.dot_shadow_large, null);
            mDot2Shadow = ((BitmapDrawable) Dot2Shadow).getBitmap();
            Drawable dateBGDrawable = resources.getDrawable(R.drawable.date_bg);
            mDateBG = ((BitmapDrawable) dateBGDrawable).getBitmap();

            // Empty caches: the zero keys make setPhaseBMP and setMoonBMP load on first use.
            currPhaseBitmap = null;
            currPhaseID = 0;
            currMoonBitmap = null;
            currMoonStyle = 0;

            // Paints for bitmaps use filtering and anti-aliasing so scaled and rotated images stay
            // smooth.
            mMoonPaint = new Paint();
            mMoonPaint.setFilterBitmap(true);
            mMoonPaint.setAntiAlias(true);

            mPhasePaint = new Paint();
            mPhasePaint.setFilterBitmap(true);
            mPhasePaint.setAntiAlias(true);

            mRingPaint = new Paint();
            mRingPaint.setFilterBitmap(true);
            mRingPaint.setAntiAlias(true);

            mHandsPaint = new Paint();
            mHandsPaint.setFilterBitmap(true);
            mHandsPaint.setAntiAlias(true);

            mBGPaint = new Paint();
            mBGPaint.setARGB(255, 0, 0, 0);

            mHourPaint = new Paint();
            mHourPaint.setARGB(255, 200, 200, 200);
            mHourPaint.setStrokeWidth(8.f);
            mHourPaint.setAntiAlias(true);
            mHourPaint.setStrokeCap(Paint.Cap.ROUND);

            mMinutePaint = new Paint();
            mMinutePaint.setARGB(255, 200, 200, 200);
            mMinutePaint.setStrokeWidth(6.f);
            mMinutePaint.setAntiAlias(true);
            mMinutePaint.setStrokeCap(Paint.Cap.ROUND);

            // No colour is set here; onDraw sets the colour from detailColor and then the alpha on
            // each frame.
            mSecondPaint = new Paint();
            mSecondPaint.setStrokeWidth(2.f);
            mSecondPaint.setAntiAlias(true);
            mSecondPaint.setStrokeCap(Paint.Cap.ROUND);

            // Ambient paints: grey for the moon disc, and white and black for the two layers of
            // the centre dot.
            mMoonAmb = new Paint();
            mMoonAmb.setARGB(255, 100, 100, 100);
            mMoonAmb.setAntiAlias(true);

            mMoonDotAmb = new Paint();
            mMoonDotAmb.setARGB(255, 255, 255, 255);
            mMoonDotAmb.setAntiAlias(true);

            mMoonDotAmb2 = new Paint();
            mMoonDotAmb2.setARGB(255, 0, 0, 0);
            mMoonDotAmb2.setAntiAlias(true);

            mMoonDotColor = new Paint();
            mMoonDotColor.setAntiAlias(true);

            // Tick paints come in interactive and ambient pairs; their values match now, but
            // onDraw picks one pair by mode, so either can be changed alone.
            TickDot = new Paint();
            TickDot.setARGB(255, 230, 230, 230);
            TickDot.setAntiAlias(true);

            TickDotAmb = new Paint();
            TickDotAmb.setARGB(255, 230, 230, 230);
            TickDotAmb.setAntiAlias(true);

            TickDot2 = new Paint();
            TickDot2.setARGB(255, 255, 255, 255);
            TickDot2.setAntiAlias(true);

            TickDot2Amb = new Paint();
            TickDot2Amb.setARGB(255, 255, 255, 255);
            TickDot2Amb.setAntiAlias(true);

            Typeface font = Typeface.create("sans-serif-light", Typeface.NORMAL);

            // The title is drawn twice: WatchTitleBG in black with a wide blur first, then
            // WatchTitle in white with its own drop shadow on top.
            WatchTitle = new Paint();
            WatchTitle.setARGB(255, 255, 255, 255);
            WatchTitle.setTextSize(15);
            WatchTitle.setTextAlign(Paint.Align.CENTER);
            WatchTitle.setTypeface(font);
            WatchTitle.setFlags(Paint.ANTI_ALIAS_FLAG);
            WatchTitle.setShadowLayer(5, 0f, 3f, Color.BLACK);

            WatchTitleBG = new Paint();
            WatchTitleBG.setARGB(255, 0, 0, 0);
            WatchTitleBG.setTextSize(15);
            WatchTitleBG.setTextAlign(Paint.Align.CENTER);
            WatchTitleBG.setTypeface(font);
            WatchTitleBG.setFlags(Paint.ANTI_ALIAS_FLAG);
            WatchTitleBG.setShadowLayer(10, 0f, 0f, Color.BLACK);

            WatchDate = new Paint();
            WatchDate.setARGB(255, 255, 255, 255);
            WatchDate.setTextSize(15);
            WatchDate.setTextAlign(Paint.Align.CENTER);
            WatchDate.setTypeface(font);
            WatchDate.setFlags(Paint.ANTI_ALIAS_FLAG);


            // mTime is set to the current time on each onDraw; lastUpdate 0 makes the first frame
            // compute moon data.
            mTime = new Time();
            lastUpdate = 0;

        }

        @Override
        public void onDestroy() {
            // Pending timer messages are dropped so the handler does not repaint a destroyed
            // engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }



        @Override  // WatchFaceService
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            // Missing keys read as false, so a device without these properties keeps anti-aliased
            // drawing in ambient mode.
            mLowBitAmbient = properties.getBoolean("low_bit_ambient", false);
            mBurnInProtection = properties.getBoolean("burn_in_protection", false);
        }

        @Override  // WatchFaceService
        public void onTimeTick() {
            super.onTimeTick();
            // Ambient mode repaints only here, about once a minute, because the per-second timer
            // is off in ambient.
            invalidate();
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override  // WatchFaceService
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            // Only low-bit ambient screens turn anti-aliasing off while ambient; leaving ambient
            // sets it back on. Paints for bitmaps are left unchanged.
            if (mLowBitAmbient) {
                boolean antiAlias = !inAmbientMode;
                mMoonAmb.setAntiAlias(antiAlias);
                TickDot.setAntiAlias(antiAlias);
                TickDot2.setAntiAlias(antiAlias);
                TickDotAmb.setAntiAlias(antiAlias);
                TickDot2Amb.setAntiAlias(antiAlias);
                mMoonDotAmb.setAntiAlias(antiAlias);
                mMoonDotAmb2.setAntiAlias(antiAlias);
                mHourPaint.setAntiAlias(antiAlias);
                mMinutePaint.setAntiAlias(antiAlias);
                mSecondPaint.setAntiAlias(antiAlias);
            }

            // Repaints for the new mode, then starts or stops the per-second timer, which runs
            // only in interactive mode.
            invalidate();
            updateTimer();
        }


        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            // One timestamp serves both the hands and the moon-data age check in this frame.
            long now = System.currentTimeMillis();
            mTime.set(now);

            int width = bounds.width();
            int height = bounds.height();
            // Centre in pixels; all geometry below is placed relative to it.
            float centerX = width / 2f;
            float centerY = height / 2f;

            float ratio;

            if (!isInAmbientMode()) {
                // The background for the current mode is scaled to the surface and kept until the
                // surface size changes.
                if (mBackgroundScaledBitmap == null
                        || mBackgroundScaledBitmap.getWidth() != width
                        || mBackgroundScaledBitmap.getHeight() != height) {
                    mBackgroundScaledBitmap = Bitmap.createScaledBitmap(mBackgroundBitmap
                            , width, height, true);
                }
                canvas.drawBitmap(mBackgroundScaledBitmap, 0f, 0f, null);
                // ratio maps source-bitmap pixels to screen pixels: a 400 px wide background on a
                // 320 px screen gives 0.8, so a 100 px hand bitmap is drawn 80 px wide.
                ratio = (float) width / mBackgroundBitmap.getWidth();
            } else {
                if (mBackgroundScaledBitmapAmb == null
                        || mBackgroundScaledBitmapAmb.getWidth() != width
                        || mBackgroundScaledBitmapAmb.getHeight() != height) {
                    mBackgroundScaledBitmapAmb = Bitmap.createScaledBitmap(mBackgroundBitmapAmb
                            , width, height, true);
                }
                canvas.drawBitmap(mBackgroundScaledBitmapAmb, 0f, 0f, null);
                // In ambient mode the ratio uses the ambient background's width, so overlays scale
                // against whichever background is shown.
                ratio = (float) width / mBackgroundBitmapAmb.getWidth();
            }
        /*
         * Hand angles in radians.
         */
            final float seconds =
                    (mTime.second % 60.0f) / 30.0f * (float) Math.PI ;
            // Angles grow clockwise from 12: 15 s gives π/2, drawn as 90°, and 20 min gives 2π/3,
            // drawn as 120°. The hour angle adds the minutes, so 3:30 gives 3.5/6·π, drawn as
            // 105°; hours 12 to 23 give angles past 2π that land on the same places.
            final float minutes = (mTime.minute) / 30.0f * (float) Math.PI;
            final float hours = (mTime.hour + mTime.minute / 60.0f) / 6.f * (float) Math.PI;

            // Dot radii in pixels, not scaled with the screen: 4 for the eight ordinary ticks and
            // 6 for the ticks at 3, 6, 9 and 12.
            int Circle01size = 4;
            int Circle02size = 6;

            // MoonCalc runs at most once per 300000 ms, five minutes; between runs the last
            // MoonPhase, neighbour phases and discRotate are reused.
            if ((now - lastUpdate) > 300000) {
                lastUpdate = now;
            /*
             *  CALC JULIDAY
             */
                String date = formatDateText(now);
                // Times 100 s before and after now, formatted like the current time, so the phase
                // trend can be read from three samples.
                String prevdate = formatDateText(now - 100000);
                String nextdate = formatDateText(now + 100000);

                // Each time string goes through MoonCalc.getJulDay; right ascension, declination
                // and distance for the current moment feed getPosAxis together with the position.
                double JuDay = MoonCalc.getJulDay(date);
                double MoonRA = MoonCalc.computeMoon(JuDay, 2);
                double MoonDEC = MoonCalc.computeMoon(JuDay, 1);
                double MoonDist = MoonCalc.moonDist(JuDay);

                MoonPhase = MoonCalc.moonPhase(JuDay);
                double prevDay = MoonCalc.getJulDay(prevdate);
                PrevMoonPhase = MoonCalc.moonPhase(prevDay);
                double nextDay = MoonCalc.getJulDay(nextdate);
                NextMoonPhase = MoonCalc.moonPhase(nextDay);


                // getPosAxis takes the converted coordinates; its result becomes the disc angle
                // after the hemisphere fold below.
                double RotAxis = MoonCalc.getPosAxis(JuDay, MoonRA, MoonDEC, MoonDist, lat, lng);
                discRotate = (float) RotAxis;
                // Folds the axis angle into the disc rotation by hemisphere. North (lat above 0):
                // angles above 180 are moved down by 360, then negated, so 200 becomes -160 and
                // then 160, and 30 becomes -30. Otherwise, including lat exactly 0, 180 is
                // subtracted, so 30 becomes -150.
                if (lat > 0) {
                    if (discRotate > 180) {
                        discRotate = discRotate - 360;
                    }
                    discRotate = discRotate * -1;
                } else {
                    discRotate = discRotate - 180;
                }
            }

            // Tick paints and hand bitmaps start as the interactive set and are switched below for
            // ambient mode.
            Paint TypeTickDot = TickDot;
            Paint TypeTickDot2 = TickDot2;

            // With the frame on, the moon and phase images shrink by 40 px in each direction,
            // leaving a 20 px margin on every side.
            int frameInset = 0;

            if (moonFrame) {
                frameInset = 40;
            }
            Bitmap HourHand = mHHand;
            Bitmap MinuteHand = mMHand;


            if (!isInAmbientMode()) {
                TypeTickDot = TickDot;
                TypeTickDot2 = TickDot2;
                HourHand = mHHand;
                MinuteHand = mMHand;


                // The moon image comes from the setMoonBMP cache but is rescaled on each
                // interactive frame to the surface minus the inset, then rotated about the centre
                // by discRotate and drawn centred.
                mMoonScaled = Bitmap.createScaledBitmap(setMoonBMP(moonStyle),
                        width - frameInset, height - frameInset, true);
                canvas.save();
                canvas.translate(centerX, centerY);
                canvas.rotate(discRotate);
                canvas.drawBitmap(mMoonScaled, -mMoonScaled.getWidth() / 2, -mMoonScaled.getHeight() / 2, mMoonPaint);
                canvas.restore();


            } else {
                TypeTickDot = TickDotAmb;
                TypeTickDot2 = TickDot2Amb;
                HourHand = mHHandAmb;
                MinuteHand = mMHandAmb;
                // Ambient mode draws a plain grey disc instead of the moon image; with integer
                // maths a 320 px screen with the frame on gets radius 160 - 20 = 140.
                canvas.drawCircle(centerX, centerY, (width / 2) - frameInset / 2, mMoonAmb);
            }




            // The phase overlay is drawn in both modes, over the moon image or the grey disc, with
            // the same rotation so it lines up with the moon; it is scaled 6 px wider and 12 px
            // taller than the moon area.
            mPhaseScaled = Bitmap.createScaledBitmap(getPhaseImage(),
                    width - frameInset + 6, height - frameInset + 12, true);
            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate(discRotate);
            canvas.drawBitmap(mPhaseScaled, -mPhaseScaled.getWidth() / 2, -mPhaseScaled.getHeight() / 2, mPhasePaint);
            canvas.restore();


            // Twelve tick positions on a 320-unit reference dial, scaled to the screen and
            // numbered clockwise from one o'clock. Offsets pair 60 with 105 and 120 with 0:
            // position 1 sits 60 right and 105 up, about 121 units from centre, close to the 120
            // units of positions 3, 6, 9 and 12.
            float Circle01X = centerX + (60 * (width / 320f));
            float Circle02X = centerX + (105 * (width / 320f));
            float Circle03X = centerX + (120 * (height / 320f));
            float Circle04X = centerX + (105 * (width / 320f));
            float Circle05X = centerX + (60 * (width / 320f));
            float Circle06X = centerX;
            float Circle07X = centerX - (60 * (width / 320f));
            float Circle08X = centerX - (105 * (width / 320f));
            float Circle09X = centerX - (120 * (height / 320f));
            float Circle10X = centerX - (105 * (width / 320f));
            float Circle11X = centerX - (60 * (width / 320f));
            float Circle12X = centerX;

            float Circle01Y = centerY - (105 * (height / 320f));
            float Circle02Y = centerY - (60 * (height / 320f));
            float Circle03Y = centerY;
            float Circle04Y = centerY + (60 * (height / 320f));
            float Circle05Y = centerY + (105 * (height / 320f));
            float Circle06Y = centerY + (120 * (height / 320f));
            float Circle07Y = centerY + (105 * (height / 320f));
            float Circle08Y = centerY + (60 * (height / 320f));
            float Circle09Y = centerY;
            float Circle10Y = centerY - (60 * (height / 320f));
            float Circle11Y = centerY - (105 * (height / 320f));
            float Circle12Y = centerY - (120 * (height / 320f));

            // Title, date and dot shadows appear only in interactive mode.
            if (!isInAmbientMode() ) {
                if (showTitle) {

                    // The black copy sits one reference unit lower than the white text and forms a
                    // soft dark backing under it.
                    canvas.drawText(TitleText, centerX, centerY - (59 * (height / 320f)), WatchTitleBG);
                    canvas.drawText(TitleText, centerX, centerY - (60 * (height / 320f)), WatchTitle);

                }


            /*
             * DATE
             */
                if (showDate){


                    // The date plate is scaled by ratio and placed with its top 42 px below
                    // centre, a fixed pixel offset; the text baseline sits 60 reference units
                    // below centre.
                    mDateBGScaled = Bitmap.createScaledBitmap(mDateBG, (int) (mDateBG.getWidth() * ratio), (int) (mDateBG.getHeight() * ratio), true);
                    canvas.drawBitmap(mDateBGScaled, centerX - (mDateBGScaled.getWidth() / 2), 42 + centerY , null);

                    String DateText = getDateText();
                    canvas.drawText(DateText, centerX, 60 * (height / 320f) + centerY, WatchDate);
                }



                if (showDots) {
                    // A small shadow serves the eight ordinary ticks and a large one the four main
                    // ticks; each is centred on its tick and moved 1 px down so the dot drawn over
                    // it looks raised.
                    mDotShadowScaled = Bitmap.createScaledBitmap(mDotShadow, (int) (mDotShadow.getWidth() * ratio), (int) (mDotShadow.getHeight() * ratio), true);
                    mDot2ShadowScaled = Bitmap.createScaledBitmap(mDot2Shadow, (int) (mDot2Shadow.getWidth() * ratio), (int) (mDot2Shadow.getHeight() * ratio), true);
                    canvas.drawBitmap(mDotShadowScaled, Circle01X - (mDotShadowScaled.getWidth() / 2), Circle01Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle02X - (mDotShadowScaled.getWidth() / 2), Circle02Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle04X - (mDotShadowScaled.getWidth() / 2), Circle04Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle05X - (mDotShadowScaled.getWidth() / 2), Circle05Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle07X - (mDotShadowScaled.getWidth() / 2), Circle07Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle08X - (mDotShadowScaled.getWidth() / 2), Circle08Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle10X - (mDotShadowScaled.getWidth() / 2), Circle10Y - (mDotShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDotShadowScaled, Circle11X - (mDotShadowScaled.getWidth() / 2), Circle11Y - (mDotShadowScaled.getHeight() / 2) + 1, null);

                    canvas.drawBitmap(mDot2ShadowScaled, Circle03X - (mDot2ShadowScaled.getWidth() / 2), Circle03Y - (mDot2ShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDot2ShadowScaled, Circle06X - (mDot2ShadowScaled.getWidth() / 2), Circle06Y - (mDot2ShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDot2ShadowScaled, Circle09X - (mDot2ShadowScaled.getWidth() / 2), Circle09Y - (mDot2ShadowScaled.getHeight() / 2) + 1, null);
                    canvas.drawBitmap(mDot2ShadowScaled, Circle12X - (mDot2ShadowScaled.getWidth() / 2), Circle12Y - (mDot2ShadowScaled.getHeight() / 2) + 1, null);
                }
            }


            // Dots are drawn in both modes, after their shadows, with the paint pair chosen above.
            if (showDots) {
                canvas.drawCircle(Circle01X, Circle01Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle02X, Circle02Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle04X, Circle04Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle05X, Circle05Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle07X, Circle07Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle08X, Circle08Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle10X, Circle10Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle11X, Circle11Y, Circle01size, TypeTickDot);
                canvas.drawCircle(Circle03X, Circle03Y, Circle02size, TypeTickDot2);
                canvas.drawCircle(Circle06X, Circle06Y, Circle02size, TypeTickDot2);
                canvas.drawCircle(Circle09X, Circle09Y, Circle02size, TypeTickDot2);
                canvas.drawCircle(Circle12X, Circle12Y, Circle02size, TypeTickDot2);
            }

            /*
             * Draw HOUR HAND
             */

            int newW1 = (int) (HourHand.getWidth() * ratio);
            // Hand sizes follow the background scale, so the hands keep their size relative to the
            // dial art on any screen.
            int newH1 = (int) (HourHand.getHeight() * ratio);
            int newW2 = (int) (MinuteHand.getWidth() * ratio);
            int newH2 = (int) (MinuteHand.getHeight() * ratio);
            mHHandScaled = Bitmap.createScaledBitmap(HourHand, newW1, newH1, true);
            // The pivot is the bottom middle of the bitmap: after moving to the centre and
            // rotating, the bitmap is shifted left by half its width and up by its full height, so
            // a hand drawn pointing up turns about its base.
            float PivotX1 = 0.5f;
            float PivotY1 = 1f;
            canvas.save();
            canvas.translate(centerX, centerY);
            // Canvas.rotate takes degrees, so the radian angle is converted: π/2 becomes 90°.
            canvas.rotate(hours / (float) Math.PI * 180);
            canvas.translate(-PivotX1 * mHHandScaled.getWidth(), -PivotY1 * mHHandScaled.getHeight());
            canvas.drawBitmap(mHHandScaled, 0f, 0f, mHandsPaint);
            canvas.restore();


            /*
             * Draw MINUTE HAND
             */

            mMHandScaled = Bitmap.createScaledBitmap(MinuteHand, newW2, newH2, true);
            // Same pivot scheme as the hour hand; drawn after it, so the minute hand lies on top.
            float PivotX2 = 0.5f;
            float PivotY2 = 1f;

            canvas.save();
            canvas.translate(centerX, centerY);
            canvas.rotate(minutes / (float) Math.PI * 180);
            canvas.translate(-PivotX2 * mMHandScaled.getWidth(), -PivotY2 * mMHandScaled.getHeight());
            canvas.drawBitmap(mMHandScaled, 0f, 0f, mHandsPaint);
            canvas.restore();


            /*
             MOON RING
            */
            if (!isInAmbientMode()) {
                // In interactive mode the shadow under the centre dot is drawn first, 3 px below
                // centre, then the second hand and the dot over it.
                mMoonDotShadowScaled = Bitmap.createScaledBitmap(mMoonDotShadow
                        , (int) (mMoonDotShadow.getWidth() * ratio), (int) (mMoonDotShadow.getHeight() * ratio), true);

                canvas.drawBitmap(mMoonDotShadowScaled, centerX - (mMoonDotShadowScaled.getWidth() / 2), centerY - (mMoonDotShadowScaled.getHeight() / 2) + 3, null);

                /*
                 * Draw SECOND HAND
                 */
                if (showSecond) {


                    // The second-hand bitmap uses the same bottom-middle pivot; a tinted line is
                    // drawn on top of it.
                    mSHandScaled = Bitmap.createScaledBitmap(mSHand, (int) (mSHand.getWidth() * ratio), (int) (mSHand.getHeight() * ratio), true);
                    float PivotX3 = 0.5f;
                    float PivotY3 = 1f;
                    canvas.save();
                    canvas.translate(centerX, centerY);
                    canvas.rotate(seconds / (float) Math.PI * 180);
                    canvas.translate(-PivotX3 * mSHandScaled.getWidth(), -PivotY3 * mSHandScaled.getHeight());
                    canvas.drawBitmap(mSHandScaled, 0f, 0f, mHandsPaint);
                    canvas.restore();

                    // The line runs from the centre out to 75 % of centerX.
                    float secX1 = (float) Math.sin(seconds) * (centerX - (0.25f * centerX));
                    // Screen y grows downward, hence the minus cosine: at 0 s the end points
                    // straight up. With centerX 160 the length is 120, so at 15 s the end is 120
                    // px right of centre.
                    float secY1 = (float) -Math.cos(seconds) * (centerX - (0.25f * centerX));


                    // Colour is set before alpha because setColor also replaces the alpha; 160 of
                    // 255 lets the hand bitmap show through the line.
                    mSecondPaint.setColor(detailColor);
                    mSecondPaint.setAlpha(160);
                    canvas.drawLine(centerX, centerY, centerX + secX1, centerY + secY1, mSecondPaint);
                }

                // The centre dot turns with the seconds, so its image makes one full turn per
                // minute.
                mMoonDotScaled = Bitmap.createScaledBitmap(mMoonDot
                        , (int) (mMoonDot.getWidth() * ratio), (int) (mMoonDot.getHeight() * ratio), true);

                canvas.save();
                canvas.translate(centerX, centerY);
                canvas.rotate(seconds / (float) Math.PI * 180);
                canvas.drawBitmap(mMoonDotScaled, -mMoonDotScaled.getWidth() / 2, -mMoonDotScaled.getHeight() / 2, mRingPaint);
                canvas.restore();

                mMoonDotGlareScaled = Bitmap.createScaledBitmap(mMoonDotGlare
                        , (int) (mMoonDotGlare.getWidth() * ratio), (int) (mMoonDotGlare.getHeight() * ratio), true);
                // A disc with radius half the dot's width, in detailColor at alpha 160, tints the
                // dot; the glare image is laid on top without rotation.
                mMoonDotColor.setColor(detailColor);
                mMoonDotColor.setAlpha(160);
                canvas.drawCircle(centerX, centerY, (mMoonDotScaled.getWidth() / 2), mMoonDotColor);
                canvas.drawBitmap(mMoonDotGlareScaled, centerX - (mMoonDotGlareScaled.getWidth() / 2), centerY - (mMoonDotGlareScaled.getHeight() / 2), null);


            } else {
                // Ambient centre dot: a black disc of 0.1·centerX under a white one of
                // 0.09375·centerX, so with centerX 160 the white 15 px disc gets a 1 px black rim.
                canvas.drawCircle(centerX, centerY, 0.10f * centerX, mMoonDotAmb2);
                canvas.drawCircle(centerX, centerY, 0.09375f * centerX, mMoonDotAmb);

            }

    /*
    * END DRAWING .....
    */
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        @Override  // WatchFaceService
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                // Becoming visible connects the data client, whose onConnected adds the listener
                // and loads the config, and starts listening for time-zone changes.
                mGoogleApiClient.connect();

                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.clear(TimeZone.getDefault().getID());
                mTime.setToNow();
            } else {
                // When hidden, the time-zone receiver is dropped, and the data listener is removed
                // before disconnecting, only while the client is connected.
                unregisterReceiver();

                if (null != mGoogleApiClient && mGoogleApiClient.isConnected()) {
                    Wearable.DataApi.removeListener(mGoogleApiClient, this);
                    mGoogleApiClient.disconnect();
                }
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Starts the {@link #mUpdateTimeHandler} timer if it should be running and isn't currently
         * or stops it if it shouldn't be running but currently is.
         */
        private void updateTimer() {
            // Removing first keeps a single message chain; the message sent with no delay repaints
            // at once, and the handler then aligns later ticks to whole seconds.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }


        /**
         * Registers for time-zone change broadcasts; a second call while registered returns at
         * once.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MoonWatchAnalogService.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        /**
         * Counterpart of registerReceiver; returns at once if nothing is registered.
         */
        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MoonWatchAnalogService.this.unregisterReceiver(mTimeZoneReceiver);
        }


        /**
         * Builds the localized weekday name plus the day of month, with weekDay 0 as Sunday:
         * weekDay 1 and monthDay 5 give the Monday string, a space and 5. Outside 0 to 6 the
         * weekday number itself is used.
         */
        private String getDateText() {

            int mDay = mTime.monthDay;
            int wDay = mTime.weekDay;
            Resources resource = getResources();
            String day = "";
            switch (wDay) {
                case 0:
                    day = resource.getString(R.string.sunday);
                    break;
                case 1:
                    day = resource.getString(R.string.monday);
                    break;
                case 2:
                    day = resource.getString(R.string.tuesday);
                    break;
                case 3:
                    day = resource.getString(R.string.wednesday);
                    break;
                case 4:
                    day = resource.getString(R.string.thursday);
                    break;
                case 5:
                    day = resource.getString(R.string.friday);
                    break;
                case 6:
                    day = resource.getString(R.string.saturday);
                    break;
                default:
                    day += wDay;
                    break;
            }


            return day + " " + mDay;

        }


        /**
         * On connect: fetch the stored config map, add defaults for missing keys, write the
         * completed map back, then apply it, so the stored item holds every key that has a
         * default.
         */
        private void updateConfigDataItemAndUiOnStartup() {
            MoonWatchAnalogUtil.fetchConfigDataMap(mGoogleApiClient,
                    new MoonWatchAnalogUtil.FetchConfigDataMapCallback() {
                        @Override
                        public void onConfigDataMapFetched(DataMap startupConfig) {
                            setDefaultValuesForMissingConfigKeys(startupConfig);
                            MoonWatchAnalogUtil.putConfigDataItem(mGoogleApiClient, startupConfig);
                            updateUiForConfigDataMap(startupConfig);
                        }
                    }
            );
        }

        /**
         * Defaults match the field initializers; POSITION_LAT and POSITION_LNG are stored
         * unconverted and pass through convertCoordinate when applied. Each key's type must match
         * how updateUiForConfigDataMap reads it.
         */
        private void setDefaultValuesForMissingConfigKeys(DataMap config) {
            addIntKeyIfMissing(config, "MOON_STYLE", 1);
            addBoolKeyIfMissing(config, "MOON_FRAME", true);
            addBoolKeyIfMissing(config, "SHOW_DATE", false);
            addBoolKeyIfMissing(config, "SHOW_TITLE", true);
            addBoolKeyIfMissing(config, "SHOW_SECOND", true);
            addBoolKeyIfMissing(config, "SHOW_DOTS", true);
            addStringKeyIfMissing(config, "TITLE_TEXT", "MOONCRAFT");
            addStringKeyIfMissing(config, "DETAIL_COLOR", "EclipseRed");
            addDoubleKeyIfMissing(config, "POSITION_LAT", 51.3);
            addDoubleKeyIfMissing(config, "POSITION_LNG", 11.3);
        }

        /**
         * Like the three helpers below it, this never overwrites a key that is already present,
         * whatever its type.
         */
        private void addBoolKeyIfMissing(DataMap config, String key, boolean value) {
            if (!config.containsKey(key)) {
                config.putBoolean(key, value);
            }
        }

        private void addIntKeyIfMissing(DataMap config, String key, int value) {
            if (!config.containsKey(key)) {
                config.putInt(key, value);
            }
        }

        private void addStringKeyIfMissing(DataMap config, String key, String value) {
            if (!config.containsKey(key)) {
                config.putString(key, value);
            }
        }

        private void addDoubleKeyIfMissing(DataMap config, String key, double value) {
            if (!config.containsKey(key)) {
                config.putDouble(key, value);
            }
        }

        /**
         * Only changed items at the config path are applied; deletions and other paths are
         * skipped. The buffer is closed in finally, so it is released even if applying a map
         * throws.
         */
        @Override  // DataApi.DataListener
        public void onDataChanged(DataEventBuffer dataEvents) {
            try {
                for (DataEvent dataEvent : dataEvents) {
                    if (dataEvent.getType() != DataEvent.TYPE_CHANGED) {
                        continue;
                    }

                    DataItem dataItem = dataEvent.getDataItem();
                    if (!dataItem.getUri().getPath().equals(
                            "/moonwatch_config/analog")) {
                        continue;
                    }

                    DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                    DataMap config = dataMapItem.getDataMap();
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Config DataItem updated:" + config);
                    }
                    updateUiForConfigDataMap(config);
                }
            } finally {
                dataEvents.close();
            }
        }

        /**
         * Sends each key to a typed setter by name: the two string keys, the two coordinates,
         * MOON_STYLE as int, and any other key read as boolean. One repaint is requested at the
         * end, only if some setter accepted its key.
         */
        private void updateUiForConfigDataMap(final DataMap config) {
            boolean uiUpdated = false;
            for (String configKey : config.keySet()) {
                if (!config.containsKey(configKey)) {
                    continue;
                }

                if (configKey.equals("DETAIL_COLOR")) {
                    String color = config.getString(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> "
                                + color);
                    }
                    if (updateUiForKeyString(configKey, color)) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("TITLE_TEXT")) {
                    String titletext = config.getString(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> "
                                + titletext);
                    }
                    if (updateUiForKeyString(configKey, titletext)) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("POSITION_LAT") || configKey.equals("POSITION_LNG")) {
                    // Latitude and longitude share one branch; updateUiForKeyDouble tells them
                    // apart.
                    double value = config.getDouble(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> "
                                + value);
                    }
                    if (updateUiForKeyDouble(configKey, value)) {
                        uiUpdated = true;
                    }
                } else if (configKey.equals("MOON_STYLE")) {
                    int value = config.getInt(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> "
                                + value);
                    }
                    if (updateUiForKeyInt(configKey, value)) {
                        uiUpdated = true;
                    }
                } else {
                    // Unknown keys also land here; updateUiForKeyBool logs and rejects them, so
                    // they cause no repaint.
                    boolean value = config.getBoolean(configKey);
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Found watch face config key: " + configKey + " -> "
                                + value);
                    }
                    if (updateUiForKeyBool(configKey, value)) {
                        uiUpdated = true;
                    }
                }
            }

            if (uiUpdated) {
                invalidate();
            }
        }


        /**
         * Returns true when the key was applied; the caller uses this to decide whether to
         * repaint.
         */
        private boolean updateUiForKeyBool(String configKey, boolean value) {
            if (configKey.equals("SHOW_DATE")) {
                showDate = value;
            } else if (configKey.equals("MOON_FRAME")) {
                moonFrame = value;
            } else if (configKey.equals("SHOW_TITLE")) {
                showTitle = value;
            } else if (configKey.equals("SHOW_SECOND")) {
                showSecond = value;
            } else if (configKey.equals("SHOW_DOTS")) {
                showDots = value;
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }

        private boolean updateUiForKeyString(String configKey, String value) {
            if (configKey.equals("TITLE_TEXT")) {
                // Title text is drawn as given; a colour name goes through parseColor, which falls
                // back to the red default for unknown names.
                TitleText = value;
            } else if (configKey.equals("DETAIL_COLOR")) {
                detailColorName = value;
                detailColor = parseColor(detailColorName);
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }

        /**
         * Coordinates are converted before storing, and lastUpdate is reset so the next onDraw
         * recomputes the moon data for the new position instead of waiting up to five minutes.
         */
        private boolean updateUiForKeyDouble(String configKey, double value) {
            if (configKey.equals("POSITION_LAT")) {
                lat = convertCoordinate(value);
                lastUpdate = 0;
            } else if (configKey.equals("POSITION_LNG")) {
                lng = convertCoordinate(value);
                lastUpdate = 0;
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }


        private boolean updateUiForKeyInt(String configKey, int value) {
            if (configKey.equals("MOON_STYLE")) {
                // Stored as given; setMoonBMP sees the change on the next interactive frame and
                // loads the new image, giving unknown values style 1's image.
                moonStyle = value;
            } else {
                Log.w(TAG, "Ignoring unknown config key: " + configKey);
                return false;
            }
            return true;
        }



        /**
         * Maps the phase to one of 23 bands. Direction: wax when the phase rises from the previous
         * sample and stays below the next, or when it is not above either neighbour; wan when it
         * is above the next sample. Example: previous 0.29, now 0.30, next 0.31 gives wax; 0.99,
         * 0.98, 0.97 gives wan.
         */
        private Bitmap getPhaseImage() {
            int phaseID;
            String moonround;
            double phaseAkt = MoonPhase;
            if (phaseAkt > PrevMoonPhase) {
                if (phaseAkt < NextMoonPhase) {
                    moonround = "wax";
                } else {
                    moonround = "wan";
                }
            } else if (phaseAkt > NextMoonPhase) {
                moonround = "wan";
            } else {
                moonround = "wax";
            }


            // The phase is read as a fraction, scaled by 100 and binned on half-step borders, so
            // 0.30 gives 30, which is below 32.5 and picks phase030. Below 0.5 and from 99.5 up
            // one image serves both directions.
            double phase = phaseAkt * 100;

            if (phase < 0.5) {
                phaseID = R.drawable.phase000;
            } else if (phase < 2.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase002_wax;
                } else {
                    phaseID = R.drawable.phase002_wan;
                }
            } else if (phase < 7.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase005_wax;
                } else {
                    phaseID = R.drawable.phase005_wan;
                }
            } else if (phase < 12.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase010_wax;
                } else {
                    phaseID = R.drawable.phase010_wan;
                }
            } else if (phase < 17.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase015_wax;
                } else {
                    phaseID = R.drawable.phase015_wan;
                }
            } else if (phase < 22.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase020_wax;
                } else {
                    phaseID = R.drawable.phase020_wan;
                }
            } else if (phase < 27.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase025_wax;
                } else {
                    phaseID = R.drawable.phase025_wan;
                }
            } else if (phase < 32.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase030_wax;
                } else {
                    phaseID = R.drawable.phase030_wan;
                }
            } else if (phase < 37.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase035_wax;
                } else {
                    phaseID = R.drawable.phase035_wan;
                }
            } else if (phase < 42.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase040_wax;
                } else {
                    phaseID = R.drawable.phase040_wan;
                }
            } else if (phase < 47.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase045_wax;
                } else {
                    phaseID = R.drawable.phase045_wan;
                }
            } else if (phase < 52.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase050_wax;
                } else {
                    phaseID = R.drawable.phase050_wan;
                }
            } else if (phase < 57.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase055_wax;
                } else {
                    phaseID = R.drawable.phase055_wan;
                }
            } else if (phase < 62.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase060_wax;
                } else {
                    phaseID = R.drawable.phase060_wan;
                }
            } else if (phase < 67.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase065_wax;
                } else {
                    phaseID = R.drawable.phase065_wan;
                }
            } else if (phase < 72.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase070_wax;
                } else {
                    phaseID = R.drawable.phase070_wan;
                }
            } else if (phase < 77.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase075_wax;
                } else {
                    phaseID = R.drawable.phase075_wan;
                }
            } else if (phase < 82.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase080_wax;
                } else {
                    phaseID = R.drawable.phase080_wan;
                }
            } else if (phase < 87.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase085_wax;
                } else {
                    phaseID = R.drawable.phase085_wan;
                }
            } else if (phase < 92.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase090_wax;
                } else {
                    phaseID = R.drawable.phase090_wan;
                }
            } else if (phase < 97.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase095_wax;
                } else {
                    phaseID = R.drawable.phase095_wan;
                }
            } else if (phase < 99.5) {
                if (moonround.equals("wax")) {
                    phaseID = R.drawable.phase097_wax;
                } else {
                    phaseID = R.drawable.phase097_wan;
                }
            } else {
                phaseID = R.drawable.phase100;
            }

            return setPhaseBMP(phaseID);

        }

        /**
         * Returns the moon image for a style, reusing the cached bitmap while the style is
         * unchanged. Styles 1 to 5 each have an image and any other value gets style 1's image.
         * Because currMoonStyle 0 means empty, a style of 0 is stored but the drawable is loaded
         * again on every call.
         */
        private Bitmap setMoonBMP(int moonStyle) {
            Bitmap bmp;

            if (currMoonBitmap == null || currMoonStyle == 0) {
                Drawable bmpDrawable;
                switch (moonStyle) {
                    case 1:
                        bmpDrawable = resources.getDrawable(R.drawable.moon_classic2, null);
                        break;
                    case 2:
                        bmpDrawable = resources.getDrawable(R.drawable.moon_eclipse2, null);
                        break;
                    case 3:
                        bmpDrawable = resources.getDrawable(R.drawable.moon_honey2, null);
                        break;
                    case 4:
                        bmpDrawable = resources.getDrawable(R.drawable.moon_black_white2, null);
                        break;
                    case 5:
                        bmpDrawable = resources.getDrawable(R.drawable.moon_white_glow2, null);
                        break;
                    default:
                        bmpDrawable = resources.getDrawable(R.drawable.moon_classic2, null);
                        break;
                }
                bmp = ((BitmapDrawable) bmpDrawable).getBitmap();
                currMoonBitmap = bmp;
                currMoonStyle = moonStyle;
            } else {
                if (currMoonStyle != moonStyle) {
                    Drawable bmpDrawable;
                    switch (moonStyle) {
                        case 1:
                            bmpDrawable = resources.getDrawable(R.drawable.moon_classic2, null);
                            break;
                        case 2:
                            bmpDrawable = resources.getDrawable(R.drawable.moon_eclipse2, null);
                            break;
                        case 3:
                            bmpDrawable = resources.getDrawable(R.drawable.moon_honey2, null);
                            break;
                        case 4:
                            bmpDrawable = resources.getDrawable(R.drawable.moon_black_white2, null);
                            break;
                        case 5:
                            bmpDrawable = resources.getDrawable(R.drawable.moon_white_glow2, null);
                            break;
                        default:
                            bmpDrawable = resources.getDrawable(R.drawable.moon_classic2, null);
                            break;
                    }
                    bmp = ((BitmapDrawable) bmpDrawable).getBitmap();
                    currMoonBitmap = bmp;
                    currMoonStyle = moonStyle;
                } else {
                    bmp = currMoonBitmap;
                }
            }


            return bmp;

        }

        /**
         * Same caching as setMoonBMP, keyed by resource ID; resource IDs are non-zero, so after
         * the first load only a change of phase band loads a new drawable.
         */
        private Bitmap setPhaseBMP(int phaseID) {
            Bitmap bmp;
            Drawable bmpDrawable;

            if (currPhaseBitmap == null || currPhaseID == 0) {
                bmpDrawable = resources.getDrawable(phaseID, null);
                bmp = ((BitmapDrawable) bmpDrawable).getBitmap();
                currPhaseBitmap = bmp;
                currPhaseID = phaseID;
            } else {
                if (currPhaseID != phaseID) {
                    bmpDrawable = resources.getDrawable(phaseID, null);
                    bmp = ((BitmapDrawable) bmpDrawable).getBitmap();
                    currPhaseBitmap = bmp;
                    currPhaseID = phaseID;
                } else {
                    bmp = currPhaseBitmap;
                }
            }


            return bmp;

        }



        /**
         * Formats an epoch-ms time in GMT as yyyyMMdd.HHmmss, the form passed to
         * MoonCalc.getJulDay; 0 gives 19700101.000000. A new formatter is made on each call.
         */
        private String formatDateText(long time) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd.HHmmss", Locale.getDefault());
            Date dt = new Date();
            dt.setTime(time);
            dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
            return dateFormat.format(dt);
        }


        /**
         * Maps a colour name, ignoring case, to a fixed colour; unknown names give the same colour
         * as eclipsered. colorString must not be null, since toLowerCase is called on it.
         */
        private int parseColor(String colorString) {
            int color;
            String cString = colorString.toLowerCase();

            if (cString.equals("eclipsered")) {
                color = Color.parseColor("#aa2300");
            } else if (cString.equals("green")) {
                color = Color.parseColor("#668400");
            } else if (cString.equals("honey")) {
                color = Color.parseColor("#d6ac27");
            } else if (cString.equals("black")) {
                color = Color.parseColor("#000000");
            } else if (cString.equals("white")) {
                color = Color.parseColor("#ffffff");
            } else {
                color = Color.parseColor("#aa2300");
            }
            return color;
        }

        /**
         * Reads the fraction of a coordinate as minutes of arc and returns decimal degrees: 51.3
         * means 51° 30′, so 51 + 0.3 / 0.6 gives about 51.5. The sign is removed before floor and
         * restored after, so -11.3 gives about -11.5 rather than flooring toward -12. Fractions of
         * 0.6 or more carry past the next degree, so 10.9 gives about 11.5.
         */
        private double convertCoordinate(double coord) {
            double c = coord;
            if (coord < 0) c = coord * -1;
            double grad = Math.floor(c);
            double minute = (c - grad) / 0.6;
            double decCoord = grad + minute;
            if (coord < 0) decCoord = decCoord * -1;
            return decCoord;
        }

    }
}
