// Stand-in for the Vungle SDK (not served here): it only takes the privacy setting.
package com.vungle.warren;

public class Vungle {

    public static void updateUserCoppaStatus(boolean isUserCoppa) {
    }
}
