package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.util.MediaQuery;

/**
 * Used to get every song's media in the background.
 */
public class SongsLoader extends MediaLoader
{

	/**
	 * Only the first non-null filter is used, in order album, playlist, genre, artist, query; with
	 * none, all songs load.
	 */
	private Long albumId, artistId, playlistId, genreId, limit;
	private String query;

	/**
	 * Constructor of <code>SongsLoader</code>
	 *
	 * @param context The {@link Context} to use
	 * @param albumId The album id of the songs
	 */
	public SongsLoader(Context context, Long artistId, Long albumId, Long playlistId, Long genreId, Long limit, String query)
	{
		super(context);
		// artistId precedes albumId in the argument list.
		this.albumId = albumId;
		this.artistId = artistId;
		this.playlistId = playlistId;
		this.genreId = genreId;
		this.limit = limit;
		this.query = query;
	}

	@Override
	public Object r()
	{
		if (albumId != null)
		{
			// limit applies only here, and only when above zero.
			return (limit != null && limit > 0) ? MediaQuery.getSongsForAlbumLimited(f(), albumId, limit) : MediaQuery.getSongsForAlbum(f(), albumId);
		}
		if (playlistId != null)
			return MediaQuery.getSongsForPlaylist(f(), playlistId);

		if (genreId != null)
			return MediaQuery.getSongsForGenre(f(), genreId);

		if (artistId != null)
		{
			return MediaQuery.getSongsForArtist(f(), artistId);
		}
		if (query != null)
			return MediaQuery.searchSongs(f(), query);
			return MediaQuery.getAllSongs(f());
	}
}
