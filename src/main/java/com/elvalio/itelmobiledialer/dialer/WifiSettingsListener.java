/*
 * Dialog button handler that opens the system Wi-Fi settings and sets the root activity's
 * pendingRestart flag to true.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

class WifiSettingsListener implements DialogInterface.OnClickListener {

    final RootActivity activity;

    WifiSettingsListener(RootActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent("android.settings.WIFI_SETTINGS"));
        activity.pendingRestart = true;
    }

}
