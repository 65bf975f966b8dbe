/*
 * Opens the password dialog only while the session socket is open. Each time, it clears the
 * previous entry, the error text and the error background left by a failed attempt. Otherwise it
 * shows the not-connected confirmation dialog instead.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class ShowPasswordDialogListener implements android.view.View.OnClickListener {
    final ConfirmationFragment fragment;

    public void onClick(View view) {
        if (MoneyTransferActivity.session.isSocketOpen()) {
            fragment.passwordDialog.show();
            fragment.confirmationPassword.setText("");
            fragment.errorMessageHolder.setText("");
            fragment.confirmationPassword.setBackgroundResource(R.drawable.edit_text_background);
        } else {
            ConfirmationFragment.showConfirmationDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
        }
    }

    ShowPasswordDialogListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }
}
