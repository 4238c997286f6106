/*
 * Keeps the engine that started a fetch and, when called back, asks that same engine for a new
 * pass; it holds no other state.
 */
package com.dornenor.android.demo.slideshowwallpaper;

/**
 * Passed to PhotoLoader.refreshFeed by the full-screen slideshow: new online photos force the
 * next load pass.
 */
final class ControllerCallback implements ChangeListener {
    final SlideshowEngine2 engine;

    ControllerCallback(SlideshowEngine2 engine) {
        this.engine = engine;
    }

    @Override
    public final void notifyChanged() {
        SlideshowEngine2.requestRefresh(this.engine);
    }
}
