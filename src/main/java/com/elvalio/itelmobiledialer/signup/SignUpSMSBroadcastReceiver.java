/*
 * A broadcast receiver whose onReceive does nothing with any intent it is given.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SignUpSMSBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
