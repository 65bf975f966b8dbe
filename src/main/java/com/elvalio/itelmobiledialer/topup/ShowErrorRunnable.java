package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

/**
 * Posted to the log screen's handler when the top-up server can't be reached, so the toast is
 * shown on the main thread.
 */
class ShowErrorRunnable implements Runnable {
    final TopUpLogReportActivity activity;

    ShowErrorRunnable(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
