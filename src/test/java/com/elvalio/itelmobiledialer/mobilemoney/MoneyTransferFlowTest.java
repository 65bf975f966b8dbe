/*
 * Runs the mobile money screens with the real client against a MobileMoneyServer on loopback. Each
 * test starts a fresh server with a 5000 balance and opens MoneyTransferActivity. A test walks the
 * pages through button clicks: history, then input, then confirm with password, then report. It
 * checks the results through the transactions table of ChatDatabase and the server's balance.
 * await and the fixed idles advance the main looper while the client's network threads run, and
 * static client and page state is reset in setUp and tearDown.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.dialer.MorePageActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import db.ChatDatabase;
import mobilemoney.MobileMoneyServer;

/** The mobile money screens through the real client against the stand-in server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MoneyTransferFlowTest {

    private MobileMoneyServer server;
    private ActivityController<MoneyTransferActivity> controller;
    private MoneyTransferActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; getPort reads back the real one for the
        // client.
        server = new MobileMoneyServer(0, "alice", "secret").start();
        RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", 0).edit()
                .putString("username", "alice").putString("password", "secret").commit();
        MobileMoneyClient.setConnectionParams("alice", "secret", "127.0.0.1", server.getPort());
        // These statics survive from test to test, so each is put back to its idle value before
        // the activity opens.
        MoneyTransferLogFragment.reloadPending = false;
        MoneyTransferInputFragment.requestInFlight = false;
        MoneyTransferActivity.transactionInProgress = false;
        ConfirmationFragment.progressDialog = null;
        open(null);
    }

    private void open(Intent intent) {
        // setup takes the activity through create, start and resume, so the history page is
        // already attached when the test starts.
        controller = Robolectric.buildActivity(MoneyTransferActivity.class, intent).setup();
        activity = controller.get();
        // the client's shared dialog must not be one of an earlier test's activity
        MobileMoneyClient.progressDialog = new ProgressDialog(activity);
    }

    @After
    public void tearDown() throws Exception {
        // The STUN info is reset because the first test writes the money transfer address and port
        // into it.
        MoneyTransferActivity.session.closeConnection();
        server.close();
        SIPProvider.getStunInfo().reset();
    }

    /**
     * Polls up to 200 times. Each round advances the main looper 20 ms of virtual time and sleeps
     * 20 ms for the network threads, so the wait is about 4 s real at most before the final
     * assert.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * True only when a fragment with that tag is attached and visible, not merely added.
     */
    private boolean showing(String tag) {
        androidx.fragment.app.Fragment page = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return page != null && page.isVisible();
    }

    /** New transfer from the history page, then the amount asked for the first account type. */
    private void requestAmount(String amount) throws InterruptedException {
        activity.findViewById(R.id.new_money_transfer).performClick();
        // A selected account type means the account types have come back from the server and the
        // form can be filled.
        await(() -> showing("MoneyTransferInputFragment") && activity.findViewById(R.id.account_type) != null
                && ((android.widget.Spinner) activity.findViewById(R.id.account_type)).getSelectedItem() != null);
        ((EditText) activity.findViewById(R.id.transaction_number)).setText("254700111222");
        ((EditText) activity.findViewById(R.id.amount)).setText(amount);
        activity.findViewById(R.id.submit_button).performClick();
    }

    private void confirmWithPassword(String password) throws InterruptedException {
        // The confirm page must be up first; the latest dialog after the click is taken to be the
        // password dialog.
        await(() -> showing("MoneyTransferConfirmFragment"));
        activity.findViewById(R.id.confirm_button).performClick();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.confirmation_password)).setText(password);
        dialog.findViewById(R.id.ok_button).performClick();
    }

    /**
     * Scans every transaction row and returns the status of the first row whose number matches, or
     * -1 when there is none. The try block closes the cursor on each path.
     */
    private int statusOf(String number) {
        try (Cursor cursor = ChatDatabase.getInstance(activity).getTransactions()) {
            while (cursor.moveToNext()) {
                if (number.equals(cursor.getString(cursor.getColumnIndex("number")))) {
                    return cursor.getInt(cursor.getColumnIndex("status"));
                }
            }
        }
        return -1;
    }

    @Test
    public void transferFromLoginToFinalStatusIsWrittenToHistory() throws Exception {
        // opened from the more page, which hands the client the server info's address
        controller.pause().stop().destroy();
        // Cleared so the address can only come from the STUN info that the more page hands over.
        MobileMoneyClient.setConnectionParams("", "", "", 0);
        SIPProvider.getStunInfo().moneyTransferIP = new ByteArray("127.0.0.1");
        SIPProvider.getStunInfo().moneyTransferPort = server.getPort();
        MorePageActivity page = Robolectric.buildActivity(MorePageActivity.class).setup().get();
        ((RecyclerView) page.findViewById(R.id.grid_buttons)).getChildAt(0).performClick();
        open(shadowOf(page).getNextStartedActivity());

        requestAmount("100");
        confirmWithPassword("secret");
        // Status 1 is the value this test waits for as final; the pending test below first sees 2.
        await(() -> statusOf("254700111222") == 1);
        try (Cursor cursor = ChatDatabase.getInstance(activity).getTransactions()) {
            assertEquals(1, cursor.getCount());
            assertTrue(cursor.moveToFirst());
            assertEquals("100 KES", cursor.getString(cursor.getColumnIndex("amount")));
        }
        // The balance starts at 5000 and the server takes 102 for a 100 KES transfer, leaving
        // 4898.
        assertEquals(5000 - 102, server.getBalance(), 0.001);
        // The session's socket must be closed once the final status is in.
        assertFalse(MoneyTransferActivity.session.isSocketOpen());
    }

    @Test
    public void pendingTransferIsUpdatedByTheReload() throws Exception {
        // 600 gets a pending reply (status 2) instead of a final one.
        requestAmount("600");
        confirmWithPassword("secret");
        await(() -> statusOf("254700111222") == 2);
        // nothing final within a minute: the page gives up and goes back to the history
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        later.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> showing("MoneyTransferReportFragment"));

        // Reloading the pending row from the history must turn it final and clear the static
        // reloadPending flag.
        activity.findViewById(R.id.reload_pending_transaction).performClick();
        await(() -> statusOf("254700111222") == 1);
        assertFalse(MoneyTransferLogFragment.reloadPending);
    }

    @Test
    public void amountOverTheLimitIsRefusedWithTheServerMessage() throws Exception {
        requestAmount("1500");
        // ProgressDialog is itself an AlertDialog, so the latest one is skipped until a real
        // message dialog appears.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // 1500 is over the server's 1000.00 KES limit; the server's own text is shown and the
        // input page stays.
        assertEquals("The amount is above the limit of 1000.00 KES",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(showing("MoneyTransferInputFragment"));
    }

    @Test
    public void repliesSplitOverTwoSegmentsAreReadWhole() throws Exception {
        // The server sends each reply in two segments; loading the account types proves the client
        // reads a reply whole.
        server.splitReplies();
        activity.findViewById(R.id.new_money_transfer).performClick();
        await(() -> showing("MoneyTransferInputFragment")
                && ((android.widget.Spinner) activity.findViewById(R.id.account_type)).getSelectedItem() != null);
    }

    @Test
    public void refusedLoginIsShownToTheUser() throws Exception {
        // Same server, wrong login password: the client shows login_failed and the screen stays on
        // the history page.
        MobileMoneyClient.setConnectionParams("alice", "not-the-password", "127.0.0.1", server.getPort());
        activity.findViewById(R.id.new_money_transfer).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(activity.getString(R.string.login_failed),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(showing("MoneyTransferReportFragment"));
    }

    @Test
    public void wrongAccountPasswordIsRefusedBeforeAnythingIsSent() throws Exception {
        requestAmount("100");
        confirmWithPassword("not-the-password");
        // The password check happens in the dialog, so after 500 ms the error text is set, the
        // balance is still 5000, and no row exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView error = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_message_holder);
        assertNotNull(error);
        assertEquals(activity.getString(R.string.password_is_not_correct), error.getText().toString());
        assertEquals(5000, server.getBalance(), 0.001);
        assertEquals(-1, statusOf("254700111222"));
    }
}
