/*
 * Click handler for the rate dialog's main button: it marks the prompt as answered, tries to open
 * the store page, and then closes the dialog.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.dornenor.utils.DebugLog;

final class RateClickListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Context context;
    final Dialog dialog;

    RateClickListener(SharedPreferences.Editor editor, Context context, Dialog dialog) {
        this.editor = editor;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // The flag is committed before the store is opened, so the prompt stays suppressed even if
        // no app can handle the link.
        if (this.editor != null) {
            this.editor.putBoolean("dontshowagain", true);
            this.editor.commit();
        }
        try {
            this.context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.android.demo.slideshowwallpaper")));
        } catch (ActivityNotFoundException e) {
            // No app store to open the page; the dialog still closes.
        }
        this.dialog.dismiss();
        DebugLog.log("Rate");
    }
}
