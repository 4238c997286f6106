/*
 * Click handler for the rate dialog's decline button: it sets the "dontshowagain" flag through the
 * shared editor, which makes every later showRateDialogIfDue call return at once, then closes the
 * dialog.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

import com.dornenor.utils.DebugLog;

final class NoThanksListener implements View.OnClickListener {
    final SharedPreferences.Editor editor;
    final Dialog dialog;

    NoThanksListener(SharedPreferences.Editor editor, Dialog dialog) {
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        if (this.editor != null) {
            this.editor.putBoolean("dontshowagain", true);
            this.editor.commit();
        }
        DebugLog.log("Rate nothanks");
        this.dialog.dismiss();
    }
}
