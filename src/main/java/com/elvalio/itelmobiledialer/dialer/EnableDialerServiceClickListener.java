/*
 * Dialog button handler bound to a RootActivity: any press sets the static DialerService.running
 * flag true, then calls the activity's restartSipProvider.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.service.DialerService;

class EnableDialerServiceClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialerService.running = true;
        this.activity.restartSipProvider();
    }

    EnableDialerServiceClickListener(RootActivity rootActivity) {
        this.activity = rootActivity;
    }
}
