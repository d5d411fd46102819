/*
 * Plays the host's side for the face. start builds the engine around this object as its
 * SurfaceHolder, so every frame the engine draws lands in the screen bitmap. setVisible, putConfig
 * and the ambient calls then drive it in the order Wear OS would. Tests reach screen and engine
 * directly, and run chains the same steps from system properties and saves two PNG frames.
 */
package brarevia.nowaweb.com.lunawatch;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start. Wear OS is the face's host; here Robolectric stands in for it, and this class does
 * the host's part and no more: it creates the service and its engine, gives the engine a screen
 * (a Bitmap of -Dsize pixels, 320 by default), its properties and visibility, puts the settings
 * of -Dconfig="KEY=value ..." as the companion app would, and writes an interactive and an
 * ambient frame under target/. The tests drive the face through it too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchHost implements SurfaceHolder {
    /**
     * The engine's only drawing target; lockCanvas wraps it, so its pixels are always the last
     * frame drawn.
     */
    Bitmap screen;
    CanvasWatchFaceService.Engine engine;

    /**
     * Creates the face on a size x size screen, as Wear OS does when the face is chosen.
     */
    static WatchHost start(int size, boolean lowBitAmbient) {
        WatchHost host = new WatchHost();
        // ARGB_8888 keeps full colour, so tests can compare exact pixel values.
        host.screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        host.engine = (CanvasWatchFaceService.Engine)
                Robolectric.setupService(MoonWatchAnalogService.class).onCreateEngine();
        // onCreate hands the engine this holder. The properties that follow set only the
        // low_bit_ambient flag.
        host.engine.onCreate(host);
        Bundle properties = new Bundle();
        properties.putBoolean("low_bit_ambient", lowBitAmbient);
        host.engine.onPropertiesChanged(properties);
        return host;
    }

    void setVisible(boolean visible) {
        engine.onVisibilityChanged(visible);
        // Idling runs whatever the engine posted to the main looper before the caller goes on.
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Puts "KEY=value ..." at the config path as the companion app does, each value typed as the
     * face reads its key.
     */
    static void putConfig(String config) {
        DataMap map = new DataMap();
        // Settings are split on runs of whitespace, so values can't hold spaces. An empty config
        // yields one empty string, which is skipped below.
        for (String setting : config.trim().split("\\s+")) {
            if (setting.isEmpty()) {
                continue;
            }
            // A setting without '=' makes indexOf return -1, and substring throws.
            String key = setting.substring(0, setting.indexOf('='));
            String value = setting.substring(setting.indexOf('=') + 1);
            // Keys are typed by name: DETAIL_COLOR and TITLE_TEXT are strings, POSITION_ keys are
            // doubles, MOON_STYLE is an int, and the rest are booleans. For a boolean, anything
            // but "true" in any case reads as false.
            if (key.equals("DETAIL_COLOR") || key.equals("TITLE_TEXT")) {
                map.putString(key, value);
            } else if (key.startsWith("POSITION_")) {
                map.putDouble(key, Double.parseDouble(value));
            } else if (key.equals("MOON_STYLE")) {
                map.putInt(key, Integer.parseInt(value));
            } else {
                map.putBoolean(key, Boolean.parseBoolean(value));
            }
        }
        // A separate client with the Wearable API stands for the companion. The put overwrites the
        // whole item, so only the listed keys are stored.
        GoogleApiClient companion = new GoogleApiClient.Builder(RuntimeEnvironment.getApplication())
                .addApi(Wearable.API).build();
        MoonWatchAnalogUtil.putConfigDataItem(companion, map);
    }

    @Test
    public void run() throws IOException {
        // -Dsize and -Dconfig override the 320-pixel screen and the empty settings.
        WatchHost host = start(Integer.getInteger("size", 320), false);
        host.setVisible(true);
        putConfig(System.getProperty("config", ""));
        // Draws a frame that reflects the config before it is saved.
        host.engine.invalidate();
        host.save("interactive");
        host.engine.onAmbientModeChanged(true);
        host.save("ambient");
    }

    private void save(String mode) throws IOException {
        // The path is relative to the working directory; target/ must exist, or FileOutputStream
        // throws.
        File file = new File("target/watchface-" + mode + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote the " + mode + " frame to " + file.getAbsolutePath());
    }

    @Override
    public Canvas lockCanvas() {
        // Each call wraps the same bitmap, so drawing goes straight into screen.
        return new Canvas(screen);
    }

    @Override
    public Canvas lockCanvas(Rect dirty) {
        return lockCanvas();
    }

    /**
     * Nothing to post: the pixels are already in screen.
     */
    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
    }

    @Override
    public Rect getSurfaceFrame() {
        // The frame equals the bitmap, so the engine lays out for its size.
        return new Rect(0, 0, screen.getWidth(), screen.getHeight());
    }

    @Override
    public Surface getSurface() {
        // No real Surface exists, so callers get null.
        return null;
    }

    /**
     * Callbacks and the remaining setters are ignored, since the bitmap's size and format never
     * change.
     */
    @Override
    public void addCallback(Callback callback) {
    }

    @Override
    public void removeCallback(Callback callback) {
    }

    @Override
    public boolean isCreating() {
        return false;
    }

    @Override
    public void setType(int type) {
    }

    @Override
    public void setFixedSize(int width, int height) {
    }

    @Override
    public void setSizeFromLayout() {
    }

    @Override
    public void setFormat(int format) {
    }

    @Override
    public void setKeepScreenOn(boolean screenOn) {
    }
}
