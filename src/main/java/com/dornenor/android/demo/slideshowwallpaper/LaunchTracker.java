/*
 * Counts launches and keeps the first-launch time in the "startutils" preferences, separate from
 * the rate dialog's own counters. It mirrors the latest values, plus this session's start time, in
 * static fields. Each call increments the count and stores a start time only when none is saved
 * yet.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.Context;
import android.content.SharedPreferences;

public final class LaunchTracker {
    private static long sessionStartTime = 0;
    private static long launchCount = 0;
    private static long firstLaunchTime = 0;

    public static void recordLaunch(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("startutils", Context.MODE_PRIVATE);
        sessionStartTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();
        long count = prefs.getLong("launch_count", 0L) + 1;
        editor.putLong("launch_count", count);
        launchCount = count;
        long date_firstLaunch = prefs.getLong("date_firstlaunch", 0L);
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }
        firstLaunchTime = date_firstLaunch;
        editor.commit();
    }
}
