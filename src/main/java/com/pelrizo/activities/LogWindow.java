/*
 * Shows the log in a LogFragment2 placed into R.id.log_container, with the action bar's up arrow
 * enabled.
 */
package com.pelrizo.activities;

import app.fragments.LogFragment2;
import base.BaseActivity;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.pelrizo.R;

public class LogWindow extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.log_window);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        FragmentManager fm = getSupportFragmentManager();
        // After recreation, the fragment manager restores the earlier LogFragment2, so adding only
        // on a fresh start keeps a single copy in the container.
        if (savedInstanceState == null) {
            fm.beginTransaction()
                    .add(R.id.log_container, new LogFragment2())
                    .commit();
        }
    }

    /**
     * Adds nothing beyond the superclass handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }



}
