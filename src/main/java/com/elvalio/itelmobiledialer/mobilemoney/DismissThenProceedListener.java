/*
 * Dialog button listener that always dismisses the dialog. Only when it was built with proceed set
 * to true does it then switch the activity to the money transfer report fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

class DismissThenProceedListener implements android.content.DialogInterface.OnClickListener {
    final MoneyTransferActivity activity;
    final boolean proceed;

    DismissThenProceedListener(MoneyTransferActivity activity, boolean proceed) {
        this.activity = activity;
        this.proceed = proceed;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (proceed)
            activity.switchToMoneyTransferReportFragment();
    }
}
