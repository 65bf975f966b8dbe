/*
 * Runs an outgoing call from start to finish against a StandInSwitch server on a local port. The
 * server knows one account and an echo number, 500, and the app's MobileDialer preferences point
 * at it. DialerService is then started so it registers with the server. The test asks for a call
 * by local broadcast, builds the call screen from the activity the service started, and polls with
 * waitFor while background work and the main looper's scheduled ticks move the call along. The
 * microphone feeds a 440 Hz sine, and the echo is checked in the file the player writes.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import app.media.CallMediaTest;
import standin.switchserver.StandInSwitch;

/**
 * An outgoing call from the dial request to the stand-in switch's echo number: the call screen
 * opens and follows the call, the microphone goes out as RTP and its echo comes back to the player,
 * a DTMF key reaches the switch, and hanging up ends the call.
 */
@RunWith(RobolectricTestRunner.class)
public class CallToSwitchTest {
    private StandInSwitch server;
    private ServiceController<DialerService> service;
    private Application app;

    @Before
    public void setUp() throws Exception {
        Properties config = new Properties();
        config.setProperty("account.alice", "secret");
        config.setProperty("echo", "500");
        server = new StandInSwitch(config);
        // The server's port exists only once the server is built, so the switch address keys are
        // added to the same Properties object afterwards.
        config.setProperty("op.80100.SWITCH_IP", "127.0.0.1");
        config.setProperty("op.80100.SWITCH_PORT", String.valueOf(server.getPort()));
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret")
                .putString("op_code", "80100").putString("stun_server_url", server.getInfoUrl()).commit();
        // no codec yet: the call takes the one the answer names (G.729, the one the app offers and plays)
        SIPProvider.codecType = 0;
        // Each read fills the buffer with the next samples of a 440 Hz sine at 8000 samples per
        // second and amplitude 8000. t carries over between reads, so the wave stays continuous;
        // for example, sample 20 is 8000·sin(2.2π) ≈ 4702.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                }
                return size;
            }
        });
        // startCommand is called with flags 0 and start id 1, which starts the service so it
        // begins registering with the server.
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        // The test waits until the static provider is gone, so the server stays open while the app
        // finishes with it and the next test does not meet a live provider.
        waitFor(() -> SIPProvider.getProvider() == null);
        server.close();
        SIPProvider.getStunInfo().reset();
    }

    @Test
    public void echoCallCarriesTheMicrophoneBackAndDtmfToTheSwitch() throws Exception {
        assertTrue(waitFor(() -> SIPProvider.registered));
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent(DialerService.GUI_ACTION).putExtra("startcall", "500"));
        // A one-element array lets the lambda store the started intent, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null));
        assertEquals("outgoing", started[0].getStringExtra("from_dialer"));
        ActivityController<CallFrameGUIActivity> controller = Robolectric.buildActivity(CallFrameGUIActivity.class, started[0]);
        CallFrameGUIActivity screen = controller.setup().get();
        // the switch answers at once; the screen then follows the call's duration
        TextView duration = screen.findViewById(R.id.timertview);
        // Both conditions must hold: the provider has reached CONNECTED, and the screen has shown
        // at least one duration tick.
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.CONNECTED && duration.getText().length() > 0));

        assertTrue("echo played", waitFor(() -> CallMediaTest.tonePlayed(new File(app.getFilesDir(), "audio_played.pcm"), 0)));

        ((TableRow) ((TableLayout) screen.findViewById(R.id.tableLayout)).getChildAt(1)).getChildAt(1).performClick();
        // The keypad press at row 1, column 1 has to reach the switch as an INFO request from the
        // account, which the server logs in received.
        assertTrue(waitFor(() -> server.received.contains("INFO alice")));

        screen.findViewById(R.id.endcall_button).performClick();
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.READY && server.received.contains("BYE alice")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(screen.isFinishing());
        controller.destroy();
    }

    /**
     * Polls the condition up to 400 times. Each round moves the main looper on 25 ms and then
     * sleeps 25 ms of real time, so it gives up after about 10 s of looper time. It returns true
     * as soon as the condition holds, and false on timeout or interruption.
     */
    static boolean waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400; i++) {
            // the main looper's clock keeps up with real time, for the service's 1 s duration ticks
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
