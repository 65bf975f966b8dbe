/*
 * Dialog button handler that exits the app by broadcasting an exit request on the local
 * splash_intent action and then finishing the start-up activity.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class ExitAppListener implements DialogInterface.OnClickListener {

    final StartUpActivtiy activity;

    ExitAppListener(StartUpActivtiy parent) {
        super();
        this.activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent("splash_intent");
        // Receivers can only test that the exit extra is present; its value is empty.
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
        this.activity.finish();
    }
}
