/*
 * Closes the alert on OK, and when finishOnOk was set, also switches the owner's activity to the
 * money transfer report fragment.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.content.DialogInterface;

class TransferConfirmListener implements DialogInterface.OnClickListener {
	final MoneyTransferInputFragment owner;
	final boolean finishOnOk;

	TransferConfirmListener(MoneyTransferInputFragment inputFragment, boolean b) {
		owner = inputFragment;
		finishOnOk = b;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (finishOnOk)
			((MoneyTransferActivity) owner.getActivity()).switchToMoneyTransferReportFragment();
	}
}
