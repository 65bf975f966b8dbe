/*
 * Dialog button handler that dismisses the dialog, whichever button was pressed, and takes no
 * other action.
 */
package com.elvalio.itelmobiledialer.signup;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
    DismissDialogListener(SignupActivity activity)
    {
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
