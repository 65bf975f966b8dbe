/*
 * Drives a two-step phone sign-up screen: first a country and phone number, then a PIN that
 * arrives by SMS or is typed in. onSignUp checks the number with libphonenumber and opens a
 * confirmation dialog. That dialog starts SmsWaitRunnable, which stores the number and keeps
 * asking the dialer for sign-up through local broadcasts until an acknowledgement arrives. The PIN
 * is saved as TEMP_PIN and PinVerificationRunnable polls for verification in the same way. Replies
 * come back through one receiver and update the shared flags pinPending, signupSucceeded and
 * smsAcknowledged, which the timers read on each tick. A success reply adds the account, answers
 * any authenticator response, asks the dialer to restart its SIP provider and closes the screen.
 */
package com.elvalio.itelmobiledialer.signup;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.hbb20.CountryCodePicker;
import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryRegistry;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.itelmobiledialer.util.StartupFlag;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.ArrayList;

import app.logging.AppLogger;

public class SignupActivity extends BaseActivity{
    public static final int NO_REQUEST = 0;
    private String simCountryIso;
    private SharedPreferences prefs;
    private CountryCodePicker countryCodePicker;
    private ProgressDialog progressDialog;
    private Button signupButton;
    private Button resendButton;
    private Button noSmsButton;
    private Button activateButton;
    private EditText numberField;
    private EditText passField;
    private String fullNumber;
    private TextView titleText;
    private TextView infoText;
    ArrayList<String> phoneNumbers;
    Country selectedCountry;
    /**
     * onActivityResult compares its request code with this value before it reads a chosen country
     * from the result.
     */
    private int requestCode = 110;
    /**
     * Holds the polling timer that started most recently. The PIN timer's onTick cancels itself
     * through this field, so each new runnable overwrites it.
     */
    private CountDownTimer countDownTimer;
    /**
     * Only the "success" reply sets this to true. The PIN timer reads it to decide whether to show
     * the invalid-password toast once polling stops.
     */
    private boolean signupSucceeded = false;
    /**
     * Set to true when PIN verification starts. It is cleared by the success, failed and
     * unsuccessful replies. The PIN timer keeps sending requests while it is true.
     */
    boolean pinPending;
    /**
     * The same receiver is registered twice: once with LocalBroadcastManager for sign-up replies
     * and once with the system for incoming SMS. onReceive therefore branches on the action.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle testBundle = intent.getExtras(); //---get the SMS message passed in---
                SmsMessage[] msgs;
                String msg_from;
                if (testBundle != null) {

                    //---retrieve the SMS message received---
                    Object[] pdus = (Object[]) testBundle.get("pdus");

                    // The message body and sender are taken from the first PDU alone.
                    msgs = new SmsMessage[pdus.length];
                    msgs[0] = SmsMessage.createFromPdu((byte[]) pdus[0]);
                    String msgBody = msgs[0].getMessageBody();
                    msg_from = msgs[0].getOriginatingAddress();

                    // Only an SMS whose sender equals the signup_sms_token string is treated as
                    // the PIN. It then follows the same route as a PIN typed into onActivate.
                    if (msg_from.equalsIgnoreCase(getString(R.string.signup_sms_token))) {
                        Toast.makeText(SignupActivity.this, msg_from + ":" + msgBody, Toast.LENGTH_LONG).show();
                        // commit writes synchronously, so TEMP_PIN is stored before the posted
                        // verification runnable runs.
                        prefs.edit()
                                .putString("TEMP_PIN", msgBody)
                                .commit();
                        // Posting defers the verification start until onReceive has returned.
                        // Dismissing the progress dialog first lets the runnable open a fresh one.
                        Handler handler = new Handler();
                        handler.post(new PinVerificationRunnable());
                        dismissProgress(SignupActivity.this);
                    }
                }
            }
            else if(intent.getAction() == "com.elvalio.itelmobiledialer.signupintent"){
                String requestType;
                Bundle bundle = intent.getExtras();
                if(bundle == null)
                    return;
                // Every reply carries its kind in the "requesttype" extra, using the same key that
                // sendDialerBroadcast uses for outgoing requests.
                requestType = bundle.getString("requesttype");

                if (requestType.equalsIgnoreCase("success")) {
                    dismissProgress(SignupActivity.this);
                    Toast.makeText(SignupActivity.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                    signupSucceeded = true;
                    pinPending = false;
                    // The account name is the digits-only username that SmsWaitRunnable stored. An
                    // empty string is used if nothing was stored.
                    Account account = ContactsSyncAdapterService.addAccount(SignupActivity.this, prefs.getString("username", ""));
                    // Opened for the authenticator's addAccount (RootActivity's LOGIN): the account
                    // manager's caller gets the account that was added.
                    AccountAuthenticatorResponse response = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                    // A result is delivered only when the launching intent carried an
                    // authenticator response and the account was actually added.
                    if (response != null && account != null) {
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                        response.onResult(result);
                    }
                    SignupActivity.this.sendDialerBroadcast(SignupActivity.this,"restart_sip_provider","");
                    finish();
                } else if (requestType.equalsIgnoreCase("sms_ack")) {
                    smsAcknowledged = true;
                    showPasswordInput(SignupActivity.this);
                } else if (requestType.equalsIgnoreCase("pin_received")){
                    Handler handler = new Handler();
                    handler.post(new PinVerificationRunnable());
                    dismissProgress(SignupActivity.this);
                }else if (requestType.equalsIgnoreCase("failed") ||
                        requestType.equalsIgnoreCase("unsuccessful")) {
                    pinPending = false;
                    signupSucceeded = false;
                }
            }
        }
    };
    /**
     * volatile because the receiver writes this flag and the timer callbacks read it. onResend
     * resets it so that a new SMS wait polls again.
     */
    private volatile boolean smsAcknowledged = false;

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        // The chosen country is applied only for an OK result with the matching request code. A
        // missing KEY_COUNTRY extra leaves the picker unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (reqCode == requestCode) {
                Country country = data.getParcelableExtra("KEY_COUNTRY");
                if(country != null){
                    countryCodePicker.setCountryForNameCode(country.nameCode);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        AppUtils.setTransparentStatusBar(this);
        setContentView(R.layout.activity_signup_main);

        signupButton = (Button) findViewById(R.id.signup);
        activateButton = (Button) findViewById(R.id.signup2);
        resendButton = (Button) findViewById(R.id.resend);
        noSmsButton = (Button)findViewById(R.id.nosms);

        titleText = (TextView) findViewById(R.id.text1);
        infoText = (TextView) findViewById(R.id.text2);

        countryCodePicker = (CountryCodePicker) findViewById(R.id.text_country_code);

        numberField = (EditText) findViewById(R.id.numberfield);
        passField = (EditText) findViewById(R.id.passfield);
        prefs = getSharedPreferences("MobileDialer",MODE_PRIVATE);

        // Both registrations made here must stay paired with the two unregister calls in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(smsReceiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));

        registerReceiver(smsReceiver,
            new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        Drawable dr = getResources().getDrawable(R.drawable.arrow_down);
        dr.setBounds(0, 0, 30, 30);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        simCountryIso = tm.getSimCountryIso();

        phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers();
        // A null or empty SIM ISO skips this first lookup. An unknown ISO falls back to the "BD"
        // entry.
        if (simCountryIso != null && simCountryIso.length() != 0) {

            selectedCountry = CountryRegistry.countriesByIso.get(simCountryIso);
            if(selectedCountry == null){
                countryCodePicker.setCountryForNameCode("BD");
                selectedCountry = CountryRegistry.countriesByIso.get("BD");
            }
        }

        // The list is reset before the guarded fetch. If TelephonyInfo throws, phoneNumbers stays
        // an empty list and no number is prefilled.
        phoneNumbers = new ArrayList<>();

        try {
            TelephonyInfo telephonyInfo = TelephonyInfo.getInstance(this);

            phoneNumbers = telephonyInfo.getPhoneNumbers();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        // On displays shorter than 480 pixels, the info bar is hidden to leave room for the form.
        if(size.y < 480){
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
        showNumberInput();
        // The country is chosen again from the SIM ISO. If the lookup fails, the Bangladesh entry
        // is looked up by name.
        String countryCode = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
        selectedCountry = CountryRegistry.countriesByIso.get(countryCode);
        if(selectedCountry == null){
            selectedCountry = CountryRegistry.countriesByName.get("Bangladesh");
        }
        if(selectedCountry != null){
            countryCodePicker.setCountryForNameCode(selectedCountry.nameCode);
            if(phoneNumbers != null && !phoneNumbers.isEmpty()) {
                String number = phoneNumbers.get(0);
                // Integer.parseInt requires phoneCode to be all digits. After normalising, a
                // leading calling code is dropped because the picker already shows it. For
                // example, with code "880", "880123" becomes "123".
                number = AppUtils.normalizePhoneNumber(number, Integer.parseInt(selectedCountry.phoneCode));
                if (number.startsWith(selectedCountry.phoneCode)) number = number.substring(selectedCountry.phoneCode.length());
                numberField.setText(number);
                // Places the cursor after the prefilled digits.
                numberField.setSelection(numberField.length());
            }
        }
        countryCodePicker.setAutoDetectedCountry(true);
        countryCodePicker.setCcpClickable(true);
        // This is a last fallback if neither the ISO lookup nor the name lookup found a country.
        if(selectedCountry == null){
            countryCodePicker.setCountryForNameCode("BD");
            selectedCountry = CountryRegistry.countriesByIso.get("BD");
        }
        if(selectedCountry != null){
            countryCodePicker.setCountryForNameCode(selectedCountry.nameCode);
        }
    }


    /**
     * Builds fullNumber from the picker's code and the typed digits. For example, "880" plus
     * "1712" gives "8801712". It then validates the number before choosing which confirmation
     * dialog to show.
     */
    public void onSignUp(View view) {
        showNumberInput();

        fullNumber = countryCodePicker.getSelectedCountryCode() + numberField.getText().toString();
        String st = countryCodePicker.getSelectedCountryCode();
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        // replaceAll strips any non-digit characters from the picker code, so "+880" parses as 880
        // for the region lookup.
        AppLogger.log("Number: " + fullNumber + " CC: "
                + phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(st.replaceAll("\\D", ""))));
        Phonenumber.PhoneNumber phoneNumber = null;
        boolean isValid = false;
        String number = fullNumber;

        // Adds "+" so the parser reads the number in international form.
        if (!number.startsWith("+"))
            number = "+" + number;

        // A parse failure leaves phoneNumber null, and the number is then treated as invalid.
        try {
            phoneNumber = phoneUtil.parse(number, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(st.replaceAll("\\D", ""))));
        } catch (Exception ex) {
            System.err.println("NumberParseException was thrown: " + ex.toString());
        }
        if (phoneNumber != null) {
            isValid = phoneUtil.isValidNumber(phoneNumber);
        }
        if (!isValid) {
            // Continue lets the user go on with a number that failed validation. It leads to the
            // same SMS dialog as a valid number without signupAllowed.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Removing the dialog before showing it makes onCreateDialog build it again.
                    // The message then contains the current fullNumber instead of the one from a
                    // cached earlier dialog.
                    SignupActivity.this.removeDialog(4);
                    SignupActivity.this.showDialog(4);
                }
            };
            String message = getString(R.string.entered_number_not_valid);
            new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.continue_button, listener)
                    .setNegativeButton(R.string.cancel, new DismissDialogListener(SignupActivity.this)).show();
        } else {
            if (numberField.getText().length() == 0) {
                Toast.makeText(this, R.string.empty_number_alert, Toast.LENGTH_LONG).show();
            } else if (StartupFlag.isInitialized()) {
                // When signupAllowed is set, dialog 5 is shown and the device sends the sign-up
                // SMS itself. Otherwise dialog 4 asks for the PIN to be sent by SMS.
                if (SIPProvider.signupAllowed) {
                    removeDialog(5);
                    showDialog(5);
                } else {
                    removeDialog(4);
                    showDialog(4);
                }
            } else {
                Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Puts the screen into the number-entry step and hides the PIN controls.
     */
    private void showNumberInput() {
        signupButton.setVisibility(View.VISIBLE);
        countryCodePicker.setVisibility(View.VISIBLE);
        activateButton.setVisibility(View.INVISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
        noSmsButton.setVisibility(View.INVISIBLE);
        numberField.setVisibility(View.VISIBLE);
        passField.setVisibility(View.GONE);
        titleText.setText(R.string.signup_text_1);
        infoText.setText(R.string.signup_info_1);
    }

    /**
     * Switches to the PIN-entry step. It empties the PIN field and writes fullNumber into the info
     * text, so fullNumber must already be set by onSignUp.
     */
    static void showPasswordInput(SignupActivity activity) {
        activity.signupButton.setVisibility(View.INVISIBLE);
        activity.countryCodePicker.setVisibility(View.GONE);
        activity.activateButton.setVisibility(View.VISIBLE);
        activity.resendButton.setVisibility(View.VISIBLE);
        activity.noSmsButton.setVisibility(View.VISIBLE);
        activity.numberField.setVisibility(View.GONE);
        activity.passField.setVisibility(View.VISIBLE);
        activity.passField.setText("");
        activity.passField.requestFocus();
        activity.titleText.setText(R.string.signup_text_2);
        activity.infoText.setText(String.format(activity.getString(R.string.signup_info_2), activity.fullNumber));
    }

    /**
     * An empty field only shows a toast. Otherwise the typed PIN is stored as TEMP_PIN and
     * verification is posted, exactly as for a received SMS.
     */
    public void onActivate(View view) {

        if (passField.getText().length() == 0) {
            Toast.makeText(this, R.string.empty_password_alert, Toast.LENGTH_LONG).show();
        } else {
            prefs.edit()
                .putString("TEMP_PIN", passField.getText().toString())
                .commit();
            Handler handler = new Handler();
            handler.post(new PinVerificationRunnable());
        }
    }

    /**
     * Marks a PIN as pending, shows progress and polls the dialer for verification every 2 seconds
     * for 20 seconds, which is about ten ticks. The receiver ends the wait by clearing pinPending.
     */
    private class PinVerificationRunnable implements Runnable{
        @Override
        public void run() {
            pinPending = true;
            AppLogger.log("OnActivateRunnable");
            showProgress(SignupActivity.this, getString(R.string.singup_in_progress));
            /* Wait up to 20 seconds for the PIN verification; stop early once it is no longer pending */

            countDownTimer = new CountDownTimer(20000, 2000) {

                public void onTick(long millisUntilFinished) {
                    // While pending, each tick repeats the request in case an earlier broadcast
                    // got no answer.
                    if (pinPending) {
                        sendDialerBroadcast(SignupActivity.this, "requesttype", "pinverification");
                        AppLogger.log("Sending intent mesage to Service for" +
                                " pinverification");
                    } else {
                        countDownTimer.cancel();
                        // After a success reply the timer is cancelled quietly. For any other end
                        // of pending, the user is sent back to PIN entry.
                        if (!signupSucceeded) {
                            Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                            showPasswordInput(SignupActivity.this);
                            dismissProgress(SignupActivity.this);
                            signupSucceeded = false;
                        }
                    }
                }

                // If the reply never comes, the PIN step and the dismissed progress dialog are
                // restored after 20 seconds. The toast appears only if sign-up did not succeed.
                public void onFinish() {
                    SignupActivity.showPasswordInput(SignupActivity.this);
                    dismissProgress(SignupActivity.this);

                    if (!signupSucceeded) {
                        Toast.makeText(SignupActivity.this, R.string.invalid_password, Toast.LENGTH_LONG).show();
                        signupSucceeded = false;
                    }
                }
            }.start();

            // Sends the first verification request right after the timer starts.
            SignupActivity.sendDialerBroadcast(SignupActivity.this, "requesttype", "pinverification");
        }
    }

    /**
     * Saves the number and keeps requesting sign-up until the dialer acknowledges. It polls every
     * 3 seconds for 30 seconds.
     */
    private class SmsWaitRunnable implements Runnable{
        @Override
        public void run() {
            // Only digits are kept. For example, "+880 17-12" is stored as "8801712" for both
            // username and phone.
            prefs.edit()
                .putString("username", fullNumber.replaceAll("\\D",""))
                .putString("phone", fullNumber.replaceAll("\\D",""))
                .commit();
            showProgress(SignupActivity.this, getString(R.string.waiting_for_sms));

            countDownTimer = new CountDownTimer(30000, 3000) {

                public void onTick(long millisUntilFinished) {
                    // Once smsAcknowledged is set, ticks send nothing more but the timer keeps
                    // running.
                    if (!smsAcknowledged) {
                        sendDialerBroadcast(SignupActivity.this, "requesttype", "signup");
                    }
                }

                // The PIN step is shown after 30 seconds whether or not an acknowledgement
                // arrived.
                public void onFinish() {
                    showPasswordInput(SignupActivity.this);
                    dismissProgress(SignupActivity.this);
                }
            }.start();
        }
    }

    /**
     * If a progress dialog is already showing, only its message changes. Otherwise a new
     * indeterminate dialog is created, so successive steps share one dialog.
     */
    static void showProgress(SignupActivity activity, String msg){
        if(activity.progressDialog != null && activity.progressDialog.isShowing()){
            activity.progressDialog.setMessage(msg);
        }
        else {
            activity.progressDialog = ProgressDialog.show(activity, "", msg, true);
        }
    }

    /**
     * Clears the reference after dismissing, so the next showProgress creates a new dialog.
     * Calling this with no dialog does nothing.
     */
    static void dismissProgress(SignupActivity activity){
        if(activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /**
     * Every request to the dialer goes out as a local broadcast with the dialerguiintent action
     * and a single string extra.
     */
    static void sendDialerBroadcast(SignupActivity activity, String key, String value) {
        Intent intent;
        intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Builds dialogs by id: 1 for a voice call, 3 for exit confirmation, 4 for sending the PIN
        // by SMS and 5 for a device-sent SMS. Any other id returns null.
        Dialog dialog = null;

        AlertDialog.Builder builder;
        DialogInterface.OnClickListener listener;
        switch (id) {
            case 1: // voice code
            {
                builder = new AlertDialog.Builder(this)
                    .setIcon(SplashImageManager
                        .getInstance(this)
                        .getIcon())
                    .setTitle(R.string.continue_button)
                    .setMessage(String
                        .format(getString(R.string.signup_message_send_pass_by_ivr),
                            fullNumber, getString(R.string.app_name)))
                    .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            // Asks the dialer to deliver the code by voice call.
                            sendDialerBroadcast(SignupActivity.this, "requesttype", "voicecall");
                        }
                    });
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        numberField.setText("");
                    }
                };
                builder.setNegativeButton(R.string.cancel, listener);
                dialog = builder.create();
                break;
            }
            case 3: {
                builder = new AlertDialog.Builder(this)
                    .setIcon(SplashImageManager
                        .getInstance(this)
                        .getIcon())
                    .setMessage(R.string.exit_confirmation)
                    .setTitle(R.string.exit_title)
                    .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent;

                            // Tells the splash screen to exit, then closes this activity.
                            intent = new Intent("splash_intent");
                            intent.putExtra("exit", "");
                            LocalBroadcastManager.getInstance(SignupActivity.this).sendBroadcast(intent);

                            SignupActivity.this.finish();
                        }
                    })
                    .setNegativeButton(R.string.no_button, null);
                dialog = builder.create();
                break;
            }
            case 4: {
                builder = new AlertDialog.Builder(this).setIcon(SplashImageManager
                    .getInstance(this)
                    .getIcon())
                    .setTitle(R.string.continue_button)
                    .setMessage(
                        String.format(getString(R.string.signup_message_send_pass_by_sms),
                            getString(R.string.app_name),
                            fullNumber))
                    .setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Handler handler = new Handler();
                                // Confirming starts the SMS wait, which also stores fullNumber as
                                // the username.
                                handler.post(new SmsWaitRunnable());
                            }
                        });
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        numberField.setText("");
                        dismissDialog(4);
                    }
                };
                dialog = builder
                    .setNegativeButton(R.string.cancel, listener)
                    .create();
                break;
            }
            case  5: {
                builder = new AlertDialog.Builder(this)
                    .setIcon(SplashImageManager
                        .getInstance(this)
                        .getIcon())
                    .setTitle(R.string.continue_button)
                    .setMessage(R.string.signup_message_want_to_send_sms)
                    .setPositiveButton(R.string.ok_button,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {
                                Handler handler = new Handler();
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The SMS text is "IMEI:" followed by the device's unique
                                        // id. The SMS wait starts only if sendTextMessage does not
                                        // throw. A failure shows a toast and leaves the screen in
                                        // number entry.
                                        String number = "01000000000";
                                        String message = "IMEI:" + AppUtils.getUniqueId(SignupActivity.this);
                                        try {
                                            SmsManager smgr = SmsManager.getDefault();
                                            smgr.sendTextMessage(number, null, message, null, null);

                                            Toast.makeText(getApplicationContext(), R.string.sms_sent,
                                                    Toast.LENGTH_LONG).show();
                                            Handler handler = new Handler();
                                            handler.post(new SmsWaitRunnable());
                                        } catch (Exception e) {
                                            Toast.makeText(getApplicationContext(),
                                                    R.string.sms_failed_try_again,
                                                    Toast.LENGTH_LONG).show();
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        });
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        numberField.setText("");
                        dismissDialog(5);
                    }
                };
                dialog = builder
                    .setNegativeButton(R.string.cancel, listener)
                    .create();
                break;
            }
            default:
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        // Both registrations from onCreate are undone here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(smsReceiver);
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        KeyCharacterMap keyCharacterMap = KeyCharacterMap.load(event
            .getDeviceId());
        keyCharacterMap.getNumber(keyCode);
        // The back key opens the exit confirmation instead of closing the screen directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(3);
        }
        return false;
    }
    /**
     * Clearing smsAcknowledged makes the next SMS wait poll for sign-up again. The user returns to
     * number entry with an empty field.
     */
    public void onResend(View view) {
        smsAcknowledged = false;
        numberField.setText("");
        showNumberInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting to numberField defers the keyboard request until the view is attached and has a
        // window token.
        numberField.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mgr =
                    (InputMethodManager) SignupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null)
                    mgr.toggleSoftInputFromWindow(numberField.getApplicationWindowToken(),
                        InputMethodManager.SHOW_FORCED, 0);
                numberField.requestFocus();
            }
        }
        );
    }

    /**
     * Rebuilds dialog 1 so its message shows the current fullNumber.
     */
    public void onVoice(View view) {
        removeDialog(1);
        showDialog(1);
    }
}
