/*
 * Shows a message with a checkbox and a close button. Each tick or untick stores the analytics
 * on/off choice through TimeHelper at once, and the button only closes the screen.
 */
package com.jalvovio.crono.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalvovio.crono.cronohelper.TimeHelper;

import net.simonvt.widget.R;

public class Message extends Activity {

	CheckBox check;
	Button btn;
	Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message);
		
		check = (CheckBox) findViewById(R.id.message_check);
		btn = (Button) findViewById(R.id.message_btn);
		
		mContext = this;
		
		// Saved on each change, so closing with back still keeps the choice.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				TimeHelper.getTP(mContext).putAnalyticsOnOff(isChecked);
			}
		});
		
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

}
