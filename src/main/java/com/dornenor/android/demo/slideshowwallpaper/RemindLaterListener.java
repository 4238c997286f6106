/*
 * Click handler for postponing the rate prompt: resetting the count to 0 and the first-launch time
 * to now means showRateDialogIfDue needs six more counted launches and four more days before its
 * random draw runs again.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.dornenor.utils.DebugLog;

final class RemindLaterListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;

    RemindLaterListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (this.editor != null) {
            this.editor.putLong("date_firstlaunch", System.currentTimeMillis());
            this.editor.putLong("launch_count", 0L);
            this.editor.commit();
            DebugLog.log("Rate remind later");
        }
        this.dialog.dismiss();
    }
}
