/*
 * Handles the confirm button of the password dialog. When the session socket is open and the typed
 * text equals the password saved in the MobileDialer preferences, it dismisses the dialog, shows a
 * progress dialog, arms a one-minute timeout and starts SendTransactionTask. A wrong password
 * keeps the dialog open and marks the error. A closed socket replaces the dialog with a
 * not-connected message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.ProgressDialog;
import android.view.View;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class ConfirmPasswordListener implements android.view.View.OnClickListener {

    public void onClick(View view) {
        if (MoneyTransferActivity.session.isSocketOpen()) {
            android.content.SharedPreferences settings = fragment.getActivity().getSharedPreferences("MobileDialer", 0);
            // The typed text is compared with the stored value exactly, with no trimming.
            if (fragment.confirmationPassword.getText().toString().equals(settings.getString("password", ""))) {
                fragment.passwordDialog.dismiss();
                String text = fragment.getString(R.string.your_transaction_is_processing);
                // The progress dialog is held statically on ConfirmationFragment, so the timeout
                // below checks the same instance that this click created.
                ConfirmationFragment.progressDialog = ProgressDialog.show(fragment.getActivity(), "", "", true);
                ConfirmationFragment.progressDialog.setMessage(text);
                MoneyTransferActivity.transactionInProgress = true;
                // give up waiting for the transaction response after one minute
                fragment.handler.postDelayed(new Runnable() {

                    public void run() {
                        // The timeout acts only if the dialog is still showing after 60000 ms,
                        // meaning nothing dismissed it in that time. It then reports the transfer
                        // as still processing, clears the in-progress flag and closes the shared
                        // connection.
                        if (ConfirmationFragment.progressDialog != null && ConfirmationFragment.progressDialog.isShowing()) {
                            ConfirmationFragment.progressDialog.dismiss();
                            ConfirmationFragment.showConfirmationDialog(fragment, fragment.getString(R.string.your_transaction_is_processing_check_status_later), false);
                            MoneyTransferActivity.transactionInProgress = false;
                            MobileMoneyClient.getInstance(fragment.getActivity()).closeConnection();
                        }
                    }
                }, 60000L);
                (fragment.new SendTransactionTask()).execute(new Void[0]);
            } else {
                // The password dialog stays open so the user can retry; ShowPasswordDialogListener
                // resets this text and the background the next time the dialog opens.
                fragment.errorMessageHolder.setText(R.string.password_is_not_correct);
                fragment.confirmationPassword.setBackgroundResource(R.drawable.edit_text_background_error);
            }
        } else {
            fragment.passwordDialog.dismiss();
            ConfirmationFragment.showConfirmationDialog(fragment, fragment.getString(R.string.not_connected_to_server), true);
        }
    }

    final ConfirmationFragment fragment;

    ConfirmPasswordListener(ConfirmationFragment fragment) {
        this.fragment = fragment;
    }
}
