/*
 * Runs the live wallpaper, SlideshowWallpaperService, under Robolectric and checks its frames,
 * settings and touch handling, as well as the ChooseFolders screen. setUp gives every test a 480
 * by 800 surface, six photos in two folders, and wallpaper settings of one slot changing every 10
 * seconds. Each test shows the service through HostSurfaces and reads HostSurfaces.wallpaper with
 * Slides to find which photo lies where. Settings are changed with commit while the wallpaper
 * runs, and the tests wait for the frame to follow rather than restarting the service.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperTest {
    private SlideshowWallpaperService service;

    @Before
    public void setUp() throws Exception {
        // Null, so the waits see no frame until this test's engine draws one.
        HostSurfaces.wallpaper = null;
        HostSurfaces.width = 480;
        HostSurfaces.height = 800;
        // Camera gets photos 0 and 1 and Holidays gets photos 2 to 5, so an index below 2 means
        // Camera.
        Slides.addPhotos("Camera", 0, 2);
        Slides.addPhotos("Holidays", 2, 4);
        Slides.settings(true).edit().putBoolean("localFoldersEnabled", true).putString("slideshowwallpaper_Units", "seconds")
                .putInt("slideshowwallpaper_AnimationInterval", 10).putString("slideshowwallpaper_Layouts", "one").commit();
        service = Robolectric.setupService(SlideshowWallpaperService.class);
    }

    private static int center() {
        return Slides.photoAt(HostSurfaces.wallpaper, 240, 400);
    }

    @Test
    public void drawsTheChosenFoldersAndFollowsItsSettings() throws Exception {
        // Only Camera, with a 20 second interval, longer than the folder-change wait below.
        Slides.settings(true).edit().putString("pref_folders", "Camera").putInt("slideshowwallpaper_AnimationInterval", 20).commit();
        HostSurfaces.showWallpaper(service);
        assertTrue(Slides.photosAt(true, 240, 400)[0] < 2);
        // Robolectric's SystemClock advances with the looper, so this measures looper time.
        long changed = SystemClock.elapsedRealtime();
        Slides.settings(true).edit().putString("pref_folders", "Holidays").commit();
        Slides.runUntil(() -> center() >= 2);
        // The folder change must show within 15 s, before the 20 second interval would have run
        // out.
        assertTrue(SystemClock.elapsedRealtime() - changed < 15000);
        int shown = center();
        // The centre must then hold for 4 s before the slideshow moves on to another Holidays
        // photo.
        Slides.idle(4);
        assertEquals(shown, center());
        Slides.runUntil(() -> center() >= 2 && center() != shown);
        Slides.settings(true).edit().putString("slideshowwallpaper_Layouts", "four").commit();
        // Once the four-slot layout applies, points in opposite quarters show different photos.
        Slides.runUntil(() -> Slides.photoAt(HostSurfaces.wallpaper, 120, 218) != Slides.photoAt(HostSurfaces.wallpaper, 360, 605));
    }

    @Test
    public void pansWithTheHomeScreenAndLaysOutAnewForANewSize() throws Exception {
        // Two more photos, 6 and 7, in a third folder. No folder is chosen in this test, so eight
        // photos exist in all.
        Slides.addPhotos("Garden", 6, 2);
        Slides.settings(true).edit().putString("slideshowwallpaper_Layouts", "four").commit();
        WallpaperService.Engine engine = HostSurfaces.showWallpaper(service);
        int left = Slides.photosAt(true, 120, 218)[0];
        // The arguments are x offset 1, y offset 0, x step 0.25, y step 0, x pixels -480 and y
        // pixels 0. That is the last of five home pages (0, 0.25, 0.5, 0.75, 1), one 480-pixel
        // screen to the left.
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -480, 0);
        // The panned frame must show a different photo at the top-left point.
        Slides.runUntil(() -> Slides.photoAt(HostSurfaces.wallpaper, 120, 218) >= 0 && Slides.photoAt(HostSurfaces.wallpaper, 120, 218) != left);

        // The host's size fields and the engine both get 800 by 480, and the old frame is cleared
        // so the wait below needs a frame drawn after the change.
        HostSurfaces.width = 800;
        HostSurfaces.height = 480;
        HostSurfaces.wallpaper = null;
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 800, 480);
        // Points in each half of the landscape frame must show a photo.
        Slides.photosAt(true, 200, 130, 600, 370);
    }

    @Test
    public void showsTheMiddleWhenNotSlidingWithTheScreen() throws Exception {
        Slides.settings(true).edit().putBoolean("pref_EnableSlideWithScreen", false).putString("slideshowwallpaper_Layouts", "four").commit();
        WallpaperService.Engine engine = HostSurfaces.showWallpaper(service);
        int[] shown = Slides.photosAt(true, 120, 218, 360, 218);
        engine.onOffsetsChanged(1f, 0f, 0.25f, 0f, -480, 0);
        // After a second, panning to the last page must have left the photos at both points in
        // place.
        Slides.idle(1);
        assertEquals(shown[0], Slides.photoAt(HostSurfaces.wallpaper, 120, 218));
        assertEquals(shown[1], Slides.photoAt(HostSurfaces.wallpaper, 360, 218));
    }

    private static void doubleTap(WallpaperService.Engine engine) {
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState). These are two 60 ms
        // taps at 100,100, the second pressed 150 ms after the first.
        engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(150, 150, MotionEvent.ACTION_DOWN, 100, 100, 0));
        engine.onTouchEvent(MotionEvent.obtain(150, 210, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void doubleTapOpensTheSettingsOnlyWhileVisible() throws Exception {
        Application application = (Application) Slides.context();
        // The wallpaper system's record of this app's wallpaper as the current one.
        ResolveInfo resolved = application.getPackageManager().resolveService(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(application.getPackageName()), PackageManager.GET_META_DATA);
        // WallpaperInfo's constructor reads the wallpaper's meta-data, so the service is resolved
        // with GET_META_DATA.
        HostSurfaces.ShadowWallpaperSystem.current = new WallpaperInfo(application, resolved);
        WallpaperService.Engine engine = HostSurfaces.showWallpaper(service);
        // A hidden engine must ignore the double tap, so no activity is started on the
        // application.
        HostSurfaces.setVisible(engine, false);
        doubleTap(engine);
        assertNull(shadowOf(application).getNextStartedActivity());
        HostSurfaces.setVisible(engine, true);
        doubleTap(engine);
        // Once the engine is visible, the same taps start SlideshowWallpaperSettings from the
        // application context.
        assertEquals(new ComponentName(application, SlideshowWallpaperSettings.class), shadowOf(application).getNextStartedActivity().getComponent());
    }

    @Test
    public void chooseFoldersSavesAndShowsTheChosenRows() {
        ListView list = Robolectric.buildActivity(ChooseFolders.class).setup().get().getListView();
        // Two rows, one per folder holding photos: Camera and Holidays.
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        // With both rows clicked, the saved value joins the folder names with a slash.
        assertEquals("Camera/Holidays", Slides.settings(true).getString("pref_folders", null));
        list = Robolectric.buildActivity(ChooseFolders.class).setup().get().getListView();
        // A freshly built screen reads both rows back as checked.
        assertTrue(list.isItemChecked(0) && list.isItemChecked(1));
        shadowOf(list).performItemClick(0);
        // Clicking a checked row unchecks it and removes its folder from the saved value.
        assertEquals("Holidays", Slides.settings(true).getString("pref_folders", null));
    }
}
