/*
 * Folder row model. The path is fixed at construction, and the shown name, the song count text and
 * an artwork type are filled in later through setters. A list of folders sorts by name, ignoring
 * case.
 */
package app.media.model;

/**
 * A folder that holds music: its path, the name shown and the number of songs in it.
 */
public class TrackItem extends SelectableItem implements Comparable<TrackItem> {
    private final String path;
    private String name;
    /**
     * Held as text, ready to show.
     */
    private String count;
    private int artworkType;

    public TrackItem(String path) {
        this.path = path;
    }

    public String getPath() { return path; }

    public String getName() { return name; }

    public String getTitle() { return name; }

    public void setName(String name) { this.name = name; }

    /** The subtitle of the folder row: where the folder is. */
    public String getArtist() { return path; }

    public String getCount() { return count; }

    public String getSongCount() { return count; }

    public void setCount(String count) { this.count = count; }

    public int getArtworkType() { return artworkType; }

    public void setArtworkType(int artworkType) { this.artworkType = artworkType; }

    /** Sorts by name, ignoring case. */
    @Override
    public int compareTo(TrackItem other) {
        // String.valueOf turns an unset name into "null", so a folder with no name sorts as if it
        // were named "null" instead of throwing.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }
}
