/*
 * Hosts a credentials dialog that CredentialsDialogFactory builds from the launching intent. When
 * the factory returns no dialog, the activity finishes at once without showing anything.
 */
package com.pelrizo.activities;

import dialogs.CredentialsDialogFactory;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

public final class CredentialsPopup extends AppCompatActivity {
    private void showCredentialsDialog(Intent intent) {
        DialogFragment dialog = CredentialsDialogFactory.INSTANCE.create(intent, true);
        // Finishing on null keeps an activity with no content from staying on screen.
        if (dialog == null) {
            finish();
        } else {
            dialog.show(this.getSupportFragmentManager(), "dialog");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        showCredentialsDialog(getIntent());
    }
}
