package com.elvalio.itelmobiledialer.util;

/**
 * The state of the one call SIPProvider handles at a time.
 */
public enum CallState {
    READY,
    INITIATING,
    _183_PROGRESS,
    RINGING,
    INCOMING,
    CONNECTED,
    DISCONNECTING
}
