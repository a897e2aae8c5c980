/*
 * Checks the world-clock page (tab 3). It covers the device zone added once on first start, zones
 * picked through the zone-list activity, search filtering with its saved suggestions, deletion,
 * the stored zone index, the 12/24-hour setting, and AlarmRinging's digital clock. The default
 * TimeZone is JVM-wide, so each test sets it to HOME and restores it afterward. add runs the whole
 * round trip: the menu item starts the zone list, a row is clicked, and the result is handed back
 * to main. row checks a clock's name, its digital text and its analog dial's zone.
 */
package com.jalvovio.crono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.MyAnalogClock;
import android.widget.TextView;

import com.jalvovio.crono.activities.AlarmRinging;
import com.jalvovio.crono.activities.MundialClockListTimeZones;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.search.MySuggestionProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import net.simonvt.widget.R;

/** Tab 3: the world clocks, the zone list with its search, and AlarmRinging's clock. */
public class WorldClockTest extends AppTest {

	// A half-hour offset, so no clock in a whole-hour zone shows the same text.
	static final String HOME = "Asia/Kolkata";
	/**
	 * Read when JUnit creates the instance for each test, before home changes the default.
	 */
	TimeZone saved = TimeZone.getDefault();
	MainActivity main;
	ListView list;

	@Before
	public void home() {
		TimeZone.setDefault(TimeZone.getTimeZone(HOME));
	}

	@After
	public void back() {
		TimeZone.setDefault(saved);
	}

	void open() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.getSupportActionBar().setSelectedNavigationItem(3);
		ShadowLooper.idleMainLooper();
		// The page's view exists only after tab 3 is selected and the looper is idled.
		list = (ListView) main.mundialclock.getView().findViewById(R.id.listView);
	}

	/** Picks zone in the zone list reached through tab 3's menu, after searching query if given. */
	MundialClockListTimeZones add(String zone, String query) {
		RoboMenu m = new RoboMenu(main);
		// Feature id 0 is Window.FEATURE_OPTIONS_PANEL.
		main.onCreatePanelMenu(0, m);
		main.onPreparePanel(0, null, m);
		main.onMenuItemSelected(0, m.findItem(R.id.add_worldclock));
		Intent i = shadowOf(main).getNextStartedActivity();
		ActivityController<MundialClockListTimeZones> c = Robolectric.buildActivity(MundialClockListTimeZones.class, i).setup();
		// The search dialog's part: the query comes back as a SEARCH intent (singleTop).
		if (query != null)
			c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
		ListView l = c.get().getListView();
		int p = 0;
		// Linear search for the zone's position. If the zone is absent, it runs past the end and
		// throws.
		while (!l.getItemAtPosition(p).equals(zone))
			p++;
		l.performItemClick(null, p, 0);
		// Robolectric does not route results on its own, so the zone list's result code and intent
		// are handed to main's onActivityResult here.
		shadowOf(main).receiveResult(i, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		ShadowLooper.idleMainLooper();
		return c.get();
	}

	/** Row r shows zone by name, digitally in pattern and on the dial. */
	void row(int r, String zone, String pattern) throws Exception {
		View row = list.getChildAt(r);
		assertEquals(zone, ((TextView) row.findViewById(R.id.mundial_list_city)).getText().toString());
		time((TextView) row.findViewById(R.id.mundial_list_digital), zone, pattern);
		Field f = MyAnalogClock.class.getDeclaredField("mTimeZone");
		f.setAccessible(true);
		// The analog clock's zone sits in the private field mTimeZone, so it is read by
		// reflection.
		assertEquals(zone, ((TimeZone) f.get(row.findViewById(R.id.mundial_list_analog))).getID());
	}

	/** The text is zone's time now in pattern (before or after a minute's turn). */
	static void time(TextView v, String zone, String pattern) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone(zone));
		String before = f.format(new Date()), text = v.getText().toString();
		// Formatting both before and after reading the text lets the check pass even if a minute
		// turns between them.
		assertTrue(text, text.equals(before) || text.equals(f.format(new Date())));
	}

	@Test
	public void firstStartShowsTheDeviceZoneOnce() throws Exception {
		open();
		assertEquals(1, list.getCount());
		row(0, HOME, "h:mm a");
		main.finish();
		open();
		// Reopening does not add the device zone a second time.
		assertEquals(1, list.getCount());
	}

	@Test
	public void addedZonesShowTheirOwnTimes() throws Exception {
		open();
		add("Asia/Tokyo", null);
		add("America/New_York", null);
		assertEquals(3, list.getCount());
		row(1, "Asia/Tokyo", "h:mm a");
		row(2, "America/New_York", "h:mm a");
	}

	@Test
	public void searchFiltersAndIsSuggestedAgain() throws Exception {
		open();
		MundialClockListTimeZones zones = add("Asia/Tokyo", "tokyo");
		assertEquals(1, zones.getListView().getCount());
		row(1, "Asia/Tokyo", "h:mm a");
		Uri uri = Uri.parse("content://" + MySuggestionProvider.AUTHORITY + "/search_suggest_query");
		Cursor c = null;
		// The suggestion query is retried until a row appears, up to 100 tries 20 ms apart.
		for (int t = 0; t < 100 && (c = main.getContentResolver().query(uri, null, " ?", new String[] { "Tok" }, null)).getCount() == 0; t++)
			Thread.sleep(20);
		assertTrue(c.moveToFirst());
		assertEquals("tokyo", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
	}

	@Test
	public void deleteRemovesOnlyThatClock() throws Exception {
		open();
		add("Asia/Tokyo", null);
		list.getChildAt(0).findViewById(R.id.mundial_list_delete).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, list.getCount());
		row(0, "Asia/Tokyo", "h:mm a");
	}

	@Test
	public void storedIndexIsShownIndex() throws Exception {
		open();
		// The first and last available IDs test both ends of the range. id_city must equal the
		// zone's position in this array.
		String[] ids = TimeZone.getAvailableIDs();
		add(ids[0], null);
		add(ids[ids.length - 1], null);
		Cursor c = TimeHelper.getDB(main).getMundialClocks();
		for (String id : new String[] { HOME, ids[0], ids[ids.length - 1] }) {
			c.moveToNext();
			assertEquals(Arrays.asList(ids).indexOf(id), c.getInt(c.getColumnIndex("id_city")));
		}
		row(1, ids[0], "h:mm a");
		row(2, ids[ids.length - 1], "h:mm a");
	}

	@Test
	public void digitalClockFollowsThe24HourSetting() throws Exception {
		// With TIME_12_24 set to "24", the digital clock uses the "H:mm" pattern instead of "h:mm
		// a".
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
		open();
		row(0, HOME, "H:mm");
	}

	@Test
	public void alarmRingingShowsTheDeviceTime() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		Uri tone = Uri.parse("content://media/internal/audio/media/1");
		RingtoneManager.setActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_ALARM, tone);
		// ShadowMediaPlayer accepts only data sources registered beforehand, so the alarm tone is
		// given media info before AlarmRinging plays it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo());
		AlarmRinging ringing = Robolectric.buildActivity(AlarmRinging.class).setup().get();
		ShadowLooper.idleMainLooper();
		time((TextView) ringing.findViewById(R.id.digitalClock1), HOME, "h:mm a");
	}
}
