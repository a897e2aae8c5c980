package com.jalvovio.crono.task;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvovio.crono.cronohelper.TimeHelper;

/**
 * Stores one lap time in the laps table off the main thread.
 */
public class SaveLapOnBackground extends AsyncTask<Void, Void, Void> {

	Context mContext;
	String lapTime;

	public SaveLapOnBackground(Context context, String lapTime) {
		mContext = context;
		this.lapTime = lapTime;
	}

	@Override
	protected Void doInBackground(Void... params) {
		TimeHelper.getDB(mContext).addLap(lapTime);
		return null;
	}
}
