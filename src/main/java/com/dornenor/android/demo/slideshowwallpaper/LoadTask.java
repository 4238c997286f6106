/*
 * Background job, started on its own thread by the engine's startLoad, that decides whether new
 * images are due and then rebuilds them. It turns elapsed times and the current bitmap's size into
 * the engine's refresh flags, refetches the remote feed if asked, then calls loadBitmaps, which
 * does nothing unless a flag is set.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.os.SystemClock;

final class LoadTask implements Runnable {
	final SlideshowEngine engine;
	final float x;
	final float y;

	LoadTask(SlideshowEngine engine, float x, float y) {
		this.engine = engine;
		this.x = x;
		this.y = y;
	}

	@Override
	public final void run() {
		try {
			long currentTime = SystemClock.elapsedRealtime();
			// "minutes" multiplies the interval by 60, "hours" by 3600 and any other unit by 1, so
			// 5 minutes gives 300 seconds.
			int unitMultiplier = engine.units.equals("minutes") ? 60 : 1;
			int multiplier = unitMultiplier * (engine.units.equals("hours") ? 3600 : 1);
			int animationSeconds = engine.animationInterval * multiplier;

			if (engine.picasaEnabled || engine.instagramEnabled) {
				long timeDiff = currentTime - engine.lastRemoteTime;
				long intervalSeconds = timeDiff / 1000;
				// With a remote source on, the feed is refetched at most once every 60 seconds; a
				// negative difference also counts as due.
				if (timeDiff < 0 || intervalSeconds >= 60) {

					engine.needsRemoteRefresh = true;
				}
			}

			// With no image shown yet, a load is due at once, whatever the interval.
			if (engine.currentBitmap == null) {
				engine.needsRefresh = true;
			} else {

				long timeDiff = currentTime - engine.lastLoadTime;
				long intervalSeconds = timeDiff / 1000;
				if (timeDiff < 0 || intervalSeconds >= animationSeconds) {

					engine.needsRefresh = true;
				} else if (engine.currentBitmap != null
						&& !(engine.currentBitmap.getWidth() == engine.screenWidth && engine.currentBitmap
								.getHeight() == engine.screenHeight)
						&& !(engine.currentBitmap.getWidth() * 2 == engine.screenWidth && engine.currentBitmap
								.getHeight() == engine.screenHeight)
						&& !(engine.currentBitmap.getWidth() == engine.screenWidth && engine.currentBitmap
								.getHeight() * 2 == engine.screenHeight)) {

					// The current image must match the screen bitmap, or half of it in width or
					// height; any other size, as after the surface changes size, forces a rebuild.
					engine.needsRefresh = true;
				} else if (engine.loadInProgress) {

					// A load flagged as running for 6 seconds or more is treated as stuck and
					// another is requested.
					long loadTimeDiff = currentTime - engine.loadStartTime;
					long loadTimeSeconds = loadTimeDiff / 1000;
					if (loadTimeDiff < 0 || loadTimeSeconds >= 6) {
						engine.needsRefresh = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (engine.needsRemoteRefresh) {
				engine.needsRemoteRefresh = false;
				long refreshTime = SystemClock.elapsedRealtime();
				engine.lastRemoteTime = refreshTime;

				try {
					PhotoLoader loader = new PhotoLoader(engine.context, engine.bitmaps, engine.imageCount);
					PhotoLoader.feedLoading = false;
					PhotoLoader.cacheDownloading = false;
					engine.connected = engine.isNetworkConnected();
					loader.connected = engine.connected;
					loader.searchTag = engine.picasaTags;
					loader.useTagSearch = engine.useTags;
					loader.featuredOnly = engine.onlyFeatured;
					loader.useFeed = engine.picasaEnabled || engine.instagramEnabled;
					loader.picasaEnabled = engine.picasaEnabled;
					loader.instagramEnabled = engine.instagramEnabled;
					// When the feed reports a change, the callback sets needsRefresh for
					// loadBitmaps.
					ChangeListener callback = new ReloadCallback(engine);
					loader.refreshFeed(callback);
				} catch (Exception e) {
					e.printStackTrace();
				}

				engine.lastRemoteTime = refreshTime;
				engine.needsRemoteRefresh = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			engine.loadBitmaps(x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Each step catches its own exceptions, so a failure does not skip this reset; while
		// loading is true, startLoad starts no new job.
		engine.loading = false;
	}
}
