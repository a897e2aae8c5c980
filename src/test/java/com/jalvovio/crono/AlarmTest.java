/*
 * Drives the alarm tab of MainActivity under Robolectric, together with both alarm settings
 * screens, the boot broadcast and TimeHelper's next-ring and 12-hour rules. Helpers open the
 * activity on tab 2, click rows and menu items, and answer dialogs and the ringtone picker as a
 * user would. Each helper idles the main looper so posted work has finished before the asserts
 * run. Each alarm keeps its settings in a SharedPreferences file named after its number. Scheduled
 * alarms are read back from the shadow AlarmManager by the AlarmNumber extra of their
 * PendingIntent. The inherited @Before that resets TimeHelper's statics runs before this class's
 * own @Before, as JUnit orders superclass methods first.
 */
package com.jalvovio.crono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvovio.crono.preferences.AlarmConfig;
import com.jalvovio.crono.preferences.AlarmConfigFragments;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;

import net.simonvt.widget.R;

import static com.jalvovio.crono.cronohelper.TimeHelper.*;

/** The alarm list (tab 2), its settings screens, BootReceiver and the rules under them. */
public class AlarmTest extends AppTest {

	/**
	 * Field initialisers run once per test instance, so each test reads the fresh application that
	 * Robolectric built for it.
	 */
	Application app = RuntimeEnvironment.getApplication();
	AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * Serves both as the system ringtone set in tone() and as the answer given to the ringtone
	 * picker.
	 */
	Uri tone = Uri.parse("content://media/internal/audio/media/7");
	ActivityController<MainActivity> main;
	ListView list;

	@Before
	public void tone() {
		// The default ringtone points at the same URI that the tests later pick.
		Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, tone.toString());
		// MediaInfo(1000, 0) gives the shadow player a 1000 ms duration and no preparation delay
		// for that tone.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	void open() {
		// setup() takes the activity through create, start and resume. Item 2 of the navigation is
		// the alarm tab, and idling runs its fragment transaction so alarma has a view to search.
		main = Robolectric.buildActivity(MainActivity.class).setup();
		main.get().getSupportActionBar().setSelectedNavigationItem(2);
		ShadowLooper.idleMainLooper();
		list = (ListView) main.get().alarma.getView().findViewById(R.id.listView);
	}

	void menuAdd() {
		// Each click adds one alarm; listAddsAndDeletesAlarms shows that it takes the smallest
		// free number.
		shadowOf(main.get()).clickMenuItem(R.id.add_alarm);
		ShadowLooper.idleMainLooper();
	}

	void rowClick(int row, int id) {
		// Rows are addressed by child index, which is the visible position, not the alarm number.
		list.getChildAt(row).findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	String row(int row) {
		View v = list.getChildAt(row);
		// Flattens a row as "time|days|description|checked"; a fresh alarm reads "8:00
		// am|Once||false".
		return ((TextView) v.findViewById(R.id.alarm_list_time)).getText() + "|" + ((TextView) v.findViewById(R.id.alarm_list_days)).getText()
				+ "|" + ((TextView) v.findViewById(R.id.alarm_list_description)).getText() + "|" + ((CheckBox) v.findViewById(R.id.alarm_list_checkbox)).isChecked();
	}

	SharedPreferences sp(int id) {
		// One file per alarm, named by its number; mode 0 is MODE_PRIVATE.
		return app.getSharedPreferences("" + id, 0);
	}

	/** The trigger of the scheduled alarm with that AlarmNumber, 0 if none. */
	long due(int number) {
		// The -1 default means an intent without the extra never matches, since alarm numbers
		// start at 0.
		for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getIntExtra("AlarmNumber", -1) == number)
				return a.triggerAtTime;
		return 0;
	}

	long next(String time, String days) {
		// Gives the expected trigger. Callers allow 1500 ms of slack, because this runs at a later
		// instant than the code that scheduled the alarm.
		return calculateNextAlarmTime(app, time, days).getTimeInMillis();
	}

	void assertNear(Calendar expected, long actual) {
		// The 999 ms slack covers at(), which zeroes the seconds but keeps now's milliseconds,
		// while the computed time is asserted to be on a whole second.
		assertEquals(expected.getTimeInMillis(), actual, 999);
	}

	/** Taps a preference in its list, as the user would. */
	void tap(ListView l, Preference p) {
		// Idling first lets the list bind its rows. Items are matched by identity, and the idle
		// afterwards lets the click open its dialog.
		ShadowLooper.idleMainLooper();
		for (int i = 0; i < l.getCount(); i++)
			if (l.getItemAtPosition(i) == p)
				l.performItemClick(null, i, i);
		ShadowLooper.idleMainLooper();
	}

	void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	void pickTime(ListView l, Preference p, int h, int m) {
		tap(l, p);
		// The time dialog's content view is the TimePicker itself.
		TimePicker t = (TimePicker) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		t.setCurrentHour(h);
		t.setCurrentMinute(m);
		ok();
	}

	/** Ticks or unticks the given days (0 = Mon) in the repeat dialog. */
	void pickDays(ListView l, Preference p, int... days) {
		tap(l, p);
		ListView d = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i : days)
			d.performItemClick(null, i, i);
		ok();
	}

	/** Answers the ringtone picker that tapping the preference opens; a null tone is silent. */
	void pickTone(ListView l, Preference p, Uri picked) {
		tap(l, p);
		// The preference's context is its hosting activity, whose shadow recorded the picker that
		// was started for a result.
		ShadowActivity a = shadowOf((Activity) p.getContext());
		Intent pick = a.getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
		// -1 is Activity.RESULT_OK. A null URI puts a null extra, which stands for choosing
		// silence.
		a.receiveResult(pick, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, picked));
	}

	PreferenceFragment openSettings(Class<?> fragment) {
		// Clicking row 0 only records the intent, so the test builds the settings activity itself.
		// EXTRA_SHOW_FRAGMENT opens the requested fragment directly.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent i = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(AlarmConfigFragments.class.getName(), i.getComponent().getClassName());
		// Pausing and stopping main lets a test later call restart().resume() on it, which redraws
		// the list from the stored prefs.
		main.pause().stop();
		i.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, fragment.getName());
		PreferenceActivity a = Robolectric.buildActivity(AlarmConfigFragments.class, i).setup().get();
		ShadowLooper.idleMainLooper();
		return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void listAddsAndDeletesAlarms() {
		open();
		// A fresh install lists alarm 0, off and one-shot.
		assertEquals("8:00 am|Once||false", row(0));
		menuAdd();
		menuAdd();
		assertEquals("[0, 1, 2]", getDB(app).getAlarms().toString());
		assertEquals("8:00 am|Once||false", row(2));
		// Ticking alarm 1 schedules it, so the delete below also has to cancel it.
		rowClick(1, R.id.alarm_list_checkbox);
		sp(1).edit().putBoolean("crazy_key", true).commit();
		// The file that Android writes for sp(1); deleting the alarm must remove it.
		File file = new File(app.getApplicationInfo().dataDir + "/shared_prefs/1.xml");
		assertTrue(file.exists());
		rowClick(1, R.id.alarm_list_delete);
		assertFalse(file.exists());
		assertEquals(0, due(1));
		// Row 0 is alarm 0, which leaves only alarm 2 in the list.
		rowClick(0, R.id.alarm_list_delete);
		assertEquals(1, list.getChildCount());
		// the smallest free ids come back
		menuAdd();
		menuAdd();
		menuAdd();
		// The list keeps insertion order: 2 stays first, then the reused 0 and 1, then the new 3.
		assertEquals("[2, 0, 1, 3]", getDB(app).getAlarms().toString());
		// The reused number 1 starts clean, because its old file was deleted.
		assertFalse(sp(1).contains("crazy_key"));
		assertEquals(4, list.getChildCount());
	}

	@Test
	public void tickingSchedulesAndUntickingCancels() {
		open();
		menuAdd();
		// Alarm 1's time is written straight into its prefs before it is ticked.
		sp(1).edit().putString("time_preference_key", "21:15").commit();
		rowClick(0, R.id.alarm_list_checkbox);
		// The toast gives the wait, with an optional day count, as in "Alarm in 1d 07:30".
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Alarm in (\\d+d )?\\d\\d:\\d\\d"));
		rowClick(1, R.id.alarm_list_checkbox);
		// Alarm 0 keeps the default 08:00 with no days, so it is a one-shot.
		assertEquals(next("08:00", ""), due(0), 1500);
		assertEquals(next("21:15", ""), due(1), 1500);
		rowClick(0, R.id.alarm_list_checkbox);
		// Unticking alarm 0 cancels only its own schedule.
		assertEquals(0, due(0));
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		// The true default makes the assert fail unless false was actually written.
		assertFalse(sp(0).getBoolean("alarm_on_key", true));
	}

	@Test
	public void settingsScreenEditsTheAlarmAndTheListShowsIt() {
		open();
		// Ticked first, so that the time change below has to reschedule a live alarm.
		rowClick(0, R.id.alarm_list_checkbox);
		PreferenceFragment f = openSettings(AlarmConfigFragments.Prefs1Fragment.class);
		ListView l = (ListView) f.getView().findViewById(android.R.id.list);
		pickTime(l, f.findPreference("time_preference_key"), 7, 5);
		assertEquals(next("07:05", ""), due(0), 1500);
		// Indexes 0 and 2 are Monday and Wednesday.
		pickDays(l, f.findPreference("repeat_key"), 0, 2);
		assertEquals("Mon, Wed", f.findPreference("repeat_key").getSummary());
		assertEquals(next("07:05", "Mon, Wed"), due(0), 1500);
		tap(l, f.findPreference("alarm_name_key"));
		((EditTextPreference) f.findPreference("alarm_name_key")).getEditText().setText("Work");
		ok();
		pickTone(l, f.findPreference("ringtone_key"), tone);
		assertEquals(tone.toString(), sp(0).getString("ringtone_key", ""));

		// Resuming main reloads the list from the prefs the settings screen wrote.
		main.restart().resume();
		ShadowLooper.idleMainLooper();
		assertEquals("7:05 am|Mon, Wed|Work|true", row(0));
		// The list shows 12-hour time, but the stored value stays 24-hour with a leading zero.
		assertEquals("07:05", sp(0).getString("time_preference_key", ""));
	}

	@Test
	public void optionsScreenStoresTheRingingSettings() {
		open();
		menuAdd();
		rowClick(0, R.id.alarm_list_delete); // row 0 is now alarm 1
		PreferenceFragment f = openSettings(AlarmConfigFragments.Prefs2Fragment.class);
		ListView l = (ListView) f.getView().findViewById(android.R.id.list);
		tap(l, f.findPreference("time_repeat_key"));
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		assertEquals("10 min", f.findPreference("time_repeat_key").getSummary());
		SharedPreferences sp = sp(1);
		assertEquals("10", sp.getString("time_repeat_key", ""));
		// Vibration is on by default for a new alarm.
		assertTrue(sp.getBoolean("vibration_key", false));
		// shake and vibration exclude each other
		tap(l, f.findPreference("sensor_key"));
		assertEquals("true false", sp.getBoolean("sensor_key", false) + " " + sp.getBoolean("vibration_key", true));
		tap(l, f.findPreference("vibration_key"));
		assertEquals("false true", sp.getBoolean("sensor_key", true) + " " + sp.getBoolean("vibration_key", false));
		for (String key : new String[] { "math_key", "gradual_sound_key", "crazy_key" }) {
			// Each of these is off by default, so one tap stores true.
			tap(l, f.findPreference(key));
			assertTrue(key, sp.getBoolean(key, false));
		}
	}

	/** AlarmConfig, the pre-3.0 screen, with the extras the list sends; also the repeat dialog's all / none texts. */
	@Test
	public void oldSettingsScreenDoesTheSame() {
		// With numbers 0 and 4 in the database, position 1 selects alarm 4, so position indexes
		// the database list and not the number.
		getDB(app).addAlarm(0);
		getDB(app).addAlarm(4);
		Intent i = new Intent(app, AlarmConfig.class).putExtra("position", 1).putExtra("from", "alarm");
		PreferenceActivity a = Robolectric.buildActivity(AlarmConfig.class, i).setup().get();
		ListView l = a.getListView();
		// Switching the alarm on schedules it at the default 8:00.
		tap(l, a.findPreference("alarm_on_key"));
		assertEquals(next("8:00", ""), due(4), 1500);
		pickTime(l, a.findPreference("time_preference_key"), 18, 40);
		assertEquals(next("18:40", ""), due(4), 1500);
		pickDays(l, a.findPreference("repeat_key"), 0, 1, 2, 3, 4, 5, 6);
		// Ticking all seven days stores "Every day", while next() is given the resource's
		// comma-separated list of the seven names.
		assertEquals("Every day", sp(4).getString("repeat_key", ""));
		assertEquals(next("18:40", app.getString(R.string.repeat_summary_all_days)), due(4), 1500);
		// Unticking all seven clears the value to "", which the summary shows as "Once".
		pickDays(l, a.findPreference("repeat_key"), 0, 1, 2, 3, 4, 5, 6);
		assertEquals("", sp(4).getString("repeat_key", "-"));
		assertEquals("Once", a.findPreference("repeat_key").getSummary());
		tap(l, a.findPreference("sensor_key"));
		assertFalse(sp(4).getBoolean("vibration_key", true));
		// Each change replaced alarm 4's schedule instead of adding another.
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}

	/** Opened with no alarm chosen, or for an alarm without a tone (silent): no screen fails. */
	@Test
	public void settingsScreensOpenWithoutAnAlarmOrATone() throws Exception {
		// Nulls the static field name through reflection, so both fragments below open with it
		// unset.
		Field name = AlarmConfigFragments.class.getDeclaredField("name");
		name.setAccessible(true);
		name.set(null, null);
		for (Class<?> f : new Class<?>[] { AlarmConfigFragments.Prefs1Fragment.class, AlarmConfigFragments.Prefs2Fragment.class }) {
			Intent i = new Intent(app, AlarmConfigFragments.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, f.getName());
			// Runs the whole lifecycle through destroy; the test passes as long as nothing throws.
			Robolectric.buildActivity(AlarmConfigFragments.class, i).setup().pause().stop().destroy();
		}
		open();
		// An empty tone is the silent case.
		sp(0).edit().putString("ringtone_key", "").commit();
		PreferenceFragment f = openSettings(AlarmConfigFragments.Prefs1Fragment.class);
		Preference ringtone = f.findPreference("ringtone_key");
		assertEquals("", ringtone.getSummary());
		ListView l = (ListView) f.getView().findViewById(android.R.id.list);
		pickTone(l, ringtone, tone);
		// Picking a tone and then silence must leave both the stored value and the summary empty
		// again.
		pickTone(l, ringtone, null);
		assertEquals("", sp(0).getString("ringtone_key", "-"));
		assertEquals("", ringtone.getSummary());

		// Position 0 selects alarm 0, the only alarm, in the pre-3.0 screen.
		Intent i = new Intent(app, AlarmConfig.class).putExtra("position", 0).putExtra("from", "alarm");
		PreferenceActivity a = Robolectric.buildActivity(AlarmConfig.class, i).setup().get();
		ringtone = a.findPreference("ringtone_key");
		assertEquals("", ringtone.getSummary());
		pickTone(a.getListView(), ringtone, tone);
		pickTone(a.getListView(), ringtone, null);
		assertEquals("", ringtone.getSummary());
	}

	@Test
	public void bootRearmsOnlyAlarmsThatAreOn() {
		// Alarm 1 is off, alarm 0 repeats every day and alarm 2 is a one-shot.
		for (int id = 0; id < 3; id++)
			getDB(app).addAlarm(id);
		sp(0).edit().putBoolean("alarm_on_key", true).putString("time_preference_key", "06:30").putString("repeat_key", "Every day").commit();
		sp(1).edit().putBoolean("alarm_on_key", false).commit();
		sp(2).edit().putBoolean("alarm_on_key", true).putString("time_preference_key", "22:10").putString("repeat_key", "Once").commit();
		// The boot broadcast goes to receivers declared in the manifest, which rearm the alarms.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// Only the two alarms that are on get scheduled.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertEquals(next("06:30", app.getString(R.string.repeat_summary_all_days)), due(0), 1500);
		assertEquals(next("22:10", ""), due(2), 1500);
	}

	static Calendar at(Calendar now, int minutes, int days) {
		// Cloning leaves now untouched. Example: now 10:30:45.123 with (-2, 1) gives tomorrow
		// 10:28:00.123.
		Calendar c = (Calendar) now.clone();
		c.add(Calendar.MINUTE, minutes);
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	static String hm(Calendar c) {
		// No zero padding, so 09:05 gives "9:5"; calculateNextAlarmTime evidently accepts that
		// form.
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE);
	}

	@Test
	public void nextAlarmTimeRules() {
		Calendar now = Calendar.getInstance();
		String later = hm(at(now, 2, 0)), earlier = hm(at(now, -2, 0));
		String[] names = app.getResources().getString(R.string.repeat_summary_all_days).split(", ");
		// DAY_OF_WEEK runs Sunday=1 to Saturday=7, while names start on Monday. Monday (2) gives
		// (2+5)%7=0 for today and (2+6)%7=1 for tomorrow, and Sunday (1) gives 6 and 0.
		String today = names[(now.get(Calendar.DAY_OF_WEEK) + 5) % 7], tomorrow = names[(now.get(Calendar.DAY_OF_WEEK) + 6) % 7];
		// one-shot: today while ahead, else tomorrow
		assertNear(at(now, 2, 0), next(later, ""));
		// Two minutes ago has passed, so a one-shot alarm rings at that time tomorrow.
		assertNear(at(now, -2, 1), next(earlier, ""));
		// listed days: the soonest one; today's passed time waits a week
		assertNear(at(now, -2, 7), next(earlier, today));
		assertNear(at(now, -2, 1), next(earlier, today + ", " + tomorrow));
		// The all-days list includes today, and its time is still ahead.
		assertNear(at(now, 2, 0), next(later, app.getString(R.string.repeat_summary_all_days)));
		// no known name: tomorrow
		assertNear(at(now, 2, 1), next(later, "Someday"));
		// a repeating alarm asked within its own minute lands on a whole minute after now
		for (int i = 0; i < 1000; i++) {
			Calendar c = Calendar.getInstance();
			// Lists today and the day two days later (Monday (2) gives index 2, Wednesday). hm(c)
			// is the current minute, which has already begun.
			String days = names[(c.get(Calendar.DAY_OF_WEEK) + 5) % 7] + ", " + names[c.get(Calendar.DAY_OF_WEEK) % 7];
			Calendar ring = calculateNextAlarmTime(app, hm(c), days);
			// The result is cut to a whole minute, yet it still has to fall after c.
			assertEquals(0, ring.get(Calendar.MILLISECOND));
			assertTrue(ring.after(c));
		}
		// empty time: 08:00
		Calendar eight = calculateNextAlarmTime(app, "", "");
		// An empty time falls back to 08:00, and hm prints it unpadded.
		assertEquals("8:0", hm(eight));

		assertEquals("2:05 pm", transform24to12("14:05"));
		// Hour 0 becomes 12 am.
		assertEquals("12:30 am", transform24to12("00:30"));
		// Input that is not a time is returned unchanged.
		assertEquals("soon", transform24to12("soon"));
	}
}
