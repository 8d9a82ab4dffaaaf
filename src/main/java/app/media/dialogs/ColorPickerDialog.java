/*
 * Lets the user build a colour from three 0–255 sliders for red, green and blue, with a live
 * preview strip above them. Each slider's change handler recomputes the colour from all three
 * bars, so the preview always matches their positions. Only the positive button reports the
 * colour; cancelling reports nothing.
 */
package app.media.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * Picks any colour with a red, a green and a blue slider over a preview of the colour.
 */
public class ColorPickerDialog {

    public interface OnColorPickedListener {
        /**
         * For a colour picked here the position is always -1 and the id 0.
         */
        void onColorPicked(int position, int color, int id);
    }

    public void show(Activity activity, int preselected, final OnColorPickedListener listener) {
        final View preview = new View(activity);
        preview.setMinimumHeight((int) (48 * activity.getResources().getDisplayMetrics().density));
        // The preview forces full opacity, and the sliders start at the preselected channels; for
        // example, 0x8033AA55 starts them at 0x33, 0xAA and 0x55.
        preview.setBackgroundColor(preselected | 0xFF000000);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(preview);
        final SeekBar[] bars = new SeekBar[3];
        int[] start = {Color.red(preselected), Color.green(preselected), Color.blue(preselected)};
        for (int i = 0; i < 3; i++) {
            bars[i] = new SeekBar(activity);
            bars[i].setMax(255);
            // The starting progress is set before the listener is attached.
            bars[i].setProgress(start[i]);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Reads all three bars instead of this bar's progress, so one handler body
                    // serves every slider.
                    preview.setBackgroundColor(color(bars));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            layout.addView(bars[i]);
        }
        new MaterialDialog.Builder(activity)
                .customView(layout, false)
                .positiveText(android.R.string.ok)
                .negativeText(android.R.string.cancel)
                .onPositive((dialog, which) -> listener.onColorPicked(-1, color(bars), 0))
                .show();
    }

    private static int color(SeekBar[] bars) {
        // Color.rgb always returns an opaque colour, so any alpha in preselected is not carried
        // into the result.
        return Color.rgb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress());
    }
}
