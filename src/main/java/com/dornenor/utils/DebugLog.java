/*
 * Sends each message at debug level under one fixed log tag.
 */
package com.dornenor.utils;

import android.util.Log;

/**
 * Writes the app's debug messages to the Android log.
 */
public final class DebugLog {

    public static void log(String message) {
        Log.d("SlideshowWallpaper", message);
    }
}
