/*
 * Hosts a profile settings screen. It takes a profile UUID from saved state or the launching
 * intent, loads that profile, and shows a view pager holding a status page whose fragment
 * arguments carry the UUID. The UUID is saved with instance state, so a recreated activity reopens
 * the same profile. On resume the profile is reloaded from the intent, and the result becomes 1
 * when the profile is missing or temporary. A premium flag in the application preferences decides
 * whether a country flag, country name and subscription expiry are shown or their layout is
 * hidden.
 */
package com.pelrizo.activities;

import app.profile.VpnProfile;

import billing.PurchaseDates;

import billingmodels.Purchase;

import app.fragments.StatusFragment;
import app.fragments.GeneralFragment;
import app.fragments.LogFragment;
import app.fragments.AboutFragment;
import app.fragments.ServerFragment;
import app.fragments.RoutingFragment;
import app.fragments.AdvancedFragment;
import app.fragments.ShortcutsFragment;

import pager.MainPagerAdapter;

import base.BaseActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelrizo.R;
import com.pelrizo.core.ICSOpenVPNApplication;
import com.pelrizo.core.ProfileManager;

public class VPNPreferences extends BaseActivity
{
    static final Class[] FRAGMENT_CLASSES = {
        GeneralFragment.class, LogFragment.class, ServerFragment.class, RoutingFragment.class,
        AdvancedFragment.class, ShortcutsFragment.class, AboutFragment.class, StatusFragment.class
    };
    private ViewPager pager;
    private MainPagerAdapter pagerAdapter;
    private TextView connectionStatus;
    private TextView appVersion;
    /**
     * Key for reloading the profile and for saving state; stays null when neither the intent nor
     * saved state carries one.
     */
    private String profileUuid;
    private VpnProfile profile;

    /**
     * Reads the intent extra first and falls back to the ":android:show_fragment_args" bundle; the
     * fields change only when a UUID is found, so otherwise the values set in onCreate stay.
     */
    private void loadProfileFromIntent()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            String uuid = intent.getStringExtra(getPackageName() + ".profileUUID");
            Bundle fragmentArgs = getIntent().getBundleExtra(":android:show_fragment_args");
            if (uuid == null && fragmentArgs != null)
                uuid = fragmentArgs.getString(getPackageName() + ".profileUUID");
            if (uuid != null)
            {
                profileUuid = uuid;
                profile = ProfileManager.getProfile(this, uuid);
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        // Hands the launching intent back with RESULT_OK, which replaces any result of 1 set in
        // onResume.
        setResult(RESULT_OK, getIntent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        // Only API level O (26) keeps its orientation unlocked; every other level is forced to
        // portrait.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        profileUuid = getIntent().getStringExtra(getPackageName() + ".profileUUID");
        // A saved UUID wins over the intent one: if the intent carries A and state saved B,
        // profile B is loaded.
        if (bundle != null)
        {
            String savedUuid = bundle.getString(getPackageName() + ".profileUUID");
            if (savedUuid != null)
                profileUuid = savedUuid;
        }
        // Runs before super.onCreate; the title is set only when the lookup returns a profile.
        profile = ProfileManager.getProfile(this, profileUuid);
        if (profile != null)
            setTitle(getString(R.string.edit_profile_title, profile.getName()));
        super.onCreate(bundle);
        setContentView(R.layout.vpn_preferences);
        pager = findViewById(R.id.pager);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        connectionStatus = findViewById(R.id.connectionStatus);
        appVersion = findViewById(R.id.appVersion);
        connectionStatus.setText("Connecting");
        appVersion.setText("V. 1.7.4");
        connectionStatus.setVisibility(View.VISIBLE);


        // Uses the same key as the intent extra, so fragments read the UUID under package name
        // plus ".profileUUID".
        Bundle data = new Bundle();
        data.putString(getPackageName() + ".profileUUID", profileUuid);
        pagerAdapter.setFragmentArguments(data);
        pagerAdapter.addFragment(R.string.status, StatusFragment.class);

        pager.setAdapter(pagerAdapter);
        pager.setVisibility(View.VISIBLE);

        setResult(RESULT_OK, getIntent());

        if(ICSOpenVPNApplication.prefs.getBoolean("premium", false)) {
            SharedPreferences sharedPreferences = ICSOpenVPNApplication.prefs;
            String serverIPUDP = sharedPreferences.getString("serverIPUDP", "").replaceAll("\\n", "");
            String[] tokens = serverIPUDP.split("\\s+");
            // The second whitespace-separated token is used as the country code
            String countryCode = "";
            if(tokens.length > 1){
                countryCode = tokens[1];
            }

            TextView flagText = findViewById(R.id.flag);
            TextView nameText = findViewById(R.id.country);

            flagText.setText(MainActivity.countryFlagEmoji(countryCode));
            nameText.setText(MainActivity.countryNameFromCode(countryCode));


            TextView expire = (TextView) findViewById(R.id.expirewithdate);
            // The first configList entry is cast to Purchase for the expiry text; with an empty
            // list the view turns invisible but still takes its space.
            if(!ICSOpenVPNApplication.configList.isEmpty())
                expire.setText("Subscription expire in "+PurchaseDates.describeExpiry((Purchase) ICSOpenVPNApplication.configList.get(0)));
            else
                expire.setVisibility(View.INVISIBLE);
        }else{
            LinearLayout layout = findViewById(R.id.layoutflagandname);
            layout.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.profile_prefs_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        loadProfileFromIntent();
        // Runs after onCreate, so a missing or temporary profile turns the earlier RESULT_OK into
        // 1.
        if ((profile == null) || profile.temporary)
            setResult(1);
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle)
    {
        // Stored under the key onCreate reads from the bundle, so the same profile returns after
        // recreation.
        bundle.putString(getPackageName() + ".profileUUID", profileUuid);
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

}
