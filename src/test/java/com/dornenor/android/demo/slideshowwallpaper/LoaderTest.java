/*
 * Checks how loaded photos are placed. With fewer photos than slots, the spare slots stay black. A
 * landscape photo is turned a quarter clockwise into a portrait slot, either by its EXIF
 * orientation or by the auto-rotate setting. The photos are single colours, or a red and blue
 * split, taken from Slides.COLORS, and frames are read through HostSurfaces.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoaderTest {

    @Test
    public void leavesSlotsEmptyWhenPhotosRunShort() throws Exception {
        // Clears the static wallpaper frame, so photosAt waits for a frame drawn in this test.
        HostSurfaces.wallpaper = null;
        Slides.addPhotos("Camera", 0, 2);
        // Writes the wallpaper settings, not the full-screen ones: local folders on and the
        // two-slot layout, with only photos 0 and 1 to fill it.
        Slides.settings(true).edit().putBoolean("localFoldersEnabled", true).putString("slideshowwallpaper_Layouts", "two").commit();
        HostSurfaces.showWallpaper(Robolectric.setupService(SlideshowWallpaperService.class));
        // Waits until both points at x 360 show a photo; they must be different photos.
        int[] shown = Slides.photosAt(true, 360, 218, 360, 605);
        assertNotEquals(shown[0], shown[1]);
        // The points at x 120 must stay opaque black, 0xff000000, with no photos left over for
        // them.
        assertEquals(0xff000000, HostSurfaces.wallpaper.getPixel(120, 218));
        assertEquals(0xff000000, HostSurfaces.wallpaper.getPixel(120, 605));
    }

    // A landscape photo, red on the left and blue on the right.
    private static Bitmap halves() {
        // 320 by 240, so landscape. COLORS[2] fills it and COLORS[0] covers the left 160 columns,
        // so photoAt reads the halves as indices 0 and 2.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Slides.COLORS[2]);
        Paint paint = new Paint();
        paint.setColor(Slides.COLORS[0]);
        new Canvas(bitmap).drawRect(0, 0, 160, 240, paint);
        return bitmap;
    }

    // Turned a quarter clockwise into the portrait screen, the left half comes out on top.
    private static void assertTurned(String folder, String setting) throws Exception {
        // Writes only the full-screen settings: the folder and one rotate flag.
        Slides.settings(false).edit().putString("pref_folders", folder).putBoolean(setting, true).commit();
        HostSurfaces.screen = null;
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Points near the top and bottom of the centre column. The top must show the left half (0)
        // and the bottom the right half (2).
        int[] shown = Slides.photosAt(false, 240, 100, 240, 700);
        assertEquals(0, shown[0]);
        assertEquals(2, shown[1]);
        activity.destroy();
        // Clears every full-screen setting, so one call's flag does not carry into the next call.
        Slides.settings(false).edit().clear().commit();
    }

    @Test
    public void turnsPhotosByExifAndToFitTheSlot() throws Exception {
        // A PNG with no EXIF data, in folder Plain, for the auto-rotate case.
        HostSurfaces.insertPhoto(Slides.context().getContentResolver(), "Plain", "plain.png", Slides.png(halves()));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 100. photoAt matches colours within a tolerance, so small JPEG colour shifts
        // still count as the right photo.
        halves().compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        byte[] plain = jpeg.toByteArray();
        // An EXIF segment after the JPEG's start: orientation 6, turn a quarter clockwise.
        byte[] exif = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 34, 'E', 'x', 'i', 'f', 0, 0, 'M', 'M', 0, 42, 0, 0, 0, 8,
            0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0};
        jpeg.reset();
        jpeg.write(exif);
        // Skips the encoded JPEG's own first two bytes, its start marker, since the array above
        // already opens with one.
        jpeg.write(plain, 2, plain.length - 2);
        HostSurfaces.insertPhoto(Slides.context().getContentResolver(), "Exif", "exif.jpg", jpeg.toByteArray());

        // Each call clears the settings it wrote, so the Plain check runs with EXIF rotation off.
        assertTurned("Exif", "pref_EnableExifRotate");
        assertTurned("Plain", "pref_EnableAutoRotate");
    }
}
