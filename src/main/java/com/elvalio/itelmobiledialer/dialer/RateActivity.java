/*
 * Looks up the call rate for a number as the user types. Each text change sends the input in a
 * local broadcast to the dialer core, and a receiver on the dialpad filter shows the rate that
 * comes back, followed by the SIP currency. A contact picker can fill the input with the digits of
 * a chosen number. The receiver registered in onCreate is unregistered in onDestroy.
 * onCreateDialog builds a chooser from rateOptions and takes its first element as the title.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.LinkedList;
import java.util.List;

public class RateActivity extends BaseActivity {
    private EditText inputView;
    private TextView outputView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_rate);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_rates));
            actionBar.setDisplayShowHomeEnabled(true);
        }

        inputView = (EditText) findViewById(R.id.input);
        outputView = (TextView) findViewById(R.id.output);

        Handler myHandler = new Handler();

        // The receiver is registered before the text watcher is attached, so replies to the first
        // query can already be received.
        LocalBroadcastManager.getInstance(this).registerReceiver(rateReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        inputView.addTextChangedListener(new TextWatcher(){
            public void afterTextChanged(Editable s) {}
            public void beforeTextChanged(CharSequence s, int start, 
              int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, 
              int before, int count) {
                // Emptied input clears the output and sends no request. The receiver also ignores
                // replies while the input is empty, so a late reply cannot refill it.
                if(s.length()==0) outputView.setText("");
                else
                {
                    Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                    // The raw text is sent as typed; for example, typing 8801 sends "8801".
                    intent.putExtra("get_rate_duration", s.toString());
                    LocalBroadcastManager.getInstance(RateActivity.this).sendBroadcast(intent);
                }
            }
        });
        inputView.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // Asks for the soft keyboard using the input field's window token.
        imm.showSoftInputFromInputMethod(inputView.getWindowToken(), InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only an OK result is used. A found number is reduced to its digits, so "+1 (555) 01"
        // becomes "155501" before it fills the input and triggers a lookup.
        if (Activity.RESULT_OK == resultCode) {
            String num = ContactNumberReader.getInstance().readNumber(getApplicationContext(), intent.getData());
            if (num != null) {
                num = num.replaceAll("\\D", "");
                inputView.setText(num);
            } else {
                Toast.makeText(this, R.string.no_number_found, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Dialog source data: element 0 is the title and the rest are the selectable options.
     */
    private List<String> rateOptions = new LinkedList<String>();

    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.add_contact) {
            // Starts the contact picker with the button id; the picked number comes back through
            // onActivityResult.
            ContactNumberReader.getInstance().pickContact(this, v.getId());
        }

    }

    @Override
    protected Dialog onCreateDialog (int id){
        // Removing the title first makes which index the remaining options in the same order as
        // items. For example, ["Title", "A 12", "B 34"] gives the title "Title", and tapping index
        // 1 puts "34" in the input. An empty list throws IndexOutOfBoundsException.
        String title = rateOptions.remove(0);
        String[] items = rateOptions.toArray(new String[]{});
        return new AlertDialog.Builder(this)
                .setTitle(title)
                        .setIcon(SplashImageManager.getInstance(this).getIcon())
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                inputView.setText(rateOptions.get(which).replaceAll("\\D", ""));
                            }
                        }).create();
    }
            
    @Override
    protected void onDestroy () {
        // Paired with the registration in onCreate, so no replies reach a destroyed screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(rateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event){
        // Back finishes the screen. Every other key returns false without calling super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return false;
    }

    BroadcastReceiver rateReceiver  = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "com.elvalio.dialer.dialpad_intent_filter") {
                // "undefined" in any letter case becomes "Rate Not Available". Any other value
                // gets a space and the currency appended, so "0.05" with currency USD shows "0.05
                // USD", and an empty currency leaves only a trailing space.
                String rateStr = intent.getStringExtra("rate_duration");
                if(rateStr!=null)
                {
                    if (rateStr.equalsIgnoreCase("undefined")) {
                        rateStr = "Rate Not Available";
                    } else {
                        String currency = TextUtils.isEmpty(SIPProvider.currency) ? "" : SIPProvider.currency;
                        rateStr += " " + currency;
                    }
                    // A reply arriving after the input was cleared is dropped.
                    if(inputView.getText().length() > 0 ) outputView.setText(rateStr);
                }
            }
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Home acts like back, and super still runs for every item.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
