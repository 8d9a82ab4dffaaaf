/*
 * Edits the text tags and artwork of audio files, one song at a time, picked from the song ids
 * passed in the launching intent. LoadSongTask looks up the chosen song off the main thread, reads
 * its tags into string fields and then fills the edit fields. Pressing save either asks for sd
 * card write access or starts SaveTagsTask. That task copies the field values on the main thread,
 * writes them to the file in the background (directly or through a temporary copy of an sd card
 * document), and then triggers a media rescan. The picker result, FetchArtworkTask and the static
 * artwork helpers all set artworkState, artworkUri and artworkPath, and saving reads these to
 * decide what happens to the artwork.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ViewCompat;
import androidx.documentfile.provider.DocumentFile;

import com.afollestad.materialdialogs.MaterialDialog;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.media.util.AlbumArtLoader;
import app.media.util.AppPreferences;
import app.media.util.DialogUtils;
import app.media.util.FileUtils;
import app.media.util.MediaQuery;

import app.media.AppUtils;

import app.media.model.AlbumEntry;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.artwork.ArtworkLoader;
import us.syvitro.musictagger.adapters.GenericArrayAdapter;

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
 * Subclasses share the whole editor screen; the activity itself is the click listener for the
 * artwork, paste and search-lyrics views.
 */
public abstract class BaseEditInfoActivity extends BaseMusicActivity implements View.OnClickListener
{

	/**
	 * The String parameters are not read; all values come from fields copied in onPreExecute.
	 * Progress is published once, with no values, only so the dialog message is set on the main
	 * thread.
	 */
	private class SaveTagsTask extends AsyncTask<String, String, Boolean> {

		/**
		 * Used for the progress dialog, the preferences lookup and the failure toast.
		 */
		private Context context;
		/** Progress dialog while saving the tags */
		private ProgressDialog progressDialog;

		/** The title of the song */
		private String titleValue;
		/** The artist of the song */
		private String artistValue;
		/** The album of the song */
		private String albumValue;
		/** The album artist of the song */
		private String albumArtistValue;
		/** The genre of the song */
		private String genreValue;
		/** The producer of the song */
		private String producerValue;
		/** The track number of the song */
		private String trackValue;
		/** The total number of tracks */
		private String trackTotalValue;
		/** The year released of the song */
		private String yearValue;
		/** The comments of the song */
		private String commentValue;
		/** The lyrics of the song */
		private String lyricsValue;


		/** True if we should apply changes to the whole album */
		private boolean applyWholeAlbum = false;

		public SaveTagsTask(@NonNull final Context context) {
			this.context = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Starts false, so an exception caught below makes the task report failure.
			Boolean success = false;
			// With no values this only causes onProgressUpdate to run on the main thread, where
			// the dialog message is set.
			publishProgress();
			if(song != null) {
				try {
					File file = new File(song.getFilePath());



					// The temporary-copy route needs all three conditions: Lollipop or later, a
					// file that cannot be written directly, and a stored sd card tree uri.
					// Otherwise the file is edited in place by writeExistingTags, which only
					// changes a tag the file already has.
					if (FileUtils.isLollipopOrLater()
							&& (!new File(song.getFilePath()).canWrite())
							&& AppPreferences.getInstance(context).getExternalSdUri() != null){
						// copy file
						String[] nameParts = song.getFilePath().split("\\.");
						// Splitting on an escaped dot keeps the last piece as the extension. For
						// example, "a.live.flac" gives ["a", "live", "flac"] and so "flac". A path
						// with no dot yields the whole path.
						String ext = nameParts[nameParts.length-1];
						System.out.println(ext);
						File tempFile =  FileUtils.createTempMusicFile(BaseEditInfoActivity.this,ext);
						if(tempFile!=null){
							Log.e("edit",tempFile.getAbsolutePath());
						}else {
							Log.e("edit","null");
						}

						// Each fallback (no temporary file, no matching document, or a failed
						// copy) tags the original file directly with writeTagsOrCreate.
						if (tempFile == null) {
							success = writeTagsOrCreate(file);
						} else {
							DocumentFile documentFile = FileUtils.getSdCardDocumentFile(BaseEditInfoActivity.this,file);
							if(documentFile!=null){
								Log.e("edit",documentFile.getName() +" " + documentFile.getUri());
							}else {
								Log.e("edit","null");
							}
							if(documentFile==null){
								success = writeTagsOrCreate(file);
							}else {
								boolean copy = FileUtils.copyDocumentToFile(BaseEditInfoActivity.this, documentFile, tempFile);
								Log.e("edit",copy + "");
								if(!copy){
									success = writeTagsOrCreate(file);
								}else {
									// success needs both tagging the temp file and copying it back
									// over the document.
									success = writeTagsOrCreate(tempFile);
									// The copy back runs even when tagging the temporary file
									// failed.
									boolean copyBack = FileUtils.copyFileToDocument(BaseEditInfoActivity.this,tempFile,documentFile);
									Log.e("edit",copyBack + "");
									success = success && copyBack;
								}
							}

						}

					} else {
						success = writeExistingTags(file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return success;
		}

		/**
		 * A file with no tag gets a default one. A read or commit failure returns false.
		 */
		private boolean writeTagsOrCreate(@NonNull final File file) throws CannotWriteException {
			AudioFile audioFile;
			Tag tag;
			try {
				// Any Throwable while reading, errors included, is turned into a false result
				// instead of escaping the task.
				audioFile = AudioFileIO.read(file);
				tag = audioFile.getTagOrCreateAndSetDefault();
			} catch (Throwable e) {
				return false;
			}
			if (tag == null) return false;
			// The apply flags are not checked here. Unapplied values were already set to null in
			// onPreExecute, and writeTagField skips null values.
			writeAllFields(tag);
			return commitTagChanges(tag, audioFile);
		}

		/**
		 * Only edits a tag the file already has; a file without one, or a failed commit, returns
		 * false. Comment and lyrics are written whenever they are non-null.
		 */
		private boolean writeExistingTags(@NonNull final File file) {
			try {
				AudioFile audioFile = AudioFileIO.read(file);
				if (audioFile == null) return false;
				// A file without a tag is not given one on this route, so the save reports
				// failure.
				Tag tag = audioFile.getTag();
				if (tag != null) {
					// Each write is guarded twice: by its apply flag and by the null or "Unknown"
					// check in writeTagFieldIf.
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.TITLE, titleValue, applyTitle);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.ALBUM, albumValue, applyAlbum);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.ARTIST, artistValue, applyArtist);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.ALBUM_ARTIST, albumArtistValue, applyAlbumArtist);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.GENRE, genreValue, applyGenre);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.PRODUCER, producerValue, applyProducer);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.YEAR, yearValue, applyYear);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.TRACK, trackValue, applyTrack);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.TRACK_TOTAL, trackTotalValue, applyTrackTotal);
					// Comment and lyrics pass true because onPreExecute always reads them from
					// their fields.
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.COMMENT, commentValue, true);
					writeTagFieldIf(BaseEditInfoActivity.this, tag, FieldKey.LYRICS, lyricsValue, true);
					return commitTagChanges(tag, audioFile);
				} else {
					return false;
				}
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
			return true;
		}

		/**
		 * Writes every value through writeTagField. Nulls and values equal to "Unknown", ignoring
		 * case, are skipped, so placeholder text never reaches the tag.
		 */
		private void writeAllFields(@NonNull final Tag tag) {
			writeTagField(BaseEditInfoActivity.this, tag, FieldKey.TITLE, titleValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.ARTIST, artistValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.TITLE, titleValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.ALBUM, albumValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.ARTIST, artistValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.ALBUM_ARTIST, albumArtistValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.GENRE, genreValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.PRODUCER, producerValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.YEAR, yearValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.TRACK, trackValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.TRACK_TOTAL, trackTotalValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.COMMENT, commentValue);
			writeTagField(BaseEditInfoActivity.this,tag, FieldKey.LYRICS, lyricsValue);

		}

		/**
		 * saveArtwork runs first and handles MediaStore and caches. The embedded artwork is
		 * changed only when a single song is edited: it is removed for DELETE_ARTWORK, or replaced
		 * when getArtworkFile resolves an image file. With the whole-album option the embedded
		 * artwork is left as it is. Any exception from saving or committing returns false.
		 */
		private boolean commitTagChanges(@NonNull final Tag tag, AudioFile audioFile) {
			try {
				saveArtwork(artworkUri,applyWholeAlbum);
				if (!applyWholeAlbum) {
					File file = getArtworkFile();
					if(artworkState==DELETE_ARTWORK){
						tag.deleteArtworkField();
					}
					if(file!=null)
					try {

						System.out.println(file.getAbsolutePath());
						// The exceptions listed below are only logged, so the text changes are
						// still committed. Other exceptions reach the outer catch, and the method
						// returns false.
						Artwork albumArt = ArtworkFactory.createArtworkFromFile(file);

						// The old artwork is deleted first, so the new image replaces it instead
						// of being added next to it.
						tag.deleteArtworkField();
						tag.addField(albumArt);

					} catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException
							| NullPointerException | UnsupportedOperationException | NoSuchElementException e) {
						e.printStackTrace();
					}

				}
				audioFile.commit();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(R.string.saving_track_info);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.show();

			// The checkbox is read once, so changing it after the save starts has no effect.
			applyWholeAlbum = applyWholeAlbumCheckBox.isChecked();
			if (applyTitle) {
				titleValue = titleField.getText().toString();
			} else {
				titleValue = null;
			}

			if (applyArtist) {
				artistValue = artistField.getText().toString();
			} else {
				artistValue = null;
			}

			if (applyAlbum) {
				albumValue = albumField.getText().toString();
			} else {
				albumValue = null;
			}

			if (applyAlbumArtist) {
				albumArtistValue = albumArtistField.getText().toString();
			} else {
				albumArtistValue = null;
			}

			if (applyGenre) {
				genreValue = genreField.getText().toString();
			} else {
				genreValue = null;
			}

			if (applyProducer) {
				producerValue = producerField.getText().toString();
			} else {
				producerValue = null;
			}

			// Track and track total share the applyTrack flag.
			if (applyTrack) {
				trackValue = trackField.getText().toString();
				trackTotalValue = trackTotalField.getText().toString();
			} else {
				trackValue = null;
				trackTotalValue = null;
			}

			if (applyYear) {
				yearValue = yearField.getText().toString();
			} else {
				yearValue = null;
			}

			commentValue = commentsField.getText().toString();
			lyricsValue = lyricsField.getText().toString();
		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Falls back to " Unknown" when no song is loaded.
			final String text = context.getResources().getString(R.string.saving_song_info_for) + " " + (song != null ? song.getTitle() : " Unknown");
			progressDialog.setMessage(text);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			super.onPostExecute(success);
			progressDialog.dismiss();
			// The null check guards the unboxing of the Boolean.
			if (success != null && success) {
				AppUtils.showToast(BaseEditInfoActivity.this,R.string.changes_saved,Toast.LENGTH_SHORT);
				if(song!=null){


					ArtworkLoader.getInstance(BaseEditInfoActivity.this).invalidateCache(AppUtils.getArtworkUrl(AppPreferences.getInstance(BaseEditInfoActivity.this).shouldPreferEmbedded(),song));
					final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
					final Uri uri = Uri.fromFile(new File(song.getFilePath()));
					intent.setData(uri);
					BaseEditInfoActivity.this.sendBroadcast(intent);
					BaseEditInfoActivity.this.sendBroadcast(new Intent("refresh_fragments"));
				}
			}else {
				if(FileUtils.isKitKatOrLater()
						&& (!FileUtils.isLollipopOrLater())){
					AlertDialog.Builder builder = new AlertDialog.Builder(BaseEditInfoActivity.this);
					builder.setMessage("It looks like u are using kitkat and this song is stored in external sdcard ,then please copy song to internal storage and " +
							"try again as google has disabled writing to sdcard for apps on kitkat").setTitle("Unable to Save Song")
							.setIcon(getApplicationInfo().icon)
							.setCancelable(false).setNegativeButton("OK",new BaseEditInfoDismissListener(BaseEditInfoActivity.this));
					builder.create().show();
				}else {
					AppUtils.showToast(context,R.string.unable_to_edit_song_tags,Toast.LENGTH_SHORT);
				}
			}
		}
	}

	/**
	 * Each flag gates one field. When it is false, onPreExecute sets that value to null and
	 * writeExistingTags skips that key.
	 */
	private boolean applyTitle = true, applyArtist = true, applyAlbum = true, applyAlbumArtist = true, applyGenre = true, applyProducer = true,
			applyYear = true, applyTrack = true, applyTrackTotal = true;

	/**
	 * Read from the intent extra "id". selectedIndex picks the entry that LoadSongTask loads.
	 */
	private long[] songIds;

	/**
	 * Set from the position chosen in the action bar list, so it indexes songIds in the same order
	 * as songNames.
	 */
	private int selectedIndex = 0;

	/** String values of all metadata */
	private String title, artist, album, albumArtist, genre, producer, year, track, trackTotal, comment, lyrics;

	/** The song being edited */
	private AlbumEntry song;

	/** The names shown in the drop down */
	private String[] songNames;

	/** The edittexts for changing the metadata */
	private EditText titleField, artistField, albumField, albumArtistField, genreField, producerField, yearField, trackField, trackTotalField, commentsField, lyricsField;

	/** The album art image view */
	private ImageView albumArt;

	/** Checkbox for applying whole album */
	private CheckBox applyWholeAlbumCheckBox;


	/**
	 * The picked image uri (set with REPLACED_ARTWORK) and the cache file path of a fetched image
	 * (set with FETCHED_ARTWORK). Each path that sets one of them clears the other.
	 */
	private Uri artworkUri;
	private String artworkPath;
	private static final int REPLACED_ARTWORK = 1;
	private static final int FETCHED_ARTWORK = 2;
	private static final int DELETE_ARTWORK = 3;
	private static final int REMOVED_ARTWORK = 4;
	/**
	 * 0 means the artwork is unchanged. Neither saveArtwork nor getArtworkFile does anything for
	 * it, since no switch case matches.
	 */
	private int artworkState = 0;

	/**
	 * Keeps only a weak reference to the activity, so a running fetch does not keep a closed
	 * screen in memory. The result reaches the activity through the callback, which
	 * onPostExecuteCallback casts to BaseEditInfoBitmapCallback.
	 */
	private static class FetchArtworkTask extends AsyncTask<AlbumEntry, Void, Bitmap> {

		@NonNull
		private ResultCallback<Bitmap> callback;
		private WeakReference<Activity> activityRef;
		private MaterialDialog dialog;

		/**
		 * @param callback the callback for the result of this task
		 */
		/* package */ FetchArtworkTask(@Nullable final Activity activity, @NonNull final ResultCallback<Bitmap> callback) {
			this.callback = callback;
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected Bitmap doInBackground(AlbumEntry... songs) {
			// Only the first song is used. The image key is built from its album name, album
			// artist and artist name. The result is null when the activity is gone.
			return activityRef.get() != null ? AlbumArtLoader.getInstance().fetchImageCached(activityRef.get(), AppUtils.buildImageKey(songs[0].getAlbumName(), songs[0].getAlbumArtist(), songs[0].getArtistName()), true) : null;
		}

		@Override
		protected void onPostExecute(@Nullable final Bitmap result) {
			super.onPostExecute(result);
			if (callback != null) {
				onPostExecuteCallback(result);
			}
			// The dialog is dismissed after the callback has applied the result.
			if (dialog != null && dialog.isShowing()) dialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// No dialog is built when the activity is gone, which is why onPostExecute checks
			// dialog for null.
			if (activityRef.get() != null) {
				MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(activityRef.get());
				dialogBuilder.title(R.string.please_wait);
				dialogBuilder.content(R.string.fetching_image);
				// Passing true makes the progress indeterminate, so the 100 is not used as a
				// maximum.
				dialogBuilder.progress(true, 100);
				dialogBuilder.cancelable(false);
				dialogBuilder.canceledOnTouchOutside(false);
				dialog = dialogBuilder.build();
				DialogUtils.showDialogSafely(activityRef.get(), dialog);
			}
		}


		void onPostExecuteCallback(@Nullable final Bitmap result)  {
			// On success the bitmap is shown and the cache file path is recorded. The picked uri
			// is cleared and the state becomes FETCHED_ARTWORK, so saving embeds that cache file.
			// A null result only shows a toast and leaves the state unchanged.
			if (result != null) {
				((BaseEditInfoBitmapCallback) callback).activity.albumArt.setImageBitmap(result);
				// the fetched image is kept in the album art cache file
				((BaseEditInfoBitmapCallback) callback).activity.artworkPath = AlbumArtLoader.getInstance().getCacheFile(((BaseEditInfoBitmapCallback) callback).activity,2,((BaseEditInfoBitmapCallback) callback).activity.song.getAlbumId()).getAbsolutePath();
				((BaseEditInfoBitmapCallback) callback).activity.artworkUri = null;
				((BaseEditInfoBitmapCallback) callback).activity.artworkState = FETCHED_ARTWORK;
			} else {
				AppUtils.showToast(((BaseEditInfoBitmapCallback) callback).activity, R.string.no_image_found);
			}
		}

	}

	public BaseEditInfoActivity(){

	}

	/**
	 * Declares no methods. FetchArtworkTask reaches the activity by casting its callback.
	 */
	public interface ResultCallback<T> {

	}

	/** Updates the artwork boxes for a given song */
	private void updateArtwork() {
		// Whether the url names embedded artwork depends on the shouldPreferEmbedded preference.
		String url = AppUtils.getArtworkUrl(AppPreferences.getInstance(BaseEditInfoActivity.this).shouldPreferEmbedded(), song);
		Target target = new Target() {
			@Override
			public void onBitmapLoaded(Bitmap bm, Picasso.LoadedFrom loadedFrom) {
				albumArt.setImageBitmap(bm);
				albumArt.clearColorFilter();
			}

			@Override
			public void onPrepareLoad(Drawable drawable) {
				// The default image is shown tinted with the accent colour until a bitmap arrives;
				// onBitmapLoaded then clears the tint.
				albumArt.setColorFilter(new PorterDuffColorFilter(getAccentColor(), PorterDuff.Mode.MULTIPLY));
				albumArt.setImageResource(R.drawable.default_artwork);
			}

			@Override
			public void onBitmapFailed(Drawable drawable) {

			}
		};
		// Picasso holds targets only weakly, so storing the target as the view tag keeps it
		// reachable until the load finishes.
		albumArt.setTag(target);
		ArtworkLoader.getInstance(BaseEditInfoActivity.this).loadIntoTarget(target, url);
	}

	//region Implemented Methods

	/**
	 * When an activity is called and returns a result, this is called
	 *
	 * @param requestCode the request code
	 * @param resultCode the result code
	 * @param data the data
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results and results without data are ignored for every request code.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (data == null) {
			return;
		}
		// an image was picked for the artwork
		if (requestCode == 2 || requestCode == 1) {
			artworkUri = data.getData();
			AlbumArtLoader.getInstance().dpToPixels(this, 200.0F);
			if (artworkUri != null) {
				// The no-cache and no-store policies stop a picked image from being served from,
				// or added to, Picasso's memory cache.
				ArtworkLoader.getInstance(this).getPicasso().load(artworkUri.toString())
						.memoryPolicy(MemoryPolicy.NO_CACHE,MemoryPolicy.NO_STORE)
						.into(albumArt, new Callback() {
							@Override
							public void onSuccess() {
								// The state changes only once the image is shown. On error the
								// earlier artwork state stays as it was.
								artworkPath = null;
								artworkState = REPLACED_ARTWORK;
								albumArt.clearColorFilter();
							}

							@Override
							public void onError() {

							}
						});
			}

		}

		if(requestCode == 100){
			/* Keep access to the picked sd card tree across restarts */
			Uri treeUri = data.getData();
			// Only the read and write bits of the returned flags are kept, since those are the
			// ones the persistable grant accepts.
			int takeFlags =  data.getFlags();
			takeFlags &= (Intent.FLAG_GRANT_READ_URI_PERMISSION
					| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

			try{
				getContentResolver().takePersistableUriPermission(treeUri, takeFlags);

				String path = treeUri.getLastPathSegment();
				if(path==null){
					path = "";
				}

				Log.e("URI",path);

				// For example, a segment "ABCD-1234:" splits into ["ABCD-1234"] because trailing
				// empty strings are dropped. That one part means the volume root was chosen and
				// the uri is stored. "ABCD-1234:Music" gives two parts, so a subfolder was chosen
				// and nothing is stored.
				String[] segmentParts = path.split(":");

				String root = "";

				if(segmentParts.length==1){
					// valid sd root dir selected
					AppPreferences.getInstance(this).putString("external_sd_uri",treeUri.toString());
				}else{
					Toast.makeText(this,"Please select root directory you haven't selected root directory",Toast.LENGTH_LONG).show();
					root = segmentParts[1];
				}

				System.out.println(root);
			}catch (SecurityException e){
				e.printStackTrace();
			}



		}


	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called when a view with {@link View.OnClickListener} is clicked
	 *
	 * @param v the view that was clicked
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public void onClick(@NonNull final View v) {
		// The artwork view opens a source menu that AlbumArtMenuListener handles. Paste replaces
		// the lyrics with the text of the first clipboard item, if it has text. Search opens a
		// query made of "artist title Lyrics".
		switch (v.getId()) {

			case R.id.albumart: {
				if (song != null) {
					final MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this);
					dialogBuilder.title(song.getTitle());
					dialogBuilder.items(R.array.albumartsource);
					dialogBuilder.itemsCallback(new AlbumArtMenuListener(this));
					DialogUtils.showDialogSafely(this, dialogBuilder.build());
				}
				break;
			}

			case R.id.btn_paste: {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				if (clipboard != null) {
					ClipData clipData = clipboard.getPrimaryClip();
					if (clipData != null && clipData.getItemCount() > 0) {
						ClipData.Item item = clipData.getItemAt(0);
						if (item.getText() != null) {
							lyricsField.setText(item.getText());
						}
					}
				}
				break;
			}

			case R.id.btn_search_lyrics: {
				if (song != null) {
					AppUtils.openSearch(this, song.getArtistName() + " " + song.getTitle() + " Lyrics");
				}
				break;
			}


			default:
				break;
		}

	}

	/**
	 * Called when the activity is initially created
	 *
	 * @param icicle a mapping from String keys to various Parcelabe values
	 */
	@Override
	@SuppressLint("InlinedApi")
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.edit_song_details);
		setupToolbar();
		applyTheme();
		initActionBar();

		// Puts jaudiotagger in its Android mode before any file is read.
		TagOptionSingleton.getInstance().setAndroid(true);

		songIds = getIntent().getLongArrayExtra("id");

		songNames = getIntent().getStringArrayExtra("name");
		// Without names, no song list is shown, and only the entry at index 0 is loaded.
		if (songNames != null) {
			GenericArrayAdapter adapter = new GenericArrayAdapter<>(getSupportActionBar().getThemedContext(), R.layout.support_simple_spinner_dropdown_item, songNames);
			adapter.setDropDownLayout(R.layout.support_simple_spinner_dropdown_item);
			getSupportActionBar().setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {

				@Override
				@SuppressLint("InlinedApi")
				public boolean onNavigationItemSelected(int position, long id) {
					selectedIndex = position;
					// The serial executor runs loads one at a time in order, so a later
					// selection's result is shown last.
					new LoadSongTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
					return true;
				}

			});
		}

		// Album art
		albumArt = findViewById(R.id.albumart);
		// Text editer fields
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
		// Apply whole album checkbox
		applyWholeAlbumCheckBox = findViewById(R.id.apply_whole_album);

		albumArt.setOnClickListener(this);

		Button pasteBtn = findViewById(R.id.btn_paste);
		Button searchLyricsBtn = findViewById(R.id.btn_search_lyrics);

		// Both buttons are tinted with the accent colour.
		ViewCompat.setBackgroundTintList(pasteBtn, ColorStateList.valueOf(getAccentColor()));
		ViewCompat.setBackgroundTintList(searchLyricsBtn, ColorStateList.valueOf(getAccentColor()));

		pasteBtn.setOnClickListener(this);
		searchLyricsBtn.setOnClickListener(this);

		// Loads the song at selectedIndex, which is 0 on first creation.
		new LoadSongTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	/**
	 * Initialize the contents of the Activity's standard options menu. You
	 * should place your menu items in to menu.
	 * <p>
	 * This is only called once, the first time the options menu is displayed.
	 * To update the menu every time it is displayed, see
	 * {@link Activity#onPrepareOptionsMenu(Menu)}.
	 *
	 * @param menu The options menu in which you place your items.
	 * @return You must return true for the menu to be displayed; if you return
	 *         false it will not be shown.
	 * @see #onPrepareOptionsMenu(Menu)
	 * @see #onOptionsItemSelected
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_tags, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Home acts as back. Save either saves or asks for access. Only these two items return
		// true.
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			super.onBackPressed();
			return true;
		} else if (itemId == R.id.save) {

			// A song that failed to load cannot be saved.
			if (song == null) {
				AppUtils.showToast(this, getResources().getString(R.string.unable_to_edit_song_tags), Toast.LENGTH_SHORT);
			} else {
				// ask for sd card access when the file can't be written directly
				if(FileUtils.isLollipopOrLater()
						&& (!new File(song.getFilePath()).canWrite()
						&& AppPreferences.getInstance(this).getExternalSdUri() == null) ){
					// Saving does not start here. The user presses save again after access is
					// granted and the tree uri is stored.
					FileUtils.requestWriteAccess(this,song.getFilePath());
				}else {
					// The thread pool executor lets a save run alongside song loading, which uses
					// the serial executor.
					new SaveTagsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}

			return true;
		}


		return false;
	}

	//endregion

	//region Save
	public void saveArtwork(Uri uri, boolean applyWholeAlbum) {
		{
			// Runs on SaveTagsTask's background thread, which makes the blocking Picasso get()
			// below allowed. It changes MediaStore album art and caches, not the tag; embedding is
			// done in commitTagChanges. Only the whole-album option writes or deletes MediaStore
			// album art.
			Bitmap bitmap = null;
			switch (artworkState) {

				case REPLACED_ARTWORK: {
					if (uri != null) {
						if(song!=null)
							ArtworkLoader.getInstance(this).invalidateCache(AppUtils.getArtworkUrl(AppPreferences.getInstance(BaseEditInfoActivity.this).shouldPreferEmbedded(),song));
						// The picked image's file path comes from the MediaStore DATA column. The
						// bitmap is loaded at 200dp converted to pixels, and both are needed
						// before saveAlbumArt runs.
						if (applyWholeAlbum) {
							String[] info = {MediaStore.Images.Media.DATA };
							Cursor cursor = getContentResolver().query(uri, info, null, null, null);
							String path = null;
							if (cursor != null && cursor.moveToFirst()) {
								path = cursor.getString(cursor.getColumnIndex(info[0]));
							}
							if (cursor != null)
								cursor.close();
							try {
								int imageSize = (int) AlbumArtLoader.getInstance().dpToPixels(this, 200.0F);
								bitmap = ArtworkLoader.getInstance(this).loadBitmap(uri.toString(),imageSize);
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (song != null && path != null && bitmap != null && applyWholeAlbum) {
								saveAlbumArt(path,bitmap);
							}
						}
					}
					break;
				}
				case FETCHED_ARTWORK: {
					if (artworkPath != null) {
						Log.e("path", artworkPath + " is path");
						if(song!=null)
							ArtworkLoader.getInstance(this).invalidateCache(AppUtils.getArtworkUrl(AppPreferences.getInstance(BaseEditInfoActivity.this).shouldPreferEmbedded(),song));
						// Both the song's artwork url and its album image key are invalidated, so
						// neither cache serves the old image.
						ArtworkLoader.getInstance(this).invalidateCache(AppUtils.buildImageKey(song.getAlbumName(),song.getAlbumArtist(),song.getArtistName()));

						if (applyWholeAlbum) {
							int imageSize = (int) AlbumArtLoader.getInstance().dpToPixels(this, 200.0F);
							try {
								// Loads the fetched cache file as a square of the same 200dp size
								// used for picked images.
								bitmap = ArtworkLoader.getInstance(this).getPicasso().load("file:///"+artworkPath).resize(imageSize,imageSize).get();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (song != null && bitmap != null && applyWholeAlbum) {
								saveAlbumArt(artworkPath,bitmap);
							}

						}
					}
					break;
				}
				case DELETE_ARTWORK:

				{

					if(song!=null)
						ArtworkLoader.getInstance(this).invalidateCache(AppUtils.getArtworkUrl(AppPreferences.getInstance(BaseEditInfoActivity.this).shouldPreferEmbedded(),song));
					ArtworkLoader.getInstance(this).invalidateCache(AppUtils.buildImageKey(song.getAlbumName(),song.getAlbumArtist(),song.getArtistName()));


					// Removes the MediaStore album art row, the temporary artwork, the album cache
					// file and the albumthumbs file for the album id, then broadcasts
					// "player.refresh".
					if (applyWholeAlbum) {
						ContentResolver resolver = getContentResolver();
						Uri baseUri = Uri.parse("content://media/external/audio/albumart");
						Uri albumArtUri = ContentUris.withAppendedId(baseUri, song.getAlbumId());
						int deleted = resolver.delete(albumArtUri,null,null);
						clearTempArtwork();
						try {
							AlbumArtLoader.getInstance().getCacheFile(this,2,song.getAlbumId()).delete();
							new File(Environment.getExternalStorageDirectory().toString() + "/albumthumbs/"
									+ String.valueOf(song.getAlbumId())).delete();
						}catch (Exception e){
							e.printStackTrace();
						}
						sendBroadcast(new Intent("player.refresh"));


						System.out.println("deleted " + deleted);

					}

					break;
				}

				case REMOVED_ARTWORK: {

					break;
				}

			}
		}

	}

	/**
	 * Only REPLACED_ARTWORK and FETCHED_ARTWORK produce a file. A picked uri with no DATA value,
	 * or any other state, gives null, so nothing is embedded.
	 */
	public File getArtworkFile(){
		String path = null;

		switch (artworkState){
			case REPLACED_ARTWORK:
				String[] info = {MediaStore.Images.Media.DATA };
				if (artworkUri == null ) {
					return null;
				}
				Cursor cursor = getContentResolver().query(artworkUri, info, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex(info[0]));
				}
				if (cursor != null)
					cursor.close();
				break;
			case FETCHED_ARTWORK:
				path = artworkPath;
				break;

		}
		if(path!=null){
			return new File(path);
		}
		return null;
	}

	/** Save artwork to MediaStore **/
	private Uri saveAlbumArt(@NonNull final String path, @Nullable final Bitmap bm) {
		// The path is only checked to exist. The bitmap is what gets written.
		File file = new File(path);

		if(file.exists()){
			Uri uri = null;
			try {
				ContentResolver resolver = getContentResolver();
				Uri baseUri = Uri.parse("content://media/external/audio/albumart");
				// The existing row is deleted first, so the insert below leaves one art entry for
				// the album.
				resolver.delete(ContentUris.withAppendedId(baseUri, song.getAlbumId()), null, null);
				if(bm == null){
					// Returns the base uri after the delete when there is no bitmap to write.
					return baseUri;
				}
				OutputStream out = null;


				// For album id 42 the image is written to <external storage>/albumthumbs/42.
				String filename = Environment.getExternalStorageDirectory()
						.toString()
						+ "/albumthumbs/" + String.valueOf(song.getAlbumId());
				String folderFile = Environment.getExternalStorageDirectory()
						.toString() + "/albumthumbs";
				File mediaStorageDir = new File(folderFile);
		/* Create the storage directory if it does not exist*/
				if (!mediaStorageDir.exists()) {
					if (!mediaStorageDir.mkdirs()) {
						System.out.println("error");
						return baseUri;
					}
				}
				out = new FileOutputStream(filename);
				try {
					// JPEG at quality 75. The stream is closed in finally even if compress or
					// flush throws.
					bm.compress(Bitmap.CompressFormat.JPEG, 75, out);
					out.flush();
				} finally {
					out.close();
				}


				ContentValues values = new ContentValues();
				values.put("album_id",song.getAlbumId());
				values.put("_data", filename);
				// Links the album id to the written file. Returns the new row's uri, or null when
				// one of the caught exceptions happens.
				return resolver.insert(baseUri, values);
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
			return uri;
		}

		return null;

	}

	//endregion

	/** Initializes the action bar */
	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle("");
		// List navigation turns the action bar into the song selector filled in onCreate.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);

		applyPrimaryColor(getAccentColor());
	}

	/**
	 * Marks the artwork for deletion and shows the tinted default image. Clearing both sources
	 * makes getArtworkFile return null, so saving a single song only deletes the embedded artwork.
	 */
	static void resetArtwork(@NonNull final BaseEditInfoActivity instance) {
		instance.artworkState = DELETE_ARTWORK;
		instance.albumArt.setColorFilter(new PorterDuffColorFilter(instance.getAccentColor(), PorterDuff.Mode.MULTIPLY));
		instance.albumArt.setImageResource(R.drawable.default_artwork);
		instance.artworkUri = null;
		instance.artworkPath = null;
	}
	static void fetchArtwork(@NonNull final BaseEditInfoActivity instance) {
		// Does nothing when no song is loaded. The fetch result is applied through the activity in
		// FetchArtworkTask.
		if (instance.song != null)
			new FetchArtworkTask(instance, new BaseEditInfoBitmapCallback(instance)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, instance.song);
	}

	/**
	 * Discards any picked or fetched image (a fetched cache file is deleted) and reloads the
	 * song's current artwork. Saving then leaves the artwork unchanged.
	 */
	static void applyRemovedArtwork(@NonNull final BaseEditInfoActivity instance){
		instance.artworkState = REMOVED_ARTWORK;
		instance.clearTempArtwork();
		instance.updateArtwork();
	}
	/** Sets the texts for a given EditText */
	public static void setFieldText(String text, @NonNull EditText field) {
		// Null or empty text is shown as "Unknown". The write helpers treat "Unknown" in any case
		// as no value, so an untouched placeholder is never written. A real value "unknown" is
		// also never written.
		if (text == null || text.equalsIgnoreCase("") || text.equalsIgnoreCase(null)) {
			field.setText("Unknown");
		} else {
			field.setText(text);
		}
	}

	static void writeTagField(@NonNull final BaseEditInfoActivity instance, @NonNull final Tag tag,@NonNull FieldKey key,@Nullable String value) {
		if (value != null && !value.equalsIgnoreCase("Unknown")) {
			try {
				// setField replaces an existing value, and addField is used for a key the tag
				// lacks. The listed exceptions are logged, and the remaining fields are still
				// written.
				if (tag.hasField(key)) {
					tag.setField(key, value);
				} else {
					tag.addField(key, value);
				}
			} catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException
					| NullPointerException | NoSuchElementException e) {
				e.printStackTrace();
			}
		}
	}


	static void writeTagFieldIf(@NonNull final BaseEditInfoActivity instance, @NonNull final Tag tag,@NonNull FieldKey key,@Nullable String value,boolean apply) {
		// Same as writeTagField, but only when apply is true.
		if (apply && value != null && !value.equalsIgnoreCase("Unknown")) {
			try {
				if (tag.hasField(key)) {
					tag.setField(key, value);
				} else {
					tag.addField(key, value);
				}
			} catch (KeyNotFoundException | FieldDataInvalidException | NumberFormatException
					| NullPointerException | NoSuchElementException e) {
				e.printStackTrace();
			}
		}
	}

	private void clearTempArtwork() {
		// Each source's Picasso cache entry is invalidated, and a fetched image file is also
		// deleted from disk before the path is cleared.
		if (artworkUri != null) {
			ArtworkLoader.getInstance(this).invalidateCache(artworkUri.toString());
			artworkUri = null;
		}
		if (artworkPath != null) {
			ArtworkLoader.getInstance(this).invalidateCache("file:///" + artworkPath);
			new File(artworkPath).delete();
			artworkPath = null;
		}
		ArtworkLoader.getInstance(this).invalidateCache(AppUtils.getArtworkUrl(AppPreferences.getInstance(this).shouldPreferEmbedded(),song));
	}

	/** Reads tags from a file and keeps their values in the string fields **/
	public void readTags(@NonNull final AlbumEntry song) {
		// A song with no readable tag shows no values left from the song before it.
		title = artist = album = albumArtist = genre = producer = year = track = trackTotal = comment = lyrics = null;
		try {

			AudioFile audioFile = AudioFileIO.read(
					new File(song.getFilePath()));
			// A file without a tag makes getTag return null. The following call then throws, the
			// generic catch logs it, and the fields stay null, so they are shown as "Unknown".
			Tag tag = audioFile.getTag();
			title = tag.getFirst(FieldKey.TITLE);
			artist = tag.getFirst(FieldKey.ARTIST);
			album = tag.getFirst(FieldKey.ALBUM);
			albumArtist = audioFile.getTag().getFirst(FieldKey.ALBUM_ARTIST);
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
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * doInBackground sets the song field and the tag strings off the main thread, and
	 * onPostExecute shows them on it.
	 */
	class LoadSongTask extends AsyncTask<Integer, Object, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(final Integer... params) {
			// An index outside songIds, or missing ids, leaves song and the tag strings as they
			// were.
			if (songIds != null && selectedIndex < songIds.length) {
				long id = songIds[selectedIndex];
				song = MediaQuery.getSongById(BaseEditInfoActivity.this, id);
				// A failed lookup sets song to null. onPostExecute then leaves the fields showing
				// the previous song's text, and save reports that it cannot edit.
				if (song != null) {
					readTags(song);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(final String res) {
			super.onPostExecute(res);

			// Set the boxes
			if(song!=null){

				updateArtwork();
				setFieldText(title, titleField);
				setFieldText(artist, artistField);
				setFieldText(album, albumField);
				setFieldText(albumArtist, albumArtistField);
				setFieldText(genre, genreField);
				setFieldText(producer, producerField);
				setFieldText(year, yearField);
				setFieldText(track, trackField);
				setFieldText(trackTotal, trackTotalField);
				setFieldText(comment, commentsField);
				setFieldText(lyrics, lyricsField);

			}

		}
	}


	public void webSearch(){
		if (song == null) return;
		// Searches by title alone. A device without a web search handler gets a toast instead of a
		// crash.
		final String searchStr = song.getTitle();
		final Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.putExtra(SearchManager.QUERY, searchStr);
		try {
			startActivity(intent);
		}catch (ActivityNotFoundException e){
			AppUtils.showToast(this,"No Browser found to google search on",Toast.LENGTH_LONG);
		}

	}

}
