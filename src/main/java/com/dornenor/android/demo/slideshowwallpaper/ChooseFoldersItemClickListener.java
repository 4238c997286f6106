/*
 * Saves the folder selection of a ChooseFolders screen each time one of its list items is tapped,
 * through the static saveCheckedFolders; the tapped view, position and id are ignored.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.view.View;
import android.widget.AdapterView;

final class ChooseFoldersItemClickListener implements AdapterView.OnItemClickListener {
    final ChooseFolders folders;

    ChooseFoldersItemClickListener(ChooseFolders chooser) {
        this.folders = chooser;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        ChooseFolders.saveCheckedFolders(this.folders);
    }
}
