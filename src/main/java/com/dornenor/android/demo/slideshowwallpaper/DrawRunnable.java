/*
 * Handler task that draws one engine frame; drawFrame reposts it itself.
 */
package com.dornenor.android.demo.slideshowwallpaper;

final class DrawRunnable implements Runnable {
	final SlideshowEngine engine;

	DrawRunnable(SlideshowEngine engine) {
		this.engine = engine;
	}
 
	@Override
	public final void run() {
		engine.drawFrame();
	}
}
