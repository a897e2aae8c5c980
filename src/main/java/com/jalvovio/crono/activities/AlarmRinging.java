/*
 * Shows the alarm screen that rings over the lock screen and lets the user dismiss or snooze it.
 * onCreate sets the window flags and the clock, then init reads the alarm's own preference file
 * and builds the sound and each enabled option before playback starts. The file is named by the
 * number in the "AlarmNumber" extra. The options are vibration, the shake listener, the math
 * question, rising volume and crazy mode. cancelPressed stops each effect, puts volume and
 * brightness back and closes the screen; postponePressed calls it and then schedules a new ring
 * through startAlarm. The buttons, the back key and a shake all lead into these two methods, and a
 * pending math answer gates both.
 */
package com.jalvovio.crono.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MyDigitalClock;
import android.widget.TextView;

import com.jalvovio.crono.cronohelper.AlarmAlertWakeLock;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.simonvt.widget.R;

public class AlarmRinging extends Activity {
    
    /**
     * Looping player on the alarm stream; created in basicConfiguration, started at the end of
     * init and released in cancelPressed.
     */
    private MediaPlayer mp;
   
    private boolean vibrate;
    private boolean crazy_prefs;
    private boolean sensor_delay;
    private boolean sound_increase;
    private boolean maths;
    
    /**
     * System brightness setting read in crazy mode; cancelPressed divides it by 100 to get the
     * window brightness it sets back.
     */
    private int initialBrightness = 0;
    private int initialVolume = 0;
    /**
     * Next volume the rising-volume task sets; it starts at 1 and stops growing at 7.
     */
    private int sound_increase_autoincrement = 1;
    
    private Vibrator vibrator;
    
    /**
     * Repeat days from the alarm's preferences; empty means a one-shot alarm.
     */
    private String repeat;
    /**
     * Snooze length in minutes, kept as text; empty or "0" makes postponePressed use 5 minutes.
     */
    private String snooze;
    
    private AudioManager am;


    private SensorManager mSensorManager;
    private float mAccel; // acceleration apart from gravity
    private float mAccelCurrent; // current acceleration including gravity
    private float mAccelLast; // last acceleration including gravity

    
    private SharedPreferences sp = null;
    /**
     * Number of the alarm being rung. It names its preference file and is passed to TimeHelper to
     * reschedule or stop it; -1 when the intent carried none.
     */
    private int alarmPreferencesName = -1;
    private Context mContext;
    
    /**
     * Index of the device's zone ID in TimeZone.getAvailableIDs(), which is the form the clock
     * takes.
     */
    private int time_zone = 0;
    /**
     * Snoozes crazy mode has already made, kept in TimeHelper's store so the count carries over
     * from one ring to the next.
     */
    private int crazy_prefs_count = 0;
    
    /**
     * Set for a non-repeating alarm so that cancelPressed also stops its schedule.
     */
    private boolean noMoreAlarms=false;
    /**
     * True once the math question has been answered correctly, by the Done key or a button.
     */
    private boolean math_result=false;
    
    /**
     * Timer that raises the volume; created only when gradual sound is on.
     */
    private Timer t;
 
    private NotificationManager nManager ;
    
    GoogleAnalyticsTracker tracker;

	/**
	 * Math question operands and operator: symbol 0 is addition, 1 is subtraction.
	 */
	int x, y, symbol;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Lets the alarm turn the screen on, show above the lock screen, dismiss a non-secure
        // keyguard and keep the screen lit while it rings.
        Window win = getWindow();
        win.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        win.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        win.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	
        // The theme is chosen before setContentView so the layout inflates with it.
        if(TimeHelper.getTP(this).getTheme()){
    		setTheme(R.style.MyTheme);
    	}else{
    		setTheme(R.style.MyTheme_Light);
    	}
    	
        setContentView(R.layout.alarm_ringing);

        mContext = this;
        
        nManager= (NotificationManager) getSystemService(NOTIFICATION_SERVICE); 
        
        final MyDigitalClock clock = (MyDigitalClock) this.findViewById(R.id.digitalClock1);
        
        // Before Honeycomb the light theme gets white clock text.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        	if(!TimeHelper.getTP(mContext).getTheme()){
        		clock.setTextColor(mContext.getResources().getColor(R.color.white));
        	}
        }
        
	    if (DateFormat.is24HourFormat(mContext)) {
	    	clock.set24HourFormat(true);
	    }else{
	    	clock.set24HourFormat(false);
	    }
	    
	    clock.invalidate();

	    //Compute the TimeZones indices
    	Calendar cal = Calendar.getInstance();
        // The current zone's ID is looked up among all IDs; if it is not found, time_zone stays at
        // index 0.
        String aux = cal.getTimeZone().getID();
        
        String[] allIDs = TimeZone.getAvailableIDs();	
        for(int i=0;i<allIDs.length;i++){
        	if(allIDs[i].equals(aux)){
        		time_zone = i;
        		break;
        	}
        }
      
        ViewTreeObserver vto = clock.getViewTreeObserver();
		// The zone is applied on each layout pass, once the clock has been laid out.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
		    @Override
		    public void onGlobalLayout() {
		    	clock.setTimeZone(time_zone);
		    }
		});
     
        // init runs after setContentView because the configure methods look up views by ID.
        init();
        
        // Analytics run only when TimeHelper's stored flag is on; the tracker is stopped in
        // onDestroy.
        if(TimeHelper.getTP(this).getAnalyticsState()){
        	tracker = GoogleAnalyticsTracker.getInstance();
        	tracker.start("UA-00000000-0", this);
        	tracker.trackPageView("AlarmRinging_Payed");
        	tracker.dispatch();
        }

    }
    
    private void init() {
        Intent intent = this.getIntent();
        // With no extra, alarmPreferencesName stays -1 and sp stays null. The alarm then rings
        // with the default tone and no notification or per-alarm options.
        if (intent != null) alarmPreferencesName = intent.getIntExtra("AlarmNumber", -1);

        if (alarmPreferencesName != -1) sp = getSharedPreferences(String.valueOf(alarmPreferencesName), Context.MODE_PRIVATE);
        
        // basicConfiguration must run first: it creates mp and am, which configureRingtone,
        // configureSoundIncrease and configureCrazyPrefs use. configureSensorDelay must come
        // before configureMaths, which removes the listener it registers.
        if (sp != null) {
        	createNotification();
        	basicConfiguration();
            configureRingtone(sp.getString("ringtone_key", "1"));
            configureRepeat();
            configureSensorDelay();
            configureSnooze();
            configureMaths();
            configureSoundIncrease();
            configureVibrate();
            configureCrazyPrefs();
        } else {
        	basicConfiguration();
            configureRingtone("1");
        }
            
        // prepare is synchronous; if it or setDataSource failed, the exception is only logged and
        // the screen stays open with no sound.
        try {
			mp.prepare();
			mp.start();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

    }
    
	/**
	 * Posts a notification with ID 999999 whose tap reopens this activity;
	 * FLAG_ACTIVITY_SINGLE_TOP reuses the instance if it is on top. The three branches build the
	 * same content for old, Honeycomb-era and Jelly Bean-onward APIs. Its sound is null because
	 * the MediaPlayer already plays the tone. cancelPressed removes it by the same ID.
	 */
	@SuppressLint("NewApi")
	private void createNotification(){
        
        Intent i = new Intent(this,AlarmRinging.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, 0);
        
        Notification notification;
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            notification = new Notification(R.drawable.icon, "Countdown", System.currentTimeMillis());
            notification.setLatestEventInfo(this,getResources().getString(R.string.alarm_title) , getResources().getString(R.string.alarm_notification_message), pendingIntent);
            notification.ledARGB = Color.RED;
            notification.ledOnMS = 150;
            notification.ledOffMS = 150;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.sound = null;
       
       }else{

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	
        	@SuppressWarnings("deprecation")
			Notification.Builder notificationB = new Notification.Builder(this);
        	notificationB.setSmallIcon(R.drawable.icon);
        	notificationB.setContentText(getResources().getString(R.string.alarm_notification_message));
        	notificationB.setContentTitle(getResources().getString(R.string.alarm_title));
        	notificationB.setWhen(System.currentTimeMillis());
        	notificationB.setLights(Color.RED, 200, 200);
        	notificationB.setSound(null);
        	notificationB.setAutoCancel(true);
        	notificationB.setContentIntent(pendingIntent);
            notification = notificationB.getNotification();
        	
        }else{
        	
        	Notification.Builder notificationB = new Notification.Builder(this);
        	notificationB.setSmallIcon(R.drawable.icon);
        	notificationB.setContentText(getResources().getString(R.string.alarm_notification_message));
        	notificationB.setContentTitle(getResources().getString(R.string.alarm_title));
        	notificationB.setWhen(System.currentTimeMillis());
        	notificationB.setLights(Color.RED, 200, 200);
        	notificationB.setSound(null);
        	notificationB.setAutoCancel(true);
        	notificationB.setContentIntent(pendingIntent);
            notification = notificationB.build();
        	
        	
        }
        
       }
        
        // Send the  Notification  
        nManager.notify(999999, notification);  
	}

	/**
	 * Puts the player on the alarm stream, so the tone follows the alarm volume, not the media
	 * volume. The stream type has to be set before the data source is prepared.
	 */
	private void basicConfiguration() {

		am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        
        mp = new MediaPlayer();

        mp.reset();
        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
        mp.setLooping(true);

	}

	/**
	 * "1" means the default alarm tone; any other value is parsed as a tone URI. A read failure
	 * retries once with "1", and the guard keeps that retry from recursing again.
	 */
	private void configureRingtone(String ringtone_summary) {
		Uri ringtoneUri;

        if (ringtone_summary.equals("1")) ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
        else ringtoneUri = Uri.parse(ringtone_summary);

        try {
            // A null URI is replaced by the default alarm tone before it is handed to the player.
            if (ringtoneUri == null) ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(mContext, RingtoneManager.TYPE_ALARM);
            mp.setDataSource(mContext, ringtoneUri);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            // A tone that can't be read or was deleted gives way to the default alarm tone.
            e.printStackTrace();
            if (!ringtone_summary.equals("1")) configureRingtone("1");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            if (!ringtone_summary.equals("1")) configureRingtone("1");
        }
        
	 
	}

	/**
	 * Crazy mode hides the dismiss button while fewer than two snoozes are stored, and it forces
	 * full window brightness and the maximum alarm volume. Ring 1 has count 0, so the user must
	 * snooze, which saves count 1. Ring 2 is the same and saves 2. Ring 3 shows the button, and
	 * pressing it resets the count to 0.
	 */
	@SuppressWarnings("deprecation")
	private void configureCrazyPrefs() {
		crazy_prefs = sp.getBoolean("crazy_key", false);
        if(crazy_prefs){
        	crazy_prefs_count = TimeHelper.getTP(mContext).getCrazyAlarmCount();
        	Button cancel_button = (Button) findViewById(R.id.alarm_descartar);
        	if(crazy_prefs_count < 2) cancel_button.setVisibility(View.GONE);
       		else cancel_button.setVisibility(View.VISIBLE);
        	try {
        		// The system brightness is read before the window is raised to full, so
        		// cancelPressed has a value to return to.
        		initialBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
    	    	WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    	    	layoutParams.screenBrightness=1F;
    	    	getWindow().setAttributes(layoutParams);
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
        	// Flag 0 changes the volume without showing any volume UI.
        	am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        }
	}

	private void configureVibrate() {
		vibrate = sp.getBoolean("vibration_key", false);
        if (vibrate) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            // Pattern: start at once, vibrate 200 ms, pause 500 ms. Repeat index 0 loops it until
            // cancelPressed calls vibrator.cancel().
            long[] pattern = {0, 200, 500};
            vibrator.vibrate(pattern, 0);
        }
	}

	private void configureSoundIncrease() {
		sound_increase = sp.getBoolean("gradual_sound_key", false);
        if(sound_increase){     
        	// The volume before the alarm, put back by cancelPressed.
        	initialVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
        	t = new Timer();
            // Runs at once, then every 30 s on the timer thread. The volume is 1 at start and 2
            // after 30 s. It reaches 7 after three minutes and stays there.
            t.schedule(new TimerTask() {
      		  public void run() {
      			  am.setStreamVolume(AudioManager.STREAM_ALARM, sound_increase_autoincrement, 0);
      			  if(sound_increase_autoincrement<7){
      			  sound_increase_autoincrement ++;
      			  }
      		  }
              }, 0, 30000);
     
        }
	}

	/**
	 * Shows a question whose answer must be given before either button stops the alarm.
	 */
	private void configureMaths() {
		maths = sp.getBoolean("math_key", false);
		if (maths) {
			final EditText maths_edit = (EditText) findViewById(R.id.alarm_math_edit);
			maths_edit.setVisibility(View.VISIBLE);
			final TextView maths_text = (TextView) findViewById(R.id.alarm_math_text);
			maths_text.setVisibility(View.VISIBLE);
			// A shake would otherwise snooze past the question, so the shake listener is removed.
			if (sensor_delay){
				mSensorManager.unregisterListener(mSensorListener);
			}
			Random random = new Random();
			// x is 21 to 69 and y is 1 to x/2, so a difference stays positive: x = 40 gives y in
			// 1..20 and at least 20 for x - y.
			x = random.nextInt(49)+21;
			y = random.nextInt(x/2)+1;
			symbol = random.nextInt(2);
			switch (symbol) {
			case 0:
		    	maths_text.setText(getResources().getString(R.string.alarm_math_text)+" "+x + " + " + y);
				break;
			case 1:
		    	maths_text.setText(getResources().getString(R.string.alarm_math_text)+" "+x + " - " + y);
				break;
			}
			maths_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					boolean handled = false;
					// The Done key checks the answer at once. A correct answer hides the question
					// and sets math_result; a wrong one clears the field and shows a hint. Either
					// way the alarm keeps ringing until a button is pressed.
					if (actionId == EditorInfo.IME_ACTION_DONE) {
					    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					    int result = 0;
						switch (symbol) {
						case 0:
							result = x+y;
							break;
						case 1:
							result = x-y;
							break;
						}
						// Exact text match: "07" or a trailing space does not equal "7".
						if(maths_edit.getText().toString().equals(String.valueOf(result))){
							maths_edit.setVisibility(View.GONE);
							maths_text.setVisibility(View.GONE);
							math_result = true;		
						}else{
							maths_edit.setText("");
							maths_edit.setHint(getResources().getString(R.string.alarm_math_wrong));
						}
			            handled = true;
					}
					return handled;
				}
			});
		}
	}

	private void configureSnooze() {
		// Parsed with Long.valueOf in postponePressed when a snooze is requested.
		snooze = sp.getString("time_repeat_key", "");
	}
	
	/**
	 * Registers an accelerometer listener that snoozes on a shake. Both readings start at standard
	 * gravity, so the first sample from a phone at rest gives a delta near 0, not about 9.8.
	 */
	private void configureSensorDelay() {
		sensor_delay = sp.getBoolean("sensor_key", false);
        if (sensor_delay) {
        	mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            mSensorManager.registerListener(mSensorListener,  mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
            mAccel = 0.00f;
            mAccelCurrent = SensorManager.GRAVITY_EARTH;
            mAccelLast = SensorManager.GRAVITY_EARTH;
        }
	}

	/**
	 * The one-shot label stored as the repeat value counts as no repeat. A repeating alarm is
	 * rescheduled here for its next day. A one-shot alarm is saved as off, synchronously by
	 * commit, and flagged so cancelPressed stops its schedule.
	 */
	private void configureRepeat() {
		repeat = sp.getString("repeat_key", "");
		if(repeat.equals(getResources().getString(R.string.repeat_one_shot))){
			repeat = "";
		}
		String time = sp.getString("time_preference_key", "");

        if (!repeat.equals("")) {
            startAlarm(time, repeat, sp);
        } else {
        	noMoreAlarms = true;
        	SharedPreferences.Editor spe = sp.edit();
    		spe.putBoolean("alarm_on_key", false);
    		spe.commit();
        }
        
	}

	/**
	 * Dismiss handler, also called with null from postponePressed and onBackPressed. With a
	 * question pending, only a correct typed answer lets it go on. It then stops each effect that
	 * was enabled, releases the player, removes the notification and finishes.
	 */
	public void cancelPressed(View v) {

		boolean cancel=true;

		if (maths && !math_result) {
			final EditText maths_edit = (EditText) findViewById(R.id.alarm_math_edit);
			final TextView maths_text = (TextView) findViewById(R.id.alarm_math_text);
			int result = 0;
			switch (symbol) {
			case 0:
				result = x+y;
				break;
			case 1:
				result = x-y;
				break;
			}
			if(maths_edit.getText().toString().equals(String.valueOf(result))){
				maths_edit.setVisibility(View.GONE);
				maths_text.setVisibility(View.GONE);
				math_result = true;
				cancel = true;
			}else{
				maths_edit.setText("");
				maths_edit.setHint(getResources().getString(R.string.alarm_math_wrong));
				cancel = false;
			}
			
		}
		
    	if(cancel){
    		if (vibrate) vibrator.cancel();
    		if (sensor_delay) mSensorManager.unregisterListener(mSensorListener);
    		if (sound_increase){
    			t.cancel();
    			am.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
    		}
    		if (crazy_prefs){
    			// Only a real button press resets the crazy snooze count; a snooze arrives with
    			// null and keeps the count.
    			if(v!=null){
    				TimeHelper.getTP(mContext).setCrazyAlarmCount(0);
    			}
    	    	WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
    	    	layoutParams.screenBrightness=(float) initialBrightness/100;
    	    	getWindow().setAttributes(layoutParams);
    		}

            if (mp != null) {
                mp.stop();
                mp.release();
            }
            
            // Only a one-shot alarm has its schedule stopped; a repeating one was already
            // rescheduled in configureRepeat.
            if(noMoreAlarms) stopAlarm(sp);

    		nManager.cancel(999999);
    		finish();
        }
        
    }

	/**
	 * Snooze handler, also fired by a shake with null. After the same math gate as cancelPressed,
	 * it tears the ring down through cancelPressed(null). It then schedules a new ring for today's
	 * weekday, a few minutes from now.
	 */
	public void postponePressed(View v) {
		
		boolean postpone=true;

		if (maths && !math_result) {
			final EditText maths_edit = (EditText) findViewById(R.id.alarm_math_edit);
			final TextView maths_text = (TextView) findViewById(R.id.alarm_math_text);
			int result = 0;
			switch (symbol) {
			case 0:
				result = x+y;
				break;
			case 1:
				result = x-y;
				break;
			}
			if(maths_edit.getText().toString().equals(String.valueOf(result))){
				maths_edit.setVisibility(View.GONE);
				maths_text.setVisibility(View.GONE);
				math_result = true;
				postpone = true;
			}else{
				maths_edit.setText("");
				maths_edit.setHint(getResources().getString(R.string.alarm_math_wrong));
				postpone = false;
			}
			
		}
		
		if(postpone){
			
			cancelPressed(null);
			
	        // Today's weekday name is passed as the only repeat day, so TimeHelper computes the
	        // next ring for today.
	        Calendar actual = Calendar.getInstance();
	        int aux_day = actual.get(Calendar.DAY_OF_WEEK);
	        
	        String next_day = "";
	        
	        switch (aux_day) {
			case Calendar.SUNDAY:
				next_day = getResources().getString(R.string.sun);
				break;
			case Calendar.MONDAY:
				next_day = getResources().getString(R.string.mon);
				break;
			case Calendar.TUESDAY:
				next_day = getResources().getString(R.string.tue);
				break;
			case Calendar.WEDNESDAY:
				next_day = getResources().getString(R.string.wed);
				break;
			case Calendar.THURSDAY:
				next_day = getResources().getString(R.string.thu);
				break;
			case Calendar.FRIDAY:
				next_day = getResources().getString(R.string.fri);
				break;
			case Calendar.SATURDAY:
				next_day = getResources().getString(R.string.sat);
				break;
			}
	        
	        // Times go to TimeHelper as 24-hour "HH:mm"; seconds are dropped.
	        SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm");
            
	        // Crazy mode's first two snoozes last one minute and raise the saved count; later
	        // snoozes use the normal length.
	        if(crazy_prefs && crazy_prefs_count < 2){
	        	Date now = new Date(System.currentTimeMillis() + 1 * 60 * 1000);
	        	String time = sdfDate.format(now);
	        	
	            startAlarm(time, next_day, sp);
	            
	            crazy_prefs_count++;
	            TimeHelper.getTP(mContext).setCrazyAlarmCount(crazy_prefs_count);
	            
	        }else{
	            
	        	// Example: snooze "10" at 07:55 gives "08:05"; with empty or "0" the 5-minute
	        	// branch below gives "08:00".
	        	if(snooze != null && !snooze.equals("0") && !snooze.equals("")){
	            
		            long aux = Long.valueOf(snooze);
		            Date now = new Date(System.currentTimeMillis() + aux * 60 * 1000);
		        	String time = sdfDate.format(now);
		        	
		        	startAlarm(time, next_day, sp);
		                
	        		
	        		
	        	}else{

	            	Date now = new Date(System.currentTimeMillis() + 5 * 60 * 1000);
	            	String time = sdfDate.format(now);
	            	
	                startAlarm(time, next_day, sp);

	        	}
	        }
	        
		}
        
	}
   
    /**
     * Gets the next ring time from TimeHelper and splits the gap into days, hours and minutes for
     * the toast, then schedules with the full gap. Example: a gap of 95 400 000 ms is shown as 1
     * day, 2 h, 30 min.
     */
    private void startAlarm(String time, String next_day, SharedPreferences sharedPreferences) {

        Calendar nextAlarm = TimeHelper.calculateNextAlarmTime(mContext, time, next_day);
        Calendar actualCal = Calendar.getInstance();

        long time_remaining = nextAlarm.getTimeInMillis() - actualCal.getTimeInMillis();
        int day = (int) (time_remaining / (1000 * 60 * 60 * 24));
        time_remaining -= 1000 * 60 * 60 * 24 * day;
        int hour = (int) (time_remaining / (1000 * 60 * 60));
        int min = (int) ((time_remaining - 1000 * 60 * 60 * hour) / (1000 * 60));
        // Recomputed because the lines above subtracted the whole days from it.
        time_remaining = nextAlarm.getTimeInMillis() - actualCal.getTimeInMillis();
       
        TimeHelper.showToast(mContext, day, hour, min);
        TimeHelper.startAlarmWithPreference(mContext, time_remaining, alarmPreferencesName);
       
    }

    private void stopAlarm(SharedPreferences sharedPreferences) {
        // Cancels the schedule of this alarm number.
        TimeHelper.stopAlarmWithPreference(mContext, alarmPreferencesName);
    }

    @Override
	protected void onResume() {
		super.onResume();
    	
    	// configureMaths keeps the shake listener off while a question is asked.
    	if(sensor_delay && !maths){
    		// Registers the listener again after onStop removed it.
    		mSensorManager.registerListener(mSensorListener,  mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    	}
	}

	/**
	 * Leaving the screen removes the shake listener and releases the CPU lock through
	 * AlarmAlertWakeLock; the player is not stopped here.
	 */
	@Override
    protected void onStop() {
    	
    	if(sensor_delay){
        	mSensorManager.unregisterListener(mSensorListener);
		}

        AlarmAlertWakeLock.releaseCpuLock();

        super.onStop();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		if(tracker != null){
			tracker.stop();
		}
	}

	@Override
    public void onBackPressed() {
    	// Back goes through the same math check as the dismiss button; without a correct answer it
    	// does nothing. While crazy mode hides the dismiss button, back does nothing either.
    	if (!crazy_prefs || crazy_prefs_count >= 2) cancelPressed(null);
    }

	/**
	 * Keeps a decaying sum of changes in acceleration magnitude: each sample adds its delta to 90%
	 * of the old sum. A resting phone settles near 0, and a sharp shake drives the sum past 4
	 * m/s², which snoozes.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent se) {
            float x = se.values[0];
            float y = se.values[1];
            float z = se.values[2];
            mAccelLast = mAccelCurrent;
            mAccelCurrent = FloatMath.sqrt(x*x + y*y + z*z);
            float delta = mAccelCurrent - mAccelLast;
            mAccel = mAccel * 0.9f + delta; // low-cut filter
            if(Math.abs(mAccel)>4.0){
                // When no question blocks it, postponePressed reaches cancelPressed, which removes
                // this listener, so one shake gives one snooze.
                postponePressed(null);
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };
    
    
}
