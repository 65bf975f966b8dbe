/*
 * Turns a tap on a number row's SMS button into a request to start a message. The row's number is
 * cut down to its digits and sent as the "startsms" extra on the same local broadcast action the
 * call button uses.
 */
package com.elvalio.itelmobiledialer.phonebook;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.view.View;

public final class SmsClickListener implements View.OnClickListener {
    public final ShowDetailsActivity.NumberListAdapter numberListAdapter;
    /**
     * The holder is read at click time, so a recycled row sends the number it now shows.
     */
    public final ShowDetailsActivity.NumberRowHolder numberRowHolder;

    public SmsClickListener(ShowDetailsActivity.NumberListAdapter numberListAdapter, ShowDetailsActivity.NumberRowHolder numberRowHolder) {
        this.numberListAdapter = numberListAdapter;
        this.numberRowHolder = numberRowHolder;
    }

    @Override
    public final void onClick(View view) {
        // The adapter was created with the activity as its context
        ShowDetailsActivity activity = (ShowDetailsActivity) numberListAdapter.getContext();
        // Keep only the digits of the number
        String digits = numberRowHolder.number.replaceAll("\\D", "");
        // For example "+44 20 7946-0000" is sent as "442079460000"; the action matches the call
        // button's, and only the extra name says which kind of request it is.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startsms", digits);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
