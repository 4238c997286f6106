/*
 * Clears in two independent steps, each in its own try, so a failure while deleting still lets the
 * refetch run. First the shared record is reset and the folder emptied. Then a new loader, built
 * from the owner's current settings, fetches the feeds again. Resetting the record first makes the
 * next listPhotos scan the folder again instead of keeping paths to files about to be deleted.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import java.io.File;

/**
 * The full-screen slideshow's cache clearing: empties the cache folder but its .nomedia and the
 * loader's record of it, then fetches the online sources anew if one is on.
 */
final class CacheClearTask implements Runnable {
    final SlideshowEngine2 owner;

    CacheClearTask(SlideshowEngine2 engine) {
        this.owner = engine;
    }

    @Override
    public final void run() {
        try {
            PhotoLoader.clearCache();
            File[] files = new File(SlideshowEngine2.getPicasaCacheDir(this.owner)).listFiles();
            if (files != null) {
                for (File file : files) {
                    // A file that cannot be deleted now is marked for deletion when the VM exits
                    // normally.
                    if (!file.getName().equals(".nomedia") && !file.delete()) {
                        file.deleteOnExit();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (this.owner.picasaEnabled || this.owner.instagramEnabled) {
                PhotoLoader loader = new PhotoLoader(this.owner.context, this.owner.images, this.owner.layoutCount);
                loader.bucketFilter = this.owner.folderPaths;
                // The owner's flag is refreshed too, so its own later passes see the same network
                // state as this fetch.
                this.owner.connected = this.owner.isNetworkAvailable();
                loader.connected = this.owner.connected;
                loader.borderOffset = this.owner.imageTop;
                loader.includeLocal = this.owner.localFoldersEnabled;
                // refreshFeed returns at once unless useFeed is true.
                loader.useFeed = true;
                loader.picasaEnabled = this.owner.picasaEnabled;
                loader.instagramEnabled = this.owner.instagramEnabled;
                loader.searchTag = this.owner.picasaTags;
                loader.useTagSearch = this.owner.useTags;
                loader.featuredOnly = this.owner.onlyFeatured;
                // The owner is asked for a new pass only when at least one photo was downloaded.
                loader.refreshFeed(new ControllerCallback(this.owner));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
