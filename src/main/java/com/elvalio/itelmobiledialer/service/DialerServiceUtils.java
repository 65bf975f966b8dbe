package com.elvalio.itelmobiledialer.service;

/**
 * The instance (SIM slot) suffix of the cached server-info file name: 0 means no suffix.
 */
public class DialerServiceUtils {
    public static int getSuffix(int instanceType) {
        return instanceType > 0 ? instanceType : 0;
    }

    public static int getSlot(int instance) {
        return getSuffix(instance);
    }
}
