/*
 * Exercises the countdown tab of MainActivity together with MyCountDownService, ConfigCountdown
 * and CountdownCircleView. Robolectric only records startService intents, so deliver() runs each
 * recorded intent on a ServiceController, building a new service when none exists or the last one
 * stopped itself. Tests call deliver() after every action that starts the service. elapse()
 * advances both the wall clock and the looper, and in() bounds shown times with timestamps taken
 * around each call. The service's replies are read as broadcasts, and its notification's actions
 * are fired as PendingIntents.
 */
package com.jalvovio.crono;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.widget.CountdownCircleView;
import android.app.NotificationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;


import com.jalvovio.crono.activities.ConfigCountdown;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.fragments.Countdown;
import com.jalvovio.crono.services.MyCountDownService;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.widget.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The countdown tab (MainActivity, tab 1) with its service, run as the app joins them. */
public class CountdownTest extends AppTest {
	Application app = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> ctrl;
	MainActivity act;
	View v;
	/**
	 * Controls the current service instance; deliver() replaces it once that instance has stopped
	 * itself.
	 */
	ServiceController<MyCountDownService> sc;

	void open() {
		// Tears down the previous activity first, which simulates leaving the app and coming back.
		if (ctrl != null)
			ctrl.pause().stop().destroy();
		ctrl = Robolectric.buildActivity(MainActivity.class).setup();
		act = ctrl.get();
		// Navigation item 1 is the countdown tab.
		act.getSupportActionBar().setSelectedNavigationItem(1);
		ShadowLooper.idleMainLooper();
		v = act.countdown.getView();
	}

	View view(int id) {
		return v.findViewById(id);
	}

	String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	/** The remaining time on the big display, in ms. */
	long shown() {
		// Joins the four display fields into "h:mm:ss:mmm" and converts that to milliseconds, so
		// "0:01:30:000" gives 90000.
		return TimeHelper.timeToMilliseconds(text(R.id.time_hours) + ":" + text(R.id.time_min) + ":"
				+ text(R.id.time_sec) + ":" + text(R.id.time_milli));
	}

	ListView list() {
		return (ListView) view(R.id.listView);
	}

	void pick(int pos) {
		// Passes the adapter's row id along with the position, as a real click would.
		list().performItemClick(null, pos, list().getAdapter().getItemId(pos));
		ShadowLooper.idleMainLooper();
	}

	void tap(int id) {
		view(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Plays the system's part: the next startService intent reaches the (running or new) service. */
	MyCountDownService deliver() {
		// The most recent startService intent that the app recorded.
		Intent i = shadowOf(app).getNextStartedService();
		// A service that stopped itself is dead, so a new one is created with this intent as start
		// id 1. A live one gets the intent as start id 2.
		if (sc == null || shadowOf(sc.get()).isStoppedBySelf())
			sc = Robolectric.buildService(MyCountDownService.class, i).create().startCommand(0, 1);
		else
			sc.withIntent(i).startCommand(0, 2);
		ShadowLooper.idleMainLooper();
		return sc.get();
	}

	void running() {
		// Makes ActivityManager report MyCountDownService as running, so code that lists running
		// services finds it.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, MyCountDownService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
	}

	void elapse(int ms) throws InterruptedException {
		// The sleep moves System.currentTimeMillis for time-based arithmetic, and idleFor runs the
		// looper tasks due in that span. The display updates only with both.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Fails unless lo <= v <= hi. */
	static void in(long lo, long v, long hi) {
		assertTrue(lo + " <= " + v + " <= " + hi, lo <= v && v <= hi);
	}

	static long now() {
		return System.currentTimeMillis();
	}

	Notification note() {
		return shadowOf(sc.get()).getLastForegroundNotification();
	}

	String actions() {
		String s = "";
		// Collects the action titles with a trailing comma, for example "Pause,Stop,".
		for (Notification.Action a : note().actions)
			s += a.title + ",";
		return s;
	}

	void fire(int action) throws Exception {
		// Sending the PendingIntent records a startService, which deliver() then runs.
		note().actions[action].actionIntent.send();
		deliver();
	}

	MyCountDownService send(String action, long ms) {
		app.startService(new Intent(app, MyCountDownService.class).setAction(action).putExtra("timeToStartService", ms));
		return deliver();
	}

	Intent last() {
		List<Intent> b = shadowOf(app).getBroadcastIntents();
		// The newest broadcast from the service.
		return b.get(b.size() - 1);
	}

	void startPreset(String ms) {
		// Presets are stored as millisecond strings; tapping the time after picking row 0 starts
		// the service.
		TimeHelper.getDB(app).addCountdownTimer(ms);
		open();
		pick(0);
		tap(R.id.time_layout);
		deliver();
	}

	@Test
	public void addCounterStoresAndListsPresets() {
		open();
		// Each triple is hours, minutes and seconds: 0:01:30 and 1:00:05.
		int[][] picks = { { 0, 1, 30 }, { 1, 0, 5 } };
		for (int[] p : picks) {
			tap(R.id.btn_add_counter);
			Intent req = shadowOf(act).getNextStartedActivity();
			assertEquals(ConfigCountdown.class.getName(), req.getComponent().getClassName());
			// The recorded intent is launched by hand, because Robolectric does not start
			// activities.
			ConfigCountdown cfg = Robolectric.buildActivity(ConfigCountdown.class, req).setup().get();
			int[] ids = { R.id.numberPicker_hour, R.id.numberPicker_min, R.id.numberPicker_sec };
			for (int k = 0; k < 3; k++)
				((NumberPicker) cfg.findViewById(ids[k])).setValue(p[k]);
			cfg.findViewById(R.id.button1).performClick();
			assertTrue(cfg.isFinishing());
			// Returns the config result to main as the system would.
			shadowOf(act).receiveResult(req, shadowOf(cfg).getResultCode(), shadowOf(cfg).getResultIntent());
		}
		ListView l = list();
		assertEquals(2, l.getAdapter().getCount());
		assertEquals("0:01:30:000", ((TextView) l.getAdapter().getView(0, null, l)).getText());
		assertEquals("1:00:05:000", ((TextView) l.getAdapter().getView(1, null, l)).getText());
		// 1 minute 30 seconds is stored as 90000 ms under the row's id.
		assertEquals("90000", TimeHelper.getDB(app).getCountdownTimersById(String.valueOf(l.getAdapter().getItemId(0))));
	}

	@Test
	public void tapPresetShowsItAndAsksWhileRunning() {
		TimeHelper.getDB(app).addCountdownTimer("90000");
		TimeHelper.getDB(app).addCountdownTimer("3605000");
		open();
		pick(0);
		assertEquals(90000, shown(), 200);
		// Once a preset is picked, the add button becomes the reset button.
		assertEquals(app.getString(R.string.btn_reset_lap), text(R.id.btn_add_counter));
		tap(R.id.time_layout);
		MyCountDownService svc = deliver();
		// With the service reported as running, picking another preset asks first.
		running();
		pick(1);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		// Confirming stops the running service, and the display drops to 0.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		deliver();
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertEquals(0, shown());
	}

	@Test
	public void tapTimeStartsTheServiceWithItsNotification() throws Exception {
		open();
		tap(R.id.time_layout);
		// Without a picked preset, tapping the time starts nothing.
		assertNull(shadowOf(app).getNextStartedService());
		startPreset("90000");
		Notification n = note();
		assertEquals(app.getString(R.string.countdown_title), n.extras.getCharSequence(Notification.EXTRA_TITLE));
		// Shows 0:01:29 or 0:01:30, depending on how much time passed before the notification was
		// built.
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().matches("0:01:(29|30)"));
		assertNotNull(n.getLargeIcon());
		assertEquals("Pause,Stop,", actions());
		long a = shown();
		elapse(1100);
		// After 1100 ms the display has dropped at least that much but has not reached zero.
		in(1, shown(), a - 1100);
	}

	@Test
	public void pauseResumeKeepTheRemainderAndStopEnds() throws Exception {
		startPreset("90000");
		// A second tap on the time pauses, and the remainder is kept in
		// Countdown.millisecondsToStart.
		tap(R.id.time_layout);
		deliver();
		long held = Countdown.millisecondsToStart;
		assertEquals("Resume,Stop,", actions());
		assertEquals(app.getString(R.string.btn_reset_lap), text(R.id.btn_add_counter));
		elapse(1000);
		// The display stays frozen while paused.
		assertEquals(held, shown(), 50);
		long t = now();
		tap(R.id.time_layout);
		deliver();
		// On resume, the remainder can only have shrunk by the time spent in the call.
		in(held - (now() - t), Countdown.millisecondsToStart, held);
		assertEquals("Pause,Stop,", actions());
		// Action 0 toggles between Pause and Resume, and action 1 stops.
		fire(0);
		held = Countdown.millisecondsToStart;
		assertEquals("Resume,Stop,", actions());
		t = now();
		fire(0);
		in(held - (now() - t), Countdown.millisecondsToStart, held);
		assertEquals("Pause,Stop,", actions());
		MyCountDownService svc = sc.get();
		fire(1);
		// Stop ends both the foreground state and the service.
		assertTrue(shadowOf(svc).isStoppedBySelf() && shadowOf(svc).isForegroundStopped());
		assertEquals(0, shown());
		pick(0);
		tap(R.id.time_layout);
		svc = deliver();
		tap(R.id.time_layout);
		deliver();
		running();
		// While running, the reset button stops the service, clears the display and restores the
		// add label.
		tap(R.id.btn_add_counter);
		deliver();
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertEquals(0, shown());
		assertEquals(app.getString(R.string.btn_add_counter), text(R.id.btn_add_counter));
	}

	@Test
	public void comingBackAsksTheServiceForTimeAndState() throws Exception {
		startPreset("90000");
		running();
		open();
		// A reopened tab shows 0 until the service answers.
		assertEquals(0, shown());
		long t = now();
		deliver();
		// Here time_rest is the end time as a wall-clock timestamp, so the shown remainder lies
		// between end minus now and end minus t.
		long end = last().getLongExtra("time_rest", 0);
		in(end - now(), shown(), end - t);
		elapse(300);
		in(end - now(), shown(), end - t - 300);
		tap(R.id.time_layout);
		deliver();
		elapse(300);
		open();
		deliver();
		// After a pause, the reopened tab shows the remainder that TimeHelper's settings stored at
		// the stop.
		assertEquals(TimeHelper.getTP(app).getCountDownTimeOnStop(), shown(), 50);
		assertEquals(app.getString(R.string.btn_reset_lap), text(R.id.btn_add_counter));
	}

	@Test
	public void atZeroVibratesNotifiesPlaysTheSoundAndStops() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records every player in creation order: index 0 plays the built-in sound, 1 the picked
		// tone and 2 the tone that fails.
		ShadowMediaPlayer.setCreateListener((p, s) -> {
			s.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT); // a device throws too
			players.add(s);
		});
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
		// Maps asset file descriptors to a string keyed by offset, so the player's data source can
		// be compared.
		DataSource.setFileDescriptorTransform((fd, off) -> "fd@" + off);
		startPreset("1000");
		MyCountDownService svc = sc.get();
		elapse(1100);
		assertTrue(shadowOf(svc).isStoppedBySelf());
		assertNotNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123456);
		assertEquals(app.getString(R.string.countdown_finished), n.extras.getCharSequence(Notification.EXTRA_TEXT));
		// The default sound is this asset, identified by its start offset.
		long off = app.getAssets().openFd("sounds/Timer_Expire.ogg").getStartOffset();
		assertEquals(DataSource.toDataSource("fd@" + off), players.get(0).getDataSource());
		assertEquals(0, shown());
		// The change-sound menu opens the ringtone picker, whose answer sets the next run's sound.
		shadowOf(act).clickMenuItem(R.id.change_sound);
		Intent req = shadowOf(act).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, req.getAction());
		Uri tone = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(act).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
		pick(0);
		tap(R.id.time_layout);
		deliver();
		elapse(1100);
		assertEquals(tone, players.get(1).getSourceUri());
		// a sound that can't be loaded: the player is only released
		Uri gone = Uri.parse("content://media/internal/audio/media/8");
		ShadowMediaPlayer.addException(DataSource.toDataSource(app, gone), new IOException("deleted"));
		shadowOf(act).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, gone));
		pick(0);
		tap(R.id.time_layout);
		deliver();
		elapse(1100);
		// When loading fails, the player only ends up released.
		assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
	}

	@Test
	public void serviceBranches() throws Exception {
		// "stop" on a fresh service sends no broadcast and does not stop it, and the notification
		// says running.
		MyCountDownService svc = send("stop", 0);
		assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
		assertEquals(app.getString(R.string.countdown_running), note().extras.getCharSequence(Notification.EXTRA_TEXT));
		assertFalse(shadowOf(svc).isStoppedBySelf());
		long t = now();
		send("pause", 5000);
		assertEquals("resume", last().getAction());
		// Pausing with 5000 replies with a "resume" broadcast carrying 5000.
		assertEquals(5000, last().getLongExtra("time_rest", 0));
		send("pause", 0);
		long rest = TimeHelper.getTP(app).getCountDownTimeOnStop();
		// A pause with 0 stores the remainder, which is at most 5000 minus the time since t.
		in(5000 - (now() - t), rest, 5000);
		Thread.sleep(300);
		t = now();
		send("time&state", 0);
		// The state reply reports the countdown as not started.
		assertFalse(last().getBooleanExtra("started", true));
		long before = last().getLongExtra("time_rest", 0);
		long t2 = now();
		send("time&state", 0);
		// While paused, the reported end lies the stored remainder after the moment of asking.
		in(t + rest, last().getLongExtra("time_rest", 0), t2 + rest);
		assertTrue(last().getLongExtra("time_rest", 0) - before >= 300);
		t = now();
		send("resume", rest);
		// Resuming with rest replies with a time_rest that shrank by at most the time spent in the
		// call.
		in(rest - (now() - t), last().getLongExtra("time_rest", 0), rest);
	}

	@Test
	public void circleSweepIsTheElapsedShare() {
		CountdownCircleView c = new CountdownCircleView(app);
		c.setDuration(60000);
		// 15000 of 60000 ms leaves 45000, three quarters of the duration.
		c.setCurrent(15000);
		c.layout(0, 0, 100, 100);
		List<Float> arcs = new ArrayList<>();
		c.draw(new Canvas() {
			@Override
			public void drawArc(RectF r, float start, float sweep, boolean center, Paint p) {
				arcs.add(start);
				arcs.add(sweep);
			}
		});
		// The draw makes two drawArc calls, recorded as start and sweep pairs. The second starts
		// at the top (-90) and sweeps -270 degrees, which is 3/4 of 360.
		assertEquals(Arrays.asList(180f, 630f, -90f, -270f), arcs);
		// made from a layout, sized by wrap_content
		CountdownCircleView inflated = new CountdownCircleView(app, null);
		// An AT_MOST spec of 100 models wrap_content, so a positive measured width means the view
		// sized itself.
		int spec = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST);
		inflated.measure(spec, spec);
		assertTrue(inflated.getMeasuredWidth() > 0);
	}
}
