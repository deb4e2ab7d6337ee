// Stand-in for Facebook Audience Network (not served here): loads answer "no fill" (1001).
package com.facebook.ads;

public class AdSize {
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();
}
