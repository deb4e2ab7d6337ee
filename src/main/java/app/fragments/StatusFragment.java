/*
 * Puts a header row above LogFragment2's log list and sets it to the text of each state change.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import status.ConnectionLevel;

/**
 * VPNPreferences' status tab: the current VPN state above its log lines.
 */
public class StatusFragment extends LogFragment2 {
    private TextView stateView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        stateView = new TextView(requireContext());
        stateView.setTextSize(18);
        // The header goes in before super.onViewCreated sets the adapter, because older ListView
        // versions accept headers only then.
        getListView().addHeaderView(stateView);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {
        stateView.setText(localizedResId);
    }
}
