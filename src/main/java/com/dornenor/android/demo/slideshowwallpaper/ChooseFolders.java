/*
 * Builds a multiple-choice list of the distinct folder names that hold images in the media store,
 * in sorted order. It ticks the folders already saved, and saveCheckedFolders writes the ticked
 * set back. settings(), item() and clickListener() are hooks, so a subclass can reuse the same
 * listing and saving with another settings file.
 */
package com.dornenor.android.demo.slideshowwallpaper;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * Lists the media store's photo folders; the ones checked are saved to pref_folders, which the
 * loader reads as its bucketFilter. Folder names are joined with "/", which no name holds.
 */
public class ChooseFolders extends ListActivity {

    /**
     * The same settings file that SlideshowWallpaperSettings edits.
     */
    SharedPreferences settings() {
        return getSharedPreferences("makarovsoftwareslideshowwallpapersettings", MODE_PRIVATE);
    }

    Object item(int index, String label) {
        return new FolderItem(this, index, label);
    }

    AdapterView.OnItemClickListener clickListener() {
        return new ChooseFoldersItemClickListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // TreeSet drops the name that every image in a folder repeats and keeps the names sorted,
        // so rows come in the same order each time.
        TreeSet<String> names = new TreeSet<String>();
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.BUCKET_DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Images with no folder name are skipped, since adding null to a naturally ordered
                // TreeSet throws.
                if (cursor.getString(0) != null) {
                    names.add(cursor.getString(0));
                }
            }
            cursor.close();
        }
        // Splitting recovers the names saveCheckedFolders joined, e.g. "Camera/Screenshots" gives
        // Camera and Screenshots.
        List<String> chosen = Arrays.asList(settings().getString("pref_folders", "").split("/"));
        ArrayList<Object> items = new ArrayList<Object>();
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (String name : names) {
            // items.size() before the add is the row position the new item will take.
            items.add(item(items.size(), name));
        }
        setListAdapter(new ArrayAdapter<Object>(this, android.R.layout.simple_list_item_multiple_choice, items));
        for (int i = 0; i < items.size(); i++) {
            // Matching uses each item's toString, the same text saveCheckedFolders saves, so a
            // folder stays ticked between openings.
            list.setItemChecked(i, chosen.contains(items.get(i).toString()));
        }
        list.setOnItemClickListener(clickListener());
    }

    // Saves the checked folders; every row click calls it.
    static void saveCheckedFolders(ChooseFolders chooser) {
        ListView list = chooser.getListView();
        // Positions never touched read as false from get, so only rows ticked now are saved.
        SparseBooleanArray checked = list.getCheckedItemPositions();
        ArrayList<String> folders = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            if (checked.get(i)) {
                folders.add(list.getItemAtPosition(i).toString());
            }
        }
        // An empty selection saves an empty string, which listPhotos treats as no folder filter,
        // i.e. all images.
        chooser.settings().edit().putString("pref_folders", TextUtils.join("/", folders)).commit();
    }
}
