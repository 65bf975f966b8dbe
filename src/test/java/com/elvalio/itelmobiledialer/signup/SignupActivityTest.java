/*
 * Runs the number-based sign-up screen end to end in Robolectric while the test stands in for the
 * dialer service: a receiver on the dialer action records each request the screen sends, and
 * reply() answers on the sign-up action. The single test checks these steps in order. A short
 * number is refused. A confirmed number is stored and sent as a signup request. An SMS
 * acknowledgement stops the repeats and shows the PIN field. Success finishes the screen and
 * returns a new account through the authenticator response.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.ContactsSyncAdapterService;
import com.elvalio.itelmobiledialer.util.StartupFlag;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityTest {

    /**
     * Filled in arrival order by the test's receiver; comparing its size before and after idle
     * time tells whether repeats have stopped.
     */
    private final List<String> requests = new ArrayList<>();

    /**
     * Returns nothing despite its name: it fails, printing the whole list, unless at least one
     * recorded request equals the type.
     */
    private void count(String type) {
        int n = 0;
        for (String r : requests) if (r.equals(type)) n++;
        assertTrue(type + " requests: " + requests, n > 0);
    }

    private static void reply(Context ctx, String type) {
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", type));
        // Local broadcasts are delivered on the main looper, so idling runs the screen's receiver
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void invalidNumberIsRefusedAndValidOneRequestsUntilTheServiceReplies() {
        Context ctx = RuntimeEnvironment.getApplication();
        // the dialer service: records what the sign-up screen asks of it
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("requesttype")) requests.add(intent.getStringExtra("requesttype"));
                if (intent.hasExtra("restart_sip_provider")) requests.add("restart_sip_provider");
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        StartupFlag.markInitialized();
        // opened as the authenticator's addAccount opens it, with the account manager's response
        Bundle[] result = new Bundle[1];
        AccountAuthenticatorResponse response = new AccountAuthenticatorResponse(new IAccountAuthenticatorResponse.Stub() {
            // Keeps the bundle the screen reports so the last assertion can read the account name.
            @Override public void onResult(Bundle value) { result[0] = value; }
            @Override public void onRequestContinued() { }
            @Override public void onError(int code, String message) { }
        });
        SignupActivity activity = Robolectric.buildActivity(SignupActivity.class, new Intent(ctx, SignupActivity.class)
                .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)).setup().get();
        EditText number = activity.findViewById(R.id.numberfield);

        // Five digits must be refused with the not-valid message rather than a confirmation.
        number.setText("12345");
        activity.onSignUp(null);
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.entered_number_not_valid),
                shadowOf(refused).getMessage().toString());
        // Dismissed so the next getLatestDialog returns the confirmation dialog.
        refused.dismiss();

        number.setText("1711000001");
        activity.onSignUp(null);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        count("signup");
        // The stored username is the entered number with "880" in front.
        assertEquals("8801711000001",
                activity.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("username", ""));

        reply(ctx, "sms_ack");
        // An unchanged size six seconds later shows the acknowledgement stopped the repeated
        // signup requests.
        int afterAck = requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(afterAck, requests.size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.passfield).getVisibility());

        ((EditText) activity.findViewById(R.id.passfield)).setText("4321");
        activity.onActivate(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        count("pinverification");

        reply(ctx, "success");
        // The restart comes as its own extra, which the receiver records as a marker.
        count("restart_sip_provider");
        // the PIN polling ends with the success
        int afterSuccess = requests.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(afterSuccess, requests.size());
        assertTrue(activity.isFinishing());
        // Exactly one account of the sync adapter's type exists once the screen has finished.
        assertEquals(1, AccountManager.get(ctx).getAccountsByType(ContactsSyncAdapterService.ACCOUNT_TYPE).length);
        assertEquals("8801711000001", result[0].getString(AccountManager.KEY_ACCOUNT_NAME));
    }
}
