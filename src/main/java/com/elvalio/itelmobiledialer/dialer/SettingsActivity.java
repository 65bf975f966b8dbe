/*
 * Shows and saves the dialer's account and call settings, all kept in the app-wide "MobileDialer"
 * shared preferences. onCreate loads a serialized StunInfo for the current operator code from a
 * private file, or makes a new one, and uses its flags and lists to decide which sections, rows
 * and spinners appear. onOk checks and writes the text fields, then sends local broadcasts that
 * unregister and then restart SIP, pause registration, or start registration, depending on whether
 * the operator code changed or its STUN file is gone. Save, cancel, back and clear data all end in
 * finishWithCredentialCheck. Radio buttons write their choice at once, while text fields are
 * stored only on save.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.AnalyticsTracker;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.elvalio.itelmobiledialer.util.IntentFactory;
import app.logging.AppLogger;

import java.io.ObjectInputStream;
import java.util.ArrayList;

public class SettingsActivity extends BaseActivity {
    /**
     * onOk sets this to true only when the saved operator code differs from the one already
     * stored. It is public and static, so it can be read outside this class.
     */
    public static boolean active = false;
    /**
     * The "started_from" intent extra. When it is non-empty, the home button is shown and the
     * clear data menu item is hidden.
     */
    private String startedFrom;
    /**
     * Set in onCreate and never null after that. Besides driving visibility, its lists map spinner
     * positions to the access numbers and language ids stored by onOk and onResume.
     */
    private StunInfo stunInfo;
    /**
     * Assigned in onCreate. Every other method reads or writes through it, so none may run before
     * onCreate.
     */
    private SharedPreferences prefs;
    private EditText usernameInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText operatorCodeInput;
    private EditText networkIdInput;
    private Spinner accessNumberSpinner;
    private EditText pinInput;
    private EditText callThroughPassInput;
    private Spinner languageSpinner;
    private Spinner languageSelectSpinner;
    private LinearLayout voipOptionsLayout;
    private LinearLayout passwordOptionsLayout;
    private LinearLayout callThroughOptionsLayout;
    private LinearLayout callThroughOptionalLayout;

    /**
     * Called from the language spinner listener for every selection. The listener may also fire
     * for the position already shown, and the comparison with the saved "language_iso_position"
     * turns that into a no-op. Only a real change shows the restart dialog. The method is static
     * and reaches the spinner and prefs through the activity it is given.
     */
    static void confirmLanguageChange(final SettingsActivity theActivity, final int languagePosition) {
        if (languagePosition != theActivity.prefs.getInt("language_iso_position", 0)) {
            AppLogger.logger.info("different language selected  %s", languagePosition);
            AlertDialog.Builder builder = new AlertDialog.Builder(theActivity, R.style.Theme_AppCompat_DayNight_Dialog);
            builder.setMessage(theActivity.getString(R.string.restart_required_to_change_language));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.ok_button, (dialog, which) -> {
                // Uses commit rather than apply so the new position is written before System.exit
                // ends the process.
                theActivity.prefs.edit().putInt("language_iso_position", languagePosition).commit();

                // Relaunch the app shortly after exiting so the new language takes effect
                Intent mStartActivity = new Intent(theActivity, RootActivity.class);
                // A fixed request code. FLAG_CANCEL_CURRENT cancels any pending intent made
                // earlier with the same code and intent, so only this one remains.
                int mPendingIntentId = 123456;
                PendingIntent mPendingIntent = PendingIntent.getActivity(theActivity, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
                AlarmManager mgr = (AlarmManager) theActivity.getSystemService(Context.ALARM_SERVICE);
                // RTC uses wall-clock time and does not wake the device. The alarm fires 100 ms
                // from now, after the process has ended, and starts RootActivity again.
                mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                // Ends the whole process so the fresh start reads the newly saved language.
                System.exit(0);
            });
            // Cancel puts the spinner back to the saved position. The resulting selection callback
            // matches the saved value and does nothing.
            builder.setNegativeButton(R.string.cancel, (dialog, which) -> theActivity.languageSelectSpinner.setSelection(theActivity.prefs.getInt("language_iso_position", 0)));
            // Dismissing the dialog with back or an outside tap reverts the spinner the same way
            // as cancel.
            builder.setOnCancelListener(dialog -> theActivity.languageSelectSpinner.setSelection(theActivity.prefs.getInt("language_iso_position", 0)));

            AlertDialog altD = builder.create();
            altD.show();
        }
    }

    /**
     * Deletes the cached STUN files for the stored op_code and last_op_code, then resets the
     * StunInfo held by SIPProvider. File names are "STUN_INFO_" plus the code, plus "_" and the
     * suffix only when the suffix is non-zero. For example, code abc gives STUN_INFO_abc_2 with
     * suffix 2, and STUN_INFO_abc with suffix 0. deleteFile returns false for a missing file, and
     * that status is only logged.
     */
    private void resetStunInfo() {
        int suffix = DialerServiceUtils.getSuffix(DialerService.instanceType);

        String stunFileName = "STUN_INFO_" + prefs.getString("op_code", "") + (suffix == 0 ? "" : "_" + suffix);
        AppLogger.logger.debug("Changing opcode. deleting old file: " + stunFileName + " Status: " + SettingsActivity.this.deleteFile(stunFileName));

        // When called from onOk, last_op_code has just received the old code and op_code the new
        // one, so together the two deletions cover both codes.
        stunFileName = "STUN_INFO_" + prefs.getString("last_op_code", "") + (suffix == 0 ? "" : "_" + suffix);
        AppLogger.logger.debug("Changing opcode. deleting old file Last opcode: " + stunFileName + " Status: " + SettingsActivity.this.deleteFile(stunFileName));

        SIPProvider.getStunInfo().reset();
    }

    /**
     * Reads the stored credentials, not the text fields. A user who cancels with nothing saved
     * still triggers the "splash_intent" broadcast asking for the credential dialog.
     */
    public void finishWithCredentialCheck() {
        if (prefs.getString("username", "").length() == 0 || prefs.getString("password", "").length() == 0) {

            synchronized (this) {
                Intent intent = new Intent("splash_intent");
                intent.putExtra("showCredentialDialog", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

        }

        // The result is RESULT_OK on every path, including cancel and back.
        setResult(Activity.RESULT_OK);

        // getParent is non-null only when this activity is embedded as a child. In that case
        // RootActivity closes it instead of finish.
        RootActivity parent = (RootActivity) getParent();
        if (parent != null) {
            parent.closeSettings();
        } else {
            finish();
        }
    }

    /**
     * Sets up the toolbar, loads the STUN data, fills the fields from prefs, and hides each
     * section the STUN flags or build resources rule out.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);
        startedFrom = getIntent().getStringExtra("started_from");

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.title_settings));
            if (!TextUtils.isEmpty(startedFrom)) {
                actionBar.setDisplayShowHomeEnabled(true);
            }
        }

        prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        stunInfo = null;
        // Any failure here, such as a missing file on first run or a failed deserialization, only
        // prints the stack trace and leaves stunInfo null for the fallback below.
        try {
            int suffix = DialerServiceUtils.getSuffix(DialerService.instanceType);

            String stunFileName = "STUN_INFO_" + prefs.getString("op_code", "") + (suffix == 0 ? "" : "_" + suffix);
            ObjectInputStream in = new ObjectInputStream(openFileInput(stunFileName));
            stunInfo = (StunInfo) in.readObject();
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (stunInfo == null) {
            stunInfo = new StunInfo();
        }

        // Forced on after loading, so the VOIP check further down never hides the VOIP sections.
        stunInfo.VOIP = true;

        voipOptionsLayout = (LinearLayout) findViewById(R.id.voip_options);
        callThroughOptionsLayout = (LinearLayout) findViewById(R.id.callthrough_options);
        callThroughOptionalLayout = (LinearLayout) findViewById(R.id.callthrough_optional_options);
        usernameInput = (EditText) findViewById(R.id.username);
        passwordInput = (EditText) findViewById(R.id.password);
        phoneInput = (EditText) findViewById(R.id.phone);
        networkIdInput = (EditText) findViewById(R.id.network_id);
        operatorCodeInput = (EditText) findViewById(R.id.operator_code);
        accessNumberSpinner = (Spinner) findViewById(R.id.access_number);
        languageSpinner = (Spinner) findViewById(R.id.language);
        languageSelectSpinner = (Spinner) findViewById(R.id.language_select);

        pinInput = (EditText) findViewById(R.id.pin);
        callThroughPassInput = (EditText) findViewById(R.id.callThrough_pass);

        String operatorCode = prefs.getString("op_code", "");
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String phone = prefs.getString("phone", "");
        String networkId = prefs.getString("network_id", "");

        usernameInput.setText(username);
        passwordInput.setText(password);
        phoneInput.setText(phone);
        operatorCodeInput.setText(operatorCode);
        networkIdInput.setText(networkId);

        // The operator code row is shown only when the opcode string resource is empty. Platinum
        // dialer types hide it again just below.
        if (getString(R.string.opcode).length() == 0) {
            findViewById(R.id.operator_code_bar).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.operator_code_bar).setVisibility(View.GONE);
        }
        passwordOptionsLayout = (LinearLayout) findViewById(R.id.password_options);

        TextView thisTextView = (TextView) findViewById(R.id.change_pass_text);

        if (DialerService.dialerType == DialerService.DialerType.EXPRESS_PLATINUM
                || DialerService.dialerType == DialerService.DialerType.PLUS_PLATINUM) {
            findViewById(R.id.operator_code_bar).setVisibility(View.GONE);

        }

        String langL[] = getResources().getStringArray(R.array.language_list);
        ArrayAdapter<String> languageSelectSpinnerAdapter = new ArrayAdapter<String>(SettingsActivity.this,
                android.R.layout.simple_spinner_item, langL);
        languageSelectSpinnerAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSelectSpinner.setAdapter(languageSelectSpinnerAdapter);

        // Restores the saved position, defaulting to the first entry. This runs before the
        // listener is attached.
        languageSelectSpinner.setSelection(prefs.getInt("language_iso_position", 0));

        languageSelectSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                AppLogger.logger.info("onItemSelected i =  %s", i);
                confirmLanguageChange(SettingsActivity.this, i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The password options appear only for auto-provisioned accounts.
        if (!stunInfo.AUTO_PROVISION) {
            passwordOptionsLayout.setVisibility(View.GONE);
        }

        if (!stunInfo.VOIP) {
            callThroughOptionalLayout.setVisibility(View.GONE);
            voipOptionsLayout.setVisibility(View.GONE);
        }

        if (!stunInfo.CALLTHROUGH) {
            callThroughOptionsLayout.setVisibility(View.GONE);
            callThroughOptionalLayout.setVisibility(View.GONE);
        } else {
            // Becomes true if any of these rows is shown: access number spinner, language spinner,
            // PIN, or pass. If none is shown, the call-through separator is hidden.
            boolean showSeparator = false;
            // The spinner shows country names, but onOk stores accessNumbers at the same position,
            // so the two lists must line up index for index.
            if (stunInfo.country.size() > 1) {
                showSeparator = true;

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, stunInfo.country);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                accessNumberSpinner.setAdapter(adapter);

                // Selects the stored access number, or the STUN default when none is stored.
                // indexOfValue falls back to position 0 when the value is not in the list.
                accessNumberSpinner.setSelection(indexOfValue(stunInfo.accessNumbers, prefs.getString("access", stunInfo.defaultAccessNumber.toString())));
            } else {
                findViewById(R.id.accessnobar).setVisibility(View.GONE);
            }

            if (stunInfo.language.size() > 1) {
                showSeparator = true;
                ArrayAdapter<String> languageAdapter = new ArrayAdapter<String>(SettingsActivity.this, android.R.layout.simple_spinner_item, stunInfo.language);
                languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                languageSpinner.setAdapter(languageAdapter);

                // Same lookup for the call-through language. Positions map into languageId, which
                // must line up with the displayed language list.
                languageSpinner.setSelection(indexOfValue(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
            } else {
                findViewById(R.id.languagebar).setVisibility(View.GONE);
            }

            // The authentication type picks the rows. 0 shows neither PIN nor pass, 1 shows PIN
            // only, and 2 shows both PIN and pass.
            if (stunInfo.DID_AUTHENTICATION_TYPE != 0) {
                pinInput.setText(prefs.getString("PIN", ""));
                showSeparator = true;
            } else {
                findViewById(R.id.pinbar).setVisibility(View.GONE);
            }

            if (stunInfo.DID_AUTHENTICATION_TYPE == 2) {
                callThroughPassInput.setText(prefs.getString("pass", ""));
                showSeparator = true;
            } else {
                findViewById(R.id.passbar).setVisibility(View.GONE);
            }

            if (!showSeparator) {
                findViewById(R.id.callthroughseparator).setVisibility(View.GONE);
            }

            ((RadioGroup) findViewById(R.id.always_ask)).check(prefs.getInt("alwaysask", R.id.always_ask_no));
            ((RadioGroup) findViewById(R.id.wifi_on)).check(prefs.getInt("wifion", R.id.wifi_on_voip));
            ((RadioGroup) findViewById(R.id.g_on)).check(prefs.getInt("gon", R.id.g_on_voip));

            // These choices are stored as the layout ids of the checked buttons. "Always ask" set
            // to yes hides the Wi-Fi and mobile data rows, since no per-network choice applies
            // then.
            if (prefs.getInt("alwaysask", R.id.always_ask_no) == R.id.always_ask_yes) {
                ((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
                ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
            } else {
                ((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
                ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
            }
        }

        // Integration, auto-start and codec are restored the same way, as stored button ids passed
        // to check(). The defaults are the ids of the "no" buttons and G.729.
        int checkedId = prefs.getInt("integratewithdialer", R.id.integrate_native_no);
        ((RadioGroup) findViewById(R.id.integrate_native)).check(checkedId);

        checkedId = prefs.getInt("autostart", R.id.auto_start_no);
        ((RadioGroup) findViewById(R.id.autostart)).check(checkedId);

        checkedId = prefs.getInt("audio_codec", R.id.codec_g729);
        ((RadioGroup) findViewById(R.id.audio_codec)).check(checkedId);

        // The codec group is filled but always hidden, so a user can't change the saved codec
        // here.
        findViewById(R.id.codec_options).setVisibility(View.GONE);

        ((TextView) findViewById(R.id.privacyTV1)).setText(getString(R.string.privacy_text_2, getString(R.string.app_name)));

        // The privacy link is built only when the billing URL is non-empty and not the literal
        // text "null".
        if ((!SIPProvider.getStunInfo().billingUrl.isEmpty()) && !SIPProvider.getStunInfo().billingUrl.toString().equalsIgnoreCase("null")) {
            String operatorCode2 = prefs.getString("op_code", "");

            String billingUrl = SIPProvider.getStunInfo().billingUrl.toString().trim();
            if (!billingUrl.endsWith("/")) {
                billingUrl += "/";
            }
            // A slash is added if missing, then the operator code and page name. For example, a
            // base of x/bill with code 77 gives x/bill/77/privacy-policy.html.
            billingUrl = billingUrl + operatorCode2 + "/privacy-policy.html";
            Log.i("marlow-test", "privacy policy link " + billingUrl);


            SpannableString linkedStr = new SpannableString(getString(R.string.privacy_text));
            UrlClickableSpan customClickableSpan = new UrlClickableSpan(SettingsActivity.this, billingUrl);
            // The clickable span covers character offsets 72 to 85 of privacy_text. The string
            // must be at least 86 characters long in every translation, or setSpan throws.
            linkedStr.setSpan(customClickableSpan, 72, 86, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            TextView privacyTV = (TextView) findViewById(R.id.privacyTV);
            privacyTV.setText(linkedStr);
            privacyTV.setMovementMethod(LinkMovementMethod.getInstance());
            // A transparent highlight means tapping the link leaves no colored selection behind.
            privacyTV.setHighlightColor(Color.TRANSPARENT);
        } else {
            findViewById(R.id.privacyTV).setVisibility(View.GONE);
        }
    }

    /**
     * Blank username or password, then a blank operator code, each stop the save with a toast and
     * store nothing. A blank phone falls back to the username, so username u1 with an empty phone
     * stores phone u1.
     */
    public void onOk(View v) {
        String username = usernameInput.getText().toString();
        String password = passwordInput.getText().toString();
        String operatorCode = operatorCodeInput.getText().toString();
        String phone = phoneInput.getText().toString();
        String networkId = networkIdInput.getText().toString();

        if (username.length() == 0 || password.length() == 0) {
            Toast.makeText(SettingsActivity.this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (operatorCode.length() == 0) {
            Toast.makeText(SettingsActivity.this, R.string.blank_operator_code_alert, Toast.LENGTH_SHORT).show();
            return;
        }

        if (phone.length() == 0) {
            phone = username;
        }

        prefs.edit().putString("username", username).putString("password", password).putString("phone", phone).putString("network_id", networkId).commit();
        // The call-through fields that RootActivity checks on start and this screen shows again.
        SharedPreferences.Editor callThrough = prefs.edit().putString("PIN", pinInput.getText().toString())
                .putString("pass", callThroughPassInput.getText().toString());
        // A spinner with no adapter, which is the case when its row was hidden, returns -1. The
        // bounds checks then skip it, so the stored access and language values stay unchanged.
        int access = accessNumberSpinner.getSelectedItemPosition(), language = languageSpinner.getSelectedItemPosition();
        if (access >= 0 && access < stunInfo.accessNumbers.size()) {
            callThrough.putString("access", stunInfo.accessNumbers.get(access));
        }
        if (language >= 0 && language < stunInfo.languageId.size()) {
            callThrough.putString("language", stunInfo.languageId.get(language));
        }
        callThrough.commit();

        AnalyticsTracker.getInstance(this);
        // This branch runs when the operator code changed, or when no STUN file exists for the
        // stored code. The file check uses the code before this save.
        if (!prefs.getString("op_code", "").equals(operatorCode) || !SettingsActivity.this.getBaseContext().getFileStreamPath("STUN_INFO_" + prefs.getString("op_code", "") + (DialerServiceUtils.getSuffix(DialerService.instanceType) != 0 ? "_" + DialerServiceUtils.getSuffix(DialerService.instanceType) : "")).exists()) {
            sendUnregister();
            // A new operator code needs the app restarted; RootActivity asks for it (dialog 100012).
            active = !prefs.getString("op_code", "").equals(operatorCode);
            // The order matters. last_op_code must copy the old op_code before it is overwritten,
            // and both must be set before resetStunInfo reads them. apply updates the in-memory
            // values at once, so the reads that follow already see them.
            prefs.edit().putString("last_op_code", prefs.getString("op_code", "")).apply();
            prefs.edit().putString("op_code", operatorCode).apply();
            AnalyticsTracker.getInstance(this);
            resetStunInfo();

            // With a previous code and SIP running, registration is paused and a STUN request is
            // sent. Otherwise the SIP provider is restarted.
            if (!prefs.getString("last_op_code", "").isEmpty() && SIPProvider.isRunning) {
                pauseRegistration();
            } else {
                Intent intent = IntentFactory.create("com.elvalio.itelmobiledialer.dialerguiintent", "restart_sip_provider", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

        } else {
            // Same code with its STUN file present: unregister, clear the pause flag, and register
            // again with the new credentials.
            sendUnregister();
            SIPProvider.registrationPaused = false;
            synchronized (SettingsActivity.this) {
                Intent i = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                i.putExtra("start_registration", "");
                LocalBroadcastManager.getInstance(this).sendBroadcast(i);
            }
        }

        // Runs after the broadcasts, so the credential check reads the values just committed.
        finishWithCredentialCheck();
        ITelMobileDialerGUI.dialerActive = false;
        // Stores the same false value as first_launch.
        prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.dialerActive).commit();

    }

    /**
     * Hides the soft keyboard. The username field only supplies the window token, and any view in
     * this window would do.
     */
    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(usernameInput.getWindowToken(), 0);
    }

    /**
     * Reloads the fields from prefs each time the screen returns, so text edited but not saved is
     * discarded. The network id field is not refreshed here.
     */
    @Override
    protected void onResume() {
        operatorCodeInput.requestFocus();
        super.onResume();

        String operatorCode = prefs.getString("op_code", "");
        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String phone = prefs.getString("phone", "");

        usernameInput.setText(username);
        passwordInput.setText(password);
        phoneInput.setText(phone);
        operatorCodeInput.setText(operatorCode);

        invalidateOptionsMenu();

        pinInput.setText(prefs.getString("PIN", ""));
        callThroughPassInput.setText(prefs.getString("pass", ""));

        // Reselects the call-through language from the stored id. A missing id selects position 0.
        languageSpinner.setSelection(indexOfValue(stunInfo.languageId, prefs.getString("language", stunInfo.defaultLanguage.toString())));
    }

    /**
     * Linear search that returns the first matching index. It returns 0 when the value is absent
     * or the list is empty, so an unknown value selects the first item.
     */
    private int indexOfValue(ArrayList<String> list, String value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).equals(value)) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Asks the dialer GUI receiver to pause registration and send a STUN request. The broadcast is
     * local to this app.
     */
    private synchronized void pauseRegistration() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("pauseRegistrationAndSendStunRequest", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Asks the same receiver to unregister. onOk sends this before changing any registration
     * state.
     */
    private synchronized void sendUnregister() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("send_unregister", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Does not call super. The screen closes only through finishWithCredentialCheck, so the
     * credential check always runs.
     */
    @Override
    public void onBackPressed() {
        finishWithCredentialCheck();
    }

    /**
     * Leaves without saving text fields. Radio choices were already stored when they were clicked.
     */
    public void onCancel(View v) {
        finishWithCredentialCheck();
    }

    /**
     * Deletes both STUN caches and pauses registration. Stored credentials and other settings stay
     * in place.
     */
    public void onClearData(View v) {
        resetStunInfo();
        pauseRegistration();
        AnalyticsTracker.getInstance(this).logEvent();
        finishWithCredentialCheck();
    }

    /**
     * Adds nothing beyond the default handling.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.settings, menu);

        // Clear data is offered only when the screen was not opened with a started_from extra.
        if (!TextUtils.isEmpty(startedFrom)) {
            menu.findItem(R.id.clearData).setVisible(false);
        }

        return true;
    }

    /**
     * Save and clear data reuse the button handlers, passing a null view, which they never read.
     * It returns false for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.clearData) {
            onClearData(null);
        } else if (item.getItemId() == R.id.save) {
            onOk(null);
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    /**
     * Each checked button commits its own layout id under its group's key at once. Unchecked
     * events are ignored, so only the newly checked button writes. always_ask also shows or hides
     * the Wi-Fi and mobile data rows to match.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch (view.getId()) {
            case R.id.integrate_native_yes:
                if (checked)
                    prefs.edit().putInt("integratewithdialer", R.id.integrate_native_yes).commit();
                break;

            case R.id.integrate_native_no:
                if (checked)
                    prefs.edit().putInt("integratewithdialer", R.id.integrate_native_no).commit();
                break;

            case R.id.auto_start_yes:
                if (checked)
                    prefs.edit().putInt("autostart", R.id.auto_start_yes).commit();
                break;

            case R.id.auto_start_no:
                if (checked)
                    prefs.edit().putInt("autostart", R.id.auto_start_no).commit();
                break;

            case R.id.always_ask_yes:
                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_yes).commit();

                    ((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.GONE);
                    ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.GONE);
                }
                break;

            case R.id.always_ask_no:
                if (checked) {
                    prefs.edit().putInt("alwaysask", R.id.always_ask_no).commit();

                    ((ViewGroup) findViewById(R.id.wifionbar)).setVisibility(View.VISIBLE);
                    ((ViewGroup) findViewById(R.id.gonbar)).setVisibility(View.VISIBLE);
                }
                break;

            case R.id.g_on_voip:
                if (checked)
                    prefs.edit().putInt("gon", R.id.g_on_voip).commit();
                break;

            case R.id.g_on_call_through:
                if (checked)
                    prefs.edit().putInt("gon", R.id.g_on_call_through).commit();
                break;

            case R.id.wifi_on_voip:
                if (checked)
                    prefs.edit().putInt("wifion", R.id.wifi_on_voip).commit();
                break;

            case R.id.wifi_on_call_through:
                if (checked)
                    prefs.edit().putInt("wifion", R.id.wifi_on_call_through).commit();
                break;

            case R.id.codec_g711ulaw:
                if (checked)
                    prefs.edit().putInt("audio_codec", R.id.codec_g711ulaw).commit();
                break;

            case R.id.codec_g711alaw:
                if (checked)
                    prefs.edit().putInt("audio_codec", R.id.codec_g711alaw).commit();
                break;

            case R.id.codec_g729:
                if (checked)
                    prefs.edit().putInt("audio_codec", R.id.codec_g729).commit();
                break;

            case R.id.codec_opus:
                if (checked) {
                    prefs.edit().putInt("audio_codec", R.id.codec_opus).commit();
                }
                break;
        }
    }
}
