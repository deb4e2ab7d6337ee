package com.pelrizo.core;

import app.fragments.MainFragment;

/**
 * The manifest's Application as a new process starts it: Robolectric keeps the app's static
 * fields from one test to the next, so those that a process begins with are put back first.
 */
public class FreshProcessApplication extends ICSOpenVPNApplication {
    @Override
    public void onCreate() {
        adsManager = null;
        MainFragment.serverIps = null;
        cacheCheckDone = false;
        cacheDeleted = false;
        super.onCreate();
    }
}
