/*
 * On each spinner selection, requests the operator list for the chosen country from the top-up
 * server on a background task. onPreExecute swaps in a fresh cancelable progress dialog on the UI
 * thread, and doInBackground connects if needed and writes the request. The reply arrives later
 * through the client's reader thread and the operator-list broadcast.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.net.Socket;

import app.logging.AppLogger;

class OperatorSpinnerListener implements AdapterView.OnItemSelectedListener {
    final MobileTopUpActivity activity;

    OperatorSpinnerListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The position indexes countryList.countries, so the spinner items must be in the same
        // order as the parsed country list, and that list must already be loaded.
        AsyncTask spinnerTask = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                if (!activity.client.isConnected()) {
                    activity.client.connect();
                }
                if (activity.client.isConnected()) {
                    Socket currentSocket = activity.client.getSocket();

                    // Same hash input order as every other request: password, then clientId, then
                    // secretKey.
                    String password = activity.client.countryList.password;
                    String clientId = activity.client.clientId;
                    String secretKey = activity.client.secretKey;
                    String hashReceived = password + clientId + secretKey;
                    int countryId = activity.client.countryList.countries.get(position).getId();

                    AppLogger.log.i("sendTopupOperatorListRequest ");

                    PacketWriter packetWriter = new PacketWriter(0x10B);
                    packetWriter.start();
                    packetWriter.putString(0x301, clientId);
                    packetWriter.putString(0x302, ProtocolUtils.hash(hashReceived));
                    packetWriter.putInt(0x31F, countryId);

                    try {
                        currentSocket.getOutputStream().write(PacketWriter.toBytes(packetWriter.build()));
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLogger.log.e("while writing socket closed!!");
                    }
                } else {
                    // Connecting failed: the dialog is dismissed and the toast is posted through
                    // the activity's handler rather than shown from the background thread.
                    TopUpClient.progressDialog.dismiss();
                    activity.handler.post(new OperatorRequestNotConnectedToast(OperatorSpinnerListener.this));
                }

                return null;
            }

            @Override
            protected void onPreExecute() {
                TopUpClient.progressDialog.dismiss();
                TopUpClient.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.please_wait));
                TopUpClient.progressDialog.setCancelable(true);
            }
        };

        spinnerTask.execute(new String[]{""});
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
