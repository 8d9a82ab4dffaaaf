/*
 * Serves the library's tab pages from three parallel lists filled by addTab: fragment class, tab
 * id and title resource, all at the same index. The lists are only appended to, so a position
 * always means the same tab. The pager asks for fragments by position, and each one is created by
 * reflection. getPositionFor maps a stored tab id back to a page and otherwise falls back to the
 * last used tab kept in AppPreferences.
 */
package app.media.adapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

import app.media.util.AppPreferences;

/**
 * The library pages: one fragment class per tab, with its tab id and title. Pages that are not
 * current get no options menu.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

    private final AppCompatActivity activity;
    private final List<Class<? extends Fragment>> classes = new ArrayList<>();
    private final List<Integer> ids = new ArrayList<>();
    private final List<Integer> titles = new ArrayList<>();

    public TabPagerAdapter(AppCompatActivity activity, Fragment fragment) {
        // Pages are children of the given fragment's child manager, and under this behaviour only
        // the current page is resumed; the rest stay at started.
        super(fragment.getChildFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.activity = activity;
    }

    public void addTab(Class<? extends Fragment> fragmentClass, int id, int titleRes) {
        classes.add(fragmentClass);
        ids.add(id);
        titles.add(titleRes);
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // Each tab class needs a public no-argument constructor. getItem cannot throw checked
            // exceptions, so a failing newInstance is rethrown unchecked.
            return classes.get(position).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getCount() {
        return classes.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return activity.getString(titles.get(position));
    }

    /**
     * The page of the tab with that id. Any other id (the default 7) means the last used page.
     */
    public int getPositionFor(int id) {
        int position = ids.indexOf(id);
        if (position < 0) {
            // The stored last tab is clamped to the last page; for example, a stored 5 with three
            // tabs gives page 2.
            position = Math.min(AppPreferences.getInstance(activity).getLastUsedTab(), getCount() - 1);
        }
        return position;
    }
}
