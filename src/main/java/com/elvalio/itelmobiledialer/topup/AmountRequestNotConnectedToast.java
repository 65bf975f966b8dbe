/*
 * Runnable that shows the long not-connected toast using the activity held by a
 * TopUpClickListener; it is posted to a handler, not run on the background task.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class AmountRequestNotConnectedToast implements Runnable {
    final TopUpClickListener listener;

    AmountRequestNotConnectedToast(TopUpClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        Toast.makeText(this.listener.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
