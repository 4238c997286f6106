/*
 * Robolectric tests of the online path. Before the first test, a Java program is started on a free
 * local port to serve three single-colour PNGs, two at the root and one under featured. The system
 * properties then point both feed addresses at it. Each test sets preferences, starts the
 * full-screen activity or the wallpaper service, and polls until files appear in the cache folder
 * or the expected colour shows at the centre of the screen.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The online photos, from the stand-in feed server (stubs/FeedServer.java) on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedTest {
    private static Process server;

    @Before
    public void startServer() throws Exception {
        // Cleared before every test, so a surface left by an earlier test is never read.
        HostSurfaces.screen = null;
        HostSurfaces.wallpaper = null;
        // The server starts once and serves all tests of the class.
        if (server != null) {
            return;
        }
        File folder = Files.createTempDirectory("feed").toFile();
        new File(folder, "featured").mkdir();
        String[] names = {"red-sunset.png", "green-tree.png", "featured/blue-sky.png"};
        for (int i = 0; i < names.length; i++) {
            Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            // Photo i gets colour i, so the tests identify a shown photo by index, e.g. 2 for
            // featured/blue-sky.png.
            bitmap.eraseColor(Slides.COLORS[i]);
            Files.write(new File(folder, names[i]).toPath(), Slides.png(bitmap));
        }
        // Binding port 0 picks a free port, which is released again for the server to take.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        // Runs the server straight from its source file with the photo folder and port; inheritIO
        // puts its output in the test log.
        server = new ProcessBuilder("java", "stubs/FeedServer.java", folder.getPath(), String.valueOf(port)).inheritIO().start();
        // PhotoLoader reads these properties in place of its built-in addresses.
        System.setProperty("slideshow.picasa", "http://127.0.0.1:" + port);
        System.setProperty("slideshow.instagram", "http://127.0.0.1:" + port + "/popular");
        // Waits at most about 30 seconds, 300 tries 100 ms apart, until the server accepts a
        // connection.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static List<String> cached() {
        String[] names = new File(PhotoLoader.cacheDir(Slides.context())).list();
        // A missing folder lists as null and counts as no photos.
        List<String> photos = new java.util.ArrayList<String>(names == null ? Arrays.asList() : Arrays.asList(names));
        // Without .nomedia, the count covers only downloaded photos.
        photos.remove(".nomedia");
        return photos;
    }

    private static int center() {
        // Colour index of the photo at 240,400 on the full-screen surface.
        return Slides.photoAt(HostSurfaces.screen, 240, 400);
    }

    @Test
    public void bothSlideshowsDownloadAndShowTheFeedsPhotos() throws Exception {
        // Local folders are off and featured-only is off, so the three served files are the only
        // photos.
        Slides.settings(false).edit().putBoolean("localFoldersEnabled", false).putBoolean("picasaEnabled", true)
                .putBoolean("pref_OnlyFeaturedFotos", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        Slides.runUntil(() -> cached().size() == 3);
        Slides.photosAt(false, 240, 400);

        // Emptying the folder means the next wait needs three files again.
        for (File file : new File(PhotoLoader.cacheDir(Slides.context())).listFiles()) {
            file.delete();
        }
        Slides.settings(true).edit().putBoolean("instagramEnabled", true).commit();
        HostSurfaces.showWallpaper(Robolectric.setupService(SlideshowWallpaperService.class));
        Slides.runUntil(() -> cached().size() == 3);
        Slides.photosAt(true, 240, 400);
    }

    @Test
    public void featuredOnlyAndTagsFetchOnlyTheirPhotos() throws Exception {
        Slides.settings(false).edit().putBoolean("localFoldersEnabled", false).putBoolean("picasaEnabled", true)
                .putBoolean("pref_OnlyFeaturedFotos", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        // Featured only: the blue photo, index 2, must show, and it must be the only file cached.
        Slides.runUntil(() -> center() == 2);
        assertEquals(1, cached().size());

        // With tags on and "green", the green photo, index 1, must show, again as the only cached
        // file.
        Slides.settings(false).edit().putBoolean("pref_OnlyFeaturedFotos", false).putBoolean("pref_UseTags", true)
                .putString("picasaTags", "green").commit();
        Slides.runUntil(() -> center() == 1);
        assertEquals(1, cached().size());
        // download creates .nomedia next to the photos.
        assertTrue(new File(PhotoLoader.cacheDir(Slides.context()), ".nomedia").exists());
    }

    @Test
    public void featuredOnlyStaysOffUntilChosen() throws Exception {
        // Both slideshows start with default settings; only the time unit is changed before
        // checking.
        Robolectric.buildActivity(MainActivity.class).setup();
        SlideshowEngine engine = (SlideshowEngine) HostSurfaces.showWallpaper(Robolectric.setupService(SlideshowWallpaperService.class));
        Slides.settings(false).edit().putString("slideshowwallpaper_Units", "seconds").commit();
        Slides.settings(true).edit().putString("slideshowwallpaper_Units", "seconds").commit();
        assertFalse(MainActivity.engine.onlyFeatured);
        assertFalse(engine.onlyFeatured);
    }

    @Test
    public void fetchesNothingWhileNotConnected() throws Exception {
        ConnectivityManager connectivity = Slides.context().getSystemService(ConnectivityManager.class);
        // With no active network reported, nothing may be downloaded.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Slides.settings(false).edit().putBoolean("picasaEnabled", true).putBoolean("pref_OnlyFeaturedFotos", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ten rounds with 100 ms pauses leave time for any fetch to run before the count is
        // checked.
        for (int i = 0; i < 10; i++) {
            Slides.runUntil(() -> true);
            Thread.sleep(100);
        }
        assertEquals(0, cached().size());
    }
}
