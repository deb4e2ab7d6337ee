package status;

/**
 * How far the VPN is from carrying traffic; VpnManager derives it from each state.
 */
public enum ConnectionLevel {
    LEVEL_CONNECTED,
    LEVEL_VPNPAUSED,
    LEVEL_CONNECTING,
    LEVEL_NOTCONNECTED,
    LEVEL_AUTH_FAILED
}
