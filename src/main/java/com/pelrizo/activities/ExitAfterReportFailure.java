/*
 * Step run on the UI thread after a report upload throws: if the sender's exitAfter flag is set,
 * exitApp ends the app.
 */
package com.pelrizo.activities;

class ExitAfterReportFailure implements Runnable {
    final ReportSender reportSender;
    ExitAfterReportFailure(ReportSender reportSender) {
        this.reportSender = reportSender;
    }
    @Override
    public void run() {
        if (reportSender.exitAfter) {
            reportSender.activity.exitApp();
        }
    }
}
