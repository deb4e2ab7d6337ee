package com.pelrizo.fragments;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrizo.R;

/**
 * The agreement screen SplashActivity opens on a first start: RESULT_OK when the user agrees,
 * RESULT_CANCELED otherwise.
 */
public class CustomDialogActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_dialog);
        setFinishOnTouchOutside(false);
        findViewById(R.id.agree_button).setOnClickListener(v -> close(RESULT_OK));
        findViewById(R.id.disagree_button).setOnClickListener(v -> close(RESULT_CANCELED));
    }

    private void close(int result) {
        setResult(result);
        finish();
    }
}
