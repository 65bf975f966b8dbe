/*
 * On click, it clears the fragment's active flag and starts a contact pick for the transaction
 * number using request code 12321.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactNumberReader;

class TransactionNumberPickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;
    TransactionNumberPickListener(MoneyTransferInputFragment fragment){
        this.fragment = fragment;
    }
    public void onClick(View v) {
        fragment.active = false;
        ContactNumberReader.getInstance().pickContact(fragment, 12321);
    }
}
