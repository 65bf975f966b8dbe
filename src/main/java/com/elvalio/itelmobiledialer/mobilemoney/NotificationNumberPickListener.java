/*
 * On click, it clears the fragment's active flag and starts a contact pick for the notification
 * number.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactNumberReader;

class NotificationNumberPickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    NotificationNumberPickListener(MoneyTransferInputFragment fragment){
        this.fragment = fragment;
    }

    public void onClick(View v) {
        fragment.active = false;
        // Request code 12323 differs from the 12321 used by TransactionNumberPickListener, so
        // results for the two fields can be told apart.
        ContactNumberReader.getInstance().pickContact(fragment, 12323);
    }
}
