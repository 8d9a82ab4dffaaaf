/*
 * Picasso request handler for file URIs. It decodes the file at the URI's path through
 * AlbumArtLoader's sampled decode and reports the bitmap as loaded from disk. A file that cannot
 * be decoded becomes an IOException, which Picasso handles as a failed load.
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
 * Serves image files on disk, such as downloaded artwork ("file:" keys), decoded at a sampled
 * size.
 */
public class FallbackArtRequestHandler extends RequestHandler {

    public FallbackArtRequestHandler(Context context) {
    }

    @Override
    public boolean canHandleRequest(Request data) {
        // Only the scheme is checked, so every file URI comes here, whatever kind of file it
        // names.
        return "file".equals(data.uri.getScheme());
    }

    @Override
    public Result load(Request request, int networkPolicy) throws IOException {
        Bitmap bitmap = AlbumArtLoader.getInstance().decodeSampled(request.uri.getPath());
        if (bitmap == null) {
            throw new IOException("Cannot decode " + request.uri);
        }
        return new Result(bitmap, Picasso.LoadedFrom.DISK);
    }
}
