/*
 * Static helpers shared by the receivers and screens. They cover time-string parsing and
 * formatting, computing the next alarm time from a "HH:mm" time and a repeat-day list, and
 * scheduling and cancelling alarms through AlarmManager. They also broadcast whether any alarm is
 * on. Two lazily created instances, dh and tp, are cached for the whole process. Each alarm is
 * identified by an int that serves as the PendingIntent request code, the "AlarmNumber" extra and
 * the name of its SharedPreferences file.
 */
package com.jalvovio.crono.cronohelper;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvovio.crono.broadcastreceiver.MyAlarmReceiver;
import com.jalvovio.crono.database.DataHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import net.simonvt.widget.R;

public class TimeHelper{

	/**
	 * Created on the first getDB call and reused afterwards, bound to the context passed that
	 * first time.
	 */
	private static DataHelper dh;
	private static TimePreferences tp;

	public static DataHelper getDB(Context context)
	{
		if(dh == null)
		{
			dh = new DataHelper(context);
			return dh;
		}
		else
			return dh;
	}

	public static TimePreferences getTP(Context context)
	{
		if(tp == null)
		{
			tp = new TimePreferences(context);
			return tp;
		}
		else
			return tp;
	}


	/**
	 * The meaning of each colon-separated part depends on how many parts there are. Two parts are
	 * seconds:millis, three are minutes:seconds:millis, and four are hours:minutes:seconds:millis.
	 * For example, "1:02:03:004" gives 3600000+120000+3000+4 = 3723004. A null string, one
	 * containing "-", or one with any other part count gives 0. Non-numeric parts throw
	 * NumberFormatException.
	 */
	public static long timeToMilliseconds(String time)
	{
		long stoppedMilliseconds = 0;

		if(time != null && !time.contains("-"))
		{

			String[] array = time.split(":");

			if (array.length == 2) {
				stoppedMilliseconds = Integer.parseInt(array[0]) * 1000
						+ Integer.parseInt(array[1]);
			} else if (array.length == 3) {
				stoppedMilliseconds = Integer.parseInt(array[0]) * 60 * 1000
						+ Integer.parseInt(array[1]) * 1000
						+ Integer.parseInt(array[2]);
			} else if (array.length == 4) {
				stoppedMilliseconds = Long.parseLong(array[0]) * 60 * 60 * 1000
						+ Integer.parseInt(array[1]) * 60 * 1000
						+ Integer.parseInt(array[2]) * 1000
						+ Integer.parseInt(array[3]);
			}
		}
		return stoppedMilliseconds;
	}


	/**
	 * This reverses timeToMilliseconds' four-part form. For example, 3723004 gives seconds 3723,
	 * minutes 62 and hour 1, then the remainders 4, 3 and 2 produce "1:02:03:004". Hours are not
	 * padded; the other fields are padded to 2 or 3 digits. Each non-null view gets its own field.
	 * A negative input returns "00:000" while the views show 0/00/00/000.
	 */
	public static synchronized String formatTime(
			long millis, TextView time_h, TextView time_m, TextView time_s, TextView time_mill) 
	{
		String output = "00:000";

		if(millis >=0)
		{
			long seconds = millis / 1000;
			long minutes = seconds / 60;
			long hour = minutes / 60;

			millis = millis % 1000;
			seconds = seconds % 60;
			minutes = minutes % 60;

			String millisStr = String.valueOf(millis);
			String secondStr = String.valueOf(seconds);
			String minuteStr = String.valueOf(minutes);
			String hourStr = String.valueOf(hour);

			StringBuilder builder = new StringBuilder();

			if (millis < 10) {
				builder.append("00").append(millis);
				millisStr = builder.toString();
			} else if (millis < 100) {
				builder.append("0").append(millis);
				millisStr = builder.toString();
			}

			if (seconds < 10) {
				secondStr = new StringBuilder("0").append(seconds).toString();
			}

			if (minutes < 10) {
				minuteStr = new StringBuilder("0").append(minutes).toString();
			}

			output = hourStr + ":" + minuteStr + ":" + secondStr + ":" + millisStr;

			String[] array = output.split(":");

			if(time_h != null)
				time_h.setText(array[0]);
			if(time_m != null)
				time_m.setText(array[1]);
			if(time_s != null)
				time_s.setText(array[2]);
			if(time_mill != null)
				time_mill.setText(array[3]);

		}
		else
		{
			if(time_h != null)
				time_h.setText("0");
			if(time_m != null)
				time_m.setText("00");
			if(time_s != null)
				time_s.setText("00");
			if(time_mill != null)
				time_mill.setText("000");

		}

		return output;
	}

	/**
	 * Returns the gap between entry pos and the entry after it, formatted by formatTime, so pos+1
	 * must be a valid index. A pos of -1 returns the last entry unchanged. If the later entry is
	 * larger, the difference is negative and the result is "00:000".
	 */
	public static String difTiempo(int pos, ArrayList<String> data) {
		String ret = null;

		long aux2;
		long stoppedMilliseconds;
		if(pos == -1)
		{
			ret = data.get(data.size()-1);
		}
		else
		{
			stoppedMilliseconds = timeToMilliseconds(data.get(pos+1));
			aux2 = timeToMilliseconds(data.get(pos)) - stoppedMilliseconds ;
			ret = formatTime(aux2, null, null, null, null);
		}
		
		return ret;
	}

	public static boolean isMyServiceRunning(Context mContext)
	{
		boolean ret = false;
		
		ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			// The service is matched only by its fully qualified class name, so renaming or moving
			// that class breaks this check.
			if ("com.jalvovio.crono.services.MyCountDownService".equals(service.service.getClassName())) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	/**
	 * Finds the earliest future moment at the given time on any of the given weekdays. The
	 * sentinel year 5000 is later than any real candidate, so the first candidate always replaces
	 * it. For example, at Wednesday 10:00 with "08:00" on Monday and Friday: Monday is past and is
	 * pushed to next week, and Friday is the earlier of the two, so Friday wins. Day names must
	 * match the string resources exactly, separated by ", ".
	 */
	public static Calendar calculateNextAlarmTime(Context con, String time, String repeatDays)
	{
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		Calendar next = Calendar.getInstance();
		next.set(5000, 1, 1);
		ArrayList<Integer> days = new ArrayList<Integer>();
		if(time.equals(""))
			time = "08:00";
		int alarmHour = Integer.valueOf(time.split(":")[0]);
		int alarmMinute = Integer.valueOf(time.split(":")[1]);

		// An empty repeat list means a single alarm: today's weekday if the time is still ahead,
		// otherwise tomorrow's.
		if(repeatDays.equals(""))
		{
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, alarmHour);
			c.set(Calendar.MINUTE, alarmMinute);
			c.set(Calendar.SECOND, 0);
			int day = c.get(Calendar.DAY_OF_WEEK);

			// Only the weekday changes here. Sunday follows Saturday.
			if(c.getTime().before(cal.getTime()))
				if(day == Calendar.SATURDAY){
					day = Calendar.SUNDAY;}
				else
					day++;

			days.add(day);
		}
		else
		{
			String[] split = repeatDays.split(", ");
			for(int i = 0; i< split.length; i++)
			{
				if(split[i].equals(con.getResources().getString(R.string.mon)))
					days.add(Calendar.MONDAY);
				else if(split[i].equals(con.getResources().getString(R.string.tue)))
					days.add(Calendar.TUESDAY);
				else if(split[i].equals(con.getResources().getString(R.string.wed)))
					days.add(Calendar.WEDNESDAY);
				else if(split[i].equals(con.getResources().getString(R.string.thu)))
					days.add(Calendar.THURSDAY);
				else if(split[i].equals(con.getResources().getString(R.string.fri)))
					days.add(Calendar.FRIDAY);
				else if(split[i].equals(con.getResources().getString(R.string.sat)))
					days.add(Calendar.SATURDAY);
				else if(split[i].equals(con.getResources().getString(R.string.sun)))
					days.add(Calendar.SUNDAY);
			}

		}

		for(int h = 0; h< days.size(); h++)
		{
			Calendar newCal = Calendar.getInstance();
			newCal.set(Calendar.HOUR_OF_DAY, alarmHour);
			newCal.set(Calendar.MINUTE, alarmMinute);
			// DAY_OF_WEEK moves the date within the calendar's current week, so the day may land
			// in the past. The else branch then moves it 7 days forward.
			newCal.set(Calendar.DAY_OF_WEEK, days.get(h));
			newCal.set(Calendar.SECOND, 0);
			newCal.set(Calendar.MILLISECOND, 0);

			if(newCal.getTime().after(cal.getTime()))
			{
				//WEEK ACT DAY
				if(newCal.getTime().before(next.getTime()))
				{
					next = newCal;
				}
			}
			else
			{
				//CALCULAR la sem sig pa ese día
				newCal.set(Calendar.DAY_OF_MONTH, newCal.get(Calendar.DAY_OF_MONTH)+7);
				if(newCal.getTime().before(next.getTime()))
				{
					next = newCal;
				}
			}

		}
		// The year is still 5000 only if no day was recognised. The alarm then falls back to
		// tomorrow at the given time.
		if(next.get(Calendar.YEAR) == 5000){
			next = Calendar.getInstance();
			next.set(Calendar.HOUR_OF_DAY, alarmHour);
			next.set(Calendar.MINUTE, alarmMinute);
			next.add(Calendar.DAY_OF_MONTH,1);
			next.set(Calendar.SECOND, 0);
		}

		return next;
	}

	/**
	 * Appends the wait to the resource text as "HH:mm", prefixed with "Nd " when day is non-zero.
	 * For example, day=2, hour=7, min=5 appends " 2d 07:05".
	 */
	public static void showToast(Context mContext, int day, int hour, int min) {

		String aux = mContext.getResources().getString(R.string.alarm_sonara_text);
		String h = String.valueOf(hour);
		String m = String.valueOf(min);

		if(hour < 10)
			h = "0" + h;

		if(min < 10)
			m = "0" + m;

		if(day == 0)
			aux += " "+h+":"+m;
		else			
			aux +=" "+ day + "d " +h+":"+m;
		Toast.makeText(mContext, aux, Toast.LENGTH_SHORT).show();
	}

	/**
	 * time_remaining is a delay from now and is converted to wall-clock time for RTC_WAKEUP. Using
	 * the alarm number as the request code gives each alarm its own PendingIntent, and
	 * FLAG_CANCEL_CURRENT replaces any earlier one for that number.
	 */
	public static void startAlarmWithPreference(Context mContext, long time_remaining, int number) {

		Intent intent = new Intent(mContext, MyAlarmReceiver.class);
		intent.putExtra("AlarmNumber", number);
		PendingIntent sender = PendingIntent.getBroadcast(mContext, number, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		long timeToAlarm = time_remaining + System.currentTimeMillis();

		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, timeToAlarm, sender);

		Intent in = new Intent("android.intent.action.ALARM_CHANGED");
		in.putExtra("alarmSet", true);
		mContext.sendBroadcast(in);
	}

	public static void stopAlarmWithPreference(Context mContext, int number) {

		// Intent matching ignores extras, so this component plus the same request code finds the
		// PendingIntent created by startAlarmWithPreference.
		Intent intent = new Intent(mContext, MyAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(mContext, number,
				intent, 0);

		AlarmManager am = (AlarmManager) mContext
				.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		// The status is recomputed from every alarm's saved switch, because other alarms may still
		// be on.
		TimeHelper.calculateAlarmOnStatusBar(mContext);
	}
	
	public static void calculateAlarmOnStatusBar(Context mContext)
	{
		Vector<Integer> alarms = TimeHelper.getDB(mContext).getAlarms();
		int counter = 0;
		for(int i = 0; i< alarms.size(); i++)
		{
			SharedPreferences sharedPrefs = mContext.getSharedPreferences(String.valueOf(alarms.get(i)), Context.MODE_PRIVATE);
			
			if(sharedPrefs.getBoolean("alarm_on_key", false))
				counter++;
		}
		
		// The flag is false only when no stored alarm has "alarm_on_key" set.
		if(counter == 0)
		{
			Intent in = new Intent("android.intent.action.ALARM_CHANGED");
			in.putExtra("alarmSet", false);
			mContext.sendBroadcast(in);
		}
		else
		{
			Intent in = new Intent("android.intent.action.ALARM_CHANGED");
			in.putExtra("alarmSet", true);
			mContext.sendBroadcast(in);
		}
	}

	/**
	 * Draws v into a black square 70dp on each side. The view is laid out from 10dp to 60dp, a
	 * 50dp square with a 10dp margin. Adding v to a new FrameLayout throws IllegalStateException
	 * if v already has a parent.
	 */
	public static Bitmap loadBitmapFromView(View v) {
		Bitmap b;

		Resources resources = v.getResources();

		float size70 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 70, resources.getDisplayMetrics()
				);

		float size50 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, resources.getDisplayMetrics()
				);

		float margin10 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, resources.getDisplayMetrics()
				);

		float size60 = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 60, resources.getDisplayMetrics()
				);

		int bitmapSize = (int) size70;
		b = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLACK);

		int viewSize = (int) size50;

		LayoutParams params = new LayoutParams(viewSize, viewSize);

		params.gravity = Gravity.CENTER;

		FrameLayout frameLayout = new FrameLayout(v.getContext());
		frameLayout.setLayoutParams(params);

		frameLayout.addView(v);

		int left = (int) margin10;
		int top = (int) margin10;
		int right = (int) size60;
		int bottom = (int) size60;

		v.layout(left, top, right, bottom);
		frameLayout.draw(c);

		return b;
	}

	/**
	 * Converts "HH:mm" to a lowercase 12-hour form in the default locale, for example "14:05" to
	 * "2:05 pm" in English. Input that cannot be parsed is returned unchanged.
	 */
	public static String transform24to12(String time) {
		String ret = time;
		try {
			SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm");
			SimpleDateFormat displayFormat = new SimpleDateFormat("h:mm a");
			Date date = parseFormat.parse(time);
			ret = displayFormat.format(date).toLowerCase();
		} catch (ParseException e) {
		}

		return ret;
	}
}
