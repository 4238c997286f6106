/*
 * Calls AppRater.shareApp with the preferences activity when its preference is clicked. Any
 * exception's message is shown as a long toast, and the click is always reported as handled.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.preference.Preference;
import android.widget.Toast;

final class OpenPreferenceListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    OpenPreferenceListener(FullScreenPreferencesActivity act) {
        this.activity = act;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            AppRater.shareApp(this.activity);
        } catch (Exception e) {
            Toast.makeText(this.activity.getBaseContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
