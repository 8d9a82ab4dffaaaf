/*
 * Shows ArtistItem rows in a list, building on the shared selectable adapter for its data, artwork
 * loader, listener and filter. Filtering keeps artists whose name contains the pattern in any
 * case. The bulk methods check, uncheck, count or remove the rows currently shown, and getView
 * binds each row through a reused ListItemViewHolder.
 */
package us.syvitro.musictagger.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import app.media.model.ArtistItem;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.adapter.ListItemViewHolder;
import us.syvitro.musictagger.listeners.OnArtistItemListener;

public class ArtistAdapter extends BaseSelectableAdapter<ArtistItem, OnArtistItemListener> {

	public ArtistAdapter(Context context, List<ArtistItem> artists, OnArtistItemListener listener) {
		super(context, artists, listener);
		showArtwork = AppPreferences.getInstance(context).shouldLoadAlbumArt();

		if (ThemeColors.getInstance().dirty)
			layout = R.layout.list_item_normal_dark;
		else
			layout = R.layout.list_item_normal;
	}

	@Override
	protected boolean matches(ArtistItem item, CharSequence constraint) {
		// This is a substring test, not a prefix test, so pattern "oas" keeps an artist named
		// "Oasis" and also one named "Toast".
		return item.getName().toLowerCase().contains(constraint.toString().toLowerCase());
	}

	public void selectAll() {
		for(ArtistItem item : items) {
			item.setChecked(true);
		}
		notifyDataSetChanged();
	}

	public void clearAll() {
		items.clear();
		notifyDataSetChanged();
	}
	
	public int countSelected() {
		// Counts only the rows in the current, possibly filtered list, so a checked row hidden by
		// a filter is not included.
		int count = 0;
		for(ArtistItem item : items) {
			if (item.isChecked())
				count += 1;
		}
		return count;
	}
	
	public void deselectAll() {
		for(ArtistItem item : items) {
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		// Row ids come from the artist id, not the position, so they stay with the artist when
		// filtering drops or shifts rows.
		return items.get(position).getId();
	}

	@SuppressLint("NewApi")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			viewHolder = new ListItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (ListItemViewHolder) convertView.getTag();

		viewHolder.bindArtist(items.get(position), position, artworkLoader, listener, showArtwork);
		return convertView;
	}
}
