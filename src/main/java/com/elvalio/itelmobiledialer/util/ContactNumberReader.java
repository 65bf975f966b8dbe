/*
 * Starts the contacts app's phone-number picker from an activity or a fragment, and once the
 * caller's result arrives, reads the number of the row it points to. Both pick methods use one
 * intent, and the request code lets the caller match the result to this pick.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;

/** Opens the contacts app to pick a phone number, and reads the number that comes back. */
public class ContactNumberReader {
    private static ContactNumberReader instance;

    /**
     * The instance is created on the first call, and the method is synchronized so that two first
     * calls at once share one instance.
     */
    public static synchronized ContactNumberReader getInstance() {
        if (instance == null) instance = new ContactNumberReader();
        return instance;
    }

    /**
     * The picker opens the phone data table, not the contacts table, so the URI it returns names a
     * single number row that readNumber can query for NUMBER.
     */
    private static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    public void pickContact(Activity activity, int requestCode) {
        activity.startActivityForResult(pickIntent(), requestCode);
    }

    public void pickContact(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(pickIntent(), requestCode);
    }

    /** The number of the picked phone row, or null. */
    public String readNumber(Context context, Uri uri) {
        if (uri == null) return null;
        Cursor c = context.getContentResolver().query(uri,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        // A null cursor and an empty cursor both end in null, so the caller only has to handle one
        // failure value.
        if (c == null) return null;
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
