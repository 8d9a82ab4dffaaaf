/*
 * Drives the tag editor under Robolectric against a fresh copy of the music folder in each test.
 * setUp drops the app's singletons, copies the songs and sends every AsyncTask through a counting
 * executor, so open and the @After hook can wait until that counter and the main looper are both
 * idle. Tests open the editor with song ids looked up by title, type into its fields, save through
 * the menu and read the toast. They then reread the files with jaudiotagger, or rebuild the browse
 * lists, to see what changed. Artwork comes either from a gallery cursor registered on the shadow
 * resolver or from the art server, and SD-card saving runs through the nested context shadow and
 * documents provider, whose static fields each test sets before use.
 */
package us.syvitro.musictagger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.media.model.AlbumEntry;
import app.media.util.MediaQuery;
import standin.art.ArtServer;
import us.syvitro.musictagger.activities.BrowseAlbumActivity;
import us.syvitro.musictagger.activities.BrowseTrackActivity;
import us.syvitro.musictagger.activities.EditInfoActivity;

/** The tag editor (activities/EditInfoActivity) on copies of stubs/music. */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {
    /**
     * RED is the art Morning opens with, GREEN is the picked or downloaded Album B.png, and
     * ARTIST_ONE is the album art set from Artist One.png; each is passed to
     * ArtworkTest.assertArt.
     */
    private static final int RED = 0xcc2222, GREEN = 0x1ea028, ARTIST_ONE = 0x1e3cc8;
    /**
     * JUnit deletes this folder after each test, so the copied music and the card folders never
     * carry over to the next one.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Context context;
    private File music;
    /**
     * Set only by open; helpers that read views throw until a test has called it.
     */
    private EditInfoActivity editor;
    /**
     * Set only by server; most tests never start one, hence the null check in stopServer.
     */
    private ArtServer art;
    /** The editor's background tasks not yet done; it loads the first song twice (on create, and as its spinner selects it). */
    private final AtomicInteger tasks = new AtomicInteger();

    /**
     * Order matters: the singletons are dropped before the music copy registers the media store,
     * and the executor is overridden before any activity can start a task.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        music = TestSupport.music(temp.newFolder("music"));
        context = RuntimeEnvironment.getApplication();
        // The counter goes up before the task is queued and down in finally, so a task that throws
        // still brings tasks back to zero.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.incrementAndGet();
            // The work still runs on the real thread pool, off the main thread, so tests must poll
            // with idleUntil rather than idle the looper once.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    tasks.decrementAndGet();
                }
            });
        });
    }

    /** Lets the editor's background work finish, so that none of it lands in the next test. */
    @After
    public void finishTasks() throws Exception {
        // Both conditions are needed, because a task may post its result to the main looper after
        // the counter has already dropped.
        TestSupport.idleUntil(() -> tasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    @After
    public void stopServer() {
        if (art != null) {
            art.stop();
        }
    }

    /** Opens the editor for the songs, as the lists do, once the first one shows. */
    private void open(String... titles) throws Exception {
        // ids follows the order of titles, not the media store's order, so ids[0] is always the
        // first title; a title with no matching song leaves 0 in its slot.
        long[] ids = new long[titles.length];
        for (AlbumEntry song : MediaQuery.getAllSongs(context)) {
            int i = Arrays.asList(titles).indexOf(song.getTitle());
            if (i >= 0) {
                ids[i] = song.getId();
            }
        }
        // ids and titles travel as parallel arrays under the extras id and name.
        Intent intent = new Intent(context, EditInfoActivity.class).putExtra("id", ids).putExtra("name", titles);
        editor = Robolectric.buildActivity(EditInfoActivity.class, intent).setup().get();
        // Waiting for the first title alone is not enough: it also waits for every task and for
        // the looper, so a late load cannot overwrite the fields a test types next.
        TestSupport.idleUntil(() -> field(R.id.edit_title_field).equals(titles[0]) && tasks.get() == 0
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private String field(int id) {
        return ((EditText) editor.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((EditText) editor.findViewById(id)).setText(text);
    }

    private void assertArt(int color) throws Exception {
        ArtworkTest.assertArt(editor.findViewById(R.id.albumart), color);
    }

    /**
     * The toast is reset first, so the wait below ends only on this save's toast and not on one
     * left from an earlier save.
     */
    private String save() throws Exception {
        ShadowToast.reset();
        shadowOf(editor).clickMenuItem(R.id.save);
        // The save runs in the background, so its toast is polled for; the text is either Changes
        // saved or the failure message the tests compare with.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private Tag tag(String name) throws Exception {
        // Reads the file from disk on every call, so it sees what the save wrote rather than
        // anything the editor still holds.
        return AudioFileIO.read(new File(music, name)).getTag();
    }

    /** Taps the artwork and picks a row of its dialog. */
    private void artworkDialog(int row) {
        // The looper is idled after the dialog appears so its recycler view has laid out its rows
        // before one is clicked. The tests use row 0 to pick from the gallery, 1 to download, 2 to
        // remove, 3 to undo the removal and 4 to search the web.
        editor.findViewById(R.id.albumart).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getRecyclerView().getChildAt(row).performClick();
    }

    /** The songs of the music folder (Evening, Harbour, Morning; the header is row 0). */
    private Activity folderList() {
        // Tests build this list before open, so its rows are already loaded and the later
        // assertions watch it refresh after a save.
        return Robolectric.buildActivity(BrowseTrackActivity.class, new Intent()
                .putExtra("folder_path", music.getPath()).putExtra("folder", "music")).setup().get();
    }

    /** Artist One's albums (Album A, Album B; the header is row 0). */
    private Activity artistOneAlbums() {
        // Takes the first artist the media store returns, which these tests rely on being Artist
        // One.
        return Robolectric.buildActivity(BrowseAlbumActivity.class, new Intent()
                .putExtra("artist_id", MediaQuery.getArtists(context).get(0).getId()).putExtra("artist", "Artist One")).setup().get();
    }

    private static String title(ListView list, int row) {
        // Gives an empty string instead of throwing while the list has fewer rows than asked for,
        // so idleUntil can keep polling during a reload; row 3 of a list that holds only its
        // header gives "".
        return list.getCount() <= row ? "" : ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.line_one)).getText().toString();
    }

    @Test
    public void opensOneSongWithItsTagsAndArtwork() throws Exception {
        open("Morning");
        assertEquals("Artist One", field(R.id.edit_artist_field));
        assertEquals("Album A", field(R.id.edit_album_field));
        assertEquals("Artist One", field(R.id.edit_album_artist_field));
        assertEquals("Rock", field(R.id.edit_genre_field));
        assertEquals("2001", field(R.id.edit_year_field));
        assertEquals("1", field(R.id.edit_track_field));
        // Fields the file has no value for show Unknown; the save test checks that this text is
        // never written back.
        assertEquals("Unknown", field(R.id.edit_producer_field));
        assertEquals("Unknown", field(R.id.edit_track_total_field));
        assertEquals("Unknown", field(R.id.edit_comments_field));
        assertEquals("Unknown", field(R.id.edit_lyrics_field));
        assertArt(RED);
    }

    @Test
    public void dropDownListsTheSongsAndLoadsTheChosenOne() throws Exception {
        open("Morning", "Lantern");
        Toolbar toolbar = editor.findViewById(R.id.main_toolbar);
        // Finds the spinner by scanning the toolbar's children; if there are several, the last
        // Spinner wins.
        Spinner spinner = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof Spinner) {
                spinner = (Spinner) toolbar.getChildAt(i);
            }
        }
        assertEquals(2, spinner.getCount());
        assertEquals("Lantern", ((TextView) spinner.getAdapter().getView(1, null, spinner)).getText().toString());
        // Selecting navigation item 1 does what a pick in the spinner does; Lantern loads in the
        // background, so its title is polled for.
        editor.getSupportActionBar().setSelectedNavigationItem(1);
        TestSupport.idleUntil(() -> field(R.id.edit_title_field).equals("Lantern"));
        assertEquals("Artist Two", field(R.id.edit_artist_field));
        assertEquals("Jazz", field(R.id.edit_genre_field));

        // Strips the tag from the file while the editor is open, so switching back must reread the
        // file rather than reuse the first load.
        AudioFileIO.delete(AudioFileIO.read(new File(music, "morning.mp3"))); // a song with no tag at all
        editor.getSupportActionBar().setSelectedNavigationItem(0);
        TestSupport.idleUntil(() -> field(R.id.edit_title_field).equals("Unknown"));
        assertEquals("Unknown", field(R.id.edit_artist_field));
    }

    @Test
    public void saveWritesTheTagsAndTheListsShowThem() throws Exception {
        // Row 3 is Morning: the header is row 0, and the songs follow as Evening, Harbour,
        // Morning.
        ListView list = folderList().findViewById(R.id.songs);
        open("Morning");
        type(R.id.edit_title_field, "Sunrise");
        type(R.id.edit_lyrics_field, "la la");
        assertEquals("Changes saved", save());
        Tag tag = tag("morning.mp3");
        assertEquals("Sunrise", tag.getFirst(FieldKey.TITLE));
        assertEquals("la la", tag.getFirst(FieldKey.LYRICS));
        assertEquals("", tag.getFirst(FieldKey.PRODUCER)); // "Unknown" is not written
        TestSupport.idleUntil(() -> title(list, 3).equals("Sunrise")); // refresh_fragments reloads the list
        assertEquals("Sunrise", title(list, 3));

        // Three bytes are not an audio file, so the tag cannot be read and the save reports
        // failure instead.
        Files.write(new File(music, "morning.mp3").toPath(), new byte[]{1, 2, 3});
        assertEquals("Unable to edit the tags of this song", save());
    }

    @Test
    public void artworkRemoveUndoPickAndWholeAlbum() throws Exception {
        // The gallery pick returns this file, so GREEN below is its colour.
        File image = new File("stubs/art/Artist One/Album B.png").getAbsoluteFile();
        Uri picked = Uri.parse("content://gallery/images/1");
        // The _data cursor gives the picked uri's file path and the stream supplier gives its
        // bytes, so the pick works whichever of the two the editor reads.
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList("_data"));
        cursor.setResults(new Object[][]{{image.getPath()}});
        shadowOf(context.getContentResolver()).setCursor(picked, cursor);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picked, () -> {
            try {
                return new FileInputStream(image);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        Activity list = folderList();
        // Checked before open so that the row's art is loaded and cached as RED; after the save,
        // the same row must turn GREEN.
        ArtworkTest.assertArt(ArtworkTest.row(list, 3), RED);
        open("Morning");

        // Row 2 clears the shown artwork and row 3 brings RED back; neither one writes the file
        // until a save.
        artworkDialog(2);
        assertArt(0);
        artworkDialog(3);
        assertArt(RED);

        artworkDialog(0);
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the pick as a gallery would, with the content uri whose cursor and stream were
        // registered above.
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertArt(GREEN);
        assertEquals("Changes saved", save());
        // The embedded artwork is the picked file byte for byte, not a re-encoded copy of the
        // bitmap on screen.
        assertArrayEquals(Files.readAllBytes(image.toPath()), tag("morning.mp3").getFirstArtwork().getBinaryData());
        // the list's row has the same key, which the save evicted
        ArtworkTest.assertArt(ArtworkTest.row(list, 3), GREEN);

        // Removing and then saving leaves the file with no artwork at all.
        artworkDialog(2);
        assertEquals("Changes saved", save());
        assertNull(tag("morning.mp3").getFirstArtwork());

        // Gives the first album the art from Artist One.png and checks that the album list shows
        // it, before the whole-album save replaces it.
        ArtworkTest.setAlbumArt(context, 0, "Artist One.png");
        ArtworkTest.assertArt(ArtworkTest.row(artistOneAlbums(), 1), ARTIST_ONE);
        artworkDialog(0);
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        assertArt(GREEN);
        ((CheckBox) editor.findViewById(R.id.apply_whole_album)).setChecked(true);
        assertEquals("Changes saved", save());
        assertNull(tag("morning.mp3").getFirstArtwork());
        // Album A is taken to be the first album the media store returns; its art is then read
        // back through the resolver under the albumart uri.
        long albumA = MediaQuery.getAllAlbums(context).get(0).getId();
        Uri albumArt = Uri.parse("content://media/external/audio/albumart/" + albumA);
        // the picked image, scaled to 200dp, not the 8x8 art embedded in the album's songs
        assertEquals(200, BitmapFactory.decodeStream(context.getContentResolver().openInputStream(albumArt)).getWidth());
        // the album's row has the album key, which the save evicted: it shows that image too
        ImageView albumRow = ArtworkTest.row(artistOneAlbums(), 1);
        // The row reloads asynchronously after the eviction, so its bitmap width is polled until
        // it is 200.
        TestSupport.idleUntil(() -> ((BitmapDrawable) albumRow.getDrawable()).getBitmap().getWidth() == 200);
        assertEquals(200, ((BitmapDrawable) albumRow.getDrawable()).getBitmap().getWidth());
    }

    /**
     * Serves the folder and points the app's api_base_url preference at it; commit returns only
     * after the value is written.
     */
    private void server(File folder) throws IOException {
        art = ArtServer.start(folder);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_base_url", art.baseUrl()).commit();
    }

    @Test
    public void downloadArtworkFromTheServer() throws Exception {
        // An empty folder gives the server nothing to send, so the download row ends in the No
        // image found toast.
        server(temp.newFolder("empty"));
        open("Harbour");
        artworkDialog(1);
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("No image found", ShadowToast.getTextOfLatestToast());

        // The old server is stopped before another starts on the art folder, which holds the
        // Artist One/Album B.png served for Harbour.
        art.stop();
        server(new File("stubs/art"));
        // This time the download succeeds, and the save then embeds the served bytes unchanged.
        artworkDialog(1);
        assertArt(GREEN);
        assertNull(((ImageView) editor.findViewById(R.id.albumart)).getColorFilter()); // the placeholder's tint is gone
        assertEquals("Changes saved", save());
        assertArrayEquals(Files.readAllBytes(new File("stubs/art/Artist One/Album B.png").toPath()),
                tag("harbour.mp3").getFirstArtwork().getBinaryData());
    }

    @Test
    public void lyricsSearchAndPaste() throws Exception {
        open("Morning");
        // The lyrics query is the artist, the title and Lyrics joined by spaces: Artist One and
        // Morning give Artist One Morning Lyrics.
        editor.findViewById(R.id.btn_search_lyrics).performClick();
        Intent search = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Artist One Morning Lyrics", search.getStringExtra("query"));
        artworkDialog(4); // the artwork dialog's web search is for the title
        assertEquals("Morning", shadowOf(editor).getNextStartedActivity().getStringExtra("query"));

        // Paste puts the clipboard's plain text into the lyrics field as it is, newlines included.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("lyrics", "first line\nsecond line"));
        editor.findViewById(R.id.btn_paste).performClick();
        assertEquals("first line\nsecond line", field(R.id.edit_lyrics_field));
    }

    @Test
    @Config(shadows = SdCardContext.class)
    public void sdCardSongAsksForWriteAccessAndSavesThroughTheDocumentTree() throws Exception {
        // The nested shadow and provider keep their settings in static fields, so each must be set
        // before use; card is set before open so getExternalFilesDirs already points into it.
        File sd = temp.newFolder("sdcard");
        SdCardContext.card = sd;
        music = TestSupport.music(new File(sd, "Music"));
        open("Morning");
        // the app may not write the card by its path: its files are reachable only through the provider
        CardDocuments.files = temp.newFolder("card");
        CardDocuments.full = false;
        // The whole Music folder moves under CardDocuments.files, so document id
        // card:Music/morning.mp3 maps to the moved file.
        Files.move(music.toPath(), new File(CardDocuments.files, "Music").toPath());
        // The authority sd.documents matches the tree uris handed back to the editor below.
        Robolectric.buildContentProvider(CardDocuments.class).create("sd.documents");

        shadowOf(editor).clickMenuItem(R.id.save);
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != null); // the save task asks
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Write access required", dialog.getTitleView().getText().toString());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(100, picker.requestCode);
        // A tree on card:Music rather than the card's root is refused: the toast asks again and no
        // uri is stored.
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://sd.documents/tree/card%3AMusic")));
        assertEquals("Please select root directory you haven't selected root directory", ShadowToast.getTextOfLatestToast());
        assertNull(PreferenceManager.getDefaultSharedPreferences(context).getString("external_sd_uri", null));
        // The root tree, whose document id is card:, is accepted and stored under external_sd_uri.
        Uri tree = Uri.parse("content://sd.documents/tree/card%3A");
        shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), PreferenceManager.getDefaultSharedPreferences(context).getString("external_sd_uri", null));

        type(R.id.edit_title_field, "Sunrise");
        assertEquals("Changes saved", save());
        assertEquals("Sunrise", AudioFileIO.read(new File(CardDocuments.files, "Music/morning.mp3")).getTag().getFirst(FieldKey.TITLE));

        // a full card: the copy back fails part way, the save says so, and the tagged copy stays in the cache
        CardDocuments.full = true;
        type(R.id.edit_title_field, "Noon");
        assertEquals("Unable to edit the tags of this song", save());
        // The cache copy holds Noon although the copy back to the card failed, so the tags are
        // written in the cache first and copied afterwards.
        assertEquals("Noon", AudioFileIO.read(new File(context.getCacheDir(), "tempMusicFile.mp3")).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void backClosesTheEditorForFreeUsers() throws Exception {
        open("Morning");
        // AdManager.showExitAd returns false here, so Back finishes the editor at once.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    /** A second storage volume, the SD card, besides the primary one. */
    @Implements(className = "android.app.ContextImpl")
    public static class SdCardContext extends ShadowContextImpl {
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Element 0 stays the primary volume's dir; element 1 is the app's files dir for type
            // under card.
            return new File[]{super.getExternalFilesDirs(type)[0], new File(card, "Android/data/us.syvitro.musictagger/files/" + type)};
        }
    }

    /**
     * The SD card's documents provider: document "card:<path>" is the file at path under files. A plain
     * provider speaking the documents protocol, as Robolectric's resolver calls the query form that
     * DocumentsProvider refuses.
     */
    public static class CardDocuments extends ContentProvider {
        static File files;
        /** A full card: whatever is written to it fails with "no space left". */
        static boolean full;

        /**
         * Strips the card: prefix from the document id: card:Music/morning.mp3 maps to
         * files/Music/morning.mp3, and the root id card: maps to files itself.
         */
        private static File file(Uri uri) {
            return new File(files, DocumentsContract.getDocumentId(uri).substring("card:".length()));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            List<Uri> documents = new ArrayList<>();
            // Child ids join with / except after the root's colon, so card: gives card:Music and
            // card:Music gives card:Music/morning.mp3; any other query returns the document itself
            // if its file exists, otherwise an empty cursor.
            if (uri.getPath().endsWith("/children")) {
                for (String name : file(uri).list()) {
                    String id = DocumentsContract.getDocumentId(uri);
                    documents.add(DocumentsContract.buildDocumentUriUsingTree(uri, id + (id.endsWith(":") ? "" : "/") + name));
                }
            } else if (file(uri).exists()) {
                documents.add(uri);
            }
            // The columns are the caller's projection, and MatrixCursor's add by name skips any
            // column not in it.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Uri document : documents) {
                // Every document reports itself as writable and deletable, and anything that is
                // not a directory is typed audio/mpeg.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, DocumentsContract.getDocumentId(document))
                        .add(Document.COLUMN_DISPLAY_NAME, file(document).getName())
                        .add(Document.COLUMN_MIME_TYPE, file(document).isDirectory() ? Document.MIME_TYPE_DIR : "audio/mpeg")
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE);
            }
            return cursor;
        }

        /** DocumentsContract's createDocument and deleteDocument. */
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only deleteDocument is handled apart; any other method, createDocument included,
            // makes an empty file named by the display name under the uri's document.
            Uri uri = extras.getParcelable("uri");
            if (method.equals("android:deleteDocument")) {
                file(uri).delete();
                return null;
            }
            // The new id always joins with /, so creating under the root card: gives card:/name,
            // which file still resolves under files.
            Uri created = DocumentsContract.buildDocumentUriUsingTree(uri,
                    DocumentsContract.getDocumentId(uri) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME));
            try {
                file(created).createNewFile();
            } catch (IOException e) {
                return null;
            }
            Bundle result = new Bundle();
            result.putParcelable("uri", created);
            return result;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // On a full card, any mode containing w opens /dev/full, whose writes fail, while
            // reads still reach the real file; so only the copy back to the card fails.
            return ParcelFileDescriptor.open(full && mode.contains("w") ? new File("/dev/full") : file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * Only query, call and openFile carry the documents protocol; the plain ContentProvider
         * operations do nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
