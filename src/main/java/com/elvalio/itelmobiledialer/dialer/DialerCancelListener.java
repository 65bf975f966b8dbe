/*
 * Cancel handler that resets the dialer screen through ITelMobileDialerGUI.resetDialer whenever
 * its dialog is cancelled.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class DialerCancelListener implements DialogInterface.OnCancelListener {

    final ITelMobileDialerGUI gui;

    DialerCancelListener(ITelMobileDialerGUI parent) {
        super();
        gui = parent;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        ITelMobileDialerGUI.resetDialer(this.gui);
    }
}
