/*
 * On each broadcast it receives, reads the "autostart" preference and, only when it holds the
 * auto_start_yes id, launches RootActivity as a launcher entry in a new task.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class AutoStart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences prefs;
        // A stored value that is not an int throws ClassCastException, and then this default of
        // yes is kept. A missing key instead gives no.
        int auto_start_choice = R.id.auto_start_yes;
        try {
            prefs = context.getSharedPreferences("MobileDialer",
                    Context.MODE_PRIVATE);
            auto_start_choice = prefs.getInt("autostart",
                    R.id.auto_start_no);
        } catch (ClassCastException e) {
        }

        if (R.id.auto_start_yes == auto_start_choice) {
            Intent appIntent = new Intent(context, RootActivity.class);
            appIntent.setAction(Intent.ACTION_MAIN);
            appIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // The context here is not an Activity, so starting an activity from it needs a new
            // task.
            appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(appIntent);
        }
    }
}
