/*
 * Drives the root screen under Robolectric through its operator code dialog. A local broadcast
 * carrying the get_operator extra makes the screen show the dialog. A code of spaces must leave it
 * open, while a typed code must close it, be stored under op_code in the MobileDialer preferences,
 * and be followed by a GUI broadcast carrying restart_sip_provider. A receiver registered before
 * the request collects every GUI intent, so the restart can be checked once the main looper is
 * drained.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The service asks for an operator code; the root screen's dialog stores it and asks for the restart. */
@RunWith(RobolectricTestRunner.class)
public class OperatorCodeDialogTest {

    @Test
    public void blankCodeKeepsTheDialogAndATypedOneIsStoredThenTheEngineRestarts() throws Exception {
        // splashFlag is a static that SettingsTest sets to false, so each test sets it explicitly
        // before opening the root screen.
        RootActivity.splashFlag = true;
        AppDriver driver = new AppDriver();
        driver.bindable(DialerService.class);
        RootActivity root = driver.open(RootActivity.class);
        List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(root);
        // Registered on the same LocalBroadcastManager before anything is sent, so no intent the
        // dialog sends is missed.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        // LocalBroadcastManager delivers through a handler on the main looper, so the dialog
        // exists only after the idle below.
        broadcasts.sendBroadcast(new Intent("splash_intent").putExtra("get_operator", ""));
        shadowOf(Looper.getMainLooper()).idle();
        // The latest shown dialog is taken to be the operator code dialog and must be the androidx
        // AlertDialog type.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.opcode);

        // Whitespace only: the positive click must not accept it, so the dialog is still showing
        // right after the click.
        code.setText("  ");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());

        code.setText("4321");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued work from the accepted click, including delivery of the restart
        // broadcast to the receiver above.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(dialog.isShowing());
        assertEquals("4321", root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("op_code", ""));
        // Any collected GUI intent with the restart extra counts; other intents the screen sends
        // are ignored.
        assertTrue(sent.stream().anyMatch(i -> i.hasExtra("restart_sip_provider")));
        driver.shutDown();
    }
}
