package us.syvitro.musictagger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.media.util.MediaQuery;
import us.syvitro.musictagger.activities.BrowseAlbumActivity;
import us.syvitro.musictagger.activities.BrowseTrackActivity;

@RunWith(RobolectricTestRunner.class)
public class ArtworkTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private Context context;
    private File music;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        music = TestSupport.music(temp.newFolder("music"));
        context = RuntimeEnvironment.getApplication();
    }

    static String px(ImageView v) throws Exception {
        TestSupport.idleUntil(() -> v.getDrawable() instanceof BitmapDrawable && !shadowOf(((BitmapDrawable) v.getDrawable()).getBitmap()).getDescription().contains("default_artwork"));
        Drawable d = v.getDrawable();
        if (!(d instanceof BitmapDrawable)) return "" + d;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int w = b.getWidth(), h = b.getHeight();
        return w + "x" + h + " " + Integer.toHexString(b.getPixel(w / 4, h / 4)) + " " + Integer.toHexString(b.getPixel(3 * w / 4, h / 4)) + " " + Integer.toHexString(b.getPixel(w / 4, 3 * h / 4)) + " " + Integer.toHexString(b.getPixel(3 * w / 4, 3 * h / 4)) + " " + shadowOf(b).getDescription();
    }

    @Test
    public void headers() throws Exception {
        long albumB = MediaQuery.getAllAlbumSongs(context).get(1).getId();
        ContentValues v = new ContentValues();
        v.put("album_id", albumB);
        v.put("_data", new File("stubs/art/Artist One/Album B.png").getAbsolutePath());
        context.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), v);
        long artistOne = MediaQuery.getAlbums(context).get(0).getId();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        Bitmap bb = app.media.util.AlbumArtLoader.getInstance().loadCustomImage(context, "custom:;3;" + artistOne + ";Artist One");
        System.out.println("DIRECT " + bb + (bb == null ? "" : bb.getWidth() + " " + Integer.toHexString(bb.getPixel(1, 1)) + " " + Integer.toHexString(bb.getPixel(bb.getWidth() - 2, 1))));
        Activity a = Robolectric.buildActivity(BrowseAlbumActivity.class, new Intent().putExtra("artist_id", artistOne).putExtra("artist", "Artist One")).setup().get();
        System.out.println("ARTIST " + px(a.findViewById(R.id.albumart)));
        long rock = MediaQuery.getArtists(context).get(1).getId();
        a = Robolectric.buildActivity(BrowseTrackActivity.class, new Intent().putExtra("genre_id", rock).putExtra("genre", "Rock")).setup().get();
        System.out.println("GENRE " + px(a.findViewById(R.id.albumart)));
        long mix = MediaQuery.getGenres(context).get(0).getId();
        a = Robolectric.buildActivity(BrowseTrackActivity.class, new Intent().putExtra("playlist_id", mix).putExtra("playlist", "mix")).setup().get();
        System.out.println("PLAYLIST " + px(a.findViewById(R.id.albumart)));
        a = Robolectric.buildActivity(BrowseTrackActivity.class, new Intent().putExtra("folder_path", music.getPath()).putExtra("folder", "music")).setup().get();
        System.out.println("FOLDER " + px(a.findViewById(R.id.albumart)));
    }
}
