/*
 * Stand-in for the Wear support library's CanvasWatchFaceService, which no registry here serves:
 * only the members MoonWatchAnalogService calls. The host's part (calling these callbacks and
 * giving a surface) is done by Wear OS on a watch and by the start and the tests here.
 */
package android.support.wearable.watchface;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * Ambient state is kept only by this method here, so an override that skips super leaves
 * isInAmbientMode false, while the real engine tracks it itself.
 */
public abstract class CanvasWatchFaceService extends WallpaperService {

    @Override
    public abstract Engine onCreateEngine();

    public class Engine extends WallpaperService.Engine {
        private SurfaceHolder surfaceHolder;
        private WatchFaceStyle watchFaceStyle;
        private boolean inAmbientMode;
        private boolean visible;

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            surfaceHolder = holder;
        }

        public void setWatchFaceStyle(WatchFaceStyle style) {
            watchFaceStyle = style;
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            this.inAmbientMode = inAmbientMode;
        }

        public final boolean isInAmbientMode() {
            return inAmbientMode;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            this.visible = visible;
        }

        /**
         * The host never attaches a real window, so visibility is what it last reported.
         */
        @Override
        public boolean isVisible() {
            return visible;
        }

        /**
         * Draws a frame at once onto the surface given to onCreate.
         */
        public void invalidate() {
            // The real engine only schedules the redraw.
            Canvas canvas = surfaceHolder.lockCanvas();
            try {
                onDraw(canvas, surfaceHolder.getSurfaceFrame());
            } finally {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }
    }
}
