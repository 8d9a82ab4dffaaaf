/*
 * Callbacks for a click on an album row and for checking it.
 */
package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.AlbumItem;

public interface OnAlbumItemListener
{
	void onItemClick(View v, AlbumItem albumItem, int position);
	void onItemChecked(AlbumItem albumItem, int position);
}
