/*
 * Submit handler for the transfer input form. It copies the number, amount and notification inputs
 * into the fragment's fields and validates them. When they are valid, it sends the transfer if the
 * session socket is open or connects first otherwise. When they are not, it highlights the first
 * failing field, moves focus to it and shows a matching message.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class SubmitClickListener implements View.OnClickListener {
    final MoneyTransferInputFragment fragment;

    SubmitClickListener(MoneyTransferInputFragment fragment){
        this.fragment = fragment;
    }

    public void onClick(View v) {

        // Validation starts out false when no transaction types are loaded, and later checks can
        // only lower it further.
        boolean valid= fragment.transactionTypeNames.size() != 0;
        fragment.transactionNumber = fragment.transactionNumberInput.getText().toString();

        // An empty transaction number makes the form invalid.
        if (fragment.transactionNumber.length() != 0) {
        } else {
            valid = false;
        }

        // An empty amount skips parsing, so amountState is not updated on that path.
        fragment.amount = fragment.amountInput.getText().toString();
        if (fragment.amount.length() != 0) {
            float amount = 0;
            try
            {
                amount = Float.parseFloat(fragment.amount);
                // amountState records the amount outcome for the error branch: 0 means zero, 1
                // means usable, -1 means not a number; for example "0.0" gives 0 and "abc" gives
                // -1.
                boolean zeroAmount = (amount == 0);
                valid = valid && !zeroAmount;
                if (zeroAmount) {
                    fragment.amountState = 0;
                } else {
                    fragment.amountState = 1;
                }
            }
            catch(NumberFormatException nfe)
            {
                valid = false;
                fragment.amountState = -1;
            }
        } else
            valid = false;

        // The notification number is stored but not validated; an empty value is allowed.
        fragment.notificationNumber = fragment.notificationNumberInput.getText().toString();

        // An open socket picks SendTransferTask, otherwise ConnectTask.
        if(valid) {
            if(MoneyTransferActivity.session.isSocketOpen()){
                // Both tasks are inner classes of the fragment, hence the fragment.new syntax.
                fragment.new SendTransferTask().execute();
            }
            else{
                fragment.new ConnectTask().execute();
            }
        }
        else {
            // The checks run in a fixed order and only the first failure is reported. For example,
            // an empty number plus an empty amount shows only the account-number message. Each
            // branch also resets the other fields' backgrounds to normal.
            String errorMessage="";
            if(fragment.transactionTypeNames.size() == 0){
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.transactionTypeSpinner.requestFocus();
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                errorMessage = fragment.getString(R.string.not_available);
            }
            else if(fragment.transactionNumber.length() == 0){
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.accountNumberHolder.requestFocus();
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background);
                errorMessage = fragment.getString(R.string.give_account_number);
            }
            else if(fragment.amount.length() == 0){
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountInput.requestFocus();
                errorMessage = fragment.getString(R.string.give_amount);
            }
            else if(fragment.amountState == 0){
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountInput.requestFocus();
                errorMessage = fragment.getString(R.string.zero_amount_alert);
            }
            else if(fragment.amountState == -1){
                fragment.transactionTypeSpinner.setBackgroundResource(R.drawable.edit_text_background);
                fragment.accountNumberHolder.setBackgroundResource(R.drawable.edit_text_background);
                fragment.amountInput.setBackgroundResource(R.drawable.edit_text_background_error);
                fragment.amountInput.requestFocus();
                errorMessage = fragment.getString(R.string.invalid_amount);
            }
            else {
                return;
            }
            MoneyTransferInputFragment.showMessage(fragment, errorMessage, false);
        }
    }
}
