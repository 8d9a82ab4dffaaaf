/*
 * Immutable song record from the media store: id, title, artist, album, album id, album artist,
 * duration and file path, plus the selection flag from SelectableItem. Several getters return the
 * same field, so a song fits list code that asks for a name or a subtitle. The album id and the
 * path feed the artwork keys built in MediaUtils.
 */
package app.media.model;

import app.media.util.TimeFormatter;

/**
 * A song row of the media store.
 */
public class AlbumEntry extends SelectableItem {
    private final long id;
    private final String title;
    private final String artist;
    private final String album;
    private final long albumId;
    private final String albumArtist;
    /**
     * Kept as the raw number and turned into text by TimeFormatter on each getTime call.
     */
    private final int duration;
    private final String path;

    public AlbumEntry(long id, String title, String artist, String album, long albumId, String albumArtist,
                      int duration, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.albumId = albumId;
        this.albumArtist = albumArtist;
        this.duration = duration;
        this.path = path;
    }

    public long getId() { return id; }

    public String getTitle() { return title; }

    /** The label the editor's song list shows. */
    public String getName() { return title; }

    public String getArtist() { return artist; }

    public String getSubtitle() { return artist; }

    public String getAlbum() { return album; }

    public long getAlbumId() { return albumId; }

    public String getAlbumArtist() { return albumArtist; }

    /** The duration as "m:ss". */
    public String getTime() { return TimeFormatter.formatDuration(duration); }

    public String getPath() { return path; }
}
