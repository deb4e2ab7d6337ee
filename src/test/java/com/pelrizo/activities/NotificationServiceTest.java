/*
 * Tests the reminder service's timed check. With the check interval shortened through reflection,
 * the service must post notification 1 only once lastRun is older than
 * gitNotificationInactiveDays, and it must start itself again when destroyed. On API 26 it must
 * run in the foreground on its own channel and leave no check running after destroy, even after
 * two start commands. The first test serves the notification text and image from a local backend
 * whose base address is stored as allProtoFailOverGitLink. The second changes
 * Build.VERSION.SDK_INT for its duration and restores it in finally.
 */
package com.pelrizo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import backend.ProviderBackend;

import com.pelrizo.core.ICSOpenVPNApplication;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    /**
     * 86,400,000 ms; the L suffix makes the whole product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void remindsOnlyAfterInactiveDaysAndRestartsWhenDestroyed() throws Exception {
        ProviderBackend backend = ProviderBackend.start();
        ProviderBackend.trustThisServer();
        try {
            // A lastRun one day old is below the three inactive days, so the first checks must
            // post nothing.
            ICSOpenVPNApplication.prefs.edit()
                    .putString("allProtoFailOverGitLink", "https://127.0.0.1:" + backend.port + "/git/")
                    .putString("gitNotificationFilename", "notification.json")
                    .putString("gitNotificationImageName", "notification.png")
                    .putString("gitNotificationInactiveDays", "3")
                    .putLong("lastRun", System.currentTimeMillis() - DAY)
                    .commit();
            // Checks every 200 ms instead of every 5 minutes.
            Field interval = NotificationService.class.getDeclaredField("checkIntervalMillis");
            interval.setAccessible(true);
            // The field is static, so null is passed as the target; it is set before the service
            // is built so the checks use the short interval.
            interval.set(null, 200L);
            Application app = RuntimeEnvironment.getApplication();
            ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

            ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
            // The text and image are fetched on create; the checks start with the command.
            for (int i = 0; i < 100 && backend.requests.size() < 2; i++) {
                Thread.sleep(50);
            }
            service.startCommand(0, 1);
            // At 200 ms a second allows about five checks with lastRun one day old, and none may
            // post.
            Thread.sleep(1000);
            assertNull(notifications.getNotification(1));

            // Four days is more than the three inactive days, so the next check must post the
            // reminder.
            ICSOpenVPNApplication.prefs.edit().putLong("lastRun", System.currentTimeMillis() - 4 * DAY).commit();
            for (int i = 0; i < 50 && notifications.getNotification(1) == null; i++) {
                Thread.sleep(100);
            }
            Notification reminder = notifications.getNotification(1);
            // The title and text are those of the notification file the backend serves.
            assertEquals("We miss you", reminder.extras.getString(Notification.EXTRA_TITLE));
            assertEquals("Your secure connection is one tap away.", reminder.extras.getString(Notification.EXTRA_TEXT));

            // Clearing first makes the next started service the one that destroy starts, not an
            // earlier start.
            shadowOf(app).clearStartedServices();
            service.destroy();
            // Idling runs whatever the destroy posted to the main thread before the started
            // service is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void onApi26ItRunsOnItsChannel_aSecondStartLeavesNoTimerAfterDestroy() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static final field, so it is changed through reflection; finally puts the
        // real level back for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 26);
        try {
            // lastRun is now, so no reminder is due at start.
            ICSOpenVPNApplication.prefs.edit().putLong("lastRun", System.currentTimeMillis()).commit();
            Field interval = NotificationService.class.getDeclaredField("checkIntervalMillis");
            interval.setAccessible(true);
            interval.set(null, 200L);
            ShadowNotificationManager notifications = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

            ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
            // On API 26 and later the service starts in the foreground, and its notification must
            // use the notification channel.
            assertEquals("notification", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
            service.startCommand(0, 1);
            // Two start commands must not leave a second timer behind: after destroy, a lastRun
            // four days old must still bring no reminder within a second, about five check
            // intervals.
            service.startCommand(0, 2);
            service.destroy();
            ICSOpenVPNApplication.prefs.edit().putLong("lastRun", System.currentTimeMillis() - 4 * DAY).commit();
            Thread.sleep(1000);
            assertNull(notifications.getNotification(1));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
