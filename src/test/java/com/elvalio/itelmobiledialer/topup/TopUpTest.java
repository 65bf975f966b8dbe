/*
 * Drives the top-up screens end to end under Robolectric against a TopUpServer listening on a free
 * loopback port, with TopUpClient pointed at it before each test and disconnected after. The
 * screens start AsyncTasks on real threads, so each test polls with waitFor, which advances the
 * paused main looper between short sleeps until the expected state shows. Some tests skip the
 * socket and hand packets built with PacketWriter straight to TopUpClient.handleMessage, to reach
 * reply cases the server does not send.
 */
package com.elvalio.itelmobiledialer.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import db.ChatDatabase;
import topupserver.TopUpServer;

/** The top-up screens through TopUpClient against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class TopUpTest {
    private Application app;
    private TopUpServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, and getPort reports which one was bound so the
        // client can be pointed at it.
        server = new TopUpServer(0, "alice", "secret", "100").start();
        // setServer is static, so its setting outlives a test; tests that swap in other
        // credentials or another port rely on this method resetting it before the next test.
        TopUpClient.setServer("alice", "secret", "127.0.0.1", server.getPort());
    }

    @After
    public void stopServer() throws Exception {
        // The shared client is disconnected before the server socket is closed.
        TopUpClient.getInstance(app).disconnect();
        server.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds, each idling the main looper by 20 ms of virtual time and sleeping 10
        // ms of real time, so a condition gets at least about 5 seconds of real time; the final
        // assert fails with "timed out" if it still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Sets an activity up with the tasks it starts held back until it is resumed, as on a device,
     * where the screen's receivers are registered before the server's reply arrives.
     */
    private static <T extends Activity> T resumed(Class<T> type) {
        List<Runnable> held = new ArrayList<>();
        // setup() runs create, start and resume while tasks are only collected, so whatever the
        // screen registers on resume exists before any reply can arrive.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        T activity = Robolectric.buildActivity(type).setup().get();
        // The executor is switched to thread-per-task before the held tasks are released, so any
        // task they start in turn also runs at once.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        held.forEach(task -> new Thread(task).start());
        return activity;
    }

    /** Opens the top-up screen and waits until the first country's operators and products are shown. */
    private MobileTopUpActivity openTopUp() throws InterruptedException {
        MobileTopUpActivity activity = resumed(MobileTopUpActivity.class);
        // Products are the last list to load, so a non-empty service spinner means country,
        // operator and product data have all arrived.
        waitFor(() -> activity.serviceSpinner.getAdapter() != null && activity.serviceSpinner.getAdapter().getCount() > 0);
        activity.findViewById(R.id.button_next).performClick();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void topUpFromCountryToResultIsLoggedPendingThenUpdatedByTheCheck() throws Exception {
        MobileTopUpActivity topUp = openTopUp();
        assertEquals("Bangladesh", topUp.countrySpinner.getSelectedItem());
        assertEquals("Grameenphone", topUp.operatorSpinner.getSelectedItem());
        // Entered with a plus sign, spaces and a dash, the number is expected to reach the
        // confirmation intent as the bare digits 8801711000111.
        topUp.mobileInput.setText("+880 1711-000111");
        topUp.amountInput.setText("500");
        topUp.findViewById(R.id.button_continue).performClick();
        waitFor(() -> shadowOf(topUp).peekNextStartedActivityForResult() != null);
        Intent confirm = shadowOf(topUp).getNextStartedActivityForResult().intent;
        assertEquals("8801711000111", confirm.getStringExtra("mobile"));

        // Robolectric records the started intent without launching it, so the confirmation screen
        // is built from that intent by hand.
        ConfirmTopUpActivity confirmation = Robolectric.buildActivity(ConfirmTopUpActivity.class, confirm).setup().get();
        assertEquals("500 BDT", text(confirmation, R.id.topup_amount));
        assertEquals("Grameenphone", text(confirmation, R.id.operator));
        assertEquals("Airtime", text(confirmation, R.id.service_type));
        // Only the ending is checked, since the text shown before the amount is not fixed here.
        assertTrue(text(confirmation, R.id.cost).endsWith(" 4.55 USD"));
        confirmation.findViewById(R.id.confirm_button).performClick();
        waitFor(confirmation::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("is being processed"));

        ChatDatabase database = ChatDatabase.getInstance(app);
        try (Cursor log = database.getLogCursor()) {
            assertEquals(1, log.getCount());
            log.moveToFirst();
            assertEquals("8801711000111", log.getString(log.getColumnIndexOrThrow("number")));
            assertEquals("500 BDT", log.getString(log.getColumnIndexOrThrow("amount")));
            // Right after confirming, the logged row has status 2; the check started by the report
            // screen must then change it to 1.
            assertEquals(2, log.getInt(log.getColumnIndexOrThrow("status")));
        }

        resumed(TopUpLogReportActivity.class);
        // The status check writes to the database from a background thread, so the first row is
        // polled until its status reads 1.
        waitFor(() -> {
            try (Cursor log = database.getLogCursor()) {
                return log.moveToFirst() && log.getInt(log.getColumnIndexOrThrow("status")) == 1;
            }
        });
    }

    @Test
    public void topUpResultWithoutANumericIdKeepsTheConfirmationOpen() throws Exception {
        MobileTopUpActivity topUp = openTopUp();
        topUp.mobileInput.setText("8801711000111");
        topUp.amountInput.setText("500");
        topUp.findViewById(R.id.button_continue).performClick();
        waitFor(() -> shadowOf(topUp).peekNextStartedActivityForResult() != null);
        ConfirmTopUpActivity confirmation = Robolectric.buildActivity(ConfirmTopUpActivity.class,
                shadowOf(topUp).getNextStartedActivityForResult().intent).setup().get();
        // A reply is built by hand and fed straight to handleMessage, then the main looper is
        // idled so the toast it posts is shown before the asserts.
        PacketWriter reply = new PacketWriter(0x20D);
        reply.start();
        reply.putString(0x310, "");
        reply.putString(0x31B, "Top-up failed");
        TopUpClient.getInstance(app).handleMessage(PacketWriter.toBytes(reply.build()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Top-up failed", ShadowToast.getTextOfLatestToast());
        // The failed reply shows its message but must leave the confirmation screen open.
        assertFalse(confirmation.isFinishing());
    }

    @Test
    public void repliesSplitOverTwoSegmentsAreReadWhole() throws Exception {
        // splitReplies makes the server send each reply in two segments; openTopUp finishing shows
        // the client joins them before parsing.
        server.splitReplies();
        openTopUp();
    }

    @Test
    public void refusedAmountShowsTheServerMessageAndIsNotSubmitted() throws Exception {
        MobileTopUpActivity topUp = openTopUp();
        topUp.mobileInput.setText("8801711000111");
        // 999999 is above the 5000 BDT limit given in the server's message, so no confirmation
        // screen may start and the top-up screen stays open.
        topUp.amountInput.setText("999999");
        topUp.findViewById(R.id.button_continue).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Amount is too high, the most is 5000 BDT", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(topUp).getNextStartedActivityForResult());
        assertFalse(topUp.isFinishing());
    }

    @Test
    public void theSwitchHandsTopUpConnectionsOnItsOwnPortToTheTopUpService() throws Exception {
        java.util.Properties config = new java.util.Properties();
        config.setProperty("account.alice", "secret");
        // The switch is given one account through Properties, and the client is pointed at the
        // switch's port instead of the top-up server's.
        standin.switchserver.StandInSwitch standIn = new standin.switchserver.StandInSwitch(config);
        try {
            TopUpClient.setServer("alice", "secret", "127.0.0.1", standIn.getPort());
            openTopUp();
        } finally {
            TopUpClient.getInstance(app).disconnect();
            standIn.close();
        }
    }

    @Test
    public void wrongPasswordEndsTheScreenOnLoginFailure() throws Exception {
        // With the wrong password, the screen is expected to finish itself and show the
        // login_failed string as a toast.
        TopUpClient.setServer("alice", "wrong", "127.0.0.1", server.getPort());
        MobileTopUpActivity topUp = resumed(MobileTopUpActivity.class);
        waitFor(topUp::isFinishing);
        assertEquals(app.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statusListKeepsAnEntryWhoseMessageIsEmptyAndLast() {
        // A status-list reply with one entry whose last field is empty; the client must still keep
        // that entry, with statusId "1".
        PacketWriter reply = new PacketWriter(0x20E);
        reply.start();
        reply.putString(0x310, "1001");
        reply.putString(0x317, "1");
        reply.putString(0x31B, "");
        TopUpClient client = TopUpClient.getInstance(app);
        client.handleMessage(PacketWriter.toBytes(reply.build()));
        assertEquals(1, client.topUpStatuses.size());
        assertEquals("1", client.topUpStatuses.get(0).statusId);
    }
}
