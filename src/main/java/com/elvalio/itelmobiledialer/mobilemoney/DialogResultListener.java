/*
 * Dialog button listener for ConfirmationFragment's result dialogs. It first dismisses the dialog,
 * then moves the hosting activity to a new screen.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

class DialogResultListener implements android.content.DialogInterface.OnClickListener {
    final ConfirmationFragment fragment;
    final boolean showMessage;

    DialogResultListener(ConfirmationFragment fragment, boolean showMessage) {
        this.fragment = fragment;
        this.showMessage = showMessage;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // true goes back to the transfer input screen and false opens the report screen. The host
        // must be a MoneyTransferActivity, or the cast fails.
        if (showMessage)
            ((MoneyTransferActivity) fragment.getActivity()).switchToMoneyTransferInputFragment();
        else
            ((MoneyTransferActivity) fragment.getActivity()).switchToMoneyTransferReportFragment();
    }
}
