/*
 * Long failure toast on MainActivity.currentActivity, posted by ReportSender to the UI thread when
 * a user report gets a non-OK response.
 */
package com.pelrizo.activities;

import android.widget.Toast;

class ReportErrorToast implements Runnable {
    final ReportSender reportSender;
    ReportErrorToast(ReportSender reportSender) {
        this.reportSender = reportSender;
    }
    @Override
    public void run() {
        Toast.makeText(MainActivity.currentActivity, "Something went wrong, please try again.", Toast.LENGTH_LONG).show();
    }
}
