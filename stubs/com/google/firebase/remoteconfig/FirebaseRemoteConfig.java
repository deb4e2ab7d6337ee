package com.google.firebase.remoteconfig;

// Stand-in for Firebase Remote Config (not served here): fetchAndActivate reads the values from
// the JSON file that the system property "remoteconfig.file" names, and fails when there is none
// or it cannot be read; until a fetch succeeds, values are "", 0 and false.

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private Map<String, String> values = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    /**
     * The task is already complete when returned, unlike Remote Config's network fetch.
     */
    public Task<Boolean> fetchAndActivate() {
        try {
            String file = System.getProperty("remoteconfig.file");
            if (file == null) {
                throw new IllegalStateException("no remote config file set (remoteconfig.file)");
            }
            JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, json.get(key).toString());
            }
            values = fetched;
            return Tasks.forResult(true);
        } catch (Exception e) {
            return Tasks.forException(e);
        }
    }

    public String getString(String key) {
        String value = values.get(key);
        return value == null ? "" : value;
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        // Only "true" in any case gives true here; Remote Config also reads values such as "1",
        // "yes" and "on" as true.
        return Boolean.parseBoolean(getString(key));
    }

    public Map<String, String> getAll() {
        return values;
    }
}
