/*
 * Turns a double tap on the wallpaper into a launch of the active wallpaper's settings activity,
 * but only while the owning service reports the wallpaper as visible. Single taps and double-tap
 * events are not handled here.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

final class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {
	final SlideshowEngine engine;
	final SlideshowWallpaperService service;

	DoubleTapHandler(SlideshowEngine engine, SlideshowWallpaperService wallpaperService) {
		this.engine = engine;
		this.service = wallpaperService;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent arg0) {
		// Nothing opens while the wallpaper is hidden; owner.visible is kept current by the
		// engine's onVisibilityChanged.
		if (engine.owner.visible) {
			SlideshowWallpaperService wallpaperService = engine.owner;
			WallpaperManager wallpaperManager = (WallpaperManager) wallpaperService.getSystemService(Context.WALLPAPER_SERVICE);
			WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
			if (wallpaperInfo != null) {
				String path = wallpaperInfo.getSettingsActivity();
				if (path != null) {
					String pkg = wallpaperInfo.getPackageName();
					Intent intent = new Intent();
					intent.setComponent(new ComponentName(pkg, path));
					// A service has no task of its own, so starting an activity from it needs
					// FLAG_ACTIVITY_NEW_TASK.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					wallpaperService.startActivity(intent);
				}
			}
		}
		// Returns false even after launching, so the tap is not reported as consumed.
		return false;
	}
 
	@Override
	public final boolean onDoubleTapEvent(MotionEvent arg0) {
		return false;
	}

	@Override
	public final boolean onSingleTapConfirmed(MotionEvent arg0) {
		return false;
	}
}
