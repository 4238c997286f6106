/*
 * Drives the full-screen slideshow, MainActivity, and its settings screens under Robolectric, and
 * checks what they draw by reading pixel colours from HostSurfaces.screen through Slides. Each
 * test puts single-colour photos into the media store and writes the preferences it needs with
 * commit before it builds an activity. It then runs the main looper until the frame shows photos
 * at the points asked for. HostSurfaces.screen is one static frame shared by all tests, so it is
 * set to null before each activity starts, and the waits treat a null frame as not ready yet.
 * Settings screens are built directly, because a click only records the intent it starts.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullScreenTest {

    @Before
    public void setUp() {
        // The frame is static and outlives a test, so without this a frame left by an earlier test
        // could pass this test's first wait.
        HostSurfaces.screen = null;
    }

    /**
     * Stores the layout synchronously, so it is saved before setup creates, starts and resumes
     * MainActivity. Nulling the frame makes the next photosAt wait for this activity's own frame,
     * not the one a destroyed activity left.
     */
    private static ActivityController<MainActivity> start(String layout) {
        Slides.settings(false).edit().putString("slideshowwallpaper_Layouts", layout).commit();
        HostSurfaces.screen = null;
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    // Each slot, as two opposite corners, shows one photo, and no photo shows twice.
    private static void assertSlots(int[] photos) {
        HashSet<Integer> seen = new HashSet<Integer>();
        // Takes the points two by two, so for "four" 8 points give 4 slots, with photos[0] and
        // photos[1] for the first slot and so on.
        for (int i = 0; i < photos.length; i += 2) {
            assertEquals(photos[i], photos[i + 1]);
            // add returns false for a photo already seen, so two slots sharing a photo fail here.
            assertTrue(seen.add(photos[i]));
        }
    }

    @Test
    public void showsEachLayoutInItsSlots() throws Exception {
        // Four photos, indices 0 to 3, so even the four-slot layout can give every slot a
        // different one.
        Slides.addPhotos("Camera", 0, 4);
        ActivityController<MainActivity> activity = start("one");
        // The two corner points of the single slot span the frame from 2,2 to 477,797.
        assertSlots(Slides.photosAt(false, 2, 2, 477, 797));
        activity.destroy();
        activity = start("two");
        // Two slots stacked: rows 2 to 397 and rows 402 to 797, and the rows between them belong
        // to neither.
        assertSlots(Slides.photosAt(false, 2, 2, 477, 397, 2, 402, 477, 797));
        activity.destroy();
        start("four");
        // Four slots, split between columns 237 and 242 and between rows 397 and 402. This last
        // activity stays up until the test ends.
        assertSlots(Slides.photosAt(false, 2, 2, 237, 397, 242, 2, 477, 397, 2, 402, 237, 797, 242, 402, 477, 797));
    }

    private static int center() {
        // The frame's centre, 240,400; the result is -1 while the pixel there matches no photo.
        return Slides.photoAt(HostSurfaces.screen, 240, 400);
    }

    @Test
    public void changesPhotosAfterTheInterval() throws Exception {
        Slides.addPhotos("Camera", 0, 3);
        // A 10 second interval, so the checks below fall both before and after one change.
        Slides.settings(false).edit().putString("slideshowwallpaper_Units", "seconds").putInt("slideshowwallpaper_AnimationInterval", 10).commit();
        start("one");
        // Waits for the first frame with a photo before any time is counted.
        Slides.photosAt(false, 240, 400);
        Slides.idle(3);
        int first = center();
        Slides.idle(4);
        // Three seconds plus four is seven, still short of the 10 second interval, so the centre
        // must not have changed yet.
        assertEquals(first, center());
        // Allows up to 40 more seconds of looper time for a different photo. A -1 is not taken as
        // a change, so a pixel that matches no photo can't pass.
        Slides.runUntil(() -> center() >= 0 && center() != first);
    }

    private static Intent click(PreferenceActivity activity, String key) {
        Preference preference = activity.findPreference(key);
        // The listener must report the click as handled. Robolectric records the activity it
        // starts rather than launching it, and gives null when none was started.
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void settingsScreenReachesTheSlideshow() throws Exception {
        Slides.addPhotos("Camera", 0, 4);
        Slides.settings(false).edit().putString("slideshowwallpaper_Units", "seconds").putInt("slideshowwallpaper_AnimationInterval", 2).commit();
        MainActivity activity = start("one").get();
        Slides.photosAt(false, 240, 400);
        ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
        // Clicking the slideshow's first content view only records an intent for
        // FullScreenPreferencesActivity, so the settings screen is built by hand on the next line.
        assertEquals(new ComponentName(activity, FullScreenPreferencesActivity.class), shadowOf(activity).getNextStartedActivity().getComponent());
        PreferenceActivity settings = Robolectric.buildActivity(FullScreenPreferencesActivity.class).setup().get();
        ((ListPreference) settings.findPreference("slideshowwallpaper_Layouts")).setValue("four");
        // ListPreference.setValue persists the value, so the running slideshow must switch to four
        // slots without a restart. The two opposite corners, which are one slot under layout one,
        // must then come to show different photos.
        Slides.runUntil(() -> Slides.photoAt(HostSurfaces.screen, 2, 2) != Slides.photoAt(HostSurfaces.screen, 477, 797));
    }

    @Test
    public void choosesFoldersForTheSlideshow() throws Exception {
        // Photos 0 and 1 go to Camera, and photos 2 and 3 go to Holidays.
        Slides.addPhotos("Camera", 0, 2);
        Slides.addPhotos("Holidays", 2, 2);
        PreferenceActivity settings = Robolectric.buildActivity(FullScreenPreferencesActivity.class).setup().get();
        assertEquals(new ComponentName(settings, FSChooseFolders.class), click(settings, "pref_ChooseFolders").getComponent());
        ListView list = Robolectric.buildActivity(FSChooseFolders.class).setup().get().getListView();
        // Row 1 holds Holidays.
        assertEquals("Holidays", list.getItemAtPosition(1).toString());
        shadowOf(list).performItemClick(1);
        // The row click alone saves the folder, with no other button pressed.
        assertEquals("Holidays", Slides.settings(false).getString("pref_folders", null));
        // Freshly built screens read the choice back from the settings: Holidays checked, Camera
        // not.
        assertTrue(Robolectric.buildActivity(FSChooseFolders.class).setup().get().getListView().isItemChecked(1));
        assertFalse(Robolectric.buildActivity(FSChooseFolders.class).setup().get().getListView().isItemChecked(0));
        start("one");
        // Three checks, each 61 seconds of looper time apart; each must find a Holidays photo,
        // index 2 or 3, at the centre.
        for (int i = 0; i < 3; i++) {
            assertTrue(Slides.photosAt(false, 240, 400)[0] >= 2);
            Slides.idle(61);
        }
    }

    @Test
    public void sharesAndSetsTheWallpaper() {
        PreferenceActivity settings = Robolectric.buildActivity(FullScreenPreferencesActivity.class).setup().get();
        Intent chooser = click(settings, "pref_Share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text ends with id= followed by the app's package name.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + settings.getPackageName()));
        Intent wallpaper = click(settings, "pref_SetWallpaper");
        assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", wallpaper.getAction());
        // The component extra points the live wallpaper picker at SlideshowWallpaperService.
        assertEquals(new ComponentName(settings, SlideshowWallpaperService.class),
                wallpaper.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT"));
    }

    @Test
    public void refreshLaysOutAnewAndResetRestoresTheDefaults() throws Exception {
        Slides.addPhotos("Camera", 0, 3);
        start("one");
        Slides.photosAt(false, 240, 400);
        Slides.idle(2);
        // Waits for a photo and lets two seconds pass, then notes which photo is at the centre.
        int first = center();
        PreferenceActivity settings = Robolectric.buildActivity(FullScreenPreferencesActivity.class).setup().get();
        // Refresh starts no activity and closes the settings screen.
        assertNull(click(settings, "pref_Refresh"));
        assertTrue(settings.isFinishing());
        // After Refresh, the centre must come to show another photo within the 40 seconds that
        // runUntil allows.
        Slides.runUntil(() -> center() >= 0 && center() != first);

        // Non-default values, so the reset below has something to undo.
        Slides.settings(false).edit().putString("slideshowwallpaper_Layouts", "four").putInt("slideshowwallpaper_AnimationInterval", 7).commit();
        ActivityController<FullScreenPreferencesActivity> controller = Robolectric.buildActivity(FullScreenPreferencesActivity.class).setup();
        // A screen built after the commit shows the saved layout.
        assertEquals("four", ((ListPreference) controller.get().findPreference("slideshowwallpaper_Layouts")).getValue());
        click(controller.get(), "pref_Reset");
        // Reset writes an interval of 1 and layout one to the settings. It also updates the
        // ListPreference on the screen that stays open, without that screen being rebuilt.
        assertEquals(1, Slides.settings(false).getInt("slideshowwallpaper_AnimationInterval", 0));
        assertEquals("one", Slides.settings(false).getString("slideshowwallpaper_Layouts", null));
        assertEquals("one", ((ListPreference) controller.get().findPreference("slideshowwallpaper_Layouts")).getValue());
    }
}
