package com.jalvovio.crono.cronohelper;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Alarm time picked in a dialog and persisted as 24-hour "H:mm", e.g. "8:05" (the alarm screens
 * pad it with corregirHora). Nothing stored, or an empty value, opens the picker at 8:00.
 */
public class TimePreference extends DialogPreference {

	private String mTime = "8:00";
	private TimePicker mPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());
		mPicker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return mPicker;
	}

	@Override
	protected void onBindDialogView(View v) {
		super.onBindDialogView(v);
		String[] split = mTime.split(":");
		mPicker.setCurrentHour(Integer.valueOf(split[0]));
		mPicker.setCurrentMinute(Integer.valueOf(split[1]));
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Takes any value still being typed into the picker.
			mPicker.clearFocus();
			int minute = mPicker.getCurrentMinute();
			String time = mPicker.getCurrentHour() + ":" + (minute < 10 ? "0" : "") + minute;
			if (callChangeListener(time)) {
				mTime = time;
				persistString(time);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		String time = restoreValue ? getPersistedString("") : (String) defaultValue;
		if (!time.equals(""))
			mTime = time;
		if (!restoreValue)
			persistString(mTime);
	}
}
