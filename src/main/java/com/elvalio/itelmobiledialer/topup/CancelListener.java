/*
 * Cancel handler for the top-up progress dialog: cancelling finishes the task's activity and shows
 * a short request-cancelled toast through the application context, which stays valid after the
 * activity finishes.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.DialogInterface;
import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public final class CancelListener implements DialogInterface.OnCancelListener {
    public final MobileTopUpActivity.TopUpTask task;

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        task.activity.finish();
        Toast.makeText(task.activity.getApplicationContext(), R.string.request_cancelled, Toast.LENGTH_SHORT).show();
    }

    public CancelListener(MobileTopUpActivity.TopUpTask topUpTask) {
        this.task = topUpTask;
    }
}
