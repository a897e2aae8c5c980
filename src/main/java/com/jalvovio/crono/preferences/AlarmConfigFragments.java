/*
 * Edits the settings of one alarm, each alarm keeping its own SharedPreferences file named after
 * its id. The activity reads the id from the launching intent into the static name, and both
 * fragments read it in their onCreate, so the activity must set it before a fragment is built. The
 * first fragment fills in summaries and schedules or cancels the alarm through TimeHelper when the
 * on/off, time or repeat settings change. The second fragment shows the repeat interval and keeps
 * the sensor and vibration options from both being on.
 */
package com.jalvovio.crono.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.RingtonePreference;
import android.text.format.DateFormat;

import com.jalvovio.crono.cronohelper.ListPreferenceMultiSelect;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.cronohelper.TimePreference;

import java.util.Calendar;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import net.simonvt.widget.R;

@SuppressLint("NewApi")
public class AlarmConfigFragments extends PreferenceActivity {

	/**
	 * Alarm id as text, used as the preference file name by both fragments; "-1" or null means no
	 * alarm, and it keeps its old value when the intent does not come from the alarm list.
	 */
	static String name;
	/**
	 * Application context that the listener's scheduling calls reach through the class name.
	 */
	static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getApplicationContext();
		// Alarm ids in list order, so the intent's position picks one.
		Vector<Integer> elements = TimeHelper.getDB(mContext).getAlarms();		
		String from = getIntent().getStringExtra("from");
		if(from != null){
			if(from.equals("alarm")){
				int position = getIntent().getIntExtra("position", -1);				
				// For example, id 3 at that position gives the preference file "3".
				name = String.valueOf(elements.get(position));				
			}
		}	

	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		super.onBuildHeaders(target);
		loadHeadersFromResource(R.xml.preference_headers, target);

	}

	/**
	 * Loads alarm_config into the chosen alarm's file, fills in each summary from stored values
	 * and keeps them and the scheduled alarm in step with later changes.
	 */
	public static class Prefs1Fragment extends PreferenceFragment {
		SharedPreferences sp;
		Context mContext;
		SharedPreferences.OnSharedPreferenceChangeListener listener;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mContext = getActivity().getApplicationContext();
			// Without an alarm nothing is loaded and sp stays null, which onPause and onResume
			// check.
			if(name != null && !name.equals("-1")){
				// Set before inflating so the preferences read and write the per-alarm file, not
				// the default one.
				getPreferenceManager().setSharedPreferencesName(name);
				addPreferencesFromResource(R.xml.alarm_config);
				sp = getPreferenceManager().getSharedPreferences();


				//Configurar si esta activado		
				CheckBoxPreference chbp;
				chbp = (CheckBoxPreference) findPreference("alarm_on_key");
				boolean checked = sp.getBoolean("alarm_on_key", false);
				chbp.setChecked(checked);

				//Configurar los summary
				TimePreference tp;
				tp = (TimePreference) findPreference("time_preference_key");
				String time = sp.getString("time_preference_key", "");
				// A stored "8:5" is shown as "08:05"; with no stored time the summary shows 08:00.
				if(!time.equals("")){
					time = corregirHora(time);
				}else{
					time = "08:00";
				}
				// The 12-hour form is only for display; the stored value stays 24-hour.
				if(!DateFormat.is24HourFormat(mContext)){
					time = TimeHelper.transform24to12(time);
				}
				tp.setSummary(time);

				ListPreferenceMultiSelect lpms;
				lpms = (ListPreferenceMultiSelect) findPreference("repeat_key");
				String repeat_summary = sp.getString("repeat_key", "");
				if(repeat_summary.equals(""))
					repeat_summary = mContext.getResources().getString(R.string.repeat_one_shot);
				lpms.setSummary(repeat_summary);

				RingtonePreference rp;
				rp = (RingtonePreference) findPreference("ringtone_key");
				String ringtone_summary = sp.getString("ringtone_key", "");
				Uri ringtoneUri;

				// A stored "1" stands for the device's default ringtone; any other value is parsed
				// as a URI.
				if(ringtone_summary.equals("1")){
					ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
				}else{	
					ringtoneUri = Uri.parse(ringtone_summary);
				}
				// A tone that can't be found, such as an empty value, shows no title.
				Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
				String ringtone_title = ringtone == null ? "" : ringtone.getTitle(mContext);

				rp.setSummary(ringtone_title);

				EditTextPreference etp;
				etp = (EditTextPreference) findPreference("alarm_name_key");
				String alarm_name = sp.getString("alarm_name_key", "");
				etp.setSummary(alarm_name);


				//Escuchar cambios
				listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
					// Only the on/off, time and repeat keys touch scheduling; the ringtone and
					// name keys only refresh their summaries.
					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
							String key) {
						if(key.equals("alarm_on_key") ){
							boolean checked = sharedPreferences.getBoolean(key, false);

							//Programar alarma
							if(checked){
								String time = sharedPreferences.getString("time_preference_key", "");
								String next_day = sharedPreferences.getString("repeat_key", "");
								// The repeat text is turned into what calculateNextAlarmTime
								// takes: the one-shot label becomes empty and the all-days label
								// becomes the full list of days.
								if(next_day.equals(mContext.getResources().getString(R.string.repeat_one_shot))){
									next_day = "";
								}else if(next_day.equals(mContext.getResources().getString(R.string.repeat_summary_all))){
									next_day = mContext.getResources().getString(R.string.repeat_summary_all_days);
								}
								startAlarm(time,next_day,sharedPreferences);
							}
							else{
								//Eliminar alarma
								stopAlarm(sharedPreferences);
							}
						}
						else if(key.equals("time_preference_key")){	
							String aux = sharedPreferences.getString(key, "");
							TimePreference tp = (TimePreference) findPreference(key);	
							// aux keeps the padded 24-hour form for scheduling, while time may
							// become the 12-hour display form.
							aux = corregirHora(aux);

							String time = aux;
							if(!DateFormat.is24HourFormat(mContext))
								time = TimeHelper.transform24to12(aux);

							tp.setSummary(time);		

							boolean checked = sharedPreferences.getBoolean("alarm_on_key", false);
							if(checked){
								// Cancel first so the alarm with this id is replaced, not doubled,
								// when rescheduled for the new time.
								stopAlarm(sharedPreferences);
								// A missing repeat value defaults to the one-shot label, which
								// then becomes empty.
								String next_day = sharedPreferences.getString("repeat_key", mContext.getResources().getString(R.string.repeat_one_shot));
								if(next_day.equals(mContext.getResources().getString(R.string.repeat_one_shot))){
									next_day = "";
								}else if(next_day.equals(mContext.getResources().getString(R.string.repeat_summary_all))){
									next_day = mContext.getResources().getString(R.string.repeat_summary_all_days);
								}
								startAlarm(aux,next_day,sharedPreferences);
							}
						}
						else if (key.equals("repeat_key")){
							String aux = sharedPreferences.getString(key, "");
							ListPreferenceMultiSelect lpms = (ListPreferenceMultiSelect) findPreference(key);
							// The summary and the value used for scheduling differ for all days:
							// the summary keeps the short label while aux becomes the full day
							// list.
							if(aux.equals("")){
								lpms.setSummary(mContext.getResources().getString(R.string.repeat_one_shot));
							}else if(aux.equals(mContext.getResources().getString(R.string.repeat_summary_all))){
								lpms.setSummary(mContext.getResources().getString(R.string.repeat_summary_all));
								aux = mContext.getResources().getString(R.string.repeat_summary_all_days);
							}else{
								lpms.setSummary(aux);
							}

							boolean checked = sharedPreferences.getBoolean("alarm_on_key", false);
							if(checked){
								stopAlarm(sharedPreferences);
								String time = sharedPreferences.getString("time_preference_key", "");
								if(aux.equals(mContext.getResources().getString(R.string.repeat_one_shot)))
									aux = "";
								startAlarm(time,aux,sharedPreferences);

							}						
						}else if (key.equals("ringtone_key")){
							String aux = sharedPreferences.getString(key, "");
							RingtonePreference rp;
							rp = (RingtonePreference) findPreference(key);					

							// Unlike onCreate, a value of "1" is not mapped to the default
							// ringtone here.
							Uri ringtoneUri = Uri.parse(aux);
							Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
							String ringtone_title = ringtone == null ? "" : ringtone.getTitle(mContext);
							rp.setSummary(ringtone_title);

						}else if (key.equals("alarm_name_key")){
							String aux = sharedPreferences.getString(key, "");
							EditTextPreference etp;
							etp = (EditTextPreference) findPreference(key);
							etp.setSummary(aux);
						}
					}

					// Splits the delay into days, hours and minutes for the toast: 26 h 30 min 10
					// s is 95,410,000 ms, giving day 1, then 9,010,000 ms giving hour 2, then
					// 1,810,000 ms giving min 30, with seconds dropped.
					private void startAlarm(String time, String next_day, SharedPreferences sharedPreferences) {
						Calendar nextAlarm = TimeHelper.calculateNextAlarmTime(mContext, time, next_day);
						Calendar actualCal = Calendar.getInstance();
						long time_remaining =nextAlarm.getTimeInMillis() - actualCal.getTimeInMillis(); 	
						int min;int hour;int day;
						day = (int) TimeUnit.MILLISECONDS.toDays(time_remaining);
						time_remaining -= day * 24 * 60 * 60 * 1000;
						hour = (int) TimeUnit.MILLISECONDS.toHours(time_remaining);
						time_remaining -= hour * 60 * 60 * 1000;
						min = (int) TimeUnit.MILLISECONDS.toMinutes(time_remaining);
						// The subtractions used up time_remaining, so the full delay is computed
						// again for scheduling.
						time_remaining =nextAlarm.getTimeInMillis() - actualCal.getTimeInMillis(); 

						TimeHelper.showToast(AlarmConfigFragments.mContext, day, hour, min);							    
						// The preference file name is parsed back into the alarm id, so it has to
						// be numeric.
						TimeHelper.startAlarmWithPreference(AlarmConfigFragments.mContext, time_remaining, Integer.valueOf(getPreferenceManager().getSharedPreferencesName()));
					}

					private void stopAlarm(SharedPreferences sharedPreferences) {
						// Cancels with the same id that startAlarm scheduled with.
						TimeHelper.stopAlarmWithPreference(AlarmConfigFragments.mContext, Integer.valueOf(getPreferenceManager().getSharedPreferencesName()));
					}
				};

				sp.registerOnSharedPreferenceChangeListener(listener);
			}
		}	

		/**
		 * Pads each colon-separated part below 10 with a zero: "8:5" gives "08:05", "14:30" stays
		 * the same and an already padded "05" stays "05"; a part that is not a number throws
		 * NumberFormatException, which onCreate avoids by checking for an empty time first.
		 */
		final String corregirHora(String aux){
			String[] split = aux.split(":");
			String s = "";
			int time;
			for(int i=0; i<split.length; i++){
				time = Integer.valueOf(split[i]);
				if(time<10)
					s += "0"+Integer.valueOf(split[i]); 
				else
					s += split[i];

				if(i!=split.length-1)
					s+=":";

			}
			return s;
		}

		@Override public void onPause() {
			// The listener is unregistered while paused, so changes made elsewhere in the meantime
			// are not handled here. Without a chosen alarm there is no sp.
			if(sp != null) sp.unregisterOnSharedPreferenceChangeListener(listener);
			super.onPause(); 
		}

		/**
		 * Registers again on return, so the summaries and schedule follow changes made while this
		 * screen is shown.
		 */
		@Override public void onResume() {
			super.onResume(); 
			if(sp != null) sp.registerOnSharedPreferenceChangeListener(listener);
		}
	}

	/**
	 * Loads alarm_config_crazy into the same per-alarm file, shows the repeat interval and lets at
	 * most one of the sensor and vibration options be on.
	 */
	public static class Prefs2Fragment extends PreferenceFragment {
		SharedPreferences sp;
		Context mContext;
		SharedPreferences.OnSharedPreferenceChangeListener listener;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mContext = getActivity().getApplicationContext();
			if(name != null && !name.equals("-1")){
				getPreferenceManager().setSharedPreferencesName(name);
				addPreferencesFromResource(R.xml.alarm_config_crazy);
				sp = getPreferenceManager().getSharedPreferences();

				ListPreference lp;
				lp = (ListPreference) findPreference("time_repeat_key");
				String repeat_time = sp.getString("time_repeat_key", "");	
				// "0" shows the disabled label; any other value is shown in minutes, for example
				// "5" becomes "5 min".
				if(repeat_time.equals("0"))
					lp.setSummary(mContext.getResources().getString(R.string.desactivado));
				else
					lp.setSummary(repeat_time+" min");

				listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
					// Last value read for the sensor or vibration box that just changed.
					boolean change;

					public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
							String key) {

						if(key.equals("time_repeat_key")){
							String aux = sp.getString(key, "");
							ListPreference lp = (ListPreference) findPreference(key);
							if(aux.equals("0"))
								lp.setSummary(mContext.getResources().getString(R.string.desactivado));
							else
								lp.setSummary(aux+" min");
						}else if(key.equals("sensor_key")){
							// Turning sensor on writes false for vibration and unchecks its box;
							// that write calls this listener again for vibration_key, which reads
							// false and stops there, so the two keys do not loop.
							change = sp.getBoolean(key, false);
							if(change){
								sp.edit().putBoolean("vibration_key", false).commit();
								CheckBoxPreference cbp = (CheckBoxPreference) findPreference("vibration_key");
								cbp.setChecked(false);		
							}
						}else if(key.equals("vibration_key")){
							// Mirrors the sensor branch: turning vibration on turns sensor off.
							change = sp.getBoolean(key, false);
							if(change){
								sp.edit().putBoolean("sensor_key", false).commit();

								CheckBoxPreference cbp = (CheckBoxPreference) findPreference("sensor_key");
								cbp.setChecked(false);		
							}
						}

					}

				};

				sp.registerOnSharedPreferenceChangeListener(listener);
			}
		}	

		@Override public void onPause() {
			// No sp exists when no alarm was chosen, so there is nothing to unregister.
			if(sp != null) sp.unregisterOnSharedPreferenceChangeListener(listener);
			super.onPause(); 
		}

		@Override public void onResume() {
			super.onResume(); 
			if(sp != null) sp.registerOnSharedPreferenceChangeListener(listener);
		}		

	}

}
