/*
 * Runs when a scheduled alarm fires. It holds the CPU awake, closes open system dialogs, then
 * opens the AlarmRinging screen in a new task. The alarm number comes from the "AlarmNumber"
 * extra, or -1 if it is absent.
 */
package com.jalvovio.crono.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.jalvovio.crono.activities.AlarmRinging;
import com.jalvovio.crono.cronohelper.AlarmAlertWakeLock;

public class MyAlarmReceiver extends BroadcastReceiver {
	 
	 @Override
	 public void onReceive(Context context, Intent intent) {
		 if(intent != null)
		 {
			 AlarmAlertWakeLock.acquireCpuWakeLock(context);
			 Intent closeDialogs = new Intent(
		                Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		        context.sendBroadcast(closeDialogs);
		        
			 int alarmNumber = intent.getIntExtra("AlarmNumber", -1);
			 Intent i = new Intent(context, AlarmRinging.class);
	         // A new task is needed because a receiver's context is not an activity.
	         i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	         i.putExtra("AlarmNumber", alarmNumber);
	         context.startActivity(i);

		 }
	 }
}
