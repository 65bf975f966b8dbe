/*
 * Runs the mobile money flow in one container that swaps between a report page, an input page and
 * a confirmation page. Network work runs in AsyncTasks, each of which connects the shared
 * MobileMoneyClient session if its socket is closed and then sends a packet through
 * MobileMoneyProtocol. Replies arrive as broadcasts handled by mainReceiver, which reads the
 * session's result fields, dismisses the shared progress dialog, and then switches pages or shows
 * a dialog. State is shared through static fields that other classes can reach. mainReceiver is
 * registered only between onResume and onPause, while the two local receivers live from onCreate
 * to onDestroy.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.app.AlertDialog;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import db.ChatDatabase;
import app.logging.AppLogger;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Objects;

public class MoneyTransferActivity extends BaseActivity {

    /**
     * These fields are static, so one session, amount reply, in-progress flag and transfer form
     * are shared by every instance. onCreate replaces amountResponse and recipient with fresh
     * objects each time it runs.
     */
    public static MobileMoneyClient session;
    public static AmountResponse amountResponse ;
    public static boolean transactionInProgress;
    public static MoneyTransferForm recipient;

    /**
     * Filled from session.countryList by the login success and country list broadcasts.
     */
    public ArrayList<Country> countries;

    /**
     * Spinner positions kept across page switches; switchToMoneyTransferReportFragment sets all
     * three back to 0.
     */
    public int savedCountryPosition;
    public int savedTransactionTypePosition;
    public int savedAccountTypePosition;

    private Handler handler;
    private MoneyTransferInputFragment inputFragment;
    private MoneyTransferLogFragment reportFragment;
    private ConfirmationFragment confirmFragment;

    /**
     * Holds the builder of the latest message dialog made by showMessageDialog.
     */
    private AlertDialog.Builder dialogBuilder;
    /**
     * These hold the tags of the previous and current pages. A switch method copies currentPage
     * into previousPage before writing the new tag, and only when the target fragment is not
     * already added.
     */
    public String previousPage = "";
    public String currentPage = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setTransparentStatusBar(this);
        setContentView(R.layout.money_transfer_container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_mobile_money));
            actionBar.setDisplayShowHomeEnabled(true);
        }
        // Set before any page appears, because the tasks and receivers below reach the client
        // through this static field.
        session = MobileMoneyClient.getInstance(this);
        amountResponse = new AmountResponse();
        recipient = new MoneyTransferForm();
        // Created on the main thread, so runnables that background tasks post through it run on
        // the main thread.
        handler = new Handler();
        countries = new ArrayList<>();
        reportFragment = new MoneyTransferLogFragment();
        inputFragment = new MoneyTransferInputFragment();
        confirmFragment = new ConfirmationFragment();
        // The report page is always the first page shown, which also zeroes the saved spinner
        // positions.
        switchToMoneyTransferReportFragment();

        // These local receivers stay registered until onDestroy, unlike mainReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));

        // INVISIBLE hides the registration status view but keeps its space in the layout.
        if(!SIPProvider.getStunInfo().VOIP) {
            findViewById(R.id.registration_status).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        // Action strings must match the senders exactly, including the spelling of
        // counrty_list_action.
        filter.addAction("counrty_list_action");
        filter.addAction("login_success_action");
        filter.addAction("amount_action");
        filter.addAction("money_transfer_action");
        filter.addAction("login_failed_action");
        // Registered on the context, not through LocalBroadcastManager, and removed in onPause, so
        // broadcasts that arrive while paused are not handled.
        registerReceiver(mainReceiver, filter);
        AppLogger.log.w("onResume-Activity", new Object[0]);
    }

    private BroadcastReceiver mainReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.log.d("Activity BroadcastReceived for action  :  %s", new Object[] { intent.getAction() });
            if (intent.getAction().equals("login_success_action")) {
                // After login, the phone numbers stored in the chat database are sent for a status
                // check, which keeps a progress dialog up. With no numbers stored, the dialog is
                // dismissed here.
                String[] phoneNumbers = ChatDatabase.getInstance(MoneyTransferActivity.this).getPhoneNumbers();
                if (phoneNumbers.length > 0) {
                    checkMobileMoneyStatus(phoneNumbers);
                } else {
                    MobileMoneyClient.progressDialog.dismiss();
                }
                // Countries are appended without clearing, so a repeated login success adds the
                // same entries again; a null list is skipped.
                ArrayList<Country> cList = session.countryList;
                if (cList != null) {
                    countries.addAll(cList);
                }
            } else if (intent.getAction().equals("counrty_list_action")) {
                MobileMoneyClient.progressDialog.dismiss();
                // Replaces the contents of the existing list object, so anything that holds this
                // list sees the new entries, and then opens the input page.
                if (countries != null) {
                    countries.clear();
                    countries.addAll(session.countryList);
                } else {
                    countries = session.countryList;
                }
                switchToMoneyTransferInputFragment();
            } else if (intent.getAction().equals("amount_action")) {
                MobileMoneyClient.progressDialog.dismiss();
                // The amount request is over whatever the outcome, so the input page's in-flight
                // flag is cleared before the reply is read.
                MoneyTransferInputFragment.requestInFlight = false;
                amountResponse = session.balanceResponse;

                // Code "0" opens the confirmation page. Otherwise the server's message is shown if
                // there is one, and only an empty message falls back to the code table below.
                if ("0".equals(amountResponse.code)) {

                    if (MoneyTransferInputFragment.requestInFlight) {

                    }
                    switchToMoneyTransferConfirmFragment();

                } else if (amountResponse.message.length() > 0) {
                    showMessageDialog(MoneyTransferActivity.this, amountResponse.message, false);
                } else {
                    String message;
                    // For example, code "-9" with an empty message shows amount_is_too_high, while
                    // an unlisted code such as "-3" shows unknown_error. All of these dialogs pass
                    // backToInput as false.
                    switch(amountResponse.code) {
                        case "-8":
                            message = MoneyTransferActivity.this.getString(R.string.amount_is_too_low);
                            break;
                        case "-9":
                            message = MoneyTransferActivity.this.getString(R.string.amount_is_too_high);
                            break;
                        case "-10":
                            message = MoneyTransferActivity.this.getString(R.string.invalid_amount);
                            break;
                        case "-2":
                            message = MoneyTransferActivity.this.getString(R.string.low_balance);
                            break;
                        case "-4":
                            message = MoneyTransferActivity.this.getString(R.string.agent_low_balance);
                            break;
                        case "-5":
                            message = MoneyTransferActivity.this.getString(R.string.agent_rate_not_found);
                            break;
                        default:
                            message = MoneyTransferActivity.this.getString(R.string.unknown_error);
                    }
                    showMessageDialog(MoneyTransferActivity.this, message, false);
                }
            } else if (intent.getAction().equals("login_failed_action")) {
                // Dismisses the progress dialog, clears the log page's reloadPending flag and
                // shows a cancelable error dialog.
                MobileMoneyClient.progressDialog.dismiss();
                MoneyTransferLogFragment.reloadPending = false;
                showErrorDialog(MoneyTransferActivity.this, getString(R.string.login_failed));
            } else if (intent.getAction().equals("money_transfer_action")) {

                MobileMoneyClient.progressDialog.dismiss();
                // Without a transaction result or a form, the connection is closed and nothing
                // else changes.
                if (session.transactionResult != null && recipient != null) {
                    String bankType = "";
                    // An empty transaction id is not logged. A non-empty receiver number adds a new log
                    // row, while an empty one updates the status of an existing row.
                    if (!session.transactionResult.transactionId.equals("")) {

                        // When bankList is null, the exception is caught and bankType stays empty.
                        // An amount of 100 is then logged as "100 ".
                        try {
                            bankType = session.bankList.summary;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Integer.parseInt throws if transaction id or status is not numeric, and that
                        // exception is not caught inside this receiver.
                        db.TransferLogEntry logEntry = new db.TransferLogEntry(Integer
                                .parseInt(session.transactionResult.transactionId + ""), recipient.transactionNumber,
                                recipient.amount + " " + bankType, Integer
                                .parseInt(session.transactionResult.status), System.currentTimeMillis());
                        if(!recipient.transactionNumber.equals("")) {
                            ChatDatabase.getInstance(MoneyTransferActivity.this).insertTransferLog(logEntry);
                        } else {
                            ChatDatabase.getInstance(MoneyTransferActivity.this).updateTransaction(Integer.parseInt(session.transactionResult.transactionId), Integer
                                    .parseInt(session.transactionResult.status));
                        }
                    }

                    AppLogger.log.d(session.transactionResult.transactionId + " : " + session.transactionResult.status, new Object[0]);
                    // Any status other than 2 ends the transaction, but only while the
                    // confirmation progress dialog is set. In that case the dialog is dismissed
                    // and nulled, the flag is cleared, the connection is closed and the status
                    // message is shown with backToInput true. Status 2 leaves all of these as they
                    // are.
                    if (Integer.parseInt(session.transactionResult.status) != 2) {
                        if (ConfirmationFragment.progressDialog != null) {
                            ConfirmationFragment.progressDialog.dismiss();
                            ConfirmationFragment.progressDialog = null;
                            transactionInProgress = false;
                            session.closeConnection();
                            showMessageDialog(MoneyTransferActivity.this, session.transactionResult.statusMessage, true);
                        }

                    }

                    // Cleared for every result, including status 2, so a later
                    // money_transfer_action with no new result takes the else branch and closes
                    // the connection. smsCost is not reset here.
                    amountResponse.code = "";
                    amountResponse.message = "";
                    amountResponse.totalCost = "";

                    session.countryList = null;
                    session.bankList = null;
                    session.balanceResponse = null;
                    session.transactionResult = null;

                    // The form object stays the same; only its fields are emptied, so the next
                    // transfer starts blank.
                    recipient.senderNumber = "";
                    recipient.countryCode = "";
                    recipient.amount = "";
                    recipient.transactionNumber = "";
                    recipient.receiverName = "";
                    recipient.currency = "";

                } else {
                    session.closeConnection();
                }

            }
        }
    };

    /**
     * Stores the builder on the activity and makes the dialog non-cancelable, so only the positive
     * button, which gets backToInput, closes it. requireNonNull makes a null activity fail at
     * once.
     */
    static void showMessageDialog(MoneyTransferActivity messageActivity, String message, boolean backToInput) {
        Objects.requireNonNull(messageActivity);
        messageActivity.dialogBuilder = new AlertDialog.Builder(messageActivity)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DismissThenProceedListener(messageActivity, backToInput));

        (messageActivity.dialogBuilder).setCancelable(false);

        messageActivity.dialogBuilder.show();
    }

    /**
     * Unlike showMessageDialog, this dialog stays cancelable and its button uses
     * DismissClickListener.
     */
    static void showErrorDialog(MoneyTransferActivity activity, String message) {
        Objects.requireNonNull(activity);
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DismissClickListener(activity))
                .show();
    }

    /**
     * Connects on a background thread if needed and then starts DialerLoginTask. If the socket is
     * still closed, it dismisses the shared dialog and posts a toast runnable through the
     * main-thread handler.
     */
    class LoginStatusTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        LoginStatusTask() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            if (!session.isSocketOpen()) {
                session.connect();
            }
            if (session.isSocketOpen()) {
                requestDialerLogin();
            } else {
                MobileMoneyClient.progressDialog.dismiss();
                handler.post(new ActionConnectionClosedToastRunnable(this));
            }
            return null;
        }
    }

    /**
     * Creates a new task on each call, because an AsyncTask instance can be executed only once.
     */
    public void requestDialerLogin() {
        AppLogger.log.w("sendDialerLoginRequest", new Object[0]);
        new DialerLoginTask().execute(new Void[0]);
    }

    class DialerLoginTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        DialerLoginTask() {
        }

        /**
         * Runs on the main thread before the work starts. Any showing dialog is dismissed and
         * replaced with a new cancelable one in MobileMoneyClient.progressDialog, which the
         * receivers later dismiss.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            if (!(MobileMoneyClient.progressDialog == null || !MobileMoneyClient.progressDialog.isShowing())) {
                MobileMoneyClient.progressDialog.dismiss();
            }
            MobileMoneyClient.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, MoneyTransferActivity.this.getString(R.string.getting_data), MoneyTransferActivity.this.getString(R.string.please_wait));
            MobileMoneyClient.progressDialog.setCancelable(true);
        }

        protected Void doInBackground(Void... arg0) {
            if (!session.isSocketOpen()) {
                session.connect();
            }
            if (session.isSocketOpen()) {
                // Sends loginName and loginPassword as the user name and app token, together with
                // whatever nonce MobileMoneyProtocol holds at that moment.
                MobileMoneyProtocol.sendDialerLoginRequest(session.getSocket(), MobileMoneyClient.loginName, MobileMoneyClient.loginPassword);
            } else {
                MobileMoneyClient.progressDialog.dismiss();
                // Posted through the handler so that the alert is built on the main thread.
                handler.post(new ConnectionClosedAlertRunnable(this));
            }
            return null;
        }
    }

    class CountryListTask extends AsyncTask<Void, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;

        CountryListTask() {
        }

        /**
         * Follows the same connect-then-check pattern; this request carries only the login name,
         * with no token or nonce.
         */
        protected Void doInBackground(Void... arg0) {
            if (!session.isSocketOpen()) {
                session.connect();
            }
            if (session.isSocketOpen()) {
                Socket socket = session.getSocket();
                String name = MobileMoneyClient.loginName;

                AppLogger.log.w("sendCountryListRequest:", new Object[0]);
                MobileMoneyProtocol.sendPacket(socket, RequestBuilder.countryListRequest(name));
            } else {
                MobileMoneyClient.progressDialog.dismiss();
                handler.post(new TransferConnectionClosedToastRunnable(this));
            }
            return null;
        }
    }



    /**
     * Guarded by isAdded() so a fragment that is already added is not added again; previousPage and
     * currentPage record the page order for navigation.
     */
    public void switchToMoneyTransferInputFragment() {
        AppLogger.log.w("switchToMoneyTransferInputFragment:  %s", inputFragment.isAdded());
        try {
            if (!inputFragment.isAdded()) {
                previousPage = currentPage;
                currentPage = "MoneyTransferInputFragment";
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mobile_money_page_container,inputFragment, "MoneyTransferInputFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same guard and page bookkeeping as switchToMoneyTransferInputFragment. replace
     * removes whichever page the container held, and any exception is only printed.
     */
    public void switchToMoneyTransferConfirmFragment() {
        AppLogger.log.w("switchToMoneyTransferConfirmFragment:  %s", confirmFragment.isAdded());
        try {
            if (!confirmFragment.isAdded()) {
                previousPage = currentPage;
                currentPage = "MoneyTransferConfirmFragment";
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mobile_money_page_container, confirmFragment, "MoneyTransferConfirmFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void switchToMoneyTransferReportFragment() {
        AppLogger.log.w("switchToMoneyTransferReportFragment:  %s", reportFragment.isAdded());
        try {
            // The saved spinner positions are reset on every switch, even when the report fragment
            // is already showing.
            savedCountryPosition = 0;
            savedTransactionTypePosition = 0;
            savedAccountTypePosition = 0;

            if (!reportFragment.isAdded()) {
                previousPage = currentPage;
                currentPage = "MoneyTransferReportFragment";
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.mobile_money_page_container,reportFragment, "MoneyTransferReportFragment");
                transaction.commit();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both receivers are built in the constructor so they exist before onCreate registers them.
     */
    public MoneyTransferActivity() {
        new LoginStatusTask();
        new CountryListTask();
        dialpadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                Bundle extras=intent.getExtras();

            }
        };
        // Finishes the activity when the extras contain an exit key, whatever its value. Intents
        // without extras are ignored.
        splashReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras=intent.getExtras();
                // is Exit
                boolean isExit = false;
                if(extras != null) {
                    isExit = extras.containsKey("exit");
                    if (isExit) {
                        finish();
                    }
                }

            }
        };
    }

    private BroadcastReceiver dialpadReceiver;
    BroadcastReceiver splashReceiver;
    /**
     * phoneNumbers is final so the anonymous task's background code can read it.
     */
    public void checkMobileMoneyStatus(final String[] phoneNumbers) {
        new UpdateFailedTask() {
            protected Void doInBackground(String... arg0) {
                // With an open socket and at least one number, it sends the numbers with the login
                // name, token and current nonce. Otherwise it dismisses the shared progress
                // dialog.
                if (!session.isSocketOpen()) {
                    session.connect();
                }
                if (session.isSocketOpen()) {
                    if (phoneNumbers.length > 0) {
                        Socket socket = session.getSocket();
                        String[] strArr = phoneNumbers;
                        String idFull = MobileMoneyClient.loginName;
                        String appToken = MobileMoneyClient.loginPassword;
                        AppLogger.log.w("sendCheckMobileMoneyStatusRequest:", new Object[0]);
                        MobileMoneyProtocol.sendPacket(socket, RequestBuilder.checkMobileMoneyStatusRequest(strArr, idFull, appToken, MobileMoneyProtocol.nonce));
                    } else {
                        MobileMoneyClient.progressDialog.dismiss();
                    }
                } else {
                    MobileMoneyClient.progressDialog.dismiss();
                    handler.post(new UpdateFailedToastRunnable(this));
                }
                return null;
            }

            protected void onPreExecute() {
                // A new dialog is shown only when the current one is not showing; a dialog that is
                // already showing is kept and made cancelable.
                if (!MobileMoneyClient.progressDialog.isShowing()) {

                    MobileMoneyClient.progressDialog.dismiss();
                    MobileMoneyClient.progressDialog = ProgressDialog.show(MoneyTransferActivity.this, MoneyTransferActivity.this.getString(R.string.getting_data), MoneyTransferActivity.this.getString(R.string.please_wait));
                }
                MobileMoneyClient.progressDialog.setCancelable(true);
            }
        }.execute(new String[]{""});
    }

    /** The status check task, whose failure toast names this activity. */
    abstract class UpdateFailedTask extends AsyncTask<String, Void, Void> {
        final MoneyTransferActivity activity = MoneyTransferActivity.this;
    }

    /**
     * Back moves from confirmation to input, from input to report, and leaves the activity only
     * from the report page. Each page is found by the tag its switch method gave it and must be
     * visible; when none is, Back does nothing.
     */
    @Override
    public void onBackPressed() {
        Fragment confirmView = getSupportFragmentManager().findFragmentByTag("MoneyTransferConfirmFragment");
        if (confirmView != null && confirmView.isVisible()) {
            switchToMoneyTransferInputFragment();
            return;
        }
        Fragment inputView = getSupportFragmentManager().findFragmentByTag("MoneyTransferInputFragment");
        if (inputView != null && inputView.isVisible()) {
            switchToMoneyTransferReportFragment();
            return;
        }
        Fragment reportView = getSupportFragmentManager().findFragmentByTag("MoneyTransferReportFragment");
        if (reportView != null && reportView.isVisible()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the shared connection and removes the local receivers; mainReceiver was already
        // removed in onPause.
        session.closeConnection();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button is handled as Back, and the call still falls through to super,
        // whose result is returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so that case is caught and printed.
        try {
			unregisterReceiver(mainReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
    }
}
