/*
 * Robolectric tests of the main screen's flows, from the first-run intro through the dial, the
 * timer's start and stop, the event bus and the menu items. Most tests begin from startMain, so
 * the terms are accepted; the intro tests build activities directly to see the first run.
 * Activities the code starts are read from the shadows and built by hand, and service starts are
 * run with runStartedService. The dial is driven by synthetic move events, with the main looper
 * idled for set times to reach the debounced save.
 */
package com.lantavio.sleeptimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.lantavio.sleeptimer.activity.AboutActivity;
import com.lantavio.sleeptimer.activity.IntroPolicyActivity;
import com.lantavio.sleeptimer.activity.MainActivity;
import com.lantavio.sleeptimer.service.SleepTimerService;
import com.lantavio.sleeptimer.view.TimeSetterView;

import eventbus.HandlerFinder;
import events.SleepTimerStateEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVibrator;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.CopyOnWriteArraySet;

public class MainScreenTest extends AppTest {

    @Test
    public void firstRunShowsIntroUntilAcceptedThenLaterStartsSkipIt() {
        // Built without accepted terms, so setup starts the intro for a result and leaves
        // timeSetter unbuilt.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent introIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        assertEquals(IntroPolicyActivity.class.getName(), introIntent.getComponent().getClassName());
        assertNull(main.get().timeSetter);

        IntroPolicyActivity intro = Robolectric.buildActivity(IntroPolicyActivity.class, introIntent).setup().get();
        TextView text = intro.findViewById(R.id.privacy_policy_textview);
        // Exactly two clickable spans; the first one opens the privacy policy URL.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(text);
        assertEquals(Uri.parse(string(R.string.privacy_policy_url)), shadowOf(intro).getNextStartedActivity().getData());

        // Back is swallowed on the intro, so it stays open.
        intro.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(intro.isFinishing());

        // Accepting finishes the intro and stores the terms flag. Delivering the result then lets
        // the main activity build its screen, shown by fab being set.
        intro.findViewById(R.id.accept_button).performClick();
        assertTrue(intro.isFinishing());
        assertTrue(prefs.getBoolean(string(R.string.attr_tos), false));
        shadowOf(main.get()).receiveResult(introIntent, shadowOf(intro).getResultCode(), null);
        assertNotNull(main.get().fab);

        // Clearing the recorded starts means the null check below sees only what the later
        // activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(later).getNextStartedActivityForResult());
        assertNotNull(later.timeSetter);
    }

    /** An intro text whose translation lacks the link titles. */
    public static class UntitledIntro extends IntroPolicyActivity {
        /**
         * Built once on first use and then reused, so every lookup goes through the same override.
         */
        private Resources resources;

        @Override
        public Resources getResources() {
            if (resources == null) {
                Resources base = super.getResources();
                resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public CharSequence getText(int id) {
                        // Only intro_policy_title is replaced; every other id passes through to
                        // the real resources.
                        return id == R.string.intro_policy_title ? "Please accept." : super.getText(id);
                    }
                };
            }
            return resources;
        }
    }

    @Test
    public void introFallsBackToEnglishWhenATitleIsMissing() {
        UntitledIntro intro = Robolectric.buildActivity(UntitledIntro.class).setup().get();
        TextView text = intro.findViewById(R.id.privacy_policy_textview);
        // spanFailed records the failure. The text then comes from the English fallback, still
        // with two links, and the button label is English too.
        assertTrue(intro.spanFailed);
        assertTrue(text.getText().toString().startsWith("Please read our Privacy Policy."));
        assertEquals(2, ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class).length);
        assertEquals("Agree and continue", ((TextView) intro.findViewById(R.id.accept_button)).getText().toString());
    }

    /**
     * Sends only move events, no down or up. Each angle is measured clockwise from the top on a
     * circle of a quarter of the view's width around its center, so 0 is straight up and 90 is to
     * the right.
     */
    private static void drag(TimeSetterView dial, double... degrees) {
        float center = dial.getWidth() / 2f;
        float radius = center / 2;
        for (double degree : degrees) {
            double radian = Math.toRadians(degree);
            MotionEvent move = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    (float) (center + radius * Math.sin(radian)), (float) (center - radius * Math.cos(radian)), 0);
            dial.dispatchTouchEvent(move);
        }
    }

    @Test
    public void dialSetsDebouncedMinutesThatTheNextStartRestores() {
        MainActivity main = startMain().get();
        TimeSetterView dial = main.timeSetter;
        assertEquals("45 min", dial.minutesLabel.getText().toString());

        ShadowVibrator vibrator = shadowOf(dial.vibrator);
        // The first move alone does not vibrate. After 180 and then 90 the label reads 15 min, so
        // a quarter turn is 15 minutes, or 6 degrees a minute.
        drag(dial, 260);
        assertFalse(vibrator.isVibrating());
        drag(dial, 180, 90);
        assertEquals("15 min", dial.minutesLabel.getText().toString());
        assertTrue(vibrator.isVibrating());
        // Going from 340 to 20 crosses the top clockwise and adds an hour: 20 degrees is 3 whole
        // minutes, giving 63.
        drag(dial, 180, 270, 340, 20);
        assertEquals(63, dial.getMinutes());
        // After 100 ms the activity still holds 45, so 63 is not applied yet. The move to 30 (65)
        // posts a newer task that applies and saves within 200 ms, while the task for 63 runs with
        // the dial at 65 and is dropped. So the delay is over 100 ms and at most 200 ms.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(45, main.minutes);
        drag(dial, 30);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(65, main.minutes);
        assertEquals(65, prefs.getInt(string(R.string.attr_minutes), 0));

        // Back across the top loses the hour again; a step left of the top at 0 stays at 0.
        drag(dial, 350, 270, 180, 90, 10, 340);
        // Trace: 350 degrees gives 58, then 45, 30, 15, and 1 at 10 degrees; at 340 the value
        // would go below zero, so it is held at 0.
        assertEquals(0, dial.getMinutes());

        // A state saved at 75 and sent through a parcel restores 75 over a later 5, so the dial's
        // minutes survive recreation.
        Parcel parcel = Parcel.obtain();
        dial.setMinutes(75);
        dial.onSaveInstanceState().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        dial.setMinutes(5);
        dial.onRestoreInstanceState(TimeSetterView.SavedState.CREATOR.createFromParcel(parcel));
        assertEquals(75, dial.getMinutes());

        // setMinutes did not save, so a new activity still restores the last applied 65.
        assertEquals(65, Robolectric.buildActivity(MainActivity.class).setup().get().minutes);

        // A quick wiggle back to the applied value leaves that value applied, saved and started.
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        // 96 and 102 degrees are 76 and 77 in the second hour, and 90 is 75 again. When the
        // earlier tasks run, the dial shows 75, so they are dropped and only 75 is applied and
        // saved.
        drag(dial, 96, 102, 90);
        shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("75 min", dial.minutesLabel.getText().toString());
        assertEquals(75, main.minutes);
        assertEquals(75, prefs.getInt(string(R.string.attr_minutes), 0));
        main.startTimer();
        // startTimer takes the applied 75 as the remaining minutes.
        assertEquals(75, prefs.getInt(string(R.string.attr_remaining_minutes), -1));
    }

    @Test
    public void dialVibratesOnlyWithTheHapticSetting() {
        prefs.edit().putBoolean(string(R.string.attr_timesetter_vibration), false).apply();
        MainActivity main = startMain().get();
        TimeSetterView dial = main.timeSetter;
        drag(dial, 260, 180);
        // With the setting off, the same kind of drag that vibrated before leaves the system
        // vibrator idle.
        assertFalse(shadowOf(main.getSystemService(Vibrator.class)).isVibrating());
        prefs.edit().putBoolean(string(R.string.attr_timesetter_vibration), true).apply();
        assertTrue(dial.hasVibrator);
    }

    @Test
    public void startAsksForNotificationsThenRunsAndStopReturnsToPlay() {
        MainActivity main = startMain().get();
        main.findViewById(R.id.fab).performClick();
        // Without the notification permission the fab first requests it with code 123. A denied
        // answer still lets the timer start.
        assertEquals(123, shadowOf(main).getLastRequestedPermission().requestCode);
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(45, prefs.getInt(string(R.string.attr_remaining_minutes), -1));
        long endTime = prefs.getLong(string(R.string.attr_end_time), 0);
        // The end time is now plus 45 minutes (2,700,000 ms), allowed to differ by one second.
        assertEquals(System.currentTimeMillis() + 45 * 60000L, endTime, 1000);
        // The service start was only recorded, so the service is run here from that intent.
        ServiceController<SleepTimerService> service = runStartedService(null);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Sleep in 45 min", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(main.timeSetter.disabled);
        assertEquals(R.drawable.fab_stop, shadowOf(main.fab.getDrawable()).getCreatedFromResId());

        // A fab click while the timer runs sends ACTION_STOP. Running it makes the service stop
        // itself, and after destroy the remaining minutes read -1, the dial is enabled, the fab
        // shows play and the label is back to 45 min.
        main.findViewById(R.id.fab).performClick();
        assertEquals("com.lantavio.sleeptimer.service.ACTION_STOP",
                shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService().getAction());
        runStartedService(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertEquals(-1, prefs.getInt(string(R.string.attr_remaining_minutes), 0));
        assertFalse(main.timeSetter.disabled);
        assertEquals(R.drawable.fab_play, shadowOf(main.fab.getDrawable()).getCreatedFromResId());
        assertEquals("45 min", main.timeSetter.minutesLabel.getText().toString());
    }

    @Test
    public void busRefusesAnObjectRegisteredTwice() {
        // The terms flag is set by hand because the activity is only built here, not yet created.
        prefs.edit().putBoolean(string(R.string.attr_tos), true).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        // The activity's SleepTimerStateEvent handlers are put on the bus beforehand, so create
        // registers the same object a second time and the bus throws. The raw Set cast only
        // bridges the generic types.
        SleepTimerApplication.getInstance().handlersByType.put(SleepTimerStateEvent.class, new CopyOnWriteArraySet<>(
                (java.util.Set) new HandlerFinder().findHandlers(main.get()).get(SleepTimerStateEvent.class)));
        assertThrows(IllegalArgumentException.class, main::create);
    }

    @Test
    public void supportDialogVisitsTheWebsiteOrCancels() {
        MainActivity main = startMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button closes the dialog without starting anything; the positive button
        // opens the support URL.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_support));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse(string(R.string.support_url)), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void shareOffersTheStoreLinkWithTheIconThumbnail() {
        MainActivity main = startMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent. Its text is the store URL, and its clip data points
        // through the file provider at the icon written to the cache directory first.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(string(R.string.google_play_url), share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());
        assertEquals(Uri.parse("content://com.lantavio.sleeptimer.fileprovider/images/share_icon.png"),
                share.getClipData().getItemAt(0).getUri());
        assertTrue(new File(main.getCacheDir(), "images/share_icon.png").length() > 0);
    }

    @Test
    public void aboutShowsDetailsAndEachWayOutFades() {
        MainActivity main = startMain().get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_about));
        Intent about = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

        // Three runs, one for each way out: the close button, the home up item, and back. Each
        // must finish the activity with fade_out as the exit animation.
        for (int exit = 0; exit < 3; exit++) {
            AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
            assertEquals(string(R.string.app_name) + " " + string(R.string.app_version_number) + string(R.string.copyright_text),
                    ((TextView) activity.findViewById(R.id.about_text)).getText().toString());
            if (exit == 0) {
                activity.findViewById(R.id.about_close_button).performClick();
            } else if (exit == 1) {
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            } else {
                activity.getOnBackPressedDispatcher().onBackPressed();
            }
            assertTrue(activity.isFinishing());
            assertEquals(R.anim.fade_out, shadowOf(activity).getPendingTransitionExitAnimationResourceId());
        }
    }
}
