package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.model.ArtistItem;
import app.media.util.MediaQuery;

import java.util.List;

/**
 * Used to query {@link android.database.Cursor} used to load albums
 */
public class AllAlbumsLoader extends MediaLoader<List<ArtistItem>>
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
	public List<ArtistItem> loadInBackground()
	{
		return MediaQuery.getArtists(getContext());
	}
}
