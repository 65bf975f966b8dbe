/*
 * Runnable showing the long not-connected toast against a TopUpTask's activity, meant to be posted
 * to a handler rather than run on a background thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public final class CountryRequestNotConnectedToast implements Runnable {
    public final MobileTopUpActivity.TopUpTask task;

    @Override
    public final void run() {
        Toast.makeText(task.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }

    public CountryRequestNotConnectedToast(MobileTopUpActivity.TopUpTask topUpTask) {
        this.task = topUpTask;
    }
}
