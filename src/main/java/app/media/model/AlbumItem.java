/*
 * Immutable album record for album lists. Its id also serves as the album id, and several getters
 * return the same album or artist string under the different names that list code reads. Both
 * counts are stored exactly as passed in.
 */
package app.media.model;

/**
 * An album row. songCount counts the songs of the artist the list is filtered by,
 * totalSongCount all the album's songs.
 */
public class AlbumItem extends SelectableItem {
    private final long id;
    private final String album;
    private final String artist;
    private final int songCount;
    private final int totalSongCount;

    public AlbumItem(long id, String album, String artist, int songCount, int totalSongCount) {
        this.id = id;
        this.album = album;
        this.artist = artist;
        this.songCount = songCount;
        this.totalSongCount = totalSongCount;
    }

    public long getId() { return id; }

    public long getAlbumId() { return id; }

    public String getName() { return album; }

    public String getTitle() { return album; }

    public String getAlbum() { return album; }

    public String getAlbumName() { return album; }

    public String getArtist() { return artist; }

    public String getArtistName() { return artist; }

    public int getSongCount() { return songCount; }

    public int getTotalSongCount() { return totalSongCount; }
}
