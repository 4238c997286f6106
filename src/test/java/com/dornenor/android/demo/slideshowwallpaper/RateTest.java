/*
 * Checks the rating prompt. MainActivity counts launches, AppRater.showRateDialogIfDue shows a
 * dialog only in some states, and each dialog button either starts an activity or changes the
 * saved state. The counters live in the "apprater" preferences, which the tests rewrite to move
 * the prompt in or out of reach. A new dialog is found by comparing ShadowDialog's latest dialog
 * with the one seen before the offer.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RateTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    private final SharedPreferences rater = Slides.context().getSharedPreferences("apprater", 0);
    private MainActivity activity;

    // Offers the prompt once; the dialog if it showed, else null.
    private Dialog offer() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // Moves the looper clock 7 ms and the wall clock at least 1 ms, so no two offers run at
        // the same time on either clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7));
        Thread.sleep(1);
        AppRater.showRateDialogIfDue(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Compares references to find a new dialog. If there was no dialog before and none after,
        // the comparison is false, so null is returned and isShowing is never called on null.
        return dialog != before && dialog.isShowing() ? dialog : null;
    }

    private int shownIn(int offers) throws Exception {
        int shown = 0;
        for (int i = 0; i < offers; i++) {
            Dialog dialog = offer();
            if (dialog != null) {
                shown++;
                // Dismissed so no dialog stays open and each count is of a fresh dialog.
                dialog.dismiss();
            }
        }
        return shown;
    }

    @Test
    public void countsLaunchesAndOffersThePromptOnlyWhenDue() throws Exception {
        // Two launches, the first left running; the checks below expect each launch to raise both
        // counters.
        Robolectric.buildActivity(MainActivity.class).setup();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, Slides.context().getSharedPreferences("startutils", 0).getLong("launch_count", 0));
        assertEquals(2, rater.getLong("launch_count", 0));
        assertNull(ShadowDialog.getLatestDialog());

        // With those two launches, 100 offers show nothing.
        assertEquals(0, shownIn(100));
        // Zero launches, but a first launch five days back.
        rater.edit().putLong("launch_count", 0).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY).commit();
        assertEquals(0, shownIn(5));
        int shown = shownIn(200);
        // From here the prompt shows on some offers but not on all: more than 0 and fewer than 200
        // of them.
        assertTrue(shown > 0 && shown < 200);
    }

    private Dialog prompt() throws Exception {
        // Drops earlier dialogs, so the latest dialog starts out null.
        ShadowDialog.reset();
        // Clears everything, dontshowagain included, before setting 10 launches and a first launch
        // five days ago, so each button starts from the same state.
        rater.edit().clear().putLong("launch_count", 10).putLong("date_firstlaunch", System.currentTimeMillis() - 5 * DAY).commit();
        for (int i = 0; i < 300; i++) {
            Dialog dialog = offer();
            if (dialog != null) {
                return dialog;
            }
        }
        throw new AssertionError("the prompt never showed");
    }

    /**
     * Clicks the child at index button of the ViewGroup at the top of the dialog's content; the
     * tests use indices 1 to 4. The dialog must close, and the method returns the activity it
     * started, or null.
     */
    private Intent click(Dialog dialog, int button) {
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(button).performClick();
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void eachButtonDoesWhatItsListenerSays() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent rate = click(prompt(), 1);
        assertEquals("market://details?id=com.example.android.demo.slideshowwallpaper", rate.getDataString());
        assertTrue(rater.getBoolean("dontshowagain", false));
        assertEquals(0, shownIn(50));

        // Button 2 starts nothing and restarts the count: launch_count goes to 0 and the first
        // launch to within the last day.
        assertNull(click(prompt(), 2));
        assertEquals(0, rater.getLong("launch_count", -1));
        assertTrue(System.currentTimeMillis() - rater.getLong("date_firstlaunch", 0) < DAY);

        // Button 3 starts nothing and sets dontshowagain. prompt() cleared the flag, so this value
        // comes from this button alone.
        assertNull(click(prompt(), 3));
        assertTrue(rater.getBoolean("dontshowagain", false));

        // Button 4 starts a chooser and leaves dontshowagain unset.
        Intent share = click(prompt(), 4);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertFalse(rater.getBoolean("dontshowagain", false));
    }
}
