/*
 * Hosts the dialer's main tabbed screen. On creation it starts and binds the dialer service, then
 * either shows a splash layout or builds the tabs at once, depending on the static splashFlag.
 * Local "splash_intent" broadcasts drive the rest: the first "operator_name" while the flag is set
 * swaps the splash for five tabs (recents, contacts, dialpad, settings, more), and other keys open
 * the operator-code, network, update or credential dialogs, refresh the badge or exit. Dialogs 12,
 * 100011 and 100012 are built lazily in onCreateDialog. Dialog 100012 deletes the stored STUN info
 * file and schedules a relaunch through AlarmManager.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.calllog.CallLogActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.phonebook.PhoneBookActivity;
import com.elvalio.itelmobiledialer.protocol.domain.GPSTracker;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerServiceBinder;
import com.elvalio.itelmobiledialer.service.DialerServiceUtils;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.topup.TopUpClient;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactLookup;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.itelmobiledialer.util.StackTraceLogger;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.Locale;
import java.util.Objects;

public class RootActivity extends TabActivity {
    /**
     * Process-wide location helpers created in onCreate; the GPS tracker is stopped in onDestroy.
     */
    public static Geocoder geocoder;
    public static GPSTracker gpsTracker;
    /**
     * Static, so once cleared by the first "operator_name" broadcast, later instances of this
     * activity skip the splash in onCreate and build the tabs directly.
     */
    public static boolean splashFlag = true;
    /**
     * Captured from SIPProvider in initMainUi and read there for the credential check.
     */
    static StunInfo stunInfo;
    /**
     * Assigned only in addTab for a tab titled "im"; updateMessageBadge null-checks it.
     */
    TextView messageBadge;
    private TabHost tabHost;
    /**
     * When true, the next onResume broadcasts a SIP provider restart and clears the flag.
     */
    boolean pendingRestart = false;
    private ImageView registrationIcon;
    private TextView balanceView;
    private String operatorName;
    /**
     * Created when the activity is constructed, so posted tasks run on the UI thread's message
     * queue.
     */
    private Handler handler = new Handler();
    private OperatorDialogTask operatorDialogTask;
    /**
     * Bound in onCreate and unbound in both exitApp and onDestroy; its getService() result is what
     * onActivityResult, openTopUp, sendToDialer and requestBalanceRefresh message.
     */
    private DialerServiceBinder serviceConnector = null;
    private NetworkDialogTask networkDialogTask = new NetworkDialogTask();
    private SharedPreferences prefs;
    /**
     * Kept so showOperatorCodeDialog can tell whether one is already showing and avoid stacking a
     * second.
     */
    private Dialog operatorDialog;

    private Intent serviceIntent;
    /**
     * Registered for local "splash_intent" broadcasts in onCreate and unregistered in onDestroy.
     * Keys are tested in a fixed order, so a bundle carrying several keys triggers only the first
     * match.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                if (bundle.containsKey("operator_name")) {
                    // Only the first "operator_name" while the flag is set builds the main UI;
                    // later ones are ignored, so the tabs are never added twice.
                    if (splashFlag) {
                        splashFlag = false;
                        operatorName = intent.getExtras().getString("operator_name");
                        initMainUi();
                    }
                } else if (bundle.containsKey("get_operator")) {

                    requestOperator();
                } else if (bundle.containsKey("newtork_unavialble")) {

                    postNetworkDialog(RootActivity.this);
                } else if (bundle.containsKey("exit")) {

                    exitApp();
                } else if (bundle.containsKey("show_tab_notification")) {
                    updateMessageBadge();
                } else if (bundle.containsKey("check_for_update")) {
                    AppUtils.showUpdateDialog(RootActivity.this, 1);
                } else if (bundle.containsKey("showCredentialDialog")) {
                    showDialog(100011);
                }
            }
        }
    };

    /**
     * Posting through the handler defers showDialog(12) to the UI queue instead of running it
     * inside the caller.
     */
    static void postNetworkDialog(RootActivity context) {
        context.handler.post(context.networkDialogTask);
    }

    /**
     * Does nothing while a previous operator-code dialog is still showing.
     */
    static void showOperatorCodeDialog(RootActivity context) {
        if (context.operatorDialog == null || !context.operatorDialog.isShowing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("Operator Code");
            builder.setMessage(R.string.opcode_message);
            View layout = context.getLayoutInflater().inflate(R.layout.edittext_operatorcode,
                    null);

            EditText opCodeEditText = (EditText) layout.findViewById(R.id.opcode);
            builder.setView(layout);
            builder.setIcon(R.drawable.icon);
            // The OK button has no click listener here; the show listener is given the EditText,
            // and saveOperatorCode is written for that click, dismissing only on non-empty input.
            builder.setPositiveButton(R.string.ok, null);

            builder.setOnCancelListener(new callbacks.OperatorCodeDismissListener(context));
            context.operatorDialog = builder.create();
            context.operatorDialog.setOnShowListener(new callbacks.OperatorCodeShowListener(
                    context, opCodeEditText));

            context.operatorDialog.show();
        }
    }

    public static void saveOperatorCode(RootActivity context, EditText opCodeEditText,
            DialogInterface dialog, View v) {
        // The length test is on the trimmed text, but the untrimmed text is stored: " 123 " passes
        // and is saved with its spaces, while "   " shows the toast and keeps the dialog open.
        if (opCodeEditText.getText().toString().trim().length() > 0) {
            dialog.dismiss();
            String opCode = opCodeEditText.getText().toString();
            // commit() writes synchronously, so the restart broadcast that follows sees the new
            // op_code.
            context.prefs.edit().putString("op_code", opCode).commit();
            context.restartSipProvider();
        } else {
            Toast.makeText(context, "Please enter operator code first.", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Replaces the splash layout with the tab layout. It must run before any call that touches
     * tabHost, such as switchToDialpad, openTopUp or closeSettings.
     */
    private void initMainUi() {
        setContentView(R.layout.activity_root);
        registrationIcon = (ImageView) findViewById(R.id.registration_status);
        // The registration icon is hidden when VOIP is off; onResume and setRegistrationStatus
        // still set its background.
        if (!SIPProvider.getStunInfo().VOIP) {
            registrationIcon.setVisibility(ImageView.INVISIBLE);
        }
        balanceView = (TextView) findViewById(R.id.info);
        stunInfo = SIPProvider.getStunInfo();
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();
        TabHost.TabSpec callTab = tabHost.newTabSpec("tide1");
        TabHost.TabSpec contactTab = tabHost.newTabSpec("tid2");
        TabHost.TabSpec dialpadTab = tabHost.newTabSpec("tid3");
        TabHost.TabSpec settingsTab = tabHost.newTabSpec("tid4");
        TabHost.TabSpec moreTab = tabHost.newTabSpec("tid5");
        // Tabs are added in index order 0 to 4. setCurrentTab(0), (2), (3) and (4) elsewhere
        // depend on this order being recents, contacts, dialpad, settings, more.
        addTab(
                callTab,
                "",
                getResources().getDrawable(R.drawable.tab_selector_recents),
                new Intent(this, CallLogActivity.class));
        addTab(
                contactTab,
                "",
                getResources().getDrawable(R.drawable.tab_selector_contacts),
                new Intent(this, PhoneBookActivity.class));
        addTab(
                dialpadTab,
                "",
                getResources().getDrawable(R.drawable.tab_selector_dialpad),
                new Intent(this, ITelMobileDialerGUI.class));
        addTab(
                settingsTab,
                "",
                getResources().getDrawable(R.drawable.tab_selector_settings),
                new Intent(this, SettingsActivity.class));
        addTab(
                moreTab,
                "",
                getResources().getDrawable(R.drawable.tab_selector_more),
                new Intent(this, MorePageActivity.class));
        switchToDialpad();

        String username = prefs.getString("username", "");
        String password = prefs.getString("password", "");
        String callThroughPinNumber = prefs.getString("PIN", "");
        String callThroughPassword = prefs.getString("pass", "");

        // Example: with AUTO_PROVISION false and an empty password, wrong is true. With
        // CALLTHROUGH, type 2, PIN "1234" and an empty "pass", wrong is also true. Type 1 looks
        // only at the PIN, and any other type never sets wrong.
        boolean wrong = false;
        if (!stunInfo.AUTO_PROVISION) {
            if (username.length() == 0 || password.length() == 0) {
                wrong = true;
            }
        }
        if (stunInfo.CALLTHROUGH) {
            if ((stunInfo.DID_AUTHENTICATION_TYPE == 1 && callThroughPinNumber.length() == 0)
                    || (stunInfo.DID_AUTHENTICATION_TYPE == 2
                            && (callThroughPinNumber.length() == 0
                                    || callThroughPassword.length() == 0))) {
                wrong = true;
            }
        }

        if (wrong) {
            Intent intent = new Intent(this, SettingsActivity.class);
            intent.putExtra("started_from", "root_check_for_settings");
            // Request code 100010 is matched in onActivityResult, which re-checks the saved
            // credentials.
            startActivityForResult(intent, 100010);
        }

        updateMessageBadge();

        // The update prompt appears only when an update is available and the
        // "check_update_automatically" preference, true by default, allows it.
        if (AppUtils.isUpdateAvailable()) {
            if (prefs.getBoolean("check_update_automatically", true)) {
                AppUtils.showUpdateDialog(this, 0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100010) {
            if (!TextUtils.isEmpty(prefs.getString("username", ""))
                    && !TextUtils.isEmpty(prefs.getString("password", ""))) {
                if (SettingsActivity.active) {
                    // If SettingsActivity reports itself still active, the operator-changed dialog
                    // takes over instead of messaging the service.
                    showDialog(100012);
                } else {
                    Message m = serviceConnector.getService().obtainMessage();
                    m.what = 11;
                    serviceConnector
                            .getService()
                            .sendHandlerMessage(
                                    m, null);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setTransparentStatusBar(this);
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
        // The dialer's active flag starts from "first_launch", defaulting to true when the key is
        // absent.
        ITelMobileDialerGUI.dialerActive = prefs.getBoolean("first_launch", true);

        serviceIntent = new Intent(this, DialerService.class);
        // A started service keeps running after the binding is dropped until stopService, which
        // exitApp and onDestroy call.
        startService(serviceIntent);
        startService(new Intent(this, CommonDataLoaderService.class));

        serviceConnector = new DialerServiceBinder(this);
        serviceConnector.bind();

        SplashImageManager.getInstance(this).loadIcon(this, SIPProvider.getStunInfo().enableCustomization);

        RootActivity.gpsTracker = new GPSTracker(this);
        RootActivity.geocoder = new Geocoder(this, Locale.getDefault());

        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
        if ("LOGIN".equals(getIntent().getAction())) {
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.signup.SignupActivity.class).putExtras(getIntent()));
        }

        // Seeds op_code from the string resource when none is stored, so later reads of "op_code"
        // are never empty on first run.
        if (prefs.getString("op_code", "").length() == 0) {
            prefs.edit().putString("op_code", getString(R.string.opcode)).apply();
        }

        // The stored values are view ids; the defaults are written back so both keys exist after
        // the first launch.
        int autoStart = prefs.getInt("autostart", R.id.auto_start_no);
        int integrateNative = prefs.getInt("integratewithdialer", R.id.integrate_native_no);

        prefs.edit()
                .putInt("autostart", autoStart)
                .putInt("integratewithdialer", integrateNative)
                .apply();

        operatorDialogTask = new OperatorDialogTask();

        if (splashFlag) {
            app.logging.AppLogger.logger.i("Splash Flag == True");
            setContentView(R.layout.splash);
            ImageView image = (ImageView) findViewById(R.id.splash_bg_image_view);

            String opCode = prefs.getString("op_code", "");

            String fileName = SIPProvider.getStunInfo().imageDownloadURL;

            fileName += getString(R.string.under_score);
            fileName += getString(R.string.splash_file_name);

            boolean enableCustomization = prefs.getBoolean("enable_customization", false);
            long chkSum = prefs.getLong("image_checksum", 0);

            app.logging.AppLogger.logger.log("enableCustomization: " + enableCustomization +
                    " ImageChecksum: " + chkSum);

            // The splash image choice depends on the stored checksum (0 when none) and the
            // customization flag.
            SplashImageManager.getInstance(this)
                    .loadSplash(this, image, chkSum, enableCustomization);
        } else {
            app.logging.AppLogger.logger.i("Splash Flag == False");
            initMainUi();
        }

        // Asks the dialer GUI for the current registration status through its local broadcast
        // action.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("GET_REGISTRATION_STATUS", "");
        LocalBroadcastManager.getInstance(RootActivity.this)
                .sendBroadcast(intent);

        Intent intent2 = getIntent();
        if (intent2.getExtras() != null) {
            for (String key : intent2.getExtras().keySet()) {
                app.logging.AppLogger.logger.i("IntentExtra: " + key + " -> " + intent2.getExtras().get(key));
            }
        }

        // Parse and display incoming message
        showPushMessage(intent2);

        // Brings an ongoing call screen back to the front if one is active.
        launchCallFrameIfActive();
        // Runs the delayed start task 5000 ms after creation, on the same handler.
        handler.postDelayed(new callbacks.DelayedStartTask(this), 5000);
    }

    @Override
    protected Dialog onCreateDialog(int dialog) {
        switch (dialog) {
            case 12:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setIcon(SplashImageManager.getInstance(this).getIcon());
                builder.setMessage(R.string.network_dialog_content);
                builder.setTitle(R.string.network_dialog_title);
                // Both buttons and the cancel path get listeners that hold this activity.
                builder.setPositiveButton(R.string.network_dialog_connect, new WifiSettingsListener(this));

                builder.setNegativeButton(R.string.network_dialog_work_offlie, new EnableDialerServiceClickListener(this));

                builder.setOnCancelListener(new RootCancelListener(this));
                return builder.create();
            case 100011:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.empty_credential_title);
                builder.setIcon(SplashImageManager.getInstance(this).getIcon());
                builder.setMessage(R.string.empty_credential_alert);
                builder.setPositiveButton(R.string.yes_button, new OpenSettingsClickListener(this));
                builder.setNegativeButton(R.string.no_button, new callbacks.EmptyCredentialNoListener(this));
                builder.setOnCancelListener(new callbacks.EmptyCredentialCancelListener(this));
                return builder.create();
            case 100012:
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.opcode_changed_title);
                builder.setIcon(SplashImageManager.getInstance(this).getIcon());
                builder.setMessage(R.string.opcode_changed_alert);
                final RootActivity ctx = this;

                // Example: with op_code "123" and slot 2 the deleted file is "STUN_INFO_123_2",
                // and with slot 0 it is "STUN_INFO_123". After reset and finish, a one-shot RTC
                // alarm reopens RootActivity 1000 ms later.
                builder.setPositiveButton(R.string.ok_button, (dialog1, whichButton) -> {
                    StackTraceLogger.logStackTrace();
                    SettingsActivity.active = false;
                    int slot = DialerServiceUtils.getSlot(DialerService.instanceType);
                    String slotString = slot != 0 ? "_" + slot : "";
                    deleteFile("STUN_INFO_" + prefs.getString("op_code", "") + slotString);
                    SIPProvider.getStunInfo().reset();
                    finish();
                    PendingIntent intent = PendingIntent.getActivity(ctx,
                            123456, new Intent(ctx, RootActivity.class), PendingIntent.FLAG_CANCEL_CURRENT);
                    AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, intent);
                    SettingsActivity.active = false;
                    SIPProvider.getStunInfo().reset();
                });

                // Not cancelable, so leaving the dialog requires the OK button and its restart
                // path.
                builder.setCancelable(false);
                return builder.create();
            default:
                break;
        }
        return null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("LOGIN")) {
                startActivity(new Intent(this, com.elvalio.itelmobiledialer.signup.SignupActivity.class).putExtras(intent));
            }
            if (action.equals(Intent.ACTION_VIEW)) {
                app.logging.AppLogger.logger.i(intent.getDataString());
                Uri uri = intent.getData();

                ContactLookup.ContactDetails contact = null;

                // Any exception from the query leaves contact null, so nothing is logged or
                // forwarded.
                if (uri != null) {
                    try {
                        ContactLookup.ContactDetails details = new ContactLookup.ContactDetails();
                        Cursor cursor = getContentResolver().query(uri, null, null,
                                null, null);

                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                details.mimeType = cursor
                                        .getString(cursor
                                                .getColumnIndex(ContactsContract.Data.MIMETYPE));

                                details.number = cursor
                                        .getString(cursor
                                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                details.summary = cursor
                                        .getString(cursor
                                                .getColumnIndex(ContactsContract.Data.DATA2));
                                details.details = cursor
                                        .getString(cursor
                                                .getColumnIndex(ContactsContract.Data.DATA3));
                                details.displayName = cursor
                                        .getString(cursor
                                                .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            }

                        }
                        cursor.close();
                        // contact is set even when the cursor had no rows; its mimeType is then
                        // null and neither broadcast is sent.
                        contact = details;
                    } catch (Exception e) {

                    }

                }

                if (contact != null) {
                    String displyText = "name: " + contact.displayName
                            + "number: "
                            + contact.number + "mimetype: " + contact.mimeType
                            + "summery: " + contact.summary + "details: "
                            + contact.details;
                    app.logging.AppLogger.logger.i(displyText);
                    if (contact.mimeType != null) {
                        // The custom call MIME type sends "startcall" and the IM type sends
                        // "startims", each with the row's phone number; any other type is ignored.
                        if (contact.mimeType.equalsIgnoreCase(
                                "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call")) {
                            String number = contact.number;
                            Intent intentToGui = new Intent(
                                    "com.elvalio.itelmobiledialer.dialerguiintent");
                            intentToGui.putExtra("startcall", number);
                            LocalBroadcastManager.getInstance(this)
                                    .sendBroadcast(intentToGui);

                        } else if (contact.mimeType
                                .equalsIgnoreCase("vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im")) {
                            String number = contact.number;

                            Intent intentToGui = new Intent(
                                    "com.elvalio.itelmobiledialer.dialerguiintent");
                            intentToGui.putExtra("startims", number);
                            LocalBroadcastManager.getInstance(this)
                                    .sendBroadcast(intentToGui);
                        }
                    }

                }

            }
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null && tabHost != null) {

            // "hi" opens tab 3 (settings) and "missed" opens tab 0 (recents). In the splash state
            // the tabs are not built yet and tabHost is still null, so neither is opened.
            if (bundle.containsKey("hi")) {

                tabHost.setCurrentTab(3);

            } else if (bundle.containsKey("missed")) {

                tabHost.setCurrentTab(0);
            }

        }
        launchCallFrameIfActive();

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (pendingRestart) {
            restartSipProvider();
            pendingRestart = false;
        }

        if (SettingsActivity.active) {
            showDialog(100012);
        }

        int imageId = SIPProvider.registered ? R.drawable.active : R.drawable.inactive;

        if (registrationIcon != null) {
            registrationIcon.setBackgroundResource(imageId);
        }

        // Example: balance "5.20" with currency "USD" shows the balance_colon string followed by
        // "5.20 USD". A null or empty balance leaves the text unchanged.
        if (SIPProvider.balance != null && SIPProvider.balance.length() > 0) {
            this.setBalance(getString(R.string.balance_colon) + SIPProvider.balance + " " + SIPProvider.currency);
        }
    }

    public void setBalance(String balance) {
        app.logging.AppLogger.logger.i("called setBalance: " + balance + " Registartion status: " + SIPProvider.registered);

        // Null until initMainUi runs, so calls made during the splash are only logged.
        if (balanceView != null) {
            balanceView.setText(balance);
        }
    }

    public void openTopUp() {
        // Requires the tabs to exist. Switching tabs first may also show dialog 100012 while
        // settings are active.
        switchToDialpad();

        DialerService service = serviceConnector.getService();
        // Throws NullPointerException if the service is not bound yet, before the top-up server is
        // set.
        Objects.requireNonNull(service);

        try {
            // Configures the top-up client with the saved credentials and the SIP server's host
            // and port; any failure is only printed and tab 4 still opens.
            TopUpClient.setServer(service.getSavedUsername(), service.getPassword(),
                    SIPProvider.serverAddress.getAddress().getHostAddress(), SIPProvider.serverAddress.getPort());

        } catch (Exception e) {
            e.printStackTrace();
        }

        tabHost.setCurrentTab(4);
    }

    public void updateMessageBadge() {

        // Example: 3 unread messages show "3"; 0 hides the badge.
        int number = db.ChatDatabase.getInstance(this).getUnreadCount();
        if (messageBadge != null && number != 0) {
            messageBadge.setVisibility(View.VISIBLE);
            messageBadge.setText(number + "");
        } else if (messageBadge != null) {
            messageBadge.setVisibility(View.GONE);
        }
    }

    private void addTab(TabHost.TabSpec tabSpecId, String title,
                        Drawable imageId, Intent content) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflates against the tab widget without attaching, so the indicator gets that parent's
        // layout params.
        View view = inflater.inflate(R.layout.tab_indicator, getTabWidget(), false);
        ImageView icon = (ImageView) view.findViewById(R.id.icon);
        icon.setImageDrawable(imageId);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

        if (title.equals("im")) {
            messageBadge = (TextView) view.findViewById(R.id.notification);
        }

        tabSpecId.setIndicator(view);
        tabSpecId.setContent(content);
        tabHost.addTab(tabSpecId);
    }

    private void launchCallFrameIfActive() {
        // The call screen is relaunched only when a call is past the initiating and ready states
        // and CallFrameGUIActivity reports that a call is in progress.
        if ((SIPProvider.callState != CallState.INITIATING)
                && (SIPProvider.callState != CallState.READY)) {
            if (CallFrameGUIActivity.inCall) {
                Intent callIntent = new Intent(this,
                        CallFrameGUIActivity.class);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(callIntent);
            }
        }
    }

    /**
     * Synchronized so concurrent callers send their restart broadcasts one at a time. The dialer
     * GUI handles the actual restart.
     */
    synchronized final void restartSipProvider() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void finish() {
        StackTraceLogger.logStackTrace();
        super.finish();
    }

    public void exitApp() {
        StackTraceLogger.logStackTrace();

        // Unbinds and stops the service first; the activity itself is left to the exit task 1000
        // ms later.
        serviceConnector.unbind();

        stopService(serviceIntent);
        handler.postDelayed(new callbacks.DelayedExitTask(this), 1000);
    }

    public void requestOperator() {
        // Posts the reusable task that opens the operator-code dialog on the UI queue.
        this.handler.post(this.operatorDialogTask);
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void sendToDialer(String number) {
        try {
            // Rate and duration are requested only while registered; any failure is printed and
            // ignored.
            if (SIPProvider.registered) {
                DialerService service = this.serviceConnector.getService();
                service.requestRateDuration(number);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void requestBalanceRefresh() {
        switchToDialpad();
        // Sends message code 12 to the bound service after showing the dialpad.
        Message m = serviceConnector.getService().obtainMessage();
        m.what = 12;
        serviceConnector.getService().sendHandlerMessage(m, null);
    }

    @Override
    protected void onDestroy() {
        StackTraceLogger.logStackTrace();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // Unbinds and stops the same service as exitApp, then stops GPS tracking started in
        // onCreate.
        serviceConnector.unbind();
        stopService(serviceIntent);
        RootActivity.gpsTracker.stopUsingGps();
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    public void setRegistrationStatus(boolean status) {
        int imageId;
        if (status) {
            imageId = R.drawable.active;
        } else {
            imageId = R.drawable.inactive;
        }
        if (registrationIcon != null) {
            registrationIcon.setBackgroundResource(imageId);
        }
    }

    /** Leaves the settings tab once its changes are saved or dropped. */
    public void closeSettings() {
        switchToDialpad();
    }

    public void switchToDialpad() {
        // Index 2 is the dialpad tab. While SettingsActivity is active, every switch here also
        // raises dialog 100012.
        tabHost.setCurrentTab(2);
        if (SettingsActivity.active) {
            showDialog(100012);
        }
    }

    private void showPushMessage(Intent launchIntent){
        // Needs both "title" and "body" extras. It stores the body as the record's groupName and
        // the title as its groupId, with creator 1 when a "link" is present and 0 otherwise, then
        // opens a message dialog.
        Bundle bundle = launchIntent.getExtras();
        if (bundle != null) {
            String message_header = "";
            String message_content = "";
            String message_content_url = "";

            message_header = bundle.getString("title");
            message_content = bundle.getString("body");
            message_content_url = bundle.getString("link");

            if (!TextUtils.isEmpty(message_content) && !TextUtils
                    .isEmpty(message_header)) {
                app.logging.AppLogger.logger.log("Going to create message entry!!");
                db.GroupRecord groupRecord = new db.GroupRecord();
                groupRecord.groupName = message_content;
                groupRecord.groupId = message_header;
                groupRecord.date = System.currentTimeMillis();
                groupRecord.member = 0;
                if (!TextUtils.isEmpty(message_content_url)) {
                    groupRecord.creator = 1;
                } else {
                    groupRecord.creator = 0;
                }

                db.ChatDatabase.getInstance(this).insert(groupRecord);

                app.logging.AppLogger.logger.log("message entry created");
                app.logging.AppLogger.logger.log("Going to create alert dialog");
                Intent intent = new Intent(this, DialogActivity.class);

                // NEW_TASK with REORDER_TO_FRONT lets the dialog activity start from this context
                // and reuse an existing instance in front.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("KEY_DIALOG_TYPE",
                        DialogActivity.DialogType.MESSAGE_FROM_FCM);
                intent.putExtra("KEY_DIALOG_MESSAGE",
                        message_content);
                intent.putExtra("KEY_DIALOG_TITLE", message_header);

                if (null != message_content_url && !TextUtils
                        .isEmpty(message_content_url)) {
                    intent.putExtra("KEY_DIALOG_LINK",
                            message_content_url);
                }

                startActivity(intent);

                app.logging.AppLogger.logger.log("alert dialog created");
            }
        }

    }

    /**
     * Reused Runnable so requestOperator and the receiver's "get_operator" branch both open the
     * dialog from the handler.
     */
    private final class OperatorDialogTask implements Runnable {
        @Override
        public void run() {
            RootActivity.showOperatorCodeDialog(RootActivity.this);
        }
    }

    /**
     * Reused by postNetworkDialog to show dialog 12 from the handler.
     */
    private final class NetworkDialogTask implements Runnable {
        @Override
        public void run() {
            showDialog(12);
        }
    }
}
