/*
 * Cancel handler that removes managed dialog 102 from the invite activity, so that dialog is built
 * afresh the next time it is shown.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class InviteDialogCancelListener implements DialogInterface.OnCancelListener {

    final InviteFriendsActivity activity;

    InviteDialogCancelListener(InviteFriendsActivity parent) {
        super();
        activity = parent;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        this.activity.removeDialog(102);
    }
}
