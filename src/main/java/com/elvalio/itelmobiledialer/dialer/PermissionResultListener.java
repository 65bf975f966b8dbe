/*
 * Handles the outcome of the Dexter permission check. A permanent denial shows a dialog that leads
 * to app settings or exits, other denials go back to the contact permission request, and a full
 * grant opens RootActivity and closes the start-up screen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.content.Intent;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.List;

class PermissionResultListener implements MultiplePermissionsListener {

    final StartUpActivtiy activity;

    PermissionResultListener(StartUpActivtiy parent) {

        super();
        this.activity = parent;
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continues at once without showing any rationale, so the system prompt appears again
        // directly.
        token.continuePermissionRequest();
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {

        // Tested first because a permanently denied permission can no longer be requested here;
        // the dialog offers the settings screen instead.
        if (report.isAnyPermissionPermanentlyDenied()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.need_permission));
            builder.setMessage(activity.getString(R.string.go_to_settings));
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(R.string.go_to_settings_btn), new AppSettingsListener(activity));
            builder.setNegativeButton(activity.getString(R.string.cancel), new PermissionExitListener(activity));
            builder.show();
        } else if (!report.areAllPermissionsGranted()) {
            activity.requestContactPermission();
        } else if (report.areAllPermissionsGranted()) {
            activity.startActivity(new Intent(activity, RootActivity.class));
            // Zero for both animations removes the transition, and it is repeated after finish so
            // closing the screen shows none either.
            activity.overridePendingTransition(0, 0);
            //finish self activity
            activity.finish();
            activity.overridePendingTransition(0, 0);
        }


    }

}
