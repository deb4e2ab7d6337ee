package com.pelrizo.core;

import android.content.Context;

/**
 * Start-up work of the VPN core: loads the saved profiles, so the services, the tile and the API
 * see them before any screen opens.
 */
public class AppInitializer {
    public void initialize(Context context) {
        ProfileManager.getInstance(context);
    }
}
