package config;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the app's resources on the configuration it started with (its locale).
 */
public class ConfigurationHelper {
    private static Locale locale;

    // At attach time the app's configuration is the base context's own.
    public static Context wrapContext(Context base) {
        return base;
    }

    public static void init(Application app) {
        locale = app.getResources().getConfiguration().getLocales().get(0);
    }

    public static void applyConfiguration(Application app) {
        Resources res = app.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
