/*
 * Decides on each call whether to show a rate prompt and, if so, builds the dialog in code with
 * four buttons wired to listener classes in this package. Launch count and first-launch time live
 * in the "apprater" preferences. The editor is handed to the listeners, so a click can later set
 * the suppress flag or restart the wait. shareApp serves the share button.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dornenor.utils.DebugLog;

import java.util.Random;

public final class AppRater {

    public static void showRateDialogIfDue(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // Once a listener has set this flag, the method neither counts launches nor shows anything
        // again.
        if (!prefs.getBoolean("dontshowagain", false)) {
            final SharedPreferences.Editor editor = prefs.edit();
            long count = prefs.getLong("launch_count", 0L) + 1;
            editor.putLong("launch_count", count);
            long date_firstLaunch = prefs.getLong("date_firstlaunch", 0L);
            // Zero means nothing is stored yet, so this launch starts the waiting period.
            if (date_firstLaunch == 0) {
                date_firstLaunch = System.currentTimeMillis();
                editor.putLong("date_firstlaunch", date_firstLaunch);
            }
            // At least 6 launches and 4 days since the first launch, then shown at random
            if (count >= 6 && System.currentTimeMillis() >= date_firstLaunch + 345600000) {
                Random random = new Random();
                random.setSeed(System.currentTimeMillis());
                // nextInt(500) yields 0 to 499, and the inclusive band 250 to 350 holds 101
                // values, so a qualifying call shows the dialog about one time in five (101/500).
                int randomTime = random.nextInt(500);
                if (randomTime <= 350 && randomTime >= 250) {
                    DebugLog.log("Show rate dialog");
                    final Dialog dialog = new Dialog(context);
                    dialog.setTitle(context.getString(R.string.rate) + " Slideshow Wallpaper");
                    LinearLayout ll = new LinearLayout(context);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    TextView tv = new TextView(context);
                    tv.setText(context.getString(R.string.ifyouenjoy) + " Slideshow Wallpaper" + context.getString(R.string.pleaserate) + "\n" + context.getString(R.string.pleasegoogleplus) + "\n" + context.getString(R.string.thanksforsupport));
                    tv.setWidth(240);
                    tv.setPadding(4, 0, 4, 10);
                    ll.addView(tv);
                    Button b1 = new Button(context);
                    b1.setText(context.getString(R.string.rate) + " Slideshow Wallpaper");
                    b1.setOnClickListener(new RateClickListener(editor, context, dialog));
                    ll.addView(b1);
                    Button b2 = new Button(context);
                    b2.setText(R.string.remindlater);
                    b2.setOnClickListener(new RemindLaterListener(editor, dialog));
                    ll.addView(b2);
                    Button b3 = new Button(context);
                    b3.setText(R.string.nothanks);
                    b3.setOnClickListener(new NoThanksListener(editor, dialog));
                    ll.addView(b3);
                    Button b4 = new Button(context);
                    b4.setText(R.string.str_sharebutton);
                    b4.setOnClickListener(new ShareClickListener(context, dialog));
                    ll.addView(b4);
                    dialog.setContentView(ll);
                    dialog.show();
                }
            }
            // Runs whether or not the dialog appears, so the incremented count and first-launch
            // time are saved on every call that is not suppressed; changes a listener makes later
            // are committed by that listener.
            editor.commit();
        }
    }

    /**
     * Builds a plain-text send intent with the app name as subject and the share text plus a store
     * link for this package as body, and offers it through a chooser.
     */
    public static void shareApp(Context mContext) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.app_name));
        String applicationCode = mContext.getPackageName();
        sharingIntent.putExtra(Intent.EXTRA_TEXT, mContext.getResources().getString(R.string.str_sharetext) + "\n\nhttps://play.google.com/store/apps/details?id=" + applicationCode);
        mContext.startActivity(Intent.createChooser(sharingIntent, mContext.getResources().getString(R.string.str_sharetype)));
    }
}
