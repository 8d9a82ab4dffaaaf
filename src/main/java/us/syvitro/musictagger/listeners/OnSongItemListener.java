/*
 * Callbacks for song rows: click, check, and removal, each with position.
 */
package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.AlbumEntry;

public interface OnSongItemListener
{
	void onItemClick(View v, AlbumEntry song, int position);
	void onItemChecked(AlbumEntry song, int position);
	void onItemRemoved(AlbumEntry song, int position);
}
