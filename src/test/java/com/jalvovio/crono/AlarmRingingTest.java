/*
 * Drives an alarm end to end under Robolectric: fire() schedules alarm 3 through TimeHelper, sends
 * the captured PendingIntent as the system would, and opens the AlarmRinging screen it started.
 * Each test writes its options into the alarm's preferences before firing, then checks the player,
 * vibrator, notification, wake lock and AlarmManager. scheduledIn checks the one trigger left
 * behind.
 */
package com.jalvovio.crono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalvovio.crono.activities.AlarmRinging;
import com.jalvovio.crono.cronohelper.AlarmAlertWakeLock;
import com.jalvovio.crono.cronohelper.TimeHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Calendar;

import net.simonvt.widget.R;

/** A scheduled alarm fires, AlarmRinging rings it, and its buttons, question and shake. */
public class AlarmRingingTest extends AppTest {

	Application app = RuntimeEnvironment.getApplication();
	AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	/**
	 * Settings file of alarm 3, named by its number; the keys written here change what
	 * AlarmRinging does.
	 */
	SharedPreferences sp = app.getSharedPreferences("3", 0);
	Uri tone = Uri.parse("content://media/internal/audio/media/7");
	MediaPlayer player;

	@Before
	public void tone() {
		AlarmAlertWakeLock.releaseCpuLock(); // a static left by an earlier test's app
		Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, tone.toString());
		// Gives the default tone a 1000 ms duration so the shadow player can prepare and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Keeps the last player created, which is the one AlarmRinging rings with.
		ShadowMediaPlayer.setCreateListener((p, s) -> player = p);
		// The alarm has to be in the alarms table as well as in its own settings.
		TimeHelper.getDB(app).addAlarm(3);
		sp.edit().putString("time_preference_key", "08:00").putBoolean("alarm_on_key", true).commit();
	}

	/** Schedules alarm 3 the app's way, fires it as the system would and opens what it started. */
	ActivityController<AlarmRinging> fire() throws Exception {
		TimeHelper.startAlarmWithPreference(app, 1000, 3);
		// getNextScheduledAlarm also removes the trigger, so only triggers set later stay
		// scheduled.
		ScheduledAlarm alarm = shadowOf(am).getNextScheduledAlarm();
		alarm.operation.send();
		ShadowLooper.idleMainLooper();
		// setup() takes the activity through create, start and resume, as when the intent is
		// delivered.
		return Robolectric.buildActivity(AlarmRinging.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** The only scheduled trigger, checked against now + minutes (the snooze drops the seconds). */
	void scheduledIn(int minutes) {
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
		long due = shadowOf(am).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
		// The snooze may drop up to 59.999 s, hence the 61000 margin below; e.g. for 5 minutes,
		// due must fall in (239000, 300999] ms.
		assertTrue(due + " ms", due > minutes * 60000L - 61000 && due <= minutes * 60000L + 999);
	}

	void click(ActivityController<AlarmRinging> c, int id) {
		c.get().findViewById(id).performClick();
	}

	@Test
	public void firedAlarmRingsVibratesAndDismissStopsAll() throws Exception {
		// Without this key nothing should vibrate, so it is set before firing.
		sp.edit().putBoolean("vibration_key", true).commit();
		ActivityController<AlarmRinging> c = fire();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(3, c.get().getIntent().getIntExtra("AlarmNumber", -1));
		// Twelve-hour text with AM or PM, e.g. "8:00 AM".
		assertTrue(((TextView) c.get().findViewById(R.id.digitalClock1)).getText().toString().matches("\\d+:\\d\\d [AP]M"));
		// With no ringtone_key, the system's alarm alert tone is played.
		assertEquals(DataSource.toDataSource(app, tone), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		Vibrator v = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(v).isVibrating());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());

		click(c, R.id.alarm_descartar);
		// pause and stop run the teardown where the player is released and the lock let go.
		c.pause().stop();
		assertTrue(c.get().isFinishing());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertFalse(shadowOf(v).isVibrating());
		assertEquals(0, shadowOf(nm).size());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		// a one-shot alarm is switched off
		assertFalse(sp.getBoolean("alarm_on_key", true));
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void deletedToneRingsTheDefaultAndGradualVolumeIsPutBack() throws Exception {
		Uri gone = Uri.parse("content://media/internal/audio/media/8");
		// Opening this tone fails, so the screen has to fall back to the default tone.
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("deleted"));
		sp.edit().putString("ringtone_key", gone.toString()).putBoolean("gradual_sound_key", true).commit();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Volume 5 is the user's level that dismissing must restore.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
		ActivityController<AlarmRinging> c = fire();
		assertEquals(DataSource.toDataSource(app, tone), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		// Waits up to 2 s (200 × 10 ms) for the gradual rise to drop the stream to 1.
		for (int i = 0; i < 200 && audio.getStreamVolume(AudioManager.STREAM_ALARM) != 1; i++)
			Thread.sleep(10); // the first step of the rise, on the timer's thread
		assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		click(c, R.id.alarm_descartar);
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void snoozeWaitsTheSetMinutesOrFive() throws Exception {
		// A snooze of "10" minutes; "0" later falls back to 5 minutes.
		sp.edit().putString("time_repeat_key", "10").commit();
		ActivityController<AlarmRinging> c = fire();
		click(c, R.id.alarm_posponer);
		assertTrue(c.get().isFinishing());
		assertFalse(player.isPlaying());
		scheduledIn(10);

		sp.edit().putString("time_repeat_key", "0").commit();
		// Clears the pending 10-minute snooze, so fire() takes the fresh trigger and scheduledIn
		// sees one alarm.
		shadowOf(am).getNextScheduledAlarm();
		click(fire(), R.id.alarm_posponer);
		scheduledIn(5);
	}

	@Test
	public void crazyModeSnoozesOneMinuteAndHidesDismissTwice() throws Exception {
		sp.edit().putBoolean("crazy_key", true).commit();
		// In crazy mode the first two rings hide dismiss and snooze for one minute.
		for (int i = 0; i < 2; i++) {
			ActivityController<AlarmRinging> c = fire();
			assertEquals(View.GONE, c.get().findViewById(R.id.alarm_descartar).getVisibility());
			click(c, R.id.alarm_posponer);
			scheduledIn(1);
			// Drops that snooze before the next fire(), as in the snooze test.
			shadowOf(am).getNextScheduledAlarm();
		}
		ActivityController<AlarmRinging> c = fire();
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.alarm_descartar).getVisibility());
		click(c, R.id.alarm_descartar);
		assertTrue(c.get().isFinishing());
		// Dismissing resets the crazy count kept in TimePreferences.
		assertEquals(0, TimeHelper.getTP(app).getCrazyAlarmCount());
	}

	@Test
	public void mathQuestionHoldsTheAlarmUntilAnswered() throws Exception {
		sp.edit().putBoolean("math_key", true).commit();
		ActivityController<AlarmRinging> c = fire();
		TextView question = (TextView) c.get().findViewById(R.id.alarm_math_text);
		EditText answer = (EditText) c.get().findViewById(R.id.alarm_math_edit);
		// Tokens 1 and 3 are the operands and token 2 the operator; e.g. with "+", 7 and 4 the
		// answer is 11, and 12 is sent first as a wrong one.
		String[] q = question.getText().toString().split(" ");
		int x = Integer.parseInt(q[1]), y = Integer.parseInt(q[3]);
		int result = q[2].equals("+") ? x + y : x - y;

		answer.setText(String.valueOf(result + 1));
		click(c, R.id.alarm_descartar);
		assertFalse(c.get().isFinishing());
		assertTrue(player.isPlaying());
		assertEquals(c.get().getString(R.string.alarm_math_wrong), answer.getHint());

		answer.setText(String.valueOf(result));
		// The correct answer is confirmed through the keyboard's done action, which hides the
		// question.
		answer.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(View.GONE, question.getVisibility());
		click(c, R.id.alarm_descartar);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void strongShakeSnoozes() throws Exception {
		sp.edit().putBoolean("sensor_key", true).commit();
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		ActivityController<AlarmRinging> c = fire();
		// A reading near gravity alone (magnitude 9.9) must not snooze.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 0, 0, 9.9f }).build());
		assertFalse(c.get().isFinishing());
		// Magnitude about 22.3 (sqrt(400 + 96.04)), taken as a shake; it snoozes for the default 5
		// minutes.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 20, 0, 9.8f }).build());
		assertTrue(c.get().isFinishing());
		scheduledIn(5);
	}

	@Test
	public void repeatingAlarmSchedulesItsNextDayWhenItRings() throws Exception {
		Calendar now = Calendar.getInstance();
		sp.edit().putString("repeat_key", app.getString(R.string.repeat_summary_all))
				.putString("time_preference_key", now.get(Calendar.HOUR_OF_DAY) + ":" + now.get(Calendar.MINUTE)).commit();
		ActivityController<AlarmRinging> c = fire();
		scheduledIn(24 * 60);
		click(c, R.id.alarm_descartar);
		// A repeating alarm stays on after dismissing and keeps its next-day trigger.
		assertTrue(sp.getBoolean("alarm_on_key", false));
		assertEquals(1, shadowOf(am).getScheduledAlarms().size());
	}
}
