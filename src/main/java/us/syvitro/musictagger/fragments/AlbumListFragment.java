/*
 * Shows the device's genre items in a list and lets the user open one, play one, or select several
 * and edit the tags of all their tracks. Loader 3 delivers the list through onLoadFinished to
 * showGenres, which builds a new GenreAdapter each time. Selection is stored on the GenreItem
 * objects inside that adapter, and updateActionMode starts, retitles or finishes the contextual
 * action bar to match the selected count. initViews runs once, from onCreateView or else from
 * onActivityCreated. It registers a receiver that redraws, re-lays out or reloads the list, and
 * onDestroy unregisters it.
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

import java.util.ArrayList;
import java.util.List;

import app.media.model.GenreItem;
import us.syvitro.musictagger.R;
import us.syvitro.musictagger.activities.BrowseTrackActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.adapters.GenreAdapter;
import us.syvitro.musictagger.model.TrackInfo;
import us.syvitro.musictagger.listeners.OnGenreItemListener;
import us.syvitro.musictagger.loaders.ArtistsLoader;
import us.syvitro.musictagger.util.MediaQuery;

/**
 * Acts as its own list click and long-click listener, its own loader callbacks and the adapter's
 * per-item listener, so all interaction comes back to the one shared adapter field.
 */
public class AlbumListFragment extends BaseMusicFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks, OnGenreItemListener,
		AdapterView.OnItemLongClickListener {

	private ListView listView;
	private AppCompatActivity activity;
	private View rootView;
	private GenreAdapter adapter;

    private ActionMode actionMode;
	private SearchView searchView;
	/**
	 * Created with the fragment so that the same instance is registered in initViews and
	 * unregistered in onDestroy.
	 */
	private ListReceiver receiver = new ListReceiver();

	/**
	 * Needs listView to exist already, because setScrollListener uses it; both callers run after
	 * onCreateView has assigned it.
	 */
	private void initViews() {
		activity = (AppCompatActivity) getActivity();
		setHasOptionsMenu(true);

		// initLoader reuses a loader with id 3 if one exists, so a recreated view gets the last
		// result instead of starting a new query.
		activity.getSupportLoaderManager().initLoader(3, null, this);
		setScrollListener(listView, activity);

		IntentFilter filter = new IntentFilter("player.refresh");
		filter.addAction("refresh_fragments");
		filter.addAction("Main1.LIST_CHANGED");
		activity.registerReceiver(receiver, filter);

	}

	/**
	 * Throws away loader 3 and builds a fresh one through onCreateLoader, so the genre list is
	 * queried again.
	 */
	public void restartLoader() {
		activity.getSupportLoaderManager().restartLoader(3, null, this);
	}

	/**
	 * Expects a non-null adapter. Example: the first long-press gives a count of 1, which starts
	 * the mode and titles it "1 selected"; deselecting everything gives 0 with an open mode, which
	 * finishes it.
	 */
	public void updateActionMode() {

		int count = adapter.countSelected();
		boolean visible = (count > 0);

		if (visible && actionMode == null) {
			actionMode = activity
					.startSupportActionMode(new ActionModeCallback());
		} else if (!visible && actionMode != null) {
			// Finishing ends in onDestroyActionMode, which clears every selection and resets the
			// actionMode field.
			actionMode.finish();
		}

		if (actionMode != null) {
			actionMode.setTitle(String.valueOf(count) + " selected");
		}
	}

	/**
	 * Called by the adapter for a row's own control rather than the whole row; the popup offers
	 * play, which passes the genre id and type 3 to the host MainActivity.
	 */
	@Override
	public void onItemClick(View view, final GenreItem genre, int position) {

		PopupMenu popupMenu = new PopupMenu(activity, view);
		popupMenu.inflate(R.menu.play_popup_menu);
		popupMenu.show();

		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {

				case R.id.play:
					((MainActivity) activity).play(genre.getId(), 3);
					return true;
				default:
					Log.e("BrowseAlbums", "Unknown menu item pressed");
					break;
				}
				return false;
			}
		});

	}

	/**
	 * The callbacks use the raw Loader type, so the result arrives as Object and is cast back to
	 * the list the loader produced.
	 */
	@Override
	public void onLoadFinished(Loader loader, Object data) {

		showGenres((List) data);
	}

	@Override
	public Loader<List<GenreItem>> onCreateLoader(int id, Bundle args) {
		return new ArtistsLoader(activity);
	}

	/**
	 * The adapter has already changed the item's selected flag, so only the count and the action
	 * bar need updating here.
	 */
	@Override
	public void onItemChecked(GenreItem item, int position) {
		updateActionMode();
	}

	/**
	 * Empties the adapter so it keeps no rows from a loader whose data is no longer valid.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		if (adapter != null) {
			adapter.clearAll();
		}

	}

	/**
	 * Runs initViews only when onCreateView could not, which it detects by activity still being
	 * null.
	 */
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activity == null)
			initViews();

	}

	/**
	 * Assumes the menu already holds action_search, because its action view is cast and used
	 * without a null check.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		final MenuItem searchItem = menu.findItem(R.id.action_search);

		if (menu.findItem(R.id.up) != null) {
			menu.findItem(R.id.up).setVisible(false);
		}

		searchView = (SearchView) searchItem.getActionView();

		// Passing true submits the empty query, which goes through onQueryTextChange and clears
		// any filter left over from before.
		searchView.setQuery("", true);

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When the search box loses focus it collapses and resets the query, so the full
				// list comes back.
				if (!hasFocus) {
					searchItem.collapseActionView();
					searchView.setQuery("", true);
				}
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				if (adapter != null) {
					adapter.getFilter().filter(newText);
				}
				// Returning false leaves the SearchView's default handling in place.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				searchItem.collapseActionView();
				return false;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.list_base, container, false);

		listView = (ListView) rootView.findViewById(R.id.songslist);
		// The adapter is null on the first creation and is set later by showGenres; on a recreated
		// view the last adapter is attached again.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		listView.setFastScrollEnabled(true);

		if (getActivity() != null)
			initViews();

		return rootView;
	}

	@Override
	public void onDestroy() {
		activity.unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * Opens the track browser for the tapped genre and passes its id, name and song count as
	 * extras.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		GenreItem genre = this.adapter.getItem(position);
		Intent intent = new Intent(activity, BrowseTrackActivity.class);
		intent.putExtra("genre_id", genre.getId());
		intent.putExtra("genre", genre.getName());
		intent.putExtra("no_of_songs", genre.getSongCount());
		activity.startActivity(intent);

	}

	/**
	 * Marks the pressed item selected directly on the model. Returning true consumes the event, so
	 * onItemClick does not fire as well.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {

		((GenreItem) parent.getItemAtPosition(position)).setSelected(true);
		this.adapter.notifyDataSetChanged();
		updateActionMode();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);

	}

	public void onResume() {
		super.onResume();
	}

	/**
	 * An empty or null result clears the current adapter but leaves it attached. Any other result
	 * replaces the adapter, so earlier selections are dropped.
	 */
	public void showGenres(List genres) {

		if (genres == null || genres.isEmpty()) {
			if (adapter != null) {
				adapter.clearAll();
			}

			return;
		}

		adapter = new GenreAdapter(activity, genres, this);

		listView.setAdapter(adapter);
		((MainActivity) activity).setupListView(listView);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Does nothing with no adapter and shows a toast when nothing is selected; otherwise it
	 * gathers the tracks off the UI thread.
	 */
	public void editTags() {
		if (adapter == null) {
			return;
		}
		if (adapter.countSelected() == 0) {
			Toast.makeText(activity, "select a song first!", Toast.LENGTH_SHORT)
					.show();
		} else {
			new EditTagsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
	}

	/**
	 * onPreExecute shows a dialog on the UI thread, doInBackground collects the tracks of every
	 * selected genre, and onPostExecute hands their ids and names to EditInfoActivity.
	 */
	private class EditTagsTask extends AsyncTask<Void, Void, Void> {
		private List<TrackInfo> tracks = new ArrayList<TrackInfo>();
		private ProgressDialog progressDialog;
		private long[] ids;
		private String[] names;

		@Override
		protected void onPreExecute() {

			progressDialog = new ProgressDialog(activity);
			progressDialog.setTitle("Please Wait");
			progressDialog.setMessage("Getting Tracks");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (GenreItem item : adapter.getItems()) {
				if (item.isSelected()) {
					tracks.addAll(MediaQuery.queryByGenre(activity,
							item.getId()));
				}
			}
			if (tracks != null) {
				// ids and names are parallel arrays in query order: two tracks with ids 5 and 9
				// give ids {5, 9}, and names holds their names at the same indexes.
				ids = new long[tracks.size()];
				names = new String[tracks.size()];
				int index = 0;
				for (TrackInfo track : tracks) {
					ids[index] = track.getId();
					names[index] = track.getName();
					index++;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			progressDialog.dismiss();
			// Both arrays are always built by doInBackground. If the selected genres have no
			// tracks they are empty, and the editor is still started.
			if (ids != null && names != null) {
				activity.startActivity(new Intent(activity,
						EditInfoActivity.class).putExtra("id", ids).putExtra(
						"name", names));
			}
		}
	}

	/**
	 * Builds the contextual menu and acts on its items. The string resource ids serve as the menu
	 * item ids, which is why the switch matches R.string values.
	 */
	private final class ActionModeCallback implements ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {

			switch (menuItem.getItemId()) {
			case R.string.edit_song_tags:
				editTags();
				return true;
			case R.string.select_all:
				if (adapter != null) {
					adapter.selectAll();
				}
				return true;
			case R.string.unselect_all:
				if (adapter != null) {
					adapter.deselectAll();
				}
				return true;
			default:
				return false;

			}

		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			menu.add(Menu.NONE, R.string.edit_song_tags, 1, R.string.edit_song_tags)
					.setIcon(R.drawable.ic_menu_edit_tags);
			menu.add(Menu.NONE, R.string.select_all, 1, R.string.select_all).setIcon(
					R.drawable.ic_menu_select_all);
			menu.add(Menu.NONE, R.string.unselect_all, 1, R.string.unselect_all)
					.setIcon(R.drawable.ic_menu_unselect_all);

			return true;
		}

		/**
		 * Runs whenever the mode ends, including the back button, so the selection is always
		 * cleared. The field is nulled only if it still holds this mode, so a newer mode is not
		 * forgotten.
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

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

			// Returns false because the menu never changes after creation.
			return false;
		}

	}

	/**
	 * On player.refresh it only redraws rows. On Main1.LIST_CHANGED it reattaches the scroll
	 * listener when the "scroll" extra is true, or else asks MainActivity to set up the list. On
	 * refresh_fragments it reloads the data. The first two actions match without regard to case;
	 * the last must match exactly.
	 */
	private class ListReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("player.refresh".equalsIgnoreCase(action)) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("Main1.LIST_CHANGED".equalsIgnoreCase(action)) {
				if (intent.getBooleanExtra("scroll", false)) {
					setScrollListener(listView, context);
				} else {
					((MainActivity) context).setupListView(listView);

				}
			} else if("refresh_fragments".equals(action)){
				restartLoader();
			}

		}
	}

}
