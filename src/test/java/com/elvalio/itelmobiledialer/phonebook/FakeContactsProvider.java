/*
 * Backs the system contacts authority with an in-memory SQLite database for tests. It creates
 * contacts, raw_contacts and data tables, plus two views: phones, which is phone rows joined to
 * their contact, and phone_lookup, which is built on phones. table maps a URI's first path segment
 * to a table or view. query adds a selection for filter and phone_lookup URIs. insert and update
 * notify the resolver so that open loaders re-query; delete does not notify. addContact writes a
 * contact row plus one mobile phone data row through the content resolver.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * Test helper: the few tables of the system contacts provider that the phone book and the sync
 * adapter read and write (contacts, contacts/filter, data/phones, phone_lookup, raw_contacts, data), over an
 * in-memory SQLite database. Register it with Robolectric.setupContentProvider(.., "com.android.contacts").
 */
public class FakeContactsProvider extends ContentProvider {
    /**
     * Exists only while this provider object does; each new provider starts with empty tables.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, lookup TEXT,"
                + " photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 1, starred INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_name TEXT,"
                + " account_type TEXT, contact_id INTEGER, sync1 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER,"
                + " contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
        // Only rows with the phone item mimetype appear; each carries its contact's display_name
        // and starred flag.
        db.execSQL("CREATE VIEW phones AS SELECT data._id AS _id, contact_id, data1, data2, data3,"
                + " display_name, starred FROM data JOIN contacts ON contact_id = contacts._id"
                + " WHERE mimetype = 'vnd.android.cursor.item/phone_v2'");
        // The number column is data1 of the phone row, and _id is the contact's id, not the data
        // row's.
        db.execSQL("CREATE VIEW phone_lookup AS SELECT contact_id AS _id, display_name,"
                + " NULL AS photo_uri, data1 AS number FROM phones");
        return true;
    }

    /**
     * Uses the first path segment as the table name, except data with a further segment. For
     * example data/phones reads the phones view, while plain data writes the data table and
     * contacts/filter/Bo reads contacts. An empty path would throw.
     */
    private static String table(Uri uri) {
        List<String> p = uri.getPathSegments();
        if (p.get(0).equals("data") && p.size() > 1) return "phones";
        return p.get(0);
    }

    /** Adds a contact with one mobile number, as the phone book shows it; returns its id. */
    public static long addContact(Context ctx, String name, String number, int starred) {
        ContentValues c = new ContentValues();
        c.put("display_name", name);
        c.put("starred", starred);
        long id = Long.parseLong(ctx.getContentResolver()
                .insert(ContactsContract.Contacts.CONTENT_URI, c).getLastPathSegment());
        ContentValues d = new ContentValues();
        d.put("contact_id", id);
        d.put("mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
        d.put("data1", number);
        d.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        ctx.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, d);
        return id;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        List<String> p = uri.getPathSegments();
        // Three segments with filter second, for example contacts/filter/Bo, add display_name LIKE
        // 'Bo%', with single quotes doubled in the typed text.
        if (p.size() == 3 && p.get(1).equals("filter")) {
            selection = "(" + selection + ") AND display_name LIKE '" + p.get(2).replace("'", "''") + "%'";
        } else if (p.get(0).equals("phone_lookup")) {
            // For phone_lookup/<number> the caller's selection is dropped, and only an exact match
            // on number is kept.
            selection = "number = '" + p.get(1).replace("'", "''") + "'";
        }
        Cursor c = db.query(table(uri), projection, selection, args, null, null,
                sort == null ? null : sort.replace("COLLATE LOCALIZED", ""));
        // Ties the cursor to the queried URI, so notifyChange from insert or update makes loaders
        // on that URI reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Returns the queried URI with the new row id appended, which addContact depends on.
        long id = db.insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        int n = db.update(table(uri), values, selection, args);
        getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI reports no MIME type.
        return null;
    }
}
