/*
 * The same failure toast, posted by ReportSender from its catch block when the upload throws while
 * toasting is still enabled.
 */
package com.pelrizo.activities;

import android.widget.Toast;

class ReportErrorToastFallback implements Runnable {
    final ReportSender reportSender;
    ReportErrorToastFallback(ReportSender reportSender) {
        this.reportSender = reportSender;
    }
    @Override
    public void run() {
        Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
    }
}
