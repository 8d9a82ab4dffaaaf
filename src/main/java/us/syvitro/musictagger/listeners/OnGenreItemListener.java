/*
 * Callbacks for a click on a genre row and for checking it.
 */
package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.GenreItem;

public interface OnGenreItemListener
{
	void onItemClick(View v, GenreItem genreItem, int position);

	void onItemChecked(GenreItem genreItem, int position);
}
