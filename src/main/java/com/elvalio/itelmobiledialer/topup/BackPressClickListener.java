/*
 * Click listener that hands every click to ConfirmTopUpActivity.onBackPressed, so any view can act
 * as a back button.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

class BackPressClickListener implements View.OnClickListener
{
    final ConfirmTopUpActivity activity;

    BackPressClickListener (ConfirmTopUpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        activity.onBackPressed();
    }
}
