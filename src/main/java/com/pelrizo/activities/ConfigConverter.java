package com.pelrizo.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import app.profile.VpnProfile;

import com.pelrizo.R;
import com.pelrizo.core.ProfileManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Imports the config file named by the intent's Uri into a new saved profile, named after the
 * file (with a number added when that name is taken), and returns its UUID. A file that cannot
 * be read or names no "remote" server is reported and nothing is imported.
 */
public class ConfigConverter extends Activity {
    public static final String ACTION_IMPORT = "com.pelrizo.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        if (ACTION_IMPORT.equals(getIntent().getAction()) && uri != null) {
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    data.write(buffer, 0, n);
                VpnProfile profile = ProfileManager.getInstance(this).importProfile(this, uri.getLastPathSegment(), data.toString("UTF-8"));
                if (profile != null) {
                    setResult(RESULT_OK, new Intent().putExtra("com.pelrizo.profileUUID", profile.getUUID().toString()));
                    finish();
                    return;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Toast.makeText(this, R.string.error_importing_file, Toast.LENGTH_LONG).show();
        finish();
    }
}
