/*
 * Shared base for the browsing fragments, giving a helper that sets a ScrollPauseListener built
 * from a context on a list.
 */
package us.syvitro.musictagger.fragments;

import android.content.Context;
import android.widget.AbsListView;

import androidx.fragment.app.Fragment;

import us.syvitro.musictagger.ScrollPauseListener;

public abstract class BaseMusicFragment extends Fragment {


    public void setScrollListener(AbsListView listView, Context context) {
        listView.setOnScrollListener(new ScrollPauseListener(context));
    }
}
