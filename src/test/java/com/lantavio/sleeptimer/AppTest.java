/*
 * Gives subclasses a per-test reset of static flags and fakes, the default shared preferences, and
 * helpers that build activities and services as Robolectric controllers. Robolectric only records
 * service starts, so tests take the last started intent and drive the service through command.
 * Reusing one controller makes later commands reach the same service instance.
 */
package com.lantavio.sleeptimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.appodeal.ads.Appodeal;
import com.appodeal.consent.ConsentManager;
import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.service.SleepTimerService;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Shared start of the app's tests: the static state the app keeps is reset before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    public SharedPreferences prefs;

    @Before
    public void resetStatics() {
        // Static fields outlive a single test, so each is put back to its starting value here.
        // Clearing shown empties the list the ad tests compare against.
        SleepTimerApplication.instance = null;
        MainActivity.adsRemoved = false;
        SleepTimerService.running = false;
        Appodeal.loadedAdTypes = 0;
        Appodeal.shown.clear();
        ConsentManager.consentRequired = false;
        // The default preferences file that the app's keys, read through string resources, refer
        // to in the tests.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A later start: the terms are already accepted. */
    public ActivityController<MainActivity> startMain() {
        // Marks the terms accepted before setup, so MainActivity skips the intro and builds its
        // screen.
        prefs.edit().putBoolean(string(R.string.attr_tos), true).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Idles after setup so that tasks posted during creation have run before the test inspects
        // anything.
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intent to the service, creating it first if it is not running, as the system would. */
    public static <T extends Service> ServiceController<T> command(Class<T> type, ServiceController<T> running, Intent intent) {
        // The first command creates the service with the intent. Later ones set the new intent on
        // the same controller, so state stays in one instance.
        if (running == null) {
            running = Robolectric.buildService(type, intent).create();
        } else {
            running.withIntent(intent);
        }
        // Always flags 0 and startId 1, whatever the call.
        running.startCommand(0, 1);
        return running;
    }

    /** Runs the service with the intent the app last started it with. */
    public static ServiceController<SleepTimerService> runStartedService(ServiceController<SleepTimerService> running) {
        // getNextStartedService consumes the recorded start, so successive calls take the app's
        // starts in order.
        return command(SleepTimerService.class, running, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
