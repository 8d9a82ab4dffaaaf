/*
 * Builds the string keys that image loading uses for album artwork: a media store album-art URI
 * from an album id, and a "custom:" key that wraps that URI with the artist and album.
 */
package app.media;

/**
 * Artwork keys of the "custom:" scheme that AlbumArtLoader reads:
 * "custom:;2;&lt;album art uri&gt;;&lt;artist&gt;;&lt;album&gt;" for an album.
 */
public class ArtworkKey {

    public static String albumArtUri(long albumId) {
        return "content://media/external/audio/albumart/" + albumId;
    }

    public static String forAlbum(String albumArtUri, String album, String artist) {
        return "custom:;2;" + albumArtUri + ";" + artist + ";" + album;
    }
}
