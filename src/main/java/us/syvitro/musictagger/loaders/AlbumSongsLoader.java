package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.model.AlbumItem;
import app.media.util.MediaQuery;

import java.util.List;

/**
 * Used to load album songs in the background.
 */
public class AlbumSongsLoader extends MediaLoader<List<AlbumItem>>
{

	Long artistId;

	/**
	 * Constructor of <code>AlbumSongsLoader</code>
	 *
	 * @param context The {@link Context} to use
	 * @param artistId The artist whose albums load
	 */
	public AlbumSongsLoader(Context context, Long artistId)
	{
		super(context);
		this.artistId = artistId;
	}

	@Override
	public List<AlbumItem> loadInBackground()
	{
		// A null artistId loads songs of every album instead of one; null is passed as the third
		// argument.
		return (artistId != null) ? MediaQuery.getAlbumsForArtist(getContext(), artistId, null) : MediaQuery.getAllAlbums(getContext());
	}
}
