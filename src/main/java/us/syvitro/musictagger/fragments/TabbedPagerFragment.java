/*
 * Hosts a ViewPager of list fragments under a themed TabLayout, with a banner ad unless
 * AppPreferences reports ad-free. initViews runs from onCreateView whenever an activity is
 * attached, and from onActivityCreated only if activity is still null. It builds a TabPagerAdapter
 * from the stored tab list, mapping tab ids 0 to 4 to fragment classes, and opens the stored
 * default page. Page and tab callbacks keep the static selectedTab in step with the visible
 * position, and onDestroy saves the current position. onPause, onResume and onDestroy pause or
 * resume the ad view when one was found.
 */
package us.syvitro.musictagger.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.common.admobadlib.BannerAdView;
import com.google.android.material.tabs.TabLayout;

import app.media.util.AppPreferences;
import app.media.util.ThemeColors;

import app.media.adapter.TabPagerAdapter;
import app.media.model.CheckableItem;

import java.util.List;

import us.syvitro.musictagger.R;

public class TabbedPagerFragment extends Fragment implements ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener{
    private ViewPager pager;
    private TabLayout tabLayout;
    private View dividerLine;

    private View rootView;
    private TabPagerAdapter pagerAdapter;
    private AppCompatActivity activity;
    /**
     * Static, so it is shared by all instances and outlives this fragment. It starts at 3 and then
     * holds a pager position, not a tab id.
     */
    public static int selectedTab = 3;
    private BannerAdView adView;

    private void initViews(){


        // Ad setup is wrapped in a catch of Throwable, so a failure there, such as a cast error,
        // is only printed and the pager is still built.
        if (!AppPreferences.getInstance(activity).isAdFree()) {
            try {
                adView = (BannerAdView) rootView.findViewById(R.id.ad);
                adView.loadAd(activity,
                        "YOUR_BANNER_AD_UNIT_ID", "YOUR_BANNER_AD_UNIT_ID_2",
                        ThemeColors.getInstance().dirty,
                        ThemeColors.getInstance().getAccentColor());

            }catch (Throwable throwable){
                throwable.printStackTrace();
            }
        }
        pager = (ViewPager) rootView.findViewById(R.id.viewpager);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        tabLayout.setTabGravity(TabLayout.GRAVITY_CENTER);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        dividerLine = rootView.findViewById(R.id.line);
        rootView.findViewById(R.id.fab).setVisibility(View.GONE);
        applyTheme();
        pagerAdapter = new TabPagerAdapter(activity, this);
        List<CheckableItem> itemList = AppPreferences.getInstance(activity).getTabs(true, false);

        // Ids outside 0 to 4 match no case and add no page, so the pager can have fewer pages than
        // itemList has entries.
        for (int i = 0; i < itemList.size(); i++) {
            CheckableItem tab = itemList.get(i);
            switch (tab.getId()) {
                case 0:
                    pagerAdapter.addTab(SongListFragment.class, tab.getId(), tab.getTitle());
                    break;
                case 1:
                    pagerAdapter.addTab(AlbumListFragment.class, tab.getId(), tab.getTitle());
                    break;
                case 2:
                    pagerAdapter.addTab(ArtistListFragment.class, tab.getId(), tab.getTitle());
                    break;
                case 3:
                    pagerAdapter.addTab(FolderListFragment.class, tab.getId(), tab.getTitle());
                    break;
                case 4:
                    pagerAdapter.addTab(GenreListFragment.class, tab.getId(), tab.getTitle());
                    break;
            }

        }

        pager.setAdapter(pagerAdapter);
        // The check avoids a limit of -1 when no tab is enabled; otherwise every other page stays
        // in memory, so 5 tabs give a limit of 4.
        if (pagerAdapter.getCount() > 0) {
            pager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
        }
        pager.addOnPageChangeListener(this);
        tabLayout.addOnTabSelectedListener(this);
        // The tabs are created from the pager's adapter, so setAdapter has to come first.
        tabLayout.setupWithViewPager(pager);
        int defaultPage = AppPreferences.getInstance(activity).getDefaultPage();
        if (pagerAdapter.getCount() > 0) {
            // The stored default page goes through getPositionFor before it is used as a pager
            // position.
            pager.setCurrentItem(pagerAdapter.getPositionFor(defaultPage));
        }
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (activity==null){
            activity = (AppCompatActivity)getActivity();
            initViews();
        }
        // Runs on every call, even when initViews was skipped.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            activity = (AppCompatActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ThemeColors.getInstance().dirty) {
            rootView = inflater.inflate(R.layout.viewpager, container, false);
        }else {
            rootView = inflater.inflate(R.layout.viewpager, container, false);
        }
        if (getActivity()!=null){
            activity = (AppCompatActivity)getActivity();
            initViews();
        }
        return rootView;

    }


    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.pause();
        }
        // Stores the pager position, not a tab id, under last_used_tab.
        AppPreferences.getInstance(activity).putInt("last_used_tab", pager.getCurrentItem());
        super.onDestroy();
    }



    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swiping reaches here; tapping a tab also updates selectedTab through onTabSelected.
        selectedTab = position;
    }

    @Override
    public void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }


    @Override
    public void onResume() {
        if (adView != null) {
            adView.resume(activity, "YOUR_BANNER_AD_UNIT_ID",
                    "YOUR_BANNER_AD_UNIT_ID_2",
                    ThemeColors.getInstance().dirty,
                    ThemeColors.getInstance().getAccentColor());
        }
        super.onResume();
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        selectedTab = tab.getPosition();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    /**
     * Colors the tab strip, the indicator and the divider from ThemeColors, with transparent_white
     * for unselected titles and white for the selected one. It does nothing until initViews has
     * set tabLayout.
     */
    public void applyTheme() {
        if (tabLayout != null) {
            tabLayout.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor());
            tabLayout.setTabTextColors(
                    ContextCompat.getColor(activity, R.color.transparent_white),
                    Color.WHITE);
            tabLayout.setSelectedTabIndicatorColor(ThemeColors.getInstance().getAccentColor());
            dividerLine.setBackgroundColor(ThemeColors.getInstance().getPrimaryColor());

        }
    }

    /**
     * Expects initViews to have run, since tabLayout is only assigned there.
     */
    public void setIndicatorColor(int color) {
        tabLayout.setSelectedTabIndicatorColor(color);
    }

}
