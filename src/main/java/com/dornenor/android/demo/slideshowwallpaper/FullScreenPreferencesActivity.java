/*
 * Points the preference manager at the full-screen settings file before inflating the screen, then
 * wires five rows to listener objects that each hold this activity. The two static methods act on
 * a given activity and end by closing it or rebuilding its screen.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/**
 * The full-screen slideshow's settings screen, on the settings file that SlideshowEngine2 reads.
 */
public class FullScreenPreferencesActivity extends PreferenceActivity {
    static final String SETTINGS = "makarovsoftwarefssswpsettings";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before addPreferencesFromResource, or the inflated rows would bind to the
        // default settings file.
        getPreferenceManager().setSharedPreferencesName(SETTINGS);
        showPreferences();
    }

    private void showPreferences() {
        addPreferencesFromResource(R.xml.fullscreen_settings);
        findPreference("pref_ChooseFolders").setOnPreferenceClickListener(new OpenFolderChooserListener(this));
        findPreference("pref_Share").setOnPreferenceClickListener(new OpenPreferenceListener(this));
        findPreference("pref_SetWallpaper").setOnPreferenceClickListener(new OpenWallpaperChooserListener(this));
        findPreference("pref_Refresh").setOnPreferenceClickListener(new RefreshPreferenceListener(this));
        findPreference("pref_Reset").setOnPreferenceClickListener(new ResetPreferenceListener(this));
    }

    // Refresh: back on the slideshow, new photos are laid out at once and online ones fetched anew.
    static void refreshSlideshow(FullScreenPreferencesActivity activity) {
        // The field is null until a MainActivity has created an engine; then only the activity
        // closes.
        SlideshowEngine2 engine = MainActivity.engine;
        if (engine != null) {
            engine.needsFetch = true;
            SlideshowEngine2.requestRefresh(engine);
        }
        activity.finish();
    }

    // Reset: the settings go back to their defaults, and the screen is shown anew with them.
    static void resetSettings(FullScreenPreferencesActivity activity) {
        // setDefaultValues with readAgain true writes every default from the XML, even if defaults
        // were applied before; without it, the just-emptied file would stay empty.
        activity.getSharedPreferences(SETTINGS, MODE_PRIVATE).edit().clear().commit();
        PreferenceManager.setDefaultValues(activity, SETTINGS, MODE_PRIVATE, R.xml.fullscreen_settings, true);
        // addPreferencesFromResource adds to the current screen, so dropping it first keeps the
        // old rows, still showing pre-reset values, from being duplicated.
        activity.setPreferenceScreen(null);
        activity.showPreferences();
    }
}
