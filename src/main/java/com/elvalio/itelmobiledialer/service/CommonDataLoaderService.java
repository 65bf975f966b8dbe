/*
 * Keeps three in-memory caches of contact image, lookup key and name, each keyed by phone number,
 * in step with the device contacts. onCreate creates a main-looper handler, registers an observer
 * on the contacts URI and posts a first rebuild. Each change notification, and each start command
 * carrying a "RELOAD_CONTACT_DATA" extra, posts another rebuild to that same handler, so rebuilds
 * run one after another on the main thread. A rebuild clears the caches, reads every phone row,
 * and stores each row under several spellings of its number. It then schedules a
 * ContactRefreshTask 100 ms later.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.util.AppUtils;

import cache.ContactCache;
import contacts.ContactRefreshTask;

public class CommonDataLoaderService extends Service{
    /**
     * Assigned in onCreate, which the framework runs before onStartCommand, so both the start path
     * and the observer find it set.
     */
    Handler handler;

    public CommonDataLoaderService() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY the system may restart the service with a null intent, which is why
        // the intent and its extras are checked before the key.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("RELOAD_CONTACT_DATA")) {
            handler.post(()->reloadContactData(this));
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        handler = new Handler(getMainLooper());

        // Passing true also reports changes to URIs below the contacts URI. The handler is
        // assigned above, because onChange posts to it.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);

        try {
            handler.post(()-> reloadContactData(this));
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static final int DEFAULT_FLAGS =  0;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound: binding gets no interface.
        return null;
    }

    /**
     * With a null handler onChange runs on the notifying thread, so the rebuild is posted to the
     * handler, where it runs after any other rebuild instead of overlapping it.
     */
    private final ContentObserver contentObserver =new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            try {
                super.onChange(selfChange);

                handler.post(()->reloadContactData(CommonDataLoaderService.this));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Asks to be told about self-changes as well, so these also post a rebuild.
            return true;
        }
    };

    /**
     * Static entry point used by every posted rebuild; it only runs loadContacts on the given
     * service.
     */
    public static void reloadContactData(CommonDataLoaderService service){
        service.loadContacts();
    }

    private void loadContacts(){
        try {
            // Clearing before reloading drops numbers that have been removed from the contacts
            // since the previous rebuild.
            ContactCache.ContactImageCache.clear();
            ContactCache.ContactLookupCache.clear();
            ContactCache.ContactNameCache.clear();
            String[] PROJECTION =
                    {
                            ContactsContract.CommonDataKinds.Phone._ID,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                            ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.STARRED,
                            ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY,
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                    };

            // Queries the phone table, which has one row per phone number, so a contact with two
            // numbers yields two rows and both get cached.
            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, null);
            if (cursor!=null && cursor.moveToFirst()){
                do {
                    String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY));
                    String imageUrl = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));

                    // Rows with a null or empty number are skipped, so they add no keys.
                    if (number != null && !number.isEmpty()) {
                        ContactCache.ContactImageCache.put(number, imageUrl);
                        ContactCache.ContactLookupCache.put(number, lookupKey);
                        ContactCache.ContactNameCache.put(number, name);

                        // Each number is cached under several keys with the same three values. For
                        // "+44 20 1234", the first key is the raw text, then the digits-only
                        // "44201234", then "+44201234" here.
                        ContactCache.ContactImageCache.put(number.replaceAll("\\D", ""), imageUrl);
                        ContactCache.ContactLookupCache.put(number.replaceAll("\\D", ""), lookupKey);
                        ContactCache.ContactNameCache.put(number.replaceAll("\\D", ""), name);

                        ContactCache.ContactImageCache.put("+" + number.replaceAll("\\D", ""), imageUrl);
                        ContactCache.ContactLookupCache.put("+" + number.replaceAll("\\D", ""), lookupKey);
                        ContactCache.ContactNameCache.put("+" + number.replaceAll("\\D", ""), name);

                        // "00" is prepended before the non-digits are stripped, giving the
                        // international-prefix spelling, "0044201234" for the example above.
                        String extractedNum = "00" + number;
                        ContactCache.ContactImageCache.put(extractedNum.replaceAll("\\D", ""), imageUrl);
                        ContactCache.ContactLookupCache.put(extractedNum.replaceAll("\\D", ""), lookupKey);
                        ContactCache.ContactNameCache.put(extractedNum.replaceAll("\\D", ""), name);

                        try {

                            // A failure in formatting is caught inside the row, so one bad number
                            // does not stop the loop. An empty or null result adds no key.
                            extractedNum = AppUtils.formatPhoneNumber(number);

                            if (extractedNum!= null && !extractedNum.isEmpty()){
                                ContactCache.ContactImageCache.put(extractedNum.replaceAll("\\D", ""), imageUrl);
                                ContactCache.ContactLookupCache.put(extractedNum.replaceAll("\\D", ""), lookupKey);
                                ContactCache.ContactNameCache.put(extractedNum.replaceAll("\\D", ""), name);
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) cursor.close();

            // Queued on the same handler 100 ms after the caches are refilled, so the task runs
            // after this rebuild finishes.
            handler.postDelayed(new ContactRefreshTask(this), 100);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
