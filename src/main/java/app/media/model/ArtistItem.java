/*
 * Immutable artist row with id, name and album count. getId and getArtistId, and getName and
 * getArtist, return the same fields.
 */
package app.media.model;

public class ArtistItem extends SelectableItem {
    private final long id;
    private final String name;
    private final int albumCount;

    public ArtistItem(long id, String name, int albumCount) {
        this.id = id;
        this.name = name;
        this.albumCount = albumCount;
    }

    public long getId() { return id; }

    public long getArtistId() { return id; }

    public String getName() { return name; }

    public String getArtist() { return name; }

    public int getAlbumCount() { return albumCount; }
}
