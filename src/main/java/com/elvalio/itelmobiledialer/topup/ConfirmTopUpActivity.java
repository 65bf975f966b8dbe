/*
 * Shows a read-only summary of the top-up picked on the previous screen and waits for the server's
 * result. Indexes passed as intent extras pick the country, operator and service names from lists
 * the shared TopUpClient already holds, next to its amount details. The top-up receiver is live
 * only between onResume and onPause. On a TOP_UP broadcast it dismisses the shared progress
 * dialog, shows the status message, stores a TopUpLog in ChatDatabase and finishes with RESULT_OK.
 */
package com.elvalio.itelmobiledialer.topup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import db.ChatDatabase;
import db.TopUpLog;

import java.util.Date;

public class ConfirmTopUpActivity extends BaseActivity {

    private TextView mobileNumberView = null;
    private TextView topUpAmountView = null;
    private TextView countryView = null;
    private TextView operatorView = null;
    private TextView serviceTypeView = null;
    private TextView costView = null;
    String mobile = null;
    private int countryIndex = 0, serviceIndex=0;
    int operatorIndex = 0;

    Handler handler = null;
    TopUpClient client = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        handler = new Handler();

        AppUtils.setTransparentStatusBar(this);

        setContentView(R.layout.mtu_confirm);

        Toolbar toolbar  = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayShowHomeEnabled(true);
        }

        ImageView backgroundImageView = findViewById(R.id.background_image_view);
        SplashImageManager.getInstance(this).loadBackground(this, backgroundImageView, true);

        // The extras come from MobileTopUpActivity's amount handler. A missing extra falls back to
        // 0, which picks the first entry of each list. The operator key is read with the same
        // spelling it was written under, so both sides must change together.
        mobile = getIntent().getStringExtra("mobile");
        countryIndex = getIntent().getIntExtra("country_index", 0);
        operatorIndex = getIntent().getIntExtra("opeartor_index", 0);
        serviceIndex = getIntent().getIntExtra("service_index", 0);

        // Registered here and unregistered in onDestroy, so unlike topUpReceiver this one spans
        // the whole life of the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        client = TopUpClient.getInstance(this);


        mobileNumberView= (TextView) findViewById(R.id.mobile_number);
        topUpAmountView= (TextView) findViewById(R.id.topup_amount);
        countryView= (TextView) findViewById(R.id.country);
        operatorView= (TextView) findViewById(R.id.operator);
        serviceTypeView= (TextView) findViewById(R.id.service_type);
        costView= (TextView) findViewById(R.id.cost);


        Button b0 = (Button) findViewById(R.id.back_button);
        b0.setOnClickListener(new BackPressClickListener(this));		// Set onClick Listener on this button

        Button b1 = (Button) findViewById(R.id.confirm_button);
        b1.setOnClickListener(new	TopUpSubmitClickListener(this));		// Set onClick Listener on this button

        mobileNumberView.setText(mobile);

        // The client must already hold amountDetails, operatorList and countryList from the
        // previous screen; this activity sends no request of its own to fill them.
        topUpAmountView.setText(client.amountDetails.topUpAmount + " " + client.operatorList.currency);

        // The previous screen sorts countries in place, so the spinner position it passes as
        // countryIndex points to the same entry here.
        countryView.setText(client.countryList.countries.get(countryIndex).getName());

        operatorView.setText(client.operatorList.operators.get(operatorIndex).getName());

        // services is a list of lists parallel to operators. The outer index is the operator and
        // the inner one the service, so operatorIndex must index the unsorted operators list.
        serviceTypeView.setText(client.operatorList.services.get(operatorIndex).get(serviceIndex).getName());

        // Appends to the text the layout already gives this view, so that label stays in front of
        // the original cost and the system currency.
        costView.setText(costView.getText() + " " + client.amountDetails.orgCost+ " "+client.amountDetails.systemCurrency);

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The toolbar up arrow acts as the back key; the call still falls through to the
            // superclass result.
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private BroadcastReceiver topUpReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Dismissed for any broadcast this receiver gets, before the action is checked.
            TopUpClient.progressDialog.dismiss();

            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP")) {

                // The message is shown before any parsing, so the user sees the server's status
                // even when no log is written.
                Toast.makeText(ConfirmTopUpActivity.this, client.topUpStatus.statusMessage, Toast.LENGTH_LONG).show();

                TopUpLog topUpLog = new TopUpLog();
                // A non-numeric id or status writes no log and leaves the activity open.
                try {
                    topUpLog.topUpId = Integer.parseInt(client.topUpStatus.topUpId);
                    topUpLog.number = mobile;
                    topUpLog.amount = client.amountDetails.topUpAmount+ " " + client.operatorList.currency;
                    topUpLog.status = Integer.parseInt(client.topUpStatus.statusId);
                } catch (NumberFormatException e) {
                    return;
                }
                // Epoch milliseconds taken when the result arrives, not when confirm was pressed.
                topUpLog.date = new Date().getTime();

                ChatDatabase.getInstance(ConfirmTopUpActivity.this).addTopUpLog(topUpLog);

                // RESULT_OK answers request 12322 in MobileTopUpActivity, which then finishes too,
                // so both screens close together.
                ConfirmTopUpActivity.this.setResult(RESULT_OK);
                finish();
            }
        }
    };

    private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle b = intent.getExtras();

        }
    };

    @Override
    protected void onPause() {
        // Paired with onResume, so the result broadcast is only handled while the activity is in
        // the foreground.
        unregisterReceiver(topUpReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP");

        // Not exported, so only broadcasts from inside the app reach this receiver.
        ContextCompat.registerReceiver(this, topUpReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

}
