/*
 * Shows a list of artists, lets the user select several and opens the tag editor with the tracks
 * MediaQuery returns for the selected artists. Loader 2 delivers the artists to onLoadFinished,
 * which builds a fresh ArtistAdapter. Sort choices save a sort string in preferences and restart
 * that loader, and a broadcast receiver restarts it or redraws rows. Selection is kept in the
 * adapter's items: long presses and row checks call updateSelection, which opens or closes a
 * contextual action mode whose edit action runs a background task that gathers the tracks.
 */
package us.syvitro.musictagger.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.media.model.ArtistItem;
import app.media.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.activities.BrowseAlbumActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.adapters.ArtistAdapter;
import us.syvitro.musictagger.model.TrackInfo;
import us.syvitro.musictagger.listeners.OnArtistItemListener;
import us.syvitro.musictagger.loaders.AllAlbumsLoader;
import us.syvitro.musictagger.util.MediaQuery;

public class ArtistListFragment extends BaseMusicFragment
        implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<ArtistItem>>, OnArtistItemListener, AdapterView.OnItemLongClickListener {

    private static final String TAG = "BrowseArtists";

    /**
     * Host activity, set by initialize and null until then; onActivityCreated uses that null to
     * tell whether initialize has already run.
     */
    private AppCompatActivity activity;
    private ListView listView;
    /**
     * Contextual action mode shown while any artist is selected, null when none is open;
     * updateSelection opens it and onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    private View rootView;

    private SearchView searchView;

    /**
     * Null until the first non-empty load; showArtists puts in a new instance on every such load,
     * which is why most uses below check for null first.
     */
    private ArtistAdapter adapter;

    /**
     * Handles the three actions registered in initialize; the first two are matched ignoring case,
     * the last one exactly.
     */
    private class AudioPlayerReceiver extends BroadcastReceiver {
        
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("player.refresh".equalsIgnoreCase(action)) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
                // With the scroll extra set to true only the pausing scroll listener is
                // reattached; otherwise list setup is handed to the host, which must be a
                // MainActivity for the cast to succeed.
                if (intent.getBooleanExtra("scroll", false)) {
                    setScrollListener(listView, context);
                } else {
                    ((MainActivity) context).setupListView(listView);
                }
            } else if ("refresh_fragments".equals(action)) {
                reloadTracks();
            }
        }
    }

    /**
     * A single instance per fragment, so onDestroy unregisters the same object that initialize
     * registered.
     */
    private AudioPlayerReceiver receiver = new AudioPlayerReceiver();

    /**
     * Its items use string resource ids as item ids, so the ids matched in onActionItemClicked are
     * the same ones added in onCreateActionMode.
     */
    private final class ArtistActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.string.edit_song_tags: {
                    editTags();
                    return true;
                }
                case R.string.select_all: {
                    if (adapter != null) {
                        adapter.selectAll();
                    }
                    return true;
                }
                case R.string.unselect_all: {
                    if (adapter != null) {
                        adapter.deselectAll();
                    }
                    return true;
                }
            }
            return false;
        }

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
        public void onDestroyActionMode(ActionMode mode) {
            // Ending the mode, by its close button or by finish(), drops every selection so the
            // rows match the closed mode.
            if (adapter != null) {
                adapter.deselectAll();
            }
            if (actionMode != null) {
                actionMode.setTitle("0 selected");
            }
            // Cleared only when the ending mode is the current one, so a late callback from an
            // older mode cannot wipe a newer one.
            if (mode == actionMode) {
                actionMode = null;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was not changed.
            return false;
        }
    }

    @SuppressLint({"InlinedApi", "NewApi"})
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView already calls initialize once the fragment is attached; this check prevents
        // a second run, which would register the receiver again.
        if (activity == null) {
            initialize();
        }
    }

    private void initialize() {
        activity = (AppCompatActivity) getActivity();

        // Set the options menu
        setHasOptionsMenu(true);

        // Start loading the artists in the background
        activity.getSupportLoaderManager().initLoader(2, null, this);

        // Relies on onCreateView having already created listView.
        setScrollListener(listView, activity);

        final IntentFilter filter = new IntentFilter("player.refresh");

        filter.addAction("refresh_fragments");
        filter.addAction("Main1.LIST_CHANGED");


        activity.registerReceiver(receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.list_base, container, false);
        listView = (ListView) rootView.findViewById(R.id.songslist);

        // On a first creation adapter is still null and the real one arrives through showArtists;
        // on a recreated view the last adapter is attached again.
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setFastScrollEnabled(true);


        if (getActivity() != null) {
            initialize();
        }

        return rootView;
    }

    @Override
    public void onDestroy(){

        // Undoes the registration made in initialize, using the same receiver object.
        activity.unregisterReceiver(receiver);

        super.onDestroy();
    }



    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // id is the row id the adapter reports for the tapped position; it goes out as artist_id
        // with the artist's name.
        Intent intent = new Intent(activity, BrowseAlbumActivity.class);
        intent.putExtra("artist_id", id);
        intent.putExtra("artist", adapter.getItem(position).getArtist());
        activity.startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        // Marks the row selected, redraws it and updates the action mode; returning true consumes
        // the press so onItemClick does not also fire.
        final ArtistItem artist = (ArtistItem) parent.getItemAtPosition(position);
        artist.setSelected(true);
        adapter.notifyDataSetChanged();
        updateSelection();
        return true;
    }

    public void editTags(){

        if(adapter==null)
            return;

        // At least one artist must be selected; otherwise only a toast is shown.
        if(adapter.countSelected()==0)
        {
            Toast.makeText(activity,"select a song first!",Toast.LENGTH_SHORT).show();
            return;
        }

        // THREAD_POOL_EXECUTOR runs the task beside other AsyncTasks instead of queuing it behind
        // them on the default serial executor.
        new LoadArtistTracksTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a progress dialog, collects the tracks of every selected artist on a worker thread,
     * then opens EditInfoActivity with their ids and names.
     */
    private class LoadArtistTracksTask extends AsyncTask<Void,Integer,Void> {

        List<TrackInfo> tracks;
        private ProgressDialog progressDialog;

        /**
         * Parallel arrays: index i of both describes the same track.
         */
        long[] trackIds;
        String[] trackNames;

        LoadArtistTracksTask() {
            tracks = new ArrayList<>();
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);

            progressDialog.setTitle("Please Wait");
            progressDialog.setMessage("Getting Tracks");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // Indeterminate because the task never publishes progress.
            progressDialog.setIndeterminate(true);

            progressDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Example: selected artists with 3 and 2 tracks give a 5-entry list, in adapter order.
            for(ArtistItem item: adapter.getItems())
            {
                if(item.isSelected())
                {
                    tracks.addAll(MediaQuery.queryByArtist(activity, item.getArtistId()));
                }

            }

            if(tracks!=null) {

                // Both arrays are sized from the same list, so their lengths match; with no tracks
                // found they are empty rather than null.
                trackIds = new long[tracks.size()];
                trackNames = new String[tracks.size()];

                int i = 0;
                for (TrackInfo trackInfo : tracks) {
                    trackIds[i] = trackInfo.getId();
                    trackNames[i] = trackInfo.getName();
                    i++;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void voids) {

            progressDialog.dismiss();
            if(trackIds!=null && trackNames!=null ) {
                // The editor gets id as a long[] and name as a String[], one entry per collected
                // track.
                activity.startActivity(new Intent(activity, EditInfoActivity.class)
                        .putExtra("id", trackIds)
                        .putExtra("name", trackNames));
            }
        }


    }

    /**
     * A null or empty result clears the current adapter instead of replacing it; a non-empty one
     * builds a new adapter, so any selection held by the old one is lost.
     */
    public void showArtists(List artists){

        if (artists == null || artists.isEmpty()) {
            if (adapter != null) {
                adapter.clearAll();
            }
        } else {
            adapter = new ArtistAdapter(activity, artists, this);
            listView.setAdapter(adapter);
            ((MainActivity) activity).setupListView(listView);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each choice saves an ORDER BY string and reloads; Z to A stores the artist key column
        // followed by DESC, and the album and track counts sort highest first.
        switch (item.getItemId()) {

            case R.id.menu_sort_by_az:
                setSortOrder(MediaStore.Audio.Artists.DEFAULT_SORT_ORDER);
                return true;
            case R.id.menu_sort_by_za:
                setSortOrder(MediaStore.Audio.Artists.ARTIST_KEY + " DESC");
                return true;
            case R.id.menu_sort_by_number_of_albums:
                setSortOrder(MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS + " DESC");
                return true;
            case R.id.menu_sort_by_number_of_songs:
                setSortOrder(MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS + " DESC");
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setSortOrder(String sortOrder) {
        // Saved before the restart, so the new order is stored by the time the fresh load for id 2
        // begins.
        AppPreferences.getInstance(activity).putString("artist_sort_order", sortOrder);
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }

    /**
     * Per-row menu callback from the adapter, offering a play action for that artist.
     */
    @Override
    public void onItemClick(View v, final ArtistItem item, int position) {

        PopupMenu popup = new PopupMenu(activity, v);
        popup.inflate(R.menu.play_popup_menu);

        popup.show();

        // Setting the listener after show() works because a menu item can only be tapped once the
        // menu is on screen.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.play) {
                    ((MainActivity) activity).play(item.getArtistId(), 2);
                } else {
                    Log.e(TAG, "Unknown menu item pressed");
                    // false marks the tap as not handled.
                    return false;
                }
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemChecked(ArtistItem artist, int position) {
        // Recounts the selection and updates the action mode.
        updateSelection();
    }

    /**
     * Example: 3 selected with no mode open starts one titled 3 selected; 0 selected with a mode
     * open finishes it, and the title line then runs only if the field is still set.
     */
    public void updateSelection() {
        int count = adapter.countSelected();
        boolean countSelectedState = count > 0;
        if (countSelectedState && actionMode == null) {
            actionMode = activity.startSupportActionMode(new ArtistActionModeCallback());
        } else if (!countSelectedState && actionMode != null) {
            actionMode.finish();
        }
        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(count) + " selected");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The sort menu is added only while the host's drawer is closed.
        if (!((MainActivity) activity).isDrawerOpen()) {
            inflater.inflate(R.menu.artist_sort_by, menu);
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        MenuItem upMenuItem = menu.findItem(R.id.up);
        if (upMenuItem != null) {
            menu.findItem(R.id.up).setVisible(false);
        }

        // The menu must hold an action_search item, since its action view is used without a null
        // check.
        searchView = (SearchView) searchItem.getActionView();

        searchView.setQuery("", true);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus collapses the search and resets its text; the reset fires
                // onQueryTextChange with an empty string, so the adapter is filtered with no text
                // again.
                if(!hasFocus)
                {
                    searchItem.collapseActionView();
                    searchView.setQuery("", true);

                }
            }
        });

        // The rows are filtered by the text as it changes and by a submitted query. Returning
        // false keeps the default SearchView handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {

                if(adapter!=null)
                {
                    adapter.getFilter().filter(query);
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {

                if(adapter!=null)
                {
                    adapter.getFilter().filter(newText);
                }

                return false;
            }
        });
    }

    @NonNull
    @Override
    public Loader<List<ArtistItem>> onCreateLoader(int id, Bundle args) {
        // The id argument is not used; this fragment starts only loader 2.
        return new AllAlbumsLoader(activity);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<List<ArtistItem>> loader, List<ArtistItem> data) {
        // Every finished load, including those after restartLoader, goes through showArtists.
        showArtists(data);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<List<ArtistItem>> loader) {
        if (adapter != null) {
            adapter.clearAll();
        }
    }

    /**
     * Called by the receiver on refresh_fragments; it restarts the same loader id that
     * setSortOrder restarts.
     */
    public void reloadTracks() {
        activity.getSupportLoaderManager().restartLoader(2, null, this);
    }
}
