/*
 * Cancel handler whose onCancel does nothing, so cancelling the dialog leaves the invite screen as
 * it was.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

class InviteNoOpCancelListener implements DialogInterface.OnCancelListener {

    InviteNoOpCancelListener(InviteFriendsActivity activity) {
        super();
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
    }
}
