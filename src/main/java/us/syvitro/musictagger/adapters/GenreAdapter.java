/*
 * Adapts GenreItem rows for a ListView on top of the shared selectable adapter, which supplies the
 * list, listener, artwork loader and the filter that calls matches. The dark or light row layout
 * is picked only in the constructor, from the theme flag, so an existing adapter does not follow a
 * later theme change.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import app.media.model.GenreItem;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.adapter.ListItemViewHolder;
import us.syvitro.musictagger.listeners.OnGenreItemListener;

/**
 * Genre rows, bound through ListItemViewHolder.bindGenre; filtering matches the name only.
 */
public class GenreAdapter extends BaseSelectableAdapter<GenreItem, OnGenreItemListener> {

	public GenreAdapter(Context context, List<GenreItem> genres, OnGenreItemListener listener) {
		super(context, genres, listener);
		showArtwork = AppPreferences.getInstance(context).shouldLoadAlbumArt();

		if (ThemeColors.getInstance().dirty)
			layout = R.layout.list_item_normal_dark;
		else
			layout = R.layout.list_item_normal;
	}

	@Override
	protected boolean matches(GenreItem item, CharSequence constraint) {
		return item.getName().toLowerCase().contains(constraint.toString().toLowerCase());
	}

	@Override
	public List<GenreItem> getItems() {
		// The cast only narrows the return type; the same list object is returned.
		return (List<GenreItem>) super.getItems();
	}
	
	public void selectAll() {
		// Checks only the rows currently shown, so after a filter the hidden genres keep their
		// state.
		for(GenreItem item : items) {
			item.setChecked(true);
		}
		notifyDataSetChanged();
	}

	public void clearAll() {
		// Clears the list in place, so any other holder of this list object sees it empty too.
		items.clear();
		notifyDataSetChanged();
	}

	public int countSelected() {
		int count = 0;
		for(GenreItem item : items) {
			if (item.isChecked())
				count += 1;
		}
		return count;
	}

	public void deselectAll() {
		for(GenreItem item : items) {
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the genre itself, so they follow a genre through filtering.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItemViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			viewHolder = new ListItemViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else 
			viewHolder = (ListItemViewHolder) convertView.getTag();

		viewHolder.bindGenre(items.get(position), position, artworkLoader, listener, showArtwork);
		return convertView;
	}
}
