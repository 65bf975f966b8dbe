/*
 * Stand-in for the device's location tracker. Nothing reads a location, and the app asks for no
 * location permission, so this tracker never starts the GPS. See README, "stubs/".
 */
package com.elvalio.itelmobiledialer.protocol.domain;

import android.content.Context;

public class GPSTracker {

    public GPSTracker(Context context) {
    }

    public void stopUsingGps() {
    }
}
