package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.model.GenreItem;
import app.media.util.MediaQuery;

import java.util.List;

/**
 * Used to query {@link android.database.Cursor} used to load artists information.
 */
public class ArtistsLoader extends MediaLoader<List<GenreItem>>
{

	/**
	 * Constructor of <code>ArtistsLoader</code>
	 *
	 * @param context The {@link Context} to use
	 */
	public ArtistsLoader(Context context)
	{
		super(context);
	}

	@Override
	public List<GenreItem> loadInBackground()
	{
		return MediaQuery.getGenres(getContext());
	}
}
