/*
 * Checks that ContactCursorLoader delivers a new cursor after a write to the URI its
 * loadInBackground registered: a first delivery with no call-log rows, then one with a single row
 * after addCallLog. The listener collects each delivered count, and waitFor lets main-looper
 * deliveries run while the loads happen on a background thread.
 */
package loader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import db.ChatDatabase;
import db.CallLogRecord;

@RunWith(RobolectricTestRunner.class)
public class ContactCursorLoaderTest {

    @Test
    public void writeToTheObservedUriReloads() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ChatDatabase db = ChatDatabase.getInstance(context);
        ContactCursorLoader loader = new ContactCursorLoader(context) {
            @Override
            public Object loadInBackground() {
                Cursor cursor = db.getAllCallLogs(50);
                // getCount makes the query run here on the loader's thread, not on first use on
                // the main thread.
                cursor.getCount();
                // Registering on CALL_LOG_URI is what makes addCallLog below trigger a reload.
                registerContentObserver(cursor, ChatDatabase.CALL_LOG_URI);
                return cursor;
            }
        };
        final List<Integer> counts = new ArrayList<Integer>();
        loader.registerListener(0, (l, data) -> counts.add(((Cursor) data).getCount()));
        loader.startLoading();
        waitFor(counts, 1);

        CallLogRecord call = new CallLogRecord();
        call.number = "100";
        call.date = 1000;
        db.addCallLog(call);
        waitFor(counts, 2);
        // The first load is expected to see an empty call log, so the counts are 0, then 1.
        assertEquals(List.of(0, 1), counts);
        loader.reset();
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and then idling the main looper so posted deliveries
     * run; it does not fail on timeout, so a missing load shows up in the later assertEquals.
     */
    private static void waitFor(List<Integer> counts, int size) throws InterruptedException {
        for (int i = 0; i < 500 && counts.size() < size; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
