/*
 * Holds a list of checkable rows for a ListView and filters it. The first filter run copies the
 * current list into filteredItems, every later run matches against that copy, and publishing swaps
 * the shown list for the result. Subclasses choose the row layout, decide matches and bind rows,
 * reading items, listener, artworkLoader and showArtwork directly.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import app.media.util.AppPreferences;

import us.syvitro.musictagger.artwork.ArtworkLoader;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseSelectableAdapter<T, F> extends BaseAdapter implements Filterable{

	protected List<T> items;
	/**
	 * Snapshot of the full list taken on the first filter. It is assigned only while null, so
	 * later changes to items are not seen by the filter.
	 */
	protected List<T> filteredItems;
	protected int layout;
	protected F listener;
	protected ArtworkLoader artworkLoader;
	protected boolean showArtwork = false;

	public BaseSelectableAdapter(Context context, List<T> list, F listener) {
		items = list;
		this.listener = listener;
		artworkLoader = ArtworkLoader.getInstance(context);
		// Subclasses that assign showArtwork again overwrite this value.
		showArtwork = AppPreferences.getInstance(context).shouldLoadAlbumArt();
	}
	
	public List<T> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		// Reports zero rows when no list is set, so the view shows an empty list instead of
		// failing.
		return items != null? items.size() : 0;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence charSequence) {
				FilterResults results = new FilterResults();
				ArrayList<T> filteredList = new ArrayList<T>();
				if (filteredItems == null) {
					filteredItems = new ArrayList<T>(items);
				}
				// Null or empty text restores the whole snapshot. For example, if filtering "ro"
				// leaves one of three rows, filtering "" shows all three again.
				if(charSequence != null && charSequence.length() != 0) {
					String filterPattern = charSequence.toString().toLowerCase();
					for (int i = 0; i < filteredItems.size(); i++) {
						if (matches(filteredItems.get(i), filterPattern)) {
							filteredList.add(filteredItems.get(i));
						}
					}
					results.count = filteredList.size();
					results.values = filteredList;
				} else {
					results.count = filteredItems.size();
					results.values = filteredItems;
				}
				return results;
			}
			@Override
			protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
				items = (List<T>) filterResults.values;
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}
	
	protected abstract boolean matches(T value, CharSequence filterPattern);


}
