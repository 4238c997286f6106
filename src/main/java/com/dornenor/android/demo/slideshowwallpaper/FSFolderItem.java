/*
 * Holds one list entry for FSChooseFolders, an index and a label; toString returns only the label,
 * so a view that renders items by toString shows just that.
 */
package com.dornenor.android.demo.slideshowwallpaper;

final class FSFolderItem {
    final FSChooseFolders folders;
    public int index;
    public String label;

    public FSFolderItem(FSChooseFolders chooser, int index, String label) {
        this.folders = chooser;
        this.label = label;
        this.index = index;
    }

    @Override
    public final String toString() {
        return label;
    }
}
