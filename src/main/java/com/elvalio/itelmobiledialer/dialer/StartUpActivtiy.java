/*
 * Start-up screen that gates the app on runtime permissions. onCreate asks for the contact
 * permission; a grant leads to a Dexter check of seven further permissions, whose listener opens
 * RootActivity, asks again or points to app settings. Returning from settings with request code
 * 1037 starts the cycle over.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.iftalab.runtimepermission.request.PermissionRequestBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class StartUpActivtiy extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;
    /**
     * Set by requestContactPermission and read by requestAppPermissions, so the contact request
     * must run first or Dexter receives a null listener.
     */
    private MultiplePermissionsListener permissionListener;

    static void requestAppPermissions(final StartUpActivtiy activity) {

        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.RECEIVE_BOOT_COMPLETED,
                        Manifest.permission.ACCESS_WIFI_STATE,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.CALL_PHONE,
                        Manifest.permission.RECORD_AUDIO
                ).withListener(activity.permissionListener)
                .check();
    }

    final void requestContactPermission() {
        // Built before the request, so the listener is ready when the grant callback calls
        // requestAppPermissions.
        permissionListener = new PermissionResultListener(this);
        PermissionRequestBuilder.with(this)
                .request(this, new PermissionDialogCallback(this), null, getString(R.string.contact_permission_message_body));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1037 is the code AppSettingsListener uses to open app settings; results for any other
        // code are ignored.
        if (requestCode == 1037) {
            getString(R.string.app_permission_message_denied);
            requestContactPermission();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setTransparentStatusBar(this);
        setContentView(R.layout.startup_activity);

        requestContactPermission();
    }
}
