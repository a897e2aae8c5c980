package com.jalvovio.crono.cronohelper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App settings, all kept in one SharedPreferences file. The Editor is created once and returned
 * on every call, so a remove() in one call and a commit() in the next act on the same edit.
 */
public class TimePreferences {

	private static final String PREFS_NAME = "time_preferences";

	private static final String THEME = "theme";
	private static final String ANALYTICS = "analytics";
	private static final String FIRST_START = "firstStart";
	private static final String FIRST_START_ALARM = "firstStartAlarm";
	private static final String FIRST_START_MUNDIAL_CLOCK = "firstStartMundialClock";
	// PrecisionApplication reads this key directly as a long.
	private static final String TIME_ON_DESTROY = "timeOnDestroy";
	private static final String ELAPSED_REAL_TIME = "elapsedRealTime";
	private static final String RECOVERY_TIME = "recoveryTime";
	private static final String AUTO_START = "autoStart";
	private static final String STAY_AWAKE = "stayAwake";
	private static final String COUNTDOWN_TIME_ON_STOP = "countDownTimeOnStop";
	private static final String CRAZY_ALARM_COUNT = "crazyAlarmCount";

	Context mContext;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	public TimePreferences(Context context) {
		mContext = context;
		prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	public SharedPreferences getSharedPreferences() {
		return prefs;
	}

	public SharedPreferences.Editor getSharedPreferencesEditor() {
		return editor;
	}

	/** True is the dark theme. */
	public boolean getTheme() {
		return prefs.getBoolean(THEME, true);
	}

	public void setTheme(boolean dark) {
		editor.putBoolean(THEME, dark).commit();
	}

	/** Defaults to the first state of Message's checkbox (layout message: checked). */
	public boolean getAnalyticsState() {
		return prefs.getBoolean(ANALYTICS, true);
	}

	public void putAnalyticsOnOff(boolean on) {
		editor.putBoolean(ANALYTICS, on).commit();
	}

	public boolean isFirstStart() {
		return prefs.getBoolean(FIRST_START, true);
	}

	public void putFirstStart(boolean first) {
		editor.putBoolean(FIRST_START, first).commit();
	}

	public boolean isFirstStartAlarm() {
		return prefs.getBoolean(FIRST_START_ALARM, true);
	}

	public void putFirstStartAlarm(boolean first) {
		editor.putBoolean(FIRST_START_ALARM, first).commit();
	}

	public boolean isFirstStartMundialClock() {
		return prefs.getBoolean(FIRST_START_MUNDIAL_CLOCK, true);
	}

	public void putFirstStartMundialClock(boolean first) {
		editor.putBoolean(FIRST_START_MUNDIAL_CLOCK, first).commit();
	}

	/**
	 * Saves the stopwatch's elapsed time together with the wall time it was taken at, so the
	 * base can be rebuilt later as wallTimeNow - elapsed.
	 */
	public void putTimeOnDestroy(long elapsed, long wallTimeNow) {
		editor.putLong(TIME_ON_DESTROY, elapsed);
		editor.putLong(ELAPSED_REAL_TIME, wallTimeNow);
		editor.commit();
	}

	/** The elapsed time saved by putTimeOnDestroy. */
	public long getTimeOnDestroy() {
		return prefs.getLong(TIME_ON_DESTROY, 0);
	}

	/** The wall time saved by putTimeOnDestroy. */
	public long getElapsedRealTime() {
		return prefs.getLong(ELAPSED_REAL_TIME, 0);
	}

	public boolean getRecoveryTime() {
		return prefs.getBoolean(RECOVERY_TIME, false);
	}

	public void putRecoveryTime(boolean enabled) {
		editor.putBoolean(RECOVERY_TIME, enabled).commit();
	}

	public boolean getAutoStart() {
		return prefs.getBoolean(AUTO_START, false);
	}

	public void putAutoStart(boolean autoStart) {
		editor.putBoolean(AUTO_START, autoStart).commit();
	}

	public boolean getStayAwake() {
		return prefs.getBoolean(STAY_AWAKE, false);
	}

	public void putStayAwake(boolean stayAwake) {
		editor.putBoolean(STAY_AWAKE, stayAwake).commit();
	}

	/** Saves the countdown's remaining time; the time of the stop is not read back. */
	public void putCountDownTimeOnStop(long remaining, long now) {
		editor.putLong(COUNTDOWN_TIME_ON_STOP, remaining).commit();
	}

	/** The remaining time saved by putCountDownTimeOnStop. */
	public long getCountDownTimeOnStop() {
		return prefs.getLong(COUNTDOWN_TIME_ON_STOP, 0);
	}

	public int getCrazyAlarmCount() {
		return prefs.getInt(CRAZY_ALARM_COUNT, 0);
	}

	public void setCrazyAlarmCount(int count) {
		editor.putInt(CRAZY_ALARM_COUNT, count).commit();
	}
}
