/*
 * Lists tracks with title, artist, a count line, artwork, an option button and a checkbox,
 * filtered by title through the shared selectable adapter. Each bind reads one TrackItem and fills
 * the cached views. It then picks the artwork from the item's artwork type and attaches new
 * listeners that pass that same item and its position to the OnPlaylistItemListener.
 */
package us.syvitro.musictagger.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import app.media.util.ThemeColors;

import app.media.model.TrackItem;

import java.util.List;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.listeners.OnPlaylistItemListener;

public class TrackAdapter extends BaseSelectableAdapter<TrackItem, OnPlaylistItemListener> {

	/**
	 * Cached views of one row, stored in the row's tag.
	 */
	class TrackViewHolder {
		private TextView titleText, subtitleText, durationText;
		private ImageView artView;
		private CheckBox checkBox;
		
		public ImageButton optionButton;
		
	}
	
	/**
	 * Drawable shown for artwork type 0; it is the one passed to the constructor.
	 */
	private Drawable defaultArt;
	private boolean selectable = true;
	
	public TrackAdapter(Context context, List<TrackItem> tracks, OnPlaylistItemListener listener, Drawable defaultArt) {
		super(context, tracks, listener);

		if (ThemeColors.getInstance().dirty)
			layout = R.layout.track_list_item_dark;
		else
			layout = R.layout.track_list_item;
		
		this.defaultArt = defaultArt;
	}

	@Override
	protected boolean matches(TrackItem item, CharSequence constraint) {
		return item.getTitle().toLowerCase().contains(constraint.toString().toLowerCase());
	}

	public void selectAll() {
		for(TrackItem item : items) {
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
		for(TrackItem item : items) {
			if (item.isChecked())
				count += 1;
		}
		return count;
	}
	
	public void deselectAll() {
		for(TrackItem item : items) {
			item.setChecked(false);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public long getItemId(int position) {
		// Ids are positions, not track ids, so a row's id changes when a filter shifts it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TrackViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
			holder = new TrackViewHolder();

			holder.titleText = (TextView) convertView.findViewById(R.id.line_one);
			holder.subtitleText = (TextView) convertView.findViewById(R.id.line_two);
			holder.artView = (ImageView) convertView.findViewById(R.id.albumart);
			holder.durationText = (TextView) convertView.findViewById(R.id.time);
			holder.optionButton = (ImageButton) convertView.findViewById(R.id.optionbutton);
			holder.checkBox = (CheckBox) convertView.findViewById(R.id.check1);
			convertView.setTag(holder);
		} else {
			holder = (TrackViewHolder) convertView.getTag();
		}
		// The item is captured once, so the listeners below act on this exact track even if a
		// filter later replaces items.
		final TrackItem item = items.get(position);
		holder.titleText.setText(item.getTitle());
		holder.subtitleText.setText(item.getArtist());
		// The suffix is always "Songs", so a count of 1 reads "1 Songs".
		holder.durationText.setText(item.getSongCount()+" Songs");
		
		// Types other than 0, 1 and 2 set no image, so a recycled row keeps the artwork of the
		// track it showed before.
		switch(items.get(position).getArtworkType()) {
		case 0:
			holder.artView.setImageDrawable(defaultArt);
			break;
		case 1:
			holder.artView.setImageResource(R.drawable.default_artwork);
			break;
		case 2:
			holder.artView.setImageResource(R.drawable.icon_default);
			break;
		}
		holder.artView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			
			}
		});
		
		

		holder.optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(v, item, position);
			}
		});
	
		 // Attached before setChecked, so a recycled row whose box differs from this track fires
		 // it and reports onItemChecked while binding.
		 holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()  {
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	               item.setChecked(isChecked);
	               if(listener != null) {
	            	   listener.onItemChecked(item, position);
	               }
	            }
	 });
		holder.checkBox.setChecked(item.isChecked());
		return convertView;
	}
}
