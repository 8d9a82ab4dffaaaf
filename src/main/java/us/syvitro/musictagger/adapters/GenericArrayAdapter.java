/*
 * Displays an array of any values in a list or drop-down as text, one TextView per row, and
 * filters them by word prefix. getView and getDropDownView share createViewFromResource and differ
 * only in the layout resource, which is the same for both until setDropDownResource changes it.
 * The filter copies the full list once, under lock, into filteredItems. It matches each later
 * query against that copy, and publishing replaces items with the result.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Returns Various layouts to display the visual aspects
 * of the items available for listing
 *
 */
public class GenericArrayAdapter<T> extends BaseAdapter implements Filterable{

	private int dropDownResource;
	private ArrayFilter filter;
	private ArrayList<T> filteredItems;
	private LayoutInflater inflater;
	private List<T> items;
	private final Object lock = new Object();
	private int resource;
	private int textViewId = 0;

	public GenericArrayAdapter( Context context, int resource,
			T[] list)
	{
		// Arrays.asList wraps the array without copying, so the adapter reads the caller's array
		// and the list cannot grow or shrink.
		List<T> items = Arrays.asList(list);
		inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		dropDownResource = this.resource = resource;
		this.items = items;
		textViewId = 0;
	}

	private View createViewFromResource(int position,
			View convertView,
			ViewGroup parent,
			int resource)
	{
		View view = null;
		TextView text = null;

		if (convertView == null) {
			view = inflater.inflate(resource, parent, false);
		} else {
			view = convertView;
		}

		try
		{
			if (textViewId == 0)
			{
				//  If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			} else {
				//  Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(textViewId);
			}
		}
		catch (ClassCastException e)
		{
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}

		T item = items.get(position);
		
		// CharSequence items keep any styling; other objects show their toString, and a null item
		// shows "Unknown".
		if (item instanceof CharSequence) {
			text.setText((CharSequence)item);
		} else if(item!=null) {
			text.setText(item.toString());
		} else {
			text.setText("Unknown");
		}
		
		return view;
	}

	public void setDropDownResource(int resource)
	{
		dropDownResource = resource;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {
		return createViewFromResource(position, convertView, parent, dropDownResource);
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ArrayFilter();
		}
		return filter;
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever a filter changes which rows are shown.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(position, convertView, parent, resource);
	}

	@Override
	public void notifyDataSetChanged()
	{
		super.notifyDataSetChanged();
	}

	private class ArrayFilter extends Filter{
		@Override
		protected Filter.FilterResults performFiltering(CharSequence prefix)
		{
			Filter.FilterResults results = new Filter.FilterResults();
			// Copies are taken inside the lock because Filter runs performFiltering off the UI
			// thread while the adapter is used on it.
			if (filteredItems == null) {
				synchronized (lock) {
					filteredItems = new ArrayList<T>(items);
				}
			}
			if (prefix == null || prefix.length() == 0) {
				ArrayList<T> list;
				synchronized (lock) {
					list = new ArrayList<T>(filteredItems);
				}
				results.values = list;
				results.count = list.size();
			} else {
				// The prefix is lowercased once here and each value is lowercased below, so
				// matching ignores case.
				String prefixString = prefix.toString().toLowerCase();
				ArrayList<T> values;
				synchronized (lock) {
					values = new ArrayList<T>(filteredItems);
				}
				final int count = values.size();
				ArrayList<T> newValues = new ArrayList<T>();
				for (int i = 0; i < count; i++) {
					T value = values.get(i);
					// A null item is matched by the "Unknown" that getView shows for it.
					String valueText = (value == null ? "Unknown" : value.toString()).toLowerCase();

					//  First match against the whole, non-split value
					if (!valueText.startsWith(prefixString)) {
						//  Break the values into parts, and test each split match
						String[] words = valueText.split(" ");
						// Example: prefix "ro" fails on the whole "hard rock" but matches its word
						// "rock", so the value is kept; "ock" matches neither.
						for(String word:words) {
							if (word.startsWith(prefixString)) {
								newValues.add(value);
								break;
							}
						}
					} else {
						newValues.add(value);
					}
				}
				results.values = newValues;
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				Filter.FilterResults results) {
			items = (List<T>)results.values;
			// An empty result invalidates the data set instead of signalling a change.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}
	}
}
