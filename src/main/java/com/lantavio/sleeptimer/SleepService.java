/*
 * Runs a sleep countdown one minute at a time. onStartCommand receives the remaining minutes in a
 * "sleepTime" extra, stores them in the "sleepIn" preference, updates the ongoing notification and
 * schedules a one-minute alarm that restarts the service with one minute less. The notification's
 * cancel and extend buttons send service intents with those actions, which drop or lengthen the
 * pending step. At zero, shutDown runs on a new thread: it lowers and pauses or stops media, turns
 * off Wi-Fi and Bluetooth and locks the screen if their preferences are set, then stops the
 * service. onDestroy cancels any pending alarm and the notification, so stopping the service ends
 * the countdown.
 */
package com.lantavio.sleeptimer;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import androidx.core.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;

import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.receiver.LocalDeviceAdminReceiver;

/**
 * The service is started, when a sleep timer is set (alarm) and is stopped as soon as the sleep
 * function started or the user canceled the sleep function.
 */
public class SleepService extends Service {
	
    /**
     * Remaining minutes of the current step; both paths that read it first assign it from the
     * intent or preference.
     */
    private int sleepIn = 1;
    /**
     * Extension in minutes, reloaded from the "extensionLength" preference before each extend; 5
     * matches that preference's default.
     */
    private int extendTime = 5;
    /**
     * Default shared preferences, fetched again at each start command and in shutDown.
     */
    private SharedPreferences prefs;
    private AlarmManager alarmManager;
    /**
     * Last alarm PendingIntent scheduled; its request code 0 and plain SleepService intent are
     * what the FLAG_NO_CREATE lookups match.
     */
    private PendingIntent alarmIntent;
    private AudioManager mAudio;
    
    /**
     * Identifies LocalDeviceAdminReceiver for the device-admin check that guards lockNow.
     */
    private ComponentName mComponentName;
    private DevicePolicyManager mDevicePolicyManager;
    
	/**
	 * Sets up the device-admin handles that shutDown uses to lock the screen.
	 */
	@Override
    public void onCreate() {
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	    mComponentName = new ComponentName(this, LocalDeviceAdminReceiver.class);
        super.onCreate();
    }
    @Override
    public void onDestroy() {
    	
        // FLAG_NO_CREATE returns an existing matching PendingIntent or null and never creates one;
        // matching ignores extras, so the alarm is found whatever sleepTime it carries, while the
        // notification's cancel and extend intents, which have actions, do not match.
        Boolean AlarmUp = (PendingIntent.getService(this, 0, new Intent(this, SleepService.class), PendingIntent.FLAG_NO_CREATE) != null);
        if (AlarmUp)
        {
            Log.d("SleepService", "Alarm is active and will be canceled");
            Intent intent = new Intent(this, SleepService.class);
            PendingIntent pIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_NO_CREATE);
            // Cancelling the PendingIntent keeps a pending alarm from restarting the service after
            // it is destroyed.
            pIntent.cancel();
        }
    	// 9111 is the id used by every notify and cancel in this class.
    	CancelNotification(this, 9111);
		super.onDestroy();
	}
	
    @Override
	public IBinder onBind(Intent intent) {
		// Start-only service; returning null means clients cannot bind.
		return null;
	}
	
    /*
     * Starts the timer. Because of using PendingIntent with
     * Intent SleepService.class startService is called every time when alarm has expired,
     * each time with the remaining minutes in the "sleepTime" extra.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
    	prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	
    	// A null intent is ignored and leaves any pending alarm as it is.
    	if (intent != null)
    	{
            String Key_Action = intent.getAction();
            Log.d("SleepService", "KeyAction: " + Key_Action);
            
            // Cancel path: drop any pending step, remove the notification, store 0 minutes and
            // stop; onDestroy then repeats the alarm check and the notification removal.
            if("cancel".equalsIgnoreCase(Key_Action)) {
                
            	Boolean AlarmUp = (PendingIntent.getService(this, 0, new Intent(this, SleepService.class), PendingIntent.FLAG_NO_CREATE) != null);
                if (AlarmUp)
                {
                    Log.d("SleepService", "Alarm is active and will be canceled");
                    // cancel current alarm
                    Intent intent_cancel = new Intent(this, SleepService.class);
                    PendingIntent pIntent = PendingIntent.getService(this, 0, intent_cancel, PendingIntent.FLAG_NO_CREATE);
                    pIntent.cancel();
                }
            	CancelNotification(this, 9111);
                
            	// commit writes synchronously, so the stored 0 is in place before the service
            	// stops.
            	prefs.edit().putInt("sleepIn", 0).commit();
            	
                Log.d("SleepService", "Alarm canceled");
            	
            	stopSelf();
            }
            
            else if("extend".equalsIgnoreCase(Key_Action)) {
                
            	// The preference is stored as a string; a value that is not an integer makes
            	// parseInt throw NumberFormatException.
            	String sTempExtensionLength = prefs.getString("extensionLength", "5");
            	extendTime = Integer.parseInt(sTempExtensionLength);
            	
                Boolean AlarmUp = (PendingIntent.getService(this, 0, new Intent(this, SleepService.class), PendingIntent.FLAG_NO_CREATE) != null);
                // Extension only happens while a step is pending; with no alarm the intent changes
                // nothing.
                if (AlarmUp)
                {
                    Log.d("SleepService", "Alarm is active and will be canceled");
                    // cancel current alarm
                    Intent intent_cancel = new Intent(this, SleepService.class);
                    intent_cancel.getExtras();
                    PendingIntent pIntent = PendingIntent.getService(this, 0, new Intent(this, SleepService.class), PendingIntent.FLAG_NO_CREATE);
                    pIntent.cancel();
                			
        	
            	    // The stored value is the minutes last shown; extendTime is only the fallback
            	    // when nothing is stored.
            	    sleepIn = prefs.getInt("sleepIn", extendTime);
        	
            	    // Example: the notification shows 4 and the extension is 5, so 9 is stored and
            	    // shown, and the new alarm carries 8 one minute from now in place of the old
            	    // step that carried 3.
            	    int newSleepIn = sleepIn+extendTime;
            	    prefs.edit().putInt("sleepIn", newSleepIn).commit();
            	
                    Log.d("SleepService", "Starting new extended Alarm");
	                alarmManager = (AlarmManager)getBaseContext().getSystemService(Context.ALARM_SERVICE);
	                Intent alarmIntentT = new Intent(SleepService.this, SleepService.class);
	                alarmIntentT.putExtra("sleepTime", newSleepIn-1);
	                // FLAG_UPDATE_CURRENT with the same request code and intent reuses the alarm
	                // PendingIntent and replaces its sleepTime extra, so the countdown keeps one
	                // PendingIntent rather than one per step.
	                alarmIntent = PendingIntent.getService(SleepService.this, 0, alarmIntentT, PendingIntent.FLAG_UPDATE_CURRENT);
	                // RTC uses wall-clock time and does not wake a sleeping device, so a step can
	                // fire later than 60 s; set replaces any alarm already scheduled with an equal
	                // PendingIntent.
	                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+60000, alarmIntent);
	               
	                Log.d("SleepService", "Sleep in: "+String.valueOf(newSleepIn)+" min.");
	                // Update notification
	                updateNotification(newSleepIn);
                }
            	
            }
            
            else {
            // Any other action, including none, is a countdown step from the alarm or the first
            // start.
            Bundle extras = intent.getExtras();
            if (extras != null) {
            	if (intent.hasExtra("sleepTime"))
            	{
	            	// The -1 default is returned when sleepTime is present but not an int, which
	            	// goes straight to shutdown.
	            	sleepIn = intent.getIntExtra("sleepTime", -1);
	            	
	            	prefs.edit().putInt("sleepIn", sleepIn).commit();
	            	
	                // Trace from 3: store and show 3, alarm with 2; then 2 with alarm 1; then 1
	                // with alarm 0; the start with 0 runs shutDown about three minutes after the
	                // first.
	                if (sleepIn <= 0)
	                {
	        	        Log.d("SleepService", "Preparing sleep ...");
	    		        // Off the main thread, as muting waits a second per volume step.
	    		        new Thread(new Runnable() { public void run() { shutDown(); } }).start();
	                }
	                else
	                {
		                alarmManager = (AlarmManager)getBaseContext().getSystemService(Context.ALARM_SERVICE);
		                Intent alarmIntentT = new Intent(SleepService.this, SleepService.class);
		                alarmIntentT.putExtra("sleepTime", sleepIn-1);
		                alarmIntent = PendingIntent.getService(SleepService.this, 0, alarmIntentT, PendingIntent.FLAG_UPDATE_CURRENT);
		                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis()+60000, alarmIntent);
		                
		                Log.d("SleepService", "Sleep in: "+String.valueOf(sleepIn)+" min.");
		                
		                // Update notification
		                updateNotification(sleepIn);
	                }
            	}
            }
            }
    	}

        // The system does not recreate the service if it is killed, so each countdown step
        // comes only from the alarm scheduled below.
        return START_NOT_STICKY;
    }
    
    /**
     * Posts the ongoing notification showing sleepTimer minutes, with Cancel and Extend buttons
     * and a tap target that opens MainActivity; posting under 9111 replaces the previous step's
     * notification.
     */
    private void updateNotification(int sleepTimer) {

    	Intent resultIntent = new Intent(this, MainActivity.class);
        
        Intent intent_cancel = new Intent(this, SleepService.class);
        // The action routes this intent to the cancel branch of onStartCommand and keeps it from
        // matching the alarm's PendingIntent.
        intent_cancel.setAction("cancel");
    	// FLAG_CANCEL_CURRENT invalidates the button PendingIntent from the previous notification
    	// and makes a fresh one.
    	PendingIntent pIntent_Cancel = PendingIntent.getService(this.getBaseContext(), 0,
            intent_cancel, PendingIntent.FLAG_CANCEL_CURRENT);
        
        Intent intent_extend = new Intent(this, SleepService.class);
        intent_extend.setAction("extend");
    	PendingIntent pIntent_Extend = PendingIntent.getService(this.getBaseContext(), 0,
            intent_extend, PendingIntent.FLAG_CANCEL_CURRENT);
    	
        NotificationManager mNotifyMgr =  (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(false);
        // Ongoing and not auto-cancelled, so the notification stays until CancelNotification
        // removes it.
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.note_icon_small);
        
		Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
		
		mBuilder.setLargeIcon(b);
        mBuilder.setTicker(getString(R.string.app_name)+" "+getString(R.string.timer_started));
        
        // Text is timer_end, the minutes and minutes_short, joined with spaces.
        mBuilder.setContentText(getString(R.string.timer_end)+" "+String.valueOf(sleepTimer)+" "+getString(R.string.minutes_short));
        mBuilder.setWhen(0);
        
        mBuilder.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.cancel), pIntent_Cancel);
        mBuilder.addAction(R.drawable.ic_action_alerts_and_states_add_alarm, getString(R.string.extend), pIntent_Extend);
        
    	PendingIntent pIntent = PendingIntent.getActivity(this.getBaseContext(), 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
        mBuilder.setContentIntent(pIntent);
        mNotifyMgr.notify(9111, mBuilder.build());

    }
    
	/**
	 * Static so callers outside the service can remove a notification by id with any Context.
	 */
	public static void CancelNotification(Context ctx, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
		nMgr.cancel(notifyId);
	}

    /**
     * Turn off alarm and lock screen
     */
    private void shutDown() {
        // remove notification area message
    	Log.d("SleepService", "Clear notification ...");
    	// Runs on the thread started in onStartCommand, in this order: notification, audio, then
    	// Wi-Fi, Bluetooth and screen lock as set, and last the service stop.
    	CancelNotification(this, 9111);

        // offAudio reads its switches from this field.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
        // Audio blocks for the whole volume fade, so the later steps wait for it.
        offAudio();

    	Boolean bTurnOffWifi = prefs.getBoolean("turnOffWifi", false);
    	if (bTurnOffWifi) 
    	{
    		Log.d("SleepService", "Turning off WiFi ...");
    		offWiFi();
    	}  		

    	Boolean bTurnOffBluetooth = prefs.getBoolean("turnOffBluetooth", false);
    	if (bTurnOffBluetooth) 
    	{
    		Log.d("SleepService", "Turning off Bluetouth ...");
    		offBluetouth();
    	}  		

    	Boolean bScreenLock = prefs.getBoolean("screenLock", false);
        if (bScreenLock)
        {
            Log.d("SleepService", "Lock screen ...");
    	    // lockNow requires this app to be an active device admin through LocalDeviceAdminReceiver.
    	    // Without that, the lock is skipped.
    	    if (mDevicePolicyManager != null && mDevicePolicyManager.isAdminActive(mComponentName)) 
    	    {
    	        mDevicePolicyManager.lockNow();
    	    } 
        }
        // stop service
        Log.d("SleepService", "Stop service ...SLEEP");
    	// Stopping the service's own class triggers onDestroy, which clears any remaining alarm
    	// and the notification.
    	stopService(new Intent(this, SleepService.class));
    }

    private void offWiFi() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// setWifiEnabled is only called while Wi-Fi is on.
		boolean on = wifi.isWifiEnabled();
		if (on) wifi.setWifiEnabled(false);
    }    
    
    private void offBluetouth() {
    	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // disable is only called while the adapter is enabled.
        if (mBluetoothAdapter.isEnabled()) mBluetoothAdapter.disable();
    }    

	private void offAudio() {

    	// The audio steps each have their own switch, muteMusic, pauseBroadcast and stopBroadcast,
    	// and run in that order.
    	Boolean bMuteMusic = prefs.getBoolean("muteMusic", false);
    	if (bMuteMusic) 
    	{
    		Log.d("SleepService", "Change music volume ...");

		
			mAudio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		
	        mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
	        int currentVolume;
	        // lower the music volume one step per second until it is muted
	        do
	        {
	        	// Each pass reads the volume, lowers it by one and sleeps a second, until it reads
	        	// 0. Volume 10 therefore takes about 11 seconds on the shutdown thread. An interrupt
	        	// only shortens one wait.
	        	currentVolume = mAudio.getStreamVolume(AudioManager.STREAM_MUSIC);
                int newVolume = currentVolume - 1;
                if (newVolume < 0) newVolume = 0;
	            // Flags 0 change the volume without showing the volume UI.
	            mAudio.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
	            Log.d("SleepService", "currentVolume: "+currentVolume);		        
	            try {
		            Thread.sleep(1000);
	            } catch (InterruptedException e) {
	            }
	        } while (currentVolume != 0);
	        
    	}    	

    	Boolean bPauseBroadcast = prefs.getBoolean("pauseBroadcast", false);
    	// Pause is sent after muting, so playback is already silent when it pauses.
    	if (bPauseBroadcast) 
    	{
    		Log.d("SleepService", "Trying PAUSE media ...");
    		pauseMedia();
    	}  		

        try {
            // A 100 ms gap separates the pause and stop key events.
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

    	Boolean bStopBroadcast = prefs.getBoolean("stopBroadcast", false);
    	if (bStopBroadcast) 
    	{
    		Log.d("SleepService", "Trying STOP media ...");
    		stopMedia();
    	}  		

    }

	/**
	 * Simulates a press of the play/pause media key: a down event, 100 ms, then an up event, each
	 * as an ordered MEDIA_BUTTON broadcast with no receiver permission.
	 */
	private void pauseMedia() {
  	    Intent pauseIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
  	    // Down time and event time both come from uptimeMillis, the clock KeyEvent uses.
  	    KeyEvent pauseKeyDown = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
            KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
  	    pauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, pauseKeyDown);
  	    sendOrderedBroadcast(pauseIntent, null);

  	    try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

  	    Intent pauseIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
  	    KeyEvent pauseKeyUp = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
	                  KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0);
  	    pauseIntent2.putExtra(Intent.EXTRA_KEY_EVENT, pauseKeyUp);
  	    sendOrderedBroadcast(pauseIntent2, null);    
    }

	/**
	 * Waits 100 ms, then sends the same down and up pair as pauseMedia with the stop key code.
	 */
	private void stopMedia() {
       try {
             Thread.sleep(100);
        } catch (InterruptedException e) {
        }

  	    Intent pauseIntent = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
  	    KeyEvent pauseKeyDown = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
              KeyEvent.ACTION_DOWN,
            KeyEvent.KEYCODE_MEDIA_STOP, 0);
  	    pauseIntent.putExtra(Intent.EXTRA_KEY_EVENT, pauseKeyDown);
  	    sendOrderedBroadcast(pauseIntent, null);

  	    try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

  	    Intent pauseIntent2 = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
  	    KeyEvent pauseKeyUp = new KeyEvent(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_STOP, 0);
  	    pauseIntent2.putExtra(Intent.EXTRA_KEY_EVENT, pauseKeyUp);
  	    sendOrderedBroadcast(pauseIntent2, null);    
    }
	
}
