/*
 * Sends the confirmed top-up request when the submit view is clicked. A new progress dialog
 * replaces any existing shared one. A background task then connects the activity's TopUpClient if
 * needed, builds a packet from the selected operator, the mobile number, the accepted amount, the client
 * id and the request hash, and writes it framed to the client's socket. Nothing here waits for a
 * reply. If connecting fails, the dialog is closed and NotConnectedToast is posted through the
 * activity's handler.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import app.logging.AppLogger;

import java.net.Socket;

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
                if (!activity.client.isConnected()) activity.client.connect();
                if (activity.client.isConnected())
                {
                    Socket socket = activity.client.getSocket();
                    // operatorIndex selects from the client's loaded operator list, and it is that
                    // operator's id, not the index, that goes into the packet.
                    int operatorId = activity.client.operatorList.operators.get(activity.operatorIndex).getId();
                    final String mobile = activity.mobile;
                    final String amount = activity.client.amountDetails.topUpAmount;
                    final String clientId = TopUpClient.clientId;
                    final String password = activity.client.password;
                    // The three strings are joined in exactly this order (password, clientId,
                    // secretKey) before being hashed.
                    final String passwordHash = ProtocolUtils.hash(
                            password + TopUpClient.clientId + TopUpClient.secretKey);
                    AppLogger.instance.info("sendDialerTopupRequest ", new Object[0]);
                    // Fields are added between start() and build() under numeric tags. The bytes
                    // written to the socket are the result of PacketWriter.toBytes over that output.
                    PacketWriter writer = new PacketWriter(269);
                    writer.start();
                    writer.putInt(802, operatorId);
                    writer.putString(773, mobile);
                    writer.putString(774, amount);
                    writer.putString(769, clientId);
                    writer.putString(770, passwordHash);

                    try
                    {
                        // A write failure is only logged, and the progress dialog stays open with
                        // no message shown to the user.
                        socket.getOutputStream().write(PacketWriter.toBytes(writer.build()));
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
