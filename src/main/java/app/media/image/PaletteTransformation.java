/*
 * Lets a Picasso load pass a Palette on to its callback. transform computes the palette of each
 * loaded bitmap, stores it in a shared weak map keyed by that bitmap and returns the bitmap
 * unchanged. When the load succeeds, PaletteCallback takes the bitmap back from its ImageView,
 * looks up its palette and passes on the vibrant swatch. The transformation must be part of the
 * request, or the callback finds nothing.
 */
package app.media.image;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Transformation;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Picasso transformation that keeps the bitmap and remembers its palette, so that a callback can
 * colour views from the loaded artwork.
 */
public class PaletteTransformation implements Transformation {

    private static final PaletteTransformation INSTANCE = new PaletteTransformation();
    /**
     * Weak keys let an entry go once its bitmap is no longer referenced. Every access is
     * synchronized because transform and onSuccess can run on different threads.
     */
    private static final Map<Bitmap, Palette> PALETTES = new WeakHashMap<>();

    public static PaletteTransformation getInstance() {
        return INSTANCE;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Palette palette = Palette.from(source).generate();
        synchronized (PALETTES) {
            PALETTES.put(source, palette);
        }
        // Returning the source itself keeps the map key identical to the bitmap the ImageView
        // finally holds.
        return source;
    }

    @Override
    public String key() {
        // A constant key, which Picasso uses to tell requests with this transformation apart from
        // plain ones.
        return "palette";
    }

    /**
     * Called with the vibrant swatch of the bitmap the ImageView got, or null when there is none.
     */
    public abstract static class PaletteCallback implements Callback {
        private final ImageView imageView;

        public PaletteCallback(ImageView imageView) {
            this.imageView = imageView;
        }

        protected abstract void onBitmapLoaded(Palette.Swatch swatch);

        @Override
        public void onSuccess() {
            Palette palette = null;
            Drawable drawable = imageView.getDrawable();
            // A palette is found only when the view holds a BitmapDrawable with the very bitmap
            // that went through transform; otherwise the swatch passed on is null.
            if (drawable instanceof BitmapDrawable) {
                synchronized (PALETTES) {
                    palette = PALETTES.get(((BitmapDrawable) drawable).getBitmap());
                }
            }
            onBitmapLoaded(palette != null ? palette.getVibrantSwatch() : null);
        }
    }
}
