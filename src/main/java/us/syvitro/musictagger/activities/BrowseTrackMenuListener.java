package us.syvitro.musictagger.activities;

import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

/** A menu item click listener for a popup menu in BrowseTrackActivity. */
class BrowseTrackMenuListener implements PopupMenu.OnMenuItemClickListener {

    /**
     * The activity argument is not kept.
     */
    BrowseTrackMenuListener(BrowseTrackActivity activity) {

    }

    /**
     * No item is handled. Every click logs under the tag "BrowseActivity" and returns false.
     */
    @Override public boolean onMenuItemClick(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            default:
                Log.e("BrowseActivity", "Unknown menu item pressed");
                return false;
        }
    }
}
