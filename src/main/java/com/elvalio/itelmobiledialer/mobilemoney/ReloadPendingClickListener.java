package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import db.ChatDatabase;

/**
 * The history page's reload button: asks the server for the status of the pending transfers, as
 * the reload menu item does.
 */
class ReloadPendingClickListener implements View.OnClickListener {
    final MoneyTransferLogFragment fragment;

    ReloadPendingClickListener(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String[] data = ChatDatabase.getInstance(fragment.getActivity()).getPhoneNumbers();
        if (data != null && data.length > 0 && !MoneyTransferActivity.transactionInProgress) {
            MoneyTransferLogFragment.reloadPending = true;
            ((MoneyTransferActivity) fragment.getActivity()).checkMobileMoneyStatus(data);
        } else if (data == null || data.length == 0) {
            Toast.makeText(fragment.getActivity(), R.string.no_pending_item_in_list, Toast.LENGTH_LONG).show();
        }
    }
}
