package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import standin.switchserver.StandInSwitch;

/** The more page offers the services the server enabled, each behind its checks. */
@RunWith(RobolectricTestRunner.class)
public class MorePageTest {

    @After
    public void reset() {
        SIPProvider.getStunInfo().reset();
        SIPProvider.registered = false;
    }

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
        MorePageActivity page = Robolectric.buildActivity(MorePageActivity.class).setup().get();

        assertEquals(List.of("SMS", "Voice mail", "Rates", "Invite friends", "About"), labels(page));

        RecyclerView grid = page.findViewById(R.id.grid_buttons);
        grid.getChildAt(2).performClick();
        assertEquals(page.getString(R.string.dialer_not_registered), ShadowToast.getTextOfLatestToast());

        SIPProvider.registered = true;
        grid.getChildAt(2).performClick();
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(RateActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void inviteFriendsSendsTheTickedContactsAnSmsThroughTheSwitch() throws Exception {
        Properties config = new Properties();
        config.setProperty("account.alice", "secret");
        StandInSwitch server = new StandInSwitch(config);
        config.setProperty("op.80100.SWITCH_IP", "127.0.0.1");
        config.setProperty("op.80100.SWITCH_PORT", String.valueOf(server.getPort()));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MobileDialer", 0).edit().putString("username", "alice").putString("password", "secret")
                .putString("op_code", "80100").putString("stun_server_url", server.getInfoUrl()).commit();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        addContact(app, "Bob", "01711000002");
        addContact(app, "Carol", "01711000003");
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create().startCommand(0, 1);
        try {
            assertTrue(waitFor(() -> SIPProvider.registered));
            MorePageActivity page = Robolectric.buildActivity(MorePageActivity.class).setup().get();
            List<String> labels = labels(page);
            ((RecyclerView) page.findViewById(R.id.grid_buttons)).getChildAt(labels.indexOf("Invite friends")).performClick();
            Intent opened = shadowOf(page).getNextStartedActivity();
            InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, opened).setup().get();
            ListView contacts = (ListView) invite.getSupportFragmentManager().getFragments().get(0).getView();
            assertTrue(waitFor(() -> contacts.getChildCount() == 2));

            ((CheckBox) contacts.getChildAt(0).findViewById(R.id.item_select)).setChecked(true);
            invite.onInviteSelected(null);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(waitFor(() -> server.messages.contains("01711000002:" + invite.getString(R.string.sms_content))));
            assertEquals(1, server.messages.size());
        } finally {
            service.destroy();
            waitFor(() -> SIPProvider.getProvider() == null);
            server.close();
        }
    }

    private static void addContact(Context context, String name, String number) {
        ContentValues contact = new ContentValues();
        contact.put("display_name", name);
        Uri uri = context.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        ContentValues phone = new ContentValues();
        phone.put("contact_id", Long.parseLong(uri.getLastPathSegment()));
        phone.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        phone.put("data1", number);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, phone);
    }

    /** Runs the main looper and lets the loaders and the engine work, for at most 10 s. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(25);
        }
        return false;
    }
}
