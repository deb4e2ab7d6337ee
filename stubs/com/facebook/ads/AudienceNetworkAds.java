// Stand-in for Facebook Audience Network (not served here): loads answer "no fill" (1001).
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {

    public static void initialize(Context context) {
    }
}
