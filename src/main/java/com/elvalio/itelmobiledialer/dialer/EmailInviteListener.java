/*
 * Dialog button handler that opens a send intent to the one address typed in, prefilled with the
 * app's invite subject and body text.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

class EmailInviteListener implements DialogInterface.OnClickListener {
    final InviteFriendsActivity activity;
    final EditText input;

    EmailInviteListener(InviteFriendsActivity activity, EditText editText) {
        super();
        this.activity = activity;
        input = editText;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        String enteredEmail = input.getText().toString();
        // An empty field starts nothing.
        if (enteredEmail.length() != 0) {
            String[] emailAddress = {
                    enteredEmail
            };

            Intent emailIntent = new Intent("android.intent.action.SEND");
            emailIntent.setType("plain/text");
            emailIntent.putExtra("android.intent.extra.SUBJECT", this.activity.getString(R.string.email_subject));
            emailIntent.putExtra("android.intent.extra.TEXT", this.activity.getString(R.string.email_content));
            // The EMAIL extra holds an array of addresses, so the single entered address goes in
            // as a one-element array.
            emailIntent.putExtra("android.intent.extra.EMAIL", emailAddress);
            this.activity.startActivity(emailIntent);
        }
    }
}
