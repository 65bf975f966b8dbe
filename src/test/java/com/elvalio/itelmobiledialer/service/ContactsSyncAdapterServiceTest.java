/*
 * Tests the contacts sync adapter end to end. The test puts two subscriber numbers into the chat
 * database, adds an account, and runs a sync twice against FakeContactsProvider. It then checks
 * that each number has exactly one raw contact and one call data row, so a repeated sync adds
 * nothing.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;

import android.accounts.Account;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.phonebook.FakeContactsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import db.ChatDatabase;
import db.DatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncAdapterServiceTest {

    @Test
    public void syncAddsOneRawContactPerSubscriberNumberAndNoneTwice() {
        Context ctx = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
        // DatabaseHelper opens the app's chat database, so the subscriber rows go where the
        // adapter reads them.
        DatabaseHelper helper = new DatabaseHelper(ctx, ChatDatabase.DB_NAME, ChatDatabase.DB_VERSION);
        for (String number : new String[]{"8801711000001", "8801711000002"}) {
            ContentValues v = new ContentValues();
            v.put("number", number);
            v.put("lookup_key", "");
            helper.getWritableDatabase().insert("subscriber", null, v);
        }

        ContactsSyncAdapterService service = Robolectric.setupService(ContactsSyncAdapterService.class);
        // The account is created under ACCOUNT_TYPE, which the raw-contact query below filters on.
        Account account = ContactsSyncAdapterService.addAccount(ctx, "8801711000000");
        // SyncAdapterImpl is an inner class, so it is built through the service instance.
        ContactsSyncAdapterService.SyncAdapterImpl adapter = service.new SyncAdapterImpl(service, true);
        adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());
        // A second sync over the same subscribers must leave the counts at two, not four.
        adapter.onPerformSync(account, new Bundle(), ContactsContract.AUTHORITY, null, new SyncResult());

        // Sorting by sync1 puts the lower number first, so the first row holds "8801711000001".
        Cursor raw = ctx.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                new String[]{"sync1"}, "account_type = ?",
                new String[]{ContactsSyncAdapterService.ACCOUNT_TYPE}, "sync1");
        assertEquals(2, raw.getCount());
        raw.moveToFirst();
        assertEquals("8801711000001", raw.getString(0));
        // Each raw contact has one data row with the app's call mimetype, and its data2 column
        // holds the "Free Call" label.
        Cursor calls = ctx.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{"data1", "data2"}, "mimetype = ?",
                new String[]{"vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call"}, "data1");
        assertEquals(2, calls.getCount());
        calls.moveToFirst();
        assertEquals("Free Call", calls.getString(1));
    }
}
