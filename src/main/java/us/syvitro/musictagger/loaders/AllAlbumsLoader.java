package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.util.MediaQuery;

/**
 * Used to query {@link android.database.Cursor} used to load albums
 */
public class AllAlbumsLoader extends MediaLoader
{

	/**
	 * Constructor of <code>AllAlbumsLoader</code>
	 *
	 * @param context The {@link Context} to use
	 */
	public AllAlbumsLoader(Context context)
	{
		super(context);
	}

	@Override
	public Object r()
	{
		// MediaLoader is used raw, so the result is typed Object and callers must cast.
		return MediaQuery.getAlbums(f());
	}
}
