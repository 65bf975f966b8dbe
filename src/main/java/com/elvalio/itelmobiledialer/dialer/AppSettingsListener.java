/*
 * Dialog button handler that cancels its dialog and opens the system app-details settings screen
 * for this app's own package.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class AppSettingsListener implements DialogInterface.OnClickListener {

    final StartUpActivtiy activity;

    AppSettingsListener(StartUpActivtiy parent) {
        super();
        this.activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
        intent.setData(Uri.fromParts("package", this.activity.getPackageName(), null));
        // Request code 1037 is the code StartUpActivtiy.onActivityResult checks, so coming back
        // from settings starts the permission request again.
        this.activity.startActivityForResult(intent, 1037);
    }
}
