/*
 * Turns a tap on a number row's call button into a call request. The row's number is cut down to
 * its digits and sent as the "startcall" extra of a local broadcast, so only receivers registered
 * with LocalBroadcastManager in this app get it.
 */
package com.elvalio.itelmobiledialer.phonebook;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.view.View;

public final class CallClickListener implements View.OnClickListener {
    public final ShowDetailsActivity.NumberListAdapter numberListAdapter;
    /**
     * The holder is read when the button is clicked, so after the row is recycled the current
     * number is sent, not the one shown when the listener was made.
     */
    public final ShowDetailsActivity.NumberRowHolder numberRowHolder;

    public CallClickListener(ShowDetailsActivity.NumberListAdapter numberListAdapter, ShowDetailsActivity.NumberRowHolder numberRowHolder) {
        this.numberListAdapter = numberListAdapter;
        this.numberRowHolder = numberRowHolder;
    }

    @Override
    public final void onClick(View view) {
        // The adapter was created with the activity as its context
        ShowDetailsActivity activity = (ShowDetailsActivity) numberListAdapter.getContext();
        // Keep only the digits of the number
        String digits = numberRowHolder.number.replaceAll("\\D", "");
        // For example "+1 (555) 010-2030" is sent as "15550102030", so the plus sign is lost too.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startcall", digits);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
