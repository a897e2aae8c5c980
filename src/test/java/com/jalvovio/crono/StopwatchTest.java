/*
 * Drives the stopwatch page (pager page 0) of MainActivity through taps on its views and menu
 * items, then reads results back from the four time fields, the lap list and the database from
 * TimeHelper.getDB. open builds a fresh activity and stores its controller, activity and page root
 * in shared fields that every other helper reads, so each rebuild must go through open. Timing
 * checks pair real Thread.sleep pauses with looper idling so the clock's posted redraws run. That
 * is why they assert lower bounds or tolerances rather than exact times. Lap work goes through
 * AsyncTask, which @Before makes run inline.
 */
package com.jalvovio.crono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvovio.crono.activities.MisTiempos;
import com.jalvovio.crono.activities.PopUpSave;
import com.jalvovio.crono.adapters.MyArrayAdapter;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.database.DataHelper;

import net.simonvt.widget.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The stopwatch tab as a user drives it: MainActivity, tab 0, taps on its views and menu items.
 */
public class StopwatchTest extends AppTest {
	/**
	 * Kept so a test can pause and stop the same activity before opening a new one.
	 */
	ActivityController<MainActivity> ctl;
	MainActivity act;
	/**
	 * Root view of the stopwatch fragment; tap, shown and list all search within it.
	 */
	View v;

	@Before
	public void lapTasksRunAtOnce() {
		// With Runnable::run as the executor, an AsyncTask's background work runs on the calling
		// thread during execute. Lap rows and database writes are then in place as soon as the tap
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	void open() {
		ctl = Robolectric.buildActivity(MainActivity.class).setup();
		act = ctl.get();
		ShadowLooper.idleMainLooper();
		// FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
		// so this finds page 0's fragment.
		v = act.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0").getView();
	}

	String text(View in, int id) {
		return ((TextView) in.findViewById(id)).getText().toString();
	}

	/** The four big fields read back as milliseconds. */
	long shown() {
		// For example, fields "0", "00", "01" and "250" join to "0:00:01:250", which reads back as
		// 1250 ms.
		return TimeHelper.timeToMilliseconds(text(v, R.id.time_hours) + ":" + text(v, R.id.time_min) + ":"
				+ text(v, R.id.time_sec) + ":" + text(v, R.id.time_milli));
	}

	/** Taps a view, lets real time pass, then runs the clock's redraws. */
	void tap(int id, long waitMs) throws Exception {
		v.findViewById(id).performClick();
		Thread.sleep(waitMs);
		// Moves the looper clock forward 40 ms and runs the redraws that fall due in that span.
		ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
	}

	ListView list() {
		return (ListView) v.findViewById(R.id.list);
	}

	String lap(int row, int id) {
		// Builds a detached row from the adapter, so the row does not have to be laid out or on
		// screen.
		return text(list().getAdapter().getView(row, null, list()), id);
	}

	Intent started(Class<?> c) {
		Intent i;
		// Skips other started activities, such as the first-start notice, until one targets c. If
		// none does, i becomes null and the loop throws.
		do i = shadowOf(act).getNextStartedActivity(); while (!i.getComponent().getClassName().equals(c.getName()));
		return i;
	}

	boolean checked(int id) {
		Menu m = new RoboMenu(act);
		// The menu is built and then prepared, so each item's checked state reflects the
		// activity's current settings.
		act.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		act.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m.findItem(id).isChecked();
	}

	@Test
	public void tapRunsPausesWithLapAndResumesFromShownTime() throws Exception {
		open();
		tap(R.id.time_layout, 300);
		assertTrue(shown() >= 300);
		tap(R.id.time_layout, 500);
		long paused = shown();
		Thread.sleep(200);
		ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		// Once paused, the display stays frozen while time passes, and pausing records a lap equal
		// to the paused time at row 0.
		assertEquals(paused, shown());
		assertEquals(TimeHelper.formatTime(paused, null, null, null, null), lap(0, R.id.txt_lap_time));
		long t = System.currentTimeMillis();
		tap(R.id.time_layout, 100);
		// Resuming continues from the paused value. For example, paused at 800 with a 100 ms wait
		// gives at least 900, and at most 800 plus the time actually elapsed since t.
		assertTrue(shown() >= paused + 100 && shown() <= paused + System.currentTimeMillis() - t);
	}

	@Test
	public void lapButtonAddsNewestFirstAndResetsWhenPaused() throws Exception {
		open();
		tap(R.id.time_layout, 200);
		// While running, the button reads btn_lap_reset and records a lap; once paused it reads
		// btn_reset_lap and resets the watch.
		assertEquals(act.getString(R.string.btn_lap_reset), text(v, R.id.btn_lap_reset));
		tap(R.id.btn_lap_reset, 300);
		tap(R.id.btn_lap_reset, 0);
		// Numbering counts down with the newest lap first. Each row's difference is its time minus
		// the next older row's time, and the oldest row's difference is its own time.
		assertEquals(2, list().getCount());
		assertEquals("2", lap(0, R.id.txt_lap_num));
		assertEquals("1", lap(1, R.id.txt_lap_num));
		long newest = TimeHelper.timeToMilliseconds(lap(0, R.id.txt_lap_time));
		long first = TimeHelper.timeToMilliseconds(lap(1, R.id.txt_lap_time));
		assertTrue(newest >= first + 300);
		assertEquals(newest - first, TimeHelper.timeToMilliseconds(lap(0, R.id.txt_lap_time_dif)));
		assertEquals(first, TimeHelper.timeToMilliseconds(lap(1, R.id.txt_lap_time_dif)));
		tap(R.id.time_layout, 0);
		assertEquals(act.getString(R.string.btn_reset_lap), text(v, R.id.btn_lap_reset));
		tap(R.id.btn_lap_reset, 0);
		assertEquals(0, shown());
		assertEquals(0, list().getCount());
		// Reset clears the display and the list, and also empties the stored laps.
		assertEquals(0, TimeHelper.getDB(act).getLaps().getCount());
	}

	@Test
	public void lapsAreStoredAndComeBackOnlyWithKeepRunning() throws Exception {
		open();
		shadowOf(act).clickMenuItem(R.id.ab_keep_running);
		tap(R.id.time_layout, 100);
		tap(R.id.btn_lap_reset, 100);
		tap(R.id.time_layout, 0);
		// One lap tap plus the lap recorded on pause gives 2 stored rows.
		assertEquals(2, TimeHelper.getDB(act).getLaps().getCount());
		String newest = lap(0, R.id.txt_lap_time), first = lap(1, R.id.txt_lap_time);
		ArrayList<Cursor> read = new ArrayList<Cursor>();
		// The private static dh is replaced with a subclass that records every cursor getLaps
		// returns, so the test can check that the rebuilt activity closes the cursor it read from.
		Field dh = TimeHelper.class.getDeclaredField("dh");
		dh.setAccessible(true);
		dh.set(null, new DataHelper(act) {
			@Override
			public Cursor getLaps() {
				Cursor c = super.getLaps();
				read.add(c);
				return c;
			}
		});
		open();
		// The laps come back in the same order, and the cursor they were read from has been
		// closed.
		assertTrue(read.get(0).isClosed());
		assertEquals(2, list().getCount());
		assertEquals(newest, lap(0, R.id.txt_lap_time));
		assertEquals(first, lap(1, R.id.txt_lap_time));
		// Switching keep-running off means the next open starts with no laps, either shown or
		// stored.
		shadowOf(act).clickMenuItem(R.id.ab_keep_running);
		open();
		assertEquals(0, list().getCount());
		assertEquals(0, TimeHelper.getDB(act).getLaps().getCount());
	}

	@Test
	public void keepRunningRecoversRunningAndPausedTimes() throws Exception {
		open();
		shadowOf(act).clickMenuItem(R.id.ab_keep_running);
		assertTrue(checked(R.id.ab_keep_running));
		tap(R.id.time_layout, 200);
		long left = shown();
		// Pause and stop without destroying, wait, then build a new activity: a running time must
		// have kept counting, so it shows at least left plus 300.
		ctl.pause().stop();
		Thread.sleep(300);
		open();
		long back = shown();
		assertTrue(back >= left + 300);
		tap(R.id.time_layout, 0);
		long paused = shown();
		ctl.pause().stop();
		Thread.sleep(300);
		open();
		// A paused time comes back within 50 ms and stays frozen afterward.
		assertEquals(paused, shown(), 50);
		long back2 = shown();
		Thread.sleep(100);
		ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
		assertEquals(back2, shown());
	}

	@Test
	public void stayAwakeSetsAndClearsKeepScreenOn() {
		open();
		int flag = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		shadowOf(act).clickMenuItem(R.id.ab_stay_awake);
		assertTrue((act.getWindow().getAttributes().flags & flag) != 0);
		assertTrue(checked(R.id.ab_stay_awake));
		// Stay-awake sets only its own item; keep-running remains unchecked.
		assertFalse(checked(R.id.ab_keep_running));
		shadowOf(act).clickMenuItem(R.id.ab_stay_awake);
		assertEquals(0, act.getWindow().getAttributes().flags & flag);
		assertFalse(checked(R.id.ab_stay_awake));
	}

	@Test
	public void lapRowOpensPopUpThatSavesIt() throws Exception {
		open();
		tap(R.id.time_layout, 100);
		tap(R.id.btn_lap_reset, 100);
		tap(R.id.time_layout, 0);
		View row = list().getChildAt(0);
		// Row 0 is the newest lap, number "2", and clicking it starts PopUpSave with that row's
		// time and difference.
		list().performItemClick(row, 0, 0);
		PopUpSave pop = Robolectric.buildActivity(PopUpSave.class, started(PopUpSave.class)).setup().get();
		View p = pop.getWindow().getDecorView();
		assertEquals("2", text(p, R.id.popup_lap_num));
		assertEquals(text(row, R.id.txt_lap_time), text(p, R.id.popup_lap_time));
		assertEquals(text(row, R.id.txt_lap_time_dif), text(p, R.id.popup_lap_diff));
		((TextView) pop.findViewById(R.id.popup_name)).setText("sprint");
		pop.findViewById(R.id.popup_save).performClick();
		assertTrue(pop.isFinishing());
		Cursor c = TimeHelper.getDB(act).getMyTimes();
		assertTrue(c.moveToFirst());
		// Columns 1 to 4 of getMyTimes hold the name, lap number, time and difference.
		assertEquals(Arrays.asList("sprint", "2", text(row, R.id.txt_lap_time), text(row, R.id.txt_lap_time_dif)),
				Arrays.asList(c.getString(1), c.getString(2), c.getString(3), c.getString(4)));
	}

	@Test
	public void myTimesMenuListsSavedTimesInOrder() {
		open();
		TimeHelper.getDB(act).addMyTime("first", "1", "0:00:01:000", "0:00:01:000");
		TimeHelper.getDB(act).addMyTime("second", "2", "0:00:03:000", "0:00:02:000");
		shadowOf(act).clickMenuItem(R.id.ab_btn_mytime);
		MisTiempos mt = Robolectric.buildActivity(MisTiempos.class, started(MisTiempos.class)).setup().get();
		// The saved times are listed in the order they were added.
		assertEquals(2, mt.getListAdapter().getCount());
		View second = mt.getListAdapter().getView(1, null, mt.getListView());
		assertEquals("first", text(mt.getListAdapter().getView(0, null, mt.getListView()), R.id.mis_tiempos_name));
		assertEquals("second", text(second, R.id.mis_tiempos_name));
		assertEquals("0:00:02:000", text(second, R.id.mis_tiempos_lap_diff));
	}

	@Test
	public void lapAdapterNumbersDownWithDifferences() {
		// Laps are given newest first. Row 0's difference is 10:01:00:500 minus 0:01:00:000, which
		// is 10:00:00:500, and both its time and its difference appear as "10:01:00" and
		// "10:00:00", without milliseconds.
		ArrayList<String> laps = new ArrayList<String>(Arrays.asList("10:01:00:500", "0:01:00:000", "0:00:10:000"));
		MyArrayAdapter a = new MyArrayAdapter(Robolectric.buildActivity(MainActivity.class).get(), R.layout.listinflater, laps);
		String[][] rows = { { "3", "10:01:00", "10:00:00" }, { "2", "0:01:00:000", "0:00:50:000" }, { "1", "0:00:10:000", "0:00:10:000" } };
		for (int i = 0; i < 3; i++) {
			View r = a.getView(i, null, null);
			assertEquals(Arrays.asList(rows[i]), Arrays.asList(text(r, R.id.txt_lap_num), text(r, R.id.txt_lap_time), text(r, R.id.txt_lap_time_dif)));
		}
	}
}
