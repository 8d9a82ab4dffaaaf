/*
 * Robolectric tests that open the browse screens over the music folder built by TestSupport and
 * check the colours shown in row and header artwork, including four-quarter collages. Other tests
 * drive AlbumArtLoader against a local ArtServer that serves files from stubs/art, pointing the
 * app at it through the api_base_url preference. Each test starts from reset singletons and a
 * fresh temporary folder, and any server is stopped afterwards. Artwork is checked by sampling
 * pixels, and the placeholder is recognised by the bitmap's description.
 */
package us.syvitro.musictagger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;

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
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import app.media.MediaUtils;
import app.media.util.AlbumArtLoader;
import app.media.util.MediaQuery;
import standin.art.ArtServer;
import us.syvitro.musictagger.activities.BrowseAlbumActivity;
import us.syvitro.musictagger.activities.BrowseTrackActivity;

/** Artwork in rows and headers (Picasso handlers, collages) and the download of missing album art. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArtworkTest.PixelCanvas.class)
public class ArtworkTest {
    /**
     * Expected RGB values without alpha. shows and the getPixel & 0xffffff checks compare only the
     * low 24 bits.
     */
    private static final int RED = 0xcc2222, BLUE = 0x2244cc, GREEN = 0x1ea028, ALBUM_A = 0xc81e1e, ARTIST_ONE = 0x1e3cc8;
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Context context;
    private File music;
    private ArtServer art;

    /** The device's canvas: Robolectric's legacy one cannot draw into the collages' RGB_565 bitmaps. */
    @Implements(Canvas.class)
    public static class PixelCanvas extends ShadowLegacyCanvas {
        /**
         * The bitmap given to the constructor, which drawBitmap copies pixels into.
         */
        private Bitmap target;

        @Implementation
        protected void __constructor__(Bitmap bitmap) {
            super.__constructor__(bitmap);
            target = bitmap;
        }

        @Implementation
        protected void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // Copies pixel by pixel at the integer offset and stops at the target's right and
            // bottom edges. A tile drawn at left 100 into a 150-wide target copies only 50
            // columns. The Paint and any scaling are ignored.
            for (int x = 0; x < bitmap.getWidth() && left + x < target.getWidth(); x++) {
                for (int y = 0; y < bitmap.getHeight() && top + y < target.getHeight(); y++) {
                    target.setPixel((int) left + x, (int) top + y, bitmap.getPixel(x, y));
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Resets shared singletons before each test so state from one test does not carry into the
        // next.
        TestSupport.resetSingletons();
        music = TestSupport.music(temp.newFolder("music"));
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        // art stays null in tests that never call server.
        if (art != null) {
            art.stop();
        }
    }

    /**
     * Inserts an albumart row that links the album at this index of getAllAlbums to an image file
     * under stubs/art.
     */
    static void setAlbumArt(Context context, int album, String image) {
        ContentValues values = new ContentValues();
        values.put("album_id", MediaQuery.getAllAlbums(context).get(album).getId());
        values.put("_data", new File("stubs/art", image).getAbsolutePath());
        context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), values);
    }

    private static ImageView header(Activity activity) {
        return activity.findViewById(R.id.albumart);
    }

    /** The artwork of the list's row at position (the header is position 0). */
    static ImageView row(Activity activity, int position) throws Exception {
        ListView list = activity.findViewById(R.id.songs);
        // Waits until the adapter holds the position before building that row's view, because the
        // rows arrive after the activity is set up.
        TestSupport.idleUntil(() -> list.getCount() > position);
        return list.getAdapter().getView(position, null, list).findViewById(R.id.albumart);
    }

    /** Waits until the view shows the colours (one, or four for the quarters; 0 = placeholder), then checks them. */
    static void assertArt(ImageView view, int... colors) throws Exception {
        // Polls until the colours match, then asserts again so that a failure names the expected
        // colours in its message.
        TestSupport.idleUntil(() -> shows(view, colors));
        assertTrue(java.util.Arrays.toString(colors), shows(view, colors));
    }

    private static boolean shows(ImageView view, int... colors) {
        if (!(view.getDrawable() instanceof BitmapDrawable)) {
            return false;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The placeholder is recognised by the resource name in the shadow bitmap's description
        // rather than by its pixels, and it matches only when the first expected colour is 0.
        if (shadowOf(bitmap).getDescription().contains("default_artwork")) {
            return colors[0] == 0;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        for (int i = 0; i < colors.length; i++) {
            // One colour samples the centre, and four sample the centres of the quarters in
            // reading order. With a 100×100 bitmap, i=0 reads (25,25), i=1 reads (75,25), i=2
            // reads (25,75) and i=3 reads (75,75).
            int pixel = colors.length == 1 ? bitmap.getPixel(w / 2, h / 2) : bitmap.getPixel(w / 4 + i % 2 * w / 2, h / 4 + i / 2 * h / 2);
            for (int shift = 0; shift < 24; shift += 8) {
                // Compares the blue, green and red channels separately (shifts 0, 8 and 16) and
                // allows a difference of up to 12 in each, so alpha is ignored and small losses
                // from RGB_565 pass.
                if (Math.abs((pixel >> shift & 0xff) - (colors[i] >> shift & 0xff)) > 12) {
                    return false;
                }
            }
        }
        return true;
    }

    private Activity browse(Intent extras) {
        return Robolectric.buildActivity(BrowseTrackActivity.class, extras).setup().get();
    }

    @Test
    public void songRowsShowEmbeddedOrMediaStoreArtOrThePlaceholder() throws Exception {
        setAlbumArt(context, 0, "Artist One.png");
        Intent folder = new Intent().putExtra("folder_path", music.getPath()).putExtra("folder", "music");
        Activity songs = browse(folder); // Evening, Harbour, Morning
        ImageView evening = row(songs, 1), harbour = row(songs, 2), morning = row(songs, 3);
        // Evening and Morning belong to album 0, whose MediaStore art was set above. Harbour gets
        // no such art and shows the placeholder.
        assertArt(evening, ARTIST_ONE);
        assertArt(morning, ARTIST_ONE);
        assertArt(harbour, 0);

        // With prefer_embedded on, a freshly opened screen shows Morning's embedded RED image
        // instead of the album art, while Evening still shows the MediaStore image.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("prefer_embedded", true).commit();
        songs = browse(folder);
        evening = row(songs, 1);
        harbour = row(songs, 2);
        morning = row(songs, 3);
        assertArt(morning, RED);
        assertArt(evening, ARTIST_ONE);
        assertArt(harbour, 0);
    }

    @Test
    public void albumRowsShowTheirArtAndHeadersTheCollage() throws Exception {
        // Only Album B, at index 1, gets MediaStore art. Album A still has to show RED.
        setAlbumArt(context, 1, "Artist One/Album B.png");
        long artistOne = MediaQuery.getArtists(context).get(0).getId();
        Activity artist = Robolectric.buildActivity(BrowseAlbumActivity.class,
                new Intent().putExtra("artist_id", artistOne).putExtra("artist", "Artist One")).setup().get();
        ImageView albumA = row(artist, 1), albumB = row(artist, 2);
        assertArt(albumA, RED);
        assertArt(albumB, GREEN);
        // An artist with two albums gets a header collage that repeats them across the four
        // quarters: A, B, A, B.
        assertArt(header(artist), RED, GREEN, RED, GREEN);

        // The genre, playlist and folder headers build collages from their own tracks' art, and
        // each expected list gives the quarter colours in reading order.
        long rock = MediaQuery.getGenres(context).get(1).getId();
        assertArt(header(browse(new Intent().putExtra("genre_id", rock).putExtra("genre", "Rock"))), BLUE, RED, BLUE, RED);
        long mix = MediaQuery.getPlaylists(context).get(0).getId();
        assertArt(header(browse(new Intent().putExtra("playlist_id", mix).putExtra("playlist", "mix"))), BLUE, RED, GREEN, BLUE);
        assertArt(header(browse(new Intent().putExtra("folder_path", music.getPath()).putExtra("folder", "music"))), RED, GREEN, RED, RED);
    }

    private void server() throws Exception {
        // The api_base_url preference redirects the loader's downloads to this local server.
        art = ArtServer.start(new File("stubs/art"));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("api_base_url", art.baseUrl()).commit();
    }

    private static String albumKey(long albumId, String album) {
        return MediaUtils.getImageUrlForSong(albumId, album, null, "Artist One");
    }

    @Test
    public void downloadsMissingAlbumArtAndCachesIt() throws Exception {
        server();
        long albumA = MediaQuery.getAllAlbums(context).get(0).getId();
        // The final true forces the download, which bypasses the only_on_wifi check described
        // further down.
        Bitmap bitmap = AlbumArtLoader.getInstance().fetchImageCached(context, albumKey(albumA, "Album A"), true);
        assertEquals(ALBUM_A, bitmap.getPixel(0, 0) & 0xffffff);
        // The cache entry for albumA must be byte-identical to the served image, so the loader
        // stores the download unchanged.
        assertArrayEquals(Files.readAllBytes(new File("stubs/art/Artist One/Album A.png").toPath()),
                Files.readAllBytes(AlbumArtLoader.getInstance().getCacheFile(context, 2, albumA).toPath()));

        // With the server stopped, a second fetch still returns a bitmap, so it must come from the
        // cache.
        art.stop();
        assertNotNull(AlbumArtLoader.getInstance().fetchImageCached(context, albumKey(albumA, "Album A"), true));
        server();
        // An album the server has no image for yields null.
        assertNull(AlbumArtLoader.getInstance().fetchImageCached(context, albumKey(99, "Album Z"), true));
    }

    @Test
    public void albumArtSettings() throws Exception {
        server();
        AlbumArtLoader loader = AlbumArtLoader.getInstance();
        // With both download flags and load_album_art off, even forced fetches of album and artist
        // images return null.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("download_missing_artwork", false)
                .putBoolean("download_missing_artist_images", false).putBoolean("load_album_art", false).commit();
        assertNull(loader.fetchImageCached(context, albumKey(1, "Album A"), true));
        assertNull(loader.fetchImageCached(context, "custom:;3;7;Artist One", true));
        Activity album = browse(new Intent().putExtra("album_id", MediaQuery.getAllAlbums(context).get(0).getId()));
        ImageView morning = row(album, 1);
        assertArt(header(album), RED);
        assertArt(morning, 0);

        // load_album_art stays false here. Turning the two download flags back on is enough for
        // the forced artist-image fetch to succeed.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("download_missing_artwork", true)
                .putBoolean("download_missing_artist_images", true).commit();
        assertEquals(ARTIST_ONE, loader.fetchImageCached(context, "custom:;3;7;Artist One", true).getPixel(0, 0) & 0xffffff);
        // only_on_wifi (on by default) holds back a download that the caller does not force, on a mobile network
        network(ConnectivityManager.TYPE_MOBILE);
        assertNull(loader.fetchImageCached(context, albumKey(1, "Album A"), false));
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(ALBUM_A, loader.fetchImageCached(context, albumKey(1, "Album A"), false).getPixel(0, 0) & 0xffffff);
    }

    private void network(int type) {
        // Replaces the active network in the ConnectivityManager shadow with a connected network
        // of the given type.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
    }
}
