package app.media.api;

/**
 * The "album" object of an album.getInfo response.
 */
public class AlbumResponse extends AlbumInfo {
}
