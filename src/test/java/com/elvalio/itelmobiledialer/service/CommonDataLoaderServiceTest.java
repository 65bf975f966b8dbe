/*
 * Robolectric tests for CommonDataLoaderService, run against PhonesProvider, a contacts provider
 * that returns two fixed phone rows. The first test starts the service and checks three things:
 * each written form of a number maps to its contact's name, photo and lookup key in ContactCache;
 * the query cursor is closed; and the loaded broadcast arrives only once looper time moves on. The
 * second test sends a contacts change from a background thread and checks that the reload query
 * runs on the main thread. Both tests read the provider's static query records.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cache.ContactCache;

@RunWith(RobolectricTestRunner.class)
public class CommonDataLoaderServiceTest {

    /** The phone rows of the contacts provider: two contacts, the second without a photo. */
    public static class PhonesProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the tests can only
         * reach what it records through the class.
         */
        static final List<Thread> queryThreads = new ArrayList<Thread>();
        /**
         * Keeps the latest cursor handed out, so a test can check that the loader closed it.
         */
        static MatrixCursor last;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            queryThreads.add(Thread.currentThread());
            // The columns follow the caller's projection; RowBuilder.add by name only fills
            // columns that the projection contains.
            MatrixCursor c = last = new MatrixCursor(projection);
            // Bob's row has a null photo, to check that a missing photo is still cached as a key
            // with a null value.
            Object[][] rows = {{"Alice", "+1 (555) 0100", "content://photos/1", "lk1"},
                    {"Bob", "01711-000002", null, "lk2"}};
            for (Object[] r : rows) {
                MatrixCursor.RowBuilder b = c.newRow();
                b.add(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, r[0]);
                b.add(ContactsContract.CommonDataKinds.Phone.NUMBER, r[1]);
                b.add(ContactsContract.CommonDataKinds.Phone.PHOTO_URI, r[2]);
                b.add(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY, r[3]);
            }
            return c;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void startFillsTheCacheUnderEachFormOfTheNumberThenBroadcasts() {
        Context ctx = RuntimeEnvironment.getApplication();
        // Registering under ContactsContract.AUTHORITY routes every contacts query the service
        // makes to PhonesProvider.
        Robolectric.setupContentProvider(PhonesProvider.class, ContactsContract.AUTHORITY);
        final List<Intent> received = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter("CONTACT_LOADED_INTENT_FILTER"));

        Robolectric.buildService(CommonDataLoaderService.class).create();
        // Idling runs the work the service posted to the main looper during create, including the
        // load.
        shadowOf(Looper.getMainLooper()).idle();

        // All four forms of Alice's number must resolve: as stored, digits only ("15550100"), with
        // a leading '+', and with a leading "00".
        for (String key : new String[]{"+1 (555) 0100", "15550100", "+15550100", "0015550100"}) {
            assertEquals("Alice", ContactCache.ContactNameCache.get(key));
            assertEquals("content://photos/1", ContactCache.ContactImageCache.get(key));
            assertEquals("lk1", ContactCache.ContactLookupCache.get(key));
        }
        // Bob's "01711-000002" is reachable under its digits alone, "01711000002".
        assertEquals("Bob", ContactCache.ContactNameCache.get("01711000002"));
        assertTrue(ContactCache.ContactImageCache.containsKey("01711000002"));
        assertNull(ContactCache.ContactImageCache.get("01711000002"));
        // Idling alone delivers no broadcast, because it is posted with a delay.
        assertTrue(received.isEmpty());
        assertTrue(PhonesProvider.last.isClosed());

        // Moving the looper clock on by 100 ms releases the delayed broadcast, which arrives
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(1, received.size());
        assertTrue(received.get(0).hasExtra("TYPE_CONTACT_INFO_LOADED_SIGNAL"));
    }

    @Test
    public void aContactEditFromAnotherThreadReloadsOnTheMainThread() throws Exception {
        Robolectric.setupContentProvider(PhonesProvider.class, ContactsContract.AUTHORITY);
        Context service = Robolectric.buildService(CommonDataLoaderService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the initial load's entry so that only the reload's query is counted.
        PhonesProvider.queryThreads.clear();

        Thread edit = new Thread(() -> service.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null));
        edit.start();
        // Joining makes sure the change notification has been sent before the main looper runs.
        edit.join();
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one query follows the change, and it ran on the main looper's thread.
        assertEquals(List.of(Looper.getMainLooper().getThread()), PhonesProvider.queryThreads);
    }
}
