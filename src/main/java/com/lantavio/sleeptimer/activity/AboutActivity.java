package com.lantavio.sleeptimer.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.Toolbar;

import com.lantavio.sleeptimer.R;

import listeners.ButtonClickListener;

import ui.AboutBackCallback;

import java.util.Objects;

/**
 * The Activity for reaching application details.
 */
public class AboutActivity extends BaseActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
        OnBackPressedCallback callback;
        callback = new AboutBackCallback(this);
        // Passing this activity as lifecycle owner removes the callback automatically when the
        // activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, callback);

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);

            // requireNonNull throws if setSupportActionBar left no action bar; the next line
            // relies on that same check.
            Objects.requireNonNull(getSupportActionBar()).setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }


        String appName = getString(R.string.app_name);
        String versionNumber = getString(R.string.app_version_number);
        String copyrightText = getString(R.string.copyright_text);
        TextView about_text_view = findViewById(R.id.about_text);
        about_text_view.setText(appName + " " + versionNumber + copyrightText);

        Button closeButton = findViewById(R.id.about_close_button);
        closeButton.setOnClickListener(new ButtonClickListener(this, 11));
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            // Called after finish so the fade replaces the default exit animation.
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }

        return super.onOptionsItemSelected(item);
    }
}
