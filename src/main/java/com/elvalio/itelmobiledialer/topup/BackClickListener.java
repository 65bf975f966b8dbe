/*
 * Back button handler for a two-step screen: at step 1 it returns to step 0 and re-enables the
 * country spinner; at any other step it finishes the activity.
 */
package com.elvalio.itelmobiledialer.topup;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    BackClickListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.step == 1) {
            activity.countrySpinner.setEnabled(true);
            activity.step = 0;
        } else {
            activity.finish();
        }
    }
}
