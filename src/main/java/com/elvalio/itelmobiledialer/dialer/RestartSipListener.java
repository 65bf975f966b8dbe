/*
 * Dialog button handler on the splash screen that stores the typed operator code under op_code and
 * broadcasts a restart_sip_provider request on the dialer GUI's local action.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

class RestartSipListener implements DialogInterface.OnClickListener {

    final EditText input;
    final SplashScreen screen;

    RestartSipListener(SplashScreen splashScreen, EditText editText) {
        super();
        screen = splashScreen;
        input = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        String newCode = input.getText().toString();
        // commit writes synchronously, so the new code is saved before the restart request is
        // broadcast.
        screen.prefs.edit().putString("op_code", newCode).commit();
        synchronized (screen) {
            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            intent.putExtra("restart_sip_provider", "");
            LocalBroadcastManager.getInstance(screen).sendBroadcast(intent);
        }
    }
}
