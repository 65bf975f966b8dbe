/*
 * Collects a money transfer form (country, transaction type, account type, amount and phone
 * numbers) and sends requests over the socket of the shared session. Choosing a country runs
 * ServiceTypeRequestTask for that country's id. A "bank_list_action" broadcast then fills the
 * transaction types from session.bankList.headers and the account types from the row at the same
 * index. SendTransferTask copies the form into the shared recipient, empties amountResponse and
 * sends an amount request; the retry broadcast starts it again. The broadcast receiver is
 * registered in onStart and removed in onStop, so only a started fragment reacts to these actions.
 * When the previous page was the confirm fragment, spinner positions saved in the activity are
 * restored instead of the defaults.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyProtocol.sendAmountRequest;
import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyProtocol.sendDialerLoginRequest;
import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyProtocol.sendPacket;
import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyProtocol.nonce;
import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyClient.loginName;
import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyClient.loginPassword;
import static com.elvalio.itelmobiledialer.mobilemoney.MobileMoneyClient.progressDialog;
import static com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity.amountResponse;
import static com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity.recipient;
import static com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.itelmobiledialer.util.ContactNumberReader;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.net.Socket;
import java.util.ArrayList;

import app.logging.AppLogger;

/**
 * A simple {@link Fragment} subclass.
 */
public class MoneyTransferInputFragment extends Fragment {

    private Spinner countrySpinner;
    Spinner transactionTypeSpinner;
    private Spinner accountTypeSpinner;
    EditText transactionNumberInput;
    EditText amountInput;
    EditText notificationNumberInput;
    private ArrayAdapter<String> countryAdapter;
    private ArrayAdapter<String> transactionTypeAdapter;
    private ArrayAdapter<String> accountTypeAdapter;
    private Handler uiHandler;

    private ArrayList<String> countryNames;
    private ArrayList<String> accountTypeNames;
    private ArrayList<Integer> accountTypeIds;
    ArrayList<String> transactionTypeNames;
    ArrayList<String> serviceTypeNames;
    private ArrayList<ArrayList<String>> accountTypesByService;
    LinearLayout accountNumberHolder;
    /**
     * Set true in onCreate and false in onPause; onStart refills the lists only while it is true,
     * so a restart that follows a pause just sets it back to true.
     */
    boolean active;

    private TextView amountLabel;

    /**
     * The activity's previousPage, read once in onCreate; onStart compares it with two fragment
     * names to decide whether to clear or refill the form.
     */
    String sourceFragment;
    /**
     * Read when a country list broadcast arrives, both as the default spinner position and as the
     * country to request again.
     */
    int selectedCountryIndex;
    int amountState;
    /**
     * Zero means no country has been chosen; ServiceTypeRequestTask sends nothing unless this is
     * above zero.
     */
    private int selectedCountryId = 0;

    /**
     * storeFormValues copies this field and notificationNumber into recipient, while it reads the
     * amount from amountInput, not from the amount field.
     */
    String transactionNumber = "";
    String amount = "";
    String notificationNumber = "";
    /**
     * True only when the previous page was the confirm fragment; each populate method then uses
     * the activity's saved position instead of its default.
     */
    boolean restoreSelection = false;
    /**
     * Set when a service type request starts; the next country list broadcast then reselects the
     * country, requests again and clears the flag.
     */
    boolean requestActive = false;
    /**
     * Set on the background thread by ConnectTask just before the login is sent, and never cleared
     * here; while it is true, SendTransferTask keeps the current progress dialog instead of
     * replacing it.
     */
    public static volatile boolean requestInFlight;
    public MoneyTransferInputFragment() {
        // Required empty public constructor
    }

    /**
     * Sends the service type request for selectedCountryId, connecting first if the socket is
     * closed; only the sending happens here, and the reply arrives by other code.
     */
    private class ServiceTypeRequestTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            // progressDialog is a static shared with the other tasks, so any dialog still showing
            // is closed before a new one replaces the reference.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            // The dialog stays up after the task ends; it is closed when the bank list broadcast
            // arrives or by onPostExecute on a connection failure.
            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                    getString(R.string.please_wait));
            progressDialog.setCancelable(true);

            // Tells the next country list broadcast to reselect the country and request its
            // service types again.
            requestActive = true;
        }

        @Override
        protected String doInBackground(Void... params) {
            // One reconnect attempt; if it fails, the next check returns the NOT_CONNECTED
            // sentinel.
            if (!session.isSocketOpen()) {
                AppLogger.log("not connected");
                session.connect();
            }
            if (session.isSocketOpen()) {
                if (selectedCountryId > 0) {
                    AppLogger.log("requesting.. %s", selectedCountryId);
                    Socket socket = session.getSocket();
                    AppLogger.log("sendServiceTypeRequest:");
                    sendPacket(socket, RequestBuilder.buildServiceTypeRequest(loginName, loginPassword,
                            nonce, selectedCountryId + ""));
                }
                return null;
            } else {
                // Only the session's own dialog is closed here; the shared progressDialog is
                // closed on the main thread in onPostExecute.
                session.progressDialog.dismiss();
                return "NOT_CONNECTED";
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Only the sentinel leads to the alert; null means the request was sent or no country
            // was set.
            if (msg != null && msg.equals("NOT_CONNECTED")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                // finishOnOk is false, so OK only closes the alert and the form stays open.
                showMessage(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert), false);
            }
        }
    }

    /**
     * Always opens a new connection and sends the dialer login; a later "login_success_action"
     * broadcast refills the country spinner.
     */
    class ConnectTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();

            progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                    getString(R.string.please_wait));
            progressDialog.setCancelable(true);
        }

        @Override
        protected String doInBackground(Void... params) {
            session.connect();
            if (!session.isSocketOpen()) {
                return "NOT_CONNECTED";
            } else {
                // Set before the login is sent, so a SendTransferTask started meanwhile reuses the
                // dialog shown here.
                requestInFlight = true;
                sendDialerLoginRequest(session.getSocket(), loginName, loginPassword);
                return null;
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            if (msg != null && msg.equals("NOT_CONNECTED")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessage(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert), false);
            }
        }
    }

    /**
     * Before sending, it saves the three spinner positions into the activity, which
     * populateCountries, populateTransactionTypes and populateAccountTypes read back when
     * restoreSelection is set.
     */
    class SendTransferTask extends AsyncTask<Void, Void, String> {
        /**
         * Exposed so ConnectionClosedToast can reach the fragment's activity from the task.
         */
        final MoneyTransferInputFragment fragment = MoneyTransferInputFragment.this;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dismiss and the new dialog are both skipped while requestInFlight is true, so
            // the login dialog stays the only one.
            if (progressDialog != null && progressDialog.isShowing() && !requestInFlight) {
                progressDialog.dismiss();
            }

            if (!requestInFlight) {
                progressDialog = ProgressDialog.show(getActivity(), getString(R.string.getting_data),
                        getString(R.string.please_wait));
                progressDialog.setCancelable(true);
            }

            ((MoneyTransferActivity) getActivity()).savedCountryPosition = countrySpinner.getSelectedItemPosition();
            ((MoneyTransferActivity) getActivity()).savedTransactionTypePosition = transactionTypeSpinner.getSelectedItemPosition();
            ((MoneyTransferActivity) getActivity()).savedAccountTypePosition = accountTypeSpinner.getSelectedItemPosition();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Unlike ServiceTypeRequestTask, this task does not reconnect; a closed socket just
            // returns the sentinel for onPostExecute.
            if (!session.isSocketOpen()) {
                return "NOT_CONNECTED";
            }
            if (session.isSocketOpen()) {

                // The shared reply fields are emptied before a new amount request is sent.
                if (amountResponse != null) {
                    amountResponse.code = "";
                    amountResponse.message = "";
                    amountResponse.totalCost = "";
                }
                // recipient is cleared and then filled from the form; if either spinner has no
                // selection, storeFormValues leaves every field empty.
                if (recipient != null) {
                    recipient.countryId = "";
                    recipient.transactionType = "";
                    recipient.accountType = "";
                    recipient.transactionNumber = "";
                    recipient.amount = "";
                    recipient.notificationNumber = "";
                    storeFormValues(MoneyTransferInputFragment.this);
                }

                // With either spinner empty, nothing is sent and null is returned, so no alert is
                // shown.
                if ((transactionTypeSpinner.getSelectedItem() == null) || (accountTypeSpinner.getSelectedItem() == null))
                    return null;

                // notificationNumber is reset to "" rather than null in this class, so this is the
                // branch normally taken; the other one sends "" in its place.
                if (notificationNumber!=null) {
                    // The country id goes as a decimal string, e.g. 7 becomes "7", and the amount
                    // is read straight from the input field.
                    sendAmountRequest(session.getSocket(), loginName, loginPassword, selectedCountryId + "",
                            transactionTypeSpinner.getSelectedItem().toString(),
                            accountTypeSpinner.getSelectedItem().toString(),
                            amountInput.getText().toString(), notificationNumber);
                } else {
                    sendAmountRequest(session.getSocket(), loginName, loginPassword, selectedCountryId + "",
                            transactionTypeSpinner.getSelectedItem().toString(),
                            accountTypeSpinner.getSelectedItem().toString(),
                            amountInput.getText().toString(), "");
                }
            } else {
                session.progressDialog.dismiss();
                uiHandler.post(new ConnectionClosedToast(this));
                return null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            if (msg != null && msg.equals("NOT_CONNECTED")) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                showMessage(MoneyTransferInputFragment.this, getString(R.string.connection_closed_alert), false);
            }
        }
    }

    /**
     * The lists are created fresh for each view, and each ArrayAdapter wraps its list directly, so
     * clearing or adding items and then calling notifyDataSetChanged updates the spinner.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.money_transfer_input_layout, container, false);
        // These must exist before the adapters below are built on them.
        countryNames = new ArrayList<>();
        serviceTypeNames = new ArrayList<>();
        accountTypeNames = new ArrayList<>();
        accountTypeIds = new ArrayList<>();
        transactionTypeNames = new ArrayList<>();
        accountTypesByService = new ArrayList<ArrayList<String>>();
        ScrollView inputHolder = (ScrollView) view.findViewById(R.id.input_holder);
        accountNumberHolder = (LinearLayout) view.findViewById(R.id.account_number_holder);
        LinearLayout notificationNumberHolder = (LinearLayout) view.findViewById(R.id.notification_number_holder);
        ImageButton contactPicker = (ImageButton) view.findViewById(R.id.contact_picker);
        contactPicker.setOnClickListener(new TransactionNumberPickListener(this));
        ImageButton notificationContactPicker = (ImageButton) view.findViewById(R.id.notification_contact_picker);
        notificationContactPicker.setOnClickListener(new NotificationNumberPickListener(this));
        amountLabel = (TextView) view.findViewById(R.id.amount_label);
        transactionNumberInput = (EditText) view.findViewById(R.id.transaction_number);
        amountInput = (EditText) view.findViewById(R.id.amount);
        notificationNumberInput = (EditText) view.findViewById(R.id.notification_number);

        countrySpinner = (Spinner) view.findViewById(R.id.country_name);
        countrySpinner.setOnItemSelectedListener(new IndexSelectionListener(this));
        countryAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, countryNames);

        countrySpinner.setAdapter(countryAdapter);

        transactionTypeSpinner = (Spinner) view.findViewById(R.id.transaction_type);
        transactionTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_spinner_item, transactionTypeNames);
        transactionTypeSpinner.setAdapter(transactionTypeAdapter);
        accountTypeSpinner = (Spinner) view.findViewById(R.id.account_type);
        accountTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.simple_spinner_item, accountTypeNames);
        accountTypeSpinner.setAdapter(accountTypeAdapter);

        transactionTypeSpinner.setOnItemSelectedListener(new NamedSelectionListener(this));

        Button submit = (Button) view.findViewById(R.id.submit_button);
        submit.setOnClickListener(new SubmitClickListener(this));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Created in onStart, which runs on the main thread, so posts from SendTransferTask's
        // background thread run on that thread.
        uiHandler = new Handler();
        // The four actions handled by actionReceiver; the action strings must match exactly,
        // spelling included, those used by the senders.
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("bank_list_action");
        mIntentFilter.addAction("counrty_list_action");
        mIntentFilter.addAction("login_success_action");
        mIntentFilter.addAction("retry_amount_request_action");
        getActivity().registerReceiver(actionReceiver, mIntentFilter);

        // On the first onStart after onCreate the countries are refilled; coming from the report
        // page the form is cleared, and coming from the confirm page the types are rebuilt from
        // the current bank list.
        if (active) {
            populateCountries(0);

            if (sourceFragment.equals("MoneyTransferReportFragment")) {
                // Resets the country id, so a service type request sends nothing until a country
                // is chosen again.
                selectedCountryId = 0;
                transactionNumber = "";
                amount = "";
                notificationNumber = "";
                transactionNumberInput.setText("");
                amountInput.setText("");
                notificationNumberInput.setText("");
            } else if (sourceFragment.equals("MoneyTransferConfirmFragment")) {
                populateTransactionTypes();
            }
        } else
            active = true;
    }

    /**
     * Handles each of the four registered actions on the main thread, where spinners and dialogs
     * can be changed.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLogger.debug("InputFragment BroadcastReceived for action  :  %s", intent.getAction());

            if (intent.getAction().equals("bank_list_action")) {
				// Takes the session's lists by reference, so later changes there show up here
				// without another broadcast.
				serviceTypeNames = session.bankList.headers;
				accountTypesByService = session.bankList.rows;

				populateTransactionTypes();

                // Appends the bank list summary to the amount label in parentheses, after the
                // localized amount text.
                amountLabel.setText(String.format("%s (%s)", getString(R.string.amount), session.bankList.summary));

                // The bank list ends the wait started by ServiceTypeRequestTask, so its dialog is
                // closed here.
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
            } else if (intent.getAction().equals("counrty_list_action")) {
				populateCountries(selectedCountryIndex);
                countryAdapter.notifyDataSetChanged();

                // Runs only after a service type request has started since the previous country
                // list, which avoids a new request for every broadcast.
                if (requestActive) {
                    onCountrySelected(MoneyTransferInputFragment.this, selectedCountryIndex);
                    requestActive = false;
                }
            } else if (intent.getAction().equals("login_success_action")) {
				populateCountries(0);
                countryAdapter.notifyDataSetChanged();
            } else if (intent.getAction().equals("retry_amount_request_action")) {
                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();
                // Closes the current dialog first, since SendTransferTask shows a new one unless
                // requestInFlight is set.
                new SendTransferTask().execute();
            }
        }
    };

    /**
     * Finds the first header equal to the given name and shows the row at that index as the
     * account types; e.g. headers [A, B] with rows [[a1], [b1, b2]] and name "B" give index 1 and
     * the list [b1, b2].
     */
    final void populateAccountTypes(String serviceTypeName) {
        // Both lists are cleared before the lookup, so an unknown name leaves the account type
        // spinner without items.
        accountTypeNames.clear();
        accountTypeIds.clear();
		serviceTypeNames = session.bankList.headers;
		accountTypesByService = session.bankList.rows;

        int selectedServiceIndex = -1;
		for (int i = 0; i < serviceTypeNames.size(); i++) {
            if (serviceTypeNames.get(i).equals(serviceTypeName)) {
                selectedServiceIndex = i;
                break;
            }
        }

        // No header matched the name, so only the toast is shown and the selection is left alone.
        if (selectedServiceIndex == -1) {
            Toast.makeText(getActivity(), R.string.no_service_type_found, Toast.LENGTH_SHORT).show();
        } else {
            // A null or empty rows list leaves the account types empty while still updating the
            // adapter and the selection.
            if (accountTypesByService != null && accountTypesByService.size() > 0) {
                ArrayList<String> accountTypesForSpecificService = accountTypesByService.get(selectedServiceIndex);
                if (accountTypesForSpecificService.size() > 0) {
                    for (int i = 0; i < accountTypesForSpecificService.size(); i++) {
                        accountTypeNames.add(accountTypesForSpecificService.get(i));
                    }
                }
            }
            accountTypeAdapter.notifyDataSetChanged();
            int offset = 0;
            // savedAccountTypePosition holds a position from an earlier list. If the new list is
            // shorter, that position may not exist.
            if (restoreSelection)
                offset = ((MoneyTransferActivity) getActivity()).savedAccountTypePosition;

            accountTypeSpinner.setSelection(offset);
        }
    }

    /**
     * Copies the names in the activity's country order, so spinner position i matches
     * countries.get(i), which onCountrySelected relies on.
     */
    private void populateCountries(int defaultPos) {

        countryNames.clear();
        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).countries.size(); i++)
            countryNames.add(((MoneyTransferActivity) getActivity()).countries.get(i).getName());
        countryAdapter.notifyDataSetChanged();
        // defaultPos applies only when restoreSelection is false; otherwise the position saved by
        // SendTransferTask wins.
        int offset = defaultPos;
        if (restoreSelection)
            offset = ((MoneyTransferActivity) getActivity()).savedCountryPosition;
        countrySpinner.setSelection(offset);
    }

    /**
     * Rebuilds the transaction types from the session's bank list headers, clears the account
     * types and then refills them for the selected type.
     */
    private void populateTransactionTypes() {
        transactionTypeNames.clear();
        accountTypeNames.clear();
        accountTypeIds.clear();
        serviceTypeNames = session.bankList.headers;
        // Null or empty headers leave the transaction type spinner empty.
        if (serviceTypeNames != null && serviceTypeNames.size() > 0) {
            for (int i = 0; i < serviceTypeNames.size(); i++) {
                transactionTypeNames.add(serviceTypeNames.get(i));
            }
        }

        transactionTypeAdapter.notifyDataSetChanged();
        accountTypeAdapter.notifyDataSetChanged();
        // Position zero unless restoring; e.g. a saved position of 2 reselects the third type and
        // fills its account types.
        int offset = 0;
        if (restoreSelection)
            offset = ((MoneyTransferActivity) getActivity()).savedTransactionTypePosition;
        transactionTypeSpinner.setSelection(offset);
        // A bank list without service types leaves the account types empty.
        if (offset < serviceTypeNames.size())
            populateAccountTypes(serviceTypeNames.get(offset));
    }

    /**
     * Only a RESULT_OK answer is used; any other result code leaves both fields unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 12321) {
                // contact picked for the transaction number
                Uri contactData = data.getData();
                // A null number means no number could be read, and the field is left as it was.
                String mobNo = ContactNumberReader.getInstance().readNumber(getActivity().getApplicationContext(), contactData);
                if (mobNo == null)
                    return;
                // Keeps digits only, e.g. "+1 (555) 010" becomes "1555010".
                mobNo = mobNo.replaceAll("\\D", "");
                transactionNumberInput.setText(mobNo);
            } else if (requestCode == 12323) {
                // contact picked for the notification number
                Uri contactData = data.getData();
                String mobNo = ContactNumberReader.getInstance().readNumber(getActivity().getApplicationContext(), contactData);
                if (mobNo == null)
                    return;
                mobNo = mobNo.replaceAll("\\D", "");
                notificationNumberInput.setText(mobNo);
            }
        }
    }

    /**
     * restoreSelection is fixed here from the previous page and stays the same for the whole life
     * of this fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        active = true;
        sourceFragment = ((MoneyTransferActivity) getActivity()).previousPage;
        restoreSelection = "MoneyTransferConfirmFragment".equals(sourceFragment);
    }

    /**
     * selectedCountryIndex must be a valid position in the activity's countries list, which the
     * country spinner mirrors.
     */
    static void onCountrySelected(MoneyTransferInputFragment inputFragment, int selectedCountryIndex) {
        // The service type request asks for the service types of the selected country.
        inputFragment.selectedCountryId = ((MoneyTransferActivity) inputFragment.getActivity()).countries.get(selectedCountryIndex).getId();
        inputFragment.new ServiceTypeRequestTask().execute();
    }

    @Override
    public void onStop() {
        // The receiver was registered in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException, which is ignored.
        super.onStop();
        try {
            getActivity().unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException e) {
            //already unregistered
        }
    }

    /**
     * Shows a one-button alert; with finishOnOk true, OK also moves the activity to the report
     * fragment.
     */
    static void showMessage(MoneyTransferInputFragment inputFragment, String message, boolean finishOnOk) {
        new AlertDialog.Builder(inputFragment.getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new TransferConfirmListener(inputFragment, finishOnOk))
                .show();
    }

    /**
     * Writes to recipient only when both spinners have a selection; otherwise every recipient
     * field stays as it was.
     */
    static void storeFormValues(MoneyTransferInputFragment inputFragment) {
        if ((inputFragment.transactionTypeSpinner.getSelectedItem() != null) && (inputFragment.accountTypeSpinner.getSelectedItem() != null)) {
            recipient.countryId = inputFragment.selectedCountryId + "";
            recipient.accountType = inputFragment.accountTypeSpinner.getSelectedItem().toString();
            recipient.transactionType = inputFragment.transactionTypeSpinner.getSelectedItem().toString();
            recipient.amount = inputFragment.amountInput.getText().toString();
            recipient.transactionNumber = inputFragment.transactionNumber;
            recipient.notificationNumber = inputFragment.notificationNumber;
        }
    }


    @Override
    public void onPause() {
        // Clearing active means the next onStart skips the refill.
        super.onPause();
        active = false;
    }
}
