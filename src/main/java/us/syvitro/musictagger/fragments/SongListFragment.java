/*
 * Shows a list of PlaylistItem rows loaded by a GenresLoader under loader id 5, and lets the user
 * open a row, play it from a popup, or check several rows and send all their tracks to
 * EditInfoActivity. initList runs from onCreateView whenever an activity is attached, and from
 * onActivityCreated only if activity is still null; it registers a TrackUpdateReceiver and starts
 * the loader. onLoadFinished hands rows to populateList, which builds a new PlaylistAdapter.
 * Checking rows, by long press or through the adapter's onItemChecked callback, goes through
 * updateSelectionMode, which opens or ends an action mode whose title shows the count. The host
 * must be a MainActivity, since several paths cast activity to it.
 */
package us.syvitro.musictagger.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.media.model.PlaylistItem;
import us.syvitro.musictagger.R;
import us.syvitro.musictagger.activities.BrowseTrackActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.adapters.PlaylistAdapter;
import us.syvitro.musictagger.model.TrackInfo;
import us.syvitro.musictagger.listeners.OnFolderItemListener;
import us.syvitro.musictagger.loaders.GenresLoader;
import us.syvitro.musictagger.util.MediaQuery;

public class SongListFragment extends Fragment implements
        AdapterView.OnItemLongClickListener, LoaderManager.LoaderCallbacks<List<PlaylistItem>>,
        AdapterView.OnItemClickListener, OnFolderItemListener {

    private View rootView;

    private AppCompatActivity activity;
    /**
     * initList unregisters the instance it registered for an earlier view before replacing it, so
     * onDestroy unregisters the only one still registered.
     */
    private BroadcastReceiver updateReceiver = new TrackUpdateReceiver();

    ListView listView;
    /**
     * Null until the first non-empty load; populateList replaces it with a new instance on every
     * later non-empty load.
     */
    PlaylistAdapter adapter;
    /**
     * Non-null only while the action mode started by updateSelectionMode is open;
     * onDestroyActionMode sets it back to null.
     */
    ActionMode actionMode;
    private SearchView searchView;


    /**
     * Binds the current view: it swaps the broadcast receiver, starts or reconnects loader 5, and
     * makes this fragment the list's click and long-click listener. initLoader reuses an existing
     * loader with the same id instead of loading again, so restartLoader is the way to force a
     * reload.
     */
    private void initList() {

        // activity is set only once initList has registered a receiver, for an earlier view.
        if (activity != null)
            activity.unregisterReceiver(updateReceiver);
        activity = (AppCompatActivity) getActivity();
        setHasOptionsMenu(true);

        updateReceiver = new TrackUpdateReceiver();
        // The receiver is registered on the activity, so it must be unregistered through that same
        // activity object, which is why activity is kept in a field.
        IntentFilter updateFilter = new IntentFilter();
        updateFilter.addAction("Main1.UPDATE_PLAYLIST_INTENT");
        updateFilter.addAction("Main1.LIST_CHANGED");
        updateFilter.addAction("refresh_fragments");

        activity.registerReceiver(updateReceiver, updateFilter);

        // Loader id 5 is also used by restartLoader, and its callbacks come back to this fragment.
        activity.getSupportLoaderManager().initLoader(5, null, SongListFragment.this);
        // Set on every call because onCreateView inflates a new ListView each time.
        listView.setOnItemLongClickListener(SongListFragment.this);
        listView.setOnItemClickListener(SongListFragment.this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips the setup when onCreateView already ran initList with an attached activity.
        if (activity == null) {

            initList();
        }

    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater menuInflater) {
        // This method inflates nothing, so action_search must already be in the menu the host
        // activity built.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        // Hides the up item while this list is shown, if the menu has one.
        if (menu.findItem(R.id.up) != null)
            menu.findItem(R.id.up).setVisible(false);


        searchView = (SearchView) searchItem.getActionView();
        // Empties any query left in the search view.
        searchView.setQuery("", true);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus collapses the search field and clears its text.
                if (!hasFocus) {
                    searchItem.collapseActionView();
                    searchView.setQuery("", true);
                }
            }
        });

        // onQueryTextChange filters by the given text. onQueryTextSubmit resets the filter to "" on
        // every call, whatever the text. Both return false.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                if (adapter != null)
                    adapter.getFilter().filter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String newText) {
                if (adapter != null)
                    adapter.getFilter().filter("");
                return false;
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Each call makes a new root view and ListView, which initList then wires up.
        rootView = inflater.inflate(R.layout.list_base, container, false);
        listView = (ListView) rootView.findViewById(R.id.songslist);
        if (getActivity() != null) {
            initList();
        }

        return rootView;

    }

    @Override
    public void onDestroy() {

        // Unregisters through the same activity object the receiver was registered on.
        activity.unregisterReceiver(updateReceiver);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Opens BrowseTrackActivity with the tapped row's id and name.
        if (adapter!=null) {
            PlaylistItem item = adapter.getItem(position);
            Intent playlistIntent = new Intent(activity, BrowseTrackActivity.class);
            playlistIntent.putExtra("playlist_id", item.getId());
            playlistIntent.putExtra("playlist", item.getName());
            // Rows at positions 0 and 1 are sent without no_of_songs. For example, a tap at
            // position 2 sends item.getSongCount(), but a tap at position 1 does not.
            if (position != 0 && position != 1) {
                playlistIntent.putExtra("no_of_songs", item.getSongCount());

            }
            activity.startActivity(playlistIntent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Sets the row as checked rather than toggling it, so a long press on a row that is
        // already checked only refreshes the count. Returning true consumes the event, so
        // onItemClick does not also fire.
        PlaylistItem item = (PlaylistItem) adapterView.getItemAtPosition(position);
        item.setChecked(true);
        adapter.notifyDataSetChanged();
        updateSelectionMode();
        return true;
    }


    /**
     * The adapter calls this with a row's anchor view. The popup's play entry passes the item's id
     * and the constant 4 to MainActivity.play; any other entry returns false.
     */
    @Override
    public void onItemClick(View anchor, final PlaylistItem playlist, final int pos) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        popupMenu.inflate(R.menu.play_popup_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.play:
                        ((MainActivity) activity).play(playlist.getId(), 4);
                        return true;
                }
                return false;
            }
        });

    }

    @Override
    public void onItemChecked(PlaylistItem playlist, int pos) {

        updateSelectionMode();

    }



    /**
     * Handles no items; returning false lets the activity or other fragments process the
     * selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Each delivery, including those after restartLoader, goes through populateList.
     */
    @Override
    public void onLoadFinished(Loader<List<PlaylistItem>> loader, List<PlaylistItem> data) {
        populateList(data);

    }

    @Override
    public Loader<List<PlaylistItem>> onCreateLoader(int id, Bundle args) {
        return new GenresLoader(activity);
    }

    /**
     * Empties the current adapter when the loader's data is reset, keeping the adapter object.
     */
    @Override
    public void onLoaderReset(Loader<List<PlaylistItem>> loader) {
        if (adapter!=null) {
            adapter.clearAll();
        }
    }


    /**
     * Routes broadcasts: the playlist-update and refresh actions reload through restartLoader, and
     * Main1.LIST_CHANGED has MainActivity set up the ListView again. Only Main1.LIST_CHANGED is
     * compared ignoring case. The id extra defaults to -1 and is only logged.
     */
    private class TrackUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String act = intent.getAction();
            long id = intent.getLongExtra("id", -1);
            Log.d("A", "Received intent for action " + intent.getAction() + " for id: " + id);

            if ("Main1.UPDATE_PLAYLIST_INTENT".equals(act)) {
                restartLoader();
            } else if ("player.refresh".equals(act)) {
                restartLoader();
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(act)) {
                ((MainActivity) getActivity()).setupListView(listView);
            }else if ("refresh_fragments".equals(act)){
                restartLoader();
                if (listView != null && listView.getCount() > 0){
                    int pos = listView.getFirstVisiblePosition();
                }
            }


        }
    }

    /**
     * Gathers the tracks of all checked rows off the main thread, then opens EditInfoActivity with
     * parallel arrays of track ids and names. onPreExecute and onPostExecute run on the main
     * thread around doInBackground, which reads the adapter from a worker thread.
     */
    private class TagEditTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progressDialog;
        private long[] trackIds;
        private String[] trackNames;
        private List<TrackInfo> tracks = new ArrayList<TrackInfo>();


        @Override
        protected Void doInBackground(Void... voids) {
            // Tracks are appended in adapter order without removing duplicates, so a track found
            // under two checked rows appears twice.
            for (PlaylistItem item : adapter.getItems()) {
                if (item.isChecked()) {
                    tracks.addAll(MediaQuery.queryByPlaylist(activity, item.getId()));
                }
            }

            if (tracks != null) {
                // The shared index i keeps both arrays aligned, so element k of each comes from
                // the same TrackInfo. For example, three tracks give two arrays of length 3.
                trackIds = new long[tracks.size()];
                trackNames = new String[tracks.size()];
                int i = 0;
                for (TrackInfo item : tracks) {
                    trackIds[i] = item.getId();
                    trackNames[i] = item.getName();
                    i++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss();
            // The arrays are built whenever doInBackground finishes, so if the checked rows yield
            // no tracks, EditInfoActivity still opens, with empty arrays.
            if (trackIds != null && trackNames != null) {
                activity.startActivity(new Intent(activity, EditInfoActivity.class)
                        .putExtra("id", trackIds).putExtra("name", trackNames));
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle("Please Wait");
            progressDialog.setMessage("Getting Tracks");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }
    }


    /**
     * A non-empty list makes MainActivity set up the ListView and then binds a new adapter that
     * has this fragment as its listener. An empty or null list keeps the old adapter, if any, and
     * clears it.
     */
    public void populateList(List<PlaylistItem> data) {
        if (data != null && !data.isEmpty()) {
            ((MainActivity) activity).setupListView(listView);
            adapter = new PlaylistAdapter(activity, data, SongListFragment.this);
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            if (adapter!=null) {
                adapter.clearAll();
            }
        }
    }



    /**
     * Entry point for the edit action: it does nothing without an adapter and shows a toast when
     * no row is checked. Otherwise it runs TagEditTask on the thread pool, so it is not queued
     * behind other AsyncTasks.
     */
    public void editSelectedTags() {
        if (adapter == null) {
            return;
        }
        int selected = adapter.countSelected();
        if (selected == 0) {
            Toast.makeText(activity, "select a song first!", Toast.LENGTH_SHORT).show();
            return;
        }
        new TagEditTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Drops loader 5's current data and loads again; the result arrives in onLoadFinished.
     */
    public void restartLoader() {
        activity.getSupportLoaderManager().restartLoader(5, null, SongListFragment.this);
    }


    /**
     * Starts the action mode when the first row is checked and finishes it when the count reaches
     * zero. For example, with 2 checked rows it starts the mode if needed and sets the title to "2
     * selected".
     */
    public void updateSelectionMode() {
        int selectedCount = adapter.countSelected();
        boolean hasSelected = selectedCount > 0;

        if (hasSelected && actionMode == null) {
            actionMode = activity.startSupportActionMode(new SelectionActionCallback());
        } else if (!hasSelected && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selectedCount) + " selected");
        }
    }


    /**
     * Each string resource id doubles as its menu item id, so onActionItemClicked can switch on
     * the same constants.
     */
    private final class SelectionActionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            menu.add(Menu.NONE, R.string.edit_song_tags, 1, R.string.edit_song_tags)
                    .setIcon(R.drawable.ic_menu_edit_tags);
            menu.add(Menu.NONE, R.string.select_all, 1, R.string.select_all)
                    .setIcon(R.drawable.ic_menu_select_all);
            menu.add(Menu.NONE, R.string.unselect_all, 1, R.string.unselect_all)
                    .setIcon(R.drawable.ic_menu_unselect_all);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu is unchanged; its items are added once in
            // onCreateActionMode.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.string.edit_song_tags:
                    editSelectedTags();
                    return true;
                case R.string.select_all:
                    if (adapter != null)
                        adapter.selectAll();
                    return true;
                case R.string.unselect_all:
                    if (adapter != null)
                        adapter.deselectAll();
                    return true;

            }
            return false;
        }

        /**
         * Runs however the mode ends. It unchecks every row, and it clears actionMode only if that
         * field still holds this mode, so a newer mode is not forgotten.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            if (adapter != null) {
                adapter.deselectAll();
            }
            if (actionMode != null) {
                actionMode.setTitle("0 selected");
            }
            if (mode == actionMode) {
                actionMode = null;
            }

        }

    }
}
