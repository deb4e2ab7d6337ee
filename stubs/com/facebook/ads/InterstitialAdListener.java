// Stand-in for Facebook Audience Network (not served here): loads answer "no fill" (1001).
package com.facebook.ads;

public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}
