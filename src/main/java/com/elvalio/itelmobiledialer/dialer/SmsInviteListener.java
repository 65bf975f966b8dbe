/*
 * Dialog button handler that sends a local sendsms broadcast on the dialer GUI action carrying the
 * typed number and the app's invite text, for a receiver to send as an SMS.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.util.IntentFactory;

class SmsInviteListener implements DialogInterface.OnClickListener {

    final InviteFriendsActivity activity;
    final EditText input;

    SmsInviteListener(InviteFriendsActivity activity, EditText editText) {
        super();
        this.activity = activity;
        input = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        String enteredNumber = input.getText().toString();

        // An empty field sends no broadcast.
        if (enteredNumber.length() != 0) {
            String[] numbers = {
                    enteredNumber
            };

            Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
            // Receivers get the recipient under to1 as a one-element String array, not a plain
            // String.
            intent.putExtra("to1", numbers);
            intent.putExtra("compose", this.activity.getString(R.string.sms_content));
            LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
        }
    }
}
