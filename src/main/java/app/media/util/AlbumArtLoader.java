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

/**
 * Singleton that loads artwork from MediaStore, embedded tags, or a remote lookup cached on disk.
 * It also builds collages of up to 2x2 covers.
 */
public class AlbumArtLoader {

    private static AlbumArtLoader instance;

    public static AlbumArtLoader getInstance() {
        if (instance == null) {
            instance = new AlbumArtLoader();
        }
        return instance;
    }

    /**
     * The name "<prefix>_<mediaId>" (for example "2_42") must match the name fetchImageCached
     * builds in the same directory.
     */
    public File getCacheFile(Context context, int prefix, long mediaId) {
        return new File(StorageUtils.getDirectory(context, "PlayerImagesCaches"), prefix + "_" + mediaId);
    }

    /**
     * Returns or for null or unparsable input. Example: "12x" gives or.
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
     * A null string yields 2 whatever i is. An unparsable string yields i.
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
    /**
     * The first decode reads only the bounds. The sample size then starts at the smaller side
     * divided by 1024 and grows until the decoded pixel count is at most 2097152. Example:
     * 4000x3000 gives round(3000/1024)=3, and 12000000/9 is about 1.33M, so 3 is kept. If the
     * smaller side is under 512 the start is 0, and the loop raises it to at least 1.
     */
    public static Bitmap decodeSampled(String str) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(str, options);
            int i = options.outHeight;
            int i2 = options.outWidth;
            int i4 = 1;
            if (i > 1024 || i2 > 1024) {
                if (i2 > i) {
                    i4 = Math.round(((float) i) / 1024.0f);
                } else {
                    i4 = Math.round(((float) i2) / 1024.0f);
                }
                float f = (float) (i2 * i);
                float f2 = (float) 2097152;
                while (f / ((float) (i4 * i4)) > f2) {
                    i4++;
                }
            }
            options.inSampleSize = i4;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(str, options);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Decodes into RGB_565, which uses two bytes per pixel. Returns null for a null string, an
     * unopenable stream or a failed decode.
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
            Config rgb_565 = Config.RGB_565;
            if (!FileUtils.isMarshmallowOrLater()) {
                options.inDither = false;
                options.inPreferQualityOverSpeed = false;
            }
            options.inPreferredConfig = rgb_565;
            openInputStream = contentResolver.openInputStream(uri);
            if (openInputStream != null) {
                bitmap = BitmapFactory.decodeStream(openInputStream, null, options);
                openInputStream.close();
                // A bitmap whose config is not one of the public values reports null. It is copied
                // to a mutable RGB_565 bitmap.
                if (bitmap != null && bitmap.getConfig() == null) {
                    bitmap = bitmap.copy(Config.RGB_565, true);
                }
            }
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            e.printStackTrace();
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
     * Takes the largest available image first. Returns null if no size has a URL.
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
     * which 2 looks up album art and which 3 looks up an artist image. Any other value, including
     * 1, returns null. Each lookup is gated by its preference, which defaults to true.
     */
    protected String fetchRemoteImageUrl(Context context, String artistName, String albumName, int which) {
        switch (which) {
            case 2:
                if (!TextUtils.isEmpty(artistName) && !TextUtils.isEmpty(albumName)
                        && AppPreferences.getInstance(context).getBoolean("download_missing_artwork", true)) {
                    // The album request uses the artist name returned by the lookup, not the name
                    // passed in.
                    AlbumInfo albumInfo = ArtistResponse.lookupArtist(context, artistName);
                    if (albumInfo == null) {
                        return null;
                    }
                    artistName = albumInfo.getName();
                    Map<String, String> params = new HashMap<>();
                    params.put("artist", artistName);
                    params.put("album", albumName);
                    AlbumResponse albumResponse = (AlbumResponse) ResponseParser.parse(
                            ApiClient.getInstance(context).request("album.getInfo", "YOUR_API_KEY", params), AlbumResponse.class);
                    return albumResponse != null ? pickBestUrl(albumResponse) : null;
                }
                break;
            case 3:
                if (!TextUtils.isEmpty(artistName) && AppPreferences.getInstance(context).getBoolean("download_missing_artist_images", true)) {
                    Locale locale = Locale.getDefault();
                    Map<String, String> params2 = new WeakHashMap<>();
                    params2.put("artist", artistName);
                    // The language is sent only when the default locale has a non-empty language
                    // code.
                    if (!(locale == null || locale.getLanguage().length() == 0)) {
                        params2.put("lang", locale.getLanguage());
                    }
                    ArtistResponse artistResponse = (ArtistResponse) ResponseParser.parse(
                            ApiClient.getInstance(context).request("artist.getInfo", "YOUR_API_KEY", params2),
                            ArtistResponse.class);
                    return artistResponse != null ? pickBestUrl(artistResponse) : null;
                } else {
                    break;
                }
        }
        return null;
    }
    public Bitmap getAlbumArt(Context context, Long paramLong) {
        return loadBitmapFromUri(context, ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), paramLong).toString());
    }

    /**
     * dp to px through densityDpi/160. Example: 150 dp at 480 dpi is 450 px.
     */
    public float dpToPixels(Context context, float paramX) {
        return context.getResources().getDisplayMetrics().densityDpi / 160.0F * paramX;
    }

    /**
     * Builds a first x second collage from at most 4 loaded covers. With 3 covers the fourth tile
     * repeats the first. With 2 covers both rows show the same pair. A single cover is returned
     * unscaled. A list of one entry returns that entry's art, and an empty or null list returns
     * null.
     */
    public Bitmap buildCollage(List<AlbumEntry> paramList, Context paramContext, int first , int second )
    {
        if (paramList == null)
            return null;
        // Starts at -1 so the first entry always loads its art.
        Long ids=(long)-1;
        int i = paramList.size();
        Bitmap bitmap = null;
        int s;
        if (i > 1)
        {
            Bitmap[] arrayOfBitmap;
            if (paramList.size() < 4) {
                arrayOfBitmap = new Bitmap[paramList.size()];
            } else {
                arrayOfBitmap = new Bitmap[4];
            }
            int allid = 0;
            for (AlbumEntry albumEntry :paramList)
            {
                if (allid >= 4) {
                    break;
                }

                // consecutive entries of the same album are only drawn once
                if (ids.longValue() != albumEntry.getAlbumId())
                {
                    ids = albumEntry.getAlbumId();
                    Bitmap localBitmap = getAlbumArt(paramContext, ids);
                    if (localBitmap != null)
                    {
                        arrayOfBitmap[allid] = localBitmap;
                        // The count grows only for covers that loaded, so it never exceeds the
                        // array length min(size, 4).
                        allid +=1;
                    }
                }
            }

            s=allid;
            switch (s)
            {
                case 4:
                    bitmap = combineVertical(combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second),
                            combineHorizontal(arrayOfBitmap[2], arrayOfBitmap[3], first, second), first, second);
                    break;
                case 3:
                    bitmap = combineVertical(combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second),
                            combineHorizontal(arrayOfBitmap[2], arrayOfBitmap[0], first, second), first, second);
                    break;
                case 2:
                    bitmap = combineVertical(combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second),
                            combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second), first, second);
                    break;
                case 1:
                    bitmap = arrayOfBitmap[0];
                    break;
                case 0:
                    break;
            }

        }
        else if (paramList.size() > 0)
        {
            bitmap = getAlbumArt(paramContext, paramList.get(0).getAlbumId());
        }
        return bitmap;
    }
    /**
     * Expects both inputs at full first x second size. The second is drawn from second/2 downward
     * and covers the blank lower half of the first.
     */
    public Bitmap combineVertical(Bitmap paramBitmap1, Bitmap paramBitmap2, int paramInt1, int paramInt2) {
        Bitmap bitmap = Bitmap.createBitmap(paramInt1, paramInt2, Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(paramBitmap1, 0.0F, 0.0F, null);
        canvas.drawBitmap(paramBitmap2, 0.0F, (float) (paramInt2 / 2), null);
        return bitmap;
    }

    /**
     * Scales both covers to a half-width, half-height tile side by side and leaves the lower half
     * blank. Example: 450x450 gives two 225x225 tiles. With an odd width the last pixel column
     * stays blank.
     */
    public Bitmap combineHorizontal(Bitmap paramBitmap1, Bitmap paramBitmap2, int first, int second) {
        int firsthalf = first / 2;
        int secondhalf = second / 2;
        paramBitmap1 = Bitmap.createScaledBitmap(paramBitmap1, firsthalf, secondhalf, false);
        paramBitmap2 = Bitmap.createScaledBitmap(paramBitmap2, firsthalf, secondhalf, false);
        Bitmap respresult = Bitmap.createBitmap(first, second, Config.RGB_565);
        Canvas canvas = new Canvas(respresult);
        canvas.drawBitmap(paramBitmap1, 0.0F, 0.0F, null);
        canvas.drawBitmap(paramBitmap2, (float) firsthalf, 0.0F, null);
        return respresult;
    }
    /**
     * Same layout as buildCollage, built from the albums query. Covers are not deduplicated here.
     */
    public Bitmap buildAlbumCollage(long album_id, Context paramContext, int first , int second) {

        Log.e("urlrec",""+album_id);
        List<AlbumItem> list = MediaQuery.getAlbumSongs(paramContext, Long.valueOf(album_id), null);
        Bitmap bitmap = null;
        Bitmap[] arrayOfBitmap=null;
        if (list != null)
        {
            int i = list.size();
            if (i > 1)
            {
                if (list.size() < 4) {
                    arrayOfBitmap = new Bitmap[list.size()];
                } else {
                    arrayOfBitmap = new Bitmap[4];
                }
                i = 0;
                for (AlbumItem albumItem : list) {
                    if (i >= 4) {
                        break;
                    }
                    Bitmap localBitmap = getAlbumArt(paramContext, albumItem.getAlbumId());
                    if (localBitmap != null)
                    {
                        arrayOfBitmap[i] = localBitmap;
                        i +=1;
                    }
                }

                int s=i;
                switch (s)
                {
                    case 4:
                        bitmap = combineVertical(combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second),
                                combineHorizontal(arrayOfBitmap[2], arrayOfBitmap[3], first, second), first, second);
                        break;
                    case 3:
                        bitmap = combineVertical(combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second), combineHorizontal(arrayOfBitmap[2], arrayOfBitmap[0], first, second), first, second);
                        break;
                    case 2:
                        bitmap = combineVertical(combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second), combineHorizontal(arrayOfBitmap[0], arrayOfBitmap[1], first, second), first, second);
                        break;
                    case 1:
                        bitmap = arrayOfBitmap[0];
                        break;
                    case 0:break;
                }

            }
            else if (list.size() > 0)
            {
                bitmap = getAlbumArt(paramContext, list.get(0).getAlbumId());
            }
        }
        return bitmap;
    }

    public Bitmap buildCollageForIds(long album_id, long song_id, Context paramContext, int first, int second) {
        List<AlbumEntry> list = null;
        // A positive album id takes precedence. Otherwise the song id selects the entries.
        if (album_id > 0) {
            list = MediaQuery.getSongsForGenre(paramContext, Long.valueOf(album_id));
        } else {
            list = MediaQuery.getSongsForPlaylist(paramContext, Long.valueOf(song_id));
        }
       return buildCollage( list, paramContext,first, second);
    }
    /**
     * Falls back to MediaStore art when the path is null or empty, has no embedded picture, or
     * cannot be read.
     */
    public Bitmap getEmbeddedArt(Context paramContext, long paramLong, String paramString) {
        try {
            MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
            if (paramString != null)
            {
                if (!paramString.equalsIgnoreCase(""))
                {
                    mediaMetadataRetriever.setDataSource(paramString);
                    byte[] arrayOfByte = mediaMetadataRetriever.getEmbeddedPicture();
                    mediaMetadataRetriever.release();
                    if (arrayOfByte != null) {
                        return BitmapFactory.decodeByteArray(arrayOfByte, 0, arrayOfByte.length);
                    }
                }
            }
            else
            {
                return getAlbumArt(paramContext, paramLong);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return getAlbumArt(paramContext, paramLong);
        }
        return getAlbumArt(paramContext, paramLong);
    }

    public Bitmap fetchImageCached(Context paramContext, String paramString, boolean wifionly) {
        String[] arrayOfString = paramString.split(";");

        File file2 = StorageUtils.getDirectory(paramContext, "PlayerImagesCaches");
        String contentUri = arrayOfString[2];
        int flag = MediaQuery.defaultQueryFlag;
        Uri android1 = Uri.parse(contentUri);
        String str = ""+ContentUris.parseId(android1);


        File file = new File(file2, arrayOfString[1] + "_" + str);
        // A cached file is returned before any network check. If the cached file fails to decode,
        // the download path is tried instead.
        if (file.exists()) {
            Bitmap bitmap = decodeSampled(file.toString());
            if (bitmap != null)  return bitmap;

        }

        boolean state=false;

        if (paramContext != null) {
            // the wifi-only preference is skipped when wifionly is passed as true
            if (wifionly) {
                wifionly = false;
            } else {
                wifionly = AppPreferences.getInstance(paramContext).getBoolean("only_on_wifi", true);
            }

            ConnectivityManager cm = (ConnectivityManager) paramContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();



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
        boolean status=state;
        if ( status)
        {
            switch (parseIntOr(arrayOfString[1], 0)) {
                case 1:
                    url = fetchRemoteImageUrl(paramContext, arrayOfString[3], arrayOfString[4], parseIntOr(arrayOfString[1], 0));
                    break;
                case 2:
                    url = fetchRemoteImageUrl(paramContext, arrayOfString[3], arrayOfString[4], parseIntOr(arrayOfString[1], 0));
                    break;
                // There is no break here, so control falls into default, which does nothing.
                case 3:
                    url = fetchRemoteImageUrl(paramContext, arrayOfString[3], null, parseIntOr(arrayOfString[1], 0));

                default:
                    break;
            }

            if (url != null) {
                Log.e("url", url);
                String str1="PlayerImagesCaches";
                File file3 = StorageUtils.getDirectory(paramContext, str1);
                // mkdir creates only the last directory level.
                if (!file3.exists()) {
                    file3.mkdir();
                }

                BufferedOutputStream bufferedOutputStream = null;
                BufferedInputStream bufferedInputStream = null;
                HttpURLConnection httpURLConnection=null;
                URL u=null;
                try {
                    File file1 = new File(file3, arrayOfString[1] + "_" + str);
                    Log.e("filepath",file1.getPath()+"  "+file1.getName());
                    u = new URL(url);
                    httpURLConnection = (HttpURLConnection) u.openConnection();
                    // Only an HTTP 200 response is saved. Any other code leaves file null, and the
                    // method returns null.
                    if (httpURLConnection.getResponseCode() == 200) {
                        bufferedInputStream = new BufferedInputStream(httpURLConnection.getInputStream(), 1024);
                        bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(file1), 1024);
                        while (true) {
                            int b = bufferedInputStream.read();
                            if (b == -1)
                                break;
                            bufferedOutputStream.write(b);

                        }
                        file = file1;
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

                // The finally block has already closed the output stream, flushing its buffer, so
                // the whole file is on disk before it is decoded.
                if(file !=null)
                    {
                        Bitmap activeNetwork2 = decodeSampled(file.toString());
                        if (activeNetwork2 != null) {
                            return activeNetwork2;
                        }
                    }
            }
        }

        return null;

    }
    /**
     * Handles only "custom:" strings. split[1] selects the source, and collages are 150 dp square.
     * A type that does not parse becomes 0 and returns null.
     */
    public Bitmap loadCustomImage(Context context, String dataString) {
        if (dataString.startsWith("custom:")) {
            String[] split = dataString.split(";");
            int w = (int) getInstance().dpToPixels(context, 150.0f);
            int htld = w;
            switch (parseIntOr(split[1], 0)) {

                case 1:
                    // A sixth field is read as a file path for embedded art. Without it, split[2]
                    // is treated as a URI.
                    if (split.length > 5) {
                        // If split[2] does not parse, media id 0 is passed as the fallback.
                        return getInstance().getEmbeddedArt(context, parseLongOr(split[2], 0), split[5]);
                    }
                    return getInstance().loadBitmapFromUri(context, split[2]);
                case 2:
                    return getInstance().loadBitmapFromUri(context, split[2]);

                case 3:
                    if (split.length > 2) {
                        return getInstance().buildAlbumCollage(parseLongOr(split[2], 0), context, w, htld);
                    }

                    break;
                case 4:
                    if (split.length > 2) {
                        return getInstance().buildCollageForIds(parseLongOr(split[2], 0), -1, context, w, htld);
                    }
                    break;
                case 5:
                    if (split.length > 2) {
                        return getInstance().buildCollageForIds(-1, parseLongOr(split[2], 0), context, w, htld);
                    }
                    break;
                case 6:
                    return getInstance().buildCollage(split[2] != null ? MediaQuery.queryEntriesForPath(context, split[2]) : null, context, w, htld);
                case 7:
                        Bitmap frame=null;
                        String path= split[2];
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
