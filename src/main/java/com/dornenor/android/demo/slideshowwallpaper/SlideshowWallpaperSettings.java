/*
 * Names the settings file before inflating wallpaper_settings, so every row reads and writes the
 * same file that ChooseFolders uses.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The live wallpaper's settings screen, on the settings file that SlideshowEngine reads.
 */
public class SlideshowWallpaperSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName("makarovsoftwareslideshowwallpapersettings");
        addPreferencesFromResource(R.xml.wallpaper_settings);
    }
}
