/*
 * Sends the confirmed top-up request when the submit view is clicked. A new progress dialog
 * replaces any existing shared one. A background task then connects the activity's TopUpClient if
 * needed, builds a packet from the selected operator, the amount, the session sequence, the client
 * id and the p_2.b result, and writes it framed to the client's socket. Nothing here waits for a
 * reply. If connecting fails, the dialog is closed and NotConnectedToast is posted through the
 * activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import common.PacketWriter;
import app.logging.AppLogger;

import java.net.Socket;

import kotlin.reflect.p_2;

class TopUpSubmitClickListener implements View.OnClickListener
{
    final ConfirmTopUpActivity activity;

    TopUpSubmitClickListener(ConfirmTopUpActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View v)
    {
        new AsyncTask<String, Void, Void>()
        {
            @Override
            protected void onPreExecute()
            {
                // Dismissing first leaves only one shared dialog on screen, and making it
                // cancelable lets the user close it with back.
                TopUpClient.progressDialog.dismiss();
                TopUpClient.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
                TopUpClient.progressDialog.setCancelable(true);
            }
    
            @Override
            protected Void doInBackground(String... arg0)
            {
                if (!activity.topUpClient.isConnected()) activity.topUpClient.connect();
                if (activity.topUpClient.isConnected())
                {
                    Socket socket = activity.topUpClient.getSocket();
                    TopUpClient manager = activity.topUpClient;
                    // operatorIndex selects from the client's loaded operator list, and it is that
                    // operator's id, not the index, that goes into the packet.
                    int operatorId = manager.operatorList.operators.get(activity.operatorIndex).getId();
                    final String amount = activity.amount;
                    final String sequence = activity.topUpClient.session.sequence;
                    final String clientId = TopUpClient.clientId;
                    final String password = activity.topUpClient.credentials.password;
                    // The three strings are joined in exactly this order (password, clientId,
                    // secretKey) before being passed to p_2.b.
                    final String passwordHash = p_2.b(
                            password + TopUpClient.clientId + TopUpClient.secretKey);
                    AppLogger.instance.info("sendDialerTopupRequest ", new Object[0]);
                    // Fields are added between begin() and toBytes() under numeric tags. The bytes
                    // written to the socket are the result of PacketWriter.frame over that output.
                    PacketWriter writer = new PacketWriter(269);
                    writer.begin();
                    writer.putInt(802, operatorId);
                    writer.putString(773, amount);
                    writer.putString(774, sequence);
                    writer.putString(769, clientId);
                    writer.putString(770, passwordHash);

                    try
                    {
                        // A write failure is only logged, and the progress dialog stays open with
                        // no message shown to the user.
                        socket.getOutputStream().write(PacketWriter.frame(writer.toBytes()));
                    }
                    catch (Exception ex)
                    {
                        ex.printStackTrace();
                        AppLogger.instance.error("while writing socket closed!!", new Object[0]);
                    }

                } else {
                    TopUpClient.progressDialog.dismiss();
                    activity.handler.post(new NotConnectedToast(TopUpSubmitClickListener.this));
                }
                return null;
            }
        }.execute("");
    }
}
