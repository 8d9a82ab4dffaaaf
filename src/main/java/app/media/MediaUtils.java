/*
 * Builds the artwork keys that image loading uses for a song or an album, and wraps small user
 * actions: a web search, opening a package's store listing, and toasts. A song's key either
 * carries its album id, artist, album and file path under the "custom:;1;" scheme, or is the plain
 * media store album-art URI from ArtworkKey. Album keys are built through ArtworkKey.forAlbum.
 * None of the methods keep state.
 */
package app.media;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import app.media.model.AlbumEntry;

/**
 * Artwork keys of songs and albums, web search, store page and toasts.
 */
public class MediaUtils {

    /**
     * The artwork key of a song: its embedded art (falling back to the album's), or the media
     * store's album art. The track list and the editor load and evict the same key.
     */
    public static String getArtworkUrl(boolean preferEmbedded, AlbumEntry song) {
        // The embedded-art key puts the file path last; for example, album 7, artist "A", album
        // "B" and path "/m/x.mp3" give "custom:;1;7;A;B;/m/x.mp3".
        if (preferEmbedded) {
            return "custom:;1;" + song.getAlbumId() + ";" + song.getArtist() + ";" + song.getAlbum() + ";" + song.getPath();
        }
        return ArtworkKey.albumArtUri(song.getAlbumId());
    }

    /**
     * The album's artwork key, which AlbumArtLoader.fetchImageCached also reads to download
     * missing art: the album artist is looked up, or the artist when there is none.
     */
    public static String getImageUrlForSong(long albumId, String album, String albumArtist, String artist) {
        // A null or empty album artist falls back to the song artist; for example, albumArtist ""
        // and artist "X" put "X" in the key's artist field.
        return ArtworkKey.forAlbum(ArtworkKey.albumArtUri(albumId), album,
                TextUtils.isEmpty(albumArtist) ? artist : albumArtist);
    }

    public static void searchOnWeb(Context context, String query) {
        try {
            // If no installed activity handles the web-search intent, the exception becomes a long
            // toast instead of ending the caller.
            context.startActivity(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(SearchManager.QUERY, query));
        } catch (ActivityNotFoundException e) {
            showToast(context, "No Browser found to google search on", Toast.LENGTH_LONG);
        }
    }

    public static void openStorePage(Context context, String packageName) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToastRes(Context context, int resId, int duration) {
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * Same as showToastRes, with the duration fixed to long.
     */
    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
