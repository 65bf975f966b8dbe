/*
 * Cancel handler for a RootActivity dialog: cancelling the dialog makes the activity exit the app
 * through exitApp.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class RootCancelListener implements DialogInterface.OnCancelListener {
    final RootActivity activity;

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.exitApp();
    }

    RootCancelListener(RootActivity rootActivity) {
        this.activity = rootActivity;
    }
}
