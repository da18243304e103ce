/*
 * Runs once on its own thread and needs service, prefs and audioManager assigned before start.
 * Each stage reads its switch from the shared preferences: playback stop defaults to on and the
 * others to off. The fade ends by putting the starting volume back, so the user's level is kept
 * for the next playback. A stop request seen after the fade returns before any radio, lock or
 * stopSelf step runs.
 */
package timer;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;

import com.lantavio.sleeptimer.PreferenceStore;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.receiver.LocalDeviceAdminReceiver;
import com.lantavio.sleeptimer.service.SleepTimerService;

/**
 * What happens when the timer reaches 0, each step by its own setting: the music fades out and
 * playback stops, Bluetooth and Wi-Fi go off where the system allows it, the screen locks through
 * the device admin, then the service stops. stopRequested ends it early, volume put back.
 */
public class CountdownThread extends Thread {
    /**
     * Volatile, so a value set from another thread is seen by this thread without locking. It is
     * only read between fade steps, so a stop can take up to one step to take effect.
     */
    public volatile boolean stopRequested;
    public SleepTimerService service;
    public PreferenceStore prefs;
    public AudioManager audioManager;

    @Override
    public void run() {
        SharedPreferences preferences = prefs.sharedPreferences;
        Context context = prefs.context;
        if (preferences.getBoolean(context.getString(R.string.attr_playback_stop), true)) {
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Spreads the fade duration over the volume steps. For example, 20 s at volume 10
            // gives 20 * 1000 / 10 = 2000 ms per step. Math.max keeps a volume of 0 from dividing
            // by zero, and the 1000L makes the product a long.
            long stepMillis = preferences.getInt(context.getString(R.string.attr_playback_fade_out_duration), 20)
                    * 1000L / Math.max(volume, 1);
            // Starts one below the current level and ends at 0, sleeping before each change.
            // Volume 3 sleeps, then sets 2, 1 and 0, so the whole fade takes volume times
            // stepMillis. At volume 0 the loop never runs.
            for (int level = volume - 1; level >= 0 && !stopRequested; level--) {
                SystemClock.sleep(stepMillis);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
            }
            // Focus is taken only when the fade finished. A stop request during the fade leaves
            // the other app playing.
            if (!stopRequested) {
                // Taking the audio focus makes the playing app stop.
                audioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // Runs even after a stop request, putting the stream back to the level read before the
            // fade.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        }
        // In this case the thread returns without calling stopSelf, so the service is not ended
        // from here.
        if (stopRequested) {
            return;
        }
        // Bluetooth is switched off only below API 33. From API 31 the BLUETOOTH_CONNECT runtime
        // permission must also be granted; below 31 no permission check is made.
        if (preferences.getBoolean(context.getString(R.string.attr_bluetooth_off), false) && Build.VERSION.SDK_INT < 33
                && (Build.VERSION.SDK_INT < 31 || ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED)) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // getDefaultAdapter returns null on a device without Bluetooth.
            if (adapter != null) {
                adapter.disable();
            }
        }
        if (preferences.getBoolean(context.getString(R.string.attr_wifi_off), false) && Build.VERSION.SDK_INT < 29) {
            ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        }
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // lockNow throws a SecurityException when the app is not an active device admin, so admin
        // status is checked together with the setting.
        if (preferences.getBoolean(context.getString(R.string.attr_screen_off), false)
                && devicePolicyManager.isAdminActive(new ComponentName(context, LocalDeviceAdminReceiver.class))) {
            devicePolicyManager.lockNow();
        }
        // Reached only when no stop was requested, after every enabled step has run.
        service.stopSelf();
    }
}
