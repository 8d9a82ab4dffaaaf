/*
 * Routes a tap in the artwork dialog's list to the EditInfoActivity it was built with, mapping the
 * row position to one action on that activity. Only positions 0 to 4 do anything, and any other
 * position passes through the switch with no effect.
 */
package us.syvitro.musictagger.activities;

import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;

/**
 * The artwork dialog's rows, in the order of R.array.albumartsource: pick an image, download,
 * remove, undo, search the web.
 */
class AlbumArtSourceListener implements MaterialDialog.ListCallback {

    final EditInfoActivity activity;

    AlbumArtSourceListener(EditInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        switch (position) {
            case 0:
                // onActivityResult takes the picked image with request code 1.
                activity.startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 1);
                break;
            case 1:
                // These rows call static helpers on EditInfoActivity and pass the activity in as
                // their target.
                EditInfoActivity.fetchOnlineArtwork(activity);
                break;
            case 2:
                EditInfoActivity.clearArtwork(activity);
                break;
            case 3:
                EditInfoActivity.resetArtworkSelection(activity);
                break;
            case 4:
                // This is the only row that calls an instance method on the activity.
                activity.searchWeb();
                break;
        }
    }
}
