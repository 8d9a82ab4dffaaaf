package us.syvitro.musictagger.activities;

import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/** A menu item click listener for a popup menu in BrowseAlbumActivity. */
class BrowseAlbumMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * The activity argument is not kept.
     */
    BrowseAlbumMenuListener(BrowseAlbumActivity activity) {

    }

    /**
     * No item is handled. Every click logs an error and returns false, leaving the click
     * unconsumed.
     */
    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                Log.e("BrowseActivity", "Unknown menu item pressed");
                return false;
        }
    }
}
