/*
 * Runs a countdown in a foreground service driven only by start intents. An intent's action
 * selects pause, resume, stop or a time-and-state query, while an intent with no action, or one
 * arriving before any countdown exists, starts a new countdown from its "timeToStartService"
 * extra. The MyCountdown instance keeps the end moment as its base, so remaining time is computed
 * as base minus the current clock. Each tick refreshes the ongoing notification, and at zero the
 * service vibrates, posts a finished notice, plays a sound and stops itself. State changes are
 * announced by untargeted broadcasts carrying one of the four action constants and a "time_rest"
 * extra in milliseconds.
 */
package com.jalvovio.crono.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.widget.CountdownCircleView;
import android.widget.MyCountdown;

import com.jalvovio.crono.MainActivity;
import com.jalvovio.crono.cronohelper.TimeHelper;
import com.jalvovio.crono.fragments.Countdown;

import java.io.IOException;

import net.simonvt.widget.R;

public class MyCountDownService extends Service {
	public static final String ACTION_COUNTDOWN_PAUSE = "pause";
	public static final String ACTION_COUNTDOWN_RESUME = "resume";
	public static final String ACTION_COUNTDOWN_STOP = "stop";
	public static final String ACTION_COUNTDOWN_GET_TIME_STATE = "time&state";
    /**
     * Null until the first start, and action intents are only dispatched once it exists.
     */
    private MyCountdown countDown;
    /**
     * Overwritten by every non-null start intent, with 0 when the extra is absent, and read by the
     * resume path as the remaining milliseconds.
     */
    private long timeToStartService = -1;
    /**
     * Full length of the current countdown, set only on the start path, so pause and resume leave
     * it unchanged and the circle icon keeps the original total.
     */
    private long duration;
    /**
     * The notification that startForeground posts; the builder stays null below Honeycomb and is
     * replaced by pauseService on Jelly Bean and later.
     */
    private Notification notification;
    private Notification.Builder notificationB;
    private PendingIntent pendingIntent;
	private Intent notificationIntent;

    @SuppressLint("NewApi")
	@Override
    public void onCreate() {
        super.onCreate();
        // Tapping the notification opens MainActivity on the countdown fragment, and SINGLE_TOP
        // reuses an instance already on top instead of stacking a new one.
        notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("fragment", MainActivity.FRAGMENT_COUNTDOWN);
        pendingIntent =
        PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // Three API ranges: the legacy constructor below Honeycomb, Builder.getNotification up to
        // Jelly Bean, and build() with pause and stop buttons from Jelly Bean on.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		//create notification
        notification = new Notification(R.drawable.icon, "Countdown", System.currentTimeMillis());
        notification.setLatestEventInfo(this ,
            getResources().getString(R.string.countdown_title), 
            getResources().getString(R.string.countdown_running), 
            pendingIntent);
        notification.ledARGB = Color.TRANSPARENT;

        //set flag to ongoing
        notification.flags = Notification.FLAG_ONGOING_EVENT ;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
        				Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	notificationB = new Notification.Builder(this);
        	notificationB.setSmallIcon(R.drawable.icon);
        	notificationB.setContentText(getResources().getString(R.string.countdown_running));
        	notificationB.setContentTitle(getResources().getString(R.string.countdown_title));
        	notificationB.setWhen(System.currentTimeMillis());
        	notificationB.setContentIntent(pendingIntent);
        	notificationB.setLights(Color.TRANSPARENT,0,0);
        	notificationB.setOngoing(true);
        	notification = notificationB.getNotification();
        }
        else{
        	notificationB = new Notification.Builder(this);
        	notificationB.setSmallIcon(R.drawable.icon);
        	notificationB.setContentText(getResources().getString(R.string.countdown_running));
        	notificationB.setContentTitle(getResources().getString(R.string.countdown_title));
        	notificationB.setWhen(System.currentTimeMillis());
        	notificationB.setContentIntent(pendingIntent);
        	notificationB.setLights(Color.TRANSPARENT,0,0);
        	notificationB.setOngoing(true);
    		// Both service PendingIntents use request code 0 but differ by action, so they remain
    		// distinct; FLAG_UPDATE_CURRENT replaces the extras of an existing one.
    		Intent intentPause = new Intent(this, MyCountDownService.class);
    		intentPause.setAction(ACTION_COUNTDOWN_PAUSE);
    		Intent intentStop = new Intent(this, MyCountDownService.class);
    		intentStop.putExtra("stopService", true);
    		intentStop.setAction(ACTION_COUNTDOWN_STOP);
    		PendingIntent pauseIntent = PendingIntent.getService(this, 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
    		PendingIntent stopIntent = PendingIntent.getService(this, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
        	notificationB.addAction(R.drawable.ab_pause,getResources().getString(R.string.pause_service) ,pauseIntent);
        	notificationB.addAction(R.drawable.ab_cancel, getResources().getString(R.string.stop_service) ,stopIntent);
        	notification = notificationB.build();
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		boolean stop = false;
        // A null intent, as on a system restart, skips straight to reposting the notification.
        if(intent != null){
        	timeToStartService = intent.getLongExtra("timeToStartService", 0);
        	// An action that arrives while no countdown exists falls through to the start branch
        	// below.
        	if(intent.getAction() != null && countDown != null){
	        	if(intent.getAction().equals(ACTION_COUNTDOWN_PAUSE)){
	        		pauseService(ACTION_COUNTDOWN_PAUSE);
	        	}
	        	else if(intent.getAction().equals(ACTION_COUNTDOWN_RESUME)){
	        		pauseService(ACTION_COUNTDOWN_RESUME);
	        	}
	        	else if(intent.getAction().equals(ACTION_COUNTDOWN_STOP)){
	        		stopservice();
	        		stop = true;
	        	} 
	        	else if(intent.getAction().equals(ACTION_COUNTDOWN_GET_TIME_STATE)){
	        		getTimeAndState();
	        	}
        	}
        	else{
        		// A zero time leaves both duration and the running countdown untouched.
        		if(timeToStartService != 0){
					duration = timeToStartService;
				}
        		startingservice(timeToStartService);
        	}
		}
        // After a stop the foreground notification has already been removed, and posting it here
        // would bring it back.
        if(!stop){
	        putNotification();
		}
        return super.onStartCommand(intent, flags, startId);
    }
    
    @SuppressLint("NewApi")
	private void putNotification(){
    	String time_formatted = "";
        if (countDown != null){
	        // Remaining time is base minus now; the last four characters of the formatted text are
	        // trimmed when it has at least four.
	        time_formatted = TimeHelper.formatTime((countDown.getBase() - System.currentTimeMillis()), null, null, null,null);
	        if(time_formatted.length()  >= 4){
	        	time_formatted = time_formatted.substring(0, time_formatted.length() - 4);
	        }
	        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
		        notification.setLatestEventInfo(this, 
		        		getResources().getString(R.string.countdown_title), 
		        		time_formatted, pendingIntent);
	        }
	        else{
	    		// From Honeycomb on, a progress circle of duration against the remaining time is
	    		// drawn into a bitmap and used as the large icon.
	    		CountdownCircleView ccv = new CountdownCircleView(this);
	    	    ccv.setCircleColors(getResources().getColor(R.color.light_blue), getResources().getColor(R.color.grey) );
	    		ccv.setDuration(duration);
	    		ccv.setCurrent(countDown.getBase() - System.currentTimeMillis());
	    		Bitmap icon = TimeHelper.loadBitmapFromView(ccv);
	    		notificationB.setContentText(time_formatted);
	    		notificationB.setLargeIcon(icon);
	    	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
	    				Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
	    	    	notification = notificationB.getNotification();
	    	    }
	    	    else{
	    	    	notification = notificationB.build();
	    	    }
	        }
        }
        // The fixed id makes each call replace the same ongoing notification; with no countdown
        // yet, the one built in onCreate is posted.
        startForeground(464646, notification);
        
    }

	private void startingservice(long timeToStartService) {
		if(timeToStartService != 0){
			// A running countdown is stopped before being replaced, so only one instance ticks.
			if(countDown != null){
	            	countDown.stop();
	            	countDown = null;
	        }
			countDown = new MyCountdown();
			// The base is the end moment, so 60000 here makes the countdown reach zero 60 seconds
			// after now.
			countDown.setBase(System.currentTimeMillis() + timeToStartService);
			countDown.setUpdateTime(1000);
			countDown.setOnCountdownTickListener(onMyCountdownTicked);
			countDown.start();
	        // A fresh start is announced as a resume, carrying the full time as "time_rest".
	        Intent i = new Intent();
	        i.putExtra("time_rest", timeToStartService);
	        i.setAction(ACTION_COUNTDOWN_RESUME);
	        sendBroadcast(i);
		}
	}
	/**
	 * Toggles between paused and running and announces the change; on Jelly Bean and later it only
	 * prepares the builder with swapped buttons, and putNotification, called after it in
	 * onStartCommand, builds and posts the result.
	 */
	@SuppressLint("NewApi")
	private void pauseService(String action) {
        Intent broadcastIntent = new Intent();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
		    // addAction only appends, so a fresh builder keeps the notification to one toggle
		    // button and one stop button.
		    notificationB = new Notification.Builder(this);
		    notificationB.setSmallIcon(R.drawable.icon);
		    notificationB.setContentText(getResources().getString(R.string.countdown_running));
		    notificationB.setContentTitle(getResources().getString(R.string.countdown_title));
		    notificationB.setWhen(System.currentTimeMillis());
		    notificationB.setContentIntent(pendingIntent);
		    notificationB.setLights(Color.TRANSPARENT,0,0);
		    notificationB.setOngoing(true);
        }
 		Intent intentPause = new Intent(this, MyCountDownService.class);
		if(action.equals(ACTION_COUNTDOWN_PAUSE)){
			countDown.stop();
			// Saves the remaining span and the moment of stopping, which getTimeAndState later
			// reads back.
			TimeHelper.getTP(this).putCountDownTimeOnStop((countDown.getBase() - System.currentTimeMillis()),System.currentTimeMillis());
	        broadcastIntent.setAction(ACTION_COUNTDOWN_PAUSE);
	        
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	    		intentPause.setAction(ACTION_COUNTDOWN_RESUME);
	    		// The resume button carries the remaining span: paused with 90000 left, its intent
	    		// holds 90000, onStartCommand stores that in timeToStartService, and the resume
	    		// branch sets the base to now plus 90000.
	    		intentPause.putExtra("timeToStartService", (countDown.getBase() - System.currentTimeMillis()));
	    		PendingIntent pauseIntent = PendingIntent.getService(this, 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
	        	notificationB.addAction(R.drawable.ab_play,getResources().getString(R.string.resume_service) ,pauseIntent);
			}
		}
		else{
			// Relies on timeToStartService having just been set from the same intent in
			// onStartCommand.
			countDown.setBase(timeToStartService + System.currentTimeMillis());
			countDown.start();
	        broadcastIntent.setAction(ACTION_COUNTDOWN_RESUME);

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
	    		intentPause.setAction(ACTION_COUNTDOWN_PAUSE);
	    		PendingIntent pauseIntent = PendingIntent.getService(this, 0, intentPause, PendingIntent.FLAG_UPDATE_CURRENT);
	        	notificationB.addAction(R.drawable.ab_pause,getResources().getString(R.string.pause_service) ,pauseIntent);
			}
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
    	 	Intent intentStop = new Intent(this, MyCountDownService.class);
    	 	intentStop.putExtra("stopService", true);
    	 	intentStop.setAction(ACTION_COUNTDOWN_STOP);
    	 	PendingIntent stopIntent = PendingIntent.getService(this, 0, intentStop, PendingIntent.FLAG_UPDATE_CURRENT);
    		notificationB.addAction(R.drawable.ab_cancel, getResources().getString(R.string.stop_service) ,stopIntent);
		}
        // Read after the branch, so a pause reports the span at stopping and a resume reports the
        // restored span.
        broadcastIntent.putExtra("time_rest", countDown.getBase() - System.currentTimeMillis());
        sendBroadcast(broadcastIntent);
	}
	private void stopservice() {
        Intent i = new Intent();
        // Remaining time is read before stopping; stopForeground(true) then removes the ongoing
        // notification and stopSelf ends the service.
        i.putExtra("time_rest", (countDown.getBase() - System.currentTimeMillis()));
        countDown.stop();
        i.setAction(ACTION_COUNTDOWN_STOP);
        sendBroadcast(i);
        stopForeground(true);
        stopSelf();
	}
	private void getTimeAndState() {
        Intent i = new Intent();
        // Sends the base itself, the end moment, rather than base minus now, together with the
        // started flag.
        i.putExtra("time_rest", countDown.getBase());
        i.putExtra("started", countDown.isStarted());
        i.setAction(ACTION_COUNTDOWN_GET_TIME_STATE);
        sendBroadcast(i);
        // While paused, the base is re-anchored so base minus now again equals the saved span, for
        // example now plus 30000 when 30000 was saved.
        if(!countDown.isStarted()){	
        	countDown.setBase((TimeHelper.getTP(this).getCountDownTimeOnStop() + System.currentTimeMillis()));
        }
	}
    
	/**
	 * Binding is refused; the service is controlled only through start intents.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private MyCountdown.OnCountdownTickListener onMyCountdownTicked =
    new MyCountdown.OnCountdownTickListener() {
        @Override
        public void onCountdownTick(long milliseconds) {
            // At or below zero the run finishes, otherwise each tick refreshes the notification
            // text and icon.
            if (milliseconds <= 0) {
            	// Resets the start value held statically by the Countdown fragment.
            	Countdown.millisecondsToStart = 0;
            	
            	// Ringing, which blocks for about five seconds, completes before the service stops
            	// and broadcasts.
            	ringVibrateAndNotify();
            	stopservice();
            } else {
            	putNotification();
            	
            }
        }
    };
	@SuppressLint("NewApi")
	private void ringVibrateAndNotify() {
        Vibrator v = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern alternates off and on durations starting with off, giving four 200 ms buzzes
        // and a final 2000 ms one, and -1 plays it once.
        v.vibrate(new long[]{350, 200, 350, 200, 350, 200, 350, 200, 350,2000}, -1);
    	
        NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("fragment", MainActivity.FRAGMENT_COUNTDOWN);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i,0 );
        // The finished notice uses a different id from the foreground one, so stopForeground(true)
        // in stopservice leaves it showing until auto-cancel clears it on tap.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
        	//when countdown ends
	        notification = new Notification(R.drawable.icon, "Countdown", System.currentTimeMillis());
	        notification.setLatestEventInfo(this ,
	                getResources().getString(R.string.countdown_title), 
	                getResources().getString(R.string.countdown_finished),
	                pendingIntent);
	        notification.ledARGB = Color.RED ;
	        notification.ledOnMS = 150;
	        notification.ledOffMS = 150;
	        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
	        notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        notification.defaults |= Notification.DEFAULT_SOUND;
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && 
	    		Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
        	Notification.Builder notificationB = new Notification.Builder(this);
        	notificationB.setSmallIcon(R.drawable.icon);
        	notificationB.setContentText(getResources().getString(R.string.countdown_finished));
        	notificationB.setContentTitle(getResources().getString(R.string.countdown_title));
        	notificationB.setWhen(System.currentTimeMillis());       	
			notificationB.setLights(Color.RED, 200 ,200);
			notificationB.setDefaults(Notification.DEFAULT_SOUND);
			notificationB.setAutoCancel(true);
    		notificationB.setContentIntent(pendingIntent);
        	notification = notificationB.getNotification();
        }
        else{
        	Notification.Builder notificationB = new Notification.Builder(this);
        	notificationB.setSmallIcon(R.drawable.icon);
        	notificationB.setContentText(getResources().getString(R.string.countdown_finished));
        	notificationB.setContentTitle(getResources().getString(R.string.countdown_title));
        	notificationB.setWhen(System.currentTimeMillis());       	
			notificationB.setLights(Color.RED, 200 ,200);
			notificationB.setDefaults(Notification.DEFAULT_SOUND);
			notificationB.setAutoCancel(true);
    		notificationB.setContentIntent(pendingIntent);
        	notification = notificationB.build();
        }
      
        nManager.notify(123456, notification); 
        
        MediaPlayer mp = new MediaPlayer();
        mp.reset();
        // The ring stream makes playback volume follow the ringer setting.
        mp.setAudioStreamType(AudioManager.STREAM_RING);
    	
        

        try {
        	// The bundled asset plays when no sound has been chosen in the Countdown fragment.
        	if(Countdown.uri_sound == null){
	        	AssetFileDescriptor afd;
	        	afd = getAssets().openFd("sounds/Timer_Expire.ogg");

				mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// The descriptor can be closed once setDataSource has taken the file range.
				afd.close();
        	}
        	else{
        		mp.setDataSource(this, Countdown.uri_sound);
        	}

			mp.prepare();
			mp.start();
        } catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	

		// The calling thread waits 5 seconds, then playback is stopped and released. A player that
		// could not be prepared is only released.
		try {
			Thread.sleep(5000);
			if (mp.isPlaying()) mp.stop();
	    	mp.release();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

}
