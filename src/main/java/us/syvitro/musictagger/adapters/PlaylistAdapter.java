/*
 * Lists playlists, each row with a title, a song count line, a checkbox and an option button,
 * filtered by name through the shared selectable adapter. getView builds a small view holder when
 * a row is first inflated and reuses it afterwards. On each bind it installs fresh click and check
 * listeners that report to the OnFolderItemListener. Bulk methods set or count the checked state
 * of the rows currently shown.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import app.media.util.ThemeColors;

import app.media.model.PlaylistItem;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.listeners.OnFolderItemListener;

public class PlaylistAdapter extends BaseSelectableAdapter<PlaylistItem, OnFolderItemListener> {
	 /**
	  * Caches the views found in a row so that rebinding a recycled row skips findViewById.
	  */
	 class PlaylistViewHolder {
		 private CheckBox checkBox;
	        public TextView titleText, countText;
	        public ImageButton optionButton;
	    }
	
	boolean selectable = true;

	public PlaylistAdapter(Context context, List<PlaylistItem> playlists, OnFolderItemListener listener) {
		super(context, playlists, listener);
		
		selectable = true;
		

		if (ThemeColors.getInstance().dirty)
			layout = R.layout.playlist_list_item_dark;
		else
			layout = R.layout.playlist_list_item;
		

	}

	@Override
	protected boolean matches(PlaylistItem item, CharSequence constraint) {
		return item.getName().toLowerCase().contains(constraint.toString().toLowerCase());
	}

	@Override
	public List<PlaylistItem> getItems() {
		return super.getItems();
	}
	
	public void selectAll() {
		for(PlaylistItem item : items) {
			item.setChecked(true);
		}
		notifyDataSetChanged();
	}

	public void clearAll() {
		items.clear();
		notifyDataSetChanged();
	}
	
	public int countSelected() {
		int count = 0;
		for(PlaylistItem item : items) {
			if (item.isChecked())
				count += 1;
		}
		return count;
	}
	
	public void deselectAll() {
		for(PlaylistItem item : items) {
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
		PlaylistViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			holder = new PlaylistViewHolder();
			holder.titleText = (TextView) convertView.findViewById(R.id.line_one);
			holder.countText = (TextView) convertView.findViewById(R.id.line_two);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check1);
			holder.optionButton = (ImageButton) convertView.findViewById(R.id.optionbutton);
			convertView.setTag(holder);
		} else 
			holder = (PlaylistViewHolder) convertView.getTag();

		holder.titleText.setText(items.get(position).getName());
		String songCount = "";
		// The singular form is used for counts of 1 or less: 3 gives "3 Songs", 1 gives "1 Song"
		// and 0 gives "0 Song".
		if(items.get(position).getSongCount() > 1)
			songCount = items.get(position).getSongCount()+" Songs";
		else
			songCount = items.get(position).getSongCount()+" Song";
		holder.countText.setText(songCount);

		 
			holder.optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is read from items at click time, not at bind time, so it comes
					// from whatever list is current at that moment.
					listener.onItemClick(v, items.get(position), position);
				}
			});
		
		

		 // The new listener is attached before setChecked, so when a recycled row's box differs
		 // from this item, setChecked fires it and onItemChecked is reported for this position
		 // during binding.
		 holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	               items.get(position).setChecked(isChecked);
	               if(listener != null) {
	            	   listener.onItemChecked(items.get(position), position);
	               }
	            }
	        });
		 holder.checkBox.setChecked(items.get(position).isChecked());
		return convertView;
	}
}
