/*
 * Lets the user pick hours, minutes and seconds in a dialog-styled screen. It hands the total
 * back, as milliseconds, to the activity that started it for a result.
 */
package com.jalvovio.crono.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.jalvovio.crono.cronohelper.TimeHelper;

import net.simonvt.numberpicker.NumberPicker;
import net.simonvt.widget.R;

public class ConfigCountdown extends Activity {

    Button aceptar;
    NumberPicker hour, min, sec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
        // The theme is set before super.onCreate so the window gets the dialog style.
        if(TimeHelper.getTP(this).getTheme()){
    		setTheme(R.style.MyTheme_Dialog);
    	}else{
    		setTheme(R.style.MyTheme_Dialog_Light);
    	}
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_countdown);

        initViews();
    }

    private void initViews() {
        aceptar = (Button) findViewById(R.id.button1);
        hour = (NumberPicker) findViewById(R.id.numberPicker_hour);
        min = (NumberPicker) findViewById(R.id.numberPicker_min);
        sec = (NumberPicker) findViewById(R.id.numberPicker_sec);
        
        hour.setMaxValue(99); 
        hour.setFocusable(true);
        hour.setFocusableInTouchMode(true);
        min.setMaxValue(59); 
        min.setFocusable(true);
        min.setFocusableInTouchMode(true);
        sec.setMaxValue(59); 
        sec.setFocusable(true);
        sec.setFocusableInTouchMode(true);

        aceptar.setOnClickListener(new View.OnClickListener() {
        	
            @Override
            public void onClick(View v) {
			
	            int h = hour.getValue();
	            int m = min.getValue();
	            int s = sec.getValue();
		            
		        // Computed in int and then widened; the maximum 99:59:59 is 359 999 000 ms, inside
		        // int range. Example: 1 h 2 min 3 s gives 3 723 000.
		        long time = (h * 3600 + m * 60 + s) * 1000;
            	
            	Intent i = new Intent();
            	// Sent back under "millisecondsToStart" with RESULT_OK; leaving with back returns
            	// no extra.
            	i.putExtra("millisecondsToStart", time);
            	setResult(Activity.RESULT_OK, i);
	           
            	finish();
            }           
        });
    }
}
