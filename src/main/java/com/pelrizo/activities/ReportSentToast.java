/*
 * Long confirmation toast on MainActivity.currentActivity, posted by ReportSender when a user
 * report receives HTTP 200.
 */
package com.pelrizo.activities;

import android.widget.Toast;

class ReportSentToast implements Runnable {
    final ReportSender reportSender;
    ReportSentToast(ReportSender reportSender) {
        this.reportSender = reportSender;
    }
    @Override
    public void run() {
        Toast.makeText(MainActivity.currentActivity, "Report Sent.", Toast.LENGTH_LONG).show();
    }
}
