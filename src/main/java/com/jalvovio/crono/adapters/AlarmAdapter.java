/*
 * Lists alarms as rows whose contents live in one SharedPreferences file per alarm, named after
 * the alarm ID that the database returns. setItems reloads the ID list and count from
 * TimeHelper.getDB and refreshes the list. getView reads each alarm's preferences, shows them, and
 * writes normalized values back, filling in defaults where a value is empty. The row checkbox
 * stores the on flag and schedules or cancels the alarm through TimeHelper. The delete button
 * erases the preferences, the database row and the preferences file, then calls setItems again;
 * passing true to setItems marks the last row as a new alarm that gets default values.
 */
package com.jalvovio.crono.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.jalvovio.crono.cronohelper.TimeHelper;

import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import net.simonvt.widget.R;

public class AlarmAdapter extends BaseAdapter {

	Context mContext;
	LayoutInflater inflater;
	/**
	 * Row count reported by getCount, taken from getAlarmsSize rather than from the size of
	 * elements.
	 */
	int count;
	/**
	 * Set by setItems; while true, getView treats the row at count - 1 as a newly added alarm.
	 */
	private boolean added_now;
	/**
	 * Alarm IDs in list order; each ID also names that alarm's SharedPreferences file.
	 */
	Vector<Integer> elements;
	public AlarmAdapter(Context con){
		mContext = con;
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Loads the list at once; false means no row is treated as new.
		setItems(false);

	}

	@Override
	public int getCount() {

		return count;
	}

	/**
	 * Rereads both the count and the IDs from the database and notifies the list so rows are
	 * rebound; the delete button calls this with false after removing an alarm.
	 */
	public void setItems(boolean added) {
		added_now = added;
		count = TimeHelper.getDB(mContext).getAlarmsSize();
		elements = TimeHelper.getDB(mContext).getAlarms();

		notifyDataSetChanged();

	}

	@Override
	public Object getItem(int position) {
		// Returns the alarm ID as an Integer, not the alarm's preferences.
		return elements.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item ID, so an ID does not follow an alarm when rows are
		// removed.
		return position;
	}

	/**
	 * Kept in 24-hour form; converted with transform24to12 only for display when the device uses
	 * 12-hour time.
	 */
	private static final String DEFAULT_TIME = "08:00";

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (convertView == null)
			convertView = inflater.inflate(R.layout.alarm_list, parent, false);

		final TextView time = (TextView) convertView
				.findViewById(R.id.alarm_list_time);

		final TextView days = (TextView) convertView
				.findViewById(R.id.alarm_list_days);
		// The font is loaded from assets on every bind, and only the description view gets it.
		Typeface face = Typeface.createFromAsset(mContext.getAssets(),
				"fonts/Roboto-Light.ttf");

		final TextView description = (TextView) convertView
				.findViewById(R.id.alarm_list_description);
		description.setTypeface(face);
		final CheckBox check = (CheckBox) convertView
				.findViewById(R.id.alarm_list_checkbox);
		ImageButton delete = (ImageButton) convertView
				.findViewById(R.id.alarm_list_delete);
		// Not focusable, so focus stays with the row rather than moving to the button.
		delete.setFocusable(false);

		//Ojo, elements.get(position) es el ID del SharedPreference, NO la posición del ListView

		final SharedPreferences prefs = mContext.getSharedPreferences(
				String.valueOf(elements.get(position)), Context.MODE_PRIVATE );

		// A single editor shared by the checkbox listener and the binding code below; each path
		// commits its own puts.
		final SharedPreferences.Editor spe = prefs.edit();
		

		
		
		
		check.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {


				// The click has already toggled the box, so isChecked gives the new state.
				if(check.isChecked()){
					spe.putBoolean("alarm_on_key", true);
					spe.commit();
					
					//AlarmManager
					final String time = prefs.getString("time_preference_key", "08:00");
					final String next_day = prefs.getString("repeat_key", "");
									
					String next_day_full;
					// repeat_key holds a display summary: the one-shot text maps to an empty day
					// list, the all-days summary maps to the full day string, and any other value
					// is passed through unchanged.
					if(next_day.equals(mContext.getResources().getString(R.string.repeat_one_shot))) {
						next_day_full = "";
					}
					else if (next_day.equals(mContext.getResources().getString(R.string.repeat_summary_all))){
						next_day_full = mContext.getResources().getString(R.string.repeat_summary_all_days);
					}
					else {
						next_day_full = next_day;
					}
					
					Calendar nextAlarm = TimeHelper.calculateNextAlarmTime(mContext, time, next_day_full);
				
					
					// Información desfase tiempo activación
					Calendar actualCal = Calendar.getInstance();

					// Split into days, hours and minutes for the toast; for example 93,780,000 ms
					// gives day 1, leaving 7,380,000, then hour 2, leaving 180,000, then min 3.
					long time_remaining = nextAlarm.getTimeInMillis()
							- actualCal.getTimeInMillis();

					int day = (int) (time_remaining / 86400000L);
					time_remaining -= 86400000 * day;
					int hour = (int) (time_remaining / 3600000L);
					int min  = (int) ((time_remaining - (hour * 3600000)) / 60000L);
					// Recomputed because the day split above reduced it, and the alarm needs the
					// full delay in milliseconds.
					time_remaining = nextAlarm.getTimeInMillis()
							- actualCal.getTimeInMillis();
					
					
					
					
					TimeHelper.showToast(mContext, day, hour, min); 
					
					
					//Codigo AlarmManager
					TimeHelper.startAlarmWithPreference(mContext, time_remaining, elements.get(position));
				}
			
				else{
					spe.putBoolean("alarm_on_key", false);
					spe.commit();
					
					//AlarmManager		
					TimeHelper.stopAlarmWithPreference(mContext, elements.get(position));
				}
				
			}

		});

		delete.setOnClickListener(new View.OnClickListener() {

			

			@Override
			public void onClick(View v) {

				
				prefs.edit().putBoolean("alarm_on_key", false);
				prefs.edit().putString("time_preference_key", "08:00");
				prefs.edit().putString("repeat_key", "");
				prefs.edit().putString("ringtone_key", "");
				prefs.edit().putString("alarm_name_key", "");
				prefs.edit().putString("time_repeat_key", "0");
				prefs.edit().putBoolean("sensor_key", false);
				prefs.edit().putBoolean("math_key", false);
				prefs.edit().putBoolean("gradual_sound_key", false);
				prefs.edit().putBoolean("vibration_key", true);
				prefs.edit().putBoolean("crazy_key", false);
				prefs.edit().commit();
				
				// Clears and commits the preferences, then removes the database entry by ID,
				// deletes the preferences XML under the app's data directory, cancels the alarm
				// and reloads the list.
				prefs.edit().clear().commit();
				TimeHelper.getDB(mContext).delAlarmByPosition("" + elements.get(position));
			    File prefsFile = new File(mContext.getApplicationInfo().dataDir+"/shared_prefs/"+elements.get(position)+".xml");
			
			    // File.delete returns false when the file is gone or cannot be removed; in either
			    // case the only result is a log line.
			    if ( prefsFile.delete() ) {
			           Log.i("DELETING SHARED PREFS","Shared preference file deleted");
			       }else{
			           Log.i("DELETING SHARED PREFS" ,"Shared preference file not deleted");
			        }
			    
			   TimeHelper.stopAlarmWithPreference(mContext,elements.get(position));
			 
		
				setItems(false);

			}
		});

		// The new alarm is expected to be the last row; added_now stays set until the next
		// setItems call, so any rebind of that row before then writes these defaults again.
		if (added_now && position == (count - 1)) {
			String default_time = DEFAULT_TIME;
			if (!DateFormat.is24HourFormat(mContext)) {
				default_time = TimeHelper.transform24to12(default_time);
			}
			time.setText(default_time);
			days.setText(mContext.getResources().getString(
					R.string.repeat_one_shot));
			description.setText("");
			check.setChecked(false);

			// The stored time stays in 24-hour form whatever the display format.
			spe.putString("time_preference_key", DEFAULT_TIME);
			spe.putString("repeat_key", mContext.getResources().getString(
					R.string.repeat_one_shot));
			spe.putBoolean("alarm_on_key", false);
			spe.putString("alarm_name_key", "");
			spe.commit();

		} else {
		    // Values are read only when the preferences file exists on disk; otherwise they stay
		    // empty or false and the defaults below apply.
		    File prefsFile = new File(mContext.getApplicationInfo().dataDir+"/shared_prefs/"+elements.get(position)+".xml");

			String aux_time = "";
			String aux_days = "";
			String aux_description = "";
			boolean checked = false;
			if (prefsFile.exists()){
				aux_time = prefs.getString("time_preference_key", "");
				aux_days = prefs.getString("repeat_key", "");
				aux_description= prefs.getString("alarm_name_key", "");
				checked = prefs.getBoolean("alarm_on_key", false);
			}

			if (!aux_time.equals("")) {

				
				// Pads single-digit parts, so 8:5 becomes 08:05, and the padded form is what gets
				// written back.
				aux_time = corregirHora(aux_time);
				
				String aux_time_format = aux_time;
				if (!DateFormat.is24HourFormat(mContext)) {
					aux_time_format = TimeHelper.transform24to12(aux_time_format);
				}
				time.setText(aux_time_format);

				spe.putString("time_preference_key", aux_time);
			} else {
				
				String aux_time_format = DEFAULT_TIME;
				if (!DateFormat.is24HourFormat(mContext)) {
					aux_time_format = TimeHelper.transform24to12(DEFAULT_TIME);
				}
				time.setText(aux_time_format);
				spe.putString("time_preference_key", DEFAULT_TIME);
			}
			
			// An empty repeat value falls back to the one-shot text, which is also stored.
			if( !aux_days.equals("") ){
				days.setText(aux_days);
				spe.putString("repeat_key", aux_days);
			}else{
				days.setText(mContext.getResources().getString(
								R.string.repeat_one_shot) );
				spe.putString("repeat_key", 
						mContext.getResources().getString(R.string.repeat_one_shot));
			}
			
			if( !aux_description.equals("") ){
				description.setText(aux_description);
				spe.putString("alarm_name_key", aux_description);
			}
			else{
				description.setText("");
				spe.putString("alarm_name_key", "");
			}
			

			check.setChecked(checked);
			spe.putBoolean("alarm_on_key", checked);
			// Each bind commits what it shows, so an alarm with missing entries ends up with the
			// defaults saved.
			spe.commit();
		}
		return convertView;
	}

	/**
	 * Splits on colons and puts a 0 before each part whose integer value is below 10, then rejoins
	 * the parts with colons; 08 parses to 8 and is padded again, so 08:00 stays 08:00. A
	 * non-numeric part makes Integer.valueOf throw NumberFormatException.
	 */
	private String corregirHora(String aux) {
		String hours[] = aux.split(":");
		aux = "";
		for (int j = 0; j < hours.length; j++) {
			if (Integer.valueOf(hours[j]) < 10) {
				aux += 0;
				aux += Integer.valueOf(hours[j]);
			} else {

				aux += hours[j];
			}
			if (j != hours.length - 1)
				aux += ":";
		}
		return aux;
	}
}
