package helpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

/**
 * Tells free users by notification, on the "openvpn_newstat" channel, that the VPN connected and
 * that it was disconnected when the free time ran out.
 */
public class ConnectionNotifier {
    private final Activity activity;
    private NotificationManager manager;

    public ConnectionNotifier(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void notifyConnected(Activity activity) {
        show(activity, 3, "VPN connected", "Your connection is now protected.");
    }

    public void notifyDisconnected(Activity activity) {
        show(activity, 4, "VPN disconnected", "Your free time is over.");
    }

    private void show(Activity activity, int id, String title, String text) {
        manager.notify(id, new NotificationCompat.Builder(activity, "openvpn_newstat")
                .setSmallIcon(activity.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build());
    }
}
