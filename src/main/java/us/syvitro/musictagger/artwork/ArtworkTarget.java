/*
 * Receives the result of a palette-transformed Picasso load and recolors a background and three
 * text lines to match, then reports to an optional LoadListener.
 */
package us.syvitro.musictagger.artwork;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.palette.graphics.Palette;

import app.media.image.PaletteTransformation;

class ArtworkTarget extends PaletteTransformation.PaletteCallback {

	final ArtworkLoader owner;
	final View background;
	final TextView line1;
	final TextView line2;
	final TextView line3;
	final int style;
	final ArtworkLoader.LoadListener listener;
	/**
	 * When true and a swatch exists, the swatch's own colors replace the fixed shades.
	 */
	final boolean muted;
	final ImageView albumArt;

	ArtworkTarget(ArtworkLoader owner, final ImageView target,
						 View background, TextView line1,
						 TextView line2, TextView line3,
						 int style, ArtworkLoader.LoadListener listener,
						 boolean muted,
						 ImageView albumArt) {
		super(target);
		this.owner = owner;
		this.background = background;
		this.line1 = line1;
		this.line2 = line2;
		this.line3 = line3;
		this.style = style;
		this.listener = listener;
		this.muted = muted;
		this.albumArt = albumArt;
	}

	@Override
	protected void onBitmapLoaded(final Palette.Swatch swatch) {
		// A null swatch or a false muted flag falls through to the fixed shades in applyColors.
		if (swatch != null && muted) {
			try {
				int textColor = swatch.getTitleTextColor();
				background.setBackgroundColor(swatch.getRgb());
				line1.setTextColor(textColor);
				line2.setTextColor(textColor);
				line3.setTextColor(textColor);
			} catch (IllegalArgumentException | IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			ArtworkLoader.applyColors(owner, background, line1, line2, line3, style);
		}
		// Runs on every success, so the tint set before the load never stays over real art.
		albumArt.clearColorFilter();

		if (listener != null) {
			listener.onLoaded(swatch);
		}
	}

	@Override
	public void onError(Exception e) {
		// The image view's tint is left in place here, so the placeholder stays tinted.
		ArtworkLoader.applyColors(owner, background, line1, line2, line3, style);

		if (listener != null) {
			listener.onFailed();
		}
	}
};
