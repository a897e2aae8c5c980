/*
 * Reads the three lap strings from the launching intent and shows them, then on the save button
 * stores them with the typed name through TimeHelper's database and closes the dialog.
 */
package com.jalvovio.crono.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jalvovio.crono.cronohelper.TimeHelper;

import net.simonvt.widget.R;

/**
 * Dialog that saves one lap (extras "lap_num", "lap_time", "lap_timeDiff") under a name the user
 * types; the saved times are listed by MisTiempos.
 */
public class PopUpSave extends Activity {

	EditText name;
	Button save;
	String lapNum, lapTime, lapDiff;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The dialog theme is picked before super.onCreate and setContentView so the inflated
		// views use it.
		if (TimeHelper.getTP(this).getTheme()) {
			setTheme(R.style.MyTheme_Dialog);
		} else {
			setTheme(R.style.MyTheme_Dialog_Light);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_save);

		// getStringExtra gives null for an absent extra, and that null is shown and saved as is.
		lapNum = getIntent().getStringExtra("lap_num");
		lapTime = getIntent().getStringExtra("lap_time");
		lapDiff = getIntent().getStringExtra("lap_timeDiff");

		((TextView) findViewById(R.id.popup_lap_num)).setText(lapNum);
		((TextView) findViewById(R.id.popup_lap_time)).setText(lapTime);
		((TextView) findViewById(R.id.popup_lap_diff)).setText(lapDiff);
		name = (EditText) findViewById(R.id.popup_name);
		save = (Button) findViewById(R.id.popup_save);

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The name is read at click time, and an empty name is still saved as a row.
				TimeHelper.getDB(PopUpSave.this).addMyTime(name.getText().toString(), lapNum, lapTime, lapDiff);
				finish();
			}
		});
	}
}
