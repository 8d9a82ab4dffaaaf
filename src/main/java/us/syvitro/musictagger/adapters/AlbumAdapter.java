/*
 * Adapts a list of AlbumItem rows for a ListView. The base class supplies the list, artwork
 * loader, listener and filtering, and this class adds album matching, bulk check operations and
 * row binding. Every bulk method acts on the list the adapter currently shows, which after a
 * filter is the filtered list, and then asks the view to redraw.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import app.media.model.AlbumItem;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.adapter.ListItemViewHolder;
import us.syvitro.musictagger.listeners.OnAlbumItemListener;

/**
 * Album rows, bound through ListItemViewHolder.bindAlbum with the album id given at
 * construction; filtering matches title or artist.
 */
public class AlbumAdapter extends BaseSelectableAdapter<AlbumItem, OnAlbumItemListener> {

	/**
	 * Passed unchanged to every bindAlbum call; the adapter itself never reads or changes it.
	 */
	private Long albumId;

	public AlbumAdapter(Context context, List<AlbumItem> albums, long albumId, OnAlbumItemListener listener) {
		super(context, albums, listener);
		this.albumId = albumId;
		this.listener = listener;
		showArtwork = AppPreferences.getInstance(context).shouldLoadAlbumArt();

		if (ThemeColors.getInstance().dirty)
			layout = R.layout.list_item_normal_dark;
		else
			layout = R.layout.list_item_normal;
	}

	@Override
	protected boolean matches(AlbumItem item, CharSequence constraint) {
		// The base filter already lowercases the pattern, and lowercasing both sides keeps the
		// test case-insensitive. For example, pattern "bea" keeps an album whose artist is "The
		// Beatles" even if its title has no match.
		return item.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()) ||
				item.getArtist().toLowerCase().contains(constraint.toString().toLowerCase());
	}

	public void selectAll() {
		// Only rows in the current list are checked, so rows hidden by an active filter keep their
		// state.
		for(AlbumItem item : items) {
			item.setChecked(true);
		}
		notifyDataSetChanged();
	}

	public void clearAll() {
		// Empties the list object itself, which before any filtering is the list the caller passed
		// in.
		items.clear();
		notifyDataSetChanged();
	}
	
	public int countSelected() {
		int count = 0;
		for(AlbumItem item : items) {
			if (item.isChecked())
				count += 1;
		}
		return count;
	}
	
	public void deselectAll() {
		for(AlbumItem item : items) {
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			viewHolder = new ListItemViewHolder(convertView);
			// The holder is stored in the tag so a recycled row skips the view lookups; the else
			// branch relies on every recycled view carrying one.
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (ListItemViewHolder) convertView.getTag();

		viewHolder.bindAlbum(items.get(position), position, artworkLoader, listener, showArtwork, albumId);
		return convertView;
	}
}
