/*
 * Runs a contacts sync adapter that adds, for each number stored in ChatDatabase, a raw contact
 * under the syncing account. addAccount registers an account of this service's type and turns on
 * automatic contacts sync for it. onBind lazily creates one shared SyncAdapterImpl and returns its
 * binder, and each framework sync call goes through onPerformSync into performSync. For each
 * number, performSync looks for a raw contact of that account whose SYNC1 holds the number. Only
 * when none is found does it insert, in one batch, a raw contact, a name, a mobile phone row and
 * two rows of this app's own call and IM data types.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.elvalio.itelmobiledialer.util.ContactLookup;

import db.ChatDatabase;
import app.logging.AppLogger;

import java.util.ArrayList;

public class ContactsSyncAdapterService extends Service {

    /**
     * Static, so every bind shares one adapter, created on the first bind.
     */
    private static SyncAdapterImpl syncAdapter = null;

    /** The account type that res/xml/authenticator.xml and syncadapter.xml declare. */
    public static final String ACCOUNT_TYPE = "com.elvalio.itelmobiledialer.account";

    /**
     * Adds the dialer account for a signed-up user, once, and lets this sync adapter run for it.
     * Without a user name there is no account to add.
     */
    public static Account addAccount(Context context, String username) {
        // A null or empty name returns null before AccountManager is touched.
        if (username == null || username.isEmpty()) {
            return null;
        }
        Account account = new Account(username, ACCOUNT_TYPE);
        // No password or user data is stored. The boolean result is ignored, so a name that
        // already has an account still gets the sync flags set below and is returned.
        AccountManager.get(context).addAccountExplicitly(account, null, null);
        // A syncable value of 1 enables this account for the contacts authority. The next call
        // lets the framework start syncs on its own.
        ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
        return account;
    }

    public ContactsSyncAdapterService() {
        AppLogger.instance.debug("ContactsSyncAdapterService constructor");
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLogger.instance.debug("ContatsSyncAdapterSerice onBind function");

        AppLogger.instance.debug("ContatsSyncAdapterSerice getSyncAdapter");

        // SyncAdapterImpl is an inner class, so the cached adapter keeps the service instance that
        // created it, and its syncs run that instance's performSync even after later binds.
        if (syncAdapter == null)
            syncAdapter = new SyncAdapterImpl(this, true);

        return syncAdapter.getSyncAdapterBinder();
    }

    public class SyncAdapterImpl extends AbstractThreadedSyncAdapter {
        private Context context;

        public SyncAdapterImpl(Context context, boolean autoInitialize) {
            super(context, autoInitialize);
            AppLogger.instance.debug("Sync adapter created");

            this.context = context;
        }

        @Override
        public void onPerformSync(Account account, Bundle bundle, String s, ContentProviderClient contentProviderClient, SyncResult syncResult) {
            AppLogger.instance.debug("Sync adapter called");

            try {
                // The sync extras, authority, provider client and SyncResult go unused; contacts
                // are written through the context's resolver. A cancellation is only printed, so
                // the framework sees a normal return.
                performSync(context,account);
            } catch (OperationCanceledException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Called once per sync on the adapter's thread. It walks every ChatDatabase number and writes
     * nothing for numbers that already have a matching raw contact.
     */
    public void performSync(Context context, Account account) throws OperationCanceledException {
        AppLogger.instance.debug("ContatsSyncAdapterSerice performSync");



        // The database is opened with this service as context, not with the context parameter.
        ChatDatabase chatDatabase = ChatDatabase.getInstance(this);
        ArrayList<String> numbers = chatDatabase.getNumbers();

        for (String number : numbers) {
            String name = account.name;
            String type = account.type;
            String displayName = ContactLookup.lookupName(context, number);
            AppLogger.instance.debug("Searching Contact: Name: " + displayName + " Number: " + number);
            int rawContactId = -1;
            ContentResolver contentResolver = context.getContentResolver();
            // SYNC1 holds the chat number as written in ChatDatabase. Matching it together with
            // the account name and type is what identifies a raw contact that an earlier sync
            // already created.
            Cursor c1 = contentResolver.query(
                    ContactsContract.RawContacts.CONTENT_URI,
                    new String[]{BaseColumns._ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE, RawContacts.CONTACT_ID, RawContacts.SYNC1},
                    ContactsContract.RawContacts.ACCOUNT_NAME + "= ? and " + RawContacts.ACCOUNT_TYPE + "= ? and " + RawContacts.SYNC1 + "= ?",
                    new String[]{name, type, number}, null);

            if (c1 != null && c1.moveToFirst()) {
                do {
                    // Stores the row's CONTACT_ID, not its _ID, and the loop keeps the last row's
                    // value. Only whether the value is still -1 matters afterwards.
                    rawContactId = c1.getInt(c1.getColumnIndex(RawContacts.CONTACT_ID));
                } while (c1.moveToNext());
            }
            // Any matching row skips insertion, so running the sync again does not duplicate a
            // number that earlier succeeded.
            if (rawContactId!=-1 ) {
                AppLogger.instance.debug("Contact Already exists!! RawContactID:  %s", rawContactId);
            }else {
                AppLogger.instance.debug("Contact not found!! inserting new contact");

                // Index of the raw-contact insert within the batch. Each later operation uses it
                // as a back reference to take the new raw contact's id.
                int backReferenceId = 0;
                AppLogger.instance.debug("Adding contact:  %s", displayName);
                ArrayList<ContentProviderOperation> list = new ArrayList<ContentProviderOperation>();
                //Insert RawContacts from here
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newInsert(ContactsContract.RawContacts.CONTENT_URI);
                builder.withValue(
                        ContactsContract.RawContacts.ACCOUNT_NAME, name);
                builder.withValue(
                        ContactsContract.RawContacts.ACCOUNT_TYPE,
                        type);
                // Written bare, exactly as the next sync queries it, so this row is found on later
                // runs.
                builder.withValue(RawContacts.SYNC1, number);
                list.add(builder.build());

                //Insert Name
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(
                        StructuredName.RAW_CONTACT_ID,
                        backReferenceId);
                builder.withValue(Data.MIMETYPE,
                        StructuredName.CONTENT_ITEM_TYPE);
                // The display name comes from ContactLookup for this number.
                builder.withValue(
                        StructuredName.DISPLAY_NAME,
                        displayName);
                list.add(builder.build());



                //Insert phone number
                builder = ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(Phone.RAW_CONTACT_ID, backReferenceId);
                builder.withValue(Data.MIMETYPE,Phone.CONTENT_ITEM_TYPE);
                // Only the phone row gets a "+" prefix: number "4915550100" is stored here as
                // "+4915550100", while SYNC1 and the two custom rows keep it bare.
                builder.withValue(Phone.NUMBER, "+" + number);
                builder.withValue(Phone.TYPE, Phone.TYPE_MOBILE);
                list.add(builder.build());

                //Insert our call
                builder =   ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(
                        Phone.RAW_CONTACT_ID,
                        backReferenceId);
                // A custom MIME type. The Phone NUMBER, TYPE and LABEL names stand for the generic
                // data columns, so TYPE holds the text "Free Call" here instead of a phone type
                // code.
                builder.withValue(
                        Data.MIMETYPE,
                        "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_call");
                builder.withValue(
                        Phone.NUMBER,
                        number);
                builder.withValue(
                        Phone.TYPE, "Free Call");
                builder.withValue(
                        Phone.LABEL,
                        "Free Call (" + number + ")");
                list.add(builder.build());


                //Insert our IM
                builder =   ContentProviderOperation
                        .newInsert(ContactsContract.Data.CONTENT_URI);
                builder.withValueBackReference(
                        Phone.RAW_CONTACT_ID,
                        backReferenceId);
                // Built the same way as the call row, with the IM data type and its own type text
                // and label.
                builder.withValue(
                        Data.MIMETYPE,
                        "vnd.android.cursor.item/com.elvalio.itelmobiledialer.mimetype_im");
                builder.withValue(
                        Phone.NUMBER,
                        number);
                builder.withValue(
                        Phone.TYPE, "iTel IM");
                builder.withValue(
                        Phone.LABEL,
                        "IM (" + number + ")");
                list.add(builder.build());

                try {
                    // All five operations for this number are applied together. A failure is only
                    // printed, and the loop continues with the next number.
                    context.getContentResolver().applyBatch(
                            ContactsContract.AUTHORITY, list);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // The lookup cursor is closed for each number, whether or not a contact was inserted.
            if (c1 != null)
                c1.close();
        }
    }
}
