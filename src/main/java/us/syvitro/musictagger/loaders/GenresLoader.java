package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.model.PlaylistItem;
import app.media.util.MediaQuery;

import java.util.List;

/**
 * Used to query {@link android.database.Cursor} used to load genres information.
 */
public class GenresLoader extends MediaLoader<List<PlaylistItem>>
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
	public List<PlaylistItem> loadInBackground()
	{
		return MediaQuery.getPlaylists(getContext());
	}
}
