/*
 * Main screen of the sleep timer: a dial picks a number of minutes and a floating button starts
 * the timer through the timer service. Timer state lives in shared preferences reached through
 * PreferenceStore, where a stored remaining-minutes value of -1 means no timer is set. onCreate
 * creates the preference store first, then either launches the intro screen or calls setUp, which
 * wires the views and billing. startTimer saves the end time and remaining minutes, sends the
 * start action, may show an ad or a one-time notice, and counts starts to decide when to ask for a
 * review. EventBus state events and the options menu (settings, remove ads, support, share, about)
 * drive the rest.
 */
package com.lantavio.sleeptimer.activity;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import billing.BillingCache;
import billing.PurchaseListener;
import billing.BillingManager;

import callbacks.ReviewCompleteListener;

import com.android.billingclient.api.BillingClient;
import com.appodeal.ads.Appodeal;
import com.lantavio.sleeptimer.R;
import com.lantavio.sleeptimer.PreferenceStore;
import com.lantavio.sleeptimer.service.SleepTimerService;
import com.lantavio.sleeptimer.view.TimeSetterView;
import com.google.android.gms.tasks.Task;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;

import events.SleepTimerStateEvent;

import listeners.ButtonClickListener;
import listeners.FabAnimationListener;
import listeners.NoOpClickListener;
import listeners.TimeChangeListener;
import listeners.DialogClickListener;
import listeners.DismissListener;

import org.greenrobot.eventbus.Subscribe;

import tasks.FabScaleRunnable;
import tasks.MinutesRunnable;

import timer.TimerUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainActivity extends BaseActivity {

    /**
     * Assigned in onCreate before anything else reads it; every key string is resolved through its
     * context.
     */
    public PreferenceStore preferences;
    public TimeSetterView timeSetter;
    /**
     * Loaded in setUp from preferences, defaulting to 45; startTimer turns it into an end time and
     * a remaining-minutes value.
     */
    public int minutes;
    public FloatingActionButton fab;

    /**
     * The dial's latest value and its pending debounced apply (tasks.MinutesRunnable).
     */
    public int selectedMinutes;
    public MinutesRunnable pendingUpdate;

    /**
     * Set by animateFab to -45 or 45, the step the button turns by.
     */
    public int fabRotation = 0;

    /**
     * Built with the looper of the thread that constructs the activity.
     */
    public final Handler handler = new Handler();

    public int lastState = -1;

    /**
     * Read in setUp, then recomputed from preferences and saved on each startTimer call.
     */
    public int startCount = 0;
    public int permissionMsgCount = 0;

    public FirebaseAnalytics analytics = null;

    /**
     * Static, so the value is shared by every instance: when true, startTimer skips all ad logic
     * and the menu hides the remove-ads item.
     */
    public static boolean adsRemoved;

    /**
     * Stays null until setUp runs, which does not happen on a create that launches the intro
     * screen; onDestroy checks for this.
     */
    public BillingManager billingManager = null;


    /**
     * Turns the button by -45 degrees when forward is true and by 45 otherwise, over 100 ms while
     * growing to 1.1 scale; FabScaleRunnable runs when that step ends.
     */
    public final void animateFab(boolean forward){
        fabRotation = forward ? -45 : 45;
        fab.animate()
                .setListener(new FabAnimationListener(this, 5))
                .rotationBy(fabRotation)
                .setDuration(100)
                .scaleX(1.1f)
                .scaleY(1.1f)
                .withEndAction(new FabScaleRunnable(this, 20)).start();
    }


    /**
     * Needs preferences to be set, so it runs only from onCreate once the terms flag is true.
     * Counters are read before the layout is inflated, then the dial, button and billing manager
     * are wired. Unlike the toolbar and dial, the button is used without a null check.
     */
    public final void setUp() {

        String startsKey = preferences.context.getString(R.string.attr_starts);
        startCount = preferences.sharedPreferences.getInt(startsKey, 0);

        String permissionMsgKey = preferences.context.getString(R.string.attr_permission_msg);
        permissionMsgCount = preferences.sharedPreferences.getInt(permissionMsgKey, 0);

        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null){
            setSupportActionBar(toolbar);
        }

        String minutesKey = preferences.context.getString(R.string.attr_minutes);
        // 45 is used when no duration has ever been saved.
        minutes = preferences.sharedPreferences.getInt(minutesKey, 45);

        timeSetter = findViewById(R.id.timer);
        if (timeSetter != null) {
            timeSetter.setMinutes(minutes);
            timeSetter.setOnTimeChangedListener(new TimeChangeListener(this));
        }

        fab = findViewById(R.id.fab);
        fab.setOnClickListener(new ButtonClickListener(this, 13));

        // The timer counts as running only when the service's static flag is set and a
        // remaining-minutes value other than -1 is stored.
        boolean running = false;
        if (SleepTimerService.running) {
            PreferenceStore store = TimerUtils.getPreferenceStore(this);
            String remainingKey = store.context.getString(R.string.attr_remaining_minutes);
            running = store.sharedPreferences.getInt(remainingKey, -1) != -1;
        }
        updateFabState(running);


        analytics = FirebaseAnalytics.getInstance(this);

        Context applicationContext = getApplicationContext();
        // Fields are assigned before connect so that the connection already has its handler,
        // callback, caches and client.
        BillingManager manager = new BillingManager(applicationContext);
        manager.retryDelayMillis = 1000L;
        manager.initialized = false;
        manager.handler = new Handler(Looper.getMainLooper());
        manager.licenseKey = "YOUR_LICENSE_KEY";
        manager.callback = this;
        manager.productsCache = new BillingCache(applicationContext, ".products.cache.v2_6");
        manager.subscriptionsCache = new BillingCache(applicationContext, ".subscriptions.cache.v2_6");
        manager.merchantId = "YOUR_MERCHANT_ID";
        // Purchase updates from the billing client go through this listener, which holds the
        // manager.
        PurchaseListener purchaseListener = new PurchaseListener(manager);
        manager.billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(purchaseListener)
                .build();
        manager.connect();
        billingManager = manager;
        manager.connect();
    }

    /**
     * Starts a countdown of minutes from now. For 45 minutes, the end time is now plus 45 × 60000
     * = 2,700,000 ms. The remaining minutes are stored before the start action is sent, and the
     * on-screen remaining time is then updated.
     */
    public final void startTimer(){

        // A zero duration starts the timer without the button animation.
        if (minutes > 0){
            animateFab(false);
        }

        long startTime = System.currentTimeMillis();
        long endTime = (startTime + (minutes * 60000L));
        preferences.setEndTime(endTime);

        int minutesNow = minutes;
        PreferenceStore store = TimerUtils.getPreferenceStore(this);
        store.sharedPreferences.edit()
                .putInt(store.context.getString(R.string.attr_remaining_minutes), minutesNow).apply();

        TimerUtils.sendServiceAction(MainActivity.this, "com.lantavio.sleeptimer.service.ACTION_START");
        TimerUtils.updateRemainingTime(MainActivity.this, minutesNow);

        // Cleared whenever an ad path is taken, so a review request never follows an ad on the
        // same start.
        boolean shouldCheckRating = true;

        if (!adsRemoved) {
            boolean adsLoaded = Appodeal.isLoaded(3);
            boolean canShow = adsLoaded && Appodeal.canShow(3, "sleeptimer_start");
            if (adsLoaded && canShow) {
                String adsMsgKey = preferences.context.getString(R.string.attr_ads_msg);
                int adsMsgCount = preferences.sharedPreferences.getInt(adsMsgKey, 0);
                // On the first start where an ad could show, the flag is written as 1 before the
                // notice dialog opens, so the notice appears at most once; later starts show the
                // ad directly.
                if (adsMsgCount == 0) {

                    preferences.sharedPreferences.edit()
                            .putInt(preferences.context.getString(R.string.attr_ads_msg), 1)
                            .apply();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.ads_title));
                    builder.setMessage(getString(R.string.ads_text));
                    builder.setPositiveButton(
                            getString(R.string.ads_continue),
                            new DialogClickListener(this, 2));
                    builder.setNegativeButton(
                            getString(R.string.ads_remove),
                            new DialogClickListener(this, 3));

                    AlertDialog dialog = builder.create();
                    dialog.setOnCancelListener(new DismissListener(this, 1));
                    dialog.show();
                    // Looked up after show(), once the dialog's content exists, to recolor the
                    // message text.
                    TextView message = dialog.findViewById(android.R.id.message);
                    if (message != null) {
                        message.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
                    }
                } else {
                    Appodeal.show(this, 3, "sleeptimer_start");
                }
                shouldCheckRating = false;
            }
        }

        // Re-read from preferences rather than the field, then increased by one: a stored 19
        // becomes 20.
        startCount = preferences.sharedPreferences.getInt(
                preferences.context.getString(R.string.attr_starts), 0) + 1;
        // Resetting to 10 at the integer limit keeps the next increment from overflowing and keeps
        // the count a multiple of ten.
        if (startCount == Integer.MAX_VALUE){
            startCount = 10;
        }
        preferences.sharedPreferences.edit()
                .putInt(preferences.context.getString(R.string.attr_starts), startCount)
                .apply();

        // Fires on the 10th, 20th, 30th and later multiple-of-ten starts, and only when no ad path
        // was taken on this start.
        if (startCount >= 10 &&
                startCount % 10 == 0 &&
                shouldCheckRating) {

            ReviewManager manager;

            Context context = getApplicationContext();
            // Falls back to the activity itself when no application context is returned.
            if (context == null){
                context = this;
            }
            manager = ReviewManagerFactory.create(context);

            Task<ReviewInfo> request = manager.requestReviewFlow();

            // The review flow continues in ReviewCompleteListener once the request task completes.
            request.addOnCompleteListener(new ReviewCompleteListener(23, this, manager));
        }
    }

    /**
     * Does nothing when the dial is absent. When running, the dial is locked and its label shows
     * the stored remaining minutes, which is -1 if none is stored. Otherwise the label shows the
     * dial's own value. The button shows a stop icon turned 90 degrees, or a play icon at 0.
     */
    public final void updateFabState(boolean running){

        if (timeSetter != null){

            PreferenceStore store = TimerUtils.getPreferenceStore(this);
            String remainingKey = store.context.getString(R.string.attr_remaining_minutes);
            int remainingMinutes = store.sharedPreferences.getInt(remainingKey, -1);

            timeSetter.disabled = running;
            timeSetter.minutesLabel
                    .setMinutes(!running ? timeSetter.getMinutes() : remainingMinutes);
            timeSetter.minutesLabel.setRunning(running);
            // Forces the dial to redraw with the new label and lock state.
            timeSetter.invalidate();

            if (running) {
                fab.setImageResource(R.drawable.fab_stop);
                fab.setRotation(90.0f);
            } else {
                fab.setImageResource(R.drawable.fab_play);
                fab.setRotation(0.0f);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that the views created afterwards use it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        preferences = new PreferenceStore(this);

        // When the service is running and a stored remaining value other than -1 is negative, for
        // example -3, it is reset to 0; a value of exactly -1 is left unchanged.
        if (SleepTimerService.running) {
            PreferenceStore store = TimerUtils.getPreferenceStore(this);
            String remainingKey = store.context.getString(R.string.attr_remaining_minutes);
            if (store.sharedPreferences.getInt(remainingKey, -1) != -1) {
                PreferenceStore currentStore = TimerUtils.getPreferenceStore(this);
                String currentKey = currentStore.context.getString(R.string.attr_remaining_minutes);
                if (currentStore.sharedPreferences.getInt(currentKey, -1) < 0) {
                    TimerUtils.updateRemainingTime(this, 0);
                }
            }
        }

        // The intro screen is shown until the terms have been accepted.
        ActivityResultLauncher<Intent> getResult =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        new TimeChangeListener(this));
        String tosKey = preferences.context.getString(R.string.attr_tos);
        // Defaults to false, so a fresh install sees the intro screen first.
        boolean hasTos = preferences.sharedPreferences.getBoolean(tosKey, false);
        if (!hasTos){
            Intent i = new Intent(this, IntroPolicyActivity.class);
            getResult.launch(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // anim transition
        } else {
            setUp();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // Hide the "remove ads" button if ads are already removed
        if (adsRemoved) {
            // The static flag is read only when the menu is built.
            menu.findItem(R.id.action_removeads).setVisible(false);
        }

        return true;
    }

    @Override
    public final void onDestroy() {

        // The connection is ended only when a manager exists and reports being connected.
        if (billingManager != null && billingManager.isConnected()) {
            billingManager.billingClient.endConnection();
        }

        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == R.id.action_settings_new){
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
            return true;
        } else if (id == R.id.action_removeads) {
            // When billing is not available, a long toast is shown instead of starting a purchase.
            if (BillingManager.isAvailable(this)) {
                billingManager.purchase(this);
            } else {
                Toast.makeText(
                        this,
                        getString(R.string.billing_unavailable),
                        Toast.LENGTH_LONG
                ).show();
            }
            return true;
        } else if (id == R.id.action_support) {
            // Support button.
            String title = getString(R.string.support_title);
            String message = getString(R.string.support_msg);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton(
                    getString(R.string.support_visit_website),
                    new DialogClickListener(this, 1));
            // Cancel closes the dialog with no further action.
            builder.setNegativeButton(
                    getString(R.string.cancel),
                    new NoOpClickListener());
            AlertDialog dialog = builder.create();
            dialog.show();
            TextView messageTV = dialog.findViewById(android.R.id.message);
            if (messageTV != null) {
                messageTV.setTextColor(ContextCompat.getColor(this, R.color.textColorSecondary));
            }
            return true;
        } else if (id == R.id.action_share) {

            // Sharing copies the bundled icon to cache/images/share_icon.png and shares it through
            // the FileProvider authority of the package name plus ".fileprovider". The file is
            // rewritten on every share.
            File imagesDir = new File(getCacheDir(), "images");

            boolean created = imagesDir.mkdirs();

            if (!created) {
                imagesDir.isDirectory();
            }

            File iconFile = new File(imagesDir, "share_icon.png");

            Uri fileUri = null;
            try (InputStream is = getResources().openRawResource(R.raw.sleeptimer_icon_share) ) {
                try (FileOutputStream os = new FileOutputStream(iconFile)) {
                    byte[] buffer = new byte[1024];
                    int read;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((read = is.read(buffer)) > 0) {
                        os.write(buffer, 0, read);
                    }
                    try {
                        if (iconFile.exists()) {
                            String authority = getPackageName() + ".fileprovider";
                            fileUri = FileProvider.getUriForFile(
                                    this, authority, iconFile);

                        }
                    } catch (SecurityException e) {
                        // The share goes ahead as text only when the provider refuses the file.
                        fileUri = null;
                    }
                }
            } catch (IOException | Resources.NotFoundException e) {
                // Share without the icon if it could not be copied.
            }

            Intent i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_TITLE, getString(R.string.app_name_full));
            i.putExtra(Intent.EXTRA_TEXT, getString(R.string.google_play_url));

            // The icon is attached as clip data only on Android 10 (Q) and later; earlier versions
            // share the store link text only.
            if (fileUri != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    i.setClipData(
                            ClipData.newUri(getContentResolver(), "Thumbnail", fileUri)
                    );
                }
            }

            // The read grant lets the receiving app open the attached content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setType("text/plain");

            // The chooser gets a null title, so the system default title is used.
            Intent chooserIntent = Intent.createChooser(i, null);

            if (chooserIntent != null) {
                startActivity(chooserIntent);
            }
            return true;
        } else if (id == R.id.action_about){
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out); // anim transition
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                 int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The timer starts whatever the permission result was.
        if (requestCode == 123){
            startTimer();
        }
    }

    /**
     * Runs when EventBus delivers a timer state change. It applies the same negative-to-zero reset
     * as onCreate, then sets the button state from the event: a remaining value of -1 means
     * stopped.
     */
    @Subscribe
    public void onSleepTimerStateChanged(SleepTimerStateEvent e) {

        if (SleepTimerService.running) {
            PreferenceStore store = TimerUtils.getPreferenceStore(this);
            String remainingKey = store.context.getString(R.string.attr_remaining_minutes);
            if (store.sharedPreferences.getInt(remainingKey, -1) != -1) {
                PreferenceStore currentStore = TimerUtils.getPreferenceStore(this);
                String currentKey = currentStore.context.getString(R.string.attr_remaining_minutes);
                if (currentStore.sharedPreferences.getInt(currentKey, -1) < 0) {
                    TimerUtils.updateRemainingTime(this, 0);
                }
            }
        }

        if (timeSetter != null){
            updateFabState(e.remaining != -1);
        }
    }
}
