/*
 * Shows the settings screen: a toolbar with an Up arrow, and the SettingsFragment in its
 * container.
 */
package com.lantavio.sleeptimer.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import com.lantavio.sleeptimer.R;

/**
 * The Activity hosting the settings screen.
 */
public class SettingsActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar exists here because the toolbar was installed just above; calling this
        // before setSupportActionBar would return null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only on first creation: after a recreation the fragment manager restores the fragment,
        // and replacing it again would drop its restored state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment()).commit();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Up simply finishes, returning to whatever activity is below instead of building a parent
        // stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
