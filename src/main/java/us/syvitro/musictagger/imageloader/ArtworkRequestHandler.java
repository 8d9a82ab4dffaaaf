/*
 * Lets Picasso load artwork for URIs whose scheme is custom. canHandleRequest claims only those
 * requests, and load passes the whole URI string to AlbumArtLoader.loadCustomImage with the stored
 * context, then wraps the bitmap as the result.
 */
package us.syvitro.musictagger.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import app.media.util.AlbumArtLoader;

import java.io.IOException;

public class ArtworkRequestHandler extends RequestHandler {

    private Context context;

    public ArtworkRequestHandler(Context context) {
        this.context = context;
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // A null scheme also fails this test, so such requests go to Picasso's other handlers.
        String scheme = data.uri.getScheme();
        return ("custom".equals(scheme));
    }

    @Override
    public Result load(Request data, int networkPolicy) throws IOException {
        // The full string, scheme included, is the key handed to the loader.
        String path = data.uri.toString();
        Log.e("path", data.uri.toString());
        Bitmap bitmap = AlbumArtLoader.getInstance().loadCustomImage(context, path);
        // No art fails the request, so Picasso shows the placeholder. The result is reported to
        // Picasso as loaded from memory.
        if (bitmap == null) {
            throw new IOException("No artwork for " + path);
        }
        return new Result(bitmap, Picasso.LoadedFrom.MEMORY);
    }

}
