/*
 * Renders into two shared bitmaps, screen and wallpaper, that are remade whenever width or height
 * change, and drives a wallpaper engine and the media store as the phone would.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.provider.MediaStore;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.OutputStream;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Host stand-in: the phone's part that Robolectric lacks. Surfaces that lock a canvas over a
 * bitmap (SurfaceView for the full-screen slideshow, BaseSurfaceHolder for the wallpaper), the
 * wallpaper system's part (the current wallpaper, the engine's surface and visibility), and photos
 * put into the media store.
 */
public final class HostSurfaces {
    public static int width = 480;
    public static int height = 800;
    public static Bitmap screen;
    public static Bitmap wallpaper;

    private static Canvas lock(boolean forWallpaper) {
        Bitmap frame = forWallpaper ? wallpaper : screen;
        if (frame == null || frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        if (forWallpaper) {
            wallpaper = frame;
        } else {
            screen = frame;
        }
        return new Canvas(frame);
    }

    @Implements(SurfaceView.class)
    public static class ShadowCanvasSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return lock(false);
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    @Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
    public static class ShadowBaseSurfaceHolder {
        /**
         * Unlike Android, which gives null when the surface cannot be edited, this always returns
         * a canvas over the wallpaper bitmap.
         */
        @Implementation
        protected Canvas lockCanvas() {
            return lock(true);
        }

        /**
         * Nothing is posted to a display, unlike Android; what was drawn just stays in wallpaper.
         */
        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
        }

        /**
         * The format is ignored here.
         */
        @Implementation
        protected void setFormat(int format) {
        }
    }

    /**
     * The wallpaper system's record of the current live wallpaper. It stands in for Robolectric's
     * own shadow of WallpaperManager, which needs SDK 36 classes.
     */
    @Implements(WallpaperManager.class)
    public static class ShadowWallpaperSystem {
        public static WallpaperInfo current;

        @Implementation
        protected WallpaperInfo getWallpaperInfo() {
            return current;
        }
    }

    /** Creates the service's engine and gives it a visible surface, as the wallpaper system does. */
    public static WallpaperService.Engine showWallpaper(WallpaperService service) throws Exception {
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        setVisible(engine, true);
        return engine;
    }

    /** Reports the engine shown or hidden, as the wallpaper system does. */
    public static void setVisible(WallpaperService.Engine engine, boolean visible) throws Exception {
        Field reported = WallpaperService.Engine.class.getDeclaredField("mReportedVisible");
        reported.setAccessible(true);
        reported.setBoolean(engine, visible);
        engine.onVisibilityChanged(visible);
    }

    /** Puts one photo into the media store, in the folder (bucket) given. */
    public static void insertPhoto(ContentResolver resolver, String folder, String name, byte[] data) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, name.endsWith(".png") ? "image/png" : "image/jpeg");
        // Robolectric's media store takes a path's first folder as the photo's bucket.
        values.put(MediaStore.Images.Media.RELATIVE_PATH, folder + "/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        OutputStream out = resolver.openOutputStream(uri);
        out.write(data);
        out.close();
    }
}
