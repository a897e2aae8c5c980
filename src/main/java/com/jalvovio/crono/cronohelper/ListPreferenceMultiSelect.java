package com.jalvovio.crono.cronohelper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.List;

import net.simonvt.widget.R;

/**
 * Repeat days of an alarm. The dialog ticks any of the seven days, and the value persisted is the
 * ticked day names (R.string.mon..sun) joined by ", " in week order, the repeat_summary_all text
 * when all seven are ticked, or "" when none is.
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private static final int[] DAYS = { R.string.mon, R.string.tue, R.string.wed, R.string.thu,
			R.string.fri, R.string.sat, R.string.sun };

	private final boolean[] mChecked = new boolean[DAYS.length];

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
		CharSequence[] days = new CharSequence[DAYS.length];
		for (int i = 0; i < DAYS.length; i++)
			days[i] = context.getString(DAYS[i]);
		setEntries(days);
		setEntryValues(days);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Ticks the days of the stored value; the "all" text ticks every day, and any other text
		// (such as the one-shot label) matches no day.
		String value = getValue() == null ? "" : getValue();
		boolean all = value.equals(getContext().getString(R.string.repeat_summary_all));
		List<String> stored = Arrays.asList(value.split(", "));
		CharSequence[] days = getEntryValues();
		for (int i = 0; i < days.length; i++)
			mChecked[i] = all || stored.contains(days[i].toString());

		builder.setMultiChoiceItems(getEntries(), mChecked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mChecked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult)
			return;
		CharSequence[] days = getEntryValues();
		StringBuilder joined = new StringBuilder();
		int count = 0;
		for (int i = 0; i < days.length; i++) {
			if (mChecked[i]) {
				if (count > 0)
					joined.append(", ");
				joined.append(days[i]);
				count++;
			}
		}
		String value = count == days.length ? getContext().getString(R.string.repeat_summary_all) : joined.toString();
		if (callChangeListener(value))
			setValue(value);
	}
}
