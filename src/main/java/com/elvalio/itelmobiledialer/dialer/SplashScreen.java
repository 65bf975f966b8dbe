/*
 * Shows a splash background while starting the dialer service and waits for local "splash_intent"
 * broadcasts. "splash_stop" finishes the activity; "get_operator" posts a task that shows dialog
 * 100, a numeric operator-code prompt. Its OK button and cancel path are handed to listeners that
 * hold this activity and the input field.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class SplashScreen extends BaseActivity {

    /**
     * Assigned 0 in the static initializer at the end of the class.
     */
    public static final int INITIAL_CODE;
    SharedPreferences prefs;
    Handler handler = new Handler();
    private ShowOperatorDialogTask operatorTask;
    /**
     * Registered in onCreate and unregistered in onDestroy. "splash_stop" is tested before
     * "get_operator", so a bundle with both only finishes.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("splash_stop")) {
                    finish();
                } else if (bundle.containsKey("get_operator")) {

                    requestOperatorCode();
                }
            }
        }
    };


    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder;
        switch (id) {
            // The input field is created per dialog, and RestartSipListener receives it so it can
            // read the typed code when OK is pressed.
            case 100:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(SplashImageManager.getInstance(this).getIcon())
                        .setTitle(R.string.operator_code);
                final EditText opCodeEditText = new EditText(this);
                opCodeEditText.setInputType(EditorInfo.TYPE_CLASS_NUMBER);
                opCodeEditText.setHint(R.string.operator_code_hint);

                builder.setPositiveButton(android.R.string.ok,
                        new RestartSipListener(this,
                                opCodeEditText));
                builder.setOnCancelListener(new SplashCancelListener(this));

                AlertDialog dialog = builder.create();
                // The field is set with 10 px spacing on each side after create(), which is how
                // this view-with-spacing overload is applied.
                dialog.setView(opCodeEditText, 10, 10, 10, 10);
                return dialog;
        }
        return null;
    }

    public void requestOperatorCode() {
        // Posting defers showDialog(100) to the UI queue instead of running it in the broadcast
        // callback.
        handler.post(operatorTask);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setTransparentStatusBar(this);
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // The service is started before the receiver is registered, so the splash can react to its
        // broadcasts once listening.
        Intent service = new Intent(this, DialerService.class);
        startService(service);
        setContentView(R.layout.splash);
        ImageView image = (ImageView) findViewById(R.id.background_image_view);
        SplashImageManager.getInstance(this).loadBackground(this, image, true);
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(receiver, new IntentFilter("splash_intent"));
        operatorTask = new ShowOperatorDialogTask();
    }


    @Override
    protected void onDestroy() {
        // Unregisters the receiver so finished splash instances stop reacting to broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    private final class ShowOperatorDialogTask implements Runnable {
        @Override
        public void run() {
            showDialog(100);
        }
    }

    static {
        INITIAL_CODE = 0;
    }

}
