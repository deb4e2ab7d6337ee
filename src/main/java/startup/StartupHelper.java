package startup;

import android.app.Application;

import androidx.startup.InitializationProvider;

import com.google.firebase.FirebaseApp;

/**
 * Runs the startup work that the manifest's content providers would do where none are created:
 * androidx.startup's provider (ProcessLifecycleOwner, eagerly as it requires), and FirebaseApp.
 */
public class StartupHelper {
    public static void initialize(Application app) {
        new InitializationProvider().attachInfo(app, null);
        FirebaseApp.initializeApp(app);
    }
}
