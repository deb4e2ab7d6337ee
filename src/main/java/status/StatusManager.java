package status;

import android.content.Context;
import android.content.Intent;

import com.pelrizo.core.VpnManager;

/**
 * Tracks the VPN status for the whole process: every state change becomes a log line in
 * VpnManager, such as "Reconnecting: Connection refused".
 */
public class StatusManager implements VpnManager.StateListener {
    private static StatusManager instance;
    private final Context context;

    private StatusManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StatusManager getInstance(Context context) {
        if (instance == null)
            instance = new StatusManager(context);
        return instance;
    }

    public void register(Context context) {
        VpnManager.addStateListener(this);
    }

    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {
        String line = context.getString(localizedResId);
        VpnManager.addLogLine(logmessage.isEmpty() ? line : line + ": " + logmessage);
    }
}
