/*
 * Builds a config for the next server in MainFragment.serverEntries and returns its path as the
 * activity result, and also holds the picker callbacks its two tab fragments can use. Each
 * onCreate advances the static fileIndex and fills placeholders in the bundled "templatedu.meht"
 * template with that server's address, port and optional proxy settings. It writes the result
 * under the app's files directory and finishes through returnPath. Once the index passes the last
 * server, or no list is loaded, it just finishes. loadFile, returnInlineResult, returnPath and
 * cancelSelection all set RESULT_PATH and finish.
 */
package com.pelrizo.activities;

import app.fragments.MainFragment;
import app.fragments.InlineSelectionFragment;
import app.fragments.FileSelectionFragment;
import app.profile.VpnProfile;
import base.BaseActivity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.pelrizo.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileSelect extends BaseActivity {


    /**
     * Points at the most recently created instance and is never cleared here.
     */
    public static FileSelect instance;
    /**
     * Shared across launches. It starts at -1, so the first onCreate builds server 0, the next
     * server 1, and so on, and nothing here resets it.
     */
    public static int fileIndex = -1;
    private String startPath;
    private boolean noInlineSelection, showClearButton, base64Encode;
    private ActionBar.Tab inlineTab, fileTab;
    private InlineSelectionFragment inlineFragment;
    private FileSelectionFragment fileFragment;

    /**
     * Swapped in for "http_proxy" in the template. Its own "http_proxy" and "http_port" tokens are
     * then replaced by the server's proxy address and port, while the hyphenated "http-proxy"
     * words match neither pattern and stay.
     */
    public String defaultProxyOptions =
            "http-proxy http_proxy http_port\n" +
                    "http-proxy-option AGENT Mozilla/5.0+(Windows;+U;+Windows+NT+5.0;+en-GB;+rv:1.7.6)+Gecko/20050226+Firefox/1.0.1\n" +
                    "http-proxy-option CUSTOM-HEADER Host www.facebook.com\n" +
                    "http-proxy-option CUSTOM-HEADER X-Online-Host www.facebook.com";

    /**
     * Re-adds a "\n" after every line, so the text always ends with a newline. The stream is
     * closed in every case, and a read error returns whatever was read before it.
     */
    private String readStream(InputStream is) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line = null;
                try {
                    while ((line = reader.readLine()) != null) {
                        sb.append(line + "\n");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return sb.toString();
    }

    /**
     * Throws unless the canonical result lies strictly inside baseDir, because the prefix checked
     * is baseDir plus a separator. For example, "a.ovpn" and "/a.ovpn" both resolve inside it,
     * while "../a" fails.
     */
    private static File fileInside(File baseDir, String name) throws IOException {
        File file = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        if (!file.getCanonicalPath().startsWith(basePath + File.separator))
            throw new IOException("invalid config file name: " + name);
        return file;
    }

    /**
     * Rejects files over 2 MiB (2,097,152 bytes). A read may return fewer bytes than asked for, so
     * the loop continues from offset until the array sized from file.length() is full or the
     * stream ends.
     */
    private static byte[] readFileBytes(File file) throws IOException {
        InputStream is = new FileInputStream(file);
        try {
            long len = file.length();
            long maxBlobLength = 2*1024*1024;
            if (len > maxBlobLength)
                throw new IOException("selected file size too big to embed into profile");

            byte[] bytes = new byte[(int) len];
            int offset = 0;
            int numRead = 0;
            while (offset < bytes.length
                    && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                offset += numRead;
            }

            return bytes;
        } finally {
            is.close();
        }
    }

    /**
     * Each tab keeps one fragment instance across switches: detaching on unselect and attaching on
     * reselect preserves the fragment rather than rebuilding it.
     */
    protected class FragmentTabListener implements ActionBar.TabListener {
        private Fragment fragment;

        private boolean attached = false;

        public FragmentTabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        // Tab selected: add the fragment the first time, re-attach it afterwards
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (!attached) {
                ft.add(android.R.id.content, fragment);
                attached = true;
            } else {
                ft.attach(fragment);
            }
        }

        // Tab unselected
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.detach(fragment);
        }

        // Tab reselected
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except 26 (O).
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.file_dialog);
        instance = this;

        startPath = getIntent().getStringExtra(EXTRA_START_DATA);
        if (startPath == null)
            startPath = Environment.getExternalStorageDirectory().getPath();


        int titleResource = getIntent().getIntExtra(EXTRA_TITLE, 0);
        String title = "Notepad";
        if (titleResource != 0) {
            title = getString(titleResource);
        }
        if (title != null)
            setTitle(title);

        noInlineSelection = getIntent().getBooleanExtra(EXTRA_NO_INLINE_SELECTION, false);
        showClearButton = getIntent().getBooleanExtra(EXTRA_SHOW_CLEAR_BUTTON, false);
        base64Encode = getIntent().getBooleanExtra(EXTRA_BASE64ENCODE, false);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        inlineTab = actionBar.newTab()
                .setText(R.string.inline_file_tab);
        fileTab = actionBar.newTab()
                .setText(R.string.file_tab);

        inlineFragment = new InlineSelectionFragment();
        inlineTab.setTabListener(new FragmentTabListener(inlineFragment));
        actionBar.addTab(inlineTab);

        // When noInlineSelection is set, the inline tab's fragment is told so and returns its text
        // as a path.
        fileFragment = new FileSelectionFragment();
        fileTab.setTabListener(new FragmentTabListener(fileFragment));
        actionBar.addTab(fileTab);
        if (noInlineSelection) {
            inlineFragment.setNoInlineSelection();
        }
        try {
            fileIndex++;

            if (MainFragment.serverEntries != null){
                // serverEntries is flat, with seven fields per server, so length / 7 is the server
                // count. With 21 entries, servers 0 to 2 are built and a fourth launch finishes.
                // The fields used are 0 file name, 2 address, 3 port, 5 proxy address and 6 proxy
                // port.
                if (fileIndex < MainFragment.serverEntries.length / 7){

                final String tmpl = readStream(getResources().getAssets().open("templatedu.meht"));
                //Make modifications to config
                String addr = MainFragment.serverEntries[fileIndex*7 + 2]; //extract ip/domain
                String port = MainFragment.serverEntries[fileIndex*7 + 3];
                // replaceAll replaces every occurrence of each placeholder. For fileIndex 1, the
                // address comes from entry 9 and the port from entry 10.
                String config = tmpl.replaceAll("server_ip", addr).replaceAll("transport", port);

                String config_text;
                if (!MainFragment.serverEntries[fileIndex*7 + 5].equals("0.0.0.0")){
                    config = config.replaceAll("http_proxy", defaultProxyOptions);
                    // This pass must follow the previous one, because "http_proxy" only stands for
                    // the proxy address once the block has replaced the template's own
                    // placeholder.
                    config = config.replaceAll("http_proxy", MainFragment.serverEntries[fileIndex*7 + 5]);
                    config = config.replaceAll("http_port", MainFragment.serverEntries[fileIndex*7 + 6]);
                    config_text = config;
                }
                else {
                    config = config.replaceAll("http_proxy\n", "");
                    config_text = config;
                }

                String newconfig = config_text.replaceAll("tunnel_ip", MainActivity.pendingStatus);
                String confpath="";

                // fileInside rejects a server name that would land outside the files directory.
                // confpath names the same location as a plain string for the result.
                File dest_file = fileInside(this.getApplicationContext().getFilesDir(), "/" + MainFragment.serverEntries[fileIndex*7]);
                confpath = this.getApplicationContext().getFilesDir() + "/" + MainFragment.serverEntries[fileIndex*7];
                // Deleting before appending leaves the file holding only this config.
                if (dest_file.exists())
                {
                    dest_file.delete();
                }

                dest_file.createNewFile();
                BufferedWriter writer = new BufferedWriter(new FileWriter(dest_file, true));
                writer.write(newconfig);
                writer.close();

                MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] { dest_file.toString()}, null, null);
                returnPath(confpath);

                }else{
                    finish(); // no more servers in the list
                }
            }else{
                finish();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
}

    /**
     * A cleared selection is signalled by a null RESULT_PATH under RESULT_OK, not by the result
     * code.
     */
    public void cancelSelection() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_PATH, (String) null);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Embedded content, as VpnProfile recognises it, becomes the subtitle; a plain path gives an
     * empty subtitle.
     */
    public CharSequence getSubtitle() {
        if (VpnProfile.isEmbedded(startPath))
            return VpnProfile.getEmbeddedContent(startPath);
        else
            return "";
    }

    /**
     * Embedded content is not a path, so in that case browsing starts at the external storage
     * root.
     */
    public String getInitialPath() {
        if (!VpnProfile.isEmbedded(startPath))
            return startPath;
        else
            return Environment.getExternalStorageDirectory().getPath();
    }


    /**
     * On success, startPath becomes the loaded content and the activity finishes through
     * returnInlineResult. Any read failure, including the 2 MiB limit, shows an error dialog and
     * leaves the activity open. Base64.DEFAULT output contains line breaks, and the plain branch
     * decodes the bytes with the platform default charset.
     */
    public void loadFile(String filename) {
        File file = new File(filename);
        String inlineData = "";
        IOException exp = null;
        try {
            byte[] filedata = readFileBytes(file);
            if (base64Encode)
                inlineData += Base64.encodeToString(filedata, Base64.DEFAULT);
            else
                inlineData += new String(filedata);
            startPath = inlineData;
            returnInlineResult(file.getName(), inlineData);
        } catch (IOException e) {
            exp = e;
        }
        if (exp != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_importing_file);
            builder.setMessage(getString(R.string.import_error_message) + "\n"+exp.getLocalizedMessage());
            builder.setPositiveButton(android.R.string.ok, null);
            builder.show();
        }
    }

    /**
     * The data is packed into RESULT_PATH. With no filename the value is "[[INLINE]]" + data, and
     * with "a.pem" it is "[[NAME]]a.pem[[INLINE]]" + data.
     */
    public void returnInlineResult(String filename, String inlineData) {
        Intent returnIntent = new Intent();
        if (filename == null)
            returnIntent.putExtra(RESULT_PATH, "[[INLINE]]" + inlineData);
        else
            returnIntent.putExtra(RESULT_PATH, "[[NAME]]" + filename + "[[INLINE]]" + inlineData);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    public void returnPath(String path) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT_PATH, path);
        setResult(RESULT_OK, returnIntent);
        finish();

    }

    /**
     * True only when the intent asked for the button and startPath is non-empty.
     */
    public boolean isClearButtonVisible() {
        return startPath != null && !startPath.equals("") && showClearButton;
    }

    public static final String EXTRA_START_DATA = "START_DATA";
    public static final String EXTRA_TITLE = "Notepad";
    public static final String EXTRA_NO_INLINE_SELECTION = "com.pelrizo.NO_INLINE_SELECTION";
    public static final String EXTRA_SHOW_CLEAR_BUTTON = "com.pelrizo.SHOW_CLEAR_BUTTON";
    public static final String RESULT_PATH = "RESULT_PATH";
    public static final String EXTRA_BASE64ENCODE = "com.pelrizo.BASE64ENCODE";
}
