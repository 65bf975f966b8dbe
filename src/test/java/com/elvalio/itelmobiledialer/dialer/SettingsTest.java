/*
 * Opens the settings screen as a tab of the root screen and fills in its account fields with a new
 * operator code. It then calls the OK handler directly and drains the main looper. The test checks
 * that the MobileDialer preferences hold the new code, the previous code 80100 under last_op_code,
 * and the PIN. It also checks that a still-showing dialog contains the opcode_changed_title text.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Saving settings with a new operator code stores it and has the root screen ask for the restart. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own driver.
     */
    private final AppDriver driver = new AppDriver();

    /**
     * Shuts the driver down and clears the static SettingsActivity.active, so neither carries over
     * into the next test.
     */
    @After
    public void close() {
        driver.shutDown();
        SettingsActivity.active = false;
    }

    @Test
    public void newOperatorCodeIsStoredAndTheRestartIsAskedFor() throws Exception {
        // The opposite of the value OperatorCodeDialogTest sets; being static, it is always set
        // before the root screen opens.
        RootActivity.splashFlag = false;
        driver.bindable(DialerService.class);
        RootActivity root = driver.open(RootActivity.class);
        SettingsActivity settings = driver.hostTab(root, SettingsActivity.class);
        ((EditText) settings.findViewById(R.id.username)).setText("alice");
        ((EditText) settings.findViewById(R.id.password)).setText("secret");
        ((EditText) settings.findViewById(R.id.operator_code)).setText("4321");
        ((EditText) settings.findViewById(R.id.pin)).setText("2468");

        // The OK handler is called straight, with no view, instead of through a click.
        settings.onOk(null);
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = root.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        assertEquals("4321", prefs.getString("op_code", ""));
        // The code that was in force before the save, 80100, must be kept under last_op_code.
        assertEquals("80100", prefs.getString("last_op_code", ""));
        assertEquals("2468", prefs.getString("PIN", ""));
        List<String> texts = new ArrayList<>();
        // getShownDialogs also returns dialogs dismissed since, so only those still showing have
        // their texts collected.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                AppDriver.collectTexts(dialog.getWindow().getDecorView(), texts);
            }
        }
        // The collected texts are the failure message, so a miss shows what was on the dialogs.
        assertTrue(texts.toString(), texts.contains(root.getString(R.string.opcode_changed_title)));
    }
}
