/*
 * Runnable that shows the connection-closed alert as a short toast. It uses the activity held by
 * the given LoginStatusTask as the toast's context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class ActionConnectionClosedToastRunnable implements Runnable {
    final MoneyTransferActivity.LoginStatusTask task;

    ActionConnectionClosedToastRunnable(MoneyTransferActivity.LoginStatusTask task) {
        this.task = task;
    }

    public void run() {
        Toast.makeText(
                task.activity,
                R.string.connection_closed_alert,
                Toast.LENGTH_SHORT
        ).show();
    }
}
