// Stand-in for Firebase Performance Monitoring (not served here): measures nothing and hands the
// connection back as it is.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
