/*
 * Shows the tracks of one album, artist, genre, playlist or folder, picked by intent extras, as a
 * list under a header with a title, a subtitle, a track count and artwork. onCreate turns the
 * extras into nullable ids and starts loader 0; onCreateLoader builds a SongsLoader from those
 * ids, and onLoadFinished hands the result to showSongs, which builds the adapter and fills the
 * header. A tap opens EditInfoActivity for one track, while a long press checks rows and opens an
 * action mode whose edit item sends all checked tracks at once. Sort menu items store an order in
 * preferences and restart the loader, and a "refresh_fragments" broadcast reloads the list too.
 */
package us.syvitro.musictagger.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.media.ArtworkKey;
import app.media.model.AlbumEntry;
import app.media.util.AppPreferences;
import us.syvitro.musictagger.adapters.TrackListAdapter;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.listeners.OnSongItemListener;
import us.syvitro.musictagger.loaders.SongsLoader;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.musictagger.R;

/**
 * The activity is its own listener for list clicks and long clicks, for the adapter's row
 * callbacks and for the loader, so each of these paths reads and writes the fields below directly.
 */
public class BrowseTrackActivity extends PlayQueueActivity implements AdapterView.OnItemClickListener, OnSongItemListener,
        LoaderManager.LoaderCallbacks<List<AlbumEntry>>,  AdapterView.OnItemLongClickListener {
    private ListView songList;
    private View headerView;
    private AppCompatActivity hostActivity;
    private TextView titleText;
    private TextView artistText;
    private TextView totalText;
    private ImageView albumArt;
    /**
     * At most one of these five sources is normally set; null means the extra was absent, and
     * showSongs and onCreateLoader test them in a fixed order.
     */
    private Long albumId;
    private Long artistId;
    private Long rawArtistId;
    private Long playlistId;
    private Long genreId;
    private String folderPath;
    private TrackListAdapter adapter;
    protected ActionBar actionBar;
    private ActionMode actionMode;
    private SearchView searchView;
    private BroadcastReceiver receiver = new UpdateReceiver();
    /**
     * Holds the last non-empty list from the loader; an empty load leaves it unchanged.
     */
    private List<AlbumEntry> songs = new ArrayList<AlbumEntry>();
    /**
     * Fades the toolbar and status bar backgrounds as the header scrolls away, from fully
     * transparent while the header is fully shown to opaque once it has scrolled off.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The fade runs over the part of the header that is not covered by the action bar.
            float scrollDistance = headerView.getHeight() - actionBar.getHeight();
            // Child 0 is the header while it is visible, so child 1 is then the first track row,
            // and its top tells how far the header has moved.
            View firstView = view.getChildAt(1);
            // With the header off screen the second child's top is positive, so negating it makes
            // top negative and the clamp below gives full opacity.
            int top = (firstView == null) ? 0 : (firstVisibleItem == 0) ? firstView.getTop() : -firstView.getTop();

            // Example: scrollDistance 400 and top 100 give clamped 100 and alpha (1 - 0.25) * 255
            // = 191; top 400 or more gives alpha 0, and top 0 or less gives 255.
            int clampedDistance = Math.min(Math.max(top, 0), (int) scrollDistance);
            int alpha = (int) ((1.0f - (float) clampedDistance / scrollDistance) * 255);

            toolbarBackground.setAlpha(alpha);
            statusBarBackground.setAlpha(alpha);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Artwork loading pauses only during a fling and resumes on idle or touch scrolling,
            // so rows flung past quickly don't start loads.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
                ArtworkLoader.getInstance(BrowseTrackActivity.this).pauseLoading();
            else
                ArtworkLoader.getInstance(BrowseTrackActivity.this).resumeLoading();
        }
    };

    /**
     * Stores the order under "song_sort_order", then restarts loader 0; restarting drops the
     * current loader and calls onCreateLoader again, so the list is reloaded.
     */
    private void saveSortOrder(String sort) {
        AppPreferences.getInstance(this).putString(
                "song_sort_order", sort);
        // update sort
        this.hostActivity.getSupportLoaderManager().restartLoader(
                0, null, this);
    }

    /**
     * For null or empty input it installs an empty adapter, so stale rows vanish, and fills the
     * header only for a playlist. Otherwise the header is filled by the first non-null source in
     * the order album, artist, genre, playlist, folder; with both album_id and artist_id given,
     * the album branch wins.
     */
    public void showSongs(List songs) {
        if (songs == null || songs.isEmpty()) {
            if (playlistId != null) {
                String playlistName = getIntent().getStringExtra(
                        "playlist");
                titleText.setText(playlistName);
                artistText.setText(getResources().getString(R.string.all_songs_of)
                        + " " + playlistName);
                String subtitle = String.format("%d %s", 0, "song");
                totalText.setText(subtitle);
                actionBar.setTitle(playlistName);
            }
            // A new empty adapter replaces any earlier one rather than clearing it.
            adapter = new TrackListAdapter(hostActivity, new ArrayList<AlbumEntry>(), this);
            songList.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            return;
        }

        // initialize TrackListAdapter:
        adapter = new TrackListAdapter(hostActivity, songs, this);
        this.songs = songs;
        songList.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // set title, song count and album art:
        int songCount = this.songs.size();
        String noun;
        // songCount is at least 1 here, so 1 gives "1 song" and 3 gives "3 songs".
        if (songCount > 1) {
            noun = "songs";
        } else {
            noun = "song";
        }
        String subtitle = String.format("%d %s", songCount, noun);
        totalText.setText(subtitle);
        if (albumId != null) {
            String albumTitle = getIntent().getStringExtra("album");
            String albumArtist = getIntent().getStringExtra("artist");
            titleText.setText(albumTitle);
            artistText.setText(albumArtist + "-");
            Uri albumUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(albumUri, albumId);
            // The artwork key combines that URI with the album title and artist.
            String uniqueId = ArtworkKey.forAlbum(albumArtUri.toString(), albumTitle, albumArtist);
            loadArtwork(uniqueId, albumArt, albumTitle);
            actionBar.setTitle(albumTitle);
        } else if (artistId != null) {
            String artistName = getIntent().getStringExtra("artist");
            titleText.setText(artistName);
            artistText.setText(getResources().getString(R.string.all_songs_of)
                    + " " + artistName + "-");
            // Non-album sources use a "custom:;" key with a different number per branch followed
            // by the source's id or path; artist id 7 named "Bach" gives "custom:;3;7;Bach".
            String artworkKey = "custom:;3;" + Long.toString(artistId) + ";"
                    + artistName;
            loadArtwork(artworkKey, albumArt, artistName);
            actionBar.setTitle(artistName);
        } else if (genreId != null) {
            String genreName = getIntent().getStringExtra("genre");
            titleText.setText(genreName);
            artistText.setText(getResources().getString(R.string.all_songs_of)
                    + " " + genreName + "-");
            String artworkKey = "custom:;4;" + Long.toString(genreId);
            loadArtwork(artworkKey, albumArt, genreName);
            actionBar.setTitle(genreName);
        } else if (playlistId != null) {
            String playlistName = getIntent().getStringExtra("playlist");
            titleText.setText(playlistName);
            artistText.setText(getResources().getString(R.string.all_songs_of)
                    + " " + playlistName + "-");
            actionBar.setTitle(playlistName);
            String artworkKey = "custom:;5;" + Long.toString(playlistId);
            loadArtwork(artworkKey, albumArt, playlistName);
        } else if (folderPath != null) {
            String folderName = getIntent().getStringExtra("folder");
            titleText.setText(folderName);
            artistText.setText(folderPath);
            actionBar.setTitle(folderName);
            String artworkKey = "custom:;6;" + folderPath;
            loadArtwork(artworkKey, albumArt, folderName);
        }
    }

    /**
     * Collects the checked tracks and opens the tag editor with parallel "id" and "name" arrays;
     * with no adapter it does nothing, and with nothing checked it only shows a toast.
     */
    public void editSelectedSongs() {
        if (adapter == null)
            return;
        int selectedCount = adapter.countChecked();
        if (selectedCount == 0) {
            Toast.makeText(hostActivity, "select a song first!",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The arrays are sized from countChecked. The i < ids.length check stops the loop from
        // writing past them if more items report checked than were counted. ids[k] and names[k]
        // describe the same track.
        long[] ids = new long[selectedCount];
        String[] names = new String[selectedCount];
        int i = 0;
        for (AlbumEntry track : adapter.getItems()) {
            if (track.isChecked() && i < ids.length) {
                ids[i] = track.getId();
                names[i++] = track.getName();
            }
        }
        startActivity(new Intent(hostActivity, EditInfoActivity.class).putExtra(
                "id", ids).putExtra("name", names));
    }

    /**
     * Keeps the action mode in step with the checked count: zero checked ends an open mode, a
     * first check starts one, and the title shows the count, such as "3 selected". The adapter
     * must already exist; callers reach this only from list rows, which exist only after
     * showSongs.
     */
    public void updateSelection() {
        int checkedItems = adapter.countChecked();
        boolean hasChecked = checkedItems > 0;
        if (!hasChecked && actionMode != null) {
            actionMode.finish();
        } else if (hasChecked && actionMode == null) {
            actionMode = hostActivity.startSupportActionMode(new ActionModeCallback());
        }

        if (actionMode != null) {
            actionMode.setTitle(checkedItems + " selected");
        }
    }

    @Override
    public void onItemChecked(final AlbumEntry track, final int pos) {
        updateSelection();
    }

    @Override
    public void onItemRemoved(final AlbumEntry track, final int pos) {
        long[] ids = new long[1];
        String[] names = new String[1];
        ids[0] = track.getId();
        names[0] = track.getName();
        startActivity(new Intent(hostActivity, EditInfoActivity.class).putExtra(
                "id", ids).putExtra("name", names));
    }

    @Override
    public void onLoadFinished(Loader<List<AlbumEntry>> loader,
                                     List<AlbumEntry> data) {
        showSongs(data);
    }

    @Override
    public Loader<List<AlbumEntry>> onCreateLoader(int id,
                                                                  Bundle args) {
        return folderPath != null ? new SongsLoader(hostActivity, folderPath) : new SongsLoader(hostActivity, artistId, albumId, playlistId, genreId, null, null);
    }

    @Override
    public void onItemClick(final View v, final AlbumEntry song, int position) {
        PopupMenu popup = new PopupMenu(hostActivity, v);
        popup.inflate(R.menu.play_popup_menu);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play:
                        play(song.getId(), 0);
                        break;

                    default:
                        Log.e("BrowseActivity",
                                "Unknown menu item pressed");
                        return false;
                }
                return true;
            }
        });
    }

    @Override
    public void onLoaderReset(
            Loader<List<AlbumEntry>> loader) {
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isDarkTheme())
            setContentView(R.layout.browsetrackactivitylayout_dark);
        else
            setContentView(R.layout.browsetrackactivitylayout);
        setupToolbar();
        hostActivity = this;

        actionBar = getSupportActionBar();
        styleActionBar(actionBar);
        songList = findViewById(R.id.songs);

        int headerLayout = isDarkTheme() ? R.layout.header_dark : R.layout.header;
        // A fully transparent divider hides the lines between rows.
        songList.getDivider().setAlpha(0);
        headerView = LayoutInflater.from(this).inflate(headerLayout, null, false);
        songList.addHeaderView(headerView);
        songList.setOnScrollListener(scrollListener);

        titleText = headerView.findViewById(R.id.cur_songTitle);
        artistText = headerView.findViewById(R.id.cur_artist);
        totalText = headerView.findViewById(R.id.total);
        ImageButton optionButton = headerView.findViewById(R.id.option);
        // The option button in the header is hidden, so onclick is not reached through it.
        optionButton.setVisibility(View.GONE);
        albumArt = headerView.findViewById(R.id.albumart);
        ImageButton playButton = headerView.findViewById(R.id.play);

        artistText.setTextColor(getThemeTextColor());
        totalText.setTextColor(getThemeTextColor());
        titleText.setTextColor(getThemeTextColor());

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        long albumId = getIntent().getLongExtra("album_id", -1);
        // A negative id, including the -1 default, means the source is absent.
        this.albumId = (albumId < 0) ? null : albumId;
        long artistId = getIntent().getLongExtra("artist_id", -1);
        this.artistId = (artistId < 0) ? null : artistId;
        long playlistId = getIntent().getLongExtra(
                "playlist_id", -3);
        // Playlist ids use -3 as the default and only values below -2 count as absent, so -1 and
        // -2 are kept as real playlist ids.
        this.playlistId = playlistId < -2 ? null : playlistId;
        long genreId = getIntent().getLongExtra("genre_id", -1);
        this.genreId = genreId < 0 ? null : genreId;
        this.folderPath = getIntent().getStringExtra(
                "folder_path");

        this.rawArtistId = getIntent().getLongExtra(
                "artist_id", -1);
        // initLoader may call onCreateLoader at once, so it comes after all source fields are set.
        getSupportLoaderManager().initLoader(0, null, this);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        songList.setOnItemClickListener(this);
        songList.setOnItemLongClickListener(this);
        songList.setFastScrollEnabled(true);
        songList.setTextFilterEnabled(true);

        // Registered for the two actions UpdateReceiver handles; onDestroy unregisters it.
        receiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_fragments");
        filter.addAction("meta_changed");
        registerReceiver(receiver, filter);
    }

    /**
     * Adds the global and sort menus and wires search: each query change filters the adapter,
     * submitting passes an empty query to the filter, and losing focus collapses the search view
     * and resets its query.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.global, menu);
        inflater.inflate(R.menu.song_sort_by, menu);

        // Place an action bar item for searching.
        final MenuItem item = menu.findItem(R.id.action_search);
        searchView = (SearchView) item.getActionView();
        // This reset runs before the listeners are attached, so it triggers no filtering.
        searchView.setQuery("", true);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                if (!queryTextFocused) {
                    item.collapseActionView();
                    // Setting the query here passes an empty query to the change listener below.
                    searchView.setQuery("", true);
                }
            }
        });
        searchView.setOnQueryTextListener(
                new SearchView.OnQueryTextListener() {

                    @Override
                    public boolean onQueryTextChange(String s) {
                        if (adapter != null)
                            adapter.getFilter().filter(s);
                        // Returning false leaves the SearchView's default handling in place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String s) {
                        if (adapter != null)
                            adapter.getFilter().filter("");
                        return false;
                    }
                });
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        if (position == 0)
            return;
        --position;
        AlbumEntry song = adapter.getItem(position);
        onItemRemoved(song, position);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        if (position == 0)
            return false;
        AlbumEntry song = (AlbumEntry) parent.getItemAtPosition(position);
        song.setChecked(true);
        adapter.notifyDataSetChanged();
        updateSelection();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_sort_by_az:
                saveSortOrder(MediaStore.Audio.Media.TITLE_KEY);
                break;
            case R.id.menu_sort_by_za:
                saveSortOrder(MediaStore.Audio.Media.TITLE_KEY + " DESC");
                break;
            case R.id.menu_sort_by_album:
                saveSortOrder(MediaStore.Audio.Media.ALBUM);
                break;
            case R.id.menu_sort_by_album_za:
                saveSortOrder(MediaStore.Audio.Media.ALBUM + " DESC");
                break;
            case R.id.menu_sort_by_artist:
                saveSortOrder(MediaStore.Audio.Media.ARTIST);
                break;
            case R.id.menu_sort_by_artist_za:
                saveSortOrder(MediaStore.Audio.Media.ARTIST + " DESC");
                break;
            case R.id.menu_sort_by_year:
                saveSortOrder(MediaStore.Audio.Media.YEAR + " DESC");
                break;
            case R.id.menu_sort_by_duration:
                saveSortOrder(MediaStore.Audio.Media.DURATION + " DESC");
                break;
            case R.id.menu_sort_by_filename:
                saveSortOrder(MediaStore.Audio.Media.DATA);
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Handles only the header option button, showing the activity popup menu with
     * BrowseTrackMenuListener; other views are ignored.
     */
    public void onclick(View v) {
        switch (v.getId()) {
            case R.id.option:
                PopupMenu popup = new PopupMenu(this, v);
                popup.inflate(R.menu.activity_popup_menu);
                popup.show();
                popup.setOnMenuItemClickListener(new BrowseTrackMenuListener(this));
                break;
            default:
                break;
        }
    }

    /**
     * Uses string resource ids as menu item ids, so the ids added in onCreateActionMode are the
     * same ones matched in onActionItemClicked.
     */
    private final class ActionModeCallback implements ActionMode.Callback {

        ActionModeCallback() {
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.string.select_all:
                    if (adapter != null)
                        adapter.selectAll();
                    return true;

                case R.string.unselect_all:
                    if (adapter != null)
                        adapter.deselectAll();
                    return true;

                case R.string.edit_song_tags:
                    editSelectedSongs();
                    return true;

                default:
                    return false;
            }

        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(0, R.string.edit_song_tags, 1, R.string.edit_song_tags).setIcon(
                    R.drawable.ic_menu_edit_tags);
            menu.add(0, R.string.select_all, 1, R.string.select_all).setIcon(
                    R.drawable.ic_menu_select_all);
            menu.add(0, R.string.unselect_all, 1, R.string.unselect_all).setIcon(
                    R.drawable.ic_menu_unselect_all);
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (adapter != null)
                adapter.deselectAll();
            if (actionMode != null)
                actionMode.setTitle("0 selected");
            if (mode == actionMode) {
                actionMode = null;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }
    }

    /**
     * "refresh_fragments" reloads the list through the loader; "meta_changed", matched
     * case-insensitively, only refreshes the adapter's colors, and the id extra is just logged.
     */
    private class UpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            intent.getStringExtra("command");
            final long currentId = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction()
                    + " for id: " + currentId);
            if ("refresh_fragments".equals(action)) {
                getSupportLoaderManager().restartLoader(0, null,
                        BrowseTrackActivity.this);
            } else if ("meta_changed".equalsIgnoreCase(action)) {
                if (adapter != null)
                    adapter.refreshColorSetting(BrowseTrackActivity.this);
            }
        }
    }

}
