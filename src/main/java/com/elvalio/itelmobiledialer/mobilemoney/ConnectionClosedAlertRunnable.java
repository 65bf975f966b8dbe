/*
 * Runnable that opens the activity's error dialog with the connection-closed alert. It takes both
 * the dialog's owner and its text from the DialerLoginTask's activity.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class ConnectionClosedAlertRunnable implements Runnable {
    final MoneyTransferActivity.DialerLoginTask task;

    ConnectionClosedAlertRunnable(MoneyTransferActivity.DialerLoginTask task) {
        this.task = task;
    }

    public void run() {
        MoneyTransferActivity.showErrorDialog(
                task.activity,
                task.activity.getString(R.string.connection_closed_alert)
        );
    }
}
