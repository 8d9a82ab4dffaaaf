package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.util.MediaQuery;

/**
 * Used to query {@link android.database.Cursor} used to load artists information.
 */
public class ArtistsLoader extends MediaLoader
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
	public Object r()
	{
		// The result comes back as Object because MediaLoader is extended without a type.
		return MediaQuery.getArtists(f());
	}
}
