/*
 * Builds the folder list from MediaStore. Each audio file row is reduced to its parent directory,
 * and rows in excluded directories are skipped. For every other directory one TrackItem collects a
 * display name and a song count. Items are gathered in a HashMap keyed by the parent path, then
 * copied out and sorted by TrackItem's own ordering. MediaLoader runs this on a background thread
 * and caches the returned list.
 */
package us.syvitro.musictagger.loaders;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import app.media.CursorUtils;
import app.media.model.TrackItem;
import app.media.util.AppPreferences;
import app.media.util.MediaQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class FolderListLoader extends MediaLoader<List<TrackItem>> {
    String folderPath;

    public FolderListLoader(Context context, String path) {
        super(context);
        this.folderPath = path;
    }

    @Override
    public List<TrackItem> loadInBackground() {
        new File(this.folderPath);
        Context context = getContext();
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] columns = new String[]{"_data", "title"};
        // Keys are compared case-sensitively, unlike the exclusion check below.
        HashMap<String,TrackItem> map = new HashMap<String, TrackItem>();
        // MediaStore media_type 2 is audio; unless show_all_audio is on, only rows flagged
        // is_music are counted.
        String selection = !AppPreferences.getInstance(context).getBoolean("show_all_audio", false) ? "media_type=2 AND is_music=1" : "media_type=2";
        ArrayList<String> excludedFolders = AppPreferences.getInstance(context).getExcludedFolders(context);
        // Only the path and title columns are read, ordered by title; a null cursor makes the
        // method return null.
        Cursor cursor = MediaQuery.query(context, uri, columns, selection, null, "title ASC");
        ArrayList<TrackItem> folders = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String filePath = CursorUtils.getString(cursor, 0);
                if (filePath != null) {
                    // Paths with no separator are skipped.
                    int lastIndexOf = filePath.lastIndexOf(File.separator);
                    if (lastIndexOf >= 0) {
                            String parentPath = filePath.substring(0, lastIndexOf);
                            boolean isExcluded = false;
                            if (excludedFolders != null) {
                                for (int i2 = 0; i2 < excludedFolders.size(); i2++) {
                                    // A match needs the exact parent directory, ignoring case, so
                                    // subdirectories of an excluded folder still appear.
                                    if (excludedFolders.get(i2).equalsIgnoreCase(parentPath)) {
                                        isExcluded = true;
                                        break;
                                    }
                                }
                            }
                            if (!isExcluded) {
                                // The first file in a directory creates its item, and each later
                                // file only raises the count.
                                TrackItem trackItem = map.get(parentPath);
                                if (trackItem == null) {
                                    TrackItem newItem = new TrackItem(parentPath);
                                    map.put(parentPath, newItem);
                                    newItem.setArtworkType(0);
                                    int parentSeparator = parentPath.lastIndexOf(File.separator);
                                    if (parentSeparator >= 0) {
                                        // parentPath is a prefix of filePath, so this is the parent's
                                        // last segment: /storage/Music/Rock/a.mp3 gives Rock.
                                        newItem.setName(filePath.substring(parentSeparator + 1, parentPath.length()));
                                    } else {
                                        // Reached when the parent path has no separator; for
                                        // /a.mp3 the parent is empty, so the file's title becomes
                                        // the name.
                                        newItem.setName(CursorUtils.getString(cursor, 1));
                                    }
                                    // Counts are kept as text, so each later file parses the count
                                    // and writes it back.
                                    newItem.setCount("1");
                                } else {
                                    // Adds one to the stored count; a count of "4" becomes "5".
                                    StringBuilder sb = new StringBuilder();
                                    int songCount = 0;
                                    String countText = trackItem.getCount();
                                    try {
                                        // A non-numeric count leaves songCount at 0, so "1" is passed to
                                        // setCount().
                                        songCount = Integer.parseInt(countText);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    sb.append(songCount + 1);
                                    sb.append("");
                                    trackItem.setCount(sb.toString());
                                }
                            } else {
                                continue;
                            }
                    }
                }
            }
            try {
                // HashMap order is arbitrary, so the list is sorted with TrackItem's natural
                // ordering; an empty map yields an empty list.
                folders = new ArrayList<TrackItem>(map.values());
                Collections.sort(folders);
                cursor.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return folders;
    }
}
