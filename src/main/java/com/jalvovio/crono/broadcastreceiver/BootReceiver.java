/*
 * Re-registers saved alarms after the broadcast arrives; the intent's action is never checked. It
 * reads the alarm numbers from the database and opens a private preferences file named after each
 * number. For each alarm that is switched on, it computes the next ring time and schedules it with
 * TimeHelper.startAlarmWithPreference. Alarms that are switched off are skipped and stay
 * unscheduled.
 */
package com.jalvovio.crono.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.database.DataHelper;

import java.util.Calendar;
import java.util.Vector;

import net.simonvt.widget.R;

public class BootReceiver extends BroadcastReceiver {
	
	/**
	 * Fallback when no time is stored, in the same "HH:mm" form that calculateNextAlarmTime splits
	 * on ":".
	 */
	private static final String DEFAULT_TIME = "08:00";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		DataHelper dh = TimeHelper.getDB(context);
		Vector<Integer> elements = dh.getAlarms();
		for (int i = 0; i< elements.size(); i++)
		{
			SharedPreferences prefs = context.getSharedPreferences(String.valueOf(elements.get(i)), Context.MODE_PRIVATE); 
			if(prefs.getBoolean("alarm_on_key", false))
			{
				String time = prefs.getString("time_preference_key", DEFAULT_TIME);
				String repeatDays = prefs.getString("repeat_key", "");
				// The stored repeat value is a localized summary. The one-shot text becomes "" so
				// calculateNextAlarmTime picks a single next day. The "all" summary becomes the
				// explicit day list so it can be split into weekdays.
				if(repeatDays.equals(context.getResources().getString(R.string.repeat_one_shot)))
					repeatDays = "";
				else if(repeatDays.equals(context.getResources().getString(R.string.repeat_summary_all)))
					repeatDays = context.getResources().getString(R.string.repeat_summary_all_days);
				Calendar nextAlarm = TimeHelper.calculateNextAlarmTime(context, time, repeatDays);
				Calendar actualCal = Calendar.getInstance();
				// The delay is relative because startAlarmWithPreference adds the current time
				// back in.
				long timeRemaining = nextAlarm.getTimeInMillis()- actualCal.getTimeInMillis();
				TimeHelper.startAlarmWithPreference(context, timeRemaining, elements.get(i));
			}
		}
	}
}
