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

/**
 * Groups audio files by parent directory into one TrackItem per directory, sorted; returns null
 * when the query yields no cursor.
 */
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
        int i = MediaQuery.queryMode;
        Uri uri = MediaStore.Files.getContentUri("external");
        String[] columns = new String[]{"_data", "title"};
        HashMap<String,TrackItem> map = new HashMap<String, TrackItem>();
        // media_type=2 is audio in MediaStore.Files; unless show_all_audio is set, only rows
        // flagged is_music are counted.
        String selection = !AppPreferences.getInstance(context).getBoolean("show_all_audio", false) ? "media_type=2 AND is_music=1" : "media_type=2";
        ArrayList<String> excludedFolders2 = AppPreferences.getInstance(context).getExcludedFolders(context);
        Cursor query = MediaQuery.query(context, uri, columns, selection, null, "title ASC");
        ArrayList<TrackItem> arrayList = null;
        if (query != null) {
            while (query.moveToNext()) {
                String folder = CursorUtils.getString(query, 0);
                if (folder != null) {
                    // Paths without a separator are skipped.
                    int lastIndexOf = folder.lastIndexOf(File.separator);
                    if (lastIndexOf >= 0) {
                            String substring = folder.substring(0, lastIndexOf);
                            boolean isExcluded = false;
                            if (excludedFolders2 != null) {
                                for (int i2 = 0; i2 < excludedFolders2.size(); i2++) {
                                    // Only an exact, case-insensitive match of the parent
                                    // directory excludes a file; files in its subfolders still
                                    // count.
                                    if (((String) excludedFolders2.get(i2)).equalsIgnoreCase(substring)) {
                                        isExcluded = true;
                                        break;
                                    }
                                }
                            }
                            if (!isExcluded) {
                                TrackItem trackItem = (TrackItem) map.get(substring);
                                if (trackItem == null) {
                                    TrackItem trackItem2 = new TrackItem(substring);
                                    // Keys are case-sensitive full paths, so each distinct parent
                                    // directory yields one entry.
                                    map.put(substring, trackItem2);
                                    trackItem2.setArtworkType(0);
                                    int lastIndexOf2 = substring.lastIndexOf(File.separator);
                                    if (lastIndexOf2 >= 0) {
                                        // substring is a prefix of folder, so this is the parent's
                                        // last segment: /storage/Music/Rock/a.mp3 gives Rock.
                                        trackItem2.setName(folder.substring(lastIndexOf2 + 1, substring.length()));
                                    } else {
                                        // A parent with no separator falls back to the track
                                        // title.
                                        trackItem2.setName(CursorUtils.getString(query, 1));
                                    }
                                    trackItem2.setCount("1");
                                } else {
                                    StringBuilder sb = new StringBuilder();
                                    int i3 = 0;
                                    String a = trackItem.getCount();
                                    try {
                                        // A non-numeric count leaves i3 at 0, so "1" is passed to
                                        // setCount().
                                        i3 = Integer.parseInt(a);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                    sb.append(i3 + 1);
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
                // Collections.sort needs TrackItem to be Comparable; its ordering decides the
                // result order.
                arrayList = new ArrayList<TrackItem>(map.values());
                Collections.sort(arrayList);
                query.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        return arrayList;
    }
}
