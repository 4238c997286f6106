/*
 * Wraps SlideshowEngine2.drawFrame in a Runnable, so the engine can post its frame loop to the
 * activity's handler.
 */
package com.dornenor.android.demo.slideshowwallpaper;

final class DrawRunnable2 implements Runnable {
    final SlideshowEngine2 engine;

    DrawRunnable2(SlideshowEngine2 engine) {
        this.engine = engine;
    }

    @Override
    public final void run() {
        engine.drawFrame();
    }
}
