/*
 * Static one-way flag: markInitialized sets it, isInitialized reads it, and nothing here clears
 * it.
 */
package com.elvalio.itelmobiledialer.util;

public class StartupFlag {

    private static boolean isInitialized = false;

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static void markInitialized() {
        isInitialized = true;
    }
}
