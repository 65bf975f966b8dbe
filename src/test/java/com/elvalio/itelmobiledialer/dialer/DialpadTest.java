/*
 * Tests the dial pad tab hosted in RootActivity. AppDriver opens the root screen with
 * DialerService bindable and hosts the ITelMobileDialerGUI tab. A local receiver on the dialer GUI
 * action collects every intent the pad sends, and calls() picks out the startcall numbers among
 * them. The static splash flag is cleared before the root opens. sent is emptied after setup, so
 * each test sees only its own traffic.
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
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import db.ChatDatabase;
import db.CallLogRecord;

/** The dial pad as the root screen hosts it: keys, the call button and the service's side. */
@RunWith(RobolectricTestRunner.class)
public class DialpadTest {

    private final AppDriver driver = new AppDriver();
    private final List<Intent> sent = new ArrayList<>();
    private ITelMobileDialerGUI dialpad;

    @Before
    public void openDialpad() throws Exception {
        RootActivity.splashFlag = false;
        // The receiver is registered before the root screen opens, so that nothing the pad sends
        // is missed.
        LocalBroadcastManager.getInstance(driver.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        driver.bindable(DialerService.class);
        RootActivity root = driver.open(RootActivity.class);
        dialpad = driver.hostTab(root, ITelMobileDialerGUI.class);
        // Intents sent while the root and the tab start up are discarded here.
        sent.clear();
    }

    @After
    public void stopService() {
        driver.shutDown();
    }

    /**
     * Clicks the key at the given row and column. (0,0) types 1, (3,1) types 0 and (2,2) types 9,
     * as the first test's expected "10+9" shows.
     */
    private void press(int row, int column) {
        ViewGroup keys = dialpad.findViewById(R.id.tableLayout);
        ((ViewGroup) keys.getChildAt(row)).getChildAt(column).performClick();
    }

    private List<String> calls() {
        // The looper is drained first, so broadcasts posted by clicks have reached the receiver
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> numbers = new ArrayList<>();
        for (Intent intent : sent) {
            if (intent.hasExtra("startcall")) {
                numbers.add(intent.getStringExtra("startcall"));
            }
        }
        return numbers;
    }

    @Test
    public void typedNumberIsHandedToTheServiceAndCleared() {
        press(0, 0);
        press(3, 1);
        ((ViewGroup) ((ViewGroup) dialpad.findViewById(R.id.tableLayout)).getChildAt(3)).getChildAt(1).performLongClick();
        press(2, 2);
        assertEquals("10+9", dialpad.getNumber());

        dialpad.findViewById(R.id.call).performClick();

        assertEquals(List.of("10+9"), calls());
        // Once a call has been handed to the service, the number field is empty.
        assertEquals("", dialpad.getNumber());
    }

    @Test
    public void emptyNumberIsNotCalledButRecallsTheLastDialledOne() {
        // One call log entry is stored, so pressing call with an empty number has a last dialled
        // number to bring back.
        CallLogRecord last = new CallLogRecord();
        last.number = "5550100";
        last.date = 1000;
        ChatDatabase.getInstance(driver.app).addCallLog(last);

        dialpad.findViewById(R.id.call).performClick();

        assertTrue(calls().isEmpty());
        assertEquals("5550100", dialpad.getNumber());
    }

    @Test
    public void alwaysAskDialsTheVoipChoice() {
        // With always-ask set to yes, pressing call raises a dialog. Its positive button is
        // expected to send the typed 1 as startcall.
        driver.app.getSharedPreferences("MobileDialer", 0).edit().putInt("alwaysask", R.id.always_ask_yes).commit();
        press(0, 0);
        dialpad.findViewById(R.id.call).performClick();
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("1"), calls());
    }

    @Test
    public void pasteOverTheNumbersEndKeepsTheCursorInTheNewText() {
        // The text is 12345 with indices 2 to 4 selected, that is, "34". Pasting an empty clip
        // removes the selection, leaving 125 with the cursor at 2, where the selection began.
        dialpad.numberView.setText("12345");
        dialpad.numberView.setSelection(2, 4);
        ((android.content.ClipboardManager) driver.app.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", ""));
        dialpad.numberView.performLongClick();
        dialpad.pasteButton.performClick();
        assertEquals("125", dialpad.getNumber());
        assertEquals(2, dialpad.numberView.getSelectionStart());
    }
}
