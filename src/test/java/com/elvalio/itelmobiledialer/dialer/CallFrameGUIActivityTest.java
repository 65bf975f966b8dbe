/*
 * Drives CallFrameGUIActivity under Robolectric the way the service would. Each test opens the
 * screen with a direction extra and feeds it status updates as local broadcasts. A receiver on the
 * dialer GUI action records every command the screen's controls send, in order. setUp sets
 * SIPProvider's static call state to INITIATING and registers that receiver. tearDown destroys
 * every opened screen, unregisters the receiver and puts the state back to READY, because the
 * static value would otherwise carry into the next test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The call screen as the service opens it, and the commands its controls send to the service. */
@RunWith(RobolectricTestRunner.class)
public class CallFrameGUIActivityTest {
    private final List<String> commands = new ArrayList<>();
    /**
     * Turns each extra of every intent the screen sends into one "key=value" string, kept in
     * arrival order; for example, a DTMF key press adds "send_dtmf=5".
     */
    private final BroadcastReceiver service = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            for (String key : intent.getExtras().keySet()) {
                commands.add(key + "=" + intent.getStringExtra(key));
            }
        }
    };
    private Context context;
    /**
     * Every controller that open builds is kept here, so tearDown can also destroy screens a test
     * leaves open.
     */
    private final List<ActivityController<CallFrameGUIActivity>> screens = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The screen reads this static state when it opens, and a test may set a different value
        // before calling open.
        SIPProvider.callState = CallState.INITIATING;
        LocalBroadcastManager.getInstance(context).registerReceiver(service,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
    }

    @After
    public void tearDown() {
        for (ActivityController<CallFrameGUIActivity> screen : screens) {
            screen.destroy();
        }
        LocalBroadcastManager.getInstance(context).unregisterReceiver(service);
        SIPProvider.callState = CallState.READY;
    }

    /**
     * from_dialer selects outgoing or incoming. setup() runs create, start and resume, so the
     * views and receivers are live when it returns.
     */
    private CallFrameGUIActivity open(String direction) {
        Intent intent = new Intent(context, CallFrameGUIActivity.class)
                .putExtra("from_dialer", direction).putExtra("number", "5551234");
        ActivityController<CallFrameGUIActivity> controller = Robolectric.buildActivity(CallFrameGUIActivity.class, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    /**
     * Sends one update on the action the screen listens to, then drains the main looper so the
     * screen's receiver has run before the test asserts.
     */
    private void fromService(String key, String value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra(key, value));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(CallFrameGUIActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void outgoingCallShowsTheServiceStatusAndSendsDtmfMuteAndHangUp() {
        CallFrameGUIActivity a = open("outgoing");
        assertEquals(context.getString(R.string.calling), text(a, R.id.statustview));
        assertEquals(View.VISIBLE, a.findViewById(R.id.endcall_button_space).getVisibility());

        fromService("display_status", context.getString(R.string.connected));
        fromService("display_duration", "00:07");
        assertEquals(context.getString(R.string.connected), text(a, R.id.statustview));
        assertEquals("00:07", text(a, R.id.timertview));

        commands.clear();
        a.findViewById(R.id.mute_button).performClick();
        // Keys are addressed by their position in the table: row 1, column 1 sends 5, and row 3,
        // column 2 sends #, as the expected command list confirms.
        TableRow second = (TableRow) ((TableLayout) a.findViewById(R.id.tableLayout)).getChildAt(1);
        second.getChildAt(1).performClick();
        ((TableRow) ((TableLayout) a.findViewById(R.id.tableLayout)).getChildAt(3)).getChildAt(2).performClick();
        a.findViewById(R.id.endcall_button).performClick();
        // Local broadcasts are delivered on the main looper, so it is drained before the recorded
        // commands are compared.
        idle();
        assertEquals(List.of("from_call=start_mute", "send_dtmf=5", "send_dtmf=#", "from_call=reject"), commands);
        // Moving the looper clock on by 300 ms lets a close that is posted with a delay after
        // hang-up run before isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aCallAnsweredBeforeTheScreenOpensShowsConnected() {
        // This is set before open, so the screen has to show connected instead of calling.
        SIPProvider.callState = CallState.CONNECTED;
        CallFrameGUIActivity a = open("outgoing");
        assertEquals(context.getString(R.string.connected), text(a, R.id.statustview));
    }

    @Test
    public void incomingCallIsAnsweredOrDeclinedFromTheScreenAndTheNotification() {
        CallFrameGUIActivity a = open("incoming");
        assertEquals(context.getString(R.string.incoming_call), text(a, R.id.statustview));
        assertEquals(View.VISIBLE, a.findViewById(R.id.accept_decline_button_space).getVisibility());
        commands.clear();
        a.findViewById(R.id.accept_button).performClick();
        // The notification's decline arrives as a new intent carrying incoming_call=dismiss, and
        // it must send reject just as the screen's own button does.
        a.onNewIntent(new Intent().putExtra("app.intent.incoming_call", "dismiss"));
        idle();
        assertEquals(List.of("from_call=accept", "from_call=reject"), commands);
    }

    @Test
    public void theServiceEndingTheCallClosesTheScreen() {
        CallFrameGUIActivity a = open("outgoing");
        fromService("call_finish", "Call ended");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(a.isFinishing());
    }

    @Test
    public void aHeadsetConnectingDuringTheCallStartsScoInCommunicationMode() {
        open("outgoing");
        // This is a platform broadcast, not a local one, because the Bluetooth link event comes
        // from the system.
        context.sendBroadcast(new Intent(android.bluetooth.BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
        android.media.AudioManager audio = (android.media.AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(android.media.AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
    }
}
