/*
 * Builds the transfer confirmation screen from the recipient and amount response that
 * MoneyTransferActivity holds in static fields, so both must be set before this view is created.
 * The confirm button opens a password dialog, which is built here and whose OK button is handled
 * by ConfirmPasswordListener, and the back button goes to BackPressListener. SendTransactionTask
 * sends the transaction request over the session socket on a background thread. If the socket is
 * closed, it instead dismisses the client's progress dialog and posts a connection-closed toast
 * through the handler created in onCreateView. showConfirmationDialog shows a result message whose
 * only button goes to DialogResultListener.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

public class ConfirmationFragment extends Fragment {

    public static ProgressDialog progressDialog;
    private TextView countryName,confirmationMessageHolder, transactionType, accountType, transactionNumber, amount, totalCost, smsCost, notificationNumber;
    private LinearLayout smsCostHolder, notificationNumberHolder;
    private TextView amountLabel;
    /**
     * These three fields are package-private rather than private, so other classes in this package
     * can read the dialog's error view, the password input and the dialog itself.
     */
    TextView errorMessageHolder;
    Dialog passwordDialog;
    EditText confirmationPassword;
    /**
     * Created in onCreateView on the thread building the view. SendTransactionTask posts to it
     * from its background thread, so the task must not run before the view exists.
     */
    Handler handler;
    private AlertDialog.Builder confirmationDialogBuilder;

    /**
     * Static, but it stores the builder on the given fragment. setCancelable(false) leaves the yes
     * button as the only way out, and forceFinish is passed through to DialogResultListener, which
     * decides what happens after the click.
     */
    static void showConfirmationDialog(ConfirmationFragment fragment, String message, boolean forceFinish) {
        fragment.confirmationDialogBuilder = new AlertDialog.Builder(fragment.getActivity());
        fragment.confirmationDialogBuilder.setMessage(message).
                setPositiveButton(android.R.string.yes, new DialogResultListener(fragment,forceFinish));
        fragment.confirmationDialogBuilder.setCancelable(false);
        fragment.confirmationDialogBuilder.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView;
        rootView = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, container, false);
        // The handler is bound to the looper of the thread that runs onCreateView, so runnables
        // posted from SendTransactionTask run back on this thread.
        handler = new Handler();
        countryName=(TextView) rootView.findViewById(R.id.country_name);
        confirmationMessageHolder=(TextView) rootView.findViewById(R.id.money_transfer_confirmation_message_holder);
        transactionType=(TextView) rootView.findViewById(R.id.transaction_type);
        accountType=(TextView) rootView.findViewById(R.id.account_type);
        transactionNumber=(TextView) rootView.findViewById(R.id.transaction_number);
        amount=(TextView) rootView.findViewById(R.id.amount);
        totalCost=(TextView) rootView.findViewById(R.id.total_cost);
        smsCost=(TextView) rootView.findViewById(R.id.sms_cost);
        smsCostHolder=(LinearLayout) rootView.findViewById(R.id.sms_cost_holder);
        notificationNumber=(TextView) rootView.findViewById(R.id.notification_number);
        notificationNumberHolder=(LinearLayout) rootView.findViewById(R.id.notification_number_holder);

        Button forward, backward;
        forward = (Button) rootView.findViewById(R.id.confirm_button);
        backward = (Button) rootView.findViewById(R.id.back_button);
        // Each listener gets the fragment itself, not the view, so it can reach the fragment's
        // dialog and fields.
        forward.setOnClickListener(new ShowPasswordDialogListener(this));
        backward.setOnClickListener(new BackPressListener(this));

        // The password dialog is rebuilt each time the view is created and reused for every
        // confirm click. Back press and outside touches cancel it.
        passwordDialog = new Dialog(getActivity(), R.style.ThemeTransparent);
        passwordDialog.setContentView(getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
        passwordDialog.setCancelable(true);
        passwordDialog.setCanceledOnTouchOutside(true);

        // These views are looked up on the dialog, not on rootView, because they belong to the
        // dialog's own layout.
        errorMessageHolder = (TextView) passwordDialog.findViewById(R.id.error_message_holder);
        confirmationPassword = (EditText) passwordDialog.findViewById(R.id.confirmation_password);
        Button confirmPasswordButton = (Button) passwordDialog.findViewById(R.id.ok_button);
        confirmPasswordButton.setOnClickListener(new ConfirmPasswordListener(this));

        amountLabel = (TextView) rootView.findViewById(R.id.amount_label);

        // The values are shown exactly as stored on the recipient, with no formatting; a null
        // recipient would fail here.
        transactionType.setText(MoneyTransferActivity.recipient.transactionType);
        accountType.setText(MoneyTransferActivity.recipient.accountType);
        transactionNumber.setText(MoneyTransferActivity.recipient.transactionNumber);
        amount.setText(MoneyTransferActivity.recipient.amount);


        // The total cost label shows the total cost of the amount response, not a computed sum.
        totalCost.setText(MoneyTransferActivity.amountResponse.totalCost);

        // An empty notification number hides both the number and the SMS cost rows, so the SMS
        // cost is only shown when a notification will be sent.
        if(MoneyTransferActivity.recipient.notificationNumber.length()>0) {
            // Only reached when a notification number was entered, so both rows stay visible with
            // their values.
            notificationNumber.setText(MoneyTransferActivity.recipient.notificationNumber);
            smsCost.setText(MoneyTransferActivity.amountResponse.smsCost);
        }
        else{
            notificationNumberHolder.setVisibility(View.GONE);
            smsCostHolder.setVisibility(View.GONE);
        }

        confirmationMessageHolder.setText(MoneyTransferActivity.amountResponse.message);

        // Look up the name of the recipient's country by its id; empty if not found
        String countryId = MoneyTransferActivity.recipient.countryId;
        String country = "";
        // The numeric id is turned into a string with "" + before comparing. For example, id 50
        // becomes "50" and matches a countryId of "50". The break keeps the first match if ids
        // repeat.
        for (int i = 0; i < ((MoneyTransferActivity) getActivity()).countries.size(); i++) {
            if (("" + ((MoneyTransferActivity) getActivity()).countries.get(i).getId()).equals(countryId)) {
                country = ((MoneyTransferActivity) getActivity()).countries.get(i).getName();
                break;
            }
        }
        countryName.setText(country);
        // The label reads as the localized amount word followed by the bank list summary in
        // parentheses, for example "Amount (summary)".
        amountLabel.setText(String.format("%s (%s)", getString(R.string.amount),MoneyTransferActivity.session.bankList.summary));

        return rootView;
    }

    /**
     * A non-static inner class, so it holds the fragment and reads its handler directly.
     */
    class SendTransactionTask extends AsyncTask<Void, Void, Void> {
        final ConfirmationFragment fragment = ConfirmationFragment.this;

        @Override
        protected Void doInBackground(Void... arg0) {
            // The check is made on the background thread just before sending, so a socket that
            // closed after the confirm click takes the else branch.
            if (MoneyTransferActivity.session.isSocketOpen()) {
                // The request carries the stored login name, password and server key, then the
                // recipient's country, transaction type, account type, number, amount and
                // notification number, in that order.
                MobileMoneyProtocol.sendPacket(
                        MoneyTransferActivity.session.getSocket(),
                        RequestBuilder.buildTransactionRequest(MobileMoneyClient.loginName, MobileMoneyClient.loginPassword, MobileMoneyProtocol.serverKey,
                                MoneyTransferActivity.recipient.countryId,
                                MoneyTransferActivity.recipient.transactionType,
                                MoneyTransferActivity.recipient.accountType,
                                MoneyTransferActivity.recipient.transactionNumber,
                                MoneyTransferActivity.recipient.amount,
                                MoneyTransferActivity.recipient.notificationNumber
                        ));
            } else {
                MobileMoneyClient.progressDialog.dismiss();
                // The toast is posted rather than shown here because doInBackground is not on the
                // handler's thread.
                handler.post(new FragmentConnectionClosedToastRunnable(this));
            }
            // There is no onPostExecute, so nothing happens on this task's own completion; any
            // reply is handled elsewhere.
            return null;
        }
    }
}
