/*
 * Runs RechargeReportActivity against a RechargeServer on loopback, with the account saved in the
 * MobileDialer preferences. recharge enters a card number, taps the button and polls for the
 * result alert. The tests cover a success and its duplicate, a wrong password, an expired nonce, a
 * wrong user, a stopped server and a malformed nonce reply. They also cover an empty card number,
 * which is refused locally with a toast.
 */
package com.elvalio.itelmobiledialer.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import recharge.RechargeServer;

@RunWith(RobolectricTestRunner.class)
public class RechargeReportActivityTest {

    private static final String USER = "8801711111111";
    /**
     * The first card number in the server's own card table, so it is valid for a fresh server.
     */
    private static final String CARD = RechargeServer.CARDS[0][0];

    private RechargeServer server;
    private RechargeReportActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getUrl gives the address written to the
        // preferences.
        server = new RechargeServer(0, USER, "secret");
        activity = Robolectric.buildActivity(RechargeReportActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Username, password and recharge_url are all written, so a test can later override one of
     * them alone.
     */
    private void saveAccount(String password) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", USER).putString("password", password)
                .putString("recharge_url", server.getUrl()).commit();
    }

    /** Enters the card, taps recharge and waits (bounded) for RechargeClient's result dialog. */
    private AlertDialog recharge(String cardNo) throws InterruptedException {
        ShadowAlertDialog.reset();
        ((EditText) activity.findViewById(R.id.card_number)).setText(cardNo);
        activity.findViewById(R.id.recharge_button).performClick();
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && !(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no result dialog");
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void validCardIsRechargedOnceThenRefused() throws Exception {
        saveAccount("secret");
        AtomicBoolean reRegister = new AtomicBoolean();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records whether the latest GUI intent carried start_registration, so only the
                // last one seen counts.
                reRegister.set(intent.hasExtra("start_registration"));
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        AlertDialog dialog = recharge(CARD);
        // One valid card credits 10.0 to the server's balance.
        assertEquals("Recharge Successful", message(dialog));
        assertEquals(10.0, server.getBalance(), 0.001);
        // Confirming the success dialog is what sends the start_registration broadcast, delivered
        // on the idle below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reRegister.get());

        // The same card a second time is refused as a duplicate, and the balance stays at 10.0.
        assertEquals("Recharge Failed, Duplicate Request", message(recharge(CARD)));
        assertEquals(10.0, server.getBalance(), 0.001);
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        saveAccount("wrong");
        assertEquals("Recharge Failed, Invalid password", message(recharge(CARD)));
        // With a wrong password nothing is credited, so the balance stays at 0.0.
        assertEquals(0.0, server.getBalance(), 0.001);
    }

    @Test
    public void expiredNonceIsRenewedAndTheRequestResent() throws Exception {
        saveAccount("secret");
        // The server rejects the first nonce as expired; the client must fetch a new one and
        // resend, still crediting once.
        server.expireNextNonce();
        assertEquals("Recharge Successful", message(recharge(CARD)));
        assertEquals(10.0, server.getBalance(), 0.001);
    }

    @Test
    public void failuresBeforeTheCardRequestAreShown() throws Exception {
        saveAccount("secret");
        // The saved username no longer matches the server's user, which the server reports as
        // Invalid User.
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("username", "someone-else").commit();
        assertEquals("Recharge Failed, Invalid User", message(recharge(CARD)));

        server.close();
        // With the server closed nothing answers, and only the bare failure text is shown.
        assertEquals("Recharge Failed", message(recharge(CARD)));
    }

    @Test
    public void nonceReplyWithUnexpectedFieldsIsAFailure() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every request with one fixed reply. The client must treat its fields as a
        // failure and not go on to the card request.
        other.createContext("/", exchange -> {
            byte[] reply = "status=110,nonce=ab12,lifetime=300".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        other.start();
        try {
            saveAccount("secret");
            RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                    .putString("recharge_url", "http://127.0.0.1:" + other.getAddress().getPort() + "/recharge").commit();
            assertEquals("Recharge Failed", message(recharge(CARD)));
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void emptyCardNumberIsRefusedWithoutARequest() {
        saveAccount("secret");
        ShadowAlertDialog.reset();
        activity.findViewById(R.id.recharge_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // An empty card number gives the give_card_number toast and never opens a result dialog.
        assertEquals(activity.getString(R.string.give_card_number), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
