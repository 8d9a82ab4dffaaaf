package us.syvitro.musictagger.loaders;

import android.content.Context;

import app.media.model.AlbumEntry;
import app.media.util.MediaQuery;

import java.util.List;

/**
 * Used to get every song's media in the background.
 */
public class SongsLoader extends MediaLoader<List<AlbumEntry>>
{

	/**
	 * Only the first non-null filter is used, in order album, playlist, genre, artist, query; with
	 * none, all songs load.
	 */
	private Long albumId, artistId, playlistId, genreId, limit;
	private String query;
	private String folderPath;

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

	/** The songs whose files sit directly in that folder. */
	public SongsLoader(Context context, String folderPath)
	{
		super(context);
		this.folderPath = folderPath;
	}

	@Override
	public List<AlbumEntry> loadInBackground()
	{
		if (folderPath != null)
			return MediaQuery.queryEntriesForPath(getContext(), folderPath);
		if (albumId != null)
		{
			// limit applies only here, and only when above zero.
			return (limit != null && limit > 0) ? MediaQuery.getSongsForAlbumLimited(getContext(), albumId, limit) : MediaQuery.getSongsForAlbum(getContext(), albumId);
		}
		if (playlistId != null)
			return MediaQuery.getSongsForPlaylist(getContext(), playlistId);

		if (genreId != null)
			return MediaQuery.getSongsForGenre(getContext(), genreId);

		if (artistId != null)
		{
			return MediaQuery.getSongsForArtist(getContext(), artistId);
		}
		if (query != null)
			return MediaQuery.searchSongs(getContext(), query);
			return MediaQuery.getAllSongs(getContext());
	}
}
