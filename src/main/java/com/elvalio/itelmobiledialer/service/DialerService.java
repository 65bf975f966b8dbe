/*
 * Runs as a started, sticky foreground service with its own worker HandlerThread. Screens send
 * request bundles as local broadcasts; guiReceiver passes each one to the worker, and
 * handleRequest dispatches it to the SIPProvider held in the volatile provider field. startEngine
 * also runs on the worker: it loads the operator's server info, reports to the splash and dialpad,
 * fills contactNames, then creates and starts a provider, while stopProvider clears the field
 * before stopping it. SIPProvider reports back through the public on... methods, which turn events
 * into local broadcasts, main-thread toasts and call-log rows. A one-second ticker on the main
 * handler shows the connected call's duration.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.AppUtils;
import com.elvalio.itelmobiledialer.util.MultiMap;
import com.elvalio.itelmobiledialer.util.SplashImageManager;
import com.elvalio.itelmobiledialer.util.StartupFlag;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import java.util.ArrayList;
import java.util.Locale;

import app.logging.AppLogger;
import db.ChatDatabase;
import db.CallLogRecord;

/**
 * The engine every screen talks to: it answers the requests that come as local broadcasts on
 * com.elvalio.itelmobiledialer.dialerguiintent, loads the server info, runs SIPProvider and sends
 * the screens what they wait for (splash_intent, the dialpad's filter, the call screen's filter,
 * the sign-up replies).
 */
public class DialerService extends Service {
    /**
     * The one action the service listens on; the extras of each broadcast form one request for
     * handleRequest.
     */
    public static final String GUI_ACTION = "com.elvalio.itelmobiledialer.dialerguiintent";
    public static final String DIALPAD_ACTION = "com.elvalio.dialer.dialpad_intent_filter";
    public static final String CALL_SCREEN_ACTION = "com.elvalio.dialer.broadcastfromdialer";
    public static final String SPLASH_ACTION = "splash_intent";
    public static final String SIGNUP_ACTION = "com.elvalio.itelmobiledialer.signupintent";
    /**
     * Prefix for dialpad extra keys, e.g. MSG + "update_balance".
     */
    private static final String MSG = "com.elvalio.itelmobiledialer.message.";

    public enum DialerType {SILVER, PLUS, EXPRESS_PLATINUM, PLUS_PLATINUM, TEST}

    /**
     * True from onCreate to onDestroy. Static, so it can be read without binding.
     */
    public static volatile boolean running;
    /** The network mode, 100..107 (see AnalyticsTracker). */
    public static volatile int signalingMode;
    /**
     * Static and volatile so any thread reads it without the service instance.
     */
    public static volatile DialerType dialerType = DialerType.SILVER;
    /** The instance (SIM slot) this dialer runs as; 0 is the first. */
    public static volatile int instanceType;
    /**
     * Written under contactsLock by loadContactNames, which calls notifyAll on the lock when it is
     * done so threads waiting on it wake.
     */
    public static final MultiMap<String, String> contactNames = new MultiMap<>();
    public static final Object contactsLock = new Object();
    public static ArrayList<String> lastContacts = new ArrayList<>();

    private final IBinder binder = new LocalBinder();
    /**
     * Engine starts, restarts and every GUI request run on this thread one at a time, in the order
     * posted, off the main thread.
     */
    private HandlerThread workerThread;
    private Handler worker;
    /**
     * Main-thread handler used for toasts and the duration ticker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The worker writes this field and the main thread reads it, so it is volatile; methods copy
     * it to a local first so a concurrent stopProvider can't null it between the check and the
     * use.
     */
    private volatile SIPProvider provider;
    /**
     * Reposts itself every second while the provider reports a connected call; getCallSeconds
     * returns -1 otherwise, and a null provider also gives -1, which ends the loop.
     */
    private final Runnable durationTicker = new Runnable() {
        @Override
        public void run() {
            SIPProvider p = provider;
            long s = p == null ? -1 : p.getCallSeconds();
            if (s >= 0) {
                // E.g. s = 125 gives "02:05"; Locale.US keeps the digits ASCII.
                sendToCallScreen("display_duration", String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
                main.postDelayed(this, 1000);
            }
        }
    };

    public class LocalBinder extends Binder {
        public DialerService getService() {
            // Bound clients get this instance directly and can call its public methods.
            return DialerService.this;
        }
    }

    private final BroadcastReceiver guiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Delivered on the main thread; the work is posted to the worker so SIP handling never
            // blocks the UI. Intents without extras are dropped.
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                worker.post(() -> handleRequest(extras));
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        workerThread = new HandlerThread("DialerServiceWorker");
        workerThread.start();
        // Message 11 restarts the provider; message 12 sends a REGISTER with a 60 s expiry if a
        // provider exists. Screens reach this handler through obtainMessage and
        // sendHandlerMessage.
        worker = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 11) {
                    restartProvider();
                } else if (msg.what == 12 && provider != null) {
                    provider.sendRegister(60);
                }
            }
        };
        // Registered here and unregistered in onDestroy, so requests are taken only while the
        // service lives.
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, new IntentFilter(GUI_ACTION));
        running = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes foreground on every start command, before the provider check.
        com.elvalio.itelmobiledialer.util.CallNotificationManager.getInstance(this).startForeground(this);
        // Skipped when a provider exists, so repeated start commands don't restart the engine.
        if (provider == null) {
            worker.post(this::startEngine);
        }
        // The system recreates the service after killing it and calls this again, possibly with a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stop taking requests first and stop the ticker, then queue stopProvider behind any
        // pending work; quitSafely lets already queued work run, so the provider is stopped on the
        // worker before the thread ends.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        main.removeCallbacks(durationTicker);
        worker.post(this::stopProvider);
        workerThread.quitSafely();
        running = false;
        super.onDestroy();
    }

    public SIPProvider getProvider() {
        return provider;
    }

    // ---- the engine ----

    private SharedPreferences prefs() {
        // The private "MobileDialer" file, also read by RechargeReportActivity and
        // SIPProvider.readCredentials.
        return getSharedPreferences("MobileDialer", MODE_PRIVATE);
    }

    /**
     * Loads the server info for the stored operator code (the cache first, else the server-info
     * address), tells the splash screen the operator's name and starts SIPProvider.
     */
    void startEngine() {
        // The stored op_code wins and the built-in string resource is the fallback; with neither,
        // the splash screen is asked for an operator and nothing starts.
        String opCode = prefs().getString("op_code", "");
        if (opCode.isEmpty()) {
            opCode = getString(R.string.opcode);
        }
        if (opCode.isEmpty()) {
            sendSplash("get_operator", "");
            return;
        }
        // The single shared object that SIPProvider.getStunInfo returns; its fields are read only
        // after the load below.
        StunInfo info = SIPProvider.getStunInfo();
        // Cache first; the network fetch runs only when no cache loads. If both fail the splash
        // gets the key exactly as written here, and no provider starts.
        if (!StunProvider.loadCached(this, opCode, instanceType) && !StunProvider.fetch(this, opCode, instanceType)) {
            sendSplash("newtork_unavialble", "");
            return;
        }
        // Falls back to the operator code when the server info has no name.
        sendSplash("operator_name", info.operatorName.isEmpty() ? opCode : info.operatorName);
        sendToDialpad(MSG + "update_operator_name", info.operatorName);
        sendToDialpad(MSG + "update_operator_website", "");
        // The splash checks for updates only when the update is mandatory and one is available.
        if (info.mandatoryAutoUpdate && AppUtils.isUpdateAvailable()) {
            sendSplash("check_for_update", "");
        }
        SplashImageManager.getInstance(this).saveCustomizationInfo(info);
        StartupFlag.markInitialized();
        // Missing credentials show the dialog but don't stop startup: the provider below still
        // starts with whatever is stored.
        if (getSavedUsername().isEmpty() || getPassword().isEmpty()) {
            sendSplash("showCredentialDialog", "");
        }
        // Not cleared first: on a restart the phone book is read again, and the duplicate check
        // keeps entries from repeating.
        loadContactNames();
        SIPProvider p = new SIPProvider(this);
        // The field is set before start so handleRequest and the ticker see the new provider;
        // start opens the transport and begins registering.
        provider = p;
        p.start();
    }

    /** Fills contactNames (a phone book number's digits -> its names), which SubscriptionThread subscribes. */
    private void loadContactNames() {
        String[] columns = {android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER,
                android.provider.ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
        try (android.database.Cursor c = getContentResolver().query(
                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI, columns, null, null, null)) {
            synchronized (contactsLock) {
                // Keys are digits only, e.g. "+1 (555) 010-2000" becomes "15550102000". Empty
                // numbers are skipped, and a name already listed for a number isn't added again,
                // so a number with several rows keeps only distinct names.
                while (c != null && c.moveToNext()) {
                    String n = c.isNull(0) ? "" : c.getString(0).replaceAll("\\D", "");
                    String name = c.isNull(1) ? "" : c.getString(1);
                    if (!n.isEmpty() && (contactNames.get(n) == null || !contactNames.get(n).contains(name))) {
                        contactNames.add(n, name);
                    }
                }
                contactsLock.notifyAll();
            }
        } catch (SecurityException e) {
            // Without the contacts permission the query throws SecurityException; contactNames
            // keeps what it had and startup goes on.
            AppLogger.log.debug("no contacts read: %s", e.getMessage());
        }
    }

    void stopProvider() {
        // The field is cleared before the stop, so new requests see null and are only logged,
        // never sent to a provider that is shutting down.
        SIPProvider p = provider;
        provider = null;
        if (p != null) {
            p.stop();
        }
    }

    void restartProvider() {
        stopProvider();
        // startEngine reloads the server info and builds a fresh SIPProvider, so credentials and
        // transport are read again.
        startEngine();
    }

    void handleRequest(Bundle extras) {
        // Only the first matching key, in this order, is handled, so a bundle with several keys
        // acts on one of them. Restart, registration status and the SMS screen work without a
        // provider; every branch after the null check needs one.
        SIPProvider p = provider;
        if (extras.containsKey("restart_sip_provider")) {
            restartProvider();
        } else if (extras.containsKey("pauseRegistrationAndSendStunRequest")) {
            // Pauses the old provider's registration before restartProvider stops it.
            if (p != null) {
                p.pauseRegistration();
            }
            restartProvider();
        } else if (extras.containsKey("GET_REGISTRATION_STATUS")) {
            // Sends the current static registration flag to the dialpad again, with no reason
            // text.
            onRegistrationChanged(SIPProvider.registered, null);
        } else if (extras.containsKey("startsms") || extras.containsKey("startims")) {
            // startsms wins when both keys are present; NEW_TASK is needed because the activity is
            // started from a service context.
            startActivity(new Intent(this, com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity.class)
                    .putExtra("number", extras.getString(extras.containsKey("startsms") ? "startsms" : "startims"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (p == null) {
            AppLogger.log.debug("no provider for %s", extras.keySet());
        } else if (extras.containsKey("send_unregister")) {
            // Expires 0 removes the registration.
            p.sendRegister(0);
        } else if (extras.containsKey("start_registration")) {
            // Reads the credentials again and drops the old nonce, then registers at once for 60
            // s.
            p.resumeRegistration();
            p.sendRegister(60);
        } else if (extras.containsKey("startcall") || extras.containsKey("startvideocall")) {
            String n = extras.getString(extras.containsKey("startcall") ? "startcall" : "startvideocall");
            startCall(p, n);
        } else if (extras.containsKey("callsupport")) {
            // An empty support extension ends in the not-registered toast through startCall.
            startCall(p, SIPProvider.getStunInfo().SUPPORT_EXTENSION.toString());
        } else if (extras.containsKey("callvoicemail")) {
            startCall(p, SIPProvider.getStunInfo().VOICE_MAIL_EXTENSION.toString());
        } else if (extras.containsKey("callivr")) {
            startCall(p, SIPProvider.getStunInfo().IVR_EXTENSION.toString());
        } else if (extras.containsKey("rejectcall")) {
            p.hangup();
        } else if (extras.containsKey("from_call")) {
            callCommand(p, extras.getString("from_call"));
        } else if (extras.containsKey("send_dtmf")) {
            p.sendDtmf(extras.getString("send_dtmf"));
        } else if (extras.containsKey("get_rate_duration")) {
            requestRateDuration(extras.getString("get_rate_duration"));
        } else if (extras.containsKey("sendsms")) {
            // Every recipient gets the same compose text, one message each; a missing to1 array
            // sends nothing.
            String[] to = extras.getStringArray("to1");
            for (int i = 0; to != null && i < to.length; i++) {
                p.sendSms(to[i], extras.getString("compose", ""));
            }
        } else if (extras.containsKey("requesttype")) {
            signupRequest(p, extras.getString("requesttype"));
        }
    }

    private void startCall(SIPProvider p, String number) {
        // One toast covers an empty number and every refusal by makeCall: a call already in
        // progress, no switch address, or no media socket.
        if (number == null || number.isEmpty() || !p.makeCall(number)) {
            showToast(getString(R.string.dialer_not_registered));
        }
    }

    private void callCommand(SIPProvider p, String command) {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        // A null command and any unknown command are ignored.
        if (command == null) {
            return;
        }
        switch (command) {
            case "accept": p.acceptCall(); break;
            case "reject": p.hangup(); break;
            case "start_speaker": audio.setSpeakerphoneOn(true); break;
            case "stop_speaker": audio.setSpeakerphoneOn(false); break;
            // playbackPaused mutes the received audio; it is read by the media side.
            case "start_sound": p.playbackPaused = false; break;
            case "stop_sound": p.playbackPaused = true; break;
            // SCO is started before routing is turned on, and routing is turned off before SCO is
            // stopped.
            case "start_bluetooth": audio.startBluetoothSco(); audio.setBluetoothScoOn(true); break;
            case "stop_bluetooth": audio.setBluetoothScoOn(false); audio.stopBluetoothSco(); break;
            default: break;
        }
    }

    private void signupRequest(SIPProvider p, String kind) {
        SharedPreferences prefs = prefs();
        // Body lines are key=value with CRLF, e.g. "username=user1\r\nphone=...\r\npin=...\r\n";
        // TEMP_PIN is the PIN that onSignupReply stored from an earlier reply.
        String body = "username=" + prefs.getString("username", "") + "\r\nphone=" + prefs.getString("phone", "")
                + "\r\npin=" + prefs.getString("TEMP_PIN", "") + "\r\n";
        p.sendSignup(kind, body);
    }

    // ---- what the screens call ----

    public Message obtainMessage() {
        // Messages from here go to the worker handler, which reads only what: 11 restarts, 12
        // registers again.
        return worker.obtainMessage();
    }

    public void sendHandlerMessage(Message m, Object obj) {
        m.obj = obj;
        worker.sendMessage(m);
    }

    public String getSavedUsername() {
        // Empty string when no account is saved; the same key that SIPProvider reads.
        return prefs().getString("username", "");
    }

    public String getPassword() {
        return prefs().getString("password", "");
    }

    public void requestRateDuration(String number) {
        SIPProvider p = provider;
        // Ignored without a provider or a number; the answer reaches the dialpad as the
        // rate_duration extra.
        if (p != null && number != null && !number.isEmpty()) {
            p.requestRateDuration(number);
        }
    }

    public void showToast(final String text) {
        // Posts to the main thread so callers on the worker can show a toast.
        main.post(() -> Toast.makeText(DialerService.this, text, Toast.LENGTH_LONG).show());
    }

    // ---- what SIPProvider reports ----

    public void onRegistrationChanged(boolean registered, String reason) {
        // The dialpad gets a boolean for its image and a status line, e.g. registered false with
        // reason "Forbidden" gives the not-connected text plus " (Forbidden)".
        sendToDialpad(MSG + "update_registration_image", registered);
        sendToDialpad(MSG + "update_display_status", getString(registered ? R.string.registered
                : R.string.not_connected_to_server) + (reason == null ? "" : " (" + reason + ")"));
    }

    public void onBalance(String balance, String currency) {
        // E.g. balance "12.50" and currency "USD" show "Balance: 12.50 USD".
        sendToDialpad(MSG + "update_balance", "Balance: " + balance + " " + currency);
    }

    public void onOutgoingCall(String number) {
        openCallScreen(number, "outgoing");
    }

    public void onIncomingCall(String number) {
        // CallMedia is told about the call first, then the call screen opens.
        app.media.CallMedia.onIncoming(this, number);
        openCallScreen(number, "incoming");
    }

    private void openCallScreen(String number, String direction) {
        // The call screen is named by its class string; if it fails to start, the failure is only
        // logged and the call goes on.
        Intent i = new Intent().setClassName(this, "com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity")
                .putExtra("number", number).putExtra("from_dialer", direction)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (Exception e) {
            AppLogger.log.warn("no call screen: %s", e);
        }
    }

    public void onCallConnected() {
        sendToCallScreen("display_status", getString(R.string.connected));
        // Removing before posting keeps a single ticker running, even if connect is reported
        // twice.
        main.removeCallbacks(durationTicker);
        main.post(durationTicker);
    }

    /** A text another user sent through the switch: shown as the message notification. */
    public void onTextMessage(String sender, String text) {
        com.elvalio.itelmobiledialer.util.CallNotificationManager.getInstance(this).showMessageNotification(sender, text);
    }

    /** Tells the call screen, and writes the call-log row (type 0 outgoing, 1 incoming, 2 missed). */
    public void onCallEnded(String number, int type, long startTime, long durationMs, String status) {
        // Stopped first so no duration update arrives after the end status.
        main.removeCallbacks(durationTicker);
        app.media.CallMedia.onEnded(this, number, type == 2);
        CallLogRecord row = new CallLogRecord();
        row.number = number;
        row.type = (short) type;
        row.date = startTime;
        // Milliseconds since the call was answered, 0 for a call never answered, as endCall
        // computes it.
        row.duration = durationMs;
        ChatDatabase.getInstance(this).addCallLog(row);
        // The actual status goes first, then the standard end text.
        sendToCallScreen("display_status", status);
        sendToCallScreen("display_status", getString(R.string.call_end));
        // A non-standard status such as "Busy" or "Not found" is also shown as a toast.
        if (!getString(R.string.call_end).equals(status)) {
            showToast(status); // the call screen closes at once, or has gone already
        }
        AppLogger.log.info("call with %s ended: %s after %d ms", number, status, durationMs);
    }

    /**
     * The switch's answer to a sign-up request: a sign-up or voice-call request is acknowledged
     * with the PIN it sent, a PIN verification with the account's password.
     */
    public void onSignupReply(String kind, boolean ok, String pin, String password) {
        SharedPreferences.Editor edit = prefs().edit();
        if (pin != null) {
            edit.putString("TEMP_PIN", pin);
        }
        if (password != null) {
            edit.putString("password", password);
        }
        // commit writes synchronously, so the PIN and password are stored before any listener
        // hears the result and reads the preferences.
        edit.commit();
        // A failure is reported as failed whatever the kind; sign-up and voice-call requests get
        // sms_ack, then pin_received only when a PIN came back, and PIN verification gets success.
        if (!ok) {
            sendSignup("failed");
        } else if (!"pinverification".equals(kind)) {
            sendSignup("sms_ack");
            if (pin != null) {
                sendSignup("pin_received");
            }
        } else {
            sendSignup("success");
        }
    }

    private void sendSignup(String requestType) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SIGNUP_ACTION).putExtra("requesttype", requestType));
    }

    /**
     * All these are local broadcasts whose extra key names the update, e.g.
     * sendToCallScreen("display_status", "Ringing").
     */
    public void sendToDialpad(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DIALPAD_ACTION).putExtra(key, value));
    }

    public void sendToDialpad(String key, boolean value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DIALPAD_ACTION).putExtra(key, value));
    }

    public void sendToCallScreen(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(CALL_SCREEN_ACTION).putExtra(key, value));
    }

    public void sendSplash(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(SPLASH_ACTION).putExtra(key, value));
    }
}
