/*
 * Quick Settings tile that mirrors VPN connection state. Between onStartListening and
 * onStopListening it is registered with VpnManager, so state changes reach onStateChanged only
 * while the system is listening. Not-connected and auth-failed show the generic title as
 * unavailable. Every other level shows the connected profile's name as active. A tap only shows a
 * toast.
 */
package com.pelrizo;

import app.profile.VpnProfile;

import status.ConnectionLevel;

import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

import com.pelrizo.core.ProfileManager;
import com.pelrizo.core.VpnManager;

public class OpenVPNTileService extends TileService implements VpnManager.StateListener {
	public OpenVPNTileService() {
	}

	@Override
	public void onStateChanged(String state, String logmessage, int resid, ConnectionLevel level, Intent intent) {
		Tile tile = getQsTile();

		// All other levels, including intermediate ones, fall to the active branch.
		if (level == ConnectionLevel.LEVEL_AUTH_FAILED || level == ConnectionLevel.LEVEL_NOTCONNECTED) {
			tile.setLabel(getString(R.string.vpn_quick_connect_title));
			tile.setState(Tile.STATE_UNAVAILABLE);
		} else {
			VpnProfile profile = ProfileManager.getProfile(getBaseContext(), VpnManager.getConnectedProfileId());
			// A connected id that ProfileManager cannot resolve still labels the tile, using a
			// placeholder name.
			String profileName = profile == null ? "null?!" : profile.getName();
			tile.setLabel(getString(R.string.qs_title, profileName));
			tile.setState(Tile.STATE_ACTIVE);
		}
		tile.updateTile();
	}

	@Override
	public void onTileAdded() {
	}

	@Override
	public void onClick() {
		super.onClick();
		Toast.makeText(this, R.string.vpn_quick_connect_title, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStartListening() {
		super.onStartListening();
		VpnManager.addStateListener(this);
	}

	@Override
	public void onStopListening() {
		// Unregistering before the superclass call mirrors the registration order in
		// onStartListening.
		VpnManager.removeStateListener(this);
		super.onStopListening();
	}

	@Override
	public void onConnectedVpnChanged(String uuid) {
	}
}
