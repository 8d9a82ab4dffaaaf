/*
 * Shows a dialog with a four-column grid of colour swatches read from a colour array resource, and
 * marks the preselected colour with a check. Tapping a swatch reports its position and colour
 * through the callback and then dismisses the dialog. The optional neutral button opens
 * ColorPickerDialog, whose pick goes to the same callback. The dismiss listener reports
 * onDialogDismissed whenever the dialog closes, including right after a grid pick.
 */
package app.media.dialogs;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * A grid of the colours of an array resource. A tap picks one; with customAllowed a "Custom"
 * button opens the ColorPickerDialog instead.
 */
public class ColorGridDialog {

    public interface ColorCallback {
        /**
         * position indexes the colour array. tag is 0 for a grid tap and carries the picker's id
         * for a custom colour.
         */
        void onColorSelected(int position, int color, int tag);

        void onDialogDismissed();
    }

    public void show(final Activity activity, final int preselected, int colorArrayRes,
                     final ColorCallback callback, boolean customAllowed) {
        // The colours are copied into a plain array so the TypedArray can be recycled at once. An
        // entry that is not a colour reads as 0.
        TypedArray array = activity.getResources().obtainTypedArray(colorArrayRes);
        final int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, 0);
        }
        array.recycle();

        // Swatches are 48dp squares converted to pixels; for example, at density 2.0 they are 96
        // px.
        final int size = (int) (48 * activity.getResources().getDisplayMetrics().density);
        GridView grid = new GridView(activity);
        grid.setNumColumns(4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() { return colors.length; }

            @Override
            public Object getItem(int position) { return colors[position]; }

            @Override
            public long getItemId(int position) { return position; }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView swatch = new TextView(activity);
                swatch.setLayoutParams(new GridView.LayoutParams(size, size));
                swatch.setGravity(Gravity.CENTER);
                swatch.setBackgroundColor(colors[position]);
                swatch.setTextColor(Color.WHITE);
                // The check mark compares colour values, not positions, so every swatch equal to
                // preselected gets one.
                swatch.setText(colors[position] == preselected ? "\u2713" : "");
                return swatch;
            }
        });

        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                .customView(grid, false)
                .negativeText(android.R.string.cancel)
                .dismissListener(dialog -> callback.onDialogDismissed());
        if (customAllowed) {
            // The picker's own position and id are passed on, so the callback can tell a custom
            // colour from a grid tap.
            builder.neutralText("Custom").onNeutral((dialog, which) -> new ColorPickerDialog().show(activity,
                    preselected, (position, color, id) -> callback.onColorSelected(position, color, id)));
        }
        final MaterialDialog dialog = builder.build();
        // The listener is attached after build because it needs the built dialog to dismiss.
        // onColorSelected runs first and the dismiss callback follows.
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                callback.onColorSelected(position, colors[position], 0);
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
