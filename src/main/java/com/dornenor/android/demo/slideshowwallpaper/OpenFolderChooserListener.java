/*
 * Opens the FSChooseFolders activity when its preference is clicked and shows any launch failure's
 * message as a long toast. It always returns true, so the click counts as handled.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.Intent;
import android.preference.Preference;
import android.widget.Toast;

final class OpenFolderChooserListener implements Preference.OnPreferenceClickListener {
    final FullScreenPreferencesActivity activity;

    OpenFolderChooserListener(FullScreenPreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        try {
            Intent intent = new Intent(this.activity, FSChooseFolders.class);
            this.activity.startActivity(intent);
        }
        catch (Exception exception) {
            Toast.makeText(this.activity.getBaseContext(), exception.getMessage(), Toast.LENGTH_LONG).show();
        }
        return true;
    }
}
