package com.elvalio.itelmobiledialer.phonebook;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Intent;
import android.view.View;

/**
 * Asks the dialer screen to open a message to the row's number by a local broadcast.
 */
public final class SmsClickListener implements View.OnClickListener {
    public final ShowDetailsActivity.NumberListAdapter f$0;
    public final ShowDetailsActivity.NumberRowHolder f$1;

    public SmsClickListener(ShowDetailsActivity.NumberListAdapter numberListAdapter, ShowDetailsActivity.NumberRowHolder numberRowHolder) {
        this.f$0 = numberListAdapter;
        this.f$1 = numberRowHolder;
    }

    @Override
    public final void onClick(View view) {
        ShowDetailsActivity.NumberListAdapter numberListAdapter = this.f$0;
        ShowDetailsActivity.NumberRowHolder numberRowHolder = this.f$1;
        // The adapter was created with the activity as its context
        ShowDetailsActivity activity = (ShowDetailsActivity) numberListAdapter.getContext();
        // Keep only the digits of the number
        String replaceAll = numberRowHolder.number.replaceAll("\\D", "");
        int i = ShowDetailsActivity.DEFAULT_VALUE;
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The "startsms" extra selects a message instead of the call that "startcall" starts.
        intent.putExtra("startsms", replaceAll);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }
}
