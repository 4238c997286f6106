package com.dornenor.android.demo.slideshowwallpaper;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -B test -Pstart): runs the app in Robolectric, doing the host's part and no more.
 * Puts the photos of -Dstart.photos into the media store, starts MainActivity as the launcher
 * would, then the live wallpaper as the wallpaper system would, and saves a frame of each.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File photos = new File(System.getProperty("start.photos"));
        File out = new File("target/start");
        out.mkdirs();
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        File[] files = photos.listFiles();
        Arrays.sort(files);
        int count = 0;
        for (File file : files) {
            if (file.isFile()) {
                HostSurfaces.insertPhoto(resolver, photos.getName(), file.getName(), Files.readAllBytes(file.toPath()));
                count++;
            }
        }
        System.out.println("Put " + count + " photos of " + photos + " into the media store");

        Robolectric.buildActivity(MainActivity.class).setup();
        save(waitForPhotos(false), new File(out, "main.png"));

        Robolectric.buildActivity(SlideshowWallpaperSettings.class).setup();
        System.out.println("Opened the wallpaper's settings screen once");
        SlideshowWallpaperService service = Robolectric.setupService(SlideshowWallpaperService.class);
        WallpaperService.Engine engine = HostSurfaces.showWallpaper(service);
        engine.onOffsetsChanged(0.5f, 0f, 0.25f, 0f, -HostSurfaces.width / 2, 0);
        save(waitForPhotos(true), new File(out, "wallpaper.png"));
    }

    // Runs the main looper until the frame shows something other than black at its centre.
    private static Bitmap waitForPhotos(boolean wallpaper) throws Exception {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
            Bitmap frame = wallpaper ? HostSurfaces.wallpaper : HostSurfaces.screen;
            if (frame != null && (frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2) & 0xffffff) != 0) {
                return frame;
            }
        }
        throw new AssertionError("no photo was drawn");
    }

    private static void save(Bitmap frame, File file) throws Exception {
        FileOutputStream stream = new FileOutputStream(file);
        frame.compress(Bitmap.CompressFormat.PNG, 100, stream);
        stream.close();
        System.out.println("Drew a " + frame.getWidth() + "x" + frame.getHeight() + " frame: " + file.getAbsolutePath());
    }
}
