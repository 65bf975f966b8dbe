/*
 * Shows the short connection-closed toast in the activity of the given transfer task's fragment,
 * and is meant to be posted to a main-thread handler.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class ConnectionClosedToast implements Runnable {
	final MoneyTransferInputFragment.SendTransferTask task;

	ConnectionClosedToast(MoneyTransferInputFragment.SendTransferTask sendTransferTask) {
		task = sendTransferTask;
	}

	@Override
	public void run() {
		Toast.makeText(task.fragment.getActivity(), R.string.connection_closed_alert, Toast.LENGTH_SHORT).show();
	}
}
