/*
 * Shows and edits one alarm's settings, keeping each alarm's values in its own preferences file
 * named after its numeric id. onCreate picks that file from the alarm list and the "position"
 * extra, then loads two preference XML screens. onResume fills each summary from stored values and
 * registers a change listener; onPause unregisters it. When the on/off switch, time or repeat days
 * change while the alarm is on, the listener cancels and reschedules it through TimeHelper with
 * the new values.
 */
package com.jalvovio.crono.preferences;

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
import android.preference.RingtonePreference;
import android.text.format.DateFormat;

import com.jalvovio.crono.cronohelper.ListPreferenceMultiSelect;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.cronohelper.TimePreference;

import java.util.Calendar;
import java.util.Vector;

import net.simonvt.widget.R;

public class AlarmConfig extends PreferenceActivity{

	/**
	 * Preferences file of the alarm being edited, read only after onCreate has chosen the file
	 * name.
	 */
	SharedPreferences sp;
	Context mContext;
	String name;
	/**
	 * Created fresh in each onResume and dropped in onPause, so changes are only handled while the
	 * screen is in the foreground.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext=this;
		// Alarm ids in list order; the "position" extra indexes into this vector to find the id of
		// the alarm being edited.
		Vector<Integer> elements =TimeHelper.getDB(mContext).getAlarms();
		String from =getIntent().getStringExtra("from");
		// Only when opened from the alarm list is the name set; otherwise it stays null and the
		// default preferences file is used.
		if(from!=null && from.equals("alarm"))
			name ="" + elements.get(getIntent().getIntExtra("position", -1));
		if(name!=null && !name.equals("-1")) 								//Could be the ID or a default value
			getPreferenceManager().setSharedPreferencesName(name);
		addPreferencesFromResource(R.xml.alarm_config); 					//Add the elements
		addPreferencesFromResource(R.xml.alarm_config_crazy); 				//Add the elements
		sp = getPreferenceManager().getSharedPreferences();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onResume()
	{
		super.onResume();
		String summary,time;
		//Populating
		CheckBoxPreference chbp = (CheckBoxPreference)findPreference("alarm_on_key");
		boolean checked =sp.getBoolean("alarm_on_key", false);
		chbp.setChecked(checked);
		//TimePreference loading
		TimePreference tp = (TimePreference)findPreference("time_preference_key");
		// An unset time shows as 08:00; a stored value is zero-padded first, and corregirHora
		// would throw on the empty string, hence the check.
		time = sp.getString("time_preference_key","");
		if(!time.equals("")) time=corregirHora(time);
		else time="08:00";
		if(!DateFormat.is24HourFormat(mContext))
			time=TimeHelper.transform24to12(time);
		tp.setSummary(time);
		//Repeat preference loading
		ListPreferenceMultiSelect lpms = (ListPreferenceMultiSelect) findPreference("repeat_key");
		summary = sp.getString("repeat_key","");
		if(summary.equals("")) summary=getResources().getString(R.string.repeat_one_shot);
		lpms.setSummary(summary);
		//Ringtone preference loading
		RingtonePreference rp = (RingtonePreference)findPreference("ringtone_key");
		summary = sp.getString("ringtone_key","");
		Uri ringtoneUri;
		// A stored "1" stands for the device's default ringtone rather than a URI.
		if(summary.equals("1")) 	ringtoneUri=RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_RINGTONE);
		else						ringtoneUri=Uri.parse(summary);			
		// A tone that can't be found, such as an empty value, shows no title.
		Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
		summary = ringtone == null ? "" : ringtone.getTitle(mContext);
		
		rp.setSummary(summary);
		//Alarm name
		EditTextPreference etp = (EditTextPreference)findPreference("alarm_name_key");
		summary = sp.getString("alarm_name_key","");
		etp.setSummary(summary);
		
		//Time repeat preference
		ListPreference lp=(ListPreference)findPreference("time_repeat_key");
		summary =sp.getString("time_repeat_key", "");
		// "0" minutes is shown as the disabled text; any other value gets a " min" suffix, e.g.
		// "5" shows "5 min".
		if(summary.equals("0")) summary=mContext.getResources().getString(R.string.desactivado);
		else summary=summary+" min";
		lp.setSummary(summary);
		
		
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				String aux;										//Auxiliary var
				if(key.equals("alarm_on_key")){					
					boolean checked = sharedPreferences.getBoolean(key, false);
					if(checked){								//Sequence to start the alarm
						String time = sharedPreferences.getString("time_preference_key", "");
						String next_day = sharedPreferences.getString("repeat_key", "");
						// The one-shot label means no repeat days, passed on as ""; the short
						// "all" label is widened to the full all-days string before scheduling.
						if(next_day.equals(getResources().getString(R.string.repeat_one_shot))) next_day="";
						else if(next_day.equals(mContext.getResources().getString(R.string.repeat_summary_all))) next_day=mContext.getResources().getString(R.string.repeat_summary_all_days);
						startAlarm(time,next_day,sharedPreferences);
									
					}
					else{
						stopAlarm(sharedPreferences); 			//Stop sequence
					}
				}else if(key.equals("time_preference_key")){
					aux=sharedPreferences.getString(key, "");
					TimePreference tp = (TimePreference) findPreference(key);
					aux=corregirHora(aux);	
					
					String time=aux;					
					if(!DateFormat.is24HourFormat(mContext))
						time=TimeHelper.transform24to12(aux);
					tp.setSummary(time);
					boolean checked = sharedPreferences.getBoolean("alarm_on_key", false);
					if(checked){
						stopAlarm(sharedPreferences); // Cancel it to reschedule with the new time
						String next_day = sharedPreferences.getString("repeat_key", "");
						if(next_day.equals(getResources().getString(R.string.repeat_one_shot))) next_day="";
						else if(next_day.equals(mContext.getResources().getString(R.string.repeat_summary_all))) next_day=mContext.getResources().getString(R.string.repeat_summary_all_days);
						startAlarm(aux,next_day,sharedPreferences);
					}
					
				}else if(key.equals("repeat_key")){
					aux=sharedPreferences.getString(key, "");
					ListPreferenceMultiSelect lpms = (ListPreferenceMultiSelect) findPreference(key);
					// An empty selection shows the one-shot label; selecting every day shows the
					// short "all" label while aux becomes the full days string used for
					// scheduling.
					if(aux.equals("")) 	lpms.setSummary(getResources().getString(R.string.repeat_one_shot));
					else{
						if(aux.equals(mContext.getResources().getString(R.string.repeat_summary_all))) {
							lpms.setSummary(mContext.getResources().getString(R.string.repeat_summary_all));
							aux=mContext.getResources().getString(R.string.repeat_summary_all_days);							
						}
						else lpms.setSummary(aux);								
					}
					boolean checked = sharedPreferences.getBoolean("alarm_on_key", false);
					if(checked){
						stopAlarm(sharedPreferences);
						String time = sharedPreferences.getString("time_preference_key", "");
						// Re-enabling always cancels first so two schedules for the same id never
						// coexist.
						if(aux.equals(getResources().getString(R.string.repeat_one_shot))) aux="";
						startAlarm(time,aux,sharedPreferences);
						}
				}else if(key.equals("ringtone_key")){
					aux=sharedPreferences.getString(key, "");
					RingtonePreference rp = (RingtonePreference) findPreference(key);
					Uri ringtoneUri = Uri.parse(aux);
					Ringtone ringtone = RingtoneManager.getRingtone(mContext, ringtoneUri);
					aux = ringtone == null ? "" : ringtone.getTitle(mContext);
					rp.setSummary(aux);
				}else if(key.equals("alarm_name_key")){
					aux=sharedPreferences.getString(key, "");
					EditTextPreference etp = (EditTextPreference) findPreference(key);
					etp.setSummary(aux);
				}					
				// Starts a separate if chain rather than continuing the else-if chain above, and
				// reads through the sp field instead of the callback argument.
				if(key.equals("time_repeat_key")){
					aux=sp.getString(key, "");
					ListPreference lp=(ListPreference)findPreference(key);
					if(aux.equals("0")) aux=getResources().getString(R.string.desactivado);
					else aux+=" min";
					lp.setSummary(aux);
				}else if(key.equals("sensor_key")){
					// Sensor and vibration are treated as exclusive: turning one on unticks the
					// other checkbox on screen.
					boolean change = sp.getBoolean(key, false);
					if(change){
						sp.edit().putBoolean("vibration_key", false);
						sp.edit().commit();
						((CheckBoxPreference)findPreference("vibration_key")).setChecked(false);
					}
				}else if(key.equals("vibration_key")){
					boolean change = sp.getBoolean(key, false);	
					if(change){
						sp.edit().putBoolean("sensor_key", false);
						sp.edit().commit();
						((CheckBoxPreference)findPreference("sensor_key")).setChecked(false);
					}
				}
			}
			
			private void startAlarm(String time,String next_day,SharedPreferences sharedPreferences){	//method that receives alarm data and start it
				// The delay is split into days, hours and minutes for the toast, e.g. 90,061,000
				// ms gives 1 day, then 3,661,000 ms left gives 1 hour, then 61,000 ms gives 1
				// minute.
				Calendar nextAlarm =TimeHelper.calculateNextAlarmTime(mContext, time, next_day); 
				Calendar actualCal =Calendar.getInstance();					
				long time_remaining = nextAlarm.getTimeInMillis()-actualCal.getTimeInMillis();
				int day =(int)(time_remaining/(86400*1000)); 				//Calculus of next value
				long aux =time_remaining-(86400*1000)*day;
				int hour =(int)(aux/(3600*1000));
				int min =(int)(aux-(3600*1000)*hour)/(1000*60);
				time_remaining = nextAlarm.getTimeInMillis()-actualCal.getTimeInMillis();
				TimeHelper.showToast(mContext, day, hour, min);				//Display a toast
				// The alarm id is parsed from the preferences file name, so that name must be
				// numeric or Integer.valueOf throws NumberFormatException.
				TimeHelper.startAlarmWithPreference(mContext,time_remaining,Integer.valueOf(getPreferenceManager().getSharedPreferencesName()));//ALARM SETTING 
			}
			
			private void stopAlarm(SharedPreferences sharedPreferences){ //method that receives alarm data and stop it
				// Uses the same file-name id as startAlarm, so cancel and schedule act on the same
				// alarm.
				TimeHelper.stopAlarmWithPreference(mContext,Integer.valueOf(getPreferenceManager().getSharedPreferencesName()));							 // ALARM CANCELING			
			}		
		};
					
		sp.registerOnSharedPreferenceChangeListener(listener); //Registering the listener
	}
	
	/**
	 * Pads every colon-separated part below 10 to two digits, e.g. "8:5" becomes "08:05" and "07"
	 * stays "07"; a part that is not a number throws NumberFormatException.
	 */
	private String corregirHora(String aux){ //method for zero-padding each part of the time
		String[] split=aux.split(":");
		String s = "";
		for(int i=0;i<split.length;i++){
			if(Integer.valueOf(split[i]) <10) s+="0"+Integer.valueOf(split[i]);
			else s+=split[i];
			if(i!=split.length-1) s+=":";
		}
		return s;
	}
	
	
	
	@Override
	public void onPause(){
		// Pairs with the registration in onResume, so edits made elsewhere while paused do not
		// trigger rescheduling here.
		sp.unregisterOnSharedPreferenceChangeListener(listener); //Unregistering the listener
		listener=null;
		super.onPause();
	}
}
