/*
 * Runs SMS-based signup: onSignUp texts an IMEI message to the first signup number from the SIP
 * provider's STUN info, and a delayed SignupRequestTask then asks the dialer for signup until an
 * SMS acknowledgement arrives or 30 seconds pass. Requests reach the dialer as local broadcasts,
 * and one receiver handles its success, sms_ack, pin_received and failed replies. A pin_received
 * reply starts PinVerificationTask, whose timer repeats the pinverification request until success,
 * failure or 20 seconds. The receiver and the timers share the three status flags, the
 * countDownTimer field and the progress dialog, and failure paths swap the signup button for a
 * resend button.
 */
package com.elvalio.itelmobiledialer.signup;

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
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.itelmobiledialer.util.StartupFlag;
import com.elvalio.itelmobiledialer.util.TelephonyInfo;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.logging.AppLogger;

import java.util.ArrayList;

public class SignupActivityWithSMS extends BaseActivity {

    /**
     * True while PIN verification is under way; PinVerificationTask sets it, and the success and
     * failed replies clear it, which makes the PIN timer stop at its next tick.
     */
    boolean signupInProgress;
    private SharedPreferences preferences;
    private ProgressDialog progressDialog;
    /**
     * Shared by SignupRequestTask and PinVerificationTask, so only the most recently started timer
     * can be cancelled by the PIN task or onDestroy.
     */
    private CountDownTimer countDownTimer;
    private Button signupButton, resendButton;
    private String phoneNumber, simCountryIso;
    /**
     * Device numbers with the plus sign and the SIM country's dial code removed by onCreate; stays
     * an empty list when the SIM country is not in CountryCodes.
     */
    ArrayList<String> phoneNumbers;
    /**
     * Set to true only by the success reply; the timers' failure paths check it so that no failure
     * toast follows a completed signup.
     */
    private boolean signupSucceeded = false;

    /**
     * Created in onCreate on the main thread; the tasks are posted to it, and onDestroy clears
     * whatever is still queued.
     */
    Handler handler = null;
    private BroadcastReceiver receiver;

    public SignupActivityWithSMS() {
        // Built in the constructor so the receiver exists before onCreate registers it and until
        // onDestroy unregisters it.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the signup action is handled; intents from the SMS_RECEIVED registration
                // carry another action and fall through.
                if (intent.getAction() == "com.elvalio.itelmobiledialer.signupintent") {

                    Bundle extra = intent.getExtras();
                    if (extra != null) {
                        String type = extra.getString("requesttype");
                        if (type.equalsIgnoreCase("success")) {
                            dismissProgress(SignupActivityWithSMS.this);
                            Toast.makeText(SignupActivityWithSMS.this, R.string.signup_success, Toast.LENGTH_LONG).show();
                            signupSucceeded = true;
                            // The account is added under the username that SignupRequestTask
                            // stored in preferences.
                            ContactsSyncAdapterService.addAccount(SignupActivityWithSMS.this, preferences.getString("username", ""));

                            // Clearing the flag after signupSucceeded is set makes the PIN timer
                            // cancel itself at its next tick without a failure toast.
                            signupInProgress = false;
                            // Ask the dialer to restart the SIP provider
                            synchronized (SignupActivityWithSMS.this) {
                                Intent broadcastIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                                broadcastIntent.putExtra("restart_sip_provider", "");
                                LocalBroadcastManager.getInstance(SignupActivityWithSMS.this).sendBroadcast(broadcastIntent);
                            }
                            finish();
                        } else if (type.equalsIgnoreCase("sms_ack")) {
                            // Stops SignupRequestTask's timer from re-sending signup requests; the
                            // timer itself still runs to its end and then shows the resend button.
                            smsAcknowledged = true;
                        } else if (type.equalsIgnoreCase("pin_received")) {
                            // Receivers run on the main thread, so the posted task starts only
                            // after this method returns; the dismissal below therefore happens
                            // first, and the task's own progress dialog stays up.
                            handler.post(SignupActivityWithSMS.this.new PinVerificationTask());
                            dismissProgress(SignupActivityWithSMS.this);
                        } else if (type.equalsIgnoreCase("failed")) {
                            // Clearing both flags lets the running PIN timer report failure and
                            // show the resend button at its next tick.
                            signupInProgress = false;
                            signupSucceeded = false;
                        }

                    }

                }

            }
        };
    }

    /**
     * Sends a local broadcast on the dialer action carrying one string extra; the tasks and dialog
     * 1 use it with key requesttype and the values signup, pinverification or voicecall.
     */
    static void broadcastToDialer(SignupActivityWithSMS signup, String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(signup).sendBroadcast(intent);
    }

    /**
     * Swaps the signup button for the resend button; showSignupButton, also called by onResend,
     * swaps them back.
     */
    static void showResendButton(SignupActivityWithSMS activity) {
        activity.signupButton.setVisibility(View.INVISIBLE);
        activity.resendButton.setVisibility(View.VISIBLE);
    }

    /**
     * Sends a local broadcast on the splash_intent action with an empty exit extra, then finishes
     * this screen.
     */
    static void exitApp(SignupActivityWithSMS activity) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        activity.finish();
    }

    /**
     * Checks for null and clears the field, so repeated calls from the receiver and the timers do
     * nothing after the first.
     */
    static void dismissProgress(SignupActivityWithSMS activity) {
        if (activity.progressDialog != null) {
            activity.progressDialog.dismiss();
            activity.progressDialog = null;
        }
    }

    /**
     * Replaces any progress dialog already showing, so the field tracks at most one; the new
     * dialog is indeterminate and has an empty title.
     */
    private void showProgress(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = ProgressDialog.show(this, "", message, true);
    }

    /**
     * Runs when the dialer reports pin_received: it shows progress, asks for pinverification at
     * once, and asks again every 2 seconds while signupInProgress holds, for at most 20 seconds.
     */
    private class PinVerificationTask implements Runnable {
        @Override
        public void run() {
            signupInProgress = true;

            AppLogger.instance.debug("OnActivateRunnable");
            showProgress(getString(R.string.singup_in_progress));

            // A still-running signup timer is cancelled before the field is overwritten, so its
            // onFinish cannot end the verification early.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new CountDownTimer(20000, 2000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (signupInProgress) {
                        broadcastToDialer(SignupActivityWithSMS.this, "requesttype", "pinverification");
                        AppLogger.instance.debug("Sending intent mesage to Service for pinverification");
                    } else {
                        // Once a reply clears signupInProgress, the timer stops itself; the
                        // failure toast and resend button appear only if signup did not succeed.
                        countDownTimer.cancel();
                        if (!signupSucceeded) {
                            Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                            showResendButton(SignupActivityWithSMS.this);
                            dismissProgress(SignupActivityWithSMS.this);
                            signupSucceeded = false;
                        }
                    }
                }

                @Override
                public void onFinish() {
                    // After 20 seconds without a success reply, the verification counts as failed.
                    if (!signupSucceeded) {
                        Toast.makeText(SignupActivityWithSMS.this, R.string.signup_failed, Toast.LENGTH_LONG).show();
                        showResendButton(SignupActivityWithSMS.this);
                        dismissProgress(SignupActivityWithSMS.this);
                        signupSucceeded = false;
                    }
                }

            }.start();

            // One request goes out directly when the timer starts.
            broadcastToDialer(SignupActivityWithSMS.this, "requesttype", "pinverification");
        }
    }

    /**
     * Runs 15 seconds after the SMS is sent, or at once from dialog 4: it stores the number, then
     * re-broadcasts signup every 3 seconds for 30 seconds until sms_ack sets smsAcknowledged.
     */
    private class SignupRequestTask implements Runnable {
        @Override
        public void run() {
            AppLogger.instance.debug("Sending signup request to server.. with number:  %s", phoneNumber);
            // Only digits are kept for both keys; for example "+44 20-1234" is stored as
            // "44201234". commit writes synchronously, so the value is in place before the success
            // reply reads username.
            preferences
                    .edit()
                    .putString("username",
                            phoneNumber.replaceAll("\\D", ""))
                    .putString("phone",
                            phoneNumber.replaceAll("\\D", ""))
                    .commit();
            showProgress("Sending Signup request");

            countDownTimer = new CountDownTimer(30000, 3000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!smsAcknowledged) {
                        broadcastToDialer(SignupActivityWithSMS.this, "requesttype", "signup");
                        AppLogger.instance.debug("Sending intent mesage to Service for signup");
                    }
                }

                @Override
                public void onFinish() {
                    // The resend button appears after 30 seconds whether or not the SMS was
                    // acknowledged, because sms_ack does not cancel this timer.
                    showResendButton(SignupActivityWithSMS.this);
                    dismissProgress(SignupActivityWithSMS.this);
                }

            }.start();
        }
    }

    /**
     * Written by the receiver and read by the signup timer; onResend resets it so that a new
     * attempt sends requests again.
     */
    private volatile boolean smsAcknowledged = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        // A result saying a number was picked from contacts sets phoneNumber; every other result
        // only looks up the SIM country's flag.
        if ((data.hasExtra("Return Action") && data.getStringExtra("Return Action").equals(
                "PickFromMultipleContactsForMultipleLineNumbers")) == false) {
            String simCountryIso = this.simCountryIso;
            int i;
            // The SIM ISO is matched against the ISO codes; with no match there is no flag to set.
            for (i = 0; i < CountryCodes.isoCodes.length; i++) {
                if (simCountryIso.equalsIgnoreCase(CountryCodes.isoCodes[i])) {
                    break;
                }
            }
            if (i < CountryCodes.flagIds.length) getResources().getDrawable(CountryCodes.flagIds[i]).setBounds(0, 0, 60, 40);
        } else {
            // The picked number is later stored by SignupRequestTask and formatted into the
            // messages of dialogs 1 and 4.
            this.phoneNumber = data.getStringExtra("NumberPicked");
            return;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppUtils.setTransparentStatusBar(this);

        setContentView(R.layout.layout_activity_signup_with_sms);

        ImageView imageView = (ImageView) findViewById(R.id.background_image_view);
        SplashImageManager.getInstance(this).loadBackground(this, imageView, true);

        handler = new Handler();
        signupButton = (Button) findViewById(R.id.signup);
        resendButton = (Button) findViewById(R.id.resend);
        // The same preferences file that SignupRequestTask writes and the success reply reads.
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        // The receiver is registered twice, locally for dialer replies and with the system for
        // incoming SMS; onDestroy unregisters both.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
        registerReceiver(receiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));

        phoneNumbers = new ArrayList<String>();

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Kept in a field for the flag lookup in onActivityResult.
        String sc = simCountryIso = manager.getSimCountryIso();

        int simCountryIndex = -1;

        for (int i = 0; i < CountryCodes.isoCodes.length; i++) {
            if (sc.equalsIgnoreCase(CountryCodes.isoCodes[i])) {
                simCountryIndex = i;
                break;
            }
        }

        // Strip the leading '+' and the SIM country's dial code from the device's numbers
        if (simCountryIndex != -1) {
            String dc = CountryCodes.dialCodes[simCountryIndex];
            // If TelephonyInfo returns null, the field becomes null.
            if ((phoneNumbers = TelephonyInfo.getInstance(this).getPhoneNumbers()) != null) {
                for (int i = 0; i < phoneNumbers.size(); i++) {
                    String num = phoneNumbers.get(i);
                    if (num.startsWith("+")) {
                        num = num.substring(1);
                    }
                    // For example, with dial code 44, "+447700900123" becomes "7700900123".
                    if (num.startsWith(dc)) {
                        num = num.substring(dc.length());
                    }
                    phoneNumbers.set(i, num);
                }
            }
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // On displays less than 480 pixels tall, the info bar is hidden.
        if (size.y < 480) {
            findViewById(R.id.infobar).setVisibility(View.GONE);
        }
        showSignupButton();
    }

    /**
     * With no ready SIM, a dialog offers only exit. Otherwise the method needs the dialer to be
     * ready, signup to be allowed and the terms to be accepted; it then texts the IMEI message to
     * the first signup number and schedules SignupRequestTask 15 seconds later.
     */
    public void onSignUp(View view) {

        showSignupButton();
        phoneNumber = "";

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean simExists = manager.getSimState() == TelephonyManager.SIM_STATE_READY;
        if (!simExists) {
            final Dialog dialog = new Dialog(SignupActivityWithSMS.this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_signup);
            TextView ok = (TextView) dialog.findViewById(R.id.dialog_positive_textview);
            ok.setEnabled(true);
            ((TextView) dialog.findViewById(R.id.terms)).setVisibility(View.GONE);
            ((CheckBox) dialog.findViewById(R.id.terms_checkbox)).setVisibility(View.GONE);
            ((TextView) dialog.findViewById(R.id.dialog_confirm_textview)).setText(R.string.signup_message_sim_card_not_present);
            ok.setOnClickListener(new DialogExitClickListener(this, dialog));
            dialog.setOnCancelListener(new ExitOnCancelListener(this));
            dialog.show();
        } else {
            // Any configured signup number turns signup on; with none, signupAllowed keeps
            // whatever value SIPProvider already had.
            if (SIPProvider.getStunInfo().signupNumbers.size() > 0) {
                SIPProvider.signupAllowed = true;
            }

            if (!StartupFlag.isInitialized()) {
                Toast.makeText(this, R.string.dialer_not_ready, Toast.LENGTH_LONG).show();
                return;
            } else if (!SIPProvider.signupAllowed) {
                // When signup is not allowed, the method returns without any message.
                return;
            }

            if (((CheckBox) findViewById(R.id.terms_checkbox)).isChecked()) {
                // The SMS body is "IMEI:" followed by the device's unique id from AppUtils.
                String message = "IMEI:" + com.elvalio.itelmobiledialer.util.AppUtils.getUniqueId(this);
                try {
                    SmsManager smsManager = SmsManager.getDefault();
                    smsManager.sendTextMessage(SIPProvider.getStunInfo().signupNumbers.get(0), null, message, null, null);
                    AppLogger.instance.info("Sending SMS to: " + SIPProvider.getStunInfo().signupNumbers.get(0) + " Text: " + message);
                    showProgress("SMS Sent. Waiting for response from server.");
                    phoneNumber = "";
                    // Signup requests start 15 seconds after the SMS; onDestroy removes the task
                    // if the screen ends first.
                    handler.postDelayed(this.new SignupRequestTask(), 15000);
                } catch (Exception e) {
                    // Any exception while sending, including an empty signup number list, leaves
                    // the screen as it was and shows a retry toast.
                    Toast.makeText(getApplicationContext(), R.string.sms_failed_try_again, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(this, R.string.please_accept_before_signup, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showSignupButton() {
        signupButton.setVisibility(View.VISIBLE);
        resendButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialogs are built here once per id, when showDialog first needs them, and reused after
        // that.
        switch (id) {
            case 1:
                return new AlertDialog.Builder(this).setIcon(SplashImageManager.getInstance(this).getIcon()).setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_ivr), phoneNumber, getString(R.string.app_name)))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                broadcastToDialer(SignupActivityWithSMS.this, "requesttype", "voicecall");
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }).create();
            // Exit confirmation opened by the back key; Yes exits the app and No just closes the
            // dialog.
            case 3:
                return new AlertDialog.Builder(this).setIcon(SplashImageManager.getInstance(this).getIcon()).setMessage(R.string.exit_confirmation).setTitle(R.string.exit_title)
                        .setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                exitApp(SignupActivityWithSMS.this);
                            }
                        })
                        .setNegativeButton(R.string.no_button, null).create();
            // Confirms sending the password by SMS; OK starts SignupRequestTask without the 15
            // second delay that onSignUp uses.
            case 4:
                return new AlertDialog.Builder(this)
                        .setIcon(SplashImageManager.getInstance(this).getIcon()).setTitle(R.string.continue_button)
                        .setMessage(String.format(getString(R.string.signup_message_send_pass_by_sms), getString(R.string.app_name), phoneNumber))
                        .setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                handler.post(SignupActivityWithSMS.this.new SignupRequestTask());
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dismissDialog(4);
                            }
                        }).create();
            // Unknown ids give no dialog.
            default:
                return null;
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // The receiver was registered both with LocalBroadcastManager and with the system, so it is
        // removed from both.
        unregisterReceiver(receiver);
        // The pending signup request and a running timer would show dialogs on the finished screen.
        handler.removeCallbacksAndMessages(null);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        KeyCharacterMap.load(event.getDeviceId()).getNumber(keyCode);
        // Back opens exit confirmation dialog 3; the method returns false for every key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showDialog(3);
        }

        return false;
    }

    public void onResend(View view) {
        // Resets the acknowledgement so the next SignupRequestTask sends requests again, and
        // restores the signup button so the user can start over.
        smsAcknowledged = false;
        showSignupButton();
    }

    public void onVoice(View view) {
        // Removing the cached dialog first makes it rebuild, so its message shows the current
        // phoneNumber.
        removeDialog(1);
        showDialog(1);
    }

}
