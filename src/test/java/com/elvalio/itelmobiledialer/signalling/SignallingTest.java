package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import app.media.RtpReceiver;
import app.signalling.recv.DnsOverHttpsThread;
import app.signalling.recv.FramedTcpRecvThread;
import app.signalling.recv.MqttRecvThread;
import app.signalling.recv.PingingTcpRecvThread;
import standin.switchserver.StandInSwitch;

/** The engine against the stand-in switch on 127.0.0.1, through DialerService as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
    private StandInSwitch server;
    private final Properties config = new Properties();
    private ServiceController<DialerService> service;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Application app;

    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        config.setProperty("account.alice", "secret");
        config.setProperty("account.bob", "pass");
        config.setProperty("balance.alice", "12.50 USD");
        config.setProperty("echo", "500");
        server = new StandInSwitch(config);
        config.setProperty("op.80100.SWITCH_IP", "127.0.0.1");
        config.setProperty("op.80100.SWITCH_PORT", String.valueOf(server.getPort()));
        config.setProperty("op.80100.operatorName", "Stand-in");
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(app);
        for (String action : new String[]{DialerService.DIALPAD_ACTION, DialerService.SPLASH_ACTION,
                DialerService.CALL_SCREEN_ACTION, DialerService.SIGNUP_ACTION}) {
            lbm.registerReceiver(recorder, new IntentFilter(action));
        }
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
            waitFor(() -> SIPProvider.getProvider() == null, 5000);
        }
        server.close();
        SIPProvider.getStunInfo().reset();
    }

    private void start(String user, String password, String extension) {
        if (extension != null) {
            config.setProperty("op.80100.signalingExtension", extension);
        }
        for (String file : app.fileList()) {
            if (file.startsWith("STUN_INFO_")) {
                app.deleteFile(file); // a cached server info names an earlier test's switch
            }
        }
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", user).putString("password", password)
                .putString("op_code", "80100").putString("stun_server_url", server.getInfoUrl()).commit();
        service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
    }

    private boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }

    private String extra(String key) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).hasExtra(key)) {
                return String.valueOf(broadcasts.get(i).getExtras().get(key));
            }
        }
        return null;
    }

    private void send(String key, String value) {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_ACTION).putExtra(key, value));
    }

    @Test
    public void registersWithTheRightPasswordAndReportsOperatorAndBalance() {
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        assertTrue(waitFor(() -> extra("com.elvalio.itelmobiledialer.message.update_balance") != null, 3000));
        assertEquals("Stand-in", extra("operator_name"));
        assertEquals("Balance: 12.50 USD", extra("com.elvalio.itelmobiledialer.message.update_balance"));
        assertEquals("12.50", SIPProvider.balance);
        assertTrue(app.getFileStreamPath("STUN_INFO_80100").exists());
    }

    @Test
    public void wrongPasswordIsRefused() {
        start("alice", "wrong", null);
        assertTrue(waitFor(() -> server.received.size() >= 3, 8000));
        assertTrue(waitFor(() -> "false".equals(extra("com.elvalio.itelmobiledialer.message.update_registration_image")), 3000));
        assertFalse(SIPProvider.registered);
        // corrected in Settings, same operator code: the registration it asks for takes the saved password
        app.getSharedPreferences("MobileDialer", 0).edit().putString("password", "secret").commit();
        send("start_registration", "");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void outgoingCallToTheEchoNumberIsAnsweredCarriesMediaAndHangsUp() throws Exception {
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        send("startcall", "500");
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.CONNECTED, 5000));
        // the media side sends on the provider's media socket to the address the answer gave, and
        // the echo's packets come back to it
        assertTrue(waitFor(() -> RtpReceiver.getPacketCount() > 0, 3000));
        send("send_dtmf", "5");
        assertTrue(waitFor(() -> server.received.contains("INFO alice"), 3000));
        send("from_call", "reject");
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.READY, 3000));
        assertTrue(waitFor(() -> server.received.contains("BYE alice"), 3000));
    }

    @Test
    @Config(shadows = PacedAudioTrack.class)
    public void outgoingCallThatRingsPlaysTheRingbackUntilAnsweredThenTheFarEnd() {
        config.setProperty("echo.ring", "1500");
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        PacedAudioTrack.written.set(0);
        send("startcall", "500");
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.RINGING, 5000));
        RtpReceiver.resetPacketCount();
        // 100 ms of ringback reach the track while it rings, and no received packet is played
        assertTrue(waitFor(() -> PacedAudioTrack.written.get() >= 800, 1000));
        assertEquals(CallState.RINGING, SIPProvider.callState);
        assertEquals(0, RtpReceiver.getPacketCount());
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.CONNECTED, 3000));
        assertTrue(waitFor(() -> RtpReceiver.getPacketCount() > 0, 3000));
    }

    @Test
    @Config(shadows = PacedAudioTrack.class)
    public void hangingUpWhileItRingsEndsTheRingbackWithoutPlayingIntoTheReleasedTrack() {
        config.setProperty("echo.ring", "5000");
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        PacedAudioTrack.written.set(0);
        send("startcall", "500");
        assertTrue(waitFor(() -> PacedAudioTrack.written.get() >= 800, 5000));
        List<Throwable> uncaught = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        send("from_call", "reject");
        waitFor(() -> false, 500);
        Thread.setDefaultUncaughtExceptionHandler(before);
        assertEquals(List.of(), uncaught);
    }

    /** AudioTrack's 16-bit writes, a no-op native under Robolectric: counted, and paced as a device plays them. */
    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        static final AtomicInteger written = new AtomicInteger();

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            written.addAndGet(size);
            // as a device's native write, it blocks for the samples' time and no interrupt ends it
            for (long end = System.nanoTime() + size * 125_000L; System.nanoTime() < end; ) {
                java.util.concurrent.locks.LockSupport.parkNanos(end - System.nanoTime());
            }
            return size;
        }
    }

    @Test
    public void callToAnUnknownNumberEndsWithTheReasonAndIsLogged() {
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        send("startcall", "999");
        assertTrue(waitFor(() -> broadcasts.stream().anyMatch(i -> "Not found".equals(i.getStringExtra("display_status"))), 5000));
        assertTrue(waitFor(() -> count("log", "number = '999' AND type = 0 AND duration = 0") == 1, 3000));
        // the call screen closes at once: the reason stays in view as a toast
        assertTrue(waitFor(() -> "Not found".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(CallState.READY, SIPProvider.callState);
    }

    @Test
    public void signUpGetsAPinAndThenThePassword() {
        start("carol", "", null);
        assertTrue(waitFor(() -> SIPProvider.getProvider() != null, 5000));
        // a request made before the transport has its socket is not sent: the user asks again
        for (int i = 0; i < 5 && !"pin_received".equals(extra("requesttype")); i++) {
            send("requesttype", "signup");
            waitFor(() -> "pin_received".equals(extra("requesttype")), 1500);
        }
        assertEquals("pin_received", extra("requesttype"));
        android.content.SharedPreferences prefs = app.getSharedPreferences("MobileDialer", 0);
        assertEquals(4, prefs.getString("TEMP_PIN", "").length());
        send("requesttype", "pinverification");
        assertTrue(waitFor(() -> "success".equals(extra("requesttype")), 5000));
        String password = prefs.getString("password", "");
        assertEquals(config.getProperty("account.carol"), password);
        // the sign-up screen restarts the engine; a verification asked again gets the same password
        send("restart_sip_provider", "");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        broadcasts.clear();
        send("requesttype", "pinverification");
        assertTrue(waitFor(() -> "success".equals(extra("requesttype")), 5000));
        assertEquals(password, prefs.getString("password", ""));
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void smsIsAcceptedAndLogged() {
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DialerService.GUI_ACTION)
                .putExtra("sendsms", "").putExtra("to1", new String[]{"777"}).putExtra("compose", "hello"));
        assertTrue(waitFor(() -> server.messages.contains("777:hello"), 5000));
        assertTrue(waitFor(() -> count("sms_log", "number = '777' AND type = 0") == 1, 5000));
    }

    @Test
    public void overTcpRegistersAndCallsTheEchoNumber() {
        config.setProperty("op.80100.enableSocialBypass", "1");
        config.setProperty("op.80100.socialPacketSendingLimit", "1");
        start("alice", "secret", "500");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        assertEquals("12.50", SIPProvider.balance);
        RtpReceiver.resetPacketCount();
        send("startcall", "500");
        // an INVITE lost on a framed connection is sent again after 2 s
        assertTrue(waitFor(() -> SIPProvider.callState == CallState.CONNECTED, 10000));
        // with enableSocialBypass=1 no UDP receiver runs: what plays came back on the media stream
        assertTrue(waitFor(() -> RtpReceiver.getPacketCount() > 0, 3000));
        send("from_call", "reject");
        assertTrue(waitFor(() -> server.received.contains("BYE alice"), 3000));
        assertTrue(waitFor(() -> count("log", "number = '500' AND type = 0") == 1, 3000));
    }

    @Test
    public void overQuicFramedUdpRegisters() {
        start("alice", "secret", "200");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void overTlsFramedTcpRegisters() {
        config.setProperty("op.80100.enableSocialBypass", "1");
        config.setProperty("op.80100.socialPacketSendingLimit", "1");
        start("alice", "secret", "300");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void overMqttFramedTcpRegisters() {
        start("alice", "secret", "400");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void overPseudoTlsRegisters() {
        start("alice", "secret", "600");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void overRtmpFramedTcpRegisters() {
        start("alice", "secret", "700");
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
    }

    @Test
    public void incomingCallIsOfferedAnsweredAndLogged() throws Exception {
        // the device's default ringtone, which the media side plays while the call rings
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, Uri.parse("file:///ringtone.ogg"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        try (DatagramSocket bob = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            java.net.InetSocketAddress sw = registerBob(bob);
            // PCMU first, then G.729: the call takes G.729, the codec the player decodes
            String sdp = "v=0\r\nc=IN IP4 127.0.0.1\r\nm=audio 40000 RTP/AVP 0 18 101\r\n";
            SipMessage ringing = exchange(bob, sw, "INVITE sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\n"
                    + "From: <sip:bob@127.0.0.1>;tag=b2\r\nTo: <sip:alice@127.0.0.1>\r\nCall-ID: c1\r\nCSeq: 1 INVITE\r\n"
                    + "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp);
            assertEquals(180, ringing.status);
            assertTrue(waitFor(() -> SIPProvider.callState == CallState.INCOMING, 2000));
            Intent[] screen = new Intent[1];
            assertTrue(waitFor(() -> (screen[0] = shadowOf(app).getNextStartedActivity()) != null, 5000));
            assertEquals("incoming", screen[0].getStringExtra("from_dialer"));
            assertEquals("bob", screen[0].getStringExtra("number"));
            send("from_call", "accept");
            shadowOf(Looper.getMainLooper()).idle();
            SipMessage ok = receive(bob);
            assertEquals(200, ok.status);
            // bob's ACK reaches alice through the switch, so her 200 is not sent again
            byte[] ack = ("ACK sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:bob@127.0.0.1>;tag=b2\r\n"
                    + "To: " + ok.header("To") + "\r\nCall-ID: c1\r\nCSeq: 1 ACK\r\nContent-Length: 0\r\n\r\n").getBytes("ISO-8859-1");
            bob.send(new DatagramPacket(ack, ack.length, sw));
            bob.setSoTimeout(1500);
            assertThrows(java.net.SocketTimeoutException.class, () -> receive(bob));
            bob.setSoTimeout(3000);
            assertEquals(new java.net.InetSocketAddress("127.0.0.1", 40000), SIPProvider.getProvider().remoteMediaAddress);
            assertEquals(18, SIPProvider.codecType);
            exchange(bob, sw, "BYE sip:alice@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:bob@127.0.0.1>;tag=b2\r\n"
                    + "To: " + ok.header("To") + "\r\nCall-ID: c1\r\nCSeq: 2 BYE\r\nContent-Length: 0\r\n\r\n");
            assertTrue(waitFor(() -> count("log", "number = 'bob' AND type = 1") == 1, 3000));
            assertEquals(CallState.READY, SIPProvider.callState);
        }
    }

    @Test
    public void presenceOfAPhoneBookNumberThatHasAnAccountIsStored() {
        config.setProperty("op.80100.IM", "true");
        config.setProperty("account.5551234", "pw");
        Robolectric.setupContentProvider(com.elvalio.itelmobiledialer.phonebook.FakeContactsProvider.class,
                android.provider.ContactsContract.AUTHORITY);
        android.content.ContentValues v = new android.content.ContentValues();
        v.put("display_name", "Dan");
        v.put("contact_id", app.getContentResolver().insert(android.provider.ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
        v.remove("display_name");
        v.put("mimetype", android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        v.put("data1", "555-1234");
        app.getContentResolver().insert(android.provider.ContactsContract.Data.CONTENT_URI, v);
        start("alice", "secret", null);
        assertTrue(waitFor(() -> server.received.contains("SUBSCRIBE alice"), 8000));
        assertTrue(waitFor(() -> count("subscriber", "number = '5551234' AND presencestate = 4") == 1, 5000));
        assertEquals(0, count("subscriber", "number = 'bob'"));
    }

    @Test
    public void registrationResumedJustAsItsThreadPausesGoesOn() {
        AtomicInteger registers = new AtomicInteger();
        SIPProvider p = new SIPProvider(Robolectric.buildService(DialerService.class).get()) {
            @Override
            public void sendRegister(int expires) {
                registers.incrementAndGet();
            }
        };
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret").commit();
        SIPProvider.getStunInfo().SWITCH_IP = new ByteArray("127.0.0.1");
        SIPProvider.getStunInfo().SWITCH_PORT = server.getPort();
        RegistrationThread t = new RegistrationThread(p, "test");
        t.start();
        assertTrue(waitFor(t::isActive, 2000));
        synchronized (t) {
            t.pause();
            // the thread has seen paused and waits for this lock, short of its wait
            assertTrue(waitFor(() -> t.getState() == Thread.State.BLOCKED, 3000));
            t.resumeRegistration();
        }
        registers.set(0);
        assertTrue(waitFor(() -> registers.get() > 0, 4000));
        t.shutdown();
    }

    @Test
    public void subscriptionAddedAfterTheContactChunksKeepsThemQueuedAndStopEndsTheLoop() throws Exception {
        List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        SIPProvider p = new SIPProvider(Robolectric.buildService(DialerService.class).get()) {
            @Override
            public void sendSubscribe(String body, int type, int key) {
                sent.add(type + ":" + body);
            }
        };
        SIPProvider.registered = true;
        DialerService.contactNames.add("5551234", "Dan");
        DialerService.lastContacts.clear();
        SubscriptionThread t = new SubscriptionThread(p);
        try {
            t.start();
            assertTrue(waitFor(() -> sent.stream().anyMatch(b -> b.contains("<5551234>")), 3000));
            waitFor(() -> false, 300);
            sent.clear();
            t.addEntry(1, "5550000");
            assertTrue(waitFor(() -> sent.contains("1:5550000"), 3000));
            assertTrue(sent.stream().anyMatch(b -> b.contains("<5551234>")));
            Thread stopper = new Thread(t::stopThread);
            stopper.start();
            stopper.join(5000);
            assertFalse(stopper.isAlive());
        } finally {
            SIPProvider.registered = false;
            DialerService.contactNames.remove("5551234");
            DialerService.lastContacts.clear();
        }
    }

    @Test
    public void twoTextsInFlightAreEachAnsweredOnceAndLoggedWithTheirOwnMessage() {
        List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        SIPProvider p = new SIPProvider(Robolectric.buildService(DialerService.class).get()) {
            @Override
            public void sendPacket(Object transport, ByteArray data, java.net.InetSocketAddress to) {
                sent.add(data.toString());
            }
        };
        java.util.function.Function<String, ByteArray> accepted = n -> new ByteArray(8).appendByte(0x04).appendByte(0x01)
                .appendByte(0x01).appendByte(0x02).appendByte(0).appendByte(n.length()).append(n);
        SmsSender sms = new SmsSender(p);
        sms.sendSms("777", "one");
        sms.sendSms("778", "two");
        assertTrue(waitFor(() -> sent.size() == 2, 2000));
        sms.handleResponse(accepted.apply("777"));
        waitFor(() -> false, 3500);
        // the answered text is not sent again, and its row holds its own message
        assertEquals(1, sent.stream().filter(s -> s.contains("one")).count());
        assertEquals(1, count("sms_log", "number = '777' AND type = 0 AND content = 'one'"));
        sms.handleResponse(accepted.apply("778"));
        assertEquals(1, count("sms_log", "number = '778' AND type = 0 AND content = 'two'"));
    }

    @Test
    public void dataGatheredByTheBufferAppenderReachesTheProvider() {
        SIPProvider p = new SIPProvider(Robolectric.buildService(DialerService.class).get());
        SipBufferAppender.appendAndSend(new ByteArray(2000), new ByteArray("SIP/2.0 200 OK\r\nCSeq: 1 PUBLISH\r\nContent-Length: 0\r\n\r\n"),
                '\n', p, new ByteArray(2000));
        assertTrue(SIPProvider.imRegistered);
        SIPProvider.imRegistered = false;
    }

    @Test
    public void textFromAnotherUserIsShownAsAMessageNotification() throws Exception {
        start("alice", "secret", null);
        assertTrue(waitFor(() -> SIPProvider.registered, 8000));
        try (DatagramSocket bob = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            registerBob(bob);
            exchange(bob, new java.net.InetSocketAddress("127.0.0.1", server.getPort()), "MESSAGE sip:alice@127.0.0.1 SIP/2.0\r\n"
                    + "Via: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:bob@127.0.0.1>;tag=b3\r\nTo: <sip:alice@127.0.0.1>\r\n"
                    + "Call-ID: m1\r\nCSeq: 1 MESSAGE\r\nContent-Length: 5\r\n\r\nhello");
        }
        android.app.NotificationManager nm = app.getSystemService(android.app.NotificationManager.class);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(10002) != null, 3000));
        assertEquals("bob", shadowOf(shadowOf(nm).getNotification(10002)).getContentTitle().toString());
    }

    /** Registers "bob" from a plain UDP socket, as a second client would. */
    private java.net.InetSocketAddress registerBob(DatagramSocket bob) throws Exception {
        bob.setSoTimeout(3000);
        java.net.InetSocketAddress sw = new java.net.InetSocketAddress("127.0.0.1", server.getPort());
        String reg = "REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1\r\nFrom: <sip:bob@127.0.0.1>;tag=b1\r\n"
                + "To: <sip:bob@127.0.0.1>\r\nCall-ID: r1\r\nCSeq: %d REGISTER\r\n%sContent-Length: 0\r\n\r\n";
        SipMessage challenge = exchange(bob, sw, String.format(reg, 1, ""));
        String nonce = SipMessage.param(challenge.header("WWW-Authenticate"), "nonce");
        String resp = SIPProvider.md5(SIPProvider.md5("bob:standin:pass") + ":" + nonce + ":" + SIPProvider.md5("REGISTER:sip:127.0.0.1"));
        assertEquals(200, exchange(bob, sw, String.format(reg, 2, "Authorization: Digest username=\"bob\", realm=\"standin\", nonce=\""
                + nonce + "\", uri=\"sip:127.0.0.1\", response=\"" + resp + "\"\r\n")).status);
        return sw;
    }

    private SipMessage exchange(DatagramSocket s, java.net.InetSocketAddress to, String text) throws Exception {
        byte[] b = text.getBytes("ISO-8859-1");
        s.send(new DatagramPacket(b, b.length, to));
        return receive(s);
    }

    private SipMessage receive(DatagramSocket s) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
            s.receive(p);
            SipMessage m = SipMessage.parse(new String(p.getData(), 0, p.getLength(), "ISO-8859-1"));
            if (m != null && m.isResponse() && m.status > 100) {
                return m;
            }
        }
        throw new AssertionError("no reply");
    }

    private int count(String table, String where) {
        db.ChatDatabase.getInstance(app).getLastDialedNumber();
        android.database.Cursor c = app.openOrCreateDatabase(db.ChatDatabase.DB_NAME, 0, null).rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ---- The receive threads of app/signalling/recv, each alone on a socket from 127.0.0.1 ----

    private final List<String> delivered = java.util.Collections.synchronizedList(new ArrayList<>());
    private final List<Thread> receivers = new ArrayList<>();

    @After
    public void stopReceivers() {
        if (!receivers.isEmpty()) {
            SIPProvider.active = false;
            org.robolectric.util.ReflectionHelpers.setStaticField(SIPProvider.class, "current", null);
            receivers.forEach(Thread::interrupt);
        }
    }

    /** A provider that records each message a receive thread hands it. */
    private SIPProvider recordingProvider() {
        SIPProvider.active = true;
        return new SIPProvider(Robolectric.buildService(DialerService.class).get()) {
            @Override
            public void processMessage(com.elvalio.itelmobiledialer.util.ByteArray data) {
                delivered.add(data.toString());
            }
        };
    }

    /** Starts the thread and runs attach while the thread, about to wait, is held at its monitor. */
    private void attachWhileItChecks(Thread t, Runnable attach) {
        receivers.add(t);
        synchronized (t) {
            t.start();
            assertTrue(waitFor(() -> t.getState() == Thread.State.BLOCKED, 3000));
            attach.run();
        }
    }

    /** A framed-TCP frame with no header: the u16 length, then the payload in base64. */
    private static byte[] frame(String payload) {
        byte[] b = java.util.Arrays.copyOf(payload.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1), 100);
        int n = com.elvalio.itelmobiledialer.util.Base64Codec.base64Encode(b, 0, payload.length());
        byte[] f = java.util.Arrays.copyOf(new byte[]{(byte) (n >> 8), (byte) n}, n + 2);
        System.arraycopy(b, 0, f, 2, n);
        return f;
    }

    /** Writes the frame with its length's first byte apart, as a network may deliver it. */
    private static void writeInTwo(java.net.Socket peer, byte[] f) throws Exception {
        peer.getOutputStream().write(f, 0, 1);
        peer.getOutputStream().flush();
        Thread.sleep(100);
        peer.getOutputStream().write(f, 1, f.length - 1);
    }

    // a binary reply (an SMS status starts with 0x04) of a length that base64 carries without padding
    private static final String BINARY_REPLY = "\u0004\u0004 first reply!";

    @Test
    public void framedTcpReceiverReadsASocketGivenAsItChecksAndNothingPastItsEnd() throws Exception {
        FramedTcpRecvThread t = new FramedTcpRecvThread(recordingProvider(), "framed", null, (s, reason) -> { }, false);
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
             java.net.Socket a = new java.net.Socket(ss.getInetAddress(), ss.getLocalPort()); java.net.Socket peerA = ss.accept();
             java.net.Socket b = new java.net.Socket(ss.getInetAddress(), ss.getLocalPort()); java.net.Socket peerB = ss.accept()) {
            attachWhileItChecks(t, () -> t.changeSocket(a, 0));
            writeInTwo(peerA, frame(BINARY_REPLY));
            assertTrue(waitFor(() -> delivered.size() == 1, 3000));
            // the next socket's peer closes it without a frame
            t.changeSocket(b, 1);
            peerB.close();
            assertTrue(waitFor(() -> t.paused, 3000));
            assertEquals(List.of(BINARY_REPLY), delivered);
        }
    }

    @Test
    public void mqttReceiverReadsASocketGivenAsItChecksAndAsksForANewOneWhenItEnds() throws Exception {
        List<java.net.Socket> asked = java.util.Collections.synchronizedList(new ArrayList<>());
        MqttRecvThread t = new MqttRecvThread(recordingProvider(), "mqtt", null, (s, reason) -> asked.add(s), false);
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress());
             java.net.Socket a = new java.net.Socket(ss.getInetAddress(), ss.getLocalPort()); java.net.Socket peer = ss.accept()) {
            attachWhileItChecks(t, () -> t.changeSocket(a, 0));
            peer.close();
            assertTrue(waitFor(() -> asked.contains(a), 3000));
        }
    }

    @Test
    public void pingingTcpReceiverReconnectsWhenTheNetworkReturnsAndDeliversNothingPastAnEnd() throws Exception {
        SIPProvider p = recordingProvider();
        org.robolectric.util.ReflectionHelpers.setStaticField(SIPProvider.class, "current", p);
        android.net.ConnectivityManager cm = p.context.getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        try (java.net.ServerSocket ss = new java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())) {
            ss.setSoTimeout(3000);
            signalling.socket.TcpSignallingSocketManager manager = new signalling.socket.TcpSignallingSocketManager(p) {
                @Override
                public java.net.Socket connect(boolean reply) throws java.io.IOException {
                    return new java.net.Socket(ss.getInetAddress(), ss.getLocalPort());
                }
            };
            PingingTcpRecvThread t = new PingingTcpRecvThread(p, "pinging", manager);
            // the network returns and a send wakes the thread as it finds none
            attachWhileItChecks(t, () -> {
                shadowOf(cm).setActiveNetworkInfo(network);
                t.notify();
            });
            try (java.net.Socket first = ss.accept()) {
                writeInTwo(first, frame(BINARY_REPLY));
                assertTrue(waitFor(() -> delivered.size() == 1, 3000));
            }
            // the next long poll's peer closes it without a frame
            ss.accept().close();
            waitFor(() -> false, 300);
            assertEquals(List.of(BINARY_REPLY), delivered);
            t.closeReceiver();
            manager.stop();
        }
    }

    @Test
    public void dnsOverHttpsReceiverReadsEachConnectionItIsGiven() throws Exception {
        DnsOverHttpsThread t = new DnsOverHttpsThread(recordingProvider(), "doh");
        java.io.PipedOutputStream first = new java.io.PipedOutputStream();
        javax.net.ssl.HttpsURLConnection one = answer(new java.io.PipedInputStream(first));
        attachWhileItChecks(t, () -> t.setConnection(one));
        // a second connection comes while the first answer is still on its way
        assertTrue(waitFor(() -> t.getState() == Thread.State.TIMED_WAITING, 3000));
        t.setConnection(answer(new java.io.ByteArrayInputStream(answerJson("the second answer"))));
        first.write(answerJson("the first answer"));
        first.close();
        assertTrue(waitFor(() -> delivered.size() == 2, 3000));
        assertEquals(List.of("the first answer", "the second answer"), delivered);
    }

    private static byte[] answerJson(String message) {
        return ("{\"Answer\":[{\"data\":\"\\\"" + java.util.Base64.getEncoder().encodeToString(message.getBytes())
                + "\\\"\"}]}").getBytes();
    }

    private static javax.net.ssl.HttpsURLConnection answer(java.io.InputStream body) throws Exception {
        return new javax.net.ssl.HttpsURLConnection(new java.net.URL("https://localhost/")) {
            @Override
            public java.io.InputStream getInputStream() {
                return body;
            }

            @Override
            public void connect() {
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public String getCipherSuite() {
                return null;
            }

            @Override
            public java.security.cert.Certificate[] getLocalCertificates() {
                return null;
            }

            @Override
            public java.security.cert.Certificate[] getServerCertificates() {
                return null;
            }
        };
    }

    // ---- the transports' socket managers on their own, against 127.0.0.1 ----

    private static ByteArray options(int cseq) {
        ByteArray b = new ByteArray(2000);
        return b.append("OPTIONS sip:500@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/TCP 127.0.0.1\r\nFrom: <sip:alice@127.0.0.1>;tag=t1\r\n"
                + "To: <sip:500@127.0.0.1>\r\nCall-ID: o1\r\nCSeq: " + cseq + " OPTIONS\r\nContent-Length: 0\r\n\r\n");
    }

    @Test
    public void framedTcpTransportReadsTheReplyOnEachConnectionAndTakesANewLimit() throws Exception {
        StunInfo info = SIPProvider.getStunInfo();
        info.SWITCH_IP = new ByteArray("127.0.0.1");
        info.SWITCH_PORT = server.getPort();
        info.signalingExtension = "500";
        info.enableSocialBypass = 1;
        info.socialPacketSendingLimit = 2;
        List<String> replies = java.util.Collections.synchronizedList(new ArrayList<>());
        SIPProvider provider = new SIPProvider(Robolectric.buildService(DialerService.class).get()) {
            @Override
            public void processMessage(ByteArray data) {
                // the reader closes a connection once its message is handled: not before the send has flushed
                java.util.concurrent.locks.LockSupport.parkNanos(200_000_000L);
                replies.add(data.toString());
            }
        };
        SIPProvider.active = true;
        signalling.socket.TcpSignallingSocketManager m = new signalling.socket.TcpSignallingSocketManager(provider);
        try {
            m.resume();
            // each send within the limit gets its reply, on whichever connection it went out; the
            // sends are paced, so each reader is back waiting when its slot is bound again
            for (int i = 1; i <= 3; i++) {
                waitFor(() -> false, 300);
                m.send(options(i));
                final int n = i;
                assertTrue(waitFor(() -> replies.size() == n, 3000));
            }
            // the server info now sets no limit: a send after resume goes out and is answered
            info.socialPacketSendingLimit = 0;
            m.resume();
            waitFor(() -> false, 300);
            m.send(options(4));
            assertTrue(waitFor(() -> replies.size() == 4, 3000));
        } finally {
            m.stop();
            SIPProvider.active = false;
        }
    }

    @Test
    public void mqttTransportClosesAConnectionWhoseHandshakeIsRefusedAndRunsUntilClosed() throws Exception {
        try (java.net.ServerSocket sw = new java.net.ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress())) {
            SIPProvider.getStunInfo().SWITCH_IP = new ByteArray("127.0.0.1");
            SIPProvider.getStunInfo().SWITCH_PORT = sw.getLocalPort();
            signalling.socket.TcpSocketManager m = new signalling.socket.TcpSocketManager(null);
            m.resume();
            assertTrue(m.isRunning());
            try (java.net.Socket c = sw.accept()) {
                c.setSoTimeout(3000);
                c.getInputStream().read(new byte[64]);
                c.getOutputStream().write(new byte[]{0x20, 2, 0, 5}); // CONNACK: refused
                while (c.getInputStream().read() != -1) {
                    // the client's end of stream, not a read timeout
                }
            }
            m.close();
            assertFalse(m.isRunning());
        }
    }

    @Test
    public void tlsTransportRunsFromResumeUntilStopped() {
        signalling.socket.TlsSignallingSocketManager m = new signalling.socket.TlsSignallingSocketManager(null);
        m.resume();
        assertTrue(m.isRunning());
        m.stop();
        assertFalse(m.isRunning());
    }

    @Test
    public void quicTransportSendsOneClientHelloPerSocket() throws Exception {
        SIPProvider.getStunInfo().enableSocialBypass = 1;
        SIPProvider.getStunInfo().signallingPacketSendingLimit = 5;
        try (DatagramSocket sw = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress())) {
            signalling.socket.QuicSocketManager m = new signalling.socket.QuicSocketManager(null);
            m.send(options(1), (java.net.InetSocketAddress) sw.getLocalSocketAddress());
            m.send(options(2), (java.net.InetSocketAddress) sw.getLocalSocketAddress());
            m.close();
            sw.setSoTimeout(500);
            int datagrams = 0;
            try {
                for (; ; datagrams++) {
                    sw.receive(new DatagramPacket(new byte[4096], 4096));
                }
            } catch (java.net.SocketTimeoutException e) {
                // all have come
            }
            assertEquals(3, datagrams); // the hello, then the two messages
        }
    }
}
