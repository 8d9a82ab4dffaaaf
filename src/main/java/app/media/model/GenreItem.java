/*
 * Immutable genre row holding id, name and song count, with the list selection flag inherited from
 * SelectableItem.
 */
package app.media.model;

public class GenreItem extends SelectableItem {
    private final long id;
    private final String name;
    private final int songCount;

    public GenreItem(long id, String name, int songCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
    }

    public long getId() { return id; }

    public String getName() { return name; }

    public int getSongCount() { return songCount; }
}
