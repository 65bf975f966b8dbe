package com.elvalio.itelmobiledialer.util;

/**
 * While the user shares the network logs, signalling sends and connects are held back. Nothing
 * in the app turns the sharing on, so it stays off.
 */
public class NetworkLogSharingManager {
    private static volatile boolean sharing;

    public static boolean canShareLogs() {
        return sharing;
    }
}
