/*
 * Calls FullScreenPreferencesActivity.refreshSlideshow with the owning activity when its
 * preference is clicked. Any exception's message appears as a long toast, and the method always
 * returns true.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.preference.Preference;
import android.widget.Toast;

final class RefreshPreferenceListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    RefreshPreferenceListener(FullScreenPreferencesActivity act) {
        this.activity = act;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            FullScreenPreferencesActivity.refreshSlideshow(this.activity);
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
