/*
 * Feed-change listener that marks the engine so its next load rebuilds images.
 */
package com.dornenor.android.demo.slideshowwallpaper;

final class ReloadCallback implements ChangeListener {
	final SlideshowEngine engine;

	ReloadCallback(SlideshowEngine engine) {
		this.engine = engine;
	}

	@Override
	public final void notifyChanged() {
		engine.needsRefresh = true;
	}
}
