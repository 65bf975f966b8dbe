/*
 * Click handler for a dialog button that dismisses the dialog and then leaves the app through
 * SignupActivityWithSMS.exitApp, which also finishes the signup screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.view.View;

class DialogExitClickListener implements View.OnClickListener
{
    final SignupActivityWithSMS activity;
    final Dialog dialog;

    DialogExitClickListener(SignupActivityWithSMS activity, Dialog dialog)
    {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v)
    {
        dialog.dismiss();
        SignupActivityWithSMS.exitApp(activity);
    }
}
