package com.elvalio.itelmobiledialer.util;

/**
 * Whether the network log is being shared; while it is, the signalling sockets hold back their
 * traffic. Sharing is never switched on in this build, so the sockets always run.
 */
public final class NetworkLogSharingManager {

    private static volatile boolean sharing;

    private NetworkLogSharingManager() {
    }

    public static boolean canShareLogs() {
        return sharing;
    }
}
