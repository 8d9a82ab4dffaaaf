/*
 * Lists the albums of the artist passed in the intent, if any, under a header showing the artist's
 * name, album count and artwork. A loader with id 6 hands the albums to showAlbums, which wraps
 * them in a new AlbumAdapter, and choosing a sort order saves it and restarts that loader. Tapping
 * a row opens BrowseTrackActivity for that album, while a long press or the adapter's check
 * callback selects albums and updateSelection starts or ends a contextual action mode. From that
 * mode EditTagsTask gathers the tracks of the selected albums off the main thread and opens
 * EditInfoActivity with them.
 */
package us.syvitro.musictagger.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.media.model.AlbumItem;
import app.media.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.adapters.AlbumAdapter;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.listeners.OnAlbumItemListener;
import us.syvitro.musictagger.loaders.AlbumSongsLoader;
import us.syvitro.musictagger.model.TrackInfo;
import us.syvitro.musictagger.util.MediaQuery;

/**
 * Activity related to resulted albums based on Artist clicked
 * 
 */
public class BrowseAlbumActivity extends PlayQueueActivity implements
		AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<List<AlbumItem>>,
		OnAlbumItemListener, ListView.OnItemLongClickListener  {

	private ActionMode actionMode;

	private ListView songList;

	/**
	 * Null when the intent had no artist_id. It decides whether the header is filled in and is
	 * passed to the loader unchanged.
	 */
	private Long artistId;

	private String artistName;

	int albumCount = 0;

	private AlbumAdapter songAdapter;

	private TextView titleView, artistView;
	private ImageButton optionButton;
	private ImageView artworkView;
	private View headerView;
	private ActionBar actionBar;
	/**
	 * Holds the same value as albumCount but is set only when an artist id is known.
	 */
	private int albumTotal;

	/**
	 * Fades the toolbar and status bar backgrounds as the header scrolls, and pauses artwork
	 * loading during a fling.
	 */
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_FLING) {
				ArtworkLoader.getInstance(BrowseAlbumActivity.this)
						.pauseLoading();
			} else {
				ArtworkLoader.getInstance(BrowseAlbumActivity.this)
						.resumeLoading();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// How far the header can scroll before it sits fully behind the action bar.
			int headerHeight = headerView.getHeight() - actionBar.getHeight();

			// While the header is on screen it is child 0, so child 1 is the first album row.
			View firstRow = view.getChildAt(1);
			int top;
			// With the header visible, the first row's top equals the header's bottom and shrinks
			// as the header scrolls up. Past the header, minus the top of an on-screen row is zero
			// or negative and clamps to 0, which gives full opacity.
			if (firstRow == null) {
				top = 0;
			} else if (firstVisibleItem == 0) {
				top = firstRow.getTop();
			} else {
				top = -firstRow.getTop();
			}

			// Example: a 600 px header under a 150 px action bar gives 450, so a row top of 225
			// gives percent 0.5 and alpha 127. A top of 450 or more gives 0, fully transparent,
			// and a top of 0 gives 255.
			top = Math.min(Math.max(top, 0), headerHeight);

			float percent = (float) top / headerHeight;
			float alpha = 1 - percent;

			int newAlpha = (int) (alpha * 255);
			toolbarBackground.setAlpha(newAlpha);
			statusBarBackground.setAlpha(newAlpha);
		}
	};

	/**
	 * Gathers the tracks of every selected album and opens EditInfoActivity with their ids and
	 * names as two parallel arrays under "id" and "name".
	 */
	private class EditTagsTask extends AsyncTask<Void, Void, Void> {

		private long[] trackIds;

		private String[] trackNames;

		private List<TrackInfo> tracks = new ArrayList<TrackInfo>();

		private ProgressDialog progressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			for (final AlbumItem album : songAdapter.getItems()) {

				if (album.isSelected()) {

					List<TrackInfo> albumTracks = MediaQuery.queryByAlbum(
							BrowseAlbumActivity.this, album.getAlbumId());
					this.tracks.addAll(albumTracks);
				}
			}
			if (tracks != null) {
				int size = tracks.size();
				trackIds = new long[size];
				trackNames = new String[size];
				int i = 0;
				// Index i of trackIds and trackNames always refers to the same track.
				for (TrackInfo track : tracks) {
					trackIds[i] = track.getId();
					trackNames[i] = track.getName();
					i++;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Closes the dialog shown in onPreExecute before the editor opens.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (trackIds != null && trackNames != null) {
				startActivity(new Intent(BrowseAlbumActivity.this,
						EditInfoActivity.class).putExtra("id", trackIds)
						.putExtra("name", trackNames));
			}
		}

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate, so its bar only animates until onPostExecute dismisses
			// it.
			progressDialog = new ProgressDialog(BrowseAlbumActivity.this);
			progressDialog.setTitle("Please Wait");
			progressDialog.setMessage("Getting Tracks");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}

	}

	/**
	 * Callback implementation for selection mode handling.
	 */
	private final class SelectionActionCallback implements
			ActionMode.Callback {

		@Override
		public boolean onActionItemClicked(ActionMode mode,
				MenuItem item) {
			// Menu items were added with their string resource ids as item ids, so those same ids
			// are matched here.
			int itemId = item.getItemId();
			switch (itemId) {

			case R.string.edit_song_tags:

				editSelectedTags();

				return true;

			case R.string.select_all:

				if (songAdapter != null) {

					songAdapter.selectAll();
				}

				return true;

			case R.string.unselect_all:

				if (songAdapter != null) {

					songAdapter.deselectAll();
				}

				return true;
			default:
				break;
			}
			return false;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode,
				Menu menu) {

			menu.add(0, R.string.edit_song_tags, 1, R.string.edit_song_tags)
					.setIcon(R.drawable.ic_menu_edit_tags);

			menu.add(0, R.string.select_all, 1, R.string.select_all).setIcon(
					R.drawable.ic_menu_select_all);
			menu.add(0, R.string.unselect_all, 1, R.string.unselect_all)
					.setIcon(R.drawable.ic_menu_unselect_all);
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// Ending the mode, whether the user closes it or updateSelection finishes it, clears
			// every album's selection.
			if (songAdapter != null) {
				songAdapter.deselectAll();
			}
			if (actionMode != null) {
				actionMode.setTitle("0 selected");
			}

			// Only the mode held in the field is cleared, so an older mode ending does not drop a
			// newer one.
			if (mode == actionMode) {
				actionMode = null;
			}
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode,
				Menu menu) {
			// The menu built in onCreateActionMode never changes, so nothing is updated here.
			return false;
		}

	}

	@Override
	public void onItemChecked(AlbumItem item, int position) {
		// Every check change recounts the selection to start, end or retitle the action mode.
		updateSelection();

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Loader<List<AlbumItem>> onCreateLoader(int id,
			Bundle args) {
		// Loader id 6 is the same id setSortOrder restarts. artistId may be null here.
		return new AlbumSongsLoader(this, artistId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoadFinished(Loader<List<AlbumItem>> loader,
			List<AlbumItem> albums) {
		showAlbums(albums);

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLoaderReset(Loader<List<AlbumItem>> loader) {
		// Empties the adapter when the loader's data is released.
		if (songAdapter != null) {
			songAdapter.clearAll();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// The layout must be set before the toolbar and list views are looked up.
		if (isDarkTheme())
			setContentView(R.layout.browsetrackactivitylayout_dark);
		else
			setContentView(R.layout.browsetrackactivitylayout);

		setupToolbar();
		// setupActionBar stores actionBar, which styleActionBar, onScroll and showAlbums use, so
		// it must run before them.
		setupActionBar();
		styleActionBar(actionBar);
		long artistId = getIntent().getLongExtra("artist_id", -1);

		// The -1 default for a missing extra, or any negative id, becomes null.
		this.artistId = artistId < 0 ? null : artistId;

		getSupportLoaderManager().initLoader(6, null,
				this);

		songList = findViewById(R.id.songs);
		
		// Hides the list dividers by making them fully transparent.
		songList.getDivider().setAlpha(0);

		int headerLayout = isDarkTheme() ? R.layout.header_dark: R.layout.header;
		
		headerView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(headerLayout, null, false);
	
		// The header is added before showAlbums sets any adapter. It shifts every adapter position
		// up by one.
		songList.addHeaderView(headerView);

		
		songList.setOnScrollListener(scrollListener);
		songList.setOnItemClickListener(this);
		registerForContextMenu(songList);
		songList.setFastScrollEnabled(true);
		songList.setTextFilterEnabled(true);
		songList.setOnItemLongClickListener(this);

		titleView = headerView.findViewById(R.id.cur_songTitle);
		artistView = headerView.findViewById(R.id.cur_artist);
		optionButton = headerView.findViewById(R.id.option);
		// The option button is hidden, so its click listener only matters if the button is shown
		// again.
		optionButton.setVisibility(View.GONE);
		artworkView = headerView.findViewById(R.id.albumart);

		headerView.findViewById(R.id.total).setVisibility(View.GONE);
		optionButton.setOnClickListener(clickListener);
		artworkView.setOnClickListener(clickListener);

		artistView.setTextColor(getAccentColor());
		titleView.setTextColor(getAccentColor());
	}

	/**
	 * Artwork clicks open BrowseTrackActivity, carrying the artist only when an artist id is
	 * known. Option clicks show a popup handled by BrowseAlbumMenuListener.
	 */
	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.albumart:

				Intent intent = new Intent(BrowseAlbumActivity.this,
						BrowseTrackActivity.class);
				if (artistId != null) {
					intent.putExtra("artist_id", artistId);
					intent.putExtra(
							"artist",
							BrowseAlbumActivity.this.getIntent()
									.getStringExtra("artist"));
				}
				startActivity(intent);
				break;
			case R.id.option: {

				PopupMenu popupMenu = new PopupMenu(
						BrowseAlbumActivity.this, v);
				popupMenu.inflate(R.menu.activity_popup_menu);
				popupMenu.show();
				popupMenu
						.setOnMenuItemClickListener(new BrowseAlbumMenuListener(
								BrowseAlbumActivity.this));
				break;
			}
			default:
				break;

			}

		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.album_sort_by, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Each choice becomes a sort string for setSortOrder. Year and song count sort newest or
		// largest first.
		switch (id) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.menu_sort_by_artist:
			setSortOrder("artist");
			return true;
		case R.id.menu_sort_by_artist_za:
			setSortOrder("artist DESC");
			return true;
		case R.id.menu_sort_by_az:
			setSortOrder("album_key");
			return true;
		case R.id.menu_sort_by_year:
			setSortOrder("minyear DESC");
			return true;
		case R.id.menu_sort_by_za:
			setSortOrder("album_key DESC");
			return true;
		case R.id.menu_sort_by_number_of_songs:
			setSortOrder("numsongs DESC");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	protected void onPause() {
 
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			final long id) {
		if (position == 0)
			return; // ignore clicks on the header

		// Turns the list position into an adapter index past the header, so list position 3 is
		// album 2.
		position = position - 1;
		Intent intent = new Intent(this, BrowseTrackActivity.class);
		intent.putExtra("album_id", id);
		// Forwards the raw extra, so -1 is passed on when no artist was given.
		intent.putExtra("artist_id",
				getIntent().getLongExtra("artist_id", -1));

		intent.putExtra("album", songAdapter.getItem(position).getAlbumName());
		intent.putExtra("artist",
				songAdapter.getItem(position).getArtistName());

		startActivity(intent);
	}

	@Override
	public void onItemClick(View view, final AlbumItem album, int position) {

		PopupMenu popup = new PopupMenu(this, view);

		popup.inflate(R.menu.play_popup_menu);

		popup.show();

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {

				switch (item.getItemId()) {
				case R.id.play:
					// Passes the album id and 1 to play from PlayQueueActivity.
					play(album.getAlbumId(), 1);
					return true;

				default:
					Log.e("BrowseActivity", "Unknown menu item pressed");
					return false;
				}
			}
		});

	}

	/**
	 * Handles header views the same way as clickListener, for callers that pass the view directly.
	 */
	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.albumart:

			Intent intent = new Intent(BrowseAlbumActivity.this,
					BrowseTrackActivity.class);
			if (artistId != null) {
				intent.putExtra("artist_id", artistId);
				intent.putExtra("artist",
						BrowseAlbumActivity.this.getIntent().getStringExtra(
								"artist"));
			}
			startActivity(intent);
			break;
		case R.id.option: {

			PopupMenu popupMenu = new PopupMenu(BrowseAlbumActivity.this, v);
			popupMenu.inflate(R.menu.activity_popup_menu);
			popupMenu.show();
			popupMenu.setOnMenuItemClickListener(new BrowseAlbumMenuListener(BrowseAlbumActivity.this));
			break;
		}
		default:
			break;

		}

	}

	/*
	 * Set sort order
	 */
	private void setSortOrder(String sortOrder) {
		// The order is saved under album_sort_order, then loader 6 is restarted so the albums load
		// again.
		AppPreferences.getInstance(this).putString(
				"album_sort_order", sortOrder);

		// Tell loader to refresh the view based on the new sort order
		getSupportLoaderManager().restartLoader(6,
				null, this);

	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		if (position == 0)
			return false; // ignore clicks on the header

		// getItemAtPosition already accounts for the header, so no one is subtracted here.
		AlbumItem album = (AlbumItem) adapterView.getItemAtPosition(position);
		// Marks the pressed album selected and redraws the list so the selection shows.
		album.setSelected(true);
		songAdapter.notifyDataSetChanged();
		updateSelection();
		return true;
	}

	public void editSelectedTags() {

		// Before the first load creates the adapter there is nothing to edit.
		if (songAdapter == null) {
			return;
		}
		int selectedCount = songAdapter.countSelected();

		if (selectedCount == 0) {
			Toast.makeText(this, "select a song first!", Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// Runs on the shared thread pool rather than the serial default executor.
		new EditTagsTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Starts the action mode at the first selection and finishes it when none remain. Otherwise
	 * only the title changes, so three selected albums give "3 selected".
	 */
	public void updateSelection() {
		int selectedCount = songAdapter.countSelected();
		boolean enabled = selectedCount > 0;

		if (enabled && actionMode == null) {
			// start action mode
			actionMode = startSupportActionMode(new SelectionActionCallback());
		} else if (!enabled && actionMode != null) {
			// stop action mode
			actionMode.finish();
		}
		// With no active mode there is no title to update.
		if (actionMode == null) {
			return;
		}
		actionMode.setTitle(selectedCount + " selected");
	}

	/**
	 * Shows the loaded albums, or clears the list when there are none
	 * 
	 * @param albums the loaded albums
	 */
	public void showAlbums(List<AlbumItem> albums) {

		// A null or empty result keeps the old adapter but clears its items.
		if (albums != null && !albums.isEmpty()) {

			albumCount = albums.size();

			if (artistId != null) {

				artistName = getIntent().getStringExtra("artist");

				albumTotal = albumCount;

				// Example: 1 gives "1 Album" and 4 gives "4 Albums".
				if (albumTotal > 1) {
					artistView.setText(String.format("%d %s", albumTotal,
							"Albums"));

				} else {
					artistView.setText(String.format("%d %s", albumTotal,
							"Album"));
				}

				titleView.setText(artistName);
				actionBar.setTitle(artistName);

				// The artwork key is built from the artist id and name, so the header shows that
				// artist's artwork.
				ArtworkLoader.getInstance(this).loadArtwork(
						artworkView,
						"custom:;3;" + artistId
								+ ";" + artistName);
			}

			// Each loaded list gets a new adapter, with -1 standing for no artist.
			songAdapter = new AlbumAdapter(this, albums, artistId != null ? artistId : -1, this);

			songList.setAdapter(songAdapter);

			songAdapter.notifyDataSetChanged();
		} else {
			// make sure there's a blank view with no albums

			if (songAdapter != null) {
				songAdapter.clearAll();
			}

		}

	}

	@Override
	protected void setupActionBar() {

		actionBar = getSupportActionBar();
		// Up presses arrive as android.R.id.home, which onOptionsItemSelected answers by
		// finishing.
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

}
