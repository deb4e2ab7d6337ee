package helpers;

import android.os.Handler;
import android.os.Looper;

import app.fragments.MainFragment;

import com.pelrizo.activities.MainActivity;

import java.util.Locale;

/**
 * Counts the free time down once a second on MainActivity.freeTimeText. At zero the VPN is
 * disconnected with cause "maxTimer". remainingMillis is static, so the time left outlives the
 * timer and bonuses can be added to it.
 */
public class FreeTimeTimer {
    public static long remainingMillis;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            remainingMillis -= 1000;
            reset();
            if (remainingMillis <= 0) {
                MainFragment.instance.disconnectVpn("maxTimer");
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public static FreeTimeTimer create() {
        return new FreeTimeTimer();
    }

    public void setDuration(long ms) {
        remainingMillis = ms;
    }

    public void start() {
        stop();
        reset();
        handler.postDelayed(tick, 1000);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }

    // Shows the time left, on the main thread since callers may run elsewhere.
    public void reset() {
        long seconds = Math.max(remainingMillis, 0) / 1000;
        String text = String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        handler.post(() -> MainActivity.freeTimeText.setText(text));
    }
}
