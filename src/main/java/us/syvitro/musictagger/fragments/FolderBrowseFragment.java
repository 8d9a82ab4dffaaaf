/*
 * Browses folders, starting at the external storage root, and shows them as TrackItem rows with a
 * tinted folder icon. Loader 4 builds a FolderListLoader for currentPath, showing a progress
 * layout while it loads, and showTracks puts the result in a new TrackAdapter. Tapping a row opens
 * that folder in BrowseTrackActivity, or toggles its selection while the action mode is open. A
 * long-press starts the selection. The row popup sends a play request to an external music
 * service, and editing tags gathers the tracks under each selected folder's path. onCreateView
 * must run before initViews, since initViews looks up views under rootView.
 */
package us.syvitro.musictagger.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.ArrayList;
import java.util.List;

import app.media.model.TrackItem;
import us.syvitro.musictagger.R;
import us.syvitro.musictagger.activities.BrowseTrackActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;
import us.syvitro.musictagger.activities.MainActivity;
import us.syvitro.musictagger.adapters.TrackAdapter;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.model.TrackInfo;
import us.syvitro.musictagger.listeners.OnPlaylistItemListener;
import us.syvitro.musictagger.loaders.FolderListLoader;
import us.syvitro.musictagger.util.MediaQuery;

/**
 * The storage path comes from Environment at runtime rather than a fixed string.
 */
@SuppressLint("SdCardPath")
public class FolderBrowseFragment extends Fragment implements
		AdapterView.OnItemClickListener, OnPlaylistItemListener, LoaderManager.LoaderCallbacks,
		View.OnClickListener, AdapterView.OnItemLongClickListener {

	private AppCompatActivity activity;
	private ListView listView;
	private LinearLayout progressLayout;
	private View rootView;
	private ActionMode actionMode;
	private SearchView searchView;
	private TrackAdapter adapter;
	private TextView directoryText;
	/**
	 * One instance is registered in initViews and unregistered in onDestroy.
	 */
	private PlayerReceiver receiver = new PlayerReceiver();
	/**
	 * Empty until initViews sets it; onCreateLoader, the play intent and the header text all read
	 * it.
	 */
	private String currentPath = "";

	private void initViews() {
		activity = (AppCompatActivity) getActivity();
		setHasOptionsMenu(true);

		progressLayout = rootView.findViewById(R.id.linlaHeaderProgress);
		directoryText = rootView
				.findViewById(R.id.folders_current_directory_text);

		// The directory header is hidden, though showTracks keeps its text up to date.
		directoryText.setVisibility(View.GONE);

		// Set before initLoader below, because onCreateLoader builds the loader from this path.
		currentPath = Environment.getExternalStorageDirectory().getAbsolutePath();

		activity.getSupportLoaderManager().initLoader(4, null, this);
		listView.setOnItemClickListener(this);
		listView.setFastScrollEnabled(true);
		listView.setTextFilterEnabled(true);
		listView.setOnItemLongClickListener(this);

		// The receiver listens for three actions, but PlayerReceiver acts only on player.refresh.
		IntentFilter filter = new IntentFilter("player.refresh");
		filter.addAction("Main1.LIST_CHANGED");
		filter.addAction("refresh_fragments");

		// The click reaches onClick, whose body is empty.
		directoryText.setOnClickListener(this);
		directoryText.setText(currentPath);
		activity.registerReceiver(receiver, filter);
	}

	/**
	 * Expects a non-null adapter. A count above 0 opens the mode and titles it, for example "2
	 * selected"; a count of 0 finishes an open mode.
	 */
	public void updateActionMode() {

		int count = adapter.countSelected();
		boolean visible = (count > 0);

		if (visible && actionMode == null) {
			actionMode = activity.startSupportActionMode(new ActionModeCallback());
		} else if (!visible && actionMode != null) {
			actionMode.finish();
		}

		if (actionMode != null) {
			actionMode.setTitle(String.valueOf(count) + " selected");
		}
	}

	@Override
	public void onItemClick(View view, final TrackItem track, int position) {

		PopupMenu popupMenu = new PopupMenu(activity, view);
		popupMenu.inflate(R.menu.play_popup_menu);
		popupMenu.show();

		// Play starts a service in another package through an explicit ComponentName, with action
		// 100, id 0, type 5, the current folder as "parent" and the row's path as "path".
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch (item.getItemId()) {

				case R.id.play:
					activity.startService(new Intent()
							.setComponent(
									new ComponentName("us.syvitro.marine",
											"us.syvitro.marine.service.MusicService"))
							.putExtra("action", 100).putExtra("id", 0)
							.putExtra("type", 5)
							.putExtra("parent", currentPath)
							.putExtra("path", track.getPath()));

					return true;
				default:
					Log.e("BrowseActivity", "Unknown menu item pressed");
					break;
				}
				return false;
			}
		});

	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		showTracks((List) data);
	}

	/**
	 * Runs for the first initLoader and for every restartLoader, so the spinner shows and the list
	 * hides during each load.
	 */
	@Override
	public Loader<List<TrackItem>> onCreateLoader(int id, Bundle args) {
		progressLayout.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		return new FolderListLoader(activity, currentPath);
	}

	/**
	 * Hides the spinner and empties the adapter so no rows from the reset loader stay visible.
	 */
	@Override
	public void onLoaderReset(Loader loader) {
		progressLayout.setVisibility(View.GONE);
		if (adapter != null) {
			adapter.clearAll();
		}

	}

	@Override
	public void onItemChecked(TrackItem item, int position) {
		updateActionMode();
	}

	/**
	 * Runs initViews only when onCreateView had no activity to work with.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (activity == null)
			initViews();
	}

	/**
	 * Hides the freeapp and up items when present and requires action_search, whose action view is
	 * used without a null check.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		final MenuItem searchItem = menu.findItem(R.id.action_search);

		if (menu.findItem(R.id.freeapp) != null) {
			menu.findItem(R.id.freeapp).setVisible(false);
		}
		if (menu.findItem(R.id.up) != null) {
			menu.findItem(R.id.up).setVisible(false);
		}

		searchView = (SearchView) searchItem.getActionView();

		// Submitting the empty string clears any leftover filter through onQueryTextChange.
		searchView.setQuery("", true);

		searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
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
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {

				searchItem.collapseActionView();

				if (adapter != null) {
					// Submitting collapses the search and resets the filter, so every row is shown
					// again afterwards.
					adapter.getFilter().filter("");
				}
				return false;
			}
		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_folders, container, false);

		listView = rootView.findViewById(R.id.songslist);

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
	 * In action mode a tap toggles the row instead of opening it. Example: with two selected,
	 * tapping one leaves 1 and the title "1 selected"; tapping the last leaves 0 and finishes the
	 * mode.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if (actionMode != null) {

			TrackItem track = this.adapter.getItem(position);

			track.setSelected(!track.isSelected());
			this.adapter.notifyDataSetChanged();

			int count = this.adapter.countSelected();
			boolean visible = (count > 0);

			if (!visible && actionMode != null) {
				actionMode.finish();
			}

			if (actionMode != null) {
				actionMode.setTitle(String.valueOf(count) + " selected");
			}

		} else {
			// Outside action mode it opens the track browser with the folder's path, name and
			// count.
			TrackItem track = this.adapter.getItem(position);
			Intent intent = new Intent(activity, BrowseTrackActivity.class);
			intent.putExtra("folder_path", track.getPath());
			intent.putExtra("folder", track.getName());
			intent.putExtra("count", track.getCount());
			activity.startActivity(intent);
		}
	}

	/**
	 * Selects the row on its model and consumes the press, so the normal click does not also fire.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		((TrackItem) parent.getItemAtPosition(position)).setSelected(true);
		this.adapter.notifyDataSetChanged();
		updateActionMode();
		return true;
	}

	/**
	 * Logs every item it receives and leaves the handling to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		Log.e("BrowseActivity", "Menu item not recognized. FeatureId="
				+ item.getItemId());
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The spinner is hidden and the list shown before the empty check, so an empty result does not
	 * leave the progress layout on screen.
	 */
	public void showTracks(List trackList) {

		progressLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
		

		if (trackList == null || trackList.isEmpty()) {
			if (adapter != null) {
				adapter.clearAll();
			}

			directoryText.setText(currentPath);
			return;
		}

		// The folder icon is tinted with ArtworkLoader's colour filter and passed to the adapter
		// for the rows.
		Drawable icon = ContextCompat.getDrawable(activity,
				R.drawable.icon_folderblue);
		icon.setColorFilter(ArtworkLoader.getInstance(activity)
				.getColorFilter());

		adapter = new TrackAdapter(activity, trackList, this, icon);

		((MainActivity) activity).setupListView(listView);

		listView.setAdapter(adapter);
		// Jumps to the top so a new listing does not open at the old scroll position.
		if (listView.getCount() > 0) {
			listView.setSelection(0);
		}
		directoryText.setText(currentPath);
		adapter.notifyDataSetChanged();
	}

	/**
	 * Needs an adapter and at least one selected folder; otherwise it returns or shows a toast.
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
	 * Collects the tracks under every selected folder's path in the background and opens
	 * EditInfoActivity with parallel id and name arrays in the same order.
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
			for (TrackItem item : adapter.getItems()) {
				if (item.isSelected()) {
					List<TrackInfo> folderTracks = MediaQuery.findByPath(activity,
							item.getPath());
					// A folder with no result from findByPath is skipped rather than added.
					if (folderTracks != null) {
						this.tracks.addAll(folderTracks);
					}
				}
			}
			if (tracks != null) {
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
			// The arrays are always set; if no tracks were found they are empty and the editor
			// still opens.
			if (ids != null && names != null) {
				activity.startActivity(new Intent(activity,
						EditInfoActivity.class).putExtra("id", ids).putExtra(
						"name", names));
			}
		}
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Uses string resource ids as menu item ids, and onActionItemClicked matches on those same
	 * R.string values.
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
		 * Clears the selection however the mode ends. The field is nulled only when it still
		 * refers to this mode.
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

			return false;
		}

	}

	/**
	 * Only player.refresh reloads the folder list; the other registered actions are just logged.
	 */
	private class PlayerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("BrowseActivity",
					"AudioPlayerBroadCastReceiver.onReceive action="
							+ intent.getAction());
			if ("player.refresh".equals(intent.getAction())) {
				restartLoader();
			}
		}
	}

	/**
	 * Replaces loader 4, so onCreateLoader runs again, shows the spinner and rereads currentPath.
	 */
	public void restartLoader() {
		activity.getSupportLoaderManager().restartLoader(4, null, this);
	}

}
