/*
 * Runs the form for choosing a top-up (country, operator, service, amount and number), then hands
 * off to ConfirmTopUpActivity. On creation it gets the shared TopUpClient and starts TopUpTask.
 * That task connects, clears the client's cached lists and writes a request packet. Server replies
 * arrive as broadcasts, and the top-up receiver, registered only between onResume and onPause,
 * turns them into spinner contents, an error toast or the next screen. The next button locks the
 * country before the continue button is offered. Progress is shown through the single static
 * dialog on TopUpClient, which is dismissed on every broadcast and before a new one is shown.
 */
package com.elvalio.itelmobiledialer.topup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import app.logging.AppLogger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MobileTopUpActivity extends BaseActivity {

    TextView amountInput = null;
    TextView mobileInput = null;

    Spinner countrySpinner = null;
    Spinner operatorSpinner = null;
    Spinner serviceSpinner = null;

    TopUpClient client = null;

    private Button nextButton = null;
    private Button continueButton = null;

    Handler handler = null;
    int pending;
    /**
     * Set to 1 by the next button once the country is locked.
     */
    int step = 0;
    int operatorIndex = 0;

    /**
     * Uses String.compareTo, which is case-sensitive: "Zeta" sorts before "alpha" because
     * uppercase letters have lower code points.
     */
    Comparator<NamedItem> nameComparator = new Comparator<NamedItem>() {

        @Override
        public int compare(NamedItem item0, NamedItem item1) {
            return item0.getName().compareTo(item1.getName());
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        AppUtils.setTransparentStatusBar(this);

        setContentView(R.layout.mtu_main);

        Toolbar toolbar  = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_topup));
            actionBar.setDisplayShowHomeEnabled(true);
        }

        handler = new Handler();

        amountInput = (EditText) findViewById(R.id.topup_amount);
        mobileInput = (EditText) findViewById(R.id.mobile_number);
        countrySpinner = (Spinner)findViewById(R.id.topup_country);
        operatorSpinner = (Spinner)findViewById(R.id.topup_operator);
        operatorSpinner.setOnItemSelectedListener(new OperatorSelectListener(this));

        serviceSpinner = (Spinner)findViewById(R.id.topup_service_type);

        continueButton = (Button)findViewById(R.id.button_continue);

        nextButton = (Button)findViewById(R.id.button_next);
        nextButton.setVisibility(View.VISIBLE);
        // Moves the form from country choice to operator choice only when countries have loaded.
        // The country spinner is then disabled, so the country can no longer change after this
        // step.
        nextButton.setOnClickListener( (View v) -> {

            if (client.countryList != null && client.countryList.countries.size() != 0) {
                step = 1;
                operatorSpinner.requestFocus();
                nextButton.setVisibility(View.GONE);
                continueButton.setVisibility(View.VISIBLE);
                countrySpinner.setEnabled(false);
            }
            else {
                Toast.makeText(this, R.string.country_not_loaded_please_restart, Toast.LENGTH_SHORT).show();
            }

        });

        countrySpinner.setOnItemSelectedListener(new OperatorSpinnerListener(this) );

        continueButton.setOnClickListener(new  TopUpClickListener(this));		// Set onClick Listener on this button

        Button b0 = (Button) findViewById(R.id.button_back);
        b0.setOnClickListener(new BackClickListener(this));		// Set onClick Listener on this button

        ImageButton b1 = (ImageButton) findViewById(R.id.button_phonebook);
        b1.setOnClickListener( new ClearClickListener(this) );

        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        // Must be set before TopUpTask starts, since the task and every receiver read client.
        client = TopUpClient.getInstance(this);

        new TopUpTask().execute("");

    }

    class TopUpTask extends AsyncTask<String, Void, Void> {
        final MobileTopUpActivity activity = MobileTopUpActivity.this;

        @Override
        protected void onPreExecute() {

            // Closes any dialog left from an earlier request before the static reference is
            // replaced, so only one progress dialog is on screen.
            TopUpClient.progressDialog.dismiss();

            TopUpClient.progressDialog = ProgressDialog.show(MobileTopUpActivity.this, "",
                    MobileTopUpActivity.this.getString(R.string.please_wait), false, true, new CancelListener(this));
            TopUpClient.progressDialog.setCancelable(true);
        }

        @Override
        protected Void doInBackground(String... param) {

            client.connect();

            // Cleared right after connecting, so lists left from an earlier session are dropped.
            // Checks for null, such as the next button's, then wait for fresh replies.
            client.countryList = null;
            client.operatorList = null;
            client.amountDetails = null;
            client.topUpStatus = null;

            if (client.isConnected()) {

                Socket socket = client.getSocket();

                String clientId = TopUpClient.clientId;
                AppLogger.tree.i("sendTopupCountryListRequest ");

                // Request packet of type 266 carrying the client id under field 769. It is built
                // twice: once for the log line and once for the write.
                PacketWriter packet = new PacketWriter(266);
                packet.start();
                packet.putString(769, clientId);

                // A failed write is only logged; the progress dialog stays until it is cancelled
                // or a broadcast dismisses it.
                try {
                    AppLogger.tree.i(new String(PacketWriter.toBytes(packet.build())));
                    socket.getOutputStream().write(PacketWriter.toBytes(packet.build()));

                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.tree.w("while writing socket closed!!");
                }

            }
            else {

                // With no connection, the dialog is closed and the activity finishes. The toast
                // goes through the handler made on the main thread in onCreate, because this
                // method runs on a worker thread.
                TopUpClient.progressDialog.dismiss();
                handler.post(new CountryRequestNotConnectedToast(this));
                MobileTopUpActivity.this.finish();
            }

            return null;
        }

    }

    /**
     * The spinner shows names from a sorted copy, leaving operators in server order because
     * services is indexed parallel to it. Code that later needs an operator index looks it up by
     * name.
     */
    static void populateOperators(final MobileTopUpActivity activity) {

        int length = activity.client.operatorList.operators.size();
        String[] list = new String[length];

        List<NamedItem> list2 = new ArrayList<NamedItem>();
        list2.addAll(activity.client.operatorList.operators);
        Collections.sort(list2, activity.nameComparator);

        for (int i = 0; i < length; i++) {
            list[i] = list2.get(i).getName();
        }

        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(activity, R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.operatorSpinner.setAdapter(adapter);

    }

    static void populateCountries(final MobileTopUpActivity activity) {

        int length = activity.client.countryList.countries.size();
        String[] list = new String[length];

        // Sorted in place, so a country spinner position is also an index into countries, which
        // ConfirmTopUpActivity relies on for country_index.
        Collections.sort(activity.client.countryList.countries, activity.nameComparator);

        for (int i = 0; i < length; i++) {
            list[i] = activity.client.countryList.countries.get(i).getName();
        }

        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(activity, R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.countrySpinner.setAdapter(adapter);

    }

    /**
     * Finds the operator's position in the unsorted operators list by name, then lists that
     * operator's services in stored order, so a service spinner position indexes the inner list
     * directly. Example: operators Zeta, Alpha are shown as Alpha, Zeta; picking Alpha gives index
     * 1 and services.get(1). selectedOperator must match one of the names.
     */
    static void populateServices(final MobileTopUpActivity activity, String selectedOperator) {

        int index = 0;
        for (NamedItem operator : activity.client.operatorList.operators) {
            if (operator.getName().equals(selectedOperator)) {
                break;
            }
            index++;
        }

        int length = activity.client.operatorList.services.get(index).size();
        String[] list = new String[length];

        for (int i = 0; i < length; i++) {
            list[i] = activity.client.operatorList.services.get(index).get(i).getName();
        }

        ArrayAdapter<?> adapter = new ArrayAdapter<Object>(activity, R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        activity.serviceSpinner.setAdapter(adapter);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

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

            AppLogger.tree.e("BroadcastReceived for action  :  %s", intent.getAction());

            // Dismissed for any of the four actions, before the action is checked.
            TopUpClient.progressDialog.dismiss();

            if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST")) {
                populateCountries(MobileTopUpActivity.this);
            }
            else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST")) {
                populateOperators(MobileTopUpActivity.this);
            }
            else if (intent.getAction().equals("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT")) {

                // A balanceStatus of "0" lets the top-up go ahead; any other value shows the
                // server's message and keeps the form open.
                if (!client.amountDetails.balanceStatus.equals("0")) {
                    Toast.makeText(MobileTopUpActivity.this,  client.amountDetails.statusMessage, Toast.LENGTH_LONG).show();

                }
                else {

                    Intent serverIntent = new Intent(MobileTopUpActivity.this, ConfirmTopUpActivity.class);

                    // digits only, without a leading "00" prefix
                    String mobile = mobileInput.getText().toString().replaceAll("\\D", "");
                    // Example: "+00 880-123" becomes "00880123" after the digit filter and
                    // "880123" once the prefix is dropped.
                    serverIntent.putExtra("mobile", mobile.startsWith("00") ? mobile.substring(2) : mobile);
                    serverIntent.putExtra("country_index", countrySpinner.getSelectedItemPosition());

                    // The spinner shows sorted names, so its position can't be used here. The
                    // index is found by name in the unsorted list, because ConfirmTopUpActivity
                    // uses it to reach services.
                    int index = 0;
                    for (NamedItem operator : client.operatorList.operators) {

                        if (operator.getName().equals(operatorSpinner.getSelectedItem().toString())) {
                            break;
                        }
                        index++;
                    }

                    serverIntent.putExtra("opeartor_index", index);

                    // A service position maps directly because populateServices keeps the stored
                    // service order.
                    serverIntent.putExtra("service_index", serviceSpinner.getSelectedItemPosition());

                    // Request 12322 is answered in onActivityResult, which closes this form when
                    // the confirm screen reports RESULT_OK.
                    startActivityForResult(serverIntent, 12322);
                }
            }
            else if(intent.getAction().equals("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED"))
            {
                AppLogger.tree.i("Login failed");
                // The application context is used because the activity finishes right after.
                Toast.makeText(context.getApplicationContext(), R.string.login_failed, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        throw null;
    }


    /**
     * Checks only for empty text and stops at the first empty field with a toast; whitespace-only
     * input passes.
     */
    public boolean validateInput() {
        if (mobileInput.getText().toString().equals("")) {
            Toast.makeText(MobileTopUpActivity.this, R.string.please_entery_mobile_number, Toast.LENGTH_LONG).show();
            return false;
        }

        if (amountInput.getText().toString().equals("")) {
            Toast.makeText(MobileTopUpActivity.this, R.string.please_enter_topup_amount, Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    private BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle b = intent.getExtras();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {


        // Request 12321 returns a contact URI that ContactNumberReader turns into a number. A null
        // number leaves the field unchanged and shows a toast.
        if(requestCode == 12321 && resultCode == RESULT_OK){

            String number = ContactNumberReader.getInstance().readNumber(this.getApplicationContext(), data.getData());
            if(number!= null)
                mobileInput.setText(number);
            else
                Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
        }

        if(requestCode == 12322 && resultCode == RESULT_OK)
        {
            MobileTopUpActivity.this.finish();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {


        // Closes the shared dialog so a pending request's dialog is not left on screen after
        // leaving.
        TopUpClient.progressDialog.dismiss();

        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Paired with onResume, so replies that arrive while paused are not handled.
        unregisterReceiver(topUpReceiver);

        super.onPause();
    }

    @Override
    protected void onResume() {

        // Listens for the four server replies. Not exported, so only the app's own broadcasts are
        // delivered.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.LOGIN_FAILED");

        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_COUNTRY_LIST");
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_OPERATOR_LIST");
        intentFilter.addAction("com.elvalio.itelmobiledialer.topup.TOP_UP_AMOUNT");

        ContextCompat.registerReceiver(this, topUpReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();


    }
}
