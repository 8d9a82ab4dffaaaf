/*
 * Shows a list of song entries and lets the user filter, sort, play and pick songs for tag
 * editing. Loader 0 builds a SongsLoader whose results reach showSongs, which replaces the
 * TrackListAdapter each time; sort menu choices store a sort string in preferences and restart
 * that loader. Checking items, by long press or through the adapter's callbacks, drives a
 * contextual action mode whose edit action sends the checked ids and names to EditInfoActivity,
 * while a plain tap sends just one entry. A broadcast receiver registered in setupList and removed
 * in onDestroy reloads or recolours the list, and saves the scroll position that the next
 * showSongs restores.
 */
package us.syvitro.musictagger.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.media.util.AppPreferences;

import app.media.model.AlbumEntry;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.adapters.TrackListAdapter;
import us.syvitro.musictagger.listeners.OnSongItemListener;
import us.syvitro.musictagger.loaders.SongsLoader;

public class GenreListFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener, OnSongItemListener, LoaderManager.LoaderCallbacks<List<AlbumEntry>>, AdapterView.OnItemLongClickListener {

    private ListView listView;
    private View rootView;

    /**
     * Set in setupList and null before it; onActivityCreated uses that null to tell whether
     * setupList still has to run.
     */
    private AppCompatActivity activity;
    /**
     * Current contextual action mode, or null when none is shown; cleared in onDestroyActionMode.
     */
    private ActionMode actionMode;
    private TrackListAdapter adapter;
    private SearchView searchView;

    private PlayerReceiver receiver = new PlayerReceiver();

    /**
     * Index of the first visible row, saved on a refresh_fragments broadcast and reapplied by
     * showSongs after the reload; 0 means the top.
     */
    private int scrollPosition = 0;


    /**
     * Saves the sort string under song_sort_order, then restarts loader 0 so a new SongsLoader is
     * created through onCreateLoader and the old results are dropped.
     */
    private void setSortOrder(String sortOrder) {
        AppPreferences.getInstance(activity).putString("song_sort_order", sortOrder);
        activity.getSupportLoaderManager().restartLoader(0, null, this);
    }

    private void setupList() {
        activity = (AppCompatActivity) getActivity();
        // initLoader reuses loader 0 if it already exists, so an existing loader is kept instead
        // of being rebuilt.
        activity.getSupportLoaderManager().initLoader(0, null, this);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
        setScrollListener(listView, activity);
        listView.setOnItemClickListener(this);

        listView.setFastScrollEnabled(true);
        listView.setOnItemLongClickListener(this);


        // The four actions are handled in PlayerReceiver.onReceive; the registration is undone in
        // onDestroy.
        IntentFilter filter = new IntentFilter("player.refresh");
        filter.addAction("Main1.LIST_CHANGED");
        filter.addAction("meta_changed");
        filter.addAction("refresh_fragments");
        activity.registerReceiver(receiver, filter);
    }

    /**
     * A new adapter is built for every non-empty result. For example, scrollPosition 12 with 30
     * rows selects row 12, while with 10 rows the check fails and the list starts at the top. A
     * null or empty result keeps the old adapter but clears its items.
     */
    public void showSongs(List list) {
        if (list != null && !list.isEmpty()) {
            adapter = new TrackListAdapter(activity, list, this);
            ((MainActivity) activity).setupListView(listView);
            listView.setAdapter(adapter);
            if (listView.getCount() > scrollPosition) {
                listView.setSelection(scrollPosition);
            }
            adapter.notifyDataSetChanged();
        } else {
            if (adapter != null) adapter.clearItems();
        }
    }

    public void editSelectedSongs() {
        if (adapter == null) return;

        // The arrays are sized by countChecked and filled in list order, so this count must equal
        // the number of entries in getItems whose isChecked is true.
        int selectedCount = adapter.countChecked();
        if (selectedCount == 0) {
            Toast.makeText(activity, "select a song first!", Toast.LENGTH_SHORT).show();
            return;
        }

        long[] ids;
        String[] names;

        int i = 0;
        ids = new long[selectedCount];
        names = new String[selectedCount];

        for (AlbumEntry item : adapter.getItems()) {
            if (item.isChecked()) {
                ids[i] = item.getId();
                names[i] = item.getName();
                i++;
            }
        }

        // The editor receives two parallel arrays under id and name, where index k of each
        // describes the same song.
        activity.startActivity(new Intent(activity, EditInfoActivity.class)
                .putExtra("id", ids)
                .putExtra("name", names));
    }

    public void restartLoader() {
        activity.getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onItemChecked(AlbumEntry item, int position) {
        updateActionMode();
    }

    /**
     * Starts the action mode on the first check and finishes it when the count drops to zero; with
     * 3 songs checked the title reads 3 selected.
     */
    public void updateActionMode() {
        int selectedCount = adapter.countChecked();
        boolean actionModeOn = selectedCount > 0;

        if (actionModeOn && actionMode == null) {
            actionMode = activity.startSupportActionMode(new ActionModeCallback());
        } else if (!actionModeOn && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedCount) + " selected");
        }
    }

    /**
     * Opens the editor for this single entry, using one-element arrays in the same id and name
     * shape as editSelectedSongs; plain list taps arrive here through onItemClick.
     */
    @Override
    public void onItemRemoved(AlbumEntry item, int position) {
        long[] ids = {item.getId()};
        String[] names = {item.getName()};

        activity.startActivity(new Intent(activity, EditInfoActivity.class)
                .putExtra("id", ids)
                .putExtra("name", names));
    }

    @Override
    public void onLoadFinished(Loader<List<AlbumEntry>> loader, List<AlbumEntry> data) {
        showSongs(data);

    }

    /**
     * Every argument after the context is null; the song_sort_order preference is not passed from
     * here.
     */
    @Override
    public Loader<List<AlbumEntry>> onCreateLoader(int id, Bundle args) {
        return new SongsLoader(activity, null, null, null, null,
                null, null);
    }

    @Override
    public void onItemClick(View view, final AlbumEntry entry, int position) {
        PopupMenu popupMenu = new PopupMenu(activity, view);
        popupMenu.inflate(R.menu.play_popup_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play:
                        ((MainActivity) activity).play(entry.getId(), 0);
                        return true;
                    default:
                        Log.e("BrowseActivity", "Unknown menu item pressed");
                        // Returning false leaves any other item unhandled.
                        return false;
                }
            }
        });
    }

    @Override
    public void onLoaderReset(Loader<List<AlbumEntry>> loader) {
        // Called when the loader's data is released; emptying the adapter keeps it from showing
        // entries that are no longer valid.
        if (adapter != null) adapter.clearItems();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // setupList normally runs from onCreateView; this covers the case where getActivity was
        // null there, and the null check keeps the receiver from being registered twice.
        if (activity == null) setupList();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Sort options are added only while the navigation drawer is closed.
        if (!((MainActivity) activity).isDrawerOpen()){
            inflater.inflate(R.menu.song_sort_by, menu);
        }
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (menu.findItem(R.id.up) != null) menu.findItem(R.id.up).setVisible(false);
        searchView = (SearchView) searchItem.getActionView();
        // Each menu build starts with an empty query.
        searchView.setQuery("", true);
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean queryTextFocused) {
                // Leaving the search field collapses it and clears the query; the cleared text
                // then reaches the adapter filter through the text listener set below.
                if (!queryTextFocused) {
                    searchItem.collapseActionView();
                    searchView.setQuery("", true);
                }
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (adapter != null) {
                    adapter.getFilter().filter(query);
                }

                // Returning false lets SearchView apply its default handling; filtering runs on
                // every keystroke as well as on submit.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (adapter != null) {
                    adapter.getFilter().filter(newText);
                }

                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.list_base, container, false);
        // setupList uses listView, so it has to be looked up first.
        listView = (ListView) rootView.findViewById(R.id.songslist);
        if (getActivity() != null) {
            setupList();
        }
        return rootView;
    }

    /**
     * Unregisters the receiver registered in setupList and destroys its loader, whose callbacks are
     * this fragment; relies on activity having been set there.
     */
    @Override
    public void onDestroy() {
        activity.unregisterReceiver(receiver);
        activity.getSupportLoaderManager().destroyLoader(0);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A plain row tap is routed to onItemRemoved, which opens the editor for that row.
        onItemRemoved(adapter.getItem(position), position);
    }

    /**
     * Each choice maps to a sort string made of a key with an optional DESC suffix; for example, Z
     * to A stores title_key DESC. Unknown items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_sort_by_album:
                setSortOrder("album");
                return true;
            case R.id.menu_sort_by_album_za:
                setSortOrder("album DESC");
                return true;
            case R.id.menu_sort_by_artist:
                setSortOrder("artist");
                return true;
            case R.id.menu_sort_by_artist_za:
                setSortOrder("artist DESC");
                return true;
            case R.id.menu_sort_by_az:
                setSortOrder("title_key");
                return true;
            case R.id.menu_sort_by_duration:
                setSortOrder("duration DESC");
                return true;
            case R.id.menu_sort_by_filename:
                setSortOrder("_data");
                return true;
            case R.id.menu_sort_by_year:
                setSortOrder("year DESC");
                return true;
            case R.id.menu_sort_by_za:
                setSortOrder("title_key DESC");
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // A long press checks the row, redraws the list and opens or updates the action mode;
        // returning true consumes the event, so the short-click handler does not also run.
        AlbumEntry item = (AlbumEntry) adapterView.getItemAtPosition(position);
        item.setChecked(true);
        adapter.notifyDataSetChanged();
        updateActionMode();
        return true;
    }

    /**
     * Context menu for multi-select; each item uses its string resource id as the menu item id,
     * which onActionItemClicked switches on.
     */
    private final class ActionModeCallback implements ActionMode.Callback {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, R.string.edit_song_tags, 1, R.string.edit_song_tags).setIcon(R.drawable.ic_menu_edit_tags);
            menu.add(Menu.NONE, R.string.select_all, 1, R.string.select_all).setIcon(R.drawable.ic_menu_select_all);
            menu.add(Menu.NONE, R.string.unselect_all, 1, R.string.unselect_all).setIcon(R.drawable.ic_menu_unselect_all);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu built in onCreateActionMode needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.string.edit_song_tags:
                    editSelectedSongs();
                    return true;
                case R.string.select_all:
                    if (adapter != null) adapter.selectAll();
                    return true;
                case R.string.unselect_all:
                    if (adapter != null) adapter.deselectAll();
                    return true;
                default:
                    return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode, whether by finish or by the user, unchecks every item. The field
            // is cleared only when the ending mode is the stored one, so a newer mode is kept.
            if (adapter != null) adapter.deselectAll();
            if (actionMode != null) actionMode.setTitle("0 selected");
            if (mode == actionMode) {
                actionMode = null;
            }
        }
    }

    private class PlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BrowseActivity", "AudioPlayerBroadCastReceiver.onReceive action=" + intent.getAction());
            String action = intent.getAction();

            // If the card extra is true, the list is reloaded; otherwise only the adapter's
            // colours are refreshed.
            if ("player.refresh".equalsIgnoreCase(action)) {
                if (intent.getBooleanExtra("card", false)) {
                    restartLoader();
                } else if (adapter != null) {
                    adapter.refreshColorSetting(context);
                }
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
                // If the scroll extra is true, the scroll listener is attached again; otherwise
                // MainActivity sets up the list view, which requires the receiving context to be
                // MainActivity.
                if (intent.getBooleanExtra("scroll", false)) {
                    setScrollListener(listView, context);
                } else {
                    ((MainActivity) context).setupListView(listView);
                }
            } else if ("meta_changed".equalsIgnoreCase(action)) {
                if (adapter != null) adapter.refreshColorSetting(context);
            } else if ("refresh_fragments".equals(action)) {
                //if receive this action refresh the adapter
                restartLoader();
                // Saves the first visible row for showSongs to restore after the reload; a missing
                // or empty list resets it to 0. Unlike the other three actions, this one is
                // matched case-sensitively.
                if (listView == null || listView.getCount() <= 0) {
                    scrollPosition = 0;
                } else {
                    scrollPosition = listView.getFirstVisiblePosition();
                }
            }
        }
    }
}
