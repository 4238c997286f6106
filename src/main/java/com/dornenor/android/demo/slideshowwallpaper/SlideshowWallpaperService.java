/*
 * Makes a new SlideshowEngine each time the system asks, passing the service as both of its
 * arguments. The other members are package state for that engine: gestureDetector starts null, and
 * gestureListener is a plain SimpleOnGestureListener.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.view.GestureDetector;

/**
 * The live wallpaper service. Its engine draws on handler and routes touches through
 * gestureDetector; visible follows the engine's visibility.
 */
public class SlideshowWallpaperService extends WallpaperService {
    final Handler handler = new Handler();
    final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener();
    GestureDetector gestureDetector;
    /**
     * volatile, so a write is seen at once by other threads that read it.
     */
    volatile boolean visible = false;

    @Override
    public Engine onCreateEngine() {
        return new SlideshowEngine(this, this);
    }
}
