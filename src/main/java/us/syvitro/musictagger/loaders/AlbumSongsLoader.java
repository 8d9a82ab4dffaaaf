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

	Long albumId;

	/**
	 * Constructor of <code>AlbumSongsLoader</code>
	 *
	 * @param context The {@link Context} to use
	 * @param albumId The album id of the songs
	 */
	public AlbumSongsLoader(Context context, Long albumId)
	{
		super(context);
		this.albumId = albumId;
	}

	@Override
	public List<AlbumItem> loadInBackground()
	{
		// A null albumId loads songs of every album instead of one; null is passed as the third
		// argument.
		return (albumId != null) ? MediaQuery.getAlbumSongs(getContext(), albumId, null) : MediaQuery.getAllAlbumSongs(getContext());
	}
}
