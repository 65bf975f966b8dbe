/*
 * Tests how the app starts. startSwitch builds a StandInSwitch server that knows one account, a
 * balance and the operator settings for code 80100, then points the app's preferences at it. The
 * first test goes through StartUpActivtiy, agrees to its dialog and waits for RootActivity to show
 * its registration status and the operator name on the dial pad. The second checks that a new
 * intent given to RootActivity during the splash leaves the static splash flag set. stop shuts the
 * driver down, closes any server and resets the static STUN info.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Properties;

import standin.switchserver.StandInSwitch;

/** From the launcher to the root screen's tabs, with the stand-in switch on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private StandInSwitch server;
    private final AppDriver driver = new AppDriver();

    /** The stand-in switch for operator code 80100 and the app's settings pointing at it. */
    static StandInSwitch startSwitch(Context app) throws Exception {
        Properties config = new Properties();
        config.setProperty("account.alice", "secret");
        config.setProperty("balance.alice", "5.00 USD");
        config.setProperty("op.80100.operatorName", "Loopback Telecom");
        config.setProperty("op.80100.VOIP", "true");
        config.setProperty("op.80100.SWITCH_IP", "127.0.0.1");
        StandInSwitch server = new StandInSwitch(config);
        // The listening port is known only after the server is built, so SWITCH_PORT is added
        // afterwards. MorePageTest reuses this method.
        config.setProperty("op.80100.SWITCH_PORT", String.valueOf(server.getPort()));
        // The info URL and credentials are committed synchronously, before any service or activity
        // starts.
        app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
                .putString("stun_server_url", server.getInfoUrl())
                .putString("username", "alice").putString("password", "secret").commit();
        return server;
    }

    @After
    public void stop() {
        driver.shutDown();
        // server stays null in the test that never starts one.
        if (server != null) {
            server.close();
        }
        SIPProvider.getStunInfo().reset();
    }

    @Test
    public void launcherAsksForPermissionsAndOpensTheDialpadTabOnceTheSwitchAnswers() throws Exception {
        server = startSwitch(driver.app);
        // The splash flag is static, so each test sets it explicitly before the root opens.
        RootActivity.splashFlag = true;
        driver.bindable(DialerService.class);

        assertTrue(driver.launch() instanceof StartUpActivtiy);
        assertTrue(driver.agreeToDialog());
        // The root screen appears only after startup and registration, so the wait is given a long
        // timeout of 40000.
        assertTrue(driver.await(() -> driver.find(RootActivity.class) != null
                && driver.find(RootActivity.class).findViewById(R.id.registration_status) != null, 40000));

        RootActivity root = driver.find(RootActivity.class);
        android.widget.TabHost tabs = root.findViewById(android.R.id.tabhost);
        // The root is expected to open on tab index 2. The next lines check that the dial pad
        // hosted there shows the operator name from the server's config.
        assertEquals(2, tabs.getCurrentTab());
        ITelMobileDialerGUI dialpad = driver.hostTab(root, ITelMobileDialerGUI.class);
        assertEquals("Loopback Telecom", ((TextView) dialpad.findViewById(R.id.operator)).getText().toString());
    }

    @Test
    public void aSettingsIntentDuringTheSplashLeavesTheSplashOn() throws Exception {
        RootActivity.splashFlag = true;
        driver.bindable(DialerService.class);
        RootActivity root = driver.open(RootActivity.class);
        // A new intent carrying the boolean extra hi must not clear the static splash flag.
        root.onNewIntent(new android.content.Intent().putExtra("hi", true));
        assertTrue(RootActivity.splashFlag);
    }
}
