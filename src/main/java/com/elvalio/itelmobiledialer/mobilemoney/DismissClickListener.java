/*
 * Dialog button listener whose click only dismisses the dialog, with no screen change afterwards.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

class DismissClickListener implements android.content.DialogInterface.OnClickListener {
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    DismissClickListener(MoneyTransferActivity activity) {
    }
}
