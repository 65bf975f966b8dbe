/*
 * Dialog button handler that starts SettingsActivity for a result from its RootActivity, with
 * extra started_from set to root_empty_alert and request code 100010 identifying the returned
 * result.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;

class OpenSettingsClickListener implements DialogInterface.OnClickListener {
    final RootActivity activity;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(this.activity, SettingsActivity.class);
        intent.putExtra("started_from", "root_empty_alert");
        this.activity.startActivityForResult(intent, 100010);
    }

    OpenSettingsClickListener(RootActivity rootActivity) {
        this.activity = rootActivity;
    }
}
