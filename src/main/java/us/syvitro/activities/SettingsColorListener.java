/*
 * Bridges the color grid dialog back to a settings activity. A selection goes to the primary or
 * accent hook by colorType and then to the optional extra listener, while a dismissal goes to
 * onColorDialogDismissed.
 */
package us.syvitro.activities;

import androidx.annotation.ColorInt;

import app.media.dialogs.ColorGridDialog;
import app.media.dialogs.ColorPickerDialog;

/**
 * Callback of the color grid dialog that forwards the chosen color to the settings activity.
 */
class SettingsColorListener implements ColorGridDialog.ColorCallback {

    final BaseSettingsActivity activity;
    final int colorType;
    final ColorPickerDialog.OnColorPickedListener listener;

    SettingsColorListener(BaseSettingsActivity activity, int colorType, ColorPickerDialog.OnColorPickedListener listener) {
        this.activity = activity;
        this.colorType = colorType;
        this.listener = listener;
    }

    @Override
    public void onColorSelected(int position, @ColorInt int color, int tag) {
        // Only 0 means primary; any other value is treated as accent.
        if (colorType == 0) {
            activity.onPrimaryColorChanged(color, position);
        } else {
            activity.onAccentColorChanged(color, position);
        }
        // The extra listener is optional; null skips it.
        if (listener != null)
            listener.onColorPicked(position, color, tag);
    }

    @Override
    public void onDialogDismissed() {
        activity.onColorDialogDismissed();
    }


}
