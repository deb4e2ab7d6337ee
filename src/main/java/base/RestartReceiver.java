package base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.pelrizo.activities.NotificationService;

/**
 * Receives "restartservice", which NotificationService sends when it is destroyed, and starts the
 * service again. It starts as a foreground service, since it may be started from the background.
 */
public class RestartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ContextCompat.startForegroundService(context, new Intent(context, NotificationService.class));
    }
}
