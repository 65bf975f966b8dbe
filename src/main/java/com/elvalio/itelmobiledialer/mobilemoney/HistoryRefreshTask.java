/*
 * Rebuilds the owning fragment's history list from a fresh transactions cursor read from
 * ChatDatabase, grouped on the "date" column, when posted to a Handler after status updates.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import db.ChatDatabase;

class HistoryRefreshTask implements Runnable {

	final MoneyTransferLogFragment fragment;

	HistoryRefreshTask(MoneyTransferLogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		MoneyTransferLogFragment owner = this.fragment;
		MoneyTransferLogFragment.HistoryAdapter adapter = owner.new HistoryAdapter(ChatDatabase.getInstance(owner.getActivity()).getTransactions(), "date");
		this.fragment.historyList.setAdapter(adapter);
	}
}
