package com.jalvovio.crono.activities;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.jalvovio.crono.cronohelper.TimeHelper;

import net.simonvt.widget.R;

/**
 * List of the laps saved from PopUpSave, in the order saved.
 */
public class MisTiempos extends ListActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (TimeHelper.getTP(this).getTheme()) {
			setTheme(R.style.MyTheme);
		} else {
			setTheme(R.style.MyTheme_Light);
		}
		super.onCreate(savedInstanceState);

		// Managed, so it is requeried when the screen comes back and closed with it.
		Cursor cursor = TimeHelper.getDB(this).getMyTimes();
		startManagingCursor(cursor);
		setListAdapter(new SimpleCursorAdapter(this, R.layout.mis_tiempos_list, cursor,
				new String[] { "name", "lap_num", "lap_time", "lap_diff" },
				new int[] { R.id.mis_tiempos_name, R.id.mis_tiempos_lap_num, R.id.mis_tiempos_lap_time, R.id.mis_tiempos_lap_diff }));
	}
}
