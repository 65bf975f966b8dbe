package com.elvalio.itelmobiledialer.mobilemoney;

import android.view.View;

/**
 * Starts a new transfer from the history page: logs in to the mobile money server, whose country
 * list reply opens the input page.
 */
class NewTransferClickListener implements View.OnClickListener {
    final MoneyTransferLogFragment fragment;

    NewTransferClickListener(MoneyTransferLogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((MoneyTransferActivity) fragment.getActivity()).requestDialerLogin();
    }
}
