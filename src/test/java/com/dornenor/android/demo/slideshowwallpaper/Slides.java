/*
 * Helpers the tests share. They put single-colour PNG photos into the media store through
 * HostSurfaces and give access to the two settings files. Their waits run the main looper in
 * half-second steps while real time passes for background threads. A photo is known only by its
 * colour: photoAt maps a pixel back to the COLORS index the photo was made with, and photosAt
 * waits until every point asked for maps to one.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test photos of one colour each, and a run of the main looper until a frame shows them. */
final class Slides {
    /**
     * Photo i is filled with COLORS[i], so there can be at most eight distinct photos, and the
     * colours lie far enough apart for photoAt's tolerance. Opaque black is not among them: its
     * nearest entry is more than 30 away, so an empty slot reads as -1.
     */
    static final int[] COLORS = {0xffd01010, 0xff10a020, 0xff1030d0, 0xffe0c010, 0xffb010b0, 0xff10b0c0, 0xfff07010, 0xff604020};

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings(boolean wallpaper) {
        // Pass true for the live wallpaper's settings and false for the full-screen slideshow's;
        // mode 0 is MODE_PRIVATE.
        return context().getSharedPreferences(wallpaper ? "makarovsoftwareslideshowwallpapersettings" : "makarovsoftwarefssswpsettings", 0);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so every pixel keeps its exact colour.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Puts count photos, coloured from COLORS[first] on, into the folder. */
    static void addPhotos(String folder, int first, int count) throws Exception {
        for (int i = first; i < first + count; i++) {
            // Even indices make 320 by 240 landscape photos and odd ones 240 by 320 portrait
            // photos; first + count must stay within the eight COLORS. For example,
            // addPhotos("Holidays", 2, 4) gives photos 2 and 4 in landscape and photos 3 and 5 in
            // portrait.
            Bitmap bitmap = Bitmap.createBitmap(i % 2 == 0 ? 320 : 240, i % 2 == 0 ? 240 : 320, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(COLORS[i]);
            // The file name carries the index, as in photo0.png, so names never repeat across
            // folders.
            HostSurfaces.insertPhoto(context().getContentResolver(), folder, "photo" + i + ".png", png(bitmap));
        }
    }

    /** Which photo of COLORS the frame shows at x, y; -1 for none. */
    static int photoAt(Bitmap frame, int x, int y) {
        int pixel = frame.getPixel(x, y);
        for (int i = 0; i < COLORS.length; i++) {
            // Sums the red, green and blue differences, ignoring alpha, and takes the first colour
            // under 30. For example, a pixel 0xffd21412 differs from COLORS[0] by 2 + 4 + 2 = 8,
            // so it maps to 0.
            if (Math.abs(Color.red(pixel) - Color.red(COLORS[i])) + Math.abs(Color.green(pixel) - Color.green(COLORS[i]))
                    + Math.abs(Color.blue(pixel) - Color.blue(COLORS[i])) < 30) {
                return i;
            }
        }
        return -1;
    }

    /** Runs the main looper for the seconds given, letting load threads finish. */
    static void idle(int seconds) throws Exception {
        // Two 500 ms steps per second of looper time, each followed by 40 ms of real sleep for
        // threads the looper doesn't run. For example, idle(3) is 6 steps: 3 s on the looper and
        // about 240 ms of real time.
        for (int i = 0; i < seconds * 2; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(40);
        }
    }

    /** Runs the main looper half a second at a time, letting load threads finish, until done. */
    static void runUntil(BooleanSupplier done) throws Exception {
        // At most 80 steps, which is 40 s of looper time. The check comes after each step, never
        // before the first.
        for (int i = 0; i < 80; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(40);
            if (done.getAsBoolean()) {
                return;
            }
        }
        // Fails the test with this message once the steps run out.
        assertTrue("the frame never showed what was expected", false);
    }

    /** The photos the frame shows at the points given (x, y pairs), once each shows one. */
    static int[] photosAt(boolean wallpaper, int... points) throws Exception {
        // One entry per x, y pair; a lone last coordinate is dropped.
        int[] photos = new int[points.length / 2];
        runUntil(() -> {
            // The frame is fetched afresh each round, because it stays null until one is drawn and
            // the app may replace it between rounds.
            Bitmap frame = wallpaper ? HostSurfaces.wallpaper : HostSurfaces.screen;
            for (int i = 0; i < photos.length; i++) {
                photos[i] = frame == null ? -1 : photoAt(frame, points[2 * i], points[2 * i + 1]);
                // Stops at the first point with no photo. The array is returned only after a round
                // in which every point matched.
                if (photos[i] < 0) {
                    return false;
                }
            }
            return true;
        });
        return photos;
    }
}
