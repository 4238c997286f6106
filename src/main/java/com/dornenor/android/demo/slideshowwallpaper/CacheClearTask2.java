/*
 * Runnable that empties the online-image cache and then, if either online source is enabled,
 * starts a fresh feed load with the engine's current settings. It first resets PhotoLoader's
 * static cache lists, count and load flags before touching the disk, so later loads do not reuse
 * stale entries. It then builds a PhotoLoader from the owning SlideshowEngine's fields and passes
 * a ReloadCallback2 that marks the engine as needing a refresh. Each phase has its own try block,
 * so a failure while deleting still lets the reload run.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import java.io.File;

final class CacheClearTask2 implements Runnable {
    final SlideshowEngine owner;

    CacheClearTask2(SlideshowEngine engine) {
        this.owner = engine;
    }

    @Override
    public final void run() {
        // Drop the cached images, keeping the .nomedia marker
        try {
            String cacheDir = this.owner.getPicasaCacheDir();
            File file = new File(cacheDir);
            PhotoLoader.clearCache();
            PhotoLoader.cachedFiles.clear();
            PhotoLoader.cachedUrls.clear();
            PhotoLoader.cachedNames.clear();
            PhotoLoader.cachedCount = 0;
            PhotoLoader.cacheLoaded = false;
            PhotoLoader.cacheLoading = false;
            // delete() only succeeds on an empty directory. Otherwise each child except .nomedia
            // is removed, and any child that cannot be deleted now is queued for removal when the
            // JVM exits.
            if (!file.delete()) {
                String[] children = file.list();
                if (children != null) {
                    for (String name : children) {
                        // Errors on one child are swallowed so the loop goes on with the rest.
                        try {
                            if (!name.equals(".nomedia")) {
                                // The path is built as cacheDir + name with no separator added,
                                // so the cache path is expected to end with one.
                                File child = new File(cacheDir + name);
                                if (!child.delete()) {
                                    child.deleteOnExit();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        // Reload the online sources
        try {
            if (this.owner.picasaEnabled || this.owner.instagramEnabled) {
                PhotoLoader loader = new PhotoLoader(this.owner.wallpaperService, this.owner.bitmaps, this.owner.imageCount);
                loader.bucketFilter = this.owner.folders;
                // Connectivity is checked again here and stored on the engine as well as on the
                // loader.
                this.owner.connected = this.owner.isNetworkConnected();
                loader.connected = this.owner.connected;
                loader.borderOffset = this.owner.imageYOffset;
                loader.includeLocal = this.owner.localFoldersEnabled;
                loader.useFeed = this.owner.picasaEnabled || this.owner.instagramEnabled;
                loader.picasaEnabled = this.owner.picasaEnabled;
                loader.instagramEnabled = this.owner.instagramEnabled;
                loader.searchTag = this.owner.picasaTags;
                loader.useTagSearch = this.owner.useTags;
                loader.featuredOnly = this.owner.onlyFeatured;
                loader.refreshFeed(new ReloadCallback2(this));
            }
        } catch (Exception e3) {
            e3.printStackTrace();
        }
    }
}
