/*
 * Click handler for the rate dialog's share button; it hands off to AppRater.shareApp to open the
 * system chooser, then dismisses the dialog without changing any preference.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.dornenor.utils.DebugLog;

final class ShareClickListener implements View.OnClickListener {
    final Context context;
    final Dialog dialog;

    ShareClickListener(Context context, Dialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        AppRater.shareApp(this.context);
        DebugLog.log("Rate share");
        this.dialog.dismiss();
    }
}
