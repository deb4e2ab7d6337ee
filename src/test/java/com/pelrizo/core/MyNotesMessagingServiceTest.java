/*
 * Checks that a new token passed to onNewToken is stored under "fcmNumber" in the application's
 * shared preferences.
 */
package com.pelrizo.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyNotesMessagingServiceTest {

    @Test
    public void newPushTokenIsKept() {
        Robolectric.setupService(MyNotesMessagingService.class).onNewToken("token-1");
        assertEquals("token-1", ICSOpenVPNApplication.prefs.getString("fcmNumber", ""));
    }
}
