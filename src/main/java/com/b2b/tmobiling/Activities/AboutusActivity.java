/*
 * A single-screen activity that fills two text views from the app name resource and the installed
 * package's version name, with a toolbar whose up arrow closes it.
 */
package com.b2b.tmobiling.Activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.b2b.tmobiling.R;

/**
 * The "About us" screen opened from the drawers of HomeActivity, SuHomeActivity, EBActivity and
 * SuMoneyActivity: shows the app name and its version. Back or up closes it and returns to the
 * drawer screen.
 */
public class AboutusActivity extends AppCompatActivity {

    private Toolbar toolbar;
    TextView appNameText, versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar comes from the toolbar set just above; the check only guards the up-arrow
        // setup.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        appNameText = findViewById(R.id.appNameText);
        versionText = findViewById(R.id.versionText);

        appNameText.setText(getString(R.string.app_name));
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // The version name is shown as the package reports it, after the word "Version".
            versionText.setText("Version " + info.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            // On NameNotFoundException the stack trace is printed and the version view keeps
            // whatever the layout gives it.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up press as handled once the activity is finishing.
        finish();
        return true;
    }
}
