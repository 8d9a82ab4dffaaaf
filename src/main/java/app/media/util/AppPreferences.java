/*
 * Provides typed reads and a few writes over the app's default shared preferences. Each getter
 * falls back to a fixed default when the preferences object is null. getInstance builds a single
 * instance lazily, and its constructor also sets the inherited default theme and accent colors.
 * getTabs turns a stored "position:flag" string into CheckableItem entries. getExcludedFolders
 * reads a separate private preferences file named "ignore".
 */
package app.media.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.media.model.CheckableItem;
import us.syvitro.musictagger.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AppPreferences extends AppSettings {

  /**
   * Maps tab positions 0 to 6 to title string resources; getTabs builds and uses its own
   * five-entry map instead.
   */
  private static final SparseIntArray tabTitles;
  static {
    Environment.getExternalStorageDirectory().getAbsolutePath();
    tabTitles = new SparseIntArray();
    tabTitles.put(0, R.string.playlist);
    tabTitles.put(1, R.string.recents);
    tabTitles.put(2, R.string.genres);
    tabTitles.put(3, R.string.artists);
    tabTitles.put(4, R.string.albums);
    tabTitles.put(5, R.string.songs);
    tabTitles.put(6, R.string.folders);
  }

  private static AppPreferences instance;

  private AppPreferences(Context context) {
    // Preferences are looked up through the application context, so the same store is reached
    // whatever context is passed.
    preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    // ThemeColors copies these static defaults when it is constructed, so a ThemeColors built
    // before this runs keeps the earlier values.
    defaultThemeColor = androidx.core.content.ContextCompat.getColor(context, R.color.default_theme_color);
    defaultAccentColor = androidx.core.content.ContextCompat.getColor(context, R.color.default_accent_color);
  }

  /**
   * Created lazily and not synchronized. After the first call the context argument is ignored.
   * Hides AppSettings.getInstance, so callers get this singleton and its members.
   */
  public static AppPreferences getInstance(Context context) {
    if (instance == null) {
      instance = new AppPreferences(context);
    }
    return instance;
  }

  public final String getSongSortOrder() {
    return preferences != null ? preferences.getString("song_sort_order", "title_key") : "title_key";
  }

  public final String getAlbumSortOrder() {
    return preferences != null ? preferences.getString("album_song_sort_order", "track, title_key") : "track, title_key";
  }

  public boolean shouldLoadAlbumArt() {
    return getBoolean("load_album_art", Boolean.TRUE);
  }

  public boolean shouldPreferEmbedded() {
    return getBoolean("prefer_embedded", Boolean.FALSE);
  }

  /**
   * The page is stored as a string; a missing or non-numeric value leaves 7, so "abc" gives 7 and
   * "2" gives 2.
   */
  public int getDefaultPage() {
    int position = 7;
    try {
      position =
          Integer.parseInt(preferences != null ? preferences.getString("default_page", "7") : "7");
    } catch (NumberFormatException ignored) {
    }
    return position;
  }

  public void setPermissionDenied(boolean denied) {
    if (preferences != null) {
      // commit writes synchronously on the calling thread.
      preferences.edit().putBoolean("permission_denied", denied).commit();
    }
  }

  public SharedPreferences getSharedPreferences() {
    return preferences;
  }

  public String getExternalSdUri() {
    return preferences != null ? preferences.getString("external_sd_uri", null) : null;
  }

  public int getLastUsedTab() {
    return preferences != null ? preferences.getInt("last_used_tab", 3) : 3;
  }

  /**
   * Returns every parsed tab, or only those flagged "y" when onlySelected is true; both
   * isFirstArtist branches read the same key and default.
   */
  public List<CheckableItem> getTabs(boolean onlySelected, boolean isFirstArtist) {
    List<CheckableItem> tabsConfig = new ArrayList<>();
    String tabConfig = "0:y;1:y;2:y;3:y;4:y";
    try {
      if (!isFirstArtist) {
        if (preferences != null) {
          tabConfig = preferences.getString("choose_tab", "0:y;1:y;2:y;3:y;4:y");
        }
      } else {
        if (preferences != null) {
          tabConfig = preferences.getString("choose_tab", "0:y;1:y;2:y;3:y;4:y");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Here 1 is genres, and positions above 4 are absent, so SparseIntArray.get gives 0 as their
    // title.
    SparseIntArray tabTitles = new SparseIntArray();
    tabTitles.put(0, R.string.playlist);
    tabTitles.put(1, R.string.genres);
    tabTitles.put(2, R.string.artists);
    tabTitles.put(3,  R.string.albums);
    tabTitles.put(4, R.string.songs);

    // Example: "0:y;2:n;x:y;3" gives (0, playlist, checked) and (2, artists, unchecked); "x:y"
    // fails parsing and is logged, and "3" has no colon and is skipped.
    for (String tabSetup: tabConfig.split(";")) {
      String[] parts = tabSetup.split(":");
      if (parts.length == 2) {
        try {
          int pos = Integer.parseInt(parts[0]);
          boolean checked = "y".equals(parts[1]);
          CheckableItem tabPreference = new CheckableItem(pos, tabTitles.get(pos), checked);
          if (!onlySelected) {
            tabsConfig.add(tabPreference);
          } else if (tabPreference.isChecked()) {
            tabsConfig.add(tabPreference);
          }
        } catch (Exception ex) {
          Log.e("Error", ex.getMessage());
        }
      }
    }
    return tabsConfig;
  }

  public ArrayList<String> getExcludedFolders(Context context) {
    SharedPreferences sharedPreferences = context.getSharedPreferences("ignore", Context.MODE_PRIVATE);
    String excluded = sharedPreferences.getString("excluded", null);
    // An absent value or one shorter than three characters yields null, not an empty list.
    if (excluded == null || excluded.length() < 3) {
      return null;
    }
    // Drops the last two characters, then splits on "%,": "/a%,/b%," becomes "/a%,/b" and then
    // ["/a", "/b"].
    excluded = excluded.substring(0, excluded.length() - 2);
    return new ArrayList<>(Arrays.asList(excluded.split("%,")));
  }
}
