/*
 * Checks the stored "timeOnDestroy" value once when the process starts. A negative value,
 * including the -1 returned when the key is missing, is removed. If reading it as a long throws,
 * the key is removed and the first-start flag is set back to true.
 */
package com.jalvovio.crono.cronohelper;

import android.app.Application;
import android.util.Log;

public class PrecisionApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		try{
			if(TimeHelper.getTP(this).getSharedPreferences().getLong("timeOnDestroy", -1) < 0)
			{
				TimeHelper.getTP(this).getSharedPreferencesEditor().remove("timeOnDestroy");
				TimeHelper.getTP(this).getSharedPreferencesEditor().commit();
			}
		}
		catch(Exception e){
			// timeOnDestroy was stored with another type: drop it and reset the first start flag
			Log.e("CHANGING TYPE", "change the type of timeOnDestroy");
			TimeHelper.getTP(this).getSharedPreferencesEditor().remove("timeOnDestroy");
			TimeHelper.getTP(this).getSharedPreferencesEditor().commit();
			TimeHelper.getTP(this).putFirstStart(true);
		}
	}
}
