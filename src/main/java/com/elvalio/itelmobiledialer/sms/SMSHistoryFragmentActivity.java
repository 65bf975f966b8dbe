/*
 * Lets the user send an SMS through the dialer and lists the log of sent messages. onCreate builds
 * the list over a SimpleCursorAdapter with no cursor yet and registers an observer on the SMS log
 * URI; refresh, run from onResume and from that observer, swaps in a fresh query and closes the
 * old cursor. onSend only broadcasts the message locally for the dialer service to send and log,
 * and the log change then reaches the list through the observer. onDestroy unregisters the
 * observer and closes the last cursor.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentFactory;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import db.ChatDatabase;

/**
 * SMS through the dialer: writes a message to a number, sent by the dialer service, and lists the
 * messages sent so far as the database keeps them.
 */
public class SMSHistoryFragmentActivity extends BaseActivity {

    private SimpleCursorAdapter adapter;
    private EditText numberInput;
    private EditText messageInput;
    /** A message the dialer service logs shows at once on the open list. */
    private final ContentObserver smsLogObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            // Runs on a main-looper handler, so the adapter is changed on the UI thread.
            refresh();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        setContentView(R.layout.activity_sms_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.menu_sms));
        }
        numberInput = findViewById(R.id.sms_number);
        messageInput = findViewById(R.id.sms_message);
        // A caller may prefill the number with the "number" extra; without it the field stays
        // empty.
        numberInput.setText(getIntent().getStringExtra("number"));
        // Created with a null cursor, so the first rows come from refresh in onResume; each row
        // maps the number and content columns to the from and message_body views.
        adapter = new SimpleCursorAdapter(this, R.layout.sms_history_row, null,
                new String[]{"number", "content"}, new int[]{R.id.from, R.id.message_body}, 0);
        ((ListView) findViewById(R.id.sms_list)).setAdapter(adapter);
        // Registered once here and removed only in onDestroy, so the list also refreshes while the
        // screen is in the background.
        getContentResolver().registerContentObserver(ChatDatabase.SMS_LOG_URI, false, smsLogObserver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    private void refresh() {
        // swapCursor hands back the previous cursor without closing it, so it is closed here.
        Cursor old = adapter.swapCursor(ChatDatabase.getInstance(this).getSmsLog());
        if (old != null) {
            old.close();
        }
    }

    /** Hands the message to the dialer service, which sends it and logs it. */
    public void onSend(View v) {
        String number = numberInput.getText().toString().trim();
        String message = messageInput.getText().toString();
        // The number is trimmed but the message is sent as typed; if either is empty nothing is
        // sent and the fields stay as they are.
        if (number.isEmpty() || message.isEmpty()) {
            return;
        }
        Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "sendsms", "");
        // Recipients go as a string array under "to1", here holding the one number.
        intent.putExtra("to1", new String[]{number});
        intent.putExtra("compose", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        // Only the message is cleared, so further messages can go to the same number.
        messageInput.setText("");
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(smsLogObserver);
        // Swapping in null detaches the last cursor so it can be closed.
        Cursor old = adapter.swapCursor(null);
        if (old != null) {
            old.close();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow acts as back.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
