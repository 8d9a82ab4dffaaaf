/*
 * Callbacks for a click on an artist row and for checking it.
 */
package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.ArtistItem;

public interface OnArtistItemListener
{
	void onItemClick(View v, ArtistItem artistItem, int position);
	void onItemChecked(ArtistItem artistItem, int position);
}
