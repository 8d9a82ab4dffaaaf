/*
 * Binds a list of AlbumEntry rows to recycled views and lets callers check, uncheck, count, filter
 * and clear those rows. The constructor fixes the row layout and whether artwork is fetched.
 * getView fills each row and wires its art, option button and checkbox back to the
 * OnSongItemListener with that row's position. Checked state lives on each AlbumEntry, so every
 * method that changes it calls notifyDataSetChanged to redraw.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.MediaUtils;
import app.media.model.AlbumEntry;
import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.listeners.OnSongItemListener;

public class TrackListAdapter extends BaseSelectableAdapter<AlbumEntry, OnSongItemListener> {

	private boolean useTrackLayout = true;
	/**
	 * Passed to MediaUtils.getArtworkUrl for every row. The constructor and refreshColorSetting
	 * load it from the embedded-art preference.
	 */
	private boolean preferEmbedded = true;

	public TrackListAdapter(Context context, List<AlbumEntry> items, OnSongItemListener listener) {
		super(context, items, listener);
		showArtwork = AppPreferences.getInstance(context).shouldLoadAlbumArt();
		preferEmbedded = AppPreferences.getInstance(context).shouldPreferEmbedded();
		// Within the chosen layout family, the ThemeColors dirty flag selects the dark variant.
		// The choice is made once here, not per row.
		if (useTrackLayout) {
			if (ThemeColors.getInstance().dirty) {
				layout = R.layout.track_list_item_dark;
			} else {
				layout = R.layout.track_list_item;
			}
		} else {
			if (ThemeColors.getInstance().dirty) {
				layout = R.layout.card_list_item_dark;
			} else {
				layout = R.layout.card_list_item;
			}
		}
	}

	@Override
	protected boolean matches(AlbumEntry entry, CharSequence constraint) {
		// Case-insensitive substring test against the title or the subtitle. An empty constraint
		// matches every entry, since any string contains the empty string; "lo" matches the title
		// "Hello".
		return
				entry.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()) ||
						entry.getSubtitle().toLowerCase().contains(constraint.toString().toLowerCase());
	}

	public void selectAll() {
		for (AlbumEntry item : items) {
			item.setChecked(true);
		}
		notifyDataSetChanged();
	}

	public void clearItems() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Walks every entry on each call; with three entries of which two are checked, it returns 2.
	 */
	public int countChecked() {
		int count = 0;
		for (AlbumEntry item : items) {
			if (item.isChecked()) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Rereads only the embedded-art preference. The redraw makes each visible row recompute its
	 * artwork uri with the new value.
	 */
	public void refreshColorSetting(Context context) {
		preferEmbedded = AppPreferences.getInstance(context).shouldPreferEmbedded();
		notifyDataSetChanged();
	}

	public void deselectAll() {
		for (AlbumEntry item : items) {
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ViewHolder vh;
		// A fresh row inflates the layout and caches its child views in a ViewHolder tag. A
		// recycled row reuses that holder and skips the lookups.
		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			vh = new ViewHolder();
			vh.lineOne = (TextView) view.findViewById(R.id.line_one);
			vh.time = (TextView) view.findViewById(R.id.time);
			vh.lineTwo = (TextView) view.findViewById(R.id.line_two);
			vh.albumArt = (ImageView) view.findViewById(R.id.albumart);
			vh.checkBox = (CheckBox) view.findViewById(R.id.check1);
			vh.optionButton = (ImageButton) view.findViewById(R.id.optionbutton);
			vh.textBackground = view.findViewById(R.id.text_background);
			view.setTag(vh);
		} else {
			vh = (ViewHolder) view.getTag();
		}

		vh.lineOne.setText(items.get(position).getTitle());
		vh.time.setText(items.get(position).getTime());

		// Listeners are replaced on every bind because each one captures this call's position.
		// Without that, a recycled row would report the position it showed before.
		vh.albumArt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemRemoved(items.get(position), position);
				}
			}
		});

		vh.optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(v, items.get(position), position);
			}
		});

		vh.lineTwo.setText(items.get(position).getSubtitle());

		// This listener must be attached before setChecked below. Otherwise, when a recycled box
		// changes state, the old listener would fire and write the new state into the entry at its
		// earlier position. With this order, the change writes the entry's own value back and
		// reports it through onItemChecked.
		vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				items.get(position).setChecked(isChecked);
				if (listener != null) {
					listener.onItemChecked(items.get(position), position);
				}
			}
		});
		vh.checkBox.setChecked(items.get(position).isChecked());

		// Artwork is requested only when showArtwork is true. loadArtworkTinted returns early for a
		// null, empty or "null" uri.
		String artworkUri = MediaUtils.getArtworkUrl(preferEmbedded, items.get(position));
		if (showArtwork) {
			artworkLoader.loadArtworkTinted(vh.albumArt, artworkUri, items.get(position).getTitle());
		}

		return view;
	}

	/**
	 * Child views are found once per inflated row and then reused on every later bind of that
	 * view.
	 */
	class ViewHolder {
		public TextView lineOne;
		public TextView time;
		public TextView lineTwo;
		public ImageView albumArt;
		private CheckBox checkBox;
		public ImageButton optionButton;
		public View textBackground;
	}
}
