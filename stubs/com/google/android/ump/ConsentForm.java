// Stand-in for the Google consent SDK (not served here): no form is required and ads may be requested.
package com.google.android.ump;

public interface ConsentForm {

    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
