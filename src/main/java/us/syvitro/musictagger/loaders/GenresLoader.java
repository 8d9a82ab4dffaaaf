package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.util.MediaQuery;

/**
 * Used to query {@link android.database.Cursor} used to load genres information.
 */
public class GenresLoader extends MediaLoader
{

	/**
	 * Constructor of <code>GenresLoader</code>
	 *
	 * @param context The {@link Context} to use
	 */
	public GenresLoader(Context context)
	{
		super(context);
	}

	@Override
	public Object r()
	{
		// Returns the genres result uncast; the raw superclass makes its type Object.
		return MediaQuery.getGenres(f());
	}
}
