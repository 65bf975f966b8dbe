package com.elvalio.itelmobiledialer.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.io.InputStream;

/** Reads names, photos and favourites from the phone's contacts. */
public class ContactLookup {

    /** One row of the contacts data table, as read when the Contacts app opens one of our rows. */
    public static class ContactDetails {
        public String mimeType;
        public String number;
        public String summary;
        public String details;
        public String displayName;
    }

    /** Column of the contact that has this number, or null when no contact has it. */
    private static String lookup(Context context, String number, String column) {
        if (TextUtils.isEmpty(number)) return null;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor c = null;
        try {
            c = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } catch (SecurityException e) {
            // READ_CONTACTS not granted
            return null;
        } finally {
            if (c != null) c.close();
        }
    }

    /** The display name of the contact with this number, or null. */
    public static String lookupName(Context context, String number) {
        return lookup(context, number, ContactsContract.PhoneLookup.DISPLAY_NAME);
    }

    /** The photo URI of the contact with this number, or null. */
    public static Uri lookupPhotoUri(Context context, String number) {
        String uri = lookup(context, number, ContactsContract.PhoneLookup.PHOTO_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    /** The photo of the contact with this number, or null. */
    public static Bitmap lookupPhoto(Context context, String number) {
        String id = lookup(context, number, ContactsContract.PhoneLookup._ID);
        if (id == null) return null;
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(id));
        InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), contactUri);
        if (in == null) return null;
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            try {
                in.close();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean isFavorite(Context context, String contactId) {
        Cursor c = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.STARRED}, ContactsContract.Contacts._ID + " = ?",
                new String[]{contactId}, null);
        if (c == null) return false;
        try {
            return c.moveToFirst() && c.getInt(0) == 1;
        } finally {
            c.close();
        }
    }

    /** Starred contacts with a number, filtered by a search text when one is given, sorted by name. */
    public static Cursor queryFavorites(Context context, String query) {
        Uri uri = TextUtils.isEmpty(query) ? ContactsContract.Contacts.CONTENT_URI
                : Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query));
        String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI};
        return context.getContentResolver().query(uri, projection,
                "((display_name NOT NULL) AND (has_phone_number=1) AND (display_name != '' ) AND (starred=1))",
                null, "display_name COLLATE LOCALIZED ASC");
    }
}
