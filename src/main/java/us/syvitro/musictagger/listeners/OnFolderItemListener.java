/*
 * Callbacks for a folder row: a click with its view, and checking it.
 */
package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.PlaylistItem;

public interface OnFolderItemListener
{
	/**
	 * Folder rows are passed as PlaylistItem.
	 */
	void onItemClick(View v, PlaylistItem playlistItem, int position);
	void onItemChecked(PlaylistItem playlistItem, int position);
}
