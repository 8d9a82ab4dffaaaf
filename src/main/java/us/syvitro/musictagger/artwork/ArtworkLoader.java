/*
 * Holds one Picasso instance, built with the app's own request handlers, behind a lazily created
 * singleton, and loads album art into image views, targets or plain bitmaps. While art loads,
 * image views carry a multiply tint from the theme accent color, and success callbacks clear it.
 * Every request carries the same tag, so pauseLoading and resumeLoading hold back or release them
 * all together. applyColors and ArtworkTarget share the colors array to tint a background and
 * three text lines.
 */
package us.syvitro.musictagger.artwork;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.media.image.FallbackArtRequestHandler;
import app.media.image.PaletteTransformation;
import app.media.image.PrimaryArtRequestHandler;
import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import java.io.IOException;

import us.syvitro.musictagger.R;
import us.syvitro.musictagger.imageloader.ArtworkRequestHandler;

public class ArtworkLoader {

	/**
	 * Created on the first getInstance call; later calls return it whatever context they pass.
	 */
	private static ArtworkLoader instance;
	private boolean useMutedColor = false;
	private PorterDuffColorFilter colorFilter;
	private Picasso picasso;
	public int[] colors = new int[4];

	private ArtworkLoader(Context context) {
		// Picasso instance with the app's own request handlers
		picasso = new Picasso.Builder(context.getApplicationContext())
				.addRequestHandler(new PrimaryArtRequestHandler(context))
				.addRequestHandler(new ArtworkRequestHandler(context))
				.addRequestHandler(new FallbackArtRequestHandler(context))
				.build();

		// The tint filter must exist before any load, because the image-view loads apply it first.
		int color = ThemeColors.getInstance().getAccentColor();
		setThemeColor(color);

		colors[0] = Color.parseColor("#99ffffff");
		colors[1] = Color.parseColor("#ffe0e0e0");
		colors[2] = Color.parseColor("#99000000");
		colors[3] = Color.parseColor("#ff212121");

		// Picasso throws IllegalStateException if a global instance already exists, so this can
		// run only once per process; creating the loader only in getInstance keeps it to one run
		// here.
		Picasso.setSingletonInstance(picasso);

		useMutedColor = AppPreferences.getInstance(context).getBoolean("use_muted_color", Boolean.FALSE);
	}

	public static ArtworkLoader getInstance(Context context) {
		if (instance == null) {
			instance = new ArtworkLoader(context);
		}
		return instance;
	}

	public PorterDuffColorFilter getColorFilter() {
		return colorFilter;
	}

	/**
	 * Blocking load for callers that need the Bitmap itself. Picasso's get() throws on the main
	 * thread, so this must run on a worker thread. The memory cache is neither read nor written,
	 * and a size of 256 yields a 256x256 bitmap.
	 */
	public Bitmap loadBitmap(String path, int size) throws IOException {
		return picasso.load(path)
				.tag("picasso_tag")
				.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
				.resize(size, size)
				.get();
	}

	public Picasso getPicasso() {
		return picasso;
	}

	/**
	 * Only loads started after this call pick up the new filter; views already tinted keep the old
	 * one.
	 */
	public void setThemeColor(int themeColor) {
		colorFilter = new PorterDuffColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
	}

	/**
	 * Drops the memory-cache entry for that path, so the next request decodes it again.
	 */
	public void invalidateCache(String filePath) {
		picasso.invalidate(filePath);
	}

	public void loadArtwork(final ImageView imageView, String path) {
		// The tint shows over the placeholder while loading. onSuccess clears it so the real art
		// appears untinted; on error it stays. NO_STORE keeps the decoded result out of the memory
		// cache.
		imageView.setColorFilter(colorFilter);
		picasso.load(path)
				.tag("picasso_tag")
				.placeholder(R.drawable.default_artwork)
				.memoryPolicy(MemoryPolicy.NO_STORE)
				.into(imageView, new Callback() {
					@Override
					public void onSuccess() {
						imageView.clearColorFilter();
					}

					@Override
					public void onError(Exception e) {

					}
				});
	}

	public void loadIntoTarget(Target target, String path) {
		picasso.load(path)
				.tag("picasso_tag")
				.memoryPolicy(MemoryPolicy.NO_STORE)
				.transform(PaletteTransformation.getInstance())
				.into(target);
	}

	/**
	 * ArtworkTarget gets only the image view, with every background and text view null and no
	 * listener. applyColors therefore returns at once, so a success just clears the tint and an
	 * error leaves the tinted placeholder.
	 */
	public void loadArtworkTinted(final ImageView imageView, String path, String tag) {
		if (path == null || path.equalsIgnoreCase("") || path.equalsIgnoreCase("null")) {
			return; // Don't even try
		}
		imageView.setColorFilter(colorFilter);
		picasso.load(path)
				.tag("picasso_tag")
				.placeholder(R.drawable.default_artwork)
				.transform(PaletteTransformation.getInstance())
				.into(imageView,
						new ArtworkTarget(this, imageView, null, null, null, null, 0, null, false, imageView));
	}

	/**
	 * Every request built in this class uses this tag, so this halts all of them until
	 * resumeLoading.
	 */
	public void pauseLoading() {
		picasso.pauseTag("picasso_tag");
	}

	public void resumeLoading() {
		picasso.resumeTag("picasso_tag");
	}

	/**
	 * Notified through ArtworkTarget; onLoaded may receive a null swatch.
	 */
	public interface LoadListener {
		void onLoaded(Palette.Swatch swatch);

		void onFailed();
	}

	/**
	 * Does nothing if any of the four views is null. With the dirty flag clear and style 1, the
	 * background gets colors[1], line1 gets colors[3] and the other lines get colors[2]. With the
	 * flag set, the background takes index 3, line1 index 1 and the rest index 0. Any style other
	 * than 1 uses index 0 or 2 for the background.
	 */
	static void applyColors(ArtworkLoader loader, View background, TextView line1, TextView line2, TextView line3, int style) {
		if (background == null || line1 == null || line2 == null || line3 == null) {
			return; // If one view is null, don't bother with colors
		}

		if (!ThemeColors.getInstance().dirty) {
			if (style == 1) {
				background.setBackgroundColor(loader.colors[1]);
			} else {
				background.setBackgroundColor(loader.colors[0]);
			}
			line1.setTextColor(loader.colors[3]);
			line2.setTextColor(loader.colors[2]);
			line3.setTextColor(loader.colors[2]);
		} else {
			if (style == 1) {
				background.setBackgroundColor(loader.colors[3]);
			} else {
				background.setBackgroundColor(loader.colors[2]);
			}
			line1.setTextColor(loader.colors[1]);
			line2.setTextColor(loader.colors[0]);
			line3.setTextColor(loader.colors[0]);
		}
	}

}
