/*
 * Tests the grid of service buttons in MorePageActivity. The first test sets flags on the shared
 * StunInfo by hand. It checks which labels appear, and that Rates shows a not-registered toast
 * until SIPProvider.registered is true, after which it opens RateActivity. The second test runs
 * DialerService against the server from LauncherTest.startSwitch, with two contacts in
 * FakeContactsProvider. It follows Invite friends through to the SMS the server records. After
 * each test the static STUN info and the registration flag are reset, because the page reads them
 * and they outlive the test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elvalio.itelmobiledialer.phonebook.FakeContactsProvider;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.mobiledialer.zahin_tel_ltd.zahin_tel_80100.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.switchserver.StandInSwitch;

/** The more page offers the services the server enabled, each behind its checks. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {

    @After
    public void reset() {
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = false;
    }

    /**
     * Reads only the children the RecyclerView has laid out, in their on-screen order.
     */
    private static List<String> labels(MorePageActivity page) {
        RecyclerView grid = page.findViewById(R.id.grid_buttons);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            labels.add(((TextView) grid.getChildAt(i).findViewById(R.id.menu_icon_text)).getText().toString());
        }
        return labels;
    }

    @Test
    public void listsOnlyTheEnabledServicesAndGuardsThemByRegistration() {
        StunInfo info = SIPProvider.getStunInfo();
        info.SMS = true;
        info.RATE = true;
        info.VOICE_MAIL_EXTENSION = new ByteArray("123");
        info.SUPPORT_EXTENSION = new ByteArray("1");
        // With SMS, RATE and both extensions set, five labels are expected; Invite friends and
        // About appear even though no flag for them is set here.
        MorePageActivity page = Robolectric.buildActivity(MorePageActivity.class).setup().get();

        assertEquals(List.of("SMS", "Voice mail", "Rates", "Invite friends", "About"), labels(page));

        RecyclerView grid = page.findViewById(R.id.grid_buttons);
        // Index 2 is Rates in the list above. While unregistered, the click only shows the
        // not-registered toast.
        grid.getChildAt(2).performClick();
        assertEquals(page.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());

        // Once registered, the same click opens RateActivity.
        SIPProvider.registered = true;
        grid.getChildAt(2).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void inviteFriendsSendsTheTickedContactsAnSmsThroughTheSwitch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInSwitch server = LauncherTest.startSwitch(app);
        // FakeContactsProvider is registered under the system contacts authority, so the invite
        // list reads the two contacts added next.
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        FakeContactsProvider.addContact(app, "Bob", "01711000002", 0);
        FakeContactsProvider.addContact(app, "Carol", "01711000003", 0);
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        try {
            // Registration is awaited before the page opens, so the invites can go out through the
            // server.
            assertTrue(CallToSwitchTest.waitFor(() -> SIPProvider.registered));
            MorePageActivity page = Robolectric.buildActivity(MorePageActivity.class).setup().get();
            ((RecyclerView) page.findViewById(R.id.grid_buttons)).getChildAt(labels(page).indexOf("Invite friends")).performClick();
            Intent opened = shadowOf(page).getNextStartedActivity();
            InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, opened).setup().get();
            // The contact list is the root view of the first fragment and fills in asynchronously,
            // which is why the test waits for its two rows.
            ListView contacts = (ListView) invite.getSupportFragmentManager().getFragments().get(0).getView();
            assertTrue(CallToSwitchTest.waitFor(() -> contacts.getChildCount() == 2));

            ((CheckBox) contacts.getChildAt(0).findViewById(R.id.item_select)).setChecked(true);
            // onInviteSelected is called directly with a null View. It raises a confirmation
            // dialog, and that dialog's positive button sends the invites.
            invite.onInviteSelected(null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(CallToSwitchTest.waitFor(() -> server.messages.contains("01711000002:" + invite.getString(R.string.sms_content))));
            assertEquals(1, server.messages.size());
        } finally {
            // Clean-up runs even when an assertion fails: the service is destroyed, the test waits
            // until the provider is gone, and then the server is closed.
            service.destroy();
            CallToSwitchTest.waitFor(() -> SIPProvider.getProvider() == null);
            server.close();
        }
    }
}
