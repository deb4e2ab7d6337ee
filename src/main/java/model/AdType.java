package model;

/**
 * Ad types in AdModule's numbering: the ordinal is the type number its methods take.
 */
public enum AdType {
    INTERSTITIAL,
    CONNECTED,
    DISCONNECTED,
    LOADING,
    TRANSITION,
    FREE_TIME,
    REWARDED,
    APP_OPEN
}
