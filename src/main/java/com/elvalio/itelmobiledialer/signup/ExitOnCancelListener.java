/*
 * Cancel handler that treats cancelling a dialog, such as by back or an outside touch, like an
 * exit: it dismisses the dialog and calls SignupActivityWithSMS.exitApp.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

class ExitOnCancelListener implements DialogInterface.OnCancelListener
{
    final SignupActivityWithSMS activity;

    ExitOnCancelListener(SignupActivityWithSMS activity)
    {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        dialog.dismiss();
        SignupActivityWithSMS.exitApp(activity);
    }
}
