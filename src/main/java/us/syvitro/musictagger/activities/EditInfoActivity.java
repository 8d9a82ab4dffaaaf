/*
 * Edits the tags of one or more songs whose media ids arrive in the "id" intent extra, with
 * optional labels in "name" that fill a navigation list. LoadSongTask reads the selected song on
 * the serial executor, and readTags and onPostExecute fill the text fields from shared string
 * fields. The artwork dialog, the online fetch and the gallery result set artworkSource,
 * artworkUri and artworkPath. SaveTagsTask later reads those three to choose what applyArtwork and
 * getArtworkFile do. Saving copies the field text on the UI thread, writes it with jaudiotagger
 * off the UI thread, and then tells the user and the media scanner.
 */
package us.syvitro.musictagger.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.MaterialDialog;
import com.common.admobadlib.BannerAdView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.media.MediaUtils;
import app.media.model.AlbumEntry;
import app.media.util.AlbumArtLoader;
import app.media.util.AppPreferences;
import app.media.util.AppSettings;
import app.media.util.DialogUtils;
import app.media.util.FileUtils;
import app.media.util.MediaQuery;
import app.media.util.ThemeColors;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.adapters.GenericArrayAdapter;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.dialogs.RatePrompt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.NoSuchElementException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldDataInvalidException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.KeyNotFoundException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * The activity also shows a banner and, on exit, an interstitial ad, but only when the app is not
 * the pro version. The fields below are shared by the UI callbacks, the load task, the save task
 * and the artwork fetch task.
 */
public class EditInfoActivity extends BaseMusicActivity implements
		View.OnClickListener {

    /**
     * Stays null unless onCreate built it for a non-pro user who should see the rate prompt.
     * exitWithAd checks for null and for a loaded ad before showing it.
     */
    private InterstitialAd interstitialAd;
    /**
     * Index into songIds and songNames. It starts at 0, so the first load reads the first id. The
     * navigation callback changes it before it queues each new load.
     */
    private int selectedIndex = 0;

    /**
     * The song most recently loaded by LoadSongTask. It is null until a lookup succeeds, and the
     * artwork, lyrics search, fetch and save paths return early or show a toast while it is null.
     */
    private AlbumEntry song;

    /**
     * Filled by readTags on a background thread and read by LoadSongTask.onPostExecute on the UI
     * thread. readTags resets all of them to null before each read.
     */
    private String title;
	private String artist;
	private String album;
	private String albumArtist;
	private String genre;
    private String producer;
	private String year;
	private String track;
	private String trackTotal;
	private String comment;
	private String lyrics;
    /**
     * artworkPath holds a downloaded image file and artworkUri holds a gallery content URI. Each
     * path that sets one also clears the other: a gallery pick clears artworkPath on success, and
     * a fetch clears artworkUri.
     */
    private String artworkPath;
    private Uri artworkUri;
    /**
     * Read from the "id" extra and may be null, in which case LoadSongTask loads nothing.
     */
    private long[] songIds;

    private EditText titleField;
	private EditText artistField;
	private EditText albumField;
	private EditText albumArtistField;
	private EditText genreField;
    private EditText producerField;
	private EditText yearField;
	private EditText trackField;
	private EditText trackTotalField;
	private EditText commentsField;
	private EditText lyricsField;

    /**
     * Labels for the navigation list. When the extra is missing, no list is installed and only
     * index 0 is ever loaded.
     */
    private String[] songNames;

    private ImageView artworkView;
    /**
     * Read once per save in SaveTagsTask.onPreExecute. When it is checked, the artwork goes to the
     * album-art store instead of being embedded in the file.
     */
    private CheckBox applyWholeAlbum;
    private BannerAdView bannerAdView;

    /**
     * Per-field switches. They all start true, and this class only reads them. SaveTagsTask skips
     * capturing a field whose flag is off, and writeTagsWithFlags leaves that tag field untouched.
     */
    private boolean saveTitle=true;
    private boolean saveArtist=true;
    private boolean saveAlbum=true;
    private boolean saveAlbumArtist=true;
    private boolean saveGenre=true;
    private boolean saveProducer=true;
    private boolean saveYear=true;
    private boolean saveTrack=true;
    private boolean saveTrackTotal=true;
    /**
     * Where the pending artwork came from. applyArtwork and getArtworkFile switch on this value,
     * and PREFILLED and NONE both mean that the artwork is left unchanged.
     */
    private static final int ARTWORK_SOURCE_NONE=0;
    private static final int ARTWORK_SOURCE_GALLERY=1;
    private static final int ARTWORK_SOURCE_INTERNET=2;
    private static final int ARTWORK_SOURCE_REMOVED=3;
    private static final int ARTWORK_SOURCE_PREFILLED= 4;

    /**
     * With NONE, a save makes applyArtwork do nothing and getArtworkFile return null, so the
     * embedded art is left as it is.
     */
    private int artworkSource=ARTWORK_SOURCE_NONE;

    /**
     * Reads the song at selectedIndex off the UI thread, then fills the fields. Nothing is loaded
     * when songIds is null or the index is past its end. Loads share the song and tag fields, so
     * they run one after another on the serial executor and the latest choice is read last.
     */
    class LoadSongTask extends AsyncTask<Integer, Object, Object> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

        }

		@Override
		protected Object doInBackground(Integer... params) {
            // With no ids, song keeps whatever it held before, and onPostExecute may show it
            // again.
            if(songIds ==null)
                return null;

            // Guards against an index past the end, which can happen when the name list is longer
            // than the id array.
            if(selectedIndex<songIds.length) {
                long currentSongId = songIds[selectedIndex];
                // The lookup result replaces song even when it is null, and null then blocks
                // saving.
                song = MediaQuery.getSongById(EditInfoActivity.this, currentSongId);

                // When the lookup fails, the tag strings keep their previous values, and the null
                // check in onPostExecute then leaves the screen unchanged.
                if(song !=null)
                    readTags(song);
            }

			return null;
		}

        @Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);

            // The fields are written only when a song was found, so a failed load leaves the
            // previous values visible.
            if(song !=null) {
				// Artwork is refreshed first and then every text field. Empty tags are shown as
				// "Unknown".
				updateArtwork();
				setTextOrUnknown(title, titleField);
				setTextOrUnknown(artist, artistField);
				setTextOrUnknown(album, albumField);
				setTextOrUnknown(albumArtist, albumArtistField);
				setTextOrUnknown(genre, genreField);
                setTextOrUnknown(producer,producerField);
                setTextOrUnknown(year, yearField);
				setTextOrUnknown(track, trackField);
				setTextOrUnknown(trackTotal, trackTotalField);
				setTextOrUnknown(comment, commentsField);
				setTextOrUnknown(lyrics, lyricsField);
			}

		}

	}

	/**
	 * Picks the embedded or other artwork URL according to the user preference and loads it
	 * through Picasso into a Target. The target swaps the tinted placeholder for the bitmap.
	 */
	private void updateArtwork() {
        String artworkUrl =
                MediaUtils.
                        getArtworkUrl(AppPreferences.getInstance(EditInfoActivity.this).shouldPreferEmbedded(),song);
        // The placeholder is tinted with the theme colour, and a successful load removes the tint
        // so the real picture shows in its own colours.
        final Target target = new Target() {

        @Override
        public void onPrepareLoad(Drawable errorDrawable) {
            artworkView.setColorFilter(new PorterDuffColorFilter(getThemeColor(),
                    PorterDuff.Mode.MULTIPLY));
            artworkView.setImageResource(R.drawable.default_artwork);
        }

        @Override
        public void onBitmapLoaded(final Bitmap bitmap, Picasso.LoadedFrom from) {
                artworkView.setImageBitmap(bitmap);
                artworkView.clearColorFilter();
            }

        // On failure the tinted placeholder set in onPrepareLoad simply stays.
        @Override
        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

        }
    };
        // Picasso holds targets weakly. Storing the target as the view's tag keeps it reachable
        // until the load finishes.
        artworkView.setTag(target);
        ArtworkLoader.getInstance(this).loadIntoTarget(target,artworkUrl);
	}

	/**
	 * Shows the interstitial only for non-pro users and only if it has already loaded. Otherwise
	 * the screen closes at once.
	 */
	private void exitWithAd() {
        if(!AppPreferences.getInstance(this).isProVersion()) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
        // This calls the superclass method, because this class's own onBackPressed calls back into
        // exitWithAd.
        super.onBackPressed();
    }

	/**
	 * Replaces the MediaStore album-art entry for the song's album. It returns the inserted row's
	 * URI on success, the base album-art URI when the bitmap is null or the folder cannot be made,
	 * and null when the path is missing or an exception is caught.
	 */
	private Uri saveAlbumArt(String path, Bitmap bm) {
        Uri outUri = null;
        File imageFile = new File(path);
        // The source path must exist. Otherwise nothing is deleted and null is returned.
        if (imageFile.exists())
        {
                try {

                    final ContentResolver contentResolver = getContentResolver();
                    final Uri albumArtUri = Uri
                            .parse("content://media/external/audio/albumart");

                    // The existing entry is removed before any other step, so even the early
                    // returns below leave the album with no album-art row.
                    contentResolver.delete(
                            ContentUris.withAppendedId(albumArtUri, song.getAlbumId()),
                            null, null);

                    // A null bitmap turns this into a pure delete.
                    if (bm == null)
                        return albumArtUri;

                    // The file name is only the album id, with no extension. For album id 42, the
                    // image is written to <external storage>/albumthumbs/42.
                    String destPath = Environment.getExternalStorageDirectory()
                            .toString() + "/" + "albumthumbs" + "/"
                            + String.valueOf(song.getAlbumId());
                    String thumbdirectory = Environment.getExternalStorageDirectory()
                            .toString() + "/" + "albumthumbs";
                    File thumbDir = new File(thumbdirectory);
                    // If the folder is missing and mkdirs fails, the method returns after the
                    // delete and no row is inserted.
                    if (!thumbDir.exists()) {
                        if (thumbDir.mkdirs()) {

                        } else {
                            System.out.println("error");
                            return albumArtUri;
                        }
                    }

                    // The finally block closes the stream even if compress throws. JPEG quality 75
                    // trades size for fidelity.
                    OutputStream outstream = new FileOutputStream(destPath);
                    try {
                        bm.compress(Bitmap.CompressFormat.JPEG, 75, outstream);
                        outstream.flush();
                    } finally {
                        outstream.close();
                    }
                    // The new row ties album_id to the written file through the _data column.
                    final ContentValues values = new ContentValues();
                    values.put("album_id", song.getAlbumId());
                    values.put("_data", destPath);

                    outUri = contentResolver.insert(albumArtUri, values);

                }
                catch(NullPointerException e){
                    System.out.println("error1");
                            e.printStackTrace();
                        }
                       catch(FileNotFoundException e){
                            System.out.println("error2");
                            e.printStackTrace();
                        }
                    catch (IOException e)
                    {
                        System.out.println("error3");
                        e.printStackTrace();
                    }

        }
        return outUri;
	}

    /**
     * Null or empty text is shown as "Unknown". The save helpers treat that word, in any case, as
     * no value, so an untouched blank field is never written back. A user who types "unknown" is
     * skipped the same way.
     */
    public static void setTextOrUnknown(String text,EditText editText) {
        if(text==null||text.equalsIgnoreCase("")||text.equalsIgnoreCase(null))
            editText.setText("Unknown");
        else
            editText.setText(text);
    }

	/**
	 * Handles two kinds of result: an image pick under request code 1 or 2, and a storage tree
	 * grant under code 100.
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results without an intent are ignored for every request code.
        if (resultCode != RESULT_OK)
            return;
        if (data == null)
            return;

        // Request codes 1 and 2 are handled identically, and both are treated as a gallery image.
        if (requestCode == 2 || requestCode == 1) {
            artworkUri = data.getData();

            AlbumArtLoader.getInstance().dpToPixels(this,200f);

            if (artworkUri != null) {
                // The preview bypasses Picasso's memory cache in both directions, so picking a new
                // image at the same URI string shows the fresh picture and does not fill the
                // cache.
                ArtworkLoader.getInstance(this).getPicasso().
                        load(artworkUri.toString())
                        .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(artworkView, new Callback() {
                    @Override
                    public void onSuccess() {
                        // The source switches to gallery only once the preview has loaded. If the
                        // load fails, artworkUri already holds the new URI, but the old source
                        // stays in effect.
                        artworkPath = null;
                        artworkSource = ARTWORK_SOURCE_GALLERY;
                        artworkView.clearColorFilter();
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });

            }

        }
        // Result of a storage-tree picker, used to gain lasting write access to a removable card.
        if (requestCode == 100) {

            Uri treeUri = data.getData();
            // Keeps only the read and write grant bits, which are the flags
            // takePersistableUriPermission works with.
            int flags =
                    data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                // A SecurityException, for example when the grant is not persistable, is caught
                // below and nothing is stored.
                getContentResolver().takePersistableUriPermission(treeUri,
                        flags);
                String lastSegment = treeUri.getLastPathSegment();
                String segment = lastSegment != null ? lastSegment : "";
                String path="";
                Log.e("URI", segment);
                // Splits the tree id on ':'. A segment with no colon gives one piece, and the URI
                // is stored. A segment such as "X:Music" gives two pieces, so a toast asks for the
                // root and nothing is saved.
                String[] dirs = segment.split(":");
                if (dirs.length == 1) {
                    AppSettings settings = AppPreferences.getInstance(this);
                    // The URI is stored in app settings under "external_sd_uri", so it lasts
                    // beyond this screen along with the persisted permission.
                    settings.putString("external_sd_uri",treeUri.toString());
                } else {
                    Toast.makeText(EditInfoActivity.this,
                            "Please select root directory you haven't selected root directory", Toast.LENGTH_LONG).show();
                    path = dirs[1];
                }
                System.out.println(path);

            }
            catch (SecurityException e)
            {
                e.printStackTrace();
            }
        }


        }

	/**
	 * The toolbar home button and the back key both go through exitWithAd.
	 */
	@Override
	public void onBackPressed() {
		exitWithAd();
	}

    /**
     * Starts an online artwork lookup for the current song. It uses the thread-pool executor, so
     * it does not wait behind loads queued on the serial executor.
     */
    static void fetchOnlineArtwork(final EditInfoActivity editInfoActivity) {
        if (editInfoActivity.song==null)
            return;

        final EditInfoBitmapCallback bitmapCallback =
                new EditInfoBitmapCallback(editInfoActivity);
        FetchArtworkTask fetchTask = new FetchArtworkTask(editInfoActivity, bitmapCallback);
        fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, editInfoActivity.song);
    }


    /**
     * Marks the artwork for removal and shows the tinted placeholder. On save,
     * writeArtworkAndCommit deletes the embedded art, or for a whole album applyArtwork deletes
     * the album-art row and cached files.
     */
    static void clearArtwork(EditInfoActivity editInfoActivity) {

        editInfoActivity.artworkSource = ARTWORK_SOURCE_REMOVED;
        editInfoActivity.artworkView.setColorFilter(new PorterDuffColorFilter(editInfoActivity
                .getThemeColor(), PorterDuff.Mode.MULTIPLY));
        editInfoActivity.artworkView.setImageResource(R.drawable.default_artwork);
        editInfoActivity.artworkUri = null;
        editInfoActivity.artworkPath = null;
    }

    /**
     * Drops any pending pick or download and marks the artwork as prefilled, so a save leaves the
     * art alone. It then reloads the current artwork into the view.
     */
    static void resetArtworkSelection(EditInfoActivity editInfoActivity) {
        editInfoActivity.artworkSource =ARTWORK_SOURCE_PREFILLED;
        editInfoActivity.clearPendingArtwork();
        editInfoActivity.updateArtwork();
    }

    /**
     * Writes a value only if it is non-null and not "Unknown". setField replaces an existing field
     * and addField creates a missing one. Each listed exception is logged and swallowed, so one
     * rejected value does not stop the other fields.
     */
    static void setTagFieldIfKnown(EditInfoActivity editInfoActivity, Tag tag, FieldKey key, String value) {
        if (value != null && !value.equalsIgnoreCase("Unknown")) {
            try {
                if (tag.hasField(key)) {
                    tag.setField(key, value);
                } else {
                    tag.addField(key, value);
                }
            } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException |
                    NullPointerException | NoSuchElementException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like setTagFieldIfKnown but adds a flag. For example, with checked false the tag keeps
     * its old title even if the field holds new text.
     */
    static void setTagFieldIfChecked(EditInfoActivity editInfoActivity, Tag tag, FieldKey key, String value,
                                     boolean checked) {
        if (checked && value != null && !value.equalsIgnoreCase("Unknown")) {
            try {
                if (tag.hasField(key)) {
                    tag.setField(key, value);
                } else {
                    tag.addField(key, value);
                }
            } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException |
                    NullPointerException | NoSuchElementException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles clicks on the album art and the lyrics buttons
     *
     * @param v View
     */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onClick(View v) {
		// The artwork view, the lyrics search button and the paste button all share this handler.
		switch (v.getId()) {
            // Tapping the artwork offers the sources listed in R.array.albumartsource, with the
            // song title as the dialog title.
            case R.id.albumart: {

                if (song == null)
                    return;

                MaterialDialog.Builder builder = new MaterialDialog.Builder(EditInfoActivity.this)
                        .title(song.getTitle())
                        .items(R.array.albumartsource)
                        .itemsCallback(new AlbumArtSourceListener(this));
                DialogUtils.showDialogSafely(this, builder.build());
                break;
            }
            case R.id.btn_search_lyrics:
                if (song == null)
                    return;
                // For artist "A" and title "B", the query is "A B Lyrics".
                MediaUtils.searchOnWeb(this, song.getArtist() + " " + song.getTitle() + " Lyrics");

                break;
            // Only the first clip item is used, and only if it carries text. An empty or missing
            // clipboard is ignored.
            case R.id.btn_paste: {
                ClipboardManager clipboard =(ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                if(clipboard == null)
                    return;
                ClipData clipData = clipboard.getPrimaryClip();
                if(clipData == null || clipData.getItemCount()<=0)
                    return;
                ClipData.Item itemAt = clipData.getItemAt(0);
                if(itemAt.getText()!=null)
                    lyricsField.setText(itemAt.getText());
                break;
            }
            default:
                break;
		}
	}

	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_song_details);
		
		super.setupToolbar();
		super.tintStatusBar(getThemeColor());

        ActionBar actionBar = getSupportActionBar();
        // The title is blanked because list navigation shows the song names in its place.
        actionBar.setTitle("");
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        setActionBarColor(getAccentColor());

        // jaudiotagger is switched to its Android mode before any tag read. The first load is
        // queued later in this method.
        org.jaudiotagger.tag.TagOptionSingleton.getInstance().setAndroid(true);


        songIds = getIntent().getLongArrayExtra("id");

        songNames = getIntent().getStringArrayExtra("name");

        // The navigation list is installed only when names were passed. Picking an entry reloads
        // the screen for that index.
        if (songNames != null) {
            GenericArrayAdapter adapter = new GenericArrayAdapter<String>(getSupportActionBar().getThemedContext(),
                    R.layout.support_simple_spinner_dropdown_item,songNames);
            adapter .setDropDownResource(R.layout.support_simple_spinner_dropdown_item);
            actionBar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
                @SuppressLint("InlinedApi")
                @Override
                public boolean onNavigationItemSelected(int position, long id) {
                    // The index is set before the task is queued. Each task reads selectedIndex
                    // when it runs on the serial executor, so quick switching ends with the latest
                    // choice loaded last.
                    selectedIndex = position;
                    new LoadSongTask().executeOnExecutor(
                            AsyncTask.SERIAL_EXECUTOR);

                    return true;
                }
            });
        }

        // All views must be bound before the first load completes, because
        // LoadSongTask.onPostExecute writes into them.
        artworkView = findViewById(R.id.albumart);
        titleField = findViewById(R.id.edit_title_field);
        artistField = findViewById(R.id.edit_artist_field);
        albumField = findViewById(R.id.edit_album_field);
        albumArtistField = findViewById(R.id.edit_album_artist_field);
        genreField = findViewById(R.id.edit_genre_field);
        producerField = findViewById(R.id.edit_producer_field);
        yearField = findViewById(R.id.edit_year_field);
        trackField = findViewById(R.id.edit_track_field);
        trackTotalField = findViewById(R.id.edit_track_total_field);
        commentsField = findViewById(R.id.edit_comments_field);
        lyricsField = findViewById(R.id.edit_lyrics_field);
        applyWholeAlbum = findViewById(R.id.apply_whole_album);

        artworkView.setOnClickListener(this);

        AppCompatButton pasteButton = findViewById(R.id.btn_paste);
        AppCompatButton searchLyrics = findViewById(R.id.btn_search_lyrics);

        ViewCompat.setBackgroundTintList(pasteButton,
                ColorStateList.valueOf(getThemeColor()));
        ViewCompat.setBackgroundTintList(searchLyrics,
                ColorStateList.valueOf(getThemeColor()));

        pasteButton.setOnClickListener(this);
        searchLyrics.setOnClickListener(this);
        // Initial load for selectedIndex 0. It goes on the same serial executor as navigation
        // loads, so the two never overlap.
        new LoadSongTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

        // Pro users get no banner and no interstitial, so bannerAdView and interstitialAd stay
        // null for them.
        if(!AppPreferences.getInstance(this).isProVersion()) {
            bannerAdView = (BannerAdView) findViewById(R.id.ad);
            bannerAdView.loadAd(this,
                    "YOUR_BANNER_AD_UNIT_ID",
                    "YOUR_FALLBACK_BANNER_AD_UNIT_ID", ThemeColors.getInstance().dirty,
                    ThemeColors.getInstance().getAccentColor());

            // The interstitial is prepared only when the rate prompt is due. Any Throwable during
            // setup is logged, so ad failures cannot stop the screen.
            if (RatePrompt.shouldShowPrompt(this)) {
                try {
                    interstitialAd = new InterstitialAd(this);
                    // set the ad unit ID
                    interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

                    AdRequest adRequestInterstital = new AdRequest.Builder().build();

                    // Load Interstitial ad
                    interstitialAd.loadAd(adRequestInterstital);
                    interstitialAd.setAdListener(new EditInfoAdListener(this));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.edit_tags, menu);
		return true;
	}

	@Override
	public void onDestroy() {
        // The banner exists only for non-pro users, hence the null check here and in onPause and
        // onResume.
        if (bannerAdView != null) {
            bannerAdView.pauseAd();
        }
        super.onDestroy();
    }

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case android.R.id.home:
			exitWithAd();
			return true;
		case R.id.save:

			// Saving before a song has loaded, or after a lookup failed, shows an error toast and
			// writes nothing.
			if (song == null) {
				MediaUtils.showToast(this,
						getResources().getString(
								R.string.unable_to_edit_song_tags), Toast.LENGTH_SHORT);

            }else{
                // On Lollipop or later, an unwritable file with no stored tree URI starts a
                // write-access request instead of a save. The user must press save again once
                // access is granted.
                if(FileUtils.isLollipopOrLater()&&
                        !new File(song.getPath()).canWrite()&&
                        AppPreferences.getInstance(this).getExternalSdUri()==null){
                    FileUtils.requestWriteAccess(this,song.getPath());
                }
                else {

                    // Runs on the thread-pool executor, so it is not queued behind song loads.
                    new SaveTagsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
			return true;
		default:

			break;
		}

		return false;
	}

	@Override
	public void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pauseAd();
        }
        super.onPause();
    }

	@Override
	public void onResume() {
        if (bannerAdView != null) {
            bannerAdView.resumeAd(this,
                    "YOUR_BANNER_AD_UNIT_ID",
                    "YOUR_FALLBACK_BANNER_AD_UNIT_ID", ThemeColors.getInstance().dirty,
                    ThemeColors.getInstance().getAccentColor());
        }
        super.onResume();
    }

	/**
	 * Runs on a background thread and assigns the activity's tag fields directly. jaudiotagger's
	 * getFirst returns an empty string for an absent field, which setTextOrUnknown shows as
	 * "Unknown". A file with no tag throws here and is caught below, leaving the values cleared.
	 */
	public void readTags(AlbumEntry data) {
        // Clearing first means a failed read leaves no values from the previous song.
        title = artist = album = albumArtist = genre = producer = year = track = trackTotal = comment = lyrics = null;
        AudioFile audiofile;
        try {
            audiofile = AudioFileIO.read(new File(data.getPath()));
            Tag tag = audiofile.getTag();
            title = tag.getFirst(FieldKey.TITLE);
            artist = tag.getFirst(FieldKey.ARTIST);
            album = tag.getFirst(FieldKey.ALBUM);
            albumArtist = audiofile.getTag().getFirst(FieldKey.ALBUM_ARTIST);
            genre = tag.getFirst(FieldKey.GENRE);
            producer = tag.getFirst(FieldKey.PRODUCER);
            year = tag.getFirst(FieldKey.YEAR);
            track = tag.getFirst(FieldKey.TRACK);
            trackTotal = tag.getFirst(FieldKey.TRACK_TOTAL);
            comment = tag.getFirst(FieldKey.COMMENT);
            lyrics = tag.getFirst(FieldKey.LYRICS);

        } catch (IOException | ReadOnlyFileException | OutOfMemoryError
                | InvalidAudioFrameException | TagException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Starts a web search for the song title. If no app handles the intent, a toast is shown.
	 */
	public void searchWeb() {
        if (song == null)
            return;
        String title = song.getTitle();

        try {
            final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
            intent.putExtra(SearchManager.QUERY, title);

            startActivity(intent);

        } catch (final ActivityNotFoundException e) {
            MediaUtils.showToast(this, "No Browser found to google search on", Toast.LENGTH_LONG);
        }

	}

    /**
     * The task snapshots the field text on the UI thread in onPreExecute, writes tags in the
     * background, and reports the outcome on the UI thread. Its string fields shadow the
     * activity's loaded values, so only the edited text is written.
     */
    private class SaveTagsTask extends AsyncTask<String, Object, Object> {
        private ProgressDialog progressDialog;
        private Context context;
        private String title;
        private String artist;
        private String album;
        private String albumArtist;
        private String genre;
        private String producer;
        private String year;
        private String track;
        private String trackTotal;
        private String comment;
        private String lyrics;
        /**
         * This shadows the activity's checkbox field and holds a copy of its checked state taken
         * at save time.
         */
        private boolean applyWholeAlbum=false;
        public SaveTagsTask(Context c) {
            super();
            context=c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A modal spinner shown for the whole save and dismissed in onPostExecute.
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.saving_track_info);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            // Qualified with the outer instance because the task's own boolean has the same name
            // as the checkbox.
            applyWholeAlbum = EditInfoActivity.this.applyWholeAlbum.isChecked();

            if (saveTitle)
                title = titleField.getText().toString();
            else
                title=null;
            if (saveArtist)
                artist = artistField.getText().toString();
            else
                artist=null;
            if (saveAlbum)
                album = albumField.getText().toString();
            else
                album=null;
            if (saveAlbumArtist)
                albumArtist = albumArtistField.getText().toString();
            else
                albumArtist=null;
            if (saveGenre)
                genre = genreField.getText().toString();
            else
                genre=null;
            if (saveProducer)
                producer = producerField.getText().toString();
            else
                producer=null;
            // Track and track total are captured together under saveTrack. saveTrackTotal is
            // consulted only later, in writeTagsWithFlags.
            if (saveTrack) {
                track = trackField.getText().toString();
                trackTotal = trackTotalField.getText().toString();
            }else{
                track = null;
                trackTotal=null;
            }
            if (saveYear)
                year = yearField.getText().toString();
            else
                year=null;

            // Comment and lyrics have no flag and are always captured.
            comment = commentsField.getText().toString();
            lyrics = lyricsField.getText().toString();
        }

        @Override
        protected Object doInBackground(String... params) {
            boolean result=false;
            // The empty progress call only triggers onProgressUpdate, which sets the dialog
            // message on the UI thread.
            publishProgress(new String[0]);
            if(song ==null)
                return result;

            try {
                File musicFile =  new File(song.getPath());

                // Card path: the file is not directly writable, but a tree URI is stored. Tags are
                // edited on an internal temp copy, and the result is copied back through the
                // document API.
                if (FileUtils.isLollipopOrLater()&&
                        !new File(song.getPath()).canWrite()&&
                        AppPreferences.getInstance(context).getExternalSdUri()!=null ) {

                    // Takes the text after the last dot as the extension, for example "mp3" from
                    // "song.mp3". jaudiotagger picks its reader by extension, so the temp copy
                    // must keep it.
                    String[] nameParts=song.getPath().split("\\.");
                   String postfix=nameParts[nameParts.length-1];
                    System.out.println(postfix);
                    File tempFile = FileUtils.createTempMusicFile(EditInfoActivity.this,postfix);
                    if(tempFile!=null)
                        Log.e("edit",tempFile.getAbsolutePath());
                    else Log.e("edit","null");
                    // Three fallbacks try the original file directly: no temp file, no document
                    // for the file, or a failed copy. That direct write may itself fail and return
                    // false.
                    if(tempFile==null){
                        result=writeTagsToFile(musicFile);

                    }else{
                        DocumentFile sdCardDocument =
                                FileUtils.getSdCardDocumentFile(EditInfoActivity.this, musicFile);
                        if(sdCardDocument!=null)
                            Log.e("edit",sdCardDocument.getName()+"" +
                                    " "+sdCardDocument.getUri());
                        else
                            Log.e("edit","null");

                        if(sdCardDocument==null){
                            result=writeTagsToFile(musicFile);
                        }else {
                            boolean copyToInternalResult =
                                    FileUtils.copyDocumentToFile(EditInfoActivity.this, sdCardDocument, tempFile);
                            Log.e("edit",copyToInternalResult+"");

                            if(!copyToInternalResult){
                                result=writeTagsToFile(musicFile);
                            }else {
                                result=writeTagsToFile(tempFile);
                                boolean copyBackResult =
                                        FileUtils.copyFileToDocument(EditInfoActivity.this, tempFile, sdCardDocument);
                                // The task result needs both the tag write on the temp file and the
                                // copy back to the card.
                                Log.e("edit",copyBackResult+"");
                                result = result && copyBackResult;
                            }
                        }

                    }


                } else {
                    // Direct case: the file is writable, or no tree URI is stored. Only flagged
                    // fields are written.
                    result =writeTagsWithFlags(musicFile);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * This edits only an existing tag and returns false if the file has none or the commit
         * fails. It honours the per-field save flags, unlike writeTagsToFile.
         */
        private boolean writeTagsWithFlags(File musicFile) {
            AudioFile audiofile;

            try {
                audiofile = AudioFileIO.read(musicFile);
            } catch (CannotReadException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } catch (TagException e) {
                e.printStackTrace();
                return false;
            } catch (ReadOnlyFileException e) {
                e.printStackTrace();
                return false;
            } catch (InvalidAudioFrameException e) {
                e.printStackTrace();
                return false;
            }
            // A file without a tag is not given one here, which differs from writeTagsToFile.
            if (audiofile == null)
                return false;
            Tag tag = audiofile.getTag();
            if (tag == null)
                return false;

            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.TITLE, title, saveTitle);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.ALBUM, album, saveAlbum);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.ARTIST, artist, saveArtist);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.ALBUM_ARTIST, albumArtist, saveAlbumArtist);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.GENRE, genre, saveGenre);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.PRODUCER, producer, saveProducer);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.YEAR, year, saveYear);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.TRACK, track, saveTrack);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.TRACK_TOTAL, trackTotal, saveTrackTotal);
            // Comment and lyrics are always passed as checked, so only null or "Unknown" keeps
            // them from being written.
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.COMMENT, comment, true);
            setTagFieldIfChecked(EditInfoActivity.this,
                    tag, FieldKey.LYRICS, lyrics, true);

            return writeArtworkAndCommit(tag,audiofile);
        }

        /**
         * Creates a default tag when the file has none. All known fields are written regardless of
         * the save flags. Any read or commit failure returns false.
         */
        private boolean writeTagsToFile(File musicFile) throws CannotWriteException {
            AudioFile audiofile;
            Tag tag;
            try {
                audiofile = AudioFileIO.read(musicFile);
                // If the file has no tag, a default tag for its format is created and attached, so
                // the fields below always have somewhere to go.
                tag = audiofile.getTagOrCreateAndSetDefault();
            } catch (Throwable t) {
                return false;
            }
            if (tag == null)
                return false;

            setAllTagFields(tag);
            return writeArtworkAndCommit(tag,audiofile);
        }

        /**
         * Applies the artwork side effects, updates the embedded picture and commits the file.
         * Returns false on any exception, including a failed commit. Example: source REMOVED with
         * no whole-album flag deletes the embedded art and then commits.
         */
        private boolean writeArtworkAndCommit(Tag tag,AudioFile audiofile) {

            try {
                // Runs first, so MediaStore and cache changes happen even if the commit later
                // fails.
                applyArtwork(artworkUri, applyWholeAlbum);
                // In whole-album mode the embedded art is left untouched. Only the album-art store
                // is changed, inside applyArtwork.
                if(!applyWholeAlbum){
                    File imageFile = getArtworkFile();
                    // For REMOVED, getArtworkFile returns null, so this delete is the only artwork
                    // change.
                    if (artworkSource == ARTWORK_SOURCE_REMOVED) {
                        tag.deleteArtworkField();
                    }

                    if (imageFile != null) {
                        try {
                            System.out.println(imageFile.getAbsolutePath());
                            Artwork artwork = ArtworkFactory
                                    .createArtworkFromFile(imageFile);
                            // The old art is deleted before the new picture is added, so the file
                            // ends up holding one picture.
                            tag.deleteArtworkField();
                            tag.addField(artwork);

                        } catch (KeyNotFoundException |
                                FieldDataInvalidException | NumberFormatException |
                                NullPointerException |
                                UnsupportedOperationException | NoSuchElementException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The commit runs even when the inner artwork step failed and was only logged.
                audiofile.commit();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        /**
         * Writes every captured field without checking the flags. Fields whose flag was off were
         * captured as null and are skipped, as are fields reading "Unknown".
         */
        private void setAllTagFields(Tag tag){
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.TITLE, title);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.ARTIST, artist);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.TITLE, title);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.ALBUM, album);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.ARTIST, artist);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.ALBUM_ARTIST, albumArtist);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.GENRE, genre);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.PRODUCER, producer);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.YEAR, year);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.TRACK, track);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.TRACK_TOTAL, trackTotal);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.COMMENT, comment);
            setTagFieldIfKnown(EditInfoActivity.this, tag, FieldKey.LYRICS, lyrics);
        }
        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);

            // Example: for a song titled "Song" this produces the saving_song_info_for text, a
            // space and "Song". A null song produces " Unknown" after the space.
            String message = context.getResources()
                    .getString(R.string.saving_song_info_for) + " "
                    + ((song !=null) ? song.getTitle() : " Unknown");

            progressDialog.setMessage(message);

        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Object obj) {
            // doInBackground returns a boxed boolean, so the cast is valid, and the null check
            // below covers an unexpected null.
            Boolean result=(Boolean) obj;
        	super.onPostExecute(result);

            progressDialog.dismiss();

            if (result!=null&&result) {

                MediaUtils.showToastRes(EditInfoActivity.this, R.string.changes_saved, Toast.LENGTH_SHORT);

                // After a save, the old artwork URL is evicted from cache, the media scanner is
                // asked to rescan the file, and a "refresh_fragments" broadcast is sent.
                if(EditInfoActivity.this.song !=null) {
                    ArtworkLoader.getInstance(EditInfoActivity.this).invalidateCache(
                            MediaUtils.getArtworkUrl(
                                    AppPreferences.getInstance(EditInfoActivity.this).shouldPreferEmbedded(), song));
                    Intent intent = new Intent(
                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri data = Uri.fromFile(new File(EditInfoActivity.this.song.getPath()));
                    intent.setData(data);
                    sendBroadcast(intent);
                    sendBroadcast(new Intent("refresh_fragments"));

                }
			} else {


                // The explanatory dialog appears only on KitKat, meaning KitKat or later but not
                // Lollipop. Every other version gets a short toast.
                if (FileUtils.isKitKatOrLater()&&
                        !FileUtils.isLollipopOrLater()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
                    builder.setMessage("It looks like u are using kitkat " +
                            "and this song is stored in external sdcard ,then please copy" +
                            " song to internal storage and try again as google has disabled " +
                            "writing to " +
                            "sdcard for apps on kitkat")
                            .setTitle("Unable to Save Song")

                            .setIcon(EditInfoActivity.this.getApplicationInfo().icon)
                            .setCancelable(false)
                            .setNegativeButton("OK", new EditInfoDismissListener(EditInfoActivity.this));
                    builder.create().show();
				} else {
					MediaUtils.showToastRes(context, R.string.unable_to_edit_song_tags, Toast.LENGTH_SHORT);
				}
			}

		}

	}
    /**
     * Called from writeArtworkAndCommit on the save thread. It evicts stale cache entries for the
     * pending source, and in whole-album mode it rewrites or removes the MediaStore album art.
     * NONE and PREFILLED do nothing.
     */
    public void applyArtwork(Uri artworkUri,boolean applyWholeAlbum) {

        switch (artworkSource){
            case ARTWORK_SOURCE_REMOVED:{
                if(song !=null) {
                    ArtworkLoader.getInstance(this).invalidateCache(MediaUtils.getArtworkUrl(
                            AppPreferences.getInstance(this).shouldPreferEmbedded(),song
                    ));
                }
                // Both the preferred artwork URL and the album image URL built from album id,
                // album, album artist and artist are evicted.
                ArtworkLoader.getInstance(this).invalidateCache(MediaUtils.getImageUrlForSong(
                        song.getAlbumId(), song.getAlbum(), song.getAlbumArtist(), song.getArtist()));
                if(applyWholeAlbum) {

                    ContentResolver contentResolver = getContentResolver();

                    // Removes the album-art row for the album. The count is only printed below.
                    int deleted = contentResolver.delete(
                            ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                                    song.getAlbumId()),
                            null, null);
                    clearPendingArtwork();
                    try {
                        // The album's loader cache file and its albumthumbs file are deleted.
                        // Errors are logged, so the refresh broadcast still goes out.
                        AlbumArtLoader.getInstance().getCacheFile(EditInfoActivity.this
                                , 2,song.getAlbumId()).delete();
                        new File(Environment.getExternalStorageDirectory()
                                .toString() + "/" + "albumthumbs" + "/"
                                + String.valueOf(song.getAlbumId())).delete();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Sent only after the whole-album removal branch.
                    sendBroadcast(new Intent("player.refresh"));
                    System.out.println("deleted "+deleted);
                }

                break;
            }
            case ARTWORK_SOURCE_GALLERY:{

                if(artworkUri!=null) {

                    if (song != null) {
                        ArtworkLoader.getInstance(this).invalidateCache(
                                MediaUtils.getArtworkUrl(
                                        AppPreferences.getInstance(this).shouldPreferEmbedded()
                                        , song));
                        ArtworkLoader.getInstance(this).invalidateCache(MediaUtils.getImageUrlForSong(
                                song.getAlbumId(), song.getAlbum(), song.getAlbumArtist(), song.getArtist()));
                    }

                    if(applyWholeAlbum) {


                        String path = null;
                        // MediaStore.Audio.Media.DATA is the "_data" column, used here to get a
                        // file path for the picked image. If the provider lacks it, path stays
                        // null and no album art is saved.
                        String[] filePathColumn = {MediaStore.Audio.Media.DATA};

                        Cursor cursor = getContentResolver().query(artworkUri,
                                filePathColumn, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            path = cursor.getString(columnIndex);
                        }
                        if (cursor != null)
                            cursor.close();

                        Bitmap bitmap = null;
                        try {
                            // The target edge is 200 dp in pixels. For example, a density factor
                            // of 2 gives a 400-pixel edge.
                            final int size = (int) AlbumArtLoader.getInstance().dpToPixels(this,200f);

                            bitmap = ArtworkLoader.getInstance(EditInfoActivity.this)
                                    .loadBitmap(artworkUri.toString(), size);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (song != null
                                && path != null
                                && bitmap != null
                                && applyWholeAlbum) {

                            // saveAlbumArt also needs the path to exist on disk. Otherwise it
                            // returns without touching MediaStore.
                            saveAlbumArt(path, bitmap);

                        }

                    }


                }
                break;

            }
            case ARTWORK_SOURCE_INTERNET:{
                // Copied into a local first, so the whole branch works on one value.
                final String artworkPath = this.artworkPath;
                if(artworkPath!=null) {

                    Log.e("path", artworkPath + " is path");
                    if (song != null) {
                        ArtworkLoader.getInstance(this).invalidateCache(
                                MediaUtils.getArtworkUrl(
                                        AppPreferences.getInstance(this).shouldPreferEmbedded(), song
                                ));
                    }
                    ArtworkLoader.getInstance(this).invalidateCache(MediaUtils.getImageUrlForSong(
                            song.getAlbumId(), song.getAlbum(), song.getAlbumArtist(), song.getArtist()));

                    if (applyWholeAlbum) {

                        Bitmap bitmap = null;
                        try {
                            final int size = (int) AlbumArtLoader.getInstance().dpToPixels(this,200f);

                            bitmap = ArtworkLoader.getInstance(EditInfoActivity.this)
                                    .getPicasso().load("file:///" + artworkPath)
                                    .resize(size,size).get();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (song != null
                                && bitmap != null
                                && applyWholeAlbum) {

                            saveAlbumArt(artworkPath, bitmap);

                        }

                    }


                }
                break;
            }
            case ARTWORK_SOURCE_NONE:
                break;
            // PREFILLED falls through to default and leaves the artwork as it is.
            case ARTWORK_SOURCE_PREFILLED:

            default:
                break;
        }

    }

    /**
     * Resolves the pending artwork to a file. INTERNET uses artworkPath directly, GALLERY looks up
     * the _data path of artworkUri, and every other source, including REMOVED, returns null.
     */
    public File getArtworkFile(){
        String path=null;
        // The fields are read once into locals, so every check in the switch below sees the same
        // values.
        final String artworkPath = this.artworkPath;
        final Uri artworkUri = this.artworkUri;

        switch (artworkSource){
            case ARTWORK_SOURCE_INTERNET:
                path=artworkPath;
                break;
            case ARTWORK_SOURCE_GALLERY:
                String[] filePathColumn = {MediaStore.Audio.Media.DATA};
                
                if(artworkUri==null)
                    return null;

                Cursor cursor = getContentResolver().query(artworkUri,
                        filePathColumn, null, null, null);
                // An empty or null cursor leaves path null, and the method returns null.
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    path = cursor.getString(columnIndex);
                }
                if (cursor != null)
                    cursor.close();
                break;
            case ARTWORK_SOURCE_NONE:
            case ARTWORK_SOURCE_PREFILLED:
            default:
                break;
        }
        if(path!=null){
            return new File(path);
        }
        return null;

    }
    /**
     * Cancels a pending choice. It evicts and forgets the picked URI, evicts and deletes the
     * downloaded file, then evicts the current song's artwork URL. After a fetch, artworkPath is
     * the loader's cache file for the album, so that cached download is removed from disk.
     */
    private void clearPendingArtwork() {
        if(artworkUri !=null)
        {
            ArtworkLoader.getInstance(this).invalidateCache(artworkUri.toString());
            artworkUri =null;
        }if(artworkPath!=null){
            ArtworkLoader.getInstance(this).invalidateCache("file:///"+artworkPath);
            new File(artworkPath).delete();
            artworkPath=null;
        }
        ArtworkLoader.getInstance(this).invalidateCache(
                MediaUtils.getArtworkUrl(AppPreferences.getInstance(this).shouldPreferEmbedded()
                        , song));
    }

    /**
     * Fetches an album image off the UI thread and shows a modal progress dialog while it runs.
     * The activity is held weakly for the dialog and the fetch. Results reach the activity through
     * the callback's activity field.
     */
    private static class FetchArtworkTask extends AsyncTask<AlbumEntry, Object, Object> {
        private MaterialDialog progressDialog;
        private ResultCallback<Bitmap> callback;
        private WeakReference<Activity> activityRef;

        FetchArtworkTask(Activity activity, ResultCallback<Bitmap> callback) {
            this.callback = callback;
            activityRef = new WeakReference<>(activity);
        }


        @Override
        protected Bitmap doInBackground(AlbumEntry... params) {
            Bitmap bitmap = null;

            // If the activity is gone, the task returns null, and onPostExecute shows the no-image
            // message.
            if(activityRef.get()==null)
                return bitmap;

            // The lookup key is built from album id, album, album artist and artist of the song
            // passed in.
            bitmap = AlbumArtLoader.getInstance().fetchImageCached(activityRef.get(),
                    MediaUtils.getImageUrlForSong(params[0].getAlbumId(), params[0].getAlbum(), params[0].getAlbumArtist(),
                            params[0].getArtist())
                    , true);

            return bitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (activityRef.get()!=null) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(
                        activityRef.get());
                builder.title(R.string.please_wait)
                        .content(R.string.fetching_image)
                        .progress(true, 100)
                        .cancelable(false)
                        .canceledOnTouchOutside(false);
                progressDialog = builder.build();

                DialogUtils.showDialogSafely(activityRef.get(), progressDialog);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            Bitmap bitmap = (Bitmap) result;
            super.onPostExecute(bitmap);
            if (callback != null) {
                // The cast assumes an EditInfoBitmapCallback, which is what fetchOnlineArtwork
                // passes. Any other ResultCallback would fail here.
                EditInfoBitmapCallback bitmapCallback = (EditInfoBitmapCallback) callback;
                if (bitmap != null) {
                    bitmapCallback.activity.artworkView.setImageBitmap(bitmap);
                    bitmapCallback.activity.artworkView.clearColorFilter();
                    AlbumArtLoader albumArtLoader = AlbumArtLoader.getInstance();

                    // The path points to the loader's cache file for the album rather than to the
                    // bitmap in memory, so saving later reads the image back from that file.
                    bitmapCallback.activity.artworkPath = albumArtLoader.
                            getCacheFile(bitmapCallback.activity, 2,
                                    bitmapCallback.activity.song.getAlbumId()).getAbsolutePath();
                    bitmapCallback.activity.artworkUri = null;
                    // The source switches only on success, so a failed fetch keeps the earlier
                    // choice.
                    bitmapCallback.activity.artworkSource = ARTWORK_SOURCE_INTERNET;
                } else {
                    MediaUtils.showMessage(bitmapCallback.activity,
                            R.string.no_image_found);
                }
                
            }

            // The dialog exists only if the activity was alive in onPreExecute, hence the null
            // check.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Declares no methods. FetchArtworkTask stores it only as a type and casts it to the concrete
     * callback.
     */
    public interface ResultCallback<T> {

    }

}
