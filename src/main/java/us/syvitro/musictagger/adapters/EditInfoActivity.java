/*
 * Lets the user view and edit the tags of one song, picked by the "id" intent extra, and
 * optionally replace its album art. On create, a background load task looks up the song, reads its
 * tag values into fields, and then fills the edit boxes on the UI thread, showing "Unknown" for
 * empty values. Saving reads the edit boxes on the UI thread and writes the tags in the
 * background. It writes either straight into the file or, when StorageUtils.hasLollipop() holds,
 * into a temporary copy that is copied back through the document API. The picked art URI and the
 * saveSucceeded flag are state shared by the picker result, the save task and its result handler,
 * which on success shows a toast and asks the media scanner to rescan the file.
 */
package us.syvitro.musictagger.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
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

import us.syvitro.UpgradeDialog;
import us.syvitro.models.Song;
import us.syvitro.musictagger.R;
import us.syvitro.musictagger.activities.BaseMusicActivity;
import us.syvitro.musictagger.helpers.ThemeHelper;
import us.syvitro.musictagger.helpers.ToolbarHelper;
import us.syvitro.musictagger.images.ImageLoader;
import us.syvitro.utils.ArtworkUtils;
import us.syvitro.utils.DisplayUtils;
import us.syvitro.utils.PreferenceHelper;
import us.syvitro.utils.SongLoader;
import us.syvitro.utils.StorageUtils;
import us.syvitro.utils.ThemeColors;
import us.syvitro.utils.ToastUtils;

public class EditInfoActivity extends BaseMusicActivity implements View.OnClickListener {

    private static final String TAG = EditInfoActivity.class.getName();
    /**
     * Filled from the song's artwork when loading ends, and from a picked image after a pick
     * returns. It is also the click target that opens the artwork source menu.
     */
    ImageView albumArt;
    private TextView titleText, artistText, albumText, albumArtistText, genreText, yearText, trackText;
    private EditText titleField, artistField, albumField, albumArtistField, genreField, producerField, yearField, trackField;
    /**
     * Each flag gates one field in two places: onPreExecute captures the field only when its flag
     * is set, and writeTagsToFile writes it only when its flag is set. Comment and lyrics have no
     * flag. In onPreExecute, trackTotal follows saveTrack rather than saveTrackTotal.
     */
    private boolean saveTitle = true, saveArtist = true, saveAlbum = true, saveAlbumArtist = true, saveGenre = true, saveProducer = true, saveYear = true, saveTrack = true, saveTrackTotal = true;
    private TextView producerText, trackOfText;
    private EditText trackTotalField;
    private EditText commentField;
    private EditText lyricsField;
    /**
     * Held in a field rather than a local, because Picasso keeps only a weak reference to a
     * Target, and a local one could be collected before the bitmap arrives.
     */
    private Target picassoTarget;
    private int type = 0;
    /**
     * Boxed Long; the default of 0 is passed as the fallback when the intent has no "id" extra.
     */
    private Long songId = 0l;
    /**
     * Tag values as read from the file by loadTagsFromSong on the load task's background thread.
     * They stay null when reading fails, and setFieldText later shows null as "Unknown".
     */
    private String titleValue, artistValue, albumValue, albumArtistValue, genreValue, yearValue, trackValue, producerValue, commentValue, lyricsValue, trackTotalValue;
    /**
     * Set on the load task's background thread and read by the UI callbacks and the save task. It
     * stays null when no song matches the id, which blocks editing, saving and art changes.
     */
    private Song song;
    /**
     * Written by the save task in the background and read in onPostExecute to choose between the
     * success toast and the failure messages.
     */
    private boolean saveSucceeded = false;
    private Bitmap albumArtBitmap;
    /**
     * The most recent image picked for the artwork (request codes 1 or 2). It stays null until a
     * pick returns, and saveAlbumArt does nothing with a null URI.
     */
    private Uri artUri;

    /**
     * Null or empty values show as "Unknown". Both save paths skip a field whose text equals
     * "Unknown" in any case, so an empty tag is not written back as that literal word. An empty
     * string typed by the user is not "Unknown" and is still written.
     */
    public static void setFieldText(String value, EditText field) {
        if (value != null && !value.equalsIgnoreCase("") && !value.equalsIgnoreCase(null)) {
            field.setText(value);
        } else {
            field.setText("Unknown");
        }
    }

    /**
     * Stores a picked image as the album's MediaStore artwork; it does not embed the image in the
     * audio file. It runs inside the save task's background thread, because Picasso's get() loads
     * synchronously. It writes only when the song, the image's filesystem path and the decoded
     * bitmap are all non-null and the image file exists.
     */
    public final void saveAlbumArt(Uri uri) {

        String realPath = null;

        // Asks the content provider for the image's filesystem path. A URI without this column, or
        // an empty cursor, leaves realPath null, and nothing is stored.
        String[] proj = {MediaStore.Images.Media.DATA};
        if (uri != null) {
            Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(proj[0]);
                realPath = cursor.getString(columnIndex);
            }
            if (cursor != null)
                cursor.close();

            // Drops any cached artwork for this song under the artwork option currently chosen in
            // preferences, so the next load shows the new image and not the cached one.
            if (song != null) {
                ImageLoader.getInstance(this).invalidate(ArtworkUtils.getArtworkUrl(PreferenceHelper.getInstance(EditInfoActivity.this).getArtworkOption(), song));
            }

            albumArtBitmap = null;


            if (uri != null) {
                DisplayUtils.getInstance();
                // The image is decoded as a square of 200dp in pixels, the same size used for the
                // preview in onActivityResult.
                int px = (int) DisplayUtils.dpToPx(EditInfoActivity.this, 200.0F);
                try {
                    // A failed decode leaves albumArtBitmap null, which skips the store step
                    // below.
                    albumArtBitmap = ImageLoader.getInstance(this).getPicasso().load(uri.toString()).resize(px, px).get();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            if (song != null && realPath != null && albumArtBitmap != null) {
                File imageFile = new File(realPath);
                Bitmap bitmap;
                if (imageFile.exists()) {

                    bitmap = albumArtBitmap;

                    try {
                        ContentResolver contentResolver = getContentResolver();
                        Uri albumArtContentUri = Uri.parse("content://media/external/audio/albumart");


                        // The JPEG goes to an "albumthumbs" folder on external storage, named by
                        // the album id alone. All songs of one album therefore share, and
                        // overwrite, the same file.
                        String albumArtUri = Environment.getExternalStorageDirectory().toString() + "/albumthumbs/" + String.valueOf(song.getAlbumId());
                        if (bitmap != null) {
                            FileOutputStream fileOutputStream;
                            String desiredPath = Environment.getExternalStorageDirectory().toString() + "/albumthumbs";
                            File dirs = new File(desiredPath);
                            if (dirs.exists() || dirs.mkdirs()) {
                                fileOutputStream = new FileOutputStream(albumArtUri);
                                // JPEG at quality 75. The stream is flushed and closed before the
                                // MediaStore row is inserted, so the row never points at a partly
                                // written file.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);


                                fileOutputStream.flush();
                                fileOutputStream.close();
                                // The old artwork row for this album id is deleted before the new
                                // row is inserted, so the album ends up with one row, pointing at
                                // the new file.
                                contentResolver.delete(ContentUris.withAppendedId(albumArtContentUri, song.getAlbumId()), null, null);
                                ContentValues values = new ContentValues();
                                values.put("album_id", Long.valueOf(song.getAlbumId()));
                                values.put("_data", albumArtUri);
                                contentResolver.insert(albumArtContentUri, values);

                            } else {
                                System.out.println("error");
                            }
                        }
                    } catch (NullPointerException e) {
                        System.out.println("error1");
                        e.printStackTrace();
                    } catch (FileNotFoundException e) {
                        System.out.println("error2");
                        e.printStackTrace();
                    } catch (IOException e) {
                        System.out.println("error3");
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Reads the first value of each tag field into the value fields. Any failure is only logged. A
     * file with no tag makes getFirst throw on null, and the generic clause catches that. In both
     * cases, values not yet read stay null.
     */
    public final void loadTagsFromSong(Song song) {

        try {
            AudioFile af = AudioFileIO.read(new File(song.getPath()));
            Tag tag = af.getTag();

            titleValue = tag.getFirst(FieldKey.TITLE);
            artistValue = tag.getFirst(FieldKey.ARTIST);
            albumValue = tag.getFirst(FieldKey.ALBUM);
            albumArtistValue = af.getTag().getFirst(FieldKey.ALBUM_ARTIST);
            genreValue = tag.getFirst(FieldKey.GENRE);
            producerValue = tag.getFirst(FieldKey.PRODUCER);
            yearValue = tag.getFirst(FieldKey.YEAR);
            trackValue = tag.getFirst(FieldKey.TRACK);
            trackTotalValue = tag.getFirst(FieldKey.TRACK_TOTAL);
            commentValue = tag.getFirst(FieldKey.COMMENT);
            lyricsValue = tag.getFirst(FieldKey.LYRICS);
        } catch (CannotReadException | IOException | ReadOnlyFileException | InvalidAudioFrameException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Starts a system web search for the song's title so the user can look for artwork elsewhere;
     * nothing happens while no song is loaded.
     */
    public final void searchOnWeb() {
        if (song != null) {
            String searchString = song.getTitle();
            Intent searchIntent = new Intent(Intent.ACTION_WEB_SEARCH);
            searchIntent.putExtra(SearchManager.QUERY, searchString);
            startActivity(searchIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == 1) {
                artUri = data.getData();

                DisplayUtils.getInstance();
                int px = (int) DisplayUtils.dpToPx(this, 200.0F);
                if (artUri != null) {
                    // Only the on-screen preview changes here; saveAlbumArt reads artUri during
                    // the next save.
                    ImageLoader.getInstance(this).getPicasso().load(artUri.toString()).resize(px, px).into(albumArt);
                }

            } else if (requestCode == 2) {
                artUri = data.getData();
                DisplayUtils.getInstance();
                int px = (int) DisplayUtils.dpToPx(this, 200.0F);
                if (artUri != null) {
                    ImageLoader.getInstance(this).getPicasso().load(artUri.toString()).resize(px, px).into(albumArt);
                }

            }
            if (requestCode == 100 && data != null) {
                Uri treeUri = data.getData();
                int takeFlags = data.getFlags();
                // Only the read and write grant bits are kept from the result flags, because
                // takePersistableUriPermission accepts only those.
                int flags = takeFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                try {
                    getContentResolver().takePersistableUriPermission(treeUri, flags);


                    // The last segment of a tree URI is a volume id, optionally followed by a
                    // colon and a folder. For "X:", split drops the trailing empty string and
                    // gives one element, which counts as the volume root. For "X:Music", it gives
                    // two elements, and the user is told to pick the root instead.
                    String lastPath = treeUri.getLastPathSegment();
                    if (lastPath == null)
                        lastPath = "";

                    Log.e("URI", lastPath);

                    String array[] = lastPath.split(":");
                    String mpath = "";

                    if (array.length == 1) {

                        mpath = "";
                        // Only a root selection is stored, so later document lookups can reach any
                        // file on that volume.
                        PreferenceHelper.getInstance(this).setExternalSdUri(treeUri);
                    } else {
                        Toast.makeText(EditInfoActivity.this, "Please select root directory you haven't selected root directory", Toast.LENGTH_LONG).show();
                        mpath = array[1];
                    }

                    System.out.println(mpath);

                } catch (SecurityException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void onClick(View v) {

        // The returned value is discarded, so the branch below does not depend on it.
        PreferenceHelper.getInstance(this).getValue("proversion", false);
        // The upgrade prompt is switched off; the artwork options are always offered.
        if (false) {
            UpgradeDialog.show(this);
        } else {
            if (song != null) {
                new MaterialDialog.Builder(this)
                        .title(song.getTitle())
                        .items(R.array.albumartsource)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public final void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                                switch (which) {
                                    case 0:
                                        Intent intent = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

                                        startActivityForResult(intent, 2);


                                        break;
                                    case 1:
                                        searchOnWeb();
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }).show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The jaudiotagger Android option is set before the load task starts, because that task is
        // the first to read a file with AudioFileIO.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit_song_details);

        setupToolbar();


        ToolbarHelper.applyColor(getSupportActionBar(), findViewById(R.id.background), ThemeColors.getInstance().getPrimaryColor());
        if (ThemeHelper.isDarkStatusBar()) {
            applyStatusBarColor(ThemeColors.getInstance().getPrimaryDarkColor());
        } else {
            applyStatusBarColor(ThemeColors.getInstance().getPrimaryColor());
        }

        TagOptionSingleton.getInstance().setAndroid(true);
        // Both extras fall back to the current field values when absent, so a missing id stays 0.
        type = getIntent().getIntExtra("type", type);
        songId = getIntent().getLongExtra("id", songId);

        albumArt = (ImageView) findViewById(R.id.albumart);

        titleText = (TextView) findViewById(R.id.edit_title_text);
        artistText = (TextView) findViewById(R.id.edit_artist_text);
        albumText = (TextView) findViewById(R.id.edit_album_text);
        albumArtistText = (TextView) findViewById(R.id.edit_album_artist_text);
        genreText = (TextView) findViewById(R.id.edit_genre_text);
        producerText = (TextView) findViewById(R.id.edit_producer_text);
        yearText = (TextView) findViewById(R.id.edit_year_text);
        trackText = (TextView) findViewById(R.id.edit_track_text);
        trackOfText = (TextView) findViewById(R.id.text_of);
        titleField = (EditText) findViewById(R.id.edit_title_field);

        artistField = (EditText) findViewById(R.id.edit_artist_field);
        albumField = (EditText) findViewById(R.id.edit_album_field);
        albumArtistField = (EditText) findViewById(R.id.edit_album_artist_field);
        genreField = (EditText) findViewById(R.id.edit_genre_field);
        producerField = (EditText) findViewById(R.id.edit_producer_field);
        yearField = (EditText) findViewById(R.id.edit_year_field);
        trackField = (EditText) findViewById(R.id.edit_track_field);
        trackTotalField = (EditText) findViewById(R.id.edit_track_total_field);
        commentField = (EditText) findViewById(R.id.edit_comments_field);
        lyricsField = (EditText) findViewById(R.id.edit_lyrics_field);




        // The load task starts only after every view is found, because its onPostExecute writes
        // into these views.
        albumArt.setOnClickListener(this);
        LoadSongTask loadSongTask = new LoadSongTask();
        // On Honeycomb and later, the task goes to the thread pool so it is not queued behind
        // other tasks on the serial default executor.
        if (StorageUtils.hasHoneycomb()) {
            loadSongTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            loadSongTask.execute(new String[0]);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_tags, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            super.onBackPressed();
        } else if (itemId == R.id.save) {
            if (!PreferenceHelper.getInstance(EditInfoActivity.this).isProVersion()) {
                UpgradeDialog.show(this);
            } else {
                if (song == null) {
                    ToastUtils.show(EditInfoActivity.this, R.string.unable_to_edit_song_tags, Toast.LENGTH_SHORT);
                } else if (StorageUtils.hasLollipop() && PreferenceHelper.getInstance(EditInfoActivity.this).getValue("external_sd_uri", (String) null) == null) {
                    StorageUtils.requestSdCardPermission(EditInfoActivity.this, song.getPath());

                } else {
                    // The activity is passed as both Context and Activity; the progress dialog is
                    // built on the Activity and the failure toast uses the Context.
                    final SaveTagsTask saveTagsTask = new SaveTagsTask(this, this);
                    if (StorageUtils.hasHoneycomb()) {
                        saveTagsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    } else {
                        saveTagsTask.execute(new String[0]);
                    }
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Runs one save. onPreExecute copies the edit boxes into the task's fields on the UI thread,
     * doInBackground writes the tags, and onPostExecute reports the result. The task's fields are
     * read in the background only after onPreExecute has filled them.
     */
    final class SaveTagsTask extends AsyncTask {
        private ProgressDialog progressDialog;
        /**
         * Set to zero and not changed anywhere in the task as shown.
         */
        private int attempts = 0;
        private String title, artist,
                album, genre, albumArtist, year, producer, track, trackTotal, comment, lyrics;
        private Context context;
        private Activity activity;

        public SaveTagsTask(Context context, Activity activity) {
            super();
            this.context = context;
            this.activity = activity;
        }

        /**
         * Always returns null; the outcome is carried in saveSucceeded. Any exception is logged
         * and leaves saveSucceeded false.
         */
        private String saveEditedTags() {

            // Triggers onProgressUpdate on the UI thread, which puts the song title into the
            // progress dialog.
            publishProgress(new String[0]);
            // An earlier save's success never stands for this one.
            saveSucceeded = false;

            // With no song, saveSucceeded stays false and the failure messages follow.
            if (song != null) {
                try {
                    File songFile = new File(song.getPath());
                    if (StorageUtils.hasLollipop()) {

                        // Tags are written to a temporary copy, which is then copied back through the document API.
                        String paths[] = song.getPath().split("\\.");
                        // The extension is the text after the last dot, which gives the temp file
                        // the same type as the song so the tag library picks the same format. For
                        // "/m/a.b.mp3", the split gives "/m/a", "b" and "mp3", so the extension is
                        // "mp3". A path with no dot yields the whole path.
                        String extension = paths[paths.length - 1];
                        System.out.println(extension);
                        File tempFile = StorageUtils.createTempFile((Context) EditInfoActivity.this, extension);

                        if (tempFile != null) {
                            Log.e("edit", tempFile.getAbsolutePath());
                        } else {

                            Log.e("edit", "null");

                        }

                        // Without a temp file, the tags are written straight into the song file,
                        // the same fallback used when the document or the copy is missing.
                        if (tempFile == null) {
                            saveSucceeded = writeTagsCreatingTag(songFile);
                        } else {


                            // Looks up a document for the song file. With no document, a direct
                            // write is tried instead.
                            DocumentFile sdCardDocument = StorageUtils.getDocumentFile(EditInfoActivity.this, songFile);
                            if (sdCardDocument != null) {
                                Log.e("edit", sdCardDocument.getName() + " " + sdCardDocument.getUri());

                            } else {

                                Log.e("edit", "null");
                            }

                            if (sdCardDocument == null) {
                                saveSucceeded = writeTagsCreatingTag(songFile);
                            } else {


                                boolean copied;
                                copied = StorageUtils.copyDocumentToFile(EditInfoActivity.this, sdCardDocument, tempFile);
                                Log.e("edit", String.valueOf(copied));

                                // If the song could not be copied into the temp file, tagging the
                                // temp file would change nothing real, so the direct write is
                                // tried instead.
                                if (!copied) {
                                    saveSucceeded = writeTagsCreatingTag(songFile);
                                } else {


                                    boolean tagged;

                                    // The temp file now holds the song's bytes; the tags, and any
                                    // picked art, are applied to it before it is copied back.
                                    tagged = writeTagsCreatingTag(tempFile);

                                    // Copies the tagged temp file back over the song through its
                                    // document. The save succeeds only if this copy does too.
                                    boolean copiedBack = StorageUtils.copyFileToDocument(EditInfoActivity.this, tempFile, sdCardDocument);
                                    Log.e("edit", String.valueOf(copiedBack));
                                    saveSucceeded = tagged && copiedBack;
                                }
                            }
                        }

                    } else {
                        // writeTagsToFile stores the chosen album art too, as writeTagsCreatingTag
                        // does on the Lollipop path.
                        writeTagsToFile(songFile);
                    }
                } catch (Exception e) {
                    // Catches the write exceptions thrown by writeTagsCreatingTag, as well as
                    // failures from the storage helpers, leaving saveSucceeded false.
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Writes each flagged, captured field into the file's existing tag and commits in place; a
         * file with no tag is left unchanged. It returns null in every case, and its outcome is
         * reported only through saveSucceeded.
         */
        private String writeTagsToFile(File songFile) {
            AudioFile af = null;

            try {
                // Each read failure returns early, before saveSucceeded is touched, so the false
                // set by saveEditedTags stands.
                af = AudioFileIO.read(songFile);
                if (af == null)
                    return null;

            } catch(CannotReadException e){
                e.printStackTrace();
                return null;
            }catch(IOException e){
                e.printStackTrace();
                return null;
            }catch(TagException e){
                e.printStackTrace();
                return null;
            }catch(ReadOnlyFileException e){
                e.printStackTrace();
                return null;
            }catch(InvalidAudioFrameException e){
                e.printStackTrace();
                return null;
            }
            Tag tag = af.getTag();
            if (tag == null)
                return null;

            // Each field follows the same rule: setField replaces an existing value and addField
            // adds a missing one. A per-field catch logs a failed field, for example a track
            // number the format rejects, and the remaining fields still get written.
            if (saveTitle) {
                // Skipping "Unknown" in any case means a placeholder shown by setFieldText is not
                // written; "unknown" typed by the user is skipped too.
                if (title != null && !title.equalsIgnoreCase("Unknown")) {

                    try {
                        if(tag.hasField(FieldKey.TITLE)) {
                            tag.setField(FieldKey.TITLE, title);
                        } else {
                            tag.addField(FieldKey.TITLE, title);
                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }


            if (saveAlbum) {
                if (album != null && !album.equalsIgnoreCase("Unknown")) {
                    try {
                        if(tag.hasField(FieldKey.ALBUM)) {
                            tag.setField(FieldKey.ALBUM, album);
                        } else {
                            tag.addField(FieldKey.ALBUM, album);
                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (saveArtist) {
                if (artist != null && !artist.equalsIgnoreCase("Unknown")) {
                    try {
                        if(tag.hasField(FieldKey.ARTIST)) {
                            tag.setField(FieldKey.ARTIST, artist);
                        } else {
                            tag.addField(FieldKey.ARTIST, artist);
                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (saveAlbumArtist) {

                if (albumArtist != null && !albumArtist.equalsIgnoreCase("Unknown")) {
                    try {


                        if(tag.hasField(FieldKey.ALBUM_ARTIST)) {
                            tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
                        } else {
                            tag.addField(FieldKey.ALBUM_ARTIST, albumArtist);
                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }

                }
            }
            if (saveGenre) {
                if (genre != null && !genre.equalsIgnoreCase("Unknown")) {
                    try {

                        if(tag.hasField(FieldKey.GENRE)) {
                            tag.setField(FieldKey.GENRE, genre);
                        } else {
                            tag.addField(FieldKey.GENRE, genre);

                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (saveProducer) {
                if (producer != null && !producer.equalsIgnoreCase("Unknown")) {
                    try {

                        if(tag.hasField(FieldKey.PRODUCER)) {
                            tag.setField(FieldKey.PRODUCER, producer);
                        } else {
                            tag.addField(FieldKey.PRODUCER, producer);

                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (saveYear) {
                if (year != null && !year.equalsIgnoreCase("Unknown")) {
                    try {


                        if(tag.hasField(FieldKey.YEAR)) {
                            tag.setField(FieldKey.YEAR, year);
                        } else {
                            tag.addField(FieldKey.YEAR, year);
                        }



                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (saveTrack) {
                if (track != null && !track.equalsIgnoreCase("Unknown")) {
                    try {

                        if(tag.hasField(FieldKey.TRACK)) {
                            tag.setField(FieldKey.TRACK, track);
                        } else {
                            tag.addField(FieldKey.TRACK, track);

                        }

                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (saveTrackTotal) {
                if (trackTotal != null && !trackTotal.equalsIgnoreCase("Unknown")) {
                    try {

                        if(tag.hasField(FieldKey.TRACK_TOTAL)) {
                            tag.setField(FieldKey.TRACK_TOTAL, trackTotal);
                        } else {
                            tag.addField(FieldKey.TRACK_TOTAL, trackTotal);

                        }
                    } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Comment and lyrics have no save flag and are captured on every save, so they are
            // written whenever their text is not "Unknown".
            if (comment != null && !comment.equalsIgnoreCase("Unknown")) {
                try {

                    if(tag.hasField(FieldKey.COMMENT)) {
                        tag.setField(FieldKey.COMMENT, comment);
                    } else {
                        tag.addField(FieldKey.COMMENT, comment);

                    }

                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (lyrics != null && !lyrics.equalsIgnoreCase("Unknown")) {
                try {

                    if(tag.hasField(FieldKey.LYRICS)) {
                        tag.setField(FieldKey.LYRICS, lyrics);
                    } else {
                        tag.addField(FieldKey.LYRICS, lyrics);

                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }

            try {
                // Album art is stored before the commit. A failure in either step lands in the
                // catch below and marks the save failed, even if some fields were already changed
                // in memory.
                saveAlbumArt(artUri);
                af.commit();
                saveSucceeded = true;
            } catch (Exception e) {
                e.printStackTrace();
                saveSucceeded = false;
            }
            return null;
        }

        /**
         * Applies every captured field to the given tag in memory, using the same "Unknown" rule
         * and set-or-add step as writeTagsToFile, but without checking the save flags. The flags
         * still count, because onPreExecute sets a field to null when its flag is off. Nothing is
         * written to disk here; the caller does that.
         */
        private void writeFieldsToTag(Tag tag) {
            if (title != null && !title.equalsIgnoreCase("Unknown")) {




                try {
                    if(tag.hasField(FieldKey.TITLE)) {
                        tag.setField(FieldKey.TITLE, title);
                    } else {
                        tag.addField(FieldKey.TITLE, title);
                    }

                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (artist != null && !artist.equalsIgnoreCase("Unknown")) {
                try {
                    if(tag.hasField(FieldKey.ARTIST)) {
                        tag.setField(FieldKey.ARTIST, artist);
                    } else {
                        tag.addField(FieldKey.ARTIST, artist);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (title != null && !title.equalsIgnoreCase("Unknown")) {
                try {


                    if(tag.hasField(FieldKey.TITLE)) {
                        tag.setField(FieldKey.TITLE, title);
                    } else {
                        tag.addField(FieldKey.TITLE, title);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (album != null && !album.equalsIgnoreCase("Unknown")) {
                try {

                    if(tag.hasField(FieldKey.ALBUM)) {
                        tag.setField(FieldKey.ALBUM, album);
                    } else {
                        tag.addField(FieldKey.ALBUM, album);
                    }

                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (artist != null && !artist.equalsIgnoreCase("Unknown")) {
                try {

                    if(tag.hasField(FieldKey.ARTIST)) {
                        tag.setField(FieldKey.ARTIST, artist);
                    } else {
                        tag.addField(FieldKey.ARTIST, artist);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (albumArtist != null && !albumArtist.equalsIgnoreCase("Unknown")) {
                try {
                    if(tag.hasField(FieldKey.ALBUM_ARTIST)) {
                        tag.setField(FieldKey.ALBUM_ARTIST, albumArtist);
                    } else {
                        tag.addField(FieldKey.ALBUM_ARTIST, albumArtist);
                    }

                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (genre != null && !genre.equalsIgnoreCase("Unknown")) {
                try {



                    if(tag.hasField(FieldKey.GENRE)) {
                        tag.setField(FieldKey.GENRE, genre);
                    } else {
                        tag.addField(FieldKey.GENRE, genre);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (producer != null && !producer.equalsIgnoreCase("Unknown")) {
                try {

                    if(tag.hasField(FieldKey.PRODUCER)) {
                        tag.setField(FieldKey.PRODUCER, producer);
                    } else {
                        tag.addField(FieldKey.PRODUCER, producer);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (year != null && !year.equalsIgnoreCase("Unknown")) {
                try {



                    if(tag.hasField(FieldKey.YEAR)) {
                        tag.setField(FieldKey.YEAR, year);
                    } else {
                        tag.addField(FieldKey.YEAR, year);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (track != null && !track.equalsIgnoreCase("Unknown")) {
                try {

                    if(tag.hasField(FieldKey.TRACK)) {
                        tag.setField(FieldKey.TRACK, track);
                    } else {
                        tag.addField(FieldKey.TRACK, track);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (trackTotal != null && !trackTotal.equalsIgnoreCase("Unknown")) {
                try {


                    if(tag.hasField(FieldKey.TRACK_TOTAL)) {
                        tag.setField(FieldKey.TRACK_TOTAL, trackTotal);
                    } else {
                        tag.addField(FieldKey.TRACK_TOTAL, trackTotal);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }

            if (comment != null && !comment.equalsIgnoreCase("Unknown")) {
                try {


                    if(tag.hasField(FieldKey.COMMENT)) {
                        tag.setField(FieldKey.COMMENT, comment);
                    } else {
                        tag.addField(FieldKey.COMMENT, comment);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }
            if (lyrics != null && !lyrics.equalsIgnoreCase("Unknown")) {
                try {


                    if(tag.hasField(FieldKey.LYRICS)) {
                        tag.setField(FieldKey.LYRICS, lyrics);
                    } else {
                        tag.addField(FieldKey.LYRICS, lyrics);
                    }
                } catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException | NullPointerException | NoSuchElementException e) {
                    e.printStackTrace();
                }
            }



        }

        /**
         * Reads the file, creates a default tag when it has none, writes the fields and saves. It
         * returns false for a null file or any read failure. Write failures are thrown to the
         * caller, which leaves saveSucceeded false.
         */
        private boolean writeTagsCreatingTag(File file) throws FieldDataInvalidException, CannotWriteException {

            boolean written;

            written = false;

            // A null file gives false, and saveSucceeded stays false.
            if (file != null) {
                AudioFile audioFile;
                Tag tag;
                try {
                    audioFile = AudioFileIO.read(file);
                    // Unlike writeTagsToFile, this creates and attaches a default tag when the
                    // file has none, so a file without tags can still be written. Any read
                    // failure, including an Error, returns false.
                    tag = audioFile.getTagOrCreateAndSetDefault();
                } catch (Throwable e) {
                    return written;
                }

                if (tag == null) {
                    return written;
                }

                writeFieldsToTag(tag);
                // The picked art is stored in MediaStore before the audio file is written, so even
                // a later write failure may leave the new artwork in place.
                saveAlbumArt(artUri);
                // Failures here propagate as the declared exceptions and are not turned into
                // false; saveEditedTags catches them.
                AudioFileIO.write(audioFile);
                written = true;
            }



            return written;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // The returned value is null; the result travels through saveSucceeded.
            return saveEditedTags();
        }

        @Override
        protected final void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            // The dialog created in onPreExecute is dismissed first, on both the success and the
            // failure path.
            progressDialog.dismiss();
            if (saveSucceeded) {
                ToastUtils.show(EditInfoActivity.this, R.string.changes_saved, Toast.LENGTH_SHORT);
                // Asks the media scanner to rescan the song file so the media library picks up the
                // new tags.
                Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scanIntent.setData(Uri.fromFile(new File(song.getPath())));
                sendBroadcast(scanIntent);

            } else {

                // The failure message depends on the platform level. The Lollipop check comes
                // first, then KitKat, and older levels get a plain toast.
                if (StorageUtils.hasLollipop()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
                    builder.setMessage("It looks like u are using lollipop and this song is stored in external sdcard ,then please copy song to internal storage and try again")
                            .setTitle("Unable to save Song")
                            .setIcon(EditInfoActivity.this.getApplicationInfo().icon).setCancelable(false)


                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else if (StorageUtils.hasKitKat()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(EditInfoActivity.this);
                    builder.setMessage("It looks like u are using kitkat and this song is stored in external sdcard ,then please copy song to internal storage and try again as google has disabled writing to sdcard for apps on kitkat")
                            .setTitle("Unable to Save Song")
                            .setIcon(EditInfoActivity.this.getApplicationInfo().icon).setCancelable(false)


                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    ToastUtils.show(context, R.string.unable_to_edit_song_tags, Toast.LENGTH_SHORT);
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate despite the horizontal style, because the save reports
            // no measurable progress.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setTitle(R.string.saving_track_info);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(true);
            progressDialog.show();

            // The edit boxes are read here on the UI thread, because doInBackground must not touch
            // views. A field whose flag is off becomes null, and both write paths then skip it.
            if (saveTitle) {
                title = titleField.getText().toString();
            } else
                title = null;

            if (saveArtist) {
                artist = artistField.getText().toString();
            } else
                artist = null;
            if (saveAlbum) {
                album = albumField.getText().toString();
            } else
                album = null;
            if (saveAlbumArtist) {
                albumArtist = albumArtistField.getText().toString();
            } else
                albumArtist = null;
            if (saveGenre) {
                genre = genreField.getText().toString();
            } else
                genre = null;
            if (saveProducer) {
                producer = producerField.getText().toString();
            } else
                producer = null;

            // The track total is captured under the track flag, so turning off saveTrack also
            // drops the total.
            if (saveTrack) {
                track = trackField.getText().toString();
                trackTotal = trackTotalField.getText().toString();
            } else {
                track = null;
                trackTotal = null;
            }
            if (saveYear) {
                year = yearField.getText().toString();
            } else
                year = null;

            comment = commentField.getText().toString();

            lyrics = lyricsField.getText().toString();


        }

        @Override
        protected final void onProgressUpdate(Object[] values) {
            super.onProgressUpdate((String[]) values);

            // The message uses titleValue, the title as read from the file when loading, not the
            // title being saved.
            String message = context.getResources().getString(R.string.saving_song_info_for) + " " + titleValue + ".";
            progressDialog.setMessage(message);
        }

    }

    /**
     * Loads the song and its tags off the UI thread, then fills the views in onPostExecute. The
     * song stays null and the views stay empty when no song matches the id.
     */
    final class LoadSongTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] params) {

            if (songId != null) {
                // The song is assigned on the background thread; AsyncTask makes it visible to
                // onPostExecute on the UI thread.
                song = SongLoader.getSong(EditInfoActivity.this, (songId));
                if (song != null)
                    loadTagsFromSong(song);
            }

            return null;
        }


        @Override
        protected final void onPostExecute(Object o) {
            super.onPostExecute((String) o);
            if (song != null) {
                // The preview uses the artwork URL with option false, while saveAlbumArt
                // invalidates the URL for the option stored in preferences.
                String artworkUrl = ArtworkUtils.getArtworkUrl(false, song);
                picassoTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // Clears the accent tint from the placeholder so the real artwork shows in
                        // its own colours.
                        albumArt.setImageBitmap(bitmap);
                        albumArt.clearColorFilter();
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                        // Until the bitmap arrives, the default artwork is shown tinted with the
                        // accent colour.
                        albumArt.setColorFilter(new PorterDuffColorFilter(getAccentColor(), PorterDuff.Mode.MULTIPLY));
                        albumArt.setImageResource(R.drawable.default_artwork);
                    }
                };

                ImageLoader.getInstance(EditInfoActivity.this).load(picassoTarget, artworkUrl);

                // Each box shows the value read from the file, or "Unknown" for null or empty; the
                // save paths skip that placeholder.
                setFieldText(titleValue, titleField);
                setFieldText(artistValue, artistField);
                setFieldText(albumValue, albumField);
                setFieldText(albumArtistValue, albumArtistField);
                setFieldText(genreValue, genreField);
                setFieldText(producerValue, producerField);
                setFieldText(yearValue, yearField);
                setFieldText(trackValue, trackField);
                setFieldText(trackTotalValue, trackTotalField);
                setFieldText(commentValue, commentField);
                setFieldText(lyricsValue, lyricsField);


                if (song != null) {
                    getSupportActionBar().setTitle(song.getTitle());
                }
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

        }
    }

}
