/*
 * Tests how a request from one screen opens a screen in another area. A "startsms" extra sent to
 * DialerService on GUI_ACTION must start SMSHistoryFragmentActivity with the number filled in.
 * That screen's list must then show an SMS logged through ChatDatabase. RootActivity started with
 * the action "LOGIN" must start SignupActivity.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.sms.SMSHistoryFragmentActivity;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Requests that the dialer service hands on to a screen of another area. */
@RunWith(RobolectricTestRunner.class)
public class HandOffTest {

    @Test
    public void smsButtonOpensTheSmsScreenWithTheNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created first so that it can receive the GUI_ACTION broadcast sent next.
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(DialerService.GUI_ACTION).putExtra("startsms", "5551234"));
        Intent started = null;
        // The activity start is not immediate, so the test polls up to 100 times, 20 ms apart
        // (about 2 s), idling the main looper each time.
        for (int i = 0; i < 100 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedActivity();
        }
        // The service is destroyed before the assertions, so it is torn down even when one of them
        // fails.
        service.destroy();
        assertNotNull(started);
        assertEquals(SMSHistoryFragmentActivity.class.getName(), started.getComponent().getClassName());
        // Building the activity from the started intent gives it the intent's number extra.
        SMSHistoryFragmentActivity activity = Robolectric.buildActivity(SMSHistoryFragmentActivity.class, started)
                .setup().get();
        assertEquals("5551234", ((EditText) activity.findViewById(R.id.sms_number)).getText().toString());
        // a message that the dialer service sends and logs shows on the open list
        db.SmsLogRecord sent = new db.SmsLogRecord();
        sent.number = "5551234";
        sent.content = "hello";
        // The log entry is added straight to the database; idling then lets the open list refresh
        // to one row.
        db.ChatDatabase.getInstance(app).addSmsLog(sent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((android.widget.ListView) activity.findViewById(R.id.sms_list)).getAdapter().getCount());
    }

    @Test
    public void addAccountFromTheSystemSettingsOpensSignUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Only create runs, because the sign-up screen is started during creation.
        org.robolectric.android.controller.ActivityController<RootActivity> root = Robolectric.buildActivity(
                RootActivity.class, new Intent(app, RootActivity.class).setAction("LOGIN")).create();
        // Takes the first activity that the application was asked to start.
        Intent started = shadowOf(app).getNextStartedActivity();
        root.destroy(); // its splash receiver would outlive the test in the shared LocalBroadcastManager
        assertNotNull(started);
        assertEquals(SignupActivity.class.getName(), started.getComponent().getClassName());
    }
}
