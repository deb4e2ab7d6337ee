/*
 * Holds the process-wide VPN state, log and connected profile id in static fields, and passes each
 * change to registered listeners. updateState, addLogLine, updateByteCount and
 * setConnectedVpnProfile each queue their work on the main looper. Because of that, state and log
 * writes happen in the order they were posted, and listeners see them on one thread.
 * getStateStringRes and getLevel turn a state name into a string resource and a ConnectionLevel
 * for every state handed to listeners. Listeners sit in copy-on-write lists, so adding or removing
 * one during a callback does not disturb the loop in progress.
 */
package com.pelrizo.core;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.pelrizo.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import status.ConnectionLevel;

/**
 * The VPN state of the process. OpenVPNService reports here from its engine thread; listeners
 * are called on the main thread, except that a new state listener is told the current state at
 * once, on the caller's thread.
 */
public class VpnManager {
    /**
     * onStateChanged is the one required callback; the log and connected-profile callbacks have
     * empty defaults, so a listener may ignore them. Every call made in this class passes a null
     * intent.
     */
    public interface StateListener {
        void onStateChanged(String state, String logmessage, int localizedResId, ConnectionLevel level, Intent intent);

        default void onLogLine(String logline) {
        }

        default void onConnectedVpnChanged(String uuid) {
        }
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    /**
     * In this class it is written only inside updateState's posted task, so a read from another
     * thread can lag behind the latest updateState call until that task runs.
     */
    public static String currentState = "NOPROCESS";
    /** The region MainFragment asks the next server in after a failed one: none. */
    public static String defaultRegion = "";
    private static String currentMessage = "";
    private static String connectedProfileId;
    /**
     * A plain ArrayList: it is appended to only inside main-thread tasks. Nothing here trims it,
     * so it grows with every log line.
     */
    private static final List<String> logLines = new ArrayList<>();
    private static final CopyOnWriteArrayList<StateListener> stateListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<ByteCountListener> byteCountListeners = new CopyOnWriteArrayList<>();

    public static void addStateListener(StateListener listener) {
        // addIfAbsent keeps a listener from being registered twice; a duplicate add is not told
        // the current state again.
        if (stateListeners.addIfAbsent(listener))
            listener.onStateChanged(currentState, currentMessage, getStateStringRes(currentState), getLevel(currentState), null);
    }

    public static void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    public static void addByteCountListener(ByteCountListener listener) {
        byteCountListeners.addIfAbsent(listener);
    }

    /**
     * The five connecting steps map to the five connecting strings; NOPROCESS and states without
     * a text of their own (USER_VPN_PERMISSION_CANCELLED) map to state_noprocess.
     */
    public static int getStateStringRes(String state) {
        // Matching is exact and case-sensitive: "Exiting" is mixed case, so "EXITING" would fall
        // to the default, as would null-free unknown names.
        switch (state) {
            case "CONNECTING":
                return R.string.state_connecting;
            case "WAIT":
                return R.string.state_wait;
            case "AUTH":
                return R.string.state_auth;
            case "GET_CONFIG":
                return R.string.state_connecting_menu;
            case "ASSIGN_IP":
                return R.string.state_connecting_confirmed;
            case "CONNECTED":
                return R.string.state_connected;
            case "RECONNECTING":
                return R.string.state_reconnecting;
            case "Exiting":
                return R.string.state_exiting;
            case "USERPAUSE":
                return R.string.state_userpause;
            default:
                return R.string.state_noprocess;
        }
    }

    public static ConnectionLevel getLevel(String state) {
        // For example "AUTH" or "WAIT" reaches LEVEL_CONNECTING through the default, as does any
        // unknown state; LEVEL_AUTH_FAILED is never returned here.
        switch (state) {
            case "CONNECTED":
                return ConnectionLevel.LEVEL_CONNECTED;
            case "USERPAUSE":
                return ConnectionLevel.LEVEL_VPNPAUSED;
            case "NOPROCESS":
            case "Exiting":
            case "USER_VPN_PERMISSION_CANCELLED":
                return ConnectionLevel.LEVEL_NOTCONNECTED;
            default:
                return ConnectionLevel.LEVEL_CONNECTING;
        }
    }

    public static void updateState(final String state, final String message) {
        // State and message are assigned inside the posted task rather than at call time. A
        // listener added in between is therefore told the old state, then this change. The fields
        // are set before the loop, so a listener reading currentState sees the new value.
        post(() -> {
            currentState = state;
            currentMessage = message;
            for (StateListener listener : stateListeners)
                listener.onStateChanged(state, message, getStateStringRes(state), getLevel(state), null);
        });
    }

    public static void addLogLine(final String line) {
        post(() -> {
            logLines.add(line);
            for (StateListener listener : stateListeners)
                listener.onLogLine(line);
        });
    }

    /** A copy of the log so far; read it on the main thread, where the log grows. */
    public static List<String> getLogLines() {
        return new ArrayList<>(logLines);
    }

    public static void updateByteCount(final long in, final long out, final long diffIn, final long diffOut) {
        post(() -> {
            for (ByteCountListener listener : byteCountListeners)
                listener.updateByteCount(in, out, diffIn, diffOut);
        });
    }

    public static String getConnectedProfileId() {
        return connectedProfileId;
    }

    public static void setConnectedVpnProfile(final String uuid) {
        // The id is stored at once on the caller's thread, so getConnectedProfileId returns it
        // before the listeners are told on the main thread.
        connectedProfileId = uuid;
        post(() -> {
            for (StateListener listener : stateListeners)
                listener.onConnectedVpnChanged(uuid);
        });
    }

    private static void post(Runnable runnable) {
        // A new Handler on the main looper for each call; tasks posted from one thread run in
        // posting order once the main looper gets to them.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
