/*
 * Shows the app's preference screen, backed by the default shared preferences. onCreate uses
 * reflection to look for getFragmentManager: if found, it shows the PF fragment and turns on the
 * action bar up button; otherwise it adds the preferences to the activity itself. PF fills the
 * minute summaries of maxTime and extensionLength, enables the Wi-Fi and Bluetooth switches when
 * fullProduct is set, and refreshes the summaries whenever a preference changes while it listens.
 * The listener is registered in onCreate and onResume and removed in onPause.
 */
package com.lantavio.sleeptimer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import com.lantavio.sleeptimer.activity.MainActivity;

/**
 * Displays the setting screen and save all preferences in Shared Preference
 */
public class SleepSettings extends PreferenceActivity
{
    /**
     * Static so that PF, a static nested fragment, can read it. It is set in the activity's
     * onCreate before super.onCreate, which already creates a fragment restored from saved state.
     */
    private static SharedPreferences sharedPrefs;

    /**
     * Static like sharedPrefs, so PF and the older path both inflate this one XML.
     */
    private static int preferencesXml = R.xml.prefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        super.onCreate(savedInstanceState);
        
        try
        {
            // getMethod finds only public methods; getFragmentManager exists from API 11, so its
            // absence marks an older platform.
            getClass().getMethod("getFragmentManager");
            AddResourceApi11AndGreater();
            addActionBack();
        }
        catch (NoSuchMethodException e) //Api < 11
        { 
            AddResourceApiLessThan11();
        }
    }
        
    @TargetApi(11)
    public void addActionBack() {
        getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        
        // Every menu item, including the action bar up button, opens MainActivity and is reported as
        // handled.
        Intent mainIntnt = new Intent(getApplicationContext(), MainActivity.class);
        mainIntnt.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(mainIntnt, 0);
        
        return true;
    }
    
    protected void AddResourceApiLessThan11()
    {
        addPreferencesFromResource(preferencesXml);
    }

    @TargetApi(11)
    protected void AddResourceApi11AndGreater()

    {
        // Replacing android.R.id.content puts PF in place of the activity's own content as the
        // whole screen.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new PF()).commit();
    }

    @TargetApi(11)
    public static class PF extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onCreate(final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(preferencesXml);

            // Both are stored as strings, with 100 and 5 shown when nothing is saved; a stored
            // "10" shows 10 followed by minutes_short.
            String sMaxTime = sharedPrefs.getString("maxTime", "100");
            getPreferenceScreen().findPreference("maxTime").setSummary(sMaxTime+" "+getString(R.string.minutes_short));

            String sExtensionLength = sharedPrefs.getString("extensionLength", "5");
            getPreferenceScreen().findPreference("extensionLength").setSummary(sExtensionLength+" "+getString(R.string.minutes_short));
            
            // When fullProduct is false, these two preferences keep the enabled state and summary
            // from the XML.
            Boolean bProduct = sharedPrefs.getBoolean("fullProduct", false);

            if (bProduct)
            {
                getPreferenceScreen().findPreference("turnOffWifi").setEnabled(true);
                // An empty summary clears the XML's summary text.
                getPreferenceScreen().findPreference("turnOffWifi").setSummary("");
            
                getPreferenceScreen().findPreference("turnOffBluetooth").setEnabled(true);
                getPreferenceScreen().findPreference("turnOffBluetooth").setSummary("");
            }
            
            
            getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);

        }

        /**
         * Ignores key and refreshes both summaries on any change, reading the static sharedPrefs
         * rather than the parameter.
         */
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {

            String sMaxTime = sharedPrefs.getString("maxTime", "100");
            getPreferenceScreen().findPreference("maxTime").setSummary(sMaxTime+" "+getString(R.string.minutes_short));

            String sExtensionLength = sharedPrefs.getString("extensionLength", "5");
            getPreferenceScreen().findPreference("extensionLength").setSummary(sExtensionLength+" "+getString(R.string.minutes_short));
            
        }

        @Override
        public void onResume()
        {
            super.onResume();
            getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause()
        {
            // Unregistering while paused stops summary updates for a fragment that is not on
            // screen.
            getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

    }
    
}
