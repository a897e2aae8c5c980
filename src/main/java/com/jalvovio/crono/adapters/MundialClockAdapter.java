/*
 * Binds world-clock rows from a database cursor; each row shows a city label, a digital clock and
 * an analog clock set to that row's time zone. setItems fetches a fresh cursor from
 * TimeHelper.getDB and swaps it in. bindView stores the row's _id as the row view's ID so the
 * delete button can read it back from its parent, delete that clock and reload. The id_city column
 * is an index into TimeZone.getAvailableIDs; it supplies the label and is applied to both clocks
 * by a one-time pre-draw listener.
 */
package com.jalvovio.crono.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MyAnalogClock;
import android.widget.MyDigitalClock;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jalvovio.crono.cronohelper.TimeHelper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;

import net.simonvt.widget.R;

@SuppressLint("NewApi")
public class MundialClockAdapter extends SimpleCursorAdapter {
	Context mContext;
	Drawable bck;
	Calendar result;
	Timer timer;
	FrameLayout fl1;
	ViewGroup.LayoutParams lp1;
	int count;



	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public MundialClockAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;

	}
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	public MundialClockAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {

		super(context, layout, c, from, to, flags);
		mContext = context;
	}

	public void setItems() {
		Cursor cc = TimeHelper.getDB(mContext).getMundialClocks();
		// changeCursor also closes the previous cursor.
		changeCursor(cc);
		notifyDataSetChanged();

	}



	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		
		super.bindView(view, context, cursor);
		view.setId(cursor.getInt(cursor.getColumnIndex("_id")));
		ImageButton delete = (ImageButton) view
				.findViewById(R.id.mundial_list_delete);
		delete.setFocusable(false);
		delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Relies on the button's direct parent being the row view whose ID bindView set to
				// _id.
				String item_id = ((View) v.getParent()).getId() + "";

				TimeHelper.getDB(mContext).delMundialClock(item_id);
				setItems();
			}
		});
		
		
			final int time_zone = cursor.getInt(cursor
					.getColumnIndex("id_city"));
			TextView text = (TextView) view.findViewById(R.id.mundial_list_city);

			
			// The stored index must fall inside the array of available IDs on this device, or the
			// lookup throws ArrayIndexOutOfBoundsException.
			text.setText(TimeZone.getAvailableIDs()[time_zone]);
			
			final MyDigitalClock digital_clock = (MyDigitalClock) view.findViewById(R.id.mundial_list_digital);
	
			// Follows the system 12/24-hour setting.
			if (DateFormat.is24HourFormat(mContext)) {
				digital_clock.set24HourFormat(true);
			} else {
				digital_clock.set24HourFormat(false);
			}
			final MyAnalogClock clock = (MyAnalogClock) view.findViewById(R.id.mundial_list_analog);
				
			ViewTreeObserver vto = digital_clock.getViewTreeObserver(); 
			// Passes the same int index to both clocks just before the next draw, rather than an
			// ID string.
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
				 @Override
				    public boolean onPreDraw() {
					 digital_clock.setTimeZone(time_zone);
					 clock.setTimeZone(time_zone);
				        // Remove after the first run so it doesn't fire forever
				        if (digital_clock.getViewTreeObserver().isAlive()) {
				            digital_clock.getViewTreeObserver().removeOnPreDrawListener(this);
				        }
				        return true;
				    }
				});
				

			
	}
}
