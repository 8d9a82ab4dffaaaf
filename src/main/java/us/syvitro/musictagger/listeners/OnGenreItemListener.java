package us.syvitro.musictagger.listeners;

import android.view.View;

import app.media.model.GenreItem;

public interface OnGenreItemListener
{
	/**
	 * The click callback is named onItemClick3, unlike onItemClick elsewhere.
	 */
	void onItemClick3(View v, GenreItem genreItem, int position);

	void onItemChecked(GenreItem genreItem, int position);
}
