/*
 * Queries the MediaStore audio tables for tracks by album, artist, genre, playlist or folder path.
 * Each public method calls queryTracks with one filter set; queryTracks picks the content URI,
 * selection and sort order from the first non-null filter, reads the cursor, and returns TrackInfo
 * objects holding only id and title. Sort orders come from AppPreferences.
 */
package us.syvitro.musictagger.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import app.media.util.AppPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import us.syvitro.musictagger.model.TrackInfo;

@SuppressWarnings("unused")
public class MediaQuery extends app.media.util.MediaQuery {



    /**
     * Returns null, not an empty list, when no track is found, so callers must check for null.
     */
    public static List<TrackInfo> findByPath(Context context,
                                             final String path) {

        List<TrackInfo> list = queryTracks(context, null, null, null, null, null, null, path);
        if (list.size() < 1) {
            return null;
        }

        return list;
    }

    /**
     * Filters are tested in a fixed order: album with artist, album, artist, playlist, genre, then
     * path; the first non-null one wins. A null cursor yields an empty list.
     */
    private static List<TrackInfo> queryTracks(Context context, Long alarmTrackId,
                                               Long albumId,
                                               Long artistId, Long playlistId,
                                               Long genreId, String trackName,
                                               String path) {
        // Song sort order is the default; album, artist and genre filters switch to the album sort
        // order and playlists to play order.
        String sortOrder = AppPreferences.getInstance(context).getSongSortOrder();

        ArrayList<TrackInfo> tracks = new ArrayList<>(0);
        String[] projection = new String[]{
                BaseColumns._ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TRACK,
                MediaStore.Audio.AudioColumns.DATA, MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DATE_ADDED, MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ARTIST,
        };
        // Playlist member rows carry the track id in AUDIO_ID, since their own _ID numbers the
        // membership row; "_data" is the same column as DATA.
        String[] subProjection = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID, MediaStore.Audio.AudioColumns.TITLE, MediaStore.Audio.AudioColumns.TRACK,
                "_data", MediaStore.Audio.AudioColumns.DISPLAY_NAME, MediaStore.Audio.AudioColumns.DATE_ADDED, MediaStore.Audio.AudioColumns.YEAR,
                MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.AudioColumns.ARTIST,
        };

        String selection = null;
        String[] selectionArgs = null;

        if (albumId != null && artistId != null) {
            selection = MediaStore.Audio.Media.ALBUM_ID + " = ? AND " + MediaStore.Audio.Media.ARTIST_ID + " = ?";
            selectionArgs = new String[]{albumId.toString(), artistId.toString()};
            sortOrder = AppPreferences.getInstance(context).getAlbumSortOrder();
        } else if (albumId != null) {
            selection = MediaStore.Audio.Media.ALBUM_ID + " = ?";
            selectionArgs = new String[]{albumId.toString()};
            sortOrder = AppPreferences.getInstance(context).getAlbumSortOrder();
        } else if (artistId != null) {
            selection = MediaStore.Audio.Media.ARTIST_ID + " = ?";
            selectionArgs = new String[]{artistId.toString()};
            sortOrder = AppPreferences.getInstance(context).getAlbumSortOrder();
        } else if (playlistId != null) {
            sortOrder = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        } else if (genreId != null) {
            sortOrder = AppPreferences.getInstance(context).getAlbumSortOrder();
        } else if (path != null) {
            // The prefix match for "/music/rock" also returns "/music/rock/live/b.mp3" and
            // "/music/rockabilly/c.mp3"; the loop below drops both.
            selection = MediaStore.Audio.Media.DATA + " LIKE ?";
            selectionArgs = new String[]{path + "%"};
        }

        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor;
        // Playlist and genre filters query their member tables on the "external" volume, where
        // membership alone selects the rows.
        if (playlistId != null) {
            cursor = contentResolver.query(
                    MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    subProjection, /*selection*/null, /*selectionArgs*/null, sortOrder);
        } else if (genreId != null) {
            cursor = contentResolver.query(
                    MediaStore.Audio.Genres.Members.getContentUri("external", genreId),
                    projection, /*selection*/ null, /*selectionArgs*/null, sortOrder);
        }else{
            cursor = contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs, sortOrder);
        }

        if (cursor == null) {
            return tracks;
        }

        int columnId;
        // Picks the column that holds the audio id for the table being read.
        if(playlistId!=null){
            columnId=cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
        }else{
            columnId=cursor.getColumnIndex(BaseColumns._ID);
        }

        tracks = new ArrayList<>(cursor.getCount());
        int columnTitle = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        int columnDispName = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME);
        int columnData = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
        while (cursor.moveToNext()) {
            String fileData = cursor.getString(columnData);
            // the LIKE query also matches subfolders; keep only files directly in the path
            if (path != null) {
                // Keeps a row only when its path equals path, separator and display name, compared
                // ignoring case; a row with a null path is kept.
                if (fileData != null
                        && !fileData.equalsIgnoreCase(path + File.separatorChar + cursor.getString(columnDispName))) {
                    continue;
                }
            }

            TrackInfo track = new TrackInfo(cursor.getLong(columnId));
            track.setName(cursor.getString(columnTitle));
            tracks.add(track);
        }
        cursor.close();
        return tracks;
    }

    /**
     * Each wrapper passes exactly one filter to queryTracks.
     */
    public static List<TrackInfo> queryByAlbum(Context context, Long albumId) {
        return queryTracks(context, null, albumId, null, null, null, null, null);
    }

    public static List<TrackInfo> queryByArtist(Context context, Long artistId) {
        return queryTracks(context, null, null, artistId, null, null, null, null);
    }

    public static List<TrackInfo> queryByGenre(Context context, Long genreId) {
        return queryTracks(context, null, null, null, null, genreId, null, null);
    }

    public static List<TrackInfo> queryByPlaylist(Context context, Long playlistId) {
        return queryTracks(context, null, null, null, playlistId, null, null, null);
    }
}
