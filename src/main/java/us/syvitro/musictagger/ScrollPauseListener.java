/*
 * Pauses the shared ArtworkLoader while a list is flinging and resumes it when the list is idle or
 * being dragged by touch, so artwork is not requested for rows that only fly past.
 */
package us.syvitro.musictagger;

import android.content.Context;
import android.widget.AbsListView;

import us.syvitro.musictagger.artwork.ArtworkLoader;

public class ScrollPauseListener implements AbsListView.OnScrollListener {

    final ArtworkLoader artworkLoader;

    public ScrollPauseListener(Context context) {

        this.artworkLoader = ArtworkLoader.getInstance(context);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // do nothing
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Only the fling state reaches default, while idle and finger-drag both let loading go on.
        switch (scrollState) {
        case SCROLL_STATE_IDLE:
        case SCROLL_STATE_TOUCH_SCROLL:
            this.artworkLoader.resumeLoading();
            break;
        default:
            this.artworkLoader.pauseLoading();
            break;
        }
    }
  }
