/*
 * Runs one background pass for a SlideshowEngine2. It first judges from elapsed realtime and the
 * engine's state whether a remote fetch or a new layout is due, then runs the fetch, then calls
 * loadAndLayout. It reads and writes the engine's fields directly. It must clear
 * engine.threadStarted at the end, because drawFrame starts a new pass only while that flag is
 * false. Each stage has its own catch, so an exception in one stage still lets the later stages
 * and the flag reset run.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.os.SystemClock;

final class LoadRunnable implements Runnable {
    final SlideshowEngine2 engine;
    final float width;
    final float height;

    LoadRunnable(SlideshowEngine2 engine, float width, float height) {
        this.engine = engine;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        try {
            long now = SystemClock.elapsedRealtime();
            // Builds the interval in seconds. For example, 5 with "minutes" gives 5*60 = 300, 5
            // with "hours" gives 5*3600 = 18000, and any other unit counts intervalValue as
            // seconds.
            int base = this.engine.intervalValue * (this.engine.intervalUnits.equals("minutes") ? 60 : 1);
            long intervalSeconds = base * (this.engine.intervalUnits.equals("hours") ? 3600 : 1);

            // Check if fetch is needed
            if ((engine.picasaEnabled || engine.instagramEnabled) &&
                ((now - engine.lastFetchTime < 0L) || (now - engine.lastFetchTime) / 1000L >= 60L)) {
                // A fetch is due only with a remote source enabled, and only once per 60 seconds.
                // A negative difference also counts as due. Because lastFetchTime starts at 0, the
                // first pass fetches once the device has been up for 60 seconds.
                engine.needsFetch = true;
            }

            // Check if refresh is needed
            if (engine.currentBitmap == null) {
                engine.needsRefresh = true;
            } else if ((now - engine.lastLoadTime < 0L) || (now - engine.lastLoadTime) / 1000L >= intervalSeconds) {
                // Rebuilds when the interval, counted from the start of the last load, has passed.
                // Again a negative difference counts as due.
                engine.needsRefresh = true;
            } else if (engine.currentBitmap != null &&
                       (engine.currentBitmap.getWidth() != engine.surfaceWidth ||
                        engine.currentBitmap.getHeight() != engine.surfaceHeight)) {
                // After a surface size change the shown bitmap no longer fits the surface, so a
                // new composition is requested.
                engine.needsRefresh = true;
            } else if (engine.loading &&
                       ((now - engine.loadStartTime < 0L) || (now - engine.loadStartTime) / 1000L >= 6L)) {
                // A load that still has loading set 6 or more seconds after it began is requested
                // again.
                engine.needsRefresh = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (engine.needsFetch) {
                // The flag and timestamp are set before the fetch and again after it, so a fetch
                // that throws still counts as done and the next attempt waits another 60 seconds.
                engine.needsFetch = false;
                long fetchTime = SystemClock.elapsedRealtime();
                engine.lastFetchTime = fetchTime;

                try {
                    PhotoLoader feed = new PhotoLoader(engine.context, engine.images, engine.layoutCount);
                    // Clears PhotoLoader's shared static loading flags before this fetch begins.
                    PhotoLoader.feedLoading = false;
                    PhotoLoader.cacheDownloading = false;
                    engine.connected = engine.isNetworkAvailable();
                    feed.connected = engine.connected;
                    feed.searchTag = engine.picasaTags;
                    feed.useTagSearch = engine.useTags;
                    feed.featuredOnly = engine.onlyFeatured;
                    feed.useFeed = engine.picasaEnabled || engine.instagramEnabled;
                    feed.picasaEnabled = engine.picasaEnabled;
                    feed.instagramEnabled = engine.instagramEnabled;
                    ControllerCallback callback = new ControllerCallback(engine);
                    feed.refreshFeed(callback);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                engine.lastFetchTime = fetchTime;
                engine.needsFetch = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Returns at once unless the checks above, or a preference change, set needsRefresh or
            // needsReload.
            engine.loadAndLayout(width, height);
        } catch (Exception e) {
            e.printStackTrace();
        }

        engine.threadStarted = false;
    }
}
