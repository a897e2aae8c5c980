/*
 * Runs a countdown screen whose timing happens in MyCountDownService, while a local MyCountdown
 * only displays it. The fragment sends the service intents: an extra "timeToStartService" to
 * start, or the actions "pause", "resume", "stop" and "time&state". It then copies the service's
 * broadcast replies onto the display. The remaining time is kept in the static
 * millisecondsToStart, which list taps, the ConfigCountdown result and each broadcast overwrite.
 * first_execute decides whether a tap on the time starts a fresh run, and the add button's label
 * doubles as state: it reads the reset label while a timer is chosen or paused.
 */
package com.jalvovio.crono.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.MyCountdown;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.ActionBarSherlock;
import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.jalvovio.crono.MainActivity;
import com.jalvovio.crono.activities.ConfigCountdown;
import com.jalvovio.crono.adapters.CountDownAdapter;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.services.MyCountDownService;

import net.simonvt.widget.R;

public class Countdown extends SherlockFragment implements ActionBarSherlock.OnOptionsItemSelectedListener {
	
	/**
	 * Remaining countdown time in milliseconds, shared by every instance and kept across view
	 * recreation; 0 means no timer is chosen, so the first tap on the time does nothing.
	 */
	public static long millisecondsToStart = 0;
	/**
	 * Set only from the ringtone picker result (request code 999); stays null until the user picks
	 * a sound.
	 */
	public static Uri uri_sound=null;
	Context mContext;
	Button addCounter;
	Intent serviceIntent;
	TextView time_h,time_m,time_s,time_mill,dosPuntos;
	MyCountdown time;
	RelativeLayout time_layout;
	ListView lista;
	MyCountDownReceiver myReceiver;
	CountDownAdapter adapter;
	/**
	 * True when the service was not running at resume, or after a "stop" broadcast; a tap on the
	 * time then starts the service with a new duration instead of resuming or pausing.
	 */
	boolean first_execute;
	
	public static Fragment newInstance() {
	    return new Countdown();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Keeping the instance across configuration changes preserves time and the other fields,
		// which is why initViews creates MyCountdown only when it is null.
		setRetainInstance(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.countdown, container, false);
		initViews(v);
		initOnClick();
		return v;
	}

	@Override
	public void onResume(){
		super.onResume();
		myReceiver = new MyCountDownReceiver();
	    IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("pause");
	    intentFilter.addAction("resume");
	    intentFilter.addAction("stop");
	    intentFilter.addAction("time&state");
	    intentFilter.addAction("first_start");
	    getActivity().registerReceiver(myReceiver, intentFilter);
	    if(TimeHelper.isMyServiceRunning(mContext)){
	    	first_execute=false;
	    	serviceIntent = new Intent(mContext, MyCountDownService.class);
			serviceIntent.setAction("time&state");
			getActivity().startService(serviceIntent);
		} else {
			first_execute=true;
			time.setBase(System.currentTimeMillis());
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		if(myReceiver!= null)
			getActivity().unregisterReceiver(myReceiver);
	}

	/**
	 * Runs on every view creation. The listener is attached again each time so ticks write into
	 * the newly inflated TextViews, not into views from a destroyed layout.
	 */
	private void initViews(View v){
		mContext=getActivity();
		addCounter = (Button)v.findViewById(R.id.btn_add_counter);
		
		if(time==null){
			time = new MyCountdown();
		}
		
		time_h = (TextView)v.findViewById(R.id.time_hours);
		time_m = (TextView)v.findViewById(R.id.time_min);
		time_s = (TextView)v.findViewById(R.id.time_sec);
		time_mill = (TextView)v.findViewById(R.id.time_milli);
		time_layout = (RelativeLayout)v.findViewById(R.id.time_layout);
		dosPuntos = (TextView)v.findViewById(R.id.txt_dospuntos);
		lista = (ListView)v.findViewById(R.id.listView);
		canviarFonts();
		
		// Before Honeycomb the background colour is set by hand from the theme preference, where
		// true selects the dark colour.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB){
			RelativeLayout background = (RelativeLayout) v.findViewById(R.id.fragment_countdown_layout);
			if(TimeHelper.getTP(getActivity()).getTheme())
				background.setBackgroundResource(R.color.background_holo_dark);
			else
				background.setBackgroundResource(R.color.background_holo_light);
		}
		
		// Both branches bind the cursor's "time" column to the row text; the newer constructor
		// takes an extra flags argument, passed as 0.
		if(android.os.Build.VERSION.SDK_INT<android.os.Build.VERSION_CODES.HONEYCOMB)
			adapter = new CountDownAdapter(mContext, R.layout.countdown_list, TimeHelper.getDB(mContext).getCountdownTimers(), 
					new String[]{"time"}, new int[]{R.id.countdown_list_text});
		else
			adapter = new CountDownAdapter(mContext, R.layout.countdown_list, TimeHelper.getDB(mContext).getCountdownTimers(), 
				new String[]{"time"}, new int[]{R.id.countdown_list_text}, 0);
		
		lista.setAdapter(adapter);
		
				
		// Each tick hands the remaining milliseconds to TimeHelper.formatTime, which fills the
		// hour, minute, second and millisecond fields.
		time.setOnCountdownTickListener(new MyCountdown.OnCountdownTickListener() {
			
			@Override
			public void onCountdownTick(long milliseconds) {
				TimeHelper.formatTime(milliseconds,time_h,time_m,time_s,time_mill);
			}
		});
	}
	
	/**
	 * Must run after the TextViews are looked up, since it sets the Roboto Thin asset font on the
	 * digits and the separator.
	 */
	private void canviarFonts() {
		Typeface face= Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Thin.ttf");
		time_h.setTypeface(face);
		time_m.setTypeface(face);
		time_s.setTypeface(face);
		time_mill.setTypeface(face);
		dosPuntos.setTypeface(face);
		
	}

	private void initOnClick(){
		
		time_layout.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// There are three cases. With first_execute set, the service starts only if a
				// duration was picked; for example, 90000 ms starts it with
				// timeToStartService=90000 and clears first_execute. A stopped display sends
				// "resume" with the current remaining time, and a running one sends "pause".
				if(first_execute){
					if(millisecondsToStart!=0){
						Intent serviceIntent = new Intent(mContext, MyCountDownService.class);
						serviceIntent.putExtra("timeToStartService", millisecondsToStart);
						getActivity().startService(serviceIntent);
						first_execute=false;
					}
				} else if(!time.isStarted() && !first_execute){
					Intent serviceIntent = new Intent(mContext, MyCountDownService.class);
					serviceIntent.putExtra("timeToStartService", millisecondsToStart);
					serviceIntent.setAction("resume");
					getActivity().startService(serviceIntent);
				}
				else{
					Intent serviceIntent = new Intent(mContext, MyCountDownService.class);
					serviceIntent.setAction("pause");
					getActivity().startService(serviceIntent);
				}
			}
		});
		
		
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position,final long id) {
				// The stored timer is a string parsed as a long; a non-numeric value throws
				// NumberFormatException.
				// This is set before the dialog, so it holds the picked value whether or not the
				// user confirms.
				millisecondsToStart = Long.valueOf(TimeHelper.getDB(mContext).getCountdownTimersById(String.valueOf(id)));
				
				// If the display is running, the user must confirm before the service is stopped;
				// otherwise the picked duration is only shown, and the next tap on the time starts
				// it.
				if(time.isStarted()){
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getResources().getString(R.string.warning));
					alert.setMessage(getResources().getString(R.string.dialog_countdown_cancel));

					alert.setPositiveButton(getResources().getString(R.string.aceptar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// "stop" is sent only while the service runs; its broadcast reply
							// zeroes the display and sets first_execute again.
							if(TimeHelper.isMyServiceRunning(mContext)){
								serviceIntent = new Intent(mContext, MyCountDownService.class);
								serviceIntent.setAction("stop");
								getActivity().startService(serviceIntent);
								addCounter.setText(getText(R.string.btn_reset_lap));
							}
						}
					});

					alert.setNegativeButton(getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();

						}
					});
					alert.show();
				} else {
					// base = duration + now, so picking 60000 ms at time T sets base T+60000 and
					// the stopped display shows one minute.
					time.setBase(millisecondsToStart + System.currentTimeMillis());
					addCounter.setText(getText(R.string.btn_reset_lap));
				}
				
			}
		});

		addCounter.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The label chooses the action. The add label opens ConfigCountdown with request
				// code 3. Any other label acts as reset: it zeroes the duration, stops the service
				// (the receiver handles the reply) or resets the display locally, and restores the
				// add label.
				if(addCounter.getText().equals(getText(R.string.btn_add_counter))){
					Intent i = new Intent(mContext, ConfigCountdown.class);
					startActivityForResult(i,3);
				} else {
					millisecondsToStart=0;
					if(TimeHelper.isMyServiceRunning(getActivity())){
						serviceIntent = new Intent(mContext, MyCountDownService.class);
						serviceIntent.setAction("stop");
						getActivity().startService(serviceIntent);
					}else {
						time.setBase(System.currentTimeMillis());
					}
					addCounter.setText(getText(R.string.btn_add_counter));
				}
			}
		});
		
		
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 3){
				// The chosen duration becomes the current one and is stored as a string, which the
				// list click reads back with Long.valueOf; if the extra is absent the value is 0.
				millisecondsToStart = data.getLongExtra("millisecondsToStart", 0);
				TimeHelper.getDB(mContext).addCountdownTimer(String.valueOf(millisecondsToStart));
	        	adapter.refreshCountDownAdapter();
			}
			else if (requestCode == 999){
				uri_sound = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		updateMenu(getSherlockActivity().getSupportMenuInflater(),menu);
	}

	public void updateMenu(MenuInflater inflater, Menu menu){
		// Clearing first keeps repeated preparations from stacking duplicate items.
		menu.clear();
		inflater.inflate(R.menu.countdown, menu);
		MenuItem fullscreen = menu.findItem(R.id.ab_full_screen);
		MenuItem change_sound = menu.findItem(R.id.change_sound);
		if(TimeHelper.getTP(getActivity()).getTheme())
			change_sound.setIcon(R.drawable.ab_sound);
		else
			change_sound.setIcon(R.drawable.ab_sound_light);
		updateSwitchTheme(menu);
		updateFullScreenIcon(fullscreen);
	}
	
	private void updateSwitchTheme(Menu menu){
		MenuItem switch_theme = menu.findItem(R.id.ab_switch_theme);
		if(TimeHelper.getTP(getActivity()).getTheme())
			switch_theme.setIcon(R.drawable.ab_theme_day);
		else
			switch_theme.setIcon(R.drawable.ab_theme_night_light);
	}
	
	/**
	 * In fullscreen, tabs are hidden through standard navigation mode; leaving it restores tab
	 * mode and selects the countdown tab again.
	 */
	private void updateFullScreenIcon(MenuItem fullscreen){
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();	
		if(MainActivity.fullscreen){
			if(TimeHelper.getTP(getActivity()).getTheme())
				fullscreen.setIcon(R.drawable.ab_full_screen_return);
			else
				fullscreen.setIcon(R.drawable.ab_full_screen_return_light);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		} else {
			if(TimeHelper.getTP(getActivity()).getTheme())
				fullscreen.setIcon(R.drawable.ab_full_screen);
			else
				fullscreen.setIcon(R.drawable.ab_full_screen_light);
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			actionBar.setSelectedNavigationItem(MainActivity.FRAGMENT_COUNTDOWN);
		}
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.ab_switch_theme:
	        	// Inverts the stored theme, then relaunches the app's launch intent with
	        	// CLEAR_TOP, passing the countdown tab index in the "fragment" extra.
	        	TimeHelper.getTP(getActivity()).setTheme(!TimeHelper.getTP(getActivity()).getTheme());
	        	Intent intent = getActivity().getBaseContext().getPackageManager()
	    	            .getLaunchIntentForPackage(getActivity().getBaseContext().getPackageName());
	    	    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	    intent.putExtra("fragment", MainActivity.FRAGMENT_COUNTDOWN);
	    	    startActivity(intent);
	            break;
	        case R.id.ab_full_screen:
	        	MainActivity.fullscreen = !MainActivity.fullscreen;
	        	updateFullScreenIcon(item);
	        	break;
	        case R.id.change_sound:
	        	// The picker hides the silent option, shows the default one and lists every
	        	// ringtone type; its result arrives in onActivityResult under 999.
	        	Intent ring_intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
				ring_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
				ring_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
				ring_intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
				startActivityForResult(ring_intent, 999);
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Each broadcast carries "time_rest", read as 0 when absent. For "pause" and "resume" it is
	 * the remaining milliseconds. For "time&state" with "started" (which defaults to true), it is
	 * an end timestamp: time_rest = now+30000 gives 30000 remaining. When stopped, the remaining
	 * time is read from the preference saved on stop.
	 */
	public class MyCountDownReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			long time_rest=intent.getLongExtra("time_rest", 0);
			if(intent.getAction().equals("pause")) {
				millisecondsToStart=time_rest;
				setPaused();
			} else if(intent.getAction().equals("resume")) {
				millisecondsToStart=time_rest;
				setResumed();
			} else if(intent.getAction().equals("stop")){
				// Halts the display, zeroes the duration so base equals now, and sets
				// first_execute so the next tap starts a new run.
				time.stop();
				millisecondsToStart=0;
				time.setBase(millisecondsToStart + System.currentTimeMillis());
				first_execute=true;
			} else if (intent.getAction().equals("time&state")){
				boolean started = intent.getBooleanExtra("started", true);
				if(started){
					millisecondsToStart = time_rest - System.currentTimeMillis();
					setResumed();
				}
				else {
					millisecondsToStart = TimeHelper.getTP(mContext).getCountDownTimeOnStop();
					setPaused();
				}
			}
		}
	}

	/**
	 * The base is set before stopping, so the frozen display shows the remaining time; the reset
	 * label lets the add button clear it.
	 */
	public void setPaused() {
		time.setBase(millisecondsToStart + System.currentTimeMillis());
		time.stop();
		addCounter.setText(getText(R.string.btn_reset_lap));
	}
	
	/**
	 * The display counts toward base = remaining + now, and the label returns to add while it
	 * runs.
	 */
	public void setResumed() {
		time.setBase(millisecondsToStart + System.currentTimeMillis());
		time.start();
		addCounter.setText(getText(R.string.btn_add_counter));
	}

}
