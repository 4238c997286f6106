/*
 * Saves the folder selection of an FSChooseFolders screen each time one of its list items is
 * tapped, through the static saveCheckedFolders; the tapped view, position and id are ignored.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.view.View;
import android.widget.AdapterView;

final class FSChooseFoldersItemClickListener implements AdapterView.OnItemClickListener {
    final FSChooseFolders folders;

    FSChooseFoldersItemClickListener(FSChooseFolders chooser) {
        this.folders = chooser;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        FSChooseFolders.saveCheckedFolders(this.folders);
    }
}
