/*
 * Dialog button handler that cancels the dialog and finishes the start-up activity, ending the
 * permission flow.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class PermissionExitListener implements DialogInterface.OnClickListener {
    final StartUpActivtiy activity;

    PermissionExitListener(StartUpActivtiy activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.cancel();
        this.activity.finish();
    }
}
