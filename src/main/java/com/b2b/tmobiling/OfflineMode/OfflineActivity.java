package com.b2b.tmobiling.OfflineMode;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.b2b.tmobiling.R;

import app.offline.OfflineTabsFragment;

/**
 * Offline mode screen: hosts OfflineTabsFragment (SMS recharge and SMS services) under a toolbar.
 */
public class OfflineActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.containerView, new OfflineTabsFragment()).commit();
    }
}
