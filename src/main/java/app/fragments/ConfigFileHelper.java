package app.fragments;

import android.app.Activity;

import com.pelrizo.core.ProfileManager;

import java.io.IOException;

/**
 * Tells MainFragment whether every server of its server line has its profile, and where the
 * config template for the missing ones is (an asset that FileSelect fills).
 */
public class ConfigFileHelper {
    public enum ConfigType {
        OVPN_CONFIG("templatedu.meht");

        final String assetName;

        ConfigType(String assetName) {
            this.assetName = assetName;
        }
    }

    public static boolean isConfigReady(Activity activity) {
        return MainFragment.serverEntries == null
                || ProfileManager.getInstance(activity).getProfiles().size() >= MainFragment.serverEntries.length / 7;
    }

    /** The asset's name, or null when the app holds no such template. */
    public static String getConfigFile(Activity activity, ConfigType type) {
        try {
            activity.getAssets().open(type.assetName).close();
            return type.assetName;
        } catch (IOException e) {
            return null;
        }
    }
}
