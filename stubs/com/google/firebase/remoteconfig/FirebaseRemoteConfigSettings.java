package com.google.firebase.remoteconfig;

// Stand-in for Firebase Remote Config's settings (not served here): the stand-in reads its file
// at every fetch, so the interval is not kept.

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
