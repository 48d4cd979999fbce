package com.b2b.tmobiling.OfflineMode;

import android.Manifest;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.b2b.tmobiling.R;

import app.offline.OfflineTabsFragment;

/**
 * Offline mode screen: hosts OfflineTabsFragment (SMS recharge and SMS services) under a toolbar.
 * It needs neither sign-in nor network, so it has its own launcher entry in the manifest.
 */
public class OfflineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        // Both tabs send their commands through SmsManager, which needs SEND_SMS granted.
        ActivityCompat.requestPermissions(this, new
                String[]{Manifest.permission.SEND_SMS}, 1);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, new OfflineTabsFragment()).commit();
    }
}
