/*
 * Runs the call media end to end under Robolectric. A real SIPProvider sends microphone audio over
 * UDP to a loopback echo socket that sends each packet back, and the tests check that the player's
 * dump file in the files directory ends with the 440 Hz tone. Other tests feed framed media to the
 * TCP and TLS receiver threads over local sockets, mute through a broadcast command, and check the
 * ringing, in-call and missed-call notifications. Tests change static StunInfo options, and
 * tearDown sets them back to zero so each test starts the same.
 */
package app.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import app.media.receiver.TcpReceiverThread;
import app.media.receiver.TlsReceiverThread2;
import app.tls.SslConnection;
import dns.MediaReader;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

/** The call's media and alerts through the real classes, with an RTP echo peer on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class CallMediaTest {
    private Context context;
    private SIPProvider provider;
    private DatagramSocket echo;
    /**
     * Counts the datagrams the echo peer received, so a test can tell whether outgoing audio is
     * still being sent.
     */
    private final AtomicInteger echoed = new AtomicInteger();
    private Thread echoThread;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DialerService service = Robolectric.buildService(DialerService.class).create().get();
        provider = new SIPProvider(service);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        // Both sockets bind to ephemeral loopback ports, and the provider's remote address is the
        // echo socket, so whatever the provider sends comes straight back to it.
        provider.mediaSocket = new DatagramSocket(new InetSocketAddress(loopback, 0));
        echo = new DatagramSocket(new InetSocketAddress(loopback, 0));
        echo.setSoTimeout(100);
        provider.remoteMediaAddress = (InetSocketAddress) echo.getLocalSocketAddress();
        // Matches the RTP payload type 18 that toneFrame writes, whose audio comes from
        // AudioInterface's encoder.
        SIPProvider.codecType = 18;
        // the device's default ringtone, which CallAlert plays
        Uri ringtone = Uri.parse("file:///ringtone.ogg");
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, ringtone);
        // Gives the shadow media player a one-second entry for the default ringtone URI, so the
        // alert can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // One buffer is reused for each datagram; the 100 ms timeout makes receive return often
        // enough for the loop to see the socket closed in tearDown.
        echoThread = new Thread(() -> {
            byte[] buf = new byte[1600];
            while (!echo.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(buf, buf.length);
                    echo.receive(p);
                    echoed.incrementAndGet();
                    echo.send(new DatagramPacket(p.getData(), p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    // time-out, or closed at the end
                }
            }
        });
        echoThread.start();
        // the microphone hears a 440 Hz tone, 10 ms a read as a real device would pace it
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 8);
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // The media threads get 300 ms to stop before the stats holder is released and the sockets
        // are closed; the join waits up to 2 s for the echo loop to leave.
        CallMedia.stop();
        Thread.sleep(300);
        CallStatsHolder.getInstance(provider).release();
        echo.close();
        echoThread.join(2000);
        provider.mediaSocket.close();
        StunInfo info = SIPProvider.getStunInfo();
        info.byteSaver = info.useXorRTP = info.duplicateOutgoingPacket = info.useOneByteSequence = 0;
        info.dialerMaxRandomLength = info.dialerMinRandomLength = 0;
    }

    @Test
    public void connectedCallSendsTheMicrophoneAndPlaysTheDecodedEcho() throws Exception {
        // Passes when the echoed audio, decoded, reaches the player file, the echo peer has
        // received packets, and notification 40007 is posted.
        CallMedia.start(provider);
        assertTrue("echo played", waitForPlayedTone(0));
        assertTrue(echoed.get() > 0);
        assertTrue(waitFor(() -> shadowOf(notifications()).getNotification(40007) != null));
    }

    @Test
    public void theSendOptionsReachThePlayerAsTheReceiverReadsThem() throws Exception {
        StunInfo info = SIPProvider.getStunInfo();
        CallMedia.start(provider);
        assertTrue(waitForPlayedTone(0));
        // Each row is one set of send options; in the last, o[4] of 40 gives a random length range
        // of 20 to 40.
        int[][] options = {
                // byteSaver, XOR, duplicate, one-byte sequence, random length
                { 1, 1, 1, 0, 0 }, { 1, 0, 0, 1, 0 }, { 1, 0, 1, 0, 40 } };
        for (int[] o : options) {
            // A restart should begin a new, shorter dump, so the size before the stop is kept for
            // comparison.
            long before = playedBytes();
            CallMedia.stop();
            info.byteSaver = o[0];
            info.useXorRTP = o[1];
            info.duplicateOutgoingPacket = o[2];
            info.useOneByteSequence = o[3];
            info.dialerMinRandomLength = o[4] / 2;
            info.dialerMaxRandomLength = o[4];
            CallMedia.start(provider);
            // a new call has a new player, which starts a new dump
            assertTrue(waitFor(() -> playedBytes() < before));
            assertTrue("played with options " + java.util.Arrays.toString(o), waitForPlayedTone(0));
        }
    }

    @Test
    public void mqttFramedTcpMediaIsReadWholeAndPlayed() throws Exception {
        // The extension set here makes MediaReader.encode frame the media as the receiver expects;
        // it is cleared in finally so later tests see an empty extension.
        SIPProvider.getStunInfo().mediaEncodeExtension = new ByteArray("507");
        RtpReceiver receiver = new RtpReceiver(provider);
        receiver.startJitterBuffer();
        TcpReceiverThread thread = new TcpReceiverThread(provider, CallStatsHolder.getInstance(provider), receiver, null);
        thread.start();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
             Socket client = new Socket("127.0.0.1", server.getLocalPort());
             Socket peer = server.accept()) {
            // attach hands the connected client to the running receiver thread; the peer then
            // writes 150 frames 20 ms apart, each carrying two 10 ms frames, about 3 s of audio.
            thread.attach(client, 1);
            for (int seq = 0; seq < 150; seq++) {
                // as one MQTT PUBLISH
                ByteArray frame = toneFrame(seq);
                // encode works on the frame's own array and returns the length to write; toneFrame
                // leaves 16 spare bytes for what it adds.
                peer.getOutputStream().write(frame.arr, 0, MediaReader.encode(frame));
                Thread.sleep(20);
            }
            assertTrue("played over TCP", waitForPlayedTone(0));
        } finally {
            // Stops the thread and the jitter worker even when an assertion fails, so neither
            // keeps running into the next test.
            thread.stopReceiving();
            receiver.stopWorker();
            SIPProvider.getStunInfo().mediaEncodeExtension = new ByteArray(0);
        }
    }

    @Test
    public void tcpMediaAttachedAsTheReceiverGoesToWaitIsPlayedUntilThePeerLeaves() throws Exception {
        receivesToneUntilThePeerLeaves(false);
    }

    @Test
    public void tlsMediaAttachedAsTheReceiverGoesToWaitIsPlayedUntilThePeerLeaves() throws Exception {
        receivesToneUntilThePeerLeaves(true);
    }

    @Test
    public void packetsShorterThanTheirExtensionHeaderAreDropped() throws Exception {
        RtpReceiver receiver = new RtpReceiver(provider);
        try {
            // Each extension is tried on a 10-byte packet in a 1600-byte buffer; the test has no
            // assertion and passes if decodePacket returns without throwing.
            for (String extension : new String[] { "118", "120", "126", "127" }) {
                SIPProvider.getStunInfo().mediaEncodeExtension = new ByteArray(extension);
                receiver.decodePacket(new DatagramPacket(new byte[1600], 10));
            }
        } finally {
            receiver.stopWorker();
            SIPProvider.getStunInfo().mediaEncodeExtension = new ByteArray(0);
        }
    }

    @Test
    public void muteStopsTheOutgoingAudioUntilUnmuted() throws Exception {
        // More than five echoed packets shows audio is flowing before the mute command.
        CallMedia.start(provider);
        assertTrue(waitFor(() -> echoed.get() > 5));
        command("start_mute");
        // The first 200 ms let packets already sent arrive; after that no packet may reach the
        // echo peer for 300 ms, and after unmuting more than five more must.
        Thread.sleep(200);
        int before = echoed.get();
        Thread.sleep(300);
        assertEquals(before, echoed.get());
        command("stop_mute");
        assertTrue(waitFor(() -> echoed.get() > before + 5));
    }

    @Test
    public void incomingCallRingsThenAnswerAndHangUpClearItsNotifications() throws Exception {
        ShadowNotificationManager nm = shadowOf(notifications());
        // Ringing must start and post 40006; starting media answers the call, which must stop the
        // ringing, remove 40006 and post 40007.
        CallMedia.onIncoming(context, "5551234");
        assertTrue(waitFor(() -> CallAlert.ringing && nm.getNotification(40006) != null));
        CallMedia.start(provider);
        assertTrue(waitFor(() -> nm.getNotification(40007) != null));
        assertFalse(CallAlert.ringing);
        assertNull(nm.getNotification(40006));
        CallMedia.stop();
        // Ended with false, the in-call notification goes and 10003 is not posted; the missed-call
        // test passes true and expects 10003.
        CallMedia.onEnded(context, "5551234", false);
        assertTrue(waitFor(() -> nm.getNotification(40007) == null));
        assertNull(nm.getNotification(10003));
    }

    @Test
    public void unansweredIncomingCallIsNotedAsMissed() throws Exception {
        ShadowNotificationManager nm = shadowOf(notifications());
        // a new manager, so that its channel is made in this test's notification manager
        Field instance = CallNotificationManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        CallMedia.onIncoming(context, "5551234");
        CallMedia.onEnded(context, "5551234", true);
        assertTrue(waitFor(() -> nm.getNotification(10003) != null));
        String channel = nm.getNotification(10003).getChannelId();
        // The missed-call notification's channel must not have importance none.
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, notifications().getNotificationChannel(channel).getImportance());
        assertFalse(CallAlert.ringing);
        assertNull(nm.getNotification(40006));
    }

    /**
     * Attaches the connection while the TCP or TLS receiver is about to wait for one, sends the tone
     * with each length prefix in two parts, then leaves inside an oversized frame: the receiver must pause.
     */
    private void receivesToneUntilThePeerLeaves(boolean tls) throws Exception {
        RtpReceiver receiver = new RtpReceiver(provider);
        receiver.startJitterBuffer();
        CallStatsHolder holder = CallStatsHolder.getInstance(provider);
        // The two tests differ only in the client socket class and the receiver thread class; the
        // rest of the exchange is the same.
        Socket client = tls ? new SslConnection() : new Socket();
        Thread thread = tls ? new TlsReceiverThread2(provider, holder, receiver, null) : new TcpReceiverThread(provider, holder, receiver, null);
        // As a daemon, a receiver still waiting after the test cannot keep the JVM from exiting.
        thread.setDaemon(true);
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            client.connect(server.getLocalSocketAddress());
            try (Socket peer = server.accept()) {
                // The thread is started while this code holds its monitor, so BLOCKED means it has
                // reached code that synchronizes on itself before waiting, and attach runs before
                // the monitor is let go.
                synchronized (thread) {
                    thread.start();
                    assertTrue(waitFor(() -> thread.getState() == Thread.State.BLOCKED));
                    if (tls) {
                        ((TlsReceiverThread2) thread).attach((SslConnection) client, 1);
                    } else {
                        ((TcpReceiverThread) thread).attach(client, 1);
                    }
                }
                int header = SIPProvider.getStunInfo().getRtpHeaderLength();
                // Each frame goes out in two writes: header+1 bytes, ending inside the two-byte
                // length, then the other 33 bytes (second length byte, 12-byte RTP header, 20
                // audio bytes), so the receiver reads a length prefix in two parts.
                for (int seq = 0; seq < 150; seq++) {
                    byte[] b = toneFrame(seq).arr;
                    peer.getOutputStream().write(b, 0, header + 1);
                    Thread.sleep(5);
                    peer.getOutputStream().write(b, header + 1, 33);
                    Thread.sleep(15);
                }
                assertTrue("played", waitForPlayedTone(0));
                // a 2048-byte frame of which 8 bytes arrive
                byte[] oversized = new byte[header + 10];
                // 0x08 in the high byte of the big-endian length makes 0x0800; leaving the try
                // block closes the peer while the frame is unfinished.
                oversized[header] = 0x08;
                peer.getOutputStream().write(oversized);
            }
            // Once the stream ends mid-frame the receiver must go to WAITING, ready for another
            // attach.
            assertTrue("paused", waitFor(() -> thread.getState() == Thread.State.WAITING));
        } finally {
            client.close();
            receiver.stopWorker();
        }
    }

    /** [header][length BE16][RTP header][two G.729 frames of the 440 Hz tone], with room for a 16-byte head. */
    private static ByteArray toneFrame(int seq) {
        int header = SIPProvider.getStunInfo().getRtpHeaderLength();
        short[] pcm = new short[80];
        ByteArray frame = new ByteArray(header + 2 + 12 + 20 + 16);
        frame.length = header + 2 + 12 + 20;
        byte[] b = frame.arr;
        // The length 32 covers the 12-byte RTP header and 20 audio bytes; 0x80 marks RTP version
        // 2, then payload type 18 and the big-endian sequence number follow.
        b[header] = 0;
        b[header + 1] = 32;
        b[header + 2] = (byte) 0x80;
        b[header + 3] = 18;
        b[header + 4] = (byte) (seq >> 8);
        b[header + 5] = (byte) seq;
        // Sample indexes run on as seq*160 + f*80 + i, e.g. seq 1 frame 1 starts at 240, so every
        // packet continues the same tone; each 80-sample frame encodes to 10 bytes from header+14.
        for (int f = 0; f < 2; f++) {
            for (int i = 0; i < 80; i++) {
                pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (seq * 160 + f * 80 + i) / 8000.0));
            }
            AudioInterface.getInstance().encode(pcm, 0, b, header + 14 + f * 10);
        }
        return frame;
    }

    private NotificationManager notifications() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Sends the command as a local broadcast and idles the main looper, so registered receivers
     * handle it before this returns.
     */
    private void command(String value) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("from_call", value));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File playedFile() {
        return new File(context.getFilesDir(), "audio_played.pcm");
    }

    private long playedBytes() {
        return playedFile().length();
    }

    /** True once the last 50 ms played, past byte {@code from}, carry the 440 Hz tone, within 10 s. */
    private boolean waitForPlayedTone(long from) throws Exception {
        return waitFor(() -> tonePlayed(playedFile(), from));
    }

    /** The last 50 ms in the player's file, past byte {@code from}, carry the 440 Hz tone. */
    public static boolean tonePlayed(File played, long from) {
        long length = played.length();
        // Needs 1600 bytes past from, 800 samples or 100 ms at 8000 Hz, before it judges the last
        // 800 bytes, 400 samples or 50 ms.
        if (length < from + 1600) {
            return false;
        }
        try (RandomAccessFile f = new RandomAccessFile(played, "r")) {
            byte[] b = new byte[800];
            f.seek(length - 800);
            f.readFully(b);
            // the share of the energy at 440 Hz (Goertzel): near 1 for the tone, near 0 for noise
            double sum = 0, s1 = 0, s2 = 0, k = 2 * Math.cos(2 * Math.PI * 440 / 8000.0);
            for (int i = 0; i < b.length; i += 2) {
                // Samples are 16-bit little-endian; the high byte keeps its sign through the
                // shift.
                short s = (short) ((b[i] & 0xff) | (b[i + 1] << 8));
                sum += (double) s * s;
                double s0 = s + k * s1 - s2;
                s2 = s1;
                s1 = s0;
            }
            // tone is the squared magnitude at 440 Hz; for a pure tone 2*tone/(400*sum) is near 1,
            // and the RMS above 1000 keeps quiet noise from passing, e.g. amplitude 8000 gives an
            // RMS near 5657.
            double tone = s1 * s1 + s2 * s2 - k * s1 * s2;
            return Math.sqrt(sum / 400) > 1000 && 2 * tone / (400 * sum) > 0.5;
        } catch (Exception e) {
            return false;
        }
    }

    private interface Check {
        boolean ok() throws Exception;
    }

    private static boolean waitFor(Check check) throws Exception {
        // Polls up to 200 times, 50 ms apart, about 10 s, and returns at the first success; an
        // exception from the check ends the wait.
        for (int i = 0; i < 200; i++) {
            if (check.ok()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }
}
