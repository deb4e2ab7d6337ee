/*
 * Completion callback that initializeMobileAds hands to MobileAds.initialize; it keeps the
 * AdModule it was created for but does nothing when initialization finishes.
 */
package com.pelrizo.Ads;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

class InitCompleteListener implements OnInitializationCompleteListener {
    final AdModule adModule;

    InitCompleteListener(AdModule adModule) {
        this.adModule = adModule;
    }

    @Override
    public void onInitializationComplete(InitializationStatus initializationStatus) {
    }
}
