/*
 * Checks that the file-selection screen returns either a chosen file or typed text as one result
 * string, and that it refuses an oversized file. Each test opens the screen through open, which
 * resets the static fileIndex and asserts that the screen did not finish straight away. pick
 * switches to the second action-bar tab, finds the file-list fragment and clicks the named entry.
 * find searches a view tree for the first view of a given type, with an optional exact text. setUp
 * stores a server entry in MainFragment and creates the external storage folder that the file tab
 * lists.
 */
package com.pelrizo.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.fragments.FileSelectionFragment;
import app.fragments.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** Job 25: FileSelect's tabs return a file's data or typed text inline. */
@RunWith(RobolectricTestRunner.class)
public class FileSelectTest {
    private File folder;

    @Before
    public void setUp() {
        // A server entry whose file name leaves the files folder: the config step fails and the
        // screen stays open on its tabs.
        MainFragment.serverEntries = new String[] {"../outside.ovpn", "fr", "127.0.0.1", "1197", "udp", "0.0.0.0", "3"};
        // The static index outlives a single test in the same process, so it is reset here and
        // again in open.
        FileSelect.fileIndex = -1;
        folder = Environment.getExternalStorageDirectory();
        // mkdirs returns false when the folder already exists; the result is ignored because only
        // the folder's presence matters.
        folder.mkdirs();
    }

    @Test
    public void chosenFileComesBackInlineAndBase64() throws Exception {
        Files.write(new File(folder, "ca.crt").toPath(), "CERT".getBytes());
        FileSelect screen = open(new Intent().putExtra(FileSelect.EXTRA_BASE64ENCODE, true));

        pick(screen, "ca.crt");

        assertTrue(screen.isFinishing());
        // The whole result is compared, so the [[NAME]] and [[INLINE]] markers, the Base64 content
        // and its trailing line break must all match exactly.
        assertEquals("[[NAME]]ca.crt[[INLINE]]Q0VSVA==\n", shadowOf(screen).getResultIntent().getStringExtra(FileSelect.RESULT_PATH));
    }

    @Test
    public void fileOver2MiBShowsTheErrorAndTheScreenStays() throws Exception {
        // 2 * 1024 * 1024 + 1 gives 2,097,153 bytes, one byte over 2 MiB and so the smallest file
        // that must be refused; the bytes are all zero, so only the length matters.
        Files.write(new File(folder, "big.bin").toPath(), new byte[2 * 1024 * 1024 + 1]);
        FileSelect screen = open(new Intent());

        pick(screen, "big.bin");

        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        // The error is recognised by the phrase too big in the dialog's standard message view, not
        // by its full text.
        assertTrue(((TextView) error.findViewById(android.R.id.message)).getText().toString().contains("too big"));
        // A refused file must not end the screen with a result.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void typedTextComesBackInlineAndClearReturnsNoPath() {
        FileSelect screen = open(new Intent());
        // No tab is selected first, so the EditText and Save button found here belong to the tab
        // shown on open.
        ViewGroup inline = (ViewGroup) screen.findViewById(android.R.id.content);
        ((EditText) find(inline, EditText.class, null)).setText("remote 127.0.0.1");
        find(inline, Button.class, "Save").performClick();
        // Typed text comes back after the [[INLINE]] marker alone, with no [[NAME]] part and no
        // encoding.
        assertEquals("[[INLINE]]remote 127.0.0.1", shadowOf(screen).getResultIntent().getStringExtra(FileSelect.RESULT_PATH));

        FileSelect cleared = open(new Intent().putExtra(FileSelect.EXTRA_START_DATA, "[[INLINE]]old")
                .putExtra(FileSelect.EXTRA_SHOW_CLEAR_BUTTON, true));
        find((ViewGroup) cleared.findViewById(android.R.id.content), Button.class, "Clear").performClick();
        assertTrue(cleared.isFinishing());
        // Clear must still set the extra, only with a null value: hasExtra is true while
        // getStringExtra gives null.
        assertTrue(shadowOf(cleared).getResultIntent().hasExtra(FileSelect.RESULT_PATH));
        assertNull(shadowOf(cleared).getResultIntent().getStringExtra(FileSelect.RESULT_PATH));
    }

    private FileSelect open(Intent intent) {
        FileSelect.fileIndex = -1;
        FileSelect screen = Robolectric.buildActivity(FileSelect.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.isFinishing());
        return screen;
    }

    /** Turns to the file tab and taps the named file in its list. */
    private void pick(FileSelect screen, String name) {
        // Tab index 1 is the file tab; selecting it brings in the file-list fragment, and the idle
        // that follows lets it attach.
        screen.getSupportActionBar().selectTab(screen.getSupportActionBar().getTabAt(1));
        shadowOf(Looper.getMainLooper()).idle();
        FileSelectionFragment files = null;
        for (Object f : screen.getSupportFragmentManager().getFragments()) {
            // If more than one FileSelectionFragment is present, the last one in the manager's
            // list is used.
            if (f instanceof FileSelectionFragment) files = (FileSelectionFragment) f;
        }
        ListView list = files.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are compared with the name through equals, so the adapter must hold the file
            // names as Strings; if nothing matches, nothing is clicked.
            if (name.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(ViewGroup root, Class<?> type, String text) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            // The text check casts to TextView, so a non-null text only makes sense for TextView
            // types such as Button or EditText.
            if (type.isInstance(child) && (text == null || text.equals(((TextView) child).getText().toString()))) {
                return child;
            }
            if (child instanceof ViewGroup) {
                // The search is depth-first: a match deep inside an earlier child wins over a
                // later sibling.
                View found = find((ViewGroup) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
