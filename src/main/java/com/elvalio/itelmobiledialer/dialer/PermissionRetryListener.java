/*
 * Dialog button handler that requests the contact permission again, passing a new
 * PermissionDialogCallback so a further denial brings back the same exit-or-retry alert.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.iftalab.runtimepermission.request.PermissionRequestBuilder;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class PermissionRetryListener implements DialogInterface.OnClickListener {

    final StartUpActivtiy activity;

    PermissionRetryListener(StartUpActivtiy parent) {
        super();
        this.activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        PermissionRequestBuilder.with(this.activity).request(this.activity, new PermissionDialogCallback(this.activity), null, this.activity.getString(R.string.contact_permission_message_body));
    }
}
