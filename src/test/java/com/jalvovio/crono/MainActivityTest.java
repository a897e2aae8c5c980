/*
 * Drives MainActivity under Robolectric and checks its startup and navigation. It covers the tab
 * bar and the pager behind it, the "fragment" extra choosing the opening page, the notice activity
 * shown only on first start, the theme and full-screen menu items, and how the application's
 * onCreate treats a stored timeOnDestroy value. Every activity is built through start, so posted
 * work is done before any assertion. Settings are read back through TimeHelper.getTP. Within a
 * test, order matters: a later start sees the flags that an earlier start or click stored.
 */
package com.jalvovio.crono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;

import com.actionbarsherlock.app.ActionBar;
import com.jalvovio.crono.activities.Message;
import com.jalvovio.crono.cronohelper.PrecisionApplication;
import com.jalvovio.crono.cronohelper.TimeHelper;

import net.simonvt.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

public class MainActivityTest extends AppTest {

	/**
	 * The intent may be null. setup runs create, start and resume, and idling the main looper then
	 * runs anything those steps posted, such as tab or page selection.
	 */
	private MainActivity start(Intent intent) {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * The pager's current item stands for the selected tab: selecting tab 2 moves it to 2, and the
	 * "fragment" extra sets both together.
	 */
	private int page(MainActivity activity) {
		return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
	}

	@Test
	public void startsWithFourTabsAndPager() {
		MainActivity activity = start(null);
		ActionBar bar = activity.getSupportActionBar();
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		assertEquals(4, bar.getTabCount());
		assertEquals("Stopwatch", bar.getTabAt(0).getText());
		assertEquals("World clock", bar.getTabAt(3).getText());
		assertEquals(0, page(activity));
		assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
		// The world-clock page's layout is already in the view tree while page 0 is the one shown.
		assertNotNull(activity.findViewById(R.id.fragment_mundialclock_layout));

		// A tab tap moves the pager.
		bar.selectTab(bar.getTabAt(2));
		// Selecting a tab moves the pager only after the looper is idled; asserting before this
		// would still read page 0.
		ShadowLooper.idleMainLooper();
		assertEquals(2, page(activity));
	}

	@Test
	public void fragmentExtraOpensThatTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		intent.putExtra("fragment", 3);
		MainActivity activity = start(intent);
		assertEquals(3, page(activity));
		assertEquals(3, activity.getSupportActionBar().getSelectedNavigationIndex());

		// Extras without "fragment" open the countdown.
		intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("other", true);
		// A null intent opens page 0, but any extras without "fragment" open page 1, as this
		// "other" extra shows.
		assertEquals(1, page(start(intent)));
	}

	@Test
	public void firstStartOpensMessageWhoseCheckboxStoresAnalytics() {
		MainActivity activity = start(null);
		// The first start launches Message and at once clears the first-start flag, so the flag is
		// already false before the notice is dismissed.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(Message.class.getName(), next.getComponent().getClassName());
		assertFalse(TimeHelper.getTP(activity).isFirstStart());

		Message message = Robolectric.buildActivity(Message.class, next).setup().get();
		CheckBox check = (CheckBox) message.findViewById(R.id.message_check);
		// The checkbox starts out mirroring the stored analytics setting, and a click stores the
		// new state at once, before the button is pressed.
		assertEquals(TimeHelper.getTP(activity).getAnalyticsState(), check.isChecked());
		check.performClick();
		assertEquals(check.isChecked(), TimeHelper.getTP(activity).getAnalyticsState());
		message.findViewById(R.id.message_btn).performClick();
		assertTrue(message.isFinishing());

		// The second start shows no notice.
		MainActivity again = start(null);
		Intent started = shadowOf(again).getNextStartedActivity();
		// On later starts some other activity may still be started; the only requirement is that
		// it is not Message.
		assertTrue(started == null || !Message.class.getName().equals(started.getComponent().getClassName()));
	}

	@Test
	public void themeSwitchFlipsThemeAndRelaunchesOnSameTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("fragment", 1);
		MainActivity activity = start(intent);
		// Consumes the intent that first start may have queued, so that the next started intent
		// read below is the relaunch.
		shadowOf(activity).getNextStartedActivity();
		boolean dark = TimeHelper.getTP(activity).getTheme();

		shadowOf(activity).clickMenuItem(R.id.ab_switch_theme);
		assertEquals(!dark, TimeHelper.getTP(activity).getTheme());
		Intent relaunch = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
		// The relaunch intent carries the tab that was open as its "fragment" extra, here 1, so
		// the new activity reopens on the same page.
		assertEquals(1, relaunch.getIntExtra("fragment", -1));
		assertEquals(1, page(start(relaunch)));
	}

	@Test
	public void fullScreenLeavesTabNavigationAndComesBack() {
		MainActivity activity = start(null);
		ActionBar bar = activity.getSupportActionBar();

		shadowOf(activity).clickMenuItem(R.id.ab_full_screen);
		// fullscreen is a static field, so it outlives the activity. Toggling twice leaves it
		// false for later tests.
		assertTrue(MainActivity.fullscreen);
		assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, bar.getNavigationMode());

		shadowOf(activity).clickMenuItem(R.id.ab_full_screen);
		assertFalse(MainActivity.fullscreen);
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
		// Leaving full screen restores tab navigation and selects tab 0.
		assertEquals(0, bar.getSelectedNavigationIndex());
	}

	@Test
	public void applicationDropsNegativeOrWronglyTypedTimeOnDestroy() throws Exception {
		PrecisionApplication app = (PrecisionApplication) RuntimeEnvironment.getApplication();
		SharedPreferences prefs = TimeHelper.getTP(app).getSharedPreferences();

		prefs.edit().putLong("timeOnDestroy", 5000).commit();
		// onCreate is rerun on the same application so it reads the stored values again. A
		// positive long such as 5000 is kept unchanged.
		app.onCreate();
		assertEquals(5000, prefs.getLong("timeOnDestroy", -1));

		prefs.edit().putLong("timeOnDestroy", -3).commit();
		app.onCreate();
		assertFalse(prefs.contains("timeOnDestroy"));

		// Clearing first-start beforehand makes it observable that a value of the wrong type also
		// sets first-start back to true.
		TimeHelper.getTP(app).putFirstStart(false);
		prefs.edit().putString("timeOnDestroy", "12").commit();
		app.onCreate();
		assertFalse(prefs.contains("timeOnDestroy"));
		assertTrue(TimeHelper.getTP(app).isFirstStart());
	}
}
