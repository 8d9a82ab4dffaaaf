/*
 * Produces bitmaps for media items from several sources: album art from the media content
 * provider, pictures embedded in audio files, sampled decodes of image files, 2x2 collages of up
 * to four covers, and remote artwork. Remote artwork is downloaded into the PlayerImagesCaches
 * directory and reused on later calls. fetchImageCached and loadCustomImage take
 * semicolon-separated keys whose second field selects the kind of image. fetchImageCached checks
 * the cache file first, then network state and preferences, then asks the remote API for an image
 * URL and streams that image to disk. Collages are built by scaling pairs of covers into half-size
 * tiles with combineHorizontal and stacking two such rows with combineVertical.
 */
package app.media.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import app.media.api.AlbumInfo;
import app.media.api.AlbumResponse;
import app.media.api.ApiClient;
import app.media.api.ArtistResponse;
import app.media.api.ImageSize;
import app.media.api.ResponseParser;
import app.media.model.AlbumEntry;
import app.media.model.AlbumItem;
import app.media.storage.StorageUtils;

public class AlbumArtLoader {

    /**
     * Created lazily by getInstance, which has no locking around the null check.
     */
    private static AlbumArtLoader instance;

    public static AlbumArtLoader getInstance() {
        if (instance == null) {
            instance = new AlbumArtLoader();
        }
        return instance;
    }

    /**
     * Cache file names are "<prefix>_<mediaId>" inside PlayerImagesCaches, the same scheme
     * fetchImageCached uses with the key's second field as the prefix; prefix 2 and id 17 give the
     * file "2_17".
     */
    public File getCacheFile(Context context, int prefix, long mediaId) {
        return new File(StorageUtils.getDirectory(context, "PlayerImagesCaches"), prefix + "_" + mediaId);
    }

    /**
     * Returns the fallback for null or non-numeric text, e.g. "42" gives 42 while "4x" gives or.
     */
    public long parseLongOr(String str, int or) {
        if (str == null) {
            return or;
        }
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException unused) {
            return or;
        }
    }
    /**
     * Returns the parsed value, or i when the text is not a number; null text yields 2.
     */
    private int parseIntOr(String str, int i) {
        if (str == null) {
            return 2;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException unused) {
            return i;
        }
    }
    public static Bitmap decodeSampled(String path) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions: decodeFile returns no bitmap here but
            // fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int height = options.outHeight;
            int width = options.outWidth;
            int sampleSize = 1;
            // Images no larger than 1024 on either side decode at full size. Otherwise the shorter
            // side is divided by 1024 and rounded, e.g. 3000x2000 gives round(1.95) = 2.
            if (height > 1024 || width > 1024) {
                if (width > height) {
                    sampleSize = Math.round(height / 1024.0f);
                } else {
                    sampleSize = Math.round(width / 1024.0f);
                }
                // The sample size then grows until the sampled pixel count is at most 2097152. For
                // 3000x2000 (6,000,000 pixels) size 2 gives 1,500,000, so it stays 2. For 1100x400
                // rounding gives 0, the division by zero yields infinity, and the loop raises the
                // size to 1.
                float pixels = width * height;
                float maxPixels = 2097152;
                while (pixels / (sampleSize * sampleSize) > maxPixels) {
                    sampleSize++;
                }
            }
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Returns null for a null string, for a stream that cannot be opened or decoded (the error is
     * printed and swallowed), and on out-of-memory.
     */
    public Bitmap loadBitmapFromUri(Context context, String uristring) {
        if (uristring == null) {
            return null;
        }
        Bitmap bitmap = null;
        Uri uri = Uri.parse(uristring);
        Log.e("tag", uri.toString());
        ContentResolver contentResolver = context.getContentResolver();
        InputStream openInputStream = null;
        try {
            Options options = new Options();
            // Dither and quality-over-speed are switched off only when FileUtils reports a release
            // before Marshmallow; RGB_565 is requested on every release.
            if (!FileUtils.isMarshmallowOrLater()) {
                options.inDither = false;
                options.inPreferQualityOverSpeed = false;
            }
            options.inPreferredConfig = Config.RGB_565;
            openInputStream = contentResolver.openInputStream(uri);
            if (openInputStream != null) {
                bitmap = BitmapFactory.decodeStream(openInputStream, null, options);
                openInputStream.close();
                // A decoded bitmap that reports no config is copied into a mutable RGB_565 bitmap,
                // so callers get a known format.
                if (bitmap != null && bitmap.getConfig() == null) {
                    bitmap = bitmap.copy(Config.RGB_565, true);
                }
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
            // The stream is closed here because the close on the success path is skipped when
            // decoding throws.
            if (openInputStream != null) {
                try {
                    openInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return bitmap;
    }
    /**
     * Tries sizes from extra large down to unknown and returns the first non-null URL, or null if
     * the info has none at any size.
     */
    private static String pickBestUrl(AlbumInfo albumInfo) {
        ImageSize[] imageSizes = {ImageSize.EXTRALARGE, ImageSize.LARGE, ImageSize.MEDIUM, ImageSize.SMALL, ImageSize.UNKNOWN};
        String url = null;
        for (int i = 0; i < imageSizes.length; i++) {
            url = albumInfo.getImageUrl(imageSizes[i]);
            if (url != null) {
                break;
            }
        }
        return url;
    }
    /**
     * which 2 looks up album art and which 3 looks up artist images. Any other value, empty names
     * or a disabled download preference return null, and so does a lookup that parses to nothing.
     */
    protected String fetchRemoteImageUrl(Context context, String artistName, String albumName, int which) {
        switch (which) {
            case 2:
                if (!TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(albumName)
                        && AppPreferences.getInstance(context).getBoolean("download_missing_artwork", true)) {
                    // The artist is resolved first, and the name the service returns replaces the
                    // caller's name in the album query.
                    AlbumInfo albumInfo = ArtistResponse.lookupArtist(context, artistName);
                    if (albumInfo == null) {
                        return null;
                    }
                    artistName = albumInfo.getName();
                    Map<String, String> params = new HashMap<>();
                    params.put("artist", artistName);
                    params.put("album", albumName);
                    AlbumResponse albumResponse = ResponseParser.parse(
                            ApiClient.getInstance(context).request("album.getInfo", "YOUR_API_KEY", params), AlbumResponse.class);
                    return albumResponse != null ? pickBestUrl(albumResponse) : null;
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(artistName) && AppPreferences.getInstance(context).getBoolean("download_missing_artist_images", true)) {
                    Locale locale = Locale.getDefault();
                    Map<String, String> params = new WeakHashMap<>();
                    params.put("artist", artistName);
                    // A lang parameter is added only when the default locale has a non-empty
                    // language code.
                    if (!(locale == null || locale.getLanguage().length() == 0)) {
                        params.put("lang", locale.getLanguage());
                    }
                    ArtistResponse artistResponse = ResponseParser.parse(
                            ApiClient.getInstance(context).request("artist.getInfo", "YOUR_API_KEY", params),
                            ArtistResponse.class);
                    return artistResponse != null ? pickBestUrl(artistResponse) : null;
                } else {
                    break;
                }
        }
        return null;
    }
    public Bitmap getAlbumArt(Context context, Long albumId) {
        return loadBitmapFromUri(context, ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId).toString());
    }

    /**
     * Scales dp by densityDpi over the 160 baseline, e.g. 150dp at 480dpi gives 450 pixels.
     */
    public float dpToPixels(Context context, float dp) {
        return context.getResources().getDisplayMetrics().densityDpi / 160.0F * dp;
    }

    /**
     * Builds a width x height collage from at most 4 loaded covers. With 3 covers the fourth tile
     * repeats the first. With 2 covers both rows show the same pair. A single cover is returned
     * unscaled. A list of one entry returns that entry's art, and an empty or null list returns
     * null.
     */
    public Bitmap buildCollage(List<AlbumEntry> entries, Context context, int width , int height )
    {
        if (entries == null)
            return null;
        // Holds the album id of the previous entry; starting at -1 makes the first entry load.
        Long lastAlbumId = -1L;
        int i = entries.size();
        Bitmap bitmap = null;
        if (i > 1)
        {
            Bitmap[] covers;
            // The array holds at most four covers. Entries without art use no slot, so count can
            // end below the array length; with count 0 the result stays null.
            if (entries.size() < 4) {
                covers = new Bitmap[entries.size()];
            } else {
                covers = new Bitmap[4];
            }
            int count = 0;
            for (AlbumEntry albumEntry :entries)
            {
                if (count >= 4) {
                    break;
                }

                // consecutive entries of the same album are only drawn once
                if (lastAlbumId != albumEntry.getAlbumId())
                {
                    lastAlbumId = albumEntry.getAlbumId();
                    Bitmap art = getAlbumArt(context, lastAlbumId);
                    if (art != null)
                    {
                        covers[count] = art;
                        count +=1;
                    }
                }
            }

            switch (count)
            {
                case 4:
                    bitmap = combineVertical(combineHorizontal(covers[0], covers[1], width, height),
                            combineHorizontal(covers[2], covers[3], width, height), width, height);
                    break;
                case 3:
                    bitmap = combineVertical(combineHorizontal(covers[0], covers[1], width, height),
                            combineHorizontal(covers[2], covers[0], width, height), width, height);
                    break;
                case 2:
                    bitmap = combineVertical(combineHorizontal(covers[0], covers[1], width, height),
                            combineHorizontal(covers[0], covers[1], width, height), width, height);
                    break;
                case 1:
                    bitmap = covers[0];
                    break;
                case 0:
                    break;
            }

        }
        else if (entries.size() > 0)
        {
            bitmap = getAlbumArt(context, entries.get(0).getAlbumId());
        }
        return bitmap;
    }
    /**
     * Expects both inputs at full width x height size. The second is drawn from height/2 downward
     * and covers the blank lower half of the first.
     */
    public Bitmap combineVertical(Bitmap top, Bitmap bottom, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(top, 0.0F, 0.0F, null);
        // height/2 uses integer division, e.g. a height of 451 starts the bottom row at pixel 225.
        canvas.drawBitmap(bottom, 0.0F, (float) (height / 2), null);
        return bitmap;
    }

    /**
     * Scales both inputs to half width and half height and draws them side by side in the top half
     * of a new full-size bitmap, leaving the lower half blank for combineVertical. A 450x450
     * target gives two 225x225 tiles at x 0 and x 225.
     */
    public Bitmap combineHorizontal(Bitmap left, Bitmap right, int width, int height) {
        int halfWidth = width / 2;
        int halfHeight = height / 2;
        left = Bitmap.createScaledBitmap(left, halfWidth, halfHeight, false);
        right = Bitmap.createScaledBitmap(right, halfWidth, halfHeight, false);
        Bitmap result = Bitmap.createBitmap(width, height, Config.RGB_565);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(left, 0.0F, 0.0F, null);
        canvas.drawBitmap(right, (float) halfWidth, 0.0F, null);
        return result;
    }
    /**
     * Uses the same tiling as buildCollage, but over the artist's albums from MediaQuery and
     * without skipping repeated album ids. A null or empty list returns null, and a single album
     * returns its art directly.
     */
    public Bitmap buildAlbumCollage(long artistId, Context context, int width , int height) {

        Log.e("urlrec",""+artistId);
        List<AlbumItem> list = MediaQuery.getAlbumsForArtist(context, artistId, null);
        Bitmap bitmap = null;
        Bitmap[] covers=null;
        if (list != null)
        {
            int i = list.size();
            if (i > 1)
            {
                if (list.size() < 4) {
                    covers = new Bitmap[list.size()];
                } else {
                    covers = new Bitmap[4];
                }
                // i is reused here as the count of covers actually loaded.
                i = 0;
                for (AlbumItem albumItem : list) {
                    if (i >= 4) {
                        break;
                    }
                    Bitmap art = getAlbumArt(context, albumItem.getAlbumId());
                    if (art != null)
                    {
                        covers[i] = art;
                        i +=1;
                    }
                }

                switch (i)
                {
                    case 4:
                        bitmap = combineVertical(combineHorizontal(covers[0], covers[1], width, height),
                                combineHorizontal(covers[2], covers[3], width, height), width, height);
                        break;
                    case 3:
                        bitmap = combineVertical(combineHorizontal(covers[0], covers[1], width, height), combineHorizontal(covers[2], covers[0], width, height), width, height);
                        break;
                    case 2:
                        bitmap = combineVertical(combineHorizontal(covers[0], covers[1], width, height), combineHorizontal(covers[0], covers[1], width, height), width, height);
                        break;
                    case 1:
                        bitmap = covers[0];
                        break;
                    case 0:break;
                }

            }
            else if (list.size() > 0)
            {
                bitmap = getAlbumArt(context, list.get(0).getAlbumId());
            }
        }
        return bitmap;
    }

    /**
     * The chosen list goes to buildCollage, which returns null if the query gives null.
     */
    public Bitmap buildCollageForIds(long genreId, long playlistId, Context context, int width, int height) {
        List<AlbumEntry> list = null;
        // A positive genre id takes precedence. Otherwise the playlist id selects the entries.
        if (genreId > 0) {
            list = MediaQuery.getSongsForGenre(context, genreId);
        } else {
            list = MediaQuery.getSongsForPlaylist(context, playlistId);
        }
       return buildCollage( list, context,width, height);
    }
    /**
     * Reads the picture embedded in the audio file at path. A null path, an empty path, a file
     * with no embedded picture or any exception falls back to the album-art provider.
     */
    public Bitmap getEmbeddedArt(Context context, long albumId, String path) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            if (path != null)
            {
                if (!path.equalsIgnoreCase(""))
                {
                    mediaMetadataRetriever.setDataSource(path);
                    byte[] picture = mediaMetadataRetriever.getEmbeddedPicture();
                    mediaMetadataRetriever.release();
                    if (picture != null) {
                        return BitmapFactory.decodeByteArray(picture, 0, picture.length);
                    }
                }
            }
            else
            {
                return getAlbumArt(context, albumId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return getAlbumArt(context, albumId);
        }
        return getAlbumArt(context, albumId);
    }

    public Bitmap fetchImageCached(Context context, String artworkKey, boolean wifionly) {
        String[] parts = artworkKey.split(";");

        File cacheDir = StorageUtils.getDirectory(context, "PlayerImagesCaches");
        Uri contentUri = Uri.parse(parts[2]);
        String mediaId = ""+ContentUris.parseId(contentUri);


        File file = new File(cacheDir, parts[1] + "_" + mediaId);
        // A cached file that decodes is returned without touching the network. One that fails to
        // decode falls through and may be downloaded again and overwritten.
        if (file.exists()) {
            Bitmap bitmap = decodeSampled(file.toString());
            if (bitmap != null)  return bitmap;

        }

        // state becomes true only when an allowed network is connected or connecting. With a null
        // context it stays false and the method returns null.
        boolean state=false;

        if (context != null) {
            // the wifi-only preference is skipped when wifionly is passed as true
            if (wifionly) {
                wifionly = false;
            } else {
                // Otherwise the only_on_wifi preference, true by default, decides whether networks
                // other than Wi-Fi may be used.
                wifionly = AppPreferences.getInstance(context).getBoolean("only_on_wifi", true);
            }

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();



            // Wi-Fi is used whenever it is connected or connecting; mobile and other network types
            // are used only when wifionly is false. For example, wifionly false on connected
            // mobile data gives state true.
            if (activeNetwork != null) {
                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    state = activeNetwork.isConnectedOrConnecting();
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                    if (wifionly) {
                        state = false;
                    } else {
                        state = activeNetwork.isConnectedOrConnecting();
                    }
                } else if (wifionly) {
                    state = false;
                } else {
                    state = activeNetwork.isConnectedOrConnecting();
                }
            }
            Log.e("status","state is"+state);
        }
        String url = null;
        if ( state)
        {
            // Kind 3 queries artist images with no album name, while kinds 1 and 2 also pass field
            // 4.
            switch (parseIntOr(parts[1], 0)) {
                case 1:
                    url = fetchRemoteImageUrl(context, parts[3], parts[4], parseIntOr(parts[1], 0));
                    break;
                case 2:
                    url = fetchRemoteImageUrl(context, parts[3], parts[4], parseIntOr(parts[1], 0));
                    break;
                case 3:
                    url = fetchRemoteImageUrl(context, parts[3], null, parseIntOr(parts[1], 0));

                default:
                    break;
            }

            if (url != null) {
                Log.e("url", url);
                File downloadDir = StorageUtils.getDirectory(context, "PlayerImagesCaches");
                if (!downloadDir.exists()) {
                    // mkdir creates only the last directory level.
                    downloadDir.mkdir();
                }

                BufferedOutputStream bufferedOutputStream = null;
                BufferedInputStream bufferedInputStream = null;
                HttpURLConnection httpURLConnection=null;
                URL u=null;
                try {
                    File downloadFile = new File(downloadDir, parts[1] + "_" + mediaId);
                    Log.e("filepath",downloadFile.getPath()+"  "+downloadFile.getName());
                    u = new URL(url);
                    httpURLConnection = (HttpURLConnection) u.openConnection();
                    // Only an HTTP 200 response is saved. Any other status, or an IOException,
                    // sets file to null so that the old cache file is not decoded afterwards.
                    if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 1024);
                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(downloadFile), 1024);
                        // Copies one byte at a time through 1024-byte buffers until end of stream;
                        // the output is flushed when it is closed in the finally block.
                        while (true) {
                            int b = bufferedInputStream.read();
                            if (b == -1)
                                break;
                            bufferedOutputStream.write(b);

                        }
                        file = downloadFile;
                        httpURLConnection.disconnect();
                    } else {
                        httpURLConnection.disconnect();
                        file = null;
                    }

                }
                catch (IOException e) {
                    e.printStackTrace();
                    file = null;
                }
                finally {
                    // Disconnecting again here covers the exception path, and closing the output
                    // stream writes out any bytes still buffered.
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                    if (bufferedOutputStream != null) {
                        try {
                            bufferedOutputStream.close();
                        } catch (IOException unused) {
                        }
                    }

                }

                if(file !=null)
                    {
                        // The downloaded file goes through the same sampled decode as a cache hit;
                        // if that decode fails, the method returns null.
                        Bitmap bitmap = decodeSampled(file.toString());
                        if (bitmap != null) {
                            return bitmap;
                        }
                    }
            }
        }

        return null;

    }
    /**
     * Handles only strings starting with "custom:", split on ';' with the kind in field 1; any
     * other string or kind returns null. Collages are 150dp square. Kind 1 loads embedded art for
     * the path in field 5 (album id in field 2) or, with five or fewer fields, the URI in field 2.
     * Kind 2 loads that URI. Kind 3 builds an artist collage, 4 a genre collage, 5 a playlist
     * collage, 6 a collage of entries for a path, and 7 a video thumbnail.
     */
    public Bitmap loadCustomImage(Context context, String dataString) {
        if (dataString.startsWith("custom:")) {
            String[] split = dataString.split(";");
            int width = (int) getInstance().dpToPixels(context, 150.0f);
            int height = width;
            switch (parseIntOr(split[1], 0)) {

                case 1:
                    if (split.length > 5) {
                        return getInstance().getEmbeddedArt(context, parseLongOr(split[2], 0), split[5]);
                    }
                    return getInstance().loadBitmapFromUri(context, split[2]);
                case 2:
                    return getInstance().loadBitmapFromUri(context, split[2]);

                case 3:
                    if (split.length > 2) {
                        return getInstance().buildAlbumCollage(parseLongOr(split[2], 0), context, width, height);
                    }

                    break;
                case 4:
                    if (split.length > 2) {
                        return getInstance().buildCollageForIds(parseLongOr(split[2], 0), -1, context, width, height);
                    }
                    break;
                case 5:
                    if (split.length > 2) {
                        return getInstance().buildCollageForIds(-1, parseLongOr(split[2], 0), context, width, height);
                    }
                    break;
                case 6:
                    return getInstance().buildCollage(split[2] != null ? MediaQuery.queryEntriesForPath(context, split[2]) : null, context, width, height);
                case 7:
                        Bitmap frame=null;
                        String path= split[2];
                        // The thumbnail is requested a second time when the first call returns
                        // null; a second null is returned as it is.
                        frame=ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                       if (frame==null)
                       {
                           frame = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
                       }
                       return frame;
            }
        }
        return null;
    }
}
