/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is kept for MainActivity
 * and saved to preferences, while incoming messages are ignored.
 */
package com.pelrizo.core;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrizo.activities.MainActivity;

public class MyNotesMessagingService extends FirebaseMessagingService {
    /**
     * Puts the received token in MainActivity.fcmToken even when empty, but persists it under
     * fcmNumber only when non-empty.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d("FCM Service", "Refreshed token received");
        MainActivity.fcmToken = token;
        if(token.length() >0 ) {
            // Relies on ICSOpenVPNApplication.prefs being set, which holds once the application's
            // onCreate has run.
            SharedPreferences.Editor prefsEditor = ICSOpenVPNApplication.prefs.edit();
            prefsEditor.putString("fcmNumber", MainActivity.fcmToken);
            prefsEditor.commit();
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
    }
}
