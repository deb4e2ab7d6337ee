/*
 * Fills the list from VpnManager's log lines at creation, then appends each line VpnManager
 * reports. The listener is registered once the adapter exists and removed with the view.
 */
package app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.fragment.app.ListFragment;

import com.pelrizo.core.VpnManager;

import status.ConnectionLevel;

/**
 * The VPN log of this process (VpnManager), one line a row, growing while it is shown.
 */
public class LogFragment2 extends ListFragment implements VpnManager.StateListener {
    private ArrayAdapter<String> adapter;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, VpnManager.getLogLines());
        setListAdapter(adapter);
        // Registered after the adapter is set, so onLogLine never finds adapter null.
        VpnManager.addStateListener(this);
    }

    @Override
    public void onDestroyView() {
        VpnManager.removeStateListener(this);
        super.onDestroyView();
    }

    /**
     * State changes are ignored here; StatusFragment overrides this to show them.
     */
    @Override
    public void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent) {
    }

    @Override
    public void onLogLine(String logline) {
        adapter.add(logline);
    }
}
