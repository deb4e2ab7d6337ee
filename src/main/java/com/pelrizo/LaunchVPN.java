package com.pelrizo;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;
import android.text.TextUtils;

import app.profile.VpnProfile;

import com.pelrizo.activities.CredentialsPopup;
import com.pelrizo.core.OpenVPNService;
import com.pelrizo.core.ProfileManager;
import com.pelrizo.core.VpnManager;

import java.util.regex.Pattern;

/**
 * Starts the profile named in "com.pelrizo.shortcutProfileUUID" (MainFragment, launcher
 * shortcuts): asks the VPN permission, then starts OpenVPNService with it. A profile whose config
 * asks for a user name and password ("auth-user-pass" without a file) that it does not hold goes
 * to CredentialsPopup instead. A refused permission is reported as USER_VPN_PERMISSION_CANCELLED.
 */
public class LaunchVPN extends Activity {
    private static final int REQUEST_VPN_PERMISSION = 70;
    private VpnProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        profile = ProfileManager.getProfile(this, getIntent().getStringExtra("com.pelrizo.shortcutProfileUUID"));
        if (profile == null) {
            finish();
            return;
        }
        Intent permission = VpnService.prepare(this);
        if (permission == null)
            onActivityResult(REQUEST_VPN_PERMISSION, RESULT_OK, null);
        else
            startActivityForResult(permission, REQUEST_VPN_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            VpnManager.updateState("USER_VPN_PERMISSION_CANCELLED", "");
        } else if (Pattern.compile("(?m)^auth-user-pass\\s*$").matcher(profile.config).find()
                && (TextUtils.isEmpty(profile.username) || TextUtils.isEmpty(profile.password))) {
            startActivity(new Intent(this, CredentialsPopup.class)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString()));
        } else {
            startService(new Intent(this, OpenVPNService.class)
                    .putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUID().toString()));
        }
        finish();
    }
}
