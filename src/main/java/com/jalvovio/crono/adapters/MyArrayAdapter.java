/*
 * Shows a list of lap time strings, one row per entry, with the lap number, the lap time and a
 * difference computed by TimeHelper.difTiempo. Rows are reused through a ViewHolder stored in the
 * view tag. The row at position 0 fades in each time it is bound. Lap numbers count down from the
 * list size, so the first row carries the highest number.
 */
package com.jalvovio.crono.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.jalvovio.crono.cronohelper.TimeHelper;

import java.util.ArrayList;

import net.simonvt.widget.R;

public class MyArrayAdapter extends ArrayAdapter<String> {
	Context mContext;
	ArrayList<String> data;
	/**
	 * Records whether the last getView call inflated a new row.
	 */
	boolean first = false;
	LayoutInflater inflater;

	public MyArrayAdapter(Context context, int textViewResourceId, ArrayList<String> datos) {
		super(context,  textViewResourceId, datos);
		mContext = context;
		data = datos;

		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Función que define el comportamiento de cada elemento en el list view
	 * 
	 */
	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {

		ViewHolder holder = null;
		// Loaded from assets on every call, but applied only to newly inflated rows.
		Typeface face = Typeface.createFromAsset(mContext.getAssets(), "fonts/Roboto-Light.ttf");
		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.listinflater, parent, false); //inflamos la vista al convertview
			holder.lapTime = (TextView) convertView
					.findViewById(R.id.txt_lap_time);
			holder.lapNum = (TextView) convertView.findViewById(R.id.txt_lap_num);
			holder.lapTimeDif = (TextView) convertView
					.findViewById(R.id.txt_lap_time_dif);
			
			holder.plus = (TextView) convertView.findViewById(R.id.txt_plus_time);
			
			holder.lapTime.setTypeface(face);
			holder.lapNum.setTypeface(face);
			holder.lapTimeDif.setTypeface(face);
			holder.plus.setTypeface(face);
			
			
			convertView.setTag(holder);
			
			first = true;
		} else {
			//si no es la primera vez recuperamos el holder del tag
			holder = (ViewHolder) convertView.getTag();
			first = false;
		}
		


		 // The 700 ms fade is applied only to the row at position 0, on every bind; that row's
		 // views are looked up again into a fresh holder before animating.
		 AnimationSet llistat = new AnimationSet(true);


		Animation fade_in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
		fade_in.setDuration(700);
		llistat.addAnimation(fade_in);

	 	llistat.setStartOffset(0);
	 	if(position == 0){


	 		holder = new ViewHolder();
			holder.lapTime = (TextView) convertView
					.findViewById(R.id.txt_lap_time);
			holder.lapNum = (TextView) convertView.findViewById(R.id.txt_lap_num);
			holder.lapTimeDif = (TextView) convertView
					.findViewById(R.id.txt_lap_time_dif);
			holder.plus = (TextView) convertView.findViewById(R.id.txt_plus_time);
	 		 holder.lapNum.startAnimation(llistat);
	 		holder.lapTime.startAnimation(llistat);
	 		holder.lapTimeDif.startAnimation(llistat);
	 		holder.plus.startAnimation(llistat);
	 	}

	 	
		String lap_time = data.get(position);


		// Strings longer than 11 characters lose their last 4; for example, a 12-character string
		// shows 8.
		if (lap_time.length() > 11) {
			lap_time = lap_time.substring(0, lap_time.length() - 4);
		}
		holder.lapTime.setText(lap_time);


		// Every row except the last gets difTiempo with its own position; the last row, or a lone
		// row, passes -1.
		if (data.size() > 1 & position < data.size() - 1) {
			String lap_time_diff = TimeHelper.difTiempo(position, data);

			if (lap_time_diff.length() > 11) {
				lap_time_diff = lap_time_diff.substring(0,
						lap_time_diff.length() - 4);
			}

			holder.lapTimeDif.setText(lap_time_diff);

		} 
		else{
			String lap_time_diff = TimeHelper.difTiempo(-1, data);

			if (lap_time_diff.length() > 11) {
				lap_time_diff = lap_time_diff.substring(0,
						lap_time_diff.length() - 4);
			}
			

			holder.lapTimeDif.setText(lap_time_diff);
		}


		// With 5 entries, position 0 shows 5 and position 4 shows 1.
		holder.lapNum.setText(data.size() - position + "");


		return convertView;
	}


	/**
	 * Caches the four TextViews of a row so that reused rows skip findViewById.
	 */
	static class ViewHolder {
		TextView lapTime;
		TextView lapNum;
		TextView lapTimeDif;
		TextView plus;


	}
}
