/*
 * Lists every VPN profile by display name and, when one is tapped, hands the caller a home-screen
 * shortcut result that starts that profile through LaunchVPN. The list is rebuilt in onStart from
 * the ProfileManager fetched in onCreate, so onCreate must run first. A tap looks the profile up
 * by the tapped row's text, sets the result and closes the activity.
 */
package com.pelrizo.activities;

import app.profile.VpnProfile;

import android.app.ListActivity;
import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrizo.LaunchVPN;
import com.pelrizo.R;
import com.pelrizo.core.ProfileManager;

import java.util.Collection;
import java.util.Vector;

public class CreateShortcuts extends ListActivity implements OnItemClickListener {

	private ProfileManager profileManager;

	/**
	 * Rebuilding on each onStart keeps the list in step with profiles added or removed while the
	 * activity was hidden.
	 */
	private void loadProfiles() {
		ListView lv = getListView();
		Collection<VpnProfile> allvpn = profileManager.getProfiles();
		Vector<String> vlist = new Vector<String>();
		for (VpnProfile vpnp : allvpn) 
		{
		    vlist.add(vpnp.displayName); 
		}
		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, vlist);
		lv.setAdapter(arrayAdapter);
		lv.setOnItemClickListener(this);
	}

	/**
	 * The outer intent is the shortcut result. The launcher stores the inner startVPN intent and
	 * fires it on tap, and the UUID extra tells LaunchVPN which profile to start.
	 */
	private void createShortcut(VpnProfile vp) {
		Intent startVPN = new Intent(Intent.ACTION_MAIN);
		startVPN.setClass(this, LaunchVPN.class);
		startVPN.putExtra("com.pelrizo.shortcutProfileUUID", vp.getUUID().toString());
		startVPN.putExtra("com.pelrizo.start_reason", "shortcut");
		Intent shortcut = new Intent();
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, startVPN);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, vp.getName());
		Parcelable icon = ShortcutIconResource.fromContext(this, R.mipmap.ic_launcher);
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		setResult(RESULT_OK, shortcut);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		profileManager = ProfileManager.getInstance(this);
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// The row is the plain TextView of simple_list_item_1, so its text is the displayName
		// added in loadProfiles, and that text is what the lookup receives.
		TextView tv = (TextView) v;
		String name = tv.getText().toString();
		VpnProfile vp = profileManager.getProfileByName(name);
		createShortcut(vp);
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();
		loadProfiles();
	}

}
