package com.jalvovio.crono;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.fragments.Alarm;
import com.jalvovio.crono.fragments.Chrono;
import com.jalvovio.crono.fragments.Countdown;
import com.jalvovio.crono.fragments.Mundialclock;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import net.simonvt.widget.R;

/**
 * Main activity - holds the pager with one fragment per tab.
 */
public class MainActivity extends SherlockFragmentActivity implements
		ActionBar.TabListener {

	/**
	 * 
	 * Pager fragment counter/positions
	 * 
	 */
	public static final int FRAGMENT_CRONO = 0;
	public static final int FRAGMENT_COUNTDOWN = 1;
	public static final int FRAGMENT_ALARM = 2;
	public static final int FRAGMENT_WORLDCLOCK = 3;

	SectionsPagerAdapter mSectionsPagerAdapter;
	public static boolean fullscreen = false;
	ActionBar actionBar;
	ViewPager mViewPager;
	Chrono crono;
	Countdown countdown;
	Alarm alarma;
	Mundialclock mundialclock;
	private int current_page = 0;
	public static Context mContext;
	GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		/**
		 * Now we set the theme chosen in the preferences.
		 */
		if (TimeHelper.getTP(this).getTheme()) {
			// The theme has to be applied before setContentView inflates the layout.
			this.setTheme(R.style.MyTheme);
		} else {
			this.setTheme(R.style.MyTheme_Light);
		}

		/**
		 * Finally, we set the layout.
		 * 
		 */
		setContentView(R.layout.view_pager);
		MainActivity.mContext = this;

		/**
		 * Now we initialize the pager adapter.
		 */
		mSectionsPagerAdapter = new SectionsPagerAdapter(
				getSupportFragmentManager());

		/***************************
		 * 
		 * ACTION BAR
		 * 
		 * 
		 */
		/**
		 * To enable tabs, we must set the navigation mode to tabs. Then add
		 * them and set the listener to this object.
		 */
		actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.setLogo(R.drawable.icon);
		actionBar.setDisplayShowTitleEnabled(false);

		/**
		 * We initialize the pager
		 * 
		 */
		mViewPager = (ViewPager) findViewById(R.id.pager);
		// A limit of 3 keeps all four pages attached, so none is destroyed while paging.
		mViewPager.setOffscreenPageLimit(3);
		mViewPager.setAdapter(mSectionsPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

			public void onPageSelected(int position) {
				// In fullscreen the tab bar is not synced to swipes.
				if (!fullscreen)
					actionBar.setSelectedNavigationItem(position);

			    // Remembered so that onTabSelected can restore this page while in fullscreen.
			    current_page = position;

				// The tracker is only created once a page is selected with analytics enabled.
				// Until then onDestroy finds it null.
				if (TimeHelper.getTP(getApplicationContext()).getAnalyticsState()) {
					tracker = GoogleAnalyticsTracker.getInstance();
					tracker.start("UA-00000000-0", getApplicationContext());
					switch (position) {
					case FRAGMENT_CRONO:
						tracker.trackPageView("Cronometro_Payed");
						break;
					case FRAGMENT_COUNTDOWN:
						tracker.trackPageView("CuentaAtras_Payed");
						break;
					case FRAGMENT_ALARM:
						tracker.trackPageView("Alarma_Payed");
						break;
					case FRAGMENT_WORLDCLOCK:
						tracker.trackPageView("RelojMundial_Payed");
						break;
					default:
						break;
					}
					tracker.dispatch();
				}
			}
		});

		/**
		 * For each of the sections in the app, add a tab to the action bar.
		 */
		for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
			// Adding the first tab selects it and calls onTabSelected, which uses mViewPager, so
			// the pager must be set up before this loop.
			actionBar.addTab(actionBar.newTab()
					.setText(mSectionsPagerAdapter.getPageTitle(i))
					.setTabListener(this));
		}

		/**
		 * 
		 * Check the extras bundle, for whether it is from shortcut guiding to a
		 * certain fragment or not.
		 */
		Intent intent = getIntent();
		if ((intent != null) && (intent.getExtras() != null)) {
			// Any extras at all lead here. Without a "fragment" key, page 1 (the countdown) is
			// shown.
			int fragment_to_show = intent.getIntExtra("fragment", FRAGMENT_COUNTDOWN);
			mViewPager.setCurrentItem(fragment_to_show);
			actionBar.setSelectedNavigationItem(fragment_to_show);
		}	
	}	
	
public class SectionsPagerAdapter extends FragmentPagerAdapter {

	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * Getting items for the fragment pager
	 */
	@Override
	public Fragment getItem(int position) {
		// Positions outside 0..3 return null. getItem only runs when the fragment manager holds no
		// fragment for the position, so these fields are not set for restored fragments.
		Fragment fragment = null;

		/**
		 * Creamos el fragment según la página
		 * 
		 */
		switch (position) {
		case FRAGMENT_CRONO: // Cronometro
			crono = (Chrono) Chrono.newInstance();
			fragment = crono;
			break;
		case FRAGMENT_COUNTDOWN: // Contador
			countdown = (Countdown) Countdown.newInstance();
			fragment = countdown;
			break;
		case FRAGMENT_ALARM: // Alarma
			alarma = (Alarm) Alarm.newInstance();
			fragment = alarma;
			break;
		case FRAGMENT_WORLDCLOCK: // Reloj mundial
			mundialclock = (Mundialclock) Mundialclock.newInstance();
			fragment = mundialclock;
			break;
		default:
			break;
		}
		return fragment;
	}

	/**
	 * Total number of pages
	 */
	@Override
	public int getCount() {
		// Must agree with the cases in getItem and getPageTitle and with the FRAGMENT_* constants.
		// One tab is added per page.
		return 4;
	}

	/**
	 * Title for each page
	 */
	@Override
	public CharSequence getPageTitle(int position) {
		String retorno = null;
		switch (position) {
		case FRAGMENT_CRONO:
			retorno = getString(R.string.title_section1);
			break;
		case FRAGMENT_COUNTDOWN:
			retorno = getString(R.string.title_section2);
			break;
		case FRAGMENT_ALARM:
			retorno = getString(R.string.title_section3);
			break;
		case FRAGMENT_WORLDCLOCK:
			retorno = getString(R.string.title_section4);
			break;
		}
		return retorno;
	}
}

@Override
protected void onDestroy() {
    super.onDestroy();
    
    if(tracker != null) {
        tracker.stop();
    }
}

/***************************************
 * 
 * TAB SELECTION LISTENER
 * 
 * 
 */
@Override
public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    // In fullscreen a tab tap is undone: the pager and the tab are both put back on current_page.
    if (fullscreen) {
        if (mViewPager.getCurrentItem() != tab.getPosition())
            mViewPager.setCurrentItem(current_page);
        actionBar.setSelectedNavigationItem(current_page);
    } else if (mViewPager.getCurrentItem() != tab.getPosition())
        mViewPager.setCurrentItem(tab.getPosition());

}

@Override
public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
}

@Override
public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
}
}
