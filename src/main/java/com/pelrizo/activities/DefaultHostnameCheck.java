/*
 * Hostname verifier that ReportSender sets on its upload connection; verify passes each hostname
 * and session to HttpsURLConnection's default verifier and returns that answer.
 */
package com.pelrizo.activities;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class DefaultHostnameCheck implements HostnameVerifier {
    final ReportSender reportSender;
    DefaultHostnameCheck(ReportSender reportSender) {
        this.reportSender = reportSender;
    }
    @Override
    public boolean verify(String urlHostName, SSLSession session) {
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(urlHostName, session);
    }
}
