/*
 * Runnable that shows a long "not connected to server" toast using the submitting listener's
 * activity, meant to be posted to a main-thread handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class NotConnectedToast implements Runnable
{
    final TopUpSubmitClickListener task;

    NotConnectedToast (TopUpSubmitClickListener task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        Toast.makeText(task.activity, R.string.not_connected_to_server, Toast.LENGTH_LONG).show();
    }
}
