/*
 * Empties the mobile number field, then asks ContactNumberReader to pick a contact for the
 * activity with request code 12321.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

import com.elvalio.itelmobiledialer.util.ContactNumberReader;

class ClearClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    ClearClickListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.mobileInput.setText("");
        ContactNumberReader.getInstance().pickContact(activity, 12321);
    }
}
