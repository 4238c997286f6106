/*
 * Sends the user to the system screen for choosing this app's live wallpaper when its preference
 * is clicked. On API 16 and up it opens the change-live-wallpaper screen with this app's service
 * named directly. On older versions it shows a hint toast and opens the general live wallpaper
 * chooser. Any exception's message appears as a long toast, and the click is always reported as
 * handled.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.widget.Toast;

final class OpenWallpaperChooserListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    OpenWallpaperChooserListener(FullScreenPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // The service's class name is this app's package name followed by
                // ".SlideshowWallpaperService".
                ComponentName component = new ComponentName(this.activity.getBaseContext().getPackageName(), this.activity.getBaseContext().getPackageName() + ".SlideshowWallpaperService");
                Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);
                this.activity.startActivity(intent);
            } else {
                Toast.makeText(this.activity.getBaseContext(), R.string.str_FindWallpaper, Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
                // Request code 1 marks this launch when its result comes back to the activity.
                this.activity.startActivityForResult(intent, 1);
            }
        }
        catch (Exception ex) {
            Toast.makeText(this.activity.getBaseContext(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
