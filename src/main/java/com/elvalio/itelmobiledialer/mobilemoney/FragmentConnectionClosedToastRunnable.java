/*
 * Runnable that shows the connection-closed alert as a short toast for a SendTransactionTask. It
 * uses the activity of the task's fragment as the context.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class FragmentConnectionClosedToastRunnable implements java.lang.Runnable {
    final ConfirmationFragment.SendTransactionTask task;

    FragmentConnectionClosedToastRunnable(ConfirmationFragment.SendTransactionTask task) {
        this.task = task;
    }

    public void run() {
        Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
    }
}
