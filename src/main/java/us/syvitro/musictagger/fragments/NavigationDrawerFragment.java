/*
 * Hosts the list shown inside a DrawerLayout. onCreateView builds a ListView with an album-art
 * header and an empty adapter, and the host must then call setUp to supply the drawer, titles and
 * icons. Clicks run through selectItem, which records the position, checks the row, closes the
 * drawer, notifies the host activity through NavigationDrawerCallbacks and highlights the adapter
 * item. Drawer open and close events rebuild the options menu, and the first open is stored in
 * default shared preferences so that setUp stops opening the drawer by itself.
 */
package us.syvitro.musictagger.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.media.adapter.NavigationDrawerAdapter;
import app.media.util.ThemeColors;

import us.syvitro.musictagger.R;

public class NavigationDrawerFragment extends Fragment implements DrawerLayout.DrawerListener
{
	/**
	 * Host activities must implement this; onAttach enforces it with a cast.
	 */
	public static interface NavigationDrawerCallbacks
	{
		void onNavigationDrawerItemSelected(int position);
	}

	private NavigationDrawerCallbacks callbacks;

	private DrawerLayout drawerLayout;
	private ListView drawerListView;

	private ImageView albumArtView;
	private boolean fromSavedState;
	/**
	 * Mirrors the navigation_drawer_learned preference; loaded in onCreate and set to true on the
	 * first drawer open.
	 */
	private boolean userLearnedDrawer;
	/**
	 * A ListView position, so 0 is the header row; saved in onSaveInstanceState and restored in
	 * onCreate.
	 */
	private int currentSelectedPosition = 0;
	public NavigationDrawerAdapter adapter;
	private Activity activity;

	public NavigationDrawerFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Used by the row click listener; every step is null-guarded, so it can run before setUp or
	 * after onDetach.
	 */
	static void selectItem(NavigationDrawerFragment navigationDrawerFragment, int position)
	{
		navigationDrawerFragment.currentSelectedPosition = position;
	
		if (navigationDrawerFragment.drawerListView != null)
			navigationDrawerFragment.drawerListView.setItemChecked(position, true);
	
		if (navigationDrawerFragment.drawerLayout != null)
			navigationDrawerFragment.drawerLayout.closeDrawer(GravityCompat.START);
	
		if (navigationDrawerFragment.callbacks != null)
			navigationDrawerFragment.callbacks.onNavigationDrawerItemSelected(position);
	
		if (navigationDrawerFragment.adapter != null)
			navigationDrawerFragment.adapter.setSelectedItem(position - 1);
	}

	private ActionBar getActionBarCompat()
	{
		if (getActivity() != null)
		{
			// Assumes the host is an AppCompatActivity; any other Activity fails this cast.
			return ((AppCompatActivity) getActivity()).getSupportActionBar();
		}
		return null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		if (activity == null)
			activity = getActivity();
		
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try
		{
			// The cast's ClassCastException is rethrown with a message naming the interface the
			// host must implement.
			callbacks = (NavigationDrawerCallbacks) activity;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Read here, before any drawer event, so setUp knows whether to open the drawer
		// automatically.
		userLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("navigation_drawer_learned", false);

		if (savedInstanceState != null)
		{
			currentSelectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
			// A restored state suppresses the first-launch openDrawer call in setUp().
			fromSavedState = true;
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The global menu appears only while the drawer is open; onDrawerOpened and onDrawerClosed
		// invalidate the menu so this runs again after each change.
		if (drawerLayout != null && isDrawerOpen())
		{
			inflater.inflate(R.menu.global, menu);
	
			ActionBar actionBar = getActionBarCompat();
			if (actionBar != null)
			{
				actionBar.setDisplayShowTitleEnabled(true);	
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState)
	{
		// When the dirty flag on ThemeColors is set, the dark layout is used; otherwise the light
		// one.
		if (ThemeColors.getInstance().dirty)
		{
			drawerListView = (ListView) layoutInflater.inflate(R.layout.fragment_navigation_drawer_dark, container, false);
		}
		else
		{
			drawerListView = (ListView) layoutInflater.inflate(R.layout.fragment_navigation_drawer_light, container, false);
		}
		
		if (getActivity() != null)
			activity = getActivity();

		drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				selectItem(NavigationDrawerFragment.this, position);
			}
		});

		// Created empty and filled by setUp, which uses it without a null check, so setUp must run
		// after onCreateView.
		adapter = new NavigationDrawerAdapter(getActivity(), new String[]{}, new int[]{}, false);

		//Inflate view
		View view = layoutInflater.inflate(R.layout.navigation_view_header, drawerListView, false);
		albumArtView = (ImageView) view.findViewById(R.id.albumart);
		
		// The header is added before setAdapter, which shifts every item's ListView position up by
		// one.
		drawerListView.addHeaderView(view);
		drawerListView.setAdapter(adapter);

		albumArtView.setImageDrawable(new ColorDrawable(ThemeColors.getInstance().getPrimaryColor()));

		// Re-checks the restored row, or row 0 (the header) on a fresh start.
		drawerListView.setItemChecked(currentSelectedPosition, true);

		return drawerListView;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so selectItem no longer calls into a detached activity.
		callbacks = null;
	}

	@Override
	public void onDrawerClosed(View drawerView)
	{
		// Drawer events can arrive while the fragment is not added, and getActivity() would then
		// be null.
		if (!isAdded())
			return;

		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public void onDrawerOpened(View drawerView)
	{
		if (!isAdded())
			return;

		if (!userLearnedDrawer)
		{
			userLearnedDrawer = true;
			// commit() writes synchronously; this runs once, on the first open.
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("navigation_drawer_learned", true).commit();
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			// Relies on setUp having assigned drawerLayout.
			drawerLayout.openDrawer(GravityCompat.START);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putInt("selected_navigation_drawer_position", currentSelectedPosition);
	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset)
	{
	}

	@Override
	public void onDrawerStateChanged(int newState)
	{
	}

	/**
	 * Returns false when setUp has not yet supplied a drawer.
	 */
	public boolean closeDrawer()
	{
		if (drawerLayout != null)
		{
			drawerLayout.closeDrawer(GravityCompat.START);
			
			return true;
		}
		return false;
	}

	public void refreshHeaderColor()
	{
		// Requires onCreateView to have run, because albumArtView is assigned only there.
		albumArtView.setImageDrawable(new ColorDrawable(ThemeColors.getInstance().getPrimaryColor()));
	}

	public boolean isDrawerOpen()
	{
		return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
	}

	/**
	 * Only changes the adapter's highlight; unlike selectItem it does not check a row, close the
	 * drawer or notify the host.
	 */
	public void setSelectedPosition(int position)
	{
		if (adapter != null)
			adapter.setSelectedItem(position);
	}

	/**
	 * selectedPosition goes to the adapter unchanged, so it is an adapter index, not a ListView
	 * position.
	 */
	public void setUp(DrawerLayout drawerLayout, int[] icons, String[] titles, int selectedPosition)
	{
		//Set up DrawerLayout view
		this.drawerLayout = drawerLayout;

		adapter.setItems(titles, icons);
		adapter.setSelectedItem(selectedPosition);
		adapter.notifyDataSetChanged();
		
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
		
		//Set up action bar
		ActionBar actionBar = getActionBarCompat();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// openDrawer is called only when the drawer was never opened and no state was restored.
		if (!userLearnedDrawer && !fromSavedState)
		{
			this.drawerLayout.openDrawer(GravityCompat.START);
		}
		// Registers this fragment for the open and close events that refresh the menu and store
		// the learned flag.
		this.drawerLayout.addDrawerListener(this);
	}
}
