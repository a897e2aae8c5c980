package com.jalvovio.crono.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Vector;

/**
 * The app's database: alarm ids, stopwatch laps, world clocks, countdown presets and the saved
 * times of PopUpSave/MisTiempos. Every table has an `_id` so its cursor can back a
 * SimpleCursorAdapter; rows come back in insertion order.
 */
public class DataHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "crono.db";
	private static final int DATABASE_VERSION = 1;

	private static final String TABLE_ALARMS = "alarms";
	private static final String TABLE_LAPS = "laps";
	private static final String TABLE_MUNDIAL_CLOCKS = "mundial_clocks";
	private static final String TABLE_COUNTDOWN_TIMERS = "countdown_timers";
	private static final String TABLE_MY_TIMES = "my_times";

	public DataHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_ALARMS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_alarm INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_LAPS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, lap_time TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_MUNDIAL_CLOCKS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, id_city INTEGER, id_timezone INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_COUNTDOWN_TIMERS + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, time TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_MY_TIMES + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, lap_num TEXT, lap_time TEXT, lap_diff TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALARMS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_LAPS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUNDIAL_CLOCKS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTDOWN_TIMERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_TIMES);
		onCreate(db);
	}

	/*************** Alarms ***************/

	/** The alarm ids, in the order they were added (the list order). */
	public Vector<Integer> getAlarms() {
		Vector<Integer> alarms = new Vector<Integer>();
		Cursor c = getReadableDatabase().query(TABLE_ALARMS, new String[]{"id_alarm"}, null, null, null, null, "_id");
		while (c.moveToNext())
			alarms.add(c.getInt(0));
		c.close();
		return alarms;
	}

	public int getAlarmsSize() {
		Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE_ALARMS, null);
		c.moveToFirst();
		int size = c.getInt(0);
		c.close();
		return size;
	}

	public void addAlarm(int id) {
		ContentValues values = new ContentValues();
		values.put("id_alarm", id);
		getWritableDatabase().insert(TABLE_ALARMS, null, values);
	}

	/** Deletes the alarm whose id is given (the callers pass the alarm id, not a list position). */
	public void delAlarmByPosition(String id) {
		getWritableDatabase().delete(TABLE_ALARMS, "id_alarm = ?", new String[]{id});
	}

	/*************** Laps ***************/

	/** Every stored lap, column `lap_time`; the cursor is already on its first row. */
	public Cursor getLaps() {
		Cursor c = getReadableDatabase().query(TABLE_LAPS, new String[]{"_id", "lap_time"}, null, null, null, null, "_id");
		c.moveToFirst();
		return c;
	}

	public void addLap(String lapTime) {
		ContentValues values = new ContentValues();
		values.put("lap_time", lapTime);
		getWritableDatabase().insert(TABLE_LAPS, null, values);
	}

	public void delLaps() {
		getWritableDatabase().delete(TABLE_LAPS, null, null);
	}

	/*************** World clocks ***************/

	/** Columns `_id`, `id_city` (an index into TimeZone.getAvailableIDs()) and `id_timezone`. */
	public Cursor getMundialClocks() {
		return getReadableDatabase().query(TABLE_MUNDIAL_CLOCKS, new String[]{"_id", "id_city", "id_timezone"}, null, null, null, null, "_id");
	}

	public void addMundialClock(int idCity, int idTimezone) {
		ContentValues values = new ContentValues();
		values.put("id_city", idCity);
		values.put("id_timezone", idTimezone);
		getWritableDatabase().insert(TABLE_MUNDIAL_CLOCKS, null, values);
	}

	public void delMundialClock(String _id) {
		getWritableDatabase().delete(TABLE_MUNDIAL_CLOCKS, "_id = ?", new String[]{_id});
	}

	/*************** Countdown presets ***************/

	/** Columns `_id` and `time` (milliseconds as text). */
	public Cursor getCountdownTimers() {
		return getReadableDatabase().query(TABLE_COUNTDOWN_TIMERS, new String[]{"_id", "time"}, null, null, null, null, "_id");
	}

	/** The `time` of the preset with that _id, or null if there is none. */
	public String getCountdownTimersById(String _id) {
		Cursor c = getReadableDatabase().query(TABLE_COUNTDOWN_TIMERS, new String[]{"time"}, "_id = ?", new String[]{_id}, null, null, null);
		String time = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return time;
	}

	public void addCountdownTimer(String time) {
		ContentValues values = new ContentValues();
		values.put("time", time);
		getWritableDatabase().insert(TABLE_COUNTDOWN_TIMERS, null, values);
	}

	/*************** Saved times (PopUpSave / MisTiempos) ***************/

	public void addMyTime(String name, String lapNum, String lapTime, String lapDiff) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("lap_num", lapNum);
		values.put("lap_time", lapTime);
		values.put("lap_diff", lapDiff);
		getWritableDatabase().insert(TABLE_MY_TIMES, null, values);
	}

	/** Columns `_id`, `name`, `lap_num`, `lap_time`, `lap_diff`, in the order they were saved. */
	public Cursor getMyTimes() {
		return getReadableDatabase().query(TABLE_MY_TIMES, new String[]{"_id", "name", "lap_num", "lap_time", "lap_diff"}, null, null, null, null, "_id");
	}
}
