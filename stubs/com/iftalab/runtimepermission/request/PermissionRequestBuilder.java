/*
 * Stand-in for the outside runtime-permission helper (com.iftalab runtimepermission), which no
 * registry serves. It asks for the contacts permissions: a rationale dialog first, then the system
 * request through Dexter (served by Maven Central). See README, "Permission helper".
 */
package com.iftalab.runtimepermission.request;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

import permission.PermissionCallback;

public final class PermissionRequestBuilder {

    /** The contacts permissions: the app reads the phone book and its sync adapter writes it. */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
    };

    private final Activity activity;

    private PermissionRequestBuilder(Activity activity) {
        this.activity = activity;
    }

    public static PermissionRequestBuilder with(Activity activity) {
        return new PermissionRequestBuilder(activity);
    }

    /**
     * Shows the rationale (title may be null) and, once the user goes on, asks the system; the
     * callback hears granted only when every permission is granted. Backing out of the rationale
     * counts as denied.
     */
    public void request(final Activity host, final PermissionCallback callback, String title,
            String rationale) {
        if (granted(host)) {
            callback.onPermissionGranted();
            return;
        }
        new AlertDialog.Builder(host)
                .setTitle(title)
                .setMessage(rationale)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> ask(host, callback))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> callback.onPermissionDenied())
                .show();
    }

    private static boolean granted(Activity host) {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(host, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void ask(Activity host, final PermissionCallback callback) {
        Dexter.withActivity(host)
                .withPermissions(PERMISSIONS)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (report.areAllPermissionsGranted()) {
                            callback.onPermissionGranted();
                        } else {
                            callback.onPermissionDenied();
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list,
                            PermissionToken token) {
                        // The rationale has been shown already, before the request.
                        token.continuePermissionRequest();
                    }
                })
                .check();
    }
}
