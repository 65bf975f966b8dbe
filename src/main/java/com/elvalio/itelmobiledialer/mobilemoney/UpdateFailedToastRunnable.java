/*
 * Runnable that shows the update-failed alert as a long toast, using the activity held by an
 * UpdateFailedTask as its context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class UpdateFailedToastRunnable implements Runnable {
    final MoneyTransferActivity.UpdateFailedTask task;

    UpdateFailedToastRunnable(MoneyTransferActivity.UpdateFailedTask task) {
        this.task = task;
    }

    public void run() {
        Toast.makeText(
                task.activity,
                R.string.update_failed_alert,
                Toast.LENGTH_LONG
        ).show();
    }
}
