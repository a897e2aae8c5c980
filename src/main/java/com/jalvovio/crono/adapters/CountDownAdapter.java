package com.jalvovio.crono.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.jalvovio.crono.cronohelper.TimeHelper;

/**
 * Lists the countdown presets. Each preset is stored as milliseconds in text and shown as
 * H:MM:SS:mmm.
 */
public class CountDownAdapter extends SimpleCursorAdapter {
	Context mContext;

	@SuppressWarnings("deprecation")
	public CountDownAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to) {
		super(context, layout, c, from, to);
		mContext = context;
	}

	@SuppressLint("NewApi")
	public CountDownAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		mContext = context;
	}

	/** Re-reads the presets, so one just added shows up. */
	public void refreshCountDownAdapter() {
		changeCursor(TimeHelper.getDB(mContext).getCountdownTimers());
		notifyDataSetChanged();
	}

	@Override
	public void setViewText(TextView v, String text) {
		v.setText(TimeHelper.formatTime(Long.parseLong(text), null, null, null, null));
	}
}
