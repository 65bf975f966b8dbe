package com.elvalio.itelmobiledialer.topup;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import app.logging.AppLogger;

/**
 * Asks the top-up server for the status of the log screen's pending top-ups: packet 0x10E with the
 * client id (0x301) and one 0x310 per pending top-up id. Like the country list request it is sent
 * right after connecting, so it carries no hash; the server answers once the login challenge is
 * passed. The 0x20E reply reaches the screen as a TOP_UP_CHECK_STATUS broadcast.
 */
class PendingTopUpCheckTask extends AsyncTask<String, Void, Void> {
    static final int CHECK_STATUS = 0x10E;

    final TopUpLogReportActivity activity;

    PendingTopUpCheckTask(TopUpLogReportActivity activity) {
        this.activity = activity;
    }

    @Override
    protected void onPreExecute() {
        TopUpClient.progressDialog.dismiss();
        TopUpClient.progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.getting_data));
        TopUpClient.progressDialog.setCancelable(true);
    }

    @Override
    protected Void doInBackground(String... params) {
        TopUpClient client = activity.topUpManager;
        if (!client.isConnected()) client.connect();
        if (client.isConnected()) {
            AppLogger.log.i("sendCheckTopupStatusRequest ");
            PacketWriter writer = new PacketWriter(CHECK_STATUS);
            writer.start();
            writer.putString(0x301, TopUpClient.clientId);
            for (String topUpId : activity.pendingNumbers) {
                writer.putString(0x310, topUpId);
            }
            try {
                client.getSocket().getOutputStream().write(PacketWriter.toBytes(writer.build()));
            } catch (Exception e) {
                AppLogger.log.e("while writing socket closed!!");
            }
        } else {
            TopUpClient.progressDialog.dismiss();
            activity.handler.post(new ShowErrorRunnable(activity));
        }
        return null;
    }
}
