/*
 * Picasso request handler for media store album-art URIs. It loads the bitmap through
 * AlbumArtLoader.loadBitmapFromUri with the application context and reports it as loaded from
 * disk. A null bitmap becomes an IOException, Picasso's failure path.
 */
package app.media.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

import app.media.util.AlbumArtLoader;

/**
 * Serves the media store's album art (content://media/external/audio/albumart/&lt;id&gt;). An album
 * without art fails, so the placeholder shows.
 */
public class PrimaryArtRequestHandler extends RequestHandler {

    private final Context context;

    public PrimaryArtRequestHandler(Context context) {
        // Keeps the application context, so a handler registered with a long-lived Picasso does
        // not hold an activity.
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Matches by string prefix, the same prefix ArtworkKey.albumArtUri builds, so non-embedded
        // keys from MediaUtils.getArtworkUrl are handled here.
        return data.uri.toString().startsWith("content://media/external/audio/albumart/");
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap = AlbumArtLoader.getInstance().loadBitmapFromUri(context, request.uri.toString());
        if (bitmap == null) {
            throw new IOException("No album art: " + request.uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
