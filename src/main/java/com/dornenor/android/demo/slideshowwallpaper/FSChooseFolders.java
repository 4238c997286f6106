/*
 * Reuses the listing, ticking and saving of ChooseFolders unchanged, swapping only the settings
 * file and the item and click-listener classes. Ticked folders therefore land in the full-screen
 * slideshow's file.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.content.SharedPreferences;
import android.widget.AdapterView;

/**
 * ChooseFolders for the full-screen slideshow's settings file.
 */
public class FSChooseFolders extends ChooseFolders {

    @Override
    SharedPreferences settings() {
        return getSharedPreferences("makarovsoftwarefssswpsettings", MODE_PRIVATE);
    }

    @Override
    Object item(int index, String label) {
        return new FSFolderItem(this, index, label);
    }

    @Override
    AdapterView.OnItemClickListener clickListener() {
        return new FSChooseFoldersItemClickListener(this);
    }
}
