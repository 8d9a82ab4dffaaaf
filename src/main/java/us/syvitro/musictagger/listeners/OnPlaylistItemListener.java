package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.TrackItem;

public interface OnPlaylistItemListener
{
	/**
	 * The click callback carries a TrackItem here.
	 */
	void onItemClick(View v, TrackItem trackItem, int position);
	void onItemChecked(TrackItem trackItem, int position);
}
