/*
 * Dialog button handler that removes managed dialog 102 from the invite activity, so the dialog is
 * rebuilt on its next showing.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class InviteDismissListener implements DialogInterface.OnClickListener {

    final InviteFriendsActivity activity;

    InviteDismissListener(InviteFriendsActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        this.activity.removeDialog(102);
    }

}
