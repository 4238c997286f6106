package com.dornenor.android.demo.slideshowwallpaper;

/**
 * Passed to PhotoLoader.refreshFeed. When the reload reports a change, it hands completion back
 * to the owning engine.
 */
final class ReloadCallback2 implements ChangeListener {
    final CacheClearTask2 task;

    ReloadCallback2(CacheClearTask2 task) {
        this.task = task;
    }

    @Override
    public final void notifyChanged() {
        this.task.owner.needsRefresh = true;
    }
}
