// Stands in for Android's media provider (MediaStore, authority "media"), which does not exist under Robolectric.
package standin.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the MediaStore URIs the app queries from one music folder: the tags of its audio files
 * (read with jaudiotagger) and its .m3u playlists, kept in an in-memory SQLite database. Before each
 * call the folder is scanned again, so changed, new and deleted files show. The caller's projection,
 * selection, arguments and sort order run as SQL over each URI's rows, as in the real provider.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final Logger JAUDIOTAGGER_LOG = Logger.getLogger("org.jaudiotagger");
    private static final Map<String, String> MIME_TYPES = Map.of("mp3", "audio/mpeg", "m4a", "audio/mp4",
            "flac", "audio/flac", "ogg", "audio/ogg", "wav", "audio/x-wav");
    private static final String AUDIO = "_data, _display_name, title, title_key, artist, artist_id, artist_key, "
            + "album, album_id, album_key, album_artist, duration, track, year, date_added, mime_type, is_music, composer";
    private static final String ALBUMS = "SELECT album_id AS _id, album, album_key, "
            + "COALESCE(MAX(album_artist), MAX(artist)) AS artist, COUNT(*) AS numsongs, MIN(year) AS minyear, "
            + "MAX(year) AS maxyear, (SELECT _data FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art "
            + "FROM audio GROUP BY album_id";
    private static final int ALBUM_ART = 11, ALBUM_ART_ROWS = 12;
    /** The rows of each URI, by its UriMatcher code; a "?1" takes the id from the URI. */
    private static final String[] SOURCES = {null,
            "SELECT _id, " + AUDIO + " FROM audio",
            "SELECT _id, " + AUDIO + " FROM audio WHERE _id = ?1",
            ALBUMS,
            "SELECT artist_id AS _id, artist, artist_key, COUNT(DISTINCT album_id) AS number_of_albums, "
                    + "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id",
            "SELECT _id, album, album_key, artist, numsongs, (SELECT COUNT(*) FROM audio WHERE album_id = albums._id "
                    + "AND artist_id = ?1) AS numsongs_by_artist, minyear, maxyear FROM (" + ALBUMS + ") albums "
                    + "WHERE _id IN (SELECT album_id FROM audio WHERE artist_id = ?1)",
            "SELECT _id, name FROM keys WHERE kind = 'genre' AND _id IN (SELECT genre_id FROM audio)",
            "SELECT _id, _id AS audio_id, genre_id, " + AUDIO + " FROM audio WHERE genre_id = ?1",
            "SELECT _id, name, _data FROM playlists",
            "SELECT m._id AS _id, m.audio_id AS audio_id, m.playlist_id AS playlist_id, m.play_order AS play_order, "
                    + AUDIO + " FROM playlist_members m JOIN audio ON audio._id = m.audio_id WHERE m.playlist_id = ?1",
            "SELECT _id, _data, title, 2 AS media_type, is_music, mime_type FROM audio",
    };
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        JAUDIOTAGGER_LOG.setLevel(Level.WARNING);
        String[] paths = {null, "audio/media", "audio/media/#", "audio/albums", "audio/artists", "audio/artists/#/albums",
                "audio/genres", "audio/genres/#/members", "audio/playlists", "audio/playlists/#/members", "file",
                "audio/albumart/#", "audio/albumart"};
        for (int code = 1; code < paths.length; code++) {
            MATCHER.addURI(MediaStore.AUTHORITY, "external/" + paths[code], code);
        }
    }

    private SQLiteDatabase db;
    private File folder;
    /** lastModified and length of each file read, by path. */
    private final Map<String, String> stamps = new HashMap<>();

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data TEXT UNIQUE, _display_name TEXT, title TEXT, "
                + "title_key TEXT, artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, "
                + "album_key TEXT, album_artist TEXT, duration INTEGER, track INTEGER, year INTEGER, date_added INTEGER, "
                + "mime_type TEXT, is_music INTEGER, composer TEXT, genre_id INTEGER, has_art INTEGER)");
        db.execSQL("CREATE TABLE keys (_id INTEGER PRIMARY KEY, kind TEXT, name TEXT, UNIQUE (kind, name))");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, _data TEXT)");
        db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER, "
                + "play_order INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
        return true;
    }

    /** The folder whose audio files (sub-folders included) and .m3u playlists this provider lists. */
    public MediaStoreProvider setMusicFolder(File musicFolder) {
        folder = musicFolder.getAbsoluteFile().toPath().normalize().toFile();
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = MATCHER.match(uri);
        if (code < 1 || code >= SOURCES.length) {
            return null;
        }
        sync();
        List<String> args = new ArrayList<>();
        if (SOURCES[code].contains("?1")) {
            args.add(uri.getPathSegments().get(3));
        }
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        String sql = "SELECT " + (projection == null ? "*" : String.join(", ", projection)) + " FROM (" + SOURCES[code] + ")"
                + (selection == null || selection.isEmpty() ? "" : " WHERE " + selection)
                + (sortOrder == null || sortOrder.isEmpty() ? "" : " ORDER BY " + sortOrder);
        return db.rawQuery(sql, args.toArray(new String[0]));
    }

    /** Stores an album's image: values album_id and _data (the image file). */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != ALBUM_ART_ROWS) {
            return null;
        }
        db.insertWithOnConflict("album_art", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return ContentUris.withAppendedId(uri, values.getAsLong("album_id"));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (MATCHER.match(uri) != ALBUM_ART) {
            return 0;
        }
        return db.delete("album_art", "album_id = ?", new String[]{uri.getLastPathSegment()});
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The album's art: the image stored for it, else the artwork embedded in its first song that has one. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != ALBUM_ART) {
            throw new FileNotFoundException(uri.toString());
        }
        sync();
        String albumId = uri.getLastPathSegment();
        String image = first("SELECT _data FROM album_art WHERE album_id = ?", albumId);
        if (image != null && new File(image).isFile()) {
            return ParcelFileDescriptor.open(new File(image), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        String song = first("SELECT _data FROM audio WHERE album_id = ? AND has_art = 1 ORDER BY track, title_key", albumId);
        if (song != null) {
            try {
                // a file of its own for each request: another request may be reading the last one
                File cached = File.createTempFile("albumart-" + albumId, null, getContext().getCacheDir());
                Files.write(cached.toPath(), AudioFileIO.read(new File(song)).getTag().getFirstArtwork().getBinaryData());
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(cached, ParcelFileDescriptor.MODE_READ_ONLY);
                cached.delete(); // the open descriptor still reads it
                return descriptor;
            } catch (Exception e) {
                // the song changed since the last scan: no art
            }
        }
        throw new FileNotFoundException("No album art for album " + albumId);
    }

    private String first(String sql, String... args) {
        try (Cursor cursor = db.rawQuery(sql, args)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    private long id(String kind, String name) {
        db.execSQL("INSERT OR IGNORE INTO keys (kind, name) VALUES (?, ?)", new Object[]{kind, name});
        return Long.parseLong(first("SELECT _id FROM keys WHERE kind = ? AND name = ?", kind, name));
    }

    /** Reads the files that are new or changed since the last call, drops deleted ones, reads the playlists again. */
    private synchronized void sync() {
        if (folder == null) {
            return;
        }
        Set<String> present = new HashSet<>();
        List<File> playlists = new ArrayList<>();
        db.beginTransaction(); // another thread's query sees the rows before or after the scan, never between
        try {
            scan(folder, present, playlists);
            for (String path : new ArrayList<>(stamps.keySet())) {
                if (!present.contains(path)) {
                    stamps.remove(path);
                    db.delete("audio", "_data = ?", new String[]{path});
                }
            }
            db.delete("playlists", null, null);
            db.delete("playlist_members", null, null);
            for (File playlist : playlists) {
                readPlaylist(playlist);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void scan(File dir, Set<String> present, List<File> playlists) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.ROOT);
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if (file.isDirectory()) {
                scan(file, present, playlists);
            } else if (extension.equals("m3u")) {
                playlists.add(file);
            } else if (MIME_TYPES.containsKey(extension)) {
                String path = file.getPath();
                present.add(path);
                String stamp = file.lastModified() + ":" + file.length();
                if (!stamp.equals(stamps.put(path, stamp))) {
                    readTags(file, MIME_TYPES.get(extension));
                }
            }
        }
    }

    private void readTags(File file, String mimeType) {
        Tag tag = null;
        int duration = 0;
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            tag = audioFile.getTag();
            duration = (int) Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
        } catch (Exception e) {
            // unreadable: listed under its file name, as the media scanner does
        }
        String name = file.getName();
        String title = text(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
        String artist = text(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING);
        String album = text(tag, FieldKey.ALBUM, file.getParentFile().getName());
        String genre = text(tag, FieldKey.GENRE, null);
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("title", title);
        values.put("title_key", title.toLowerCase(Locale.ROOT));
        values.put("artist", artist);
        values.put("artist_key", artist.toLowerCase(Locale.ROOT));
        values.put("artist_id", id("artist", artist.toLowerCase(Locale.ROOT)));
        values.put("album", album);
        values.put("album_key", album.toLowerCase(Locale.ROOT));
        values.put("album_id", id("album", album.toLowerCase(Locale.ROOT)));
        values.put("album_artist", text(tag, FieldKey.ALBUM_ARTIST, null));
        values.put("duration", duration);
        values.put("track", number(text(tag, FieldKey.TRACK, null)));
        values.put("year", number(text(tag, FieldKey.YEAR, null)));
        values.put("mime_type", mimeType);
        values.put("is_music", 1);
        values.put("composer", text(tag, FieldKey.COMPOSER, null));
        values.put("genre_id", genre == null ? null : id("genre", genre));
        values.put("has_art", tag != null && tag.getFirstArtwork() != null ? 1 : 0);
        if (db.update("audio", values, "_data = ?", new String[]{file.getPath()}) == 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            db.insert("audio", null, values);
        }
    }

    private static String text(Tag tag, FieldKey key, String fallback) {
        String value = null;
        try {
            value = tag == null ? null : tag.getFirst(key).trim();
        } catch (Exception e) {
            // a field this format does not hold
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static Integer number(String text) {
        Matcher matcher = Pattern.compile("\\d+").matcher(text == null ? "" : text);
        return matcher.find() ? Integer.valueOf(matcher.group()) : null;
    }

    /** Name = file name without extension; entries are paths absolute or relative to the playlist. */
    private void readPlaylist(File m3u) {
        long playlistId = id("playlist", m3u.getPath());
        String name = m3u.getName();
        ContentValues values = new ContentValues();
        values.put("_id", playlistId);
        values.put("name", name.substring(0, name.lastIndexOf('.')));
        values.put("_data", m3u.getPath());
        db.insert("playlists", null, values);
        try {
            int order = 0;
            for (String line : Files.readAllLines(m3u.toPath())) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                File entry = new File(line).isAbsolute() ? new File(line) : new File(m3u.getParentFile(), line);
                db.execSQL("INSERT INTO playlist_members (playlist_id, audio_id, play_order) SELECT ?, _id, ? FROM audio "
                        + "WHERE _data = ?", new Object[]{playlistId, ++order, entry.toPath().normalize().toString()});
            }
        } catch (IOException e) {
            // an unreadable playlist stays empty
        }
    }
}
