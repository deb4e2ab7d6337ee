/*
 * Launches the app's launcher activity under Robolectric and prints the visible text of its
 * screen, of any dialog still showing, and of the screen it started next. If that next screen has
 * an agree button, the test taps it, hands the result back to the first activity and prints the
 * dialog that follows. show and collect walk each view tree depth-first and return the text, so
 * the same string is printed and asserted on. The test passes only if the first screen's text
 * carries the version label and the application's preferences hold a cacheTime entry once start-up
 * is done.
 */
package com.pelrizo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrizo.core.ICSOpenVPNApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): the manifest's launcher activity, run inside Robolectric. It prints
 * what the screen, any dialog and the next screen show; on the agreement it agrees.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherShowsSplashWithVersion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher class comes from the package manager, not a fixed class, so the test
        // follows whatever the manifest names as its launcher.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity splash = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs every task queued on the main looper, so work the activity posted during setup is
        // done before its screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        String screen = show("Screen " + splash.getClass().getSimpleName(), splash.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            show("Dialog", dialog.getWindow().getDecorView());
        }
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            Activity nextScreen = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            show("Next screen " + nextScreen.getClass().getSimpleName(), nextScreen.getWindow().getDecorView());
            // On the agreement the user agrees; the splash gets the answer and checks the install.
            View agree = nextScreen.findViewById(R.id.agree_button);
            if (agree != null) {
                System.out.println("(Agree)");
                agree.performClick();
                // The splash is never put behind the agreement screen in a real activity stack, so
                // the result code that screen set is handed to it by hand with the intent it
                // started; the null data means no extras come with it.
                shadowOf(splash).receiveResult(next, shadowOf(nextScreen).getResultCode(), null);
                // The dialog printed here is whichever one was opened last, after the splash
                // handled the answer.
                show("Dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
            }
        }
        assertTrue(screen, screen.contains("V. 1.7.4"));
        assertTrue(ICSOpenVPNApplication.prefs.contains("cacheTime"));
    }

    private static String show(String title, View root) {
        StringBuilder out = new StringBuilder("== " + title + " ==\n");
        collect(root, out);
        System.out.print(out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree, so text inside an
        // invisible container never reaches the output.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text is left out; buttons and edit fields are TextViews too, so their labels are
        // collected as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
