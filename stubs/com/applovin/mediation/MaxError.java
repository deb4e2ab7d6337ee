// Stand-in for the AppLovin SDK (not served here): loads answer "no fill" (204).
package com.applovin.mediation;

public interface MaxError {
    int getCode();

    String getMessage();
}
