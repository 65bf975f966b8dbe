/*
 * Tests the SMS-based sign-up screen in Robolectric with a simulated SIM and a recorder for the
 * requests it broadcasts to the dialer service. signUp() sets a ready SIM, adds one signup number,
 * builds the screen, ticks the terms box and presses sign up, so three of the tests start just
 * after the SMS is sent. The tests cover the no-SIM exit dialog, a returned pick under two SIM
 * countries, the SMS destination and text, repeats until success, a late PIN, and that a destroyed
 * screen sends no further requests.
 */
package com.elvalio.itelmobiledialer.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.StartupFlag;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SignupActivityWithSMSTest {

    /** The broadcast manager is a static singleton: a fresh one keeps earlier tests' screens deaf. */
    @Before
    public void freshBroadcastManager() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void setSimState(int state) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // The shadow makes the telephony service report this SIM state to any code that asks for
        // it.
        shadowOf(tm).setSimState(state);
    }

    private static List<String> recordRequests() {
        List<String> requests = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra("requesttype")) requests.add(intent.getStringExtra("requesttype"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        return requests;
    }

    private static ActivityController<SignupActivityWithSMS> signUp() {
        setSimState(TelephonyManager.SIM_STATE_READY);
        StartupFlag.markInitialized();
        // Gives the screen a number to text; the SMS test expects it as the destination.
        SIPProvider.getStunInfo().signupNumbers.add("16222");
        ActivityController<SignupActivityWithSMS> controller = Robolectric.buildActivity(SignupActivityWithSMS.class).setup();
        ((CheckBox) controller.get().findViewById(R.id.terms_checkbox)).setChecked(true);
        controller.get().onSignUp(null);
        return controller;
    }

    @Test
    public void withoutSimTheDialogOnlyExits() {
        setSimState(TelephonyManager.SIM_STATE_ABSENT);
        SignupActivityWithSMS activity = Robolectric.buildActivity(SignupActivityWithSMS.class).setup().get();
        activity.onSignUp(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Clicking the dialog's positive text is enough to finish the screen.
        dialog.findViewById(R.id.dialog_positive_textview).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aReturnedPickLooksUpTheSimCountryByIsoCode() {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Each ISO code gets a fresh screen; with no assertion, the test passes as long as neither
        // onActivityResult call throws.
        for (String iso : new String[]{"bd", "zz"}) {
            shadowOf(tm).setSimCountryIso(iso);
            SignupActivityWithSMS activity = Robolectric.buildActivity(SignupActivityWithSMS.class).setup().get();
            activity.onActivityResult(1, android.app.Activity.RESULT_OK, new Intent());
        }
    }

    @Test
    public void smsGoesToTheFirstSignupNumberThenRequestsRepeatUntilSuccess() {
        List<String> requests = recordRequests();
        SignupActivityWithSMS activity = signUp().get();
        // The shadow SmsManager keeps the last text sent, here the one onSignUp sent inside
        // signUp().
        assertEquals("16222", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText().startsWith("IMEI:"));

        // Twenty seconds passes the 15 s point where the later test places the first signup
        // request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(requests.contains("signup"));
        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", "success"));
        // Idling delivers the success broadcast before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aPinArrivingLateIsVerifiedToTheEndAndAClosedScreenSendsNoMoreRequests() {
        List<String> requests = recordRequests();
        ActivityController<SignupActivityWithSMS> controller = signUp();
        // the signup requests run from 15 s to 45 s; the PIN comes at 40 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        LocalBroadcastManager.getInstance(controller.get()).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.signupintent").putExtra("requesttype", "pin_received"));
        // Six seconds on passes the 45 s end of the signup requests, yet the PIN verification
        // dialog must still be showing and the resend control hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.INVISIBLE, controller.get().findViewById(R.id.resend).getVisibility());

        // Destroying the screen and clearing the list leaves only requests sent after it closed;
        // twenty more seconds must add none.
        controller.pause().stop().destroy();
        requests.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void aScreenClosedBeforeTheSignupRequestSendsNone() {
        List<String> requests = recordRequests();
        // Destroyed right after sign up, well before the 15 s mark when the first signup request
        // would go out.
        signUp().pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(requests.isEmpty());
    }
}
