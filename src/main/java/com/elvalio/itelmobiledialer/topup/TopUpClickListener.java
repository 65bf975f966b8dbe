/*
 * Sends the top-up amount request when the top-up button is pressed and the input passes
 * validateInput. It needs the operator list already parsed by TopUpClient; without it only a short
 * toast appears. The background task maps the operator spinner's text back to an operator index,
 * picks the product by service spinner position, and writes a packet with amount, operator id,
 * product id, client id and hash. The reply comes back through the client's reader thread.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.net.Socket;
import java.util.Iterator;

import app.logging.AppLogger;

class TopUpClickListener implements View.OnClickListener {
    final MobileTopUpActivity activity;

    TopUpClickListener(MobileTopUpActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.validateInput()) {
            // Checked on the UI thread before any task starts, so no progress dialog is shown when
            // the list is missing.
            if (activity.client.operatorList == null) {
                Toast.makeText(this.activity, R.string.operator_not_loaded, Toast.LENGTH_SHORT).show();
                return;
            }
            AsyncTask spinnerTask = new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] objects) {
                    if (!activity.client.isConnected()) {
                        activity.client.connect();
                    }

                    if (activity.client.isConnected()) {
                        // Find operator from name
                        activity.operatorIndex = 0;
                        // operatorIndex counts operators until a name equals the spinner's text;
                        // if names repeat, the first match wins, and the index is left on the
                        // activity.
                        Iterator<NamedItem> iterator = activity.client.operatorList.operators.iterator();
                        while (iterator.hasNext()) {
                            NamedItem each = iterator.next();
                            if (each.getName().equals(activity.operatorSpinner.getSelectedItem().toString())) {
                                break;
                            }
                            activity.operatorIndex++;
                        }

                        Socket currentSocket = activity.client.getSocket();
                        // The amount is sent as the raw text of the input field, without
                        // conversion.
                        String amount = activity.amountInput.getText().toString();
                        int operatorId = activity.client.operatorList.operators.get(activity.operatorIndex).getId();
                        // The product is found by service spinner position within the list of the
                        // chosen operator, using the services parallel to operators.
                        int topupId = activity.client.operatorList.services.get(activity.operatorIndex).get(activity.serviceSpinner.getSelectedItemPosition()).getId();
                        String clientId = activity.client.clientId;
                        // countryList must already be loaded, since its password is part of the
                        // hash.
                        String hashReceived = activity.client.countryList.password + clientId + activity.client.secretKey;

                        AppLogger.log.i("sendTopupAmountRequest ");

                        PacketWriter packetWriter = new PacketWriter(0x10C);
                        packetWriter.start();
                        packetWriter.putString(0x306, amount);
                        packetWriter.putInt(0x322, operatorId);
                        packetWriter.putInt(0x323, topupId);
                        packetWriter.putString(0x301, clientId);
                        packetWriter.putString(0x302, ProtocolUtils.hash(hashReceived));

                        // A write failure is handled like a failed connection: the dialog is
                        // dismissed and the not-connected toast is posted.
                        try {
                            currentSocket.getOutputStream().write(PacketWriter.toBytes(packetWriter.build()));
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLogger.log.e("while writing socket closed!!");
                            TopUpClient.progressDialog.dismiss();
                            activity.handler.post(new AmountRequestNotConnectedToast(TopUpClickListener.this));
                        }
                    } else {
                        TopUpClient.progressDialog.dismiss();
                        activity.handler.post(new AmountRequestNotConnectedToast(TopUpClickListener.this));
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
    }
}
