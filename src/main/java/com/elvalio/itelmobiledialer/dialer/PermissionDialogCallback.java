/*
 * Permission request callback: a grant moves on to the Dexter check of the remaining app
 * permissions, and a denial shows a non-cancelable alert.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;

import permission.PermissionCallback;

class PermissionDialogCallback implements PermissionCallback {

    final StartUpActivtiy activity;

    PermissionDialogCallback(StartUpActivtiy parent) {
        super();
        this.activity = parent;
    }

    @Override
    public void onPermissionDenied() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // Yes exits through ExitAppListener; No asks again through PermissionRetryListener, which
        // builds a new callback of this type, so the alert returns on each denial.
        builder.setMessage("Without this permission application can not proceed.Do you want to exit this application ?").setCancelable(false).setPositiveButton("Yes", new ExitAppListener(this.activity)).setNegativeButton("No", new PermissionRetryListener(this.activity));
        AlertDialog dialog = builder.create();
        dialog.setTitle("Alert");
        dialog.show();
    }

    @Override
    public void onPermissionGranted() {
        StartUpActivtiy.requestAppPermissions(this.activity);
    }
}
