/*
 * Dialog button handler that saves the typed operator code on the dialer screen and under op_code
 * in its preferences.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

class OpCodeDialogListener implements DialogInterface.OnClickListener {

    final ITelMobileDialerGUI gui;
    final EditText input;

    OpCodeDialogListener(ITelMobileDialerGUI parent, EditText editText) {
        super();
        gui = parent;
        input = editText;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        gui.operatorCode = input.getText().toString();
        gui.prefs.edit().putString("op_code", gui.operatorCode).commit();
        synchronized (gui) {
            // The dialer's parent must be a RootActivity, or this cast throws; that activity then
            // refreshes the balance with the new code.
            RootActivity activity = (RootActivity) gui.getParent();
            activity.requestBalanceRefresh();
        }
    }
}
